package raltavio.raltavio;

/**
 * An ImportException, so handlers for that type also catch this one.
 */
public class NoCompatibleEventException extends ImportException {
	
	public NoCompatibleEventException(String msg) {
		super(msg);
	}

}
