/*
 * Page hook that draws one image file as a printer runs it on each page. The position, size and
 * first-page flag come from setters, which take effect on the next run. The file is read at the
 * first page that draws it and kept for every later page. The image is scaled when both width and
 * height are positive; otherwise it is drawn at its natural size.
 */
package raltavio.report.print.spdl;

import java.awt.Image;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Page hook that draws an image file on every page, or on the first page only.
 */
public class ImageHook implements PrtHook {
	private final String path;
	private double x, y, width, height;
	private boolean firstPageOnly;
	private Image image;

	public ImageHook(String path) {
		this.path = path;
	}

	public void setX(double x) {
		this.x = x;
	}

	public void setY(double y) {
		this.y = y;
	}

	public void setWidth(double width) {
		this.width = width;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public void setFirstPageOnly(boolean firstPageOnly) {
		this.firstPageOnly = firstPageOnly;
	}

	@Override
	public void run(DCPrinter prt) throws PrtException {
		// Pages are numbered from 1. The check comes before loading, so a first-page-only image is
		// never read on later pages.
		if (firstPageOnly && prt.getPageNumber() != 1) {
			return;
		}
		// Once loaded, the image is reused; a failed load leaves it null, so the next run tries
		// again.
		if (image == null) {
			try {
				image = ImageIO.read(new File(path));
			} catch (IOException ex) {
				throw new PrtException(path + ": image loading failed", ex);
			}
			// ImageIO.read returns null rather than throwing when no reader knows the file's
			// format.
			if (image == null) {
				throw new PrtException(path + ": image loading failed");
			}
		}
		// A zero or negative width or height selects the unscaled draw.
		if (width > 0 && height > 0) {
			prt.drawImage(x, y, width, height, image);
		} else {
			prt.drawImage(x, y, image);
		}
	}
}
