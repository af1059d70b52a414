/*
 * Keeps several playlist profiles in one SharedPreferences file, giving each profile a stable
 * hashed identity derived from its URL, merging and de-duplicating profile lists, and tracking the
 * active profile both by identity and by list index. Profile objects are reached only through
 * reflection on getUrl, getName, setName, getResult and setResult, and Gson is loaded by class
 * name. Per-profile settings move in two ways: keys suffixed with a URL-derived native id are
 * copied from one id to another, and a fixed key set is saved under an identity prefix and
 * restored from it. A profile switch calls begin first, then finish, which either keeps the new
 * state or rolls back to the previous profile.
 */
package site.dravebex.player;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URI;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class ProfileSupport {
    /**
     * Holds the identity of the selected profile, so the selection survives reordering of the
     * list, where playlist_position alone would not.
     */
    private static final String ACTIVE = "dravebex_active_profile_key";
    /**
     * Holds the identity whose state is currently loaded into the unprefixed keys; begin and
     * finish compare against it before deciding whether to snapshot or restore.
     */
    private static final String SESSION = "dravebex_materialized_profile_key";
    private static final String PREVIOUS = "dravebex_previous_profile_key";
    private static final String PREVIOUS_POSITION = "dravebex_previous_profile_position";
    private static final String REALM_OWNER_MIGRATED = "dravebex_realm_profile_owner_v2";
    private static final String NATIVE_ALIAS = "dravebex_native_state_alias_";
    // Keys stored per native id, with the id appended to the key name.
    private static final String[] NATIVE_STATE = {"live_fav_names", "live_lock_names", "vod_fav_names", "series_fav_names", "series_recent_models", "vod_resume_model", "episode_resume_model", "my_group", "invisible_live_categories", "invisible_series_categories", "invisible_vod_categories", "category_pos", "channel_pos", "last_epg_date", "LastM3uDate"};
    /**
     * snapshot copies these keys to "dravebex_state_<identity>_<key>", and restore copies them back.
     */
    private static final String[] STATE = {"live_fav_names", "live_lock_names", "vod_fav_names", "series_fav_names", "series_recent_models", "vod_resume_model", "episode_resume_model", "my_group", "invisible_live_categories", "invisible_series_categories", "invisible_vod_categories", "category_pos", "channel_pos", "live_order", "vod_order", "series_order", "live_category", "vod_category", "series_category", "episode_models", "last_playlist_date", "last_epg_date", "LastM3uDate", "login_models", "server_url", "user_name", "password", "is_m3u"};

    /**
     * Invokes a public no-argument method by name; missing methods and exceptions thrown by the
     * method reach the caller as exceptions.
     */
    private static Object call(Object target, String name) throws Exception {
        return target.getClass().getMethod(name).invoke(target);
    }

    /**
     * Returns the trimmed string form of a getter's result, or "" when the getter is absent, fails
     * or returns null, so callers can test emptiness instead of catching errors.
     */
    private static String text(Object target, String name) {
        try { Object value = call(target, name); return value == null ? "" : value.toString().trim(); } catch (Exception e) { return ""; }
    }

    public static List<Object> list(Object model) {
        // The unchecked cast is accepted; any non-List result, or any failure, gives a fresh empty
        // list that is detached from the model.
        try { Object value = call(model, "getResult"); return value instanceof List ? (List<Object>) value : new ArrayList<>(); } catch (Exception e) { return new ArrayList<>(); }
    }

    private static void setList(Object model, List<Object> values) throws Exception {
        model.getClass().getMethod("setResult", List.class).invoke(model, values);
    }

    /**
     * Parses the stored profile model into the runtime class of template and returns null on an
     * empty value, a null template or a parse failure; list() turns that null into an empty list.
     */
    private static Object saved(SharedPreferences preferences, Object gson, Object template) {
        try {
            String json = preferences.getString("APP_INFO_MODEL", "");
            return json.length() == 0 || template == null ? null : gson.getClass().getMethod("fromJson", String.class, Class.class).invoke(gson, json, template.getClass());
        } catch (Exception e) { return null; }
    }

    private static String decode(String value) {
        // Returns the input undecoded if decoding fails, for example on a malformed percent
        // sequence.
        try { return URLDecoder.decode(value, "UTF-8"); } catch (Exception e) { return value; }
    }

    public static String identityUrl(String value) {
        if (value == null || value.trim().length() == 0) return "";
        String base = value.trim();
        try {
            URI uri = new URI(base);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.US);
            int port = uri.getPort();
            // A default port is folded to -1, the value getPort gives when the URL has no port, so
            // the forms with and without ":80" match.
            if (("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443)) port = -1;
            String path = uri.getRawPath() == null ? "" : uri.getRawPath();
            // A TreeMap sorts the parameters by name, making "b=2&a=1" and "a=1&b=2" equal; a
            // repeated name keeps only its last value.
            Map<String, String> query = new TreeMap<>();
            if (uri.getRawQuery() != null) for (String part : uri.getRawQuery().split("&")) {
                int at = part.indexOf('=');
                query.put(decode(at < 0 ? part : part.substring(0, at)), decode(at < 0 ? "" : part.substring(at + 1)));
            }
            // For credential URLs the identity keeps only scheme, host, port, path without a
            // trailing get.php or player_api.php, and the username, so a password change keeps the
            // same profile.
            if (query.containsKey("username") && query.containsKey("password")) {
                path = path.replaceAll("/(get|player_api)\\.php$", "");
                base = scheme + "://" + host + ":" + port + path + "\n" + query.get("username");
            } else if (host.length() > 0) {
                base = scheme + "://" + (uri.getRawUserInfo() == null ? "" : uri.getRawUserInfo() + "@") + host + ":" + port + path + "?" + query.toString();
            }
        } catch (Exception ignored) {}
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(base.getBytes("UTF-8"));
            StringBuilder result = new StringBuilder();
            for (byte item : digest) result.append(String.format(Locale.US, "%02x", item & 255));
            return result.toString();
        } catch (Exception ignored) { return Integer.toHexString(base.hashCode()); }
    }

    public static String identity(Object profile) { return identityUrl(text(profile, "getUrl")); }

    /**
     * Builds an ordered list with one entry per identity and unique display names. Profiles with
     * an empty identity are dropped. An incoming profile replaces a current one with the same
     * identity in the same slot, but takes over the old non-empty name.
     */
    public static List<Object> merge(List<?> current, List<?> incoming) {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        if (current != null) for (Object item : current) { String id = identity(item); if (id.length() > 0) result.put(id, item); }
        if (incoming != null) for (Object item : incoming) {
            String id = identity(item);
            if (id.length() == 0) continue;
            Object old = result.get(id);
            if (old != null && text(old, "getName").length() > 0) try { item.getClass().getMethod("setName", String.class).invoke(item, text(old, "getName")); } catch (Exception ignored) {}
            result.put(id, item);
        }
        ArrayList<Object> merged = new ArrayList<>(result.values());
        Set<String> names = new HashSet<>();
        int number = 1;
        // Names are de-duplicated without regard to case, and blank names are numbered by list
        // position; for example, "A", "a", "" become "A", "a (2)", "Perfil 3".
        for (Object item : merged) {
            String base = text(item, "getName");
            if (base.length() == 0) base = "Perfil " + number;
            String candidate = base;
            int suffix = 2;
            while (!names.add(candidate.toLowerCase(Locale.US))) candidate = base + " (" + suffix++ + ")";
            try { item.getClass().getMethod("setName", String.class).invoke(item, candidate); } catch (Exception ignored) {}
            number++;
        }
        return merged;
    }

    /**
     * Merges a newly loaded profile list in template with the saved one, writes the result back
     * into template, and keeps the same profile selected. Native state is first copied from each
     * matched saved profile's native id to its new one, unless either id belongs to another
     * profile.
     */
    public static void reconcile(SharedPreferences preferences, Object gson, Object template) {
        try {
            if (preferences == null || template == null) {
                return;
            }
            List<Object> previous = list(saved(preferences, gson, template));
            List<Object> incoming = list(template);
            // Both the saved and the incoming profiles count when checking
            // which profile owns a native id.
            List<Object> allProfiles = new ArrayList<>(previous);
            allProfiles.addAll(incoming);
            Map<String, ?> preferenceValues = preferences.getAll();
            for (Object item : incoming) {
                String id = identity(item);
                String nativeId = nativeId(item);
                int old = find(previous, id);
                // Copying is skipped for profiles with no saved match, and whenever the new or old
                // native id is claimed by a different profile, so data that profile owns is never
                // copied over.
                if (old < 0 ||
                        claimedByAnother(preferenceValues, allProfiles, id, nativeId) ||
                        claimedByAnother(preferenceValues, allProfiles, id, nativeId(previous.get(old)))) continue;
                copyNativeState(preferences, gson, nativeId(previous.get(old)), nativeId);
            }
            boolean manualEdit = preferences.getBoolean("dravebex_manual_playlist_edit", false);
            String activeId = preferences.getString(ACTIVE, "");
            int rawPosition = preferences.getInt("playlist_position", 0);
            // Older data may lack ACTIVE; the saved index then picks the active identity from the
            // previous list.
            if (activeId.length() == 0 && rawPosition >= 0 && rawPosition < previous.size()) {
                activeId = identity(previous.get(rawPosition));
            }
            // After a manual edit the saved list is not used as the base, so only incoming
            // profiles survive, in incoming order.
            List<?> base = manualEdit ? null : previous;
            List<Object> merged = merge(base, incoming);
            migrateNativeAliases(preferences, gson, merged);
            setList(template, merged);
            int active = find(merged, activeId);
            // When the active identity is gone the old index is clamped into range; for an empty
            // list this gives 0, ACTIVE is then removed, and playlist_position is stored as 0.
            if (active < 0) active = Math.max(0, Math.min(rawPosition, merged.size() - 1));
            SharedPreferences.Editor editor = preferences.edit().putInt("playlist_position", active);
            if (active < merged.size()) editor.putString(ACTIVE, identity(merged.get(active)));
            else editor.remove(ACTIVE);
            editor.commit();
        } catch (Exception ignored) {}
    }

    // Reconciles a freshly parsed playlist model with the saved profiles.
    public static void filter(Context context, Object template) {
        try {
            if (context == null || template == null) {
                return;
            }
            Object gson = Class.forName("com.google.gson.Gson").newInstance();
            reconcile(context.getSharedPreferences("PREF", Context.MODE_PRIVATE),
                    gson, template);
        } catch (Exception ignored) {}
    }

    /**
     * Returns the first index whose identity equals id, or -1 for an absent, null or empty id.
     */
    private static int find(List<?> values, String id) {
        if (id != null && id.length() > 0) {
            for (int i = 0; i < values.size(); i++) if (id.equals(identity(values.get(i)))) return i;
        }
        return -1;
    }

    /**
     * Resolves the selected index from ACTIVE, falling back to the clamped stored index; it stores
     * the result and clears the pending add counter as a side effect.
     */
    public static int position(SharedPreferences preferences, Object template) {
        List<Object> values = list(template);
        int result = find(values, preferences.getString(ACTIVE, ""));
        if (result < 0) result = Math.max(0, Math.min(preferences.getInt("playlist_position", 0), values.size() - 1));
        preferences.edit().remove("dravebex_pending_add_count").putInt("playlist_position", result).commit();
        return result;
    }

    public static void remember(SharedPreferences preferences, Object template, int position) {
        List<Object> values = list(template);
        // Out-of-range positions are ignored, leaving ACTIVE unchanged.
        if (position >= 0 && position < values.size()) preferences.edit().putString(ACTIVE, identity(values.get(position))).commit();
    }

    /**
     * Adds or replaces a profile by identity, re-merges the whole list to renumber and
     * de-duplicate names, and selects the added profile.
     */
    public static List<Object> add(Context context, List<?> before, Object added) {
        ArrayList<Object> combined = new ArrayList<>();
        if (before != null) combined.addAll(before);
        String id = identity(added);
        int old = find(combined, id);
        if (old >= 0) combined.set(old, added); else combined.add(added);
        ArrayList<Object> merged = new ArrayList<>(merge(null, combined));
        int position = find(merged, id);
        // position is -1 when the added profile's identity is empty, because merge drops such
        // profiles; it is stored as 0.
        context.getSharedPreferences("PREF", Context.MODE_PRIVATE).edit().putString(ACTIVE, id).putInt("playlist_position", Math.max(0, position)).remove("dravebex_pending_add_count").commit();
        return merged;
    }

    /**
     * A null value removes the key; values of types not listed here, such as string sets, write
     * nothing.
     */
    private static void put(SharedPreferences.Editor editor, String key, Object value) {
        if (value == null) editor.remove(key);
        else if (value instanceof String) editor.putString(key, (String) value);
        else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else if (value instanceof Long) editor.putLong(key, (Long) value);
        else if (value instanceof Float) editor.putFloat(key, (Float) value);
    }

    private static void snapshot(SharedPreferences preferences, String account) {
        // An empty account, meaning no profile was active, saves nothing.
        if (account.length() == 0) return;
        Map<String, ?> values = preferences.getAll();
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : STATE) put(editor, "dravebex_state_" + account + "_" + key, values.get(key));
        editor.commit();
    }

    private static void restore(SharedPreferences preferences, String account) {
        Map<String, ?> values = preferences.getAll();
        SharedPreferences.Editor editor = preferences.edit();
        // A key with no saved copy under this account is removed, so state from the previous
        // profile does not carry over; is_changed signals that reload is needed.
        for (String key : STATE) put(editor, key, values.get("dravebex_state_" + account + "_" + key));
        editor.putBoolean("is_changed", true).commit();
    }

    private static String nativeId(Object profile) {
        return text(profile, "getUrl").replaceAll("[:/\\.\\?=&]", "");
    }

    private static void copyNativeState(SharedPreferences preferences, Object gson,
                                        String sourceId, String targetId) {
        // Copies the NATIVE_STATE keys, plus one key per folder name listed in the source's
        // my_group JSON array, from the source suffix to the target suffix. Keys already present
        // on the target are never overwritten.
        if (sourceId.length() == 0 || targetId.length() == 0 || sourceId.equals(targetId)) return;
        Map<String, ?> values = preferences.getAll();
        ArrayList<String> keys = new ArrayList<>();
        for (String key : NATIVE_STATE) keys.add(key);
        try {
            // A missing or unparsable my_group value only skips the folder keys; the fixed keys
            // are still copied.
            Object folders = gson.getClass().getMethod("fromJson", String.class, Class.class)
                    .invoke(gson, preferences.getString("my_group" + sourceId, ""), List.class);
            if (folders instanceof List) for (Object folder : (List<?>) folders)
                if (folder instanceof String && ((String) folder).length() > 0) keys.add((String) folder);
        } catch (Exception ignored) {}
        SharedPreferences.Editor editor = preferences.edit();
        boolean changed = false;
        for (String key : keys) {
            String sourceKey = key + sourceId;
            String targetKey = key + targetId;
            if (values.containsKey(sourceKey) && !values.containsKey(targetKey)) {
                put(editor, targetKey, values.get(sourceKey));
                changed = true;
            }
        }
        if (changed) editor.commit();
    }

    /**
     * Reports whether nativeId belongs to any profile other than targetId, through that profile's
     * own native id, its stored alias, or its user_id snapshot. An empty nativeId is never
     * claimed.
     */
    private static boolean claimedByAnother(Map<String, ?> values, List<?> profiles,
                                            String targetId, String nativeId) {
        if (nativeId.length() == 0) return false;
        for (Object other : profiles) {
            String otherId = identity(other);
            if (targetId.equals(otherId)) continue;
            if (nativeId.equals(nativeId(other)) ||
                    nativeId.equals(values.get(NATIVE_ALIAS + otherId)) ||
                    // A stored user_id snapshot of another profile also counts as ownership.
                    nativeId.equals(values.get("dravebex_state_" + otherId + "_user_id"))) return true;
        }
        return false;
    }

    // Copies native state kept under an older alias or user_id onto each
    // profile's current native id and records that id as the profile's alias.
    private static void migrateNativeAliases(SharedPreferences preferences, Object gson,
                                             List<?> profiles) {
        // Ownership checks use this single read of the preferences, so aliases written later in
        // the loop are not seen by checks for later profiles.
        Map<String, ?> values = preferences.getAll();
        for (Object profile : profiles) {
            String profileId = identity(profile);
            String targetId = nativeId(profile);
            // A profile whose current native id is claimed elsewhere gets neither copied state nor
            // an updated alias.
            if (profileId.length() == 0 || targetId.length() == 0 ||
                    claimedByAnother(values, profiles, profileId, targetId)) continue;
            String aliasId = preferences.getString(
                    NATIVE_ALIAS + profileId, "");
            String userId = preferences.getString("dravebex_state_" + profileId + "_user_id", "");
            if (!claimedByAnother(values, profiles, profileId, aliasId)) {
                copyNativeState(preferences, gson, aliasId, targetId);
            }
            if (!claimedByAnother(values, profiles, profileId, userId)) {
                copyNativeState(preferences, gson, userId, targetId);
            }
            // The alias is written even when nothing was copied, so the next migration starts from
            // the current native id.
            if (!targetId.equals(aliasId)) {
                preferences.edit().putString(NATIVE_ALIAS + profileId, targetId).commit();
            }
        }
    }

    /**
     * Aliases are migrated before the one-time user_id removal, because that removal runs only
     * once.
     */
    public static void prepareRealm(SharedPreferences preferences, Object gson, Object template) {
        migrateNativeAliases(preferences, gson, list(template));
        prepareRealm(preferences);
    }

    public static void prepareRealm(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("PREF", Context.MODE_PRIVATE);
        try {
            Object gson = Class.forName("com.google.gson.Gson").newInstance();
            // Profiles are parsed into the app's model class loaded by name; if that class, Gson
            // or the parse is unavailable, only the one-time flag step runs.
            Class<?> model = Class.forName("com.milerix.ultra.models.AppInfoModel");
            Object profiles = gson.getClass().getMethod("fromJson", String.class, Class.class)
                    .invoke(gson, preferences.getString("APP_INFO_MODEL", ""), model);
            prepareRealm(preferences, gson, profiles);
        } catch (Exception ignored) {
            prepareRealm(preferences);
        }
    }

    private static void prepareRealm(SharedPreferences preferences) {
        // The flag makes later calls return at once.
        if (preferences.getBoolean(REALM_OWNER_MIGRATED, false)) return;
        // One-time migration: drops the shared user_id key.
        preferences.edit().remove("user_id").putBoolean(REALM_OWNER_MIGRATED, true).commit();
    }

    /**
     * Starts a switch to profile. The first call records the current identity and index in
     * PREVIOUS, saves the current state under its identity and loads the target's saved state. A
     * repeated call for the same profile while PREVIOUS exists does nothing.
     */
    public static void begin(SharedPreferences preferences, Object profile) {
        String next = identity(profile);
        if (next.length() == 0) return;
        prepareRealm(preferences);
        String current = preferences.getString(SESSION, preferences.getString(ACTIVE, ""));
        // Without PREVIOUS, a call for the already loaded profile still records PREVIOUS so that
        // finish can roll back, but skips the snapshot and restore.
        if (next.equals(current) && preferences.contains(PREVIOUS)) return;
        preferences.edit().putString(PREVIOUS, current).putInt(PREVIOUS_POSITION, preferences.getInt("playlist_position", 0)).commit();
        if (!next.equals(current)) {
            snapshot(preferences, current);
            restore(preferences, next);
        }
        preferences.edit().putString(ACTIVE, next).putString(SESSION, next).putBoolean("is_changed", true).commit();
    }

    public static void begin(Context context, Object profile) { begin(context.getSharedPreferences("PREF", Context.MODE_PRIVATE), profile); }

    public static void finish(SharedPreferences preferences, boolean completed) {
        // On success the loaded state is saved under the session identity; on failure the previous
        // profile's state, active identity and index are put back, and only then is the recorded
        // switch data cleared.
        if (completed) snapshot(preferences, preferences.getString(SESSION, preferences.getString(ACTIVE, "")));
        else if (preferences.contains(PREVIOUS)) {
            String previous = preferences.getString(PREVIOUS, "");
            // Restore is skipped when the session never changed, since the unprefixed keys already
            // hold that profile's state.
            if (!previous.equals(preferences.getString(SESSION, ""))) restore(preferences, previous);
            preferences.edit().putString(ACTIVE, previous).putString(SESSION, previous).putInt("playlist_position", preferences.getInt(PREVIOUS_POSITION, 0)).commit();
        }
        preferences.edit().remove(PREVIOUS).remove(PREVIOUS_POSITION).commit();
    }

    public static void finish(Context context, boolean completed) { finish(context.getSharedPreferences("PREF", Context.MODE_PRIVATE), completed); }

    private ProfileSupport() {}
}
