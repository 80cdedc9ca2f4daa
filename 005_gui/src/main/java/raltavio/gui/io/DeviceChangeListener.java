/*
 * Callback for device changes: one call covers the whole list, the other a single device.
 */
package raltavio.gui.io;

public interface DeviceChangeListener {
    void devicesChanged();
    void deviceChanged(ConfiguredDevice device);
}
