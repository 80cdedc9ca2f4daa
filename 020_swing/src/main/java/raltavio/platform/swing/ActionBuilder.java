package raltavio.platform.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

import raltavio.platform.ui.UIResources;

/**
 * Builds actions whose name, tooltip, mnemonic and accelerator come from
 * UI resources: key, key.tooltip, key.mnemonic (KeyEvent VK_ suffix) and
 * key.accelerator (KeyStroke text).
 */
public class ActionBuilder {
	protected final UIResources uiResources;
	protected final Object forObject;

	/**
	 * @param uiResources Resources of the action texts
	 * @param forObject The object whose actions are built
	 */
	public ActionBuilder(UIResources uiResources, Object forObject) {
		this.uiResources = uiResources;
		this.forObject = forObject;
	}

	public Action bind(Object key, Runnable runnable) {
		return bind(key, new RunnableActionListener(runnable));
	}

	public Action bind(Object key, final ActionListener listener) {
		// Any key object works; its string form is the resource key and, when no text exists for
		// it, also the shown name.
		String name = String.valueOf(key);
		Action a = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				listener.actionPerformed(e);
			}
		};
		String text = uiResources.getString(name);
		a.putValue(Action.NAME, text != null ? text : name);
		a.putValue(Action.SHORT_DESCRIPTION,
				uiResources.getString(name + ".tooltip"));
		String mnemonic = uiResources.getString(name + ".mnemonic");
		if (mnemonic != null) {
			try {
				// The resource names a KeyEvent constant without its VK_ prefix, so "S" gives
				// VK_S; an unknown name leaves the action without a mnemonic.
				a.putValue(Action.MNEMONIC_KEY, KeyEvent.class
						.getField("VK_" + mnemonic).getInt(null));
			} catch (ReflectiveOperationException ex) {
				// no mnemonic
			}
		}
		String accelerator = uiResources.getString(name + ".accelerator");
		if (accelerator != null) {
			// KeyStroke text such as "control S"; a malformed text gives null, which leaves the
			// action without an accelerator.
			a.putValue(Action.ACCELERATOR_KEY,
					KeyStroke.getKeyStroke(accelerator));
		}
		return a;
	}
}
