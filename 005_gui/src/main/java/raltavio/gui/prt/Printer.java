/*
 * Keeps a static registry of printer entries that the GUI publishes reports through, each entry
 * holding one or more ReportPrinter backends. Built-in entries are created when the class loads,
 * from each extension module's ReportPrinterProvider services and the property resources listed in
 * its META-INF/stylesheets.lst; the ids in the comma-separated "printers" property then add
 * user-configured entries. User entries keep their name, report printer id and images in
 * properties under "printer.<id>." and resolve their backends lazily, either by copying them from
 * a built-in entry or by building them from a stylesheet file that is reloaded after it changes.
 * print sends a report to a saved file, to a temporary file opened by the desktop, or to an AWT
 * print job, and PrinterChangeListeners hear about renames, additions and removals.
 */
package raltavio.gui.prt;

import raltavio.DCXML;
import raltavio.StringUtils;
import raltavio.gui.RaltavioGUI;
import raltavio.gui.ext.Module;
import raltavio.report.ReportBuilder;
import raltavio.report.ReportBuilderFactory;
import raltavio.report.ReportException;
import raltavio.report.print.ConfigurableSPDLGraphicsPrinter;
import raltavio.report.print.ConfigurableStreamPrinter;
import raltavio.report.print.GraphicsReportPrinter;
import raltavio.report.print.PDFReportPrinter;
import raltavio.report.print.PageConfig;
import raltavio.report.print.PrintJobGraphicsPrintContext;
import raltavio.report.print.ReportPrinter;
import raltavio.report.print.ReportPrinterProvider;
import raltavio.report.print.StreamReportPrinter;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.JobAttributes;
import java.awt.JobAttributes.DialogType;
import java.awt.PageAttributes;
import java.awt.PageAttributes.MediaType;
import java.awt.PrintJob;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Static members manage the registry and the listeners, while instance members describe one entry
 * and pick the backends that suit a given publish action and report type.
 */
public class Printer {
    
    /**
     * Namespace of the attributes that getReportPrinters reads from the root element of a user
     * stylesheet file, such as type, name, reports, media and fileNameExtension.
     */
    public static final String REPORT_TRANSFORM_NS_URI = "http://raltavio.net/raltavio/report-transformer";
    
    private static final Logger logger = Logger.getLogger(Printer.class.getName()) ;
    
    @SuppressWarnings("PublicInnerClass")
    public enum PublishAction {
        SAVE ,
        OPEN ,
        PRINT ;
        @Override public String toString() {
            return RaltavioGUI.getString("printer.publish." + name()); //NOI18N
        }
    } ;

    /**
     * Maps each MediaType's toString() text to its constant, so createMedia can turn a configured
     * media name into a type; a name that is missing here gives a null type.
     */
    private static final Map<String,MediaType> MEDIA_TYPES = new HashMap<String,MediaType>() ;
    
    static {
        // Reflection finds every public static field of type MediaType, so no constant has to be
        // listed by hand; a field that cannot be read is logged and skipped.
        for ( Field f : MediaType.class.getDeclaredFields() ) {
            if (
                Modifier.isStatic(f.getModifiers()) &&
                    Modifier.isPublic(f.getModifiers()) &&
                    MediaType.class.equals(f.getType()) ) {
                try {
                    MediaType m = (MediaType) f.get(null) ;
                    MEDIA_TYPES.put(m.toString(),m) ;
                } catch ( Exception ex ) {
                    logger.warning(f.getName() + ": " + ex) ;
                }
            }
        }
    }
    
    /**
     * Notified in the order they were added. This list must be declared above the registry block,
     * because the user constructor may call setName, which fires these listeners while the class
     * is still loading.
     */
    private static final List<PrinterChangeListener> changeListeners = new ArrayList<PrinterChangeListener>() ;
    /**
     * Built-in entries come first, then user entries in the order of the "printers" property;
     * getPrinters hands out this same list.
     */
    private static final List<Printer> PRINTERS ;
    /**
     * Filled lazily by getReportBuilderFactories, which can already run during class loading when
     * a stylesheet resource has no "reports" property.
     */
    private static List<ReportBuilderFactory> REPORTS ;
    
    // built in printers first, then the user configured ones listed in the "printers" property
    static {
        // This block runs after the MEDIA_TYPES block because static initializers run in source
        // order; the built-in printers need that map through createMedia.
        PRINTERS = new ArrayList<Printer>() ;
        initReportPrinters() ;
        String prtProp = RaltavioGUI.getProp("printers") ;                                      //NOI18N
        if ( prtProp != null ) {
            // Each id is trimmed and blank ones are skipped, so "1, 2,,3" yields entries 1, 2 and
            // 3; the same id listed twice makes two entries.
            for ( String prt : StringUtils.split(prtProp,',') ) {
                prt = prt.trim() ;
                if ( prt.length() > 0 ) PRINTERS.add(new Printer(prt)) ;
            }
        }
    }
    
