/*
 * Maps entity names to entity classes for one named unit, taking each name from the class's
 * @Entity annotation, and hands MBean registration and query statistics to the Entities object
 * looked up for this unit.
 */
package raltavio.platform.persistence;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.persistence.Entity;

public class PersistenceUnit {

    private final Map<String, Class<?>> entities = new HashMap<String, Class<?>>();

    private final String name;

    public PersistenceUnit(final String name, final Class<?>... entityClasses) {
        this.name = name;
        for (Class<?> cls : entityClasses) {
            Entity entity = cls.getAnnotation(Entity.class);
            // With no annotation or an empty annotation name, the simple class name is used, so a
            // class Order with no name maps to "Order".
            String entityName = "";
            if (entity != null) {
                entityName = entity.name();
            }
            if (entityName.length() == 0) {
                entityName = cls.getSimpleName();
            }
            // Listing the same class twice is accepted, but two different classes under one name
            // end construction with IllegalArgumentException.
            Class<?> old = entities.put(entityName, cls);
            if (old != null && !old.equals(cls)) {
                throw new IllegalArgumentException(entityName + ": entity mapped twice: " + cls.getName() + ", " + old.getName());
            }
        }
    }

    @Override
    public String toString() {
        return name + " " + getEntityNames();
    }

    /**
     * Returns the map's live key view, not a copy.
     */
    public Set<String> getEntityNames() {
        return entities.keySet();
    }

    public Class<?> getEntityClass(final String entityName) {
        return entities.get(entityName);
    }

    public String getName() {
        return name;
    }

    public void registerMBean() {
        Entities.getEntities(this).registerMBean();
    }

    public void unregisterMBean() {
        Entities.getEntities(this).unregisterMBean();
    }

    public String[] getQueryStats() {
        return Entities.getEntities(this).getQueryStats();
    }

}
