/*
 * Holds one image to draw on printed pages: its file, its position and size in points, and whether
 * only the first page shows it. Every field is final and set once by the constructor, so an Image
 * never changes after it is built.
 */
package raltavio.report.print;

import java.io.File;

/**
 * An image file drawn on the pages of a printout; position and size in points.
 */
public class Image {

    private final File imageFile;
    private final double x;
    private final double y;
    private final double width;
    private final double height;
    /**
     * When true, only the first page shows the image; when false, every page does.
     */
    private final boolean firstPageOnly;

    public Image(File imageFile, double x, double y, double width, double height, boolean firstPageOnly) {
        this.imageFile = imageFile;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.firstPageOnly = firstPageOnly;
    }

    public File getImageFile() {
        return imageFile;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public boolean getFirstPageOnly() {
        return firstPageOnly;
    }
}
