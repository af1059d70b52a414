/*
 * Static helpers that forward casting actions to CastController. The main entry point also gathers
 * HTTP headers from the launching activity's intent, so the cast stream is requested with them.
 * The shorter castCurrent overloads chain down to the seven-argument one, which alone calls
 * CastController.show. The remaining methods are thin pass-throughs for stopping, querying and
 * controlling the cast session.
 */
package com.milerix.ultra.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dravebex.cast.CastController;

import java.util.Map;

public final class DalGoogleCast {
    private DalGoogleCast() {
    }

    public static void castCurrent(Activity activity, String url, String title) {
        castCurrent(activity, url, title, 0L);
    }

    /**
     * Headers merge from the "headers" extra, then from "http_headers", so a key present in both
     * keeps the later value. The user_agent and referer extras are applied last and override any
     * User-Agent or Referer from those maps. A null activity or intent yields an empty Bundle.
     */
    public static void castCurrent(Activity activity, String url, String title, long startPositionMs) {
        Bundle headers = new Bundle();
        if (activity != null && activity.getIntent() != null) {
            Intent intent = activity.getIntent();
            String[] headerExtras = new String[]{"headers", "http_headers"};
            for (String headerExtra : headerExtras) {
                Object value = intent.getExtras() == null ? null : intent.getExtras().get(headerExtra);
                if (value instanceof Bundle) {
                    headers.putAll((Bundle) value);
                } else if (value instanceof Map<?, ?>) {
                    for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                        // Map entries with non-String keys or values are skipped, since
                        // Bundle.putString accepts only strings.
                        if (entry.getKey() instanceof String && entry.getValue() instanceof String) {
                            headers.putString((String) entry.getKey(), (String) entry.getValue());
                        }
                    }
                }
            }
            String userAgent = intent.getStringExtra("user_agent");
            String referer = intent.getStringExtra("referer");
            if (userAgent != null && !userAgent.isEmpty()) headers.putString("User-Agent", userAgent);
            if (referer != null && !referer.isEmpty()) headers.putString("Referer", referer);
        }
        // Live detection is a plain substring test. A path such as .../live/123.ts counts as live,
        // while a null URL or one without /live/ is cast as on-demand.
        boolean live = url != null && url.contains("/live/");
        castCurrent(activity, url, title, startPositionMs, headers, live, null);
    }

    public static void castCurrent(Activity activity, String url, String title, long startPositionMs,
                                   Bundle headers, boolean live, String extra) {
        CastController.show(activity, url, title, startPositionMs, headers, live, extra);
    }

    public static boolean stopAndResume(Activity activity) {
        return CastController.stopAndResume(activity);
    }

    public static boolean isActive() {
        return CastController.isActive();
    }

    /**
     * Returns false without touching the UI when no session is active, so callers can tell whether
     * the controller was actually shown.
     */
    public static boolean showController(Activity activity) {
        if (!CastController.isActive()) return false;
        CastController.showController(activity);
        return true;
    }

    public static android.os.Bundle getPlaybackSnapshot(Activity activity) {
        return CastController.getPlaybackSnapshot(activity);
    }

    public static boolean setPlaybackPaused(Activity activity, boolean paused) {
        return CastController.setPlaybackPaused(activity, paused);
    }

    public static boolean seekPlaybackTo(Activity activity, long positionMs) {
        return CastController.seekPlaybackTo(activity, positionMs);
    }
}
