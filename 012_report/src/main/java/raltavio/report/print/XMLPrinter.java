/*
 * Writes a report into any JAXP Result and reports failures as IOException.
 */
package raltavio.report.print;

import raltavio.report.ReportData;

import java.io.IOException;

import javax.xml.transform.Result;

public interface XMLPrinter {

    void print(ReportData report, Result result) throws IOException;
}
