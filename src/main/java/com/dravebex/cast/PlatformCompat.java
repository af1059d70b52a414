/*
 * Each helper branches on Build.VERSION.SDK_INT, so callers use one signature regardless of the
 * API level the app runs on.
 */
package com.dravebex.cast;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

/**
 * Compatibility helpers for receiver registration and broadcast
 * pending intents across Android API levels.
 */
public final class PlatformCompat {
    public static Intent register(
        Context context, BroadcastReceiver receiver,
        IntentFilter filter
    ) {
        // From API 33 the receiver is registered as not exported, so it only receives broadcasts
        // from this app or the system.
        if (Build.VERSION.SDK_INT >= 33) {
            return context.registerReceiver(
                receiver, filter,
                Context.RECEIVER_NOT_EXPORTED);
        }
        return context.registerReceiver(receiver, filter);
    }

    public static Intent register(
        Context context, BroadcastReceiver receiver,
        IntentFilter filter, String permission, Handler scheduler
    ) {
        // Same branching, with a sender permission and a Handler whose thread runs onReceive.
        if (Build.VERSION.SDK_INT >= 33) {
            return context.registerReceiver(
                receiver, filter, permission, scheduler,
                Context.RECEIVER_NOT_EXPORTED);
        }
        return context.registerReceiver(
            receiver, filter, permission, scheduler);
    }

    /**
     * Pins the intent to this package, strips FLAG_IMMUTABLE from the caller's flags, and on API
     * 31+ adds FLAG_MUTABLE, which those levels need explicitly, so the sender may fill in extras.
     */
    public static PendingIntent statusReply(
        Context context, int id, Intent action, int flags
    ) {
        action.setPackage(context.getPackageName());
        int options = flags
            & ~PendingIntent.FLAG_IMMUTABLE;
        if (Build.VERSION.SDK_INT >= 31) {
            options |= PendingIntent.FLAG_MUTABLE;
        }
        return PendingIntent.getBroadcast(
            context, id, action, options);
    }
}
