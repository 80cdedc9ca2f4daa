/*
 * Builds and runs an editing panel for one event: a properties form on the left, with ruleset,
 * series, competition type, next phase, name, number and start and end times, and a tabbed pane on
 * the right holding the divers list, the judge selectors and a generated list of event properties.
 * Most edits go through two inner base actions, which call the event controller, commit the
 * competition, swap the held event for the returned instance, refresh the host's panel title and
 * then run a post-change hook. The field `event` is the shared state that every handler reads, so
 * it must be replaced after each store or later handlers work on a stale copy. Competition
 * notifications are subscribed in the constructor and drive the judge, diver and time refreshes;
 * closePane must undo exactly those subscriptions.
 */
package raltavio.gui;

import raltavio.raltavio.CompetitionCtrl;
import raltavio.raltavio.CompetitionManager;
import raltavio.raltavio.EventCtrl;
import raltavio.raltavio.EventFormat;
import raltavio.raltavio.EventPhase;
import raltavio.raltavio.EventType;
import raltavio.raltavio.EventTypeNotSupportedException;
import raltavio.raltavio.ImportException;
import raltavio.raltavio.JudgeAssign;
import raltavio.raltavio.JudgeCtrl;
import raltavio.raltavio.Property;
import raltavio.raltavio.Ruleset;
import raltavio.raltavio.SeriesRules;
import raltavio.raltavio.SyncroJudgeType;
import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.Judge;
import raltavio.raltavio.data.cmp.DiverNameCmp;
import raltavio.raltavio.data.cmp.SeriesSpecNameCmp;
import raltavio.raltavio.fileio.InvalidFileException;
import raltavio.swing.Button;
import raltavio.swing.CheckBox;
import raltavio.swing.ComboBox;
import raltavio.swing.DateTimeField;
import raltavio.swing.IntField;
import raltavio.swing.ListComponent;
import raltavio.swing.PopupPaneFactory;
import raltavio.swing.Separator;
import raltavio.swing.TableLayout;
import raltavio.swing.TextField;
import raltavio.swing.ToggleButton;
import raltavio.swing.ValueFormat;
import raltavio.swing.ValuePopupButton;
import raltavio.swing.WidthManager;
import raltavio.ui.event.CompetitionDataEvent;
import raltavio.ui.event.DiversChangedEvent;
import raltavio.ui.event.EntityChangedEvent;
import raltavio.ui.event.EntityDeletedEvent;
import raltavio.ui.event.EventAssignsChangedEvent;
import raltavio.ui.event.JudgesChangedEvent;
import raltavio.ui.event.PtcpnsChangedEvent;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 * Panel for viewing and editing event properties.
 *
 */
