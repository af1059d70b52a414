/*
 * Provides helpers for saved playlist data. It resolves a lowercase MAC address with a fallback,
 * checks whether a playlist list holds any entry with a URL, and reads app info from a
 * Base64-encoded JSON file. It also keeps a previously saved playlist result when fresh app info
 * has none. hasSavedPlaylist is the shared test: preserveSavedResult applies it to both the
 * current and the saved result. A manual-edit flag is set in the "PREF" preferences by
 * markManualPlaylistEdit and removed from the given preferences by toPersistentAppInfoJson.
 */
package com.milerix.ultra.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.gson.Gson;
import com.milerix.ultra.helper.PreferenceHelper;
import com.milerix.ultra.models.AppInfoModel;
import com.milerix.ultra.remote.GetDataRequest;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import site.dravebex.player.ProfileSupport;

public final class DravebexPlaylistGuard {

    /**
     * The stored MAC wins over the device id, and each is trimmed and lowercased, so " AA:BB "
     * becomes "aa:bb". If both sources are blank or anything throws, the result is an empty
     * string.
     */
    public static String getPanelMacAddress(Context context, PreferenceHelper preferenceHelper) {
        try {
            if (preferenceHelper != null) {
                String mac = preferenceHelper.getSharedPreferenceMacAddress();
                if (hasText(mac)) {
                    return mac.trim().toLowerCase();
                }
            }
            if (context != null) {
                String mac = Utils.getDeviceId(context);
                if (hasText(mac)) {
                    return mac.trim().toLowerCase();
                }
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    /**
     * Items that are not UrlModel, and URLs that are only whitespace, are skipped. A null or empty
     * list gives false.
     */
    public static boolean hasSavedPlaylist(List<?> playlists) {
        if (playlists == null) return false;
        for (Object item : playlists) {
            if (item instanceof AppInfoModel.UrlModel) {
                AppInfoModel.UrlModel model = (AppInfoModel.UrlModel) item;
                if (hasText(model.getUrl())) return true;
            }
        }
        return false;
    }

    private static boolean hasText(String value) {
        return value != null && value.trim().length() > 0;
    }

    public static AppInfoModel readSavedAppInfoFromFile() {
        try {
            String raw = Utils.ReadFile();
            if (!hasText(raw)) return null;
            // The file holds Base64 text. A decoding failure or invalid JSON ends in the catch and
            // returns null.
            byte[] bytes = Base64.decode(raw, Base64.DEFAULT);
            String json = new String(bytes, StandardCharsets.UTF_8).trim();
            if (!hasText(json)) return null;
            return new Gson().fromJson(json, AppInfoModel.class);
        } catch (Throwable ignored) {
        }
        return null;
    }

    public static void filterToCurrent(Context context, AppInfoModel appInfo, boolean removeSavedDates) {
        ProfileSupport.filter(context, appInfo);
    }

    public static String toPersistentAppInfoJson(SharedPreferences sharedPreferences, Gson gson, AppInfoModel appInfo) {
        ProfileSupport.reconcile(sharedPreferences, gson, appInfo);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove("dravebex_manual_playlist_edit");
            // commit writes synchronously, so the flag is already cleared when the JSON is
            // returned.
            editor.commit();
        }
        // gson must not be null here, while sharedPreferences may be.
        return gson.toJson(appInfo);
    }

    public static void markManualPlaylistEdit(Context context) {
        if (context == null) return;
        try {
            SharedPreferences prefs = context.getSharedPreferences("PREF", Context.MODE_PRIVATE);
            prefs.edit().putBoolean("dravebex_manual_playlist_edit", true).commit();
        } catch (Throwable ignored) {
        }
    }

    public static void preserveSavedResult(SharedPreferences sharedPreferences, AppInfoModel appInfo) {
        try {
            if (sharedPreferences == null || appInfo == null) return;
            // Nothing is restored until the "dravebex_first_reset_done_v9" flag is true in these
            // preferences.
            if (!sharedPreferences.getBoolean("dravebex_first_reset_done_v9", false)) return;
            List<?> currentResult = appInfo.getResult();
            // A current result with at least one URL is kept, so the saved JSON is parsed only
            // when the current result has none.
            if (hasSavedPlaylist(currentResult)) return;
            String raw = sharedPreferences.getString("APP_INFO_MODEL", "");
            if (!hasText(raw)) return;
            AppInfoModel savedAppInfo = new Gson().fromJson(raw, AppInfoModel.class);
            if (savedAppInfo == null) return;
            List savedResult = savedAppInfo.getResult();
            if (hasSavedPlaylist(savedResult)) {
                // Copying into a new ArrayList keeps appInfo from sharing the parsed object's
                // list.
                appInfo.setResult(new ArrayList<>(savedResult));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sem efeito: nao contacta nenhum servidor remoto.
     */
    public static void deleteRemotePlaylists(Context context, GetDataRequest.OnGetResponseListener listener, PreferenceHelper preferenceHelper, AppInfoModel appInfo) {
    }
}
