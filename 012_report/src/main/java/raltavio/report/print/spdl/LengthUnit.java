/*
 * Converts lengths in points, millimetres, centimetres or inches to points at 72 per inch, from a
 * number or from text with a unit suffix.
 */
package raltavio.report.print.spdl;

/**
 * Defines sizes for physical length units
 */
public enum LengthUnit {
	POINT("pt"),
	MILLIMETER("mm"),
	CENTIMETER("cm"),
	INCH("in");

	public final String suffix;

	LengthUnit(String suffix) {
		this.suffix = suffix;
	}

	/**
	 * @param value value to convert
	 * @return value in points
	 */
	public double toPoints(double value) {
		switch (this) {
			case POINT:
				return value;
			case MILLIMETER:
				return 72 * value / 25.4;
			case CENTIMETER:
				return 72 * value / 2.54;
			case INCH:
				return 72 * value;
			default:
				throw new IllegalStateException(name());
		}
	}

	public static double toPoints(String value) {
		for (LengthUnit lu : values()) {
			if (value.endsWith(lu.suffix)) {
				// For example, "10 mm" gives "10", then 72 * 10 / 25.4 = 28.35 pt.
				final String numpart = value.substring(0, value.length() - lu.suffix.length()).trim();
				return lu.toPoints(Double.parseDouble(numpart));
			}
		}
		// Text without a known suffix is read as points, so "12.5" gives 12.5. Invalid text throws
		// NumberFormatException.
		return Double.parseDouble(value);
	}
}
