/*
 * Formats diver and team names for API callers by delegating to the competition controller's diver
 * and team controllers, passing along its own name format and short-team-name preference. The
 * format starts as the competition's and is replaced, not mutated, when a maximum length is set.
 * Both settings apply to every later call. Diver and Team arguments must be the DiverImpl and
 * TeamImpl wrappers, because each method casts to reach the stored record.
 */
package raltavio.raltavio.compapi;

import raltavio.competition.Diver;
import raltavio.competition.NameFormatter;
import raltavio.competition.Team;
import raltavio.raltavio.CompetitionCtrl;
import raltavio.raltavio.NameFormat;
import raltavio.raltavio.data.Dive;
import raltavio.raltavio.data.Event;

public class NameFormatterImpl implements NameFormatter {
	private final CompetitionCtrl cc;

	private NameFormat nameFormat;

	private boolean teamShortNamePreferred;

	public NameFormatterImpl(CompetitionCtrl cc) {
		this.cc = cc;
		nameFormat = cc.getNameFormat();
	}
	
	@Override
	public void setMaxLength(int maxLength) {
		// Negative lengths are clamped to zero.
		if(maxLength < 0)
			maxLength = 0;

		// Assigns a new NameFormat built from the current one, so earlier settings carry forward
		// while the object read from the controller is not changed in place.
		nameFormat = new NameFormat(nameFormat, maxLength);
	}

	@Override
	public void setTeamShortNamePreferred(boolean preferShort) {
		teamShortNamePreferred = preferShort;
	}

	@Override
	public String formatName(String firstName, String lastName) {
		return nameFormat.formatName(firstName, lastName);
	}

	@Override
	public String getDiverName(Diver diver) {
		return cc.getDiverCtrl().getName(((DiverImpl)diver).diver, nameFormat);
	}

	@Override
	public String getDiverName(Diver diver, int round) {
		// The per-round variant looks up the diver's event and its dive for that round, then hands
		// both to the controller together with the diver.
		Event e = cc.getEventCtrl().getEvent(((DiverImpl)diver).diver.getEventPk());
		Dive d = cc.getDiveCtrl().getDive(((DiverImpl)diver).diver, round);
		return cc.getDiverCtrl().getName(((DiverImpl)diver).diver, d, e, nameFormat);
	}

	@Override
	public String getDiverTeamName(Diver diver) {
		// Team names take only the length limit from the name format, plus the short-name flag.
		return cc.
				getDiverCtrl().getTeamName(((DiverImpl)diver).diver, nameFormat.getMaxLength(), teamShortNamePreferred);
	}
	@Override
	public String getDiverTeamName(Diver diver, int round) {
		Event e = cc.getEventCtrl().getEvent(((DiverImpl)diver).diver.getEventPk());
		Dive d = cc.getDiveCtrl().getDive(((DiverImpl)diver).diver, round);
		return cc.
				getDiverCtrl().getTeamName(((DiverImpl)diver).diver, d, e, nameFormat.getMaxLength(), teamShortNamePreferred);
	}

	@Override
	public String getDiverSecondaryTeamName(Diver diver) {
		return cc.
				getDiverCtrl().getTeam2Name(((DiverImpl)diver).diver, nameFormat.getMaxLength(), teamShortNamePreferred);
	}

	@Override
	public String getDiverSecondaryTeamName(Diver diver, int round) {
		return cc.
				getDiverCtrl().getTeam2Name(((DiverImpl)diver).diver, nameFormat.getMaxLength(), teamShortNamePreferred);
	}

	@Override
	public String getTeamName(Team team) {
		return cc.getTeamCtrl().getName(((TeamImpl)team).t, nameFormat.getMaxLength(), teamShortNamePreferred);
	}

}
