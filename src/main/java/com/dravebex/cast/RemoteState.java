package com.dravebex.cast;

/** Playback state of a remote transport, bound to one item. */
public final class RemoteState {
    private long position = -1;
    private int playback;
    private String item;
    private boolean confirmed;
    private boolean stopping;
    private boolean closed;

    public void bind(String itemId) {
        if (closed || itemId == null) return;
        item = itemId;
    }

    /** Returns true only the first time playing (state 1) is observed. */
    public boolean observe(String itemId, int playback, long positionMs) {
        // Ignored while closed or stopping, or when the report names a different item than the
        // bound one. A null itemId always passes the item check.
        if (closed || stopping || item != null && itemId != null && !item.equals(itemId)) {
            return false;
        }
        if (item == null && itemId != null) item = itemId;
        this.playback = playback;
        // Keeps the last usable position; a report without one leaves the old value, and it stays
        // -1 until one arrives.
        if (hasResumePosition(playback, positionMs)) position = positionMs;
        if (!confirmed && playback == 1) {
            confirmed = true;
            return true;
        }
        return false;
    }

    public static boolean hasResumePosition(int state, long positionMs) {
        // Playing (1) and paused (2) accept 0. State 3 needs a strictly positive position.
        if (state == 1 || state == 2) return positionMs >= 0;
        return state == 3 && positionMs > 0;
    }

    public boolean requestStop() {
        if (closed || stopping) return false;
        stopping = true;
        return true;
    }

    /**
     * Records a requested pause as the confirming signal, but only for the bound item
     * and only while nothing has been confirmed yet.
     */
    public boolean confirmRequestedPause(String itemId, long positionMs) {
        if (closed || stopping || confirmed || itemId == null || item == null
                || !item.equals(itemId)) {
            return false;
        }
        // Runs before confirmed is set, so it records state 2 and the position. Afterwards no
        // later playing report counts as the first confirmation.
        observe(itemId, 2, positionMs);
        confirmed = true;
        return true;
    }

    /**
     * Lets requestStop succeed again unless closed.
     */
    public void stopFailed() {
        if (!closed) stopping = false;
    }

    /**
     * Terminal: every mutator checks closed first, and isStopping reads false from here on.
     */
    public void close() {
        closed = true;
        stopping = false;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public boolean isStopping() {
        return stopping;
    }

    public boolean isClosed() {
        return closed;
    }

    public long position() {
        return position;
    }

    public int playback() {
        return playback;
    }
}
