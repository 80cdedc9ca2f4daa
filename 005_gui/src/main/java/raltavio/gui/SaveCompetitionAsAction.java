/*
 * Asks for a target file in a save dialog that starts from the tab's current file. It passes the
 * choice on to SaveCompetitionAction.doSave, and returns false when the dialog is cancelled.
 */
package raltavio.gui;

import java.io.File;

public class SaveCompetitionAsAction extends AbstractAction
{
    public static final SaveCompetitionAsAction INSTANCE =
        new SaveCompetitionAsAction();
    
    protected boolean doSave(MainWindow mw, CompetitionTab tab)
    {
        File f = RaltavioGUI.getFileSave(
            "fdialog.save_comp.title",
            "last_comp_dir", "div", "files.div_filter",
            tab.getFile());
        if (f != null)
            return SaveCompetitionAction.INSTANCE.doSave(mw, tab, f);
        else
            return false;
    }

    @Override
    protected void actionPerformed()
    {
        RaltavioGUI gui = RaltavioGUI.INSTANCE;
        MainWindow mw = RaltavioGUI.getMainWindow();
        CompetitionTab tab = mw.getCurrentCompetitionTab();
        if (tab != null)
        {
            doSave(mw, tab);
        }
    }
}
