package raltavio.io;

import java.util.Properties;

/**
 * Ein Device-Driver definiert eine Schnittstelle zur Erzeugung von {@link Device}s.
 * 
 *
 */
public interface Driver {

  /**
   * Gibt einen Namen für den Treiber zurück.
   */
  String getName();

  /**
   * Erzeugt ein neues Device mit bereits gesetzten Eigenschaften.
   * 
   * @param host Der Host des Device.
   * @param properties Die gesetzten Eigenschaften. Die Schlüssel werden über
   *        {@link #getPropertyName(DriverProperty)} ermittelt.
   * @param channel Ein Kommunikationskanal zum Display (null für
   *        stream-bezogene Druck-Devices).
   */
  Device newDevice(DeviceHost host, Properties properties, IOChannel channel) throws InvalidConfigurationException;

  /**
   * Gibt an, ob der Treiber einen privaten IO-Kanal nutzt oder nur einen Datenstrom
   * erzeugt.
   */
  IOType getIOType();

  /**
   * Gibt die Eigenschaften des Treibers zurück. Der Nutzer der API kann die Valuen vor dem
   * Aufruf von {@link #newDevice(DeviceHost, Properties, IOChannel)} konfigurieren.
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

  /**
   * Gibt an, ob die angegebene Operation vom generierten Gerät unterstützt wird. Es kann
   * jede Operation von {@link DeviceOperation#values} angegeben werden.
   * 
   * @param operation Die Operation.
   * @return <tt>true</tt> - Operation wird unterstützt;<br>
   *         <tt>false</tt> - Operation wird nicht unterstützt.
   */
  boolean isOperationSupported(DeviceOperation operation);
}
