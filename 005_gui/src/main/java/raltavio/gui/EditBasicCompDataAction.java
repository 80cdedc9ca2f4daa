/*
 * Shared action that opens the basic competition data editor on the main window's current
 * competition tab, and does nothing when no tab is current.
 */
package raltavio.gui;

public class EditBasicCompDataAction
  extends AbstractAction
{
  public final static EditBasicCompDataAction INSTANCE = new EditBasicCompDataAction();

  
  @Override
  protected void actionPerformed()
  { 
    RaltavioGUI gui = RaltavioGUI.INSTANCE;
    MainWindow mw = RaltavioGUI.getMainWindow();
    CompetitionTab tab = mw.getCurrentCompetitionTab();
    if(tab != null) {
      tab.openCompEditor();
    }
  }

}
