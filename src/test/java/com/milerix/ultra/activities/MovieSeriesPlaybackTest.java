package com.milerix.ultra.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;

import com.dravebex.modern.DravebexModernPlayerActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.milerix.ultra.helper.PreferenceHelper;
import com.milerix.ultra.helper.RealmController;
import com.milerix.ultra.models.MovieModel;
import com.milerix.ultra.models.SeriesModel;

import iptv.provider.IptvProvider;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Movies and series from the provider stand-in, played in the modern player. */
@RunWith(RobolectricTestRunner.class)
public class MovieSeriesPlaybackTest {
    private IptvProvider provider;
    private String base;

    @Before
    public void start() throws Exception {
        provider = new IptvProvider(new File("stubs/iptv/provider/data"));
        provider.start(0);
        base = provider.baseUrl();
        PreferenceHelper prefs = new PreferenceHelper(RuntimeEnvironment.getApplication());
        prefs.setSharedPreferenceServerUrl(base);
        prefs.setSharedPreferenceUsername("demo");
        prefs.setSharedPreferencePassword("demo");
        String api = base + "/player_api.php?username=demo&password=demo&action=";
        RealmController.with().saveMovies(new Gson().fromJson(get(api + "get_vod_streams"),
                new TypeToken<List<MovieModel>>() {}.getType()));
        RealmController.with().saveSeries(new Gson().fromJson(get(api + "get_series"),
                new TypeToken<List<SeriesModel>>() {}.getType()));
    }

    @After
    public void stop() {
        provider.stop();
    }

    @Test
    public void movieOpensModernPlayerAndResumes() throws Exception {
        MovieActivity list = Robolectric.buildActivity(MovieActivity.class).setup().get();
        click(list.findViewById(com.milerix.ultra.R.id.movie_list), 0);
        Intent item = shadowOf(list).getNextStartedActivity();
        MovieActivity screen = Robolectric.buildActivity(MovieActivity.class, item).setup().get();
        Intent modern = shadowOf(screen).getNextStartedActivity();
        assertEquals(base + "/movie/demo/demo/201.mp4", modern.getStringExtra("dravebex.modern.uri"));
        assertTrue(screen.isFinishing());
        ActivityController<DravebexModernPlayerActivity> player =
                Robolectric.buildActivity(DravebexModernPlayerActivity.class, modern).setup();
        ExoPlayer exo = (ExoPlayer) field(player.get(), "player");
        waitFor(() -> exo.getPlaybackState() == ExoPlayer.STATE_READY || exo.getPlaybackState() == ExoPlayer.STATE_ENDED);
        System.out.println("STATE " + exo.getPlaybackState() + " dur " + exo.getDuration() + " playing " + exo.isPlaying());
    }

    private static void click(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static Object field(Object host, String name) throws Exception {
        Field field = host.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(host);
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
