/*
 * Holds one snapshot of a remote player's flags, state code, position and duration, and derives
 * which controls are usable, seek targets, a 0–1000 progress value and a status message from it.
 * Every query reads only final fields, so one instance always gives the same answers, and a change
 * means building a new instance. The short constructor leaves loading, stopping and lost false,
 * and unavailable() gives an all-false snapshot with unknown position and zero duration.
 */
package com.dravebex.modern;

/** Immutable state and derived controls for a remote player. */
final class DravebexRemotePlayback {
    static final int UNKNOWN = 0;
    static final int PLAYING = 1;
    static final int PAUSED = 2;
    static final int BUFFERING = 3;
    static final int FINISHED = 4;

    final boolean active;
    final boolean owned;
    final boolean ready;
    final boolean live;
    final boolean pending;
    final boolean canPause;
    final boolean canResume;
    final boolean canSeek;
    final boolean loading;
    final boolean stopping;
    final boolean lost;
    final int state;
    final long position;
    final long duration;

    DravebexRemotePlayback(boolean active, boolean owned, boolean ready, boolean live,
                        boolean pending, boolean canPause, boolean canResume,
                        boolean canSeek, int state, long position, long duration) {
        this(active, owned, ready, live, pending, canPause, canResume, canSeek,
                state, position, duration, false, false, false);
    }

    DravebexRemotePlayback(boolean active, boolean owned, boolean ready, boolean live,
                        boolean pending, boolean canPause, boolean canResume,
                        boolean canSeek, int state, long position, long duration,
                        boolean loading, boolean stopping, boolean lost) {
        this.active = active;
        this.owned = owned;
        this.ready = ready;
        this.live = live;
        this.pending = pending;
        this.canPause = canPause;
        this.canResume = canResume;
        this.canSeek = canSeek;
        this.state = state;
        this.loading = loading;
        this.stopping = stopping;
        this.lost = lost;
        // A negative duration becomes 0, which later disables seeking and progress.
        this.duration = Math.max(0L, duration);
        // A negative position collapses to -1 for unknown. A known duration caps the position, so
        // position 7000 with duration 5000 stores 5000, while duration 0 keeps the position as
        // given.
        this.position = position < 0L ? -1L
                : this.duration > 0L ? Math.min(position, this.duration) : position;
    }

    static DravebexRemotePlayback unavailable() {
        return new DravebexRemotePlayback(false, false, false, false, false, false,
                false, false, UNKNOWN, -1L, 0L, false, false, false);
    }

    /**
     * Unlike playing() and paused(), this also requires pending to be false, so a pending snapshot
     * can report playing yet refuse toggles and seeks.
     */
    boolean controllable() {
        return active && owned && ready && !pending && !loading && !stopping && !lost;
    }

    boolean playing() {
        return active && owned && ready && !loading && !stopping && !lost && state == PLAYING;
    }

    boolean paused() {
        return active && owned && ready && !loading && !stopping && !lost && state == PAUSED;
    }

    boolean toggleEnabled() {
        return controllable() && ((state == PLAYING && canPause)
                || (state == PAUSED && canResume));
    }

    boolean seekEnabled() {
        return controllable() && canSeek && !live && position >= 0L && duration > 0L
                && (state == PLAYING || state == PAUSED);
    }

    long seekBy(long deltaMs) {
        if (!seekEnabled()) return -1L;
        // Comparing the delta with the remaining distance, rather than computing position + delta,
        // avoids long overflow. For example, position 4000, duration 5000 and delta 3000 returns
        // 5000.
        if (deltaMs > 0L && deltaMs > duration - position) return duration;
        // This mirrors the forward case and clamps at 0. For example, position 2000 and delta
        // -5000 returns 0.
        if (deltaMs < 0L && deltaMs < -position) return 0L;
        return position + deltaMs;
    }

    long seekProgress(int progress) {
        if (!seekEnabled()) return -1L;
        // The progress is clamped to 0..1000 and used as per-mille of the duration. For example,
        // duration 125500 and progress 500 gives 125*500 + (500*500)/1000 = 62500 + 250 = 62750
        // ms.
        long p = Math.max(0, Math.min(1000, progress));
        // Scale in two parts so duration * progress cannot overflow while
        // keeping the sub-second remainder of the duration.
        long exactMs = (duration / 1000L) * p + ((duration % 1000L) * p) / 1000L;
        return exactMs;
    }

    int progress() {
        // An unknown position or zero duration yields 0, and the result never exceeds 1000. For
        // example, position 30000 of 120000 gives 250.
        return position < 0L || duration <= 0L ? 0
                : (int) Math.min(1000d, position / (double) duration * 1000d);
    }

    String status() {
        // The checks run in priority order. Stopping, lost and a non-buffering load come before
        // the ownership check, and a buffering state that is loading falls through to its own
        // message further down.
        if (stopping) return "Encerrando a transmissão…";
        if (lost) return "Reconecte pelo controle da tela";
        if (active && loading && state != BUFFERING) return "Conectando à tela…";
        if (!active || !owned) return "Abra o controle da tela para continuar";
        if (pending) return "Aguardando a tela…";
        if (state == PLAYING && ready) return "Reproduzindo na tela";
        if (state == PAUSED && ready) return "Pausado na tela";
        if (state == BUFFERING) return "Carregando na tela…";
        if (state == FINISHED) return "Reprodução concluída na tela";
        if (state == 5) return "Transmissão encerrada";
        if (state == 6) return "Reconecte pelo controle da tela";
        if (state == 7) return "Não foi possível reproduzir na tela";
        return "Conectando à tela…";
    }
}
