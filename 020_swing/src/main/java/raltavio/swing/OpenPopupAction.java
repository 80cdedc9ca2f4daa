package raltavio.swing;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.SwingConstants;

/**
 * Action that opens a pop-up pane next to the component that fires it.
 */
public class OpenPopupAction extends AbstractAction {
	private PopupPaneFactory popupPaneFactory;
	/**
	 * Panes open below the component unless another SwingConstants side is set.
	 */
	private int openLocation = SwingConstants.SOUTH;

	/**
	 * With this constructor, setPopupPaneFactory must be called before the action fires.
	 */
	public OpenPopupAction() {
	}

	public OpenPopupAction(PopupPaneFactory popupPaneFactory) {
		this.popupPaneFactory = popupPaneFactory;
	}

	/**
	 * @param openLocation SwingConstants side of the component where the
	 * pane opens (RIGHT, SOUTH, ...)
	 */
	public OpenPopupAction(PopupPaneFactory popupPaneFactory, int openLocation) {
		this.popupPaneFactory = popupPaneFactory;
		this.openLocation = openLocation;
	}

	public void setPopupPaneFactory(PopupPaneFactory popupPaneFactory) {
		this.popupPaneFactory = popupPaneFactory;
	}

	public void setOpenLocation(int openLocation) {
		this.openLocation = openLocation;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// A new pane is made on every action, so no pane state carries over between openings. The
		// event source must be a Component.
		popupPaneFactory.createPopupPane().showPopup(
				(Component) e.getSource(), openLocation);
	}
}
