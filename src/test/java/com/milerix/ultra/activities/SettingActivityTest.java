/*
 * Runs SettingActivity as HomeActivity's settings button opens it, with a large screen qualifier
 * so rows are laid out on screen. setUp seeds PREF and clears three static fields of
 * OpenStateBridge, so no plan carries over between tests in the same process. Tests choose
 * settings by their own position number through select, then drive the AlertDialog that opens
 * through pick and ok, each followed by a 400 ms fake-clock idle. oldApp seeds the
 * ibox_open_profiles_v1 and ibox_parental_v1 preference files and calls
 * OpenStateBridge.initialize, so imported favourites, resume entries and PIN locks reach the
 * screen.
 */
package com.milerix.ultra.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.milerix.ultra.R;
import com.milerix.ultra.dlgfragment.LockDialog;
import com.milerix.ultra.dlgfragment.ParentControlDlgFragment;
import com.milerix.ultra.helper.PreferenceHelper;
import com.milerix.ultra.helper.RealmController;
import com.milerix.ultra.models.EPGChannel;
import com.milerix.ultra.models.MovieModel;
import com.milerix.ultra.utils.DravebexAccessibilityZoom;
import com.milerix.ultra.utils.DravebexSignatureGuard;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import site.dravebex.player.OpenStateBridge;
import site.dravebex.player.OpenStatePlan;

