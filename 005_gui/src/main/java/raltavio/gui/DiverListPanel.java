/*
 * Shows the divers of one event in a sortable three-column table, under a label with the event
 * name. It registers with the competition controller for event deletions, event changes and
 * diver-list changes. Each callback first checks the event's primary key and then closes the pane,
 * retitles it, or reloads the divers. closePane removes the same three listeners, so the host has
 * to call it when it drops the panel. The default sort switches between start position and name
 * whenever a start list appears or disappears.
 */
package raltavio.gui;

import raltavio.raltavio.DiverCtrl;
import raltavio.raltavio.EventCtrl;
import raltavio.raltavio.NameFormat;
import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.Event;
import raltavio.swing.Label;
import raltavio.swing.Table;
import raltavio.swing.TableLayout;
import raltavio.ui.event.CompetitionDataEvent;
import raltavio.ui.event.DiversChangedEvent;
import raltavio.ui.event.EntityChangedEvent;
import raltavio.ui.event.EntityDeletedEvent;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

public class DiverListPanel
  extends JPanel
  implements CloseablePane, EntityDeleteListener, CompChangeListener,ActionListener,EntityChangeListener
{
  /**
   * Told when this panel closes itself or its title changes.
   */
  private final PanelHost host;
  private final CompetitionGUICtrl comp; 
  private final EventCtrl ec;
  /**
   * Replaced on each change notice so the title shows the latest data; identity is always checked
   * by primary key.
   */
  private Event event;
  private final DiversTableModel tableModel;
  private final Table table;
  private final Label eventLabel;
  /**
   * True when the first diver has a nonzero position; kept so the sort keys change only when this
   * flips.
   */
  private boolean hasStartList;
  
  public DiverListPanel( PanelHost host, CompetitionGUICtrl comp, Event event )
  {
    this.host = host;
    this.comp = comp;
    this.ec = comp.getEventCtrl();
    this.event = event;
    
    TableLayout layout = new TableLayout( this, 2, 1 );
    layout.getRootGroup().setContainerGaps( true );
    
    // Zero keeps the default fonts for the label and the table.
    final int fontSize = RaltavioGUI.getIntProp("results.window.font_size", 0);
    
    eventLabel = (Label) layout.addComponent( new Label(ec.getEventName(event)), 0, 0 );
    if( fontSize != 0 )
    {
      Font dispFont = eventLabel.getFont();
      // Keeps the current style and changes only the size.
      dispFont = dispFont.deriveFont( dispFont.getStyle(), fontSize );
      eventLabel.changeFont(dispFont);
    }
      
    // Starts empty; updateDivers at the end of the constructor fills it once the table and sorter
    // exist.
    List<Diver> noDivers = Collections.emptyList();
    tableModel = new DiversTableModel(comp,event,noDivers);
    table = new Table(tableModel,this);
    if( fontSize != 0 )
    {
      Font dispFont = table.getFont();
      dispFont = dispFont.deriveFont(dispFont.getStyle(),fontSize); 
      table.setFont(dispFont);
    }
    
    // The sorter starts with no sort keys, and because hasStartList starts false, the first load
    // sets keys only if a start list exists.
    table.setRowSorter( new TableRowSorter<DiversTableModel>(tableModel) );
    // Column widths are sized to fit sample text.
    table.setColWidth(0,"000",true);
    table.setColAlignment(0,11);
    table.setColWidth(1,"Anna Esimerkki Anna Esimerkki Anna Esimerkki",true);
    table.setColWidth(2,"TEAMTEAMTEAM",true);
    
    layout.addComponent( table.createScrollPane(16), 1, 0 );

    // These three registrations are removed again in closePane.
    comp.addEntityDeleteListener( Event.class, this );
    comp.addEntityChangeListener( Event.class, this );
    comp.addCompChangeListener( DiversChangedEvent.class, this );
    
    updateDivers();
  }

  public boolean isEvent( Event event )
  {
    // Compares primary keys, so a fresh copy of the same event matches.
    return event.getPk().equals( this.event.getPk() );
  }
  
  public Event getEvent()
  {
    return event;
  }
  
  @Override
  public boolean closePane()
  { 
    // Always returns true, so closing is never refused.
    comp.removeEntityDeleteListener(Event.class, this);
    comp.removeCompChangeListener(DiversChangedEvent.class,this);
    comp.removeEntityChangeListener(Event.class,this);
    return true;
  }

  public String getTitle()
  {
    return ec.getEventName(event);
  }
  
  @Override
  public void entityDeleted( EntityDeletedEvent del )
  {
    Event delEvent = (Event) del.getSubject();
    if( isEvent( delEvent ) ) 
    {
      // Listeners are removed before the host is told, so no later notices reach this panel.
      closePane();
      host.panelClosed( this );
    }
  }
  
  @Override
  public void entityChanged( EntityChangedEvent chg )
  {
    Event chgEvent = (Event) chg.getSubject();
    if( isEvent( chgEvent ) ) 
    {
      // Keeps the newer copy so later name lookups use the changed data.
      event = chgEvent;
      String title = getTitle();
      host.updatePanelTitle( this, title );
      eventLabel.setText( title );
    }
  }
  
  @Override
  public void compChanged( CompetitionDataEvent ev )
  {
    // Only diver changes are registered for, and the type check guards the cast.
    if( ev instanceof DiversChangedEvent )
    {
      Event chgEvent = ((DiversChangedEvent)ev).getSubject();
      if( isEvent( chgEvent ) )
      {
        updateDivers();
      }
    }
  }
  
  
  /**
   * Reloads the event's divers and, only when a start list appears or disappears, resets the sort:
   * by position (column 0) with a start list, by name (column 1) without. E.g. drawing a start
   * order turns the first diver's position from 0 to 1, flips hasStartList to true and sorts by #.
   * A sort the user picked survives reloads that don't flip the flag.
   */
  private void updateDivers()
  {
    boolean oldHasStartList = hasStartList;
    List<Diver> divers = ec.getDivers( event );
    tableModel.setDivers(divers);
    if( divers.isEmpty() )
    {
      hasStartList = false;
    } else {
      // Only the first diver is checked, and position 0 means no start position.
      hasStartList = divers.get(0).getPosition() != 0;
    }
    if( oldHasStartList != hasStartList )
    {
      // Change sort order when startlist is added or removed
      @SuppressWarnings("unchecked")
      TableRowSorter<DiversTableModel> sorter = (TableRowSorter<DiversTableModel>)table.getRowSorter();
      final List<? extends RowSorter.SortKey> sort;
      if( hasStartList )
      {
        sort = Collections.singletonList( new RowSorter.SortKey(0,SortOrder.ASCENDING) ); 
      } else {
        sort = Collections.singletonList( new RowSorter.SortKey(1,SortOrder.ASCENDING) );
      }
      sorter.setSortKeys( sort );
    }
  }

  @Override
  public void actionPerformed( ActionEvent event )
  {
    
  }
  
  /**
   * Table model over its own list of divers: column 0 is the start position, 1 the formatted name,
   * 2 the team with nationality.
   */
  private final static class DiversTableModel
    extends AbstractTableModel
  {
    private final List<Diver> divers = new ArrayList<Diver>();
    private final CompetitionGUICtrl comp;
    private final EventCtrl ec;
    private final DiverCtrl dc;
    private final Event event;
    private final NameFormat nameFmt;
    
    DiversTableModel( CompetitionGUICtrl comp, Event event, List<Diver> divers )
    {
      this.comp = comp;
      this.ec = comp.getEventCtrl();
      this.dc = comp.getDiverCtrl();
      this.event = event;
      this.divers.addAll(divers);
      // Built from the competition's name format, with names limited to 48 characters.
      this.nameFmt = new NameFormat( comp.getNameFormat() );
      nameFmt.setMaxLength(48);
    }
    
    void setDivers( List<Diver> divers )
    {
      // Copies the entries of the given list rather than keeping it, then tells the table that all
      // rows changed.
      this.divers.clear();
      this.divers.addAll(divers);
      fireTableDataChanged();
    }
    
    @Override
    public int getColumnCount()
    {
      return 3;
    }

    @Override
    public Class<?> getColumnClass( int col )
    {
      // Integer lets the sorter order positions by number rather than as text.
      if( col == 0 ) return Integer.class; 
      else return String.class;
    }
    
    @Override
    public String getColumnName( int col )
    {
      if( col == 0 ) return "#";
      else if( col == 1 ) return comp.getString("diverprops.diver.label");
      else if( col == 2 ) return comp.getString("ptcpnprops.team.label");
      else throw new IllegalArgumentException( String.valueOf(col) );
    }

    @Override
    public int getRowCount()
    {
      return divers.size();
    }

    @Override
    public Object getValueAt( int row, int col )
    {
      Diver diver = divers.get(row);
      if( col == 0 )
      {
        int pos = diver.getPosition();
        // Position 0 means no start position, and null shows an empty cell.
        if( pos == 0 ) return null;
        else return pos;
      } else if( col == 1 )
      {
        return dc.getName( diver, nameFmt );
      } else if( col == 2 )
      {
        // Team name, with the nationality short name added after a comma when there is one; e.g.
        // team T and nationality N give "T, N". With no team the cell is empty, even if a
        // nationality exists.
        String t = dc.getTeamName( diver, 0, true );
        if( t != null )
        {
          String n = dc.getNationalityShortName( diver );
          if( n != null ) return t+", "+n;
          else return t;
        }
        else return null;
      } else throw new IllegalArgumentException( "column "+col );
    }

 
  }

}
