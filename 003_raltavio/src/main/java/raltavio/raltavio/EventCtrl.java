/*
 * Manages the events of one competition through the persistence EntityManager: lookups of events,
 * groups, divers and judge slots, property values, start lists and ranks, results merged across
 * cup phases or linked events, file saving, XML export and import from another CompetitionCtrl.
 * Mutators mostly take cc.lock(), reload the entity with em.lock() (giving null or nothing when it
 * is gone), write through em, record the change with cc.addEntityChange, Insert or Delete, and
 * post a UI event via cc.addCompetitionDataEvent. Series-specific decisions go to the SeriesRules
 * from event.getSeriesRules(cc). Prepared queries are shared and rebound on each use, and
 * loadingProps blocks re-entrant property loading.
 */
package raltavio.raltavio;

import raltavio.raltavio.data.Dive;
import raltavio.raltavio.data.DiveList;
import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.DiverProperty;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.EventGroup;
import raltavio.raltavio.data.EventGroupEvent;
import raltavio.raltavio.data.EventPhaseSched;
import raltavio.raltavio.data.EventProperty;
import raltavio.raltavio.data.Judge;
import raltavio.raltavio.data.Participant;
import raltavio.raltavio.data.SyncroDive;
import raltavio.raltavio.data.cmp.DiverResultCmp;
import raltavio.raltavio.fileio.DCFile.Block;
import raltavio.raltavio.fileio.DCFile.Version;
import raltavio.raltavio.fileio.RaltavioFileOutput;
import raltavio.platform.persistence.EntityManager;
import raltavio.platform.persistence.Query;
import raltavio.ui.event.DiversChangedEvent;
import raltavio.ui.event.EventAssignsChangedEvent;
import raltavio.ui.event.EventPropsChangedEvent;
import raltavio.ui.event.EventsChangedEvent;
import raltavio.ui.event.JudgeAssignsChangedEvent;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.persistence.NoResultException;

import org.w3c.dom.Element;

public class EventCtrl {
    
    private static final Logger logger = Logger.getLogger(EventCtrl.class.getName());
        
    /**
     * cc serves both as the source of the sibling controllers (dc, divec, evm, getDiverCtrl) and
     * as the sink for change records and UI events; em is taken from it once, at construction.
     */
    private final CompetitionCtrl cc;
    private final EntityManager em;
    
    /**
     * Shared by all calls: every method that uses one of these binds all of its parameters right
     * before reading results, so a binding left by an earlier call never carries over.
     */
    private final Query propQuery, propsQuery;
    private final Query diverQuery, resultsQuery, slQuery;
    
    /**
     * Primary keys of the events whose property list getProperties is building right now; a nested
     * request for the same event sees the key and gets null, and the finally block removes the key
     * even when the ruleset throws.
     */
    private final Set<Integer> loadingProps = new HashSet<>();
    
    EventCtrl(CompetitionCtrl cc) {
        this.cc = cc;
        this.em = cc.getEntityManager();
        
        this.propQuery = em.createQuery("SELECT p FROM EventProperty p WHERE p.eventPk = :event AND p.id = :id");
        this.propsQuery = em.createQuery("SELECT p FROM EventProperty p WHERE p.eventPk = :event");
        this.diverQuery = em.createQuery("SELECT d FROM Diver d WHERE d.eventPk = :pk");
        this.resultsQuery = em.createQuery("SELECT d FROM Diver d WHERE d.eventPk = :event ORDER BY d.rank ASC, d.position ASC");
        this.slQuery = em.createQuery("SELECT d FROM Diver d WHERE d.eventPk = :pk ORDER BY d.position");
    }
    
    public Event getEvent(int pk) {
        return em.find(Event.class, pk);
    }
    
    public EventGroup getEventGroup(int pk) {
        return em.find(EventGroup.class, pk);
    }
    
    /**
     * Builds the display title from the ruleset's series name and a phase name, which comes from
     * the ruleset for cup events (cup type not 0) and from the event's stored name otherwise. Both
     * present gives "series, phase", e.g. series "Women 3m" with phase "Final" gives "Women 3m,
     * Final"; an empty or null series leaves only the phase, a null phase leaves the series, and
     * both null give the localized "unnamed" text. Ruleset errors are logged and produce "?".
     */
    public String getEventName(Event event) {
        String seriesName, phaseName;
        SeriesRules rules;
        try {
            rules = event.getSeriesRules(cc);
        } catch (RulesetException ex) {
            logger.severe(ex.toString());
            return "?";
        }
        if (event.getCupType() != 0)
            phaseName = rules.getPhaseName(event);
        else
            phaseName = event.getPhaseName();
        try {
            seriesName = rules.getSeriesName(event);
        } catch (RulesetException ex) {
            logger.severe(ex.getMessage());
            return "?";
        }
        if (phaseName != null) {
            if (seriesName == null || seriesName.length() == 0)
                return phaseName;
            else
                return seriesName + ", " + phaseName;
        } else if (seriesName != null)
            return seriesName;
        
        return cc.getString("unnamed");
    }
    
    /**
     * RulesetException is unchecked (getEventName catches it, yet this method declares nothing),
     * so here and in getPhaseName it reaches the caller instead of becoming "?".
     */
    public String getSeriesName(Event event) {
        return event.getSeriesRules(cc).getSeriesName(event);
    }
    
    public String getPhaseName(Event event) {
        if (event.getCupType() != 0)
            return event.getSeriesRules(cc).getPhaseName(event);
        else
            return event.getPhaseName();
    }
        
    /**
     * Unordered; callers that need start order use getStartList and callers that need rank order
     * use getResults.
     */
    public List<Diver> getDivers(Event event) {
        diverQuery.setParameter("pk", event.getPk());
        return diverQuery.getResultList(Diver.class);
    }
    
    /**
     * Flattens the participants of every diver into one list, dropping the null entries
     * cc.dc.getParticipants yields for a diver.
     */
    public List<Participant> getParticipants(Event event) {
        List<Participant> rv = new ArrayList<>();
        for (Diver diver : getDivers(event)) {
            for (Participant p : cc.dc.getParticipants(diver))
                if (p != null)
                    rv.add(p);
        }
        return rv;
    }
    
    /**
     * A start list exists as soon as one diver has a non-zero position, position 0 meaning
     * unplaced; setMaxResults(1) keeps this an existence check.
     */
    public boolean hasStartList(Event event) {
       Query q = em.createQuery("SELECT d FROM Diver d WHERE d.eventPk = :pk AND d.position != :zero");
       q.setParameter("pk", event.getPk());
       q.setParameter("zero", 0);
       q.setMaxResults(1);
       return !q.getResultList().isEmpty();
    }
        
    /**
     * Ordered by stored position; because the sort is ascending, unplaced divers (position 0) come
     * before the placed ones.
     */
    public List<Diver> getStartList(Event event) {
        slQuery.setParameter("pk", event.getPk());
        return slQuery.getResultList(Diver.class);
    }
    
    /**
     * pos is zero-based while stored positions start at 1, so pos 0 finds the diver at position 1;
     * null when no diver holds that position.
     */
    public Diver getDiverAtPos(Event event, int pos) {
        Query q = em.createQuery("SELECT d FROM Diver d WHERE d.eventPk = :pk AND d.position = :pos");
        q.setParameter("pk", event.getPk());
        q.setParameter("pos", pos + 1);
        
        try {
            return (Diver) q.getSingleResult();
        } catch (NoResultException ex) {
            return null;
        }
    }
    
    public int getDiverCount(Event e) {
        return getDivers(e).size();
    }
    
    /**
     * Every assignment of the event across panels, ordered by panel then slot; each stored
     * data-layer JudgeAssign row is paired with its Judge entity and converted to the
     * controller-level JudgeAssign through toJudgeAssign.
     */
    public List<AssignedJudge> getJudges(Event e) {
        Query q = em.createQuery("SELECT j FROM JudgeAssign j WHERE j.eventPk = :pk ORDER BY j.panel ASC, j.pos ASC");
        q.setParameter("pk", e.getPk());
        List<raltavio.raltavio.data.JudgeAssign> jas = q.getResultList(raltavio.raltavio.data.JudgeAssign.class);
        List<AssignedJudge> rv = new ArrayList<>();
        for (raltavio.raltavio.data.JudgeAssign ja : jas) {
            Judge j = em.find(Judge.class, ja.getJudgePk());
            rv.add(new AssignedJudge(e, j, ja.toJudgeAssign()));
        }
        return rv;
    }
    
    /**
     * The event decides which panel judges a given round; the result is that panel's assignments
     * in slot order.
     */
    public List<AssignedJudge> getJudgesForRound(Event e, int round) {
        return getJudges(e, e.getPanelForRound(round));
    }
    
    public List<AssignedJudge> getJudges(Event e, JudgeAssign.Panel panel) {
        Query q = em.createQuery("SELECT j FROM JudgeAssign j WHERE j.eventPk = :pk AND j.panel = :panel ORDER BY j.pos ASC");
        q.setParameter("pk", e.getPk());
        q.setParameter("panel", panel.value);
        List<raltavio.raltavio.data.JudgeAssign> jas = q.getResultList(raltavio.raltavio.data.JudgeAssign.class);
        List<AssignedJudge> rv = new ArrayList<>();
        for (raltavio.raltavio.data.JudgeAssign ja : jas) {
            Judge j = em.find(Judge.class, ja.getJudgePk());
            rv.add(new AssignedJudge(e, j, ja.toJudgeAssign()));
        }
        return rv;
    }
    
    /**
     * The stored row for one (panel, pos) slot, or null when the slot is empty.
     */
    private raltavio.raltavio.data.JudgeAssign getJudgeAssign(Event e, JudgeAssign assign) {
        Query q = em.createQuery("SELECT j FROM JudgeAssign j WHERE j.eventPk = :pk AND j.panel = :panel AND j.pos = :pos");
        q.setParameter("pk", e.getPk());
        q.setParameter("panel", assign.panel.value);
        q.setParameter("pos", assign.pos);
        try { return (raltavio.raltavio.data.JudgeAssign) q.getSingleResult(); }
        catch (NoResultException ex) { return null; }
    }
    
    /**
     * The judge sitting in the slot, or null when the slot has no row.
     */
    public Judge getJudge(Event e, JudgeAssign assign) {
        raltavio.raltavio.data.JudgeAssign ja = getJudgeAssign(e, assign);
        if (ja != null)
            return em.find(Judge.class, ja.getJudgePk());
        else
            return null;
    }
    
    /**
     * Counts filled slots starting at position 0 and stops at the first gap, giving the number of
     * consecutively numbered judges. Example: slots 0, 1, 2 and 4 filled; after slot 2 pos is 3,
     * slot 4 then satisfies 4 > 3 and the loop ends with 3.
     */
    private int countJudges(Event e, JudgeAssign.Panel panel) {
        int pos = 0;
        for (AssignedJudge j : getJudges(e, panel)) {
            if (j.assignment.pos + 1 > pos + 1)
                break;
            ++pos;
        }
        return pos;
    }
    
    public int getJudgeCountA(Event e) {
        return countJudges(e, JudgeAssign.Panel.A);
    }
    
    public int getJudgeCountB(Event e) {
        return countJudges(e, JudgeAssign.Panel.B);
    }
     
    /**
     * True only when at least one round is judged by panel A and at least one other round by panel
     * B; because of the else-if, a round for which isPanelA holds is not tested for panel B.
     */
    public boolean isPanelled(Event e) {
        int nrounds = getRounds(e);
        boolean panelA = false, panelB = false;
        for (int i = 0; i < nrounds; ++i) {
            if (e.isPanelA(i))
                panelA = true;
            else if (e.isPanelB(i))
                panelB = true;
        }
        return panelA && panelB;
    }
    
    /**
     * Walks the start list: a diver that is STARTED or DONE makes the event started at once.
     * Otherwise the event counts as started only when it has divers and none of them is READY; an
     * event without divers is not started.
     */
    public boolean isStarted(Event event) {
        boolean allStop = true;
        int ndivers = 0;
        for (Diver diver : getStartList(event)) {
            DiverCompStatus status = cc.dc.getCompStatus(diver, event);
            if (status == DiverCompStatus.STARTED || status == DiverCompStatus.DONE)
                return true; // someone has started, so event is started
            if (status == DiverCompStatus.READY)
                allStop = false;
            ++ndivers;
        }
        if (ndivers == 0)
            return false; // no divers
        else
            return allStop; // started when no diver is ready any more
    }
    
    /**
     * Phase names live on the event only for non-cup events (cup type 0); cup events take them
     * from the ruleset, see getPhaseName.
     */
    public boolean isPhaseNameEditable(Event event) {
        return event.getCupType() == 0;
    }
    
