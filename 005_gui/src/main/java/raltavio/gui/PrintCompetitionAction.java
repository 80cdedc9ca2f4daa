/*
 * Shared action that opens the print panel of the competition tab selected in the main window.
 */
package raltavio.gui;

public class PrintCompetitionAction extends AbstractAction {

    public static final PrintCompetitionAction INSTANCE =
      new PrintCompetitionAction();

    protected void actionPerformed() {
	RaltavioGUI gui = RaltavioGUI.INSTANCE;
	MainWindow mw = (MainWindow) gui.getMainWindow();
	CompetitionTab tab = mw.getCurrentCompetitionTab();
	// With no competition tab open, the action does nothing.
	if(tab != null)
	    tab.openPrintPanel();
    }

}
