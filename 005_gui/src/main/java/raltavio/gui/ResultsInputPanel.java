/*
 * Shows a Swing panel for entering dive results, where the user picks an event and the panel moves
 * through its divers and rounds. For the current dive it shows the dive data and takes the judges'
 * awards, which are typed in or collected from connected devices, then writes them into the
 * competition data. The fields event, diver and round say which dive is on screen, and the
 * listeners and the competition change callbacks keep that state and the widgets in step. Devices
 * are connected from a popup menu, and each one is wrapped in a DeviceInfo held by DeviceHostImpl,
 * which is also the DeviceHost the drivers call back into. Those callbacks are queued onto the
 * Swing event thread with invokeLater jobs, which then update the widgets or forward state to the
 * other devices. Closing the pane disconnects every device and unregisters every listener the
 * constructor added.
 */
package raltavio.gui;

import raltavio.raltavio.Award;
import raltavio.raltavio.CompetitionCtrl;
import raltavio.raltavio.DD;
import raltavio.raltavio.DiveCtrl;
import raltavio.raltavio.DiverCtrl;
import raltavio.raltavio.EventCtrl;
import raltavio.raltavio.EventType;
import raltavio.raltavio.NameFormat;
import raltavio.raltavio.ResultNum;
import raltavio.raltavio.data.Dive;
import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.EventGroup;
import raltavio.raltavio.data.SyncroDive;
import raltavio.raltavio.data.cmp.EventNameCmp;
import raltavio.gui.io.ConfiguredDevice;
import raltavio.gui.io.DeviceChangeListener;
import raltavio.gui.io.DeviceGroup;
import raltavio.gui.io.IOAction;
import raltavio.gui.io.Trigger;
import raltavio.io.AwardRequest;
import raltavio.io.AwardResponse;
import raltavio.io.AwardState;
import raltavio.io.ClosedException;
import raltavio.io.Device;
import raltavio.io.DeviceHost;
import raltavio.io.DeviceOperation;
import raltavio.io.Driver;
import raltavio.io.IOChannel;
import raltavio.io.IODriver;
import raltavio.io.IOType;
import raltavio.io.InvalidConfigurationException;
import raltavio.io.NextDiveRequest;
import raltavio.swing.Button;
import raltavio.swing.ComboBox;
import raltavio.swing.ListCellFormat;
import raltavio.swing.Separator;
import raltavio.swing.TableLayout;
import raltavio.swing.TextDisplay;
import raltavio.swing.TextField;
import raltavio.swing.WidthManager;
import raltavio.ui.event.CompetitionDataEvent;
import raltavio.ui.event.DiversChangedEvent;
import raltavio.ui.event.DivesChangedEvent;
import raltavio.ui.event.EntityChangedEvent;
import raltavio.ui.event.EventAssignsChangedEvent;
import raltavio.ui.event.EventsChangedEvent;
import raltavio.ui.event.JudgesChangedEvent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Keeps the selected event, diver and round in fields, and every action and device job reads them.
 * When event is null nothing is selected: diver and round then carry no meaning, and the actions
 * that need a dive check event first.
 */
@SuppressWarnings("serial")
public class ResultsInputPanel extends JPanel implements CloseablePane, EntityChangeListener, CompChangeListener, DeviceChangeListener, PrintSettingsSource {
	private static final Logger logger = Logger.getLogger(ResultsInputPanel.class.getName());

	// GUI controller parameters
	private final PanelHost host;
	private final Window hostWindow;
	private final CompetitionGUICtrl comp;
	private final EventCtrl ec;
	private final DiverCtrl dc;
	private final DiveCtrl divec;
	
	// components whose styles might get modified
	private final Color comboBackground;
	private final Color textFieldBackground;
	private final ComboBox eventBox;
	private final JLabel eventInfo;
	private final ComboBox diverBox;
	private final TextDisplay teamField;
	private final TextDisplay rankField;
	private final TextDisplay fresultField;
	private final ComboBox roundBox;
	private final TextDisplay panelField;
	private final TextDisplay dive1Field;
	private final TextDisplay height1Field;
	private final TextDisplay dive2Field;
	private final TextDisplay height2Field;
	private final TextDisplay ddField;
	private final TextDisplay sumField;
	private final TextDisplay resultField;
	private final TextDisplay totalField;
	private final JLabel diveTextField;
	/**
	 * Sized for the largest judge count of any event type. Only the first getJudgeCountA(event)
	 * fields are enabled once an event is chosen, and the rest stay disabled.
	 */
	private final AwardField[] awardFields = new AwardField[EventType.getMaxJudgesAll()];
	private final TextField max1Field;
	private final TextField max2Field;
	private final TextField pen1Field;
	private final TextField pen2Field;
	private final TextField maxSField;
	private final TextField penSField;
	
	// actions and buttons
	private final NextDiverAction nextDiverAction;
	private final AcceptAwardsAction acceptAwardsAction;
	private final RequestAwardsAction requestAwardsAction;
	private final Button requestAwardsButton;
	private final Button nextDiverButton;
	private final Button acceptAwardsButton;
	private final ShowResultsAction showResultsAction;
	private final EditDiverAction editDiverAction;
	private final EditEventAction editEventAction;
	
	// menu components
	private final JPopupMenu devCtrlMenu;
	private final JMenu devConnectMenu;
	
	// operation state
	private final DeviceHostImpl deviceHost = new DeviceHostImpl();
	/**
	 * The selected event, or null when nothing is selected; clearEvent resets it together with
	 * diver and round.
	 */
	private Event event;
	private Diver diver;
	/**
	 * Zero-based round index, which is also the index into roundBox; clearEvent sets it to -1.
	 */
	private int round;
	/**
	 * True once award text has been edited or filled by a device and not yet accepted. Devices see
	 * it as AwardState.accepted, which is its negation.
	 */
	private boolean awardsChanged;
	/**
	 * Non-null only while a device is collecting awards, and always set together with
	 * awardRequest, whose object identity UpdAwardsJob checks to drop stale responses.
	 */
	private DeviceInfo awardRequestDevice;
	private AwardRequest awardRequest;
	/**
	 * Cached round labels of the form "1/6" to "6/6". They are rebuilt only when the round count
	 * of a newly chosen event differs.
	 */
	private String[] roundStrings;
	/**
	 * The previous-dive award window, or null when it is not open; WindowCloseListener sets it
	 * back to null.
	 */
	private DiveAwardDispFrame prevAwardsDisp;
	/**
	 * Scratch list shared by the device loops. Each user clears it before filling it and after
	 * finishing with it, so no caller should expect it to keep entries between calls.
	 */
	private final List<DeviceInfo> tmpActionDevices = new ArrayList<DeviceInfo>();
	
	// components whose content might change
	private final JPanel devicePanel;
	
