/*
 * A dashboard tile whose background follows the "defcolor" entry of the "rtx_rebrand" preferences
 * and which shrinks while focused. The constructors all funnel into init. init subscribes the view
 * to changes in that file, paints the current colour and attaches a focus listener. On focus the
 * tile animates down through zoomIn and records "Configurações" under "dashitam" through Prefs; on
 * losing focus zoomOut grows it back. Any later edit to the preferences file triggers a repaint,
 * so a colour change shows on the live tile.
 */
package com.renvavo.niceibo.ThemePackage.Dashicon;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvavo.niceibo.Setting.Prefs;

import site.dravebex.ibox.R;

public class CustomConstraintLayout_setting extends ConstraintLayout implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Retained so the preference callback can open the same "rtx_rebrand" file again.
     */
    private Context mContext;
    /**
     * The instance registered for change callbacks in init.
     */
    private SharedPreferences sharedPreferences;
    /**
     * The focused scale. At 0.8 the tile shrinks to 80% of its width and height.
     */
    private static final float ZOOM_IN_SCALE = 0.8f;
    private static final float ZOOM_OUT_SCALE = 1.0f;

    public CustomConstraintLayout_setting(Context context) {
        super(context);
        mContext = context;
        // init is called last, after super has built the view, so the listener and background see
        // a complete view.
        init();
    }

    public CustomConstraintLayout_setting(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public CustomConstraintLayout_setting(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    private void init() {
        sharedPreferences = mContext.getSharedPreferences(
                "rtx_rebrand", Context.MODE_PRIVATE);
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        // An unset key reads as "", which falls to the default branch of setButtonBackground.
        String color_get = sharedPreferences.getString("defcolor", "");
        setButtonBackground(color_get);
        // Add listener for focus changes
        setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Fires only when the layout can take focus. The label is rewritten on every focus
                // gain, even if unchanged.
                if (hasFocus) {
                    zoomIn();
                    Prefs.putString("dashitam", "Configurações");
                } else {
                    zoomOut();
                }
            }
        });
    }

    /**
     * Shrinks from 1.0 to ZOOM_IN_SCALE in 200 ms around a pivot 20% in from the top-left corner.
     * For a 200 px tall tile the pivot is at y = 40, so the result spans from 8 to 168 px.
     */
    private void zoomIn() {
        // Create scale animation for zoom in


        ScaleAnimation scaleAnimation = new ScaleAnimation(
                1.0f, ZOOM_IN_SCALE,
                1.0f, ZOOM_IN_SCALE,
                Animation.RELATIVE_TO_SELF, 0.2f,
                Animation.RELATIVE_TO_SELF, 0.2f);
        // Without fill-after the tile would return to full size as soon as the 200 ms ended.
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setDuration(200);
        startAnimation(scaleAnimation);
    }

    /**
     * Grows from 0.8 to 1.0 over 300 ms with the same pivot. It always begins at 0.8, so a focus
     * loss during zoomIn jumps to that size first.
     */
    private void zoomOut() {
        // Create scale animation for zoom out
        ScaleAnimation scaleAnimation = new ScaleAnimation(
                ZOOM_IN_SCALE, ZOOM_OUT_SCALE,
                ZOOM_IN_SCALE, ZOOM_OUT_SCALE,
                Animation.RELATIVE_TO_SELF, 0.2f,
                Animation.RELATIVE_TO_SELF, 0.2f);
        // Keeps the ending 1.0 scale, the same as the tile's normal size.
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setDuration(300);
        startAnimation(scaleAnimation);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        SharedPreferences sharedPreferences1 = mContext.getSharedPreferences(
                "rtx_rebrand", Context.MODE_PRIVATE);
        sharedPreferences1.registerOnSharedPreferenceChangeListener(this);
        String color_get = sharedPreferences1.getString("defcolor", "");
        // Change the tint color
        setButtonBackground(color_get);
    }

    /**
     * Exact, case-sensitive lookup of seven names. "black" and every unrecognised name both yield
     * bg_a. For example, "mix" gives bg_g, while "MIX" falls to the default bg_a.
     */
    private void setButtonBackground(String colorName) {
        int imageResId;

        switch (colorName) {
            case "black":
                imageResId = R.drawable.aaaaaaaaaa_rtx_dash_button_bg_a;
                break;
            case "red":
                imageResId = R.drawable.aaaaaaaaaa_rtx_dash_button_bg_b;
                break;
            case "blue":
                imageResId = R.drawable.aaaaaaaaaa_rtx_dash_button_bg_c;
                break;
            case "green":
                imageResId = R.drawable.aaaaaaaaaa_rtx_dash_button_bg_d;
                break;
            case "yellow":
                imageResId = R.drawable.aaaaaaaaaa_rtx_dash_button_bg_e;
                break;
            case "purple":
                imageResId = R.drawable.aaaaaaaaaa_rtx_dash_button_bg_f;
                break;
            case "mix":
                imageResId = R.drawable.aaaaaaaaaa_rtx_dash_button_bg_g;
                break;
            default:
                // Handle unknown color string or provide a default image resource
                imageResId = R.drawable.aaaaaaaaaa_rtx_dash_button_bg_a;
                break;
        }

        // Check if a valid image resource ID was found
        if (imageResId != 0) {
            // Set the background image resource
            setBackgroundResource(imageResId);
        } else {
            // Handle case where no valid image resource ID was found
            setBackgroundResource(R.drawable.aaaaaaaaaa_rtx_def_color_a);
        }
    }
}
