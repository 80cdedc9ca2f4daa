package raltavio.io;

import raltavio.raltavio.CompetitionCtrl;
import raltavio.raltavio.NameFormat;
import raltavio.raltavio.data.Dive;
import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.SyncroDive;

import java.awt.Window;
import java.io.File;
import java.text.DateFormat;

/**
 * Callback interface through which a Device reads the competition state and reports back. The
 * getters for file, web id, dive, syncro dive, diver and event may return null, and getJudgeCount
 * may return 0, so devices must handle those values. getCurrentAwards writes into the passed
 * AwardState, whose awards array the caller must allocate. updateAwards may be called several
 * times for one request: last false sends an intermediate state, and last true sends the final
 * one. log and logError take a null device for messages that do not come from a device.
 * deviceClosed is for closures the host did not start itself, such as a device shutting down on
 * its own or failing. Attributes are stored under any Object key.
 */
public interface DeviceHost {

  /**
   * Zustände des Hosts.
   */
  public static enum State {
    /**
     * Es wurde eine Wertung gestartet.
     */
    AWARD_REQUEST_STARTED,
    /**
     * Es wurde die Wertungseingabe geändert.
     */
    AWARDS_CHANGED,
    /**
     * Es wurde eine Wertung erfolgreich beendet. Die Daten sind gültig.
     */
    AWARD_REQUEST_FINISHED,
    /**
     * Die Wertungen wurden akzeptiert.
     */
    ACCEPTED_AWARDS,
    /**
     * Der Wettkämpfer wurde gewechselt.
     */
    DIVER_CHANGED,
    /**
     * Die Kampfrichter wurden geändert.
     */
    JUDGES_CHANGED;

  }

  /**
   * Gibt die Web-ID des Wettkampfes zurück.
   * 
   * @return die Web-ID des Wettkampfes oder <code>null</code>, wenn der
   *         Wettkampforganisationsdienst nicht aktiviert wurde.
   */
  String getCompetitionWebId();

  /**
   * Gibt die Datei des Wettkampfes zurück, der vom Device angezeigt werden soll oder
   * wurde.
   * 
   * @return die Datei des Wettkampfes oder <code>null</code> wenn der Wettkampf noch
   *         nicht gespeichert wurde.
   */
  File getCompetitionFile();

  /**
   * Gibt die Wettkampfsteuerung zurück.
   */
  CompetitionCtrl getCompetitionCtrl();

  /**
   * Gibt den aktuellen Sprung des Device zurück.
   * 
   * @return der Sprung oder <code>null</code>, wenn grade kein Einzelsprung angezeigt
   *         wird.
   */
  Dive getCurrentDive();

  /**
   * Gibt den aktuellen Synchronsprung des Device zurück.
   * 
   * @return der Sprung oder <code>null</code>, wenn grade kein Synchronsprung angezeigt
   *         wird.
   */
  SyncroDive getCurrentSyncroDive();

  /**
   * Gibt den aktuellen Wettkämpfer des Device zurück.
   * 
   * @return der Wettkämpfer oder <code>null</code>, wenn aktuell kein Wettkämpfer
   *         angemeldet ist.
   */
  Diver getCurrentDiver();

  /**
   * Gibt die aktuelle Veranstaltung des Device zurück.
   * 
   * @return das Event oder <code>null</code>, wenn grade kein Event angezeigt wird.
   */
  Event getCurrentEvent();

  /**
   * Gibt die Bezeichnung des angegebenen Events zurück.
   */
  String getEventName(Event event);

  /**
   * Gibt die Anzahl der Kampfrichter zurück.
   * 
   * @return die Anzahl der Kampfrichter oder <code>0</code>, wenn grade keine
   *         Kampfrichterwertung eingestellt ist.
   */
  int getJudgeCount();

  /**
   * Gibt den aktuellen Zustand der Wertungseingaben zurück.
   * 
   * @return ein Wertungseingabezustand. Für {@link AwardState#awards} muss hier der
   *         benötigte Speicher bereitgestellt werden.
   */
  AwardState getCurrentAwards(AwardState rtn);

  /**
   * Gibt das global ausgewählte Namensformat zurück.
   */
  NameFormat getNameFormat();

  /**
   * Gibt das global ausgewählte Datumsformat zurück.
   */
  DateFormat getDateFormat();

  /**
   * Gibt das global ausgewählte Datums- und Zeitformat zurück.
   */
  DateFormat getDateTimeFormat();

  /**
   * Fordert ein Device zu einem Neuzeichnen des Displays auf. Die Statusinformationen
   * kann das Device über {@link #getCompetitionCtrl()} und<br>
   * {@link #getCurrentEvent()} abrufen.
   */
  void requestUpdate(Device device, Object data);

  /**
   * Übermittelt die Wertungen der Kampfrichter an den Wettkampf.
   * 
   * @param device Device, welches die Wertung eingegeben hat.
   * @param request Art der Wertungsanforderung.
   * @param last Falls <tt>true</tt>, signalisiert das Abschicken der letzten Wertungen,
   *        ansonsten einen Zwischenstand.
   * @param awards Die Wertungen der Kampfrichter.
   */
  void updateAwards(Device device, AwardRequest request, boolean last,
                    AwardResponse... awards);

  /**
   * Protokolliert eine Informationsmeldung.
   * 
   * @param device Das Device, welches die Meldung ausgibt oder <tt>null</tt>, wenn keine
   *        Device-Meldung vorliegt.
   * @param msg Die Meldung.
   */
  void log(Device device, String msg);

  /**
   * Protokolliert eine Fehlermeldung.
   * 
   * @param device Das Device, bei dem der Fehler aufgetreten ist oder <tt>null</tt>, wenn
   *        es kein Device-Fehler ist.
   * @param msg Der Fehler.
   */
  void logError(Device device, String msg);

  /**
   * Wird aufgerufen, wenn das Device von sich aus oder abnormal geschlossen
   * wurde.
   */
  void deviceClosed(Device device, String error);

  /**
   * Gibt das Fenster des Hosts zurück.
   */
  Window getHostWindow();

  /**
   * Setzt ein Host-Attribut.
   */
  void setAttribute(Object key, Object value);

  /**
   * Gibt das Host-Attribut zu dem angegebenen key zurück.
   */
  Object getAttribute(Object key);

  /**
   * Zeigt einen Dialog zum Blättern auf die nächste Seite an.
   */
  boolean showNextPageDialog();
}
