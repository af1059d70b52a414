/*
 * Static helpers that send playback from the host app's activities to a separate modern player
 * activity and a live-playback helper, and read or write the host's state by reflection on classes
 * loaded by name. Launching goes through tryLaunch, which builds an intent of prefixed extras,
 * including a copy of the current intent marked to skip, starts the modern activity and finishes
 * the caller. Progress saving and resuming depend on a profile key placed in that intent and
 * checked again before each read or write. Live and cast-transfer calls are routed to the modern
 * activity or, once liveLoaded is set, to the live helper; most cast-transfer methods need the
 * main thread. Shared state is the liveLoaded flag and the "PREF" shared preferences.
 */
package com.dravebex.modern;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.media3.common.C;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import site.dravebex.player.OpenStateBridge;

public final class DravebexModernBridge {
    /**
     * PREFIX namespaces every extra this class writes or reads, including the skip flag; ACTIVITY
     * is compared against getClass().getName() strings, so it must match the modern player's exact
     * class name.
     */
    public static final String PREFIX = "dravebex.modern.", ACTIVITY = "com.dravebex.modern.DravebexModernPlayerActivity";
    /**
     * Set only by dravebexOpenOriginal_tryPlayLive and never cleared in this class, so once live
     * playback has been tried, live(), prepareCastTransfer and restoreCastTransfer keep reaching
     * the live helper for the rest of the process.
     */
    private static boolean liveLoaded;

