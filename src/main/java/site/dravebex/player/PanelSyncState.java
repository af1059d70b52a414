/*
 * Works out, without writing anything, the preference changes needed when panel profiles change
 * URL or identity key, and builds a versioned alias document that records where each local profile
 * came from. plan is the only entry point. It reads and checks the previous alias document, then
 * walks each continuity row. For each row it detects conflicts, records an alias, and copies
 * per-profile snapshots and native-keyed entries to the new key. It re-materializes live keys when
 * the moved profile is the live one. alignSelected then makes the live state match the result's
 * active key. Later puts to the same plan key replace earlier ones. Strings holding http(s) URLs,
 * including those inside JSON text, go through the caller's Rewrite.
 */
package site.dravebex.player;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only static helpers; the private constructor keeps the class from being instantiated.
 */
public final class PanelSyncState {
    /**
     * Key under which the alias document is stored as a JSON string; plan reads the previous one
     * from prefs and puts the new one into the change map.
     */
    public static final String ALIASES = "dravebex_panel_state_aliases_v1";
    /**
     * Holds the profile key whose state currently sits in the unprefixed live keys; a profile is
     * treated as live when its old key equals this value.
     */
    private static final String SESSION = "dravebex_materialized_profile_key";
    private static final String ACTIVE = "dravebex_active_profile_key";
    private static final String STATE_PREFIX = "dravebex_state_";
    /**
     * NATIVE_ALIAS + profile key stores the native id last associated with that profile; conflict
     * checks and copyNative consult it.
     */
    private static final String NATIVE_ALIAS = "dravebex_native_state_alias_";
    /**
     * Names kept both as live keys and as per-profile snapshots under "dravebex_state_" + key + "_" +
     * name.
     */
    private static final String[] STATE = {
            "live_fav_names", "live_lock_names", "vod_fav_names", "series_fav_names",
            "series_recent_models", "vod_resume_model", "episode_resume_model", "my_group",
            "invisible_live_categories", "invisible_series_categories", "invisible_vod_categories",
            "category_pos", "channel_pos", "live_order", "vod_order", "series_order",
            "live_category", "vod_category", "series_category", "episode_models",
            "last_playlist_date", "last_epg_date", "LastM3uDate", "login_models",
            "server_url", "user_name", "password", "is_m3u"};
    /**
     * Names that are also stored as name + native id, concatenated with no separator; copyNative
     * moves them between native ids.
     */
    private static final String[] NATIVE = {
            "live_fav_names", "live_lock_names", "vod_fav_names", "series_fav_names",
            "series_recent_models", "vod_resume_model", "episode_resume_model", "my_group",
            "invisible_live_categories", "invisible_series_categories", "invisible_vod_categories",
            "category_pos", "channel_pos", "last_epg_date", "LastM3uDate"};

    private PanelSyncState() {
    }

    public interface Rewrite {
        String of(String value, String oldUrl, String newUrl) throws Exception;
    }

    /**
     * Result of plan: the changes are copied into an unmodifiable map that keeps insertion order,
     * and aliases is the same document whose string form sits under ALIASES in changes.
     */
    public static final class Plan {
        public final Map<String, Object> changes;
        public final JSONObject aliases;

        Plan(Map<String, Object> c, JSONObject a) {
            changes = Collections.unmodifiableMap(new LinkedHashMap<String, Object>(c));
            aliases = a;
        }
    }

    /**
     * Every validation failure throws with the code string as its message, so one bad input aborts
     * the whole plan rather than producing a partial one.
     */
    private static void require(boolean ok, String msg) throws IOException {
        if (!ok) {
            throw new IOException(msg);
        }
    }

    /**
     * Null and non-string values become "", so an absent preference compares like an empty one.
     */
    private static String text(Object v) {
        return v instanceof String ? (String) v : "";
    }

    private static String nativeId(String url) {
        return url.trim().replaceAll("[:/\\.\\?=&]", "");
    }

