package com.selverel.libs.signal;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends named signals (such as an Activity's lifecycle events) to registered listeners.
 */
public class SignalManager {

    public interface SignalListener {
        void onSignal(Object signaler, Comparable<?> signalName, Object[] params);
    }

    private final Object signaler;
    private final CopyOnWriteArrayList<SignalListener> listeners = new CopyOnWriteArrayList<SignalListener>();

    public SignalManager(Object signaler) {
        this.signaler = signaler;
    }

    /** Registers the listener for every signal; registering it again changes nothing. */
    public void registerAll(SignalListener listener) {
        listeners.addIfAbsent(listener);
    }

    /** Calls every listener on this thread, in order of registration. */
    public void signal(Comparable<?> name, Object... params) {
        for (SignalListener listener : listeners) listener.onSignal(signaler, name, params);
    }

    public static int toInt(Object param) {
        return ((Number) param).intValue();
    }
}
