/*
 * Holds, per persistence unit, lookups from entity class and entity name to EntityImpl, plus a
 * cache of query objects keyed by query text. getEntities returns one shared instance per unit,
 * which can be published as an MBean reporting query statistics.
 */
package raltavio.platform.persistence;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.management.ObjectName;

final class Entities implements EntitiesMBean {

	private static final Logger LOG = Logger.getLogger(Entities.class.getName());
	/**
	 * Keys are held weakly, so a unit's entry can be dropped once the unit is unreachable; all
	 * access locks the map.
	 */
	private static final WeakHashMap<PersistenceUnit,Entities> UNITS = new WeakHashMap<PersistenceUnit, Entities>();

	static Entities getEntities(PersistenceUnit pu) {
		synchronized (UNITS) {
			Entities e = UNITS.get(pu);
			if (e == null) {
				UNITS.put(pu, e = new Entities(pu));
			}
			return e;
		}
	}

	private final Map<Class<?>, EntityImpl> entityClasses;
	private final Map<String, EntityImpl> entityNames;
	private final ConcurrentHashMap<String, QueryImpl> queries;
	private final String name;

	private Entities(PersistenceUnit pu) {
		entityClasses = new HashMap<Class<?>, EntityImpl>();
		entityNames = new HashMap<String, EntityImpl>();
		queries = new ConcurrentHashMap<String, QueryImpl>();
		name = pu.getName();
		// Each entity gets a sequential index, starting at 0, in the order getEntityNames returns
		// them.
		int index = 0;
		for (String entityName : pu.getEntityNames()) {
			Class<?> entityClass = pu.getEntityClass(entityName);
			EntityImpl entityInfo = new EntityImpl(index++, entityClass);
			entityClasses.put(entityClass, entityInfo);
			entityNames.put(entityName, entityInfo);
		}
	}

	EntityImpl getEntityImpl(Class<?> entityClass) {
		return entityClasses.get(entityClass);
	}

	EntityImpl getEntityImpl(String entityName) {
		return entityNames.get(entityName);
	}

	QueryImpl getQuery(String query) {
		QueryImpl q = queries.get(query);
		// Two threads may both build a QueryImpl; putIfAbsent keeps the first one stored and every
		// caller returns that one.
		if (q == null) {
			q = new QueryImpl(this, query);
			QueryImpl q2 = queries.putIfAbsent(query, q);
			if (q2 != null) {
				q = q2;
			}
		}
		return q;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Registration and unregistration build the same name from the unit name; failures are only
	 * logged.
	 */
	public void registerMBean() {
		try {
			ManagementFactory.getPlatformMBeanServer().registerMBean(
					this,
					new ObjectName("raltavio.platform.persistence:type=PersistenceUnit,name="
							+ name));
		} catch (Exception ex) {
			LOG.warning(ex.toString());
		}
	}

	public void unregisterMBean() {
		try {
			ManagementFactory.getPlatformMBeanServer().unregisterMBean(
					new ObjectName(
							"raltavio.platform.persistence:type=PersistenceUnit,name="
									+ name));
		} catch (Exception ex) {
			LOG.warning(ex.toString());
		}
	}

	@Override
	public String[] getQueryStats() {
		List<String> rv = new ArrayList<String>();
		// getStats fills five slots, labelled here as executed, time, rows, max and min; rate is
		// time per execution, e.g. time 10 over 4 runs gives 2.5, and is skipped when nothing ran.
		long[] stats = new long[5];
		StringBuilder buf = new StringBuilder();
		for (QueryImpl q : queries.values()) {
			buf.delete(0, buf.length());
			buf.append("QL:").append(q.query).append("\n");
			q.getStats(stats);
			buf.append("executed: ").append(stats[0])
					.append(", time: ").append(stats[1])
					.append(", rows: ").append(stats[2])
					.append(", max: ").append(stats[3])
					.append(", min: ").append(stats[4]);
			if (stats[0] > 0) {
				buf.append(", rate: ").append(((double) stats[1])/stats[0]);
			}
			rv.add(buf.toString());
		}
		return rv.toArray(new String[rv.size()]);
	}
}
