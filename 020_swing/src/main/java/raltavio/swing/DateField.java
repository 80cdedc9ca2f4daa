package raltavio.swing;

import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

/**
 * Field of a date in the short format of a locale; fires its action when the
 * user changed the date. An empty text is no date; a text that is no date is
 * replaced by the last date.
 */
public class DateField extends TextField {
	private final DateFormat format;
	private Date date;

	/**
	 * @param name Component name, or null
	 * @param date Initial date, or null
	 * @param listener Action listener, or null
	 * @param fmtLocale Locale of the date format
	 */
	public DateField(String name, Date date, ActionListener listener,
			Locale fmtLocale) {
		this(name, date, listener,
				DateFormat.getDateInstance(DateFormat.SHORT, fmtLocale));
	}

	DateField(String name, Date date, ActionListener listener,
			DateFormat format) {
		super(name, null, 0, 0, null);
		this.format = format;
		// Strict parsing rejects a text like month 13 instead of rolling it over into the next
		// year.
		format.setLenient(false);
		// Room for today's formatted date plus two characters of slack.
		setColumns(format.format(new Date()).length() + 2);
		setDate(date);
		addActionListener(e -> {
			String text = getText() == null ? "" : getText().trim();
			try {
				// Stored before the listener runs, so getDate already gives the new date.
				this.date = text.isEmpty() ? null : format.parse(text);
			} catch (ParseException ex) {
				// A wrong text restores the last date, and the listener is not told.
				Toolkit.getDefaultToolkit().beep();
				setDate(this.date);
				return;
			}
			if (listener != null) {
				listener.actionPerformed(e);
			}
		});
	}

	public Date getDate() {
		return date;
	}

	/**
	 * Show a date (without firing the action).
	 */
	public void setDate(Date date) {
		this.date = date;
		setText(date != null ? format.format(date) : "");
	}
}
