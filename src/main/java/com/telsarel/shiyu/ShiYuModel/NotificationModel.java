package com.telsarel.shiyu.ShiYuModel;

import java.util.List;

/**
 * Gson model of getNotificationList: {code, data:[{title}]}. The app reads only the elements' titles.
 */
public class NotificationModel {
    private int code;
    private List<Data> data;

    /** One notification. */
    public static class Data {
        private String title;

        public String getTitle() {
            return title;
        }
    }
}
