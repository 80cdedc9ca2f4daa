/*
 * Opens results input for the current competition tab, as a separate frame when Shift is held and
 * otherwise inside the tab. It does nothing when no tab is open.
 */
package raltavio.gui;

import java.awt.event.ActionEvent;

public class ResultsInputAction extends AbstractAction
{
    public static final ResultsInputAction INSTANCE =
        new ResultsInputAction();
    
    protected void internalActionPerformed(ActionEvent e)
    {
        RaltavioGUI gui = RaltavioGUI.INSTANCE;
        MainWindow mw = RaltavioGUI.getMainWindow();
        CompetitionTab tab = mw.getCurrentCompetitionTab();
        if (tab != null)
        {
            if ((e.getModifiers() & ActionEvent.SHIFT_MASK) != 0)
                tab.openResultsInputFrame();
            else
                tab.openResultsInput();
        }
    }
}
