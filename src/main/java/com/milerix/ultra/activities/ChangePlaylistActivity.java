/*
 * Shows the account's saved playlists and opens the one chosen. The list is rebuilt from the
 * stored AppInfoModel by changePlaylistView; a click goes through PanelRefreshSupport first and
 * otherwise reaches dravebexRefreshOriginalConnect. That method stores the row's position, derives
 * the server, username and password, and starts loadPlaylist, whose result comes back through
 * doNextTask. dravebexProfileLoading blocks new clicks from the start of an open until doNextTask.
 * Right after an add, one-shot preference flags make the active playlist open on its own, and they
 * can hide a single not-working dialog.
 */
package com.milerix.ultra.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.milerix.ultra.R;
import com.milerix.ultra.apps.BaseActivity;
import com.milerix.ultra.dlgfragment.AddPlaylistDlgFragment;
import com.milerix.ultra.helper.PreferenceHelper;
import com.milerix.ultra.models.AppInfoModel;
import com.milerix.ultra.remote.GetDataRequest;
import com.milerix.ultra.utils.DravebexPlaylistGuard;
import com.milerix.ultra.utils.Utils;
import com.renvavo.niceibo.activity.aaaaaaaaaaLogin;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import site.dravebex.player.AdapterAndroid;
import site.dravebex.player.PanelRefreshSupport;
import site.dravebex.player.ProfileSupport;

/**
 * The playlist selector: lists the saved playlists; a click opens one, a long click selects one
 * for the edit and delete buttons, and the add button opens the login.
 */
