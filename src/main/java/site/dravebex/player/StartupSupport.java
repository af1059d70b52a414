/*
 * Coordinates one startup account request per activity, using timers posted to a main-thread
 * handler. begin() records an attempt, shows the loader and arms a 15-second deadline. attach()
 * stores the in-flight request so it can be cancelled, and complete() disarms the deadline when a
 * response arrives in time. If the deadline wins, the request is cancelled and the activity's
 * saved-account check runs by reflection; failures hide the loader and show a retry dialog.
 * syncPanel() copies the account, runs a reflective sync on a worker thread under a 12-second
 * deadline, and hands the result back to the activity on the main thread.
 */
package site.dravebex.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

/**
 * Tracks the startup account request per activity.
 *
 * <p>Shows the loader while the request runs, falls back to the saved account
 * when the deadline passes, runs the panel lookup off the UI thread and offers
 * retry controls when the request fails.</p>
 */
public final class StartupSupport {
    public static final long DEADLINE_MS = 15000L;
    public static final int SOCKET_TIMEOUT_MS = 12000;

    private static final String TAG = "DRAVEBEXStartup";
    /**
     * Every deadline runnable and every worker result runs on this main-looper handler, so attempt
     * fields are read and written on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Keyed weakly by activity. Attempt keeps only a WeakReference back to its activity, so the
     * map value does not keep its own key reachable.
     */
    private static final WeakHashMap<Activity, Attempt> ATTEMPTS =
            new WeakHashMap<Activity, Attempt>();
    /**
     * Set once the lifecycle callback is installed, so repeated begin() calls register it only
     * once per process.
     */
    private static boolean registered;

    private StartupSupport() { }

    /**
     * Matches only request code 1000 coming from an Activity whose exact runtime class name equals
     * the string, so a subclass or other activity never counts as the bootstrap request.
     */
    public static boolean isBootstrap(Context context, int requestCode) {
        return requestCode == 1000
                && context instanceof Activity
                && "com.milerix.ultra.MainActivity".equals(context.getClass().getName());
    }

    /**
     * Returns false for a finishing activity, or while a request or panel lookup is still pending,
     * so a second call cannot start overlapping work. Otherwise any finished previous attempt is
     * disposed before the new one replaces it.
     */
    public static boolean begin(final Activity activity) {
        if (activity.isFinishing()) return false;
        register(activity.getApplication());
        Attempt current = ATTEMPTS.get(activity);
        if (current != null && (current.pending || current.panelPending)) return false;
        if (current != null) dispose(current);
        final Attempt attempt = new Attempt(activity);
        attempt.pending = true;
        ATTEMPTS.put(activity, attempt);
        loader(activity, true);
        attempt.deadline = new Runnable() {
            public void run() {
                Activity owner = attempt.activity.get();
                // The runnable may outlive its attempt, so it acts only if the activity still
                // exists, this attempt is still the mapped one, and complete() or failed() has not
                // already cleared pending.
                if (owner == null || ATTEMPTS.get(owner) != attempt || !attempt.pending) return;
                attempt.pending = false;
                // Clearing pending before cancelling means a response that arrives later makes
                // complete() return false.
                cancel(attempt);
                if (owner.isFinishing()) return;
                Log.i(TAG, "Bootstrap deadline reached after "
                        + (SystemClock.elapsedRealtime() - attempt.startedAt)
                        + " ms; checking saved account");
                try {
                    // Example: begin() at 0 ms with no complete() by 15000 ms leads here. If the
                    // method is missing or throws, the retry dialog appears instead.
                    invoke(owner, "checkLocalStorageAccount");
                } catch (Exception error) {
                    failed(owner);
                }
            }
        };
        MAIN.postDelayed(attempt.deadline, DEADLINE_MS);
        Log.i(TAG, "Bootstrap request started");
        return true;
    }

    public static void attach(Activity activity, Object request) {
        Attempt attempt = ATTEMPTS.get(activity);
        // Ignored once the deadline, complete() or failed() has cleared pending, so a late request
        // is never stored for cancellation.
        if (attempt != null && attempt.pending) attempt.request = request;
    }

    public static boolean complete(Activity activity) {
        Attempt attempt = ATTEMPTS.get(activity);
        // Returns false when the deadline already fired or failed() ran, letting the caller tell
        // an on-time response (for example at 9000 ms) from a late one.
        if (attempt == null || !attempt.pending || activity.isFinishing()) return false;
        attempt.pending = false;
        MAIN.removeCallbacks(attempt.deadline);
        attempt.request = null;
        Log.i(TAG, "Bootstrap response received after "
                + (SystemClock.elapsedRealtime() - attempt.startedAt) + " ms");
        return true;
    }

