/*
 * Robolectric tests that drive the playlist-opening path end to end against an IptvProvider
 * serving the files under stubs/iptv/provider/data. Each test seeds preferences (a saved playlist
 * row with the is_m3u flag, imported profile data, or PREF credentials) and opens the first row of
 * ChangePlaylistActivity or goes through HomeActivity. await then pumps the main looper until a
 * started activity or the "fragment_no_connection" dialog ends the load, and the catalogue is read
 * back through RealmController. startProvider and stopProvider bracket every test, so Realm lists,
 * the provider and OpenStateBridge's static plan start fresh each time.
 */
package com.milerix.ultra.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.milerix.ultra.R;
import com.milerix.ultra.activities.ChangePlaylistActivity;
import com.milerix.ultra.activities.HomeActivity;
import com.milerix.ultra.helper.GetSharedInfo;
import com.milerix.ultra.helper.PreferenceHelper;
import com.milerix.ultra.helper.RealmController;
import com.milerix.ultra.models.AppInfoModel;
import com.milerix.ultra.models.EPGChannel;
import com.milerix.ultra.models.MovieModel;
import com.milerix.ultra.models.SeriesModel;
import com.milerix.ultra.utils.DravebexPanelPull;

import iptv.provider.IptvProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import site.dravebex.player.OpenStateBridge;

