package com.telsarel.shiyu.ShiYuModel;

import java.util.List;

/**
 * Gson model of getGroupIdByUserId: {code, data:[{groupId, name}]}.
 */
public class ForwardGroupModel {
    private int code;
    private List<Data> data;

    public int getCode() {
        return code;
    }

    public List<Data> getData() {
        return data;
    }

    /** One group the user belongs to. */
    public static class Data {
        private String groupId;
        private String name;

        public String getGroupId() {
            return groupId;
        }

        public String getName() {
            return name;
        }
    }
}
