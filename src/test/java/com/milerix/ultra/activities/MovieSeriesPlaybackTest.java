/*
 * Runs movie and series playback against the catalogue of a local IptvProvider server. start
 * clears movies and series from the Realm store, points PREF at the server, loads the playlist and
 * opens HomeActivity. The helpers walk the screens the way the app does: fromHome opens a list
 * screen, and openMovie and openFirstEpisode click through to the intent that starts
 * DravebexModernPlayerActivity, from which each test builds the player. Private player state such
 * as player, index, currentUri, statusView and aspectMode is read by reflection through field.
 * waitFor polls for up to 30 s of real time, idling 100 ms of fake time between checks.
 */
package com.milerix.ultra.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;

import com.dravebex.modern.DravebexModernPlayerActivity;
import com.milerix.ultra.R;
import com.milerix.ultra.apps.BaseActivity;
import com.milerix.ultra.apps.LTVApp;
import com.milerix.ultra.helper.PreferenceHelper;
import com.milerix.ultra.helper.RealmController;
import com.milerix.ultra.models.AppInfoModel;
import com.milerix.ultra.models.MovieModel;
import com.milerix.ultra.models.SeriesModel;

import iptv.provider.IptvProvider;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Movies and series from the provider stand-in, played in the modern player. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LTVApp.class)
public class MovieSeriesPlaybackTest {
    private IptvProvider provider;
    /**
     * Kept from baseUrl() because every expected stream URL is built from this base and the free
     * port chosen at start.
     */
    private String base;
    private HomeActivity home;

    @Before
    public void start() throws Exception {
        provider = new IptvProvider(new File("stubs/iptv/provider/data"));
        provider.start(0);
        base = provider.baseUrl();
        // The catalogue outlives a test (as the app's does a screen): start each from the provider's data alone.
        RealmController.with().realm.executeTransaction(realm -> {
            // Without this clearing, a resume position saved by an earlier test would make the
            // movie screen offer to resume, and openMovie(-1) expects no such offer.
            realm.delete(MovieModel.class);
            realm.delete(SeriesModel.class);
        });
        LTVApp.getInstance().getSharedPreferences("PREF", Context.MODE_PRIVATE).edit().putString("server_url", base)
                .putString("user_name", "demo").putString("password", "demo").commit();
        BaseActivity loader = Robolectric.buildActivity(BaseActivity.class).setup().get();
        loader.loadPlaylist();
        Intent next = null;
        // Same polling loop as the live test, but with 50 ms sleeps, about 20 s at most.
        for (int i = 0; i < 400 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(loader).getNextStartedActivity();
            Thread.sleep(50);
        }
        home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
    }

