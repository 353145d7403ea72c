package com.telsarel.shiyu.ShiYuModel;

/**
 * Gson model of joinGroupChat: {code}.
 */
public class JoinGroupModel {
    private int code;

    public int getCode() {
        return code;
    }
}
