package raltavio.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.TransferHandler;
import javax.swing.text.Position;

/**
 * List of items: Enter or a double click activates the selected item; items
 * may be shown through a ListCellFormat, found by typing, and reordered by
 * drag and drop.
 */
public class ListComponent extends JList<Object> {
	private final int columns;
	private final ActionListener activateListener;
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
		this.activateListener = activateListener;
		setAlignmentX(LEFT_ALIGNMENT);
		setList(items);
		setCellRenderer(new FormatRenderer(getCellRenderer()));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && getSelectedIndex() != -1) {
					activate();
				}
			}
		});
		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
				"activate");
		getActionMap().put("activate", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				activate();
			}
		});
		addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting() && selectListener != null) {
				selectListener.actionPerformed(new ActionEvent(this,
						ActionEvent.ACTION_PERFORMED, "select"));
			}
		});
	}

	private void activate() {
		if (activateListener != null) {
			activateListener.actionPerformed(new ActionEvent(this,
					ActionEvent.ACTION_PERFORMED, "activate"));
		}
	}

	/**
	 * Set the listener of selection changes.
	 */
	public void setSelectAction(ActionListener selectListener) {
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
		setDropMode(DropMode.INSERT);
		setTransferHandler(orderHandler != null ? new ReorderHandler() : null);
	}

	/**
	 * Move an item before the item at an index (the list size for the end):
	 * tells the order handler.
	 */
	void moveItem(Object item, int index) {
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
		Insets insets = getInsets();
		size.width = columns * getFontMetrics(getFont()).charWidth('m')
				+ insets.left + insets.right;
		return size;
	}

	private String getItemText(int index) {
		Object value = getModel().getElementAt(index);
		if (listCellFormat != null) {
			value = listCellFormat.formatCell(value);
		}
		return value != null ? value.toString() : "";
	}

	@Override
	public int getNextMatch(String prefix, int startIndex, Position.Bias bias) {
		int size = getModel().getSize();
		if (!searchEnabled || prefix == null || startIndex < 0
				|| startIndex >= size) {
			return -1;
		}
		prefix = prefix.toUpperCase();
		int step = bias == Position.Bias.Forward ? 1 : -1;
		int index = startIndex;
		do {
			if (getItemText(index).toUpperCase().startsWith(prefix)) {
				return index;
			}
			index = (index + step + size) % size;
		} while (index != startIndex);
		return -1;
	}

	private final class FormatRenderer implements ListCellRenderer<Object> {
		private final ListCellRenderer<Object> renderer;

		@SuppressWarnings("unchecked")
		FormatRenderer(ListCellRenderer<? super Object> renderer) {
			this.renderer = (ListCellRenderer<Object>) renderer;
		}

		@Override
		public Component getListCellRendererComponent(JList<?> list,
				Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			if (listCellFormat != null) {
				value = listCellFormat.formatCell(value);
			}
			if (value == null) {
				value = " ";
			}
			return renderer.getListCellRendererComponent(list, value, index,
					isSelected, cellHasFocus);
		}
	}

	/**
	 * Moves the dragged item within this list.
	 */
	private final class ReorderHandler extends TransferHandler {
		private final DataFlavor flavor = new DataFlavor(Object.class, "item");
		private Object dragged;

		@Override
		public int getSourceActions(JComponent c) {
			return MOVE;
		}

		@Override
		protected Transferable createTransferable(JComponent c) {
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
			dragged = null;
		}

		@Override
		public boolean canImport(TransferSupport support) {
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
			moveItem(dragged, location.getIndex());
			return true;
		}
	}
}
