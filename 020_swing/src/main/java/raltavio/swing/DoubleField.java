package raltavio.swing;

import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * Field of a decimal number; fires its action when the user changed the
 * number. A text that is no number is replaced by the last value.
 */
public class DoubleField extends TextField {
	private final NumberFormat format = NumberFormat.getInstance();
	private double value;

	/**
	 * @param name Component name, or null
	 * @param value Initial value
	 * @param listener Action listener, or null
	 */
	public DoubleField(String name, double value, ActionListener listener) {
		super(name, null, 8, 0, null);
		// No grouping, so 1234.5 shows as "1234.5" and parses back without separators.
		format.setGroupingUsed(false);
		// Values show with at most three decimals, and parsing the shown text gives the rounded
		// value.
		format.setMaximumFractionDigits(3);
		setValue(value);
		setHorizontalAlignment(RIGHT);
		addActionListener(e -> {
			String text = getText() == null ? "" : getText().trim();
			ParsePosition pos = new ParsePosition(0);
			// A period is accepted in every locale, so "1.5" parses where the separator is a
			// comma; replacing one character keeps the length for the check below.
			Number number = format.parse(text.replace('.', DecimalFormatSymbols
					.getInstance().getDecimalSeparator()), pos);
			// A partial parse such as "12x", which stops at index 2, counts as no number.
			if (number == null || pos.getIndex() != text.length()) {
				Toolkit.getDefaultToolkit().beep();
				setValue(this.value);
			} else {
				this.value = number.doubleValue();
				if (listener != null) {
					listener.actionPerformed(e);
				}
			}
		});
	}

	public double getValue() {
		return value;
	}

	/**
	 * Show a value (without firing the action).
	 */
	public void setValue(double value) {
		this.value = value;
		setText(format.format(value));
	}
}
