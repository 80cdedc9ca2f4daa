/*
 * Hosts one open competition as a panel with a column of global action buttons and a tabbed area
 * of editor panes, and routes the competition's data-change events to listeners registered per
 * class. Edits arrive through ChangeListener, which hands them to ChangeDispatcher on the Swing
 * event thread; that marks the competition changed, refreshes the title once and calls the
 * entity-change, entity-delete or competition-change listeners keyed by class. The open methods
 * reuse a tab already showing the same entity before creating one, and addTab wraps each pane in a
 * scroll pane or TabContainer. Result displays, diver lists, results-input and event-check frames
 * are tracked in fields, pruned by a shared WindowCloseListener, and shut down by close().
 */
package raltavio.gui;

import raltavio.raltavio.CompetitionCtrl;
import raltavio.raltavio.CompetitionManager;
import raltavio.raltavio.DiveCtrl;
import raltavio.raltavio.DiverCtrl;
import raltavio.raltavio.EventCtrl;
import raltavio.raltavio.JudgeCtrl;
import raltavio.raltavio.NameFormat;
import raltavio.raltavio.ParticipantCtrl;
import raltavio.raltavio.TeamCtrl;
import raltavio.raltavio.data.Competition;
import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.EventGroup;
import raltavio.raltavio.data.Judge;
import raltavio.raltavio.data.Participant;
import raltavio.raltavio.data.Team;
import raltavio.raltavio.fileio.DCFile;
import raltavio.raltavio.userrules.UserRuleset;
import raltavio.swing.Button;
import raltavio.swing.CloseableTabTitle;
import raltavio.swing.GaplessLayoutStyle;
import raltavio.swing.LineBorder;
import raltavio.swing.OpenPopupButton;
import raltavio.swing.PopupPaneFactory;
import raltavio.swing.Separator;
import raltavio.swing.TableLayout;
import raltavio.swing.WidthManager;
import raltavio.ui.event.CompetitionDataEvent;
import raltavio.ui.event.CompetitionDataListener;
import raltavio.ui.event.EntityChangedEvent;
import raltavio.ui.event.EntityDeletedEvent;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.SoftBevelBorder;

/**
 * Acts both as the controller facade handed to every pane and frame it creates (they receive this
 * twice, as controller and as panel host) and as the Swing panel that holds them.
 */
public class CompetitionTab extends JPanel implements CompetitionGUICtrl, PanelHost {
    final RaltavioGUI dcgui;
    
    /**
     * Only used by close(), which calls closeAll on it after every window of this competition has
     * been shut down.
     */
    private final CompetitionManager compManager;
    private final CompetitionCtrl comp;

    private final JTabbedPane tabs;
    /**
     * Target of saves and autosave; null until setFile is called, and autosave skips the
     * competition while it stays null.
     */
    private File file;
    /**
     * True from the first data-change event until clearChanged; it adds the " +" title suffix,
     * makes canClose ask before closing and enables checkSave and autosave.
     */
    private boolean changed;
    /**
     * Kept as a field so the same instance can be unregistered from the competition in close().
     */
    private final ChangeListener changeListener = new ChangeListener();

    /**
     * Listeners keyed by the exact class of the event, for events that are neither entity changes
     * nor entity deletions.
     */
    private final Map<Class<?>, List<CompChangeListener>> compListeners = new HashMap<Class<?>, List<CompChangeListener>>();
    /**
     * Keyed by the runtime class of the changed entity, so a listener only sees subjects whose
     * class equals the registered key, not subclasses of it.
     */
    private final Map<Class<?>, List<EntityChangeListener>> entityListeners = new HashMap<Class<?>, List<EntityChangeListener>>();
    /**
     * Lists are created copy-on-write in addEntityDeleteListener, so a delete listener may add or
     * remove listeners while ChangeDispatcher iterates the list.
     */
    private final Map<Class<?>, List<EntityDeleteListener>> entityDListeners = new HashMap<Class<?>, List<EntityDeleteListener>>();
    /**
     * Copy-on-write so a close listener can unregister itself from inside compClosed without
     * disturbing the loop in close().
     */
    private final List<CompCloseListener> closeListeners = new CopyOnWriteArrayList<CompCloseListener>();

    private final PopupActionListener popupActionListener;

    /**
     * Set once by close() and never reset; autosave checks it so a closed competition is not
     * written again.
     */
    private boolean destroyed;
    
    /**
     * At most one result display per event, keyed by the event's primary key; entries leave when
     * the frame closes or in close().
     */
    private final Map<Integer, ResultDispFrame> resultDisplays = new HashMap<Integer, ResultDispFrame>();
    private final Map<Integer, DiverListFrame> diverListFrames = new HashMap<Integer, DiverListFrame>();
    /**
     * Not keyed: several results-input windows may be open at once, each added by
     * openResultsInputFrame.
     */
    private final List<ResultsInputFrame> resultInputs = new ArrayList<ResultsInputFrame>();
    /**
     * Created lazily by getWindowCloseListener and shared by every tracked frame.
     */
    private WindowCloseListener windowCloseListener;
    /**
     * Only one event-check frame is kept; openEventErrors closes the previous one before opening
     * another.
     */
    private EventCheckFrame eventCheckFrame;