    /**
     * Identity key of a row, computed from its "url" field by the caller-supplied Identity.
     */
    private static String key(JSONObject s, PanelSyncModel.Identity id) throws Exception {
        return id.of(s.getString("url"));
    }

    private static String signature(String raw) throws Exception {
        URI u = new URI(raw.trim());
        String scheme = u.getScheme().toLowerCase(Locale.US);
        int port = u.getPort();
        // Default ports are dropped so that an explicit :80 or :443 matches a URL that leaves the
        // port out.
        if (("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443)) {
            port = -1;
        }
        // Sorting by decoded key makes parameter order irrelevant; a repeated key keeps only its
        // last value.
        Map<String, String> query = new TreeMap<String, String>();
        String rawQuery = u.getRawQuery();
        if (rawQuery != null) {
            for (String part : rawQuery.split("&")) {
                int cut = part.indexOf('=');
                String k = URLDecoder.decode(cut < 0 ? part : part.substring(0, cut), "UTF-8");
                String v = cut < 0 ? "" : part.substring(cut + 1);
                query.put(k, URLDecoder.decode(v, "UTF-8"));
            }
        }
        JSONArray q = new JSONArray();
        for (Map.Entry<String, String> e : query.entrySet()) {
            q.put(new JSONArray().put(e.getKey()).put(e.getValue()));
        }
        JSONArray out = new JSONArray();
        out.put(scheme);
        out.put(u.getHost().toLowerCase(Locale.US));
        out.put(port);
        // The NULL marker keeps "no user info" distinct from an empty user info string.
        out.put(u.getRawUserInfo() == null ? JSONObject.NULL : u.getRawUserInfo());
        out.put(u.getRawPath() == null ? "" : u.getRawPath());
        out.put(q);
        return out.toString();
    }

    /**
     * Collects every profile key the imported bundle mentions: keys of "accounts" and "parents",
     * each record's "iboProfile" ("" when missing), and the text before the first newline of each
     * override key. A null bundle gives an empty set.
     */
    private static Set<String> importedOwners(JSONObject bundle) {
        Set<String> values = new HashSet<String>();
        if (bundle == null) {
            return values;
        }
        String[] groups = new String[] {"accounts", "parents"};
        for (String name : groups) {
            JSONObject object = bundle.optJSONObject(name);
            if (object != null) {
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    values.add(keys.next());
                }
            }
        }
        JSONObject records = bundle.optJSONObject("records");
        if (records != null) {
            Iterator<String> keys = records.keys();
            while (keys.hasNext()) {
                JSONObject record = records.optJSONObject(keys.next());
                if (record != null) {
                    values.add(record.optString("iboProfile", ""));
                }
            }
        }
        JSONObject overrides = bundle.optJSONObject("overrides");
        if (overrides != null) {
            Iterator<String> keys = overrides.keys();
            while (keys.hasNext()) {
                String value = keys.next();
                int cut = value.indexOf('\n');
                // Override keys with no newline, or one at position 0, contribute nothing.
                if (cut > 0) {
                    values.add(value.substring(0, cut));
                }
            }
        }
        return values;
    }

    /**
     * Accepts a document only when it carries this install's macHash and installed stamp;
     * otherwise it returns null, so data from another device or install is ignored rather than
     * rejected.
     */
    private static JSONObject scoped(JSONObject row, String hash, long installed) {
        return row == null
                || !hash.equals(row.optString("macHash"))
                || installed != row.optLong("installed", -1) ? null : row;
    }

