/*
 * Reattaches to a media session already running on a Cast receiver and checks that the media there
 * still matches a recorded Envelope of device, app, session, content, token and media session id.
 * Only after that check does it allow query, pause/play, seek and stop. Startup runs connect, then
 * join, then a status query, and ends either verified, with the host told through status, or
 * closed with a reason code. A startForStop caller instead gets a stop issued as soon as
 * verification succeeds. All work runs on the main looper, and each command is an Operation
 * guarded by a sequence number and a timeout posted to the main handler. The Driver interface
 * keeps this logic apart from the SDK, with SdkDriver as the default built through the replaceable
 * static factory.
 */
package com.dravebex.cast.caf;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

final class CafSessionRecovery {

    /**
     * Reason codes stored in diagnosticCloseReason and diagnosticFailure and reported by
     * diagnostics(). NONE means no operation failure has been recorded yet.
     */
    static final int NONE = 0;

    static final int CANCELLED = 1;

    static final int HOST_INVALID = 2;

    static final int STARTUP_TIMEOUT = 3;

    static final int CONNECT_EXCEPTION = 4;

    static final int JOIN_EXCEPTION = 5;

    static final int JOIN_REJECTED = 6;

    static final int JOIN_IDENTITY = 7;

    static final int QUERY_FAILED = 8;

    static final int QUERY_TIMEOUT = 9;

    static final int OWNERSHIP_MISMATCH = 10;

    static final int MEDIA_UNCONFIRMED = 11;

    static final int DISCONNECTED = 12;

    static final int QUERY_EXCEPTION = 13;

    static final int STOP_FAILED = 14;

    static final int STOP_TIMEOUT = 15;

    static final int STOP_EXCEPTION = 16;

    static final int SESSION_ABSENT = 17;

    static final int STOP_CONFIRMED = 18;

    static final int SAMPLE_EXCEPTION = 19;

    /**
     * Stage values recorded by stage() for diagnostics. They reuse the same small integers as the
     * reason codes above but form a separate set.
     */
    static final int CREATED = 0;
    static final int CONNECT_REQUESTED = 1;
    static final int CONNECTED = 2;
    static final int JOIN_REQUESTED = 3;
    static final int JOIN_REPLIED = 4;
    static final int QUERY_REQUESTED = 5;
    static final int QUERY_REPLIED = 6;
    static final int READY = 7;
    static final int STOP_REQUESTED = 8;
    static final int STOP_REPLIED = 9;
    static final int CLOSED = 10;

    /**
     * Operation kinds used only inside run() to choose which command follows the status query.
     */
    private static final int QUERY = 0;
    private static final int PAUSE = 1;
    private static final int PLAY = 2;
    private static final int SEEK = 3;
    private static final int STOP = 4;

    /**
     * Static and non-final so another Driver can be supplied. Each constructor reads it once, so
     * replacing it affects only sessions created afterwards.
     */
    static Factory factory = new Factory() {
        @Override
        public Driver create(Context context, CastDevice device) {
            return new SdkDriver(context, device);
        }
    };

    /**
     * Both timeouts (startupDeadline and each Operation) are posted here, so they fire on the main
     * thread that requireMain demands.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Fires while startup is still running, or while a stop-first callback is waiting. The second
     * case covers the stop issued after verification too. finishInitialStop, close and a
     * successful plain startup remove it.
     */
    private final Runnable startupDeadline = new Runnable() {
        @Override
        public void run() {
            if (starting || initialStop != null) {
                close(STARTUP_TIMEOUT);
            }
        }
    };

    /**
     * Timestamps come from elapsedRealtime, which is monotonic. A value of -1 marks a stage not
     * reached yet.
     */
    private final long diagnosticCreatedAt =
            SystemClock.elapsedRealtime();
    private long diagnosticStageAt = diagnosticCreatedAt;
    private long diagnosticClosedAt = -1L;
    private long diagnosticConnectAt = -1L;
    private long diagnosticJoinAt = -1L;
    private long diagnosticQueryAt = -1L;
    private long diagnosticStopAt = -1L;
    /**
     * Time spent in the stage that preceded the current one.
     */
    private long diagnosticPreviousStageMs;
    private long diagnosticConnectMs = -1L;
    private long diagnosticJoinMs = -1L;
    private long diagnosticQueryMs = -1L;
    private long diagnosticStopMs = -1L;
    private int diagnosticStage = CREATED;
    private int diagnosticCloseFrom = CREATED;
    private int diagnosticCloseReason;
    private int diagnosticFailure = NONE;
    /**
     * Bitmask built by recordSample for the most recent sample read.
     */
    private int diagnosticMask;
    private int diagnosticQueries;
    private int diagnosticStops;
    /**
     * Counts FailureHost.failed calls. close runs its body once, so this stays at zero or one.
     */
    private int diagnosticTerminalNotifications;
    private int diagnosticQueryCode = -1;
    private int diagnosticStopCode = -1;
    private int diagnosticDisconnectCode = -1;
    private int diagnosticJoinDriverReason = -1;
    private int diagnosticDisconnectKind;
    private boolean diagnosticConnected;
    private boolean diagnosticJoinAccepted;
    private boolean diagnosticQueryReplied;
    private boolean diagnosticStopReplied;

