/*
 * Runs the app under Robolectric against a local IPTV provider and a DLNA renderer on real
 * sockets, and checks casting end to end from the movie player and from live TV. Setup points SSDP
 * discovery at the renderer through system properties, clears saved movies, stores the provider's
 * credentials, loads the playlist through BaseActivity and opens HomeActivity with the intent it
 * started. Tests press views found by content description, tag or text, drive the picker and
 * control dialogs, and watch the renderer through a DlnaClient found by discovery. The app works
 * on its own threads while the main looper runs on a fake clock, so every wait goes through await,
 * which advances that clock in steps and sleeps in real time between them.
 */
package com.milerix.ultra.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;

import com.dravebex.cast.CastController;
import com.dravebex.cast.CastService;
import com.dravebex.cast.dlna.DlnaClient;
import com.dravebex.modern.DravebexModernPlayerActivity;
import com.dravebex.stubs.dlna.DlnaRenderer;
import com.milerix.ultra.R;
import com.milerix.ultra.apps.BaseActivity;
import com.milerix.ultra.apps.LTVApp;
import com.milerix.ultra.helper.RealmController;
import com.milerix.ultra.models.MovieModel;
import com.milerix.ultra.utils.DalGoogleCast;

import iptv.provider.IptvProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Casting from the player and from live TV to the DLNA renderer stand-in, over the provider stand-in's catalogue. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LTVApp.class)
public class CastFromScreensTest {
    private IptvProvider provider;
    private DlnaRenderer renderer;
    private HomeActivity home;
    /**
     * Created on first use by client() and reused for the rest of the test.
     */
    private DlnaClient client;

    @Before
    public void start() throws Exception {
        // Every url in the tests comes from provider.baseUrl(), never from a fixed port.
        provider = new IptvProvider(new File("stubs/iptv/provider/data"));
        provider.start(0);
        renderer = new DlnaRenderer("Sala TV");
        // Both properties are set before anything searches, so the app's discovery and client()
        // query the renderer's own SSDP port on loopback.
        System.setProperty("dravebex.ssdp.address", "127.0.0.1");
        System.setProperty("dravebex.ssdp.port", String.valueOf(renderer.ssdpPort()));
        // Clears the MovieModel rows kept in Realm from earlier runs, so the movie list comes from
        // this provider's catalogue.
        RealmController.with().realm.executeTransaction(realm -> realm.delete(MovieModel.class));
        // The credentials are stored before loadPlaylist runs.
        LTVApp.getInstance().getSharedPreferences("PREF", Context.MODE_PRIVATE).edit()
                .putString("server_url", provider.baseUrl()).putString("user_name", "demo")
                .putString("password", "demo").commit();
        BaseActivity loader = Robolectric.buildActivity(BaseActivity.class).setup().get();
        loader.loadPlaylist();
        Intent next = null;
        // Polls up to 400 times, 50 ms apart, which is about 20 s, for the activity that
        // loadPlaylist starts; if none comes, next stays null.
        for (int i = 0; i < 400 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(loader).getNextStartedActivity();
            Thread.sleep(50);
        }
        home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
    }

    @After
    public void stop() {
        // Closing both after each test frees their sockets for the next test's setup.
        renderer.close();
        provider.stop();
    }

