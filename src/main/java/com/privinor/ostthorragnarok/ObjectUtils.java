package com.privinor.ostthorragnarok;

/**
 * Small helpers for comparing objects.
 */
public class ObjectUtils {

    /**
     * Null-safe equals: two nulls are equal, a null and a non-null are not.
     */
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
