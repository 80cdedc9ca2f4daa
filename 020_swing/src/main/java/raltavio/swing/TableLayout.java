package raltavio.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

/**
 * Grid layout of rows and columns. Each cell holds a component or a nested
 * group (a grid of its own). A column is as wide as its widest item and a row
 * as high as its highest item; spare room goes to the columns and rows whose
 * items may grow (their maximum size). An item smaller than its cell is placed
 * by its alignment. Gaps between rows and columns and at the container edges
 * come from the layout style.
 */
public class TableLayout implements LayoutManager2 {
	/** Largest size; larger maximum sizes count as this. */
	static final int INFINITE = Short.MAX_VALUE;

	/**
	 * A layout belongs to one host. The parent and target arguments of the LayoutManager2 methods
	 * are never read.
	 */
	private final Container host;
	private final Group root;
	private LayoutStyle layoutStyle;

	/**
	 * Create a layout and install it on a container.
	 *
	 * @param host Container to lay out
	 * @param rows Number of rows of the root group
	 * @param cols Number of columns of the root group
	 */
	public TableLayout(Container host, int rows, int cols) {
		this.host = host;
		root = new Group(this, rows, cols);
		// Only the root keeps gaps to the container edges. Nested groups have none unless set.
		root.setContainerGaps(true);
		host.setLayout(this);
	}

	/**
	 * Create a group of this layout; place it with addGroup.
	 */
	public Group newGroup(int rows, int cols) {
		return new Group(this, rows, cols);
	}

	public Group getRootGroup() {
		return root;
	}

	public void setLayoutStyle(LayoutStyle layoutStyle) {
		this.layoutStyle = layoutStyle;
		host.invalidate();
	}

	public <T extends Component> T addComponent(T component, int row, int col) {
		return root.addComponent(component, row, col);
	}

	public Group addGroup(Group group, int row, int col) {
		return root.addGroup(group, row, col);
	}

	/**
	 * Components get a cell only through Group.addComponent. One added straight to the host is in
	 * no cell and is never placed.
	 */
	@Override
	public void addLayoutComponent(Component comp, Object constraints) {
	}

	@Override
	public void addLayoutComponent(String name, Component comp) {
	}

	@Override
	public void removeLayoutComponent(Component comp) {
		// Clears the component's cell at any depth so it takes no room. The grid keeps its size.
		root.forget(comp);
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		return layoutSize(0);
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		return layoutSize(1);
	}

	@Override
	public Dimension maximumLayoutSize(Container target) {
		return layoutSize(2);
	}

	/**
	 * which picks 0 for minimum, 1 for preferred and 2 for maximum from the size triples.
	 */
	private Dimension layoutSize(int which) {
		Insets insets = host.getInsets();
		int[] w = root.sizes(true);
		int[] h = root.sizes(false);
		// Insets are added after the group sizes, then each total is capped: a maximum of 32767
		// plus 10 of insets stays 32767. An empty root gives just the insets.
		return new Dimension(
				Math.min(INFINITE, (w != null ? w[which] : 0) + insets.left + insets.right),
				Math.min(INFINITE, (h != null ? h[which] : 0) + insets.top + insets.bottom));
	}

	@Override
	public void layoutContainer(Container parent) {
		Insets insets = host.getInsets();
		root.layout(insets.left, insets.top,
				host.getWidth() - insets.left - insets.right,
				host.getHeight() - insets.top - insets.bottom);
	}

	@Override
	public float getLayoutAlignmentX(Container target) {
		return 0.5f;
	}

