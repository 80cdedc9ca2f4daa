package raltavio.gui;

import raltavio.StringUtils;
import raltavio.raltavio.Raltavio;
import raltavio.raltavio.NameFormat;
import raltavio.raltavio.Ruleset;
import raltavio.raltavio.userrules.UserRuleset;
import raltavio.raltavio.userrules.UserRulesets;
import raltavio.raltavio.userrules.XMLParser;
import raltavio.gui.ext.ExtensionManager;
import raltavio.gui.logging.FileHandler;
import raltavio.gui.logging.SimpleFormatter;
import raltavio.gui.util.ExceptionReportFormatter;
import raltavio.platform.ui.DefaultUIResources;
import raltavio.platform.ui.PrefixedUIResources;
import raltavio.platform.ui.UIResources;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The main program.
 */
public class RaltavioGUI implements ClipboardOwner
{
    private static final String updateSite = "http://software.example/download.html";

    private static final Logger logger =
        Logger.getLogger(RaltavioGUI.class.getName());

    private static final URL UPDATE_ADDRESS;
    static
    {
        URL u;
        try
        {
            u = new URL("http://software.example:81/update.properties");
        }
        catch (MalformedURLException ex)
        {
            u = null;
        }
        // a run may point the update check elsewhere, e.g. at a file: URL
        String address = System.getProperty("raltavio.gui.updateAddress");
        if (address != null)
        {
            try
            {
                u = new URL(address);
            }
            catch (MalformedURLException ex)
            {
                logger.warning(address + ": invalid update address");
            }
        }
        // With no valid override this keeps the built-in URL. The field is null only if that
        // built-in URL itself is malformed.
        UPDATE_ADDRESS = u;
    }

    public static RaltavioGUI INSTANCE;

    private final Raltavio raltavio;

    private File userDir;

    private File competitionFile;
	
    private File moduleDir;
	
    private ExtensionManager extensionManager;

    private Thread rootThread;

    /**
     * The field starts as true so that the wait loop in execute exits at once if the UI never
     * starts. It is volatile because the Swing thread clears it while execute reads it.
     */
    private volatile boolean quit = true;

    private ResourceBundle strings;

    private ResourceBundle strings2;

    private UIResources uiResources;

    private MainWindow mainWin;

    private List<Ruleset> teamscoreRulesets;

    private final Properties properties = new Properties();

    private boolean propertiesChanged;

    private final NameFormat nameFormat;

    private final DateFormat msgTimeFormat;

    private BufferedImage windowIcon;

    private String currentVer;

    private boolean checkUpdates;

    private boolean updateAvailable;

    private String updateChecked;

    private String updateStatus;

    // for hidden setting to enable logging for users
    private Level userLoggingLevel = Level.FINE;

    private boolean debug;

    private final RecentFile[] recentFiles = new RecentFile[10];
    private int latestRecentFilePos = -1;

    private List<RecentTeam> recentTeamNames = new ArrayList<RecentTeam>();

    private UserRulesets userRulesets;

    private boolean userRulesetsLoadFailed;

    private String logFileName;

    private final Locale systemLocale;
    private Locale formatLocale;
    private Locale formatLocaleSetting;

    /**
     * Creates instance of the program.
     */
    public RaltavioGUI()
    {
        raltavio = Raltavio.getInstance();
        // Both fields are taken before execute applies locale.language, so they hold the JVM's
        // starting default.
        systemLocale = Locale.getDefault();
        formatLocale = Locale.getDefault();
        nameFormat = new NameFormat();
        msgTimeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
        // Only one instance may exist per JVM. The static accessors all go through INSTANCE and
        // fail until an instance has been constructed.
        if (INSTANCE != null)
            throw new IllegalStateException("already executed");
        INSTANCE = this;
        moduleDir = new File("modules");
    }

    /**
     * Sets module directory.
     * 
     * <p>
     * If not set, directory {@code modules} under current directory is used.
     * </p>
     * 
     * @param moduleDir
     *            directory containing modules
     */
    public void setModuleDir(File moduleDir)
    {
        // The module dir is read only when the extension manager is created. Changing it
        // afterwards would have no effect, so it is rejected.
        if (extensionManager != null)
            throw new IllegalStateException(
                "extension manager already configured");
        this.moduleDir = moduleDir;
    }

    /**
     * Configures debug logging.
     * 
     * @param debug
     *            {@code true} enables debug logging, {@code false} disables
     *            debug logging
     */
    public void setDebug(boolean debug)
    {
        this.debug = debug;
    }

    /**
     * Sets competition file.
     * 
     * <p>
     * If set, competition in this file will be open after starting.
     * </p>
     * 
     * @param competitionFile
     *            competition file name
     */
    public void setCompetitionFile(File competitionFile)
    {
        this.competitionFile = competitionFile;
    }

    /**
     * Sets competition file.
     * 
     * <p>
     * If set, competition in this file will be open after starting.
     * </p>
     * 
     * @param competitionFile
     *            competition file name
     */
    public void setCompetitionFile(String competitionFile)
    {
        this.competitionFile = new File(competitionFile);
    }

    /**
     * Sets user dir.
     * 
     * <p>
     * If the user dir is not explicitly set, default user dir is used.
     * </p>
     * 
     * @param dir
     *            user dir
     */
    public void setUserDir(File dir)
    {
        userDir = dir;
    }

    /**
     * Sets user dir.
     * 
     * <p>
     * If the user dir is not explicitly set, default user dir is used.
     * </p>
     * 
     * @param dir
     *            user dir
     */
    public void setUserDir(String dir)
    {
        if (dir != null)
            userDir = new File(dir);
        else
            userDir = null;
    }

    /**
     * Returns program properties.
     * 
     * @return program properties
     */
    public Properties getProperties()
    {
        return properties;
    }

    public ExtensionManager getExtensionManager()
    {
        if (extensionManager == null)
        {
            logger.config("create extension manager");
            extensionManager = new ExtensionManager(moduleDir);
        }
        return extensionManager;
    }

    public void configureRulesets()
    {
        getExtensionManager().configureRulesets(raltavio);
    }

    /**
     * Returns a property.
     * 
     * @param prop
     *            property
     * @return property value or {@code null} if unspecified
     */
    public static String getProp(String prop)
    {
        return INSTANCE.properties.getProperty(prop);
    }

    /**
     * Returns a property.
     * 
     * @param prop
     *            property
     * @param defaultValue
     *            default value
     * @return property value or {@code defaultValue} if unspecified
     */
    public static String getProp(String prop, String defaultValue)
    {
        return INSTANCE.properties.getProperty(prop, defaultValue);
    }

    /**
     * Returns a boolean property.
     * 
     * @param prop
     *            property
     * @return property value or {@code false} if unspecified
     */
    public static boolean getBooleanProp(String prop)
    {
        // Only the exact text "true" counts. "TRUE", "yes" and a missing value all read as false.
        return "true".equals(INSTANCE.properties.getProperty(prop));
    }

