/*
 * A plain holder for an episode's image, plot and tmdb id, reached through EpisodeModel's info
 * field. Each text starts empty rather than null.
 */
package com.milerix.ultra.models;

/**
 * The info block of an episode.
 */
public class EpisodeInfoModel {
    private String movie_image = "";
    private String plot = "";
    private String tmdb_id = "";

    public String getMovie_image() {
        return movie_image;
    }

    public void setMovie_image(String movie_image) {
        this.movie_image = movie_image;
    }

    public String getPlot() {
        return plot;
    }

    public void setPlot(String plot) {
        this.plot = plot;
    }

    public String getTmdb_id() {
        return tmdb_id;
    }

    public void setTmdb_id(String tmdb_id) {
        this.tmdb_id = tmdb_id;
    }
}
