/*
 * Sports mode is a per-channel flag kept in the "PREF" shared preferences, together with the
 * low-latency policy it turns on. That policy uses small Media3 buffer durations, a live
 * configuration aiming 1.5 s behind the edge at 1–2× speed, and helpers for catch-up speed and
 * forward jumps. PlaybackGuard learns chunk cadence from HLS manifests and buffer growth, and
 * turns forward buffered time into a smoothed speed and a reserve. RuntimeControl wraps the
 * default Media3 load and live-speed controls and switches between them and the sports rules
 * through volatile fields. The remaining methods build the button label, background and texts.
 */
package com.dravebex.modern;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.DefaultLivePlaybackSpeedControl;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.LivePlaybackSpeedControl;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.hls.HlsManifest;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.upstream.Allocator;

import java.util.Locale;

/**
 * Low-latency live playback policy ("sports mode"), stored per channel.
 */
public final class DravebexSportsMode {
    public static final int MIN_BUFFER_MS = 1_000;
    public static final int MAX_BUFFER_MS = 8_000;
    public static final int START_BUFFER_MS = 500;
    public static final int REBUFFER_MS = 1_000;
    /** Target live offset used while sports mode is on. */
    public static final long TARGET_LIVE_OFFSET_MS = 1_500;

    private DravebexSportsMode() {}

    public static String key(String channelKey) {
        // A null channel key maps to the same preference key as an empty one.
        return "dravebex_sports_mode_v1:" + (channelKey == null ? "" : channelKey);
    }

    public static boolean enabled(Context context, String channelKey) {
        return context.getSharedPreferences("PREF", Context.MODE_PRIVATE)
                .getBoolean(key(channelKey), false);
    }

    public static void setEnabled(Context context, String channelKey,
                           boolean enabled) {
        context.getSharedPreferences("PREF", Context.MODE_PRIVATE)
                .edit().putBoolean(key(channelKey), enabled).apply();
    }

    /**
     * There are three profiles of min, max, start and after-rebuffer durations. The small sports
     * profile needs both enabled and preferFastStart, so enabled alone falls to the 60/180 s
     * profile. Only the sports profile prioritises time over the byte target.
     */
    public static DefaultLoadControl loadControl(boolean enabled, int bytes, boolean preferFastStart) {
        DefaultLoadControl.Builder b = new DefaultLoadControl.Builder();
        if (enabled && preferFastStart) {
            // Small buffer for a start close to the live edge.
            b.setBufferDurationsMs(MIN_BUFFER_MS, MAX_BUFFER_MS, START_BUFFER_MS,
                    REBUFFER_MS);
        } else if (preferFastStart) {
            b.setBufferDurationsMs(30_000, 90_000, 1_500, 5_000);
        } else {
            b.setBufferDurationsMs(60_000, 180_000, 1_500, 6_000);
        }
        return b.setTargetBufferBytes(DravebexBufferBudget.expand(bytes))
                .setPrioritizeTimeOverSizeThresholds(enabled && preferFastStart)
                .build();
    }

    public static void configure(MediaItem.Builder builder, boolean enabled) {
        // When disabled, no live configuration is set and the builder is left as it was.
        if (!enabled) return;
        builder.setLiveConfiguration(new MediaItem.LiveConfiguration.Builder()
                .setTargetOffsetMs(TARGET_LIVE_OFFSET_MS)
                .setMinOffsetMs(0L)
                .setMaxOffsetMs(5_000L)
                .setMinPlaybackSpeed(1.0f)
                .setMaxPlaybackSpeed(2.0f)
                .build());
    }

    public static float catchupSpeed(long liveOffsetMs) {
        // Offsets up to 350 ms keep normal speed. Beyond that, each 3 s over the 1.5 s target adds
        // 1×, capped at 2×: 3000 gives 1.5, 4500 gives 2.0, and 1000 gives about 0.83, slowing
        // below the target.
        if (liveOffsetMs <= 350L) return 1.0f;
        return Math.min(2.0f, 1.0f + (liveOffsetMs - TARGET_LIVE_OFFSET_MS) / 3_000f);
    }

