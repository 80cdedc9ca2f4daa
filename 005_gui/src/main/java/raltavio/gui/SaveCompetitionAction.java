/*
 * Saves the current competition tab's data to a file and reports the outcome in the status line or
 * in dialogs. A tab without a file goes through the Save As action instead.
 */
package raltavio.gui;

import raltavio.raltavio.fileio.DCFile;

import java.io.File;
import java.io.IOException;

public class SaveCompetitionAction extends AbstractAction
{
    public static final SaveCompetitionAction INSTANCE =
        new SaveCompetitionAction();
    
    /**
     * Returns true only after a successful write. The busy state and the saving message are reset
     * in finally on every path, and the recent-file entry is added only on success.
     */
    protected boolean doSave(MainWindow mw, CompetitionTab comp, File file)
    {
        try
        {
            mw.setBusy(true);
            RaltavioGUI.showMessage("msg.saving");
            
            DCFile.save(comp.getCompetitionCtrl(), file, false);
            comp.clearChanged(file);
        }
        catch (IOException ex)
        {
            String msg;
            // Falls back to getMessage if the localized message throws, and to toString if there
            // is no message. A period is appended before the error dialog shows the message with
            // the file path.
            try {
                msg = ex.getLocalizedMessage(); }
            catch (Exception ex2) {
                msg = ex.getMessage(); }
            if (msg == null)
                msg = ex.toString();
            if (!msg.endsWith("."))
                msg += ".";
            RaltavioGUI.showErrorDialog("save",
                file.getPath(),
                msg);
            return false;
        }
        catch (Exception ex)
        {
            RaltavioGUI.reportError(this, ex);
            return false;
        }
        finally
        {
            mw.setBusy(false);
            RaltavioGUI.clearMessage();
        }
        RaltavioGUI.showMessage("msg.saved",
            comp.getCompName(), file.getPath());
        
        comp.getDCGUI().addRecentFile(
            new RecentFile(file, comp.getCompName()));
        return true;
    }

    @Override
    protected void actionPerformed()
    {
        RaltavioGUI gui = RaltavioGUI.INSTANCE;
        MainWindow mw = RaltavioGUI.getMainWindow();
        CompetitionTab tab = mw.getCurrentCompetitionTab();
        if (tab != null)
        {
            File file = tab.getFile();
            if (file == null)
            {
                SaveCompetitionAsAction.INSTANCE.actionPerformed();
            }
            else
            {
                doSave(mw, tab, file);
            }
        }
    }
}
