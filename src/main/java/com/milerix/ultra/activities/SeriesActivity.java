/*
 * Runs in two modes, chosen by the series_id extra. Without it, showCatalogue lists category type
 * 2, and showSeries refills the shared series list on each category tap, so an adapter position
 * maps to the SeriesModel sent to SeasonActivity. With it, onCreate picks the episode from the
 * list SeasonActivity stored in the preferences and builds its address. It then hands the address
 * to an external app, or to playVideo with any saved resume position. Playback and the external
 * launch reuse MovieActivity's static helpers.
 */
package com.milerix.ultra.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.VideoView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dravebex.modern.DravebexModernBridge;
import com.milerix.ultra.R;
import com.milerix.ultra.adapter.TitleAdapter;
import com.milerix.ultra.apps.BaseActivity;
import com.milerix.ultra.helper.GetSharedInfo;
import com.milerix.ultra.helper.PreferenceHelper;
import com.milerix.ultra.helper.RealmController;
import com.milerix.ultra.models.EpisodeModel;
import com.milerix.ultra.models.ResumeModel;
import com.milerix.ultra.models.SeriesModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import site.dravebex.player.OpenStateBridge;

/**
 * Series. Opened without an episode, it lists the catalogue's series by category and a chosen series
 * opens its seasons (SeasonActivity). Opened by the season screen for an episode (extras series_id,
 * series_name, season_name, season_pos and the episode index "position", the season's episodes in
 * the preferences), it plays that episode with the season as its list, in the modern player, an
 * external player, or its own compatible player.
 */
