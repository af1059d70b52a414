/*
 * Connects a series screen to JSON episode data by reflection. Its first call registers a
 * lifecycle callback that cancels the queued requests of a destroyed season activity. infoUrl
 * builds the request URL from the activity's preference helper and series id. apply turns the
 * parsed response into model objects, writes them into the activity's public fields, and refreshes
 * the adapters and list selections. A failed lookup, a missing key or an empty result ends in an
 * error dialog: its retry button calls the activity's getSomeSeriesInfo again, and its other
 * button finishes the activity.
 */
package com.milerix.ultra.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DravebexSeriesUpgrade {
    /**
     * Guarded by the class lock of prepareRequest and set only after registration, so the callback
     * is registered at most once per process.
     */
    private static boolean lifecycleRegistered;

    private DravebexSeriesUpgrade() {
    }

    public static synchronized void prepareRequest(Object activity) {
        // A non-activity argument is ignored and leaves the flag unset, so a later call with a
        // real activity can still register.
        if (lifecycleRegistered || !(activity instanceof Activity)) return;
        ((Activity) activity).getApplication().registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    @Override public void onActivityCreated(Activity value, Bundle data) {}
                    @Override public void onActivityStarted(Activity value) {}
                    @Override public void onActivityResumed(Activity value) {}
                    @Override public void onActivityPaused(Activity value) {}
                    @Override public void onActivityStopped(Activity value) {}
                    @Override public void onActivitySaveInstanceState(Activity value, Bundle data) {}

                    @Override
                    public void onActivityDestroyed(Activity value) {
                        // The activity is matched by its class name string, and every other
                        // activity is ignored.
                        if (!"com.milerix.ultra.activities.SeasonActivity".equals(value.getClass().getName())) return;
                        try {
                            // Gets the singleton request queue and cancels every request tagged
                            // with the destroyed activity; any reflection failure is swallowed.
                            Object volley = Class.forName("com.milerix.ultra.remote.VolleySingleton")
                                    .getMethod("getInstance", Context.class)
                                    .invoke(null, value.getApplicationContext());
                            Object queue = volley.getClass().getMethod("getRequestQueue").invoke(volley);
                            queue.getClass().getMethod("cancelAll", Object.class).invoke(queue, value);
                        } catch (Exception ignored) {
                        }
                    }
                });
        lifecycleRegistered = true;
    }

    /**
     * Combines the server URL, username and password from preferenceHelper with the activity's
     * series_id; string turns null values into empty strings.
     */
    public static String infoUrl(Object activity) {
        try {
            Object preferences = field(activity, "preferenceHelper");
            return DravebexSeriesParser.infoUrl(
                    string(call(preferences, "getSharedPreferenceServerUrl")),
                    string(call(preferences, "getSharedPreferenceUsername")),
                    string(call(preferences, "getSharedPreferencePassword")),
                    string(field(activity, "series_id")));
        } catch (Exception ignored) {
            // Any failed lookup or call becomes this one unchecked exception, and the original
            // cause is dropped.
            throw new IllegalStateException("Series configuration unavailable");
        }
    }

    /**
     * Does nothing for a finishing or destroyed activity. The activity's fields are written only
     * after every season and episode is built, so a failure before that leaves its earlier lists
     * and positions as they were.
     */
    public static void apply(Object activity, String response) {
        if (!active(activity)) return;
        try {
            JSONArray serialized = DravebexSeriesParser.parse(response);
            if (serialized.length() == 0) {
                showError(activity, "Episódios indisponíveis",
                        "O servidor não informou episódios para esta série. Você pode atualizar a lista e tentar novamente.");
                return;
            }
            List<Object> seasons = new ArrayList<>();
            for (int i = 0; i < serialized.length(); i++) {
                JSONObject savedSeason = serialized.getJSONObject(i);
                // Each model comes from a public no-argument constructor; season_number is
                // required because getInt throws when it is missing, while the other keys default
                // to an empty string.
                Object season = create("Season");
                setInt(season, "setSeason_number", savedSeason.getInt("season_number"));
                for (String name : new String[]{"name", "cover", "cover_big", "overview",
                        "air_date", "id", "episode_count"}) {
                    // Only the first letter is capitalised, so "cover_big" calls setCover_big and
                    // "episode_count" calls setEpisode_count, both with String values.
                    setString(season, "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1),
                            savedSeason.optString(name, ""));
                }
                List<Object> episodes = new ArrayList<>();
                // episodeModels and each episode's info object are required, and a missing key
                // falls into the generic error dialog.
                JSONArray savedEpisodes = savedSeason.getJSONArray("episodeModels");
                for (int e = 0; e < savedEpisodes.length(); e++) {
                    JSONObject savedEpisode = savedEpisodes.getJSONObject(e);
                    Object episode = create("EpisodeModel");
                    setInt(episode, "setSeason", savedEpisode.getInt("season"));
                    for (String name : new String[]{"id", "episode_num", "title", "url",
                            "container_extension"}) {
                        setString(episode, "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1),
                                savedEpisode.optString(name, ""));
                    }
                    Object info = create("EpisodeInfoModel");
                    JSONObject savedInfo = savedEpisode.getJSONObject("info");
                    setString(info, "setMovie_image", savedInfo.optString("movie_image", ""));
                    setString(info, "setPlot", savedInfo.optString("plot", ""));
                    setString(info, "setTmdb_id", savedInfo.optString("tmdb_id", ""));
                    // The parameter type is the runtime class of info, so setInfo must be declared
                    // with exactly that class.
                    invoke(episode, "setInfo", new Class<?>[]{info.getClass()}, new Object[]{info});
                    episodes.add(episode);
                }
                invoke(season, "setEpisodeModels", new Class<?>[]{List.class}, new Object[]{episodes});
                seasons.add(season);
            }
            // currentSeries may be null, and readInt then gives 0 for both saved positions.
            Object series = field(activity, "currentSeries");
            // Out-of-range positions reset to the first entry: saved season 5 with 3 seasons
            // becomes 0, while 2 stays 2. seasons is non-empty here because the empty case
            // returned earlier.
            int seasonPosition = bounded(readInt(series, "getSeason_pos"), seasons.size());
            Object currentSeason = seasons.get(seasonPosition);
            List<?> currentEpisodes = (List<?>) call(currentSeason, "getEpisodeModels");
            // An empty episode list has length 0, so any saved episode position becomes 0.
            int episodePosition = bounded(readInt(series, "getEpisode_pos"), currentEpisodes.size());
            put(activity, "seasonModelList", seasons);
            put(activity, "episodeModels", currentEpisodes);
            // pre_season_pos and season_pos both receive the same adjusted index.
            put(activity, "pre_season_pos", seasonPosition);
            put(activity, "season_pos", seasonPosition);
            put(activity, "episode_pos", episodePosition);
            invoke(field(activity, "seasonAdapter"), "setSeasonList", new Class<?>[]{List.class}, new Object[]{seasons});
            // Besides the episode list, the episode adapter also receives the current season's
            // name.
            invoke(field(activity, "episodeAdapter"), "setEpisodeModels", new Class<?>[]{List.class, String.class},
                    new Object[]{currentEpisodes, call(currentSeason, "getName")});
            // setInt is reused for these calls, so setSelectedItem, scrollToPosition and
            // setSelectedPosition must take a primitive int.
            setInt(field(activity, "seasonAdapter"), "setSelectedItem", seasonPosition);
            setInt(field(activity, "episode_list"), "scrollToPosition", episodePosition);
            setInt(field(activity, "season_list"), "setSelectedPosition", seasonPosition);
            ((View) field(activity, "season_list")).requestFocus();
        } catch (Exception ignored) {
            showError(activity, "Não foi possível carregar",
                    "A resposta da série está incompleta ou inválida. Tente atualizar os episódios.");
        }
    }

    public static void networkError(Object activity) {
        showError(activity, "Falha ao carregar episódios",
                "Não foi possível consultar o servidor. Verifique a conexão e tente novamente.");
    }

    /**
     * Returns for an inactive activity and swallows any failure, including a missing image_back
     * field, so no dialog appears in those cases.
     */
    private static void showError(final Object activity, String title, String message) {
        if (!active(activity)) return;
        try {
            // Focus moves to image_back before the dialog opens.
            View back = (View) field(activity, "image_back");
            back.setFocusable(true);
            back.requestFocus();
            AlertDialog dialog = new AlertDialog.Builder((Activity) activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("Tentar novamente", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface ignored, int ignoredAction) {
                            // Checked again because the click comes later, and the activity may
                            // have finished in the meantime.
                            if (!active(activity)) return;
                            try {
                                // getDeclaredMethod searches only the activity's own class, not
                                // its superclasses; if the call fails, networkError shows a new
                                // dialog.
                                Method retry = activity.getClass().getDeclaredMethod("getSomeSeriesInfo");
                                retry.setAccessible(true);
                                retry.invoke(activity);
                            } catch (Exception error) {
                                networkError(activity);
                            }
                        }
                    })
                    .setNegativeButton("Voltar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface ignored, int ignoredAction) {
                            ((Activity) activity).finish();
                        }
                    })
                    .create();
            dialog.show();
            // Once the dialog is shown, focus is placed on its retry button.
            Button retry = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            retry.requestFocus();
        } catch (Exception ignored) {
        }
    }

    private static boolean active(Object activity) {
        // isDestroyed exists only from API 17, so older releases rely on isFinishing alone.
        return activity instanceof Activity
                && !((Activity) activity).isFinishing()
                && (Build.VERSION.SDK_INT < 17 || !((Activity) activity).isDestroyed());
    }

    private static Object create(String className) throws Exception {
        return Class.forName("com.milerix.ultra.models." + className).getConstructor().newInstance();
    }

    private static Object field(Object target, String name) throws Exception {
        // getField finds only public fields, inherited ones included.
        return target.getClass().getField(name).get(target);
    }

    private static void put(Object target, String name, Object value) throws Exception {
        target.getClass().getField(name).set(target, value);
    }

    private static Object invoke(Object target, String name, Class<?>[] types, Object[] values) throws Exception {
        // getMethod needs exact parameter types, which is why setInt passes Integer.TYPE rather
        // than Integer.class.
        return target.getClass().getMethod(name, types).invoke(target, values);
    }

    private static Object call(Object target, String name) throws Exception {
        return invoke(target, name, new Class<?>[0], new Object[0]);
    }

    private static void setString(Object target, String method, String value) throws Exception {
        invoke(target, method, new Class<?>[]{String.class}, new Object[]{value});
    }

    private static void setInt(Object target, String method, int value) throws Exception {
        invoke(target, method, new Class<?>[]{Integer.TYPE}, new Object[]{value});
    }

    private static int readInt(Object target, String method) throws Exception {
        // A null target gives 0; any Number returned by the getter is truncated with intValue.
        return target == null ? 0 : ((Number) call(target, method)).intValue();
    }

    private static int bounded(int value, int length) {
        // Out-of-range values, negative ones included, become 0 instead of being clamped to the
        // end: with length 4, both -1 and 4 give 0.
        return value < 0 || value >= length ? 0 : value;
    }

    private static String string(Object value) {
        // Null becomes an empty string, and any other value uses its string form.
        return value == null ? "" : String.valueOf(value);
    }
}