    /**
     * Reads the "media", "media.width" and "media.height" keys of a printer property resource.
     */
    private static GraphicsReportPrinter.Media createMedia( Properties props ) {
        String name = props.getProperty("media") ; //NOI18N
        String width = props.getProperty("media.width") ; //NOI18N
        String height = props.getProperty("media.height");
        return createMedia(name,width,height) ;
    }

    /**
     * The size is taken from the strings only when both are non-null and non-empty; a non-numeric
     * value throws NumberFormatException. Otherwise the size defaults to 595 by 824. An empty
     * string from an absent DOM attribute therefore falls back to the default too.
     */
    private static GraphicsReportPrinter.Media createMedia( String name, String width, String height ) {
        Dimension size ;
        if ( width != null && height != null && !width.isEmpty() && !height.isEmpty() ) size = new Dimension(Integer.parseInt(width),Integer.parseInt(height)) ;
        else size = new Dimension(595,824) ;
        return new GraphicsReportPrinter.Media(name,MEDIA_TYPES.get(name),size) ;
    }
    
    /**
     * Builds one backend from a properties resource and returns null, after logging, when the
     * resource is missing or unreadable, has no "stylesheet" key, names a stylesheet resource that
     * does not exist, or a constructor throws IllegalArgumentException or TransformerException.
     * The resource name becomes the backend id.
     */
    private static ReportPrinter initReportPrinter( String resourceName, ClassLoader loader ) {
        Properties props = new Properties() ;
        try {
            InputStream resource = null ;
            try {
                resource = loader.getResourceAsStream(resourceName) ;
                if ( resource == null ) {
                    logger.warning(resourceName + ": no such resource") ;
                    return null ;
                }
                props.load(resource) ;
            } finally {
                if ( resource != null ) resource.close() ;
            }
        } catch ( IOException ex ) {
            logger.warning(resourceName + ": " + ex) ;
            return null ;
        }
        String prtType = props.getProperty("type") ;                                            //NOI18N
        String id = resourceName ;
        // The localized key is tried first: with a default language of "de" the name comes from
        // "name.de", then from "name", and finally from the resource name itself.
        String name = props.getProperty("name." + Locale.getDefault().getLanguage() ,
                        props.getProperty("name",resourceName)) ;                               //NOI18N
        String stylesheet = props.getProperty("stylesheet") ;                                   //NOI18N
        if ( stylesheet == null ) {
            logger.warning(resourceName + ": no stylesheet property") ;
            return null ;
        }
        Set<Class<?>> supportedReports = new HashSet<Class<?>>() ;
        // An explicit "reports" list restricts the backend to those classes, and a class that
        // fails to load is only logged. Without that key, the backend supports every report type
        // that getReportBuilderFactories lists.
        if ( props.containsKey("reports") ) {                                                   //NOI18N
            for ( String repClass : StringUtils.split(props.getProperty("reports"),',') ) {     //NOI18N
                try {
                    supportedReports.add(loader.loadClass(repClass)) ;
                } catch ( ClassNotFoundException ex ) {
                    logger.warning(resourceName + ": " + ex);
                }
            }
        } else {
            for ( ReportBuilderFactory rep : getReportBuilderFactories() ) {
                supportedReports.add(rep.getReportType()) ;
            }
        }
        String resourceBundle = props.getProperty("resources") ;                                //NOI18N
        try {
            InputStream stylesheetStream = null ;
            try {
                stylesheetStream = loader.getResourceAsStream(stylesheet) ;
                // The stylesheet stream is closed in the finally below as soon as the constructor
                // returns, so the backend can use only what it reads while it is being built.
                if ( stylesheetStream == null ) {
                    logger.warning(resourceName + ": " + stylesheet + ": stylesheet resource not found") ;
                    return null ;
                }
                // Only the value "gfx" selects a graphics backend; any other value, or no "type"
                // key, builds a stream backend from "contentType" and "fileNameExtension".
                if ( "gfx".equals(prtType) ) {                                                  //NOI18N
                    ConfigurableSPDLGraphicsPrinter prt = new ConfigurableSPDLGraphicsPrinter(id, name, createMedia(props),
                            supportedReports,stylesheetStream,loader) ;
                    // The shared report strings bundle is added before the optional "resources"
                    // bundle, for both kinds of backend.
                    prt.addResourceBundle("raltavio.report.strings") ;                          //NOI18N
                    if ( resourceBundle != null ) prt.addResourceBundle(resourceBundle) ;
                    return prt ;
                } else {
                    ConfigurableStreamPrinter prt = new ConfigurableStreamPrinter(id, name, props.getProperty("contentType"),
                            props.getProperty("fileNameExtension"),
                            supportedReports,stylesheetStream,loader) ;
                    prt.addResourceBundle("raltavio.report.strings") ;                          //NOI18N
                    if ( resourceBundle != null ) prt.addResourceBundle(resourceBundle) ;
                    return prt ;
                }
            } finally {
                if ( stylesheetStream != null ) stylesheetStream.close() ;
            }
        } catch ( IllegalArgumentException ex ) {
            logger.warning(resourceName + ": " + ex) ;
            return null ;
        } catch ( IOException ex ) {
            logger.warning(resourceName + ": " + ex) ;
            return null ;
        } catch ( TransformerException ex ) {
            logger.warning(resourceName + ": " + ex) ;
            return null ;
        }
    }
    
