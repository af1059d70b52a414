/*
 * Runnable that clears panel entries for one MAC. After login it gathers the update ids listed for
 * the normalized MAC and passes each to deleteById. A blank cookie or any thrown error ends the
 * run silently.
 */
package com.milerix.ultra.utils;

import java.util.List;

class DeleteMacEntriesTask implements Runnable {
    final String mac;

    DeleteMacEntriesTask(String mac) {
        this.mac = mac;
    }

    @Override
    public void run() {
        try {
            String cookie = DravebexPanelPull.login();
            if (DravebexPanelPull.isBlank(cookie)) return;
            List<String> ids = DravebexPanelPull.listUpdateIds(cookie, DravebexPanelPull.normalizeMac(mac));
            for (int i = 0; i < ids.size(); i++) DravebexPanelPull.deleteById(cookie, ids.get(i));
        } catch (Throwable ignored) {
        }
    }
}
