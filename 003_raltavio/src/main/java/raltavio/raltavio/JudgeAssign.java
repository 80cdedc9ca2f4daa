/*
 * Identifies an official's seat as a panel plus a position: the SPECIAL panel holds referee,
 * assistant and secretary, panels A and B hold numbered judges and a reserve. It builds a table of
 * every seat, defines value equality and hashing, and renders localized labels.
 */
package raltavio.raltavio;

import java.io.Serializable;
import java.util.Locale;
import java.util.ResourceBundle;

public class JudgeAssign implements Serializable {
    
	public static enum Panel {
		/**
		 * These codes are used by valueOf(int) and hashCode; any other code makes valueOf throw
		 * IllegalArgumentException.
		 */
		A(0), B(1), SPECIAL(255);
		public final int value;
		Panel(int value) {
			this.value = value;
		}
		public static Panel valueOf(int value) {
			if (value == 0) {
				return A;
			} else if (value == 1) {
				return B;
			} else if (value == 255) {
				return SPECIAL;
			} else {
				throw new IllegalArgumentException(Integer.toString(value));
			}
		}
	}
	
	public static final int POS_REFEREE = 0;
	public static final int POS_ASSISTANT = 1;
	public static final int POS_SECRETARY = 2;
	
	/**
	 * isJudge excludes this position, and toString labels it as reserve.
	 */
	public static final int POS_RESERVE = 90;

	public static final JudgeAssign REFEREE = new JudgeAssign(
			Panel.SPECIAL, POS_REFEREE);
	public static final JudgeAssign ASSISTANT = new JudgeAssign(
			Panel.SPECIAL, POS_ASSISTANT);
	public static final JudgeAssign SECRETARY = new JudgeAssign(
			Panel.SPECIAL, POS_SECRETARY);
	
	/**
	 * Order: referee, assistant, secretary, A judges, A reserve, B judges, B reserve; with a
	 * maximum of 7 judges that is 3 + 14 + 2 = 19 entries.
	 */
	public static final JudgeAssign[] ALL_ASSIGNS = new JudgeAssign[
			3 + 2*EventType.getMaxJudgesAll() + 2];
	static {
		// These are new instances, equal to REFEREE, ASSISTANT and SECRETARY only through equals.
		ALL_ASSIGNS[0] = new JudgeAssign(Panel.SPECIAL, POS_REFEREE);
		ALL_ASSIGNS[1] = new JudgeAssign(Panel.SPECIAL, POS_ASSISTANT);
		ALL_ASSIGNS[2] = new JudgeAssign(Panel.SPECIAL, POS_SECRETARY);
		int i=3;
		for (int j=0; j<EventType.getMaxJudgesAll(); j++) {
			ALL_ASSIGNS[i++] = new JudgeAssign(Panel.A, j);
		}
		ALL_ASSIGNS[i++] = new JudgeAssign(Panel.A, POS_RESERVE);
		for (int j=0; j<EventType.getMaxJudgesAll(); j++) {
			ALL_ASSIGNS[i++] = new JudgeAssign(Panel.B, j);
		}
		ALL_ASSIGNS[i++] = new JudgeAssign(Panel.B, POS_RESERVE);
	}

	public final Panel panel;
	public final int pos;
	
	public JudgeAssign(int panel, int pos) {
		this.panel = Panel.valueOf(panel);
		this.pos = pos;
	}
	
	public JudgeAssign(Panel panel, int pos) {
		this.panel = panel;
		this.pos = pos;
	}
	
	@Override
	public int hashCode() {
		// pos goes above two low bits holding the panel value, e.g. A pos 3 gives 12 and B pos 3
		// gives 13; SPECIAL's 255 covers the low eight bits, so positions 0 to 2 all hash to 255
		// and only equals separates them.
		return (pos << 2) | panel.value;
	}
	
	@Override
	public boolean equals(Object other) {
		if (other instanceof JudgeAssign) {
			JudgeAssign ja = (JudgeAssign) other;
			return (panel == ja.panel) && (pos == ja.pos);
		} else {
			return false;
		}
	}
	
	/**
	 * Only A and B positions other than the reserve count as judges.
	 */
	public boolean isJudge() {
		if ((panel != Panel.A) && (panel != Panel.B)) {
			return false;
		}
		if (pos == POS_RESERVE) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return toString(Locale.getDefault());
	}
	
	public String toString(Locale locale) {
		ResourceBundle strings = Raltavio.getStrings(locale);
		if (panel == Panel.SPECIAL) {
			if (pos == POS_REFEREE) {
				return strings.getString("assign.referee");
			} else if (pos == POS_ASSISTANT) {
				return strings.getString("assign.referee2");
			} else if (pos == POS_SECRETARY) {
				return strings.getString("assign.secretary");
			} else {
				// Unknown special positions render as "?".
				return "?";
			}
		}
		
		String str;
		
		if (panel == Panel.A) {
			str = strings.getString("assign.panel.a");
		} else {
			str = strings.getString("assign.panel.b");
		}

		str += ", ";
		
		if (isJudge()) {
			String fmt = strings.getString("assign.judge");
			// Positions are zero-based, so pos 0 shows as judge 1; the resource format must accept
			// one integer.
			str += String.format(fmt, pos+1);
		} else if (pos == POS_RESERVE) {
			str += strings.getString("assign.reserve");
		} else {
			str += "?";
		}
		
		return str;
	}

}
