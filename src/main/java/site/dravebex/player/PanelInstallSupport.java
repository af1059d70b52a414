/*
 * Gates opening the panel on a one-time cleanup of the device's remote playlists for each
 * installation. beforePanel checks the account's address against the saved one and loads the
 * locally saved profile. If the journal already records done for this installation and address, it
 * merges and continues at once. Otherwise it shows a dialog, posts a timeout and runs
 * PanelCleanupEngine on a worker thread under a global lock, then posts the result to finish on
 * the main thread. The static current Attempt marks the live run, and its check aborts the engine
 * when it is cancelled or superseded, the activity dies, the thread is interrupted or the deadline
 * passes.
 */
package site.dravebex.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Prepares a fresh install before the panel is opened. */
public final class PanelInstallSupport {
    private PanelInstallSupport() {
    }

    /**
     * Shared by the main-thread timeout and the Attempt deadline that check enforces.
     */
    private static final long DEADLINE_MS = 90000L;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Serializes engine runs, so a new worker waits until a superseded one has left the journal.
     */
    private static final Object WRITES = new Object();
    /**
     * Volatile because the worker reads it in check while the main thread replaces it.
     */
    private static volatile Attempt current;

    /**
     * isDestroyed is looked up by reflection; if the method is absent the activity counts as
     * alive, and any other reflection error counts as not alive.
     */
    private static boolean alive(Activity activity) {
        if (activity == null || activity.isFinishing()) return false;
        try {
            Method destroyed = Activity.class.getMethod("isDestroyed");
            return !Boolean.TRUE.equals(destroyed.invoke(activity));
        } catch (NoSuchMethodException expected) {
            return true;
        } catch (Exception failClosed) {
            return false;
        }
    }

    /**
     * The first install time, as a decimal string, keys the journal; it matches the all-digits
     * rule of PanelInstallJournal.save.
     */
    private static String installation(Context context) throws Exception {
        long firstInstall = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        if (firstInstall <= 0L) throw new IOException("A instalação não pôde ser confirmada.");
        return String.valueOf(firstInstall);
    }

    /**
     * Uses the no-backup files directory, which Android excludes from backup; older builds
     * construct the equivalent path under the data directory.
     */
    private static PanelInstallJournal journal(Context context) {
        final File directory = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? context.getNoBackupFilesDir()
                : new File(context.getApplicationInfo().dataDir, "no_backup");
        return new PanelInstallJournal(directory, new PanelInstallJournal.DirectorySync() {
            @Override
            public void sync(File value) throws Exception {
                // android.system.Os methods are static, so target stays null; the libcore fallback
                // needs the Libcore.os instance as target.
                Class<?> os;
                Object target = null;
                try {
                    os = Class.forName("android.system.Os");
                } catch (ClassNotFoundException unavailable) {
                    os = Class.forName("libcore.io.Os");
                    Field field = Class.forName("libcore.io.Libcore").getField("os");
                    target = field.get(null);
                }
                Object descriptor = null;
                try {
                    // Opens the directory read-only (flags 0) and fsyncs it so the marker's rename
                    // reaches storage.
                    descriptor = os.getMethod("open", String.class, int.class, int.class)
                            .invoke(target, value.getAbsolutePath(), 0, 0);
                    os.getMethod("fsync", FileDescriptor.class)
                            .invoke(target, descriptor);
                } finally {
                    // The descriptor is closed even when fsync throws.
                    if (descriptor != null) {
                        os.getMethod("close", FileDescriptor.class)
                                .invoke(target, descriptor);
                    }
                }
            }
        });
    }

    /**
     * Returns "" when nothing is saved or the saved value is not a valid address.
     */
    private static String savedMac(Context context) {
        return PanelCleanupEngine.normalizeMac(
                context.getSharedPreferences("PREF", Activity.MODE_PRIVATE)
                        .getString("mac_address", ""));
    }

    /**
     * True only for a DONE record matching both the current installation and this address; a
     * damaged journal makes read throw.
     */
    private static boolean done(Context context, String mac) throws Exception {
        if (mac.isEmpty()) {
            return false;
        }
        PanelCleanupEngine.Entry entry = journal(context).read();
        return entry != null && entry.done
                && installation(context).equals(entry.installation)
                && mac.equals(entry.mac);
    }

