/*
 * Management view of a persistence unit: its name and per-query statistics lines.
 */
package raltavio.platform.persistence;

public interface EntitiesMBean {
	String getName();
	String[] getQueryStats();
}
