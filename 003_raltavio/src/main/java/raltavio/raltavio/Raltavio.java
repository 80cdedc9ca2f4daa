package raltavio.raltavio;

import raltavio.competition.RulesetFactory;
import raltavio.competition.TeamScoresFactory;
import raltavio.raltavio.data.Competition;
import raltavio.raltavio.data.DatabaseManager;
import raltavio.raltavio.dcel.DCELRulesetStub;
import raltavio.raltavio.fileio.RaltavioFileLoader;
import raltavio.raltavio.fileio.InvalidFileException;
import raltavio.platform.db.Database;
import raltavio.platform.persistence.EntityManager;
import raltavio.ui.event.CompetitionDataEvent;
import raltavio.ui.event.CompetitionDataListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/**
 * Raltavio system controller. 
 * <p/>
 * Holds global data (rulesets, ruleset modules, listeners, database manager).
 * <h3>Resource Bundles</h3>
 * <p>Use {@link #getStrings} to get the message resource bundle.</p>
 * <h3>Competitions</h3>
 * <p>All {@linkplain Competition competitions} are associated with a 
 * {@link CompetitionCtrl controller}. Use {@link #loadCompetition}
 * or {@link #newCompetition} to create instances.</p>
 * <h3>Competition Events</h3>
 * <p>{@link CompetitionDataListener}s are registered per
 * {@link Database} ({@link #addCompetitionDataListener}).</p>
 * <h3>Rulesets, Teamscores</h3>
 * <p>Use {@link #getSeriesRules} and {@link #getTeamScoreRules} to 
 * access rulesets and teamscore implementations by name.</p>
 * <p>Modules are registered using one of the {@link #addRulesetDir},
 * {@link #addRulesetModule} methods.</p>
 * <p>The following algorithm is used to load series rules
 * ({@link #getSeriesRules}) and teamscore implementations 
 * ({@link #getTeamScoreRules}):
 * <ol>
 * <li>check known {@linkplain #getRulesetDirs() directories} for a 
 * DCEL ruleset file named &lt;ruleset&gt;.rules (series rules) 
 * or &lt;ruleset&gt;.ts (teamscores)</li>
 * <li>check all registered modules, then the context class loader,
 * for a DCEL ruleset resource 'rules/&lt;ruleset&gt;.rules'
 * (or '.ts')</li>
 * <li>check all registered modules, then the context class loader,
 * for service providers of 
 * {@link RulesetFactory RulesetFactories} or  
 * {@link TeamScoresFactory TeamScoresFactories}</li>
 * <li>if no ruleset/teamscore is found, throw 
 * {@link MissingRulesetException}</li>
 * </ol></p>
 * 
 * @see CompetitionCtrl
 * @see DatabaseManager
 */
public class Raltavio {
    private final static Logger logger = Logger.
            getLogger(Raltavio.class.getName());

    /**
     * Holds a single bundle. Alternating between locales reloads on each switch.
     */
    private static ResourceBundle resourceCache;
    
    /** 
     * Get resource strings from the bundle
     * raltavio.raltavio.strings. The last loaded bundle
     * is cached.
     * 
     * @param locale requested locale
     * @return string resources for locale
     */
    public static ResourceBundle getStrings(Locale locale) {
        // The field is read once, so the check and the return use the same bundle even if another
        // thread replaces the cache meanwhile.
        ResourceBundle r = resourceCache;
        // getLocale() gives the locale of the bundle actually found. When that is a fallback for
        // the requested locale, this check fails and the bundle is loaded again.
        if (r == null || !locale.equals(r.getLocale())) {
            r = ResourceBundle.getBundle("raltavio.raltavio.strings", 
                    locale, Raltavio.class.getClassLoader());
            resourceCache = r;
        }
        return r;
    }

    /**
     * Created during class initialization: after logger, which the constructor uses, but before
     * TCL_RULESET_MODULE is set. The constructor must therefore not iterate rulesetModules().
     */
    private final static Raltavio INSTANCE = new Raltavio();
    
    /**
     * Get the singleton instance.
     * @return instance 
     */
    public static Raltavio getInstance() {
        return INSTANCE;
    }
    
    /**
     * CopyOnWriteArrayList lets competitionDataChanged iterate without a lock while listeners are
     * added or removed.
     */
    private final static class CompListeners {
        final List<CompetitionDataListener> listeners;
        
