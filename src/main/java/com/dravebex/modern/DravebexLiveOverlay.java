/*
 * Places a full-size empty FrameLayout over the host's controller to hold replacement controls,
 * and records the current visibility of host views found by resource-id name. suppress hides the
 * replaced controls with INVISIBLE, so their layout space is kept, hides the secondary groups with
 * GONE, then shows the layer on top. restore puts back the recorded visibilities and hides the
 * layer; dispose also detaches it. Only views found at construction are ever changed.
 */
package com.dravebex.modern;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.LinkedHashMap;
import java.util.Map;

final class DravebexLiveOverlay {
    private static final String[] REPLACED = {
            "btn_back",
            "btn_play",
            "btn_previous",
            "btn_next",
            "btn_resolution",
            "btn_full_catch",
            "btn_full_fav",
            "btn_lock",
            "btn_full_search"
    };
    /**
     * Hidden with GONE rather than INVISIBLE, so they give up their layout space.
     */
    private static final String[] SECONDARY = { "bright_lay", "volume_lay", "ly_buttons", "ly_actions" };
    private final ViewGroup parent;
    /**
     * Insertion order follows the name lists, so restore walks views in the same order they were
     * looked up.
     */
    private final Map<View, Integer> original = new LinkedHashMap<>();
    final FrameLayout layer;

    DravebexLiveOverlay(Activity activity, ViewGroup controller) {
        // The layer goes into the controller's parent when that is a ViewGroup, so it can sit
        // above the controller; otherwise it goes inside the controller itself.
        parent = controller.getParent() instanceof ViewGroup ? (ViewGroup) controller.getParent() : controller;
        layer = new FrameLayout(activity);
        layer.setTag("dravebex_live_controls");
        layer.setClipChildren(false);
        layer.setFocusable(false);
        // The layer neither takes focus nor consumes clicks itself, leaving both to the controls
        // placed inside it.
        layer.setClickable(false);
        parent.addView(layer, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        for (String name : REPLACED) remember(activity, name);
        for (String name : SECONDARY) remember(activity, name);
    }

    private void remember(Activity activity, String name) {
        int id = activity.getResources()
                .getIdentifier(name, "id", activity.getPackageName());
        View view = id == 0 ? null : activity.findViewById(id);
        // Names with no matching id or view are skipped; the visibility is captured at
        // construction, before any suppress.
        if (view != null) original.put(view, view.getVisibility());
    }

    void suppress(Activity activity) {
        for (String name : REPLACED) visibility(activity, name, View.INVISIBLE);
        for (String name : SECONDARY) visibility(activity, name, View.GONE);
        layer.setVisibility(View.VISIBLE);
        // bringToFront only runs when another view has been added above the layer since it was
        // last on top.
        if (parent.getChildCount() > 0
                && parent.getChildAt(parent.getChildCount() - 1) != layer) {
            layer.bringToFront();
        }
    }

    private void visibility(Activity activity, String name, int visibility) {
        int id = activity.getResources()
                .getIdentifier(name, "id", activity.getPackageName());
        View view = id == 0 ? null : activity.findViewById(id);
        // Views not recorded at construction are left alone, and a view already at the target
        // visibility is not set again.
        if (view != null && original.containsKey(view) && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    void restore() {
        for (Map.Entry<View, Integer> entry : original.entrySet()) {
            // Each view returns to the visibility it had when the overlay was created, not to
            // whatever it had just before suppress.
            entry.getKey().setVisibility(entry.getValue());
        }
        layer.setVisibility(View.GONE);
    }

    void dispose() {
        restore();
        // Unlike restore, this detaches the layer, so the overlay must not be reused afterwards.
        parent.removeView(layer);
    }
}
