/*
 * Checks a panel save URL from an AsyncTask run by the login activity, records the result, and
 * later runs the save through AdapterAndroid.nativeCreate instead of the task's own request.
 * attach must run first. It walks from the owner object to the login activity, checks the URL
 * against the stored MAC, relabels the fields and stores a Captured entry keyed by the task. fetch
 * takes that entry out and runs the create through LoginWatchdog.fetchPrepared, calling
 * Captured.check again just before. Any failure in either step cancels the task, and fetch then
 * returns an empty string.
 */
package site.dravebex.player;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.widget.EditText;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public final class DirectPanelLegacyBridge {
    private static final String LOGIN = "com.renvavo.niceibo.activity.aaaaaaaaaaLogin";
    /**
     * Weak keys let an entry go once its task is collected, and the synchronized wrapper
     * serializes the puts from attach and the removes from fetch.
     */
    private static final Map<AsyncTask<?, ?, ?>, Captured> TASKS = Collections.synchronizedMap(new WeakHashMap<AsyncTask<?, ?, ?>, Captured>());

    private DirectPanelLegacyBridge() {
    }

    // Follows enclosing-instance references (up to three levels) until the login activity is reached.
    private static Activity owner(Object owner) throws Exception {
        // Follows at most three links. An Activity of any other class fails at once instead of
        // being followed further.
        for (int i = 0; owner != null && i < 3; i++) {
            if (owner instanceof Activity) {
                if (!LOGIN.equals(owner.getClass().getName())) throw new IOException("NATIVE_OWNER_INVALID");
                return (Activity) owner;
            }
            Field self = LoginWatchdog.outerLink(owner.getClass());
            self.setAccessible(true);
            owner = self.get(owner);
        }
        throw new IOException("NATIVE_OWNER_INVALID");
    }

    static JSONObject parse(String url, String mac) throws Exception {
        // Spaces are encoded before parsing because java.net.URI rejects a raw space.
        if (url == null || url.length() > 16384 || url.matches("(?s).*[\\x00-\\x1f\\x7f].*")) throw new IOException("NATIVE_ROUTE_INVALID");
        URI uri = new URI(url.replace(" ", "%20"));
        String path = uri.getRawPath();
        // The port must be absent (-1) or 443, and neither user info nor a fragment is allowed.
        if (!"https".equals(uri.getScheme()) || !"panel.example".equals(uri.getHost())
                || uri.getPort() != -1 && uri.getPort() != 443 || uri.getRawUserInfo() != null
                || uri.getRawFragment() != null || !"/api/savedata.php".equals(path) && !"/api/savedatacode.php".equals(path)) {
            throw new IOException("NATIVE_ROUTE_INVALID");
        }
        Map<String, String> query = DirectPanelProtocol.query(uri);
        // Set equality demands exactly these five keys in any order, so one extra or missing key
        // fails. The MACs are compared only after both are normalized.
        if (!query.keySet().equals(new LinkedHashSet<String>(Arrays.asList("mac_address", "username", "password", "dns", "pname")))
                || !DirectPanelTransport.normalizeMac(mac).equals(DirectPanelTransport.normalizeMac(query.get("mac_address")))) {
            throw new IOException("NATIVE_FIELDS_INVALID");
        }
        JSONObject fields = AdapterEditModel.fields(query.get("pname"), query.get("dns"), query.get("username"), query.get("password"));
        // The route follows the path, so /api/savedatacode.php gives "savedatacode".
        return new JSONObject().put("fields", fields).put("route", "/api/savedata.php".equals(path) ? "savedata" : "savedatacode");
    }

    public static void attach(AsyncTask<?, ?, ?> task, Object owner, String url) {
        Activity activity = null;
        try {
            if (task.isCancelled()) return;
            activity = owner(owner);
            JSONObject parsed = parse(url, activity.getSharedPreferences("PREF", Context.MODE_PRIVATE).getString("mac_address", ""));
            JSONObject fields = parsed.getJSONObject("fields");
            if ("savedata".equals(parsed.getString("route"))) {
                // Only the savedata route compares the screen's inputs. A missing public field
                // throws, and the catch below cancels the task.
                String[][] credentials = new String[][]{{"editText1", "username"}, {"editText2", "password"}};
                for (String[] pair : credentials) {
                    Object field = activity.getClass().getField(pair[0]).get(activity);
                    if (!(field instanceof EditText) || !((EditText) field).getText().toString().equals(fields.getString(pair[1]))) {
                        throw new IOException("NATIVE_CREDENTIAL_CHANGED");
                    }
                }
            }
            String provider = fields.getString("provider");
            String generated = fields.getString("name");
            String name = (String) Class.forName("site.dravebex.player.LoginWatchdog").getMethod("correctProviderLabel", Activity.class, String.class, String.class)
                    .invoke(null, activity, generated, provider);
            String user = fields.getString("username").trim();
            // The label uses the trimmed name, so name "Panel" with username " bob " gives "Panel
            // (bob)", while the untrimmed username is still sent. A blank username leaves the name
            // alone.
            JSONObject labeled = AdapterEditModel.fields(user.length() > 0 ? name + " (" + user + ")" : name, provider, fields.getString("username"), fields.getString("password"));
            Captured captured = new Captured(activity, task, labeled, parsed.getString("route"));
            // Checking before storing means a task that is already cancelled, or whose activity is
            // finishing, is never recorded.
            captured.check();
            TASKS.put(task, captured);
        } catch (Exception ignored) {
            task.cancel(true);
            if (activity != null) AdapterAndroid.nativeFailure(activity);
        }
    }

    public static String fetch(AsyncTask<?, ?, ?> task, String original) {
        // Removing the entry lets each one be used once. A second fetch for the same task finds
        // nothing and cancels it.
        final Captured captured = TASKS.remove(task);
        if (captured == null) {
            task.cancel(true);
            return "";
        }
        try {
            Callable<String> operation = new Callable<String>() {
                @Override public String call() throws Exception {
                    // Checked again here because time has passed since attach and the deadline may
                    // have expired.
                    captured.check();
                    return AdapterAndroid.nativeCreate(captured.owner.get(), captured.fields, captured.route, captured);
                }
            };
            return (String) Class.forName("site.dravebex.player.LoginWatchdog").getMethod("fetchPrepared", AsyncTask.class, Callable.class)
                    .invoke(null, task, operation);
        } catch (Exception failure) {
            Throwable cause = failure;
            task.cancel(true);
            while (cause instanceof InvocationTargetException && cause.getCause() != null) cause = cause.getCause();
            String code = cause.getMessage();
            Activity activity = captured.owner.get();
            // These two codes still cancel the task and return an empty string, but they skip the
            // failure report.
            if (activity != null && !"OPERATION_PENDING_RECOVERY".equals(code) && !"OPERATION_NO_NEW_ACK".equals(code)) {
                AdapterAndroid.nativeFailure(activity);
            }
            return "";
        }
    }

    private static final class Captured implements DirectPanelProtocol.Control {
        /**
         * Forty-five seconds from construction, on a clock that ignores wall-clock changes.
         */
        final long deadline = SystemClock.elapsedRealtime() + 45000L;
        /**
         * Weak references keep a pending entry from holding the activity or task in memory.
         */
        final WeakReference<Activity> owner;
        final WeakReference<AsyncTask<?, ?, ?>> task;
        final JSONObject fields;
        final String route;

        Captured(Activity owner, AsyncTask<?, ?, ?> task, JSONObject fields, String route) {
            this.owner = new WeakReference<Activity>(owner);
            this.task = new WeakReference<AsyncTask<?, ?, ?>>(task);
            this.fields = fields;
            this.route = route;
        }

        @Override public void check() throws Exception {
            Activity owner = this.owner.get();
            AsyncTask<?, ?, ?> task = this.task.get();
            if (owner == null || owner.isFinishing() || task == null || task.isCancelled()
                    || Thread.currentThread().isInterrupted() || SystemClock.elapsedRealtime() >= deadline) {
                throw new IOException("CANCELLED");
            }
            try {
                // isDestroyed is looked up by reflection. Where the method does not exist, this
                // test is skipped.
                if (Boolean.TRUE.equals(Activity.class.getMethod("isDestroyed").invoke(owner))) throw new IOException("CANCELLED");
            } catch (NoSuchMethodException ignored) {
            }
            try {
                Class.forName("site.dravebex.player.LoginWatchdog").getMethod("checkPrepared", AsyncTask.class).invoke(null, task);
            } catch (InvocationTargetException error) {
                Throwable cause = error.getCause();
                // Rethrows the real exception so its message code reaches fetch. A cause that is
                // not an Exception becomes CANCELLED.
                if (cause instanceof Exception) throw (Exception) cause;
                throw new IOException("CANCELLED");
            }
        }
    }
}
