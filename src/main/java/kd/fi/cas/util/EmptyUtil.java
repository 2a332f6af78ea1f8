/*
 * Tests emptiness by runtime type, in a fixed order: null, text that is blank after trim, an empty
 * collection or map, a zero-length array of any element type, and a Long or Integer of zero. Any
 * other object, such as a Short 0 or a Double 0.0, counts as non-empty.
 */
package kd.fi.cas.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Empty means null, a blank string, an empty collection, map or array, or a zero id.
 */
public class EmptyUtil {

    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return obj.toString().trim().isEmpty();
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        if (obj instanceof Long || obj instanceof Integer) {
            return ((Number) obj).longValue() == 0L;
        }
        return false;
    }

    public static boolean isNoEmpty(Object obj) {
        return !isEmpty(obj);
    }
}
