/*
 * Static helpers that compare, hash and stringify objects and treat null as an ordinary input,
 * while the requireNonNull methods throw NullPointerException on null.
 */
package j$.util;

import java.util.Arrays;

public final class Objects {

    public static boolean equals(Object a, Object b) {
        // The identity check makes two nulls equal and skips equals for the same instance.
        return (a == b) || (a != null && a.equals(b));
    }

    public static int hashCode(Object o) {
        return o != null ? o.hashCode() : 0;
    }

    public static int hash(Object... values) {
        return Arrays.hashCode(values);
    }

    public static String toString(Object o, String nullDefault) {
        return (o != null) ? o.toString() : nullDefault;
    }

    public static <T> T requireNonNull(T obj) {
        if (obj == null)
            throw new NullPointerException();
        return obj;
    }

    public static <T> T requireNonNull(T obj, String message) {
        if (obj == null)
            throw new NullPointerException(message);
        return obj;
    }

    /**
     * Returns defaultObj only when obj is null, and throws if defaultObj is null as well.
     */
    public static Object requireNonNullElse(Object obj, Object defaultObj) {
        return (obj != null) ? obj :
                requireNonNull(defaultObj, "defaultObj");
    }
}
