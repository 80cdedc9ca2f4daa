/*
 * Enumerates eight status values a diver can hold.
 */
package raltavio.raltavio;

/** Diver status. */
public enum DiverStatus {
    OK,
    STARTED,
    DONE,
    ABORTED,
    DISQUALIFIED,
    ERROR,
    CANT_COMPETE,
    ILLEGAL_AGE,
}
