package com.evretec.airplane.sounds;

/**
 * Null-safe comparisons.
 */
final class CompareUtils {
    private CompareUtils() {
    }

    /**
     * True when both are null or a equals b.
     */
    static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
