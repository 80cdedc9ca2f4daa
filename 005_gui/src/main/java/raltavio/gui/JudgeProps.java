/*
 * Shows an editing panel for one judge inside a PanelHost: fields for the last and first name, a
 * team selector, and a list of the events the judge is assigned to, sorted by event name. Every
 * edit reloads the judge by primary key, changes it, stores it, commits the competition and
 * refreshes the host's title. The constructor registers for judge deletion and for team, event and
 * judge-assignment changes, and closePane removes those registrations. Deleting this judge closes
 * the panel through the host.
 */
package raltavio.gui;

import raltavio.raltavio.AssignedJudge;
import raltavio.raltavio.EventCtrl;
import raltavio.raltavio.JudgeCtrl;
import raltavio.raltavio.data.Judge;
import raltavio.raltavio.data.Team;
import raltavio.swing.GaplessLayoutStyle;
import raltavio.swing.ListCellFormat;
import raltavio.swing.ListComponent;
import raltavio.swing.PopupPaneFactory;
import raltavio.swing.TableLayout;
import raltavio.swing.TextField;
import raltavio.swing.ValuePopupButton;
import raltavio.swing.WidthManager;
import raltavio.ui.event.CompetitionDataEvent;
import raltavio.ui.event.EntityDeletedEvent;
import raltavio.ui.event.EventsChangedEvent;
import raltavio.ui.event.JudgeAssignsChangedEvent;
import raltavio.ui.event.TeamsChangedEvent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

/** The UI to change the properties of a judge.
 */
@SuppressWarnings("serial")
public class JudgeProps extends JPanel implements CloseablePane, EntityDeleteListener, ActionHostPane, CompChangeListener
{
	private final PanelHost host;
    private final CompetitionGUICtrl comp;
    /**
     * Not final because each edit replaces it with the stored judge, so later edits and the title
     * use the newest version.
     */
    private Judge judge;
    private final JudgeCtrl jc;
    private final EventCtrl ec;
    private final ValuePopupButton teamSel;
    private final ListComponent eventsList;

    JudgeProps(PanelHost host, CompetitionGUICtrl comp, Judge judge)
    {
    	this.host = host;
        this.comp = comp;
        this.judge = judge;
        jc = comp.getJudgeCtrl();
        ec = comp.getEventCtrl();
        comp.getDCGUI();
        TableLayout layout1 = new TableLayout(this, 1, 2);
        
        JPanel propsPanel = new JPanel();
        propsPanel.setAlignmentX(LEFT_ALIGNMENT);
        propsPanel.setAlignmentY(TOP_ALIGNMENT);
        propsPanel.setBorder(new TitledBorder(RaltavioGUI.getString("judgeprops.label")));
        layout1.addComponent(propsPanel, 0, 0);
        TableLayout layout = new TableLayout(propsPanel, 3, 2);
        // This field is filled from the last name and its listener writes the last name back,
        // despite the variable name.
        TextField fnameField = (TextField)layout.addComponent(new TextField("judgeprops.fname", judge.getLastName(), 30, 100, new LastNameListener()), 0, 1);
        layout.addComponent(new Label(fnameField), 0, 0);
        TextField nameField = (TextField)layout.addComponent(new TextField("judgeprops.gname", judge.getFirstName(), 30, 100, new FirstNameListener()), 1, 1);
        layout.addComponent(new Label(nameField), 1, 0);
        teamSel = (ValuePopupButton)layout.addComponent(new ValuePopupButton("judgeprops.team",
            jc.getTeam(judge), 29, new TeamSelPopupFactory(), new TeamListener(),
            new TeamNatNameFormat(comp.getTeamCtrl())), 2, 1);
        layout.addComponent(new Label(teamSel), 2, 0);
        teamSel.setClickListener(new TeamOpenListener());
        WidthManager.layoutMaximumWidth(layout.getRootGroup(), 1);
        
        JPanel eventsPanel = new JPanel();
        eventsPanel.setAlignmentX(LEFT_ALIGNMENT);
        eventsPanel.setAlignmentY(TOP_ALIGNMENT);
        eventsPanel.setBorder(new TitledBorder(RaltavioGUI.getString("judgeprops.events")));
        layout1.addComponent(eventsPanel, 0, 1);
        TableLayout eventsLayout = new TableLayout(eventsPanel, 1, 1);
        eventsLayout.setLayoutStyle(GaplessLayoutStyle.INSTANCE);
        eventsList = new ListComponent(new ArrayList<AssignedJudge>(0), 40, new EventListener());
        eventsList.setListCellFormat(new JudgeAssignNameFormat());
        JScrollPane eventsSP = (JScrollPane)eventsLayout.addComponent(eventsList.createScrollPane(20), 0, 0);
        // Caps the scroll pane at its preferred size, so the layout cannot stretch it beyond that.
        eventsSP.setMaximumSize(eventsSP.getPreferredSize());
        
        // Fills the initially empty events list before any listeners are registered.
        updateAssigns();
        
        comp.addEntityDeleteListener(Judge.class, this);
        comp.addCompChangeListener(TeamsChangedEvent.class, this);
        comp.addCompChangeListener(EventsChangedEvent.class, this);
        comp.addCompChangeListener(JudgeAssignsChangedEvent.class, this);
    }
    
