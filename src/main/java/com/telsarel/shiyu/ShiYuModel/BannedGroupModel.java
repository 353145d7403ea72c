/*
 * Holds the parsed bannedGroupMember2 response. Gson fills the private fields by name, so a
 * missing "data" key leaves getData() null and a missing "code" leaves it 0.
 */
package com.telsarel.shiyu.ShiYuModel;

import java.util.List;

/**
 * Gson model of bannedGroupMember2: {code, data:[{username}]}.
 */
public class BannedGroupModel {
    private int code;
    private List<Data> data;

    public int getCode() {
        return code;
    }

    public List<Data> getData() {
        return data;
    }

    /** One muted member. */
    public static class Data {
        private String username;

        public String getUsername() {
            return username;
        }
    }
}
