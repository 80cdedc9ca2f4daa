/*
 * Describes the web judge pad driver to the host. Its display name and property labels come from
 * the "strings" resource bundle, it declares three settings with their defaults, and it lists
 * which device operations it accepts. newDevice builds a WebJudgePadDeviceImpl from the host and
 * settings only, because the driver declares a private I/O type and takes no channel from the
 * host.
 */
package raltavio.io.webjudgepad;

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
 * Web judge pad driver: judges enter their awards on a web page served by the device.
 */
public class WebJudgePadDriverImpl implements Driver {

	/**
	 * The port is declared with the bounds 1 and 65535. usePassword is a Boolean and password a
	 * String, and getDefaultValue below gives a default for each of these ids.
	 */
	private static final DriverProperty[] props = {
		new DriverProperty("port", 1, 65535),
		new DriverProperty("usePassword", Boolean.class),
		new DriverProperty("password", String.class),
	};

	/**
	 * The bundle is looked up on every call with the default locale; a key missing from it makes
	 * getString throw MissingResourceException.
	 */
	static String getString(String key) {
		return ResourceBundle.getBundle("raltavio.io.webjudgepad.strings").getString(key);
	}

	public String getName() {
		return getString("driver");
	}

	@Override
	public WebJudgePadDeviceImpl newDevice(DeviceHost host, Properties props, IOChannel io)
			throws InvalidConfigurationException {
		// The io argument is not passed on, so callers may hand in null, as the tests do.
		return new WebJudgePadDeviceImpl(host, props);
	}

	public IOType getIOType() {
		return IOType.PRIVATE;
	}

	public DriverProperty[] getProperties() {
		return props;
	}

	public String getPropertyName(DriverProperty prop) {
		return getString("prop." + prop.getId());
	}

	/**
	 * Any id other than port and usePassword, the password included, defaults to an empty string.
	 */
	public String getDefaultValue(String prop) {
		if("port".equals(prop))
			return "8080";
		else if("usePassword".equals(prop))
			return "false";
		else
			return "";
	}

	/**
	 * Every operation not named in these cases is reported as unsupported.
	 */
	public boolean isOperationSupported(DeviceOperation op) {
		switch(op) {
		case UPDATE:
		case GET_AWARDS:
		case ABORT_AWARDS:
		case OPEN_CONTROL:
		case CLEAR:
		case PRESENT_EVENT:
		case PRESENT_DIVE:
		case DISPLAY_AWARDS:
			return true;
		default:
			return false;
		}
	}

	@Override
	public String toString() {
		return getName();
	}
}