    /**
     * Always agrees to close. It only detaches its listeners so the competition no longer calls
     * back into a removed panel.
     */
    public boolean closePane()
    {
        comp.removeEntityDeleteListener(Judge.class, this);        
        comp.removeCompChangeListener(TeamsChangedEvent.class, this);
        comp.removeCompChangeListener(EventsChangedEvent.class, this);
        comp.removeCompChangeListener(JudgeAssignsChangedEvent.class, this);
        return true;
    }
    
    public Judge getJudge()
    {
        return judge;
    }
    
    /**
     * Compares by primary key, because the held judge and the subject of an event can be different
     * objects for the same record.
     */
    public boolean isJudge(Judge other)
    {
        return judge.getPk().equals(other.getPk());
    }
    
    public String getTitle()
    {
        // An unnamed judge gets the localized "unnamed" label as its title instead of null.
        String name = judge.getName(comp.getNameFormat());
        if (name == null)
            return comp.getString("label.unnamed");
        else
            return name;
    }
    
    /* ----------- CompChangeListener ---------- */
    
    public void compChanged(CompetitionDataEvent event)
    {
        if (event instanceof TeamsChangedEvent)
        {
            // The selector is reset to the team the controller now reports for this judge.
            teamSel.setValue(jc.getTeam(judge));
        }
        else if (event instanceof EventsChangedEvent)
        {
            // Event names drive both the list text and the sort order, so all assignments are
            // reloaded.
            updateAssigns();
        }
        else if (event instanceof JudgeAssignsChangedEvent)
        {
            // Assignment changes for other judges are ignored.
            if (isJudge(((JudgeAssignsChangedEvent)event).getSubject()))
                updateAssigns();
        }
    }
    
    private void updateAssigns()
    {
        List<AssignedJudge> assigns = jc.getAssignments(judge);
        // Orders the list by event name in String's natural order, which is case-sensitive; for
        // example "Zeta" sorts before "alpha".
        Collections.sort(assigns, new AssignCmp());
        eventsList.setList(assigns);
    }
    
    /* ---------- Listeners ---------- */
    
    private abstract class ChangeJudgeAction implements ActionListener
    {
        abstract void change(Judge judge, Object source);
        
        public void actionPerformed(ActionEvent event)
        {
            // Edits that arrive after the competition has been destroyed are dropped.
            if (comp.isDestroyed())
                return;
            // Reloads by primary key, so the change applies to the current stored record and not
            // to a possibly outdated copy held in the field.
            Judge t = jc.getJudge(judge.getPk());
            if (t == null) // the judge no longer exists
                return;
            change(t, event.getSource());
            // The judge returned by store becomes the held judge, so the next edit and the title
            // start from what was saved.
            t = jc.store(t);
            comp.commit();
            judge = t;
			// Name edits can change the title, so the host is told after every change.
			host.updatePanelTitle(JudgeProps.this, getTitle());
        }
    }
    
