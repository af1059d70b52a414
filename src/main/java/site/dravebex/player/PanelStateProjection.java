/*
 * Rewrites a stored panel-state JSON document so that entries filed under an alias's 64-hex source
 * identity appear under its current identity, and maps edits of that view back onto the stored
 * form. mapping checks the alias and binding stores against a MAC hash, an install time and the
 * current playlist rows, and builds lookups by source identity and by current identity. project
 * uses them to rename keys in the accounts, parents and overrides sections, refresh account URLs
 * and credentials, and retarget records and their direct URLs. inverseSection diffs a written
 * section against a fresh projection, and revision hashes the same inputs.
 */
package site.dravebex.player;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pure JSON projection that moves panel state stored under source identities
 * onto their current identities, and maps section writes back.
 */
public final class PanelStateProjection {
    private PanelStateProjection() {}

    /**
     * One validated alias row: both identities must be 64 lowercase hex characters, both ids
     * non-empty and free of control characters, and both URLs http or https with a host.
     * currentUrl and name start from the store, but mapping overwrites them from the matching
     * playlist row.
     */
    private static final class Alias {
        final String source;
        final String current;
        final String remote;
        final String local;
        final String sourceUrl;
        String currentUrl;
        String name;

        Alias(JSONObject v) throws Exception {
            source = identity(v, "sourceIdentity");
            current = identity(v, "currentIdentity");
            remote = opaque(v, "remoteId");
            local = opaque(v, "localId");
            sourceUrl = text(v, "sourceUrl");
            currentUrl = text(v, "currentUrl");
            name = text(v, "currentName");
            uri(sourceUrl);
            uri(currentUrl);
        }
    }

    /**
     * Alias lookups by source identity and by current identity; mapping puts each accepted alias
     * into both maps and rejects a duplicate key in either.
     */
    private static final class Mapping {
        final Map<String, Alias> source = new HashMap<String, Alias>();
        final Map<String, Alias> current = new HashMap<String, Alias>();
    }

    private static final class Transport {
        final URI uri;
        final boolean isXtream;
        final String basePath;
        final String base;
        final String user;
        final String password;

        Transport(String value) throws Exception {
            uri = uri(value);
            Map<String, String> q;
            try {
                q = query(uri);
            } catch (Exception ignored) {
                q = new HashMap<String, String>();
            }
            final String p = uri.getRawPath() == null ? "" : uri.getRawPath();
            isXtream = uri.getRawUserInfo() == null && uri.getRawFragment() == null
                && p.matches(".*/(get|player_api)\\.php")
                && q.containsKey("username") && q.containsKey("password");
            basePath = isXtream ? p.replaceAll("/(get|player_api)\\.php$", "") : p;
            base = uri.getScheme() + "://" + uri.getRawAuthority() + basePath;
            user = q.get("username");
            password = q.get("password");
        }
    }

    private static void require(boolean ok, String error) throws IOException {
        if (!ok) throw new IOException(error);
    }

    /**
     * Deep copy made through serialization, so edits to the result never reach the caller's
     * object; null yields an empty object.
     */
    private static JSONObject copy(JSONObject value) throws Exception {
        return value == null ? new JSONObject() : new JSONObject(value.toString());
    }

    /**
     * A missing section reads as empty, but a present non-object value fails with
     * STATE_SECTION_INVALID.
     */
    private static JSONObject object(JSONObject root, String name) throws Exception {
        if (!root.has(name)) return new JSONObject();
        Object v = root.get(name);
        require(v instanceof JSONObject, "STATE_SECTION_INVALID");
        return (JSONObject) v;
    }

    private static List<String> keys(JSONObject value) {
        List<String> out = new ArrayList<String>();
        for (Iterator<String> it = value.keys(); it.hasNext(); ) out.add(it.next());
        return out;
    }