    public static long forwardPosition(long currentPosition, long bufferedPosition) {
        return forwardPosition(currentPosition, bufferedPosition, TARGET_LIVE_OFFSET_MS);
    }

    public static long forwardPosition(long currentPosition, long bufferedPosition,
                                long reserveMs) {
        // An unknown or empty buffered position means there is no jump to make.
        if (bufferedPosition == C.TIME_UNSET || bufferedPosition <= 0L)
            return C.TIME_UNSET;
        // The target stays at least max(1500, reserveMs) behind the buffered end and is returned
        // only if it is more than 120 ms ahead of the current position. For example, current
        // 10000, buffered 14000 and reserve 2000 gives 12000, while current 11900 gives
        // TIME_UNSET.
        long target = Math.max(0L,
                bufferedPosition - Math.max(TARGET_LIVE_OFFSET_MS, reserveMs));
        return target > currentPosition + 120L ? target : C.TIME_UNSET;
    }

    /** Tracks buffer observations and derives the sports-mode playback speed. */
    public static final class PlaybackGuard {
        /**
         * cadenceMs only ever grows, through max() in source() and speed(). marginMs grows by 500
         * per rebuffer up to 3000. Neither is reset by breakObservation().
         */
        long cadenceMs = 1_000L;
        long marginMs = 500L;
        long lastBufferMs = -1L;
        long lastArrivalMs;
        long lastSampleMs;
        long recoveryUntilMs;
        float appliedSpeed = 1.0f;

        /** Learn a safer reserve from server chunk cadence without decoding segments. */
        public void source(Object manifest) {
            if (!(manifest instanceof HlsManifest)) return;
            HlsManifest hls = (HlsManifest) manifest;
            // Prefer the advertised part duration, falling back to the
            // segment target duration.
            long partUs = hls.mediaPlaylist.partTargetDurationUs;
            // Without a part duration, the segment target duration is used instead. The cadence is
            // raised, never lowered, to at most 8 s; for example, a part of 1_000_000 µs gives
            // 1000 ms.
            if (partUs == C.TIME_UNSET || partUs <= 0)
                partUs = hls.mediaPlaylist.targetDurationUs;
            if (partUs > 0) cadenceMs = Math.max(cadenceMs,
                    Math.min(8_000L, partUs / 1_000L));
        }

        /** Current load-control floor for the active rendition. */
        public long reserveMs() {
            // Cadence plus margin, kept between 1.5 s and 10 s.
            return Math.min(10_000L, Math.max(1_500L,
                    cadenceMs + marginMs));
        }

        /**
         * This clears only the sampling history and speed, so the next speed() call treats itself
         * as a first sample. Learned cadence, margin and the recovery deadline survive.
         */
        public void breakObservation() {
            lastSampleMs = 0L;
            lastArrivalMs = 0L;
            lastBufferMs = -1L;
            appliedSpeed = 1.0f;
        }

        /**
         * Each rebuffer widens the reserve through the margin and blocks speed-up above 1× for the
         * next 10 s.
         */
        public void rebuffer(long now) {
            marginMs = Math.min(3_000L, marginMs + 500L);
            recoveryUntilMs = now + 10_000L;
            breakObservation();
        }

