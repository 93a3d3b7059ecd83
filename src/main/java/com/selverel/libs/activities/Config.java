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

    /**
     * The app's answer, or null when no runnable is set.
     */
    public static Object runEvent(Object caller, int code) {
        return onEvent == null ? null : onEvent.run(caller, code);
    }
}
