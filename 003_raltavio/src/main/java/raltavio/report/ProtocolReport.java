/*
 * Builds an XML DOM results protocol for diving events, with one "protocol" element per event.
 * report either walks the requested events, taking each event's divers from its results, or walks
 * explicit per-event diver selections, sorting each with DiverResultCmp. For each event,
 * addProtocolReport writes the localized header labels and reportEvent adds the event data beneath
 * that protocol element. reportEvent then calls reportDiver for every diver, and reportDiver
 * delegates dive rows, the D.F. sum and per-judge averages to reportDives. When the phases option
 * is set on a phased event, getPhaseInfo collects the other phases and reportDiver repeats
 * reportDives for each one.
 */
package raltavio.report;

import raltavio.raltavio.Award;
import raltavio.raltavio.DiveCtrl;
import raltavio.raltavio.DiverCtrl;
import raltavio.raltavio.EventCtrl;
import raltavio.raltavio.EventFormat;
import raltavio.raltavio.EventPhase;
import raltavio.raltavio.EventType;
import raltavio.raltavio.ParticipantCtrl;
import raltavio.raltavio.RankFormat;
import raltavio.raltavio.ResultNum;
import raltavio.raltavio.data.Dive;
import raltavio.raltavio.data.DiveList;
import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.Participant;
import raltavio.raltavio.data.SyncroDive;
import raltavio.raltavio.data.cmp.DiverResultCmp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProtocolReport extends AbstractReport {
	
	/**
	 * This option is used to fill all D.F. values in the sheet regardless of "limited rounds" settings. 
	 */
	public static final String SUM_ALL_DD_OPTION = "PRT_OPT_SUM_ALL_DD";
	/**
	 * Include space for signature.
	 */
	public static final String SIG_OPTION = "PRT_OPT_PROTOCOL_SIG";
	/**
	 * Compact results sheet - allows smaller rows.
	 */
	public static final String COMPACT_SHEET_OPTION = "PRT_OPT_PROTOCOL_COMPACT_SHEET";
	/**
	 * Include results from all phases of the contest.
	 */
	public static final String PHASES_OPTION = "PRT_OPT_PROTOCOL_PHASES";
	/**
	 * Do not include list of judges used in the contest.
	 */
	public static final String NO_JUDGES_OPTION = "PRT_OPT_PROTOCOL_NO_JUDGES";
	/**
	 * Do not include averages for each award.
	 */
	public static final String NO_AVG_OPTION = "PRT_OPT_PROTOCOL_NO_AVERAGES";
	
	
	/**
	 * The supports* overrides report true for date, event and diver selection. The static option
	 * names are flags looked up through req.testOption.
	 */
	@Override
	public boolean supportsDate() {		return true;	}

	@Override
	public boolean supportsEvents() { return true; }
	
	@Override
	public boolean supportsDivers() { return true; }
	
	/**
	 * Creates the "protocol" element, adds the shared report header and fills it with label texts
	 * taken from the request's localized strings. The returned element is the parent under which
	 * reportEvent nests the event. Both dd-label and dd-label-short read the same
	 * "print.label.head.dd" key.
	 */
	private Element addProtocolReport(Element parentElem, ReportRequest req, Event event) {
		Element dlElem = appendElem(parentElem, "protocol");
		if (req.testOption(SIG_OPTION)) 
			dlElem.setAttribute("signature", "true");
		Element headerElem = addReportHeader(dlElem, req, event);
		appendText(headerElem, "diver-label", req.getString("print.label.diver"));
		appendText(headerElem, "team-label", req.getString("print.label.team"));
		appendText(headerElem, "team2-label", req.getString("print.label.team2"));
		appendText(headerElem, "event-label", req.getString("print.label.event"));
		appendText(headerElem, "competition-label", req.getString("print.label.competition"));
		appendText(headerElem, "place-label", req.getString("print.label.place"));
		appendText(headerElem, "date-label", req.getString("print.label.date"));
		appendText(headerElem, "place-date-label", req.getString("print.label.place_date"));
		appendText(headerElem, "final-result-label", req.getString("print.label.final_result"));
		appendText(headerElem, "rank-label", req.getString("print.label.rank"));
		appendText(headerElem, "averages-label", req.getString("print.label.averages"));
		appendText(headerElem, "result-label", req.getString("print.label.result"));
		appendText(headerElem, "result-label-short", req.getString("print.label.head.result"));
		appendText(headerElem, "sum-label", req.getString("print.label.sum"));
		appendText(headerElem, "sum-label-short", req.getString("print.label.head.sum"));
		appendText(headerElem, "total-label", req.getString("print.label.total"));
		appendText(headerElem, "total-label-short", req.getString("print.label.head.total"));
		appendText(headerElem, "awards-label", req.getString("print.label.awards"));
		appendText(headerElem, "dd-label", req.getString("print.label.head.dd"));
		appendText(headerElem, "dd-label-short", req.getString("print.label.head.dd"));
		appendText(headerElem, "height-label", req.getString("print.label.height"));
		appendText(headerElem, "height-label-short", req.getString("print.label.head.height"));
		appendText(headerElem, "dive-label", req.getString("print.label.dive"));
		appendText(headerElem, "dive-label-short", req.getString("print.label.head.dive"));
		appendText(headerElem, "penalty-label", req.getString("print.label.penalty"));
		appendText(headerElem, "penalty-label-short", req.getString("print.label.head.penalty"));
		appendText(headerElem, "yob-label", req.getString("print.label.yob"));
		appendText(headerElem, "dd-sum-label", req.getString("print.label.ddsum"));
		appendText(headerElem, "signature-label", req.getString("print.label.signature"));
		appendText(headerElem, "start-number-label", req.getString("print.label.start_number"));
		return dlElem;
	}

	// returns true if any dive is done
	private boolean reportDives(
			Element parentElem, ReportRequest req,
			Event event, Diver diver,
			List<Dive> dives,
			DiveCtrl dic, 
			int maxJudges, int limMask, boolean sumAllDD, int nrounds) {
		// Fills a "dives" element and sets rounds, started, dd-sum and averages on parentElem,
		// which is either a diver element or a phase element. It returns true once at least one
		// dive is done, and reportDiver uses that to decide whether to print the result and rank.
		Element divesElem = appendElem(parentElem, "dives");
		// One slot per judge position, in the order getAwards returns awards. The -1 marker
		// separates "no counted award" from a real zero.
		final int judgeAvg[] = new int[maxJudges];
		Arrays.fill(judgeAvg, -1); // no average
		int avgCount = 0;
		int ddSum = 0;
		boolean started = false;
		int diveCount = 0;
		for (Dive dive : dives) {
			// Dives with an empty status produce no row and do not affect diveCount.
			if (dic.getDiveStatus(dive, event).isEmpty())
				continue;
			// This is the zero-based number of the last reported dive plus one, not a count of
			// dives. For example, if the last reported dive has number 5, diveCount becomes 6 even
			// when earlier numbers were skipped.
			diveCount = dive.getNumber() + 1;
			Element diveElem;
			// A syncro row carries both partners' dive strings and its own syncro penalty and
			// max-award. Both height fields come from the same dive height. Penalties appear only
			// when nonzero, and max-award values only when they differ from 20.
			if (event.isSyncro()) {
				diveElem = appendElem(divesElem, "sdive");
				SyncroDive sdive = dic.getSyncroDive(dive);
				appendText(diveElem, "dive1", dic.getDiveString(event, dive)); 
				appendText(diveElem, "dive2", dic.getSyncroDiveString(event, dive)); 
				appendText(diveElem, "height1", dive.getHeightString(req.decimalSeparator));
				appendText(diveElem, "height2", dive.getHeightString(req.decimalSeparator));
				if (dive.getAwPenalty() != 0)
					appendText(diveElem, "penalty1", "-" + Award.toShortString(dive.getAwPenalty()));
				if (sdive.getAwPenalty2() != 0)
					appendText(diveElem, "penalty2", "-" + Award.toShortString(sdive.getAwPenalty2()));
				if (sdive.getAwPenaltyS() != 0)
					appendText(diveElem, "syncro-penalty", "-" + Award.toShortString(sdive.getAwPenaltyS()));
				if (dive.getAwMaxAward() != 20)
					appendText(diveElem, "max-award1", Award.toShortString(dive.getAwMaxAward()));
				if (sdive.getAwMaxAward2() != 20)
					appendText(diveElem, "max-award2", Award.toShortString(sdive.getAwMaxAward2()));
				if (sdive.getAwMaxAwardS() != 20)
					appendText(diveElem, "syncro-max-award", Award.toShortString(sdive.getAwMaxAwardS()));
			} else {
				diveElem = appendElem(divesElem, "dive");
				appendText(diveElem, "dive", dic.getDiveString(event, dive)); 
				appendText(diveElem, "height", dive.getHeightString(req.decimalSeparator));
				if (dive.getAwPenalty() != 0)
					appendText(diveElem, "penalty", "-" + Award.toShortString(dive.getAwPenalty()));
				if (dive.getAwMaxAward() != 20)
					appendText(diveElem, "max-award", Award.toShortString(dive.getAwMaxAward()));
			}
			appendText(diveElem, "dd", dive.getDDString(req.decimalSeparator));
			appendText(diveElem, "pos", Integer.toString(dive.getNumber()+1));
			// Bit (number+1) of limMask excludes a dive from the D.F. sum unless sumAllDD is set.
			// For example, dive number 2 tests bit 3 (mask value 8), and bit 0 is never consulted.
			if (dive.hasDd() && (sumAllDD || (limMask & (1 << (dive.getNumber()+1))) == 0)) {
				// The D.F. is packed with the whole units in the low nibble and the tenths in the
				// next nibble, and ddSum accumulates tenths. For example, 0x23 gives 3*10 + 2 =
				// 32, which stands for 3.2.
				ddSum += (dive.getDd() & 0xf) * 10 + ((dive.getDd() >> 4) & 0xf);
			}
			int judgeIdx = 0;
			for (int award : dic.getAwards(event, dive)) {
				appendText(diveElem, "award", Award.toString(award, req.decimalSeparator));
				// Every award is printed, but only awards of done dives within 0..20 add to that
				// judge's total.
				if (dive.isDone() && award >= 0 && award <= 20) {
					if (judgeAvg[judgeIdx] == -1)
						judgeAvg[judgeIdx] = award;
					else
						judgeAvg[judgeIdx] += award;
				}
				judgeIdx++;
			}
			// Only done dives get sum, result and total. The phase-result is the running total
			// minus the diver's start points, so it shows what was scored in this event alone.
			if (dive.isDone()) {
				started = true;
				avgCount++;
				appendText(diveElem, "sum",	ResultNum.toString(dive.getSum2(), req.decimalSeparator));
				appendText(diveElem, "result",	ResultNum.toString(dive.getResult(), req.decimalSeparator));
				appendText(diveElem, "phase-result", ResultNum.toString(ResultNum.substract(
						dive.getTotal(), diver.getStartPoints()), req.decimalSeparator));
				appendText(diveElem, "total", ResultNum.toString(dive.getTotal(), req.decimalSeparator));
			}
		}
		// rounds
		parentElem.setAttribute("rounds", Integer.toString(Math.max(nrounds, diveCount)));
		
		// started or not
		parentElem.setAttribute("started", Boolean.toString(started));
		
		// dd sum
		if (ddSum != 0)
			appendText(parentElem, "dd-sum", Integer.toString(ddSum / 10) + req.decimalSeparator +  ddSum % 10);
		
		// averages for each judge
		if (!req.testOption(NO_AVG_OPTION)) {
			Element avgElem = appendElem(parentElem, "averages");
			for (int avgValue : judgeAvg) {
				if (avgValue != -1) {
					// The award integers are treated as half points here, and avg is in
					// hundredths. For example, a judge giving 13 and 14 over two done dives gives
					// avgValue 27, so (13*100 + 50) / 2 = 675, which stands for 6.75.
					int avg = ((avgValue >> 1) * 100 + (avgValue & 1) * 50) / avgCount;
					// Rounds half up to tenths on the hundredths digit, so 675 becomes 680 and
					// prints as 6.8. Only the tenths digit is printed afterwards.
					if ((avg % 10) >= 5) {
						avg += 10 - (avg % 10);
					}
					appendText(avgElem, "avg", Integer.toString(avg / 100) + req.decimalSeparator + ((avg % 100)/ 10));
				} else {
					// An empty avg element keeps the columns of the later judges aligned when a
					// judge has no counted award.
					appendElem(avgElem, "avg");
				}
				
			}
		}
		return started;
	}
	
	/**
	 * Writes one "diver" element with names, teams, participants, position and start points, then
	 * the main dives, the final result or rank, and optionally one "phase" element per other
	 * phase.
	 */
	private void reportDiver(Element parentElem, ReportRequest req, Event event, 
			Diver diver, int limMask, boolean sumAllDD, int nrounds,
			DiverCtrl dc, DiveCtrl dic, List<PhaseInfo> phases) {
		Element diverElem = appendElem(parentElem, "diver");
		diverElem.setAttribute("compact", req.testOption(COMPACT_SHEET_OPTION) ? "true" : "false");
		if (req.testOption(SIG_OPTION)) diverElem.setAttribute("sig", "true");
		diverElem.setAttribute("syncro", event.isSyncro() ? "true" : "false");
		appendText(diverElem, "name", dc.getName(diver, req.nameFormat));
		appendText(diverElem, "team", dc.getTeamNameWithNationality(diver));
		appendText(diverElem, "team2", dc.getTeam2NameWithNationality(diver));
		ParticipantCtrl pc = req.comp.getParticipantCtrl();
		// The participants array may hold null entries. These are skipped for ptcpn elements,
		// while the whole array is passed to the yob helper.
		Participant participants[] = dc.getParticipants(diver);
		appendPtcpnYOB(diverElem, "yob", participants);
		for (Participant ptcpn : participants) {
			if (ptcpn != null) {
				Element ptcpnElem = appendElem(diverElem, "ptcpn");
				appendText(ptcpnElem, "name", ptcpn.getName(req.nameFormat));
				appendText(ptcpnElem, "team", pc.getTeamNameWithNationality(ptcpn, 0));
				appendText(ptcpnElem, "team2", pc.getTeamNameWithNationality(ptcpn, 1));
				appendPtcpnYOB(ptcpnElem, "yob", ptcpn);
			}
		}
		// Position and start points are written only when positive and nonzero respectively, so
		// the output omits placeholders.
		if (diver.getPosition() > 0)
			appendText(diverElem, "pos", Integer.toString(diver.getPosition()));
		if (diver.getStartPoints() != 0)
			appendText(diverElem, "start-points", ResultNum.toString(diver.getStartPoints(), req.decimalSeparator));

		event.getEventType();
		
		// The judge arrays are sized for the largest judge count of any event type, so they fit
		// every event.
		final int maxJudges = EventType.getMaxJudgesAll();
		
		boolean started = reportDives(diverElem, req, event, diver, dc.getDives(diver), dic, maxJudges, limMask, sumAllDD, nrounds);

		// A stopped diver shows the rank string as its result and "-" as its rank. A diver with no
		// done dive gets neither element.
		if (diver.isStopped()) {
			appendText(diverElem, "result", dc.getRank(diver, RankFormat.NORMAL));
			appendText(diverElem, "rank", "-");
		} else if (started) {
			appendText(diverElem, "result", ResultNum.toString(diver.getResult(), req.decimalSeparator));
			appendText(diverElem, "rank", Integer.toString(diver.getRank()));
		}
		
		// The before and after flags compare each phase number with the current event's phase.
		// Phase 0 is marked preliminary.
		if (phases != null) {
			for (PhaseInfo pi : phases) {
				Element phaseElem = appendElem(diverElem, "phase");
				phaseElem.setAttribute("phase", Integer.toString(pi.phase));
				phaseElem.setAttribute("preliminary", Boolean.toString(0 == pi.phase));
				phaseElem.setAttribute("final", Boolean.toString(EventFormat.PHASE_FINAL == pi.phase));
				phaseElem.setAttribute("before", Boolean.toString(pi.phase < event.getPhase()));
				phaseElem.setAttribute("after", Boolean.toString(pi.phase > event.getPhase()));
				Event pEvent = pi.event;
				Diver pDiver;
				List<Dive> pDives;
				// A held phase has its own event, so the participant's diver is looked up there.
				// If the participant has no diver in it, the phase still gets an element, with no
				// dive rows.
				if (pEvent != null) {
					phaseElem.setAttribute("planned", "false");
					pDiver = dc.getDiver(pi.event, dc.getParticipant(diver));
					if (pDiver != null)
						pDives = dc.getDives(pDiver);
					else
						pDives = Collections.emptyList();
				} else {
					// A planned phase has no event yet. It reuses the current event and diver and
					// takes the dives from the diver's dive list of that phase's type, or uses no
					// dives if there is none.
					phaseElem.setAttribute("planned", "true");
					pEvent = event;
					pDiver = diver;
					DiveList dl = dc.getDiveList(diver, pi.diveListType);
					if (dl != null)
						pDives = dic.getDives(dl.getPk());
					else
						pDives = Collections.emptyList();
				}
				if (phaseElem != null) {
					phaseElem.setAttribute("name", pi.name);
					// reportDives writes the phase's rounds, started, dd-sum and averages onto the
					// phase element itself, and its return value is not used here.
					reportDives(phaseElem, req, pEvent, pDiver, pDives, dic, maxJudges, pi.limMask, sumAllDD, pi.nrounds);
				}
			}
		}
		
	}
	
	/**
	 * Holds the values reportDiver needs for one other phase. A null event means the phase has not
	 * been held, which makes it a planned phase.
	 */
	private static final class PhaseInfo {
		final int phase;
		final int nrounds;
		final int diveListType;
		final int limMask;
		final String name;
		final Event event;

		PhaseInfo(int phase, int nrounds, int diveListType, int limMask, String name, Event event) {
			this.phase = phase;
			this.nrounds = nrounds;
			this.diveListType = diveListType;
			this.limMask = limMask;
			this.name = name;
			this.event = event;
		}
		
	}
	
	/**
	 * Skips the current phase and any phase sharing its nonzero group. Rounds and name come from a
	 * format built for each phase, while the dive list type and the limited mask are derived from
	 * the current event's format.
	 */
	private List<PhaseInfo> getPhaseInfo(ReportRequest req, Event event, EventCtrl ec) {
		List<PhaseInfo> phases = new ArrayList<PhaseInfo>();
		final int grp = ec.getPhaseGroup(event);
		for (EventPhase phase : ec.getEventPhases(event)) {
			if (phase.phase == event.getPhase() || (grp != 0 && phase.group == grp))
				continue;
			EventFormat phaseFormat = new EventFormat(event.getSeries(), event.getCupType(), phase.phase, event.getEventType());
			PhaseInfo pi = new PhaseInfo(phase.phase, 
					event.getSeriesRules(req.comp).getSeriesRounds(phaseFormat),
					event.getSeriesRules(req.comp).getDiveListTypeOfPhase(event.getEventFormat(), phase.phase),
					event.getSeriesRules(req.comp).getSeriesLimitedMask(event.getEventFormat()),
					event.getSeriesRules(req.comp).getPhaseName(phaseFormat),
					phase.event);
			phases.add(pi);
		}
		return phases;
	}
	
	/**
	 * When divers is null, the event's own results list is used. The limited-rounds mask and the
	 * round count are computed once here and passed to every diver.
	 */
	private void reportEvent(Element parentElem, ReportRequest req, Event event, 
			List<Diver> divers, boolean sumAllDD) {
		EventCtrl ec = req.comp.getEventCtrl();
		DiverCtrl dc = req.comp.getDiverCtrl();
		DiveCtrl dic = req.comp.getDiveCtrl();
		final int limMask = event.getSeriesRules(req.comp).getSeriesLimitedMask(event);
		if (divers == null) {
			divers = ec.getResults(event);
		}
		Element eventElem = appendElem(parentElem, "event");
		appendText(eventElem, "syncro", event.isSyncro() ? "true" : "false");
		appendText(eventElem, "team", event.isTeamEvent() ? "true" : "false");
		appendText(eventElem, "type", event.getEventType().name());
		appendText(eventElem, "event-name", ec.getEventName(event));
		if (event.getNumber() != null)
			appendText(eventElem, "event-number", event.getNumber().toString());
		eventElem.setAttribute("series-name", ec.getSeriesName(event));
		eventElem.setAttribute("phase-name", ec.getPhaseName(event));
		eventElem.setAttribute("phase", Integer.toString(event.getPhase()));
		eventElem.setAttribute("preliminary", Boolean.toString(!event.isFinal() && event.getPhase() == 0));
		eventElem.setAttribute("final", Boolean.toString(event.isFinal()));
		final int rounds = ec.getRounds(event);
		final List<PhaseInfo> phases; 
		// Phase sections appear only when the event is phased and the request asks for them.
		// Otherwise phases stays null and reportDiver skips them.
		if (event.isPhased() && req.testOption(PHASES_OPTION)) {
			eventElem.setAttribute("phases", "true");
			phases = this.getPhaseInfo(req, event, ec);
		} else {
			eventElem.setAttribute("phases", "false");
			phases = null;
		}
		Element diversElem = appendElem(eventElem, "divers");
		for (Diver diver : divers) {
			reportDiver(diversElem, req, event, diver, limMask, sumAllDD, rounds, dc, dic, phases);
		}
		// The judges are appended after all divers, inside the same event element.
		if (!req.testOption(NO_JUDGES_OPTION)) {
			appendJudges(eventElem, event, req);
		}
	}
	
	
	/**
	 * When the request names divers, only those divers are reported, grouped per event. Otherwise
	 * each requested event reports its full results.
	 */
	@Override
	public Document report(ReportRequest req) {
		final Element reportElem = initReportDocument();
		final boolean sumAllDD = req.testOption(SUM_ALL_DD_OPTION);
		if (req.divers != null) {
			for (ReportRequest.EventDivers event : req.getEventDivers()) {
				// Sorts the request's own diver list in place, so the caller sees the new order
				// afterwards.
				Collections.sort(event.divers, DiverResultCmp.INSTANCE);
				reportEvent(addProtocolReport(reportElem, req, event.event), req, event.event, event.divers, sumAllDD);
			}
		} else {
			for (Event event : req.getEvents()) {
				reportEvent(addProtocolReport(reportElem, req, event), req, event, null, sumAllDD);
			}
		}
		// All protocol elements share the document created by initReportDocument, so returning its
		// owner returns the whole report.
		return reportElem.getOwnerDocument();
	}

}
