/*
 * Login screen that takes a username, password and server address and turns them into a stored
 * playlist profile. On creation it shows the saved "mac_address" and starts Grab, which fills
 * itemList from a remote provider list. A login click passes LoginWatchdog.beforeClick and then
 * Taskrun. Taskrun sends the account to a remote endpoint; a non-empty reply leads through
 * onTaskCompleted and playlistname to addusingcode. addusingcode builds a named UrlModel and hands
 * it to AdapterAndroid.stageLogin. Key presses and lifecycle events are forwarded to
 * DravebexTurboMode. The "PREF" preferences file holds the MAC address and three one-shot flags
 * that each commit path sets.
 */
package com.renvavo.niceibo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.milerix.ultra.activities.ChangePlaylistActivity;
import com.milerix.ultra.helper.GetSharedInfo;
import com.milerix.ultra.helper.PreferenceHelper;
import com.milerix.ultra.models.AppInfoModel;
import com.milerix.ultra.remote.GetDataRequest;
import com.milerix.ultra.utils.DravebexAccessibilityZoom;
import com.milerix.ultra.utils.DravebexPlaylistGuard;
import com.milerix.ultra.utils.DravebexTurboMode;
import com.milerix.ultra.utils.Utils;
import com.renvavo.niceibo.task.GrabAsyncTask;
import com.renvavo.niceibo.task.ItemModel;
import com.renvavo.niceibo.task.MyAsyncTask;
import com.renvavo.niceibo.task.MyAsyncTaskAdd;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import site.dravebex.ibox.R;
import site.dravebex.player.AdapterAndroid;
import site.dravebex.player.LoginRecovery;
import site.dravebex.player.LoginWatchdog;
import site.dravebex.player.ProfileSupport;

/**
 * Login screen. perant, installID, Taskruncode, restartApp, add and run are implemented natively.
 */
public class aaaaaaaaaaLogin extends Activity implements MyAsyncTask.OnTaskCompleted, GetDataRequest.OnGetResponseListener {
    public RelativeLayout mLoading;
    public FrameLayout code_holder, user_holder, pass_hoder;


    public TextView mNotitital, mNoticontent, mMAcMY;
    public EditText editText1, editText2, editText3;
    public Button loginbtn;
    public CheckBox mCheck;
    public int itamcout;
    public String nextactivity;
    public SharedPreferences sharedPreferences;
    /**
     * Starts empty in onCreate and gains one entry per provider row parsed by Grab.
     */
    public List<ItemModel> itemList;


    /**
     * Set true only after ProfileSupport.begin succeeds. The catch blocks read it to tell
     * LoginRecovery whether a profile was already begun when the failure happened.
     */
    private boolean dravebexLoginProfileBegan;

    /**
     * Commits a profile directly: loads the stored AppInfo (creating empty objects when absent),
     * begins the profile, saves the credentials, adds the model to the list, then persists the
     * result to preferences and to file before opening ChangePlaylistActivity.
     */
    private void dravebexAdapterCommitProfile(String providerName, String username, String password, String serverUrl, String fallbackId) {
        dravebexLoginProfileBegan = false;
        try {
            PreferenceHelper helper = new PreferenceHelper(this);
            AppInfoModel info = helper.getSharedPreferenceAppInfo();
            if (info == null) info = new AppInfoModel();
            List<AppInfoModel.UrlModel> list = info.getResult();
            if (list == null) list = new ArrayList<AppInfoModel.UrlModel>();
            AppInfoModel.UrlModel model = new AppInfoModel.UrlModel();
            model.setId(fallbackId);
            model.setName(providerName);
            model.setUrl(GetSharedInfo.getPlaylistUrl(serverUrl, username, password));
            // begin comes before the credentials are written, and the flag below is raised only
            // once it returns, so a failure in begin is reported with safeContinue false.
            ProfileSupport.begin(this, model);
            dravebexLoginProfileBegan = true;
            helper.setSharedPreferenceUsername(username);
            helper.setSharedPreferencePassword(password);
            helper.setSharedPreferenceServerUrl(serverUrl);
            list = (List) ProfileSupport.add(this, list, model);
            info.setResult(list);
            // Marks the edit as manual before the new list is saved.
            DravebexPlaylistGuard.markManualPlaylistEdit(this);
            helper.setSharedPreferenceAppInfo(info);
            Utils.saveToFile(info);
            // commit writes synchronously, so the three flags are on disk before
            // ChangePlaylistActivity is started.
            getSharedPreferences("PREF", MODE_PRIVATE)
                    .edit()
                    .putBoolean("dravebex_auto_open_after_add", true)
                    .putBoolean("dravebex_suppress_not_working_once", true)
                    .putBoolean("dravebex_allow_one_playlist_after_add", true)
                    .commit();
            Toast.makeText(this, "Lista salva.", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, ChangePlaylistActivity.class);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            // Captured before the flag is reset, so LoginRecovery learns whether the failure came
            // after ProfileSupport.begin.
            boolean safeContinue = dravebexLoginProfileBegan;
            dravebexLoginProfileBegan = false;
            LoginWatchdog.commitFailed(this);
            LoginRecovery.failed(this, safeContinue);
        }
    }

