package raltavio.gui;

import raltavio.raltavio.Award;
import raltavio.raltavio.DiverCtrl;
import raltavio.raltavio.ResultNum;
import raltavio.raltavio.data.Dive;
import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.SyncroDive;
import raltavio.swing.TableLayout;
import raltavio.swing.TextField;

import java.awt.Font;

import javax.swing.JPanel;

/**
 * Read-only large-font display of one dive: diver line, awards line and result line.
 */
public class DiveAwardDispPanel
  extends JPanel
  implements CloseablePane
{
  private final CompetitionGUICtrl comp;
  private final TextField diverField;
  private final TextField awardsField;
  private final TextField resultField;
  
  
  public DiveAwardDispPanel( CompetitionGUICtrl comp )
  {
    this.comp = comp;
    // Six rows: each field sits on an odd row, with its label on the even row above it.
    TableLayout layout = new TableLayout( this, 6, 1 );
   
    diverField = (TextField) layout.addComponent(
      new TextField( "awarddisp.diver", null, 54, 0, null ), 1, 0 );
    Font diverFont = diverField.getFont();
    // The diver line uses twice the default font size, and the awards and result lines use three
    // times it.
    diverFont = diverFont.deriveFont( diverFont.getStyle(), 2f*diverFont.getSize2D() );
    diverField.setFont(diverFont);
    diverField.setNormalUneditableColor(true);
    diverField.setEditable(false);
    diverField.setScalable(true);
    layout.addComponent( new Label(diverField), 0, 0 );
   
    awardsField = (TextField) layout.addComponent(
      new TextField( "awarddisp.awards", null, 35, 0, null ), 3, 0 );
    Font awardsFont = awardsField.getFont();
    awardsFont = awardsFont.deriveFont( awardsFont.getStyle(), 3f*awardsFont.getSize2D() );
    awardsField.setFont(awardsFont);
    awardsField.setNormalUneditableColor(true);
    awardsField.setEditable(false);
    awardsField.setScalable(true);
    layout.addComponent( new Label(awardsField), 2, 0 );

    resultField = (TextField) layout.addComponent(
      new TextField( "awarddisp.result", null, 15, 0, null ), 5, 0 );
    // The result line reuses the awards font.
    resultField.setFont(awardsFont);
    resultField.setNormalUneditableColor(true);
    resultField.setEditable(false);
    resultField.setScalable(true);
    layout.addComponent( new Label(resultField), 4, 0 );
  }
  
  
  public void setDive( Event event, Diver diver, Dive dive )
  {
    DiverCtrl dc = comp.getDiverCtrl();
    StringBuilder buf1 = new StringBuilder();
    buf1.append(event.getName(comp.getEventCtrl()));
    buf1.append(": ");
    buf1.append(diver.getPosition());
    buf1.append(". ");
    buf1.append( dc.getName( diver, dive, event, comp.getNameFormat() ) );
    buf1.append(" ");
    buf1.append(dc.getTeamName(diver,dive,event,0,true));
    buf1.append(": ");
    // Dive numbers are zero-based, so number 0 is shown as "1.".
    buf1.append(dive.getNumber()+1);
    buf1.append(". ");
    if( event.isSyncro() ) {
      buf1.append(comp.getDiveCtrl().getSyncroDiveString(event,dive));
    } else {
      buf1.append(comp.getDiveCtrl().getDiveString(event,dive));
    }    
    
    diverField.setText(buf1.toString());
    
    buf1.delete(0, buf1.length());
    for( int award: dive.getAwards() )
    {
      // The two-space gap is added whenever text already exists, including before an award that is
      // then skipped.
      if(buf1.length()>0) buf1.append("  ");
      // 255 marks an award that has not been given
      if( award != 255 ) buf1.append(Award.toString(award));
    }
    if( event.isSyncro() )
    {
      // sdive holds the second partner's cap and penalty, shown with a "B" prefix; the dive's own
      // values get "A".
      SyncroDive sdive = comp.getDiveCtrl().getSyncroDive( dive );
      // Only caps below 20 are shown as "<="; only positive penalties are shown as "-".
      if( dive.getAwMaxAward() < 20 ) {
        buf1.append("  A<=");
        buf1.append( Award.toString(dive.getAwMaxAward()));
      }
      if( dive.getAwPenalty() > 0 ) {
        buf1.append("  A-");
        buf1.append( Award.toString(dive.getAwPenalty()));
      }
      if( sdive.getAwMaxAward2() < 20 ) {
        buf1.append("  B<=");
        buf1.append( Award.toString(sdive.getAwMaxAward2()));
      }
      if( sdive.getAwPenalty2() > 0 ) { 
        buf1.append("  B-");
        buf1.append( Award.toString(sdive.getAwPenalty2()));
      }
    } else {
      if( dive.getAwMaxAward() < 20 ) {
        buf1.append("  <=");
        buf1.append( Award.toString(dive.getAwMaxAward()));
      }
      if( dive.getAwPenalty() > 0 ) {
        buf1.append("  -");
        buf1.append( Award.toString(dive.getAwPenalty()));
      }
    }
    awardsField.setText(buf1.toString());
    
    buf1.delete(0, buf1.length());
    // Three values two spaces apart: the sum converted to a result, the dive result, then the
    // running total.
    buf1.append(ResultNum.toString(ResultNum.sumToResult(dive.getSum())));
    buf1.append("  ");
    buf1.append(ResultNum.toString( dive.getResult() ));
    buf1.append("  ");
    buf1.append(ResultNum.toString( dive.getTotal() ));
    resultField.setText(buf1.toString());
  }
  
  /**
   * Nothing is registered, so closing is always allowed.
   */
  @Override
  public boolean closePane()
  {
    return true;
  }

}
