/*
 * Puts a 60-second deadline on each login attempt of one Activity class and ties that attempt's
 * AsyncTasks and HTTP requests to it so they can be cancelled together. beforeClick, attach,
 * allowCommit, commitFailed and leave move an Attempt between states under one shared lock. fetch
 * and fetchPrepared bind the attempt to the worker thread through a ThreadLocal, so getBounded can
 * cap each request by both its own timeout and the attempt's remaining time. A deadline runnable
 * on the main thread and IdleProbe polling read the screen through reflected fields and resource
 * names, then decide whether the attempt timed out, settled idle or was abandoned. On a timeout
 * the loading views are hidden, the login button is disabled and a dialog offers to reopen the
 * screen with the typed text carried in the intent.
 */
package site.dravebex.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

/**
 * Provides a fixed 60-second deadline for each whole login attempt and cancels
 * only the requests owned by that Activity.
 */
public final class LoginWatchdog {
    /**
     * Budget for the whole attempt, measured from Attempt.started on elapsedRealtime. The
     * main-thread deadline uses postDelayed, which runs on uptime, so after deep sleep it can fire
     * late; expired() catches that case.
     */
    private static final long LOGIN_MS = 60000L;
    /**
     * Cap for a single request made through get(); the effective limit is the smaller of this and
     * the time the attempt has left.
     */
    private static final long GET_MS = 15000L;
    private static final String LOGIN = "com.renvavo.niceibo.activity.aaaaaaaaaaLogin";
    /**
     * Intent extra key for the Bundle of typed text that copyDraft writes and restoreDraft
     * consumes.
     */
    private static final String DRAFT = "site.dravebex.player.loginDraft";
    /**
     * Names of public fields read by reflection, which are also used as the keys inside the draft
     * Bundle.
     */
    private static final String[] INPUTS = {"editText1", "editText2", "editText3"};
    /**
     * Guards ATTEMPTS, TASKS and APPS, and each Attempt's task list, request set and idleReady
     * flag.
     */
    private static final Object LOCK = new Object();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Daemon timer thread that cancels a request at its deadline, so a read blocked in the network
     * can be broken by a disconnect.
     */
    private static final Timer CLOCK = new Timer("dravebex-login-deadline", true);
    /**
     * Keyed weakly by Activity, so the map does not keep a login screen alive once nothing else
     * references it.
     */
    private static final WeakHashMap<Activity, Attempt> ATTEMPTS =
            new WeakHashMap<Activity, Attempt>();
    /**
     * Lets worker threads in fetch, fetchPrepared and checkPrepared find the attempt that owns
     * their task.
     */
    private static final WeakHashMap<AsyncTask<?, ?, ?>, Attempt> TASKS =
            new WeakHashMap<AsyncTask<?, ?, ?>, Attempt>();
    /**
     * Used as a set, so lifecycle callbacks are registered only once per Application.
     */
    private static final WeakHashMap<Application, Boolean> APPS =
            new WeakHashMap<Application, Boolean>();
    /**
     * Attempt for the current worker thread while fetch or fetchPrepared runs; getBounded reads
     * it. It is null outside those calls, which leaves only the per-request timeout.
     */
    private static final ThreadLocal<Attempt> CURRENT = new ThreadLocal<Attempt>();

    private LoginWatchdog() {
        // Static watchdog.
    }

    /**
     * isDestroyed exists only from API 17, so older devices depend on isFinishing alone.
     */
    private static boolean alive(Activity activity) {
        if (activity == null || activity.isFinishing()) return false;
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed();
    }

    /**
     * A null attempt never counts as expired. Example: started 10000, now 70000 gives a difference
     * of 60000, which is at least LOGIN_MS, so it has expired.
     */
    private static boolean expired(Attempt attempt) {
        return attempt != null
                && SystemClock.elapsedRealtime() - attempt.started >= LOGIN_MS;
    }