    private String normalizeDravebexDns(String raw) {
        if (raw == null) return "http://";
        raw = raw.trim();
        if (raw.length() == 0) return "http://";
        if (!raw.startsWith("http://") && !raw.startsWith("https://")) {
            raw = "http://" + raw;
        }
        if (raw.endsWith("/")) raw = raw.substring(0, raw.length() - 1);
        return raw;
    }

    private String resolveDravebexPlaylistName(String dns) {
        return LoginWatchdog.resolveProviderName(this, dns);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled here; key-up events always go to the default dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int key = event.getKeyCode();
            View focused = getCurrentFocus();
            boolean inField = focused instanceof EditText;
            // Digit keys switch turbo mode only outside text fields, so typing 1 or 2 into a field
            // still enters the digit. The coloured keys switch modes wherever focus is.
            if (key == KeyEvent.KEYCODE_PROG_GREEN || (key == KeyEvent.KEYCODE_1 && !inField)) {
                DravebexTurboMode.select(this, 1);
                return true;
            }
            if (key == KeyEvent.KEYCODE_PROG_BLUE || (key == KeyEvent.KEYCODE_2 && !inField)) {
                DravebexTurboMode.select(this, 2);
                return true;
            }
            // Down moves from username to password to the login button. Any other focused view, or
            // a missing target view, gets the default handling.
            if (key == KeyEvent.KEYCODE_DPAD_DOWN && focused != null) {
                int fid = focused.getId();
                if (fid == R.id.ed_username) {
                    View next = findViewById(R.id.ed_password);
                    if (next != null) {
                        next.requestFocus();
                        return true;
                    }
                } else if (fid == R.id.ed_password) {
                    View next = findViewById(R.id.btn_login);
                    if (next != null) {
                        next.requestFocus();
                        return true;
                    }
                }
                return super.dispatchKeyEvent(event);
            }
            // Yellow key, or down with nothing focused, jumps to the turbo button
            if (key == KeyEvent.KEYCODE_PROG_YELLOW || key == KeyEvent.KEYCODE_DPAD_DOWN) {
                View turbo = findViewById(R.id.btn_turbo_v2);
                if (turbo != null) {
                    turbo.requestFocus();
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The "PREF" file supplies mac_address here and in Taskrun.
        sharedPreferences = getSharedPreferences("PREF", MODE_PRIVATE);
        mLoading = findViewById(R.id.loading);
        mMAcMY = findViewById(R.id.txt_mac);
        editText1 = findViewById(R.id.ed_username);
        editText2 = findViewById(R.id.ed_password);
        editText3 = findViewById(R.id.ed_server);
        loginbtn = findViewById(R.id.btn_login);
        mMAcMY.setText(sharedPreferences.getString("mac_address", ""));
        // Created before Grab, because the Grab callback appends to this list.
        itemList = new ArrayList<ItemModel>();
        Grab();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DravebexTurboMode.updateStatus(this);
    }

    native void perant();

    public native void installID();

    /**
     * Sends the typed account to the panel's savedata route; the panel's answer hands on to
     * playlistname, which confirms and commits the profile.
     */
    public void Taskrun() {
        // Normalised first, because the same dns value is both sent and used to look up the
        // provider name.
        String dns = normalizeDravebexDns(editText3.getText().toString());
        // Each query value is URL-encoded, so "a b&c" is sent as "a+b%26c".
        String url = "https://panel.example/api/savedata.php?mac_address=" + encode(sharedPreferences.getString("mac_address", ""))
                + "&username=" + encode(editText1.getText().toString()) + "&password=" + encode(editText2.getText().toString())
                + "&dns=" + encode(dns) + "&pname=" + encode(resolveDravebexPlaylistName(dns));
        mLoading.setVisibility(View.VISIBLE);
        new MyAsyncTaskAdd(url, new MyAsyncTaskAdd.OnTaskCompleted() {
            @Override
            public void onTaskCompleted(String response, String url) {
                // The username and password are read from the fields when the reply arrives, not
                // when the request was sent.
                aaaaaaaaaaLogin.this.onTaskCompleted(response, url, editText1.getText().toString(), editText2.getText().toString());
            }
        }).execute();
    }

    /**
     * UTF-8 is always supported, so the checked exception is rethrown unchecked.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public native void Taskruncode();

    /**
     * Fills itemList with the panel's provider list (JSON array of name and url).
     */
    public void Grab() {
        new GrabAsyncTask("https://panel.example/api/providers.php", new GrabAsyncTask.OnTaskCompleted() {
            @Override
            public void onTaskCompleted(String response) {
                // A parse failure is swallowed. Rows added before it stay, so with three rows
                // where the second lacks "url", only the first row is kept.
                try {
                    JSONArray rows = new JSONArray(response);
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject row = rows.getJSONObject(i);
                        itemList.add(new ItemModel(row.getString("name"), row.getString("url")));
                    }
                } catch (Exception ignored) {
                }
            }
        }).execute();
    }

    public native void restartApp(Context context, String name);

    public native void add(String str, String str2);

    public native void run();

    /**
     * Reached after a non-empty reply to Taskrun. Sets the three one-shot flags synchronously,
     * then names the playlist from the server text as typed; addusingcode normalises that text
     * itself.
     */
    public void playlistname(String serverUrl) {
        getSharedPreferences("PREF", MODE_PRIVATE).edit()
                .putBoolean("dravebex_auto_open_after_add", true)
                .putBoolean("dravebex_suppress_not_working_once", true)
                .putBoolean("dravebex_allow_one_playlist_after_add", true)
                .commit();
        String safeProviderName = resolveDravebexPlaylistName(serverUrl);
        addusingcode(safeProviderName, this.editText1.getText().toString(), this.editText2.getText().toString(), serverUrl);
    }


    @Override
    public void OnGetResponseResult(JSONObject response, int request_code) {
    }

    @Override
    public void onTaskCompleted(String response, String url, String username, String password) {
        // A null or empty reply ends the login silently. The server field is re-read here, so its
        // current text is used.
        if (response != null && response.length() > 0) playlistname(editText3.getText().toString());
    }

    // Kept for the layout's click binding; intentionally does nothing.
    public void onResellerCodeClick(View view) {
        return;
    }

    public void onLoginClick(View view) {
        // When the watchdog refuses, no request is sent.
        if (!LoginWatchdog.beforeClick(this)) return;
        Taskrun();
    }


    public void onTurboV1Click(View view) {
        DravebexTurboMode.select(this, 1);
    }

    public void onTurboV2Click(View view) {
        DravebexTurboMode.select(this, 2);
    }

    public void onZoomClick(View view) {
        DravebexAccessibilityZoom.showChooser(this);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // VPN permission results are forwarded to the turbo mode after the default handling.
        super.onActivityResult(requestCode, resultCode, data);
        DravebexTurboMode.handleVpnResult(this, requestCode, resultCode);
    }

    @Override
    protected void onStart() {
        super.onStart();
        DravebexTurboMode.appStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        DravebexTurboMode.appStopped(this);
    }


    /**
     * Builds the playlist model and hands it to AdapterAndroid.stageLogin instead of saving it
     * here. Nothing in this method sets dravebexLoginProfileBegan, so a failure is always reported
     * with safeContinue false.
     */
    public void addusingcode(String name, String username, String password, String serverUrl) {
        // When the watchdog denies the commit, nothing is built and no failure is reported.
        if (!LoginWatchdog.allowCommit(this)) return;
        dravebexLoginProfileBegan = false;
        try {
            String dns = normalizeDravebexDns(serverUrl);
            PreferenceHelper cred = new PreferenceHelper(this);
            AppInfoModel info = cred.getSharedPreferenceAppInfo();
            if (info == null) info = new AppInfoModel();
            List<AppInfoModel.UrlModel> list = info.getResult();
            if (list == null) list = new ArrayList<AppInfoModel.UrlModel>();

            AppInfoModel.UrlModel model = new AppInfoModel.UrlModel();
            // The id is the current millisecond clock as a decimal string.
            model.setId(Long.toString(System.currentTimeMillis()));
            String playlistName = name;
            // Empty names or names that look like an address fall back to the provider name
            if (playlistName == null || (playlistName = playlistName.trim()).length() <= 0 || playlistName.contains("://") || playlistName.contains(".") || playlistName.contains("/")) {
                playlistName = resolveDravebexPlaylistName(dns);
            }
            playlistName = LoginWatchdog.correctProviderLabel(this, playlistName, dns);
            if (username != null && username.trim().length() > 0) {
                // For example, the label "Provider" with username " user1 " becomes "Provider
                // (user1)".
                playlistName = playlistName + " (" + username.trim() + ")";
            }
            model.setName(playlistName);
            // Uses the normalised dns, not the raw serverUrl, so the URL always has a scheme and
            // no trailing slash.
            model.setUrl(GetSharedInfo.getPlaylistUrl(dns, username, password));
            AdapterAndroid.stageLogin(this, model, username, password, dns);
            return;
        } catch (Exception e) {
            boolean safeContinue = dravebexLoginProfileBegan;
            dravebexLoginProfileBegan = false;
            LoginWatchdog.commitFailed(this);
            LoginRecovery.failed(this, safeContinue);
            return;
        }
    }

    /**
     * Same path as playlistname, but the credentials come from the caller instead of the text
     * fields.
     */
    public void playlistnamecode(String username, String password, String serverUrl) {
        getSharedPreferences("PREF", MODE_PRIVATE).edit()
                .putBoolean("dravebex_auto_open_after_add", true)
                .putBoolean("dravebex_suppress_not_working_once", true)
                .putBoolean("dravebex_allow_one_playlist_after_add", true)
                .commit();
        String safeProviderName = resolveDravebexPlaylistName(serverUrl);
        addusingcode(safeProviderName, username, password, serverUrl);
    }
}
