package raltavio.io;

import java.util.Properties;

/**
 * Ein IO-Driver definiert eine Schnittstelle zur Erzeugung von {@link IOChannel}s.
 * 
 *
 */
public interface IODriver {

  /**
   * Gibt einen Namen für den Treiber zurück.
   */
  String getName();

  /**
   * Gibt an, ob der Treiber einen privaten IO-Kanal nutzt oder nur einen Datenstrom
   * erzeugt.
   */
  IOType getIOType();

  /**
   * Erzeugt einen IO-Kanal mit den angegebenen Properties.
   */
  IOChannel newChannel(Properties properties) throws InvalidConfigurationException;

  /**
   * Gibt die Eigenschaften des Treibers zurück. Der Nutzer der API kann die Valuen vor dem
   * Aufruf von {@link #newChannel(Properties)} konfigurieren.
   */
  DriverProperty[] getProperties();

  /**
   * Gibt den Schlüssel der Eigenschaft im Properties-Objekt zurück.
   * 
   * @param property Die Eigenschaft für die der Name abgerufen werden soll.
   * @return Der Schlüssel der Eigenschaft.
   */
  String getPropertyName(DriverProperty property);

  /**
   * Gibt einen Default-Wert für die angegebene Eigenschaft zurück.
   * 
   * @param property Die angegebene Eigenschaft.
   * @return Der Standard-Wert für die Eigenschaft oder <tt>null</tt>.
   */
  String getDefaultValue(String property);

}
