/*
 * Runs one remote profile change (upsert, delete or edit) against a device's panel list as a
 * crash-tolerant state machine kept in the store's "pending" record. stageDirect records a
 * PREPARED request, operationStep sends it and moves it to UNCERTAIN, and reconcile re-reads the
 * panel list until the change shows and the phase becomes CONFIRMED. For a confirmed edit, a local
 * plan can then be pinned, and localApplied clears the record. Only one operation can be pending
 * at a time. Each step re-reads and saves the whole store state, so a restart resumes from the
 * last saved phase.
 */
package site.dravebex.player;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DirectPanelProtocol {
    /**
     * The panel as seen here: read returns the whole list response, create sends a new row on a
     * route and returns its acknowledgement text, and edit and delete target a row by its remote
     * id.
     */
    public interface Remote { JSONObject read() throws Exception; String create(String route, JSONObject fields) throws Exception; void edit(String id, JSONObject fields) throws Exception; void delete(String id) throws Exception; }
    /**
     * Called before most store or remote steps, so any exception it throws stops the operation at
     * that point.
     */
    public interface Control { void check() throws Exception; }
    private final DirectPanelStore store; private final Remote remote; private final Control control;
    public DirectPanelProtocol(DirectPanelStore store, Remote remote, Control control) { this.store = store; this.remote = remote; this.control = control; }
    private static IOException invalid(String message) { return new IOException(message); }
    private static JSONObject copy(JSONObject value) throws Exception { return new JSONObject(value.toString()); }
    /**
     * Identity of a request: the SHA of its canonical JSON text, so equal requests give equal
     * identities whatever their key order.
     */
    private static String digest(final JSONObject value) throws Exception { return DirectPanelStore.sha(AdapterEditModel.canonical(value).getBytes("UTF-8")); }
    private static JSONObject request(final String action, final String profileKey, final JSONObject fields) throws Exception {
        // Only the three known actions are accepted, with a 64-character lowercase hex profile
        // key.
        if (!Arrays.asList("upsert", "delete", "edit").contains(action) || profileKey == null || !profileKey.matches("[0-9a-f]{64}")) throw invalid("OPERATION_INVALID");
        JSONObject out = new JSONObject().put("action", action).put("profileKey", profileKey);
        // Delete requests carry no fields, so for a delete the fields argument is never read and
        // may be null.
        if (!"delete".equals(action)) out.put("fields", AdapterEditModel.fields(fields.getString("name"), fields.getString("provider"), fields.getString("username"), fields.getString("password")));
        return out;
    }
    /**
     * Returns a copy, so callers cannot change stored state by editing the result; null when
     * nothing is pending.
     */
    public JSONObject pending() throws Exception { JSONObject value = store.read().optJSONObject("pending"); return value == null ? null : copy(value); }
    public boolean pendingMatches(String action, String profileKey, JSONObject fields) throws Exception {
        control.check(); JSONObject pending = pending();
        // True only when the stored operation was staged from an identical action, key and fields,
        // whatever its phase.
        return pending != null && digest(request(action, profileKey, fields)).equals(pending.getString("identity"));
    }
    public void discardPrepared(String operationId, String reason) throws Exception {
        control.check(); JSONObject state = store.read(); JSONObject pending = state.optJSONObject("pending");
        // Discarding is allowed only in PREPARED with the same requestId; once the phase is
        // UNCERTAIN the request may already have reached the panel.
        if (pending == null || !"PREPARED".equals(pending.getString("phase")) || !operationId.equals(pending.getJSONObject("request").getString("requestId"))) throw invalid("OPERATION_MAY_HAVE_BEEN_SENT");
        // Reason must be 1 to 64 uppercase letters or underscores, e.g. "PROFILE_CONFLICT".
        if (!reason.matches("[A-Z_]{1,64}")) throw invalid("OPERATION_REASON_INVALID");
        // Keeps the discarded id and reason as lastUnsent and frees the slot for a new operation.
        state.put("lastUnsent", new JSONObject().put("requestId", operationId).put("reason", reason)); state.remove("pending"); store.save(state);
    }
    /**
     * Always throws: discardPrepared removes the operation, then the reason itself is thrown.
     */
    private void rejectPrepared(JSONObject pending, String reason) throws Exception { discardPrepared(pending.getJSONObject("request").getString("requestId"), reason); throw invalid(reason); }
    public JSONObject stageDirect(String action, String key, JSONObject fields, JSONObject candidate, String route) throws Exception {
        // A 64-hex device hash must already be stored; readRows later checks the panel's reply
        // against it.
        control.check(); JSONObject state = store.read(); if (!state.optString("macHash").matches("[0-9a-f]{64}")) throw invalid("DEVICE_IDENTITY_MISMATCH");
        JSONObject request = request(action, key, fields); String identity = digest(request); JSONObject current = state.optJSONObject("pending");
        // Restaging an identical request returns the existing record unchanged, ignoring this
        // call's candidate and route; a different request fails while one is pending.
        if (current != null) { if (!identity.equals(current.getString("identity"))) throw invalid("OPERATION_BUSY"); return copy(current); }
        if (!"savedata".equals(route) && !"savedatacode".equals(route)) throw invalid("CREATE_ROUTE_INVALID");
        // The random requestId is added after the identity digest, so it does not affect the
        // identity.
        request.put("requestId", store.hexRandom(16)); JSONObject pending = new JSONObject().put("request", request).put("identity", identity).put("candidate", copy(candidate)).put("route", route).put("phase", "PREPARED");
        state.put("pending", pending); store.save(state); return copy(pending);
    }
    private JSONArray readRows() throws Exception {
        // The store is read after the remote call, and control is checked between them, so the
        // device hash used is the current one.
        control.check(); JSONObject response = remote.read(); control.check(); JSONObject state = store.read(); String mac = state.optString("macHash");
        String responseMac = response.optString("mac_address", "").trim().toLowerCase(Locale.US);
        // The reply's MAC is trimmed and lowercased before hashing, so " AA:BB " and "aa:bb" give
        // the same hash.
        if (responseMac.length() == 0 || !DirectPanelStore.sha(responseMac.getBytes("UTF-8")).equals(mac)) throw invalid("REMOTE_DEVICE_MISMATCH");
        // A missing list or one over 10000 rows counts as incomplete rather than empty.
        JSONArray rows = response.optJSONArray("urls"); if (rows == null || rows.length() > 10000) throw invalid("REMOTE_LIST_INCOMPLETE");
        // Any sign of pagination means the list is not the full set of rows.
        for (String field : new String[] { "next", "next_page", "next_page_url", "cursor", "next_cursor" }) { Object value = response.opt(field); if (value != null && value != JSONObject.NULL && !"".equals(String.valueOf(value)) && !"0".equals(String.valueOf(value))) throw invalid("REMOTE_LIST_INCOMPLETE"); }
        // A has_more of false, "false" or 0 is accepted; any other non-null value rejects the
        // list.
        for (String field : new String[] { "has_more", "hasMore" }) { if (response.has(field) && !response.isNull(field) && !"false".equalsIgnoreCase(String.valueOf(response.opt(field))) && !"0".equals(String.valueOf(response.opt(field)))) throw invalid("REMOTE_LIST_INCOMPLETE"); }
        // A total that disagrees with the row count (e.g. total 12 with 10 rows), or one that is
        // not a number, rejects the list.
        for (String field : new String[] { "total", "total_count", "total_playlists" }) { if (response.has(field) && !response.isNull(field) && response.optLong(field, -1L) != rows.length()) throw invalid("REMOTE_LIST_INCOMPLETE"); }
        // Each row needs a unique valid id and string url and name; a per-row MAC, if given, must
        // equal the reply's MAC.
        Set<String> ids = new HashSet<String>(); for (int i = 0; i < rows.length(); i ++) { JSONObject row = rows.getJSONObject(i); if (!ids.add(id(row)) || !(row.opt("url") instanceof String) || !(row.opt("name") instanceof String)) throw invalid("REMOTE_ROW_INVALID"); if (row.has("mac_address") && !responseMac.equals(row.optString("mac_address").trim().toLowerCase(Locale.US))) throw invalid("REMOTE_DEVICE_MISMATCH"); }
        return rows;
    }
    private static String id(JSONObject row) throws Exception {
        // Numeric ids are turned into text, so id 42 becomes "42"; other types, such as booleans,
        // are rejected.
        Object value = row.opt("id"); String id = String.valueOf(value); if ((!(value instanceof String) && !(value instanceof Number)) || !validId(id)) throw invalid("REMOTE_ID_INVALID"); return id;
    }
    /**
     * Valid ids are 1 to 1024 characters with no ISO control characters.
     */
    static boolean validId(final String id) { if (id == null || id.length() < 1 || id.length() > 1024) return false; for (int i = 0; i < id.length(); i++) if (Character.isISOControl(id.charAt(i))) return false; return true; }
    private static JSONObject byKey(JSONArray rows, String profileKey) throws Exception {
        // Matches rows by the identity derived from their url; two rows with the same identity
        // throw PROFILE_CONFLICT instead of picking one.
        JSONObject found = null; for (int i = 0; i < rows.length(); i ++) { JSONObject row = rows.getJSONObject(i); if (profileKey.equals(AdapterEditModel.legacyIdentity(row.getString("url")))) { if (found != null) throw invalid("PROFILE_CONFLICT"); found = row; } } return found;
    }
    private static JSONObject byId(JSONArray rows, String id) throws Exception {
        JSONObject found = null; for (int i = 0; i < rows.length(); i ++) { JSONObject row = rows.getJSONObject(i); if (id.equals(id(row))) { if (found != null) throw invalid("PROFILE_CONFLICT"); found = row; } } return found;
    }
    /**
     * Checks a row against requested fields: the name must match exactly or with the marker that
     * fits its protection flag, and provider, username and password parsed from the url must be
     * equal.
     */
    static boolean matchesFields(final JSONObject row, final JSONObject fields) throws Exception {
        if (row == null) return false; String name = fields.getString("name"); String actual = row.optString("name"); String protect = String.valueOf(row.opt("is_protected"));
        // The panel may append a lock marker to the name depending on the protection flag.
        if (!(name.equals(actual) || ("1".equals(protect) && (name + " \ud83d\udddd\ufe0f").equals(actual)) || ("0".equals(protect) && (name + " \ud83d\udd10").equals(actual)))) return false;
        // A url that cannot be parsed counts as no match, not as an error.
        JSONObject parsed; try { parsed = AdapterEditModel.parseXc(row.getString("url")); } catch (Exception e) { return false; }
        for (String field : new String[] { "provider", "username", "password" }) if (!fields.getString(field).equals(parsed.getString(field))) return false; return true;
    }
    private static boolean protectedRow(final JSONObject row) { return "1".equals(String.valueOf(row.opt("is_protected"))); }
    /**
     * Mutates the pending object, which belongs to state, so saving state persists the new phase.
     */
    private void confirm(JSONObject state, JSONObject pending, String remoteId) throws Exception { if (remoteId != null) pending.put("remoteId", remoteId); pending.put("phase", "CONFIRMED"); store.save(state); }
    private JSONObject prepareDispatch() throws Exception {
        // Only a PREPARED operation is checked against the panel; any later phase is returned
        // as-is, unsaved.
        JSONObject state = store.read(); JSONObject pending = state.optJSONObject("pending"); if (pending == null) throw invalid("OPERATION_MISSING"); if (!"PREPARED".equals(pending.getString("phase"))) return pending;
        JSONObject request = pending.getJSONObject("request"); String action = request.getString("action"); String key = request.getString("profileKey"); JSONArray rows = readRows(); JSONObject match; try { match = byKey(rows, key); } catch (IOException e) { rejectPrepared(pending, "PROFILE_CONFLICT"); throw e; }
        // The profile already exists: equal fields confirm it with that row's id without sending
        // anything, while different fields reject the operation.
        if ("upsert".equals(action) && match != null) { if (!matchesFields(match, request.getJSONObject("fields"))) rejectPrepared(pending, "PROFILE_CONFLICT"); confirm(state, pending, id(match)); return pending; }
        // Deleting a profile the panel no longer has confirms at once.
        if ("delete".equals(action) && match == null) { confirm(state, pending, null); return pending; }
        if ("edit".equals(action) && match == null) rejectPrepared(pending, "EDIT_REMOTE_TARGET_MISSING");
        if (match != null) {
            // Protected rows cannot be edited; remoteBefore keeps the row as it was, which
            // reconcile later checks.
            if ("edit".equals(action) && protectedRow(match)) rejectPrepared(pending, "PROFILE_CONFLICT");
            pending.put("remoteId", id(match)); pending.put("remoteBefore", copy(match));
        }
        // The edit's new key must be free or held by the row being edited itself.
        if ("edit".equals(action)) { String newKey = pending.getJSONObject("candidate").getString("newKey"); JSONObject conflict; try { conflict = byKey(rows, newKey); } catch (IOException e) { rejectPrepared(pending, "PROFILE_CONFLICT"); throw e; } if (conflict != null && !id(conflict).equals(id(match))) rejectPrepared(pending, "PROFILE_CONFLICT"); }
        // The pre-send row list and the UNCERTAIN phase are saved before any request goes out, so
        // a crash after sending still leads to reconciliation rather than a resend.
        pending.put("before", new JSONArray(rows.toString())); pending.put("phase", "UNCERTAIN"); store.save(state); return pending;
    }
    // Only a RequestNotSentException rolls the phase back to PREPARED, and only while the stored
    // operation is still this UNCERTAIN request; the failure is then the one to throw.
    private IOException notSent(JSONObject uncertain, RequestNotSentException failure) throws Exception {
        // If another operation took over in the meantime, OPERATION_CHANGED is returned in place
        // of the send failure.
        JSONObject state = store.read(); JSONObject current = state.getJSONObject("pending"); if ("UNCERTAIN".equals(current.getString("phase")) && current.getJSONObject("request").getString("requestId").equals(uncertain.getJSONObject("request").getString("requestId"))) { current.put("phase", "PREPARED"); current.remove("before"); store.save(state); return failure; } return invalid("OPERATION_CHANGED");
    }
    public String dispatchCreateOnce() throws Exception {
        // Sends at most once: only a PREPARED operation passes.
        control.check(); JSONObject pending = pending(); if (pending == null) throw invalid("OPERATION_MISSING"); if (!"PREPARED".equals(pending.getString("phase"))) throw invalid("OPERATION_ALREADY_DISPATCHED");
        // OPERATION_NO_NEW_ACK means prepareDispatch confirmed an existing matching row, so there
        // was nothing to create.
        JSONObject uncertain = prepareDispatch(); if (!"UNCERTAIN".equals(uncertain.getString("phase"))) throw invalid("OPERATION_NO_NEW_ACK"); if (!"upsert".equals(uncertain.getJSONObject("request").getString("action"))) throw invalid("ACTION_INVALID");
        // Any failure but a RequestNotSentException (notSent) leaves it UNCERTAIN, because the
        // create may have reached the panel.
        String ack; try { ack = remote.create(uncertain.getString("route"), uncertain.getJSONObject("request").getJSONObject("fields")); } catch (RequestNotSentException failure) { throw notSent(uncertain, failure); }
        // Only a hash of the acknowledgement is stored, and only if the same requestId is still
        // pending.
        control.check(); JSONObject state = store.read(); JSONObject current = state.getJSONObject("pending"); if (!current.getJSONObject("request").getString("requestId").equals(uncertain.getJSONObject("request").getString("requestId"))) throw invalid("OPERATION_CHANGED"); current.put("ackSha256", DirectPanelStore.sha(ack.getBytes("UTF-8"))); store.save(state); return ack;
    }
    /**
     * Advances the pending operation one step and returns "CONFIRMED" or "PENDING"; an operation
     * already UNCERTAIN is only reconciled, never sent again.
     */
    public String operationStep() throws Exception {
        control.check(); JSONObject pending = pending(); if (pending == null) throw invalid("OPERATION_MISSING"); if ("CONFIRMED".equals(pending.getString("phase"))) return "CONFIRMED";
        String action = pending.getJSONObject("request").getString("action"); if ("PREPARED".equals(pending.getString("phase"))) {
            if ("upsert".equals(action)) {
                // A create that was confirmed without sending is expected here; reconcile then
                // reports it CONFIRMED.
                try { dispatchCreateOnce(); } catch (IOException failure) { if (!"OPERATION_NO_NEW_ACK".equals(failure.getMessage())) throw failure; }
            } else {
                // As for a create, a request not sent goes back to PREPARED (notSent), so it can be
                // sent again or discarded.
                JSONObject uncertain = prepareDispatch(); if ("UNCERTAIN".equals(uncertain.getString("phase"))) { try { if ("delete".equals(action)) remote.delete(uncertain.getString("remoteId")); else remote.edit(uncertain.getString("remoteId"), uncertain.getJSONObject("request").getJSONObject("fields")); } catch (RequestNotSentException failure) { throw notSent(uncertain, failure); } }
            }
        }
        // Reconciles directly after sending, so a change the panel has already applied is
        // confirmed within the same step.
        return reconcile();
    }
    /**
     * Decides from a fresh list whether the sent change is visible: "PENDING" means not yet, a
     * conflict throws, and a match confirms and saves.
     */
    private String reconcile() throws Exception {
        control.check(); JSONObject state = store.read(); JSONObject pending = state.getJSONObject("pending"); if ("CONFIRMED".equals(pending.getString("phase"))) return "CONFIRMED";
        if (!"UNCERTAIN".equals(pending.getString("phase"))) throw invalid("OPERATION_PHASE_INVALID");
        JSONObject request = pending.getJSONObject("request"); String action = request.getString("action"); String key = request.getString("profileKey"); JSONArray rows = readRows(); JSONObject match = null;
        // For a create, the matching row's id must not be in the pre-send list; a row that was
        // there already is not the one just created.
        if ("upsert".equals(action)) { match = byKey(rows, key); if (match == null) return "PENDING"; if (!matchesFields(match, request.getJSONObject("fields"))) throw invalid("PROFILE_CONFLICT"); if (byId(pending.getJSONArray("before"), id(match)) != null) throw invalid("PROFILE_CONFLICT"); }
        else if ("delete".equals(action)) { if (byId(rows, pending.getString("remoteId")) != null) return "PENDING"; if (byKey(rows, key) != null) throw invalid("PROFILE_CONFLICT"); }
        else { String newKey = pending.getJSONObject("candidate").getString("newKey"); match = byKey(rows, newKey); if (match == null || !matchesFields(match, request.getJSONObject("fields"))) return "PENDING"; if (!String.valueOf(pending.getJSONObject("remoteBefore").opt("is_protected")).equals(String.valueOf(match.opt("is_protected")))) throw invalid("PROFILE_CONFLICT"); if (!newKey.equals(key) && byKey(rows, key) != null) throw invalid("PROFILE_CONFLICT"); }
        // Deletes confirm with no remote id; creates and edits record the id of the matching row.
        confirm(state, pending, match == null ? null : id(match)); return "CONFIRMED";
    }
    /**
     * Only a confirmed edit has a local plan; null until one is pinned.
     */
    public JSONObject editLocalPlan() throws Exception { JSONObject pending = pending(); if (pending == null || !"edit".equals(pending.getJSONObject("request").getString("action")) || !"CONFIRMED".equals(pending.getString("phase"))) throw invalid("EDIT_NOT_CONFIRMED"); JSONObject plan = pending.optJSONObject("localEditPlan"); return plan == null ? null : copy(plan); }
    public void pinEditLocalPlan(JSONObject modelPlan) throws Exception {
        // Pinning is write-once: an equal plan (compared by canonical JSON) is a no-op, and a
        // different one throws.
        control.check(); JSONObject state = store.read(); JSONObject pending = state.getJSONObject("pending"); if (editLocalPlan() != null) { JSONObject existingPlan = pending.optJSONObject("localEditPlan"); if (!AdapterEditModel.canonical(existingPlan).equals(AdapterEditModel.canonical(modelPlan))) throw invalid("EDIT_LOCAL_PLAN_CHANGED"); return; }
        pending.put("localEditPlan", copy(modelPlan)); store.save(state);
    }
    /**
     * The requestId must match the confirmed operation; it is kept as lastApplied and the pending
     * slot is freed.
     */
    public void localApplied(final String operationId) throws Exception { JSONObject state = store.read(); JSONObject pending = state.optJSONObject("pending"); if (pending == null || !"CONFIRMED".equals(pending.getString("phase")) || !operationId.equals(pending.getJSONObject("request").getString("requestId"))) throw invalid("LOCAL_COMMIT_UNCONFIRMED"); state.put("lastApplied", operationId); state.remove("pending"); store.save(state); }
    public static void verifyLocalCommit(final boolean profileBegan, final String profileKey, final String activeKey, final String localId, final String url, final String savedId, final String savedUrl) throws Exception {
        // All conditions must hold at once: the profile was begun, the active key is the
        // profile's, and the saved id and url equal the local ones.
        if (!profileBegan || !profileKey.equals(activeKey) || !localId.equals(savedId) || !url.equals(savedUrl)) throw invalid("LOCAL_COMMIT_UNCONFIRMED");
    }
    /**
     * The only failure that makes notSent move an UNCERTAIN request back to PREPARED.
     */
    static final class RequestNotSentException extends IOException { RequestNotSentException(Throwable cause) { super("REQUEST_NOT_SENT", cause); } }
    static Map<String, String> query(final URI uri) throws Exception {
        Map<String, String> result = new LinkedHashMap<String, String>(); String raw = uri.getRawQuery(); if (raw == null) return result;
        // Keys and values are decoded as form data, so "+" becomes a space; "a&b=x" gives a="" and
        // b="x", "a=1&a=2" throws, and an empty query gives one empty key with an empty value.
        for (String pair : raw.split("&")) { int separator = pair.indexOf('='); String key = URLDecoder.decode(separator < 0 ? pair : pair.substring(0, separator), "UTF-8"); if (result.containsKey(key)) throw invalid("DUPLICATE_QUERY_KEY"); result.put(key, URLDecoder.decode(separator < 0 ? "" : pair.substring(separator + 1), "UTF-8")); }
        return result;
    }
}