        CompListeners() {
            this.listeners = new CopyOnWriteArrayList<CompetitionDataListener>();
        }
    }

    /**
     * Factory maps are scanned lazily, once per module, and cached until reload() clears them.
     */
    private abstract static class RulesetModule {
        private Map<String, RulesetFactory> rulesets;
        private Map<String, TeamScoresFactory> teamScores;
        
        synchronized void reload() {
            rulesets = null;
            teamScores = null;
        }
        
        protected abstract ClassLoader getLoader();
        
        protected abstract String getName();
        
        private synchronized Map<String, RulesetFactory> loadRulesetFactories() {
            if (rulesets == null) {
                logger.config(getName() + 
                        ": loading ruleset factories");
                // The local map shadows the field. The field is set only after the scan ends, so a
                // partly filled map is never published.
                Map<String, RulesetFactory> rulesets = 
                        new HashMap<String, RulesetFactory>();
                try {
                    Iterator<RulesetFactory> i = 
                            ServiceLoader.load(RulesetFactory.class, getLoader()).
                            iterator();
                    RulesetFactory rf;
                    int ntries = 0;
                    // After 5 consecutive failing next() calls the scan stops; any successful load
                    // resets the count.
                    while (i.hasNext() && ntries < 5) {
                        try {
                            rf = i.next();
                        } catch (ServiceConfigurationError err) {
                            logger.warning(getName() + ": " + err);
                            ntries++;
                            continue;
                        }
                        // Factories with the same ruleset name replace each other; the last one
                        // found wins.
                        rulesets.put(rf.getRulesetName(), rf);
                        ntries = 0;
                    }
                } catch (ServiceConfigurationError err) {
                    logger.warning(getName() + ": " + err);
                }
                this.rulesets = rulesets;
            }
            return rulesets;
        }
        
        private synchronized Map<String, TeamScoresFactory> loadTeamScoresFactories() {
            if (teamScores == null) {
                logger.config(getName() + 
                        ": loading team score factories");
                Map<String, TeamScoresFactory> teamScores = 
                        new HashMap<String, TeamScoresFactory>();
                try {
                    Iterator<TeamScoresFactory> i = 
                            ServiceLoader.load(TeamScoresFactory.class, 
                            getLoader()).iterator();
                    TeamScoresFactory rf;
                    int ntries = 0;
                    while (i.hasNext() && ntries < 5) {
                        try {
                            rf = i.next();
                        } catch (ServiceConfigurationError err) {
                            logger.warning(getName() + ": " + err);
                            ntries++;
                            continue;
                        }
                        teamScores.put(rf.getRulesetName(), rf);
                        ntries = 0;
                    }
                } catch (ServiceConfigurationError err) {
                    logger.warning(getName() + ": " + err);
                }
                this.teamScores = teamScores;
            }
            return teamScores;
        }
        
        RulesetFactory getRulesetFactory(String ruleset) {
            return loadRulesetFactories().get(ruleset);
        }
        
        TeamScoresFactory getTeamScoresFactory(String ruleset) {
            return loadTeamScoresFactories().get(ruleset);
        }
        
        Collection<RulesetFactory> getRulesetFactories() {
            return loadRulesetFactories().values();
        }
        
        Collection<TeamScoresFactory> getTeamScoresFactories() {
            return loadTeamScoresFactories().values();
        }
        
        /**
         * Reads one resource name per line from META-INF/rules.lst in UTF-8, taking the first
         * match from the loader. A missing list gives an empty result. On an I/O error the lines
         * read so far are returned.
         */
        List<String> getDCELRulesetResources() {
            List<String> rv = new ArrayList<String>();
            BufferedReader lstReader;
            InputStream lstStream = null;
            try {
                try {
                    lstStream = getLoader().
                            getResourceAsStream("META-INF/rules.lst");
                    if (lstStream != null) {
                        lstReader = new BufferedReader(new InputStreamReader(
                                lstStream, "UTF-8"));
                        String line = lstReader.readLine();
                        while (line != null) {
                            rv.add(line);
                            line = lstReader.readLine();
                        }
                    }
                } finally {
                    if (lstStream != null) {
                        lstStream.close();
                    }
                }
            } catch (IOException ex) {
                logger.severe(getName() + "/META-INF/rules.lst: " + 
                        ex);
            }
            return rv;
        }
        
