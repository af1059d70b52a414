/*
 * Backdrop view that swaps its whole picture to match the "defcolor" entry in the "rtx_rebrand"
 * preferences. init registers the view as a change listener and applies the current value once;
 * after that each write to that file re-reads "defcolor" and calls setBackdrop again, so the
 * backdrop follows theme changes while the view stays registered.
 */
package com.renvavo.niceibo.ThemePackage;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

import site.dravebex.ibox.R;

public class mbackdropImageView extends ImageView implements SharedPreferences .OnSharedPreferenceChangeListener{


    private Context mContext;

    private SharedPreferences sharedPreferences;
    public mbackdropImageView(Context context) {
        super(context);
        mContext = context;
        init(context);
    }

    public mbackdropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(context);
    } public mbackdropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init(context);
    }

    private void init(Context context) {
        sharedPreferences = mContext.getSharedPreferences(
                "rtx_rebrand",
                Context.MODE_PRIVATE);
        // Registering before the first setBackdrop call means a write made right after construction
        // still updates the background.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        // A missing or empty "defcolor" reads as "", which setBackdrop maps to the black drawable.
        String color_get = sharedPreferences.getString("defcolor", "");
        setBackdrop(color_get);

    }

    public void setImageTintColor(int color) {
        // Applies the value as a SRC_ATOP colour filter over the current image; within this class
        // only the fallback branch of setBackdrop calls it.
        setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {

        // The changed key is ignored, so an unrelated write to the file sets the same drawable
        // again.
        String color = sharedPreferences.getString("defcolor", "");
        setBackdrop(color);

    }

    /**
     * Replaces the whole image: each colour name selects its own drawable, and unknown or empty
     * names get the "black" one.
     */
    private void setBackdrop(String colorName) {
        int colorResource;
        // Matching is exact, e.g. "purple" selects def_color_f while "Purple" falls to the default
        // def_color_a.
        switch (colorName) {
            case "black":
                colorResource = R.drawable.aaaaaaaaaa_rtx_def_color_a;
                break;
            case "red":
                colorResource = R.drawable.aaaaaaaaaa_rtx_def_color_b;
                break;
            case "blue":
                colorResource = R.drawable.aaaaaaaaaa_rtx_def_color_c;
                break;
            case "green":
                colorResource = R.drawable.aaaaaaaaaa_rtx_def_color_d;
                break;
            case "yellow":
                colorResource = R.drawable.aaaaaaaaaa_rtx_def_color_e;
                break;
            case "purple":
                colorResource = R.drawable.aaaaaaaaaa_rtx_def_color_f;
                break;
            case "mix":
                colorResource = R.drawable.aaaaaaaaaa_rtx_def_color_g;
                break;
            default:
                colorResource = R.drawable.aaaaaaaaaa_rtx_def_color_a;
                break;
        }
        if (colorResource != 0) {
            // The drawable is replaced rather than tinted, so each colour name needs its own
            // image.
            setImageResource(colorResource);
        } else {
            setImageTintColor(R.drawable.aaaaaaaaaa_rtx_def_color_a);
        }
    }
}
