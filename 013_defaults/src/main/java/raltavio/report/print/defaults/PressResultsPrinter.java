/*
 * Produces plain-text press results. The press-results.xslt stylesheet beside this class goes to
 * the XSLTPrinter parent, the output is labelled text/plain with a txt extension, and only the
 * results report is accepted.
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

public class PressResultsPrinter extends XSLTPrinter
        implements StreamReportPrinter
{


    public PressResultsPrinter() throws TransformerException
    {
        // Unlike the other printers in this package, no resource bundle is added to the parent
        // after the stylesheet is given.
        super(PressResultsPrinter.class.getResourceAsStream(
                "press-results.xslt"));
    }


    public String getId()
    {
        return "pressresults";
    }


    public String getName()
    {
        ResourceBundle rb =
                ResourceBundle.getBundle(
                "raltavio.report.print.defaults.strings");

        return rb.getString("printer.press_results.name");
    }


    public String getFormatName()
    {
        ResourceBundle rb =
                ResourceBundle.getBundle(
                "raltavio.report.print.defaults.strings");

        return rb.getString("printer.text.formatName");
    }


    public String getContentType()
    {
        return "text/plain";
    }


    public String getFileNameExtension()
    {
        return "txt";
    }


    public void print(OutputStream output, PageConfig pageCfg,
            ReportData report)
            throws IOException
    {
        // pageCfg is dropped, and printing goes straight to the inherited two-argument print.
        print(output, report);
    }


    public boolean supportsReport(Class<?> reportClass)
    {
        // Returns true only for an exact match on the results report class name, and a null
        // argument throws NullPointerException.
        return "raltavio.report.ResultsReport".equals(reportClass.getName());
    }


}
