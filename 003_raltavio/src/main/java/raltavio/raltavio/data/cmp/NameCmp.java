package raltavio.raltavio.data.cmp;

import java.text.Collator;
import java.util.Locale;

/**
 * Base of the comparators that sort by names in the order of a locale.
 */
public abstract class NameCmp extends Cmp {

	private final Collator collator;

	protected NameCmp(Locale locale) {
		collator = Collator.getInstance(locale);
	}

	protected int compareNames(String a, String b) {
		// Nulls go first by Cmp's rule; the collator only ever sees two non-null names.
		if (a == null || b == null)
			return compare(a, b);
		return collator.compare(a, b);
	}
}
