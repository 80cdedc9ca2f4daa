/*
 * Acts as the per-competition controller: it holds the primary key of one competition, reads and
 * creates its teams, judges, participants, events, event groups and schedule rows through one
 * EntityManager, and hands per-entity work to the sub-controllers and managers it builds in its
 * constructor. Each change queues a CompetitionDataEvent in a shared list, and commit() delivers
 * that list to Raltavio only after the entity transaction commits; rollback() throws it away. It
 * also builds merged, sorted schedules, writes the competition to a RaltavioFileOutput or an XML
 * element, matches and imports data from another competition, and caches series and team-score
 * rules by name. Locale, format locale, time zone and name format settings are kept here for the
 * other controllers to read.
 */
package raltavio.raltavio;

import raltavio.DCXML;
import raltavio.raltavio.data.Competition;
import raltavio.raltavio.data.DiveManager;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.EventGroup;
import raltavio.raltavio.data.EventManager;
import raltavio.raltavio.data.EventPhasePK;
import raltavio.raltavio.data.EventPhaseSched;
import raltavio.raltavio.data.Judge;
import raltavio.raltavio.data.JudgeManager;
import raltavio.raltavio.data.Participant;
import raltavio.raltavio.data.ParticipantManager;
import raltavio.raltavio.data.Schedule;
import raltavio.raltavio.data.Team;
import raltavio.raltavio.data.TeamManager;
import raltavio.raltavio.fileio.DCFile;
import raltavio.raltavio.fileio.RaltavioFileOutput;
import raltavio.raltavio.fileio.TeamWriter;
import raltavio.raltavio.userrules.UserRuleset;
import raltavio.raltavio.userrules.UserRulesets;
import raltavio.raltavio.userrules.UserSeriesRulesImpl;
import raltavio.platform.db.Database;
import raltavio.platform.persistence.EntityManager;
import raltavio.platform.persistence.Query;
import raltavio.ui.event.CompetitionDataEvent;
import raltavio.ui.event.CompetitionDataListener;
import raltavio.ui.event.EntityChangedEvent;
import raltavio.ui.event.EntityDeletedEvent;
import raltavio.ui.event.EntityInsertedEvent;
import raltavio.ui.event.EventsChangedEvent;
import raltavio.ui.event.JudgesChangedEvent;
import raltavio.ui.event.PtcpnsChangedEvent;
import raltavio.ui.event.ScheduleChangedEvent;
import raltavio.ui.event.TeamsChangedEvent;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DeflaterOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CompetitionCtrl
{
    private static final Logger logger = Logger.getLogger(CompetitionCtrl.class.getName());

    private final Raltavio raltavio;

    private final Database db;

    /**
     * Package-visible so the sub-controllers built below can share this same persistence context
     * and transaction.
     */
    final EntityManager em;

    /**
     * Only the key is kept; getCompetition() looks the entity up again on every call, so callers
     * see its current state in the open transaction.
     */
    private Integer compPk;

    /**
     * Set only by store(Competition), to what em.store returns; most methods go through
     * getCompetition() instead.
     */
    private Competition comp;

    /**
     * Lazily filled by getDecimalSeparator() and reset to null by setLocale so that it is worked
     * out again for the new locale.
     */
    private Character decimalSeparator;

    final EventCtrl ec;

    final DiverCtrl dc;

    final DiveCtrl divec;

    final TeamCtrl tc;

    final ParticipantCtrl pc;

    final JudgeCtrl jc;

    final DiveManager dm;

    final EventManager evm;

    final TeamManager tm;

    final JudgeManager jm;

    final ParticipantManager pm;

    /**
     * Level used by importData for its log record; setChangeLogLevel turns null back into FINER.
     */
    private Level changeLogLevel = Level.FINER;

    private Locale locale;

    private ResourceBundle strings;

    private TimeZone tz;

    private NameFormat nameFormat = new NameFormat();

    private Locale formatLocale;

    /**
     * True only while commit() runs, including while listeners are told of changes; it blocks
     * nested commits and new events queued from a listener.
     */
    private boolean committing;

    /**
     * Cache of series rules keyed by ruleset name; a HashMap, so a null name is also a valid key.
     */
    private final Map<String,SeriesRules> seriesRules = new HashMap<String,SeriesRules>();

    /**
     * Cache of team score rules keyed by ruleset name, filled by getTeamScoreRules(String).
     */
    private final Map<String,TeamScoreRules> tsRules = new HashMap<String,TeamScoreRules>();

    /**
     * Events queued since the last commit or rollback; they are delivered together after a
     * successful commit and cleared afterwards.
     */
    private final List<CompetitionDataEvent> notifys =
        new ArrayList<CompetitionDataEvent>();

    /**
     * Stays null until setUserRulesets or addUserRuleset is called; save() writes user rules only
     * when it is set.
     */
    private UserRulesets userRulesets;

    /**
     * The sub-controllers receive this object before the locale and competition key are set, so
     * their constructors must not depend on those values yet.
     */
    public CompetitionCtrl(Raltavio raltavio, Database db, EntityManager em, Competition comp)
    {
        this.raltavio = raltavio;
        this.db = db;
        this.em = em;
        this.ec = new EventCtrl(this);
        this.dc = new DiverCtrl(this);
        this.divec = new DiveCtrl(this);
        this.tc = new TeamCtrl(this);
        this.pc = new ParticipantCtrl(this);
        this.jc = new JudgeCtrl(this);
        this.evm = new EventManager(em);
        this.dm = new DiveManager(em);
        this.tm = new TeamManager(em);
        this.pm = new ParticipantManager(em);
        this.jm = new JudgeManager(em);
        // setLocale also loads the string bundle, so getString works as soon as construction ends.
        setLocale(Locale.getDefault());
        setCompetition(comp);
    }

    /**
     * Stores only the key and may run once; a second call throws IllegalStateException.
     */
    private void setCompetition(Competition comp)
    {
        if (this.compPk != null) {
            throw new IllegalStateException("competition already set");
        }
        this.compPk = comp.getPk();
    }

    /**
     * Commits the entity transaction and only then delivers the queued events, so listeners never
     * hear of changes that did not persist. If the commit throws, success stays false and the
     * queue is kept until rollback() clears it. The outer finally resets the flag even when a
     * listener throws.
     */
    public void commit()
    {
        // A listener that calls commit() while being notified would re-enter here; the flag turns
        // that into an IllegalStateException.
        if (committing) {
            throw new IllegalStateException("commit from change notify");
        }
        try {
            committing = true;
            boolean success = false;
            try {
                em.getEntityTransaction().commit();
                success = true;
            } finally {
                // Skipping an empty queue avoids a call into Raltavio when nothing changed.
                if (success && !notifys.isEmpty()) {
                    try {
                        raltavio.competitionDataChanged(db, notifys);
                    } finally {
                        // Cleared in a finally block so that a listener that throws does not leave
                        // old events to be delivered again on the next commit.
                        notifys.clear();
                    }
                }
            }
        } finally {
            committing = false;
        }
    }

    /**
     * Clears the queue before rolling back, so events for discarded changes are never delivered.
     */
    public void rollback()
    {
        notifys.clear();
        em.getEntityTransaction().rollback();
    }

    public EntityManager getEntityManager()
    {
        return em;
    }

    public void addCompetitionDataListener(CompetitionDataListener l)
    {
        raltavio.addCompetitionDataListener(db, l);
    }

    public void removeCompetitionDataListener(CompetitionDataListener l)
    {
        raltavio.removeCompetitionDataListener(db, l);
    }

    public Integer getPk()
    {
        return compPk;
    }

    public Competition getCompetition()
    {
        return em.find(Competition.class, compPk);
    }

    public Locale getLocale()
    {
        return locale;
    }

    /**
     * Sets the display locale and resets the format locale to match it; a later setFormatLocale
     * may then make them differ.
     */
    public void setLocale(Locale locale)
    {
        this.locale = locale;
        formatLocale = locale;
        strings = Raltavio.getStrings(locale);
        // Forces getDecimalSeparator to recompute from the new locale on its next call.
        decimalSeparator = null;
    }

    public Locale getDateFormatLocale()
    {
        return getFormatLocale();
    }

    public Locale getFormatLocale()
    {
        return formatLocale;
    }

    public void setFormatLocale(Locale locale)
    {
        formatLocale = locale;
    }

    public String getString(String key)
    {
        return strings.getString(key);
    }

    public String formatString(String key, Object... params)
    {
        return String.format(getString(key), params);
    }

    /**
     * All add* helpers end here; events may be queued at any time except while commit() is
     * delivering, when this throws IllegalStateException.
     */
    public void addCompetitionDataEvent(CompetitionDataEvent event)
    {
        if (committing) {
            throw new IllegalStateException("data event during commit");
        }
        notifys.add(event);
    }

    public void addEntityChange(Object entity)
    {
        addCompetitionDataEvent(new EntityChangedEvent(entity));
    }

    public void addEntityInsert(Object entity)
    {
        addCompetitionDataEvent(new EntityInsertedEvent(entity));
    }

    public void addEntityDelete(Object entity)
    {
        addCompetitionDataEvent(new EntityDeletedEvent(entity));
    }

    /**
     * Stores the entity, keeps the stored instance returned by em.store, and queues a change event
     * for it.
     */
    public void store(Competition comp)
    {
        this.comp = em.store(comp);
        addEntityChange(this.comp);
    }

    /**
     * Looks in the cache first. Names starting with "user:" are matched by ruleset name against
     * the loaded user rulesets and wrapped in UserSeriesRulesImpl; all other names, null included,
     * are resolved by Raltavio. Only found rules are cached, so a missing user ruleset throws
     * MissingRulesetException on every call.
     */
    public SeriesRules getSeriesRules(String ruleset)
    {
        SeriesRules sr = seriesRules.get(ruleset);
        if (sr == null) {
            // The null check keeps a null name out of startsWith; null goes to the Raltavio branch
            // instead.
            if ((ruleset != null) && ruleset.startsWith("user:")) {
                for (UserRuleset ur: userRulesets.getRulesets()) {
                    if (ruleset.equals(ur.getRuleset().getRulesetName())) {
                        sr = new UserSeriesRulesImpl(ur, this);
                        break;
                    }
                }
                if (sr == null) {
                    throw new MissingRulesetException(ruleset);
                }
            } else {
                sr = raltavio.getSeriesRules(ruleset, this);
            }
            // Caching here means a ruleset object is built once per name for the life of this
            // controller.
            seriesRules.put(ruleset, sr);
        }
        return sr;
    }

    /**
     * Same cache pattern as getSeriesRules but always resolved through Raltavio, with no user
     * ruleset lookup.
     */
    public TeamScoreRules getTeamScoreRules(String ruleset)
    {
        TeamScoreRules ts = tsRules.get(ruleset);
        if (ts == null) {
            ts = raltavio.getTeamScoreRules(ruleset, this);
            tsRules.put(ruleset, ts);
        }
        return ts;
    }

    /*
     * Returns TeamScoreRules from competition or NULL if team scores should
     * not be calculated.
     */
    public TeamScoreRules getTeamScoreRules()
    {
        String ruleset = getCompetition().getTsRuleset();
        if (ruleset != null) {
            return getTeamScoreRules(ruleset);
        } else {
            return null;
        }
    }

    public EventCtrl getEventCtrl()
    {
        return ec;
    }

    public List<EventGroup> getEventGroups()
    {
        Query q = em.createQuery("SELECT e FROM EventGroup e WHERE e.compPk = :comp");
        q.setParameter("comp", getPk());
        return q.getResultList(EventGroup.class);
    }

    public List<Event> getEvents()
    {
        Query q = em.createQuery("SELECT e FROM Event e WHERE e.compPk = :comp");
        q.setParameter("comp", getPk());
        return q.getResultList(Event.class);
    }

    /**
     * Keeps events whose start falls on the same calendar day as forDay, comparing year and day of
     * year; events without a start time are skipped.
     */
    public List<Event> getEvents(Date forDay)
    {
        // Calendar.getInstance uses the JVM default time zone, not getTz(), so the day boundary
        // follows the default zone.
        Calendar cal = Calendar.getInstance();
        cal.setTime(forDay);
        int year = cal.get(Calendar.YEAR);
        int day = cal.get(Calendar.DAY_OF_YEAR);
        List<Event> rv = new ArrayList<Event>();
        for (Event event: getEvents()) {
            Date start = event.getStartTime();
            if (start != null) {
                cal.setTime(start);
                if (cal.get(Calendar.YEAR) == year &&
                    cal.get(Calendar.DAY_OF_YEAR) == day)
                {
                    rv.add(event);
                }
            }
        }
        return rv;
    }

    public List<Team> getTeams()
    {
        return tm.getTeams(getPk());
    }

    public List<Team> getCountries()
    {
        return tm.getCountries(getPk());
    }

    public List<Team> getClubs()
    {
        return tm.getClubs(getPk());
    }

    public List<Judge> getJudges()
    {
        return jm.getJudges(getPk());
    }

    public List<Participant> getParticipants()
    {
        return pm.getParticipants(getPk());
    }

    /**
     * Builds one entry per event that has a start time, including events inside groups, plus one
     * entry per scheduled phase of preliminary events, then sorts them. Unlike getSchedule, it
     * leaves out Schedule rows and group entries.
     */
    public List<ScheduleEntry> getEventSchedule()
    {
        List<ScheduleEntry> rv = new ArrayList<ScheduleEntry>();
        for (Event event: getEvents()) {
            if (event.getStartTime() == null) {
                continue;
            }
            rv.add(new ScheduleEntry(event, ec));
            // For preliminary events, each phase that has no event of its own and a nonzero phase
            // number gets its own entry; a phase without a stored EventPhaseSched gets a new
            // unsaved one, so the phase still appears.
            if (event.isPreliminary()) {
                for (EventPhase ep: ec.getEventPhases(event)) {
                    if ((ep.event == null) && (ep.phase != 0)) {
                        EventPhaseSched eps = evm.findEventPhaseSched(event, ep.phase);
                        if (eps == null) {
                            eps = new EventPhaseSched(event, ep.phase);
                        }
                        rv.add(new ScheduleEntry(event, eps, this));
                    }
                }
            }
        }
        Collections.sort(rv);
        return rv;
    }

    /**
     * Merges four sources into one sorted list: stored Schedule rows, timed events that are not in
     * a group, phase entries of preliminary events, and one entry per group. A group is shown
     * through its first event, and only if that event has a start time.
     */
    public List<ScheduleEntry> getSchedule()
    {
        Query q = em.createQuery("SELECT s FROM Schedule s WHERE s.compPk = :comp");
        q.setParameter("comp", getPk());
        List<ScheduleEntry> rv = new ArrayList<ScheduleEntry>();
        for (Schedule s: q.getResultList(Schedule.class)) {
            rv.add(new ScheduleEntry(s));
        }
        for (Event event: getEvents()) {
            if (event.getStartTime() == null) {
                continue;
            }
            // Grouped events are left out here because the group entry added below stands for
            // them.
            if (!ec.isInGroup(event)) {
                rv.add(new ScheduleEntry(event, ec));
            }
            if (event.isPreliminary()) {
                for (EventPhase ep: ec.getEventPhases(event)) {
                    if ((ep.event == null) && (ep.phase != 0)) {
                        EventPhaseSched eps = evm.findEventPhaseSched(event, ep.phase);
                        if (eps == null) {
                            eps = new EventPhaseSched(event, ep.phase);
                        }
                        rv.add(new ScheduleEntry(event, eps, this));
                    }
                }
            }
        }
        // A group with no events produces no entry, which also keeps events.get(0) from being
        // called on an empty list.
        for (EventGroup grp: getEventGroups()) {
            List<Event> events = ec.getEvents(grp);
            if (!events.isEmpty() && (events.get(0).getStartTime() != null)) {
                rv.add(new ScheduleEntry(grp, events.get(0)));
            }
        }
        Collections.sort(rv);
        return rv;
    }

    /**
     * Same sources as getSchedule() but filtered to one calendar day by year and day of year in
     * the default time zone; a null day returns the full schedule.
     */
    public List<ScheduleEntry> getSchedule(Date forDay)
    {
        if (forDay == null) {
            return getSchedule();
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(forDay);
        int year = cal.get(Calendar.YEAR);
        int day = cal.get(Calendar.DAY_OF_YEAR);
        Query q = em.createQuery("SELECT s FROM Schedule s WHERE s.compPk = :comp");
        q.setParameter("comp", getPk());
        List<ScheduleEntry> rv = new ArrayList<ScheduleEntry>();
        for (Schedule s: q.getResultList(Schedule.class)) {
            cal.setTime(s.getStart());
            if (cal.get(Calendar.YEAR) == year &&
                cal.get(Calendar.DAY_OF_YEAR) == day)
            {
                rv.add(new ScheduleEntry(s));
            }
        }
        for (Event event: getEvents()) {
            Date start = event.getStartTime();
            if (start == null) {
                continue;
            }
            cal.setTime(start);
            if (cal.get(Calendar.YEAR) == year &&
                cal.get(Calendar.DAY_OF_YEAR) == day &&
                !ec.isInGroup(event))
            {
                rv.add(new ScheduleEntry(event, ec));
            }
            if (event.isPreliminary()) {
                for (EventPhase ep: ec.getEventPhases(event)) {
                    if ((ep.event == null) && (ep.phase != 0)) {
                        EventPhaseSched eps = evm.findEventPhaseSched(event, ep.phase);
                        // Unlike getSchedule(), a phase is listed here only when a stored
                        // EventPhaseSched exists, since its start time decides the day; the phase
                        // is checked even when its event is on another day.
                        if (eps != null) {
                            cal.setTime(eps.getStartTime());
                            if (cal.get(Calendar.YEAR) == year &&
                                cal.get(Calendar.DAY_OF_YEAR) == day)
                            {
                                rv.add(new ScheduleEntry(event, eps, this));
                            }
                        }
                    }
                }
            }
        }
        // A group is placed on the day of its first event's start time; a group whose first event
        // has no start time is skipped.
        for (EventGroup grp: getEventGroups()) {
            List<Event> events = ec.getEvents(grp);
            if (!events.isEmpty()) {
                Date start = events.get(0).getStartTime();
                if (start == null) {
                    continue;
                }
                cal.setTime(start);
                if (cal.get(Calendar.YEAR) == year &&
                    cal.get(Calendar.DAY_OF_YEAR) == day)
                {
                    rv.add(new ScheduleEntry(grp, events.get(0)));
                }
            }
        }
        Collections.sort(rv);
        return rv;
    }

    public DiverCtrl getDiverCtrl()
    {
        return dc;
    }

    public DiveCtrl getDiveCtrl()
    {
        return divec;
    }

    public TeamCtrl getTeamCtrl()
    {
        return tc;
    }

    public ParticipantCtrl getParticipantCtrl()
    {
        return pc;
    }

    public JudgeCtrl getJudgeCtrl()
    {
        return jc;
    }

    /**
     * Counts calendar days from the competition start to date, with the start day as 0. Returns
     * Integer.MAX_VALUE when the competition has no start date or date lies before it.
     */
    public int getDayNumber(Date date)
    {
        Date start = getCompetition().getStartDate();
        if (start == null) {
            return Integer.MAX_VALUE;
        }
        if (date.before(start)) {
            return Integer.MAX_VALUE;
        }
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(start);
        int day = 0;
        // Walks cal2 forward a year at a time, adding the days left in its year. Example: start on
        // day 364 of a 365-day year and date on day 2 of the next year; add = 365 - 364 + 1 = 2,
        // so day becomes 2 and cal2 moves to day 1 of the next year.
        while (cal1.get(Calendar.YEAR) != cal2.get(Calendar.YEAR)) {
            int max = cal2.getActualMaximum(Calendar.DAY_OF_YEAR);
            int add = max-cal2.get(Calendar.DAY_OF_YEAR) + 1;
            day += add;
            cal2.add(Calendar.DAY_OF_YEAR, add);
        }
        // Finishing the example: day += 2 - 1, giving 3.
        day += cal1.get(Calendar.DAY_OF_YEAR)-cal2.get(Calendar.DAY_OF_YEAR);
        return day;
    }

    public void save(RaltavioFileOutput out) throws IOException
    {
        save(out, true);
    }

    /**
     * Writes one COMPETITION block whose nested content is, in order: competition fields, teams,
     * judges, participants, events, event groups, schedule rows and user rulesets. saveUID false
     * leaves out the UID block, and the field layout depends on the output version.
     */
    public void save(RaltavioFileOutput out, boolean saveUID) throws IOException
    {
        Competition comp = getCompetition();
        out.startBlock(DCFile.Block.COMPETITION);
        out.writeString(DCFile.Block.NAME, comp.getName());
        out.writeString(DCFile.Block.COMP_PLACE, comp.getPlace());
        out.writeString(DCFile.Block.COMP_REFEREE, comp.getReferee());
        // The RALTAVIO_5 layout writes an owner and then two DATE blocks with the same tag, start
        // first and end second, so their order must stay as is.
        if (out.isVersion(DCFile.Version.RALTAVIO_5)) {
            out.writeString(DCFile.Block.COMP_OWNER, comp.getFileOwner());
            out.writeDate(DCFile.Block.DATE, comp.getStartDate());
            out.writeDate(DCFile.Block.DATE, comp.getEndDate());
        } else {
            out.writeDate(DCFile.Block.COMP_STARTDATE2, comp.getStartDate());
            out.writeDate(DCFile.Block.COMP_ENDDATE2, comp.getEndDate());
        }
        out.writeString(DCFile.Block.COMP_RULESET, comp.getRuleset());
        DiveHeight hboard = comp.getHighBoard();
        // The high board is written only when set and not HEIGHT_10, so files carry it only when
        // it differs from that height.
        if ((hboard != null) && (hboard != DiveHeight.HEIGHT_10)) {
            out.writeInt(DCFile.Block.COMP_HBOARD, hboard.value);
        }
        out.writeString(DCFile.Block.COMP_TS_RULESET, comp.getTsRuleset());
        out.writeString(DCFile.Block.COMP_WEB_ID, comp.getWebId());
        out.writeString(DCFile.Block.COMP_TIMEZONE, comp.getTimezone());
        if (saveUID) {
            out.writeString(DCFile.Block.UID, comp.getUid());
        }

        // Teams are written before judges and participants, and events before groups.
        TeamWriter teamWriter = new TeamWriter();
        for (Team team: getTeams()) {
            teamWriter.save(team, out);
        }
        for (Judge judge: getJudges()) {
            jc.save(judge, out);
        }
        for (Participant ptcpn: getParticipants()) {
            pc.save(ptcpn, out);
        }
        for (Event event: getEvents()) {
            ec.save(event, out);
        }
        for (EventGroup grp: getEventGroups()) {
            ec.save(grp, out);
        }
        Query q = em.createQuery("SELECT s FROM Schedule s WHERE s.compPk = :pk");
        q.setParameter("pk", compPk);
        for (Schedule sched: q.getResultList(Schedule.class)) {
            out.startBlock(DCFile.Block.SCHEDULE);
            // In the RALTAVIO_5 layout a schedule row is stored as a day number from getDayNumber
            // plus clock times; otherwise as full start and end dates.
            if (out.isVersion(DCFile.Version.RALTAVIO_5)) {
                out.writeInt(DCFile.Block.SCHED_DAY, getDayNumber(sched.getStart()));
                out.writeClock(DCFile.Block.SCHED_STIME, sched.getStart());
                out.writeClock(DCFile.Block.SCHED_ETIME, sched.getEnd());
            } else {
                out.writeDate(DCFile.Block.SCHED_SDATE, sched.getStart());
                out.writeDate(DCFile.Block.SCHED_EDATE, sched.getEnd());
            }
            out.writeString(DCFile.Block.SCHED_NAME, sched.getTitle());
            out.writeString(DCFile.Block.SCHED_DESC, sched.getDescription());
            out.endBlock();
        }

        // The user rulesets are exported as UTF-8 XML through a deflate stream into memory before
        // anything is written.
        if (userRulesets != null) {
            byte[] userRulesetData;
            try {
                ByteArrayOutputStream buf = new ByteArrayOutputStream(1024);
                DeflaterOutputStream defbuf = new DeflaterOutputStream(buf);
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(defbuf, StandardCharsets.UTF_8));
                userRulesets.exportXML(writer, "UTF-8");
                writer.flush();
                // finish() completes the deflate stream so buf holds the full compressed data
                // before toByteArray is called.
                defbuf.finish();
                userRulesetData = buf.toByteArray();
            } catch (IOException ex) {
                throw new RuntimeException(ex.toString());
            }
            // Compressed rulesets are written in blocks of limited size.
            final int maxSize = 65534;
            // Example: 140000 compressed bytes give three COMP_USERRULES blocks of 65534, 65534
            // and 8932 bytes; an empty array writes none.
            for (int off=0; off < userRulesetData.length; ) {
                int pieceSize = Math.min(userRulesetData.length-off, maxSize);
                out.writeBytes(DCFile.Block.COMP_USERRULES, userRulesetData, off, pieceSize);
                off += pieceSize;
            }
        }

        out.endBlock();
    }

    /**
     * With a country, the competition row is locked and an existing team for that country is
     * returned as is, with no events queued. Otherwise a new team gets a sequence key, this
     * competition's key, okToCompete true and, with a country, its code, localized name and short
     * name; it is persisted and an insert event is queued. notify false skips TeamsChangedEvent so
     * bulk callers such as importTeam can queue one at the end.
     */
    private Team newTeam(FINACountry country, boolean notify)
    {
        if (country != null) {
            // Check if team for NOC already exists.
            lock();
            Team t = tc.findTeam(country);
            if (t != null) {
                return t;
            }
        }
        Team t = new Team();
        // Keys come from the entity manager's named sequence rather than being assigned on
        // persist, so the key is known before persist.
        t.setPk(em.nextSequence("TEAM"));
        t.setCompPk(compPk);
        t.setOkToCompete(true);
        if (country != null) {
            t.setNationality(country.getCode());
            t.setName(country.getName(locale));
            t.setShortName(country.name());
        }
        em.persist(t);
        addEntityInsert(t);
        if (notify) {
            addCompetitionDataEvent(new TeamsChangedEvent(getCompetition()));
        }
        return t;
    }

    private Team newTeam(boolean notify)
    {
        return newTeam(null, notify);
    }

    public Team newTeam()
    {
        return newTeam(true);
    }

    public Team newTeam(FINACountry country)
    {
        return newTeam(country, true);
    }

    /**
     * Creates a participant with team and second team keys 0 and okToCompete true; notify decides
     * whether PtcpnsChangedEvent is queued, importData passing false.
     */
    private Participant newPtcpn(boolean notify)
    {
        Participant p = new Participant();
        p.setPk(em.nextSequence("PARTICIPANT"));
        p.setCompPk(compPk);
        p.setTeamPk(0);
        p.setTeam2Pk(0);
        p.setOkToCompete(true);
        em.persist(p);
        addEntityInsert(p);
        if (notify) {
            addCompetitionDataEvent(new PtcpnsChangedEvent(getCompetition()));
        }
        return p;
    }

    public Participant newPtcpn()
    {
        return newPtcpn(true);
    }

    /**
     * Locks the given team's row first; if that lock returns null the participant is created with
     * team key 0 instead. This overload always queues PtcpnsChangedEvent.
     */
    public Participant newPtcpn(Team team)
    {
        if (team != null) {
            team = em.lock(Team.class, team.getPk());
        }
        Participant p = new Participant();
        p.setPk(em.nextSequence("PARTICIPANT"));
        p.setCompPk(compPk);
        if (team != null) {
            p.setTeamPk(team.getPk());
        } else {
            p.setTeamPk(0);
        }
        p.setTeam2Pk(0);
        p.setOkToCompete(true);
        em.persist(p);
        addEntityInsert(p);
        addCompetitionDataEvent(new PtcpnsChangedEvent(getCompetition()));
        return p;
    }

    /**
     * Creates a judge with team key 0 and queues an insert event; notify false is used by
     * importData, which queues JudgesChangedEvent once itself.
     */
    private Judge newJudge(boolean notify)
    {
        Judge j = new Judge();
        j.setPk(em.nextSequence("JUDGE"));
        j.setCompPk(compPk);
        j.setTeamPk(0);
        em.persist(j);
        addEntityInsert(j);
        if (notify) {
            addCompetitionDataEvent(new JudgesChangedEvent(getCompetition()));
        }
        return j;
    }

    public Judge newJudge()
    {
        return newJudge(true);
    }

    /**
     * Like newPtcpn(Team): the team row is locked and its key used, or 0 when no team is given or
     * the lock returns null.
     */
    public Judge newJudge(Team team)
    {
        if (team != null) {
            team = em.lock(Team.class, team.getPk());
        }
        Judge j = new Judge();
        j.setPk(em.nextSequence("JUDGE"));
        j.setCompPk(compPk);
        if (team != null) {
            j.setTeamPk(team.getPk());
        } else {
            j.setTeamPk(0);
        }
        em.persist(j);
        addEntityInsert(j);
        addCompetitionDataEvent(new JudgesChangedEvent(getCompetition()));
        return j;
    }

    /**
     * Creates an event of the given type with its ruleset and series, cup type and phase 0, start
     * and end times set, all dive panels selected and judge counts chosen by syncro, then sets the
     * cup type from the ruleset and persists it. An EventType outside the three handled cases
     * throws IllegalStateException.
     */
    public Event newEvent(EventType type, String rulesetName, int series)
    {
        Competition comp = getCompetition();
        Event event = new Event();
        event.setPk(em.nextSequence("EVENT"));
        event.setCompPk(compPk);
        switch (type) {
        case NORMAL:
            event.setSyncro(false);
            event.setTeamEvent(false);
            break;
        case SYNCRO:
            event.setSyncro(true);
            event.setTeamEvent(false);
            break;
        case TEAM:
            event.setTeamEvent(true);
            event.setSyncro(false);
            break;
        default:
            throw new IllegalStateException();
        }
        event.setRuleset(rulesetName);
        event.setSeries(series);
        event.setCupType(0);
        event.setPhase(0);
        // A missing start date, or one equal to time 0, falls back to the current time so the
        // event always has a start time and shows in schedules.
        Date start = comp.getStartDate();
        if ((start == null) || (start.getTime() == 0)) {
            start = new Date();
        }
        event.setStartTime(start);
        event.setEndTime(start);
        int panelSelect = 0;
        // Sets one bit per dive up to the type's maximum; if getMaxDives returns 6, bits 0 to 5
        // are set and panelSelect is 63.
        for (int i=0; i < type.getMaxDives(); i++) {
            panelSelect |= (1<<i);
        }
        event.setPanelSelect(panelSelect);
        // Syncro events get 12 and 15 for the tech and syncro judge counts; other events get 0 for
        // both.
        if (event.isSyncro()) {
            event.setTechJudges(12);
            event.setSyncroJudges(15);
        } else {
            event.setSyncroJudges(0);
            event.setTechJudges(0);
        }

        // Runs after the ruleset and series are set on the event. Only the first type spec is
        // used; if the list is empty, cup type stays 0.
        SeriesRules ruleset = event.getSeriesRules(this);
        for (SeriesRules.TypeSpec comptype: ruleset.getSeriesTypes(event)) {
            event.setCupType(comptype.type);
            break;
        }
        
        em.persist(event);
        addEntityInsert(event);
        addCompetitionDataEvent(new EventsChangedEvent(comp));
        return event;
    }

    /**
     * Creates an empty group for this competition and queues an insert and an EventsChangedEvent.
     */
    public EventGroup newEventGroup()
    {
        EventGroup grp = new EventGroup();
        grp.setPk(em.nextSequence("EVENTGROUP"));
        grp.setCompPk(compPk);
        em.persist(grp);
        addEntityInsert(grp);
        addCompetitionDataEvent(new EventsChangedEvent(getCompetition()));
        return grp;
    }

    /**
     * Locks the competition row; a null result means the row no longer exists and turns into
     * IllegalStateException.
     */
    public void lock()
    {
        if (em.lock(Competition.class, compPk) == null) {
            throw new IllegalStateException("competition deleted");
        }
    }

    /**
     * A competition without its own ruleset uses the name given here.
     */
    public String getDefaultRuleset()
    {
        String ruleset = getCompetition().getRuleset();
        if (ruleset == null) {
            ruleset = "raltavio.ruleset.fina2017";
        }
        return ruleset;
    }

    /**
     * Adds title, place, teams, participants, officials and events to the given element.
     * Cup-series events are exported through their phase 0 event: a single phase is exported
     * directly, several phases go inside an event-set element. All events with cup type 0 follow
     * afterwards.
     */
    private void doExport(Element element)
    {
        DCXML.declareNs(element, "http://ns.example/dc", "dc");
        Competition comp = getCompetition();

        DivingXML.appendText(element, "title", comp.getName());
        DivingXML.appendText(element, "place", comp.getPlace());

        Element teams = DivingXML.appendElement(element, "teams");
        for (Team team: getTeams()) {
            tc.export(teams, team);
        }

        Element ptcpns = DivingXML.appendElement(element, "participants");
        for (Participant p: getParticipants()) {
            pc.export(ptcpns, p);
        }

        Element judges = DivingXML.appendElement(element, "officials");
        for (Judge j: getJudges()) {
            jc.export(judges, j);
        }

        Element eventsElem = DivingXML.appendElement(element, "events");
        List<Event> events = getEvents();
        for (Event event: events) {
            // Only phase 0 events of a series are handled here; other phases are reached through
            // their phase-0 event's phase list.
            if (event.getCupType() != 0) {
                if (event.getPhase() == 0) {
                    List<EventPhase> phases = ec.getEventPhases(event);
                    if (phases.isEmpty()) {
                        throw new IllegalStateException();
                    }
                    // An empty phase list for a series event is treated as a broken state and
                    // throws IllegalStateException.
                    if (phases.size() == 1) {
                        ec.export(eventsElem, event);
                    } else {
                        Element setElem = DivingXML.appendElement(eventsElem, "event-set");
                        Element setCurParent = setElem;
                        DivingXML.appendText(setElem, "name", ec.getSeriesName(event));
                        EventPhase prev = null;
                        // A phase with a nonzero group whose next phase has the same group can
                        // open a linked-events element under the event-set; a phase with group 0
                        // puts the parent back to the event-set itself.
                        for (int i=0; i < phases.size(); i++) {
                            EventPhase phase = phases.get(i);
                            EventPhase next = (i+1 < phases.size())? phases.get(i+1) : null;
                            if (phase.group != 0) {
                                if (next != null && next.group == phase.group) {
                                    if (prev == null || prev.group != phase.group) {
                                        setCurParent = DivingXML.appendElement(setElem, "linked-events");
                                    }
                                }
                            } else {
                                setCurParent = setElem;
                            }
                            // Phases without an event of their own are skipped here and only shape
                            // the grouping.
                            if (phase.event != null) {
                                ec.export(setCurParent, phase.event);
                            }
                        }
                    }
                }
            }
        }
        // Second pass, so plain events always follow the cup-series output in the events element.
        for (Event event: events) {
            if (event.getCupType() != 0) {
                continue;
            }
            ec.export(eventsElem, event);
        }
    }

    /**
     * Fills the competition element before attaching it as the document's root.
     */
    public Element export(Document doc)
    {
        Element root = DivingXML.createElement(doc, "competition");
        doExport(root);
        doc.appendChild(root);
        return root;
    }

    /**
     * Same as the Document overload but appends the filled element under an existing parent.
     */
    public Element export(Element parent)
    {
        Element root = DivingXML.createElement(parent, "competition");
        doExport(root);
        parent.appendChild(root);
        return root;
    }

    /**
     * Sets a new start time on the entity behind a schedule entry, locking it first; entries whose
     * row is gone are left unchanged. A group moves all its events to the same start. A phase
     * schedule is persisted if no row exists yet, otherwise updated.
     */
    public void setScheduleStartDate(ScheduleEntry sched, Date startDate)
    {
        if (sched.entity instanceof Event) {
            Event event = em.lock(Event.class, ((Event)sched.entity).getPk());
            if (event != null) {
                event.setStartTime(startDate);
                em.update(event);
                addEntityChange(event);
                addCompetitionDataEvent(new EventsChangedEvent(getCompetition()));
            }
        } else if (sched.entity instanceof EventGroup) {
            EventGroup grp =
                em.lock(EventGroup.class, ((EventGroup)sched.entity).getPk());
            if (grp != null) {
                for (Event event: ec.getEvents(grp)) {
                    event.setStartTime(startDate);
                    // Only events for which em.store returns a non-null result get a change event.
                    if (em.store(event) != null) {
                        addEntityChange(event);
                    }
                }
                addCompetitionDataEvent(new EventsChangedEvent(getCompetition()));
            }
        } else if (sched.entity instanceof Schedule) {
            Schedule s =
                em.lock(Schedule.class, ((Schedule)sched.entity).getPk());
            if (s != null) {
                s.setStart(startDate);
                em.update(s);
                addEntityChange(s);
                addCompetitionDataEvent(new ScheduleChangedEvent(getCompetition()));
            }
        } else if (sched.entity instanceof EventPhaseSched) {
            EventPhaseSched eps = (EventPhaseSched)sched.entity;
            Event event = em.lock(Event.class, eps.getEventPk());
            EventPhasePK pk = new EventPhasePK(eps.getEventPk(), eps.getPhase());
            EventPhaseSched epse = em.lock(EventPhaseSched.class, pk);
            // When no EventPhaseSched row exists for this event and phase, the entry's own object
            // is persisted as the new row.
            if (epse == null) {
                eps.setStartTime(startDate);
                em.persist(eps);
            } else {
                epse.setStartTime(startDate);
                em.update(epse);
            }
            addCompetitionDataEvent(new ScheduleChangedEvent(getCompetition()));
        }
    }

    /**
     * Mirror of setScheduleStartDate for the end time, with the same locking, group and phase-row
     * handling.
     */
    public void setScheduleEndDate(ScheduleEntry sched, Date endDate)
    {
        if (sched.entity instanceof Event) {
            Event event = em.lock(Event.class, ((Event)sched.entity).getPk());
            if (event != null) {
                event.setEndTime(endDate);
                em.update(event);
                addEntityChange(event);
                addCompetitionDataEvent(new EventsChangedEvent(getCompetition()));
            }
        } else if (sched.entity instanceof EventGroup) {
            EventGroup grp =
                em.lock(EventGroup.class, ((EventGroup)sched.entity).getPk());
            if (grp != null) {
                for (Event event: ec.getEvents(grp)) {
                    event.setEndTime(endDate);
                    if (em.store(event) != null) {
                        addEntityChange(event);
                    }
                }
                addCompetitionDataEvent(new EventsChangedEvent(getCompetition()));
            }
        } else if (sched.entity instanceof Schedule) {
            Schedule s =
                em.lock(Schedule.class, ((Schedule)sched.entity).getPk());
            if (s != null) {
                s.setEnd(endDate);
                em.update(s);
                addEntityChange(s);
                addCompetitionDataEvent(new ScheduleChangedEvent(getCompetition()));
            }
        } else if (sched.entity instanceof EventPhaseSched) {
            EventPhaseSched eps = (EventPhaseSched)sched.entity;
            Event event = em.lock(Event.class, eps.getEventPk());
            EventPhasePK pk = new EventPhasePK(eps.getEventPk(), eps.getPhase());
            EventPhaseSched epse = em.lock(EventPhaseSched.class, pk);
            if (epse == null) {
                eps.setEndTime(endDate);
                em.persist(eps);
            } else {
                epse.setEndTime(endDate);
                em.update(epse);
            }
            addCompetitionDataEvent(new ScheduleChangedEvent(getCompetition()));
        }
    }

    /**
     * Group entries rename the group; every other entry is treated as a stored Schedule row and
     * renamed there.
     */
    public void setScheduleTitle(ScheduleEntry sched, String title)
    {
        if (sched.entity instanceof EventGroup) {
            EventGroup grp =
                em.lock(EventGroup.class, ((EventGroup)sched.entity).getPk());
            if (grp != null) {
                grp.setName(title);
                em.update(grp);
                addEntityChange(grp);
                addCompetitionDataEvent(new EventsChangedEvent(getCompetition()));
            }
        } else {
            Schedule s =
                em.lock(Schedule.class, ((Schedule)sched.entity).getPk());
            if (s != null) {
                s.setTitle(title);
                em.update(s);
                addEntityChange(s);
                addCompetitionDataEvent(new ScheduleChangedEvent(getCompetition()));
            }
        }
    }

    /**
     * Sets the schedule description, following the same entity cases as setScheduleStartDate; for
     * a group, every event in it gets the same description.
     */
    public void setScheduleDescription(ScheduleEntry sched, String description)
    {
        if (sched.entity instanceof Event) {
            Event event = em.lock(Event.class, ((Event)sched.entity).getPk());
            if (event != null) {
                event.setSchedDescr(description);
                em.update(event);
                addEntityChange(event);
                addCompetitionDataEvent(new EventsChangedEvent(getCompetition()));
            }
        } else if (sched.entity instanceof EventGroup) {
            EventGroup grp =
                em.lock(EventGroup.class, ((EventGroup)sched.entity).getPk());
            if (grp != null) {
                for (Event event: ec.getEvents(grp)) {
                    event.setSchedDescr(description);
                    if (em.store(event) != null) {
                        addEntityChange(event);
                    }
                }
                addCompetitionDataEvent(new EventsChangedEvent(getCompetition()));
            }
        } else if (sched.entity instanceof Schedule) {
            Schedule s =
                em.lock(Schedule.class, ((Schedule)sched.entity).getPk());
            if (s != null) {
                s.setDescription(description);
                em.update(s);
                addEntityChange(s);
                addCompetitionDataEvent(new ScheduleChangedEvent(getCompetition()));
            }
        } else if (sched.entity instanceof EventPhaseSched) {
            EventPhaseSched eps = (EventPhaseSched)sched.entity;
            Event event = em.lock(Event.class, eps.getEventPk());
            EventPhasePK pk = new EventPhasePK(eps.getEventPk(), eps.getPhase());
            EventPhaseSched epse = em.lock(EventPhaseSched.class, pk);
            if (epse == null) {
                eps.setSchedDescr(description);
                em.persist(eps);
            } else {
                epse.setSchedDescr(description);
                em.update(epse);
            }
            addCompetitionDataEvent(new ScheduleChangedEvent(getCompetition()));
        }
    }

    /**
     * Estimates workload for events and groups and returns null for other entries. Example: a
     * group with one event of 3 rounds and 8 divers and one of 5 rounds and 4 divers gives 2
     * events, 3*8 + 5*4 = 44 dives, 12 divers and 5 rounds, the largest count.
     */
    public EventDuration getDuration(ScheduleEntry sched)
    {
        if (sched.entity instanceof Event) {
            Event event = (Event)sched.entity;
            EventDuration ed = new EventDuration();
            ed.nEvents = 1;
            ed.nDivers = ec.getDiverCount(event);
            ed.nRounds = ec.getRounds(event);
            ed.nDives = ed.nDivers * ed.nRounds;
            return ed;
        } else if (sched.entity instanceof EventGroup) {
            EventDuration ed = new EventDuration();
            for (Event event: ec.getEvents((EventGroup)sched.entity)) {
                ed.nEvents++;
                int rounds = ec.getRounds(event);
                int ndivers = ec.getDiverCount(event);
                ed.nDives += rounds * ndivers;
                ed.nDivers += ndivers;
                if (rounds > ed.nRounds) {
                    ed.nRounds = rounds;
                }
            }
            return ed;
        } else {
            return null;
        }
    }

    /**
     * Only stored Schedule rows can be removed; entries for events, groups or phases are ignored.
     */
    public void remove(ScheduleEntry sched)
    {
        if (sched.entity instanceof Schedule) {
            Schedule s = em.find(Schedule.class, ((Schedule)sched.entity).getPk());
            if (s != null) {
                em.remove(s);
                addEntityDelete(s);
                addCompetitionDataEvent(new ScheduleChangedEvent(getCompetition()));
            }
        }
    }

    /**
     * Creates a schedule row that starts and ends now and returns it wrapped in a new entry.
     */
    public ScheduleEntry newScheduleEntry()
    {
        Schedule sched = new Schedule();
        sched.setPk(em.nextSequence("SCHEDULE"));
        sched.setCompPk(compPk);
        sched.setStart(new Date());
        sched.setEnd(new Date());
        em.persist(sched);
        addCompetitionDataEvent(new ScheduleChangedEvent(getCompetition()));
        return new ScheduleEntry(sched);
    }

    /**
     * Pairs each team, judge and participant of fromComp with a matching entity here, or null when
     * none is found; the first query result wins. Teams are matched first because judge and
     * participant matching reads their target team from the import set. Diver matching is then
     * delegated to the event controller.
     */
    public ImportSet findImportSet(CompetitionCtrl fromComp)
    {
        ImportSet is = new ImportSet();
        Query teamq = em.createQuery("SELECT t FROM Team t WHERE t.name = :name");
        Query teamq2 = em.createQuery("SELECT t FROM Team t WHERE t.nationality = :nat");
        for (Team impTeam: fromComp.getTeams()) {
            // Teams with a standard nationality are matched by nationality code, teams without a
            // name get no match, and all others are matched by name.
            if (impTeam.isNationality() && !impTeam.isCustomNationality()) {
                teamq2.setParameter("nat", impTeam.getNationality());
                Team team = null;
                for (Team t: teamq2.getResultList(Team.class)) {
                    team = t;
                    break;
                }
                is.add(impTeam, team);
            } else if (impTeam.getName() == null) {
                is.add(impTeam, null);
            } else {
                teamq.setParameter("name", impTeam.getName());
                Team team = null;
                for (Team t: teamq.getResultList(Team.class)) {
                    team = t;
                    break;
                }
                is.add(impTeam, team);
            }
        }

        Query judgeq = em.createQuery("SELECT j FROM Judge j WHERE j.lastName = :ln AND j.firstName = :fn");
        for (Judge impJudge: fromComp.getJudges()) {
            if ((impJudge.getLastName() == null) || (impJudge.getFirstName() == null)) {
                is.add(impJudge, null);
            } else {
                judgeq.setParameter("ln", impJudge.getLastName());
                judgeq.setParameter("fn", impJudge.getFirstName());
                Judge judge = null;
                // The judge's source team key is turned into the key of the matched team here, so
                // the team comparison below is done in this competition's keys.
                Integer trgTeam = is.getTargetTeamPk(impJudge.getTeamPk());
                for (Judge j: judgeq.getResultList(Judge.class)) {
                    // A judge without a team, key null or 0, matches only judges without a team; a
                    // judge with a team matches only when the candidate sits on the mapped target
                    // team.
                    if ((impJudge.getTeamPk() == null) || (impJudge.getTeamPk() == 0)) {
                        if ((j.getTeamPk() == null) || (j.getTeamPk() == 0)) {
                            judge = j;
                            break;
                        }
                    } else {
                        if ((trgTeam != null) && trgTeam.equals(j.getTeamPk())) {
                            judge = j;
                            break;
                        }
                    }
                }
                is.add(impJudge, judge);
            }
        }

        // Same rules as for judges: last and first name must both be present and equal, and the
        // team must match through the mapped team key.
        Query ptcpnq = em.createQuery("SELECT p FROM Participant p WHERE p.lastName = :ln AND p.firstName = :fn");
        for (Participant impPtcpn: fromComp.getParticipants()) {
            if ((impPtcpn.getLastName() == null) || (impPtcpn.getFirstName() == null)) {
                is.add(impPtcpn, null);
            } else {
                ptcpnq.setParameter("ln", impPtcpn.getLastName());
                ptcpnq.setParameter("fn", impPtcpn.getFirstName());
                Participant ptcpn = null;
                Integer trgTeam = is.getTargetTeamPk(impPtcpn.getTeamPk());
                for (Participant p: ptcpnq.getResultList(Participant.class)) {
                    if ((impPtcpn.getTeamPk() == null) || (impPtcpn.getTeamPk() == 0)) {
                        if ((p.getTeamPk() == null) || (p.getTeamPk() == 0)) {
                            ptcpn = p;
                            break;
                        }
                    } else {
                        if ((trgTeam != null) && trgTeam.equals(p.getTeamPk())) {
                            ptcpn = p;
                            break;
                        }
                    }
                }
                is.add(impPtcpn, ptcpn);
            }
        }

        return ec.findImportSet(is, fromComp);
    }

    /**
     * Copies a source team onto its mapped target, locking it, or onto a newly created team that
     * is then recorded in the import set. The parent team key is translated through the mapping. A
     * change event is queued only when the target key differs from the mapped one, which is the
     * case for a newly created team.
     */
    private void importTeam(ImportSet is, Team impTeam)
    {
        Integer targetPk = is.getTargetTeamPk(impTeam.getPk());
        Team target = null;
        if (targetPk != null) {
            target = em.lock(Team.class, targetPk);
        }
        if (target == null) {
            target = newTeam(false);
            is.mapTeam(impTeam, target);
        }
        target.setName(impTeam.getName());
        target.setShortName(impTeam.getShortName());
        target.setComment(impTeam.getComment());
        target.setNationality(impTeam.getNationality());
        target.setParentTeamPk(is.getTargetTeamPk(impTeam.getParentTeamPk()));
        em.update(target);
        if (!target.getPk().equals(targetPk)) {
            addEntityChange(target);
        }
    }

    /**
     * Imports teams, judges and participants in that order, updating matched rows or creating new
     * ones, then queues one teams, participants and judges event and hands diver import to the
     * event controller. The competition row is locked first, so a deleted competition throws
     * before anything is written.
     */
    public void importData(CompetitionCtrl fromComp, ImportSet is)
    {
        logger.log(changeLogLevel, "import");

        lock();

        // National teams are imported first so their target keys are in the mapping before other
        // teams translate their parent team keys.
        for (Team impTeam: is.getTeams()) {
            if (impTeam.isNationality()) {
                importTeam(is, impTeam);
            }
        }
        for (Team impTeam: is.getTeams()) {
            if (!impTeam.isNationality()) {
                importTeam(is, impTeam);
            }
        }
        // Judges come after all teams so their team keys translate through the finished team
        // mapping.
        for (Judge impJudge: is.getJudges()) {
            Integer targetPk = is.getTargetJudgePk(impJudge.getPk());
            Judge target = null;
            if (targetPk != null) {
                target = em.lock(Judge.class, targetPk);
            }
            if (target == null) {
                target = newJudge(false);
            }
            target.setLastName(impJudge.getLastName());
            target.setFirstName(impJudge.getFirstName());
            target.setTeamPk(is.getTargetTeamPk(impJudge.getTeamPk()));
            em.update(target);
            if (!target.getPk().equals(targetPk)) {
                addEntityChange(target);
            }
        }
        for (Participant impPtcpn: is.getPtcpns()) {
            Integer targetPk = is.getTargetPtcpnPk(impPtcpn.getPk());
            Participant target = null;
            if (targetPk != null) {
                target = em.lock(Participant.class, targetPk);
            }
            if (target == null) {
                target = newPtcpn(false);
                // New participants are recorded in the import set so the diver import that follows
                // can find their target keys.
                is.mapPtcpn(impPtcpn, target);
            }
            target.setLastName(impPtcpn.getLastName());
            target.setFirstName(impPtcpn.getFirstName());
            target.setTeamPk(is.getTargetTeamPk(impPtcpn.getTeamPk()));
            target.setTeam2Pk(is.getTargetTeamPk(impPtcpn.getTeam2Pk()));
            target.setYearOfBirth(impPtcpn.getYearOfBirth());
            target.setBirthMonth(impPtcpn.getBirthMonth());
            target.setComment(impPtcpn.getComment());
            target.setLicense(impPtcpn.getLicense());
            target.setGender(impPtcpn.getGender());
            em.update(target);
            if (!target.getPk().equals(targetPk)) {
                addEntityChange(target);
            }
        }

        addCompetitionDataEvent(new TeamsChangedEvent(getCompetition()));
        addCompetitionDataEvent(new PtcpnsChangedEvent(getCompetition()));
        addCompetitionDataEvent(new JudgesChangedEvent(getCompetition()));

        // Runs last, once teams and participants are mapped in the import set.
        ec.importDivers(fromComp, is);
    }

    public Level getChangeLogLevel()
    {
        return changeLogLevel;
    }

    public void setChangeLogLevel(Level changeLogLevel)
    {
        if (changeLogLevel != null) {
            this.changeLogLevel = changeLogLevel;
        } else {
            this.changeLogLevel = Level.FINER;
        }
    }

    /**
     * Falls back to the JVM default zone when no zone has been set.
     */
    public TimeZone getTz()
    {
        if (tz != null) {
            return tz;
        } else {
            return TimeZone.getDefault();
        }
    }

    public void setTz(TimeZone tz)
    {
        this.tz = tz;
    }

    public NameFormat getNameFormat()
    {
        return nameFormat;
    }

    public void setNameFormat(NameFormat nameFormat)
    {
        this.nameFormat = nameFormat;
    }

    public UserRulesets getUserRulesets()
    {
        return userRulesets;
    }

    public void setUserRulesets(UserRulesets rulesets)
    {
        this.userRulesets = rulesets;
    }

    /**
     * Creates the ruleset collection on first use. A ruleset whose uid is not yet known is added;
     * a known one is changed only when replace is true. Series rules already cached for that name
     * are not rebuilt.
     */
    public void addUserRuleset(UserRuleset ruleset, boolean replace)
    {
        if (userRulesets == null) {
            userRulesets = new UserRulesets();
        }
        UserRuleset ruleset2 = userRulesets.getRuleset(ruleset.uid);
        if (ruleset2 == null) {
            userRulesets.addRuleset(ruleset);
        } else {
            if (replace) {
                userRulesets.changeRuleset(ruleset);
            }
        }
    }

    /**
     * Uses the format locale, or the JVM default when it is null, and caches the result until
     * setLocale resets it.
     */
    public char getDecimalSeparator()
    {
        if (decimalSeparator == null) {
            Locale l = getFormatLocale();
            if (l == null) {
                l = Locale.getDefault();
            }
            decimalSeparator = DecimalFormatSymbols.getInstance(l).getDecimalSeparator();
        }
        return decimalSeparator;
    }

    /**
     * Each call returns a new DateFormat for the current format locale, so callers may set its
     * time zone without affecting others.
     */
    public DateFormat getDateFormat()
    {
        return DateFormat.getDateInstance(DateFormat.MEDIUM, formatLocale);
    }

    public DateFormat getDateTimeFormat()
    {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, 
                                              DateFormat.MEDIUM, formatLocale);
    }

    public DateFormat getTimeFormat()
    {
        return DateFormat.getTimeInstance(DateFormat.MEDIUM, formatLocale);
    }

    public DateFormat getDateFormat(int style)
    {
        return DateFormat.getDateInstance(style, formatLocale);
    }

    public DateFormat getDateTimeFormat(int style)
    {
        return DateFormat.getDateTimeInstance(style, style, formatLocale);
    }

    public DateFormat getDateTimeFormat(int dstyle, int tstyle)
    {
        return DateFormat.getDateTimeInstance(dstyle, tstyle, formatLocale);
    }

    public DateFormat getTimeFormat(int style)
    {
        return DateFormat.getTimeInstance(style, formatLocale);
    }
}
