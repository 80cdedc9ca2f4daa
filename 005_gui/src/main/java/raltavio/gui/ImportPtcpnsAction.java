/*
 * Imports teams, judges, participants and divers from a competition file the user picks into the
 * competition of the current tab. The file is loaded through a separate CompetitionManager and
 * matched against the current competition to get a proposed import set. The user confirms that set
 * in a dialog, the data is imported and committed, and the outcome is then shown in a non-modal
 * dialog. The temporary manager is closed on every path once it exists.
 */
package raltavio.gui;

import raltavio.raltavio.CompetitionCtrl;
import raltavio.raltavio.CompetitionManager;
import raltavio.raltavio.ImportSet;
import raltavio.raltavio.fileio.InvalidFileException;

import java.io.File;
import java.io.IOException;

public class ImportPtcpnsAction extends AbstractAction
{
            public static final ImportPtcpnsAction INSTANCE = new ImportPtcpnsAction();

            protected void actionPerformed()
            {
                CompetitionGUICtrl comp = RaltavioGUI.getMainWindow().getCurrentCompetitionTab();
                // Without an open competition tab there is no target to import into, so the action
                // does nothing.
                if (comp == null)
                    return;
                File f = RaltavioGUI.getFileLoad("fdialog.import_ptcpns.title", "last_comp_dir", "div", "files.div_filter");
                if (f != null)
                {
                    CompetitionManager cman = null;
                    try
                    {
                        CompetitionCtrl impComp;
                        ImportSet is;
                        // The inner catches report load errors and return early. This finally
                        // still clears the busy state and status message whether loading worked or
                        // not.
                        try
                        {
                            try
                            {
                                RaltavioGUI.setBusy(true);
                                cman = new CompetitionManager(RaltavioGUI.getRaltavio());
                                // The file is opened in the temporary manager, so the loaded
                                // competition stays apart from the target competition until data
                                // is copied.
                                impComp = cman.loadCompetition(f);
                                is = comp.getCompetitionCtrl().findImportSet(impComp);
                                RaltavioGUI.setBusy(false);
                            }
                            catch (IOException io)
                            {
                                RaltavioGUI.showErrorMsgDialog("dialog.load.title", io.getMessage());
                                return;
                            }
                            catch (InvalidFileException fe)
                            {
                                RaltavioGUI.showErrorMsgDialog("dialog.load.title", fe.getMessage());
                                return;
                            }
                        }
                        finally
                        {
                            RaltavioGUI.setBusy(false);                    
                            RaltavioGUI.clearMessage();
                        }

                        // Null means the user cancelled. Otherwise the returned set is the one the
                        // user confirmed, which may differ from the proposed set is.
                        ImportSet userIs = new ImportPtcpnsDialog(comp, impComp, is, null).confirmImport();
                        if (userIs != null)
                        {
                            // The proposed set and the confirmed set are both passed to the
                            // read-only dialog, so each row can be shown as NEW, UPDATE or
                            // SKIPPED.
                            comp.getCompetitionCtrl().importData(impComp, userIs);
                            comp.getCompetitionCtrl().commit();
                            if (userIs.getSkippedCount() > 0)
                                RaltavioGUI.showErrorDialog("import.skipped");
                            new ImportPtcpnsDialog(comp, impComp, is, userIs).showImport();
                        }
                    }
                    finally
                    {
                        // cman stays null if its constructor threw, and then there is nothing to
                        // close.
                        if (cman != null)
                            cman.closeAll();
                    }
                }
            }
        }
