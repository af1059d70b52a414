/*
 * Installs a back-press callback that runs the given action, finding the activity's back
 * dispatcher through reflection, so an activity without getOnBackPressedDispatcher gets no
 * callback. update registers a callback while enabled and removes it when disabled.
 */
package com.dravebex.modern;

import android.app.Activity;

import androidx.activity.OnBackPressedCallback;

final class DravebexGestureBack {
    private OnBackPressedCallback callback;

    void update(Activity activity, boolean enabled, Runnable action) {
        if (!enabled) {
            clear();
            return;
        }
        // An existing callback is kept, so a different action passed later is ignored until clear
        // runs.
        if (callback != null) return;
        try {
            Object dispatcher = activity.getClass().getMethod("getOnBackPressedDispatcher")
                    .invoke(activity);
            OnBackPressedCallback next = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    action.run();
                }
            };
            dispatcher.getClass().getMethod("addCallback", OnBackPressedCallback.class)
                    .invoke(dispatcher, next);
            callback = next;
        } catch (Exception ignored) {
            // Any reflection failure leaves no callback, so the next enabled update tries again.
            callback = null;
        }
    }

    void clear() {
        if (callback == null) return;
        callback.remove();
        callback = null;
    }
}
