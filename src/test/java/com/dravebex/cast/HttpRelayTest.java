/*
 * Runs a loopback HTTP server as the upstream and checks that HttpRelay hands out local addresses
 * that forward to it. Each forwarded request must carry the relay's stored X-Token header and pass
 * a Range request through to a 206 answer. An HLS playlist must come back with its segment lines
 * rewritten to relay addresses, which in turn reach the upstream. start builds both servers before
 * each test, and stop closes the relay before the upstream.
 */
package com.dravebex.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpRelayTest {
    private HttpServer upstream;
    private HttpRelay relay;
    private final Map<String, String> seenHeaders = new ConcurrentHashMap<>();
    private String base;

    @Before
    public void start() throws Exception {
        // Port 0 lets the OS choose a free port, which is read back into base once the server has
        // started.
        upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        upstream.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // String.valueOf stores a missing header as the text "null", because ConcurrentHashMap
            // rejects null values.
            seenHeaders.put(path, String.valueOf(exchange.getRequestHeaders().getFirst("X-Token")));
            byte[] body;
            if (path.endsWith(".m3u8")) {
                body = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2,\nseg1.ts\n#EXT-X-ENDLIST\n"
                    .getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.apple.mpegurl");
                exchange.sendResponseHeaders(200, body.length);
            } else {
                byte[] all = "0123456789".getBytes(StandardCharsets.US_ASCII);
                String range = exchange.getRequestHeaders().getFirst("Range");
                exchange.getResponseHeaders().set("Content-Type", "video/mp2t");
                // Any Range header gets bytes 2 to 4 whatever it asks for, so "bytes=2-4" yields
                // "234" with status 206.
                if (range != null) {
                    body = java.util.Arrays.copyOfRange(all, 2, 5);
                    exchange.getResponseHeaders().set("Content-Range", "bytes 2-4/10");
                    exchange.sendResponseHeaders(206, body.length);
                } else {
                    body = all;
                    exchange.sendResponseHeaders(200, body.length);
                }
            }
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        upstream.start();
        base = "http://127.0.0.1:" + upstream.getAddress().getPort();
        // The map given here is the header the test expects on every upstream request, checked
        // through seenHeaders.
        relay = new HttpRelay("127.0.0.1", Collections.singletonMap("X-Token", "abc"));
    }

    @After
    public void stop() {
        relay.close();
        upstream.stop(0);
    }

    /**
     * The status code is asserted before the body is read, since getInputStream throws for error
     * codes.
     */
    private static String get(String url, String range, int expectedCode) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) c.setRequestProperty("Range", range);
        assertEquals(expectedCode, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    @Test
    public void relaysStoredHeaderRangeAndRewrittenPlaylist() throws Exception {
        // add returns an address on the relay's own port; the upstream address is never fetched
        // directly by the test.
        String media = relay.add(base + "/movie.ts", null);
        assertTrue(media.startsWith("http://127.0.0.1:" + relay.getPort() + "/"));
        assertEquals("0123456789", get(media, null, 200));
        assertEquals("abc", seenHeaders.get("/movie.ts"));
        assertEquals("234", get(media, "bytes=2-4", 206));

        String playlist = get(relay.add(base + "/live/index.m3u8", null), null, 200);
        String segment = null;
        // The last non-comment line of the playlist is taken as the segment address, here the
        // single seg1.ts entry.
        for (String line : playlist.split("\n")) {
            if (!line.isEmpty() && !line.startsWith("#")) segment = line;
        }
        // The relative seg1.ts must have become an absolute relay address; fetching it must reach
        // /live/seg1.ts, resolved against the playlist's /live/ directory.
        assertTrue(segment, segment.startsWith("http://127.0.0.1:" + relay.getPort() + "/"));
        assertEquals("0123456789", get(segment, null, 200));
        assertEquals("abc", seenHeaders.get("/live/seg1.ts"));
    }
}
