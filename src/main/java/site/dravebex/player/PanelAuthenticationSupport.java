/*
 * Runs a one-time, main-thread-owned lookup of an authentication base URL for an activity and
 * hands the result to that activity's callback. `start` snapshots the credentials and stored
 * profile into an `Attempt` and indexes it by activity. It then races a background worker against
 * a deadline runnable; both report back through the main handler to `finish`. `finish` delivers
 * only while `current` still holds. `cancel`, `discard` and the destroy callback tear down
 * attempts that are replaced, stale or orphaned.
 */
package site.dravebex.player;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

/**
 * Resolves the authentication base URL off the main thread and hands it to the activity's public
 * dravebexResolvedAuthentication(String, String). Each activity has at most one attempt, and the
 * callback runs at most once. It runs only if the activity's credentials and stored profile still
 * match what was captured at start.
 */
public final class PanelAuthenticationSupport {
    /**
     * After this delay the deadline runnable delivers `localFallback` instead, and the worker's
     * later post finds the attempt no longer pending.
     */
    public static final long DEADLINE_MS = 15000L;
    private static final String REALM_MARKER = "dravebex_realm_profile_owner_v2";
    /**
     * `ATTEMPTS` and `Attempt` state are unsynchronized, so every read and write is funneled onto
     * the main looper through this handler.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Weak keys let a destroyed activity be collected even if its entry was never removed.
     */
    private static final WeakHashMap<Activity, Attempt> ATTEMPTS = new WeakHashMap<Activity, Attempt>();
    private static final String[] PROFILE_KEYS = new String[]{"user_id", "dravebex_active_profile_key", "dravebex_materialized_profile_key"};
    private static final String[] AUTHORITY_KEYS = new String[]{"APP_INFO_MODEL", "dravebex_panel_sync_v1", "mac_address"};
    /**
     * Guards a single lifecycle registration per process; only touched on the main thread.
     */
    private static boolean registered;

    private PanelAuthenticationSupport() {}

