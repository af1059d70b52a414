/*
 * Keeps the playlist catalogue in the default Realm behind one shared RealmController. The save
 * methods replace a whole table inside one transaction. Before deleting, they copy the viewing
 * state of stored rows that come back under the same id onto the incoming rows. The getters then
 * query rows back by category, id or recent flag. Recent flags and positions are written by name,
 * so every row sharing a name changes together. Every member goes through the single Realm opened
 * in the constructor, so all calls must come from the thread that first called with(); Realm
 * rejects an instance used from another thread.
 */
package com.milerix.ultra.helper;

import com.milerix.ultra.models.EPGChannel;
import com.milerix.ultra.models.EpisodeModel;
import com.milerix.ultra.models.MovieModel;
import com.milerix.ultra.models.SeriesModel;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The catalogue store: live channels, movies and series of the open playlist, with their
 * favourite, recent and position flags, kept in the default Realm.
 */
public class RealmController {
    /**
     * Created lazily by with() and never replaced; nothing here closes its Realm.
     */
    private static RealmController instance;
    /**
     * Public, so callers can run their own queries and transactions on the same instance; closing
     * it from outside would leave every method here working on a closed Realm.
     */
    public final Realm realm;

    /**
     * Used by addToRecentChannels, which calls it once, synchronously, after the write has
     * committed.
     */
    public interface OnResultListener {
        void onResult(boolean res);
    }

    private RealmController() {
        // getDefaultInstance opens the default configuration's Realm on the calling thread, and
        // that thread becomes the only one allowed to use it.
        realm = Realm.getDefaultInstance();
    }

    /**
     * synchronized only guards the lazy creation; it does not make later Realm calls usable from
     * other threads.
     */
    public static synchronized RealmController with() {
        if (instance == null) {
            instance = new RealmController();
        }
        return instance;
    }

    /**
     * Replaces the live channels. A channel already stored under the same stream_id keeps its
     * recent flag (favourites and locks come with the channels, kept per playlist in PREF).
     */
    public void saveLiveChannels(List<EPGChannel> channels) {
        realm.executeTransaction(realm -> {
            Map<String, EPGChannel> old = new HashMap<>();
            // The map holds managed rows, so their flags must be read before the delete below,
            // after which they can no longer be read. If two stored rows share a stream_id, the
            // later one found wins.
            for (EPGChannel channel : realm.where(EPGChannel.class).findAll()) {
                old.put(channel.getStream_id(), channel);
            }
            // Only the recent flag is copied. Incoming rows with unknown ids keep the flag they
            // arrived with. Example: stored "7" recent, incoming "7" and "9" gives "7" recent and
            // leaves "9" as sent.
            for (EPGChannel channel : channels) {
                EPGChannel before = old.get(channel.getStream_id());
                if (before != null) {
                    channel.setIs_recent(before.is_recent());
                }
            }
            // Delete and insert share one transaction; if either throws, executeTransaction
            // cancels it and the old rows stay.
            realm.delete(EPGChannel.class);
            // insert returns no managed copies, so the caller's list keeps its own objects.
            realm.insert(channels);
        });
    }

    /**
     * Replaces the movies. A movie already stored under the same stream_id keeps its recent flag
     * and saved position.
     */
    public void saveMovies(List<MovieModel> movies) {
        realm.executeTransaction(realm -> {
            Map<String, MovieModel> old = new HashMap<>();
            // Same carry-over scheme as saveLiveChannels, keyed by stream_id; the map must be read
            // before the delete.
            for (MovieModel movie : realm.where(MovieModel.class).findAll()) {
                old.put(movie.getStream_id(), movie);
            }
            for (MovieModel movie : movies) {
                MovieModel before = old.get(movie.getStream_id());
                if (before != null) {
                    movie.setIs_recent(before.is_recent());
                    // time and pro move together with is_recent, so a refreshed catalogue keeps
                    // each movie's resume point.
                    movie.setTime(before.getTime());
                    movie.setPro(before.getPro());
                }
            }
            realm.delete(MovieModel.class);
            realm.insert(movies);
        });
    }

