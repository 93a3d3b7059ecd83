package com.selverel.math;

public class NumberUtils {

    public static boolean isFinite(float v) {
        return !Float.isNaN(v) && !Float.isInfinite(v);
    }

    public static boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** True if n is base raised to some power (1 included). */
    public static boolean isPowerOf(int base, int n) {
        if (n < 1) return false;
        while (n % base == 0) n /= base;
        return n == 1;
    }

    /** Smallest multiple of m that is at least n. */
    public static int getNextMultiple(int m, int n) {
        return (n + m - 1) / m * m;
    }
}
