package raltavio.io;

import java.io.IOException;

/**
 * Ein {@link Device} bietet eine Operationsschnittstelle für eine Wertungsanlage.
 *
 * <p>
 * Der interne Zustand eines Device kann <tt>connected</tt> und <tt>disconnected</tt>
 * sein. Nach dem Erzeugen eines Device ist es im <tt>disconnected</tt>-Zustand, in den es
 * durch Aufruf von {@link #disconnect()} auch wieder wechseln kann.
 *
 */
public interface Device {

  /**
   * Stellt die Verbindung zum Device her oder signalisiert die betriebsbereitschaft eines
   * Stream-Devices
   */
  void connect() throws IOException;

  /**
   * Schließt die Verbindung zum Device oder deaktiviert ein Stream-Device.
   */
  void disconnect() throws IOException;

  /**
   * Gibt an, ob das Device bereits verbunden ist.
   * 
   * @return <tt>true</tt> - device verbunden;<br>
   * <tt>false</tt> - device nicht verbunden.
   */
  boolean isConnected();

  /**
   * Führt die angegebene Operation mit den angegebenen Daten aus.
   */
  void execute(DeviceOperation operation, Object data) throws IOException;

}
