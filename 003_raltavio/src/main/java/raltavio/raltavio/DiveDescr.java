/*
 * Holds one dive as direction, position, somersault and twist counts plus armstand and flying
 * flags, filled either by parsing a dive code string or by copying a DiveNumber. The fields go
 * back out as the code string via toString, as localized words via toLongString, or as a
 * DiveNumber via toDiveNumber. type decides which of these work: DIVE_STATE_STANDARD allows all
 * three, DIVE_STATE_ERROR none, and any other value only the DiveNumber conversion.
 */
package raltavio.raltavio;

import raltavio.competition.DiveNumber;

import java.util.Locale;
import java.util.ResourceBundle;

public class DiveDescr {
	
	public static final int DIVE_STATE_STANDARD = 0;
	public static final int DIVE_STATE_ERROR = 255;
	
	/**
	 * 0 for a parsed or standard dive, 255 when parsing failed or no DiveNumber was given, and 1
	 * for ruleset-specific data copied from a DiveNumber.
	 */
	public int type;
	
	public int direction;
	public int position;
	public int somersaults;
	public int twists;
	public boolean armstand;
	public boolean flying;
	public DiveHeight height;
	
	public DiveDescr() {
		
	}
	
	/**
	 * Returns char 0 past the end, so a truncated code fails the next range check instead of
	 * throwing.
	 */
	private static char getChar(String str, int idx) {
		if (str.length() <= idx)
			return 0;
		return str.charAt(idx);
	}
	