    public static void start(
            final Activity activity,
            final String originalUrl,
            final String user,
            final String password,
            final String userId) {
        // Off-main callers are re-dispatched here, so everything below runs on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(new Runnable() {
                @Override public void run() {
                    start(activity, originalUrl, user, password, userId);
                }
            });
            return;
        }
        if (!alive(activity)) return;
        // A new start for the same activity replaces the old attempt. Once cancelled, the old one
        // is no longer pending, so its deadline or worker result is dropped by `current`.
        Attempt stale = ATTEMPTS.remove(activity);
        if (stale != null) cancel(stale);
        final Attempt attempt;
        try {
            // Any failure here aborts silently with no callback. For example, the constructor
            // throws if the activity lacks the public continuation method, and the identity check
            // fails if the activity's fields already differ from the arguments.
            register(activity.getApplication());
            attempt = new Attempt(activity, originalUrl, user, password, userId);
            if (!identityMatches(activity, attempt)) return;
        } catch (Exception error) {
            return;
        }
        ATTEMPTS.put(activity, attempt);
        // Timeout path: when the attempt is still current, it delivers the fallback and interrupts
        // the worker.
        attempt.deadline = new Runnable() {
            @Override public void run() {
                if (!current(attempt)) {
                    discard(attempt);
                    return;
                }
                finish(attempt, localFallback(attempt), true);
            }
        };
        MAIN.postDelayed(attempt.deadline, DEADLINE_MS);
        attempt.worker = new Thread(new Runnable() {
            @Override public void run() {
                String resolved = null;
                try {
                    // When the authority lookup failed at capture, the worker stays at null and
                    // the callback receives a null base.
                    if (!attempt.authorityBlocked) {
                        // An authoritative base captured at construction wins; otherwise
                        // `resolveServerUrl` is called reflectively with a trailing empty-string
                        // argument.
                        resolved = attempt.authoritativeBase != null
                                ? attempt.authoritativeBase
                                : panel("resolveServerUrl", new String[]{
                                    attempt.originalUrl, attempt.user, attempt.password, ""
                                });
                    }
                } catch (Exception | LinkageError ignored) {
                    resolved = null;
                }
                final String result = resolved;
                // The result is posted back so `finish` runs on the main thread, not the worker.
                MAIN.post(new Runnable() {
                    @Override public void run() {
                        finish(attempt, result, false);
                    }
                });
            }
        }, "DRAVEBEXPanelAuthentication");
        // Daemon so a stuck network call cannot keep the process alive.
        attempt.worker.setDaemon(true);
        try {
            attempt.worker.start();
        } catch (RuntimeException unavailable) {
            finish(attempt, null, false);
        }
    }

    private static boolean alive(Activity activity) {
        // `isDestroyed` exists only from API 17, so older devices rely on `isFinishing` alone.
        return activity != null && !activity.isFinishing()
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed());
    }

    /**
     * Re-checks the activity against the capture. The public fields `is_stop`, `user`, `password`
     * and `user_id` are read reflectively. Each profile key must match in both presence and string
     * value, so a key absent at capture but written later fails. Authority keys are compared only
     * when the authority was consulted. Any reflective or type error (e.g. a non-string
     * preference) yields false.
     */
    private static boolean identityMatches(Activity activity, Attempt attempt) {
        try {
            if (!alive(activity) || activity.getClass().getField("is_stop").getBoolean(activity)) return false;
            if (!equal(attempt.user, activity.getClass().getField("user").get(activity))
                    || !equal(attempt.password, activity.getClass().getField("password").get(activity))
                    || !equal(attempt.userId, activity.getClass().getField("user_id").get(activity))) return false;
            SharedPreferences prefs = activity.getSharedPreferences("PREF", Context.MODE_PRIVATE);
            for (int i = 0; i < PROFILE_KEYS.length; i++) {
                if (attempt.present[i] != prefs.contains(PROFILE_KEYS[i])
                        || !equal(attempt.profile[i], prefs.getString(PROFILE_KEYS[i], null))) {
                    return false;
                }
            }
            if (attempt.authoritativeBase != null || attempt.authorityBlocked) {
                for (int i = 0; i < AUTHORITY_KEYS.length; i++) {
                    if (!equal(attempt.authoritySnapshot[i], prefs.getString(AUTHORITY_KEYS[i], null))) {
                        return false;
                    }
                }
            }
            return attempt.realmMarkerPresent == prefs.contains(REALM_MARKER)
                    && attempt.realmMarker == prefs.getBoolean(REALM_MARKER, false);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Current means still pending, owner not collected, still the mapped attempt for that owner,
     * and identity unchanged.
     */
    private static boolean current(Attempt attempt) {
        Activity activity = attempt.owner.get();
        return attempt.pending && activity != null
                && ATTEMPTS.get(activity) == attempt && identityMatches(activity, attempt);
    }

    private static boolean equal(Object left, Object right) {
        // Null-safe equality; the right side may be any object read from a field or preference.
        return left == null ? right == null : left.equals(right);
    }

    /**
     * Parameter types are all `String`, one per argument, so the argument count selects the
     * overload. Exceptions thrown by the target arrive wrapped and are still `Exception`s.
     */
    private static String panel(String method, String[] arguments) throws Exception {
        Class<?>[] types = new Class<?>[arguments.length];
        for (int i = 0; i < types.length; i++) types[i] = String.class;
        Method target = Class.forName("com.milerix.ultra.utils.DravebexPanelPull").getDeclaredMethod(method, types);
        target.setAccessible(true);
        return (String) target.invoke(null, (Object[]) arguments);
    }

    /**
     * A blocked authority yields null and a captured authoritative base is returned as-is.
     * Otherwise the URL is rebuilt locally: an empty or null trimmed user or password is replaced
     * by the `username` or `password` query value of `originalUrl` before building and
     * normalizing.
     */
    private static String localFallback(Attempt attempt) {
        if (attempt.authorityBlocked) return null;
        if (attempt.authoritativeBase != null) return attempt.authoritativeBase;
        try {
            String user = panel("trim", new String[]{attempt.user});
            if (user == null || user.length() == 0) {
                user = panel("queryValue", new String[]{attempt.originalUrl, "username"});
            }
            String password = panel("trim", new String[]{attempt.password});
            if (password == null || password.length() == 0) {
                password = panel("queryValue", new String[]{attempt.originalUrl, "password"});
            }
            String constructed = panel("buildPlaylistUrlWithoutValidation", new String[]{
                attempt.originalUrl, user, password
            });
            return panel("normalizeBaseUrl", new String[]{constructed});
        } catch (Exception ignored) {
            return null;
        } catch (LinkageError ignored) {
            return null;
        }
    }

    /**
     * Stale results are discarded without calling the activity. The entry is removed and `pending`
     * cleared before the callback, so any later deadline or worker post for this attempt is
     * ignored.
     */
    private static void finish(final Attempt attempt, String baseUrl, boolean interrupt) {
        if (!current(attempt)) {
            discard(attempt);
            return;
        }
        Activity activity = attempt.owner.get();
        ATTEMPTS.remove(activity);
        attempt.pending = false;
        MAIN.removeCallbacks(attempt.deadline);
        // Only the deadline path interrupts; on the worker path the worker has already finished
        // its work.
        if (interrupt && attempt.worker != null) attempt.worker.interrupt();
        attempt.worker = null;
        try {
            // Exceptions from the activity's callback are swallowed, so a failing callback does
            // not propagate.
            attempt.continuation.invoke(activity, attempt.originalUrl, baseUrl);
        } catch (Exception ignored) {
        }
    }

    /**
     * Idempotent: it stops the deadline and interrupts the worker, and repeated calls are
     * harmless.
     */
    private static void cancel(Attempt attempt) {
        attempt.pending = false;
        if (attempt.deadline != null) MAIN.removeCallbacks(attempt.deadline);
        if (attempt.worker != null) attempt.worker.interrupt();
        attempt.worker = null;
    }

    private static void discard(Attempt attempt) {
        Activity activity = attempt.owner.get();
        // The identity check keeps a newer attempt for the same activity from being evicted by an
        // old one.
        if (activity != null && ATTEMPTS.get(activity) == attempt) {
            ATTEMPTS.remove(activity);
        }
        cancel(attempt);
    }

    /**
     * The first application seen gets one destroy hook that removes and cancels the destroyed
     * activity's attempt.
     */
    private static void register(Application application) {
        if (registered) return;
        application.registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    @Override public void onActivityCreated(Activity activity, Bundle bundle) {}
                    @Override public void onActivityStarted(Activity activity) {}
                    @Override public void onActivityResumed(Activity activity) {}
                    @Override public void onActivityPaused(Activity activity) {}
                    @Override public void onActivityStopped(Activity activity) {}
                    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
                    @Override public void onActivityDestroyed(Activity activity) {
                        Attempt attempt = ATTEMPTS.remove(activity);
                        if (attempt != null) cancel(attempt);
                    }
                }
        );
        registered = true;
    }

    /**
     * Immutable snapshot taken at start, plus the mutable `pending`, `deadline` and `worker`,
     * which only the main thread changes.
     */
    private static final class Attempt {
        final WeakReference<Activity> owner;
        final String originalUrl;
        final String user;
        final String password;
        final String userId;
        final Method continuation;
        final String[] profile = new String[PROFILE_KEYS.length];
        final boolean[] present = new boolean[PROFILE_KEYS.length];
        final boolean realmMarkerPresent;
        final boolean realmMarker;
        final String[] authoritySnapshot = new String[AUTHORITY_KEYS.length];
        final String authoritativeBase;
        final boolean authorityBlocked;
        boolean pending = true;
        Runnable deadline;
        Thread worker;

        Attempt(Activity activity, String originalUrl, String user, String password, String userId)
                throws Exception {
            this.owner = new WeakReference<Activity>(activity);
            this.originalUrl = originalUrl;
            this.user = user;
            this.password = password;
            this.userId = userId;
            // `getMethod` finds public methods only; a missing one throws and aborts `start`.
            this.continuation = activity.getClass()
                    .getMethod("dravebexResolvedAuthentication", String.class, String.class);
            SharedPreferences prefs = activity.getSharedPreferences("PREF", Context.MODE_PRIVATE);
            for (int i = 0; i < PROFILE_KEYS.length; i++) {
                present[i] = prefs.contains(PROFILE_KEYS[i]);
                profile[i] = prefs.getString(PROFILE_KEYS[i], null);
            }
            realmMarkerPresent = prefs.contains(REALM_MARKER);
            realmMarker = prefs.getBoolean(REALM_MARKER, false);
            String immediateAuthority = null;
            // Starts as failed and is cleared only after the authority call returns. A failure
            // while reading the snapshot or invoking therefore blocks both worker resolution and
            // the fallback.
            boolean authorityFailed = true;
            try {
                for (int i = 0; i < AUTHORITY_KEYS.length; i++) {
                    authoritySnapshot[i] = prefs.getString(AUTHORITY_KEYS[i], null);
                }
                immediateAuthority = (String) Class.forName("site.dravebex.player.PanelSyncSupport")
                        .getMethod("authoritativeAuthenticationBase", Activity.class,
                                String.class, String.class, String.class)
                        .invoke(null, activity, originalUrl, user, password);
                authorityFailed = false;
            } catch (Exception | LinkageError ignored) {
                immediateAuthority = null;
            }
            authoritativeBase = immediateAuthority;
            authorityBlocked = authorityFailed;
        }
    }
}
