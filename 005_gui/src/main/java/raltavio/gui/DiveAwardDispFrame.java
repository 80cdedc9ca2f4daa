/*
 * Hosts a DiveAwardDispPanel for the competition in its own titled window, optionally kept above
 * other windows.
 */
package raltavio.gui;

public class DiveAwardDispFrame
  extends HostFrame<DiveAwardDispPanel>
{
   
  public DiveAwardDispFrame( CompetitionGUICtrl comp, String title, boolean alwaysOnTop )
  {
    DiveAwardDispPanel p = new DiveAwardDispPanel( comp );
    init( p, title, true ); 
    this.setAlwaysOnTop( alwaysOnTop );
  }

}
