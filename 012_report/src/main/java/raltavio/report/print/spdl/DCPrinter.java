package raltavio.report.print.spdl;

import java.awt.Font;
import java.awt.Image;

/**
 * Interface for RaltaVio's pluggable print infrastructure
 */
public interface DCPrinter {
	/**
	 * Hooks run once per finished page and receive this printer.
	 */
	void addPageHook(PrtHook hook);
	void removePageHook(PrtHook hook);

	/**
	 * @return paper width in points
	 */
	double getPageWidth();

	/**
	 * @return paper height in points
	 */
	double getPageHeight();

	/**
	 * Size of the text in the current font, in points.
	 */
	TextMetrics getTextMetrics(String text);

	/**
	 * Ascent, descent and line height of the current font, in points.
	 */
	FontMetrics getFontMetrics();

	/**
	 * Returns the number of the current page.
	 * This starts at 1 in finishDocument and increases with one
	 * after each call to finishPage. finishDocument does not call
	 * finishPage.
	 * @return current page number
	 */
	int getPageNumber();

	/**
	 * @param fontFamily font family
	 * @param size size in points (1 point = 1/72 inch)
	 * @param slant font slant
	 * @param weight font weight
	 */
	void setFont(String fontFamily, double size, FontSlant slant, FontWeight weight);

	/**
	 * Sets which size is used for stroked lines (rectangle, line)
	 * @param width width in points
	 */
	void setLineWidth(double width);

	/**
	 * Each component must be 0 to 255; java.awt.Color rejects other values.
	 */
	void setColorRGB8(int r, int g, int b);

	/**
	 * @param x1 start horizontal position in points
	 * @param y1 start vertical position in points
	 * @param x2 target horizontal position in points
	 * @param y2 target vertical position in points
	 */
	void drawLine(double x1, double y1, double x2, double y2);

	/**
	 * @param x1 start horizontal position in points
	 * @param y1 start vertical position in points
	 */
	void drawRectangle(double x1, double y1, double w, double h);

	/**
	 * Fills a rectangle at the specified position with the current color
	 * @param x1 start horizontal position in points
	 * @param y1 start vertical position in points
	 * @param w width in points
	 * @param h height in points
	 */
	void fillRectangle(double x1, double y1, double w, double h);

	/**
	 * @param x horizontal position of lower left corner in points
	 * @param y vertical position of lower left corner in points
	 */
	void drawText(double x, double y, String str);

	void drawImage(double x, double y, Image image);

	void drawImage(double x, double y, double w, double h, Image image);

	/**
     * Indicates the end of a page. Pending drawing operations need to be flushed.
     *
     * @throws PrtException
     */
	void finishPage() throws PrtException;

	/**
	 * Resets the page number to 1 for the next document.
	 */
	void finishDocument() throws PrtException;

	/**
	 * Slant and weight awtStyle values are OR-ed into one Font style, so italic with bold gives
	 * ITALIC | BOLD.
	 */
	enum FontSlant {
		normal(Font.PLAIN),
		italic(Font.ITALIC);

		public final int awtStyle;

		private FontSlant(int awtStyle) {
			this.awtStyle = awtStyle;
		}
	}

	enum FontWeight {
		normal(Font.PLAIN),
		bold(Font.BOLD);

		public final int awtStyle;

		private FontWeight(int awtStyle) {
			this.awtStyle = awtStyle;
		}
	}

	/**
	 * All values in points.
	 */
	class FontMetrics {
		public double ascent;
		public double descent;
		public double height;
	}

	class TextMetrics {
		public double width;
		public double height;

		public TextMetrics() {}
		public TextMetrics(double width, double height) {
			this.width = width;
			this.height = height;
		}
	}
}