	/**
	 * Builds a seven-row table: event, diver and team rows, the dive row, the long dive text, the
	 * award row, a separator, the buttons, and the device panel. It then registers for data and
	 * device changes and fills the connect menu.
	 */
	ResultsInputPanel(PanelHost host, CompetitionGUICtrl comp) {
		this.host = host;
		// This window becomes the parent for device control dialogs; when the host is not itself a
		// window, the main frame is used.
		if (this.host instanceof Window)
			hostWindow = (Window)this.host;
		else
			hostWindow = RaltavioGUI.getMainWindow().getFrame();
		this.comp = comp;
		this.ec = comp.getEventCtrl();
		this.dc = comp.getDiverCtrl();
		this.divec = comp.getDiveCtrl();
		
		TableLayout layout = new TableLayout(this, 7, 1);
		
		TableLayout.Group contextGrp = layout.addGroup(layout.newGroup(3, 5), 0, 0);
		eventBox = (ComboBox)contextGrp.addComponent(new ComboBox("resio.event", new Event[0], null, 52, new EventListener()), 0, 1);
		// Saved so the combo boxes can go back to normal after being marked red for invalid
		// divers.
		comboBackground = eventBox.getBackground();
		eventBox.setListCellFormat(new EventGrpNameFormat());
		eventBox.setMaximumRowCount(24);
		// At this point event is still null, so the box is filled with the sorted events and no
		// entry is selected.
		updateEvents();
		contextGrp.addComponent(new Label(eventBox), 0, 0);
		TableLayout.Group eventGrp = contextGrp.addGroup(layout.newGroup(1, 2), 0, 2);
		eventGrp.addComponent(new Button(editEventAction = new EditEventAction()), 0, 0);
		eventInfo = (JLabel)eventGrp.addComponent(new JLabel(), 0, 1);
		diverBox = (ComboBox)contextGrp.addComponent(new ComboBox("resio.diver", new Diver[0], null, 52, new DiverListener()), 1, 1);
		diverBox.setListCellFormat(new DiverPosNameFormat(dc));
		diverBox.setEnabled(false);
		diverBox.setMaximumRowCount(24);
		contextGrp.addComponent(new Label(diverBox), 1, 0);
		TableLayout.Group diverGrp = contextGrp.addGroup(layout.newGroup(1, 3), 1, 2);
		fresultField = (TextDisplay)diverGrp.addComponent(new TextDisplay("resio.result", 8), 0, 1);
		Label fresultLabel = (Label)diverGrp.addComponent(new Label(fresultField), 0, 0);
		diverGrp.addComponent(new Button(editDiverAction = new EditDiverAction()), 0, 2);
		teamField = (TextDisplay)contextGrp.addComponent(new TextDisplay("resio.team", 12), 2, 1);
		contextGrp.addComponent(new Label(teamField), 2, 0);
		TableLayout.Group rankGrp = contextGrp.addGroup(layout.newGroup(1, 2), 2, 2);
		rankField = (TextDisplay)rankGrp.addComponent(new TextDisplay("resio.rank", 5), 0, 1);
		Label rankLabel = (Label)rankGrp.addComponent(new Label(rankField), 0, 0);
		
		// Gives each listed group a common width so the columns line up across rows.
		WidthManager.layoutMaximumWidth(new JComponent [] { diverBox, teamField });
		WidthManager.layoutMaximumWidth(new JComponent [] { fresultField, rankField });
		WidthManager.layoutMaximumWidth(new JComponent [] { fresultLabel, rankLabel });
		
		TableLayout.Group diveGrp = layout.addGroup(layout.newGroup(2, 10), 1, 0);
		roundBox = (ComboBox)diveGrp.addComponent(
				new ComboBox("resio.round", new String[0], null, 7, new RoundListener()),
				1, 0);
		panelField = (TextDisplay)diveGrp.addComponent(new TextDisplay("resio.panel", 2), 1, 1);
		dive1Field = (TextDisplay)diveGrp.addComponent(new TextDisplay("resio.dive1", 6), 1, 2);
		height1Field = (TextDisplay)diveGrp.addComponent(new TextDisplay("resio.height1", 4), 1, 3);
		dive2Field = (TextDisplay)diveGrp.addComponent(new TextDisplay("resio.dive2", 6), 1, 4);
		height2Field = (TextDisplay)diveGrp.addComponent(new TextDisplay("resio.height2", 4), 1, 5);
		ddField = (TextDisplay)diveGrp.addComponent(new TextDisplay("resio.dd", 3), 1, 6);
		// Saved so ddField can go back from the yellow used for an edited DD.
		textFieldBackground = ddField.getBackground();
		sumField = (TextDisplay)diveGrp.addComponent(new TextDisplay("resio.sum", 5), 1, 7);
		resultField = (TextDisplay)diveGrp.addComponent(new TextDisplay("resio.result", 7), 1, 8);
		totalField = (TextDisplay)diveGrp.addComponent(new TextDisplay("resio.total", 8), 1, 9);
		
		roundBox.setEnabled(false);
		diveGrp.addComponent(new Heading(roundBox), 0, 0);
		diveGrp.addComponent(new Heading(panelField), 0, 1);
		diveGrp.addComponent(new Heading(dive1Field), 0, 2);
		diveGrp.addComponent(new Heading(height1Field), 0, 3);
		diveGrp.addComponent(new Heading(dive2Field), 0, 4);
		diveGrp.addComponent(new Heading(height2Field), 0, 5);
		diveGrp.addComponent(new Heading(ddField), 0, 6);
		diveGrp.addComponent(new Heading(sumField), 0, 7);
		diveGrp.addComponent(new Heading(resultField), 0, 8);
		diveGrp.addComponent(new Heading(totalField), 0, 9);
		
		diveTextField = (JLabel)layout.addComponent(new JLabel(" "), 2, 0);
		// Shows the long dive description in a font 1.2 times the default size.
		diveTextField.setFont(diveTextField.getFont().deriveFont(diveTextField.getFont().getSize2D() * 1.2f));
		
		TableLayout.Group awGroup = layout.addGroup(layout.newGroup(2, 7), 3, 0);
		awGroup.addComponent(new Heading("resio.awards.label"), 0, 0);
		
		TableLayout.Group aw2Group = awGroup.addGroup(layout.newGroup(1, awardFields.length), 1, 0);
		AwardListener awl = new AwardListener();
		// One field per possible judge, all sharing one listener. They stay disabled until
		// selectEvent enables the ones the event needs.
		for (int i = 0; i < awardFields.length; i++) {
			awardFields[i] = (AwardField)aw2Group.addComponent(new AwardField(i, awl));
			awardFields[i].setEnabled(false);
		}
		
		// The maximum and penalty fields share the award listener, so they get the same half-point
		// cleanup as judge awards.
		max1Field = (TextField)awGroup.addComponent(new TextField("resio.max1", null, 3, 2, awl), 1, 1);
		pen1Field = (TextField)awGroup.addComponent(new TextField("resio.penalty1", null, 3, 2, awl), 1, 2);
		max2Field = (TextField)awGroup.addComponent(new TextField("resio.max2", null, 3, 2, awl), 1, 3);
		pen2Field = (TextField)awGroup.addComponent(new TextField("resio.penalty2", null, 3, 2, awl), 1, 4);
		maxSField = (TextField)awGroup.addComponent(new TextField("resio.maxS", null, 3, 2, awl), 1, 5);
		penSField = (TextField)awGroup.addComponent(new TextField("resio.penaltyS", null, 3, 2, awl), 1, 6);
		
		pen1Field.setEnabled(false); pen1Field.setAlignmentX(0.5f);
		pen2Field.setEnabled(false); pen2Field.setAlignmentX(0.5f);
		penSField.setEnabled(false); penSField.setAlignmentX(0.5f);
		max1Field.setEnabled(false); max1Field.setAlignmentX(0.5f);
		max2Field.setEnabled(false); max2Field.setAlignmentX(0.5f);
		maxSField.setEnabled(false); maxSField.setAlignmentX(0.5f);
		
		awGroup.addComponent(new Heading(max1Field), 0, 1);
		awGroup.addComponent(new Heading(pen1Field), 0, 2);
		awGroup.addComponent(new Heading(max2Field), 0, 3);
		awGroup.addComponent(new Heading(pen2Field), 0, 4);
		awGroup.addComponent(new Heading(maxSField), 0, 5);
		awGroup.addComponent(new Heading(penSField), 0, 6);
		
		layout.addComponent(new Separator(), 4, 0);
		
		TableLayout.Group ctrlGrp = layout.addGroup(layout.newGroup(1, 6), 5, 0);
		acceptAwardsButton = (Button)ctrlGrp.addComponent(new Button(acceptAwardsAction = new AcceptAwardsAction()), 0, 0);
		// Each button can be pressed with Enter, so the focus moves set by the workflow methods
		// let the operator step through a dive with the keyboard alone.
		acceptAwardsButton.setActOnEnter(true);
		// The workflow actions stay disabled until an event is selected.
		acceptAwardsAction.setEnabled(false);
		nextDiverButton = (Button)ctrlGrp.addComponent(new Button(nextDiverAction = new NextDiverAction()), 0, 1);
		nextDiverButton.setActOnEnter(true);
		nextDiverAction.setEnabled(false);
		requestAwardsButton = (Button)ctrlGrp.addComponent(new Button(requestAwardsAction = new RequestAwardsAction()), 0, 2);
		requestAwardsButton.setActOnEnter(true);
		requestAwardsAction.setEnabled(false);
		Button devCtrlButton = (Button)ctrlGrp.addComponent(new Button(new DevCtrlAction()), 0, 3);
		Button showResultsButton = (Button)ctrlGrp.addComponent(new Button(showResultsAction = new ShowResultsAction()), 0, 4);
		Button prevAwardsButton = (Button)ctrlGrp.addComponent(new Button(new OpenPrevAwardsAction()), 0, 5);
		WidthManager.layoutPreferredWidth(new JComponent [] {
			nextDiverButton, acceptAwardsButton, devCtrlButton, requestAwardsButton, prevAwardsButton,
			showResultsButton,
		});
		
		// Left empty here; devicesChanged fills it with one entry for each configured device that
		// is not connected and one for each device group.
		this.devConnectMenu = RaltavioGUI.INSTANCE.createMenu("resio.devctrl.connect");
		this.devCtrlMenu = new JPopupMenu();
		devCtrlMenu.add(devConnectMenu);
		devCtrlMenu.add(new DisconnectAllAction());
		devCtrlMenu.addSeparator();
		
		this.devicePanel = new JPanel();
		// Lets the device panel take all the leftover space in the last layout row.
		devicePanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
		layout.addComponent(devicePanel, 6, 0);
		
		// Each registration here has a matching removal in closePane.
		comp.addEntityChangeListener(Event.class, this);
		comp.addEntityChangeListener(Diver.class, this);
		comp.addCompChangeListener(EventsChangedEvent.class, this);
		comp.addCompChangeListener(DiversChangedEvent.class, this);
		comp.addCompChangeListener(DivesChangedEvent.class, this);
		comp.addCompChangeListener(EventAssignsChangedEvent.class, this);
		comp.addCompChangeListener(JudgesChangedEvent.class, this);
		ConfiguredDevice.addDeviceChangeListener(this);
		
		showResultsAction.setEnabled(false);
		editEventAction.setEnabled(false);
		editDiverAction.setEnabled(false);
		
		// Fills the connect menu; the device panel stays empty because no device is connected yet.
		devicesChanged();
	}
	
	@Override
	public boolean closePane() {
		disconnectAll();
		if (prevAwardsDisp != null)
			prevAwardsDisp.close();
		comp.removeEntityChangeListener(Event.class, this);
		comp.removeEntityChangeListener(Diver.class, this);
		comp.removeCompChangeListener(EventsChangedEvent.class, this);
		comp.removeCompChangeListener(DiversChangedEvent.class, this);
		comp.removeCompChangeListener(DivesChangedEvent.class, this);
		comp.removeCompChangeListener(EventAssignsChangedEvent.class, this);
		comp.removeCompChangeListener(JudgesChangedEvent.class, this);
		ConfiguredDevice.removeDeviceChangeListener(this);
		return true;
	}
	
	public String getTitle() {
		return RaltavioGUI.getString("resio.title");
	}
	
	/**
	 * Reloads only the parts affected by the change. An events change is always handled; the other
	 * kinds matter only while an event is selected, and for dive changes only while a diver is
	 * selected. A judges change is forwarded to devices whatever event it concerns, while an
	 * assignment change is forwarded only if it touches the selected event.
	 */
	@Override
	public void compChanged(CompetitionDataEvent ev) {
		if (ev instanceof EventsChangedEvent) {
			updateEvents();
		} else if (event != null && ev instanceof DiversChangedEvent) {
			if (((DiversChangedEvent)ev).isEvent(event))
				updateDivers();
		} else if (diver != null && ev instanceof DivesChangedEvent) {
			if (((DivesChangedEvent)ev).isDiver(diver))
				updateDive(null);
		} else if (event != null && ev instanceof EventAssignsChangedEvent) {
			if (((EventAssignsChangedEvent)ev).isEvent(event))
				updateJudgesToDevs(true);
		} else if (event != null && ev instanceof JudgesChangedEvent) {
			updateJudgesToDevs(true);
		}
	}
	
