/*
 * Describes the HTTP driver: a URL, two timeouts in seconds, an authentication type and
 * credentials. Labels come from raltavio.io.net.strings. All parsing and validation of these
 * values is left to the HTTPClientChannel constructor, which newChannel calls directly.
 */
package raltavio.io.net;

import raltavio.io.DriverProperty;
import raltavio.io.IODriver;
import raltavio.io.IOType;
import raltavio.io.InvalidConfigurationException;

import java.util.Properties;
import java.util.ResourceBundle;

public class HTTPClientDriver implements IODriver {
    /**
     * authType is typed by the enum so its choices are AuthType's constants. The timeouts are
     * strings because the channel accepts fractional seconds.
     */
    private static final DriverProperty[] props = new DriverProperty[] {
        new DriverProperty("url", String.class),
        new DriverProperty("connectTimeout", String.class),
        new DriverProperty("readTimeout", String.class),
        new DriverProperty("authType", AuthType.class),
        new DriverProperty("credentials", String.class),
    };

    String getString(String key) {
        return ResourceBundle.getBundle("raltavio.io.net.strings").getString(key);
    }

    @Override
    public String getName() {
        return getString("driver_http");
    }

    @Override
    public IOType getIOType() {
        return IOType.STREAM;
    }

    @Override
    public DriverProperty[] getProperties() {
        return props;
    }

    @Override
    public String getPropertyName(DriverProperty p) {
        return getString("prop." + p.getId());
    }

    @Override
    public String getDefaultValue(String p) {
        // The defaults are in seconds, matching how the channel parses them; url, authType and
        // credentials have none.
        if ("connectTimeout".equals(p))
            return "1";
        else if ("readTimeout".equals(p))
            return "5";
        else
            return null;
    }

    @Override
    public HTTPClientChannel newChannel(Properties properties)
        throws InvalidConfigurationException
    {
        // A bad URL, timeout, authentication type or missing credentials surfaces here as
        // InvalidConfigurationException from the constructor.
        return new HTTPClientChannel(properties);
    }

    @Override
    public String toString() {
        return getName();
    }
}