	@Override
	public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}

	/**
	 * Nothing is cached. Every size query and every layout recomputes from the cells.
	 */
	@Override
	public void invalidateLayout(Container target) {
	}

	/**
	 * Size of an item along an axis: {minimum, preferred, maximum}, or null
	 * if the item takes no room (hidden component, empty group).
	 */
	static int[] itemSizes(Object item, boolean horiz) {
		if (item instanceof Group) {
			return ((Group) item).sizes(horiz);
		}
		Component c = (Component) item;
		// Empty cells and hidden components give null, so a row or column holding only those takes
		// neither room nor a gap.
		if (c == null || !c.isVisible()) {
			return null;
		}
		Dimension min = c.getMinimumSize();
		Dimension pref = c.getPreferredSize();
		Dimension max = c.getMaximumSize();
		return horiz ? sizes(min.width, pref.width, max.width)
				: sizes(min.height, pref.height, max.height);
	}

	private static int[] sizes(int min, int pref, int max) {
		// The maximum is capped at INFINITE but never falls below preferred, and the minimum never
		// rises above it. For example (50, 30, 20) becomes (30, 30, 30).
		max = Math.max(Math.min(max, INFINITE), pref);
		return new int[] {Math.min(min, pref), pref, max};
	}

	/**
	 * Place an item in a cell: as large as the cell allows, then aligned.
	 */
	static void place(Object item, int x, int y, int width, int height) {
		int[] sx = itemSizes(item, true);
		int[] sy = itemSizes(item, false);
		if (sx == null || sy == null) {
			return;
		}
		// An item never exceeds its maximum, but it is squeezed below its minimum when the cell is
		// smaller.
		int w = Math.min(width, sx[2]);
		int h = Math.min(height, sy[2]);
		float alignX, alignY;
		// Group alignments are 0 unless set, so a nested group sits at the top left of a larger
		// cell.
		if (item instanceof Group) {
			alignX = ((Group) item).alignmentX;
			alignY = ((Group) item).alignmentY;
		} else {
			alignX = ((Component) item).getAlignmentX();
			alignY = ((Component) item).getAlignmentY();
		}
		// Example: a cell 100 wide, an item 40 wide and alignment 0.5 move the item 30 to the
		// right.
		x += Math.round((width - w) * alignX);
		y += Math.round((height - h) * alignY);
		if (item instanceof Group) {
			((Group) item).layout(x, y, w, h);
		} else {
			((Component) item).setBounds(x, y, w, h);
		}
	}

	/**
	 * A grid of cells in a TableLayout. The grid grows to take items beyond
	 * its first rows and columns.
	 */
	public static class Group {
		private final TableLayout layout;
		private Object[][] cells;
		private boolean containerGaps;
		private float alignmentX;
		private float alignmentY;
		private Dimension maximumSize;
		private LayoutStyle layoutStyle;

		Group(TableLayout layout, int rows, int cols) {
			this.layout = layout;
			cells = new Object[rows][cols];
		}

		/**
		 * Add a component to a cell.
		 *
		 * @return The component
		 */
		public <T extends Component> T addComponent(T component, int row, int col) {
			growTo(row, col);
			// The cell's old item leaves the container first, and a replaced group takes all its
			// components with it.
			discard(cells[row][col]);
			// Components of every group go straight into the host. Groups only compute positions.
			layout.host.add(component);
			cells[row][col] = component;
			return component;
		}

		/**
		 * Add a component to the next free cell, row by row.
		 *
		 * @return The component
		 */
		public <T extends Component> T addComponent(T component) {
			for (int row = 0; row < cells.length; row++) {
				for (int col = 0; col < cells[row].length; col++) {
					if (cells[row][col] == null) {
						return addComponent(component, row, col);
					}
				}
			}
			// With no free cell, a new row is started at column 0.
			return addComponent(component, cells.length, 0);
		}

		private void growTo(int row, int col) {
			int rows = Math.max(cells.length, row + 1);
			// All rows keep one length; every row widens when a cell lies beyond the last column.
			int cols = Math.max(cells.length > 0 ? cells[0].length : 0, col + 1);
			if (rows > cells.length || cols > cells[0].length) {
				Object[][] grown = new Object[rows][cols];
				for (int r = 0; r < cells.length; r++) {
					System.arraycopy(cells[r], 0, grown[r], 0, cells[r].length);
				}
				cells = grown;
			}
		}

		/**
		 * Add a nested group (made by newGroup of the same layout) to a cell.
		 *
		 * @return The group
		 */
		public Group addGroup(Group group, int row, int col) {
			growTo(row, col);
			discard(cells[row][col]);
			cells[row][col] = group;
			// The group's components were already added to the host by its own addComponent, so
			// only invalidation is needed.
			layout.host.invalidate();
			return group;
		}

		/**
		 * Whether there are gaps between this group and the container edges.
		 */
		public void setContainerGaps(boolean containerGaps) {
			this.containerGaps = containerGaps;
		}

		/** Horizontal position in the cell when the group is narrower. */
		public void setAlignmentX(float alignmentX) {
			this.alignmentX = alignmentX;
		}

		/** Vertical position in the cell when the group is lower. */
		public void setAlignmentY(float alignmentY) {
			this.alignmentY = alignmentY;
		}

		public void setMaximumSize(Dimension maximumSize) {
			this.maximumSize = maximumSize;
		}

		public void setLayoutStyle(LayoutStyle layoutStyle) {
			this.layoutStyle = layoutStyle;
		}

		public Dimension getPreferredSize() {
			int[] w = sizes(true);
			int[] h = sizes(false);
			return new Dimension(w != null ? w[1] : 0, h != null ? h[1] : 0);
		}

		/** Components in a column, for WidthManager. */
		List<Component> getColumnComponents(int col) {
			List<Component> list = new ArrayList<>();
			for (Object[] row : cells) {
				// Only direct components count. Nested groups in the column are skipped.
				if (row[col] instanceof Component) {
					list.add((Component) row[col]);
				}
			}
			return list;
		}

		/**
		 * Take an item (component or group) out of the cells of this group
		 * and its nested groups.
		 */
		void forget(Object item) {
			for (Object[] row : cells) {
				for (int col = 0; col < row.length; col++) {
					if (row[col] == item) {
						row[col] = null;
					} else if (row[col] instanceof Group) {
						((Group) row[col]).forget(item);
					}
				}
			}
		}

		/** Take a replaced item's components out of the container. */
		private void discard(Object item) {
			if (item instanceof Group) {
				for (Object[] row : ((Group) item).cells) {
					for (Object nested : row) {
						discard(nested);
					}
				}
			} else if (item != null) {
				layout.host.remove((Component) item);
			}
			forget(item);
		}

		/**
		 * The lookup order is this group's style, then the layout's, then the look-and-feel
		 * default.
		 */
		private LayoutStyle getStyle() {
			if (layoutStyle != null) {
				return layoutStyle;
			}
			if (layout.layoutStyle != null) {
				return layout.layoutStyle;
			}
			return LayoutStyle.getInstance();
		}

		/**
		 * Searches row by row and depth first. Plain AWT components are passed over.
		 */
		private JComponent firstComponent() {
			for (Object[] row : cells) {
				for (Object item : row) {
					if (item instanceof JComponent) {
						return (JComponent) item;
					}
					if (item instanceof Group) {
						JComponent c = ((Group) item).firstComponent();
						if (c != null) {
							return c;
						}
					}
				}
			}
			return null;
		}

		/**
		 * For horiz, line is a column read down its rows. Otherwise line is a row read across its
		 * columns.
		 */
		private Object item(boolean horiz, int line, int i) {
			return horiz ? cells[i][line] : cells[line][i];
		}

		/** {minimum, preferred, maximum} of each column or row; null if empty. */
		private int[][] lineSizes(boolean horiz) {
			int lines = horiz ? cells[0].length : cells.length;
			int across = horiz ? cells.length : cells[0].length;
			int[][] result = new int[lines][];
			for (int line = 0; line < lines; line++) {
				for (int i = 0; i < across; i++) {
					int[] s = itemSizes(item(horiz, line, i), horiz);
					if (s == null) {
						continue;
					}
					// A line's size is the elementwise maximum of its items: {10,20,30} and
					// {5,40,35} give {10,40,35}.
					int[] r = result[line];
					if (r == null) {
						result[line] = s;
					} else {
						for (int k = 0; k < 3; k++) {
							r[k] = Math.max(r[k], s[k]);
						}
					}
				}
			}
			return result;
		}

		private int gap(boolean horiz) {
			JComponent c = firstComponent();
			if (c == null) {
				return 0;
			}
			// One related gap from the first component to itself serves between every pair of
			// lines.
			return getStyle().getPreferredGap(c, c,
					LayoutStyle.ComponentPlacement.RELATED,
					horiz ? SwingConstants.EAST : SwingConstants.SOUTH,
					layout.host);
		}

		private int containerGap(boolean horiz) {
			JComponent c = firstComponent();
			if (!containerGaps || c == null) {
				return 0;
			}
			// The WEST or NORTH gap is used for both edges of the axis.
			return getStyle().getContainerGap(c,
					horiz ? SwingConstants.WEST : SwingConstants.NORTH,
					layout.host);
		}

		/** Size of the group along an axis, null if it holds nothing shown. */
		int[] sizes(boolean horiz) {
			if (cells.length == 0 || cells[0].length == 0) {
				return null;
			}
			int[][] lines = lineSizes(horiz);
			int[] total = null;
			int gap = gap(horiz);
			for (int[] line : lines) {
				if (line == null) {
					continue;
				}
				if (total == null) {
					total = line.clone();
				} else {
					for (int k = 0; k < 3; k++) {
						// Gaps go only between shown lines: preferred sizes 50 and 70 with gap 6
						// give 126.
						total[k] += gap + line[k];
					}
				}
			}
			if (total == null) {
				return null;
			}
			int edges = 2 * containerGap(horiz);
			// Edge gaps count in all three sizes. maximumSize caps only the maximum, and sizes()
			// lifts it back to preferred if it is lower.
			int max = total[2] + edges;
			if (maximumSize != null) {
				max = Math.min(max, horiz ? maximumSize.width : maximumSize.height);
			}
			return TableLayout.sizes(total[0] + edges, total[1] + edges, max);
		}

		/**
		 * Sizes of the lines (columns or rows) sharing the given room.
		 * The lines with the smallest room to grow or shrink are served first.
		 * Room left when all lines have their maximum size (in the root group
		 * of a larger container) widens a sole line, so that its items are
		 * placed in the whole container by their alignment; with more lines
		 * it stays after the last.
		 */
		private int[] distribute(int[][] lines, int room) {
			int[] result = new int[lines.length];
			List<Integer> present = new ArrayList<>();
			for (int i = 0; i < lines.length; i++) {
				if (lines[i] != null) {
					result[i] = lines[i][1];
					// Every shown line starts at its preferred size. room becomes what is left
					// over, negative when short.
					room -= lines[i][1];
					present.add(i);
				}
			}
			final boolean grow = room > 0;
			// Lines with the least range move first and take all they can. Example: room 90 with
			// ranges 10, 100, 100 gives 10, 40, 40.
			present.sort((a, b) -> Integer.compare(range(lines[a], grow),
					range(lines[b], grow)));
			int left = present.size();
			for (int i : present) {
				// Integer division. The remainder passes on to later lines.
				int share = Math.abs(room) / left--;
				int change = Math.min(range(lines[i], grow), share);
				if (!grow) {
					change = -change;
				}
				result[i] += change;
				room -= change;
			}
			// When shrinking, no line goes below its minimum. Room still short after that
			// overflows the cell.
			if (room > 0 && present.size() == 1) {
				result[present.get(0)] += room;
			}
			return result;
		}

		private static int range(int[] line, boolean grow) {
			return grow ? line[2] - line[1] : line[1] - line[0];
		}

		/** Start positions of the lines along an axis. */
		private int[] positions(int[][] lines, int[] sizes, int start, int gap) {
			// Lines with no shown item keep position 0 and take no gap.
			int[] result = new int[lines.length];
			boolean first = true;
			for (int i = 0; i < lines.length; i++) {
				if (lines[i] == null) {
					continue;
				}
				if (!first) {
					start += gap;
				}
				first = false;
				result[i] = start;
				start += sizes[i];
			}
			return result;
		}

		void layout(int x, int y, int width, int height) {
			int[][] cols = lineSizes(true);
			int[][] rows = lineSizes(false);
			int gapX = gap(true);
			int gapY = gap(false);
			int edgeX = containerGap(true);
			int edgeY = containerGap(false);
			// Edge gaps and inner gaps are taken off before the lines share the room.
			int[] widths = distribute(cols, width - 2 * edgeX - gaps(cols, gapX));
			int[] heights = distribute(rows, height - 2 * edgeY - gaps(rows, gapY));
			int[] xs = positions(cols, widths, x + edgeX, gapX);
			int[] ys = positions(rows, heights, y + edgeY, gapY);
			for (int row = 0; row < rows.length; row++) {
				for (int col = 0; col < cols.length; col++) {
					if (cells[row][col] != null && rows[row] != null
							&& cols[col] != null) {
						place(cells[row][col], xs[col], ys[row],
								widths[col], heights[row]);
					}
				}
			}
		}

		private static int gaps(int[][] lines, int gap) {
			int n = 0;
			for (int[] line : lines) {
				if (line != null) {
					n++;
				}
			}
			// There is one gap fewer than shown lines: 4 lines with gap 6 give 18.
			return n > 1 ? (n - 1) * gap : 0;
		}
	}
}
