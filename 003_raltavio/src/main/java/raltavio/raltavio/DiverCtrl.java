/*
 * Reads, formats, checks, stores and exports competition entries called divers; each entry has one
 * to four participant slots, a main dive list and optional extra dive lists, and per-diver
 * property values. Read methods query the entity manager directly or delegate to the competition
 * controller's dive, event and participant helpers and to the event's series rules. Write methods
 * first re-read the diver (and, where used, the event) through em.lock, change it, call em.update,
 * and then report the change through cc.addEntityChange plus a DiversChangedEvent or a rank
 * update. The two prepared property queries and the loadingProps set are shared by every call on
 * one instance, so each query's parameters are reset right before it runs.
 */
package raltavio.raltavio;

import raltavio.StringUtils;
import raltavio.raltavio.data.Dive;
import raltavio.raltavio.data.DiveList;
import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.DiverProperty;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.Participant;
import raltavio.raltavio.data.SyncroDive;
import raltavio.raltavio.fileio.DCFile;
import raltavio.raltavio.fileio.DiveWriter;
import raltavio.raltavio.fileio.RaltavioFileOutput;
import raltavio.platform.persistence.EntityManager;
import raltavio.platform.persistence.Query;
import raltavio.ui.event.DiversChangedEvent;
import raltavio.ui.event.PtcpnEventsChangedEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.persistence.NoResultException;

import org.w3c.dom.Element;

public class DiverCtrl
{
	private static final Logger logger = Logger.getLogger(DiverCtrl.class.getName());
	private final CompetitionCtrl cc;
	private final EntityManager em;
	/**
	 * Prepared once in the constructor and reused; the diver and id parameters are overwritten on
	 * each use, so results depend on the values set just before the call.
	 */
	private final Query propQuery;
	private final Query propsQuery;
	/**
	 * Holds the pks of divers whose property list is being built by the series rules at this
	 * moment; getProperties returns null for such a pk, which stops a rules callback from
	 * recursing into the same build.
	 */
	private final Set<Integer> loadingProps = new HashSet<Integer>();
	
	/**
	 * Package-private; takes the entity manager from cc once, so both prepared queries are bound
	 * to that manager for the life of the object.
	 */
	DiverCtrl(CompetitionCtrl cc)
	{
		this.cc = cc;
		this.em = cc.getEntityManager();
		this.propQuery = em.createQuery("SELECT p FROM DiverProperty p WHERE p.diverPk = :diver AND p.id = :id");
		this.propsQuery = em.createQuery("SELECT p FROM DiverProperty p WHERE p.diverPk = :diver");
	}
	
	public CompetitionCtrl getCompetitionCtrl()
	{
		return cc;
	}
	
	public Diver getDiver(int pk)
	{
		return em.find(Diver.class, pk);
	}
	
	/**
	 * Throws IllegalStateException rather than returning null when the diver's event pk does not
	 * resolve.
	 */
	public Event getEvent(Diver diver)
	{
		Event event = em.find(Event.class, diver.getEventPk());
		if (event == null)
			throw new IllegalStateException("diver event not found");
		return event;
	}
	
	public List<Dive> getDives(Diver diver)
	{
		return cc.getDiveCtrl().getDives(diver.getDlPk());
	}
	
	public int getDiveCount(Diver diver, Event event)
	{
		return cc.getDiveCtrl().getDiveCount(getDives(diver), event);
	}
	
	/**
	 * Counts done dives in the main list only, found through the diver's dive-list pk.
	 */
	public int getDoneDiveCount(Diver diver)
	{
		return cc.divec.getDoneDiveCount(diver.getDlPk());
	}
	
	public DiverStatus getDiverStatus(Diver diver)
	{
		return getDiverStatus(diver, diver.getEvent(this));
	}
	
	/**
	 * Checks run in a fixed order, so a disqualified or aborted diver reports that even when a
	 * participant is missing. A first-participant pk of null or 0 is ERROR, and syncro and team
	 * events also require the second. Example with 6 rounds: 6 done dives gives DONE, 3 gives
	 * STARTED, 0 gives OK; a count above the round count also falls to STARTED.
	 */
	public DiverStatus getDiverStatus(Diver diver, Event event)
	{
		if (diver.isDisqualified())
			return DiverStatus.DISQUALIFIED;
		
		if (diver.isAborted())
			return DiverStatus.ABORTED;
		
		if (diver.getPtcpn1Pk() == null || diver.getPtcpn1Pk() == 0)
			return DiverStatus.ERROR;
		
		if (event.isSyncro() || event.isTeamEvent())
			if (diver.getPtcpn2Pk() == null || diver.getPtcpn2Pk() == 0)
				return DiverStatus.ERROR;
		
		int nrounds = cc.ec.getRounds(event);
		int ndonedives = cc.divec.getDoneDiveCount(diver.getDlPk());
		if (ndonedives == nrounds)
			return DiverStatus.DONE;
		
		if (ndonedives > 0)
			return DiverStatus.STARTED;
		
		return DiverStatus.OK;
	}
	
	public DiverCompStatus getCompStatus(Diver diver)
	{
		return getCompStatus(diver, diver.getEvent(this));
	}
		
	/**
	 * Unlike getDiverStatus, only the stopped flag is checked, and DONE means the done count
	 * equals the dive count DiveCtrl reports for this event, not the round count. A diver with no
	 * counted dives stays READY.
	 */
	public DiverCompStatus getCompStatus(Diver diver, Event event)
	{
		if (diver.isStopped())
			return DiverCompStatus.STOPPED;
		
		List<Dive> dives = getDives(diver);
		DiveCtrl diveCtrl = cc.getDiveCtrl();
		int ndives = diveCtrl.getDiveCount(dives, event);
		if (ndives == 0)
			return DiverCompStatus.READY;
		
		int ndone = diveCtrl.getDoneDiveCount(dives);
		if (ndone > 0)
		{
			if (ndone == ndives)
				return DiverCompStatus.DONE;
			
			return DiverCompStatus.STARTED;
		}
		
		return DiverCompStatus.READY;
	}
	