	private boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}
	
	public DiveDescr(String repr, boolean throwException) {
		char c;
		int idx = 0;
		boolean twisted = false;
		// Starts as the error state so every early return below leaves the object invalid, keeping
		// whatever fields were already set.
		type = DIVE_STATE_ERROR;
		// Armstand
		c = getChar(repr, idx++);
		if (c < '1' || c > '6') {
			if (throwException)
				throw new IllegalArgumentException(repr);
			return;
		}
		// A leading 6 marks an armstand and a leading 5 a twist group; an armstand code of five or
		// more characters also carries a twist digit, and armstand direction 0 is stored as 1.
		if (c == '6') {
			armstand = true;
			if (repr.length() >= 5)
				twisted = true;
			c = getChar(repr, idx++);
			// Free Armstand
			if (c == '0')
				c = '1';
		} else if (c == '5') {
			twisted = true;
			c = getChar(repr, idx++);
		}
		// Direction
		if (c < '1' || c > '4') {
			if (throwException)
				throw new IllegalArgumentException(repr);
			return;
		}
		direction = c - '0';
		// Flying
		if (!armstand && !twisted) {
			c = getChar(repr, idx++);
			if (c == '1') {
				flying = true;
			} else if (c != '0') {
				if (throwException)
					throw new IllegalArgumentException(repr);
				return;
			}
		}
		// Somersaults
		c = getChar(repr, idx++);
		if (c < '0' || c > '9') {
			if (throwException)
				throw new IllegalArgumentException(repr);
			return;
		}
		somersaults = c - '0';
		c = getChar(repr, idx++);
		// A second somersault digit is taken when the next char is a digit, but in a twisted code
		// only if it is six characters long; for example "1011B" gives 11 somersaults, while in
		// the five-character "5231D" the 1 becomes the twist count.
		if (isDigit(c) && (!twisted || repr.length() == 6)) {
			somersaults *= 10;
			somersaults += c - '0';
			if (somersaults > 19) {
				if (throwException)
					throw new IllegalArgumentException(repr);
				return;
			}
			c = getChar(repr, idx++);
		}
		// Twists
		if (twisted) {
			if (c < '1' || c > '9') {
				if (throwException)
					throw new IllegalArgumentException(repr);
				return;
			}
			twists = c - '0';
			c = getChar(repr, idx++);
		} else if (armstand && c >= '1' && c <= '9') {
			twists = c - '0';
			c = getChar(repr, idx++);
		}
		// Position
		DivePosition pos = DivePosition.valueOf(c);
		if (pos == null) {
			if (throwException)
				throw new IllegalArgumentException(repr);
			return;
		}
		position = pos.getValue();
		// End
		if (idx != repr.length()) {
			if (throwException)
				throw new IllegalArgumentException(repr);
			return;
		}
		// Done
		type = DIVE_STATE_STANDARD;
	}
	
	public DiveDescr(String repr) {
		this(repr, false);
	}
	
	public DiveDescr(DiveNumber dn) {
		if (dn == null) {
			type = DIVE_STATE_ERROR;
		} else {
			if (dn.isStandard()) {
				type = DIVE_STATE_STANDARD;
				direction = dn.getDirection().digit;
				position = dn.getPosition().letter - 'A' + 1;
				somersaults = dn.getSomersaults();
				twists = dn.getTwists();
			} else {
				type = 1;
				direction = dn.getRulesetSpecificData1();
				position = dn.getRulesetSpecificData2();
				somersaults = dn.getRulesetSpecificData3();
				twists = dn.getRulesetSpecificData4();
			}
			armstand = dn.isArmstand();
			flying = dn.isFlying();
		}
	}
	
	public boolean isStandard() {
		// Also true for the error state, so callers check isInvalid first, as toString and
		// toLongString do.
		return type == 0 || type == DIVE_STATE_ERROR;
	}
	
	public boolean isInvalid() {
		return type == DIVE_STATE_ERROR;
	}
	
	public boolean isTwisted() {
		return twists > 0;
	}
	
	@Override
	public String toString() {
		if (isInvalid())
			return null;
		if (!isStandard())
			return null;
		// Four chars cover the prefix or flying digit, the direction, the somersaults and the
		// position, plus one for a twist digit and one for a two-digit somersault count; armstand
		// direction 2 with 4 somersaults and 3 twists gives "6243" followed by the position
		// symbol.
		char[] chars = new char[4 + (isTwisted() ? 1 : 0) +
				(somersaults > 9 ? 1 : 0)];
		int idx = 0;
		if (armstand)
			chars[idx++] = '6';
		else if (isTwisted())
			chars[idx++] = '5';
		chars[idx++] = (char)('0' + direction);
		if (!armstand && !isTwisted()) {
			if (flying)
				chars[idx++] = '1';
			else
				chars[idx++] = '0';
		}
		if (somersaults > 9) {
			chars[idx++] = (char)('0' + somersaults / 10);
			chars[idx++] = (char)('0' + somersaults % 10);
		} else {
			chars[idx++] = (char)('0' + somersaults);
		}
		if (isTwisted())
			chars[idx++] = (char)('0' + twists);
		// An unknown position number prints '?' instead of failing.
		DivePosition pos = DivePosition.valueOf(position);
		if (pos == null) {
			chars[idx] = '?';
		} else {
			chars[idx] = pos.getSymbol();
		}
		return new String(chars);
	}
	
	/**
	 * Each word after the first gets a leading space and a lower-case first letter, so a
	 * capitalized bundle string reads correctly in the middle of the phrase.
	 */
	private void addToBuf(StringBuilder buf, String str) {
		if (buf.length() > 0) {
			buf.append(' ');
			str = Character.toLowerCase(str.charAt(0)) + str.substring(1);
		}
		buf.append(str);
	}
	
	private String getDirString(ResourceBundle strings) {
		switch (direction) {
		case 1:
			return strings.getString("dive.forward");
		case 2:
			return strings.getString("dive.backward");
		case 3:
			return strings.getString("dive.reverse");
		case 4:
			return strings.getString("dive.inward");
		default:
			return "?";
		}
	}
	
	private String getPosString(ResourceBundle strings) {
		switch (position) {
		case 1:
			return strings.getString("dive.straight");
		case 2:
			return strings.getString("dive.pike");
		case 3:
			return strings.getString("dive.tuck");
		case 4:
			return strings.getString("dive.free");
		case 5:
			return strings.getString("dive.threepos");
		default:
			return "?";
		}
	}
	
	private String getSomString(ResourceBundle strings) {
		if (somersaults < 0 || somersaults > 19)
			return "?";
		else
			return strings.getString("dive.somersaults." + somersaults);
	}
	
	private String getTwsString(ResourceBundle strings) {
		if (twists < 1 || twists > 9)
			return "?";
		else
			return strings.getString("dive.twists." + twists);
	}
	
	public String toLongString(Locale locale) {
		if (isInvalid())
			return null;
		if (!isStandard())
			return null;
		ResourceBundle strings = Raltavio.getStrings(locale);
		StringBuilder buf = new StringBuilder();
		if (flying)
			buf.append(strings.getString("dive.flying"));
		else if (armstand) {
			buf.append(strings.getString("dive.armstand"));
			// A forward armstand with no somersaults is described only by the armstand words and
			// the fall text, without twists or position.
			if (somersaults == 0 &&
					direction == DiveDirection.FORWARDS.getValue()) {
				buf.append(' ');
				buf.append(strings.getString("dive.armstand.fall"));
				return buf.toString();
			}
		}
		// Direction 3 with one or two somersaults uses a single special phrase in place of the
		// direction and somersault words.
		if (direction == DiveDirection.OUTWARDS.getValue() && somersaults == 1)
			addToBuf(buf, strings.getString("dive.special.reverse_dive"));
		else if (direction == DiveDirection.OUTWARDS.getValue() &&
				somersaults == 2) {
			addToBuf(buf,
					strings.getString("dive.special.reverse_somersault"));
		} else {
			addToBuf(buf, getDirString(strings));
			if (armstand && somersaults == 1)
				addToBuf(buf, strings.getString("dive.armstand.dive"));
			else
				addToBuf(buf, getSomString(strings));
		}
		if (twists > 0)
			addToBuf(buf, getTwsString(strings));
		addToBuf(buf, getPosString(strings));
		return buf.toString();
	}
	
	public DiveNumber toDiveNumber() {
		if (type == DIVE_STATE_ERROR)
			return null;
		DiveNumber dn = new DiveNumber();
		if (type == DIVE_STATE_STANDARD) {
			// Position number 1 maps to the letter 'A', 2 to 'B' and so on, which is the inverse
			// of the DiveNumber constructor.
			dn.setStandard(
					DiveNumber.Direction.valueOf(direction),
					DiveNumber.Position.valueOf((char)(position + 'A' - 1)),
					somersaults,
					twists);
		} else {
			dn.setRulesetSpecific(direction, position, somersaults, twists);
		}
		dn.setArmstand(armstand);
		dn.setFlying(flying);
		return dn;
	}
	
}