    /**
     * A missing field fails too, because get throws when the name is absent.
     */
    private static String text(JSONObject v, String name) throws Exception {
        Object value = v.get(name);
        require(value instanceof String, "STATE_FIELD_INVALID");
        return (String) value;
    }

    private static String opaque(JSONObject v, String name) throws Exception {
        String value = text(v, name);
        // Ids must be 1 to 1024 characters long, with no ISO control character anywhere.
        require(value.length() > 0 && value.length() <= 1024,
            "STATE_ID_INVALID");
        for (int i = 0; i < value.length(); i++) {
            require(!Character.isISOControl(value.charAt(i)),
                "STATE_ID_INVALID");
        }
        return value;
    }

    private static String identity(JSONObject v, String name) throws Exception {
        String value = text(v, name);
        // Uppercase hex is rejected, so identities must already be lowercase.
        require(value.matches("[a-f0-9]{64}"), "STATE_IDENTITY_INVALID");
        return value;
    }

    private static URI uri(String value) throws Exception {
        URI uri = new URI(value);
        // A port of -1 means none was given and is accepted; port 0 is rejected.
        require(("http".equalsIgnoreCase(uri.getScheme())
                || "https".equalsIgnoreCase(uri.getScheme()))
                && uri.getHost() != null
                && uri.getPort() >= -1 && uri.getPort() != 0 && uri.getPort() <= 65535,
            "STATE_URL_INVALID");
        return uri;
    }

    // Strips URL punctuation from the playlist URL to form its native id.
    private static String nativeId(String value) {
        return value.trim().replaceAll("[:/\\.\\?=&]", "");
    }

    private static String decode(String value) throws Exception {
        return URLDecoder.decode(value, "UTF-8");
    }

    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Keys and values are URL-decoded, and a part without = maps to an empty value. An empty query
     * string yields one empty key, and a repeated key fails with STATE_QUERY_DUPLICATE.
     */
    private static Map<String, String> query(URI uri) throws Exception {
        Map<String, String> out = new HashMap<String, String>();
        String raw = uri.getRawQuery();
        if (raw == null) return out;
        for (String part : raw.split("&", -1)) {
            int idx = part.indexOf('=');
            String key = decode(idx < 0 ? part : part.substring(0, idx));
            require(!out.containsKey(key), "STATE_QUERY_DUPLICATE");
            out.put(key, decode(idx < 0 ? "" : part.substring(idx + 1)));
        }
        return out;
    }