/** The settings screen, opened the way the home screen's settings entry opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h2000dp")
public class SettingActivityTest {
    private Application app;
    private SharedPreferences pref;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        pref = app.getSharedPreferences("PREF", Context.MODE_PRIVATE);
        // commit() is synchronous, so the app info and the zoom flag are in PREF before any screen
        // is built.
        pref.edit().putString("APP_INFO_MODEL", "{\"urls\":[],\"price\":\"9\",\"expire_date\":\"2030-01-01\"}")
                .putBoolean("dravebex_accessibility_zoom_seen_v5", true).commit();
        // OpenStateBridge keeps its plan per process; each test starts from its own preferences.
        for (String name : new String[] {"application", "plan", "dravebexProjectedIndexPlan"}) {
            // Clearing application as well forces the next initialize to read this test's
            // preferences again.
            setStatic(OpenStateBridge.class, name, null);
        }
    }

    /**
     * A null target sets the static field. A renamed field gives NoSuchFieldException and fails
     * setUp.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private SettingActivity open() {
        // Every call builds a new HomeActivity and so a new SettingActivity. Tests that call
        // open() twice compare two separate screens.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.btn_setting).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * position is the setting's own number from getPosition, not its adapter index. The loop finds
     * the row carrying that number and clicks it, and fails when no row has it.
     */
    private static void select(SettingActivity activity, int position) {
        for (int i = 0; i < activity.settingLists.size(); i++) {
            if (activity.settingLists.get(i).getPosition() == position) {
                activity.recycler_setting.findViewHolderForAdapterPosition(i).itemView.performClick();
                idle();
                return;
            }
        }
        fail("no setting " + position);
    }

    /**
     * Returns the latest AlertDialog, which is still the previous one if the last click opened
     * none.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void pick(int index) {
        shadowOf(dialog()).clickOnItem(index);
        idle();
    }

    private static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Setting 1: types the current PIN and a new one twice, presses OK, returns the dialog. */
    private static ParentControlDlgFragment changePin(SettingActivity activity, String current, String next) {
        // The fragment opened by setting 1 is found by its tag. The same new PIN goes into both
        // the new and confirm fields.
        select(activity, 1);
        ParentControlDlgFragment change = (ParentControlDlgFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("fragment_parent");
        change.et_password.setText(current);
        change.et_new_password.setText(next);
        change.et_confirm_password.setText(next);
        change.btn_ok.performClick();
        return change;
    }

    private static EPGChannel channel(String id, String name, String category) {
        EPGChannel channel = new EPGChannel();
        channel.setStream_id(id);
        channel.setName(name);
        channel.setCategory_id(category);
        channel.setCategory_name("Cat " + category);
        return channel;
    }

    /** The old app's profile p1 with these records (their "key" is the preference key). */
    private void oldApp(JSONObject parental, JSONObject... records) throws Exception {
        // Profile p1 is stored and selected. Each record's "key" is removed and used as the
        // preference key, and the rest gains "profile":"p1". For example,
        // {"key":"favorite_1","kind":"live"} is stored under favorite_1 as
        // {"kind":"live","profile":"p1"}.
        SharedPreferences.Editor home = app.getSharedPreferences("ibox_open_profiles_v1", Context.MODE_PRIVATE).edit()
                .putString("profiles", new JSONArray().put(new JSONObject().put("id", "p1").put("name", "Casa")
                        .put("baseUrl", "http://127.0.0.1:8080").put("user", "demo").put("password", "demo")).toString())
                .putString("selected", "p1");
        for (JSONObject record : records) {
            home.putString((String) record.remove("key"), record.put("profile", "p1").toString());
        }
        home.commit();
        // With parental null, no PIN record is written, so the screen falls back on the built-in
        // PIN.
        if (parental != null) {
            app.getSharedPreferences("ibox_parental_v1", Context.MODE_PRIVATE).edit()
                    .putString("p1", parental.toString()).commit();
        }
        // What LTVApp.onCreate does at the next start.
        OpenStateBridge.initialize(app);
    }

    @Test
    public void itemsDoTheirCasesWork() {
        RealmController realm = RealmController.with();
        // Two channels in two categories, one recent channel and one movie with a resume position
        // give settings 5, 8 and 9 something to clear or hide.
        realm.saveLiveChannels(Arrays.asList(channel("1", "News", "1"), channel("2", "Show", "2")));
        realm.addToRecentChannels("News", true, null);
        MovieModel movie = new MovieModel();
        movie.setStream_id("7");
        movie.setName("Filme");
        realm.saveMovies(Collections.singletonList(movie));
        realm.addPositionToMovies("Filme", true, 200000, 10, "");
        PreferenceHelper prefs = new PreferenceHelper(app);
        prefs.setSharedPreferenceResumeModel(realm.getResumeMovies());
        SettingActivity activity = open();

        // Setting 11, row 1, stores live order 1.
        select(activity, 11);
        pick(1);
        assertEquals(1, prefs.getSharedPreferenceLiveOrder());

        // Setting 8 clears the recent channels straight away, with no confirmation.
        select(activity, 8);
        assertTrue(realm.getRecentChannelNames().isEmpty());

        // Setting 9 needs OK, and then clears the resume list both in Realm and in the copy kept
        // in preferences.
        select(activity, 9);
        ok();
        assertTrue(realm.getResumeMovies().isEmpty());
        assertTrue(prefs.getSharedPreferenceResumeModel().isEmpty());

        // Picking row 0 and pressing OK hides category "1", so only "2" is left among the
        // categories.
        select(activity, 5);
        pick(0);
        ok();
        assertEquals(Collections.singletonList("1"), prefs.getSharedPreferenceInvisibleCategories(0));
        assertEquals(Collections.singleton("2"),
                realm.getCategories(0, prefs.getSharedPreferenceInvisibleCategories(0)).keySet());

        // Back finishes the screen and returns a result with is_changed.
        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getResultIntent().hasExtra("is_changed"));
    }

    @Test
    public void importedTitlesAndPinGuardPlaybackAndPinChange() throws Exception {
        // The lock key is the hash of "episode", a newline and the episode id. The PIN hash uses
        // the salt "s" and "1234" in the same way, which makes 1234 the imported PIN.
        String episodeLock = OpenStatePlan.hash("episode\n501");
        oldApp(new JSONObject().put("salt", "s").put("pinHash", OpenStatePlan.hash("s\n1234"))
                        .put("items", new JSONObject().put(episodeLock, true)),
                new JSONObject().put("key", "favorite_1").put("kind", "episode").put("id", "501").put("name", "Drama")
                        .put("season", 1).put("episode", 2),
                new JSONObject().put("key", "resume_2").put("kind", "catchup").put("id", "900").put("name", "Jornal")
                        .put("directUrl", "http://127.0.0.1:8080/timeshift/demo/demo/60/1/3.ts"));
        SettingActivity activity = open();

        // Setting 60002 lists the imported entries. The episode label combines name, season and
        // episode, and the catch-up entry shows a recorded-programme label.
        select(activity, 60002);
        {
            AlertDialog list = dialog();
            assertEquals("Drama · T1 E2", list.getListView().getAdapter().getItem(0));
            assertEquals("Jornal · Programa gravado", list.getListView().getAdapter().getItem(1));
        }
        // The first pick chooses the Drama episode, and the second takes row 0 of the dialog it
        // opens, which leads to the PIN prompt.
        pick(0);
        pick(0);
        EditText pin = (EditText) shadowOf(dialog()).getView();
        pin.setText("0000");
        ok();
        // A wrong PIN sets an error on the field and starts nothing.
        assertNotNull(pin.getError());
        assertNull(shadowOf(activity).getNextStartedActivity());
        pin.setText("1234");
        ok();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.dravebex.modern.DravebexModernPlayerActivity", play.getComponent().getClassName());
        // The episode URL is built from the profile's base URL, user, password and the id 501.
        assertEquals("http://127.0.0.1:8080/series/demo/demo/501.mp4", play.getStringExtra("dravebex.modern.uri"));

        // The counts are correct, put-code and incorrect, in that order. A wrong and then a right
        // PIN must give [1, 0, 1].
        int[] heard = new int[3];
        LockDialog lock = new LockDialog(activity, new LockDialog.OnPinListener() {
            public void OnPinCorrect() { heard[0]++; }
            public void OnPutPinCode() { heard[1]++; }
            public void OnPinIncorrect() { heard[2]++; }
        });
        lock.show();
        lock.et_pass.setText("0000");
        lock.btn_ok.performClick();
        // The dialog stays open after a wrong PIN and closes after the right one.
        assertTrue(lock.isShowing());
        lock.et_pass.setText("1234");
        lock.btn_ok.performClick();
        assertEquals("[1, 0, 1]", Arrays.toString(heard));
        assertFalse(lock.isShowing());

        // Setting 20 asks for the imported PIN 1234 before its choices open.
        select(activity, 20);
        ((EditText) shadowOf(dialog()).getView()).setText("1234");
        ok();
        pick(0);

        // "12a" is rejected with an error on the new-password field. The fragment stays usable, so
        // the next attempt with 98765 goes through.
        ParentControlDlgFragment change = changePin(activity, "1234", "12a");
        assertNotNull(change.et_new_password.getError());
        change.et_new_password.setText("98765");
        change.et_confirm_password.setText("98765");
        change.btn_ok.performClick();
        // The plan is saved as JSON under "plan" in dravebex_open60002_import. The first parent
        // entry must accept the new PIN and still keep the episode lock and the adult categories.
        JSONObject parents = new JSONObject(app.getSharedPreferences("dravebex_open60002_import", Context.MODE_PRIVATE)
                .getString("plan", "")).getJSONObject("parents");
        JSONObject parent = parents.getJSONObject(parents.keys().next());
        assertTrue(OpenStatePlan.verifyPin(parent, "98765"));
        assertTrue(parent.getJSONObject("items").getBoolean(episodeLock));
        assertTrue(parent.getBoolean("adultCategories"));
    }

    /** Without an imported PIN, item 20 asks the PIN set in item 1, then turns parental control off and on. */
    @Test
    public void parentalToggleAsksTheBuiltInPin() {
        SettingActivity activity = open();
        // With no imported PIN, the built-in one changes from 0000 to 4321.
        changePin(activity, "0000", "4321");
        PreferenceHelper prefs = new PreferenceHelper(app);
        // Each round toggles the setting. The old PIN 0000 leaves it as it was, and 4321 switches
        // it: on the first round from true to false, on the second back to true.
        for (boolean on : new boolean[] {false, true}) {
            select(activity, 20);
            LockDialog lock = (LockDialog) ShadowDialog.getLatestDialog();
            lock.et_pass.setText("0000");
            lock.btn_ok.performClick();
            assertEquals(!on, prefs.getSharedPreferenceParentControl());
            lock.et_pass.setText("4321");
            lock.btn_ok.performClick();
            assertEquals(on, prefs.getSharedPreferenceParentControl());
        }
    }

    /**
     * A favourite matched by its URL, unfavourited, stays off when the catalogue is loaded again;
     * one unfavourited and favourited again is on.
     */
    @Test
    public void favouritesApplyToTheLoadedCatalogue() throws Exception {
        String url = "http://127.0.0.1:8080/live/demo/demo/5.ts";
        // The first record matches News by its URL although its id "x5" is not the stream id, and
        // the second record matches Show by id 6.
        oldApp(null, new JSONObject().put("key", "favorite_1").put("kind", "live").put("id", "x5").put("name", "News")
                        .put("directUrl", url),
                new JSONObject().put("key", "favorite_2").put("kind", "live").put("id", "6").put("name", "Show"));
        EPGChannel news = channel("5", "News", "1");
        news.setUrl(url);
        EPGChannel show = channel("6", "Show", "1");
        RealmController.with().saveLiveChannels(Arrays.asList(news, show));
        // Unfavouriting both and then refavouriting Show leaves News off and Show on.
        OpenStateBridge.favoriteChanged(news, false);
        OpenStateBridge.favoriteChanged(show, false);
        OpenStateBridge.favoriteChanged(show, true);
        SettingActivity activity = open();
        // user_id is derived from the M3U URL made of the same server, user and password, and is
        // also written to PREF so the reload sees it.
        activity.user_id = OpenStatePlan.nativeId("http://127.0.0.1:8080/get.php?username=demo&password=demo&type=m3u_plus&output=ts");
        pref.edit().putString("user_id", activity.user_id).commit();
        activity.realm = RealmController.with().realm;
        // doNextTask(true) loads the catalogue again through the screen and applies the imported
        // favourites.
        activity.doNextTask(true);
        // getLiveChannels("1") lists News and then Show, in the order they were saved.
        assertFalse(RealmController.with().getLiveChannels("1").get(0).is_favorite());
        assertTrue(RealmController.with().getLiveChannels("1").get(1).is_favorite());
    }

    @Test
    public void zoomChangesTheNextScreenAndHelpCopiesDiagnostics() throws Exception {
        // The zoom hooks are installed once per process; install them on this test's application.
        setStatic(DravebexAccessibilityZoom.class, "installed", false);
        // The installed flag was reset above, so install runs again on this test's application.
        DravebexAccessibilityZoom.install(app);
        // The text size is measured on a screen opened before any zoom choice.
        float before = ((TextView) open().findViewById(R.id.txt_setting)).getTextSize();
        SettingActivity activity = open();
        select(activity, 21);
        // Row 9 of the zoom chooser must double the text size of screens opened afterwards, within
        // 0.5 pixel.
        pick(9);
        dialog().dismiss();
        idle();
        TextView next = open().findViewById(R.id.txt_setting);
        assertEquals(2f * before, next.getTextSize(), 0.5f);

        // Setting 22, row 0, followed by OK copies diagnostic text containing "Android" to the
        // clipboard.
        select(activity, 22);
        pick(0);
        ok();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("Android"));
    }

    /** A zoom chooser still open when its screen is recreated (rotation) does not keep the next one shut. */
    @Test
    public void zoomChooserOpensAgainAfterItsScreenIsRecreated() throws Exception {
        setStatic(DravebexAccessibilityZoom.class, "installed", false);
        DravebexAccessibilityZoom.install(app);
        SettingActivity activity = open();
        select(activity, 21);
        AlertDialog first = dialog();
        // Recreating the screen while the chooser is still showing must not stop the next chooser
        // from opening.
        activity.recreate();
        select(open(), 21);
        // A new dialog must open instead of the old one being returned again.
        assertNotSame(first, dialog());
        dialog().dismiss();
        idle();
    }

    @Test
    public void signatureGuardRefusesThisBuildAndOtherPackages() {
        // Covers the test application's own context and a wrapper that reports the package name
        // "other.app".
        for (Context context : new Context[] {app, new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "other.app";
            }
        }}) {
            try {
                DravebexSignatureGuard.enforce(context);
                // Reached only if enforce returns normally; the expected SecurityException skips
                // it.
                fail("accepted");
            } catch (SecurityException expected) {
            }
        }
    }
}
