/*
 * Checks a server playlist response and merges it with the playlist rows stored on the device,
 * producing the new rows, a binding file to save and the new selection. validateEnvelope rejects
 * the whole response on an explicit error, an unregistered or different MAC, signs of paging or a
 * short total, duplicate remote ids or bad URLs, and otherwise returns a copy. reconcile indexes
 * the stored rows three ways and reads saved bindings only when their MAC hash and install time
 * match. It then walks the server rows in order and pairs each with at most one stored row, trying
 * binding, exact id, canonical id and then URL identity. Checks fail through require, which throws
 * an IOException whose message is a code string.
 */
package site.dravebex.player;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pure reconciliation rules for authoritative panel playlists. */
public final class PanelSyncModel {
    /**
     * Caller-supplied mapping from a URL to an identity key; key() rejects a null or empty result,
     * and rows are grouped and matched by this key.
     */
    public interface Identity { String of(String url) throws Exception; }

    /**
     * Records one carried-over pairing: old and new URL and identity, the kept local id, the
     * server id, and proof naming the rule that matched ("binding", "exactRemoteId",
     * "stableRemoteId" or "exactIdentity").
     */
    public static final class Continuity {
        public final String oldUrl, newUrl, oldKey, newKey, localId, remoteId, proof;
        Continuity(String oldUrl, String newUrl, String oldKey, String newKey, String localId, String remoteId,
                String proof) {
            this.oldUrl = oldUrl; this.newUrl = newUrl; this.oldKey = oldKey; this.newKey = newKey;
            this.localId = localId; this.remoteId = remoteId; this.proof = proof;
        }
    }

    /**
     * rows is the new playlist, bindings the file to pass back as bindingFile next time, and
     * activeKey/position the selected row; continuity is copied into a list that cannot be
     * modified.
     */
    public static final class Result {
        public final JSONArray rows; public final JSONObject bindings; public final String activeKey;
        public final int position; public final List<Continuity> continuity;
        Result(JSONArray rows, JSONObject bindings, String activeKey, int position, List<Continuity> continuity) {
            this.rows = rows; this.bindings = bindings; this.activeKey = activeKey; this.position = position;
            this.continuity = Collections.unmodifiableList(new ArrayList<Continuity>(continuity));
        }
    }

    /**
     * Thirty-two lowercase hex characters, the literal marker, then a number of 1 to 30 digits
     * with no leading zero; group 1 captures that number.
     */
    private static final Pattern CANONICAL_ID = Pattern.compile(
            "^[a-f0-9]{32}RTXREBRAND([1-9][0-9]{0,29})$");

    private PanelSyncModel() {}

    /**
     * Turns a failed check into an IOException carrying the code, so callers see one exception
     * type per rule.
     */
    private static void require(boolean valid, String code) throws IOException {
        if (!valid) throw new IOException(code);
    }

    /**
     * Sync runs only on a prepared device with no operation running or pending.
     */
    public static boolean shouldSynchronize(boolean prepared, boolean active, boolean pending) {
        return prepared && !active && !pending;
    }

    /**
     * Trims and lowercases, then accepts 5 to 16 byte pairs split by colons or by hyphens, or 10
     * to 32 bare hex digits of even length. Separators are kept, so "aa:bb:cc:dd:ee" and
     * "aa-bb-cc-dd-ee" stay different. Null or anything else gives "".
     */
    public static String normalizeMac(String value) {
        if (value == null) return "";
        String compact = value.trim().toLowerCase(Locale.US);
        if (compact.matches("[0-9a-f]{2}(?::[0-9a-f]{2}){4,15}")) return compact;
        if (compact.matches("[0-9a-f]{2}(?:-[0-9a-f]{2}){4,15}")) return compact;
        if (compact.matches("[0-9a-f]{10,32}") && compact.length() % 2 == 0) return compact;
        return "";
    }

    /**
     * An id must have 1 to 1024 characters and no control characters.
     */
    private static boolean validId(String value) {
        if (value == null || value.length() < 1 || value.length() > 1024) return false;
        for (int i = 0; i < value.length(); i++) if (Character.isISOControl(value.charAt(i))) return false;
        return true;
    }

    /**
     * A canonical id becomes "rtx:" plus its number, so two ids that differ only in the hex part
     * get the same key; any other valid id becomes "opaque:" plus the whole id.
     */
    public static String stableRemoteKey(String id) throws IOException {
        require(validId(id), "SYNC_REMOTE_ID_INVALID");
        Matcher matcher = CANONICAL_ID.matcher(id);
        return matcher.matches() ? "rtx:" + matcher.group(1) : "opaque:" + id;
    }

