/*
 * Small string helpers for splitting on one character, joining with a separator and upper-casing
 * the first character.
 */
package raltavio;

import java.util.Arrays;
import java.util.Collection;

public class StringUtils {
    /**
     * Keeps empty fields. start holds the index of the last separator, or -1 before the first, so
     * "a,,b" gives {a, "", b}, "a," gives {a, ""} and "" gives {""}. The array grows by one copy
     * per part.
     */
    public static String[] split(String str, char separator) {
        String[] parts = new String[0];
        int start = -1;

        while (start < str.length()) {
            String part;
            int nextSep = str.indexOf(separator, start + 1);
            if (nextSep == -1) {
                part = str.substring(start + 1);
                start = str.length();
            }
            else {
                part = str.substring(start + 1, nextSep);
                start = nextSep;
            }
            parts = Arrays.copyOf(parts, parts.length + 1);
            parts[parts.length - 1] = part;
        }

        return parts;
    }

    public static String join(String[] strings, String separator) {
        if (strings.length == 1) return strings[0];
        return join(Arrays.asList(strings), separator);
    }

    /**
     * A single element is returned as is, and an empty collection yields "".
     */
    public static String join(Collection<String> strings, String separator) {
        if (strings.size() == 1) return strings.iterator().next();
        StringBuilder buf = new StringBuilder(32);
        boolean first = true;
        for (String string : strings) {
            if (first) {
                first = false;
            }
            else {
                buf.append(separator);
            }
            buf.append(string);
        }
        return buf.toString();
    }

    public static String upperCaseFirst(String s) {
        if (s.length() > 0) {
            return Character.toUpperCase(s.charAt(0)) + s.substring(1);
        }
        return s;
    }
}
