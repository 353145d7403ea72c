package com.telsarel.shiyu.ShiYuModel;

import com.google.gson.JsonElement;

/**
 * Gson model of pushNotice / getCompanyInfoByCompanyName: {code, data}. Only named by AppInterfaceService.
 */
public class CompanyInfoModel {
    private int code;
    private JsonElement data;
}
