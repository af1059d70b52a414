/*
 * Drives MainActivity under Robolectric against a local HTTPS panel server run by PanelFixture,
 * whose data file the tests rewrite before a start and read back after it. Each test launches the
 * activity, pumps the main looper until the activity finishes, and checks which activity it
 * started next. On a first start the panel's rows for this device must be deleted and a journal
 * ending in a DONE line written, and the next screen is the login. On later starts the panel's
 * rows are copied into the APP_INFO_MODEL preference and the playlist selector opens. Two failure
 * paths are covered: a server that accepts connections but never answers, and no server at all,
 * which shows a retry dialog.
 */
package com.milerix.ultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import site.dravebex.player.ProfileSupport;


/**
 * The start against the panel stand-in (stubs/standin/PanelServer on 127.0.0.1:443, which the
 * JVM reaches as panel-host.example through build/hosts).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DirectoryFsyncShadow.class)
public class MainActivityTest {
    /**
     * Target activities are compared as class-name strings, so renaming either class breaks these
     * checks without any compile error.
     */
    private static final String LOGIN = "com.renvavo.niceibo.activity.aaaaaaaaaaLogin";
    private static final String SELECTOR = "com.milerix.ultra.activities.ChangePlaylistActivity";
    /**
     * Equals the url PanelFixture.row builds for id 9 on the host used in prepareAndSyncOneRow, so
     * the synced preference must keep the row's url unchanged.
     */
    private static final String ROW_URL = "http://new.example:8080/get.php?username=u9&password=p&output=ts&type=m3u_plus";
    @Rule
    public PanelFixture panel = new PanelFixture();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Two rows are on the panel before the first start, so the first-start test can show that
        // both are removed.
        panel.setRows(PanelFixture.row("7", "http://old.example:8080"), PanelFixture.row("8", "http://older.example"));
    }

    @Test
    public void freshInstallDeletesThePanelRowsBeforeGoingOn() throws Exception {
        // finish waits for MainActivity to finish and returns the intent it started; on this first
        // start that must be the login screen.
        assertEquals(LOGIN, finish(start()).getComponent().getClassName());
        assertEquals(0, panel.rows().length());
        // The journal is read from the no-backup directory; only its DONE line is checked, not the
        // rest of its contents.
        String journal = new String(Files.readAllBytes(new File(context.getNoBackupFilesDir(),
                "dravebex-panel-install-v1").toPath()), StandardCharsets.UTF_8);
        assertTrue(journal, journal.contains("\nDONE\n"));
    }

    @Test
    public void rowsAddedAfterPreparationAreSyncedOnTheNextStart() throws Exception {
        // The first start deleted the two setUp rows, so the panel now holds only the row added
        // during preparation, and the syncing start must not delete it.
        prepareAndSyncOneRow();
        assertEquals(1, panel.rows().length());
        // The synced playlists are read back from the JSON stored under APP_INFO_MODEL in the PREF
        // file.
        JSONArray urls = new JSONObject(context.getSharedPreferences("PREF", Context.MODE_PRIVATE)
                .getString("APP_INFO_MODEL", "")).getJSONArray("urls");
        assertEquals(1, urls.length());
        assertEquals(ROW_URL, urls.getJSONObject(0).getString("url"));
    }

    /** Two saved playlists without an id, each on the panel by its address: the second's new password reaches its state too. */
    @Test
    public void twoSavedPlaylistsWithoutAnIdBothFollowTheirPanelRows() throws Exception {
        // A first start clears the setUp rows, so only the rows set below matter.
        finish(start());
        JSONObject a = PanelFixture.row("9", "http://a.example:8080"), b = PanelFixture.row("10", "http://b.example:8080");
        String saved = b.getString("url");
        // The saved model is written by hand with both playlists carrying an empty id, so the app
        // has nothing but the url to pair each one with a panel row.
        context.getSharedPreferences("PREF", Context.MODE_PRIVATE).edit().putString("APP_INFO_MODEL", new JSONObject()
                .put("mac_address", PanelFixture.MAC).put("urls", new JSONArray().put(new JSONObject(a.toString()).put("id", ""))
                        .put(new JSONObject(b.toString()).put("id", ""))).toString()).commit();
        // saved was read before b.put changed b's url, so the saved copy keeps password p while
        // the panel now offers q in an otherwise identical url.
        panel.setRows(a, b.put("url", saved.replace("password=p", "password=q")));
        assertEquals(SELECTOR, finish(start()).getComponent().getClassName());
        // The state key is built from ProfileSupport.identityUrl of the old url, so the pairing
        // must survive the password change; finding q there shows that the second playlist was
        // updated too, not only the first.
        assertEquals("q", context.getSharedPreferences("PREF", Context.MODE_PRIVATE)
                .getString("dravebex_state_" + ProfileSupport.identityUrl(saved) + "_password", ""));
    }

    @Test
    public void aPanelThatDoesNotAnswerFallsBackToTheSavedAccount() throws Exception {
        prepareAndSyncOneRow();
        // Stopping the fixture's server frees port 443 so the plain socket below can take it.
        panel.stop();
        // A bound ServerSocket queues connections but never accepts them, so the client connects
        // and then gets no reply at all, rather than a refused connection.
        try (ServerSocket silent = new ServerSocket()) {
            // Reuse must be set before bind, so the port can be taken again right after the
            // fixture's server closed it.
            silent.setReuseAddress(true);
            silent.bind(new InetSocketAddress("127.0.0.1", 443));
            MainActivity activity = start();
            // Real time passes first so that background threads can begin the request before the
            // looper's fake clock jumps.
            Thread.sleep(500);
            // Sixteen seconds of looper time run any timeout callbacks posted to the main thread,
            // after which the start must fall back to the saved account and open the selector.
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.SECONDS);
            assertEquals(SELECTOR, finish(activity).getComponent().getClassName());
        }
    }

    @Test
    public void aFailedRequestShowsRetryAndRetryAsksAgain() throws Exception {
        // With nothing listening, the first panel request fails.
        panel.stop();
        final MainActivity activity = start();
        // Uses the same pumping loop as finish, but waits for a dialog to be showing instead of
        // for the activity to finish.
        run(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Não foi possível conectar", shadowOf(dialog).getTitle().toString());
        // The server is restarted before the click, so the retried request reaches it with the two
        // setUp rows still present.
        panel.start();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The retry then completes an ordinary first start: the login screen opens and the rows
        // are deleted.
        assertEquals(LOGIN, finish(activity).getComponent().getClassName());
        assertEquals(0, panel.rows().length());
    }

    /**
     * First start (the panel's rows are deleted), then the panel gets a row and the next start
     * opens the selector with it.
     */
    private void prepareAndSyncOneRow() throws Exception {
        finish(start());
        panel.setRows(PanelFixture.row("9", "http://new.example:8080"));
        assertEquals(SELECTOR, finish(start()).getComponent().getClassName());
    }

    /**
     * setup() drives create, start, resume and visible, so the activity's start work has already
     * begun when this returns.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Intent finish(final MainActivity activity) throws Exception {
        // Only the first intent the activity started is taken; if it finished without starting
        // one, this returns null and the caller's getComponent call fails.
        run(activity::isFinishing);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void run(Callable<Boolean> until) throws Exception {
        // Gives the condition 30 s of wall-clock time; each pass runs queued main-looper work,
        // then sleeps 20 ms so worker threads can post more.
        long end = System.currentTimeMillis() + 30000;
        while (!until.call()) {
            // The deadline is checked before each pass, so the loop fails instead of spinning once
            // the time is up.
            assertTrue("the start did not go on", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
