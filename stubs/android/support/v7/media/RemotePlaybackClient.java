/*
 * Stand-in for android.support.v7.media.RemotePlaybackClient (the old support library, not served).
 * With a route it hands every call on to androidx.mediarouter's RemotePlaybackClient. The
 * RemotePlaybackClient(Context) form has no route: it is the base of clients that do the work
 * themselves (CafPlaybackClient) and on its own reports remote playback as unsupported.
 */
package android.support.v7.media;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

/**
 * Only play, seek, getStatus, pause, resume, stop and endSession are carried over. The library's
 * enqueue, remove, startSession, getSessionStatus and sendMessage have no counterpart here.
 */
public class RemotePlaybackClient {
    private final androidx.mediarouter.media.RemotePlaybackClient client;

    public RemotePlaybackClient(Context context, MediaRouter.RouteInfo route) {
        client = new androidx.mediarouter.media.RemotePlaybackClient(context, route.route);
    }

    /**
     * The library has no Context-only constructor. A client built this way reports every
     * capability as unsupported, returns null from getSessionId, and ignores setSessionId and
     * setStatusCallback.
     */
    public RemotePlaybackClient(Context context) {
        client = null;
    }

    public void release() {
        if (client != null) client.release();
    }

    public boolean isRemotePlaybackSupported() {
        return client != null && client.isRemotePlaybackSupported();
    }

    public boolean isQueuingSupported() {
        return client != null && client.isQueuingSupported();
    }

    public boolean isSessionManagementSupported() {
        return client != null && client.isSessionManagementSupported();
    }

    public boolean isMessagingSupported() {
        return client != null && client.isMessagingSupported();
    }

    public String getSessionId() {
        return client == null ? null : client.getSessionId();
    }

    public void setSessionId(String sessionId) {
        if (client != null) client.setSessionId(sessionId);
    }

    public boolean hasSession() {
        return client != null && client.hasSession();
    }

    public void setStatusCallback(final StatusCallback callback) {
        if (client == null) return;
        client.setStatusCallback(callback == null ? null
                : new androidx.mediarouter.media.RemotePlaybackClient.StatusCallback() {
            @Override public void onItemStatusChanged(Bundle data, String sessionId,
                    androidx.mediarouter.media.MediaSessionStatus sessionStatus, String itemId,
                    androidx.mediarouter.media.MediaItemStatus itemStatus) {
                callback.onItemStatusChanged(data, sessionId,
                        MediaSessionStatus.wrap(sessionStatus), itemId,
                        MediaItemStatus.wrap(itemStatus));
            }
            @Override public void onSessionStatusChanged(Bundle data, String sessionId,
                    androidx.mediarouter.media.MediaSessionStatus sessionStatus) {
                callback.onSessionStatusChanged(data, sessionId,
                        MediaSessionStatus.wrap(sessionStatus));
            }
            @Override public void onSessionChanged(String sessionId) {
                callback.onSessionChanged(sessionId);
            }
        });
    }

    public void play(Uri contentUri, String mimeType, Bundle metadata, long positionMillis,
            Bundle extras, ItemActionCallback callback) {
        if (unsupported(callback)) return;
        client.play(contentUri, mimeType, metadata, positionMillis, extras, item(callback));
    }

    public void seek(String itemId, long positionMillis, Bundle extras,
            ItemActionCallback callback) {
        if (unsupported(callback)) return;
        client.seek(itemId, positionMillis, extras, item(callback));
    }

    public void getStatus(String itemId, Bundle extras, ItemActionCallback callback) {
        if (unsupported(callback)) return;
        client.getStatus(itemId, extras, item(callback));
    }

    public void pause(Bundle extras, SessionActionCallback callback) {
        if (unsupported(callback)) return;
        client.pause(extras, session(callback));
    }

    public void resume(Bundle extras, SessionActionCallback callback) {
        if (unsupported(callback)) return;
        client.resume(extras, session(callback));
    }

    public void stop(Bundle extras, SessionActionCallback callback) {
        if (unsupported(callback)) return;
        client.stop(extras, session(callback));
    }

    public void endSession(Bundle extras, SessionActionCallback callback) {
        if (unsupported(callback)) return;
        client.endSession(extras, session(callback));
    }

    /**
     * For a route without remote playback, the library throws UnsupportedOperationException. A
     * routeless client here instead calls onError at once, on the calling thread, with
     * ERROR_UNSUPPORTED_OPERATION and null data. With a null callback the call does nothing at
     * all.
     */
    private boolean unsupported(ActionCallback callback) {
        if (client != null) return false;
        if (callback != null) {
            callback.onError("Remote playback unavailable",
                    MediaControlIntent.ERROR_UNSUPPORTED_OPERATION, null);
        }
        return true;
    }

    private static androidx.mediarouter.media.RemotePlaybackClient.ItemActionCallback item(
            final ItemActionCallback callback) {
        return new androidx.mediarouter.media.RemotePlaybackClient.ItemActionCallback() {
            @Override public void onResult(Bundle data, String sessionId,
                    androidx.mediarouter.media.MediaSessionStatus sessionStatus, String itemId,
                    androidx.mediarouter.media.MediaItemStatus itemStatus) {
                if (callback != null) callback.onResult(data, sessionId,
                        MediaSessionStatus.wrap(sessionStatus), itemId,
                        MediaItemStatus.wrap(itemStatus));
            }
            @Override public void onError(String error, int code, Bundle data) {
                if (callback != null) callback.onError(error, code, data);
            }
        };
    }

    private static androidx.mediarouter.media.RemotePlaybackClient.SessionActionCallback session(
            final SessionActionCallback callback) {
        return new androidx.mediarouter.media.RemotePlaybackClient.SessionActionCallback() {
            @Override public void onResult(Bundle data, String sessionId,
                    androidx.mediarouter.media.MediaSessionStatus sessionStatus) {
                if (callback != null) callback.onResult(data, sessionId,
                        MediaSessionStatus.wrap(sessionStatus));
            }
            @Override public void onError(String error, int code, Bundle data) {
                if (callback != null) callback.onError(error, code, data);
            }
        };
    }

    public abstract static class ActionCallback {
        public void onError(String error, int code, Bundle data) {}
    }

    public abstract static class ItemActionCallback extends ActionCallback {
        public void onResult(Bundle data, String sessionId, MediaSessionStatus sessionStatus,
                String itemId, MediaItemStatus itemStatus) {}
    }

    public abstract static class SessionActionCallback extends ActionCallback {
        public void onResult(Bundle data, String sessionId, MediaSessionStatus sessionStatus) {}
    }

    public abstract static class StatusCallback {
        public void onItemStatusChanged(Bundle data, String sessionId,
                MediaSessionStatus sessionStatus, String itemId, MediaItemStatus itemStatus) {}

        public void onSessionStatusChanged(Bundle data, String sessionId,
                MediaSessionStatus sessionStatus) {}

        public void onSessionChanged(String sessionId) {}
    }
}
