package raltavio.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Pane shown in a pop-up next to the component that opens it; it fires its
 * action when a value is chosen.
 */
public abstract class PopupPane extends JPanel {
	/**
	 * @return The chosen value
	 */
	public abstract Object getValue();

	public void addActionListener(ActionListener listener) {
		listenerList.add(ActionListener.class, listener);
	}

	/**
	 * Tell the listeners that a value was chosen.
	 */
	protected void fireAction() {
		// Every listener gets this one event, with "choose" as its command.
		ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
				"choose");
		for (ActionListener listener
				: listenerList.getListeners(ActionListener.class)) {
			listener.actionPerformed(event);
		}
	}

	/**
	 * Close the pop-up showing this pane.
	 */
	public void closePopup() {
		// The pane sits inside the JPopupMenu made by showPopup. Outside a pop-up the search gives
		// null and nothing happens.
		JPopupMenu popup = (JPopupMenu) SwingUtilities.getAncestorOfClass(
				JPopupMenu.class, this);
		if (popup != null) {
			popup.setVisible(false);
		}
	}

	/**
	 * Show this pane in a pop-up next to a component.
	 *
	 * @param invoker The component
	 * @param location SwingConstants side of the component: RIGHT, LEFT,
	 * TOP (NORTH); else below it
	 */
	void showPopup(Component invoker, int location) {
		JPopupMenu popup = new JPopupMenu();
		popup.setLayout(new BorderLayout());
		popup.add(this);
		// The size is read after the pane is added, so LEFT and TOP can shift the pop-up by its
		// full width or height.
		Dimension size = popup.getPreferredSize();
		int x = 0;
		// The default places it below the invoker, with the left edges aligned.
		int y = invoker.getHeight();
		if (location == SwingConstants.RIGHT) {
			x = invoker.getWidth();
			y = 0;
		} else if (location == SwingConstants.LEFT) {
			x = -size.width;
			y = 0;
		} else if (location == SwingConstants.TOP) {
			y = -size.height;
		}
		// the pane's buttons close the pop-up before their own action (the
		// last added listener runs first), so that no pop-up is left showing
		// under a modal dialog that a button opens
		closePopupOnButtons(this);
		popup.show(invoker, x, y);
		// the focus goes to the pane, after the pop-up menu has taken it to
		// the root pane
		setFocusCycleRoot(true);
		SwingUtilities.invokeLater(() -> {
			// Null when the pane has no focusable component. The focus then stays where the pop-up
			// put it.
			Component focus = getFocusTraversalPolicy().getDefaultComponent(this);
			if (focus != null) {
				focus.requestFocusInWindow();
			}
		});
	}

	/**
	 * Recurses into containers that are not a Button, so buttons in nested panels also close the
	 * pop-up.
	 */
	private void closePopupOnButtons(Container container) {
		for (Component component : container.getComponents()) {
			if (component instanceof Button) {
				((Button) component).addActionListener(e -> closePopup());
			} else if (component instanceof Container) {
				closePopupOnButtons((Container) component);
			}
		}
	}
}