    /**
     * Accepts a string or numeric id and turns a number into text (7 becomes "7"); booleans, null
     * and objects fail.
     */
    private static String remoteId(JSONObject row) throws Exception {
        Object value = row.opt("id"); require(value instanceof String || value instanceof Number,
                "SYNC_REMOTE_ID_INVALID");
        String id = String.valueOf(value); require(validId(id), "SYNC_REMOTE_ID_INVALID"); return id;
    }

    /**
     * A missing field or JSON null reads as "", and any other value as its text form.
     */
    private static String text(JSONObject row, String field) {
        Object value = row.opt(field);
        return value == null || value == JSONObject.NULL ? "" : String.valueOf(value);
    }

    /**
     * A status or success flag counts as failure for false, 0, error, failed or failure (case
     * ignored); a missing flag does not.
     */
    private static boolean negative(Object value) {
        if (value == null || value == JSONObject.NULL) return false;
        String text = String.valueOf(value).trim();
        return "false".equalsIgnoreCase(text) || "0".equals(text) || "error".equalsIgnoreCase(text)
                || "failed".equalsIgnoreCase(text) || "failure".equalsIgnoreCase(text);
    }

    /**
     * An error field means "no error" when it is missing, null, false, an empty array or object,
     * blank, "false" or "0".
     */
    private static boolean emptyError(Object value) {
        if (value == null || value == JSONObject.NULL || Boolean.FALSE.equals(value)) return true;
        if (value instanceof JSONArray) return ((JSONArray) value).length() == 0;
        if (value instanceof JSONObject) return ((JSONObject) value).length() == 0;
        String text = String.valueOf(value).trim();
        return text.isEmpty() || "false".equalsIgnoreCase(text) || "0".equals(text);
    }

    /**
     * Needs a non-blank string with no control characters and an http or https scheme with a host,
     * no fragment, and a port that is unset (-1) or 1 to 65535. A malformed URI throws
     * URISyntaxException instead of the code.
     */
    private static void validUrl(Object value) throws Exception {
        require(value instanceof String && !((String) value).trim().isEmpty(), "SYNC_ROW_URL_INVALID");
        String source = (String) value;
        for (int i = 0; i < source.length(); i++)
            require(!Character.isISOControl(source.charAt(i)), "SYNC_ROW_URL_INVALID");
        URI uri = new URI(source.trim());
        String scheme = uri.getScheme();
        require(("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && uri.getHost() != null && !uri.getHost().isEmpty()
                && uri.getRawFragment() == null && uri.getPort() >= -1 && uri.getPort() != 0
                && uri.getPort() <= 65535, "SYNC_ROW_URL_INVALID");
    }

    /** Returns a defensive, complete authoritative envelope or fails without presenting partial data. */
    public static JSONObject validateEnvelope(JSONObject response, String selectedMac) throws Exception {
        require(response != null, "SYNC_RESPONSE_MISSING");
        require(!negative(response.opt("status")) && !negative(response.opt("success"))
                && emptyError(response.opt("error")) && emptyError(response.opt("errors")),
                "SYNC_RESPONSE_EXPLICIT_ERROR");
        Object registered = response.opt("mac_registered");
        // Registration counts only as boolean true or the string "true" in any case.
        require(Boolean.TRUE.equals(registered) || registered instanceof String
                && "true".equalsIgnoreCase((String) registered), "SYNC_MAC_NOT_REGISTERED");
        String responseMac = normalizeMac(text(response, "mac_address"));
        String expected = normalizeMac(selectedMac);
        // A blank or badly formed selectedMac normalizes to "" and always fails here.
        require(!expected.isEmpty() && expected.equals(responseMac), "SYNC_MAC_MISMATCH");
        JSONArray rows = response.optJSONArray("urls");
        // More than 10000 rows rejects the response.
        require(rows != null && rows.length() <= 10000, "SYNC_URLS_MISSING_OR_INVALID");
        // Any cursor field other than missing, null, "" or "0" marks a partial page, so the whole
        // response is refused rather than shown in part.
        for (String field : new String[] {"next", "next_page", "next_page_url", "cursor", "next_cursor"})
            require(response.opt(field) == null || response.opt(field) == JSONObject.NULL
                    || "".equals(String.valueOf(response.opt(field)))
                    || "0".equals(String.valueOf(response.opt(field))), "SYNC_PARTIAL_RESPONSE");
        for (String field : new String[] {"has_more", "hasMore"})
            require(response.opt(field) == null || response.opt(field) == JSONObject.NULL
                    || "false".equalsIgnoreCase(String.valueOf(response.opt(field)))
                    || "0".equals(String.valueOf(response.opt(field))), "SYNC_PARTIAL_RESPONSE");
        // A total field must equal the row count; a value that is not a number reads as -1 and so
        // never matches.
        for (String field : new String[] {"total", "total_count", "total_playlists"})
            require(!response.has(field) || response.isNull(field)
                    || response.optLong(field, -1) == rows.length(), "SYNC_PARTIAL_TOTAL");
        Set<String> keys = new HashSet<String>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            require(row != null, "SYNC_ROW_INVALID");
            // Duplicates are checked on the stable key, so the string "7" and the number 7
            // collide, as do two canonical ids with the same number.
            require(keys.add(stableRemoteKey(remoteId(row))), "SYNC_REMOTE_ID_DUPLICATE");
            // A row MAC is optional but, if present, must equal the response MAC after
            // normalizing.
            require(!row.has("mac_address") || responseMac.equals(normalizeMac(text(row, "mac_address"))),
                    "SYNC_ROW_MAC_MISMATCH");
            validUrl(row.opt("url"));
        }
        // Re-parsing the text gives a deep copy that shares no objects with the input.
        return new JSONObject(response.toString());
    }

