package raltavio.swing;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Tracks whether the user changed the text of a text component; text set
 * by the program is no change.
 */
final class ChangeTracker implements DocumentListener {
	boolean changed;
	private boolean settingText;

	ChangeTracker(JTextComponent component) {
		component.getDocument().addDocumentListener(this);
	}

	/**
	 * Set the text by the program.
	 */
	void setText(Runnable setter) {
		settingText = true;
		try {
			setter.run();
		} finally {
			settingText = false;
		}
		// Reset even when the setter fires no document event, so earlier user edits no longer
		// count.
		changed = false;
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		changed = !settingText;
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		changed = !settingText;
	}

	/**
	 * Attribute changes are not text changes.
	 */
	@Override
	public void changedUpdate(DocumentEvent e) {
	}
}
