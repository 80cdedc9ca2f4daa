package raltavio.io;

import java.io.IOException;

/**
 * Ein IO-Kanal ist eine Abstraktion einer seriellen Schnittstelle, bei der immer mit
 * Bytes gearbeitet wird.
 * 
 *
 */
public interface IOChannel {

  /**
   * Öffnet den IO-Kanal.
   * 
   * @param disconnectTimeout Die maximale Zeit in Millisekunden, die der IO-Kanal wartet,
   *        bis er sich selbst disconnected. Ist der Wert kleiner oder gleich <tt>0</tt>,
   *        dann wird kein Timeout gesetzt.
   */
  void open(final int disconnectTimeout) throws IOException;

  /**
   * Schließt den IO-Kanal.
   */
  void close() throws IOException;

  /**
   * Gibt an, ob der IO-Kanal geschlossen ist.
   * 
   * @return <tt>true</tt> - IO-Kanal ist geschlossen (oder wurde noch nicht geöffnet) und
   *         kann nur erneut geöffnet werden;<br>
   *         <tt>false</tt> - IO-Kanal kann genutzt werden.
   */
  boolean isClosed();

  /**
   * Schreibt die Bytes.
   */
  void write(byte[] data, int offset, int length) throws IOException;

  /**
   * Gibt den Lese-Timeout an.
   * 
   * @param ms Die Zeit in Millisekunden für das Timeout.
   */
  void setReadTimeout(int ms);

  /**
   * Liest Daten in das Array.
   */
  int read(byte[] b, int off, int len) throws IOException;

  /**
   * Wartet, bis Daten ankommen oder das Timeout abgelaufen ist.
   * 
   * @param timeout Timeout in Millisekunden.
   * @return <tt>true</tt>, wenn Daten angekommen sind, ansonsten <tt>false</tt>.
   */
  boolean waitForInput(int timeout) throws IOException;

  /**
   * Unterbricht das Warten auf Daten von {@link #waitForInput(int)}.
   */
  void interruptWait() throws IOException;

}
