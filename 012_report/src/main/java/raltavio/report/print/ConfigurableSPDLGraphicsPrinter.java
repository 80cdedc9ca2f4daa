/*
 * An SPDL graphics printer whose id, display name, page media, accepted report classes and
 * resource class loader are all set through the constructor. The stylesheet goes to SPDLPrinter,
 * which inherits XSLTPrinter's bundle handling. The report is therefore turned into SPDL and drawn
 * through whatever GraphicsPrintContext the caller passes to print.
 */
package raltavio.report.print;

import java.io.InputStream;
import java.util.Set;

import javax.xml.transform.TransformerException;

public class ConfigurableSPDLGraphicsPrinter extends SPDLPrinter implements GraphicsReportPrinter {

    private final String id;
    private final String name;
    private final GraphicsReportPrinter.Media media;
    private final Set<Class<?>> reportTypes;
    private final ClassLoader resourceLoader;

    public ConfigurableSPDLGraphicsPrinter(String id, String name, GraphicsReportPrinter.Media media,
        Set<Class<?>> reportTypes, InputStream stylesheet, ClassLoader resourceLoader)
        throws TransformerException
    {
        super(stylesheet);
        this.id = id;
        this.name = name;
        this.media = media;
        this.reportTypes = reportTypes;
        this.resourceLoader = resourceLoader;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public GraphicsReportPrinter.Media getMedia() {
        return media;
    }

    public boolean supportsReport(Class<?> reportClass) {
        // Exact class match through Set.contains, so a subclass of a listed report type is not
        // accepted.
        return reportTypes.contains(reportClass);
    }

    /**
     * Supplies the configured loader that XSLTPrinter.transform uses to look up resource bundles.
     */
    protected ClassLoader getResourceLoader() {
        return resourceLoader;
    }

    @Override
    public void addResourceBundle(String resourceBundleName) {
        super.addResourceBundle(resourceBundleName);
    }

}
