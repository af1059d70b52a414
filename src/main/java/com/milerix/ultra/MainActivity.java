/*
 * Starts the app by asking the panel for this device's account and settling where to go next.
 * onCreate leads to getUserInfoModel, which sends one bootstrap request, and OnGetResponseResult
 * hands the decoded account to StartupSupport. The panel check then runs dravebexContinuePanel
 * twice: first to run PanelSyncSupport.beforePanel, then, once first-install work is done, to open
 * the selector or the account. When the panel cannot be reached, checkLocalStorageAccount falls
 * back to the saved account unless it has expired. dravebexCheckAppInfoAfterRegistration stores
 * the account and opens the playlist selector, or the login when no playlist is saved.
 */
package com.milerix.ultra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.gson.Gson;
import com.milerix.ultra.apps.Constants;
import com.milerix.ultra.apps.LTVApp;
import com.milerix.ultra.helper.PreferenceHelper;
import com.milerix.ultra.models.AppInfoModel;
import com.milerix.ultra.remote.GetDataRequest;
import com.milerix.ultra.utils.DravebexPlaylistGuard;
import com.milerix.ultra.utils.Security;
import com.milerix.ultra.utils.Utils;

import org.json.JSONObject;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import site.dravebex.player.AdapterAndroid;
import site.dravebex.player.PanelInstallSupport;
import site.dravebex.player.PanelSyncSupport;
import site.dravebex.player.StartupSupport;

/**
 * The launcher: asks the panel for this device's account, brings the local playlists in line with
 * it and opens the playlist selector, or the login when there is no playlist yet.
 */
public class MainActivity extends Activity implements GetDataRequest.OnGetResponseListener {
    public View image_loader;
    public AppInfoModel appInfoModel;
    PreferenceHelper preferenceHelper;
    private String mac_address;
    /**
     * Set once the panel lookup has handed the account on; the next dravebexContinuePanel comes
     * from the first-install check, with the rows settled.
     */
    private boolean dravebexPanelChecked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        image_loader = findViewById(R.id.image_loader);
        preferenceHelper = new PreferenceHelper(this);
        getUserInfoModel();
    }

    private void getUserInfoModel() {
        // The MAC address is read before StartupSupport.begin, so it is known both to the panel
        // sync and to dravebexContinuePanel.
        mac_address = DravebexPlaylistGuard.getPanelMacAddress(this, preferenceHelper);
        // When StartupSupport.begin refuses, no request is sent and the activity waits as it is.
        if (!StartupSupport.begin(this)) return;
        // Reset for every new lookup, so the first dravebexContinuePanel of this run always takes
        // the beforePanel branch.
        dravebexPanelChecked = false;
        PanelSyncSupport.requestStarted(this);
        // 1000 is the request code; OnGetResponseResult checks it through
        // StartupSupport.isBootstrap.
        GetDataRequest request = new GetDataRequest(1000, this);
        StartupSupport.attach(this, request);
        String data = Security.getStringData(Utils.getDeviceId(this), LTVApp.version_name, false,
                preferenceHelper.getSharedPreferenceDeviceType());
        // The request body is the device id, version name and device type, packed by
        // Security.getStringData and wrapped by Security.getJsonData.
        request.getResponse(Constants.second_response_url, Security.getJsonData(data));
    }

    @Override
    public void OnGetResponseResult(JSONObject result, int requestCode) {
        // Replies that do not belong to the bootstrap request, or that arrive after StartupSupport
        // no longer accepts one, are dropped here.
        if (!StartupSupport.isBootstrap(this, requestCode) || !StartupSupport.complete(this)) return;
        try {
            // A missing reply is thrown so that it ends in the same StartupSupport.failed path as
            // a bad or undecodable one.
            if (result == null) throw new IOException("No account response");
            // The account sits Base64-style encoded in the "data" field; it is decoded to JSON
            // before any check.
            JSONObject account = new JSONObject(Security.getDecodedString(result.getString("data")));
            PanelSyncSupport.validateEnvelope(this, account);
            // The envelope must pass validateEnvelope before the JSON is mapped onto AppInfoModel;
            // a failed check lands in the catch.
            StartupSupport.syncPanel(this, new Gson().fromJson(account.toString(), AppInfoModel.class), mac_address);
        } catch (Exception e) {
            StartupSupport.failed(this);
        }
    }

    private void dravebexContinuePanel(AppInfoModel model) throws Exception {
        if (!dravebexPanelChecked) {
            dravebexPanelChecked = true;
            PanelSyncSupport.beforePanel(this, model, mac_address);
            return;
        }
        // Reached from PanelInstallSupport: the first-install preparation is done.
        getSharedPreferences("PREF", MODE_PRIVATE).edit().putBoolean("dravebex_first_reset_done_v9", true).commit();
        // When the panel asked for the selector, it is shown and the account is not opened.
        if (PanelSyncSupport.showSelectorIfRequested(this, model)) return;
        AdapterAndroid.beforeAccountOpen(this, model);
    }

    /**
     * The panel did not answer in time: go on with the saved account, if it has not expired.
     */
    private void checkLocalStorageAccount() {
        StartupSupport.usingSaved(this);
        // The copy in the file comes first; the one in preferences is used only when the file
        // gives nothing.
        AppInfoModel saved = DravebexPlaylistGuard.readSavedAppInfoFromFile();
        if (saved == null) saved = preferenceHelper.getSharedPreferenceAppInfo();
        if (saved == null || expired(saved)) {
            StartupSupport.failed(this);
            return;
        }
        DravebexPlaylistGuard.preserveSavedResult(getSharedPreferences("PREF", MODE_PRIVATE), saved);
        if (PanelInstallSupport.blockSaved(this)) return;
        AdapterAndroid.beforeAccountOpen(this, saved);
    }

    /**
     * A null or unparseable expiry date counts as not expired. The date parses to midnight at the
     * start of that day in the default time zone, and one day (86 400 000 ms) is added, so an
     * account that expires on day D still opens until the midnight that ends D.
     */
    private static boolean expired(AppInfoModel model) {
        if (model.getExpiredDate() == null) return false;
        try {
            Date end = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(model.getExpiredDate());
            return end.getTime() + 86400000L < System.currentTimeMillis();
        } catch (ParseException e) {
            return false;
        }
    }

    private void dravebexCheckAppInfoAfterRegistration(AppInfoModel model) {
        appInfoModel = model;
        preferenceHelper.setSharedPreferenceAppInfo(model);
        Utils.saveToFile(model);
        image_loader.setVisibility(View.GONE);
        Intent intent = new Intent();
        // A saved playlist sends the user to the selector with is_home false; otherwise the login
        // opens.
        if (DravebexPlaylistGuard.hasSavedPlaylist(model.getResult())) {
            intent.setClassName(this, "com.milerix.ultra.activities.ChangePlaylistActivity");
            intent.putExtra("is_home", false);
        } else {
            intent.setClassName(this, "com.renvavo.niceibo.activity.aaaaaaaaaaLogin");
        }
        startActivity(intent);
        // finish() takes the launcher off the back stack, so Back from the next screen does not
        // return here.
        finish();
    }
}