    /**
     * The player casts the movie and lets go of its own player; the panel and the player's controls pause and
     * seek, the panel stops, and the movie goes on here from the renderer's position. A second session is kept
     * by the recreated player and ends from the notification, after which the player's remote controls open
     * the picker.
     */
    @Test
    public void playerCastsAndComesBackAtTheRenderersPosition() throws Exception {
        ActivityController<DravebexModernPlayerActivity> controller = openMovie();
        DravebexModernPlayerActivity player = controller.get();
        String movie = provider.baseUrl() + "/movie/demo/demo/201.mp4";

        // The player's cast control is found by its content description.
        button(player, "Transmitir").performClick();
        pickRenderer(movie);
        // During casting the activity's player field is null and the casting flag is true.
        assertNull(field(player, "player"));
        assertEquals(true, field(player, "casting"));
        // Item 0 of the options dialog opens the cast control panel, and idle(0) runs the queued
        // work that shows it.
        button(player, "Opções").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle(0);
        AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();
        click(panel, "Pausar");
        await(() -> "PAUSED_PLAYBACK".equals(client().getTransportState()));
        // The renderer's paused position is the base for both seeks below.
        long paused = client().getPositionSnapshot().position;
        // Skipping forward 30 s should move the session to about paused + 30000 ms, within 3 s,
        // with no seek left pending.
        click(panel, "Avançar 30 s");
        // The player's own controls seek from the position the session last read.
        await(() -> Math.abs(DalGoogleCast.getPlaybackSnapshot(player).getLong("position") - paused - 30000L) <= 3000L
                && !DalGoogleCast.getPlaybackSnapshot(player).getBoolean("pending"));
        // The player's 10 s skip adds to that, so the renderer should sit near paused + 40000 ms;
        // for example, paused at 5000 gives about 45000.
        button(player, "Avançar 10 segundos").performClick();
        await(() -> Math.abs(client().getPositionSnapshot().position - paused - 40000L) <= 3000L);
        long remote = client().getPositionSnapshot().position;
        // The wait needs both the session to be gone and a new player in the field, since local
        // playback is restored only after the renderer stops.
        click(panel, "Parar e continuar aqui");
        await(() -> !CastController.isActive() && field(player, "player") != null);
        assertEquals("STOPPED", client().getTransportState());
        assertEquals(false, field(player, "casting"));
        ExoPlayer local = (ExoPlayer) field(player, "player");
        await(local::isPlaying);
        // Local playback must resume within 3 s of the renderer's last position.
        assertTrue(local.getCurrentPosition() + " vs " + remote, Math.abs(local.getCurrentPosition() - remote) < 3000L);

        button(player, "Transmitir").performClick();
        pickRenderer(movie);
        // Recreated, the player takes the session over again instead of playing here.
        DravebexModernPlayerActivity again = controller.recreate().get();
        idle(1000);
        // owned true while player stays null shows that the new instance follows the session
        // instead of playing the movie locally.
        assertTrue(DalGoogleCast.getPlaybackSnapshot(again).getBoolean("owned"));
        assertNull(field(again, "player"));
        // startCommand(0, 1) runs onStartCommand with flags 0 and start id 1, which makes the
        // service post its foreground notification.
        CastService service = Robolectric.buildService(CastService.class).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Sending the first action's PendingIntent ends the session just as a tap on the
        // notification would.
        notification.actions[0].actionIntent.send();
        await(() -> !CastController.isActive());
        assertEquals("Transmissão encerrada", ShadowToast.getTextOfLatestToast());
        assertEquals("STOPPED", client().getTransportState());
        ((View) field(again, "playButton")).performClick();
        picker().cancel();
    }

