package raltavio.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Text area that fires its action when it loses the focus after the user
 * changed its text.
 */
public class TextArea extends JTextArea {
	private final ChangeTracker tracker;

	/**
	 * @param name Component name, or null
	 * @param text Initial text
	 * @param rows Height in lines
	 * @param columns Width in characters
	 * @param listener Action listener, or null
	 */
	public TextArea(String name, String text, int rows, int columns,
			final ActionListener listener) {
		super(text, rows, columns);
		setName(name);
		setAlignmentX(LEFT_ALIGNMENT);
		tracker = new ChangeTracker(this);
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// A temporary loss leaves the change pending. The flag is cleared even when there
				// is no listener.
				if (!e.isTemporary() && tracker.changed) {
					tracker.changed = false;
					if (listener != null) {
						// The action command is the component name, which is null when none was
						// given.
						listener.actionPerformed(new ActionEvent(
								TextArea.this, ActionEvent.ACTION_PERFORMED,
								getName()));
					}
				}
			}
		});
	}

	@Override
	public void setText(String text) {
		if (tracker == null) { // while JTextArea is constructed
			super.setText(text);
		} else {
			tracker.setText(() -> super.setText(text));
		}
	}

	/**
	 * Put the area in a scroll pane showing the given lines and columns.
	 *
	 * @param rows Visible lines
	 * @param columns Visible characters per line
	 * @param lineWrap Whether long lines wrap
	 */
	public JScrollPane createScrollPane(int rows, int columns, boolean lineWrap) {
		// Replaces the rows and columns given to the constructor. Word wrap follows line wrap.
		setRows(rows);
		setColumns(columns);
		setLineWrap(lineWrap);
		setWrapStyleWord(lineWrap);
		JScrollPane scrollPane = new JScrollPane(this);
		scrollPane.setAlignmentX(LEFT_ALIGNMENT);
		return scrollPane;
	}
}
