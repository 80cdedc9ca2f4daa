/*
 * Edits one event group: its name, its member events and their order, and offers pane actions to
 * delete the group or copy judges. Every edit goes through EventCtrl and is followed by a commit;
 * the member list itself is only reloaded in updateEvents, which runs when an EventsChangedEvent
 * arrives. store and duplicateJudges can hand back a new group instance, which then replaces the
 * group field so later actions use it. Listeners are registered in the constructor and removed in
 * closePane, and deletion of this group closes the panel.
 */
package raltavio.gui;

import raltavio.raltavio.EventCtrl;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.EventGroup;
import raltavio.swing.Button;
import raltavio.swing.ListComponent;
import raltavio.swing.OpenPopupButton;
import raltavio.swing.PopupPaneFactory;
import raltavio.swing.TableLayout;
import raltavio.swing.TextField;
import raltavio.swing.WidthManager;
import raltavio.ui.event.CompetitionDataEvent;
import raltavio.ui.event.EntityDeletedEvent;
import raltavio.ui.event.EventsChangedEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

public class EventGroupProps extends JPanel implements CloseablePane,
		EntityDeleteListener, ActionHostPane, CompChangeListener,
		PrintSettingsSource {
	private final PanelHost host;
	private final CompetitionGUICtrl comp;
	private final EventCtrl ec;
	private EventGroup group;
	private final List<Action> paneActions;
	private final ListComponent eventList;

	EventGroupProps(PanelHost host, CompetitionGUICtrl comp, EventGroup group) {
		this.host = host;
		this.comp = comp;
		ec = comp.getEventCtrl();
		this.group = group;
		TableLayout layout1 = new TableLayout(this, 1, 1);
		JPanel propsPanel = new JPanel();
		propsPanel.setAlignmentX(0);
		propsPanel.setAlignmentY(0);
		propsPanel.setBorder(new TitledBorder(RaltavioGUI
				.getString("groupprops.label")));
		layout1.addComponent(propsPanel, 0, 0);
		TableLayout layout = new TableLayout(propsPanel, 3, 2);
		// The name label and field share one row across both columns above the list and buttons.
		TableLayout.Group topgrp = layout.addGroup(layout.newGroup(1, 2), 0, 0);
		TextField nameField = new TextField("groupprops.name", group.getName(),
				30, 100, new NameListener());
		topgrp.addComponent(nameField, 0, 1);
		topgrp.addComponent(new Label(nameField), 0, 0);
		eventList = new ListComponent(ec.getEvents(group), 30,
				new EventListener());
		eventList.setListCellFormat(new EventNameFormat(ec));
		eventList.setName("groupprops.events");
		eventList.setReorderable(new SetOrderHandler());
		JScrollPane eventListSP = (JScrollPane) layout.addComponent(eventList
				.createScrollPane(20), 2, 0);
		// Capping the maximum size at the preferred size keeps the list from stretching to fill
		// the panel.
		eventListSP.setMaximumSize(eventListSP.getPreferredSize());
		layout.addComponent(new Label(eventList), 1, 0);
		WidthManager.layoutMaximumWidth(layout.getRootGroup(), 0);
		TableLayout.Group butgrp = layout.addGroup(layout.newGroup(2, 1), 2, 1);
		butgrp.addComponent(new OpenPopupButton(RaltavioGUI
				.getString("groupprops.add"), new AddEventPopupFactory(),
				4), 0, 0);
		butgrp.addComponent(new Button(new RemoveEventAction()), 1, 0);
		WidthManager.layoutMaximumWidth(butgrp, 0);
		// Exposed to the host through getPaneActions.
		paneActions = new ArrayList<>(2);
		paneActions.add(new DeleteEventGroupAction(comp, group));
		paneActions.add(new SetJudgesAction());
		comp.addEntityDeleteListener(EventGroup.class, this);
		comp.addCompChangeListener(EventsChangedEvent.class, this);
	}

	/**
	 * Compares primary keys, not identity, because group is replaced by fresh instances after
	 * store or duplicateJudges.
	 */
	public boolean isGroup(EventGroup group) {
		return this.group.getPk().equals(group.getPk());
	}

	public EventGroup getGroup() {
		return group;
	}

	@Override
	public boolean closePane() {
		comp.removeEntityDeleteListener(EventGroup.class, this);
		comp.removeCompChangeListener(EventsChangedEvent.class, this);
		return true;
	}

	/**
	 * A group with no name gets the localized unnamed label as its panel title.
	 */
	public String getTitle() {
		String name = group.getName();
		if (name == null) {
			name = RaltavioGUI.getString("label.unnamed");
		}
		return name;
	}

	@Override
	public void entityDeleted(EntityDeletedEvent ev) {
		// Deletions of other groups are ignored; only a primary-key match closes the panel and
		// notifies the host.
		EventGroup delg = (EventGroup) ev.getSubject();
		if (isGroup(delg)) {
			closePane();
			host.panelClosed(this);
		}
	}

	@Override
	public void compChanged(CompetitionDataEvent ev) {
		if (ev instanceof EventsChangedEvent) {
			updateEvents();
		}
	}

	@SuppressWarnings("SameReturnValue")
	@Override
	public String getPrtReport() {
		return null;
	}

	@Override
	public List<Action> getPaneActions() {
		return paneActions;
	}

	private void updateEvents() {
		eventList.setList(ec.getEvents(group));
	}

	/**
	 * Reloads the group by key before renaming so the change applies to the stored copy; a
	 * destroyed competition or a group that no longer exists stops here. The instance returned by
	 * store becomes group and the host title is refreshed; a null result keeps the old instance.
	 */
	private final class NameListener extends AbstractAction1 {
		@Override
		protected void internalActionPerformed(Object source) {
			if (comp.isDestroyed()) {
				return;
			}
			EventGroup g = ec.getEventGroup(group.getPk());
			if (g == null) {
				return;
			}
			g.setName(((TextField) source).getText());
			g = ec.store(g);
			comp.getCompetitionCtrl().commit();
			if (g != null) {
				group = g;
				host.updatePanelTitle(EventGroupProps.this, getTitle());
			}
		}
	}

	private final class EventListener extends AbstractAction1 {
		@Override
		protected void actionPerformed() {
			Event event = (Event) eventList.getSelectedValue();
			if (event != null) {
				comp.openEventEditor(event);
			}
		}
	}

	/**
	 * Builds a popup offering only events for which isInGroup is false, and the same object
	 * receives the popup's action to add the chosen event.
	 */
	private final class AddEventPopupFactory extends AbstractAction1
			implements PopupPaneFactory {
		@Override
		public EventSelectPopup createPopupPane() {
			List<Event> events = comp.getCompetitionCtrl().getEvents();
			for (Iterator<Event> i = events.iterator(); i.hasNext();) {
				Event event = i.next();
				if (ec.isInGroup(event)) {
					i.remove();
				}
			}
			EventSelectPopup popup = new EventSelectPopup(comp, events, null);
			popup.addActionListener(this);
			return popup;
		}

		@Override
		protected void internalActionPerformed(Object source) {
			if (comp.isDestroyed()) {
				return;
			}
			// The popup closes before the add, even when nothing was chosen.
			Event event = ((EventSelectPopup) source).getValue();
			((EventSelectPopup) source).closePopup();
			if (event != null) {
				ec.addEvent(group, event);
				comp.getCompetitionCtrl().commit();
			}
		}
	}

	private final class RemoveEventAction extends AbstractAction1 {
		RemoveEventAction() {
			initAction("groupprops.remove");
		}

		@Override
		protected void actionPerformed() {
			if (comp.isDestroyed()) {
				return;
			}
			// Nothing happens without a selection; the removal is committed straight away.
			Event event = (Event) eventList.getSelectedValue();
			if (event != null) {
				ec.removeEvent(group, event);
				comp.getCompetitionCtrl().commit();
			}
		}
	}

	/**
	 * duplicateJudges may return a new group instance, which replaces the field; null keeps the
	 * old one. The commit runs in both cases.
	 */
	private final class SetJudgesAction extends AbstractAction {
		@Override
		protected void actionPerformed() {
			if (comp.isDestroyed()) {
				return;
			}
			EventGroup grp = comp.getEventCtrl().duplicateJudges(group);
			comp.getCompetitionCtrl().commit();
			if (grp != null) {
				group = grp;
			}
		}
	}

	/**
	 * Rebuilds the whole order by walking the current list, inserting the moved event at newIndex
	 * and skipping it at its old place; newIndex -1 appends it at the end. Example: [A,B,C] with C
	 * moved to 0 gives C then A at i=0, B at i=1, C skipped at i=2, so [C,A,B].
	 */
	private final class SetOrderHandler extends AbstractListOrderHandler {
		@Override
		protected void actionPerformed() {
			int newIndex = orderEvent.getNewIndex();
			Object data = orderEvent.getData();
			List events = eventList.getList();
			List<Event> order = new ArrayList<>(events.size());
			int i = 0;
			for (Object evento : events) {
				if (i == newIndex) {
					order.add((Event) data);
				}
				if (evento != data) {
					Event event = (Event) evento;
					order.add(event);
				}
				i++;
			}
			if (newIndex == -1) {
				order.add((Event) data);
			}
			ec.setEventOrder(group, order);
			comp.commit();
		}
	}

	/**
	 * The print source is the current group instance, which may have been replaced since
	 * construction.
	 */
	@Override
	public EventGroup getPrtSource() {
		return group;
	}
}