    private final Host host;
    private final Driver driver;
    private final Envelope envelope;
    /**
     * started is set once by start(). starting stays true until verification succeeds or the
     * session closes.
     */
    private boolean started;
    private boolean starting = true;
    /**
     * joining blocks duplicate connected events, and joined means the join echoed the envelope's
     * ids. verified means a query found the envelope's media.
     */
    private boolean joining;
    private boolean joined;
    private boolean verified;
    /**
     * closed is terminal. ended means a stop was confirmed, and foreign means other media replaced
     * ours. valid() returns false for any of these three.
     */
    private boolean closed;
    private boolean ended;
    private boolean foreign;
    private boolean previousSessionAbsent;
    /**
     * Set when a successful query after verification finds no media at all. It is cleared by any
     * non-empty sample, and while set, snapshot reports an idle placeholder instead of null.
     */
    private boolean emptyConfirmed;
    private int lastJoinStatus = -1;
    /**
     * Incremented by each run() and by close(), so a callback from an older request fails
     * current().
     */
    private int operationSequence;
    /**
     * Pending startForStop callback. It is completed once, by finishInitialStop, the
     * session-absent path or close.
     */
    private Callback initialStop;
    private Operation operation;

    /**
     * A null device or a different device id is rejected at once. The driver is built with the
     * application context rather than the caller's context.
     */
    CafSessionRecovery(Context context, CastDevice device,
            Envelope envelope, Host host) {
        if (device == null || !envelope.deviceId.equals(device.getDeviceId())) {
            throw new IllegalArgumentException("Different receiver");
        }
        this.host = host;
        this.envelope = envelope;
        driver = factory.create(
                context.getApplicationContext(), device);
    }

    /**
     * Records a start time on each REQUESTED stage and a duration on the matching REPLIED stage,
     * clamped at zero. Query and stop reset their duration to -1 on every new request, so an
     * earlier reply's time is not reported against a request still waiting. Example:
     * JOIN_REQUESTED at 1000 and JOIN_REPLIED at 1350 give diagnosticJoinMs 350.
     */
    private void stage(int stage) {
        long now = SystemClock.elapsedRealtime();
        if (stage == CONNECT_REQUESTED) {
            diagnosticConnectAt = now;
        }
        if (stage == CONNECTED && diagnosticConnectAt >= 0L) {
            diagnosticConnectMs = Math.max(0L, now - diagnosticConnectAt);
        }
        if (stage == JOIN_REQUESTED) {
            diagnosticJoinAt = now;
        }
        if (stage == JOIN_REPLIED && diagnosticJoinAt >= 0L) {
            diagnosticJoinMs = Math.max(0L, now - diagnosticJoinAt);
        }
        if (stage == QUERY_REQUESTED) {
            diagnosticQueryAt = now;
            diagnosticQueryMs = -1L;
        }
        if (stage == QUERY_REPLIED && diagnosticQueryAt >= 0L) {
            diagnosticQueryMs = Math.max(0L, now - diagnosticQueryAt);
        }
        if (stage == STOP_REQUESTED) {
            diagnosticStopAt = now;
            diagnosticStopMs = -1L;
        }
        if (stage == STOP_REPLIED && diagnosticStopAt >= 0L) {
            diagnosticStopMs = Math.max(0L, now - diagnosticStopAt);
        }
        diagnosticPreviousStageMs = Math.max(0L, now - diagnosticStageAt);
        diagnosticStageAt = now;
        diagnosticStage = stage;
    }

    /**
     * Keeps codes in 0..9999 and maps anything else to -1. For example, 2005 stays 2005, while -3
     * and 15000 both become -1.
     */
    private static int safeCode(int value) {
        return value < 0 || value > 9999 ? -1 : value;
    }

    /**
     * Snapshot of state and timings for the host. After close, "now" is frozen at
     * diagnosticClosedAt, so elapsed and stage times stop growing.
     */
    Bundle diagnostics() {
        requireMain();
        Bundle out = new Bundle();
        long now = diagnosticClosedAt >= 0L ? diagnosticClosedAt
                : SystemClock.elapsedRealtime();
        out.putInt("recovery_diag_version", 36);
        out.putInt("recovery_diag_stage", diagnosticStage);
        out.putInt("recovery_diag_close_from",
                diagnosticCloseFrom);
        out.putInt("recovery_diag_close_reason",
                diagnosticCloseReason);
        out.putInt("recovery_diag_operation_reason",
                diagnosticFailure);
        out.putInt("recovery_diag_join_status",
                safeCode(lastJoinStatus));
        out.putInt("recovery_diag_join_driver_reason",
                diagnosticJoinDriverReason);
        out.putInt("recovery_diag_query_status",
                diagnosticQueryCode);
        out.putInt("recovery_diag_stop_status",
                diagnosticStopCode);
        out.putInt("recovery_diag_disconnect_status",
                diagnosticDisconnectCode);
        out.putInt("recovery_diag_disconnect_kind",
                diagnosticDisconnectKind);
        out.putInt("recovery_diag_identity_mask",
                diagnosticMask);
        out.putInt("recovery_diag_queries",
                diagnosticQueries);
        out.putInt("recovery_diag_stops",
                diagnosticStops);
        out.putInt("recovery_diag_terminal_notifications",
                diagnosticTerminalNotifications);
        out.putLong("recovery_diag_elapsed_ms",
                Math.max(0L, now - diagnosticCreatedAt));
        out.putLong("recovery_diag_stage_ms",
                Math.max(0L, now - diagnosticStageAt));
        out.putLong("recovery_diag_previous_stage_ms",
                diagnosticPreviousStageMs);
        out.putLong("recovery_diag_connect_ms",
                diagnosticConnectMs);
        out.putLong("recovery_diag_join_ms",
                diagnosticJoinMs);
        out.putLong("recovery_diag_query_ms",
                diagnosticQueryMs);
        out.putLong("recovery_diag_stop_ms",
                diagnosticStopMs);
        out.putBoolean("recovery_diag_connected",
                diagnosticConnected);
        out.putBoolean("recovery_diag_join_accepted",
                diagnosticJoinAccepted);
        out.putBoolean("recovery_diag_query_replied",
                diagnosticQueryReplied);
        out.putBoolean("recovery_diag_stop_replied",
                diagnosticStopReplied);
        out.putBoolean("recovery_diag_joined",
                joined);
        out.putBoolean("recovery_diag_verified",
                verified);
        out.putBoolean("recovery_diag_closed",
                closed);
        return out;
    }

