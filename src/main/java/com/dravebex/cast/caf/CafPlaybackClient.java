/*
 * Adapts a Cast framework session to the support-library RemotePlaybackClient API for one device
 * id. Route and session-manager callbacks select that device and adopt its session through
 * findSelectedDevice, connected and attach, and attach hands off to dispatchLoad, which sends one
 * load tagged with a random token. Item and session commands are answered only while the receiver
 * still shows that tagged item or a confirmed empty session. An integer generation is captured by
 * every timer, reply and callback, which drop themselves once a newer load, stop, failure or
 * release bumps it. When a load was sent but no current session exists, reconnect and the flagged
 * stop path go through CafSessionRecovery, and commands are routed to it while it is set.
 */
package com.dravebex.cast.caf;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaItemStatus;
import android.support.v7.media.MediaSessionStatus;
import android.support.v7.media.RemotePlaybackClient;
import android.util.Log;
import android.widget.Toast;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastReasonCodes;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.ResultCallback;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public final class CafPlaybackClient extends RemotePlaybackClient {
    /**
     * Startup deadlines are measured on elapsedRealtime from Load construction: the first load of
     * this client gets the 60 s value and every later load gets the 20 s value.
     */
    private static final long DEFAULT_STARTUP_DEADLINE_MS = 20000L;
    private static final long INITIAL_STARTUP_DEADLINE_MS = 60000L;
    /**
     * Passed unchanged into the recovery envelope together with the device, session, content,
     * token and media session id.
     */
    private static final String RECEIVER_APP_ID = "CC1AD845";

    /**
     * Every timer runs on this handler: the startup deadline, the startup retry poll, the
     * failed-load probe timeout and the stop fallback and hard timeout. release removes them all
     * at once.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Copied into each Load when it is built. Startup retries and guarded initial dispatches
     * continue only while it returns TRUE.
     */
    private Callable<Boolean> startupRetryGuard;
    /**
     * startupRetryUsed is never reset, so at most one startup retry happens per client. While
     * startupRetryPending is true, session start, resume and connect callbacks are ignored.
     */
    private boolean startupRetryUsed;
    private boolean startupRetryPending;
    private String deviceId;
    private CastContext castContext;
    private SessionManager manager;
    private MediaRouter router;
    private StatusCallback statusCallback;
    /**
     * Asked just before the load is sent for a fresher start position. A null answer keeps the
     * position given to play.
     */
    private Callable<Long> beforeLoad;
    private CastSession session;
    /**
     * The session seen starting after this client selected the route and before any load. Until a
     * load is sent, attach accepts only this session.
     */
    private CastSession startingSession;
    private RemoteMediaClient remote;
    /**
     * Null until set by attach or setSessionId. Once set, matches rejects sessions of the same
     * device that carry another id.
     */
    private String expectedSession;
    /**
     * Bumped on each play, stop, failed load, cancelled startup and release. Async work captures
     * it and ignores itself when it no longer matches.
     */
    private int generation;
    private boolean released;
    private boolean startupCancelled;
    /**
     * Set once the route is selected or a connected session is adopted, after which
     * findSelectedDevice returns at once.
     */
    private boolean selected;
    /**
     * Separate one-shot guards for ending a connected and a still-starting session, so
     * disconnectInitialSession requests each at most once.
     */
    private boolean connectedDisconnectRequested;
    private boolean pendingDisconnectRequested;
    /**
     * Set when the first load is submitted and never cleared. Before it, stop and failure can
     * simply cancel startup; after it, they must prove what the receiver holds.
     */
    private boolean loadEverSent;
    private Load load;
    private StopAttempt stopAttempt;
    private SessionActionCallback endingCallback;
    /**
     * stopConfirmed gates endSession and blocks reattach; receiverEndedByStop lets endSession
     * answer ENDED without another request.
     */
    private boolean stopConfirmed;
    private boolean receiverEndedByStop;
    /**
     * Whether local playback may resume without the receiver also playing. True only until a load
     * is submitted, then derived from terminal-idle evidence.
     */
    private boolean localResumeSafe = true;
    private boolean transferPlayWhenReady = true;
    private boolean lastLoadSubmitted;
    private boolean diagnosticLive;
    private String diagnosticMime = "UNKNOWN";
    private boolean loadReplyReceived;
    private int lastLoadCode = -1;
    private boolean statusReplyReceived;
    private int lastStatusCode;
    private Context recoveryContext;
    private CastDevice recoveryDevice;
    private CafSessionRecovery recovery;
    private String currentContent;
    /**
     * Random token of the last sent load, echoed back in the item's custom data and used with the
     * content id to recognise the owned item.
     */
    private String mediaToken;
    /**
     * Zero until ownsMedia binds the first positive id it observes, then fixed for that load.
     */
    private long mediaSessionId;
    /**
     * Formed as "caf-" plus the load generation, for example "caf-3" when generation is 3.
     */
    private String itemId;
    private boolean ownedItemObserved;
    private boolean loadAccepted;
    /**
     * Sticky until the next dispatch resets it. Once set, ownsMedia returns false and recovery
     * refuses to start.
     */
    private boolean ownershipLost;
    private boolean emptySessionConfirmed;
    /**
     * The session current at the moment the route was selected, so onSessionStarting does not
     * adopt it as the new starting session.
     */
    private CastSession sessionBeforeSelection;
    /**
     * The session whose start failed with CANCELED and triggered the retry; every later callback
     * for it is ignored.
     */
    private CastSession abandonedStartingSession;

    /**
     * Discovery may add or update the device's route after construction, so each route event
     * retries selection until selected is set.
     */
    private final MediaRouter.Callback routes = new MediaRouter.Callback() {
        @Override public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) { findSelectedDevice(); }
        @Override public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) { findSelectedDevice(); }
    };

    private final SessionManagerListener<CastSession> sessions =
            new SessionManagerListener<CastSession>() {
                @Override public void onSessionStarting(CastSession s) {
                    // Ignores events during a pending retry and from the abandoned session. The
                    // starting session is adopted only before any load, with no session yet, and
                    // when it differs from the one current at selection.
                    if (released || startupRetryPending
                            || abandonedStartingSession != null
                                    && s == abandonedStartingSession) return;
                    if (!matches(s)) return;
                    if (selected && !startupCancelled && !loadEverSent
                            && session == null && startingSession == null
                            && s != sessionBeforeSelection) {
                        startingSession = s;
                    }
                    log(2, 0);
                }

                // Both a fresh start and a resume reach attach through connected, which also ends
                // the session when startup was cancelled.
                @Override public void onSessionStarted(CastSession s, String id) {
                    connected(s);
                }

                @Override public void onSessionStartFailed(CastSession s, int error) {
                    // Order matters: a CANCELED failure of the adopted starting session is first
                    // offered to retryStartup. Before any load, failures of other sessions are
                    // then ignored.
                    if (startupRetryPending || abandonedStartingSession != null
                            && s == abandonedStartingSession) return;
                    if (retryStartup(s, error)) return;
                    if (!loadEverSent && (startingSession != null && s != startingSession
                            || session != null && s != session)) return;
                    // A null failed session still fails the load when the route was selected and
                    // no session is attached yet.
                    if (matches(s) || session == s || startingSession == s
                            || selected && session == null && s == null) {
                        failLoad(error);
                    }
                }

                @Override public void onSessionResuming(CastSession s, String id) {
                    if (matches(s)) log(3, 0);
                }

                @Override public void onSessionResumed(CastSession s, boolean wasSuspended) {
                    connected(s);
                }

                @Override public void onSessionResumeFailed(CastSession s, int error) {
                    // A resume failure of the abandoned session or during a pending retry is not
                    // this client's failure.
                    if (startupRetryPending || abandonedStartingSession != null
                            && s == abandonedStartingSession) return;
                    if (matches(s) || session == s) failLoad(error);
                }

                @Override public void onSessionSuspended(CastSession s, int reason) {
                    if (s == session) log(4, reason);
                }

                @Override public void onSessionEnding(CastSession s) {
                    // Do not detach early: stop must observe the terminal IDLE first.
                    if (s == session) log(5, 0);
                }

                @Override public void onSessionEnded(CastSession s, int error) {
                    // Only the attached session matters. stopAttempt is read before
                    // observeReplacement so the check below uses the same attempt.
                    if (released || s != session) return;
                    StopAttempt stop = stopAttempt;
                    observeReplacement();
                    // Only an explicit user stop may clear both local and remote state. An
                    // ordinary transport loss retains the exact owner for reconnect.
                    CastSession current = manager.getCurrentCastSession();
                    RemoteMediaClient sessionRemote = s.getRemoteMediaClient();
                    // The end counts as an owned stop only after fallbackStop asked for it, with
                    // the same session, remote, token, content and bound media session id, no
                    // replacement, no other current session, and error 0 or a code the framework
                    // maps to CASTING_STOPPED.
                    boolean explicit = stop != null && current(stop) && stop.fallbackRequested
                            && s == stop.session && remote == stop.remote
                            && (sessionRemote == null || sessionRemote == stop.remote)
                            && stop.mediaToken.equals(mediaToken)
                            && stop.contentId.equals(currentContent)
                            && stop.mediaSessionId == mediaSessionId
                            && !ownershipLost && (current == null || current == s)
                            && successfulExplicitEnd(error);
                    log(6, error);
                    // The remote is detached and session cleared before finishing the stop, so
                    // callbacks from finishStop already see no exact session.
                    detachRemote();
                    session = null;
                    if (stop != null && current(stop)) {
                        receiverEndedByStop = explicit;
                        finishStop(stop, explicit);
                    }
                    // endSession's pending callback is answered ENDED whenever the attached
                    // session ends, whether or not a stop attempt was current.
                    SessionActionCallback callback = endingCallback;
                    endingCallback = null;
                    if (callback != null) {
                        callback.onResult(new Bundle(), "caf", status(
                                MediaSessionStatus.SESSION_STATE_ENDED));
                    }
                }
            };

    /**
     * Each receiver status update is forwarded to publishStatus, which applies the ownership
     * checks before notifying.
     */
    private final RemoteMediaClient.Callback mediaCallback = new RemoteMediaClient.Callback() {
        @Override public void onStatusUpdated() { publishStatus(); }
    };

    public CafPlaybackClient(Context context, android.support.v7.media.MediaRouter.RouteInfo route) {
        // Route extras need the CastDevice class loader before getFromBundle can unparcel the
        // device. On any failure release unregisters what initialize already added, then the error
        // is rethrown.
        super(context.getApplicationContext(), route);
        try {
            requireMain();
            Bundle extras = route.getExtras();
            if (extras != null) extras.setClassLoader(CastDevice.class.getClassLoader());
            CastDevice device = CastDevice.getFromBundle(extras);
            if (device == null || device.getDeviceId() == null) {
                throw new IllegalArgumentException("Cast device metadata missing");
            }
            initialize(context, device.getDeviceId());
        } catch (RuntimeException e) { release(); throw e;
        } catch (LinkageError e) { release(); throw e; }
    }

    public CafPlaybackClient(Context context, CafDiscovery.Device device) {
        // initialize handles its own cleanup and rethrows, so this constructor needs no try block.
        super(context.getApplicationContext());
        initialize(context, device.id);
    }

    private void initialize(Context context, String id) {
        // Listeners are registered before findSelectedDevice so session callbacks caused by
        // selecting the route are not missed; active scanning is requested so the device's route
        // can appear.
        try {
            requireMain();
            deviceId = id;
            recoveryContext = context.getApplicationContext();
            castContext = CastContext.getSharedInstance(context.getApplicationContext());
            manager = castContext.getSessionManager();
            router = MediaRouter.getInstance(context.getApplicationContext());
            manager.addSessionManagerListener(sessions, CastSession.class);
            router.addCallback(castContext.getMergedSelector(), routes,
                    MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY
                            | MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
            findSelectedDevice();
        } catch (RuntimeException e) { release(); throw e;
        } catch (LinkageError e) { release(); throw e; }
    }

    public static void prepare(Context context) {
        // Creates the shared CastContext ahead of time; it must also run on the main looper.
        requireMain();
        CastContext.getSharedInstance(context.getApplicationContext());
    }

    public static RemotePlaybackClient create(Context context,
            android.support.v7.media.MediaRouter.RouteInfo route) {
        return new CafPlaybackClient(context, route);
    }

    public static RemotePlaybackClient create(Context context, Object device) {
        // Any object other than a discovery device is rejected with the same message the route
        // constructor uses.
        if (!(device instanceof CafDiscovery.Device)) {
            throw new IllegalArgumentException("Cast device metadata missing");
        }
        return new CafPlaybackClient(context, (CafDiscovery.Device) device);
    }

    /**
     * Attaches to an already connected session for this device, or selects the
     * device's route once.
     */
    private void findSelectedDevice() {
        // Runs at most until selected is set; later route events and play calls return here
        // immediately.
        if (released || startupCancelled || selected) return;
        CastSession current = manager.getCurrentCastSession();
        // A connected session for this device is adopted directly without reselecting its route.
        if (matches(current) && current.isConnected()) { selected = true; attach(current); return; }
        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            CastDevice candidate = CastDevice.getFromBundle(route.getExtras());
            if (route.isEnabled() && !route.isDefault() && candidate != null
                    && deviceId.equals(candidate.getDeviceId())) {
                // Records the session current before selection so it is not mistaken for the
                // session this selection starts.
                sessionBeforeSelection = current; selected = true; log(1, 0);
                route.select(); return;
            }
        }
    }

    private boolean successfulExplicitEnd(int error) {
        // Error 0 counts as success; otherwise the framework maps the status code to a reason
        // code, and a failed lookup counts as not successful.
        if (error == 0) return true;
        try {
            return castContext != null
                    && castContext.getCastReasonCodeForCastStatusCode(error)
                            == CastReasonCodes.CASTING_STOPPED;
        } catch (RuntimeException e) { return false;
        } catch (LinkageError e) { return false; }
    }

    private boolean matches(CastSession candidate) {
        // While expectedSession is null any session of the device matches; after attach only the
        // same session id does.
        return deviceId != null && candidate != null && candidate.getCastDevice() != null
                && deviceId.equals(candidate.getCastDevice().getDeviceId())
                && (expectedSession == null || expectedSession.equals(candidate.getSessionId()));
    }

    private void connected(CastSession candidate) {
        // Stale, abandoned or foreign sessions are ignored. After startup was cancelled, the
        // session this client started is ended rather than used, and a failure there is only
        // logged.
        if (released || startupRetryPending || abandonedStartingSession != null
                && candidate == abandonedStartingSession || !matches(candidate)) return;
        if (startupCancelled) {
            if (candidate == startingSession || candidate == session) {
                try { disconnectInitialSession(); }
                catch (RuntimeException ignored) { log(14, -1); }
                catch (LinkageError ignored) { log(14, -2); }
            }
            return;
        }
        attach(candidate);
    }

    private void attach(CastSession candidate) {
        // attach returns quietly unless the candidate matches, is connected and is the manager's
        // current session; reconnect checks exactSession afterwards for this reason.
        if (released || startupCancelled || startupRetryPending
                || abandonedStartingSession != null && candidate == abandonedStartingSession
                || !matches(candidate) || !candidate.isConnected()
                || manager.getCurrentCastSession() != candidate) return;
        // Before any load, only the starting session this client saw may be adopted.
        if (!loadEverSent && startingSession != null && startingSession != candidate) return;
        // After a load, no reattach is allowed while a stop is confirmed, in flight or waiting for
        // endSession.
        if (loadEverSent && (stopConfirmed || stopAttempt != null
                || endingCallback != null)) return;
        CafSessionRecovery pending = recovery;
        // A recovery that is stopping owns the stop, so a reappearing session is not attached; the
        // recovery is closed and cleared only if it is still the current one.
        if (pending != null && pending.stopping()) {
            pending.close();
            if (recovery == pending) recovery = null;
            return;
        }
        RemoteMediaClient client = candidate.getRemoteMediaClient();
        // A connected session without a media client cannot carry the load; failLoad receives the
        // negative code -2.
        if (client == null) { failLoad(-2); return; }
        // A live session supersedes any recovery. detachRemote then unregisters the old media
        // callback before the new remote gets it.
        closeRecovery();
        recoveryDevice = candidate.getCastDevice();
        // Replace any remote left by a prior session before taking exclusive ownership.
        detachRemote();
        session = candidate; expectedSession = candidate.getSessionId(); remote = client;
        remote.registerCallback(mediaCallback); log(7, 0);
        // After a load, status is republished for the reattached session; dispatchLoad does
        // nothing when the current load was already sent.
        if (loadEverSent) publishStatus();
        dispatchLoad();
    }

    @Override public boolean isRemotePlaybackSupported() { return !released; }
    @Override public boolean isQueuingSupported() { return false; }
    @Override public boolean isSessionManagementSupported() { return true; }
    @Override public boolean isMessagingSupported() { return false; }
    /**
     * True for the exact attached session, or for a recovery that reports ready.
     */
    @Override public boolean hasSession() {
        return exactSession() || recovery != null && recovery.ready();
    }

    @Override public String getSessionId() {
        // Uses the live session's id; without one, reports expectedSession only while a recovery
        // is ready, otherwise null.
        return session == null ? recovery != null && recovery.ready()
                ? expectedSession : null : session.getSessionId();
    }
    @Override public void setSessionId(String id) {
        requireMain();
        // Changing the id closes a recovery bound to the old one. If the attached session no
        // longer matches the new id, the client is released before throwing.
        if (recovery != null && (id == null || !id.equals(expectedSession))) {
            closeRecovery();
        }
        expectedSession = id;
        if (session != null && !matches(session)) {
            release();
            throw new IllegalArgumentException("Different Cast session");
        }
    }
    @Override public void setStatusCallback(StatusCallback callback) { statusCallback = callback; }

    /**
     * setBeforeLoad, setStartupRetryGuard and setTransferPlayWhenReady must run on the main
     * looper. play captures the guard into its Load.
     */
    public void setBeforeLoad(Callable<Long> callback) {
        requireMain(); beforeLoad = callback;
    }

    public void setStartupRetryGuard(Callable<Boolean> callback) {
        requireMain(); startupRetryGuard = callback;
    }

    public void setTransferPlayWhenReady(boolean playWhenReady) {
        // play resets this to true before dispatching, so a value set before play is overwritten;
        // only a call after play affects a load that is sent later.
        requireMain(); transferPlayWhenReady = playWhenReady;
    }

    /**
     * After release always false, so callers treat a released client as uncertain.
     */
    public boolean isLocalResumeSafe() { requireMain(); return !released && localResumeSafe; }
    public boolean wasLastLoadSubmitted() { requireMain(); return lastLoadSubmitted; }

    public Bundle diagnostics() {
        // Each value is read at call time; caf_empty_confirmed requires both the stored
        // confirmation and a current empty own session. Recovery values are merged last and
        // override equal keys.
        requireMain();
        Bundle result = new Bundle();
        result.putBoolean("caf_session_connected", hasSession());
        result.putBoolean("caf_exact_session", exactSession());
        result.putBoolean("caf_media_info_present", remote != null && remote.getMediaInfo() != null);
        result.putBoolean("caf_media_status_present", remote != null && remote.getMediaStatus() != null);
        result.putBoolean("caf_active_media_session", remote != null && remote.hasMediaSession());
        result.putBoolean("caf_owned_item_observed", ownedItemObserved);
        result.putBoolean("caf_load_accepted", loadAccepted);
        result.putBoolean("caf_owned_item_replaced", ownershipLost);
        result.putBoolean("caf_empty_confirmed", emptySessionConfirmed && emptyOwnSession());
        result.putBoolean("caf_status_reply_received", statusReplyReceived);
        result.putInt("caf_status_code", lastStatusCode);
        result.putBoolean("caf_live", diagnosticLive);
        result.putString("caf_mime", diagnosticMime);
        result.putInt("caf_player_state", remote == null ? -1 : remote.getPlayerState());
        result.putInt("caf_idle_reason", remote == null ? -1 : remote.getIdleReason());
        result.putBoolean("caf_load_submitted", lastLoadSubmitted);
        result.putBoolean("caf_load_reply_received", loadReplyReceived);
        result.putInt("caf_load_result_code", lastLoadCode);
        CafSessionRecovery pending = recovery;
        if (pending != null) result.putAll(pending.diagnostics());
        return result;
    }

    /** Cancels the undelivered initial load, or ends this client's session after a rejected load. */
    public void disconnectAfterRejectedLoad() {
        // Throws when local resume is unsafe. Before any load it cancels startup; after one it
        // ends the current session without stopping casting, and only when it is this client's
        // attached session.
        requireMain();
        if (!isLocalResumeSafe()) throw new IllegalStateException("Remote result uncertain");
        if (!loadEverSent) { cancelInitialLoad(); return; }
        CastSession current = manager.getCurrentCastSession();
        if (current != null && current == session && matches(current)) {
            manager.endCurrentSession(false);
        }
    }

    /** Invalidates every asynchronous continuation of the initial load. */
    private void cancelInitialLoad() {
        // Dropping the load and bumping generation invalidates the startup deadline, the retry
        // poll and any load reply still pending.
        startupCancelled = true; load = null; generation++;
        disconnectInitialSession();
    }

    private void disconnectInitialSession() {
        // Never terminate a session that has already received a load.
        if (loadEverSent) return;
        // Only the current session that is this client's attached or starting session may be
        // ended.
        CastSession current = manager.getCurrentCastSession();
        if (current == null || !matches(current)
                || current != session && current != startingSession) return;
        boolean connected = current.isConnected();
        // One request per connected or pending state. If endCurrentSession throws, the flag is
        // cleared so a later call can try again, and the exception propagates.
        if (connected ? connectedDisconnectRequested : pendingDisconnectRequested) return;
        if (connected) connectedDisconnectRequested = true;
        else pendingDisconnectRequested = true;
        try {
            log(14, connected ? 1 : 0); manager.endCurrentSession(false);
        } catch (RuntimeException e) {
            if (connected) connectedDisconnectRequested = false;
            else pendingDisconnectRequested = false; throw e;
        }
    }

    public void reconnect() {
        // Throws for release, any stop in progress, a missing session or a replaced item, so the
        // caller learns synchronously that control was not regained.
        requireMain();
        if (released) throw new IllegalStateException("Cast client released");
        if (stopConfirmed || stopAttempt != null || endingCallback != null
                || recovery != null && recovery.stopping()) {
            throw new IllegalStateException("Cast stop in progress");
        }
        CastSession current = manager.getCurrentCastSession();
        // With no current session the client tries CafSessionRecovery, which may still be pending
        // when this returns.
        if (current == null) {
            // No current session: recover the retained receiver session.
            startRecovery(); return;
        }
        if (!loadEverSent || expectedSession == null || !matches(current)
                || !current.isConnected()) {
            throw new IllegalStateException("Cast session unavailable");
        }
        // attach returns silently on failure, so exactSession confirms the result.
        attach(current);
        if (!exactSession()) throw new IllegalStateException("Cast session unavailable");
        if (loadEverSent && remote.getMediaInfo() != null && !ownsMedia()) {
            throw new IllegalStateException("Cast item replaced");
        }
    }

    /** True while a receiver-session recovery is still pending. */
    public boolean isRecoveryPending() {
        // True while recovery exists and reports pending.
        requireMain();
        return recovery != null && recovery.pending();
    }

    /** Owner-verified playback snapshot taken from the recovered receiver session. */
    public Bundle getRecoveryPlaybackSnapshot() {
        // Returns null without recovery; with one, "owned" is false until it has a sample, and
        // seek is reported false for live streams.
        requireMain();
        if (recovery == null) return null;
        Bundle result = new Bundle();
        CafSessionRecovery.Sample sample = recovery.snapshot();
        result.putBoolean("owned", sample != null);
        if (sample != null) {
            result.putInt("playback", legacyState(sample.playerState, sample.idleReason));
            result.putLong("position", sample.position);
            result.putLong("duration", sample.duration);
            result.putBoolean("pause", sample.canPause);
            result.putBoolean("seek", sample.canSeek && !diagnosticLive);
        }
        return result;
    }

    private void startRecovery() { startRecovery(null); }

    private void startRecovery(final SessionActionCallback stopCallback) {
        // A plain reconnect keeps a recovery that is pending or ready and replaces only a dead
        // one; a stop request always starts fresh.
        if (recovery != null && stopCallback == null) {
            if (recovery.pending() || recovery.ready()) return;
            closeRecovery();
        }
        if (stopCallback != null) closeRecovery();
        // Recovery needs the full owned identity: an observed, not replaced item with session id,
        // token, content, bound media session id and item id.
        if (!loadEverSent || !ownedItemObserved || ownershipLost || expectedSession == null
                || mediaToken == null || currentContent == null || mediaSessionId <= 0
                || itemId == null) {
            throw new IllegalStateException("Receiver ownership unavailable");
        }
        // Captured values let later callbacks detect a newer load, stop or release.
        int token = generation; String mediaId = itemId;
        CastDevice device = recoveryDevice;
        // Prefers the device from a current enabled route of this id, falling back to the device
        // saved at the last attach.
        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            CastDevice candidate = CastDevice.getFromBundle(route.getExtras());
            if (route.isEnabled() && !route.isDefault() && candidate != null
                    && deviceId.equals(candidate.getDeviceId())) {
                device = candidate; break;
            }
        }
        CafSessionRecovery.Envelope envelope =
                new CafSessionRecovery.Envelope(deviceId, RECEIVER_APP_ID,
                        expectedSession, currentContent, mediaToken, mediaSessionId);
        final CafSessionRecovery candidate =
                new CafSessionRecovery(recoveryContext, device, envelope,
                new CafSessionRecovery.FailureHost() {
                    public boolean valid(CafSessionRecovery instance) {
                        // Re-evaluated on every recovery event: still the same recovery,
                        // generation and item, no stop or release, no current framework session,
                        // and the recovered session and item still match.
                        return !released && !startupCancelled && !stopConfirmed
                                && stopAttempt == null && endingCallback == null
                                && recovery == instance && generation == token
                                && mediaId.equals(itemId) && !ownershipLost
                                && manager.getCurrentCastSession() == null
                                && envelope.sessionId.equals(expectedSession)
                                && instance.matchesItem(currentContent, mediaToken, mediaSessionId);
                    }
                    public void status(CafSessionRecovery instance) {
                        // Publishes ACTIVE with the recovered item status only while the recovery
                        // is valid and ready.
                        if (valid(instance) && instance.ready() && statusCallback != null) {
                            statusCallback.onItemStatusChanged(new Bundle(), expectedSession,
                                    CafPlaybackClient.status(MediaSessionStatus.SESSION_STATE_ACTIVE),
                                    mediaId, currentStatus());
                        }
                    }
                    public void replaced(CafSessionRecovery instance) {
                        // A report that the item was replaced marks ownership lost even when other
                        // checks would fail, provided this is still the current recovery.
                        if (recovery == instance) { ownershipLost = true; emptySessionConfirmed = false; }
                    }
                    public void failed(CafSessionRecovery instance, Bundle diagnostics) {
                        // Recovery started for a stop reports failure through the stop callback;
                        // only an ordinary reconnect shows the toast.
                        if (stopCallback != null || !valid(instance)) return;
                        Toast.makeText(recoveryContext,
                                "N\u00e3o foi poss\u00edvel reconectar o controle da tela. Tente novamente.",
                                Toast.LENGTH_LONG).show();
                    }
                });
        // Assigned before start so valid sees this instance as current during synchronous
        // callbacks.
        recovery = candidate;
        if (stopCallback != null) {
            candidate.startForStop(new CafSessionRecovery.Callback() {
                public void complete(boolean success) {
                    // A stale completion is dropped; any failed recheck answers the stop with
                    // ERROR_UNKNOWN.
                    if (released || recovery != candidate || generation != token) return;
                    if (!success || startupCancelled || ownershipLost
                            || manager.getCurrentCastSession() != null
                            || !mediaId.equals(itemId)
                            || !envelope.sessionId.equals(expectedSession)
                            || !candidate.matchesItem(currentContent, mediaToken, mediaSessionId)) {
                        error(stopCallback, MediaControlIntent.ERROR_UNKNOWN); return;
                    }
                    Bundle result = new Bundle();
                    // An absent previous session answers success with a marker but does not set
                    // stopConfirmed; only an observed end confirms the stop, and any other outcome
                    // is an error.
                    if (candidate.previousSessionAbsent()) {
                        // The previous session was already gone; this is not an owned stop confirmation.
                        result.putBoolean("dravebex_previous_session_absent", true);
                    } else if (candidate.ended()) {
                        stopConfirmed = true; receiverEndedByStop = true;
                    } else {
                        error(stopCallback, MediaControlIntent.ERROR_UNKNOWN); return;
                    }
                    // Bumping generation here invalidates any remaining work of the stopped load
                    // before the callback runs.
                    load = null; generation++;
                    stopCallback.onResult(result, expectedSession,
                            status(MediaSessionStatus.SESSION_STATE_ACTIVE));
                }
            });
        } else {
            candidate.start();
            // A start that is neither pending nor ready failed synchronously, so the caller gets
            // an exception.
            if (!candidate.pending() && !candidate.ready()) {
                throw new IllegalStateException("Receiver recovery unavailable");
            }
        }
    }

    private void closeRecovery() {
        // The field is cleared before close so callbacks raised by close see recovery != instance
        // and stop.
        CafSessionRecovery old = recovery; recovery = null;
        if (old != null) old.close();
    }

    private void recoveryItem(final String requestedItemId,
            final ItemActionCallback callback, boolean seek, long position) {
        final CafSessionRecovery targetRecovery = recovery;
        final int token = generation;
        // The requested id must equal the current item id; getCurrentItem passes itemId itself, so
        // a null id also fails here.
        if (targetRecovery == null || itemId == null || !itemId.equals(requestedItemId)) {
            error(callback, MediaControlIntent.ERROR_INVALID_ITEM_ID); return;
        }
        CafSessionRecovery.Callback completion = new CafSessionRecovery.Callback() {
            public void complete(boolean success) {
                // The answer is dropped if recovery, generation or release changed while the
                // request was out.
                if (released || recovery != targetRecovery || generation != token) return;
                if (!success || !targetRecovery.ready()) {
                    error(callback, MediaControlIntent.ERROR_UNKNOWN); return;
                }
                callback.onResult(new Bundle(), expectedSession,
                        status(MediaSessionStatus.SESSION_STATE_ACTIVE), requestedItemId,
                        currentStatus());
            }
        };
        if (seek) {
            // Seeking a live stream is refused without contacting the receiver; other queries and
            // seeks go through the recovery connection.
            if (diagnosticLive) error(callback, MediaControlIntent.ERROR_UNSUPPORTED_OPERATION);
            else targetRecovery.seek(position, completion);
        } else targetRecovery.query(completion);
    }

    private void recoverySession(final SessionActionCallback callback, int action) {
        final CafSessionRecovery targetRecovery = recovery;
        final int token = generation;
        // Without a recovery, after release, or after a stop was already confirmed, the action
        // fails at once.
        if (targetRecovery == null || released || stopConfirmed) {
            error(callback, MediaControlIntent.ERROR_UNKNOWN); return;
        }
        CafSessionRecovery.Callback completion = new CafSessionRecovery.Callback() {
            public void complete(boolean success) {
                if (released || recovery != targetRecovery || generation != token) return;
                if (!success) { error(callback, MediaControlIntent.ERROR_UNKNOWN); return; }
                // A successful recovery stop invalidates the load and records the receiver as
                // ended by stop, so endSession answers ENDED.
                if (action == 2) {
                    load = null; generation++; stopConfirmed = true;
                    receiverEndedByStop = true;
                }
                callback.onResult(new Bundle(), expectedSession,
                        status(MediaSessionStatus.SESSION_STATE_ACTIVE));
            }
        };
        // Action 2 stops, 1 resumes, anything else pauses.
        if (action == 2) {
            targetRecovery.stop(completion);
        } else if (action == 1) {
            targetRecovery.pause(true, completion);
        } else {
            targetRecovery.pause(false, completion);
        }
    }

    @Override
    public void play(Uri item, String mimeType, Bundle metadata, long position, Bundle extras,
            ItemActionCallback callback) {
        requireMain();
        // A released client, or one whose startup was cancelled, rejects every later play.
        if (released || startupCancelled) {
            error(callback, MediaControlIntent.ERROR_INVALID_SESSION_ID); return;
        }
        // While recovery owns the receiver a new load is refused and marked as not submitted.
        if (recovery != null) {
            lastLoadSubmitted = false;
            error(callback, MediaControlIntent.ERROR_INVALID_SESSION_ID); return;
        }
        // The new generation invalidates every prior load reply, timer and stop attempt.
        final int token = ++generation; stopAttempt = null; receiverEndedByStop = false;
        stopConfirmed = false;
        // Only a client that never sent a load starts with local resume safe, and autoplay is
        // reset to true for each play.
        localResumeSafe = !loadEverSent; transferPlayWhenReady = true; lastLoadSubmitted = false;
        // The live flag comes from the stream-type extra; without extras the stream is buffered.
        diagnosticLive = extras != null
                && extras.getInt("com.google.android.gms.cast.EXTRA_MEDIA_STREAM_TYPE")
                == MediaInfo.STREAM_TYPE_LIVE;
        diagnosticMime = mimeCategory(mimeType); loadReplyReceived = false; lastLoadCode = -1;
        // Title falls back when metadata or its title is missing, and a negative position is
        // clamped to 0.
        final Load request = new Load(item.toString(), mimeType,
                metadata == null ? "V\u00eddeo"
                        : metadata.getString("android.media.metadata.TITLE", "V\u00eddeo"),
                Math.max(0L, position), extras != null
                && extras.getInt("com.google.android.gms.cast.EXTRA_MEDIA_STREAM_TYPE")
                == MediaInfo.STREAM_TYPE_LIVE, token, callback, startupRetryGuard,
                !loadEverSent); this.load = request;
        // May select the route; dispatchLoad sends at once only if a session is already attached,
        // otherwise attach sends it later.
        findSelectedDevice();
        dispatchLoad();
        // Deadline timer: for a first load built at time T it fires about 60000 ms later and fails
        // the load with -3 only if that same load is still unsent.
        main.postDelayed(new Runnable() {
            @Override public void run() {
                if (!released && load != null && load.generation == token
                        && !load.sent) failLoad(-3);
            }
        }, Math.max(0L, request.startupDeadline - SystemClock.elapsedRealtime()));
    }

    public long getInitialStartupRemainingMs() {
        requireMain(); Load current = load;
        // 0 when there is no current first load, startup was cancelled, or the load is already
        // failing.
        if (current == null || !current(current) || startupCancelled
                || !current.initialLoad || current.failing) return 0L;
        return Math.max(0L, current.startupDeadline - SystemClock.elapsedRealtime());
    }

    private boolean retryStartup(CastSession failed, int error) {
        final Load request = load;
        // Only a CANCELED failure of the adopted starting session, before any session or remote is
        // attached, once per client and while the guard still wants startup.
        if (error != CastStatusCodes.CANCELED || failed == null
                || failed != startingSession || !selected || session != null
                || remote != null || startupRetryUsed || !startupWanted(request)) return false;
        // Marking retry pending makes session callbacks ignore the abandoned session until
        // reselection.
        startupRetryUsed = true; startupRetryPending = true; request.startupRetried = true;
        abandonedStartingSession = failed; startingSession = null;
        // Single, generation-guarded retry; polls until the failed session is gone.
        main.postDelayed(new Runnable() {
            @Override public void run() {
                // The poll ends quietly once the load is superseded, cancelled or already handed
                // to a session.
                if (!current(request) || startupCancelled || loadEverSent
                        || request.sent || request.submitted) return;
                try {
                    if (!startupWanted(request)) {
                        failLoad(CastStatusCodes.CANCELED); return;
                    }
                    if (SystemClock.elapsedRealtime() >= request.startupDeadline) {
                        failLoad(-3); return;
                    }
                    CastSession currentSession = manager.getCurrentCastSession();
                    MediaRouter.RouteInfo selectedRoute = router.getSelectedRoute();
                    // The failed handle may remain visible until its stop completes asynchronously.
                    if (currentSession != null && currentSession != abandonedStartingSession) {
                        failLoad(CastStatusCodes.CANCELED); return;
                    }
                    // Another receiver owns the selected route. Do not retry a stale
                    // handle underneath that newer user action.
                    if (selectedRoute != null && !selectedRoute.isDefault()) {
                        CastDevice selectedDevice = CastDevice.getFromBundle(selectedRoute.getExtras());
                        if (selectedDevice == null || !deviceId.equals(selectedDevice.getDeviceId())) {
                            failLoad(CastStatusCodes.CANCELED); return;
                        }
                    }
                    // Only the default route means no other selected-route owner exists at this instant.
                    if (currentSession == null && selectedRoute != null && selectedRoute.isDefault()) {
                        for (MediaRouter.RouteInfo route : router.getRoutes()) {
                            CastDevice device = CastDevice.getFromBundle(route.getExtras());
                            if (route.isEnabled() && !route.isDefault() && device != null
                                    && deviceId.equals(device.getDeviceId())) {
                                if (!startupWanted(request)) {
                                    failLoad(CastStatusCodes.CANCELED); return;
                                }
                                // Pending is cleared before select so onSessionStarting can adopt
                                // the new session; sessionBeforeSelection is null because no
                                // session was current.
                                sessionBeforeSelection = null; startupRetryPending = false;
                                log(16, 1); route.select(); return;
                            }
                        }
                    }
                    main.postDelayed(this, 200L); // same in-flight stop; poll, never retry early
                } catch (RuntimeException e) {
                    if (current(request)) failLoad(-4);
                } catch (LinkageError e) {
                    if (current(request)) failLoad(-5);
                }
            }
        }, 500L);
        return true;
    }

    private boolean startupWanted(Load request) {
        // Conditions are checked before and after calling the guard, because the guard may run
        // other code that changes this client's state.
        if (request == null || !current(request) || startupCancelled || loadEverSent
                || request.sent || request.submitted || request.failing
                || request.retryGuard == null) return false;
        // Only Boolean.TRUE counts; false, null or an exception means startup is no longer wanted.
        try { return Boolean.TRUE.equals(request.retryGuard.call()) && current(request)
                && !startupCancelled && !loadEverSent && !request.sent
                && !request.submitted && !request.failing; }
        catch (Exception e) { return false; }
        catch (LinkageError e) { return false; }
    }

    private void dispatchLoad() {
        // Sends only with an attached, connected session and a current unsent load.
        if (released || startupCancelled || remote == null || session == null
                || !session.isConnected() || load == null || load.sent) return;
        final Load request = load;
        if (SystemClock.elapsedRealtime() >= request.startupDeadline) {
            failLoad(-3); return;
        }
        // Retried loads and guarded first loads ask the guard again right before sending.
        if ((request.startupRetried || !loadEverSent && request.retryGuard != null)
                && !startupWanted(request)) {
            if (current(request)) failLoad(CastStatusCodes.CANCELED); return;
        }
        // sent is set before building the request so a later attach cannot send the same load
        // twice, even if building fails.
        request.sent = true; log(8, 0);
        try {
            MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            metadata.putString(MediaMetadata.KEY_TITLE, request.title);
            JSONObject custom = new JSONObject();
            // The token goes into custom data so ownsMedia and observeReplacement can recognise
            // this item in receiver status.
            custom.put("dravebex_load_token", request.mediaToken);
            MediaInfo media = new MediaInfo.Builder(request.uri).setContentType(request.mime)
                    .setStreamType(request.live ? MediaInfo.STREAM_TYPE_LIVE
                            : MediaInfo.STREAM_TYPE_BUFFERED).setMetadata(metadata)
                    .setCustomData(custom)
                    .build();
            // Starts from the requested position; beforeLoad may replace it, clamped to 0.
            long at = request.position;
            // Late transmit guard: do not consult the position callback after the
            // startup deadline has expired.
            if (SystemClock.elapsedRealtime() >= request.startupDeadline) {
                failLoad(-3); return;
            }
            if (beforeLoad != null) {
                Long fresh = beforeLoad.call();
                if (fresh != null) at = Math.max(0L, fresh);
            }
            MediaLoadRequestData data = new MediaLoadRequestData.Builder().setMediaInfo(media)
                    .setAutoplay(transferPlayWhenReady).setCurrentTime(request.live ? 0L : at).build();
            // beforeLoad may run arbitrary code, so supersession and the deadline are checked
            // again before any identity is recorded.
            if (!current(request) || startupCancelled) return;
            if (SystemClock.elapsedRealtime() >= request.startupDeadline) {
                failLoad(-3); return;
            }
            // Form a candidate only after the final supersession barrier.
            currentContent = request.uri; mediaToken = request.mediaToken; mediaSessionId = 0L;
            itemId = "caf-" + request.generation; ownedItemObserved = false;
            loadAccepted = false; emptySessionConfirmed = false; statusReplyReceived = false;
            ownershipLost = false;
            request.submitted = true;
            // From here the receiver may hold the item, so local resume is unsafe until proven
            // otherwise.
            lastLoadSubmitted = true; loadEverSent = true; localResumeSafe = false;
            remote.load(data).setResultCallback(
                    new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
                        @Override public void onResult(RemoteMediaClient.MediaChannelResult result) {
                            // Replies for a superseded or already failing load are ignored.
                            if (!current(request) || request.failing) return;
                            int code = result.getStatus().getStatusCode();
                            loadReplyReceived = true; lastLoadCode = code; log(9, code);
                            // A rejected load goes through failLoad, which probes the receiver
                            // before deciding whether local resume is safe.
                            if (!result.getStatus().isSuccess()) {
                                failLoad(result.getStatus().getStatusCode()); return;
                            }
                            // Acceptance is recorded before the callback and status publish, so
                            // publishStatus no longer skips this load.
                            request.accepted = true; loadAccepted = true;
                            request.callback.onResult(new Bundle(), getSessionId(),
                                    status(MediaSessionStatus.SESSION_STATE_ACTIVE), itemId,
                                    currentStatus());
                            publishStatus();
                        }
                    });
        } catch (Exception e) {
            if (current(request)) failLoad(-4);
        } catch (LinkageError e) {
            if (current(request)) failLoad(-5);
        }
    }

    private boolean current(Load request) {
        // A load is current only while it is still the stored load and its generation matches;
        // release makes every load stale.
        return !released && load == request && request.generation == generation;
    }

    private boolean ownsMedia() {
        // A newer receiver reply can legitimately move mediaSessionId or remove
        // the old item. Reclassify before every owner-only command/result.
        observeReplacement();
        if (ownershipLost) return false;
        MediaInfo item = remote == null ? null : remote.getMediaInfo();
        if (item == null || currentContent == null || !currentContent.equals(item.getContentId())
                || item.getCustomData() == null
                || !mediaToken.equals(item.getCustomData().optString("dravebex_load_token", null))) {
            return false;
        }
        MediaStatus status = remote == null ? null : remote.getMediaStatus();
        long observed = status == null ? 0L : status.toJson().optLong("mediaSessionId", 0L);
        // Bind once. A later 0 is absence, not a wildcard accepted for new items.
        if (observed <= 0L || mediaSessionId != 0L && mediaSessionId != observed) return false;
        mediaSessionId = observed; ownedItemObserved = true; emptySessionConfirmed = false; return true;
    }

    private boolean exactSession() {
        // The attached session must still be the manager's current, connected, matching session
        // and keep the same media client.
        return !released && manager != null && session != null && remote != null
                && session.isConnected() && manager.getCurrentCastSession() == session
                && matches(session) && session.getRemoteMediaClient() == remote;
    }

    private boolean sameTransport(CastSession candidate, RemoteMediaClient client) {
        // Used by async replies to confirm the session and remote captured at request time are
        // still the exact attached ones.
        return exactSession() && session == candidate && remote == client;
    }

    // Empty after our deliberate removal is normal. Empty in the initial
    // "exact session, zero owned load yet" window remains unsafe for late STOP.
    private boolean emptyOwnSession() {
        // Empty means no proven item. A later nonempty result can prove ownership.
        return exactSession() && loadAccepted && !ownershipLost
                && remote.getMediaInfo() == null && remote.getMediaStatus() == null
                && !remote.hasMediaSession();
    }

    private void recordStatusReply(RemoteMediaClient.MediaChannelResult result) {
        // Only a successful reply taken while the own session is empty confirms emptiness; any
        // other reply clears the confirmation.
        statusReplyReceived = true; lastStatusCode = result.getStatus().getStatusCode();
        if (result.getStatus().isSuccess()) observeReplacement();
        // Stop artifact and explicit query are only evidence. Publication also
        // rechecks the exact current clients, session id, and status emptiness.
        emptySessionConfirmed = result.getStatus().isSuccess() && emptyOwnSession();
    }

    private void observeReplacement() {
        // Nothing is judged before a load was accepted or an owned item was seen.
        if (!loadAccepted && !ownedItemObserved || remote == null) return;
        MediaInfo item = remote.getMediaInfo(); MediaStatus status = remote.getMediaStatus();
        long newer = status == null ? 0L : status.toJson().optLong("mediaSessionId", 0L);
        // A missing item is not a replacement; only a present item with another content id or
        // token is.
        boolean changedItem = item != null && (!currentContent.equals(item.getContentId())
                || item.getCustomData() == null
                || !mediaToken.equals(item.getCustomData().optString("dravebex_load_token", null)));
        // A positive newer media session id that differs from a bound one also marks the item as
        // replaced; the flag stays set until the next load.
        if (changedItem || newer > 0 && mediaSessionId > 0 && newer != mediaSessionId) {
            ownershipLost = true; emptySessionConfirmed = false;
        }
    }

    // True when the owned item has reached a terminal idle state on the receiver.
    private boolean terminalOwnMedia() {
        // Requires no replacement, an attached remote and an IDLE player before checking
        // ownership.
        observeReplacement();
        if (ownershipLost || remote == null || remote.getPlayerState() != MediaStatus.PLAYER_STATE_IDLE) {
            return false;
        }
        boolean owned = ownsMedia();
        // When the idle receiver reports no item, a status carrying the bound media session id
        // still proves ownership.
        if (!owned && remote.getMediaInfo() == null && mediaSessionId > 0L) {
            MediaStatus status = remote.getMediaStatus();
            // Transport ownership by id is valid when the idle receiver omits both
            // synchronous item metadata and its custom-data echo.
            owned = status != null && status.toJson()
                    .optLong("mediaSessionId", 0L) == mediaSessionId;
        }
        if (!owned) return false;
        // Any of the four listed idle reasons counts as terminal.
        int reason = remote.getIdleReason();
        return reason == MediaStatus.IDLE_REASON_FINISHED || reason == MediaStatus.IDLE_REASON_CANCELED
                || reason == MediaStatus.IDLE_REASON_INTERRUPTED
                || reason == MediaStatus.IDLE_REASON_ERROR;
    }

    private void publishStatus() {
        // Only the exact attached session publishes, and replacement is checked before any early
        // return.
        if (!exactSession()) return;
        observeReplacement();
        if (statusCallback == null || itemId == null) return;
        if (!emptyOwnSession()) emptySessionConfirmed = false;
        // Nothing is published unless the item is owned or emptiness is confirmed and still holds.
        if (!ownsMedia() && (!emptySessionConfirmed || !emptyOwnSession())) return;
        // A load still waiting for its reply is not published; its own result callback reports
        // first.
        if (load != null && !load.accepted) return;
        // Each published status refreshes whether local resume is safe.
        localResumeSafe = terminalOwnMedia();
        statusCallback.onItemStatusChanged(new Bundle(), getSessionId(),
                status(MediaSessionStatus.SESSION_STATE_ACTIVE), itemId, currentStatus());
    }

    private void failLoad(int error) {
        // Only the first failure of a load acts; the failing flag makes repeated calls no-ops.
        if (released) return; log(10, error);
        final Load failed = load;
        if (failed == null || failed.failing) return;
        failed.failing = true; lastLoadCode = error;
        // A load never submitted leaves the receiver untouched, so local resume is safe only if no
        // earlier load was ever sent.
        if (!failed.submitted) { finishFailedLoad(failed, !loadEverSent); return; }
        // Probe the receiver to decide whether a local resume is safe.
        final CastSession ownedSession = session; final RemoteMediaClient ownedRemote = remote;
        try {
            remote.requestStatus().setResultCallback(
                    new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
                        @Override public void onResult(RemoteMediaClient.MediaChannelResult result) {
                            if (!current(failed)) return;
                            // Resume is judged safe only when the same transport answers
                            // successfully and the owned item is terminally idle.
                            finishFailedLoad(failed, sameTransport(ownedSession, ownedRemote)
                                    && result.getStatus().isSuccess() && terminalOwnMedia());
                        }
                    });
        } catch (RuntimeException ignored) { finishFailedLoad(failed, false);
        } catch (LinkageError ignored) { finishFailedLoad(failed, false); }
        // A bounded probe must never become an unowned asynchronous waiter.
        main.postDelayed(new Runnable() {
            @Override public void run() {
                if (current(failed)) finishFailedLoad(failed, false);
            }
        }, 3000L);
    }

    private void finishFailedLoad(Load failed, boolean resumeSafe) {
        // Only the still-current load finishes; stale probes and timeouts stop here.
        if (!current(failed)) return;
        load = null;                  // a later store/cast error is not GUI-owned
        generation++;                 // invalidate the status-probe timeout/reply race
        localResumeSafe = resumeSafe;
        // A failure before any load was sent cancels startup for good, so later play calls are
        // rejected.
        if (!loadEverSent) startupCancelled = true;
        error(failed.callback, MediaControlIntent.ERROR_UNKNOWN);
    }

    @Override public void getStatus(String id, Bundle extras, ItemActionCallback callback) {
        requireMain();
        // While recovery exists, status queries go to it.
        if (recovery != null) { recoveryItem(id, callback, false, 0L); return; }
        if (!hasSession() || remote == null) {
            error(callback, MediaControlIntent.ERROR_INVALID_SESSION_ID);
            return;
        }
        // Only the item id of the last sent load is accepted.
        if (itemId == null || !itemId.equals(id)) {
            error(callback, MediaControlIntent.ERROR_INVALID_ITEM_ID);
            return;
        }
        int token = generation;
        itemResult(remote.requestStatus(), callback, id, token);
    }

    public void getCurrentItem(Bundle extras, ItemActionCallback callback) {
        // Unlike getStatus, this reports the current item by its stored id and needs a load to
        // have been sent.
        requireMain();
        if (recovery != null) { recoveryItem(itemId, callback, false, 0L); return; }
        if (!hasSession() || remote == null || !loadEverSent || itemId == null) {
            error(callback, MediaControlIntent.ERROR_INVALID_ITEM_ID); return;
        }
        int token = generation; final String id = itemId;
        final CastSession ownedSession = session; final RemoteMediaClient ownedRemote = remote;
        remote.requestStatus().setResultCallback(
                new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
                    @Override public void onResult(RemoteMediaClient.MediaChannelResult result) {
                        // Stale replies are dropped; a changed transport reports an invalid
                        // session.
                        if (released || generation != token) return;
                        if (!sameTransport(ownedSession, ownedRemote)) {
                            error(callback, MediaControlIntent.ERROR_INVALID_SESSION_ID); return;
                        }
                        recordStatusReply(result);
                        if (!result.getStatus().isSuccess()
                                || !ownsMedia() && !emptySessionConfirmed) {
                            error(callback, MediaControlIntent.ERROR_UNKNOWN); return;
                        }
                        loadAccepted = true; localResumeSafe = terminalOwnMedia();
                        callback.onResult(new Bundle(), getSessionId(),
                                status(MediaSessionStatus.SESSION_STATE_ACTIVE), id,
                                currentStatus());
                    }
                });
    }

    @Override public void seek(String id, long position, Bundle extras, ItemActionCallback callback) {
        requireMain();
        if (recovery != null) { recoveryItem(id, callback, true, position); return; }
        // Seeking needs an owned item with the requested id; the position is clamped to 0.
        if (!hasSession() || remote == null || !ownsMedia() || !id.equals(itemId)) {
            error(callback, MediaControlIntent.ERROR_INVALID_ITEM_ID);
            return;
        }
        // Seek replies are not recorded as status replies, so they never confirm an empty session.
        itemResult(remote.seek(Math.max(0L, position)), callback, id, generation, false);
    }

    private void itemResult(com.google.android.gms.common.api.PendingResult<RemoteMediaClient.MediaChannelResult> pending,
            final ItemActionCallback callback, final String id, final int token) {
        itemResult(pending, callback, id, token, true);
    }

    private void itemResult(com.google.android.gms.common.api.PendingResult<RemoteMediaClient.MediaChannelResult> pending,
            final ItemActionCallback callback, final String id, final int token,
            final boolean statusQuery) {
        // The transport is captured so a reply can be checked against the current attachment.
        final CastSession ownedSession = session; final RemoteMediaClient ownedRemote = remote;
        pending.setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
            @Override public void onResult(RemoteMediaClient.MediaChannelResult result) {
                if (released || generation != token) return;
                if (!sameTransport(ownedSession, ownedRemote)) {
                    error(callback, MediaControlIntent.ERROR_INVALID_SESSION_ID); return;
                }
                if (statusQuery) recordStatusReply(result);
                if (!result.getStatus().isSuccess()) {
                    log(11, result.getStatus().getStatusCode());
                    error(callback, MediaControlIntent.ERROR_UNKNOWN); return;
                }
                // Every successful item result refreshes local-resume safety from terminal-idle
                // evidence.
                localResumeSafe = terminalOwnMedia();
                callback.onResult(new Bundle(), getSessionId(),
                        status(MediaSessionStatus.SESSION_STATE_ACTIVE), id, currentStatus());
            }
        });
    }

    @Override public void pause(Bundle extras, SessionActionCallback callback) {
        requireMain();
        // Pause and resume go to recovery while it exists; otherwise they need an owned item.
        if (recovery != null) { recoverySession(callback, 0); return; }
        if (!hasSession() || remote == null || !ownsMedia()) {
            error(callback, MediaControlIntent.ERROR_INVALID_SESSION_ID);
            return;
        }
        sessionResult(remote.pause(), callback, false);
    }

    @Override public void resume(Bundle extras, SessionActionCallback callback) {
        requireMain();
        if (recovery != null) { recoverySession(callback, 1); return; }
        if (!hasSession() || remote == null || !ownsMedia()) {
            error(callback, MediaControlIntent.ERROR_INVALID_SESSION_ID);
            return;
        }
        sessionResult(remote.play(), callback, false);
    }

    @Override public void stop(Bundle extras, final SessionActionCallback callback) {
        // Stop tries, in order: flagged recovery stop, an existing recovery, cancelling before any
        // load, an already idle item, a confirmed empty session, then a real receiver stop.
        requireMain();
        // Confirmed absence of the previous session: stop through a recovered receiver connection.
        if (extras != null && extras.getBoolean(
                "dravebex_confirm_previous_session_absent", false)
                && !released && !stopConfirmed && stopAttempt == null && endingCallback == null
                && manager.getCurrentCastSession() == null) {
            // A recovery that is already stopping cannot take a second stop.
            if (recovery != null && recovery.stopping()) {
                error(callback, MediaControlIntent.ERROR_UNKNOWN); return;
            }
            // A ready recovery falls through to recoverySession; otherwise a fresh recovery is
            // started and answers the callback itself.
            if (recovery == null || !recovery.ready()) {
                try {
                    startRecovery(callback);
                } catch (RuntimeException error) {
                    error(callback, MediaControlIntent.ERROR_UNKNOWN);
                } catch (LinkageError error) {
                    error(callback, MediaControlIntent.ERROR_UNKNOWN);
                }
                return;
            }
        }
        if (recovery != null) { recoverySession(callback, 2); return; }
        if (released) { error(callback, MediaControlIntent.ERROR_UNKNOWN); return; }
        if (stopAttempt != null) { error(callback, MediaControlIntent.ERROR_UNKNOWN); return; }
        // Before any load, stopping means cancelling startup and reporting success.
        if (!loadEverSent) {
            cancelInitialLoad(); stopConfirmed = true;
            callback.onResult(new Bundle(), getSessionId(), status(MediaSessionStatus.SESSION_STATE_ACTIVE)); return;
        }
        if (!exactSession()) { error(callback, MediaControlIntent.ERROR_UNKNOWN); return; }
        // An item already terminally idle needs no stop command to be confirmed.
        if (terminalOwnMedia()) {
            load = null; generation++; stopConfirmed = true;
            callback.onResult(new Bundle(), getSessionId(), status(MediaSessionStatus.SESSION_STATE_ACTIVE)); return;
        }
        // For an empty own session, emptiness is re-proved by a fresh status reply before
        // confirming.
        if (emptyOwnSession()) {
            emptySessionConfirmed = false; final int token = generation;
            final CastSession ownedSession = session; final RemoteMediaClient ownedRemote = remote;
            try {
                remote.requestStatus().setResultCallback(
                        new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
                            @Override public void onResult(RemoteMediaClient.MediaChannelResult result) {
                                if (released || generation != token) return;
                                if (!sameTransport(ownedSession, ownedRemote)) {
                                    error(callback, MediaControlIntent.ERROR_INVALID_SESSION_ID); return;
                                }
                                recordStatusReply(result);
                                if (emptySessionConfirmed) confirmEmptyStop(callback);
                                else error(callback, MediaControlIntent.ERROR_UNKNOWN);
                            }
                        });
            } catch (RuntimeException ignored) { error(callback, MediaControlIntent.ERROR_UNKNOWN); }
            return;
        }
        // Past this point a real stop command is sent only for a proven owned item.
        if (!ownsMedia()) { error(callback, MediaControlIntent.ERROR_INVALID_ITEM_ID); return; }
        // Bumping generation drops the current load and its replies before the stop attempt takes
        // the new value.
        load = null; generation++; receiverEndedByStop = false;
        final StopAttempt request = new StopAttempt(generation, session, remote,
                mediaToken, currentContent, mediaSessionId, callback); stopAttempt = request;
        try {
            remote.stop().setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
                @Override public void onResult(RemoteMediaClient.MediaChannelResult result) {
                    // The stop reply is ignored once the fallback has taken over or the attempt is
                    // stale.
                    if (!current(request) || request.fallbackRequested) return;
                    observeReplacement();
                    boolean still = exactSession() && session == request.session
                            && remote == request.remote && request.mediaToken.equals(mediaToken)
                            && request.contentId.equals(currentContent) && !ownershipLost;
                    log(12, result.getStatus().getStatusCode());
                    // Success requires a successful reply and the same transport, token, content
                    // and no replacement.
                    finishStop(request, result.getStatus().isSuccess() && still);
                }
            });
            // After 2.5 s without a reply, fallbackStop may end the session with casting stopped.
            main.postDelayed(new Runnable() {
                @Override public void run() { fallbackStop(request); }
            }, 2500L);
            // After 9 s the attempt fails if it is still current, whatever path is still waiting.
            main.postDelayed(new Runnable() {
                @Override public void run() {
                    if (current(request)) finishStop(request, false);
                }
            }, 9000L);
        } catch (RuntimeException e) { finishStop(request, false);
        } catch (LinkageError e) { finishStop(request, false); }
    }

    private boolean current(StopAttempt request) {
        return !released && stopAttempt == request && generation == request.generation;
    }

    private void finishStop(StopAttempt request, boolean success) {
        // stopAttempt is cleared before the callback so nested calls can start a new stop.
        if (!current(request)) return; stopAttempt = null;
        if (success) {
            stopConfirmed = true;
            request.callback.onResult(new Bundle(), getSessionId(),
                    status(MediaSessionStatus.SESSION_STATE_ACTIVE));
        } else error(request.callback, MediaControlIntent.ERROR_UNKNOWN);
    }

    private void fallbackStop(StopAttempt request) {
        // Runs once per attempt and only for the still-current one.
        if (!current(request) || request.fallbackRequested) return;
        if (!lastLoadSubmitted || !exactSession() || session != request.session
                || remote != request.remote || !request.mediaToken.equals(mediaToken)
                || !request.contentId.equals(currentContent) || ownershipLost) {
            finishStop(request, false); return;
        }
        // The bound media session id must equal the one captured when the stop began.
        if (!ownsMedia() || mediaSessionId != request.mediaSessionId) {
            finishStop(request, false); return;
        }
        request.fallbackRequested = true;
        try {
            // Ending with casting stopped lets onSessionEnded judge the end as an owned stop and
            // finish the attempt.
            log(15, 0); manager.endCurrentSession(true); // owned CAF STOP notification path
        } catch (RuntimeException ignored) { finishStop(request, false);
        } catch (LinkageError ignored) { finishStop(request, false); }
    }

    private void confirmEmptyStop(SessionActionCallback callback) {
        // Emptiness is checked again at completion time, not only from the recorded reply.
        if (!emptySessionConfirmed || !emptyOwnSession()) {
            error(callback, MediaControlIntent.ERROR_UNKNOWN); return;
        }
        load = null; generation++; stopConfirmed = true;
        callback.onResult(new Bundle(), getSessionId(), status(MediaSessionStatus.SESSION_STATE_ACTIVE));
    }

    private void sessionResult(com.google.android.gms.common.api.PendingResult<RemoteMediaClient.MediaChannelResult> pending,
            final SessionActionCallback callback, final boolean stopping) {
        final int token = generation; final CastSession ownedSession = session;
        final RemoteMediaClient ownedRemote = remote;
        pending.setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
            @Override public void onResult(RemoteMediaClient.MediaChannelResult result) {
                if (released || generation != token) return;
                if (!sameTransport(ownedSession, ownedRemote)) {
                    error(callback, MediaControlIntent.ERROR_INVALID_SESSION_ID); return;
                }
                int code = result.getStatus().getStatusCode();
                log(stopping ? 12 : 13, code);
                if (!result.getStatus().isSuccess()) {
                    error(callback, MediaControlIntent.ERROR_UNKNOWN); return;
                }
                if (stopping) stopConfirmed = true;
                callback.onResult(new Bundle(), getSessionId(),
                        status(MediaSessionStatus.SESSION_STATE_ACTIVE));
            }
        });
    }

    @Override public void endSession(Bundle extras, SessionActionCallback callback) {
        requireMain();
        // endSession needs a stop confirmed first; a receiver already ended by stop, a client with
        // no load, or no current session all answer ENDED at once.
        if (!stopConfirmed) { error(callback, MediaControlIntent.ERROR_UNKNOWN); return; }
        if (receiverEndedByStop) {
            callback.onResult(new Bundle(), "caf",
                    status(MediaSessionStatus.SESSION_STATE_ENDED)); return;
        }
        if (!loadEverSent) {
            callback.onResult(new Bundle(), "caf", status(MediaSessionStatus.SESSION_STATE_ENDED));
            return;
        }
        CastSession current = manager.getCurrentCastSession();
        if (current == null) {
            callback.onResult(new Bundle(), "caf", status(MediaSessionStatus.SESSION_STATE_ENDED));
            return;
        }
        // Only this client's attached session may be ended.
        if (current != session || !matches(current)) {
            error(callback, MediaControlIntent.ERROR_INVALID_SESSION_ID); return;
        }
        // A replaced item or an emptiness that no longer holds means the session may not be this
        // client's to end.
        if (ownershipLost || remote != null && remote.getMediaInfo() != null && !ownsMedia()
                || emptySessionConfirmed && !emptyOwnSession()) {
            error(callback, MediaControlIntent.ERROR_INVALID_ITEM_ID); return;
        }
        // The callback is answered from onSessionEnded once the framework reports the end.
        endingCallback = callback; manager.endCurrentSession(true);
    }

    private MediaItemStatus currentStatus() {
        // With recovery, status comes from its sample, PENDING when it has none.
        CafSessionRecovery pending = recovery;
        if (pending != null) {
            CafSessionRecovery.Sample sample = pending.snapshot();
            return new MediaItemStatus.Builder(sample == null ? MediaItemStatus.PLAYBACK_STATE_PENDING
                    : legacyState(sample.playerState, sample.idleReason))
                    .setTimestamp(SystemClock.elapsedRealtime())
                    .setContentPosition(sample == null ? -1L : sample.position).build();
        }
        // Confirmed emptiness reports FINISHED; neither owned nor terminally idle reports PENDING;
        // otherwise receiver state is mapped.
        int state = emptySessionConfirmed && emptyOwnSession()
                ? MediaItemStatus.PLAYBACK_STATE_FINISHED
                : remote == null || !ownsMedia() && !terminalOwnMedia()
                ? MediaItemStatus.PLAYBACK_STATE_PENDING
                : legacyState(remote.getPlayerState(), remote.getIdleReason());
        return new MediaItemStatus.Builder(state)
                .setTimestamp(SystemClock.elapsedRealtime())
                .setContentPosition(remote == null || !ownsMedia() ? -1L
                        : remote.getApproximateStreamPosition()).build();
    }

    static int legacyState(int playerState, int idleReason) {
        // Maps receiver player state to a support-library playback state.
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
            return MediaItemStatus.PLAYBACK_STATE_PLAYING;
        }
        if (playerState == MediaStatus.PLAYER_STATE_PAUSED) {
            return MediaItemStatus.PLAYBACK_STATE_PAUSED;
        }
        if (playerState == MediaStatus.PLAYER_STATE_BUFFERING) {
            return MediaItemStatus.PLAYBACK_STATE_BUFFERING;
        }
        // IDLE maps ERROR, CANCELED and INTERRUPTED to their own states; any other idle reason
        // reports FINISHED.
        if (playerState == MediaStatus.PLAYER_STATE_IDLE) {
            if (idleReason == MediaStatus.IDLE_REASON_ERROR) {
                return MediaItemStatus.PLAYBACK_STATE_ERROR;
            }
            if (idleReason == MediaStatus.IDLE_REASON_CANCELED) {
                return MediaItemStatus.PLAYBACK_STATE_CANCELED;
            }
            if (idleReason == MediaStatus.IDLE_REASON_INTERRUPTED) {
                return MediaItemStatus.PLAYBACK_STATE_INVALIDATED;
            }
            return MediaItemStatus.PLAYBACK_STATE_FINISHED;
        }
        return MediaItemStatus.PLAYBACK_STATE_PENDING;
    }

    static String mimeCategory(String mime) {
        // Only the base type, lowercased and without parameters, is compared;
        // "Application/X-MPEGURL; codecs=x" gives "HLS", and any unlisted or null type gives
        // "UNKNOWN".
        if (mime == null) return "UNKNOWN";
        String base = mime.trim().toLowerCase(Locale.US);
        int limitAt = base.indexOf(';');
        if (limitAt >= 0) base = base.substring(0, limitAt).trim();
        if (base.equals("application/vnd.apple.mpegurl")
                || base.equals("application/x-mpegurl")
                || base.equals("audio/mpegurl")
                || base.equals("audio/x-mpegurl")) return "HLS";
        if (base.equals("application/dash+xml")) return "DASH";
        if (base.equals("video/mp4") || base.equals("audio/mp4")) return "MP4";
        if (base.equals("video/mp2t")) return "TS";
        if (base.equals("video/webm") || base.equals("audio/webm")) return "WEBM";
        if (base.equals("video/x-matroska")) return "MKV";
        return "UNKNOWN";
    }

    private static MediaSessionStatus status(int code) {
        return new MediaSessionStatus.Builder(code)
                .setTimestamp(SystemClock.elapsedRealtime()).build();
    }

    private static void error(ActionCallback callback, int reason) {
        // A null callback is tolerated; errors carry a fixed message and an empty bundle.
        if (callback != null) callback.onError("Cast operation unavailable", reason, new Bundle());
    }

    private static void requireMain() {
        // Fails fast unless running on the main looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Main looper required");
        }
    }

    private static void log(int phase, int code) {
        // Numeric-only diagnostic trail: phases and result codes.
        Log.i("DravebexCafDiag", "phase=" + phase + " code=" + code);
    }

    private void detachRemote() {
        // Unregisters the media callback before dropping the remote.
        if (remote != null) remote.unregisterCallback(mediaCallback); remote = null;
    }

    @Override public void release() {
        // Idempotent; the generation bump and timer removal invalidate every pending reply and
        // timer before listeners are removed.
        if (released) return; released = true; generation++; load = null;
        stopAttempt = null; statusCallback = null; endingCallback = null;
        beforeLoad = null; startupRetryGuard = null; startupRetryPending = false;
        main.removeCallbacksAndMessages(null);
        closeRecovery();
        detachRemote();
        if (manager != null) manager.removeSessionManagerListener(sessions, CastSession.class);
        if (router != null) router.removeCallback(routes);
        startingSession = null; sessionBeforeSelection = null;
        // super.release runs last, after all local listeners and timers are gone.
        super.release();
    }

    /**
     * Snapshot of the transport and item identity taken when the stop began, compared against
     * current state by the reply, fallback and session-end paths.
     */
    private static final class StopAttempt {
        final int generation; final CastSession session; final RemoteMediaClient remote;
        final String mediaToken; final String contentId; final long mediaSessionId;
        final SessionActionCallback callback; boolean fallbackRequested;
        StopAttempt(int token, CastSession session, RemoteMediaClient remote, String mediaToken,
                String contentId, long mediaSessionId, SessionActionCallback callback) {
            generation = token; this.session = session; this.remote = remote;
            this.mediaToken = mediaToken; this.contentId = contentId;
            this.mediaSessionId = mediaSessionId; this.callback = callback;
        }
    }

    /**
     * One play request; its token and deadline are fixed when it is built.
     */
    private static final class Load {
        final String uri, mime, title; final long position; final boolean live;
        final int generation; final ItemActionCallback callback;
        final String mediaToken = UUID.randomUUID().toString();
        final boolean initialLoad;
        final long startupDeadline; final Callable<Boolean> retryGuard;
        /**
         * sent is set before building the request, submitted just before transmission, accepted
         * after a successful reply, failing once by failLoad, and startupRetried by retryStartup.
         */
        boolean submitted, sent, accepted, failing, startupRetried;
        Load(String uri, String mime, String title, long position, boolean live, int generation,
                ItemActionCallback callback, Callable<Boolean> retryGuard, boolean initialLoad) {
            this.initialLoad = initialLoad;
            startupDeadline = SystemClock.elapsedRealtime()
                    + (initialLoad ? INITIAL_STARTUP_DEADLINE_MS
                            : DEFAULT_STARTUP_DEADLINE_MS);
            this.retryGuard = retryGuard;
            this.uri = uri; this.mime = mime; this.title = title; this.position = position;
            this.live = live; this.generation = generation; this.callback = callback;
        }
    }
}
