/*
 * Runs in two modes, chosen by the stream_id extra. Without it, showCatalogue fills a category
 * list and a movie list from RealmController. Both share the movies field, so a tapped title maps
 * back to its MovieModel, and openMovie relaunches this activity with stream_id and, optionally, a
 * time extra in milliseconds. With it, onCreate looks the movie up and builds its address. It then
 * hands that address to an external app through external, to the modern player through playVideo,
 * or to playHere on the VideoView. playHere, external and time are static, so the series screen
 * reuses them.
 */
package com.milerix.ultra.activities;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dravebex.modern.DravebexModernBridge;
import com.milerix.ultra.R;
import com.milerix.ultra.adapter.TitleAdapter;
import com.milerix.ultra.apps.BaseActivity;
import com.milerix.ultra.helper.PreferenceHelper;
import com.milerix.ultra.helper.RealmController;
import com.milerix.ultra.models.MovieModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import site.dravebex.player.OpenStateBridge;

/**
 * Movies. Opened without a movie, it lists the catalogue's movies by category; a chosen movie
 * (offering to resume at its saved position) opens this screen again for that movie, which plays
 * it in the modern player, an external player, or its own compatible player.
 */
public class MovieActivity extends BaseActivity {
    public PreferenceHelper preferenceHelper;
    public MovieModel movieModel;
    /**
     * Stays empty when the movie has no TMDB id, rather than holding null.
     */
    public String tmdb_id = "";
    public String name = "";
    public String movie_name = "";
    private String url = "";
    VideoView video_view;
    /**
     * Holds the selected category's movies in the same order as the titles given to the movie
     * adapter, so an adapter position indexes straight into it; a category tap clears and refills
     * it.
     */
    private final List<MovieModel> movies = new ArrayList<>();
    private TitleAdapter categoryAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie);
        preferenceHelper = new PreferenceHelper(this);
        video_view = findViewById(R.id.video_view);
        // A missing stream_id means catalogue mode; a tap in the catalogue relaunches this
        // activity with the extra set.
        String stream_id = getIntent().getStringExtra("stream_id");
        if (stream_id == null) {
            showCatalogue();
            return;
        }
        // findFirst gives null when no row has this stream_id, and the screen then closes instead
        // of playing.
        movieModel = RealmController.with().realm.where(MovieModel.class).equalTo("stream_id", stream_id).findFirst();
        if (movieModel == null) {
            finish();
            return;
        }
        movie_name = movieModel.getName();
        name = movie_name;
        tmdb_id = movieModel.getTmdb() == null ? "" : movieModel.getTmdb();
        // The catalogue keeps each movie's address; without one it is built from the Xtream account.
        url = movieModel.getUrl() != null && !movieModel.getUrl().isEmpty() ? movieModel.getUrl()
                : preferenceHelper.getSharedPreferenceServerUrl() + "/movie/" + preferenceHelper.getSharedPreferenceUsername()
                + "/" + preferenceHelper.getSharedPreferencePassword() + "/" + stream_id + "."
                + movieModel.getContainer_extension();
        findViewById(R.id.ly_lists).setVisibility(View.GONE);
        // Resume point in milliseconds passed by openMovie; the default of 0 plays from the start.
        long time = getIntent().getLongExtra("time", 0L);
        // The player chosen in the settings: 1 VLC, 2 MX Player, else the app's own.
        int external = preferenceHelper.getSharedPreferenceExternalPlayer();
        // The external branch never passes the saved time on. When guardExternal returns true, no
        // external app is launched here. onCreate returns in both cases, so nothing plays on this
        // screen.
        if (external == 1 || external == 2) {
            if (!OpenStateBridge.guardExternal(this, url, "", movie_name, external == 2)) {
                if (external == 2) externalMXplayer(url, "", movie_name);
                else externalvlcplayer(url, "");
            }
            return;
        }
        playVideo(url, time);
    }

    private void showCatalogue() {
        // Asks for category type 1, leaving out that type's hidden categories. The key order of
        // the map fixes the order of ids and of the category titles, so a category position
        // indexes ids.
        Map<String, String> categories = RealmController.with().getCategories(1, preferenceHelper.getSharedPreferenceInvisibleCategories(1));
        List<String> ids = new ArrayList<>(categories.keySet());
        RecyclerView movie_list = findViewById(R.id.movie_list);
        // A tap on a movie title calls openMovie with its adapter position.
        TitleAdapter movieAdapter = new TitleAdapter(this::openMovie);
        // The layout setting: a grid, or a one-column list.
        movie_list.setLayoutManager(preferenceHelper.getSharedPreferenceIsGrid() ? new GridLayoutManager(this, 4)
                : new LinearLayoutManager(this));
        movie_list.setAdapter(movieAdapter);
        RecyclerView category_list = findViewById(R.id.category_list);
        // The lambda reads categoryAdapter, which is assigned before any tap can arrive.
        categoryAdapter = new TitleAdapter(position -> {
            categoryAdapter.setSelectedItem(position);
            movies.clear();
            movies.addAll(RealmController.with().getMovies(ids.get(position)));
            List<String> names = new ArrayList<>();
            for (MovieModel movie : movies) names.add(movie.getName());
            movieAdapter.setTitles(names);
        });
        category_list.setLayoutManager(new LinearLayoutManager(this));
        category_list.setAdapter(categoryAdapter);
        List<String> names = new ArrayList<>();
        // A category whose name is null or empty is shown by its id.
        for (String id : ids) names.add(categories.get(id) == null || categories.get(id).isEmpty() ? id : categories.get(id));
        categoryAdapter.setTitles(names);
        // Preselects the first category and loads its movies, so the grid is filled on open; with
        // no categories both lists stay empty.
        if (!ids.isEmpty()) {
            categoryAdapter.setSelectedItem(0);
            movies.addAll(RealmController.with().getMovies(ids.get(0)));
            List<String> titles = new ArrayList<>();
            for (MovieModel movie : movies) titles.add(movie.getName());
            movieAdapter.setTitles(titles);
        }
    }

    /**
     * A movie with a saved position asks whether to resume there or start over.
     */
    private void openMovie(int position) {
        // The position comes from the movie adapter, whose titles were built from movies in the
        // same order.
        MovieModel movie = movies.get(position);
        Intent intent = new Intent(this, MovieActivity.class).putExtra("stream_id", movie.getStream_id());
        // Without the recent flag or a positive saved time, the movie opens with no time extra, so
        // it starts at 0.
        if (!movie.is_recent() || movie.getTime() <= 0) {
            startActivity(intent);
            return;
        }
        long time = movie.getTime();
        // Item 0 passes the saved time and item 1 passes 0; a saved 3725000 ms is labelled
        // 1:02:05.
        new AlertDialog.Builder(this).setTitle(movie.getName())
                .setItems(new String[]{"Continuar de " + time(time), "Assistir do início"}, (dialog, which) ->
                        startActivity(intent.putExtra("time", which == 0 ? time : 0L)))
                .show();
    }

    /**
     * The modern player takes the movie when it can; otherwise (turned off, or this screen reopened
     * from it with dravebex.modern.skip) it plays here, from the position the modern player handed back.
     */
    void playVideo(String url, long position) {
        // A true result means the modern player took over and the VideoView stays unused;
        // otherwise the position goes through normalizeLegacyPosition before playHere seeks to it.
        if (DravebexModernBridge.tryLaunch(this, url, position)) return;
        playHere(this, video_view, url, DravebexModernBridge.normalizeLegacyPosition(this, url, position));
    }

    void externalMXplayer(String url, String subtitle, String title) {
        external(this, url, subtitle, title, true);
    }

    void externalvlcplayer(String url, String subtitle) {
        external(this, url, subtitle, null, false);
    }

    /** Plays on the screen's own VideoView from start (ms). */
    static void playHere(Activity activity, VideoView video_view, String url, long start) {
        // Visibility is set explicitly before the URI is loaded; playback itself waits for the
        // prepared callback.
        video_view.setVisibility(View.VISIBLE);
        video_view.setVideoURI(Uri.parse(url));
        video_view.setOnPreparedListener(player -> {
            // seekTo takes an int, so the long is narrowed; a start of 0 or less skips the seek.
            if (start > 0) video_view.seekTo((int) start);
            video_view.start();
        });
        video_view.setOnErrorListener((player, what, extra) -> {
            // Returning true marks the error as handled, so VideoView shows no dialog of its own
            // and the toast is the only signal.
            Toast.makeText(activity, "Não foi possível reproduzir este vídeo.", Toast.LENGTH_LONG).show();
            return true;
        });
        video_view.requestFocus();
    }

    /** Hands the address to MX Player (mx) or VLC, then closes the screen. */
    static void external(Activity activity, String url, String subtitle, String title, boolean mx) {
        // setPackage pins the intent to one app, so when that app is absent startActivity throws
        // instead of offering a chooser.
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*")
                .setPackage(mx ? "com.mxtech.videoplayer.ad" : "org.videolan.vlc");
        // Only the mx branch gets a title. Subtitles go as a Uri array under subs for mx or as a
        // plain string for the other player, and are skipped when null or empty.
        if (mx) intent.putExtra("title", title);
        if (subtitle != null && !subtitle.isEmpty()) {
            if (mx) intent.putExtra("subs", new Uri[]{Uri.parse(subtitle)});
            else intent.putExtra("subtitles_location", subtitle);
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException error) {
            Toast.makeText(activity, (mx ? "MX Player" : "VLC") + " não está instalado.", Toast.LENGTH_LONG).show();
        }
        // finish runs whether or not the launch succeeded, so a missing player still closes the
        // screen after the toast.
        activity.finish();
    }

    /**
     * Formats milliseconds and drops the part below a second: 3725000 gives 1:02:05, 125000 gives
     * 02:05. Hours appear only from 3600 s on, and Locale.US keeps the digits ASCII.
     */
    static String time(long value) {
        long seconds = value / 1000;
        return seconds >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
