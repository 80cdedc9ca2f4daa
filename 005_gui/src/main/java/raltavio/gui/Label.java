package raltavio.gui;

import java.awt.Component;

public class Label
extends raltavio.swing.Label {
	private static String getText(Component labelFor) {
		// A component without a name looks up "null.label", because Java turns a null name into
		// "null".
		return RaltavioGUI.getString(labelFor.getName()+".label");
	}

	private static String getMnemonic(Component labelFor) {
		return RaltavioGUI.getString(labelFor.getName()+".mnemonic");
	}

	private static String getTooltip(Component labelFor) {
		return RaltavioGUI.getString(labelFor.getName()+".tooltip");
	}

	// Label for the given component; text, mnemonic and tooltip are looked up by the component's name
	public Label(Component labelFor) {
		super(labelFor,getText(labelFor),getMnemonic(labelFor));
		setToolTipText(getTooltip(labelFor));
	}

	// Label without a component
	public Label(String key) {
		super(RaltavioGUI.getString(key),false);
	}
}
