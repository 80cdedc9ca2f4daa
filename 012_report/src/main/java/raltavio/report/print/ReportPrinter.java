/*
 * Common identity of every printer: an id, a display name and which report classes it accepts.
 */
package raltavio.report.print;

public interface ReportPrinter {

    String getId();

    String getName();

    boolean supportsReport(Class<?> reportClass);
}
