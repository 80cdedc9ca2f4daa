/*
 * Formats person names from four flags and an optional maximum length, where 0 or less means no
 * limit. The flags pack into a four-bit code through valueOf and getCode. formatName orders,
 * capitalizes and shortens names, falling back to the last name alone when the limit cannot be
 * met; formatLastName and fits apply the same limit to single strings.
 */
package raltavio.raltavio;

public class NameFormat {

	/**
	 * Bits: 1 last name first, 2 capitals, 4 comma, 8 short first name; code 5 means last name
	 * first with a comma. maxLength is not encoded and stays 0.
	 */
	public static NameFormat valueOf(int code) {
		NameFormat nf = new NameFormat();
		nf.lastNameFirst = (code & 1) != 0;
		nf.capitalLastName = (code & 2) != 0;
		nf.separateWithComma = (code & 4) != 0;
		nf.shortFirstName = (code & 8) != 0;
		return nf;
	}

	private boolean lastNameFirst;
	private boolean capitalLastName;
	private boolean separateWithComma;
	private boolean shortFirstName;
	private int maxLength;

	public NameFormat() {
	}
	
	public NameFormat(NameFormat other) {
		this(other, other.maxLength);
	}
	
	public NameFormat(NameFormat other, int maxLength) {
		this.lastNameFirst = other.lastNameFirst;
		this.capitalLastName = other.capitalLastName;
		this.separateWithComma = other.separateWithComma;
		this.shortFirstName = other.shortFirstName;
		this.maxLength = maxLength;
	}
	
	@Override
	public String toString() {
		return "[lastNameFirst=" + lastNameFirst + ", capitalLastName="
				+ capitalLastName + ", separateWithComma=" + separateWithComma
				+ ", shortFirstName=" + shortFirstName + "]";
	}

	public int getCode() {
		return (lastNameFirst ? 1:0) | ((capitalLastName ? 1:0) << 1)
				| ((separateWithComma ? 1:0) << 2)
				| ((shortFirstName ? 1:0) << 3);
	}
	
	public NameFormat limitLength(int maxLength) {
		return new NameFormat(this, maxLength);
	}

	@Override
	public int hashCode() {
		// A constant hash stays consistent with equals, which compares all five fields, though
		// every instance lands in the same hash bucket.
		return 1;
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof NameFormat) {
			NameFormat that = (NameFormat) other;
			if ((this.lastNameFirst == that.lastNameFirst)
					&& (this.capitalLastName == that.capitalLastName)
					&& (this.separateWithComma == that.separateWithComma)
							&& (this.shortFirstName == that.shortFirstName)
							&& (this.maxLength == that.maxLength)) {
				return true;
			}
		}
		return false;
	}

	public boolean getLastNameFirst() {
		return lastNameFirst;
	}

	public void setLastNameFirst(boolean lastNameFirst) {
		this.lastNameFirst = lastNameFirst;
	}

	public boolean getCapitalLastName() {
		return capitalLastName;
	}

	public void setCapitalLastName(boolean capitalLastName) {
		this.capitalLastName = capitalLastName;
	}

	public boolean getSeparateWithComma() {
		return separateWithComma;
	}

	public void setSeparateWithComma(boolean separateWithComma) {
		this.separateWithComma = separateWithComma;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public boolean getShortFirstName() {
		return shortFirstName;
	}

	public void setShortFirstName(boolean shortFirstName) {
		this.shortFirstName = shortFirstName;
	}
	
	/**
	 * Builds initials: the first character plus one per dash- or space-separated part, keeping
	 * dashes. Example: "Anna-Maria Lisa" gives "A." then "A.-M." then "A.-M.L.".
	 */
	private String shortenFirstName(String firstName) {
		if (firstName.length() == 0) {
			return firstName;
		}
		String rv = firstName.charAt(0) + ".";
		while (firstName.length() > 0) {
			int dashIdx = firstName.indexOf('-');
			int spIdx = firstName.indexOf(' ');
			// nearest separator that is present
			int sepIdx = (dashIdx != -1 && (spIdx == -1 || dashIdx < spIdx))
					? dashIdx : spIdx;
			if (sepIdx == -1) {
				break;
			}
			firstName = firstName.substring(sepIdx+1);
			// A trailing separator ends the loop with no initial added.
			if (firstName.length() == 0) {
				break;
			}
			// sepIdx 0 means two separators in a row; the part is skipped without an initial.
			if (sepIdx == 0) {
				continue;
			}
			if (sepIdx == dashIdx) {
				rv += "-";
			}
			rv += firstName.charAt(0) + ".";
		}
		return rv;
	}
	
	public String formatLastName(String lastName) {
		if (lastName == null) {
			return null;
		}
		if (maxLength > 0) {
			if (lastName.length() > maxLength) {
				// Keeps maxLength-1 characters plus a dot, so limit 5 turns "Johnson" into
				// "John."; here truncation comes before uppercasing, while formatName uppercases
				// first.
				lastName = lastName.substring(0, maxLength-1) + ".";
			}
		}
		if (capitalLastName) {
			return lastName.toUpperCase();
		} else {
			return lastName;
		}
	}

	public String formatName(String firstName, String lastName) {
		if ((lastName != null) && capitalLastName) {
			lastName = lastName.toUpperCase();
		}
		if (shortFirstName && (firstName != null)) {
			firstName = shortenFirstName(firstName);
		}
		if ((lastName != null) && (firstName != null)) {
			if (maxLength > 0) {
				int lnl = lastName.length();
				// A last name that fills the limit on its own is returned alone, cut with a dot if
				// longer.
				if (lnl >= maxLength) {
					if (lnl == maxLength) {
						return lastName;
					} else {
						return lastName.substring(0, maxLength-1) + ".";
					}
				}
				int fnl = firstName.length();
				// Counts one space, plus one for the comma when it is used. Example: limit 12 with
				// "Johanna" and "Smith" gives 13, so the first name becomes "J." and 8 fits,
				// giving "J. Smith".
				int len = fnl + lnl + 1;
				if (lastNameFirst && separateWithComma) {
					len += 1;
				}
				if (len > maxLength) {
					if (!shortFirstName) {
						len -= fnl;
						firstName = shortenFirstName(firstName);
						len += firstName.length();
					}
					if (len > maxLength) {
						// Even with initials the name is too long, so the last name is returned
						// alone.
						return lastName;
					}
				}
			}
			if (lastNameFirst) {
				if (separateWithComma) {
					return lastName + ", " + firstName;
				} else {
					return lastName + " " + firstName;
				}
			} else {
				return firstName + " " + lastName;
			}
		} else {
			// With only one name present, that name is returned, cut to the limit with a dot.
			String n = (lastName != null) ? lastName : firstName;
			if (n == null) {
				return null;
			} else {
				if ((maxLength > 0) && (n.length() > maxLength)) {
					return n.substring(0, maxLength-1) + ".";
				} else {
					return n;
				}
			}
		}
	}

	public boolean fits(String string) {
		// A null string always fits.
		if (string == null) {
			return true;
		}
		if (maxLength > 0) {
			return (maxLength >= string.length());
		} else {
			return true;
		}
	}

	public boolean fits(int length) {
		return (maxLength > 0) ? (maxLength >= length) : true;
	}

}
