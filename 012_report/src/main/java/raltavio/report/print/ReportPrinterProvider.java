/*
 * Source of a collection of ReportPrinter instances.
 */
package raltavio.report.print;

import java.util.Collection;

public interface ReportPrinterProvider {

    Collection<ReportPrinter> getReportPrinters();
}
