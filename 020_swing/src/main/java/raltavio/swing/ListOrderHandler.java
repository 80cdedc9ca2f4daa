package raltavio.swing;

/**
 * Handles the reordering of a list by drag and drop.
 */
public interface ListOrderHandler {
	/**
	 * Receives the index before which the item goes (-1 for the end) and the moved item.
	 */
	void changeListOrder(ListOrderEvent event);
}
