/*
 * Checked exception with no fields or message of its own; callers must declare or catch it.
 */
package raltavio.raltavio;

@SuppressWarnings("serial")
public class AlreadyEnteredException extends Exception {}
