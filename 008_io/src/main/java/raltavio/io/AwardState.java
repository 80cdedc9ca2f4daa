package raltavio.io;

/**
 * Definiert den Zustand der eingegebenen Wertungen.
 * 
 *
 */
public class AwardState {
  /**
   * The caller of DeviceHost.getCurrentAwards must supply this array's storage; the host only
   * fills it.
   */
  public int[] awards;
  public boolean accepted;
  public int max1;
  public int max2;
  public int maxS;
  public int penalty1;
  public int penalty2;
  public int penaltyS;
}