    /**
     * Returns an int property.
     * 
     * @param prop
     *            property
     * @param defaultValue
     *            default value
     * @return property value or {@code defaultValue} if unspecified
     */
    public static int getIntProp(String prop, int defaultValue)
    {
        String value = INSTANCE.properties.getProperty(prop);
        if (value == null)
            return defaultValue;
        // A value that is not an integer falls back to the default in the same way as a missing
        // one.
        try
        {
            return Integer.parseInt(value);
        }
        catch (NumberFormatException ex)
        {
            return defaultValue;
        }
    }

    /**
     * Sets a property.
     * 
     * @param prop
     *            property
     * @param value
     *            value
     */
    public static void setProp(String prop, String value)
    {
        INSTANCE.properties.setProperty(prop, value);
        INSTANCE.propertiesChanged = true;
    }

    /**
     * Deletes a property.
     * 
     * @param prop
     *            property
     */
    public static void delProp(String prop)
    {
        INSTANCE.properties.remove(prop);
        INSTANCE.propertiesChanged = true;
    }

    @Override
    public void lostOwnership(Clipboard cb, Transferable t)
    {
        // do nothing
    }

    /**
     * Returns user dir.
     * 
     * @return user dir
     */
    public File getUserDir()
    {
        // The directory is created on first use. The method returns null when the path is an
        // existing file or cannot be created, and callers skip settings, logs and user rules in
        // that case.
        if (userDir == null)
            userDir =
                new File(new File(System.getProperty("user.home")), ".raltavio");
        if (userDir.exists())
        {
            if (!userDir.isDirectory())
            {
                logger.severe("Raltavio user data directory " + userDir.getPath() +
                    " can not be used, because it is in use already");
                return null;
            }
        }
        else
        {
            if (!userDir.mkdirs())
            {
                logger.severe("Raltavio user data directory " + userDir.getPath() +
                    " could not be created");
                return null;
            }
        }
        return userDir;
    }

    /**
     * Returns name format
     * 
     * @return name format
     */
    public NameFormat getNameFormat()
    {
        return nameFormat;
    }

    private void changeProp(String prop, boolean value)
    {
        changeProp(prop, value ? "true" : "false");
    }

    private void changeProp(String prop, String value)
    {
        String curValue = properties.getProperty(prop);
        // Writing only on a real change keeps propertiesChanged false when nothing differs, so
        // saveSettings can skip the file.
        if (!value.equals(curValue))
        {
            setProp(prop, value);
        }
    }

    private void removeProp(String prop)
    {
        if (properties.containsKey(prop))
        {
            properties.remove(prop);
            propertiesChanged = true;
        }
    }

    private void nameFormatToProperties()
    {
        changeProp("nameFormat.lastNameFirst", nameFormat.getLastNameFirst());
        changeProp("nameFormat.capitalLastName",
            nameFormat.getCapitalLastName());
        changeProp("nameFormat.separateWithComma",
            nameFormat.getSeparateWithComma());
        changeProp("nameFormat.shortFirstName", nameFormat.getShortFirstName());
    }

