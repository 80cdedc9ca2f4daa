/*
 * Common type for competition change notifications; getSubject returns what changed.
 */
package raltavio.ui.event;

public interface CompetitionDataEvent {

	public Object getSubject();
}
