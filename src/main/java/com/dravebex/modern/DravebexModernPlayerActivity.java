/*
 * Plays a single video or an episode list full screen, either locally through a Media3 ExoPlayer
 * or by steering a remote cast session through DravebexModernBridge. Launch extras, keyed with the
 * prefix P, supply the addresses, titles, request headers and start position. onStart builds the
 * player through initialize, while onStop, errors, episode changes and cast hand-offs tear it down
 * through release. capture and save keep the position and the play state in fields, so these
 * survive each player rebuild and each recreation of the Activity. The casting flag sends every
 * control path (play, seek, tracks, episode change) either to the local player or to the remote
 * session, and a DravebexPlaybackHud decides when the controls built in code are shown.
 */
package com.dravebex.modern;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import com.dravebex.modern.pip.DravebexPipController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import site.dravebex.player.OpenStateBridge;

@SuppressWarnings("deprecation")
public final class DravebexModernPlayerActivity extends Activity implements DravebexPipController.Host {
  /**
   * Prefix of every launch extra read here and of the extras placed on the fallback intent, e.g. P
   * + "urls" or P + "headers".
   */
  private static final String P = "dravebex.modern.";

  /**
   * All deferred work runs on this main-thread handler: the ticker, the retries, the HUD timers
   * and the actions posted after a dialog closes. onStop and onDestroy can therefore cancel all of
   * it with a single removeCallbacksAndMessages(null).
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Launch intent, kept so that headers, MIME type, fallback target and flags can be read again on
   * every rebuild; it is also passed to the bridge's save and resume calls.
   */
  private Intent session;
  private ExoPlayer player;
  private SurfaceView surface;
  private FrameLayout screen;
  private FrameLayout videoFrame;
  private FrameLayout captionFrame;
  private TextView statusView;
  private TextView titleView;
  private TextView timeView;
  private SeekBar seekBar;
  private Button playButton;
  private Button rewindButton;
  private Button forwardButton;
  private Button previousButton;
  private Button nextButton;
  /**
   * When null, only one item is played, taken from the single P + "uri" extra; otherwise index
   * selects the entry, and titles may be shorter than urls.
   */
  private ArrayList<String> urls;
  private ArrayList<String> titles;
  private int index;
  /**
   * Last known local position in milliseconds, refreshed by capture. It is the start position for
   * the next prepare and the position handed to a cast.
   */
  private long position;
  /**
   * Count of automatic reconnection attempts made after network errors. error caps it at 2; it
   * goes back to 0 after 30 s of steady playback, an episode change, a manual retry or a return
   * from casting.
   */
  private int retries;
  /**
   * True between onStart and onStop. initialize, the ticker and automatic retries all do nothing
   * while it is false.
   */
  private boolean started;
  /**
   * Set while handing off to the fallback player, so that no rebuild, retry or cast transfer
   * starts during the hand-off.
   */
  private boolean switching;
  /**
   * True while a remote session owns playback; the local player is released for that whole time.
   */
  private boolean casting;
  private boolean userSeeking;
  private LinearLayout controls;
  private LinearLayout transportControls;
  private LinearLayout header;
  private DravebexPlaybackHud hud;
  /**
   * dialogOpen blocks a second dialog and holds the HUD open. settingsDialogOpen marks that the
   * open dialog is a settings dialog, and initialize still runs during one of those.
   */
  private boolean dialogOpen;
  private boolean settingsDialogOpen;
  /**
   * backHidePending is set when Back has just hidden the controls. backHidControls is set once
   * that Back key has been released, so the next Back leaves the player even if the controls came
   * back in the meantime.
   */
  private boolean backHidePending;
  private boolean backHidControls;
  private String currentUri = "";
  private String currentTitle = "";
  /**
   * Compared with DravebexModernBridge.profileKey by currentProfile. When the two differ,
   * playback, aspect changes and cast snapshots are all refused.
   */
  private String playbackProfile = "";
  /**
   * Index into the aspect choices 0..4 used by aspectSize; it is loaded and stored per profile.
   */
  private int aspectMode;
  /**
   * Desired play state, applied on the next prepare; capture refreshes it from the live player.
   */
  private boolean playWhenReady = true;
  /**
   * Whether local playback should be playing again after a cast ends; it is recorded only when
   * switching from local to remote.
   */
  private boolean castResumePlaying = true;
  /**
   * Continuation set by confirmLocal. It runs once the remote session has stopped, either in
   * resumeAfterCast or, if the Activity was stopped at the time, in onStart.
   */
  private Runnable afterRemoteStop;
  /**
   * Display aspect ratio of the video, width over height. It stays at 16:9 until the decoder
   * reports a size.
   */
  private float videoAspect = 16f / 9f;
  private final DravebexCastTransfer castTransfer = new DravebexCastTransfer();
  /**
   * Previous remote snapshot, compared with the next one in updateRemoteProgress to notice the
   * moment the remote session stops playing.
   */
  private DravebexRemotePlayback remotePlayback = DravebexRemotePlayback.unavailable();
  /**
   * Token of a cast session that existed before recreation; updateRemoteProgress keeps trying to
   * reattach it.
   */
  private String restoredCastOwnerToken;
  /**
   * elapsedRealtime at which the current stretch of uninterrupted playback began, or 0 while not
   * playing.
   */
  private long dravebexStablePlaybackSince;

  private final Runnable ticker = new Runnable() {
    @Override public void run() {
      // The ticker stops itself once started is false; onStart posts it again.
      if (!started) return;
      updateProgress();
      // Progress and remote state refresh every 750 ms while the Activity is started.
      handler.postDelayed(this, 750);
    }
  };

  private final Runnable retryPlayback = new Runnable() {
    // Posted by error with a growing delay. initialize checks all its conditions again, so a retry
    // that fires after the state has changed does nothing.
    @Override public void run() { initialize(); }
  };

