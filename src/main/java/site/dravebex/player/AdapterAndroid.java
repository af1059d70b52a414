/*
 * Runs profile add, edit and delete operations that a remote panel must confirm before the app's
 * saved profile list changes, and reaches the host app's activities, fragments, models and
 * preferences through reflection. Each user action becomes an Attempt: start shows a progress
 * dialog, runs the work on one background thread under a 45-second budget, and onMain hands any UI
 * or preference change to the main thread while the worker waits. The work checks the device MAC
 * against saved preferences and the persisted store, builds a transport and protocol, resumes or
 * stages a panel request, and waits in finishPending for confirmation. It then applies the change
 * locally and reads it back to verify it. Only one Attempt is current at a time, and finish turns
 * a failure into a dialog that can retry the same work.
 */
package site.dravebex.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.milerix.ultra.dlgfragment.AddPlaylistDlgFragment;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members; the private constructor prevents instances.
 */
public final class AdapterAndroid {
    /**
     * Bundle key used by saveManualEdit to write the serialized edit draft and by
     * restoreManualEdit to read it back.
     */
    private static final String EDIT_SAVED = "dravebex.manual.edit.v1";
    /**
     * Budget in milliseconds, used both for each Attempt's deadline in check() and for the
     * main-thread timeout posted in start (45000 ms is 45 seconds).
     */
    private static final long BUDGET = 45000L;
    /**
     * Main-looper handler; dialogs, reflective activity calls and preference commits are posted
     * through it so they run on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * A single-thread executor, so Attempt bodies and nativeCreate callables never run at the same
     * time and queue in submission order; threads run one step below normal priority.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable task) {
            Thread t = new Thread(task, "IBOXPanel");
            t.setPriority(Thread.NORM_PRIORITY - 1);
            return t;
        }
    });
    /**
     * Edit drafts keyed weakly by fragment object, so an entry goes away once its fragment is
     * collected; wrapped in synchronizedMap because a plain WeakHashMap is not thread-safe.
     */
    private static final Map<Object, JSONObject> EDIT_DRAFTS =
            Collections.synchronizedMap(new WeakHashMap<Object, JSONObject>());
    /**
     * The single live Attempt; check() fails any Attempt that is no longer current, which is how a
     * newer start() supersedes older work. It is volatile because the worker reads it and the main
     * thread writes it.
     */
    private static volatile Attempt current;

    /**
     * Background body of an Attempt, run on WORKER; a thrown exception marks the attempt failed,
     * and its message may select the failure text in finish.
     */
    private interface Work { void run(Attempt a) throws Exception; }
    /**
     * Main-thread step that receives the owner activity only after onMain has confirmed that the
     * activity is still alive.
     */
    private interface MainWork { void run(Activity activity) throws Exception; }

    /**
     * Per-operation state; it implements Control so the transport and protocol can call check() to
     * abort between their own steps.
     */
    private static final class Attempt implements DirectPanelProtocol.Control {
        /**
         * Held weakly so a long panel wait does not keep a destroyed activity alive; the
         * application context stays usable after the activity goes away.
         */
        final WeakReference<Activity> owner;
        final Context context;
        final Work work;
        /**
         * Fixed at construction from elapsedRealtime, so changes to the wall clock do not stretch
         * or shorten the budget.
         */
        final long deadline = SystemClock.elapsedRealtime() + BUDGET;
        /**
         * cancelled is set by cancel(); finished is set once, by finish on the main thread; both
         * are volatile because the worker reads them.
         */
        volatile boolean cancelled, finished;
        /**
         * Set only for failure codes that start() recognizes; it starts empty, so
         * startsWith("EDIT_") in finish is false unless an edit code was stored.
         */
        volatile String errorCode = "";
        /**
         * When true, neither pressing Back on the progress dialog nor pressing Back on the failure
         * dialog finishes the activity; stageManualEdit sets it so the edit screen stays open.
         */
        boolean keepOwner;
        AlertDialog dialog;
        Runnable timeout;
        DirectPanelStore store;
        /**
         * Volatile because cancel() may read it on the main thread while the worker assigns it in
         * initialize.
         */
        volatile DirectPanelTransport transport;
        DirectPanelProtocol protocol;
        Attempt(Activity activity, Work work) {
            owner = new WeakReference<>(activity);
            context = activity.getApplicationContext();
            this.work = work;
        }
        /**
         * Throws IOException("CANCELLED") once the attempt is cancelled, replaced by a newer
         * current attempt, left without a live activity, or past its deadline; every wait loop
         * calls it.
         */
        @Override public void check() throws Exception {
            if (cancelled || current != this || !alive(owner.get())
                    || SystemClock.elapsedRealtime() >= deadline) throw new IOException("CANCELLED");
        }
        /**
         * Reads transport into a local once, so a concurrent initialize cannot switch it between
         * the null test and the cancel call.
         */
        void cancel() {
            cancelled = true;
            DirectPanelTransport t = transport;
            if (t != null) t.cancel();
        }
        /**
         * Must run before protocol is used; store, transport and protocol share this attempt as
         * their Control. The leading check() stops a cancelled attempt before it opens a
         * transport.
         */
        void initialize(String macAddress) throws Exception {
            check(); store = store(context);
            transport = new DirectPanelTransport(context, this, macAddress);
            protocol = new DirectPanelProtocol(store, transport, this);
        }
    }

    private AdapterAndroid() {
    }

    /**
     * Null or finishing activities count as dead. isDestroyed is looked up reflectively: a missing
     * method counts as alive, and any other reflection failure counts as dead.
     */
    private static boolean alive(Activity activity) {
        if (activity == null || activity.isFinishing()) return false;
        try {
            return !Boolean.TRUE.equals(Activity.class.getMethod("isDestroyed").invoke(activity));
        } catch (NoSuchMethodException e) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static Class<?> type(String name) throws Exception {
        return Class.forName(name);
    }

    /**
     * Invokes a public method located by class name; a null target works only for static methods.
     */
    private static Object call(String type, Object target, String method, Class<?>[] types, Object... args)
            throws Exception {
        return type(type).getMethod(method, types).invoke(target, args);
    }

    /**
     * Calls a public no-argument method found on the target's runtime class.
     */
    private static Object get(Object target, String method) throws Exception {
        return target.getClass().getMethod(method).invoke(target);
    }

    /**
     * Reads a field declared on the model's exact class, private ones included; superclass fields
     * are not searched. A null value becomes "".
     */
    private static String raw(Object model, String field) throws Exception {
        Field f = model.getClass().getDeclaredField(field); f.setAccessible(true);
        Object v = f.get(model); return v == null ? "" : v.toString();
    }

    /**
     * Maps a profile URL to the identity key produced by ProfileSupport.identityUrl; local rows,
     * drafts and panel requests are all matched on this key rather than on the raw URL.
     */
    private static String identity(String raw) throws Exception {
        return (String) call("site.dravebex.player.ProfileSupport", null, "identityUrl",
                new Class<?>[]{String.class}, raw);
    }

    /**
     * Places state under the no-backup files directory, or under dataDir/no_backup when
     * getNoBackupFilesDir cannot be found by reflection.
     */
    private static File stateDirectory(Context context) throws Exception {
        File base;
        try {
            base = (File) Context.class.getMethod("getNoBackupFilesDir").invoke(context);
        } catch (NoSuchMethodException e) {
            base = new File(context.getApplicationInfo().dataDir, "no_backup");
        }
        // A null directory from the platform aborts with STATE_DIRECTORY instead of building a
        // path on a null parent.
        if (base == null) throw new IOException("STATE_DIRECTORY");
        return new File(base, "ibox-panel-direct-v1");
    }

    /**
     * The store is built from the state directory, the package's first install time, and a
     * callback that fsyncs a directory so its entries reach storage.
     */
    private static DirectPanelStore store(Context context) throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return new DirectPanelStore(stateDirectory(context), info.firstInstallTime,
                new DirectPanelStore.DirectorySync() {
            @Override public void sync(File directory) throws Exception {
                Class<?> osClass;
                Object os = null;
                // Uses the static android.system.Os methods, where os stays null; when that class
                // is absent it falls back to libcore.io.Os and invokes it on the Libcore.os
                // instance.
                try {
                    osClass = Class.forName("android.system.Os");
                } catch (ClassNotFoundException e) {
                    osClass = Class.forName("libcore.io.Os");
                    os = Class.forName("libcore.io.Libcore").getField("os").get(null);
                }
                Object fd = null;
                try {
                    // Opens the directory itself with flags and mode 0 so that fsync applies to
                    // the directory's entries rather than to a file inside it.
                    fd = osClass.getMethod("open", String.class, int.class, int.class)
                            .invoke(os, directory.getAbsolutePath(), 0, 0);
                    osClass.getMethod("fsync", FileDescriptor.class).invoke(os, fd);
                } finally {
                    // Closes the descriptor even when fsync throws; a failed open leaves fd null
                    // and skips the close.
                    if (fd != null) osClass.getMethod("close", FileDescriptor.class).invoke(os, fd);
                }
            }
        });
    }

