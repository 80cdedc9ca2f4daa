package raltavio.platform.ui;

/**
 * UI resources that look up their keys under a prefix in other resources.
 */
public class PrefixedUIResources implements UIResources {
	private final String prefix;
	private final UIResources parent;

	/**
	 * @param prefix Key prefix without the final period
	 * @param parent Resources that hold the prefixed keys
	 */
	public PrefixedUIResources(String prefix, UIResources parent) {
		this.prefix = prefix;
		this.parent = parent;
	}

	@Override
	public String getString(String key) {
		// With prefix "file", key "open" is looked up as "file.open"; prefixes nest by chaining
		// instances.
		return parent.getString(prefix + "." + key);
	}
}
