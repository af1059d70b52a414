package com.dravebex.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import com.dravebex.cast.dlna.DlnaClient;
import com.dravebex.stubs.dlna.DlnaRenderer;
import com.milerix.ultra.utils.DalGoogleCast;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Casting through CastController to the DLNA renderer stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class CastControllerDlnaTest {
    private HttpServer media;
    private DlnaRenderer renderer;
    private final AtomicInteger fetches = new AtomicInteger();
    private String uri;
    private Activity activity;

    @Before
    public void start() throws Exception {
        media = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        media.createContext("/", exchange -> {
            fetches.incrementAndGet();
            byte[] body = "#EXTM3U\n#EXTINF:60,\na.ts\n#EXTINF:60,\nb.ts\n#EXT-X-ENDLIST\n"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        media.start();
        uri = "http://127.0.0.1:" + media.getAddress().getPort() + "/movie/1.m3u8";
        renderer = new DlnaRenderer("Sala TV");
        System.setProperty("dravebex.ssdp.address", "127.0.0.1");
        System.setProperty("dravebex.ssdp.port", String.valueOf(renderer.ssdpPort()));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stop() {
        System.clearProperty("dravebex.ssdp.address");
        System.clearProperty("dravebex.ssdp.port");
        renderer.close();
        media.stop(0);
    }

    @Test
    public void pickerCastsToRendererAndPanelPausesSeeksAndStops() throws Exception {
        assertFalse("no session: the player falls back to casting again",
                DalGoogleCast.showController(activity));
        castToRenderer();
        assertEquals(1, fetches.get());
        assertTrue(DalGoogleCast.showController(activity));
        idle(0);
        AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();

        click(panel, "Pausar");
        await(() -> playback().getInt("playback_state") == 2);
        click(panel, "Avançar 30 s");
        await(() -> Math.abs(playback().getLong("position") - 30000L) <= 3000L);
        assertEquals(120000L, playback().getLong("duration"));

        click(panel, "Parar e continuar aqui");
        await(() -> !CastController.isActive());
        assertEquals("STOPPED", transportState());
    }

    @Test
    public void newItemReplacesContentAndNotificationStopEndsTheSession() throws Exception {
        castToRenderer();
        String channel = uri.replace("/movie/1.m3u8", "/live/u/p/2.m3u8");
        DalGoogleCast.castCurrent(activity, channel, "Canal 2", 0L, new Bundle(), true, null);
        await(() -> channel.equals(renderer().getPositionSnapshot().uri)
                && "PLAYING".equals(transportState()) && playback().getBoolean("ready"));
        assertEquals(2, fetches.get());
        Robolectric.buildService(CastService.class).create().startCommand(0, 1);
        activity.sendBroadcast(new Intent(CastService.ACTION_STOP)
                .setPackage(activity.getPackageName()));
        await(() -> !CastController.isActive());
        assertEquals("Transmissão encerrada", ShadowToast.getTextOfLatestToast());
        assertEquals("STOPPED", transportState());
    }

    /** Opens the picker, waits for the renderer's row and picks it; returns once it plays. */
    private void castToRenderer() throws Exception {
        DalGoogleCast.castCurrent(activity, uri, "Filme", 0L, new Bundle(), false, null);
        idle(0);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = (ListView) shadowOf(picker).getView();
        assertTrue(String.valueOf(list.getAdapter().getItem(0))
                .startsWith("Google Cast indisponível"));
        for (int i = 0; i < 300 && !"Sala TV · DLNA".equals(list.getAdapter().getItem(0)); i++) {
            idle(0);
            Thread.sleep(50);
        }
        assertEquals("Sala TV · DLNA", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        await(() -> playback().getInt("playback_state") == 1 && playback().getBoolean("ready"));
        assertEquals("Reproduzindo na tela", ShadowToast.getTextOfLatestToast());
        assertEquals("PLAYING", transportState());
    }

    private Bundle playback() {
        return DalGoogleCast.getPlaybackSnapshot(activity);
    }

    private DlnaClient renderer() throws Exception {
        return new DlnaClient(DlnaClient.discover(300).get(0));
    }

    private String transportState() throws Exception {
        return renderer().getTransportState();
    }

    private static void click(AlertDialog dialog, String text) {
        Button button = find(shadowOf(dialog).getView(), text);
        assertTrue(text + " enabled", button.isEnabled());
        button.performClick();
    }

    private static Button find(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the main looper (and its clock, by step ms) while the cast threads talk. */
    private static void idle(long step) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            idle(250);
            if (condition.call()) return;
            Thread.sleep(40);
        }
        assertTrue("condition not reached", condition.call());
    }
}
