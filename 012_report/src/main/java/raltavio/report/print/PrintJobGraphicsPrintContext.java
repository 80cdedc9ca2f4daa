/*
 * Adapts an AWT PrintJob to GraphicsPrintContext, where each page's Graphics comes from
 * PrintJob.getGraphics and disposing it sends that page to the printer.
 */
package raltavio.report.print;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.PrintJob;

import sun.print.ProxyPrintGraphics;

public class PrintJobGraphicsPrintContext implements GraphicsPrintContext {

    private final PrintJob prt;
    private Graphics g;

    public PrintJobGraphicsPrintContext(PrintJob prt) {
        this.prt = prt;
    }

    public Dimension getPageDimension() {
        return prt.getPageDimension();
    }

    public int getPageResolution() {
        return prt.getPageResolution();
    }

    public Graphics2D beginPage() {
        if (g == null)
            g = prt.getGraphics();
        // If the job hands back a ProxyPrintGraphics instead of a Graphics2D, the Graphics it
        // wraps is taken out and cast.
        if (g instanceof Graphics2D)
            return (Graphics2D)g;
        else
            return (Graphics2D)((ProxyPrintGraphics)g).getGraphics();
    }

    public void endPage() {
        if (g != null) {
            // Clearing g makes the next beginPage fetch a fresh page; calling beginPage twice
            // without endPage returns the same page.
            g.dispose();
            g = null;
        }
    }

}
