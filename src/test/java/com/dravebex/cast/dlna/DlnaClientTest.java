/*
 * Discovers a DLNA renderer over SSDP on loopback and drives it through DlnaClient. The media
 * server answers every request with a two-segment playlist and counts the requests. start sets the
 * SSDP system properties before each test, and stop clears them so later tests do not inherit
 * them. The first test walks through play, seek, pause and stop. The second checks that a play
 * without media, a seek past the end and any call after close all throw.
 */
package com.dravebex.cast.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dravebex.stubs.dlna.DlnaRenderer;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** DlnaClient against the renderer stand-in on 127.0.0.1, with a 120 s HLS item to play. */
public class DlnaClientTest {
    private HttpServer media;
    private DlnaRenderer renderer;
    /**
     * Counts requests to the media server; after play exactly one is expected.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    private String uri;

    @Before
    public void start() throws Exception {
        media = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        media.createContext("/", exchange -> {
            fetches.incrementAndGet();
            // Two segments of 60 s each give the 120000 ms duration that the position check
            // expects.
            byte[] body = "#EXTM3U\n#EXTINF:60,\na.ts\n#EXTINF:60,\nb.ts\n#EXT-X-ENDLIST\n"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        media.start();
        // The & in the path must come back unchanged in position.uri, just as the < and > in the
        // title must survive the renderer call.
        uri = "http://127.0.0.1:" + media.getAddress().getPort() + "/movie/a&b.m3u8";
        renderer = new DlnaRenderer("Sala TV");
        System.setProperty("dravebex.ssdp.address", "127.0.0.1");
        System.setProperty("dravebex.ssdp.port", String.valueOf(renderer.ssdpPort()));
    }

    @After
    public void stop() {
        System.clearProperty("dravebex.ssdp.address");
        System.clearProperty("dravebex.ssdp.port");
        renderer.close();
        media.stop(0);
    }

    @Test
    public void discoversRendererAndControlsPlayback() throws Exception {
        // discover listens for 1500 ms, and exactly one renderer is expected on the loopback port.
        List<DlnaClient.Device> found = DlnaClient.discover(1500);
        assertEquals(1, found.size());
        assertEquals("Sala TV", found.get(0).getName());

        DlnaClient client = new DlnaClient(found.get(0));
        client.setMedia(uri, "application/vnd.apple.mpegurl", "Filme <1>", false);
        client.play();
        String state = waitFor(client, "PLAYING");
        assertEquals("PLAYING", state);
        assertEquals(1, fetches.get());
        assertTrue(client.getCurrentTransportActions().contains("pause"));
        assertTrue(client.getCurrentTransportActions().contains("seek"));

        client.seek(65000L);
        DlnaClient.Position position = client.getPositionSnapshot();
        assertEquals(uri, position.uri);
        assertEquals(120000L, position.duration);
        // Playback continues after the seek to 65000 ms, so up to 3 s of progress is allowed
        // before the position is read.
        assertTrue(position.position >= 65000L && position.position < 68000L);

        client.pause();
        assertEquals("PAUSED_PLAYBACK", client.getTransportState());
        assertTrue(client.getCurrentTransportActions().contains("play"));
        // The position read before the 1.1 s sleep must still be the same afterwards, so a paused
        // item does not advance.
        long paused = client.getPositionMs();
        Thread.sleep(1100);
        assertEquals(paused, client.getPositionMs());

        client.stop();
        assertEquals("STOPPED", client.getTransportState());
        // stop resets the reported position to 0.
        assertEquals(0L, client.getPositionMs());
    }

    @Test
    public void rejectedActionsAndClosedClientThrow() throws Exception {
        DlnaClient client = new DlnaClient(DlnaClient.discover(1500).get(0));
        assertEquals("NO_MEDIA_PRESENT", client.getTransportState());
        assertFalse(client.getCurrentTransportActions().contains("play"));
        try {
            client.play();
            fail("Play without media must fail");
        } catch (Exception expected) { }
        client.setMedia(uri, "application/vnd.apple.mpegurl", "Filme", false);
        client.play();
        waitFor(client, "PLAYING");
        try {
            // 500000 ms lies beyond the item's 120000 ms duration, so the renderer must reject the
            // seek.
            client.seek(500000L);
            fail("Seek past the end must fail");
        } catch (Exception expected) { }
        client.close();
        try {
            client.getTransportState();
            fail("A closed client must not talk to the renderer");
        } catch (Exception expected) { }
    }

    /**
     * Polls up to 50 times at 100 ms intervals, about 5 s in all, and returns the last state even
     * if it never matched, so the caller's assertion reports it.
     */
    private static String waitFor(DlnaClient client, String expected) throws Exception {
        String state = client.getTransportState();
        for (int i = 0; i < 50 && !expected.equals(state); i++) {
            Thread.sleep(100);
            state = client.getTransportState();
        }
        return state;
    }
}
