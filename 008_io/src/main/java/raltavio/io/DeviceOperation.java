package raltavio.io;

/**
 * These operations are passed to Device.execute together with a data object.
 * Driver.isOperationSupported tells whether a driver's devices accept a given operation. The host
 * receives results for GET_AWARDS through DeviceHost.updateAwards. ABORT_AWARDS ends that request
 * without such a result.
 */
public enum DeviceOperation {
  /**
   * Das Device soll den aktuellen Zustand präsentieren.
   */
  UPDATE,
  /**
   * Wechselt das angezeigte Bild vom aktuellen Zustand auf einen Grundzustand.
   */
  CLEAR,
  /**
   * Anzeige der Wettkampfdaten.
   */
  PRESENT_COMPETITION,
  /**
   * Anzeige der Veranstaltungsinformationen.
   */
  PRESENT_EVENT,
  /**
   * Anzeige der Wettkämpferinformationen.
   */
  PRESENT_DIVER,
  /**
   * Anzeige der Sprunginformationen.
   */
  PRESENT_DIVE,
  /**
   * Wechselt zum n&auml;chsten Sprung.
   */
  PRESENT_NEXT_DIVE,
  /**
   * Zeigt die Wertungen an.
   */
  DISPLAY_AWARDS,
  /**
   * Zeigt die Startliste an.
   */
  DISPLAY_START_LIST,
  /**
   * Zeigt die Ergebnisliste an.
   */
  DISPLAY_RESULTS,
  /**
   * Setzt die Kampfrichter.
   */
  SET_JUDGES,
  /**
   * Fordert Wertungen an. Nicht alle Device-Treiber unterstützen dies.
   */
  GET_AWARDS,
  /**
   * Der Wertungsauftrag soll abgebrochen werden. Es soll also kein Resultat über
   * {@link DeviceHost#updateAwards(Device, AwardRequest, boolean, AwardResponse...)}
   * zurückgegeben werden.
   */
  ABORT_AWARDS,
  /**
   * Ruft den Kontrollbildschirm des Device auf.
   */
  OPEN_CONTROL,
  /**
   * Zeigt die Informationen für die angegebene Veranstaltungsgruppe an.
   */
  PRESENT_EVENT_GROUP,
  /**
   * Zeigt die Startliste für die angegebene Veranstaltungsgruppe an.
   */
  DISPLAY_START_LIST_GROUP,
  /**
   * Zeigt die Ergebnisliste für die angegebene Veranstaltungsgruppe an.
   */
  DISPLAY_RESULTS_GROUP,
  /**
   * Zeigt die Kampfrichter an.
   */
  PRESENT_JUDGES;
}
