/*
 * Runs a one-time rewrite of the device address settings, after which a marker key stops it from
 * running again.
 */
package raltavio.gui;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class SettingsMigrater
{
  public static Properties migrate(Properties properties)
  {
    if(!properties.containsKey("migration.dclive2016")) {
      // The names are copied first, so the loop walks a fixed set while settings are written.
      Set<String> props = new HashSet<>(properties.stringPropertyNames());
      
      for(String prop : props) {
        if(prop.startsWith("device.") && prop.endsWith(".config.addr")) {
          String propv = properties.getProperty(prop, "");
          if(propv.toLowerCase().endsWith("/cgi-bin/raltavio-live-upload")) {
            // 29 is the length of the matched suffix, so x/cgi-bin/raltavio-live-upload becomes
            // x/raltavio/competitions/; the suffix test ignores case.
            RaltavioGUI.setProp(prop, propv.substring(0, propv.length() - 29) + "/raltavio/competitions/");
          }
        }
      }
      
      RaltavioGUI.setProp("migration.dclive2016", "1");
    }
    
    return properties;
  }
}
