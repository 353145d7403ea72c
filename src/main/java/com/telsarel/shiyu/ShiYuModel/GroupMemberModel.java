package com.telsarel.shiyu.ShiYuModel;

import java.util.List;

/**
 * Gson model of getGroupMemberInfo / getGroupMemberInfoByPage:
 * {code, data:{name, userMsgs:[{username, portrait, identity, authentication}]}}.
 * getCode() is an Integer (a caller calls intValue()).
 */
public class GroupMemberModel {
    private Integer code;
    private Data data;

    public Integer getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    /** The group's name and its members. */
    public static class Data {
        private String name;
        private List<UserMsg> userMsgs;

        public String getName() {
            return name;
        }

        public List<UserMsg> getUserMsgs() {
            return userMsgs;
        }
    }

    /** One member; username is the phone number. */
    public static class UserMsg {
        private String username;
        private String portrait;
        private String identity;
        private String authentication;

        public String getUsername() {
            return username;
        }

        public String getPortrait() {
            return portrait;
        }

        public String getIdentity() {
            return identity;
        }

        public String getAuthentication() {
            return authentication;
        }
    }
}
