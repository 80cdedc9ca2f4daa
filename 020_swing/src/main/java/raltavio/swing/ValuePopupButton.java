package raltavio.swing;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.SwingConstants;

/**
 * Button that shows a value and lets the user choose another in a pop-up
 * pane. Ctrl-click acts on the value (click listener) instead.
 */
public class ValuePopupButton extends JButton {
	/**
	 * Width in characters; it sets the preferred width only while no preferred size is set.
	 */
	private final int columns;
	private final PopupPaneFactory factory;
	private final ActionListener changeListener;
	private final ValueFormat format;
	private Object value;
	/**
	 * By default the pane opens below the button.
	 */
	private int popupDirection = SwingConstants.SOUTH;
	private ActionListener clickListener;

	/**
	 * @param name Component name, or null
	 * @param value Initial value
	 * @param columns Width in characters
	 * @param factory Creates the pane for choosing
	 * @param changeListener Listener of value changes, or null
	 * @param format Shows the value
	 */
	public ValuePopupButton(String name, Object value, int columns,
			PopupPaneFactory factory, ActionListener changeListener,
			ValueFormat format) {
		this.columns = columns;
		this.factory = factory;
		this.changeListener = changeListener;
		this.format = format;
		setName(name);
		setAlignmentX(LEFT_ALIGNMENT);
		setHorizontalAlignment(SwingConstants.LEADING);
		// Comes after the fields are set, because setValue reads format.
		setValue(value);
		// Only a Ctrl-click with a click listener set skips the pane; a plain click, or any click
		// without a click listener, opens it.
		addActionListener(e -> {
			if (clickListener != null
					&& (e.getModifiers() & ActionEvent.CTRL_MASK) != 0) {
				// The click listener gets a new event from this button with the command "click",
				// not the original event.
				clickListener.actionPerformed(new ActionEvent(this,
						ActionEvent.ACTION_PERFORMED, "click"));
			} else {
				openPopup();
			}
		});
	}

	private void openPopup() {
		// Each click makes a new pane.
		final PopupPane pane = factory.createPopupPane();
		pane.addActionListener(e -> {
			// The pane closes and the value is stored before the change listener runs, so the
			// listener reads the new value through getValue.
			pane.closePopup();
			setValue(pane.getValue());
			if (changeListener != null) {
				changeListener.actionPerformed(new ActionEvent(this,
						ActionEvent.ACTION_PERFORMED, "change"));
			}
		});
		pane.showPopup(this, popupDirection);
	}

	public Object getValue() {
		return value;
	}

	/**
	 * Show a value (without telling the change listener).
	 */
	public void setValue(Object value) {
		this.value = value;
		String text = format != null ? format.toString(value)
				: value != null ? value.toString() : null;
		// An empty button text would lose the height of a line of text, so null and empty both
		// show as one space.
		setText(text != null && !text.isEmpty() ? text : " ");
	}

	/**
	 * @param popupDirection SwingConstants side where the pane opens
	 */
	public void setPopupDirection(int popupDirection) {
		this.popupDirection = popupDirection;
	}

	/**
	 * Set the listener of Ctrl-clicks; null for none.
	 */
	public void setClickListener(ActionListener clickListener) {
		this.clickListener = clickListener;
	}

	public ActionListener getClickListener() {
		return clickListener;
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension size = super.getPreferredSize();
		// A set preferred size wins; otherwise the width follows columns and not the text, while
		// the height stays as the button computes it.
		if (!isPreferredSizeSet()) {
			size.width = WidthManager.columnsWidth(this, columns);
		}
		return size;
	}

	@Override
	public Dimension getMaximumSize() {
		// Unless a maximum is set, the button never grows past its preferred width, even in
		// layouts that stretch components to their maximum.
		return isMaximumSizeSet() ? super.getMaximumSize() : getPreferredSize();
	}
}
