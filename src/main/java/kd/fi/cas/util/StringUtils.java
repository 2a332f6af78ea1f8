/*
 * Commons-lang3 check: a blank " " counts as non-empty here, unlike in EmptyUtil.
 */
package kd.fi.cas.util;

public class StringUtils {

    public static boolean isNotEmpty(String str) {
        return org.apache.commons.lang3.StringUtils.isNotEmpty(str);
    }
}
