/*
 * Static helpers that derive values from PreferenceHelper: the device class, the chosen language
 * and its word table, and the Xtream URLs built from the server and credentials. Each call makes a
 * new PreferenceHelper, and the language helpers parse the stored account JSON again each time.
 */
package com.milerix.ultra.helper;

import android.content.Context;

import com.milerix.ultra.models.AppInfoModel;
import com.milerix.ultra.models.LanguageModel;
import com.milerix.ultra.models.WordModels;

import java.util.List;

public class GetSharedInfo {

    public static boolean isTVDevice(Context context) {
        // Every stored or detected type other than mobile, such as tv or amazon, counts as a TV.
        return !"mobile".equals(new PreferenceHelper(context).getSharedPreferenceDeviceType());
    }

    /**
     * Index of the chosen language among the account's languages; 0 when none is chosen or known.
     */
    public static int getLanguagePosition(Context context) {
        PreferenceHelper preferenceHelper = new PreferenceHelper(context);
        AppInfoModel appInfoModel = preferenceHelper.getSharedPreferenceAppInfo();
        String code = preferenceHelper.getSharedPreferenceLanguageCode();
        if (appInfoModel == null || appInfoModel.getLanguageModels() == null) return 0;
        List<LanguageModel> languages = appInfoModel.getLanguageModels();
        for (int i = 0; i < languages.size(); i++) {
            // The stored code defaults to a non-null value, so calling equals on it cannot throw.
            // With duplicate codes, the first match wins.
            if (code.equals(languages.get(i).getCode())) return i;
        }
        return 0;
    }

    public static WordModels getWordModel(Context context) {
        AppInfoModel appInfoModel = new PreferenceHelper(context).getSharedPreferenceAppInfo();
        if (appInfoModel != null && appInfoModel.getLanguageModels() != null
                && !appInfoModel.getLanguageModels().isEmpty()) {
            // The list was checked as non-empty, so the fallback position 0 is always in range.
            WordModels words = appInfoModel.getLanguageModels().get(getLanguagePosition(context)).getWords();
            if (words != null) return words;
        }
        return new WordModels();
    }

    /**
     * The Xtream M3U URL, in exactly this parameter order (the panel rows are compared with it).
     */
    public static String getPlaylistUrl(String server_url, String user_name, String password) {
        return server_url + "/get.php?username=" + user_name + "&password=" + password + "&output=ts&type=m3u_plus";
    }

    /**
     * The Xtream address of a series episode.
     */
    public static String getEpisodeUrl(String server_url, String user_name, String password, String episode_id,
                                       String container_extension) {
        // With episode_id 42 and extension mkv, the path ends in /series/user/password/42.mkv.
        return server_url + "/series/" + user_name + "/" + password + "/" + episode_id + "." + container_extension;
    }
}