    /**
     * Executes the GUI.
     * 
     * @throws Exception
     *             exceptional termination
     */
    public void execute() throws Exception
    {
        // execute blocks in invokeAndWait and then in the wait loop below, so calling it from the
        // Swing thread would deadlock.
        if (SwingUtilities.isEventDispatchThread())
            throw new IllegalStateException("must not be executed from swing");

        rootThread = Thread.currentThread();

        // The user dir is resolved first so that the log file handler and the saved settings exist
        // before setupLoggers runs. loadSettings may also turn on debug from logging.debug.
        File userDir = getUserDir();
        if (userDir != null)
        {
            setupLogHandler(userDir);
            loadSettings(userDir);
        }
        else
            logger.severe("user dir not set: no config available");
        // This runs after setupLogHandler, so in debug mode the new file handler is also opened to
        // ALL.
        setupLoggers(debug);

        logger.config("user dir " + userDir);

        Locale locale;
        if (properties.containsKey("locale.language"))
        {
            String lang = properties.getProperty("locale.language");
            String country = properties.getProperty("locale.country");
            if (country != null)
            {
                // An empty locale.country keeps the country of the JVM default locale and only
                // replaces the language.
                locale = country.length() == 0 ?
                    new Locale(lang, Locale.getDefault().getCountry()) :
                    new Locale(lang, country);
            }
            else
                locale = new Locale(lang);
            // This must happen before the resource bundles below are loaded, because getBundle and
            // getStrings pick their language from the default locale.
            Locale.setDefault(locale);
        }

        if (properties.containsKey("fmtlocale"))
        {
            // The format is language;country;variant. Parts after the third are ignored. For
            // example, "de;CH" gives Locale("de", "CH").
            String[] fmtlocale =
                properties.getProperty("fmtlocale").split(";");
            if (fmtlocale.length == 1)
                locale = new Locale(fmtlocale[0]);
            else if (fmtlocale.length == 2)
                locale = new Locale(fmtlocale[0], fmtlocale[1]);
            else
                locale =
                    new Locale(fmtlocale[0], fmtlocale[1], fmtlocale[2]);
            formatLocale = locale;
            formatLocaleSetting = locale;
        }

        nameFormat.setLastNameFirst(getBooleanProp("nameFormat.lastNameFirst"));
        nameFormat.setCapitalLastName(
            getBooleanProp("nameFormat.capitalLastName"));
        nameFormat.setSeparateWithComma(
            getBooleanProp("nameFormat.separateWithComma"));
        nameFormat.setShortFirstName(
            getBooleanProp("nameFormat.shortFirstName"));

        // recent.1 is the newest entry, because recentFilesToProperties numbers newest first.
        // Reading from recent.10 down to recent.1 therefore adds the oldest first and leaves
        // recent.1 as the latest. Files that no longer exist are dropped here, so the remaining
        // entries move up on the next save.
        for (int i = recentFiles.length;
            i > 0;
            i--)
        {
            String path = getProp("recent." + i + ".file");
            if (path != null)
            {
                String name = getProp("recent." + i + ".name");
                RecentFile rf = new RecentFile(new File(path), name);
                if (rf.file.exists())
                    addRecentFile(rf);
            }
        }

        String[] recentTeamNames =
            StringUtils.split(getProp("recent.teams", ""), '\t');
        // Fields are read in name/short-name pairs. An unpaired last field is ignored.
        for (int i = 0;
            i + 1 < recentTeamNames.length;
            i += 2)
        {
            addRecentTeamName(recentTeamNames[i], recentTeamNames[i + 1]);
        }

        strings = ResourceBundle.getBundle("raltavio.gui.strings");
        strings2 = Raltavio.getStrings(Locale.getDefault());

        uiResources = new DefaultUIResources(strings);

        if (!properties.containsKey("updates.check"))
        {
            setProp("updates.check", "true");
            checkUpdates = true;
        }
        else
        {
            checkUpdates = "true".equals(getProp("updates.check"));
            updateChecked = getProp("updates.last_check");
            updateStatus = getProp("updates.status");
        }

        try
        {
            userLoggingLevel =
                Level.parse(getProp("logging.level", "FINE"));
        }
        catch (IllegalArgumentException ex)
        {
            logger.severe(getProp("logging.level") +
                ": invalid logging.level");
        }
        logger.log(userLoggingLevel, "Raltavio " + raltavio.getVersion());
        logger.log(userLoggingLevel, "Java " + System.getProperty("java.version"));
        logger.log(userLoggingLevel, "Max memory " +
            Runtime.getRuntime().maxMemory());

        currentVer = raltavio.getBuildDate();
        // The version is the first eight characters of the build date, so the build date needs at
        // least eight characters. Versions are compared as strings with compareTo. That ordering
        // matches numeric order only while both sides have the same fixed width. "00000000" stands
        // for an unknown build, so any recorded update status compares greater than it.
        if (currentVer != null)
            currentVer = currentVer.substring(0, 8);
        else
            currentVer = "00000000";

        if (debug)
        {
            raltavio.enableManagement(true);
        }

        if (userDir != null)
        {
            File urFile = new File(userDir, "rules.xml");
            if (urFile.exists())
            {
                logger.config("loading user rules");
                FileInputStream input = null;
                try
                {
                    try
                    {
                        userRulesets =
                            (UserRulesets)XMLParser.parse(input =
                                new FileInputStream(urFile));
                    }
                    finally
                    {
                        if (input != null)
                            input.close();
                    }
                }
                catch (Exception ex)
                {
                    logger.severe("could not load user rulesets: " + ex);
                    // keep the unreadable file: the rules saved later go to a new rules.xml
                    if (!urFile.renameTo(new File(userDir, "rules.xml.bad")))
                        userRulesetsLoadFailed = true;
                }
                logger.config("user rules loaded");
            }
        }

        // StartUI clears quit only after MainWindow has been built. If construction fails, quit
        // stays true and the wait loop below returns at once.
        SwingUtilities.invokeAndWait(new StartUI());
        // The hook is registered only after StartUI, because it dereferences mainWin.
        ShutdownHook shutdownHook = new ShutdownHook();
        Runtime.getRuntime().addShutdownHook(shutdownHook);

        if (competitionFile != null)
        {
            // This is queued after StartUI has finished, so mainWin is set when it runs.
            SwingUtilities.invokeLater(new CompLoader());
        }

        // An update status saved by an earlier check that is newer than this build is reported
        // straight away. In that case no new network check is made this run.
        if (updateStatus != null && updateStatus.compareTo(currentVer) > 0)
        {
            SwingUtilities.invokeLater(new ShowUpdatedMessage());
            updateAvailable = true;
        }

        if (checkUpdates)
        {
            if (!updateAvailable)
            {
                checkUpdate();
            }
        }

        // This waits until quit() sets quit and calls notify. An interrupt does not end the wait;
        // only quit does.
        synchronized (this)
        {
            while (!quit)
            {
                try
                {
                    wait();
                }
                catch (InterruptedException ex)
                {
                    // ignore
                }
            }
        }
        // After a normal quit, mainWin is null and the settings are already saved. Removing the
        // hook keeps it from running at JVM exit in that state.
        Runtime.getRuntime().removeShutdownHook(shutdownHook);
    }

    /**
     * Quits the program.
     */
    public void quit()
    {
        // User rulesets are saved before the window is asked whether it can close, so they are
        // written even when the quit is then cancelled.
        saveUserRulesets();
        if (mainWin != null)
        {
            // If the window refuses to close, quit returns without saving settings and the program
            // keeps running.
            if (!mainWin.canQuit())
                return;
            mainWin.close();
            mainWin = null;
        }
        saveSettings();
        synchronized (this)
        {
            if (!quit)
            {
                quit = true;
                notify();
            }
        }
    }

    /**
     * This runs only when the JVM ends without going through quit(), because execute removes the
     * hook after a normal quit.
     */
    private final class ShutdownHook extends Thread
    {
        @Override
        public void run()
        {
            mainWin.shutdown();
            saveSettings();
        }
    }

    private void loadSettings(File userDir)
    {
        File settingsFile = new File(userDir, "raltavio.config");
        if (settingsFile.exists())
        {
            try
            {
                FileInputStream in = null;
                try
                {
                    in = new FileInputStream(settingsFile);
                    properties.load(in);
                }
                finally
                {
                    if (in != null)
                        in.close();
                }
            }
            catch (IOException ex)
            {
                logger.severe("could not load settings: " + ex.toString());
            }
            // Missing logging keys are filled in after loading so that older config files gain the
            // defaults. Migration runs even if loading failed.
            if (!properties.containsKey("logging.debug"))
                setProp("logging.debug", "false");
            if (!properties.containsKey("logging.level"))
                setProp("logging.level", "FINE");
            try
            {
                SettingsMigrater.migrate(properties);
            }
            catch (Exception ex)
            {
                logger.severe("Settings migration failed: " + ex);
            }
        }
        else
        {
            setProp("autosave", "true");
            setProp("logging.debug", "false");
            setProp("logging.level", "FINE");
        }
        // A debug flag given before execute stays on whatever the file says. logging.debug can
        // only turn debugging on.
        if (!debug)
            debug = "true".equals(getProp("logging.debug"));
    }

    /**
     * Saves user settings.
     */
    public void saveSettings()
    {
        if (userDir == null)
            return;
        // Name format and recent lists are copied into the properties first. changeProp marks the
        // properties changed only when a value actually differs, so an unchanged state skips the
        // write.
        nameFormatToProperties();
        recentFilesToProperties();
        recentTeamsToProperties();
        if (!propertiesChanged)
            return;
        File settingsFile = new File(userDir, "raltavio.config");
        try
        {
            // The new settings are written to a temporary file in the same directory and then
            // moved over the old file, so a failed write leaves the old config intact. The delete
            // comes before renameTo because File.renameTo can fail when the target exists on some
            // platforms.
            File settingsTmpFile =
                File.createTempFile("config", null, userDir);
            FileOutputStream out = null;
            try
            {
                out = new FileOutputStream(settingsTmpFile);
                properties.store(out, null);
            }
            finally
            {
                if (out != null)
                    out.close();
            }
            settingsFile.delete();
            settingsTmpFile.renameTo(settingsFile);
        }
        catch (IOException ex)
        {
            logger.severe(ex.toString());
        }
        propertiesChanged = false;
    }

