package raltavio.swing;

import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.TransferHandler;
import javax.swing.text.Position;

/**
 * List of items: Enter or a double click activates the selected item; items
 * may be shown through a ListCellFormat, found by typing, and reordered by
 * drag and drop.
 */
public class ListComponent extends JList<Object> {
	private final int columns;
	private ActionListener selectListener;
	private ListCellFormat listCellFormat;
	private boolean searchEnabled;
	private ListOrderHandler orderHandler;
	private List<?> items;

	/**
	 * @param items List items
	 * @param columns Width in characters
	 * @param activateListener Listener of activation (Enter, double click),
	 * or null
	 */
	public ListComponent(List<?> items, int columns,
			ActionListener activateListener) {
		this.columns = columns;
		setAlignmentX(LEFT_ALIGNMENT);
		setList(items);
		// The same format serves display and getItemText, so typed search matches the shown text.
		setCellRenderer(new FormatListCellRenderer(getCellRenderer(),
				v -> listCellFormat != null ? listCellFormat.formatCell(v) : v));
		// Enter activates only while the list has the focus.
		Activation.install(this, WHEN_FOCUSED, getSelectionModel(),
				activateListener, () -> selectListener);
	}

	/**
	 * Set the listener of selection changes.
	 */
	public void setSelectAction(ActionListener selectListener) {
		// Null for none; it is read at every selection change.
		this.selectListener = selectListener;
	}

	public void setListCellFormat(ListCellFormat listCellFormat) {
		this.listCellFormat = listCellFormat;
		revalidate();
		repaint();
	}

	/**
	 * Whether typing selects the next item whose text starts with the typed
	 * text.
	 */
	public void setSearchEnabled(boolean searchEnabled) {
		this.searchEnabled = searchEnabled;
	}

	/**
	 * Replace the items.
	 */
	public void setList(final List<?> items) {
		// The list is kept, not copied; the model reads it live and getList returns the same list.
		this.items = items;
		setModel(new AbstractListModel<Object>() {
			@Override
			public int getSize() {
				return items.size();
			}

			@Override
			public Object getElementAt(int index) {
				return items.get(index);
			}
		});
	}

	/**
	 * @return The items, in the order shown
	 */
	public List<?> getList() {
		return items;
	}

	/**
	 * Let the user move items by drag and drop; the handler reorders them.
	 */
	public void setReorderable(ListOrderHandler orderHandler) {
		this.orderHandler = orderHandler;
		setDragEnabled(orderHandler != null);
		// INSERT drop locations are gaps between items, from 0 to the list size.
		setDropMode(DropMode.INSERT);
		setTransferHandler(orderHandler != null ? new ReorderHandler() : null);
	}

	/**
	 * Move an item before the item at an index (the list size for the end):
	 * tells the order handler.
	 */
	void moveItem(Object item, int index) {
		// An index past the last item is sent as -1 for the end: with 3 items, index 3 gives -1.
		orderHandler.changeListOrder(new ListOrderEvent(this,
				index < items.size() ? index : -1, item));
	}

	public JScrollPane createScrollPane(int rows) {
		setVisibleRowCount(rows);
		JScrollPane scrollPane = new JScrollPane(this);
		scrollPane.setAlignmentX(LEFT_ALIGNMENT);
		return scrollPane;
	}

	@Override
	public Dimension getPreferredScrollableViewportSize() {
		Dimension size = super.getPreferredScrollableViewportSize();
		// The width comes from columns, the height from the visible row count.
		size.width = WidthManager.columnsWidth(this, columns);
		return size;
	}

	private String getItemText(int index) {
		Object value = getModel().getElementAt(index);
		if (listCellFormat != null) {
			value = listCellFormat.formatCell(value);
		}
		// A null shown value has empty text.
		return value != null ? value.toString() : "";
	}

	@Override
	public int getNextMatch(String prefix, int startIndex, Position.Bias bias) {
		int size = getModel().getSize();
		// Disabled search, a null prefix or a start outside the list finds nothing.
		if (!searchEnabled || prefix == null || startIndex < 0
				|| startIndex >= size) {
			return -1;
		}
		// Matching ignores case.
		prefix = prefix.toUpperCase();
		int step = bias == Position.Bias.Forward ? 1 : -1;
		int index = startIndex;
		do {
			if (getItemText(index).toUpperCase().startsWith(prefix)) {
				return index;
			}
			// Wraps around: with 5 items, going backward from 0 gives (0 - 1 + 5) % 5 = 4; the
			// loop stops after one full turn.
			index = (index + step + size) % size;
		} while (index != startIndex);
		return -1;
	}

	/**
	 * Moves the dragged item within this list.
	 */
	private final class ReorderHandler extends TransferHandler {
		private final DataFlavor flavor = new DataFlavor(Object.class, "item");
		private Object dragged;

		@Override
		public int getSourceActions(JComponent c) {
			// Items are only moved, never copied.
			return MOVE;
		}

		@Override
		protected Transferable createTransferable(JComponent c) {
			// The item is kept here and the transferable hands it out, so only a drag started in
			// this list can drop.
			dragged = getSelectedValue();
			return new Transferable() {
				@Override
				public DataFlavor[] getTransferDataFlavors() {
					return new DataFlavor[] {flavor};
				}

				@Override
				public boolean isDataFlavorSupported(DataFlavor f) {
					return flavor.equals(f);
				}

				@Override
				public Object getTransferData(DataFlavor f) {
					return dragged;
				}
			};
		}

		@Override
		protected void exportDone(JComponent source, Transferable data,
				int action) {
			// Cleared after every drag, dropped or not, so later drops from elsewhere are refused.
			dragged = null;
		}

		@Override
		public boolean canImport(TransferSupport support) {
			// dragged is set only while a drag from this list is under way.
			return support.isDrop() && dragged != null
					&& support.isDataFlavorSupported(flavor);
		}

		@Override
		public boolean importData(TransferSupport support) {
			if (!canImport(support)) {
				return false;
			}
			JList.DropLocation location =
					(JList.DropLocation) support.getDropLocation();
			// The list does not reorder its items itself; the order handler does.
			moveItem(dragged, location.getIndex());
			return true;
		}
	}
}
