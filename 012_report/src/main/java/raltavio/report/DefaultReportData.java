/*
 * Holds a locale and an XML DOM document as finished report data, and writes that document out
 * with a JAXP identity transform into any Result the caller supplies. getDocument hands back the
 * stored document directly, while toXML copies it out. Checked transform and parser errors are
 * rethrown wrapped in RuntimeException.
 */
package raltavio.report;

import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;

public class DefaultReportData implements ReportData {

    private final Locale locale;
    private final Document doc;

    /**
     * Both values are stored as given; doc may be null, which sends getDocument down its building
     * branch instead of returning the stored document.
     */
    public DefaultReportData(Locale locale, Document doc) {
        this.locale = locale;
        this.doc = doc;
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    @Override
    public Document getDocument() {

        if (doc != null)
            return doc;

        Document newDoc;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            newDoc = dbf.newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException ex) {
            throw new RuntimeException(ex);
        }
        toXML(new DOMResult(newDoc));
        return newDoc;
    }

    @Override
    public void toXML(Result result) {
        try {
            // newTransformer() with no stylesheet gives the identity transform, so the output is a
            // plain copy of the stored document.
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.transform(new DOMSource(doc), result);
        } catch (TransformerException ex) {
            throw new RuntimeException(ex);
        }
    }
}
