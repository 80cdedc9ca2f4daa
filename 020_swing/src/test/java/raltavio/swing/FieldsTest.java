/*
 * Checks two field types by driving them directly: the text field's listener is reached by calling
 * each registered focus listener's focusLost and by postActionEvent, and the int field's value is
 * set through updateValue and through the formatted text field of its spinner editor.
 */
package raltavio.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;

import org.junit.Test;

public class FieldsTest {
	/**
	 * Calls the focus listeners by hand, so no real focus owner or visible window is needed.
	 */
	private static void loseFocus(TextField field) {
		FocusEvent event = new FocusEvent(field, FocusEvent.FOCUS_LOST);
		for (FocusListener l : field.getFocusListeners()) {
			l.focusLost(event);
		}
	}

	@Test
	public void textFieldFiresOnEnterAndOnFocusLossAfterAChangeOnly() throws Exception {
		List<Object> fired = new ArrayList<>();
		TextField field = new TextField("name", "abc", 10, 5, e -> fired.add(e.getSource()));

		loseFocus(field);
		assertEquals(0, fired.size());

		// Five characters after "abc" would make eight, but only "de" is kept, to the maximum
		// length of 5 given to the constructor.
		field.getDocument().insertString(3, "defgh", null);
		assertEquals("abcde", field.getText()); // maxLength 5
		loseFocus(field);
		assertEquals(1, fired.size());
		assertEquals(field, fired.get(0));
		loseFocus(field);
		assertEquals(1, fired.size());

		// Text set by code is expected not to count as a change for a later focus loss.
		field.setText("xyz");
		loseFocus(field);
		assertEquals(1, fired.size());

		field.postActionEvent(); // what Enter does
		assertEquals(2, fired.size());
		loseFocus(field);
		assertEquals(2, fired.size());
	}

	@Test
	public void intFieldKeepsItsValueWithinMinAndMax() {
		List<Object> fired = new ArrayList<>();
		IntField field = new IntField("rounds", 0, 1, 10, 1, e -> fired.add(e.getSource()));
		assertEquals(1, field.getIntValue());
		// 50 is above the maximum, so the value becomes 10, and no event is fired.
		field.updateValue(50);
		assertEquals(10, field.getIntValue());
		assertEquals(0, fired.size());

		JFormattedTextField text = ((JSpinner.DefaultEditor) field.getEditor()).getTextField();
		// "11" is above the maximum of 10, so commitEdit must throw ParseException and leave the
		// value at 10.
		text.setText("11");
		try {
			text.commitEdit();
			fail("value above max taken");
		} catch (ParseException ex) {
			// rejected
		}
		assertEquals(10, field.getIntValue());
		text.setText("4");
		try {
			text.commitEdit();
		} catch (ParseException ex) {
			fail(ex.toString());
		}
		assertEquals(4, field.getIntValue());
		// Only the edit through the editor fired; the earlier updateValue did not.
		assertEquals(1, fired.size());
		assertEquals(field, fired.get(0));

		IntField year = new IntField("yob", 2008, 1900, 2100, 1, null);
		// The year must show as "2008", with no grouping separator.
		assertEquals("2008", ((JSpinner.DefaultEditor) year.getEditor()).getTextField().getText());
	}
}