    /**
     * Replaces the series. A series already stored under the same series_id keeps its recent flag
     * and last watched season and episode.
     */
    public void saveSeries(List<SeriesModel> series) {
        realm.executeTransaction(realm -> {
            Map<String, SeriesModel> old = new HashMap<>();
            // Keyed by series_id rather than stream_id; a shared id keeps the last stored row.
            for (SeriesModel model : realm.where(SeriesModel.class).findAll()) {
                old.put(model.getSeries_id(), model);
            }
            for (SeriesModel model : series) {
                SeriesModel before = old.get(model.getSeries_id());
                if (before != null) {
                    model.setIs_recent(before.is_recent());
                    // The season and episode positions move with the recent flag, so the last
                    // watched episode survives a refresh.
                    model.setSeason_pos(before.getSeason_pos());
                    model.setEpisode_pos(before.getEpisode_pos());
                }
            }
            realm.delete(SeriesModel.class);
            realm.insert(series);
        });
    }

    /**
     * Returns Realm's live results, not a copy: they follow later writes such as the next
     * saveLiveChannels and can only be read on the Realm's thread. No match gives an empty list.
     */
    public List<EPGChannel> getLiveChannels(String category_id) {
        return realm.where(EPGChannel.class).equalTo("category_id", category_id).findAll();
    }

    /**
     * Same live-result rules as getLiveChannels.
     */
    public List<MovieModel> getMovies(String category_id) {
        return realm.where(MovieModel.class).equalTo("category_id", category_id).findAll();
    }

    /**
     * Same live-result rules as getLiveChannels.
     */
    public List<SeriesModel> getSeries(String category_id) {
        return realm.where(SeriesModel.class).equalTo("category_id", category_id).findAll();
    }

    /**
     * Replaces the episodes kept with their series (an M3U playlist's; an Xtream account's are
     * read per series from get_series_info).
     */
    public void saveEpisodes(List<EpisodeModel> episodes) {
        realm.executeTransaction(realm -> {
            // Unlike the other saves, nothing is carried over: every stored episode of every
            // series is dropped first.
            realm.delete(EpisodeModel.class);
            realm.insert(episodes);
        });
    }

    /**
     * Matches the value set through EpisodeModel.setSeries_id; a series with no stored episodes
     * gives an empty list.
     */
    public List<EpisodeModel> getEpisodes(String series_id) {
        return realm.where(EpisodeModel.class).equalTo("series_id", series_id).findAll();
    }

    /**
     * A plain copy of the names, which no longer follows later writes; a name appears once for
     * each recent channel carrying it.
     */
    public List<String> getRecentChannelNames() {
        List<String> names = new ArrayList<>();
        for (EPGChannel channel : realm.where(EPGChannel.class).equalTo("is_recent", true).findAll()) {
            names.add(channel.getName());
        }
        return names;
    }

    /**
     * Marks every channel of that name recent (is_add) or not; the listener hears whether any
     * channel had that name.
     */
    public void addToRecentChannels(String name, boolean is_add, OnResultListener listener) {
        // A one-element array lets the transaction lambda set a flag that the method reads
        // afterwards. It stays false when no channel has that name.
        boolean[] found = new boolean[1];
        realm.executeTransaction(realm -> {
            for (EPGChannel channel : realm.where(EPGChannel.class).equalTo("name", name).findAll()) {
                channel.setIs_recent(is_add);
                found[0] = true;
            }
        });
        // Reached only after the commit; if the transaction throws, the exception passes up and
        // the listener is not called.
        if (listener != null) {
            listener.onResult(found[0]);
        }
    }

    /**
     * Names of recent series, repeated when several recent rows share a name.
     */
    public List<String> getResentSeriesNames() {
        List<String> names = new ArrayList<>();
        for (SeriesModel series : realm.where(SeriesModel.class).equalTo("is_recent", true).findAll()) {
            names.add(series.getName());
        }
        return names;
    }

    /**
     * Returns only the names; the saved position itself stays on MovieModel as time and pro.
     */
    public List<String> getResumeMovies() {
        List<String> names = new ArrayList<>();
        for (MovieModel movie : realm.where(MovieModel.class).equalTo("is_recent", true).findAll()) {
            names.add(movie.getName());
        }
        return names;
    }

    /*
     * The two transaction bodies below keep the names of the lambdas they were written as:
     * DravebexModernBridge.updateRealm finds them by these names and parameter lists and runs
     * them inside its own transaction.
     */

