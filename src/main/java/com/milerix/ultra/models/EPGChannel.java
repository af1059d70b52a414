/*
 * EPGChannel is a Realm-stored row for one live channel; RealmController saves, queries and flags
 * these rows. Every String field starts empty rather than null.
 */
package com.milerix.ultra.models;

import io.realm.RealmObject;

/**
 * A live channel of the catalogue. Ids are Strings, since lookups compare them with
 * equalTo(String, String).
 */
public class EPGChannel extends RealmObject {
    /**
     * Not a primary key, so several rows may share an id; saveLiveChannels matches old and new
     * rows by it.
     */
    private String stream_id = "";
    /**
     * RealmController queries fields by name ("name", "category_id", "is_recent"), so renaming a
     * field breaks those string queries and changes the Realm schema.
     */
    private String name = "";
    private String stream_icon = "";
    private String epg_channel_id = "";
    private String category_id = "";
    private String category_name = "";
    private String url = "";
    /**
     * is_favorite and is_locked are taken from each save's incoming rows; only is_recent is
     * carried over from the stored ones.
     */
    private boolean is_favorite;
    private boolean is_locked;
    private boolean is_recent;

    public String getStream_id() {
        return stream_id;
    }

    public void setStream_id(String stream_id) {
        this.stream_id = stream_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStream_icon() {
        return stream_icon;
    }

    public void setStream_icon(String stream_icon) {
        this.stream_icon = stream_icon;
    }

    public String getEpg_channel_id() {
        return epg_channel_id;
    }

    public void setEpg_channel_id(String epg_channel_id) {
        this.epg_channel_id = epg_channel_id;
    }

    public String getCategory_id() {
        return category_id;
    }

    public void setCategory_id(String category_id) {
        this.category_id = category_id;
    }

    public String getCategory_name() {
        return category_name;
    }

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean is_favorite() {
        return is_favorite;
    }

    public void setIs_favorite(boolean is_favorite) {
        this.is_favorite = is_favorite;
    }

    public boolean is_locked() {
        return is_locked;
    }

    public void setIs_locked(boolean is_locked) {
        this.is_locked = is_locked;
    }

    public boolean is_recent() {
        return is_recent;
    }

    public void setIs_recent(boolean is_recent) {
        this.is_recent = is_recent;
    }
}
