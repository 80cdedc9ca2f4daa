/*
 * Builds an editor panel for one team: on the left a form with name, short name, an optional
 * nationality selector, comment and a compete checkbox; on the right tabs listing the team's
 * participants and judges. Each form edit goes through ChangeTeamAction, which reloads the team by
 * primary key from the team controller, applies the change, stores it, commits, then keeps the
 * stored instance and refreshes the panel title. The constructor registers this pane for team
 * deletion and for participant and judge change events, and closePane removes those registrations.
 * The delete-team, new-participant and new-judge actions are exposed to the host through
 * getPaneActions.
 */
package raltavio.gui;

import raltavio.raltavio.TeamCtrl;
import raltavio.raltavio.data.Judge;
import raltavio.raltavio.data.Participant;
import raltavio.raltavio.data.Team;
import raltavio.raltavio.data.cmp.JudgeNameCmp;
import raltavio.raltavio.data.cmp.PtcpnNameCmp;
import raltavio.swing.CheckBox;
import raltavio.swing.ListComponent;
import raltavio.swing.PopupPaneFactory;
import raltavio.swing.TableLayout;
import raltavio.swing.TextField;
import raltavio.swing.ValuePopupButton;
import raltavio.swing.WidthManager;
import raltavio.ui.event.CompetitionDataEvent;
import raltavio.ui.event.EntityDeletedEvent;
import raltavio.ui.event.JudgesChangedEvent;
import raltavio.ui.event.PtcpnsChangedEvent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.border.TitledBorder;

/**
 * Displays and edits information of a team.
 */
