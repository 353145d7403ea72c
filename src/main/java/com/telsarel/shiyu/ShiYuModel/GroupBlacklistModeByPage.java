package com.telsarel.shiyu.ShiYuModel;

import java.util.List;

/**
 * Gson model of getGroupBlacklistByPage: {code, data:{records:[{groupId, userId}]}}.
 */
public class GroupBlacklistModeByPage {
    private int code;
    private Data data;

    public int getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    /** One page of the group's blacklist. */
    public static class Data {
        private List<Record> records;

        public List<Record> getRecords() {
            return records;
        }
    }

    /** One blacklisted member; userId is the phone number. */
    public static class Record {
        private String groupId;
        private String userId;

        public String getGroupId() {
            return groupId;
        }

        public String getUserId() {
            return userId;
        }
    }
}
