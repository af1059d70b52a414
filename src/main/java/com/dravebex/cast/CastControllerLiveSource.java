package com.dravebex.cast;

import android.app.Activity;
import android.os.Bundle;

/**
 * Chooses the address sent to the screen. The screen gets the item's own address and MIME type,
 * for Google Cast and DLNA alike; a live item's address is bound to the channel the owner shows.
 */
final class CastControllerLiveSource {
    private CastControllerLiveSource() {}

    static Address select(Activity owner, String uri, String mime, boolean live,
            boolean googleCast) {
        if (uri == null || mime == null) throw new IllegalArgumentException("No address");
        return new Address(uri, mime, live);
    }

    static final class Address {
        final String uri;
        final String mime;
        final boolean live;

        Address(String uri, String mime, boolean live) {
            this.uri = uri;
            this.mime = mime;
            this.live = live;
        }

        /**
         * A live address stays valid while the activity still shows the channel it was chosen
         * for (an activity that reports no identity cannot tell and is trusted).
         */
        boolean validFor(Activity activity, String mediaUri) {
            if (!live) return true;
            if (!uri.equals(mediaUri)) return false;
            try {
                Bundle identity = (Bundle) Class.forName(
                        "com.dravebex.modern.DravebexModernBridge")
                        .getMethod("snapshotCastIdentity", Activity.class).invoke(null, activity);
                String current = identity == null ? null : identity.getString("uri");
                return current == null || current.isEmpty() || current.equals(mediaUri);
            } catch (Exception unavailable) {
                return true;
            } catch (LinkageError unavailable) {
                return true;
            }
        }
    }
}
