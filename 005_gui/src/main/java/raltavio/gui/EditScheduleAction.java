/*
 * Shared action that opens the schedule editor on the main window's current competition tab, and
 * does nothing when no tab is current.
 */
package raltavio.gui;

public class EditScheduleAction
  extends AbstractAction
{
  public final static EditScheduleAction INSTANCE = new EditScheduleAction();

  
  @Override
  protected void actionPerformed()
  { 
    RaltavioGUI gui = RaltavioGUI.INSTANCE;
    MainWindow mw = RaltavioGUI.getMainWindow();
    
    CompetitionTab tab = mw.getCurrentCompetitionTab();
    if(tab != null) {
      tab.openScheduleEditor();
    }
  }

}
