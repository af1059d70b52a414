/*
 * Stand-in for android.support.v7.media.MediaRouter (the old support library, not served): the
 * members the cast code calls, handed on to androidx.mediarouter's MediaRouter, which does the work.
 */
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class MediaRouter {
    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN =
            androidx.mediarouter.media.MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN;
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY =
            androidx.mediarouter.media.MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY;
    public static final int UNSELECT_REASON_DISCONNECTED =
            androidx.mediarouter.media.MediaRouter.UNSELECT_REASON_DISCONNECTED;
    public static final int UNSELECT_REASON_STOPPED =
            androidx.mediarouter.media.MediaRouter.UNSELECT_REASON_STOPPED;

    private final androidx.mediarouter.media.MediaRouter router;
    private final Map<Callback, androidx.mediarouter.media.MediaRouter.Callback> callbacks =
            new IdentityHashMap<Callback, androidx.mediarouter.media.MediaRouter.Callback>();

    private MediaRouter(androidx.mediarouter.media.MediaRouter router) {
        this.router = router;
    }

    /**
     * Each call wraps a new object, where the library hands back the same router for the same
     * Context. Callbacks are mapped per wrapper, so one added through one instance cannot be
     * removed through another.
     */
    public static MediaRouter getInstance(Context context) {
        return new MediaRouter(androidx.mediarouter.media.MediaRouter.getInstance(context));
    }

    public void addCallback(MediaRouteSelector selector, final Callback callback, int flags) {
        removeCallback(callback);
        // Only added, removed and changed events are forwarded. Selection, unselection, volume and
        // provider events never reach the callback, so overriding them does nothing.
        androidx.mediarouter.media.MediaRouter.Callback adapter =
                new androidx.mediarouter.media.MediaRouter.Callback() {
            @Override public void onRouteAdded(androidx.mediarouter.media.MediaRouter r,
                    androidx.mediarouter.media.MediaRouter.RouteInfo route) {
                callback.onRouteAdded(MediaRouter.this, new RouteInfo(route));
            }
            @Override public void onRouteRemoved(androidx.mediarouter.media.MediaRouter r,
                    androidx.mediarouter.media.MediaRouter.RouteInfo route) {
                callback.onRouteRemoved(MediaRouter.this, new RouteInfo(route));
            }
            @Override public void onRouteChanged(androidx.mediarouter.media.MediaRouter r,
                    androidx.mediarouter.media.MediaRouter.RouteInfo route) {
                callback.onRouteChanged(MediaRouter.this, new RouteInfo(route));
            }
        };
        callbacks.put(callback, adapter);
        router.addCallback(selector.selector, adapter, flags);
    }

    public void removeCallback(Callback callback) {
        androidx.mediarouter.media.MediaRouter.Callback adapter = callbacks.remove(callback);
        if (adapter != null) router.removeCallback(adapter);
    }

    public List<RouteInfo> getRoutes() {
        List<RouteInfo> routes = new ArrayList<RouteInfo>();
        for (androidx.mediarouter.media.MediaRouter.RouteInfo route : router.getRoutes()) {
            // Every RouteInfo here is a new wrapper without equals, so routes from separate calls
            // never compare equal. The library hands out the same RouteInfo objects.
            routes.add(new RouteInfo(route));
        }
        return routes;
    }

    public RouteInfo getSelectedRoute() {
        return new RouteInfo(router.getSelectedRoute());
    }

    public void unselect(int reason) {
        router.unselect(reason);
    }

    public static final class RouteInfo {
        final androidx.mediarouter.media.MediaRouter.RouteInfo route;

        RouteInfo(androidx.mediarouter.media.MediaRouter.RouteInfo route) {
            this.route = route;
        }

        public String getId() { return route.getId(); }

        public String getName() { return route.getName(); }

        public Bundle getExtras() { return route.getExtras(); }

        public boolean isEnabled() { return route.isEnabled(); }

        public boolean isDefault() { return route.isDefault(); }

        public boolean matchesSelector(MediaRouteSelector selector) {
            return route.matchesSelector(selector.selector);
        }

        public boolean supportsControlAction(String category, String action) {
            return route.supportsControlAction(category, action);
        }

        public void select() { route.select(); }
    }

    public abstract static class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {}

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {}

        public void onRouteChanged(MediaRouter router, RouteInfo route) {}
    }
}
