/*
 * Home screen of the loaded playlist, with one button each for live TV, movies, series, settings
 * and changing playlist. Each button opens its screen by class name; live TV picks the TV or
 * mobile screen from the device type. Settings open for a result: when they report a change, the
 * words are shown again and, if the playlist changed, it is reloaded. PanelRefreshSupport runs
 * only while the screen is resumed.
 */
package com.milerix.ultra.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.milerix.ultra.R;
import com.milerix.ultra.apps.BaseActivity;
import com.milerix.ultra.helper.GetSharedInfo;
import com.milerix.ultra.helper.PreferenceHelper;
import com.milerix.ultra.models.WordModels;
import com.renvavo.niceibo.Setting.Prefs;

import site.dravebex.player.PanelRefreshSupport;

/**
 * The home screen of the loaded playlist: live TV, movies, series, settings and change playlist.
 * The screens are started by class name.
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code that ties the settings result back to onActivityResult.
     */
    private static final int SETTING_REQUEST = 100;
    private TextView txt_setting, btn_change_playlist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        txt_setting = findViewById(R.id.txt_setting);
        btn_change_playlist = findViewById(R.id.btn_change_playlist);
        int[] buttons = {R.id.btn_live, R.id.btn_movie, R.id.btn_series, R.id.btn_setting, R.id.btn_change_playlist};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }
        // The series and settings buttons write their own dash label; these three write theirs here.
        dashLabel(R.id.btn_live, "Canais");
        dashLabel(R.id.btn_movie, "Filmes");
        dashLabel(R.id.btn_change_playlist, "Trocar playlist");
        setWords();
        // Focus starts on live TV, which is also where a remote control begins.
        findViewById(R.id.btn_live).requestFocus();
    }

    /**
     * Stores the label under "dashitam" each time the button gains focus, so the value always
     * follows the focused button.
     */
    private void dashLabel(int id, String label) {
        findViewById(id).setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                Prefs.putString("dashitam", label);
            }
        });
    }

    private void setWords() {
        // The settings and change-playlist labels come from the word model, in the language saved
        // in the settings.
        WordModels wordModels = GetSharedInfo.getWordModel(this);
        txt_setting.setText(wordModels.getSettings());
        btn_change_playlist.setText(wordModels.getChange_playlist());
    }

    @Override
    protected void onResume() {
        super.onResume();
        PanelRefreshSupport.onResume(this);
    }

    @Override
    protected void onPause() {
        PanelRefreshSupport.onPause(this);
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_live) {
            // The mobile device type (settings) has its own live screen.
            open(GetSharedInfo.isTVDevice(this) ? "com.milerix.ultra.activities.LiveActivity"
                    : "com.milerix.ultra.activities.mobile.LiveMobileActivity");
        } else if (id == R.id.btn_movie) {
            open("com.milerix.ultra.activities.MovieActivity");
        } else if (id == R.id.btn_series) {
            open("com.milerix.ultra.activities.SeriesActivity");
        } else if (id == R.id.btn_setting) {
            // Opened for a result, so that the is_changed extra returns to onActivityResult.
            Intent intent = new Intent().setClassName(this, "com.milerix.ultra.activities.SettingActivity");
            startActivityForResult(intent, SETTING_REQUEST);
        } else if (id == R.id.btn_change_playlist) {
            Intent intent = new Intent().setClassName(this, "com.milerix.ultra.activities.ChangePlaylistActivity");
            // CLEAR_TOP together with finish() leaves the selector as the screen to return to,
            // with is_home true.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("is_home", true);
            startActivity(intent);
            finish();
        }
    }

    private void open(String activity) {
        startActivity(new Intent().setClassName(this, activity));
    }

    /**
     * Settings hand back is_changed: the words are shown again, and a playlist changed meanwhile is
     * loaded again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request, or a result without is_changed, leaves the screen as it is.
        if (requestCode != SETTING_REQUEST || data == null || !data.hasExtra("is_changed")) {
            return;
        }
        setWords();
        // A fresh PreferenceHelper reads the flag as the settings left it.
        if (new PreferenceHelper(this).getSharedPreferenceIsPlaylistChanged()) {
            loadPlaylist();
        }
    }
}
