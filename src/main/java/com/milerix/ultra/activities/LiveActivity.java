/*
 * Plays live channels from the catalogue, one category at a time, beside a channel list or in
 * fullscreen. loadCategory fills channels from Realm in the chosen order, and selectChannel or
 * playChannel start a row. Every channel is first offered to DravebexModernBridge.tryPlayLive;
 * only when it declines does playVideo build an ExoPlayer, which is kept in player and released
 * before each switch. The bridge gets the first say on clicks, keys, controls and touches, and the
 * local handling runs only when it declines. The control bar hides itself with hideInfoTicker in
 * fullscreen, and focusStatus tells the Enter key whether to bring it back.
 */
package com.milerix.ultra.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.StringRequest;
import com.dravebex.modern.DravebexModernBridge;
import com.dravebex.modern.pip.DravebexPipController;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.milerix.ultra.R;
import com.milerix.ultra.apps.BaseActivity;
import com.milerix.ultra.dlgfragment.LockDialog;
import com.milerix.ultra.helper.PreferenceHelper;
import com.milerix.ultra.helper.RealmController;
import com.milerix.ultra.models.EPGChannel;
import com.milerix.ultra.remote.VolleySingleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Live TV: the channels of one category of the catalogue (the first; the header picks another),
 * played on playerView. A channel goes to the modern live engine (DravebexModernBridge.tryPlayLive)
 * and, when that does not take it, to the compatible ExoPlayer 2 player (playVideo). Clicks, keys,
 * touches and control changes go to the bridge's live hooks first.
 */
public class LiveActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener {
    /** first: the control bar is up; second: it is hidden. */
    public enum FocusStatus { first, second }

    /**
     * Address of the channel now playing; set in playChannel.
     */
    public String content_url = "";
    /**
     * Index of the playing channel in channels as now sorted, or -1 when the shown category does
     * not hold it.
     */
    public int channel_pos = -1;
    public String channel_name = "";
    public EPGChannel selectedChannel;
    public PlayerView playerView;
    public boolean is_full;
    /**
     * Runs on the main looper, so the delayed hide touches views on the UI thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted 5 s after the bar is shown in fullscreen, and removed each time the bar is shown or
     * hidden again.
     */
    public Runnable hideInfoTicker = () -> showAndHideActionsButtons(false);
    public FocusStatus focusStatus = FocusStatus.first;
    public PreferenceHelper preferenceHelper;

    public ImageView btn_play;
    public View view_click;
    public TextView btn_resolution;
    public LinearLayout ly_control;
    public TextView txt_left;
    public TextView txt_right;
    public TextView txt_resolution;
    public ImageView image_def;
    public TextView btn_catch_up;
    public TextView btn_fav;
    public TextView btn_search;
    public TextView btn_lock;
    public RecyclerView recycler_channel;
    public SeekBar volume_seekbar;
    public SeekBar bright_seekbar;

