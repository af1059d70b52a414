/*
 * Builds a one-time import plan that moves saved player profiles, their favorite and resume
 * records, parental settings and per-profile preferences into state keyed by each profile's
 * identity URL. It also holds static helpers that read that state: PIN checks, record lookup and
 * episode mapping. create reads three maps: home profiles, parental entries by profile id, and
 * legacy preferences. It merges profile URLs into a copy of the stored URL list, then fills the
 * public JSON fields and counters, which serialize bundles into one object.
 */
package site.dravebex.player;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OpenStatePlan {
    /**
     * When the legacy map holds Boolean TRUE under this key, create returns an empty plan; create
     * itself writes it as true into pref at the end.
     */
    public static final String DONE = "dravebex_open60002_import_v1";
    /**
     * Preference keys and values to store, including APP_INFO_MODEL as a JSON string and
     * per-identity state keys.
     */
    public final JSONObject pref = new JSONObject();
    public final JSONObject resellers = new JSONObject();
    /**
     * One account object per profile identity; a later profile with the same identity replaces the
     * earlier account.
     */
    public final JSONObject accounts = new JSONObject();
    /**
     * Favorite and resume records under their original home keys, each tagged with the owning
     * identity as iboProfile.
     */
    public final JSONObject records = new JSONObject();
    /**
     * Parsed parental settings keyed by profile identity.
     */
    public final JSONObject parents = new JSONObject();
    /**
     * added counts URL entries appended by this import; updated counts previously stored entries
     * whose name or URL changed.
     */
    public int added;
    public int updated;

    /**
     * Instances come only from create.
     */
    private OpenStatePlan() {
    }

    /**
     * Returns SHA-256 of the UTF-8 bytes as 64 lowercase hex characters; any failure, including a
     * null value, surfaces as IllegalStateException.
     */
    public static String hash(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte current : bytes) builder.append(String.format(Locale.US, "%02x", current & 0xff));
            return builder.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String identity(String url) {
        return ProfileSupport.identityUrl(url);
    }

    public static String nativeId(String url) {
        return url.replaceAll("[:/\\.\\?=&]", "");
    }

    /**
     * Any non-String value, including null, becomes "".
     */
    public static String string(Object value) {
        return value instanceof String ? (String) value : "";
    }

    /**
     * An empty string gives an empty object; any parse failure becomes an IllegalArgumentException
     * with a fixed message.
     */
    static JSONObject json(String value) {
        try {
            return value.isEmpty() ? new JSONObject() : new JSONObject(value);
        } catch (Exception e) {
            throw new IllegalArgumentException("Dados salvos inválidos.");
        }
    }

    /**
     * Same contract as json, for arrays.
     */
    static JSONArray array(String value) {
        try {
            return value.isEmpty() ? new JSONArray() : new JSONArray(value);
        } catch (Exception e) {
            throw new IllegalArgumentException("Lista salva inválida.");
        }
    }

    static String decode(String value) throws Exception {
        return URLDecoder.decode(value, "UTF-8");
    }

    static String encode(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Splits the raw query on '&' and URL-decodes each side, so '+' becomes a space; a pair
     * without '=' maps to "", a repeated key keeps its last value, and a URI without a query gives
     * an empty map.
     */
    static Map<String, String> query(URI uri) throws Exception {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (uri.getRawQuery() == null) return result;
        for (String pair : uri.getRawQuery().split("&")) {
            int equals = pair.indexOf('=');
            result.put(decode(equals < 0 ? pair : pair.substring(0, equals)), decode(equals < 0 ? "" : pair.substring(equals + 1)));
        }
        return result;
    }

    /**
     * Accepts only absolute http or https URIs with a host, scheme compared case-insensitively,
     * and returns the input unchanged; a malformed string fails in the URI constructor.
     */
    static String validUrl(String value) throws Exception {
        URI uri = new URI(value);
        if (uri.getHost() == null || (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())))
            throw new IllegalArgumentException("Endereço de perfil inválido.");
        return value;
    }

    public static String profileUrl(JSONObject profile) throws Exception {
        String playlist = profile.optString("playlistUrl").trim();
        if (!playlist.isEmpty()) return validUrl(playlist);
        String base = profile.optString("baseUrl").trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        validUrl(base);
        URI uri = new URI(base);
        if (uri.getRawQuery() != null || uri.getRawFragment() != null)
            throw new IllegalArgumentException("Endereço de perfil inválido.");
        return base + "/get.php?username=" + encode(profile.optString("user")) +
                "&password=" + encode(profile.optString("password")) + "&type=m3u_plus&output=ts";
    }

    // Keeps the stored URL but swaps in the profile's current password when it changed.
    private static String updatedUrl(String existing, JSONObject profile, String fallback) throws Exception {
        // Playlist-based profiles keep the stored URL untouched.
        if (!profile.optString("playlistUrl").isEmpty()) return existing;
        URI uri = new URI(existing);
        Map<String, String> current = query(uri);
        String password = profile.optString("password");
        // A missing password parameter gives null here, which never equals the profile password,
        // so that case goes on to the rebuild.
        if (password.equals(current.get("password"))) return existing;
        // A stored URL with no query at all is replaced by the freshly built fallback.
        if (uri.getRawQuery() == null) return fallback;
        StringBuilder query = new StringBuilder();
        // Rebuilds the query pair by pair, keeping other pairs raw and replacing every password
        // pair; "?username=u&password=old&type=m3u_plus" with new password "n" becomes
        // "?username=u&password=n&type=m3u_plus".
        for (String pair : uri.getRawQuery().split("&")) {
            if (query.length() > 0) query.append('&');
            int equals = pair.indexOf('=');
            String key = decode(equals < 0 ? pair : pair.substring(0, equals));
            query.append("password".equals(key) ? "password=" + encode(password) : pair);
        }
        int queryStart = existing.indexOf('?');
        // The fragment search starts at the first '?', and any fragment is appended back unchanged
        // after the rebuilt query.
        int fragment = existing.indexOf('#', queryStart);
        return existing.substring(0, queryStart + 1) + query +
                (fragment < 0 ? "" : existing.substring(fragment));
    }

    public static OpenStatePlan create(Map<String, ?> home, Map<String, ?> parental, Map<String, ?> legacy) throws Exception {
        OpenStatePlan result = new OpenStatePlan();
        // Once the legacy marker is set, or home has no profiles key, nothing is imported.
        if (Boolean.TRUE.equals(legacy.get(DONE))) return result;
        if (!home.containsKey("profiles")) return result;
        // Profiles are a JSON array stored as a string; a non-string value yields an empty array,
        // and the marker is still written.
        JSONArray profiles = array(string(home.get("profiles")));
        JSONObject info = json(string(legacy.get("APP_INFO_MODEL")));
        JSONArray current = info.optJSONArray("urls");
        if (current == null) current = new JSONArray();
        // Parses a separate copy so current stays the original snapshot, used below to tell stored
        // entries from appended ones and to scan old URLs for collisions.
        JSONArray urls = new JSONArray(current.toString());
        // Maps identity to index in urls; entries without a url are skipped, and when two share an
        // identity the later index wins.
        Map<String, Integer> positions = new LinkedHashMap<String, Integer>();
        for (int index = 0; index < urls.length(); index++) {
            JSONObject item = urls.optJSONObject(index);
            if (item == null || item.optString("url").isEmpty()) continue;
            positions.put(identity(item.optString("url")), index);
        }
        Set<String> openIds = new HashSet<String>();
        // Each profile's identity, so profiles sharing one identity all keep their records.
        Map<String, String> openOwners = new HashMap<String, String>();
        for (int index = 0; index < profiles.length(); index++) {
            JSONObject profile = profiles.optJSONObject(index);
            // A single non-object profile or a blank or repeated id aborts the whole import.
            if (profile == null) throw new IllegalArgumentException("Perfil salvo inválido.");
            String id = profile.optString("id");
            if (id.isEmpty() || !openIds.add(id)) throw new IllegalArgumentException("Identidade de perfil inválida.");
            String url = profileUrl(profile);
            String ibo = identity(url);
            openOwners.put(id, ibo);
            String name = profile.optString("name").trim();
            if (name.isEmpty()) name = "Meu perfil";
            // For an already stored entry this keeps the native id of its URL before merging, used
            // later as an alias fallback.
            String oldNative = "";
            Integer found = positions.get(ibo);
            // A new identity is appended with type m3u and is_protected "0"; recording its
            // position makes a later profile with the same identity merge into this entry instead
            // of appending again.
            if (found == null) {
                found = urls.length();
                positions.put(ibo, found);
                urls.put(new JSONObject().put("id", id).put("name", name).put("url", url).put("type", "m3u").put("is_protected", "0"));
                result.added++;
            } else {
                JSONObject item = urls.getJSONObject(found);
                oldNative = nativeId(item.optString("url"));
                String merged = updatedUrl(item.optString("url"), profile, url);
                // Only a real change of name or URL of a stored entry counts as an update; an
                // entry added by an earlier profile of this import stays counted as added.
                if (found < current.length() && (!item.optString("name").equals(name) || !item.optString("url").equals(merged))) result.updated++;
                // From here the account uses the merged stored URL, so its nativeId reflects that
                // form.
                item.put("name", name).put("url", merged);
                url = merged;
            }
            // The profile is deep-copied through its JSON text, so the account does not share
            // objects with the input array.
            JSONObject account = new JSONObject().put("openId", id).put("iboId", ibo)
                    .put("nativeId", nativeId(url)).put("url", url).put("name", name)
                    .put("profile", new JSONObject(profile.toString()));
            account.put("previousNativeId", oldNative);
            result.accounts.put(ibo, account);
            // The reseller flag is carried over only when it is a Boolean.
            if (home.get("official_" + id) instanceof Boolean) result.resellers.put("official_" + ibo, home.get("official_" + id));
            Object aspect = legacy.get("dravebex_video_aspect_" + id);
            // Only Integer aspect values from 0 to 4 are migrated.
            if (aspect instanceof Integer && (Integer) aspect >= 0 && (Integer) aspect <= 4) {
                result.pref.put("dravebex_video_aspect_" + ibo, aspect);
            }
            Object parentValue = parental.get(id);
            // Parental data must be a JSON string; a malformed one aborts the import through json.
            if (parentValue instanceof String) result.parents.put(ibo, json((String) parentValue));
            result.pref.put("dravebex_state_" + ibo + "_server_url", profile.optString("baseUrl"));
            result.pref.put("dravebex_state_" + ibo + "_user_name", profile.optString("user"));
            result.pref.put("dravebex_state_" + ibo + "_password", profile.optString("password"));
            result.pref.put("dravebex_state_" + ibo + "_is_m3u", !profile.optString("playlistUrl").isEmpty());
            // playlist_position is the index of this profile's entry in the merged urls list.
            if (id.equals(string(home.get("selected")))) {
                result.pref.put("dravebex_active_profile_key", ibo).put("playlist_position", found);
            }
        }
        // Native ids claimed by more than one profile identity are marked as collisions.
        Map<String, String> nativeOwners = new HashMap<String, String>();
        Set<String> nativeCollisions = new HashSet<String>();
        // Scans original entries first, then merged ones; the same URL maps to the same identity
        // both times, while an entry whose URL changed registers both its old and new native ids,
        // plus any stored alias for that identity.
        for (JSONArray source : new JSONArray[]{current, urls}) {
            for (int index = 0; index < source.length(); index++) {
                JSONObject item = source.optJSONObject(index);
                if (item == null) continue;
                String url = item.optString("url");
                String nativeValue = nativeId(url);
                String owner = identity(url);
                String previous = nativeOwners.put(nativeValue, owner);
                if (previous != null && !previous.equals(owner)) nativeCollisions.add(nativeValue);
                String stored = string(legacy.get("dravebex_native_state_alias_" + owner));
                if (!stored.isEmpty()) {
                    previous = nativeOwners.put(stored, owner);
                    if (previous != null && !previous.equals(owner)) nativeCollisions.add(stored);
                }
            }
        }
        // The alias comes from the legacy stored alias, else the pre-merge native id, else the
        // current one; only accounts whose native id and alias are both free of collisions get the
        // alias written to pref.
        Iterator<String> accountKeys = result.accounts.keys();
        while (accountKeys.hasNext()) {
            String owner = accountKeys.next();
            JSONObject account = result.accounts.getJSONObject(owner);
            String nativeValue = account.getString("nativeId");
            String alias = string(legacy.get("dravebex_native_state_alias_" + owner));
            if (alias.isEmpty()) alias = account.optString("previousNativeId");
            if (alias.isEmpty()) alias = nativeValue;
            account.put("nativeCollision", nativeCollisions.contains(nativeValue) || nativeCollisions.contains(alias));
            if (!account.optBoolean("nativeCollision")) {
                result.pref.put("dravebex_native_state_alias_" + owner, alias);
            }
        }
        // Favorite and resume records are kept only when their profile field names an imported
        // profile id; others, and non-string values, are dropped.
        Iterator<String> keys = home.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!key.startsWith("favorite_") && !key.startsWith("resume_")) continue;
            Object value = home.get(key);
            if (!(value instanceof String)) continue;
            JSONObject record = json((String) value);
            String openProfile = record.optString("profile");
            Iterator<String> profileKeys = result.accounts.keys();
            while (profileKeys.hasNext()) {
                String ibo = profileKeys.next();
                if (ibo.equals(openOwners.get(openProfile))) {
                    result.records.put(key, new JSONObject(record.toString()).put("iboProfile", ibo));
                    break;
                }
            }
        }
        // The merged list replaces urls in the parsed model, which is stored back as text together
        // with the done marker.
        info.put("urls", urls);
        result.pref.put("APP_INFO_MODEL", info.toString()).put(DONE, true);
        return result;
    }

    /**
     * Puts the live field objects into the result, not copies.
     */
    public JSONObject serialize() throws Exception {
        return new JSONObject().put("pref", pref).put("resellers", resellers).put("accounts", accounts)
                .put("records", records).put("parents", parents).put("added", added).put("updated", updated);
    }

    /**
     * False without settings, a pinHash or a non-empty pin; otherwise hashes salt, a newline and
     * the lowercased pin, so letter case in the pin does not matter, and compares bytes with
     * MessageDigest.isEqual.
     */
    public static boolean verifyPin(JSONObject settings, String pin) {
        if (settings == null || settings.optString("pinHash").isEmpty() || pin == null || pin.isEmpty()) return false;
        try {
            String expected = hash(settings.optString("salt") + "\n" + pin.toLowerCase(Locale.ROOT));
            return MessageDigest.isEqual(expected.getBytes("UTF-8"), settings.optString("pinHash").getBytes("UTF-8"));
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean requiresPin(JSONObject settings, String kind, String id, String name, String category,
                                      String playlistTitle, JSONObject explicitContext) {
        // Without a PIN hash nothing is ever protected.
        if (settings == null || settings.optString("pinHash").isEmpty()) return false;
        if (explicitContext == null) explicitContext = new JSONObject();
        // Parental source keys in the explicit context override the item's own kind, id, name and
        // category; an episode source is grouped as series.
        String sourceKind = explicitContext.optString("parentalSourceKind", kind);
        String sourceId = explicitContext.optString("parentalSourceId", id);
        String sourceName = explicitContext.optString("parentalSourceName", name);
        String sourceCategory = explicitContext.optString("parentalSourceCategory", category);
        String group = "episode".equals(sourceKind) ? "series" : sourceKind;
        // The item itself, its source, and for an episode the series named in the context are each
        // checked for an explicit lock.
        if (locked(settings, kind, id, name) || locked(settings, sourceKind, sourceId, sourceName) ||
                ("episode".equals(kind) && locked(settings, "series", explicitContext.optString("seriesId"),
                        explicitContext.optString("seriesName")))) return true;
        JSONObject categories = settings.optJSONObject("categories");
        // Category locks are keyed by the hash of group, a newline and the source category.
        if (categories != null && categories.optBoolean(hash(group + "\n" + sourceCategory))) return true;
        // Automatic adult protection applies only when adultCategories is on and the group is live
        // or vod.
        if (!settings.optBoolean("adultCategories") || (!"live".equals(group) && !"vod".equals(group))) return false;
        // With group "vod", category "12", vodCategories {"12":"Movies"} and a plain title and
        // name, every clause below is false, so no PIN is needed.
        JSONObject labels = settings.optJSONObject(group + "Categories");
        // Unknown or unlabeled categories are treated as protected.
        return adult(playlistTitle) || (labels != null && adult(labels.optString(sourceCategory))) ||
                sourceCategory.trim().isEmpty() || labels == null || !labels.has(sourceCategory) ||
                (settings.optBoolean("m3u") && "live".equals(sourceKind) && adult(sourceName));
    }

    /**
     * When the id is non-empty and a hashed item entry exists, that entry decides alone, even as
     * false; otherwise the exact name is looked up in the kind's Names array, such as liveNames.
     */
    static boolean locked(JSONObject settings, String kind, String id, String name) {
        JSONObject items = settings.optJSONObject("items");
        String stableKey = hash(kind + "\n" + id);
        if (!id.isEmpty() && items != null && items.has(stableKey)) return items.optBoolean(stableKey);
        JSONArray names = settings.optJSONArray(kind + "Names");
        if (names == null) return false;
        for (int index = 0; index < names.length(); index++) {
            if (name.equals(names.optString(index))) return true;
        }
        return false;
    }

    /**
     * Case-insensitive substring test; null counts as not adult.
     */
    static boolean adult(String value) {
        value = value == null ? "" : value.toLowerCase(Locale.ROOT);
        return value.contains("adult") || value.contains("xxx") || value.contains("porn");
    }

    /**
     * Returns the first record with the right prefix, identity and kind that matches by non-empty
     * id or directUrl; when several match, JSONObject key order decides which, and null means
     * none.
     */
    public static JSONObject findRecord(JSONObject records, String ibo, String kind, String id,
                                        String directUrl, boolean resume) {
        String prefix = resume ? "resume_" : "favorite_";
        Iterator<String> keys = records.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!key.startsWith(prefix)) continue;
            JSONObject record = records.optJSONObject(key);
            if (record == null || !ibo.equals(record.optString("iboProfile")) ||
                    !kind.equals(record.optString("kind"))) continue;
            if ((!id.isEmpty() && id.equals(record.optString("id"))) ||
                    (!directUrl.isEmpty() && directUrl.equals(record.optString("directUrl")))) return record;
        }
        return null;
    }

    public static JSONObject sourceIdentity(boolean m3u, String kind, String id, String directUrl,
                                            String title, String category, String categoryName) throws Exception {
        // Non-M3U sources pass id and category through; M3U series are identified by hashing
        // category name and lowercased title, only when both are present, other kinds by hashing
        // directUrl, with the category name hashed or left "".
        if (!m3u) return new JSONObject().put("id", id).put("category", category);
        String sourceId = "";
        if ("series".equals(kind)) {
            if (!title.isEmpty() && !categoryName.isEmpty()) sourceId = hash(categoryName + "\n" + title.toLowerCase(Locale.US));
        } else if (!directUrl.isEmpty()) {
            sourceId = hash(directUrl);
        }
        return new JSONObject().put("id", sourceId).put("category", categoryName.isEmpty() ? "" : hash(categoryName));
    }

    public static JSONArray episodeMappings(JSONObject records, String ibo, String seriesId, String prefix,
                                            JSONArray seasons) throws Exception {
        JSONArray result = new JSONArray();
        Iterator<String> keys = records.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!key.startsWith("resume_")) continue;
            JSONObject record = records.optJSONObject(key);
            if (record == null || !ibo.equals(record.optString("iboProfile")) ||
                    !"episode".equals(record.optString("kind"))) continue;
            // A record whose parental seriesId differs from a non-empty requested seriesId is
            // skipped; a record without one is tried against every season.
            JSONObject parental = record.optJSONObject("parental");
            if (parental != null && !parental.optString("seriesId").isEmpty() &&
                    !seriesId.isEmpty() && !seriesId.equals(parental.optString("seriesId"))) continue;
            // Only an unambiguous single match is mapped.
            JSONObject match = null;
            int count = 0;
            for (int seasonIndex = 0; seasonIndex < seasons.length(); seasonIndex++) {
                // A season without an episodes array, or a non-object entry, throws instead of
                // being skipped.
                JSONObject season = seasons.getJSONObject(seasonIndex);
                JSONArray episodes = season.getJSONArray("episodes");
                for (int episodeIndex = 0; episodeIndex < episodes.length(); episodeIndex++) {
                    JSONObject episode = episodes.getJSONObject(episodeIndex);
                    boolean same = (!record.optString("id").isEmpty() && record.optString("id").equals(episode.optString("id"))) ||
                            (!record.optString("directUrl").isEmpty() && record.optString("directUrl").equals(episode.optString("url")));
                    if (same) {
                        count++;
                        // The key joins prefix, season name and episode title with no separator,
                        // and a negative stored position is clamped to 0.
                        match = new JSONObject()
                                .put("seasonPosition", seasonIndex).put("episodePosition", episodeIndex)
                                .put("key", prefix + season.optString("name") + episode.optString("title"))
                                .put("id", record.optString("id"))
                                .put("positionMs", Math.max(0L, record.optLong("positionMs")))
                                .put("updatedAt", record.optLong("updatedAt"));
                    }
                }
            }
            // Records with zero or several matches across all seasons produce no mapping.
            if (count == 1) result.put(match);
        }
        return result;
    }
}
