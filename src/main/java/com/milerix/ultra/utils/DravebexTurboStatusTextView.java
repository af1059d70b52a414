/*
 * Shows the Turbo status text while attached to a window. On API 23 and above it registers a
 * listener through the bridge when attached and removes it when detached. On older releases it
 * re-reads the status once a second by reposting a runnable to itself.
 */
package com.milerix.ultra.utils;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

public final class DravebexTurboStatusTextView extends TextView {
    private Object listener;
    private boolean attached;
    /**
     * Stops reposting once attached is false, and the removeCallbacks call on detach also drops
     * any queued run.
     */
    private final Runnable legacyRefresh = new Runnable() {
        @Override
        public void run() {
            if (!attached) return;
            setText(DravebexTurboMode.getStatusText(getContext()));
            postDelayed(this, 1_000L);
        }
    };

    public DravebexTurboStatusTextView(Context context) {
        super(context);
    }

    public DravebexTurboStatusTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DravebexTurboStatusTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        setText(DravebexTurboMode.getStatusText(getContext()));
        // Only one listener is registered while a listener is held.
        if (Build.VERSION.SDK_INT >= 23 && listener == null) {
            listener = ModernTurboBridge.attach(this);
        } else if (Build.VERSION.SDK_INT < 23) {
            postDelayed(legacyRefresh, 1_000L);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        removeCallbacks(legacyRefresh);
        if (Build.VERSION.SDK_INT >= 23 && listener != null) {
            ModernTurboBridge.detach(listener);
        }
        // Cleared on every detach, so the next attach registers a new listener.
        listener = null;
        super.onDetachedFromWindow();
    }
}