    private static Activity owner(Object source) {
        Object current = source;
        // Follows up to three synthetic outer-instance links (this$0, or this$1 and so on in a
        // class nested deeper), so a task declared inside a nested inner class of the Activity
        // still finds it. Any Activity whose class name is not LOGIN yields null, so its tasks are
        // never tracked. A class without such a link or a reflection failure also yields null.
        for (int hops = 0; current != null && hops < 3; hops++) {
            if (current instanceof Activity) {
                Activity activity = (Activity) current;
                return LOGIN.equals(activity.getClass().getName()) ?
                        activity : null;
            }
            try {
                Field outer = outerLink(current.getClass());
                outer.setAccessible(true);
                // Synthetic outer links are not public, so access has to be forced before reading
                // them.
                current = outer.get(current);
            } catch (Throwable error) {
                return null;
            }
        }
        return null;
    }

    /**
     * The synthetic outer-instance link of an inner class: this$0, or this$1 and so on in a class
     * nested deeper. DirectPanelLegacyBridge follows the same links.
     */
    static Field outerLink(Class<?> type) throws NoSuchFieldException {
        // Returns the first synthetic this$ field found. A top-level or static nested class has
        // none, and the exception then makes owner return null.
        for (Field field : type.getDeclaredFields()) {
            if (field.isSynthetic() && field.getName().startsWith("this$")) return field;
        }
        throw new NoSuchFieldException("this$0");
    }

