/*
 * Removes the current competition tab from the main window, but only when one exists and its
 * canClose(false) check allows it.
 */
package raltavio.gui;

public class CloseCompetitionAction extends AbstractAction {

    public static final CloseCompetitionAction INSTANCE = new CloseCompetitionAction();

    @Override
    protected void actionPerformed() {
        RaltavioGUI gui = RaltavioGUI.INSTANCE;
        MainWindow mw = RaltavioGUI.getMainWindow();
        CompetitionTab tab = mw.getCurrentCompetitionTab();
        if (tab != null && tab.canClose(false)) {
            mw.removeCompetition(tab);
        }
    }

}