    /**
     * Stores the callback before calling start(), so start picks the shorter deadline and
     * verification leads to a stop. A second call, a closed session or a null callback is refused,
     * and a non-null callback is completed with false.
     */
    void startForStop(Callback callback) {
        requireMain();
        if (started || closed || callback == null) {
            if (callback != null) {
                callback.complete(false);
            }
            return;
        }
        initialStop = callback;
        start();
    }

    boolean previousSessionAbsent() {
        return previousSessionAbsent;
    }

    /**
     * Same 0..9999 range as safeCode, applied to the last join status.
     */
    int joinStatusCode() {
        return lastJoinStatus >= 0 && lastJoinStatus <= 9999
                ? lastJoinStatus : -1;
    }

    /**
     * Clears initialStop before completing it, so a re-entrant call sees no pending stop-first
     * request.
     */
    private void finishInitialStop(boolean confirmed) {
        Callback callback = initialStop;
        initialStop = null;
        main.removeCallbacks(startupDeadline);
        if (callback != null) {
            callback.complete(confirmed);
        }
    }

    /**
     * Idempotent once started. An invalid host closes at once with HOST_INVALID. The deadline is
     * 8000 ms when a stop-first callback waits and 10000 ms otherwise.
     */
    void start() {
        requireMain();
        if (started) {
            return;
        }
        started = true;
        if (!valid()) {
            close(HOST_INVALID);
            return;
        }
        main.postDelayed(startupDeadline,
                initialStop != null ? 8000L : 10000L);
        stage(CONNECT_REQUESTED);
        try {
            driver.connect(new DiagnosticEvents() {
                @Override
                public void connected() {
                    // Ignores repeated connected events once a join is under way, and any that
                    // arrive after startup has ended.
                    if (!valid() || joining || joined
                            || !starting) {
                        return;
                    }
                    diagnosticConnected = true;
                    stage(CONNECTED);
                    joining = true;
                    stage(JOIN_REQUESTED);
                    try {
                        // The shorter join overloads fill the status code and driver reason with
                        // -1 and end in the five-argument form.
                        driver.join(envelope.appId, envelope.sessionId,
                                new DetailedJoinCallback() {
                            @Override
                            public void complete(boolean accepted, String returnedAppId, String returnedSessionId) {
                                complete(accepted, returnedAppId, returnedSessionId, -1);
                            }

                            @Override
                            public void complete(boolean accepted, String returnedAppId, String returnedSessionId, int statusCode) {
                                complete(accepted, returnedAppId, returnedSessionId, statusCode, -1);
                            }

                            @Override
                            public void complete(boolean accepted, String returnedAppId, String returnedSessionId, int statusCode, int driverReason) {
                                // Late or repeated join replies are dropped once the session has
                                // joined, closed or left startup.
                                if (!valid() || joined || !starting) {
                                    return;
                                }
                                lastJoinStatus = statusCode;
                                // Keeps only the driver reasons SdkDriver produces (0 to 5) and
                                // maps others to -1.
                                diagnosticJoinDriverReason =
                                        driverReason >= 0 && driverReason <= 5
                                        ? driverReason : -1;
                                stage(JOIN_REPLIED);
                                // A rejected join with status 2005 during a stop request means the
                                // previous receiver session is already gone.
                                if (!accepted && statusCode == CastStatusCodes.APPLICATION_NOT_RUNNING
                                        && initialStop != null && driver.connected()) {
                                    // initialStop is cleared before close, so close does not
                                    // complete it with false. previousSessionAbsent makes this
                                    // close non-terminal, and the callback then reports true.
                                    previousSessionAbsent = true;
                                    starting = false;
                                    Callback callback = initialStop;
                                    initialStop = null;
                                    close(SESSION_ABSENT);
                                    callback.complete(true);
                                    return;
                                }
                                // An accepted join must return the envelope's app id and session
                                // id. Otherwise the close reason is JOIN_REJECTED when the join
                                // was refused and JOIN_IDENTITY when an id differs.
                                if (!accepted
                                        || !envelope.appId.equals(returnedAppId)
                                        || !envelope.sessionId.equals(returnedSessionId)) {
                                    close(!accepted ? JOIN_REJECTED : JOIN_IDENTITY);
                                    return;
                                }
                                joined = true;
                                diagnosticJoinAccepted = true;
                                // run() lets a QUERY through before verification because joined is
                                // now true. terminalKnown and emptyConfirmed both need verified,
                                // so at startup the query succeeds only for owned media.
                                query(new Callback() {
                                    @Override
                                    public void complete(boolean ready) {
                                        if (!ready) {
                                            // Reuses the specific cause, such as QUERY_TIMEOUT or
                                            // QUERY_EXCEPTION, when one was recorded.
                                            close(diagnosticFailure == NONE ? QUERY_FAILED : diagnosticFailure);
                                            return;
                                        }
                                        if (!valid() || !owned(readSample())) {
                                            close(MEDIA_UNCONFIRMED);
                                            return;
                                        }
                                        starting = false;
                                        verified = true;
                                        stage(READY);
                                        // Stop-first path. The startup deadline stays posted, so
                                        // the stop must also finish within it. starting is already
                                        // false, so stop() goes through run().
                                        if (initialStop != null) {
                                            stop(new Callback() {
                                                @Override
                                                public void complete(boolean confirmed) {
                                                    finishInitialStop(confirmed);
                                                }
                                            });
                                            return;
                                        }
                                        // Plain startup is complete, so the deadline is cancelled
                                        // and the host receives its first status.
                                        main.removeCallbacks(startupDeadline);
                                        host.status(CafSessionRecovery.this);
                                    }
                                });
                            }
                        });
                    } catch (RuntimeException | LinkageError ignored) {
                        // Covers a join call that throws synchronously.
                        close(JOIN_EXCEPTION);
                    }
                }

                @Override
                public void disconnected() {
                    disconnected(0, -1);
                }

                // When a STOP has already sent its command, the disconnect is not treated as a
                // failure. The stop's reply or its timeout settles the operation instead.
                @Override
                public void disconnected(int source, int statusCode) {
                    if (closed) {
                        return;
                    }
                    diagnosticConnected = false;
                    diagnosticDisconnectKind = source;
                    diagnosticDisconnectCode = safeCode(statusCode);
                    if (operation != null && operation.kind == STOP
                            && operation.actionSent) {
                        return;
                    }
                    close(DISCONNECTED);
                }

                // Status pushed by the receiver. Foreign media closes the session, and any
                // non-empty sample clears emptyConfirmed. The host is notified only after
                // verification, for our media or our ended session, and only when no Operation is
                // in flight.
                @Override
                public void status() {
                    if (!valid()) {
                        return;
                    }
                    Sample sample = readSample();
                    if (replaced(sample)) {
                        rejectForeign();
                        return;
                    }
                    if (!empty(sample)) {
                        emptyConfirmed = false;
                    }
                    if (verified && (owned(sample) || terminalKnown(sample))
                            && operation == null) {
                        host.status(CafSessionRecovery.this);
                    }
                }
            });
        } catch (RuntimeException | LinkageError ignored) {
            close(CONNECT_EXCEPTION);
        }
    }

