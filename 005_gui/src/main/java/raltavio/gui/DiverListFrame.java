/*
 * Window hosting one event's DiverListPanel, titled with the event name; the frame itself is the
 * panel's host.
 */
package raltavio.gui;

import raltavio.raltavio.data.Event;

public class DiverListFrame
  extends HostFrame<DiverListPanel>
{
  
  public DiverListFrame( CompetitionGUICtrl comp, Event event )
  {
    DiverListPanel panel = new DiverListPanel(this,comp,event);
    init( panel, panel.getTitle(), true ); 
  }

}