    /**
     * Category id to name. Insertion order is kept, so the first key is the first category and the
     * dialog rows match the id list.
     */
    private final Map<String, String> categories = new LinkedHashMap<>();
    private TextView txt_category;
    private View ly_list;
    private View ly_actions;
    private TextView txt_channel;
    private final List<EPGChannel> channels = new ArrayList<>();
    private ChannelAdapter adapter;
    /**
     * Exists only while the compatible player is in use; null when the modern engine plays or
     * nothing plays.
     */
    private ExoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);
        preferenceHelper = new PreferenceHelper(this);
        playerView = findViewById(R.id.playerView);
        // The built-in controller is off; ly_control is this screen's own control bar.
        playerView.setUseController(false);
        btn_play = findViewById(R.id.btn_play);
        view_click = findViewById(R.id.view_click);
        btn_resolution = findViewById(R.id.btn_resolution);
        ly_control = findViewById(R.id.ly_control);
        txt_left = findViewById(R.id.txt_left);
        txt_right = findViewById(R.id.txt_right);
        txt_resolution = findViewById(R.id.txt_resolution);
        image_def = findViewById(R.id.image_def);
        btn_catch_up = findViewById(R.id.btn_catch_up);
        btn_fav = findViewById(R.id.btn_fav);
        btn_search = findViewById(R.id.btn_search);
        btn_lock = findViewById(R.id.btn_lock);
        recycler_channel = findViewById(R.id.recycler_channel);
        ly_list = findViewById(R.id.ly_list);
        ly_actions = findViewById(R.id.ly_actions);
        txt_channel = findViewById(R.id.txt_channel);
        txt_category = findViewById(R.id.txt_category);
        txt_category.setOnClickListener(view -> showCategories());

        adapter = new ChannelAdapter();
        recycler_channel.setLayoutManager(new LinearLayoutManager(this));
        recycler_channel.setAdapter(adapter);
        // Live categories are read with kind 0, passing the set of kind-0 categories hidden in the
        // settings.
        categories.putAll(RealmController.with().getCategories(0, preferenceHelper.getSharedPreferenceInvisibleCategories(0)));
        // With no categories, loadCategory(null) leaves the list empty and shows the no-channel
        // toast.
        loadCategory(categories.isEmpty() ? null : categories.keySet().iterator().next());

        view_click.setOnClickListener(this::onVideoClick);
        btn_play.setOnClickListener(view -> {
            if (DravebexModernBridge.handleLiveClick(this, view)) return;
            // Toggles only the compatible player; with none, only the icon is refreshed.
            if (player != null) player.setPlayWhenReady(!player.getPlayWhenReady());
            updatePlayIcon();
        });
        btn_resolution.setOnClickListener(view -> {
            if (DravebexModernBridge.handleLiveClick(this, view)) return;
            // Toggles between FILL and FIT; any other resize mode goes to FILL.
            playerView.setResizeMode(playerView.getResizeMode() == AspectRatioFrameLayout.RESIZE_MODE_FILL
                    ? AspectRatioFrameLayout.RESIZE_MODE_FIT : AspectRatioFrameLayout.RESIZE_MODE_FILL);
        });
        txt_left.setOnClickListener(view -> playPreviousChannel());
        txt_right.setOnClickListener(view -> playNextChannel());
        findViewById(R.id.btn_audio).setOnClickListener(view -> {
            // The bridge returns false when it has no track to offer; then only a toast appears.
            if (!DravebexModernBridge.showLiveAudio(this)) noTrack();
        });
        findViewById(R.id.btn_subtitle).setOnClickListener(view -> {
            if (!DravebexModernBridge.showLiveSubtitles(this)) noTrack();
        });
        btn_catch_up.setOnClickListener(view -> showGuide());
        btn_fav.setOnClickListener(view -> {
            EPGChannel channel = selectedChannel;
            if (channel == null) return;
            // The Realm object is changed inside a transaction, because managed Realm objects are
            // written only there.
            RealmController.with().realm.executeTransaction(realm -> channel.setIs_favorite(!channel.is_favorite()));
            site.dravebex.player.OpenStateBridge.favoriteChanged(channel, channel.is_favorite());
            // The favourite is also stored by channel name in the preferences, next to the Realm
            // flag.
            preferenceHelper.setSharedPreferenceName("live_fav_names", channel.getName(), channel.is_favorite());
            btn_fav.setSelected(channel.is_favorite());
        });
        btn_lock.setOnClickListener(view -> {
            EPGChannel channel = selectedChannel;
            if (channel == null) return;
            RealmController.with().realm.executeTransaction(realm -> channel.setIs_locked(!channel.is_locked()));
            preferenceHelper.setSharedPreferenceName("live_lock_names", channel.getName(), channel.is_locked());
            btn_lock.setSelected(channel.is_locked());
        });
        btn_search.setOnClickListener(view -> showSearch());
        findViewById(R.id.image_vod).setOnClickListener(view ->
                startActivity(new Intent().setClassName(this, "com.milerix.ultra.activities.MovieActivity")));
        findViewById(R.id.image_series).setOnClickListener(view ->
                startActivity(new Intent().setClassName(this, "com.milerix.ultra.activities.SeriesActivity")));
        AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        volume_seekbar = findViewById(R.id.volume_seekbar);
        // The bar spans the full range of the media stream and starts at its current volume.
        volume_seekbar.setMax(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volume_seekbar.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        volume_seekbar.setOnSeekBarChangeListener(this);
        bright_seekbar = findViewById(R.id.bright_seekbar);
        bright_seekbar.setMax(100);
        // Brightness is a 0 to 100 scale that starts full.
        bright_seekbar.setProgress(100);
        bright_seekbar.setOnSeekBarChangeListener(this);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back first leaves fullscreen; only Back from the windowed layout closes the
                // screen.
                if (is_full) {
                    is_full = false;
                    setFull();
                } else {
                    finish();
                }
            }
        });
    }

    /** Lists the category's channels in the live order chosen in the settings (default, A-Z, Z-A). */
    private void loadCategory(String categoryId) {
        // Order 0 keeps the order Realm gives. Order 1 sorts by name A-Z and any other positive
        // order Z-A, ignoring case with the root locale.
        channels.clear();
        if (categoryId != null) channels.addAll(RealmController.with().getLiveChannels(categoryId));
        int order = preferenceHelper.getSharedPreferenceLiveOrder();
        if (order > 0) {
            Comparator<EPGChannel> byName = Comparator.comparing(channel -> channel.getName().toLowerCase(Locale.ROOT));
            Collections.sort(channels, order == 1 ? byName : byName.reversed());
        }
        // Recomputed after sorting, so the highlight and next/previous follow the new order. It is
        // -1 when the playing channel is not in this category.
        channel_pos = channels.indexOf(selectedChannel);
        txt_category.setText(categoryId == null ? "" : categories.get(categoryId));
        adapter.notifyDataSetChanged();
        if (channels.isEmpty()) Toast.makeText(this, R.string.live_no_channel, Toast.LENGTH_SHORT).show();
    }

    private void showCategories() {
        // The ids are copied in the same order as the names, so the dialog index "which" points to
        // the right id.
        List<String> ids = new ArrayList<>(categories.keySet());
        new AlertDialog.Builder(this)
                .setItems(categories.values().toArray(new String[0]), (dialog, which) -> loadCategory(ids.get(which)))
                .show();
    }

    private void onVideoClick(View view) {
        if (DravebexModernBridge.handleLiveClick(this, view)) return;
        // A first click goes fullscreen. After that, clicks toggle the control bar.
        if (!is_full) {
            is_full = true;
            setFull();
        } else if (ly_control.getVisibility() == View.VISIBLE) {
            showAndHideActionsButtons(false);
        } else {
            showControls();
        }
    }

    private void showControls() {
        if (DravebexModernBridge.handleLiveControls(this)) return;
        showAndHideActionsButtons(true);
    }

    /**
     * Plays the channel at this position of the list; while parental control is on, a locked one
     * asks the PIN first.
     */
    private void selectChannel(int position) {
        // The index is checked first, since a bad one is left for playChannel to reject. A locked
        // channel asks for the PIN only while parental control is on, and plays in the dialog's
        // callback.
        if (position >= 0 && position < channels.size() && channels.get(position).is_locked()
                && preferenceHelper.getSharedPreferenceParentControl()) {
            LockDialog.ask(this, () -> playChannel(position));
            return;
        }
        playChannel(position);
    }

    private void playChannel(int position) {
        // Out-of-range positions, such as -1 from an unbound row, do nothing.
        if (position < 0 || position >= channels.size()) return;
        EPGChannel channel = channels.get(position);
        // The old position is kept so its row can be redrawn without the highlight.
        int previous = channel_pos;
        channel_pos = position;
        selectedChannel = channel;
        channel_name = channel.getName();
        content_url = channel.getUrl();
        txt_channel.setText(channel_name);
        btn_fav.setSelected(channel.is_favorite());
        btn_lock.setSelected(channel.is_locked());
        if (previous >= 0) adapter.notifyItemChanged(previous);
        adapter.notifyItemChanged(position);
        recycler_channel.scrollToPosition(position);
        RealmController.with().addToRecentChannels(channel_name, true, null);
        // Any ExoPlayer still running is released before the modern engine is tried, so two
        // players never play at once.
        releaseCompatible();
        // playVideo runs only when the bridge declines the address.
        if (!DravebexModernBridge.tryPlayLive(this, content_url)) playVideo(content_url);
    }

    public void playNextChannel() {
        if (channels.isEmpty()) return;
        // Wraps around: with 5 channels, position 4 goes to 0, and -1 (none playing) goes to 0
        // too.
        selectChannel((channel_pos + 1) % channels.size());
    }

    public void playPreviousChannel() {
        if (channels.isEmpty()) return;
        // Wraps backwards: with 5 channels, position 0 gives (0 - 1 + 5) % 5 = 4. The max makes -1
        // behave like 0, so it also gives 4.
        selectChannel((Math.max(channel_pos, 0) - 1 + channels.size()) % channels.size());
    }

    /** Lays the screen out for is_full: the player alone, or beside the channel list. */
    public void setFull() {
        int list = is_full ? View.GONE : View.VISIBLE;
        ly_list.setVisibility(list);
        ly_actions.setVisibility(list);
        txt_channel.setVisibility(list);
        // In the windowed layout the list takes focus, so the remote control moves through
        // channels.
        if (!is_full) recycler_channel.requestFocus();
        // Every layout change brings the control bar up, or hands it to the bridge.
        showControls();
    }

    /** Shows or hides the control bar; in fullscreen it hides itself again after 5 s. */
    public void showAndHideActionsButtons(boolean show) {
        // A pending hide is removed first, so showing the bar again restarts the full 5 s.
        handler.removeCallbacks(hideInfoTicker);
        focusStatus = show ? FocusStatus.first : FocusStatus.second;
        if (show) {
            ly_control.setVisibility(View.VISIBLE);
            // The timed hide runs only in fullscreen; in the windowed layout the bar stays up.
            if (is_full) {
                btn_play.requestFocus();
                handler.postDelayed(hideInfoTicker, 5000);
            }
        } else if (is_full) {
            ly_control.setVisibility(View.GONE);
        }
    }

    /** The compatible player: ExoPlayer 2 on playerView. */
    public void playVideo(String url) {
        releaseCompatible();
        image_def.setVisibility(View.GONE);
        // A new player is built for every address, after the old one has been released.
        player = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        player.setMediaItem(MediaItem.fromUri(url));
        player.prepare();
        player.setPlayWhenReady(true);
        updatePlayIcon();
    }

    private void releaseCompatible() {
        if (player == null) return;
        // The view lets go of the player before it is released.
        playerView.setPlayer(null);
        player.release();
        player = null;
    }

    /** Stops both players (the cast controller calls it by name when the channel goes to a screen). */
    public void releaseMediaPlayer() {
        releaseCompatible();
        DravebexModernBridge.releaseLive(this);
    }

    private void updatePlayIcon() {
        // The pause icon shows while playing, and also when there is no compatible player.
        btn_play.setImageResource(player == null || player.getPlayWhenReady() ? R.drawable.ic_pause : R.drawable.ic_play);
    }

    private void noTrack() {
        Toast.makeText(this, R.string.live_no_track, Toast.LENGTH_SHORT).show();
    }

    /**
     * The selected channel's programmes from the provider's short EPG (titles come Base64-encoded),
     * with their times in the 12/24-hour format of the settings; without any, the no-guide toast.
     */
    private void showGuide() {
        EPGChannel channel = selectedChannel;
        if (channel == null) {
            noGuide();
            return;
        }
        // Builds the provider's player_api.php query from the stored server, username and
        // password. It asks for get_short_epg with the channel's stream_id, and each value is
        // URL-encoded.
        String url = Uri.parse(preferenceHelper.getSharedPreferenceServerUrl() + "/player_api.php").buildUpon()
                .appendQueryParameter("username", preferenceHelper.getSharedPreferenceUsername())
                .appendQueryParameter("password", preferenceHelper.getSharedPreferencePassword())
                .appendQueryParameter("action", "get_short_epg")
                .appendQueryParameter("stream_id", channel.getStream_id()).toString();
        VolleySingleton.getInstance(this).getRequestQueue().add(new StringRequest(url, response -> {
            // The reply may arrive after the screen is gone; then nothing is shown.
            if (isDestroyed()) return;
            // Time format 1 means 24-hour; any other value means 12-hour with AM/PM.
            SimpleDateFormat format = new SimpleDateFormat(preferenceHelper.getSharedPreferenceTimeFormat() == 1
                    ? "HH:mm" : "hh:mm a", Locale.getDefault());
            List<String> programmes = new ArrayList<>();
            try {
                JSONArray listings = new JSONObject(response).getJSONArray("epg_listings");
                for (int i = 0; i < listings.length(); i++) {
                    JSONObject programme = listings.getJSONObject(i);
                    // Timestamps are in seconds and are multiplied to milliseconds: a start of
                    // 3600 becomes 3 600 000 ms, one hour after the epoch.
                    programmes.add(format.format(new Date(programme.getLong("start_timestamp") * 1000L)) + " - "
                            + format.format(new Date(programme.getLong("stop_timestamp") * 1000L)) + "  "
                            + new String(Base64.decode(programme.getString("title"), Base64.DEFAULT), StandardCharsets.UTF_8));
                }
            } catch (JSONException error) {
                // One malformed entry drops the whole list, which then shows the no-guide toast.
                programmes.clear();
            }
            if (programmes.isEmpty()) noGuide();
            else new AlertDialog.Builder(this).setTitle(channel.getName())
                    .setItems(programmes.toArray(new String[0]), null).show();
        }, error -> {
            if (!isDestroyed()) noGuide();
        }));
    }

    private void noGuide() {
        Toast.makeText(this, R.string.live_no_epg, Toast.LENGTH_SHORT).show();
    }

    private void showSearch() {
        EditText input = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle(R.string.live_search)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Matching is a trimmed, case-free substring test. The first match in list
                    // order plays; empty text or no match does nothing.
                    String text = input.getText().toString().trim().toLowerCase(Locale.ROOT);
                    for (int i = 0; i < channels.size() && !text.isEmpty(); i++) {
                        if (channels.get(i).getName().toLowerCase(Locale.ROOT).contains(text)) {
                            selectChannel(i);
                            return;
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Volume sets the media stream's volume; brightness sets this window's brightness (1 to 100 %). */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user moves act; setProgress calls from code are ignored.
        if (!fromUser) return;
        if (seekBar == volume_seekbar) {
            ((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
        } else if (seekBar == bright_seekbar) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            // Progress maps to a fraction: 50 gives 0.5. The max makes 0 give 0.01, so the window
            // is never set to 0.
            attributes.screenBrightness = Math.max(1, progress) / 100f;
            getWindow().setAttributes(attributes);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // When the bridge takes the key, it is consumed here and nothing else sees it.
        if (DravebexModernBridge.handleLiveKey(this, event)) return true;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_CHANNEL_UP:
                    playNextChannel();
                    return true;
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                    playPreviousChannel();
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // In fullscreen with the bar hidden, Enter or centre brings the bar back.
                    // Otherwise the key goes on to the focused view.
                    if (is_full && focusStatus == FocusStatus.second) {
                        showControls();
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The bridge only observes touches; normal dispatch always follows.
        DravebexModernBridge.observeLiveTouch(this, event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving the app with the home key is handed to the picture-in-picture controller.
        DravebexPipController.leave(this);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        DravebexPipController.changed(this, isInPictureInPictureMode);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping pauses the compatible player, except in picture-in-picture, where it keeps
        // playing in the small window.
        if (player != null && !isInPictureInPictureMode()) player.setPlayWhenReady(false);
    }

    @Override
    protected void onDestroy() {
        // The pending hide is removed before the players are released, so it cannot run after
        // destroy.
        handler.removeCallbacks(hideInfoTicker);
        releaseMediaPlayer();
        super.onDestroy();
    }

    /**
     * Rows are plain TextViews built in code, focusable so the remote control can move between
     * them.
     */
    private final class ChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView row = new TextView(parent.getContext());
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            row.setPadding(16, 16, 16, 16);
            row.setTextColor(Color.WHITE);
            row.setBackgroundResource(R.drawable.live_channel_bg);
            row.setFocusable(true);
            return new RecyclerView.ViewHolder(row) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TextView row = (TextView) holder.itemView;
            // Rows are numbered from 1: position 0 shows "1".
            row.setText((position + 1) + "  " + channels.get(position).getName());
            // The selected state marks the row of channel_pos.
            row.setSelected(position == channel_pos);
            // The position is read at click time, so the row stays correct after changes.
            // NO_POSITION (-1) is rejected by playChannel.
            row.setOnClickListener(view -> selectChannel(holder.getBindingAdapterPosition()));
        }

        @Override
        public int getItemCount() {
            return channels.size();
        }
    }
}
