/*
 * Stand-in for android.support.v7.media.MediaItemStatus (the old support library, not served):
 * a wrapper around androidx.mediarouter's MediaItemStatus with the members the cast code calls.
 */
package android.support.v7.media;

public final class MediaItemStatus {
    public static final int PLAYBACK_STATE_PENDING =
            androidx.mediarouter.media.MediaItemStatus.PLAYBACK_STATE_PENDING;
    public static final int PLAYBACK_STATE_PLAYING =
            androidx.mediarouter.media.MediaItemStatus.PLAYBACK_STATE_PLAYING;
    public static final int PLAYBACK_STATE_PAUSED =
            androidx.mediarouter.media.MediaItemStatus.PLAYBACK_STATE_PAUSED;
    public static final int PLAYBACK_STATE_BUFFERING =
            androidx.mediarouter.media.MediaItemStatus.PLAYBACK_STATE_BUFFERING;
    public static final int PLAYBACK_STATE_FINISHED =
            androidx.mediarouter.media.MediaItemStatus.PLAYBACK_STATE_FINISHED;
    public static final int PLAYBACK_STATE_CANCELED =
            androidx.mediarouter.media.MediaItemStatus.PLAYBACK_STATE_CANCELED;
    public static final int PLAYBACK_STATE_INVALIDATED =
            androidx.mediarouter.media.MediaItemStatus.PLAYBACK_STATE_INVALIDATED;
    public static final int PLAYBACK_STATE_ERROR =
            androidx.mediarouter.media.MediaItemStatus.PLAYBACK_STATE_ERROR;

    final androidx.mediarouter.media.MediaItemStatus status;

    MediaItemStatus(androidx.mediarouter.media.MediaItemStatus status) {
        this.status = status;
    }

    /**
     * wrap is not a member of the public MediaItemStatus; here a null androidx status gives null
     * instead of a wrapper.
     */
    static MediaItemStatus wrap(androidx.mediarouter.media.MediaItemStatus status) {
        return status == null ? null : new MediaItemStatus(status);
    }

    public int getPlaybackState() { return status.getPlaybackState(); }

    public long getContentPosition() { return status.getContentPosition(); }

    public static final class Builder {
        private final androidx.mediarouter.media.MediaItemStatus.Builder builder;

        public Builder(int playbackState) {
            builder = new androidx.mediarouter.media.MediaItemStatus.Builder(playbackState);
        }

        public Builder setTimestamp(long elapsedRealtime) {
            builder.setTimestamp(elapsedRealtime);
            return this;
        }

        public Builder setContentPosition(long positionMilliseconds) {
            builder.setContentPosition(positionMilliseconds);
            return this;
        }

        public MediaItemStatus build() { return new MediaItemStatus(builder.build()); }
    }
}
