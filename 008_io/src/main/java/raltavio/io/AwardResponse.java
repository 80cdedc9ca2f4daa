package raltavio.io;

/**
 * Eine Wertung, die ein {@link Device} über
 * {@link DeviceHost#updateAwards(Device, AwardRequest, boolean, AwardResponse...)} meldet.
 *
 */
public class AwardResponse {
  public static enum Type {
    /**
     * Wertung eines Kampfrichters.
     */
    JUDGE,
    /**
     * Maximalwertung.
     */
    MAXIMUM,
    /**
     * Abzug.
     */
    PENALTY
  }

  /**
   * Art der Wertung.
   */
  public final Type type;
  /**
   * Position ab 0: der Kampfrichter für {@link Type#JUDGE}; für {@link Type#MAXIMUM} und
   * {@link Type#PENALTY} 0 = Springer A, 1 = Springer B, sonst synchron.
   */
  public final int pos;
  /**
   * Die Wertung in halben Punkten (0..20, 255 = keine).
   */
  public final int value;

  /**
   * Values are stored as given, with no check of type, position or range.
   */
  public AwardResponse(final Type type, final int pos, final int value) {
    this.type = type;
    this.pos = pos;
    this.value = value;
  }
}
