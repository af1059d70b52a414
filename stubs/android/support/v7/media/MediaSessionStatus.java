/*
 * Stand-in for android.support.v7.media.MediaSessionStatus (the old support library, not served):
 * a wrapper around androidx.mediarouter's MediaSessionStatus with the members the cast code calls.
 */
package android.support.v7.media;

/**
 * Only two session states and the Builder's timestamp are carried over. There is no
 * getSessionState, getTimestamp, isQueuePaused or SESSION_STATE_INVALIDATED.
 */
public final class MediaSessionStatus {
    public static final int SESSION_STATE_ACTIVE =
            androidx.mediarouter.media.MediaSessionStatus.SESSION_STATE_ACTIVE;
    public static final int SESSION_STATE_ENDED =
            androidx.mediarouter.media.MediaSessionStatus.SESSION_STATE_ENDED;

    final androidx.mediarouter.media.MediaSessionStatus status;

    MediaSessionStatus(androidx.mediarouter.media.MediaSessionStatus status) {
        this.status = status;
    }

    static MediaSessionStatus wrap(androidx.mediarouter.media.MediaSessionStatus status) {
        return status == null ? null : new MediaSessionStatus(status);
    }

    public static final class Builder {
        private final androidx.mediarouter.media.MediaSessionStatus.Builder builder;

        public Builder(int sessionState) {
            builder = new androidx.mediarouter.media.MediaSessionStatus.Builder(sessionState);
        }

        public Builder setTimestamp(long elapsedRealtime) {
            builder.setTimestamp(elapsedRealtime);
            return this;
        }

        public MediaSessionStatus build() { return new MediaSessionStatus(builder.build()); }
    }
}
