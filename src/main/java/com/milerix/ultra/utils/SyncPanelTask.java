/*
 * Runnable that calls DravebexPanelPull.performSync and writes its outcome into result[0], a
 * one-slot array owned by the caller. Any Throwable is caught and recorded as false, so the slot
 * ends up with a definite value.
 */
package com.milerix.ultra.utils;

import com.milerix.ultra.models.AppInfoModel;

class SyncPanelTask implements Runnable {
    final boolean[] result;
    final AppInfoModel appInfoModel;
    final String preferredMac;

    SyncPanelTask(boolean[] result, AppInfoModel appInfoModel, String preferredMac) {
        this.result = result;
        this.appInfoModel = appInfoModel;
        this.preferredMac = preferredMac;
    }

    @Override
    public void run() {
        try {
            result[0] = DravebexPanelPull.performSync(appInfoModel, preferredMac);
        } catch (Throwable ignored) {
            result[0] = false;
        }
    }
}
