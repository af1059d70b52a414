/*
 * Keeps a live list of Cast receivers by registering a MediaRouter callback for the Cast
 * framework's merged route selector, with discovery and active scanning requested. Each route
 * addition, change or removal runs the caller's runnable, which can then call getDevices to
 * rebuild the list from the router's current routes. After close the callback is unregistered,
 * notifications stop and getDevices returns an empty list.
 */
package com.dravebex.cast.caf;

import android.content.Context;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Main-thread MediaRouter view of Cast routes. */
public final class CafDiscovery {
    private final Runnable changed;
    private final CastContext cast;
    private final MediaRouter router;
    private boolean closed;

    public CafDiscovery(Context context, Runnable changed) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Main looper required");
        }
        this.changed = changed;
        cast = CastContext
                .getSharedInstance(context.getApplicationContext());
        router = MediaRouter.getInstance(context.getApplicationContext());
        // The callback field is already set here: Java runs instance field initializers before the
        // constructor body, even though the field is declared below.
        router.addCallback(cast.getMergedSelector(), callback,
                MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY
                        | MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
    }

    private final MediaRouter.Callback callback = new MediaRouter.Callback() {
        @Override public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            notifyChanged();
        }

        @Override public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            notifyChanged();
        }

        @Override public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            notifyChanged();
        }
    };

    /**
     * A null runnable just means no notifications, and callbacks that arrive after close are
     * dropped.
     */
    private void notifyChanged() { if (!closed && changed != null) changed.run(); }

    public List<Device> getDevices() {
        List<Device> items = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        if (closed) return items;
        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            // Skips disabled routes, the default route and routes outside the Cast selector. A
            // route becomes a device only when its extras hold a CastDevice with an ID.
            if (!route.isEnabled() || route.isDefault()
                    || !route.matchesSelector(cast.getMergedSelector())) continue;
            CastDevice device = CastDevice.getFromBundle(route.getExtras());
            // seen.add returns false for an ID already listed, so when two routes share a device
            // ID only the first route's name is kept.
            if (device != null && device.getDeviceId() != null
                    && seen.add(device.getDeviceId())) {
                items.add(new Device(device.getDeviceId(), route.getName()));
            }
        }
        return items;
    }

    public void close() {
        if (closed) return;
        closed = true;
        router.removeCallback(callback);
    }

    public static final class Device {
        final String id;
        private final String name;

        Device(String id, String name) { this.id = id; this.name = name; }

        public String getName() { return name; }
    }
}
