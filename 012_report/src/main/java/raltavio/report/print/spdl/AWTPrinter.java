/*
 * Adapts an AWT PrintJob to GraphicsPrinter. Each page's Graphics comes from the job, and ending a
 * page disposes that Graphics.
 */
package raltavio.report.print.spdl;

import java.awt.Graphics;
import java.awt.PrintJob;

/**
 * DCPrinter implementation for java.awt.PrintJob
 */
public class AWTPrinter extends GraphicsPrinter {
	private static final class PrintJobPageProvider implements PageProvider {
		private final PrintJob prt;
		private Graphics g;

		PrintJobPageProvider(PrintJob prt) {
			this.prt = prt;
		}
		@Override
		public Graphics beginPage() {
			return g = prt.getGraphics();
		}
		@Override
		public void endPage() {
			if (g != null) {
				// draw a blank string so the page always has content
				g.drawString(" ", 10, 10);
				// Disposing the job's Graphics completes the page in AWT printing. Clearing g
				// makes a second endPage call do nothing.
				g.dispose();
				g = null;
			}
		}
	}

	public AWTPrinter(PrintJob prt) {
		// The job reports its page size in pixels and its resolution in pixels per inch, and
		// GraphicsPrinter converts both to points.
		super(new PrintJobPageProvider(prt), prt.getPageDimension(), prt.getPageResolution());
	}
}
