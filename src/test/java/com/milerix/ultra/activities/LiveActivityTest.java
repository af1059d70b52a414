/*
 * Runs the live-TV screen end to end under Robolectric against a local IptvProvider HTTP server
 * that serves the data under stubs/iptv/provider/data. Before each test, loadCatalogueAndOpenHome
 * points the PREF account at that server, loads the playlist through BaseActivity and opens
 * HomeActivity. openList then reaches LiveActivity, and open starts its first channel while
 * recording every change of the overlay's status text. The player's threads run in real time while
 * the main looper runs on Robolectric's fake clock, so waitFor alternates short fake-clock idles
 * with short real sleeps. stop tears down the live activity and the server after each test.
 */
package com.milerix.ultra.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravebex.modern.DravebexSportsMode;
import com.milerix.ultra.R;
import com.milerix.ultra.apps.BaseActivity;
import com.milerix.ultra.apps.LTVApp;
import com.milerix.ultra.dlgfragment.LockDialog;
import com.milerix.ultra.helper.RealmController;
import com.sun.net.httpserver.HttpServer;

import iptv.provider.IptvProvider;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The live screen over the provider stand-in's catalogue, playing through the modern live engine. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LTVApp.class)
public class LiveActivityTest {
    /**
     * Rebuilt for every test; start(0) lets the server take a free port, so every expected URL is
     * built from its baseUrl rather than a fixed address.
     */
    private IptvProvider provider;
    private HomeActivity home;
    private ActivityController<LiveActivity> controller;
    private LiveActivity live;
    /**
     * Parallel to times: entry i of times is the fake-clock uptime at which the status text became
     * statuses[i]. Both lists stay empty until open() attaches the watcher.
     */
    private final List<String> statuses = new ArrayList<>();
    private final List<Long> times = new ArrayList<>();

    /** The Xtream account of the provider stand-in is loaded into the catalogue and home opens. */
    @Before
    public void loadCatalogueAndOpenHome() throws Exception {
        provider = new IptvProvider(new File("stubs/iptv/provider/data"));
        // The server must be started before baseUrl() is read on the next line, since the port is
        // only known once it runs.
        provider.start(0);
        // commit() writes synchronously, so the account is already in PREF when loadPlaylist reads
        // it below.
        LTVApp.getInstance().getSharedPreferences("PREF", Context.MODE_PRIVATE).edit()
                .putString("server_url", provider.baseUrl()).putString("user_name", "demo")
                .putString("password", "demo").commit();
        // Declares the picture-in-picture system feature, so code in the activity that checks for
        // the feature finds it present.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        home = load();
    }

    /** Loads the account in PREF into the catalogue; the home screen it opens. */
    private static HomeActivity load() throws InterruptedException {
        // A bare BaseActivity serves only as the loader; the screen it starts when loading ends is
        // what the tests need.
        BaseActivity loader = Robolectric.buildActivity(BaseActivity.class).setup().get();
        loader.loadPlaylist();
        Intent next = null;
        // Polls at most 400 times with a 20 ms real sleep each, about 8 s in all, until the loader
        // has started another activity. Each round idles the main looper so callbacks posted by
        // the loading threads can run.
        for (int i = 0; i < 400 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(loader).getNextStartedActivity();
            Thread.sleep(20);
        }
        return Robolectric.buildActivity(HomeActivity.class, next).setup().get();
    }

    @After
    public void stop() {
        // controller stays null in tests that never open the live screen, such as the load-control
        // test.
        if (controller != null) controller.pause().stop().destroy();
        provider.stop();
    }

