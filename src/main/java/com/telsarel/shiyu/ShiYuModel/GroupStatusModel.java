package com.telsarel.shiyu.ShiYuModel;

/**
 * Gson model of getGroupChatInfo: {code, data:{scope}}.
 */
public class GroupStatusModel {
    private int code;
    private Data data;

    public int getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    /** The group's join scope; "0" = anyone may join. */
    public static class Data {
        private String scope;

        public String getScope() {
            return scope;
        }
    }
}
