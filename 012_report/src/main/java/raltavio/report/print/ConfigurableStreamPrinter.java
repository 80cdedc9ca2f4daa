/*
 * A stream printer that runs one XSLT stylesheet over the report XML and writes the result to an
 * OutputStream. Its id, name, content type, file extension, format name and accepted report
 * classes are fixed at construction. Resource bundles added through the public addResourceBundle
 * are looked up with the supplied class loader and passed to the stylesheet as text_ parameters
 * during each print.
 */
package raltavio.report.print;

import raltavio.report.ReportData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

import javax.xml.transform.TransformerException;

public class ConfigurableStreamPrinter extends XSLTPrinter implements StreamReportPrinter {

    private final String id;
    private final String name;
    private final String contentType;
    private final String formatName;
    private final String fileNameExtension;
    private final Set<Class<?>> reportTypes;
    private final ClassLoader resourceLoader;

    public ConfigurableStreamPrinter(String id, String name, String contentType, String fileNameExtension, Set<Class<?>> reportTypes,
        InputStream stylesheet, ClassLoader resourceLoader) throws TransformerException
    {
        // The format name defaults to the upper-cased extension, e.g. "csv" becomes "CSV";
        // toUpperCase() uses the default locale, and a null extension throws NullPointerException
        // here.
        this(id, name, contentType, fileNameExtension, fileNameExtension.toUpperCase(), reportTypes, stylesheet,
             resourceLoader);
    }

    public ConfigurableStreamPrinter(String id, String name, String contentType, String fileNameExtension, String formatName,
        Set<Class<?>> reportTypes, InputStream stylesheet, ClassLoader resourceLoader) throws TransformerException
    {
        super(stylesheet);
        this.id = id;
        this.name = name;
        this.contentType = contentType;
        this.fileNameExtension = fileNameExtension;
        this.formatName = formatName;
        this.reportTypes = reportTypes;
        this.resourceLoader = resourceLoader;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getContentType() {
        return contentType;
    }

    public String getFormatName() {
        return formatName;
    }

    public String getFileNameExtension() {
        return fileNameExtension;
    }

    /**
     * The page configuration is not used; the output depends only on the stylesheet, the report
     * and the bundles.
     */
    public void print(OutputStream output, PageConfig pageCfg, ReportData report) throws IOException {
        print(output, report);
    }

    public boolean supportsReport(Class<?> reportClass) {
        return reportTypes.contains(reportClass);
    }

    @Override
    public void addResourceBundle(String resourceBundleName) {
        super.addResourceBundle(resourceBundleName);
    }

    @Override
    protected ClassLoader getResourceLoader() {
        return resourceLoader;
    }

}
