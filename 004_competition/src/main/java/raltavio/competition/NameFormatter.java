/*
 * Interface for turning people, divers and teams into display names; the context's
 * newNameFormatter returns one, and its two setters hold formatting options.
 */
package raltavio.competition;

/** Formats names as the competition is set to show them. */
public interface NameFormatter {
	void setMaxLength(int maxLength);
	void setTeamShortNamePreferred(boolean preferShort);
	String formatName(String firstName, String lastName);
	String getDiverName(Diver diver);
	String getDiverName(Diver diver, int round);
	String getDiverTeamName(Diver diver);
	String getDiverTeamName(Diver diver, int round);
	String getDiverSecondaryTeamName(Diver diver);
	String getDiverSecondaryTeamName(Diver diver, int round);
	String getTeamName(Team team);
}
