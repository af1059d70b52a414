/*
 * Holds one settings item's label, icon resource and position, all fixed at construction. The
 * position is what the settings grid compares with its highlighted row.
 */
package com.milerix.ultra.apps;

/**
 * One item of the settings grid: its label, the position its click is handled by and its icon.
 */
public class SideMenu {
    private final String name;
    private final int position;
    private final int icon;

    public SideMenu(String name, int position, int icon) {
        this.name = name;
        this.position = position;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public int getPosition() {
        return position;
    }

    public int getIcon() {
        return icon;
    }
}