public class EventProps extends JPanel implements CloseablePane, EntityDeleteListener, ActionHostPane,
        CompChangeListener, PrintSettingsSource, EntityChangeListener {

    /** Panel host. */
    private final PanelHost host;

    /** Competition GUI controller. */
    private final CompetitionGUICtrl comp;

    /** Event controller. */
    private final EventCtrl ec;

    /** Editable event. */
    private Event event;

    /** Event type of the event. */
    private final EventType eventType;

    /** Flag showing event is synchronized. */
    private final boolean syncro;

    /** Action objects for this panel. */
    private final List<Action> paneActions = new ArrayList<>();

    // Ruleset, series and competition type.
    /** Ruleset selection list. */
    private final ValuePopupButton rulesetChoice;

    /** Series selection list. */
    private final ComboBox seriesChoice;

    /** Competition type selection list. */
    private final ComboBox typeChoice;

    /** Event name text field. */
    private final TextField nameField;

    /** Event number text field. */
    private final TextField numberField;

    /** Tabs panel. */
    private final JTabbedPane tabs;

    /** Panel A/B selection list. */
    private final ComboBox panelChoice;

    /** Judge panel identifiers. */
    private static final String[] PANELS = new String[]{"A", "B"};

    // Judge selection components.
    /** Referee button. */
    private final ValuePopupButton refereeChoice;

    /** Assistant Referee button. */
    private final ValuePopupButton arefereeChoice;

    /** Secretary button. */
    private final ValuePopupButton secretaryChoice;

    /** Judge buttons. */
    private final ValuePopupButton[] judgeChoices;

    /** Reserve judge button. */
    private final ValuePopupButton reserveChoice;

    /** Panel select button. */
    private final ValuePopupButton panelSelectChoice;

    /** Divers order selection. */
    private final ComboBox diverDispMode;

    /** List component for divers. */
    private final ListComponent diverList;

    /** Set start list toggle button. */
    private final ToggleButton setStartList;

    /** Competition start time selector. */
    private final DateTimeField startTField;

    /** Competition end time selector. */
    private final DateTimeField endTField;

    /** Panel for event properties. */
    private final JPanel eventPropsPanel;

    /** Next phase action. */
    private final NextPhaseAction nextPhaseAction;

    /** Delete diver action. */
    private final DelDiverAction delDiverAction;

    /**
     * Judge types indexed by ordinal. The type combo boxes list their names in ordinal order, so a
     * selected index maps straight back to a type through this array.
     */
    private static final SyncroJudgeType[] jtypes = new SyncroJudgeType[3];

    static {
        // Index judge types by their ordinal.
        for (SyncroJudgeType jtype : SyncroJudgeType.values()) {
            jtypes[jtype.ordinal()] = jtype;
        }
    }

    /**
     * Constructs event dialog.
     *
     * @param host panel host
     * @param comp competition
     * @param event event being edited
     */
    EventProps(PanelHost host, CompetitionGUICtrl comp, Event event) {
        // Store parameters and setup variables.
        this.host = host;
        this.comp = comp;
        this.ec = comp.getEventCtrl();
        this.event = event;
        // The event type and the synchronized flag are read once here and never refreshed. They
        // fix how many judge rows exist and whether a third column holds judge type selectors.
        this.eventType = event.getEventType();
        this.syncro = event.isSyncro();

        // Judge type name list.
        String[] jtypeNames = new String[jtypes.length];
        // Each name is stored at its type's ordinal, so jtypeNames[i] labels jtypes[i] and a combo
        // box index equals the type's ordinal.
        jtypeNames[SyncroJudgeType.SYNCRO.ordinal()] =
            RaltavioGUI.getString("eventprops.judge_type.syncro");
        jtypeNames[SyncroJudgeType.TECH_A.ordinal()] =
            RaltavioGUI.getString("eventprops.judge_type.tech_a");
        jtypeNames[SyncroJudgeType.TECH_B.ordinal()] =
            RaltavioGUI.getString("eventprops.judge_type.tech_b");

        // Create main layout of this dialog.
        TableLayout layout1 = new TableLayout(this, 1, 1);
        // The root group has one row and two columns: the properties panel in column 0 and the
        // tabbed pane in column 1.
        TableLayout.Group root2Group = layout1.addGroup(layout1.newGroup(1, 2), 0, 0);
        root2Group.setAlignmentX(Component.LEFT_ALIGNMENT);
        root2Group.setAlignmentY(Component.TOP_ALIGNMENT);

        // Create event properties panel.
        JPanel propsPanel = new JPanel();
        propsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        propsPanel.setAlignmentY(Component.TOP_ALIGNMENT);
        propsPanel.setBorder(new TitledBorder(RaltavioGUI.getString("eventprops.label")));
        root2Group.addComponent(propsPanel, 0, 0);

        // Create tabbed pane on right panel.
        tabs = (JTabbedPane) root2Group.addComponent(new JTabbedPane(), 0, 1);
        tabs.setBorder(new TitledBorder(" "));

        // Build event properties panel.
        TableLayout propsLayout = new TableLayout(propsPanel, 9, 2);

        // Ruleset, series and competition type.
        rulesetChoice = (ValuePopupButton) propsLayout.addComponent(
                new ValuePopupButton("eventprops.ruleset",
                        comp.getDCGUI().getSeriesRules(event.getRuleset(), comp),
                        20,
                        new RulesetPopupFactory(),
                        new RulesetListener(),
                        RulesetFormat.INSTANCE),
                        0, 1);
        // In the properties form, column 1 holds editors and column 0 their labels. Rows 0 to 8
        // are ruleset, series, competition type, the next phase button, name, number, a separator,
        // start time and end time.
        propsLayout.addComponent(new Label(rulesetChoice), 0, 0);

        // filterSeriesList drops the specs of other event types from this list in place and sorts
        // the rest. It returns the spec for the event's current series, or null when there is
        // none, which leaves the combo box with no matching selection.
        SeriesRules rules = event.getSeriesRules(comp.getCompetitionCtrl());
        List<SeriesRules.SeriesSpec> seriesList = rules.getSeriesList();
        SeriesRules.SeriesSpec selSeries = filterSeriesList(seriesList);
        seriesChoice = (ComboBox) propsLayout.addComponent(new ComboBox(
                "eventprops.series", seriesList.toArray(), selSeries, new SeriesListener()),
                1, 1);
        propsLayout.addComponent(new Label(seriesChoice), 1, 0);

        List<SeriesRules.TypeSpec> typeList = rules.getSeriesTypes(event);
        // indexOf relies on equals of TypeSpec. When the event's type spec is not among those
        // offered, j is -1 and the combo box starts with no selection.
        int j = typeList.indexOf(event.getTypeSpec());
        typeChoice = (ComboBox) propsLayout.addComponent(new ComboBox(
                "eventprops.comptype", typeList.toArray(),
                j == -1 ? null : (SeriesRules.TypeSpec) typeList.get(j),
                new CompTypeListener()), 2, 1);
        propsLayout.addComponent(new Label(typeChoice), 2, 0);

        // The button carries no label. Its enabled state is set by setNextPhaseEnabled at the end
        // of the constructor, which can only run once nextPhaseAction has been assigned here.
        propsLayout.addComponent(new Button(nextPhaseAction = new NextPhaseAction()), 3, 1);

        // Event name.
        nameField = (TextField) propsLayout.addComponent(new TextField(
                "eventprops.name", ec.getPhaseName(event), 20, 100, new PhaseNameListener()),
                4, 1);
        propsLayout.addComponent(new Label(nameField), 4, 0);
        // A read-only name field shows the controller's derived phase name. setPhaseNameEditable
        // later swaps the field between that text and the stored phase name whenever the editable
        // status changes.
        if (!ec.isPhaseNameEditable(event)) {
            nameField.setEditable(false);
        }

        // Event number.
        numberField = (TextField) propsLayout.addComponent(new TextField(
                "eventprops.number", event.getNumber(), 20, 10, new EventNumberListener()), 5, 1);
        propsLayout.addComponent(new Label(numberField), 5, 0);

        // Separator.
        propsLayout.addComponent(new Separator(), 6, 1);

        // Event time.
        Date startTime = event.getStartTime();
        Date endTime = event.getEndTime();
        // Missing times are shown as the current time. Nothing is written to the event until the
        // user edits a field, because only the time listeners store values.
        if (startTime == null) {
            startTime = new Date();
        }
        if (endTime == null) {
            endTime = new Date();
        }
        startTField = (DateTimeField) propsLayout.addComponent(
                new DateTimeField("eventprops.start_time", startTime,
                    new StartTimeListener(), RaltavioGUI.INSTANCE.getFormatLocale()),
                7, 1);
        propsLayout.addComponent(new Label(startTField), 7, 0);

        endTField = (DateTimeField) propsLayout.addComponent(
                new DateTimeField("eventprops.end_time", endTime,
                    new EndTimeListener(), RaltavioGUI.INSTANCE.getFormatLocale()),
                8, 1);
        propsLayout.addComponent(new Label(endTField), 8, 0);

        // Disable controls when the series is no longer editable.
        boolean seriesEditable = ec.isSeriesEditable(event);
        // Whether the series is editable is checked once at construction. Nothing later in this
        // class re-enables or disables these three controls.
        rulesetChoice.setEnabled(seriesEditable);
        seriesChoice.setEnabled(seriesEditable);
        typeChoice.setEnabled(seriesEditable);

        // Format panel.
        WidthManager.layoutMaximumWidth(propsLayout.getRootGroup(), 1);

        // Build divers panel.
        JPanel diversTab = new JPanel();
        // The divers tab has the display order selector in row 0, and in row 1 the scrolling list
        // in column 0 and a column of buttons in column 1.
        TableLayout diversLayout = new TableLayout(diversTab, 2, 2);

        // Divers order selection.
        TableLayout.Group diverDispGrp = diversLayout.addGroup(diversLayout.newGroup(1, 2), 0, 0);
        // Index 0 means alphabetical order and index 1 means start order. updateDivers,
        // DiverDispModeListener and SetStartListAction all test these indexes.
        String[] diverDispModes = new String[2];
        diverDispModes[0] = RaltavioGUI.getString("eventprops.divers_order.alpha");
        diverDispModes[1] = RaltavioGUI.getString("eventprops.divers_order.start");
        diverDispMode = (ComboBox) diverDispGrp.addComponent(new ComboBox("eventprops.divers_order",
                diverDispModes, diverDispModes[0], new DiverDispModeListener()), 0, 1);
        diverDispGrp.addComponent(new Label(diverDispMode), 0, 0);

        // Divers list.
        List<Diver> divers = ec.getDivers(event);
        // The list starts in alphabetical order to match the display mode's initial index 0.
        Collections.sort(divers, new DiverNameCmp(comp.getDiverCtrl(), comp.getNameFormat()));
        diverList = new ListComponent(divers, 30, new DiverListener());
        diverList.setSelectAction(new DiverSelectListener());
        diverList.setListCellFormat(new DiverNameFormat(comp.getDiverCtrl()));
        // Reordering is handled by StartListHandler, but dragging stays off until the set start
        // list toggle turns it on.
        diverList.setReorderable(new StartListHandler());
        diverList.setDragEnabled(false);
        diverList.setCellRenderer(new InvDiverListCellRenderer(diverList.getCellRenderer()));
        diversLayout.addComponent(diverList.createScrollPane(20), 1, 0);

        // Buttons for divers list.
        TableLayout.Group diverButGrp = diversLayout.addGroup(diversLayout.newGroup(8, 1), 1, 1);
        diverButGrp.addComponent(new Button(new NewDiverAction()), 0, 0);
        diverButGrp.addComponent(new Button(delDiverAction = new DelDiverAction()), 1, 0);
        // The delete action stays disabled until a diver is selected. DiverSelectListener and
        // updateDivers keep it matched to the selection.
        delDiverAction.setEnabled(false);

        diverButGrp.addComponent(new Separator(), 2, 0);

        diverButGrp.addComponent(new Button(new DrawStartListAction()), 3, 0);
        setStartList = (ToggleButton) diverButGrp.addComponent(
                new ToggleButton(new SetStartListAction()), 4, 0);

        diverButGrp.addComponent(new Separator(), 5, 0);

        diverButGrp.addComponent(new Button(new ImportDiveListsAction()), 6, 0);
        diverButGrp.addComponent(new Button(new ImportResultsAction()), 7, 0);

        WidthManager.layoutMaximumWidth(diverButGrp, 0);

        // Add divers panel to tabbed pane.
        tabs.addTab(RaltavioGUI.getString("eventprops.divers.label"), diversTab);

        // Build judges panel.
        JPanel judgesTab = new JPanel();
        // Rows are three special judges, a separator, the panel selector, the panel on rounds
        // selector, one row per judge and the reserve, hence 7 plus the maximum number of judges.
        // With 5 judges they sit in rows 6 to 10, the reserve in row 11, and there are 12 rows. A
        // third column is added only for synchronized events, to hold judge type selectors.
        TableLayout judgesLayout =
            new TableLayout(judgesTab, 7 + eventType.getMaxJudges(), syncro ? 3 : 2);

        // Build referee selector.
        TableLayout.Group judges1 = judgesLayout.getRootGroup();
        JudgeOpenListener jdgOpen = new JudgeOpenListener();
        JudgeNameFormat jnf = new JudgeNameFormat(comp.getJudgeCtrl());
        // Each special role gets its own handler, which acts as both the popup factory and the
        // change action for its button. The name formatter is shared by all judge buttons.
        SpecialJudgeHandler sjhan = new SpecialJudgeHandler(JudgeAssign.REFEREE);
        refereeChoice = (ValuePopupButton) judges1.addComponent(new ValuePopupButton(
                "eventprops.referee", ec.getJudge(event, JudgeAssign.REFEREE),
                30, sjhan, sjhan, jnf), 0, 1);
        judges1.addComponent(new Label(refereeChoice), 0, 0);
        // Clicking the button itself, as opposed to its popup, opens the editor of the judge
        // shown.
        refereeChoice.setClickListener(jdgOpen);

        // Build assistant referee selector.
        sjhan = new SpecialJudgeHandler(JudgeAssign.ASSISTANT);
        arefereeChoice = (ValuePopupButton) judges1.addComponent(new ValuePopupButton(
                "eventprops.areferee", ec.getJudge(event, JudgeAssign.ASSISTANT),
                30, sjhan, sjhan, jnf), 1, 1);
        judges1.addComponent(new Label(arefereeChoice), 1, 0);
        arefereeChoice.setClickListener(jdgOpen);

        // Build secretary selector.
        sjhan = new SpecialJudgeHandler(JudgeAssign.SECRETARY);
        secretaryChoice = (ValuePopupButton) judges1.addComponent(new ValuePopupButton(
                "eventprops.secretary", ec.getJudge(event, JudgeAssign.SECRETARY),
                30, sjhan, sjhan, jnf), 2, 1);
        judges1.addComponent(new Label(secretaryChoice), 2, 0);
        secretaryChoice.setClickListener(jdgOpen);

        // Separator line.
        JSeparator jsep = (JSeparator)judgesLayout.addComponent(new JSeparator(), 3, 1);
        // The separator is capped at the secretary button's preferred width, so it does not
        // stretch across the whole tab.
        jsep.setMaximumSize(new Dimension(
                secretaryChoice.getPreferredSize().width, jsep.getPreferredSize().height));

        // Build panel selector.
        panelChoice = (ComboBox) judges1.addComponent(new ComboBox("eventprops.panel", PANELS, "A",
                new PanelListener()), 4, 1);
        // The selector starts on panel A. Any change makes PanelListener re-read every
        // panel-specific judge for the panel now chosen.
        judges1.addComponent(new Label(panelChoice), 4, 0);

        // Build panel on rounds selector.
        PanelHandler phan = new PanelHandler();
        // One PanelHandler serves as popup factory, change action and value formatter. The
        // button's value is an integer bit mask of rounds.
        panelSelectChoice = (ValuePopupButton) judges1.addComponent(new ValuePopupButton(
                "eventprops.panel_on_rounds", event.getPanelSelect(),
                30, phan, phan,phan), 5, 1);
        panelSelectChoice.setPopupDirection(SwingConstants.RIGHT);
        judges1.addComponent(new Label(panelSelectChoice), 5, 0);

        // Build judge selectors.
        judgeChoices = new ValuePopupButton[eventType.getMaxJudges()];
        // The loop counts from 1 so that resource keys and labels read judge1, judge2 and so on.
        // Handlers and array slots use the zero-based position i - 1. Initial values are read for
        // panel A, matching the selector's start.
        for (int i = 1; i <= eventType.getMaxJudges(); i++) {
             JudgeHandler jhan = new JudgeHandler(i - 1);
             ValuePopupButton jsel = (ValuePopupButton) judges1.addComponent(new ValuePopupButton(
                     "eventprops.judge" + i, ec.getJudge(event, new JudgeAssign(JudgeAssign.Panel.A, i - 1)),
                     30, jhan, jhan, jnf), 5 + i, 1);
             judges1.addComponent(new Label(jsel), 5 + i, 0);
             judgeChoices[i - 1] = jsel;
             if (syncro) {
                 // The judge type combo box is preset by ordinal. JudgeTypeListener maps the
                 // selected index back through jtypes.
                 SyncroJudgeType type = event.getJudgeType(i-1);
                 ComboBox box = (ComboBox) judges1.addComponent(new ComboBox("eventprops.judge" + i,
                         jtypeNames, jtypeNames[type.ordinal()], new JudgeTypeListener(i - 1)),
                         5 + i, 2);
             }
             jsel.setClickListener(jdgOpen);
        }

        // The reserve uses an ordinary JudgeHandler with the reserve position, so, like the
        // numbered judges, it follows the currently selected panel.
        JudgeHandler jhan = new JudgeHandler(JudgeAssign.POS_RESERVE);
        // Build reserve judge selector.
        reserveChoice = (ValuePopupButton) judges1.addComponent(new ValuePopupButton(
                "eventprops.reserve", ec.getJudge(event, new JudgeAssign(JudgeAssign.Panel.A, JudgeAssign.POS_RESERVE)),
                30, jhan, jhan, jnf), 6 + eventType.getMaxJudges(), 1);
        judges1.addComponent(new Label(reserveChoice), 6 + eventType.getMaxJudges(), 0);

        // Format judges panel.
        WidthManager.layoutMaximumWidth(judges1, 1);

        // Add judges tab to tabbed panel.
        tabs.addTab(RaltavioGUI.getString("eventprops.judges.label"), judgesTab);

        // Event properties panel.
        eventPropsPanel = new JPanel();
        tabs.addTab(RaltavioGUI.getString("eventprops.props.label"),
                new JScrollPane(eventPropsPanel));
        // Fills the properties tab from the controller's visible properties. The same rebuild runs
        // again after ruleset, series or type changes, and after property edits that carry the
        // update flag.
        updateEventProps();

        // Setup maximum widths to form pleasing view.
        tabs.setMaximumSize(tabs.getPreferredSize());
        // After all three tabs are added, the maximum size is pinned to the preferred size so the
        // tabs do not grow beyond their content.
        tabs.setAlignmentY(Component.TOP_ALIGNMENT);

        // Setup entity listeners.
        // Capture changes in event start and end times.
        comp.addEntityDeleteListener(Event.class, this);
        // These six registrations must stay in step with the removals in closePane. A missed
        // removal keeps a closed panel receiving and handling notifications.
        comp.addEntityChangeListener(Event.class, this);
        comp.addCompChangeListener(JudgesChangedEvent.class, this);
        comp.addCompChangeListener(PtcpnsChangedEvent.class, this);
        comp.addCompChangeListener(DiversChangedEvent.class, this);
        comp.addCompChangeListener(EventAssignsChangedEvent.class, this);

        // Setup pane actions.
        paneActions.add(new DeleteEventAction(comp, event));
        // The delete, show results and open diver list actions receive the event instance captured
        // here, not the instances that later replace the field.
        paneActions.add(new CheckEventAction());
        paneActions.add(new CopyJudgesAction());
        paneActions.add(new PasteJudgesAction());
        paneActions.add(new ShowResultsAction(comp, event));
        paneActions.add(new OpenDiverListAction(comp, event));

        // Must come after nextPhaseAction is assigned, which happens while the form is built.
        setNextPhaseEnabled();
    }

    /**
     * Subsets the series list with the series of this event's type.
     *
     * @param seriesList list to modify
     * @return SeriesSpec currently selected series, if in the list, <code>null</code> otherwise
     */
    private SeriesRules.SeriesSpec filterSeriesList(List<SeriesRules.SeriesSpec> seriesList) {
        // Both comparisons use ==. Specs of another event type are removed through the iterator,
        // which edits the caller's list in place. For example, given specs for normal and
        // synchronized types on a normal event, only the normal specs stay, sorted by name.
        SeriesRules.SeriesSpec selSeries = null;
        Iterator<SeriesRules.SeriesSpec> i = seriesList.iterator();
        while (i.hasNext()) {
            SeriesRules.SeriesSpec series = i.next();
            if (series.type != eventType) {
                i.remove();
            } else if (series.series == event.getSeries()) {
               selSeries = series;
            }
        }
        Collections.sort(seriesList, SeriesSpecNameCmp.INSTANCE);
        return selSeries;
    }

    /**
     * Tells if this panel is for the given event.
     *
     * @param event the event to test
     * @return <code>true</code> if the panel is for the given event, <code>false</code> otherwise
     */
    public boolean isEvent(Event event) {
        // Compares primary keys, so a different instance of the same stored event still matches.
        // This matters because notifications and stores hand back fresh instances.
        return this.event.getPk().equals(event.getPk());
    }

    /**
     * Returns the event for this panel.
     *
     * @return the event for this panel
     */
    public Event getEvent() {
        return event;
    }

    /**
     * Notification of closing the pane.
     *
     * @return always <code>true</code>
     */
    @Override
    public boolean closePane() {
        // Removes exactly the registrations made in the constructor. It always returns true, so
        // closing is never refused.
        comp.removeEntityDeleteListener(Event.class, this);
        comp.removeEntityChangeListener(Event.class, this);
        comp.removeCompChangeListener(JudgesChangedEvent.class, this);
        comp.removeCompChangeListener(PtcpnsChangedEvent.class, this);
        comp.removeCompChangeListener(DiversChangedEvent.class, this);
        comp.removeCompChangeListener(EventAssignsChangedEvent.class, this);
        return true;
    }

    /**
     * Returns the title for this panel.
     *
     * @return name of the event
     * @see PanelContainer
     */
    public String getTitle() {
        // The title is derived through the controller. Both edit base classes call this after
        // every change, so a changed phase name or number shows in the host.
        return event.getName(ec);
    }

    /**
     * Checks if the removed event is this event, and if so closes the panel.
     *
     * @param ev event that was deleted from the database
     */
    @Override
    public void entityDeleted(EntityDeletedEvent ev) {
        // The cast relies on this panel having registered for Event deletions only.
        Event delEvent = (Event) ev.getSubject();
        if (isEvent(delEvent)) {
            // Listeners are removed before the host is told, so the closed panel gets no further
            // notifications.
            closePane();
            host.panelClosed(this);
        }
    }

    /**
     * Notifies this pane of changed event. Updates start and end times of the event.
     *
     * @param ev the change event
     */
    @Override
    public void entityChanged(EntityChangedEvent ev) {
        // Only changes to this same event matter. The field is replaced so a phase change made
        // elsewhere is seen, and a null time leaves its field showing the previous value.
        Object entity = ev.getSubject();
        if (entity instanceof Event) {
            Event event = (Event) entity;
            if (isEvent(event)) {
                this.event = event; // Update if event phase changes.
                Date startTime = event.getStartTime();
                Date endTime = event.getEndTime();
                if (startTime != null) {
                    startTField.updateValue(startTime);
                }
                if (endTime != null) {
                    endTField.updateValue(endTime);
                }
            }
        }
    }

    /**
     * Updates information on this panel.
     */
    @Override
    public void compChanged(CompetitionDataEvent ev) {
        // Each test goes through Object so that instanceof compiles however the concrete event
        // classes relate to the declared parameter type. Participant changes always refresh the
        // divers, diver changes only when they concern this event, and judge assignment changes
        // only for this event.
        if ((Object) ev instanceof JudgesChangedEvent) {
            updateJudges();
        } else if ((Object) ev instanceof PtcpnsChangedEvent) {
            updateDivers();
        } else if ((Object) ev instanceof DiversChangedEvent) {
            if (((DiversChangedEvent) (Object) ev).isEvent(event)) {
                updateDivers();
            }
        } else if (((Object) ev instanceof EventAssignsChangedEvent)
                && isEvent(((EventAssignsChangedEvent) (Object) ev).getSubject())) {
            updateJudges();
        }
    }

    /**
     * Returns the pane actions of this panel.
     *
     * @return the pane actions of this panel
     * @see PanelContainer
     */
    @Override
    public List<Action> getPaneActions() {
        return paneActions;
    }

    /**
     * Updates the phase name editable status with necessary UI updates.
     */
    private void setPhaseNameEditable() {
        // Acts only when the status actually flips, so text the user is typing is not overwritten.
        // An editable field shows the stored phase name and a read-only one shows the controller's
        // derived name.
        if (ec.isPhaseNameEditable(event)) {
            if (!nameField.isEditable()) {
                nameField.setEditable(true);
                nameField.setText(event.getPhaseName());
            }
        } else {
            if (nameField.isEditable()) {
                nameField.setEditable(false);
                nameField.setText(ec.getPhaseName(event));
            }
        }
    }

    /**
     * Updates next phase button status with necessary UI updates.
     */
    private void setNextPhaseEnabled() {
        // Next phase is offered only for a cup type other than 0 that is not already in the final
        // phase. For example, cup type 0 disables it in any phase, and a non-zero cup type in the
        // final phase disables it too.
        if (event.getCupType() == 0) {
            nextPhaseAction.setEnabled(false);
        } else if (event.getPhase() == EventFormat.PHASE_FINAL) {
            nextPhaseAction.setEnabled(false);
        } else {
            nextPhaseAction.setEnabled(true);
        }
    }

    /**
     * Returns the current judge panel.
     *
     * @return the current judge panel
     */
    JudgeAssign.Panel getCurrentPanel() {
        // Selector index 0 means panel A; any other index means panel B.
        return panelChoice.getSelectedIndex() == 0 ? JudgeAssign.Panel.A : JudgeAssign.Panel.B;
    }

    /**
     * Updates judge selector settings.
     */
    private void updateJudges() {
        // The three special judges are panel-independent. The numbered judges and the reserve are
        // read for the panel currently selected.
        refereeChoice.setValue(ec.getJudge(event, JudgeAssign.REFEREE));
        arefereeChoice.setValue(ec.getJudge(event, JudgeAssign.ASSISTANT));
        secretaryChoice.setValue(ec.getJudge(event, JudgeAssign.SECRETARY));

        JudgeAssign.Panel panel = getCurrentPanel();
        for (int i = 0; i < eventType.getMaxJudges(); i++) {
             JudgeAssign ja = new JudgeAssign(panel, i);
             Judge j = ec.getJudge(event, ja);
             judgeChoices[i].setValue(j);
        }

        reserveChoice.setValue(ec.getJudge(event, new JudgeAssign(panel, JudgeAssign.POS_RESERVE)));
        panelSelectChoice.setValue(event.getPanelSelect());
    }

    /**
     * Updates divers list settings.
     */
    private void updateDivers() {
        // The selected diver is remembered so it can be reselected after the list is replaced. The
        // match is by primary key because the refreshed list holds new instances.
        Diver curDiver = (Diver) diverList.getSelectedValue();
        List<Diver> divers;
        boolean startList = false;
        // Start order is shown only when a start list exists. Otherwise the mode falls back to
        // alphabetical and the plain name format is used.
        if (diverDispMode.getSelectedIndex() != 0) {
            if (ec.hasStartList(event)) {
                startList = true;
                diverList.setListCellFormat(new DiverPosNameFormat(comp.getDiverCtrl()));
            } else {
                diverDispMode.setSelectedIndex(0);
                diverList.setListCellFormat(new DiverNameFormat(comp.getDiverCtrl()));
            }
        } else {
            diverList.setListCellFormat(new DiverNameFormat(comp.getDiverCtrl()));
        }
        if (!startList) {
            divers = ec.getDivers(event);
            Collections.sort(divers, new DiverNameCmp(comp.getDiverCtrl(), comp.getNameFormat()));
        } else {
            divers = ec.getStartList(event);
        }
        // Dragging is enabled only in start order with the toggle pressed. In alphabetical order
        // the toggle is released and dragging is turned off, so a reorder can never be applied to
        // an alphabetical view.
        if (startList && setStartList.isSelected()) {
            diverList.setDragEnabled(startList);
        }
        if (!startList) {
            setStartList.setSelected(false);
            diverList.setDragEnabled(startList);
        }
        diverList.setList(divers);
        if (curDiver != null) {
            for (Diver diver : divers) {
                if (curDiver.getPk().equals(diver.getPk())) {
                    diverList.setSelectedValue(diver, true);
                    break;
                }
            }
        }
        // The delete action follows whether the restored selection succeeded.
        if (diverList.getSelectedValue() != null) {
            delDiverAction.setEnabled(true);
        } else {
            delDiverAction.setEnabled(false);
        }
    }

    /**
     * Updates event properties panel.
     */
    private void updateEventProps() {
        // Properties marked invisible are removed from the controller's list before the layout is
        // built.
        List<Property> props = ec.getProperties(event);
        Iterator<Property> i = props.iterator();
        while (i.hasNext()) {
            Property p = i.next();
            if (!p.visible) {
                i.remove();
            }
        }
        // The panel is rebuilt from nothing on every call, so old components and their listeners
        // are dropped.
        eventPropsPanel.removeAll();
        TableLayout layout1 = new TableLayout(eventPropsPanel, 1, 1);
        // With no visible properties, a lone separator fills the tab.
        if (props.isEmpty()) {
            layout1.addComponent(new Separator(), 0, 0);
        } else {
            TableLayout.Group layout =
                layout1.addGroup(layout1.newGroup(props.size(), 2), 0, 0);
            for (int i1 = 0; i1 < props.size(); i1++) {
                Property p = props.get(i1);
                JComponent component;
                // Create input component.
                switch (p.type) {
                case STRING:
                    component = new TextField("prop." + p.id, (String) p.value,
                            20, 0, new PropListener(p));
                    if (!p.editable) {
                        ((TextField) component).setEditable(false);
                    }
                    break;
                case INTEGER:
                    component = new IntField("prop." + p.id, (Integer) p.value,
                            0, Integer.MAX_VALUE, 1, new PropListener(p));
                    if (!p.editable) {
                        ((IntField) component).setEnabled(false);
                    }
                    break;
                case BOOLEAN:
                    component = new CheckBox(null, (Boolean) p.value,  new PropListener(p));
                    if (!p.editable) {
                        ((CheckBox) component).setEnabled(false);
                    }
                    break;
                case NUMBER:
                    component = new NumberField("prop." + p.id, (Integer) p.value,
                           new PropListener(p));
                    if (!p.editable) {
                        ((NumberField) component).setEditable(false);
                    }
                    break;
                default:
                    // An unknown type skips both the component and its label, leaving that grid
                    // row empty.
                    continue;   // Unknown type - ignore.
                }
                if (p.description != null) {
                    component.setToolTipText(p.description);
                }
                layout.addComponent(component, i1, 1);
                raltavio.swing.Label label = (raltavio.swing.Label) layout.addComponent(
                        new raltavio.swing.Label(component, p.name, null), i1, 0);
                if (p.description != null) {
                    label.setToolTipText(p.description);
                }
             }
            // The group is pinned to its preferred size and aligned left so it does not stretch
            // across the tab.
            layout.setMaximumSize(layout.getPreferredSize());
            layout.setAlignmentX(Component.LEFT_ALIGNMENT);
        }
        // Swing needs revalidate and repaint after components are removed and added on a panel
        // that may already be showing.
        eventPropsPanel.revalidate();
        eventPropsPanel.repaint();
    }

    /**
     * Sets judges tab as active tab.
     */
    public void activateJudgesTab() {
        // Tabs are added in the order divers, judges, properties, so index 1 is the judges tab.
        tabs.setSelectedIndex(1);
    }

    /**
     * Panel factory for ruleset selection panel.
     *
     */
    private final class RulesetPopupFactory implements PopupPaneFactory {
        /** {@inheritDoc} */
        @Override
        public RuleSelPane createPopupPane() {
            // The popup lists the competition's series rulesets and preselects the event's current
            // ruleset.
            return new RuleSelPane(comp.getDCGUI(),
                    comp.getDCGUI().getSeriesRulesets(comp), event.getRuleset());
        }
    }

    /**
     * Base class for abstract actions implementing modifications to the event.
     */
    private abstract class EventChangeAction extends AbstractAction1 {
        /**
         * Returns modified instance of the event or <code>null</code> for no modification.
         *
         * @param source source of the action
         * @return Event modified instance of the event
         */
        abstract Event change(Object source);

        /**
         * Called after modification of the entity has been stored to database.
         */
        abstract void postChange();

        /**
         * Called by <code>actionPerformed()</code> method and change event is modified
         * accordingly.
         *
         * @param source source of the change event
         */
        @Override
        protected void internalActionPerformed(Object source) {
            // Does nothing once the competition is destroyed. The subclass's change runs first and
            // the commit always follows, even when change returns null. The field is replaced only
            // by a non-null result, and then the title is refreshed and postChange runs.
            if (comp.isDestroyed()) {
                return;
            }

            // Update event.
            Event event = change(source);
            comp.commit();

            // Store the modified event.
            if (event != null) {
                EventProps.this.event = event;
            }

            // Post-processing.
            host.updatePanelTitle(EventProps.this, getTitle());
            postChange();
        }
    }

    /**
     * Base class for abstract actions implementing modifications to the event.
     */
    private abstract class EventEditAction extends AbstractAction1 {
        /**
         * Makes necessary modifications to the modifiable instance of the change
         * event instance.
         *
         * @param event modifiable instance of the change event
         * @param source source of the modification
         */
        protected abstract void change(Event event, Object source);

        /**
         * Called after modification of the entity has been stored to database.
         */
        protected void postChange() {
            // Default implementation does nothing.
        }

        /**
         * Called by <code>actionPerformed()</code> method and change event is modified
         * accordingly.
         *
         * @param source source of the change event
         */
        @Override
        protected void internalActionPerformed(Object source) {
            // Unlike EventChangeAction, this reloads the event by primary key and edits that fresh
            // copy. If the event no longer exists it returns without committing. The instance
            // returned by store replaces the field, so later handlers see the stored state.
            if (comp.isDestroyed()) {
                return;
            }

            // Update event.
            Event event = ec.getEvent(EventProps.this.event.getPk());
            if (event == null) {
                return;
            }
            change(event, source);
            event = ec.store(event);
            comp.commit();

            // Store the modified event.
            EventProps.this.event = event;

            // Post-processing.
            host.updatePanelTitle(EventProps.this, getTitle());
            postChange();
        }
    }

    /**
     * Implements processing of ruleset change.
     */
    private final class RulesetListener extends EventChangeAction {
        /** {@inheritDoc} */
        @Override
        protected Event change(Object source) {
            // A ruleset whose name starts with "user:" is first copied into the competition, so
            // the event can refer to it by name.
            Ruleset r = (Ruleset) ((ValuePopupButton) source).getValue();
            // Store custom ruleset to competition.
            if (r.getRulesetName().startsWith("user:")) {
                comp.getCompetitionCtrl().addUserRuleset(comp.getUserRuleset(r.getRulesetName()), false);
            }
            try {
                return ec.setRuleset(event, r.getRulesetName());
            } catch (EventTypeNotSupportedException ex) {
                String etype;
                switch (event.getEventType()) {
                case NORMAL:
                    etype = RaltavioGUI.getString("newevent.type.normal");
                    break;
                case SYNCRO:
                    etype = RaltavioGUI.getString("newevent.type.syncro");
                    break;
                case TEAM:
                    etype = RaltavioGUI.getString("newevent.type.team");
                    break;
                default:
                    etype = "";
                }
                RaltavioGUI.showErrorMessage("msg.event_type_not_supported", etype.toLowerCase());
                ((ValuePopupButton) source).setValue(
                        comp.getDCGUI().getSeriesRules(event.getRuleset(), comp));
            }
            return event;
        }

        /** {@inheritDoc} */
        @Override
        void postChange() {
            // Update ComboBox list values.
            SeriesRules ruleset = event.getSeriesRules(comp.getCompetitionCtrl());
            List<SeriesRules.SeriesSpec> seriesList = ruleset.getSeriesList();
            // The series list is rebuilt and filtered for the new ruleset. If the event's series
            // is not in it, the first entry is selected.
            SeriesRules.SeriesSpec selSeries = filterSeriesList(seriesList);
            seriesChoice.setItems(seriesList.toArray());
            if (selSeries == null) {
                selSeries = seriesList.get(0);
            }
            seriesChoice.setSelectedItem(selSeries);

            List<SeriesRules.TypeSpec> typeList = ruleset.getSeriesTypes(event);
            // The type list is re-read for the event as it is now, and the selection follows the
            // event's current type spec.
            int j = typeList.indexOf(event.getTypeSpec());
            typeChoice.setItems(typeList.toArray());
            typeChoice.setSelectedIndex(j);

            // Update event properties dialog.
            updateEventProps();
        }
    }

    /**
     * Implements processing of series change.
     */
    private final class SeriesListener extends EventChangeAction {
        /** {@inheritDoc} */
        @Override
        protected Event change(Object source) {
            // The combo box holds SeriesSpec items. Only their series value is passed to the
            // controller, which returns the updated event.
            SeriesRules.SeriesSpec series = (SeriesRules.SeriesSpec)((ComboBox) source).getSelectedItem();
            return ec.setSeries(event, series.series);
        }

        /** {@inheritDoc} */
        @Override
        void postChange() {
            // Update ComboBox list values.
            SeriesRules ruleset = event.getSeriesRules(comp.getCompetitionCtrl());
            List<SeriesRules.TypeSpec> typeList = ruleset.getSeriesTypes(event);
            int j = typeList.indexOf(event.getTypeSpec());
            typeChoice.setItems(typeList.toArray());
            typeChoice.setSelectedIndex(j);

            // Update event properties dialog.
            updateEventProps();
        }
    }

    /**
     * Implements processing of competition type change.
     */
    private final class CompTypeListener extends EventChangeAction {
        /** {@inheritDoc} */
        @Override
        protected Event change(Object source) {
            SeriesRules.TypeSpec type = (SeriesRules.TypeSpec) ((ComboBox) source).getSelectedItem();
            // Only the type value of the selected TypeSpec is handed to the controller.
            return ec.setCompType(event, type.type);
        }

        /** {@inheritDoc} */
        @Override
        void postChange() {
            // Update phase name field editable status.
            setPhaseNameEditable();
            // A new competition type can change both the phase name rule and the cup type, so both
            // controls are re-evaluated.
            setNextPhaseEnabled();

            // Update event properties dialog.
            updateEventProps();
        }
    }

    /**
     * Updates event number field similar to a regular field listener.
     */
    private final class EventNumberListener extends EventEditAction {
        /** {@inheritDoc} */
        @Override
        protected void change(Event event, Object source) {
            // The text is stored exactly as typed. EventEditAction reloads, stores and commits
            // around this call.
            event.setNumber(((TextField) source).getText());
        }
    }

    /**
     * Updates phase name event field similar to a regular field listener.
     */
    private final class PhaseNameListener extends EventEditAction {
        /** {@inheritDoc} */
        @Override
        protected void change(Event event, Object source) {
            // Writes the stored phase name. The field is editable only when the controller allows
            // it, as set in setPhaseNameEditable.
            event.setPhaseName(((TextField) source).getText());
        }
    }

    /**
     * Implements processing of special judge selector (referee, assistant, secretary)
     * value changes.
     */
    private final class SpecialJudgeHandler extends EventChangeAction implements PopupPaneFactory {
        /** Judge assignment. */
        private final JudgeAssign ja;

        /**
         * Constructs special judge handler for given judge assignment.
         *
         * @param ja judge assignment
         */
        SpecialJudgeHandler(JudgeAssign ja) {
            // The assignment is fixed for a special role, unlike JudgeHandler, whose assignment
            // depends on the current panel.
            this.ja = ja;
        }

        /** {@inheritDoc} */
        @Override
        public JudgeSelectPopup createPopupPane() {
            // The popup preselects the judge currently assigned to this role.
            return new JudgeSelectPopup(comp, ec.getJudge(event, ja), true);
        }

        /** {@inheritDoc} */
        @Override
        protected Event change(Object source) {
            // The controller applies the assignment and returns the updated event, which
            // EventChangeAction stores in the field.
            return ec.assignJudge(event, ja, (Judge) ((ValuePopupButton) source).getValue());
        }

        /** {@inheritDoc} */
        @Override
        void postChange() {
            // Empty implementation.
        }
    }

    /**
     * Implements processing of judge panel selector value changes.
     */
    private final class PanelListener implements ActionListener {
        /** {@inheritDoc} */
        @Override
        public void actionPerformed(ActionEvent ev) {
            // Errors are reported through the GUI instead of escaping the Swing listener.
            try {
                updateJudges();
            } catch (Exception ex) {
                RaltavioGUI.reportError(PanelListener.this, ex);
            }
        }
    }

    /**
     * Implements processing of judge selector value changes.
     */
    private final class JudgeHandler extends EventChangeAction implements PopupPaneFactory {
        /** judge position from zero onwards. */
        private final int jpos;

        /**
         * Constructs judge handler for given judge position.
         *
         * @param jpos judge position from 0 onwards
         */
        JudgeHandler(int jpos) {
            // The position is zero-based. The reserve uses the special reserve position constant
            // instead of an index.
            this.jpos = jpos;
        }

        /**
         * Returns current judge assignment.
         *
         * @return current judge assignment
         */
        private JudgeAssign getJudgeAssign() {
            // The assignment is built at call time from the current panel selector, so the same
            // button edits panel A or panel B depending on that selection.
            return new JudgeAssign(getCurrentPanel(), jpos);
        }

        /** {@inheritDoc} */
        @Override
        public JudgeSelectPopup createPopupPane() {
            // The popup preselects the judge at this position on the panel currently shown.
            Judge j = ec.getJudge(event, getJudgeAssign());
            return new JudgeSelectPopup(comp, j, true);
        }

        /** {@inheritDoc} */
        @Override
        protected Event change(Object source) {
            return ec.assignJudge(event, getJudgeAssign(), (Judge) ((ValuePopupButton) source).getValue());
        }

        /** {@inheritDoc} */
        @Override
        void postChange() {
            // Empty implementation.
        }
    }

    /**
     * Implements popup for judge panel on rounds selection.
     */
    private final class PanelHandler extends EventEditAction implements PopupPaneFactory, ValueFormat {
        /** StringBuilder used to format string representation. */
        private final StringBuilder buf = new StringBuilder();

        /** {@inheritDoc} */
        @Override
        public PanelSelectPopup createPopupPane() {
            // The popup receives the current round mask, the panel shown and the number of rounds,
            // so it can mark which rounds use that panel.
            return new PanelSelectPopup(comp, event.getPanelSelect(),
                    getCurrentPanel(), ec.getRounds(event));
        }

        /** {@inheritDoc} */
        @Override
        protected  void change(Event event, Object source) {
            // The popup's value is an Integer mask, which is stored on the fresh event copy.
            event.setPanelSelect(((Integer) ((ValuePopupButton) source).getValue()).intValue());
        }

        /** {@inheritDoc} */
        @Override
        public String toString(Object value) {
            // Bit r of the mask describes round r + 1. With panel A shown, rounds whose bit is 1
            // are listed, and with panel B shown, rounds whose bit is 0. For example, mask 5
            // (binary 101) with 3 rounds gives "1, 3" for A and "2" for B. If every round matches,
            // the "all" text is returned, and if none matches, the "none" text.
            int ps = ((Integer) value).intValue();
            int nr = ec.getRounds(event);
            // The buffer is a field reused across calls, so it is emptied before each format.
            if (buf.length() > 0) {
                buf.delete(0, buf.length());
            }
           int cmp = getCurrentPanel() == JudgeAssign.Panel.A ? 1 : 0;
           boolean allRounds = true;
            // With zero rounds the loop never runs, allRounds stays true and the "all" text is
            // returned.
            for (int r = 0; r < nr; r++) {
                int s = (ps >> r) & 1;
                if (s == cmp) {
                    if (buf.length() > 0) {
                        buf.append(", ");
                    }
                    buf.append(r + 1);
                } else {
                    allRounds = false;
                }
            }
            if (allRounds) {
                return RaltavioGUI.getString("eventprops.panel_on_rounds.all");
            } else if (buf.length() == 0) {
                return RaltavioGUI.getString("eventprops.panel_on_rounds.none");
            } else {
                return buf.toString();
            }
        }
    }

    /**
     * Event change listener for synchronized judge types.
     */
    private final class JudgeTypeListener extends EventEditAction {
        /** position of the judge from zero onwards. */
        private final int pos;

        /* Create listener for given judge position type.
         *
         * @param pos judge position from zero onwards.
         */
        JudgeTypeListener(int pos) {
            // The position is zero-based and matches the judge row the combo box sits in.
            this.pos = pos;
        }

        /** {@inheritDoc} */
        @Override
        protected void change(Event event, Object source) {
            // The combo box index equals the type's ordinal because names were stored by ordinal
            // in the constructor.
            SyncroJudgeType type = jtypes[((ComboBox) source).getSelectedIndex()];
            event.setJudgeType(pos, type);
        }
    }

    /**
     * Notification handler for start time changes.
     */
    private final class StartTimeListener extends EventEditAction {
        /** {@inheritDoc} */
        @Override
        protected void change(Event event, Object source) {
            // A start after the current end pushes the end to the same moment, both on the event
            // and in the end field. For example, with end 10:00 and a new start of 11:00, both
            // become 11:00.
            Date newValue = ((DateTimeField) source).getDate();
            if (event.getEndTime() != null && event.getEndTime().before(newValue)) {
                event.setEndTime(newValue);
                endTField.setDate(newValue);
            }
            event.setStartTime(newValue);
        }
    }

    /**
     * Notification handler for end time changes.
     */
    private final class EndTimeListener extends EventEditAction {
        /** {@inheritDoc} */
        @Override
        protected void change(Event event, Object source) {
            // This mirrors the start listener: an end before the current start pulls the start
            // back to the same moment, in both the event and the start field.
            Date newValue = ((DateTimeField) source).getDate();
            if (event.getStartTime() != null && event.getStartTime().after(newValue)) {
                event.setStartTime(newValue);
                startTField.setDate(newValue);
            }
            event.setEndTime(newValue);
        }
    }

    /**
     * Selection handler for divers order list.
     */
    private final class DiverDispModeListener extends AbstractAction1 {
        /** {@inheritDoc} */
        @Override
        protected void actionPerformed() {
            // Choosing start order without a start list offers a random draw, but only if the
            // event has divers. Option 0 draws and commits. Declining, or having no divers,
            // reverts the selector to alphabetical and returns without refreshing.
            if (diverDispMode.getSelectedIndex() == 1 && !ec.hasStartList(event)) {
                boolean draw = false;
                if (ec.getDiverCount(event) > 0) {
                    if (RaltavioGUI.showOptionDialog("draw_start_list", new String[]{".draw", ".dont_draw"}) == 0) {
                        draw = true;
                    }
                }
                if (draw) {
                    ec.randomStartList(event);
                    comp.commit();
                } else {
                    diverDispMode.setSelectedIndex(0);
                    return;
                }
            }
            updateDivers();
        }
    }

    /**
     * Action handler for diver list selection.
     */
    private final class DiverListener extends AbstractAction1 {
        /** {@inheritDoc} */
        @Override
        protected void actionPerformed() {
            // Opens the diver editor for the selected diver, if there is one.
            Diver diver = (Diver) diverList.getSelectedValue();
            if (diver != null) {
                comp.openDiverEditor(event, diver);
            }
        }
    }

    /**
     * Selection listeners of diver list component.
     */
    private final class DiverSelectListener extends AbstractAction1 {
        /** {@inheritDoc} */
        @Override
        protected void actionPerformed() {
            // Keeps the delete action enabled only while a diver is selected.
            if (diverList.getSelectedValue() != null) {
                delDiverAction.setEnabled(true);
            } else {
                delDiverAction.setEnabled(false);
            }
        }
    }

    /**
     * Action for adding new divers to event.
     */
    private final class NewDiverAction extends AbstractAction {
        /** {@inheritDoc} */
        @Override
        protected void actionPerformed() {
            // Check if new diver can be added.
            boolean keepStartList = true;
            // With an existing start list the user picks keep (0), remove (1) or cancel (2).
            // Cancel or closing the dialog aborts. Remove passes false, so the controller adds the
            // diver without keeping the start list.
            if (ec.hasStartList(event)) {
                int sel = RaltavioGUI.showOptionDialog("keep_start_list",
                        new String[]{".keep", ".remove", "cancel"});
                if (sel == 2 || sel == JOptionPane.CLOSED_OPTION) {
                    return;
                } else if (sel == 1) {
                    keepStartList = false;
                }
            }

            // Create a new empty diver and let it be edited.
            Diver diver = ec.newDiver(event, keepStartList);
            comp.commit();
            // The commit runs even when no diver is created. The editor opens only for a created
            // diver.
            if (diver != null) {
                comp.openDiverEditor(event, diver);
            }
        }
    }

    /**
     * Action for removing divers from event.
     */
    private final class DelDiverAction extends AbstractAction {
        /** {@inheritDoc} */
        @Override
        protected void actionPerformed() {
            Diver diver = (Diver) diverList.getSelectedValue();
            if (diver != null) {
                // Deletion of the selected diver is delegated to the shared delete diver action.
                new DeleteDiverAction(comp, diver).actionPerformed();
            }
        }
    }

    /**
     * Action for generation random diver order list.
     */
    private final class DrawStartListAction extends AbstractAction {
        /** {@inheritDoc} */
        @Override
        protected void actionPerformed() {
            // Check if we want to draw start list again.
            if (ec.hasStartList(event)) {
                // When a start list already exists, only option 1 redraws. Option 0 or closing the
                // dialog keeps the current list.
                int sel = RaltavioGUI.showOptionDialog("draw_start_list_again",
                        new String[]{".dont_draw", ".draw"});
                if (sel != 1) {
                    return;
                }
            }

            // Draw start list.
            ec.randomStartList(event);
            comp.commit();

            // Update UI to reflect new start list.
            updateDivers();
        }
    }

    /**
     * Action for toggling set start list mode.
     */
    private final class SetStartListAction extends AbstractAction {
        /** {@inheritDoc} */
        @Override
        protected void actionPerformed() {
            // Releasing the toggle turns dragging off and leaves start order if no start list
            // exists.
            if (!setStartList.isSelected()) {
                diverList.setDragEnabled(false);
                if (diverDispMode.getSelectedIndex() == 1 && !ec.hasStartList(event)) {
                    diverDispMode.setSelectedIndex(0);
                }
            } else {
                // Check if we want to start changing start list.
                if (ec.hasStartList(event)) {
                    // Pressing the toggle with an existing start list asks first; only option 1
                    // enables dragging, anything else releases the toggle again. Without a start
                    // list, one is drawn at random and committed. In both continuing cases the
                    // view switches to start order.
                    int sel = RaltavioGUI.showOptionDialog("change_start_list",
                            new String[]{".dont", ".do"});
                    if (sel == 1) {
                        diverList.setDragEnabled(true);
                    } else {
                        setStartList.setSelected(false);
                        return;
                    }
                } else {
                    ec.randomStartList(event);
                    comp.commit();
                }

                if (diverDispMode.getSelectedIndex() == 0) {
                    diverDispMode.setSelectedIndex(1);
                }
            }
        }
    }

    /**
     * Handler for start list order handling.
     */
    private final class StartListHandler extends  AbstractListOrderHandler {
        /** {@inheritDoc} */
        @Override
        protected void actionPerformed() {
            // Get diver move event.
            int newIndex = orderEvent.getNewIndex();
            // The new index is the drop position in the displayed list, or -1 to move the diver to
            // the end.
            Object data = orderEvent.getData();

            // Reconstruct the start list.
            List divers = diverList.getList();
            List<Diver> startList = new ArrayList<>(divers.size());
            int i = 0;
            // The moved diver is inserted just before the element currently at newIndex, and its
            // old entry is skipped by identity. For example, moving D in [A, B, C, D] to index 1
            // gives [A, D, B, C]. With -1, nothing is inserted in the loop and D is appended
            // afterwards.
            for (Object divero : divers) {
                if (i == newIndex) {
                    startList.add((Diver) data);
                }
                if (divero != data) {
                    Diver diver = (Diver) divero;
                    startList.add(diver);
                }
                i++;
            }
            if (newIndex == -1) {
                startList.add((Diver) data);    // Put in the end of the list.
            }

            // Store new start list.
            ec.setStartList(event, startList);
            comp.commit();

            // Update UI to reflect new start list.
            updateDivers();
        }
    }

    /**
     * Implements processing of next phase action.
     */
    private final class NextPhaseAction extends AbstractAction {
        /** {@inheritDoc} */
        @Override
        protected void actionPerformed() {
            // Check that next phase isn't allocated.
            int phaseGroup = ec.getPhaseGroup(event);
            // Phases at or before the current one are ignored. Any later phase that already has an
            // event blocks the move, unless the event has a non-zero phase group and that phase is
            // in the same group.
            for (EventPhase ep : ec.getEventPhases(event)) {
                if (ep.event != null) {
                    if (ep.phase <= event.getPhase()) {
                        continue;
                    }
                    if (phaseGroup == 0 || ep.group != phaseGroup) {
                        RaltavioGUI.showErrorMessage("msg.phase_already");
                        return;
                    }
                }
            }
            // The controller must report the event as done before the next phase can be created.
            if (!ec.isDone(event)) {
                RaltavioGUI.showErrorMessage("msg.event_not_ready");
                return;
            }

            // Update event.
            ec.nextPhase(event);

            // Create list of divers in next phases.
            for (EventPhase ep : ec.getEventPhases(event)) {
                // Select only following phases.
                if (ep.phase > event.getPhase() && ep.event != null) {
                    // Divers are checked for every later phase that has an event, and a single
                    // commit follows. Editors are then opened for those same phases.
                    ec.checkDivers(ep.event);
                }
            }
            comp.commit();

            // Open next phases.
            for (EventPhase ep : ec.getEventPhases(event)) {
                // Open only following phases.
                if (ep.phase > event.getPhase() && ep.event != null) {
                    comp.openEventEditor(ep.event);
                }
            }
        }
    }

    /**
     * Notification handler for set property changes.
     */
    private final class PropListener extends AbstractAction1 {
        /** Property. */
        private final Property prop;

        /**
         * Constructs property change handler.
         *
         * @param prop property to update
         */
        PropListener(Property prop) {
            // The property carries its id, type and update flag, which decide how its value is
            // stored and whether the tab is rebuilt.
            this.prop = prop;
        }

        /**
         * Stores the new property value from the source component.
         *
         * @param source source of the change notification
         */
        @Override
        protected void internalActionPerformed(Object source) {
            if (comp.isDestroyed()) {
                return;
            }

            // Get new property value.
            Object propValue;
            // The source component decides how the value is read, and the first matching type
            // wins. Any other source type is a state error.
            if (source instanceof NumberField) {
                propValue = ((NumberField) source).getValue();
            } else if (source instanceof IntField) {
                propValue = ((IntField) source).getValue();
            } else if (source instanceof TextField) {
                propValue = ((TextField) source).getText();
            } else if (source instanceof CheckBox) {
                propValue = Boolean.valueOf(((CheckBox) source).isSelected());
            } else {
                throw new IllegalStateException();
            }

            // Update property and commit changes.
            Event e = ec.setPropertyValue(event, prop.id, propValue);
            // A null result means the controller stored nothing, so there is no commit and no
            // field swap. A property with the update flag rebuilds the whole properties tab, since
            // other visible properties may depend on it.
            if (e != null) {
                comp.commit();
                event = e;
                if (prop.update) {
                    updateEventProps();
                }
            }
        }
    }

    /**
     * Competition check action.
     */
    private final class CheckEventAction extends AbstractAction {
        /** {@inheritDoc} */
        @Override
        protected void actionPerformed() {
            boolean errors = false;
            try {
                // All three checks always run, and each failure shows its own dialog. The commit
                // runs whatever the results, and the busy state is cleared in finally even if a
                // check throws.
                RaltavioGUI.setBusy(true);
                if (!ec.checkJudges(event)) {
                    RaltavioGUI.showErrorDialog("event.invalid_judges");
                    errors = true;
                }
                if (!ec.hasStartList(event)) {
                    RaltavioGUI.showErrorDialog("event.no_startlist");
                    errors = true;
                }
                if (!ec.checkDivers(event)) {
                    RaltavioGUI.showErrorDialog("event.invalid_divers");
                    errors = true;
                }
                comp.commit();
            } finally {
                RaltavioGUI.setBusy(false);
            }
            // A failed check clears the status message; a clean run shows the success message.
            if (errors) {
                RaltavioGUI.clearMessage();
            } else {
                RaltavioGUI.showMessage("eventprops.msg.check_ok");
            }
        }
    }

    /**
     * Listener class that opens judge editor when judge select button is clicked.
     */
    private final class JudgeOpenListener extends AbstractAction1 {
        /** {@inheritDoc} */
        @Override
        protected void internalActionPerformed(Object source) {
            // Only opens the judge editor when a judge is assigned to the clicked button.
            Judge j = (Judge) ((ValuePopupButton) source).getValue();
            if (j != null) {
                comp.openJudgeEditor(j);
            }
        }
    }

    /**
     * Import dive lists action.
     */
    private final class ImportDiveListsAction extends AbstractAction {
        ImportDiveListsAction() {
            super("eventprops.action.import_dl");
        }

        @Override
        protected void actionPerformed() {
            // Check if we want to import to a started event.
            if (ec.isStarted(event)) {
                // Importing into an event that has started needs explicit confirmation with option
                // 1.
                int sel = RaltavioGUI.showOptionDialog("import_to_started",
                        new String[]{".dont_import", ".import"});
                if (sel != 1) {
                    return;
                }
            }

            // Open load dialog.
            File importFile = RaltavioGUI.getFileLoad("fdialog.import_dl.title", "last_comp_dir",
                    "div", "files.div_filter");

            // Load competition and import dive lists.
            CompetitionManager cman = null;
            // A null file means the load dialog was cancelled, so nothing happens.
            if (importFile != null) {
                try {
                    RaltavioGUI.setBusy(true);
                    cman = new CompetitionManager(RaltavioGUI.getRaltavio());
                    CompetitionCtrl impc = cman.loadCompetition(importFile);
                    // The controller first looks for the matching event in the loaded competition.
                    // Failing that, the user picks one, and if none is picked no dive lists are
                    // imported.
                    Event srcEvent = ec.findSameEvent(event, impc);
                    if (srcEvent == null) {
                        SelectEventDialog selEventDialog = new SelectEventDialog(impc, "impselevent.title");
                        srcEvent = selEventDialog.getEvent();
                    }
                    if (srcEvent != null) {
                        ec.importDiveLists(event, impc, srcEvent);
                    }
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(RaltavioGUI.getMainWindow().getFrame(),
                            ex.getMessage(),
                            RaltavioGUI.getString("dialog.load.title"),
                            JOptionPane.ERROR_MESSAGE);
                    return;
                } catch (InvalidFileException ex) {
                    JOptionPane.showMessageDialog(RaltavioGUI.getMainWindow().getFrame(),
                            ex.getMessage(),
                            RaltavioGUI.getString("dialog.load.title"),
                            JOptionPane.ERROR_MESSAGE);
                    return;
                } catch (ImportException ex) {
                    comp.getCompetitionCtrl().rollback();
                    RaltavioGUI.showErrorDialog("import.failed", ex.getMessage());
                    return;
                } finally {
                    // Runs on every path, including the early returns in the catch blocks. It
                    // clears the busy state and message and closes the loaded competition when its
                    // manager was created.
                    RaltavioGUI.setBusy(false);
                    RaltavioGUI.clearMessage();
                    if (cman != null) {
                        cman.closeAll();
                    }
                }

                // Update competition.
                comp.commit();
                // Reached only when no exception occurred. The import is committed and the event's
                // title is shown in the message.
                RaltavioGUI.showMessage("msg.imported_dl", getTitle());
            }
        }
    }

    @Override
    public Event getPrtSource() {
        // Printing uses the event currently held by the panel, which is the latest stored
        // instance.
        return event;
    }

    @Override
    public String getPrtReport() {
        // No report is named for printing from this panel.
        return null;
    }

    /**
     * Import results action.
     */
    private final class ImportResultsAction extends AbstractAction {
        ImportResultsAction() {
            super("eventprops.action.import_results");
        }

        @Override
        protected void actionPerformed() {
            // Check if we want to import to a started event.
            if (ec.isStarted(event)) {
                // Results import follows the same flow as dive list import: confirm for a started
                // event, pick a file, find or choose the source event, import, then commit.
                int sel = RaltavioGUI.showOptionDialog("import_r_to_started",
                        new String[]{".dont_import", ".import"});
                if (sel != 1) {
                    return;
                }
            }

            // Open load dialog.
            File importFile = RaltavioGUI.getFileLoad("fdialog.import_results.title", "last_comp_dir",
                    "div", "files.div_filter");

            // Load competition and import results.
            if (importFile != null) {
                CompetitionManager cman = null;
                try {
                    RaltavioGUI.setBusy(true);
                    cman = new CompetitionManager(RaltavioGUI.getRaltavio());
                    CompetitionCtrl impc = cman.loadCompetition(importFile);
                    Event srcEvent = ec.findSameEvent(event, impc);
                    if (srcEvent == null) {
                        SelectEventDialog selEventDialog = new SelectEventDialog(impc, "impselevent.title");
                        srcEvent = selEventDialog.getEvent();
                    }
                    if (srcEvent != null) {
                        ec.importResults(event, impc, srcEvent);
                    }
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(RaltavioGUI.getMainWindow().getFrame(),
                            ex.getMessage(),
                            RaltavioGUI.getString("dialog.load.title"),
                            JOptionPane.ERROR_MESSAGE);
                    return;
                } catch (InvalidFileException ex) {
                    JOptionPane.showMessageDialog(RaltavioGUI.getMainWindow().getFrame(),
                            ex.getMessage(),
                            RaltavioGUI.getString("dialog.load.title"),
                            JOptionPane.ERROR_MESSAGE);
                    return;
                } catch (ImportException ex) {
                    // An import failure rolls back the competition's pending changes before the
                    // error is shown.
                    comp.getCompetitionCtrl().rollback();
                    RaltavioGUI.showErrorDialog("import.failed", ex.getMessage());
                    return;
                } finally {
                    // Busy state, message and the loaded competition are cleaned up on every path,
                    // including the early returns.
                    RaltavioGUI.setBusy(false);
                    RaltavioGUI.clearMessage();
                    if (cman != null) {
                        cman.closeAll();
                    }
                }

                // Update competition.
                comp.commit();
                // Reached only on success, after the commit.
                RaltavioGUI.showMessage("msg.imported_results", getTitle());
            }
        }
    }

    /**
     * Copies judges to clip board.
     */
    private final class CopyJudgesAction extends AbstractAction {

        @Override
        protected void actionPerformed() {
            // The event is reloaded by primary key, so the clipboard carries its stored panel
            // selection and judge types together with all judge assignments.
            JudgesTransferable t = new JudgesTransferable(
                    ec.getEvent(event.getPk()), ec.getJudges(event));
            // The GUI singleton is registered as clipboard owner.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(t, RaltavioGUI.INSTANCE);
        }
    }

    /**
     * Paste judges to event.
     */
    private final class PasteJudgesAction extends EventEditAction {
        PasteJudgesAction() {
            initAction("action.PasteJudges");
        }

        /** {@inheritDoc} */
        @Override
        protected void change(Event event, Object source) {
            JudgesTransferable t;
            try {
                // Clipboard content of another flavor, or a read failure, leaves t null, so
                // nothing is changed. The enclosing edit action still stores and commits the
                // unchanged copy.
                t = (JudgesTransferable) Toolkit.getDefaultToolkit().getSystemClipboard().
                        getData(JudgesTransferable.FLAVOR);
            } catch (UnsupportedFlavorException ex) {
                t = null;
            } catch (IOException ex) {
                t = null;
            }
            if (t != null) {
                JudgeCtrl jc = comp.getJudgeCtrl();
                // Every assignment in ALL_ASSIGNS is written. An assignment absent from the copied
                // map is cleared by assigning null, so the paste replaces the whole judge setup.
                for (JudgeAssign ja : JudgeAssign.ALL_ASSIGNS) {
                    Integer pk = (Integer) t.getJudges().get(ja);
                    Judge j;
                    if (pk != null) {
                        j = jc.getJudge(pk);
                    } else {
                        j = null;
                    }
                    ec.assignJudge(event, ja, j);
                }
                // The panel mask is always copied. Synchronized and technical judge types are
                // copied only when both events are synchronized.
                event.setPanelSelect(t.getPanelSelect());
                if (event.isSyncro() && t.isSyncro()) {
                    event.setSyncroJudges(t.getSyncroJudges());
                    event.setTechJudges(t.getTechJudges());
                }

            }
        }

        /** {@inheritDoc} */
        @Override
        protected void postChange() {
            // After the paste is stored, the selectors are re-read so they show the pasted judges
            // for the current panel.
            updateJudges();
        }
    }

}
