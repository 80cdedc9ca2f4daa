/*
 * Builds a StatusData snapshot of the running competition from the DeviceHost's current
 * selections. It fills in stages: the competition header, then the event's timing, rounds, judge
 * panels and ranked results, then the selected diver, then the selected dive, and finally that
 * dive's awards and scores. Each stage returns early when the host has no current event or diver,
 * the dive is missing or invalid, or the dive is not done yet, so later fields stay unset. The
 * selected diver's name and team fields are copied from its result entry, and computeAwardDiffs
 * adds "awards needed" hints to trailing divers while the event is still running.
 */
package raltavio.io;

import raltavio.raltavio.AssignedJudge;
import raltavio.raltavio.Award;
import raltavio.raltavio.CompetitionCtrl;
import raltavio.raltavio.DD;
import raltavio.raltavio.DiveHeight;
import raltavio.raltavio.JudgeAssign;
import raltavio.raltavio.NameFormat;
import raltavio.raltavio.ResultNum;
import raltavio.raltavio.data.Competition;
import raltavio.raltavio.data.Dive;
import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.Participant;
import raltavio.raltavio.data.SyncroDive;
import raltavio.raltavio.data.Team;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class StatusDataBuilder {

	private final DeviceHost host;
	/**
	 * Maximum length handed to NameFormat for every short name; teamShortNameLength is passed to
	 * every team-name lookup. Changing either affects only later builds.
	 */
	private int diverShortNameLength = 32;
	private int teamShortNameLength = 3;
	
	public StatusDataBuilder(final DeviceHost host) {
		this.host = host;
	}

	/**
	 * One Date is taken and formatted twice, so the date and date-time fields always show the same
	 * instant.
	 */
	public StatusData buildStatusData(final String action) {
		StatusData sd = new StatusData();
		sd.action = action;
		sd.latestUpdate = new Date();
		sd.dateFmt = host.getDateFormat().format(sd.latestUpdate);
		sd.dateTimeFmt = host.getDateTimeFormat().format(sd.latestUpdate);
		CompetitionCtrl comp = host.getCompetitionCtrl();
		Competition c = comp.getCompetition();
		sd.competition = c.getName();
		sd.place = c.getPlace();
		sd.startDate = c.getStartDate();
		sd.endDate = c.getEndDate();
		if(sd.startDate != null) {
			sd.startDateFmt = host.getDateFormat().format(sd.startDate);
		}
		if(sd.endDate != null) {
			sd.endDateFmt = host.getDateFormat().format(sd.endDate);
		}
		char decimalSeparator = comp.getDecimalSeparator();
		Event event = host.getCurrentEvent();
		Diver cdiver = host.getCurrentDiver();
		Dive dive = host.getCurrentDive();
		// Without a current event only the competition header is filled.
		if(event == null) {
			return sd;
		}
		sd.event = new StatusData.Event();
		sd.event.pk = event.getPk();
		sd.event.type = event.getEventType();
		sd.event.name = comp.getEventCtrl().getEventName(event);
		sd.event.startTime = event.getStartTime();
		if(sd.event.startTime != null) {
			sd.event.startTimeFmt = host.getDateTimeFormat().format(sd.event.startTime);
		}
		sd.event.endTime = event.getEndTime();
		if(sd.event.endTime != null) {
			sd.event.endTimeFmt = host.getDateTimeFormat().format(sd.event.endTime);
		}
		sd.event.divesPerRound = comp.getEventCtrl().getDivesPerRound(event);
		int rounds = comp.getEventCtrl().getRounds(event);
		// The value from getRounds is used as a per-dive count (it sizes the per-dive panel arrays
		// below), so dividing gives whole rounds: 10 dives at 2 per round gives 5. divesPerRound
		// must be non-zero here.
		sd.event.rounds = rounds / sd.event.divesPerRound;
		sd.event.finished = comp.getEventCtrl().isDone(event);
		// A finished event reports its last round; otherwise the round in progress is done rounds
		// plus one, e.g. 2 done gives round 3.
		if(sd.event.finished) {
			sd.event.round = sd.event.rounds;
		} else {
			sd.event.round = comp.getEventCtrl().getDoneRounds(event) + 1;
		}
		sd.event.judges = new StatusData.Judges();
		// Panel B is created first only when the event is panelled; panel A at index 0 is set up
		// below in both cases.
		if(comp.getEventCtrl().isPanelled(event)) {
			sd.event.judges.panels =  new StatusData.JudgePanel[2];
			sd.event.judges.panels[1] = new StatusData.JudgePanel();
			sd.event.judges.panels[1].judges = new StatusData.Judge[comp.getEventCtrl().getJudgeCountB(event)];
			sd.event.judges.panels[1].panel = "B";
		} else {
			sd.event.judges.panels = new StatusData.JudgePanel[1];
		}
		sd.event.judges.panels[0] = new StatusData.JudgePanel();
		sd.event.judges.panels[0].judges = new StatusData.Judge[comp.getEventCtrl().getJudgeCountA(event)];
		sd.event.judges.panels[0].panel = "A";
		// Each panel's array is sized for every dive, filled with 1-based dive numbers, then
		// trimmed to its count. With 4 dives where indexes 0 and 2 are panel A, A gets [1, 3] and
		// B gets [2, 4].
		if(sd.event.judges.panels.length > 1) {
			int pal= 0, pbl = 0;
			sd.event.judges.panels[0].rounds = new int[rounds];
			sd.event.judges.panels[1].rounds = new int[rounds];
			for(int i = 0; i < rounds; i++) {
				if(event.isPanelA(i)) {
					sd.event.judges.panels[0].rounds[pal++] = i + 1;
				} else {
					sd.event.judges.panels[1].rounds[pbl++] = i + 1;
				}
			}
			sd.event.judges.panels[0].rounds = Arrays.copyOf(sd.event.judges.panels[0].rounds, pal);
			sd.event.judges.panels[1].rounds = Arrays.copyOf(sd.event.judges.panels[1].rounds, pbl);
		}
		// A later judge with the same referee, assistant or secretary role replaces the earlier
		// one. A judge's pos must lie within its panel's judge count.
		for(AssignedJudge judge : comp.getEventCtrl().getJudges(event)) {
			if(JudgeAssign.REFEREE.equals(judge.assignment)) {
				sd.event.judges.referee = buildJudge(comp, event, judge);
			} else if(JudgeAssign.ASSISTANT.equals(judge.assignment)) {
				sd.event.judges.assistantReferee = buildJudge(comp, event, judge);
			} else if(JudgeAssign.SECRETARY.equals(judge.assignment)) {
				sd.event.judges.secretary = buildJudge(comp, event, judge);
			} else if(judge.assignment.isJudge()) {
				int panel;
				if(judge.assignment.panel == JudgeAssign.Panel.A) {
					panel = 0;
				} else {
					// Panel B judges fall back to panel A's slots when the event has only one
					// panel.
					panel = sd.event.judges.panels.length > 1 ? 1 : 0;
				}
				StatusData.Judge j = buildJudge(comp, event, judge);
				sd.event.judges.panels[panel].judges[judge.assignment.pos] = j;
			}
		}
		// Results (divers, teams, syncro teams)
		List<Diver> results = comp.getEventCtrl().getResults(event);
		sd.event.results = new StatusData.ResultEntry[results.size()];
		// firstResult relies on the rank-1 diver coming before the others in the results list,
		// since later ranks subtract from it.
		int firstResult = 0;
		// curRound is the number of dives started in an unfinished event; a ranked diver with
		// fewer dives done is marked pending, e.g. 5 started and 4 done.
		int curRound = sd.event.finished ? 0 : comp.getEventCtrl().getStartedDives(event);
		NameFormat shortNameFormat = new NameFormat(comp.getNameFormat(), diverShortNameLength);
		for(int i = 0; i < results.size(); i++) {
			StatusData.ResultEntry re = new StatusData.ResultEntry();
			Diver diver = results.get(i);
			re.pk = diver.getPk();
			re.position = diver.getPosition();
			re.name = comp.getDiverCtrl().getName(diver);
			re.shortName = comp.getDiverCtrl().getName(diver, shortNameFormat);
			re.team = comp.getDiverCtrl().getTeamName(diver, teamShortNameLength, true);
			re.nationality = comp.getDiverCtrl().getNationalityShortName(diver);
			re.participants = new ArrayList<>(4);
			for(Participant ptcpn : comp.getDiverCtrl().getParticipants(diver)) {
				// Null participant slots are skipped, so the list holds only real participants.
				if(ptcpn != null) {
					StatusData.Ptcpn ptcpn2 = new StatusData.Ptcpn();
					ptcpn2.name = ptcpn.getName(comp.getNameFormat());
					ptcpn2.shortName = ptcpn.getName(shortNameFormat);
					ptcpn2.team = comp.getParticipantCtrl().getTeamName(ptcpn, teamShortNameLength, true);
					ptcpn2.nationality = comp.getParticipantCtrl().getNationalityShortName(ptcpn);
					re.participants.add(ptcpn2);
				}
			}
			// For a stopped diver, disqualification takes precedence; otherwise no completed dive
			// means DNS and any completed dive means DNF.
			if(diver.isStopped()) {
				if(diver.isDisqualified()) {
					re.result = StatusData.Status.DQ.toString();
				} else if(comp.getDiverCtrl().getDoneDiveCount(diver) == 0) {
					re.result = StatusData.Status.DNS.toString();
				} else {
					re.result = StatusData.Status.DNF.toString();
				}
			} else if(diver.getRank() > 0) {
				re.rank = diver.getRank();
				re.result = ResultNum.toString(diver.getResult(), decimalSeparator);
				if(!sd.event.finished) {
					int dRound = comp.getDiverCtrl().getDoneDiveCount(diver);
					re.pending = dRound < curRound;
				}
				if(diver.getRank() > 1) {
					// A tie with the leader gives a zero difference, which leaves diffToFirst
					// unset and skips the award hints.
					int resultDiff = ResultNum.substract(firstResult, diver.getResult());
					if(resultDiff != 0) {
						re.diffToFirst = "-" + ResultNum.toString(resultDiff, decimalSeparator);
						if(!sd.event.finished) {
							computeAwardDiffs(comp, event, curRound, diver, re, results);
						}
					}
				} else {
					firstResult = diver.getResult();
				}
			} else {
				// An unranked diver still shows a result but gets no rank, pending flag or
				// differences.
				re.result = ResultNum.toString(diver.getResult(), decimalSeparator);
			}
			sd.event.results[i] = re;
		}
		// Without a current diver the snapshot ends after the results.
		if(cdiver == null) {
			return sd;
		}
		// selection
		StatusData.ResultEntry diverResult = null;
		// The current diver is looked up by pk among the result entries; it must be present,
		// because the fields below are read from that entry.
		for(StatusData.ResultEntry re : sd.event.results) {
			if(re.pk == cdiver.getPk()) {
				diverResult = re;
				break;
			}
		}
		sd.diver = new StatusData.Diver();
		sd.diver.pk = cdiver.getPk();
		sd.diver.position = cdiver.getPosition();
		sd.diver.name = diverResult.name;
		sd.diver.participants = diverResult.participants;
		sd.diver.shortName = diverResult.shortName;
		sd.diver.team = diverResult.team;
		sd.diver.nationality = diverResult.nationality;
		sd.diver.needAwards = diverResult.needAwards;
		sd.diver.rank = cdiver.getRank();
		sd.diver.result = diverResult.result;
		// Dive details are added only for a valid current dive.
		if(dive == null || !dive.isValid()) {
			return sd;
		}
		sd.diver.dive = new StatusData.DiveEntry();
		// The panel is chosen from the zero-based dive number, while the reported position is
		// one-based.
		sd.diver.dive.panel = event.getPanelForRound(dive.getNumber()).name();
		sd.diver.dive.position = dive.getNumber() + 1;
		sd.diver.dive.dd = DD.toString(dive.getDd(), decimalSeparator);
		sd.diver.dive.diverName = comp.getDiverCtrl().getName(cdiver, dive, event, comp.getNameFormat());
		sd.diver.dive.diverShortName = comp.getDiverCtrl().getName(cdiver, dive, event, shortNameFormat);
		SyncroDive sdive;
		// Synchronised events need the host's current syncro dive for the partner's height and
		// awards. Dive and height texts are shown once when both sides match and as "a / b"
		// otherwise.
		if(event.isSyncro()) {
			sdive = host.getCurrentSyncroDive();
			String dive1 = comp.getDiveCtrl().getDiveString(event, dive);
			String dive2 = comp.getDiveCtrl().getSyncroDiveString(event, dive);
			sd.diver.dive.dives = new String[] { dive1, dive2 };
			if(dive1.equals(dive2)) {
				sd.diver.dive.dive = dive1;
			} else {
				sd.diver.dive.dive = dive1 + " / " + dive2;
			}
			DiveHeight height1 = dive.getDiveHeight(), height2 = sdive.getDiveHeight();
			sd.diver.dive.heights = new String[] { 
					height1.toString(decimalSeparator),
					height2.toString(decimalSeparator) };
			if(height1.equals(height2)) {
				sd.diver.dive.height = sd.diver.dive.heights[0];
			} else {
				sd.diver.dive.height = sd.diver.dive.heights[0] + " / " + sd.diver.dive.heights[1];
			}
			sd.diver.dive.participants = sd.diver.participants;
		} else {
			sdive = null;
			sd.diver.dive.dive = comp.getDiveCtrl().getDiveString(event, dive);
			dive.getDiveHeight();
			sd.diver.dive.height = dive.getDiveHeight().toString(decimalSeparator);
			// Mixed team
			if(event.isTeamEvent()) {
				sd.diver.dive.participants = new ArrayList<>(2);
				sd.diver.dive.participants.add(sd.diver.participants.get(dive.getPtcpn1()));
				if(dive.isTeamSyncro()) {
					sd.diver.dive.participants.add(sd.diver.participants.get(dive.getPtcpn2()));
				}
			} else {
				sd.diver.dive.participants = sd.diver.participants;
			}
		}
		// Awards and scores are reported only once the dive is done.
		if(!dive.isDone()) {
			return sd;
		}
		// Both award arrays are sized by panel A's judge count, and an award value of 255 is shown
		// as an empty string.
		int jc = comp.getEventCtrl().getJudgeCountA(event);
		int[] awards = comp.getDiveCtrl().getEffectiveAwards(event, dive);
		sd.diver.dive.effectiveAwards = new String[jc];
		for(int i = 0; i < jc; i++) {
			if(awards[i] == 255) {
				sd.diver.dive.effectiveAwards[i] = "";
			} else {
				sd.diver.dive.effectiveAwards[i] = Award.toString(awards[i], decimalSeparator);
			}
		}
		sd.diver.dive.actualAwards = new String[jc];
		awards = dive.getAwards();
		for(int i = 0; i < jc; i++) {
			if(awards[i] == 255) {
				sd.diver.dive.actualAwards[i] = "";
			} else {
				sd.diver.dive.actualAwards[i] = Award.toString(awards[i], decimalSeparator);
			}
		}
		// Synchronised dives report penalty and maximum award separately for each side: side A
		// from the dive and side B from the syncro dive.
		if(event.isSyncro()) {
			sd.diver.dive.penaltyA = Award.toString(dive.getAwPenalty(), decimalSeparator);
			sd.diver.dive.maxAwardA = Award.toString(dive.getAwMaxAward(), decimalSeparator);
			sd.diver.dive.penaltyB = Award.toString(sdive.getAwPenalty2(), decimalSeparator);
			sd.diver.dive.maxAwardB = Award.toString(sdive.getAwMaxAward2(), decimalSeparator);
		} else {
			sd.diver.dive.penalty = Award.toString(dive.getAwPenalty(), decimalSeparator);
			sd.diver.dive.maxAward = Award.toString(dive.getAwMaxAward(), decimalSeparator);
		}
		// The raw sum is converted with sumToResult before formatting, unlike result and total,
		// which are formatted directly.
		sd.diver.dive.sum = ResultNum.toString(ResultNum.sumToResult(dive.getSum()), decimalSeparator);
		sd.diver.dive.result = ResultNum.toString(dive.getResult(), decimalSeparator);
		sd.diver.dive.total = ResultNum.toString(dive.getTotal(), decimalSeparator);
		
		return sd;
	}
	
	/**
	 * Walks the ranked divers from the top, recording for each higher rank the award difference
	 * this diver needs to reach it. The walk stops at the diver itself, and stops at ranks beyond
	 * 3 once one hint exists. It skips ranks already covered, and it skips divers that a diver who
	 * is not pending cannot pass. Repeated differences are recorded once. It fills re in place and
	 * leaves needAwards null when nothing was recorded.
	 */
	private StatusData.ResultEntry computeAwardDiffs(CompetitionCtrl comp, Event event, int curRound, 
			Diver diver, StatusData.ResultEntry re, List<Diver> divers) {
		re.needAwards = new ArrayList<>(2);
		int needRankDone = 0;
		int prevDiff = 0;
		for(Diver toDiver : divers) {
			if(toDiver == diver || (toDiver.getRank() > 3 && !re.needAwards.isEmpty())) {
				break;
			}
			if(needRankDone == toDiver.getRank()) {  // rank already covered
				continue;
			}
			if(!re.pending && !diver.isBefore(toDiver)) {  // not possible to make better
				continue;
			}
			// A difference of zero ends the walk, and a difference of 255 is passed over without a
			// hint.
			int diff = comp.getEventCtrl().getDiverDifference(event, diver, toDiver);
			if(diff == 0) {
				break;
			}
			if(diff != 255 && diff != prevDiff) {
				StatusData.AwardDiff adiff = new StatusData.AwardDiff();
				needRankDone = adiff.toRank = toDiver.getRank();
				adiff.award = Award.toShortString(diff);
				re.needAwards.add(adiff);
				prevDiff = diff;
			}
		}
		if(re.needAwards.isEmpty()) {
			re.needAwards = null;
		}
		return re;
	}

	public int getDiverShortNameLength() {
		return diverShortNameLength;
	}

	public void setDiverShortNameLength(int diverShortNameLength) {
		this.diverShortNameLength = diverShortNameLength;
	}

	public int getTeamShortNameLength() {
		return teamShortNameLength;
	}

	public void setTeamShortNameLength(int teamShortNameLength) {
		this.teamShortNameLength = teamShortNameLength;
	}

	/**
	 * Only panel judges get a position, and only synchronised events add a judge type from that
	 * position. A team name is set only when the judge has a team, looked up with length 0.
	 */
	private StatusData.Judge buildJudge(CompetitionCtrl comp, Event event, AssignedJudge judge) {
		StatusData.Judge j = new StatusData.Judge();
		if(judge.assignment.isJudge()) {
			j.position = judge.assignment.pos;
			if(event.isSyncro()) {
				j.type = event.getJudgeType(judge.assignment.pos).apiType;
			}
		}
		j.name = judge.judge.getName(comp.getNameFormat());
		Team team = comp.getJudgeCtrl().getTeam(judge.judge);
		if(team != null) {
			j.team = comp.getTeamCtrl().getName(team, 0, true);
		}
		return j;
	}

}
