/*
 * Implements the point-based DCPrinter drawing calls on an AWT Graphics that a PageProvider
 * supplies page by page. Coordinates in points are scaled to device pixels by res/72. The Graphics
 * is fetched lazily by the first drawing or metrics call on a page. finishPage runs the hooks,
 * ends the page and advances the page number. Font, colour and stroke are remembered so they can
 * be reapplied to each new page's Graphics.
 */
package raltavio.report.print.spdl;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * DCPrinter implementation for java.awt.Graphics
 */
public class GraphicsPrinter implements DCPrinter {
	public interface PageProvider {
		/**
		 * @return graphics object for current page, null if no
		 * current page
		 */
		Graphics beginPage();
		/**
		 * Indicates that no more drawing operations will be issued
		 * to the object provided by beginPage
		 */
		void endPage();
	}

	/**
	 * Records whether a non-Graphics2D page Graphics can yield a Graphics2D by reflection. It is
	 * null until the first such page and fixed after that.
	 */
	private Boolean g2Capable;
	private Method g2Method;
	private final PageProvider pageProvider;
	private final double pageWidth;
	private final double pageHeight;
	private final int res;
	private Graphics g;
	private Graphics2D g2;
	private final List<PrtHook> pageHooks = new ArrayList<>();
	private int pn = 1;
	private Font lastFont;
	private Color lastColor;
	private Stroke lastStroke;

	/**
	 * @param pageProvider supplies the graphics object for each page
	 * @param pageSize page size in device pixels
	 * @param pageResolution device resolution in pixels per inch
	 */
	public GraphicsPrinter(PageProvider pageProvider, Dimension pageSize, int pageResolution) {
		this.pageProvider = pageProvider;
		res = pageResolution;
		// For example, 2480 px at 300 dpi gives 2480 * 72 / 300 = 595.2 pt.
		pageWidth = (double)pageSize.width * 72 / res;
		pageHeight = (double)pageSize.height * 72 / res;
	}

	private int topx(double pos) {
		// The cast truncates toward zero. For example, 10 pt at 300 dpi is 41.67, which becomes 41
		// px.
		return (int) (res * pos / 72);
	}

	private float topxf(double pos) {
		return (float) (res * pos / 72);
	}

	private double topxd(double pos) {
		return res * pos / 72;
	}

	private double topt(int pos) {
		return pos * 72.0 / res;
	}

	private double topt(double pos) {
		return pos * 72 / res;
	}

	/**
	 * A page is begun only when none is open, so any drawing after finishPage implicitly starts
	 * the next page.
	 */
	private Graphics getGfx() {
		if (g == null) {
			g = pageProvider.beginPage();
			if (g instanceof Graphics2D) {
				g2 = (Graphics2D)g;
			} else if (g2Capable == null) {
				// For this proxy, the underlying Graphics2D is reached through its reflective
				// getGraphics method. Any failure marks the printer as not Graphics2D capable for
				// good.
				if (g.getClass().getName().equals("sun.print.ProxyPrintGraphics")) {
					try {
						g2Method = g.getClass().getMethod("getGraphics");
						g2 = (Graphics2D)g2Method.invoke(g);
						g2Capable = Boolean.TRUE;
					} catch (Exception ex) {
						g2Capable = Boolean.FALSE;
					}
				} else {
					g2Capable = Boolean.FALSE;
				}
			} else if (g2Capable) {
				// reacquire graphics2d for new page
				try {
					// A fresh Graphics2D is fetched for every page because the previous one
					// belongs to the old page's Graphics.
					g2 = (Graphics2D)g2Method.invoke(g);
				} catch (Exception ex) {
					// successful at the first try, shouldn't get here
					g2 = null;
				}
			}
			// The new page's Graphics starts with defaults, so the last font, colour and stroke
			// are restored before drawing.
			if (lastFont != null) g.setFont(lastFont);
			if (lastColor != null) g.setColor(lastColor);
			if (lastStroke != null && g2 != null) {
				g2.setStroke(lastStroke);
			}
		}
		return g;
	}

	@Override
	public void addPageHook(PrtHook hook) {
		pageHooks.add(hook);
	}

	@Override
	public void removePageHook(PrtHook hook) {
		pageHooks.remove(hook);
	}

