/*
 * Validates and plans edits to a stored playlist profile whose URL has the get.php form with
 * username, password, output=ts and type=m3u_plus. parseXc and fields split a URL or form inputs
 * into provider, username and password, refusing any that do not rebuild to the same text.
 * candidate freezes a plan holding hashed old and new identities, and merge applies that plan to a
 * JSONArray of profile rows. selectionMode, localPlan and stateAfter work out how a key-value
 * settings map must change when the edited profile is the active one. Rule failures raised through
 * require are IOExceptions whose message is a fixed code.
 */
package site.dravebex.player;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdapterEditModel {
    private AdapterEditModel() {}
    private static void require(boolean ok, String c) throws IOException { if (!ok) throw new IOException(c); }
    /**
     * Settings-map keys: the hashed identity of the active profile, plus two entries whose
     * presence or mismatch marks a profile switch still in progress (see selectionMode).
     */
    public static final String ACTIVE = "dravebex_active_profile_key";
    public static final String PREVIOUS = "dravebex_previous_profile_key";
    public static final String SESSION = "dravebex_materialized_profile_key";

    /**
     * Accepts a non-null, non-empty string of at most max characters containing no ASCII control
     * character, so tabs and newlines are refused too.
     */
    private static String field(String s, int max) throws IOException {
        require(s != null && s.length() > 0 && s.length() <= max
                && !s.matches("(?s).*[\\x00-\\x1f\\x7f].*"), "EDIT_FIELD_INVALID");
        return s;
    }

    /**
     * Requires http or https in any letter case, a host, no user info, no fragment, and a port
     * that is either absent (-1) or within 0-65535.
     */
    private static URI http(String raw) throws Exception {
        URI uri = new URI(raw);
        require(("http".equalsIgnoreCase(uri.getScheme()) ||
                "https".equalsIgnoreCase(uri.getScheme())) && uri.getHost() != null &&
                uri.getRawUserInfo() == null && uri.getRawFragment() == null &&
                uri.getPort() >= -1 && uri.getPort() <= 65535, "EDIT_URL_UNSUPPORTED");
        return uri;
    }

    public static JSONObject parseXc(String raw) throws Exception {
        URI uri = http(field(raw.trim(), 8192));
        String path = uri.getRawPath();
        require(path != null && path.endsWith("/get.php"), "EDIT_URL_UNSUPPORTED");
        Map<String, String> q = DirectPanelProtocol.query(uri);
        // Exactly four query entries are allowed, so an extra parameter makes the URL unsupported
        // instead of being dropped.
        require(q.size() == 4 && q.containsKey("username") && q.containsKey("password") &&
                "ts".equals(q.get("output")) && "m3u_plus".equals(q.get("type")),
                "EDIT_URL_UNSUPPORTED");
        String provider = uri.getScheme() + "://" + uri.getRawAuthority() +
                path.substring(0, path.length() - "/get.php".length());
        String username = field(q.get("username"), 1024);
        String password = field(q.get("password"), 2048);
        // Round trip: the parts are joined again by url(), which does no escaping, and then
        // reparsed. A username or password that does not come back unchanged from its own raw
        // embedding, or a path that shifts, is rejected rather than stored in a form that would
        // read differently later.
        String found = url(field(provider, 2048), username, password);
        Map<String, String> check = DirectPanelProtocol.query(http(found));
        require(check.size() == 4 && username.equals(check.get("username")) &&
                password.equals(check.get("password")) && http(found).getRawPath().equals(path),
                "EDIT_CREDENTIAL_REPRESENTATION_UNSUPPORTED");
        return new JSONObject().put("provider", provider).put("username", username)
                .put("password", password);
    }

    private static String url(String provider, String username, String password) {
        return provider + "/get.php?username=" + username + "&password=" + password +
                "&output=ts&type=m3u_plus";
    }

    /**
     * Requires that building the URL and parsing it again reproduces the exact provider, username
     * and password. A provider carrying a query, or one that parseXc would split differently, is
     * therefore refused. The name is validated but never enters the URL.
     */
    public static JSONObject fields(String name, String provider, String username, String password)
            throws Exception {
        field(name, 128);
        field(provider, 2048);
        field(username, 1024);
        field(password, 2048);
        require(http(provider).getRawQuery() == null, "EDIT_BASE_QUERY_UNSUPPORTED");
        JSONObject parsed = parseXc(url(provider, username, password));
        require(provider.equals(parsed.getString("provider")) &&
                username.equals(parsed.getString("username")) &&
                password.equals(parsed.getString("password")),
                "EDIT_CREDENTIAL_REPRESENTATION_UNSUPPORTED");
        return parsed.put("name", name);
    }

    public static String fullUrl(JSONObject f) throws Exception {
        return url(f.getString("provider"), f.getString("username"), f.getString("password"));
    }

    /**
     * Unlike legacyIdentity, this first requires a URL that parseXc accepts, so keys in a plan
     * come only from well-formed get.php URLs.
     */
    public static String identity(String url) throws Exception {
        parseXc(url);
        return legacyIdentity(url);
    }

    public static String legacyIdentity(String u) throws Exception {
        String s = u == null ? "" : u.trim();
        if (s.length() == 0) return "";
        try {
            URI x = new URI(s);
            String scheme = x.getScheme() == null ? "" : x.getScheme().toLowerCase(java.util.Locale.US);
            String host = x.getHost() == null ? "" : x.getHost().toLowerCase(java.util.Locale.US);
            int port = x.getPort();
            if (("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443))
                port = -1;
            String path = x.getRawPath() == null ? "" : x.getRawPath();
            java.util.TreeMap<String, String> q = new java.util.TreeMap<String, String>();
            if (x.getRawQuery() != null)
                for (String part : x.getRawQuery().split("&")) {
                    int eq = part.indexOf('=');
                    q.put(decode(eq < 0 ? part : part.substring(0, eq)),
                            decode(eq < 0 ? "" : part.substring(eq + 1)));
                }
            if (q.containsKey("username") && q.containsKey("password"))
                s = scheme + "://" + host + ":" + port + path.replaceAll("/(get|player_api)\\.php$", "")
                        + "\n" + q.get("username");
            else if (host.length() > 0)
                s = scheme + "://" + (x.getRawUserInfo() != null ? x.getRawUserInfo() + "@" : "") +
                        host + ":" + port + path + "?" + q.toString();
        } catch (Exception ignored) {}
        return DirectPanelStore.sha(s.getBytes("UTF-8"));
    }

    private static String decode(String s) {
        try { return java.net.URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    /**
     * Needs an id that passes field(), a name, a url that parseXc accepts, and is_protected not
     * equal to "1". Both objects are copied through their JSON text, so later changes to the
     * caller's objects leave the plan as it was.
     */
    public static JSONObject candidate(JSONObject original, JSONObject fields) throws Exception {
        field(original.getString("id"), 1024);
        original.getString("name");
        require(!"1".equals(original.optString("is_protected")), "EDIT_PROFILE_PROTECTED");
        String oldKey = identity(original.getString("url"));
        String newKey = identity(fullUrl(fields));
        return new JSONObject().put("kind", "manualEdit")
                .put("original", new JSONObject(original.toString()))
                .put("fields", new JSONObject(fields.toString()))
                .put("oldKey", oldKey).put("newKey", newKey);
    }


    /**
     * Copies the planned original row and replaces only name and url, so id and every other column
     * stay as they were.
     */
    public static JSONObject edited(JSONObject plan) throws Exception {
        JSONObject row = new JSONObject(plan.getJSONObject("original").toString());
        JSONObject f = plan.getJSONObject("fields");
        return row.put("name", f.getString("name")).put("url", fullUrl(f));
    }

    /**
     * Always returns a new list: deviceOwned true copies local, false copies remote.
     */
    public static <T> List<T> bootstrapRows(List<T> local, List<T> remote, boolean deviceOwned) {
        return new ArrayList<T>(deviceOwned ? local : remote);
    }

    /**
     * Works on a copy and leaves the input array unchanged. Exactly one row must carry the
     * original id. The target row must canonically equal either the original (not yet edited) or
     * the edited row (already applied, reported through alreadyApplied), so key order never
     * matters. A protected flag set on the current row after planning still blocks the edit.
     */
    public static JSONObject merge(JSONArray rows, JSONObject plan) throws Exception {
        JSONObject original = plan.getJSONObject("original");
        JSONObject edited = edited(plan);
        String id = original.getString("id");
        int target = -1;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (id.equals(row.optString("id"))) {
                require(target < 0, "EDIT_LOCAL_TARGET_AMBIGUOUS");
                target = i;
            } else {
                // Uses legacyIdentity because stored rows may hold URLs that parseXc would reject.
                // The target row is skipped here, so keeping the same identity is not a collision.
                require(!plan.getString("newKey").equals(legacyIdentity(row.optString("url"))),
                        "EDIT_LOCAL_IDENTITY_COLLISION");
            }
        }
        require(target >= 0, "EDIT_LOCAL_TARGET_MISSING");
        JSONObject row = rows.getJSONObject(target);
        boolean already = canonical(row).equals(canonical(edited));
        require(already || canonical(row).equals(canonical(original)),
                "EDIT_LOCAL_PREIMAGE_CHANGED");
        require(!"1".equals(row.optString("is_protected")), "EDIT_PROFILE_PROTECTED");
        JSONArray out = new JSONArray(rows.toString());
        // Replaces the row at its own index, so its position in the list is unchanged.
        out.put(target, edited);
        return new JSONObject().put("rows", out).put("position", target).put("alreadyApplied", already);
    }

    /**
     * The result is inactive when the old key is not the active profile; a missing or non-String
     * ACTIVE value reads as an empty string. Otherwise a PREVIOUS entry, or a SESSION entry naming
     * another profile, means a switch is unfinished, and the edit is refused.
     */
    public static String selectionMode(Map<String, ?> stored, JSONObject plan) throws Exception {
        String active = string(stored.get(ACTIVE));
        if (!plan.getString("oldKey").equals(active))
            return "inactive";
        require(!stored.containsKey(PREVIOUS) && (!stored.containsKey(SESSION) ||
                active.equals(string(stored.get(SESSION)))), "EDIT_PROFILE_SWITCH_PENDING");
        return plan.getString("oldKey").equals(plan.getString("newKey")) ?
                "activeSameIdentity" : "activeNewIdentity";
    }

    /**
     * For an active profile whose identity changes, records a hash of every snapshot key's current
     * value, so stateAfter can detect changes made between planning and applying.
     */
    public static JSONObject localPlan(
            Map<String, ?> stored,
            JSONObject plan,
            String[] snapshotKeys) throws Exception {
        String mode = selectionMode(stored, plan);
        JSONObject local = new JSONObject().put("mode", mode);
        if ("activeNewIdentity".equals(mode)) {
            JSONObject hashes = new JSONObject();
            for (String key : snapshotKeys)
                hashes.put(key, valueHash(stored, key));
            local.put("oldSnapshotHashes", hashes);
        }
        return local;
    }

    /**
     * Returns a new map and never writes to before. When applied is true the edit is treated as
     * already written, so nothing changes. For a new identity it only confirms that the old
     * profile is no longer active and that its stashed values match the hashes taken at planning.
     */
    public static Map<String, Object> stateAfter(
            Map<String, ?> before,
            JSONObject plan,
            String[] snapshotKeys,
            JSONObject localPlan,
            boolean applied) throws Exception {
        Map<String, Object> after = new HashMap<String, Object>();
        after.putAll(before);
        String mode = localPlan.getString("mode");
        require(Arrays.asList("inactive", "activeSameIdentity", "activeNewIdentity")
                .contains(mode), "EDIT_LOCAL_PLAN_INVALID");
        if (applied) {
            if ("activeNewIdentity".equals(mode)) {
                require(!plan.getString("oldKey").equals(string(
                        before.get(ACTIVE))), "EDIT_SELECTION_UNCONFIRMED");
                for (String key : snapshotKeys)
                    require(localPlan.getJSONObject("oldSnapshotHashes").getString(key)
                            .equals(valueHash(before, "dravebex_state_" +
                                    plan.getString("oldKey") + "_" + key)),
                            "EDIT_OLD_SNAPSHOT_UNCONFIRMED");
            }
            return after;
        }
        // The selection must still be in the mode recorded at planning; otherwise the edit could
        // land on a different profile.
        require(mode.equals(selectionMode(before, plan)), "EDIT_SELECTION_CHANGED");
        if ("activeNewIdentity".equals(mode)) {
            // Swaps per-profile state. Each live key is stashed under
            // dravebex_state_<oldKey>_<key> and replaced by the new identity's stash, or removed
            // if there is none. Example with key k, old key A and new key B: {k:1,
            // dravebex_state_B_k:2} becomes {k:2, dravebex_state_A_k:1, dravebex_state_B_k:2}.
            for (String key : snapshotKeys) {
                require(localPlan.getJSONObject("oldSnapshotHashes").getString(key)
                        .equals(valueHash(before, key)), "EDIT_OLD_STATE_CHANGED");
                copy(before, key, after, "dravebex_state_" +
                        plan.getString("oldKey") + "_" + key);
                copy(before, "dravebex_state_" + plan.getString("newKey") + "_" + key,
                        after, key);
            }
            after.put(ACTIVE, plan.getString("newKey"));
            after.remove(SESSION);
            after.remove("user_id");
            after.put("is_changed", true);
        }
        // In either active mode the live connection settings take the edited provider, username
        // and password, and is_m3u is forced to false.
        if (!"inactive".equals(mode)) {
            JSONObject edited = plan.getJSONObject("fields");
            after.put("server_url", edited.getString("provider"));
            after.put("user_name", edited.getString("username"));
            after.put("password", edited.getString("password"));
            after.put("is_m3u", false);
        }
        return after;
    }

    private static String string(Object value) {
        return value instanceof String ? (String) value : "";
    }
    /**
     * Copies presence as well as value: an absent source removes the destination, so a stale value
     * cannot linger.
     */
    private static void copy(Map<String, ?> before, String from, Map<String, Object> after,
            String to) {
        if (before.containsKey(from)) after.put(to, before.get(from));
        else after.remove(to);
    }
    /**
     * Hashes a description of one entry so that absent, present-but-null and typed values all
     * differ. A Set is reduced to its sorted string forms, so iteration order does not change the
     * hash. Example: an absent key hashes {"present":false}, and a null value hashes
     * {"present":true,"type":"null","value":null}.
     */
    private static String valueHash(Map<String, ?> values, String key) throws Exception {
        Object value = values.get(key);
        JSONObject evidence = new JSONObject().put("present", values.containsKey(key));
        if (values.containsKey(key)) {
            evidence.put("type", value == null ? "null" :
                    value instanceof java.util.Set ? "set" : value.getClass().getName());
            if (value instanceof java.util.Set) {
                ArrayList<String> strings = new ArrayList<String>();
                for (Object item : (java.util.Set<?>) value) strings.add(String.valueOf(item));
                Collections.sort(strings);
                evidence.put("value", new JSONArray(strings));
            } else evidence.put("value", value == null ? JSONObject.NULL : value);
        }
        return DirectPanelStore.sha(canonical(evidence).getBytes("UTF-8"));
    }

    /**
     * Produces deterministic JSON text for comparison and hashing: object keys sorted, arrays kept
     * in order, strings quoted by JSONObject.quote and other values printed by String.valueOf.
     * Example: {"b":1,"a":"x"} becomes {"a":"x","b":1}.
     */
    public static String canonical(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject o = (JSONObject) value;
            ArrayList<String> names = new ArrayList<String>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) names.add(it.next());
            Collections.sort(names);
            StringBuilder out = new StringBuilder("{");
            for (String name : names) {
                if (out.length() > 1) out.append(',');
                out.append(JSONObject.quote(name)).append(':').append(canonical(o.get(name)));
            }
            return out.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray a = (JSONArray) value;
            StringBuilder out = new StringBuilder("[");
            for (int i = 0; i < a.length(); i++) {
                if (i > 0) out.append(',');
                out.append(canonical(a.get(i)));
            }
            return out.append(']').toString();
        }
        return value == null || value == JSONObject.NULL ? "null" :
                value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
    }
}