    /**
     * True while startup has not finished and the host still accepts this session.
     */
    boolean pending() {
        return !closed && starting && host.valid(this);
    }

    boolean ended() {
        return ended;
    }

    boolean ready() {
        return snapshot() != null;
    }

    /**
     * True while a stop-first request is pending or a STOP operation is in flight. snapshot
     * returns null during either.
     */
    boolean stopping() {
        return initialStop != null
                || operation != null && operation.kind == STOP;
    }

    /**
     * Returns null unless the session is verified, connected and not stopping, and may close it
     * when foreign media is found. A confirmed-empty receiver yields an idle placeholder. An idle
     * status for our media session with no media info yields a terminal sample without identity
     * fields and with position -1. Otherwise the sample is returned only if owned.
     */
    Sample snapshot() {
        if (!valid() || !joined || !verified
                || !driver.connected() || stopping()) {
            return null;
        }
        Sample sample = readSample();
        if (replaced(sample)) {
            rejectForeign();
            return null;
        }
        if (!empty(sample)) {
            emptyConfirmed = false;
        }
        if (emptyConfirmed && empty(sample)) {
            return new Sample(false, false, null, null, 0L,
                    MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_NONE, -1L, -1L,
                    false, false);
        }
        if (terminalKnown(sample)) {
            return new Sample(false, true, null, null,
                    sample.mediaSessionId, sample.playerState,
                    sample.idleReason, -1L, sample.duration,
                    false, false);
        }
        return owned(sample) ? sample : null;
    }

    /**
     * All three fields must match. A null contentId or mediaToken gives false, because equals is
     * called on the envelope's non-null values.
     */
    boolean matchesItem(String contentId,
            String mediaToken, long mediaSessionId) {
        return envelope.contentId.equals(contentId)
                && envelope.mediaToken.equals(mediaToken)
                && envelope.mediaSessionId == mediaSessionId;
    }

    /**
     * Returns false for a closed, foreign or ended session. If the host no longer accepts this
     * session, it also closes with HOST_INVALID.
     */
    private boolean valid() {
        if (closed || foreign || ended) {
            return false;
        }
        if (!host.valid(this)) {
            close(HOST_INVALID);
            return false;
        }
        return true;
    }

    /**
     * A driver exception becomes a null sample. owned rejects null, and replaced treats it as not
     * replaced.
     */
    private Sample readSample() {
        try {
            return recordSample(driver.sample());
        } catch (RuntimeException | LinkageError ignored) {
            diagnosticFailure = SAMPLE_EXCEPTION;
            return recordSample(null);
        }
    }

    /**
     * Example: info and status present, content id matching, token different, media session id
     * matching gives 1|2|4|8|32 = 47. A null sample gives 0.
     */
    private Sample recordSample(Sample sample) {
        int mask = 0;
        if (sample != null) {
            // Bit 0 marks a sample; the other bits record which identity fields matched.
            mask = 1
                    | (sample.infoPresent ? 1 << 1 : 0)
                    | (sample.statusPresent ? 1 << 2 : 0)
                    | (envelope.contentId.equals(sample.contentId)
                            ? 1 << 3 : 0)
                    | (envelope.mediaToken.equals(sample.mediaToken)
                            ? 1 << 4 : 0)
                    | (envelope.mediaSessionId == sample.mediaSessionId
                            ? 1 << 5 : 0);
        }
        diagnosticMask = mask;
        return sample;
    }

    /**
     * Ours only when both media info and status are present and content id, token and media
     * session id all equal the envelope's.
     */
    private boolean owned(Sample sample) {
        return sample != null && sample.infoPresent && sample.statusPresent
                && envelope.contentId.equals(sample.contentId)
                && envelope.mediaToken.equals(sample.mediaToken)
                && envelope.mediaSessionId == sample.mediaSessionId;
    }

    /**
     * SdkDriver reports media session id 0 when there is no status, so a sample with neither info
     * nor status counts as empty.
     */
    private boolean empty(Sample sample) {
        return sample != null && !sample.infoPresent
                && !sample.statusPresent && sample.mediaSessionId == 0L;
    }

    /**
     * Our media session has finished: status but no info, same media session id, player idle. This
     * is recognised only after verification.
     */
    private boolean terminalKnown(Sample sample) {
        return verified && sample != null && !sample.infoPresent
                && sample.statusPresent
                && sample.mediaSessionId == envelope.mediaSessionId
                && sample.playerState == MediaStatus.PLAYER_STATE_IDLE;
    }

