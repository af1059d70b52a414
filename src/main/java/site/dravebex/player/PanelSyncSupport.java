/*
 * Synchronizes a server account response into the profiles stored in the "PREF" shared
 * preferences, and refuses to write whenever the stored state, install or direct-operation journal
 * moved underneath it. requestStarted records a Request per Activity, validateEnvelope checks the
 * response against that Request and leaves an Envelope, and beforePanel consumes the Envelope,
 * reconciles rows through PanelSyncModel and PanelSyncState, re-checks everything, commits and
 * hands off to the adapter bridge. Each handoff removes its map entry, so the three calls must run
 * in that order, once per response. captureRefreshGuard and refreshGuardUnchanged build and
 * re-check an opaque token over the same state, and authoritativeAuthenticationBase derives a
 * login base URL from a bound profile.
 */
package site.dravebex.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PanelSyncSupport {
    private static final String APP = "APP_INFO_MODEL";
    private static final String BINDINGS = "dravebex_panel_sync_v1";
    private static final String ACTIVE = "dravebex_active_profile_key";
    private static final String POSITION = "playlist_position";
    /**
     * Preference keys whose values make up the preimage compared before and after each step; a
     * change in any of them counts as a concurrent edit.
     */
    private static final String[] TOUCHED = {
        APP, BINDINGS, ACTIVE, POSITION, "dravebex_panel_state_aliases_v1",
        "dravebex_materialized_profile_key", "dravebex_previous_profile_key"
    };
    /**
     * Validated response per Activity, written by validateEnvelope and consumed by beforePanel;
     * WeakHashMap is not thread-safe, so every access is inside synchronized (ENVELOPES), and
     * entries go away once an Activity is collected.
     */
    private static final Map<Activity, Envelope> ENVELOPES = new WeakHashMap<>();
    /**
     * Snapshot per Activity taken by requestStarted and consumed, once, by validateEnvelope;
     * guarded the same way as ENVELOPES.
     */
    private static final Map<Activity, Request> REQUESTS = new WeakHashMap<>();

    /**
     * State captured when a request starts: firstSetup marks an unprepared MAC, invalid marks a
     * failed capture or a busy direct operation, preferences holds the preimage of TOUCHED keys
     * and journalStamp the Idle stamp at that moment.
     */
    private static final class Request {
        final boolean firstSetup, invalid;
        final String mac, journalStamp, selectedId;
        final long installed;
        final Map<String, Object> preferences;
        Request(
            boolean firstSetup, boolean invalid, String mac, long installed,
            Map<String, Object> preferences, String journalStamp
        ) {
            // Defaults selectedId to "" so Envelope.selectedId is never null and beforePanel can
            // test it with isEmpty.
            this(firstSetup, invalid, mac, installed, preferences, journalStamp, "");
        }
        Request(
            boolean firstSetup, boolean invalid, String mac, long installed,
            Map<String, Object> preferences, String journalStamp, String selectedId
        ) {
            this.firstSetup = firstSetup;
            this.invalid = invalid;
            this.mac = mac;
            this.installed = installed;
            this.preferences = preferences;
            this.journalStamp = journalStamp;
            this.selectedId = selectedId;
        }
    }

    /**
     * Outcome of validateEnvelope; when authoritative is false, account is the raw response and
     * beforePanel only forwards to the bridge without writing anything.
     */
    private static final class Envelope {
        final JSONObject account;
        final boolean authoritative;
        final String selectedId;
        Envelope(JSONObject account, boolean authoritative, String selectedId) {
            this.account = account;
            this.authoritative = authoritative;
            this.selectedId = selectedId;
        }
    }

    /**
     * Direct-operation status: active means the adapter's current operation is not finished,
     * pending means the published state holds a pending object, and stamp is "absent" or a hash of
     * the whole state text, so any state change alters it.
     */
    private static final class Idle {
        final boolean active, pending;
        final String stamp;
        Idle(boolean active, boolean pending, String stamp) {
            this.active = active;
            this.pending = pending;
            this.stamp = stamp;
        }
    }

    /**
     * Opaque token returned to callers; the owner is held weakly so the token does not keep the
     * Activity alive, and refreshGuardUnchanged matches it by identity.
     */
    private static final class RefreshGuard {
        final WeakReference<Activity> owner;
        final Request request;
        final JSONObject snapshot;
        RefreshGuard(Activity owner, Request request, JSONObject snapshot) {
            this.owner = new WeakReference<>(owner);
            this.request = request;
            this.snapshot = snapshot;
        }
    }

    private PanelSyncSupport() {}

    /**
     * Turns a failed check into an IOException whose message is the code string, so callers can
     * tell which rule failed.
     */
    private static void require(boolean condition, String code) throws IOException {
        if (!condition) throw new IOException(code);
    }

    private static Class<?> type(String name) throws Exception {
        return Class.forName(name);
    }

    /**
     * Invokes a public static method by class name; getMethod finds public members only, so
     * private targets go through hidden instead.
     */
    private static Object call(String owner, String method, Class<?>[] p, Object... a) throws Exception {
        return type(owner).getMethod(method, p).invoke(null, a);
    }

    /**
     * Invokes a private static method of AdapterAndroid; setAccessible is needed because
     * getDeclaredMethod returns non-public members that cannot otherwise be invoked.
     */
    private static Object hidden(String method, Class<?>[] p, Object... a) throws Exception {
        Method m = type("site.dravebex.player.AdapterAndroid").getDeclaredMethod(method, p);
        m.setAccessible(true);
        return m.invoke(null, a);
    }

    /**
     * Lowercase hex SHA-256 of the UTF-8 text, always 64 characters; for example byte 0xA3 gives v
     * = 163, so h[10] = 'a' and h[3] = '3'. The output matches the [a-f0-9]{64} identity pattern
     * checked later.
     */
    private static String sha(String text) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
        char[] h = "0123456789abcdef".toCharArray();
        char[] out = new char[d.length * 2];
        for (int i = 0; i < d.length; i++) {
            int v = d[i] & 255;
            out[i * 2] = h[v >>> 4];
            out[i * 2 + 1] = h[v & 15];
        }
        return new String(out);
    }

    private static boolean alive(Activity activity) throws Exception {
        if (activity == null || activity.isFinishing()) return false;
        try {
            // isDestroyed is looked up reflectively; when the platform lacks it, only isFinishing
            // decides.
            return !Boolean.TRUE.equals(Activity.class.getMethod("isDestroyed").invoke(activity));
        } catch (NoSuchMethodException ignored) {
            return true;
        }
    }

    /**
     * Normalizes a MAC with PanelCleanupEngine and requires PanelSyncModel to produce the same
     * string, so both normalization rules must stay identical or every caller fails with
     * SYNC_MAC_RULE_MISMATCH.
     */
    private static String normalize(String mac) throws Exception {
        String out = (String) call(
            "site.dravebex.player.PanelCleanupEngine", "normalizeMac",
            new Class<?>[] {String.class}, mac
        );
        require(out.equals(PanelSyncModel.normalizeMac(mac)), "SYNC_MAC_RULE_MISMATCH");
        return out;
    }

    public static String authoritativeAuthenticationBase(
        Activity activity, String url, String username, String password
    ) throws Exception {
        require(alive(activity), "SYNC_AUTH_OWNER_UNAVAILABLE");
        Context context = activity.getApplicationContext();
        SharedPreferences p = context.getSharedPreferences("PREF", Context.MODE_PRIVATE);
        String rawBindings = p.getString(BINDINGS, "");
        // No bindings means nothing to prove, so the caller gets null before any parsing.
        if (rawBindings.isEmpty()) return null;

        JSONObject wrapper = new JSONObject(rawBindings);
        String mac = normalize(p.getString("mac_address", ""));
        long installed = context.getPackageManager()
            .getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        // The version check runs before the device checks, so a wrong version throws even for
        // bindings from another device.
        require(wrapper.optInt("v", -1) == 1, "SYNC_AUTH_BINDINGS_INVALID");
        // Bindings written for a different MAC hash or install time are ignored with null rather
        // than treated as an error.
        if (mac.isEmpty() || installed <= 0L || !sha(mac).equals(wrapper.optString("macHash", ""))
            || wrapper.optLong("installed", -1L) != installed) return null;
        if (!Boolean.TRUE.equals(call(
            "site.dravebex.player.PanelInstallSupport", "isPrepared",
            new Class<?>[] {Context.class, String.class}, context, mac
        ))) return null;

        // The stored account must parse as JSON and belong to the current MAC before its rows are
        // trusted.
        JSONObject account = new JSONObject(p.getString(APP, ""));
        require(mac.equals(normalize(account.optString("mac_address", ""))), "SYNC_AUTH_ACCOUNT_SCOPE");
        JSONArray rows = account.optJSONArray("urls");
        JSONArray proof = wrapper.optJSONArray("rows");
        require(rows != null && proof != null, "SYNC_AUTH_BINDINGS_INVALID");

        // Indexes proof rows by localId; every localId must be non-empty and unique, every stable
        // remote key unique, and every identity a 64-character hex hash.
        Map<String, JSONObject> boundRows = new HashMap<>();
        Set<String> seenRemote = new HashSet<>();
        for (int i = 0; i < proof.length(); i++) {
            JSONObject row = proof.getJSONObject(i);
            String local = row.getString("localId");
            require(!local.isEmpty() && !boundRows.containsKey(local)
                && seenRemote.add(PanelSyncModel.stableRemoteKey(row.getString("remoteId")))
                && row.getString("identity").matches("[a-f0-9]{64}"), "SYNC_AUTH_BINDINGS_INVALID");
            boundRows.put(local, row);
        }

        // Candidates must match either the stored active identity or the identity of the requested
        // URL; both are compared below.
        String activeIdentity = p.getString(ACTIVE, "");
        String urlIdentity = (String) call(
            "site.dravebex.player.ProfileSupport", "identityUrl",
            new Class<?>[] {String.class}, url
        );
        Set<String> localIds = new HashSet<>();
        JSONObject active = null;
        JSONObject activeProof = null;
        // Local row ids must be unique; only rows that have a proof entry and match one of the two
        // identities count, and a second match throws SYNC_AUTH_AMBIGUOUS.
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String localId = row.getString("id");
            require(localIds.add(localId), "SYNC_AUTH_LOCAL_ID_DUPLICATE");
            JSONObject rowProof = boundRows.get(localId);
            if (rowProof == null) continue;
            String rowIdentity = (String) call(
                "site.dravebex.player.ProfileSupport", "identityUrl",
                new Class<?>[] {String.class}, row.getString("url")
            );
            if (!rowIdentity.equals(activeIdentity) && !rowIdentity.equals(urlIdentity)) continue;
            require(active == null, "SYNC_AUTH_AMBIGUOUS");
            // The identity recorded in the proof must equal the one computed from the row's
            // current URL.
            require(rowIdentity.equals(rowProof.getString("identity")), "SYNC_AUTH_BINDING_IDENTITY");
            active = row;
            activeProof = rowProof;
        }
        // With no match, any binding that still claims the active or requested identity means its
        // row vanished, which throws; otherwise the URL is simply not a bound profile and null is
        // returned.
        if (active == null) {
            for (JSONObject row : boundRows.values()) {
                require(!row.getString("identity").equals(urlIdentity)
                    && !row.getString("identity").equals(activeIdentity),
                    "SYNC_AUTH_BOUND_PROFILE_MISSING");
            }
            return null;
        }

        // Both the stored selection and the requested URL must resolve to the bound identity; a
        // match on only one of them throws SYNC_AUTH_SELECTION_CHANGED.
        String boundIdentity = activeProof.getString("identity");
        require(boundIdentity.equals(activeIdentity) && boundIdentity.equals(urlIdentity),
            "SYNC_AUTH_SELECTION_CHANGED");
        String materialized = p.getString("dravebex_materialized_profile_key", "");
        // An empty materialized key passes; a non-empty one must equal the bound identity.
        require(materialized.isEmpty() || materialized.equals(boundIdentity), "SYNC_AUTH_SESSION_CHANGED");
        URI stored = authUri(active.getString("url"));
        URI requested = authUri(url);
        require(authConnection(stored).equals(authConnection(requested)), "SYNC_AUTH_CONNECTION_CHANGED");
        Map<String, String> query = authQuery(stored);
        // Both credentials must be present in the stored query and equal the given values,
        // directly or after decoding.
        require(query.containsKey("username") && query.containsKey("password")
            && authCredential(query.get("username"), username)
            && authCredential(query.get("password"), password), "SYNC_AUTH_CREDENTIALS_CHANGED");
        String path = stored.getRawPath() == null ? "" : stored.getRawPath();
        // Only the two listed routes qualify; other paths throw SYNC_AUTH_XC_ROUTE_REQUIRED.
        require(path.endsWith("/get.php") || path.endsWith("/player_api.php"),
            "SYNC_AUTH_XC_ROUTE_REQUIRED");
        // The regex is anchored at the end, so only the final route segment is stripped.
        return stored.getScheme() + "://" + stored.getRawAuthority()
            + path.replaceAll("/(get|player_api)\\.php$", "");
    }

    /**
     * Exact match wins first; a null actual value fails; otherwise the decoded value is compared,
     * for example "p%40ss" matches "p@ss". URLDecoder also turns "+" into a space, and a malformed
     * escape returns false.
     */
    private static boolean authCredential(String expected, String actual) throws Exception {
        if (expected.equals(actual)) return true;
        if (actual == null) return false;
        // Also accept the percent-encoded form of the same value.
        try {
            return expected.equals(URLDecoder.decode(actual, "UTF-8"));
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Control characters are rejected across the whole untrimmed string before parsing. Only http
     * or https URLs with a host, no user info, no fragment and a port of -1 or 1 to 65535 pass.
     */
    private static URI authUri(String value) throws Exception {
        require(value != null && !value.trim().isEmpty(), "SYNC_AUTH_URL_INVALID");
        for (int i = 0; i < value.length(); i++) {
            require(!Character.isISOControl(value.charAt(i)), "SYNC_AUTH_URL_INVALID");
        }
        URI uri = new URI(value.trim());
        boolean supported = "http".equalsIgnoreCase(uri.getScheme())
            || "https".equalsIgnoreCase(uri.getScheme());
        require(supported && uri.getHost() != null && !uri.getHost().isEmpty()
            && uri.getRawUserInfo() == null && uri.getRawFragment() == null
            && uri.getPort() >= -1 && uri.getPort() != 0 && uri.getPort() <= 65535,
            "SYNC_AUTH_URL_INVALID");
        return uri;
    }

    /**
     * Decodes the raw query into a key-sorted map; a part without "=" gets "" and a repeated key
     * keeps its last value, so "a=1&b&a=3" gives {a=3, b=""}. A bad escape throws
     * IllegalArgumentException to the caller.
     */
    private static Map<String, String> authQuery(URI uri) throws Exception {
        Map<String, String> out = new TreeMap<>();
        String query = uri.getRawQuery();
        if (query == null) return out;
        for (String part : query.split("&")) {
            String[] pair = part.split("=", 2);
            out.put(URLDecoder.decode(pair[0], "UTF-8"),
                URLDecoder.decode(pair.length > 1 ? pair[1] : "", "UTF-8"));
        }
        return out;
    }

    /**
     * Builds a canonical string from the lowercased scheme and host, the port, the raw path and
     * the sorted decoded query pairs, so equal connections compare equal as strings.
     */
    private static String authConnection(URI uri) throws Exception {
        String scheme = uri.getScheme().toLowerCase(Locale.US);
        int port = uri.getPort();
        if (("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443))
            port = -1;
        JSONArray sorted = new JSONArray();
        for (Map.Entry<String, String> item : authQuery(uri).entrySet())
            sorted.put(new JSONArray().put(item.getKey()).put(item.getValue()));
        return new JSONArray()
            .put(scheme)
            .put(uri.getHost().toLowerCase(Locale.US))
            .put(port)
            .put(uri.getRawPath() == null ? "" : uri.getRawPath())
            .put(sorted)
            .toString();
    }

    /**
     * Builds a token over the current prepared, idle state and immediately checks it with
     * refreshGuardUnchanged, so a token is returned only if the state was already consistent at
     * capture time.
     */
    public static Object captureRefreshGuard(Activity activity) throws Exception {
        require(alive(activity), "SYNC_OWNER_UNAVAILABLE");
        Context context = activity.getApplicationContext();
        SharedPreferences p = context.getSharedPreferences("PREF", Context.MODE_PRIVATE);
        String mac = normalize(p.getString("mac_address", ""));
        require(!mac.isEmpty() && Boolean.TRUE.equals(call(
            "site.dravebex.player.PanelInstallSupport", "isPrepared",
            new Class<?>[] {Context.class, String.class}, context, mac
        )), "SYNC_PREPARATION_REQUIRED");
        // Called only for its checks; its result is not used, and any exception it raises aborts
        // the capture.
        hidden("requireDirectPreparation", new Class<?>[] {Context.class, String.class},
            context, mac);

        long installed = context.getPackageManager()
            .getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        require(installed > 0L, "SYNC_INSTALLATION_INVALID");
        Idle idle = idle(context, mac, installed);
        // A running or pending direct operation blocks the guard with SYNC_OPERATION_CHANGED.
        require(!idle.active && !idle.pending, "SYNC_OPERATION_CHANGED");

        // Types are checked against the raw preimage so a wrongly typed key fails here instead of
        // inside a typed getter.
        Map<String, Object> before = preimage(p);
        Object rawApp = before.get(APP);
        require(rawApp instanceof String, "SYNC_LOCAL_ACCOUNT_REQUIRED");
        JSONObject account = new JSONObject((String) rawApp);
        require(mac.equals(normalize(account.optString("mac_address", "")))
                && account.optJSONArray("urls") != null, "SYNC_LOCAL_ACCOUNT_INVALID");
        Object rawBindings = before.get(BINDINGS);
        require(rawBindings == null || rawBindings instanceof String, "SYNC_BINDINGS_INVALID");
        String bindingText = rawBindings == null ? "" : (String) rawBindings;
        Object active = before.get(ACTIVE);
        Object position = before.get(POSITION);
        require((active == null || active instanceof String)
                && (position == null || position instanceof Integer), "SYNC_SELECTION_INVALID");

        // Snapshot for callers: bindings become JSON null when absent, activeKey "" and position 0
        // when unset.
        JSONObject snapshot = new JSONObject()
            .put("account", account)
            .put("bindings", bindingText.isEmpty() ? JSONObject.NULL : new JSONObject(bindingText))
            .put("mac", mac)
            .put("macHash", sha(mac))
            .put("installed", installed)
            .put("activeKey", active == null ? "" : active)
            .put("position", position == null ? 0 : position);
        Request request = new Request(false, false, mac, installed, before, idle.stamp);
        RefreshGuard guard = new RefreshGuard(activity, request, snapshot);
        require(refreshGuardUnchanged(activity, guard), "SYNC_REFRESH_STATE_CHANGED");
        return guard;
    }

    /**
     * Rejects any object not produced by captureRefreshGuard.
     */
    public static JSONObject refreshGuardSnapshot(Object token) throws Exception {
        require(token instanceof RefreshGuard, "SYNC_REFRESH_GUARD_INVALID");
        // Return a copy so callers cannot alter the stored snapshot.
        return new JSONObject(((RefreshGuard) token).snapshot.toString());
    }

    /**
     * Returns false when the token, owner, install time, MAC, touched preferences, prepared flag
     * or journal stamp differ; exceptions from the reflected checks still propagate.
     */
    public static boolean refreshGuardUnchanged(Activity activity, Object token) throws Exception {
        if (!(token instanceof RefreshGuard) || !alive(activity)) return false;
        RefreshGuard guard = (RefreshGuard) token;
        // The guard only validates for the exact Activity instance that captured it.
        if (guard.owner.get() != activity) return false;
        Request request = guard.request;
        Context context = activity.getApplicationContext();
        SharedPreferences p = context.getSharedPreferences("PREF", Context.MODE_PRIVATE);
        long installed = context.getPackageManager()
            .getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        if (request.installed != installed
            || !request.mac.equals(normalize(p.getString("mac_address", "")))
            || !request.preferences.equals(preimage(p))) return false;
        if (!Boolean.TRUE.equals(call(
            "site.dravebex.player.PanelInstallSupport", "isPrepared",
            new Class<?>[] {Context.class, String.class}, context, request.mac
        ))) return false;
        hidden("requireDirectPreparation", new Class<?>[] {Context.class, String.class},
            context, request.mac);
        Idle idle = idle(context, request.mac, request.installed);
        // An equal stamp means the published direct state text hashes the same as at capture time.
        return !idle.active && !idle.pending && request.journalStamp.equals(idle.stamp);
    }

    /**
     * Activities whose next panel step should open the playlist selector; set by requestStarted,
     * possibly reset by beforePanel and consumed by showSelectorIfRequested.
     */
    private static final Map<Activity, Boolean> SELECTOR_ONLY = new WeakHashMap<>();

    /**
     * Never throws: any failure leaves the default invalid Request, which validateEnvelope later
     * rejects with SYNC_REQUEST_NOT_QUIESCENT unless the MAC turns out unprepared. A stale
     * selector flag is cleared first.
     */
    public static void requestStarted(Activity activity) {
        synchronized (SELECTOR_ONLY) {SELECTOR_ONLY.remove(activity);}
        Request request = new Request(false, true, "", 0L, null, "");
        try {
            require(alive(activity), "SYNC_OWNER_UNAVAILABLE");
            Context context = activity.getApplicationContext();
            SharedPreferences p = context.getSharedPreferences("PREF", Context.MODE_PRIVATE);
            String mac = normalize(p.getString("mac_address", ""));
            boolean prepared = !mac.isEmpty() && Boolean.TRUE.equals(call(
                "site.dravebex.player.PanelInstallSupport", "isPrepared",
                new Class<?>[] {Context.class, String.class}, context, mac
            ));
            // An unprepared MAC marks first setup, which makes validateEnvelope store a
            // non-authoritative envelope.
            if (!prepared) {
                request = new Request(true, false, mac, 0L, null, "");
            } else {
                long installed = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).firstInstallTime;
                Idle idle = idle(context, mac, installed);
                Intent intent = activity.getIntent();
                String selectedId = intent == null ? null
                    : intent.getStringExtra("dravebex_panel_refresh_selected_local_id");
                boolean selectorFlag = intent != null
                    && intent.getBooleanExtra("dravebex_panel_refresh_return_to_selector", false);
                // The request is marked invalid when a direct operation is running or pending, so
                // it cannot later validate a response.
                request = new Request(false, idle.active || idle.pending, mac, installed,
                    preimage(p), idle.stamp, selectedId == null ? "" : selectedId);
                // The selector route is armed only when the intent asks for it and no direct
                // operation is busy.
                if ((selectorFlag || (selectedId != null && !selectedId.isEmpty()))
                    && !idle.active && !idle.pending) {
                    synchronized (SELECTOR_ONLY) {SELECTOR_ONLY.put(activity, Boolean.TRUE);}
                }
            }
        } catch (Exception ignored) {}
        // Stored even on failure, replacing any earlier request for this Activity.
        synchronized (REQUESTS) {REQUESTS.put(activity, request);}
    }

    /**
     * Validates a response against the Request captured by requestStarted. The old envelope is
     * cleared first, so a failure here leaves none and beforePanel then throws
     * SYNC_VALIDATED_RESPONSE_REQUIRED; the Request is removed, so it can serve only one response.
     */
    public static void validateEnvelope(Activity activity, JSONObject response) throws Exception {
        synchronized (ENVELOPES) {ENVELOPES.remove(activity);}
        require(alive(activity), "SYNC_OWNER_UNAVAILABLE");
        Context context = activity.getApplicationContext();
        SharedPreferences p = context.getSharedPreferences("PREF", Context.MODE_PRIVATE);
        Request request;
        synchronized (REQUESTS) {request = REQUESTS.remove(activity);}
        String currentMac = normalize(p.getString("mac_address", ""));
        // With no stored MAC, the response's own MAC decides whether the device counts as
        // prepared.
        String mac = currentMac.isEmpty()
            ? normalize(response == null ? "" : response.optString("mac_address", "")) : currentMac;
        boolean prepared = !mac.isEmpty() && Boolean.TRUE.equals(call(
            "site.dravebex.player.PanelInstallSupport", "isPrepared",
            new Class<?>[] {Context.class, String.class}, context, mac
        ));
        // Unprepared or first-setup requests skip validation and pass the raw response through as
        // non-authoritative.
        if (!prepared || (request != null && request.firstSetup)) {
            synchronized (ENVELOPES) {ENVELOPES.put(activity, new Envelope(response, false, ""));}
            return;
        }
        require(request != null && !request.invalid, "SYNC_REQUEST_NOT_QUIESCENT");
        long installed = context.getPackageManager()
            .getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        // Install time, MAC and touched preferences must equal the values captured at request
        // start.
        require(request.installed == installed && request.mac.equals(mac)
            && request.preferences.equals(preimage(p)), "SYNC_REQUEST_STATE_CHANGED");
        Idle idle = idle(context, mac, installed);
        require(!idle.active && !idle.pending && request.journalStamp.equals(idle.stamp),
            "SYNC_REQUEST_OPERATION_CHANGED");
        // The model returns the validated account; the canonical snapshot is then invoked on it
        // for its checks, and its return value is not used.
        JSONObject account = PanelSyncModel.validateEnvelope(response, mac);
        Method snapshot = type("site.dravebex.player.PanelCanonicalApi")
            .getDeclaredMethod("snapshot", JSONObject.class, String.class);
        snapshot.setAccessible(true);
        snapshot.invoke(null, account, mac);
        synchronized (ENVELOPES) {
            ENVELOPES.put(activity, new Envelope(account, true, request.selectedId));
        }
    }

    /**
     * Reads the adapter's private current operation and the published direct state. For example,
     * with neither state file present and no temp file, it returns stamp "absent" and pending
     * false.
     */
    private static Idle idle(Context context, String mac, long installed) throws Exception {
        java.lang.reflect.Field f = type("site.dravebex.player.AdapterAndroid")
            .getDeclaredField("current");
        f.setAccessible(true);
        Object current = f.get(null);
        boolean active = false;
        if (current != null) {
            java.lang.reflect.Field finished = current.getClass().getDeclaredField("finished");
            finished.setAccessible(true);
            active = !finished.getBoolean(current);
        }
        java.io.File directory = (java.io.File) hidden(
            "stateDirectory", new Class<?>[] {Context.class}, context
        );
        // Either of the two numbered state files counts as published.
        boolean published = new java.io.File(directory, "direct-state-0.json").exists()
            || new java.io.File(directory, "direct-state-1.json").exists();
        if (!published) {
            // A temp file with no published state means an unfinished write, which throws rather
            // than reading as idle.
            require(!new java.io.File(directory, "direct-state.tmp").exists(),
                "SYNC_DIRECT_STATE_INCOMPLETE");
            return new Idle(active, false, "absent");
        }
        Object store = hidden("store", new Class<?>[] {Context.class}, context);
        JSONObject state = (JSONObject) store.getClass().getMethod("read").invoke(store);
        require(state.getLong("installed") == installed, "SYNC_DIRECT_INSTALLATION_MISMATCH");
        // A state without macHash is accepted; one with it must match this MAC.
        require(!state.has("macHash") || sha(mac).equals(state.getString("macHash")),
            "SYNC_DIRECT_MAC_MISMATCH");
        Object pending = state.opt("pending");
        require(pending == null || pending == JSONObject.NULL
            || pending instanceof JSONObject, "SYNC_DIRECT_PENDING_INVALID");
        // Only a JSON object counts as pending; a missing value or JSON null does not.
        return new Idle(active, pending instanceof JSONObject, sha(state.toString()));
    }

    /**
     * Copies only TOUCHED keys that exist, so an absent key differs from one set to a default
     * value when maps are compared.
     */
    private static Map<String, Object> preimage(SharedPreferences p) {
        Map<String, ?> all = p.getAll();
        Map<String, Object> out = new HashMap<>();
        for (String key : TOUCHED) if (all.containsKey(key)) out.put(key, all.get(key));
        return out;
    }

    /**
     * Writes a value with the editor method matching its type; null removes the key, a Set is
     * copied into a new HashSet, and any other type throws SYNC_PREFERENCE_TYPE_INVALID.
     */
    @SuppressWarnings("unchecked")
    private static void put(
        SharedPreferences.Editor e, String key, Object value
    ) throws Exception {
        if (value == null) e.remove(key);
        else if (value instanceof String) e.putString(key, (String) value);
        else if (value instanceof Integer) e.putInt(key, (Integer) value);
        else if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else if (value instanceof Long) e.putLong(key, (Long) value);
        else if (value instanceof Float) e.putFloat(key, (Float) value);
        else if (value instanceof Set) {
            e.putStringSet(key, new HashSet<>((Set<String>) value));
        } else {
            throw new IOException("SYNC_PREFERENCE_TYPE_INVALID");
        }
    }

    /**
     * Writes back the earlier value of each touched key; keys absent before get null from the map
     * and are removed. The commit result is not checked.
     */
    private static void restore(
        SharedPreferences p, Map<String, ?> before, Set<String> touched
    ) throws Exception {
        SharedPreferences.Editor e = p.edit();
        for (String key : touched) put(e, key, before.get(key));
        e.commit();
    }

    /**
     * Hands the model to the adapter's pending-edit entry point, which every beforePanel path ends
     * with.
     */
    private static void bridge(Activity a, Object model, String expectedMac) throws Exception {
        call("site.dravebex.player.AdapterAndroid", "beforePanelWithPendingEdit",
            new Class<?>[] {Activity.class, Object.class, String.class}, a, model, expectedMac);
    }

    /**
     * Uses Gson reflectively to parse text into the given class.
     */
    private static Object fromJson(Object gson, String text, Class<?> type) throws Exception {
        return gson.getClass().getMethod("fromJson", String.class, Class.class)
            .invoke(gson, text, type);
    }

    /**
     * Returns false only when no selector flag was set; once a flag is consumed it returns true
     * even if opening the selector failed, in which case StartupSupport.failed is called and its
     * own errors are ignored.
     */
    public static boolean showSelectorIfRequested(Activity activity, Object model) {
        synchronized (SELECTOR_ONLY) {
            // Removing the flag up front makes the route one-shot per flag.
            if (!Boolean.TRUE.equals(SELECTOR_ONLY.remove(activity))) return false;
        }
        try {
            require(alive(activity) && model != null, "SYNC_OWNER_UNAVAILABLE");
            Context context = activity.getApplicationContext();
            SharedPreferences p = context.getSharedPreferences("PREF", Context.MODE_PRIVATE);
            String mac = normalize(p.getString("mac_address", ""));
            require(!mac.isEmpty() && mac.equals(normalize(
                (String) model.getClass().getMethod("getMac_address").invoke(model)
            )), "SYNC_MODEL_MAC_MISMATCH");
            require(Boolean.TRUE.equals(call(
                "site.dravebex.player.PanelInstallSupport", "isPrepared",
                new Class<?>[] {Context.class, String.class}, context, mac
            )), "SYNC_PREPARATION_REQUIRED");
            // UI-only route; no stored data is changed here.
            Intent intent = new Intent();
            // Targets the selector activity by class name inside this app's package.
            intent.setClassName(activity.getPackageName(),
                "com.milerix.ultra.activities.ChangePlaylistActivity");
            intent.putExtra("is_home", false);
            activity.startActivity(intent);
            // Finishes the current activity so the selector replaces it.
            activity.finish();
        } catch (Exception error) {
            try {
                call("site.dravebex.player.StartupSupport", "failed", new Class<?>[] {Activity.class}, activity);
            } catch (Exception ignored) {}
        }
        return true;
    }

    /**
     * Consumes the envelope for this Activity; non-authoritative envelopes and unprepared MACs go
     * straight to the bridge with the original model and no writes. Otherwise it reconciles,
     * re-verifies every input and commits the new rows, bindings, selection and plan changes in
     * one editor.
     */
    public static void beforePanel(
        Activity activity, Object model, String expectedMac
    ) throws Exception {
        Envelope envelope;
        synchronized (ENVELOPES) {envelope = ENVELOPES.remove(activity);}
        require(envelope != null && alive(activity) && model != null, "SYNC_VALIDATED_RESPONSE_REQUIRED");
        if (!envelope.authoritative) {
            bridge(activity, model, expectedMac);
            return;
        }
        JSONObject account = envelope.account;
        Context context = activity.getApplicationContext();
        SharedPreferences p = context.getSharedPreferences("PREF", Context.MODE_PRIVATE);
        // The account, the model and any stored MAC must all name the same device.
        String mac = normalize(account.getString("mac_address"));
        String modelMac = normalize((String) model.getClass()
            .getMethod("getMac_address").invoke(model));
        require(mac.equals(modelMac), "SYNC_MODEL_MAC_MISMATCH");
        String currentMac = normalize(p.getString("mac_address", ""));
        require(currentMac.isEmpty() || mac.equals(currentMac), "SYNC_CURRENT_MAC_MISMATCH");

        boolean prepared = Boolean.TRUE.equals(call(
            "site.dravebex.player.PanelInstallSupport", "isPrepared",
            new Class<?>[] {Context.class, String.class}, context, mac
        ));
        if (!prepared) {
            bridge(activity, model, expectedMac);
            return;
        }
        long installed = context.getPackageManager()
            .getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        require(installed > 0, "SYNC_INSTALLATION_INVALID");
        Idle idle = idle(context, mac, installed);
        require(PanelSyncModel.shouldSynchronize(prepared, idle.active, idle.pending),
            "SYNC_OPERATION_CHANGED");
        // Check direct preparation again before writing.
        hidden("requireDirectPreparation", new Class<?>[] {Context.class, String.class},
            context, mac);

        // live holds TOUCHED keys and before holds every preference; both are compared again just
        // before the commit, and before is also the restore source.
        Map<String, Object> live = preimage(p);
        Map<String, Object> before = new HashMap<>(p.getAll());
        String appText = p.getString(APP, "");
        // With no stored account, oldRows stays empty, so selection lookups find nothing.
        JSONObject oldApp = appText.isEmpty() ? null : new JSONObject(appText);
        JSONArray oldRows = new JSONArray();
        if (oldApp != null) {
            require(mac.equals(normalize(oldApp.optString("mac_address", ""))), "SYNC_LOCAL_MAC_MISMATCH");
            oldRows = oldApp.optJSONArray("urls");
            require(oldRows != null, "SYNC_LOCAL_ROWS_INVALID");
        }
        String bindingText = p.getString(BINDINGS, "");
        JSONObject bindings = bindingText.isEmpty() ? null : new JSONObject(bindingText);
        String activeKey = p.getString(ACTIVE, "");
        int position = p.getInt(POSITION, 0);
        // Without a selected id the stored position is kept. With one, the last row whose id
        // matches wins, for example ids [a,b,b] and selectedId b give index 2 and count 2; no
        // match leaves the position and active key unchanged.
        int selectedIndex = position;
        int selectedCount = 0;
        if (!envelope.selectedId.isEmpty()) {
            for (int i = 0; i < oldRows.length(); i++) {
                if (envelope.selectedId.equals(oldRows.getJSONObject(i).optString("id", ""))) {
                    selectedIndex = i;
                    selectedCount++;
                    activeKey = (String) call(
                        "site.dravebex.player.ProfileSupport", "identityUrl",
                        new Class<?>[] {String.class}, oldRows.getJSONObject(i).getString("url")
                    );
                }
            }
            position = selectedIndex;
        }

        // Reconciles stored rows against the server rows, using the prior bindings, MAC hash,
        // install time and selection.
        JSONArray serverUrls = account.getJSONArray("urls");
        PanelSyncModel.Result result = PanelSyncModel.reconcile(
            oldRows, serverUrls, bindings, sha(mac), installed, activeKey, position,
            new PanelSyncModel.Identity() {
                @Override public String of(String url) throws Exception {
                    return (String) call(
                        "site.dravebex.player.ProfileSupport", "identityUrl",
                        new Class<?>[] {String.class}, url
                    );
                }
            }
        );

        // A prior plan from the separate import preferences feeds the new plan and, when present,
        // is projected below.
        SharedPreferences state = context.getSharedPreferences("dravebex_open60002_import", Context.MODE_PRIVATE);
        String planText = state.getString("plan", "");
        JSONObject priorPlan = planText.isEmpty() ? null : new JSONObject(planText);
        PanelSyncState.Plan plan = PanelSyncState.plan(
            before, oldRows, result, bindings, priorPlan, sha(mac), installed,
            new PanelSyncModel.Identity() {
                @Override public String of(String url) throws Exception {
                    return (String) call(
                        "site.dravebex.player.ProfileSupport", "identityUrl",
                        new Class<?>[] {String.class}, url
                    );
                }
            },
            new PanelSyncState.Rewrite() {
                @Override public String of(
                    String value, String oldUrl, String newUrl
                ) throws Exception {
                    return (String) call(
                        "site.dravebex.player.PanelStateProjection", "rewriteOwnedUrl",
                        new Class<?>[] {String.class, String.class, String.class},
                        value, oldUrl, newUrl
                    );
                }
            }
        );
        if (priorPlan != null) {
            call("site.dravebex.player.PanelStateProjection", "project",
                new Class<?>[] {JSONObject.class, JSONObject.class, JSONObject.class,
                    JSONArray.class, String.class, long.class},
                priorPlan, plan.aliases, result.bindings, result.rows, sha(mac), installed);
        }

        // Rebuild the model from the server account with the reconciled rows.
        JSONObject appObject = new JSONObject(account.toString());
        // The account is copied through its text, so replacing urls does not alter the envelope's
        // object.
        appObject.put("urls", result.rows);
        // Round-trips through the model class; the row count check catches rows the model fails to
        // keep.
        Object gson = type("com.google.gson.Gson").getConstructor().newInstance();
        Object updated = fromJson(gson, appObject.toString(), model.getClass());
        require(updated != null, "SYNC_MODEL_INVALID");
        String app = (String) gson.getClass()
            .getMethod("toJson", Object.class).invoke(gson, updated);
        require(new JSONObject(app).getJSONArray("urls").length() == result.rows.length(),
            "SYNC_MODEL_ROWS_CHANGED");

        // Last check before writing: the Activity, all preferences, the plan text, the journal
        // stamp and preparation must be unchanged, otherwise it throws and nothing is written.
        require(alive(activity) && live.equals(preimage(p))
            && before.equals(p.getAll()) && planText.equals(state.getString("plan", "")),
            "SYNC_PREFERENCE_CHANGED");
        Idle after = idle(context, mac, installed);
        require(!after.active && !after.pending && idle.stamp.equals(after.stamp),
            "SYNC_OPERATION_CHANGED");
        require(Boolean.TRUE.equals(call(
            "site.dravebex.player.PanelInstallSupport", "isPrepared",
            new Class<?>[] {Context.class, String.class}, context, mac
        )), "SYNC_PREPARATION_CHANGED");

        // The four core keys override any plan change with the same key; an empty activeKey
        // becomes null, which removes the stored key.
        Map<String, Object> values = new HashMap<>(plan.changes);
        values.put(APP, app);
        values.put(BINDINGS, result.bindings.toString());
        values.put(POSITION, result.position);
        values.put(ACTIVE, result.activeKey.isEmpty() ? null : result.activeKey);
        SharedPreferences.Editor editor = p.edit();
        for (Map.Entry<String, Object> entry : values.entrySet()) put(editor, entry.getKey(), entry.getValue());
        boolean committed;
        // A throwing commit restores earlier values and rethrows; a false commit restores them and
        // fails with SYNC_PERSIST_FAILED.
        try {
            committed = editor.commit();
        } catch (Throwable exception) {
            restore(p, before, values.keySet());
            throw exception;
        }
        if (!committed) restore(p, before, values.keySet());
        require(committed, "SYNC_PERSIST_FAILED");
        // Counts rows with the selected id after reconciliation to decide whether the selector
        // route stays armed.
        if (!envelope.selectedId.isEmpty()) {
            int afterCount = 0;
            for (int i = 0; i < result.rows.length(); i++) {
                if (envelope.selectedId.equals(result.rows.getJSONObject(i).optString("id", ""))) {
                    afterCount++;
                }
            }
            synchronized (SELECTOR_ONLY) {
                // Keep the selector route unless the selected row exists exactly once before and after.
                if (selectedCount == 1 && afterCount == 1) SELECTOR_ONLY.remove(activity);
                else SELECTOR_ONLY.put(activity, Boolean.TRUE);
            }
        }
        // Bridges with the rebuilt model, not the original one.
        bridge(activity, updated, expectedMac);
    }
}