        DCELRulesetStub loadDCELRuleset(String resourceName, 
                boolean loadDriver) {
            
            // DCELRulesetStub constructor expects name w/o extension
            File resourceFile = new File(resourceName);
            String rulesetName = resourceFile.getName();
            // Strips the extension, e.g. "rules/abc.rules" gives "abc". A file name without '.'
            // makes lastIndexOf return -1 and substring throw.
            rulesetName =
                    rulesetName.substring(0, rulesetName.lastIndexOf('.'));
            InputStream resource =
                    getLoader().getResourceAsStream(resourceName);
            if (resource == null) {
                // listed resource is missing
                throw new IllegalArgumentException(resourceName);
            }
            // The opened stream is handed to the stub and not closed here.
            return new DCELRulesetStub(
                    rulesetName, 
                    resourceFile, 
                    resourceFile.getParentFile(),
                    resource, 
                    getLoader(), 
                    loadDriver);
        }
    }

    /**
     * reload() only clears the cached factories; the supplied loader is kept.
     */
    private final static class ClassLoaderRulesetModule extends RulesetModule {
        private final String id;
        private ClassLoader loader;

        ClassLoaderRulesetModule(String id, ClassLoader loader) {
            this.id = id;
            this.loader = loader;
        }

        @Override
        synchronized void reload() {
            super.reload();
        }

        @Override
        protected String getName() {
            return id;
        }

        @Override
        protected synchronized ClassLoader getLoader() {
            return loader;
        }
    }
    
    private final static class URLRulesetModule extends RulesetModule {
        private final URL url;
        private ClassLoader loader;

        URLRulesetModule(URL url) {
            this.url = url;
        }

        @Override
        synchronized void reload() {
            super.reload();
            // Dropping the loader makes the next getLoader() create a fresh URLClassLoader for the
            // URL.
            loader = null;
        }

        @Override
        protected String getName() {
            return url.toString();
        }

        @Override
        protected synchronized ClassLoader getLoader() {
            if (loader == null) {
                // The parent is Raltavio's own loader, so module classes resolve RulesetFactory
                // and TeamScoresFactory to the same types as this class.
                loader = new URLClassLoader(
                        new URL[] { url },
                        Raltavio.class.getClassLoader());
            }
            return loader;
        }
    }
    
    private final static class TCLRulesetModule extends RulesetModule {

        private TCLRulesetModule() {
        }

        @Override
        protected ClassLoader getLoader() {
            // The loader is looked up on every call, but the factory maps are cached. They reflect
            // the context loader of whichever thread first scanned them.
            return Thread.currentThread().getContextClassLoader();
        }

        @Override
        protected String getName() {
            return "TCL";
        }
    }
    
    private final static TCLRulesetModule TCL_RULESET_MODULE;
    static {
        TCL_RULESET_MODULE = new TCLRulesetModule();
    }

