/*
 * Notification that an arbitrary entity changed, carrying that entity.
 */
package raltavio.ui.event;

public class EntityChangedEvent implements CompetitionDataEvent {

	private final Object o;

	public EntityChangedEvent(Object o) {
		this.o = o;
	}

	public Object getSubject() {
		return o;
	}

}
