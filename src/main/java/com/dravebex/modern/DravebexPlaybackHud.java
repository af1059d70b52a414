/*
 * Runs the auto-hide timer for playback controls, which start out visible. A single timeout is
 * posted TIMEOUT_MS after each arm, but only while playback is active, auto-hide is allowed, the
 * controls are not held and they are visible. Any change to those conditions re-arms it.
 * consumeUntilUp holds the controls visible and claims one key's events until that key is
 * released.
 */
package com.dravebex.modern;

final class DravebexPlaybackHud {
    interface Scheduler {
        void post(Runnable runnable, long delayMs);
        void remove(Runnable runnable);
    }

    interface Host {
        void display(boolean visible);
        void focus();
    }

    static final long TIMEOUT_MS = 3_000L;
    private final Scheduler scheduler;
    private final Host host;
    private boolean active;
    private boolean canAutoHide;
    private boolean held;
    private boolean visible = true;
    /**
     * -1 means no key is being consumed.
     */
    private int consumedKey = -1;

    private final Runnable timeout = new Runnable() {
        @Override public void run() {
            // The conditions are checked again when the timeout fires, in case they changed after
            // it was posted.
            if (active && canAutoHide && !held && visible) hide();
        }
    };

    DravebexPlaybackHud(Scheduler scheduler, Host host) {
        this.scheduler = scheduler;
        this.host = host;
    }

    boolean visible() { return visible; }

    void state(boolean playbackActive, boolean canAutoHide) {
        // Re-arming only on change stops repeated identical state reports from pushing the hide
        // time back.
        boolean changed = active != playbackActive || this.canAutoHide != canAutoHide;
        active = playbackActive;
        this.canAutoHide = canAutoHide;
        if (changed) arm();
    }

    void show(boolean focus) {
        visible = true;
        host.display(true);
        if (focus) host.focus();
        arm();
    }

    void hide() {
        scheduler.remove(timeout);
        visible = false;
        host.display(false);
    }

    void hold(boolean holdVisible) {
        held = holdVisible;
        arm();
    }

    /**
     * Interaction while hidden does not start a timer; show must be called first.
     */
    void interacted() { if (visible) arm(); }

    void consumeUntilUp(int keyCode) {
        consumedKey = keyCode;
        hold(true);
    }

    /**
     * Returns true for every event of the consumed key, repeats included; the up event also
     * releases the hold, which restarts the timeout.
     */
    boolean consumePending(int keyCode, boolean up) {
        if (keyCode != consumedKey) return false;
        if (up) {
            consumedKey = -1;
            hold(false);
        }
        return true;
    }

    /**
     * Cancels the timer without changing visibility, so the controls stay as they are.
     */
    void stop() {
        active = false;
        held = false;
        consumedKey = -1;
        scheduler.remove(timeout);
    }

    private void arm() {
        // The pending timeout is always removed first, so at most one is ever scheduled.
        scheduler.remove(timeout);
        if (active && canAutoHide && !held && visible) {
            scheduler.post(timeout, TIMEOUT_MS);
        }
    }
}