	/**
	 * Builds the property list from the event's series rules, fills dynamic values from the rules,
	 * then overlays each stored DiverProperty row onto the entry with the same id. Rows for
	 * uneditable or transient properties still overwrite the value but log a warning; rows with no
	 * matching id are only logged.
	 */
	public List<Property> getProperties(Diver diver)
	{
		// Re-entrant call while the rules are still building this diver's list; callers must
		// expect null.
		if (loadingProps.contains(diver.getPk()))
			return null;

		Event event = diver.getEvent(this);
		SeriesRules rules = event.getSeriesRules(cc);
		List<Property> props;
		try
		{
			// The finally block removes the pk even when the rules throw, so a failed build does
			// not block later calls for this diver.
			loadingProps.add(diver.getPk());
			props = rules.getDiverProperties(event, diver);
			for (Property p: props)
			{
				if (p.dynamic)
					p.value = rules.getDiverProperty(event, diver, p.id);
			}
		}
		finally
		{
			loadingProps.remove(diver.getPk());
		}
		
		
		propsQuery.setParameter("diver", diver.getPk());
		for (DiverProperty prop : propsQuery.getResultList(DiverProperty.class))
		{
			boolean matched = false;
			for (Property p : props)
			{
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
	
	/**
	 * A stored row wins, and only the first returned row is used. Otherwise the value comes from
	 * the diver's property list: a dynamic property is recomputed by the rules on every call
	 * instead of using the cached value. Returns null for an unknown id or when the list is null
	 * while it is being built.
	 */
	public Object getPropertyValue(Diver diver, int id)
	{
		propQuery.setParameter("diver", diver.getPk());
		propQuery.setParameter("id", id);

		for (DiverProperty prop : propQuery.getResultList(DiverProperty.class))
		{
			return prop.getValue();
		}

		Event event = diver.getEvent(this);
		List<Property> props = diver.getProperties(this);
		if (props != null)
		{
			for (Property prop : props)
			{
				if (prop.id == id)
				{
					if (prop.dynamic)
						return event.getSeriesRules(cc).getDiverProperty(event, diver, id);
					else
						return prop.value;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Same lookup order as getPropertyValue, but NUMBER values are passed through
	 * ResultNum.toResult; for stored rows the integer column is used, and for list values the
	 * object is cast to Integer.
	 */
	public Object getCompAPIPropertyValue(Diver diver, int id)
	{
		propQuery.setParameter("diver", diver.getPk());
		propQuery.setParameter("id", id);

		for (DiverProperty prop : propQuery.getResultList(DiverProperty.class))
		{
			if (prop.getType() == Property.Type.NUMBER.value)
				return ResultNum.toResult(prop.getIval());
			else
				return prop.getValue();
		}

		Event event = diver.getEvent(this);
		List<Property> props = diver.getProperties(this);
		if (props != null)
		{
			for (Property prop : props)
			{
				if (prop.id == id)
				{
					Object rv;
					if (prop.dynamic)
						rv = event.getSeriesRules(cc).getDiverProperty(event, diver, id);
					else
						rv = prop.value;
				
					if (prop.type == Property.Type.NUMBER)
						return ResultNum.toResult((Integer)rv);
					else
						return rv;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Re-reads the diver under a lock and returns null if it is gone; a null event is resolved
	 * from the diver. Only the property whose id matches is written, so an unknown id writes
	 * nothing and returns the locked diver. The value's runtime type must fit the property type or
	 * the cast throws.
	 */
	public Diver setPropertyValue(Diver diver, Event event, int id, Object value)
	{
		diver = em.lock(Diver.class, diver.getPk());
		if (diver == null)
			return null;
		
		if (event == null)
			event = getEvent(diver);
		
		// A local query instance, so the shared propQuery field keeps its own parameters.
		Query propQuery = em.createQuery("SELECT p FROM DiverProperty p WHERE p.diverPk = :diver AND p.id = :id");
		propQuery.setParameter("diver", diver.getPk());
		propQuery.setParameter("id", id);
		
		List<Property> props = diver.getProperties(this);
		for (Property prop : props)
		{
			if (prop.id != id)
				continue;
			
			DiverProperty dbprop;
			boolean newProp;
			List<DiverProperty> dbprops = propQuery.getResultList(DiverProperty.class);
			if (dbprops.isEmpty())
			{
				dbprop = new DiverProperty();
				dbprop.setPk(em.nextSequence("DIVER_PROP"));
				dbprop.setDiverPk(diver.getPk());
				dbprop.setId(prop.id);
				newProp = true;
			}
			else
			{
				// When several rows exist for one diver and id, the first is kept and the rest are
				// removed, leaving a single row.
				dbprop = dbprops.get(0);
				if (dbprops.size() > 1)
					for (int i=1; i<dbprops.size(); i++)
						em.remove(dbprops.get(i));
				
				newProp = false;
			}
			
			dbprop.setType(prop.type.value);
			
			switch (prop.type)
			{
				case STRING:
					// STRING writes only the string column and leaves any earlier integer value in
					// place.
					dbprop.setSval((String)value);
					break;
					
				case INTEGER:
				case NUMBER:
					dbprop.setIval((Integer)value);
					dbprop.setSval(null);
					break;
					
				case BOOLEAN:
					// Booleans are stored in the integer column, true as 1 and false as 0.
					dbprop.setIval((boolean)(Boolean)value ? 1 : 0);
					dbprop.setSval(null);
					break;
					
				// Other types get only their type code written.
				default:
					break;
			}
			
			if (newProp)
			{
				em.persist(dbprop);
			}
			else
			{
				em.update(dbprop);
			}
			
			// The cached property values on the diver are invalidated after the row is written,
			// before the rules callback runs, so the callback sees the new value.
			diver.propertiesChanged();

			if (prop.callback)
				event.getSeriesRules(cc).setDiverProperty(event, diver, id);

			break;
		}
	
		return diver;
	}
	
	/**
	 * Tries the four participant slots in order, one query each, and returns the diver from the
	 * first slot that matches in this event. Returns null when no slot holds the participant.
	 */
	public Diver getDiver(Event event, Participant ptcpn)
	{
		Query q = em.createQuery("SELECT d FROM Diver d WHERE d.eventPk = :event AND d.ptcpn1Pk = :ptcpn");
		q.setParameter("event", event.getPk());
		q.setParameter("ptcpn", ptcpn.getPk());

		try
		{
			return (Diver) q.getSingleResult();
		}
		catch (NoResultException ex)
		{
		}
		
		q = em.createQuery("SELECT d FROM Diver d WHERE d.eventPk = :event AND d.ptcpn2Pk = :ptcpn");
		q.setParameter("event", event.getPk());
		q.setParameter("ptcpn", ptcpn.getPk());

		try
		{
			return (Diver) q.getSingleResult();
		}
		catch (NoResultException ex)
		{
		}
		
		q = em.createQuery("SELECT d FROM Diver d WHERE d.eventPk = :event AND d.ptcpn3Pk = :ptcpn");
		q.setParameter("event", event.getPk());
		q.setParameter("ptcpn", ptcpn.getPk());

		try
		{
			return (Diver) q.getSingleResult();
		}
		catch (NoResultException ex)
		{
		}

		q = em.createQuery("SELECT d FROM Diver d WHERE d.eventPk = :event AND d.ptcpn4Pk = :ptcpn");
		q.setParameter("event", event.getPk());
		q.setParameter("ptcpn", ptcpn.getPk());

		try
		{
			return (Diver) q.getSingleResult();
		}
		catch (NoResultException ex)
		{
			return null;
		}
	}
	
	/**
	 * Only a null pk yields null here; a pk of 0 is passed to em.find.
	 */
	public Participant getParticipant(Diver diver)
	{
		if (diver.getPtcpn1Pk() != null)
			return em.find(Participant.class, diver.getPtcpn1Pk());
		return null;
	}
		
	public Participant getParticipant2(Diver diver)
	{
		if (diver.getPtcpn2Pk() != null)
			return em.find(Participant.class, diver.getPtcpn2Pk());
		return null;
	}
	
	/**
	 * n is the zero-based slot index, 0 to 3; slots 3 and 4 are checked with hasPtcpn3 and
	 * hasPtcpn4, and any other n throws IllegalArgumentException.
	 */
	public Participant getParticipant(Diver diver, int n)
	{
		if (n == 0)
			return getParticipant(diver);
		else if (n == 1)
			return getParticipant2(diver);
		else if (n == 2)
		{
			if (diver.hasPtcpn3())
				return em.find(Participant.class, diver.getPtcpn3Pk());
			return null;
		}
		else if (n == 3)
		{
			if (diver.hasPtcpn4())
				return em.find(Participant.class, diver.getPtcpn4Pk());
			return null;
		}
		else
			throw new IllegalArgumentException("diver participant #" + n);
	}
	
	/**
	 * The array length follows the highest filled slot, so elements may be null. Example: slots 1,
	 * 2 and 4 filled gives four elements with null at index 2.
	 */
	public Participant[] getParticipants(Diver diver)
	{
		if (diver.hasPtcpn4())
			return new Participant[] { getParticipant(diver), getParticipant2(diver), getParticipant(diver, 2), getParticipant(diver, 3) };
		if (diver.hasPtcpn3())
			return new Participant[] { getParticipant(diver), getParticipant2(diver), getParticipant(diver, 2) };
		if (diver.hasPtcpn2())
			return new Participant[] { getParticipant(diver), getParticipant2(diver) };
		else
			return new Participant[] { getParticipant(diver) };
	}
	
	/**
	 * Syncro events return both slots. Team events use the participant indices stored on the dive,
	 * two for a team syncro dive and one otherwise; other events return slot 1 only.
	 */
	public Participant[] getParticipants(Diver diver, Dive dive, Event event)
	{
		Participant p1 = null;
		Participant p2 = null;
		if (event.isSyncro())
			return new Participant[] { getParticipant(diver), getParticipant2(diver) };
		else if (event.isTeamEvent())
		{
			if (dive.isTeamSyncro())
				return new Participant[] { getParticipant(diver, dive.getPtcpn1()), getParticipant(diver, dive.getPtcpn2()) };
			else
				return new Participant[] { getParticipant(diver, dive.getPtcpn1()) };
		}
		else
			return new Participant[] { getParticipant(diver) };
	}
	
	public DiveList getDiveList(Diver diver, SeriesRules.DiveListType type)
	{
		return getDiveList(diver, type.type);
	}
	
	/**
	 * Type 0 is the diver's main list, found by its own pk. Any other type is looked up by diver
	 * and type and, when missing, is created, persisted, reported as an insert and filled with one
	 * new dive per maximum dive count of the event type, so this read can write.
	 */
	public DiveList getDiveList(Diver diver, int type)
	{
		if (type == 0)
			return em.find(DiveList.class, diver.getDlPk());
		
		Query q = em.createQuery("SELECT d FROM DiveList d WHERE d.diverPk = :pk AND d.type = :type");
		q.setParameter("pk", diver.getPk());
		q.setParameter("type", type);
		
		DiveList dl;
		try
		{
			dl = (DiveList) q.getSingleResult();
		}
		catch (NoResultException ex)
		{
			dl = null;
		}
		
		if (dl == null)
		{
			dl = new DiveList();
			dl.setDiverPk(diver.getPk());
			dl.setPk(em.nextSequence("DIVELIST"));
			dl.setType(type);
			em.persist(dl);
			cc.addEntityInsert(dl);
			
			Event event = diver.getEvent(this);
			for (int i=0; i<event.getEventType().getMaxDives(); i++)
				cc.divec.newDive(dl, i, event);
		}
		
		return dl;
	}
	
	public String getResultClass(Diver diver)
	{
		// Delegates to the event's series rules.
		Event event = diver.getEvent(this);;
		return event.getSeriesRules(cc).getResultClass(event, diver);
	}
	
	/**
	 * A limit of 0 means no limit. With one name missing, the other is cut to limit-1 characters
	 * plus a dot. Otherwise each name gets about half the room after the separator, and room one
	 * name does not need goes to the other. Example: "Anderson" and "Li" with limit 10 give
	 * halflim (10-3)>>1 = 3, lengths 3 and 2, then the spare 1 moves to the first name, giving
	 * "Ande / Li" (9 chars).
	 */
	private String makeSyncroName(String n1, String n2, int limit)
	{
		if (n1 == null || n2 == null)
		{
			String n;
			if (n1 != null)
				n = n1;
			else if (n2 != null)
				n = n2;
			else
				return null;
			
			if (limit == 0 || n.length() <= limit)
				return n;
			else
				return n.substring(0, limit-1) + ".";
		}
		
		if (limit == 0)
			return n1 + " / " + n2;
			
		int len1 = n1.length();
		int len2 = n2.length();
		int len = len1 + len2 + 3;
		if (len <= limit)
			return n1 + " / " + n2;

		// Below 3 characters no separator and two letters fit, so an empty string is returned.
		if (limit < 3)
			return "";

		int halflim;
		int spacesep;
		// For limits 3 and 4 the shorter "/" separator is used, e.g. limit 4 gives halflim 1.
		if (limit < 5)
		{
			spacesep = 1;
			halflim = (limit - 1) >> 1;
		}
		else
		{
			spacesep = 3;
			halflim = (limit - 3) >> 1;
		}
		
		int nlen1 = len1 < halflim ? len1 : halflim;
		int nlen2 = len2 < halflim ? len2 : halflim;
		// Hands the first name's unused half to the second name, capped at the second name's
		// length.
		if (nlen1 < halflim && nlen2 < len2)
		{
			nlen2 += halflim - nlen1;
			if (nlen2 > len2)
				nlen2 = len2;
		}
		// The reverse hand-over, so either name can use the space the other leaves free.
		if (nlen2 < halflim && nlen1 < len1)
		{
			nlen1 += halflim - nlen2;
			if (nlen1 > len1)
				nlen1 = len1;
		}
		
		n1 = n1.substring(0, nlen1);
		n2 = n2.substring(0, nlen2);
		
		if (spacesep == 1)
			return n1 + "/" + n2;
		else
			return n1 + " / " + n2;
	}
	
	/**
	 * Tries three forms in turn: full names with no limit, then short first names, then last names
	 * only, truncated by the string overload. A form is used only when it is strictly shorter than
	 * the max length, so a name of exactly that length moves on to the next form. A single present
	 * participant is named alone.
	 */
	private String makeSyncroName(Participant p1, Participant p2, NameFormat nameFormat)
	{
		if (p1 == null && p2 == null)
			return null;
		else if (p1 == null)
			return p2.getName(nameFormat);
		else if (p2 == null)
			return p1.getName(nameFormat);
		
		NameFormat fmt = new NameFormat(nameFormat);
		
		// The copied format has no length limit, so full names are built first and measured
		// against the caller's limit afterwards.
		fmt.setMaxLength(0);
		String name1 = p1.getName(fmt);
		String name2 = p2.getName(fmt);
		String name = makeSyncroName(name1, name2, 0);
		if (name == null)
			return null;
		
		if ((nameFormat.getMaxLength() == 0) || (nameFormat.getMaxLength() > name.length()))
			return name;
		
		if (fmt.getShortFirstName() == false)
		{
			fmt.setShortFirstName(true);
			name1 = p1.getName(fmt);
			name2 = p2.getName(fmt);
			name = makeSyncroName(name1, name2, 0);
			if (nameFormat.getMaxLength() > name.length())
				return name;
		}
		
		name1 = fmt.formatName(null, p1.getLastName());
		name2 = fmt.formatName(null, p2.getLastName());
		return makeSyncroName(name1, name2, nameFormat.getMaxLength());
	}
		
	public String getName(Diver diver)
	{
		return getName(diver, cc.getNameFormat());
	}
	
	/**
	 * Three or four participants give last names joined by "/"; two give a syncro name; one gives
	 * that participant's name. Null participants are skipped, and the result is null when no name
	 * is found.
	 */
	public String getName(Diver diver, NameFormat nameFormat)
	{
		Participant[] participants = getParticipants(diver);

		if (participants.length == 4 || participants.length == 3)
		{
			List<String> lastNames = new ArrayList<String>();
			int length = 0;
			for (Participant p : participants)
			{
				if (p == null)
					continue;
				
				String pln = nameFormat.formatLastName(p.getLastName());
				if (pln != null)
				{
					lastNames.add(pln);
					length += pln.length();
				}
			}

			if (lastNames.isEmpty())
				return null;
			
			if (lastNames.size() == 1)
				return lastNames.get(0);
			
			// When the joined text does not fit, each last name's limit is cut by trim, the joined
			// length divided by the count and rounded up. Example: names of 8, 7 and 6 chars give
			// 21 + 2 separators = 23 and 23/3 = 7 rounded up to 8, so each name is limited to the
			// max length minus 8.
			if (!nameFormat.fits(length + (lastNames.size()-1)))
			{
				int excess = length + lastNames.size() - 1;
				int trim = excess / lastNames.size();
				if ((trim * lastNames.size()) < excess)
					++trim;
					
				nameFormat = nameFormat.limitLength(nameFormat.getMaxLength() - trim);
				
				lastNames.clear();
				for (Participant p : participants)
				{
					if (p == null)
						continue;
					
					String pln = nameFormat.formatLastName(p.getLastName());
					if (pln != null)
						lastNames.add(pln);
				}
			}
			
			return StringUtils.join(lastNames, "/");
		}
		
		if (participants.length == 2)
			return makeSyncroName(participants[0], participants[1], nameFormat);
		
		if (participants[0] != null)
			return participants[0].getName(nameFormat);
		else
			return null;
	}
	
	/**
	 * For team events the names come from the participants that performed this dive; other events
	 * name the whole diver entry.
	 */
	public String getName(Diver diver, Dive dive, Event event, NameFormat nameFmt)
	{
		if (event.isTeamEvent())
		{
			Participant[] ptcpns = getParticipants(diver, dive, event);
			if (ptcpns.length == 1)
			{
				if (ptcpns[0] != null)
					return ptcpns[0].getName(nameFmt);
				else
					return null;
			}
			return makeSyncroName(ptcpns[0], ptcpns[1], nameFmt);
		}
			
		return getName(diver, nameFmt);
	}
	
	/**
	 * Adds each participant's team name once, keeping first-seen order; with nationality the
	 * length limit and short preference are not passed on.
	 */
	private List<String> collectTeamNames(Participant[] participants, List<String> teamNames, int team, boolean withNat, int maxLength, boolean preferShort)
	{
		for (Participant p : participants)
		{
			if (p == null)
				continue;
			
			String teamName;
			if (withNat)
				teamName = cc.pc.getTeamNameWithNationality(p, team);
			else
				teamName = cc.pc.getTeamName(p, team, maxLength, preferShort);
			if (teamName != null && !teamNames.contains(teamName))
				teamNames.add(teamName);
		}
		
		return teamNames;
	}
	
	/**
	 * Names are first collected with no limit and joined by "/". If the join is too long, each
	 * name's limit becomes maxLength / count - count. Example: maxLength 20 with 2 names gives
	 * 20/2-2 = 8, but 3 names with maxLength 5 give 1-3 = -2, so null is returned.
	 */
	private String getTeamName(Participant[] participants, int team, boolean withNat, int maxLength, boolean preferShort)
	{
		if (participants.length == 1)
		{
			if (participants[0] != null)
			{
				if (withNat)
					return cc.pc.getTeamNameWithNationality(participants[0], team);
				else
					return cc.pc.getTeamName(participants[0], team, maxLength, preferShort);
			}
			else
				return null;
		}
		
		List<String> teamNames = collectTeamNames(participants, new ArrayList<String>(participants.length), team, withNat, 0, preferShort);
		if (teamNames.isEmpty())
			return null;
		
		String tn = StringUtils.join(teamNames, "/");
		if (maxLength > 0 && tn.length() > maxLength)
		{
			maxLength = maxLength / teamNames.size() - teamNames.size();
			if (maxLength < 1)
				return null;
			
			teamNames.clear();
			teamNames = collectTeamNames(participants, teamNames, team, withNat, maxLength, preferShort);
			tn = StringUtils.join(teamNames, "/");
		}
		
		return tn;
	}
	
	private String getTeamName(Diver diver, int team, boolean withNat, int maxLength, boolean preferShort)
	{
		return getTeamName(getParticipants(diver), team, withNat, maxLength, preferShort);
	}
	
	public String getTeamName(Diver diver, int maxLength, boolean preferShort)
	{
		return getTeamName(diver, 0, false, maxLength, preferShort);
	}
	
	public String getTeam2Name(Diver diver, int maxLength, boolean preferShort)
	{
		return getTeamName(diver, 1, false, maxLength, preferShort);
	}
	
	/**
	 * No length limit and no preference for short names.
	 */
	public String getTeamName(Diver diver)
	{
		return getTeamName(diver, 0, false);
	}
	
	public String getTeamName(Diver diver, boolean shortName)
	{
		return getTeamName(diver, 0, shortName);
	}
	
	public String getTeamNameWithNationality(Diver diver)
	{
		return getTeamName(diver, 0, true, 0, false);
	}
	
	/**
	 * Team index 1 selects the second team.
	 */
	public String getTeam2NameWithNationality(Diver diver)
	{
		return getTeamName(diver, 1, true, 0, false);
	}
	
	public String getTeamName(Diver diver, Dive dive, Event event, int maxLength, boolean preferShort)
	{
		if (event.isTeamEvent())
		{
			return getTeamName(getParticipants(diver, dive, event), 0, false, maxLength, preferShort);
		}
		
		return getTeamName(diver, maxLength, preferShort);
	}

	/**
	 * Joins the participants' short nationality codes with "/", skipping a code equal to the text
	 * built so far; two divers from one nation give a single code. Returns null when no code is
	 * found.
	 */
	public String getNationalityShortName(Diver diver)
	{
		String nat = "";
		for (Participant p : getParticipants(diver))
		{
			if (p == null)
				continue;
			
			String pnat = cc.pc.getNationalityShortName(p);
			if (pnat == null)
				continue;
			
			if (nat.isEmpty())
				nat = pnat;
			else if (!pnat.equals(nat))
				nat = nat + "/" + pnat;
		}
			
		return nat.isEmpty() ? null : nat;
	}

	public List<DiveList> getDiveLists(Diver diver)
	{
		Query q = em.createQuery("SELECT d FROM DiveList d WHERE d.diverPk = :pk");
		q.setParameter("pk", diver.getPk());
		return q.getResultList(DiveList.class);
	}
	
	/**
	 * With no start points this is the total result. Otherwise start points are subtracted through
	 * ResultNum, and 0 is returned before any dive is done so the start points alone do not show.
	 */
	public int getPhaseResult(Diver diver)
	{
		if (diver.getStartPoints() == 0)
			return diver.getResult();
		
		int ndonedives = cc.divec.getDoneDiveCount(diver.getDlPk());
		if (ndonedives == 0)
			return 0;
		
		return ResultNum.substract(diver.getResult(), diver.getStartPoints());
	}
	
	/**
	 * Returns 0 when the diver is not in the event's ranking for that round.
	 */
	public int getRankOnRound(Diver diver, Event event, int round)
	{
		List<DiverRank> ranks = cc.ec.getRanksOnRound(event, round);
		for (DiverRank rank : ranks)
		{
			if (rank.diver.getPk().equals(diver.getPk()))
				return rank.rank;
		}

		return 0;
	}
	
	/**
	 * Checked in order: disqualified, aborted (did-not-start when no dive is done, else
	 * did-not-finish), outsider, then the numeric rank. An empty string is returned for rank 0 or
	 * no done dives. SHORT_NO_DOT gives "3", other formats "3.".
	 */
	public String getRank(Diver diver, RankFormat rankFormat)
	{
		boolean shortText = (rankFormat == RankFormat.SHORT);
		if (diver.isDisqualified())
		{
			if (shortText)
				return cc.getString("diver.dq");
			else
				return cc.getString("diver.disqualified");
		}
		
		if (diver.isAborted())
		{
			int ndone = cc.getDiveCtrl().getDoneDiveCount(diver.getDlPk());
			
			if (shortText)
			{
				if (ndone == 0)
					return cc.getString("diver.dns");
				else
					return cc.getString("diver.dnf");
			}
			else
			{
				if (ndone == 0)
					return cc.getString("diver.did_not_start");
				else
					return cc.getString("diver.did_not_finish");
			}
		}
		
		if (diver.isOutsider())
		{
			if (shortText)
				return cc.getString("diver.outsider_short");
			else
				return cc.getString("diver.outsider");
		}
		
		if (diver.getRank() == 0)
			return "";
		
		if (cc.getDiveCtrl().getDoneDiveCount(diver.getDlPk()) == 0)
			return "";
	
		if (rankFormat == RankFormat.SHORT_NO_DOT)
			return Integer.toString(diver.getRank());
		
		return diver.getRank() + ".";
	}
	
	public String getRank(Diver diver)
	{
		return getRank(diver, RankFormat.SHORT);
	}
	
	/**
	 * "--" for a stopped diver, empty before the first done dive, and "?" with a severe log when
	 * ResultNum cannot format the stored value.
	 */
	public String getResult(Diver diver)
	{
		if (diver.isStopped())
			return "--";
			
		int ndone = cc.getDiveCtrl().getDoneDiveCount(diver.getDlPk());
		if (ndone == 0)
			return "";
		
		int result = diver.getResult();
		String rv = ResultNum.toString(result, cc.getLocale());
		if (rv == null)
		{
			logger.severe("invalid result " + result);
			return "?";
		}
		else
			return rv;
	}
	
	/**
	 * Version RALTAVIO_5 files use a plain diver block, other versions an entity block keyed by
	 * the diver pk; the final endBlock closes whichever was opened. Participant pks are written
	 * even when null or 0, other numbers only when nonzero.
	 */
	public void save(Diver diver, Event event, RaltavioFileOutput out) throws IOException
	{
		DiveWriter diveWriter = new DiveWriter(cc.divec);
			
		if (out.isVersion(DCFile.Version.RALTAVIO_5))
			out.startBlock(DCFile.Block.DIVER);
		else
			out.startEntity(DCFile.Block.DIVER, diver.getPk());

		out.writeInt(DCFile.Block.DIVER_PARTICIPANT, diver.getPtcpn1Pk());
		out.writeInt(DCFile.Block.DIVER_PARTICIPANT2, diver.getPtcpn2Pk());
		out.writeInt(DCFile.Block.DIVER_PARTICIPANT3, diver.getPtcpn3Pk());
		out.writeInt(DCFile.Block.DIVER_PARTICIPANT4, diver.getPtcpn4Pk());
		out.writeNonZeroInt(DCFile.Block.DIVER_RESULT, diver.getResult());
		out.writeNonZeroInt(DCFile.Block.DIVER_RANK, diver.getRank());
		out.writeNonZeroInt(DCFile.Block.DIVER_POSITION, diver.getPosition());
		out.writeNonZeroInt(DCFile.Block.DIVER_START_POINTS, diver.getStartPoints());
		out.writeNonZeroInt(DCFile.Block.DIVER_FLAGS, diver.getFlags());
		
		propsQuery.setParameter("diver", diver.getPk());
		// Each stored property becomes a nested block; STRING rows write the string column and all
		// other types the integer column.
		for (DiverProperty prop : propsQuery.getResultList(DiverProperty.class))
		{
			out.startBlock(DCFile.Block.DIVER_PROPERTY);
			out.writeInt(DCFile.Block.PROP_ID, prop.getId());
			out.writeInt(DCFile.Block.PROP_TYPE, prop.getType());
			if (prop.getType() == Property.Type.STRING.value)
				out.writeString(DCFile.Block.PROP_DATA, prop.getSval());
			else
				out.writeInt(DCFile.Block.PROP_DATA, prop.getIval());
				
			out.endBlock();
		}
	
		// Empty dives of the main list are not written; extra, non-default dive lists follow.
		for (Dive dive : getDives(diver))
		{
			DiveStatus status = cc.divec.getDiveStatus(dive, event);
			if (status == DiveStatus.EMPTY)
				continue;

			diveWriter.save(dive, event, out);
		}
		
		for (DiveList dl : getDiveLists(diver))
		{
			if (!dl.isDefault())
				diveWriter.save(dl, event, out);
		}

		out.endBlock();
	}

	/**
	 * Children are removed before their owners: syncro dive records before dives, dives before
	 * their lists, then all property rows by one bulk delete, then the diver. Only participants in
	 * slots 1 and 2 receive an events-changed notice.
	 */
	void remove(Diver diver, Event event)
	{
		for (DiveList dl : cc.dc.getDiveLists(diver))
		{
			for (Dive dive : cc.divec.getDives(dl.getPk()))
			{
				if (event.isSyncro())
				{
					SyncroDive sdive = cc.divec.getSyncroDive(dive);
					em.remove(sdive);
				}
				em.remove(dive);
			}
			em.remove(dl);
		}
		
		Query delq = em.createQuery("DELETE FROM DiverProperty p WHERE p.diverPk = :pk");
		delq.setParameter("pk", diver.getPk());
		delq.executeUpdate();
			
		em.remove(diver);
		cc.addEntityDelete(diver);
		
		if (diver.hasPtcpn1())
		{
			Participant p = em.find(Participant.class, diver.getPtcpn1Pk());
			if (p != null)
				cc.addCompetitionDataEvent(new PtcpnEventsChangedEvent(p));
		}
		
		if (diver.hasPtcpn2())
		{
			Participant p = em.find(Participant.class, diver.getPtcpn2Pk());
			if (p != null)
				cc.addCompetitionDataEvent(new PtcpnEventsChangedEvent(p));
		}
	}
	
	/**
	 * em.store may return null, in which case no change or event is reported.
	 */
	public Diver store(Diver diver, Event event)
	{
		diver = em.store(diver);
		if (diver != null)
		{
			cc.addEntityChange(diver);
			cc.addCompetitionDataEvent(new DiversChangedEvent(event));
		}
		return diver;
	}

	public Diver store(Diver diver)
	{
		diver = em.store(diver);
		if (diver != null)
		{
			cc.addEntityChange(diver);
			cc.addCompetitionDataEvent(new DiversChangedEvent(diver.getEvent(this)));
		}
		return diver;
	}
	
	Diver setParticipant(Diver diver, Participant ptcpn, Event event, int n) throws AlreadyEnteredException
	{
		return setParticipant(diver, ptcpn != null ? ptcpn.getPk() : null, event, n);
	}
	
	/**
	 * Expects the caller to have locked the diver; the public overloads call cc.lock and em.lock
	 * first. The new participant is locked too, and AlreadyEnteredException is thrown when it is
	 * already entered in this event. Clearing slot 1 or 2 stores 0, clearing slot 3 or 4 stores
	 * null. Both the previous and the new participant get an events-changed notice.
	 */
	Diver setParticipant(Diver diver, Integer ptcpnPk, Event event, int n) throws AlreadyEnteredException
	{
		Participant ptcpn;
		if (ptcpnPk != null)
			ptcpn = em.lock(Participant.class, ptcpnPk);
		else
			ptcpn = null;
			
		if (ptcpn != null && cc.pc.isInEvent(ptcpn, event))
			throw new AlreadyEnteredException();
			
		Participant prevPtcpn;
		if (n == 0)
		{
			prevPtcpn = getParticipant(diver);
			diver.setPtcpn1Pk(ptcpn != null ? ptcpn.getPk() : 0);
		}
		else if (n == 1)
		{
			prevPtcpn = getParticipant2(diver);
			diver.setPtcpn2Pk(ptcpn != null ? ptcpn.getPk() : 0);
		}
		else if (n == 2)
		{
			prevPtcpn = getParticipant(diver, 2);
			diver.setPtcpn3Pk(ptcpn != null ? ptcpn.getPk() : null);
		}
		else if (n == 3)
		{
			prevPtcpn = getParticipant(diver, 3);
			diver.setPtcpn4Pk(ptcpn != null ? ptcpn.getPk() : null);
		}
		else
			throw new IllegalArgumentException(String.valueOf(n));
		em.update(diver);
		cc.addEntityChange(diver);
		cc.addCompetitionDataEvent(new DiversChangedEvent(event));
		
		if (prevPtcpn != null)
			cc.addCompetitionDataEvent(new PtcpnEventsChangedEvent(prevPtcpn));
		if (ptcpn != null)
			cc.addCompetitionDataEvent(new PtcpnEventsChangedEvent(ptcpn));
	
		return diver;
	}
	
	public Diver setParticipant(Diver diver, Participant ptcpn, Event event) throws AlreadyEnteredException
	{
		cc.lock();
		diver = em.lock(Diver.class, diver.getPk());
		if (diver == null)
			return null;
		
		return setParticipant(diver, ptcpn, event, 0);
	}
	
	public Diver setParticipant2(Diver diver, Participant ptcpn, Event event) throws AlreadyEnteredException
	{
		cc.lock();
		diver = em.lock(Diver.class, diver.getPk());
		if (diver == null)
			return null;
		
		return setParticipant(diver, ptcpn, event, 1);
	}
	
	public Diver setParticipant(Diver diver, Integer ptcpnPk, int ptcpnn, Event event) throws AlreadyEnteredException
	{
		cc.lock();
		diver = em.lock(Diver.class, diver.getPk());
		if (diver == null)
			return null;
		
		return setParticipant(diver, ptcpnPk, event, ptcpnn);
	}
	
	public Diver setParticipant(Diver diver, Participant ptcpn, int ptcpnn, Event event) throws AlreadyEnteredException
	{
		cc.lock();
		diver = em.lock(Diver.class, diver.getPk());
		if (diver == null)
			return null;
		
		return setParticipant(diver, ptcpn, event, ptcpnn);
	}
	
	/**
	 * The event is locked before the diver, the same order the other flag setters use. Passing no
	 * changed dive to updateResult recomputes every running total from the new start points.
	 */
	public Diver setStartPoints(Diver diver, int startPoints, Event event)
	{
		event = em.lock(Event.class, event.getPk());
		if (event == null)
			return null;

		diver = em.lock(Diver.class, diver.getPk());
		if (diver == null)
			return null;

		diver.setStartPoints(startPoints);
		updateResult(diver, event, null);
		return diver;
	}
	
	/**
	 * After the flag change the ranks of the whole event are recomputed.
	 */
	public Diver setAborted(Diver diver, Event event, boolean aborted)
	{
		event = em.lock(Event.class, event.getPk());
		if (event == null)
			return null;

		diver = em.lock(Diver.class, diver.getPk());
		if (diver == null)
			return null;

		diver.setAborted(aborted);
		em.update(diver);
		cc.addEntityChange(diver);
		
		cc.getEventCtrl().updateRanks(event);
		return diver;
	}
	
	public Diver setDisqualified(Diver diver, Event event, boolean disq)
	{
		event = em.lock(Event.class, event.getPk());
		if (event == null)
			return null;

		diver = em.lock(Diver.class, diver.getPk());
		if (diver == null)
			return null;

		diver.setDisqualified(disq);
		em.update(diver);
		cc.addEntityChange(diver);
		
		cc.getEventCtrl().updateRanks(event);
		return diver;
	}
	
	public Diver setOutsider(Diver diver, Event event, boolean outsider)
	{
		event = em.lock(Event.class, event.getPk());
		if (event == null)
			return null;

		diver = em.lock(Diver.class, diver.getPk());
		if (diver == null)
			return null;

		diver.setOutsider(outsider);
		em.update(diver);
		cc.addEntityChange(diver);
		
		cc.getEventCtrl().updateRanks(event);
		return diver;
	}
	
	/** Update results for all dives.
	  * This is called when a dive changes.
	  * No need to set earlier dives to 0 since they were set already.
	  */
	void updateResult(Diver diver, Event event, Dive changedDive)
	{
		List<Dive> dives = getDives(diver);
		
		int total;
		if ((changedDive == null) || changedDive.isFirst())
			total = diver.getStartPoints();
		else
			total = dives.get(changedDive.getNumber()-1).getTotal();
		
		for (int i = changedDive == null ? 0 : changedDive.getNumber(); i<dives.size(); i++)
		{
			Dive dive = dives.get(i);
			
			total = ResultNum.add(total, dive.getResult());
			if (total != dive.getTotal())
			{
				dive.setTotal(total);
				em.update(dive);
			}
		}
		
		boolean resultChanged = total != diver.getResult();
		if (resultChanged || (changedDive == null))
		{
			diver.setResult(total);
			em.update(diver);
			cc.addEntityChange(diver);
		}
		
		if (resultChanged)
			cc.getEventCtrl().updateRanks(event);
		else
			cc.addCompetitionDataEvent(new DiversChangedEvent(event));
	}
	
	/**
	 * The first failing participant check wins: slot 1 present and allowed to compete, slot 2 for
	 * syncro and team events, and for team events slot 3 when slot 4 is filled plus each filled
	 * slot's eligibility. Then, for team events, the set of slots used by the dives must equal the
	 * set of filled slots. The series rules check runs only when everything else passed.
	 */
	private String doCheckDiver(Event event, Diver diver)
	{
		String error = null;
		if (!diver.hasPtcpn1())
			error = cc.getString("check.no_ptcpn");
		else if (!cc.pc.isOkToCompete(getParticipant(diver)))
			error = cc.getString("check.no_compete");
		else if ((event.isSyncro() || event.isTeamEvent()) && !diver.hasPtcpn2())
			error = cc.getString("check.no_ptcpn");
		else if ((event.isSyncro() || event.isTeamEvent()) && !cc.pc.isOkToCompete(getParticipant2(diver)))
			error = cc.getString("check.no_compete");
		else if (event.isTeamEvent() && diver.hasPtcpn4() && !diver.hasPtcpn3())
			error = cc.getString("check.no_ptcpn");
		else if (event.isTeamEvent() && diver.hasPtcpn3() && !cc.pc.isOkToCompete(getParticipant(diver, 2)))
			error = cc.getString("check.no_compete");
		else if (event.isTeamEvent() && diver.hasPtcpn4() && !cc.pc.isOkToCompete(getParticipant(diver, 3)))
			error = cc.getString("check.no_compete");
		
		if (error == null && event.isTeamEvent())
		{
			boolean[] divePtcpns = new boolean[4];
			for (Dive dive : getDives(diver))
			{
				// Dive participant indices are used directly as array indices, so they must be 0
				// to 3.
				divePtcpns[dive.getPtcpn1()] = true;
				if (dive.isTeamSyncro())
					divePtcpns[dive.getPtcpn2()] = true;
			}
			
			if ((divePtcpns[0] != diver.hasPtcpn1()) || (divePtcpns[1] != diver.hasPtcpn2())
						|| (divePtcpns[2] != diver.hasPtcpn3()) || (divePtcpns[3] != diver.hasPtcpn4()))
				error = cc.getString("check.dive_ptcpn_error");	
		}
	
		if (error == null)
		{
			SeriesRules.CheckResult check = event.getSeriesRules(cc).checkDiver(event, diver);
			error = check.toString(cc.getLocale());
		}
		
		return error;
	}
	
	/**
	 * Same as checkDiver, but posts no DiversChangedEvent; the invalid flag is written only when
	 * it differs from the check result.
	 */
	String checkDiverFromEvent(Event event, Diver diver)
	{
		String error = doCheckDiver(event, diver);
		if (diver.isInvalid() != (error != null))
		{
			diver = em.lock(Diver.class, diver.getPk());
			diver.setInvalid(error != null);
			em.update(diver);
			cc.addEntityChange(diver);
		}
		
		return error;
	}
	
	public String checkDiver(Event event, Diver diver)
	{
		String error = doCheckDiver(event, diver);
		if (diver.isInvalid() != (error != null))
		{
			diver = em.lock(Diver.class, diver.getPk());
			diver.setInvalid(error != null);
			em.update(diver);
			cc.addEntityChange(diver);
			cc.addCompetitionDataEvent(new DiversChangedEvent(event));
		}
		
		return error;
	}
	
	/**
	 * Resolving the list by type can create a missing list and its dives.
	 */
	public SeriesRules.CheckResult checkDiveList(Event event, Diver diver, int type)
	{
		return checkDiveList(event, diver, getDiveList(diver, type));
	}
	
	public SeriesRules.CheckResult checkDiveList(Event event, Diver diver, DiveList diveList)
	{	
		return event.getSeriesRules(cc).checkDiveList(event, diver, diveList);
	}
	
	/**
	 * Participant references are tagged A to D by slot. Results are added only once the
	 * competition status is past READY; the status is checked aborted first, then disqualified,
	 * then outsider, before falling back to the numeric rank.
	 */
	public Element export(Element parent, Diver diver, Event event)
	{
		Element elem = DivingXML.appendEntity(parent, "diver", "diver" + diver.getPk());
		
		Element ptcpn1 = DivingXML.appendIdRef(elem, "participant", "ptcpn", diver.getPtcpn1Pk());
		if (ptcpn1 != null)
			ptcpn1.setAttribute("diver", "A");
		
		Element ptcpn2 = DivingXML.appendIdRef(elem, "participant", "ptcpn", diver.getPtcpn2Pk());
		if (ptcpn2 != null)
			ptcpn2.setAttribute("diver", "B");
		
		Element ptcpn3 = DivingXML.appendIdRef(elem, "participant", "ptcpn", diver.getPtcpn3Pk());
		if (ptcpn3 != null)
			ptcpn3.setAttribute("diver", "C");
		
		Element ptcpn4 = DivingXML.appendIdRef(elem, "participant", "ptcpn", diver.getPtcpn4Pk());
		if (ptcpn4 != null)
			ptcpn4.setAttribute("diver", "D");
		
		if (diver.getPosition() != 0)
			DivingXML.appendInteger(elem, "position", diver.getPosition());
		
		Element diveList = DivingXML.appendElement(elem, "dive-list");	
		List<Dive> dives = getDives(diver);
		for (Dive dive : dives)
			cc.divec.export(diveList, dive, event);

		DiverCompStatus cs = getCompStatus(diver, event);
		if (cs != DiverCompStatus.READY)
		{
			Element resElem = DivingXML.appendElement(elem, "results");
			Element rankElem = DivingXML.appendElement(resElem, "rank");
			
			if (diver.isAborted())
				rankElem.setAttribute("status", "aborted");
			else if (diver.isDisqualified())
				rankElem.setAttribute("status", "disqualified");
			else if (diver.isOutsider())
				rankElem.setAttribute("status", "outside");
			else
				rankElem.setAttribute("rank", Integer.toString(diver.getRank()));
				
			if (diver.isQualified())
				rankElem.setAttribute("qualified", "true");
				
			if (diver.getStartPoints() != 0)
				DivingXML.appendResult(resElem, "start-result", diver.getStartPoints());
			
			int result = diver.getResult();
			if (result == -1)
				result = 0; // Don't output Invalid result
			DivingXML.appendResult(resElem, "final-result", result);
			
			Element diveResElem = DivingXML.appendElement(resElem, "dive-results");
			for (Dive dive : dives)
				cc.divec.exportResults(diveResElem, dive, event);
		}
	
		return elem;
	}
	
	/**
	 * Returns the first dive of the main list whose status is OK, or null when there is none.
	 */
	public Dive getNextDive(Diver diver, Event event)
	{
		for (Dive dive : getDives(diver))
		{
			DiveStatus status = cc.divec.getDiveStatus(dive, event);
			if (status == DiveStatus.OK)
				return dive;
		}
		
		return null;
	}
}
