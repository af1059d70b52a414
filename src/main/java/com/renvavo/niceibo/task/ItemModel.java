/*
 * An immutable pair of provider name and URL, set once in the constructor and read through the two
 * getters.
 */
package com.renvavo.niceibo.task;

/**
 * One provider of the login's provider list (aaaaaaaaaaLogin.itemList): its name and server URL.
 */
public class ItemModel {
    private final String name;
    private final String url;

    public ItemModel(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
