/*
 * Callback that receives a batch of competition data change events at once.
 */
package raltavio.ui.event;

import java.util.Collection;

public interface CompetitionDataListener {

	public void competitionDataChanged(Collection<CompetitionDataEvent> events);
}
