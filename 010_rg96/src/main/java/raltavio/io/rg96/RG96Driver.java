/*
 * Registers the LED RG 96 with the host. It declares stream IO, an empty property list and a fixed
 * set of supported operations, and creates RG96Device instances. Labels come from the
 * raltavio.io.rg96.strings resource bundle, while toString returns a fixed text.
 */
package raltavio.io.rg96;

import raltavio.io.DeviceHost;
import raltavio.io.DeviceOperation;
import raltavio.io.Driver;
import raltavio.io.DriverProperty;
import raltavio.io.IOChannel;
import raltavio.io.IOType;
import raltavio.io.InvalidConfigurationException;

import java.util.Properties;
import java.util.ResourceBundle;

/**
 * LED RG 96 device driver implementation.
 */
public class RG96Driver implements Driver
{
    private static final DriverProperty[] PROPS =
    {
    };

    /**
     * Looks up the bundle on each call; a missing key throws MissingResourceException.
     */
    static String getString(String key)
    {
        return ResourceBundle.getBundle("raltavio.io.rg96.strings").getString(key);
    }

    @Override
    public String getName()
    {
        return getString("driver");
    }

    @Override
    public String toString()
    {
        return "LED RG 96";
    }

    @Override
    public IOType getIOType()
    {
        return IOType.STREAM;
    }

    @Override
    public DriverProperty[] getProperties()
    {
        return PROPS;
    }

    @Override
    public String getPropertyName(DriverProperty prop)
    {
        // Looks up the key "prop." followed by the property id.
        return getString("prop." + prop.getId());
    }

    @Override
    public String getDefaultValue(String prop)
    {
        // Returns null for every property.
        return null;
    }

    @Override
    public boolean isOperationSupported(DeviceOperation op)
    {
        // Lists the operations that RG96Device.execute acts on.
        return (op == DeviceOperation.CLEAR) ||
                (op == DeviceOperation.PRESENT_COMPETITION) ||
                (op == DeviceOperation.PRESENT_EVENT) ||
                (op == DeviceOperation.PRESENT_DIVER) ||
                (op == DeviceOperation.PRESENT_DIVE) ||
                (op == DeviceOperation.PRESENT_NEXT_DIVE) ||
                (op == DeviceOperation.DISPLAY_AWARDS) ||
                (op == DeviceOperation.DISPLAY_RESULTS) ||
                (op == DeviceOperation.DISPLAY_START_LIST) ||
                (op == DeviceOperation.OPEN_CONTROL);
    }

    @Override
    public RG96Device newDevice(DeviceHost host, Properties props, IOChannel io)
            throws InvalidConfigurationException
    {
        return new RG96Device(host, props, io);
    }
}
