/*
 * Shows the competition schedule in a four-column table with New and Delete buttons, and below it
 * a form for the selected entry's start, end, title, description and a duration summary. The panel
 * is the table's select listener: its actionPerformed runs updateSelection, which copies the
 * chosen entry into curSched and into the form. The form listeners then write edits for curSched
 * through the competition controller and commit them. When events or the schedule change, the
 * table model is reloaded from the controller and the previous entry is selected again if it is
 * still in the list.
 */
package raltavio.gui;

import raltavio.raltavio.EventDuration;
import raltavio.raltavio.ScheduleEntry;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.EventGroup;
import raltavio.swing.Button;
import raltavio.swing.DateTimeField;
import raltavio.swing.Table;
import raltavio.swing.TableLayout;
import raltavio.swing.TextField;
import raltavio.swing.WidthManager;
import raltavio.ui.event.CompetitionDataEvent;
import raltavio.ui.event.EventsChangedEvent;
import raltavio.ui.event.ScheduleChangedEvent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;

public class SchedulePanel extends JPanel implements CloseablePane, CompChangeListener, ActionListener,
    PrintSettingsSource
{
  private final PanelHost host;
  private final CompetitionGUICtrl comp;
  private final SchedTableModel schedule;
  private final Table schedDisp;
  private final NewAction newAction = new NewAction();
  private final DelAction delAction = new DelAction();
  private final DateTimeField startField;
  private final DateTimeField endField;
  private final TextField titleField;
  private final TextField descrField;
  private final TextField durField;
  /**
   * Entry the form currently shows; the form listeners and Delete act on it, not on the table row,
   * which may already point elsewhere.
   */
  private ScheduleEntry curSched;
  
  SchedulePanel(PanelHost host, CompetitionGUICtrl comp)
  {
    this.host = host;
    this.comp = comp;
    
    RaltavioGUI dcgui = comp.getDCGUI();
    
    setBorder(new TitledBorder(RaltavioGUI.getString("sched.title")));
    // Two rows: the table with its buttons on top, and the entry form below.
    TableLayout layout = new TableLayout(this, 2, 1);
    TableLayout.Group topGroup = layout.addGroup(layout.newGroup(1, 2), 0, 0);
    
    schedule = new SchedTableModel(comp.getCompetitionCtrl().getSchedule(),
      comp.getCompetitionCtrl().getDateTimeFormat(DateFormat.SHORT));
    // The click listener opens the editor of the clicked row's entity, while the select listener
    // (this panel) only refreshes the form.
    schedDisp = new Table(schedule, new TableClickListener());
    schedDisp.setSelectListener(this);
    schedDisp.setColWidth(0, "31.10.1980 21:00", false);
    schedDisp.setColWidth(1, "31.10.1980 21:00", false);
    schedDisp.setColWidth(2, "1234,56 ...", false);
    schedDisp.setColWidth(3, "Xyzzy Foo Xyzzy Foo Xyzzy Foo Xyzzy Foo Xyzzy Foo");
    topGroup.addComponent(schedDisp.createScrollPane(15), 0, 0);
    
    TableLayout.Group butGroup = topGroup.addGroup(layout.newGroup(2, 1), 0, 1);
    Button newBut = (Button)butGroup.addComponent(new Button(newAction), 0, 0);
    Button delBut = (Button)butGroup.addComponent(new Button(delAction), 1, 0);
    WidthManager.layoutPreferredWidth(new JComponent[] {newBut, delBut});
    
    // Nothing is selected yet, so Delete and every form field start disabled.
    delAction.setEnabled(false);
    
    TableLayout.Group dataGroup = layout.addGroup(layout.newGroup(5, 2), 1, 0);
    startField = (DateTimeField)dataGroup.addComponent(new DateTimeField("sched.start", new Date(),
      new StartListener(), dcgui.getFormatLocale()), 0, 1);
    dataGroup.addComponent(new Label(startField), 0, 0);
    startField.setEnabled(false);
    
    endField = (DateTimeField)dataGroup.addComponent(new DateTimeField("sched.end", new Date(),
      new EndListener(), dcgui.getFormatLocale()), 1, 1);
    dataGroup.addComponent(new Label(endField), 1, 0);
    endField.setEnabled(false);

    titleField = (TextField)dataGroup.addComponent(
        new TextField("sched.title", null, 30, 100, new TitleListener()), 2, 1);
    dataGroup.addComponent(new Label(titleField), 2, 0);
    titleField.setEnabled(false);

    descrField = (TextField)dataGroup.addComponent(
        new TextField("sched.descr", null, 30, 100, new DescrListener()), 3, 1);
    dataGroup.addComponent(new Label(descrField), 3, 0);
    descrField.setEnabled(false);

    // This field gets no listener, and updateSelection never enables it, so it only displays the
    // duration summary.
    durField = (TextField)dataGroup.addComponent(
        new TextField("sched.duration", null, 30, 0, null), 4, 1);
    dataGroup.addComponent(new Label(durField), 4, 0);
    durField.setEnabled(false);
    
    // Both registrations are undone in closePane; otherwise the controller would keep notifying a
    // closed panel.
    comp.addCompChangeListener(EventsChangedEvent.class, this);
    comp.addCompChangeListener(ScheduleChangedEvent.class, this);
  }
  
  @Override
  public boolean closePane()
  {
    comp.removeCompChangeListener(EventsChangedEvent.class, this);
    comp.removeCompChangeListener(ScheduleChangedEvent.class, this);
    return true;
  }
  
  public String getTitle()
  {
    return RaltavioGUI.getString("sched.title");
  }
  
  private void updateSchedule()
  {
    // The entry is saved before reloading because replacing the model's data and clearing the
    // selection can run updateSelection, which overwrites curSched.
    ScheduleEntry cur = curSched;
    
    schedule.setSchedule(comp.getCompetitionCtrl().getSchedule());
    
    // indexOf finds the entry in the new list by equals; -1 means it is gone, and updateSelection
    // then empties the form.
    int curRow = schedule.schedule.indexOf(cur);
    
    schedDisp.clearSelection();
    if(curRow != -1)
      schedDisp.addRowSelectionInterval(curRow, curRow);
    
    updateSelection();
  }
  
  public void compChanged(CompetitionDataEvent ev)
  {
    // Both kinds of change lead to the same full reload.
    if(ev instanceof EventsChangedEvent) {
      updateSchedule();
    } else if(ev instanceof ScheduleChangedEvent) {
      updateSchedule();
    }
  }
  
  private ScheduleEntry getSelectedSchedEntry()
  {
    int curRow = schedDisp.getSelectedRow();
    
    // The selected row indexes the model list directly; with no selection (-1) the result is null.
    return curRow == -1? null : schedule.schedule.get(curRow);
  }
  
  private void updateSelection()
  {
    ScheduleEntry cur = getSelectedSchedEntry();
    
    curSched = cur;
    // With no entry, every field is disabled and the text fields are emptied; the date fields keep
    // their last dates but can't be edited.
    if(cur == null) {
      startField.setEnabled(false);
      endField.setEnabled(false);
      titleField.setEnabled(false);
      titleField.setText("");
      descrField.setEnabled(false);
      descrField.setText("");
      durField.setText("");
      delAction.setEnabled(false);
    } else {
      startField.setDate(cur.getStartDate());
      startField.setEnabled(true);
      
      endField.setDate(cur.getEndDate());
      endField.setEnabled(true);
      
      titleField.setText(cur.getTitle());
      // Whether the title may be edited is decided by the entry itself.
      titleField.setEnabled(cur.isTitleEditable());
      
      descrField.setText(cur.getDescription());
      descrField.setEnabled(true);
      
      EventDuration dur = comp.getCompetitionCtrl().getDuration(cur);
      // The format depends on the event count. With nEvents 1, sched.duration2 gets divers, rounds
      // and dives; with nEvents 3, sched.duration1 gets 3 first, then the same three values. A
      // null duration shows nothing.
      if(dur == null)
        durField.setText("");
      else if(dur.nEvents == 1)
        durField.setText(
          RaltavioGUI.formatString("sched.duration2", dur.nDivers, dur.nRounds, dur.nDives));
      else
        durField.setText(
          RaltavioGUI.formatString("sched.duration1",
            dur.nEvents, dur.nDivers, dur.nRounds, dur.nDives));
      
      // Delete is offered only for entries that report themselves removable.
      delAction.setEnabled(cur.isRemovable());
    }
  }
  
  /**
   * Reselects a stored entry after queued events have run; if a reload meanwhile dropped the
   * entry, the selection and form are left as they are.
   */
  private final class ChangeSelJob implements Runnable
  {
    private final ScheduleEntry sel;
    
    ChangeSelJob(ScheduleEntry sel)
    {
      this.sel = sel;
    }
    
    public void run()
    {
      int curRow = schedule.schedule.indexOf(sel);
      if(curRow != -1) {
        schedDisp.clearSelection();
        schedDisp.addRowSelectionInterval(curRow, curRow);
        updateSelection();
      }
    }
  }
  
  public void actionPerformed(ActionEvent event)
  {
    // Without unsaved title or description text, the form switches at once. Otherwise the newly
    // selected entry is captured now and the switch is queued with invokeLater, so listener work
    // for the edited fields that is already queued still sees the old entry in curSched.
    if(!titleField.isChanged() && !descrField.isChanged()) {
      updateSelection();
    } else {
      SwingUtilities.invokeLater(new ChangeSelJob(getSelectedSchedEntry()));
    }
  }
  
  private final class TableClickListener extends AbstractAction1
  {
    protected void actionPerformed()
    {
      ScheduleEntry entry = getSelectedSchedEntry();
      
      if(entry != null) {
        // Only Event and EventGroup entities open an editor; other entities and an empty selection
        // do nothing.
        if(entry.entity instanceof Event) {
          comp.openEventEditor((Event)entry.entity);
        } else if(entry.entity instanceof EventGroup) {
          comp.openEventGroupEditor((EventGroup)entry.entity);
        }
      }
    }
  }
  
  private final class StartListener extends AbstractAction1
  {
    protected void actionPerformed()
    {
      // Once the competition is destroyed, edits are dropped and never reach its controller.
      if(comp.isDestroyed())
        return;
      
      ScheduleEntry cur = curSched;
      if(cur != null) {
        Date date = startField.getDate();
        comp.getCompetitionCtrl().setScheduleStartDate(cur, date);
        
        // Keeps the end from falling before the start. For an entry 10:00–11:00 with a new start
        // of 12:00, the end moves to 12:00 too, and both changes go into one commit.
        if(cur.getEndDate().before(date))
          comp.getCompetitionCtrl().setScheduleEndDate(cur, date);
        
        comp.getCompetitionCtrl().commit();
      }
    }
  }
  
  private final class EndListener extends AbstractAction1
  {
    protected void actionPerformed()
    {
      if(comp.isDestroyed())
        return;
      
      ScheduleEntry cur = curSched;
      if(cur != null) {
        Date date = endField.getDate();
        comp.getCompetitionCtrl().setScheduleEndDate(cur, date);
        
        // Mirror of the start rule: with start 10:00 and a new end of 9:00, the start moves to
        // 9:00.
        if(cur.getStartDate().after(date))
          comp.getCompetitionCtrl().setScheduleStartDate(cur, date);
        
        comp.getCompetitionCtrl().commit();
      }
    }
  }
  
  private final class TitleListener extends AbstractAction1
  {
    protected void actionPerformed()
    {
      if(comp.isDestroyed())
        return;
      
      ScheduleEntry cur = curSched;
      if(cur != null) {
        // The whole field text replaces the stored title, and the change is committed at once.
        comp.getCompetitionCtrl().setScheduleTitle(cur, titleField.getText());
        comp.getCompetitionCtrl().commit();
      }
    }
  }
  
  private final class DescrListener extends AbstractAction1
  {
    protected void actionPerformed()
    {
      if(comp.isDestroyed())
        return;
      
      ScheduleEntry cur = curSched;
      if(cur != null) {
        comp.getCompetitionCtrl().setScheduleDescription(cur, descrField.getText());
        comp.getCompetitionCtrl().commit();
      }
    }
  }
  
  private final class NewAction extends AbstractAction
  {
    NewAction()
    {
      super("sched.new");
    }
    
    protected void actionPerformed()
    {
      if(comp.isDestroyed())
        return;
      
      // The controller creates the entry, and the model is reloaded right away so that the new row
      // can be selected before the commit.
      ScheduleEntry sched = comp.getCompetitionCtrl().newScheduleEntry();
      
      schedule.setSchedule(comp.getCompetitionCtrl().getSchedule());
      
      int curRow = schedule.schedule.indexOf(sched);
      
      schedDisp.clearSelection();
      if(curRow != -1)
        schedDisp.addRowSelectionInterval(curRow, curRow);
      
      comp.getCompetitionCtrl().commit();
    }
  }
  
  private final class DelAction extends AbstractAction
  {
    DelAction()
    {
      super("sched.del");
    }
    
    protected void actionPerformed()
    {
      if(comp.isDestroyed())
        return;
      
      // Deletes the entry the form shows, which can differ from the highlighted row while a
      // ChangeSelJob is still queued.
      ScheduleEntry cur = curSched;
      if(cur != null) {
        comp.getCompetitionCtrl().remove(cur);
        comp.getCompetitionCtrl().commit();
      }
    }
  }
  
  private final class SchedTableModel extends AbstractTableModel
  {
    /**
     * Not private, so the panel can map table rows to entries; setSchedule replaces the whole
     * list.
     */
    List<ScheduleEntry> schedule;
    
    private final DateFormat fmt;
    
    SchedTableModel(List<ScheduleEntry> schedule, DateFormat fmt)
    {
      this.schedule = schedule;
      this.fmt = fmt;
    }
    
    /**
     * Signals that every row may have changed, which in a JTable also resets the selection.
     */
    void setSchedule(List<ScheduleEntry> schedule)
    {
      this.schedule = schedule;
      fireTableDataChanged();
    }
    
    public int getColumnCount()
    {
      return 4;
    }
    
    public int getRowCount()
    {
      return schedule.size();
    }
    
    @Override
    public String getColumnName(int col)
    {
      switch(col) {
        case 0: return RaltavioGUI.getString("sched.start.label");
        case 1: return RaltavioGUI.getString("sched.end.label");
        case 2: return RaltavioGUI.getString("sched.evno.label");
        case 3: return RaltavioGUI.getString("sched.title.label");
        default: return "";
      }
    }
    
    public Object getValueAt(int row, int col)
    {
      ScheduleEntry entry = schedule.get(row);
      switch(col) {
        // Dates use the controller's short date-time format, passed in at construction.
        case 0: return fmt.format(entry.getStartDate());
        case 1: return fmt.format(entry.getEndDate());
        // The event-number column is filled only for Event entities; groups and other entries show
        // an empty string.
        case 2: return entry.entity instanceof Event? ((Event)entry.entity).getNumber() : "";
        case 3: return entry.getTitle();
        default: return "";      
      }
    }
  }

  @Override
  public Object getPrtSource()
  {
    return null;
  }

  @Override
  public String getPrtReport()
  {
    // Returns a fully qualified class name as this panel's report.
    return "raltavio.report.ScheduleReport";
  }
}
