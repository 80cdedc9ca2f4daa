/*
 * Provides a stream printer that turns report data into HTML. The constructor passes the
 * xhtml.xslt stylesheet stored beside this class to the XSLTPrinter parent and adds the report
 * strings bundle. The metadata methods describe the output as text/html with an html extension and
 * a localized format name, and the three-argument print delegates to the parent's two-argument
 * print.
 */
package raltavio.report.print.defaults;

import raltavio.report.ReportData;
import raltavio.report.print.PageConfig;
import raltavio.report.print.StreamReportPrinter;
import raltavio.report.print.XSLTPrinter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ResourceBundle;

import javax.xml.transform.TransformerException;

public class DefaultXHTMLPrinter extends XSLTPrinter
        implements StreamReportPrinter
{


    public DefaultXHTMLPrinter() throws TransformerException
    {
        // Resolved from this class's package, so a missing resource gives null from
        // getResourceAsStream.
        super(DefaultXHTMLPrinter.class.getResourceAsStream("xhtml.xslt"));
        addResourceBundle("raltavio.report.strings");
    }


    public String getId()
    {
        return "xhtml";
    }


    public String getName()
    {
        // Both the name and the format name load the bundle afresh. A missing key therefore
        // surfaces as MissingResourceException only when that method is called, not at
        // construction.
        ResourceBundle rb =
                ResourceBundle.getBundle(
                "raltavio.report.print.defaults.strings");

        return rb.getString("printer.xhtml.name");
    }

    public String getContentType()
    {
        return "text/html";
    }

    public String getFileNameExtension()
    {
        return "html";
    }

    public String getFormatName()
    {
        ResourceBundle rb =
                ResourceBundle.getBundle(
                "raltavio.report.print.defaults.strings");

        return rb.getString("printer.html.formatName");
    }


    public void print(OutputStream output, PageConfig pageCfg,
            ReportData report)
            throws IOException
    {
        // pageCfg is not used, and only the stream and report go on to the inherited two-argument
        // print. Its IOException reaches the caller unchanged, since nothing is caught here.
        print(output, report);
    }


    public boolean supportsReport(Class<?> reportClass)
    {
        // Accepts the same thirteen report class names as the A4 printer, in a different order,
        // again compared by exact name.
        String reportClassName = reportClass.getName();

        return "raltavio.report.ResultsReport".equals(reportClassName)
                || "raltavio.report.AnalyseResultReport".equals(reportClassName)
                || "raltavio.report.DetailedResultsReport".equals(reportClassName)
                || "raltavio.report.DiveListReport".equals(reportClassName)
                || "raltavio.report.JudgeListReport".equals(reportClassName)
                || "raltavio.report.MedalsReport".equals(reportClassName)
                || "raltavio.report.ProtocolReport".equals(reportClassName)
                || "raltavio.report.PtcpnListReport".equals(reportClassName)
                || "raltavio.report.ScheduleReport".equals(reportClassName)
                || "raltavio.report.StartListReport".equals(reportClassName)
                || "raltavio.report.TeamListReport".equals(reportClassName)
                || "raltavio.report.TeamScoresReport".equals(reportClassName)
                || "raltavio.report.JudgeEvalReport".equals(reportClassName);
    }


}
