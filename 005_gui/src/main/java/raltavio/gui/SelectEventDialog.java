/*
 * A dialog that lists the competition's events sorted by name and lets the user pick one. OK stays
 * disabled until a row is selected. Approval, including the list's own action, stores the selected
 * event and closes the dialog. getEvent shows the dialog and then returns the stored event, which
 * stays null unless a selection was approved.
 */
package raltavio.gui;

import raltavio.raltavio.CompetitionCtrl;
import raltavio.raltavio.EventCtrl;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.cmp.EventNameCmp;
import raltavio.swing.ListComponent;
import raltavio.swing.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;

public class SelectEventDialog extends Dialog implements ActionListener
{
  private ListComponent list;
  private Event event;

  SelectEventDialog(CompetitionCtrl comp, String titleKey)
  {
    super(titleKey);
    EventCtrl ec = comp.getEventCtrl();

    TableLayout layout = new TableLayout(getContentPane(), 2, 1);

    List<Event> events = comp.getEvents();
    // Sorts, in place, the list that getEvents returned.
    Collections.sort(events, new EventNameCmp(ec));

    list = new ListComponent(events, 30, this);
    list.setSelectAction(new SelAction());
    list.setListCellFormat(new EventNameFormat(ec));
    layout.addComponent(list.createScrollPane(20), 0, 0);

    createOkCancel(layout, layout.getRootGroup(), 1, 0, "ok", "cancel");
    setOkEnabled(false);

    pack();
    setLocationRelativeTo(null);
  }

  public Event getEvent()
  {
    setVisible(true);
    return event;
  }

  protected void dialogApproved()
  {
    // An approval with nothing selected leaves the dialog open.
    event = (Event) list.getSelectedValue();
    if (event != null)
      dispose();
  }

  public void actionPerformed(ActionEvent event)
  {
    dialogApproved();
  }

  private final class SelAction implements ActionListener
  {
    public void actionPerformed(ActionEvent event)
    {
      setOkEnabled(list.getSelectedValue() != null);
    }
  }
}
