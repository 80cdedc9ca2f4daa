/*
 * Gives each dive entry state a fixed int code from 0 to 5 and groups the states: OK and DONE
 * count as a dive, the three ERROR states as invalid, and EMPTY as neither.
 */
package raltavio.raltavio;

public enum DiveStatus {
	
	EMPTY(0), OK(1), ERROR_DIVE(2), ERROR_HEIGHT(3),
	ERROR_DD(4), DONE(5);
	
	public final int value;
	
	private DiveStatus(int value) {
		this.value = value;
	}
	
	public boolean isDive() {
		switch (this) {
		case OK:
		case DONE:
			return true;
		default:
			return false;
		}
	}
	
	public boolean isInvalid() {
		switch (this) {
		case ERROR_DIVE:
		case ERROR_HEIGHT:
		case ERROR_DD:
			return true;
		default:
			return false;
		}
	}
	
	public boolean isEmpty() {
		return this == EMPTY;
	}
	
	public boolean isDone() {
		return this == DONE;
	}

}
