/*
 * Sets up a graphics printer for A4 pages. The constructor hands the a4.xslt stylesheet found next
 * to this class to the SPDLPrinter parent and adds the report strings bundle. The other methods
 * report a fixed id, a localized name, one shared A4 media description and which report classes
 * are accepted.
 */
package raltavio.report.print.defaults;

import raltavio.report.print.GraphicsReportPrinter;
import raltavio.report.print.SPDLPrinter;

import java.awt.Dimension;
import java.awt.PageAttributes;
import java.util.ResourceBundle;

import javax.xml.transform.TransformerException;

public class DefaultA4GraphicsPrinter extends SPDLPrinter
        implements GraphicsReportPrinter {

    /**
     * Built once and shared by every instance, so getMedia returns this same object on each call.
     */
    private static final GraphicsReportPrinter.Media MEDIA =
            new GraphicsReportPrinter.Media("A4",
            PageAttributes.MediaType.A4, new Dimension(595, 842));


    public DefaultA4GraphicsPrinter() throws TransformerException {
        // The stylesheet is looked up relative to this class's package, and getResourceAsStream
        // yields null when it is absent.
        super(DefaultA4GraphicsPrinter.class
                .getResourceAsStream("a4.xslt"));
        addResourceBundle("raltavio.report.strings");
    }


    public String getId() {
        return "prt.a4";
    }

    public String getName() {
        // The bundle is loaded on every call for the default locale, and a missing bundle or key
        // throws MissingResourceException.
        ResourceBundle rb =
                ResourceBundle.getBundle(
                "raltavio.report.print.defaults.strings");

        return rb.getString("printer.a4gfx.name");
    }

    public Media getMedia() {
        return MEDIA;
    }

    public boolean supportsReport(Class<?> reportClass) {

        // Matching is by exact fully qualified name, so subclasses or same-named classes in other
        // packages are rejected, and a null argument throws NullPointerException.
        String reportClassName = reportClass.getName();

        return "raltavio.report.ResultsReport".equals(reportClassName)
                || "raltavio.report.AnalyseResultReport".equals(reportClassName)
                || "raltavio.report.DetailedResultsReport".equals(reportClassName)
                || "raltavio.report.DiveListReport".equals(reportClassName)
                || "raltavio.report.JudgeEvalReport".equals(reportClassName)
                || "raltavio.report.JudgeListReport".equals(reportClassName)
                || "raltavio.report.MedalsReport".equals(reportClassName)
                || "raltavio.report.ProtocolReport".equals(reportClassName)
                || "raltavio.report.PtcpnListReport".equals(reportClassName)
                || "raltavio.report.ScheduleReport".equals(reportClassName)
                || "raltavio.report.StartListReport".equals(reportClassName)
                || "raltavio.report.TeamListReport".equals(reportClassName)
                || "raltavio.report.TeamScoresReport".equals(reportClassName);
    }
}