    void setupLogHandler(File dir)
    {
        // delete log files older than 90 days
        long keepLogTime = System.currentTimeMillis() - 90L * 24 * 3600 * 1000;
        for (File file : dir.listFiles())
        {
            if (file.getName().startsWith("raltavio.log.") &&
                file.lastModified() < keepLogTime)
            {
                file.delete();
            }
        }

        try
        {
            FileHandler fileLogger =
                new FileHandler(dir, "raltavio_log",
                    new SimpleFormatter());
            logFileName = fileLogger.getLogFileName();
            fileLogger.setLevel(Level.ALL);
            fileLogger.setFilter(null);
            Logger.getLogger("").addHandler(fileLogger);
        }
        catch (Exception ex)
        {
            logger.severe("log handler setup failed: " + ex.toString());
        }
    }

    void setupLoggers(boolean debug)
    {
        if (debug)
        {
            // full debugging
            Logger.getLogger("dcdb").setLevel(Level.ALL);
            Logger.getLogger("raltavio").setLevel(Level.ALL);
            for (Handler h : Logger.getLogger("").getHandlers())
            {
                h.setLevel(Level.ALL);
            }
        }
        else
        {
            // ensure debug logging of raltavio
            Logger raltavioLogger = Logger.getLogger("raltavio");
            if (raltavioLogger.getLevel() == null)
            {
                // A level configured elsewhere, for example by a logging configuration file, is
                // left unchanged. FINE is set only when none is configured.
                raltavioLogger.setLevel(Level.FINE);
            }
        }
    }

    private final class StartUI implements Runnable
    {
        @Override
        public void run()
        {
            if (!SwingUtilities.isEventDispatchThread())
            {
                throw new IllegalStateException("must be executed in swing");
            }

            // use Nimbus L&F unless a default L&F is configured
            if (System.getProperty("swing.defaultlaf") == null)
            {
                for (UIManager.LookAndFeelInfo lafi : UIManager.getInstalledLookAndFeels())
                {
                    if ("Nimbus".equals(lafi.getName()))
                    {
                        try
                        {
                            UIManager.setLookAndFeel(lafi.getClassName());
                        }
                        catch (Exception ex)
                        {
                            logger.warning("LAF change failed: " + ex);
                        }
                    }
                }
            }
            
            mainWin = new MainWindow(RaltavioGUI.this);
            quit = false;
        }
    }

    private final class CompLoader implements Runnable
    {
        @Override
        public void run()
        {
            mainWin.loadCompetition(competitionFile);
        }
    }

    private static final class ShowUpdatedMessage implements Runnable
    {
        @Override
        public void run()
        {
            showMessage("msg.update_available",
                updateSite);
        }
    }

    private final class HandleUpdateProps implements Runnable
    {
        private final Properties props;

        HandleUpdateProps(Properties props)
        {
            this.props = props;
        }

        @Override
        public void run()
        {
            String updated = props.getProperty("updated");
            // If the response has no "updated" key, last_check is not recorded, so the next start
            // tries again.
            if (updated == null)
                return;
            setProp("updates.last_check",
                Long.toString(System.currentTimeMillis()));
            // The dialog appears only when the reported status differs from the one already
            // stored. The same newer version is therefore offered once by dialog, and after that
            // only through the startup message.
            if (!updated.equals(updateStatus))
            {
                updateStatus = updated;
                setProp("updates.status", updated);
                if (updated.compareTo(currentVer) > 0)
                {
                    updateAvailable = true;
                    int sel = showOptionDialog("update",
                        new String[]{
                        ".download",
                        ".ok"},
                        JOptionPane.INFORMATION_MESSAGE,
                        (Object[])null);
                    // Index 0 is ".download", the first option passed above. Closing the dialog
                    // returns CLOSED_OPTION and falls through to the status-bar message.
                    if (sel == 0)
                    {
                        // open browser
                        try
                        {
                            Desktop.getDesktop().browse(new URI(updateSite));
                        }
                        catch (Exception ex)
                        {
                            // ignore
                        }
                    }
                    else
                    {
                        showMessage("msg.update_available",
                            updateSite);
                    }
                }
            }
        }
    }

    /**
     * Returns whether update is known to be available.
     * 
     * @return {@code true} if update is known to be available
     */
    public static boolean isUpdateAvailable()
    {
        return INSTANCE.updateAvailable;
    }

    /**
     * Returns update site address.
     * 
     * @return update site address
     */
    public static String getUpdateSite()
    {
        return updateSite;
    }

    /**
     * Returns Raltavio resource string.
     * 
     * @param key
     *            resource key
     * @return resource value or {@code null} if no such key
     */
    public static final String getRaltavioString(String key)
    {
        try
        {
            return INSTANCE.strings2.getString(key);
        }
        catch (MissingResourceException ex)
        {
            return null;
        }
    }

    /**
     * Returns resource string.
     * 
     * @param key
     *            resource key
     * @return resource value or {@code null} if no such key
     */
    public static final String getString(String key)
    {
        try
        {
            return INSTANCE.strings.getString(key);
        }
        catch (MissingResourceException ex)
        {
            return null;
        }
    }

    /**
     * Returns string resources.
     * 
     * @return string resources
     */
    public static final ResourceBundle getStrings()
    {
        return INSTANCE.strings;
    }

    /**
     * Returns common ui resources.
     * 
     * @return ui resources
     */
    public static final UIResources getUIResources()
    {
        return INSTANCE.uiResources;
    }

    /**
     * Return ui resources for given prefix.
     * 
     * @param prefix
     *            prefix without final period
     * @return ui resources
     */
    public static final UIResources getUIResources(String prefix)
    {
        return new PrefixedUIResources(prefix, getUIResources());
    }

    /**
     * Creates and initializes a menu.
     * 
     * @param menuKey
     *            menu key
     * @return initialized menu
     */
    public JMenu createMenu(String menuKey)
    {
        JMenu menu = new JMenu(getString(menuKey));
        String mnemonicName = getString(menuKey + ".mnemonic");
        if (mnemonicName != null && mnemonicName.length() > 0)
        {
            try
            {
                // The resource gives the suffix of a KeyEvent constant. For example, "F" selects
                // KeyEvent.VK_F.
                Field f = KeyEvent.class.getField("VK_" + mnemonicName);
                menu.setMnemonic(f.getInt(null));
            }
            catch (Exception ex)
            {
                // unknown mnemonic: leave the menu without one
            }
        }
        return menu;
    }

    /**
     * Returns main window.
     * 
     * @return main window
     */
    public static MainWindow getMainWindow()
    {
        return INSTANCE.mainWin;
    }

