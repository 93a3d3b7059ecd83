package com.selverel.libs.activities;

import com.selverel.utils.MultiplexRunnable;

/**
 * Lets the app answer the library activities: they ask it through runEvent with a code, e.g.
 * ModelPickerActivity asks code 1 for the adapter of its grid.
 */
public class Config {
    static MultiplexRunnable onEvent;

    public static void setOnEventRunnable(MultiplexRunnable r) {
        onEvent = r;
    }

    public static Object runEvent(Object caller, int code) {
        return onEvent.run(caller, code);
    }
}