	@Override
	public void entityChanged(EntityChangedEvent ev) {
		Object entity = ev.getSubject();
		if (entity instanceof Event) {
			Event newEvent = (Event)entity;
			if (event != null && event.getPk().equals(newEvent.getPk()))
				updateEvent(newEvent);
		} else if (entity instanceof Diver) {
			Diver newDiver = (Diver)entity;
			if (diver != null && diver.getPk().equals(newDiver.getPk()))
				updateDiver(newDiver);
		}
	}
	
	@Override
	public void devicesChanged() {
		devConnectMenu.removeAll();
		List<ConfiguredDevice> devs = ConfiguredDevice.getConfiguredDevices();
		Collections.sort(devs, ToStringCmp.INSTANCE);
		for (ConfiguredDevice dev : devs)
			if (!deviceHost.hasDevice(dev.getId()))
				devConnectMenu.add(new DevConnAction(dev));
		
		List<DeviceGroup> groups = DeviceGroup.getDeviceGroups();
		if (!groups.isEmpty()) {
			Collections.sort(groups, ToStringCmp.INSTANCE);
			// The separator is added only when device entries sit above it, so the menu never
			// starts with one.
			if (devConnectMenu.getItemCount() > 0)
				devConnectMenu.addSeparator();
			for (DeviceGroup g : groups)
				devConnectMenu.add(new DevGrpConnAction(g));
		}
		
		// With no devices the panel has no border and no rows; the border is added only while at
		// least one device is connected.
		devicePanel.removeAll();
		if (!deviceHost.devices.isEmpty()) {
			devicePanel.setBorder(new TitledBorder(RaltavioGUI.getString("resio.devices")));
			TableLayout deviceTable = new TableLayout(devicePanel, 1, 1);
			TableLayout.Group deviceLayout = deviceTable.addGroup(deviceTable.newGroup(deviceHost.devices.size(), 2), 0, 0);
			deviceLayout.setAlignmentX(0.0f);
			deviceLayout.setAlignmentY(0.0f);
			int row = 0;
			for (DeviceInfo di : deviceHost.devices) {
				deviceLayout.addComponent(di.nameLabel, row, 0);
				deviceLayout.addComponent(di.statusLabel, row, 1);
				row++;
			}
			WidthManager.layoutMaximumWidth(deviceLayout, 0);
		}
		devicePanel.revalidate();
		devicePanel.repaint();
	}
	
	@Override
	public void deviceChanged(ConfiguredDevice device) { }
	
	/* private methods */
	
	/**
	 * Update events and reorder by name.
	 */
	void updateEvents() {
		// The event list is sorted by name with EventNameCmp.
		List<Event> events = comp.getCompetitionCtrl().getEvents();
		Collections.sort(events, new EventNameCmp(ec));
		if (event != null) {
			// The held event is looked up again by key. If it has been deleted, clearEvent empties
			// the form and event becomes null, so the box then selects nothing.
			event = ec.getEvent(event.getPk());
			if (event == null)
				clearEvent();
			eventBox.setItems(events, event);
		} else {
			eventBox.setItems(events, null);
		}
	}
	
	/**
	 * Update startlist to reflect possible diver / team changes.
	 */
	void updateDivers() {
		// Requires event and diver to be set. An event without a start list is cleared with an
		// error message.
		if (!ec.hasStartList(event)) {
			RaltavioGUI.showErrorMessage("msg.resio.event.no_startlist",
					ec.getEventName(event));
			clearEvent();
			return;
		}
		List<Diver> divers = ec.getStartList(event);
		// If the current diver has been removed, the panel moves to the event's next diver. If
		// there is none, the event is cleared.
		diver = dc.getDiver(diver.getPk().intValue());
		if (diver == null) {
			diver = ec.getNextDiver(event);
			if (diver == null) {
				clearEvent();
				return;
			}
			diverBox.setItems(divers, diver);
			selectDiver(diver, true);
		} else {
			diverBox.setItems(divers, diver);
		}
	}
	
	/**
	 * Resets the panel to the no-event state and tells devices about the judges with no event set.
	 */
	void clearEvent() {
		// This must come first, because endAwardsRequest re-enables the fields using event, which
		// is set to null further down.
		if (awardRequest != null)
			endAwardsRequest(true);
		
		// If this fires EventListener, the null selection makes it return at once.
		eventBox.setSelectedIndex(-1);
		diverBox.setItems(new Diver [0]);
		roundBox.setItems(new String [0]);
		roundStrings = null;
		diverBox.setEnabled(false);
		roundBox.setEnabled(false);
		requestAwardsAction.setEnabled(false);
		acceptAwardsAction.setEnabled(false);
		nextDiverAction.setEnabled(false);
		
		for (AwardField f : awardFields)
			f.setEnabled(false);
		max1Field.setEnabled(false);
		max2Field.setEnabled(false);
		maxSField.setEnabled(false);
		pen1Field.setEnabled(false);
		pen2Field.setEnabled(false);
		penSField.setEnabled(false);
		showResultsAction.setEnabled(false);
		editEventAction.setEnabled(false);
		editDiverAction.setEnabled(false);
		
		eventInfo.setText(null);
		teamField.setText(null);
		rankField.setText(null);
		fresultField.setText(null);
		panelField.setText(null);
		dive1Field.setText(null);
		dive2Field.setText(null);
		height1Field.setText(null);
		height2Field.setText(null);
		ddField.setText(null); ddField.setBackground(textFieldBackground);
		sumField.setText(null);
		resultField.setText(null);
		totalField.setText(null);
		diveTextField.setText(null);
		max1Field.setText(null);
		max2Field.setText(null);
		maxSField.setText(null);
		pen1Field.setText(null);
		pen2Field.setText(null);
		penSField.setText(null);
		for (AwardField af : awardFields)
			af.setText(null);
		
		event = null;
		diver = null;
		// -1 marks that no round is selected.
		round = -1;
		awardsChanged = false;
		
		eventBox.requestFocus();
		
		// Passes false, so SET_JUDGES is sent without an UPDATE; devices asking the host will see
		// a null event and a judge count of -1.
		updateJudgesToDevs(false);
	}
	
	/**
	 * Applies an edited copy of the selected event. If its judges no longer check out, the event
	 * is cleared instead. Otherwise the panel letter and invalid-diver warning are refreshed, and
	 * award fields are enabled up to the panel A judge count.
	 */
	void updateEvent(Event newEvent) {
		if (!ec.checkJudges(newEvent)) {
			RaltavioGUI.showErrorMessage("msg.resio.event.invalid_judges",
					ec.getEventName(newEvent));
			clearEvent();
			return;
		}
		
		event = newEvent;
		// isPanelA decides which judge panel scores the current round, and the letter is shown
		// next to the round.
		if (event.isPanelA(round))
			panelField.setText("A");
		else
			panelField.setText("B");
		
		eventInfo.setText(null);
		for (Diver diver : ec.getDivers(event))
			if (diver.isInvalid()) {
				eventInfo.setText(RaltavioGUI.getString("resio.error.invalid_divers"));
				eventInfo.setForeground(Color.RED);
				break;
			}
		
		int judgeIdx;
		for (judgeIdx = 0; judgeIdx < ec.getJudgeCountA(event); judgeIdx++)
			awardFields[judgeIdx].setEnabled(true);
		for (; judgeIdx < awardFields.length; judgeIdx++)
			awardFields[judgeIdx].setEnabled(false);
	}
	
	/**
	 * Makes newEvent current and jumps to its next diver. When getNextDiver returns null the event
	 * is cleared, so a finished event cannot be selected.
	 */
	void selectEvent(Event event) {
		this.event = event;
		List<Diver> divers = ec.getStartList(event);
		// The start list fills the diver box. The next diver picks the starting dive, and an
		// invalid diver in the list turns the event box red.
		Diver diver = ec.getNextDiver(event);
		if (diver == null) {
			clearEvent();
			return;
		}
		
		eventBox.setBackground(comboBackground);
		eventInfo.setText(null);
		for (Diver cdiver : divers)
			if (cdiver.isInvalid()) { 
				eventInfo.setText(RaltavioGUI.getString("resio.error.invalid_divers"));
				eventInfo.setForeground(Color.RED);
				eventBox.setBackground(Color.RED);
				break;
			}
		
		// A round count below 1 falls back to the event type's maximum number of dives.
		int nrounds = ec.getRounds(event);
		if (nrounds < 1)
			nrounds = event.getEventType().getMaxDives();
		// Example: 6 rounds gives the labels "1/6" to "6/6". The box is filled again only when the
		// count differs from the cached labels.
		if (roundStrings == null || nrounds != roundStrings.length) {
			roundStrings = new String [nrounds];
			for (int i = 1; i <= nrounds; i++)
				roundStrings[i-1] = i + "/" + nrounds;
			roundBox.setItems(roundStrings);
		}
		
		// selectDiver sets this.diver before setItems runs. So if filling the box reports a
		// selection change to DiverListener, the listener compares against the new diver and
		// returns.
		selectDiver(diver, true);
		diverBox.setItems(divers, diver);
		
		diverBox.setEnabled(true);
		roundBox.setEnabled(true);
		requestAwardsAction.setEnabled(true);
		acceptAwardsAction.setEnabled(true);
		nextDiverAction.setEnabled(true);
		max1Field.setEnabled(true);
		pen1Field.setEnabled(true);
		// The second-diver and synchro maximum and penalty fields are only editable for synchro
		// events.
		max2Field.setEnabled(event.isSyncro());
		maxSField.setEnabled(event.isSyncro());
		pen2Field.setEnabled(event.isSyncro());
		penSField.setEnabled(event.isSyncro());
		
		int judgeIdx;
		for (judgeIdx = 0; judgeIdx < ec.getJudgeCountA(event); judgeIdx++)
			awardFields[judgeIdx].setEnabled(true);
		for (; judgeIdx < awardFields.length; judgeIdx++)
			awardFields[judgeIdx].setEnabled(false);
		
		showResultsAction.setEnabled(true);
		editEventAction.setEnabled(true);
		editDiverAction.setEnabled(true);
		
		// Passes false, so devices get the new judges through SET_JUDGES but no UPDATE.
		updateJudgesToDevs(false);
	}
	