  /**
   * Registered only on the current player and removed in release, so callbacks from a released
   * player never reach this Activity.
   */
  private final Player.Listener listener = new Player.Listener() {
    @Override public void onPlaybackStateChanged(int state) {
      updatePlayIcon(localPauseAction());
      // The status line is visible only while buffering; the other states hide it unless they set
      // it again below.
      statusView.setVisibility(state == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
      if (state == Player.STATE_BUFFERING) {
        statusView.setText("Preparando reprodução…");
        showControls(false);
      }
      if (state == Player.STATE_READY) {
        updateProgress();
        showControls(false);
      }
      if (state == Player.STATE_ENDED) {
        save();
        // At the end of an episode that has a successor, the list advances automatically. save
        // runs first, so the finished episode is stored with its final position.
        if (urls != null && index + 1 < urls.size()) moveEpisode(1);
        else {
          statusView.setText("Você chegou ao fim do vídeo");
          statusView.setVisibility(View.VISIBLE);
          showControls(true);
        }
      }
    }

    @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
      updatePlayIcon(localPauseAction());
      syncHud();
      // A pause, from any source, brings the controls back.
      if (!playWhenReady) showControls(false);
    }

    @Override public void onIsPlayingChanged(boolean isPlaying) {
      // Reset the retry budget only after continuous playback.
      dravebexConnectionState(isPlaying);
      updatePlayIcon(localPauseAction());
      syncHud();
      if (!isPlaying) showControls(false);
    }

    @Override public void onVideoSizeChanged(VideoSize videoSize) {
      if (videoSize.height > 0) {
        // Applies the pixel aspect ratio, e.g. 1440x1080 with pixelWidthHeightRatio 4/3 gives
        // 1920/1080 ≈ 1.78. A reported height of 0 is ignored, which avoids dividing by zero.
        videoAspect = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height;
        fitVideo();
      }
    }

    @Override public void onCues(CueGroup cueGroup) {
      renderCues(cueGroup.cues);
    }

    @Override public void onPlayerError(PlaybackException error) {
      // Error codes 2000..2999 are input/output (network) failures.
      boolean network = error.errorCode >= PlaybackException.ERROR_CODE_IO_UNSPECIFIED
          && error.errorCode < 3000;
      // Only I/O failures count as recoverable and may retry automatically; format and decoder
      // failures go straight to the dialog.
      error(network ? "A conexão com o vídeo foi interrompida."
          : "O formato não pôde ser reproduzido neste aparelho.", network);
    }
  };

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Immersive sticky mode hides the status and navigation bars; a swipe shows them only for a
    // moment.
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    session = getIntent();
    playbackProfile = session.getStringExtra(P + "profile");
    if (playbackProfile == null) playbackProfile = DravebexModernBridge.profileKey(this);
    // The aspect mode is remembered per profile in "PREF". A missing or out-of-range stored value
    // falls back to 0, which is fit.
    aspectMode = validAspectMode(getSharedPreferences("PREF", Context.MODE_PRIVATE)
        .getInt(aspectPreferenceKey(playbackProfile), 0));
    urls = session.getStringArrayListExtra(P + "urls");
    titles = session.getStringArrayListExtra(P + "titles");
    // After recreation the saved state wins over the launch intent.
    index = savedInstanceState == null
        ? session.getIntExtra(P + "index", 0)
        : savedInstanceState.getInt("index", 0);
    position = savedInstanceState == null
        ? session.getLongExtra(P + "position", 0)
        : savedInstanceState.getLong("position", 0);
    // A fresh launch always starts playing; after recreation the saved play state is used.
    playWhenReady = savedInstanceState == null || savedInstanceState.getBoolean("play", true);
    // Casting is restored only from saved state, never from the launch intent.
    casting = savedInstanceState != null && savedInstanceState.getBoolean("casting", false);
    castResumePlaying = savedInstanceState == null
        || savedInstanceState.getBoolean("castResumePlaying", true);
    restoredCastOwnerToken = savedInstanceState == null
        ? null
        : savedInstanceState.getString("castOwnerToken");
    // Clamps a stale or out-of-range index, e.g. index 7 with 5 urls becomes 4, and -1 becomes 0.
    if (urls != null && !urls.isEmpty()) index = Math.max(0, Math.min(index, urls.size() - 1));
    currentUri = urls != null && !urls.isEmpty() ? urls.get(index) : safe(session.getStringExtra(P + "uri"));
    // The title falls back to the single P + "title" extra when there is no title list or it is
    // too short.
    currentTitle = titles != null && index < titles.size() ? titles.get(index) : safe(session.getStringExtra(P + "title"));
    // The views are built before the PiP controller attaches, because its host methods return
    // these views.
    buildUi();
    DravebexPipController.attach(this, this);
  }

  private void buildUi() {
    // Children are added in z-order: video, captions, tap layer, status, bottom controls, header,
    // then the centred transport row, so controls sit above the tap layer.
    screen = new FrameLayout(this);
    screen.setBackgroundColor(Color.BLACK);
    videoFrame = new FrameLayout(this);
    screen.addView(videoFrame, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    surface = new SurfaceView(this);
    videoFrame.addView(surface, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

    captionFrame = new FrameLayout(this);
    screen.addView(captionFrame, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    // A transparent layer above the captions catches taps anywhere on the video: a tap hides the
    // visible controls during playback, and shows them in any other case.
    View tapLayer = new View(this);
    screen.addView(tapLayer, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    tapLayer.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View ignored) {
        if (hud.visible() && hudPlaying()) hud.hide();
        else showControls(false);
      }
    });

    statusView = label("Preparando reprodução…", 15);
    statusView.setGravity(Gravity.CENTER);
    statusView.setShadowLayer(dp(3), 0, dp(1), Color.BLACK);
    FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(36), Gravity.CENTER);
    statusParams.bottomMargin = dp(136);
    screen.addView(statusView, statusParams);

    controls = new LinearLayout(this);
    controls.setOrientation(LinearLayout.VERTICAL);
    controls.setPadding(dp(24), dp(12), dp(24), dp(12));
    controls.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
        new int[] { 0xBB000000, 0 }));
    screen.addView(controls, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

    header = row();
    header.setPadding(dp(12), dp(8), dp(12), dp(16));
    header.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] { 0xAA000000, 0 }));
    screen.addView(header, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
    iconButton(header, "ic_arrow_back_black_24", "Voltar", false, 48, new Runnable() {
      @Override public void run() { save(); finish(); }
    });
    titleView = label(currentTitle, 19);
    titleView.setMaxLines(1);
    titleView.setEllipsize(TextUtils.TruncateAt.END);
    titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    header.addView(titleView, new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    titleView.setPadding(dp(10), 0, dp(10), 0);
    // The cast button exists only when casting is available when the UI is built; it is not added
    // later.
    if (DravebexModernBridge.isCastAvailable())
      iconButton(header, "dravebex_cast", "Transmitir", false, 48, new Runnable() {
        @Override public void run() { cast(); }
      });
    iconButton(header, "exo_ic_settings", "Opções", false, 48, new Runnable() {
      @Override public void run() { showOptions(); }
    });

    seekBar = new SeekBar(this);
    // Progress is kept in thousandths of the duration (0..1000), converted in seekToProgress and
    // updateProgress.
    seekBar.setMax(1000);
    styleTimeline();
    seekBar.setContentDescription("Posição do vídeo");
    controls.addView(seekBar, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));

    timeView = label("00:00 / --:--", 13);
    timeView.setGravity(Gravity.RIGHT);
    controls.addView(timeView, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    transportControls = row();
    transportControls.setGravity(Gravity.CENTER);
    // The previous and next buttons are hidden below when there is only one item;
    // updateEpisodeControls disables them at either end of the list.
    previousButton = iconButton(transportControls, "exo_icon_previous", "Episódio anterior",
        false, 48, new Runnable() { @Override public void run() { moveEpisode(-1); } });
    rewindButton = iconButton(transportControls, "dravebex_replay_10", "Voltar 10 segundos",
        false, 56, new Runnable() { @Override public void run() { seek(-10000); } });
    playButton = iconButton(transportControls, "exo_icon_pause", "Pausar", true, 72,
        new Runnable() { @Override public void run() { togglePlay(); } });
    forwardButton = iconButton(transportControls, "ic_forward_10", "Avançar 10 segundos",
        false, 56, new Runnable() { @Override public void run() { seek(10000); } });
    nextButton = iconButton(transportControls, "exo_icon_next", "Próximo episódio",
        false, 48, new Runnable() { @Override public void run() { moveEpisode(1); } });
    screen.addView(transportControls, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, dp(88), Gravity.CENTER));
    // The HUD schedules its timers through this handler, so onStop's removeCallbacksAndMessages
    // also cancels them.
    hud = new DravebexPlaybackHud(new DravebexPlaybackHud.Scheduler() {
      @Override public void post(Runnable callback, long delayMs) {
        handler.postDelayed(callback, delayMs);
      }

      @Override public void remove(Runnable callback) { handler.removeCallbacks(callback); }
    }, new DravebexPlaybackHud.Host() {
      @Override public void display(boolean visible) {
        controls.setVisibility(visible ? View.VISIBLE : View.GONE);
        header.setVisibility(visible ? View.VISIBLE : View.GONE);
        transportControls.setVisibility(visible ? View.VISIBLE : View.GONE);
        // While casting, the status line carries the remote state, so it appears and disappears
        // together with the controls.
        if (casting) statusView.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Raises the captions above the bottom controls while those are shown; the layout listener
        // on controls keeps this padding in step with their height.
        captionFrame.setPadding(0, 0, 0, visible ? controls.getHeight() : 0);
      }

      @Override public void focus() { playButton.requestFocus(); }
    });
    setContentView(screen);

    videoFrame.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
      @Override public void onLayoutChange(View ignored, int left, int top, int right,
          int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Each relayout of the frame, such as a rotation or a PiP resize, re-fits the surface to
        // the new bounds.
        fitVideo();
      }
    });

    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override public void onStartTrackingTouch(SeekBar ignored) {
        userSeeking = true;
        // While a finger drags the bar, the HUD is held open and no seek is sent until release.
        hud.hold(true);
      }

      @Override public void onStopTrackingTouch(SeekBar seekBar) {
        userSeeking = false;
        seekToProgress(seekBar.getProgress());
        showControls(false);
      }

      @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes made by the user without a drag, for example through accessibility actions, seek
        // immediately. D-pad changes never arrive here because the key listener consumes them.
        if (fromUser && !userSeeking) seekToProgress(progress);
      }
    });
    seekBar.setOnKeyListener(new View.OnKeyListener() {
      @Override public boolean onKey(View ignored, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT
            && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          // D-pad left and right on the bar move in 10 s steps instead of the SeekBar's own 1/1000
          // steps.
          seek(keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -10000 : 10000);
        }

        // Consume both down and up so the SeekBar does not move on its own.
        return true;
      }
    });
    controls.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
      @Override public void onLayoutChange(View ignored, int left, int top, int right,
          int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Keeps the caption padding equal to the current height of the controls while they are
        // shown.
        if (hud.visible()) captionFrame.setPadding(0, 0, 0, bottom - top);
      }
    });
    boolean hasEpisodes = urls != null && urls.size() > 1;
    previousButton.setVisibility(hasEpisodes ? View.VISIBLE : View.GONE);
    nextButton.setVisibility(hasEpisodes ? View.VISIBLE : View.GONE);
    updateEpisodeControls();
    // After recreation during a cast, the controls show the remote state at once rather than
    // waiting for the first tick.
    if (casting) updateRemoteProgress();
    playButton.requestFocus();
  }

  private void dravebexOpenOriginal_initialize() {
    // Builds a player only when the Activity is started, the profile still matches, no player
    // exists, nothing is casting or switching, and no dialog other than a settings dialog is open.
    // A second call on a live player does nothing.
    if (!started || !currentProfile() || player != null || casting || switching
        || (dialogOpen && !settingsDialogOpen)) return;
    // A pending automatic retry is cancelled because this call replaces it.
    handler.removeCallbacks(retryPlayback);
    try {
      if (currentUri.trim().isEmpty()) throw new IllegalArgumentException("Missing media URI");
      Map<String, String> parsedHeaders = new LinkedHashMap<String, String>();
      Bundle headers = session.getBundleExtra(P + "headers");
      // Only String header values are kept; a value of any other type is skipped.
      if (headers != null) for (String key : headers.keySet()) {
        Object value = headers.get(key);
        if (value instanceof String) parsedHeaders.put(key, (String) value);
      }
      // P + "mime_type" takes precedence over P + "mime"; both may be absent.
      String mime = session.getStringExtra(P + "mime_type");
      if (mime == null) mime = session.getStringExtra(P + "mime");
      DravebexMediaAddress media = DravebexMediaAddress.parse(currentUri, parsedHeaders, mime);
      String uri = media.uri;
      Map<String, String> requestHeaders = media.headers;
      String userAgent = session.getStringExtra(P + "user_agent");
      String referer = session.getStringExtra(P + "referer");
      // User-Agent and Referer extras, when non-empty, are added through DravebexMediaAddress.put
      // after the parsed headers are built.
      if (userAgent != null && !userAgent.isEmpty()) DravebexMediaAddress.put(requestHeaders, "User-Agent", userAgent);
      if (referer != null && !referer.isEmpty()) DravebexMediaAddress.put(requestHeaders, "Referer", referer);

      // 15 s connect and 20 s read timeouts. Cross-protocol redirects (http↔https) are followed
      // only when the P + "redirects" extra is true.
      DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
          .setConnectTimeoutMs(15000)
          .setReadTimeoutMs(20000)
          .setAllowCrossProtocolRedirects(
              session.getBooleanExtra(P + "redirects", false))
          .setDefaultRequestProperties(requestHeaders);
      // DefaultDataSource routes http(s) addresses to httpFactory and handles local and content
      // schemes itself.
      DefaultDataSource.Factory mediaFactory = new DefaultDataSource.Factory(this, httpFactory);
      ActivityManager activityManager =
          (ActivityManager) getSystemService(ACTIVITY_SERVICE);
      // Low-RAM devices start from a 16 MiB byte budget and other devices from 48 MiB, before
      // DravebexBufferBudget.expand adjusts it.
      final int baseBufferBytes = activityManager != null && activityManager.isLowRamDevice()
          ? 16 * 1024 * 1024
          : 48 * 1024 * 1024;
      // Buffers between 60 s and 180 s ahead. Playback starts after 1.5 s of buffered media, or
      // after 6 s following a rebuffer. Because time does not take priority over size, loading
      // stops once the byte target is reached.
      DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
          .setBufferDurationsMs(60000, 180000, 1500, 6000)
          .setTargetBufferBytes(
              DravebexBufferBudget.expand(baseBufferBytes))
          .setPrioritizeTimeOverSizeThresholds(false)
          .build();
      // Decoder fallback lets a track use another decoder when the first one fails to initialise.
      DefaultRenderersFactory renderers = new DefaultRenderersFactory(this)
          .setEnableDecoderFallback(true);
      player = new ExoPlayer.Builder(this, renderers)
          .setMediaSourceFactory(new DefaultMediaSourceFactory(mediaFactory))
          .setLoadControl(loadControl)
          .build();
      player.setVideoSurfaceView(surface);
      // The second argument makes the player manage audio focus itself; the noisy handling pauses
      // playback when headphones are unplugged.
      player.setAudioAttributes(new AudioAttributes.Builder()
          .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
      player.setHandleAudioBecomingNoisy(true);
      // Subtitles are on unless the P + "subtitles" extra is false; the tracks dialog can still
      // change this later.
      player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
          .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !session.getBooleanExtra(P + "subtitles", true))
          .build());
      player.addListener(listener);

      MediaItem.Builder item = new MediaItem.Builder().setUri(uri);
      if (media.mime != null) item.setMimeType(media.mime);
      // Starts at the saved position, clamped at 0; position is negative only if a caller passed a
      // negative value.
      player.setMediaItem(item.build(), Math.max(0, position));
      player.prepare();
      player.setPlayWhenReady(playWhenReady);
      statusView.setText("Preparando reprodução…");
      statusView.setVisibility(View.VISIBLE);
    } catch (Exception error) {
      // Any failure while building the player, such as a bad address, is reported as not
      // recoverable, so no automatic retry follows.
      error("Não foi possível iniciar este vídeo.", false);
    } catch (LinkageError error) {
      // LinkageError covers missing or incompatible player classes at runtime; the device is then
      // pointed to the compatible player.
      error("Este aparelho precisa do player compatível.", false);
    }
  }

  private void error(String message, boolean recoverable) {
    // Stop the stable-playback timer so a quick failure keeps its retry count.
    dravebexConnectionState(false);
    handler.removeCallbacks(retryPlayback);
    // save runs before release so the failed item keeps its position; release(false) follows
    // because the state has already been saved.
    save();
    capture();
    release(false);
    updatePlayIcon(false);
    statusView.setText(message);
    statusView.setVisibility(View.VISIBLE);
    showControls(false);
    // A recoverable error retries at most twice: the first retry comes after 1.5 s and the second
    // after 3 s. A third failure, or any failure while stopped or switching, shows the dialog.
    if (recoverable && retries < 2 && started && !switching) {
      retries++;
      statusView.setText("Reconectando… " + retries + "/2");
      // Wait a little longer before each further attempt.
      handler.postDelayed(retryPlayback, retries * 1500L);
      return;
    }
    // An error can arrive while a settings dialog is open; clearing the flag stops initialize from
    // treating the error state as a settings dialog.
    settingsDialogOpen = false;
    if (isFinishing() || dialogOpen) return;
    dialogOpen = true;
    syncHud();
    // Retry resets the retry budget and leaves casting mode before rebuilding. Fallback hands off
    // to the compatible player, and Back leaves the player.
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Reprodução interrompida")
        .setMessage(message)
        .setPositiveButton("Tentar novamente", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface ignored, int which) {
            dialogOpen = false;
            retries = 0;
            casting = false;
            initialize();
          }
        })
        .setNeutralButton("Trocar para player compatível", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface ignored, int which) {
            dialogOpen = false;
            fallback();
          }
        })
        .setNegativeButton("Voltar", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface ignored, int which) {
            dialogOpen = false;
            finish();
          }
        })
        .create();
    // The dismiss listener also runs after each button, so the flags end up cleared whichever way
    // the dialog closes.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override public void onDismiss(DialogInterface ignored) {
        settingsDialogOpen = false;
        dialogOpen = false;
        showControls(false);
      }
    });
    dialog.show();
    // Focus starts on the compatible-player button so a D-pad user can reach it without moving
    // focus first.
    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).requestFocus();
  }

  private void showOptions() {
    // Only one dialog at a time; a second request while one is open is ignored.
    if (dialogOpen) return;
    settingsDialogOpen = true;
    dialogOpen = true;
    syncHud();
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Imagem e som")
        .setItems(new String[] {
            "Áudio", "Legendas", "Velocidade", "Proporção da imagem", "Trocar para player compatível"
        }, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, final int which) {
            dialog.dismiss();
            // The chosen action is posted so that it runs after this dialog's dismiss listener has
            // cleared the flags; the sub-dialog then sets them again itself.
            handler.post(new Runnable() {
              @Override public void run() {
                if (!started || isFinishing()) return;
                dialogOpen = false;
                // Items map by position: 0 audio, 1 subtitles, 2 speed, 3 aspect, and anything
                // else falls back to the compatible player.
                if (which == 0) tracks(C.TRACK_TYPE_AUDIO);
                else if (which == 1) tracks(C.TRACK_TYPE_TEXT);
                else if (which == 2) speed();
                else if (which == 3) aspect();
                else fallback();
              }
            });
          }
        })
        .setNegativeButton("Fechar", null).create();
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override public void onDismiss(DialogInterface ignored) {
        settingsDialogOpen = false;
        dialogOpen = false;
        showControls(false);
      }
    });
    dialog.show();
  }

  private void aspect() {
    // During a cast the local surface is not shown, so the aspect setting is refused with a hint.
    if (casting) {
      Toast.makeText(this,
          "Na transmissão, ajuste a proporção pelo controle da tela.",
          Toast.LENGTH_LONG).show();
      return;
    }
    if (!currentProfile() || isFinishing()) return;
    settingsDialogOpen = true;
    dialogOpen = true;
    syncHud();
    // The profile is captured when the dialog opens, so a choice made after the profile changed is
    // neither applied nor stored under the new profile.
    final String requestedProfile = playbackProfile;
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle("Proporção da imagem")
        .setSingleChoiceItems(new String[] {
            "Ajustar (original)",
            "Preencher (recortar)",
            "Esticar na tela",
            "16:9",
            "4:3"
        }, validAspectMode(aspectMode), new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int selected) {
            if (!casting && currentProfile() && !isFinishing()
                && requestedProfile.equals(playbackProfile)) {
              aspectMode = validAspectMode(selected);
              getSharedPreferences("PREF", Context.MODE_PRIVATE).edit()
                  .putInt(aspectPreferenceKey(requestedProfile), aspectMode)
                  .apply();
              fitVideo();
            }
            dialog.dismiss();
          }
        })
        .setNegativeButton("Fechar", null)
        .create();
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override public void onDismiss(DialogInterface ignored) {
        settingsDialogOpen = false;
        dialogOpen = false;
        showControls(true);
      }
    });
    dialog.show();
  }

  static String aspectPreferenceKey(String profileKey) {
    // Builds the per-profile preference key; a null profile gives the bare prefix, the same key as
    // an empty profile.
    return "dravebex_video_aspect_"
        + (profileKey == null ? "" : profileKey);
  }

  static int validAspectMode(int stored) {
    // Any value outside 0..4 becomes 0, e.g. 7 → 0 and -1 → 0.
    return stored < 0 || stored > 4 ? 0 : stored;
  }

  /** Modes: 0 fit, 1 fill (crop), 2 stretch, 3 force 16:9, 4 force 4:3. */
  static int[] aspectSize(int containerWidth, int containerHeight,
      float sourceAspect, int requestedMode) {
    // Before the first layout the frame has zero size; returning {0, 0} makes fitVideo leave the
    // surface as it is.
    if (containerWidth <= 0 || containerHeight <= 0) {
      return new int[] { 0, 0 };
    }
    int mode = validAspectMode(requestedMode);
    // Stretch ignores the aspect ratio and fills the container exactly.
    if (mode == 2) {
      return new int[] { containerWidth, containerHeight };
    }
    float target = sourceAspect;
    if (mode == 3) target = 16f / 9f;
    else if (mode == 4) target = 4f / 3f;
    // An invalid source ratio falls back to filling the container instead of dividing by it.
    if (Float.isNaN(target) || Float.isInfinite(target) || target <= 0) {
      return new int[] { containerWidth, containerHeight };
    }
    boolean containerWide = containerWidth / (float) containerHeight > target;
    // Fill overflows the container on one side; the other modes letterbox.
    if (containerWide != (mode == 1)) {
      return new int[] {
          Math.max(1, Math.round(containerHeight * target)), containerHeight
      };
    }
    return new int[] {
        containerWidth, Math.max(1, Math.round(containerWidth / target))
    };
  }

  private void tracks(final int type) {
    // During a cast, track changes are left to the receiver's controller, which is opened here.
    if (casting) {
      Toast.makeText(this,
          "Durante a transmissão, altere áudio e legendas pelos controles da tela.",
          Toast.LENGTH_LONG).show();
      DravebexModernBridge.showCastController(this);
      return;
    }
    if (player == null) return;
    final ArrayList<Tracks.Group> groups = new ArrayList<Tracks.Group>();
    final ArrayList<Integer> overrides = new ArrayList<Integer>();
    final ArrayList<String> labels = new ArrayList<String>();
    // Row 0 is "off" for subtitles and "automatic" for audio. Row k (k ≥ 1) stands for
    // groups[k-1], track overrides[k-1].
    labels.add(type == C.TRACK_TYPE_TEXT ? "Desativadas" : "Automático");
    int selected = 0;
    for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
      if (group.getType() != type) continue;
      for (int i = 0; i < group.length; i++) {
        if (!group.isTrackSupported(i)) continue;
        Format format = group.getTrackFormat(i);
        // The label uses the track label, then the language, then "Faixa n", where n is the row
        // the track will occupy.
        String label = format.label != null ? format.label
            : format.language != null ? format.language : "Faixa " + labels.size();
        if (type == C.TRACK_TYPE_AUDIO && format.channelCount > 0) {
          label += " · " + format.channelCount + " canais";
        }
        groups.add(group); overrides.add(i); labels.add(label);
        // Preselects the row of the track now playing; if none is selected, row 0 stays chosen.
        if (group.isTrackSelected(i)) selected = labels.size() - 1;
      }
    }
    // With no supported track of this type there is nothing to choose, so only a toast is shown.
    if (groups.isEmpty()) {
      Toast.makeText(this, type == C.TRACK_TYPE_TEXT
          ? "Este vídeo não oferece legendas" : "Este vídeo só tem uma faixa de áudio",
          Toast.LENGTH_SHORT).show();
      return;
    }
    settingsDialogOpen = true;
    dialogOpen = true;
    syncHud();
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle(type == C.TRACK_TYPE_TEXT ? "Legendas" : "Áudio")
        .setSingleChoiceItems(labels.toArray(new String[0]), selected,
            new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface choice, int which) {
                if (player != null) {
                  // Removes earlier overrides of this type before applying the new choice. The
                  // type is disabled only for subtitle row 0, so audio row 0 returns to automatic
                  // selection.
                  TrackSelectionParameters.Builder parameters = player.getTrackSelectionParameters()
                      .buildUpon().clearOverridesOfType(type)
                      .setTrackTypeDisabled(type, which == 0 && type == C.TRACK_TYPE_TEXT);
                  if (which > 0) {
                    // Example: choosing row 2 overrides with track overrides[1] of groups[1].
                    parameters.addOverride(new TrackSelectionOverride(
                        groups.get(which - 1).getMediaTrackGroup(), overrides.get(which - 1)));
                  }
                  player.setTrackSelectionParameters(parameters.build());
                }
                choice.dismiss();
              }
            })
        .setNegativeButton("Fechar", null).create();
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override public void onDismiss(DialogInterface ignored) {
        settingsDialogOpen = false;
        dialogOpen = false;
        showControls(true);
      }
    });
    dialog.show();
  }

  private void speed() {
    if (player == null) return;
    final float[] values = { 0.75f, 1f, 1.25f, 1.5f, 2f };
    String[] labels = { "0,75×", "Normal", "1,25×", "1,5×", "2×" };
    int selected = 1;
    // Exact float comparison against the listed speeds. Any other current speed leaves "Normal"
    // (index 1) preselected.
    for (int i = 0; i < values.length; i++) if (player.getPlaybackParameters().speed == values[i]) selected = i;
    settingsDialogOpen = true;
    dialogOpen = true;
    syncHud();
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Velocidade")
        .setSingleChoiceItems(labels, selected, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            if (player != null) player.setPlaybackSpeed(values[which]);
            dialog.dismiss();
          }
        }).setNegativeButton("Fechar", null).create();
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override public void onDismiss(DialogInterface ignored) {
        settingsDialogOpen = false;
        dialogOpen = false;
        showControls(true);
      }
    });
    dialog.show();
  }

  private void renderCues(List<Cue> cues) {
    // Each cue update replaces every caption view; an empty cue list simply clears the captions.
    captionFrame.removeAllViews();
    SpannableStringBuilder text = new SpannableStringBuilder();
    for (Cue cue : cues) {
      if (cue.text != null) {
        // Text cues are joined line by line into a single caption box; positioning data in the
        // cues is not used.
        if (text.length() > 0) text.append('\n');
        text.append(cue.text);
      }
      // Each bitmap cue gets a 130 dp image band anchored 28 dp above the bottom; several bitmaps
      // share the same spot.
      if (cue.bitmap != null) {
        ImageView imageCue = new ImageView(this);
        imageCue.setImageBitmap(cue.bitmap);
        imageCue.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams layout =
            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(130),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        layout.bottomMargin = dp(28);
        captionFrame.addView(imageCue, layout);
      }
    }
    // With no text cues, only the bitmaps, if any, stay on screen.
    if (text.length() == 0) return;
    TextView caption = label(text, 23);
    caption.setGravity(Gravity.CENTER);
    caption.setShadowLayer(4, 1, 1, Color.BLACK);
    caption.setBackgroundColor(0x88000000);
    caption.setPadding(dp(10), dp(3), dp(10), dp(3));
    FrameLayout.LayoutParams layout =
        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    layout.bottomMargin = dp(24);
    layout.leftMargin = dp(24);
    layout.rightMargin = dp(24);
    captionFrame.addView(caption, layout);
  }

  private void dravebexOpenOriginal_moveEpisode(int direction) {
    // Steps that leave the list, and a single item without a list, are ignored.
    if (urls == null || index + direction < 0 || index + direction >= urls.size()) return;
    if (casting) {
      // While casting, moving to another episode ends the cast, so the user is asked to confirm
      // first.
      confirmEpisodeOnDevice(direction);
      return;
    }
    // The current episode is saved and its player released before index changes, so the stored
    // progress belongs to the right episode.
    save();
    release(false);
    index += direction;
    retries = 0; casting = false; backHidePending = false; backHidControls = false;
    currentUri = urls.get(index);
    currentTitle = titles != null && index < titles.size() ? titles.get(index)
        : "Episódio " + (index + 1);
    titleView.setText(currentTitle);
    // The new episode starts from the position the bridge stored for it, and it always starts
    // playing.
    position = DravebexModernBridge.resume(this, session, index);
    playWhenReady = true;
    captionFrame.removeAllViews();
    updateEpisodeControls();
    initialize();
  }

  private void confirmEpisodeOnDevice(final int direction) {
    if (dialogOpen) return;
    dialogOpen = true;
    syncHud();
    // The button only records acceptance; the actual move happens in the dismiss listener, which
    // runs after the click.
    final boolean[] accepted = { false };
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle("Trocar episódio")
        .setMessage("A transmissão na tela será encerrada. O "
            + (direction > 0 ? "próximo episódio" : "episódio anterior")
            + " será aberto neste aparelho.")
        .setPositiveButton("Abrir no aparelho",
            new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
                accepted[0] = true;
              }
            })
        .setNegativeButton("Continuar na tela", null)
        .create();
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override public void onDismiss(DialogInterface ignored) {
        dialogOpen = false;
        boolean confirm = accepted[0];
        accepted[0] = false;
        // The bounds are checked again because the list position or the Activity may have changed
        // while the dialog was open.
        if (!confirm || isFinishing() || isDestroyed()
            || urls == null || index + direction < 0
            || index + direction >= urls.size()) {
          showControls(false);
          return;
        }
        if (casting) {
          // Remote progress is stored before the cast stops; confirmLocal later calls moveEpisode
          // again, which now takes the local path.
          saveRemoteProgress();
          confirmLocal(new Runnable() {
            @Override public void run() { moveEpisode(direction); }
          });
        } else {
          moveEpisode(direction);
        }
      }
    });
    dialog.show();
  }

  private void saveRemoteProgress() {
    DravebexRemotePlayback remote = DravebexModernBridge.remotePlayback(this);
    // Saves only a confirmed, owned, steady remote state with a known duration and a non-negative
    // position, under the current profile.
    if (!remote.active || !remote.owned || !remote.ready || remote.loading
        || remote.stopping || remote.lost || remote.position < 0
        || remote.duration <= 0 || !currentProfile()) return;
    DravebexModernBridge.save(this, session, index, remote.position, remote.duration);
  }

  /** Must be called on the main thread. Marks the snapshot {@code valid} only when local playback matches {@code uri}. */
  public Bundle snapshotCastPlayback(String uri) {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      throw new IllegalStateException("Main thread required");
    }
    // "supported" is always set; callers must check "valid" before reading position, play state,
    // profile or index.
    Bundle out = new Bundle();
    out.putBoolean("supported", true);
    if (isFinishing() || isDestroyed() || switching || casting || !started
        || player == null || uri == null || !currentProfile()) return out;
    try {
      // Compares parsed addresses, so the same media written differently in currentUri can still
      // match; a parse failure yields an invalid snapshot.
      if (!uri.equals(DravebexMediaAddress.parse(currentUri, null, null).uri)) return out;
    } catch (Exception ignored) {
      return out;
    }
    out.putBoolean("valid", true);
    out.putLong("position",
        Math.max(0, player.getCurrentPosition()));
    out.putBoolean("play_when_ready",
        player.getPlayWhenReady());
    out.putString("profile_key", playbackProfile);
    out.putInt("index", index);
    return out;
  }

  private void cast() {
    // capture first, so the cast starts from the live local position.
    capture();
    try {
      Map<String, String> headers = new LinkedHashMap<String, String>();
      Bundle values = session.getBundleExtra(P + "headers");
      if (values != null) for (String key : values.keySet()) {
        if (values.get(key) instanceof String) {
          headers.put(key, values.getString(key));
        }
      }
      String mime = session.getStringExtra(P + "mime_type");
      if (mime == null) mime = session.getStringExtra(P + "mime");
      DravebexMediaAddress media =
          DravebexMediaAddress.parse(currentUri, headers, mime);
      String userAgent = session.getStringExtra(P + "user_agent");
      String referer = session.getStringExtra(P + "referer");
      if (userAgent != null && !userAgent.isEmpty()) {
        DravebexMediaAddress.put(media.headers, "User-Agent", userAgent);
      }
      if (referer != null && !referer.isEmpty()) {
        DravebexMediaAddress.put(media.headers, "Referer", referer);
      }

      // The parsed headers, including User-Agent and Referer, are copied into a Bundle for the
      // bridge.
      Bundle castHeaders = new Bundle();
      for (Map.Entry<String, String> entry : media.headers.entrySet()) {
        castHeaders.putString(entry.getKey(), entry.getValue());
      }
      DravebexModernBridge.cast(this, media.uri, currentTitle, position, castHeaders,
          false, media.mime);
    } catch (Exception error) {
      // Any exception while preparing the cast only produces a toast; local playback is not
      // touched.
      Toast.makeText(this, "Transmissão indisponível. Use o player compatível.",
          Toast.LENGTH_LONG).show();
    }
  }

  public void releaseMediaPlayer() {
    // The resume state is recorded only when leaving local playback, so a repeated call during a
    // cast keeps the first value.
    if (!casting) {
      capture();
      castResumePlaying = playWhenReady;
    }
    castTransfer.confirm();
    // Marks casting before release so the released player cannot trigger a rebuild; position and
    // play state are stored first.
    casting = true; save(); release(false); updateRemoteProgress(); showControls(true);
  }

  public void resumeAfterCast(long position) {
    // Ignored unless a cast is active and this Activity still belongs to the current profile.
    if (!casting
        || isFinishing() || isDestroyed() || !currentProfile()) return;
    castTransfer.confirm();
    // A negative position means unknown and keeps the last local position.
    if (position >= 0) this.position = position;
    casting = false;
    // Restores the play state recorded when casting began, then resets the stored value to its
    // default.
    playWhenReady = castResumePlaying;
    castResumePlaying = true;
    retries = 0;
    updatePlayIcon(playWhenReady);
    // When stopped, the continuation stays pending and onStart runs it, or initialize, later.
    if (!started) return;
    Runnable continuation = afterRemoteStop;
    afterRemoteStop = null;
    if (continuation != null) continuation.run();
    else initialize();
    showControls(true);
  }

  public Bundle prepareCastTransfer() {
    // Throws instead of returning, so a caller cannot transfer a session that has already changed.
    if (isFinishing() || isDestroyed() || switching || !currentProfile()) {
      throw new IllegalStateException("Playback session changed");
    }
    capture();
    save();
    DravebexCastTransfer.Ticket ticket = castTransfer.prepare(
        currentUri, index, playbackProfile, position, playWhenReady, casting);
    // A ticket made while already casting keeps the earlier resume state.
    if (!ticket.casting) castResumePlaying = ticket.playing;
    casting = true;
    handler.removeCallbacks(retryPlayback);
    release(false);
    updateRemoteProgress();
    showControls(false);
    return DravebexModernBridge.transferBundle(ticket);
  }

  public void restoreCastTransfer(Bundle bundle) {
    if (bundle == null) return;
    DravebexCastTransfer.Ticket ticket = castTransfer.restore(
        bundle.getString("transfer_token"),
        currentUri, index, DravebexModernBridge.profileKey(this));
    // A ticket that does not match this Activity's address, index and profile yields null and
    // changes nothing.
    if (ticket == null || isFinishing() || isDestroyed() || switching
        || !currentProfile()) return;
    casting = ticket.casting;
    position = ticket.position;
    playWhenReady = ticket.playing;
    retries = 0;
    if (!casting) castResumePlaying = true;
    afterRemoteStop = null;
    // The status line is shown only for a remote session; local playback hides it until buffering.
    statusView.setVisibility(casting ? View.VISIBLE : View.GONE);
    if (casting) statusView.setText("Transmitindo na tela");
    updatePlayIcon(playWhenReady && !casting);
    if (started && !casting) initialize();
    showControls(false);
  }

  private boolean currentProfile() {
    // True only when the profile this Activity was opened for is still the active profile.
    return playbackProfile.equals(DravebexModernBridge.profileKey(this));
  }

  public Bundle castIdentity() {
    Bundle identity = new Bundle();
    // An empty bundle means the session cannot be identified: the profile changed, a switch is in
    // progress, or the Activity is closing.
    if (!currentProfile() || switching || isFinishing() || isDestroyed()) {
      return identity;
    }
    try {
      identity.putString("profile", playbackProfile);
      identity.putString("uri", DravebexMediaAddress.parse(currentUri, null, null).uri);
      identity.putInt("index", index);
    } catch (Exception ignored) {
      // On a parse failure a new empty bundle is returned, so no half-filled identity leaks out.
      return new Bundle();
    }
    return identity;
  }

  private void fallback() {
    if (casting) {
      // A cast must end first; confirmLocal then calls fallback again with casting false.
      confirmLocal(new Runnable() { @Override public void run() { fallback(); } });
      return;
    }
    // Without a fallback intent among the extras there is nowhere to go, so only a toast is shown.
    Intent target = session.getParcelableExtra(P + "fallback");
    if (target == null) {
      Toast.makeText(this, "Abra o vídeo pelo catálogo para usar o player compatível.",
          Toast.LENGTH_LONG).show();
      return;
    }
    save();
    // switching blocks rebuilds and retries until the Activity finishes.
    switching = true;
    castTransfer.confirm();
    release(false);
    // The target gets a skip flag and the current position as the resume point; with an episode
    // list the index is passed as well.
    Intent next = new Intent(target).putExtra(P + "skip", true).putExtra(P + "resume", position);
    if (urls != null) next.putExtra("position", index);
    try {
      startActivity(next);
      finish();
    } catch (Exception error) {
      // If the target cannot be started, switching is cleared and a final error dialog is shown
      // instead of a silent failure.
      switching = false;
      error("Não foi possível abrir o player compatível.", false);
    }
  }

  private void capture() {
    // Without a player the fields keep their last values, so capture is safe to call at any point.
    if (player != null) {
      position = Math.max(0, player.getCurrentPosition());
      playWhenReady = player.getPlayWhenReady();
    }
  }

  private void save() {
    // Persists only while a player exists; during a cast, progress goes through saveRemoteProgress
    // instead.
    if (player != null) { capture(); DravebexModernBridge.save(this, session, index, position, player.getDuration()); }
  }

  /** Tracks continuous playback; after thirty seconds of it the retry count is reset. */
  public final void dravebexConnectionState(boolean playing) {
    long now = SystemClock.elapsedRealtime();
    // The check runs on each state change before the timer is updated, e.g. playing from t=10 s
    // and pausing at t=45 s resets retries; pausing at t=25 s does not.
    if (dravebexStablePlaybackSince > 0 && now >= dravebexStablePlaybackSince
        && now - dravebexStablePlaybackSince >= 30000L) {
      retries = 0;
    }
    if (!playing) {
      dravebexStablePlaybackSince = 0;
    } else if (dravebexStablePlaybackSince == 0) {
      dravebexStablePlaybackSince = now;
    }
  }

  private void release(boolean saveFirst) {
    // The stable-playback timer and the HUD stop even when no player exists.
    dravebexStablePlaybackSince = 0;
    if (hud != null) hud.stop();
    if (player == null) return;
    if (saveFirst) save();
    // capture runs before release so the position and play state survive the player.
    capture();
    player.removeListener(listener);
    player.release();
    player = null;
  }

  private void togglePlay() {
    if (casting) {
      DravebexRemotePlayback remote = DravebexModernBridge.remotePlayback(this);
      // Ignore taps while the receiver has not confirmed the last command.
      if (remote.pending) return;
      // With no toggle available remotely, the receiver's controller opens instead.
      if (remote.toggleEnabled()) setRemotePlaying(remote.paused());
      else openRemoteControls();
      return;
    }
    // With no player, Play rebuilds it and starts playing. After the end it restarts from 0;
    // otherwise it flips pause and play.
    if (player == null) { casting = false; playWhenReady = true; initialize(); }
    else if (player.getPlaybackState() == Player.STATE_ENDED) { player.seekTo(0); player.play(); }
    else if (player.getPlayWhenReady()) player.pause(); else player.play();
    updatePlayIcon(localPauseAction());
    showControls(false);
  }

  private void setRemotePlaying(boolean desired) {
    // Never send another command while the receiver has one pending.
    DravebexRemotePlayback remote = DravebexModernBridge.remotePlayback(this);
    if (remote.pending) return;
    // If the remote session is already in the desired state, nothing is sent and the display is
    // only refreshed.
    boolean reachedDesired = desired ? remote.playing() : remote.paused();
    boolean actionAvailable = remote.controllable()
        && (desired ? remote.canResume : remote.canPause);
    if (!reachedDesired
        && (!actionAvailable || !DravebexModernBridge.setRemotePaused(this, !desired))) {
      openRemoteControls();
    }
    updateRemoteProgress();
    showControls(false);
  }

  private void openRemoteControls() {
    // If no controller can be shown, a new cast attempt starts instead.
    if (!DravebexModernBridge.showCastController(this)) cast();
    showControls(false);
  }

  private void confirmLocal(final Runnable afterStopped) {
    if (dialogOpen) return;
    // The continuation is stored before the stop request, because the bridge may call
    // resumeAfterCast, which runs it.
    afterRemoteStop = afterStopped;
    // When the bridge can stop the cast itself, the dialog is skipped.
    if (DravebexModernBridge.stopAndResumeCast(this)) return;
    afterRemoteStop = null;
    // The cast could not be stopped from here; ask the user to end it on the screen.
    dialogOpen = true;
    syncHud();
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle("Voltar para este aparelho")
        .setMessage("Encerre a transmissão pelo controle da tela. Depois, retome a reprodução por aqui.")
        .setPositiveButton("Já encerrei · retomar", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface ignored, int which) {
            // The user confirms that the cast has ended; casting is cleared so the continuation
            // takes the local path.
            dialogOpen = false; casting = false; afterStopped.run();
          }
        })
        .setNegativeButton("Continuar na tela", null).create();
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override public void onDismiss(DialogInterface ignored) {
        settingsDialogOpen = false;
        dialogOpen = false;
        showControls(false);
      }
    });
    dialog.show();
  }

  private void seek(long delta) {
    if (casting) {
      DravebexRemotePlayback remote = DravebexModernBridge.remotePlayback(this);
      // Don't send another seek while the receiver has a command pending.
      if (remote.pending) {
        updateRemoteProgress();
        showControls(false);
        return;
      }
      // A negative target means the remote session cannot seek, so the controller opens.
      long target = remote.seekBy(delta);
      if (target < 0 || !DravebexModernBridge.seekRemoteTo(this, target)) {
        openRemoteControls();
      }
      updateRemoteProgress();
      showControls(false);
      return;
    }
    if (player == null || !player.isCurrentMediaItemSeekable()) return;
    // Clamped to the media, e.g. at 5 s, -10 s seeks to 0; near the end, +10 s stops at the
    // duration. An unknown duration leaves the upper bound open.
    long target = Math.max(0, player.getCurrentPosition() + delta);
    long duration = player.getDuration();
    if (duration > 0) target = Math.min(target, duration);
    player.seekTo(target);
    updateProgress();
    showControls(false);
  }

  private void seekToProgress(int progress) {
    if (casting) {
      long target = DravebexModernBridge.remotePlayback(this).seekProgress(progress);
      // A negative remote target is ignored without opening the controller; only a failed seek
      // opens it.
      if (target >= 0 && !DravebexModernBridge.seekRemoteTo(this, target)) {
        openRemoteControls();
      }
      updateRemoteProgress();
      return;
    }
    if (player == null || !player.isCurrentMediaItemSeekable()
        || player.getDuration() <= 0) return;
    // Permille to milliseconds, e.g. progress 250 of a 600 000 ms video seeks to 150 000 ms.
    player.seekTo(player.getDuration() * progress / 1000L);
  }

  private void updateProgress() {
    // The PiP controls are refreshed on every tick, including during a cast.
    DravebexPipController.refresh(this);
    if (casting) {
      updateRemoteProgress();
      return;
    }
    if (player == null) return;
    long duration = player.getDuration();
    long current = Math.max(0, player.getCurrentPosition());
    seekBar.setEnabled(player.isCurrentMediaItemSeekable());
    seekBar.setContentDescription("Posição do vídeo");
    rewindButton.setEnabled(player.isCurrentMediaItemSeekable());
    forwardButton.setEnabled(player.isCurrentMediaItemSeekable());
    // A drag in progress keeps its own thumb position. Example: 90 000 of 600 000 ms gives
    // progress 150.
    if (!userSeeking && duration > 0) seekBar.setProgress((int) Math.min(1000, current * 1000 / duration));
    // An unknown duration shows "AO VIVO" for live media and otherwise only the elapsed time.
    timeView.setText(duration > 0 ? time(current) + " / " + time(duration)
        : player.isCurrentMediaItemLive() ? "AO VIVO" : time(current));
  }

  private void updateRemoteProgress() {
    // Retry reattaching the restored cast owner on every update.
    if (restoredCastOwnerToken != null) {
      DravebexModernBridge.reattachCastOwner(this, restoredCastOwnerToken);
    }
    DravebexRemotePlayback previous = remotePlayback;
    remotePlayback = DravebexModernBridge.remotePlayback(this);
    boolean seekable = remotePlayback.seekEnabled();
    seekBar.setEnabled(seekable);
    rewindButton.setEnabled(seekable);
    forwardButton.setEnabled(seekable);
    seekBar.setContentDescription(seekable
        ? "Posição do vídeo na tela"
        : "Avanço indisponível na tela");
    // End an ongoing drag once seeking is no longer available.
    if (!seekable && userSeeking) {
      userSeeking = false;
      if (hud != null) hud.hold(false);
    }
    // Progress and times are shown only for an active, owned session that has not been lost;
    // otherwise the bar resets to 0 and the times show "--:--".
    boolean controllableSession = remotePlayback.active && remotePlayback.owned
        && !remotePlayback.lost;
    if (!userSeeking) {
      seekBar.setProgress(controllableSession
          ? remotePlayback.progress() : 0);
    }
    timeView.setText(controllableSession && remotePlayback.live
        ? "AO VIVO"
        : (controllableSession && remotePlayback.position >= 0
            ? time(remotePlayback.position) : "--:--")
            + " / " + (controllableSession
            && remotePlayback.duration > 0
            ? time(remotePlayback.duration) : "--:--"));
    statusView.setText(remotePlayback.status());
    if (playButton instanceof DravebexIconButton) {
      boolean remoteToggleAvailable = remotePlayback.toggleEnabled();
      // Counts as waiting only when this Activity owns the session that has the pending command.
      boolean waitingForConfirmation = remotePlayback.pending && remotePlayback.owned;
      // Disabled while a command awaits confirmation; when toggling is not
      // available the button opens the receiver's controller instead.
      playButton.setEnabled(!waitingForConfirmation);
      ((DravebexIconButton) playButton).setIcon(
          !remoteToggleAvailable && !waitingForConfirmation ? "dravebex_cast"
              : remotePlayback.paused()
                  ? "exo_icon_play" : "exo_icon_pause",
          waitingForConfirmation
              ? "Aguardando confirmação da tela"
              : remoteToggleAvailable
                  ? remotePlayback.paused() ? "Reproduzir na tela" : "Pausar na tela"
                  : "Abrir controle da tela");
    }
    syncHud();
    // When the remote session stops playing, the controls are shown so the user sees the new
    // state.
    if (hud != null && previous.playing() && !remotePlayback.playing()) hud.show(false);
    // While casting, the status line follows the visibility of the HUD.
    statusView.setVisibility(hud == null || hud.visible()
        ? View.VISIBLE : View.GONE);
  }

  private void showControls(boolean keepFocus) {
    // Controls stay hidden in picture-in-picture, where the PiP controller handles the chrome.
    if (DravebexPipController.active(this)) return;
    if (hud == null) return;
    syncHud();
    hud.show(keepFocus);
  }

  private boolean hudPlaying() {
    // A remote session counts as playing only when no command is pending, so the HUD does not
    // auto-hide while waiting.
    return casting ? remotePlayback.playing() && !remotePlayback.pending
        : player != null && player.isPlaying();
  }

  private void syncHud() {
    // The second argument is true only while playing with no dialog open and no drag in progress.
    if (hud != null) hud.state(started, !dialogOpen && !userSeeking && hudPlaying());
  }

  private void updateEpisodeControls() {
    // The previous button is disabled at the first item and the next button at the last.
    previousButton.setEnabled(urls != null && index > 0);
    nextButton.setEnabled(urls != null && index + 1 < urls.size());
  }

  private void fitVideo() {
    int[] target = aspectSize(videoFrame.getWidth(), videoFrame.getHeight(),
        videoAspect, aspectMode);
    int width = target[0];
    int height = target[1];
    // Until the frame has a size, the surface keeps its current layout.
    if (width <= 0 || height <= 0) return;
    FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) surface.getLayoutParams();
    // New layout params are set only when the size changes; each set requests another layout,
    // which fires the frame's layout listener again.
    if (layout.width != width || layout.height != height) {
      surface.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
    }
  }

  @Override public boolean dispatchKeyEvent(KeyEvent event) {
    int key = event.getKeyCode();
    // Any other key pressed resets the Back-to-exit state, so Back hides the controls again next
    // time.
    if (key != KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
      backHidePending = false;
      backHidControls = false;
    }

    // Swallow the key up that belongs to a key down already handled.
    if (hud != null && hud.consumePending(key, event.getAction() == KeyEvent.ACTION_UP)) {
      // The release of a Back that hid the controls arms exit on the next Back, unless the system
      // cancelled the key.
      if (key == KeyEvent.KEYCODE_BACK
          && event.getAction() == KeyEvent.ACTION_UP) {
        if (backHidePending && !event.isCanceled()) backHidControls = true;
        backHidePending = false;
      }
      return true;
    }
    // Only D-pad and Enter keys take part in show-and-hold; other keys pass straight on.
    boolean navigation = key == KeyEvent.KEYCODE_DPAD_CENTER
        || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_NUMPAD_ENTER
        || key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN
        || key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT;
    if (hud != null && navigation) {
      // Navigation keys first reveal hidden controls and keep them up while held.
      if (event.getAction() == KeyEvent.ACTION_DOWN) {
        if (!hud.visible()) {
          showControls(true);
          // The first press only reveals the controls; its release is swallowed, so the focused
          // button does not also act.
          hud.consumeUntilUp(key);
          return true;
        }
        hud.hold(true);
      } else if (event.getAction() == KeyEvent.ACTION_UP) {
        hud.hold(false);
        // If the controls hid during the press, the release shows them again instead of acting.
        if (!hud.visible() && !event.isCanceled()) {
          backHidePending = false;
          backHidControls = false;
          showControls(true);
          return true;
        }
      }
    }
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      if (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
        // Repeats of a held key are ignored, so one long press toggles play only once.
        if (event.getRepeatCount() == 0) togglePlay();
        return true;
      } else if (key == KeyEvent.KEYCODE_MEDIA_PLAY) {
        // Remote play is sent once per press. Without a local player, play rebuilds one; the key
        // is consumed in every case.
        if (casting) {
          if (event.getRepeatCount() == 0) setRemotePlaying(true);
        } else if (player == null) {
          playWhenReady = true;
          initialize();
        } else player.play(); return true;
      } else if (key == KeyEvent.KEYCODE_MEDIA_PAUSE) {
        if (casting) {
          if (event.getRepeatCount() == 0) setRemotePlaying(false);
        } else {
          playWhenReady = false;
          if (player != null) player.pause();
          showControls(false);
        }
        return true;
      } else if (key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) { seek(10000); return true; }
      else if (key == KeyEvent.KEYCODE_MEDIA_REWIND) { seek(-10000); return true; }
      else if (key == KeyEvent.KEYCODE_MEDIA_NEXT) {
        if (event.getRepeatCount() == 0) moveEpisode(1);
        return true;
      } else if (key == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
        if (event.getRepeatCount() == 0) moveEpisode(-1);
        return true;
      } else if (key == KeyEvent.KEYCODE_MENU) {
        // Menu only shows and focuses the controls, and swallows its release.
        showControls(true);
        hud.consumeUntilUp(key);
        return true;
      } else if (key == KeyEvent.KEYCODE_BACK && hud != null && hud.visible()
          && !backHidControls) {
        // Back first hides visible controls; a later press goes back.
        hud.hide(); backHidePending = true; hud.consumeUntilUp(key); return true;
      }
    }
    return super.dispatchKeyEvent(event);
  }

  @Override public boolean dispatchTouchEvent(MotionEvent event) {
    // A new touch resets the Back-to-exit state.
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      backHidePending = false;
      backHidControls = false;
    }
    if (hud != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      // The HUD stays open for the whole gesture and can time out again only once it ends.
      hud.hold(true);
    }
    boolean dispatched = super.dispatchTouchEvent(event);
    if (hud != null && (event.getActionMasked() == MotionEvent.ACTION_UP
        || event.getActionMasked() == MotionEvent.ACTION_CANCEL)) {
      if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
        // SeekBar.onStopTrackingTouch is not guaranteed after a parent
        // cancels the gesture.
        userSeeking = false;
      }
      syncHud();
      hud.hold(false);
    }
    return dispatched;
  }

  @Override public void onBackPressed() {
    // The position is stored before the default Back handling closes the Activity.
    save();
    super.onBackPressed();
  }

  @Override public void onStart() {
    super.onStart();
    started = true;
    // With a null or unknown token the bridge reports no reattachment, and startup continues
    // locally.
    if (DravebexModernBridge.reattachCastOwner(this, restoredCastOwnerToken)) {
      // A cast session from before recreation is still running; take it over again.
      casting = true;
      // The token is refreshed so later updates and saved state refer to the live session.
      restoredCastOwnerToken = DravebexModernBridge.castOwnerToken(this);
      updateRemoteProgress();
    }
    // Run the action waiting for the cast to stop, or start local playback.
    if (!casting && afterRemoteStop != null) {
      Runnable continuation = afterRemoteStop;
      afterRemoteStop = null;
      continuation.run();
    } else {
      initialize();
    }
    // The ticker starts again; onStop removed it together with every other pending callback.
    handler.post(ticker);
    DravebexPipController.started(this);
  }

  @Override public void onStop() {
    // started is cleared before the player is released, so no listener callback or retry rebuilds
    // it.
    DravebexPipController.stopped(this);
    started = false;
    if (hud != null) hud.stop();
    handler.removeCallbacksAndMessages(null);
    // The player is released with a final save, so the next onStart rebuilds from the stored
    // position.
    release(true);
    super.onStop();
  }

  @Override public void onDestroy() {
    DravebexPipController.detach(this);
    // Any pending cast transfer is confirmed before teardown.
    castTransfer.confirm();
    if (hud != null) hud.stop();
    handler.removeCallbacksAndMessages(null);
    release(true);
    super.onDestroy();
  }

  @Override public void onSaveInstanceState(Bundle out) {
    // capture first, so the saved position and play state reflect the live player.
    capture();
    out.putInt("index", index);
    out.putLong("position", position); out.putBoolean("play", playWhenReady);
    out.putBoolean("casting", casting);
    out.putBoolean("castResumePlaying", castResumePlaying);
    // The cast owner token is saved so onStart can take back a session that outlives this
    // instance.
    out.putString("castOwnerToken", DravebexModernBridge.castOwnerToken(this));
    // Headers and media addresses are not persisted here.
    super.onSaveInstanceState(out);
  }

  public static String mediaMime(String uri, String explicitMime) {
    // Static helper that passes through to DravebexMediaAddress.mime.
    return DravebexMediaAddress.mime(uri, explicitMime);
  }

  private LinearLayout row() {
    LinearLayout value = new LinearLayout(this);
    value.setGravity(Gravity.CENTER_VERTICAL);
    return value;
  }

  private TextView label(CharSequence text, int sp) {
    TextView value = new TextView(this);
    value.setText(text); value.setTextColor(Color.WHITE); value.setTextSize(sp);
    return value;
  }

  private Button iconButton(LinearLayout parent, String icon, String description,
      boolean primary, int sizeDp, final Runnable action) {
    Button button = new DravebexIconButton(this, icon, description, primary);
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp));
    // Header buttons sit 2 dp apart and transport buttons 12 dp apart.
    int margin = dp(parent == header ? 2 : 12); layout.setMargins(margin, 0, margin, 0);
    parent.addView(button, layout);
    button.setOnClickListener(new View.OnClickListener() {
      // Every button click also brings the controls back, resetting their hide timer through the
      // HUD.
      @Override public void onClick(View ignored) { action.run(); showControls(false); }
    });
    button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override public void onFocusChange(View ignored, boolean focused) {
        // Moving D-pad focus between buttons counts as interaction with visible controls.
        if (focused && hud != null && hud.visible()) hud.interacted();
      }
    });
    return button;
  }

  private boolean localPauseAction() {
    // True when the button should offer Pause: the player exists, wants to play and has not ended.
    return player != null && player.getPlayWhenReady()
        && player.getPlaybackState() != Player.STATE_ENDED;
  }

  private void updatePlayIcon(boolean pause) {
    DravebexPipController.refresh(this);
    // The local path always re-enables the button, which the remote path may have disabled while
    // waiting.
    if (!casting && playButton != null) playButton.setEnabled(true);
    // While casting, the icon comes from the remote state and the argument is ignored.
    if (casting) {
      updateRemoteProgress();
      return;
    }
    if (playButton instanceof DravebexIconButton) {
      ((DravebexIconButton) playButton).setIcon(
          pause ? "exo_icon_pause" : "exo_icon_play", pause ? "Pausar" : "Reproduzir");
    }
  }

  /** Draws a thin 2 dp white track and a round white thumb that grows when focused. */
  private void styleTimeline() {
    Drawable background = timelineLine(0x55FFFFFF);
    Drawable secondary = new ClipDrawable(timelineLine(0x88FFFFFF), Gravity.LEFT,
        ClipDrawable.HORIZONTAL);
    Drawable progress = new ClipDrawable(timelineLine(0xFFFFFFFF), Gravity.LEFT,
        ClipDrawable.HORIZONTAL);
    LayerDrawable track = new LayerDrawable(new Drawable[] { background, secondary, progress });
    // The standard layer ids let the SeekBar find which layer to clip for progress and which for
    // secondary progress.
    int[] ids = { android.R.id.background, android.R.id.secondaryProgress, android.R.id.progress };
    for (int i = 0; i < ids.length; i++) {
      track.setId(i, ids[i]);
      track.setLayerHeight(i, dp(2));
      track.setLayerGravity(i, Gravity.CENTER_VERTICAL);
    }
    seekBar.setProgressDrawable(track);
    // Clearing the tints keeps the theme from recolouring the white layers.
    seekBar.setProgressTintList(null); seekBar.setProgressBackgroundTintList(null);
    seekBar.setSecondaryProgressTintList(null);

    // Keep the resting dot compact; it grows when the timeline has focus.
    StateListDrawable thumb = new StateListDrawable();
    // The focused state must be added first, because a StateListDrawable picks the first matching
    // entry and the empty state matches everything.
    thumb.addState(new int[] { android.R.attr.state_focused }, timelineThumb(16));
    thumb.addState(new int[0], timelineThumb(10));
    seekBar.setThumb(thumb); seekBar.setThumbTintList(ColorStateList.valueOf(Color.WHITE));
    // Without the split, the track is drawn straight under the thumb instead of leaving a gap
    // around it.
    seekBar.setSplitTrack(false);
  }

  private GradientDrawable timelineLine(int color) {
    GradientDrawable line = new GradientDrawable();
    line.setColor(color); line.setCornerRadius(dp(1));
    return line;
  }

  private GradientDrawable timelineThumb(int sizeDp) {
    GradientDrawable dot = new GradientDrawable();
    dot.setShape(GradientDrawable.OVAL); dot.setColor(Color.WHITE);
    dot.setSize(dp(sizeDp), dp(sizeDp));
    return dot;
  }

  /**
   * Rounds to the nearest pixel, e.g. 48 dp at density 2.625 gives 126 px.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  private static String safe(String value) { return value == null ? "" : value; }
  private static String time(long value) {
    long seconds = value / 1000;
    // Hours appear only from one hour on, e.g. 3 725 000 ms → "1:02:05" and 65 000 ms → "01:05".
    // Locale.US keeps the digits ASCII.
    return seconds >= 3600 ? String.format(Locale.US, "%d:%02d:%02d",
        seconds / 3600, seconds / 60 % 60, seconds % 60)
        : String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
  }

  private void initialize() {
    // When OpenStateBridge.guardInitialize returns true, no player is built.
    if (OpenStateBridge.guardInitialize(this)) return;
    dravebexOpenOriginal_initialize();
  }

  private void moveEpisode(int step) {
    // When OpenStateBridge.guardMove returns true for this step, the episode stays unchanged.
    if (OpenStateBridge.guardMove(this, step)) return;
    dravebexOpenOriginal_moveEpisode(step);
  }

  @Override public void onPictureInPictureModeChanged(boolean active, Configuration newConfig) {
    super.onPictureInPictureModeChanged(active, newConfig);
    // Entering or leaving PiP is forwarded so the controller can change the chrome and the layout.
    DravebexPipController.changed(this, active);
  }

  @Override public void onUserLeaveHint() {
    super.onUserLeaveHint();
    // Leaving with Home is forwarded, giving the controller the chance to enter PiP.
    DravebexPipController.leave(this);
  }

  // PiP host contract.
  @Override public View pipVideo() { return surface; }
  @Override public View pipCaptions() { return captionFrame; }
  @Override public ViewGroup pipHeader() { return header; }
  @Override public View[] pipChromeViews() {
    // Views hidden while in PiP.
    return new View[] { header, controls, transportControls, statusView };
  }
  @Override public float pipAspect() { return videoAspect; }
  // Only local playback that is set to play can enter PiP.
  @Override public boolean pipCanEnter() {
    // Only local playback that is set to play can enter PiP, and only with no dialog open and no
    // switch or cast in progress.
    return !casting && !switching && !dialogOpen && !settingsDialogOpen && localPauseAction();
  }

  @Override public void pipPause() {
    if (casting || player == null) return;
    // The field is updated as well as the player, so a later rebuild also starts paused.
    player.setPlayWhenReady(false);
    playWhenReady = false;
  }

  @Override public void pipFitVideo() { fitVideo(); }
}
