package raltavio.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

/**
 * Activation (Enter, double click) and selection listeners of lists and
 * tables; the events come from the list or table.
 */
final class Activation {
	private Activation() {
	}

	/**
	 * @param c The list or table
	 * @param condition Input map condition of its Enter key
	 * @param selection Its selection model
	 * @param activateListener Listener of activation, or null
	 * @param selectListener Gives the listener of selection changes, or null
	 */
	static void install(final JComponent c, int condition,
			final ListSelectionModel selection,
			final ActionListener activateListener,
			final Supplier<ActionListener> selectListener) {
		// Enter and double click share this action, so both give the same event with source c and
		// command "activate".
		final AbstractAction activate = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (activateListener != null) {
					activateListener.actionPerformed(new ActionEvent(c,
							ActionEvent.ACTION_PERFORMED, "activate"));
				}
			}
		};
		c.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A double click with nothing selected does not activate.
				if (e.getClickCount() == 2 && !selection.isSelectionEmpty()) {
					activate.actionPerformed(null);
				}
			}
		});
		c.getInputMap(condition).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "activate");
		c.getActionMap().put("activate", activate);
		// The listener is fetched on every change, so one set after install still takes effect;
		// changes still adjusting, as during a mouse drag, are skipped.
		selection.addListSelectionListener(e -> {
			ActionListener l = selectListener.get();
			if (!e.getValueIsAdjusting() && l != null) {
				l.actionPerformed(new ActionEvent(c,
						ActionEvent.ACTION_PERFORMED, "select"));
			}
		});
	}
}
