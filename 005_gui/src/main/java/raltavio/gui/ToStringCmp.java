package raltavio.gui;

import java.util.Comparator;

/**
 * Orders objects by their {@code toString()} text (none first).
 */
public final class ToStringCmp implements Comparator<Object> {

    /**
     * Holds no state, so one shared instance serves all callers.
     */
    public static final ToStringCmp INSTANCE = new ToStringCmp();

    private ToStringCmp() {
    }

    @Override
    public int compare(Object o1, Object o2) {
        // a device or group not yet named has no text
        String s1 = o1.toString();
        String s2 = o2.toString();
        // A null toString counts as empty text and sorts first. Null arguments themselves throw.
        return (s1 == null ? "" : s1).compareTo(s2 == null ? "" : s2);
    }

}
