package com.telsarel.shiyu.ShiYuModel;

/**
 * Gson model of getGovernmentNameByPhone / getCompanyNameByPhone: {code, data:{name, portrait}}.
 */
public class GovernmentAndCompanyInfoModel {
    private int code;
    private Data data;

    public int getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    /** Name and portrait URL of a government or company. */
    public static class Data {
        private String name;
        private String portrait;

        public String getName() {
            return name;
        }

        public String getPortrait() {
            return portrait;
        }
    }
}