    /**
     * Formats string.
     * 
     * <p>
     * Equivalent of <code>String.format(getString(msgKey), params))</code>, but
     * performs additional error checking.
     * </p>
     * 
     * @param msgKey
     *            message key
     * @param params
     *            parameters
     * @return {@code null} if there was an error
     */
    public static String formatString(String msgKey, Object... params)
    {
        String msg = getString(msgKey);
        if (msg == null)
        {
            logger.severe(msgKey + ": no such message");
            // A missing key is shown in the status bar as "?" plus the key, which needs the main
            // window to exist.
            INSTANCE.mainWin.showErrorMessage('?' + msgKey);
            return null;
        }
        // Without parameters the text is returned unformatted, so a '%' in such a message is not
        // interpreted by String.format.
        if (params == null || params.length == 0)
            return msg;
        return String.format(msg, params);
    }

    /**
     * Formats status bar message.
     * 
     * @param msgKey
     *            message key
     * @param params
     *            parameters
     * @return {@code null} if there was an error
     */
    private static String formatMsg(String msgKey, Object... params)
    {
        String msg = formatString(msgKey, params);
        if (msg == null)
            return null;
        // The status-bar text is prefixed with the time in the MEDIUM style of the default locale
        // at construction.
        return INSTANCE.msgTimeFormat.format(new Date()) + ": " + msg;
    }

    /**
     * Shows an error message in status bar.
     * 
     * <p>
     * The message will be displayed in red color.
     * </p>
     * 
     * @param msgKey
     *            message key
     * @param params
     *            parameters
     */
    public static void showErrorMessage(String msgKey, Object... params)
    {
        Toolkit.getDefaultToolkit().beep();
        INSTANCE.mainWin.showErrorMessage(formatMsg(msgKey, params));
    }

    /**
     * Clears a message from status bar.
     */
    public static void clearMessage()
    {
        INSTANCE.mainWin.clearMessage();
    }

    /**
     * Shows a message in status bar.
     * 
     * <p>
     * The message will be displayed in black color.
     * </p>
     * 
     * @param msgKey
     *            message key
     * @param params
     *            parameters
     */
    public static void showMessage(String msgKey, Object... params)
    {
        INSTANCE.mainWin.showMessage(formatMsg(msgKey, params));
    }

    /**
     * Shows an option dialog.
     * 
     * <p>
     * Creates a dialog from a standard resource prefix and any parameters.
     * </p>
     * 
     * <p>
     * Standard resource prefix is "dialog.". Key parameters should have simple
     * path names.
     * </p>
     * 
     * @param dialog
     *            dialog resource prefix
     * @param options
     *            option dialog option settings
     * @param dialogType
     *            dialog type
     * @param params
     *            parameters
     * @return option index, or CLOSED_OPTION
     */
    static int showOptionDialog(String dialog, String[] options,
        int dialogType, Object... params)
    {
        String msg = formatString(
            "dialog." + dialog + ".msg", params);
        String title = getString(
            "dialog." + dialog + ".title");
        for (int i = 0; i < options.length; i++)
        {
            // A leading "." names a key under the dialog. For example, ".ok" for dialog "update"
            // becomes "dialog.update.option.ok". The caller's options array is overwritten with
            // the resolved texts, and the return value is an index into it; the first option is
            // preselected.
            if (options[i].startsWith("."))
            {
                options[i] = getString(
                    "dialog." + dialog + ".option" + options[i]);
            }
            else
            {
                options[i] = getString(options[i]);
            }
        }
        return JOptionPane.showOptionDialog(INSTANCE.mainWin.getFrame(), msg,
            title, JOptionPane.DEFAULT_OPTION,
            dialogType, null, options, options[0]);
    }

    /**
     * Shows an option dialog.
     * 
     * <p>
     * Creates a dialog from a standard resource prefix and any parameters.
     * </p>
     * 
     * <p>
     * Standard resource prefix is "dialog.". Key parameters should have simple
     * path names.
     * </p>
     * 
     * @param dialog
     *            dialog resource prefix
     * @param options
     *            option dialog option settings
     * @param params
     *            parameters
     * @return option index, or CLOSED_OPTION
     */
    public static int showOptionDialog(String dialog, String[] options,
        Object... params)
    {
        return showOptionDialog(dialog, options, JOptionPane.PLAIN_MESSAGE,
            params);
    }

    /**
     * Shows a warning option dialog.
     * 
     * <p>
     * Creates a dialog with warning icon from a standard resource prefix and
     * any parameters.
     * </p>
     * 
     * <p>
     * Standard resource prefix is "dialog.". Key parameters should have simple
     * path names.
     * </p>
     * 
     * @param dialog
     *            dialog resource prefix
     * @param options
     *            option dialog option settings
     * @param params
     *            parameters
     * @return option index, or CLOSED_OPTION
     */
    public static int showWarnOptionDialog(String dialog, String[] options,
        Object... params)
    {
        return showOptionDialog(dialog, options, JOptionPane.WARNING_MESSAGE,
            params);
    }

