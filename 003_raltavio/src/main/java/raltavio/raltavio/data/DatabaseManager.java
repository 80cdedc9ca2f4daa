/*
 * Process-wide manager that defines the application's persistence unit over its entity classes and
 * builds new databases with the full schema. newDatabase takes a blank database from the platform
 * manager, applies the current management flag, and then creates each table with its sequence and
 * indexes. enableManagement registers or unregisters the unit's MBean when the flag changes and
 * decides how later databases start. Databases that were already created keep the flag they were
 * given.
 */
package raltavio.raltavio.data;

import raltavio.platform.db.DBException;
import raltavio.platform.db.Database;
import raltavio.platform.db.Session;
import raltavio.platform.persistence.EntityManager;
import raltavio.platform.persistence.PersistenceUnit;

public class DatabaseManager {
	private static final DatabaseManager INSTANCE = new DatabaseManager();
	/**
	 * The same 19 entity classes listed here each get a table in initDatabase.
	 */
	private final PersistenceUnit persistenceUnit = new PersistenceUnit(
			"raltavio", Competition.class, Dive.class, DiveList.class,
			Diver.class, DiverProperty.class, Event.class, EventGroup.class,
			EventGroupEvent.class, EventPhase.class, EventPhaseSched.class,
			EventProperty.class, Judge.class, JudgeAssign.class,
			JudgeUnavail.class, Participant.class, ParticipantMetadata.class,
			Schedule.class, SyncroDive.class, Team.class);
	private final raltavio.platform.db.DatabaseManager dbman = raltavio.platform.db.DatabaseManager
			.getInstance();
	/**
	 * Holds the last value passed to enableManagement and starts as false. It is applied to each
	 * database built afterwards.
	 */
	private boolean mgmt;

	public static DatabaseManager getInstance() {
		return INSTANCE;
	}

	private DatabaseManager() {
	}

	public Database newDatabase() throws DBException {
		return initDatabase(dbman.newDatabase());
	}

	/**
	 * Each call asks the platform for an entity manager bound to the given session and this
	 * persistence unit.
	 */
	public EntityManager getEntityManager(Session s) {
		return EntityManager.getEntityManager(s, persistenceUnit);
	}

