package raltavio.competition;

/** A ruleset that names series by the event. */
public interface Ruleset2 extends Ruleset {
	/**
	 * Takes the whole event, so the name may depend on more than its Series.
	 */
	String getSeriesName(Event event);
}
