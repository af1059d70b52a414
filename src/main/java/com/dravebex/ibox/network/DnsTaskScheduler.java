/*
 * Builds single-thread daemon schedulers and keeps one shared, lazily created timer for one-shot
 * deadlines. Callers schedule through scheduleLegacy and pass the returned future to cancelLegacy.
 * cancelLegacy cancels the task and, below API 21, purges the queue, because remove-on-cancel is
 * only enabled from API 21.
 */
package com.dravebex.ibox.network;

import android.os.Build;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

// Single-threaded daemon timers for DNS deadlines; cancelled tasks are
// removed from the queue instead of lingering until they expire
public final class DnsTaskScheduler {
    private DnsTaskScheduler() {}

    public static ScheduledThreadPoolExecutor createTimer(final String name) {
        // One core thread runs every task in delay order, and daemon threads do not keep the
        // process alive.
        ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, name);
                thread.setDaemon(true);
                return thread;
            }
        });
        // After shutdown, delayed and periodic tasks still in the queue are dropped instead of
        // run.
        scheduler.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        scheduler.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        if (Build.VERSION.SDK_INT >= 21) {
            Api21.removeCanceled(scheduler);
        }
        return scheduler;
    }

    static ScheduledFuture<?> scheduleLegacy(Runnable runnable, long delayMs) {
        return Legacy.TIMER.schedule(runnable, delayMs, TimeUnit.MILLISECONDS);
    }

    static void cancelLegacy(ScheduledFuture<?> task) {
        if (task == null) {
            return;
        }
        // Passing false lets a deadline task that has already started finish without being
        // interrupted.
        task.cancel(false);
        if (Build.VERSION.SDK_INT < 21) {
            Legacy.TIMER.purge();
        }
    }

    /**
     * Holder class: the shared timer is created on the first scheduleLegacy or cancelLegacy call,
     * not when DnsTaskScheduler loads.
     */
    private static final class Legacy {
        static final ScheduledThreadPoolExecutor TIMER = createTimer("ibox-turbo-tls-deadline");
    }

    private static final class Api21 {
        static void removeCanceled(ScheduledThreadPoolExecutor scheduler) {
            scheduler.setRemoveOnCancelPolicy(true);
        }
    }
}