	/**
	 * Fills the team, rank and overall result fields, and marks the diver box red when the diver
	 * is invalid.
	 */
	void updateDiver(Diver diver) {
		this.diver = diver;
		teamField.setText(dc.getTeamName(diver, 52, false));
		rankField.setText(dc.getRank(diver));
		fresultField.setText(dc.getResult(diver));
		
		if (diver.isInvalid())
			diverBox.setBackground(Color.RED);
		else
			diverBox.setBackground(comboBackground);
	}
	
	/**
	 * Requires event and diver to be set. A null dive means the current diver's dive for the
	 * current round is loaded.
	 */
	void updateDive(Dive dive) {
		SyncroDive sdive;
		if (dive == null)
			dive = divec.getDive(diver, round);
		if (event.isSyncro())
			sdive = divec.getSyncroDive(dive);
		else
			sdive = null;
		
		// All numbers on screen use the competition's decimal separator.
		char decimal = comp.getCompetitionCtrl().getDecimalSeparator();
		
		dive1Field.setText(divec.getDiveString(event, dive));
		height1Field.setText(dive.getHeightString(decimal));
		ddField.setText(DD.toString(dive.getDd(), decimal));
		// A yellow DD field shows that the degree of difficulty was edited by hand.
		if (dive.isDdEdited())
			ddField.setBackground(Color.YELLOW);
		else
			ddField.setBackground(textFieldBackground);
		if (event.isSyncro()) {
			dive2Field.setText(divec.getSyncroDiveString(event, dive));
			height2Field.setText(sdive.getHeightString());
		} else {
			dive2Field.setText(null);
			height2Field.setText(null);
		}
		
		// For synchro the long text is shown once when both divers' descriptions match, and joined
		// with " / " when they differ. It is cleared when either one is missing.
		if (event.isSyncro()) {
			String s1 = divec.getDiveLongString(event, dive);
			String s2 = divec.getSyncroDiveLongString(event, dive);
			if (s1 != null && s2 != null)
				if (s1.equals(s2))
					diveTextField.setText(s1);
				else
					diveTextField.setText(s1 + " / " + s2);
			else
				diveTextField.setText(null);
		} else {
			String diveText = divec.getDiveLongString(event, dive);
			// In team events the text is prefixed with the name of the team member doing this
			// dive, cut to 30 characters by the name format.
			if (event.isTeamEvent()) {
				String diveDiver = dc.getName(diver, dive, event,
						comp.getNameFormat().limitLength(30));
				diveText = diveDiver + ": " + diveText;
			}
			diveTextField.setText(diveText);
		}
		// Sum, result and total are shown only for a finished dive. The stored sum is turned into
		// a result value by sumToResult before formatting.
		if (dive.isDone()) {
			sumField.setText(ResultNum.toString(ResultNum.sumToResult(dive.getSum()), decimal));
			resultField.setText(ResultNum.toString(dive.getResult(), decimal));
			totalField.setText(ResultNum.toString(dive.getTotal(), decimal));
		} else {
			sumField.setText(null);
			resultField.setText(null);
			totalField.setText(null);
		}
		
		// One stored award is read for each field, so getAwards must return at least
		// awardFields.length entries.
		int[] awards = dive.getAwards();
		for (int i = 0; i < awardFields.length; i++)
			awardFields[i].setText(Award.toShortString(awards[i]));
		max1Field.setText(Award.toShortString(dive.getAwMaxAward()));
		pen1Field.setText(Award.toShortString(dive.getAwPenalty()));
		if (event.isSyncro()) {
			max2Field.setText(Award.toShortString(sdive.getAwMaxAward2()));
			maxSField.setText(Award.toShortString(sdive.getAwMaxAwardS()));
			pen2Field.setText(Award.toShortString(sdive.getAwPenalty2()));
			penSField.setText(Award.toShortString(sdive.getAwPenaltyS()));
		} else {
			max2Field.setText(null);
			maxSField.setText(null);
			pen2Field.setText(null);
			penSField.setText(null);
		}
		
		// The fields now match the stored dive, so nothing is left unaccepted.
		awardsChanged = false;
	}
	
	/**
	 * Shows the diver and the diver's next unfinished dive in the event. activateAwards moves
	 * focus to the request button only when that dive is not done.
	 */
	void selectDiver(Diver diver, boolean activateAwards) {
		updateDiver(diver);
		// If every dive is done, the first dive (index 0) is shown.
		Dive dive = dc.getNextDive(diver, event);
		if (dive == null)
			dive = divec.getDive(diver, 0);
		// The dive number doubles as the round box index.
		round = dive.getNumber();
		
		roundBox.setSelectedIndex(round);
		if (event.isPanelA(round))
			panelField.setText("A");
		else
			panelField.setText("B");
		
		updateDive(dive);
		
		if (!dive.isDone() && activateAwards)
			requestAwardsButton.requestFocus();
	}
	
	/**
	 * Compares by primary key. It returns false when no diver is selected.
	 */
	boolean isDiver(Diver cmp) {
		if (diver == null)
			return false;
		return diver.getPk().equals(cmp.getPk());
	}
	
	/**
	 * Moves to the next diver that EventCtrl reports. When that diver is at position 1, and the
	 * current diver is not staying on an unfinished dive, it moves to the next unfinished event
	 * instead. Both paths then send DIVER_CHANGED to devices and run their NEXT_DIVER trigger
	 * actions.
	 */
	void nextDiver() {
		Diver nextDiver = ec.getNextDiver(event);
		if (nextDiver == null)
			return;
		
		// checkGroup is false when the next diver is the current one and the current dive is not
		// done. The panel then stays in the same event rather than moving on.
		boolean checkGroup = true;
		if (isDiver(nextDiver) && !divec.getDive(diver, round).isDone())
			checkGroup = false;
		
		boolean panelA = event.isPanelA(round);
		// The event switch is tried only when the next diver starts at position 1. If
		// getNextUnfinishedEvent gives null, the code carries on within the same event.
		if (checkGroup && nextDiver.getPosition() == 1) {
			Event nextEvent = ec.getNextUnfinishedEvent(event);
			if (nextEvent != null) {
				selectEvent(nextEvent);
				// The box entry is found by key. Since selectEvent has already set event, the
				// EventListener fired by this selection sees the same key and returns.
				for (int i = 0; i < eventBox.getItemCount(); i++) {
					Event boxEvent = (Event)eventBox.getItemAt(i);
					if (boxEvent.getPk().equals(nextEvent.getPk())) {
						eventBox.setSelectedIndex(i);
						break;
					}
				}
				sendUpdates(DeviceHost.State.DIVER_CHANGED);
				execute(Trigger.NEXT_DIVER);
				return;
			}
		}
		
		selectDiver(nextDiver, true);
		// Positions are 1-based and box indices 0-based, so position 3 selects index 2.
		diverBox.setSelectedIndex(nextDiver.getPosition() - 1);
		// The judge assignment is sent again only when the new round is scored by the other panel.
		if (panelA != event.isPanelA(round)) {
			updateJudgesToDevs(true);
		}
		sendUpdates(DeviceHost.State.DIVER_CHANGED);
		execute(Trigger.NEXT_DIVER);
	}
	
	/**
	 * Parses an award text into half points; 255 means no valid award.
	 */
	private int parseAward(String aws) {
		// Awards are counted in half points. A single digit d gives 2d ("7" gives 14), a digit
		// followed by ½ gives 2d+1 ("7½" gives 15), "10" gives 20 and a lone "½" gives 1. Null,
		// empty and any other two-character text give 255.
		if (aws == null || aws.length() == 0)
			return 255;
		char c = aws.charAt(0);
		if (c >= '0' && c <= '9') {
			if (aws.length() == 2) {
				if (aws.charAt(1) == '\u00BD')
					return ((c - '0') << 1) + 1;
				else if (c == '1' && aws.charAt(1) == '0')
					return 20;
				else
					return 255;
			} else {
				return (c - '0') << 1;
			}
		} else if (c == '\u00BD' && aws.length() == 1) {
			return 1;
		} else {
			return 255;
		}
	}
	
	/**
	 * While a device collects awards, selection and award editing are locked so typed values
	 * cannot mix with incoming responses, and the request button becomes an abort button. On
	 * release, award fields are enabled only up to the panel A count, and the synchro fields only
	 * for synchro events.
	 */
	void requestingAwards(boolean req) {
		boolean enable;
		if (req) {
			requestAwardsButton.setText(RaltavioGUI.getString("resio.action.abort"));
			enable = false;
		} else {
			requestAwardsButton.setText(RaltavioGUI.getString("resio.action.request"));
			enable = true;
		}
		
		eventBox.setEnabled(enable);
		diverBox.setEnabled(enable);
		roundBox.setEnabled(enable);
		
		for (int judgeIdx = 0; judgeIdx < ec.getJudgeCountA(event); judgeIdx++)
			awardFields[judgeIdx].setEnabled(enable);
		max1Field.setEnabled(enable);
		pen1Field.setEnabled(enable);
		if (event.isSyncro()) {
			max2Field.setEnabled(enable);
			maxSField.setEnabled(enable);
			pen2Field.setEnabled(enable);
			penSField.setEnabled(enable);
		}
		
		nextDiverAction.setEnabled(enable);
		acceptAwardsAction.setEnabled(enable);
	}
	
	/**
	 * Requires a device request to be running. On abort, the device is told to stop if it is still
	 * connected. Then the request state is cleared and the form is unlocked.
	 */
	void endAwardsRequest(boolean abort) {
		if (abort && awardRequestDevice.device.isConnected())
			deviceExecute(awardRequestDevice, DeviceOperation.ABORT_AWARDS, awardRequest);
		awardRequestDevice = null;
		awardRequest = null;
		requestingAwards(false);
	}
	