    /**
     * Does nothing when no attempt exists, so dravebexContinuePanel is not reached in that case.
     */
    public static void syncPanel(final Activity activity, final Object account, final String dravebexMac) {
        // Requires an attempt from begin() or failed(). panelPending then blocks a new begin()
        // until finishPanel runs.
        final Attempt attempt = ATTEMPTS.get(activity);
        if (attempt == null || activity.isFinishing()) return;
        attempt.panelPending = true;
        final long startedAt = SystemClock.elapsedRealtime();
        Log.i(TAG, "Panel lookup started off the UI thread");
        attempt.panelDeadline = new Runnable() {
            public void run() {
                Activity owner = attempt.activity.get();
                if (owner != null) finishPanel(owner, attempt, account, startedAt, true);
            }
        };
        // Whichever comes first, this timeout or the worker's posted result, wins in finishPanel.
        // The other then finds panelPending false and returns.
        MAIN.postDelayed(attempt.panelDeadline, 12000L);
        // The sync works on a Gson copy; the original account is used if the sync fails.
        final Object copy;
        try {
            Class<?> gsonClass = Class.forName("com.google.gson.Gson");
            Object gson = gsonClass.getConstructor().newInstance();
            Object json = gsonClass.getMethod("toJson", Object.class).invoke(gson, account);
            copy = gsonClass.getMethod("fromJson", String.class, Class.class)
                    .invoke(gson, json, account.getClass());
        } catch (Exception error) {
            // With no copy to sync, the original account continues at once on the calling thread.
            // finishPanel also removes the timeout posted just above.
            finishPanel(activity, attempt, account, startedAt, false);
            return;
        }
        attempt.panelThread = new Thread(new Runnable() {
            public void run() {
                // Stays the original account if the class or method is missing or performSync
                // throws. The copy is passed on only when performSync returns normally.
                Object completed = account;
                try {
                    Class<?> task = Class.forName("com.milerix.ultra.utils.DravebexPanelPull");
                    Method sync = task.getDeclaredMethod(
                            "performSync", account.getClass(), String.class);
                    sync.setAccessible(true);
                    // The null receiver means performSync is called as a static method, with the
                    // copy as its account argument.
                    sync.invoke(null, copy, dravebexMac);
                    completed = copy;
                } catch (Exception error) {
                }
                final Object finalCompleted = completed;
                // Posted back to the main thread because finishPanel changes attempt state and
                // calls into the activity.
                MAIN.post(new Runnable() {
                    public void run() {
                        Activity owner = attempt.activity.get();
                        if (owner != null) {
                            finishPanel(owner, attempt, finalCompleted, startedAt, false);
                        }
                    }
                });
            }
        }, "DRAVEBEXStartupPanel");
        attempt.panelThread.start();
    }

    private static void finishPanel(
            Activity activity, Attempt attempt, Object account, long startedAt, boolean timedOut) {
        // Stale calls are dropped: a replaced or disposed attempt, or a second finisher after the
        // first has already run.
        if (ATTEMPTS.get(activity) != attempt || !attempt.panelPending) return;
        attempt.panelPending = false;
        MAIN.removeCallbacks(attempt.panelDeadline);
        // On timeout the account handed on is the original captured one, and the worker is only
        // interrupted, so its later result is discarded by the guard above.
        if (timedOut && attempt.panelThread != null) attempt.panelThread.interrupt();
        attempt.panelThread = null;
        if (activity.isFinishing()) return;
        Log.i(TAG, "Panel lookup " + (timedOut ? "deadline" : "completed")
                + " after " + (SystemClock.elapsedRealtime() - startedAt)
                + " ms; continuing account validation");
        try {
            // getDeclaredMethod looks only at the activity's own class and needs a parameter type
            // exactly equal to the account's runtime class; any lookup or invocation failure shows
            // the retry dialog.
            Method continuePanel = activity.getClass()
                    .getDeclaredMethod("dravebexContinuePanel", account.getClass());
            continuePanel.setAccessible(true);
            continuePanel.invoke(activity, account);
        } catch (Exception error) {
            failed(activity);
        }
    }

    /**
     * Only logs. The elapsed time is 0 when no attempt is recorded.
     */
    public static void usingSaved(Activity activity) {
        Attempt attempt = ATTEMPTS.get(activity);
        Log.i(TAG, "Checking saved account with existing expiration validation after "
                + (attempt == null ? 0L : SystemClock.elapsedRealtime() - attempt.startedAt)
                + " ms");
    }

