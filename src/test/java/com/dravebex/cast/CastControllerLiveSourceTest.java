/*
 * Checks how CastControllerLiveSource.select chooses the address and MIME type for a receiver: a
 * live .ts channel sent with the last argument true becomes the same path ending in .m3u8 with an
 * HLS type, while with it false the .ts address and video/mp2t pass through unchanged.
 */
package com.dravebex.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CastControllerLiveSourceTest {
    private static final String LIVE = "http://127.0.0.1:8080/live/demo/demo/101.ts";

    @Test
    public void liveTsGoesToGoogleCastAsHlsAndToDlnaAsItIs() {
        CastControllerLiveSource.Address google =
                CastControllerLiveSource.select(null, LIVE, "video/mp2t", true, true);
        assertEquals("http://127.0.0.1:8080/live/demo/demo/101.m3u8", google.uri);
        assertEquals("application/x-mpegURL", google.mime);
        // The address stays bound to the channel the player shows, under its own address.
        assertTrue(google.validFor(null, LIVE));

        CastControllerLiveSource.Address dlna =
                CastControllerLiveSource.select(null, LIVE, "video/mp2t", true, false);
        assertEquals(LIVE, dlna.uri);
        assertEquals("video/mp2t", dlna.mime);
        // With the fourth argument false, this movie .ts address stays as it is even though the
        // last argument is true.
        String movie = "http://127.0.0.1:8080/movie/demo/demo/201.ts";
        assertEquals(movie, CastControllerLiveSource.select(null, movie, "video/mp2t", false,
                true).uri);
    }
}
