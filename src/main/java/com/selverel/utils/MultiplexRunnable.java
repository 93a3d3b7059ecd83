package com.selverel.utils;

/**
 * A callback that answers several kinds of request, told apart by code.
 */
public interface MultiplexRunnable {
    Object run(Object caller, int code);
}
