/*
 * Text field for a ResultNum value. It rejects any typed character that is not a digit, '.' or
 * ','. Enter moves focus on, and on a lasting loss of focus the text is checked: empty text
 * becomes "0", unparsable text pulls focus back with a beep. The action listener fires only if
 * keys were typed since the field gained focus.
 */
package raltavio.gui;

import raltavio.raltavio.ResultNum;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;
import javax.swing.UIManager;

public class NumberField extends JTextField {


    private boolean changed;


    public NumberField(String name, int value, ActionListener listener) {
	super(ResultNum.toString(value));
	setName(name);
	setColumns(8);
	if(listener != null)
	    addActionListener(listener);
	setAlignmentX(LEFT_ALIGNMENT);
	// Caps the size at the preferred size, so layouts do not stretch the field.
	setMaximumSize(new Dimension(getPreferredSize().width,
	  getPreferredSize().height));
	addKeyListener(new KeyListener());
	addFocusListener(new FocusListener());
    }

    @Override
    public void setEditable(boolean editable) {
	super.setEditable(editable);
	if(!editable) {
	    // A read-only field takes the root pane background colour; making it editable again clears
	    // the colour back to the default.
	    Color c = UIManager.getColor("RootPane.background");
	    if(c != null)
		setBackground(new Color(c.getRGB()));
	} else {
	    setBackground(null);
	}
    }

    /**
     * Returns 0 when the text does not parse, as well as for a real zero.
     */
    public int getValue() {
	String text = getText();
	try {
	    return ResultNum.valueOf(text);
	} catch(IllegalArgumentException ex) {
	    return 0;
	}
    }


    private class KeyListener implements java.awt.event.KeyListener {

	public KeyListener() {
	}

	public void keyPressed(KeyEvent ke) {
	    switch(ke.getKeyCode()) {
	      case KeyEvent.VK_ENTER:
		// Enter is consumed and only moves focus, so the action fires from focusLost rather than
		// from the key.
		ke.consume();
		transferFocus();
		break;
	      default:
		break;
	    }
	}

	public void keyReleased(KeyEvent ke) { }

	public void keyTyped(KeyEvent ke) {
	    char c = ke.getKeyChar();
	    if((c < '0' || c > '9') && c != '.' && c != ',') {
		ke.consume();
		Toolkit.getDefaultToolkit().beep();
            }
	    // Set for every typed key, rejected ones included; focusLost uses it to decide whether to
	    // fire the action.
	    changed = true;
	}
    }

    private class FocusListener implements java.awt.event.FocusListener {

	public FocusListener() {
	}

	public void focusGained(FocusEvent fe) {
	    changed = false;
	}

	public void focusLost(FocusEvent fe) {
	    // Temporary losses, such as a switch to another window, skip the check and keep the
	    // changed flag.
	    if(fe.isTemporary())
		return;
	    String text = getText();
	    if(text.length() == 0) {
		setText("0");
	    } else {
		try {
		    ResultNum.valueOf(text);
		} catch(IllegalArgumentException ex) {
		    requestFocus();
		    Toolkit.getDefaultToolkit().beep();
		    return;
		}
	    }
	    if(changed)
		fireActionPerformed();
	}
    }

}
