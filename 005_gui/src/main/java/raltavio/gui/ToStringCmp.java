package raltavio.gui;

import java.util.Comparator;

/**
 * Orders objects by their {@code toString()} text.
 */
public final class ToStringCmp implements Comparator<Object> {

    public static final ToStringCmp INSTANCE = new ToStringCmp();

    private ToStringCmp() {
    }

    @Override
    public int compare(Object o1, Object o2) {
        return o1.toString().compareTo(o2.toString());
    }

}