    private class LastNameListener extends ChangeJudgeAction
    {
        void change(Judge judge, Object source)
        {
            String name = ((TextField)source).getText();
            if (name != null)
            {
                // Trims the text and writes it back so the field shows exactly what is stored; for
                // example "  Smith " becomes "Smith". A null text is stored unchanged.
                name = name.trim();
                ((TextField)source).setText(name);
            }
            judge.setLastName(name);
        }
    }
    
    private class FirstNameListener extends ChangeJudgeAction
    {
        void change(Judge judge, Object source)
        {
            String name = ((TextField)source).getText();
            if (name != null)
            {
                // Trimmed and written back like the last name, so the field and the stored first
                // name agree.
                name = name.trim();
                ((TextField)source).setText(name);
            }
            judge.setFirstName(name);
        }
    }
    
    /* ---------- ActionHostPane ---------- */
    
    public List<Action> getPaneActions()
    {
        // The delete action is built with the judge held at the time of this call.
        return Collections.<Action>singletonList(
            new DeleteJudgeAction(comp, judge));
    }
    
    /* ---------- EntityDeleteListener ---------- */
    
    public void entityDeleted(EntityDeletedEvent e)
    {
        Judge delJudge = (Judge)e.getSubject();
        // Only the deletion of this judge, matched by primary key, closes the panel.
        if (delJudge.getPk().equals(judge.getPk()))
        {
        	// Listeners are removed first, so the host disposes of a panel that no longer listens.
        	closePane();
            host.panelClosed(this);
        }
    }
    
    /* ---------- Helper Classes ---------- */
    
    private final class TeamSelPopupFactory implements PopupPaneFactory
    {
        public TeamSelectPopup createPopupPane()
        {
            // The popup opens preselected on the team the controller currently reports for this
            // judge.
            Team t = jc.getTeam(judge);
            return new TeamSelectPopup(comp, t, true);
        }
    }
    
    private final class TeamListener implements ActionListener
    {
        public void actionPerformed(ActionEvent event)
        {
            if (comp.isDestroyed())
                return;
            Team team = (Team)((ValuePopupButton)event.getSource()).getValue();
            // A null result from setTeam keeps the held judge; otherwise the returned judge
            // replaces it.
            Judge p = jc.setTeam(judge, team);
            comp.commit();
            if (p != null)
                judge = p;
            host.updatePanelTitle(JudgeProps.this, getTitle());
        }
    }
    
    private final class TeamOpenListener extends AbstractAction1
    {
        protected void internalActionPerformed(Object source)
        {
            Team team = (Team)((ValuePopupButton)source).getValue();
            // With no team selected there is no editor to open.
            if (team != null)
                comp.openTeamEditor(team);
        }
    }
    
    private final class JudgeAssignNameFormat implements ListCellFormat
    {        
        public String formatCell(Object cell)
        {
            AssignedJudge judge = (AssignedJudge)cell;
            if (judge == null)
                return "";
            // An event without a name is listed under the localized "unnamed" label.
            String name = judge.event.getName(ec);
            if (name == null)
                name = RaltavioGUI.getString("label.unnamed");
            // Produces the event name, a comma and the assignment's text, for example "Event name,
            // " followed by the assignment.
            return name + ", " + judge.assignment.toString();
        }
    }
    
    private final class AssignCmp implements Comparator<AssignedJudge>
    {
        public int compare(AssignedJudge a, AssignedJudge b)
        {
            return a.event.getName(ec).compareTo(b.event.getName(ec));
        }
    }
    
    private final class EventListener extends AbstractAction1
    {
        protected void actionPerformed()
        {
            // Nothing happens unless an assignment is selected.
            AssignedJudge a = (AssignedJudge)eventsList.getSelectedValue();
            if (a != null)
            {
                // Opens the editor of the selected assignment's event and then switches it to its
                // judges tab.
                EventProps event = comp.openEventEditor(a.event);
				event.activateJudgesTab();
            }
        }
    }
}