    CompetitionTab(RaltavioGUI dcgui, CompetitionManager compManager, CompetitionCtrl comp) {
        this.dcgui = dcgui;
        this.compManager = compManager;
        this.comp = comp;

        // Reading the later calls, the grid is one row by two columns: the action column at (0,0)
        // and the tabbed pane at (0,1).
        TableLayout layout = new TableLayout(this, 1, 2);
        layout.setLayoutStyle(GaplessLayoutStyle.INSTANCE);
        layout.getRootGroup().setContainerGaps(false);

        JPanel actionPanel = (JPanel) layout.addComponent(new JPanel(), 0, 0);
        actionPanel.setBorder(new LineBorder(2, false, false, true, false));
        // Runs before popupActionListener is assigned; that is fine because the popup factories
        // read the field only when a popup is created, after construction.
        addGlobalActions(actionPanel);

        tabs = (JTabbedPane) layout.addComponent(new JTabbedPane(), 0, 1);

        // From here on every batch of competition data changes reaches ChangeDispatcher; close()
        // removes this registration.
        comp.addCompetitionDataListener(changeListener);
        // Refreshes the window title whenever the Competition entity itself changes, for example
        // its name.
        addEntityChangeListener(Competition.class, new CompUpdateListener());

        popupActionListener = new PopupActionListener();

        // Every new competition tab starts by showing the competition data editor.
        openCompEditor();
    }

    /**
     * Adds the button to the group and, if its action defines an accelerator key, binds that key
     * on this tab so it fires while focus is anywhere inside the tab; the action object itself
     * serves as the action-map key.
     */
    private void addAction(TableLayout.Group grp, AbstractButton b) {
        grp.addComponent(b);
        Action a = b.getAction();
        if (a != null) {
            KeyStroke s = (KeyStroke) a.getValue(Action.ACCELERATOR_KEY);
            if (s != null) {
                getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(s, a);
                getActionMap().put(a, a);
            }
        }
    }

    private final void addGlobalActions(JPanel panel) {
        // The grid of 16 rows by one column matches the sixteen components added below: thirteen
        // buttons and three separators.
        TableLayout layout = new TableLayout(panel, 16, 1);
        TableLayout.Group grp = layout.getRootGroup();
        addAction(grp, new Button(EditBasicCompDataAction.INSTANCE, 16));
        addAction(grp, new OpenPopupButton(new OpenPopupAction("main.teams", new TeamSelectPopupFactory(), SwingConstants.RIGHT)));
        addAction(grp, new OpenPopupButton(new OpenPopupAction("main.ptcpns", new PtcpnSelectPopupFactory(), SwingConstants.RIGHT)));
        addAction(grp, new OpenPopupButton(new OpenPopupAction("main.judges", new JudgeSelectPopupFactory(), SwingConstants.RIGHT)));
        addAction(grp, new OpenPopupButton(new OpenPopupAction("main.events", new EventSelectPopupFactory(), SwingConstants.RIGHT)));
        addAction(grp, new OpenPopupButton(new OpenPopupAction("main.eventgroups", new EventGroupSelectPopupFactory(), SwingConstants.RIGHT)));
        addAction(grp, new Button(EditScheduleAction.INSTANCE));
        grp.addComponent(new Separator());
        Button resultsInputButton = new Button(ResultsInputAction.INSTANCE);
        addAction(grp, resultsInputButton);
        addAction(grp, new Button(PrintCompetitionAction.INSTANCE));
        grp.addComponent(new Separator());
        addAction(grp, new Button(ImportPtcpnsAction.INSTANCE));
        addAction(grp, new Button(CheckEventsAction.INSTANCE));
        grp.addComponent(new Separator());
        addAction(grp, new Button(SaveCompetitionAction.INSTANCE));
        addAction(grp, new Button(CloseCompetitionAction.INSTANCE));

        WidthManager.layoutMaximumWidth(grp, 0);
        // Caps the column at its preferred width so the tabbed pane, not the button column, takes
        // extra horizontal space, and keeps at least 150 pixels of height.
        panel.setMaximumSize(new Dimension(panel.getPreferredSize().width, Integer.MAX_VALUE));
        panel.setMinimumSize(new Dimension(panel.getPreferredSize().width, 150));
        
        // A right-click menu on the results-input button lets the user choose between the
        // results-input tab and a separate results-input window.
        JPopupMenu resultsInputMenu = new JPopupMenu();
        resultsInputMenu.add(ActionFactory.newPlainAction("action.ResultsInput2", this::openResultsInput));
        resultsInputMenu.add(ActionFactory.newPlainAction("action.ResultsInputWindow", this::openResultsInputFrame));
        resultsInputButton.setComponentPopupMenu(resultsInputMenu);
    }
    
    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public RaltavioGUI getDCGUI() {
        return dcgui;
    }

    @Override
    public CompetitionCtrl getCompetitionCtrl() {
        return comp;
    }

    @Override
    public JudgeCtrl getJudgeCtrl() {
        return comp.getJudgeCtrl();
    }

