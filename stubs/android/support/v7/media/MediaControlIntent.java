/*
 * Stand-in for android.support.v7.media.MediaControlIntent (the old support library, not served):
 * only the error codes the cast code reads, handed on from androidx.mediarouter.
 */
package android.support.v7.media;

public final class MediaControlIntent {
    public static final int ERROR_UNKNOWN =
            androidx.mediarouter.media.MediaControlIntent.ERROR_UNKNOWN;
    public static final int ERROR_UNSUPPORTED_OPERATION =
            androidx.mediarouter.media.MediaControlIntent.ERROR_UNSUPPORTED_OPERATION;
    public static final int ERROR_INVALID_SESSION_ID =
            androidx.mediarouter.media.MediaControlIntent.ERROR_INVALID_SESSION_ID;
    public static final int ERROR_INVALID_ITEM_ID =
            androidx.mediarouter.media.MediaControlIntent.ERROR_INVALID_ITEM_ID;

    private MediaControlIntent() {}
}
