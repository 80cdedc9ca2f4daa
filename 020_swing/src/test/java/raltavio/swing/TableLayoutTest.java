/*
 * Checks TableLayout by putting fixed-size panels in grid cells and nested groups, then comparing
 * the preferred size and the bounds after layout. GaplessLayoutStyle keeps gaps out of every sum,
 * so expected positions are plain sums of component sizes.
 */
package raltavio.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;

import org.junit.Test;

public class TableLayoutTest {
	/**
	 * Equal minimum, preferred and maximum sizes keep each box from stretching or shrinking.
	 */
	private static JPanel box(int width, int height) {
		JPanel c = new JPanel();
		c.setMinimumSize(new Dimension(width, height));
		c.setPreferredSize(new Dimension(width, height));
		c.setMaximumSize(new Dimension(width, height));
		return c;
	}

	private static Rectangle layOut(JPanel panel) {
		// Sizing the panel to its preferred size before doLayout gives the layout exactly the room
		// it asks for.
		panel.setSize(panel.getPreferredSize());
		panel.doLayout();
		return panel.getBounds();
	}

	@Test
	public void gridPlacesComponentsAndGroupsInTheirRowsAndColumns() {
		JPanel panel = new JPanel();
		TableLayout layout = new TableLayout(panel, 2, 2);
		layout.setLayoutStyle(GaplessLayoutStyle.INSTANCE);
		Component a = layout.addComponent(box(50, 10), 0, 0);
		Component b = layout.addComponent(box(30, 20), 0, 1);
		Component c = layout.addComponent(box(20, 10), 1, 0);
		TableLayout.Group group = layout.addGroup(layout.newGroup(1, 2), 1, 1);
		Component d = group.addComponent(box(10, 5));
		Component e = group.addComponent(box(15, 5));

		// Width 80 is column 0 (max of 50 and 20) plus column 1 (max of 30 and the group's 25);
		// height 30 is row 0 (max of 10 and 20) plus row 1 (max of 10 and 5).
		assertEquals(new Dimension(80, 30), panel.getPreferredSize());
		layOut(panel);
		// a is 10 high in a row 20 high, so it sits at y = (20 - 10) / 2 = 5.
		assertEquals(new Rectangle(0, 5, 50, 10), a.getBounds()); // centered in row 0 (height 20)
		assertEquals(new Rectangle(50, 0, 30, 20), b.getBounds());
		// c is 20 wide in column 0, 50 wide, so it sits at x = (50 - 20) / 2 = 15.
		assertEquals(new Rectangle(15, 20, 20, 10), c.getBounds()); // centered in column 0 (width 50)
		assertEquals(new Rectangle(50, 20, 10, 5), d.getBounds()); // group at the top left of its cell
		assertEquals(new Rectangle(60, 20, 15, 5), e.getBounds());
		assertEquals(new Dimension(25, 5), group.getPreferredSize());
	}

	@Test
	public void spareRoomGoesToTheComponentsThatMayGrow() {
		JPanel panel = new JPanel();
		TableLayout layout = new TableLayout(panel, 2, 2);
		layout.setLayoutStyle(GaplessLayoutStyle.INSTANCE);
		JPanel fixed = layout.addComponent(box(40, 10), 0, 0);
		fixed.setAlignmentX(1f);
		JPanel wide = layout.addComponent(box(20, 10), 1, 0);
		layout.addComponent(box(20, 10), 0, 1);
		WidthManager.layoutMaximumWidth(layout.getRootGroup(), 0);
		wide.setMaximumSize(new Dimension(TableLayout.INFINITE, 10));
		// layoutMaximumWidth made both components of column 0 growable; fixed gets its limit of 40
		// back, so only wide takes the spare room.
		fixed.setMaximumSize(new Dimension(40, 10));

		panel.setSize(100, 20);
		panel.doLayout();
		// The panel is 100 wide against 60 preferred; column 1 keeps 20, so column 0 takes 80 and
		// fixed, aligned right, sits at x = 80 - 40 = 40.
		assertEquals(new Rectangle(0, 10, 80, 10), wide.getBounds());
		assertEquals(new Rectangle(40, 0, 40, 10), fixed.getBounds());
	}

	@Test
	public void gridGrowsForItemsBeyondItsSize() {
		JPanel panel = new JPanel();
		TableLayout layout = new TableLayout(panel, 1, 1);
		layout.setLayoutStyle(GaplessLayoutStyle.INSTANCE);
		Component a = layout.addComponent(box(10, 10), 0, 0);
		// Column 1 lies outside the 1 x 1 grid; the expected bounds show the grid grows to hold
		// it.
		Component b = layout.addComponent(box(10, 10), 0, 1);
		// A component added to the root group with no cell goes into a new row below, at y = 10.
		Component c = layout.getRootGroup().addComponent(box(10, 10));
		layOut(panel);
		assertEquals(new Rectangle(10, 0, 10, 10), b.getBounds());
		assertEquals(new Rectangle(0, 10, 10, 10), c.getBounds());
		assertEquals(new Rectangle(0, 0, 10, 10), a.getBounds());
	}

	@Test
	public void emptiedContainerTakesANewLayout() {
		JPanel panel = new JPanel();
		TableLayout layout = new TableLayout(panel, 1, 1);
		layout.addComponent(box(10, 10), 0, 0);
		// The panel is emptied and given a new TableLayout; laying it out empty must not give a
		// negative width, and afterwards only the new label is counted.
		panel.removeAll();
		layout = new TableLayout(panel, 1, 1);
		assertTrue(layOut(panel).width >= 0);
		Component label = layout.addComponent(box(10, 10), 0, 0);
		layOut(panel);
		assertEquals(1, panel.getComponentCount());
		assertEquals(10, label.getWidth());
	}
}
