/*
 * Prints a report onto graphics pages in two steps: the inherited XSLT transform turns the report
 * XML into an SPDL document held as a DOM, and the SPDL interpreter then draws that document
 * through a GraphicsPrinter. Pages come from the caller's GraphicsPrintContext through a small
 * adapter. Images listed in the page configuration are attached as page hooks before drawing
 * starts, and checked errors are rethrown unchecked.
 */
package raltavio.report.print;

import raltavio.report.ReportData;
import raltavio.report.print.spdl.GraphicsPrinter;
import raltavio.report.print.spdl.ImageHook;
import raltavio.report.print.spdl.InvalidSPDLException;
import raltavio.report.print.spdl.PrtException;
import raltavio.report.print.spdl.SPDL;

import java.awt.Graphics2D;
import java.io.File;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;

import org.w3c.dom.Document;

public class SPDLPrinter extends XSLTPrinter {

    /**
     * Passes GraphicsPrinter's page requests straight to the context, so the context decides what
     * a page is.
     */
    private static final class PageProviderImpl implements raltavio.report.print.spdl.GraphicsPrinter.PageProvider
    {

        private final GraphicsPrintContext ctx;

        PageProviderImpl(GraphicsPrintContext ctx) {
            this.ctx = ctx;
        }

        public Graphics2D beginPage() {
            return ctx.beginPage();
        }

        public void endPage() {
            ctx.endPage();
        }

    }

    public SPDLPrinter(InputStream xsltStream) throws TransformerException {
        super(xsltStream);
    }

    public SPDLPrinter(File xsltFile) throws TransformerException {
        super(xsltFile);
    }

    /**
     * A fresh empty document for each print, so one call's SPDL output never mixes with another's.
     */
    private Document newDocument() {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            return dbf.newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void print(GraphicsPrintContext ctx, PageConfig pageConfig, ReportData report) {

        Document spdlDoc = newDocument();
        try {
            transform(report, new DOMResult(spdlDoc));
        } catch (TransformerException ex) {
            throw new RuntimeException(ex);
        }

        // The transform output's root element is handed to SPDL; if the stylesheet produced no
        // element, getDocumentElement returns null.
        SPDL spdl = new SPDL(spdlDoc.getDocumentElement());
        GraphicsPrinter prt = new GraphicsPrinter(new PageProviderImpl(ctx), ctx.getPageDimension(), ctx.getPageResolution());
        // Each image becomes a hook placed at its own x, y, width and height, optionally limited
        // to the first page, and all hooks are added before spdl.print starts drawing.
        for (Image img: pageConfig.getImages()) {
            ImageHook imgHook = new ImageHook(img.getImageFile().getPath());
            imgHook.setX(img.getX());
            imgHook.setY(img.getY());
            imgHook.setWidth(img.getWidth());
            imgHook.setHeight(img.getHeight());
            imgHook.setFirstPageOnly(img.getFirstPageOnly());
            prt.addPageHook(imgHook);
        }
        try {
            spdl.print(prt);
        } catch (PrtException ex) {
            throw new RuntimeException(ex);
        } catch (InvalidSPDLException ex) {
            throw new RuntimeException(ex);
        }
    }
}
