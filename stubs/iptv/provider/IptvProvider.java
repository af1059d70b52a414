/*
 * Serves one account's catalogue from a JSON file over HTTP on loopback, checking the credentials
 * in the query or in the stream path; unlike a live panel, every stream is one short fixed file
 * that ends, as noted in media().
 */
package iptv.provider;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for an IPTV provider (an Xtream Codes panel), which cannot be had here: a small HTTP
 * server on 127.0.0.1 serving the account and catalogue of data/catalog.json and the placeholder
 * media beside it.
 * - player_api.php?username&password[&action=get_live_categories|get_vod_categories|
 *   get_series_categories|get_live_streams|get_vod_streams|get_series|get_series_info|get_short_epg]
 *   [&category_id][&series_id][&stream_id]; wrong credentials give user_info with auth 0. The short
 *   EPG lists the stream's programmes from the catalogue's "epg" (by epg_channel_id), or none.
 * - get.php?username&password&type=m3u_plus&output=ts|m3u8: an #EXTM3U playlist of the same data.
 * - /live/u/p/id.ts or .m3u8, /movie/u/p/id.ext, /series/u/p/id.ext: a 1-second solid-colour
 *   clip (sample.ts, or a one-segment HLS playlist of it; sample.mp4 with Range support), or the
 *   stream's own file data/id.ext when there is one.
 * Run: java -cp target/classes iptv.provider.IptvProvider [port] [data dir]
 */
public class IptvProvider {
    private static final Pattern STREAM = Pattern.compile("/(live|movie|series)/([^/]+)/([^/]+)/([^/.]+)\\.(\\w+)");

    private final File data;
    private final JsonObject catalog;
    private HttpServer server;

