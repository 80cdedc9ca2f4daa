/*
 * Adapts the competition controller and entity manager to the CompetitionContext interface used by
 * competition code. Most methods cast the API objects (EventImpl, DiverImpl, DiveImpl, PtcpnImpl,
 * TeamImpl) back to their data entities, call a controller obtained from cc, and wrap any returned
 * entities in new wrapper objects. Stock string keys are translated through a static enum map to
 * resource keys, and the controller resolves those keys to text. Only setQualified uses the entity
 * manager directly. The casts mean that callers must pass objects created by these wrappers; any
 * other implementation of the interfaces fails with ClassCastException.
 */
package raltavio.raltavio.compapi;

import raltavio.competition.Award;
import raltavio.competition.CompetitionContext;
import raltavio.competition.DD;
import raltavio.competition.Dive;
import raltavio.competition.DiveNumber;
import raltavio.competition.Diver;
import raltavio.competition.Event;
import raltavio.competition.Height;
import raltavio.competition.Participant;
import raltavio.competition.Result;
import raltavio.competition.Ruleset;
import raltavio.competition.Series;
import raltavio.competition.SyncroDive;
import raltavio.raltavio.AlreadyEnteredException;
import raltavio.raltavio.CompetitionCtrl;
import raltavio.raltavio.DiveDescr;
import raltavio.raltavio.DiveHeight;
import raltavio.raltavio.EventType;
import raltavio.raltavio.ResultNum;
import raltavio.raltavio.SeriesBits;
import raltavio.raltavio.SeriesRules;
import raltavio.raltavio.data.DiveList;
import raltavio.raltavio.data.Team;
import raltavio.platform.persistence.EntityManager;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class CompetitionContextImpl implements CompetitionContext {
	/**
	 * Maps each stock string to a resource key in the controller's string table; a StockString
	 * with no entry gives null from get, and that null is passed on to cc.getString unchanged.
	 */
	private static final Map<StockString, String> STOCK_STRINGS;
	private final CompetitionCtrl cc;
	private final EntityManager em;

	static {
		// Filled once at class load and only read afterwards.
		STOCK_STRINGS = new EnumMap<StockString, String>(StockString.class);
		STOCK_STRINGS.put(CompetitionContext.StockString.SERIES_SYSTEM_ONE_PHASE, "rules.comp_type.single");
		STOCK_STRINGS.put(CompetitionContext.StockString.SERIES_SYSTEM_TWO_PHASES, "rules.comp_type.two");
		STOCK_STRINGS.put(CompetitionContext.StockString.SERIES_SYSTEM_THREE_PHASES, "rules.comp_type.three");
		STOCK_STRINGS.put(CompetitionContext.StockString.SERIES_SYSTEM_THREE_PHASES_TWO_SEMIFINALS, "rules.comp_type.three_2");

		STOCK_STRINGS.put(CompetitionContext.StockString.SERIES_PHASE_PRELIMINARY,  "rules.phase.preliminary");
		STOCK_STRINGS.put(CompetitionContext.StockString.SERIES_PHASE_SEMIFINAL,    "rules.phase.semifinal");
		STOCK_STRINGS.put(CompetitionContext.StockString.SERIES_PHASE_SEMIFINAL_A,  "rules.phase.semifinal_a");
		STOCK_STRINGS.put(CompetitionContext.StockString.SERIES_PHASE_SEMIFINAL_B,  "rules.phase.semifinal_b");
		STOCK_STRINGS.put(CompetitionContext.StockString.SERIES_PHASE_FINAL,        "rules.phase.final");

		STOCK_STRINGS.put(CompetitionContext.StockString.HEIGHT_1_METER,  "height.1m");
		STOCK_STRINGS.put(CompetitionContext.StockString.HEIGHT_3_METERS, "height.3m");
		STOCK_STRINGS.put(CompetitionContext.StockString.HEIGHT_5_METERS, "height.5m");
		STOCK_STRINGS.put(CompetitionContext.StockString.HEIGHT_7_METERS, "height.7m");
		STOCK_STRINGS.put(CompetitionContext.StockString.HEIGHT_10_METERS, "height.10m");
		STOCK_STRINGS.put(CompetitionContext.StockString.HEIGHT_12_METERS, "height.12m");
		STOCK_STRINGS.put(CompetitionContext.StockString.HEIGHT_15_METERS, "height.15m");
		STOCK_STRINGS.put(CompetitionContext.StockString.HEIGHT_20_METERS, "height.20m");
		STOCK_STRINGS.put(CompetitionContext.StockString.HEIGHT_27_METERS, "height.27m");

		STOCK_STRINGS.put(CompetitionContext.StockString.PROPERTY_NUMBER_OF_LIMITED_DIVES, "rules.prop.nlim");
		STOCK_STRINGS.put(CompetitionContext.StockString.PROPERTY_NUMBER_OF_UNLIMITED_DIVES, "rules.prop.nulim");
		STOCK_STRINGS.put(CompetitionContext.StockString.PROPERTY_NUMBER_OF_DIVES, "rules.prop.ndives");
		STOCK_STRINGS.put(CompetitionContext.StockString.PROPERTY_NUMBER_OF_QUALIFYING_DIVERS, "rules.prop.nqualify");
		STOCK_STRINGS.put(CompetitionContext.StockString.PROPERTY_DD_LIMIT, "rules.prop.dd_limit");
		STOCK_STRINGS.put(CompetitionContext.StockString.PROPERTY_MIN_AGE, "rules.prop.min_age");
		STOCK_STRINGS.put(CompetitionContext.StockString.PROPERTY_MAX_AGE, "rules.prop.max_age");
		STOCK_STRINGS.put(CompetitionContext.StockString.PROPERTY_NUMBER_OF_REQUIRED_GROUPS, "rules.prop.req_groups");
		STOCK_STRINGS.put(CompetitionContext.StockString.PROPERTY_MAX_HEIGHT, "rules.prop.max_height");

		STOCK_STRINGS.put(CompetitionContext.StockString.SERIES_MEN, "series.men");
		STOCK_STRINGS.put(CompetitionContext.StockString.SERIES_WOMEN, "series.women");
		STOCK_STRINGS.put(CompetitionContext.StockString.SERIES_BOYS, "series.boys");
		STOCK_STRINGS.put(CompetitionContext.StockString.SERIES_GIRLS, "series.girls");
		STOCK_STRINGS.put(CompetitionContext.StockString.SERIES_ONE_METER, "series.1m");
		STOCK_STRINGS.put(CompetitionContext.StockString.SERIES_THREE_METERS, "series.3m");
		STOCK_STRINGS.put(CompetitionContext.StockString.SERIES_PLATFORM, "series.platform");
		STOCK_STRINGS.put(CompetitionContext.StockString.SERIES_SPRINGBOARD, "series.springboard");
		STOCK_STRINGS.put(CompetitionContext.StockString.SERIES_SYNCRO, "series.syncro");
		STOCK_STRINGS.put(CompetitionContext.StockString.SERIES_MASTERS, "series.masters");

		STOCK_STRINGS.put(CompetitionContext.StockString.DIVER_DISQUALIFIED, "diver.disqualified");
		STOCK_STRINGS.put(CompetitionContext.StockString.DIVER_DID_NOT_START, "diver.did_not_start");
		STOCK_STRINGS.put(CompetitionContext.StockString.DIVER_DID_NOT_FINISH, "diver.did_not_finish");
		STOCK_STRINGS.put(CompetitionContext.StockString.DIVER_OUTSIDE_COMPETITION, "diver.outside_competition");
	}

	/**
	 * Both collaborators are kept for the object's lifetime: cc supplies locale, strings and the
	 * per-entity controllers, and em is used only by setQualified.
	 */
	public CompetitionContextImpl(CompetitionCtrl cc, EntityManager em) {
		this.cc = cc;
		this.em = em;
	}

	@Override
	public Locale getLocale() {
		return cc.getLocale();
	}

	@Override
	public String getString(StockString key) {
		// Resolves in two steps: enum to resource key here, then key to localized text through the
		// controller.
		return cc.getString(STOCK_STRINGS.get(key));
	}

	@Override
	public int getMaxDives(Series series) {
		// The limit comes from the EventType matching the series type, not from any value stored
		// on the series itself.
		return EventType.valueOf(series.getType()).getMaxDives();
	}

	@Override
	public int getMaxJudges(Series series) {
		return EventType.valueOf(series.getType()).getMaxJudges();
	}

	@Override
	public DiveNumber parseStandardDive(String dive) {
		// Parses through DiveDescr and converts the result to the API dive number type.
		return new DiveDescr(dive, false).toDiveNumber();
	}

	@Override
	public String standardDiveToString(DiveNumber dive) {
		return new DiveDescr(dive).toString();
	}

	@Override
	public String standardDiveToText(DiveNumber dive) {
		// The long text is produced in the same locale that getLocale reports.
		return new DiveDescr(dive).toLongString(getLocale());
	}

	@Override
	public String standardSeriesToString(Series series) {
		// Builds the text from the series bit set and the event type, formatted in the context
		// locale.
		return SeriesBits.seriesToString(SeriesBits.getSeriesBits(series), EventType.valueOf(series.getType()), getLocale());
	}

	@Override
	public boolean isPanelled(Event event) {
		// The event is cast to EventImpl and its data entity is passed on; the judge count methods
		// below follow the same pattern.
		return cc.getEventCtrl().isPanelled(((EventImpl)event).event);
	}

	@Override
	public int getJudgeCountA(Event event) {
		return cc.getEventCtrl().getJudgeCountA(((EventImpl)event).event);
	}

	@Override
	public int getJudgeCountB(Event event) {
		return cc.getEventCtrl().getJudgeCountB(((EventImpl)event).event);
	}

	@Override
	public Award[] getEffectiveAwards(Event event, Dive dive) {
		int[] effaw = cc.getDiveCtrl().getEffectiveAwards(((EventImpl)event).event, ((DiveImpl)dive).dive);
		// Each packed value holds the points in the upper bits and the half point in bit 0, so 15
		// gives Award(7, 5) and 14 gives Award(7, 0); slots holding 0xFF stay null, so callers
		// must null-check entries.
		Award[] rv = new Award[effaw.length];
		// 0xFF leaves the slot empty; the low bit adds half a point
		for (int i = 0; i < effaw.length; ++i)
			if (effaw[i] != 0xFF)
				rv[i] = new Award(effaw[i] >> 1, (effaw[i] & 1) * 5);
		return rv;
	}

	@Override
	public void recalculateDD(Event event, Diver diver, Dive dive) {
		// The controller takes its arguments in the order dive, event, diver, unlike this
		// interface method.
		cc.getDiveCtrl().recalculate(((DiveImpl)dive).dive, ((EventImpl)event).event, ((DiverImpl)diver).diver);
	}

	@Override
	public Dive getDive(Event event, Diver diver, int diveNumber) {
		// diveNumber is looked up in the diver's dives by the dive controller; for a syncro event
		// the partner dive is fetched and both are wrapped together.
		raltavio.raltavio.data.Dive dive = cc.getDiveCtrl().getDive(((DiverImpl)diver).diver, diveNumber);
		if (((EventImpl)event).event.isSyncro())
			return new SyncroDiveImpl(dive, cc.getDiveCtrl().getSyncroDive(dive));
		return new DiveImpl(dive);
	}

	@Override
	public Dive getDive(Event event, Diver diver, int diveListType, int diveNumber) {
		// Returns null when the diver has no dive list of the requested type, instead of an empty
		// dive.
		DiveList dl = cc.getDiverCtrl().getDiveList(((DiverImpl)diver).diver, diveListType);
		if (dl != null) {
			raltavio.raltavio.data.Dive dive = cc.getDiveCtrl().getDive(dl, diveNumber);
			if (((EventImpl)event).event.isSyncro())
				return new SyncroDiveImpl(dive, cc.getDiveCtrl().getSyncroDive(dive));
			return new DiveImpl(dive);
		}
		return null;
	}

	@Override
	public Dive[] getDives(Event event, Diver diver) {
		List<raltavio.raltavio.data.Dive> dives = cc.getDiverCtrl().getDives(((DiverImpl)diver).diver);
		// The array is indexed by each dive's own number, not by list position, so numbers must
		// fall in 0 to size-1; a number at or above the list size throws
		// ArrayIndexOutOfBoundsException, and a number that is missing leaves a null slot.
		Dive[] rv = new Dive[dives.size()];
		// The syncro check here uses the API event, while getDive checks the data entity.
		for (raltavio.raltavio.data.Dive dive: dives)
			if (event.isSyncro())
				rv[dive.getNumber()] = new SyncroDiveImpl(dive, cc.getDiveCtrl().getSyncroDive(dive));
			else
				rv[dive.getNumber()] = new DiveImpl(dive);
		return rv;
	}

	@Override
	public Dive[] getDives(Event event, Diver diver, int diveListId) {
		DiveList dl = cc.getDiverCtrl().getDiveList(((DiverImpl)diver).diver, diveListId);
		if (dl == null)
			return null;
		// Dives are fetched by the list's primary key, and the array is filled by dive number as
		// in getDives above.
		List<raltavio.raltavio.data.Dive> dives = cc.getDiveCtrl().getDives(dl.getPk());
		Dive[] rv = new Dive[dives.size()];
		for (raltavio.raltavio.data.Dive dive: dives)
			if (event.isSyncro())
				rv[dive.getNumber()] = new SyncroDiveImpl(dive, cc.getDiveCtrl().getSyncroDive(dive));
			else
				rv[dive.getNumber()] = new DiveImpl(dive);
		return rv;
	}

	@Override
	public Participant getParticipant1(Diver diver) {
		// Returns the first participant wrapped, or null when the diver has none.
		raltavio.raltavio.data.Participant p = cc.getDiverCtrl().getParticipant(((DiverImpl)diver).diver);
		if (p != null)
			return new PtcpnImpl(p);
		return null;
	}

	@Override
	public Participant getParticipant2(Diver diver) {
		// Same as getParticipant1, but for the second participant slot.
		raltavio.raltavio.data.Participant p = cc.getDiverCtrl().getParticipant2(((DiverImpl)diver).diver);
		if (p != null)
			return new PtcpnImpl(p);
		return null;
	}

	@Override
	public List<Participant> getParticipants(Diver diver) {
		raltavio.raltavio.data.Participant[] plist = cc.getDiverCtrl().getParticipants(((DiverImpl)diver).diver);
		// Null entries from the controller are skipped, so the list holds only the participants
		// that are present.
		List<Participant> rv = new ArrayList<Participant>(2);
		for (int i = 0; i < plist.length; ++i) {
			if (plist[i] != null)
				rv.add(new PtcpnImpl(plist[i]));
		}
		return rv;
	}

	@Override
	public Participant[] getParticipants(Diver diver, Dive dive, Event event) {
		raltavio.raltavio.data.Participant[] p = cc.getDiverCtrl().getParticipants(((DiverImpl)diver).diver, ((DiveImpl)dive).dive, ((EventImpl)event).event);
		// Unlike the list version above, positions are kept and null participants remain null
		// slots in the returned array.
		Participant[] rv = new Participant[p.length];
		for (int i = 0; i < p.length; ++i)
			if (p[i] != null)
				rv[i] = new PtcpnImpl(p[i]);
		return rv;
	}

	private TeamImpl newTeamImpl(Team team)
	{
		// The team name is fetched from the team controller once, when the wrapper is created, and
		// handed to the TeamImpl.
		return new TeamImpl(team, cc.getTeamCtrl().getName(team));
	}

	@Override
	public List<raltavio.competition.Team> getTeams() {
		// Every team in the competition is wrapped, in the order the controller returns them.
		List<Team> teams = cc.getTeams();
		List<raltavio.competition.Team> rv = new ArrayList<raltavio.competition.Team>(teams.size());
		for (Team team: teams)
			rv.add(newTeamImpl(team));
		return rv;
	}

	@Override
	public List<Participant> getParticipants(raltavio.competition.Team team) {
		List<raltavio.raltavio.data.Participant> ptcpns = cc.getTeamCtrl().getParticipants(((TeamImpl)team).t);
		List<Participant> rv = new ArrayList<Participant>(ptcpns.size());
		for (raltavio.raltavio.data.Participant ptcpn: ptcpns)
			rv.add(new PtcpnImpl(ptcpn));
		return rv;
	}

	@Override
	public raltavio.competition.Team getTeam(Participant p) {
		// Returns null when the participant has no team.
		Team t = cc.getParticipantCtrl().getTeam(((PtcpnImpl)p).p);
		if (t != null)
			return newTeamImpl(t);
		return null;
	}

	@Override
	public raltavio.competition.Team getSecondaryTeam(Participant p) {
		// Reads the participant's second team; returns null when there is none.
		Team t = cc.getParticipantCtrl().getTeam2(((PtcpnImpl)p).p);
		if (t != null)
			return newTeamImpl(t);
		return null;
	}

	@Override
	public Diver getDiver(Participant p, Event e) {
		// Finds the diver entry for this participant in the given event, or returns null when the
		// participant is not entered in it.
		raltavio.raltavio.data.Diver d = cc.getDiverCtrl().getDiver(((EventImpl)e).event, ((PtcpnImpl)p).p);
		if (d != null)
			return new DiverImpl(d);
		return null;
	}

	@Override
	public Object getPropertyValue(Event e, int pid) {
		// Property values are keyed by an integer id and resolved entirely by the event
		// controller; the diver version below uses the diver controller the same way.
		return cc.getEventCtrl().getCompAPIPropertyValue(((EventImpl)e).event, pid);
	}

	@Override
	public Object getPropertyValue(Diver d, int pid) {
		return cc.getDiverCtrl().getCompAPIPropertyValue(((DiverImpl)d).diver, pid);
	}

	@Override
	public Object getSeriesProperty(Event e, Ruleset.SeriesProperty p) {
		raltavio.raltavio.data.Event event = ((EventImpl)e).event;
		// The rules object is taken from the event, and each case passes the event back in so the
		// rules can answer for that event.
		SeriesRules rules = event.getSeriesRules(cc);
		switch (p) {
			case DEFAULT_HEIGHT:
				DiveHeight h = rules.getSeriesHeight(event);
				// A series without a default height yields null rather than a DiveHeight.
				if (h != null)
					return h.apiType;
				return null;
			case NUMBER_OF_DIVES:
				return rules.getSeriesRounds(event);
			case DIVES_PER_ROUND:
				return rules.getSeriesDivesPerRound(event);
			case NUMBER_OF_LIMITED_DIVES:
				return rules.getSeriesLimited(event);
			case NUMBER_OF_UNLIMITED_DIVES:
				return rules.getSeriesUnlimited(event);
			case DD_LIMIT:
				// The limit is packed into one int, split into its low byte and the remaining
				// upper bits: 786 (3 * 256 + 18) gives DD(18, 3).
				int ddLimit = rules.getSeriesDDLimit(event);
				return new DD(ddLimit & 0xFF, ddLimit >> 8);
			case LIMITED_DIVES:
				int lm = rules.getSeriesLimitedMask(event);
				Ruleset.LimitedDives ld = new Ruleset.LimitedDives();
				// Bit i of the mask marks dive i as limited, and setLimited takes a zero-based
				// index; mask 10 (bits 1 and 3) calls setLimited(0) and setLimited(2). Bit 0 is
				// never read, and bits above the event type's maximum dive count are ignored.
				for (int i = 1; i <= event.getEventType().getMaxDives(); ++i) {
					if ((lm & (1 << i)) != 0)
						ld.setLimited(i - 1);
				}
				return ld;
			case NUMBER_OF_QUALIFYING_DIVERS:
				return rules.getSeriesQualify(event);
			case MIN_AGE:
				return rules.getSeriesMinAge(event);
			case MAX_AGE:
				return rules.getSeriesMaxAge(event);
			case PRINT_SORT_ORDER:
				return rules.getSeriesPrintOrder(event);
			case SIMPLE_RESULTS:
				return rules.hasSimpleResults(event);
		}
		// Reached only for a property no case handles, which then reads as null.
		return null;
	}

	@Override
	public Event createPhase(Event fromEvent, int phaseId) {
		// The controller builds the new phase from the source event; a null result is returned to
		// the caller as null.
		raltavio.raltavio.data.Event event = cc.getEventCtrl().newPhase(((EventImpl)fromEvent).event, phaseId);
		if (event == null)
			return null;
		return new EventImpl(event);
	}

	@Override
	public Diver enterDiver(Event event, Participant ptcpn) {
		// The diver is created first and the participant is attached afterwards; on
		// AlreadyEnteredException the checked exception is rethrown unchecked, and the diver
		// returned by newDiver is not removed here.
		raltavio.raltavio.data.Diver diver = cc.getEventCtrl().newDiver(((EventImpl)event).event, false);
		if (diver == null)
			return null;
		try {
			cc.getDiverCtrl().setParticipant(diver, ((PtcpnImpl)ptcpn).p, ((EventImpl)event).event);
		}
		catch (AlreadyEnteredException ex) {
			throw new RuntimeException(ex);
		}
		return new DiverImpl(diver);
	}

	@Override
	public Diver enterDiver(Event event, Participant ptcpn1, Participant ptcpn2) {
		raltavio.raltavio.data.Diver diver = cc.getEventCtrl().newDiver(((EventImpl)event).event, false);
		if (diver == null)
			return null;
		try {
			// The first participant is set before the second, so if the first assignment throws,
			// the second is never attempted.
			cc.getDiverCtrl().setParticipant(diver, ((PtcpnImpl)ptcpn1).p, ((EventImpl)event).event);
			cc.getDiverCtrl().setParticipant2(diver, ((PtcpnImpl)ptcpn2).p, ((EventImpl)event).event);
		}
		catch (AlreadyEnteredException ex) {
			throw new RuntimeException(ex);
		}
		return new DiverImpl(diver);
	}

	@Override
	public void setStartPoints(Diver diver, Result startPoints) {
		// The controller needs the diver's event, so it is looked up before the start points are
		// converted with ResultNum.valueOf and stored.
		raltavio.raltavio.data.Event event = cc.getDiverCtrl().getEvent(((DiverImpl)diver).diver);
		cc.getDiverCtrl().setStartPoints(((DiverImpl)diver).diver, ResultNum.valueOf(startPoints), event);
	}

	@Override
	public void setStartList(Event event, List<Diver> startList) {
		// The data divers are copied out in the caller's order, and that order is what the event
		// controller receives as the start list.
		List<raltavio.raltavio.data.Diver> startList2 = new ArrayList<raltavio.raltavio.data.Diver>(startList.size());
		for (Diver d: startList) {
			startList2.add(((DiverImpl)d).diver);
		}
		cc.getEventCtrl().setStartList(((EventImpl)event).event, startList2);
	}

	@Override
	public void setDive(Event event, Diver diver, Dive dive, DiveNumber diveNumber, Height height) {
		// The dive is set first and the height second, each as a separate controller call on the
		// same dive, event and diver.
		cc.getDiveCtrl().setDive(((DiveImpl)dive).dive, ((EventImpl)event).event, ((DiverImpl)diver).diver, new DiveDescr(diveNumber));
		cc.getDiveCtrl().setHeight(((DiveImpl)dive).dive, ((EventImpl)event).event, ((DiverImpl)diver).diver, DiveHeight.valueOf(height));
	}

	@Override
	public void setDive(Event event, Diver diver, SyncroDive dive,
			DiveNumber dive1Number, Height height1, DiveNumber dive2Number,
			Height height2) {
		// The SyncroDive is cast to DiveImpl, so at runtime it must be a DiveImpl. The first
		// diver's dive and height go through the plain setters and the partner's through the
		// syncro setters.
		cc.getDiveCtrl().setDive(((DiveImpl)dive).dive, ((EventImpl)event).event, ((DiverImpl)diver).diver, new DiveDescr(dive1Number));
		cc.getDiveCtrl().setHeight(((DiveImpl)dive).dive, ((EventImpl)event).event, ((DiverImpl)diver).diver, DiveHeight.valueOf(height1));
		cc.getDiveCtrl().setSyncroDive(((DiveImpl)dive).dive, ((EventImpl)event).event, ((DiverImpl)diver).diver, new DiveDescr(dive2Number));
		cc.getDiveCtrl().setSyncroHeight(((DiveImpl)dive).dive, ((EventImpl)event).event, ((DiverImpl)diver).diver, DiveHeight.valueOf(height2));
	}

	@Override
	public List<Event> getEvents() {
		// Every event in the competition is wrapped, in the controller's order.
		List<raltavio.raltavio.data.Event> events = cc.getEvents();
		List<Event> rv = new ArrayList<Event>(events.size());
		for (raltavio.raltavio.data.Event event: events)
			rv.add(new EventImpl(event));
		return rv;
	}

	@Override
	public List<Diver> getDivers(Event event) {
		List<raltavio.raltavio.data.Diver> divers = cc.getEventCtrl().getDivers(((EventImpl)event).event);
		List<Diver> rv = new ArrayList<Diver>(divers.size());
		for (raltavio.raltavio.data.Diver diver: divers)
			rv.add(new DiverImpl(diver));
		return rv;
	}

	@Override
	public List<Diver> getDivers(Participant p) {
		// Collects the diver entries of this participant across events.
		List<raltavio.raltavio.data.Diver> divers = cc.getParticipantCtrl().getDivers(((PtcpnImpl)p).p);
		List<Diver> rv = new ArrayList<Diver>(divers.size());
		for (raltavio.raltavio.data.Diver diver: divers)
			rv.add(new DiverImpl(diver));
		return rv;
	}

	@Override
	public Event getEvent(Diver diver) {
		// The event entity is wrapped as returned, without a null check.
		raltavio.raltavio.data.Event e = cc.getDiverCtrl().getEvent(((DiverImpl)diver).diver);
		return new EventImpl(e);
	}

	@Override
	public void setQualified(Diver diver, boolean qualified) {
		// The entity is locked before it is changed; when lock returns null, nothing is updated.
		// The locked copy replaces the wrapper's entity, so later calls through the same wrapper
		// see the new flag.
		raltavio.raltavio.data.Diver d = em.lock(((DiverImpl)diver).diver);
		if (d != null) {
			d.setQualified(qualified);
			em.update(d);
			((DiverImpl)diver).diver = d;
		}
	}

	@Override
	public TimeZone getCompetitionTimeZone() {
		// Returns null when the competition has no time zone set; for an id that Java does not
		// recognise, TimeZone.getTimeZone falls back to GMT.
		String tzId = cc.getCompetition().getTimezone();
		if (tzId != null)
			return TimeZone.getTimeZone(tzId);
		return null;
	}

	@Override
	public String getCompetitionName() {
		return cc.getCompetition().getName();
	}

	@Override
	public TimeZone getDisplayTimeZone() {
		// The display time zone is held by the controller and is separate from the competition's
		// stored time zone above.
		return cc.getTz();
	}

	@Override
	public String getEventName(Event event) {
		return cc.getEventCtrl().getEventName(((EventImpl)event).event);
	}

	@Override
	public String getResultClass(Event event, Diver diver) {
		// The result class is read from the diver alone.
		return cc.getDiverCtrl().getResultClass(((DiverImpl)diver).diver);
	}

	@Override
	public NameFormatterImpl newNameFormatter() {
		return new NameFormatterImpl(cc);
	}

	@Override
	public Diver getDiver(Event event, Dive dive) {
		// Goes from the dive to its dive list and from the list to the diver that owns it, then
		// wraps that diver.
		return new DiverImpl(cc.getDiveCtrl().getDiver(cc.getDiveCtrl().getDiveList(((DiveImpl)dive).dive)));
	}

	@Override
	public Event getPhase(Event event, int phaseId) {
		// The phase is looked up by id relative to the given event and wrapped without a null
		// check.
		return new EventImpl(cc.getEventCtrl().getEventPhase(((EventImpl)event).event, phaseId));
	}
}