    /**
     * Replaced when media info is present with a different content id or token, or when any
     * positive media session id differs. Example: envelope id 7 and sample id 8 count as replaced
     * even with no info, while sample id 0 does not trigger that clause.
     */
    private boolean replaced(Sample sample) {
        if (sample == null) {
            return false;
        }
        return sample.infoPresent
                && (!envelope.contentId.equals(sample.contentId)
                        || !envelope.mediaToken.equals(sample.mediaToken))
                || sample.mediaSessionId > 0L
                        && sample.mediaSessionId != envelope.mediaSessionId;
    }

    /**
     * foreign is set first, so valid() and current() already fail for anything host.replaced
     * triggers before close runs.
     */
    private void rejectForeign() {
        foreign = true;
        host.replaced(this);
        close(OWNERSHIP_MISMATCH);
    }

    void query(Callback callback) {
        run(QUERY, 0L, callback);
    }

    void pause(boolean play, Callback callback) {
        run(play ? PLAY : PAUSE, 0L, callback);
    }

    /**
     * Negative positions become 0. run() may further clamp the position to the stream duration.
     */
    void seek(long position, Callback callback) {
        run(SEEK, Math.max(0L, position), callback);
    }

    /**
     * While startup is still pending, a stop cancels the whole session and reports false instead
     * of running a STOP.
     */
    void stop(Callback callback) {
        if (pending()) {
            close();
            callback.complete(false);
            return;
        }
        run(STOP, 0L, callback);
    }

    /**
     * Requires a valid, joined, connected session, and verification for every kind except QUERY. A
     * request arriving while another is in flight is refused, unless it is a STOP and the current
     * one is not. In that case the STOP replaces the current request, whose timeout is removed and
     * whose callback gets false.
     */
    private void run(final int kind, final long position,
            Callback callback) {
        requireMain();
        if (!valid() || !joined || !driver.connected()
                || kind != QUERY && !verified
                || operation != null
                        && (kind != STOP || operation.kind == STOP)) {
            callback.complete(false);
            return;
        }
        final Operation request = new Operation(
                ++operationSequence, kind, position, callback);
        Operation previous = operation;
        operation = request;
        if (previous != null) {
            main.removeCallbacks(previous);
            previous.callback.complete(false);
        }
        // The replaced request's callback may have closed the session or changed the operation, so
        // the new request is checked again before anything is sent.
        if (!current(request)) {
            return;
        }
        // The Operation is its own timeout: 7000 ms for STOP and 4000 ms for the other kinds.
        main.postDelayed(request,
                kind == STOP ? 7000L : 4000L);
        // Every kind begins with a status query, so query diagnostics are reset and counted for
        // each request.
        diagnosticFailure = NONE;
        diagnosticQueryReplied = false;
        diagnosticQueryCode = -1;
        diagnosticQueries++;
        stage(QUERY_REQUESTED);
        try {
            driver.query(new StatusResult() {
                @Override
                public void complete(boolean queried, int statusCode) {
                    if (!current(request)) {
                        return;
                    }
                    diagnosticQueryReplied = true;
                    diagnosticQueryCode = safeCode(statusCode);
                    stage(QUERY_REPLIED);
                    Sample sample = readSample();
                    if (replaced(sample)) {
                        rejectForeign();
                        return;
                    }
                    // Only a successful query after verification that finds no media sets
                    // emptyConfirmed, and any other reply clears it.
                    emptyConfirmed = queried && verified
                            && empty(sample);
                    // Read as: not queried, or the sample is neither ours, our ended session, nor
                    // confirmed empty. An earlier specific failure reason is kept rather than
                    // overwritten.
                    if (!queried || !owned(sample)
                            && !terminalKnown(sample)
                            && !emptyConfirmed) {
                        if (diagnosticFailure == NONE) {
                            diagnosticFailure = queried
                                    ? MEDIA_UNCONFIRMED : QUERY_FAILED;
                        }
                        finish(request, false);
                        return;
                    }
                    // A QUERY ends here, because the status refresh is its whole job.
                    if (request.kind == QUERY) {
                        finish(request, true);
                        return;
                    }
                    // Playing and paused count as playable, and buffering counts only for
                    // pause/play. For example, a SEEK during buffering is not playable and
                    // finishes false.
                    boolean playable = sample.playerState
                            == MediaStatus.PLAYER_STATE_PLAYING
                            || sample.playerState
                                    == MediaStatus.PLAYER_STATE_PAUSED
                            || (request.kind == PAUSE || request.kind == PLAY)
                                    && sample.playerState
                                            == MediaStatus.PLAYER_STATE_BUFFERING;
                    // Pause/play needs canPause and seek needs canSeek. A STOP skips these checks,
                    // so it is also sent for an ended or empty session.
                    if (request.kind != STOP && (!playable
                            || (request.kind == SEEK
                                    ? !sample.canSeek : !sample.canPause))) {
                        finish(request, false);
                        return;
                    }
                    // disconnected() reads this flag to leave an in-flight STOP running after its
                    // command went out.
                    request.actionSent = true;
                    if (request.kind == STOP) {
                        diagnosticStopReplied = false;
                        diagnosticStopCode = -1;
                        diagnosticStops++;
                        stage(STOP_REQUESTED);
                    }
                    Callback action = new StatusResult() {
                        @Override
                        public void complete(boolean ok, int statusCode) {
                            if (!current(request)) {
                                return;
                            }
                            if (request.kind == STOP) {
                                diagnosticStopReplied = true;
                                diagnosticStopCode = safeCode(statusCode);
                                if (!ok) {
                                    diagnosticFailure = STOP_FAILED;
                                }
                                stage(STOP_REPLIED);
                            }
                            Sample after = readSample();
                            if (replaced(after)) {
                                rejectForeign();
                                return;
                            }
                            // After a non-stop command, the media must still be ours. A STOP's
                            // result depends only on ok.
                            if (request.kind != STOP
                                    && !owned(after)) {
                                finish(request, false);
                                return;
                            }
                            // finish runs first, so the caller receives ok rather than the false
                            // that close would give. ended also makes that close non-terminal and
                            // makes valid() false from then on.
                            if (request.kind == STOP && ok) {
                                ended = true;
                            }
                            finish(request, ok);
                            if (ended) {
                                close(STOP_CONFIRMED);
                            }
                        }
                    };
                    try {
                        if (request.kind == STOP) {
                            driver.stop(envelope.sessionId, action);
                        } else if (request.kind == SEEK) {
                            // The target is clamped to a known duration. For example, 90000 with
                            // duration 60000 seeks to 60000, while duration 0 leaves 90000.
                            driver.seek(Math.min(request.position,
                                    sample.duration > 0L ? sample.duration
                                            : request.position), action);
                        } else {
                            driver.pause(request.kind == PLAY, action);
                        }
                    } catch (RuntimeException | LinkageError ignored) {
                        if (request.kind == STOP) {
                            diagnosticFailure = STOP_EXCEPTION;
                        }
                        finish(request, false);
                    }
                }
            });
        } catch (RuntimeException | LinkageError ignored) {
            // Covers a status query that throws synchronously.
            diagnosticFailure = QUERY_EXCEPTION;
            finish(request, false);
        }
    }

