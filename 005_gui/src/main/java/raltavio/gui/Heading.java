/*
 * Bold, centred label whose text comes from a resource key; the second constructor builds that key
 * from a component's name plus ".label".
 */
package raltavio.gui;

import java.awt.Component;
import java.awt.Font;

public class Heading extends raltavio.swing.Label {
	public Heading(String titleKey) {
		super(RaltavioGUI.getString(titleKey), false);
		setAlignmentX(0.5f);
		Font curFont = getFont();
		Font newFont = curFont.deriveFont(Font.BOLD);
		setFont(newFont);
		setMaximumSize(getPreferredSize());
	}

	public Heading(Component forComponent) {
		this(forComponent.getName() + ".label");
	}
}
