/*
 * Holds device and app helpers: immersive full screen, a manufacturer check, ids derived from
 * playlist URLs, and a persistent device id in the "PREF" preferences. It also handles the saved
 * account file in the app's files directory, which saveToFile writes and ReadFile returns still
 * encoded.
 */
package com.milerix.ultra.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;

import com.google.gson.Gson;
import com.milerix.ultra.apps.LTVApp;
import com.milerix.ultra.models.AppInfoModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.UUID;

public class Utils {
    private static final String SAVED_ACCOUNT_FILE = "app_info.txt";

    /**
     * Hides the status and navigation bars; with IMMERSIVE_STICKY a swipe shows them briefly
     * before they hide again.
     */
    public static void FullScreenCall(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static boolean IsAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The native id of a playlist URL: the URL without ':', '/', '.', '?', '=' and '&'.
     */
    public static String getUserId(String url) {
        return url == null ? "" : url.trim().replaceAll("[:/\\.\\?=&]", "");
    }

    /**
     * The device's MAC-style id ("aa:bb:cc:dd:ee:ff"): the stored PREF mac_address, else one
     * derived from ANDROID_ID (or a random id when there is none), stored for later starts.
     */
    public static String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("PREF", Context.MODE_PRIVATE);
        String mac = prefs.getString("mac_address", "");
        if (mac.trim().length() > 0) return mac;
        String seed = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A random seed cannot be repeated, so without ANDROID_ID the id stays the same only
        // through the stored preference.
        if (seed == null || seed.trim().isEmpty()) seed = UUID.randomUUID().toString();
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            // The id is the first six bytes of the SHA-256 digest, each as two lowercase hex
            // digits, joined by colons.
            for (int i = 0; i < 6; i++) {
                if (i > 0) out.append(':');
                out.append(String.format("%02x", digest[i] & 255));
            }
            mac = out.toString();
        } catch (Exception e) {
            // Nothing is stored on this path, so the next call derives the id again.
            return "";
        }
        // commit writes synchronously, so the id is stored before it is returned.
        prefs.edit().putString("mac_address", mac).commit();
        return mac;
    }

    /**
     * Saves the account as Base64 of its UTF-8 JSON, the form ReadFile returns.
     */
    public static void saveToFile(AppInfoModel appInfoModel) {
        String text = Base64.encodeToString(new Gson().toJson(appInfoModel).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // Opening the stream truncates any earlier file, and write errors are ignored.
        try (FileOutputStream out = new FileOutputStream(savedAccountFile())) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }

    /**
     * The saved account file's text, or "" when there is none.
     */
    public static String ReadFile() {
        File file = savedAccountFile();
        if (!file.exists()) return "";
        try {
            // The text comes back exactly as saveToFile wrote it, still Base64; decoding is left
            // to the caller.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    private static File savedAccountFile() {
        // Resolved from LTVApp's files directory on every call.
        return new File(LTVApp.getInstance().getFilesDir(), SAVED_ACCOUNT_FILE);
    }
}
