package raltavio.gui;

import raltavio.raltavio.TeamCtrl;
import raltavio.raltavio.data.Team;
import raltavio.raltavio.data.cmp.TeamNameCmp;
import raltavio.swing.Button;
import raltavio.swing.GaplessLayoutStyle;
import raltavio.swing.ListCellFormat;
import raltavio.swing.ListComponent;
import raltavio.swing.PopupPane;
import raltavio.swing.TableLayout;
import raltavio.swing.WidthManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Popup for selecting a team.
 */
public class TeamSelectPopup extends PopupPane implements ActionListener, AddListener<Team> {
    /**
     * getValue returns null for the empty choice or when nothing has been picked.
     */
    private final TeamCtrl tc;
    private final ListComponent list;
    private Team selectedTeam;
    
    /**
     * Create a TeamSelectPopup.
     * @param cgc the competition controller
     * @param selectedTeam the team that originally is selected. May be null if no team is initially
     *                     selected.
     */
    public TeamSelectPopup(final CompetitionGUICtrl cgc, final Team selectedTeam) {
        this(cgc, selectedTeam, false, false);
    }
    
    
    /**
     * Create a TeamSelectPopup.
     * @param cgc the competition controller
     * @param selectedTeam the team that originally is selected. If null and addEmptyChoice is true,
     *                     it is interpreted as the no-team choice. If null and addEmptyChoice is
     *                     false, no team is selected initially.
     * @param addEmptyChoice if true, adds an empty entry as the first entry in the list.
     */
    public TeamSelectPopup(final CompetitionGUICtrl cgc, final Team selectedTeam,
                           final boolean addEmptyChoice) {
        this(cgc, selectedTeam, addEmptyChoice, false);
    }
    
    
    /**
     * Create a TeamSelectPopup.
     * @param cgc the competition controller
     * @param selectedTeam the team that originally is selected. If null and addEmptyChoice is true,
     *                     it is interpreted as the no-team choice. If null and addEmptyChoice is
     *                     false, no team is selected initially.
     * @param addEmptyChoice if true, adds an empty entry as the first entry in the list.
     * @param countriesOnly if true, the popup shows only countries to select from,
     *                      otherwise teams.
     */
    @SuppressWarnings("unchecked")
    public TeamSelectPopup(final CompetitionGUICtrl cgc, final Team selectedTeam,
                           final boolean addEmptyChoice,
                           final boolean countriesOnly) {
        final TableLayout layout = new TableLayout(this, 2, 1);
        layout.setLayoutStyle(GaplessLayoutStyle.INSTANCE);
        
        tc = cgc.getTeamCtrl();
        
        List<Team> teams;
        if (countriesOnly) {
            teams = cgc.getCompetitionCtrl().getCountries();
        } else {
            teams = cgc.getCompetitionCtrl().getTeams();
        }
        // Sorts the controller's list in place.
        Collections.sort(teams, new TeamNameCmp(cgc.getCompetitionCtrl()));
        
        // A null entry is prepended to stand for no team. With 5 teams the list has 6 entries, and
        // index 0 is null.
        if (addEmptyChoice) {
            final List<Team> newList = new ArrayList<Team>(teams.size() + 1);
            newList.add(null);
            newList.addAll(teams);
            teams = newList;
        }
        
        list = new ListComponent((List)teams, 30, this);
        list.setListCellFormat(new TeamNameFormat());
        list.setCellRenderer(new TeamOkListCellRenderer(list.getCellRenderer()));
        list.setSearchEnabled(true);
        layout.addComponent(list.createScrollPane(20), 0, 0);
        
        // A given team is selected and scrolled to. Without one, the empty choice is preselected
        // only if it exists.
        if (selectedTeam != null) {
            list.setSelectedValue(selectedTeam, true);
            this.selectedTeam = selectedTeam;
        } else if (addEmptyChoice) {
            list.setSelectedIndex(0);
            // selectedTeam stays null: the empty entry stands for no team.
        }
        
        
        // This popup is passed as the add listener, so a newly created team becomes the value
        // through addPerformed.
        layout.addComponent(
                new Button(new NewTeamAction(cgc, this, countriesOnly)),
                1, 0);
        WidthManager.layoutMaximumWidth(layout.getRootGroup(), 0);
    }
    
    
    @Override
    public Object getValue() {
        return selectedTeam;
    }
    
    
    // ActionListener implementation
    
    @Override
    public void actionPerformed(final ActionEvent event) {
        // Only events from the list change the selection.
        if (event.getSource() == list) {
            selectedTeam = (Team)list.getSelectedValue();
            fireAction();
        }
    }
    
    
    // AddListener implementation
    @Override
    public void addPerformed(final Team team) {
        // A team created from the popup is taken as the chosen value at once.
        selectedTeam = team;
        fireAction();
    }
    
    
    private final class TeamNameFormat implements ListCellFormat {
        
        @Override
        public Object formatCell(final Object cell) {
            // The null entry is the empty choice.
            if (cell == null) {
                return RaltavioGUI.getString("teamsel.no_team");
            }
            final String name = tc.getName((Team)cell);
            if (name == null) {
                return RaltavioGUI.getString("label.unnamed");
            } else {
                return name;
            }
        }
    }
    
}
