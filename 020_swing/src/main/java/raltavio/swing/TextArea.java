package raltavio.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Text area that fires its action when it loses the focus after the user
 * changed its text.
 */
public class TextArea extends JTextArea {
	private final ActionListener listener;
	private boolean changed;
	private boolean settingText;

	/**
	 * @param name Component name, or null
	 * @param text Initial text
	 * @param rows Height in lines
	 * @param columns Width in characters
	 * @param listener Action listener, or null
	 */
	public TextArea(String name, String text, int rows, int columns,
			ActionListener listener) {
		super(text, rows, columns);
		this.listener = listener;
		setName(name);
		setAlignmentX(LEFT_ALIGNMENT);
		getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				changed = !settingText;
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				changed = !settingText;
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
			}
		});
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				if (!e.isTemporary() && changed) {
					changed = false;
					if (TextArea.this.listener != null) {
						TextArea.this.listener.actionPerformed(new ActionEvent(
								TextArea.this, ActionEvent.ACTION_PERFORMED,
								getName()));
					}
				}
			}
		});
	}

	@Override
	public void setText(String text) {
		settingText = true;
		try {
			super.setText(text);
		} finally {
			settingText = false;
		}
		changed = false;
	}

	/**
	 * Put the area in a scroll pane showing the given lines and columns.
	 *
	 * @param rows Visible lines
	 * @param columns Visible characters per line
	 * @param lineWrap Whether long lines wrap
	 */
	public JScrollPane createScrollPane(int rows, int columns, boolean lineWrap) {
		setRows(rows);
		setColumns(columns);
		setLineWrap(lineWrap);
		setWrapStyleWord(lineWrap);
		JScrollPane scrollPane = new JScrollPane(this);
		scrollPane.setAlignmentX(LEFT_ALIGNMENT);
		return scrollPane;
	}
}