	/**
	 * A given device (from a per-judge menu item) is used alone. Otherwise every device supporting
	 * GET_AWARDS is a candidate, and only the first one receives the request.
	 */
	void requestAwards(AwardRequest awardRequest, DeviceInfo device) {
		tmpActionDevices.clear();
		if (device != null)
			tmpActionDevices.add(device);
		else
			deviceHost.getOpDevices(DeviceOperation.GET_AWARDS, tmpActionDevices);

		// With no candidate device, awards are typed by hand. Update devices get
		// AWARD_REQUEST_STARTED, the REQUEST_AWARDS trigger actions run, and focus goes to the
		// first award field.
		if (!tmpActionDevices.isEmpty()) {
			/* a device collects the awards */
			awardRequestDevice = tmpActionDevices.get(0);
			// The request is stored before it is sent, so queued responses for it match
			// awardRequest by identity. If the send fails and disconnected runs, it also finds the
			// device in awardRequestDevice.
			this.awardRequest = awardRequest;
			if (deviceExecute(awardRequestDevice, DeviceOperation.GET_AWARDS, awardRequest)) {
				requestingAwards(true);
			} else {
				// A failed send leaves no request pending and the form unlocked, with focus ready
				// for typing awards.
				awardRequestDevice = null;
				this.awardRequest = null;
				awardFields[0].requestFocus();
			}
			tmpActionDevices.clear();
		} else {
			/* no award device, awards are entered by hand */
			sendUpdates(DeviceHost.State.AWARD_REQUEST_STARTED);
			execute(Trigger.REQUEST_AWARDS);
			awardFields[0].requestFocus();
		}
	}
	
	/**
	 * Reads every field and stores the awards through DiveCtrl, but only when something differs
	 * from the stored dive. Example with 5 judges and fields "7", "7½", "8", "" and "6": this
	 * gives 14, 15, 16, 255, 12, and done is false because the fourth judge has no award.
	 */
	void acceptAwards() {
		Dive dive = divec.getDive(diver, round);
		int[] awards = dive.getAwards();
		boolean awardsChanged = false;
		for (int i = 0; i < awardFields.length; i++) {
			int aw = parseAward(awardFields[i].getText());
			if (awards[i] != aw) {
				awards[i] = aw;
				awardsChanged = true;
			}
		}
		
		// The dive counts as done only when every judge of the panel scoring this round has a
		// valid award. Slots past that judge count are reset to 255.
		boolean done = true;
		int njudges;
		if (event.isPanelA(round))
			njudges = ec.getJudgeCountA(event);
		else
			njudges = ec.getJudgeCountB(event);
		for (int i = 0; i < njudges; i++)
			if (awards[i] == 255) { done = false; break; }
		for (int i = njudges; i < awards.length; i++)
			awards[i] = 255;
		
		int max1 = parseAward(max1Field.getText());
		// A blank or unreadable maximum defaults to 10, which is 20 half points, and a penalty to
		// 0. The default is also written back into the field.
		if (max1 == 255) {
			max1Field.setText("10");
			max1 = 20;
		}
		if (max1 != dive.getAwMaxAward())
			awardsChanged = true;
		int pen1 = parseAward(pen1Field.getText());
		if (pen1 == 255) {
			pen1Field.setText("0");
			pen1 = 0;
		}
		if (pen1 != dive.getAwPenalty())
			awardsChanged = true;
		
		if (event.isSyncro()) {
			SyncroDive sdive = divec.getSyncroDive(dive);
			int max2 = parseAward(max2Field.getText());
			if (max2 == 255) {
				max2Field.setText("10");
				max2 = 20;
			}
			if (max2 != sdive.getAwMaxAward2())
				awardsChanged = true;
			int pen2 = parseAward(pen2Field.getText());
			if (pen2 == 255) {
				pen2Field.setText("0");
				pen2 = 0;
			}
			if (pen2 != sdive.getAwPenalty2())
				awardsChanged = true;
			int maxS = parseAward(maxSField.getText());
			if (maxS == 255) {
				maxSField.setText("10");
				maxS = 20;
			}
			if (maxS != sdive.getAwMaxAwardS())
				awardsChanged = true;
			int penS = parseAward(penSField.getText());
			if (penS == 255) {
				penSField.setText("0");
				penS = 0;
			}
			if (penS != sdive.getAwPenaltyS())
				awardsChanged = true;
			if (awardsChanged)
				divec.setSyncroAwards(dive, sdive, event, diver, awards,
						max1, pen1, max2, pen2, maxS, penS, done);
		} else {
			if (awardsChanged)
				divec.setAwards(dive, event, diver, awards, max1, pen1, done);
		}
		
		// Data is committed only when awards changed, but autosave runs every time.
		if (awardsChanged)
			comp.commit();
		comp.autosave();
		this.awardsChanged = false;
		// Devices are told about acceptance, and the ACCEPT_AWARDS trigger actions run, even when
		// nothing changed.
		sendUpdates(DeviceHost.State.ACCEPTED_AWARDS);
		execute(Trigger.ACCEPT_AWARDS);
		nextDiverButton.requestFocus();
		
		// When the previous-dive window is open, it is updated to show the dive just accepted.
		if (prevAwardsDisp != null)
			prevAwardsDisp.getPanel().setDive(event, diver, dive);
	}
	
	/* event handlers */
	
	private final class ShowResultsAction extends AbstractAction
	{
		@Override
		protected void actionPerformed() {
			if (event != null)
				comp.openResultsDisplay(event);
		}
	}
	
	private final class OpenPrevAwardsAction extends AbstractAction
	{
		OpenPrevAwardsAction() {
			super("resio.action.show_prev_dive");
		}
		
		@Override
		protected void actionPerformed() {
			// Only one window is created. The close listener clears prevAwardsDisp, so the next
			// click opens a new window.
			if (prevAwardsDisp == null) {
				prevAwardsDisp = new DiveAwardDispFrame(comp,
						RaltavioGUI.getString("prevawarddisp.title"), true);
				prevAwardsDisp.addWindowListener(new WindowCloseListener());
			}
		}
	}
	
	private final class EditDiverAction extends AbstractAction
	{
		EditDiverAction() {
			super("resio.action.edit");
		}
		
		@Override
		protected void actionPerformed() {
			if (diver != null)
				comp.openDiverEditor(event, diver);
		}
	}
	
	private final class EditEventAction extends AbstractAction
	{
		EditEventAction() {
			super("resio.action.edit_event");
		}
		
		@Override
		protected void actionPerformed() {
			if (event != null)
				comp.openEventEditor(event);
		}
	}
	
	private final class EventListener extends AbstractAction1
	{
		@Override
		protected void actionPerformed() {
			// Checks a newly chosen event before switching to it. The event must have a start list
			// and valid judges, and so must every event in its group. The first failure shows an
			// error and cancels the switch. Invalid divers only give a warning.
			Event newEvent = (Event)eventBox.getSelectedItem();
			if (newEvent == null)
				return;
			// Reselecting the current event does nothing.
			if (event != null && newEvent.getPk().equals(event.getPk()))
				return;
			else if (!ec.hasStartList(newEvent)) {
				RaltavioGUI.showErrorDialog("resio.event.no_startlist",
						ec.getEventName(newEvent));
				newEvent = null;
			} else if (!ec.checkJudges(newEvent)) {
				RaltavioGUI.showErrorDialog("resio.event.invalid_judges",
						ec.getEventName(newEvent));
				newEvent = null;
			}
			if (newEvent != null) {
				EventGroup egrp = ec.getEventGroup(newEvent);
				if (egrp != null) {
					for (Event egrpEvent : ec.getEvents(egrp)) {
						if (!ec.hasStartList(egrpEvent)) {
							RaltavioGUI.showErrorDialog("resio.event.no_startlist",
									ec.getEventName(egrpEvent));
							newEvent = null;
							break;
						}
						if (!ec.checkJudges(egrpEvent)) {
							RaltavioGUI.showErrorDialog("resio.event.invalid_judges",
									ec.getEventName(egrpEvent));
							newEvent = null;
							break;
						}
					}
				}
			}
			// Invalid divers only trigger a warning; the switch still goes ahead.
			if (newEvent != null && !ec.checkDivers(newEvent)) {
				RaltavioGUI.showErrorDialog("resio.error.invalid_divers",
						ec.getEventName(newEvent));
			}
			// Reached on both outcomes, so a commit happens whether or not the switch goes ahead.
			comp.commit();
			// On cancel, the previous event is selected again by key, or the box is emptied when
			// no event was selected.
			if (newEvent == null) {
				if (event != null) {
					for (int i = 0; i < eventBox.getItemCount(); i++) {
						Event e = (Event)eventBox.getItemAt(i);
						if (e.getPk().equals(event.getPk())) {
							eventBox.setSelectedIndex(i);
							break;
						}
					}
				} else
					eventBox.setSelectedIndex(-1);
			} else {
				selectEvent(newEvent);
			}
		}
	}
	
	private final class DiverListener extends AbstractAction1
	{
		@Override
		protected void actionPerformed() {
			// Requires a selected diver and a non-null box selection. Choosing a diver by hand
			// passes false, so focus stays where it is.
			Diver newDiver = (Diver)diverBox.getSelectedItem();
			if (newDiver.getPk().equals(diver.getPk()))
				return;
			else
				selectDiver(newDiver, false);
		}
	}
	
	private final class RoundListener extends AbstractAction1
	{
		@Override
		protected void actionPerformed() {
			// The box index is the round, and the dive is reloaded only when it actually changes.
			if (round != roundBox.getSelectedIndex()) {
				round = roundBox.getSelectedIndex();
				updateDive(null);
			}
		}
	}
	
	private final class NextDiverAction extends AbstractAction
	{
		NextDiverAction() {
			super("resio.action.next");
		}
		
		@Override
		protected void actionPerformed() {
			nextDiver();
		}
	}
	
