/*
 * Plays live channels inside a host Activity on a Media3 ExoPlayer, keeping one Session per
 * Activity in a static map and reaching the Activity's own fields and methods by reflection.
 * Static entry points look up the Session and forward clicks, keys, touches and cast calls to it.
 * Lifecycle callbacks, registered on the first play, release the engine on stop, rebuild it on
 * start and dispose the Session on destroy. A Session owns the player between initialize and
 * releaseEngine, draws its own overlay controls and dialogs, and retries or recovers failures.
 * Setting compatibleUri hands playback to the Activity's playVideo. Casting releases local
 * playback until localReturn or resumeAfterCast brings it back.
 */
package com.dravebex.modern;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import com.dravebex.modern.pip.DravebexPipController;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Player Media3 por Activity para canais ao vivo. O player é liberado ao
 * parar, em erros ou ao destruir a Activity e, quando necessário, a reprodução
 * passa para o player compatível da própria Activity.
 */
public final class DravebexModernLive {
    /**
     * One Session per Activity, held with weak keys. Entries are removed in onActivityDestroyed,
     * and also when play finds a Session built under an older profile or a build or select fails.
     */
    private static final Map<Activity, Session> sessions = new WeakHashMap<>();
    /**
     * Guards register so the Application receives one set of lifecycle callbacks, however many
     * Activities call play. The flag is only ever set, never cleared.
     */
    private static boolean registered;

    /**
     * Only static entry points; the class is never instantiated.
     */
    private DravebexModernLive() {}

    /**
     * Returns true when this class takes the address and false when the caller should play it
     * itself. False covers modern playback being disabled, the Activity finishing, a blank
     * address, the address already handed to the compatible player, and any failure while building
     * or selecting. A Session is created on first use; an existing one switches channel through
     * select.
     */
    public static boolean play(Activity activity, String address) {
        if (!DravebexModernBridge.modernEnabled(activity) || activity.isFinishing()
                || address == null || address.trim().isEmpty()) return false;
        register(activity.getApplication());
        Session session = sessions.get(activity);
        // The profile changed since this session was built. The session is torn down, and a
        // fresh one under the current profile is built below to play the address.
        if (session != null && !session.profile.equals(DravebexModernBridge.profileKey(activity))) {
            session.dispose();
            sessions.remove(activity);
            session = null;
        }
        // compatibleUri equal to the address means fallback already gave this channel to the
        // Activity's own player, so the call is declined and that player keeps it. A different
        // address reaches select, which clears compatibleUri and returns to modern playback.
        if (session != null && address.equals(session.compatibleUri)) return false;
        try {
            if (session == null) {
                session = new Session(activity);
                sessions.put(activity, session);
            }
            session.select(address);
            return true;
        } catch (Exception | LinkageError e) {
            if (session != null) session.dispose();
            sessions.remove(activity);
            return false;
        }
    }

    /**
     * Frees only the player. The Session, its overlay and its map entry stay in place, and
     * initialize can build a new engine later with the remembered play state and track parameters.
     */
    public static void release(Activity activity) {
        Session session = sessions.get(activity);
        if (session != null) session.releaseEngine();
    }

    /**
     * Handles clicks on the Activity's own views, matched by identity against fields read by
     * reflection, and returns false when no modern Session exists or the view is not handled. In
     * full screen a tap on view_click toggles the HUD. Any other click first shows the HUD; then
     * btn_play toggles playback and btn_resolution switches the resize mode.
     */
    public static boolean click(Activity activity, View view) {
        Session session = sessions.get(activity);
        if (session == null || !session.modern()) return false;
        // optional returns null for a missing field, and a click always carries a real view, so a
        // missing view_click field never matches.
        if (view == optional(activity, "view_click") && session.full()) {
            if (session.hud.visible()) session.hud.hide();
            else session.showHud(false);
            return true;
        }
        session.showHud(false);
        if (view == optional(activity, "btn_play")) {
            session.toggle();
            return true;
        }
        if (view == optional(activity, "btn_resolution")) {
            session.resize();
            return true;
        }
        return false;
    }

