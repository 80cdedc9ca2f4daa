package raltavio.swing;

/**
 * Creates the pane that a pop-up shows.
 */
public interface PopupPaneFactory {
	/**
	 * Called on every action of OpenPopupAction. Each pane is put into a new pop-up.
	 */
	PopupPane createPopupPane();
}
