package com.telsarel.shiyu.ShiYuModel;

import java.util.List;

/**
 * Gson model of getChatRoomList: {code, data:[{id, name, count}]}.
 */
public class ChatRoomModel {
    private int code;
    private List<Data> data;

    public int getCode() {
        return code;
    }

    public List<Data> getData() {
        return data;
    }

    /** One chat room and its member count. */
    public static class Data {
        private String id;
        private String name;
        private int count;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getCount() {
            return count;
        }
    }
}
