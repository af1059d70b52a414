/*
 * Adapts a session object to the PiP controller's host interface by reading its named fields and
 * no-argument methods through reflection rather than a typed API. The session is held weakly, and
 * every failed lookup yields null, so each callback falls back to false, null, a 16:9 aspect or a
 * no-op instead of throwing. pipChromeViews reuses pipHeader, and pipFitVideo reuses pipVideo.
 */
package com.dravebex.modern.pip;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.media3.common.Player;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Exposes a player session to the PiP controller by reading its fields and methods reflectively. */
final class LivePipHost implements DravebexPipController.Host {
    /**
     * Weak so the host does not keep the session alive; once it is collected, session.get()
     * returns null and every lookup short-circuits.
     */
    private final WeakReference<Object> session;
    LivePipHost(Object session) { this.session = new WeakReference<>(session); }

    /**
     * Looks only at fields declared on the runtime class itself, so an inherited field reads as
     * null; accepting a null owner lets lookups be chained.
     */
    private static Object field(Object owner, String name) {
        if (owner == null) return null;
        try { Field f = owner.getClass().getDeclaredField(name); f.setAccessible(true); return f.get(owner); }
        catch (Exception ignored) { return null; }
    }
    /**
     * Tries public methods first, including inherited ones, then non-public declared ones; any
     * failure, including an exception thrown by the method, gives null.
     */
    private static Object invoke(Object owner, String name) {
        if (owner == null) return null;
        try { Method m = owner.getClass().getMethod(name); m.setAccessible(true); return m.invoke(owner); }
        catch (Exception ignored) {
            try { Method m = owner.getClass().getDeclaredMethod(name); m.setAccessible(true); return m.invoke(owner); }
            catch (Exception second) { return null; }
        }
    }

    @Override public boolean pipCanEnter() {
        Object p = session.get();
        // A flag blocks entry only when it reads exactly Boolean.TRUE, so a missing field does not
        // block; a non-null compatibleUri blocks, and full must return TRUE.
        if (p == null || Boolean.TRUE.equals(field(p, "disposed")) || Boolean.TRUE.equals(field(p, "background"))
            || Boolean.TRUE.equals(field(p, "casting")) || Boolean.TRUE.equals(field(p, "dialogOpen"))
            || Boolean.TRUE.equals(field(p, "settingsDialogOpen")) || field(p, "compatibleUri") != null
            || !Boolean.TRUE.equals(invoke(p, "full"))) return false;
        Object player = field(p, "player");
        Object state = invoke(player, "getPlaybackState");
        // Playback must be requested and the state neither idle nor ended, so buffering or ready
        // states pass.
        return Boolean.TRUE.equals(invoke(player, "getPlayWhenReady")) && state instanceof Integer
            && ((Integer) state != Player.STATE_IDLE && (Integer) state != Player.STATE_ENDED);
    }
    @Override public ViewGroup pipHeader() {
        Object chrome = field(field(session.get(), "overlay"), "layer");
        return chrome instanceof ViewGroup ? (ViewGroup) chrome : null;
    }
    @Override public View pipVideo() {
        Object v = field(session.get(), "surface"); return v instanceof View ? (View) v : null;
    }
    @Override public View pipCaptions() {
        Object v = invoke(field(session.get(), "playerView"), "getSubtitleView"); return v instanceof View ? (View) v : null;
    }
    @Override public View[] pipChromeViews() {
        Object activity = field(session.get(), "activity");
        View playback = null;
        if (activity instanceof Activity) {
            Activity a = (Activity) activity;
            // The view id is resolved by name at runtime; getIdentifier returns 0 when no such id
            // exists.
            int id = a.getResources().getIdentifier("ly_control", "id", a.getPackageName());
            playback = id != 0 ? a.findViewById(id) : null;
        }
        ViewGroup header = pipHeader();
        int count = header == null ? 0 : header.getChildCount();
        // Header children fill the first slots and the playback view takes the last, which may be
        // null.
        View[] views = new View[count + 1];
        for (int i = 0; i < count; i++) views[i] = header.getChildAt(i);
        views[count] = playback; return views;
    }
    @Override public float pipAspect() {
        Object videoSize = invoke(field(session.get(), "player"), "getVideoSize");
        Object width = field(videoSize, "width"), height = field(videoSize, "height"), ratio = field(videoSize, "pixelWidthHeightRatio");
        // For 1920x1080 with a ratio of 1.0 this gives about 1.778; a ratio that is not a Float
        // counts as 1.
        if (!(width instanceof Integer) || !(height instanceof Integer) || (Integer) height <= 0) return 16f / 9f;
        return ((Integer) width * (ratio instanceof Float ? (Float) ratio : 1f)) / (Integer) height;
    }
    @Override public void pipFitVideo() {
        Object playerView = field(session.get(), "playerView");
        if (playerView instanceof View) ((View) playerView).requestLayout();
        View surface = pipVideo();
        if (surface != null) surface.requestLayout();
    }
    @Override public void pipPause() {
        Object p = session.get();
        if (p == null || Boolean.TRUE.equals(field(p, "casting"))) return;
        // Calls the private setPlaying(false) reflectively and ignores any failure; nothing
        // happens while casting.
        try { Method set = p.getClass().getDeclaredMethod("setPlaying", boolean.class); set.setAccessible(true); set.invoke(p, false); } catch (Exception ignored) { }
    }
}