    /**
     * The check-and-mark runs under LOCK, but registration happens outside it. A null Application
     * skips registration entirely.
     */
    private static void install(Activity activity) {
        final Application application = activity.getApplication();
        synchronized (LOCK) {
            if (application == null || APPS.containsKey(application)) return;
            APPS.put(application, Boolean.TRUE);
        }
        application.registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    public void onActivityCreated(Activity value, Bundle saved) {}

                    public void onActivityStarted(Activity value) {}

                    // Runs on every resume, but restoreDraft removes the extra, so each draft is
                    // applied only once.
                    public void onActivityResumed(Activity value) {
                        restoreDraft(value);
                    }

                    public void onActivityPaused(Activity value) {}

                    // Ending the attempt when a finishing screen stops cancels its work before
                    // destruction. onActivityDestroyed then calls end again, which only re-marks
                    // the attempt and finds an empty task list.
                    public void onActivityStopped(Activity value) {
                        if (value.isFinishing()) {
                            leave(value);
                        }
                    }

                    public void onActivitySaveInstanceState(Activity value,
                                                            Bundle out) {}

                    public void onActivityDestroyed(Activity value) {
                        leave(value);
                    }
                });
    }

    /**
     * Every caller holds LOCK. The new attempt replaces any map entry, so callers end an existing
     * attempt first. The logged due time uses the uptime clock, matching postDelayed.
     */
    private static Attempt create(Activity activity) {
        install(activity);
        final Attempt attempt = new Attempt(activity);
        attempt.deadline = new Runnable() {
            public void run() {
                timeout(attempt);
            }
        };
        ATTEMPTS.put(activity, attempt);
        boolean scheduled = MAIN.postDelayed(attempt.deadline, LOGIN_MS);
        trace("started deadline_scheduled=" + scheduled
                + " due_uptime_ms=" + (SystemClock.uptimeMillis() + LOGIN_MS),
                attempt);
        return attempt;
    }

    /**
     * True if any task is neither cancelled nor FINISHED; an empty list gives false.
     */
    private static boolean pending(Attempt attempt) {
        for (AsyncTask<?, ?, ?> task : attempt.tasks) {
            if (!task.isCancelled()
                    && task.getStatus() != AsyncTask.Status.FINISHED) {
                return true;
            }
        }
        return false;
    }

    /**
     * With no tasks it falls back to idleReady. Otherwise every task must be FINISHED and not
     * cancelled, so one cancelled task makes the result false.
     */
    private static boolean finishedNormally(Attempt attempt) {
        if (attempt.tasks.isEmpty()) return attempt.idleReady;
        for (AsyncTask<?, ?, ?> task : attempt.tasks) {
            if (task.isCancelled()
                    || task.getStatus() != AsyncTask.Status.FINISHED) {
                return false;
            }
        }
        return true;
    }

    /**
     * getField sees public fields only, inherited ones included. A missing field, a non-View value
     * or any failure gives null.
     */
    private static View field(Activity activity, String name) {
        try {
            Object value = activity.getClass().getField(name).get(activity);
            return value instanceof View ? (View) value : null;
        } catch (Throwable error) {
            return null;
        }
    }

    /**
     * Stores the text of each input found as an EditText. Absent fields get no key, so
     * restoreDraft leaves them untouched.
     */
    private static void copyDraft(Activity activity, Intent next) {
        Bundle bundle = new Bundle();
        for (String key : INPUTS) {
            View view = field(activity, key);
            if (view instanceof EditText) {
                bundle.putString(key, ((EditText) view).getText().toString());
            }
        }
        next.putExtra(DRAFT, bundle);
    }

    /**
     * Acts only on the login class and only when the intent carries a draft. Removing the extra
     * first stops later resumes from overwriting newer edits.
     */
    private static void restoreDraft(Activity activity) {
        if (!LOGIN.equals(activity.getClass().getName())
                || activity.getIntent() == null) return;
        Bundle bundle = activity.getIntent().getBundleExtra(DRAFT);
        if (bundle == null) return;
        activity.getIntent().removeExtra(DRAFT);
        for (String key : INPUTS) {
            View view = field(activity, key);
            if (view instanceof EditText && bundle.containsKey(key)) {
                ((EditText) view).setText(bundle.getString(key));
            }
        }
    }

    /**
     * Snapshot of the login screen's loading views, login button and visible progress bars,
     * gathered by inspectUi.
     */
    private static final class UiState {
        View fieldLoading;
        View activeLoading;
        View button;
        final ArrayList<View> progress = new ArrayList<View>();

        /**
         * progress holds only bars that were shown during the walk, so any entry means the screen
         * is busy. A shown button that is disabled or not clickable also counts as busy.
         */
        boolean blocked() {
            return shown(fieldLoading)
                    || shown(activeLoading)
                    || !progress.isEmpty()
                    || buttonDisabled();
        }

        boolean buttonDisabled() {
            return shown(button)
                    && (!button.isEnabled() || !button.isClickable());
        }

        /**
         * A null or hidden button gives false, so a screen whose button was never found can never
         * count as ready.
         */
        boolean formReady() {
            return shown(button)
                    && button.isEnabled()
                    && button.isClickable()
                    && !blocked();
        }

        String describe() {
            return " field_loading=" + visibility(fieldLoading)
                    + " field_shown=" + shown(fieldLoading)
                    + " active_loading=" + visibility(activeLoading)
                    + " active_shown=" + shown(activeLoading)
                    + " progress=" + progress.size()
                    + " button_disabled=" + buttonDisabled();
        }

        /**
         * -1 marks an absent view in the log output.
         */
        private static int visibility(View view) {
            return view == null ? -1 : view.getVisibility();
        }
    }

    private static boolean busy(Activity activity) {
        return inspectUi(activity).blocked();
    }

    /**
     * Requires the view itself to be VISIBLE and isShown to be true, which also checks the
     * ancestors and window attachment.
     */
    private static boolean shown(View view) {
        return view != null && view.getVisibility() == View.VISIBLE && view.isShown();
    }

    /**
     * getIdentifier returns 0 for an unknown name, and that is turned into null rather than passed
     * to findViewById.
     */
    private static View namedView(Activity activity, String name) {
        try {
            int id = activity.getResources().getIdentifier(
                    name, "id", activity.getPackageName());
            return id == 0 ? null : activity.findViewById(id);
        } catch (RuntimeException error) {
            return null;
        }
    }

    /**
     * Order matters. The reflected mLoading field is read first, then views by id name; the tree
     * walk may replace activeLoading and button with later matches, and the loginbtn field is used
     * only if no button was found. A null activity yields an empty state that is neither blocked
     * nor ready.
     */
    private static UiState inspectUi(Activity activity) {
        UiState state = new UiState();
        if (activity == null) return state;
        state.fieldLoading = field(activity, "mLoading");
        state.activeLoading = namedView(activity, "loading");
        state.button = namedView(activity, "btn_login");
        try {
            if (activity.getWindow() != null) {
                inspectTree(activity, activity.getWindow().getDecorView(),
                        state, 0, new int[] {0});
            }
        } catch (RuntimeException ignored) {}
        if (state.button == null) {
            state.button = field(activity, "loginbtn");
        }
        return state;
    }

    /**
     * Stops below depth 16 or after 256 nodes. The count sits in a shared int[] so the limit spans
     * the whole recursion: the 257th node increments it and returns at once. When several views
     * share a name, the last one visited wins.
     */
    private static void inspectTree(Activity activity, View view, UiState state,
                                    int depth, int[] nodes) {
        if (view == null || depth > 16 || ++nodes[0] > 256) return;
        if (view.getId() != View.NO_ID) {
            try {
                String name = activity.getResources().getResourceEntryName(
                        view.getId());
                if ("loading".equals(name)) state.activeLoading = view;
                else if ("btn_login".equals(name)) state.button = view;
            } catch (RuntimeException ignored) {}
        }
        if (view instanceof ProgressBar && shown(view)) {
            state.progress.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount()
                    && nodes[0] < 256; index++) {
                inspectTree(activity, group.getChildAt(index),
                        state, depth + 1, nodes);
            }
        }
    }

    /**
     * Returns true only when a new attempt is created and the click may go ahead. A timed-out
     * attempt stays in the map, so this screen instance refuses every later click; recovery goes
     * through the dialog. An attempt that is terminal, or idle with no pending work, is ended and
     * replaced.
     */
    public static boolean beforeClick(Activity activity) {
        if (!alive(activity)) return false;
        synchronized (LOCK) {
            Attempt current = ATTEMPTS.get(activity);
            if (current != null) {
                if (current.timedOut || current.committing) return false;
                // Ignore clicks while the running attempt still has work or a busy UI.
                if (!current.terminal && (pending(current) || busy(activity))) {
                    return false;
                }
                end(current, false);
            }
            create(activity);
            return true;
        }
    }

    /**
     * Tasks whose owner is not the login class are ignored. A task that arrives with no attempt
     * creates one, so work started without beforeClick still gets a deadline. A task after a
     * settled attempt starts a fresh one.
     */
    public static void attach(AsyncTask<?, ?, ?> task, Object source) {
        Activity activity = owner(source);
        if (activity == null) return;
        synchronized (LOCK) {
            Attempt attempt = ATTEMPTS.get(activity);
            if (attempt == null) {
                attempt = create(activity);
            } else if (alive(activity)
                    && attempt.idleReady
                    && !attempt.timedOut
                    && !attempt.committing) {
                // A new task after a settled attempt starts a fresh attempt.
                end(attempt, false);
                trace("native_submission_after_idle", attempt);
                attempt = create(activity);
            }
            // A task arriving for a closed screen, an ended attempt, a commit or an expired
            // attempt is cancelled rather than tracked.
            if (!alive(activity) || attempt.terminal || attempt.committing || expired(attempt)) {
                task.cancel(true);
                trace("task_rejected terminal=" + attempt.terminal
                        + " timed_out=" + attempt.timedOut
                        + " committing=" + attempt.committing
                        + " expired=" + expired(attempt), attempt);
                // Expired but not yet ended means the delayed deadline has not run, for example
                // after deep sleep; posting it now runs timeout promptly.
                if (expired(attempt) && !attempt.terminal) {
                    MAIN.post(attempt.deadline);
                }
                return;
            }
            // The catalog is captured on the first attach that finds a non-empty list; an empty
            // read leaves it null so a later attach tries again.
            if (attempt.providers == null) {
                ProviderCatalog catalog = readProviders(activity);
                if (!catalog.isEmpty()) attempt.providers = catalog;
            }
            TASKS.put(task, attempt);
            attempt.tasks.add(task);
            trace("task_attached", attempt);
        }
    }

    /**
     * A missing itemList field or a non-List value passes null to ProviderCatalog.snapshot.
     */
    private static ProviderCatalog readProviders(Activity activity) {
        try {
            Object value = activity.getClass().getField("itemList").get(activity);
            return ProviderCatalog.snapshot(value instanceof List ? (List) value : null);
        } catch (Exception error) {
            return ProviderCatalog.snapshot(null);
        }
    }

    /**
     * Prefers the catalog captured for the current attempt; otherwise reads the field again
     * outside the lock on each call.
     */
    private static ProviderCatalog providers(Activity activity) {
        synchronized (LOCK) {
            Attempt attempt = ATTEMPTS.get(activity);
            if (attempt != null && attempt.providers != null) {
                return attempt.providers;
            }
        }
        return readProviders(activity);
    }

    public static String resolveProviderName(Activity activity, String url) {
        return providers(activity).resolve(url, System.currentTimeMillis());
    }

    public static String correctProviderLabel(Activity activity, String label,
                                              String url) {
        return providers(activity).correctLabel(label, url);
    }

    /**
     * Checks the task both before and after the request, and returns "" when it was cancelled or
     * its attempt ended or expired, so callers cannot tell a cancel from an empty response. A task
     * missing from TASKS runs with a null attempt, limited only by GET_MS.
     */
    public static String fetch(AsyncTask<?, ?, ?> task, String url) {
        final Attempt attempt;
        synchronized (LOCK) { attempt = TASKS.get(task); }
        if (task.isCancelled() || (attempt != null
                && (attempt.terminal || expired(attempt)))) {
            task.cancel(true);
            return "";
        }
        CURRENT.set(attempt);
        try {
            if (attempt != null) trace("task_started", attempt);
            String response = get(url);
            if (attempt != null) {
                trace("fetch_completed empty=" + response.isEmpty()
                        + " cancelled=" + task.isCancelled()
                        + " expired=" + expired(attempt), attempt);
            }
            if (task.isCancelled() || (attempt != null
                    && (attempt.terminal || expired(attempt)))) {
                task.cancel(true);
                return "";
            }
            return response;
        } finally {
            // Pool threads are reused, so the binding is cleared or the next task on this thread
            // would inherit this attempt.
            CURRENT.remove();
            if (attempt != null) {
                // Each fetch, whatever its outcome, schedules an IdleProbe 150 ms later to check
                // whether the attempt has settled.
                MAIN.postDelayed(new IdleProbe(attempt), 150L);
            }
        }
    }

    /**
     * Stricter than fetch: an unattached task or a closed owner is cancelled as well, and the
     * failure is reported by throwing IOException rather than returning "".
     */
    public static void checkPrepared(AsyncTask<?, ?, ?> task) throws IOException {
        synchronized (LOCK) {
            Attempt attempt = TASKS.get(task);
            if (task.isCancelled() || attempt == null
                    || attempt.terminal || expired(attempt)
                    || !alive(attempt.owner.get())) {
                task.cancel(true);
                throw new IOException("CANCELLED");
            }
        }
    }

    /**
     * Runs an already-prepared request under the attempt bound to the task.
     */
    public static String fetchPrepared(AsyncTask<?, ?, ?> task, Callable<String> operation)
            throws Exception {
        final Attempt attempt;
        synchronized (LOCK) { attempt = TASKS.get(task); }
        if (task.isCancelled() || (attempt != null
                && (attempt.terminal || expired(attempt)))) {
            task.cancel(true);
            return "";
        }
        CURRENT.set(attempt);
        try {
            if (attempt != null) trace("task_started", attempt);
            // An exception from the operation propagates to the caller after the finally block has
            // cleared the binding and scheduled the probe.
            String response = operation.call();
            if (attempt != null) {
                trace("fetch_completed empty=" + response.isEmpty()
                        + " cancelled=" + task.isCancelled()
                        + " expired=" + expired(attempt), attempt);
            }
            if (task.isCancelled() || (attempt != null
                    && (attempt.terminal || expired(attempt)))) {
                task.cancel(true);
                return "";
            }
            return response;
        } finally {
            CURRENT.remove();
            if (attempt != null) {
                MAIN.postDelayed(new IdleProbe(attempt), 150L);
            }
        }
    }
    /**
     * Both fields are volatile because the worker thread sets them while the timer thread and
     * cancelTasks read them.
     */
    private static final class Request {
        volatile boolean cancelled;
        volatile HttpURLConnection connection;

        /**
         * The disconnect runs on its own daemon thread, so a caller holding LOCK, or on the main
         * thread or timer thread, does not wait on the network close.
         */
        void cancel() {
            cancelled = true;
            final HttpURLConnection active = connection;
            if (active != null) {
                Thread closer = new Thread(new Runnable() {
                    public void run() {
                        try { active.disconnect(); }
                        catch (Throwable ignored) {}
                    }
                }, "dravebex-login-close");
                closer.setDaemon(true);
                closer.start();
            }
        }

        /**
         * AsyncTask.cancel(true) interrupts the worker, so the interrupt check lets a cancelled
         * task stop between reads as well.
         */
        void check(long deadline, Attempt attempt) throws IOException {
            if (cancelled || Thread.currentThread().isInterrupted()
                    || SystemClock.elapsedRealtime() >= deadline
                    || (attempt != null && attempt.terminal)) {
                throw new IOException("Request ended");
            }
        }
    }

    public static String get(String location) {
        return getBounded(location, GET_MS);
    }

    /**
     * Example: timeoutMillis 15000, attempt started at 100000, now 150000. The hard deadline is
     * 165000 and the attempt ends at 160000, so the deadline is 160000 with 10 s left. A null
     * location returns "" without a request.
     */
    static String getBounded(String location, long timeoutMillis) {
        if (location == null) return "";
        final Attempt attempt = CURRENT.get();
        final Request request = new Request();
        final long hardDeadline = SystemClock.elapsedRealtime() + timeoutMillis;
        final long deadline = attempt == null
                ? hardDeadline
                : Math.min(hardDeadline, attempt.started + LOGIN_MS);
        final TimerTask timeout = new TimerTask() {
            public void run() {
                request.cancel();
            }
        };
        HttpURLConnection connection = null;
        Reader reader = null;
        try {
            request.check(deadline, attempt);
            connection = (HttpURLConnection) new URL(location).openConnection();
            // Stored before registration so a cancel from cancelTasks can disconnect the
            // connection even while it is still connecting.
            request.connection = connection;
            if (attempt != null) {
                // Checking and adding under LOCK means an attempt ended at the same time either
                // makes this check throw, or finds the request in the set when cancelTasks copies
                // it.
                synchronized (LOCK) {
                    request.check(deadline, attempt);
                    attempt.requests.add(request);
                }
            }
            // Timer.schedule rejects a negative delay, so a deadline already passed is floored to
            // 1 ms.
            CLOCK.schedule(timeout, Math.max(1L,
                    deadline - SystemClock.elapsedRealtime()));
            request.check(deadline, attempt);
            connection.setConnectTimeout(remainingTimeout(deadline));
            connection.setReadTimeout(remainingTimeout(deadline));
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            // The body is decoded as UTF-8 whatever charset the response declares.
            reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            StringBuilder result = new StringBuilder();
            char[] data = new char[2048];
            int read;
            while (true) {
                request.check(deadline, attempt);
                // Keep each read within the time left before the deadline.
                connection.setReadTimeout(remainingTimeout(deadline));
                read = reader.read(data);
                if (read < 0) break;
                request.check(deadline, attempt);
                for (int i = 0; i < read; i++) {
                    // CR and LF are dropped, so a multi-line body comes back as one joined line.
                    if (data[i] != '\r' && data[i] != '\n') {
                        result.append(data[i]);
                    }
                }
            }
            request.check(deadline, attempt);
            return result.toString();
        } catch (Throwable ignored) {
            return "";
        } finally {
            // purge removes cancelled tasks from the timer queue, so finished requests do not pile
            // up there.
            timeout.cancel();
            CLOCK.purge();
            if (attempt != null) {
                // Deregistered under LOCK, matching the add, so cancelTasks never sees the set
                // change mid-copy.
                synchronized (LOCK) { attempt.requests.remove(request); }
            }
            try { if (reader != null) reader.close(); } catch (Throwable ignored) {}
            if (connection != null) {
                try { connection.disconnect(); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Clamped to between 1 and 5000 ms, because 0 would mean no timeout for the connection.
     * Example: 12 s left gives 5000, 300 ms left gives 300, and a passed deadline gives 1.
     */
    private static int remainingTimeout(long deadline) {
        long remaining = deadline - SystemClock.elapsedRealtime();
        return (int) Math.max(1L, Math.min(5000L, remaining));
    }

    /**
     * On success the attempt is marked committing, its deadline is removed and its outstanding
     * tasks are cancelled, so nothing races the commit. committing stays set until commitFailed.
     * An expired attempt runs timeout directly on the calling thread, which may show the dialog.
     */
    public static boolean allowCommit(Activity activity) {
        if (!alive(activity)) return false;
        synchronized (LOCK) {
            Attempt attempt = ATTEMPTS.get(activity);
            if (attempt == null) attempt = create(activity);
            if (attempt.terminal || attempt.committing) return false;
            if (expired(attempt)) {
                timeout(attempt);
                return false;
            }
            attempt.committing = true;
            MAIN.removeCallbacks(attempt.deadline);
            cancelTasks(attempt);
            trace("commit_entered", attempt);
            return true;
        }
    }

    /**
     * The attempt stays in the map after it ends, so its timedOut and committing flags still
     * govern beforeClick.
     */
    public static void leave(Activity activity) {
        synchronized (LOCK) {
            Attempt attempt = ATTEMPTS.get(activity);
            if (attempt != null) {
                end(attempt, false);
                trace("closed", attempt);
            }
        }
    }

    /**
     * Clearing committing after end leaves a terminal attempt, which lets the next beforeClick
     * start a fresh one.
     */
    public static void commitFailed(Activity activity) {
        synchronized (LOCK) {
            Attempt attempt = ATTEMPTS.get(activity);
            if (attempt != null) {
                end(attempt, false);
                attempt.committing = false;
                trace("commit_failed", attempt);
            }
        }
    }

    /**
     * Requests stay in the set until their own getBounded finally block removes them; this only
     * signals them to stop.
     */
    private static void cancelTasks(Attempt attempt) {
        for (AsyncTask<?, ?, ?> task : attempt.tasks) task.cancel(true);
        attempt.tasks.clear();
        for (Request request : new ArrayList<Request>(attempt.requests)) {
            request.cancel();
        }
    }

    /**
     * timedOut is sticky: a later end(attempt, false) never clears it. idleReady is reset so
     * attach will not treat the ended attempt as settled.
     */
    private static void end(Attempt attempt, boolean deadlineExpired) {
        attempt.terminal = true;
        attempt.timedOut = deadlineExpired | attempt.timedOut;
        attempt.idleReady = false;
        MAIN.removeCallbacks(attempt.deadline);
        cancelTasks(attempt);
    }

    /**
     * Reached from the posted deadline or from allowCommit. The UI is read before taking LOCK.
     * Pending work or a busy screen counts as a timeout and reaches the dialog; finished tasks
     * with a ready form settle the attempt quietly; anything else ends it without a dialog.
     */
    private static void timeout(final Attempt attempt) {
        final Activity activity = attempt.owner.get();
        UiState state = inspectUi(activity);
        synchronized (LOCK) {
            boolean pending = pending(attempt);
            trace("deadline_enter terminal=" + attempt.terminal
                    + " committing=" + attempt.committing
                    + " pending=" + pending + state.describe(), attempt);
            if (attempt.terminal || attempt.committing) {
                trace("deadline_skip_terminal", attempt);
                return;
            }
            if (!alive(activity)) {
                end(attempt, false);
                trace("deadline_skip_owner_closed", attempt);
                return;
            }
            if (pending || state.blocked()) {
                end(attempt, true);
            } else if (finishedNormally(attempt) && state.formReady()) {
                attempt.idleReady = true;
                attempt.terminal = true;
                attempt.tasks.clear();
                MAIN.removeCallbacks(attempt.deadline);
                trace("deadline_completed_ui_idle", attempt);
                return;
            } else {
                end(attempt, false);
                trace("deadline_idle_cancelled_or_unobserved", attempt);
                return;
            }
        }
        trace("timeout", attempt);
        // The UI changes happen outside the lock, on the views captured before it was taken.
        if (state.fieldLoading != null) {
            state.fieldLoading.setVisibility(View.GONE);
        }
        if (state.activeLoading != null) {
            state.activeLoading.setVisibility(View.GONE);
        }
        for (View progress : state.progress) {
            progress.setVisibility(View.GONE);
        }
        View login = state.button;
        if (login != null) {
            // Disabling the button stops new clicks on this screen; the dialog is the only way
            // forward.
            login.setEnabled(false);
            login.setClickable(false);
        }
        try {
            new AlertDialog.Builder(activity)
                    .setTitle("A conexão demorou demais")
                    .setMessage("Não foi possível confirmar o acesso. "
                            + "Confira sua conexão e tente novamente.")
                    .setPositiveButton("Reabrir login",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Reopens the same class with the original extras plus the
                                    // draft; restoreDraft fills the inputs when the new screen
                                    // resumes, and this one is then finished.
                                    Intent next = new Intent(
                                            activity, activity.getClass());
                                    if (activity.getIntent() != null
                                            && activity.getIntent().getExtras() != null) {
                                        next.putExtras(
                                                activity.getIntent().getExtras());
                                    }
                                    copyDraft(activity, next);
                                    activity.startActivity(next);
                                    activity.finish();
                                }
                            })
                    .setNegativeButton("Voltar",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Going back and dismissing the dialog both close the login
                                    // screen.
                                    activity.finish();
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            activity.finish();
                        }
                    })
                    .show();
        } catch (Throwable error) {
            // The dialog could not be shown; close the login screen instead.
            activity.finish();
        }
    }

    /**
     * First posted 150 ms after a fetch, then reposts itself every 150 ms while tasks are pending
     * and time remains. It stops without reposting when tasks are finished but the form is not
     * ready, or when a task was cancelled; a later fetch posts a new probe.
     */
    private static final class IdleProbe implements Runnable {
        final Attempt attempt;

        IdleProbe(Attempt attempt) { this.attempt = attempt; }

        public void run() {
            Activity activity = attempt.owner.get();
            synchronized (LOCK) {
                if (attempt.terminal || attempt.committing || attempt.timedOut
                        || !alive(activity)) {
                    return;
                }
                // Keep polling while tasks are still running and the deadline has not passed.
                if (!finishedNormally(attempt)) {
                    if (pending(attempt) && !expired(attempt)) {
                        MAIN.postDelayed(this, 150L);
                    }
                    return;
                }
                if (!inspectUi(activity).formReady()) return;
                // Setting idleReady and clearing the tasks lets the next attach or click replace
                // this attempt instead of being refused.
                attempt.idleReady = true;
                attempt.tasks.clear();
                trace("attempt_settled_ui_idle", attempt);
            }
        }
    }

    /**
     * Logs the event with the milliseconds since the attempt started.
     */
    private static void trace(String event, Attempt attempt) {
        Log.i("DRAVEBEXLoginWatchdog",
                event + " elapsed_ms=" + (SystemClock.elapsedRealtime()
                        - attempt.started));
    }

    /**
     * State for one attempt. The flags are volatile because fetch and getBounded read them without
     * LOCK; the collections and idleReady are touched only under LOCK.
     */
    private static final class Attempt {
        /**
         * elapsedRealtime keeps counting in deep sleep, so expiry reflects wall time passed.
         */
        final long started = SystemClock.elapsedRealtime();
        final WeakReference<Activity> owner;
        final ArrayList<AsyncTask<?, ?, ?>> tasks =
                new ArrayList<AsyncTask<?, ?, ?>>();
        final Set<Request> requests = new HashSet<Request>();
        /** Provider list captured when the first task was attached. */
        ProviderCatalog providers;
        /**
         * removeCallbacks matches this exact Runnable instance, so it is kept for the life of the
         * attempt.
         */
        Runnable deadline;
        volatile boolean committing;
        volatile boolean terminal;
        volatile boolean timedOut;
        boolean idleReady;

        Attempt(Activity activity) {
            owner = new WeakReference<Activity>(activity);
        }
    }
}
