/*
 * Builds a player_api.php get_series_info URL and turns the JSON reply into an array of season
 * groups, each holding its episodes sorted by number. parse reads season metadata through
 * readMetadata, then walks the episodes value with the recursive collect. collect normalises each
 * episode and files it under its season in a TreeMap. The seasons then come out in ascending
 * order, with default names and episode numbers filled in. number and text are the lenient readers
 * used throughout: the first run of digits in a string, and the first non-blank string or number
 * among several keys.
 */
package com.milerix.ultra.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DravebexSeriesParser {
    private static final Pattern NUMBER = Pattern.compile("\\d+");

    private DravebexSeriesParser() {
    }

    public static String infoUrl(String baseUrl, String username, String password, String seriesId) {
        String base = baseUrl == null ? "" : baseUrl.trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base + "/player_api.php?action=get_series_info" +
                "&username=" + encode(username) +
                "&password=" + encode(password) +
                "&series_id=" + encode(seriesId);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException error) {
            // The UTF-8 charset is guaranteed by the Java platform, so this branch is not expected
            // to run.
            throw new AssertionError(error);
        }
    }

    public static JSONArray parse(String payload) throws JSONException {
        JSONObject root = new JSONObject(payload);
        Object episodes = root.opt("episodes");
        // A missing or JSON-null episodes value gives an empty array, while a string or number
        // throws.
        if (!(episodes instanceof JSONObject) && !(episodes instanceof JSONArray)) {
            if (episodes == null || episodes == JSONObject.NULL) return new JSONArray();
            throw new JSONException("Unsupported episodes payload");
        }

        TreeMap<Integer, JSONObject> seasonInfo = new TreeMap<>();
        List<Integer> declaredSeasons = readMetadata(root.opt("seasons"), seasonInfo);
        TreeMap<Integer, LinkedHashMap<String, JSONObject>> bySeason = new TreeMap<>();
        // This fallback is the first declared season, or 1 when none is declared. collect uses it
        // only when an episode has no season field of its own.
        int fallbackSeason = declaredSeasons.isEmpty() ? 1 : declaredSeasons.get(0);

        if (episodes instanceof JSONArray) {
            JSONArray array = (JSONArray) episodes;
            // If any element is itself an array, the outer array is read as one entry per season.
            // Element i goes to the i-th declared season, or to i+1 past the end of that list:
            // with seasons [0, 1] and three entries, they map to 0, 1 and 3. Otherwise every
            // element uses the fallback season.
            boolean nestedSeasonArrays = false;
            for (int index = 0; index < array.length(); index++) {
                if (array.opt(index) instanceof JSONArray) nestedSeasonArrays = true;
            }
            for (int index = 0; index < array.length(); index++) {
                int season = nestedSeasonArrays
                        ? (index < declaredSeasons.size() ? declaredSeasons.get(index) : index + 1)
                        : fallbackSeason;
                collect(array.opt(index), season, bySeason, 0);
            }
        } else {
            JSONObject object = (JSONObject) episodes;
            // A lone episode object is taken as it is. Otherwise each key names its value's
            // season, so "season_3" gives 3, and keys without digits use the fallback.
            if (isEpisode(object)) {
                collect(object, fallbackSeason, bySeason, 0);
            } else {
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    collect(object.opt(key), number(key, fallbackSeason), bySeason, 0);
                }
            }
        }

        JSONArray groups = new JSONArray();
        for (Map.Entry<Integer, LinkedHashMap<String, JSONObject>> entry : bySeason.entrySet()) {
            int seasonNumber = entry.getKey();
            List<JSONObject> rows = new ArrayList<>(entry.getValue().values());
            // Episodes without a parsable number sort last (MAX_VALUE). Collections.sort is
            // stable, so ties keep their insertion order.
            Collections.sort(rows, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject first, JSONObject second) {
                    int firstNumber = number(text(first, "episode_num"), Integer.MAX_VALUE);
                    int secondNumber = number(text(second, "episode_num"), Integer.MAX_VALUE);
                    if (firstNumber < secondNumber) return -1;
                    return firstNumber == secondNumber ? 0 : 1;
                }
            });

            JSONObject info = seasonInfo.get(seasonNumber);
            JSONObject group = new JSONObject();
            if (info != null) {
                // Absent metadata fields are stored as empty strings, because text returns "" for
                // them.
                for (String key : new String[]{"name", "cover", "cover_big", "overview", "air_date", "id"}) {
                    group.put(key, text(info, key));
                }
            }
            if (text(group, "name").isEmpty()) {
                group.put("name", seasonNumber == 0 ? "Especiais" : "Temporada " + seasonNumber);
            }
            group.put("season_number", seasonNumber);
            // episode_count is stored as a string, while season_number stays an int.
            group.put("episode_count", String.valueOf(rows.size()));
            JSONArray episodesArray = new JSONArray();
            for (int index = 0; index < rows.size(); index++) {
                JSONObject episode = rows.get(index);
                // A missing episode number becomes the 1-based position after sorting. Missing
                // ones sort last, so numbers "5" and blank give the blank one "2".
                if (text(episode, "episode_num").isEmpty()) episode.put("episode_num", String.valueOf(index + 1));
                if (text(episode, "title").isEmpty()) episode.put("title", "Episódio " + text(episode, "episode_num"));
                episodesArray.put(episode);
            }
            group.put("episodeModels", episodesArray);
            groups.put(group);
        }
        return groups;
    }

    private static List<Integer> readMetadata(Object raw, TreeMap<Integer, JSONObject> seasonInfo) {
        List<Integer> declared = new ArrayList<>();
        if (raw instanceof JSONArray) {
            JSONArray array = (JSONArray) raw;
            for (int index = 0; index < array.length(); index++) {
                JSONObject object = array.optJSONObject(index);
                // A non-object entry counts as season index+1. An object uses season_number or
                // season, then digits in its name ("Season 4" gives 4), then index+1. Duplicates
                // remain in declared, and seasonInfo keeps the last object for each number.
                int seasonNumber = object == null ? index + 1
                        : number(text(object, "season_number", "season"), number(text(object, "name"), index + 1));
                declared.add(seasonNumber);
                if (object != null) seasonInfo.put(seasonNumber, object);
            }
        } else if (raw instanceof JSONObject) {
            JSONObject object = (JSONObject) raw;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject value = object.optJSONObject(key);
                if (value == null) continue;
                // The number comes from the value's own fields, then from the key's digits, then
                // defaults to 1. declared is then copied from the TreeMap keys, so it is ascending
                // rather than in key order.
                int seasonNumber = number(text(value, "season_number", "season"), number(key, 1));
                seasonInfo.put(seasonNumber, value);
            }
            declared.addAll(seasonInfo.keySet());
        }
        return declared;
    }

    private static void collect(Object raw, int fallbackSeason, TreeMap<Integer, LinkedHashMap<String, JSONObject>> bySeason, int depth)
            throws JSONException {
        // Anything nested more than 12 levels deep is dropped, which bounds the recursion on
        // deeply nested input.
        if (depth > 12) return;
        if (raw instanceof JSONArray) {
            JSONArray array = (JSONArray) raw;
            for (int index = 0; index < array.length(); index++) {
                collect(array.opt(index), fallbackSeason, bySeason, depth + 1);
            }
            return;
        }
        if (!(raw instanceof JSONObject)) return;

        JSONObject object = (JSONObject) raw;
        // An object without any episode key is treated as a container, and each of its values is
        // searched with the same fallback season.
        if (!isEpisode(object)) {
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) collect(object.opt(keys.next()), fallbackSeason, bySeason, depth + 1);
            return;
        }

        String episodeId = text(object, "id", "stream_id", "episode_id");
        // An episode needs id, stream_id or episode_id. An object matched only through episode_num
        // or episode_number is dropped here.
        if (episodeId.isEmpty()) return;
        int seasonNumber = number(text(object, "season", "season_number"), fallbackSeason);

        JSONObject episode = new JSONObject();
        episode.put("id", episodeId);
        episode.put("season", seasonNumber);
        episode.put("episode_num", text(object, "episode_num", "episode_number", "num"));
        episode.put("title", text(object, "title", "name"));
        episode.put("url", text(object, "direct_source", "url", "stream_url"));
        // Leading dots are stripped and the value is lowercased. If the result is not 1–8 letters
        // or digits, the extension is taken from the URL, and "mp4" is used when neither gives
        // one.
        String extension = text(object, "container_extension", "extension").toLowerCase(Locale.US);
        while (extension.startsWith(".")) extension = extension.substring(1);
        if (!extension.matches("[a-z0-9]{1,8}")) extension = extension(text(episode, "url"));
        episode.put("container_extension", extension.isEmpty() ? "mp4" : extension);

        JSONObject source = object.optJSONObject("info");
        if (source == null) source = new JSONObject();
        JSONObject info = new JSONObject();
        info.put("movie_image", text(source, "movie_image", "cover", "image"));
        info.put("plot", text(source, "plot", "overview", "description"));
        info.put("tmdb_id", text(source, "tmdb_id", "tmdb"));
        episode.put("info", info);

        LinkedHashMap<String, JSONObject> seasonEpisodes = bySeason.get(seasonNumber);
        if (seasonEpisodes == null) {
            seasonEpisodes = new LinkedHashMap<>();
            bySeason.put(seasonNumber, seasonEpisodes);
        }
        // Within a season, an id seen again keeps its first occurrence. The same id in two
        // different seasons is kept in both.
        if (!seasonEpisodes.containsKey(episodeId)) seasonEpisodes.put(episodeId, episode);
    }

    private static boolean isEpisode(JSONObject object) {
        return object.has("id") || object.has("stream_id") || object.has("episode_id")
                || object.has("episode_num") || object.has("episode_number");
    }

    private static String extension(String url) {
        String clean = url.split("[?#]", 2)[0];
        int dot = clean.lastIndexOf('.');
        int slash = clean.lastIndexOf('/');
        if (dot <= slash) return "";
        String extension = clean.substring(dot + 1).toLowerCase(Locale.US);
        return extension.matches("[a-z0-9]{1,8}") ? extension : "";
    }

    static int number(String value, int fallback) {
        // A value starting with "-" falls back. Otherwise the first run of digits anywhere is
        // used, so "S02E05" gives 2, while "abc" and runs too large for an int fall back.
        if (value == null || value.trim().startsWith("-")) return fallback;
        Matcher matcher = NUMBER.matcher(value);
        if (!matcher.find()) return fallback;
        try {
            return Integer.parseInt(matcher.group());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    static String text(JSONObject object, String... keys) {
        for (String key : keys) {
            Object raw = object.opt(key);
            // Only strings and numbers count, so a number 5 yields "5". Booleans, objects and the
            // literal text "null" are skipped, and the next key is tried.
            if (raw instanceof String || raw instanceof Number) {
                String value = String.valueOf(raw).trim();
                if (!value.isEmpty() && !"null".equalsIgnoreCase(value)) return value;
            }
        }
        return "";
    }
}
