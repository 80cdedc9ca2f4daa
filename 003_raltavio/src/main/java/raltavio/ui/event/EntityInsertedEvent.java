/*
 * Notification that an arbitrary entity was inserted, carrying that entity.
 */
package raltavio.ui.event;

public class EntityInsertedEvent implements CompetitionDataEvent {

	private final Object o;

	public EntityInsertedEvent(Object o) {
		this.o = o;
	}

	public Object getSubject() {
		return o;
	}

}
