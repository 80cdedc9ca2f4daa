package raltavio.swing;

import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Field of a date and time in the short format of a locale.
 */
public class DateTimeField extends DateField {
	/**
	 * @param name Component name, or null
	 * @param date Initial date and time, or null
	 * @param listener Action listener, or null
	 * @param fmtLocale Locale of the format
	 */
	public DateTimeField(String name, Date date, ActionListener listener,
			Locale fmtLocale) {
		super(name, date, listener, DateFormat.getDateTimeInstance(
				DateFormat.SHORT, DateFormat.SHORT, fmtLocale));
	}

	/**
	 * Show a date and time without firing the action.
	 */
	public void updateValue(Date date) {
		// Same as setDate, which sets the text without firing the action.
		setDate(date);
	}
}