public class ChangePlaylistActivity extends BaseActivity implements GetDataRequest.OnGetResponseListener {
    public boolean is_home;
    public AppInfoModel.UrlModel selectedModel;
    /**
     * The same list object is set as appInfoModel's result, so removing a row here also changes
     * the model that is then saved.
     */
    public List<AppInfoModel.UrlModel> urlModelList = new ArrayList<>();
    /**
     * True while a chosen playlist is being opened; the panel refresh holds clicks meanwhile.
     */
    public boolean dravebexProfileLoading;
    /**
     * Set for the open of a playlist just added: a failed load then leaves out the not-working
     * dialog, once.
     */
    boolean dravebexSuppressNotWorking;
    PreferenceHelper preferenceHelper;
    AppInfoModel appInfoModel;
    ListView playlist_list;
    ArrayAdapter<String> playlistAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_playlist);
        is_home = getIntent().getBooleanExtra("is_home", false);
        preferenceHelper = new PreferenceHelper(this);
        playlist_list = findViewById(R.id.playlist_list);
        // The single-choice row layout lets setItemChecked show which row the long click selected.
        playlistAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, new ArrayList<String>());
        playlist_list.setAdapter(playlistAdapter);
        playlist_list.setOnItemClickListener((parent, view, position, id) -> {
            AppInfoModel.UrlModel model = urlModelList.get(position);
            // A click is ignored while another open is running, or when the panel refresh takes it
            // over itself.
            if (dravebexProfileLoading || PanelRefreshSupport.connect(this, position, model)) return;
            dravebexRefreshOriginalConnect(position, model, 0);
        });
        playlist_list.setOnItemLongClickListener((parent, view, position, id) -> {
            selectedModel = urlModelList.get(position);
            playlist_list.setItemChecked(position, true);
            return true;
        });
        findViewById(R.id.btn_add).setOnClickListener(v -> startActivity(new Intent(this, aaaaaaaaaaLogin.class)));
        findViewById(R.id.btn_edit).setOnClickListener(v -> {
            if (selectedModel == null) return;
            // The dialog gets the index of the selected row; once it closes, the list is reloaded
            // from storage.
            AddPlaylistDlgFragment.newInstance(this, urlModelList.indexOf(selectedModel), (model, changed) -> changePlaylistView())
                    .show(getSupportFragmentManager(), "fragment_add");
        });
        findViewById(R.id.btn_delete).setOnClickListener(v -> {
            if (selectedModel != null) AdapterAndroid.deleteProfile(this, selectedModel);
        });
        changePlaylistView();
        // The one-shot flags the login and AdapterAndroid commit after an add: the playlist just
        // added (the active one) opens by itself, once.
        SharedPreferences prefs = getSharedPreferences("PREF", MODE_PRIVATE);
        // The auto-open needs both flags and at least one row; otherwise the screen just shows the
        // list.
        boolean open = prefs.getBoolean("dravebex_auto_open_after_add", false)
                && prefs.getBoolean("dravebex_allow_one_playlist_after_add", false) && !urlModelList.isEmpty();
        // The not-working dialog is suppressed only when this open really happens.
        dravebexSuppressNotWorking = open && prefs.getBoolean("dravebex_suppress_not_working_once", false);
        // All three flags are removed together and at once, so a later return to this screen does
        // not open the playlist again.
        prefs.edit().remove("dravebex_auto_open_after_add").remove("dravebex_suppress_not_working_once")
                .remove("dravebex_allow_one_playlist_after_add").commit();
        if (open) {
            // The position comes from what ProfileSupport stored for the active playlist.
            int position = ProfileSupport.position(prefs, appInfoModel);
            dravebexRefreshOriginalConnect(position, urlModelList.get(position), 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PanelRefreshSupport.onResume(this);
    }

    @Override
    protected void onPause() {
        // The panel refresh pauses before the activity does, mirroring onResume, which starts it
        // after.
        PanelRefreshSupport.onPause(this);
        super.onPause();
    }

    /**
     * Reloads the saved playlists into the list.
     */
    private void changePlaylistView() {
        // A missing stored account becomes an empty AppInfoModel, so the list and the model are
        // never null.
        appInfoModel = preferenceHelper.getSharedPreferenceAppInfo();
        if (appInfoModel == null) appInfoModel = new AppInfoModel();
        urlModelList = appInfoModel.getResult() == null ? new ArrayList<>() : appInfoModel.getResult();
        appInfoModel.setResult(urlModelList);
        // A selection that no longer exists after a reload is cleared, so edit and delete cannot
        // act on a vanished row.
        if (!urlModelList.contains(selectedModel)) selectedModel = null;
        playlistAdapter.clear();
        for (AppInfoModel.UrlModel model : urlModelList) playlistAdapter.add(model.getName());
        // The checked mark is cleared, but selectedModel stays when it still exists.
        playlist_list.clearChoices();
    }

    /**
     * Opens the chosen playlist: its profile state becomes the live one and its position is kept;
     * the catalogue load then reports through doNextTask.
     */
    private void dravebexRefreshOriginalConnect(int position, AppInfoModel.UrlModel model, int attempt) {
        // Cleared again in doNextTask; until then, clicks on the list are ignored.
        dravebexProfileLoading = true;
        ProfileSupport.begin(this, model);
        // The position is stored both with the profile state and in the preference helper.
        ProfileSupport.remember(getSharedPreferences("PREF", MODE_PRIVATE), appInfoModel, position);
        preferenceHelper.setSharedPreferencePlaylistPosition(position);
        // The account of the row: an Xtream get.php address gives server, username and password;
        // an M3U profile (is_m3u, restored by ProfileSupport.begin) or any other address is a file.
        String url = model.getUrl();
        Uri uri = Uri.parse(url);
        // Example: an address ending in /get.php?username=u&password=p, on a profile that is not
        // M3U, counts as Xtream. A get.php path without a username, or any M3U profile, is used as
        // a plain file.
        boolean xtream = !getSharedPreferences("PREF", MODE_PRIVATE).getBoolean("is_m3u", false) && uri.getPath() != null && uri.getPath().endsWith("/get.php") && uri.getQueryParameter("username") != null;
        // For Xtream, the server is everything before the first "/get.php", and the username and
        // password come from the query. Otherwise the whole address is the server, with empty
        // credentials.
        preferenceHelper.setSharedPreferenceServerUrl(xtream ? url.substring(0, url.indexOf("/get.php")) : url);
        preferenceHelper.setSharedPreferenceUsername(xtream ? uri.getQueryParameter("username") : "");
        preferenceHelper.setSharedPreferencePassword(xtream ? uri.getQueryParameter("password") : "");
        loadPlaylist();
    }

    @Override
    public void doNextTask(boolean success) {
        // The loading flag is cleared first, so the list accepts clicks again even if the later
        // steps fail.
        dravebexProfileLoading = false;
        ProfileSupport.finish(this, success);
        super.doNextTask(success);
        // Reset only after super.doNextTask has run, so the suppression covers this single load
        // and no later one.
        dravebexSuppressNotWorking = false;
    }

    @Override
    public void dravebexOpenOriginal_doNextTask(boolean success) {
        // Success always goes on. A failure goes on only when the one-time suppression is not set.
        if (success || !dravebexSuppressNotWorking) super.dravebexOpenOriginal_doNextTask(success);
    }

    @Override
    public void OnGetResponseResult(JSONObject response, int request_code) {
        // Only a reply to request 2000 with a true status removes the selected row; anything else
        // leaves the list unchanged.
        if (request_code != 2000 || response == null || !response.optBoolean("status")) return;
        urlModelList.remove(selectedModel);
        selectedModel = null;
        appInfoModel.setResult(urlModelList);
        // The deletion is marked as a manual edit before the shortened account is saved to
        // preferences and to the file.
        DravebexPlaylistGuard.markManualPlaylistEdit(this);
        preferenceHelper.setSharedPreferenceAppInfo(appInfoModel);
        Utils.saveToFile(appInfoModel);
        playlistAdapter.clear();
        for (AppInfoModel.UrlModel model : urlModelList) playlistAdapter.add(model.getName());
        playlist_list.clearChoices();
    }
}
