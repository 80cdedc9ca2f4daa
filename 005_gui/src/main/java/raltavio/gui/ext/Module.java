/*
 * Wraps one extension jar with its own class loader and the descriptor read from
 * META-INF/raltavio.module inside it. loadModule builds the loader and reads the descriptor, and
 * on any failure it logs and returns null. The constructor requires a non-empty id, and that id
 * alone defines equality and the hash. The accessors read descriptor keys, and the loader serves
 * classes and services from the jar.
 */
package raltavio.gui.ext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.logging.Logger;

public class Module {
    private static final Logger logger = Logger.getLogger(Module.class.getName());
    private final String id;
    private final File file;
    private final ClassLoader loader;
    private final Properties moduleProperties;

    public static Module loadModule(File file) {
        logger.config("loading module "+file);
        URL fileURL;
        try {
            fileURL = file.toURI().toURL();
        } catch (MalformedURLException ex) {
            logger.severe(file.getPath()+": "+ex.toString());
            return null;
        }
        // With no parent given, the URLClassLoader delegates to the system class loader before
        // searching the jar.
        ClassLoader loader=new URLClassLoader(new URL[] { fileURL });
        InputStream propsStream=null;
        Properties props=new Properties();
        try {
            try {
                propsStream=loader.getResourceAsStream("META-INF/raltavio.module");
                if (propsStream==null) {
                    logger.warning(file+": no module descriptor");
                    return null;
                }
                props.load(propsStream);
            } finally {
                // The stream is closed even when load throws, and an IOException from either call
                // ends in the outer catch.
                if (propsStream!=null)
                    propsStream.close();
            }
        } catch (IOException ex) {
            logger.severe(file.getPath()+"::META-INF/raltavio.module:  "+ex.toString());
            return null;
        }
        try {
            return new Module(file, loader, props);
        } catch (IllegalArgumentException ex) {
            logger.severe(file+": "+ex);
        }
        return null;
    }

    private Module(File file, ClassLoader loader, Properties moduleProperties) {
        this.file=file;
        this.loader=loader;
        this.moduleProperties=moduleProperties;
        this.id=moduleProperties.getProperty("id");
        // hashCode and equals depend on the id, and loadModule turns this exception into a null
        // result.
        if (id==null || id.isEmpty())
            throw new IllegalArgumentException("module has no id");
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof Module)
            return ((Module)other).id.equals(id);
        else return false;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        Locale l=Locale.getDefault();
        // The localized key comes first: with a default locale language of "fr" the lookup is
        // "name.fr", then plain "name", then the id.
        String name=moduleProperties.getProperty("name."+l.getLanguage());
        if (name==null) {
            name=moduleProperties.getProperty("name");
            if (name==null)
                name=id;
        }
        return name;
    }

    public String getVendor() {
        return moduleProperties.getProperty("vendor");
    }

    public String getVersion() {
        return moduleProperties.getProperty("version");
    }

    public boolean hasContent(String contentType) {
        // A content type counts only when its key holds exactly "1", as in content.ruleset=1, so
        // "true" or a missing key gives false.
        return "1".equals(moduleProperties.getProperty("content."+contentType));
    }

    public <T> ServiceLoader<T> loadServices(Class<T> serviceType) {
        // Providers are found through this module's loader, so lookups cover the jar after its
        // parent loader.
        return ServiceLoader.load(serviceType, loader);
    }

    public ClassLoader getLoader() {
        return loader;
    }

}
