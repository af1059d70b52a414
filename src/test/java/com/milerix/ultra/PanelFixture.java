/*
 * A JUnit rule that prepares the device state the start tests rely on and runs a panel server on
 * port 443 over a JSON data file in a temporary folder. before() backdates the first install,
 * stores the MAC preference, writes an empty row list and starts the server; after() stops the
 * server and deletes the folder. Tests change what the panel holds with setRows and read back what
 * the server left with rows, which is how deleted and kept rows are checked. stop and start can
 * also be called in the middle of a test to make the panel unreachable and then reachable again.
 */
package com.milerix.ultra;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.PanelServer;

/**
 * The start and login tests' device (installed long ago, MAC) and the panel stand-in on
 * 127.0.0.1:443 with its data file: the rows the panel holds for this device and, if given, its
 * provider list.
 */
public class PanelFixture extends ExternalResource {
    /**
     * Serves both as the key for this device's rows in the data file and as the mac_address
     * preference, so the app and the file agree.
     */
    public static final String MAC = "0a:1b:2c:3d:4e:5f";
    private final TemporaryFolder folder = new TemporaryFolder();
    /** The provider list's names and addresses, in pairs. */
    private final String[] providers;
    /**
     * This file is handed to the server when it starts, and setRows and rows write and read it
     * directly.
     */
    private File data;
    private PanelServer server;

    /**
     * With no arguments, setRows writes no providers key at all.
     */
    public PanelFixture(String... providers) {
        this.providers = providers;
    }

    @Override
    protected void before() throws Throwable {
        Context context = RuntimeEnvironment.getApplication();
        // A fixed first-install time far in the past makes the app see an old install, not a fresh
        // one.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .firstInstallTime = 1700000000000L;
        context.getSharedPreferences("PREF", Context.MODE_PRIVATE).edit().putString("mac_address", MAC).commit();
        folder.create();
        data = folder.newFile("panel.json");
        // Called with no rows, this leaves an empty list under MAC, so the server starts holding
        // nothing for this device.
        setRows();
        start();
    }

    @Override
    protected void after() {
        stop();
        folder.delete();
    }

    public void start() throws Exception {
        server = PanelServer.start(data, new File("target/panel-standin.p12"), 443);
    }

    public void stop() {
        // The null check and the reset let stop run twice, once from a test and once from after(),
        // without error.
        if (server != null) server.stop();
        server = null;
    }

    /**
     * The row's name is P plus the id, and its url carries username u plus the id with password p;
     * for id 9 that gives name P9 and username u9.
     */
    public static JSONObject row(String id, String dns) throws Exception {
        return new JSONObject().put("id", id).put("name", "P" + id)
                .put("url", dns + "/get.php?username=u" + id + "&password=p&output=ts&type=m3u_plus");
    }

    /** Replaces this device's rows in the data file. */
    public void setRows(JSONObject... rows) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject r : rows) list.put(r);
        // Rewrites the whole file with next_id set to 100 and only this device under macs, so
        // whatever the server had written before is lost.
        JSONObject store = new JSONObject().put("next_id", 100).put("macs", new JSONObject().put(MAC, list));
        if (providers.length > 0) {
            JSONArray named = new JSONArray();
            // Reads the pairs two at a time: providers[i] is the name and providers[i + 1] is the
            // url.
            for (int i = 0; i < providers.length; i += 2) named.put(new JSONObject().put("name", providers[i]).put("url", providers[i + 1]));
            store.put("providers", named);
        }
        Files.write(data.toPath(), store.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** This device's rows as the panel now holds them. */
    public JSONArray rows() throws Exception {
        // Rereads the file on every call, so it shows what the server has since written; it throws
        // if the MAC key is gone.
        return new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8))
                .getJSONObject("macs").getJSONArray(MAC);
    }
}
