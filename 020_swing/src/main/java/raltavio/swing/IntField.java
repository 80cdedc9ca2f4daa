package raltavio.swing;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Integer spinner that keeps its value within min..max and fires its action
 * when the user changes the value.
 */
public class IntField extends JSpinner {
	private final int min;
	private final int max;
	private boolean updating;

	/**
	 * @param name Component name, or null
	 * @param value Initial value
	 * @param min Least value
	 * @param max Greatest value
	 * @param step Step of the arrows
	 * @param listener Action listener, or null
	 */
	public IntField(String name, int value, int min, int max, int step,
			final ActionListener listener) {
		// SpinnerNumberModel rejects a value outside min..max, so it is clamped first: with min 1,
		// max 10 and value 15 it starts at 10.
		super(new SpinnerNumberModel(Math.max(min, Math.min(max, value)),
				min, max, step));
		this.min = min;
		this.max = max;
		setName(name);
		setAlignmentX(LEFT_ALIGNMENT);
		setEditor(new NumberEditor(this, "#"));
		// Change events stand in for actions; the action command is the component name, possibly
		// null.
		addChangeListener(e -> {
			if (!updating && listener != null) {
				listener.actionPerformed(new ActionEvent(this,
						ActionEvent.ACTION_PERFORMED, getName()));
			}
		});
	}

	@Override
	public Integer getValue() {
		return (Integer) super.getValue();
	}

	public int getIntValue() {
		return getValue();
	}

	/**
	 * Set the value (within min..max) without firing the action.
	 */
	public void updateValue(int value) {
		updating = true;
		try {
			// Clamped as in the constructor; updating keeps the change listener from firing the
			// action.
			setValue(Math.max(min, Math.min(max, value)));
		} finally {
			updating = false;
		}
	}

	@Override
	public Dimension getMaximumSize() {
		return isMaximumSizeSet() ? super.getMaximumSize() : getPreferredSize();
	}
}
