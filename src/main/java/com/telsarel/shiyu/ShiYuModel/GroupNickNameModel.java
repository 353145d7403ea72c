package com.telsarel.shiyu.ShiYuModel;

/**
 * Gson model of getGroupNickName: {code, data:{groupNickName}}.
 */
public class GroupNickNameModel {
    private int code;
    private Data data;

    public int getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    /** The member's nickname in the group (may be null or empty). */
    public static class Data {
        private String groupNickName;

        public String getGroupNickName() {
            return groupNickName;
        }
    }
}