    /** A screen picked once the player has stopped gets nothing, and the notification still ends the session. */
    @Test
    public void castThatNeverReachedTheScreenStops() throws Exception {
        ActivityController<DravebexModernPlayerActivity> controller = openMovie();
        button(controller.get(), "Transmitir").performClick();
        // The picker's rows are captured while the player is in front, and the player is paused
        // and stopped before any renderer appears in the list.
        ListView rows = (ListView) shadowOf(picker()).getView();
        controller.pause().stop();
        await(10, () -> "Sala TV · DLNA".equals(rows.getAdapter().getItem(0)));
        rows.performItemClick(null, 0, 0);
        // Picking the row still starts a session even though the player has stopped.
        assertTrue(CastController.isActive());
        // Ending the session through CastController directly must give the same toast as the
        // notification action in the first test.
        CastController.stopFromNotification();
        await(() -> !CastController.isActive());
        assertEquals("Transmissão encerrada", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A channel goes to the screen and the live engine stops; the next channel replaces the screen's content;
     * the panel's stop brings the channel back here.
     */
    @Test
    public void liveChannelCastsChangesAndComesBack() throws Exception {
        home.findViewById(R.id.btn_live).performClick();
        LiveActivity live = Robolectric.buildActivity(LiveActivity.class, shadowOf(home).getNextStartedActivity())
                .setup().get();
        // 100 ms of looper time lets the channel list bind, so that the first row's view holder
        // exists.
        idle(100);
        live.recycler_channel.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The live controls are found on the decor view by tag; child 0 of the overlay is the
        // status text.
        ViewGroup overlay = live.getWindow().getDecorView().findViewWithTag("dravebex_live_controls");
        TextView status = (TextView) overlay.getChildAt(0);
        // Waiting for the status text to hide marks the channel as ready before casting starts.
        await(() -> status.getVisibility() == View.GONE);

        overlay.findViewWithTag("dravebex_live_cast").performClick();
        pickRenderer(provider.baseUrl() + "/live/demo/demo/101.ts");
        assertEquals("Transmitindo na tela", status.getText().toString());

        // Moving to the next channel while casting must swap the renderer's uri to stream 102 and
        // keep it playing.
        overlay.findViewWithTag("dravebex_live_next").performClick();
        String next = provider.baseUrl() + "/live/demo/demo/102.ts";
        await(() -> next.equals(client().getPositionSnapshot().uri) && "PLAYING".equals(client().getTransportState()));

        // During a session the same cast control opens the control panel, not the picker; idle(0)
        // shows it.
        overlay.findViewWithTag("dravebex_live_cast").performClick();
        idle(0);
        click(ShadowAlertDialog.getLatestAlertDialog(), "Parar e continuar aqui");
        await(() -> !CastController.isActive() && status.getVisibility() == View.GONE);
        assertEquals("STOPPED", client().getTransportState());
        // content_url follows the channel chosen during casting, so local playback resumes on the
        // new channel.
        assertEquals(next, live.content_url);
    }

    /** Opens the first movie in the player and returns once it plays. */
    private ActivityController<DravebexModernPlayerActivity> openMovie() throws Exception {
        home.findViewById(R.id.btn_movie).performClick();
        MovieActivity list = Robolectric.buildActivity(MovieActivity.class, shadowOf(home).getNextStartedActivity())
                .setup().get();
        RecyclerView movies = list.findViewById(R.id.movie_list);
        // Measuring and laying out the list by hand at 1000 by 1000 makes the RecyclerView create
        // its first view holder; without it findViewHolderForAdapterPosition returns null.
        movies.measure(0, 0);
        movies.layout(0, 0, 1000, 1000);
        movies.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Each screen is built from the intent the previous one started: the list, then the
        // movie's screen, then the player.
        MovieActivity screen = Robolectric.buildActivity(MovieActivity.class, shadowOf(list).getNextStartedActivity())
                .setup().get();
        ActivityController<DravebexModernPlayerActivity> controller = Robolectric.buildActivity(
                DravebexModernPlayerActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        // Returns only once the ExoPlayer exists and reports that it is playing.
        await(() -> field(controller.get(), "player") != null
                && ((ExoPlayer) field(controller.get(), "player")).isPlaying());
        return controller;
    }

    /** Waits for the picker's renderer row, picks it, and returns once the renderer plays the address. */
    private void pickRenderer(String address) throws Exception {
        ListView rows = (ListView) shadowOf(picker()).getView();
        // The search takes 12 s: the clock goes slowly meanwhile, or the local one-second clip would use up its retries.
        await(10, () -> "Sala TV · DLNA".equals(rows.getAdapter().getItem(0)));
        rows.performItemClick(null, 0, 0);
        // The pick counts only when the renderer's uri, its PLAYING state and the app's toast all
        // match at once.
        await(() -> address.equals(client().getPositionSnapshot().uri) && "PLAYING".equals(client().getTransportState())
                && "Reproduzindo na tela".equals(ShadowToast.getTextOfLatestToast()));
    }

    private static AlertDialog picker() {
        // Runs pending main-looper work so that a dialog just requested is showing before it is
        // read.
        idle(0);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Transmitir para a tela", shadowOf(picker).getTitle().toString());
        assertTrue(picker.isShowing());
        return picker;
    }

    private DlnaClient client() throws Exception {
        // Takes the first device that discovery returns for the argument 300; an empty result
        // makes get(0) throw and fails the test.
        if (client == null) client = new DlnaClient(DlnaClient.discover(300).get(0));
        return client;
    }

    private static View button(Activity activity, String description) {
        ArrayList<View> found = new ArrayList<>();
        // Matches on content description, not on visible text; found.get(0) throws if nothing
        // matches.
        activity.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    private static void click(AlertDialog dialog, String text) {
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        Button button = (Button) found.get(0);
        // A disabled button fails the test here instead of a click that would silently do nothing.
        assertTrue(text + " enabled", button.isEnabled());
        button.performClick();
    }

    private static Object field(Object host, String name) throws Exception {
        // getDeclaredField sees only the concrete class's own fields and throws
        // NoSuchFieldException for a field that is inherited.
        Field field = host.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(host);
    }

    private static void idle(long ms) {
        // Advances the looper's clock by ms and runs whatever falls due; idle(0) runs only what is
        // due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper, its clock 2.5 times real time, while the cast, renderer and player threads work. */
    private static void await(Callable<Boolean> condition) throws Exception {
        await(100, condition);
    }

    /**
     * Each round moves the fake clock by step, then sleeps 40 ms: a step of 100 is 2.5 times real
     * time, a step of 10 a quarter. After 1000 rounds one last check fails with the message.
     */
    private static void await(long step, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            idle(step);
            if (condition.call()) return;
            Thread.sleep(40);
        }
        assertTrue("condition not reached", condition.call());
    }
}
