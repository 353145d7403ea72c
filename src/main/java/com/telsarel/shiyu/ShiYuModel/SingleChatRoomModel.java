package com.telsarel.shiyu.ShiYuModel;

/**
 * Gson model of getSingleChatRoomInfo: {code, data:{name, count}}.
 */
public class SingleChatRoomModel {
    private int code;
    private Data data;

    public int getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    /** A chat room's name and member count. */
    public static class Data {
        private String name;
        private int count;

        public String getName() {
            return name;
        }

        public int getCount() {
            return count;
        }
    }
}