    /**
     * A blank URL fails before Identity is called.
     */
    private static String key(JSONObject row, Identity identity) throws Exception {
        String url = text(row, "url");
        require(!url.trim().isEmpty(), "SYNC_LOCAL_URL_INVALID");
        String identityKey = identity.of(url);
        require(identityKey != null && !identityKey.isEmpty(), "SYNC_IDENTITY_INVALID");
        return identityKey;
    }

    private static void index(Map<String, List<JSONObject>> index, String key, JSONObject row) {
        List<JSONObject> matches = index.get(key);
        if (matches == null) { matches = new ArrayList<JSONObject>(); index.put(key, matches); }
        matches.add(row);
    }

    /**
     * Returns a row only when exactly one row has the key; a shared key gives null, so such rows
     * never match through it.
     */
    private static JSONObject unique(Map<String, List<JSONObject>> index, String key) {
        List<JSONObject> matches = index.get(key);
        return matches != null && matches.size() == 1 ? matches.get(0) : null;
    }

    public static Result reconcile(JSONArray staleRows, JSONArray authoritativeRows,
            JSONObject bindingFile, String macKey, long installedAt, String stableActiveIdentity,
            int activeIndex, Identity identity) throws Exception {
        // macKey must be exactly 64 lowercase hex characters and installedAt must be positive.
        require(staleRows != null && authoritativeRows != null && identity != null && installedAt > 0
                && macKey.matches("[a-f0-9]{64}"), "SYNC_PLAN_INPUT_INVALID");
        HashMap<String, List<JSONObject>> byLocalId = new HashMap<String, List<JSONObject>>();
        HashMap<String, List<JSONObject>> byStale = new HashMap<String, List<JSONObject>>();
        HashMap<String, List<JSONObject>> byStableId = new HashMap<String, List<JSONObject>>();
        // Every stored row must have a URL, or key() fails the whole call; a row with no id is
        // still indexed by local id under "".
        for (int i = 0; i < staleRows.length(); i++) {
            JSONObject row = staleRows.optJSONObject(i); require(row != null, "SYNC_LOCAL_ROW_INVALID");
            index(byLocalId, text(row, "id"), row);
            index(byStale, key(row, identity), row);
            String localId = text(row, "id"); if (validId(localId)) {
                String canonical = stableRemoteKey(localId);
                // Only canonical ids go into the stable index, so "stableRemoteId" matching works
                // only for them.
                if (canonical.startsWith("rtx:")) index(byStableId, canonical, row);
            }
        }

        HashMap<String, JSONObject> durable = new HashMap<String, JSONObject>();
        // Bindings from another MAC or install are ignored quietly; once they match, a wrong
        // version or any malformed entry fails the whole call.
        if (bindingFile != null && macKey.equals(bindingFile.optString("macHash"))
                && bindingFile.optLong("installed", -1) == installedAt) {
            require(bindingFile.optInt("v", 0) == 1, "SYNC_BINDING_VERSION_INVALID");
            JSONArray saved = bindingFile.optJSONArray("rows");
            require(saved != null, "SYNC_BINDINGS_INVALID");
            for (int i = 0; i < saved.length(); i++) {
                JSONObject binding = saved.optJSONObject(i); require(binding != null, "SYNC_BINDINGS_INVALID");
                String remote = stableRemoteKey(binding.getString("remoteId"));
                require(!durable.containsKey(remote), "SYNC_BINDINGS_INVALID");
                // These reads throw if localId or identity is missing from an entry.
                binding.getString("localId");
                binding.getString("identity");
                durable.put(remote, binding);
            }
        }

        // Keyed by identity in server order; a later row with the same identity replaces the
        // earlier one's content but keeps its place.
        LinkedHashMap<String, JSONObject> authoritative = new LinkedHashMap<String, JSONObject>();
        Set<String> remoteIds = new HashSet<String>();
        for (int i = 0; i < authoritativeRows.length(); i++) {
            JSONObject row = authoritativeRows.optJSONObject(i); require(row != null, "SYNC_REMOTE_ROW_INVALID");
            validUrl(row.opt("url"));
            require(remoteIds.add(stableRemoteKey(remoteId(row))), "SYNC_REMOTE_ID_DUPLICATE");
            authoritative.put(key(row, identity), row);
        }

        // A stored active identity wins; otherwise the stored row at activeIndex gives it, if the
        // index is in range.
        String selected = stableActiveIdentity == null ? "" : stableActiveIdentity;
        if (selected.isEmpty() && activeIndex >= 0 && activeIndex < staleRows.length())
            selected = key(staleRows.getJSONObject(activeIndex), identity);

        JSONArray rows = new JSONArray(); JSONArray newBindings = new JSONArray();
        List<Continuity> continuity = new ArrayList<Continuity>();
        Set<String> localIds = new HashSet<String>(); Set<String> used = new HashSet<String>();
        Set<String> names = new HashSet<String>(); int position = 0; int newActive = -1;
        for (Map.Entry<String, JSONObject> entry : authoritative.entrySet()) {
            String identityKey = entry.getKey(); String newRemoteId = remoteId(entry.getValue());
            String remoteKey = stableRemoteKey(newRemoteId);
            JSONObject local = null; String proof = "";
            JSONObject binding = durable.get(remoteKey);
            // A binding counts only if its local id is unique and that row's identity still
            // matches the saved one.
            if (binding != null) {
                JSONObject exact = unique(byLocalId, binding.getString("localId"));
                if (exact != null && binding.getString("identity").equals(key(exact, identity))) {
                    local = exact; proof = "binding";
                }
            }
            // An id of "0" never takes part in exact-id matching.
            if (local == null && !"0".equals(newRemoteId)) {
                local = unique(byLocalId, newRemoteId); if (local != null) proof = "exactRemoteId";
            }
            if (local == null && remoteKey.startsWith("rtx:")) {
                local = unique(byStableId, remoteKey); if (local != null) proof = "stableRemoteId";
            }
            if (local == null) {
                local = unique(byStale, identityKey); if (local != null) proof = "exactIdentity";
            }
            // A local row already claimed by an earlier remote row is not reused. The new row then
            // takes its remote id. A row without an id can only match by its own URL identity, so
            // an empty id is never marked as claimed.
            if (local != null && used.contains(text(local, "id"))) local = null;
            String id = local == null ? newRemoteId : text(local, "id");
            if (id.isEmpty()) id = newRemoteId;
            // Two output rows with the same id fail the call, for example when a server id equals
            // a local id kept by an earlier row.
            require(localIds.add(id), "SYNC_LOCAL_ID_COLLISION");
            if (local != null && !text(local, "id").isEmpty()) used.add(text(local, "id"));
            JSONObject out = new JSONObject(entry.getValue().toString());
            out.put("id", id);
            String name = text(out, "name").trim();
            // Blank names become "Perfil N", with N one-based; 0 becomes "Perfil 1".
            if (name.isEmpty()) name = "Perfil " + (position + 1);
            String unique = name; int suffix = 2;
            while (!names.add(unique.toLowerCase(Locale.US))) unique = name + " (" + suffix++ + ")";
            out.put("name", unique); rows.put(out);
            if (local != null) continuity.add(new Continuity(text(local, "url"), text(out, "url"),
                    key(local, identity), identityKey, id, newRemoteId, proof));
            // Every row gets a binding, including unmatched ones, so the next run can pair them by
            // binding first.
            newBindings.put(new JSONObject().put("remoteId", newRemoteId).put("localId", id)
                    .put("identity", identityKey));
            // The selection follows either the new identity or the matched row's old identity, so
            // a changed URL keeps it; a later match overrides an earlier one.
            if (identityKey.equals(selected) || (local != null && key(local, identity).equals(selected)))
                newActive = position;
            position++;
        }
        // With no match the old index is clamped into range: index 5 with 3 rows gives 2, a
        // negative index gives 0, and no rows gives 0 with an empty key.
        if (newActive < 0) newActive = Math.max(0, Math.min(activeIndex, rows.length() - 1));
        String active = rows.length() == 0 ? "" : key(rows.getJSONObject(newActive), identity);
        // macHash and installed are written to satisfy the check that reads the bindings on the
        // next call.
        return new Result(rows, new JSONObject().put("v", 1).put("macHash", macKey)
                .put("installed", installedAt).put("rows", newBindings), active, newActive, continuity);
    }
}