        /** Convert forward HLS credit into a stable, bounded playback rate. */
        public float speed(long forwardMs, long now) {
            // A first sample after a reset assumes 100 ms elapsed.
            long wall = lastSampleMs == 0L ? 100L
                    : Math.max(1L, now - lastSampleMs);
            // A chunk arrival is detected when forward buffer grew more than 120 ms beyond what
            // playback consumed at the applied speed. For example, last 2000, now 2500, 500 ms
            // wall at 1× gives 2500-2000+500 = 1000 > 120, an arrival. Intervals of 400–8000 ms
            // between arrivals may raise the cadence.
            if (lastBufferMs >= 0L && wall <= 1_000L
                    && forwardMs - lastBufferMs + Math.round(wall * appliedSpeed) > 120L) {
                long observed = lastArrivalMs == 0L ? 0L : now - lastArrivalMs;
                if (observed >= 400L && observed <= 8_000L)
                    cadenceMs = Math.max(cadenceMs, observed);
                lastArrivalMs = now;
            }
            long reserve = reserveMs();
            // A thin buffer slows playback: below 350 ms it uses 0.90×, and below 750 ms it uses
            // 0.96×.
            float desired = forwardMs < 350L ? 0.90f
                    : forwardMs < 750L ? 0.96f : 1.0f;
            // Speed-up happens only with more than 400 ms beyond the reserve and outside the
            // recovery window. For example, forward 5400 and reserve 1500 gives 1 + 3500/4500 ≈
            // 1.78.
            if (forwardMs > reserve + 400L && now >= recoveryUntilMs) {
                desired = Math.min(2.0f,
                        1.0f + (forwardMs - reserve - 400L) / 4_500f);
            }
            // The step per call is wall × 0.0015, kept within 0.05–0.15. Rises are always limited
            // by it and so are falls that stay above 1×, but a drop to 1× or below applies at
            // once: 1.8 to 1.0 is immediate.
            float maxStep = Math.max(0.05f, Math.min(0.15f, wall * 0.0015f));
            if (desired > appliedSpeed) {
                desired = Math.min(desired, appliedSpeed + maxStep);
            } else if (desired > 1f) {
                desired = Math.max(desired, appliedSpeed - maxStep);
            }
            appliedSpeed = desired;
            lastSampleMs = now;
            lastBufferMs = forwardMs;
            return desired;
        }
    }

    /** Switchable load and live-speed control wrapping the default Media3 ones. */
    public static final class RuntimeControl
            implements LoadControl, LivePlaybackSpeedControl {
        /**
         * Both default controls receive every lifecycle call, so they stay usable when sports mode
         * is switched off.
         */
        final DefaultLivePlaybackSpeedControl normalSpeed =
                new DefaultLivePlaybackSpeedControl.Builder().build();
        final DefaultLoadControl normal;
        final int bytes;
        /**
         * These fields are volatile, so a write from another thread is visible to the next
         * callback without locking.
         */
        public volatile boolean enabled;

        public volatile long reserveMs = TARGET_LIVE_OFFSET_MS;

        public RuntimeControl(boolean enabled, int bytes) {
            this.enabled = enabled;
            this.bytes = DravebexBufferBudget.expand(bytes);
            // The wrapped control gets the raw byte count, since loadControl() expands it itself,
            // while this.bytes keeps the expanded budget for the sports checks below.
            normal = loadControl(false, bytes, true);
        }

        @Override public void onPrepared(PlayerId playerId) {
            normal.onPrepared(playerId);
        }

        @Override public void onTracksSelected(Parameters parameters,
                TrackGroupArray trackGroups,
                ExoTrackSelection[] trackSelections) {
            normal.onTracksSelected(parameters, trackGroups, trackSelections);
        }

        @Override public void onStopped(PlayerId playerId) {
            normal.onStopped(playerId);
        }

        @Override public void onReleased(PlayerId playerId) {
            normal.onReleased(playerId);
        }

        @Override public Allocator getAllocator(PlayerId playerId) {
            return normal.getAllocator(playerId);
        }

        @Override public long getBackBufferDurationUs(PlayerId playerId) {
            return normal.getBackBufferDurationUs(playerId);
        }

        @Override public boolean retainBackBufferFromKeyframe(PlayerId playerId) {
            return normal.retainBackBufferFromKeyframe(playerId);
        }

        @Override public boolean shouldContinueLoading(Parameters parameters) {
            boolean normalDecision = normal.shouldContinueLoading(parameters);
            if (!enabled) return normalDecision;
            // In sports mode, loading stops at reserveMs + 2 s, clamped to 8–12 s; for example,
            // reserve 1500 gives 8000 ms. Below that, loading continues while under 0.5 s buffered
            // or under the byte budget, overriding the wrapped decision.
            long reserve = Math.min(12_000L, Math.max(8_000L, reserveMs + 2_000L));
            if (parameters.bufferedDurationUs >= reserve * 1_000L) return false;
            return parameters.bufferedDurationUs < 500_000L
                    || getAllocator(parameters.playerId).getTotalBytesAllocated() < bytes;
        }

        @Override public boolean shouldStartPlayback(Parameters parameters) {
            // The required buffer is max(3000, reserveMs) for a sports rebuffer, 5000 for a normal
            // rebuffer, and 1500 otherwise. It is scaled by playback speeds above 1, so reserve
            // 2500 rebuffering at 1.5× needs 4500 ms.
            long required = enabled
                    ? parameters.rebuffering ? Math.max(3_000L, reserveMs)
                    : 1_500L : parameters.rebuffering ? 5_000L
                    : 1_500L;
            if (parameters.bufferedDurationUs
                    >= required * 1_000L
                    * Math.max(1f, parameters.playbackSpeed)) return true;
            // Playback can also start early once any data is buffered and the byte budget is fully
            // allocated.
            return parameters.bufferedDurationUs > 0L
                    && getAllocator(parameters.playerId).getTotalBytesAllocated() >= bytes;
        }

        @Override public boolean shouldContinuePreloading(PlayerId playerId,
                Timeline timeline, MediaSource.MediaPeriodId mediaPeriodId,
                long bufferedDurationUs) {
            // Sports mode never preloads.
            return !enabled && normal.shouldContinuePreloading(playerId, timeline,
                    mediaPeriodId, bufferedDurationUs);
        }

        @Override public void setLiveConfiguration(
                MediaItem.LiveConfiguration liveConfiguration) {
            normalSpeed.setLiveConfiguration(liveConfiguration);
        }

        @Override public void setTargetLiveOffsetOverrideUs(long liveOffsetUs) {
            normalSpeed.setTargetLiveOffsetOverrideUs(liveOffsetUs);
        }

        @Override public void notifyRebuffer() {
            normalSpeed.notifyRebuffer();
        }

        @Override public float getAdjustedPlaybackSpeed(long liveOffsetUs,
                long bufferedDurationUs) {
            // Sports mode pins this to 1.0×, bypassing the default adjustment, and this class
            // itself never applies the guard's speed.
            return enabled ? 1.0f : normalSpeed.getAdjustedPlaybackSpeed(
                    liveOffsetUs, bufferedDurationUs);
        }

        @Override public long getTargetLiveOffsetUs() {
            // The sports target offset follows reserveMs, converted to microseconds.
            return enabled ? reserveMs * 1_000L : normalSpeed.getTargetLiveOffsetUs();
        }
    }

