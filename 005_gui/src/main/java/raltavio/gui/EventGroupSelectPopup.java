/*
 * Popup for picking an event group from the competition's groups sorted by name, with a searchable
 * list and a button that creates a new group. Either an action from the list or a reported new
 * group sets selectedEvent and fires the popup's action, and getValue returns that choice.
 */
package raltavio.gui;

import raltavio.raltavio.EventCtrl;
import raltavio.raltavio.data.EventGroup;
import raltavio.raltavio.data.cmp.EventGroupNameCmp;
import raltavio.swing.Button;
import raltavio.swing.GaplessLayoutStyle;
import raltavio.swing.ListCellFormat;
import raltavio.swing.ListComponent;
import raltavio.swing.PopupPane;
import raltavio.swing.TableLayout;
import raltavio.swing.WidthManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;

public class EventGroupSelectPopup extends PopupPane implements ActionListener,
        AddListener<EventGroup> {
    /**
     * Shows the group's name, or the localized unnamed label when the name is null.
     */
    private static final class EventGroupNameFormat implements
            ListCellFormat {
        static final EventGroupNameFormat INSTANCE = new EventGroupNameFormat();

        @Override
        public Object formatCell(Object cell) {
            String name = ((EventGroup) cell).getName();
            if (name == null) {
                return RaltavioGUI.getString("label.unnamed");
            }
            return name;
        }
    }

    private final EventCtrl ec;
    private final ListComponent list;
    private EventGroup selectedEvent;

    public EventGroupSelectPopup(CompetitionGUICtrl comp, EventGroup selectedEvent) {
        ec = comp.getEventCtrl();
        TableLayout layout = new TableLayout(this, 2, 1);
        layout.setLayoutStyle(GaplessLayoutStyle.INSTANCE);
        List<EventGroup> events = comp.getCompetitionCtrl().getEventGroups();
        // The returned list is sorted in place before the list component takes it.
        Collections.sort(events, EventGroupNameCmp.INSTANCE);
        list = new ListComponent(events, 30, this);
        list.setListCellFormat(EventGroupNameFormat.INSTANCE);
        list.setSearchEnabled(true);
        layout.addComponent(list.createScrollPane(20), 0, 0);

        // A preselected group is also stored as the value, so getValue returns it before the user
        // acts; without one the value stays null.
        if (selectedEvent != null) {
            list.setSelectedValue(selectedEvent, true);
            this.selectedEvent = selectedEvent;
        }
        layout.addComponent(new Button(new NewEventGroupAction(comp, this)), 1, 0);
        WidthManager.layoutMaximumWidth(layout.getRootGroup(), 0);
    }

    @Override
    public Object getValue() {
        return selectedEvent;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Only actions from the list component change the choice; other sources are ignored.
        if (event.getSource() == list) {
            selectedEvent = (EventGroup) list.getSelectedValue();
            fireAction();
        }
    }

    @Override
    public void addPerformed(EventGroup event) {
        selectedEvent = event;
        fireAction();
    }
}
