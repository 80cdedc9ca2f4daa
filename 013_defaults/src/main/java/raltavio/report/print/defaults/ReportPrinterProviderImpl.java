/*
 * Supplies the default report printers. The constructor builds the A4, XHTML and press-results
 * printers in that order and keeps each one that constructs, and getReportPrinters hands them out.
 */
package raltavio.report.print.defaults;

import raltavio.report.print.ReportPrinter;
import raltavio.report.print.ReportPrinterProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.transform.TransformerException;

public class ReportPrinterProviderImpl implements ReportPrinterProvider
{
    private static final Logger logger =
            Logger.getLogger(ReportPrinterProviderImpl.class.getName ());

    private final List<ReportPrinter> printers = new ArrayList<ReportPrinter> ();


    public ReportPrinterProviderImpl ()
    {
        // Each printer has its own try, so a TransformerException in one only logs a warning and
        // skips that printer, leaving zero to three entries. Any other exception is not caught and
        // ends construction.
        try
        {
            printers.add (new DefaultA4GraphicsPrinter ());
        } catch (TransformerException ex)
        {
            logger.warning ("DefaultA4GraphicsPrinter: " +ex.toString ());
        }
        try
        {
            printers.add (new DefaultXHTMLPrinter ());
        } catch (TransformerException ex)
        {
            logger.warning ("DefaultXHTMLPrinter: " +ex.toString ());
        }
        try
        {
            printers.add (new PressResultsPrinter ());
        } catch (TransformerException ex)
        {
            logger.warning ("PressResultsPrinter: " +ex.toString ());
        }
    }


    public Collection<ReportPrinter> getReportPrinters()
    {
        // The stored list itself is returned, so changes a caller makes are seen by later calls.
        return printers;
    }


}
