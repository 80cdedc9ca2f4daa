/*
 * Report output as a locale plus an XML document that can be written to any Result.
 */
package raltavio.report;

import java.util.Locale;

import javax.xml.transform.Result;

import org.w3c.dom.Document;

public interface ReportData {

    Locale getLocale();

    Document getDocument();

    void toXML(Result result);

}
