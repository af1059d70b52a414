/*
 * Builds and runs the settings screen: a four-column grid of numbered setting tiles that opens
 * choice dialogs, writes the chosen values into PreferenceHelper and moves to other screens.
 * onCreate loads the stored app info and localized words, builds the tile list (passed through
 * OpenStateBridge.appendSettings), and hands it to SettingRecyclerAdapter. Each tile callback goes
 * first to OpenStateBridge.settingSelected and then, if not consumed, to a switch on the tile's
 * fixed id. Most dialogs share one pattern: tapping again while a dialog with the same tag exists
 * removes it instead of opening a second one. dispatchKeyEvent uses the last reported grid index
 * to move D-pad focus between the grid, the back button and the pay buttons.
 */
package com.milerix.ultra.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dravebex.modern.DravebexModernBridge;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.milerix.ultra.R;
import com.milerix.ultra.adapter.SettingRecyclerAdapter;
import com.milerix.ultra.apps.BaseActivity;
import com.milerix.ultra.apps.LTVApp;
import com.milerix.ultra.apps.SideMenu;
import com.milerix.ultra.dlgfragment.AddPlaylistDlgFragment;
import com.milerix.ultra.dlgfragment.ClearHistoryDlgFragment;
import com.milerix.ultra.dlgfragment.ExternalPlayerDlgFragment;
import com.milerix.ultra.dlgfragment.HideCategoryDlgFragment;
import com.milerix.ultra.dlgfragment.LanguageDlgFragment;
import com.milerix.ultra.dlgfragment.LiveSortDlgFragment;
import com.milerix.ultra.dlgfragment.NoConnectionDlgFragment;
import com.milerix.ultra.dlgfragment.ParentControlDlgFragment;
import com.milerix.ultra.dlgfragment.PayForTvDlgFragment;
import com.milerix.ultra.dlgfragment.SubtitleSettingDlgFragment;
import com.milerix.ultra.dlgfragment.UpdateDlgFragment;
import com.milerix.ultra.helper.GetSharedInfo;
import com.milerix.ultra.helper.PreferenceHelper;
import com.milerix.ultra.helper.RealmController;
import com.milerix.ultra.models.AppInfoModel;
import com.milerix.ultra.models.LanguageModel;
import com.milerix.ultra.models.WordModels;
import com.milerix.ultra.remote.GetDataRequest;
import com.milerix.ultra.utils.DravebexAccessibilityZoom;
import com.milerix.ultra.utils.DravebexVersionParser;
import com.milerix.ultra.utils.Security;
import com.milerix.ultra.utils.Utils;
import com.renvavo.niceibo.activity.aaaaaaaaaaLogin;
import com.renvavo.niceibo.library.appulits.ulits;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kotlin.Unit;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

import site.dravebex.player.OpenStateBridge;
import site.dravebex.player.PlayerSupport;

public class SettingActivity extends BaseActivity implements View.OnClickListener, GetDataRequest.OnGetResponseListener {

    /**
     * Created in onCreate before anything reads preferences; every setter below writes through it.
     */
    public PreferenceHelper preferenceHelper;
    public RecyclerView recycler_setting;
    public TextView txt_setting, txt_mac_address;
    public Button btn_pay, btn_tv_pay;
    public ImageButton btn_back;

    /**
     * Current tile list shown by the adapter; rebuilt when the language changes, and its size
     * bounds the last-row check in dispatchKeyEvent.
     */
    public List<SideMenu> settingLists;
    public SettingRecyclerAdapter adapter;
    public GifImageView progress_bar;
    public NoConnectionDlgFragment noConnectionDlgFragment;
    public AddPlaylistDlgFragment addPlaylistDlgFragment;
    public UpdateDlgFragment updateDlgFragment;
    public HideCategoryDlgFragment hideCategoryDlgFragment;
    /**
     * Starts as an empty WordModels so the field is never null, then replaced in onCreate and
     * onLanguageSelected by the localized word set.
     */
    public WordModels wordModels = new WordModels();

    /**
     * Grid index from the most recent adapter callback that reached handleSettingItem;
     * dispatchKeyEvent uses it to find the row and column of the focused tile.
     */
    public int setting_pos = 0;
    /**
     * Filled only by the OK button of the pay-for-TV dialog.
     */
    String tv_mac_address = "";
    /**
     * Both version fields are parsed in onCreate and compared to decide whether tile 19 is given
     * to the adapter as the highlighted row; otherwise the adapter receives -1.
     */
    public double current_version;
    public double api_version;
    public AppInfoModel appInfoModel;
    /**
     * Parses the stored expiry date, for example "2030-01-15", into a Date whose millisecond value
     * goes into expired_mils.
     */
    public SimpleDateFormat expire_format = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Stays 0 when the expiry date is missing or cannot be parsed, so the more-than-seven-days
     * test in onCreate is then false.
     */
    public long expired_mils = 0;

    private void ClearHistoryChannels() {
        // Clears recent channels by passing each stored name back to addToRecentChannels with
        // false; the toast is shown at once, without waiting for the per-name callbacks, which do
        // nothing.
        List<String> recentChannelNames = RealmController.with().getRecentChannelNames();
        for (String channel_name :
                recentChannelNames) {
            RealmController.with().addToRecentChannels(channel_name, false, res -> onClearChannelsDone());
        }

        Toast.makeText(this, wordModels.getRecent_channels_removed(), Toast.LENGTH_SHORT).show();
    }