	private final class RequestAwardsAction extends AbstractAction
	{
		RequestAwardsAction() {
			super("resio.action.request");
		}
		
		@Override
		protected void actionPerformed() {
			// The same button toggles: while a request is pending it aborts it, and otherwise it
			// starts a request to the devices.
			if (awardRequest != null)
				endAwardsRequest(true);
			else
				requestAwards(new AwardRequest(), null);
		}
	}
	
	private final class AcceptAwardsAction extends AbstractAction
	{
		AcceptAwardsAction() {
			super("resio.action.accept");
		}
		
		@Override
		protected void actionPerformed() {
			acceptAwards();
		}
	}
	
	private final class AwardListener extends AbstractAction1
	{
		/**
		 * Characters taken as a half mark after a digit, or alone as "½".
		 */
		private boolean isHalf(char c) {
			return c == '.' || c == ',' || c == '-' || c == '+' ||
					c == '\u00BD' || c == '`' || c == '\'';
		}
		
		@Override
		protected void internalActionPerformed(Object sourceObj) {
			// Set before validation, so even rejected input marks the awards as not accepted.
			awardsChanged = true;
			TextField source = (TextField)sourceObj;
			String text = source.getText();
			if (text != null) {
				// Example inputs: "7" is kept, "7.", "7," and "77" become "7½", "10" is kept, and
				// a lone "." becomes "½". Any other text is cleared, and then the code beeps and
				// focus returns to the field.
				char c = text.charAt(0);
				if (c >= '0' && c <= '9') {
					if (text.length() > 1) {
						char c2 = text.charAt(1);
						// Typing the same digit twice is another way to enter a half.
						if (isHalf(c2) || c2 == c) {
							source.setText(c + "\u00BD");
							sendUpdates(DeviceHost.State.AWARDS_CHANGED);
							return;
						} else if (c == '1' && c2 == '0') {
							sendUpdates(DeviceHost.State.AWARDS_CHANGED);
							return;
						} else {
							source.setText(null);
						}
					} else {
						sendUpdates(DeviceHost.State.AWARDS_CHANGED);
						return;
					}
				} else if (text.length() == 1 && isHalf(c)) {
					source.setText("\u00BD");
					sendUpdates(DeviceHost.State.AWARDS_CHANGED);
					return;
				} else {
					source.setText(null);
				}
			}
			// Reached only for rejected input, since every accepted form returns after sending
			// AWARDS_CHANGED.
			Toolkit.getDefaultToolkit().beep();
			source.requestFocus();
		}
	}
	
	private static final class AwardField extends TextField
	{
		/**
		 * Judge index given at construction, matching the field's position in awardFields.
		 */
		final int number;
		
		AwardField(int number, AwardListener listener) {
			super(null, null, 3, 2, listener);
			this.number = number;
		}
	}
	
	/* device handling */
	
	private final class DevCtrlAction extends AbstractAction
	{
		DevCtrlAction() {
			super("resio.action.devctrl");
		}
		
		@Override
		protected void internalActionPerformed(ActionEvent event) {
			Component source = (Component)event.getSource();
			int x, y;
			// getMousePosition returns null when the pointer is not over the button, for example
			// when it is pressed with the keyboard; the menu then opens at the button's corner.
			Point mousePos = source.getMousePosition();
			if (mousePos == null) { x = 0; y = 0; }
			else { x = (int)mousePos.x; y = (int)mousePos.y; }
			devCtrlMenu.show(source, x, y);
		}
	}
	
	/**
	 * Connects a configured device and builds its submenu. A configuration error or a failed
	 * connect shows a message and leaves nothing registered. After success the device is added to
	 * the host, the menus and panel are rebuilt, and judges are sent at once if an event is
	 * selected.
	 */
	private void connect(ConfiguredDevice dev) {
		DeviceInfo devi;
		try {
			devi = new DeviceInfo(dev, this.deviceHost);
		} catch (InvalidConfigurationException ex) {
			RaltavioGUI.showErrorDialog("resio.cfgerr", dev.getName(),
					ex.getMessage());
			return;
		}
		
		try {
			RaltavioGUI.setBusy(true);
			// The busy state is cleared in finally, so it is also cleared when the connect fails.
			devi.device.connect();
		} catch (IOException ex) {
			RaltavioGUI.showErrorDialog("resio.connerr", dev.getName(),
					ex.getLocalizedMessage());
			return;
		} finally {
			RaltavioGUI.setBusy(false);
		}
		
		// The device is added only after a successful connect, so deviceHost never holds a device
		// that failed to connect.
		deviceHost.add(devi);
		DeviceMenu devMenu = devi.menu;
		devCtrlMenu.add(devMenu);
		// Adds one item for each IOAction whose device operation the driver supports; actions
		// without a device operation are skipped.
		for (IOAction action : IOAction.values())
			if (action.deviceOp != null && devi.driver.isOperationSupported(action.deviceOp))
				devMenu.add(new DeviceAction(devi, action));

		// Offers one request item per possible judge index, as the number of judges can differ
		// between events.
		if (devi.driver.isOperationSupported(DeviceOperation.GET_AWARDS)) {
			if (devMenu.getItemCount() > 0)
				devMenu.addSeparator();
			for (int i = 0; i < EventType.getMaxJudgesAll(); i++)
				devMenu.add(new RequestAwardAction(devi, i));
		}
		
		if (devi.driver.isOperationSupported(DeviceOperation.OPEN_CONTROL)) {
			if (devMenu.getItemCount() > 0)
				devMenu.addSeparator();
			devMenu.add(new OpenDevCtrlAction(devi));
		}
		// Adds a separator only when items sit above it; the disconnect item is always last.
		if (devMenu.getItemCount() > 0)
			devMenu.addSeparator();
		devMenu.add(new DevDisconnAction(devi));
		
		devicesChanged();
		
		if (event != null && devi.driver.isOperationSupported(DeviceOperation.SET_JUDGES))
			deviceExecute(devi, DeviceOperation.SET_JUDGES, null);
		
		RaltavioGUI.showMessage("resio.msg.connected", dev.getName());
	}
	
	private final class DevConnAction extends AbstractAction1
	{
		private final ConfiguredDevice dev;
		
		DevConnAction(ConfiguredDevice dev) {
			super(dev.getName());
			this.dev = dev;
		}
		
		@Override
		protected void actionPerformed() {
			connect(dev);
		}
	}
	
	private final class DevGrpConnAction extends AbstractAction1
	{
		private final DeviceGroup grp;
		
		DevGrpConnAction(DeviceGroup grp) {
			super(grp.getName());
			this.grp = grp;
		}
		
		@Override
		protected void actionPerformed() {
			// Devices of the group that are already connected are skipped, so connecting a group
			// twice does not connect a device twice.
			for (ConfiguredDevice dev : grp.getConfiguredDevices())
				if (!deviceHost.hasDevice(dev.getId()))
					connect(dev);
		}
	}
	
	private static final class DeviceMenu extends JMenu
	{
		/**
		 * Links the submenu to its device, so disconnected can find and remove the submenu by
		 * identity.
		 */
		private final DeviceInfo dev;
		
		DeviceMenu(DeviceInfo dev) {
			super(dev.name);
			this.dev = dev;
		}
	}
	
	private final class DeviceAction extends AbstractAction1
	{
		private final DeviceInfo dev;
		final IOAction action;
		
		DeviceAction(DeviceInfo dev, IOAction action) {
			super(action.toString());
			this.dev = dev;
			this.action = action;
		}
		
		@Override
		protected void actionPerformed() {
			// Most actions need a selected event; CLEAR and PRESENT_COMPETITION are allowed
			// without one.
			if (event != null || action == IOAction.CLEAR || action == IOAction.PRESENT_COMPETITION)
				try {
					RaltavioGUI.setBusy(true);
					execute(dev, action);
				} finally {
					RaltavioGUI.setBusy(false);
				}
		}
	}
	
	private final class OpenDevCtrlAction extends AbstractAction1 {
		private final DeviceInfo dev;
		
		OpenDevCtrlAction(DeviceInfo dev) {
			super(RaltavioGUI.formatString("resio.open_ctrl"));
			this.dev = dev;
		}
		
		@Override
		protected void actionPerformed() {
			// The host window is passed as the parameter for the device's control dialog.
			deviceExecute(dev, DeviceOperation.OPEN_CONTROL, hostWindow);
		}
	}
	
	private final class RequestAwardAction extends AbstractAction1 {
		private final DeviceInfo dev;
		private final int judge;
		
		RequestAwardAction(DeviceInfo dev, int judge) {
			super(RaltavioGUI.formatString("resio.req_award",
					Integer.valueOf(judge + 1)));
			this.dev = dev;
			this.judge = judge;
		}
		
		@Override
		protected void actionPerformed() {
			// Asks the device for a single judge's award, with judge as a zero-based index while
			// the label shows judge + 1. It is ignored while another request is pending.
			if (event != null && awardRequest == null)
				requestAwards(new AwardRequest(AwardRequest.Mode.JUDGE, judge), dev);
		}
	}
	
	private void disconnect(DeviceInfo dev) {
		// A failed disconnect is logged and shown, but cleanup still runs, so the device always
		// leaves the host.
		if (dev.device.isConnected()) {
			try {
				dev.device.disconnect();
			} catch (IOException ex) {
				logger.log(Level.SEVERE, "disconnect failure", ex);
				RaltavioGUI.showErrorMessage("resio.msg.disconnect_error",
						ex.getLocalizedMessage());
			}
		}
		disconnected(dev);
	}
	
	private void disconnected(DeviceInfo dev) {
		// Removes the device from the host and its submenu from the control menu. A request
		// pending on this device ends without an abort, because the device is gone. Then the menus
		// and panel are rebuilt.
		deviceHost.remove(dev);
		/* remove device menu */
		for (int i = 0; i < devCtrlMenu.getComponentCount(); i++) {
			Component item = devCtrlMenu.getComponent(i);
			if (item instanceof DeviceMenu) {
				if (((DeviceMenu)item).dev == dev) {
					devCtrlMenu.remove(item);
					break;
				}
			}
		}
		/* check state */
		if (awardRequestDevice == dev)
			endAwardsRequest(false);
		devicesChanged();
	}
	
