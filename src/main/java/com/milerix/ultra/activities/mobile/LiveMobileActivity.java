/*
 * Gives the mobile live screen its own declarations of the playback, channel-switching and
 * controls methods, each only passing the call on to the shared live screen.
 */
package com.milerix.ultra.activities.mobile;

import com.milerix.ultra.activities.LiveActivity;

/**
 * The live screen for the mobile device type. The live engine and the cast controller find these
 * methods on the screen's own class (getDeclaredMethod), so they are declared here again.
 */
public class LiveMobileActivity extends LiveActivity {
    /**
     * These overrides add no behaviour. Removing one leaves that method inherited but no longer
     * declared on this class.
     */
    @Override
    public void playNextChannel() {
        super.playNextChannel();
    }

    @Override
    public void playPreviousChannel() {
        super.playPreviousChannel();
    }

    @Override
    public void setFull() {
        super.setFull();
    }

    @Override
    public void showAndHideActionsButtons(boolean show) {
        super.showAndHideActionsButtons(show);
    }

    @Override
    public void playVideo(String url) {
        super.playVideo(url);
    }

    @Override
    public void releaseMediaPlayer() {
        super.releaseMediaPlayer();
    }
}