    /**
     * Registers built-in entries module by module, covering only modules that report "printer"
     * content. Each graphics backend becomes an entry whose second backend is a PDFReportPrinter
     * wrapping it, so one entry can serve PRINT as well as SAVE and OPEN. Each stream backend
     * becomes an entry with that single backend.
     */
    private static void initReportPrinters() {
        
        logger.fine("Load built in report printers...") ;
        
        List<GraphicsReportPrinter> gfx = new ArrayList<GraphicsReportPrinter>() ;
        List<StreamReportPrinter> stream = new ArrayList<StreamReportPrinter>() ;
        
        for ( Module module : RaltavioGUI.INSTANCE.getExtensionManager().getModules() ) {
            if ( !module.hasContent("printer") ) continue ;                                     //NOI18N
            ServiceLoader<ReportPrinterProvider> loader = module.loadServices(ReportPrinterProvider.class) ;
            final Iterator<ReportPrinterProvider> printerIterator = loader.iterator() ;
            // only failing lookups count as retries
            int retry = 0 ;
            // A ServiceConfigurationError from hasNext skips to the next provider. After ten such
            // failures the module's remaining providers are abandoned, so a broken iterator cannot
            // loop forever.
            while ( retry < 10 ) {
                boolean hasNext ;
                try {
                    hasNext = printerIterator.hasNext() ;
                } catch ( ServiceConfigurationError error ) {
                    logger.warning(module.getId() + ": " + error.toString()) ;
                    retry++ ;
                    continue ;
                }
                if ( ! hasNext ) break ;
                // An error while a provider is instantiated or queried is logged without counting
                // as a retry, and the loop goes on to the next provider.
                try {
                    for ( ReportPrinter rp : printerIterator.next().getReportPrinters() ) {
                        if ( rp instanceof GraphicsReportPrinter ) {
                            gfx.add((GraphicsReportPrinter) rp) ;
                            PDFReportPrinter pdfrp = new PDFReportPrinter((GraphicsReportPrinter) rp) ;
                            stream.add(pdfrp) ;
                            // The entry takes its id and name from the backend, so the constructor
                            // derives a reportPrinterId of "builtin:" plus that same id.
                            PRINTERS.add(new Printer(rp.getId(),rp.getName(),rp,pdfrp)) ;
                        } else {
                            stream.add((StreamReportPrinter) rp) ;
                            PRINTERS.add(new Printer(rp.getId(),rp.getName(),rp)) ;
                        }
                    }
                } catch ( ServiceConfigurationError error ) {
                    logger.warning(module.getId() + ": " + error.toString()) ;
                }
            }
            try {
                InputStream lstResource = null ;
                try {
                    lstResource = module.getLoader().getResourceAsStream("META-INF/stylesheets.lst") ;
                    if ( lstResource != null ) {
                        // Each UTF-8 line names a properties resource on the module's class
                        // loader. A line whose resource fails gives null, and the instanceof
                        // checks then skip it without adding an entry.
                        BufferedReader lstReader = new BufferedReader(new InputStreamReader(lstResource,"UTF-8")) ;
                        for (
                                String lstLine = lstReader.readLine() ;
                                lstLine != null ;
                                lstLine = lstReader.readLine()
                                ) {
                            ReportPrinter rp = initReportPrinter(lstLine,module.getLoader()) ;
                            if ( rp instanceof GraphicsReportPrinter ) {
                                gfx.add((GraphicsReportPrinter) rp) ;
                                PDFReportPrinter pdfrp = new PDFReportPrinter((GraphicsReportPrinter) rp) ;
                                stream.add(pdfrp) ;
                                PRINTERS.add(new Printer(rp.getId(),rp.getName(),rp,pdfrp)) ;
                            } else if ( rp instanceof StreamReportPrinter ) {
                                stream.add((StreamReportPrinter) rp) ;
                                PRINTERS.add(new Printer(rp.getId(),rp.getName(),rp)) ;
                            }
                        }
                    }
                } finally {
                    if ( lstResource != null ) lstResource.close() ;
                }
            } catch ( IOException ex ) {
                // An I/O failure while reading the list only logs the module and path; entries
                // registered before the failure stay in the registry.
                logger.warning(module.getId() + "/META-INF/stylesheets.lst") ; //NOI18N
            }
        }
        
        logger.fine("Loaded built in report printers...") ;
        
    }
    
    /**
     * Returns the live registry rather than a copy, so callers see later additions and removals,
     * and a change made through it changes the registry.
     */
    public static List<Printer> getPrinters() { return PRINTERS ; }
    
