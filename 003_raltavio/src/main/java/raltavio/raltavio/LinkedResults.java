/*
 * Plain holder pairing a shared event name with a list of events and a list of diver ranks.
 */
package raltavio.raltavio;

import raltavio.raltavio.data.Event;

import java.util.List;

public class LinkedResults {

	public String commonEventName;
	public List<Event> events;
	public List<DiverRank> results;

}