    /** Opens the home screen's movies or series entry. */
    private <T extends Activity> T fromHome(int button, Class<T> screen) {
        // The click records an intent on home, and the list screen is built from it so it receives
        // the extras home sends.
        home.findViewById(button).performClick();
        return Robolectric.buildActivity(screen, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    @After
    public void stop() {
        // Only the server is stopped; the activities built here are left as they are.
        provider.stop();
    }

    /** A movie opens the modern player on its stream, plays, and after a stop is offered from where it stopped. */
    @Test
    public void movieOpensModernPlayerAndResumes() throws Exception {
        // -1 means no resume row is picked, and a movie never played yet starts at position 0.
        Intent modern = openMovie(-1);
        assertEquals(base + "/movie/demo/demo/201.mp4", modern.getStringExtra("dravebex.modern.uri"));
        assertEquals(0L, modern.getLongExtra("dravebex.modern.position", -1));
        ActivityController<DravebexModernPlayerActivity> player =
                Robolectric.buildActivity(DravebexModernPlayerActivity.class, modern).setup();
        // The ExoPlayer instance is held in the activity's private field named player.
        ExoPlayer exo = (ExoPlayer) field(player.get(), "player");
        waitFor(() -> exo.isPlaying());
        // 240000 ms is the four-minute length of the first movie's file.
        assertEquals(240000L, exo.getDuration());
        // Each key press is a down and up pair. The wait below requires at least 150,000 ms, so
        // the 15 presses together must move playback past 150 s.
        for (int i = 0; i < 15; i++) {
            player.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
            player.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
        }
        waitFor(() -> exo.isPlaying() && exo.getCurrentPosition() >= 150000L);
        long stoppedAt = exo.getCurrentPosition();
        // The position compared next is the one the app records while the player pauses and stops
        // here.
        player.pause().stop();

        Intent resumed = openMovie(0);
        // Compares whole seconds: 151234 and 151900 ms both give 151, so a sub-second drift
        // between save and read still passes.
        assertEquals(stoppedAt / 1000, resumed.getLongExtra("dravebex.modern.position", -1) / 1000);
    }

    /** An episode opens with its season as the list; next moves on, and so does the end of an episode. */
    @Test
    public void episodeOpensWithSeasonAndMovesOn() throws Exception {
        Intent modern = openFirstEpisode();
        DravebexModernPlayerActivity player =
                Robolectric.buildActivity(DravebexModernPlayerActivity.class, modern).setup().get();
        // Next goes from the first episode to the second, which is 402.mp4.
        button(player, "Próximo episódio").performClick();
        assertEquals(base + "/series/demo/demo/402.mp4", field(player, "currentUri"));
        button(player, "Episódio anterior").performClick();
        assertEquals(0, field(player, "index"));
        // After previous returns to index 0, the index moving to 1 by itself shows the end of the
        // first episode advancing playback.
        waitFor(() -> (int) field(player, "index") == 1);
        ExoPlayer exo = (ExoPlayer) field(player, "player");
        // The second episode is the last, so its end leaves index at 1 instead of wrapping.
        waitFor(() -> exo.getPlaybackState() == ExoPlayer.STATE_ENDED);
        assertEquals(1, field(player, "index"));
    }

    /** An M3U playlist's series lists the seasons of its file; an episode plays from its own address and moves on. */
    @Test
    public void m3uSeriesEpisodePlaysFromItsOwnAddress() throws Exception {
        // The server's m3u_plus playlist is saved to a temporary file, and that file's URI becomes
        // the only playlist row in the app info.
        File file = File.createTempFile("own", ".m3u");
        try (InputStream m3u = new URL(base + "/get.php?username=demo&password=demo&type=m3u_plus&output=ts").openStream()) {
            Files.copy(m3u, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        AppInfoModel.UrlModel row = new AppInfoModel.UrlModel();
        row.setUrl(file.toURI().toString());
        AppInfoModel info = new AppInfoModel();
        info.setResult(new ArrayList<>(List.of(row)));
        new PreferenceHelper(home).setSharedPreferenceAppInfo(info);
        ChangePlaylistActivity selector = Robolectric.buildActivity(ChangePlaylistActivity.class).setup().get();
        ListView playlists = selector.findViewById(R.id.playlist_list);
        // Clicking row 0 selects the file playlist. Loading it starts home, which is then rebuilt
        // from that intent.
        playlists.performItemClick(playlists.getChildAt(0), 0, 0);
        // peek leaves the intent in place, so getNextStartedActivity can take it on the next line.
        waitFor(() -> shadowOf(selector).peekNextStartedActivity() != null);
        home = Robolectric.buildActivity(HomeActivity.class, shadowOf(selector).getNextStartedActivity()).setup().get();

        DravebexModernPlayerActivity player =
                Robolectric.buildActivity(DravebexModernPlayerActivity.class, openFirstEpisode()).setup().get();
        // Even when loaded from the M3U file, the next episode resolves to the same server URL as
        // with the Xtream account.
        button(player, "Próximo episódio").performClick();
        assertEquals(base + "/series/demo/demo/402.mp4", field(player, "currentUri"));
    }

    /**
     * Opens the first series' first episode from home, its season (of two) listing the accented title as written.
     * Returns the intent the series screen started the modern player with.
     */
    private Intent openFirstEpisode() throws Exception {
        // The first series opens SeasonActivity. The wait lets its seasons load from the server
        // until both are listed.
        SeriesActivity list = fromHome(R.id.btn_series, SeriesActivity.class);
        click(list.findViewById(R.id.series_list), 0);
        SeasonActivity season = Robolectric.buildActivity(SeasonActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        waitFor(() -> season.seasonModelList.size() == 2);
        // The accented title must survive loading unchanged.
        assertEquals("Series One S01E02 Maré", season.episodeModels.get(1).getTitle());
        click(season.episode_list, 0);
        // SeasonActivity hands the chosen episode back to SeriesActivity, and that screen starts
        // the modern player at once.
        SeriesActivity screen = Robolectric.buildActivity(SeriesActivity.class,
                shadowOf(season).getNextStartedActivity()).setup().get();
        Intent modern = shadowOf(screen).getNextStartedActivity();
        // The intent carries every episode URL of the season, plus the index to start from.
        assertEquals(Arrays.asList(base + "/series/demo/demo/401.mp4", base + "/series/demo/demo/402.mp4"),
                modern.getStringArrayListExtra("dravebex.modern.urls"));
        assertEquals(0, modern.getIntExtra("dravebex.modern.index", -1));
        return modern;
    }

    /** A stream that fails to load is retried twice, then the retry dialog is shown. */
    @Test
    public void failingStreamRetriesTwiceThenAsks() throws Exception {
        Intent modern = openMovie(-1);
        // The server is stopped after the intent is built, so the player's URI points at a server
        // that no longer answers.
        provider.stop();
        DravebexModernPlayerActivity player =
                Robolectric.buildActivity(DravebexModernPlayerActivity.class, modern).setup().get();
        TextView status = (TextView) field(player, "statusView");
        // The status text shows the retry count; "1/2" and then "2/2" must both appear before the
        // dialog.
        waitFor(() -> status.getText().toString().contains("1/2"));
        waitFor(() -> status.getText().toString().contains("2/2"));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tentar novamente", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // The compatible player: the movie screen again, which now plays the movie itself.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The neutral button starts MovieActivity again, and this time it must stay open, start
        // nothing further and play in its own video_view, unlike openMovie, where it finishes.
        shadowOf(Looper.getMainLooper()).idle();
        Intent fallback = shadowOf(player).getNextStartedActivity();
        MovieActivity screen = Robolectric.buildActivity(MovieActivity.class, fallback).setup().get();
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(View.VISIBLE, screen.video_view.getVisibility());
    }

    /** The aspect chosen in the options is kept for the profile and used by the next player. */
    @Test
    public void aspectChoiceIsStoredForProfile() throws Exception {
        Intent modern = openMovie(-1);
        DravebexModernPlayerActivity player =
                Robolectric.buildActivity(DravebexModernPlayerActivity.class, modern).setup().get();
        // Buttons are found by content description, so a change of wording breaks these lookups.
        button(player, "Opções").performClick();
        // Item 3 of the options opens the aspect chooser, and item 1 of that chooser is the value
        // the test expects stored.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        String profile = modern.getStringExtra("dravebex.modern.profile");
        // The preference key ends in the profile extra from the intent, so each profile keeps its
        // own aspect.
        assertEquals(1, player.getSharedPreferences("PREF", 0).getInt("dravebex_video_aspect_" + profile, 0));
        DravebexModernPlayerActivity next =
                Robolectric.buildActivity(DravebexModernPlayerActivity.class, modern).setup().get();
        // A second player built from the same intent reads the stored value into aspectMode.
        assertEquals(1, field(next, "aspectMode"));
    }

    /** The layout setting: the movie and series screens show a grid, or a one-column list. */
    @Test
    public void movieAndSeriesScreensFollowTheLayoutSetting() {
        // Runs once with the grid setting and once without, each time opening fresh movie and
        // series screens so they read the setting anew.
        for (boolean grid : new boolean[] {true, false}) {
            new PreferenceHelper(home).setSharedPreferenceIsGrid(grid);
            for (RecyclerView list : new RecyclerView[] {fromHome(R.id.btn_movie, MovieActivity.class).findViewById(R.id.movie_list),
                    fromHome(R.id.btn_series, SeriesActivity.class).findViewById(R.id.series_list)}) {
                list.measure(0, 0);
                list.layout(0, 0, 1000, 1000);
                // In a 1000-pixel-wide list, a grid item is narrower than the list, while a
                // one-column item fills the whole width.
                assertEquals(grid, list.findViewHolderForAdapterPosition(0).itemView.getWidth() < 1000);
            }
        }
    }

    private static View button(Activity activity, String description) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Throws IndexOutOfBoundsException when no view has that description.
        return found.get(0);
    }

    /**
     * Opens the first movie from the movie screen; when it offers to resume, chooses the given row.
     * Returns the intent the movie screen started the modern player with.
     */
    private Intent openMovie(int resumeChoice) throws Exception {
        // If resumeChoice is 0 or more, the movie must have a resume position, and a resume dialog
        // must be showing for the pick.
        MovieActivity list = fromHome(R.id.btn_movie, MovieActivity.class);
        click(list.findViewById(R.id.movie_list), 0);
        if (resumeChoice >= 0) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            shadowOf(dialog).clickOnItem(resumeChoice);
        }
        // The intent the list screen started is what MovieActivity is built from.
        Intent item = shadowOf(list).getNextStartedActivity();
        MovieActivity screen = Robolectric.buildActivity(MovieActivity.class, item).setup().get();
        // In this path, MovieActivity only forwards to the modern player and finishes itself.
        assertTrue(screen.isFinishing());
        return shadowOf(screen).getNextStartedActivity();
    }

    private static void click(RecyclerView list, int position) {
        // Without a measure and layout pass, the RecyclerView binds no view holders, and
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * Allows conditions that throw checked exceptions, such as reads through field.
     */
    private interface Condition {
        boolean met() throws Exception;
    }

    private static void waitFor(Condition condition) throws Exception {
        // The deadline is in real time, unlike the live test's waitFor, because these waits depend
        // mostly on the player's own threads.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.met()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Only fields declared on the runtime class itself are found; an inherited field gives
     * NoSuchFieldException.
     */
    private static Object field(Object host, String name) throws Exception {
        Field field = host.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(host);
    }
}
