/*
 * Applies one XSLT stylesheet to a report's XML document and writes the output to a stream or to
 * any JAXP Result. Before each transform, every key of every registered resource bundle, loaded
 * for the report's locale, is passed to the stylesheet as a parameter named text_ plus the key.
 * Subclasses can change the class loader used for bundle lookup and can make addResourceBundle
 * public.
 */
package raltavio.report.print;

import raltavio.report.ReportData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class XSLTPrinter implements XMLPrinter {

    /**
     * One Transformer serves every call, so parameters set by an earlier transform stay set for
     * later ones.
     */
    private final Transformer transformer;
    private final Set<String> resourceBundles = new HashSet<String>();

    public XSLTPrinter(Transformer transformer) {
        this.transformer = transformer;
    }

    public XSLTPrinter(Templates templates) throws TransformerException {
        this.transformer = templates.newTransformer();
    }

    public XSLTPrinter(Source xsltSource) throws TransformerException {
        // The File and InputStream constructors wrap their argument as a StreamSource and end
        // here, where the stylesheet is compiled once.
        this(TransformerFactory.newInstance().newTransformer(xsltSource));
    }

    public XSLTPrinter(InputStream xsltStream) throws TransformerException {
        this(new StreamSource(xsltStream));
    }

    public XSLTPrinter(File xsltFile) throws TransformerException {
        this(new StreamSource(xsltFile));
    }

    protected ClassLoader getResourceLoader() {
        return getClass().getClassLoader();
    }

    protected void addResourceBundle(String resourceBundleName) {
        resourceBundles.add(resourceBundleName);
    }

    protected void transform(ReportData report, Result result) throws TransformerException {
        for (String resourceBundleName: resourceBundles) {
            ResourceBundle reportResources = ResourceBundle.getBundle(resourceBundleName,
                report.getLocale(), getResourceLoader());
            for (String resourceKey: reportResources.keySet()) {
                // For example, key "title" becomes parameter text_title; when two bundles share a
                // key, HashSet iteration order decides which value is set last.
                transformer.setParameter("text_" + resourceKey, reportResources.getString(resourceKey));
            }
        }
        transformer.transform(new DOMSource(report.getDocument()), result);
    }

    public void print(OutputStream output, ReportData report) throws IOException {
        try {
            transform(report, new StreamResult(output));
        } catch (TransformerException ex) {
            // An IOException from the output is rethrown as it is; any other failure becomes a new
            // IOException carrying only the message.
            if (ex.getCause() instanceof IOException)
                throw (IOException)ex.getCause();
            else
                throw new IOException(ex.getMessage());
        }
    }

    public void print(ReportData report, Result result) throws IOException {
        try {
            transform(report, result);
        } catch (TransformerException ex) {
            if (ex.getCause() instanceof IOException)
                throw (IOException)ex.getCause();
            else
                throw new IOException(ex.getMessage());
        }
    }

}
