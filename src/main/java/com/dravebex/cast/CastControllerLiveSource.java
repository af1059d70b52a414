/*
 * Picks the address and MIME type to cast for an item, and later checks whether a live choice
 * still fits what the owner activity shows. select changes a live ".ts" address to ".m3u8" only
 * for Google Cast, keeping any query or fragment, and records the untouched address as source.
 * Address.validFor compares that source with the current media address and then asks a
 * reflectively loaded bridge for the channel the activity reports.
 */
package com.dravebex.cast;

import android.app.Activity;
import android.os.Bundle;

import java.util.Locale;

/**
 * Chooses the address sent to the screen. A Google Cast receiver gets a live channel as the
 * provider's HLS address of the same stream (".ts" becomes ".m3u8"); DLNA and non-live items keep
 * their own address and MIME type. A live item's address is bound to the channel the owner shows.
 */
final class CastControllerLiveSource {
    private CastControllerLiveSource() {}

    static Address select(Activity owner, String uri, String mime, boolean live,
            boolean googleCast) {
        if (uri == null || mime == null) throw new IllegalArgumentException("No address");
        int end = uri.split("[?#]", 2)[0].length();
        // The suffix test ignores case, so ".TS" also matches. Non-live items, DLNA targets and
        // other extensions keep their own address and MIME type.
        if (live && googleCast && uri.substring(0, end).toLowerCase(Locale.US).endsWith(".ts")) {
            return new Address(uri.substring(0, end - 3) + ".m3u8" + uri.substring(end),
                    "application/x-mpegURL", true, uri);
        }
        return new Address(uri, mime, live, uri);
    }

    static final class Address {
        final String uri;
        final String mime;
        final boolean live;
        final String source;

        Address(String uri, String mime, boolean live, String source) {
            this.uri = uri;
            this.mime = mime;
            this.live = live;
            this.source = source;
        }

        /**
         * A live address stays valid while the activity still shows the channel it was chosen
         * for (an activity that reports no identity cannot tell and is trusted).
         */
        boolean validFor(Activity activity, String mediaUri) {
            if (!live) return true;
            // A different media address invalidates the choice before the bridge is consulted.
            if (!source.equals(mediaUri)) return false;
            try {
                // If the bridge class or method is missing, or the call throws, the catches below
                // return true. The result then rests on the source comparison alone.
                Bundle identity = (Bundle) Class.forName(
                        "com.dravebex.modern.DravebexModernBridge")
                        .getMethod("snapshotCastIdentity", Activity.class).invoke(null, activity);
                String current = identity == null ? null : identity.getString("uri");
                // A null bundle, or a missing or empty "uri", counts as no reported identity.
                return current == null || current.isEmpty() || current.equals(mediaUri);
            } catch (Exception unavailable) {
                return true;
            } catch (LinkageError unavailable) {
                return true;
            }
        }
    }
}
