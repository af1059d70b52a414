/*
 * Scales text in every activity's view tree by a zoom level the user picks from a single-choice
 * dialog, and stores that level in shared preferences. install registers lifecycle callbacks that
 * post delayed applyNow calls. applyNow clears the decor view's transform, turns off overscroll,
 * attaches a one-time layout watcher, then walks the hierarchy. On that walk it resizes each
 * TextView from a remembered base size and sets WebView text zoom plus an injected stylesheet. The
 * watcher reposts applyNow after later layout and draw passes, at most one pending at a time, and
 * not while the chooser is open or the level is 0. Choosing a level saves it, marks the first run
 * as seen and reapplies at once.
 */
package com.milerix.ultra.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public final class DravebexAccessibilityZoom {
    /**
     * Preference file that holds both KEY_SEEN and KEY_LEVEL.
     */
    private static final String PREF = "PREF";
    private static final String KEY_SEEN = "dravebex_accessibility_zoom_seen_v5";
    private static final String KEY_LEVEL = "dravebex_accessibility_zoom_level_v6";

    /**
     * The stored level is an index into this array, 0 to 9. getScale and getZoomPercent map the
     * same index, and getLevel and setLevel bound it by LABELS.length, so a new label also needs a
     * branch in both methods or it falls through to 1.00f and 100.
     */
    private static final CharSequence[] LABELS = new CharSequence[]{
            "Padrão (100%)",
            "Grande (112%)",
            "Maior (125%)",
            "Extra grande (135%)",
            "Ultra (145%)",
            "Muito grande (155%)",
            "Amplo (165%)",
            "Super amplo (175%)",
            "Gigante (185%)",
            "Máximo (200%)"
    };

    /**
     * View tag keys. TAG_BASE_TEXT_SIZE holds a TextView's original pixel size as a Float,
     * TAG_LAYOUT_WATCHER marks a decor view that already has listeners, and TAG_WEB_ZOOM holds the
     * last percent applied to a WebView.
     */
    private static final int TAG_BASE_TEXT_SIZE = 2131455354;
    private static final int TAG_LAYOUT_WATCHER = 2131455356;
    private static final int TAG_WEB_ZOOM = 2131455355;

    /**
     * Touched only on the main thread. installed makes install run once; chooserOpen suppresses
     * reapplies and the first-run check while the dialog is up. chooserActivity is the activity
     * that opened it, until that activity is destroyed.
     */
    private static boolean installed;
    private static boolean chooserOpen;
    private static Activity chooserActivity;

    private DravebexAccessibilityZoom() {
    }

    /**
     * App-wide entry. Applies the saved zoom to every Activity from the moment
     * it is created, and again when it is started and resumed.
     */
    public static void install(Application application) {
        // A null application or a repeated call does nothing, so only one set of callbacks is ever
        // registered.
        if (application == null || installed) return;
        installed = true;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Created and started passes use the short 80 ms delay and skip the first-run
                // check.
                scheduleApply(activity, false);
            }

            @Override public void onActivityStarted(Activity activity) {
                scheduleApply(activity, false);
            }

            @Override public void onActivityResumed(Activity activity) {
                // Only resume runs the first-run check, after a 350 ms delay.
                scheduleApply(activity, true);
            }

            @Override public void onActivityPaused(Activity activity) {
            }

            @Override public void onActivityStopped(Activity activity) {
            }

            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override public void onActivityDestroyed(Activity activity) {
                // A chooser still open when its activity goes (e.g. rotation) never reports its
                // dismissal.
                if (activity != chooserActivity) return;
                chooserActivity = null;
                chooserOpen = false;
            }
        });
    }

    /**
     * Runs at once on the calling thread, with no delay and no first-run check.
     */
    public static void apply(Activity activity) {
        applyNow(activity);
    }

    /**
     * The public variant shows the "Fechar" button, and closing it does not mark the first run as
     * seen.
     */
    public static void showChooser(Activity activity) {
        showChooser(activity, false);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    private static int getLevel(Context context) {
        // An out-of-range stored value, such as -1 or 10, falls back to level 0, which is 100%.
        int value = prefs(context).getInt(KEY_LEVEL, 0);
        if (value < 0 || value >= LABELS.length) return 0;
        return value;
    }

    private static float getScale(Context context) {
        // For example, level 3 gives 1.35f, matching the "135%" label at LABELS[3].
        int level = getLevel(context);
        if (level == 1) return 1.12f;
        if (level == 2) return 1.25f;
        if (level == 3) return 1.35f;
        if (level == 4) return 1.45f;
        if (level == 5) return 1.55f;
        if (level == 6) return 1.65f;
        if (level == 7) return 1.75f;
        if (level == 8) return 1.85f;
        if (level == 9) return 2.00f;
        return 1.00f;
    }

    private static int getZoomPercent(Context context) {
        // Gives the same levels as getScale times 100, e.g. level 9 gives 200. The WebView text
        // zoom and the injected script use this value.
        int level = getLevel(context);
        if (level == 1) return 112;
        if (level == 2) return 125;
        if (level == 3) return 135;
        if (level == 4) return 145;
        if (level == 5) return 155;
        if (level == 6) return 165;
        if (level == 7) return 175;
        if (level == 8) return 185;
        if (level == 9) return 200;
        return 100;
    }

    private static void scheduleApply(Activity activity, boolean firstRunPrompt) {
        if (!isAlive(activity)) return;

        // Delayed so views attached shortly after the lifecycle callback are included.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() {
                if (!isAlive(activity)) return;
                applyNow(activity);
                if (firstRunPrompt) maybeShowFirstRun(activity);
            }
        }, firstRunPrompt ? 350L : 80L);
    }

    private static boolean isAlive(Activity activity) {
        // Alive here only means non-null and not finishing.
        return activity != null && !activity.isFinishing();
    }

    private static void applyNow(Activity activity) {
        if (!isAlive(activity)) return;
        try {
            Window window = activity.getWindow();
            if (window == null) return;
            View root = window.getDecorView();
            if (root == null) return;
            // The level is read from preferences on every pass, so a level saved by setLevel takes
            // effect on the next pass. A Throwable in any later step is swallowed, and steps
            // already done stay in place.
            float scale = getScale(activity);
            int percent = getZoomPercent(activity);
            resetTransform(root);
            enforceSafeBounds(root);
            // The watcher is attached even at level 0, but requestReapply returns early at level
            // 0. Level 0 is then applied only by lifecycle passes and setLevel.
            installLayoutWatcher(activity, root);
            applyZoom(root, scale, percent);
        } catch (Throwable ignored) {
        }
    }

    private static void resetTransform(View root) {
        try {
            // Zoom is applied through text sizes only; clear any scale transform
            // so content stays inside the normal layout bounds.
            root.setPivotX(0f);
            root.setPivotY(0f);
            root.setScaleX(1f);
            root.setScaleY(1f);
            root.setTranslationX(0f);
            root.setTranslationY(0f);
        } catch (Throwable ignored) {
        }
    }

    private static void installLayoutWatcher(final Activity activity, View root) {
        try {
            // The tag makes this run once per decor view, even though applyNow calls it on every
            // pass.
            if (root.getTag(TAG_LAYOUT_WATCHER) != null) return;
            final Handler handler = new Handler(Looper.getMainLooper());
            // One flag shared by both listeners and the posted runnable, so at most one reapply is
            // queued per decor view.
            final boolean[] pending = new boolean[]{false};
            ViewTreeObserver observer = root.getViewTreeObserver();
            if (observer == null) return;
            ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override public void onGlobalLayout() {
                    // A global layout waits 140 ms and a pre-draw waits 60 ms. Whichever arrives
                    // first queues the pass, and the other is dropped while pending is set.
                    requestReapply(activity, handler, pending, 140L);
                }
            };
            ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                @Override public boolean onPreDraw() {
                    requestReapply(activity, handler, pending, 60L);
                    // Returning true lets the frame draw; the listener only schedules work.
                    return true;
                }
            };
            // Only the presence of the tag is checked, so any non-null value would mark the view
            // as watched.
            root.setTag(TAG_LAYOUT_WATCHER, preDrawListener);
            observer.addOnGlobalLayoutListener(layoutListener);
            observer.addOnPreDrawListener(preDrawListener);
        } catch (Throwable ignored) {
        }
    }

    private static void requestReapply(final Activity activity, Handler handler, final boolean[] pending, long delayMs) {
        // Requests are dropped while the chooser is open, while a pass is already queued, or once
        // the activity is finishing.
        if (chooserOpen || pending[0] || !isAlive(activity)) return;
        if (getLevel(activity) == 0) return;
        // The flag is cleared before applyNow runs, so a layout caused by its own setTextSize can
        // queue one more pass. That pass finds sizes within 0.5 px of their targets and changes
        // nothing.
        pending[0] = true;
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                pending[0] = false;
                applyNow(activity);
            }
        }, delayMs);
    }

    private static void applyZoom(View v, float scale, int percent) {
        if (v == null) return;
        try {
            if (v instanceof WebView) applyWebZoom((WebView) v, scale, percent);
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                Object tag = tv.getTag(TAG_BASE_TEXT_SIZE);
                // The first visit stores the current size as the base, for example 40 px. At scale
                // 1.25 the target is 50 px, and later passes scale from the stored 40 again, so
                // repeated passes do not compound.
                float base = tag instanceof Float ? ((Float) tag).floatValue() : tv.getTextSize();
                if (base > 0f) {
                    tv.setTag(TAG_BASE_TEXT_SIZE, base);
                    // Example: a 20 px base at scale 1.45 with no short parent gives 29 px. Very
                    // small results are raised to 8 px.
                    float target = Math.max(8f, base * effectiveTextScale(tv, base, scale));
                    // Only update when the size changes noticeably, so unchanged
                    // TextViews don't trigger another layout pass.
                    if (Math.abs(tv.getTextSize() - target) > 0.5f) tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, target);
                }
            }
            if (v instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) v;
                int count = group.getChildCount();
                // Depth-first walk of the whole tree. WebView is itself a ViewGroup, so its
                // children are visited too.
                for (int i = 0; i < count; i++) applyZoom(group.getChildAt(i), scale, percent);
            }
        } catch (Throwable ignored) {
        }
    }

    private static void applyWebZoom(WebView web, float scale, int percent) {
        try {
            Object tag = web.getTag(TAG_WEB_ZOOM);
            // Skips the settings and the script when this WebView already got the same percent, so
            // reapply passes do not re-run them.
            if (tag instanceof Integer && ((Integer) tag).intValue() == percent) return;
            // The tag is stored before the settings and script steps, so a failure in those steps
            // is not retried for the same percent.
            web.setTag(TAG_WEB_ZOOM, percent);
        } catch (Throwable ignored) {
        }

        try {
            WebSettings settings = web.getSettings();
            if (settings != null) {
                // 100 leaves page text at its normal size, and 125 enlarges it by a quarter.
                settings.setTextZoom(percent);
                settings.setUseWideViewPort(true);
                settings.setLoadWithOverviewMode(true);
            }
        } catch (Throwable ignored) {
        }

        try {
            // For percent 125 and scale 1.25, p is '125%' and s is '1.25'. The script sets
            // text-size-adjust on the root element, exposes the scale as a CSS variable, and
            // creates or updates one style element found by id. That style caps html and body to
            // the viewport width, hides horizontal overflow, uses border-box sizing and limits
            // media to their container's width.
            String script = "(function(){try{"
                    + "var p='" + percent + "%';"
                    + "var s='" + scale + "';"
                    + "document.documentElement.style.webkitTextSizeAdjust=p;"
                    + "document.documentElement.style.textSizeAdjust=p;"
                    + "document.documentElement.style.setProperty('--dravebex-ui-zoom',s);"
                    + "var st=document.getElementById('dravebex-ui-zoom-style');"
                    + "if(!st){st=document.createElement('style');st.id='dravebex-ui-zoom-style';document.head.appendChild(st);}"
                    + "st.textContent='html,body{max-width:100vw!important;overflow-x:hidden!important;}"
                    + "*,*:before,*:after{box-sizing:border-box!important;}"
                    + "img,video,canvas,iframe{max-width:100%!important;}';"
                    + "}catch(e){}})();";
            web.evaluateJavascript(script, null);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Text inside short containers and text that is already large get a lower
     * scale ceiling to avoid clipping.
     */
    private static float effectiveTextScale(TextView tv, float baseTextSize, float requestedScale) {
        // A scale of 1 or less passes through unchanged, so level 0 keeps base sizes.
        if (requestedScale <= 1.0f) return requestedScale;
        try {
            ViewParent parent = tv.getParent();
            if (parent instanceof View) {
                ViewGroup.LayoutParams lp = ((View) parent).getLayoutParams();
                // This cap applies only when the parent's height is a fixed pixel value. Wrap and
                // match constants are negative and skip it. Example: a 30 px base in a 90 px
                // parent (90 < 102) asked for 1.55 gets 1.26.
                if (lp != null && lp.height > 0 && lp.height < baseTextSize * 3.4f) {
                    if (requestedScale >= 1.45f) return 1.26f;
                    if (requestedScale >= 1.35f) return 1.22f;
                    if (requestedScale >= 1.25f) return 1.18f;
                    if (requestedScale >= 1.12f) return 1.10f;
                    return requestedScale;
                }
            }
        } catch (Throwable ignored) {
        }
        // Example: a 48 px base asked for 1.45 gets 1.18, and a 70 px base gets 1.12.
        if (baseTextSize >= 64f) return Math.min(requestedScale, 1.12f);
        if (baseTextSize >= 42f) return Math.min(requestedScale, 1.18f);
        if (baseTextSize >= 32f) return Math.min(requestedScale, 1.25f);
        return requestedScale;
    }

    private static void enforceSafeBounds(View v) {
        if (v == null) return;
        try {
            // Sets overscroll off on every view in the tree on each applyNow, including views
            // added since the last pass.
            v.setOverScrollMode(View.OVER_SCROLL_NEVER);
        } catch (Throwable ignored) {
        }
        if (!(v instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) v;
        int count = group.getChildCount();
        for (int i = 0; i < count; i++) enforceSafeBounds(group.getChildAt(i));
    }

    private static void maybeShowFirstRun(Activity activity) {
        if (chooserOpen) return;
        // An activity with this exact class name is skipped, and its seen flag stays untouched.
        if (isTransientActivity(activity)) return;
        SharedPreferences sp = prefs(activity);
        if (sp.getBoolean(KEY_SEEN, false)) return;
        // Records the first run as seen without opening the chooser, so the check at the line
        // above returns early on later resumes.
        markSeen(activity);
    }

    private static boolean isTransientActivity(Activity activity) {
        try {
            String name = activity.getClass().getName();
            // Exact name match, so subclasses and other activities are not treated as transient.
            return "com.milerix.ultra.MainActivity".equals(name);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * chooserOpen is set before building and cleared on dismiss, on failure or when its activity
     * is destroyed, so at most one chooser is open at a time.
     */
    private static void showChooser(final Activity activity, final boolean firstRun) {
        if (!isAlive(activity) || chooserOpen) return;
        // Read before the dialog is built so the current saved level is preselected.
        final int currentLevel = getLevel(activity);
        chooserOpen = true;
        // Kept so onActivityDestroyed can clear chooserOpen if the activity dies while the dialog
        // is up.
        chooserActivity = activity;
        try {
            final AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle("Ajuste de zoom")
                    .setSingleChoiceItems(LABELS, currentLevel, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int which) {
                            // Tapping a level saves it and closes the dialog at once, with no
                            // separate confirm step.
                            setLevel(activity, which);
                            d.dismiss();
                        }
                    })
                    .setNegativeButton(firstRun ? "Agora não" : "Fechar", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int which) {
                            // Only the first-run variant marks the run as seen here. Dismissing
                            // with back or outside touch does not.
                            if (firstRun) markSeen(activity);
                            d.dismiss();
                        }
                    })
                    .create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override public void onDismiss(DialogInterface d) {
                    // chooserActivity is left set until that activity is destroyed, and clearing
                    // chooserOpen again at that point has no further effect.
                    chooserOpen = false;
                }
            });
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override public void onShow(DialogInterface d) {
                    try {
                        // Scrolls the list so the current level is visible and focused.
                        ListView list = dialog.getListView();
                        if (list != null) {
                            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                            list.setSelection(currentLevel);
                            list.requestFocus();
                        }
                        Window window = dialog.getWindow();
                        if (window != null) {
                            View decor = window.getDecorView();
                            // Clears any transform on the dialog's decor view, in the same way
                            // resetTransform does for the activity.
                            decor.setPivotX(0f);
                            decor.setPivotY(0f);
                            decor.setScaleX(1f);
                            decor.setScaleY(1f);
                            decor.setTranslationX(0f);
                            decor.setTranslationY(0f);
                        }
                    } catch (Throwable ignored) {
                    }
                }
            });
            dialog.show();
        } catch (Throwable ignored) {
            // A failure while building or showing the dialog clears the flag, so a later call can
            // open the chooser again.
            chooserOpen = false;
            if (firstRun) markSeen(activity);
        }
    }

    private static void setLevel(Activity activity, int level) {
        // An invalid index is stored as level 0 rather than rejected.
        if (level < 0 || level >= LABELS.length) level = 0;
        // Level and seen flag are written in one edit. apply updates the in-memory values at once,
        // so the applyNow below already reads the new level.
        prefs(activity).edit()
                .putInt(KEY_LEVEL, level)
                .putBoolean(KEY_SEEN, true)
                .apply();
        applyNow(activity);
        try {
            // For example, level 2 shows "Zoom aplicado: Maior (125%)".
            Toast.makeText(activity, "Zoom aplicado: " + LABELS[level], Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) {
        }
    }

    private static void markSeen(Context context) {
        prefs(context).edit().putBoolean(KEY_SEEN, true).apply();
    }
}
