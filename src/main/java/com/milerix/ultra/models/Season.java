/*
 * A plain holder, not a Realm object, for one season: its number, texts, cover images and the
 * EpisodeModel list it groups. Texts start empty, while episodeModels stays null until
 * setEpisodeModels is called.
 */
package com.milerix.ultra.models;

import java.util.List;

/**
 * One season of a series with its episodes.
 */
public class Season {
    /**
     * An int like EpisodeModel.season, while id and episode_count are kept as text.
     */
    private int season_number;
    private String name = "";
    private String cover = "";
    private String cover_big = "";
    private String overview = "";
    private String air_date = "";
    private String id = "";
    /**
     * Text, so a count needs parsing before arithmetic, and an empty value makes Integer.parseInt
     * throw.
     */
    private String episode_count = "";
    private List<EpisodeModel> episodeModels;

    public int getSeason_number() {
        return season_number;
    }

    public void setSeason_number(int season_number) {
        this.season_number = season_number;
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

    public String getCover_big() {
        return cover_big;
    }

    public void setCover_big(String cover_big) {
        this.cover_big = cover_big;
    }

    public String getOverview() {
        return overview;
    }

    public void setOverview(String overview) {
        this.overview = overview;
    }

    public String getAir_date() {
        return air_date;
    }

    public void setAir_date(String air_date) {
        this.air_date = air_date;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEpisode_count() {
        return episode_count;
    }

    public void setEpisode_count(String episode_count) {
        this.episode_count = episode_count;
    }

    /**
     * Returns the held list itself, so changes made through it show in this Season.
     */
    public List<EpisodeModel> getEpisodeModels() {
        return episodeModels;
    }

    /**
     * Keeps the given list, not a copy.
     */
    public void setEpisodeModels(List<EpisodeModel> episodeModels) {
        this.episodeModels = episodeModels;
    }
}