	private Database initDatabase(Database db) throws DBException {
		// Applied first, using the flag as it stands when this database is created.
		db.enableManagement(mgmt);
		db.createTable(Competition.class);
		db.createUniqueIndex("COMPETITION_PK", "COMPETITION", "PK");

		db.createSequence("DIVE");
		db.createTable(Dive.class);
		db.createTable(SyncroDive.class);
		// Unique PK indexes allow one row per key, and the syncro dive table is named SDIVE here.
		db.createUniqueIndex("DIVE_PK", "DIVE", "PK");
		db.createUniqueIndex("SDIVE_PK", "SDIVE", "PK");
		// Within one dive list each NUMBER can appear only once, so a list cannot hold two dives
		// at the same position.
		db.createUniqueIndex("DIVE_DL_POS", "DIVE", "DIVELIST_PK", "NUMBER");

		db.createSequence("DIVELIST");
		db.createTable(DiveList.class);
		db.createUniqueIndex("DIVELIST_PK", "DIVELIST", "PK");
		// A diver can have at most one dive list of each TYPE.
		db.createUniqueIndex("DIVELIST_DIVER", "DIVELIST", "DIVER_PK", "TYPE");

		db.createSequence("DIVER");
		db.createTable(Diver.class);
		db.createUniqueIndex("DIVER_PK", "DIVER", "PK");
		db.createIndex("DIVER_EVENT", "DIVER", "EVENT_PK");
		db.createIndex("DIVER_PTCPN1", "DIVER", "PTCPN1_PK");
		db.createIndex("DIVER_PTCPN2", "DIVER", "PTCPN2_PK");
		db.createIndex("DIVER_PTCPN3", "DIVER", "PTCPN3_PK");
		db.createIndex("DIVER_PTCPN4", "DIVER", "PTCPN4_PK");

		db.createSequence("DIVER_PROP");
		db.createTable(DiverProperty.class);
		db.createUniqueIndex("DIVER_PROP_PK", "DIVER_PROP", "PK");
		db.createIndex("DIVER_PROP_DIVER", "DIVER_PROP", "DIVER_PK");

		db.createSequence("EVENT");
		db.createTable(Event.class);
		db.createUniqueIndex("EVENT_PK", "EVENT", "PK");

		db.createTable(EventPhase.class);
		// One phase row per event and phase, and EVENT_PHASE_SCHED enforces the same key.
		db.createUniqueIndex("EVENT_PHASE_PK", "EVENT_PHASE", "EVENT_PK",
				"PHASE");
		db.createIndex("EVENT_PHASE_PHASE_EVENT", "EVENT_PHASE",
				"PHASE_EVENT_PK");
		db.createTable(EventPhaseSched.class);
		db.createUniqueIndex("EVENT_PHASE_SCHED_PK", "EVENT_PHASE_SCHED",
				"EVENT_PK", "PHASE");

		db.createSequence("EVENT_PROP");
		db.createTable(EventProperty.class);
		db.createUniqueIndex("EVENT_PROP_PK", "EVENT_PROP", "PK");
		db.createIndex("EVENT_PROP_EVENT", "EVENT_PROP", "EVENT_PK");

		db.createSequence("EVENTGROUP");
		db.createTable(EventGroup.class);
		db.createUniqueIndex("EVENTGROUP_PK", "EVENTGROUP", "PK");
		db.createTable(EventGroupEvent.class);
		// The unique index is on EVENT_PK alone, so an event can belong to at most one group. The
		// group and position index below is not unique.
		db.createUniqueIndex("EVGRP_EVENT_PK", "EVGRP_EVENT", "EVENT_PK");
		db.createIndex("EVGRP_EVENT_GRP", "EVGRP_EVENT", "EVGRP_PK", "POSITION");

		db.createSequence("JUDGE");
		db.createTable(Judge.class);
		db.createUniqueIndex("JUDGE_PK", "JUDGE", "PK");
		db.createIndex("JUDGE_TEAM", "JUDGE", "TEAM_PK");

		db.createTable(JudgeAssign.class);
		// One judge per seat, keyed by event, panel and position. Judges are also indexed for
		// reverse lookup.
		db.createUniqueIndex("JUDGE_ASSIGN_PK", "JUDGE_ASSIGN", "EVENT_PK",
				"PANEL", "POS");
		db.createIndex("JUDGE_ASSIGN_JUDGE", "JUDGE_ASSIGN", "JUDGE_PK");

		db.createSequence("JUDGE_UNAVAIL");
		db.createTable(JudgeUnavail.class);
		db.createUniqueIndex("JUDGE_UNAVAIL_PK", "JUDGE_UNAVAIL", "PK");
		db.createIndex("JUDGE_UNAVAIL_JUDGE", "JUDGE_UNAVAIL", "JUDGE_PK");

		db.createSequence("SCHEDULE");
		db.createTable(Schedule.class);
		db.createUniqueIndex("SCHEDULE_PK", "SCHEDULE", "PK");

		db.createSequence("TEAM");
		db.createTable(Team.class);
		db.createUniqueIndex("TEAM_PK", "TEAM", "PK");
		db.createIndex("TEAM_NAT", "TEAM", "NATIONALITY");
		db.createIndex("TEAM_PARENT", "TEAM", "PARENT_TEAM_PK");

		db.createSequence("PARTICIPANT");
		db.createTable(Participant.class);
		db.createUniqueIndex("PARTICIPANT_PK", "PARTICIPANT", "PK");
		db.createIndex("PARTICIPANT_TEAM", "PARTICIPANT", "TEAM_PK");
		db.createIndex("PARTICIPANT_TEAM2", "PARTICIPANT", "TEAM2_PK");

		db.createSequence("PARTICIPANT_MD");
		db.createTable(ParticipantMetadata.class);
		db.createUniqueIndex("PARTICIPANT_MD_PK", "PARTICIPANT_MD", "PK");
		// Metadata is indexed by participant and NAME without uniqueness, so a name may repeat for
		// one participant.
		db.createIndex("PARTICIPANT_MD_PTCPN", "PARTICIPANT_MD", "PTCPN_PK",
				"NAME");

		return db;
	}

	public PersistenceUnit getPersistenceUnit() {
		return persistenceUnit;
	}

	public void enableManagement(boolean enable) {
		// Only an actual change acts, so repeated calls with the same value never register or
		// unregister the MBean twice.
		if (enable != mgmt) {
			mgmt = enable;
			if (enable)
				persistenceUnit.registerMBean();
			else
				persistenceUnit.unregisterMBean();
		}
	}
}
