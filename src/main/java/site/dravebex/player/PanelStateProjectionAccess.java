/*
 * Reads the alias store, binding store, app info and MAC from the PREF preferences, builds the
 * projected panel view with PanelStateProjection, and caches it together with the inputs it came
 * from. view returns raw itself when no alias store is saved, and inverse maps a section write
 * made against the view back to the stored form. Both methods lock the class, so the shared cache
 * is read and replaced under one monitor. Each re-reads the preferences after its work and fails
 * with STATE_PROJECTION_CHANGED if they moved.
 */
package site.dravebex.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Android reader for the pure panel-state projection. */
public final class PanelStateProjectionAccess {
    private PanelStateProjectionAccess() {}

    private static final String ALIASES =
        "dravebex_panel_state_aliases_v1";
    private static final String BINDINGS = "dravebex_panel_sync_v1";
    private static final String APP = "APP_INFO_MODEL";

    /**
     * Snapshot of one projection: the preference strings as read, their parsed forms, the MAC hash
     * and install time, and the resulting view and revision.
     */
    private static final class Cache {
        final JSONObject raw;
        final String aliasText;
        final String bindingText;
        final String appText;
        final String mac;
        final long installed;
        final JSONObject aliases;
        final JSONObject bindings;
        final JSONArray rows;
        final String macHash;
        final JSONObject view;
        final String revision;

        Cache(Context context, JSONObject raw, String aliasText,
                String bindingText, String appText, String mac) throws Exception {
            this.raw = raw;
            this.aliasText = aliasText;
            this.bindingText = bindingText;
            this.appText = appText;
            this.mac = mac;
            PackageInfo info = context.getPackageManager().getPackageInfo(
                context.getPackageName(), 0);
            // The package's first install time is the scope value that both stores must carry.
            installed = info.firstInstallTime;
            aliases = new JSONObject(aliasText);
            bindings = new JSONObject(bindingText);
            JSONObject app = new JSONObject(appText);
            rows = app.getJSONArray("urls");
            // Accept colon, dash or plain hex MACs matching the app info MAC.
            String compact = mac.trim().toLowerCase(Locale.US);
            // The colon and dash forms take 5 to 16 byte pairs, and plain hex takes 10 to 32
            // digits of even length. Separators are not removed, so the hash covers the string
            // exactly as trimmed and lowercased.
            boolean colon = compact.matches("[0-9a-f]{2}(?::[0-9a-f]{2}){4,15}");
            boolean dash = compact.matches("[0-9a-f]{2}(?:-[0-9a-f]{2}){4,15}");
            boolean compactHex = compact.matches("[0-9a-f]{10,32}")
                && compact.length() % 2 == 0;
            if (!(colon || dash || compactHex)
                    || !compact.equals(app.getString("mac_address").trim()
                        .toLowerCase(Locale.US))) {
                throw new IllegalStateException("STATE_CONTEXT_SCOPE");
            }
            // The lowercase hex SHA-256 of that MAC string is the 64-character macHash the stores
            // are checked against.
            StringBuilder digest = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256")
                    .digest(compact.getBytes("UTF-8"))) {
                digest.append(String.format(Locale.US, "%02x",
                    b & 0xff));
            }
            macHash = digest.toString();
            view = PanelStateProjection.project(raw, aliases, bindings, rows,
                macHash, installed);
            revision = PanelStateProjection.revision(raw, aliases, bindings, rows,
                macHash, installed);
        }

        boolean same(JSONObject root, String aliasValue, String bindingValue,
                String appValue, String macValue) {
            // raw is matched by reference, so an equal but distinct JSON object rebuilds the
            // cache.
            return raw == root && aliasText.equals(aliasValue)
                && bindingText.equals(bindingValue)
                && appText.equals(appValue) && mac.equals(macValue);
        }
    }

    private static Cache cache;

    /**
     * STATE_ codes pass through unchanged. Any other message, including JSON parse errors or a
     * null message, becomes STATE_PROJECTION_INVALID.
     */
    private static IllegalStateException controlled(Exception e) {
        String message = e.getMessage();
        return new IllegalStateException(message != null
            && message.matches("STATE_[A-Z0-9_]{1,80}")
            ? message : "STATE_PROJECTION_INVALID");
    }

    /** Returns the raw object when no alias exists; otherwise returns a stable view. */
    public static synchronized JSONObject view(Context context, JSONObject raw) {
        if (raw == null) return null;
        try {
            SharedPreferences prefs = context.getSharedPreferences("PREF",
                Context.MODE_PRIVATE);
            String aliases = prefs.getString(ALIASES, "");
            // An empty alias preference drops the cache and serves raw without projection.
            if (aliases.isEmpty()) {
                cache = null;
                return raw;
            }
            String bindings = prefs.getString(BINDINGS, "");
            String app = prefs.getString(APP, "");
            String mac = prefs.getString("mac_address", "");
            if (cache != null && cache.same(raw, aliases, bindings, app, mac)) {
                return cache.view;
            }

            Cache next = new Cache(context, raw, aliases, bindings, app, mac);
            // Fail if any stored input changed while the view was being built.
            if (!aliases.equals(prefs.getString(ALIASES, ""))
                    || !bindings.equals(prefs.getString(BINDINGS, ""))
                    || !app.equals(prefs.getString(APP, ""))
                    || !mac.equals(prefs.getString("mac_address", ""))) {
                throw new IllegalStateException("STATE_PROJECTION_CHANGED");
            }
            cache = next;
            return next.view;
        } catch (Exception e) {
            throw controlled(e);
        }
    }

    public static synchronized JSONObject inverse(Context context, JSONObject viewRoot,
            String section, JSONObject value) {
        try {
            JSONObject current = view(context, viewRoot);
            // view returned raw itself, so no alias exists and the write needs no mapping.
            if (current == viewRoot) return value;
            // The view call just set cache, so capturing it keeps inversion on the same stores
            // that produced current.
            Cache captured = cache;
            SharedPreferences prefs = context.getSharedPreferences("PREF",
                Context.MODE_PRIVATE);
            String activeProfile = prefs.getString("dravebex_active_profile_key", "");
            JSONObject out = PanelStateProjection.inverseSection(section, value,
                activeProfile,
                viewRoot, captured.aliases, captured.bindings, captured.rows,
                captured.macHash, captured.installed);
            // A second view call returns the same cached object only if no preference changed. A
            // rebuilt view, or a switched active profile, rejects the write.
            if (view(context, viewRoot) != current
                    || !activeProfile.equals(prefs.getString(
                        "dravebex_active_profile_key", ""))) {
                throw new IllegalStateException("STATE_PROJECTION_CHANGED");
            }
            return out;
        } catch (Exception e) {
            throw controlled(e);
        }
    }
}