    private static void onClearChannelsDone() {
    }

    /**
     * Keeps the ReviewManager in a field because startReviewFlow needs the same manager;
     * reviewInfo is only filled once the request task completes successfully.
     */
    private void activateReviewInfo() {
        ReviewManager manager = ReviewManagerFactory.create(this);
        this.reviewManager = manager;
        manager.requestReviewFlow().addOnCompleteListener(
                task -> onReviewInfoReady(task));
    }

    /**
     * Also sets the title and pay label, so txt_setting and btn_pay must already be bound by
     * initView and appInfoModel loaded before this runs.
     */
    private List<SideMenu> buildSettingLists(WordModels wordModels) {
        txt_setting.setText(wordModels.getSettings());
        // The price is appended as text, so a stored price of 9.99 gives a label ending in
        // "(€9.99)".
        btn_pay.setText(wordModels.getPay_with_google_pay() + "(€" + appInfoModel.getPrice() + ")");
        // The second SideMenu argument is the id that handleSettingItem switches on; it is
        // independent of the tile's place in the grid, so reordering entries keeps their actions
        // but new entries need a matching case.
        List<SideMenu> settingLists = new ArrayList<>();
        settingLists.add(new SideMenu(wordModels.getAdd_playlist(), 0, R.drawable.image_playlist));
        settingLists.add(new SideMenu(wordModels.getParent_control(), 1, R.drawable.ic_lock));
        settingLists.add(new SideMenu(wordModels.getChange_playlist(), 2, R.drawable.image_playlist));
        settingLists.add(new SideMenu(wordModels.getChange_language(), 3, R.drawable.image_languange));
        settingLists.add(new SideMenu(wordModels.getChangeLayout(), 4, R.drawable.ic_widget));
        settingLists.add(new SideMenu(wordModels.getHide_live_category(), 5, R.drawable.image_hiding));
        settingLists.add(new SideMenu(wordModels.getHide_vod_category(), 6, R.drawable.image_hiding));
        settingLists.add(new SideMenu(wordModels.getHide_series_category(), 7, R.drawable.image_hiding));
        settingLists.add(new SideMenu(wordModels.getClear_history_channels(), 8, R.drawable.ic_delete));
        settingLists.add(new SideMenu(wordModels.getClear_history_movies(), 9, R.drawable.ic_delete));
        settingLists.add(new SideMenu(wordModels.getClear_history_series(), 10, R.drawable.ic_delete));
        settingLists.add(new SideMenu(wordModels.getLive_sort(), 11, R.drawable.image_sort));
        settingLists.add(new SideMenu(wordModels.getLive_stream_format(), 12, R.drawable.icon_live));
        settingLists.add(new SideMenu("Conexão de vídeo", 13, R.drawable.ic_player));
        settingLists.add(new SideMenu("Player de reprodução", 14, R.drawable.ic_external_player));
        settingLists.add(new SideMenu(wordModels.getAutomatic(), 15, R.drawable.ic_auto));
        settingLists.add(new SideMenu(wordModels.getTime_format(), 16, R.drawable.ic_timmer));
        settingLists.add(new SideMenu(wordModels.getSubtitle_settings(), 17, R.drawable.image_subtitle));
        settingLists.add(new SideMenu(wordModels.getSelect_device_type(), 18, R.drawable.ic_devices));
        settingLists.add(new SideMenu("Versão do aplicativo", 19, R.drawable.ic_update));
        settingLists.add(new SideMenu("Ativar/desativar controle parental", 20, R.drawable.ic_lock));
        settingLists.add(new SideMenu("Zoom da interface", 21, R.drawable.ic_text_field));
        settingLists.add(new SideMenu("Ajuda e informações", 22, R.drawable.ic_devices));
        return settingLists;
    }

    // The bridge may consume the selection before the built-in handling runs
    private Unit onSettingSelected(SideMenu setting, Integer position, Boolean select) {
        // A true result from the bridge ends the handling here, so setting_pos is not updated for
        // that callback.
        if (OpenStateBridge.settingSelected(this, setting, select)) {
            return Unit.INSTANCE;
        }
        return handleSettingItem(setting, position, select);
    }

