package raltavio.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Text field that fires its action on Enter, and when it loses the focus
 * after the user changed its text.
 */
public class TextField extends JTextField {
	private final ChangeTracker tracker;
	private boolean fireActionAlways;
	private Font baseFont;
	private Dimension baseSize;

	/**
	 * @param name Component name, or null
	 * @param text Initial text, or null
	 * @param columns Width in characters
	 * @param maxLength Longest text allowed, 0 for no limit
	 * @param listener Action listener, or null
	 */
	public TextField(String name, String text, int columns, int maxLength,
			ActionListener listener) {
		super(text, columns);
		setName(name);
		setAlignmentX(LEFT_ALIGNMENT);
		// 0 or a negative limit sets no filter.
		if (maxLength > 0) {
			((AbstractDocument) getDocument()).setDocumentFilter(
					new LengthFilter(maxLength));
		}
		if (listener != null) {
			addActionListener(listener);
		}
		tracker = new ChangeTracker(this);
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// fireActionAlways fires even for unchanged text. Temporary focus losses never
				// fire.
				if (!e.isTemporary() && (tracker.changed || fireActionAlways)) {
					fireActionPerformed();
				}
			}
		});
	}

	@Override
	public void setText(String text) {
		if (tracker == null) { // while JTextField is constructed
			super.setText(text);
		} else {
			tracker.setText(() -> super.setText(text));
		}
	}

	@Override
	protected void fireActionPerformed() {
		// The flag is cleared after the listeners run, so they still see isChanged() as true.
		// Enter also comes through here.
		super.fireActionPerformed();
		tracker.changed = false;
	}

	/**
	 * @return The text, or null when the field is empty
	 */
	@Override
	public String getText() {
		String text = super.getText();
		// super.getText() still gives the empty string.
		return text.isEmpty() ? null : text;
	}

	/**
	 * @return Whether the user changed the text after the last action
	 */
	public boolean isChanged() {
		return tracker.changed;
	}

	/**
	 * Fire the action on every focus loss, changed or not.
	 */
	public void setFireActionAlways(boolean fireActionAlways) {
		this.fireActionAlways = fireActionAlways;
	}

	/**
	 * Keep the normal (editable) background when not editable.
	 */
	public void setNormalUneditableColor(boolean normal) {
		// A plain Color copy is not a UIResource, so the look and feel does not swap it when the
		// field turns uneditable. false restores the default.
		setBackground(normal ? new Color(getBackground().getRGB()) : null);
	}

	/**
	 * Let the field grow with its container and its font follow its size.
	 */
	public void setScalable(boolean scalable) {
		if (scalable && baseFont == null) {
			baseFont = getFont();
			// super bypasses the override, which would read baseSize before it is set.
			baseSize = super.getPreferredSize();
			addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent e) {
					if (baseFont != null) {
						// The smaller ratio keeps the text fitting both ways, with at least a
						// tenth of the base size. Example: base 100 by 20 and field 200 by 30 give
						// a factor of 1.5.
						float factor = Math.min(
								(float) getWidth() / baseSize.width,
								(float) getHeight() / baseSize.height);
						setFont(baseFont.deriveFont(
								baseFont.getSize2D() * Math.max(factor, 0.1f)));
					}
				}
			});
		} else if (!scalable && baseFont != null) {
			setFont(baseFont);
			baseFont = null;
		}
		revalidate();
	}

	@Override
	public Dimension getPreferredSize() {
		if (baseFont != null && !isPreferredSizeSet()) {
			// A scalable field asks for its base size rather than the size of the scaled font, so
			// a larger font does not enlarge the layout.
			return new Dimension(baseSize);
		}
		return super.getPreferredSize();
	}

	@Override
	public Dimension getMaximumSize() {
		if (isMaximumSizeSet()) {
			return super.getMaximumSize();
		}
		if (baseFont != null) {
			return new Dimension(TableLayout.INFINITE, TableLayout.INFINITE);
		}
		return getPreferredSize();
	}

	/**
	 * Limits the length of the text.
	 */
	static final class LengthFilter extends DocumentFilter {
		private final int maxLength;

		LengthFilter(int maxLength) {
			this.maxLength = maxLength;
		}

		@Override
		public void insertString(FilterBypass fb, int offset, String text,
				AttributeSet attr) throws BadLocationException {
			// An insert is a replace that removes nothing, so one length check serves both.
			replace(fb, offset, 0, text, attr);
		}

		@Override
		public void replace(FilterBypass fb, int offset, int length,
				String text, AttributeSet attrs) throws BadLocationException {
			// Replaced characters count as freed: limit 10, length 8, replacing 2 leaves 4.
			int room = maxLength - fb.getDocument().getLength() + length;
			if (text != null && text.length() > room) {
				// Text beyond the room is cut, not rejected. With no room left nothing is
				// inserted, though the replaced text is still removed.
				text = text.substring(0, Math.max(room, 0));
			}
			fb.replace(offset, length, text, attrs);
		}
	}
}