    /**
     * Linear search that returns the first entry with an equal id, or null when none matches.
     */
    public static Printer getPrinter( String id ) {
        for ( Printer p : PRINTERS ) {
            if ( p.getId().equals(id) ) return p ;
        }
        return null ;
    }
    
    /**
     * Built once by passing a fresh list to BuiltinReportBuilderFactory.listReports, then cached
     * for every later call.
     */
    public static List<ReportBuilderFactory> getReportBuilderFactories() {
        if ( REPORTS == null ) {
            List<ReportBuilderFactory> reports = new ArrayList<ReportBuilderFactory>() ;
            BuiltinReportBuilderFactory.listReports(reports) ;
            REPORTS = reports ;
        }
        return REPORTS ;
    }
    
    public static void addPrinterChangeListener( PrinterChangeListener l ) {
        changeListeners.add(l) ;
    }
    
    public static void removePrinterChangeListener( PrinterChangeListener l ) {
        changeListeners.remove(l) ;
    }
    
    public static void printersChanged() {
        for ( PrinterChangeListener l : changeListeners ) l.printersChanged() ;
    }
    
    public static void printerChanged( Printer p ) {
        for ( PrinterChangeListener l : changeListeners ) l.printerChanged(p) ;
    }
    
    /**
     * Returns a new list on each call, holding only the built-in entries in registry order.
     */
    public static List<Printer> getBuiltinPrinters() {
        List<Printer> rv = new ArrayList<Printer>() ;
        for ( Printer p : PRINTERS ) {
            if ( p.builtin ) rv.add(p) ;
        }
        return rv ;
    }
    
    private final String id ;
    /**
     * True for entries built from module backends; those persist nothing and cannot change their
     * report printer id.
     */
    private final boolean builtin ;
    private String name ;
    /**
     * Either "builtin:<backend id>", which refers to the entry whose first backend has that id, or
     * "file:<path>", which points to a stylesheet file.
     */
    private String reportPrinterId ;
    /**
     * For built-in entries this is fixed at construction. For user entries it is a cache that
     * getReportPrinters fills and isReportPrintersValid checks.
     */
    private final List<ReportPrinter> reportPrinters = new ArrayList<ReportPrinter>(3) ;
    /**
     * Time of the last load from reportPrinterFile; the cache is stale once the file's
     * lastModified exceeds it.
     */
    private long reportPrintersTimestamp ;
    private File reportPrinterFile ;
    
    /**
     * Needs at least one backend, since the first backend's id sets reportPrinterId: a backend
     * with id X gives "builtin:X".
     */
    Printer( String id, String name, ReportPrinter... reportPrinters ) {
        this.builtin = true ;
        this.id = id ;
        this.reportPrinterId = "builtin:" + reportPrinters[0].getId() ;                         //NOI18N
        this.name = name ;
        for ( ReportPrinter reportPrinter : reportPrinters ) {
            this.reportPrinters.add(reportPrinter) ;
        }
    }
    
    /**
     * Loads a user entry from its properties. A missing name is replaced by the localized
     * "label.unnamed" through setName, which also stores it and fires both events. The backend
     * list starts empty, so the first lookup resolves it.
     */
    Printer( String id ) {
        this.builtin = false ;
        this.id = id ;
        name = RaltavioGUI.getProp("printer." + id + ".name") ;                                 //NOI18N
        if ( name == null ) setName(RaltavioGUI.getString("label.unnamed")) ;                   //NOI18N
        reportPrinterId = RaltavioGUI.getProp("printer." + id + ".reportPrinter", "builtin:prt.a4") ; //NOI18N
    }

    /**
     * Every image of this entry goes into the page config, the subject is the report name, and the
     * title is the competition name of the report's source.
     */
    private PageConfig getPageConfig( ReportBuilder report, String reportName ) {
        PageConfig pageConfig = new PageConfig() ;
        for ( ImageInfo img : getImages() ) pageConfig.addImage(img.getReportImage()) ;
        pageConfig.setSubject(reportName) ;
        pageConfig.setTitle(report.getReportSource().getCompetition().getCompetitionName()) ;
        return pageConfig ;
    }
    
    private void doPrint( ReportBuilder report, GraphicsReportPrinter printer, PrintJob prtJob, String reportName )
            throws ReportException {
        PrintJobGraphicsPrintContext gfxContext = new PrintJobGraphicsPrintContext(prtJob) ;
        // report.report() builds the report content on each call, so each print renders the report
        // again.
        printer.print(gfxContext, getPageConfig(report,reportName), report.report()) ;
    }

    /**
     * Any IOException from opening, writing or closing the file becomes a ReportException carrying
     * the same message. The finally block closes the stream even when printing fails.
     */
    private void doPrint( ReportBuilder report, StreamReportPrinter printer, File file, String reportName )
            throws ReportException {
        try {
            FileOutputStream output = null ;
            try {
                output = new FileOutputStream(file) ;
                printer.print(output, getPageConfig(report,reportName), report.report()) ;
            } finally {
                if ( output != null ) output.close() ;
            }
        } catch ( IOException ex ) {
            throw new ReportException(ex.getMessage()) ;
        }
    }
    
