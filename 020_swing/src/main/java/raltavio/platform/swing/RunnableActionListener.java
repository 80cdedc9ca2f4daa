package raltavio.platform.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener that runs a Runnable.
 */
public class RunnableActionListener implements ActionListener {
	private final Runnable impl;

	public RunnableActionListener(Runnable impl) {
		this.impl = impl;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The event is not passed on; the Runnable runs on the thread that fired the action.
		impl.run();
	}

	/**
	 * @return The Runnable that does the action
	 */
	public Object getImpl() {
		return impl;
	}
}
