package raltavio.swing;

import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * Combo box that fires its action when the user chooses an item; items may
 * be shown through a ListCellFormat.
 */
public class ComboBox extends JComboBox<Object> {
	private static final Object PROTOTYPE = new Object();

	private final int columns;
	private ListCellFormat listCellFormat;
	private boolean updating;

	/**
	 * @param name Component name, or null
	 * @param items Items
	 * @param selected Selected item, or null
	 * @param listener Action listener, or null
	 */
	public ComboBox(String name, Object[] items, Object selected,
			ActionListener listener) {
		this(name, items, selected, 0, listener);
	}

	/**
	 * @param columns Width in characters, 0 for the width of the items
	 */
	public ComboBox(String name, Object[] items, Object selected, int columns,
			ActionListener listener) {
		this.columns = columns;
		setName(name);
		setAlignmentX(LEFT_ALIGNMENT);
		// The prototype renders as columns letters m, e.g. 10 columns as "mmmmmmmmmm", which fixes
		// the box width; other items go through the cell format.
		setRenderer(new FormatListCellRenderer(getRenderer(), v -> v == PROTOTYPE
				? "m".repeat(columns)
				: listCellFormat != null ? listCellFormat.formatCell(v) : v));
		if (columns > 0) {
			// With 0 columns no prototype is set, and the width follows the widest item.
			setPrototypeDisplayValue(PROTOTYPE);
		}
		setItems(items, selected, true);
		if (listener != null) {
			addActionListener(listener);
		}
	}

	public void setItems(Object[] items) {
		setItems(items, null, true);
	}

	public void setItems(List<?> items) {
		setItems(items.toArray(), null, true);
	}

	public void setItems(List<?> items, Object selected) {
		setItems(items.toArray(), selected);
	}

	/**
	 * Replace the items without firing the action; with no selected item the
	 * box shows none.
	 */
	public void setItems(Object[] items, Object selected) {
		setItems(items, selected, false);
	}

	/**
	 * @param firstShown Whether the first item is shown when none is selected
	 */
	private void setItems(Object[] items, Object selected, boolean firstShown) {
		// Set while replacing the model, so setModel and setSelectedItem fire no action.
		updating = true;
		try {
			setModel(new DefaultComboBoxModel<Object>(items));
			// A new DefaultComboBoxModel selects its first item; that selection is kept only when
			// the first item should show, no item is given and null is not among the items.
			if (selected != null || !firstShown
					|| Arrays.asList(items).contains(null)) {
				setSelectedItem(selected);
			}
		} finally {
			updating = false;
		}
	}

	public void setListCellFormat(ListCellFormat listCellFormat) {
		this.listCellFormat = listCellFormat;
		revalidate();
		repaint();
	}

	@Override
	protected void fireActionEvent() {
		if (!updating) {
			super.fireActionEvent();
		}
	}

	@Override
	public Dimension getMaximumSize() {
		// Without a set maximum, the box never grows beyond its preferred size.
		return isMaximumSizeSet() ? super.getMaximumSize() : getPreferredSize();
	}
}
