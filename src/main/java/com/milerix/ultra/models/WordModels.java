/*
 * WordModels holds the interface texts of one language, read field by field through getters. Gson
 * fills it from LanguageModel's words object. No field carries @SerializedName, so JSON keys must
 * match these field names exactly. A missing key keeps the English default set here, while a key
 * sent as JSON null replaces it with null.
 */
package com.milerix.ultra.models;

/**
 * The interface words of one language. A word the panel does not send keeps its English default.
 */
public class WordModels {
    private String activate_success = "Activated successfully";
    private String add_playlist = "Add Playlist";
    /**
     * The three auto_update texts are only labels; nothing here sets an update interval.
     */
    private String auto_update_2day = "Every 2 days";
    private String auto_update_everyday = "Every day";
    private String auto_update_everytime = "Every time";
    private String automatic = "Automatic";
    private String change_layout = "Change Layout";
    private String change_language = "Change Language";
    private String change_playlist = "Change Playlist";
    private String clear_history_channels = "Clear History Channels";
    private String clear_history_movies = "Clear History Movies";
    private String clear_history_series = "Clear History Series";
    private String device_key = "Device Key";
    private String grid_layout = "Grid";
    /**
     * Titles for hiding categories of live channels, series and movies, the three kinds
     * getCategories reads with category_type 0, 2 and 1.
     */
    private String hide_live_category = "Hide Live Categories";
    private String hide_series_category = "Hide Series Categories";
    private String hide_vod_category = "Hide Movie Categories";
    private String list_layout = "List";
    private String live_sort = "Live Channel Sort";
    private String live_stream_format = "Live Stream Format";
    /**
     * A label only; the address itself travels in AppInfoModel.mac_address.
     */
    private String mac_address = "Mac Address";
    private String mx_player = "MX Player";
    private String no_recently_channels = "No recent channels";
    private String no_recently_movies = "No recent movies";
    private String no_recently_series = "No recent series";
    private String parent_control = "Parental Control";
    private String pay_with_google_pay = "Pay with Google Pay";
    private String playlist_is_loading = "Playlist is loading";
    private String playlist_is_not_working = "Playlist is not working";
    private String recent_channels_removed = "Recent channels removed";
    private String request_download = "Downloading";
    private String select_device_type = "Select Device Type";
    private String settings = "Settings";
    private String sort_a_z = "A-Z";
    private String sort_z_a = "Z-A";
    /**
     * The panel must send this text under the key string_default.
     */
    private String string_default = "Default";
    private String subtitle_settings = "Subtitle Settings";
    private String time_format = "Time Format";
    private String update_failed = "Update failed";
    private String vlc_player = "VLC Player";
    /**
     * The JSON keys for these two are _12_hour_format and _24_hour_format, leading underscore
     * included.
     */
    private String _12_hour_format = "12 Hour Format";
    private String _24_hour_format = "24 Hour Format";

    public String getActivate_success() {
        return activate_success;
    }

    public String getAdd_playlist() {
        return add_playlist;
    }

    public String getAuto_update_2day() {
        return auto_update_2day;
    }

    public String getAuto_update_everyday() {
        return auto_update_everyday;
    }

    public String getAuto_update_everytime() {
        return auto_update_everytime;
    }

    public String getAutomatic() {
        return automatic;
    }

    /**
     * Named getChangeLayout, unlike the underscore pattern of the other getters, but it returns
     * change_layout.
     */
    public String getChangeLayout() {
        return change_layout;
    }

    public String getChange_language() {
        return change_language;
    }

    public String getChange_playlist() {
        return change_playlist;
    }

    public String getClear_history_channels() {
        return clear_history_channels;
    }

    public String getClear_history_movies() {
        return clear_history_movies;
    }

    public String getClear_history_series() {
        return clear_history_series;
    }

    public String getDevice_key() {
        return device_key;
    }

    public String getGrid_layout() {
        return grid_layout;
    }

    public String getHide_live_category() {
        return hide_live_category;
    }

    public String getHide_series_category() {
        return hide_series_category;
    }

    public String getHide_vod_category() {
        return hide_vod_category;
    }

    public String getList_layout() {
        return list_layout;
    }

    public String getLive_sort() {
        return live_sort;
    }

    public String getLive_stream_format() {
        return live_stream_format;
    }

    public String getMac_address() {
        return mac_address;
    }

    public String getMx_player() {
        return mx_player;
    }

    public String getNo_recently_channels() {
        return no_recently_channels;
    }

    public String getNo_recently_movies() {
        return no_recently_movies;
    }

    public String getNo_recently_series() {
        return no_recently_series;
    }

    public String getParent_control() {
        return parent_control;
    }

    public String getPay_with_google_pay() {
        return pay_with_google_pay;
    }

    public String getPlaylist_is_loading() {
        return playlist_is_loading;
    }

    public String getPlaylist_is_not_working() {
        return playlist_is_not_working;
    }

    public String getRecent_channels_removed() {
        return recent_channels_removed;
    }

    public String getRequest_download() {
        return request_download;
    }

    public String getSelect_device_type() {
        return select_device_type;
    }

    public String getSettings() {
        return settings;
    }

    public String getSort_a_z() {
        return sort_a_z;
    }

    public String getSort_z_a() {
        return sort_z_a;
    }

    public String getString_default() {
        return string_default;
    }

    public String getSubtitle_settings() {
        return subtitle_settings;
    }

    public String getTime_format() {
        return time_format;
    }

    public String getUpdate_failed() {
        return update_failed;
    }

    public String getVlc_player() {
        return vlc_player;
    }

    /**
     * The getter names keep the field's leading underscore after "get".
     */
    public String get_12_hour_format() {
        return _12_hour_format;
    }

    public String get_24_hour_format() {
        return _24_hour_format;
    }
}
