package raltavio.swing;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Tab title with an optional close button. The close event's source is the
 * tab's content component.
 */
public class CloseableTabTitle extends JPanel {
	private final JLabel label;

	public CloseableTabTitle(String title, JTabbedPane tabs) {
		this(title, null, tabs);
	}

	/**
	 * @param title Tab title
	 * @param closeListener Listener of the close button, or null for no button
	 * @param tabs The tabbed pane
	 */
	public CloseableTabTitle(String title, final ActionListener closeListener,
			final JTabbedPane tabs) {
		// No gaps, so the title stays as compact as a plain tab title.
		super(new FlowLayout(FlowLayout.LEFT, 0, 0));
		setOpaque(false);
		label = new JLabel(title);
		add(label);
		if (closeListener != null) {
			JButton close = new JButton("\u00d7");
			close.setMargin(new Insets(0, 2, 0, 2));
			close.setBorderPainted(false);
			close.setContentAreaFilled(false);
			// Not focusable, so clicking it leaves the focus where it was.
			close.setFocusable(false);
			// As tall as the label, so the button does not make the tab taller.
			close.setPreferredSize(new Dimension(
					close.getPreferredSize().width,
					label.getPreferredSize().height));
			// The tab index is found at click time, because closing other tabs shifts it; this
			// title must be the tab component of tabs by then.
			close.addActionListener(e -> closeListener.actionPerformed(
					new ActionEvent(tabs.getComponentAt(
							tabs.indexOfTabComponent(this)),
							ActionEvent.ACTION_PERFORMED, "close")));
			add(Box.createHorizontalStrut(6));
			add(close);
		}
	}

	public void setTitle(String title) {
		label.setText(title);
	}
}
