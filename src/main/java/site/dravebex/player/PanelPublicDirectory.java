/*
 * Supplies the directory as a raw List; load builds a new empty ArrayList on every call, so a
 * caller that adds to it changes only its own list.
 */
package site.dravebex.player;

import java.util.ArrayList;
import java.util.List;

/**
 * The panel's public DNS directory (DravebexPanelPull.DnsEntry: title and server URL per
 * provider), which DravebexPanelPull offers as alternative servers for a playlist. No public directory is
 * published for this panel, so it is empty and every playlist resolves against its own server.
 */
public final class PanelPublicDirectory {
    private PanelPublicDirectory() {
    }

    public static List load() {
        return new ArrayList();
    }
}
