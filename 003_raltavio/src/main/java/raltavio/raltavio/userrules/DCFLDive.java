/*
 * Holds one dive of a diver's list as plain public fields for the DCFL rule interpreter, with a
 * nested Details record of the parsed dive parts and a second set of fields for the partner's dive
 * in synchronised events.
 */
package raltavio.raltavio.userrules;

import raltavio.util.dcfl.bind.DCFLObject;

public class DCFLDive implements DCFLObject {
	public static class Details implements DCFLObject {
		public int direction;
		public String position;
		public int somersaults;
		public int twists;
		public boolean armstand;
		public boolean flying;
		public boolean head;
		public int group;
		public int dd;
	}
	public int index;
	public String dive;
	public int height;
	public int dd;
	public Details details;
	public boolean syncro;
	public String dive2;
	public int height2;
	public Details details2;
	public int diver1Age;
	public int diver2Age;
	public String diver1Gender;
	public String diver2Gender;
	public int diver;
	public int diver1;
	public int diver2;
	/**
	 * Hashes on dive alone, which agrees with equals because equal objects always share that
	 * string; both methods need dive to be non-null, and equals ignores the diver, age, gender and
	 * index fields.
	 */
	public int hashCode() {
		return dive.hashCode();
	}
	public boolean equals(Object obj) {
		if (obj instanceof DCFLDive) {
			DCFLDive d = (DCFLDive) obj;
			if (!dive.equals(d.dive)) return false;
			if (height != d.height) return false;
			if (height2 != d.height2) return false;
			if (dive2 == null) return d.dive2 == null;
			return dive2.equals(d.dive2);
		}
		return false;
	}
}