    /**
     * Null when the backend's media name was not found in MEDIA_TYPES; print then leaves the page
     * media unset.
     */
    private MediaType getMediaType( GraphicsReportPrinter p ) {
        return p.getMedia().getType() ;
    }

    /**
     * Publishes the report: saves it to a chosen file, opens it from a temporary file or prints it
     * @param publishAction
     * @param report
     * @param printer
     * @param compId
     * @param reportName
     * @throws ReportException
     */
    public void print(
            PublishAction publishAction ,
            ReportBuilder report , ReportPrinter printer ,
            String compId , String reportName )
            throws ReportException {
        // The printer must match the action: a stream backend for SAVE and OPEN, a graphics
        // backend for PRINT, or the cast throws ClassCastException.
        // getReportPrinters(PublishAction, ReportBuilderFactory) returns backends that fit this
        // rule.
        switch ( publishAction ) {
            case SAVE : {
                StreamReportPrinter strPrinter = (StreamReportPrinter) printer ;
                File defaultFile ;
                // With compId "c1" and extension "csv", the suggested file is c1.csv inside the
                // last save directory if one is stored, or a bare c1.csv otherwise. Without a
                // compId there is no suggestion.
                if ( compId != null ) {
                    String lastDir = RaltavioGUI.getProp("last_prtsave_dir") ;              //NOI18N
                    if ( lastDir != null ) {
                        defaultFile = new File(
                                new File(lastDir),
                                compId + "." + strPrinter.getFileNameExtension() ) ;        //NOI18N
                    } else {
                        defaultFile = new File(compId + "." + strPrinter.getFileNameExtension()) ; //NOI18N
                    }
                } else defaultFile = null ;
                File f = RaltavioGUI.getFileSave(
                    "fdialog.print.title" ,
                    "last_prtsave_dir" ,                                                    //NOI18N
                    strPrinter.getFileNameExtension() ,
                    null , defaultFile) ;
                // A null result means the dialog was cancelled, and nothing is written.
                if (
                    f != null
                ) {
                    doPrint(report,strPrinter,f,reportName) ;
                }
            } break ;
            case OPEN : {
                StreamReportPrinter strPrinter = (StreamReportPrinter) printer ;
                File tempFile ;
                try {
                    // Temporary files begin with "dcprt" and keep the printer's extension, so the
                    // desktop picks the matching application; each is deleted when the JVM exits.
                    tempFile = File.createTempFile("dcprt","." + strPrinter.getFileNameExtension()) ; //NOI18N
                    tempFile.deleteOnExit() ;
                } catch ( IOException ex ) {
                    throw new ReportException(ex.getMessage()) ;
                }
                doPrint(report,strPrinter,tempFile,reportName) ;
                try {
                    // The file is opened only after it has been written and closed by doPrint.
                    Desktop.getDesktop().open(tempFile) ;
                } catch ( IOException ex ) {
                    throw new ReportException(ex.getMessage()) ;
                }
            } break ;
            case PRINT : {
                GraphicsReportPrinter gfxPrinter = (GraphicsReportPrinter) printer ;
                String jobName ;
                // With compId "c1" and report name "Results", the job is named "c1 Results".
                if ( compId != null ) jobName = compId + " " + reportName ;
                else jobName = reportName ;
                JobAttributes jobAttribs = new JobAttributes() ;
                jobAttribs.setDialog(DialogType.NATIVE) ;
                PageAttributes pageAttribs = new PageAttributes() ;
                MediaType mediaType = getMediaType(gfxPrinter) ;
                if ( mediaType != null ) pageAttribs.setMedia(mediaType) ;
                PrintJob prtJob = Toolkit.getDefaultToolkit().
                    getPrintJob(
                        RaltavioGUI.getMainWindow().getFrame() ,
                        jobName,
                        jobAttribs,
                        pageAttribs) ;
                // A null job means the native print dialog was cancelled, so the method returns
                // without printing.
                if ( prtJob == null ) return ;
                try {
                    doPrint(report,gfxPrinter,prtJob,reportName) ;
                } finally {
                    // The job is ended in finally, so it is released even when rendering throws.
                    prtJob.end() ;
                }
            } break ;
            default :
                // Not reachable with the current constants; it makes a newly added constant fail
                // loudly instead of doing nothing.
                throw new UnsupportedOperationException( publishAction.name() ) ;
        }
    }

    public String getId() { return id ; }

    /**
     * @return the name
     */
    public String getName() {
        return name ;
    }

    /**
     * @param name the name to set
     */
    public void setName( String name ) {
        // Only user entries write the name to their properties. printerChanged is fired before
        // printersChanged.
        this.name = name ;
        if ( !builtin ) RaltavioGUI.setProp("printer." + id + ".name",name) ;
        printerChanged(this) ;
        printersChanged() ;
    }
    
