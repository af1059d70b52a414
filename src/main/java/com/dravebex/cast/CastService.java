/*
 * Runs as a foreground service for the length of a cast, with an ongoing notification whose
 * "Parar" action reaches CastController.stopFromNotification. onCreate registers a receiver for
 * ACTION_STOP, and onDestroy unregisters it and leaves the foreground. Every start command
 * rebuilds the notification and enters the foreground again. The service is not sticky and cannot
 * be bound.
 */
package com.dravebex.cast;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Keeps the app in the foreground while casting, with a notification whose "Parar" action ends
 * the session (CastController.stopFromNotification). CastController starts and stops it.
 */
public final class CastService extends Service {
    /**
     * The same action string goes into the receiver's filter and into the notification's intent,
     * so the two must stay equal.
     */
    static final String ACTION_STOP = "com.dravebex.cast.STOP";
    private static final String CHANNEL = "dravebex_cast";
    /**
     * The notification id doubles as the request code of the stop PendingIntent.
     */
    private static final int NOTIFICATION = 4701;

    private final BroadcastReceiver stop = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            CastController.stopFromNotification();
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        // The receiver stays registered for the service's whole life. Its unregisterReceiver in
        // onDestroy depends on this registration.
        PlatformCompat.register(this, stop, new IntentFilter(ACTION_STOP));
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService from API 26, so startForeground comes first.
        Notification notification = notification();
        // From API 29 the media-playback foreground type is passed explicitly.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION, notification);
        }
        // If the process is killed, the service is not recreated.
        return START_NOT_STICKY;
    }

    private Notification notification() {
        Notification.Builder builder;
        // Notification channels exist from API 26. Creating the channel on every start is allowed,
        // because an existing channel with this id is kept.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Transmissão",
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        // FLAG_UPDATE_CURRENT keeps one PendingIntent for this request code and refreshes its
        // extras on each build.
        PendingIntent stopIntent = PlatformCompat.statusReply(this, NOTIFICATION,
                new Intent(ACTION_STOP), PendingIntent.FLAG_UPDATE_CURRENT);
        return builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("Transmitindo para a tela")
                .setContentText("Toque em Parar para encerrar a transmissão.")
                .setOngoing(true)
                .addAction(android.R.drawable.ic_media_pause, "Parar", stopIntent)
                .build();
    }

    @Override public void onDestroy() {
        unregisterReceiver(stop);
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }
}
