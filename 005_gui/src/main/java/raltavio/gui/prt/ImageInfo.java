/*
 * Reads and writes one printer image's placement, stored as properties under the key prefix id
 * plus a suffix such as .x or .widthunit. Reads come from the Properties given to the constructor;
 * writes and deletions go through RaltavioGUI. Missing or malformed numbers read as 0 and unknown
 * units as MILLIMETER. getReportImage converts each value from its own unit to points.
 */
package raltavio.gui.prt;

import java.io.File;
import java.util.Properties;

import raltavio.gui.RaltavioGUI;
import raltavio.report.print.Image;
import raltavio.report.print.spdl.LengthUnit;

/**
 * An image file printed on a printer's pages, stored in the settings under
 * its id prefix ({@code printer.<id>.image.<n>}).
 */
public class ImageInfo {

    /**
     * Full key prefix; each property key is this plus a suffix.
     */
    private final String id;
    private final Properties settings;

    public ImageInfo(String id, Properties settings) {
        this.id = id;
        this.settings = settings;
    }

    public String getId() {
        return id;
    }

    public String getImageFile() {
        return settings.getProperty(id + ".file");
    }

    public void setImageFile(String file) {
        RaltavioGUI.setProp(id + ".file", file);
    }

    /**
     * Deletes the image's settings.
     */
    public void remove() {
        // These ten suffixes are exactly the keys the setters write.
        for (String sub : new String[] {".file", ".x", ".y", ".width", ".height",
                ".xunit", ".yunit", ".widthunit", ".heightunit", ".page1"}) {
            RaltavioGUI.delProp(id + sub);
        }
    }

    private double getDouble(String sub) {
        try {
            // A missing key reads as 0, and so does text that is not a number, e.g. "abc"; "12.5"
            // gives 12.5.
            return Double.parseDouble(settings.getProperty(id + sub, "0"));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    private void setDouble(String sub, double value) {
        RaltavioGUI.setProp(id + sub, Double.toString(value));
    }

    private LengthUnit getUnit(String sub) {
        try {
            // Units are stored by enum name and valueOf is case-sensitive, so a missing key gives
            // MILLIMETER and a wrong name also falls back to it.
            return LengthUnit.valueOf(settings.getProperty(id + sub, "MILLIMETER"));
        } catch (IllegalArgumentException ex) {
            return LengthUnit.MILLIMETER;
        }
    }

    private void setUnit(String sub, LengthUnit unit) {
        RaltavioGUI.setProp(id + sub, unit.name());
    }

    public double getX() {
        return getDouble(".x");
    }

    public void setX(double x) {
        setDouble(".x", x);
    }

    public double getY() {
        return getDouble(".y");
    }

    public void setY(double y) {
        setDouble(".y", y);
    }

    public double getWidth() {
        return getDouble(".width");
    }

    public void setWidth(double width) {
        setDouble(".width", width);
    }

    public double getHeight() {
        return getDouble(".height");
    }

    public void setHeight(double height) {
        setDouble(".height", height);
    }

    public LengthUnit getXUnit() {
        return getUnit(".xunit");
    }

    public void setXUnit(LengthUnit unit) {
        setUnit(".xunit", unit);
    }

    public LengthUnit getYUnit() {
        return getUnit(".yunit");
    }

    public void setYUnit(LengthUnit unit) {
        setUnit(".yunit", unit);
    }

    public LengthUnit getWidthUnit() {
        return getUnit(".widthunit");
    }

    public void setWidthUnit(LengthUnit unit) {
        setUnit(".widthunit", unit);
    }

    public LengthUnit getHeightUnit() {
        return getUnit(".heightunit");
    }

    public void setHeightUnit(LengthUnit unit) {
        setUnit(".heightunit", unit);
    }

    public boolean getFirstPageOnly() {
        // Only the exact text "true" reads as true; a missing key or "TRUE" reads as false.
        return "true".equals(settings.getProperty(id + ".page1"));
    }

    public void setFirstPageOnly(boolean firstPageOnly) {
        RaltavioGUI.setProp(id + ".page1", Boolean.toString(firstPageOnly));
    }

    /**
     * Returns the image for the report printer, positions and sizes in points.
     *
     * @return the image for the report printer
     */
    public Image getReportImage() {
        // Each coordinate uses its own unit, so x in millimetres and width in another unit both
        // end up in points. With no file set, new File(null) throws NullPointerException.
        return new Image(new File(getImageFile()),
            getXUnit().toPoints(getX()), getYUnit().toPoints(getY()),
            getWidthUnit().toPoints(getWidth()), getHeightUnit().toPoints(getHeight()),
            getFirstPageOnly());
    }

    @Override
    public String toString() {
        String file = getImageFile();
        // Shows only the file's name without its directories, or the id when no file is set.
        return file != null ? new File(file).getName() : id;
    }

}
