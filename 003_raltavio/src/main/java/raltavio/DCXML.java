/*
 * Helpers for building, serialising and transforming W3C DOM trees through the JAXP parser and
 * transformer factories, plus hand-written escaping for code that emits XML text into an
 * Appendable. Each serialising method creates a fresh identity Transformer set to UTF-8, and can
 * leave out the XML declaration. toByteArray goes through the stream form of save. A stylesheet
 * compiled by loadStylesheet can be reused, because applyStylesheet clears earlier parameters
 * before every run. The xmlAttribute overloads each format a value as name="value" with a leading
 * space, relying on xmlText for string escaping.
 */
package raltavio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DCXML {
    /**
     * Builders are namespace-aware and non-validating. A ParserConfigurationException is wrapped
     * in a RuntimeException, so callers face no checked exception.
     */
    public static DocumentBuilder newDocumentBuilder() {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setValidating(false);
        try {
            return dbf.newDocumentBuilder();
        }
        catch (ParserConfigurationException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static Document newDocument() {
        return newDocumentBuilder().newDocument();
    }

    /**
     * Adds a namespace declaration attribute in the reserved xmlns namespace. A null prefix
     * declares the default namespace as xmlns="ns"; any other prefix gives xmlns:prefix="ns".
     */
    public static void declareNs(Element node, String ns, String nsPrefix) {
        String attr;
        if (nsPrefix == null)
            attr = "xmlns";
        else
            attr = "xmlns:" + nsPrefix;
        node.setAttributeNS("http://www.w3.org/2000/xmlns/", attr, ns);
    }

    public static void save(Document doc, String filename, boolean decl) throws TransformerException {
        save((Node)doc, filename, decl);
    }

    /**
     * Serialises any node to a file with an identity transform. With decl false the <?xml ...?>
     * declaration is left out. Transformer errors propagate to the caller.
     */
    public static void save(Node doc, String filename, boolean decl) throws TransformerException {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        if (!decl)
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.transform(new DOMSource(doc), new StreamResult(new File(filename)));
    }

    public static void save(Node doc, OutputStream out, boolean decl) throws TransformerException {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        if (!decl)
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.transform(new DOMSource(doc), new StreamResult(out));
    }

    /**
     * Uses the same serialisation, but into a StringWriter. The UTF-8 setting only changes the
     * encoding named in the declaration, since the result is characters. Failures are rethrown
     * unchecked.
     */
    public static String toString(Node node, boolean decl) {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            if (!decl)
                t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter sw = new StringWriter();
            t.transform(new DOMSource(node), new StreamResult(sw));
            return sw.toString();
        }
        catch (TransformerException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns the UTF-8 bytes written by the stream form of save. Transformer failures are
     * rethrown unchecked.
     */
    public static byte[] toByteArray(Node node, boolean decl) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            save(node, out, decl);
        }
        catch (TransformerException ex) {
            throw new RuntimeException(ex);
        }
        return out.toByteArray();
    }

    public static Transformer loadStylesheet(String filename) throws TransformerException {
        return TransformerFactory.newInstance().newTransformer(new StreamSource(new File(filename)));
    }

    /**
     * Runs the stylesheet into a fresh empty Document via a DOMResult and returns that document.
     */
    public static Document applyStylesheet(Transformer xslt, Document doc, String[] params) throws TransformerException {
        Document target_doc = DCXML.newDocument();
        applyStylesheet(xslt, doc, new DOMResult(target_doc), params);
        return target_doc;
    }

    /**
     * stylesheetParams is a flat list of name, value pairs. The loop stops before an unpaired last
     * entry, so {"a","1","b"} sets only a=1. Clearing first keeps parameters from an earlier run
     * on the same Transformer out of this one.
     */
    public static void applyStylesheet(Transformer xslt, Document doc, Result result, String[] stylesheetParams) throws TransformerException {
        xslt.clearParameters();
        for (int i = 0; i + 1 < stylesheetParams.length; i += 2) {
            xslt.setParameter(stylesheetParams[i], stylesheetParams[i + 1]);
        }
        xslt.transform(new DOMSource(doc), result);
    }

    /**
     * Escapes double quote, apostrophe, ampersand, less-than and greater-than, and copies each run
     * of other characters in one append. wpos marks the start of the pending unescaped run. For
     * "a<b" it appends "a", then "&lt;", then the tail "b" after the loop.
     */
    public static void xmlText(Appendable buf, String text) throws IOException {
        char[] chars = text.toCharArray();
        int wpos = 0;
        for (int i = 0; i < chars.length; i++) {
            String output = null;
            char c = chars[i];
            if (c == '"') {
                output = "&quot;";
            }
            else if (c == '\'') {
                output = "&apos;";
            }
            else if (c == '&') {
                output = "&amp;";
            }
            else if (c == '<') {
                output = "&lt;";
            }
            else if (c == '>') {
                output = "&gt;";
            }
            if (output != null) {
                if (wpos < i)
                    buf.append(text, wpos, i);
                buf.append(output);
                wpos = i + 1;
            }
        }
        // Flushes the run after the last escaped character, or the whole text if nothing needed
        // escaping.
        if (wpos < chars.length)
            buf.append(text, wpos, chars.length);
    }

    /**
     * A null value writes nothing, so the attribute is simply omitted. Otherwise the value is
     * escaped inside double quotes.
     */
    public static void xmlAttribute(Appendable buf, String name, String value) throws IOException {
        if (value == null) return;
        buf.append(' ').append(name).append("=\"");
        xmlText(buf, value);
        buf.append('"');
    }

    /**
     * Primitive int and boolean values cannot be null, so they are always written, without
     * escaping.
     */
    public static void xmlAttribute(Appendable buf, String name, int value) throws IOException {
        buf.append(' ').append(name).append("=\"");
        buf.append(Integer.toString(value));
        buf.append('"');
    }

    public static void xmlAttribute(Appendable buf, String name, boolean value) throws IOException {
        buf.append(' ').append(name).append("=\"");
        buf.append(value ? "true" : "false");
        buf.append('"');
    }

    /**
     * Dates are written as milliseconds since the epoch from getTime, not as a formatted date.
     */
    public static void xmlAttribute(Appendable buf, String name, Date value) throws IOException {
        if (value == null) return;
        buf.append(' ').append(name).append("=\"");
        buf.append(Long.toString(value.getTime()));
        buf.append('"');
    }

    /**
     * Enums are written by their declared constant name(), ignoring any toString override.
     */
    public static void xmlAttribute(Appendable buf, String name, Enum value) throws IOException {
        if (value == null) return;
        buf.append(' ').append(name).append("=\"");
        buf.append(value.name());
        buf.append('"');
    }

    /**
     * Fallback for other types: the value's toString is escaped like text. A String argument
     * resolves to the String overload instead.
     */
    public static void xmlAttribute(Appendable buf, String name, Object value) throws IOException {
        if (value == null) return;
        buf.append(' ').append(name).append("=\"");
        xmlText(buf, value.toString());
        buf.append('"');
    }
}
