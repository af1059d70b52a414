/*
 * Adds a miniplayer button to an activity and drives Android Picture-in-Picture around it. The
 * activity calls attach once, forwards its lifecycle callbacks (started, leave, changed, stopped,
 * detach), and asks keepPlaying or active when deciding about playback. Per-activity State in
 * STATES is the only shared state, and each public method returns early for an activity without an
 * entry. refresh recomputes eligibility and pushes fresh PictureInPictureParams; it runs after
 * attach, on video layout changes, and from started, liveHud, leave and changed.
 */
package com.dravebex.modern.pip;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.Rational;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/** Manages the miniplayer button, chrome hiding and Picture-in-Picture transitions. */
public final class DravebexPipController {

  /**
   * One State per attached activity; a missing entry is how each public method recognises an
   * unattached or detached activity.
   */
  private static final WeakHashMap<Activity, State> STATES = new WeakHashMap<>();

  private DravebexPipController() {}

  /** Supplies the activity-owned surfaces that participate in Picture-in-Picture. */
  public interface Host {
    /** Returns the container in which the miniplayer action is inserted. */
    ViewGroup pipHeader();

    /** Returns surfaces hidden while the activity is in Picture-in-Picture. */
    View[] pipChromeViews();

    /** Returns the player surface whose bounds become the transition hint. */
    View pipVideo();

    /** Returns whether Picture-in-Picture can be entered now. */
    boolean pipCanEnter();

    /** Returns the source aspect ratio of the player. */
    float pipAspect();

    /** Pauses playback. */
    void pipPause();

    /** Returns the captions view whose padding is cleared in Picture-in-Picture, or null. */
    View pipCaptions();

    /** Re-applies the host video fit after leaving Picture-in-Picture. */
    void pipFitVideo();
  }

  /** Installs the miniplayer action into an activity-owned control area. */
  public static void attach(final Activity activity, final Host host) {
    attach(activity, host, false);
  }

  /**
   * Installs the live-TV miniplayer action.
   *
   * <p>The created host is kept by the activity's state, since the state only holds the host
   * weakly otherwise.
   */
  public static void attachLive(final Activity activity, final Object liveSource) {
    attach(activity, new LivePipHost(liveSource), true);
  }

  /**
   * Returns without changes when PipPolicy.supported rejects the SDK level, feature flag and
   * television check, when the activity is already attached (so no second button appears), or when
   * the header is null. A non-live host is held only weakly, so the caller must keep it reachable
   * or refresh and enter do nothing.
   */
  private static void attach(final Activity activity, final Host host, boolean live) {
    if (!PipPolicy.supported(
        Build.VERSION.SDK_INT,
        activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE),
        television(activity))) {
      return;
    }
    if (STATES.containsKey(activity) || host.pipHeader() == null) return;

    final State state = new State(activity, host, live);
    STATES.put(activity, state);

