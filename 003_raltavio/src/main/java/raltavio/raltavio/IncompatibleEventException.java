/*
 * An ImportException subtype, so callers can catch it alone or as ImportException.
 */
package raltavio.raltavio;

public class IncompatibleEventException extends ImportException {

    public IncompatibleEventException(String msg) {
        super(msg);
    }
}