    private DravebexModernBridge() {}
    /**
     * Passing false to Class.forName checks that the cast helper class exists without running its
     * static initializer; a LinkageError counts as unavailable too.
     */
    public static boolean isCastAvailable() {
        try {
            Class.forName("com.milerix.ultra.utils.DalGoogleCast", false,
                    DravebexModernBridge.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
    /**
     * Only a relaunch that carries the skip flag and a resume extra gets the stored value; the
     * extra is removed, so a second call returns the caller's position. Example: skip true, resume
     * 90000 gives 90000 once, then the position passed in; a negative resume becomes 0.
     */
    public static long consumeLegacyPosition(Activity activity, long position) {
        Intent intent = activity.getIntent();
        if (intent.getBooleanExtra(PREFIX + "skip", false) && intent.hasExtra(PREFIX + "resume")) {
            long resume = intent.getLongExtra(PREFIX + "resume", position);
            intent.removeExtra(PREFIX + "resume"); return Math.max(0L, resume);
        } return position;
    }
    /**
     * The result depends only on the intent and the given position.
     */
    public static long normalizeLegacyPosition(Activity activity, String url, long position) {
        return consumeLegacyPosition(activity, position);
    }
    public static boolean showPlayerChoice(Activity activity) {
        // Returns false without a dialog when the activity is finishing or when the preferences
        // helper cannot be built or read.
        if (activity.isFinishing()) return false;
        try {
            Object prefs = prefs(activity);
            // A stored value of 0 covers both the first and second choices, told apart by the
            // enabled flag; any other stored value sits one place further down the list.
            int set = ((Number) call(prefs, "getSharedPreferenceExternalPlayer")).intValue();
            boolean modern = set == 0 && activity.getSharedPreferences("PREF", Activity.MODE_PRIVATE)
                    .getBoolean("dravebex_modern_player_enabled", true);
            // Example: stored 0 with the flag true selects 0, stored 0 with the flag false selects
            // 1, stored 1 selects 2 and stored 2 selects 3.
            int checked = set == 0 ? (modern ? 0 : 1) : set + 1;
            String[] options = {"Automático (recomendado)", "Compatível", "VLC", "MX Player"};
            new AlertDialog.Builder(activity).setTitle("Player de reprodução")
                    .setSingleChoiceItems(options, checked, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Reverses the mapping above: choice 0 stores 0 with the flag
                                // true, choice 1 stores 0 with the flag false, choice 2 stores 1
                                // and choice 3 stores 2.
                                boolean useModern = which == 0; int wire = !useModern ? which <= 1 ? 0 : which - 1 : 0;
                                invoke(prefs, "setSharedPreferenceExternalPlayer", new Class[] { int.class }, wire);
                                activity.getSharedPreferences("PREF", Activity.MODE_PRIVATE).edit()
                                        .putBoolean("dravebex_modern_player_enabled", useModern).apply();
                            } catch (Exception ignored) {}
                            // Runs even when saving threw, so a failed write still closes the
                            // dialog without telling the user.
                            dialog.dismiss();
                        }
                    }).setNegativeButton("Fechar", null).show(); return true;
        } catch (Exception ignored) { return false; }
    }
    public static boolean dravebexOpenOriginal_tryLaunch(Activity activity, String uri, long legacyPosition) {
        // A blank uri, a disabled modern player or an intent already marked to skip all return
        // false, so the caller plays with its own player; the skip check keeps a fallback relaunch
        // from bouncing back here.
        if (activity.isFinishing() || uri == null || uri.trim().isEmpty()) return false;
        if (!activity.getSharedPreferences("PREF", Activity.MODE_PRIVATE).getBoolean("dravebex_modern_player_enabled", true)
                || activity.getIntent().getBooleanExtra(PREFIX + "skip", false)) return false;
        try {
            Intent modern = new Intent().setClassName(activity.getPackageName(), ACTIVITY);
            // The fallback copies the whole current intent and targets this same activity class;
            // its skip flag makes the next call to this method return false, so the legacy player
            // runs.
            Intent fallback = new Intent(activity.getIntent()).setClassName(activity.getPackageName(), activity.getClass().getName());
            fallback.putExtra(PREFIX + "skip", true);
            modern.putExtra(PREFIX + "fallback", fallback).putExtra(PREFIX + "uri", uri)
                    .putExtra(PREFIX + "position", Math.max(0L, legacyPosition));
            Object prefs = prefs(activity);
            // The profile key stored here is what sameProfile later compares, so save and resume
            // do nothing if the active profile changes after launch.
            modern.putExtra(PREFIX + "profile", profile(activity, prefs))
                    .putExtra(PREFIX + "redirects", bool(call(prefs, "getSharedPreferenceIsProtocol")))
                    .putExtra(PREFIX + "subtitles", bool(call(prefs, "getSharedPreferenceSubtitleEnable")));
            // Series versus movie is chosen only by whether the activity's class name contains
            // "Series".
            boolean series = activity.getClass().getName().contains("Series");
            // optionalField yields null for a missing public field, which text turns into "" and
            // intValue into 0, so absent metadata never stops the launch.
            modern.putExtra(PREFIX + "kind", series ? "series" : "movie")
                    .putExtra(PREFIX + "tmdb", text(optionalField(activity, "tmdb_id")))
                    .putExtra(PREFIX + "title", text(optionalField(activity, series ? "name" : "movie_name")))
                    .putExtra(PREFIX + "movie", text(optionalField(activity, "movie_name")));
            if (series) {
                String seriesName = text(optionalField(activity, "series_name")), season = text(optionalField(activity, "season_name"));
                modern.putExtra(PREFIX + "series", seriesName).putExtra(PREFIX + "season", season)
                        .putExtra(PREFIX + "seasonPosition", intValue(optionalField(activity, "season_pos")))
                        .putExtra(PREFIX + "index", intValue(optionalField(activity, "episode_position")));
                // Unlike the fields above, this list is required: a missing field, or a null list
                // hitting the loop, throws and is caught below, so nothing is launched.
                List<?> source = (List<?>) field(activity, "episodeModels");
                ArrayList<String> urls = new ArrayList<>(), titles = new ArrayList<>(), keys = new ArrayList<>();
                // With the M3U flag each episode's own URL is used; otherwise the URL is built by
                // a static helper from the server URL, username, password, episode id and
                // container extension.
                boolean m3u = bool(call(prefs, "getSharedPreferenceISM3U"));
                for (Object episode : source) {
                    String title = text(call(episode, "getTitle")), url = m3u ? text(call(episode, "getUrl"))
                            : text(Class.forName("com.milerix.ultra.helper.GetSharedInfo")
                            .getMethod("getEpisodeUrl", String.class, String.class, String.class, String.class, String.class)
                            .invoke(null, call(prefs, "getSharedPreferenceServerUrl"), call(prefs, "getSharedPreferenceUsername"),
                            call(prefs, "getSharedPreferencePassword"), call(episode, "getId"), call(episode, "getContainer_extension")));
                    // Keys are joined with no separator and must equal the names save and resume
                    // look up. Example: series "A", season "S1", title "E2" give "AS1E2".
                    urls.add(url); titles.add(title); keys.add(seriesName + season + title);
                }
                modern.putStringArrayListExtra(PREFIX + "urls", urls).putStringArrayListExtra(PREFIX + "titles", titles)
                        .putStringArrayListExtra(PREFIX + "keys", keys);
            }
            // Both names are checked in order, so when both bundles exist the one under
            // http_headers replaces the first in the single prefixed extra.
            for (String name : new String[] { "headers", "http_headers" }) {
                Bundle headers = activity.getIntent().getBundleExtra(name);
                if (headers != null) modern.putExtra(PREFIX + "headers", headers);
            }
            // Only non-null values are copied, each under its prefixed name.
            for (String name : new String[] { "mime_type", "mime", "user_agent", "referer" }) {
                String value = activity.getIntent().getStringExtra(name);
                if (value != null) modern.putExtra(PREFIX + name, value);
            }
            // The caller finishes only after startActivity returns; any exception or LinkageError
            // earlier returns false with nothing launched.
            activity.startActivity(modern); activity.finish(); return true;
        } catch (Exception | LinkageError ignored) { return false; }
    }
    public static boolean dravebexOpenOriginal_tryPlayLive(Activity activity, String uri) {
        if (!modernEnabled(activity)) return false;
        // Set before the call so live() forwards it; it stays set even if play returns false.
        liveLoaded = true;
        // Only a Boolean.TRUE result counts as handled; null from a disabled or failed live helper
        // means false.
        return Boolean.TRUE.equals(live("play", new Class[] { Activity.class, String.class }, activity, uri));
    }
    /**
     * Every forwarder here returns null or false until liveLoaded is set, because live() checks it
     * first.
     */
    public static void releaseLive(Activity activity) { live("release", new Class[] { Activity.class }, activity); }
    public static boolean handleLiveClick(Activity activity, View view) {
        return Boolean.TRUE.equals(live("click", new Class[] { Activity.class, View.class }, activity, view));
    }
    public static boolean handleLiveKey(Activity activity, KeyEvent event) {
        return Boolean.TRUE.equals(live("key", new Class[] { Activity.class, KeyEvent.class }, activity, event));
    }
    public static boolean handleLiveControls(Activity activity) {
        return Boolean.TRUE.equals(live("controls", new Class[] { Activity.class }, activity));
    }
    public static void observeLiveTouch(Activity activity, MotionEvent event) {
        live("touch", new Class[] { Activity.class, MotionEvent.class }, activity, event);
    }
    public static boolean showLiveAudio(Activity activity) {
        // The Media3 track-type constant tells the shared "tracks" method to show audio tracks;
        // the subtitle variant passes the text type.
        return Boolean.TRUE.equals(live("tracks", new Class[] { Activity.class, int.class }, activity, C.TRACK_TYPE_AUDIO));
    }
    public static boolean showLiveSubtitles(Activity activity) {
        return Boolean.TRUE.equals(live("tracks", new Class[] { Activity.class, int.class }, activity, C.TRACK_TYPE_TEXT));
    }
    public static void suspendLiveForCast(final Activity activity) {
        // Off the main thread the call reposts itself to the UI thread and returns at once, so the
        // suspension happens later, not before this returns.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread(new Runnable() { public void run() { suspendLiveForCast(activity); } });
            return;
        }
        live("suspendForCast", new Class[] { Activity.class }, activity);
    }
    public static void resumeLiveAfterCast(Activity activity) {
        // Unlike the suspend call, this does not hop to the main thread, so callers control the
        // thread.
        live("resumeAfterCast", new Class[] { Activity.class }, activity);
    }
    public static Bundle snapshotCastPlayback(Activity activity, String uri) throws Exception {
        // Throws rather than posting, because the snapshot must be returned to the caller
        // synchronously.
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("Main thread required");
        // Any other activity, or null, gets a bundle with supported false instead of null.
        if (activity == null || !ACTIVITY.equals(activity.getClass().getName())) {
            Bundle unsupported = new Bundle(); unsupported.putBoolean("supported", false); return unsupported;
        }
        // Exceptions thrown inside the activity's method reach the caller wrapped in
        // InvocationTargetException.
        return (Bundle) activity.getClass().getMethod("snapshotCastPlayback", String.class).invoke(activity, uri);
    }
    public static Bundle prepareCastTransfer(Activity activity) throws Exception {
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("Transfer requires main thread");
        // Order: the modern activity first, then the live helper if loaded and it returns
        // non-null, then the field scan below.
        if (ACTIVITY.equals(activity.getClass().getName()))
            return (Bundle) activity.getClass().getMethod("prepareCastTransfer").invoke(activity);
        if (liveLoaded) {
            Bundle live = (Bundle) Class.forName("com.dravebex.modern.DravebexModernLive")
                    .getMethod("prepareCastTransfer", Activity.class).invoke(null, activity);
            if (live != null) return live;
        }
        boolean source = false;
        // getDeclaredField sees only one class, so the loop walks superclasses; finding a field
        // named player marks an activity that plays but cannot hand over state.
        for (Class<?> type = activity.getClass(); type != null; type = type.getSuperclass()) {
            try { type.getDeclaredField("player"); source = true; break; }
            catch (NoSuchFieldException ignored) {}
        }
        // The unsupported bundle tells the caller a player exists but cannot transfer; null means
        // no known player at all.
        if (source) {
            Bundle unsupported = new Bundle();
            unsupported.putBoolean("prepared", false); unsupported.putBoolean("unsupported", true); return unsupported;
        }
        return null;
    }
    public static void restoreCastTransfer(final Activity activity, final Bundle transfer) {
        // Only bundles flagged prepared, as made by transferBundle or the routed prepare calls,
        // are acted on.
        if (transfer == null || !transfer.getBoolean("prepared", false)) return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // A shallow copy is posted, so later top-level changes to the caller's bundle do not
            // affect the restore run on the UI thread.
            final Bundle copy = new Bundle(transfer); activity.runOnUiThread(new Runnable() {
                public void run() { restoreCastTransfer(activity, copy); }
            }); return;
        }
        // Failures inside the restore are swallowed, so callers get no signal that it failed.
        try {
            if (ACTIVITY.equals(activity.getClass().getName()))
                activity.getClass().getMethod("restoreCastTransfer", Bundle.class).invoke(activity, transfer);
            else if (liveLoaded) Class.forName("com.dravebex.modern.DravebexModernLive")
                    .getMethod("restoreCastTransfer", Activity.class, Bundle.class).invoke(null, activity, transfer);
        } catch (Exception ignored) {}
    }
    /**
     * Produces the prepared bundle shape that restoreCastTransfer accepts; each key carries one
     * ticket field.
     */
    static Bundle transferBundle(DravebexCastTransfer.Ticket ticket) {
        Bundle transfer = new Bundle();
        transfer.putBoolean("prepared", true);
        transfer.putBoolean("unsupported", false);
        transfer.putLong("position", ticket.position);
        transfer.putBoolean("play_when_ready", ticket.playing);
        transfer.putBoolean("previously_casting", ticket.casting);
        transfer.putString("session_token", ticket.session);
        transfer.putString("transfer_token", ticket.token);
        transfer.putString("content_uri", ticket.uri);
        transfer.putInt("content_index", ticket.index);
        transfer.putString("profile_key", ticket.profile);
        return transfer;
    }
    public static void resumeAfterCast(final Activity activity, final long remotePositionMs) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread(new Runnable() {
                public void run() { resumeAfterCast(activity, remotePositionMs); }
            });
            return;
        }
        // Only the modern activity receives the remote position; every other activity goes to the
        // live resume call, which is given no position.
        if (ACTIVITY.equals(activity.getClass().getName())) {
            try {
                activity.getClass().getMethod("resumeAfterCast", long.class).invoke(activity, remotePositionMs);
            } catch (Exception ignored) {}
        } else {
            resumeLiveAfterCast(activity);
        }
    }
    static boolean stopAndResumeCast(Activity activity) {
        try {
            // All cast-helper calls below return false on a missing class, missing method or
            // thrown exception, and true only for a Boolean.TRUE result.
            return Boolean.TRUE.equals(Class.forName("com.milerix.ultra.utils.DalGoogleCast")
                    .getMethod("stopAndResume", Activity.class).invoke(null, activity));
        } catch (Exception | LinkageError e) {
            return false;
        }
    }
    static boolean showCastController(Activity activity) {
        try {
            return Boolean.TRUE.equals(Class.forName("com.milerix.ultra.utils.DalGoogleCast")
                    .getMethod("showController", Activity.class).invoke(null, activity));
        } catch (Exception | LinkageError e) {
            return false;
        }
    }
    static DravebexRemotePlayback remotePlayback(Activity activity) {
        try {
            Bundle state = (Bundle) Class.forName("com.milerix.ultra.utils.DalGoogleCast")
                    .getMethod("getPlaybackSnapshot", Activity.class).invoke(null, activity);
            // A null snapshot or any failure gives the unavailable value; missing keys default to
            // false, state 0, and -1 for position and duration.
            if (state == null) return DravebexRemotePlayback.unavailable();
            return new DravebexRemotePlayback(state.getBoolean("active", false), state.getBoolean("owned", false),
                    state.getBoolean("ready", false), state.getBoolean("live", false), state.getBoolean("pending", false),
                    state.getBoolean("can_pause", false), state.getBoolean("can_resume", false), state.getBoolean("can_seek", false),
                    state.getInt("playback_state", 0), state.getLong("position", -1L), state.getLong("duration", -1L),
                    state.getBoolean("loading", false), state.getBoolean("stopping", false), state.getBoolean("lost", false));
        } catch (Exception | LinkageError e) {
            return DravebexRemotePlayback.unavailable();
        }
    }
    static boolean setRemotePaused(Activity activity, boolean paused) {
        try {
            return Boolean.TRUE.equals(Class.forName("com.milerix.ultra.utils.DalGoogleCast")
                    .getMethod("setPlaybackPaused", Activity.class, boolean.class).invoke(null, activity, paused));
        } catch (Exception | LinkageError e) {
            return false;
        }
    }
    static boolean seekRemoteTo(Activity activity, long position) {
        try {
            return Boolean.TRUE.equals(Class.forName("com.milerix.ultra.utils.DalGoogleCast")
                    .getMethod("seekPlaybackTo", Activity.class, long.class).invoke(null, activity, position));
        } catch (Exception | LinkageError e) {
            return false;
        }
    }
    /**
     * The same key, defaulting to true when absent, is written by the choice dialog and read by
     * launch.
     */
    static boolean modernEnabled(Context context) {
        return context.getSharedPreferences("PREF", Activity.MODE_PRIVATE)
                .getBoolean("dravebex_modern_player_enabled", true);
    }
    /**
     * Returns "" when the preferences helper or hashing fails; snapshotCastIdentity treats "" as
     * no identity.
     */
    static String profileKey(Context context) {
        try { return profile(context, prefs(context)); }
        catch (Exception ignored) { return ""; }
    }
    /**
     * Returns null when live playback was never started, when the method with these exact
     * parameter types is missing, or when it throws.
     */
    private static Object live(String name, Class<?>[] types, Object... values) {
        if (!liveLoaded) return null;
        try { return Class.forName("com.dravebex.modern.DravebexModernLive").getMethod(name, types).invoke(null, values); }
        catch (Exception | LinkageError ignored) { return null; }
    }

    static void dravebexOpenOriginal_save(Activity activity, Intent intent, int index, long position, long duration) {
        // Unknown or zero duration and negative positions are ignored, so no percentage is ever
        // divided by zero.
        if (duration <= 0L || position < 0L) return;
        try {
            Object prefs = prefs(activity);
            // Skips the write when the profile at launch differs from the current one, so progress
            // does not land in another profile's lists.
            if (!sameProfile(activity, intent, prefs)) { return; }
            if ("series".equals(intent.getStringExtra(PREFIX + "kind"))) {
                ArrayList<String> keys = intent.getStringArrayListExtra(PREFIX + "keys");
                if (keys == null || index < 0 || index >= keys.size()) return;
                String key = keys.get(index);
                List<?> current = (List<?>) call(prefs, "getSharedPreferenceSeriesResumeModel");
                // Works on a copy so removing entries does not change the list the helper returned
                // until it is saved back.
                List<Object> updated = new ArrayList<>(current);
                // Every entry with the same key, compared ignoring case, is removed, so at most
                // one entry per episode remains after the add below.
                for (Iterator<Object> it = updated.iterator(); it.hasNext();)
                    if (key.equalsIgnoreCase(text(call(it.next(), "getName")))) it.remove();
                // An entry is kept only past two minutes and more than 10 s before the end.
                // Example: 600000 of 1200000 is added at 50 percent; 1195000 of 1200000 is not
                // added, so the episode's entry is cleared.
                if (position > 120000L && position + 10000L < duration) {
                    Object node = Class.forName("com.milerix.ultra.models.ResumeModel").getConstructor().newInstance();
                    invoke(node, "setName", new Class[] { String.class }, key);
                    invoke(node, "setLast_position", new Class[] { long.class }, position);
                    // Capped at 99 so a saved entry never reads as fully watched.
                    invoke(node, "setPro", new Class[] { int.class }, (int) Math.min(99L, 100L * position / duration));
                    // Inserted at index 0 so the latest episode comes first.
                    updated.add(0, node);
                }
                invoke(prefs, "setSharedPreferenceSeriesResumeModel", new Class[] { List.class }, updated);
                updateRealm(activity, intent, prefs, index, position, duration, true);
            } else updateRealm(activity, intent, prefs, index, position, duration, false);
        } catch (Exception ignored) {}
    }
    // Runs the app's own Realm transaction bodies through reflection so the recent lists stay in sync.
    private static void updateRealm(final Activity activity, final Intent intent, final Object prefs, final int index, final long position, final long duration, final boolean series) throws Exception {
        // Off the main thread nothing is written to Realm or to the recent-list preferences; only
        // the series resume list above is saved.
        if (Looper.myLooper() != Looper.getMainLooper()) return;
        final Class<?> controllerType = Class.forName("com.milerix.ultra.helper.RealmController");
        Object controller = controllerType.getMethod("with").invoke(null);
        Object realm = field(controller, "realm"); final Class<?> realmType = Class.forName("io.realm.Realm");
        final Class<?> transactionType = Class.forName("io.realm.Realm$Transaction");
        // A dynamic proxy implements Realm's Transaction interface, which is loaded by name rather
        // than compiled against.
        Object transaction = Proxy.newProxyInstance(transactionType.getClassLoader(), new Class[] { transactionType }, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if ("execute".equals(method.getName())) {
                    // The profile is checked again inside the transaction, because it runs later
                    // than the check in the caller.
                    if (!sameProfile(activity, intent, prefs)) return null;
                    if (series) {
                        // Calls a private static method of the controller, looked up by its exact
                        // declared name and parameter types, passing the series name, true, the
                        // season position, the episode index and the transaction's Realm.
                        Method update = controllerType.getDeclaredMethod("lambda$addToRecentSeries$6",
                                String.class, boolean.class, int.class, int.class, realmType);
                        update.setAccessible(true);
                        update.invoke(null, text(intent.getStringExtra(PREFIX + "series")), true,
                                intent.getIntExtra(PREFIX + "seasonPosition", 0), index, args[0]);
                    } else {
                        // Movies use a 60 s end margin instead of 10 s. Example: 600000 of 1200000
                        // stores 600000 at 50 percent; 1150000 of 1200000 fails the margin and
                        // stores 0 with 0 percent.
                        boolean can = position > 120000L && position + 60000L < duration;
                        Method update = controllerType.getDeclaredMethod("lambda$addPositionToMovies$4",
                                String.class, boolean.class, long.class, int.class, String.class, realmType);
                        update.setAccessible(true);
                        update.invoke(null, text(intent.getStringExtra(PREFIX + "movie")),
                                Boolean.valueOf(can), can ? Long.valueOf(position) : Long.valueOf(0L),
                                can ? (int) Math.min(99L, position * 100L / duration) : 0,
                                text(intent.getStringExtra(PREFIX + "tmdb")), args[0]);
                    }
                    return null;
                }
                // Object methods called on the proxy get identity semantics; any other method,
                // such as toString, gets the fixed label.
                if ("hashCode".equals(method.getName())) return System.identityHashCode(proxy);
                if ("equals".equals(method.getName())) return proxy == args[0];
                return "DRAVEBEX progress transaction";
            }
        });
        // Realm.executeTransaction calls execute synchronously with the Realm as args[0].
        invoke(realm, "executeTransaction", new Class[] { transactionType }, transaction);
        // Copies the controller's updated recent list into preferences so the two stay in step,
        // again only for the same profile.
        if (sameProfile(activity, intent, prefs))
            invoke(prefs, series ? "setSharedPreferenceRecentSeriesNames" : "setSharedPreferenceResumeModel",
                    new Class[] { List.class }, call(controller, series ? "getResentSeriesNames" : "getResumeMovies"));
    }
    /**
     * Returns 0 for a different profile, missing keys, an out-of-range index, no match or any
     * failure; the first name equal ignoring case wins.
     */
    static long dravebexOpenOriginal_resume(Activity activity, Intent intent, int index) {
        try {
            Object prefs = prefs(activity);
            if (!sameProfile(activity, intent, prefs)) return 0L;
            ArrayList<String> keys = intent.getStringArrayListExtra(PREFIX + "keys");
            if (keys == null || index < 0 || index >= keys.size()) return 0L;
            for (Object item : (List<?>) call(prefs, "getSharedPreferenceSeriesResumeModel"))
                if (keys.get(index).equalsIgnoreCase(text(call(item, "getName"))))
                    return ((Number) call(item, "getLast_position")).longValue();
        } catch (Exception ignored) {}
        return 0L;
    }
    /**
     * Tries the seven-argument cast call first; if the helper lacks it, the four-argument call is
     * used, but only when no headers would be lost. Errors from the call itself reach the caller.
     */
    static void cast(Activity activity, String url, String title, long position, Bundle headers, boolean live, String mime) throws Exception {
        Class<?> cast = Class.forName("com.milerix.ultra.utils.DalGoogleCast");
        try {
            cast.getMethod("castCurrent", Activity.class, String.class, String.class,
                    long.class, Bundle.class, boolean.class, String.class)
                    .invoke(null, activity, url, title, position, headers, live, mime);
        } catch (NoSuchMethodException old) {
            if (headers != null && !headers.isEmpty()) throw new IllegalArgumentException("This Cast bridge does not support HTTP headers");
            cast.getMethod("castCurrent", Activity.class, String.class, String.class, long.class)
                    .invoke(null, activity, url, title, position);
        }
    }
    private static boolean sameProfile(Context context, Intent intent, Object prefs) throws Exception {
        // An intent without a profile extra never matches, so save and resume do nothing for it.
        String expected = intent.getStringExtra(PREFIX + "profile");
        return expected != null && expected.equals(profile(context, prefs));
    }
    /**
     * A stored materialized key wins, then the active key, then a lowercase 64-character SHA-256
     * hex of playlist position, server URL and username joined by newlines.
     */
    private static String profile(Context context, Object prefs) throws Exception {
        String materialized = context.getSharedPreferences("PREF", Context.MODE_PRIVATE)
                .getString("dravebex_materialized_profile_key", "");
        if (!materialized.isEmpty()) return materialized;
        String marker = context.getSharedPreferences("PREF", Context.MODE_PRIVATE)
                .getString("dravebex_active_profile_key", "");
        if (!marker.isEmpty()) return marker;
        String source = text(call(prefs, "getSharedPreferencePlaylistPosition")) + "\n" +
                text(call(prefs, "getSharedPreferenceServerUrl")) + "\n" +
                text(call(prefs, "getSharedPreferenceUsername"));
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.getBytes("UTF-8"));
        StringBuilder out = new StringBuilder();
        // Masking with 255 stops negative bytes from sign-extending, so each byte gives exactly
        // two hex digits.
        for (byte item : digest) out.append(String.format(Locale.US, "%02x", item & 255));
        return out.toString();
    }
    private static Object prefs(Context context) throws Exception {
        // Builds a new preferences helper on every call; none is cached.
        return Class.forName("com.milerix.ultra.helper.PreferenceHelper").getConstructor(Context.class).newInstance(context);
    }
    /**
     * getField finds only public fields, inherited ones included; optionalField turns any failure
     * into null.
     */
    private static Object field(Object host, String name) throws Exception { return host.getClass().getField(name).get(host); }
    private static Object optionalField(Object host, String name) {
        try { return field(host, name); } catch (Exception ignored) { return null; }
    }
    private static Object call(Object host, String name) throws Exception { return invoke(host, name, new Class[0]); }
    /**
     * getMethod needs a public method with exactly these parameter types, so primitive parameters
     * must be passed as int.class or long.class, not their boxed classes.
     */
    private static Object invoke(Object host, String name, Class<?>[] types, Object... values) throws Exception {
        return host.getClass().getMethod(name, types).invoke(host, values);
    }
    /**
     * Returns null on failure or when the token is not a String.
     */
    static String castOwnerToken(Activity activity) {
        try {
            Object token = Class.forName("com.dravebex.cast.CastController").getMethod("ownerToken", Activity.class).invoke(null, activity);
            return token instanceof String ? (String) token : null;
        } catch (Exception | LinkageError e) { return null; }
    }
    private static String text(Object value) { return value == null ? "" : String.valueOf(value); }
    private static int intValue(Object value) { return value instanceof Number ? ((Number) value).intValue() : 0; }
    /**
     * Only Boolean.TRUE is true; null and any other object are false.
     */
    private static boolean bool(Object value) { return Boolean.TRUE.equals(value); }
    static boolean reattachCastOwner(Activity activity, String token) {
        try {
            return Boolean.TRUE.equals(Class.forName("com.dravebex.cast.CastController")
                    .getMethod("reattachOwner", Activity.class, String.class).invoke(null, activity, token));
        } catch (Exception | LinkageError e) { return false; }
    }
    public static Bundle snapshotCastIdentity(Activity activity) {
        Bundle empty = new Bundle();
        // An empty bundle means no identity; isDestroyed exists only from API 17, so older devices
        // check finishing only.
        if (activity == null || activity.isFinishing()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) return empty;
        try {
            String selected = activity.getSharedPreferences("PREF", Context.MODE_PRIVATE)
                    .getString("dravebex_materialized_profile_key", "");
            String active = activity.getSharedPreferences("PREF", Context.MODE_PRIVATE)
                    .getString("dravebex_active_profile_key", "");
            // Continues when both keys are empty, or when the materialized key is set and equals
            // the active key. Example: materialized "k" with active "k" continues; either one
            // alone returns empty.
            if ((!selected.isEmpty() || !active.isEmpty()) && (selected.isEmpty() || !selected.equals(active))) return empty;
            String profile = profileKey(activity); if (profile.isEmpty()) return empty;
            String component = activity.getClass().getName();
            if (ACTIVITY.equals(component)) {
                Object value = activity.getClass().getMethod("castIdentity").invoke(activity);
                if (!(value instanceof Bundle)) return empty;
                // The modern activity's identity is used only when its profile entry equals the
                // current key.
                return profile.equals(((Bundle) value).getString("profile"))
                        ? (Bundle) value : empty;
            }
            // Besides the modern player, only these two live activity class names can report an
            // identity.
            if (!"com.milerix.ultra.activities.LiveActivity".equals(component)
                    && !"com.milerix.ultra.activities.mobile.LiveMobileActivity".equals(component))
                return empty;
            Object content = activity.getClass().getField("content_url").get(activity);
            Object position = activity.getClass().getField("channel_pos").get(activity);
            // Needs a String content URL and a non-negative numeric channel position read from
            // public fields.
            if (!(content instanceof String) || !(position instanceof Number)
                    || ((Number) position).intValue() < 0) return empty;
            // The identity uri is the parsed form, and an empty parse result gives no identity.
            String uri = DravebexMediaAddress.parse((String) content, null, null).uri;
            if (uri.isEmpty()) return empty;
            Bundle result = new Bundle();
            result.putString("profile", profile);
            result.putString("uri", uri);
            result.putInt("index", ((Number) position).intValue());
            return result;
        } catch (Exception | LinkageError e) { return empty; }
    }
    static long resume(Activity activity, Intent intent, int index) {
        long imported = OpenStateBridge.importedResume(activity, intent, index);
        // A non-negative imported value wins; a negative one falls back to the series resume
        // lookup.
        return imported >= 0L ? imported : dravebexOpenOriginal_resume(activity, intent, index);
    }
    static void save(Activity activity, Intent intent, int index, long position, long duration) {
        // The legacy save runs only when the open-state save returns false.
        if (!OpenStateBridge.savePlayback(activity, intent, index, position, duration))
            dravebexOpenOriginal_save(activity, intent, index, position, duration);
    }
    public static boolean tryLaunch(Activity activity, String uri, long position) {
        // A true guard means the request was handled there, so true is returned with no launch;
        // otherwise the position is passed through the open-state resume first.
        if (OpenStateBridge.guardVideo(activity, uri, position)) return true;
        return dravebexOpenOriginal_tryLaunch(activity, uri, OpenStateBridge.resume(activity, uri, position));
    }
    public static boolean tryPlayLive(Activity activity, String uri) {
        // Same pattern for live playback: a true guard returns true without starting the live
        // helper.
        if (OpenStateBridge.guardLive(activity, uri)) return true;
        return dravebexOpenOriginal_tryPlayLive(activity, uri);
    }
}