    /**
     * Normalized MAC stored under mac_address in the PREF preferences; an absent key is passed to
     * normalizeMac as "".
     */
    private static String savedMac(Context context) {
        return DirectPanelTransport.normalizeMac(context.getSharedPreferences("PREF", Context.MODE_PRIVATE)
                .getString("mac_address", ""));
    }

    /**
     * The account model's MAC, read through its getMac_address getter and normalized the same way
     * as the saved one.
     */
    private static String accountMac(Object account) throws Exception {
        return DirectPanelTransport.normalizeMac((String) get(account, "getMac_address"));
    }

    /**
     * Ties the store to one device: the stored macHash must equal the SHA of the MAC's UTF-8
     * bytes. The first bind writes the hash, and a later bind with a different MAC throws
     * DEVICE_IDENTITY_MISMATCH. An empty MAC always fails.
     */
    private static void bindMac(Attempt attempt, String mac) throws Exception {
        JSONObject state = attempt.store.read();
        String hash = DirectPanelStore.sha(mac.getBytes("UTF-8"));
        if (mac.length() == 0 || state.has("macHash") && !hash.equals(state.getString("macHash")))
            throw new IOException("DEVICE_IDENTITY_MISMATCH");
        if (!state.has("macHash")) { state.put("macHash", hash); attempt.store.save(state); }
    }

    /**
     * Throws SETUP_REQUIRED unless the MAC is non-empty and PanelInstallSupport.isPrepared returns
     * true. It then passes the sibling directory ibox-panel-v1, the install time and the MAC hash
     * to requireLegacyIdle.
     */
    private static void requireDirectPreparation(Context context, String expectedMac)
            throws Exception {
        boolean ready = expectedMac.length() != 0 && Boolean.TRUE.equals(call(
                "site.dravebex.player.PanelInstallSupport", null, "isPrepared",
                new Class<?>[]{Context.class, String.class}, context, expectedMac));
        if (!ready) throw new IOException("SETUP_REQUIRED");
        PackageInfo info = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
        DirectPanelStore.requireLegacyIdle(new File(
                        stateDirectory(context).getParentFile(), "ibox-panel-v1"),
                info.firstInstallTime,
                DirectPanelStore.sha(expectedMac.getBytes("UTF-8")));
    }

    /**
     * Shared opening of registration work; initialize must come before bindMac because bindMac
     * reads the store that initialize creates.
     */
    private static void prepareRegistration(Attempt attempt, String mac) throws Exception {
        attempt.check(); requireDirectPreparation(attempt.context, mac);
        attempt.initialize(mac); bindMac(attempt, mac);
    }

    /**
     * A new Gson instance is created reflectively for each conversion.
     */
    private static Object gson() throws Exception {
        return type("com.google.gson.Gson").getConstructor().newInstance();
    }

    private static Object fromJson(String json, Class<?> type) throws Exception {
        Object gson = gson();
        return gson.getClass().getMethod("fromJson", String.class, Class.class)
                .invoke(gson, json, type);
    }

    /**
     * Returns a modifiable copy of getResult, or an empty list when the result is null or not a
     * List, so callers can change it without touching the model.
     */
    @SuppressWarnings("unchecked") private static List<Object> rows(Object account) throws Exception {
        Object value = get(account, "getResult");
        return value instanceof List ? new ArrayList<Object>((List<Object>) value)
                : new ArrayList<Object>();
    }

    /**
     * An empty APP_INFO_MODEL value yields no rows. Otherwise the parsed account's MAC must equal
     * the given MAC or LOCAL_DEVICE_MISMATCH is thrown.
     */
    private static List<Object> localRows(Context context, Class<?> modelType, String mac)
            throws Exception {
        String json = context.getSharedPreferences("PREF", Context.MODE_PRIVATE)
                .getString("APP_INFO_MODEL", "");
        if (json.length() == 0) return new ArrayList<Object>();
        Object account = fromJson(json, modelType);
        if (account == null || !mac.equals(accountMac(account)))
            throw new IOException("LOCAL_DEVICE_MISMATCH");
        return copyOf(rows(account));
    }

    private static List<Object> copyOf(List<Object> source) {
        List<Object> out = new ArrayList<Object>(); out.addAll(source); return out;
    }

    private static void setRows(Object account, List<Object> values) throws Exception {
        account.getClass().getMethod("setResult", List.class).invoke(account, values);
    }

    private static void retainIds(List<Object> rows, List<Object> localRows) throws Exception {
        Map<String, String> ids = new HashMap<String, String>();
        for (Object row : localRows) ids.put(identity(raw(row, "url")), raw(row, "id"));
        for (Object row : rows) {
            String id = ids.get(identity(raw(row, "url")));
            if (id != null && id.length() > 0) row.getClass().getMethod("setId", String.class).invoke(row, id);
        }
    }

    /**
     * Runs before the panel screen opens. When the store holds a pending operation, it checks that
     * the account MAC, the saved MAC and the store's macHash agree, then rebuilds the account's
     * rows from the saved local rows through bootstrapRows. PanelInstallSupport.beforePanel runs
     * only if every earlier step succeeded; any failure shows a dialog with no retry.
     */
    public static void beforePanelWithPendingEdit(final Activity activity, final Object account,
            final String expectedMac) {
        try {
            Context context = activity.getApplicationContext();
            // The store is read only when its directory exists, so a device that never staged an
            // operation skips this check.
            if (stateDirectory(context).exists()) {
                JSONObject state = store(context).read();
                if (state.optJSONObject("pending") != null) {
                    String expected = accountMac(account);
                    requireDirectPreparation(context, expected);
                    if (!expected.equals(savedMac(context)) || !DirectPanelStore.sha(expected.getBytes("UTF-8"))
                            .equals(state.optString("macHash"))) throw new IOException("DEVICE_IDENTITY_MISMATCH");
                    Object local = savedAccount(context);
                    if (!expected.equals(accountMac(local)))
                        throw new IOException("LOCAL_DEVICE_MISMATCH");
                    setRows(account, AdapterEditModel.bootstrapRows(rows(local), rows(account), true));
                }
            }
            call("site.dravebex.player.PanelInstallSupport", null, "beforePanel",
                    new Class<?>[]{Activity.class, Object.class, String.class},
                    activity, account, expectedMac);
        } catch (Exception e) {
            controlledFailure(activity, null, "Não foi possível confirmar a alteração pendente. "
                    + "Seus perfis foram mantidos. Tente novamente.");
        }
    }

    /**
     * Opens an account, first finishing any pending panel operation. With no running attempt and
     * nothing pending, it continues at once; otherwise an Attempt finishes the pending work and
     * then continues with the freshly saved account.
     */
    public static void beforeAccountOpen(final Activity activity, final Object account) {
        if (!alive(activity)) return;
        try {
            Context context = activity.getApplicationContext();
            final String expected = accountMac(account);
            if (!expected.equals(savedMac(context))) throw new IOException("DEVICE_IDENTITY_MISMATCH");
            requireDirectPreparation(context, expected);
            Attempt running = current;
            // When another attempt is still unfinished, this path also goes through start, which
            // cancels that attempt and runs the recovery here instead.
            boolean resume = running != null && !running.finished;
            JSONObject recovery = null;
            if (!resume && stateDirectory(context).exists()) recovery = store(context).read();
            // Recovery state bound to a different MAC stops the open before any pending work is
            // touched.
            if (!resume && recovery != null && recovery.has("macHash")
                    && !DirectPanelStore.sha(expected.getBytes("UTF-8")).equals(recovery.getString("macHash")))
                throw new IOException("DEVICE_IDENTITY_MISMATCH");
            if (!resume && (recovery == null || recovery.optJSONObject("pending") == null)) {
                continueAccountOpen(activity, account); return;
            }
            start(activity, new Work() { @Override public void run(Attempt attempt) throws Exception {
                attempt.check(); requireDirectPreparation(attempt.context, expected);
                attempt.initialize(expected); bindMac(attempt, expected);
                // refreshCurrent is false, so a recovered upsert is applied through
                // commitRecoveredProfile and a recovered delete does not refresh the activity.
                if (attempt.protocol.pending() != null) finishPending(attempt, false);
                attempt.store.read();
                onMain(attempt, new MainWork() { @Override public void run(Activity current) throws Exception {
                    // Reloads the saved account because finishing the pending operation may have
                    // changed its rows since the caller built its account object.
                    Object local = savedAccount(current);
                    if (!expected.equals(accountMac(local))) throw new IOException("LOCAL_DEVICE_MISMATCH");
                    continueAccountOpen(current, local);
                }});
            }}, "Confirmando acesso", "Estamos concluindo a alteração anterior.");
        } catch (Exception e) {
            controlledFailure(activity, null, "Não foi possível confirmar a alteração anterior. "
                    + "Seus dados foram mantidos. Tente novamente.");
        }
    }

