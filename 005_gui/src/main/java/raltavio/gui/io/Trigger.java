package raltavio.gui.io;

import raltavio.gui.RaltavioGUI;

/**
 * Results input events that run a device's configured {@link IOAction}.
 */
public enum Trigger {
    NEXT_DIVER,
    REQUEST_AWARDS,
    ACCEPT_AWARDS;

    @Override
    public String toString() {
        // Falls back to the constant name when getString gives null.
        String text = RaltavioGUI.getString("devman.trigger." + name());
        return text != null ? text : name();
    }
}
