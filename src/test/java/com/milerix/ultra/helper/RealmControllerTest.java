/*
 * Tests RealmController directly, with no Robolectric runner. The tests cover catalogue saves
 * replacing earlier lists while keeping recent marks, and the bodies of the recent-series and
 * movie-position transactions, which are invoked by reflection inside one executeTransaction. The
 * channel and movie helpers build models holding only the fields the assertions read, and every
 * test reaches the store through RealmController.with().
 */
package com.milerix.ultra.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milerix.ultra.models.EPGChannel;
import com.milerix.ultra.models.MovieModel;
import com.milerix.ultra.models.SeriesModel;

import io.realm.Realm;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class RealmControllerTest {

    private static EPGChannel channel(String id, String name, String category) {
        EPGChannel channel = new EPGChannel();
        channel.setStream_id(id);
        channel.setName(name);
        channel.setCategory_id(category);
        return channel;
    }

    private static MovieModel movie(String id, String name, String tmdb) {
        MovieModel movie = new MovieModel();
        movie.setStream_id(id);
        movie.setName(name);
        movie.setTmdb(tmdb);
        return movie;
    }

    /** A reloaded catalogue replaces the list but keeps the recent flag; clearing it empties the list. */
    @Test
    public void reloadKeepsRecentChannelsAndClearRemovesThem() {
        RealmController controller = RealmController.with();
        controller.saveLiveChannels(Arrays.asList(channel("1", "News", "1"), channel("2", "Sports", "2")));
        // Channels are marked recent by name; a null callback is accepted when the caller needs no
        // result.
        controller.addToRecentChannels("News", true, null);

        // Channel 2 is missing from the second save, so category 2 becomes empty, yet News keeps
        // its recent mark although its row was written again.
        controller.saveLiveChannels(Arrays.asList(channel("1", "News", "1"), channel("3", "Music", "1")));
        assertEquals(Arrays.asList("News", "Music"), names(controller.getLiveChannels("1")));
        assertTrue(controller.getLiveChannels("2").isEmpty());
        assertEquals(Collections.singletonList("News"), controller.getRecentChannelNames());

        boolean[] heard = new boolean[1];
        // Passing false removes the mark; the callback is then handed true.
        controller.addToRecentChannels("News", false, res -> heard[0] = res);
        assertTrue(heard[0]);
        assertTrue(controller.getRecentChannelNames().isEmpty());
    }

    /** The transaction bodies the modern player runs by name update the recent series and movies. */
    @Test
    public void playerTransactionBodiesFillRecentLists() throws Exception {
        RealmController controller = RealmController.with();
        SeriesModel series = new SeriesModel();
        series.setSeries_id("301");
        series.setName("Series One");
        controller.saveSeries(Collections.singletonList(series));
        controller.saveMovies(Arrays.asList(movie("201", "Movie", "1001"), movie("202", "Movie", "1002")));

        // Both bodies are looked up by their exact declared names and parameter types, so renaming
        // them or changing their parameters in RealmController makes getDeclaredMethod throw
        // NoSuchMethodException.
        Method seriesBody = RealmController.class.getDeclaredMethod("lambda$addToRecentSeries$6",
                String.class, boolean.class, int.class, int.class, Realm.class);
        Method movieBody = RealmController.class.getDeclaredMethod("lambda$addPositionToMovies$4",
                String.class, boolean.class, long.class, int.class, String.class, Realm.class);
        seriesBody.setAccessible(true);
        movieBody.setAccessible(true);
        // Both bodies run in one transaction and receive its Realm, so their writes commit
        // together before the asserts read them.
        controller.realm.executeTransaction(realm -> {
            try {
                // The null target works only because the bodies are static.
                seriesBody.invoke(null, "Series One", true, 1, 0, realm);
                // Arguments are name, flag, position 300000 ms, progress 25 and tmdb "1002"; they
                // come back below as getTime, getPro and the resumed name.
                movieBody.invoke(null, "Movie", true, 300000L, 25, "1002", realm);
            } catch (ReflectiveOperationException error) {
                throw new AssertionError(error);
            }
        });

        assertEquals(Collections.singletonList("Series One"), controller.getResentSeriesNames());
        assertEquals(1, series.getSeason_pos());
        // Only the film with the matching tmdb id of the two named "Movie" is resumed.
        assertEquals(Collections.singletonList("Movie"), controller.getResumeMovies());
        // Looked up by stream_id 202, the movie saved with tmdb 1002, which is the one whose
        // position was written.
        MovieModel resumed = controller.realm.where(MovieModel.class).equalTo("stream_id", "202").findFirst();
        assertEquals(300000L, resumed.getTime());
        assertEquals(25, resumed.getPro());
    }

    private static List<String> names(List<EPGChannel> channels) {
        List<String> names = new ArrayList<>();
        for (EPGChannel channel : channels) {
            names.add(channel.getName());
        }
        return names;
    }
}