    private void openList() {
        home.findViewById(R.id.btn_live).performClick();
        // The intent home recorded for the live button is what LiveActivity is built from, so the
        // screen gets the same extras as in the app.
        controller = Robolectric.buildActivity(LiveActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        live = controller.get();
        // 100 ms of fake time lets the channel list fill and bind before callers look up its view
        // holders.
        idle(100);
    }

    private void open() {
        openList();
        // Clicks adapter position 0, the first channel of the list. The status TextView is child 0
        // of the overlay, and only text changes made after the watcher is attached end up in
        // statuses and times.
        live.recycler_channel.findViewHolderForAdapterPosition(0).itemView.performClick();
        TextView status = (TextView) overlay().getChildAt(0);
        status.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                statuses.add(s.toString());
                times.add(SystemClock.uptimeMillis());
            }
        });
    }

    private ViewGroup overlay() {
        // The overlay is looked up by its tag on the decor view each time, so it is found again
        // after the controls are rebuilt; the call returns null while no such view exists.
        return live.getWindow().getDecorView().findViewWithTag("dravebex_live_controls");
    }

    private View control(String tag) {
        return overlay().findViewWithTag(tag);
    }

    /** Runs the main looper on the fake clock in steps while the player's threads work in real time. */
    private void waitFor(BooleanSupplier done, long fakeMs) throws InterruptedException {
        // The deadline is on the fake clock, and each round advances it by 20 ms. For example,
        // 10_000 allows at most 500 rounds, with about 1 s of real sleep at 2 ms per round.
        long end = SystemClock.uptimeMillis() + fakeMs;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", SystemClock.uptimeMillis() < end);
            idle(20);
            Thread.sleep(2);
        }
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private boolean ready() {
        // The status view being GONE is the sign the tests use that a channel has finished
        // loading.
        return overlay().getChildAt(0).getVisibility() == View.GONE;
    }

    @Test
    public void channelPlaysNextAndPreviousChangeItAndPictureInPictureHidesTheControls() throws Exception {
        open();
        assertEquals("News One", live.channel_name);
        // The stream URL is the server base followed by /live/demo/demo/ and the stream id, so
        // 101.ts belongs to the first channel and 102.ts to the second.
        assertEquals(provider.baseUrl() + "/live/demo/demo/101.ts", live.content_url);
        assertEquals("Carregando canal…", ((TextView) overlay().getChildAt(0)).getText().toString());
        waitFor(this::ready, 10_000);

        control("dravebex_live_next").performClick();
        // Next moves from position 0 to 1, and the content URL changes with it.
        assertEquals(1, live.channel_pos);
        assertEquals(provider.baseUrl() + "/live/demo/demo/102.ts", live.content_url);
        waitFor(this::ready, 10_000);
        control("dravebex_live_previous").performClick();
        control("dravebex_live_previous").performClick();
        // The name is checked only after both previous presses, so the assertion covers where the
        // second press lands.
        assertEquals("News Two", live.channel_name);

        // Fullscreen with the controls up, then the user leaves and the system floats the screen.
        live.view_click.performClick();
        assertTrue(live.is_full);
        waitFor(() -> control("dravebex_live_settings").getVisibility() == View.VISIBLE
                && live.ly_control.getVisibility() == View.VISIBLE, 1_000);
        // The user leaving comes first and the PiP change second, matching the order the system
        // uses. All three visible controls must then be GONE.
        controller.userLeaving();
        live.onPictureInPictureModeChanged(true, new Configuration());
        assertEquals(View.GONE, live.ly_control.getVisibility());
        assertEquals(View.GONE, control("dravebex_live_settings").getVisibility());
        assertEquals(View.GONE, control("dravebex_live_play").getVisibility());
    }

    @Test
    public void channelPickedAfterAnotherPlaylistBecameActivePlays() throws Exception {
        open();
        waitFor(this::ready, 10_000);
        // Switching the active playlist index before picking checks that a channel chosen
        // afterwards still loads and reaches the ready state.
        live.preferenceHelper.setSharedPreferencePlaylistPosition(1);
        live.recycler_channel.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("Carregando canal…", ((TextView) overlay().getChildAt(0)).getText().toString());
        waitFor(this::ready, 10_000);
    }

    @Test
    public void compatiblePlayerChosenInFullscreenHidesTheModernControls() throws Exception {
        open();
        waitFor(this::ready, 10_000);
        live.view_click.performClick();
        waitFor(() -> control("dravebex_live_sports").getVisibility() == View.VISIBLE, 1_000);
        control("dravebex_live_settings").performClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        // The item is found by its label, not by its index, so reordering the options keeps this
        // test valid. An absent label gives -1.
        shadowOf(options).clickOnItem(Arrays.asList(shadowOf(options).getItems()).indexOf("Trocar para player compatível"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, control("dravebex_live_sports").getVisibility());
        assertEquals(View.GONE, control("dravebex_live_previous").getVisibility());
        assertEquals(View.GONE, control("dravebex_live_next").getVisibility());
    }

    @Test
    public void sportsModeWithFastStartBuildsItsLoadControl() {
        // The size argument is 32 × 1024 × 1024 = 33,554,432; the test only requires that a load
        // control is built.
        assertNotNull(DravebexSportsMode.loadControl(true, 32 * 1024 * 1024, true));
    }

    /** Opens the options' "Programação do canal" and waits for the guide dialog or a toast. */
    private AlertDialog guide() throws InterruptedException {
        // Resetting the toasts makes shownToastCount count only what this call produces.
        ShadowToast.reset();
        control("dravebex_live_settings").performClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(options).clickOnItem(Arrays.asList(shadowOf(options).getItems()).indexOf("Programação do canal"));
        // Either a new dialog replacing the options or a toast ends the wait. The helper returns
        // null in the toast case.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != options || ShadowToast.shownToastCount() > 0, 10_000);
        return ShadowAlertDialog.getLatestAlertDialog() != options ? ShadowAlertDialog.getLatestAlertDialog() : null;
    }

    @Test
    public void guideListsTheProgrammesInTheChosenTimeFormatOrSaysThereAreNone() throws Exception {
        // UTC fixes how the guide's times are rendered: the default format gives 08:00 PM, and
        // time format 1 gives 20:00 for the same programme.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        open();
        waitFor(this::ready, 10_000);
        AlertDialog guide = guide();
        assertEquals("News One", shadowOf(guide).getTitle().toString());
        assertEquals(Arrays.asList("08:00 PM - 09:00 PM  Evening News", "09:00 PM - 10:30 PM  World Report"),
                Arrays.asList(shadowOf(guide).getItems()));
        guide.dismiss();
        // The format is changed while the live screen stays open, so the next guide() must read
        // the new setting when it builds its items.
        live.preferenceHelper.setSharedPreferenceTimeFormat(1);
        assertEquals(Arrays.asList("20:00 - 21:00  Evening News", "21:00 - 22:30  World Report"),
                Arrays.asList(shadowOf(guide()).getItems()));

        // The second channel has no programmes, so guide() ends on the toast and returns null.
        control("dravebex_live_next").performClick();
        waitFor(this::ready, 10_000);
        assertNull(guide());
        assertEquals("No programme guide for this channel", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A channel locked in one playlist asks the PIN before it plays, still after a restart, and is
     * not locked in another playlist.
     */
    @Test
    public void lockedChannelAsksThePinInItsOwnPlaylistOnly() throws Exception {
        open();
        // Locks the channel currently playing, which is the first one, before the activity is
        // destroyed.
        live.btn_lock.performClick();
        controller.pause().stop().destroy();
        // A restart: the catalogue store starts empty and the playlist is loaded again.
        RealmController.with().saveLiveChannels(new ArrayList<>());
        // Reloading after the store was emptied shows that the lock is kept outside the channel
        // rows that saveLiveChannels replaced.
        home = load();
        openList();
        live.recycler_channel.findViewHolderForAdapterPosition(0).itemView.performClick();
        LockDialog lock = (LockDialog) ShadowDialog.getLatestDialog();
        // A wrong PIN leaves content_url empty, so nothing starts playing. The test treats 0000 as
        // the PIN that is accepted.
        lock.et_pass.setText("1234");
        lock.btn_ok.performClick();
        assertEquals("", live.content_url);
        lock.et_pass.setText("0000");
        lock.btn_ok.performClick();
        assertEquals(provider.baseUrl() + "/live/demo/demo/101.ts", live.content_url);

        // A second server with the same data but another port gives a different server_url, and so
        // a playlist distinct from the one whose channel was locked.
        IptvProvider other = new IptvProvider(new File("stubs/iptv/provider/data"));
        other.start(0);
        try {
            live.getSharedPreferences("PREF", Context.MODE_PRIVATE).edit().putString("server_url", other.baseUrl()).commit();
            load();
            // After loading through the other server, the first channel of category "1" must not
            // carry the lock.
            assertFalse(RealmController.with().getLiveChannels("1").get(0).is_locked());
        } finally {
            other.stop();
        }
    }

    @Test
    public void unavailableStreamIsRetriedOnTheScheduleThenShowsTheDialog() throws Exception {
        // The provider's stream server answers 503 Service Unavailable from now on.
        int port = provider.getPort();
        // The failing server is bound to the same port, so the URLs already built from baseUrl now
        // reach it.
        provider.stop();
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        failing.createContext("/", exchange -> {
            // A length of -1 sends the 503 status with no body.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        failing.start();
        try {
            open();
            // Four retries at 1.5, 3, 6 and 12 s add up to 22.5 s of fake time. The 120 s bound
            // leaves room for each load attempt on top of that.
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 120_000);
        } finally {
            failing.stop(0);
        }
        long[] delays = new long[4];
        for (int attempt = 1; attempt <= 4; attempt++) {
            // For each attempt n, the reconnect status "n/4" marks when the wait began, and the
            // next loading status after it marks when the retry started. If the reconnect text is
            // missing, indexOf gives -1 and subList throws, failing the test.
            int failed = statuses.indexOf("Reconectando canal… " + attempt + "/4");
            int again = statuses.subList(failed, statuses.size()).indexOf("Carregando canal…") + failed;
            delays[attempt - 1] = times.get(again) - times.get(failed);
        }
        // Each retry starts on its written delay (1.5, 3, 6, 12 s), plus the few ms the engine takes to build.
        for (int attempt = 1; attempt <= 4; attempt++) {
            // Shifting 1500 left by attempt - 1 gives 1500, 3000, 6000 and 12000 ms. Each measured
            // delay must fall in [written, written + 400).
            long written = 1500L << (attempt - 1);
            assertTrue(java.util.Arrays.toString(delays), delays[attempt - 1] >= written && delays[attempt - 1] < written + 400);
        }
        // After the fourth retry fails, the last status is the unavailable text, and the error
        // dialog is showing.
        assertEquals("Canal indisponível no momento", statuses.get(statuses.size() - 1));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Não foi possível reproduzir o canal", shadowOf(dialog).getTitle().toString());

        // The dialog's compatible player takes the channel over on ExoPlayer 2.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Idling lets the switch posted by the neutral button run. The check then compares
        // content_url with the URI of the compatible player's current media item.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(live.content_url, live.playerView.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void sportsModeIsStoredForTheProfileAndDrivesTheLiveSpeed() throws Exception {
        open();
        waitFor(this::ready, 10_000);
        // Every label the sports control shows from here on is collected, so the wait below can
        // see a label even if it has already changed again.
        TextView sports = (TextView) control("dravebex_live_sports");
        List<String> labels = new ArrayList<>();
        sports.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) { labels.add(s.toString()); }
        });
        control("dravebex_live_settings").performClick();
        // Item 0 of the options opens the sports dialog, as the title assertion that follows
        // confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog sportsDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Modo esporte", shadowOf(sportsDialog).getTitle().toString());
        sportsDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        boolean stored = false;
        // The key ends in a per-profile suffix, so all PREF entries are scanned for the prefix
        // with a Boolean true value.
        for (Map.Entry<String, ?> entry : live.getSharedPreferences("PREF", 0).getAll().entrySet()) {
            stored |= entry.getKey().startsWith("dravebex_sports_mode_v1:") && Boolean.TRUE.equals(entry.getValue());
        }
        assertTrue(stored);
        // The one-second clip runs low on buffer, so the sports control slows the player down.
        waitFor(() -> labels.contains("Esporte · ajustando"), 10_000);
    }
}