    /**
     * Marks the series of that name recent (is_add) or not, at the given season and episode.
     */
    private static void lambda$addToRecentSeries$6(String name, boolean is_add, int season_pos, int episode_pos,
                                                   Realm realm) {
        // Needs an open write transaction on the given Realm, as setters on managed rows do. With
        // is_add false the season and episode positions are still overwritten with the values
        // passed in.
        for (SeriesModel series : realm.where(SeriesModel.class).equalTo("name", name).findAll()) {
            series.setIs_recent(is_add);
            series.setSeason_pos(season_pos);
            series.setEpisode_pos(episode_pos);
        }
    }

    /**
     * Saves a movie's position and percent; is_add false drops it from the resume list. A movie
     * whose tmdb id is known and differs from tmdb_id is another film of the same name.
     */
    private static void lambda$addPositionToMovies$4(String name, boolean is_add, long position, int pro,
                                                     String tmdb_id, Realm realm) {
        for (MovieModel movie : realm.where(MovieModel.class).equalTo("name", name).findAll()) {
            String tmdb = movie.getTmdb();
            // A row is skipped only when both tmdb ids are non-empty and differ. Example with
            // tmdb_id "550": rows with tmdb "" or "550" are updated, and a row with "13" is
            // skipped. With tmdb_id null or empty, every row of that name is updated.
            if (tmdb_id != null && !tmdb_id.isEmpty() && tmdb != null && !tmdb.isEmpty() && !tmdb_id.equals(tmdb)) {
                continue;
            }
            // is_add false still writes position and pro, so a removed movie keeps the values
            // passed in.
            movie.setIs_recent(is_add);
            movie.setTime(position);
            movie.setPro(pro);
        }
    }

    /*
     * History and category members used by the settings screen.
     */

    public void addToRecentSeries(String name, boolean is_add, int season_pos, int episode_pos) {
        // Anonymous classes, not lambdas, so no generated name can clash with the bodies above.
        realm.executeTransaction(new Realm.Transaction() {
            // Runs synchronously on the calling thread and commits when execute returns.
            @Override
            public void execute(Realm realm) {
                // The static body receives the transaction's Realm and changes every series row
                // with that name.
                lambda$addToRecentSeries$6(name, is_add, season_pos, episode_pos, realm);
            }
        });
    }

    public void addPositionToMovies(String name, boolean is_add, long position, int pro, String tmdb_id) {
        realm.executeTransaction(new Realm.Transaction() {
            // Same synchronous transaction as addToRecentSeries.
            @Override
            public void execute(Realm realm) {
                // Rows filtered out by the tmdb check stay untouched.
                lambda$addPositionToMovies$4(name, is_add, position, pro, tmdb_id, realm);
            }
        });
    }

    /**
     * The categories of the live channels (category_type 0), movies (1) or series (2) in catalogue
     * order, id to name, leaving out the ids in hidden.
     */
    public Map<String, String> getCategories(int category_type, List<String> hidden) {
        // Reads every row of the chosen table, so the cost grows with the whole catalogue, not
        // with the number of categories.
        List<String[]> pairs = new ArrayList<>();
        if (category_type == 0) {
            for (EPGChannel item : realm.where(EPGChannel.class).findAll())
                pairs.add(new String[] {item.getCategory_id(), item.getCategory_name()});
        } else if (category_type == 1) {
            for (MovieModel item : realm.where(MovieModel.class).findAll())
                pairs.add(new String[] {item.getCategory_id(), item.getCategory_name()});
        } else {
            // Any category_type other than 0 or 1 reads series.
            for (SeriesModel item : realm.where(SeriesModel.class).findAll())
                pairs.add(new String[] {item.getCategory_id(), item.getCategory_name()});
        }
        // LinkedHashMap keeps ids in the order they are first met.
        Map<String, String> categories = new LinkedHashMap<>();
        for (String[] pair : pairs) {
            // The first name met for an id is kept, and hidden must not be null. Example: rows
            // (1,News), (2,Sport), (1,News HD) with hidden [2] give {1=News}.
            if (!hidden.contains(pair[0]) && !categories.containsKey(pair[0])) categories.put(pair[0], pair[1]);
        }
        return categories;
    }
}