    /**
     * Builds the label for one backend of this entry. A user entry named "Office" with a backend
     * named "A4" gives "Office (A4)"; an empty or equal backend name gives just "Office". A stream
     * backend with format name F then becomes "F (Office (A4))".
     */
    public String formatName( ReportPrinter reportPrinter ) {
        String name ;
        if ( builtin ) {
            name = reportPrinter.getName() ;
        } else {
            if ( reportPrinter.getName() == null || reportPrinter.getName().isEmpty() ) name = this.name ;
            else
                if ( reportPrinter.getName().equals(this.name) ) name = reportPrinter.getName() ;
                else name = this.name + " (" + reportPrinter.getName() + ")" ;
        }
        if ( reportPrinter instanceof StreamReportPrinter ) {
            name = ((StreamReportPrinter) reportPrinter).getFormatName() + " (" + name + ")" ;
        }
        return name ;
    }
    
    @Override public String toString() { return name ; }
    
    /**
     * Built-in entries cannot be removed. A user entry leaves the registry, its id is dropped from
     * the "printers" list, and its properties, including each image's own data, are deleted before
     * listeners are told.
     */
    public void remove() {
        if ( builtin ) return ;
        PRINTERS.remove(this) ;
        String prtProp = RaltavioGUI.getProp("printers") ;                                      //NOI18N
        if ( prtProp != null ) {
            StringBuilder newPrts = new StringBuilder(prtProp.length()) ;
            for ( String prt : StringUtils.split(prtProp,',') ) {
                // List items are compared without trimming here, unlike the registry block, which
                // trims ids when loading.
                if ( !id.equals(prt) ) {
                    if ( newPrts.length() > 0 ) newPrts.append(',') ;
                    newPrts.append(prt) ;
                }
            }
            RaltavioGUI.setProp("printers",newPrts.toString()) ;
        }
        RaltavioGUI.delProp("printer." + id + ".name") ;                                        //NOI18N
        RaltavioGUI.delProp("printer." + id + ".reportPrinter") ;                               //NOI18N
        for ( ImageInfo image : getImages() ) image.remove() ;
        RaltavioGUI.delProp("printer." + id + ".images") ;                                      //NOI18N
        RaltavioGUI.delProp("printer." + id + ".stylesheet") ;                                  //NOI18N
        RaltavioGUI.delProp("printer." + id + ".mediasize") ;                                   //NOI18N
        RaltavioGUI.delProp("printer." + id + ".mediatype") ;                                   //NOI18N
        RaltavioGUI.delProp("printer." + id + ".fext") ;                                        //NOI18N
        RaltavioGUI.delProp("printer." + id + ".action") ;                                      //NOI18N
        printersChanged() ;
    }

    /**
     * The new id is one more than the largest numeric id, and non-numeric built-in ids count as
     * -1: with ids "x", "1" and "4" the new entry is "5", and an empty registry gives "1".
     */
    public static Printer newPrinter() {
        int id = 1 ;
        for ( Printer printer : PRINTERS ) {
            int devId ;
            try {
                devId = Integer.parseInt(printer.getId()) ;
            } catch ( NumberFormatException ex ) { devId = -1 ; }
            if ( devId >= id ) id = devId + 1 ;
        }
        Printer p = new Printer(Integer.toString(id)) ;
        PRINTERS.add(p) ;
        String prtProp = RaltavioGUI.getProp("printers") ;                                      //NOI18N
        // The id is appended to the "printers" list so the entry is rebuilt on the next start; the
        // constructor has already stored the unnamed label.
        if ( prtProp == null || prtProp.length() == 0 ) prtProp = p.getId() ;
        else prtProp = prtProp + "," + p.getId() ;                                              //NOI18N
        RaltavioGUI.setProp("printers",prtProp) ;                                               //NOI18N
        printersChanged() ;
        return p ;
    }

    public boolean isBuiltin() { return builtin ; }
    
    /**
     * Lazy cache of this entry's images; newImage and removeImage update it together with the
     * "printer.<id>.images" property.
     */
    private List<ImageInfo> images ;

    /**
     * Each id in the comma-separated images list becomes an ImageInfo keyed
     * "printer.<id>.image.<imgId>" in the GUI properties, and blank ids are skipped.
     */
    public List<ImageInfo> getImages() {
        if ( images == null ) {
            List<ImageInfo> images = new ArrayList<ImageInfo>() ;
            String imgProp = RaltavioGUI.getProp("printer." + id + ".images") ;             //NOI18N
            if ( imgProp != null ) {
                for ( String imgId : StringUtils.split(imgProp,',') ) { //NOI18N
                    if ( imgId.trim().length() == 0 ) continue ;
                    images.add(new ImageInfo("printer." + id + ".image." + imgId, RaltavioGUI.INSTANCE.getProperties())) ; //NOI18N
                }
            }
            this.images = images ;
        }
        return images ;
    }

