/*
 * Names a team by a full name and a short name.
 */
package raltavio.competition;

public interface Team {
	String getName();
	String getShortName();
}
