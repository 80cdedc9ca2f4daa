package raltavio.swing;

import java.awt.Container;

import javax.swing.JComponent;
import javax.swing.LayoutStyle;

/**
 * Layout style with no gaps between components nor at container edges.
 */
public class GaplessLayoutStyle extends LayoutStyle {
	/**
	 * It holds no state, so one shared instance serves every layout.
	 */
	public static final GaplessLayoutStyle INSTANCE = new GaplessLayoutStyle();

	@Override
	public int getPreferredGap(JComponent component1, JComponent component2,
			ComponentPlacement type, int position, Container parent) {
		return 0;
	}

	@Override
	public int getContainerGap(JComponent component, int position,
			Container parent) {
		return 0;
	}
}