    final int size = dp(activity, 48);
    // The live button sits at a fixed top-left offset of 120 dp by 8 dp, while the regular one is
    // placed inline with 2 dp side margins.
    if (live) {
      final FrameLayout.LayoutParams params =
          new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.LEFT);
      params.setMargins(dp(activity, 120), dp(activity, 8), 0, 0);
      host.pipHeader().addView(state.button, params);
    } else {
      final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
      params.setMargins(dp(activity, 2), 0, dp(activity, 2), 0);
      host.pipHeader().addView(state.button, params);
    }
    state.button.setContentDescription("Miniplayer: continuar em uma janela flutuante");
    state.button.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(final View view) {
            // Reads the activity through the weak reference, so a click after it is collected does
            // nothing; explicit=true allows toasts when entry is refused.
            final Activity current = state.activity.get();
            if (current != null) enter(current, true);
          }
        });
    state.layout =
        new View.OnLayoutChangeListener() {
          @Override
          public void onLayoutChange(
              final View view,
              final int left,
              final int top,
              final int right,
              final int bottom,
              final int oldLeft,
              final int oldTop,
              final int oldRight,
              final int oldBottom) {
            final Activity current = state.activity.get();
            // Refreshing on each layout change recomputes the source-rect hint from the video's
            // new bounds.
            if (current != null) refresh(current);
          }
        };
    if (host.pipVideo() != null) host.pipVideo().addOnLayoutChangeListener(state.layout);
    // For live attachments the button stays hidden until liveHud reports the overlay visible,
    // because liveHudVisible starts false.
    refresh(activity);
  }

  /** Returns true only after the Activity actually entered Picture-in-Picture. */
  public static boolean active(final Activity activity) {
    // The SDK check short-circuits, so isInPictureInPictureMode is only called on Android O and
    // later; older versions report false.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Api26.active(activity);
  }

  /** Reconciles UI state after an Activity start callback. */
  public static void started(final Activity activity) {
    final State state = STATES.get(activity);
    if (state == null) return;
    // Starting outside PiP clears wasPip, so a later stopped does not pause playback.
    if (!active(activity)) state.wasPip = false;
    refresh(activity);
  }

  /** Keeps the button state and system auto-enter eligibility in sync. */
  public static void refresh(final Activity activity) {
    final State state = STATES.get(activity);
    if (state == null) return;
    final Host host = state.host.get();
    if (host == null) return;
    state.eligible = !activity.isFinishing() && host.pipCanEnter();
    state.button.setEnabled(state.eligible);
    // Ineligible buttons are dimmed to 40% opacity; the live button is also GONE unless it is
    // eligible, its overlay is shown and PiP is not active.
    state.button.setAlpha(state.eligible ? 1f : 0.4f);
    if (state.live) {
      state.button.setVisibility(
          state.eligible && state.liveHudVisible && !state.inPip ? View.VISIBLE : View.GONE);
    }
    // Re-hides chrome while in PiP in case the host made a view visible again; the saved snapshot
    // is kept.
    if (state.inPip) hideChrome(state, host);
    try {
      // A RuntimeException from the framework counts as no auto-enter, which makes leave fall back
      // to a direct request.
      state.autoEnter = Api26.update(activity, host, state.eligible);
    } catch (final RuntimeException ignored) {
      state.autoEnter = false;
    }
  }

  /** Synchronizes the live miniplayer button with the live overlay visibility. */
  public static void liveHud(final Activity activity, final boolean visible) {
    final State state = STATES.get(activity);
    if (state == null || !state.live) return;
    state.liveHudVisible = visible;
    refresh(activity);
  }

  /** Requests entry immediately when the system does not auto-enter on its own. */
  public static void leave(final Activity activity) {
    final State state = STATES.get(activity);
    if (state == null) return;
    refresh(activity);
    // When the system will not auto-enter, entry is requested directly with explicit=false, so a
    // refusal shows no toast.
    if (!state.autoEnter) enter(activity, false);
  }

  /** True when playback should continue because of Picture-in-Picture. */
  public static boolean keepPlaying(final Activity activity) {
    final State state = STATES.get(activity);
    // Playback continues in PiP, while a request is pending, or when auto-enter is armed for an
    // eligible activity.
    return state != null
        && (active(activity) || state.requested || (state.autoEnter && state.eligible));
  }

  private static void enter(final Activity activity, final boolean explicit) {
    final State state = STATES.get(activity);
    // The requested flag blocks duplicate requests until changed or stopped clears it or the call
    // fails.
    if (state == null || active(activity) || state.requested) return;
    final Host host = state.host.get();
    if (host == null || activity.isFinishing() || !host.pipCanEnter()) {
      if (explicit) {
        Toast.makeText(activity, "Inicie a reprodu\u00e7\u00e3o para usar o miniplayer.", Toast.LENGTH_SHORT)
            .show();
      }
      return;
    }
    try {
      // Set before the call so keepPlaying already reports true during the transition; reset when
      // the framework returns false or throws.
      state.requested = true;
      if (!Api26.enter(activity, host)) {
        state.requested = false;
        if (explicit) unavailable(activity);
      }
    } catch (final RuntimeException ignored) {
      state.requested = false;
      if (explicit) unavailable(activity);
    }
  }

  private static void unavailable(final Activity activity) {
    Toast.makeText(
            activity,
            "Permita o modo picture-in-picture nas configura\u00e7\u00f5es do Android.",
            Toast.LENGTH_LONG)
        .show();
  }

  /** Synchronizes chrome after the system Picture-in-Picture transition. */
  public static void changed(final Activity activity, final boolean pip) {
    final State state = STATES.get(activity);
    if (state == null) return;
    final Host host = state.host.get();
    if (host == null) return;
    // A pending request is settled once the system reports the transition in either direction.
    state.requested = false;
    state.inPip = pip;
    if (pip) {
      // wasPip survives leaving PiP; only started outside PiP clears it, so a following stop still
      // pauses.
      state.wasPip = true;
      hideChrome(state, host);
    } else {
      final View[] chrome = host.pipChromeViews();
      if (state.visibility != null) {
        // Restores by index, bounded by both arrays, so a chrome array whose length changed since
        // the snapshot neither overruns nor fails.
        for (int i = 0; i < chrome.length && i < state.visibility.length; i++) {
          if (chrome[i] != null) chrome[i].setVisibility(state.visibility[i]);
        }
      }
      final View captions = host.pipCaptions();
      if (captions != null && state.captionPadding != null) {
        captions.setPadding(
            state.captionPadding[0], state.captionPadding[1],
            state.captionPadding[2], state.captionPadding[3]);
      }
      state.visibility = null;
      state.captionPadding = null;
      host.pipFitVideo();
      refresh(activity);
    }
  }

  private static void hideChrome(final State state, final Host host) {
    final View[] chrome = host.pipChromeViews();
    // The snapshot is taken only on the first hide after a return, so repeated calls from refresh
    // keep the original values instead of recording GONE.
    if (state.visibility == null) {
      state.visibility = new int[chrome.length];
      for (int i = 0; i < chrome.length; i++) {
        state.visibility[i] = chrome[i] == null ? View.GONE : chrome[i].getVisibility();
      }
      final View captions = host.pipCaptions();
      // Padding is saved only if captions exist at snapshot time; otherwise changed leaves them at
      // zero padding.
      if (captions != null) {
        state.captionPadding = new int[] {
          captions.getPaddingLeft(), captions.getPaddingTop(),
          captions.getPaddingRight(), captions.getPaddingBottom()
        };
      }
    }
    for (final View view : chrome) {
      if (view != null) view.setVisibility(View.GONE);
    }
    // Captions use no padding while in the floating window; it is restored on return.
    final View captions = host.pipCaptions();
    if (captions != null) captions.setPadding(0, 0, 0, 0);
  }

  /** Pauses playback if the activity was in Picture-in-Picture, and disables auto-enter. */
  public static void stopped(final Activity activity) {
    final State state = STATES.get(activity);
    if (state == null) return;
    final Host host = state.host.get();
    // Pauses only if PiP was entered since the last start outside it.
    if (state.wasPip && host != null) host.pipPause();
    state.requested = false;
    state.autoEnter = false;
    if (host != null) {
      try {
        // Pushes params with auto-enter off so a stopped activity is not auto-entered; the result
        // is discarded, so failures are ignored.
        Api26.update(activity, host, false);
      } catch (final RuntimeException ignored) {
      }
    }
  }

  /** Removes the layout and click listeners installed by attach. */
  public static void detach(final Activity activity) {
    // Removing the entry first makes every later call for this activity a no-op.
    final State state = STATES.remove(activity);
    if (state == null) return;
    final Host host = state.host.get();
    if (host != null && host.pipVideo() != null && state.layout != null) {
      host.pipVideo().removeOnLayoutChangeListener(state.layout);
    }
    state.button.setOnClickListener(null);
  }

  private static int dp(final Context context, final int value) {
    // Rounds to whole pixels: at density 2.75, 48 dp gives 132 px and 2 dp gives 6 px (5.5 rounded
    // up).
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  private static boolean television(final Activity activity) {
    final UiModeManager ui =
        (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);
    // && binds tighter than ||, so a null UiModeManager only skips the mode check; the two feature
    // checks still count.
    return ui != null && ui.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION
        || activity.getPackageManager().hasSystemFeature("android.software.leanback")
        || activity.getPackageManager().hasSystemFeature("android.hardware.type.television");
  }

  private static final class State {
    final WeakReference<Activity> activity;
    final WeakReference<Host> host;
    /**
     * Strong reference to the host created by attachLive; null for caller-supplied hosts.
     */
    final Host ownedLiveHost;
    final boolean live;
    final Button button;
    View.OnLayoutChangeListener layout;
    /**
     * Visibilities of pipChromeViews captured by hideChrome, by index; null when no snapshot is
     * held.
     */
    int[] visibility;
    int[] captionPadding;
    /**
     * True from an entry request until changed, stopped or a failed call resets it.
     */
    boolean requested;
    boolean inPip;
    boolean wasPip;
    /**
     * Result of PipPolicy.autoEnter at the last params update; false after stopped or a failed
     * update.
     */
    boolean autoEnter;
    boolean eligible;
    boolean liveHudVisible;

    State(final Activity activity, final Host host, final boolean live) {
      this.activity = new WeakReference<>(activity);
      this.host = new WeakReference<>(host);
      this.live = live;
      this.ownedLiveHost = live ? host : null;
      this.button = new PipButton(activity);
    }
  }

  private static final class PipButton extends Button {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    PipButton(final Context context) {
      super(context);
      // No text, padding or minimum size, so the 48 dp layout size governs and onDraw supplies the
      // icon.
      setText("");
      setPadding(0, 0, 0, 0);
      setMinWidth(0);
      setMinHeight(0);
      setFocusable(true);
      setClickable(true);
      // StateListDrawable uses the first matching entry, so focused wins over pressed, and the
      // empty state set last matches everything else.
      StateListDrawable drawable = new StateListDrawable();
      drawable.addState(new int[] {android.R.attr.state_focused}, circle(0xE50B3534, true));
      drawable.addState(new int[] {android.R.attr.state_pressed}, circle(0xD91A1A1A, false));
      drawable.addState(new int[] {}, circle(0x00000000, false));
      setBackground(drawable);
    }

    private GradientDrawable circle(final int color, final boolean ring) {
      GradientDrawable circle = new GradientDrawable();
      circle.setShape(GradientDrawable.OVAL);
      circle.setColor(color);
      if (ring) circle.setStroke(dp(getContext(), 3), 0xffffffff);
      return circle;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
      // The outline spans 25–75% of width and 31–69% of height; at 96×96 px that is x 24–72 and y
      // about 29.8–66.2.
      final float x = getWidth() * 0.25f;
      final float y = getHeight() * 0.31f;
      final float w = getWidth() * 0.5f;
      final float h = getHeight() * 0.38f;
      paint.setColor(0xffffffff);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(dp(getContext(), 2));
      canvas.drawRoundRect(
          new RectF(x, y, x + w, y + h), dp(getContext(), 2), dp(getContext(), 2), paint);
      paint.setStyle(Paint.Style.FILL);
      // The filled inner rectangle covers 48–88% of the outline's width and 46–85% of its height,
      // in its lower-right part.
      canvas.drawRect(
          x + w * 0.48f, y + h * 0.46f, x + w * 0.88f, y + h * 0.85f, paint);
    }
  }

  private static final class Api26 {
    static boolean active(final Activity activity) {
      return activity.isInPictureInPictureMode();
    }

    static PictureInPictureParams params(final Host host, final boolean autoEnter) {
      final PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
      // Expressed in ten-thousandths: a PipPolicy.aspect result of 1.7778 becomes 17778/10000.
      final int tenThousandths = Math.round(PipPolicy.aspect(host.pipAspect()) * 10_000f);
      builder.setAspectRatio(new Rational(tenThousandths, 10_000));
      final View video = host.pipVideo();
      final Rect source = new Rect();
      // The hint is set only when the video view exists, is partly visible on screen and gives a
      // non-empty rectangle.
      if (video != null && video.getGlobalVisibleRect(source) && !source.isEmpty()) {
        builder.setSourceRectHint(source);
      }
      // Auto-enter and seamless resize exist only from Android S; older versions get only the
      // ratio and the hint.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        Api31.configure(builder, autoEnter);
      }
      return builder.build();
    }

    static boolean update(final Activity activity, final Host host, final boolean eligible) {
      activity.setPictureInPictureParams(params(host, eligible));
      // The result is PipPolicy's decision for this SDK level, not a value read back from the
      // system.
      return PipPolicy.autoEnter(Build.VERSION.SDK_INT, eligible);
    }

    static boolean enter(final Activity activity, final Host host) {
      // Explicit entry builds params with autoEnter true, so on Android S and later it also arms
      // auto-enter.
      return activity.enterPictureInPictureMode(params(host, true));
    }
  }

  private static final class Api31 {
    static void configure(final PictureInPictureParams.Builder builder, final boolean autoEnter) {
      builder.setAutoEnterEnabled(autoEnter).setSeamlessResizeEnabled(true);
    }
  }
}
