/*
 * Describes the result-log driver to the host: a localized name and property labels from the
 * raltavio.io.resultlog.strings bundle, a stream IO type, one boolean log_result property, and
 * support for DISPLAY_AWARDS alone. newDevice builds a ResultLogDevice over the given host,
 * channel and properties.
 */
package raltavio.io.resultlog;

import raltavio.io.DeviceHost;
import raltavio.io.DeviceOperation;
import raltavio.io.Driver;
import raltavio.io.DriverProperty;
import raltavio.io.IOChannel;
import raltavio.io.IOType;

import java.util.Properties;
import java.util.ResourceBundle;

/**
 * log result driver. prints the result to an output stream
 */
public class ResultLogDriver implements Driver {
	
	private static final DriverProperty[] props = {
		new DriverProperty("log_result", Boolean.class),
	};
	
	String getString(String key) {
		return ResourceBundle.getBundle("raltavio.io.resultlog.strings").getString(key);
	}

	public String getName() {
		return getString("driver");
	}

	@Override
	public ResultLogDevice newDevice(DeviceHost host, Properties props, IOChannel io) {
		return new ResultLogDevice(host, io, props);
	}

	public IOType getIOType() {
		return IOType.STREAM;
	}

	public DriverProperty[] getProperties() {
		return props;
	}

	public String getPropertyName(DriverProperty prop) {
		return getString("prop." + prop.getId());
	}

	/**
	 * Returns "true" for any property name, which matches the device's own default for log_result.
	 */
	public String getDefaultValue(String prop) {
		return "true";
	}

	public boolean isOperationSupported(DeviceOperation op) {
		switch (op) {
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