    /**
     * The series can change only on the preliminary phase (phase 0). For a cup event this also
     * needs that no later phase has an event yet, because phase events made by newPhase copy the
     * series of the event they come from.
     */
    public boolean isSeriesEditable(Event event) {
        if (event.getPhase() == 0) {
            if (event.getCupType() == 0)
                return true;
            else {
                for (EventPhase phase : getEventPhases(event)) {
                    if (phase.phase != 0 && phase.event != null)
                        return false;
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * Done when no diver is READY or STARTED; unlike isStarted, an event without divers counts as
     * done. The unordered diver list suffices since order does not matter here.
     */
    public boolean isDone(Event e) {
        DiverCtrl dc = cc.getDiverCtrl();
        for (Diver diver : getDivers(e)) {
            DiverCompStatus status = dc.getCompStatus(diver, e);
            if (status == DiverCompStatus.READY || status == DiverCompStatus.STARTED)
                return false;
        }
        return true;
    }
    
    /**
     * Builds the property list in three steps: the ruleset's definitions for the event, fresh
     * ruleset values for dynamic definitions, then stored EventProperty rows that override the
     * value of the definition with the same id, dynamic ones included. Stored rows for
     * non-editable, transient or undefined ids are applied or dropped as matched but logged as
     * warnings. Returns null when asked again for the same event while the list is being built.
     */
    public List<Property> getProperties(Event e) {
        if (loadingProps.contains(e.getPk()))
            return null;
        
        SeriesRules rules = e.getSeriesRules(cc);
        
        List<Property> props;
        try {
            // The key is added before any ruleset call, so a request for this event's properties
            // made during those calls returns null instead of entering this method again.
            loadingProps.add(e.getPk());
            props = rules.getEventProperties(e);
            for (Property p : props) {
                if (p.dynamic)
                    p.value = rules.getEventProperty(e, p.id);
            }
        } finally {
            loadingProps.remove(e.getPk());
        }
        
        propsQuery.setParameter("event", e.getPk());
        for (EventProperty prop : propsQuery.getResultList(EventProperty.class)) {
            boolean matched = false;
            for (Property p : props) {
                if (p.id != prop.getId())
                    continue;

                if (!p.editable)
                    logger.warning("value for uneditable property in database");
                if (!p.persistent)
                    logger.warning("value for transient property in database");
                p.value = prop.getValue();
                matched = true;
                break;
            }
            
            if (!matched)
                logger.warning("value for missing property in database");
        }
        
        return props;
    }
    
    /** The stored value, else the default from the ruleset's event properties. */
    public Object getPropertyValue(Event e, int id) {
        // The first stored row wins. Without one, the definition supplies the value: a fresh
        // ruleset value for dynamic definitions, the default otherwise. The result is null when
        // the property list is unavailable (for example while it is being built) or no definition
        // has this id.
        propQuery.setParameter("event", e.getPk());
        propQuery.setParameter("id", id);
        for (EventProperty prop : propQuery.getResultList(EventProperty.class))
            return prop.getValue();
        
        List<Property> props = e.getProperties(this);
        if (props != null) {
            for (Property prop : props) {
                if (prop.id == id) {
                    if (prop.dynamic)
                        return e.getSeriesRules(cc).getEventProperty(e, id);
                    else
                        return prop.value;
                }
            }
        }
        return null;
    }
    
    /**
     * Same lookup as getPropertyValue, but NUMBER values come back through ResultNum.toResult: for
     * a stored row the row's own type decides and its integer value is converted, for a default
     * the definition's type decides and the value is cast to Integer first. Other types are
     * returned unchanged.
     */
    public Object getCompAPIPropertyValue(Event e, int id) {
        propQuery.setParameter("event", e.getPk());
        propQuery.setParameter("id", id);
        for (EventProperty prop : propQuery.getResultList(EventProperty.class)) {
            if (prop.getType() == Property.Type.NUMBER.value)
                return ResultNum.toResult(prop.getIval());
            else
                return prop.getValue();
        }
        
        List<Property> props = e.getProperties(this);
        if (props != null) {
            for (Property prop : props) {
                if (prop.id == id) {
                    Object rv;
                    if (prop.dynamic)
                        rv = e.getSeriesRules(cc).getEventProperty(e, id);
                    else
                        rv = prop.value;
                    // numbers are returned in result format
                    if (prop.type == Property.Type.NUMBER)
                        return ResultNum.toResult((Integer) rv);
                    else
                        return rv;
                }
            }
        }
        return null;
    }
    
    /**
     * Writes one property value. The event is reloaded under lock (null when it no longer exists)
     * and the id must be defined by the ruleset; an unknown id writes nothing and returns the
     * locked event without notifications. An existing row is reused and further rows with the same
     * id are deleted; otherwise a new row takes its key from the EVENT_PROP sequence.
     */
    public Event setPropertyValue(Event event, int id, Object value) {
        event = em.lock(Event.class, event.getPk());
        if (event == null)
            return null;
        
        // This local query shadows the shared propQuery field and binds its own parameters.
        Query propQuery = em.createQuery("SELECT p FROM EventProperty p WHERE p.eventPk = :event AND p.id = :id");
        propQuery.setParameter("event", event.getPk());
        propQuery.setParameter("id", id);
        
        List<Property> props = event.getProperties(this);
        for (Property prop : props) {
            if (prop.id != id)
                continue;
            
            EventProperty dbprop;
            boolean newProp;
            List<EventProperty> dbprops = propQuery.getResultList(EventProperty.class);
            if (dbprops.isEmpty()) {
                dbprop = new EventProperty();
                dbprop.setPk(em.nextSequence("EVENT_PROP"));
                dbprop.setEventPk(event.getPk());
                dbprop.setId(prop.id);
                newProp = true;
            } else {
                dbprop = dbprops.get(0);
                if (dbprops.size() > 1) {
                    for (int i = 1; i < dbprops.size(); ++i)
                        em.remove(dbprops.get(i));
                }
                newProp = false;
            }
            dbprop.setType(prop.type.value);
            // value must match the declared type: String for STRING, Integer for INTEGER and
            // NUMBER, Boolean for BOOLEAN (stored as 1 or 0); any other type fails with a
            // ClassCastException. The integer types clear sval so the row carries only the
            // integer.
            switch (prop.type) {
            case STRING:
                dbprop.setSval((String) value);
                break;
            case INTEGER:
            case NUMBER:
                dbprop.setIval((Integer) value);
                dbprop.setSval(null);
                break;
            case BOOLEAN:
                dbprop.setIval(((Boolean) value) ? 1 : 0);
                dbprop.setSval(null);
                break;
            }
            
            if (newProp)
                em.persist(dbprop);
            else
                em.update(dbprop);
            
            // Only definitions flagged callback let the ruleset react to the new value;
            // propertiesChanged and one EventPropsChangedEvent follow every write.
            if (prop.callback)
                event.getSeriesRules(cc).setEventProperty(event, id);
            event.propertiesChanged();
            
            cc.addCompetitionDataEvent(new EventPropsChangedEvent(event));
            
            break;
        }
        
        return event;
    }
    
    /**
     * A non-zero ruleset round count is used as is; 0 makes the count come from the data, the dive
     * count of the first diver from the unordered diver query. Example: ruleset gives 0 and that
     * diver has 6 dives, so 6 rounds; without divers the result is 0.
     */
    public int getRounds(Event event) {
        int nrounds = event.getSeriesRules(cc).getSeriesRounds(event);
        if (nrounds == 0) {
            List<Diver> divers = getDivers(event);
            if (divers.isEmpty())
                return 0;
            nrounds = cc.getDiverCtrl().getDiveCount(divers.get(0), event);
        }
        return nrounds;
    }
    
    /**
     * Members in their stored order; membership rows pointing to events that no longer exist are
     * skipped.
     */
    public List<Event> getEvents(EventGroup grp) {
        Query q = em.createQuery("SELECT e FROM EventGroupEvent e WHERE e.evgrpPk = :pk ORDER BY e.order");
        q.setParameter("pk", grp.getPk());
        
        List<Event> rv = new ArrayList<>();
        for (EventGroupEvent ege : q.getResultList(EventGroupEvent.class)) {
            Event ev = em.find(Event.class, ege.getEventPk());
            if (ev != null)
                rv.add(ev);
        }
        return rv;
    }
    
    /**
     * Merges the ruleset's phase list with the event's stored phase links. Each stored row must
     * match a ruleset phase and an existing event, otherwise IllegalStateException. Ruleset phases
     * without a row are added with a null event, except the event's own phase, which maps to the
     * event itself. Example: ruleset phases 0, 1, 2, event in phase 1, one stored row for phase 0,
     * giving [0 to the stored event, 1 to this event, 2 to null]. Sorting runs only after
     * additions, since stored rows already come ordered by phase.
     */
    public List<EventPhase> getEventPhases(Event event) {
        List<SeriesRules.PhaseSpec> phases = event.getSeriesRules(cc).getSeriesPhases(event);
        List<EventPhase> rv = new ArrayList<>(phases.size());
        Query q = em.createQuery("SELECT p FROM EventPhase p WHERE p.eventPk = :pk ORDER BY p.phase ASC");
        q.setParameter("pk", event.getPk());
        for (raltavio.raltavio.data.EventPhase p : q.getResultList(raltavio.raltavio.data.EventPhase.class)) {
            SeriesRules.PhaseSpec spec = null;
            for (SeriesRules.PhaseSpec test : phases) {
                if (test.phase == p.getPhase()) {
                    spec = test;
                    break;
                }
            }
            if (spec == null)
                throw new IllegalStateException("ruleset has no phase for phase " + p.getPhase() + " the event has");
            Event pe = em.find(Event.class, p.getPhaseEventPk());
            if (pe == null)
                throw new IllegalStateException("invalid phase event pointer");
            EventPhase phase = new EventPhase(spec.phase, spec.group, pe);
            rv.add(phase);
        }
        if (rv.size() != phases.size()) {
            for (SeriesRules.PhaseSpec spec : phases) {
                boolean found = false;
                for (EventPhase phase : rv) {
                    if (spec.phase == phase.phase) {
                        found = true;
                        break;
                    }
                }
                if (found)
                    continue;
                Event phaseEvn = spec.phase == event.getPhase() ? event : null;
                rv.add(new EventPhase(spec.phase, spec.group, phaseEvn));
            }
            Collections.sort(rv, new Comparator<EventPhase>() {
                public int compare(EventPhase a, EventPhase b) {
                    return a.phase - b.phase;
                }
            });
        }
        return rv;
    }
    
    /**
     * The event linked for phaseId in this event's link table, or null; setMaxResults(1) takes the
     * first row if several exist.
     */
    public Event getEventPhase(Event event, int phaseId) {
        Query q = em.createQuery("SELECT e FROM EventPhase e WHERE e.eventPk = :event AND e.phase = :phase");
        q.setParameter("event", event.getPk());
        q.setParameter("phase", phaseId);
        q.setMaxResults(1);
        for (raltavio.raltavio.data.EventPhase ep : q.getResultList(raltavio.raltavio.data.EventPhase.class))
            return em.find(Event.class, ep.getPhaseEventPk());
        return null;
    }
    
    /**
     * Adds one link row meaning that, seen from event, phase phaseId is played by phase. Existing
     * links are not checked, so callers check first, as newPhase does with getEventPhase.
     */
    public void addEventPhase(Event event, int phaseId, Event phase) {        
        raltavio.raltavio.data.EventPhase ep = new raltavio.raltavio.data.EventPhase();
        ep.setEventPk(event.getPk());
        ep.setPhase(phaseId);
        ep.setPhaseEventPk(phase.getPk());
        em.persist(ep);
    }
        
    public void nextPhase(Event event) {
        logger.log(cc.getChangeLogLevel(), getEventName(event) + ": start next phase");
        event.getSeriesRules(cc).nextPhase(event);
        logger.log(cc.getChangeLogLevel(), "start next phase done");
    }
    
    /**
     * Creates the event for phase phaseId of a cup series and links it with every existing phase
     * event. Returns null when the event is gone or the phase already has an event. The new event
     * copies type, ruleset, series, cup type, panel selection and syncro and tech judge flags; its
     * schedule defaults to now until 30 minutes later (1800000 ms) unless the preliminary event
     * holds a schedule for phaseId.
     */
    public Event newPhase(Event event, int phaseId) {
        cc.lock();
        
        event = em.lock(Event.class, event.getPk());
        if (event == null)
            return null;
        
        // make sure we have a entry in the phase table for the current phase
        // before we continue
        if (getEventPhase(event, event.getPhase()) == null)
            addEventPhase(event, event.getPhase(), event);
        
        List<EventPhase> phases = getEventPhases(event);
        Event preliminaryEvent = null;
        for (EventPhase ep : phases) {
            if (ep.phase == phaseId && ep.event != null)
                return null;
            if (ep.phase == 0)
                preliminaryEvent = ep.event;
        }
        
        Event phase = cc.newEvent(event.getEventType(), event.getRuleset(), event.getSeries());
        
        // there may already be a schedule for this phase of a preliminary event
        // so copy start/end times and description from it
        phase.setStartTime(new Date());
        phase.setEndTime(new Date(System.currentTimeMillis() + 1800000L));
        if (preliminaryEvent != null) {
            EventPhaseSched eps = cc.evm.findEventPhaseSched(preliminaryEvent, phaseId);
            if (eps != null) {
                phase.setStartTime(eps.getStartTime());
                phase.setEndTime(eps.getEndTime());
                phase.setSchedDescr(eps.getSchedDescr());
            }
        }
        phase.setCupType(event.getCupType());
        phase.setPhase(phaseId);
        phase.setPanelSelect(event.getPanelSelect());
        phase.setSyncroJudges(event.getSyncroJudges());
        phase.setTechJudges(event.getTechJudges());
        em.update(phase);
        addEventPhase(phase, phaseId, phase);
        
        // Example: preliminary P (phase 0) and semi-final S (phase 1) exist and final F (phase 2)
        // is created; F gets links 2 to F, 0 to P and 1 to S, while P and S each get 2 to F.
        for (EventPhase ep : phases) {
            if (ep.event != null) {
                // add event to event phase table
                addEventPhase(ep.event, phaseId, phase);
                // add link to preceding event in new event phase table
                addEventPhase(phase, ep.phase, ep.event);
            }
        }
        
        return phase;
    }
    
    /**
     * Divers by rank then position, with the rank-0 divers (no valid rank), which the ascending
     * sort puts first, moved behind the ranked ones: ranked divers, then rank-0 outsiders, then
     * the other rank-0 divers. Example: [0 outsider, 0, rank 1, rank 2] becomes [rank 1, rank 2, 0
     * outsider, 0]. Fewer than two divers, no rank-0 diver at all, or only rank-0 divers keep the
     * query order.
     */
    public List<Diver> getResults(Event event) {
        resultsQuery.setParameter("event", event.getPk());
        List<Diver> results = resultsQuery.getResultList(Diver.class);

        final int n = results.size();
        if (n < 2)
            return results;
        
        Diver first = results.get(0);
        if (first.getRank() == 0) {
            // In general, divers without a valid rank will be sorted to the end.
            // However, if the last diver has no rank result, we don't have to
            // resort the zero results to the end
            if (results.get(n - 1).getRank() == 0)
                return results;
            // reorder into a new list
            List<Diver> rv = new ArrayList<>(results.size());

            // add ranked divers first and look for outsiders
            boolean haveOutsiders = false;
            // Outsider status is probed only among rank-0 divers, to decide whether the separate
            // outsider pass is needed; rank-0 divers all sit at the front of the query result,
            // which is why the later passes stop at the first ranked diver.
            for (Diver diver : results) {
                if (diver.getRank() != 0)
                    rv.add(diver);
                else if (!haveOutsiders)
                    haveOutsiders = diver.isOutsider();
            }

            if (haveOutsiders) {
                // add outsiders
                for (Diver diver : results) {
                    if (diver.getRank() == 0 && diver.isOutsider())
                        rv.add(diver);
                    else if (diver.getRank() != 0)
                        break; // no more non-stopped divers
                }
            }

            // add stopped, non-outsider, rank zero divers to the end
            for (Diver diver : results) {
                if (diver.getRank() == 0 && !diver.isOutsider())
                    rv.add(diver);
                else if (diver.getRank() != 0)
                    break; // no more non-stopped divers
            }

            return rv;
        } else
            return results;
    }
    
    /**
     * Appends the divers of an earlier phase to the combined results, ranked from rank on. A diver
     * whose participant 1 already appears among the entries present before this call is skipped;
     * lastToScan marks the end of those entries, so divers appended in this same call are not
     * checked against each other. Equal results share a rank, rank-0 divers get 0, and every
     * appended diver advances the next rank. Example: rank 9 with results 700, 700, 650 gives 9,
     * 9, 11 and returns 12.
     */
    private int addResults(List<DiverRank> results, List<Diver> addResults, int rank) {
        DiverRank lastToScan = results.isEmpty() ? null : results.get(results.size() - 1);
        Integer prevResult = null;
        int nextRank = rank;
        for (Diver diver : addResults) {
            boolean addDiver = true;
            Integer ptcpnPk = diver.getPtcpn1Pk();
            for (DiverRank check : results) {
                if (lastToScan == null) // no results before these
                    break;
                if (ptcpnPk.equals(check.diver.getPtcpn1Pk())) {
                     addDiver = false;
                     break;
                }
                if (check == lastToScan)
                    break;
            }
            
            if (addDiver) {
                int diverRank;
                if (diver.getRank() == 0)
                    diverRank = 0;
                else {
                    if (prevResult == null)
                        prevResult = diver.getResult();
                    else if (prevResult != diver.getResult()) {
                        rank = nextRank;
                        prevResult = diver.getResult();
                    }
                    diverRank = rank;
                }
                results.add(new DiverRank(diver, diverRank, diver.getResult()));
                ++nextRank;
            }
        }
        return nextRank;
    }
    
    /**
     * Ranked divers by descending result, rank-0 divers last; two rank-0 divers compare equal, so
     * the stable Collections.sort keeps their input order.
     */
    private static final class JoinResultsCmp implements Comparator<Diver> {
        
        static final JoinResultsCmp INSTANCE = new JoinResultsCmp();
        
        @Override
        public int compare(Diver d1, Diver d2) {
            if (d1.getRank() == 0 && d2.getRank() == 0)
                return 0;
            if (d1.getRank() == 0)
                return 1;
            if (d2.getRank() == 0)
                return -1;

            return ResultNum.compare(d2.getResult(), d1.getResult());
        }
    }
    
    /**
     * Merges the results of consecutive phases of one group into a single list ordered by
     * JoinResultsCmp; old is changed in place.
     */
    private void joinResults(List<Diver> old, List<Diver> add) {
        old.addAll(add);
        Collections.sort(old, JoinResultsCmp.INSTANCE);
    }
    
    /**
     * Builds the overall ranking of a cup series from its final, which must be the final phase and
     * the last phase entry: the final's own ranks first, then earlier phases from latest to
     * earliest, each appended by addResults so a participant already listed is not listed again.
     * Consecutive phases sharing a non-zero group are merged with joinResults and appended
     * together once the group ends; group-0 phases are appended one at a time. Example: phases 0
     * (group 0), 1 and 2 (group 5), final with 12 divers; merged phases 1 and 2 rank from 13,
     * phase 0 continues after them.
     */
    public List<DiverRank> getFullResults(Event event) {
        if (event.getPhase() != EventFormat.PHASE_FINAL)
            throw new IllegalArgumentException("event not final");
        
        List<EventPhase> phases = getEventPhases(event);
        EventPhase lastPhase = phases.get(phases.size() - 1);
        if (lastPhase.event == null || !event.getPk().equals(lastPhase.event.getPk()))
            throw new IllegalStateException("last phase not this");
        
        List<DiverRank> rv = new ArrayList<>();
        // start with results
        for (Diver diver : getResults(event))
            rv.add(new DiverRank(diver, diver.getRank(), diver.getResult()));
        
        // Ranks of earlier phases continue after every entry of the final, rank-0 divers included.
        int rank = rv.size() + 1;
        int grpId = 0;
        List<Diver> earlierResults = null;
        // join earlier phases. Assumes phases are sorted by phase
        for (int i = phases.size() - 2; ; --i) {
            EventPhase phase = i >= 0 ? phases.get(i) : null;
            // when the group changes, or we hit the end handle the results
            // from the preceding group
            if (grpId != 0 && (phase == null || phase.group != grpId)) {
                rank = addResults(rv, earlierResults, rank);
                grpId = 0;
                earlierResults = null;
            }
            
            if (phase == null)
                break;
            else if (phase.event != null) {
                // In case of group phases, divers from consecutive phases will
                // appear in the same group frame
                if (grpId != 0 && phase.group == grpId)
                    joinResults(earlierResults, getResults(phase.event));
                else {
                    // new group
                    earlierResults = getResults(phase.event);
                    if (phase.group != 0)
                        grpId = phase.group;
                    else {
                        rank = addResults(rv, earlierResults, rank);
                        earlierResults = null;
                    }
                }
            }
        }
        
        return rv;
    }
    
    /**
     * Pairs a diver with one dive's total; the natural order is descending total, since
     * ResultNum.compare gets the arguments swapped.
     */
    private static final class DiverRoundTotal implements Comparable<DiverRoundTotal> {
        
        final Diver diver;
        final int total;
        
        DiverRoundTotal(Diver diver, int total) {
            this.diver = diver;
            this.total = total;
        }

        @Override
        public int compareTo(DiverRoundTotal other) {
            return ResultNum.compare(other.total, total);
        }
    }
    
    /**
     * Ranks divers on a single dive: outsiders and divers whose dive at index round is not done
     * are left out, the rest are sorted by that dive's total, best first, and equal totals share a
     * rank. Example: totals 60, 55, 55, 50 give ranks 1, 2, 2, 4.
     */
    public List<DiverRank> getRanksOnRound(Event event, int round) {
        List<Diver> divers = getDivers(event);
        List<DiverRoundTotal> totals = new ArrayList<>(divers.size());
        for (Diver d : divers) {
            if (d.isOutsider())
                continue;
            
            Dive dive = cc.divec.getDive(d, round);
            if (dive.isDone())
                totals.add(new DiverRoundTotal(d, dive.getTotal()));
        }
        
        Collections.sort(totals);
        
        int rank = 1;
        int nextRank = 1;
        int prevTotal = -1;
        List<DiverRank> ranks = new ArrayList<>(totals.size());
        for (DiverRoundTotal total : totals) {
            if (total.total != prevTotal) {
                rank = nextRank;
                prevTotal = total.total;
            }
            ++nextRank;
            ranks.add(new DiverRank(total.diver, rank, total.total));
        }
        return ranks;
    }
    
    /**
     * Combines results of the events the ruleset links by a common id (same ruleset and same link
     * id); without an id only this event is used. Divers are matched across events by a key built
     * from their participant pks, e.g. "12,34" for a pair, and their results are summed with
     * ResultNum.add. Ranks follow DiverRank.compareResult, equal results sharing a rank. The
     * common name is the link id when several events were found, otherwise this event's name.
     */
    public LinkedResults getLinkedResults(Event event) {
        SeriesRules rules = event.getSeriesRules(cc);
        String linkId = rules.getResultsLinkId(event);
        List<Event> events;
        if (linkId == null || linkId.isEmpty())
            events = Collections.singletonList(event);
        else {
            events = new ArrayList<>();
            for (Event ev : cc.getEvents()) {
                if (event.getRuleset().equals(ev.getRuleset()))
                    if (linkId.equals(rules.getResultsLinkId(ev)))
                        events.add(ev);
            }
        }
        
        LinkedResults rv = new LinkedResults();
        rv.events = events;
        if (rv.events.size() > 1)
            rv.commonEventName = linkId;
        else
            rv.commonEventName = getEventName(event);
        
        Map<String, DiverRank> divers = new HashMap<>();
        for (Event ev : events) {
            for (Diver diver : getDivers(ev)) {
                String dkey;
                if (diver.hasPtcpn2()) {
                    if (diver.hasPtcpn3()) {
                        if (diver.hasPtcpn4())
                            dkey = diver.getPtcpn1Pk() + "," + diver.getPtcpn2Pk() + "," + diver.getPtcpn3Pk() + "," + diver.getPtcpn4Pk();
                        else
                            dkey = diver.getPtcpn1Pk() + "," + diver.getPtcpn2Pk() + "," + diver.getPtcpn3Pk();
                    } else {
                        dkey = diver.getPtcpn1Pk() + "," + diver.getPtcpn2Pk();
                    }
                } else if (diver.hasPtcpn1()) {
                    dkey = diver.getPtcpn1Pk().toString();
                } else
                    dkey = null;
                
                // A stopped diver replaces any accumulated entry with result 0, and an entry whose
                // diver is stopped ignores later additions, so being stopped in any linked event
                // ends at 0. Divers without participant 1 get a null key: only a stopped one is
                // stored under it, the others' results are dropped.
                if (diver.isStopped()) {
                    divers.put(dkey, new DiverRank(diver, 0, 0));
                } else {
                    DiverRank dr = divers.get(dkey);
                    if (dr == null) {
                        dr = new DiverRank(diver, 0, 0);
                        if (dkey != null)
                            divers.put(dkey, dr);
                    }
                    if (!dr.diver.isStopped())
                        dr.result = ResultNum.add(dr.result, diver.getResult());
                }
            }
        }
        
        List<DiverRank> results = new ArrayList<>(divers.values());
        Collections.sort(results, DiverRank::compareResult);
        
        int rank = 1;
        int nextRank = 1;
        int prevTotal = -1;
        for (DiverRank dr : results) {
            if (dr.result != prevTotal) {
                rank = nextRank;
                prevTotal = dr.result;
            }
            dr.rank = rank;
            ++nextRank;
        }
        rv.results = results;
        
        return rv;
    }
    
    /**
     * Writes the event as one entity block: base fields, phase links for cup events, stored
     * property rows, judge assignments, panel selection, schedule, description and number, then
     * each diver through cc.dc.save, closed by endBlock. The RALTAVIO_5 version uses fixed
     * per-slot judge blocks, day and clock times, an optional start-list marker and a packed
     * judge-flags block; other versions use generic judge links, full dates, phase schedules and
     * separate syncro judge blocks.
     */
    public void save(Event event, RaltavioFileOutput out) throws IOException {
        out.startEntity(event.isSyncro() ? Block.SYNCRO_EVENT : Block.EVENT, event.getPk());
        out.writeString(Block.EVENT_RULESET, event.getRuleset());
        out.writeNonZeroInt(Block.EVENT_SERIES, event.getSeries());
        out.writeString(Block.EVENT_PHASE_NAME, event.getPhaseName());
        out.writeNonZeroInt(Block.EVENT_COMP_TYPE, event.getCupType());
        out.writeNonZeroInt(Block.EVENT_COMP_PHASE, event.getPhase());
        if (event.isTeamEvent())
            out.writeBlock(Block.EVENT_TEAM_EVENT);
        if (event.getCupType() != 0) {
            for (EventPhase phase : getEventPhases(event)) {
                if (phase.event != null)
                    out.writeDoubleInt(Block.EVENT_PHASE, phase.phase, phase.event.getPk());
            }
        }
        
        propsQuery.setParameter("event", event.getPk());
        for (EventProperty prop : propsQuery.getResultList(EventProperty.class)) {
            out.startBlock(Block.EVENT_PROPERTY);
            out.writeInt(Block.PROP_ID, prop.getId());
            out.writeInt(Block.PROP_TYPE, prop.getType());
            // STRING rows are written from sval and all other types from ival, matching how
            // setPropertyValue stores them.
            if (prop.getType() == Property.Type.STRING.value)
                out.writeString(Block.PROP_DATA, prop.getSval());
            else
                out.writeInt(Block.PROP_DATA, prop.getIval());
            out.endBlock();
        }
        
        if (out.isVersion(Version.RALTAVIO_5)) {
            for (AssignedJudge judge : getJudges(event, JudgeAssign.Panel.A)) {
                Block block;
                // In this version only panel slots 0 to 8 have a block and other positions are
                // left out; reserves, secretary, referee and assistant get their own blocks below.
                switch (judge.assignment.pos) {
                    case 0: block = Block.EVENT_JUDGE1_ID; break;
                    case 1: block = Block.EVENT_JUDGE2_ID; break;
                    case 2: block = Block.EVENT_JUDGE3_ID; break;
                    case 3: block = Block.EVENT_JUDGE4_ID; break;
                    case 4: block = Block.EVENT_JUDGE5_ID; break;
                    case 5: block = Block.EVENT_JUDGE6_ID; break;
                    case 6: block = Block.EVENT_JUDGE7_ID; break;
                    case 7: block = Block.EVENT_JUDGE8_ID; break;
                    case 8: block = Block.EVENT_JUDGE9_ID; break;
                    default: continue;
                }
                out.writeInt(block, judge.judge.getPk());
            }
            for (AssignedJudge judge : getJudges(event, JudgeAssign.Panel.B)) {
                Block block;
                switch (judge.assignment.pos) {
                    case 0: block = Block.EVENT_JUDGE1B_ID; break;
                    case 1: block = Block.EVENT_JUDGE2B_ID; break;
                    case 2: block = Block.EVENT_JUDGE3B_ID; break;
                    case 3: block = Block.EVENT_JUDGE4B_ID; break;
                    case 4: block = Block.EVENT_JUDGE5B_ID; break;
                    case 5: block = Block.EVENT_JUDGE6B_ID; break;
                    case 6: block = Block.EVENT_JUDGE7B_ID; break;
                    case 7: block = Block.EVENT_JUDGE8B_ID; break;
                    case 8: block = Block.EVENT_JUDGE9B_ID; break;
                    default: continue;
                }
                out.writeInt(block, judge.judge.getPk());
            }
            Judge judge = getJudge(event, JudgeAssign.SECRETARY);
            if (judge != null)
                out.writeInt(Block.EVENT_SECRETARY_ID, judge.getPk());
            judge = getJudge(event, JudgeAssign.REFEREE);
            if (judge != null)
                out.writeInt(Block.EVENT_REFEREE_ID, judge.getPk());
            judge = getJudge(event, JudgeAssign.ASSISTANT);
            if (judge != null)
                out.writeInt(Block.EVENT_REFEREE2_ID, judge.getPk());
            judge = getJudge(event, new JudgeAssign(JudgeAssign.Panel.A, JudgeAssign.POS_RESERVE));
            if (judge != null)
                out.writeInt(Block.EVENT_RESERVE_A_ID, judge.getPk());
            judge = getJudge(event, new JudgeAssign(JudgeAssign.Panel.B, JudgeAssign.POS_RESERVE));
            if (judge != null)
                out.writeInt(Block.EVENT_RESERVE_B_ID, judge.getPk());
        } else {
            Query jq = em.createQuery("SELECT j FROM JudgeAssign j WHERE j.eventPk = :pk");
            jq.setParameter("pk", event.getPk());
            for (raltavio.raltavio.data.JudgeAssign ja : jq.getResultList(raltavio.raltavio.data.JudgeAssign.class)) {
                // Packs panel and slot into one int with the panel above the low 8 bits; shift
                // binds tighter than |. Example: panel 1, pos 3 gives (1 << 8) | 3 = 259.
                int adata = ja.getPanel() << 8 | ja.getPos();
                out.writeDoubleInt(Block.EVENT_JUDGE_LINK, adata, ja.getJudgePk());
            }
        }
        
        out.writeNonZeroInt(Block.EVENT_PANELS, event.getPanelSelect());
        if (event.isSyncro() && !out.isVersion(Version.RALTAVIO_5)) {
            out.writeInt(Block.EVENT_SYNCRO_JUDGES, event.getSyncroJudges());
            out.writeInt(Block.EVENT_SYNCRO_TECH_JUDGES, event.getTechJudges());
        }

        if (out.isVersion(Version.RALTAVIO_5)) {
            out.writeNonZeroInt(Block.EVENT_DAY, cc.getDayNumber(event.getStartTime()));
            out.writeClock(Block.EVENT_START_TIME, event.getStartTime());
            out.writeClock(Block.EVENT_END_TIME, event.getEndTime());
        } else {
            out.writeDate(Block.EVENT_START_DATE, event.getStartTime());
            out.writeDate(Block.EVENT_END_DATE, event.getEndTime());
            
            if (event.isPreliminary()) {
                for (EventPhaseSched eps : cc.evm.getEventPhaseScheds(event)) {
                    out.startBlock(Block.EVENT_PHASE_SCHED);
                    out.writeInt(Block.EVENT_PHASE_SCHED_PHASE, eps.getPhase());
                    out.writeDate(Block.EVENT_PHASE_START_TIME, eps.getStartTime());
                    out.writeDate(Block.EVENT_PHASE_END_TIME, eps.getEndTime());
                    out.writeString(Block.EVENT_PHASE_DESCR, eps.getSchedDescr());
                    out.endBlock();
                }
            }
        }
        out.writeString(Block.EVENT_DESCRIPTION, event.getSchedDescr());

        out.writeString(Block.EVENT_NUMBER2, event.getNumber());

        if (out.isVersion(Version.RALTAVIO_5)) {
            // With a start list the marker block comes first and the divers follow in start order;
            // without one they are written in the unordered query order.
            if (hasStartList(event)) {
                out.writeBlock(Block.EVENT_HAS_STARTLIST);
                for (Diver diver : getStartList(event))
                    cc.dc.save(diver, event, out);
            } else {
                for (Diver diver : getDivers(event))
                    cc.dc.save(diver, event, out);
            }
        } else {
            for (Diver diver : getDivers(event))
                cc.dc.save(diver, event, out);
        }

        // syncro judge flags, with the tech judge flags shifted above them
        if (out.isVersion(Version.RALTAVIO_5) && event.isSyncro()) {
            // Example: syncro judge flags 3 and tech judge flags 1 give 3 | (1 << 9) = 515.
            int jflags = event.getSyncroJudges();
            jflags |= event.getTechJudges() << 9;
            out.writeInt(Block.EVENT_JFLAGS, jflags);
        }

        out.endBlock();
    }
    
    /**
     * Writes the group name and the pk of every member event in group order.
     */
    public void save(EventGroup grp, RaltavioFileOutput out) throws IOException {
        out.startEntity(Block.EVENTGROUP, grp.getPk());
        out.writeString(Block.NAME, grp.getName());

        Query q = em.createQuery("SELECT e FROM EventGroupEvent e WHERE e.evgrpPk = :pk ORDER BY e.order");
        q.setParameter("pk", grp.getPk());
        for (EventGroupEvent ege : q.getResultList(EventGroupEvent.class))
            out.writeInt(Block.GROUP_EVENT, ege.getEventPk());

        out.endBlock();
    }
    
    /**
     * Deletes an event together with what is keyed to it: its group membership, judge assignments
     * and unavailabilities, stored properties, the phase links whose target is this event, and its
     * divers through cc.dc.remove, all before the event row itself. Membership rows are keyed by
     * the event's pk, so an event sits in at most one group.
     */
    public void remove(Event event) {
        cc.lock();
        
        event = em.lock(Event.class, event.getPk());
        if (event == null)
            return;

        EventGroupEvent ege = em.find(EventGroupEvent.class, event.getPk());
        if (ege != null)
            em.remove(ege);

        Query delq = em.createQuery("DELETE FROM JudgeAssign j WHERE j.eventPk = :pk");
        delq.setParameter("pk", event.getPk());
        delq.executeUpdate();
        
        delq = em.createQuery("DELETE FROM JudgeUnavail j WHERE j.eventPk = :pk");
        delq.setParameter("pk", event.getPk());
        delq.executeUpdate();

        delq = em.createQuery("DELETE FROM EventProperty p WHERE p.eventPk = :pk");
        delq.setParameter("pk", event.getPk());
        delq.executeUpdate();

        delq = em.createQuery("DELETE FROM EventPhase p WHERE p.phaseEventPk = :pk");
        delq.setParameter("pk", event.getPk());
        delq.executeUpdate();
        
        for (Diver diver : getDivers(event))
            cc.dc.remove(diver, event);

        em.remove(event);

        cc.addEntityDelete(event);
        cc.addCompetitionDataEvent(new EventsChangedEvent(cc.getCompetition()));
    }
    
    /**
     * Removes the group and its membership rows; the member events remain.
     */
    public void remove(EventGroup grp) {
        cc.lock();
        
        grp = em.lock(EventGroup.class, grp.getPk());
        if (grp == null)
            return;
        
        Query delq = em.createQuery("DELETE FROM EventGroupEvent g WHERE g.evgrpPk = :pk");
        delq.setParameter("pk", grp.getPk());
        delq.executeUpdate();
        em.remove(grp);
        
        cc.addEntityDelete(grp);
        cc.addCompetitionDataEvent(new EventsChangedEvent(cc.getCompetition()));
    }
    
    /**
     * Drops stored properties the ruleset no longer defines. With all set, every event property
     * and every property of each diver is deleted; otherwise only rows whose id is missing from
     * the current definitions go, the diver definitions being taken from the first diver and
     * applied to all divers. Every touched diver is told through propertiesChanged.
     */
    private void cleanupProperties(SeriesRules ruleset, Event event, boolean all) {
        if (all) {
            Query delq = em.createQuery("DELETE FROM EventProperty p WHERE p.eventPk = :pk");
            delq.setParameter("pk", event.getPk());
            delq.executeUpdate();
            
            delq = em.createQuery("DELETE FROM DiverProperty p WHERE p.diverPk = :pk");
            for (Diver diver : getDivers(event)) {
                delq.setParameter("pk", diver.getPk());
                delq.executeUpdate();
                diver.propertiesChanged();
            }
        } else {
            Set<Integer> propIds = new HashSet<>();
            for (Property prop : ruleset.getEventProperties(event))
                propIds.add(prop.id);
            Query pq = em.createQuery("SELECT p FROM EventProperty p WHERE p.eventPk = :pk");
            pq.setParameter("pk", event.getPk());
            for (EventProperty prop : pq.getResultList(EventProperty.class)) {
                if (!propIds.contains(prop.getId()))
                    em.remove(prop);
            }
            
            List<Diver> divers = getDivers(event);
            if (!divers.isEmpty()) {
                pq = em.createQuery("SELECT p FROM DiverProperty p WHERE p.diverPk = :pk");
                propIds.clear();
                for (Property prop : ruleset.getDiverProperties(event, divers.get(0)))
                    propIds.add(prop.id);
            
                for (Diver diver : divers) {
                    pq.setParameter("pk", diver.getPk());
                    for (DiverProperty prop : pq.getResultList(DiverProperty.class)) {
                        if (!propIds.contains(prop.getId()))
                            em.remove(prop);
                    }
                    diver.propertiesChanged();
                }
            }
        }
    }
    
    /**
     * Switches the ruleset. Reselecting the current one changes nothing, and a ruleset with no
     * series for the event type raises EventTypeNotSupportedException before anything is written.
     * If the event's format is unknown to the new ruleset, the first series of the same type is
     * taken and, when it is not 0, the cup type becomes the first type the ruleset lists for it,
     * or 0. All stored event and diver properties are then deleted, so none from the old ruleset
     * survive.
     */
    public Event setRuleset(Event event, String rulesetName) throws EventTypeNotSupportedException {
        if (event.getRuleset().equals(rulesetName)) // don't change anything by
            return event; // reselecting the same ruleset
        
        SeriesRules ruleset = cc.getSeriesRules(rulesetName);
        
        boolean eventTypeSupported = false;
        EventType eventType = event.getEventType();
        for (SeriesRules.SeriesSpec spec : ruleset.getSeriesList()) {
            if (spec.type == eventType) {
                eventTypeSupported = true;
                break;
            }
        }
        if (!eventTypeSupported)
            throw new EventTypeNotSupportedException();
        
        event = em.lock(Event.class, event.getPk());
        if (event == null)
            return null;
        
        event.setRuleset(rulesetName);
        
        // if eventType is supported, but not with this series, look for another
        // series that is supported instead
        if (!ruleset.isSeriesKnown(event.getEventFormat())) {
            int series = 0;
            for (SeriesRules.SeriesSpec ser : ruleset.getSeriesList()) {
                if (ser.type == event.getEventType()) {
                    series = ser.series;
                    break;
                }
            }
            event.setSeries(series);

            if (series != 0) {
                event.setCupType(0);
                for (SeriesRules.TypeSpec type : ruleset.getSeriesTypes(event)) {
                    event.setCupType(type.type);
                    break;
                }
            }
        }
        
        em.update(event);
        
        cleanupProperties(ruleset, event, true);
        
        cc.addEntityChange(event);

        cc.addCompetitionDataEvent(new EventsChangedEvent(cc.getCompetition()));
        cc.addCompetitionDataEvent(new EventPropsChangedEvent(event));
        
        return event;
    }
    
    /**
     * Sets the series; when the resulting format is unknown to the ruleset the cup type falls back
     * to the first type listed for the series, or 0. Properties not defined for the new series are
     * pruned.
     */
    public Event setSeries(Event event, int series) {        
        event = em.lock(Event.class, event.getPk());
        if (event == null)
            return null;
       
        SeriesRules ruleset = event.getSeriesRules(cc);
        event.setSeries(series);
        if (!ruleset.isSeriesKnown(event.getEventFormat())) {
            event.setCupType(0);
            for (SeriesRules.TypeSpec type : ruleset.getSeriesTypes(event)) {
                event.setCupType(type.type);
                break;
            }
        }
        em.update(event);
        
        cleanupProperties(ruleset, event, false);
        
        cc.addEntityChange(event);
        
        cc.addCompetitionDataEvent(new EventsChangedEvent(cc.getCompetition()));
        cc.addCompetitionDataEvent(new EventPropsChangedEvent(event));
        
        return event;
    }
    
    /**
     * Sets the cup type as given, without checking it against the ruleset, then prunes properties
     * not defined for it.
     */
    public Event setCompType(Event event, int type) {
        event = em.lock(Event.class, event.getPk());
        if (event == null)
            return null;
       
        SeriesRules ruleset = event.getSeriesRules(cc);
        event.setCupType(type);
        em.update(event);
        
        cleanupProperties(ruleset, event, false);
        
        cc.addEntityChange(event);
        
        cc.addCompetitionDataEvent(new EventsChangedEvent(cc.getCompetition()));
        cc.addCompetitionDataEvent(new EventPropsChangedEvent(event));
        
        return event;
    }
    
    /**
     * Whatever em.store returns is handed back; when it is null no change is recorded and no event
     * is posted.
     */
    public Event store(Event event) {
        event = em.store(event);
        if (event != null) {
            cc.addEntityChange(event);
            cc.addCompetitionDataEvent(new EventsChangedEvent(cc.getCompetition()));
        }
        return event;
    }
    
    public EventGroup store(EventGroup group) {
        group = em.store(group);
        if (group != null) {
            cc.addEntityChange(group);
            cc.addCompetitionDataEvent(new EventsChangedEvent(cc.getCompetition()));
        }
        return group;
    }
    
    /**
     * Assignment core without any locking; its callers here (assignJudge, duplicateJudges) lock
     * first. A filled slot is given to judge or, with null, its row removed; an empty slot gets a
     * new row only for a non-null judge. The previous and the new judge each get a
     * JudgeAssignsChangedEvent, and an EventAssignsChangedEvent is posted in every case, even when
     * nothing changed.
     */
    Event doAssignJudge(Event event, JudgeAssign ja, Judge judge) {
        raltavio.raltavio.data.JudgeAssign jae = getJudgeAssign(event, ja);
        if (jae != null) {
            Judge curJudge = em.find(Judge.class, jae.getJudgePk());
            if (curJudge != null)
                cc.addCompetitionDataEvent(new JudgeAssignsChangedEvent(curJudge));
            if (judge != null) {
                jae.setJudgePk(judge.getPk());
                em.update(jae);
                cc.addCompetitionDataEvent(new JudgeAssignsChangedEvent(judge));
            } else
                em.remove(jae);
        } else if (judge != null) {
            em.persist(new raltavio.raltavio.data.JudgeAssign(event, judge, ja));
            cc.addCompetitionDataEvent(new JudgeAssignsChangedEvent(judge));
        }
        cc.addCompetitionDataEvent(new EventAssignsChangedEvent(event));
        return event;
    }
    
    /**
     * A null judge clears the slot; if the given judge no longer exists the event comes back
     * unchanged, nothing assigned.
     */
    public Event assignJudge(Event event, JudgeAssign ja, Judge judge) {        
        cc.lock();
        
        event = em.lock(Event.class, event.getPk());
        if (event == null)
            return null;
        
        if (judge != null) {
            judge = em.lock(Judge.class, judge.getPk());
            if (judge == null)
                return event;
        }
        
        return doAssignJudge(event, ja, judge);
    }
    
    /**
     * Sets every diver's position to 0, which removes the start list as hasStartList sees it.
     */
    public Event clearStartList(Event event) {
        event = em.lock(Event.class, event.getPk());
        if (event == null)
            return null;
        
        for (Diver diver : getDivers(event)) {
            diver.setPosition(0);
            em.update(diver);
            cc.addEntityChange(diver);
        }
        
        cc.addCompetitionDataEvent(new DiversChangedEvent(event));
        
        return event;
    }
    
    /**
     * Draws a uniformly random order by repeatedly removing a random remaining diver and giving it
     * the next position from 1 upward; with three divers the draw order receives 1, 2 and 3.
     */
    public Event randomStartList(Event event) {
        event = em.lock(Event.class, event.getPk());
        if (event == null)
            return null;
        
        SecureRandom rnd = new SecureRandom();
        List<Diver> divers = getDivers(event);
        int pos = 1;
        while (!divers.isEmpty()) {
            Diver diver = divers.remove(rnd.nextInt(divers.size()));
            diver.setPosition(pos++);
            em.update(diver);
            cc.addEntityChange(diver);
        }
        
        cc.addCompetitionDataEvent(new DiversChangedEvent(event));
        
        return event;
    }
    
    /**
     * Numbers the listed divers from 1 in list order, matched by pk against this event's divers;
     * listed divers not in the event are ignored and the event's remaining divers follow in query
     * order. Example: event divers A, B, C and list [C, A] give C 1, A 2, B 3.
     */
    public Event setStartList(Event event, List<Diver> startList) {
        event = em.lock(Event.class, event.getPk());
        if (event == null)
            return null;
        
        List<Diver> divers = getDivers(event);
        int pos = 1;
        for (Diver sld : startList) {
            for (Diver diver : divers) {
                if (diver.getPk().equals(sld.getPk())) {
                    diver.setPosition(pos++);
                    em.update(diver);
                    cc.addEntityChange(diver);
                    // Leaving the inner loop right after remove is required; iterating further
                    // over the list after this change may throw ConcurrentModificationException.
                    divers.remove(diver);
                    break;
                }
            }
        }
        
        for (Diver diver : divers) {
            diver.setPosition(pos++);
            em.update(diver);
            cc.addEntityChange(diver);
        }
        
        cc.addCompetitionDataEvent(new DiversChangedEvent(event));
        
        return event;
    }
    
    /**
     * Creates and persists a diver with a fresh dive list (pk from the DIVELIST sequence), one
     * dive per possible dive of the event type, participant slots 1 and 2 set to 0 and result 0;
     * it neither locks nor posts UI events, which its callers do. With keepStartList every
     * existing position grows by one and the new diver takes position 1; otherwise all positions
     * are cleared and the new diver stays unplaced.
     */
    private Diver _newDiver(Event event, boolean keepStartList) {
        int diverPk = em.nextSequence("DIVER");
        
        DiveList dl = new DiveList();
        dl.setDiverPk(diverPk);
        dl.setPk(em.nextSequence("DIVELIST"));
        
        em.persist(dl);
        
        Diver diver = new Diver();
        diver.setPk(diverPk);
        diver.setCompPk(event.getCompPk());
        diver.setEventPk(event.getPk());
        diver.setPtcpn1Pk(0);
        diver.setPtcpn2Pk(0);
        diver.setDlPk(dl.getPk());
        diver.setResult(0);
        
        for (int i = 0; i < event.getEventType().getMaxDives(); ++i)
            cc.divec.newDive(dl, i, event);
        
        if (keepStartList) {
            // shift the start positions of the existing divers up by one
            int pos = 0;
            // The unordered diver list is scanned up to the first diver with position 0, and pos
            // becomes 1 only if a placed diver came before it. Example: positions 1, 2, 3 become
            // 2, 3, 4 and the new diver gets 1.
            for (Diver odiver : getDivers(event)) {
                if (odiver.getPosition() == 0)
                    break;
                
                pos = 1;
                odiver.setPosition(odiver.getPosition() + 1);
                em.update(odiver);
                cc.addEntityChange(odiver);
            }

            // first position if there is a start list, otherwise none
            diver.setPosition(pos);
        } else {
            diver.setPosition(0);
            for (Diver odiver : getDivers(event)) {
                odiver.setPosition(0);
                em.update(odiver);
                cc.addEntityChange(odiver);
            }
        }
        
        em.persist(diver);
        cc.addEntityInsert(diver);
        
        return diver;
    }
    
    /**
     * Adds a diver and fills its dives from the ruleset's preset dive list: for each dive index
     * every preset entry with that diveNumber is applied, entries with diver 0 through setDive and
     * setHeight, the others through setSyncroDive and setSyncroHeight. The entry's own height wins
     * over the series height, and a preset DD is set when given. Invalid preset data is logged and
     * the remaining entries are still applied.
     */
    public Diver newDiver(Event event, boolean keepStartList) {
        event = em.lock(Event.class, event.getPk());
        if (event == null)
            return null;
        
        Diver diver = _newDiver(event, keepStartList);
        
        SeriesRules rules = event.getSeriesRules(cc);
        DiveHeight defaultHeight = rules.getSeriesHeight(event);
        List<SeriesRules.DiveListDive> defaultDives = rules.getDiveList(event);

        for (int i = 0; i < event.getEventType().getMaxDives(); ++i) {
            Dive dive = cc.divec.getDive(diver, i);
        
            for (SeriesRules.DiveListDive defaultDive : defaultDives) {
                if (defaultDive.diveNumber == i) {
                    try {
                        if (defaultDive.diver == 0) {
                            cc.divec.setDive(dive, event, diver, defaultDive.dive);

                            if (defaultDive.height != null)
                                cc.divec.setHeight(dive, event, diver, defaultDive.height);
                            else if (defaultHeight != null)
                                cc.divec.setHeight(dive, event, diver, defaultHeight);
                        } else {
                            cc.divec.setSyncroDive(dive, event, diver, defaultDive.dive);

                            if (defaultDive.height != null)
                                cc.divec.setSyncroHeight(dive, event, diver, defaultDive.height);
                            else if (defaultHeight != null)
                                cc.divec.setSyncroHeight(dive, event, diver, defaultHeight);
                        }

                        if (defaultDive.dd != null)
                            cc.divec.setDD(dive, event, diver, defaultDive.dd);
                    } catch (InvalidInputException ex) {
                        logger.severe("invalid data in preset dive list");
                    }
                }
            }
        }
        
        cc.addCompetitionDataEvent(new DiversChangedEvent(event));
        
        return diver;
    }
    
    /**
     * Removes a diver after locking both its event and itself, doing nothing when either is gone;
     * positions are closed up or cleared first and ranks recomputed afterwards.
     */
    public void remove(Diver diver, boolean keepStartList) {
        Event event = em.lock(Event.class, diver.getEventPk());
        if (event == null)
            return;
        
        diver = em.lock(Diver.class, diver.getPk());
        if (diver == null)
            return;

        if (diver.getPosition() != 0) {
            // whenever we remove a diver with a position, we need to adjust the
            // positions of all subsequent divers with a position to avoid
            // gaps in the starting positions

            if (keepStartList) {
                // Example: five placed divers, removing the one at position 2 moves positions 3,
                // 4, 5 to 2, 3, 4.
                Query q = em.createQuery("SELECT d FROM Diver d WHERE d.eventPk = :event AND d.position > :pos");
                q.setParameter("event", event.getPk());
                q.setParameter("pos", diver.getPosition());
                for (Diver od : q.getResultList(Diver.class)) {
                    od.setPosition(od.getPosition() - 1);
                    em.update(od);
                    cc.addEntityChange(od);
                }
            } else {
                for (Diver odiver : getDivers(event)) {
                    if (odiver != diver) {
                        odiver.setPosition(0);
                        em.update(odiver);
                        cc.addEntityChange(odiver);
                    }
                }
            }
        }
        
        cc.dc.remove(diver, event);
        updateRanks(event);
    }
    
    /**
     * Recomputes ranks after sorting with DiverResultCmp: stopped divers and outsiders get rank 0,
     * the others get ranks where equal results share one and the next distinct result skips ahead,
     * e.g. 320, 320, 300 give 1, 1, 3. Only divers whose rank changes are written, while a
     * DiversChangedEvent is posted on every call.
     */
    protected void updateRanks(Event event) {
        List<Diver> divers = getDivers(event);
        Collections.sort(divers, DiverResultCmp.INSTANCE);
        
        int rank = 1;
        int nextRank = 1;
        int prevResult = -1;
        for (Diver diver : divers) {
            if (diver.isStopped() || diver.isOutsider()) {
                if (diver.getRank() != 0) {
                    diver.setRank(0);
                    em.update(diver);
                    cc.addEntityChange(diver);
                }
            } else {
                if (diver.getResult() != prevResult) {
                    rank = nextRank;
                    prevResult = diver.getResult();
                }
                ++nextRank;

                if (diver.getRank() != rank) {
                    diver.setRank(rank);
                    em.update(diver);
                    cc.addEntityChange(diver);
                }
            }
        }
        
        cc.addCompetitionDataEvent(new DiversChangedEvent(event));
    }
    
    /**
     * True when the event has a membership row, in whichever group.
     */
    public boolean isInGroup(Event event) {
        EventGroupEvent ege = em.find(EventGroupEvent.class, event.getPk());
        return ege != null;
    }
    
    public boolean isInGroup(Event event, EventGroup grp) {
        EventGroupEvent ege = em.find(EventGroupEvent.class, event.getPk());
        if (ege != null)
            return ege.getEvgrpPk().equals(grp.getPk());
        else
            return false;
    }
    
    public EventGroup getEventGroup(Event event) {
        EventGroupEvent ege = em.find(EventGroupEvent.class, event.getPk());
        if (ege != null)
            return em.find(EventGroup.class, ege.getEvgrpPk());
        return null;
    }

    /**
     * Moves the event into grp: if it already belongs there the group comes back unchanged, and
     * membership in another group is removed first. The new row goes last, one past the highest
     * stored order or 0 in an empty group; orders 0, 1, 4 give 5. Returns null when the event or
     * group is gone.
     */
    public EventGroup addEvent(EventGroup grp, Event event) {
        cc.lock();
        
        event = em.lock(Event.class, event.getPk());
        if (event == null)
            return null;
        grp = em.lock(EventGroup.class, grp.getPk());
        if (grp == null)
            return null;
        
        EventGroupEvent ege = em.find(EventGroupEvent.class, event.getPk());
        if (ege != null) {
            if (ege.getEvgrpPk().equals(grp.getPk()))
                return grp;
            em.remove(ege);
        }
        
        int nextOrder = 0;
        Query egeQuery = em.createQuery("SELECT e FROM EventGroupEvent e WHERE e.evgrpPk = :grp "
                + "ORDER BY e.order");
        egeQuery.setParameter("grp", grp.getPk());
        for (EventGroupEvent ege2 : egeQuery.getResultList(EventGroupEvent.class))
            nextOrder = ege2.getOrder() + 1; // sorted results, last will be highest
        
        ege = new EventGroupEvent();
        ege.setEventPk(event.getPk());
        ege.setEvgrpPk(grp.getPk());
        ege.setOrder(nextOrder);
        em.persist(ege);
        
        cc.addCompetitionDataEvent(new EventsChangedEvent(cc.getCompetition()));
        
        return grp;
    }
    
    /**
     * The membership row is found by event pk alone; when one exists it is removed and grp
     * returned, otherwise null.
     */
    public EventGroup removeEvent(EventGroup grp, Event event) {
        cc.lock();
        
        event = em.lock(Event.class, event.getPk());
        if (event == null)
            return null;
        grp = em.lock(EventGroup.class, grp.getPk());
        if (grp == null)
            return null;
        
        EventGroupEvent ege = em.find(EventGroupEvent.class, event.getPk());
        if (ege != null) {
            em.remove(ege);
            cc.addCompetitionDataEvent(new EventsChangedEvent(cc.getCompetition()));
            return grp;
        }
        return null;
    }
    
    /**
     * Renumbers orders from 0: the listed events first, in list order, then the group's other
     * members in their previous order; listed events that are not members are ignored. Example:
     * members A(0), B(1), C(2) with list [C] give C 0, A 1, B 2.
     */
    public EventGroup setEventOrder(EventGroup grp, List<Event> events) {
        cc.lock();
        
        grp = em.lock(EventGroup.class, grp.getPk());
        if (grp == null)
            return null;
        
        Query grpQuery = em.createQuery("SELECT e FROM EventGroupEvent e WHERE e.evgrpPk = :grp "
                + "ORDER BY e.order");
        grpQuery.setParameter("grp", grp.getPk());
        List<EventGroupEvent> eges = grpQuery.getResultList(EventGroupEvent.class);
        
        int order = 0;
        for (Event event : events) {
            Iterator<EventGroupEvent> i = eges.iterator();
            while (i.hasNext()) {
                EventGroupEvent ege = i.next();
                if (ege.getEventPk().equals(event.getPk())) {
                    ege.setOrder(order++);
                    em.update(ege);
                    i.remove();
                    break;
                }
            }
        }
        for (EventGroupEvent ege : eges) {
            ege.setOrder(order++);
            em.update(ege);
        }
        
        cc.addCompetitionDataEvent(new EventsChangedEvent(cc.getCompetition()));
        
        return grp;
    }
    
    public List<SeriesRules.DiveListType> getDiveListTypes(Event event) {
        return event.getSeriesRules(cc).getDiveListTypes(event);
    }
    
    /**
     * The ruleset's series height, except that a platform height above the competition's
     * high-board height is replaced by the competition's.
     */
    public DiveHeight getHeight(Event event) {
        DiveHeight h = event.getSeriesRules(cc).getSeriesHeight(event);
        if (h != null && h.isPlatform()) {
            // series height is platform.. if the comp defines
            // a different high board height, map it
            DiveHeight max = cc.getCompetition().getHighBoard();
            if (max != null && h.isHigher(max))
                h = max;
        }
        return h;
    }
    
    /**
     * Writes a judge-panel element only when the panel has assignments and judges at least one of
     * nrounds rounds. The rounds attribute lists 1-based round numbers separated by spaces, e.g.
     * panel A on rounds 0, 1 and 3 gives "1 2 4". Only judge slots (isJudge) become judge
     * elements, numbered pos + 1, and syncro events add a type attribute for the SYNCRO, TECH_A
     * and TECH_B judge types.
     */
    private void exportPanel(Element parent, Event event, JudgeAssign.Panel panel, int nrounds) {
        List<AssignedJudge> judges = getJudges(event, panel);
        if (judges.isEmpty())
            return;
        
        StringBuilder rounds = new StringBuilder();
        for (int rnd = 0; rnd < nrounds; ++rnd) {
            boolean onp;
            if (panel == JudgeAssign.Panel.A)
                onp = event.isPanelA(rnd);
            else
                onp = event.isPanelB(rnd);
            
            if (onp) {
                if (rounds.length() > 0)
                    rounds.append(' ');
                rounds.append(rnd + 1);
            }
        }
        
        if (rounds.length() == 0)
            return;
        
        Element panelElem = DivingXML.appendElement(parent, "judge-panel");
        panelElem.setAttribute("rounds", rounds.toString());
        panelElem.setAttribute("panel", panel == JudgeAssign.Panel.A ? "A" : "B");
        
        boolean syncro = event.isSyncro();
        for (AssignedJudge judge : judges) {
            if (!judge.isJudge())
                continue;
            
            Element judgeElem = DivingXML.appendIdRef(panelElem, "judge", "judge", judge.judge.getPk());
            judgeElem.setAttribute("judge", Integer.toString(judge.assignment.pos + 1));
            if (syncro) {
                switch (event.getJudgeType(judge.assignment.pos)) {
                case SYNCRO:
                    judgeElem.setAttribute("type", "synchro");
                    break;
                case TECH_A:
                    judgeElem.setAttribute("type", "A");
                    break;
                case TECH_B:
                    judgeElem.setAttribute("type", "B");
                    break;
                default:
                    break;
                }
            }
        }
    }
    
    /**
     * Appends an event element with id "event" plus pk carrying a synchro flag, preliminary or
     * final flags for cup events, the title from getEventName, series attributes from the series
     * bits, age limits when positive, times unless the competition has a legacy date, both panels,
     * the divers in start order and the ruleset name.
     */
    public Element export(Element parent, Event event) {
        Element elem = DivingXML.appendEntity(parent, "event", "event" + event.getPk());
        
        elem.setAttribute("synchro", event.isSyncro() ? "true" : "false");
        
        if (event.getCupType() != 0) {
            if (event.getPhase() == 0)
                elem.setAttribute("preliminary", "true");
            else if (event.getPhase() == EventFormat.PHASE_FINAL)
                elem.setAttribute("final", "true");
        }
        
        DivingXML.appendText(elem, "title", getEventName(event));
        
        Element seriesElem = DivingXML.appendElement(elem, "series");
        int series = event.getSeries();
        if (SeriesBits.isSeries(series, 1))
            seriesElem.setAttribute("men", "true");
        if (SeriesBits.isSeries(series, 2))
            seriesElem.setAttribute("women", "true");
        if (SeriesBits.isSeries(series, 256))
            seriesElem.setAttribute("one-m", "true");
        if (SeriesBits.isSeries(series, 512))
            seriesElem.setAttribute("three-m", "true");
        if (SeriesBits.isSeries(series, 1024))
            seriesElem.setAttribute("platform", "true");
        
        SeriesRules rules = event.getSeriesRules(cc);
        
        int minAge = rules.getSeriesMinAge(event);
        if (minAge > 0)
            seriesElem.setAttribute("min-age", Integer.toString(minAge));
        
        int maxAge = rules.getSeriesMaxAge(event);
        if (maxAge > 0)
            seriesElem.setAttribute("max-age", Integer.toString(maxAge));
        
        if (cc.getCompetition().getLegacyDate() == null) {
            DivingXML.appendDate(elem, "start-time", event.getStartTime());
            DivingXML.appendDate(elem, "end-time", event.getEndTime());
        }

        // Panel rounds are taken from the event type's maximum dive count, not from getRounds, so
        // the export does not consult the ruleset or the divers for them.
        final int nrounds = event.getEventType().getMaxDives();

        exportPanel(elem, event, JudgeAssign.Panel.A, nrounds);
        exportPanel(elem, event, JudgeAssign.Panel.B, nrounds);
        
        Element diversElem = DivingXML.appendElement(elem, "divers");
        for (Diver diver : getStartList(event))
            cc.dc.export(diversElem, diver, event);
        
        Element rulesElem = DivingXML.appendRaltavioElement(elem, "rules");
        rulesElem.setAttribute("value", event.getRuleset());
        
        return elem;
    }
    
    /**
     * Copies the judge assignments of the group's first event to the other members: slots the
     * first event does not use are cleared, then each of its slots is given to the same judge. The
     * set lookup relies on equality of JudgeAssign values; a group with one event or none changes
     * nothing.
     */
    public EventGroup duplicateJudges(EventGroup grp) {
        cc.lock();
        
        grp = em.lock(EventGroup.class, grp.getPk());
        if (grp == null)
            return null;
        
        List<AssignedJudge> judges = null;
        Set<JudgeAssign> assigns = new HashSet<>();
        for (Event event : getEvents(grp)) {
            if (judges == null) {
                judges = getJudges(event);
                for (AssignedJudge judge : judges)
                    assigns.add(judge.assignment);
            } else {
                for (AssignedJudge judge : getJudges(event)) {
                    if (!assigns.contains(judge.assignment))
                        doAssignJudge(event, judge.assignment, null);
                }
                for (AssignedJudge judge : judges)
                    doAssignJudge(event, judge.assignment, judge.judge);
            }
        }
        
        return grp;
    }
    
    public int getPrintOrder(Event event) {
        return event.getSeriesRules(cc).getSeriesPrintOrder(event);
    }
    
    public boolean checkJudges(Event event) {
        return event.getSeriesRules(cc).checkJudges(event);
    }
    
    /**
     * Runs cc.dc.checkDiver on every diver of the locked event without stopping at the first
     * failure, so each diver is rechecked; the result is false when any check returns non-null,
     * and a vanished event counts as true.
     */
    public boolean checkDivers(Event event) {
        cc.lock();
        event = em.lock(Event.class, event.getPk());
        if (event == null)
            return true;
       
        event.getSeriesRules(cc); // make sure the rules are loaded
        
        boolean ok = true;
        for (Diver diver : getDivers(event)) {
            if (cc.dc.checkDiver(event, diver) != null)
                ok = false;
        }
        
        cc.addCompetitionDataEvent(new DiversChangedEvent(event));
        
        return ok;
    }
    
    /**
     * Looks for the next event of the group that is not done: first the events after this one in
     * group order, then wrapping to those before it. Null when the event is in no group or no
     * other member is still open.
     */
    public Event getNextUnfinishedEvent(Event event) {
        EventGroup group = getEventGroup(event);
        if (group == null)
            return null;
        List<Event> events = getEvents(group);
        
        boolean thisSeen = false;
        for (Event event2 : events) {
            if (thisSeen) {
                if (!isDone(event2))
                    return event2;
            } else
                thisSeen = event2.getPk().equals(event.getPk());
        }
        
        for (Event event2 : events) {
            if (event2.getPk().equals(event.getPk()))
                break;
            if (!isDone(event2))
                return event2;
        }
        
        return null;
    }
    
    /**
     * The next event in group order, wrapping to the first; null when the event is in no group or
     * the wrap lands on the event itself.
     */
    public Event getNextEvent(Event event) {
        EventGroup group = getEventGroup(event);
        if (group == null)
            return null;
        
        boolean thisSeen = false;
        List<Event> events = getEvents(group);
        for (Event event2 : events) {
            if (thisSeen)
                return event2;
            if (event2.getPk().equals(event.getPk()))
                thisSeen = true;
        }
        
        Event fevent = events.get(0);
        if (fevent.getPk().equals(event.getPk()))
            return null;
        return fevent;
    }
    
    public int getMinAge(Event event) {
        return event.getSeriesRules(cc).getSeriesMinAge(event);
    }
    
    public int getMaxAge(Event event) {
        return event.getSeriesRules(cc).getSeriesMaxAge(event);
    }
    
    public int getDivesPerRound(Event event) {
        return event.getSeriesRules(cc).getSeriesDivesPerRound(event);
    }
    
    /**
     * Picks the next diver in start order. Completed rounds of a non-stopped diver are done dives
     * divided by dives per round; the first diver with fewer rounds than the non-stopped diver
     * before it is next. If nobody lags, the first non-stopped diver opens the next round; when
     * all are stopped the first diver is returned, and an empty list gives null. Example with one
     * dive per round and done counts 3, 3, 2, 2: the third diver.
     */
    public Diver getNextDiver(Event event) {
        int divesPerRound = event.getSeriesRules(cc).getSeriesDivesPerRound(event);
        List<Diver> divers = getStartList(event);
        Diver firstNotStopped = null;
        int prevRounds = -1;
        for (Diver diver : divers) {
            if (!diver.isStopped()) {
                int doneRounds = cc.dc.getDoneDiveCount(diver) / divesPerRound;
                if (doneRounds < prevRounds)
                    return diver;
                prevRounds = doneRounds;
                if (firstNotStopped == null)
                    firstNotStopped = diver;
            }
        }
        if (divers.isEmpty())
            return null;
        else if (firstNotStopped != null)
            return firstNotStopped;
        else
            return divers.get(0);
    }
    
    /**
     * The done count of the first non-stopped diver in start order, or the highest count when all
     * are stopped. Example: counts 4, 4, 3 give 4.
     */
    public int getStartedDives(Event event) {
        List<Diver> divers = getStartList(event);
        if (divers.isEmpty())
            return 0;
        
        int done = 0;
        for (Diver diver : divers) {
            int ddone = cc.dc.getDoneDiveCount(diver);
            if (!diver.isStopped())
                return ddone;
            done = Math.max(done, ddone);
        }
        return done;
    }
    
    /**
     * The done count of the last non-stopped diver in start order, found by scanning from the end,
     * or the highest count when all are stopped. Example: counts 4, 4, 3 give 3.
     */
    public int getDoneDives(Event event) {
        List<Diver> divers = getStartList(event);
        if (divers.isEmpty())
            return 0;
        
        int done = 0;
        for (int i = divers.size() - 1; i >= 0; --i) {
            Diver diver = divers.get(i);
            int ddone = cc.dc.getDoneDiveCount(diver);
            if (!diver.isStopped())
                return ddone;
            done = Math.max(done, ddone);
        }
        return done;
    }
    
    /**
     * Integer division: 5 done dives at 2 per round give 2 rounds.
     */
    public int getDoneRounds(Event event) {
        int divesPerRound = event.getSeriesRules(cc).getSeriesDivesPerRound(event);
        return getDoneDives(event) / divesPerRound;
    }
    
    public int getDiverDifference(Event event, Diver diver, Diver toDiver) {
        return event.getSeriesRules(cc).getDiverDifference(event, diver, toDiver);
    }
    
    /**
     * Finds the event of fromComp with the same format and ruleset. The first match is kept unless
     * a later match has asEvent's phase name, which then replaces it; so among several such
     * phase-name matches the last wins, and without one the first match is used. Null when nothing
     * matches.
     */
    public Event findSameEvent(Event asEvent, CompetitionCtrl fromComp) {
        String ruleset = asEvent.getRuleset();
        EventFormat fmt = asEvent.getEventFormat();
        
        Event result = null;
        
        for (Event fromEvent : fromComp.getEvents()) {
            if (fmt.equals(fromEvent.getEventFormat()) && ruleset.equals(fromEvent.getRuleset())) {
                if (result != null) {
                    // found multiple matches, pay attention to the phase
                    if (asEvent.getPhaseName() != null 
                        && asEvent.getPhaseName().equals(fromEvent.getPhaseName())) {
                        result = fromEvent;
                    }
                } else
                    result = fromEvent;
            }
        }
        
        return result;
    }
    
    /**
     * Matches by name and team: the diver's values come from this competition's DiverCtrl, the
     * candidates' from dcForSearch, and teams must be both null or equal. The first matching
     * candidate wins; a diver without a name matches nothing.
     */
    private Diver findSameDiver(Diver diver, List<Diver> divers, DiverCtrl dcForSearch) {
        String name = cc.getDiverCtrl().getName(diver);
        if (name == null)
            return null;
        String team = cc.getDiverCtrl().getTeamName(diver, 0, false);

        for (Diver cand : divers) {
            String cmpName = dcForSearch.getName(cand);
            String cmpTeam = dcForSearch.getTeamName(cand, 0, false);
            if (name.equals(cmpName)) {
                if (team == null && cmpTeam == null) {
                    return cand;
                } else if (team != null && team.equals(cmpTeam))
                    return cand;
            }
        }
        
        return null;
    }
    
    /**
     * Resolves the source event through findSameEvent and raises NoCompatibleEventException when
     * none matches.
     */
    public Event importDiveLists(Event toEvent, CompetitionCtrl fromComp)
            throws ImportException {
        Event fromEvent = findSameEvent(toEvent, fromComp);
        if (fromEvent != null)
            return importDiveLists(toEvent, fromComp, fromEvent);
        else
            throw new NoCompatibleEventException(cc.getString("import.no_compatible"));
    }

    /**
     * Copies dive lists from fromEvent into toEvent, pairing divers by name and team. Both start
     * lists must have the same length, every target diver needs a source diver, and each of its
     * dive list types must exist for that source diver, else IncompatibleEventException. Dives are
     * copied by dive number, followed by the position, the aborted, disqualified and qualified
     * flags, which are set but not cleared, and the persistent properties. Every target diver is
     * checked again at the end.
     */
    public Event importDiveLists(Event toEvent, CompetitionCtrl fromComp, Event fromEvent)
            throws ImportException {
        cc.lock();

        toEvent = em.lock(Event.class, toEvent.getPk());
        if (toEvent == null)
            return null;
        
        EventCtrl fromec = fromComp.getEventCtrl();
        
        List<Diver> toDivers = getStartList(toEvent);
        List<Diver> fromDivers = fromec.getStartList(fromEvent);
        if (toDivers.size() != fromDivers.size())
            throw new IncompatibleEventException(cc.getString("import.incompatible_event.diver_count"));
        
        logger.log(cc.getChangeLogLevel(), getEventName(toEvent) + ": import dive lists");
        
        DiverCtrl dc = cc.getDiverCtrl();
        DiveCtrl dic = cc.getDiveCtrl();
        DiverCtrl fromdc = fromComp.getDiverCtrl();
        DiveCtrl fromdic = fromComp.getDiveCtrl();
        for (Diver toDiver : toDivers) {
            Diver fromDiver = findSameDiver(toDiver, fromDivers, fromdc);
            if (fromDiver == null) {
                String name = dc.getName(toDiver);
                if (name == null)
                    name = cc.getString("unnamed");
                throw new IncompatibleEventException(cc.formatString("import.incompatible_event.no_diver", name));
            }
            
            for (DiveList toDl : dc.getDiveLists(toDiver)) {
                DiveList fromDl = fromdc.getDiveList(fromDiver, toDl.getType());
                if (fromDl == null) {
                    String name = dc.getName(toDiver);
                    if (name == null)
                        name = cc.getString("unnamed");
                    throw new IncompatibleEventException(cc.formatString("import.incompatible_event.no_divelist", toDl.getType(), name));
                }
                
                for (Dive toDive : dic.getDives(toDl.getPk())) {
                    Dive fromDive = fromdic.getDive(fromDl, toDive.getNumber());
                    
                    if (toEvent.isSyncro()) {
                        SyncroDive fromSDive = fromdic.getSyncroDive(fromDive);
                        dic.setSyncroDiveFromOther(toDive, toEvent, toDiver, fromDive, fromSDive);
                    } else {
                        dic.setDiveFromOther(toDive, toEvent, toDiver, fromDive);
                    }
                }
            }
            
            toDiver.setPosition(fromDiver.getPosition());
            if (fromDiver.isAborted())
                toDiver.setAborted(true);
            if (fromDiver.isDisqualified())
                toDiver.setDisqualified(true);
            if (fromDiver.isQualified())
                toDiver.setQualified(true);
            em.update(toDiver);
            cc.addEntityChange(toDiver);
            
            for (Property p : fromdc.getProperties(fromDiver)) {
                if (p.persistent)
                    dc.setPropertyValue(toDiver, toEvent, p.id, p.value);
            }
        }
        
        toEvent.getSeriesRules(cc); // make sure the rules are loaded
        
        for (Diver diver : toDivers) {
            dc.checkDiver(toEvent, diver);
        }
        
        return toEvent;
    }
    
    /**
     * Resolves the source event through findSameEvent and raises NoCompatibleEventException when
     * none matches.
     */
    public Event importResults(Event toEvent, CompetitionCtrl fromComp)
            throws ImportException {
        Event fromEvent = findSameEvent(toEvent, fromComp);
        if (fromEvent != null)
            return importResults(toEvent, fromComp, fromEvent);
        else
            throw new NoCompatibleEventException(cc.getString("import.no_compatible"));
    }

    /**
     * Same pairing and checks as importDiveLists, but it walks all dives of the target diver
     * rather than each dive list and also copies the awards, maximum awards, penalties and done
     * state; syncro events add the further values held by the source SyncroDive.
     */
    public Event importResults(Event toEvent, CompetitionCtrl fromComp, Event fromEvent)
            throws ImportException {
        cc.lock();

        toEvent = em.lock(Event.class, toEvent.getPk());
        if (toEvent == null)
            return null;
        
        logger.log(cc.getChangeLogLevel(), getEventName(toEvent) + ": import results");
        
        EventCtrl fromec = fromComp.getEventCtrl();
        
        List<Diver> toDivers = getStartList(toEvent);
        List<Diver> fromDivers = fromec.getStartList(fromEvent);
        if (toDivers.size() != fromDivers.size())
            throw new IncompatibleEventException(cc.getString("import.incompatible_event.diver_count"));
        
        DiverCtrl dc = cc.getDiverCtrl();
        DiveCtrl dic = cc.getDiveCtrl();
        DiverCtrl fromdc = fromComp.getDiverCtrl();
        DiveCtrl fromdic = fromComp.getDiveCtrl();
        for (Diver toDiver : toDivers) {
            Diver fromDiver = findSameDiver(toDiver, fromDivers, fromdc);
            if (fromDiver == null) {
                String name = dc.getName(toDiver);
                if (name == null)
                    name = cc.getString("unnamed");
                throw new IncompatibleEventException(cc.formatString("import.incompatible_event.no_diver", name));
            }
            
            for (Dive toDive : dc.getDives(toDiver)) {
                Dive fromDive = fromdic.getDive(fromDiver, toDive.getNumber());
                
                if (toEvent.isSyncro()) {
                    SyncroDive fromSDive = fromdic.getSyncroDive(fromDive);
                    dic.setSyncroDiveFromOther(toDive, toEvent, toDiver, fromDive, fromSDive);
                    dic.setSyncroAwards(toDive, dic.getSyncroDive(toDive), toEvent, toDiver, 
                            fromDive.getAwards(), fromDive.getAwMaxAward(), fromDive.getAwPenalty(), 
                            fromSDive.getAwMaxAward2(), fromSDive.getAwPenalty2(), 
                            fromSDive.getAwMaxAwardS(), fromSDive.getAwPenaltyS(), 
                            fromDive.isDone());
                } else {
                    dic.setDiveFromOther(toDive, toEvent, toDiver, fromDive);
                    dic.setAwards(toDive, toEvent, toDiver, 
                            fromDive.getAwards(), fromDive.getAwMaxAward(), 
                            fromDive.getAwPenalty(), fromDive.isDone());
                }
            }
            
            toDiver.setPosition(fromDiver.getPosition());
            if (fromDiver.isAborted())
                toDiver.setAborted(true);
            if (fromDiver.isDisqualified())
                toDiver.setDisqualified(true);
            if (fromDiver.isQualified())
                toDiver.setQualified(true);
            em.update(toDiver);
            cc.addEntityChange(toDiver);
            
            for (Property p : fromdc.getProperties(fromDiver)) {
                if (p.persistent)
                    dc.setPropertyValue(toDiver, toEvent, p.id, p.value);
            }
        }
        
        toEvent.getSeriesRules(cc); // make sure the rules are loaded
        
        for (Diver diver : toDivers) {
            dc.checkDiver(toEvent, diver);
        }
        
        return toEvent;
    }
    
    /**
     * Registers each event under two keys, its phase name and "__" plus its pk; pk 17 with phase
     * "Final" gives (format, ruleset, "Final") and (format, ruleset, "__17"). The second key lets
     * an import event be matched by equal pk when phase names differ, and a later event with the
     * same key replaces an earlier one.
     */
    private Map<ImportEventKey, Event> mapImportEvents(List<Event> events, Map<ImportEventKey, Event> map) {
        for (Event event : events) {
            map.put(new ImportEventKey(event.getEventFormat(), event.getRuleset(), event.getPhaseName()), event);
            // we map the same event with a different phase string so we match phases by pk as well
            map.put(new ImportEventKey(event.getEventFormat(), event.getRuleset(), "__" + event.getPk()), event);
        }
        return map;
    }
    
    /**
     * For each event of fromComp the target is looked up by the phase-name key, then by the pk
     * key; matched pairs are analysed diver by diver and unmatched source events only logged. The
     * ImportSet passed in is filled and returned.
     */
    public ImportSet findImportSet(ImportSet is, CompetitionCtrl fromComp) {
        logger.info("finding event import set for " + cc.getCompetition().getName() + " from " + fromComp.getCompetition().getName());
        Map<ImportEventKey, Event> toEvents = mapImportEvents(cc.getEvents(), new HashMap<>());
        for (Event impEvent : fromComp.getEvents()) {
            ImportEventKey eventKey = new ImportEventKey(impEvent.getEventFormat(), impEvent.getRuleset(), impEvent.getPhaseName());
            Event toEvent = toEvents.get(eventKey);
            if (toEvent == null) {
                eventKey = new ImportEventKey(impEvent.getEventFormat(), impEvent.getRuleset(), "__" + impEvent.getPk());
                toEvent = toEvents.get(eventKey);
            }
            if (toEvent != null)
                findImportSet(is, fromComp, toEvent, impEvent);
            else {
                logger.warning("no matching event for import event " + impEvent.getPk() + ", " + impEvent.getRuleset() + ", " + impEvent.getEventFormat() + ", " + impEvent.getPhaseName());
            }
        }
        return is;
    }
    
    /**
     * Decides per source diver whether it maps to an existing target diver, becomes a new one
     * (null target) or is skipped, with participants translated to target pks through the
     * ImportSet. An unmapped participant 1, or an unmapped participant 2 in a pair or team event,
     * means a new diver, skipped when the source diver lacks that participant as well. Otherwise
     * target divers sharing any mapped participant are searched: two matches or a started target
     * event mean skip, and a target that has dives is not overwritten by a source diver without
     * any.
     */
    private void findImportSet(ImportSet is, CompetitionCtrl fromComp, Event toEvent, Event fromEvent) {
        EventCtrl fromEc = fromComp.getEventCtrl();
        EventType eventType = toEvent.getEventType();
        List<Diver> divers = getDivers(toEvent); // order not needed here
        boolean started = isStarted(toEvent);
        Set<Integer> ptcpnPkSet = new HashSet<>(); // reused below
        for (Diver impDiver : fromEc.getDivers(fromEvent)) { // order not needed here
            Integer ptcpn1Pk = is.getTargetPtcpnPk(impDiver.getPtcpn1Pk());
            Integer ptcpn2Pk = is.getTargetPtcpnPk(impDiver.getPtcpn2Pk());
            Integer ptcpn3Pk = is.getTargetPtcpnPk(impDiver.getPtcpn3Pk());
            Integer ptcpn4Pk = is.getTargetPtcpnPk(impDiver.getPtcpn4Pk());
            ptcpnPkSet.clear();
            for (Integer pk : Arrays.asList(ptcpn1Pk, ptcpn2Pk, ptcpn3Pk, ptcpn4Pk)) {
                if (pk != null)
                    ptcpnPkSet.add(pk);
            }
            
            if (ptcpn1Pk == null) {
                // This diver's participant1 is not known in this comp
                
                // Create a diver regardless
                is.add(impDiver, null, toEvent);
                // If impDiver has no participant1 either, skip
                if (!impDiver.hasPtcpn1())
                    is.skip(impDiver);
                // If this is not a single diver event and impDiver has no
                // participant2, skip
                if (!eventType.isSingleDiver() && !impDiver.hasPtcpn2())
                    is.skip(impDiver);
            } else if (ptcpn2Pk == null && !eventType.isSingleDiver()) {
                // This diver's participant1 is known, but participant2 is not
                // and this is not a single diver event.
                // Do not attempt to match on participant1, but create a new diver
                is.add(impDiver, null, toEvent);
                // If there is no impDiver participant2 either, skip
                if (!impDiver.hasPtcpn2())
                    is.skip(impDiver);
            } else {
                // search diver id by participant match
                Diver toDiver = null;
                // Starting from started means that in an event already under way every matched
                // diver is added with its target yet marked skipped.
                boolean skipDiver = started; // target event is started, skip the diver
                for (Diver diver : divers) {
                    if (diver.isPtcpnOneOf(ptcpnPkSet)) {
                        if (toDiver != null) {
                            // found this diver twice, exclude
                            toDiver = null;
                            skipDiver = true;
                            break;
                        }
                        toDiver = diver;
                        if (eventType.isSingleDiver())
                            break;
                        // For a team or synchro event we need to find out if
                        // there isn't another diver signed for this event that
                        // shares one of the participants with impDiver
                    }
                }
                is.add(impDiver, toDiver, toEvent);
                if (skipDiver)
                    is.skip(impDiver);
                
                // If source round has no dives but we found a target diver
                // that does have dives, skip it.
                // If opposite, continue
                if (toDiver != null) {
                    if (fromComp.getDiverCtrl().getDiveCount(impDiver, fromEvent) == 0) {
                        if (cc.dc.getDiveCount(toDiver, toEvent) != 0)
                            is.skip(impDiver);
                    }
                }
            }
        }
    }
    
    /**
     * Carries out an ImportSet: for each diver not skipped the target event is locked and must
     * still exist with the same ruleset and format, otherwise the entry is removed. The mapped
     * target diver is reused while it exists, its participants replaced if they differ; otherwise
     * a new diver is made with keepStartList false, which clears the target event's start
     * positions. The outsider flag, dive lists by type and persistent properties are then copied
     * and the diver rechecked.
     */
    void importDivers(CompetitionCtrl fromComp, ImportSet is) {
        fromComp.getEventCtrl();
        
        DiverCtrl fromdc = fromComp.getDiverCtrl();
        DiveCtrl fromdic = fromComp.getDiveCtrl();
        DiverCtrl dc = cc.getDiverCtrl();
        DiveCtrl dic = cc.getDiveCtrl();
        
        Set<Integer> changedEvents = new HashSet<>();
        
        for (Diver impDiver : is.getDivers()) {
            if (is.isSkipped(impDiver))
                continue;
            Event impEvent = fromdc.getEvent(impDiver);
            EventType eventType = impEvent.getEventType();
            Integer ptcpn1Pk = is.getTargetPtcpnPk(impDiver.getPtcpn1Pk());
            Integer ptcpn2Pk = is.getTargetPtcpnPk(impDiver.getPtcpn2Pk());
            Integer ptcpn3Pk = is.getTargetPtcpnPk(impDiver.getPtcpn3Pk());
            Integer ptcpn4Pk = is.getTargetPtcpnPk(impDiver.getPtcpn4Pk());
            
            Integer targetEventPk = is.getTargetEventPk(impEvent.getPk());
            // A source event without a target mapping is treated as an error, not a skip:
            // IllegalArgumentException ends the whole import.
            if (targetEventPk == null)
                throw new IllegalArgumentException("no target event");
            Event targetEvent = em.lock(Event.class, targetEventPk);
            if (targetEvent == null) {
                is.remove(impDiver); // concurrent access
                continue;
            }
            if (!impEvent.getRuleset().equals(targetEvent.getRuleset())) {
                is.remove(impDiver);
                continue;
            }
            if (!impEvent.getEventFormat().equals(targetEvent.getEventFormat())) {
                is.remove(impDiver);
                continue;
            }
            
            Integer targetPk = is.getTargetDiverPk(impDiver.getPk());
            Diver target = null;
            boolean setParticipants = false;
            if (targetPk != null) {
                target = em.lock(Diver.class, targetPk);
                if (target != null && (!target.isPtcpn1(ptcpn1Pk)
                    || !target.isPtcpn2(ptcpn2Pk)
                    || !target.isPtcpn3(ptcpn3Pk)
                    || !target.isPtcpn4(ptcpn4Pk))) {
                    setParticipants = true;
                }
            }
            boolean newDiver = false;
            if (target == null) {
                target = _newDiver(targetEvent, false);
                newDiver = true;
                setParticipants = true;
            }
            
            // Slot 0 is set in every case, slot 1 for events that are not single-diver, and slots
            // 2 and 3 only for TEAM events.
            if (setParticipants) {
                try {
                    if (!newDiver) {
                        // when replacing the participants of an existing diver
                        // clear them all first so setting the new ones doesn't
                        // run into AlreadyEntered errors
                        dc.setParticipant(target, (Integer) null, targetEvent, 0);
                        dc.setParticipant(target, (Integer) null, targetEvent, 1);
                        dc.setParticipant(target, (Integer) null, targetEvent, 2);
                        dc.setParticipant(target, (Integer) null, targetEvent, 3);
                    }
                    dc.setParticipant(target, ptcpn1Pk, targetEvent, 0);
                    if (!eventType.isSingleDiver()) {
                        dc.setParticipant(target, ptcpn2Pk, targetEvent, 1);
                        if (eventType == EventType.TEAM) {
                            dc.setParticipant(target, ptcpn3Pk, targetEvent, 2);
                            dc.setParticipant(target, ptcpn4Pk, targetEvent, 3);
                        }
                    }
                } catch (AlreadyEnteredException ex) {
                    // a participant is already entered in the target event
                    if (newDiver)
                        dc.remove(target, targetEvent);
                    is.skip(impDiver);
                    continue;
                }

                is.mapDiver(impDiver, target);
            }
            
            changedEvents.add(targetEvent.getPk());
            
            // Only ever sets the outsider flag, so a target already marked outsider stays marked
            // when the source diver is not.
            if (impDiver.isOutsider()) {
                target.setOutsider(true);
                em.update(target);
            }
            
            // Dive lists are matched by type, and types the source diver lacks are left as they
            // are, unlike importDiveLists, which fails on them.
            for (DiveList toDl : dc.getDiveLists(target)) {
                // import existing divelist from source diver matching target diver
                DiveList fromDl = fromdc.getDiveList(impDiver, toDl.getType());
                if (fromDl == null)
                    continue;
                for (Dive toDive : dic.getDives(toDl.getPk())) {
                    Dive fromDive = fromdic.getDive(fromDl, toDive.getNumber());
                    
                    if (targetEvent.isSyncro()) {
                        SyncroDive fromSDive = fromdic.getSyncroDive(fromDive);
                        dic.setSyncroDiveFromOther(toDive, targetEvent, target, fromDive, fromSDive);
                    } else {
                        dic.setDiveFromOther(toDive, targetEvent, target, fromDive);
                    }
                }
            }
            
            // import properties
            for (Property p : fromdc.getProperties(impDiver)) {
                if (p.persistent)
                    dc.setPropertyValue(target, targetEvent, p.id, p.value);
            }
            
            dc.checkDiver(targetEvent, target);
        }
        
        // fix ranks
        for (Integer eventPk : changedEvents) {
            // Ranks are recomputed once per touched event after all divers are in, rather than
            // after each diver.
            Event e = em.find(Event.class, eventPk);
            updateRanks(e);
        }
    }
    
    public boolean hasSimpleResults(Event event) {
        return event.getSeriesRules(cc).hasSimpleResults(event);
    }
    
    /**
     * The group of the ruleset phase spec matching the event's phase, or 0 when the ruleset lists
     * no such phase.
     */
    public int getPhaseGroup(Event event) {
        for (SeriesRules.PhaseSpec phase : event.getSeriesRules(cc).getSeriesPhases(event)) {
            if (phase.phase == event.getPhase())
                return phase.group;
        }
        return 0;
    }
    
    public String getPhaseGroupName(Event event) {
        return getPhaseGroupName(event, getPhaseGroup(event));
    }
    
    public String getPhaseGroupName(Event event, int phaseGroup) {
        return event.getSeriesRules(cc).getPhaseGroupName(event, phaseGroup);
    }
    
    /**
     * A new AnalyseCtrl is built for each call, so no analysis state is kept between calls.
     */
    public JudgeAnalyse analyse(Event event) {
        return new AnalyseCtrl(cc, this).analyse(event);
    }
}
