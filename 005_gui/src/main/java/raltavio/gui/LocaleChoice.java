package raltavio.gui;

import java.util.Locale;

/* Class representing a single language choice */
public class LocaleChoice {
	final Locale locale;

	LocaleChoice(Locale locale) {
		this.locale = locale;
	}

	@Override
	public String toString() {
		/* Display the language both in itself and in the default locale's language */
		String native_str = locale.getDisplayLanguage(locale);
		// This name is in the default locale's language. For example, German under an English
		// default shows "German (Deutsch)".
		String english_str = locale.getDisplayLanguage();
		// When both names match, the name is shown only once.
		if (native_str.equals(english_str)) {
			return native_str;
		} else {
			return english_str+" ("+native_str+')';
		}
	}
}
