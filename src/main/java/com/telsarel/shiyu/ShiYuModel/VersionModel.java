package com.telsarel.shiyu.ShiYuModel;

import com.google.gson.JsonElement;

/**
 * Gson model of getLatestVersion: {code, data}. Only named by AppInterfaceService.
 */
public class VersionModel {
    private int code;
    private JsonElement data;
}
