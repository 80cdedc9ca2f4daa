/*
 * Describes the file driver to configuration code. It has a single "filename" property, and its
 * labels and errors come from the raltavio.io.file.strings bundle. newChannel rejects a missing or
 * empty filename with a localized InvalidConfigurationException. Otherwise it wraps the path in a
 * FileIOChannel without opening or checking the file.
 */
package raltavio.io.file;

import raltavio.io.DriverProperty;
import raltavio.io.IODriver;
import raltavio.io.IOType;
import raltavio.io.InvalidConfigurationException;

import java.io.File;
import java.util.Properties;
import java.util.ResourceBundle;

public class FileIODriver implements IODriver {
    private static final DriverProperty[] props = new DriverProperty[] {
        new DriverProperty("filename", String.class),
    };

    /**
     * The bundle is looked up on every call, and an absent key throws MissingResourceException.
     */
    String getString(String key) {
        return ResourceBundle.getBundle("raltavio.io.file.strings").getString(key);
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
        // The filename has no default, so the user must always supply it.
        return null;
    }

    @Override
    public FileIOChannel newChannel(Properties properties)
        throws InvalidConfigurationException
    {
        String filename = properties.getProperty("filename");
        if (filename == null || filename.length() == 0)
            throw new InvalidConfigurationException(getString("error.no_filename"));
        {
            File f = new File(filename);
        }
        {
            return new FileIOChannel(new File(filename));
        }
    }

    @Override
    public String toString() {
        return getName();
    }
}
