package com.telsarel.shiyu.ShiYuModel;

/**
 * Gson model of getChatRoomMember: {code, chatRoomData:{name}}.
 */
public class ChatRoomMemberModel {
    private int code;
    private ChatRoomData chatRoomData;

    public int getCode() {
        return code;
    }

    public ChatRoomData getChatRoomData() {
        return chatRoomData;
    }

    /** The chat room's name. */
    public static class ChatRoomData {
        private String name;

        public String getName() {
            return name;
        }
    }
}
