package raltavio.io;

/**
 * Definiert einen Wertungsauftrag an einen {@link Device}.
 * 
 *
 */
public class AwardRequest {
  /**
   * ALL and PENALTIES are only used with judge -1; only JUDGE carries a real judge index.
   */
  public static enum Mode {
    ALL, JUDGE, PENALTIES
  }

  /**
   * Der Modus des Wertungsauftrags.
   */
  public final Mode mode;
  /**
   * Das Jury-Mitglied, welches gewertet werden soll.
   * Ungleich <tt>-1</tt> nur für den Modus {@link Mode#JUDGE}.
   */
  public final int judge;

  /**
   * Standard-Wertungsauftrag für alle Wertungen.
   */
  public AwardRequest() {
    // The default request covers every judge, so no single judge index applies and -1 marks that.
    this.mode = Mode.ALL;
    this.judge = -1;
  }

  /**
   * Wertungsauftrag mit den angegebenen Daten.
   */
  public AwardRequest(final Mode mode, final int judge) {
    this.mode = mode;
    this.judge = judge;
  }
}