    /**
     * Returns the stored aliases that are still corroborated, keyed by localId. Each item's two
     * identities must recompute from its URLs, or the method throws. The item is kept only when
     * exactly one binding row has the same remoteId, localId and identity, and exactly one row has
     * the same id, key and URL signature. A missing, empty or foreign document, or foreign
     * bindings, gives an empty map. A non-string stored value throws.
     */
    private static Map<String, JSONObject> oldAliases(
            Map<String, ?> prefs,
            JSONObject bindings,
            JSONArray rows,
            String hash,
            long installed,
            PanelSyncModel.Identity id) throws Exception {
        Map<String, JSONObject> result = new HashMap<String, JSONObject>();
        Object raw = prefs.get(ALIASES);
        require(raw == null || raw instanceof String, "STATE_ALIAS_TYPE_INVALID");
        if (raw == null || ((String) raw).isEmpty()) {
            return result;
        }
        JSONObject doc = scoped(new JSONObject((String) raw), hash, installed);
        if (doc == null) {
            return result;
        }
        // The shape is checked only after the scope test, so a document belonging to another
        // install is skipped whatever its version.
        require(doc.optInt("v", 0) == 1 && doc.optJSONArray("rows") != null, "STATE_ALIASES_INVALID");
        JSONObject binding = scoped(bindings, hash, installed);
        if (binding == null) {
            return result;
        }
        JSONArray bound = binding.optJSONArray("rows");
        require(bound != null, "STATE_BINDINGS_INVALID");
        JSONArray candidates = doc.getJSONArray("rows");
        for (int i = 0; i < candidates.length(); i++) {
            JSONObject item = candidates.getJSONObject(i);
            String localId = item.getString("localId");
            String target = item.getString("currentIdentity");
            require(item.getString("sourceIdentity").equals(id.of(item.getString("sourceUrl")))
                            && target.equals(id.of(item.getString("currentUrl"))),
                    "STATE_ALIAS_IDENTITY_INVALID");
            int boundCount = 0;
            for (int j = 0; j < bound.length(); j++) {
                JSONObject b = bound.getJSONObject(j);
                if (item.getString("remoteId").equals(b.optString("remoteId"))
                        && localId.equals(b.optString("localId"))
                        && target.equals(b.optString("identity"))) {
                    boundCount++;
                }
            }
            int currentCount = 0;
            for (int j = 0; j < rows.length(); j++) {
                JSONObject s = rows.getJSONObject(j);
                if (localId.equals(s.optString("id"))
                        && target.equals(key(s, id))
                        && signature(item.getString("currentUrl")).equals(
                        signature(s.getString("url")))) {
                    currentCount++;
                }
            }
            // Items matched zero times or more than once are dropped silently; only a localId
            // accepted twice is an error.
            if (boundCount == 1 && currentCount == 1) {
                require(!result.containsKey(localId), "STATE_ALIAS_LOCAL_DUPLICATE");
                result.put(localId, item);
            }
        }
        return result;
    }

