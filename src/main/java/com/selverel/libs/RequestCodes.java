package com.selverel.libs;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Request codes for startActivityForResult, in 1..0xFFFF. A code is derived from class names, so
 * the same class and host always get the same code, also in a new helper or a re-created
 * activity. A name whose hash is taken by another name moves to the next free code.
 */
public class RequestCodes {
    static final Map<String, Integer> codes = new HashMap<String, Integer>();
    static String activityName = "";

    /**
     * Codes handed out after this belong to the given activity's class.
     */
    public static synchronized void registerWith(Activity activity) {
        activityName = activity.getClass().getName();
    }

    public static int nextCode(Object host) {
        return codeFor(host.getClass().getName());
    }

    public static int nextCode(Class<?> cls, Object host) {
        return codeFor(cls.getName() + "@" + host.getClass().getName());
    }

    static synchronized int codeFor(String name) {
        String key = activityName + "/" + name;
        Integer code = codes.get(key);
        if (code == null) {
            int c = key.hashCode() & 0xFFFF;
            while (c == 0 || codes.containsValue(c)) {
                c = (c + 1) & 0xFFFF;
            }
            code = c;
            codes.put(key, code);
        }
        return code;
    }
}
