package com.telsarel.shiyu.ShiYuModel;

/**
 * Gson model of getAppUserInfoByToken: {code, personalData:{user:{identity, rongyunToken, username}}}.
 */
public class IdentityModel {
    private int code;
    private PersonalData personalData;

    public int getCode() {
        return code;
    }

    public PersonalData getPersonalData() {
        return personalData;
    }

    /** The signed-in user's data. */
    public static class PersonalData {
        private User user;

        public User getUser() {
            return user;
        }
    }

    /** The user's identity, IM token and username (phone). */
    public static class User {
        private String identity;
        private String rongyunToken;
        private String username;

        public String getIdentity() {
            return identity;
        }

        public String getRongyunToken() {
            return rongyunToken;
        }

        public String getUsername() {
            return username;
        }
    }
}
