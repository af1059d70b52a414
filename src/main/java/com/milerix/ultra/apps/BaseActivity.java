/*
 * Loads the active account's catalogue of live channels, movies, series and episodes off the UI
 * thread, stores it and reports success or failure. loadPlaylist picks the path: an M3U file is
 * parsed on a worker thread, while an Xtream account first waits for its base URL and then a
 * worker reads the player API. Both paths end in deliver, which returns to the UI thread,
 * reapplies saved favourites and locks by name, saves everything through RealmController and calls
 * doNextTask. loadPlaylist sets the user, password and user_id fields, and the later steps read
 * them.
 */
package com.milerix.ultra.apps;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.milerix.ultra.activities.HomeActivity;
import com.milerix.ultra.dlgfragment.NoConnectionDlgFragment;
import com.milerix.ultra.helper.GetSharedInfo;
import com.milerix.ultra.helper.PreferenceHelper;
import com.milerix.ultra.helper.RealmController;
import com.milerix.ultra.models.EPGChannel;
import com.milerix.ultra.models.EpisodeModel;
import com.milerix.ultra.models.MovieModel;
import com.milerix.ultra.models.SeriesModel;
import com.milerix.ultra.net.LoadM3UItemsCommand;
import com.milerix.ultra.utils.DravebexCategoryTitleNormalizer;
import com.milerix.ultra.utils.DravebexHttpSafe;

import io.realm.Realm;
import iptv.m3u.parser.M3UItem;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import site.dravebex.player.OpenStateBridge;
import site.dravebex.player.PanelAuthenticationSupport;

/**
 * Base of the catalogue screens: loadPlaylist() loads the active playlist (PREF server_url,
 * user_name, password, is_m3u) into the catalogue and reports the result through
 * doNextTask(boolean): the home screen on success, the no-connection dialog on failure.
 */
public class BaseActivity extends FragmentActivity {
    /**
     * onStop sets this flag; onStart and loadPlaylist clear it. It marks that the screen is not
     * visible.
     */
    public boolean is_stop;
    public String user;
    public String password;
    /**
     * The key setSharedPreferenceUserId returns for the active playlist URL; loadM3U stores the
     * download date under LastM3uDate plus this key.
     */
    public String user_id;
    public Realm realm;

    /**
     * An Xtream account first has its base URL resolved (PanelAuthenticationSupport, which calls
     * back dravebexResolvedAuthentication); an M3U playlist is read through LoadM3UItemsCommand.
     */
    public void loadPlaylist() {
        PreferenceHelper preferenceHelper = new PreferenceHelper(this);
        SharedPreferences prefs = getSharedPreferences("PREF", MODE_PRIVATE);
        String server = preferenceHelper.getSharedPreferenceServerUrl();
        user = preferenceHelper.getSharedPreferenceUsername();
        password = preferenceHelper.getSharedPreferencePassword();
        // An empty user name also selects M3U. For example, a saved server with user "" gives m3u
        // true, and the server URL is read as the playlist as is.
        boolean m3u = prefs.getBoolean("is_m3u", false) || user.isEmpty();
        String url = m3u ? server : GetSharedInfo.getPlaylistUrl(server, user, password);
        // This must run after url is chosen, because the id is derived from that URL.
        user_id = preferenceHelper.setSharedPreferenceUserId(url);
        realm = RealmController.with().realm;
        // A load asked for before onStart (such as from onActivityResult) is not a stopped one.
        is_stop = false;
        if (m3u) {
            // Its series' episodes then play from their own addresses (SeriesActivity, DravebexModernBridge).
            prefs.edit().putBoolean("is_m3u", true).commit();
            // Download and parsing run off the UI thread. Any exception, including a parse error,
            // leaves catalogue null, which is reported as a failure.
            new Thread(() -> {
                Catalogue catalogue = null;
                try {
                    catalogue = loadM3U(url);
                } catch (Exception ignored) {
                }
                deliver(catalogue);
            }, "PlaylistLoad").start();
        } else {
            PanelAuthenticationSupport.start(this, url, user, password, user_id);
        }
    }

