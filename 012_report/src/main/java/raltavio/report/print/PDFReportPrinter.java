/*
 * Turns any GraphicsReportPrinter into a stream printer that writes PDF, using FreeHEP's
 * PDFGraphics2D as the drawing target. print sets the PDF page size, margins and metadata from the
 * wrapped printer's media and the page configuration, starts the export, then lets the wrapped
 * printer draw page by page through a private GraphicsPrintContext. That context cannot throw
 * IOException, so it tunnels it in a private unchecked exception that print unwraps.
 */
package raltavio.report.print;

import raltavio.report.ReportData;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.PageAttributes;
import java.io.IOException;
import java.io.OutputStream;

import org.freehep.graphicsio.pdf.PDFGraphics2D;
import org.freehep.graphicsbase.util.UserProperties;

public class PDFReportPrinter implements StreamReportPrinter {

    private final GraphicsReportPrinter printer;

    public PDFReportPrinter(GraphicsReportPrinter printer) {
        this.printer = printer;
    }

    public String getId() {
        // Prefixing the class name keeps the id distinct from the wrapped printer's own id, e.g. a
        // wrapped id "list" gives this class's name followed by "::list".
        return getClass().getName() + "::" + printer.getId();
    }

    public String getName() {
        return printer.getName();
    }

    public String getFormatName() {
        return "PDF";
    }

    public boolean supportsReport(Class<?> reportClass) {
        return printer.supportsReport(reportClass);
    }

    public String getContentType() {
        return "application/pdf";
    }

    public String getFileNameExtension() {
        return "pdf";
    }

    public void print(OutputStream output, PageConfig pageCfg, ReportData report) throws IOException {

        PDFGraphics2D gfx = new PDFGraphics2D(output, printer.getMedia().getSize());
        PageAttributes.MediaType mediaType = printer.getMedia().getType();
        UserProperties gfxProperties = new UserProperties();

        // Standard AWT media types map to FreeHEP's named page sizes; any other type, such as ISO
        // B sizes, falls back to a custom size taken from the media Dimension.
        if (PageAttributes.MediaType.A4.equals(mediaType)) {
            gfxProperties.setProperty(PDFGraphics2D.PAGE_SIZE, "A4");
        } else if (PageAttributes.MediaType.A3.equals(mediaType)) {
            gfxProperties.setProperty(PDFGraphics2D.PAGE_SIZE, "A3");
        } else if (PageAttributes.MediaType.A5.equals(mediaType)) {
            gfxProperties.setProperty(PDFGraphics2D.PAGE_SIZE, "A5");
        } else if (PageAttributes.MediaType.A6.equals(mediaType)) {
            gfxProperties.setProperty(PDFGraphics2D.PAGE_SIZE, "A6");
        } else if (PageAttributes.MediaType.LEGAL.equals(mediaType)) {
            gfxProperties.setProperty(PDFGraphics2D.PAGE_SIZE, "Legal");
        } else if (PageAttributes.MediaType.LETTER.equals(mediaType)) {
            gfxProperties.setProperty(PDFGraphics2D.PAGE_SIZE, "Letter");
        } else if (PageAttributes.MediaType.EXECUTIVE.equals(mediaType)) {
            gfxProperties.setProperty(PDFGraphics2D.PAGE_SIZE, "Executive");
        } else if (PageAttributes.MediaType.LEDGER.equals(mediaType)) {
            gfxProperties.setProperty(PDFGraphics2D.PAGE_SIZE, "Ledger");
        } else {
            gfxProperties.setProperty(PDFGraphics2D.PAGE_SIZE, "Custom PageSize");
            gfxProperties.setProperty("Custom PageSize", printer.getMedia().getSize());
        }
        // Zero margins let the wrapped printer draw over the full page.
        gfxProperties.setProperty(PDFGraphics2D.PAGE_MARGINS, new Insets(0, 0, 0, 0));
        gfxProperties.setProperty(PDFGraphics2D.TEXT_AS_SHAPES, false);
        gfxProperties.setProperty(PDFGraphics2D.TITLE, pageCfg.getTitle());
        gfxProperties.setProperty(PDFGraphics2D.SUBJECT, pageCfg.getSubject());
        gfx.setCreator("Raltavio");
        gfx.setProperties(gfxProperties);
        // Multi-page mode lets each beginPage of the context open a separate PDF page rather than
        // drawing everything on one.
        gfx.setMultiPage(true);
        gfx.startExport();

        PDFGraphicsPrintContext gfxContext = new PDFGraphicsPrintContext(gfx);
        try {
            printer.print(gfxContext, pageCfg, report);
        } catch (PDFIOException ex) {
            throw (IOException)ex.getCause();
        }
        gfxContext.gfx.endExport();

    }

    private static final class PDFGraphicsPrintContext implements GraphicsPrintContext {

        private final PDFGraphics2D gfx;
        /**
         * Counts pages from 1; each beginPage uses the current number as the page's title and then
         * increments it.
         */
        private int pageNumber = 1;

        PDFGraphicsPrintContext(PDFGraphics2D gfx) {
            this.gfx = gfx;
        }

        public Dimension getPageDimension() {
            return gfx.getSize();
        }

        public int getPageResolution() {
            // Fixed at 72 because PDF user space measures 72 units per inch.
            return 72;
        }

        public Graphics2D beginPage() {
            try {
                gfx.openPage(gfx.getSize(), Integer.toString(pageNumber++));
            } catch (IOException ex) {
                throw new PDFIOException(ex);
            }
            return gfx;
        }

        public void endPage() {
            try {
                gfx.closePage();
            } catch (IOException ex) {
                throw new PDFIOException(ex);
            }
        }
    }

    /**
     * Unchecked carrier for IOExceptions from opening and closing pages, caught and unwrapped in
     * print.
     */
    private static final class PDFIOException extends RuntimeException {
        PDFIOException(IOException ex) {
            super(ex);
        }
    }

}
