/*
 * Static helpers that build DOM elements in the diving namespace. Most append methods create a
 * child through the parent's owner document, store their payload in a "value" or "id" attribute,
 * append the child to the parent and return it. The variants that take nullable input append
 * nothing and return null when the input is absent. Elements specific to Raltavio go into a second
 * namespace under a fixed "dc:" prefix.
 */
package raltavio.raltavio;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Helpers to build elements of the diving XML format.
 */
public class DivingXML {
    public final static String NAMESPACE = "http://www.diving-ns.example/ns/diving";
    public final static String RALTAVIO_NAMESPACE = "http://www.diving-ns.example/ns/calc";
    /**
     * The pattern carries no zone, so appendDate formats in UTC and appends a literal "Z" itself.
     */
    private final static String XSD_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    
    /**
     * Only creates the element; the caller must still attach it somewhere.
     */
    public static Element createElement(Document doc, String name) {
        return doc.createElementNS(NAMESPACE, name);
    }

    /**
     * Taking the owner document from the parent keeps the new element in the same document, but it
     * is not yet appended.
     */
    public static Element createElement(Element parent, String name) {
        return parent.getOwnerDocument().createElementNS(NAMESPACE, name);
    }

    public static Element appendElement(Element parent, String name) {
        Element e = createElement(parent, name);
        parent.appendChild(e);
        return e;
    }

    public static Element appendRaltavioElement(Element parent, String name) {
        Element e = parent.getOwnerDocument().
                createElementNS(RALTAVIO_NAMESPACE, "dc:" + name);
        parent.appendChild(e);
        return e;
    }

    /** 
     * Add an element that represents an entity. Element is named "name"
     * and has an "id" attribute with specified String value.
     * A corresponding ID attribute is set.
     * 
     * @param parent parent element the new element is added to
     * @param name the new element's name
     * @param id the entity ID to set as "id" attribute
     * @return the new element
     */
    public static Element appendEntity(Element parent, 
            String name, String id) {
        Element e = createElement(parent, name);
        e.setAttribute("id", id);
        // Marks "id" as an ID-typed attribute so that Document.getElementById can find this
        // element.
        e.setIdAttribute("id", true);
        parent.appendChild(e);
        return e;
    }

    public static Element appendText(Element parent, String name, String text) {
        Element e = createElement(parent, name);
        // A null text still appends the element, just without a value attribute.
        if (text != null) {
            e.setAttribute("value", text);
        }
        parent.appendChild(e);
        return e;
    }

    public static Element appendDate(Element parent, String name, Date date) {
        if (date != null) {
            Element e = appendElement(parent, name);
            // A new formatter is built on every call because SimpleDateFormat instances are not
            // thread-safe. Output has the shape yyyy-MM-ddTHH:mm:ssZ.
            SimpleDateFormat dateFmt = new SimpleDateFormat(XSD_DATE_TIME_FORMAT);
            dateFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            e.setAttribute("value", dateFmt.format(date) + "Z");
            return e;
        } else {
            return null;
        }
    }

    public static Element appendIdRef(Element parent, String name, 
            String type, Integer ref) {
        // null or 0 ids represent a null reference
        if (ref != null && ref != 0) {
            // The id is the type prefix joined with the number; for example, type "d" and ref 12
            // give id "d12".
            Element e = createElement(parent, name);
            e.setAttribute("id", type + ref);
            parent.appendChild(e);
            return e;
        } else {
            return null;
        }
    }

    public static Element appendIdRef(Element parent, String name, 
            String refId) {
        // Unlike the Integer overload, this always appends and uses refId exactly as given.
        Element e = createElement(parent, name);
        e.setAttribute("id", refId);
        parent.appendChild(e);
        return e;
    }

    public static Element appendInteger(Element parent, String name, 
            Integer val) {
        if (val != null) {
            // A null value skips the element entirely; any other value delegates to the int
            // overload.
            return appendInteger(parent, name, val.intValue());
        } else {
            return null;
        }
    }

    public static Element appendInteger(Element parent, String name, 
            int val) {
        Element e = createElement(parent, name);
        e.setAttribute("value", Integer.toString(val));
        parent.appendChild(e);
        return e;
    }

    public static Element appendResult(Element parent, String name, 
            int val) {
        Element e = createElement(parent, name);
        // The result is rendered by ResultNum with '.' as the separator.
        e.setAttribute("value", ResultNum.toString(val, '.'));
        parent.appendChild(e);
        return e;
    }

    public static Element appendSum(Element parent, String name, 
            int val) {
        Element e = createElement(parent, name);
        // The raw sum is first converted to the result scale by ResultNum.sumToResult and then
        // formatted like appendResult.
        e.setAttribute("value", ResultNum.toString(
                ResultNum.sumToResult(val), '.'));
        parent.appendChild(e);
        return e;
    }
}