    /**
     * The resolved base URL of the account being loaded; null when it could not be resolved.
     */
    public void dravebexResolvedAuthentication(String originalUrl, String baseUrl) {
        // Without a resolved base URL, failure is reported at once and no network read is made.
        if (baseUrl == null || baseUrl.isEmpty()) {
            doNextTask(false);
            return;
        }
        // The credentials are copied into locals before the thread starts, so a later loadPlaylist
        // that reassigns the fields cannot change this load.
        String account_user = user;
        String account_password = password;
        // The live stream extension is read here on the UI thread and is used to build every
        // channel URL.
        String format = new PreferenceHelper(this).getSharedPreferenceLiveStreamFormat();
        new Thread(() -> {
            Catalogue catalogue = null;
            try {
                catalogue = loadXtream(baseUrl, account_user, account_password, format);
            } catch (Exception ignored) {
            }
            deliver(catalogue);
        }, "PlaylistLoad").start();
    }

    private void deliver(Catalogue catalogue) {
        runOnUiThread(() -> {
            // A result that arrives after the screen closed is dropped: nothing is saved and
            // doNextTask is not called.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (catalogue != null) {
                // The playlist's favourites and locks are kept by name under <list> + user_id.
                PreferenceHelper preferenceHelper = new PreferenceHelper(this);
                List<String> live_favs = preferenceHelper.getSharedPreferenceNames("live_fav_names");
                List<String> live_locks = preferenceHelper.getSharedPreferenceNames("live_lock_names");
                for (EPGChannel channel : catalogue.channels) {
                    // Matching uses the exact name, so a renamed channel loses its marks and
                    // channels with the same name share them.
                    channel.setIs_favorite(live_favs.contains(channel.getName()));
                    channel.setIs_locked(live_locks.contains(channel.getName()));
                }
                List<String> vod_favs = preferenceHelper.getSharedPreferenceNames("vod_fav_names");
                for (MovieModel movie : catalogue.movies) movie.setIs_favorite(vod_favs.contains(movie.getName()));
                List<String> series_favs = preferenceHelper.getSharedPreferenceNames("series_fav_names");
                for (SeriesModel model : catalogue.series) model.setIs_favorite(series_favs.contains(model.getName()));
                RealmController controller = RealmController.with();
                // Saving starts only after every flag is set, so the stored items carry those
                // flags.
                controller.saveLiveChannels(catalogue.channels);
                controller.saveMovies(catalogue.movies);
                controller.saveSeries(catalogue.series);
                controller.saveEpisodes(catalogue.episodes);
                // The changed flag is cleared only on success, so after a failure the playlist
                // still counts as changed.
                preferenceHelper.setSharedPreferenceIsPlaylistChanged(false);
            }
            // This runs on the UI thread for both outcomes; a null catalogue means failure.
            doNextTask(catalogue != null);
        });
    }

    /**
     * Holds one load's results. Only M3U loading fills episodes, so an Xtream load leaves that
     * list empty.
     */
    private static final class Catalogue {
        final List<EPGChannel> channels = new ArrayList<>();
        final List<MovieModel> movies = new ArrayList<>();
        final List<SeriesModel> series = new ArrayList<>();
        final List<EpisodeModel> episodes = new ArrayList<>();
    }

    /**
     * Reads the account through player_api.php: null when the provider refuses it, else its
     * categories, live streams, movies and series.
     */
    private static Catalogue loadXtream(String base, String user, String password, String format) throws Exception {
        // The credentials are URL-encoded for the query. A password "a&b", for example, is sent as
        // "a%26b", so it cannot split the parameter.
        String api = base + "/player_api.php?username=" + URLEncoder.encode(user, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8");
        JSONObject user_info = new JSONObject(DravebexHttpSafe.get(api)).optJSONObject("user_info");
        // The account is accepted when auth is 1 or status is "active" in any letter case; a
        // missing user_info object refuses it.
        if (user_info == null || !(user_info.optInt("auth") == 1 || "active".equalsIgnoreCase(user_info.optString("status")))) {
            return null;
        }
        Catalogue catalogue = new Catalogue();
        // Each category list is fetched before its streams, so every item gets its category name
        // in the same pass.
        Map<String, String> live = categories(api, "get_live_categories");
        JSONArray streams = new JSONArray(DravebexHttpSafe.get(api + "&action=get_live_streams"));
        for (int i = 0; i < streams.length(); i++) {
            JSONObject item = streams.getJSONObject(i);
            EPGChannel channel = new EPGChannel();
            channel.setStream_id(item.optString("stream_id"));
            channel.setName(item.optString("name"));
            channel.setStream_icon(item.optString("stream_icon"));
            channel.setEpg_channel_id(item.optString("epg_channel_id"));
            channel.setCategory_id(item.optString("category_id"));
            channel.setCategory_name(name(live, item.optString("category_id")));
            // For example, base B, user u, password p, stream id 12 and format ts give
            // B/live/u/p/12.ts.
            channel.setUrl(base + "/live/" + user + "/" + password + "/" + channel.getStream_id() + "." + format);
            catalogue.channels.add(channel);
        }
        Map<String, String> vod = categories(api, "get_vod_categories");
        streams = new JSONArray(DravebexHttpSafe.get(api + "&action=get_vod_streams"));
        for (int i = 0; i < streams.length(); i++) {
            JSONObject item = streams.getJSONObject(i);
            MovieModel movie = new MovieModel();
            movie.setStream_id(item.optString("stream_id"));
            movie.setName(item.optString("name"));
            movie.setStream_icon(item.optString("stream_icon"));
            movie.setCategory_id(item.optString("category_id"));
            movie.setCategory_name(name(vod, item.optString("category_id")));
            movie.setContainer_extension(item.optString("container_extension"));
            movie.setTmdb(item.optString("tmdb"));
            // Built the same way, but ending with the movie's own container_extension instead of
            // the live format.
            movie.setUrl(base + "/movie/" + user + "/" + password + "/" + movie.getStream_id() + "."
                    + movie.getContainer_extension());
            catalogue.movies.add(movie);
        }
        Map<String, String> series = categories(api, "get_series_categories");
        streams = new JSONArray(DravebexHttpSafe.get(api + "&action=get_series"));
        for (int i = 0; i < streams.length(); i++) {
            JSONObject item = streams.getJSONObject(i);
            SeriesModel model = new SeriesModel();
            model.setSeries_id(item.optString("series_id"));
            model.setName(item.optString("name"));
            model.setCover(item.optString("cover"));
            model.setCategory_id(item.optString("category_id"));
            model.setCategory_name(name(series, item.optString("category_id")));
            catalogue.series.add(model);
        }
        return catalogue;
    }

    private static Map<String, String> categories(String api, String action) throws Exception {
        Map<String, String> names = new HashMap<>();
        // When a category_id appears twice, the name read last is kept.
        JSONArray list = new JSONArray(DravebexHttpSafe.get(api + "&action=" + action));
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            names.put(item.optString("category_id"), item.optString("category_name"));
        }
        return names;
    }

    private static String name(Map<String, String> categories, String category_id) {
        String name = categories.get(category_id);
        // An id missing from the map is turned into an empty name before normalizing, so the
        // normalizer never receives null.
        return DravebexCategoryTitleNormalizer.normalize(name == null ? "" : name);
    }

    /**
     * Matches an "SxxEyy" tail: optional spaces, S or s with 1 to 9 digits, optional spaces, E or
     * e with digits, then anything to the end. For example, "Show S02E05 HD" matches from the
     * space before S, giving title "Show", season 2 and episode "05".
     */
    private static final Pattern EPISODE = Pattern.compile("\\s*[Ss](\\d{1,9})\\s*[Ee](\\d+).*$");

    /**
     * Reads the M3U (downloaded at most once a day, then LastM3uDate is set): "/movie/" and
     * "/series/" stream URLs are movies and series episodes, the rest live channels. Episodes are
     * gathered into one series per group and title without its "SxxEyy" part, and kept with it
     * under that season and episode number.
     */
    private Catalogue loadM3U(String url) throws Exception {
        List<M3UItem> items = new LoadM3UItemsCommand(url, null).execute();
        // The date is stored as soon as the items are fetched, before any parsing. commit writes
        // it synchronously.
        getSharedPreferences("PREF", MODE_PRIVATE).edit()
                .putString("LastM3uDate" + user_id, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()))
                .commit();
        Catalogue catalogue = new Catalogue();
        // Keyed by group and title joined with a newline, in first-seen order, so the same title
        // in two groups gives two separate series.
        Map<String, SeriesModel> series = new LinkedHashMap<>();
        for (M3UItem item : items) {
            String group = item.getGroupTitle();
            String category = DravebexCategoryTitleNormalizer.normalize(group);
            String stream = item.getUrl();
            // The URL path decides the kind. "/movie/" is tested first, so a URL that contains
            // both markers becomes a movie.
            if (stream.contains("/movie/")) {
                MovieModel movie = new MovieModel();
                movie.setStream_id(stream);
                movie.setName(item.getName());
                movie.setStream_icon(item.getTvgLogo());
                movie.setCategory_id(group);
                movie.setCategory_name(category);
                movie.setUrl(stream);
                catalogue.movies.add(movie);
            } else if (stream.contains("/series/")) {
                Matcher numbers = EPISODE.matcher(item.getName());
                boolean numbered = numbers.find();
                // Without a match the whole name becomes the title, and the episode is put in
                // season 1 with no episode number.
                String title = numbered ? item.getName().substring(0, numbers.start()) : item.getName();
                if (!series.containsKey(group + "\n" + title)) {
                    SeriesModel model = new SeriesModel();
                    model.setSeries_id(group + "\n" + title);
                    model.setName(title);
                    // The cover comes from the first episode seen for that series.
                    model.setCover(item.getTvgLogo());
                    model.setCategory_id(group);
                    model.setCategory_name(category);
                    series.put(group + "\n" + title, model);
                }
                EpisodeModel episode = new EpisodeModel();
                episode.setSeries_id(group + "\n" + title);
                // The stream URL serves as the episode id, just as it serves as the stream id of
                // M3U movies and channels.
                episode.setId(stream);
                episode.setTitle(item.getName());
                episode.setUrl(stream);
                // group(1) has at most 9 digits, so parseInt cannot overflow.
                episode.setSeason(numbered ? Integer.parseInt(numbers.group(1)) : 1);
                episode.setEpisode_num(numbered ? numbers.group(2) : "");
                catalogue.episodes.add(episode);
            } else {
                EPGChannel channel = new EPGChannel();
                channel.setStream_id(stream);
                channel.setName(item.getName());
                channel.setStream_icon(item.getTvgLogo());
                channel.setEpg_channel_id(item.getTvgId());
                channel.setCategory_id(group);
                channel.setCategory_name(category);
                channel.setUrl(stream);
                catalogue.channels.add(channel);
            }
        }
        // Each series is added once, after all items are read, in the order it was first seen.
        catalogue.series.addAll(series.values());
        return catalogue;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Together with onStop, this keeps is_stop true only while the screen is stopped.
        is_stop = false;
    }

    @Override
    protected void onStop() {
        // The flag is set before super.onStop, so it is already true while the screen stops.
        is_stop = true;
        super.onStop();
    }

    public void doNextTask(boolean success) {
        // OpenStateBridge is told the result first; only then is the home screen or the dialog
        // chosen.
        OpenStateBridge.catalogLoaded(this, success);
        dravebexOpenOriginal_doNextTask(success);
    }

    /**
     * Success opens the home screen; failure shows the no-connection dialog, whose retry loads the
     * playlist again.
     */
    public void dravebexOpenOriginal_doNextTask(boolean success) {
        if (success) {
            startActivity(new Intent(this, HomeActivity.class));
            // finish removes this screen, so going back from home does not return to it.
            finish();
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        String TAG = "fragment_no_connection";
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment noConnectionFragment = fragmentManager.findFragmentByTag(TAG);
        if (noConnectionFragment != null) {
            // Any earlier dialog is removed in the same transaction, so repeated failures leave
            // only one dialog.
            transaction.remove(noConnectionFragment);
        }
        NoConnectionDlgFragment noConnectionDlgFragment = NoConnectionDlgFragment.newInstance(this,
                GetSharedInfo.getWordModel(this).getPlaylist_is_not_working());
        // Retry reruns the whole load, including the M3U or Xtream choice read from preferences.
        noConnectionDlgFragment.setOnRetryClickListener(() -> loadPlaylist());
        // A load may end while the screen is stopped; the dialog is then shown on return.
        transaction.add(noConnectionDlgFragment, TAG).commitAllowingStateLoss();
    }
}