    @SuppressWarnings("unlikely-arg-type")
    public void removeImage( ImageInfo image ) {
        String imgIdStart = "printer." + id + ".image." ;                               //NOI18N
        if ( image.getId().startsWith(imgIdStart) ) {
            String imgId = image.getId().substring(imgIdStart.length()) ;
            String imgProp = RaltavioGUI.getProp("printer." + id + ".images") ;       //NOI18N
            if ( imgProp != null ) {
                StringBuilder buf = new StringBuilder() ;
                for ( String anImgId : StringUtils.split(imgProp,',') ) {   //NOI18N
                    if ( !anImgId.equals(imgId) ) {
                        if ( buf.length() > 0 ) buf.append(',') ;
                        buf.append(anImgId) ;
                    }
                }
                RaltavioGUI.setProp("printer." + id + ".images",buf.toString()) ; //NOI18N
            }
            image.remove() ;
            getImages().remove(image) ;
        }
    }

    /**
     * Picks one more than the largest numeric image id, starting at 1: the list "1,3" becomes
     * "1,3,4" and the new image is number 4. The list is stored before the ImageInfo is created
     * and given its file.
     */
    public ImageInfo newImage( String imageFile ) {
        int nextIndex = 1 ;
        String imgProp = RaltavioGUI.getProp("printer." + id + ".images") ;         //NOI18N
        if ( imgProp != null && imgProp.length() > 0 ) {
            for ( String imgId : StringUtils.split(imgProp,',') ) {     //NOI18N
                int nImgId ;
                try {
                    nImgId = Integer.parseInt(imgId) ;
                } catch ( NumberFormatException ex ) {
                    nImgId = -1 ;
                }
                if ( nImgId >= nextIndex ) nextIndex = nImgId + 1 ;
            }
            RaltavioGUI.setProp("printer." + id + ".images", imgProp + "," + nextIndex) ; //NOI18N
        } else RaltavioGUI.setProp("printer." + id + ".images", "1") ; //NOI18N
        String imgId = "printer." + id + ".image." + nextIndex ; //NOI18N
        ImageInfo img = new ImageInfo(imgId,RaltavioGUI.INSTANCE.getProperties()) ;
        img.setImageFile(imageFile) ;
        getImages().add(img) ;
        return img ;
    }
    
    public String getReportPrinterId() { return reportPrinterId ; }
    
    /**
     * Clearing the cache forces getReportPrinters to resolve the new id on its next call.
     * reportPrinterFile is reset because it belongs to the old id.
     */
    public void setReportPrinterId( String id ) {
        if ( builtin ) throw new IllegalStateException("builtin") ; //NOI18N
        reportPrinters.clear() ;
        reportPrinterId = id ;
        reportPrinterFile = null ;
        RaltavioGUI.setProp("printer." + this.id + ".reportPrinter",id) ; //NOI18N
        printerChanged(this) ;
        printersChanged() ;
    }
    
    /**
     * A user entry with a "builtin:" id stays valid once filled. A file-based one is valid until
     * the file changes after the last load; a deleted file reports lastModified 0 and so keeps the
     * cached backends.
     */
    private boolean isReportPrintersValid() {
        if ( builtin ) return true ;
        if ( reportPrinters.isEmpty() ) return false ;
        if ( reportPrinterId.startsWith("builtin:") ) return true ; //NOI18N
        return reportPrinterFile.lastModified() <= reportPrintersTimestamp ;
    }
    