public class TeamProps extends JPanel implements CloseablePane, EntityDeleteListener, ActionHostPane,
                                                  CompChangeListener {
    /**
     * Receives panel title updates after edits and is told when the pane closes itself because its
     * team was deleted.
     */
    private final PanelHost host;
    private final CompetitionGUICtrl comp;
    /**
     * Not final because each successful store or nationality change replaces it with the instance
     * the controller returns.
     */
    private Team team;
    private final ListComponent ptcpnsList;
    private final ListComponent judgesList;
    /**
     * Filled once in the constructor in a fixed order: delete team, new participant, new judge.
     */
    private final List<Action> actions = new ArrayList<>(3);
    /**
     * Name at construction time, compared in closePane to decide whether the edited name should be
     * recorded as recent.
     */
    private final String origName;
    
    /**
     * Create a TeamProps.
     * @param host the host of the panel
     * @param comp the competition controller
     * @param team the team which contents are be displayed and edited
     */
    TeamProps(final PanelHost host, final CompetitionGUICtrl comp, final Team team) {
        this.host = host;
        this.comp = comp;
        this.team = team;
        comp.getDCGUI();
        final TeamCtrl tc = comp.getTeamCtrl();
        
        final TableLayout layout1 = new TableLayout(this, 1, 2);
        
        origName = team.getName();
        
        final JPanel propsPanel = new JPanel();
        propsPanel.setAlignmentX(0);
        propsPanel.setAlignmentY(0);
        propsPanel.setBorder(new TitledBorder(RaltavioGUI.getString("teamprops.basic.label")));
        layout1.addComponent(propsPanel, 0, 0);
        
        final TableLayout layout = new TableLayout(propsPanel, 2, 1);
        // Nationality teams get no nationality selector row, so the group has 3 rows (name, short
        // name, comment) instead of 4.
        final int topLines = team.isNationality() ? 3 : 4;
        final TableLayout.Group topgrp = layout.addGroup(layout.newGroup(topLines, 2), 0, 0);
        // The initial text comes from the team controller's name, which may differ from the raw
        // team name.
        final TextField nameField = (TextField)topgrp.addComponent(
                new TextField("teamprops.name", tc.getName(team), 30, 100, new NameListener()),
                0, 1);
        topgrp.addComponent(new Label(nameField), 0, 0);
        final TextField snameField = (TextField)topgrp.addComponent(
                new TextField("teamprops.short_name", team.getShortName(), 30, 12,
                              new ShortNameListener()),
                1, 1);
        topgrp.addComponent(new Label(snameField), 1, 0);
        // Only ordinary teams can pick a nationality; the popup shows countries only and includes
        // an empty choice so the nationality can be cleared.
        if (!team.isNationality()) {
            final ValuePopupButton natSel = (ValuePopupButton)topgrp.addComponent(
                    new ValuePopupButton(
                            "teamprops.nationality", tc.getParent(team), 30,
                            new NationalityPopupFactory(), new NationalityListener(),
                            new TeamNameFormat(tc)),
                    2, 1);
            // Clicking the shown parent opens that team's own editor.
            natSel.setClickListener(new TeamOpenListener());
            topgrp.addComponent(new Label(natSel), 2, 0);
        }
        // The comment row follows the selector row when there is one, so its row is 3 for ordinary
        // teams and 2 for nationalities.
        final TextField comField = (TextField)topgrp.addComponent(
                new TextField(
                        "teamprops.comment", team.getComment(), 30, 100, new CommentListener()),
                team.isNationality() ? 2 : 3, 1);
        topgrp.addComponent(new Label(comField), team.isNationality() ? 2 : 3, 0);
        WidthManager.layoutMaximumWidth(topgrp, 1);
        final CheckBox oktock = (CheckBox)layout.addComponent(
                new CheckBox(
                        comp.getString("teamprops.compete.label"), team.getOkToCompete(),
                        new OkToCListener()),
                1, 0);
        
        final JPanel tabsPanel = (JPanel)layout1.addComponent(new JPanel(), 0, 1);
        tabsPanel.setAlignmentX(0);
        tabsPanel.setAlignmentY(0);
        tabsPanel.setBorder(new TitledBorder(" "));
        final TableLayout tabsLayout = new TableLayout(tabsPanel, 1, 1);
        tabsLayout.getRootGroup().setContainerGaps(false);
        final JTabbedPane tabs = (JTabbedPane)tabsLayout.addComponent(new JTabbedPane(), 0, 0);
        
        final JPanel ptcpnsPanel = new JPanel();
        final TableLayout playout = new TableLayout(ptcpnsPanel, 1, 1);
        // Both lists start empty and are filled by updatePtcpns and updateJudges once the
        // listeners are registered.
        ptcpnsList = new ListComponent(new ArrayList<Object>(0), 30, new PtcpnOpenListener());
        ptcpnsList.setListCellFormat(new PtcpnNameFormat(comp.getNameFormat()));
        ptcpnsList.setSearchEnabled(true);
        final JScrollPane ptcpnsSP = (JScrollPane)playout.addComponent(
                ptcpnsList.createScrollPane(20), 0, 0);
        // Caps the scroll pane at its preferred size so the layout does not stretch it.
        ptcpnsSP.setMaximumSize(ptcpnsSP.getPreferredSize());
        tabs.addTab(RaltavioGUI.getString("teamprops.ptcpns"), ptcpnsPanel);
        
        final JPanel judgesPanel = new JPanel();
        final TableLayout jlayout = new TableLayout(judgesPanel, 1, 1);
        judgesList = new ListComponent(new ArrayList<Object>(0), 30, new JudgeOpenListener());
        judgesList.setListCellFormat(new JudgeNameFormat2(comp.getNameFormat()));
        judgesList.setSearchEnabled(true);
        final JScrollPane judgesSP = (JScrollPane)jlayout.addComponent(
                judgesList.createScrollPane(20), 0, 0);
        judgesSP.setMaximumSize(judgesSP.getPreferredSize());
        tabs.addTab(RaltavioGUI.getString("teamprops.judges"), judgesPanel);
        tabs.setMaximumSize(tabs.getPreferredSize());
        
        // Each registration here is paired with a removal in closePane; entityDeleted filters the
        // Team events by primary key.
        comp.addEntityDeleteListener(Team.class, this);
        comp.addCompChangeListener(PtcpnsChangedEvent.class, this);
        comp.addCompChangeListener(JudgesChangedEvent.class, this);
        
        updatePtcpns();
        updateJudges();
        
        actions.add(new DeleteTeamAction(comp, team));
        actions.add(new NewPtcpnAction());
        actions.add(new NewJudgeAction());
        
        // A nationality's name and short name are read-only here; only comment and compete flag
        // stay editable.
        if (team.isNationality()) {
            nameField.setEnabled(false);
            snameField.setEnabled(false);
        }
    }
    
    
    /**
     * Unregisters all three listeners and always returns true. A non-empty, non-null name of an
     * ordinary team that differs from origName is added to the recent team names; team is the
     * latest stored instance, so its name reflects the edits.
     */
    @Override
    public boolean closePane() {
        comp.removeEntityDeleteListener(Team.class, this);
        comp.removeCompChangeListener(PtcpnsChangedEvent.class, this);
        comp.removeCompChangeListener(JudgesChangedEvent.class, this);
        if (!team.isNationality() && (team.getName() != null) && !team.getName().equals("")
            && !team.getName().equals(origName)) {
            comp.getDCGUI().addRecentTeamName(team.getName(), team.getShortName());
        }
        return true;
    }
    
    
    /* Returns the edited/handled team. */
    public Team getTeam() {
        return team;
    }
    
    
    /**
     * Returns whether the team being edited equals the given team.
     * The PKs of the teams are used for the comparison.
     */
    public boolean isTeam(final Team other) {
        // Compares primary keys, so an older instance of the same team still matches after a store
        // replaced the held one; other must not be null.
        return team.getPk().equals(other.getPk());
    }
    
    
    /**
     * Falls back to the localized unnamed label when the controller reports no name.
     */
    public String getTitle() {
        final String name = comp.getTeamCtrl().getName(team);
        if (name == null)
            return comp.getString("label.unnamed");
        else
            return name;
    }
    
    
    /**
     * Sorts the controller's list in place with the current name format and hands it to the list
     * component through a raw cast, since the component takes a list of Object.
     */
    @SuppressWarnings("unchecked")
    private void updatePtcpns() {
        final List<Participant> ptcpns = comp.getTeamCtrl().getParticipants(team);
        Collections.sort(ptcpns, new PtcpnNameCmp(comp.getNameFormat()));
        ptcpnsList.setList((List)ptcpns);
    }
    
    
    /**
     * Same as updatePtcpns but for the team's judges, sorted with the judge name comparator.
     */
    @SuppressWarnings("unchecked")
    private void updateJudges() {
        final List<Judge> judges = comp.getTeamCtrl().getJudges(team);
        Collections.sort(judges, new JudgeNameCmp(comp.getNameFormat()));
        judgesList.setList((List)judges);
    }
    
    
    // CompChangeListener implementation
    
    @Override
    public void compChanged(final CompetitionDataEvent event) {
        // Any other event type is ignored.
        if (event instanceof PtcpnsChangedEvent) {        
            updatePtcpns();
        } else if (event instanceof JudgesChangedEvent) {
            updateJudges();
        }
    }
    
    
    /**
     * Template for form listeners: subclasses only set a field on the team passed in; this class
     * handles reloading, storing, committing and the title refresh.
     */
    private abstract class ChangeTeamAction implements ActionListener {
        
        /* Change the team. The changes are applied to 'team'. They are stored later. */
        abstract void change(final Team team, final Object eventSource);
        
        
        @Override
        public void actionPerformed(final ActionEvent event) {
            // Edits arriving after the competition is destroyed are dropped.
            if (comp.isDestroyed()) {
                return;
            }
            final TeamCtrl ctrl = comp.getCompetitionCtrl().getTeamCtrl();
            // Reloads by primary key so the change applies to the controller's current copy; if
            // the team no longer exists the edit is dropped without storing.
            Team t = ctrl.getTeam(team.getPk());
            if (t == null) {
                return;
            }
            change(t, event.getSource());
            // The stored instance returned here becomes the held team after the commit.
            t = ctrl.store(t);
            comp.commit();
            team = t;
            // Refreshed after every change because the name may have changed.
            host.updatePanelTitle(TeamProps.this, getTitle());
        }
    }
    
    
    private class NameListener extends ChangeTeamAction {
        
        @Override
        void change(final Team team, final Object eventSource) {
            // Trims and writes the trimmed text back to the field, so "  Reds " is shown and saved
            // as "Reds"; a null text stays null.
            String name = ((TextField)eventSource).getText();
            if (name != null) {
                name = name.trim();
                ((TextField)eventSource).setText(name);
            }
            team.setName(name);
        }
    }
    
    
    private class ShortNameListener extends ChangeTeamAction {
        
        @Override
        void change(final Team team, final Object eventSource) {
            // Trims and writes back the short name the same way as NameListener.
            String name = ((TextField)eventSource).getText();
            if (name != null) {
                name = name.trim();
                ((TextField)eventSource).setText(name);
            }
            team.setShortName(name);
        }
    }
    
    
    private class CommentListener extends ChangeTeamAction {
        
        @Override
        void change(final Team team, final Object eventSource) {
            // Unlike the name fields, the comment is saved untrimmed.
            team.setComment(((TextField)eventSource).getText());
        }
    }
    
    
    private class OkToCListener extends ChangeTeamAction {
        
        @Override
        void change(final Team team, final Object eventSource) {
            // Stores the checkbox's current selection as the team's permission to compete.
            team.setOkToCompete(((CheckBox)eventSource).isSelected());
        }
    }
    
    
    // ActionHostPane implementation
    
    @Override
    public List<Action> getPaneActions() {
        return actions;
    }
    
    
    @Override
    public void entityDeleted(final EntityDeletedEvent e) {
        // The cast relies on the registration for Team deletions in the constructor; a matching
        // primary key runs the closePane cleanup and then tells the host to drop the panel.
        final Team delTeam = (Team)e.getSubject();
        if (delTeam.getPk().equals(team.getPk())) {
            closePane();
            host.panelClosed(this);
        }
    }
    
    
    private final class NewPtcpnAction extends AbstractAction {
        
        NewPtcpnAction() {
            super("teamprops.add_ptcpn");
        }
        
        
        @Override
        protected void actionPerformed() {
            // The new participant belongs to this team and is committed before its editor opens.
            final Participant p = comp.getCompetitionCtrl().newPtcpn(team);
            comp.commit();
            comp.openPtcpnEditor(p);
        }
    }
    
    
    private final class NewJudgeAction extends AbstractAction {
        
        NewJudgeAction() {
            super("teamprops.add_judge");
        }
        
        
        @Override
        protected void actionPerformed() {
            // Same flow as NewPtcpnAction: create a judge for this team, commit, then open its
            // editor.
            final Judge j = comp.getCompetitionCtrl().newJudge(team);
            comp.commit();
            comp.openJudgeEditor(j);
        }
    }
    
    
    private final class PtcpnOpenListener extends AbstractAction1 {
        
        @Override
        protected void actionPerformed() {
            // With nothing selected the activation does nothing.
            final Participant p = (Participant)ptcpnsList.getSelectedValue();
            if (p != null) {
                comp.openPtcpnEditor(p);
            }
        }
    }
    
    
    private final class JudgeOpenListener extends AbstractAction1 {
        
        @Override
        protected void actionPerformed() {
            final Judge j = (Judge)judgesList.getSelectedValue();
            if (j != null) {
                comp.openJudgeEditor(j);
            }
        }
    }
    
    
    /**
     * Applies the parent chosen in the popup through the team controller and commits even if no
     * updated team comes back. On a non-null result the held team is replaced and the button is
     * reset to the parent the controller now reports, so it shows the stored state.
     */
    private final class NationalityListener extends AbstractActionListener {
        
        @Override
        protected void internalActionPerformed(final Object source) {
            if (comp.isDestroyed()) {
                return;
            }
            final TeamCtrl ctrl = comp.getTeamCtrl();
            final Team newParent = (Team)((ValuePopupButton)source).getValue();
            Team t = ctrl.setParent(team, newParent);
            comp.commit();
            if (t != null) {
                team = t;
                final Team parent = ctrl.getParent(t);
                ((ValuePopupButton)source).setValue(parent);
            }
        }
    }
    
    
    private final class TeamOpenListener extends AbstractActionListener {
        
        @Override
        protected void internalActionPerformed(final Object source) {
            // This local shadows the team field; it is the parent shown on the button, opened only
            // if one is set.
            final Team team = (Team)((ValuePopupButton)source).getValue();
            if (team != null) {
                comp.openTeamEditor(team);
            }
        }
    }
    
    
    private final class NationalityPopupFactory implements PopupPaneFactory {
        
        @Override
        public TeamSelectPopup createPopupPane() {
            // A new popup is built on each opening with the current parent preselected; a null
            // parent selects the empty entry.
            final Team t = comp.getTeamCtrl().getParent(team);
            return new TeamSelectPopup(comp, t, true, true);
        }
    }
    
}
