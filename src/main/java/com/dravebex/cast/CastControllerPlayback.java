package com.dravebex.cast;

import android.os.Bundle;
import android.support.v7.media.RemotePlaybackClient;

/** Remote playback as the controller sees it: ownership, MediaItemStatus code, times in ms. */
final class CastControllerPlayback {
    final boolean owned;
    final int playback;
    final long position;
    final long duration;
    final boolean pause;
    final boolean seek;

    private CastControllerPlayback(boolean owned, int playback, long position, long duration,
            boolean pause, boolean seek) {
        this.owned = owned;
        this.playback = playback;
        this.position = position;
        this.duration = duration;
        this.pause = pause;
        this.seek = seek;
    }

    static CastControllerPlayback dlna(boolean owned, int playback, long position,
            long duration, boolean pause, boolean seek) {
        return new CastControllerPlayback(owned, playback, position, duration, pause, seek);
    }

    /**
     * Reads the client's owner-verified snapshot synchronously on the main thread
     * (getRecoveryPlaybackSnapshot, keys owned/playback/position/duration/pause/seek). A client
     * without one, or with none to give, reads as not owned.
     */
    static CastControllerPlayback read(RemotePlaybackClient client) {
        Bundle snapshot = null;
        try {
            snapshot = (Bundle) client.getClass().getMethod("getRecoveryPlaybackSnapshot")
                    .invoke(client);
        } catch (Exception unavailable) {
        } catch (LinkageError legacy) { }
        if (snapshot == null || !snapshot.getBoolean("owned", false)) {
            return new CastControllerPlayback(false, 0, -1L, -1L, false, false);
        }
        return new CastControllerPlayback(true, snapshot.getInt("playback", 0),
                snapshot.getLong("position", -1L), snapshot.getLong("duration", -1L),
                snapshot.getBoolean("pause", false), snapshot.getBoolean("seek", false));
    }
}