    /**
     * Sets the activity's public appInfoModel field, then calls
     * dravebexCheckAppInfoAfterRegistration. That method must be declared on the activity's own
     * class with a parameter of the account's exact runtime class.
     */
    private static void continueAccountOpen(Activity activity, Object account) throws Exception {
        activity.getClass().getField("appInfoModel").set(activity, account);
        Method open = activity.getClass().getDeclaredMethod(
                "dravebexCheckAppInfoAfterRegistration", account.getClass());
        open.setAccessible(true); open.invoke(activity, account);
    }

    /**
     * A null or non-EditText field value throws EDIT_FIELD_UNAVAILABLE instead of a cast error.
     */
    private static String textField(Object frag, String field) throws Exception {
        Object view = frag.getClass().getField(field).get(frag);
        if (!(view instanceof EditText)) throw new IOException("EDIT_FIELD_UNAVAILABLE");
        return ((EditText) view).getText().toString();
    }

    /**
     * No type check here; a missing or wrong-typed field throws, and the caller's catch shows a
     * notice.
     */
    private static void setTextField(Object frag, String field, String text) throws Exception {
        ((EditText) frag.getClass().getField(field).get(frag)).setText(text);
    }

    /**
     * The fragment's activity must be alive; otherwise EDIT_OWNER_GONE is thrown.
     */
    private static Activity fragmentOwner(Object frag) throws Exception {
        Object activity = get(frag, "getActivity");
        if (!(activity instanceof Activity) || !alive((Activity) activity))
            throw new IOException("EDIT_OWNER_GONE");
        return (Activity) activity;
    }

    /**
     * Parses the saved account as raw JSON, so an empty preference fails as invalid JSON. The
     * account's mac_address must also match the saved MAC.
     */
    private static JSONObject accountJson(Context context) throws Exception {
        JSONObject account = new JSONObject(context.getSharedPreferences("PREF", Context.MODE_PRIVATE)
                .getString("APP_INFO_MODEL", ""));
        if (!savedMac(context).equals(DirectPanelTransport.normalizeMac(account.optString("mac_address"))))
            throw new IOException("LOCAL_DEVICE_MISMATCH"); return account;
    }

    /**
     * Snapshot of the form: the xc flag plus four text fields, under the keys that
     * prepareManualEdit later copies back.
     */
    private static JSONObject editDraft(Object frag) throws Exception {
        return new JSONObject()
                .put("xc", frag.getClass().getField("is_xc").getBoolean(frag))
                .put("name", textField(frag, "et_name"))
                .put("provider", textField(frag, "et_url"))
                .put("username", textField(frag, "et_username"))
                .put("password", textField(frag, "et_password"));
    }

    /**
     * Accepts at most 32768 characters, with v equal to 1 and an original object. Any failure
     * stores a restoreInvalid marker, so prepareManualEdit refuses the edit instead of quietly
     * starting a fresh draft.
     */
    public static void restoreManualEdit(Object frag, Bundle saved) {
        if (saved == null || !saved.containsKey(EDIT_SAVED)) return;
        try {
            String raw = saved.getString(EDIT_SAVED);
            if (raw == null || raw.length() > 32768) throw new IOException("EDIT_SAVED_INVALID");
            JSONObject draft = new JSONObject(raw);
            if (draft.getInt("v") != 1 || draft.optJSONObject("original") == null)
                throw new IOException("EDIT_SAVED_INVALID");
            EDIT_DRAFTS.put(frag, draft);
        } catch (Exception e) {
            try { EDIT_DRAFTS.put(frag, new JSONObject().put("restoreInvalid", true)); }
            catch (Exception ignored) { }
        }
    }

    /**
     * Copies the draft through toString before adding the current field snapshot, so the map entry
     * is not changed. Oversized or failing output writes "{}", which restoreManualEdit rejects
     * because it has no v.
     */
    public static void saveManualEdit(Object frag, Bundle out) {
        try {
            JSONObject draft = EDIT_DRAFTS.get(frag);
            if (draft == null || draft.optJSONObject("original") == null) return;
            String saved = new JSONObject(draft.toString()).put("draft", editDraft(frag)).toString();
            if (saved.length() > 32768) throw new IOException("EDIT_SAVED_LIMIT");
            out.putString(EDIT_SAVED, saved);
        } catch (Exception e) {
            out.putString(EDIT_SAVED, "{}");
        }
    }

