package raltavio.gui;

import raltavio.raltavio.CompetitionCtrl;
import raltavio.raltavio.CompetitionManager;
import raltavio.raltavio.fileio.InvalidFileException;
import raltavio.raltavio.userrules.UserRuleset;
import raltavio.raltavio.userrules.UserRulesets;
import raltavio.gui.userrules.UserRulesetsPanel;
import raltavio.swing.CloseableTabTitle;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JWindow;
import javax.swing.Timer;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MainWindow
{
private final static Logger logger = Logger.getLogger(MainWindow.class.getName());

private final RaltavioGUI dcgui;
private final JFrame frame;
private final JTabbedPane tabs;
private final JMenu loadMenu;
private JWindow msgWindow;
private final Timer msgCloseTimer;

MainWindow(RaltavioGUI dcgui)
	{
	//Create the main GUI window and associated components
	this.dcgui = dcgui;
	frame = new JFrame("Raltavio");
	frame.addWindowListener(new CloseListener());
	frame.setIconImage(dcgui.getWindowIcon());
	// Closing the window must go through CloseListener and QuitAction.quit(), so the default close
	// operation is disabled here.
	frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

	//Create the main menu and its items
	JMenuBar menuBar = new JMenuBar();
	frame.setJMenuBar(menuBar);
	JMenu fileMenu = menuBar.add(dcgui.createMenu("menu.file"));
	fileMenu.add(NewCompetitionAction.INSTANCE);
	loadMenu = dcgui.createMenu("menu.file.load");
	fileMenu.add(loadMenu);
	buildLoadMenu();
	fileMenu.add(SaveCompetitionAction.INSTANCE);
	fileMenu.add(SaveCompetitionAsAction.INSTANCE);
	fileMenu.add(ExportCompetitionXMLAction.INSTANCE);
	fileMenu.add(CloseCompetitionAction.INSTANCE);
	// These actions only apply to a competition, so they start disabled; TabChangeListener
	// re-enables them when a competition tab is selected.
	SaveCompetitionAction.INSTANCE.setEnabled(false);
	SaveCompetitionAsAction.INSTANCE.setEnabled(false);
	CloseCompetitionAction.INSTANCE.setEnabled(false);
	ExportCompetitionXMLAction.INSTANCE.setEnabled(false);
	fileMenu.add(new JSeparator());
	fileMenu.add(CloseTabAction.INSTANCE);
	fileMenu.add(new JSeparator());
	fileMenu.add(SettingsAction.INSTANCE);
	fileMenu.add(UserRulesetsAction.INSTANCE);
	fileMenu.add(new JSeparator());
	fileMenu.add(QuitAction.INSTANCE);
	JMenu helpMenu = menuBar.add(dcgui.createMenu("menu.help"));
	helpMenu.add(ManualAction.INSTANCE);
	helpMenu.add(AboutAction.INSTANCE);

	//Create the tabbed pane
	tabs = new JTabbedPane();
	// Font metrics are read here so the minimum window size can be set from the tab font.
	FontMetrics textFm = tabs.getFontMetrics(tabs.getFont());

	//Add the tabbed pane to the window
	frame.add(tabs);
	tabs.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
	tabs.addChangeListener(new TabChangeListener());
	tabs.addTab("Raltavio", new WelcomePane(dcgui));
	//The welcome tab gets a title without a close listener
	tabs.setTabComponentAt(0, new CloseableTabTitle("Raltavio", tabs));
	frame.pack();
	//Minimum size based on the tab font
	frame.setMinimumSize(new Dimension(
		textFm.charWidth('m') * 50, textFm.getHeight() * 32));

	//Maximize the window if the platform supports it
	Toolkit defaultToolkit = Toolkit.getDefaultToolkit();
	// A maximized frame is anchored at the origin; otherwise the platform picks where the window
	// goes.
	if (defaultToolkit.isFrameStateSupported(Frame.MAXIMIZED_BOTH)) {
		frame.setLocationByPlatform(false);
		frame.setLocation(0, 0);
		frame.setExtendedState(Frame.MAXIMIZED_BOTH);
	} else {
		frame.setLocationByPlatform(true);
	}

	frame.setVisible(true);

	//Closes the message window after a while
	msgCloseTimer = new Timer(5000, this::msgDisplayClose);
	// This is a one-shot timer, and each showMessage restarts it, so a message stays up 5 seconds
	// after the latest call.
	msgCloseTimer.setRepeats(false);
	}

/**
 * The menu is rebuilt from scratch so it never lists duplicates; the separator only appears when
 * there are recent files.
 */
private void buildLoadMenu()
	{
	loadMenu.removeAll();
	loadMenu.add(LoadCompetitionAction.INSTANCE);
	List<RecentFile> recentFiles = dcgui.getRecentFiles();
	if (!recentFiles.isEmpty()) {
		loadMenu.add(new JSeparator());
		for (RecentFile rf : recentFiles) {
			loadMenu.add(new LoadRecentFileAction(rf));
			}
		}
	}

/**
 * Each competition tab is asked with canClose(true), and the first refusal stops the check. Other
 * tab types never block quitting.
 */
boolean canQuit()
	{
	int ntabs = tabs.getTabCount();
	for (int i = 0; i < ntabs; i++)
		{
		Component tab = tabs.getComponentAt(i);
		if (tab instanceof CompetitionTab &&
			!((CompetitionTab)tab).canClose(true))
				return false;
		}
	return true;
	}

/**
 * Competition and ruleset tabs are closed without asking, then the frame is disposed.
 */
void close()
	{
	int ntabs = tabs.getTabCount();
	for (int i = 0; i < ntabs; i++)
		{
		Component tab = tabs.getComponentAt(i);
		if (tab instanceof CompetitionTab)
			((CompetitionTab)tab).close();
		else if (tab instanceof UserRulesetsPanel)
			((UserRulesetsPanel)tab).close();
		}
	frame.dispose();
	}

void shutdown()
	{
	//Remove every tab, letting each competition check its saving before
	//it is closed
	tabs.getTabCount();
	// Index 0 is always taken because each removal shifts the remaining tabs down; the loop ends
	// once every tab is gone.
	while (tabs.getTabCount() > 0) {
		Component tab = tabs.getComponentAt(0);
		if (tab instanceof CompetitionTab) {
			((CompetitionTab)tab).checkSave();
			((CompetitionTab)tab).close();
			}
		tabs.remove(tab);
		}
	}

/**
 * Only one settings tab ever exists; a second request selects the existing one.
 */
void openSettings()
	{
	//Open a new settings pane, or switch to it if it is already there
	int ntabs = tabs.getTabCount();
	for (int i = 0; i < ntabs; i++) {
		Component tab = tabs.getComponentAt(i);
		if (tab instanceof SettingsPane2) {
			tabs.setSelectedIndex(i);
			tab.transferFocus();
			return;
			}
		}
	String title = RaltavioGUI.getString("settings.title");
	SettingsPane2 pane = new SettingsPane2();
	tabs.addTab(title, pane);
	int index = tabs.indexOfComponent(pane);
	tabs.setTabComponentAt(
		index, new CloseableTabTitle(title, new TabCloseListener(), tabs));
	tabs.setSelectedIndex(index);
	pane.transferFocus();
	}

void openUserRulesets()
	{
	//Open a new UserRulesetsPanel, or switch to it if it is already there
	dcgui.configureRulesets();
	int ntabs = tabs.getTabCount();
	for (int i = 0; i < ntabs; i++) {
		Component tab = tabs.getComponentAt(i);
		if (tab instanceof UserRulesetsPanel) {
			tabs.setSelectedIndex(i);
			tab.transferFocus();
			return;
			}
		}
	String title = RaltavioGUI.getString("userrules.title");
	UserRulesetsPanel pane = new UserRulesetsPanel(dcgui);
	tabs.addTab(title, pane);
	int index = tabs.indexOfComponent(pane);
	tabs.setTabComponentAt(
		index, new CloseableTabTitle(title, new TabCloseListener(), tabs));
	tabs.setSelectedIndex(index);
	pane.transferFocus();
	}

/**
 * Name format, logging level and locale are applied before the tab is built. The competition's
 * user rulesets are then merged with the installed ones, matching them by uid.
 */
CompetitionTab addCompetition(
	CompetitionManager compManager, CompetitionCtrl comp)
	{
	comp.setNameFormat(dcgui.getNameFormat());
	comp.setChangeLogLevel(RaltavioGUI.getUserLoggingLevel());
	comp.setFormatLocale(dcgui.getFormatLocale());
	comp.getDiveCtrl().setLogChanges(true);//Always enabled

	CompetitionTab ct = new CompetitionTab(dcgui, compManager, comp);
	String title = ct.getTabTitle();
	tabs.addTab(title, ct);
	int index = tabs.indexOfComponent(ct);
	tabs.setTabComponentAt(
		index, new CloseableTabTitle(title, new TabCloseListener(), tabs));
	tabs.setSelectedIndex(index);
	if (compManager.getUserRulesets() != null)
		{
		UserRulesets userRulesets = dcgui.getUserRulesets();
		for (UserRuleset compRuleset: compManager.getUserRulesets().getRulesets())
			{
			//Look for the competition ruleset in the installed set; if it
			//is not found, newSysRuleset stays true.
			boolean newSysRuleset = true;
			for (UserRuleset sysRuleset: userRulesets.getRulesets())
				{
				if (!compRuleset.uid.equals(sysRuleset.uid))
					continue;
				newSysRuleset = false;
				// A positive result means the installed copy has the later date, a negative one
				// means the competition's copy does, and zero leaves both unchanged.
				int vcmp = sysRuleset.date.compareTo(compRuleset.date);
				if (vcmp > 0)
					{
					//Our installed ruleset is newer than the
					//one for the competition.  If the competition ends in
					//the future, update the competition's ruleset with our
					//newer one.
					logger.info(title + ": updating competition ruleset "
						+ compRuleset.name);
					Date endDate = comp.getCompetition().getEndDate();
					// A competition with no end date, or one that has already ended, keeps its own
					// ruleset.
					if (endDate != null && endDate.after(new Date()))
						compManager.getUserRulesets().changeRuleset(sysRuleset);
					}
				else if (vcmp < 0)
					{
					//The ruleset from the competition is newer.
					//Update the installed ruleset with this newer one.
					logger.info(title + ": updating installed ruleset "
						+ compRuleset.name);
					userRulesets.changeRuleset(compRuleset);
					}
				// Only the first installed ruleset with a matching uid is considered.
				break;//Do not iterate further for this one
				}
			if (newSysRuleset)
				{
				//The competition ruleset wasn't in our current set, add it.
				logger.info(title + ": adding new installed ruleset "
					+ compRuleset.name);
				userRulesets.addRuleset(compRuleset);
				}
			}
		}
	return ct;
	}

public void newCompetition()
	{
	//Create a new competition from scratch
	dcgui.configureRulesets();
	CompetitionManager compManager = null;
	CompetitionTab tab = null;
	try {
		setBusy(true);
		compManager = new CompetitionManager(dcgui.getRaltavio());
		tab = addCompetition(compManager, compManager.newCompetition());
		}
	finally {
		// If the tab was never created, the manager is closed so it is not left open. The busy
		// cursor is always reset.
		if (tab == null && compManager != null)
			compManager.closeAll();
		setBusy(false);
	}
	}

/**
 * Every error path returns after the finally block has run, so the cursor and the loading message
 * are always cleared.
 */
public void loadCompetition(File file)
	{
	//Load a competition from a file and store the file name
	dcgui.configureRulesets();
	dcgui.showMessage("msg.loading");
	CompetitionManager compManager = null;
	CompetitionTab tab = null;
	try {
		setBusy(true);
		compManager = new CompetitionManager(dcgui.getRaltavio());
		tab = addCompetition(compManager, compManager.loadCompetition(file));
		tab.setFile(file);
		}
	catch (IOException ex) {
		JOptionPane.showMessageDialog(frame,
			ex.getMessage(), RaltavioGUI.getString("dialog.load.title"),
			JOptionPane.ERROR_MESSAGE);
		return;
		}
	catch (InvalidFileException ex) {
		JOptionPane.showMessageDialog(frame,
			ex.getMessage(), RaltavioGUI.getString("dialog.load.title"),
			JOptionPane.ERROR_MESSAGE);
		return;
		}
	catch (Exception ex) {
		RaltavioGUI.reportError(this, ex);
		return;
		}
	finally {
		if (tab == null && compManager != null)
			compManager.closeAll();
		setBusy(false);
		clearMessage();
	}
	// This runs after the finally block's clearMessage, so the success message is not erased.
	dcgui.showMessage("msg.loaded", tab.getCompName(), file.getPath());
	dcgui.addRecentFile(new RecentFile(file, tab.getCompName()));
	buildLoadMenu();
	}

/**
 * The competition is removed without a canClose check.
 */
void removeCompetition(CompetitionTab comp)
	{
	tabs.remove(comp);
	comp.close();
	}

/**
 * Returns null when the selected tab is not a competition, such as the welcome or settings tab.
 */
CompetitionTab getCurrentCompetitionTab()
	{
	//Find the currently selected competition tab
	Component c = tabs.getSelectedComponent();
	if (c instanceof CompetitionTab)
		return (CompetitionTab)c;
	return null;
	}

CompetitionCtrl getCurrentCompetition()
	{
	CompetitionTab tab = getCurrentCompetitionTab();
	if (tab != null)
		return tab.getCompetitionCtrl();
	return null;
	}

/**
 * comp must already be a tab in this pane; the frame title only changes if comp is the selected
 * tab.
 */
void updateTitle(CompetitionTab comp)
	{
	//Change a competition's title in the tabs pane
	int index = tabs.indexOfComponent(comp);
	((CloseableTabTitle)(tabs.getTabComponentAt(index))).setTitle(
		comp.getTabTitle());
	if (comp == getCurrentCompetitionTab()) {
		frame.setTitle(comp.getCompName() + " - Raltavio");
		}
	}

void updateToolTip(CompetitionTab comp)
	{
	//Change a competition's tool tip in the tabs pane
	int index = tabs.indexOfComponent(comp);
	File file = comp.getFile();
	if (file != null)
		tabs.setToolTipTextAt(index, file.getPath());
	else
		tabs.setToolTipTextAt(index, null);
	}

public void closeCurrentTab()
	{
	//Close a top-level tab in the window, which may be tabbed itself, or
	//even a subtab of a tabbed tab
	Component c = tabs.getSelectedComponent();
	// A competition that has its own subtabs closes its selected subtab first, and closes itself
	// only when it has none.
	if (c instanceof CompetitionTab) {
		if (((CompetitionTab)c).hasTabs())
			((CompetitionTab)c).closeCurrentTab();
		else
			closeTab(c);
		}
	else
		closeTab(c);
	}

private final class TabCloseListener extends AbstractActionListener
	{
	protected void internalActionPerformed(Object tab)
		{
		closeTab((Component)tab);
		}
	}

/**
 * A competition that refuses to close stays in the pane.
 */
private void closeTab(Component c)
	{
	//Close a tab if possible
	if (c instanceof CompetitionTab) {
		if (!((CompetitionTab)c).canClose(false))
			return;
		((CompetitionTab)c).close();
		}
	else if (c instanceof SettingsPane2)
		((SettingsPane2)c).close();
	else if (c instanceof UserRulesetsPanel)
		((UserRulesetsPanel)c).close();
	tabs.remove(c);
	}

public JFrame getFrame()
	{ return frame; }

public void clearMessage()
	{
	//Clear any message currently being displayed
	if (msgWindow == null)
		return;
	msgDisplayClose(null);
	}

/**
 * A null message is ignored. The window is created once and placed at the frame's bottom left; for
 * a frame at y=0 of height 800 with font height 16, h=26 and y=800-26-12=762.
 */
private void showMessage(String msg, boolean error)
	{
	//Display a message for a period of time in a Swing window
	if (msg == null)
		{
		return;
		}
	if (msgWindow == null)
		{
		msgWindow = new JWindow();
		//Keep the message window from taking focus away from the main window
		msgWindow.setFocusable(false);
		msgWindow.setAutoRequestFocus(false);
		JPanel contentPanel = new JPanel();
		msgWindow.setContentPane(contentPanel);
		contentPanel.setBorder(LineBorder.createBlackLineBorder());
		Rectangle bounds = frame.getBounds();
		bounds.x = 4;//Just a scosh away from the corner
		bounds.width = 8;//Ridiculously narrow, until we pack it
		int h = 10 + frame.getFontMetrics(frame.getFont()).getHeight();
		bounds.y += bounds.height - h - 12;
		bounds.height = h;
		msgWindow.setBounds(bounds);
		}
	// A new label is made each time, so red text from an error message never carries over to a
	// later message.
	JLabel statusText = new JLabel(msg);
	msgWindow.getContentPane().removeAll();
	msgWindow.getContentPane().add(statusText);
	msgWindow.pack();
	if (error)
		statusText.setForeground(Color.RED);
	msgWindow.setVisible(true);
	msgCloseTimer.restart();
	}

public void showMessage(String msg)
	{
	showMessage(msg, false);
	}

public void showErrorMessage(String msg)
	{
	showMessage(msg, true);
	}

public void setBusy(boolean busy)
	{
	if (busy)
		frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	else
		frame.setCursor(null);
	}

/**
 * This is called by the timer and by clearMessage. Nulling the window makes the next message
 * rebuild it against the frame's current bounds.
 */
private void msgDisplayClose(ActionEvent event)
	{
	msgWindow.dispose();
	msgWindow = null;
	msgCloseTimer.stop();
	}

public static class CloseListener extends WindowAdapter
	{
	@Override public void windowClosing(WindowEvent we)
		{ QuitAction.quit(); }
	}

private class TabChangeListener implements ChangeListener
	{
	public void stateChanged(ChangeEvent event)
		{
		//Enable or disable various actions and menu items depending on whether
		//we are viewing a competition.  Then we change the window title to
		//reflect the newly-selected competition.
		boolean enableCompSpecific = getCurrentCompetitionTab() != null;
		SaveCompetitionAction.INSTANCE.setEnabled(enableCompSpecific);
		SaveCompetitionAsAction.INSTANCE.setEnabled(enableCompSpecific);
		CloseCompetitionAction.INSTANCE.setEnabled(enableCompSpecific);
		ExportCompetitionXMLAction.INSTANCE.setEnabled(enableCompSpecific);

		CompetitionTab ct = getCurrentCompetitionTab();
		if (ct != null)
			frame.setTitle(ct.getCompName() + " - Raltavio");
		else
			frame.setTitle("Raltavio");
		}
	}

/**
 * The menu label is the RecentFile's toString(), and loading uses its file.
 */
private class LoadRecentFileAction extends AbstractAction1
	{
	private final File file;

	LoadRecentFileAction(RecentFile file)
		{
		super(file.toString());
		this.file = file.file;
		}

	protected void actionPerformed()
		{ loadCompetition(file); }
	}
}
