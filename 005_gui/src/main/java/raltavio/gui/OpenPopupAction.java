/*
 * Wraps the swing popup action and sets its name and texts from the GUI string resources. The
 * constructor without a name takes the name from getActionName.
 */
package raltavio.gui;

import raltavio.swing.PopupPaneFactory;

public class OpenPopupAction extends raltavio.swing.OpenPopupAction {

    public OpenPopupAction(String name) {
	super();
	AbstractAction1.initAction(this, name, RaltavioGUI.getStrings());
    }

    public OpenPopupAction(String name,
      PopupPaneFactory ppf, int openLocation) {
	super(ppf, openLocation);
	AbstractAction1.initAction(this, name, RaltavioGUI.getStrings());
    }

    public OpenPopupAction(PopupPaneFactory ppf) {
	super(ppf);
	AbstractAction1.initAction(this, AbstractAction1.getActionName(this),
	  RaltavioGUI.getStrings());
    }

}
