package raltavio.swing;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

/**
 * Text label, left aligned in its cell; may label a component (with
 * mnemonic) and may act on a mouse click.
 */
public class Label extends JLabel {
	private final boolean stretch;
	private int columns;
	private Dimension leastSize;
	private ActionListener clickListener;

	/**
	 * @param text Label text
	 * @param stretch Whether the label may grow in width beyond its text
	 */
	public Label(String text, boolean stretch) {
		super(text);
		this.stretch = stretch;
		setAlignmentX(LEFT_ALIGNMENT);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (clickListener != null) {
					// The event carries the label text as its command, with the click time and
					// modifiers.
					clickListener.actionPerformed(new ActionEvent(Label.this,
							ActionEvent.ACTION_PERFORMED, getText(),
							e.getWhen(), e.getModifiersEx()));
				}
			}
		});
	}

	public Label(String text) {
		this(text, false);
	}

	/**
	 * Label as wide as the given number of characters, whatever its text.
	 */
	public Label(int columns, boolean stretch) {
		this("", stretch);
		// The width follows columns, not the text.
		this.columns = columns;
	}

	/**
	 * Label of a component.
	 *
	 * @param labelFor The labelled component
	 * @param text Label text
	 * @param mnemonic Mnemonic key, a KeyEvent VK_ name suffix, or null
	 */
	public Label(Component labelFor, String text, String mnemonic) {
		this(text, false);
		setLabelFor(labelFor);
		if (mnemonic != null) {
			try {
				// "S" gives VK_S; an unknown name leaves no mnemonic.
				setDisplayedMnemonic(KeyEvent.class.getField("VK_" + mnemonic)
						.getInt(null));
			} catch (ReflectiveOperationException ex) {
				// no mnemonic
			}
		}
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension size = super.getPreferredSize();
		if (columns > 0 && !isPreferredSizeSet()) {
			// Columns replace the text width, so a text change does not resize the label.
			size.width = WidthManager.columnsWidth(this, columns);
		}
		if (leastSize != null) {
			// The size taken at the last font change is a floor, so a shorter text keeps it.
			size.width = Math.max(size.width, leastSize.width);
			size.height = Math.max(size.height, leastSize.height);
		}
		return size;
	}

	@Override
	public Dimension getMaximumSize() {
		Dimension size = super.getMaximumSize();
		if (stretch && !isMaximumSizeSet()) {
			// Only the width becomes unbounded; the height keeps the inherited maximum.
			size.width = TableLayout.INFINITE;
		}
		return size;
	}

	/**
	 * Set the font and size the label to it with its current text; a shorter
	 * text later keeps that size.
	 */
	public void changeFont(Font font) {
		setFont(font);
		// Cleared first, so the old floor does not enlarge the size measured with the new font.
		leastSize = null;
		leastSize = getPreferredSize();
		if (isMaximumSizeSet()) {
			// A set maximum size follows the new font so it does not clip the text.
			setMaximumSize(getPreferredSize());
		}
		revalidate();
	}

	/**
	 * Enlarge the font by a factor.
	 */
	public void enlargeFont(float factor) {
		Font font = getFont();
		changeFont(font.deriveFont(font.getSize2D() * factor));
	}

	/**
	 * Set the listener of mouse clicks on the label; null for none.
	 */
	public void setClickListener(ActionListener clickListener) {
		this.clickListener = clickListener;
		setCursor(clickListener != null
				? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : null);
	}
}
