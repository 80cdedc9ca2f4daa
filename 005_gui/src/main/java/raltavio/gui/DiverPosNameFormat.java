/*
 * Formats a Diver as position, a dot and the name; e.g. position 3 and name N give "3. N". Null
 * gives an empty string, and a missing name uses the localized unnamed label.
 */
package raltavio.gui;

import raltavio.raltavio.DiverCtrl;
import raltavio.raltavio.data.Diver;
import raltavio.swing.ListCellFormat;
import raltavio.swing.ValueFormat;

public class DiverPosNameFormat
  implements ValueFormat, ListCellFormat
{
  private final DiverCtrl dc;
 
  DiverPosNameFormat( DiverCtrl dc )
  {
    this.dc = dc;
  }

  
  public String toString( Object diver_ )
  {
    Diver diver = (Diver) diver_;
    if( diver == null ) return "";
    String name = dc.getName( diver );
    if( name == null ) name = RaltavioGUI.getString("label.unnamed" );
    return diver.getPosition()+". "+name;
  }

  @Override
  public Object formatCell( Object cell )
  {
    return toString( cell );
  }

  
  
}
