/*
 * A printer that writes a report as bytes to an OutputStream and describes that output by content
 * type, file extension and format name.
 */
package raltavio.report.print;

import raltavio.report.ReportData;

import java.io.IOException;
import java.io.OutputStream;

public interface StreamReportPrinter extends ReportPrinter {

    String getContentType();

    String getFileNameExtension();

    String getFormatName();

    void print(OutputStream output, PageConfig pageCfg, ReportData report) throws IOException;

}
