/*
 * Dashboard icon view whose colour filter and picture follow the "rtx_rebrand" preferences.
 * Construction registers it as a change listener and applies the "defcolor" tint, but the picture
 * is set only when a preference in that file changes. Each change re-reads "defcolor" and
 * "dashitam", re-tints, and swaps the drawable with a bounce. All instances read the same
 * "dashitam" key, so every registered instance shows the same icon after a change.
 */
package com.renvavo.niceibo.ThemePackage;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.renvavo.niceibo.mURL;

import site.dravebex.ibox.R;

/**
 * Unified dashboard item icon: one drawable set, colour filter follows defcolor.
 */
public class mDashImageView extends ImageView implements SharedPreferences.OnSharedPreferenceChangeListener {

    private Context mContext;
    private SharedPreferences sharedPreferences;

    public mDashImageView(Context context) {
        super(context);
        mContext = context;
        init(context);
    }

    public mDashImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(context);
    }

    public mDashImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init(context);
    }

    private void init(Context context) {
        sharedPreferences = mContext.getSharedPreferences("rtx_rebrand", Context.MODE_PRIVATE);
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        // A missing or empty "defcolor" falls to the default branch of settint, giving
        // mURL.color_a.
        String color_get = sharedPreferences.getString("defcolor", "");
        settint(color_get);
    }

    public void setImageTintColor(int color) {
        // SRC_ATOP paints the colour only where the drawable is opaque, so the icon keeps its
        // shape while taking the theme colour.
        setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The changed key is not checked: a write to any key in "rtx_rebrand" re-applies both the
        // tint and the icon.
        String dashItem = sharedPreferences.getString("dashitam", "");
        String color = sharedPreferences.getString("defcolor", "");
        settint(color);
        int imageResId = 0;
        // Labels match exactly, case and accents included; e.g. "Séries" picks the series icon,
        // while "series" or an empty value gets the fun logo.
        switch (dashItem) {
            case "Conta":
                imageResId = R.drawable.ic_aaaaaaaaaa_dash_useraccount;
                break;
            case "SAIR":
                imageResId = R.drawable.ic_aaaaaaaaaa_dash_exit;
                break;
            case "Filmes":
                imageResId = R.drawable.ic_aaaaaaaaaa_dash_movie;
                break;
            case "Trocar playlist":
                imageResId = R.drawable.ic_aaaaaaaaaa_dash_playlist;
                break;
            case "Recarregar":
                imageResId = R.drawable.ic_aaaaaaaaaa_dash_reload;
                break;
            case "Séries":
                imageResId = R.drawable.ic_aaaaaaaaaa_dash_series;
                break;
            case "Configurações":
                imageResId = R.drawable.ic_aaaaaaaaaa_dash_settings;
                break;
            case "Canais":
                imageResId = R.drawable.ic_aaaaaaaaaa_dash_tv;
                break;
            default:
                imageResId = R.drawable.ic_aaaaaaaaaa_rtx_fun_logo;
                break;
        }
        if (imageResId != 0) {
            setImageResourceWithAnimation(imageResId);
        }
    }

    private void setImageResourceWithAnimation(int imageResId) {
        Animation bounceAnimation = AnimationUtils.loadAnimation(mContext, R.anim.bounce_animation);
        // The bounce runs only when a drawable is already shown, so the first icon on an empty
        // view appears without animation; the new resource is set right after the animation
        // starts.
        if (getDrawable() != null) {
            startAnimation(bounceAnimation);
        }
        setImageResource(imageResId);
    }

    private void settint(String colorName) {
        int colorResource;
        switch (colorName) {
            case "black":
                colorResource = mURL.color_a;
                break;
            case "red":
                colorResource = mURL.color_b;
                break;
            case "blue":
                colorResource = mURL.color_c;
                break;
            case "green":
                colorResource = mURL.color_d;
                break;
            case "yellow":
                colorResource = mURL.color_e;
                break;
            case "purple":
                colorResource = mURL.color_f;
                break;
            case "mix":
                colorResource = mURL.color_g;
                break;
            default:
                colorResource = mURL.color_a;
                break;
        }
        // A zero constant is replaced by color_a, so a filter is applied on every call.
        if (colorResource != 0) {
            setImageTintColor(colorResource);
        } else {
            setImageTintColor(mURL.color_a);
        }
    }
}
