/*
 * Reads version data from a version.properties resource beside this class and prints selected
 * values from the command line.
 */
package raltavio.raltavio;

import java.io.InputStream;
import java.util.Properties;

public class Version {

    /**
     * Cached once a load succeeds; stays null after a failed load.
     */
    private static Properties versionProperties;

    /**
     * On any exception, the properties loaded so far, possibly none, are returned without caching,
     * so the next call tries again.
     */
    public static Properties getVersionProperties() {
        if (versionProperties == null) {
            final Properties props = new Properties();
            try {
                InputStream res = null;
                try {
                    res = Version.class.getResourceAsStream("version.properties");
                    props.load(res);
                } finally {
                    if (res != null) {
                        res.close();
                    }
                }
            } catch (Exception ex) {
                return props;
            }
            versionProperties = props;
        }
        return versionProperties;
    }

    public static String getVersion() { 
        return getVersionProperties().getProperty("version");
    }

    public static String getBuildDate() {
        return getVersionProperties().getProperty("date");
    }

    public static String getCopyright() {
        return "Copyright (C) 1995-2021 Jane Example";
    }

    public static String getAPIVersion() {
        return getVersionProperties().getProperty("version.api");
    }
    
    /**
     * Only static methods; no instances.
     */
    private Version() {
    }

    /**
     * Prints the value named by the first argument, or the version when none is given; an unknown
     * argument exits with status 1.
     */
    public static void main(final String[] args) {
        if (args.length == 0) {
            System.out.println(getVersion());
        }
        else if (args[0].equals("version")) {
            System.out.println(getVersion());
        }
        else if (args[0].equals("version-nolf")) {
            System.out.print(getVersion());
        }
        else if (args[0].equals("build-date")) {
            System.out.println(getBuildDate());
        }
        else if (args[0].equals("copyright")) {
            System.out.println(getCopyright());
        }
        else if (args[0].equals("win32-version")) {
            // Dots become commas and ",0" is appended, so 1.2.3 becomes 1,2,3,0.
            System.out.println(getVersion().replace(".", ",") + ",0");
        }
        else if (args[0].equals("win32-version-nolf")) {
            System.out.print(getVersion().replace(".", ",") + ",0");
        }
        else {
            System.exit(1);
        }
    }
    
}
