/*
 * Stand-in for Google Tag Manager's DataLayer (com.google.android.gms.tagmanager, not served by
 * any registry here): push() merges the given map into its state, get(key) reads it back.
 */
package com.google.android.gms.tagmanager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataLayer {

    private final Map<String, Object> state = new HashMap<String, Object>();

    DataLayer() {
    }

    /** A map of the given keys and values: key1, value1, key2, value2, ... */
    public static Map<String, Object> mapOf(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        // An odd last key is dropped here; the real mapOf throws.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2)
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    public synchronized void push(Map<String, Object> update) {
        state.putAll(update);
    }

    public synchronized Object get(String key) {
        return state.get(key);
    }
}
