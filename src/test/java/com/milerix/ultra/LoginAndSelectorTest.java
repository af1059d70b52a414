/*
 * Drives the start activity, the login screen and the playlist selector against a local panel
 * server held by the PanelFixture rule. The tests check what reaches the panel (panel.rows) and
 * what is stored in the PREF preferences under APP_INFO_MODEL. Each screen is reached by starting
 * MainActivity and following the Intents each activity starts as it finishes. run drives the main
 * looper until a condition holds or 30 s pass. One test calls DirectPanelProtocol directly with a
 * scripted Remote to check how a delete that was not sent is retried.
 */
package com.milerix.ultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.milerix.ultra.activities.ChangePlaylistActivity;
import com.milerix.ultra.activities.HomeActivity;
import com.renvavo.niceibo.activity.aaaaaaaaaaLogin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import iptv.provider.IptvProvider;
import site.dravebex.ibox.R;
import site.dravebex.player.AdapterEditModel;
import site.dravebex.player.DirectPanelProtocol;
import site.dravebex.player.DirectPanelStore;

/**
 * The login and the playlist selector from the start (MainActivity) against the panel stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginAndSelectorTest {
    /**
     * The fixture's name and server are the provider entry that the second test expects to be
     * matched.
     */
    @Rule
    public PanelFixture panel = new PanelFixture("TV Example", "http://tv.example:8080");
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * A server not in the provider list keeps the fallback name; the selector then opens the new
     * playlist by itself.
     */
    @Test
    public void aLoginSavesThePlaylistOnThePanelAndTheSelectorShowsAndOpensIt() throws Exception {
        // Uses a provider server on a free port whose address is not in the provider list; it is
        // stopped in finally.
        IptvProvider provider = new IptvProvider(new File("stubs/iptv/provider/data"));
        provider.start(0);
        try {
            // MainActivity must finish into the login; next waits for that and login checks the
            // target class.
            aaaaaaaaaaLogin login = login(next(start()));
            type(login, provider.baseUrl(), "demo", "demo");
            enter(login);
            Intent selector = next(login);
            // Waits until the "Salvando acesso" dialog has gone, so the panel save has finished
            // before the rows are read.
            run(() -> shown("Salvando acesso") == null);
            assertEquals(ChangePlaylistActivity.class.getName(), selector.getComponent().getClassName());
            JSONObject row = panel.rows().getJSONObject(0);
            // The saved URL is built from the typed server and credentials, with output=ts and
            // type=m3u_plus.
            assertEquals(provider.baseUrl() + "/get.php?username=demo&password=demo&output=ts&type=m3u_plus", row.getString("url"));
            // Without a provider match the name follows the DRAVEBEX <number> (<user>) pattern.
            assertTrue(row.getString("name"), row.getString("name").matches("DRAVEBEX \\d+ \\(demo\\)"));
            JSONArray saved = savedUrls();
            assertEquals(1, saved.length());
            assertEquals(row.getString("url"), saved.getJSONObject(0).getString("url"));
            // Only create() is run, which is enough for the list to be filled and for the single
            // row to be opened.
            ChangePlaylistActivity opened = Robolectric.buildActivity(ChangePlaylistActivity.class, selector).create().get();
            ListView list = opened.findViewById(R.id.playlist_list);
            assertEquals(1, list.getAdapter().getCount());
            assertEquals(row.getString("name"), list.getAdapter().getItem(0));
            // With a single row the selector opens it by itself and goes on to HomeActivity.
            assertEquals(HomeActivity.class.getName(), next(opened).getComponent().getClassName());
        } finally {
            provider.stop();
        }
    }

    @Test
    public void aServerInTheProviderListIsSavedUnderTheProviderName() throws Exception {
        aaaaaaaaaaLogin login = login(next(start()));
        type(login, "tv.example:8080", "bob", "pw");
        enter(login);
        next(login);
        run(() -> shown("Salvando acesso") == null);
        assertEquals("TV Example (bob)", panel.rows().getJSONObject(0).getString("name"));
        assertEquals("TV Example (bob)", savedUrls().getJSONObject(0).getString("name"));
    }

    @Test
    public void credentialsTheCodeRefusesShowItsDialogAndSaveNothing() throws Exception {
        aaaaaaaaaaLogin login = login(next(start()));
        // A password containing & is refused: the "Conexão pendente" dialog appears and neither
        // the panel nor the preferences get a row.
        type(login, "http://tv.example:8080", "bob", "p&w");
        enter(login);
        dialog("Conexão pendente");
        assertEquals(0, panel.rows().length());
        assertEquals(0, savedUrls().length());
    }

    @Test
    public void aLoginThatTimesOutOffersToReopenWithTheTypedFields() throws Exception {
        Intent intent = next(start());
        panel.stop();
        try (ServerSocket silent = new ServerSocket()) {
            silent.setReuseAddress(true);
            silent.bind(new InetSocketAddress("127.0.0.1", 443));
            aaaaaaaaaaLogin login = login(intent);
            type(login, "http://tv.example:8080", "bob", "pw");
            // The provider-list request waits out its read timeout, which the login's watchdog logs; its
            // idle check then settles the attempt (the list stays empty). Entrar is held until then.
            run(() -> watchdogLogged("fetch_completed"));
            run(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(150, TimeUnit.MILLISECONDS);
                return watchdogLogged("attempt_settled_ui_idle");
            });
            // Entrar is pressed only after the attempt has settled; the loading view must then
            // show.
            login.findViewById(R.id.btn_login).performClick();
            assertTrue(login.mLoading.isShown());
            // Advances the main looper's clock by 61 s so the login's timeout fires and shows its
            // dialog.
            shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);
            // The dialog's positive button reopens the login, which must come back with the typed
            // username and server.
            dialog("A conexão demorou demais").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            aaaaaaaaaaLogin again = login(next(login));
            assertEquals("bob", again.editText1.getText().toString());
            assertEquals("http://tv.example:8080", again.editText3.getText().toString());
        }
        assertEquals(0, savedUrls().length());
    }

    @Test
    public void editIsRefusedAndADeleteRemovesTheRowOnThePanelAndInTheList() throws Exception {
        // A long press selects the row; Edit shows "Alterar lista", whose positive button is
        // pressed; Delete then removes the row.
        ChangePlaylistActivity selector = selectorWithOneRow(false);
        ListView list = selector.findViewById(R.id.playlist_list);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        selector.findViewById(R.id.btn_edit).performClick();
        dialog("Alterar lista").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        selector.findViewById(R.id.btn_delete).performClick();
        // The latest dialog right after the Delete click is the one whose closing marks the end of
        // the delete.
        android.app.Dialog deleting = ShadowDialog.getLatestDialog();
        run(() -> list.getAdapter().getCount() == 0 && !deleting.isShowing());
        assertEquals(0, panel.rows().length());
        assertEquals(0, savedUrls().length());
    }

    /** A delete the remote reports as not sent (network down) goes back to PREPARED and is sent on the next step. */
    @Test
    public void aDeleteThatWasNotSentIsSentOnTheNextStep() throws Exception {
        String url = PanelFixture.row("9", "http://new.example:8080").getString("url");
        JSONObject account = new JSONObject().put("mac_address", PanelFixture.MAC)
                .put("urls", new JSONArray().put(PanelFixture.row("9", "http://new.example:8080")));
        // The store lives in its own directory under the app's files, and its macHash is set from
        // PanelFixture.MAC, the MAC the Remote's account reports.
        DirectPanelStore store = new DirectPanelStore(new File(context.getFilesDir(), "direct-test"), 1L);
        store.save(store.read().put("macHash", DirectPanelStore.sha(PanelFixture.MAC.getBytes("UTF-8"))));
        // The exception class is nested in DirectPanelProtocol and reached by reflection; its
        // constructor takes the cause, here a ConnectException.
        Constructor<?> notSent = Class.forName("site.dravebex.player.DirectPanelProtocol$RequestNotSentException")
                .getDeclaredConstructor(Throwable.class);
        notSent.setAccessible(true);
        // A one-element array lets the anonymous Remote read a flag that the test flips later.
        boolean[] down = {true};
        // read always returns the same account object; create and edit fail the test, so only
        // delete may be called.
        DirectPanelProtocol protocol = new DirectPanelProtocol(store, new DirectPanelProtocol.Remote() {
            @Override public JSONObject read() { return account; }
            @Override public String create(String route, JSONObject fields) { throw new AssertionError(); }
            @Override public void edit(String id, JSONObject fields) { throw new AssertionError(); }
            @Override public void delete(String id) throws Exception {
                // While down, delete throws the not-sent exception; once the flag is cleared it
                // empties the account's urls, so read sees no row.
                if (down[0]) throw (Exception) notSent.newInstance(new java.net.ConnectException());
                account.put("urls", new JSONArray());
            }
        }, () -> { });
        protocol.stageDirect("delete", AdapterEditModel.legacyIdentity(url), null, new JSONObject(), "savedatacode");
        try {
            // The first step must surface an IOException with the message REQUEST_NOT_SENT rather
            // than succeed.
            protocol.operationStep();
            fail();
        } catch (IOException failure) {
            assertEquals("REQUEST_NOT_SENT", failure.getMessage());
        }
        down[0] = false;
        // The second step sends the staged delete again and reports CONFIRMED.
        assertEquals("CONFIRMED", protocol.operationStep());
    }

    @Test
    public void aPanelChangeWhileTheSelectorIsShownRestartsTheStart() throws Exception {
        ChangePlaylistActivity selector = selectorWithOneRow(true);
        // Changing the rows while the selector is resumed and focused must make it finish and
        // start MainActivity again.
        panel.setRows(PanelFixture.row("9", "http://new.example:8080"), PanelFixture.row("10", "http://other.example:8080"));
        run(() -> {
            // Each pass advances the main looper by 1 s so the selector's panel refresh gets to
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            return selector.isFinishing();
        });
        assertEquals(MainActivity.class.getName(), shadowOf(selector).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * First start (the panel is prepared), then the panel gets a row and the next start opens the
     * selector with it; shown = resumed with focus, so the panel refresh polls.
     */
    private ChangePlaylistActivity selectorWithOneRow(boolean shown) throws Exception {
        // The first start goes through with an empty panel; after a row is added, the second
        // start's Intent leads to the selector.
        next(start());
        panel.setRows(PanelFixture.row("9", "http://new.example:8080"));
        org.robolectric.android.controller.ActivityController<ChangePlaylistActivity> controller =
                Robolectric.buildActivity(ChangePlaylistActivity.class, next(start())).create();
        // With shown true the controller goes on to start, resume, visible and window focus;
        // otherwise only create has run.
        ChangePlaylistActivity selector = (shown ? controller.start().resume().visible().windowFocusChanged(true) : controller).get();
        assertEquals(1, ((ListView) selector.findViewById(R.id.playlist_list)).getAdapter().getCount());
        return selector;
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static aaaaaaaaaaLogin login(Intent intent) {
        assertEquals(aaaaaaaaaaLogin.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(aaaaaaaaaaLogin.class, intent).setup().get();
    }

    /**
     * editText3 takes the server, editText1 the username and editText2 the password.
     */
    private static void type(aaaaaaaaaaLogin login, String server, String username, String password) {
        login.editText3.setText(server);
        login.editText1.setText(username);
        login.editText2.setText(password);
    }

    /** Presses Entrar once the provider list has arrived, as a user would: the login holds presses until its fetch ends. */
    private static void enter(aaaaaaaaaaLogin login) throws Exception {
        // A non-empty itemList means the provider list has arrived, after which the login accepts
        // the press.
        run(() -> !login.itemList.isEmpty());
        login.findViewById(R.id.btn_login).performClick();
    }

    /**
     * Matches the event name followed by a space, so a log message for a longer event name sharing
     * the same prefix does not count.
     */
    private static boolean watchdogLogged(String event) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DRAVEBEXLoginWatchdog")) {
            if (item.msg.startsWith(event + " ")) return true;
        }
        return false;
    }

    /**
     * Waits for the activity to finish, then returns the Intent it started, or null if it started
     * none.
     */
    private static Intent next(final android.app.Activity activity) throws Exception {
        run(activity::isFinishing);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static AlertDialog dialog(String title) throws Exception {
        run(() -> shown(title) != null);
        return shown(title);
    }

    private static AlertDialog shown(String title) {
        // Only dialogs still showing count; each is treated as an AlertDialog and matched by its
        // exact title.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && title.equals(shadowOf((AlertDialog) dialog).getTitle().toString())) return (AlertDialog) dialog;
        }
        return null;
    }

    /**
     * Fails with "the screen did not go on" after 30 s; each pass idles the main looper and then
     * sleeps 20 ms so background threads can progress.
     */
    private static void run(Callable<Boolean> until) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!until.call()) {
            assertTrue("the screen did not go on", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * A missing preference, or one without urls, yields an empty array, so "nothing saved" reads
     * as length 0.
     */
    private JSONArray savedUrls() throws Exception {
        String saved = context.getSharedPreferences("PREF", Context.MODE_PRIVATE).getString("APP_INFO_MODEL", "");
        JSONArray urls = saved.isEmpty() ? null : new JSONObject(saved).optJSONArray("urls");
        return urls == null ? new JSONArray() : urls;
    }
}
