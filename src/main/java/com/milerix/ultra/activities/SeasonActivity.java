/*
 * Shows one series' seasons and episodes. onCreate looks the series up in RealmController, wires
 * the season adapter to selectSeason and the episode adapter to openEpisode, then prepares and
 * sends the info request through DravebexSeriesUpgrade. showSeasons passes the JSON to
 * DravebexSeriesUpgrade.apply, then reads seasonModelList to record the current season's name.
 * Opening an episode stores the current season's episodes in the preferences and passes the
 * indices as extras, so SeriesActivity can rebuild the list and pick the episode.
 */
package com.milerix.ultra.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.leanback.widget.HorizontalGridView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.milerix.ultra.R;
import com.milerix.ultra.adapter.EpisodeAdapter;
import com.milerix.ultra.adapter.SeasonAdapter;
import com.milerix.ultra.apps.BaseActivity;
import com.milerix.ultra.helper.PreferenceHelper;
import com.milerix.ultra.helper.RealmController;
import com.milerix.ultra.models.EpisodeModel;
import com.milerix.ultra.models.Season;
import com.milerix.ultra.models.SeriesModel;
import com.milerix.ultra.remote.VolleySingleton;
import com.milerix.ultra.utils.DravebexSeriesUpgrade;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import site.dravebex.player.OpenStateBridge;

/**
 * The seasons and episodes of one series (extras series_id, series_name), read from the provider's
 * get_series_info, or for an M3U playlist from the episodes kept with the catalogue; an episode
 * opens the series player with its season as the list.
 */
public class SeasonActivity extends BaseActivity {
    public PreferenceHelper preferenceHelper;
    public String series_id = "";
    public String series_name = "";
    public SeriesModel currentSeries;
    /**
     * Read by showSeasons and selectSeason; no method of this class adds to it, so it is filled
     * through this public field.
     */
    public List<Season> seasonModelList = new ArrayList<>();
    public List<EpisodeModel> episodeModels = new ArrayList<>();
    /**
     * The season index held before the latest selectSeason call.
     */
    public int pre_season_pos;
    /**
     * Index into seasonModelList. It starts at 0, which showSeasons relies on when it reads the
     * current season's name.
     */
    public int season_pos;
    public int episode_pos;
    public String season_name = "";
    public SeasonAdapter seasonAdapter;
    public EpisodeAdapter episodeAdapter;
    public HorizontalGridView season_list;
    public RecyclerView episode_list;
    public View image_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_season);
        preferenceHelper = new PreferenceHelper(this);
        series_id = getIntent().getStringExtra("series_id");
        series_name = getIntent().getStringExtra("series_name");
        // Holds null when no series row matches series_id.
        currentSeries = RealmController.with().realm.where(SeriesModel.class).equalTo("series_id", series_id).findFirst();
        ((TextView) findViewById(R.id.txt_name)).setText(series_name);
        image_back = findViewById(R.id.image_back);
        image_back.setOnClickListener(view -> finish());
        season_list = findViewById(R.id.season_list);
        seasonAdapter = new SeasonAdapter(this::selectSeason);
        season_list.setAdapter(seasonAdapter);
        episode_list = findViewById(R.id.episode_list);
        episode_list.setLayoutManager(new LinearLayoutManager(this));
        episodeAdapter = new EpisodeAdapter(this::openEpisode);
        episode_list.setAdapter(episodeAdapter);
        // Runs before getSomeSeriesInfo. infoUrl there may throw IllegalStateException, which is
        // handled as a network error with no request sent.
        DravebexSeriesUpgrade.prepareRequest(this);
        getSomeSeriesInfo();
    }

    /**
     * Asks the provider for the series' seasons and episodes; the request is tagged with this
     * screen, so it is dropped when the screen goes. An M3U playlist's episodes came with its file
     * and are listed as get_series_info would list them.
     */
    void getSomeSeriesInfo() {
        // Playlist mode wraps the stored episodes as an object with one episodes array, so
        // showSeasons parses them just as it parses a server reply.
        if (preferenceHelper.getSharedPreferenceISM3U()) {
            showSeasons("{\"episodes\":" + new Gson().toJson(RealmController.with().getEpisodes(series_id)) + "}");
            return;
        }
        String url;
        try {
            url = DravebexSeriesUpgrade.infoUrl(this);
        } catch (IllegalStateException error) {
            DravebexSeriesUpgrade.networkError(this);
            return;
        }
        // Volley delivers success to showSeasons on the main thread; any failure, including an
        // HTTP error status, goes to networkError.
        StringRequest request = new StringRequest(url, this::showSeasons, error -> DravebexSeriesUpgrade.networkError(this)) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // The reply is JSON: UTF-8 unless it names another charset.
                return Response.success(new String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8"))),
                        HttpHeaderParser.parseCacheHeaders(response));
            }
        };
        request.setTag(this);
        VolleySingleton.getInstance(this).getRequestQueue().add(request);
    }

    private void showSeasons(String response) {
        DravebexSeriesUpgrade.apply(this, response);
        // An empty season list leaves season_name empty and skips seasonsLoaded.
        if (!seasonModelList.isEmpty()) {
            season_name = seasonModelList.get(season_pos).getName();
            OpenStateBridge.seasonsLoaded(this);
        }
    }

    private void selectSeason(int position) {
        pre_season_pos = season_pos;
        season_pos = position;
        // Afterwards episodeModels refers to the chosen season's list; openEpisode stores
        // whichever list was last set here.
        season_name = seasonModelList.get(position).getName();
        episodeModels = seasonModelList.get(position).getEpisodeModels();
        seasonAdapter.setSelectedItem(position);
        episodeAdapter.setEpisodeModels(episodeModels, season_name);
    }

    private void openEpisode(int position) {
        // The position indexes episodeModels as episodeAdapter shows it; the same index becomes
        // SeriesActivity's position extra, which that screen checks against the stored list.
        episode_pos = position;
        // Must happen before startActivity, because SeriesActivity reads the episodes from the
        // preferences, not from the intent.
        preferenceHelper.setSharedPreferenceEpisodeModels(episodeModels);
        startActivity(new Intent(this, SeriesActivity.class)
                .putExtra("series_id", series_id)
                .putExtra("series_name", series_name)
                .putExtra("season_name", season_name)
                .putExtra("season_pos", season_pos)
                .putExtra("position", position));
    }
}