    /**
     * Current only while open, not foreign, still accepted by the host, and still the latest
     * request by both identity and sequence. A host that no longer accepts the session closes it
     * here.
     */
    private boolean current(Operation request) {
        if (closed || foreign) {
            return false;
        }
        if (!host.valid(this)) {
            close(HOST_INVALID);
            return false;
        }
        return operation == request
                && operationSequence == request.sequence;
    }

    /**
     * Only the current request can finish. operation is cleared before the callback, so the
     * callback may start another request.
     */
    private void finish(Operation request, boolean value) {
        if (operation != request) {
            return;
        }
        operation = null;
        main.removeCallbacks(request);
        request.callback.complete(value);
    }

    void close() {
        close(CANCELLED);
    }

    /**
     * terminal is computed before starting is cleared below. It is true only when startup was
     * under way without a stop-first request, no stop was confirmed, the previous session was not
     * reported absent, the reason is neither CANCELLED nor HOST_INVALID, and the host implements
     * FailureHost.
     */
    private void close(int reason) {
        if (closed) {
            return;
        }
        boolean terminal = started && starting && initialStop == null
                && !ended && !previousSessionAbsent
                && reason != CANCELLED && reason != HOST_INVALID
                && host instanceof FailureHost;
        diagnosticCloseFrom = diagnosticStage;
        diagnosticCloseReason = reason;
        stage(CLOSED);
        diagnosticClosedAt = SystemClock.elapsedRealtime();
        closed = true;
        starting = false;
        verified = false;
        // Bumping the sequence makes every in-flight driver callback fail current().
        operationSequence++;
        Operation old = operation;
        operation = null;
        Callback startStop = initialStop;
        initialStop = null;
        main.removeCallbacks(startupDeadline);
        if (old != null) {
            main.removeCallbacks(old);
        }
        // Driver errors are swallowed so the pending callbacks below still complete.
        try {
            driver.close();
        } catch (RuntimeException ignored) {
        } catch (LinkageError ignored) {
        }
        // Callbacks run only after state is cleared, so any re-entrant call sees a closed session.
        if (old != null) {
            old.callback.complete(false);
        }
        if (startStop != null) {
            startStop.complete(false);
        }
        // The host is asked again whether it accepts this session. The counter is raised before
        // diagnostics() builds the bundle, so the bundle already counts this notification.
        if (terminal && host.valid(this)) {
            diagnosticTerminalNotifications++;
            ((FailureHost) host).failed(this, diagnostics());
        }
    }

