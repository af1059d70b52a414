/*
 * A plain holder, not stored in Realm, pairing a name with a position in ms and a percent watched,
 * the same pair MovieModel keeps as time and pro.
 */
package com.milerix.ultra.models;

/**
 * A saved playback position: name, last position (ms) and percent watched.
 */
public class ResumeModel {
    private String name = "";
    private long last_position;
    private int pro;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getLast_position() {
        return last_position;
    }

    public void setLast_position(long last_position) {
        this.last_position = last_position;
    }

    public int getPro() {
        return pro;
    }

    public void setPro(int pro) {
        this.pro = pro;
    }
}