	@Override
	public int getPageNumber() {
		return pn;
	}

	@Override
	public double getPageWidth() {
		return pageWidth;
	}

	@Override
	public double getPageHeight() {
		return pageHeight;
	}

	@Override
	public GraphicsPrinter.FontMetrics getFontMetrics() {
		java.awt.FontMetrics fm = getGfx().getFontMetrics();
		GraphicsPrinter.FontMetrics rv = new GraphicsPrinter.FontMetrics();
		rv.ascent = topt(fm.getAscent());
		rv.descent = topt(fm.getDescent());
		rv.height = topt(fm.getHeight());
		return rv;
	}

	@Override
	public GraphicsPrinter.TextMetrics getTextMetrics(String text) {
		GraphicsPrinter.TextMetrics tm = new GraphicsPrinter.TextMetrics();
		Rectangle2D rect = getGfx().getFontMetrics().getStringBounds(text, getGfx());
		tm.width = topt(rect.getWidth());
		tm.height = topt(rect.getHeight());
		return tm;
	}

	@Override
	public void setFont(String family, double size, FontSlant slant, FontWeight weight) {
		// The Font constructor only accepts an integer size, so deriveFont then sets the exact
		// fractional pixel size. For example, 10.5 pt at 300 dpi gives 43.75.
		Font font = new Font(family, slant.awtStyle | weight.awtStyle, topx(size));
		font = font.deriveFont(topxf(size));
		lastFont = font;
		getGfx().setFont(font);
	}

	@Override
	public void setLineWidth(double width) {
		// getGfx is called only to set up g2. Without Graphics2D the width is neither applied nor
		// remembered.
		getGfx();
		if (g2 != null) {
			lastStroke = new BasicStroke(topxf(width));
			g2.setStroke(lastStroke);
		}
	}

	@Override
	public void setColorRGB8(int red, int green, int blue) {
		Color c = new Color(red, green, blue);
		lastColor = c;
		getGfx().setColor(c);
	}

	@Override
	public void drawLine(double x1, double y1, double x2, double y2) {
		getGfx();
		if (g2 != null) {
			// With Graphics2D, fractional pixel positions are kept. The fallback rounds every
			// value down to whole pixels.
			g2.draw(new Line2D.Double(topxd(x1), topxd(y1), topxd(x2), topxd(y2)));
		} else {
			g.drawLine(topx(x1), topx(y1), topx(x2), topx(y2));
		}
	}

	@Override
	public void drawRectangle(double x1, double y1, double w, double h) {
		getGfx();
		if (g2 != null) {
			g2.draw(new Rectangle2D.Double(topxd(x1), topxd(y1), topxd(w), topxd(h)));
		} else {
			g.drawRect(topx(x1), topx(y1), topx(w), topx(h));
		}
	}

	@Override
	public void fillRectangle(double x1, double y1, double w, double h) {
		getGfx();
		if (g2 != null) {
			g2.fill(new Rectangle2D.Double(topxd(x1), topxd(y1), topxd(w), topxd(h)));
		} else {
			g.fillRect(topx(x1), topx(y1), topx(w), topx(h));
		}
	}

	@Override
	public void drawText(double x, double y, String text) {
		getGfx();
		if (g2 != null) {
			g2.drawString(text, topxf(x), topxf(y));
		} else {
			g.drawString(text, topx(x), topx(y));
		}
	}

	@Override
	public void drawImage(double x, double y, Image image) {
		getGfx().drawImage(image, topx(x), topx(y), null);
	}

	@Override
	public void drawImage(double x, double y, double w, double h, Image image) {
		getGfx().drawImage(image, topx(x), topx(y), topx(w), topx(h), null);
	}

	@Override
	public void finishPage() throws PrtException {
		// No Graphics means nothing was drawn on this page, so no page is ended and pn stays
		// unchanged. Hooks run before endPage so that they can still draw on this page. If a hook
		// throws, the page stays open.
		if (g != null) {
			for (PrtHook hook : pageHooks) {
				hook.run(this);
			}
			pageProvider.endPage();
			g = null;
			++pn;
		}
	}

	@Override
	public void finishDocument() {
		// Only the numbering is reset here; a page still open is not ended.
		pn = 1;
	}
}
