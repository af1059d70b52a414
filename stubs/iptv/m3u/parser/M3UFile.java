package iptv.m3u.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the iptv.m3u.parser library (no artifact of it is served): a parsed playlist,
 * its entries in file order.
 */
public class M3UFile {
    private final List<M3UItem> items = new ArrayList<>();

    public List<M3UItem> getItems() {
        return items;
    }
}