    private static Mapping mapping(JSONObject aliasStore, JSONObject bindingStore,
            JSONArray rows, String mac, long installed) throws Exception {
        // With no alias store, the maps stay empty and project returns the state unchanged.
        Mapping out = new Mapping();
        if (aliasStore == null) return out;
        // Otherwise both stores must be version 1 and carry exactly the given MAC hash and install
        // time.
        require(mac != null && mac.matches("[a-f0-9]{64}")
            && installed > 0, "STATE_SCOPE_INVALID");
        require(aliasStore.optInt("v", 0) == 1
            && mac.equals(aliasStore.optString("macHash"))
            && installed == aliasStore.optLong("installed", -1),
            "STATE_ALIAS_SCOPE_MISMATCH");
        require(bindingStore != null && bindingStore.optInt("v", 0) == 1
            && mac.equals(bindingStore.optString("macHash"))
            && installed == bindingStore.optLong("installed", -1),
            "STATE_BINDING_SCOPE_MISMATCH");
        JSONArray aliases = aliasStore.getJSONArray("rows");
        JSONArray bindings = bindingStore.getJSONArray("rows");
        // At most 10000 aliases are accepted, and a playlist row array is required.
        require(aliases.length() <= 10000 && rows != null, "STATE_ALIAS_COUNT");
        Set<String> sources = new HashSet<String>();
        Set<String> locals = new HashSet<String>();
        for (int i = 0; i < aliases.length(); i++) {
            Alias a = new Alias(aliases.getJSONObject(i));
            JSONObject row = null;
            int matches = 0;
            for (int j = 0; j < rows.length(); j++) {
                JSONObject candidate = rows.getJSONObject(j);
                if (a.local.equals(candidate.optString("id"))) {
                    matches++;
                    row = candidate;
                }
            }
            // An alias whose localId matches no playlist row is skipped. One that matches must
            // match exactly once.
            if (matches == 0) continue;
            require(matches == 1, "STATE_BINDING_NOT_UNIQUE");
            // The stored current URL must equal the row URL, or be an equivalent isXtream URL that
            // differs only in host case, an explicit default port or query order. A row that
            // changed in any other way stops the whole projection.
            require(samePlaylist(a.currentUrl, row.getString("url")),
                "STATE_CURRENT_ROW_CHANGED");
            a.currentUrl = row.getString("url");
            a.name = row.getString("name");
            // Remote and local ids, and both identities, must each be unused by earlier aliases.
            require(sources.add(a.remote) && locals.add(a.local)
                && !out.source.containsKey(a.source)
                && !out.current.containsKey(a.current), "STATE_ALIAS_COLLISION");
            int remoteBindings = 0;
            for (int j = 0; j < bindings.length(); j++) {
                JSONObject binding = bindings.getJSONObject(j);
                // The binding stores must hold exactly one row for this remoteId, and that row
                // must carry the same localId and current identity.
                if (a.remote.equals(binding.optString("remoteId"))) {
                    require(a.local.equals(binding.optString("localId"))
                        && a.current.equals(binding.optString("identity")),
                        "STATE_BINDING_CHANGED");
                    remoteBindings++;
                }
                // A binding that uses either identity of this alias under another localId means
                // the identity belongs to a different profile, which fails the whole mapping.
                if ((a.source.equals(binding.optString("identity"))
                        || a.current.equals(binding.optString("identity")))
                        && !a.local.equals(binding.optString("localId"))) {
                    throw new IOException("STATE_OTHER_PROFILE_NAMESPACE");
                }
            }
            require(remoteBindings == 1 && matches == 1,
                "STATE_BINDING_NOT_UNIQUE");
            out.source.put(a.source, a);
            out.current.put(a.current, a);
        }
        return out;
    }

    /**
     * Keys are an owner identity, optionally followed by a newline and a suffix; a key made of S,
     * a newline and fav has owner S.
     */
    private static String owner(String key) {
        int idx = key.indexOf('\n');
        return idx < 0 ? key : key.substring(0, idx);
    }

    /**
     * Only the owner part is replaced. When S maps to current identity C, a key made of S, a
     * newline and fav becomes C with the same suffix; unmapped keys are returned unchanged.
     */
    private static String remapKey(String key, Mapping mapping) {
        String source = owner(key);
        Alias a = mapping.source.get(source);
        return a == null ? key : a.current + key.substring(source.length());
    }