    /**
     * Fills the edit form. Without a draft, it finds the one saved row whose id and url match the
     * model at playlist_position and stores a copy of it as original. Fields are then filled from
     * original and overlaid with any saved draft. Any failure ends in a toast.
     */
    public static void prepareManualEdit(Object frag) {
        if (blockListEditFragment(frag)) return;
        try {
            Activity activity = fragmentOwner(frag);
            // Points the fragment's context field at its live activity before any other field is
            // touched.
            frag.getClass().getField("context").set(frag, activity);
            JSONObject draft = EDIT_DRAFTS.get(frag);
            if (draft != null && draft.optBoolean("restoreInvalid"))
                throw new IOException("EDIT_SAVED_INVALID");
            if (draft == null) {
                int position = frag.getClass().getField("playlist_position").getInt(frag);
                List<?> models = (List<?>) frag.getClass().getField("urlModelList").get(frag);
                // An out-of-range position returns silently, and no draft is created.
                if (position < 0 || position >= models.size()) return;
                Object model = models.get(position);
                String id = raw(model, "id"), url = raw(model, "url");
                JSONArray rows = accountJson(activity).getJSONArray("urls");
                JSONObject matched = null;
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    if (!id.equals(row.optString("id")) || !url.equals(row.optString("url"))) continue;
                    // Two saved rows with the same id and url abort the edit, because the target
                    // cannot be chosen.
                    if (matched != null) throw new IOException("EDIT_LOCAL_TARGET_AMBIGUOUS");
                    matched = row;
                }
                if (matched == null) throw new IOException("EDIT_LOCAL_TARGET_CHANGED");
                // Copies the matched row through a string so the draft does not share the object
                // with the parsed account.
                draft = new JSONObject().put("v", 1).put("original", new JSONObject(matched.toString()));
                EDIT_DRAFTS.put(frag, draft);
            }
            JSONObject original = draft.getJSONObject("original");
            frag.getClass().getField("playlistID").set(frag, original.getString("id"));
            setTextField(frag, "et_name", original.getString("name"));
            // If parseXc fails, the URL is treated as a plain link: is_xc becomes false and the
            // whole URL goes in et_url.
            try {
                JSONObject xc = AdapterEditModel.parseXc(original.getString("url"));
                frag.getClass().getField("is_xc").setBoolean(frag, true);
                for (String[] field : new String[][]{{"et_url", "provider"},
                        {"et_username", "username"}, {"et_password", "password"}})
                    setTextField(frag, field[0], xc.getString(field[1]));
            } catch (Exception e) {
                frag.getClass().getField("is_xc").setBoolean(frag, false);
                setTextField(frag, "et_url", original.getString("url"));
            }
            // Fields typed before the state was saved override the values derived from original,
            // including the xc flag.
            JSONObject saved = draft.optJSONObject("draft");
            if (saved != null) {
                frag.getClass().getField("is_xc").setBoolean(frag, saved.getBoolean("xc"));
                for (String[] field : new String[][]{{"et_name", "name"}, {"et_url", "provider"},
                        {"et_username", "username"}, {"et_password", "password"}})
                    setTextField(frag, field[0], saved.getString(field[1]));
            }
        } catch (Exception e) {
            manualNotice(frag, "Reabra a edição desse perfil para confirmar os dados. "
                    + "O acesso salvo foi mantido.");
        }
    }

    /**
     * Shows a long toast; it is silently dropped when the owner activity is gone or the toast
     * fails.
     */
    private static void manualNotice(Object frag, String message) {
        try { Toast.makeText(fragmentOwner(frag), message, Toast.LENGTH_LONG).show(); }
        catch (Exception ignored) { }
    }

    /**
     * Copies the private static STATE array from ProfileSupport; a length outside 20 to 64 throws
     * EDIT_STATE_CONTRACT.
     */
    private static String[] profileStateKeys() throws Exception {
        Field field = type("site.dravebex.player.ProfileSupport")
                .getDeclaredField("STATE");
        field.setAccessible(true);
        String[] keys = ((String[]) field.get(null)).clone();
        if (keys.length < 20 || keys.length > 64) throw new IOException("EDIT_STATE_CONTRACT");
        return keys;
    }

    /**
     * Dry run on the main thread: merge and selectionMode must accept the candidate against
     * current data. Their results are discarded; only a thrown error matters.
     */
    private static void editPreflight(Context context, JSONObject candidate) throws Exception {
        AdapterEditModel.merge(accountJson(context).getJSONArray("urls"), candidate);
        AdapterEditModel.selectionMode(context.getSharedPreferences("PREF", Context.MODE_PRIVATE)
                .getAll(), candidate);
    }

    /**
     * Validates the edit on the calling thread, then stages it with the panel in an Attempt that
     * keeps the owner activity open. Only xc-style profiles can be edited, and the candidate's
     * keys must agree with ProfileSupport identities before anything is sent.
     */
    public static void stageManualEdit(final Object frag) {
        if (blockListEditFragment(frag)) return;
        // Held weakly so the attempt does not keep the fragment alive; success UI is shown only if
        // the fragment still exists.
        final WeakReference<Object> visible = new WeakReference<Object>(frag);
        final Activity activity;
        final JSONObject target;
        JSONObject candidate;
        try {
            activity = fragmentOwner(frag);
            JSONObject draft = EDIT_DRAFTS.get(frag);
            if (draft == null || draft.optJSONObject("original") == null)
                throw new IOException("EDIT_LOCAL_TARGET_CHANGED");
            // The snapshot is stored before the early returns below, so the typed values survive a
            // refusal and a later save of state.
            draft.put("draft", editDraft(frag));
            if (!DirectPanelTransport.editAvailable()) {
                manualNotice(frag, "A alteração desse acesso ainda não pôde ser confirmada pelo painel. "
                        + "O perfil e seu rascunho foram mantidos.");
                return;
            }
            if (!frag.getClass().getField("is_xc").getBoolean(frag)) {
                manualNotice(frag, "A edição de links M3U completos ainda não está disponível. "
                        + "Seu link foi mantido; nenhum dado foi enviado.");
                return;
            }
            // The name passed to fields is the fragment's playlistName field, read as a declared
            // field, not the text in et_name.
            JSONObject fields = AdapterEditModel.fields(raw(frag, "playlistName"),
                    textField(frag, "et_url").trim(), textField(frag, "et_username").trim(),
                    textField(frag, "et_password").trim());
            candidate = AdapterEditModel.candidate(draft.getJSONObject("original"), fields);
            // Both keys must equal the ProfileSupport identities of the original URL and the new
            // full URL; any mismatch throws EDIT_IDENTITY_CONTRACT before anything is staged.
            if (!identity(draft.getJSONObject("original").getString("url"))
                    .equals(candidate.getString("oldKey"))
                    || !identity(AdapterEditModel.fullUrl(fields))
                    .equals(candidate.getString("newKey")))
                throw new IOException("EDIT_IDENTITY_CONTRACT");
            target = candidate;
        } catch (Exception e) {
            manualNotice(frag, "Não foi possível editar com esses dados. Confira o servidor, usuário e "
                    + "senha; links ou caracteres não compatíveis foram mantidos sem alteração.");
            return;
        }
        start(activity, new Work() { @Override public void run(Attempt attempt) throws Exception {
            String expected = savedMac(attempt.context);
            requireDirectPreparation(attempt.context, expected);
            attempt.initialize(expected); bindMac(attempt, expected);
            // The preflight runs here only when nothing is pending; with a pending operation, that
            // operation is finished first.
            if (attempt.protocol.pending() == null) {
                onMain(attempt, new MainWork() { @Override public void run(Activity current) throws Exception {
                    editPreflight(current, target);
                }});
            }
            JSONObject fields = target.getJSONObject("fields");
            String oldKey = target.getString("oldKey");
            boolean resumed = false;
            // A pending edit with the same oldKey and fields counts as this edit and ends with
            // success. Any other pending operation is finished, and then this edit is staged.
            if (attempt.protocol.pending() != null) {
                resumed = attempt.protocol.pendingMatches("edit", oldKey, fields);
                finishPending(attempt, false);
                if (resumed) { showManualSuccess(attempt, visible); return; }
            }
            // Runs the preflight again because finishing a pending operation may have changed the
            // saved rows.
            onMain(attempt, new MainWork() { @Override public void run(Activity current) throws Exception {
                editPreflight(current, target);
            }});
            // stageDirect records the edit; finishPending then waits for the panel's confirmation
            // and applies the edit locally.
            attempt.protocol.stageDirect("edit", oldKey, fields, target, "savedatacode");
            finishPending(attempt, false); showManualSuccess(attempt, visible);
        }}, "Salvando alteração", "Aguarde a confirmação da alteração desse perfil.", true);
    }

    /**
     * On the main thread, reloads the saved account into the visible fragment and shows its
     * success dialog. It does nothing if the fragment is gone, no longer added, or attached to
     * another activity.
     */
    private static void showManualSuccess(Attempt attempt, final WeakReference<Object> visible)
            throws Exception {
        onMain(attempt, new MainWork() { @Override public void run(Activity current) throws Exception {
            Object frag = visible.get();
            if (frag == null) return;
            if (!Boolean.TRUE.equals(get(frag, "isAdded")) || get(frag, "getActivity") != current)
                return;
            Object saved = savedAccount(current);
            frag.getClass().getField("appInfoModel").set(frag, saved);
            frag.getClass().getField("urlModelList").set(frag, rows(saved));
            Field listenerField = frag.getClass().getField("listener");
            // Installs a proxy listener only when none is set, so an existing listener keeps
            // handling completion.
            if (listenerField.get(frag) == null) {
                Class<?> listenerType = listenerField.getType();
                listenerField.set(frag, Proxy.newProxyInstance(listenerType.getClassLoader(),
                        new Class<?>[]{listenerType}, new InvocationHandler() {
                    @Override public Object invoke(Object proxy, Method method, Object[] args)
                            throws Throwable {
                        Class<?> ownerType = method.getDeclaringClass();
                        // Object methods are answered by identity: equals compares references and
                        // hashCode uses identityHashCode, so the proxy is usable as a map key.
                        if (ownerType == Object.class) {
                            if ("equals".equals(method.getName()))
                                return proxy == args[0];
                            if ("hashCode".equals(method.getName()))
                                return System.identityHashCode(proxy);
                            return "IBOX edit completion";
                        }
                        // Only onSkip and onReload act; every other listener method returns null
                        // with no effect.
                        if (!"onSkip".equals(method.getName()) && !"onReload".equals(method.getName()))
                            return null;
                        Object current = visible.get();
                        if (current == null) return null;
                        Activity host = fragmentOwner(current);
                        if (host.getClass().getName().equals(
                                "com.milerix.ultra.activities.ChangePlaylistActivity")) {
                            // On the change-playlist activity, is_home is cleared before the
                            // fragment is dismissed and the playlist view is rebuilt.
                            host.getClass().getField("is_home").setBoolean(host, false);
                        }
                        get(current, "dismiss");
                        refreshDeleteOwner(host);
                        return null;
                    }
                }));
            }
            Method ok = frag.getClass().getDeclaredMethod("showSuccessDlg"); ok.setAccessible(true);
            ok.invoke(frag);
        }});
    }

    /**
     * Saves a login as an upsert keyed by the model URL's identity. A prepared pending request
     * that does not match is dropped. A matching pending request is resumed instead of sending a
     * new one. Otherwise the candidate takes the id of an existing local row with the same key.
     */
    public static void stageLogin(Activity activity, Object model, String username, String password,
            String server) {
        final JSONObject candidate;
        try {
            candidate = new JSONObject().put("name", raw(model, "name"))
                    .put("url", raw(model, "url")).put("localId", raw(model, "id"))
                    .put("username", username).put("password", password).put("provider", server);
        } catch (Exception e) { controlledFailure(activity, null, "Não foi possível preparar esse acesso. Tente novamente."); return; }
        start(activity, new Work() { @Override public void run(Attempt attempt) throws Exception {
            String mac = savedMac(attempt.context); prepareRegistration(attempt, mac);
            String key = identity(candidate.getString("url"));
            JSONObject fields = new JSONObject().put("provider", server).put("name", candidate.getString("name"))
                    .put("username", username).put("password", password);
            JSONObject pending = attempt.protocol.pending();
            // Only a pending request in phase PREPARED is discarded, with reason
            // NEW_EXPLICIT_INPUT; any other phase is left for finishPending.
            if (pending != null && "PREPARED".equals(pending.getString("phase"))
                    && !attempt.protocol.pendingMatches("upsert", key, fields))
                attempt.protocol.discardPrepared(pending.getJSONObject("request")
                        .getString("requestId"), "NEW_EXPLICIT_INPUT");
            if (attempt.protocol.pending() != null) {
                JSONObject request = attempt.protocol.pending().getJSONObject("request");
                JSONObject requestFields = request.optJSONObject("fields");
                // Example: the same server, username and password under a different name take the
                // pending request's name, so pendingMatches succeeds and the earlier request is
                // resumed.
                if ("upsert".equals(request.getString("action")) && key.equals(request.getString("profileKey"))
                        && requestFields != null && server.equals(requestFields.getString("provider"))
                        && username.equals(requestFields.getString("username"))
                        && password.equals(requestFields.getString("password")))
                    fields.put("name", requestFields.getString("name"));
                boolean recovered = attempt.protocol.pendingMatches("upsert", key, fields);
                // An unrelated pending operation is still finished, with refreshCurrent false,
                // before this upsert is staged; a conflict there throws PROFILE_CONFLICT and
                // nothing new is staged.
                finishPending(attempt, recovered); if (recovered) return;
            }
            for (Object row : localRows(attempt.context, type("com.milerix.ultra.models.AppInfoModel"), mac))
                if (key.equals(identity(raw(row, "url")))) candidate.put("localId", raw(row, "id"));
            attempt.protocol.stageDirect("upsert", key, fields, candidate, "savedatacode");
            finishPending(attempt, true);
        }}, "Salvando acesso", "Aguarde a confirmação do seu acesso.");
    }

    /**
     * Runs a create request on WORKER while the caller polls every 200 ms and calls check(), so
     * cancelling the caller's control ends the wait and interrupts the task. Inside, the MAC is
     * bound as in bindMac, a non-matching prepared request is discarded, and the upsert is staged
     * and dispatched once.
     */
    static String nativeCreate(final Activity activity, final JSONObject fields, final String route,
            final DirectPanelProtocol.Control control) throws Exception {
        Future<String> future = WORKER.submit(new Callable<String>() {
            @Override public String call() throws Exception {
                control.check();
                Context context = activity.getApplicationContext();
                final String expected = savedMac(context); requireDirectPreparation(context, expected);
                DirectPanelStore store = store(context); JSONObject state = store.read();
                String hash = DirectPanelStore.sha(expected.getBytes("UTF-8"));
                if (state.has("macHash") && !hash.equals(state.getString("macHash")))
                    throw new IOException("DEVICE_IDENTITY_MISMATCH");
                if (!state.has("macHash")) { state.put("macHash", hash); store.save(state); }
                DirectPanelTransport transport = new DirectPanelTransport(context, control, expected);
                DirectPanelProtocol protocol = new DirectPanelProtocol(store, transport, control);
                String url = AdapterEditModel.fullUrl(fields), key = identity(url);
                // Default local id is the current time in milliseconds; it is replaced by the id
                // of a saved row with the same key.
                String localId = Long.toString(System.currentTimeMillis());
                // Both identity functions must agree on the URL; otherwise
                // PROFILE_IDENTITY_INVALID is thrown before anything is staged.
                if (!key.equals(AdapterEditModel.identity(url)))
                    throw new IOException("PROFILE_IDENTITY_INVALID");
                JSONObject pending = protocol.pending();
                if (pending != null && "PREPARED".equals(pending.getString("phase"))
                        && !protocol.pendingMatches("upsert", key, fields)) {
                    protocol.discardPrepared(pending.getJSONObject("request").getString("requestId"),
                            "NEW_EXPLICIT_INPUT"); pending = null;
                }
                // A pending request past PREPARED cannot be replaced here: recovery is posted to
                // the main thread and OPERATION_PENDING_RECOVERY is thrown.
                if (pending != null && !"PREPARED".equals(pending.getString("phase"))) {
                    MAIN.post(new Runnable() { @Override public void run() { resumeNative(activity); } });
                    throw new IOException("OPERATION_PENDING_RECOVERY");
                }
                for (Object row : localRows(context, type("com.milerix.ultra.models.AppInfoModel"), expected))
                    if (key.equals(identity(raw(row, "url")))) localId = raw(row, "id");
                JSONObject candidate = new JSONObject(fields.toString()).put("url", url).put("localId", localId);
                protocol.stageDirect("upsert", key, fields, candidate, route);
                try { return protocol.dispatchCreateOnce(); }
                catch (IOException first) {
                    // OPERATION_NO_NEW_ACK also schedules recovery before the error propagates.
                    // The transport is cancelled in every outcome.
                    if ("OPERATION_NO_NEW_ACK".equals(first.getMessage()))
                        MAIN.post(new Runnable() { @Override public void run() { resumeNative(activity); } });
                    throw first;
                } finally { transport.cancel(); }
            }
        });
        try {
            while (true) {
                control.check();
                try { return future.get(200L, TimeUnit.MILLISECONDS); }
                catch (TimeoutException waiting) { }
            }
        } catch (ExecutionException failed) {
            // Rethrows the task's own exception; a Throwable that is not an Exception becomes
            // NATIVE_CREATE_FAILED.
            Throwable raw = failed.getCause();
            throw raw instanceof Exception ? (Exception) raw : new IOException("NATIVE_CREATE_FAILED");
        } finally {
            // Interrupts the task if the caller leaves early through cancellation or an exception.
            if (!future.isDone()) future.cancel(true);
        }
    }

    /**
     * LoginWatchdog.allowCommit decides whether recovery runs: a reflection failure shows the
     * failure dialog, false does nothing, and true starts an attempt that finishes the pending
     * upsert with refreshCurrent set.
     */
    private static void resumeNative(Activity activity) {
        boolean allowed;
        try { allowed = Boolean.TRUE.equals(call("site.dravebex.player.LoginWatchdog", null,
                    "allowCommit", new Class<?>[]{Activity.class}, activity)); }
        catch (Exception e) { nativeFailure(activity); return; }
        if (!allowed) return;
        start(activity, new Work() { @Override public void run(Attempt attempt) throws Exception {
            prepareRegistration(attempt, savedMac(attempt.context)); finishPending(attempt, true);
        }}, "Confirmando acesso", "Estamos concluindo o acesso já enviado.");
    }

    /**
     * Posts to the main thread, so it can be called from any thread; the dialog has no retry
     * button.
     */
    static void nativeFailure(final Activity activity) {
        MAIN.post(new Runnable() { @Override public void run() {
            controlledFailure(activity, null, "Não foi possível confirmar esse acesso. Seus dados foram "
                    + "mantidos. Abra novamente para concluir o envio pendente.");
        }});
    }

    /**
     * Deletes by local id and URL identity. A pending delete for the same key counts as this
     * request and ends with success. Otherwise any other pending operation is finished first, and
     * then the delete is staged and applied with refreshCurrent set.
     */
    public static void deleteProfile(Activity activity, Object model) {
        final JSONObject candidate;
        try { candidate = new JSONObject().put("localId", raw(model, "id")).put("url", raw(model, "url")).put("name", raw(model, "name")); }
        catch (Exception e) { controlledFailure(activity, null, "Selecione novamente o perfil que deseja excluir."); return; }
        start(activity, new Work() { @Override public void run(Attempt attempt) throws Exception {
            prepareRegistration(attempt, savedMac(attempt.context));
            String key = identity(candidate.getString("url"));
            boolean recovered = false;
            if (attempt.protocol.pending() != null) {
                recovered = attempt.protocol.pendingMatches("delete", key, null);
                finishPending(attempt, recovered); if (recovered) return;
            }
            attempt.protocol.stageDirect("delete", key, null, candidate, "savedatacode");
            finishPending(attempt, true);
        }}, "Excluindo acesso", "Aguarde a confirmação da exclusão.");
    }

    /**
     * Polls operationStep every 1.5 s while it is PENDING; any final step other than CONFIRMED
     * throws PROFILE_CONFLICT. The confirmed request is applied on the main thread by action:
     * upsert, edit, or anything else treated as a delete.
     */
    private static void finishPending(Attempt attempt, final boolean refreshCurrent) throws Exception {
        String step; while ("PENDING".equals(step = attempt.protocol.operationStep())) pause(attempt);
        if (!"CONFIRMED".equals(step)) throw new IOException("PROFILE_CONFLICT");
        // The request and candidate come from the stored pending record, so a resumed operation is
        // applied with its original data rather than the caller's input.
        JSONObject pending = attempt.protocol.pending(), request = pending.getJSONObject("request");
        final JSONObject candidate = pending.getJSONObject("candidate");
        onMain(attempt, new MainWork() { @Override public void run(Activity activity) throws Exception {
            if ("upsert".equals(request.getString("action"))) {
                boolean prepared = true;
                // The login activity's own commit method is used only when refreshCurrent is set;
                // its dravebexLoginProfileBegan field then tells verifyUpsert whether the profile
                // was begun.
                if (refreshCurrent && activity.getClass().getName().equals(
                        "com.renvavo.niceibo.activity.aaaaaaaaaaLogin")) {
                    Method commit = activity.getClass().getDeclaredMethod("dravebexAdapterCommitProfile",
                            String.class, String.class, String.class, String.class, String.class);
                    commit.setAccessible(true); commit.invoke(activity,
                            candidate.getString("name"), candidate.getString("username"),
                            candidate.getString("password"), candidate.getString("provider"),
                            candidate.getString("localId"));
                    Field began = activity.getClass().getDeclaredField("dravebexLoginProfileBegan");
                    began.setAccessible(true); prepared = began.getBoolean(activity);
                } else commitRecoveredProfile(activity, candidate);
                verifyUpsert(activity, candidate, prepared);
            } else if ("edit".equals(request.getString("action"))) {
                commitManualEdit(attempt, activity, candidate, request.getString("requestId"));
            } else {
                // For a delete, refreshDeleteOwner runs before commitDelete, and select is tied to
                // refreshCurrent.
                if (refreshCurrent) refreshDeleteOwner(activity);
                commitDelete(activity, candidate, refreshCurrent);
            }
        }});
        // Reached only after the local apply succeeded on the main thread; a failure there skips
        // localApplied.
        attempt.protocol.localApplied(request.getString("requestId"));
    }

    /**
     * Writes a value with the matching typed setter; null removes the key, sets are copied, and
     * any other type, such as Double, throws EDIT_STATE_VALUE_UNSUPPORTED.
     */
    private static void putPreference(SharedPreferences.Editor editor, String key, Object value)
            throws Exception {
        if (value == null) editor.remove(key);
        else if (value instanceof String) editor.putString(key, (String) value);
        else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else if (value instanceof Long) editor.putLong(key, (Long) value);
        else if (value instanceof Float) editor.putFloat(key, (Float) value);
        else if (value instanceof Set) {
            @SuppressWarnings("unchecked") Set<String> values = (Set<String>) value;
            editor.putStringSet(key, new HashSet<String>(values));
        } else throw new IOException("EDIT_STATE_VALUE_UNSUPPORTED");
    }

    private static boolean sameValue(Object left, Object right) {
        // Null-safe equality: two nulls are equal, and null never equals a non-null value.
        return left == null ? right == null : left.equals(right);
    }

    /**
     * Applies a confirmed edit to PREF preferences. It merges the candidate into the saved rows,
     * builds the new state from a local plan, writes only the changed keys in one commit, then
     * reads everything back and checks it. It also saves the account to file.
     */
    private static void commitManualEdit(Attempt attempt, Activity activity,
            JSONObject candidate, String requestId) throws Exception {
        SharedPreferences preferences = activity.getSharedPreferences("PREF", Context.MODE_PRIVATE);
        Map<String, ?> before = preferences.getAll();
        // The preference snapshot is taken first, so the plan, the diff and the verification all
        // compare against the same starting state.
        Object rawSaved = before.get("APP_INFO_MODEL");
        if (!(rawSaved instanceof String)) throw new IOException("LOCAL_ACCOUNT_MISSING");
        JSONObject saved = new JSONObject((String) rawSaved);
        if (!savedMac(activity).equals(DirectPanelTransport.normalizeMac(saved.optString("mac_address"))))
            throw new IOException("LOCAL_DEVICE_MISMATCH");
        JSONObject merged = AdapterEditModel.merge(saved.getJSONArray("urls"), candidate);
        boolean appliedBefore = merged.getBoolean("alreadyApplied");
        String[] stateKeys = profileStateKeys();
        JSONObject localPlan = attempt.protocol.editLocalPlan();
        // The plan is pinned to the protocol, so a retry of the same request reuses it rather than
        // computing a new one from preferences that were already changed.
        if (localPlan == null) {
            // When the rows already show the edit and the profile key changed, a plan is required;
            // building one from the edited preferences is refused with EDIT_LOCAL_PLAN_MISSING.
            if (appliedBefore && !candidate.getString("oldKey").equals(candidate.getString("newKey")))
                throw new IOException("EDIT_LOCAL_PLAN_MISSING");
            localPlan = AdapterEditModel.localPlan(before, candidate, stateKeys);
            attempt.protocol.pinEditLocalPlan(localPlan);
        }
        Map<String, Object> after = AdapterEditModel.stateAfter(before, candidate, stateKeys,
                localPlan, appliedBefore);
        saved.put("urls", merged.getJSONArray("rows"));
        after.put("APP_INFO_MODEL", saved.toString());
        after.put("dravebex_manual_playlist_edit", true);
        // Commit marker made of the request id plus random hex from the store, so each commit
        // writes a distinct value.
        after.put("dravebex_profile_edit_commit", requestId + ":" + attempt.store.hexRandom(8));
        SharedPreferences.Editor editor = preferences.edit();
        // Takes the union of keys so that keys present only before are removed; putPreference with
        // a null value removes the key.
        Set<String> keys = new HashSet<String>(before.keySet()); keys.addAll(after.keySet());
        for (String key : keys) {
            boolean oldPresent = before.containsKey(key), newPresent = after.containsKey(key);
            // Example: a key with the same value in both maps is skipped; a key present only
            // before yields null from after and is removed.
            if (oldPresent == newPresent && sameValue(before.get(key), after.get(key))) continue;
            putPreference(editor, key, after.get(key));
        }
        // A failed commit throws EDIT_LOCAL_COMMIT_FAILED, and the returned step in finishPending
        // never reaches localApplied.
        if (!editor.commit()) throw new IOException("EDIT_LOCAL_COMMIT_FAILED");
        Map<String, ?> written = preferences.getAll();
        // Every key's presence and value must match the planned state after the commit, or
        // EDIT_LOCAL_COMMIT_UNCONFIRMED is thrown.
        for (String key : keys)
            if (after.containsKey(key) != written.containsKey(key)
                    || !sameValue(after.get(key), written.get(key)))
                throw new IOException("EDIT_LOCAL_COMMIT_UNCONFIRMED");
        JSONObject reloaded = accountJson(activity);
        // The reloaded account must both report the edit as applied and equal the written account
        // in canonical form.
        if (!AdapterEditModel.merge(reloaded.getJSONArray("urls"), candidate)
                .getBoolean("alreadyApplied")
                || !AdapterEditModel.canonical(reloaded).equals(AdapterEditModel.canonical(saved)))
            throw new IOException("EDIT_LOCAL_PROFILE_UNCONFIRMED");
        Object account = fromJson(saved.toString(), type("com.milerix.ultra.models.AppInfoModel"));
        call("com.milerix.ultra.utils.Utils", null, "saveToFile",
                new Class<?>[]{account.getClass()}, account);
    }

    /**
     * Only the change-playlist activity is refreshed, through its declared changePlaylistView.
     */
    private static void refreshDeleteOwner(Activity activity) throws Exception {
        if (!activity.getClass().getName().equals(
                "com.milerix.ultra.activities.ChangePlaylistActivity")) return;
        Method m = activity.getClass().getDeclaredMethod("changePlaylistView"); m.setAccessible(true); m.invoke(activity);
    }

    /**
     * A new preference helper is built for each call.
     */
    private static Object preference(Context context) throws Exception {
        return type("com.milerix.ultra.helper.PreferenceHelper").getConstructor(Context.class).newInstance(context);
    }

    /**
     * A missing saved account throws LOCAL_ACCOUNT_MISSING instead of returning null.
     */
    private static Object savedAccount(Context context) throws Exception {
        Object account = get(preference(context), "getSharedPreferenceAppInfo");
        if (account == null) throw new IOException("LOCAL_ACCOUNT_MISSING"); return account;
    }

    /**
     * Marks a manual playlist edit, stores the account in preferences, then saves it to file, in
     * that order.
     */
    private static void persist(Context context, Object preference, Object account) throws Exception {
        call("com.milerix.ultra.utils.DravebexPlaylistGuard", null, "markManualPlaylistEdit",
                new Class<?>[]{Context.class}, context);
        preference.getClass().getMethod("setSharedPreferenceAppInfo", account.getClass()).invoke(preference, account);
        call("com.milerix.ultra.utils.Utils", null, "saveToFile", new Class<?>[]{account.getClass()}, account);
    }

    /**
     * Adds a confirmed profile outside the login screen. It builds a UrlModel row from the
     * candidate, begins it with ProfileSupport, stores the credentials, adds the row, persists the
     * account and sets three follow-up flags. Any failure calls ProfileSupport.finish(false) and
     * rethrows.
     */
    private static void commitRecoveredProfile(Activity activity, JSONObject candidate) throws Exception {
        Object preference = preference(activity), account = get(preference, "getSharedPreferenceAppInfo");
        if (account == null) throw new IOException("LOCAL_ACCOUNT_MISSING");
        Object row = type("com.milerix.ultra.models.AppInfoModel$UrlModel").getConstructor().newInstance();
        for (String[] pair : new String[][]{{"setId", "localId"}, {"setName", "name"}, {"setUrl", "url"}})
            row.getClass().getMethod(pair[0], String.class).invoke(row, candidate.getString(pair[1]));
        call("site.dravebex.player.ProfileSupport", null, "begin",
                new Class<?>[]{Context.class, Object.class}, activity, row);
        try {
            for (String[] pair : new String[][]{{"setSharedPreferenceUsername", "username"},
                    {"setSharedPreferencePassword", "password"}, {"setSharedPreferenceServerUrl", "provider"}})
                preference.getClass().getMethod(pair[0], String.class).invoke(preference, candidate.getString(pair[1]));
            @SuppressWarnings("unchecked") List<Object> updated = (List<Object>) call("site.dravebex.player.ProfileSupport",
                    null, "add", new Class<?>[]{Context.class, List.class, Object.class}, activity, rows(account), row);
            setRows(account, updated); persist(activity, preference, account);
            SharedPreferences preferences = activity.getSharedPreferences("PREF", Context.MODE_PRIVATE);
            if (!preferences.edit().putBoolean("dravebex_auto_open_after_add", true)
                    .putBoolean("dravebex_suppress_not_working_once", true)
                    .putBoolean("dravebex_allow_one_playlist_after_add", true).commit())
                throw new IOException("LOCAL_FLAGS_FAILED");
        } catch (Exception e) {
            // The cleanup is best effort; the original exception is rethrown even if finish itself
            // fails.
            try { call("site.dravebex.player.ProfileSupport", null, "finish",
                    new Class<?>[]{Context.class, boolean.class}, activity, false); } catch (Exception ignored) { }
            throw e;
        }
    }

    /**
     * Finds the first saved row with the candidate's local id and exact URL and passes it, with
     * the active profile key, to verifyLocalCommit; no such row throws LOCAL_COMMIT_UNCONFIRMED.
     */
    private static void verifyUpsert(Context context, JSONObject candidate,
            boolean profileBegan) throws Exception {
        for (Object row : rows(savedAccount(context)))
            if (candidate.getString("localId").equals(raw(row, "id"))
                    && candidate.getString("url").equals(raw(row, "url"))) {
                SharedPreferences preferences = context.getSharedPreferences("PREF", Context.MODE_PRIVATE);
                DirectPanelProtocol.verifyLocalCommit(profileBegan,
                        identity(candidate.getString("url")),
                        preferences.getString("dravebex_active_profile_key", ""),
                        candidate.getString("localId"), candidate.getString("url"),
                        raw(row, "id"), raw(row, "url"));
                return;
            }
        throw new IOException("LOCAL_COMMIT_UNCONFIRMED");
    }

    /**
     * Matches on exact id plus identity-URL equality, so URLs that identityUrl maps to the same
     * key count as the same row.
     */
    private static boolean exact(Object row, JSONObject candidate) throws Exception {
        return candidate.getString("localId").equals(raw(row, "id"))
                && identity(candidate.getString("url")).equals(identity(raw(row, "url")));
    }

    /**
     * Removes the one saved row that matches the candidate; no match returns quietly. More than
     * one match throws LOCAL_TARGET_AMBIGUOUS.
     */
    private static void commitDelete(Activity activity, final JSONObject candidate,
            boolean select) throws Exception {
        Object preference = preference(activity), account = get(preference, "getSharedPreferenceAppInfo");
        List<Object> values = rows(account); Object owned = null;
        for (Object row : values) if (exact(row, candidate)) {
            if (owned != null) throw new IOException("LOCAL_TARGET_AMBIGUOUS"); owned = row;
        }
        if (owned == null) return;
        // On the change-playlist activity with select set, the matching visible row is selected
        // and OnGetResponseResult is called with status true and code 2000; the previous selection
        // is restored if it is still listed.
        if (select && activity.getClass().getName().equals("com.milerix.ultra.activities.ChangePlaylistActivity")) {
            Field selected = activity.getClass().getField("selectedModel");
            Object previous = selected.get(activity), target = null;
            @SuppressWarnings("unchecked") List<Object> available = (List<Object>) activity.getClass()
                    .getField("urlModelList").get(activity);
            for (Object row : available) if (exact(row, candidate)) {
                if (target != null) throw new IOException("LOCAL_TARGET_AMBIGUOUS"); target = row;
            }
            if (target == null) throw new IOException("LOCAL_TARGET_CHANGED");
            selected.set(activity, target);
            try {
                activity.getClass().getMethod("OnGetResponseResult", JSONObject.class, int.class)
                        .invoke(activity, new JSONObject().put("status", true), 2000);
            } finally { if (previous != target && available.contains(previous)) selected.set(activity, previous); }
        } else { values.remove(owned); setRows(account, values); persist(activity, preference, account); }
        // Both paths end by checking that no saved row still matches the candidate.
        for (Object row : rows(savedAccount(activity))) if (exact(row, candidate)) throw new IOException("LOCAL_DELETE_UNCONFIRMED");
    }

    /**
     * Returns true only for the update_playlist and delete_playlist API paths, and posts a call to
     * the request's listener with a null result and its request code. Other or unparsable URLs
     * return false.
     */
    public static boolean interceptRequest(final Object request, JSONObject parameters, String url) {
        try { String path = new URI(url).getPath(); boolean profile = "/api/update_playlist.php".equals(path) || "/api/delete_playlist.php".equals(path);
            if (!profile) return false; }
        catch (Exception e) { return false; }
        MAIN.post(new Runnable() { @Override public void run() {
            try {
                Object listener = request.getClass().getField("listener").get(request);
                int code = request.getClass().getField("requestCode").getInt(request);
                if (listener != null) type("com.milerix.ultra.remote.GetDataRequest$OnGetResponseListener")
                        .getMethod("OnGetResponseResult", JSONObject.class, int.class).invoke(listener, null, code);
            } catch (Exception ignored) { }
        }});
        return true;
    }

    /**
     * Checks before and after the 1.5 s sleep so that a cancel arriving during the sleep is seen
     * as soon as it ends.
     */
    private static void pause(Attempt attempt) throws Exception {
        attempt.check(); Thread.sleep(1500L); attempt.check();
    }

    /**
     * Runs work on the main thread while the worker waits on a latch, calling check() every 200 ms
     * so a cancel or timeout ends the wait. An exception from work is rethrown on the worker.
     */
    private static void onMain(final Attempt attempt, final MainWork work) throws Exception {
        attempt.check(); final CountDownLatch latch = new CountDownLatch(1); final Exception[] failure = new Exception[1];
        MAIN.post(new Runnable() { @Override public void run() {
            // Checks again on the main thread, because the attempt may have been cancelled or its
            // activity destroyed while the runnable was queued.
            try { attempt.check(); Activity activity = attempt.owner.get();
                if (!alive(activity)) throw new IOException("OWNER_GONE");
                work.run(activity); } catch (Exception e) { failure[0] = e; } finally { latch.countDown(); }
        }});
        while (!latch.await(200L, TimeUnit.MILLISECONDS)) attempt.check();
        if (failure[0] != null) throw failure[0];
    }

    private static void start(Activity activity, Work work, String title, String message) {
        start(activity, work, title, message, false);
    }

    /**
     * Ignores a dead activity and cancels any unfinished previous attempt before making this one
     * current. It shows a non-cancelable dialog whose Back button ends the attempt as cancelled,
     * posts the timeout, and queues the work on WORKER.
     */
    private static void start(final Activity activity, Work work, String title, String message,
            boolean keepOwner) {
        if (!alive(activity)) return; Attempt previous = current; if (previous != null && !previous.finished) previous.cancel();
        final Attempt attempt = new Attempt(activity, work); attempt.keepOwner = keepOwner; current = attempt;
        try { attempt.dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setNegativeButton("Voltar", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) { attempt.cancel(); finish(attempt, false, true); }})
                .create(); attempt.dialog.setCancelable(false); attempt.dialog.setCanceledOnTouchOutside(false); attempt.dialog.show(); }
        catch (Exception e) { attempt.cancel(); return; }
        // The timeout ends the attempt as a failure, not a cancellation, so the failure dialog
        // with retry is shown.
        attempt.timeout = new Runnable() { @Override public void run() { if (!attempt.finished) { attempt.cancel(); finish(attempt, false, false); } } };
        MAIN.postDelayed(attempt.timeout, BUDGET);
        WORKER.execute(new Runnable() { @Override public void run() {
            // Only PROFILE_CONFLICT, OPERATION_BUSY, SETUP_REQUIRED and whole messages of EDIT_
            // followed by 1 to 64 uppercase letters or underscores are kept. For example,
            // EDIT_LOCAL_PLAN_MISSING is kept and CANCELLED leaves errorCode empty.
            boolean ok; try { attempt.work.run(attempt); ok = true; } catch (Exception e) { String code = e.getMessage();
                if ("PROFILE_CONFLICT".equals(code) || "OPERATION_BUSY".equals(code)
                        || "SETUP_REQUIRED".equals(code)
                        || (code != null && code.matches("EDIT_[A-Z_]{1,64}")))
                    attempt.errorCode = code; ok = false; }
            final boolean result = ok; MAIN.post(new Runnable() { @Override public void run() { finish(attempt, result, false); } });
        }});
    }

    /**
     * Runs once per attempt: it removes the timeout and dismisses the dialog, but only the current
     * attempt reports. A superseded attempt ends silently.
     */
    private static void finish(Attempt attempt, boolean success, boolean cancelled) {
        if (attempt.finished) return; attempt.finished = true; if (attempt.timeout != null) MAIN.removeCallbacks(attempt.timeout);
        if (attempt.dialog != null) try { attempt.dialog.dismiss(); } catch (Exception ignored) { }
        if (current != attempt) return; current = null; Activity activity = attempt.owner.get();
        if (!alive(activity) || success) return;
        // A user cancel finishes the activity unless keepOwner is set, and shows no failure
        // dialog.
        if (cancelled) { if (!attempt.keepOwner) activity.finish(); return; }
        // Messages are chained so that an EDIT_ code wins over SETUP_REQUIRED, which wins over
        // OPERATION_BUSY, which wins over the conflict or generic text.
        String generic = "PROFILE_CONFLICT".equals(attempt.errorCode)
                ? "Esse acesso ainda não pôde ser confirmado. O perfil salvo no aparelho foi "
                + "mantido. Volte e confira os dados antes de tentar novamente."
                : "Não foi possível confirmar agora. Seus dados foram mantidos. Tente novamente para concluir.";
        String busy = "OPERATION_BUSY".equals(attempt.errorCode)
                ? "Há uma alteração anterior aguardando confirmação. Abra o aplicativo novamente "
                + "para concluir essa alteração antes de salvar outro acesso."
                : generic;
        String setup = "SETUP_REQUIRED".equals(attempt.errorCode)
                ? "Conclua a preparação inicial do aplicativo antes de salvar esse acesso. Seus "
                + "dados foram mantidos."
                : busy;
        String editFailure = attempt.errorCode.startsWith("EDIT_")
                ? "Essa alteração ainda não pôde ser confirmada. O perfil e seu rascunho foram "
                + "mantidos. Conclua a abertura do perfil ou reabra a edição para conferir os dados."
                : setup;
        // The failed work itself is offered as the retry, run in a new Attempt.
        controlledFailure(activity, attempt.work, editFailure, attempt.keepOwner);
    }

    private static void controlledFailure(final Activity activity, final Work retry, String message) {
        controlledFailure(activity, retry, message, false);
    }

    /**
     * Hides the activity's image_loader view when it has one, then shows a non-cancelable dialog.
     * Retry restarts the given work; without work, the main activity gets a retry that calls
     * getUserInfoModel.
     */
    private static void controlledFailure(final Activity activity, final Work retry, String message,
            boolean keepOwner) {
        if (!alive(activity)) return;
        try { ((View) activity.getClass().getField("image_loader").get(activity)).setVisibility(View.GONE); }
        catch (Exception ignored) { }
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity).setTitle("Conexão pendente")
                    .setMessage(message).setNegativeButton("Voltar", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) { if (!keepOwner) activity.finish(); }});
            if (retry != null) dialog.setPositiveButton("Tentar novamente", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface di, int which) {
                    start(activity, retry, "Confirmando acesso", "Aguarde um momento.", keepOwner);
                }});
            else if (activity.getClass().getName().equals("com.milerix.ultra.MainActivity"))
                dialog.setPositiveButton("Tentar novamente", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface di, int which) {
                        try { Method load = activity.getClass().getDeclaredMethod("getUserInfoModel"); load.setAccessible(true); load.invoke(activity); }
                        catch (Exception e) { controlledFailure(activity, null, "A conexão ainda não está disponível. Tente novamente em instantes."); }
                    }});
            dialog.setCancelable(false).show();
        } catch (Exception ignored) { }
    }

    /**
     * Blocks editing of an existing list entry, meaning playlist_position is zero or more. It
     * shows the notice when an activity is available, dismisses the fragment, and returns true
     * even without an activity. prepareManualEdit and stageManualEdit return early when this is
     * true.
     */
    public static boolean blockListEditFragment(Object frag) {
        if (frag instanceof AddPlaylistDlgFragment) {
            AddPlaylistDlgFragment dialog = (AddPlaylistDlgFragment) frag;
            if (dialog.playlist_position >= 0) {
                FragmentActivity activity = dialog.getActivity();
                if (activity != null) {
                    showListEditBlocked(activity);
                    dialog.dismissAllowingStateLoss();
                }
                return true;
            }
        }
        return false;
    }

    public static void showListEditBlocked(Activity activity) {
        // Skips the notice for a null or finishing activity; the dialog has a single button that
        // only closes it.
        if (activity == null || activity.isFinishing()) return;
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle("Alterar lista");
        dialog.setMessage("A edição de listas está bloqueada no aplicativo. Para alterar este acesso, "
                + "exclua a lista antiga e adicione uma nova.");
        dialog.setPositiveButton("Entendi", null);
        dialog.show();
    }
}
