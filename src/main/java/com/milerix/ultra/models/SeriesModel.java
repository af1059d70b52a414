/*
 * SeriesModel is a Realm-stored series row. saveSeries replaces all rows while copying is_recent,
 * season_pos and episode_pos over by series_id, and addToRecentSeries sets those three on every
 * row of a name.
 */
package com.milerix.ultra.models;

import io.realm.RealmObject;

/**
 * A series of the catalogue; season_pos and episode_pos point at the last watched episode.
 */
public class SeriesModel extends RealmObject {
    /**
     * Not a primary key, so duplicates can exist; saveSeries keeps the last stored row for a
     * shared id.
     */
    private String series_id = "";
    private String name = "";
    private String cover = "";
    private String category_id = "";
    private String category_name = "";
    /**
     * Taken from each save's incoming rows; a catalogue refresh carries over only the recent flag
     * and the positions.
     */
    private boolean is_favorite;
    private boolean is_locked;
    private boolean is_recent;
    /**
     * Always written together with episode_pos, and addToRecentSeries overwrites both even when
     * is_add is false.
     */
    private int season_pos;
    private int episode_pos;

    public String getSeries_id() {
        return series_id;
    }

    public void setSeries_id(String series_id) {
        this.series_id = series_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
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

    public int getSeason_pos() {
        return season_pos;
    }

    public void setSeason_pos(int season_pos) {
        this.season_pos = season_pos;
    }

    public int getEpisode_pos() {
        return episode_pos;
    }

    public void setEpisode_pos(int episode_pos) {
        this.episode_pos = episode_pos;
    }
}
