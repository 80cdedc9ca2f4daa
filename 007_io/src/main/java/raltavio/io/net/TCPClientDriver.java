/*
 * Describes the TCP client driver: a server name and a port limited to 1–65535, with labels from
 * raltavio.io.net.strings. newChannel checks both values and resolves the server name once, so the
 * channel keeps a fixed address. getString is static so AuthType can also use it for its NONE
 * label.
 */
package raltavio.io.net;

import raltavio.io.DriverProperty;
import raltavio.io.IODriver;
import raltavio.io.IOType;
import raltavio.io.InvalidConfigurationException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.ResourceBundle;

public class TCPClientDriver implements IODriver {
    private static final DriverProperty[] props = new DriverProperty[] {
        new DriverProperty("server", String.class),
        new DriverProperty("port", 1, 65535),
    };

    static String getString(String key) {
        return ResourceBundle.getBundle("raltavio.io.net.strings").getString(key);
    }

    @Override
    public String getName() {
        return getString("driver");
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
        // Any property other than port, which here means server, defaults to "localhost".
        if (p.equals("port"))
            return "1";
        else
            return "localhost";
    }

    @Override
    public TCPClientChannel newChannel(Properties properties)
        throws InvalidConfigurationException
    {
        String server = properties.getProperty("server");
        if (server == null || server.length() == 0)
            throw new InvalidConfigurationException(getString("error.no_server"));
        int port;
        try {
            // A missing port makes parseInt(null) throw NumberFormatException, so the catch turns
            // both missing and non-numeric values into the same configuration error.
            port = Integer.parseInt(properties.getProperty("port"));
        } catch (Exception ex) {
            throw new InvalidConfigurationException(getString("error.invalid_port"));
        }
        InetAddress addr;
        try {
            // Name resolution happens here, not in open. An unknown host becomes a configuration
            // error carrying the resolver's message.
            addr = InetAddress.getByName(server);
        } catch (UnknownHostException ex) {
            throw new InvalidConfigurationException(getString("error.invalid_server") + ": " + ex.getLocalizedMessage());
        }
        return new TCPClientChannel(addr, port);
    }

    @Override
    public String toString() {
        return getName();
    }
}