    @Override
    public ParticipantCtrl getPtcpnCtrl() {
        return comp.getParticipantCtrl();
    }

    @Override
    public TeamCtrl getTeamCtrl() {
        return comp.getTeamCtrl();
    }

    @Override
    public EventCtrl getEventCtrl() {
        return comp.getEventCtrl();
    }

    @Override
    public DiverCtrl getDiverCtrl() {
        return comp.getDiverCtrl();
    }

    @Override
    public DiveCtrl getDiveCtrl() {
        return comp.getDiveCtrl();
    }

    @Override
    public Competition getCompetition() {
        return comp.getCompetition();
    }

    /**
     * Falls back to the localized "unnamed" label when the competition name is null or empty, so
     * titles and dialogs never show a blank name.
     */
    @Override
    public String getCompName() {
        String name = comp.getCompetition().getName();
        if (name == null || name.length() == 0) {
            return dcgui.getString("label.unnamed");
        } else {
            return name;
        }
    }

    public String getTabTitle() {
        // For example a changed competition named "Spring Cup" is shown as "Spring Cup +".
        return getCompName() + (isChanged() ? " +" : "");
    }

    @Override
    public boolean isChanged() {
        return changed;
    }

    /**
     * Writes the competition to the current file only when there are unsaved changes; the third
     * argument is passed as false to DCFile.save.
     */
    public void checkSave() {
        if (changed) {
            try {
                DCFile.save(comp, file, false);
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Returns true at once when nothing changed; otherwise asks the user with quit or close
     * wording depending on onQuit.
     */
    @Override
    public boolean canClose(boolean onQuit) {
        if (!changed) {
            return true;
        } else {
            String choices[] = new String[2];
            String msg;
            String title;
            if (onQuit) {
                choices[0] = dcgui.getString("dialog.quit_ok.option.quit");
                choices[1] = dcgui.getString("dialog.quit_ok.option.dont_quit");
                msg = dcgui.getString("dialog.quit_ok.msg");
                title = dcgui.getString("dialog.quit_ok.title");
            } else {
                choices[0] = dcgui.getString("dialog.close_ok.option.close");
                choices[1] = dcgui.getString("dialog.close_ok.option.dont_close");
                msg = dcgui.getString("dialog.close_ok.msg");
                title = dcgui.getString("dialog.close_ok.title");
            }
            // The localized message is used as a format pattern with the competition name as its
            // argument.
            msg = String.format(msg, getCompName());
            int sel;
            // Option 0 (quit or close) returns true; option 1 or dismissing the dialog returns
            // false, and the second option is preselected so pressing Enter keeps the competition
            // open. Any other return value shows the dialog again.
            do {
                sel = JOptionPane.showOptionDialog(this, msg, title,
                        JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
                        null, choices, choices[1]);
                if (sel == 0) {
                    return true;
                }
            } while (sel != 1 && sel != JOptionPane.CLOSED_OPTION);
            return false;
        }
    }

    /**
     * Unwraps the selected tab so callers see the content panel rather than the JScrollPane or
     * TabContainer that addTab put around it; returns null when no tab is selected.
     */
    private Component getCurrentTab() {
        Component tab = tabs.getSelectedComponent();
        if (tab instanceof JScrollPane) {
            JViewport view = ((JScrollPane) tab).getViewport();
            return view.getView();
        } else if (tab instanceof TabContainer) {
            return ((TabContainer) tab).panel;
        }
        return tab;
    }

    /**
     * Same unwrapping as getCurrentTab, but for the tab at index i; the open methods use it to
     * find existing panes by type.
     */
    private Component getTabAt(int i) {
        Component tab = tabs.getComponentAt(i);
        if (tab instanceof JScrollPane) {
            JViewport view = ((JScrollPane) tab).getViewport();
            return view.getView();
        } else if (tab instanceof TabContainer) {
            return ((TabContainer) tab).panel;
        }
        return tab;
    }

    /**
     * Matches either the wrapper component itself or the panel wrapped inside a JScrollPane or
     * TabContainer, returning -1 when no tab holds it.
     */
    private int indexOfTab(Component tab) {
        for (int i = 0; i < tabs.getTabCount(); i++) {
            Component cmp = tabs.getComponentAt(i);
            if (cmp == tab) {
                return i;
            }
            if (cmp instanceof JScrollPane) {
                JViewport view = ((JScrollPane) cmp).getViewport();
                if (view.getView() == tab) {
                    return i;
                }
            } else if (cmp instanceof TabContainer) {
                if (((TabContainer) cmp).panel == tab) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Notifies close listeners first, while the tab is still intact, then detaches from data
     * events so no further dispatch reaches panes being torn down.
     */
    void close() {
        for (CompCloseListener l : closeListeners) {
            l.compClosed(this);
        }
        comp.removeCompetitionDataListener(changeListener);
        destroyed = true;
        // Gives each closeable pane a chance to release its resources; the return value is ignored
        // here because the competition is closing anyway.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            Component tab = getTabAt(i);
            if (tab instanceof CloseablePane) {
                ((CloseablePane) tab).closePane();
            }
        }
        // Each frame is removed from the map explicitly after windowClosing, so the loop always
        // shrinks the map and ends even if the window-closed callback does not run.
        while (!resultDisplays.isEmpty()) {
            ResultDispFrame resdis = resultDisplays.values().iterator().next();
            resdis.windowClosing(null);
            resultDisplays.remove(resdis.getPanel().getEvent().getPk());
        }
        while (!diverListFrames.isEmpty()) {
            DiverListFrame frame = diverListFrames.values().iterator().next();
            frame.windowClosing(null);
            diverListFrames.remove(frame.getPanel().getEvent().getPk());
        }
        // Removing by reference from the list after closing keeps the loop moving to the next
        // frame on each pass.
        while (!resultInputs.isEmpty()) {
            ResultsInputFrame frame = resultInputs.get(0);
            frame.windowClosing(null);
            resultInputs.remove(frame);
        }
        
        compManager.closeAll();
    }

    /**
     * Called from a tab title's close control; a closeable pane can veto the close by returning
     * false, and an exception from it is reported and also keeps the tab open.
     */
    private void closeTab(Component closing) {
        int index = indexOfTab(closing);
        Component tab = getTabAt(index);
        if (tab instanceof CloseablePane) {
            try {
                if (!((CloseablePane) tab).closePane()) {
                    return;
                }
            } catch (Exception ex) {
                RaltavioGUI.reportError(this, ex);
                return;
            }
        }
        tabs.removeTabAt(index);
    }

    /**
     * Receives the tab's component from the title's close control and forwards it to closeTab.
     */
    private final class TabCloseListener extends AbstractActionListener {
        @Override
        protected void internalActionPerformed(Object tab) {
            closeTab((Component) tab);
        }
    }

    boolean hasTabs() {
        return tabs.getTabCount() > 0;
    }

    /**
     * Same veto rules as closeTab, applied to the selected tab; nothing happens when no tab is
     * selected.
     */
    void closeCurrentTab() {
        Component c = getCurrentTab();
        if (c != null) {
            if (c instanceof CloseablePane) {
                try {
                    if (!((CloseablePane) c).closePane()) {
                        return;
                    }
                } catch (Exception ex) {
                    RaltavioGUI.reportError(this, ex);
                    return;
                }
            }
            tabs.removeTabAt(tabs.getSelectedIndex());
        }
    }

    @Override
    public void panelClosed(Component c) {
        tabs.remove(indexOfTab(c));
    }

    @Override
    public void addCompCloseListener(CompCloseListener l) {
        closeListeners.add(l);
    }

    @Override
    public void removeCompCloseListener(CompCloseListener l) {
        closeListeners.remove(l);
    }

    /**
     * Creates the list for a class on first registration; the same listener can be added twice and
     * would then be called twice per event.
     */
    @Override
    public void addCompChangeListener(Class<?> changeType, CompChangeListener l) {
        List<CompChangeListener> ls = compListeners.get(changeType);
        if (ls == null) {
            compListeners.put(changeType, ls = new ArrayList<CompChangeListener>());
        }
        ls.add(l);
    }

    @Override
    public void removeCompChangeListener(Class<?> changeType, CompChangeListener l) {
        compListeners.get(changeType).remove(l);
    }

    @Override
    public void addEntityChangeListener(Class<?> entityType, EntityChangeListener l) {
        List<EntityChangeListener> ls = entityListeners.get(entityType);
        if (ls == null) {
            entityListeners.put(entityType, ls = new ArrayList<EntityChangeListener>());
        }
        ls.add(l);
    }

    @Override
    public void removeEntityChangeListener(Class<?> entityType, EntityChangeListener l) {
        entityListeners.get(entityType).remove(l);
    }

    @Override
    public void addEntityDeleteListener(Class<?> entityType, EntityDeleteListener l) {
        // Unlike the other listener maps, uses a copy-on-write list here so deletion handlers may
        // change registrations during dispatch.
        List<EntityDeleteListener> ls = entityDListeners.get(entityType);
        if (ls == null) {
            entityDListeners.put(entityType, ls = new CopyOnWriteArrayList<EntityDeleteListener>());
        }
        ls.add(l);
    }

    @Override
    public void removeEntityDeleteListener(Class<?> entityType, EntityDeleteListener l) {
        entityDListeners.get(entityType).remove(l);
    }

    /**
     * Action-host panes get a TabContainer with their own action bar; any other panel is wrapped
     * in a plain scroll pane. The new tab gets a closeable title and is selected.
     */
    private void addTab(JPanel tab, String title) {
        if (tab instanceof ActionHostPane) {
            tabs.addTab(title, new TabContainer(tab));
        } else {
            tabs.addTab(title, new JScrollPane(tab));
        }
        int index = indexOfTab(tab);
        tabs.setTabComponentAt(index, new CloseableTabTitle(title, new TabCloseListener(), tabs));
        tabs.setSelectedIndex(index);

        // Moves focus into the new pane: at each level the first child that is a JPanel is
        // descended into, and otherwise the first focusable child gets focus. For example children
        // [inner panel, text field] lead into the inner panel, never to the text field beside it.
        JPanel focusParent = tab;
        boolean searchFocus = true;
        while (searchFocus) {
            searchFocus = false;
            for (Component comp : focusParent.getComponents()) {
                if (comp instanceof JPanel) {
                    focusParent = (JPanel) comp;
                    searchFocus = true;
                    break;
                } else if (comp.isFocusable()) {
                    comp.requestFocusInWindow();
                    break;
                }
            }
        }
    }

    /**
     * Only one competition data pane exists per tab set; an existing one is selected instead of
     * creating another.
     */
    public void openCompEditor() {
        int ntabs = tabs.getTabCount();
        for (int i = 0; i < ntabs; i++) {
            Component tab = getTabAt(i);
            if (tab instanceof CompDataPane) {
                tabs.setSelectedIndex(i);
                return;
            }
        }
        CompDataPane tab = new CompDataPane(this, this);
        addTab(tab, dcgui.getString("compdata"));
    }

    @Override
    public void openScheduleEditor() {
        int ntabs = tabs.getTabCount();
        for (int i = 0; i < ntabs; i++) {
            Component tab = getTabAt(i);
            if (tab instanceof SchedulePanel) {
                tabs.setSelectedIndex(i);
                return;
            }
        }
        SchedulePanel tab = new SchedulePanel(this, this);
        addTab(tab, tab.getTitle());
    }

    /**
     * The editor tabs below are unique per entity: a tab whose pane reports the same entity is
     * selected, and only otherwise a new pane is added.
     */
    @Override
    public void openTeamEditor(Team forTeam) {
        int ntabs = tabs.getTabCount();
        for (int i = 0; i < ntabs; i++) {
            Component tab = getTabAt(i);
            if (tab instanceof TeamProps) {
                if (((TeamProps) tab).isTeam(forTeam)) {
                    tabs.setSelectedIndex(i);
                    return;
                }
            }
        }
        TeamProps tab = new TeamProps(this, this, forTeam);
        addTab(tab, tab.getTitle());
    }

    @Override
    public void openPtcpnEditor(Participant ptcpn) {
        int ntabs = tabs.getTabCount();
        for (int i = 0; i < ntabs; i++) {
            Component tab = getTabAt(i);
            if (tab instanceof PtcpnProps) {
                if (((PtcpnProps) tab).isPtcpn(ptcpn)) {
                    tabs.setSelectedIndex(i);
                    return;
                }
            }
        }
        PtcpnProps tab = new PtcpnProps(this, this, ptcpn);
        addTab(tab, tab.getTitle());
    }

    @Override
    public void openJudgeEditor(Judge judge) {
        int ntabs = tabs.getTabCount();
        for (int i = 0; i < ntabs; i++) {
            Component tab = getTabAt(i);
            if (tab instanceof JudgeProps) {
                if (((JudgeProps) tab).isJudge(judge)) {
                    tabs.setSelectedIndex(i);
                    return;
                }
            }
        }
        JudgeProps tab = new JudgeProps(this, this, judge);
        addTab(tab, tab.getTitle());
    }

    /**
     * Returns the pane, existing or new, so callers can work with the event editor it opened.
     */
    @Override
    public EventProps openEventEditor(Event event) {
        int ntabs = tabs.getTabCount();
        for (int i = 0; i < ntabs; i++) {
            Component tab = getTabAt(i);
            if (tab instanceof EventProps) {
                if (((EventProps) tab).isEvent(event)) {
                    tabs.setSelectedIndex(i);
                    return (EventProps) tab;
                }
            }
        }
        EventProps tab = new EventProps(this, this, event);
        addTab(tab, tab.getTitle());
        return tab;
    }

    @Override
    public void openEventGroupEditor(EventGroup eventGroup) {
        int ntabs = tabs.getTabCount();
        for (int i = 0; i < ntabs; i++) {
            Component tab = getTabAt(i);
            if (tab instanceof EventGroupProps) {
                if (((EventGroupProps) tab).isGroup(eventGroup)) {
                    tabs.setSelectedIndex(i);
                    return;
                }
            }
        }
        EventGroupProps tab = new EventGroupProps(this, this, eventGroup);
        addTab(tab, tab.getTitle());
    }

    /**
     * Lookup matches on the diver alone; the event argument only matters when a new pane is
     * created.
     */
    @Override
    public void openDiverEditor(Event event, Diver diver) {
        int ntabs = tabs.getTabCount();
        for (int i = 0; i < ntabs; i++) {
            Component tab = getTabAt(i);
            if (tab instanceof DiverProps) {
                if (((DiverProps) tab).isDiver(diver)) {
                    tabs.setSelectedIndex(i);
                    return;
                }
            }
        }
        DiverProps tab = new DiverProps(this, this, event, diver);
        addTab(tab, tab.getTitle());
    }

    @Override
    public void openDiverEditor(Diver diver) {
        // A diver with no event found by the diver controller opens nothing.
        Event event = getDiverCtrl().getEvent(diver);
        if (event != null) {
            openDiverEditor(event, diver);
        }
    }

    /**
     * Print settings are taken from the current tab before any tab switch, so the print panel
     * inherits settings from the pane the user was looking at.
     */
    public void openPrintPanel() {
        Component curTab = getCurrentTab();
        PrintSettingsSource pss;
        if (curTab instanceof PrintSettingsSource) {
            pss = (PrintSettingsSource) curTab;
        } else {
            pss = null;
        }

        int ntabs = tabs.getTabCount();
        for (int i = 0; i < ntabs; i++) {
            Component tab = getTabAt(i);
            // An existing print panel is reused and its settings are overwritten with those of the
            // current pane, if it provides any.
            if (tab instanceof PrintPanel) {
                if (pss != null) {
                    ((PrintPanel) tab).setSettings(pss);
                }
                tabs.setSelectedIndex(i);
                return;
            }
        }
        PrintPanel tab = new PrintPanel(this, this);
        if (pss != null) {
            tab.setSettings(pss);
        }
        addTab(tab, tab.getTitle());
    }

    @Override
    public void openResultsInput() {
        int ntabs = tabs.getTabCount();
        for (int i = 0; i < ntabs; i++) {
            Component tab = getTabAt(i);
            if (tab instanceof ResultsInputPanel) {
                tabs.setSelectedIndex(i);
                return;
            }
        }
        ResultsInputPanel tab = new ResultsInputPanel(this, this);
        addTab(tab, tab.getTitle());
    }
    
    /**
     * Each call opens a new window; the shared close listener removes it from resultInputs when it
     * closes.
     */
    public void openResultsInputFrame() {
        ResultsInputFrame frame = new ResultsInputFrame(this);
        frame.addWindowListener(getWindowCloseListener());
        resultInputs.add(frame);
    }

    private WindowCloseListener getWindowCloseListener() {
        if (windowCloseListener == null) {
            windowCloseListener = new WindowCloseListener();
        }
        return windowCloseListener;
    }

    @Override
    public void openResultsDisplay(Event event) {
        // One display per event primary key: a second request brings the open window to the front
        // instead of creating another.
        ResultDispFrame resdis = resultDisplays.get(event.getPk());
        if (resdis != null) {
            resdis.toFront();
            return;
        }

        resdis = new ResultDispFrame(this, event);
        resdis.addWindowListener(getWindowCloseListener());
        // Stored only after the close listener is attached, so the entry is removed again when
        // this frame closes.
        resultDisplays.put(event.getPk(), resdis);
    }

    @Override
    public void openDiverList(Event event) {
        DiverListFrame frame = diverListFrames.get(event.getPk());
        if (frame != null) {
            frame.toFront();
            return;
        }

        frame = new DiverListFrame(this, event);
        frame.addWindowListener(getWindowCloseListener());
        diverListFrames.put(event.getPk(), frame);
    }

    /**
     * Refreshes the main window tooltip and the file shown by the competition data pane; at most
     * one such pane exists, so the loop stops at the first.
     */
    void setFile(File file) {
        this.file = file;
        dcgui.getMainWindow().updateToolTip(this);

        int ntabs = tabs.getTabCount();
        for (int i = 0; i < ntabs; i++) {
            Component tab = getTabAt(i);
            if (tab instanceof CompDataPane) {
                ((CompDataPane) tab).updateFile();
                break;
            }
        }
    }

    /**
     * Clears the flag before updating the title so the " +" suffix disappears, then records the
     * file the competition was saved to.
     */
    void clearChanged(File file) {
        this.changed = false;
        dcgui.getMainWindow().updateTitle(this);
        setFile(file);
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public void commit() {
        comp.commit();
    }

    @Override
    public void rollback() {
        comp.rollback();
    }

    @Override
    public String getString(String key) {
        return dcgui.getString(key);
    }

    /**
     * Ignores panes that are not in this tab set; the tab component is a CloseableTabTitle because
     * addTab installs one on every tab.
     */
    @Override
    public void updatePanelTitle(Component pane, String title) {
        int index = indexOfTab(pane);
        if (index == -1) {
            return;
        }

        ((CloseableTabTitle) tabs.getTabComponentAt(index)).setTitle(title);
    }

    @Override
    public NameFormat getNameFormat() {
        return comp.getNameFormat();
    }

    @Override
    public void autosave() {
        if (!destroyed && changed && file != null) {
            if (!RaltavioGUI.getBooleanProp("autosave")) {
                return;
            }
            SaveCompetitionAction.INSTANCE.doSave(RaltavioGUI.getMainWindow(), this, file);
        }
    }

    /**
     * Runs one batch of data-change events on the event thread; the listener maps and the changed
     * flag are read and written here without locking, hence the thread check.
     */
    final class ChangeDispatcher implements Runnable {
        private final Collection<CompetitionDataEvent> events;

        ChangeDispatcher(Collection<CompetitionDataEvent> events) {
            this.events = events;
        }

        @Override
        public void run() {
            if (!SwingUtilities.isEventDispatchThread()) {
                throw new IllegalStateException();
            }

            // Captured before changed is set so the title is refreshed only on the first change
            // after a save, when the " +" suffix must appear.
            boolean updateTitle = !changed;
            changed = true;

            for (CompetitionDataEvent event : events) {
                if (event instanceof EntityChangedEvent) {
                    EntityChangedEvent chg = (EntityChangedEvent) event;
                    // Lookup uses the subject's exact runtime class; events for classes with no
                    // registered listeners are skipped.
                    List<EntityChangeListener> ls = entityListeners.get(chg.getSubject().getClass());
                    if (ls == null) {
                        continue;
                    }

                    // Each listener's exception is reported and does not stop the remaining
                    // listeners or events.
                    for (EntityChangeListener l : ls) {
                        try {
                            l.entityChanged(chg);
                        } catch (Exception ex) {
                            RaltavioGUI.reportError(l, ex);
                        }
                    }
                } else if (event instanceof EntityDeletedEvent) {
                    EntityDeletedEvent del = (EntityDeletedEvent) event;
                    List<EntityDeleteListener> ls = entityDListeners.get(del.getSubject().getClass());
                    if (ls == null) {
                        continue;
                    }

                    for (EntityDeleteListener l : ls) {
                        try {
                            l.entityDeleted(del);
                        } catch (Exception ex) {
                            RaltavioGUI.reportError(l, ex);
                        }
                    }
                } else {
                    // Other events are looked up by their own class, so a listener registered for
                    // a given event type sees only events of exactly that class.
                    List<CompChangeListener> ls = compListeners.get(event.getClass());
                    if (ls == null) {
                        continue;
                    }

                    for (CompChangeListener l : ls) {
                        try {
                            l.compChanged(event);
                        } catch (Exception ex) {
                            RaltavioGUI.reportError(l, ex);
                        }
                    }
                }
            }

            if (updateTitle) {
                dcgui.getMainWindow().updateTitle(CompetitionTab.this);
            }
        }
    }

    /**
     * Dispatches inline when already on the event thread so listeners see the changes immediately;
     * from any other thread the batch is queued with invokeLater.
     */
    final class ChangeListener implements CompetitionDataListener {
        public void competitionDataChanged(Collection<CompetitionDataEvent> events) {
            ChangeDispatcher dispatcher = new ChangeDispatcher(events);
            if (SwingUtilities.isEventDispatchThread()) {
                dispatcher.run();
            } else {
                SwingUtilities.invokeLater(dispatcher);
            }
        }
    }

    /**
     * An empty check list shows a "no invalid events" message instead of a frame; otherwise any
     * status message is cleared and a fresh frame replaces the previous one.
     */
    @Override
    public void openEventErrors(List<EventCheck> checks) {
        if (eventCheckFrame != null) {
            eventCheckFrame.close();
        }

        if (checks.isEmpty()) {
            RaltavioGUI.showMessage("msg.no_invalid_events");
        } else {
            RaltavioGUI.clearMessage();

            eventCheckFrame = new EventCheckFrame(this, checks);
            eventCheckFrame.addWindowListener(getWindowCloseListener());
            eventCheckFrame.setVisible(true);
        }
    }

    private final class CompUpdateListener implements EntityChangeListener {
        @Override
        public void entityChanged(EntityChangedEvent event) {
            dcgui.getMainWindow().updateTitle(CompetitionTab.this);
        }
    }

    /**
     * Shared by all selection popups: the chosen value opens the matching editor tab and the popup
     * is closed afterwards.
     */
    private final class PopupActionListener extends AbstractAction1 {
        @Override
        public void internalActionPerformed(Object src) {
            if (src instanceof TeamSelectPopup) {
                Team team = (Team) ((TeamSelectPopup) src).getValue();
                openTeamEditor(team);
                ((TeamSelectPopup) src).closePopup();
            } else if (src instanceof PtcpnSelectPopup) {
                Participant p = (Participant) ((PtcpnSelectPopup) src).getValue();
                openPtcpnEditor(p);
                ((PtcpnSelectPopup) src).closePopup();
            } else if (src instanceof JudgeSelectPopup) {
                Judge j = (Judge) ((JudgeSelectPopup) src).getValue();
                openJudgeEditor(j);
                ((JudgeSelectPopup) src).closePopup();
            } else if (src instanceof EventSelectPopup) {
                Event e = ((EventSelectPopup) src).getValue();
                openEventEditor(e);
                ((EventSelectPopup) src).closePopup();
            } else if (src instanceof EventGroupSelectPopup) {
                EventGroup e = (EventGroup) ((EventGroupSelectPopup) src).getValue();
                openEventGroupEditor(e);
                ((EventGroupSelectPopup) src).closePopup();
            }
        }
    }

    /**
     * The factories below build a fresh selection popup each time one is opened and connect it to
     * the shared popup action listener; the null second argument is passed unchanged to each popup
     * constructor.
     */
    private final class TeamSelectPopupFactory implements PopupPaneFactory {
        @Override
        public TeamSelectPopup createPopupPane() {
            TeamSelectPopup p = new TeamSelectPopup(CompetitionTab.this, null);
            p.addActionListener(popupActionListener);
            return p;
        }
    }

    private final class PtcpnSelectPopupFactory implements PopupPaneFactory {
        @Override
        public PtcpnSelectPopup createPopupPane() {
            PtcpnSelectPopup p = new PtcpnSelectPopup(CompetitionTab.this, null);
            p.addActionListener(popupActionListener);
            return p;
        }
    }

    private final class JudgeSelectPopupFactory implements PopupPaneFactory {
        @Override
        public JudgeSelectPopup createPopupPane() {
            JudgeSelectPopup j = new JudgeSelectPopup(CompetitionTab.this, null);
            j.addActionListener(popupActionListener);
            return j;
        }
    }

    private final class EventSelectPopupFactory implements PopupPaneFactory {
        @Override
        public EventSelectPopup createPopupPane() {
            EventSelectPopup rv = new EventSelectPopup(CompetitionTab.this, null);
            rv.addActionListener(popupActionListener);
            return rv;
        }
    }

    private final class EventGroupSelectPopupFactory implements PopupPaneFactory {
        @Override
        public EventGroupSelectPopup createPopupPane() {
            EventGroupSelectPopup rv = new EventGroupSelectPopup(CompetitionTab.this, null);
            rv.addActionListener(popupActionListener);
            return rv;
        }
    }

    /**
     * Keeps the frame bookkeeping in step with windows the user closes, so a later open request
     * creates a new frame instead of raising a closed one.
     */
    private final class WindowCloseListener extends WindowAdapter {
        @Override
        public void windowClosed(WindowEvent we) {
            Window wnd = we.getWindow();

            if (wnd instanceof ResultDispFrame) {
                Event event = ((ResultDispFrame) wnd).getPanel().getEvent();
                resultDisplays.remove(event.getPk());
            } else if (wnd instanceof DiverListFrame) {
                Event event = ((DiverListFrame) wnd).getPanel().getEvent();
                diverListFrames.remove(event.getPk());
            } else if (wnd instanceof EventCheckFrame) {
                eventCheckFrame = null;
            } else if (wnd instanceof ResultsInputFrame) {
                resultInputs.remove((ResultsInputFrame)wnd);
            }
        }
    }

    /**
     * Lays out an action-host pane as a bar of its actions above the pane's scroll pane; any other
     * panel is just placed in a scroll pane.
     */
    private static final class TabContainer extends JPanel {
        final JPanel panel;

        TabContainer(JPanel panel) {
            this.panel = panel;

            if (panel instanceof ActionHostPane) {
                TableLayout l = new TableLayout(this, 2, 1);
                l.getRootGroup().setContainerGaps(false);
                l.setLayoutStyle(GaplessLayoutStyle.INSTANCE);
                List<Action> actions = ((ActionHostPane) panel).getPaneActions();

                JPanel actPanel = (JPanel) l.addComponent(new JPanel(), 0, 0);
                TableLayout actl = new TableLayout(actPanel, 1, actions.size());
                actl.getRootGroup().setContainerGaps(false);

                // Popup factories and popup actions become popup buttons opening downward; all
                // other actions become plain buttons.
                for (Action action : actions) {
                    if (action instanceof PopupPaneFactory) {
                        actl.getRootGroup().addComponent(new OpenPopupButton((String) action.getValue(Action.NAME), (PopupPaneFactory) action, SwingConstants.SOUTH));
                    } else if (action instanceof raltavio.swing.OpenPopupAction) {
                        actl.getRootGroup().addComponent(new OpenPopupButton((raltavio.swing.OpenPopupAction) action));
                        ((raltavio.swing.OpenPopupAction) action).setOpenLocation(SwingConstants.SOUTH);
                    } else {
                        actl.getRootGroup().addComponent(new Button(action));
                    }

                    // Accelerators are bound on this container, so they work only while focus is
                    // inside this tab.
                    KeyStroke accl = (KeyStroke) action.getValue(Action.ACCELERATOR_KEY);
                    if (accl != null) {
                        getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(accl, action);
                        getActionMap().put(action, action);
                    }
                }

                actPanel.setBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED));
                // Fixes the bar's height at its preferred height so only the scroll pane grows
                // vertically.
                actPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, actPanel.getPreferredSize().height));

                l.addComponent(new JScrollPane(panel), 1, 0);
            } else {
                TableLayout l = new TableLayout(this, 1, 1);
                l.getRootGroup().setContainerGaps(false);
                l.addComponent(new JScrollPane(panel), 0, 0);
            }
        }
    }

    /**
     * Rulesets stored with the competition are searched first, so one there overrides a global
     * ruleset of the same name; returns null when no name matches in either list.
     */
    @Override
    public UserRuleset getUserRuleset(String ruleset) {
        if (comp.getUserRulesets() != null) {
            for (UserRuleset r : comp.getUserRulesets().getRulesets()) {
                if (ruleset.equals(r.getRuleset().getRulesetName())) {
                    return r;
                }
            }
        }
        for (UserRuleset r : dcgui.getUserRulesets().getRulesets()) {
            if (ruleset.equals(r.getRuleset().getRulesetName())) {
                return r;
            }
        }

        return null;
    }
}
