/*
 * Singleton map from increasing int ids to bundles, with every access synchronized on the
 * instance. putBundle stores a bundle and returns its id, getBundle reads it and deleteBundle
 * removes it, so an entry stays until it is deleted.
 */
package com.lanviza.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide store of bundles by id. It carries objects that cannot go through an Intent (a
 * Bitmap, a RestClient, FeedbackOptions with callbacks) to the feedback activity, which gets only
 * the id.
 */
public class BagOfHolding {

    private static final BagOfHolding INSTANCE = new BagOfHolding();

    private final Map<Integer, Map<String, Object>> bundles = new HashMap<>();
    /**
     * Starts at 1 and only grows, so an id freed by deleteBundle is not handed out again.
     */
    private int nextId = 1;

    public static BagOfHolding getInstance() {
        return INSTANCE;
    }

    public synchronized int putBundle(HashMap<String, Object> bundle) {
        int id = nextId++;
        // Stores the caller's own HashMap, so later changes to it show through getBundle.
        bundles.put(id, bundle);
        return id;
    }

    /**
     * @return the bundle, or null for an unknown id
     */
    public synchronized Map<String, Object> getBundle(int id) {
        return bundles.get(id);
    }

    /**
     * A null or unknown id is ignored.
     */
    public synchronized void deleteBundle(Integer id) {
        if (id != null) {
            bundles.remove(id);
        }
    }
}
