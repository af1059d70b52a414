/*
 * Runnable that forwards one MAC and one playlist's id, name and URL to
 * DravebexPanelPull.performDeleteMatching. It catches every Throwable, so a failure never escapes
 * the thread that runs it.
 */
package com.milerix.ultra.utils;

class DeleteMatchingTask implements Runnable {
    final String mac;
    final String playlistId;
    final String playlistName;
    final String playlistUrl;

    DeleteMatchingTask(String mac, String playlistId, String playlistName, String playlistUrl) {
        this.mac = mac;
        this.playlistId = playlistId;
        this.playlistName = playlistName;
        this.playlistUrl = playlistUrl;
    }

    @Override
    public void run() {
        try {
            DravebexPanelPull.performDeleteMatching(mac, playlistId, playlistName, playlistUrl);
        } catch (Throwable ignored) {
        }
    }
}
