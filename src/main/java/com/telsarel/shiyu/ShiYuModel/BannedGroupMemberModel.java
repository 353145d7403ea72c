package com.telsarel.shiyu.ShiYuModel;

import java.util.List;

/**
 * Gson model of bannedGroupMember: {code, data:[{id}]}. The app reads only the elements' ids.
 */
public class BannedGroupMemberModel {
    private int code;
    private List<BannedMemberData> data;

    /** One muted member. */
    public static class BannedMemberData {
        private String id;

        public String getId() {
            return id;
        }
    }
}