    /**
     * Any failure before the worker starts, including a reflection error on the account, goes to
     * failure and nothing else runs.
     */
    public static void beforePanel(final Activity activity, final Object account, String expectedMac) {
        if (!alive(activity)) return;
        final Context context = activity.getApplicationContext();
        final String mac;
        final List localRows;
        try {
            String rawMac = (String) account.getClass().getMethod("getMac_address").invoke(account);
            mac = PanelCleanupEngine.normalizeMac(rawMac);
            String saved = savedMac(context);
            // A differing saved address blocks; an empty saved address allows any valid one.
            if (mac.isEmpty() || (!saved.isEmpty() && !mac.equals(saved))) {
                throw new IOException("A identificação deste aparelho não foi confirmada.");
            }
            // Loaded before the journal check so a saved profile for another address fails early.
            localRows = localRows(context, account.getClass(), mac);
            if (done(context, mac)) {
                // Fast path: the account's own result list is merged with local profiles.
                prepareAccount(account, localRows, false);
                continueAccount(activity, account);
                return;
            }
        } catch (Exception unavailable) {
            failure(activity);
            return;
        }

        // A live attempt for the same activity is left running; any other unfinished attempt is
        // cancelled before a new one replaces it.
        final Attempt running = current;
        if (running != null && !running.completed
                && running.owner.get() == activity && !running.cancelled) return;
        if (running != null && !running.completed) running.cancel();
        final Attempt attempt = new Attempt(activity);
        current = attempt;
        loader(activity, false);
        attempt.dialog = new AlertDialog.Builder(activity)
                .setTitle("Preparando o aplicativo")
                .setMessage("Estamos preparando seu aparelho para o primeiro acesso. Aguarde um momento.")
                .setNegativeButton("Voltar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        attempt.cancel();
                        activity.finish();
                    }
                })
                .create();
        // Back presses and outside touches cannot dismiss the dialog.
        attempt.dialog.setCancelable(false);
        attempt.dialog.setCanceledOnTouchOutside(false);
        attempt.dialog.show();
        // Only acts if this attempt is still current and unfinished; a null result makes finish
        // call failure.
        attempt.timeout = new Runnable() {
            @Override
            public void run() {
                if (current == attempt && !attempt.completed) {
                    attempt.cancel();
                    finish(attempt, null);
                }
            }
        };
        MAIN.postDelayed(attempt.timeout, DEADLINE_MS);
        attempt.worker = new Thread(new Runnable() {
            @Override
            public void run() {
                Object result = null;
                try {
                    synchronized (WRITES) {
                        attempt.check();
                        PanelCanonicalApi remote = new PanelCanonicalApi(context, attempt);
                        // Published so cancel can abort this client's requests.
                        attempt.api = remote;
                        PanelCleanupEngine.run(installation(context), mac, journal(context),
                                remote, attempt);
                        // After cleanup, the result list becomes exactly the local profiles.
                        result = remote.latestAccount == null ? account : remote.latestAccount;
                        prepareAccount(result, localRows, true);
                        // A cancel that arrives during preparation still discards the result.
                        attempt.check();
                    }
                } catch (Exception ignored) {
                    result = null;
                }
                final Object reference = result;
                // Posted so dialog and activity work happen on the main thread.
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        finish(attempt, reference);
                    }
                });
            }
        }, "DRAVEBEXPanelSetup");
        attempt.worker.start();
    }

    /**
     * With completeRemoteSnapshot false, merges local profiles with the account's current result
     * through ProfileSupport.merge, then gives each merged profile whose identity matches a local
     * one that local id. With true, the result is set to a copy of the local profiles alone.
     */
    private static void prepareAccount(
            Object account,
            List<Object> localProfiles,
            boolean completeRemoteSnapshot) throws Exception {
        List<Object> merged = new ArrayList<Object>(localProfiles);
        if (!completeRemoteSnapshot) {
            Object remoteValue = account.getClass().getMethod("getResult").invoke(account);
            List<Object> remote = remoteValue instanceof List
                    ? (List<Object>) remoteValue : new ArrayList<Object>();
            Class<?> profile = Class.forName("site.dravebex.player.ProfileSupport");
            Method identity = profile.getMethod("identity", Object.class);
            Map<String, String> knownIds = new HashMap<String, String>();
            // If two local profiles share an identity, the later one's id wins.
            for (Object local : localProfiles) {
                knownIds.put((String) identity.invoke(null, local),
                        (String) local.getClass().getMethod("getId").invoke(local));
            }
            merged = (List<Object>) profile.getMethod("merge", List.class, List.class)
                    .invoke(null, localProfiles, remote);
            for (Object profileValue : merged) {
                String identityKey = (String) identity.invoke(null, profileValue);
                String existingId = knownIds.get(identityKey);
                if (existingId != null && !existingId.isEmpty()) {
                    profileValue.getClass().getMethod("setId", String.class)
                            .invoke(profileValue, existingId);
                }
            }
        }
        account.getClass().getMethod("setResult", List.class).invoke(account, merged);
    }

    /**
     * Decodes the saved APP_INFO_MODEL JSON with Gson into the account's class; an empty
     * preference yields an empty list, while a null decode or a different address throws.
     */
    private static List<Object> localRows(Context context, Class<?> model, String mac)
            throws Exception {
        String encoded = context.getSharedPreferences("PREF", Activity.MODE_PRIVATE)
                .getString("APP_INFO_MODEL", "");
        List<Object> rows = new ArrayList<Object>();
        if (encoded == null || encoded.trim().isEmpty()) return rows;
        Class<?> gsonClass = Class.forName("com.google.gson.Gson");
        Object gson = gsonClass.getConstructor().newInstance();
        Object local = gsonClass.getMethod("fromJson", String.class, Class.class)
                .invoke(gson, encoded, model);
        if (local == null || !mac.equals(PanelCleanupEngine.normalizeMac(
                (String) model.getMethod("getMac_address").invoke(local)))) {
            throw new IOException("O perfil salvo pertence a outra identificação.");
        }
        Object value = model.getMethod("getResult").invoke(local);
        if (value instanceof List) rows.addAll((List<Object>) value);
        return rows;
    }

    /**
     * completed makes this run once; timeout and dialog are cleared even for a superseded attempt.
     */
    private static void finish(Attempt attempt, Object account) {
        if (attempt.completed) return;
        attempt.completed = true;
        MAIN.removeCallbacks(attempt.timeout);
        if (attempt.dialog != null) {
            try {
                attempt.dialog.dismiss();
            } catch (Exception ignored) {
            }
            attempt.dialog = null;
        }
        // A superseded attempt stops here and leaves the newer attempt's state and UI alone.
        if (current != attempt) return;
        current = null;
        Activity activity = attempt.owner.get();
        if (!alive(activity)) return;
        if (account == null || attempt.cancelled) {
            failure(activity);
            return;
        }
        try {
            continueAccount(activity, account);
        } catch (Exception unavailable) {
            failure(activity);
        }
    }

    /**
     * getDeclaredMethod finds only methods declared on the activity's own class, and the parameter
     * type must equal the account's runtime class.
     */
    private static void continueAccount(Activity activity, Object account) throws Exception {
        Method method = activity.getClass().getDeclaredMethod(
                "dravebexContinuePanel", account.getClass());
        method.setAccessible(true);
        method.invoke(activity, account);
    }

    /**
     * Toggles the activity's public image_loader view; a missing field or view is ignored.
     */
    private static void loader(Activity activity, boolean visible) {
        try {
            Field field = activity.getClass().getField("image_loader");
            ((View) field.get(activity)).setVisibility(visible ? View.VISIBLE : View.GONE);
        } catch (Exception ignored) {
        }
    }

    /**
     * Delegates to StartupSupport.failed; if that cannot be invoked, hides the loader and finishes
     * the activity.
     */
    private static void failure(Activity activity) {
        try {
            Class<?> gate = Class.forName("site.dravebex.player.StartupSupport");
            gate.getMethod("failed", Activity.class).invoke(null, activity);
        } catch (Exception unavailable) {
            loader(activity, false);
            if (!activity.isFinishing()) activity.finish();
        }
    }

    /**
     * Returns true after calling failure when the saved address has no matching done record or the
     * check throws; false lets the caller proceed.
     */
    public static boolean blockSaved(Activity activity) {
        try {
            if (!done(activity, savedMac(activity))) {
                failure(activity);
                return true;
            }
        } catch (Exception unavailable) {
            failure(activity);
            return true;
        }
        return false;
    }

    /**
     * The address must equal the saved one and have a done record; any error gives false.
     */
    public static boolean isPrepared(Context context, String mac) {
        try {
            String normalized = PanelCleanupEngine.normalizeMac(mac);
            return normalized.equals(savedMac(context)) && done(context, normalized);
        } catch (Exception unavailable) {
            return false;
        }
    }

    private static final class Attempt implements PanelCleanupEngine.Control {
        final WeakReference<Activity> owner;
        /**
         * Fixed at construction, so check enforces the same 90 seconds on the worker independently
         * of the main-thread timeout.
         */
        final long deadline = SystemClock.elapsedRealtime() + DEADLINE_MS;
        AlertDialog dialog;
        Runnable timeout;
        Thread worker;
        volatile PanelCanonicalApi api;
        volatile boolean cancelled;
        volatile boolean completed;

        Attempt(Activity activity) {
            owner = new WeakReference<Activity>(activity);
        }

        @Override
        public void check() throws IOException {
            if (cancelled
                    || current != this
                    || !alive(owner.get())
                    || Thread.currentThread().isInterrupted()
                    || SystemClock.elapsedRealtime() >= deadline) {
                throw new IOException("A preparação foi interrompida. Tente novamente para concluir.");
            }
        }

        /**
         * Progress reports from the engine are not used.
         */
        @Override
        public void progress(int removedLists) {
        }

        /**
         * Null checks let this run before worker or api are set; the flag alone makes the next
         * check throw.
         */
        void cancel() {
            cancelled = true;
            if (worker != null) worker.interrupt();
            PanelCanonicalApi remote = api;
            if (remote != null) remote.cancel();
        }
    }
}