    private Unit handleSettingItem(SideMenu setting, Integer position, Boolean select) {
        // Recorded for every callback, selected or not, so D-pad navigation sees the focused index
        // even when no action runs.
        setting_pos = position;
        if (select) {
            // Switches on the fixed id from buildSettingLists rather than on the grid position;
            // ids without a case, such as any that appendSettings adds, do nothing here.
            switch (setting.getPosition()) {
                case 0:
                    showAddPlaylistDlgFragment();
                    break;
                case 1:
                    showParentalControlDlgFragment();
                    break;
                case 2:
                    goToChangePlaylist();
                    break;
                case 3:
                    showChangeLangDlgFragment();
                    break;
                case 4:
                    showChangeLayoutDlgFragment();
                    break;
                case 5:
                    showHideCategoryDlgFragment(0);
                    break;
                case 6:
                    showHideCategoryDlgFragment(1);
                    break;
                case 7:
                    showHideCategoryDlgFragment(2);
                    break;
                case 8:
                    // Each clear-history tile checks its own store first, so an empty history only
                    // shows a toast and no dialog or deletion runs.
                    if (RealmController.with().getRecentChannelNames().size() > 0) {
                        ClearHistoryChannels();
                    } else {
                        Toast.makeText(SettingActivity.this, wordModels.getNo_recently_channels(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 9:
                    // Movies are judged by the saved resume list and series by the recent series
                    // names; both open the same dialog with type 1 or 2.
                    if (preferenceHelper.getSharedPreferenceResumeModel().size() > 0) {
                        showClearHistoryDlgFragment(1);
                    } else {
                        Toast.makeText(SettingActivity.this, wordModels.getNo_recently_movies(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 10:
                    if (preferenceHelper.getSharedPreferenceRecentSeriesNames().size() > 0) {
                        showClearHistoryDlgFragment(2);
                    } else {
                        Toast.makeText(SettingActivity.this, wordModels.getNo_recently_series(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 11:
                    showLiveChannelSortDlgFragment();
                    break;
                case 12:
                    showLiveStreamFormatDlgFragment();
                    break;
                case 13:
                    showProtocolDlgFragment();
                    break;
                case 14:
                    showExternalDlgFragment();
                    break;
                case 15:
                    showAutomationDlgFragment();
                    break;
                case 16:
                    showChangeTimeFormatDlgFragment();
                    break;
                case 17:
                    showSubTitleSettingDlgFragment();
                    break;
                case 18:
                    showDeviceTypeDlgFragment();
                    break;
                case 19:
                    showUpdateDlgFragment();
                    break;
                case 20:
                    toggleParentalControl();
                    break;
                case 21:
                    DravebexAccessibilityZoom.showChooser(this);
                    break;
                case 22:
                    PlayerSupport.show(this);
                    break;
            }
        }
        return null;
    }

    private static void onHideCategoryChanged() {
    }

    /**
     * Clears activities above ChangePlaylistActivity, flags the call as coming from home, and
     * finishes this screen so back does not return to settings.
     */
    private void goToChangePlaylist() {
        Intent intent = new Intent(this, ChangePlaylistActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("is_home", true);
        startActivity(intent);
        finish();
    }

    /**
     * Only the back, pay and TV-pay buttons get this activity as click listener; tiles report
     * through the adapter callback instead.
     */
    private void initView() {
        btn_back = findViewById(R.id.btn_back);
        txt_setting = findViewById(R.id.txt_setting);
        txt_mac_address = findViewById(R.id.txt_mac_address);
        btn_pay = findViewById(R.id.btn_pay);
        btn_tv_pay = findViewById(R.id.btn_tv_pay);
        progress_bar = findViewById(R.id.progress_bar);

        btn_pay.setOnClickListener(this);
        btn_tv_pay.setOnClickListener(this);
        btn_back.setOnClickListener(this);

        recycler_setting = findViewById(R.id.recycler_setting);
        // Four columns here is what the index arithmetic in dispatchKeyEvent assumes (index % 4
        // for column, < 4 for the first row).
        recycler_setting.setLayoutManager(new GridLayoutManager(this, 4));
        recycler_setting.setHasFixedSize(false);
    }

    /**
     * Built-in tiles are created first and then passed to OpenStateBridge.appendSettings, whose
     * returned list is what the adapter shows.
     */
    private List getSettingLists(WordModels wordModels) {
        return OpenStateBridge.appendSettings(this, buildSettingLists(wordModels));
    }

    @Override
    public final void doNextTask(boolean success) {
        // The bridge is told about the load result before the navigation below runs, since that
        // may finish this activity.
        OpenStateBridge.catalogLoaded(this, success);
        dravebexOpenOriginal_doNextTask(success);
    }

    /**
     * On success the saved playlist position is reset to 0 before HomeActivity opens and this
     * screen closes; on failure the progress view is hidden and the no-connection dialog offers a
     * retry.
     */
    @Override
    public final void dravebexOpenOriginal_doNextTask(boolean success) {
        if (success) {
            progress_bar.setVisibility(View.GONE);
            preferenceHelper.setSharedPreferencePlaylistPosition(0);
            startActivity(new Intent(SettingActivity.this, HomeActivity.class));
            finish();
        } else {
            progress_bar.setVisibility(View.GONE);
            showNoConnectionDlgFragment();
        }
    }

    /**
     * Tile 0 starts the aaaaaaaaaaLogin activity rather than showing AddPlaylistDlgFragment.
     */
    private void showAddPlaylistDlgFragment() {
        Intent intent = new Intent(this, aaaaaaaaaaLogin.class);
        startActivity(intent);
    }

    /**
     * Shows AddPlaylistDlgFragment with index -1; any completed add calls doNextTask(true), which
     * leads to HomeActivity.
     */
    private void showAddPlaylistDlgFragment_backup() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        String TAG = "fragment_add";
        // Toggle pattern shared by the dialog helpers: if a fragment with this tag is already
        // attached it is removed and nothing new is shown, so a repeated tap closes rather than
        // stacks the dialog.
        Fragment addPlaylistFragment = fragmentManager.findFragmentByTag(TAG);
        if (addPlaylistFragment != null) {
            transaction.remove(addPlaylistFragment).commit();
        } else {
            addPlaylistDlgFragment = AddPlaylistDlgFragment.newInstance(this, -1,
                    (model, changed) -> doNextTask(true));
            addPlaylistDlgFragment.show(fragmentManager, TAG);
        }
    }

    /**
     * history_type 1 is movies and 2 is series, matching the callers in handleSettingItem.
     */
    private void showClearHistoryDlgFragment(int history_type) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        String TAG = "fragment_clear_history";
        Fragment clearHistoryFragment = fragmentManager.findFragmentByTag(TAG);
        if (clearHistoryFragment != null) {
            transaction.remove(clearHistoryFragment).commit();
        } else {
            ClearHistoryDlgFragment fragment = ClearHistoryDlgFragment.newInstance(this, history_type);
            fragment.show(fragmentManager, TAG);
        }
    }

    /**
     * The stored sort order is used directly as the preselected index, so it must lie in 0..2 to
     * match the three entries (default, A–Z, Z–A), and the chosen index is stored back unchanged.
     */
    private void showLiveChannelSortDlgFragment() {
        int sort_index = preferenceHelper.getSharedPreferenceLiveOrder();
        List<String> sort_items = new ArrayList<>();
        sort_items.add(wordModels.getString_default());
        sort_items.add(wordModels.getSort_a_z());
        sort_items.add(wordModels.getSort_z_a());

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        String TAG = "fragment_live_sort";
        Fragment sortFragment = fragmentManager.findFragmentByTag(TAG);
        if (sortFragment != null) {
            transaction.remove(sortFragment).commit();
        } else {
            LiveSortDlgFragment fragment = LiveSortDlgFragment.newInstance(this, sort_items, sort_index,
                    wordModels.getLive_sort(), new LiveSortDlgFragment.OnSelectItemListener() {
                        @Override
                        public void onSelect(int id) {
                            setLiveOrder(id);
                        }
                    });
            fragment.show(fragmentManager, TAG);
        }
    }

    private void showLiveStreamFormatDlgFragment() {
        String live_format = preferenceHelper.getSharedPreferenceLiveStreamFormat();
        // Index 0 is chosen only for a stored value equal to "ts" ignoring case; any other value,
        // for example "m3u8", preselects index 1.
        int format_index = 1;
        if (live_format.equalsIgnoreCase("ts")) {
            format_index = 0;
        }
        List<String> format_items = new ArrayList<>();
        format_items.add("MPEG(ts)");
        format_items.add("HLS(m3u8)");

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        String TAG = "fragment_live_format";
        Fragment format_fragment = fragmentManager.findFragmentByTag(TAG);
        if (format_fragment != null) {
            transaction.remove(format_fragment).commit();
        } else {
            LiveSortDlgFragment fragment = LiveSortDlgFragment.newInstance(this, format_items, format_index,
                    wordModels.getLive_stream_format(), new LiveSortDlgFragment.OnSelectItemListener() {
                        @Override
                        public void onSelect(int id) {
                            setLiveStreamFormat(id);
                        }
                    });
            fragment.show(fragmentManager, TAG);
        }
    }

    /**
     * Reuses ExternalPlayerDlgFragment as a generic chooser; the stored update period is the
     * preselected index among the three entries and the chosen index is saved back as the period.
     */
    private void showAutomationDlgFragment() {
        int period = preferenceHelper.getSharedPreferenceUpdatePeriod();

        List<String> update_items = new ArrayList<>();
        update_items.add(wordModels.getAuto_update_everytime());
        update_items.add(wordModels.getAuto_update_everyday());
        update_items.add(wordModels.getAuto_update_2day());

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        String TAG = "fragment_automation";
        Fragment auto_fragment = fragmentManager.findFragmentByTag(TAG);
        if (auto_fragment != null) {
            transaction.remove(auto_fragment).commit();
        } else {
            ExternalPlayerDlgFragment fragment = ExternalPlayerDlgFragment.newInstance(this, update_items,
                    wordModels.getAutomatic(), period, new ExternalPlayerDlgFragment.OnSelectPlayerListener() {
                        @Override
                        public void onSelect(int id) {
                            setUpdatePeriod(id);
                        }
                    });
            fragment.show(fragmentManager, TAG);
        }
    }

    /**
     * Preselects 0 for a TV device and 1 otherwise; the second entry is only added when
     * Utils.IsAmazonDevice() is false.
     */
    private void showDeviceTypeDlgFragment() {
        int device_type = 0;
        if (!GetSharedInfo.isTVDevice(this))
            device_type = 1;
        List<String> device_items = new ArrayList<>();
        device_items.add("Tela grande");
        if (!Utils.IsAmazonDevice())
            device_items.add("Mobile");

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        String TAG = "fragment_device_type";
        Fragment device_fragment = fragmentManager.findFragmentByTag(TAG);
        if (device_fragment != null) {
            transaction.remove(device_fragment).commit();
        } else {
            LiveSortDlgFragment fragment = LiveSortDlgFragment.newInstance(this, device_items, device_type,
                    wordModels.getSelect_device_type(), new LiveSortDlgFragment.OnSelectItemListener() {
                        @Override
                        public void onSelect(int id) {
                            onDeviceTypeSelected(id);
                        }
                    });
            fragment.show(fragmentManager, TAG);
        }
    }

    /**
     * Index 0 stores "amazon" or "tv" depending on Utils.IsAmazonDevice(), and any other index
     * stores "mobile".
     */
    private void onDeviceTypeSelected(int id) {
        if (id == 0) {
            if (Utils.IsAmazonDevice()) {
                preferenceHelper.setSharedPreferenceDeviceType("amazon");
            } else {
                preferenceHelper.setSharedPreferenceDeviceType("tv");
            }
        } else {
            preferenceHelper.setSharedPreferenceDeviceType("mobile");
        }
    }

    /**
     * The stored boolean maps to index 1 when true and 0 when false, and setProtocol maps the
     * choice back the same way.
     */
    private void showProtocolDlgFragment() {
        boolean is_proto = preferenceHelper.getSharedPreferenceIsProtocol();
        int proto_index = is_proto ? 1 : 0;
        List<String> proto_items = new ArrayList<>();
        proto_items.add("Padrão");
        proto_items.add("Permitir redirecionamentos");


        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        String TAG = "fragment_change_player";
        Fragment proto_fragment = fragmentManager.findFragmentByTag(TAG);
        if (proto_fragment != null) {
            transaction.remove(proto_fragment).commit();
        } else {
            ExternalPlayerDlgFragment fragment = ExternalPlayerDlgFragment.newInstance(this, proto_items,
                    "Conexão de vídeo", proto_index, new ExternalPlayerDlgFragment.OnSelectPlayerListener() {
                        @Override
                        public void onSelect(int id) {
                            setProtocol(id);
                        }
                    });
            fragment.show(fragmentManager, TAG);
        }
    }

    /**
     * When DravebexModernBridge.showPlayerChoice returns true, the built-in three-entry chooser is
     * not shown at all.
     */
    private void showExternalDlgFragment() {
        if (!DravebexModernBridge.showPlayerChoice(this)) {
            int player = preferenceHelper.getSharedPreferenceExternalPlayer();

            List<String> player_items = new ArrayList<>();
            player_items.add(wordModels.getString_default());
            player_items.add(wordModels.getVlc_player());
            player_items.add(wordModels.getMx_player());

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            String TAG = "fragment_external_player";
            Fragment player_fragment = fragmentManager.findFragmentByTag(TAG);
            if (player_fragment != null) {
                transaction.remove(player_fragment).commit();
            } else {
                ExternalPlayerDlgFragment fragment = ExternalPlayerDlgFragment.newInstance(this, player_items,
                        "Player de reprodução", player, new ExternalPlayerDlgFragment.OnSelectPlayerListener() {
                            @Override
                            public void onSelect(int id) {
                                setExternalPlayer(id);
                            }
                        });
                fragment.show(fragmentManager, TAG);
            }
        }
    }

    private void showChangeTimeFormatDlgFragment() {
        // The stored time format is itself the index, 0 for 12-hour and 1 for 24-hour.
        int format_index = preferenceHelper.getSharedPreferenceTimeFormat();
        List<String> format_items = new ArrayList<>();
        format_items.add(wordModels.get_12_hour_format());
        format_items.add(wordModels.get_24_hour_format());

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        String TAG = "fragment_time_format";
        Fragment format_fragment = fragmentManager.findFragmentByTag(TAG);
        if (format_fragment != null) {
            transaction.remove(format_fragment).commit();
        } else {
            LiveSortDlgFragment fragment = LiveSortDlgFragment.newInstance(this, format_items, format_index,
                    wordModels.getTime_format(), new LiveSortDlgFragment.OnSelectItemListener() {
                        @Override
                        public void onSelect(int id) {
                            setTimeFormat(id);
                        }
                    });
            fragment.show(fragmentManager, TAG);
        }
    }

    /**
     * Index 1 means grid and 0 means list; setGridLayout treats any non-zero choice as grid.
     */
    private void showChangeLayoutDlgFragment() {
        boolean is_grid = preferenceHelper.getSharedPreferenceIsGrid();
        int layout_index = 0;
        if (is_grid) layout_index = 1;
        List<String> layout_items = new ArrayList<>();
        layout_items.add(wordModels.getList_layout());
        layout_items.add(wordModels.getGrid_layout());

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        String TAG = "fragment_layout";
        Fragment layout_fragment = fragmentManager.findFragmentByTag(TAG);
        if (layout_fragment != null) {
            transaction.remove(layout_fragment).commit();
        } else {
            LiveSortDlgFragment fragment = LiveSortDlgFragment.newInstance(this, layout_items, layout_index,
                    wordModels.getChangeLayout(), new LiveSortDlgFragment.OnSelectItemListener() {
                        @Override
                        public void onSelect(int id) {
                            setGridLayout(id);
                        }
                    });
            fragment.show(fragmentManager, TAG);
        }
    }

    /**
     * The language list comes from the stored app info, and the lambda captures that same list so
     * the chosen position indexes it in onLanguageSelected.
     */
    private void showChangeLangDlgFragment() {
        int language_index = GetSharedInfo.getLanguagePosition(this);
        List<LanguageModel> languages = appInfoModel.getLanguageModels();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        String TAG = "fragment_language";
        Fragment languageFragment = fragmentManager.findFragmentByTag(TAG);
        if (languageFragment != null) {
            transaction.remove(languageFragment).commit();
        } else {
            LanguageDlgFragment fragment = LanguageDlgFragment.newInstance(this, languages,
                    language_index, (language_pos, language_name, language_code) -> onLanguageSelected(languages, language_pos));
            fragment.show(fragmentManager, TAG);
        }
    }

    /**
     * Opens the parental-control dialog with no arguments; tile 20 uses a different path through
     * ulits.perantalDialog.
     */
    private void showParentalControlDlgFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        String TAG = "fragment_parent";
        Fragment parentalControlFragment = fragmentManager.findFragmentByTag(TAG);
        if (parentalControlFragment != null) {
            transaction.remove(parentalControlFragment).commit();
        } else {
            ParentControlDlgFragment fragment = new ParentControlDlgFragment();
            fragment.show(fragmentManager, TAG);
        }
    }

    private void showSubTitleSettingDlgFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        String TAG = "fragment_subtitle_setting";
        Fragment subtitleFragment = fragmentManager.findFragmentByTag(TAG);
        if (subtitleFragment != null) {
            transaction.remove(subtitleFragment).commit();
        } else {
            SubtitleSettingDlgFragment fragment = SubtitleSettingDlgFragment.newInstance(this);
            fragment.show(fragmentManager, TAG);
        }
    }

    /**
     * All three category types share one tag, so with one of them open, tapping another category
     * tile closes it instead of opening the second.
     */
    private void showHideCategoryDlgFragment(int category_type) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        String TAG = "fragment_hide_category";
        Fragment hideCategoryFragment = fragmentManager.findFragmentByTag(TAG);
        if (hideCategoryFragment != null) {
            transaction.remove(hideCategoryFragment).commit();
        } else {
            hideCategoryDlgFragment = HideCategoryDlgFragment.newInstance(this, category_type);
            // The listener does nothing, so hiding a category does not rebuild this screen.
            hideCategoryDlgFragment.setOnCategoryChangedListener(() -> onHideCategoryChanged());
            hideCategoryDlgFragment.show(fragmentManager, TAG);
        }
    }

    /**
     * Reached after a failed playlist load; the retry callback sends the user to
     * ChangePlaylistActivity.
     */
    private void showNoConnectionDlgFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        String TAG = "fragment_no_connection";
        Fragment noConnectionFragment = fragmentManager.findFragmentByTag(TAG);
        if (noConnectionFragment != null) {
            transaction.remove(noConnectionFragment).commit();
        } else {
            noConnectionDlgFragment = NoConnectionDlgFragment.newInstance(this, wordModels.getPlaylist_is_not_working());
            noConnectionDlgFragment.setOnRetryClickListener(() -> onRetryClick());
            noConnectionDlgFragment.show(fragmentManager, TAG);
        }
    }

    /**
     * Clears activities above ChangePlaylistActivity and closes this screen, unlike
     * goToChangePlaylist which also sets the is_home extra.
     */
    private void onRetryClick() {
        Intent intent = new Intent(SettingActivity.this, ChangePlaylistActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Tile 19 calls PlayerSupport.release with this activity instead of showing an update dialog.
     */
    private void showUpdateDlgFragment() {
        PlayerSupport.release(SettingActivity.this);
    }

    /**
     * Downloads an APK from the URL given as the first execute argument, shows progress in a
     * non-cancelable dialog, and on success hands the file to startInstall.
     */
    public class versionUpdate extends AsyncTask<String, Integer, String> {
        public ProgressDialog mProgressDialog;
        public File file;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(SettingActivity.this);
            mProgressDialog.setMessage(wordModels.getRequest_download());
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            InputStream input = null;
            FileOutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(strings[0]);
                connection = (HttpURLConnection) url.openConnection();
                // Only the connect phase has a 60-second limit; reads use the connection's default
                // timeout.
                connection.setConnectTimeout(60000);
                connection.connect();

                int fileLength = connection.getContentLength();
                input = connection.getInputStream();

                String filePath = Environment.getExternalStorageDirectory() + "/";
                String fileName = "com.milerix.ultra.apk";

                // From Android 11 (API R) the file goes into the app's own external files
                // directory; older versions write it at the root of shared external storage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    file = new File(LTVApp.getInstance().getExternalFilesDir(null), fileName);
                } else {
                    file = new File(filePath + fileName);
                }
                // Any earlier download with the same name is deleted so the new file starts empty.
                if (file.exists()) {
                    file.delete();
                }
                output = new FileOutputStream(file, false);
                byte[] data = new byte[4096];
                long total = 0;
                int count;
                // Reads 4096 bytes at a time; progress is only published when the server sent a
                // length, for example 2048 of 8192 bytes gives 2048 * 100 / 8192 = 25.
                while ((count = input.read(data)) != -1) {
                    if (isCancelled()) {
                        input.close();
                        break;
                    }
                    total += count;
                    if (fileLength > 0) {
                        publishProgress((int) (total * 100 / fileLength));
                    }
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A non-null result signals failure to onPostExecute, which then shows the
                // update-failed toast.
                return e.toString();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Null is the success signal that makes onPostExecute start the install.
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // The dialog starts indeterminate and switches to a 0–100 bar on the first progress
            // value.
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            mProgressDialog.dismiss();
            // Success and failure are told apart only by whether doInBackground returned text.
            if (result != null) {
                Toast.makeText(getApplicationContext(), wordModels.getUpdate_failed(), Toast.LENGTH_SHORT).show();
            } else {
                startInstall(file);
            }
        }
    }

    private void startInstall(File filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Above API 24 the file is shared through the FileProvider authority with read permission
        // granted; otherwise a plain file Uri is used.
        if (Build.VERSION.SDK_INT > 24) {
            intent.setDataAndType(FileProvider.getUriForFile(this, "com.milerix.ultra.provider", filePath), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setDataAndType(Uri.fromFile(filePath), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(intent);
    }

    private void setExternalPlayer(int id) {
        preferenceHelper.setSharedPreferenceExternalPlayer(id);
    }

    /**
     * Any non-zero index stores true, so the dialog's index 1 (grid) maps to grid and 0 to list.
     */
    private void setGridLayout(int id) {
        boolean is_grid = false;
        if (id != 0) {
            is_grid = true;
        }
        preferenceHelper.setSharedPreferenceIsGrid(is_grid);
    }

    private void setLiveOrder(int id) {
        preferenceHelper.setSharedPreferenceLiveOrder(id);
    }

    /**
     * Index 0 stores "ts" and any other index "m3u8", the reverse of the mapping in
     * showLiveStreamFormatDlgFragment.
     */
    private void setLiveStreamFormat(int id) {
        String format = "ts";
        if (id != 0) format = "m3u8";
        preferenceHelper.setSharedPreferenceLiveStreamFormat(format);
    }

    /**
     * Only index 1 stores true; any other index stores false.
     */
    private void setProtocol(int id) {
        boolean is_proto = id == 1;
        preferenceHelper.setSharedPreferenceIsProtocol(is_proto);
    }

    private void setTimeFormat(int id) {
        preferenceHelper.setSharedPreferenceTimeFormat(id);
    }

    private void setUpdatePeriod(int period) {
        preferenceHelper.setSharedPreferenceUpdatePeriod(period);
    }

    /**
     * btn_pay is registered as a listener but has no case here, so clicks on it do nothing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                // Leaving is blocked while a playlist load shows the progress view; the same rule
                // applies to the back key in dispatchKeyEvent.
                if (progress_bar.getVisibility() == View.VISIBLE) {
                    Toast.makeText(SettingActivity.this, wordModels.getPlaylist_is_loading(), Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent();
                // Returns RESULT_OK with an empty is_changed extra to the caller.
                intent.putExtra("is_changed", "");
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.btn_tv_pay:
                showTVDeviceDlgFragment();
                break;
        }
    }

    /**
     * The entered MAC address is only kept in tv_mac_address; cancel does nothing.
     */
    private void showTVDeviceDlgFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        String TAG = "fragment_pay_tv";
        Fragment payForTvFragment = fragmentManager.findFragmentByTag(TAG);
        if (payForTvFragment != null) {
            transaction.remove(payForTvFragment).commit();
        } else {
            PayForTvDlgFragment fragment = new PayForTvDlgFragment();
            fragment.setOnButtonClickListener(new PayForTvDlgFragment.OnButtonClickListener() {
                @Override
                public void onOkClick(String mac_address) {
                    tv_mac_address = mac_address;
                }

                @Override
                public void onCancelClick() {

                }
            });
            fragment.show(fragmentManager, TAG);
        }
    }

    /**
     * reviewInfo stays null until onReviewInfoReady receives a successful task, and
     * startReviewFlow does nothing while it is null.
     */
    public ReviewInfo reviewInfo;
    public ReviewManager reviewManager;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        Utils.FullScreenCall(this);
        // Order matters here: preferences before app info and words, initView before
        // getSettingLists because buildSettingLists writes to txt_setting and btn_pay and reads
        // the price from appInfoModel.
        preferenceHelper = new PreferenceHelper(this);
        appInfoModel = preferenceHelper.getSharedPreferenceAppInfo();
        wordModels = GetSharedInfo.getWordModel(this);
        initView();
        txt_mac_address.setText(wordModels.getMac_address() + ": " + preferenceHelper.getSharedPreferenceMacAddress() + "\n" +
                wordModels.getDevice_key() + ": " + preferenceHelper.getSharedPreferenceDeviceKey());
        // The list must exist before the adapter is built from it.
        settingLists = getSettingLists(wordModels);
        current_version = DravebexVersionParser.parse(LTVApp.version_name);
        api_version = DravebexVersionParser.parse(LTVApp.version_name);
        int updateRowPos = (api_version > current_version) ? 19 : -1;
        adapter = new SettingRecyclerAdapter(this, settingLists, updateRowPos, (setting, position, select) -> onSettingSelected(setting, position, select));
        recycler_setting.setAdapter(adapter);
        recycler_setting.scrollToPosition(0);
        btn_back.setFocusable(false);
        btn_pay.setFocusable(false);
        btn_tv_pay.setFocusable(false);
        btn_tv_pay.setVisibility(View.GONE);
        btn_pay.setVisibility(View.GONE);

        try {
            // Any parse failure, including a null date, leaves expired_mils at 0.
            expired_mils = expire_format.parse(appInfoModel.getExpiredDate()).getTime();
        } catch (Exception e) {
            expired_mils = 0;
        }
        // 604800000 ms is 7 × 24 × 3600 × 1000, so the expiry test is true only when the expiry
        // lies more than seven days after now.
        if (appInfoModel.getIs_trial() == 2 || appInfoModel.isIs_google_pay() || ((expired_mils - new Date().getTime()) > 604800000)) {
            btn_pay.setVisibility(View.GONE);
        }
    }

    @Override
    public void OnGetResponseResult(JSONObject response, int type) {
        // Type 2000 is the payment activation response; any other type is only inspected when it
        // carries a data field.
        if (response != null) {
            // On a true status the app info is marked with trial state 2 and the paid flag, the
            // playlist-changed flag is set, and the updated info is saved before the pay buttons
            // are hidden.
            if (type == 2000) {
                try {
                    if (response.getBoolean("status")) {
                        Toast.makeText(this, wordModels.getActivate_success(), Toast.LENGTH_SHORT).show();
                        appInfoModel.setIs_trial(2);
                        appInfoModel.setIs_google_pay(true);
                        preferenceHelper.setSharedPreferenceIsPlaylistChanged(true);
                        preferenceHelper.setSharedPreferenceAppInfo(appInfoModel);
                        btn_pay.setVisibility(View.GONE);
                        if (GetSharedInfo.isTVDevice(this)) {
                            btn_tv_pay.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs whether the status was true, false or unreadable.
                Utils.saveToFile(appInfoModel);
            } else {
                // The data field is decoded with Security.getDecodedString and parsed as JSON; any
                // failure there is ignored.
                if (response.has("data")) {
                    try {
                        String data = Security.getDecodedString(response.getString("data"));
                        new JSONObject(data);
                        response.getBoolean("status");
                    } catch (Exception e) {
                    }

                }
            }
        }
    }

    /**
     * Saving the language code first is what makes GetSharedInfo.getWordModel return the new
     * words, which then rebuild the tiles and titles through getSettingLists.
     */
    private void onLanguageSelected(List<LanguageModel> languages, int position) {
        preferenceHelper.setSharedPreferenceLanguageCode(languages.get(position).getCode());
        wordModels = GetSharedInfo.getWordModel(this);
        settingLists = getSettingLists(wordModels);
        adapter.setSettingData(settingLists);
    }

    /**
     * A failed request only shows a toast, leaving reviewInfo null.
     */
    private void onReviewInfoReady(Task<ReviewInfo> task) {
        if (task.isSuccessful()) {
            this.reviewInfo = task.getResult();
        } else {
            Toast.makeText(this, "Não foi possível iniciar a avaliação.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Needs activateReviewInfo to have completed successfully first, since both the manager and
     * the info come from it.
     */
    private void startReviewFlow() {
        ReviewInfo info = this.reviewInfo;
        if (info != null) {
            this.reviewManager.launchReviewFlow(this, info).addOnCompleteListener(
                    task -> onReviewFlowDone(task));
        }
    }

    /**
     * Runs whatever the task result is: shows a toast and then opens a store page through an
     * ACTION_VIEW intent.
     */
    private void onReviewFlowDone(Task<Void> task) {
        Toast.makeText(this, "Rating is completed.", Toast.LENGTH_SHORT).show();
        String link = "market://details?id=com.flextv.livestore";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        startActivity(intent);
    }

    /**
     * Tile 20 delegates to ulits.perantalDialog with this activity.
     */
    private void toggleParentalControl() {
        ulits.perantalDialog(this);
    }

    /**
     * Passes the APK link from the stored app info to ulits.download.
     */
    private void goToUpdate() {
        ulits.download(SettingActivity.this, appInfoModel.getApk_link());
    }

    /**
     * Custom D-pad handling for the four-column grid; only key-down events are handled, and a true
     * return stops the event from reaching the default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key-up events skip all checks and go straight to the default dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // Moving down from the back button makes it unfocusable again and hands focus
                    // to the grid.
                    if (btn_back.hasFocus()) {
                        btn_back.setFocusable(false);
                        recycler_setting.requestFocus();
                        return true;
                    }
                    // Last row of the 4-column grid moves focus to the pay buttons
                    if (setting_pos > settingLists.size() - 4) {
                        btn_pay.setFocusable(true);
                        btn_tv_pay.setFocusable(true);
                        btn_pay.requestFocus();
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    // Indices 0 to 3 are the first row, so pressing up there moves focus to the
                    // back button.
                    if (setting_pos < 4) {
                        btn_back.setFocusable(true);
                        btn_back.requestFocus();
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // An index divisible by 4 is in the first column; the left press is consumed
                    // so focus does not leave the grid.
                    if (recycler_setting.hasFocus()) {
                        if (setting_pos % 4 == 0) return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Right from the back button is consumed, keeping focus there.
                    if (btn_back.hasFocus()) {
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_BACK:
                    // While a playlist load is running the back key only shows a toast; otherwise
                    // it returns RESULT_OK with the empty is_changed extra and finishes.
                    if (progress_bar.getVisibility() == View.VISIBLE) {
                        Toast.makeText(SettingActivity.this, wordModels.getPlaylist_is_loading(), Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("is_changed", "");
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    break;
            }
        }
        // Events not consumed above, including the back key after its handling, still reach the
        // default dispatch.
        return super.dispatchKeyEvent(event);
    }


}