    /**
     * True when some row other than keepKey claims the native id through its own URL, its stored
     * native alias, or its snapshot's user_id. An empty id never has an owner.
     */
    private static boolean anotherNativeOwner(
            Map<String, ?> prefs,
            JSONArray rows,
            String keepKey,
            String native_,
            PanelSyncModel.Identity id) throws Exception {
        if (native_.isEmpty()) {
            return false;
        }
        for (int i = 0; i < rows.length(); i++) {
            JSONObject s = rows.getJSONObject(i);
            String candidate = key(s, id);
            if (!keepKey.equals(candidate)
                    && (native_.equals(nativeId(s.getString("url")))
                    || native_.equals(text(prefs.get(NATIVE_ALIAS + candidate)))
                    || native_.equals(text(prefs.get(STATE_PREFIX + candidate + "_user_id"))))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deep-copies JSON, sending every string leaf through media; object keys and non-string
     * scalars are copied unchanged. Depth above 32, or more than 100000 nodes in total, throws.
     * The one-element array is shared by the whole walk, so the count covers all branches.
     */
    private static Object rewriteJson(
            Object value,
            String oldUrl,
            String newUrl,
            Rewrite rewrite,
            int depth,
            int[] nodes) throws Exception {
        require(depth <= 32 && ++nodes[0] <= 100000, "STATE_VALUE_TOO_COMPLEX");
        if (value instanceof String) {
            return media((String) value, oldUrl, newUrl, rewrite);
        }
        if (value instanceof JSONObject) {
            JSONObject result = new JSONObject();
            JSONObject object = (JSONObject) value;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                result.put(name, rewriteJson(object.get(name), oldUrl, newUrl, rewrite,
                        depth + 1, nodes));
            }
            return result;
        }
        if (value instanceof JSONArray) {
            JSONArray result = new JSONArray();
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                result.put(rewriteJson(array.get(i), oldUrl, newUrl, rewrite, depth + 1, nodes));
            }
            return result;
        }
        return value;
    }

    /**
     * Only values that begin with an http or https scheme, in any case, are handed to the rewrite;
     * everything else comes back unchanged.
     */
    private static String media(String value, String oldUrl, String newUrl, Rewrite rewrite)
            throws Exception {
        return value.regionMatches(true, 0, "http://", 0, 7)
                        || value.regionMatches(true, 0, "https://", 0, 8)
                ? rewrite.of(value, oldUrl, newUrl) : value;
    }

    private static Object value(Object value, String oldUrl, String newUrl, Rewrite rewrite)
            throws Exception {
        if (!(value instanceof String)) {
            return value;
        }
        String text = (String) value;
        Object json = null;
        String trimmed = text.trim();
        if (trimmed.startsWith("{")) {
            try {
                json = new JSONObject(text);
            } catch (Exception ignored) {
            }
        } else if (trimmed.startsWith("[")) {
            try {
                json = new JSONArray(text);
            } catch (Exception ignored) {
            }
        }
        return json == null ? media(text, oldUrl, newUrl, rewrite)
                : rewriteJson(json, oldUrl, newUrl, rewrite, 0, new int[] {0}).toString();
    }

    // Model lists and unknown (group) keys get their URLs rewritten; other known keys stay as they are.
    private static Object stateValue(
            String name,
            Object value,
            String oldUrl,
            String newUrl,
            Rewrite rewrite) throws Exception {
        boolean url = "series_recent_models".equals(name)
                || "vod_resume_model".equals(name)
                || "episode_resume_model".equals(name)
                || "episode_models".equals(name)
                || "login_models".equals(name);
        // Names listed in STATE or NATIVE that are not model lists are returned untouched; any
        // other name, such as a group name from my_group, goes through value.
        if (!url) {
            for (String item : STATE) {
                if (item.equals(name)) {
                    return value;
                }
            }
            for (String item : NATIVE) {
                if (item.equals(name)) {
                    return value;
                }
            }
        }
        return value(value, oldUrl, newUrl, rewrite);
    }

    /**
     * Copies the NATIVE entries, plus any group names listed in the JSON under "my_group" +
     * source, from name + source to name + target. Nothing happens if source is empty, equals
     * target, or is claimed by another profile. Existing preferences and already planned keys are
     * never overwritten, so when several sources are tried, the first one to supply a name wins.
     */
    private static void copyNative(
            Map<String, ?> prefs,
            Map<String, Object> plan,
            JSONArray rows,
            PanelSyncModel.Continuity row,
            String source,
            String target,
            PanelSyncModel.Identity id,
            Rewrite rewrite) throws Exception {
        if (source.isEmpty() || source.equals(target) || anotherNativeOwner(prefs, rows, row.oldKey,
                source, id)) {
            return;
        }
        List<String> names = new ArrayList<String>();
        for (String name : NATIVE) {
            names.add(name);
        }
        String group = text(prefs.get("my_group" + source));
        if (!group.isEmpty()) {
            try {
                JSONArray decoded = new JSONArray(group);
                for (int i = 0; i < decoded.length(); i++) {
                    Object name = decoded.get(i);
                    if (name instanceof String && !((String) name).isEmpty()) {
                        names.add((String) name);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        for (String name : names) {
            String oldKey = name + source;
            String newKey = name + target;
            if (prefs.containsKey(oldKey) && !prefs.containsKey(newKey) && !plan.containsKey(newKey)) {
                plan.put(newKey, stateValue(name, prefs.get(oldKey), row.oldUrl, row.newUrl,
                        rewrite));
            }
        }
    }

    private static void connection(Map<String, Object> plan, String prefix, String rawUrl)
            throws Exception {
        URI u = new URI(rawUrl.trim());
        Map<String, String> query = new HashMap<String, String>();
        String raw = u.getRawQuery();
        if (raw != null) {
            for (String part : raw.split("&")) {
                int cut = part.indexOf('=');
                String k = URLDecoder.decode(cut < 0 ? part : part.substring(0, cut), "UTF-8");
                String v = cut < 0 ? "" : part.substring(cut + 1);
                query.put(k, URLDecoder.decode(v, "UTF-8"));
            }
        }
        String path = u.getRawPath() == null ? "" : u.getRawPath();
        // Strips only a trailing script name; path equal to rest means the URL did not match and
        // no connection fields are written.
        String rest = path.replaceAll("/(get|player_api)\\.php$", "");
        if (query.containsKey("username") && query.containsKey("password")
                && !path.equals(rest) && u.getRawUserInfo() == null && u.getRawFragment() == null) {
            plan.put(prefix + "server_url", u.getScheme() + "://" + u.getRawAuthority() + rest);
            plan.put(prefix + "user_name", query.get("username"));
            plan.put(prefix + "password", query.get("password"));
            plan.put(prefix + "is_m3u", Boolean.FALSE);
        }
        // The playlist date under the prefix is reset to 0 whether or not the connection fields
        // were written.
        plan.put(prefix + "last_playlist_date", 0L);
    }

    /**
     * Saves every live STATE value into the given key's snapshot; a live key that is absent
     * becomes a null entry.
     */
    private static void snapshotMaterialized(
            Map<String, ?> prefs, Map<String, Object> plan, String key) {
        for (String name : STATE) {
            plan.put(STATE_PREFIX + key + "_" + name,
                    prefs.containsKey(name) ? prefs.get(name) : null);
        }
    }

    /**
     * Re-materializes the live state, which belongs to row.oldKey, for the moved profile. When the
     * key changes, the old live values are first saved under the old key. With dropChanges, the
     * live keys are loaded from the new key's existing snapshot. Otherwise the live values are
     * URL-rewritten and written both live and to the new snapshot. The session then points at
     * newKey, and user_id is cleared.
     */
    private static void materialize(
            Map<String, ?> prefs,
            Map<String, Object> plan,
            PanelSyncModel.Continuity row,
            boolean dropChanges,
            Rewrite rewrite) throws Exception {
        // A pending profile transition would be disturbed by moving live keys, so the plan is
        // refused.
        require(!prefs.containsKey("dravebex_previous_profile_key"), "STATE_PROFILE_TRANSITION_PENDING");
        if (!row.oldKey.equals(row.newKey)) {
            snapshotMaterialized(prefs, plan, row.oldKey);
        }
        for (String name : STATE) {
            String source = STATE_PREFIX + row.newKey + "_" + name;
            if (dropChanges) {
                plan.put(name, prefs.containsKey(source) ? prefs.get(source) : null);
            } else {
                Object value = prefs.containsKey(name)
                        ? stateValue(name, prefs.get(name), row.oldUrl, row.newUrl, rewrite)
                        : null;
                plan.put(name, value);
                plan.put(source, value);
            }
        }
        connection(plan, "", row.newUrl);
        if (!dropChanges) {
            connection(plan, STATE_PREFIX + row.newKey + "_", row.newUrl);
        }
        plan.put(SESSION, row.newKey);
        plan.put("is_changed", Boolean.TRUE);
        plan.put("user_id", null);
    }

    /**
     * Reads through the plan overlay; a planned null counts as planned and hides the preference
     * value.
     */
    private static Object planned(Map<String, ?> prefs, Map<String, Object> plan, String key) {
        return plan.containsKey(key) ? plan.get(key) : prefs.get(key);
    }

    /**
     * Used for a profile that is not live, whose key is unchanged but whose URL signature changed.
     * Only snapshot entries that already exist are rewritten, so oldKey and newKey name the same
     * snapshot here.
     */
    private static void refreshOwnSnapshot(
            Map<String, ?> prefs,
            Map<String, Object> plan,
            PanelSyncModel.Continuity row,
            Rewrite rewrite) throws Exception {
        require(!prefs.containsKey("dravebex_previous_profile_key"), "STATE_PROFILE_TRANSITION_PENDING");
        for (String name : STATE) {
            String key = STATE_PREFIX + row.oldKey + "_" + name;
            if (prefs.containsKey(key)) {
                plan.put(key, stateValue(name, prefs.get(key), row.oldUrl, row.newUrl, rewrite));
            }
        }
        connection(plan, STATE_PREFIX + row.newKey + "_", row.newUrl);
    }

    /**
     * Runs after every row so that the live state ends up belonging to result.activeKey. The
     * current live owner is read through the plan, so earlier materialization counts. There is
     * nothing to do when no profile is live or the owner already matches.
     */
    private static void alignSelected(
            Map<String, ?> prefs,
            Map<String, Object> plan,
            PanelSyncModel.Result result,
            PanelSyncModel.Identity id) throws Exception {
        String materialized = text(planned(prefs, plan, SESSION));
        String target = result.activeKey;
        if (materialized.isEmpty() || materialized.equals(target)) {
            return;
        }
        require(!prefs.containsKey("dravebex_previous_profile_key"), "STATE_PROFILE_TRANSITION_PENDING");
        String selectedUrl = "";
        int owners = 0;
        for (int i = 0; i < result.rows.length(); i++) {
            JSONObject row = result.rows.getJSONObject(i);
            if (!target.isEmpty() && target.equals(key(row, id))) {
                selectedUrl = row.getString("url");
                owners++;
            }
        }
        // A non-empty target must match exactly one result row; an empty target is allowed only
        // when the result has no rows at all.
        require(target.isEmpty() ? result.rows.length() == 0 : owners == 1,
                "STATE_SELECTED_OWNER_INVALID");
        // Live values must be saved into the outgoing profile's snapshot before the next loop
        // overwrites them.
        for (String name : STATE) {
            plan.put(STATE_PREFIX + materialized + "_" + name, planned(prefs, plan, name));
        }
        // Live keys are loaded from the target's snapshot as planned so far; with no target, each
        // becomes null.
        for (String name : STATE) {
            plan.put(name, target.isEmpty() ? null
                    : planned(prefs, plan, STATE_PREFIX + target + "_" + name));
        }
        if (!target.isEmpty()) {
            connection(plan, "", selectedUrl);
            plan.put(STATE_PREFIX + target + "_last_playlist_date", 0L);
        }
        plan.put(SESSION, target.isEmpty() ? null : target);
        plan.put("is_changed", Boolean.TRUE);
        plan.put("user_id", null);
    }

    /**
     * rows are checked against stored aliases and old keys; result.rows are the outcome used for
     * names, conflicts and selection. oldBindings and imported may be null; they then simply match
     * nothing.
     */
    public static Plan plan(
            Map<String, ?> prefs,
            JSONArray rows,
            PanelSyncModel.Result result,
            JSONObject oldBindings,
            JSONObject imported,
            String hash,
            long installed,
            PanelSyncModel.Identity id,
            Rewrite rewrite) throws Exception {
        require(prefs != null && rows != null && result != null && id != null && rewrite != null,
                "STATE_PLAN_INPUT_INVALID");
        Map<String, JSONObject> oldAliases = oldAliases(prefs, oldBindings, rows, hash,
                installed, id);
        Map<String, Object> plan = new LinkedHashMap<String, Object>();
        JSONArray aliases = new JSONArray();
        // Keys owned by the imported bundle; moving onto one of them is a conflict unless the
        // profile already came from that identity.
        Set<String> owners = importedOwners(imported);
        // These two sets ensure that no two aliased rows share a source identity or a target key;
        // a repeat throws.
        Set<String> oldOwners = new HashSet<String>();
        Set<String> targetOwners = new HashSet<String>();
        for (PanelSyncModel.Continuity row : result.continuity) {
            JSONObject alias = oldAliases.get(row.localId);
            // A surviving alias carries the original source forward across syncs; without one, the
            // row's own old key and URL are the source.
            String sourceIdentity = alias == null ? row.oldKey : alias.getString("sourceIdentity");
            String sourceUrl = alias == null ? row.oldUrl : alias.getString("sourceUrl");
            boolean same = signature(row.oldUrl).equals(signature(row.newUrl));
            boolean urlChanged = !row.oldUrl.equals(row.newUrl);
            boolean sourceMaterialized =
                    row.oldKey.equals(text(prefs.get(SESSION)));
            if (!same && !sourceMaterialized && row.oldKey.equals(row.newKey)) {
                refreshOwnSnapshot(prefs, plan, row, rewrite);
            }
            // When the active profile's signature changes, the playlist date and user_id are
            // cleared both live and in its snapshot; the live date only when no other profile's
            // state is live. The live connection fields are rewritten here only when the key is
            // unchanged.
            if (!same && row.newKey.equals(result.activeKey)) {
                if (sourceMaterialized || text(prefs.get(SESSION)).isEmpty()) plan.put("last_playlist_date", 0L);
                plan.put("is_changed", Boolean.TRUE);
                plan.put("user_id", null);
                plan.put(STATE_PREFIX + row.newKey + "_last_playlist_date", 0L);
                if (sourceMaterialized && row.oldKey.equals(row.newKey)) {
                    connection(plan, "", row.newUrl);
                }
            }
            // A conflict means the new key or native id is already claimed elsewhere; in that case
            // no snapshot, native or alias state is moved for this row.
            boolean conflict = false;
            if (!row.oldKey.equals(row.newKey)) {
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject own = rows.getJSONObject(i);
                    if (!row.localId.equals(own.optString("id")) && row.newKey.equals(key(own, id))) {
                        conflict = true;
                    }
                }
            }
            if (!sourceIdentity.equals(row.newKey) && owners.contains(row.newKey)) {
                conflict = true;
            }
            // A self alias means the profile is returning to the identity it originally came from,
            // so its own leftover state at that key is not a conflict.
            boolean selfAlias = alias != null && sourceIdentity.equals(row.newKey);
            if (!row.oldKey.equals(row.newKey) && !selfAlias) {
                String prefix = STATE_PREFIX + row.newKey + "_";
                for (String key : prefs.keySet()) {
                    if (key.startsWith(prefix) || key.equals(NATIVE_ALIAS + row.newKey)) {
                        conflict = true;
                    }
                }
            }
            for (int i = 0; i < result.rows.length(); i++) {
                JSONObject own = result.rows.getJSONObject(i);
                String ownKey = key(own, id);
                if (!row.localId.equals(own.optString("id"))
                        && (sourceIdentity.equals(ownKey) || row.newKey.equals(ownKey))) {
                    conflict = true;
                }
            }
            String targetNative = nativeId(row.newUrl);
            if (anotherNativeOwner(prefs, rows, row.oldKey, targetNative, id)) {
                conflict = true;
            }
            // Scans every preference whose value equals the target native id. For example,
            // "dravebex_native_state_alias_K2" or "dravebex_state_K2_user_id" names K2 as the
            // owner; other keys yield "" and are ignored.
            for (Map.Entry<String, ?> entry : prefs.entrySet()) {
                if (targetNative.equals(text(entry.getValue()))) {
                    String owner = entry.getKey().startsWith(NATIVE_ALIAS)
                            ? entry.getKey().substring(NATIVE_ALIAS.length())
                            : entry.getKey().startsWith(STATE_PREFIX)
                            && entry.getKey().endsWith("_user_id")
                            ? entry.getKey().substring(STATE_PREFIX.length(),
                            entry.getKey().length() - "_user_id".length()) : "";
                    if (!owner.isEmpty() && !owner.equals(row.oldKey)
                            && !owner.equals(row.newKey) && !owner.equals(sourceIdentity)) {
                        conflict = true;
                    }
                }
            }
            // On conflict, only a live profile is touched. With a key change, live switches to the
            // new key's existing snapshot and drops the live edits; with the same key and a new
            // signature, it is rewritten in place.
            if (conflict) {
                if (sourceMaterialized && !row.oldKey.equals(row.newKey)) {
                    materialize(prefs, plan, row, true, rewrite);
                } else if (sourceMaterialized && !same) {
                    materialize(prefs, plan, row, false, rewrite);
                }
                continue;
            }
            // An alias is recorded whenever the profile's URL or key moved, it already had an
            // alias, or its source is owned by the import, even if no state is copied.
            if (alias != null || urlChanged || !row.oldKey.equals(row.newKey)
                    || owners.contains(sourceIdentity)) {
                require(oldOwners.add(sourceIdentity) && targetOwners.add(row.newKey),
                        "STATE_ALIAS_OWNER_COLLISION");
                // Name of the matching result row, or "" when none has this localId.
                String name = "";
                for (int i = 0; i < result.rows.length(); i++) {
                    JSONObject own = result.rows.getJSONObject(i);
                    if (row.localId.equals(own.optString("id"))) {
                        name = own.optString("name", "");
                        break;
                    }
                }
                aliases.put(new JSONObject()
                        .put("remoteId", row.remoteId)
                        .put("localId", row.localId)
                        .put("sourceIdentity", sourceIdentity)
                        .put("currentIdentity", row.newKey)
                        .put("sourceUrl", sourceUrl)
                        .put("currentUrl", row.newUrl)
                        .put("currentName", name));
            }
            // Identical URL text means there is nothing to move.
            if (!urlChanged && same) {
                continue;
            }
            require(!prefs.containsKey("dravebex_previous_profile_key"), "STATE_PROFILE_TRANSITION_PENDING");
            // Snapshots are copied from the live keys when the profile is live, otherwise from its
            // old snapshot. Existing target entries are kept unless this is a self alias; in that
            // case a missing source also clears the target entry to null.
            if (!row.oldKey.equals(row.newKey)) {
                for (String name : STATE) {
                    String source = sourceMaterialized
                            ? name : STATE_PREFIX + row.oldKey + "_" + name;
                    String target = STATE_PREFIX + row.newKey + "_" + name;
                    if (prefs.containsKey(target) && !selfAlias) {
                        continue;
                    }
                    if (prefs.containsKey(source)) {
                        plan.put(target, stateValue(name, prefs.get(source), row.oldUrl, row.newUrl,
                                rewrite));
                    } else if (selfAlias) {
                        plan.put(target, null);
                    }
                }
                connection(plan, STATE_PREFIX + row.newKey + "_", row.newUrl);
            }
            // The live copy is refreshed only when the signature changed; a key change with an
            // equal signature already has its snapshot copied above.
            if (sourceMaterialized && !same) {
                materialize(prefs, plan, row, false, rewrite);
            }
            // Three candidate old native ids are tried in order: the stored alias, the old URL's
            // id and the old snapshot's user_id. Because copyNative never overwrites planned keys,
            // the first source to supply a name wins.
            copyNative(prefs, plan, rows, row, text(prefs.get(NATIVE_ALIAS + row.oldKey)),
                    targetNative, id, rewrite);
            copyNative(prefs, plan, rows, row, nativeId(row.oldUrl), targetNative, id, rewrite);
            copyNative(prefs, plan, rows, row, text(prefs.get(STATE_PREFIX + row.oldKey + "_user_id")),
                    targetNative, id, rewrite);
            // Records the new native id so that later runs can find this profile's native-keyed
            // entries.
            plan.put(NATIVE_ALIAS + row.newKey, targetNative);
        }
        alignSelected(prefs, plan, result, id);
        // The document is stamped with this install's hash and time, so the next run's oldAliases
        // accepts it only on the same install.
        JSONObject aliasDoc = new JSONObject()
                .put("v", 1)
                .put("macHash", hash)
                .put("installed", installed)
                .put("rows", aliases);
        plan.put(ALIASES, aliasDoc.toString());
        return new Plan(plan, aliasDoc);
    }
}
