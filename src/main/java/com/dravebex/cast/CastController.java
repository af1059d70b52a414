/*
 * Sends the video playing in the local player to a remote screen, either over Google Cast (through
 * MediaRouter's RemotePlaybackClient or a CAF client built by reflection) or over DLNA. show turns
 * the address into a Media and opens a Picker that lists discovered screens; a tap there creates a
 * Session, which becomes the one static active session, and any later show call goes to
 * Session.replace instead. The Session starts remote playback, polls status every 2.5 seconds, and
 * feeds results to RemoteState; once RemoteState confirms playback, handoff suspends the local
 * player. Pause, seek and stop then run against the same session, and the load, poll and stop
 * generation counters make stale callbacks drop out. Session fields are changed from main-looper
 * callbacks, while DLNA network calls run on a per-session single-thread executor and return
 * through MAIN.post or a FutureTask that waits at most 2 seconds.
 */
package com.dravebex.cast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaItemStatus;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.media.MediaSessionStatus;
import android.support.v7.media.RemotePlaybackClient;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.dravebex.cast.dlna.DlnaClient;
import com.dravebex.modern.DravebexModernBridge;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public final class CastController {

    /**
     * Every timeout, poll tick and callback hop that touches session or picker state is posted
     * here, so that state is read and written on the main looper.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * A pool of three daemon threads, shared by all pickers, used for DLNA discovery; being daemon
     * threads, they do not keep the VM alive.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(3, new ThreadFactory() {
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "DRAVEBEX-cast-io");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * The Cast control category that the picker selector and the diagnostics selector both require
     * a route to match.
     */
    private static final String CATEGORY = "com.google.android.gms.cast.CATEGORY_CAST/CC1AD845";
    /**
     * Holds at most one open picker. show closes any previous picker before making a new one, and
     * Picker.close clears this field only while it still points at that picker.
     */
    private static Picker picker;
    /**
     * The single current session. The picker's click handler sets it before start runs, and
     * Session.dispose clears it only while it still points at that session; nearly every callback
     * compares against it to ignore work from a session that has been replaced.
     */
    private static Session active;

    private CastController() {}

    /**
     * Can be called from any thread because the real work is posted to the main looper. An invalid
     * address makes the Media constructor throw, which is reported as "content not available for
     * casting"; a LinkageError means the casting classes could not load on this device.
     */
    public static void show(final Activity context, final String videoUri,
            final String title, final long position, final Bundle headers,
            final boolean live, final String directMime) {
        if (context == null || context.isFinishing()) return;
        MAIN.post(new Runnable() { public void run() {
            try {
                Media media = new Media(videoUri, title, position, headers, live, directMime);
                // While a session exists, a new request replaces that session's content instead of
                // opening a second picker, so only one remote session runs at a time.
                if (active != null) active.replace(context, media);
                else { if (picker != null) picker.close(); picker = new Picker(context, media); picker.show(); }
            } catch (Exception ignored) {
                message(context, "Não foi possível transmitir",
                        "O endereço deste conteúdo não está disponível para transmissão.");
            } catch (LinkageError unavailable) {
                message(context, "Transmissão indisponível",
                        "O componente de transmissão não pôde ser iniciado neste aparelho.");
            }
        }});
    }

    /**
     * True only while a session exists and its RemoteState is not closed; a session that is
     * stopping or lost still counts as active.
     */
    public static boolean isActive() {
        return active != null && !active.state.isClosed();
    }

    /**
     * An activity that is null, finishing or destroyed gets an empty identity with index -1;
     * otherwise profile, uri and index come from the bridge snapshot.
     */
    private static CastOwnerIdentity identity(Activity activity) {
        if (!usableOwner(activity)) return new CastOwnerIdentity("", "", -1);
        Bundle bundle = DravebexModernBridge.snapshotCastIdentity(activity);
        return new CastOwnerIdentity(bundle.getString("profile"),
                bundle.getString("uri"), bundle.getInt("index", -1));
    }

    /**
     * Builds the token as the session UUID, a colon and the load generation, so each content
     * replacement yields a new token, for example "uuid:0" and then "uuid:1". Returns null off the
     * main thread or when the activity does not own the session.
     */
    public static String ownerToken(Activity activity) {
        if (Looper.myLooper() != Looper.getMainLooper()) return null;
        Session session = active;
        return session != null && session.ownsLocalActivity(activity)
                ? session.ownerToken + ":" + session.loadGeneration : null;
    }

    /**
     * Lets an activity take over a session it does not currently own. It succeeds only when the
     * identity and the expected token match the retained content owner exactly and the remote side
     * is still confirmed and owned. The return value tells the caller whether local playback is
     * suspended.
     */
    public static boolean reattachOwner(Activity activity, String expectedOwnerToken) {
        if (Looper.myLooper() != Looper.getMainLooper()) return false;
        Session session = active;
        if (session == null || session.state.isClosed()) return false;
        // An activity that already owns the session needs no handover, so it just reports the
        // suspended flag.
        if (session.ownsLocalActivity(activity)) return session.localSuspended;
        // The remote side counts as owned only when the session is confirmed, not loading, lost or
        // stopping, and either the Cast client reports the item as owned or, with no Cast client,
        // DLNA start has completed.
        boolean remoteOwned = session.state.isConfirmed() && !session.loading && !session.lost
                && !session.state.isStopping()
                && (session.google == null
                        ? session.dlnaReady
                        : CastControllerPlayback.read(session.google, session.state).owned);
        // The expected token is compared against the current "uuid:loadGeneration" value, so a
        // token taken before a content replacement no longer matches.
        boolean exactRetainedOwner = session.contentOwner.reattach(identity(activity),
                expectedOwnerToken,
                session.ownerToken + ":" + session.loadGeneration,
                usableOwner(session.owner.get()), remoteOwned);
        // Even an exact match is refused while a load or a stop is in flight, because either one
        // may still change which content and which activity own the session.
        if (!exactRetainedOwner || session.loading || session.state.isStopping()) return false;
        session.cancelHud();
        session.closeControls();
        // Only after pending HUD commands are cancelled and the old panel is closed does the new
        // activity become the owner; callbacks bound to the previous owner then fail their owner
        // checks.
        session.owner = new WeakReference<Activity>(activity);
        return session.localSuspended;
    }

    /**
     * Returns a bundle whose defaults (position and duration -1, playback_state 0) mean "unknown".
     * Fields are added step by step, depending on whether the caller is on the main thread,
     * whether a session is active, and whether the caller owns it.
     */
    public static Bundle getPlaybackSnapshot(Activity activity) {
        Bundle snapshot = new Bundle();
        snapshot.putLong("position", -1L);
        snapshot.putLong("duration", -1L);
        snapshot.putInt("playback_state", 0);
        if (Looper.myLooper() != Looper.getMainLooper()) return snapshot;
        Session session = active;
        if (session == null || session.state.isClosed()) return snapshot;
        snapshot.putBoolean("active", true);
        // A non-owning activity learns only that some session is active; it gets no playback
        // details and no control flags.
        if (!session.ownsLocalActivity(activity)) return snapshot;
        snapshot.putBoolean("live", session.media.live);
        snapshot.putBoolean("loading", session.loading);
        snapshot.putBoolean("stopping", session.state.isStopping());
        snapshot.putBoolean("lost", session.lost);
        snapshot.putInt("playback_state", session.state.playback());
        // For Cast this reads from the client; for DLNA it is built from the polled transport
        // state, actions and duration.
        CastControllerPlayback playback = session.playback();
        snapshot.putBoolean("owned", playback.owned);
        // Without remote ownership, playback_state stays as RemoteState reported it and the
        // position fields stay -1.
        if (!playback.owned) return snapshot;
        snapshot.putInt("playback_state", playback.playback);
        // In the DLNA mapping built in poll, 1 is playing, 2 paused, 3 transitioning and 4
        // anything else, so paused is exactly state 2.
        snapshot.putBoolean("paused", playback.playback == 2);
        snapshot.putLong("position", playback.position);
        snapshot.putLong("duration", playback.duration);
        // Controls count as ready only when the remote side is confirmed, steady (not loading,
        // lost or stopping) and in playback state 1 to 3.
        boolean ready = session.state.isConfirmed() && !session.loading && !session.lost
                && !session.state.isStopping()
                && playback.playback >= 1 && playback.playback <= 3;
        // A HUD command that is still waiting for confirmation blocks new controls, so two
        // commands are never in flight at once.
        boolean pending = session.hudAttempt != null && session.hudAttempt.valid();
        snapshot.putBoolean("ready", ready);
        snapshot.putBoolean("pending", pending);
        // Pause is offered only from playing (1) and resume only from paused (2), each also
        // requiring that the remote side supports pausing.
        snapshot.putBoolean("can_pause", ready && !pending && playback.pause
                && playback.playback == 1);
        snapshot.putBoolean("can_resume", ready && !pending && playback.pause
                && playback.playback == 2);
        // Seeking is never offered for live media, and only while playing or paused.
        snapshot.putBoolean("can_seek", ready && !pending && !session.media.live
                && playback.seek && (playback.playback == 1 || playback.playback == 2));
        return snapshot;
    }

    /**
     * Picks can_pause or can_resume according to the request, then sends through hudControl, which
     * checks the same flags again against a fresh snapshot.
     */
    public static boolean setPlaybackPaused(Activity activity, boolean paused) {
        Bundle snapshot = getPlaybackSnapshot(activity);
        Session session = active;
        return session != null && snapshot.getBoolean(paused
                ? "can_pause" : "can_resume", false)
                && session.hudControl(activity, paused, -1L, false);
    }

    /**
     * Negative positions and sessions that cannot seek are refused. A known duration caps the
     * target; for example, a duration of 600000 ms turns a request for 650000 into a seek to
     * 600000.
     */
    public static boolean seekPlaybackTo(Activity activity, long positionMs) {
        Bundle snapshot = getPlaybackSnapshot(activity);
        Session session = active;
        if (session == null || positionMs < 0L || !snapshot.getBoolean("can_seek", false)) {
            return false;
        }
        long duration = snapshot.getLong("duration", -1L);
        if (duration > 0L) positionMs = Math.min(positionMs, duration);
        return session.hudControl(activity, false, positionMs, true);
    }

    /**
     * isDestroyed exists only from API 17, so older devices check only isFinishing.
     */
    private static boolean usableOwner(Activity activity) {
        return activity != null && !activity.isFinishing()
                && (Build.VERSION.SDK_INT < 17 || !activity.isDestroyed());
    }

    /**
     * True while the current session serves its media through a local HttpRelay that has not been
     * closed.
     */
    public static boolean needsRelay() {
        return active != null && active.relay != null && !active.relay.isClosed();
    }

    /**
     * Must run on the main looper, because it reads MediaRouter and static session state. Route
     * counts are -1 when the legacy scan was skipped, and otherwise count non-default routes, then
     * Cast-matching routes, then those that can play, report status and stop.
     */
    public static Bundle diagnostics(Context context) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Main looper required");
        }
        Bundle out = new Bundle();
        MediaRouteSelector cast = new MediaRouteSelector.Builder()
                .addControlCategory(CATEGORY)
                .addControlCategory(
                        "com.google.android.gms.cast.CATEGORY_CAST_REMOTE_PLAYBACK/CC1AD845")
                .build();
        // When the CAF discovery class can be found, the MediaRouter scan is not performed, and
        // the three counts keep their -1 "not measured" value.
        boolean legacyScanSkipped = cafClassPresent();
        int routes = -1;
        int cast_routes = -1;
        int play_status_stop_routes = -1;
        if (!legacyScanSkipped) {
            routes = 0;
            cast_routes = 0;
            play_status_stop_routes = 0;
            for (MediaRouter.RouteInfo route : MediaRouter.getInstance(context).getRoutes()) {
                if (route.isDefault()) continue;
                routes++;
                if (!route.matchesSelector(cast)) continue;
                cast_routes++;
                if (route.supportsControlAction(
                        "android.media.intent.category.REMOTE_PLAYBACK",
                        "android.media.intent.action.PLAY")
                        && route.supportsControlAction(
                                "android.media.intent.category.REMOTE_PLAYBACK",
                                "android.media.intent.action.GET_STATUS")
                        && route.supportsControlAction(
                                "android.media.intent.category.REMOTE_PLAYBACK",
                                "android.media.intent.action.STOP")) {
                    play_status_stop_routes++;
                }
            }
        }
        out.putBoolean("legacy_route_scan_skipped", legacyScanSkipped);
        // Counts installed services that answer the media route provider action, whether or not
        // any of them found a route.
        out.putInt("providers", context.getPackageManager().queryIntentServices(
                new Intent("android.media.MediaRouteProviderService"), 0).size());
        out.putInt("routes", routes);
        out.putInt("cast_routes", cast_routes);
        out.putInt("play_status_stop_routes", play_status_stop_routes);
        // These values come from the most recent trace call, so they describe the last attempt
        // even after its session has ended.
        out.putInt("phase", tracePhase);
        out.putInt("result_code", traceCode);
        out.putInt("capability_mask", traceCapabilities);
        out.putBoolean("relay_used", traceRelay);
        out.putString("exception_class", traceFailure);
        // Only a client that defines a public diagnostics method adds its keys; on a plain
        // RemotePlaybackClient the lookup throws, and the exception is ignored.
        if (active != null && active.google != null) {
            try {
                Bundle bundle = (Bundle) active.google.getClass()
                        .getMethod("diagnostics").invoke(active.google);
                out.putAll(bundle);
            } catch (Exception ignored) { }
        }
        return out;
    }

    /**
     * Looks the class up without initializing it. A LinkageError is treated as "present", so a CAF
     * build that fails to link still skips the legacy scan instead of mixing both discovery paths.
     */
    private static boolean cafClassPresent() {
        try {
            Class.forName("com.dravebex.cast.caf.CafDiscovery", false,
                    CastController.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException missing) {
            return false;
        } catch (LinkageError unavailable) {
            return true;
        }
    }

    /**
     * Phase values used in this class: 1 start, 2 relay, 3 route selected, 4 remote support (code
     * 1 or 0), 5 play sent, 6 play result, 7 play error, 8 start or replace failure, 9 startup
     * timeout, 10 status observed, 11 handoff, 12 stop requested, 13 stop confirmed, 14 stop
     * failed, 15 CAF client, 16 CAF discovery failure, 17 transfer prepared, 19 previous session
     * absent.
     */
    private static void trace(int phase, int code, Throwable failure) {
        tracePhase = phase;
        traceCode = code;
        // The simple class name has every character outside letters, digits, underscore and dollar
        // removed; an anonymous exception class has an empty simple name, so it is recorded as "".
        traceFailure = failure == null ? ""
                : failure.getClass().getSimpleName().replaceAll("[^A-Za-z0-9_$]", "");
        Log.i("DravebexCastDiag", "phase=" + phase + " code=" + code + " caps="
                + traceCapabilities + " relay=" + traceRelay + " ex=" + traceFailure);
    }

    /**
     * Sets bit i when the route supports action i in REMOTE_PLAYBACK. For example, a route with
     * PLAY, GET_STATUS and STOP gives 1 + 4 + 32 = 37, and all six actions give 63.
     */
    private static int capabilities(MediaRouter.RouteInfo route) {
        String[] actions = { "android.media.intent.action.PLAY",
                "android.media.intent.action.SEEK",
                "android.media.intent.action.GET_STATUS",
                "android.media.intent.action.PAUSE",
                "android.media.intent.action.RESUME",
                "android.media.intent.action.STOP" };
        int mask = 0;
        for (int i = 0; i < actions.length; i++) {
            if (route.supportsControlAction(
                    "android.media.intent.category.REMOTE_PLAYBACK", actions[i])) {
                mask |= 1 << i;
            }
        }
        return mask;
    }

    /**
     * Diagnostic state for the latest attempt, overwritten by trace; Session.start resets the
     * capabilities and relay fields before each new session.
     */
    private static int traceCode;
    private static int tracePhase;
    private static int traceCapabilities;
    private static boolean traceRelay;
    private static String traceFailure = "";

    /**
     * Returns true as soon as the stop has been scheduled. The posted runnable checks again that
     * the same session is still active and owned by this activity, so it can quietly do nothing.
     * The true argument asks for local playback to be reopened once the stop is confirmed.
     */
    public static boolean stopAndResume(final Activity activity) {
        if (Looper.myLooper() != Looper.getMainLooper()) return false;
        final Session requested = active;
        if (requested == null || requested.state.isClosed()
                || !requested.ownsLocalActivity(activity)) return false;
        MAIN.post(new Runnable() { public void run() {
            if (active == requested && requested.ownsLocalActivity(activity)) {
                requested.stop(activity, true);
            }
        }});
        return true;
    }

    /**
     * Safe to call off the main thread because the stop is posted. It passes no activity and no
     * reopen flag, so a completed stop ends with a toast rather than resuming the player.
     */
    public static void stopFromNotification() {
        MAIN.post(new Runnable() { public void run() {
            if (active != null) active.stop(null, false);
        }});
    }

    /**
     * Shows a toast when no session exists; otherwise showControls decides whether this activity
     * may control the session.
     */
    public static void showController(final Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        MAIN.post(new Runnable() { public void run() {
            Session session = active;
            if (session == null) {
                toast(activity, "Nenhuma transmissão em andamento.");
                return;
            }
            session.showControls(activity);
        }});
    }

    private static String localAddress() throws Exception {
        ArrayList<String> fallback = new ArrayList<String>();
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            NetworkInterface network = interfaces.nextElement();
            if (!network.isUp() || network.isLoopback()) continue;
            Enumeration<InetAddress> addresses = network.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress address = addresses.nextElement();
                if (!(address instanceof Inet4Address) || !address.isSiteLocalAddress()) continue;
                if (network.getName().startsWith("wlan") || network.getName().startsWith("eth")) {
                    return address.getHostAddress();
                }
                fallback.add(address.getHostAddress());
            }
        }
        if (!fallback.isEmpty()) return fallback.get(0);
        throw new Exception();
    }

    private static void toast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Skips the dialog for a finishing activity, because showing a window for it would fail.
     */
    private static void message(Activity activity, String title, String text) {
        if (!activity.isFinishing()) {
            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(text)
                    .setPositiveButton("Entendi", null)
                    .show();
        }
    }

    /**
     * The item to cast: a normalized http or https address, display title, start position, request
     * headers and MIME type. Every field is set in the constructor.
     */
    private static final class Media {
        final String uri;
        final String title;
        final long position;
        final Map<String, String> headers = new LinkedHashMap<String, String>();
        final boolean live;
        final String mime;

        Media(String value, String itemTitle, long itemPosition, Bundle extra,
                boolean itemLive, String directMime) throws Exception {
            if (value == null) throw new Exception();
            int optionSeparator = value.indexOf('|');
            String address = optionSeparator < 0 ? value : value.substring(0, optionSeparator);
            URI parsed = new URI(address.trim());
            if (parsed.getHost() == null || (!"http".equalsIgnoreCase(parsed.getScheme())
                    && !"https".equalsIgnoreCase(parsed.getScheme()))) {
                throw new Exception();
            }
            uri = parsed.toString();
            // A null or blank title falls back to a fixed label, so the remote metadata always has
            // a title.
            title = itemTitle == null || itemTitle.trim().isEmpty()
                    ? "Vídeo" : itemTitle;
            live = itemLive;
            // Live items always start at 0; for other items a negative position is raised to 0.
            position = itemLive ? 0L : Math.max(0L, itemPosition);
            // Only String values from the bundle become headers. Options after '|' are added
            // later, so they overwrite a bundle header with the same key.
            if (extra != null) {
                for (String key : extra.keySet()) {
                    Object header = extra.get(key);
                    if (header instanceof String) headers.put(key, (String) header);
                }
            }
            if (optionSeparator >= 0) {
                for (String option : value.substring(optionSeparator + 1).split("&")) {
                    int equals = option.indexOf('=');
                    // An option with no '=' or with '=' as its first character is skipped; keys
                    // and values are URL-decoded as UTF-8.
                    if (equals > 0) {
                        headers.put(URLDecoder.decode(option.substring(0, equals), "UTF-8"),
                                URLDecoder.decode(option.substring(equals + 1), "UTF-8"));
                    }
                }
            }
            // The type is guessed from the path suffix only when none is given. getPath excludes
            // the query, so "a.m3u8?x=1" still counts as HLS, and an unknown suffix falls back to
            // MP4.
            String path = parsed.getPath().toLowerCase(Locale.US);
            if (directMime == null || directMime.trim().isEmpty()) {
                if (path.endsWith(".m3u8")) {
                    directMime = "application/vnd.apple.mpegurl";
                } else if (path.endsWith(".ts")) {
                    directMime = "video/mp2t";
                } else if (path.endsWith(".webm")) {
                    directMime = "video/webm";
                } else if (path.endsWith(".mkv")) {
                    directMime = "video/x-matroska";
                } else {
                    directMime = "video/mp4";
                }
            }
            mime = directMime;
        }
    }

    /**
     * The device chooser dialog. names and devices are parallel lists, names[i] labelling
     * devices[i], except that names may hold one trailing placeholder with no device behind it.
     * DLNA results are kept separately in dlna and merged on every refresh.
     */
    private static final class Picker {
        final WeakReference<Activity> owner;
        final Media media;
        final MediaRouteSelector selector;
        final ArrayList<Object> devices = new ArrayList<Object>();
        final ArrayList<String> names = new ArrayList<String>();
        final ArrayList<DlnaClient.Device> dlna = new ArrayList<DlnaClient.Device>();
        ArrayAdapter<String> adapter;
        MediaRouter router;
        AlertDialog dialog;
        boolean closed;
        boolean cafPresent;
        boolean cafFailed;
        Object cafDiscovery;
        WifiManager.MulticastLock multicast;
        /**
         * Any route added, removed or changed rebuilds the whole list instead of patching single
         * entries.
         */
        final MediaRouter.Callback callback = new MediaRouter.Callback() {
            public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) { refresh(); }
            public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) { refresh(); }
            public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) { refresh(); }
        };
        /**
         * Runs 16 seconds after show. It stops MediaRouter and CAF discovery and releases the
         * multicast lock, and turns the "searching" placeholder into "no screen found" when no
         * device is listed. It does not set closed, so DLNA results that arrive later are still
         * merged in.
         */
        final Runnable scanExpired = new Runnable() { public void run() {
            if (closed) return;
            if (router != null) router.removeCallback(callback);
            closeCaf();
            // refresh leaves names non-empty, so this branch applies only before the first
            // refresh; the next branch replaces the placeholder when names holds no real device.
            if (names.isEmpty()) names.add("Nenhuma tela encontrada nesta rede");
            else if (devices.isEmpty()) {
                names.clear();
                names.add("Nenhuma tela encontrada nesta rede");
            }
            adapter.notifyDataSetChanged();
            releaseMulticast();
        }};

        /**
         * Same selector as in diagnostics, so discovery and diagnostics count the same kind of
         * route.
         */
        Picker(Activity activity, Media selected) {
            owner = new WeakReference<Activity>(activity);
            media = selected;
            selector = new MediaRouteSelector.Builder()
                    .addControlCategory(CATEGORY)
                    .addControlCategory(
                            "com.google.android.gms.cast.CATEGORY_CAST_REMOTE_PLAYBACK/CC1AD845")
                    .build();
        }

        /**
         * Builds and shows the dialog, takes the multicast lock, and starts CAF or MediaRouter
         * discovery together with a DLNA search on the IO pool. Returns at once when the activity
         * has already been collected.
         */
        void show() {
            final Activity activity = owner.get();
            if (activity == null) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            Context context = builder.getContext();
            adapter = new ArrayAdapter<String>(context,
                    android.R.layout.simple_list_item_1, names);
            ListView list = new ListView(context);
            list.setAdapter(adapter);
            // A tap on the placeholder row (index at or past devices.size()) does nothing. For a
            // real device the picker closes first, which stops discovery; the session is stored in
            // active before start, so start's own callbacks pass their active == this checks.
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position >= devices.size()) return;
                    Object device = devices.get(position);
                    close();
                    Session session = new Session(activity, media, device);
                    active = session;
                    session.start();
                }
            });
            dialog = builder
                    .setTitle("Transmitir para a tela")
                    .setView(list)
                    .setNegativeButton("Cancelar", null)
                    .setNeutralButton("Minha tela não aparece", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di, int which) {
                            message(activity, "Encontrar sua tela",
                                    "Conecte o aparelho e a TV à mesma rede. Em TVs Samsung antigas, volte à tela inicial da TV e habilite o compartilhamento de mídia, se disponível.\n\n"
                                    + "A tela “Screen Mirroring / AllShare Cast” espera o espelhamento do celular. Esse recurso depende do celular e da TV; não é o mesmo que enviar um vídeo pelo IBOX.\n\n"
                                    + "O IBOX procura Google Cast e TVs com DLNA. A compatibilidade dos vídeos varia conforme o modelo da TV.");
                        }
                    })
                    .create();
            // Dismissing by Cancel, back or outside touch also runs close, so discovery never
            // outlives the dialog; close guards itself with the closed flag.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface di) { close(); }
            });
            dialog.show();
            WifiManager wifi = (WifiManager) activity.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            // Multicast delivery is needed for network discovery on Wi-Fi. The lock is not
            // reference-counted, so the single release in releaseMulticast frees it; if the lock
            // cannot be obtained, discovery goes on without it.
            if (wifi != null) {
                try {
                    multicast = wifi.createMulticastLock("dravebex-cast-discovery");
                    multicast.setReferenceCounted(false);
                    multicast.acquire();
                } catch (Exception ignored) { }
            }
            try {
                // A failed CAF start keeps cafPresent set, so only DLNA devices are listed.
                cafPresent = true;
                // The CAF discovery class is built by reflection with the application context and
                // a callback that refreshes the list. ClassNotFoundException falls back to
                // MediaRouter; any other throwable marks CAF as failed and records phase 16 with
                // code 0.
                cafDiscovery = Class.forName("com.dravebex.cast.caf.CafDiscovery")
                        .getConstructor(Context.class, Runnable.class)
                        .newInstance(activity.getApplicationContext(), new Runnable() {
                            public void run() { refresh(); }
                        });
            } catch (ClassNotFoundException optional) {
                cafPresent = false;
            } catch (Throwable failure) {
                cafFailed = true;
                trace(16, 0, failure);
            }
            // The MediaRouter scan runs only when there is no CAF class, with both active scanning
            // and discovery requested.
            if (!cafPresent) {
                router = MediaRouter.getInstance(activity.getApplicationContext());
                router.addCallback(selector, callback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN
                        | MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
            }
            refresh();
            MAIN.postDelayed(scanExpired, 16000);
            // DLNA discovery runs off the main thread and posts its results back. Results for a
            // closed picker are dropped, and a failed discovery simply contributes no DLNA
            // entries.
            IO.execute(new Runnable() { public void run() {
                try {
                    final List<DlnaClient.Device> found = DlnaClient.discover(12000);
                    MAIN.post(new Runnable() { public void run() {
                        if (closed) return;
                        dlna.addAll(found);
                        refresh();
                    }});
                } catch (Exception ignored) { }
            }});
        }

        /**
         * Rebuilds both lists from scratch: Cast devices first (from CAF by reflection, or from
         * enabled, non-default matching routes), then every DLNA device found so far, so indices
         * in devices line up with the rows shown.
         */
        void refresh() {
            if (closed || adapter == null) return;
            devices.clear();
            names.clear();
            if (cafPresent) {
                if (cafDiscovery != null) try {
                    List<?> found = (List<?>) cafDiscovery.getClass().getMethod("getDevices")
                            .invoke(cafDiscovery);
                    for (Object device : found) {
                        devices.add(device);
                        names.add(device.getClass().getMethod("getName").invoke(device)
                                + " · Google Cast");
                    }
                } catch (Throwable failure) {
                    cafFailed = true;
                    trace(16, 1, failure);
                }
            } else {
                for (MediaRouter.RouteInfo route : router.getRoutes()) {
                    if (!route.isEnabled() || route.isDefault()
                            || !route.matchesSelector(selector)) continue;
                    devices.add(route);
                    names.add(route.getName() + " · Google Cast");
                }
            }
            for (DlnaClient.Device device : dlna) {
                devices.add(device);
                names.add(device.getName() + " · DLNA");
            }
            // With nothing to list, a single placeholder row is shown, and the click handler
            // ignores it because it has no entry in devices.
            if (names.isEmpty()) {
                names.add(cafFailed
                        ? "Google Cast indisponível neste aparelho. Procurando telas DLNA…"
                        : "Procurando telas na mesma rede…");
            }
            adapter.notifyDataSetChanged();
        }

        /**
         * Calls the discovery object's close method by reflection; errors are ignored because the
         * picker is being torn down anyway.
         */
        void closeCaf() {
            if (cafDiscovery != null) {
                try { cafDiscovery.getClass().getMethod("close").invoke(cafDiscovery); }
                catch (Exception ignored) { }
            }
        }

        /**
         * Releases only a lock that is still held, and always drops the reference so a second call
         * does nothing.
         */
        void releaseMulticast() {
            if (multicast != null && multicast.isHeld()) multicast.release();
            multicast = null;
        }

        /**
         * Idempotent teardown: cancels the 16-second expiry, stops both discovery paths, releases
         * the lock and dismisses the dialog. Because dismiss runs onDismiss, which calls close
         * again, the closed flag set first stops that second pass.
         */
        void close() {
            if (closed) return;
            closed = true;
            MAIN.removeCallbacks(scanExpired);
            if (router != null) router.removeCallback(callback);
            closeCaf();
            releaseMulticast();
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
            dialog = null;
            // Clears the static field only when it still points at this picker, so closing an
            // older picker never drops a newer one.
            if (picker == this) picker = null;
        }
    }

    /**
     * One casting session to one device. It carries the current media and owner, the remote client
     * (Cast or DLNA), a RemoteState for the current item, retired copies of the previous item
     * while a replacement is pending, and generation counters that invalidate older callbacks.
     */
    private static final class Session {
        final Context context;
        WeakReference<Activity> owner;
        CastOwnerIdentity contentOwner;
        Media media;
        final Object device;
        /**
         * Replaced with a fresh instance on each content replacement; the previous instance is
         * kept in retiredState until handoff or restore.
         */
        RemoteState state = new RemoteState();
        /**
         * A random per-session value; ownerToken() appends the load generation to it.
         */
        final String ownerToken = UUID.randomUUID().toString();
        CastControllerPanel panel;
        CastControllerLiveSource.Address remoteAddress;
        RemotePlaybackClient google;
        String routeId;
        DlnaClient dlna;
        HttpRelay relay;
        HttpRelay retiredRelay;
        /**
         * Set when a transfer is prepared or handoff runs; it decides whether failure messages say
         * local playback is on hold.
         */
        boolean localSuspended;
        boolean resumeWithoutRemotePosition;
        /**
         * Stays true from start until handoff confirms remote playback, and is set again for each
         * replacement.
         */
        boolean loading = true;
        boolean dlnaReady;
        boolean lost;
        boolean stopAcknowledged;
        boolean dlnaItemOwned;
        int stopGeneration;
        String itemId;
        Media queuedMedia;
        Media retiredMedia;
        RemoteState retiredState;
        String retiredItemId;
        WeakReference<Activity> retiredOwner;
        CastOwnerIdentity retiredContentOwner;
        CastControllerLiveSource.Address retiredAddress;
        Bundle transfer;
        WeakReference<Activity> transferOwner;
        /**
         * The load generation for which transfer was prepared; -1 means none, so the first
         * prepareLocalTransfer always asks the bridge.
         */
        int preparedLoadGeneration = -1;
        /**
         * Bumped on replace, restore and dispose; callbacks that captured an older value ignore
         * their results.
         */
        int loadGeneration;
        /**
         * Bumped whenever a pending status request should be forgotten, so a late poll reply
         * cannot overwrite newer state.
         */
        int pollGeneration;
        int pollErrors;
        boolean polling;
        String dlnaUri = "";
        String dlnaActionsState = "";
        long dlnaDuration = -1L;
        long dlnaControlGeneration;
        boolean dlnaResumeRequested;
        DlnaPausedSeek pausedDlnaSeek;
        Set<String> dlnaActions;
        /**
         * The position used when local playback resumes after a stop, captured when the stop
         * starts and refined by a fresh status reading or by the DLNA stop path.
         */
        volatile long stopPosition = -1L;
        HudAttempt hudAttempt;
        DlnaStart dlnaStart;
        /**
         * A per-session single-thread executor, so DLNA commands (start, play, pause, seek, poll,
         * stop) reach the screen one at a time in submission order; dispose shuts it down.
         */
        final ExecutorService commands = Executors.newSingleThreadExecutor(new ThreadFactory() {
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "DRAVEBEX-dlna-session");
                thread.setDaemon(true);
                return thread;
            }
        });
        /**
         * Polls every 2.5 seconds and stops rescheduling itself once the session is no longer
         * active, is closed or stopping, or is lost; observe and reconnect post it again after
         * recovery.
         */
        final Runnable tick = new Runnable() { public void run() {
            if (active != Session.this || state.isClosed() || state.isStopping() || lost) return;
            poll();
            MAIN.postDelayed(this, 2500);
        }};
        /**
         * Fires 25 seconds after start or replace. If playback is still unconfirmed and no client
         * startup window remains, it marks the session lost and tells the user, without disposing,
         * so the user can reconnect or stop.
         */
        final Runnable startupTimeout = new Runnable() { public void run() {
            if (active == Session.this && !state.isClosed() && !state.isStopping()
                    && !state.isConfirmed()) {
                // Extends the wait while an initial startup window is still open. For example, a
                // DLNA start with its 60-second deadline that is checked at 25 seconds has about
                // 35 seconds left, so the timeout reposts itself for that long.
                long remaining = Math.max(initialGoogleStartupRemaining(),
                        initialDlnaStartupRemaining());
                if (remaining > 0L) {
                    MAIN.postDelayed(this, remaining);
                    return;
                }
                // An initial DLNA attempt that is still loading is cancelled so its worker stops
                // sending commands; the callback is removed first because advanceDlnaStart can
                // also call this runnable directly.
                if (dlnaStart != null && dlnaStart.initial && loading) {
                    MAIN.removeCallbacks(this);
                    cancelDlnaStart();
                }
                trace(9, 0, null);
                lost = true;
                notice("A tela não confirmou a reprodução. Você pode reconectar o controle ou parar a tentativa.");
            }
        }};

        /**
         * Keeps the application context, which outlives the activity, for services, toasts and
         * preferences; the activity itself is held only weakly.
         */
        Session(Activity activity, Media selected, Object selectedDevice) {
            owner = new WeakReference<Activity>(activity);
            context = activity.getApplicationContext();
            media = selected;
            device = selectedDevice;
            contentOwner = identity(activity);
        }

        /**
         * Only the first Cast load counts (not a replacement); the optional client method is found
         * by reflection, and a missing method or a non-Long result yields 0.
         */
        long initialGoogleStartupRemaining() {
            if (google == null || !loading || retiredMedia != null) return 0L;
            try {
                Object value = google.getClass().getMethod("getInitialStartupRemainingMs")
                        .invoke(google);
                return value instanceof Long ? Math.max(0L, (Long) value) : 0L;
            } catch (Exception unavailable) {
                return 0L;
            } catch (LinkageError legacy) {
                return 0L;
            }
        }

        /**
         * The time left before the initial DLNA attempt's deadline, or 0 when there is no valid
         * initial attempt, the load is over, or the session uses Cast.
         */
        long initialDlnaStartupRemaining() {
            DlnaStart start = dlnaStart;
            if (google != null || !loading || retiredMedia != null
                    || start == null || !start.initial || !start.valid()) {
                return 0L;
            }
            return Math.max(0L, start.deadline - SystemClock.elapsedRealtime());
        }

        /**
         * The activity must be usable and be the current weak-referenced owner. When the content
         * owner identity is not valid, those two checks are all; otherwise the activity's current
         * identity must match it as well.
         */
        boolean ownsLocalActivity(Activity activity) {
            return usableOwner(activity) && owner.get() == activity
                    && (!contentOwner.valid()
                            || contentOwner.matches(identity(activity)));
        }

        /**
         * For DLNA the snapshot counts as owned only after start completed, the screen still
         * reports this session's URI, and the session is not lost.
         */
        CastControllerPlayback playback() {
            if (google != null) return CastControllerPlayback.read(google, state);
            int value = state.playback();
            boolean owned = dlna != null && dlnaReady && dlnaItemOwned && !lost;
            // Pause support depends on the current state: paused (2) needs the "play" action to
            // resume, and any other state needs "pause". Live items report -1 for both position
            // and duration.
            boolean pause = dlnaActions != null && dlnaActions.contains(
                    value == 2 ? "play" : "pause");
            boolean seek = dlnaActions != null && dlnaActions.contains("seek") && !media.live;
            return CastControllerPlayback.dlna(owned, value,
                    media.live ? -1L : state.position(),
                    media.live ? -1L : dlnaDuration, pause, seek);
        }

        /**
         * Opens or reuses the control panel for this activity. An activity that does not own the
         * session may take it over through reattachOwner; if that fails, a toast explains which
         * profile has to be opened.
         */
        void showControls(final Activity context) {
            if (context.isFinishing()
                    || (Build.VERSION.SDK_INT >= 17 && context.isDestroyed())) return;
            if (!ownsLocalActivity(context)
                    && !CastController.reattachOwner(context, null)) {
                toast(context,
                        "Abra o conteúdo do perfil que está transmitindo para controlar a tela.");
                return;
            }
            // A change of owner cancels the HUD command and DLNA start attempt tied to the
            // previous activity, since their validity checks compare against the owner.
            if (owner.get() != context) {
                cancelHud();
                cancelDlnaStart();
            }
            // A panel built for another activity is closed before the owner changes, so at most
            // one panel exists for the session.
            if (panel != null && !panel.belongsTo(context)) closeControls();
            owner = new WeakReference<Activity>(context);
            if (panel == null) {
                panel = new CastControllerPanel(context,
                        new CastControllerPanel.Host() {
                    // The panel acts only while this session is active and not closed, and while
                    // the expected activity is still the owner.
                    public boolean valid(Activity expected) {
                        return active == Session.this && !state.isClosed() && owner.get() == expected;
                    }
                    public CastControllerPanel.Snapshot snapshot() {
                        // The fourth value marks playback as ended once confirmed state reaches 4
                        // or more; the last one tells the panel whether play/pause is supported.
                        return new CastControllerPanel.Snapshot(state.isConfirmed(),
                                state.isStopping(), lost,
                                state.isConfirmed() && state.playback() >= 4,
                                state.playback() == 2, media.live, playback().pause);
                    }
                    // Each action is checked against a fresh snapshot again before running. Any
                    // action outside 0 to 3 stops the session, and only action 4 asks to reopen
                    // local playback afterwards.
                    public void action(Activity actionContext, int action) {
                        if (!valid(actionContext)
                                || !snapshot().enabled(action)) return;
                        // 0 play/pause, 1 back, 2 forward, 3 reconnect, 4 stop and resume here
                        if (action == 0) {
                            // Passing true when the state is paused (2) resumes; any other state
                            // pauses.
                            pause(state.playback() == 2);
                        } else if (action == 1) {
                            // Back and forward move 30 seconds from the last known position; seek
                            // ignores them for live media.
                            seek(-30000);
                        } else if (action == 2) {
                            seek(30000);
                        } else if (action == 3) {
                            reconnect();
                        } else {
                            stop(actionContext, action == 4);
                        }
                    }
                    // Clears the field only when the closing panel is the current one, so a newer
                    // panel stays.
                    public void closed(CastControllerPanel closing) {
                        if (panel == closing) panel = null;
                    }
                });
            }
            panel.show();
        }

        void refreshControls() {
            if (panel != null) panel.refresh();
        }

        /**
         * The field is cleared before close so that, if the panel's closed callback runs during
         * close, it finds nothing left to clear.
         */
        void closeControls() {
            if (panel != null) {
                CastControllerPanel closing = panel;
                panel = null;
                closing.close();
            }
        }

        /**
         * Resets trace fields, picks the address to send, starts the cast service, sends the first
         * load to the chosen device type, and arms the 25-second timeout and the first poll at 1.5
         * seconds. Any failure is traced as phase 8 and disposes the session.
         */
        void start() {
            traceCapabilities = 0;
            traceRelay = false;
            trace(1, 0, null);
            try {
                // The last argument is true for Cast devices and false for DLNA, so the live
                // source can choose an address suited to each.
                remoteAddress = CastControllerLiveSource.select(owner.get(), media.uri,
                        media.mime, media.live, !(device instanceof DlnaClient.Device));
                String sendAddress = remoteAddress.uri;
                // Headers cannot be passed to the screen, so the media is served through a local
                // HttpRelay at this device's LAN address; without such an address localAddress
                // throws and the start fails.
                if (!media.headers.isEmpty()) {
                    relay = new HttpRelay(localAddress(), media.headers);
                    sendAddress = relay.add(remoteAddress.uri, remoteAddress.mime);
                    traceRelay = true;
                    trace(2, 0, null);
                }
                Intent service = new Intent(context, CastService.class);
                // From API 26 a background start must use startForegroundService.
                if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(service);
                else context.startService(service);
                if (device instanceof DlnaClient.Device) startDlna((DlnaClient.Device) device, sendAddress);
                else startGoogle(device, sendAddress);
                MAIN.postDelayed(startupTimeout, 25000);
                MAIN.postDelayed(tick, 1500);
                toast(context, "Aguardando reprodução na tela…");
            } catch (Exception failure) {
                trace(8, 0, failure);
                notice("Não foi possível iniciar a transmissão neste aparelho.");
                dispose();
            } catch (LinkageError unavailable) {
                trace(8, 0, unavailable);
                notice("O componente de transmissão não pôde ser iniciado neste aparelho.");
                dispose();
            }
        }

        /**
         * Switches the session to new content, or only to a new owner activity when the content is
         * the same. A profile mismatch, an unrecoverable Cast state, a pending DLNA start, a stop
         * or a lost session refuses the switch; while loading, the request is queued; otherwise
         * the old item is retired and the new one is loaded.
         */
        void replace(final Activity activity, final Media selected) {
            CastOwnerIdentity selectedOwner = identity(activity);
            // A session tied to one profile cannot be taken over by another profile, nor by an
            // activity with no valid identity.
            if (contentOwner.valid()
                    && (!selectedOwner.valid()
                            || !contentOwner.profile.equals(selectedOwner.profile))) {
                notice("Pare a transmissão atual antes de transmitir por outro perfil.");
                return;
            }
            // For a different item on Cast, a non-null recovery snapshot means the client is still
            // recovering, so switching is refused. A missing method lets the switch go on; any
            // other reflection failure refuses it.
            if (google != null && (!media.uri.equals(selected.uri)
                    || !media.headers.equals(selected.headers))) {
                try {
                    Object recovery = google.getClass().getMethod("getRecoveryPlaybackSnapshot")
                            .invoke(google);
                    if (recovery != null) {
                        notice("Pare a transmissão antes de escolher outro conteúdo.");
                        return;
                    }
                } catch (NoSuchMethodException compatible) {
                } catch (Exception failure) {
                    notice("Não foi possível confirmar o estado da tela. Reconecte o controle antes de trocar o conteúdo.");
                    return;
                }
            }
            // A DLNA start still loading cannot be redirected: it is cancelled, the session is
            // marked lost, and the user is asked to stop first.
            if (dlnaStart != null && loading
                    && (!media.uri.equals(selected.uri)
                            || !media.headers.equals(selected.headers))) {
                cancelDlnaStart();
                lost = true;
                notice("Pare a tentativa de transmissão antes de escolher outro conteúdo.");
                return;
            }
            cancelHud();
            if (owner.get() != activity) {
                cancelDlnaStart();
                closeControls();
            }
            WeakReference<Activity> oldOwner = owner;
            owner = new WeakReference<Activity>(activity);
            // The same address with the same headers only moves ownership and reopens the
            // controller; nothing is sent to the screen.
            if (media.uri.equals(selected.uri) && media.headers.equals(selected.headers)) {
                contentOwner = selectedOwner;
                showController(activity);
                return;
            }
            cancelDlnaStart();
            if (state.isStopping() || lost) {
                notice("Reconecte o controle ou confirme a parada da tela antes de trocar o conteúdo.");
                return;
            }
            // While the current item is still loading, only the latest request is kept; handoff
            // replays it once the current load is confirmed.
            if (loading) {
                queuedMedia = selected;
                toast(context, "Aguardando a tela para trocar o conteúdo…");
                return;
            }
            closeControls();
            HttpRelay newRelay = null;
            try {
                // The new address and relay are built before any field changes, so a failure here
                // leaves the current item in place, marked lost.
                CastControllerLiveSource.Address newRemote = CastControllerLiveSource.select(
                        activity, selected.uri, selected.mime, selected.live,
                        !(device instanceof DlnaClient.Device));
                String sendAddress = newRemote.uri;
                if (!selected.headers.isEmpty()) {
                    newRelay = new HttpRelay(localAddress(), selected.headers);
                    sendAddress = newRelay.add(newRemote.uri, newRemote.mime);
                }
                // The current item is kept in the retired fields so restoreUnsubmittedReplacement
                // can bring it back if the new load never reaches the screen; handoff clears them
                // after confirmation.
                retiredMedia = media;
                retiredState = state;
                retiredItemId = itemId;
                retiredOwner = oldOwner;
                retiredContentOwner = contentOwner;
                retiredAddress = remoteAddress;
                remoteAddress = newRemote;
                media = selected;
                contentOwner = selectedOwner;
                retiredRelay = relay;
                relay = newRelay;
                traceRelay = relay != null;
                state = new RemoteState();
                itemId = null;
                loading = true;
                dlnaReady = false;
                // Bumping both generations makes replies to the old load and any in-flight poll
                // ignored once they arrive.
                loadGeneration++;
                pollGeneration++;
                polling = false;
                // The previous timeout is removed before a new 25-second timeout is armed, so only
                // one is pending.
                MAIN.removeCallbacks(startupTimeout);
                MAIN.postDelayed(startupTimeout, 25000);
                context.startService(new Intent(context, CastService.class));
                if (google != null) playGoogle(sendAddress);
                else startDlna((DlnaClient.Device) device, sendAddress);
            } catch (Exception failure) {
                trace(8, 1, failure);
                if (newRelay != null) newRelay.close();
                lost = true;
                notice("A tela não confirmou a troca de conteúdo. Reconecte o controle ou pare a transmissão.");
            }
        }

        /**
         * A MediaRouter route is selected and wrapped in a RemotePlaybackClient. Any other target
         * is passed to the CAF client factory, which returns a RemotePlaybackClient subclass and
         * is recorded as supporting all six actions (mask 63). Throws when remote playback is not
         * supported, which makes start fail.
         */
        void startGoogle(Object target, String uri) throws Exception {
            if (target instanceof MediaRouter.RouteInfo) {
                MediaRouter.RouteInfo route = (MediaRouter.RouteInfo) target;
                traceCapabilities = capabilities(route);
                routeId = route.getId();
                route.select();
                trace(3, 0, null);
                google = new RemotePlaybackClient(context, route);
            } else {
                google = (RemotePlaybackClient) Class.forName("com.dravebex.cast.caf.CafPlaybackClient")
                        .getMethod("create", Context.class, Object.class)
                        .invoke(null, context, target);
                routeId = null;
                traceCapabilities = 1 | 2 | 4 | 8 | 16 | 32;
                trace(15, 0, null);
            }
            trace(4, google.isRemotePlaybackSupported() ? 1 : 0, null);
            if (!google.isRemotePlaybackSupported()) {
                throw new IllegalStateException("Remote playback unavailable");
            }
            // Clients that accept a before-load callable get prepareLocalTransfer, whose returned
            // value is the start position; a plain RemotePlaybackClient has no such method, and
            // that case is skipped.
            try {
                google.getClass().getMethod("setBeforeLoad", Callable.class).invoke(google,
                        new Callable<Long>() { public Long call() throws Exception {
                            return prepareLocalTransfer();
                        }});
            } catch (NoSuchMethodException legacy) { }
            installGoogleCallback();
            playGoogle(uri);
        }

        /**
         * Sends the load for the current media. It captures the generation, owner, media, client
         * and both profile preference keys, so the retry guard and result callbacks can tell
         * whether anything has changed since.
         */
        void playGoogle(String uri) {
            final int generation = loadGeneration;
            final Activity requestedOwner = owner.get();
            final Media requestedMedia = media;
            final RemotePlaybackClient requestedClient = google;
            final String requestedProfile = context.getSharedPreferences("PREF",
                    Context.MODE_PRIVATE).getString("dravebex_materialized_profile_key", "");
            final String requestedSelectedProfile = context.getSharedPreferences("PREF",
                    Context.MODE_PRIVATE).getString("dravebex_active_profile_key", "");
            final CastOwnerIdentity requestedIdentity = identity(requestedOwner);
            try {
                // The guard allows a client retry only while everything captured is unchanged:
                // same client, generation, owner and media, still loading, not lost, suspended or
                // stopping, nothing queued, and both profile keys non-empty and equal to their
                // current values.
                google.getClass().getMethod("setStartupRetryGuard", Callable.class)
                        .invoke(google, new Callable<Boolean>() {
                    public Boolean call() {
                        return active == Session.this && google == requestedClient
                                && loadGeneration == generation && owner.get() == requestedOwner
                                && usableOwner(requestedOwner) && media == requestedMedia
                                && loading && !lost && !localSuspended && !state.isClosed()
                                && !state.isStopping() && queuedMedia == null
                                && !requestedProfile.isEmpty()
                                && !requestedSelectedProfile.isEmpty()
                                && requestedProfile.equals(context.getSharedPreferences("PREF",
                                        Context.MODE_PRIVATE).getString(
                                        "dravebex_materialized_profile_key", ""))
                                && requestedSelectedProfile.equals(
                                        context.getSharedPreferences("PREF",
                                        Context.MODE_PRIVATE).getString(
                                        "dravebex_active_profile_key", ""))
                                && (!requestedIdentity.valid()
                                        || requestedIdentity.matches(
                                                identity(requestedOwner)));
                    }
                });
            } catch (NoSuchMethodException legacy) {
            } catch (Exception ignored) { }
            Bundle metadata = new Bundle();
            metadata.putString("android.media.metadata.TITLE", media.title);
            metadata.putString("android.media.metadata.DISPLAY_TITLE", media.title);
            Bundle mediaExtra = new Bundle();
            // Live items are sent with stream type 2 and all others with 1.
            mediaExtra.putInt("com.google.android.gms.cast.EXTRA_MEDIA_STREAM_TYPE",
                    media.live ? 2 : 1);
            trace(5, 0, null);
            // The address chosen by the live source supplies the MIME type when present; otherwise
            // the type guessed in Media is used.
            google.play(Uri.parse(uri), remoteAddress == null ? media.mime : remoteAddress.mime,
                    metadata, media.position, mediaExtra,
                    new RemotePlaybackClient.ItemActionCallback() {
                public void onResult(Bundle data, final String sessionId,
                        MediaSessionStatus sessionStatus, final String item,
                        final MediaItemStatus status) {
                    // A result from an older load or a replaced session is ignored, because a
                    // newer load has already reset itemId and state.
                    if (active != Session.this || generation != loadGeneration) return;
                    trace(6, status == null ? -1 : status.getPlaybackState(), null);
                    itemId = item;
                    // Binds the new item id to RemoteState before observing, so its status is
                    // accepted as belonging to this load.
                    state.bind(item);
                    observe(item, status);
                }
                public void onError(String error, int code, Bundle data) {
                    if (active != Session.this || generation != loadGeneration) return;
                    trace(7, code, null);
                    rejectedGoogleLoad(code);
                }
            });
        }

        /**
         * Handles a rejected load in order: first restore the previous item if the replacement
         * never reached the screen, then roll back a rejected transfer, then dispose for a
         * protocol-level refusal of a fresh attempt; any remaining case only marks the session
         * lost.
         */
        void rejectedGoogleLoad(int code) {
            if (restoreUnsubmittedReplacement()) return;
            if (rollbackRejectedTransfer()) return;
            boolean protocol = code == MediaControlIntent.ERROR_UNSUPPORTED_OPERATION
                    || code == MediaControlIntent.ERROR_INVALID_SESSION_ID
                    || code == MediaControlIntent.ERROR_INVALID_ITEM_ID;
            // A protocol refusal counts as "nothing started" only when there is no session, no
            // item and no suspended local player, and nothing is confirmed; then the owned route
            // is released and the session is disposed, leaving local playback untouched.
            if (protocol && google != null && !google.hasSession()
                    && itemId == null && !localSuspended && !state.isConfirmed()) {
                notice("A TV recusou este formato ou endereço. O vídeo continua neste aparelho; você pode tentar novamente.");
                unselectOwnedRoute(MediaRouter.UNSELECT_REASON_DISCONNECTED);
                dispose();
                return;
            }
            lost = true;
            notice(localSuspended
                    ? "A tela não confirmou o conteúdo. Reconecte o controle ou confirme a parada para retomar neste aparelho."
                    : "A tela recusou este formato ou endereço. O vídeo continua neste aparelho.");
        }

        /**
         * Undoes a replacement only when the client reports, through an optional method, that the
         * last load was not submitted (exactly Boolean.FALSE). It restores every retired field,
         * marks the session lost so the user reconnects, and makes a later stop resume locally
         * without a remote position.
         */
        boolean restoreUnsubmittedReplacement() {
            if (retiredMedia == null || google == null || state.isStopping()) return false;
            Object submitted;
            try {
                submitted = google.getClass().getMethod("wasLastLoadSubmitted")
                        .invoke(google);
            } catch (Exception legacy) {
                return false;
            }
            if (!Boolean.FALSE.equals(submitted)) return false;
            // The new relay is closed unless it is the same object as the retired one, which is
            // restored just below.
            if (relay != null && relay != retiredRelay) relay.close();
            media = retiredMedia;
            state = retiredState;
            itemId = retiredItemId;
            relay = retiredRelay;
            owner = retiredOwner;
            contentOwner = retiredContentOwner;
            remoteAddress = retiredAddress;
            retiredAddress = null;
            retiredMedia = null;
            retiredState = null;
            retiredItemId = null;
            retiredRelay = null;
            retiredOwner = null;
            retiredContentOwner = null;
            traceRelay = relay != null;
            loading = false;
            lost = true;
            queuedMedia = null;
            // Bumping the generations discards any reply still pending for the abandoned load.
            loadGeneration++;
            pollGeneration++;
            polling = false;
            resumeWithoutRemotePosition = true;
            MAIN.removeCallbacks(startupTimeout);
            notice("A troca não foi enviada à TV. A transmissão anterior foi preservada; reconecte o controle para continuar.");
            return true;
        }

        /**
         * Called by the Cast client before loading, to get the start position and, when possible,
         * suspend the local player. A transfer prepared for the same owner and load generation is
         * reused; otherwise the bridge prepares one, and if it cannot, the media position is
         * returned and local playback keeps running. Throws when the session or the owner is gone,
         * which aborts the load.
         */
        long prepareLocalTransfer() throws Exception {
            if (active != this || state.isClosed() || state.isStopping()) {
                throw new IllegalStateException("Transfer no longer active");
            }
            Activity activity = owner.get();
            if (activity == null || activity.isFinishing()) {
                throw new IllegalStateException("Player unavailable");
            }
            // A live address picked for an earlier item must still fit the activity's current URI.
            if (remoteAddress != null && !remoteAddress.validFor(activity, media.uri)) {
                throw new IllegalStateException("Native live item changed before transfer");
            }
            if (transfer == null || transferOwner == null || transferOwner.get() != activity
                    || preparedLoadGeneration != loadGeneration) {
                Class<?> bridge = Class.forName("com.dravebex.modern.DravebexModernBridge");
                transfer = (Bundle) bridge.getMethod("prepareCastTransfer", Activity.class)
                        .invoke(null, activity);
                if (transfer == null || !transfer.getBoolean("prepared", false)) {
                    transfer = null;
                    return media.position;
                }
                transferOwner = new WeakReference<Activity>(activity);
                preparedLoadGeneration = loadGeneration;
                // Local playback is suspended here, before the screen confirms, which is why later
                // failures check localSuspended.
                localSuspended = true;
                trace(17, 0, null);
            }
            // The remote side is told whether to start playing or stay paused, matching the local
            // player; with no key, it plays.
            google.getClass().getMethod("setTransferPlayWhenReady", boolean.class)
                    .invoke(google, transfer.getBoolean("play_when_ready", true));
            return transfer.getLong("position", media.position);
        }

        /**
         * Applies only before confirmation, and only when the client reports that resuming locally
         * is possible; then it disconnects, disposes the session and gives the prepared transfer
         * back to the bridge so the local player resumes where it stopped.
         */
        boolean rollbackRejectedTransfer() {
            if (google == null || state.isConfirmed() || state.isStopping()) return false;
            try {
                Object safe = google.getClass().getMethod("isLocalResumeSafe").invoke(google);
                if (!Boolean.TRUE.equals(safe)) return false;
                google.getClass().getMethod("disconnectAfterRejectedLoad").invoke(google);
            } catch (Exception legacy) {
                return false;
            }
            // Owner and transfer are read into locals first so the restore can run after dispose
            // has torn the session down.
            Activity activity = transferOwner == null ? null : transferOwner.get();
            Bundle restore = transfer;
            dispose();
            if (restore != null && activity != null && !activity.isFinishing()) {
                try {
                    Class<?> bridge = Class.forName("com.dravebex.modern.DravebexModernBridge");
                    bridge.getMethod("restoreCastTransfer", Activity.class, Bundle.class)
                            .invoke(null, activity, restore);
                } catch (Exception failure) {
                    toast(context, "A tela não iniciou o conteúdo. Retome pelo player quando estiver pronto.");
                    return true;
                }
            }
            notice("A tela não iniciou este conteúdo. A tentativa foi encerrada e o estado do player foi preservado.");
            return true;
        }

        /**
         * Forwards status pushes only for the item this session bound; pushes for other items or
         * after replacement are ignored.
         */
        void installGoogleCallback() {
            google.setStatusCallback(new RemotePlaybackClient.StatusCallback() {
                public void onItemStatusChanged(Bundle data, String sessionId,
                        MediaSessionStatus sessionStatus, final String item,
                        final MediaItemStatus status) {
                    if (active == Session.this && itemId != null && itemId.equals(item)) {
                        observe(item, status);
                    }
                }
            });
        }

        /**
         * Live items and builds without the bridge method get an empty bundle, which startDlna
         * treats as "snapshot not supported"; other reflection failures propagate to the caller.
         */
        Bundle snapshotDlna(Activity activity, Media selected) throws Exception {
            if (selected.live) return new Bundle();
            try {
                return (Bundle) Class.forName("com.dravebex.modern.DravebexModernBridge")
                        .getMethod("snapshotCastPlayback", Activity.class, String.class)
                        .invoke(null, activity, selected.uri);
            } catch (ClassNotFoundException compatible) {
                return new Bundle();
            } catch (NoSuchMethodException compatible) {
                return new Bundle();
            }
        }

        void cancelDlnaStart() {
            if (dlnaStart != null) dlnaStart.cancelled = true;
        }

        /**
         * Resets all per-item DLNA state, cancels any earlier attempt and bumps the control
         * generation before a new attempt starts.
         */
        void startDlna(DlnaClient.Device target, String uri) {
            dlnaUri = uri;
            dlnaItemOwned = false;
            dlnaDuration = -1L;
            dlnaActions = null;
            dlnaActionsState = "";
            pausedDlnaSeek = null;
            dlnaControlGeneration++;
            dlnaResumeRequested = false;
            cancelDlnaStart();
            Bundle expected;
            try {
                expected = snapshotDlna(owner.get(), media);
                // A snapshot that is supported but no longer valid means the player changed
                // content after the device was picked, so the attempt is abandoned.
                if (expected == null || (expected.getBoolean("supported", false)
                        && !expected.getBoolean("valid", false))) {
                    throw new IllegalStateException();
                }
            } catch (Exception stale) {
                lost = true;
                notice("O conteúdo mudou antes da seleção da tela. Abra a transmissão novamente.");
                return;
            } catch (LinkageError incompatible) {
                lost = true;
                notice("Não foi possível consultar o player para transmitir.");
                return;
            }
            // The DLNA client is created once per session and reused across replacements; dispose
            // closes it.
            if (dlna == null) dlna = new DlnaClient(target);
            final DlnaStart attempt = new DlnaStart(dlna, expected);
            dlnaStart = attempt;
            // setMedia, play and the optional first seek run on the command thread; before each,
            // mayCommand checks on the main thread that the attempt is still current.
            commands.execute(new Runnable() { public void run() {
                try {
                    if (!attempt.mayCommand()) return;
                    attempt.client.setMedia(uri, attempt.requested.mime,
                            attempt.requested.title, attempt.requested.live);
                    if (!attempt.mayCommand()) return;
                    attempt.client.play();
                    boolean accepted = true;
                    // The first seek is tried only for non-live media with a position above 0; if
                    // the screen rejects it, start is not aborted, and the result is recorded for
                    // advanceDlnaStart.
                    if (!attempt.requested.live && attempt.position > 0L && attempt.mayCommand()) {
                        try {
                            attempt.client.seek(attempt.position);
                        } catch (Exception rejected) {
                            accepted = false;
                        }
                    }
                    final boolean seek = accepted;
                    MAIN.post(new Runnable() { public void run() {
                        if (!attempt.valid()) return;
                        attempt.firstSeekAccepted = seek;
                        // Marks the client ready so poll can start reading transport state, which
                        // is what drives confirmation.
                        dlnaReady = true;
                        poll();
                    }});
                } catch (Exception failed) {
                    MAIN.post(new Runnable() { public void run() {
                        if (!attempt.valid()) return;
                        cancelDlnaStart();
                        lost = true;
                        MAIN.removeCallbacks(startupTimeout);
                        notice(localSuspended
                                ? "A tela DLNA não confirmou a troca de conteúdo."
                                : "A tela DLNA não iniciou este conteúdo. O vídeo continua neste aparelho.");
                    }});
                }
            }});
        }

        /**
         * Drives the start attempt from each DLNA poll, returning true when poll should stop
         * handling this status. It allows one seek retry and one pause retry inside the deadline,
         * waits for their confirmation, and gives up (lost) when a requested pause or paused
         * position cannot be confirmed.
         */
        boolean advanceDlnaStart(String stateName, long position) {
            final DlnaStart attempt = dlnaStart;
            if (attempt == null) return false;
            // An attempt that is no longer valid, for example because the owner or profile
            // changed, ends by marking the session lost.
            if (!attempt.valid()) {
                cancelDlnaStart();
                lost = true;
                return true;
            }
            if (attempt.actionPending) return true;
            boolean playing = "PLAYING".equals(stateName);
            boolean paused = "PAUSED_PLAYBACK".equals(stateName);
            boolean open = SystemClock.elapsedRealtime() < attempt.deadline;
            // Once the initial deadline has passed, the startup timeout is run directly instead of
            // waiting for its posted copy.
            if (attempt.initial && !open) {
                startupTimeout.run();
                return true;
            }
            boolean needsSeek = attempt.positionDiffers(position, playing);
            // At most one seek retry, only for non-live media with a known target, while the
            // screen is playing or paused within the deadline; with an unknown position, it
            // retries only if the first seek failed.
            boolean retry = (playing || paused) && open && !attempt.retryUsed
                    && !attempt.requested.live
                    && (attempt.snapshotSupported || attempt.position > 0L)
                    && (position >= 0L ? needsSeek : !attempt.firstSeekAccepted);
            // When the local player was paused but the screen plays, a single pause command is
            // sent.
            boolean pause = playing && open
                    && attempt.paused && !attempt.pauseTried;
            if (retry || pause) {
                attempt.retryUsed |= retry;
                attempt.pauseTried |= pause;
                attempt.actionPending = true;
                // The retry runs on the command thread, where mayRecover also requires the
                // deadline not to have passed; failures are recorded and the next poll decides.
                commands.execute(new Runnable() { public void run() {
                    boolean seekFailed = retry
                            && attempt.mayRecover();
                    if (seekFailed) try {
                        attempt.client.seek(attempt.position);
                        seekFailed = false;
                    } catch (Exception failed) { }
                    boolean pauseFailed = pause && attempt.mayRecover();
                    if (pauseFailed) try {
                        attempt.client.pause();
                        pauseFailed = false;
                    } catch (Exception failed) { }
                    final boolean seekFailure = seekFailed;
                    final boolean pauseFailure = pauseFailed;
                    MAIN.post(new Runnable() { public void run() {
                        if (!attempt.valid()) return;
                        attempt.actionPending = false;
                        attempt.seekFailed = seekFailure;
                        attempt.pauseFailed = pauseFailure;
                        poll();
                    }});
                }});
                return true;
            }
            // Position still not where it was asked, or unknown after a retry.
            boolean unconfirmed = needsSeek || attempt.retryUsed && position < 0L;
            // After a retry, while the position is still unconfirmed and the window is open, the
            // attempt keeps waiting instead of deciding.
            boolean seekUnconfirmed = attempt.retryUsed && !attempt.seekFailed
                    && unconfirmed && open;
            if (seekUnconfirmed) return true;
            boolean pauseUnconfirmed = attempt.paused && attempt.pauseTried
                    && !attempt.pauseFailed && playing && open;
            if (pauseUnconfirmed) return true;
            // A screen that is neither playing nor paused (for example, still transitioning)
            // within the window falls through to ordinary status handling.
            if (!playing && !paused && open) return false;
            boolean confirmedPause = attempt.paused && paused;
            boolean impossiblePause = attempt.paused && !paused;
            // If a paused start cannot confirm its position, the attempt ends as lost instead of
            // leaving the TV paused at the wrong point.
            if (attempt.paused && unconfirmed) {
                cancelDlnaStart();
                lost = true;
                MAIN.removeCallbacks(startupTimeout);
                notice("A TV não confirmou a posição do vídeo pausado. Ele continua neste aparelho; pare a tentativa na TV antes de retomar.");
                return true;
            }
            if (attempt.seekFailed || unconfirmed) {
                notice("A tela não confirmou a posição solicitada. Você pode ajustar pelos controles.");
            }
            if (impossiblePause) {
                cancelDlnaStart();
                lost = true;
                MAIN.removeCallbacks(startupTimeout);
                notice("A TV não confirmou a pausa. O vídeo continua pausado neste aparelho; pare a tentativa na TV antes de retomar.");
                return true;
            }
            // From here the attempt is finished; later polls go through ordinary status handling.
            dlnaStart = null;
            if (confirmedPause) {
                // A confirmed pause is recorded as state 2 at the reported position; handoff runs
                // only when RemoteState accepts it as the requested pause.
                state.observe("dlna", 2, position);
                if (state.confirmRequestedPause("dlna", position)) handoff();
                refreshControls();
                return true;
            }
            return false;
        }

        /**
         * Applies a Cast item status. Statuses for other items, or arriving after close or during
         * stop, are ignored; a good status clears lost and the error count, may confirm playback
         * and hand off, and lets a pending HUD command check for completion.
         */
        void observe(String item, MediaItemStatus status) {
            if (status == null || active != this || state.isClosed() || state.isStopping()
                    || itemId == null || !itemId.equals(item)) {
                return;
            }
            boolean wasLost = lost;
            trace(10, status.getPlaybackState(), null);
            pollErrors = 0;
            lost = false;
            // MediaItemStatus states from FINISHED upward (finished, canceled, invalidated, error)
            // give a not-yet-confirmed transfer the chance to roll back to local playback.
            if (status.getPlaybackState() >= MediaItemStatus.PLAYBACK_STATE_FINISHED
                    && rollbackRejectedTransfer()) return;
            boolean confirmed = state.observe(item, status.getPlaybackState(),
                    status.getContentPosition());
            boolean paused = status.getPlaybackState() == MediaItemStatus.PLAYBACK_STATE_PAUSED;
            // A transfer requested to start paused is confirmed by a paused status, since
            // RemoteState.observe alone does not confirm it.
            if (!confirmed && paused && transfer != null
                    && !transfer.getBoolean("play_when_ready", true)) {
                confirmed = state.confirmRequestedPause(item, status.getContentPosition());
            }
            if (confirmed) handoff();
            if (hudAttempt != null) hudAttempt.observe();
            refreshControls();
            // Recovering from lost restarts the tick, which stopped rescheduling itself while the
            // session was lost.
            if (wasLost && !lost && active == this && !state.isClosed() && !state.isStopping()) {
                MAIN.removeCallbacks(tick);
                MAIN.postDelayed(tick, 2500);
            }
        }

        /**
         * Runs once remote playback is confirmed: ends loading, drops transfer and retired data,
         * stops the startup timeout, suspends and releases the local player by reflection, then
         * replays any queued replacement.
         */
        void handoff() {
            trace(11, 0, null);
            loading = false;
            localSuspended = true;
            transfer = null;
            transferOwner = null;
            // The previous item's relay is closed only now, because until confirmation a restore
            // could still need it.
            if (retiredRelay != null) {
                retiredRelay.close();
                retiredRelay = null;
            }
            retiredMedia = null;
            retiredState = null;
            retiredItemId = null;
            retiredOwner = null;
            retiredContentOwner = null;
            resumeWithoutRemotePosition = false;
            retiredAddress = null;
            MAIN.removeCallbacks(startupTimeout);
            Activity activity = owner.get();
            if (activity != null && !activity.isFinishing()) {
                try {
                    Class<?> bridge = Class.forName("com.dravebex.modern.DravebexModernBridge");
                    bridge.getMethod("suspendLiveForCast", Activity.class).invoke(null, activity);
                } catch (Exception ignored) { }
                try {
                    // releaseMediaPlayer is looked up as a declared method of the activity's own
                    // class; if that class does not declare it, the lookup throws and the release
                    // is skipped.
                    Method release = activity.getClass().getDeclaredMethod("releaseMediaPlayer");
                    release.setAccessible(true);
                    release.invoke(activity);
                } catch (Exception ignored) { }
            }
            toast(context, "Reproduzindo na tela");
            // The queued request is cleared before replace runs, so replace can queue a new one.
            if (queuedMedia != null) {
                Media next = queuedMedia;
                queuedMedia = null;
                Activity context = owner.get();
                if (context != null && !context.isFinishing()) replace(context, next);
            }
        }

        /**
         * Only one status request is in flight at a time (polling); the token and load generation
         * make a late reply to an older request do nothing.
         */
        void poll() {
            if (polling || state.isClosed() || state.isStopping()) return;
            final int token = ++pollGeneration;
            final int generation = loadGeneration;
            if (google != null && itemId != null) {
                polling = true;
                // A 10-second watchdog counts an unanswered Cast status request as a failure and
                // bumps the generation so the late reply is ignored.
                MAIN.postDelayed(new Runnable() { public void run() {
                    if (active != Session.this || token != pollGeneration || !polling) return;
                    pollGeneration++;
                    polling = false;
                    pollFailed();
                }}, 10000);
                try {
                    google.getStatus(itemId, null, new RemotePlaybackClient.ItemActionCallback() {
                        public void onResult(Bundle data, final String sessionId,
                                MediaSessionStatus sessionStatus, final String item,
                                final MediaItemStatus status) {
                            if (active != Session.this || token != pollGeneration
                                    || generation != loadGeneration) return;
                            polling = false;
                            observe(item, status);
                        }

                        public void onError(String error, int code, Bundle data) {
                            if (active != Session.this || token != pollGeneration
                                    || generation != loadGeneration) return;
                            polling = false;
                            pollFailed();
                        }
                    });
                } catch (Exception ignored) {
                    polling = false;
                    pollFailed();
                }
            } else if (dlna != null && dlnaReady) {
                polling = true;
                final DlnaClient client = dlna;
                final boolean live = media.live;
                // The DLNA queries run on the command thread, behind any control command already
                // queued, and the results are applied on the main thread.
                commands.execute(new Runnable() { public void run() {
                    try {
                        String transport = client.getTransportState();
                        DlnaClient.Position pos;
                        try {
                            pos = client.getPositionSnapshot();
                        } catch (Exception failed) {
                            // Live streams often have no position, so a failed position read is
                            // tolerated for them; for other media it counts as a poll failure.
                            if (live) pos = new DlnaClient.Position(-1L, -1L, "");
                            else throw failed;
                        }
                        final DlnaClient.Position result = pos;
                        final long position = live ? -1L : result.position;
                        Set<String> actions = dlnaActions;
                        // Transport actions are queried again only when the transport state
                        // changes; an unsupported query leaves them null, which disables pause and
                        // seek.
                        if (!transport.equals(dlnaActionsState)) {
                            try {
                                actions = client.getCurrentTransportActions();
                            } catch (Exception unsupported) {
                                actions = null;
                            }
                        }
                        final Set<String> observed = actions;
                        MAIN.post(new Runnable() { public void run() {
                            if (active != Session.this || client != dlna || token != pollGeneration
                                    || generation != loadGeneration) return;
                            polling = false;
                            pollErrors = 0;
                            // A non-empty URI that differs from the one sent means another sender
                            // took over the screen, so this session stops claiming the item and is
                            // marked lost.
                            if (!result.uri.isEmpty() && !dlnaUri.equals(result.uri)) {
                                dlnaItemOwned = false;
                                lost = true;
                                cancelHud();
                                notice("O conteúdo da tela foi alterado. Pare a sessão atual antes de transmitir novamente.");
                                return;
                            }
                            dlnaItemOwned = !dlnaUri.isEmpty();
                            dlnaDuration = result.duration;
                            dlnaActions = observed;
                            dlnaActionsState = transport;
                            lost = false;
                            if (advanceDlnaStart(transport, position)) return;
                            observePausedDlnaSeek(transport, position);
                            // Maps DLNA transport states to the playback codes used elsewhere:
                            // PLAYING 1, PAUSED_PLAYBACK 2, TRANSITIONING 3, anything else 4.
                            int status = "PLAYING".equals(transport) ? 1
                                    : "PAUSED_PLAYBACK".equals(transport) ? 2
                                    : "TRANSITIONING".equals(transport) ? 3 : 4;
                            if (state.observe("dlna", status, position)) handoff();
                            if (hudAttempt != null) hudAttempt.observe();
                            refreshControls();
                        }});
                    } catch (final Exception failed) {
                        MAIN.post(new Runnable() { public void run() {
                            if (active != Session.this || token != pollGeneration
                                    || generation != loadGeneration) return;
                            polling = false;
                            pollFailed();
                        }});
                    }
                }});
            }
        }

        /**
         * Three failures in a row mark the session lost; any successful reply resets the count to
         * 0.
         */
        void pollFailed() {
            if (active != this) return;
            pollErrors++;
            if (pollErrors >= 3) {
                lost = true;
                notice("A conexão com a tela foi interrompida. Reconecte o controle antes de trocar a reprodução.");
            }
        }

        /**
         * Restores control after a lost connection. A Cast client either reconnects itself or,
         * without that method, is rebuilt on the same route id with the old session id; while the
         * client reports recovery pending, polling stays stopped. Afterwards, polling restarts at
         * once.
         */
        void reconnect() {
            if (state.isClosed()) return;
            try {
                if (google != null) {
                    try {
                        google.getClass().getMethod("reconnect").invoke(google);
                    } catch (NoSuchMethodException legacy) {
                        String sessionId = google.getSessionId();
                        for (MediaRouter.RouteInfo route
                                : MediaRouter.getInstance(context).getRoutes()) {
                            if (route.getId().equals(routeId) && route.isEnabled()) {
                                google.release();
                                google = new RemotePlaybackClient(context, route);
                                if (sessionId != null) google.setSessionId(sessionId);
                                installGoogleCallback();
                                break;
                            }
                        }
                    }
                    try {
                        // A client still recovering keeps the session lost with polling stopped,
                        // so no command is sent until the connection returns.
                        if (Boolean.TRUE.equals(google.getClass().getMethod("isRecoveryPending")
                                .invoke(google))) {
                            lost = true;
                            polling = false;
                            pollGeneration++;
                            MAIN.removeCallbacks(tick);
                            refreshControls();
                            toast(context, "Reconectando o controle da tela…");
                            return;
                        }
                    } catch (NoSuchMethodException legacy) { }
                    // Without a known item, the current item is asked for so status can be bound
                    // again; a failure marks the session lost.
                    if (itemId == null) {
                        try {
                            final int generation = loadGeneration;
                            google.getClass().getMethod("getCurrentItem", Bundle.class,
                                    RemotePlaybackClient.ItemActionCallback.class)
                                    .invoke(google, null,
                                            new RemotePlaybackClient.ItemActionCallback() {
                                public void onResult(Bundle data, String sessionId,
                                        MediaSessionStatus sessionStatus, String item,
                                        MediaItemStatus status) {
                                    if (active != Session.this || generation != loadGeneration) return;
                                    itemId = item;
                                    state.bind(item);
                                    observe(item, status);
                                }

                                public void onError(String error, int code, Bundle data) {
                                    if (active != Session.this || generation != loadGeneration) return;
                                    lost = true;
                                    notice("A tela ainda não confirmou este conteúdo. Confirme a parada antes de retomar aqui.");
                                }
                            });
                        } catch (NoSuchMethodException compatible) { }
                    }
                }
                lost = false;
                pollErrors = 0;
                polling = false;
                pollGeneration++;
                MAIN.removeCallbacks(tick);
                MAIN.post(tick);
                refreshControls();
            } catch (Exception failed) {
                lost = true;
                notice("Ainda não foi possível reconectar com a tela.");
            }
        }

        /**
         * Pauses or resumes the remote item. For DLNA it also bumps the control generation and
         * records whether a resume was asked, which makes older paused-seek records ineligible.
         */
        void pause(boolean resume) {
            if (state.isStopping() || lost) return;
            cancelDlnaStart();
            if (dlna != null) {
                dlnaControlGeneration++;
                pausedDlnaSeek = null;
                dlnaResumeRequested = resume;
            }
            if (google != null) {
                RemotePlaybackClient.SessionActionCallback callback = controlCallback();
                try {
                    if (resume) google.resume(null, callback);
                    else google.pause(null, callback);
                } catch (Exception failed) {
                    notice("Não foi possível controlar a tela.");
                }
                return;
            }
            commands.execute(new Runnable() { public void run() {
                try {
                    if (resume) dlna.play();
                    else dlna.pause();
                } catch (Exception failed) {
                    MAIN.post(new Runnable() { public void run() {
                        notice("A tela não aceitou esse controle.");
                    }});
                }
            }});
        }

        /**
         * Cancels the pending HUD command and its 5-second timeout; any late callback then fails
         * HudAttempt.valid.
         */
        void cancelHud() {
            if (hudAttempt != null) {
                MAIN.removeCallbacks(hudAttempt);
                hudAttempt = null;
            }
        }

        /**
         * Sends one external pause, resume or seek command and tracks it until the screen confirms
         * it or 5 seconds pass. Returns false when controls are not allowed, no client exists,
         * Cast has no item yet, or sending failed at once.
         */
        boolean hudControl(final Activity activity, final boolean pause,
                final long positionMs, final boolean seek) {
            Bundle snapshot = getPlaybackSnapshot(activity);
            if (!snapshot.getBoolean(seek ? "can_seek" : pause ? "can_pause" : "can_resume", false)
                    || (google == null && dlna == null)
                    || (google != null && itemId == null)) return false;
            cancelHud();
            // The requested playback code is 0 for seek, 2 for pause and 1 for resume; a seek is
            // confirmed by position instead.
            final HudAttempt attempt = new HudAttempt(activity, seek ? 0 : pause ? 2 : 1);
            hudAttempt = attempt;
            MAIN.postDelayed(attempt, 5000);
            try {
                if (attempt.client == null) {
                    attempt.requestedPosition = seek ? positionMs : -1L;
                    // The delta is relative to the last known position. For example, position
                    // 100000 and target 130000 give a delta of 30000; prepare works out the chain,
                    // and the target is then set to the absolute request.
                    final DlnaPausedSeek seekIntent = seek
                            ? new DlnaPausedSeek(positionMs - Math.max(0L, state.position()))
                            : null;
                    if (seekIntent != null) {
                        seekIntent.prepare();
                        seekIntent.target = positionMs;
                    }
                    if (!seek) {
                        dlnaControlGeneration++;
                        pausedDlnaSeek = null;
                        dlnaResumeRequested = !pause;
                    }
                    commands.execute(new Runnable() { public void run() {
                        // Before contacting the screen, the command thread checks on the main
                        // thread, waiting at most 2 seconds, that the attempt is still current.
                        if (!dlnaMain(new Callable<Boolean>() { public Boolean call() {
                            return attempt.valid();
                        }}, false).booleanValue()) return;
                        try {
                            if (seek) attempt.dlnaClient.seek(positionMs);
                            else if (pause) attempt.dlnaClient.pause();
                            else attempt.dlnaClient.play();
                            MAIN.post(new Runnable() { public void run() {
                                // A seek acknowledged while the screen stays paused is remembered,
                                // so later polls that still show the old position are not mistaken
                                // for a failed seek.
                                if (seekIntent != null && seekIntent.ownerValid(true)) {
                                    seekIntent.acknowledged = true;
                                    if (seekIntent.paused
                                            && seekIntent.controls == dlnaControlGeneration
                                            && !dlnaResumeRequested
                                            && (state.playback() == 2
                                                || state.playback() == 3)) {
                                        pausedDlnaSeek = seekIntent;
                                    }
                                }
                                attempt.acknowledged();
                                if (attempt.valid()) poll();
                            }});
                        } catch (Exception failed) {
                            MAIN.post(new Runnable() { public void run() {
                                attempt.finish(true);
                            }});
                        }
                    }});
                    return true;
                }
                if (seek) attempt.client.seek(attempt.item, positionMs, null,
                        new RemotePlaybackClient.ItemActionCallback() {
                    public void onResult(Bundle data, String sessionId,
                            MediaSessionStatus sessionStatus, String item,
                            MediaItemStatus status) { attempt.finish(false); }
                    public void onError(String error, int code, Bundle data) {
                        attempt.finish(true);
                    }
                });
                else {
                    RemotePlaybackClient.SessionActionCallback callback =
                            new RemotePlaybackClient.SessionActionCallback() {
                        public void onResult(Bundle data, String sessionId,
                                MediaSessionStatus sessionStatus) {
                            attempt.acknowledged();
                        }
                        public void onError(String error, int code, Bundle data) {
                            attempt.finish(true);
                        }
                    };
                    if (pause) attempt.client.pause(null, callback);
                    else attempt.client.resume(null, callback);
                }
                // Cast replies arrive through callbacks, so this returns false only when the
                // attempt was already rejected by the time the call returns.
                return !attempt.rejected;
            } catch (Exception failed) {
                attempt.finish(true);
                return false;
            } catch (LinkageError unavailable) {
                attempt.finish(true);
                return false;
            }
        }

        /**
         * One external control command in flight, tied to the owner, client, item and load
         * generation it was created for; as a Runnable it is the 5-second timeout that fails the
         * command.
         */
        final class HudAttempt implements Runnable {
            final WeakReference<Activity> requestedOwner;
            final RemotePlaybackClient client;
            final DlnaClient dlnaClient;
            final String item;
            final int generation;
            final int requestedPlayback;
            long requestedPosition = -1L;
            boolean acknowledged;
            boolean rejected;

            HudAttempt(Activity activity, int playback) {
                requestedOwner = new WeakReference<Activity>(activity);
                client = google;
                dlnaClient = dlna;
                item = client == null ? "dlna" : itemId;
                generation = loadGeneration;
                requestedPlayback = playback;
            }

            void acknowledged() {
                if (!valid()) return;
                acknowledged = true;
                observe();
            }

            void observe() {
                if (!valid() || !acknowledged) return;
                CastControllerPlayback playback = playback();
                // A seek is done when the reported position is within 3000 ms of the target (asked
                // 120000, reported 118500: a difference of 1500, done); pause or resume is done
                // when the playback code matches.
                if (playback.owned && (requestedPosition >= 0L
                        ? playback.position >= 0L
                                && Math.abs(playback.position - requestedPosition)
                                        <= 3000L
                        : playback.playback == requestedPlayback)) finish(false);
            }

            /**
             * Valid only while it is still the current attempt for the same session, load, client
             * and item, and while the same activity owns the session and no stop is running.
             */
            boolean valid() {
                Activity activity = requestedOwner.get();
                return hudAttempt == this && active == Session.this && generation == loadGeneration
                        && google == client && dlna == dlnaClient
                        && (client == null
                                ? dlnaClient != null
                                : item != null && item.equals(itemId))
                        && ownsLocalActivity(activity) && !state.isClosed() && !state.isStopping();
            }

            /**
             * Runs once: it clears the attempt and its timeout; a failure shows a notice, and the
             * rejected flag feeds hudControl's return value.
             */
            void finish(boolean failed) {
                if (!valid()) return;
                rejected = failed;
                hudAttempt = null;
                MAIN.removeCallbacks(this);
                if (failed) notice("A tela não confirmou esse controle. Tente novamente.");
            }

            public void run() { finish(true); }
        }

        /**
         * One DLNA start attempt. It records the media, owner, generation and player snapshot, the
         * position and pause state to reproduce on the screen, its deadline, and the one-time seek
         * and pause retries.
         */
        final class DlnaStart {
            final DlnaClient client;
            final Media requested = media;
            final WeakReference<Activity> requestedOwner = new WeakReference<Activity>(owner.get());
            final int generation = loadGeneration;
            final boolean snapshotSupported;
            final int index;
            final String profile;
            final boolean paused;
            final long position;
            final boolean initial;
            final long startedAt;
            final long deadline;
            boolean seekFailed;
            boolean pauseFailed;
            boolean retryUsed;
            boolean pauseTried;
            boolean actionPending;
            boolean firstSeekAccepted = true;
            volatile boolean cancelled;

            DlnaStart(DlnaClient target, Bundle expectedState) {
                client = target;
                snapshotSupported = expectedState.getBoolean("supported", false);
                index = expectedState.getInt("index", -1);
                profile = expectedState.getString("profile_key");
                // The screen is asked to end up paused only when the player snapshot is supported
                // and said not to play when ready.
                paused = snapshotSupported
                        && !expectedState.getBoolean("play_when_ready", true);
                // Live items start at 0; otherwise the snapshot position, at least 0, is used when
                // supported, falling back to the media position.
                position = requested.live ? 0L
                        : snapshotSupported
                                ? Math.max(0L, expectedState.getLong("position",
                                        requested.position)) : requested.position;
                // The first start for a session gets 60 seconds; a start while local playback is
                // suspended or during a replacement gets 10.
                initial = !localSuspended && retiredMedia == null;
                startedAt = SystemClock.elapsedRealtime();
                deadline = startedAt + (initial ? 60000 : 10000);
            }

            boolean valid() {
                Activity activity = requestedOwner.get();
                if (cancelled || dlnaStart != this || active != Session.this
                        || client != dlna || generation != loadGeneration
                        || requested != media || activity != owner.get()
                        || !usableOwner(activity) || state.isClosed() || state.isStopping()
                        || lost) return false;
                // Without snapshot support the generic checks are enough; otherwise the player
                // must still show the same index and profile key.
                if (!snapshotSupported) return true;
                try {
                    Bundle current = snapshotDlna(activity, requested);
                    return current.getBoolean("valid", false)
                            && index == current.getInt("index", -1)
                            && (profile == null
                                    ? current.getString("profile_key") == null
                                    : profile.equals(current.getString("profile_key")));
                } catch (Exception failed) {
                    return false;
                } catch (LinkageError legacy) {
                    return false;
                }
            }

            /**
             * Callable from the command thread: it fails at once when cancelled or past an initial
             * deadline, then runs valid on the main thread, waiting at most 2 seconds; a failed
             * post or a timeout counts as not allowed.
             */
            boolean mayCommand() {
                if (cancelled || (initial && SystemClock.elapsedRealtime() >= deadline)) {
                    return false;
                }
                if (Looper.myLooper() == Looper.getMainLooper()) return valid();
                FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>() {
                    public Boolean call() { return valid(); }
                });
                if (!MAIN.post(task)) return false;
                try {
                    return task.get(2, TimeUnit.SECONDS)
                            && (!initial || SystemClock.elapsedRealtime() < deadline);
                } catch (Exception failed) {
                    task.cancel(false);
                    return false;
                }
            }

            /**
             * Recovery commands always need the deadline open, even for a non-initial attempt,
             * which mayCommand alone does not check.
             */
            boolean mayRecover() {
                return mayCommand() && SystemClock.elapsedRealtime() < deadline;
            }

            /**
             * While playing, the upper bound grows with elapsed time since start. For example,
             * target 60000 with 5000 ms elapsed accepts 57000 to 68000; paused or unknown
             * positions use no growth.
             */
            boolean positionDiffers(long observed, boolean playing) {
                if (requested.live || observed < 0L) return false;
                long tolerance = playing && !paused
                        ? Math.max(0L, SystemClock.elapsedRealtime() - startedAt) : 0L;
                return observed < position - 3000L
                        || observed > position + tolerance + 3000L;
            }
        }

        /**
         * A DLNA seek issued by the user, with the owner snapshot it was made under and the
         * earlier positions a paused screen may still report, so polls can tell a seek that has
         * not yet shown from one the screen dropped.
         */
        final class DlnaPausedSeek {
            final DlnaClient client;
            final Media requested;
            final WeakReference<Activity> requestedOwner;
            final int generation;
            final long controls;
            final boolean paused;
            final Bundle ownerSnapshot;
            final long delta;
            long before;
            long target;
            long[] stale = new long[0];
            boolean acknowledged;

            DlnaPausedSeek(long requestedDelta) throws Exception {
                delta = requestedDelta;
                client = dlna;
                requested = media;
                requestedOwner = new WeakReference<Activity>(owner.get());
                generation = loadGeneration;
                controls = dlnaControlGeneration;
                // Counts as paused when confirmed and paused, or when transitioning straight after
                // an earlier paused seek that is still eligible.
                paused = state.isConfirmed() && !dlnaResumeRequested
                        && (state.playback() == 2
                                || (state.playback() == 3 && pausedDlnaSeek != null
                                        && pausedDlnaSeek.eligible(false)));
                ownerSnapshot = dlnaControlOwner(owner.get(), requested);
            }

            /**
             * Valid only when session, client, media, generation and owner are unchanged and the
             * owner's profile keys, player kind and index match the snapshot taken at creation.
             * allowStop lets this check pass while a stop is running.
             */
            boolean ownerValid(boolean allowStop) {
                Activity activity = requestedOwner.get();
                if (active != Session.this || client == null || client != dlna
                        || requested != media || generation != loadGeneration
                        || activity != owner.get() || !usableOwner(activity)
                        || state.isClosed() || (!allowStop && state.isStopping()) || lost) return false;
                try {
                    Bundle current = dlnaControlOwner(activity, requested);
                    if (!ownerSnapshot.getBoolean("valid", false)
                            || !current.getBoolean("valid", false)) return false;
                    String[] keys = new String[] { "materialized", "selected", "profile" };
                    for (String key : keys) {
                        String expected = ownerSnapshot.getString(key);
                        String actual = current.getString(key);
                        if (expected == null ? actual != null : !expected.equals(actual)) return false;
                    }
                    return ownerSnapshot.getBoolean("modern", false)
                            == current.getBoolean("modern", false)
                            && ownerSnapshot.getInt("index", -1) == current.getInt("index", -1);
                } catch (Exception failed) {
                    return false;
                } catch (LinkageError legacy) {
                    return false;
                }
            }

            /**
             * Eligible to be carried forward only after the screen acknowledged it, while still
             * paused or transitioning, with no resume asked since and the control generation
             * unchanged.
             */
            boolean eligible(boolean allowStop) {
                return acknowledged && paused && controls == dlnaControlGeneration
                        && !dlnaResumeRequested
                        && (state.playback() == 2 || state.playback() == 3)
                        && ownerValid(allowStop);
            }

            // Chains onto a still-eligible paused seek and remembers up to 8 earlier positions
            // that the screen may still report.
            void prepare() {
                // Example: before 100000, no chain and delta 30000 give target 130000 and stale
                // [100000]. Chaining onto target 130000 with stale [100000] while the screen still
                // shows 100000 gives target 160000 and stale [100000, 130000].
                DlnaPausedSeek current = pausedDlnaSeek;
                before = Math.max(0L, state.position());
                boolean reuse = paused && controls == dlnaControlGeneration && current != null
                        && current.eligible(false);
                long base = reuse ? current.target : before;
                // When base + delta would overflow, the target is capped at Long.MAX_VALUE;
                // otherwise it is clamped at 0.
                target = delta > 0L && base > Long.MAX_VALUE - delta ? Long.MAX_VALUE
                        : Math.max(0L, base + delta);
                ArrayList<Long> values = new ArrayList<Long>();
                values.add(reuse && current.stale.length > 0 ? current.stale[0] : before);
                if (!values.contains(before)) values.add(before);
                int mandatory = values.size();
                if (reuse) {
                    for (long old : current.stale) {
                        if (!values.contains(old)) values.add(old);
                    }
                }
                if (reuse && !values.contains(current.target)) values.add(current.target);
                while (values.size() > 8) values.remove(mandatory);
                stale = new long[values.size()];
                for (int i = 0; i < stale.length; i++) stale[i] = values.get(i);
            }

            /**
             * True when both positions are known and within 3000 ms of each other.
             */
            boolean near(long a, long b) {
                return a >= 0L && b >= 0L
                        && (a >= b ? a - b <= 3000L : b - a <= 3000L);
            }

            /**
             * An unknown position counts as "not yet moved". A position near the target counts as
             * arrived (false); one near any stale entry counts as old (true).
             */
            boolean oldOrUnknown(long actual) {
                if (actual < 0L || near(actual, target)) return actual < 0L;
                for (long old : stale) {
                    if (near(actual, old)) return true;
                }
                return false;
            }
        }

        /**
         * A screen that plays again cancels any paused-seek chain and starts a new control
         * generation. A paused screen reporting a position that is neither the target nor a known
         * old one drops the chain.
         */
        void observePausedDlnaSeek(String stateName, long position) {
            DlnaPausedSeek current = pausedDlnaSeek;
            if ("PLAYING".equals(stateName)) {
                if (state.playback() != 1) dlnaControlGeneration++;
                dlnaResumeRequested = false;
                pausedDlnaSeek = null;
                return;
            }
            if (current == null) return;
            if (!current.eligible(false)
                    || ("PAUSED_PLAYBACK".equals(stateName)
                        && !current.near(position, current.target)
                        && !current.oldOrUnknown(position))) {
                pausedDlnaSeek = null;
            }
        }

        /**
         * Builds the seek on the main thread, works out the final target there just before
         * sending, and sends from the command thread. Long.MIN_VALUE marks "not allowed", and a
         * failed send shows a notice only if the owner is still valid.
         */
        void seekDlna(long delta) {
            final DlnaPausedSeek command;
            try {
                command = new DlnaPausedSeek(delta);
            } catch (Exception openingTooLate) {
                return;
            } catch (LinkageError incompatible) {
                return;
            }
            commands.execute(new Runnable() { public void run() {
                Long resolved = dlnaMain(new Callable<Long>() { public Long call() {
                    if (!command.ownerValid(false)) return Long.MIN_VALUE;
                    command.prepare();
                    return command.target;
                }}, Long.MIN_VALUE);
                if (resolved.longValue() == Long.MIN_VALUE) return;
                try {
                    command.client.seek(resolved.longValue());
                } catch (Exception failed) {
                    dlnaMain(new Callable<Boolean>() { public Boolean call() {
                        if (command.ownerValid(false)) {
                            notice("Não foi possível confirmar esse avanço ou retorno na tela.");
                        }
                        return false;
                    }}, false);
                    return;
                }
                // After acknowledgement, a seek sent while paused becomes the current chain, so
                // the next seek adds to its target instead of to a position the screen has not yet
                // reported.
                MAIN.post(new Runnable() { public void run() {
                    if (!command.ownerValid(true)) return;
                    command.acknowledged = true;
                    if (command.paused && command.controls == dlnaControlGeneration
                            && !dlnaResumeRequested
                            && (state.playback() == 2 || state.playback() == 3)) {
                        pausedDlnaSeek = command;
                    }
                    if (!state.isStopping()) poll();
                }});
            }});
        }

        /**
         * Cast pause and resume results trigger a poll, so the panel reflects the new state
         * without waiting for the next tick.
         */
        RemotePlaybackClient.SessionActionCallback controlCallback() {
            return new RemotePlaybackClient.SessionActionCallback() {
                public void onResult(Bundle data, String sessionId,
                        MediaSessionStatus sessionStatus) { poll(); }
                public void onError(String error, int code, Bundle data) {
                    notice("A tela não aceitou esse controle.");
                }
            };
        }

        // Runs the command on the main thread, waiting at most 2 seconds from other threads.
        <T> T dlnaMain(Callable<T> command, T fallback) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                try { return command.call(); }
                catch (Exception failed) { return fallback; }
            }
            // From a worker thread the command is posted and waited on for at most 2 seconds; a
            // failed post, an exception or a timeout returns the fallback, and cancel(false) does
            // not interrupt a task already running.
            FutureTask<T> task = new FutureTask<T>(command);
            if (!MAIN.post(task)) return fallback;
            try { return task.get(2, TimeUnit.SECONDS); }
            catch (Exception failed) {
                task.cancel(false);
                return fallback;
            }
        }

        /**
         * Describes who controls playback. Any usable activity other than the modern player is
         * valid with just the two profile preferences. The modern player must not be switching,
         * must report its current profile, and must show the same base address; then its playback
         * profile and index are added.
         */
        Bundle dlnaControlOwner(Activity activity, Media selected) throws Exception {
            Bundle result = new Bundle();
            if (!usableOwner(activity)) return result;
            result.putString("materialized", context.getSharedPreferences("PREF",
                    Context.MODE_PRIVATE).getString("dravebex_materialized_profile_key", ""));
            result.putString("selected", context.getSharedPreferences("PREF",
                    Context.MODE_PRIVATE).getString("dravebex_active_profile_key", ""));
            if (!"com.dravebex.modern.DravebexModernPlayerActivity".equals(activity.getClass().getName())) {
                result.putBoolean("valid", true);
                return result;
            }
            Class<?> player = activity.getClass();
            Field switching = player.getDeclaredField("switching");
            switching.setAccessible(true);
            if (Boolean.TRUE.equals(switching.get(activity))) return result;
            Method currentProfile = player.getDeclaredMethod("currentProfile");
            currentProfile.setAccessible(true);
            if (!Boolean.TRUE.equals(currentProfile.invoke(activity))) return result;
            Field currentUri = player.getDeclaredField("currentUri");
            currentUri.setAccessible(true);
            Object raw = currentUri.get(activity);
            if (!(raw instanceof String)) return result;
            String value = (String) raw;
            int option = value.indexOf('|');
            String base = option < 0 ? value : value.substring(0, option);
            if (!selected.uri.equals(new URI(base.trim()).toString())) return result;
            Field profile = player.getDeclaredField("playbackProfile");
            profile.setAccessible(true);
            result.putString("profile", (String) profile.get(activity));
            Field itemIndex = player.getDeclaredField("index");
            itemIndex.setAccessible(true);
            result.putInt("index", ((Number) itemIndex.get(activity)).intValue());
            result.putBoolean("modern", true);
            result.putBoolean("valid", true);
            return result;
        }

        /**
         * Picks the position to resume at after a DLNA stop. A reported position at or above 0
         * wins, else the earlier stopPosition, unless a paused seek is still in progress and the
         * reported position is old or unknown; then its target is used. For example, stale 100000,
         * target 130000 and reported 100500 resume at 130000.
         */
        long pausedDlnaStopPosition(int generation, DlnaClient expected, long fallback) {
            long resolved = fallback >= 0L ? fallback : stopPosition;
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new IllegalStateException("Main thread required");
            }
            if (!validStop(generation) || expected != dlna) return resolved;
            DlnaPausedSeek current = pausedDlnaSeek;
            return current != null && current.eligible(true) && current.oldOrUnknown(fallback)
                    ? current.target : resolved;
        }

        /**
         * Relative seek from the last known position, clamped at 0; Cast seeks the bound item
         * directly, while DLNA goes through seekDlna.
         */
        void seek(long delta) {
            if (media.live || state.isStopping() || lost) return;
            cancelDlnaStart();
            long base = Math.max(0L, state.position());
            long position = Math.max(0L, base + delta);
            if (google != null && itemId != null) {
                try {
                    google.seek(itemId, position, null,
                            new RemotePlaybackClient.ItemActionCallback() {
                        public void onResult(Bundle data, String sessionId,
                                MediaSessionStatus sessionStatus, String item,
                                MediaItemStatus status) { observe(item, status); }
                        public void onError(String error, int code, Bundle data) {
                            notice("A tela não aceitou avançar ou retroceder neste conteúdo.");
                        }
                    });
                } catch (Exception failed) {
                    notice("Não foi possível buscar esse ponto na tela.");
                }
            } else {
                seekDlna(delta);
            }
        }

        /**
         * Stops remote playback and, once the screen confirms, disposes the session and optionally
         * reopens local playback at the captured position. Cast refreshes the position before
         * stopping; DLNA reads it, stops and checks the transport state. A watchdog fails the stop
         * if nothing confirms it.
         */
        void stop(final Activity context, boolean reopenLocal) {
            // When RemoteState does not accept a new stop request, this call does nothing.
            if (!state.requestStop()) return;
            cancelDlnaStart();
            cancelHud();
            refreshControls();
            trace(12, 0, null);
            final int token = ++stopGeneration;
            stopAcknowledged = false;
            // The initial resume position is the confirmed position for non-live media, else -1.
            stopPosition = !media.live && state.isConfirmed() ? state.position() : -1L;
            queuedMedia = null;
            pollGeneration++;
            polling = false;
            MAIN.removeCallbacks(tick);
            MAIN.removeCallbacks(startupTimeout);
            if (google != null) {
                final RemotePlaybackClient stopClient = google;
                final int stopLoad = loadGeneration;
                final String stopItem = itemId;
                // For a CAF client with a known item and an owner that asked to resume, the stop
                // may tolerate a previous session that no longer exists on the screen.
                final boolean allowAbsent = reopenLocal && usableOwner(context)
                        && owner.get() == context && stopItem != null
                        && "com.dravebex.cast.caf.CafPlaybackClient"
                        .equals(stopClient.getClass().getName());
                // The single-element array lets both the 2-second fallback and the status reply
                // run action while only the first run sends the stop.
                final boolean[] sent = new boolean[] { false };
                final Runnable action = new Runnable() { public void run() {
                    if (!validStop(token) || sent[0]) return;
                    sent[0] = true;
                    MAIN.removeCallbacks(this);
                    try {
                        if (allowAbsent && (google != stopClient
                                || loadGeneration != stopLoad
                                || !stopItem.equals(itemId)
                                || owner.get() != context
                                || !usableOwner(context))) {
                            failedStop(token);
                            return;
                        }
                        Bundle options = allowAbsent ? new Bundle() : null;
                        if (options != null) {
                            options.putBoolean("dravebex_confirm_previous_session_absent", true);
                        }
                        google.stop(options, new RemotePlaybackClient.SessionActionCallback() {
                            public void onResult(Bundle data, String sessionId,
                                    MediaSessionStatus sessionStatus) {
                                if (data != null && data.getBoolean(
                                        "dravebex_previous_session_absent", false)) {
                                    if (allowAbsent && google == stopClient
                                            && loadGeneration == stopLoad
                                            && stopItem.equals(itemId)
                                            && owner.get() == context
                                            && usableOwner(context)) {
                                        finishedAbsent(context, token);
                                        return;
                                    }
                                    failedStop(token);
                                    return;
                                }
                                finishedStop(context, reopenLocal, token);
                            }
                            public void onError(String error, int code, Bundle data) {
                                failedStop(token);
                            }
                        });
                    } catch (Exception failed) {
                        failedStop(token);
                    }
                }};
                // For non-live media with an item, a fresh status is asked for so resumption uses
                // the latest position; if the reply does not arrive, the stop is sent after 2
                // seconds anyway.
                if (!media.live && itemId != null) {
                    final RemotePlaybackClient requestedClient = google;
                    final String requestedItem = itemId;
                    final int requestedLoad = loadGeneration;
                    MAIN.postDelayed(action, 2000);
                    try {
                        requestedClient.getStatus(requestedItem, null,
                                new RemotePlaybackClient.ItemActionCallback() {
                            public void onResult(Bundle data, String sessionId,
                                    MediaSessionStatus sessionStatus, String item,
                                    MediaItemStatus status) {
                                if (!validStop(token) || sent[0]) return;
                                if (google == requestedClient
                                        && loadGeneration == requestedLoad
                                        && requestedItem.equals(itemId)
                                        && requestedItem.equals(item)
                                        && status != null
                                        && RemoteState.hasResumePosition(
                                                status.getPlaybackState(),
                                                status.getContentPosition())) {
                                    stopPosition = status.getContentPosition();
                                }
                                action.run();
                            }
                            public void onError(String error, int code, Bundle data) {
                                action.run();
                            }
                        });
                    } catch (Exception failed) {
                        action.run();
                    }
                } else {
                    action.run();
                }
            } else if (dlna == null) {
                // A DLNA start that ended before creating its client sent nothing to the screen.
                finishedStop(context, reopenLocal, token);
            } else {
                // Each DLNA stop reads the position, stops, then checks that the transport reports
                // STOPPED or NO_MEDIA_PRESENT; any other state counts as a failed stop.
                final DlnaClient client = dlna;
                final boolean live = media.live;
                commands.execute(new Runnable() { public void run() {
                    try {
                        long position;
                        try {
                            position = live ? -1L : client.getPositionMs();
                        } catch (Exception ignored) {
                            position = -1L;
                        }
                        client.stop();
                        String transport = client.getTransportState();
                        if (!"STOPPED".equals(transport)
                                && !"NO_MEDIA_PRESENT".equals(transport)) {
                            throw new IllegalStateException();
                        }
                        final long takenPosition = position;
                        MAIN.post(new Runnable() { public void run() {
                            if (validStop(token) && client == dlna) {
                                if (!live) {
                                    stopPosition = pausedDlnaStopPosition(token, client,
                                            takenPosition);
                                }
                                finishedStop(context, reopenLocal, token);
                            }
                        }});
                    } catch (final Exception failed) {
                        MAIN.post(new Runnable() { public void run() {
                            failedStop(token);
                        }});
                    }
                }});
            }
            // The watchdog allows 12 seconds for Cast and 26 for DLNA; it does nothing once the
            // stop is acknowledged or the session has moved on.
            MAIN.postDelayed(new Runnable() { public void run() { failedStop(token); }},
                    google != null ? 12000 : 26000);
        }

        /**
         * A stop callback counts only while this session is active and stopping, and its token
         * matches the latest stop.
         */
        boolean validStop(int token) {
            return active == this && !state.isClosed() && state.isStopping()
                    && token == stopGeneration;
        }

        /**
         * Returns RemoteState from stopping and marks the session lost; local playback stays
         * suspended if it was, so two players never run at once.
         */
        void failedStop(int token) {
            if (!validStop(token) || stopAcknowledged) return;
            trace(14, 0, null);
            state.stopFailed();
            lost = true;
            notice(localSuspended
                    ? "A tela não confirmou a parada. A reprodução local continua suspensa para evitar duas sessões."
                    : "A tela não confirmou a parada. Reconecte o controle para encerrar a tentativa.");
        }

        /**
         * The screen reported the earlier session already gone, so no end-session call is made;
         * the session is disposed and the player resumes at stopPosition, the confirmed position,
         * or -1.
         */
        void finishedAbsent(Activity context, int token) {
            if (!validStop(token) || stopAcknowledged) return;
            trace(19, 2005, null);
            long position = media.live || resumeWithoutRemotePosition
                    ? -1L : stopPosition >= 0L
                            ? stopPosition : state.isConfirmed() ? state.position() : -1L;
            dispose();
            try {
                Class<?> bridge = Class.forName("com.dravebex.modern.DravebexModernBridge");
                bridge.getMethod("resumeAfterCast", Activity.class, long.class)
                        .invoke(null, context, position);
            } catch (Exception failed) {
                toast(context, "A transmissão anterior já terminou. Retome o vídeo pelo player.");
            }
        }

        /**
         * Marks the stop acknowledged so the watchdog and later failures do nothing, then ends a
         * managed Cast session if there is one, with a 2-second fallback; completeStop's guard
         * makes whichever arrives first do the work.
         */
        void finishedStop(final Activity context, final boolean reopenLocal, final int token) {
            if (!validStop(token) || stopAcknowledged) return;
            trace(13, 0, null);
            stopAcknowledged = true;
            if (google != null && google.hasSession() && google.isSessionManagementSupported()) {
                try {
                    google.endSession(null, new RemotePlaybackClient.SessionActionCallback() {
                        public void onResult(Bundle data, String sessionId,
                                MediaSessionStatus sessionStatus) {
                            completeStop(context, reopenLocal, token);
                        }
                        public void onError(String error, int code, Bundle data) {
                            completeStop(context, reopenLocal, token);
                        }
                    });
                    MAIN.postDelayed(new Runnable() { public void run() {
                        completeStop(context, reopenLocal, token);
                    }}, 2000);
                    return;
                } catch (Exception ignored) { }
            }
            completeStop(context, reopenLocal, token);
        }

        /**
         * Example: non-live with stopPosition 95000 resumes at 95000; live, or after an
         * unsubmitted replacement was restored, resumes at -1. Disposal happens before the player
         * is reopened.
         */
        void completeStop(Activity context, boolean reopenLocal, int token) {
            if (!validStop(token) || stopAcknowledged == false) return;
            unselectOwnedRoute(MediaRouter.UNSELECT_REASON_STOPPED);
            long position = media.live || resumeWithoutRemotePosition
                    ? -1L : stopPosition >= 0L
                            ? stopPosition : state.isConfirmed() ? state.position() : -1L;
            dispose();
            if (reopenLocal && context != null && !context.isFinishing()) {
                try {
                    Class<?> bridge = Class.forName("com.dravebex.modern.DravebexModernBridge");
                    bridge.getMethod("resumeAfterCast", Activity.class, long.class)
                            .invoke(null, context, position);
                } catch (Exception failed) {
                    toast(context, "Transmissão parada. Retome o vídeo pelo player.");
                }
            } else {
                toast(this.context, "Transmissão encerrada");
            }
        }

        /**
         * Unselects the route only when this session selected it and it is still the selected
         * route; CAF sessions have no route id, so nothing happens for them.
         */
        void unselectOwnedRoute(int reason) {
            if (google == null || routeId == null) return;
            try {
                MediaRouter router = MediaRouter.getInstance(context);
                MediaRouter.RouteInfo selected = router.getSelectedRoute();
                if (selected != null && routeId.equals(selected.getId())) {
                    router.unselect(reason);
                }
            } catch (Exception ignored) { }
        }

        /**
         * Shows a notice in the panel when one is open, as a dialog on a live owner, and as a
         * toast otherwise.
         */
        void notice(String text) {
            refreshControls();
            if (panel != null) {
                panel.notice(text);
                return;
            }
            Activity activity = owner.get();
            if (activity == null || activity.isFinishing()) {
                toast(context, text);
                return;
            }
            message(activity, "Transmissão para tela", text);
        }

        /**
         * Final teardown: cancels pending work, closes RemoteState, bumps every generation so late
         * callbacks drop out, shuts down the command thread, releases clients and both relays,
         * clears active if it is this session, and stops the cast service.
         */
        void dispose() {
            cancelDlnaStart();
            cancelHud();
            closeControls();
            state.close();
            loadGeneration++;
            pollGeneration++;
            stopGeneration++;
            commands.shutdownNow();
            MAIN.removeCallbacks(tick);
            MAIN.removeCallbacks(startupTimeout);
            if (google != null) {
                google.release();
                google = null;
            }
            if (dlna != null) {
                dlna.close();
                dlna = null;
            }
            if (relay != null) {
                relay.close();
                relay = null;
            }
            if (retiredRelay != null) {
                retiredRelay.close();
                retiredRelay = null;
            }
            if (active == this) active = null;
            context.stopService(new Intent(context, CastService.class));
        }
    }
}