    public static void failed(Activity activity) {
        if (activity.isFinishing()) return;
        Attempt attempt = ATTEMPTS.get(activity);
        // An attempt is created when none exists so the dialog has an owner; its elapsed time then
        // starts from now.
        if (attempt == null) {
            attempt = new Attempt(activity);
            ATTEMPTS.put(activity, attempt);
        }
        attempt.pending = false;
        cancel(attempt);
        if (attempt.deadline != null) MAIN.removeCallbacks(attempt.deadline);
        loader(activity, false);
        // The loader is hidden and timers cancelled even when a dialog is already showing, but a
        // second dialog is never stacked.
        if (attempt.dialog != null && attempt.dialog.isShowing()) return;
        Log.i(TAG, "Bootstrap unavailable after "
                + (SystemClock.elapsedRealtime() - attempt.startedAt)
                + " ms; showing retry controls");
        attempt.dialog = new AlertDialog.Builder(activity)
                .setTitle("Não foi possível conectar")
                .setMessage("Verifique sua conexão e tente novamente.")
                .setPositiveButton("Tentar novamente", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Retry calls the activity's no-argument getUserInfoModel; if that
                            // cannot be invoked, this method runs again and reuses the showing
                            // dialog.
                            invoke(activity, "getUserInfoModel");
                        } catch (Exception error) {
                            failed(activity);
                        }
                    }
                })
                .setNegativeButton("Voltar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        activity.finish();
                    }
                })
                .create();
        // Touching outside does nothing. Back still cancels, which finishes the activity just like
        // "Voltar".
        attempt.dialog.setCanceledOnTouchOutside(false);
        attempt.dialog.show();
        // getButton returns the button only after show() has built the dialog's views, so this
        // must follow show().
        attempt.dialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
    }

    /**
     * Expects a public field named image_loader holding a View. If it is absent, or not a View,
     * the loader is silently left unchanged.
     */
    private static void loader(Activity activity, boolean visible) {
        try {
            Object image = activity.getClass().getField("image_loader").get(activity);
            ((View) image).setVisibility(visible ? View.VISIBLE : View.GONE);
        } catch (Exception ignored) { }
    }

    /**
     * Only no-argument methods declared on the activity's own class are found. Exceptions
     * propagate so each caller can fall back to failed().
     */
    private static void invoke(Activity activity, String method) throws Exception {
        Method target = activity.getClass().getDeclaredMethod(method);
        target.setAccessible(true);
        target.invoke(activity);
    }

    /**
     * Nothing to cancel unless attach() stored a request while the attempt was pending.
     */
    private static void cancel(Attempt attempt) {
        if (attempt.request == null) return;
        try {
            // The request must expose a public dravebexRequest field with a public cancel().
            // Otherwise nothing is cancelled, but the reference is still cleared.
            Object okRequest = attempt.request.getClass().getField("dravebexRequest").get(attempt.request);
            if (okRequest != null) okRequest.getClass().getMethod("cancel").invoke(okRequest);
        } catch (Exception ignored) { }
        attempt.request = null;
    }

    /**
     * Clears every timer, the worker, the request and the dialog, so no leftover runnable or
     * worker result can act on this attempt afterwards.
     */
    private static void dispose(Attempt attempt) {
        attempt.pending = false;
        attempt.panelPending = false;
        if (attempt.deadline != null) {
            MAIN.removeCallbacks(attempt.deadline);
            attempt.deadline = null;
        }
        if (attempt.panelDeadline != null) {
            MAIN.removeCallbacks(attempt.panelDeadline);
            attempt.panelDeadline = null;
        }
        if (attempt.panelThread != null) {
            attempt.panelThread.interrupt();
            attempt.panelThread = null;
        }
        cancel(attempt);
        if (attempt.dialog != null) {
            attempt.dialog.dismiss();
            attempt.dialog = null;
        }
    }

    private static void register(Application application) {
        if (registered) return;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) { }
            public void onActivityStarted(Activity activity) { }
            public void onActivityResumed(Activity activity) { }
            public void onActivityPaused(Activity activity) { }
            public void onActivityStopped(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            // Removing the entry on destroy, rather than waiting for the weak key to be collected,
            // cancels the timers and dialog straight away.
            public void onActivityDestroyed(Activity activity) {
                Attempt attempt = ATTEMPTS.remove(activity);
                if (attempt != null) dispose(attempt);
            }
        });
        registered = true;
    }

    private static final class Attempt {
        final WeakReference<Activity> activity;
        /**
         * Set when the attempt is constructed. Every logged duration, except the panel's own
         * startedAt, is measured from this value.
         */
        final long startedAt = SystemClock.elapsedRealtime();
        Object request;
        Runnable deadline;
        Runnable panelDeadline;
        Thread panelThread;
        AlertDialog dialog;
        boolean pending;
        boolean panelPending;

        Attempt(Activity activity) { this.activity = new WeakReference<Activity>(activity); }
    }

}
