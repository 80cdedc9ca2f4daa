/*
 * Notification that an arbitrary entity was deleted, carrying that entity.
 */
package raltavio.ui.event;

public class EntityDeletedEvent implements CompetitionDataEvent {

	private final Object o;

	public EntityDeletedEvent(Object o) {
		this.o = o;
	}

	public Object getSubject() {
		return o;
	}

}
