/*
 * Keeps the playlist list of a home or playlist-selection activity in step with the remote
 * account: while such an activity is resumed and focused, it reads the account again at most once
 * per interval and, if the reconciled rows differ from the local ones, restarts the main activity
 * instead of letting the stale list be used. Each activity gets a Session in a weak map; a single
 * global Attempt runs its network read on one worker thread, and its result is posted back to the
 * main thread, where a generation counter discards results from an older visibility period. A
 * click in the selector is held as a Choice until a fresh read confirms nothing changed, then
 * forwarded to the activity's original connect method. Callers drive it through onResume, onPause
 * and connect.
 */
package site.dravebex.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PanelRefreshSupport {
    private static final String HOME = "com.milerix.ultra.activities.HomeActivity";
    private static final String SELECTOR = "com.milerix.ultra.activities.ChangePlaylistActivity";
    private static final String SYNC = "site.dravebex.player.PanelSyncSupport";
    private static final String CHOSEN_ID = "dravebex_panel_refresh_selected_local_id";
    /**
     * Minimum gap between two account reads started by poll, unless a click is waiting.
     */
    private static final long INTERVAL = 30_000L;
    /**
     * How long a successful read may be reused to accept a click without reading again.
     */
    private static final long FRESH = 5_000L;
    /**
     * Time limit for one attempt, measured from its construction; check fails once it has passed.
     */
    private static final long DEADLINE = 22_000L;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, "IBOXPanelRefresh");
            thread.setDaemon(true);
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            return thread;
        }
    });
    /**
     * Sessions are dropped once their activity is garbage collected, because the map holds its
     * keys weakly.
     */
    private static final Map<Activity, Session> SESSIONS = new WeakHashMap<>();
    /**
     * The one attempt in flight across all sessions; volatile because the worker thread reads it
     * in Attempt.check.
     */
    private static volatile Attempt active;
    /**
     * Starting at minus INTERVAL makes the first poll due at once: at an uptime of 1000 ms, due is
     * 30000 - (1000 + 30000) = -1000.
     */
    private static long lastReadAt = -INTERVAL;

    private PanelRefreshSupport() {}

    /**
     * A repeated resume of an already visible session does nothing; otherwise the generation bump
     * invalidates any attempt from an earlier visit before polling starts right away.
     */
    public static void onResume(Activity activity) {
        if (!allowed(activity)) return;
        if (Looper.myLooper() != Looper.getMainLooper()) return;
        Session session = session(activity);
        if (session.visible) return;
        session.visible = true;
        session.generation++;
        session.redirected = false;
        session.recentGuard = null;
        session.recentAt = 0L;
        MAIN.removeCallbacks(session.poll);
        MAIN.post(session.poll);
    }

    public static void onPause(Activity activity) {
        Session session = SESSIONS.get(activity);
        if (session == null) return;
        retire(session);
    }

    /**
     * Intercepts a playlist click in the selector; false hands the click back, true means it was
     * taken here or dropped because the session is hidden, redirected or dead.
     */
    public static boolean connect(Activity activity, int position, Object target) {
        String source = activity == null ? "" : activity.getClass().getName();
        if (!SELECTOR.equals(source)) return false;
        if (Looper.myLooper() != Looper.getMainLooper()) return false;
        Session session = session(activity);
        if (!session.visible || session.redirected || !alive(activity)) return true;
        try {
            if (loading(activity)) return false;
            String chosen = (String) target.getClass().getMethod("getId").invoke(target);
            if (chosen == null || chosen.isEmpty()) return false;
            // While one choice is waiting, further clicks are swallowed.
            if (session.choice != null) return true;
            // Fast path: a read that succeeded at most FRESH ago, with the guard still unchanged,
            // lets the click through without a new read; a read at 100000 ms and a click at 104000
            // ms gives 4000, which is within 5000.
            if (focused(session)
                    && session.recentGuard != null
                    && SystemClock.elapsedRealtime() - session.recentAt <= FRESH
                    && unchanged(activity, session.recentGuard)) {
                session.choice = new Choice(chosen);
                finishChoice(session, true, session.recentGuard);
                return true;
            }
            // Otherwise the click waits for a new read; poll skips the interval wait because a
            // choice is now set.
            session.choice = new Choice(chosen);
            Toast.makeText(activity, "Atualizando listas\u2026", Toast.LENGTH_SHORT).show();
            poll(session);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static Session session(Activity activity) {
        Session session = SESSIONS.get(activity);
        if (session == null) {
            session = new Session(activity);
            SESSIONS.put(activity, session);
        }
        return session;
    }

    private static boolean allowed(Activity activity) {
        if (activity == null) return false;
        String name = activity.getClass().getName();
        return HOME.equals(name) || SELECTOR.equals(name);
    }

    /**
     * isDestroyed is looked up by reflection; if the platform lacks it the activity counts as
     * alive, and any other failure counts as dead.
     */
    private static boolean alive(Activity activity) {
        if (!allowed(activity) || activity.isFinishing()) return false;
        try {
            Method destroyed = Activity.class.getMethod("isDestroyed");
            return !Boolean.TRUE.equals(destroyed.invoke(activity));
        } catch (NoSuchMethodException ignored) {
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean focused(Session session) {
        Activity activity = session.owner.get();
        return session.visible && !session.redirected && alive(activity) && activity.hasWindowFocus();
    }

    /**
     * Only the selector has a loading flag; the home activity is never treated as busy.
     */
    private static boolean loading(Activity activity) throws Exception {
        if (!SELECTOR.equals(activity.getClass().getName())) return false;
        return Boolean.TRUE.equals(field(activity, "dravebexProfileLoading"));
    }

    /**
     * Each failed precondition reschedules with its own delay: focus lost or a connection loading
     * waits 1 s, an unreadable flag waits a full interval, and another attempt in flight, which
     * may belong to another session, waits 500 ms.
     */
    private static void poll(Session session) {
        if (!session.visible || session.redirected) return;
        Activity activity = session.owner.get();
        if (!alive(activity)) {
            retire(session);
            return;
        }
        if (!focused(session)) {
            schedule(session, 1_000L);
            return;
        }
        try {
            if (loading(activity)) {
                schedule(session, 1_000L);
                return;
            }
        } catch (Exception ignored) {
            schedule(session, INTERVAL);
            return;
        }
        if (active != null) {
            schedule(session, 500L);
            return;
        }
        long due = INTERVAL - (SystemClock.elapsedRealtime() - lastReadAt);
        if (session.choice == null && due > 0L) {
            schedule(session, due);
            return;
        }
        start(session);
    }

    /**
     * Removing the pending callback first keeps at most one queued poll per session; the delay is
     * clamped to at least 1 ms.
     */
    private static void schedule(Session session, long delay) {
        MAIN.removeCallbacks(session.poll);
        if (!session.visible || session.redirected) return;
        MAIN.postDelayed(session.poll, Math.max(1L, delay));
    }

    /**
     * Any waiting choice is dropped without a toast, and only an attempt owned by this session is
     * cancelled.
     */
    private static void retire(Session session) {
        session.visible = false;
        session.generation++;
        session.choice = null;
        session.recentGuard = null;
        MAIN.removeCallbacks(session.poll);
        Attempt current = active;
        if (current != null && current.session == session) {
            current.cancel();
        }
    }

    /**
     * The guard and the before snapshot are taken on the main thread, so the worker compares
     * remote data with the state that existed when the read began.
     */
    private static void start(Session session) {
        if (active != null || !focused(session)) return;
        Activity activity = session.owner.get();
        try {
            Object guard = support("captureRefreshGuard", new Class<?>[]{Activity.class}, activity);
            JSONObject before = (JSONObject) support(
                    "refreshGuardSnapshot", new Class<?>[]{Object.class}, guard);
            require(unchanged(activity, guard), "REFRESH_STATE_CHANGED");
            Attempt attempt = new Attempt(session, guard, before);
            active = attempt;
            // The read time is recorded at the start, so a failed read also waits a full interval
            // before the next one.
            lastReadAt = SystemClock.elapsedRealtime();
            WORKER.execute(new Runnable() {
                @Override public void run() {
                    boolean success;
                    boolean different;
                    try {
                        attempt.check();
                        JSONObject envelope = readAccount(attempt);
                        // The envelope is validated against the snapshot's mac, and every remote
                        // row must carry a non-blank string name or the whole attempt fails.
                        JSONArray remote = PanelSyncModel.validateEnvelope(
                                envelope, attempt.before.getString("mac")).getJSONArray("urls");
                        for (int index = 0; index < remote.length(); index++) {
                            Object nameValue = remote.getJSONObject(index).opt("name");
                            require(nameValue instanceof String && !((String) nameValue).trim().isEmpty(),
                                    "REFRESH_REMOTE_NAME_INVALID");
                        }
                        JSONArray current = attempt.before.getJSONObject("account").getJSONArray("urls");
                        // The change test reconciles the remote rows into the local ones and
                        // compares the result, in order, with the local rows; equal keys mean
                        // nothing visible would change.
                        different = !Comparison.equivalentRows(current, PanelSyncModel.reconcile(
                                current,
                                remote,
                                attempt.before.optJSONObject("bindings"),
                                attempt.before.getString("macHash"),
                                attempt.before.getLong("installed"),
                                attempt.before.getString("activeKey"),
                                attempt.before.getInt("position"),
                                new PanelSyncModel.Identity() {
                                    @Override public String of(String address) throws Exception {
                                        return (String) Class.forName("site.dravebex.player.ProfileSupport")
                                                .getMethod("identityUrl", String.class).invoke(null, address);
                                    }
                                }).rows);
                        attempt.check();
                        success = true;
                    } catch (Exception ignored) {
                        success = false;
                        different = false;
                    } finally {
                        // The worker cancels its own attempt, but active stays set until complete
                        // runs on the main thread, so poll waits instead of starting a second read
                        // in between.
                        attempt.cancel();
                    }
                    final boolean ok = success;
                    final boolean changed = different;
                    MAIN.post(new Runnable() {
                        @Override public void run() {
                            complete(attempt, ok, changed);
                        }
                    });
                }
            });
        } catch (Exception ignored) {
            // Without a guard the waiting choice is delivered unverified, as a failed read would
            // be.
            finishChoice(session, false, null);
            schedule(session, INTERVAL);
        }
    }

    private static boolean unchanged(Activity activity, Object guard) throws Exception {
        Object value = support("refreshGuardUnchanged",
                new Class<?>[]{Activity.class, Object.class}, activity, guard);
        return Boolean.TRUE.equals(value);
    }

    /**
     * The proxy implements the cleanup engine's Control interface so the API can call check
     * between steps and abort when the attempt is cancelled or past its deadline; any other
     * interface method throws.
     */
    private static JSONObject readAccount(final Attempt attempt) throws Exception {
        Class<?> controlType = Class.forName("site.dravebex.player.PanelCleanupEngine$Control");
        Object control = Proxy.newProxyInstance(controlType.getClassLoader(), new Class<?>[]{controlType},
                new InvocationHandler() {
                    @Override public Object invoke(Object proxy, Method method, Object[] values) throws Throwable {
                        if ("check".equals(method.getName())) {
                            attempt.check();
                            return null;
                        }
                        if ("toString".equals(method.getName())) return "PanelRefreshControl";
                        if ("hashCode".equals(method.getName())) return System.identityHashCode(proxy);
                        if ("equals".equals(method.getName())) return proxy == values[0];
                        throw new IOException("REFRESH_CONTROL_METHOD");
                    }
                });
        Class<?> apiType = Class.forName("site.dravebex.player.PanelCanonicalApi");
        Constructor<?> constructor = apiType.getDeclaredConstructor(Context.class, controlType);
        constructor.setAccessible(true);
        Activity owner = attempt.session.owner.get();
        require(owner != null, "REFRESH_OWNER_GONE");
        // The API is built on the application context, and is stored in the attempt so cancel can
        // reach it while the request runs.
        Object api = constructor.newInstance(owner.getApplicationContext(), control);
        attempt.api = api;
        attempt.check();
        String url = (String) field(api, "readUrl");
        JSONObject payload = (JSONObject) field(api, "readPayload");
        Method post = declared(apiType, "post", new Class<?>[]{String.class, JSONObject.class});
        String body = (String) post.invoke(api, url, payload);
        attempt.check();
        // The response body must hold a non-empty string under data, which is decoded through the
        // static getDecodedString of the class held in the API's security field.
        Object data = new JSONObject(body).opt("data");
        require(data instanceof String && !((String) data).isEmpty(), "REFRESH_RAW_DATA_MISSING");
        Method decoder = ((Class<?>) field(api, "security"))
                .getMethod("getDecodedString", String.class);
        JSONObject decoded = new JSONObject((String) decoder.invoke(null, data));
        Method snapshot = declared(apiType, "snapshot", new Class<?>[]{JSONObject.class, String.class});
        // Its return value is not used; an exception here fails the attempt.
        snapshot.invoke(null, decoded, attempt.before.getString("mac"));
        attempt.check();
        return decoded;
    }

    /**
     * Runs on the main thread and acts only if the session is still visible in the same
     * generation; a result from an earlier visit is dropped.
     */
    private static void complete(Attempt attempt, boolean success, boolean changed) {
        if (active == attempt) active = null;
        Session session = attempt.session;
        if (!session.visible || attempt.generation != session.generation) return;
        if (!alive(session.owner.get())) {
            retire(session);
            return;
        }
        if (!focused(session)) {
            // Without focus a waiting choice is retried in 250 ms, otherwise a full interval.
            schedule(session, session.choice == null ? INTERVAL : 250L);
            return;
        }
        Activity activity = session.owner.get();
        try {
            // If local state moved while the read ran, the result proves nothing, so a waiting
            // click is cancelled with a toast.
            if (!unchanged(activity, attempt.guard)) {
                cancelChoice(session);
                schedule(session, INTERVAL);
                return;
            }
            // A real difference restarts the main activity, passing the clicked id so the choice
            // can be restored there.
            if (success && changed) {
                String selected = session.choice == null ? null : session.choice.localId;
                redirect(session, selected);
                return;
            }
            if (success) {
                // Remembering the guard opens the FRESH window that connect's fast path uses.
                session.recentGuard = attempt.guard;
                session.recentAt = SystemClock.elapsedRealtime();
            }
            finishChoice(session, success, attempt.guard);
        } catch (Exception ignored) {
            cancelChoice(session);
        }
        // The next poll is timed from the start of this read: a read begun at 50000 ms and
        // finished at 53000 ms polls again after 27000 ms.
        schedule(session, Math.max(1L, INTERVAL - (SystemClock.elapsedRealtime() - lastReadAt)));
    }

    /**
     * The choice is marked delivered before any check, so it is acted on at most once even when a
     * later step fails.
     */
    private static void finishChoice(Session session, boolean success, Object guard) {
        Choice choice = session.choice;
        if (choice == null || choice.delivered) return;
        session.choice = null;
        choice.delivered = true;
        if (!focused(session)) return;
        Activity activity = session.owner.get();
        try {
            if (loading(activity)) return;
            List<?> models = (List<?>) field(activity, "urlModelList");
            int index = -1;
            Object selected = null;
            for (int current = 0; current < models.size(); current++) {
                Object model = models.get(current);
                String id = (String) model.getClass().getMethod("getId").invoke(model);
                if (choice.localId.equals(id)) {
                    // Two models with the clicked id count as ambiguous and end in the toast.
                    require(selected == null, "REFRESH_CHOICE_AMBIGUOUS");
                    index = current;
                    selected = model;
                }
            }
            if (selected == null) {
                Toast.makeText(activity, "Escolha novamente a lista.", Toast.LENGTH_SHORT).show();
                return;
            }
            // After a successful read, the row with that id in the current account snapshot must
            // match the clicked model's name and connection key; a missing or different row leads
            // to a redirect instead of a connect.
            if (success && guard != null) {
                require(unchanged(activity, guard), "REFRESH_CHOICE_STATE_CHANGED");
                JSONObject after = (JSONObject) support(
                        "refreshGuardSnapshot", new Class<?>[]{Object.class}, guard);
                JSONArray rows = after.getJSONObject("account").getJSONArray("urls");
                JSONObject row = null;
                for (int current = 0; current < rows.length(); current++) {
                    if (choice.localId.equals(text(rows.getJSONObject(current), "id"))) {
                        require(row == null, "REFRESH_CHOICE_AMBIGUOUS");
                        row = rows.getJSONObject(current);
                    }
                }
                if (row == null) {
                    redirect(session, choice.localId);
                    return;
                }
                String selectedUrl = (String) selected.getClass().getMethod("getUrl").invoke(selected);
                String selectedName = (String) selected.getClass().getMethod("getName").invoke(selected);
                if (!Comparison.connectionKey(selectedUrl).equals(Comparison.connectionKey(row.getString("url")))
                        || !selectedName.equals(row.optString("name", ""))) {
                    redirect(session, choice.localId);
                    return;
                }
            }
            // The click reaches the activity's original connect method with the found index, the
            // model and a final 0.
            Method original = declared(activity.getClass(), "dravebexRefreshOriginalConnect",
                    new Class<?>[]{int.class, Class.forName("com.milerix.ultra.models.AppInfoModel$UrlModel"), int.class});
            original.invoke(activity, index, selected, 0);
        } catch (Exception ignored) {
            Toast.makeText(activity, "Escolha novamente a lista.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The choice is cleared even if it was already delivered; the toast appears only for an
     * undelivered choice while focused.
     */
    private static void cancelChoice(Session session) {
        Choice choice = session.choice;
        session.choice = null;
        if (choice == null || choice.delivered) return;
        choice.delivered = true;
        if (focused(session)) {
            Toast.makeText(session.owner.get(), "As listas mudaram. Escolha novamente.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A loading connection aborts with an exception for the caller to catch; otherwise redirected
     * is set first so poll and connect stop acting on this session.
     */
    private static void redirect(Session session, String localId) throws Exception {
        if (!focused(session) || session.redirected) return;
        Activity activity = session.owner.get();
        require(!loading(activity), "REFRESH_CONNECTION_BUSY");
        session.redirected = true;
        MAIN.removeCallbacks(session.poll);
        if (session.choice != null) session.choice.delivered = true;
        session.choice = null;
        Intent intent = new Intent(activity, Class.forName("com.milerix.ultra.MainActivity"));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With no chosen id, a selector asks to be reopened through a separate extra.
        if (localId != null && !localId.isEmpty()) intent.putExtra(CHOSEN_ID, localId);
        else if (SELECTOR.equals(activity.getClass().getName())) {
            intent.putExtra("dravebex_panel_refresh_return_to_selector", true);
        }
        activity.startActivity(intent);
        activity.finish();
    }

    private static Method declared(Class<?> type, String name, Class<?>[] parameters) throws Exception {
        Method method = type.getDeclaredMethod(name, parameters);
        method.setAccessible(true);
        return method;
    }

    /**
     * Only fields declared on the target's own runtime class are found, not inherited ones.
     */
    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Looks up public static methods of the sync class by name and parameter types.
     */
    private static Object support(String name, Class<?>[] parameters, Object... values) throws Exception {
        Method method = Class.forName(SYNC).getMethod(name, parameters);
        return method.invoke(null, values);
    }

    private static void require(boolean condition, String message) throws IOException {
        if (!condition) throw new IOException(message);
    }

    private static String text(JSONObject object, String name) {
        Object value = object.opt(name);
        return value == null || value == JSONObject.NULL ? "" : String.valueOf(value);
    }

    /**
     * All fields except the volatile generation and visible flags are read and written on the main
     * thread only.
     */
    private static final class Session {
        final WeakReference<Activity> owner;
        final Runnable poll;
        volatile int generation;
        volatile boolean visible;
        boolean redirected;
        Object recentGuard;
        long recentAt;
        Choice choice;

        Session(Activity activity) {
            owner = new WeakReference<>(activity);
            // One runnable per session lets removeCallbacks drop exactly this session's pending
            // poll.
            poll = new Runnable() {
                @Override public void run() {
                    PanelRefreshSupport.poll(Session.this);
                }
            };
        }
    }

    private static final class Choice {
        final String localId;
        boolean delivered;

        Choice(String localId) {
            this.localId = localId;
        }
    }

    private static final class Attempt {
        final Session session;
        final int generation;
        final Object guard;
        final JSONObject before;
        final long deadline = SystemClock.elapsedRealtime() + DEADLINE;
        volatile Object api;
        volatile boolean cancelled;

        Attempt(Session session, Object guard, JSONObject before) {
            this.session = session;
            this.generation = session.generation;
            this.guard = guard;
            this.before = before;
        }

        /**
         * Throws on cancellation, a newer attempt, a hidden session, a changed generation, or an
         * expired deadline; the worker calls it between every slow step.
         */
        void check() throws IOException {
            if (cancelled || active != this || !session.visible || generation != session.generation
                    || SystemClock.elapsedRealtime() >= deadline) {
                throw new IOException("REFRESH_CANCELLED");
            }
        }

        /**
         * Can be called more than once; API cancel failures are ignored.
         */
        void cancel() {
            cancelled = true;
            Object value = api;
            if (value == null) return;
            try {
                declared(value.getClass(), "cancel", new Class<?>[0]).invoke(value);
            } catch (Exception ignored) {
            }
        }
    }

    public static final class Comparison {
        private Comparison() {}

        /**
         * Order-sensitive: rows are compared pairwise by id, name, connection key and
         * is_protected, with missing or null values read as empty text.
         */
        public static boolean equivalentRows(JSONArray left, JSONArray right) throws Exception {
            if (left == null || right == null || left.length() != right.length()) return false;
            for (int index = 0; index < left.length(); index++) {
                JSONObject first = left.getJSONObject(index);
                JSONObject second = right.getJSONObject(index);
                if (!rowKey(first).equals(rowKey(second))) return false;
            }
            return true;
        }

        private static String rowKey(JSONObject row) throws Exception {
            JSONArray key = new JSONArray()
                    .put(text(row, "id"))
                    .put(text(row, "name"))
                    .put(connectionKey(row.getString("url")))
                    .put(text(row, "is_protected"));
            return key.toString();
        }

        /**
         * Rejects blank, control-character, non-http(s), hostless or fragment addresses and ports
         * of 0 or above 65535, and builds a key in which scheme and host case, default ports and
         * query order do not matter.
         */
        public static String connectionKey(String address) throws Exception {
            require(address != null && !address.trim().isEmpty());
            for (int index = 0; index < address.length(); index++) {
                require(!Character.isISOControl(address.charAt(index)));
            }
            URI uri = new URI(address.trim());
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
            require(("http".equals(scheme) || "https".equals(scheme))
                    && uri.getHost() != null && uri.getRawFragment() == null);
            int port = uri.getPort();
            require(port >= -1 && port != 0 && port <= 65535);
            if (("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443)) {
                port = -1;
            }
            List<String> pairs = new ArrayList<>();
            if (uri.getRawQuery() != null && !uri.getRawQuery().isEmpty()) {
                // Each pair is split at its first equals sign and both halves are URL-decoded, so
                // a plus becomes a space; repeated names stay as separate entries.
                for (String pair : uri.getRawQuery().split("&", -1)) {
                    int equals = pair.indexOf('=');
                    String name = equals < 0 ? pair : pair.substring(0, equals);
                    String value = equals < 0 ? "" : pair.substring(equals + 1);
                    pairs.add(new JSONArray()
                            .put(URLDecoder.decode(name, "UTF-8"))
                            .put(URLDecoder.decode(value, "UTF-8"))
                            .toString());
                }
            }
            // Sorting makes "b=2&a=1" and "a=1&b=2" produce the same list, ["a","1"] then
            // ["b","2"].
            Collections.sort(pairs);
            // User info and path stay raw and case-sensitive; only scheme and host are
            // lower-cased.
            JSONArray key = new JSONArray()
                    .put(scheme)
                    .put(uri.getHost().toLowerCase(Locale.US))
                    .put(port)
                    .put(uri.getRawUserInfo() == null ? "" : uri.getRawUserInfo())
                    .put(uri.getRawPath() == null ? "" : uri.getRawPath())
                    .put(new JSONArray(pairs));
            return key.toString();
        }

        private static void require(boolean condition) throws IOException {
            if (!condition) throw new IOException("REFRESH_URL_INVALID");
        }

        private static String text(JSONObject object, String name) {
            Object value = object.opt(name);
            return value == null || value == JSONObject.NULL ? "" : String.valueOf(value);
        }
    }
}
