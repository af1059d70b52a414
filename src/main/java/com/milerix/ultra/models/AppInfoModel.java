/*
 * Gson maps the panel's JSON onto AppInfoModel, one field per key named in @SerializedName.
 * Playlists arrive as nested UrlModel objects and interface texts as LanguageModel objects. A key
 * missing from the JSON leaves its field at the Java default: null for objects and for success, 0
 * for is_trial, and false for is_google_pay.
 */
package com.milerix.ultra.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The device's panel account: its MAC, its playlists (JSON "urls") and the app settings the panel
 * sends with them. Stored as JSON in PREF under APP_INFO_MODEL.
 */
public class AppInfoModel {
    /**
     * Boxed, so a missing key reads as null rather than false, and unboxing that null into a
     * boolean throws.
     */
    @SerializedName("success")
    private Boolean success;
    @SerializedName("mac_address")
    private String mac_address;
    /**
     * The Java name is result while the JSON key is "urls"; the annotation is what ties them.
     */
    @SerializedName("urls")
    private List<UrlModel> result;
    @SerializedName("languages")
    private List<LanguageModel> languageModels;
    @SerializedName("price")
    private String price;
    @SerializedName("expire_date")
    private String expiredDate;
    /**
     * An int, so a missing key reads as 0.
     */
    @SerializedName("is_trial")
    private int is_trial;
    @SerializedName("is_google_pay")
    private boolean is_google_pay;
    @SerializedName("apk_link")
    private String apk_link;

    public Boolean getSuccess() {
        return success;
    }

    public String getMac_address() {
        return mac_address;
    }

    public void setMac_address(String mac_address) {
        this.mac_address = mac_address;
    }

    public List<UrlModel> getResult() {
        return result;
    }

    public void setResult(List<UrlModel> result) {
        this.result = result;
    }

    public List<LanguageModel> getLanguageModels() {
        return languageModels;
    }

    public String getPrice() {
        return price;
    }

    /**
     * "yyyy-MM-dd".
     */
    public String getExpiredDate() {
        return expiredDate;
    }

    public int getIs_trial() {
        return is_trial;
    }

    public void setIs_trial(int is_trial) {
        this.is_trial = is_trial;
    }

    public boolean isIs_google_pay() {
        return is_google_pay;
    }

    public void setIs_google_pay(boolean is_google_pay) {
        this.is_google_pay = is_google_pay;
    }

    public String getApk_link() {
        return apk_link;
    }

    /**
     * One playlist of the account. The fields id, name and url are declared here, since they are
     * read by name.
     */
    public static class UrlModel {
        @SerializedName("id")
        private String id;
        @SerializedName("name")
        private String name;
        @SerializedName("url")
        private String url;
        /**
         * type, is_protected and mac_address are filled by Gson but have no accessors here.
         */
        @SerializedName("type")
        private String type;
        @SerializedName("is_protected")
        private String is_protected;
        @SerializedName("mac_address")
        private String mac_address;

        /**
         * Gson builds UrlModel through this no-argument constructor, so keys missing from the JSON
         * stay null.
         */
        public UrlModel() {
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