    /**
     * Rebuilds the cache when it is invalid. A "builtin:" id copies the backends of every built-in
     * entry with the same reportPrinterId, and no match leaves the cache empty, so the lookup is
     * repeated on the next call. Any other id must start with "file:", or IllegalStateException is
     * thrown.
     */
    private List<ReportPrinter> getReportPrinters() {
        if ( !isReportPrintersValid() ) {
            reportPrinters.clear() ;
            if ( reportPrinterId.startsWith("builtin:") ) { //NOI18N
                for ( Printer p : getBuiltinPrinters() ) {
                    if ( reportPrinterId.equals(p.getReportPrinterId()) )
                        reportPrinters.addAll(p.reportPrinters) ;
                }
            } else {
                if ( ! reportPrinterId.startsWith("file:") )   //NOI18N
                    throw new IllegalStateException("report printer id: " + reportPrinterId) ;
                logger.fine("creating configured report printer from file " + reportPrinterId) ; //NOI18N
                // Strips the five-character "file:" prefix: "file:a.xsl" gives the path a.xsl.
                reportPrinterFile = new File(reportPrinterId.substring(5)) ;
                Element stylesheet ;
                try {
                    InputStream stylesheetStream = new FileInputStream(reportPrinterFile) ;
                    try {
                        // The file is parsed once just to read its root attributes, then reopened
                        // below, because the backend constructor reads the stylesheet again from a
                        // stream.
                        stylesheet = DCXML.newDocumentBuilder().parse(stylesheetStream).getDocumentElement() ;
                    } finally {
                        stylesheetStream.close() ;
                    }
                } catch ( SAXException ex ) {
                    throw new RuntimeException(ex) ;
                } catch ( IOException ex ) {
                    throw new RuntimeException(ex) ;
                }
                // getAttributeNS returns an empty string for an absent attribute, which is why the
                // name check tests isEmpty and createMedia falls back on empty sizes.
                String type = stylesheet.getAttributeNS(REPORT_TRANSFORM_NS_URI,"type") ; //NOI18N
                String name = stylesheet.getAttributeNS(REPORT_TRANSFORM_NS_URI,"name") ; //NOI18N
                if ( name == null || name.isEmpty() ) name = this.name ;
                Set<Class<?>> supportedReports = new HashSet<Class<?>>() ;
                for ( String repClassName : StringUtils.split( stylesheet.getAttributeNS(REPORT_TRANSFORM_NS_URI,"reports") , ' ' ) ) {
                    // Short names are expanded: "Result" becomes raltavio.report.ResultReport,
                    // while a name with a dot is used as it stands. An unknown class fails the
                    // whole load.
                    if ( ! repClassName.contains(".") ) repClassName = "raltavio.report." + repClassName + "Report" ; //NOI18N
                    try {
                        supportedReports.add(Class.forName(repClassName)) ;
                    } catch ( ClassNotFoundException ex ) {
                        throw new RuntimeException(ex) ;
                    }
                }
                try {
                    InputStream stylesheetStream = new FileInputStream(reportPrinterFile) ;
                    try {
                        if ( "gfx".equals(type) ) { //NOI18N
                            String mediaName = stylesheet.getAttributeNS(REPORT_TRANSFORM_NS_URI,"media") ;
                            String mediaWidth = stylesheet.getAttributeNS(REPORT_TRANSFORM_NS_URI,"mediaWidth") ;
                            String mediaHeight = stylesheet.getAttributeNS(REPORT_TRANSFORM_NS_URI,"mediaHeight") ;
                            // A graphics backend gets the id "<entry id>:<reportPrinterId>" and,
                            // as with built-in entries, a PDF wrapper after it.
                            ConfigurableSPDLGraphicsPrinter prt = new ConfigurableSPDLGraphicsPrinter(
                                id + ":" + reportPrinterId , name , createMedia(mediaName,mediaWidth,mediaHeight), //NOI18N
                                supportedReports , stylesheetStream , getClass().getClassLoader()) ;
                            prt.addResourceBundle("raltavio.report.strings") ; //NOI18N
                            reportPrinters.add(prt) ;
                            reportPrinters.add(new PDFReportPrinter(prt)) ;
                        } else {
                            String contentType = stylesheet.getAttributeNS(REPORT_TRANSFORM_NS_URI,"contentType") ; //NOI18N
                            String fileExt = stylesheet.getAttributeNS(REPORT_TRANSFORM_NS_URI,"fileNameExtension") ; //NOI18N
                            ConfigurableStreamPrinter prt = new ConfigurableStreamPrinter(
                                id , name , contentType , fileExt , supportedReports , stylesheetStream , getClass().getClassLoader()) ;
                            reportPrinters.add(prt) ;
                        }
                    } finally {
                        stylesheetStream.close() ;
                    }
                } catch ( RuntimeException ex ) {
                    throw ex ;
                } catch ( Exception ex ) {
                    throw new RuntimeException(ex) ;
                }
                // Stamped only after a successful build; isReportPrintersValid compares the file's
                // lastModified with this time.
                reportPrintersTimestamp = System.currentTimeMillis() ;
            }
        }
        return reportPrinters ;
    }
    
    /**
     * For PRINT only non-stream backends remain, and for SAVE and OPEN only non-graphics ones, so
     * an entry holding a graphics backend and its PDF wrapper offers the first for PRINT and the
     * wrapper for SAVE. Each remaining backend must also support the report's type.
     */
    public Collection<ReportPrinter> getReportPrinters( PublishAction publishAction , ReportBuilderFactory rep ) {
        List<ReportPrinter> rv = new ArrayList<ReportPrinter>() ;
        List<ReportPrinter> allReportPrinters ;
        try {
            allReportPrinters = getReportPrinters() ;
        } catch ( RuntimeException ex ) {
            // A failure to resolve the backends is logged with the offending id and rethrown to
            // the caller.
            logger.log(Level.SEVERE, reportPrinterId + ": invalid report printer" , ex) ;
            throw ex ;
        }
        for ( ReportPrinter prt : allReportPrinters ) {
            if (
                    ( publishAction == PublishAction.PRINT ) ?
                        ( prt instanceof StreamReportPrinter ) :
                        ( prt instanceof GraphicsReportPrinter ) ) continue ;
            if ( ! prt.supportsReport(rep.getReportType()) ) continue ;
            rv.add(prt) ;
        }
        return rv ;
    }
}
