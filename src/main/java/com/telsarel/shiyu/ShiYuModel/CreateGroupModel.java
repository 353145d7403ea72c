package com.telsarel.shiyu.ShiYuModel;

/**
 * Gson model of createGroupChat / getGroupChatId: {code, data:"new group id"}.
 */
public class CreateGroupModel {
    private int code;
    private String data;

    public int getCode() {
        return code;
    }

    public String getData() {
        return data;
    }
}
