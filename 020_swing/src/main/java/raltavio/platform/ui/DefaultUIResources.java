/*
 * Adapts a resource bundle to UIResources so that a missing key gives null instead of an
 * exception.
 */
package raltavio.platform.ui;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * UI resources over a resource bundle.
 */
public class DefaultUIResources implements UIResources {
	private final ResourceBundle bundle;

	public DefaultUIResources(ResourceBundle bundle) {
		this.bundle = bundle;
	}

	@Override
	public String getString(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException ex) {
			// Null lets callers fall back, as ActionBuilder does by using the key as the name.
			return null;
		}
	}
}
