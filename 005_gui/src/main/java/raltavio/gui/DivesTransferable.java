/*
 * Carries a list of dives for clipboard or drag-and-drop, offered both as this object and as
 * tab-separated text. Dives are stored flat as triples of dive, height and dd strings, any of
 * which may be null.
 */
package raltavio.gui;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.Serializable;
import java.util.Arrays;

public class DivesTransferable
  implements Transferable, Serializable
{
  /**
   * Flavor whose transfer data is this object itself.
   */
  final static DataFlavor FLAVOR = new DataFlavor(DivesTransferable.class,"Dives");
  
  /**
   * Length is always a multiple of three: index i*3 holds the dive, i*3+1 the height and i*3+2 the
   * dd.
   */
  private String[] divedata;
  
  
  public DivesTransferable()
  {
    divedata = new String[0];
  }
  
  public void addDive( String dive, String height, String dd )
  {
    final int index = divedata.length;
    // Grows by exactly one triple per call.
    divedata = Arrays.copyOf(divedata,divedata.length+3);
    divedata[index] = dive;
    divedata[index+1] = height;
    divedata[index+2] = dd;
  }
  
  /**
   * Returns the internal array itself.
   */
  public String[] getDiveData()
  {
    return divedata;
  }
  

  @Override
  public DataFlavor[] getTransferDataFlavors()
  {
    return new DataFlavor[]{ FLAVOR, DataFlavor.stringFlavor };
  }

  @Override
  public boolean isDataFlavorSupported( DataFlavor f )
  {
    if( FLAVOR.equals(f) ) return true;
    else if( DataFlavor.stringFlavor.equals(f) ) return true;
    else return false;
  }

  @Override
  public Object getTransferData( DataFlavor f )
    throws UnsupportedFlavorException
  {
    if( FLAVOR.equals(f) ) return this;
    else if( DataFlavor.stringFlavor.equals(f) )
    {
      StringBuilder buf = new StringBuilder();
      // Each triple becomes one line of tab-separated fields, and null fields stay empty; e.g.
      // ("A", null, "B") gives "A\t\tB\n".
      for( int i=0; i<divedata.length; i+=3 )
      {
        if( divedata[i] != null ) buf.append(divedata[i]);
        buf.append( '\t' );
        if( divedata[i+1] != null ) buf.append(divedata[i+1]);
        buf.append( '\t' );
        if( divedata[i+2] != null ) buf.append(divedata[i+2]);
        buf.append( '\n' );
      }  
      return buf.toString();
    }
    else throw new UnsupportedFlavorException(f);

    
  }

}