public class SeriesActivity extends BaseActivity {
    public PreferenceHelper preferenceHelper;
    public String series_id = "";
    public String series_name = "";
    public String season_name = "";
    public String name = "";
    public String tmdb_id = "";
    public int season_pos;
    public int episode_position;
    /**
     * Replaced in onCreate by the stored season list; episode_position indexes it.
     */
    public List<EpisodeModel> episodeModels = new ArrayList<>();
    VideoView video_view;
    private final List<SeriesModel> series = new ArrayList<>();
    private TitleAdapter categoryAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series);
        preferenceHelper = new PreferenceHelper(this);
        video_view = findViewById(R.id.video_view);
        if (getIntent().getStringExtra("series_id") == null) {
            showCatalogue();
            return;
        }
        series_id = getIntent().getStringExtra("series_id");
        // text turns missing names into empty strings, since they are joined into the resume key
        // below.
        series_name = text(getIntent().getStringExtra("series_name"));
        season_name = text(getIntent().getStringExtra("season_name"));
        season_pos = getIntent().getIntExtra("season_pos", 0);
        episode_position = getIntent().getIntExtra("position", 0);
        episodeModels = preferenceHelper.getSharedPreferenceEpisodeModels();
        // An out-of-range index closes the screen; position 5 with a 3-episode list does, and an
        // empty list always does.
        if (episode_position < 0 || episode_position >= episodeModels.size()) {
            finish();
            return;
        }
        EpisodeModel episode = episodeModels.get(episode_position);
        name = episode.getTitle();
        // No info block gives an empty tmdb_id; an info block whose id is null leaves it null.
        tmdb_id = episode.getInfo() == null ? "" : episode.getInfo().getTmdb_id();
        // A playlist episode carries its own address; otherwise GetSharedInfo builds one from the
        // account settings plus the episode id and extension.
        String url = preferenceHelper.getSharedPreferenceISM3U() ? episode.getUrl()
                : GetSharedInfo.getEpisodeUrl(preferenceHelper.getSharedPreferenceServerUrl(),
                preferenceHelper.getSharedPreferenceUsername(), preferenceHelper.getSharedPreferencePassword(),
                episode.getId(), episode.getContainer_extension());
        findViewById(R.id.ly_lists).setVisibility(View.GONE);
        // The player chosen in the settings: 1 VLC, 2 MX Player, else the app's own.
        int external = preferenceHelper.getSharedPreferenceExternalPlayer();
        // The external branch skips the resume lookup. Whatever guardExternal returns, onCreate
        // returns and nothing plays on this screen.
        if (external == 1 || external == 2) {
            if (!OpenStateBridge.guardExternal(this, url, "", name, external == 2)) {
                if (external == 2) externalMXplayer(url, "", name);
                else externalvlcplayer(url, "");
            }
            return;
        }
        // The key joins the three names with no separator: series Show, season S1 and episode
        // Pilot give ShowS1Pilot.
        playVideo(url, resumePosition(series_name + season_name + name));
    }

    /**
     * The saved position of an episode, under the key the modern player saves it with.
     */
    private long resumePosition(String key) {
        // Matching ignores case and takes the first hit; with no match, playback starts at 0.
        for (ResumeModel model : preferenceHelper.getSharedPreferenceSeriesResumeModel()) {
            if (key.equalsIgnoreCase(model.getName())) return model.getLast_position();
        }
        return 0L;
    }

    private void showCatalogue() {
        Map<String, String> categories = RealmController.with().getCategories(2, preferenceHelper.getSharedPreferenceInvisibleCategories(2));
        List<String> ids = new ArrayList<>(categories.keySet());
        RecyclerView series_list = findViewById(R.id.series_list);
        // A tap opens the season screen for the series at that position in the list showSeries
        // last filled.
        TitleAdapter seriesAdapter = new TitleAdapter(position -> startActivity(new Intent(this, SeasonActivity.class)
                .putExtra("series_id", series.get(position).getSeries_id())
                .putExtra("series_name", series.get(position).getName())));
        // The layout setting: a grid, or a one-column list.
        series_list.setLayoutManager(preferenceHelper.getSharedPreferenceIsGrid() ? new GridLayoutManager(this, 4)
                : new LinearLayoutManager(this));
        series_list.setAdapter(seriesAdapter);
        RecyclerView category_list = findViewById(R.id.category_list);
        categoryAdapter = new TitleAdapter(position -> {
            categoryAdapter.setSelectedItem(position);
            showSeries(seriesAdapter, ids.get(position));
        });
        category_list.setLayoutManager(new LinearLayoutManager(this));
        category_list.setAdapter(categoryAdapter);
        List<String> names = new ArrayList<>();
        // A null or empty category name falls back to the id.
        for (String id : ids) names.add(text(categories.get(id)).isEmpty() ? id : categories.get(id));
        categoryAdapter.setTitles(names);
        if (!ids.isEmpty()) {
            categoryAdapter.setSelectedItem(0);
            showSeries(seriesAdapter, ids.get(0));
        }
    }

    /**
     * Clearing before refilling keeps series in step with the titles given to the adapter, so a
     * tap's position indexes the right SeriesModel.
     */
    private void showSeries(TitleAdapter adapter, String category_id) {
        series.clear();
        series.addAll(RealmController.with().getSeries(category_id));
        List<String> names = new ArrayList<>();
        for (SeriesModel model : series) names.add(model.getName());
        adapter.setTitles(names);
    }

    /**
     * The modern player takes the episode when it can; otherwise (turned off, or this screen reopened
     * from it with dravebex.modern.skip) it plays here, from the position the modern player handed back.
     */
    void playVideo(String url, long position) {
        // A true result means the modern player took the episode; otherwise the position goes
        // through normalizeLegacyPosition before the shared playHere seeks to it.
        if (DravebexModernBridge.tryLaunch(this, url, position)) return;
        MovieActivity.playHere(this, video_view, url, DravebexModernBridge.normalizeLegacyPosition(this, url, position));
    }

    void externalMXplayer(String url, String subtitle, String title) {
        MovieActivity.external(this, url, subtitle, title, true);
    }

    void externalvlcplayer(String url, String subtitle) {
        MovieActivity.external(this, url, subtitle, null, false);
    }

    /**
     * Maps null to empty, so callers can call isEmpty and concatenate without a null check.
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }
}