	private void disconnectAll() {
		DeviceInfo dev;
		// The loop only ends because each disconnect removes the first device from the host.
		while ((dev = deviceHost.getDeviceInfo()) != null)
			disconnect(dev);
	}
	
	/**
	 * Returns true when the operation went through. On success the status label is cleared by a
	 * queued job; a failure shows a message and may drop the device.
	 */
	private boolean deviceExecute(DeviceInfo device, DeviceOperation op, Object param) {
		try {
			device.device.execute(op, param);
		} catch (ClosedException ex) {
			RaltavioGUI.showErrorMessage("resio.msg.disconnected1",
					device.name, ex.getLocalizedMessage());
			disconnected(device);
			return false;
		} catch (IOException ex) {
			// For other I/O errors the device is dropped only if it has lost its connection.
			// Otherwise the error goes to its status label in red.
			if (!device.device.isConnected()) {
				RaltavioGUI.showErrorMessage("resio.msg.devlog",
						device.name, ex.getLocalizedMessage());
				disconnected(device);
			} else {
				SwingUtilities.invokeLater(new DevLogJob(device, ex.getLocalizedMessage(), true));
			}
			return false;
		}
		SwingUtilities.invokeLater(new DevLogJob(device, "", false));
		return true;
	}
	
	/**
	 * Builds the parameter for PRESENT_NEXT_DIVE. If no diver is found at the current diver's
	 * position, it moves to the next unfinished event's next diver. When no event is left, it
	 * takes the diver at position 0 of the current event. If that diver has no next dive, the
	 * request holds three nulls.
	 */
	private NextDiveRequest getNextDiveReq() {
		Event nextEvent = event;
		Diver nextDiver = ec.getDiverAtPos(event, diver.getPosition());
		if (nextDiver == null) {
			nextEvent = ec.getNextUnfinishedEvent(event);
			if (nextEvent != null) {
				nextDiver = ec.getNextDiver(nextEvent);
			} else {
				nextDiver = ec.getDiverAtPos(event, 0);
				nextEvent = event;
			}
		}
		Dive nextDive = dc.getNextDive(nextDiver, nextEvent);
		if (nextDive == null)
			return new NextDiveRequest(null, null, null);
		else
			return new NextDiveRequest(nextEvent, nextDiver, nextDive);
	}
	
	private void execute(DeviceInfo dev, IOAction action) {
		Object param = null;
		// Only PRESENT_NEXT_DIVE takes a parameter; every other action is sent with null.
		if (action == IOAction.PRESENT_NEXT_DIVE)
			param = getNextDiveReq();
		deviceExecute(dev, action.deviceOp, param);
	}
	
	private void execute(Trigger trigger) {
		tmpActionDevices.clear();
		try {
			RaltavioGUI.setBusy(true);
			// Runs each device's configured action for this trigger. Devices set to NONE are
			// skipped.
			for (DeviceInfo dev : deviceHost.getActionDevices(trigger, tmpActionDevices)) {
				IOAction action = dev.actions.get(trigger);
				execute(dev, action);
			}
		} finally {
			RaltavioGUI.setBusy(false);
		}
		tmpActionDevices.clear();
	}
	
	private void sendUpdate(DeviceInfo device, Object param) {
		deviceExecute(device, DeviceOperation.UPDATE, param);
	}
	
	private void sendUpdates(Object param) {
		tmpActionDevices.clear();
		try {
			RaltavioGUI.setBusy(true);
			// Sends the given DeviceHost.State as the UPDATE parameter to every device that
			// supports UPDATE.
			for (DeviceInfo dev : deviceHost.getUpdateDevices(tmpActionDevices))
				deviceExecute(dev, DeviceOperation.UPDATE, param);
		} finally {
			RaltavioGUI.setBusy(false);
		}
		tmpActionDevices.clear();
	}
	
	private void updateJudgesToDevs(boolean sendUpdate) {
		if (sendUpdate)
			sendUpdates(DeviceHost.State.JUDGES_CHANGED);
		
		tmpActionDevices.clear();
		// SET_JUDGES carries no parameter; devices read the judges back through the host.
		for (DeviceInfo dev : deviceHost.getOpDevices(DeviceOperation.SET_JUDGES, tmpActionDevices))
			deviceExecute(dev, DeviceOperation.SET_JUDGES, null);
		tmpActionDevices.clear();
	}
	
	private final class DevDisconnAction extends AbstractAction1
	{
		final DeviceInfo dev;
		
		DevDisconnAction(DeviceInfo dev) {
			super(RaltavioGUI.getString("resio.devctrl.disconnect"));
			this.dev = dev;
		}
		
		@Override
		protected void actionPerformed() {
			// disconnect already rebuilds the menus through disconnected, and this rebuilds them
			// once more.
			disconnect(dev);
			devicesChanged();
		}
	}
	
	private final class DisconnectAllAction extends AbstractAction
	{
		DisconnectAllAction() {
			super("resio.devctrl.disconnect_all");
		}
		
		@Override
		protected void actionPerformed() {
			disconnectAll();
			devicesChanged();
		}
	}
	
	/* device info */
	
	private final class DeviceInfo {
		final String cfgId;
		final String name;
		/**
		 * Trigger actions are read from the configuration when the device is connected. A later
		 * change to the configuration takes effect only after reconnecting.
		 */
		final Map<Trigger,IOAction> actions = new HashMap<Trigger,IOAction>();
		final Driver driver;
		final IOChannel io;
		final Device device;
		final raltavio.swing.Label nameLabel;
		final raltavio.swing.Label statusLabel;
		final DeviceMenu menu;
		
		DeviceInfo(ConfiguredDevice cfg, DeviceHost host) throws InvalidConfigurationException {
			this.cfgId = cfg.getId();
			this.name = cfg.getName();
			for (Trigger trig : Trigger.values())
				actions.put(trig, cfg.getIOAction(trig));
			this.driver = cfg.getDriver();
			// A driver with IOType PRIVATE gets no channel and io stays null. Any other driver
			// needs an IO driver, or the configuration is rejected.
			if (driver.getIOType() != IOType.PRIVATE) {
				IODriver iodrv = cfg.getIODriver();
				if (iodrv == null)
					throw new InvalidConfigurationException(
						RaltavioGUI.getString("resio.error.no_io_driver"));
				this.io = iodrv.newChannel(cfg.getIOConfig());
			} else {
				this.io = null;
			}
			// The device receives the host, so its callbacks reach DeviceHostImpl.
			this.device = driver.newDevice(host, cfg.getConfig(), io);
			this.nameLabel = new raltavio.swing.Label(name, false);
			nameLabel.changeFont(nameLabel.getFont().deriveFont(Font.BOLD));
			// Clicking the name opens a copy of the device's submenu; see DeviceClickListener.
			nameLabel.setClickListener(new DeviceClickListener(this));
			this.statusLabel = new raltavio.swing.Label("", true);
			this.menu = new DeviceMenu(this);
		}
	}
	
	private final class DeviceHostImpl implements DeviceHost
	{
		/**
		 * Every access is synchronized on this list, because the callback methods below call
		 * getDeviceInfo(Device) on the caller's thread before queueing their job.
		 */
		protected final List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
		private final Map<Object,Object> attributes = new HashMap<Object, Object>();
		
		/**
		 * The lookups below append matches to rv and return it, so callers pass the shared scratch
		 * list.
		 */
		List<DeviceInfo> getActionDevices(Trigger trigger, List<DeviceInfo> rv) {
			synchronized (devices) {
				for (DeviceInfo dev : devices)
					if (dev.actions.get(trigger) != IOAction.NONE)
						rv.add(dev);
			}
			return rv;
		}
		
		List<DeviceInfo> getOpDevices(DeviceOperation op, List<DeviceInfo> rv) {
			synchronized (devices) {
				for (DeviceInfo dev : devices)
					if (dev.driver.isOperationSupported(op))
						rv.add(dev);			
			}
			return rv;
		}
		
		List<DeviceInfo> getUpdateDevices(List<DeviceInfo> rv) {
			synchronized (devices) {
				for (DeviceInfo dev : devices)
					if (dev.driver.isOperationSupported(DeviceOperation.UPDATE))
						rv.add(dev);			
			}
			return rv;
		}
		
		void add(DeviceInfo devi) {
			synchronized (devices) {
				devices.add(devi);
			}
		}
		
		void remove(DeviceInfo devi) {
			synchronized (devices) {
				devices.remove(devi);
			}
		}
		
		/**
		 * Returns the first connected device, or null when none is left; disconnectAll loops on
		 * this.
		 */
		DeviceInfo getDeviceInfo() {
			synchronized (devices) {
				if (devices.isEmpty())
					return null;
				return devices.get(0);
			}
		}
		
		boolean hasDevice(String cfgId) {
			synchronized (devices) {
				for (DeviceInfo dev : devices)
					if (dev.cfgId.equals(cfgId))
						return true;
				return false;
			}
		}
		
		/**
		 * Matches by identity. It returns null for a device that has already been removed, and
		 * DevLogJob handles that case.
		 */
		DeviceInfo getDeviceInfo(Device device) {
			synchronized (devices) {
				for (DeviceInfo devi : devices)
					if (devi.device == device)
						return devi;
				return null;
			}
		}
		
		/* DeviceHost methods */
		
		public File getCompetitionFile() {
			return comp.getFile();
		}
		
		public String getCompetitionWebId() {
			return comp.getCompetitionCtrl().getCompetition().getWebId();
		}
		
		public CompetitionCtrl getCompetitionCtrl() {
			return comp.getCompetitionCtrl();
		}
		
		public Dive getCurrentDive() {
			if (event != null)
				return divec.getDive(diver, round);
			else
				return null;
		}
		
		public SyncroDive getCurrentSyncroDive() {
			if (event != null)
				return divec.getSyncroDive(divec.getDive(diver, round));
			else
				return null;
		}
		
