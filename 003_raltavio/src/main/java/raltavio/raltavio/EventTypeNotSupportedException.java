/*
 * Checked exception that carries no message or cause.
 */
package raltavio.raltavio;

public class EventTypeNotSupportedException extends Exception {

    public EventTypeNotSupportedException() {
    }
}