    public IptvProvider(File data) throws IOException {
        this.data = data;
        this.catalog = JsonParser.parseString(read("catalog.json")).getAsJsonObject();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : "stubs/iptv/provider/data");
        IptvProvider provider = new IptvProvider(data);
        provider.start(port);
        System.out.println("IPTV provider stand-in on " + provider.baseUrl() + " (user "
                + provider.account("username") + ", password " + provider.account("password") + ")");
    }

    /** Port 0 picks a free port; see getPort(). */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException error) {
                send(exchange, 500, "text/plain", String.valueOf(error).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        boolean valid = account("username").equals(query.get("username"))
                && account("password").equals(query.get("password"));
        if ("/player_api.php".equals(path)) {
            String json = valid ? api(query) : "{\"user_info\":{\"auth\":0}}";
            send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        } else if ("/get.php".equals(path)) {
            if (!valid) {
                send(exchange, 401, "text/plain", new byte[0]);
            } else {
                String extension = "m3u8".equals(query.get("output")) ? "m3u8" : "ts";
                send(exchange, 200, "audio/x-mpegurl", playlist(extension).getBytes(StandardCharsets.UTF_8));
            }
        } else {
            Matcher stream = STREAM.matcher(path);
            if (!stream.matches()) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else if (!account("username").equals(stream.group(2)) || !account("password").equals(stream.group(3))) {
                send(exchange, 401, "text/plain", new byte[0]);
            } else if (!exists(stream.group(1), stream.group(4))) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else {
                media(exchange, stream.group(4), stream.group(5));
            }
        }
    }

    private String api(Map<String, String> query) {
        String action = query.get("action");
        String category = query.get("category_id");
        if (action == null || action.isEmpty()) {
            JsonObject user = catalog.getAsJsonObject("account").deepCopy();
            user.addProperty("auth", 1);
            JsonObject server = new JsonObject();
            server.addProperty("url", "127.0.0.1");
            server.addProperty("port", String.valueOf(getPort()));
            server.addProperty("server_protocol", "http");
            server.addProperty("timezone", "UTC");
            server.addProperty("timestamp_now", System.currentTimeMillis() / 1000L);
            JsonObject root = new JsonObject();
            root.add("user_info", user);
            root.add("server_info", server);
            return root.toString();
        }
        switch (action) {
            case "get_live_categories":
                return catalog.get("live_categories").toString();
            case "get_vod_categories":
                return catalog.get("vod_categories").toString();
            case "get_series_categories":
                return catalog.get("series_categories").toString();
            case "get_live_streams":
                return inCategory("live_streams", category).toString();
            case "get_vod_streams":
                return inCategory("vod_streams", category).toString();
            case "get_series":
                return inCategory("series", category).toString();
            case "get_short_epg":
                // Every programme of the channel is listed and no limit parameter is read, unlike
                // Xtream Codes panels, which return only as many entries as limit asks.
                return shortEpg(String.valueOf(query.get("stream_id")));
            case "get_series_info":
                JsonElement info = catalog.getAsJsonObject("series_info").get(String.valueOf(query.get("series_id")));
                return info == null ? "[]" : info.toString();
            default:
                return "[]";
        }
    }

    /**
     * The live stream's programmes: those of its epg_channel_id in the catalogue's "epg" (times UTC),
     * with title and description Base64-encoded as a provider sends them.
     */
    private String shortEpg(String streamId) {
        JsonArray listings = new JsonArray();
        for (JsonElement item : catalog.getAsJsonArray("live_streams")) {
            String channel = text(item.getAsJsonObject(), "epg_channel_id");
            JsonElement programmes = catalog.getAsJsonObject("epg").get(channel);
            if (!streamId.equals(text(item.getAsJsonObject(), "stream_id")) || programmes == null) {
                continue;
            }
            for (JsonElement element : programmes.getAsJsonArray()) {
                JsonObject programme = element.getAsJsonObject();
                JsonObject listing = new JsonObject();
                listing.addProperty("epg_id", streamId);
                listing.addProperty("channel_id", channel);
                listing.addProperty("title", base64(text(programme, "title")));
                listing.addProperty("description", base64(text(programme, "description")));
                listing.addProperty("start", text(programme, "start"));
                listing.addProperty("end", text(programme, "end"));
                listing.addProperty("start_timestamp", String.valueOf(epochSecond(text(programme, "start"))));
                listing.addProperty("stop_timestamp", String.valueOf(epochSecond(text(programme, "end"))));
                listings.add(listing);
            }
        }
        JsonObject root = new JsonObject();
        root.add("epg_listings", listings);
        return root.toString();
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static long epochSecond(String time) {
        return LocalDateTime.parse(time.replace(' ', 'T')).toEpochSecond(ZoneOffset.UTC);
    }

    private JsonArray inCategory(String list, String category) {
        JsonArray all = catalog.getAsJsonArray(list);
        if (category == null || category.isEmpty()) {
            return all;
        }
        JsonArray kept = new JsonArray();
        for (JsonElement item : all) {
            if (category.equals(item.getAsJsonObject().get("category_id").getAsString())) {
                kept.add(item);
            }
        }
        return kept;
    }

    /** The M3U of get.php: live channels, then movies, then every series episode. */
    private String playlist(String liveExtension) {
        String user = account("username");
        String password = account("password");
        StringBuilder out = new StringBuilder("#EXTM3U\n");
        for (JsonElement item : catalog.getAsJsonArray("live_streams")) {
            JsonObject channel = item.getAsJsonObject();
            entry(out, text(channel, "epg_channel_id"), text(channel, "name"), text(channel, "stream_icon"),
                    categoryName("live_categories", text(channel, "category_id")),
                    "/live/" + user + "/" + password + "/" + text(channel, "stream_id") + "." + liveExtension);
        }
        for (JsonElement item : catalog.getAsJsonArray("vod_streams")) {
            JsonObject movie = item.getAsJsonObject();
            entry(out, "", text(movie, "name"), text(movie, "stream_icon"),
                    categoryName("vod_categories", text(movie, "category_id")),
                    "/movie/" + user + "/" + password + "/" + text(movie, "stream_id") + "."
                            + text(movie, "container_extension"));
        }
        for (JsonElement item : catalog.getAsJsonArray("series")) {
            JsonObject series = item.getAsJsonObject();
            JsonObject info = catalog.getAsJsonObject("series_info").getAsJsonObject(text(series, "series_id"));
            if (info == null) {
                continue;
            }
            for (Map.Entry<String, JsonElement> season : info.getAsJsonObject("episodes").entrySet()) {
                for (JsonElement element : season.getValue().getAsJsonArray()) {
                    JsonObject episode = element.getAsJsonObject();
                    entry(out, "", text(episode, "title"), text(series, "cover"),
                            categoryName("series_categories", text(series, "category_id")),
                            "/series/" + user + "/" + password + "/" + text(episode, "id") + "."
                                    + text(episode, "container_extension"));
                }
            }
        }
        return out.toString();
    }

    private void entry(StringBuilder out, String id, String name, String logo, String group, String path) {
        out.append("#EXTINF:-1 tvg-id=\"").append(id).append("\" tvg-name=\"").append(name)
                .append("\" tvg-logo=\"").append(logo).append("\" group-title=\"").append(group).append("\",")
                .append(name).append('\n').append(baseUrl()).append(path).append('\n');
    }

    private String categoryName(String list, String id) {
        for (JsonElement item : catalog.getAsJsonArray(list)) {
            if (id.equals(text(item.getAsJsonObject(), "category_id"))) {
                return text(item.getAsJsonObject(), "category_name");
            }
        }
        return "";
    }

    private boolean exists(String kind, String id) {
        if ("series".equals(kind)) {
            for (Map.Entry<String, JsonElement> series : catalog.getAsJsonObject("series_info").entrySet()) {
                for (Map.Entry<String, JsonElement> season
                        : series.getValue().getAsJsonObject().getAsJsonObject("episodes").entrySet()) {
                    for (JsonElement episode : season.getValue().getAsJsonArray()) {
                        if (id.equals(text(episode.getAsJsonObject(), "id"))) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        for (JsonElement item : catalog.getAsJsonArray("live".equals(kind) ? "live_streams" : "vod_streams")) {
            if (id.equals(text(item.getAsJsonObject(), "stream_id"))) {
                return true;
            }
        }
        return false;
    }

    private void media(HttpExchange exchange, String id, String extension) throws IOException {
        if ("m3u8".equals(extension)) {
            // Unlike a live HLS playlist, which has no EXT-X-ENDLIST and keeps adding segments,
            // this one ends after its single one-second segment, and it is given for movie and
            // series ids as well as live ones.
            String hls = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n"
                    + "#EXTINF:1.0,\n" + id + ".ts\n#EXT-X-ENDLIST\n";
            send(exchange, 200, "application/vnd.apple.mpegurl", hls.getBytes(StandardCharsets.UTF_8));
            return;
        }
        boolean ts = "ts".equals(extension);
        // A file of the stream's own (e.g. data/201.mp4, a 4-minute clip) is served instead of the sample.
        File own = new File(data, id + "." + extension);
        // A live .ts request gets a finite file with a length, where a panel sends an endless
        // MPEG-TS stream; any extension but ts falls back to sample.mp4, sent as video/mp4 even
        // when .mkv was asked for.
        byte[] body = Files.readAllBytes(own.isFile() ? own.toPath() : new File(data, ts ? "sample.ts" : "sample.mp4").toPath());
        String type = ts ? "video/mp2t" : "video/mp4";
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        Matcher range = Pattern.compile("bytes=(\\d*)-(\\d*)")
                .matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
        // A suffix range such as bytes=-500, or a list of several ranges, fails this test and gets
        // the whole body with 200, unlike servers that honour them with 206.
        if (range.matches() && !range.group(1).isEmpty()) {
            int start = Integer.parseInt(range.group(1));
            int end = range.group(2).isEmpty() ? body.length - 1 : Math.min(body.length - 1, Integer.parseInt(range.group(2)));
            if (start >= body.length || start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                send(exchange, 416, type, new byte[0]);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
            byte[] part = new byte[end - start + 1];
            System.arraycopy(body, start, part, 0, part.length);
            send(exchange, 206, type, part);
            return;
        }
        send(exchange, 200, type, body);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private String account(String key) {
        return text(catalog.getAsJsonObject("account"), key);
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) {
            return values;
        }
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
    }
}
