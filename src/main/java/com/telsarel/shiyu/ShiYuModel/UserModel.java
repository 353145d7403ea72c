/*
 * Maps the getUserInfoByPhone response onto a status code and a nested profile. Gson matches each
 * private field to the JSON key with the same name, so renaming a field silently stops it from
 * being filled. Only getters are exposed, so values stay as parsed. Any key the server omits comes
 * back as null for Strings and 0 for code.
 */
package com.telsarel.shiyu.ShiYuModel;

/**
 * Gson model of getUserInfoByPhone: {code, data:{identity, aliveIdentity, nickname, portrait, area,
 * street, government, specificGovernment, department, profession}}.
 */
public class UserModel {
    /**
     * Nothing here interprets the code; callers must check it before trusting data.
     */
    private int code;
    /**
     * Stays null when the response carries no "data" object, so getData() results need a null
     * check.
     */
    private Data data;

    public int getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    /** A user's profile; identity is "0", "0,1", "0,2" or "0,3". */
    public static class Data {
        /**
         * Stored as the raw comma-separated string; splitting or comparing it is left to callers.
         */
        private String identity;
        private String aliveIdentity;
        private String nickname;
        private String portrait;
        private String area;
        private String street;
        private String government;
        private String specificGovernment;
        private String department;
        private String profession;

        public String getIdentity() {
            return identity;
        }

        public String getAliveIdentity() {
            return aliveIdentity;
        }

        public String getNickname() {
            return nickname;
        }

        public String getPortrait() {
            return portrait;
        }

        public String getArea() {
            return area;
        }

        public String getStreet() {
            return street;
        }

        public String getGovernment() {
            return government;
        }

        public String getSpecificGovernment() {
            return specificGovernment;
        }

        public String getDepartment() {
            return department;
        }

        public String getProfession() {
            return profession;
        }
    }
}
