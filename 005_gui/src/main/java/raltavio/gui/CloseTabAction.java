/*
 * Closes whichever tab is current by delegating to the main window.
 */
package raltavio.gui;

public class CloseTabAction extends AbstractAction {

    public static final CloseTabAction INSTANCE = new CloseTabAction();

    @Override
    protected void actionPerformed() {
        RaltavioGUI.getMainWindow().closeCurrentTab();
    }

}
