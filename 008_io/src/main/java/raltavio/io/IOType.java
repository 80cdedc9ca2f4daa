package raltavio.io;

/**
 * As described for Driver.newDevice, a STREAM device may receive a null IOChannel.
 */
public enum IOType {
  /**
   * Mit dem Device steht ein privater IO-Kanal zur Verfügung (z.B. serielle Schnittstelle,
   * wahlfreier Drucker).
   */
  PRIVATE,
  /**
   * Das Device nutzt einen Stream eines anderen Devices.
   */
  STREAM;
}
