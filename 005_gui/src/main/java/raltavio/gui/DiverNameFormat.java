/*
 * Formats a Diver as its name for both value and list-cell display: null becomes an empty string,
 * and a diver without a name gets the localized unnamed label.
 */
package raltavio.gui;

import raltavio.raltavio.DiverCtrl;
import raltavio.raltavio.data.Diver;
import raltavio.swing.ListCellFormat;
import raltavio.swing.ValueFormat;

public class DiverNameFormat
  implements ValueFormat, ListCellFormat
{
  private final DiverCtrl dc;
  
  DiverNameFormat( DiverCtrl dc )
  {
    this.dc = dc;
  }

  
  public String toString( Object diver_ )
  {
    Diver diver = (Diver) diver_;
    if( diver == null ) return "";
    String name = dc.getName( diver );
    if( name == null ) return RaltavioGUI.getString("label.unnamed");
    else return name;
  }

  @Override
  public Object formatCell( Object cell )
  {
    return toString( cell );
  }
  
  
}
