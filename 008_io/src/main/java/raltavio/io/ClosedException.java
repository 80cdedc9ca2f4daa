package raltavio.io;

import java.io.IOException;

/**
 * Eine Exception, welche anzeigt, dass ein IO-Kanal oder Device wegen Timeout oder
 * anderen Fehlerzuständen geschlossen bzw. disconnected wurde.
 * 
 *
 */
@SuppressWarnings("serial")
public class ClosedException extends IOException {

  /**
   * Because this is an IOException, it passes through every throws IOException clause of Device
   * and IOChannel.
   */
  public ClosedException(final String msg) {
    super(msg);
  }

}
