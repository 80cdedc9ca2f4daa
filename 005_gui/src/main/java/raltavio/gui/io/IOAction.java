/*
 * Lists the actions a user can pick, each with the device operation it runs; NONE carries a null
 * deviceOp. toString shows the localized text under devman.ioaction.<name>, or the constant's name
 * when there is none.
 */
package raltavio.gui.io;

import raltavio.gui.RaltavioGUI;
import raltavio.io.DeviceOperation;

/**
 * Device operations that the user can run from the results input or bind to
 * a {@link Trigger}.
 */
public enum IOAction {
    NONE(null),
    CLEAR(DeviceOperation.CLEAR),
    PRESENT_COMPETITION(DeviceOperation.PRESENT_COMPETITION),
    PRESENT_EVENT(DeviceOperation.PRESENT_EVENT),
    PRESENT_DIVER(DeviceOperation.PRESENT_DIVER),
    PRESENT_DIVE(DeviceOperation.PRESENT_DIVE),
    PRESENT_NEXT_DIVE(DeviceOperation.PRESENT_NEXT_DIVE),
    DISPLAY_AWARDS(DeviceOperation.DISPLAY_AWARDS),
    DISPLAY_START_LIST(DeviceOperation.DISPLAY_START_LIST),
    DISPLAY_RESULTS(DeviceOperation.DISPLAY_RESULTS);

    public final DeviceOperation deviceOp;

    IOAction(DeviceOperation deviceOp) {
        this.deviceOp = deviceOp;
    }

    @Override
    public String toString() {
        String text = RaltavioGUI.getString("devman.ioaction." + name());
        return text != null ? text : name();
    }
}
