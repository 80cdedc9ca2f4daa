package raltavio.swing;

import java.util.EventObject;

/**
 * An item of a list was moved by drag and drop.
 */
public class ListOrderEvent extends EventObject {
	private final int newIndex;
	private final Object data;

	public ListOrderEvent(Object source, int newIndex, Object data) {
		super(source);
		this.newIndex = newIndex;
		// No range check here: -1 means the end of the list, and any other value is the index of
		// the item to insert before.
		this.data = data;
	}

	/**
	 * @return Index of the item before which the moved item goes,
	 * -1 for the end of the list
	 */
	public int getNewIndex() {
		return newIndex;
	}

	/**
	 * @return The moved item
	 */
	public Object getData() {
		return data;
	}
}
