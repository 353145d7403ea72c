package com.telsarel.shiyu.ShiYuModel;

import com.google.gson.JsonElement;

/**
 * Gson model of getGroupChatList: {code, data}. Only named by AppInterfaceService.
 */
public class GroupInfoModel {
    private int code;
    private JsonElement data;
}