    /**
     * Offers the event to hudKey, controlKey and castKey in that order, and the first to consume
     * it wins. hudKey goes first so it can swallow the key-up of a press it consumed earlier. Only
     * after all three decline are media keys handled, and only on ACTION_DOWN, so their ACTION_UP
     * returns false.
     */
    public static boolean key(Activity activity, KeyEvent event) {
        Session session = sessions.get(activity);
        if (session == null || !session.modern()) return false;
        if (session.hudKey(event)) return true;
        if (session.controlKey(event)) return true;
        if (session.castKey(event)) return true;
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                session.toggle();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                session.setPlaying(true);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                session.setPlaying(false);
                return true;
            case KeyEvent.KEYCODE_CAPTIONS:
                session.tracks(C.TRACK_TYPE_TEXT);
                return true;
            case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK:
                session.tracks(C.TRACK_TYPE_AUDIO);
                return true;
            default:
                return false;
        }
    }

    /**
     * Taken when the Activity would show its own controls. Its pending hideInfoTicker task is
     * removed from its handler, the HUD is shown instead, and true tells the caller the request
     * was handled.
     */
    public static boolean controls(Activity activity) {
        Session session = sessions.get(activity);
        if (session == null || !session.modern()) return false;
        session.cancelLegacyTimer();
        session.showHud(false);
        return true;
    }

    /**
     * Holds the HUD while a finger is down and releases the hold on up or cancel; moves in between
     * change nothing. Ignored in the background, where onActivityStopped has already released the
     * engine.
     */
    public static void touch(Activity activity, MotionEvent event) {
        Session session = sessions.get(activity);
        if (session == null || !session.modern() || session.background) return;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            session.hud.hold(true);
        } else if (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL) {
            session.hud.hold(false);
        }
    }

    /**
     * Opens the audio or subtitle track picker for a modern Session; false means the caller must
     * handle the request.
     */
    public static boolean tracks(Activity activity, int type) {
        Session session = sessions.get(activity);
        if (session == null || !session.modern()) return false;
        session.tracks(type);
        return true;
    }

    /**
     * Reposts itself to the main thread when called from any other thread, because
     * Session.castCurrent reads and changes views and shows toasts.
     */
    public static void castCurrent(Activity activity) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread(new Runnable() {
                public void run() { castCurrent(activity); }
            });
            return;
        }
        Session session = sessions.get(activity);
        if (session != null) session.castCurrent();
    }

    /**
     * Called when a cast starts elsewhere. castResumePlaying is captured only on the change into
     * casting, so repeated calls keep the state from before the cast. Without a player, the play
     * state remembered by the last releaseEngine is used instead.
     */
    public static void suspendForCast(Activity activity) {
        Session session = sessions.get(activity);
        if (session == null || !session.modern()) return;
        if (!session.casting) {
            session.castResumePlaying = session.player != null
                    ? session.player.getPlayWhenReady()
                    : session.playWhenReady;
        }
        session.castTransfer.confirm();
        session.casting = true;
        // The engine is released after casting is set, so initialize, which returns while casting,
        // cannot rebuild it until the cast ends.
        session.releaseEngine();
        session.updatePlayButton();
        session.status("Transmitindo na tela");
    }

    /**
     * Returns playback to this device after a cast ends. playWhenReady takes the state captured
     * when casting began, castResumePlaying goes back to its default true for the next cast, and
     * the retry counter starts over. A backgrounded Activity only records this, and
     * onActivityStarted later runs afterRemoteStop or initialize.
     */
    public static void resumeAfterCast(Activity activity) {
        Session session = sessions.get(activity);
        if (session == null || !session.casting || !session.active()
                || !session.modern()) return;
        session.castTransfer.confirm();
        session.casting = false;
        session.playWhenReady = session.castResumePlaying;
        session.castResumePlaying = true;
        session.retries = 0;
        if (session.background) return;
        // A pending action stored by localReturn, such as toggle, setPlaying or fallback, runs
        // instead of a plain initialize, so the step the user asked for is carried out once local
        // playback is back. It is cleared first, so it runs once.
        Runnable done = session.afterRemoteStop;
        session.afterRemoteStop = null;
        if (done != null) done.run();
        else session.initialize();
    }

    /**
     * Returns null when there is no Session or when playback belongs to the compatible player.
     * Throws when the Session exists but is no longer modern, so the caller can tell a stale
     * session from one with nothing to transfer.
     */
    public static Bundle prepareCastTransfer(Activity activity) {
        Session session = sessions.get(activity);
        if (session == null || session.compatibleUri != null) return null;
        if (!session.modern()) throw new IllegalStateException(
                "Playback session changed");
        return session.prepareCastTransfer();
    }

    /**
     * Passes the bundle to the Session, which ignores a null bundle or a ticket that castTransfer
     * does not restore.
     */
    public static void restoreCastTransfer(Activity activity, Bundle bundle) {
        Session session = sessions.get(activity);
        if (session != null) session.restoreCastTransfer(bundle);
    }

    /**
     * A single set of callbacks serves every Activity, because each callback looks up its own
     * Session in the map.
     */
    private static void register(Application application) {
        if (registered) return;
        registered = true;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) {}
            // Acts only on a Session that onActivityStopped marked as backgrounded and that is
            // still active. While casting, the engine stays released and only the HUD is shown. A
            // changed profile disposes the Session. Otherwise a pending afterRemoteStop runs, or
            // the engine is rebuilt, or, when compatibleUri is set or modern playback was turned
            // off, fallback plays the address through the Activity's own player again.
            public void onActivityStarted(Activity activity) {
                DravebexPipController.started(activity);
                Session session = sessions.get(activity);
                if (session == null || !session.background || !session.active()) return;
                session.background = false;
                if (session.casting) {
                    session.showHud(false);
                    return;
                }
                if (!session.profile.equals(DravebexModernBridge.profileKey(activity))) {
                    session.dispose();
                    sessions.remove(activity);
                    return;
                }
                Runnable done = session.afterRemoteStop;
                session.afterRemoteStop = null;
                if (done != null) done.run();
                else if (session.modern()) session.initialize();
                else session.fallback();
            }
            public void onActivityResumed(Activity activity) {}
            public void onActivityPaused(Activity activity) {}
            // Every stop frees the player, even for a Session on the compatible player. The
            // background flag then blocks initialize, showHud, touches and key handling until the
            // next start.
            public void onActivityStopped(Activity activity) {
                DravebexPipController.stopped(activity);
                Session session = sessions.get(activity);
                if (session != null) {
                    session.background = true;
                    session.releaseEngine();
                }
            }
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            // The Session is removed before dispose runs, so no static entry point can reach it
            // while it is torn down.
            public void onActivityDestroyed(Activity activity) {
                DravebexPipController.detach(activity);
                Session session = sessions.remove(activity);
                if (session != null) session.dispose();
            }
        });
    }

    /**
     * Builds the address from the Activity's launch intent: string headers from the headers bundle
     * and then from the http_headers bundle, then the MIME type from mime_type, or from mime when
     * that is absent. The user_agent and referer extras are put into the parsed result's headers
     * after parsing, and only when they are non-empty.
     */
    private static DravebexMediaAddress mediaAddress(Activity activity, String address) {
        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        for (String key : new String[]{"headers", "http_headers"}) {
            Bundle bundle = activity.getIntent().getBundleExtra(key);
            if (bundle == null) continue;
            for (String item : bundle.keySet()) {
                // Values that are not strings are skipped, so numeric or array extras never become
                // request headers.
                Object value = bundle.get(item);
                if (value instanceof String) {
                    DravebexMediaAddress.put(headers, item, bundle.getString(item));
                }
            }
        }
        String requestedMime = activity.getIntent().getStringExtra("mime_type");
        if (requestedMime == null) requestedMime = activity.getIntent().getStringExtra("mime");
        DravebexMediaAddress result = DravebexMediaAddress.parse(address, headers,
                requestedMime);
        String agent = activity.getIntent().getStringExtra("user_agent");
        String referer = activity.getIntent().getStringExtra("referer");
        if (agent != null && !agent.isEmpty()) {
            DravebexMediaAddress.put(result.headers, "User-Agent", agent);
        }
        if (referer != null && !referer.isEmpty()) {
            DravebexMediaAddress.put(result.headers, "Referer", referer);
        }
        return result;
    }

    /** Converte um Cue do Media3 para o Cue do ExoPlayer 2 usado pela SubtitleView da Activity. */
    private static Object legacyCue(Cue cue) throws Exception {
        // Every property is set through reflection on the builder. Text, bitmap and both
        // alignments are set only when present, and the window color only when windowColorSet is
        // true, so unset values keep the builder's defaults; all other values are copied as they
        // are. A missing class or method throws, and onCues then drops the whole cue group.
        Class<?> builderClass = Class.forName("com.google.android.exoplayer2.text.Cue$Builder");
        Object builder = builderClass.getConstructor().newInstance();
        if (cue.text != null) builderClass.getMethod("setText", CharSequence.class).invoke(builder, cue.text);
        if (cue.bitmap != null) builderClass.getMethod("setBitmap", Bitmap.class).invoke(builder, cue.bitmap);
        if (cue.textAlignment != null) {
            builderClass.getMethod("setTextAlignment", Layout.Alignment.class)
                    .invoke(builder, cue.textAlignment);
        }
        if (cue.multiRowAlignment != null) {
            builderClass.getMethod("setMultiRowAlignment", Layout.Alignment.class)
                    .invoke(builder, cue.multiRowAlignment);
        }
        builderClass.getMethod("setLine", float.class, int.class)
                .invoke(builder, cue.line, cue.lineType);
        builderClass.getMethod("setLineAnchor", int.class).invoke(builder, cue.lineAnchor);
        builderClass.getMethod("setPosition", float.class).invoke(builder, cue.position);
        builderClass.getMethod("setPositionAnchor", int.class)
                .invoke(builder, cue.positionAnchor);
        builderClass.getMethod("setSize", float.class).invoke(builder, cue.size);
        builderClass.getMethod("setBitmapHeight", float.class)
                .invoke(builder, cue.bitmapHeight);
        builderClass.getMethod("setTextSize", float.class, int.class)
                .invoke(builder, cue.textSize, cue.textSizeType);
        builderClass.getMethod("setVerticalType", int.class).invoke(builder, cue.verticalType);
        builderClass.getMethod("setShearDegrees", float.class)
                .invoke(builder, cue.shearDegrees);
        if (cue.windowColorSet) {
            builderClass.getMethod("setWindowColor", int.class)
                    .invoke(builder, cue.windowColor);
        }
        return builderClass.getMethod("build").invoke(builder);
    }

    /**
     * Reads a public field, declared or inherited, by name; a missing or non-public field throws.
     */
    private static Object field(Object target, String name) throws Exception {
        return target.getClass().getField(name).get(target);
    }

    /**
     * Null stands both for a missing field and for a field that holds null; callers cannot tell
     * these apart.
     */
    private static Object optional(Object target, String name) {
        try { return field(target, name); } catch (Exception ignored) { return null; }
    }

    /**
     * Invokes a public no-argument method and returns its result, with primitive results boxed.
     */
    private static Object call(Object target, String name) throws Exception {
        return target.getClass().getMethod(name).invoke(target);
    }

    /**
     * Null unless the field exists and holds a View.
     */
    private static View view(Object container, String name) {
        Object value = optional(container, name);
        return value instanceof View ? (View) value : null;
    }

    /**
     * Null unless the field exists and holds a TextView.
     */
    private static TextView textView(Object container, String name) {
        Object value = optional(container, name);
        return value instanceof TextView ? (TextView) value : null;
    }

    /**
     * Per-Activity playback state, overlay controls and dialogs. It listens to its own ExoPlayer
     * as a Player.Listener; the listener is added in initialize and removed in releaseEngine, so
     * callbacks come only from the current engine.
     */
    private static final class Session implements Player.Listener {
        final Activity activity;
        /**
         * Profile key captured at creation. active compares it with the bridge's current key on
         * every call, so a profile change ends modern playback for this Session.
         */
        final String profile;
        /**
         * Whether sports mode is on for this profile; it is read at creation and flipped only by
         * the sports mode dialog.
         */
        boolean sportsMode;
        final ViewGroup playerView;
        final View surface;
        final DravebexLiveOverlay overlay;
        final TextView statusView;
        Button backButton;
        Button options;
        Button sportsButton;
        Button castButton;
        Button playButton;
        Button previousButton;
        Button nextButton;
        DravebexPlaybackHud hud;
        /**
         * Full-screen state seen at the last layout pass; hudLayout compares against it to notice
         * a switch.
         */
        boolean lastFull;
        /**
         * Set by goLive when it cannot seek, so the speed control runs until the buffer falls to
         * the reserve; updateSportsPlayback then clears it.
         */
        boolean liveCatchup;
        /**
         * Live window recoveries made so far; only select and the dialog's retry button reset it.
         */
        int liveWindowRecoveries;
        /**
         * The one queued live window recovery; while it is non-null, recoverLiveWindow queues no
         * other.
         */
        Runnable liveWindowRetry;
        /**
         * elapsedRealtime when continuous playback began, or 0 when not playing.
         */
        private long dravebexStablePlaybackSince;

        DravebexSportsMode.RuntimeControl sportsControl;
        /**
         * One-time request for updateSportsPlayback to jump to the live edge once the player is
         * ready and playing.
         */
        boolean sportsNeedsAdvance;
        /**
         * Last speed set by updateSportsPlayback, kept for the sports button label drawn in
         * displayHud.
         */
        float sportsSpeed = 1f;
        /**
         * Whether the previous playback state was READY, so a BUFFERING that follows it counts as
         * a rebuffer.
         */
        boolean sportsWasReady;
        /**
         * Set by advanceAvailableLive and cleared on READY, so the buffering caused by its own
         * seek is not counted as a rebuffer.
         */
        boolean sportsSeekPending;
        /**
         * Replaced with a fresh guard on every releaseEngine, so each engine starts its rebuffer
         * history and reserve anew.
         */
        DravebexSportsMode.PlaybackGuard sportsGuard = new DravebexSportsMode.PlaybackGuard();
        /**
         * Main-looper handler for every delayed task of the Session, including the HUD's, so
         * dispose can clear them all in one call.
         */
        final Handler handler = new Handler(Looper.getMainLooper());
        final DravebexCastTransfer castTransfer = new DravebexCastTransfer();
        final DravebexGestureBack gestureBack = new DravebexGestureBack();
        /**
         * Leaves full screen only while the Session is modern, in the foreground and free of
         * dialogs; both the back button and the back gesture run it.
         */
        final Runnable gestureExit = new Runnable() {
            @Override public void run() {
                if (!background && !dialogOpen && modern() && full()) exitFullscreen();
            }
        };
        /**
         * Key code of a confirm press that controlKey has started on one of its buttons, 0 when
         * none.
         */
        int controlConfirmKey;
        /**
         * Button pressed down by that confirm key; it is clicked on the matching ACTION_UP.
         */
        Button controlConfirmTarget;
        /**
         * Runs on every layout pass of the player view while the Session owns playback. A switch
         * in or out of full screen re-shows the HUD for the new layout. In full screen the HUD
         * follows the Activity's ly_control: controls made visible show the HUD and hidden ones
         * hide it.
         */
        final ViewTreeObserver.OnGlobalLayoutListener hudLayout = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (hud == null || background || disposed
                        || compatibleUri != null) return;
                if (overlay != null) overlay.suppress(activity);
                boolean full = full();
                if (full != lastFull) {
                    lastFull = full;
                    showHud(false);
                    return;
                }
                View controls = view(activity, "ly_control");
                if (full && controls != null) {
                    boolean actualControls = controls.getVisibility() == View.VISIBLE;
                    if (actualControls != hud.visible()) {
                        if (actualControls) showHud(false);
                        else hud.hide();
                    }
                }
            }
        };
        /**
         * Key code of a confirm press started on the cast button, 0 when none.
         */
        int castConfirmKey;
        /**
         * Last address passed to select; empty until the first one.
         */
        String uri = "";
        /**
         * Non-null while the Activity's own player owns playback. modern then returns false, so
         * keys, clicks, the HUD and initialize leave that player alone.
         */
        String compatibleUri;
        boolean disposed;
        boolean background;
        /**
         * True while any dialog of this Session is up; keys, retries and most actions stand aside
         * while it is set.
         */
        boolean dialogOpen;
        /**
         * Marks the open dialog as a settings dialog; initialize may still build the engine under
         * it, though not under the error or cast dialogs.
         */
        boolean settingsDialogOpen;
        DravebexMediaAddress address;
        boolean casting;
        /**
         * Desired play state; releaseEngine saves the player's value here and initialize applies
         * it to the next engine.
         */
        boolean playWhenReady = true;
        /**
         * Play state to restore when a cast ends; it defaults to true.
         */
        boolean castResumePlaying = true;
        /**
         * Track selection carried from one engine to the next; null makes initialize build it from
         * the subtitle preference.
         */
        TrackSelectionParameters parameters;
        ExoPlayer player;
        AlertDialog dialog;
        /**
         * Temporary failures retried in a row; it caps retries at four.
         */
        int retries;
        /**
         * Incremented on each releaseEngine, so a queued live window recovery can tell that its
         * engine has gone.
         */
        long engineGeneration;
        /**
         * View that held focus before DPAD_UP moved focus to the cast button outside full screen;
         * DPAD_DOWN returns there.
         */
        View castFocusOrigin;
        final Runnable sportsTick = new Runnable() {
            @Override public void run() { updateSportsPlayback(); }
        };
        /**
         * Queued by error for temporary failures; initialize itself removes it, as does
         * releaseEngine.
         */
        final Runnable retry = new Runnable() {
            public void run() { initialize(); }
        };

        /**
         * Throws when the Activity has no public playerView field, when that view has no
         * getVideoSurfaceView, or when the surface is neither a SurfaceView nor a TextureView.
         * play then keeps no Session for the Activity.
         */
        Session(Activity activity) throws Exception {
            this.activity = activity;
            this.profile = DravebexModernBridge.profileKey(activity);
            this.sportsMode = DravebexSportsMode.enabled(activity, profile);
            TextView left = textView(activity, "txt_left");
            TextView right = textView(activity, "txt_right");
            // Only when the left label still reads in English and the right one already reads in
            // Portuguese is the left one replaced, so both labels read in Portuguese.
            if (left != null && right != null
                    && "Previous Channel".equalsIgnoreCase(left.getText().toString().trim())
                    && "Próximo canal".equalsIgnoreCase(
                    right.getText().toString().trim())) {
                left.setText("Canal anterior");
            }
            playerView = (ViewGroup) field(activity, "playerView");
            // The player renders into the existing surface of the player view; initialize picks
            // the matching Media3 setter.
            surface = (View) call(playerView, "getVideoSurfaceView");
            if (!(surface instanceof SurfaceView) && !(surface instanceof TextureView)) {
                throw new IllegalStateException("No supported video surface");
            }
            overlay = new DravebexLiveOverlay(activity, playerView);
            statusView = new TextView(activity);
            statusView.setTextColor(Color.WHITE);
            statusView.setTextSize(16f);
            statusView.setGravity(Gravity.CENTER);
            statusView.setShadowLayer(dp(3), 0, dp(1), Color.BLACK);
            statusView.setPadding(dp(12), dp(8), dp(12), dp(8));
            FrameLayout.LayoutParams statusLayout = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            // Centered but lifted 136 dp from the bottom; at a density of 2 that is 272 px.
            statusLayout.bottomMargin = dp(136);
            overlay.layer.addView(statusView, statusLayout);
            backButton = new DravebexIconButton(activity, "ic_arrow_back_black_24",
                    "Sair da tela cheia", false, true);
            backButton.setId(View.generateViewId());
            backButton.setTag("dravebex_live_exit_fullscreen");
            FrameLayout.LayoutParams backLayout = new FrameLayout.LayoutParams(
                    dp(48), dp(48), Gravity.TOP | Gravity.LEFT);
            backLayout.setMargins(dp(8), dp(8), dp(8), dp(8));
            overlay.layer.addView(backButton, backLayout);
            // Visible at creation only in full screen; displayHud keeps it in step afterwards.
            backButton.setVisibility(full() ? View.VISIBLE : View.GONE);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) { gestureExit.run(); }
            });
            options = new DravebexIconButton(activity, "exo_ic_settings",
                    "Opções do canal", false, true);
            options.setId(View.generateViewId());
            options.setTag("dravebex_live_settings");
            FrameLayout.LayoutParams optionsLayout = new FrameLayout.LayoutParams(
                    dp(48), dp(48), Gravity.TOP | Gravity.LEFT);
            // 64 dp in full screen puts the button beside the back button: that button's 8 dp
            // margin, its 48 dp width and an 8 dp gap.
            optionsLayout.setMargins(dp(full() ? 64 : 8), dp(8), dp(8), dp(8));
            overlay.layer.addView(options, optionsLayout);
            options.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    showOptions();
                    // After the options dialog opens, syncHud passes the dialog state to the HUD
                    // and the back gesture.
                    syncHud();
                }
            });
            sportsButton = new Button(activity);
            sportsButton.setId(View.generateViewId());
            sportsButton.setTag("dravebex_live_sports");
            sportsButton.setTextSize(13f);
            sportsButton.setTextColor(Color.WHITE);
            sportsButton.setAllCaps(false);
            sportsButton.setFocusable(true);
            sportsButton.setFocusableInTouchMode(true);
            sportsButton.setMinHeight(dp(48));
            sportsButton.setBackgroundTintList(null);
            sportsButton.setBackground(DravebexSportsMode.buttonBackground(activity));
            sportsButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) { showSportsMode(); }
            });
            FrameLayout.LayoutParams sportsLayout = new FrameLayout.LayoutParams(
                    dp(180), dp(48), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            sportsLayout.topMargin = dp(8);
            overlay.layer.addView(sportsButton, sportsLayout);
            sportsButton.setVisibility(full() ? View.VISIBLE : View.GONE);
            // The cast button exists only when cast is available; otherwise castButton stays null
            // and every later use checks for that.
            if (DravebexModernBridge.isCastAvailable()) {
                castButton = new DravebexIconButton(activity, "dravebex_cast",
                        "Transmitir canal para a tela", false, true);
                castButton.setId(View.generateViewId());
                castButton.setTag("dravebex_live_cast");
                FrameLayout.LayoutParams castLayout = new FrameLayout.LayoutParams(
                        dp(48), dp(48), Gravity.TOP | Gravity.RIGHT);
                castLayout.setMargins(dp(8), dp(8), dp(8), dp(8));
                overlay.layer.addView(castButton, castLayout);
                castButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        castCurrent();
                        if (hud != null) hud.interacted();
                    }
                });
            }
            playButton = new DravebexIconButton(activity, "exo_icon_pause",
                    "Pausar canal", true);
            playButton.setId(View.generateViewId());
            playButton.setTag("dravebex_live_play");
            overlay.layer.addView(playButton,
                    new FrameLayout.LayoutParams(dp(72), dp(72),
                            Gravity.CENTER));
            playButton.setVisibility(full() ? View.VISIBLE : View.GONE);
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    toggle();
                    showHud(false);
                }
            });
            previousButton = channelButton(false);
            nextButton = channelButton(true);
            // Moving focus onto any overlay button while the HUD is up is reported to the HUD as
            // interaction.
            View.OnFocusChangeListener focusHud =
                    new View.OnFocusChangeListener() {
                        @Override public void onFocusChange(View view,
                                boolean focused) {
                            if (focused && hud != null && hud.visible()) {
                                hud.interacted();
                            }
                        }
                    };
            options.setOnFocusChangeListener(focusHud);
            playButton.setOnFocusChangeListener(focusHud);
            backButton.setOnFocusChangeListener(focusHud);
            previousButton.setOnFocusChangeListener(focusHud);
            nextButton.setOnFocusChangeListener(focusHud);
            sportsButton.setOnFocusChangeListener(focusHud);
            if (castButton != null) {
                castButton.setOnFocusChangeListener(focusHud);
            }
            // The HUD schedules its timers on the Session handler, so releaseEngine and dispose
            // can stop them.
            hud = new DravebexPlaybackHud(new DravebexPlaybackHud.Scheduler() {
                @Override public void post(Runnable task, long delay) {
                    handler.postDelayed(task, delay);
                }
                @Override public void remove(Runnable task) {
                    handler.removeCallbacks(task);
                }
            }, new DravebexPlaybackHud.Host() {
                @Override public void display(boolean visible) {
                    displayHud(visible);
                }
                // Focuses the overlay play button in full screen, or the Activity's btn_play
                // otherwise. If that target is missing or hidden, focus goes to the cast button
                // or, without one, to options.
                @Override public void focus() {
                    View target = full() && playButton != null
                            && playButton.isShown()
                            ? playButton : view(activity, "btn_play");
                    if (target == null || !target.isShown()) {
                        target = castButton != null ? castButton : options;
                    }
                    if (target != null) target.requestFocus();
                }
            });
            // Starts from the current full-screen state so the first layout pass does not read as
            // a switch.
            lastFull = full();
            cancelLegacyTimer();
            playerView.getViewTreeObserver().addOnGlobalLayoutListener(hudLayout);
            // Registers this Session with the picture-in-picture controller once every view
            // exists.
            DravebexPipController.attachLive(activity, this);
        }

        /**
         * Previous and next call the Activity's private playPreviousChannel or playNextChannel by
         * reflection. When that method is missing or throws, a toast points to the channel list
         * instead.
         */
        Button channelButton(final boolean next) {
            Button button = new DravebexIconButton(activity,
                    next ? "exo_icon_next" : "exo_icon_previous",
                    next ? "Próximo canal" : "Canal anterior", false);
            button.setId(View.generateViewId());
            button.setTag(next ? "dravebex_live_next" : "dravebex_live_previous");
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                    dp(56), dp(56), Gravity.CENTER);
            overlay.layer.addView(button, layout);
            // 104 dp from the center on each side. With the 56 dp buttons and the 72 dp play
            // button all centered, this leaves 104 − 28 − 36 = 40 dp between their edges.
            button.setTranslationX(dp(next ? 104 : -104));
            button.setVisibility(full() ? View.VISIBLE : View.GONE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    if (!modern() || background || dialogOpen) return;
                    try {
                        Method method = activity.getClass().getDeclaredMethod(
                                next ? "playNextChannel"
                                        : "playPreviousChannel");
                        method.setAccessible(true);
                        method.invoke(activity);
                        showHud(false);
                    } catch (Exception ignored) {
                        Toast.makeText(activity,
                                "Escolha o canal pela lista.",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
            return button;
        }

        /**
         * False when is_full is missing, is not a Boolean, or is false.
         */
        boolean full() {
            return Boolean.TRUE.equals(optional(activity, "is_full"));
        }

        /**
         * Removes the Activity's hideInfoTicker task from its own handler; it does nothing unless
         * both fields exist with those types.
         */
        void cancelLegacyTimer() {
            Object task = optional(activity, "hideInfoTicker");
            Object legacyHandler = optional(activity, "handler");
            if (task instanceof Runnable && legacyHandler instanceof Handler) {
                ((Handler) legacyHandler).removeCallbacks((Runnable) task);
            }
        }

        /**
         * The HUD gets two flags: whether the Session is alive and in the foreground, and whether
         * full-screen video is actually playing with no cast and no dialog. The back gesture is
         * armed only in full screen with no dialog open.
         */
        void syncHud() {
            DravebexPipController.refresh(activity);
            if (hud != null) hud.state(!background && !disposed,
                    full() && !casting && !dialogOpen && player != null
                            && player.isPlaying());
            if (gestureBack != null) {
                gestureBack.update(activity, !background && !dialogOpen
                        && modern() && full(), gestureExit);
            }
        }

        /**
         * Does nothing once disposed, in the background or on the compatible player, so the
         * overlay never covers the Activity's own player.
         */
        void showHud(boolean focus) {
            if (hud == null || disposed || background
                    || compatibleUri != null) return;
            cancelLegacyTimer();
            syncHud();
            hud.show(focus);
        }

        /**
         * Applies HUD visibility to every overlay button. Back, sports, play and the channel
         * buttons appear only in full screen; options and cast appear in both layouts; sports also
         * hides while casting. The options margin is recomputed each time, because full-screen
         * state can change after creation.
         */
        void displayHud(boolean visible) {
            DravebexPipController.liveHud(activity, visible);
            if (overlay != null && compatibleUri == null && !disposed) {
                overlay.suppress(activity);
            }
            if (backButton != null) {
                backButton.setVisibility(visible && full()
                        ? View.VISIBLE : View.GONE);
            }
            if (options != null) {
                FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams)
                        options.getLayoutParams();
                int margin = dp(full() ? 64 : 8);
                if (layout.leftMargin != margin) {
                    layout.leftMargin = margin;
                    options.setLayoutParams(layout);
                }
            }
            if (options != null) {
                options.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
            if (sportsButton != null) {
                sportsButton.setText(DravebexSportsMode.buttonText(
                        sportsMode, sportsSpeed));
                sportsButton.setSelected(sportsMode);
                sportsButton.setContentDescription(
                        DravebexSportsMode.choice(sportsMode));
                sportsButton.setVisibility(visible && full() && !casting
                        ? View.VISIBLE : View.GONE);
            }
            if (castButton != null) {
                castButton.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
            if (playButton != null) {
                playButton.setVisibility(visible && full()
                        ? View.VISIBLE : View.GONE);
            }
            if (previousButton != null) {
                previousButton.setVisibility(visible && full()
                        ? View.VISIBLE : View.GONE);
            }
            if (nextButton != null) {
                nextButton.setVisibility(visible && full()
                        ? View.VISIBLE : View.GONE);
            }
            // In full screen the Activity's control bar follows the HUD, so both show and hide
            // together.
            View controls = view(activity, "ly_control");
            if (full() && controls != null) {
                controls.setVisibility(visible ? View.VISIBLE : View.GONE);
                if (!visible) {
                    try {
                        // When hiding, focusStatus is set to the static value second of its own
                        // class and showAndHideActionsButtons(false) runs. If any of these members
                        // is missing, only the visibility change above takes effect.
                        Object status = field(activity, "focusStatus");
                        activity.getClass().getField("focusStatus")
                                .set(activity, status.getClass().getField("second").get(null));
                        Method method = activity.getClass()
                                .getDeclaredMethod("showAndHideActionsButtons",
                                        boolean.class);
                        method.setAccessible(true);
                        method.invoke(activity, false);
                    } catch (Exception ignored) { }
                }
            }
            DravebexPipController.refresh(activity);
        }

        /**
         * Returns true only for keys it consumes. A pending key-up from an earlier consumed press
         * is swallowed first. In full screen with the HUD hidden, UP, DOWN or a confirm key only
         * reveal the HUD, with UP putting focus on the cast button, and BACK leaves full screen.
         * Other navigation keys hold the HUD open while down and release it on up, returning false
         * so normal navigation still runs.
         */
        boolean hudKey(KeyEvent event) {
            if (hud == null || background || dialogOpen) return false;
            int keyCode = event.getKeyCode();
            if (hud.consumePending(keyCode,
                    event.getAction() == KeyEvent.ACTION_UP)) {
                return true;
            }
            if (!full()) return false;
            boolean control = keyCode == KeyEvent.KEYCODE_DPAD_UP
                    || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                    || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (control && !hud.visible()) {
                    showHud(true);
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP
                            && castButton != null) {
                        castButton.requestFocus();
                    }
                    hud.consumeUntilUp(keyCode);
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_BACK && exitFullscreen()) {
                    hud.consumeUntilUp(keyCode);
                    return true;
                }
                if (control || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                        || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    hud.hold(true);
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                hud.hold(false);
            }
            return false;
        }

        /**
         * Returns true only when the Activity was in full screen and setFull ran without throwing.
         * lastFull is updated before the HUD is shown, so the next layout pass does not see a
         * switch.
         */
        boolean exitFullscreen() {
            if (!full()) return false;
            try {
                Method closeFull = activity.getClass()
                        .getDeclaredMethod("setFull");
                closeFull.setAccessible(true);
                // Limpa is_full antes de chamar setFull e o restaura se a chamada falhar.
                Field fullFlag = activity.getClass().getField("is_full");
                fullFlag.setBoolean(activity, false);
                try {
                    closeFull.invoke(activity);
                } catch (Exception failure) {
                    fullFlag.setBoolean(activity, true);
                    throw failure;
                }
                lastFull = false;
                showHud(false);
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }

        /**
         * Handles keys for the overlay buttons. A confirm key presses the focused button on
         * ACTION_DOWN and clicks it on the matching ACTION_UP, if the press was not cancelled and
         * the button is still shown and focused. Navigation follows fixed routes between the top
         * row, the play button and the channel buttons. It returns false when no overlay button
         * has focus and the key is not one that opens the HUD.
         */
        boolean controlKey(KeyEvent event) {
            if (background || dialogOpen) return false;
            int keyCode = event.getKeyCode();
            // Conclui no ACTION_UP o clique iniciado por uma tecla de confirmação.
            if (controlConfirmTarget != null && keyCode == controlConfirmKey) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    Button target = controlConfirmTarget;
                    controlConfirmTarget = null;
                    controlConfirmKey = 0;
                    target.setPressed(false);
                    if (!event.isCanceled() && target.isShown()
                            && target.hasFocus()) {
                        target.performClick();
                    }
                }
                return true;
            }
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            // Na tela cheia, o DPAD percorre a linha superior: Voltar, Opções,
            // Esporte e Cast; para baixo leva ao botão de reprodução.
            if (full()) {
                // Which top-row button has focus, checked from back through options and sports to
                // cast; null when none does.
                Button topButton = backButton != null
                        && backButton.isShown() && backButton.hasFocus()
                        ? backButton
                        : options != null && options.isShown()
                        && options.hasFocus() ? options
                        : sportsButton != null && sportsButton.isShown()
                        && sportsButton.hasFocus() ? sportsButton
                        : castButton != null && castButton.isShown()
                        && castButton.hasFocus() ? castButton : null;
                if (topButton != null && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                        || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                        || keyCode == KeyEvent.KEYCODE_DPAD_UP
                        || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
                    // Routes from the top row: DOWN goes to play; LEFT from cast goes to sports
                    // when shown, otherwise options; LEFT from options goes to back, and from
                    // sports to options; RIGHT from back goes to options, from options to sports
                    // when shown, otherwise cast. UP keeps focus where it is. For example, RIGHT
                    // on options with sports hidden moves to cast.
                    View next = topButton;
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        next = playButton;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        if (topButton == castButton) {
                            next = sportsButton.isShown() ? sportsButton : options;
                        } else if (topButton != sportsButton) {
                            next = backButton;
                        } else {
                            next = options;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        if (topButton == backButton) {
                            next = options;
                        } else if (topButton == options && sportsButton.isShown()) {
                            next = sportsButton;
                        } else {
                            next = castButton;
                        }
                    }
                    // Focus moves only to a shown, focusable, enabled button, but the key is
                    // consumed either way, so focus never leaves the top row by default search.
                    if (next != null && next.isShown()
                            && next.isFocusable() && next.isEnabled()) {
                        next.requestFocus();
                    }
                    if (hud != null) hud.consumeUntilUp(keyCode);
                    return true;
                }
            }
            // Checked in this order; the channel and back buttons count only in full screen, where
            // they are shown.
            Button target = playButton != null && playButton.isShown()
                    && playButton.hasFocus() ? playButton
                    : options != null && options.isShown()
                    && options.hasFocus() ? options
                    : sportsButton != null && sportsButton.isShown()
                    && sportsButton.hasFocus() ? sportsButton
                    : full() && previousButton != null && previousButton.isShown()
                    && previousButton.hasFocus() ? previousButton
                    : full() && nextButton != null && nextButton.isShown()
                    && nextButton.hasFocus() ? nextButton
                    : full() && backButton != null && backButton.isShown()
                    && backButton.hasFocus() ? backButton
                    : null;
            if (target == null) {
                // Sem um controle próprio em foco, as teclas de navegação e
                // confirmação apenas abrem os controles.
                if (hud != null && full() && (castButton == null
                        || !castButton.hasFocus())
                        && (keyCode == KeyEvent.KEYCODE_DPAD_UP
                        || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                        || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                    showHud(true);
                    if (hud != null) hud.consumeUntilUp(keyCode);
                    return true;
                }
                return false;
            }
            // A confirmação só marca o botão como pressionado; o clique ocorre no ACTION_UP.
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                // Only the press is recorded here; the branch at the top of this method finishes
                // it on ACTION_UP.
                controlConfirmTarget = target;
                controlConfirmKey = keyCode;
                target.setPressed(true);
                return true;
            }
            // UP from the play button goes to cast, or to options without one. The requestFocus
            // result is returned, so a failed move lets normal handling run.
            if (full() && target == playButton && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                View local = castButton != null ? castButton : options;
                return local != null && local.requestFocus();
            }
            // DOWN from any focused overlay button in full screen goes to options. This check runs
            // before the channel-button branch, so DOWN on previous or next also lands on options.
            if (full() && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (options != null) options.requestFocus();
                if (hud != null) hud.consumeUntilUp(keyCode);
                return true;
            }
            // Nos botões de canal anterior e próximo, para cima leva às Opções
            // e para os lados volta ao botão de reprodução.
            if (full() && (target == previousButton || target == nextButton)) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    if (options != null) options.requestFocus();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                        || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (playButton != null) playButton.requestFocus();
                    if (hud != null) hud.consumeUntilUp(keyCode);
                    return true;
                }
            }
            return false;
        }

        /**
         * Rechecks the profile on every call, so a profile changed elsewhere stops this Session
         * without any event.
         */
        boolean active() {
            return !disposed && !activity.isFinishing() && !activity.isDestroyed()
                    && profile.equals(DravebexModernBridge.profileKey(activity));
        }

        /**
         * Modern playback also needs compatibleUri to be null and the bridge to still allow modern
         * playback.
         */
        boolean modern() {
            return active() && compatibleUri == null
                    && DravebexModernBridge.modernEnabled(activity);
        }

        /**
         * Switches to a new address. The old engine and any dialog are discarded, counters and
         * flags reset, the address is reparsed from the intent and track parameters are cleared so
         * initialize rebuilds them. Subtitles still showing from the last channel are emptied.
         * While casting in the foreground the new channel is sent straight to the cast device;
         * otherwise initialize starts it locally.
         */
        void select(String newUri) throws Exception {
            castTransfer.confirm();
            // casting is saved before releaseEngine and put back afterwards, so changing channel
            // during a cast keeps the cast going.
            boolean playOnCast = casting;
            releaseEngine();
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            uri = newUri;
            compatibleUri = null;
            retries = 0;
            liveWindowRecoveries = 0;
            casting = playOnCast;
            playWhenReady = true;
            dialogOpen = false;
            settingsDialogOpen = false;
            address = mediaAddress(activity, newUri);
            parameters = null;
            try {
                // Clears any subtitle cues left from the old channel; a missing subtitle view or
                // setCues is ignored.
                Object subtitles = call(playerView, "getSubtitleView");
                if (subtitles != null) {
                    subtitles.getClass().getMethod("setCues", List.class)
                            .invoke(subtitles, Collections.emptyList());
                }
            } catch (Exception ignored) { }
            showHud(false);
            View poster = view(activity, "image_def");
            if (poster != null) poster.setVisibility(View.GONE);
            // When casting in the background, initialize below returns at its own guard, so
            // nothing starts until the Activity returns.
            if (casting && !background) {
                // Durante a transmissão, o novo canal vai direto para a tela.
                Bundle headersBundle = new Bundle();
                for (Map.Entry<String, String>
                        item : address.headers.entrySet()) {
                    headersBundle.putString(item.getKey(), item.getValue());
                }
                try {
                    DravebexModernBridge.cast(activity, address.uri,
                            String.valueOf(optional(activity, "channel_name")), 0L,
                            headersBundle, true, address.mime);
                    status("Transmitindo na tela");
                } catch (Exception failure) {
                    status("Não foi possível trocar o canal na tela");
                }
            } else {
                initialize();
            }
        }

        /**
         * Builds and starts a new engine only when none exists, the Session is modern and in the
         * foreground, no cast is running, and any open dialog is a settings dialog. Any exception
         * or linkage failure goes to error(false), the non-temporary path, which releases the
         * half-built engine and shows the failure dialog.
         */
        void initialize() {
            if (!modern() || background || casting
                    || (dialogOpen && !settingsDialogOpen) || player != null) return;
            handler.removeCallbacks(retry);
            try {
                Object props = field(activity, "preferenceHelper");
                // Cross-protocol redirects between http and https follow the app preference read
                // from preferenceHelper; a missing helper or method throws and ends in
                // error(false).
                boolean crossHttps = Boolean.TRUE.equals(
                        call(props, "getSharedPreferenceIsProtocol"));
                DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                        .setConnectTimeoutMs(15_000)
                        .setReadTimeoutMs(20_000)
                        .setAllowCrossProtocolRedirects(crossHttps)
                        .setDefaultRequestProperties(address.headers);
                DefaultDataSource.Factory sources = new DefaultDataSource.Factory(
                        activity, http);
                ActivityManager manager = (ActivityManager) activity.getSystemService(
                        Context.ACTIVITY_SERVICE);
                boolean lowRam = manager != null && manager.isLowRamDevice();
                // Low-RAM devices get a 16 MiB buffer, 16 × 1024 × 1024 = 16 777 216 bytes; other
                // devices get 32 MiB, 33 554 432 bytes.
                int bufferBytes = lowRam ? 16 * 1024 * 1024 : 32 * 1024 * 1024;
                // A new RuntimeControl serves as both the load control and the live speed control
                // of this engine; updateSportsPlayback later sets its enabled flag and reserve.
                sportsControl = new DravebexSportsMode.RuntimeControl(
                        sportsMode, bufferBytes);
                player = new ExoPlayer.Builder(activity,
                        new DefaultRenderersFactory(activity)
                                .setEnableDecoderFallback(true))
                        .setMediaSourceFactory(new DefaultMediaSourceFactory(sources))
                        .setLoadControl(sportsControl)
                        .setLivePlaybackSpeedControl(sportsControl)
                        .build();
                if (surface instanceof SurfaceView) {
                    player.setVideoSurfaceView((SurfaceView) surface);
                } else {
                    player.setVideoTextureView((TextureView) surface);
                }
                player.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .build(), true);
                player.setHandleAudioBecomingNoisy(true);
                // Built only when select cleared it; otherwise the parameters saved by
                // releaseEngine carry track choices into the new engine. Text tracks start
                // disabled unless the subtitle preference is on.
                if (parameters == null) {
                    parameters = player.getTrackSelectionParameters().buildUpon()
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT,
                                    !Boolean.TRUE.equals(call(
                                            props, "getSharedPreferenceSubtitleEnable")))
                            .build();
                }
                player.setTrackSelectionParameters(parameters);
                // The listener is added before prepare, so no state change of the new engine is
                // missed.
                player.addListener(this);
                MediaItem.Builder media = new MediaItem.Builder().setUri(address.uri);
                if (address.mime != null) media.setMimeType(address.mime);
                player.setMediaItem(media.build());
                player.prepare();
                // Applies the play state remembered across engines, so a channel paused before a
                // stop stays paused.
                player.setPlayWhenReady(playWhenReady);
                // No modo esporte, avança ao ponto mais recente assim que o
                // player estiver pronto.
                sportsNeedsAdvance = sportsMode;
                // The first sports tick runs after this method returns, and the status set next
                // shows loading until READY hides it.
                handler.post(sportsTick);
                status("Carregando canal…");
            } catch (Exception | LinkageError failure) {
                error(false);
            }
        }

        /**
         * Frees the player and resets everything bound to it: sports state, the queued live
         * recovery, the back gesture, retries in flight, the HUD, and half-finished confirm
         * presses. The generation is bumped first, so any queued recovery sees a stale engine. The
         * play state and track parameters are read from the player before release, so the next
         * initialize restores them.
         */
        void releaseEngine() {
            dravebexStablePlaybackSince = 0L;
            engineGeneration++;
            handler.removeCallbacks(sportsTick);
            sportsControl = null;
            sportsSpeed = 1f;
            liveCatchup = false;
            sportsNeedsAdvance = false;
            // A fresh guard discards the rebuffer history of the old engine.
            sportsGuard = new DravebexSportsMode.PlaybackGuard();
            sportsWasReady = false;
            sportsSeekPending = false;
            if (liveWindowRetry != null) handler.removeCallbacks(liveWindowRetry);
            liveWindowRetry = null;
            if (gestureBack != null) gestureBack.clear();
            handler.removeCallbacks(retry);
            cancelLegacyTimer();
            if (hud != null) hud.stop();
            // Limpa qualquer confirmação de tecla pendente.
            castConfirmKey = 0;
            if (castButton != null) castButton.setPressed(false);
            if (controlConfirmTarget != null) {
                controlConfirmTarget.setPressed(false);
            }
            controlConfirmTarget = null;
            controlConfirmKey = 0;
            if (player != null) {
                playWhenReady = player.getPlayWhenReady();
                parameters = player.getTrackSelectionParameters();
                // The listener is removed before release, so the dying player sends no callbacks
                // into the Session.
                player.removeListener(this);
                player.release();
                player = null;
            }
        }

        /**
         * Ends the Session for good. disposed is set before releaseEngine, so showHud and the
         * layout listener do nothing from here on. Every pending handler task, including the
         * HUD's, is cleared; the layout listener is removed only while the tree observer is alive.
         */
        void dispose() {
            DravebexPipController.detach(activity);
            castTransfer.confirm();
            disposed = true;
            releaseEngine();
            handler.removeCallbacksAndMessages(null);
            if (dialog != null) dialog.dismiss();
            if (playerView.getViewTreeObserver().isAlive()) {
                playerView.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(hudLayout);
            }
            if (overlay != null) overlay.dispose();
        }

        /**
         * Shows the message centered over the video and brings up the HUD so it is seen together
         * with the controls.
         */
        void status(String message) {
            statusView.setText(message);
            statusView.setVisibility(View.VISIBLE);
            showHud(false);
        }

        /**
         * A BUFFERING that follows READY counts as a rebuffer only while the user wants playback,
         * no own seek is pending, and sports mode or live catch-up is active; the guard then
         * raises the reserve handed to the load control. sportsWasReady is updated after this
         * check, so the check sees the previous state.
         */
        public void onPlaybackStateChanged(int state) {
            if (state == Player.STATE_BUFFERING && sportsWasReady
                    && !sportsSeekPending && player != null
                    && player.getPlayWhenReady()
                    && (sportsMode || liveCatchup)) {
                // Novo carregamento depois de já estar pronto: ajusta a reserva.
                sportsGuard.rebuffer(SystemClock.elapsedRealtime());
                if (sportsControl != null) {
                    sportsControl.reserveMs = sportsGuard.reserveMs();
                }
            }
            if (state == Player.STATE_READY) sportsSeekPending = false;
            sportsWasReady = state == Player.STATE_READY;
            // BUFFERING shows the loading status, READY hides it, and ENDED goes to error(true),
            // so the end of a stream is treated as a temporary failure and retried.
            if (state == Player.STATE_BUFFERING) status("Carregando canal…");
            else if (state == Player.STATE_READY) {
                statusView.setVisibility(View.GONE);
                syncHud();
            } else if (state == Player.STATE_ENDED) error(true);
        }

        @Override
        public void onRenderedFirstFrame() {
            // The shutter and artwork views are looked up by resource id and hidden once a frame
            // is on screen; a missing id gives 0 and no view.
            View shutter = playerView.findViewById(id("exo_shutter"));
            if (shutter != null) shutter.setVisibility(View.GONE);
            View artwork = playerView.findViewById(id("exo_artwork"));
            if (artwork != null) artwork.setVisibility(View.GONE);
            statusView.setVisibility(View.GONE);
        }

        /**
         * Shows the decoded size, such as 1920×1080, in txt_resolution when the Activity has it.
         */
        public void onVideoSizeChanged(VideoSize size) {
            TextView quality = textView(activity, "txt_resolution");
            if (quality != null) quality.setText(size.width + "×" + size.height);
            // A zero height would divide by zero, so the aspect ratio is set only for a positive
            // height. For example, 1440 × 1080 with a pixel ratio of 1.333 gives 1440 × 1.333 /
            // 1080 ≈ 1.778.
            if (size.height > 0) {
                View frame = playerView.findViewById(id("exo_content_frame"));
                if (frame != null) {
                    try {
                        frame.getClass().getMethod("setAspectRatio", float.class)
                                .invoke(frame, size.width * size.pixelWidthHeightRatio
                                        / size.height);
                    } catch (Exception ignored) { }
                }
            }
        }

        /**
         * Keeps playWhenReady in step with the player, so releaseEngine and the icons agree with
         * what the player does.
         */
        public void onPlayWhenReadyChanged(boolean ready, int reason) {
            playWhenReady = ready;
            updatePlayButton();
        }

        /**
         * Each change updates the stable-playback clock and the HUD, and any stop re-shows the
         * HUD.
         */
        public void onIsPlayingChanged(boolean playing) {
            dravebexConnectionState(playing);
            syncHud();
            if (!playing) showHud(false);
        }

        /** Zera as tentativas de reconexão depois de 30 s de reprodução contínua. */
        public final void dravebexConnectionState(boolean playing) {
            // Runs on each change of playing state and before each error. For example, playback
            // from 10 000 ms until an error at 45 000 ms lasts 35 000 ms, at least 30 000, so
            // retries goes back to 0 and that failure counts as retry 1/4 again.
            long now = SystemClock.elapsedRealtime();
            if (dravebexStablePlaybackSince > 0L && now >= dravebexStablePlaybackSince
                    && now - dravebexStablePlaybackSince >= 30_000L) {
                retries = 0;
            }
            if (!playing) {
                dravebexStablePlaybackSince = 0L;
            } else if (dravebexStablePlaybackSince == 0L) {
                dravebexStablePlaybackSince = now;
            }
        }

        boolean liveWindowCurrent(ExoPlayer expectedPlayer, long expectedGeneration,
                                  String expectedUri, DravebexMediaAddress expectedAddress) {
            // Every value captured when the retry was queued must still match: same player object,
            // same generation, same uri string and same DravebexMediaAddress instance. The session
            // must also still be the registered one, modern and in the foreground. Only a settings
            // dialog may be open, and the player's current item must still point at the captured
            // address.
            if (expectedPlayer == null || player != expectedPlayer
                    || engineGeneration != expectedGeneration
                    || sessions.get(activity) != this || !modern()
                    || background || casting || (dialogOpen && !settingsDialogOpen)
                    || !expectedUri.equals(uri) || expectedAddress == null
                    || address != expectedAddress) return false;
            // The current media item's URI, as a string, must still equal the captured address
            // URI.
            MediaItem current = expectedPlayer.getCurrentMediaItem();
            return current != null && current.localConfiguration != null
                    && expectedAddress.uri.equals(current.localConfiguration.uri.toString());
        }

        /**
         * Depois de sair da janela ao vivo, volta à posição padrão da live no
         * mesmo engine, no máximo duas vezes e com espera crescente.
         */
        void recoverLiveWindow(PlaybackException error) {
            // The player, generation, uri and address are captured now, and the queued task checks
            // them again before acting. Nothing is queued unless the player still holds this exact
            // error object and no other recovery is waiting.
            ExoPlayer expectedPlayer = player;
            long expectedGeneration = engineGeneration;
            String expectedUri = uri;
            DravebexMediaAddress expectedAddress = address;
            if (!liveWindowCurrent(expectedPlayer, expectedGeneration,
                    expectedUri, expectedAddress) || expectedPlayer.getPlayerError()
                    != error || liveWindowRetry != null) return;
            // After two recoveries the next fall behind the live window is not retried and the
            // error dialog offers a manual retry.
            if (liveWindowRecoveries >= 2) {
                error(false, "O canal ficou atrasado. Tente novamente para voltar ao vivo.");
                return;
            }
            liveWindowRetry = new Runnable() {
                public void run() {
                    // Runs only if it is still the queued recovery; releaseEngine nulls the field,
                    // so a task from an old engine returns here.
                    if (liveWindowRetry != this) return;
                    liveWindowRetry = null;
                    if (!liveWindowCurrent(expectedPlayer, expectedGeneration,
                            expectedUri, expectedAddress)
                            || expectedPlayer.getPlayerError() != error) return;
                    // The counter rises before the seek, so a seek that throws still counts as a
                    // try.
                    liveWindowRecoveries++;
                    try {
                        expectedPlayer.seekToDefaultPosition();
                        // The state is checked again between the seek and prepare, so prepare runs
                        // only on the engine and address captured above.
                        if (!liveWindowCurrent(expectedPlayer, expectedGeneration,
                                expectedUri, expectedAddress)) return;
                        expectedPlayer.prepare();
                    } catch (RuntimeException failure) {
                        if (liveWindowCurrent(expectedPlayer, expectedGeneration,
                                expectedUri, expectedAddress)) {
                            error(false, "O canal ficou atrasado. Tente novamente para voltar ao vivo.");
                        }
                    }
                }
            };
            status("Atualizando canal ao vivo…");
            // The wait grows with each try: 1 500 ms when no recovery has been made yet, 3 000 ms
            // after one. A third fall behind the window reaches the limit above.
            handler.postDelayed(liveWindowRetry, 1_500L * (liveWindowRecoveries + 1));
        }

        /**
         * Converts every cue and hands the list to the legacy subtitle view. Any failure, such as
         * the ExoPlayer 2 Cue class being absent, drops the whole group and leaves the view's cues
         * unchanged.
         */
        public void onCues(CueGroup cueGroup) {
            try {
                List<Object> legacy = new ArrayList<>();
                for (Cue cue : cueGroup.cues) legacy.add(legacyCue(cue));
                Object subtitles = call(playerView, "getSubtitleView");
                if (subtitles != null) {
                    subtitles.getClass().getMethod("setCues", List.class)
                            .invoke(subtitles, legacy);
                }
            } catch (Exception ignored) { }
        }

        /**
         * Falling behind the live window is recovered on the same engine; every other error
         * releases it through error. Whether it retries is decided by
         * DravebexConnectionRetry.retryable, while the 2xxx range only picks the dialog text.
         */
        public void onPlayerError(PlaybackException error) {
            if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                recoverLiveWindow(error);
                return;
            }
            // Códigos 2xxx são falhas de entrada/saída (rede).
            boolean recoverable = error.errorCode >= PlaybackException.ERROR_CODE_IO_UNSPECIFIED
                    && error.errorCode < 3000;
            // A network error gets the interrupted-connection message; any other error passes
            // null, and error then picks its text from the temporary flag.
            error(DravebexConnectionRetry.retryable(error),
                    recoverable
                            ? "A conexão foi interrompida. Tente novamente ou use o player compatível."
                            : null);
        }

        /**
         * Shortcut with no custom message, so error chooses the text from the temporary flag.
         */
        void error(boolean temporary) { error(temporary, null); }

        /**
         * Releases the engine first, so a failure never leaves a half-working player behind. The
         * stable-playback clock is settled before retries is read, so a long good stretch clears
         * the count. A Session that is no longer modern stops here without retry or dialog.
         */
        void error(boolean temporary, String message) {
            dravebexConnectionState(false);
            releaseEngine();
            if (!modern()) return;
            // Temporary failures retry up to four times, showing 1/4 through 4/4, with
            // DravebexConnectionRetry.delayMs choosing each delay. The fifth failure falls through to
            // the dialog.
            if (temporary && retries < 4 && !background && !casting) {
                retries++;
                status("Reconectando canal… " + retries + "/4");
                handler.postDelayed(retry, DravebexConnectionRetry.delayMs(retries));
                return;
            }
            // Reached for permanent failures and after the fourth retry. The dialog is not stacked
            // on another dialog, and a backgrounded Activity only gets the status text.
            settingsDialogOpen = false;
            status("Canal indisponível no momento");
            if (dialogOpen || background) return;
            dialogOpen = true;
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(activity)
                            .setTitle("Não foi possível reproduzir o canal");
            // A given message wins; otherwise temporary failures get the connection text and
            // permanent ones the format text.
            message = message != null ? message
                    : temporary
                    ? "A conexão foi interrompida. Tente novamente ou use o player compatível."
                    : "Este formato pode precisar do player compatível deste aparelho.";
            // Retry clears both counters and builds a new engine; the neutral button hands
            // playback to the Activity's player; "Escolher outro canal" only closes the dialog,
            // and the dismiss listener clears the dialog flags.
            dialog = builder.setMessage(message)
                    .setPositiveButton("Tentar novamente",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface ignored, int item) {
                                    dialogOpen = false;
                                    retries = 0;
                                    liveWindowRecoveries = 0;
                                    initialize();
                                }
                            })
                    .setNeutralButton("Trocar para player compatível",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface ignored, int item) {
                                    dialogOpen = false;
                                    fallback();
                                }
                            })
                    .setNegativeButton("Escolher outro canal", null)
                    .create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface cancelled) {
                    settingsDialogOpen = false;
                    dialogOpen = false;
                }
            });
            dialog.show();
            // The neutral button takes the first focus, so a remote's confirm key picks the
            // compatible player.
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).requestFocus();
        }

        /**
         * While casting, local playback is first reclaimed through localReturn, and this method
         * runs again afterwards.
         */
        void fallback() {
            if (casting) {
                localReturn(new Runnable() {
                    public void run() { fallback(); }
                });
                return;
            }
            releaseEngine();
            // compatibleUri is set before playVideo runs, so modern, showHud and the layout
            // listener stand aside for the Activity's own player. Every overlay control is hidden
            // and the overlay restored.
            compatibleUri = uri;
            statusView.setVisibility(View.GONE);
            if (options != null) options.setVisibility(View.GONE);
            if (castButton != null) castButton.setVisibility(View.GONE);
            if (playButton != null) playButton.setVisibility(View.GONE);
            if (backButton != null) backButton.setVisibility(View.GONE);
            if (sportsButton != null) sportsButton.setVisibility(View.GONE);
            if (previousButton != null) previousButton.setVisibility(View.GONE);
            if (nextButton != null) nextButton.setVisibility(View.GONE);
            if (overlay != null) overlay.restore();
            try {
                Method play = activity.getClass()
                        .getDeclaredMethod("playVideo", String.class);
                play.setAccessible(true);
                play.invoke(activity, uri);
            } catch (Exception failure) {
                // When playVideo is missing or throws, compatibleUri is cleared again so the
                // Session stays on the modern path and only reports the failure.
                compatibleUri = null;
                status("Não foi possível abrir o player compatível");
            }
        }

        /**
         * The overlay button shows pause while playback is wanted and not casting, otherwise play,
         * with the matching description; while casting it offers to resume on this device. The
         * Activity's btn_play, when it is an ImageView, gets ic_pause or ic_play looked up by
         * name.
         */
        void updatePlayButton() {
            DravebexPipController.refresh(activity);
            if (playButton instanceof DravebexIconButton) {
                ((DravebexIconButton) playButton).setIcon(playWhenReady && !casting
                                ? "exo_icon_pause"
                                : "exo_icon_play",
                        casting ? "Retomar neste aparelho"
                                : playWhenReady ? "Pausar canal"
                                : "Reproduzir canal");
            }
            Object button = optional(activity, "btn_play");
            ImageView legacyButton =
                    button instanceof ImageView
                            ? (ImageView) button
                            : null;
            if (legacyButton != null) {
                int icon = activity.getResources().getIdentifier(
                        playWhenReady ? "ic_pause" : "ic_play",
                        "drawable", activity.getPackageName());
                // getIdentifier returns 0 for a missing drawable, and then the image is left as it
                // is.
                if (icon != 0) legacyButton.setImageResource(icon);
            }
        }

        /**
         * Channel position from the Activity's channel_pos field, or 0 when it is missing or not a
         * number.
         */
        int contentIndex() {
            Object value = optional(activity, "channel_pos");
            return value instanceof Number ? ((Number) value).intValue() : 0;
        }

        /**
         * Records the current play state in a transfer ticket, then marks the Session as casting
         * and releases the engine, so local playback stops while the cast device takes over. The
         * ticket's bundle goes back to the caller.
         */
        Bundle prepareCastTransfer() {
            if (player != null) playWhenReady = player.getPlayWhenReady();
            DravebexCastTransfer.Ticket ticket = castTransfer.prepare(
                    uri, contentIndex(), profile, 0L, playWhenReady, casting);
            // A ticket made while already casting keeps castResumePlaying from the first transfer
            // instead of the released engine's state.
            if (!ticket.casting) castResumePlaying = ticket.playing;
            casting = true;
            releaseEngine();
            updatePlayButton();
            status("Abrindo na tela…");
            return DravebexModernBridge.transferBundle(ticket);
        }

        /**
         * Applies a transfer ticket that castTransfer accepts for the current uri, channel
         * position and profile. casting and the play state come from the ticket; local playback
         * restarts only when the ticket is not casting and the Activity is in the foreground.
         */
        void restoreCastTransfer(Bundle bundle) {
            if (bundle == null) return;
            DravebexCastTransfer.Ticket ticket = castTransfer.restore(
                    bundle.getString("transfer_token"), uri, contentIndex(),
                    DravebexModernBridge.profileKey(activity));
            // An unknown or stale ticket, an inactive Session or playback on the compatible player
            // ends here with nothing changed.
            if (ticket == null || !active() || compatibleUri != null) return;
            casting = ticket.casting;
            playWhenReady = ticket.playing;
            retries = 0;
            afterRemoteStop = null;
            if (!casting) castResumePlaying = true;
            updatePlayButton();
            statusView.setVisibility(casting ? View.VISIBLE : View.GONE);
            if (casting) statusView.setText("Transmitindo na tela");
            if (!background && !casting) initialize();
            showHud(false);
        }

        /**
         * While casting, the toggle is run again after localReturn; otherwise a missing player
         * counts as paused, so toggling starts playback.
         */
        void toggle() {
            if (casting) {
                localReturn(new Runnable() {
                    public void run() { toggle(); }
                });
                return;
            }
            setPlaying(player == null || !player.getPlayWhenReady());
        }

        /**
         * While casting, a play request reclaims local playback first and a pause request is
         * ignored. Without a player, a play request builds one, and playWhenReady set first makes
         * it start at once.
         */
        void setPlaying(boolean play) {
            if (casting) {
                if (play) localReturn(new Runnable() {
                    public void run() { setPlaying(true); }
                });
                return;
            }
            playWhenReady = play;
            if (player == null) {
                if (play) initialize();
            } else {
                player.setPlayWhenReady(play);
            }
            updatePlayButton();
        }

        /**
         * Action to run once local playback is back after a cast; resumeAfterCast or
         * onActivityStarted runs and clears it.
         */
        Runnable afterRemoteStop;

        /**
         * Encerra a transmissão e executa a ação ao voltar para este aparelho.
         * Se a transmissão não puder ser encerrada daqui, pede ao usuário que
         * a encerre pela tela e confirme.
         */
        void localReturn(Runnable after) {
            // The action is stored before asking the bridge, so a cast stop reported back during
            // that call finds it waiting. When the bridge cannot stop the cast, it is dropped and
            // the user is asked to stop the cast on the cast device.
            afterRemoteStop = after;
            if (DravebexModernBridge.stopAndResumeCast(activity)) return;
            afterRemoteStop = null;
            // Another dialog already open means no prompt is shown and the action is not run.
            if (dialogOpen) return;
            dialogOpen = true;
            dialog = new AlertDialog.Builder(activity)
                    .setTitle("Voltar para este aparelho")
                    .setMessage("Encerre a transmissão pelo controle da tela. Depois, retome a reprodução por aqui.")
                    .setPositiveButton("Já encerrei · retomar",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface ignored, int item) {
                                    dialogOpen = false;
                                    // The user's confirmation ends casting here, without any
                                    // callback from the cast device, and then runs the action.
                                    casting = false;
                                    after.run();
                                }
                            })
                    .setNegativeButton("Continuar na tela", null)
                    .create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface cancelled) {
                    settingsDialogOpen = false;
                    dialogOpen = false;
                }
            });
            dialog.show();
        }

        /**
         * Switches between fill and fit; any other current mode, such as zoom, becomes fill. A
         * player view without these methods is left as it is.
         */
        void resize() {
            try {
                int mode = ((Number) call(playerView, "getResizeMode")).intValue();
                playerView.getClass().getMethod("setResizeMode", int.class).invoke(
                        playerView, mode == AspectRatioFrameLayout.RESIZE_MODE_FILL
                                ? AspectRatioFrameLayout.RESIZE_MODE_FIT : AspectRatioFrameLayout.RESIZE_MODE_FILL);
            } catch (Exception ignored) { }
        }

        /**
         * Sends the current channel with its headers and MIME type to the cast device. It does
         * nothing while a dialog is open, in the background, without an address, or when cast is
         * unavailable. While already casting, showing the cast controller takes the place of a new
         * cast when that succeeds.
         */
        void castCurrent() {
            if (!modern() || background || dialogOpen
                    || address == null || !DravebexModernBridge.isCastAvailable()) return;
            if (casting && DravebexModernBridge.showCastController(activity)) return;
            Bundle headersBundle = new Bundle();
            for (Map.Entry<String, String> item : address.headers.entrySet()) {
                headersBundle.putString(item.getKey(), item.getValue());
            }
            Object name = optional(activity, "channel_name");
            // An empty or missing channel_name is replaced by the generic title.
            String title = name != null && !String.valueOf(name).trim().isEmpty()
                    ? String.valueOf(name) : "Canal ao vivo";
            try {
                DravebexModernBridge.cast(activity, address.uri, title, 0L,
                        headersBundle, true, address.mime);
            } catch (Exception failure) {
                Toast.makeText(activity,
                        "Não foi possível abrir a transmissão. Tente novamente.",
                        Toast.LENGTH_LONG).show();
            } catch (LinkageError failure) {
                // A linkage error gets a different toast from other failures, since it means the
                // cast classes could not be used on this device.
                Toast.makeText(activity,
                        "A transmissão não está disponível neste aparelho.",
                        Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Handles keys only while the cast button is shown and no dialog is open. A confirm key
         * presses it on down and clicks it on the matching up, if still focused and not cancelled.
         * Arrow keys from the cast button move focus by hand; outside full screen UP from
         * catch-up, favorites or search jumps to it, and in full screen with the Activity's
         * controls hidden UP also goes to it.
         */
        boolean castKey(KeyEvent event) {
            if (castButton == null || !castButton.isShown()
                    || background || dialogOpen) return false;
            int keyCode = event.getKeyCode();
            if (castConfirmKey != 0 && keyCode == castConfirmKey) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    castConfirmKey = 0;
                    castButton.setPressed(false);
                    if (!event.isCanceled() && castButton.hasFocus()) {
                        castButton.performClick();
                    }
                }
                // Consome a tecla de confirmação até o ACTION_UP correspondente.
                return true;
            }
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            // Reads is_full directly, the same way full does.
            boolean full = Boolean.TRUE.equals(
                    optional(activity, "is_full"));
            if (castButton.hasFocus()) {
                boolean control = keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
                if (control) {
                    castConfirmKey = keyCode;
                    castButton.setPressed(true);
                    return true;
                }
                // Move o foco manualmente a partir do botão de Cast.
                int direction;
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    direction = View.FOCUS_LEFT;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    direction = View.FOCUS_RIGHT;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    direction = View.FOCUS_UP;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    direction = View.FOCUS_DOWN;
                } else {
                    direction = 0;
                }
                if (direction != 0) {
                    // DOWN outside full screen first tries the view focus came from, then
                    // btn_catch_up; only when neither can take focus does the ordinary search
                    // below run.
                    if (direction == View.FOCUS_DOWN && !full) {
                        // Fora da tela cheia, para baixo volta ao botão de onde
                        // o foco veio ou, sem ele, ao Catch Up.
                        View restored = castFocusOrigin != null
                                && castFocusOrigin.isShown()
                                && castFocusOrigin.isFocusable()
                                && castFocusOrigin.isEnabled()
                                ? castFocusOrigin
                                : view(activity, "btn_catch_up");
                        if (restored != null && restored.isShown()
                                && restored.isFocusable() && restored.isEnabled()
                                && restored.requestFocus()) {
                            return true;
                        }
                    }
                    // Focus search from the cast button. With no other view found, DOWN and LEFT
                    // fall back to recycler_channel, or drop focus when it is missing; UP and
                    // RIGHT are still consumed and focus stays.
                    View target = castButton.focusSearch(direction);
                    if (target != null && target != castButton) {
                        target.requestFocus();
                    } else if (direction == View.FOCUS_DOWN
                            || direction == View.FOCUS_LEFT) {
                        View fallback = view(activity, "recycler_channel");
                        if (fallback != null) {
                            fallback.requestFocus();
                        } else {
                            castButton.clearFocus();
                        }
                    }
                    return true;
                }
            }
            // Fora da tela cheia, para cima a partir de Catch Up, Favoritos ou
            // Busca leva ao Cast e guarda a origem do foco.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && !full) {
                // The origin is saved only when focus actually moved, so DOWN later returns to
                // that button.
                View from = activity.getCurrentFocus();
                if (from != null && (from == view(activity, "btn_catch_up")
                        || from == view(activity, "btn_fav")
                        || from == view(activity, "btn_search"))
                        && castButton.requestFocus()) {
                    castFocusOrigin = from;
                    return true;
                }
            }
            // Na tela cheia com os controles nativos ocultos, para cima leva ao Cast.
            View control = view(activity, "ly_control");
            // In full screen with the native control bar hidden, UP goes to the cast button; the
            // requestFocus result decides whether the key is consumed.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP
                    && full && control != null
                    && control.getVisibility() != View.VISIBLE) {
                return castButton.requestFocus();
            }
            return false;
        }

        /**
         * Builds the options list in a fixed order. Sports mode, go live, image and sound and the
         * compatible player switch are always present; the channel list entry appears only in full
         * screen. Each native entry appears only when the matching Activity control exists with a
         * click listener and is enabled. Favorite and lock labels follow the selected channel's
         * current flags.
         */
        void showOptions() {
            if (dialogOpen) return;
            List<String> names = new ArrayList<>();
            List<Runnable> actions = new ArrayList<>();
            addChoice(names, actions, DravebexSportsMode.choice(sportsMode),
                    new Runnable() {
                        public void run() { showSportsMode(); }
                    });
            addChoice(names, actions, "Avançar ao vivo", new Runnable() {
                public void run() { goLive(); }
            });
            if (full()) {
                // Sai da tela cheia para mostrar a lista de canais.
                addChoice(names, actions, "Lista de canais e categorias",
                        new Runnable() {
                            public void run() { exitFullscreen(); }
                        });
            }
            // Each native entry lists candidate controls in order; the first that exists with a
            // click listener decides the entry.
            addNativeChoice(names, actions, "Programação do canal",
                    "btn_full_catch", "image_epg", "btn_catch_up");
            boolean favoriteSelected = selectedFlag("is_favorite");
            addNativeChoice(names, actions,
                    favoriteSelected ? "Remover dos favoritos"
                            : "Adicionar aos favoritos",
                    "btn_full_fav", "image_fav", "btn_fav");
            addNativeChoice(names, actions, "Buscar canal",
                    "btn_full_search", "image_search", "btn_search");
            addNativeChoice(names, actions,
                    selectedFlag("is_locked")
                            ? "Desbloquear canal" : "Bloquear canal",
                    "btn_lock", "image_lock");
            addChoice(names, actions, "Imagem e som", new Runnable() {
                public void run() { showImageSound(); }
            });
            addNativeChoice(names, actions, "Filmes", "image_vod");
            addNativeChoice(names, actions, "Séries", "image_series");
            addChoice(names, actions, "Trocar para player compatível",
                    new Runnable() {
                public void run() { fallback(); }
            });
            showChoices("Opções do canal", names, actions);
        }

        /** Lê um sinalizador booleano do canal selecionado na Activity. */
        boolean selectedFlag(String flagName) {
            // Calls the public no-argument method of the given name on the Activity's
            // selectedChannel. Only a true result counts; a missing channel or method, or any
            // other value, gives false.
            Object channel = optional(activity, "selectedChannel");
            if (channel == null) return false;
            try {
                return Boolean.TRUE.equals(call(channel, flagName));
            } catch (Exception ignored) {
                return false;
            }
        }

        /**
         * Keeps labels and actions at the same index, which showChoices relies on to map a clicked
         * row to its action.
         */
        void addChoice(List<String> names,
                       List<Runnable> actions,
                       String label, Runnable action) {
            names.add(label);
            actions.add(action);
        }

        /**
         * Procura um controle nativo pelo campo da Activity ou, sem ele, pelo
         * id do recurso na barra de controles e depois na Activity.
         */
        View nativeControl(String id) {
            // Tries an Activity field first, then the resource id inside ly_control, then the
            // whole Activity; id returns 0 for an unknown name, which ends the search.
            View root = view(activity, id);
            if (root != null) return root;
            int resource = id(id);
            if (resource == 0) return null;
            View bar = view(activity, "ly_control");
            if (bar != null) {
                View child = bar.findViewById(resource);
                if (child != null) return child;
            }
            return activity.findViewById(resource);
        }

        /**
         * Only the first candidate that exists with a click listener counts. When it is disabled
         * the entry is left out, and later candidates are not tried.
         */
        void addNativeChoice(List<String> names,
                              List<Runnable> actions,
                              String label, String... ids) {
            for (String id : ids) {
                final View source = nativeControl(id);
                if (source == null || !source.hasOnClickListeners()) continue;
                // Usa o primeiro controle nativo com clique; se estiver
                // desativado, a opção não aparece.
                if (!source.isEnabled()) return;
                addChoice(names, actions, label, new Runnable() {
                    public void run() {
                        // The click is sent only if the control is still enabled when chosen,
                        // since it may have changed while the list was open.
                        if (source.isEnabled()) source.performClick();
                    }
                });
                return;
            }
        }

        /**
         * Shows a list dialog whose rows run the matching actions. The flags are set before the
         * dialog appears, so keys and retries stand aside.
         */
        void showChoices(String title, List<String> names,
                         List<Runnable> actions) {
            if (dialogOpen) return;
            settingsDialogOpen = true;
            dialogOpen = true;
            syncHud();
            final AlertDialog current = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setItems(names.toArray(new String[0]),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface ignored,
                                                    int item) {
                                    // The dialog and flags are cleared before the action runs, so
                                    // an action that opens its own dialog passes that dialog's
                                    // dialogOpen guard. The HUD is shown afterwards only when the
                                    // action opened no new dialog.
                                    dialog = null;
                                    settingsDialogOpen = false;
                                    dialogOpen = false;
                                    ignored.dismiss();
                                    if (item >= 0 && item < actions.size()) {
                                        actions.get(item).run();
                                    }
                                    if (!dialogOpen) showHud(false);
                                }
                            })
                    .setNegativeButton("Fechar", null)
                    .create();
            dialog = current;
            current.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface cancelled) {
                    // By the time this fires, an action may have stored a newer dialog; the
                    // identity check leaves that dialog's state alone.
                    if (dialog == current) {
                        dialog = null;
                        settingsDialogOpen = false;
                        dialogOpen = false;
                        showHud(false);
                    }
                }
            });
            current.show();
            // Rows added later get the 48 dp minimum height from this listener, and the loop below
            // covers rows already present after show.
            current.getListView().setOnHierarchyChangeListener(
                    new ViewGroup.OnHierarchyChangeListener() {
                        public void onChildViewAdded(View parent, View child) {
                            child.setMinimumHeight(dp(48));
                        }
                        public void onChildViewRemoved(View parent, View child) {
                        }
                    });
            for (int index = 0;
                 index < current.getListView().getChildCount(); index++) {
                current.getListView().getChildAt(index).setMinimumHeight(dp(48));
            }
        }

        /**
         * Adds an entry only when the native control is a SeekBar; otherwise nothing is listed.
         */
        void addLevelChoice(List<String> names, List<Runnable> actions,
                            final String label, String id) {
            View control = nativeControl(id);
            if (!(control instanceof SeekBar)) return;
            final SeekBar original = (SeekBar) control;
            addChoice(names, actions, label, new Runnable() {
                public void run() { showLevel(label, original); }
            });
        }

        /**
         * Shows a copy of a native slider in a dialog and mirrors every user change back to the
         * original. The percentage is progress over max, rounded; for example 30 of 50 shows 60%.
         * Max of at least 1 prevents a division by zero for a slider whose max is 0.
         */
        void showLevel(final String title, final SeekBar original) {
            if (dialogOpen) return;
            settingsDialogOpen = true;
            dialogOpen = true;
            syncHud();
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(dp(24), dp(8), dp(24), dp(8));
            final TextView value = new TextView(activity);
            value.setTextSize(18f);
            value.setGravity(Gravity.CENTER);
            final SeekBar slider = new SeekBar(activity);
            slider.setMax(original.getMax());
            slider.setProgress(original.getProgress());
            slider.setMinimumHeight(dp(48));
            slider.setContentDescription(title);
            value.setText(Math.round(100f * slider.getProgress()
                    / Math.max(1, slider.getMax())) + "%");
            layout.addView(value, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            layout.addView(slider, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(56)));
            // Aplica o valor no controle original e repassa ao listener da Activity.
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar changed, int progress, boolean user) {
                    value.setText(Math.round(100f * progress
                            / Math.max(1, changed.getMax())) + "%");
                    // Only user moves are mirrored. setProgress reports fromUser as false to the
                    // original's listener, so an Activity that is itself a SeekBar listener is
                    // also called directly with true.
                    if (!user) return;
                    original.setProgress(progress);
                    if (activity instanceof SeekBar.OnSeekBarChangeListener) {
                        ((SeekBar.OnSeekBarChangeListener) activity)
                                .onProgressChanged(original, progress, true);
                    }
                }
                public void onStartTrackingTouch(SeekBar changed) { }
                public void onStopTrackingTouch(SeekBar changed) { }
            });
            final AlertDialog current = new AlertDialog.Builder(activity)
                    .setTitle(title).setView(layout)
                    .setPositiveButton("Concluído", null).create();
            dialog = current;
            current.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface cancelled) {
                    if (dialog == current) {
                        dialog = null;
                        settingsDialogOpen = false;
                        dialogOpen = false;
                        showHud(false);
                    }
                }
            });
            current.show();
            // The slider takes focus so the remote's arrow keys adjust it at once.
            slider.requestFocus();
        }

        /**
         * Refused while casting. Otherwise it asks to turn sports mode on or off and stores the
         * choice per profile. Turning it on requests one jump to the live edge; turning it off
         * leaves the next tick to restore normal speed.
         */
        void showSportsMode() {
            if (casting) {
                Toast.makeText(activity,
                        "O modo esporte funciona na reprodução deste aparelho.",
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (!modern() || background || activity.isFinishing()) return;
            settingsDialogOpen = true;
            dialogOpen = true;
            syncHud();
            dialog = new AlertDialog.Builder(activity)
                    .setTitle("Modo esporte")
                    .setMessage(DravebexSportsMode.description())
                    .setPositiveButton(sportsMode ? "Desligar" : "Ativar",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface ignored,
                                                    int item) {
                                    // Checked again at confirmation, because the Activity may have
                                    // gone to the background, started casting or changed profile
                                    // while the dialog was open.
                                    if (!modern() || background || casting
                                            || !profile.equals(
                                            DravebexModernBridge.profileKey(activity))) return;
                                    sportsMode = !sportsMode;
                                    DravebexSportsMode.setEnabled(
                                            activity, profile, sportsMode);
                                    ignored.dismiss();
                                    dialogOpen = false;
                                    settingsDialogOpen = false;
                                    // Ao ligar, avança uma vez ao ponto mais
                                    // recente. Ao desligar, volta à velocidade normal.
                                    sportsNeedsAdvance = sportsMode;
                                    // Live catch-up is cancelled and the pending tick removed, so
                                    // updateSportsPlayback runs now from a clean state.
                                    liveCatchup = false;
                                    handler.removeCallbacks(sportsTick);
                                    updateSportsPlayback();
                                    showHud(false);
                                    Toast.makeText(activity,
                                            sportsMode
                                                    ? "Modo esporte ligado"
                                                    : "Reprodução padrão restaurada",
                                            Toast.LENGTH_SHORT).show();
                                }
                            })
                    .setNegativeButton("Cancelar", null)
                    .create();
            // The flags are cleared on every dismiss, whether by a button, by the back key or
            // after confirming.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface cancelled) {
                    dialog = null;
                    dialogOpen = false;
                    settingsDialogOpen = false;
                    showHud(false);
                }
            });
            dialog.show();
        }

        /**
         * Jumps to the newest point when the live stream allows a seek. When it does not, because
         * the item is not live or not seekable, speed catch-up starts instead. A live, seekable
         * item with no forward target is already at the edge, so only a toast is shown. In every
         * case playback is resumed.
         */
        void goLive() {
            if (casting) {
                Toast.makeText(activity,
                        "Use os controles da tela para avançar ao vivo.",
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (!modern() || background || player == null) return;
            boolean advanced = advanceAvailableLive();
            // liveCatchup needs both a failed jump and a non-live or non-seekable item; a live,
            // seekable item that could not move gives false, meaning already at the edge.
            liveCatchup = !advanced
                    && (!player.isCurrentMediaItemLive()
                    || !player.isCurrentMediaItemSeekable());
            player.setPlayWhenReady(true);
            playWhenReady = true;
            sportsNeedsAdvance = false;
            handler.removeCallbacks(sportsTick);
            updateSportsPlayback();
            Toast.makeText(activity,
                    advanced
                            ? "Avançando ao ponto mais recente"
                            : liveCatchup
                            ? "Ajustando a velocidade para alcançar o ao vivo"
                            : "Já está no ponto mais recente disponível",
                    Toast.LENGTH_SHORT).show();
        }

        /**
         * Seeks forward only on a live, seekable item. The target comes from
         * DravebexSportsMode.forwardPosition, given the current position, duration and the guard's
         * reserve; C.TIME_UNSET means there is nowhere to go and false is returned.
         */
        boolean advanceAvailableLive() {
            if (player == null || !player.isCurrentMediaItemLive()
                    || !player.isCurrentMediaItemSeekable()) return false;
            sportsGuard.source(player.getCurrentManifest());
            long target = DravebexSportsMode.forwardPosition(
                    player.getCurrentPosition(), player.getDuration(),
                    sportsGuard.reserveMs());
            if (target == C.TIME_UNSET) return false;
            // Busca exata, sem voltar ao quadro-chave anterior.
            player.setSeekParameters(SeekParameters.EXACT);
            // The pending flag and the broken observation keep the buffering caused by this seek
            // from being counted as a rebuffer.
            sportsSeekPending = true;
            sportsGuard.breakObservation();
            player.seekTo(target);
            return true;
        }

        /**
         * One tick of the sports and catch-up speed loop. The guard picks a speed from the
         * buffered duration while playing and ready; otherwise speed returns to 1 and the guard's
         * observation is broken. The loop reschedules itself only while sports mode or catch-up is
         * active, every 100 ms while playback is wanted and every 500 ms while paused.
         */
        void updateSportsPlayback() {
            if (player == null || !modern() || background || casting) return;
            // The load control follows this flag, and its reserve is refreshed from the guard on
            // every tick.
            boolean active = sportsMode || liveCatchup;
            sportsGuard.source(player.getCurrentManifest());
            if (sportsControl != null) {
                sportsControl.enabled = active;
                sportsControl.reserveMs = sportsGuard.reserveMs();
            }
            float target = 1f;
            if (active && player.getPlayWhenReady()
                    && player.getPlaybackState() == Player.STATE_READY) {
                if (sportsNeedsAdvance) {
                    advanceAvailableLive();
                    sportsNeedsAdvance = false;
                }
                long buffered = player.getTotalBufferedDuration();
                target = sportsGuard.speed(buffered, SystemClock.elapsedRealtime());
                if (sportsControl != null) {
                    sportsControl.reserveMs = sportsGuard.reserveMs();
                }
                // Catch-up ends once the buffer ahead has fallen to the reserve, and the load
                // control returns to the sports mode setting.
                if (liveCatchup && buffered <= sportsGuard.reserveMs()) {
                    // Alcançou o ao vivo; volta ao modo configurado.
                    liveCatchup = false;
                    if (sportsControl != null) {
                        sportsControl.enabled = sportsMode;
                    }
                }
            } else {
                sportsGuard.breakObservation();
            }
            // The speed is changed only when it differs by more than 0.005, so the player is not
            // asked to set it again on every 100 ms tick.
            if (Math.abs(player.getPlaybackParameters().speed - target) > 0.005f) {
                player.setPlaybackSpeed(target);
            }
            sportsSpeed = target;
            if (sportsButton != null) {
                String label = DravebexSportsMode.buttonText(sportsMode, target);
                if (!label.contentEquals(sportsButton.getText())) {
                    sportsButton.setText(label);
                }
                // The description names the speed only when it is above 1.01 or below 0.99; speeds
                // in between read as normal.
                sportsButton.setContentDescription(
                        DravebexSportsMode.choice(sportsMode)
                                + (target > 1.01f
                                ? ". Avançando a " + target + " vezes"
                                : target < 0.99f
                                ? ". Ajustando a velocidade para manter a reprodução"
                                : ""));
            }
            if (active) {
                handler.postDelayed(sportsTick,
                        player.getPlayWhenReady() ? 100L : 500L);
            }
        }

        /**
         * Lists audio, subtitles and aspect ratio, plus volume and brightness only when the
         * Activity has those sliders.
         */
        void showImageSound() {
            List<String> names = new ArrayList<>();
            List<Runnable> actions = new ArrayList<>();
            addChoice(names, actions, "Áudio", new Runnable() {
                public void run() { tracks(C.TRACK_TYPE_AUDIO); }
            });
            addChoice(names, actions, "Legendas", new Runnable() {
                public void run() { tracks(C.TRACK_TYPE_TEXT); }
            });
            addChoice(names, actions, "Ajustar proporção da imagem",
                    new Runnable() {
                        public void run() {
                            resize();
                            showHud(false);
                        }
                    });
            addLevelChoice(names, actions, "Volume", "volume_seekbar");
            addLevelChoice(names, actions, "Brilho", "bright_seekbar");
            showChoices("Imagem e som", names, actions);
        }

        /**
         * While casting, track changes belong to the cast device, so its controller is shown
         * instead. Otherwise it lists the supported tracks of the given type, with a first row
         * meaning off for subtitles and automatic for audio. The currently selected track starts
         * checked; when several are selected the last one wins.
         */
        void tracks(final int type) {
            if (casting) {
                Toast.makeText(activity,
                        "Durante a transmissão, altere áudio e legendas pelos controles da tela.",
                        Toast.LENGTH_LONG).show();
                DravebexModernBridge.showCastController(activity);
                return;
            }
            // Without a player there are no tracks to list, and an open dialog is not replaced.
            if (player == null || dialogOpen) return;
            final List<Tracks.Group> groups = new ArrayList<>();
            final List<Integer> indexes = new ArrayList<>();
            List<String> choices = new ArrayList<>();
            choices.add(type == C.TRACK_TYPE_TEXT ? "Desativadas" : "Automático");
            int selection = 0;
            for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
                if (group.getType() != type) continue;
                for (int index = 0; index < group.length; index++) {
                    if (!group.isTrackSupported(index)) continue;
                    Format format = group.getTrackFormat(index);
                    // The label falls back from the format label to the language, then to a
                    // number; since choices already holds the first row, the first unnamed track
                    // becomes "Faixa 1".
                    String label = format.label != null ? format.label
                            : format.language != null ? format.language
                            : "Faixa " + choices.size();
                    if (format.channelCount > 0 && type == C.TRACK_TYPE_AUDIO) {
                        label += " · " + format.channelCount + " canais";
                    }
                    groups.add(group);
                    indexes.add(index);
                    choices.add(label);
                    if (group.isTrackSelected(index)) selection = choices.size() - 1;
                }
            }
            // No supported track of this type gives only a toast, and no dialog opens.
            if (groups.isEmpty()) {
                Toast.makeText(activity,
                        type == C.TRACK_TYPE_TEXT
                                ? "Sem legendas neste canal"
                                : "Sem outra faixa de áudio",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            settingsDialogOpen = true;
            dialogOpen = true;
            syncHud();
            dialog = new AlertDialog.Builder(activity)
                    .setTitle(type == C.TRACK_TYPE_TEXT ? "Legendas" : "Áudio")
                    .setSingleChoiceItems(choices.toArray(new String[0]), selection,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface ignored, int which) {
                                    if (player != null) {
                                        // Earlier overrides of this type are cleared first. Row 0
                                        // disables subtitles or leaves audio automatic; row n
                                        // picks entry n − 1 of the parallel lists. For example,
                                        // with rows Automático, en, pt, choosing 2 overrides with
                                        // groups[1] and indexes[1]. The result is also kept in
                                        // parameters, so the next engine keeps the choice.
                                        TrackSelectionParameters.Builder builder = player
                                                .getTrackSelectionParameters().buildUpon()
                                                .clearOverridesOfType(type)
                                                .setTrackTypeDisabled(type, which == 0 && type == C.TRACK_TYPE_TEXT);
                                        if (which > 0) {
                                            int override = which - 1;
                                            builder.addOverride(new TrackSelectionOverride(
                                                    groups.get(override).getMediaTrackGroup(),
                                                    indexes.get(override)));
                                        }
                                        parameters = builder.build();
                                        player.setTrackSelectionParameters(parameters);
                                    }
                                    ignored.dismiss();
                                }
                            })
                    .setNegativeButton("Fechar", null)
                    .create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface cancelled) {
                    settingsDialogOpen = false;
                    dialogOpen = false;
                    showHud(false);
                }
            });
            dialog.show();
        }

        /**
         * Converts dp to pixels, rounded; at a density of 2, dp(48) is 96 px, and at 1.5, dp(3) is
         * 4.5, which rounds to 5.
         */
        int dp(int value) {
            return Math.round(value * activity.getResources()
                    .getDisplayMetrics().density);
        }

        /**
         * Resource id in the app package by name, or 0 when there is none.
         */
        int id(String name) {
            return activity.getResources().getIdentifier(
                    name, "id", activity.getPackageName());
        }
    }
}
