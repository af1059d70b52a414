/*
 * Holds the controller's view of remote playback: whether the app owns the remote item, the
 * playback code, times, and whether pause and seek are offered. dlna copies the caller's values
 * unchanged. read builds the same picture from a Google Cast RemotePlaybackClient by calling
 * optional methods through reflection, together with the status kept in RemoteState.
 */
package com.dravebex.cast;

import android.os.Bundle;
import android.support.v7.media.RemotePlaybackClient;

/** Remote playback as the controller sees it: ownership, MediaItemStatus code, times in ms. */
final class CastControllerPlayback {
    final boolean owned;
    final int playback;
    /**
     * Both times are -1 when unknown.
     */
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
     * Reads a Google Cast client synchronously on the main thread. While a receiver recovery runs
     * its owner-verified snapshot (getRecoveryPlaybackSnapshot, keys owned/playback/position/
     * duration/pause/seek) decides. Otherwise the item is owned while diagnostics() reports the
     * exact session with the client's own item observed and not replaced; its playback code and
     * position are the last ones the client published through its status callback, as kept in
     * state. A client without either, or with nothing to give, reads as not owned.
     */
    static CastControllerPlayback read(RemotePlaybackClient client, RemoteState state) {
        Bundle snapshot = null;
        Bundle diagnostics = null;
        // Diagnostics are requested only when no recovery snapshot exists. A missing method or a
        // failing call leaves both bundles null, which reads as not owned.
        try {
            snapshot = (Bundle) client.getClass().getMethod("getRecoveryPlaybackSnapshot")
                    .invoke(client);
            if (snapshot == null) {
                diagnostics = (Bundle) client.getClass().getMethod("diagnostics").invoke(client);
            }
        } catch (Exception unavailable) {
        } catch (LinkageError legacy) { }
        if (snapshot == null && diagnostics != null
                && diagnostics.getBoolean("caf_exact_session", false)
                && diagnostics.getBoolean("caf_owned_item_observed", false)
                && !diagnostics.getBoolean("caf_owned_item_replaced", false)) {
            int playback = state.playback();
            // Under MediaItemStatus, 1 is playing and 2 is paused, so pause is offered only in
            // those states. Seek also needs caf_live to be false. For example, code 3 gives false
            // for both. Duration is always -1 on this path because diagnostics carry none.
            boolean active = playback == 1 || playback == 2;
            return new CastControllerPlayback(true, playback, state.position(), -1L, active,
                    active && !diagnostics.getBoolean("caf_live", false));
        }
        // A recovery snapshot without owned=true yields an unowned result, since diagnostics were
        // not fetched in that case.
        if (snapshot == null || !snapshot.getBoolean("owned", false)) {
            return new CastControllerPlayback(false, 0, -1L, -1L, false, false);
        }
        // Missing keys fall back to playback 0, times -1 and false.
        return new CastControllerPlayback(true, snapshot.getInt("playback", 0),
                snapshot.getLong("position", -1L), snapshot.getLong("duration", -1L),
                snapshot.getBoolean("pause", false), snapshot.getBoolean("seek", false));
    }
}