    private static int port(URI uri) {
        return uri.getPort() >= 0 ? uri.getPort()
            : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    private static boolean origin(URI a, URI b) {
        return a.getScheme().equalsIgnoreCase(b.getScheme())
            && a.getHost().equalsIgnoreCase(b.getHost())
            && port(a) == port(b);
    }

    /**
     * Identical strings always match. Otherwise both must be isXtream URLs with the same origin,
     * an identical raw path and equal decoded query maps.
     */
    private static boolean samePlaylist(String first, String second)
            throws Exception {
        if (first.equals(second)) return true;
        Transport a = new Transport(first);
        Transport b = new Transport(second);
        return a.isXtream && b.isXtream && origin(a.uri, b.uri)
            && a.uri.getRawPath().equals(b.uri.getRawPath())
            && query(a.uri).equals(query(b.uri));
    }

    /** Replaces only the Xtream credentials owned by the old transport. */
    public static String rewriteOwnedUrl(String value, String sourceUrl,
            String currentUrl) throws Exception {
        // value is returned unchanged whenever it cannot be shown to carry the source credentials.
        // That covers blank input, identical transports, a non-isXtream side, an unparsable URL,
        // user info, a fragment, another origin, or a path outside the source base path.
        if (value == null || value.isEmpty() || sourceUrl.equals(currentUrl)) {
            return value;
        }
        Transport source = new Transport(sourceUrl);
        Transport current = new Transport(currentUrl);
        if (!source.isXtream || !current.isXtream) return value;
        URI u;
        try {
            u = uri(value);
        } catch (Exception ignored) {
            return value;
        }
        if (u.getRawUserInfo() != null || u.getRawFragment() != null
                || !origin(u, source.uri)) {
            return value;
        }
        String path = u.getRawPath() == null ? "" : u.getRawPath();
        if (!path.startsWith(source.basePath + "/")) return value;
        String relative = path.substring(source.basePath.length() + 1);
        String query = u.getRawQuery();
        boolean ok = false;
        // live, movie and series stream paths have four segments and timeshift paths have six;
        // segments 1 and 2 hold the user and password. With an empty base path and live/u/p/12.ts
        // matching source user u and password p, the result is current.base/live/u2/p2/12.ts.
        String[] parts = relative.split("/", -1);
        if ((parts.length == 4 && ("live".equals(parts[0])
                || "movie".equals(parts[0]) || "series".equals(parts[0])))
                || (parts.length == 6 && "timeshift".equals(parts[0]))) {
            if (decode(parts[1]).equals(source.user)
                    && decode(parts[2]).equals(source.password)) {
                // Path segments use %20 for spaces, because URLEncoder emits + and that only means
                // a space in a query.
                parts[1] = encode(current.user).replace("+", "%20");
                parts[2] = encode(current.password).replace("+", "%20");
                StringBuilder rebuilt = new StringBuilder();
                for (String part : parts) {
                    if (rebuilt.length() > 0) rebuilt.append('/');
                    rebuilt.append(part);
                }
                relative = rebuilt.toString();
                ok = true;
            }
        }
        Map<String, String> q;
        try {
            q = query(u);
        } catch (Exception ignored) {
            return value;
        }
        // Credentials in the query must match the source pair exactly. A URL carrying only one of
        // them, or a different pair, is left alone even when its path was already rewritten.
        if (q.containsKey("username") || q.containsKey("password")) {
            if (!source.user.equals(q.get("username"))
                    || !source.password.equals(q.get("password"))) return value;
        }
        if (source.user.equals(q.get("username"))
                && source.password.equals(q.get("password"))) {
            StringBuilder rebuilt = new StringBuilder();
            // The raw query is rebuilt pair by pair, so other parameters keep their original
            // encoding and order. Only the username and password values are replaced, in form
            // encoding.
            for (String pair : query.split("&", -1)) {
                if (rebuilt.length() > 0) rebuilt.append('&');
                int idx = pair.indexOf('=');
                String key = decode(idx < 0 ? pair : pair.substring(0, idx));
                if ("username".equals(key)) {
                    pair = pair.substring(0, idx + 1) + encode(current.user);
                } else if ("password".equals(key)) {
                    pair = pair.substring(0, idx + 1) + encode(current.password);
                }
                rebuilt.append(pair);
            }
            query = rebuilt.toString();
            ok = true;
        }
        // If neither the path nor the query held the source credentials, nothing is re-based onto
        // the current transport.
        if (!ok) return value;
        // Scheme, host, port and base path all come from the current transport; user info and
        // fragments were excluded earlier.
        return current.base + "/" + relative
            + (query != null ? "?" + query : "");
    }

    /**
     * Returns a copy of the account with iboId, nativeId, url and name taken from the alias. An
     * existing profile gets the alias name. For an isXtream URL it also gets the split base, user
     * and password with an empty playlistUrl; otherwise the whole URL goes into playlistUrl.
     */
    private static JSONObject account(JSONObject value, Alias alias)
            throws Exception {
        JSONObject out = copy(value);
        Transport current = new Transport(alias.currentUrl);
        out.put("iboId", alias.current)
            .put("nativeId", nativeId(alias.currentUrl))
            .put("url", alias.currentUrl)
            .put("name", alias.name);
        if (out.has("profile")) {
            JSONObject profile = copy(out.getJSONObject("profile"));
            profile.put("name", alias.name);
            if (current.isXtream) {
                profile.put("baseUrl", current.base)
                    .put("user", current.user)
                    .put("password", current.password)
                    .put("playlistUrl", "");
            } else {
                profile.put("playlistUrl", alias.currentUrl);
            }
            out.put("profile", profile);
        }
        return out;
    }

    private static JSONObject section(JSONObject root, String section,
            Mapping mapping) throws Exception {
        // The section is rebuilt with each key moved to its current identity. Two keys landing on
        // one name, or a moved key landing on a name the stored section already has, fail instead
        // of overwriting.
        JSONObject out = new JSONObject();
        JSONObject values = object(root, section);
        for (String key : keys(values)) {
            String mapped = remapKey(key, mapping);
            require(!out.has(mapped), "STATE_PROJECTION_COLLISION");
            require(mapped.equals(key) || !values.has(mapped),
                "STATE_DESTINATION_OCCUPIED");
            Object value = values.get(key);
            // Only a bare identity key matches here, so account keys with a suffix are moved but
            // not rewritten.
            if ("accounts".equals(section)
                    && mapping.source.containsKey(key)) {
                value = account((JSONObject) value, mapping.source.get(key));
            }
            if (value instanceof JSONObject) {
                value = copy((JSONObject) value);
            }
            out.put(mapped, value);
        }
        return out;
    }

    public static JSONObject project(JSONObject root, JSONObject aliasStore,
            JSONObject bindingStore, JSONArray rows, String mac, long installed)
            throws Exception {
        // Returns a copy of root, unchanged when no alias applies. The stores are validated before
        // that check, so an invalid store fails the call rather than being ignored.
        JSONObject base = copy(root);
        Mapping mapping = mapping(aliasStore, bindingStore, rows, mac, installed);
        if (mapping.source.isEmpty()) return base;
        JSONObject out = copy(base);
        for (String section : new String[] {
                "accounts", "parents", "overrides" }) {
            if (base.has(section)) {
                out.put(section, section(base, section, mapping));
            }
        }

        // Records are re-owned on a copy. destinations is filled from every record before any is
        // renamed, so a record can never move onto an identity that any record already uses,
        // whatever the iteration order.
        JSONObject records = copy(object(base, "records"));
        JSONObject sourceAccounts = object(base, "accounts");
        Set<String> destinations = new HashSet<String>();
        for (String key : keys(records)) {
            destinations.add(records.getJSONObject(key).optString("iboProfile"));
        }
        for (String key : keys(records)) {
            JSONObject record = records.getJSONObject(key);
            Alias a = mapping.source.get(record.optString("iboProfile"));
            if (a == null) continue;
            String currentIdentity = a.current;
            require(currentIdentity.equals(a.source)
                || !destinations.contains(currentIdentity),
                "STATE_RECORD_DESTINATION_OCCUPIED");
            // The URL stored on the source account, when present and non-empty, takes precedence
            // over the alias's sourceUrl in deciding which credentials the direct URL owns.
            String ownerSourceUrl = a.sourceUrl;
            JSONObject account = sourceAccounts.optJSONObject(a.source);
            if (account != null && !account.optString("url").isEmpty()) {
                ownerSourceUrl = account.getString("url");
            }
            record.put("iboProfile", currentIdentity);
            if (record.has("directUrl")) {
                record.put("directUrl", rewriteOwnedUrl(
                    record.getString("directUrl"), ownerSourceUrl,
                    a.currentUrl));
            }
        }
        // records is written back only when it existed, so an absent section stays absent.
        if (base.has("records")) {
            out.put("records", records);
        }
        return out;
    }

    /**
     * Structural comparison: objects need the same key count and equal values per key, arrays need
     * equal elements in order, and anything else falls to equals. An Integer and a Long of the
     * same value therefore compare unequal.
     */
    private static boolean equal(Object a, Object b) throws Exception {
        if (a == b) return true;
        if (a == null || b == null) return false;
        if (a instanceof JSONObject && b instanceof JSONObject) {
            JSONObject left = (JSONObject) a;
            JSONObject right = (JSONObject) b;
            if (left.length() != right.length()) return false;
            for (String key : keys(left)) {
                if (!right.has(key) || !equal(left.get(key), right.get(key))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof JSONArray && b instanceof JSONArray) {
            JSONArray left = (JSONArray) a;
            JSONArray right = (JSONArray) b;
            if (left.length() != right.length()) return false;
            for (int i = 0; i < left.length(); i++) {
                if (!equal(left.get(i), right.get(i))) return false;
            }
            return true;
        }
        return a.equals(b);
    }

    /** Maps changes to a projected parents/overrides section back onto the raw section. */
    public static JSONObject inverseSection(String section, JSONObject sectionValue,
            String activeProfile, JSONObject raw, JSONObject aliasStore,
            JSONObject bindingStore, JSONArray rows, String mac,
            long installed) throws Exception {
        // Only parents and overrides can be written back. The section is projected again from raw
        // and compared key by key with the written value; a key present on one side only, or with
        // unequal values, counts as a change.
        require("parents".equals(section) || "overrides".equals(section),
            "STATE_WRITE_SECTION_UNSUPPORTED");
        Mapping mapping = mapping(aliasStore, bindingStore, rows, mac, installed);
        JSONObject old = object(project(raw, aliasStore, bindingStore,
            rows, mac, installed), section);
        JSONObject out = copy(object(raw, section));
        Set<String> toggles = new HashSet<String>(keys(old));
        toggles.addAll(keys(sectionValue));
        for (String key : toggles) {
            // Unchanged keys are skipped even when other profiles own them, so only actual edits
            // are checked for ownership.
            if (!old.has(key) == !sectionValue.has(key)
                    && equal(old.opt(key), sectionValue.opt(key))) continue;
            require(activeProfile != null
                && owner(key).equals(activeProfile), "STATE_WRITE_OTHER_OWNER");
            // With activeProfile C aliased from S, a changed key made of C and a suffix is stored
            // as S with the same suffix. When activeProfile is not a current identity, the key is
            // kept as it is, and removed keys are deleted from the raw section.
            Alias current = mapping.current.get(activeProfile);
            String sourceKey = (current != null ? current.source : activeProfile)
                + key.substring(activeProfile.length());
            if (sectionValue.has(key)) out.put(sourceKey, sectionValue.get(key));
            else out.remove(sourceKey);
        }
        return out;
    }

    /** SHA-256 hex digest over all inputs of the projection. */
    public static String revision(JSONObject root, JSONObject aliasStore,
            JSONObject bindingStore, JSONArray rows, String mac, long installed)
            throws Exception {
        // Absent inputs become JSON null so they still take a slot. The digest changes whenever
        // any serialized input does, and each byte is written as two lowercase hex digits.
        JSONArray input = new JSONArray()
            .put(root == null ? JSONObject.NULL : root)
            .put(aliasStore == null ? JSONObject.NULL : aliasStore)
            .put(bindingStore == null ? JSONObject.NULL : bindingStore)
            .put(rows == null ? JSONObject.NULL : rows)
            .put(mac).put(installed);
        byte[] bytes = MessageDigest.getInstance("SHA-256")
            .digest(input.toString().getBytes("UTF-8"));
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return out.toString();
    }
}
