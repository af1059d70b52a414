/*
 * Wraps one private SharedPreferences file with typed getters and setters, each supplying a
 * default when its key is absent. Some values are global. History, favourites and hidden
 * categories are stored per playlist under a key suffixed with user_id. The server, user name and
 * password setters recompute user_id from the stored credentials, which switches every
 * per-playlist list at once. Some writes use commit, which returns after the file is written;
 * others use apply, which updates memory at once and writes later.
 */
package com.milerix.ultra.helper;

import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.milerix.ultra.models.AppInfoModel;
import com.milerix.ultra.models.EpisodeModel;
import com.milerix.ultra.models.ResumeModel;
import com.milerix.ultra.utils.DravebexPlaylistGuard;
import com.milerix.ultra.utils.Utils;

import site.dravebex.player.ProfileSupport;

/**
 * The app's settings in the preferences file "PREF". The account is kept as JSON under
 * APP_INFO_MODEL, which other code also reads directly.
 */
public class PreferenceHelper {
    private static final String PREF = "PREF";
    private static final String APP_INFO_MODEL = "APP_INFO_MODEL";
    /**
     * Kept for the system service lookup in getSharedPreferenceDeviceType.
     */
    private final Context context;
    private final SharedPreferences sharedPreferences;

    public PreferenceHelper(Context context) {
        this.context = context;
        this.sharedPreferences = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public AppInfoModel getSharedPreferenceAppInfo() {
        // An absent key reads as empty and yields null, as does JSON that Gson cannot parse.
        // Callers must therefore handle null both for no account and for unreadable data.
        String raw = sharedPreferences.getString(APP_INFO_MODEL, "");
        if (raw.length() == 0) return null;
        try {
            return new Gson().fromJson(raw, AppInfoModel.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public void setSharedPreferenceAppInfo(AppInfoModel appInfoModel) {
        // The JSON comes from DravebexPlaylistGuard, which is given the preferences and a Gson
        // instance, rather than from serialising appInfoModel directly. commit writes it before
        // returning.
        String json = DravebexPlaylistGuard.toPersistentAppInfoJson(sharedPreferences, new Gson(), appInfoModel);
        sharedPreferences.edit().putString(APP_INFO_MODEL, json).commit();
    }

    public String getSharedPreferenceMacAddress() {
        return sharedPreferences.getString("mac_address", "");
    }

    public void setSharedPreferenceMacAddress(String mac_address) {
        sharedPreferences.edit().putString("mac_address", mac_address).commit();
    }

    public String getSharedPreferenceDeviceKey() {
        return sharedPreferences.getString("device_key", "");
    }

    /**
     * "amazon", "tv" or "mobile"; until chosen, "tv" on a television and "mobile" elsewhere.
     */
    public String getSharedPreferenceDeviceType() {
        // A stored choice wins. Otherwise the type is detected on every call and never saved, so
        // it follows the current UI mode.
        String type = sharedPreferences.getString("device_type", "");
        if (type.length() > 0) return type;
        UiModeManager manager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // A missing UiModeManager counts as not a TV, giving mobile. In TV mode,
        // Utils.IsAmazonDevice picks amazon or tv.
        boolean tv = manager != null && manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        return tv ? (Utils.IsAmazonDevice() ? "amazon" : "tv") : "mobile";
    }

    public void setSharedPreferenceDeviceType(String device_type) {
        sharedPreferences.edit().putString("device_type", device_type).apply();
    }

    public String getSharedPreferenceUsername() {
        return sharedPreferences.getString("user_name", "");
    }

    public void setSharedPreferenceUsername(String user_name) {
        // Each credential setter commits, then recomputes user_id from all three stored values.
        // Setting server, user and password one after another recomputes it three times, and only
        // the last result reflects all the new values.
        sharedPreferences.edit().putString("user_name", user_name).commit();
        setUserId();
    }

    public String getSharedPreferencePassword() {
        return sharedPreferences.getString("password", "");
    }

    public void setSharedPreferencePassword(String password) {
        sharedPreferences.edit().putString("password", password).commit();
        setUserId();
    }

    public String getSharedPreferenceServerUrl() {
        return sharedPreferences.getString("server_url", "");
    }

    public void setSharedPreferenceServerUrl(String server_url) {
        sharedPreferences.edit().putString("server_url", server_url).commit();
        setUserId();
    }

    /**
     * Sets user_id for the stored server and credentials: their Xtream URL, or the server URL
     * alone for an M3U playlist.
     */
    private void setUserId() {
        String server = getSharedPreferenceServerUrl();
        String user = getSharedPreferenceUsername();
        // A non-empty user name means Xtream: server S, user u and password p give the get.php URL
        // built from S, u and p. An empty user name uses S alone.
        setSharedPreferenceUserId(user.length() > 0 ? GetSharedInfo.getPlaylistUrl(server, user, getSharedPreferencePassword()) : server);
    }

    /**
     * user_id is the native id of the opened row's own address: the saved playlist row of url's
     * account (ProfileSupport identity), or url itself when no row has it.
     */
    public String setSharedPreferenceUserId(String url) {
        AppInfoModel info = getSharedPreferenceAppInfo();
        String identity = ProfileSupport.identityUrl(url);
        // Every row is checked with no early exit, so when several rows share an identity, the
        // last one supplies the URL.
        if (info != null && info.getResult() != null) for (AppInfoModel.UrlModel row : info.getResult()) {
            // Swapping in the row's own URL makes user_id depend on the stored form of the
            // address, not on how the caller spelled it, as long as both share an identity.
            if (ProfileSupport.identityUrl(row.getUrl()).equals(identity)) url = row.getUrl();
        }
        String user_id = Utils.getUserId(url);
        sharedPreferences.edit().putString("user_id", user_id).commit();
        return user_id;
    }

    public String getSharedPreferenceLanguageCode() {
        return sharedPreferences.getString("language_code", "");
    }

    public void setSharedPreferenceLanguageCode(String language_code) {
        sharedPreferences.edit().putString("language_code", language_code).apply();
    }

    public String getSharedPreferenceLiveStreamFormat() {
        return sharedPreferences.getString("live_stream_format", "ts");
    }

    public void setSharedPreferenceLiveStreamFormat(String live_stream_format) {
        sharedPreferences.edit().putString("live_stream_format", live_stream_format).apply();
    }

    public int getSharedPreferenceLiveOrder() {
        return sharedPreferences.getInt("live_order", 0);
    }

    public void setSharedPreferenceLiveOrder(int live_order) {
        sharedPreferences.edit().putInt("live_order", live_order).apply();
    }

    public int getSharedPreferenceUpdatePeriod() {
        return sharedPreferences.getInt("update_period", 0);
    }

    public void setSharedPreferenceUpdatePeriod(int update_period) {
        sharedPreferences.edit().putInt("update_period", update_period).apply();
    }

    public int getSharedPreferenceExternalPlayer() {
        return sharedPreferences.getInt("external_player", 0);
    }

    public void setSharedPreferenceExternalPlayer(int external_player) {
        sharedPreferences.edit().putInt("external_player", external_player).apply();
    }

    public int getSharedPreferenceTimeFormat() {
        return sharedPreferences.getInt("time_format", 0);
    }

    public void setSharedPreferenceTimeFormat(int time_format) {
        sharedPreferences.edit().putInt("time_format", time_format).apply();
    }

    public boolean getSharedPreferenceIsProtocol() {
        return sharedPreferences.getBoolean("is_protocol", false);
    }

    public void setSharedPreferenceIsProtocol(boolean is_protocol) {
        sharedPreferences.edit().putBoolean("is_protocol", is_protocol).apply();
    }

    public boolean getSharedPreferenceIsGrid() {
        return sharedPreferences.getBoolean("is_grid", true);
    }

    public void setSharedPreferenceIsGrid(boolean is_grid) {
        sharedPreferences.edit().putBoolean("is_grid", is_grid).apply();
    }

    public boolean getSharedPreferenceIsPlaylistChanged() {
        // Stored under is_changed, a key that does not match the method's name.
        return sharedPreferences.getBoolean("is_changed", false);
    }

    public void setSharedPreferenceIsPlaylistChanged(boolean is_changed) {
        sharedPreferences.edit().putBoolean("is_changed", is_changed).apply();
    }

    public int getSharedPreferencePlaylistPosition() {
        return sharedPreferences.getInt("playlist_position", 0);
    }

    public void setSharedPreferencePlaylistPosition(int playlist_position) {
        // Unlike most int settings here, this one is committed, so playlist_position is on disk
        // before the call returns.
        sharedPreferences.edit().putInt("playlist_position", playlist_position).commit();
    }

    /** Whether live and video playback show subtitles; on until turned off. */
    public boolean getSharedPreferenceSubtitleEnable() {
        return sharedPreferences.getBoolean("subtitle_enable", true);
    }

    public boolean getSharedPreferenceISM3U() {
        return sharedPreferences.getBoolean("is_m3u", false);
    }

    /**
     * The per-account lists below are stored as JSON under their name followed by user_id.
     */
    public List<ResumeModel> getSharedPreferenceSeriesResumeModel() {
        // Gson returns null for empty input, so a missing key becomes an empty list here rather
        // than an error.
        List<ResumeModel> list = new Gson().fromJson(sharedPreferences.getString("episode_resume_model" + getUserId(), ""),
                new TypeToken<List<ResumeModel>>() {}.getType());
        return list == null ? new ArrayList<>() : list;
    }

    public void setSharedPreferenceSeriesResumeModel(List<ResumeModel> resumeModels) {
        sharedPreferences.edit().putString("episode_resume_model" + getUserId(), new Gson().toJson(resumeModels)).apply();
    }

    /**
     * Writes the key that getSharedPreferenceRecentSeriesNames reads through getUserList, so the
     * two names must stay identical.
     */
    public void setSharedPreferenceRecentSeriesNames(List<String> names) {
        sharedPreferences.edit().putString("series_recent_models" + getUserId(), new Gson().toJson(names)).apply();
    }

    /**
     * Pairs the same way with getSharedPreferenceResumeModel; the list holds movie names, not
     * ResumeModel objects.
     */
    public void setSharedPreferenceResumeModel(List<String> names) {
        sharedPreferences.edit().putString("vod_resume_model" + getUserId(), new Gson().toJson(names)).apply();
    }

    /**
     * The episodes of the season being watched, handed from the season screen to the series player.
     */
    public List<EpisodeModel> getSharedPreferenceEpisodeModels() {
        // Not suffixed with user_id, so only one season's episodes are held at a time, whatever
        // the playlist.
        List<EpisodeModel> list = new Gson().fromJson(sharedPreferences.getString("episode_models", ""),
                new TypeToken<List<EpisodeModel>>() {}.getType());
        return list == null ? new ArrayList<>() : list;
    }

    public void setSharedPreferenceEpisodeModels(List<EpisodeModel> episodeModels) {
        // Committed, so the list is in the file by the time this call returns.
        sharedPreferences.edit().putString("episode_models", new Gson().toJson(episodeModels)).commit();
    }

    private String getUserId() {
        return sharedPreferences.getString("user_id", "");
    }

    public void setSharedPreferenceSubtitleEnable(boolean subtitle_enable) {
        sharedPreferences.edit().putBoolean("subtitle_enable", subtitle_enable).apply();
    }

    /*
     * Settings and history lists. The per-playlist lists are kept under their name followed by
     * user_id, as JSON arrays of names or category ids.
     */

    private List<String> getUserList(String name) {
        // An empty string is caught before Gson, and a null result is replaced too, so callers
        // always get a list they can edit and pass back.
        String raw = sharedPreferences.getString(name + sharedPreferences.getString("user_id", ""), "");
        List<String> list = raw.length() == 0 ? null
                : new Gson().fromJson(raw, new TypeToken<List<String>>() {}.getType());
        return list == null ? new ArrayList<>() : list;
    }

    private void setUserList(String name, List<String> list) {
        // Written with apply, so a following getUserList sees the new list at once, even before it
        // reaches disk.
        sharedPreferences.edit().putString(name + sharedPreferences.getString("user_id", ""), new Gson().toJson(list)).apply();
    }

    /** Names of the movies with a saved position. */
    public List<String> getSharedPreferenceResumeModel() {
        return getUserList("vod_resume_model");
    }

    public List<String> getSharedPreferenceRecentSeriesNames() {
        return getUserList("series_recent_models");
    }

    /**
     * Indexed by category_type; a value outside 0 to 2 throws ArrayIndexOutOfBoundsException in
     * both accessors.
     */
    private static final String[] INVISIBLE_CATEGORIES = {"invisible_live_categories", "invisible_vod_categories",
            "invisible_series_categories"};

    /** Ids of the hidden categories; category_type 0 live, 1 movies, 2 series. */
    public List<String> getSharedPreferenceInvisibleCategories(int category_type) {
        return getUserList(INVISIBLE_CATEGORIES[category_type]);
    }

    public void setSharedPreferenceInvisibleCategories(int category_type, List<String> category_ids) {
        setUserList(INVISIBLE_CATEGORIES[category_type], category_ids);
    }

    /**
     * Names of the active playlist's favourite or locked items: list is live_fav_names,
     * live_lock_names, vod_fav_names or series_fav_names.
     */
    public List<String> getSharedPreferenceNames(String list) {
        return getUserList(list);
    }

    /** Puts the name in the list (on) or takes it out. */
    public void setSharedPreferenceName(String list, String name, boolean on) {
        List<String> names = getUserList(list);
        // Removing first keeps the name from appearing twice. From [a, b], turning a on gives [b,
        // a], and turning it off gives [b]. If a name was already stored twice, only its first
        // copy is removed.
        names.remove(name);
        if (on) names.add(name);
        setUserList(list, names);
    }

    /** Whether a locked item asks the parental PIN before it plays; on until turned off. */
    public boolean getSharedPreferenceParentControl() {
        return sharedPreferences.getBoolean("parent_control", true);
    }

    public void setSharedPreferenceParentControl(boolean parent_control) {
        sharedPreferences.edit().putBoolean("parent_control", parent_control).apply();
    }

    /** The parental PIN of the built-in lock, "0000" until changed. */
    public String getSharedPreferenceParentPassword() {
        // ParentControlDlgFragment and LockDialog both compare entered PINs against this value.
        return sharedPreferences.getString("parent_password", "0000");
    }

    public void setSharedPreferenceParentPassword(String password) {
        // apply updates the in-memory value at once, so the next getSharedPreferenceParentPassword
        // returns the new PIN.
        sharedPreferences.edit().putString("parent_password", password).apply();
    }

    /** Subtitle text size: 0 small, 1 medium, 2 large. */
    public int getSharedPreferenceSubtitleSize() {
        // The default of 1 is the middle size. SubtitleSettingDlgFragment uses the stored value
        // directly as the checked index.
        return sharedPreferences.getInt("subtitle_size", 1);
    }

    public void setSharedPreferenceSubtitleSize(int size) {
        sharedPreferences.edit().putInt("subtitle_size", size).apply();
    }
}
