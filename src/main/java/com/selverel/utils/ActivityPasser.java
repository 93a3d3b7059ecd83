package com.selverel.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands objects that cannot go into an Intent over to the next Activity.
 */
public class ActivityPasser {
    static final Map<String, Object> values = new HashMap<String, Object>();

    public static synchronized void put(String key, Object value) {
        values.put(key, value);
    }
}