		public Diver getCurrentDiver() {
			return diver;
		}
		
		public Event getCurrentEvent() {
			return event;
		}
		
		/**
		 * Uses the panel A or panel B count depending on the round. It returns -1 when no event is
		 * selected.
		 */
		public int getJudgeCount() {
			if (event != null) {
				if (event.isPanelA(round))
					return ec.getJudgeCountA(event);
				else
					return ec.getJudgeCountB(event);
			} else {
				return -1;
			}
		}
		
		/**
		 * Fills the caller's state from the current field text, so unaccepted edits are included.
		 * accepted is the negation of awardsChanged.
		 */
		public AwardState getCurrentAwards(AwardState rv) {
			rv.accepted = !awardsChanged;
			
			int jcount = getJudgeCount();
			if (jcount > 0) {
				// The caller's array is reused when it is long enough. Only the first jcount
				// entries are written, and any later ones keep their old values.
				if (rv.awards == null || rv.awards.length < jcount)
					rv.awards = new int [jcount];
				for (int i = 0; i < jcount; i++)
					rv.awards[i] = parseAward(awardFields[i].getText());
			}
			
			// Blank fields read as 255, for example the second-diver and synchro fields in a
			// non-synchro event.
			rv.max1 = parseAward(max1Field.getText());
			rv.max2 = parseAward(max2Field.getText());
			rv.maxS = parseAward(maxSField.getText());
			rv.penalty1 = parseAward(pen1Field.getText());
			rv.penalty2 = parseAward(pen2Field.getText());
			rv.penaltyS = parseAward(penSField.getText());
			
			return rv;
		}
		
		public String getEventName(Event event) {
			return ec.getEventName(event);
		}
		
		public NameFormat getNameFormat() {
			return comp.getNameFormat();
		}
		
		public DateFormat getDateTimeFormat() {
			return comp.getCompetitionCtrl().getDateTimeFormat(DateFormat.SHORT);
		}
		
		public DateFormat getDateFormat() {
			return comp.getCompetitionCtrl().getDateFormat();
		}
		
		/**
		 * These callbacks may come from device threads. Each looks up the DeviceInfo at once and
		 * queues the work on the Swing event thread.
		 */
		public void requestUpdate(Device device, Object param) {
			SwingUtilities.invokeLater(new DevUpdateJob(getDeviceInfo(device), param));
		}
		
		public void updateAwards(Device device, AwardRequest forRequest, boolean finished, AwardResponse... awards) {
			SwingUtilities.invokeLater(new UpdAwardsJob(getDeviceInfo(device), forRequest, finished, awards));
		}
		
		public void log(Device device, String msg) {
			SwingUtilities.invokeLater(new DevLogJob(getDeviceInfo(device), msg, false));
		}
		
		public void logError(Device device, String msg) {
			SwingUtilities.invokeLater(new DevLogJob(getDeviceInfo(device), msg, true));
		}
		
		public void deviceClosed(Device device, String msg) {
			SwingUtilities.invokeLater(new DevClosedJob(getDeviceInfo(device), msg));
		}
		
		public Window getHostWindow() {
			return hostWindow;
		}
		
		public void setAttribute(Object key, Object value) {
			attributes.put(key, value);
		}
		
		public Object getAttribute(Object key) {
			return attributes.get(key);
		}
		
		/**
		 * Returns true only when the first option is chosen; any other choice or a dismissed
		 * dialog gives false.
		 */
		public boolean showNextPageDialog() {
			int sel = RaltavioGUI.showOptionDialog("io_next_page",
					new String [] { ".next", ".cancel" });
			if (sel == 0)
				return true;
			return false;
		}
	}
	
	/* device jobs */
	
	private final class DevClosedJob implements Runnable {
		private final DeviceInfo device;
		private final String msg;
		
		DevClosedJob(DeviceInfo device, String msg) {
			this.device = device;
			this.msg = msg;
		}
		
		@Override
		public void run() {
			// A null message uses the one-argument text. Either way the device is then removed.
			if (msg != null) {
				RaltavioGUI.showErrorMessage("resio.msg.disconnected2",
						device.name, msg);
			} else {
				RaltavioGUI.showErrorMessage("resio.msg.disconnected1",
						device.name);
			}
			disconnected(device);
		}
	}
	
	private final class DevLogJob implements Runnable {
		private final DeviceInfo device;
		private final String msg;
		private final boolean error;
		
		DevLogJob(DeviceInfo device, String msg, boolean error) {
			this.device = device;
			this.msg = msg;
			this.error = error;
		}
		
		@Override
		public void run() {
			// A null device means the Device was no longer registered when the callback came, so
			// the message is shown under "?".
			if (device == null) {
				if (error)
					RaltavioGUI.showErrorMessage("resio.msg.devlog", "?", msg);
				else
					RaltavioGUI.showMessage("resio.msg.devlog", "?", msg);
				return;
			}
			
			// An error is shown as a message and also written to the status label.
			if (error)
				RaltavioGUI.showErrorMessage("resio.msg.devlog", device.name, msg);
			String msg;
			// A non-empty message is stamped with the current time. An empty one clears the
			// status, which is how successful operations clear an earlier error.
			if (this.msg != null && !this.msg.isEmpty()) {
				msg = DateFormat.getTimeInstance(DateFormat.MEDIUM).format(new Date()) +
						" " + this.msg;
			} else {
				msg = "";
			}
			device.statusLabel.setText(msg);
			if (error)
				device.statusLabel.setForeground(Color.RED);
			else
				device.statusLabel.setForeground(Color.BLACK);
		}
	}
	
	private final class DevUpdateJob implements Runnable {
		private final DeviceInfo device;
		private final Object param;
		
		DevUpdateJob(DeviceInfo device, Object param) {
			this.device = device;
			this.param = param;
		}

		@Override
		public void run() {
			// An update asked for by a device is sent only if the device is still connected when
			// the job runs.
			if (device.device.isConnected())
				sendUpdate(device, param);
		}
	}
	
	private final class UpdAwardsJob implements Runnable {
		private final DeviceInfo device;
		private final AwardRequest request;
		private final AwardResponse[] awards;
		private final boolean finished;
		
		UpdAwardsJob(DeviceInfo device, AwardRequest request, boolean finished, AwardResponse... awards) {
			this.device = device;
			this.request = request;
			this.finished = finished;
			this.awards = awards;
		}
		
		@Override
		public void run() {
			// Responses for any request other than the pending one are dropped, for example
			// responses that arrive after an abort.
			if (request != awardRequest)
				return;
			for (AwardResponse award : awards) {
				String awstr = Award.toShortString(award.value);
				switch (award.type)
				{
				case JUDGE:
					// A judge position outside the award fields is ignored.
					if (award.pos < awardFields.length)
						awardFields[award.pos].setText(awstr);
					break;
				case MAXIMUM:
					// Position 0 is the first diver's field, 1 the second diver's, and any other
					// value the synchro field; penalties use the same mapping.
					if (award.pos == 0)
						max1Field.setText(awstr);
					else if (award.pos == 1)
						max2Field.setText(awstr);
					else
						maxSField.setText(awstr);
					break;
				case PENALTY:
					if (award.pos == 0)
						pen1Field.setText(awstr);
					else if (award.pos == 1)
						pen2Field.setText(awstr);
					else
						penSField.setText(awstr);
					break;
				default:
					break;
				}
			}
			// Device values count as unaccepted until the operator accepts them.
			awardsChanged = true;
			// A finished response unlocks the form and moves focus to the accept button.
			if (finished) {
				endAwardsRequest(false);
				acceptAwardsButton.requestFocus();
			}
			sendUpdates(DeviceHost.State.AWARDS_CHANGED);
		}
	}
	
	/* event handlers */
	
	private final class WindowCloseListener extends WindowAdapter
	{
		@Override
		public void windowClosed(WindowEvent we) {
			// Forgets the window once it closes, so the next open creates a new one and
			// acceptAwards stops updating it.
			if (we.getWindow() == prevAwardsDisp)
				prevAwardsDisp = null;
		}
	}
	
	/* printable */
	
	@Override
	public Object getPrtSource() {
		// Prints the event's group when it has one, otherwise the event. It returns null when
		// nothing is selected.
		if (event != null) {
			EventGroup grp = ec.getEventGroup(event);
			if (grp != null)
				return grp;
			else
				return event;
		}
		return null;
	}

	@Override
	public String getPrtReport() {
		// The report is named by class name.
		return "raltavio.report.ResultsReport";
	}
	
	private class EventGrpNameFormat implements ListCellFormat {
		@Override
		public Object formatCell(Object cell) {
			Event event = (Event)cell;
			if (event == null)
				return null;
			// Unnamed events show a placeholder text. Grouped events get the group name appended,
			// as in "Name (Group)".
			String name = event.getName(ec);
			if (name == null)
				name = RaltavioGUI.getString("label.unnamed");
			EventGroup grp = ec.getEventGroup(event);
			if (grp != null)
				name += " (" + grp.getName() + ")";
			return name;
		}		
	}
	
	private class DeviceClickListener implements ActionListener {
		private final DeviceInfo dev;
		
		public DeviceClickListener(DeviceInfo dev) {
			this.dev = dev;
		}
		
		@Override
		public void actionPerformed(ActionEvent event) {
			Component source = (Component)event.getSource();
			int x, y;
			Point mousePos = source.getMousePosition();
			if (mousePos == null) { x = 0; y = 0; }
			else { x = (int)mousePos.x; y = (int)mousePos.y; }
			// A new popup is built on each click from the actions of the device's submenu items,
			// so the submenu itself stays in the control menu.
			JPopupMenu menu = new JPopupMenu();
			for (Component item : dev.menu.getMenuComponents()) {
				if (item instanceof JMenuItem) {
					// Every component that is not a menu item is taken to be a separator.
					menu.add(new JMenuItem(((JMenuItem)item).getAction()));
				} else {
					menu.addSeparator();
				}
			}
			menu.show(source, x, y);
		}
	}

}
