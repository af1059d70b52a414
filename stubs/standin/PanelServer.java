package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the device panel (panel-host.example and panel.example), which cannot be had here.
 * HTTPS on 127.0.0.1:443 with the certificate the build makes (target/panel-standin.p12). It keeps
 * the playlists per MAC in a JSON data file ({"next_id": n, "macs": {mac: [rows]}, "providers":
 * [{"name", "url"}]}) and speaks the app's wire encoding (com.milerix.ultra.utils.Security: JSON,
 * Base64, in "data"): POST /api/Getappuser.php lists the requesting device's rows,
 * POST /api/delete_playlist.php deletes one row, GET /api/savedata.php and /api/savedatacode.php
 * create one; GET /api/providers.php answers the provider list as a plain JSON array.
 * Run: java -cp target/classes standin.PanelServer [data file] [keystore].
 */
public final class PanelServer {
    public static final char[] PASSWORD = "standin".toCharArray();
    private final File data;
    private final HttpsServer server;

    private PanelServer(File data, HttpsServer server) {
        this.data = data;
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        File data = new File(args.length > 0 ? args[0] : "target/panel-data.json");
        File keystore = new File(args.length > 1 ? args[1] : "target/panel-standin.p12");
        start(data, keystore, 443);
        System.out.println("panel stand-in on https://127.0.0.1:443, data " + data);
    }

    /**
     * Waits up to 60 s for the port, in case another run still holds it.
     */
    public static PanelServer start(File data, File keystore, int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = null;
        for (int i = 0; server == null; i++) {
            try {
                server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (BindException busy) {
                if (i >= 120) throw busy;
                Thread.sleep(500);
            }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        final PanelServer panel = new PanelServer(data, server);
        server.createContext("/api/", exchange -> {
            try {
                panel.handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "{\"status\":false}");
            }
        });
        server.start();
        return panel;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        JSONObject store = load();
        JSONObject macs = store.getJSONObject("macs");
        if (path.equals("/api/Getappuser.php") || path.equals("/api/delete_playlist.php")) {
            JSONObject request = new JSONObject(new String(Base64.getMimeDecoder().decode(
                    new JSONObject(read(exchange)).getString("data")), StandardCharsets.UTF_8));
            String mac = request.getString("mac_address").trim().toLowerCase();
            JSONArray rows = macs.optJSONArray(mac);
            if (rows == null) rows = new JSONArray();
            if (path.equals("/api/delete_playlist.php")) {
                JSONArray kept = new JSONArray();
                for (int i = 0; i < rows.length(); i++) {
                    if (!rows.getJSONObject(i).getString("id").equals(request.getString("playlist_id"))) kept.put(rows.get(i));
                }
                macs.put(mac, kept);
                save(store);
                send(exchange, 200, "{\"status\":true}");
                return;
            }
            JSONObject account = new JSONObject().put("success", true).put("mac_registered", true)
                    .put("mac_address", mac).put("urls", rows);
            String encoded = Base64.getEncoder().encodeToString(account.toString().getBytes(StandardCharsets.UTF_8));
            send(exchange, 200, new JSONObject().put("data", encoded).toString());
        } else if (path.equals("/api/savedata.php") || path.equals("/api/savedatacode.php")) {
            Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
            String mac = q.get("mac_address").trim().toLowerCase();
            int id = store.optInt("next_id", 1);
            JSONObject row = new JSONObject().put("id", String.valueOf(id)).put("name", q.get("pname"))
                    .put("url", q.get("dns") + "/get.php?username=" + q.get("username") + "&password="
                            + q.get("password") + "&output=ts&type=m3u_plus");
            JSONArray rows = macs.optJSONArray(mac);
            macs.put(mac, (rows == null ? new JSONArray() : rows).put(row));
            store.put("next_id", id + 1);
            save(store);
            send(exchange, 200, "{\"status\":true,\"id\":\"" + id + "\"}");
        } else if (path.equals("/api/providers.php")) {
            JSONArray providers = store.optJSONArray("providers");
            send(exchange, 200, (providers == null ? new JSONArray() : providers).toString());
        } else {
            send(exchange, 404, "{\"status\":false}");
        }
    }

    private JSONObject load() throws Exception {
        if (!data.exists()) return new JSONObject().put("next_id", 1).put("macs", new JSONObject());
        JSONObject store = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        if (!store.has("macs")) store.put("macs", new JSONObject());
        return store;
    }

    private void save(JSONObject store) throws Exception {
        File parent = data.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        Files.write(data.toPath(), store.toString(1).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return out;
    }

    private static String read(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
