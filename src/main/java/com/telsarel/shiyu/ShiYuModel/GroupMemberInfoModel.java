/*
 * Holds the parsed getGroupMemberByGroupId response. Gson sets each private field from the JSON
 * key of the same name. A key absent from the JSON leaves its String or List null and leaves code
 * at 0.
 */
package com.telsarel.shiyu.ShiYuModel;

import java.util.List;

/**
 * Gson model of getGroupMemberByGroupId: {code, data:[{username, portrait}]}.
 */
public class GroupMemberInfoModel {
    /**
     * Nothing here checks code; callers compare it themselves before reading data.
     */
    private int code;
    private List<Data> data;

    public int getCode() {
        return code;
    }

    public List<Data> getData() {
        return data;
    }

    /** One group member. */
    public static class Data {
        /**
         * Either value is null when the JSON element lacks that key.
         */
        private String username;
        private String portrait;

        public String getUsername() {
            return username;
        }

        public String getPortrait() {
            return portrait;
        }
    }
}
