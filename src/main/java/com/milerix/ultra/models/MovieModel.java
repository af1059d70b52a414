/*
 * MovieModel is a Realm-stored movie row. saveMovies replaces all rows while copying is_recent,
 * time and pro over by stream_id, and addPositionToMovies writes those three by name.
 */
package com.milerix.ultra.models;

import io.realm.RealmObject;

/**
 * A movie of the catalogue; time and pro are the saved position (ms) and percent watched.
 */
public class MovieModel extends RealmObject {
    /**
     * Not a primary key; saveMovies matches rows by it, and the last stored row wins for a shared
     * id.
     */
    private String stream_id = "";
    private String name = "";
    private String stream_icon = "";
    private String category_id = "";
    private String category_name = "";
    private String container_extension = "";
    /**
     * Compared in addPositionToMovies, where an empty value matches any tmdb_id, so same-named
     * movies without a tmdb all take the same position.
     */
    private String tmdb = "";
    private String url = "";
    /**
     * Taken from each save's incoming rows; only is_recent, time and pro carry over from the
     * stored ones.
     */
    private boolean is_favorite;
    private boolean is_locked;
    private boolean is_recent;
    /**
     * time is a long in milliseconds. pro is a percent, and nothing here keeps it within 0–100.
     */
    private long time;
    private int pro;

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

    public String getContainer_extension() {
        return container_extension;
    }

    public void setContainer_extension(String container_extension) {
        this.container_extension = container_extension;
    }

    public String getTmdb() {
        return tmdb;
    }

    public void setTmdb(String tmdb) {
        this.tmdb = tmdb;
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

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getPro() {
        return pro;
    }

    public void setPro(int pro) {
        this.pro = pro;
    }
}