    public static String buttonText(boolean enabled, float speed) {
        if (!enabled) return "Modo esporte";
        // The pt-BR locale formats with a decimal comma, so 1.5 shows "1,50×". Speeds within
        // 0.99–1.01 count as normal.
        if (speed > 1.01f)
            return "Esporte · " + String.format(
                    Locale.forLanguageTag("pt-BR"), "%.2f×", speed);
        return speed < 0.99f ? "Esporte · ajustando" : "Esporte · ligado";
    }

    public static String choice(boolean enabled) {
        return "Modo esporte: " + (enabled ? "ligado" : "desligado");
    }

    public static Drawable buttonBackground(Context context) {
        StateListDrawable states = new StateListDrawable();
        float density = context.getResources().getDisplayMetrics().density;
        // StateListDrawable uses the first matching entry, so the empty set must come last as the
        // default. The first two entries, pressed and focused, get the thicker white stroke.
        int[][] spec = {
                {android.R.attr.state_pressed}, {android.R.attr.state_focused},
                {android.R.attr.state_selected}, {}
        };
        int[] fill = {0xff0f766e, 0xff0f766e, 0xee14532d, 0xe619212b};
        for (int i = 0; i < spec.length; i++) {
            GradientDrawable background = new GradientDrawable();
            background.setColor(fill[i]);
            // The radius and stroke widths are given in dp and scaled by display density to
            // pixels.
            background.setCornerRadius(24f * density);
            boolean active = i < 2;
            background.setStroke(Math.max(1, Math.round((active ? 2f : 1f) * density)),
                    active ? 0xffffffff : 0xff64748b);
            states.addState(spec[i], background);
        }
        return states;
    }

    public static String description() {
        return "Reduz o atraso e desacelera antes de a reserva acabar, mantendo uma pequena margem para o próximo trecho do canal. A velocidade varia automaticamente, até 2×. Ao desligar, mantém a posição e usa uma reserva maior.";
    }
}