    /**
     * Throws unless called on the main looper; session state is only touched there.
     */
    private static void requireMain() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Main looper required");
        }
    }

    interface Callback {
        void complete(boolean value);
    }

    /**
     * valid is consulted on nearly every step, and a false result closes the session with
     * HOST_INVALID.
     */
    interface Host {
        void status(CafSessionRecovery session);
        void replaced(CafSessionRecovery session);
        boolean valid(CafSessionRecovery session);
    }

    /**
     * A host implementing this receives a diagnostics bundle when startup fails for a reason other
     * than cancel or host loss.
     */
    interface FailureHost extends Host {
        void failed(CafSessionRecovery session, Bundle diagnostics);
    }

    /**
     * Lets SdkDriver.reply pass the SDK status code. A plain complete(value) maps to status -1.
     */
    abstract static class StatusResult implements Callback {
        @Override
        public final void complete(boolean value) {
            complete(value, -1);
        }

        public abstract void complete(boolean value, int statusCode);
    }

    interface Factory {
        Driver create(Context context,
                CastDevice device);
    }

    /**
     * Join callbacks of growing detail. SdkDriver calls the most specific form the callback
     * implements.
     */
    interface JoinCallback {
        void complete(boolean accepted,
                String appId, String sessionId);
    }

    interface StatusJoinCallback extends JoinCallback {
        void complete(boolean accepted, String appId,
                String sessionId, int statusCode);
    }

    interface DetailedJoinCallback extends StatusJoinCallback {
        void complete(boolean accepted, String appId, String sessionId,
                int statusCode, int driverReason);
    }

    /**
     * Seam over the Cast SDK. connect events, join and command callbacks deliver the results that
     * drive every step above.
     */
    interface Driver {
        void connect(Events events);
        void join(String appId, String sessionId,
                JoinCallback callback);
        void query(Callback callback);
        void pause(boolean play, Callback callback);
        void seek(long position, Callback callback);
        void stop(String sessionId, Callback callback);
        boolean connected();
        Sample sample();
        void close();
    }

    interface Events {
        void connected();
        void disconnected();
        void status();
    }

    /**
     * Adds a source and status code to disconnects. In SdkDriver the source is 1 for application
     * disconnect, 2 for suspension and 3 for connection failure.
     */
    interface DiagnosticEvents extends Events {
        void disconnected(int source, int statusCode);
    }

    /**
     * Wraps a GoogleApiClient and a RemoteMediaPlayer. SDK callbacks are forwarded only after
     * connect has set events and before close.
     */
    private static final class SdkDriver implements Driver {

        final GoogleApiClient client;
        final RemoteMediaPlayer player = new RemoteMediaPlayer();
        Events events;
        boolean closed;

        SdkDriver(Context context, CastDevice device) {
            Cast.Listener listener = new Cast.Listener() {
                @Override
                public void onApplicationDisconnected(
                        int statusCode) {
                    if (events != null && !closed) {
                        disconnected(1, statusCode);
                    }
                }
            };
            client = new GoogleApiClient.Builder(context)
                    .addApi(Cast.API, new Cast.CastOptions.Builder(
                            device, listener).build())
                    .addConnectionCallbacks(new GoogleApiClient
                            .ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle hint) {
                            if (events != null && !closed) {
                                events.connected();
                            }
                        }
                        @Override
                        public void onConnectionSuspended(
                                int cause) {
                            if (events != null && !closed) {
                                disconnected(2, cause);
                            }
                        }
                    })
                    .addOnConnectionFailedListener(
                            new GoogleApiClient
                            .OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(
                                ConnectionResult result) {
                            if (events != null && !closed) {
                                disconnected(3, result == null
                                        ? -1 : result.getErrorCode());
                            }
                        }
                    }).build();
            // Both status and metadata updates reach Events.status, so a media info change is
            // checked like a status change.
            player.setOnStatusUpdatedListener(
                    new RemoteMediaPlayer
                    .OnStatusUpdatedListener() {
                @Override
                public void onStatusUpdated() {
                    if (events != null && !closed) {
                        events.status();
                    }
                }
            });
            player.setOnMetadataUpdatedListener(
                    new RemoteMediaPlayer
                    .OnMetadataUpdatedListener() {
                @Override
                public void onMetadataUpdated() {
                    if (events != null && !closed) {
                        events.status();
                    }
                }
            });
        }

        /**
         * Falls back to the plain disconnected() when the events object does not take a source and
         * status code.
         */
        private void disconnected(int source, int statusCode) {
            if (events instanceof DiagnosticEvents) {
                ((DiagnosticEvents) events)
                        .disconnected(source, statusCode);
                return;
            }
            events.disconnected();
        }

        /**
         * Passes the status code only to a StatusResult.
         */
        private void reply(Callback callback, boolean success,
                int statusCode) {
            if (callback instanceof StatusResult) {
                ((StatusResult) callback)
                        .complete(success, statusCode);
                return;
            }
            callback.complete(success);
        }

        /**
         * events is set before connecting, so onConnected finds a listener.
         */
        @Override
        public void connect(Events value) {
            events = value;
            client.connect();
        }

        @Override
        public void join(String appId, String sessionId,
                final JoinCallback callback) {
            // A missing result or status counts as a failure with status -1. A successful result
            // that reports a launched app is not accepted. Returned ids stay null unless the join
            // is accepted, so a refused join never passes the identity check.
            Cast.CastApi.joinApplication(client, appId, sessionId)
                    .setResultCallback(new ResultCallback<Cast
                            .ApplicationConnectionResult>() {
                @Override
                public void onResult(
                        Cast.ApplicationConnectionResult result) {
                    if (closed) {
                        return;
                    }
                    int statusCode = result == null
                            || result.getStatus() == null ? -1
                                    : result.getStatus().getStatusCode();
                    boolean status = result != null
                            && result.getStatus() != null
                            && result.getStatus().isSuccess();
                    boolean newSession = status
                            && result.getWasLaunched();
                    boolean accepted = status && !newSession;
                    // 0 joined, 1 join failed, 2 a new session was launched,
                    // 3-5 registering the media channel threw.
                    int driverReason = status
                            ? (newSession ? 2 : 0) : 1;
                    String returnedAppId = accepted
                            && result.getApplicationMetadata()
                                    != null ? result
                            .getApplicationMetadata()
                            .getApplicationId() : null;
                    if (accepted) {
                        try {
                            // Registers the player on its namespace so media messages reach it.
                            // Any failure here turns an accepted join into a rejected one.
                            Cast.CastApi.setMessageReceivedCallbacks(
                                    client, player.getNamespace(), player);
                        } catch (IOException ignored) {
                            accepted = false;
                            driverReason = 3;
                        } catch (RuntimeException ignored) {
                            accepted = false;
                            driverReason = 4;
                        } catch (LinkageError ignored) {
                            accepted = false;
                            driverReason = 5;
                        }
                    }
                    String returnedSessionId = accepted
                            ? result.getSessionId() : null;
                    if (callback instanceof DetailedJoinCallback) {
                        ((DetailedJoinCallback) callback).complete(
                                accepted, returnedAppId,
                                returnedSessionId, statusCode,
                                driverReason);
                    } else if (callback
                            instanceof StatusJoinCallback) {
                        ((StatusJoinCallback) callback).complete(
                                accepted, returnedAppId,
                                returnedSessionId, statusCode);
                    } else {
                        callback.complete(accepted, returnedAppId,
                                returnedSessionId);
                    }
                }
            });
        }

        @Override
        public void query(final Callback callback) {
            player.requestStatus(client)
                    .setResultCallback(media(callback));
        }

        @Override
        public void pause(boolean play,
                final Callback callback) {
            PendingResult<RemoteMediaPlayer.MediaChannelResult> work =
                    play ? player.play(client) : player.pause(client);
            work.setResultCallback(media(callback));
        }

        @Override
        public void seek(long position,
                final Callback callback) {
            // RESUME_STATE_UNCHANGED keeps the current play or pause state after the seek.
            player.seek(client, position,
                    RemoteMediaPlayer.RESUME_STATE_UNCHANGED)
                    .setResultCallback(media(callback));
        }

        @Override
        public void stop(String sessionId,
                final Callback callback) {
            Cast.CastApi.stopApplication(client, sessionId)
                    .setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status result) {
                    if (!closed) {
                        reply(callback, result != null
                                && result.isSuccess(),
                                result == null ? -1
                                        : result.getStatusCode());
                    }
                }
            });
        }

        /**
         * Converts a media channel result into success plus status code. A null result or status
         * gives false with -1, and nothing is delivered after close.
         */
        private ResultCallback<RemoteMediaPlayer
                .MediaChannelResult> media(
                final Callback callback) {
            return new ResultCallback<RemoteMediaPlayer
                    .MediaChannelResult>() {
                @Override
                public void onResult(
                        RemoteMediaPlayer.MediaChannelResult r) {
                    if (!closed) {
                        reply(callback, r != null
                                && r.getStatus() != null
                                && r.getStatus().isSuccess(),
                                r == null || r.getStatus() == null
                                        ? -1 : r.getStatus()
                                        .getStatusCode());
                    }
                }
            };
        }

        /**
         * The token comes from a named field in the media info's custom data, and the media
         * session id from the status JSON, with 0 when absent. The player state is unknown when
         * there is no status.
         */
        @Override
        public Sample sample() {
            MediaInfo info = player.getMediaInfo();
            MediaStatus status = player.getMediaStatus();
            String token = null;
            if (info != null && info.getCustomData() != null) {
                token = info.getCustomData()
                        .optString("dravebex_load_token",
                                null);
            }
            return new Sample(info != null, status != null,
                    info == null ? null : info.getContentId(), token,
                    status == null ? 0L : status.toJson()
                            .optLong("mediaSessionId", 0L),
                    status == null ? MediaStatus.PLAYER_STATE_UNKNOWN
                            : status.getPlayerState(),
                    status == null ? MediaStatus.IDLE_REASON_NONE
                            : status.getIdleReason(),
                    player.getApproximateStreamPosition(),
                    player.getStreamDuration(), status != null
                            && status.isMediaCommandSupported(
                                    MediaStatus.COMMAND_PAUSE),
                    status != null
                            && status.isMediaCommandSupported(
                                    MediaStatus.COMMAND_SEEK));
        }

        @Override
        public boolean connected() {
            return !closed && client.isConnected();
        }

        /**
         * Idempotent. Clearing events stops any further SDK callbacks from reaching the session.
         */
        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            events = null;
            client.disconnect();
        }
    }

    /**
     * Every string must be non-empty and mediaSessionId positive. That lets equals be called on
     * these fields directly and keeps the id apart from the 0 reported for empty samples.
     */
    static final class Envelope {
        final String deviceId;
        final String appId;
        final String sessionId;
        final String contentId;
        final String mediaToken;
        final long mediaSessionId;

        Envelope(String deviceId, String appId, String sessionId, String contentId,
                String mediaToken, long mediaSessionId) {
            if (empty(deviceId) || empty(appId) || empty(sessionId) || empty(contentId)
                    || empty(mediaToken) || mediaSessionId <= 0L) {
                throw new IllegalArgumentException("Incomplete receiver ownership");
            }
            this.deviceId = deviceId;
            this.appId = appId;
            this.sessionId = sessionId;
            this.contentId = contentId;
            this.mediaToken = mediaToken;
            this.mediaSessionId = mediaSessionId;
        }

        private static boolean empty(String value) {
            return value == null || value.length() == 0;
        }
    }

    /**
     * Each request doubles as its own timeout Runnable. actionSent records that the real command
     * went out after the status query.
     */
    private final class Operation implements Runnable {

        final int sequence;
        final int kind;
        final long position;
        final Callback callback;
        boolean actionSent;

        Operation(int sequence, int kind, long position,
                Callback callback) {
            this.sequence = sequence;
            this.kind = kind;
            this.position = position;
            this.callback = callback;
        }

        /**
         * Fires only while still current, recording a stop or query timeout before finishing
         * false.
         */
        @Override
        public void run() {
            if (!current(this)) {
                return;
            }
            diagnosticFailure = kind == STOP ? STOP_TIMEOUT : QUERY_TIMEOUT;
            finish(this, false);
        }
    }

    /**
     * Immutable view of the receiver's media. Samples built inside snapshot use -1 for position,
     * and the empty placeholder also uses -1 for duration.
     */
    static final class Sample {
        final boolean infoPresent;
        final boolean statusPresent;
        final String contentId;
        final String mediaToken;
        final long mediaSessionId;
        final int playerState;
        final int idleReason;
        final long position;
        final long duration;
        final boolean canPause;
        final boolean canSeek;

        Sample(boolean infoPresent, boolean statusPresent, String contentId,
                String mediaToken, long mediaSessionId, int playerState,
                int idleReason, long position, long duration,
                boolean canPause, boolean canSeek) {
            this.infoPresent = infoPresent;
            this.statusPresent = statusPresent;
            this.contentId = contentId;
            this.mediaToken = mediaToken;
            this.mediaSessionId = mediaSessionId;
            this.playerState = playerState;
            this.idleReason = idleReason;
            this.position = position;
            this.duration = duration;
            this.canPause = canPause;
            this.canSeek = canSeek;
        }
    }
}
