/*
 * EpisodeModel is a Realm-stored episode row. RealmController.saveEpisodes replaces all of them at
 * once, and getEpisodes finds them by series_id.
 */
package com.milerix.ultra.models;

import io.realm.RealmObject;

/**
 * An episode of a series, as get_series_info lists it; an M3U playlist's episodes are kept in the
 * catalogue under their series_id.
 */
public class EpisodeModel extends RealmObject {
    /**
     * Has no getter; it is read back only through the string query in getEpisodes, which depends
     * on this field name.
     */
    private String series_id = "";
    private String id = "";
    /**
     * Text while season is an int, so comparing episode_num values compares strings, and "10"
     * comes before "2".
     */
    private String episode_num = "";
    private String title = "";
    private String url = "";
    private String container_extension = "";
    private int season;
    /**
     * null until setInfo is called, so callers of getInfo must allow for that.
     */
    private EpisodeInfoModel info;

    public void setSeries_id(String series_id) {
        this.series_id = series_id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEpisode_num() {
        return episode_num;
    }

    public void setEpisode_num(String episode_num) {
        this.episode_num = episode_num;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getContainer_extension() {
        return container_extension;
    }

    public void setContainer_extension(String container_extension) {
        this.container_extension = container_extension;
    }

    public int getSeason() {
        return season;
    }

    public void setSeason(int season) {
        this.season = season;
    }

    public EpisodeInfoModel getInfo() {
        return info;
    }

    public void setInfo(EpisodeInfoModel info) {
        this.info = info;
    }
}
