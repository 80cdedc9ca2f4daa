/*
 * Window listing event checks, titled with the competition name and a localized label, and
 * centered on the screen.
 */
package raltavio.gui;

import java.util.List;

public class EventCheckFrame
  extends HostFrame<EventCheckPanel>
{

  public EventCheckFrame( CompetitionGUICtrl comp, List<EventCheck> checks )
  {
    EventCheckPanel panel=  new EventCheckPanel(this,comp,checks);
    init( panel, comp.getCompName()+": "+RaltavioGUI.getString("checkdisp.title"), true );
    setLocationRelativeTo(null);
  }
  
}