/** Opening a playlist: the catalogue is loaded from the provider stand-in, then home or the no-connection dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LTVApp.class)
public class PlaylistLoadTest {
    /**
     * Started fresh for each test; its baseUrl() is the server address written into every
     * playlist, profile and preference the tests use.
     */
    private IptvProvider provider;

    @Before
    public void startProvider() throws Exception {
        provider = new IptvProvider(new File("stubs/iptv/provider/data"));
        provider.start(0);
        // Saving empty lists replaces whatever catalogue an earlier test left in Realm, so the
        // category lookups below see only this test's load.
        RealmController controller = RealmController.with();
        controller.saveLiveChannels(new ArrayList<>());
        controller.saveMovies(new ArrayList<>());
        controller.saveSeries(new ArrayList<>());
    }

    @After
    public void stopProvider() throws Exception {
        provider.stop();
        // OpenStateBridge keeps an imported plan per process; the next test starts without one.
        Field plan = OpenStateBridge.class.getDeclaredField("plan");
        plan.setAccessible(true);
        plan.set(null, null);
    }

    /** Opens the playlist as a user does: its row in the selector. */
    private BaseActivity open(String server, String user, String password, boolean m3u) {
        AppInfoModel.UrlModel row = new AppInfoModel.UrlModel();
        row.setId("1");
        row.setName("Demo");
        // An Xtream row stores the URL built by GetSharedInfo.getPlaylistUrl from server, user and
        // password; an m3u row stores the server argument unchanged, which the m3u test passes as
        // a complete get.php address.
        row.setUrl(m3u ? server : GetSharedInfo.getPlaylistUrl(server, user, password));
        AppInfoModel info = new AppInfoModel();
        info.setResult(new ArrayList<>(List.of(row)));
        new PreferenceHelper(LTVApp.getInstance()).setSharedPreferenceAppInfo(info);
        // commit() writes synchronously, so both the app info and the is_m3u flag are stored
        // before openFirstRow creates the selector that reads them.
        LTVApp.getInstance().getSharedPreferences("PREF", Context.MODE_PRIVATE).edit().putBoolean("is_m3u", m3u).commit();
        return openFirstRow();
    }

    /**
     * setup() takes the selector through create, start and resume, and window focus is then given
     * before row 0 is clicked; the selector itself is returned because await inspects the
     * activities it starts and the fragments it attaches.
     */
    private static BaseActivity openFirstRow() {
        ChangePlaylistActivity selector = Robolectric.buildActivity(ChangePlaylistActivity.class).setup().windowFocusChanged(true).get();
        ListView list = selector.findViewById(R.id.playlist_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        return selector;
    }

    /** Runs the main looper until the load has ended in the home screen or the dialog. */
    private static Intent await(BaseActivity activity) throws InterruptedException {
        // At most 400 rounds, each advancing looper time by 100 ms and sleeping 50 ms of real
        // time, so about 20 s of wall time before the AssertionError; the real sleep lets the
        // load's background work post its results, which advancing the looper clock alone does not
        // wait for.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            // getNextStartedActivity removes the intent it returns, so a second await on the same
            // activity sees only activities started after the first one returned.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            // The started-activity check runs first, so a round in which both an activity was
            // started and the dialog was attached counts as reaching home.
            if (activity.getSupportFragmentManager().findFragmentByTag("fragment_no_connection") != null) return null;
            Thread.sleep(50);
        }
        throw new AssertionError("the playlist load did not end");
    }

    private static List<String> names(List<?> models) {
        List<String> names = new ArrayList<>();
        for (Object model : models) {
            // Anything that is neither an EPGChannel nor a MovieModel is cast to SeriesModel, so a
            // list of any other type throws ClassCastException.
            names.add(model instanceof EPGChannel ? ((EPGChannel) model).getName()
                    : model instanceof MovieModel ? ((MovieModel) model).getName() : ((SeriesModel) model).getName());
        }
        return names;
    }

    @Test
    public void xtreamAccountFillsCatalogueAndOpensHome() throws Exception {
        BaseActivity activity = open(provider.baseUrl(), "demo", "demo", false);
        Intent next = await(activity);
        assertEquals("com.milerix.ultra.activities.HomeActivity", next.getComponent().getClassName());
        RealmController controller = RealmController.with();
        assertEquals(List.of("News One", "News Two"), names(controller.getLiveChannels("1")));
        assertEquals("Sports", controller.getLiveChannels("2").get(0).getCategory_name());
        // Live stream URLs are built as base/live/user/password/id.ts and movie URLs as
        // base/movie/user/password/id.mp4, from the account in the playlist row.
        assertEquals(provider.baseUrl() + "/live/demo/demo/103.ts", controller.getLiveChannels("2").get(0).getUrl());
        assertEquals(List.of("Movie One", "Movie Two"), names(controller.getMovies("10")));
        assertEquals(provider.baseUrl() + "/movie/demo/demo/201.mp4", controller.getMovies("10").get(0).getUrl());
        assertEquals(List.of("Series One"), names(controller.getSeries("20")));
        assertEquals("301", controller.getSeries("20").get(0).getSeries_id());
    }

    @Test
    public void m3uPlaylistFillsCatalogueFromGetPhp() throws Exception {
        // The m3u row points at the same account's get.php in m3u_plus form, so the same titles
        // arrive, but they are grouped by the category names News, Drama and Shows instead of
        // numeric ids.
        String url = provider.baseUrl() + "/get.php?username=demo&password=demo&type=m3u_plus&output=ts";
        BaseActivity activity = open(url, "", "", true);
        Intent next = await(activity);
        assertEquals("com.milerix.ultra.activities.HomeActivity", next.getComponent().getClassName());
        RealmController controller = RealmController.with();
        assertEquals(List.of("News One", "News Two"), names(controller.getLiveChannels("News")));
        assertEquals(List.of("Movie One", "Movie Two"), names(controller.getMovies("Drama")));
        // Four episodes make one series.
        assertEquals(List.of("Series One"), names(controller.getSeries("Shows")));
        // The downloaded playlist is kept as user_id.m3u in the app's external files dir, and the
        // load records the current date in yyyy-MM-dd form.
        assertTrue(new File(activity.getExternalFilesDir(null), activity.user_id + ".m3u").exists());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()), LTVApp.instance.getM3uDate());
    }

    /** A profile imported from the old app, opened from the selector, brings its favourite and movie position. */
    @Test
    public void importedProfileShowsItsFavouriteAndPositionInTheCatalogue() throws Exception {
        JSONObject profile = new JSONObject().put("id", "p1").put("name", "Casa").put("baseUrl", provider.baseUrl())
                .put("user", "demo").put("password", "demo");
        // Profiles, the selected id and the favorite_1 and resume_1 entries all sit in the
        // ibox_open_profiles_v1 preferences; the two entries refer to their profile by its id p1.
        LTVApp.getInstance().getSharedPreferences("ibox_open_profiles_v1", Context.MODE_PRIVATE).edit()
                .putString("profiles", new JSONArray().put(profile).toString()).putString("selected", "p1")
                .putString("favorite_1", "{\"profile\":\"p1\",\"kind\":\"live\",\"id\":\"101\"}")
                .putString("resume_1", "{\"profile\":\"p1\",\"kind\":\"vod\",\"id\":\"201\",\"positionMs\":60000}")
                .commit();
        // What LTVApp.onCreate does at the next start.
        OpenStateBridge.initialize(LTVApp.getInstance());
        // No playlist row is seeded in this test, so the row that is clicked comes from the
        // profile OpenStateBridge imported.
        assertEquals("com.milerix.ultra.activities.HomeActivity", await(openFirstRow()).getComponent().getClassName());
        // Live 101 is the first channel of category 1 and VOD 201 the first movie of category 10,
        // so the favourite flag and the 60000 ms position land on those rows.
        assertTrue(RealmController.with().getLiveChannels("1").get(0).is_favorite());
        assertEquals(60000, RealmController.with().getMovies("10").get(0).getTime());
    }

    /** Settings handing back is_changed after the playlist changed make home load it again. */
    @Test
    public void settingsResultReloadsChangedPlaylist() throws Exception {
        LTVApp.getInstance().getSharedPreferences("PREF", Context.MODE_PRIVATE).edit()
                .putString("server_url", provider.baseUrl()).putString("user_name", "demo").putString("password", "demo")
                .putBoolean("is_changed", true).commit();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        home.findViewById(R.id.btn_setting).performClick();
        // Home is paused and stopped as it is while settings is in front; receiveResult then
        // answers the intent the settings button started with RESULT_OK and an is_changed extra.
        controller.pause().stop();
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("is_changed", ""));
        // After the reload home starts HomeActivity again, the catalogue holds the provider's two
        // movies in category 10, and the is_changed flag has been cleared.
        assertEquals(HomeActivity.class.getName(), await(home).getComponent().getClassName());
        assertEquals(2, RealmController.with().getMovies("10").size());
        assertFalse(new PreferenceHelper(home).getSharedPreferenceIsPlaylistChanged());
    }

    /** A saved playlist whose account the server refuses keeps its name when the saved list is normalised. */
    @Test
    public void refusedAccountKeepsItsSavedNameWhenNormalised() {
        AppInfoModel.UrlModel row = new AppInfoModel.UrlModel();
        row.setName("Demo");
        // The wrong password makes the provider refuse the account; normalizeLocalAppInfo is
        // called directly on the list, without any activity.
        row.setUrl(GetSharedInfo.getPlaylistUrl(provider.baseUrl(), "demo", "wrong"));
        AppInfoModel info = new AppInfoModel();
        info.setResult(new ArrayList<>(List.of(row)));
        DravebexPanelPull.normalizeLocalAppInfo(info);
        assertEquals("Demo", row.getName());
    }

    /** A refused account ends in the no-connection dialog; its retry loads the playlist again. */
    @Test
    public void refusedAccountShowsNoConnectionAndRetryLoadsAgain() throws Exception {
        // With the password refused, the load shows the dialog and leaves category 1 empty instead
        // of starting home.
        BaseActivity activity = open(provider.baseUrl(), "demo", "wrong", false);
        assertNull(await(activity));
        assertTrue(RealmController.with().getLiveChannels("1").isEmpty());
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("fragment_no_connection");
        assertNotNull(dialog.getDialog());

        // The row URL still holds the wrong password, so the retry succeeding shows that it takes
        // the password from PREF.
        activity.getSharedPreferences("PREF", Context.MODE_PRIVATE).edit().putString("password", "demo").commit();
        dialog.requireView().findViewById(R.id.btn_retry).performClick();
        // Runs the work posted by the retry click before await starts counting its rounds.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.milerix.ultra.activities.HomeActivity", await(activity).getComponent().getClassName());
        assertEquals(2, RealmController.with().getLiveChannels("1").size());
    }
}
