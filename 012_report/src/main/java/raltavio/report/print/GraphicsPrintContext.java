/*
 * A drawing surface split into pages: beginPage gives a Graphics2D for one page and endPage
 * finishes it.
 */
package raltavio.report.print;

import java.awt.Dimension;
import java.awt.Graphics2D;

public interface GraphicsPrintContext {

    Dimension getPageDimension();

    int getPageResolution();

    Graphics2D beginPage();

    void endPage();
}