    /** Iterates the registered modules, then the context class loader module. */
    private final static class RulesetModuleIterator 
            implements Iterator<RulesetModule>, Iterable<RulesetModule> {
        private final Iterator<RulesetModule> i;
        private RulesetModule tcl;

        RulesetModuleIterator(Iterator<RulesetModule> i, RulesetModule tcl) {
            this.i = i;
            this.tcl = tcl;
        }

        @Override
        public Iterator<RulesetModule> iterator() {
            return this;
        }

        @Override
        public boolean hasNext() {
            if (i.hasNext()) {
                return true;
            } else if (tcl != null) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public RulesetModule next() {
            if (i.hasNext()) {
                return i.next();
            } else if (tcl != null) {
                RulesetModule rv = tcl;
                tcl = null;
                return rv;
            } else {
                throw new IllegalStateException("no data");
            }
        }

        @Override
        public void remove() {
            
        }
        
    }

    /**
     * Add and remove also synchronize on this map, so get-or-create and remove-when-empty are
     * atomic. Event delivery reads it without the lock.
     */
    private final Map<Database, CompListeners> listeners;
    private final ConcurrentHashMap<String, DCELRulesetStub> dcelSeriesRules;
    private final ConcurrentHashMap<String, DCELRulesetStub> dcelTsRules;
    private final ConcurrentHashMap<String, JavaSeriesRulesetStub> javaSeriesRules;
    private final ConcurrentHashMap<String, JavaTeamScoresStub> javaTeamScores;
    private final List<File> rulesetDirs;
    private final ConcurrentHashMap<String, RulesetModule> rulesetModules;
    private final DatabaseManager dbManager;
    
    private Raltavio() {
        this.listeners = new ConcurrentHashMap<Database, CompListeners>();
        this.dcelSeriesRules = new ConcurrentHashMap<String, DCELRulesetStub>();
        this.dcelTsRules = new ConcurrentHashMap<String, DCELRulesetStub>();
        this.javaSeriesRules = new ConcurrentHashMap<String, JavaSeriesRulesetStub>();
        this.javaTeamScores = new ConcurrentHashMap<String, JavaTeamScoresStub>();
        this.rulesetDirs = new CopyOnWriteArrayList<File>();
        this.rulesetModules = new ConcurrentHashMap<String, RulesetModule>();
        // The system property "raltavio.rules.dir" is registered as the first ruleset directory.
        String rulesDir = System.getProperty("raltavio.rules.dir");
        if (rulesDir != null) {
            addRulesetDir(new File(rulesDir));
        } else {
            // is Ok, we'll try other locations
            logger.config("started without default rules dir");
        }
        dbManager = DatabaseManager.getInstance();
    }
    
    /** 
     * Get registered database manager. 
     * @return manager
     */
    public DatabaseManager getDatabaseManager() {
        return dbManager;
    }
    
    /**
     * Load a competition file.
     * 
     * @param db connection the competition is loaded on
     * @param em the entity manager to load the competition data to
     * @param file to load.
     * @return competition controller with loaded competition
     * @throws IOException if an I/O error occurred.
     * @throws InvalidFileException if the file is not a valid
     * domain file.
     */
    public CompetitionCtrl loadCompetition(Database db, EntityManager em,
            File file) throws IOException, InvalidFileException {
        RaltavioFileLoader loader = new RaltavioFileLoader(em);
        Competition comp = loader.load(file);
        logger.fine("loaded " + file);
        return new CompetitionCtrl(this, db, em, comp);
    }
    
    /**
     * Load a competition from a stream.
     * 
     * @param db connection the competition is loaded on
     * @param em the entity manager to load the competition data to
     * @param in the stream to load the competition from.
     * @return competition controller with loaded competition
     * @throws IOException if an I/O error occurred.
     * @throws InvalidFileException if the file is not a valid
     * domain file.
     */
    public CompetitionCtrl loadCompetition(Database db, EntityManager em,
            InputStream in) throws IOException, InvalidFileException {
        RaltavioFileLoader loader = new RaltavioFileLoader(em);
        Competition comp = loader.load(in);
        logger.fine("loaded " + comp.getName());
        return new CompetitionCtrl(this, db, em, comp);
    }
    
    /** Create new competition. */
    public CompetitionCtrl newCompetition(Database db, EntityManager em) {
        Competition comp = new Competition(true);
        em.persist(comp);
        return new CompetitionCtrl(this, db, em, comp);
    }
    
    /** Register a competition data listener for a database. */
    public void addCompetitionDataListener(Database db, 
            CompetitionDataListener l) {
        synchronized (listeners) {
            CompListeners c = listeners.get(db);
            if (c == null) {
                // put is enough inside the lock; the new holder is assigned and stored in one
                // step.
                listeners.put(db, c = new CompListeners());
            }
            c.listeners.add(l);
        }
    }
    
    /** Remove a competition data listener for a database. */
    public void removeCompetitionDataListener(Database db, 
            CompetitionDataListener l) {
        synchronized (listeners) {
            CompListeners c = listeners.get(db);
            if (c == null) {
                // Removing for a database with no listeners throws. Removing an unregistered
                // listener from an existing holder does not.
                throw new IllegalStateException("no listener");
            }
            c.listeners.remove(l);
            if (c.listeners.isEmpty()) {
                // Dropping the empty holder lets the next add create a new one.
                listeners.remove(db);
            }
        }
    }
    
    void competitionDataChanged(Database db, 
            Collection<CompetitionDataEvent> events) {
        // Lock-free read: a listener added or removed concurrently may or may not get this batch.
        // Listeners run on the caller's thread, and an exception from one skips the rest.
        CompListeners c = listeners.get(db);
        if (c == null) return;
        for (CompetitionDataListener l : c.listeners) {
            l.competitionDataChanged(events);
        }
    }
    
    /** 
     * Get registered ruleset directories.
     * @return list of directories.
     */
    public List<File> getRulesetDirs() {
        // Returns the live list; changes by callers affect later lookups and listings.
        return rulesetDirs;
    }
    
    /**
     * Register additional ruleset directory.
     * Each jar file in the directory is registered
     * as ruleset module; the jars will be lazily
     * loaded when rulesets are required.
     * @param rulesetDir directory
     */
    public void addRulesetDir(File rulesetDir) {
        // The directory is registered even when it cannot be listed, so .rules and .ts files in it
        // are still searched later. Jars are registered only from this one listing.
        rulesetDirs.add(rulesetDir);
        File[] files = rulesetDir.listFiles();
        if (files == null) {
            // not a readable directory
            return;
        }
        for (File file : files) {
            // The .jar check ignores case; the .rules and .ts checks elsewhere do not.
            if (file.isFile() && 
                    file.getName().toLowerCase().endsWith(".jar")) {
                logger.config("add ruleset module from " + file);
                URL url;
                try {
                    url = file.toURI().toURL();
                } catch (MalformedURLException ex) {
                    logger.warning(file + ": " + ex);
                    // ignore this module
                    continue;
                }
                addRulesetModule(url);
            }
        }
    }
    
    /**
     * Remove registered ruleset directory.
     * @param rulesetDir directory
     */
    public void removeRulesetDir(File rulesetDir) {
        // Jar modules registered from this directory stay registered.
        rulesetDirs.remove(rulesetDir);
    }
    
    /**
     * Register additional ruleset/teamscores module 
     * (as URL; jar).
     * The jar will be lazily loaded when rulesets
     * are required.
     * @param module URL
     */
    public void addRulesetModule(URL module) {
        logger.config("add ruleset module " + module);
        // Keyed by the URL string; registering the same URL again keeps the existing module and
        // its caches.
        rulesetModules.putIfAbsent(module.toString(), 
                new URLRulesetModule(module));
    }
    
    /**
     * Register additional ruleset/teamscores module 
     * as ClassLoader.
     * The rulesets it provides will be lazily loaded
     * when rulesets are required.
     * @param id module identifier
     * @param loader classes/resources
     */
    public void addRulesetModule(String id, ClassLoader loader) {
        logger.config("add ruleset module " + id);
        // Registering an existing id again keeps the first loader.
        rulesetModules.putIfAbsent(id, 
                new ClassLoaderRulesetModule(id, loader));
    }
    
    private Iterable<RulesetModule> rulesetModules() {
        return new RulesetModuleIterator(rulesetModules.values().iterator(),
                TCL_RULESET_MODULE);
    }
    
    private DCELRulesetStub getDCELRuleset(String ruleset, 
            String extension,
            boolean loadDriver) {
        String fileName = ruleset + "." + extension;
        // Directories are checked in registration order before any module, and the first existing
        // file wins.
        for (File rulesetDir : rulesetDirs) {
            File ruleFile = new File(rulesetDir, fileName);
            if (ruleFile.exists()) {
                if (loadDriver) {
                    logger.config("loading DCEL ruleset " +
                            ruleset + "." + extension + " from file " + 
                            ruleFile);
                }
                return new DCELRulesetStub(ruleset, ruleFile, rulesetDir, 
                        null, null, loadDriver);
            }
        }
        File rulesetDir = new File("rules");
        for (RulesetModule rm : rulesetModules()) {
            ClassLoader modLoader = rm.getLoader();
            File ruleFile = new File(rulesetDir, fileName);
            InputStream resource = 
                    modLoader.getResourceAsStream(
                        ruleFile.getPath().
                            replace("\\", "/"));
            if (resource != null) {
                if (loadDriver) {
                    logger.config("loading DCEL ruleset " +
                            ruleset + "." + extension + " from module " +
                            rm.getName());
                }
                return new DCELRulesetStub(ruleset, ruleFile, rulesetDir,
                        resource, modLoader, loadDriver);
            }
        }
        return null;
    }
    
    /** 
     * Get series ruleset implementation. 
     * @param ruleset the ruleset identifier.
     * @return a ruleset driver for the ruleset identifier
     * @throws MissingRulesetException if no such ruleset exists
     */
    public SeriesRules getSeriesRules(String ruleset, CompetitionCtrl cc) {
        // A null name returns null rather than throwing MissingRulesetException.
        if (ruleset == null) return null;
        // Only DCEL stubs that were found are cached. A lookup for a Java ruleset repeats the DCEL
        // search on every call, and a DCEL ruleset shadows a Java one of the same name.
        DCELRulesetStub stub = dcelSeriesRules.get(ruleset);
        if (stub == null) {
            // try DCEL first
            stub = getDCELRuleset(ruleset, "rules", true);
            if (stub != null) {
                // Two threads may each build a stub; putIfAbsent makes them both use whichever was
                // stored first.
                DCELRulesetStub stub2 = dcelSeriesRules.
                        putIfAbsent(ruleset, stub);
                if (stub2 != null) {
                    // use the stub registered first
                    return stub2.newSeriesRules(cc);
                } else {
                    return stub.newSeriesRules(cc);
                }
            } else {
                JavaSeriesRulesetStub jstub = javaSeriesRules.get(ruleset);
                if (jstub == null) {
                    // The first module with a matching factory wins. Order among registered
                    // modules follows the map, and the context loader comes last.
                    done: for (RulesetModule module :
                                rulesetModules()) {
                        RulesetFactory rf = module.getRulesetFactory(ruleset);
                        if (rf != null) {
                            logger.config("loading Java ruleset " +
                                    ruleset + " from module " + 
                                    module.getName());
                            jstub = new JavaSeriesRulesetStub(rf);
                            JavaSeriesRulesetStub jstub2 = javaSeriesRules.
                                    putIfAbsent(ruleset, jstub);
                            if (jstub2 != null) {
                                // use the stub registered first
                                jstub = jstub2;
                            }
                            break done;
                        }
                    }
                }
                if (jstub != null) {
                    return jstub.newSeriesRules(cc);
                } else {
                    throw new MissingRulesetException(ruleset);
                }
            }
        } else {
            return stub.newSeriesRules(cc);
        }
    }

    /** 
     * Get team score rules implementation. 
     * @param ruleset the teamscore identifier.
     * @return the ruleset for the teamscore identifier
     * @throws MissingRulesetException if no such ruleset exists
     */
    public TeamScoreRules getTeamScoreRules(String ruleset, CompetitionCtrl cc) {
        if (ruleset == null) return null;
        // Same lookup order and caching as getSeriesRules, using the ".ts" extension.
        DCELRulesetStub stub = dcelTsRules.get(ruleset);
        if (stub == null) {
            // try DCEL first
            stub = getDCELRuleset(ruleset, "ts", true);
            if (stub != null) {
                DCELRulesetStub stub2 = dcelTsRules.
                        putIfAbsent(ruleset, stub);
                if (stub2 != null) {
                    // use the stub registered first
                    return stub2.newTeamScoreRules(cc);
                } else {
                    return stub.newTeamScoreRules(cc);
                }
            } else {
                JavaTeamScoresStub jstub = javaTeamScores.get(ruleset);
                if (jstub == null) {
                    done: for (RulesetModule module :
                                rulesetModules()) {
                        TeamScoresFactory rf = 
                                module.getTeamScoresFactory(ruleset);
                        if (rf != null) {
                            logger.config("loading Java teamscore ruleset " + 
                                    ruleset + " from module " + module.getName());
                            jstub = new JavaTeamScoresStub(rf);
                            JavaTeamScoresStub jstub2 = javaTeamScores.
                                    putIfAbsent(ruleset, jstub);
                            if (jstub2 != null) {
                                // use the stub registered first
                                jstub = jstub2;
                            }
                            break done;
                        }
                    }
                }
                if (jstub != null) {
                    return jstub.newTeamScores(cc);
                } else {
                    throw new MissingRulesetException(ruleset);
                }
            }
        } else {
            return stub.newTeamScoreRules(cc);
        }
    }
    
    /** Apply deprecation flags to list of rulesets. */
    public void deprecateRulesets(List<Ruleset> rulesets) {
        for (Ruleset r : rulesets) {
            String[] deprecates = null;
            // Ruleset types other than these three stubs contribute no deprecations.
            if (r instanceof DCELRulesetStub) {
                deprecates = ((DCELRulesetStub) r).getDeprecates();
            } else if (r instanceof JavaSeriesRulesetStub) {
                deprecates = ((JavaSeriesRulesetStub) r).rf.
                        getDeprecatedRulesets();
            } else if (r instanceof JavaTeamScoresStub) {
                deprecates = ((JavaTeamScoresStub) r).tsf.
                        getDeprecatedRulesets();
            }
            if (deprecates != null) {
                for (String depr : deprecates) {
                    // search for the deprecated ruleset by name
                    for (Ruleset dr : rulesets) {
                        if (dr.getRulesetName().equals(depr)) {
                            dr.setDeprecated(true);
                            break;
                        }
                    }
                }
            }
        }
    }
    
    /** List all series rulesets. 
     * @return list of ruleset objects. 
     */
    public List<Ruleset> listSeriesRules() {
        List<Ruleset> rv = new ArrayList<Ruleset>();
        // file-based rulesets
        for (File rulesetDir : rulesetDirs) {
            File[] files = rulesetDir.listFiles();
            if (files == null) continue;
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".rules")) {
                    String fileName = file.getName();
                    // Removes ".rules" (6 characters), e.g. "abc.rules" gives "abc".
                    String ruleset = fileName.substring(0, 
                            fileName.length() - 6);
                    // Listing passes false, so no driver is loaded.
                    rv.add(new DCELRulesetStub(ruleset, file, 
                            rulesetDir, null, null, false));
                }
            }
        }
        // module-based rulesets
        for (RulesetModule rm : rulesetModules()) {
            // Java rulesets
            for (RulesetFactory rf : rm.getRulesetFactories()) {
                // New stubs are built on each call rather than taken from javaSeriesRules, so
                // deprecation flags apply only to the returned list.
                rv.add(new JavaSeriesRulesetStub(rf));
            }
            // DCEL rulesets
            for (String dcelResource : rm.getDCELRulesetResources()) {
                if (dcelResource.endsWith(".rules")) {
                    try {
                        rv.add(rm.loadDCELRuleset(dcelResource, false));
                    } catch (Exception ex) {
                        // A bad listed resource is logged and skipped so the rest of the listing
                        // still completes.
                        logger.severe(rm.getName() + dcelResource + ": " + ex);
                    }
                }
            }
        }
        deprecateRulesets(rv);
        return rv;
    }

    /** List all teamscore rulesets. 
     * @return list of ruleset objects. 
     */
    public List<Ruleset> listTeamscoreRules() {
        List<Ruleset> rv = new ArrayList<Ruleset>();
        for (File rulesetDir : rulesetDirs) {
            File[] files = rulesetDir.listFiles();
            if (files == null) continue;
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".ts")) {
                    String fileName = file.getName();
                    // Removes ".ts" (3 characters), e.g. "abc.ts" gives "abc".
                    String ruleset = fileName.substring(0, 
                            fileName.length() - 3);
                    rv.add(new DCELRulesetStub(ruleset, file, 
                            rulesetDir, null, null, false));
                }
            }
        }
        for (RulesetModule rm : rulesetModules()) {
            // Java rulesets
            for (TeamScoresFactory ts : rm.getTeamScoresFactories()) {
                rv.add(new JavaTeamScoresStub(ts));
            }
            // DCEL rulesets
            for (String dcelResource : rm.getDCELRulesetResources()) {
                if (dcelResource.endsWith(".ts")) {
                    try {
                        rv.add(rm.loadDCELRuleset(dcelResource, false));
                    } catch (Exception ex) {
                        logger.severe(rm.getName() + dcelResource + ": " + ex);
                    }
                }
            }
        }
        deprecateRulesets(rv);
        return rv;
    }
    
    /** Get Raltavio version number. */
    public String getVersion() {
        return Version.getVersion();
    }

    /** Get Raltavio build date. */
    public String getBuildDate() {
        return Version.getBuildDate();
    }

    /** Get Raltavio copyright. */
    public String getCopyright() {
        return Version.getCopyright();
    }

    /** Enable database management calls. */
    public void enableManagement(boolean enable) {
        dbManager.enableManagement(enable);
    }

}
