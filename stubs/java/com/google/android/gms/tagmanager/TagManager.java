/*
 * Stand-in for Google Tag Manager's TagManager (com.google.android.gms.tagmanager, not served by
 * any registry here): no container is fetched and nothing is sent; it remembers the container id
 * it is asked to load and keeps one DataLayer, so that what MyUtils pushes can be read back.
 */
package com.google.android.gms.tagmanager;

import android.content.Context;

public class TagManager {

    private static TagManager instance;

    private final DataLayer dataLayer = new DataLayer();
    private String containerId;

    private TagManager() {
    }

    public static synchronized TagManager getInstance(Context context) {
        if (instance == null)
            instance = new TagManager();
        return instance;
    }

    public void loadContainerPreferNonDefault(String containerId) {
        this.containerId = containerId;
    }

    public DataLayer getDataLayer() {
        return dataLayer;
    }
}