    /**
     * Shows an error message dialog.
     * 
     * <p>
     * The message consists of two parts: title text and a detail text.
     * </p>
     * 
     * @param titleKey
     *            title resource key
     * @param msg
     *            details message
     */
    public static void showErrorMsgDialog(String titleKey, String msg)
    {
        String title = getString(titleKey);
        JOptionPane.showMessageDialog(INSTANCE.mainWin.getFrame(), msg, title,
            JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Shows an error message dialog.
     * 
     * @param dialog
     *            dialog resource prefix
     * @param params
     *            parameters
     */
    public static void showErrorDialog(String dialog, Object... params)
    {
        String msg = formatString(
            "dialog." + dialog + ".msg", params);
        String title = getString(
            "dialog." + dialog + ".title");
        JOptionPane.showMessageDialog(INSTANCE.mainWin.getFrame(), msg, title,
            JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Shows a dialog for confirming delete.
     * 
     * @param msgKey
     *            message
     * @param params
     *            parameters
     * @return {@code true} if user confirmed delete
     */
    public static boolean confirmDelete(String msgKey, Object... params)
    {
        String msg = formatString(msgKey, params);
        String[] choices = new String[2];
        choices[0] = getString("dialog.delete.option.delete");
        choices[1] = getString("dialog.delete.option.dont_delete");
        int sel = JOptionPane.showOptionDialog(INSTANCE.mainWin.getFrame(), msg,
            getString("dialog.delete.title"),
            JOptionPane.DEFAULT_OPTION,
            JOptionPane.WARNING_MESSAGE, null, choices, choices[1]);
        if (sel == 0)
            return true;
        else if (sel == 1 || sel == JOptionPane.CLOSED_OPTION)
            return false;
        else
        {
            showErrorMessage("error.no_delete_dialog");
            return false;
        }
    }

    /**
     * Reports an error to the user (should not happen during normal operation).
     * 
     * @param source
     *            error source
     * @param cause
     *            cause
     * @param logged
     *            {@code true} if problem has been logged, {@code false} if it
     *            should be logged
     */
    public static void reportError(Object source, Throwable cause,
        boolean logged)
    {
        if (!logged)
        {
            Logger l;
            if (source != null)
                l = Logger.getLogger(source.getClass().getName());
            else
                l = logger;
            l.log(Level.SEVERE, "Program error", cause);
        }
        String msg = formatString(
            "dialog.error.msg",
            source != null ? source.getClass().getName() : "?",
            new ExceptionReportFormatter().formatException(cause));
        // This also works before the main window exists or after it has closed, with no parent
        // frame.
        JOptionPane.showMessageDialog(
            INSTANCE.mainWin != null ? INSTANCE.mainWin.getFrame() : null, msg,
            getString("dialog.error.title"),
            JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Reports an error to the user (should not happen during normal operation).
     * 
     * @param cause
     *            cause
     */
    public static void reportError(Throwable cause)
    {
        reportError(null, cause, false);
    }

    /**
     * Reports an error to the user (should not happen during normal operation).
     * 
     * @param source
     *            error source
     * @param cause
     *            cause
     */
    public static void reportError(Object source, Throwable cause)
    {
        reportError(source, cause, false);
    }

    /**
     * Configures whether application is busy.
     * 
     * @param busy
     *            application busy
     */
    public static void setBusy(boolean busy)
    {
        INSTANCE.mainWin.setBusy(busy);
    }

    /**
     * Returns the user settable logging level.
     * 
     * @return the user settable logging level
     */
    public static Level getUserLoggingLevel()
    {
        return INSTANCE.userLoggingLevel;
    }

    public BufferedImage getWindowIcon()
    {
        // The icon is loaded once. After a failed read it stays null and loading is tried again on
        // the next call.
        if (windowIcon == null)
        {
            try
            {
                windowIcon =
                    ImageIO.read(getClass().
                        getResourceAsStream("raltavio-sq.png"));
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }
        return windowIcon;
    }

    private void checkUpdate()
    {
        if (updateChecked != null)
        {
            long updateChecked;
            try
            {
                updateChecked = Long.parseLong(this.updateChecked);
            }
            catch (NumberFormatException ex)
            {
                updateChecked = 0;
            }
            // The network is contacted at most once every four days: 4 × 24 × 3600 × 1000 =
            // 345,600,000 ms. A last-check value that does not parse counts as 0, so the check
            // runs. The L suffix keeps this product in long arithmetic.
            if (System.currentTimeMillis() - updateChecked < 4L *
                24 * 3600 * 1000)
            {
                return;
            }
        }
        if (UPDATE_ADDRESS == null)
            logger.severe("no update address");

        // fetch update properties
        Properties updateProps = new Properties();
        try
        {
            URLConnection conn = UPDATE_ADDRESS.openConnection();
            // Each timeout is 2.5 seconds. This runs on the thread that called execute, not on the
            // Swing thread, so a slow server delays only the wait loop, not the window.
            conn.setConnectTimeout(2500);
            conn.setReadTimeout(2500);
            conn.setDoInput(true);
            conn.setDoOutput(false);
            conn.connect();
            InputStream in = conn.getInputStream();
            updateProps.load(in);
            in.close();
        }
        catch (IOException ex)
        {
            logger.severe("update load failed: " + ex.toString());
            return;
        }

        // The result is handled on the Swing thread because it shows dialogs and changes
        // properties.
        SwingUtilities.invokeLater(new HandleUpdateProps(updateProps));
    }

    /**
     * Orders rulesets by display name for presentation.
     */
    private final static class RulesetCmp implements Comparator<Ruleset>
    {
        @Override
        public int compare(Ruleset r1, Ruleset r2)
        {
            return r1.getRulesetDisplayName().compareTo(r2.getRulesetDisplayName());
        }
    }

    public Ruleset getSeriesRules(String ruleset,
        CompetitionGUICtrl cgc)
    {
        if (ruleset == null)
            return null;
        // The match is on the rule name, not the display name that the list is sorted by.
        for (Ruleset rs : getSeriesRulesets(cgc))
        {
            if (rs.getRulesetName().equals(ruleset))
                return rs;
        }
        return null;
    }

    public List<Ruleset> getSeriesRulesets()
    {
        return getSeriesRulesets(null);
    }

    public List<Ruleset> getSeriesRulesets(CompetitionGUICtrl cgc)
    {
        List<Ruleset> rulesets = raltavio.listSeriesRules();
        Set<String> seenUserRules = new HashSet<String>();
        // Rulesets stored in the competition come first and hide global user rulesets with the
        // same rule name. The list returned by listSeriesRules is added to here, so it must be
        // modifiable.
        if (cgc != null &&
            cgc.getCompetitionCtrl().getUserRulesets() != null)
        {
            for (UserRuleset r :
                cgc.getCompetitionCtrl().getUserRulesets().getRulesets())
            {
                Ruleset r2 = r.getRuleset();
                rulesets.add(r2);
                seenUserRules.add(r2.getRulesetName());
            }
        }
        if (userRulesets != null)
        {
            for (UserRuleset r : userRulesets.getRulesets())
            {
                if (!seenUserRules.contains(r.getRuleset().getRulesetName()))
                    rulesets.add(r.getRuleset());
            }
        }
        raltavio.deprecateRulesets(rulesets);
        Collections.sort(rulesets, new RulesetCmp());
        return rulesets;
    }

    public Ruleset getTeamScoreRules(String ruleset)
    {
        if (ruleset == null)
            return null;
        for (Ruleset rs : getTeamscoreRulesets())
        {
            if (rs.getRulesetName().equals(ruleset))
                return rs;
        }
        return null;
    }

    public List<Ruleset> getTeamscoreRulesets()
    {
        // The team score list is built and sorted on first use only, so rulesets registered later
        // are not picked up.
        if (teamscoreRulesets == null)
        {
            teamscoreRulesets = raltavio.listTeamscoreRules();
            Collections.sort(teamscoreRulesets, new RulesetCmp());
        }
        return teamscoreRulesets;
    }

    /**
     * Selects a file to save.
     * 
     * @param titleKey
     *            title key
     * @param dirProp
     *            directory remembered between selections
     * @param ext
     *            file extension
     * @param extKey
     *            extension explanation key
     * @param defaultFile selected file if none is stored
     * @return selected file or {@code null} if none
     */
    public static File getFileSave(String titleKey, String dirProp,
        String ext, String extKey, File defaultFile)
    {
        int sel;
        File f;
        JFileChooser chooser = new JFileChooser();
        if (titleKey != null)
            chooser.setDialogTitle(getString(titleKey));
        if (defaultFile != null)
            chooser.setSelectedFile(defaultFile);
        else if (dirProp != null)
        {
            String dir = getProp(dirProp);
            if (dir != null)
                chooser.setCurrentDirectory(new File(dir));
        }
        if (ext != null)
        {
            FileNameExtensionFilter filter;
            if (extKey != null)
                filter = new FileNameExtensionFilter(getString(extKey), ext);
            else
                filter = new FileNameExtensionFilter("." + ext, ext);
            chooser.addChoosableFileFilter(filter);
            chooser.setFileFilter(filter);
        }
        chooser.setMultiSelectionEnabled(false);
        do
        {
            sel = chooser.showSaveDialog(getMainWindow().getFrame());
            if (sel == JFileChooser.APPROVE_OPTION)
            {
                f = chooser.getSelectedFile();
                if (f == null)
                    return f;
                // The directory is remembered even if the overwrite prompt is then cancelled.
                if (dirProp != null)
                    setProp(dirProp, f.getParent());
                // The extension is added only to a new name typed without it. For example,
                // "results" with ext "csv" becomes "results.csv". If "results.csv" already exists,
                // the name stays as typed; since that file does not exist, no overwrite prompt
                // follows.
                if (ext != null &&
                    !f.exists() &&
                    !f.getName().endsWith("." + ext))
                {
                    File f2 = new File(f.getPath() + "." + ext);
                    if (!f2.exists())
                        f = f2;
                }
                if (!f.exists())
                    return f;
                sel = showWarnOptionDialog("overwrite",
                    new String[] {".dont_overwrite", ".overwrite"},
                    f.getPath());
                // Option 0 is ".dont_overwrite", which reopens the chooser. Closing the prompt
                // cancels the whole save.
                if (sel == 0)
                    continue;
                if (sel == JOptionPane.CLOSED_OPTION)
                    return null;
                return f;
            }
            else
            {
                return null;
            }
        }
        while (true);
    }

    /**
     * Selects a file to load.
     * 
     * @param titleKey
     *            title key
     * @param dirProp
     *            directory remembered between selections
     * @param ext
     *            file extension
     * @param extKey
     *            extension explanation key
     * @return selected file or {@code null} if none
     */
    public static File getFileLoad(String titleKey, String dirProp,
        String ext, String extKey)
    {
        int sel;
        File f;
        JFileChooser chooser = new JFileChooser();
        if (titleKey != null)
            chooser.setDialogTitle(getString(titleKey));
        if (dirProp != null)
        {
            String dir = getProp(dirProp);
            if (dir != null)
                chooser.setCurrentDirectory(new File(dir));
        }
        if (ext != null)
        {
            FileNameExtensionFilter filter =
                new FileNameExtensionFilter(getString(extKey), ext);
            chooser.addChoosableFileFilter(filter);
            chooser.setFileFilter(filter);
        }
        chooser.setMultiSelectionEnabled(false);
        sel = chooser.showOpenDialog(getMainWindow().getFrame());
        if (sel == JFileChooser.APPROVE_OPTION)
        {
            f = chooser.getSelectedFile();
            if (dirProp != null &&
                f != null)
            {
                setProp(dirProp, f.getParent());
            }
            return f;
        }
        else
        {
            return null;
        }
    }

    private static LocaleChoice[] languages;

    /**
     * Returns the list of available languages.
     *
     * @return the list of available languages
     */
    public static LocaleChoice[] getAvailableLocales()
    {
        if (languages == null)
        {
            // English must stay at index 0, because getDefaultLocaleChoice returns that entry.
            languages = new LocaleChoice[5];
            languages[0] = new LocaleChoice(new Locale("en"));
            languages[1] = new LocaleChoice(new Locale("fi", "FI"));
            languages[2] = new LocaleChoice(new Locale("no"));
            languages[3] = new LocaleChoice(new Locale("it"));
            languages[4] = new LocaleChoice(new Locale("ru"));
            File stringsFile = new File("strings.jar");
            if (stringsFile.exists())
            {
                try
                {
                    ZipFile zf = new ZipFile(stringsFile);
                    Enumeration<? extends ZipEntry> entries = zf.entries();
                    while (entries.hasMoreElements())
                    {
                        ZipEntry ze = entries.nextElement();
                        String name = ze.getName();
                        String fileName = new File(name).getName();
                        if (fileName.matches("strings_.*\\.properties"))
                        {
                            // "strings_" has 8 characters and ".properties" has 11, so the middle
                            // is the locale tag. For example, "strings_fr_CA.properties" gives
                            // Locale("fr", "CA").
                            String[] locName =
                                fileName.substring(8, fileName.length() - 11).split("_");
                            Locale l;
                            if (locName.length == 3)
                                l = new Locale(locName[0], locName[1], locName[2]);
                            else if (locName.length == 2)
                                l = new Locale(locName[0], locName[1]);
                            else if (locName.length == 1)
                                l = new Locale(locName[0]);
                            else
                                l = null;
                            if (l != null)
                            {
                                // Locales already listed, including the built-in ones, are not
                                // added twice. The array grows by one entry for each new locale.
                                for (LocaleChoice lc : languages)
                                {
                                    if (lc.locale.equals(l))
                                    {
                                        l = null;
                                        break;
                                    }
                                }
                                if (l != null)
                                {
                                    languages =
                                        Arrays.copyOf(languages, languages.length + 1);
                                    languages[languages.length - 1] =
                                        new LocaleChoice(l);
                                }
                            }
                        }
                    }
                    zf.close();
                }
                catch (IOException ex)
                {
                    reportError(null, ex, false);
                }
            }
        }
        return languages;
    }

    /**
     * Returns the default language, which is English.
     *
     * @return the default language, which is English
     */
    public static LocaleChoice getDefaultLocaleChoice()
    {
        return getAvailableLocales()[0];
    }

    /**
     * Returns the current language or {@code null} if the current locale
     * is not supported.
     *
     * @return the current language or {@code null} if the current locale
     * is not supported
     */
    public static LocaleChoice getCurrentLocale()
    {
        LocaleChoice[] languages = getAvailableLocales();
        Locale loc = Locale.getDefault();
        for (LocaleChoice lang : languages)
        {
            if (lang.locale.equals(loc))
                return lang;
        }
        // If no exact match exists, the first choice with the same language is used. For example,
        // a default of no_NO matches the "no" choice.
        for (LocaleChoice lang : languages)
        {
            if (lang.locale.getLanguage().equals(loc.getLanguage()))
                return lang;
        }
        return null;
    }

    /**
     * Changes the default locale.
     * 
     * @param locale
     *            new default locale
     */
    public static void setLocale(Locale locale)
    {
        // getCountry returns an empty string rather than null, so locale.country is always
        // written. An empty value makes execute keep the system's country with the chosen
        // language.
        if (locale.getCountry() != null)
            setProp("locale.country", locale.getCountry());
        else
            delProp("locale.country");
        setProp("locale.language", locale.getLanguage());
    }

    /**
     * Returns Raltavio.
     * 
     * @return Raltavio
     */
    public static Raltavio getRaltavio()
    {
        return INSTANCE.raltavio;
    }

    /**
     * Return the most recent files.
     * 
     * @return recent files
     */
    public List<RecentFile> getRecentFiles()
    {
        List<RecentFile> rv = new ArrayList<RecentFile>(recentFiles.length);
        // This walks from the newest entry back to slot 0, then from the end of the array back to
        // the slot after the newest. The result is newest first. For example, with latest at 2 the
        // order is slots 2, 1, 0, 9, 8, …, 3. Empty slots are skipped, so the list can be shorter
        // than ten.
        for (int i = latestRecentFilePos;
            i >= 0;
            i--)
        {
            RecentFile rf = recentFiles[i];
            if (rf != null)
            {
                rv.add(rf);
            }
        }
        for (int i = recentFiles.length - 1;
            i > latestRecentFilePos;
            i--)
        {
            RecentFile rf = recentFiles[i];
            if (rf != null)
            {
                rv.add(rf);
            }
        }
        return rv;
    }

    /**
     * Adds a recent file.
     * 
     * <p>
     * Existing entry for the file will be removed.
     * </p>
     * 
     * @param rf
     *            recent file to add
     */
    public void addRecentFile(RecentFile rf)
    {
        for (int i = 0;
            i < recentFiles.length;
            i++)
        {
            if (rf.equals(recentFiles[i]))
            {
                recentFiles[i] = null;
                break;
            }
        }
        // The ten slots form a ring. latestRecentFilePos marks the newest entry, and the next add
        // overwrites the slot after it, which holds the oldest entry once all ten are full. For
        // example, with latestRecentFilePos at 9 the next file goes to slot 0. Re-adding a known
        // file first clears its old slot, so one file never occupies two slots. The cleared slot
        // stays empty until the ring comes round to it again.
        int pos = latestRecentFilePos + 1;
        if (pos == recentFiles.length)
            pos = 0;
        recentFiles[pos] = rf;
        latestRecentFilePos = pos;
    }

    private void recentFilesToProperties()
    {
        int pos = 1;
        for (RecentFile rf : getRecentFiles())
        {
            changeProp("recent." + pos + ".file", rf.file.getPath());
            changeProp("recent." + pos + ".name", rf.name);
            pos++;
        }
    }

    private void recentTeamsToProperties()
    {
        StringBuilder buf = new StringBuilder();
        // Only the last 20 teams are written, and the newest teams are at the end of the list.
        // Each team is written as two tab-separated fields, with an empty short name when it has
        // none. For example, [A, a] followed by [B, null] gives "A\ta\tB\t". This keeps the fields
        // pairwise for the reader in execute.
        for (int i = Math.max(0, recentTeamNames.size() - 20);
            i < recentTeamNames.size();
            i++)
        {
            RecentTeam rt = recentTeamNames.get(i);
            if (buf.length() > 0)
                buf.append('\t');
            buf.append(rt.getName());
            buf.append('\t');
            if (rt.getShortName() != null)
                buf.append(rt.getShortName());
        }
        changeProp("recent.teams", buf.toString());
    }

    public void addRecentTeamName(String name, String shortName)
    {
        if (name != null)
        {
            RecentTeam rt = new RecentTeam(name, shortName);
            // Removing the equal entry before appending moves a repeated team to the end, where
            // recentTeamsToProperties keeps it among the 20 it writes.
            recentTeamNames.remove(rt);
            recentTeamNames.add(new RecentTeam(name, shortName));
        }
    }

    public List<RecentTeam> getRecentTeamNames()
    {
        return recentTeamNames;
    }

    public UserRulesets getUserRulesets()
    {
        if (userRulesets == null)
            userRulesets = new UserRulesets();
        return userRulesets;
    }

    public void saveUserRulesets()
    {
        File userDir = getUserDir();
        if (userDir != null)
        {
            // This set is when a rules.xml that failed to load could not be renamed aside.
            if (userRulesetsLoadFailed)
            {
                logger.severe("user rulesets not saved: existing rules file could not be loaded");
                return;
            }
            File urFile = new File(userDir, "rules.xml");
            try
            {
                StringWriter buf = new StringWriter(2000);
                // The XML is built in memory before rules.xml is opened. An export failure
                // therefore leaves the existing file untouched instead of truncating it.
                getUserRulesets().exportXML(buf, "UTF-8");
                FileOutputStream output =
                    new FileOutputStream(urFile);
                try
                {
                    output.write(buf.toString().getBytes(StandardCharsets.UTF_8));
                }
                finally
                {
                    output.close();
                }
            }
            catch (RuntimeException ex)
            {
                throw ex;
            }
            catch (Exception ex)
            {
                showErrorDialog("userrules.saveError",
                    ex.getLocalizedMessage());
            }
        }
        else
        {
            logger.severe("no user dir: user rulesets not saved");
        }
    }

    /**
     * The log file name is null when there is no user dir or the log handler could not be set up.
     */
    public String getLogFileName()
    {
        return logFileName;
    }

    /**
     * Sets the current formatting locale.
     * <p>
     * Null means the current system locale.
     * </p>
     *
     * @param locale locale, null for system locale
     */
    public void setFormatLocale(Locale locale)
    {
        formatLocaleSetting = locale;
        // systemLocale was captured in the constructor before execute could change the default, so
        // this restores the JVM's original default locale.
        if (locale == null)
        {
            formatLocale = systemLocale;
            delProp("fmtlocale");
            return;
        }

        formatLocale = locale;
        String setting;
        // Locale getters return empty strings rather than null, so this branch is always taken and
        // writes the three-part form. execute reads it back with String.split, which drops
        // trailing empty fields. For example, "fi;FI;" reads back as fi_FI and "en;;" as en.
        if (locale.getVariant() != null &&
            locale.getCountry() != null)
        {
            setting = locale.getLanguage() + ";" +
                locale.getCountry() + ";" + locale.getVariant();
        }
        else if (locale.getCountry() != null)
        {
            setting = locale.getLanguage() + ";" + locale.getCountry();
        }
        else
        {
            setting = locale.getLanguage();
        }
        setProp("fmtlocale", setting);
    }

    /**
     * Returns the formatting locale.
     *
     * @return the formatting locale
     */
    public Locale getFormatLocale()
    {
        return formatLocale;
    }

    /**
     * Returns the formatting locale configuration.
     *
     * @return the formatting locale
     */
    public Locale getFormatLocaleSetting()
    {
        return formatLocaleSetting;
    }

    /**
     * Returns the system locale.
     *
     * @return the system locale
     */
    public Locale getSystemLocale()
    {
        return systemLocale;
    }

}
