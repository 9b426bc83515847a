/*
 * Emptiness tests for any object, where only null or zero-length text count as empty, so a string
 * of spaces is not empty.
 */
package org.tellatro.comm.utils;

public class ConvertUtils {

    /**
     * null and empty text are empty; any other object is not.
     */
    public static boolean isEmpty(Object obj) {
        return obj == null || (obj instanceof CharSequence && ((CharSequence) obj).length() == 0);
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }
}
