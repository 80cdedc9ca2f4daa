package raltavio.io;

import raltavio.raltavio.data.Dive;
import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.Event;

/**
 * Definiert eine Anfrage nach dem nächsten Einzelsprung.
 * 
 *
 */
public class NextDiveRequest {

  /**
   * Die Veranstaltung, für die der nächste Sprung verlangt wird.
   */
  public final Event event;
  /**
   * Der (aktuelle) Wettkämpfer.
   */
  public final Diver diver;
  /**
   * Der aktuelle Sprung.
   */
  public final Dive dive;

  /**
   * Erzeugt eine Anfrage mit den angegebenen Daten.
   */
  public NextDiveRequest(final Event event, final Diver diver, final Dive dive) {
    // The references are stored as given; none of them is checked for null.
    this.event = event;
    this.diver = diver;
    this.dive = dive;
  }
}
