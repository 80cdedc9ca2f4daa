/*
 * Puts three settings pages into one tab pane: the general SettingsPane, the device manager and
 * the print manager. The tabs sit in a group that is centered horizontally, placed near the top
 * and capped at its preferred size, so it does not stretch with the window. close() passes the
 * close request on to those tabs that are CloseablePane instances.
 */
package raltavio.gui;

import raltavio.gui.io.DeviceManagerPanel;
import raltavio.gui.prt.PrtManagerPanel;
import raltavio.swing.TableLayout;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class SettingsPane2 extends JPanel {
	private final JTabbedPane tabs;

	SettingsPane2() {
		TableLayout layout0 = new TableLayout(this, 1, 1);
		TableLayout.Group layout = layout0.addGroup(layout0.newGroup(1, 1), 0, 0);
		this.tabs = (JTabbedPane) layout.addComponent(new JTabbedPane(), 0, 0);
		tabs.addTab(RaltavioGUI.getString("settings.label"), new SettingsPane());
		tabs.addTab(RaltavioGUI.getString("devman.title"), new DeviceManagerPanel());
		tabs.addTab(RaltavioGUI.getString("prtman.title"), new PrtManagerPanel());
		layout.setAlignmentX(JComponent.CENTER_ALIGNMENT);
		layout.setAlignmentY(0.1f);
		layout.setMaximumSize(layout.getPreferredSize());
	}

	void close() {
		// Tabs that do not implement CloseablePane are skipped.
		for (int i = 0; i < tabs.getTabCount(); i++) {
			Component tab = tabs.getComponentAt(i);
			if (tab instanceof CloseablePane) {
				((CloseablePane) tab).closePane();
			}
		}
	}
}
