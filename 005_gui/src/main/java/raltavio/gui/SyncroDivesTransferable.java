/*
 * Carries synchronised-dive rows for copy and paste, either as this object itself or as
 * tab-separated text.
 */
package raltavio.gui;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.Serializable;
import java.util.Arrays;

public class SyncroDivesTransferable implements Transferable, Serializable {
	static final DataFlavor FLAVOR =
		new DataFlavor(SyncroDivesTransferable.class, "Dives");
	
	/**
	 * Flat array holding five strings per dive, in the order dive, height, second dive, second
	 * height, dd; its length is always a multiple of five.
	 */
	private String[] divedata = new String[0];

	public void addDive(String dive, String height, String dive2, String height2, String dd) {
		// Grows the array by one row of five for each call, so the order of calls is the order of
		// the rows.
		int index = divedata.length;
		divedata = Arrays.copyOf(divedata, divedata.length + 5);
		divedata[index] = dive;
		divedata[index + 1] = height;
		divedata[index + 2] = dive2;
		divedata[index + 3] = height2;
		divedata[index + 4] = dd;
	}

	/**
	 * Returns the internal array itself, not a copy.
	 */
	public String[] getDiveData() {
		return divedata;
	}

	/**
	 * @see java.awt.datatransfer.Transferable#getTransferDataFlavors()
	 */
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { FLAVOR, DataFlavor.stringFlavor };
	}

	/**
	 * @see java.awt.datatransfer.Transferable#isDataFlavorSupported(java.awt.datatransfer.DataFlavor)
	 */
	public boolean isDataFlavorSupported(DataFlavor f) {
		if (FLAVOR.equals(f)) { return true; }
		if (DataFlavor.stringFlavor.equals(f)) { return true; }
		return false;
	}

	/**
	 * @see java.awt.datatransfer.Transferable#getTransferData(java.awt.datatransfer.DataFlavor)
	 */
	public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException {
		if (FLAVOR.equals(f)) {
			// The custom flavor hands back this object, so the receiver reads the rows through
			// getDiveData.
			return this;
		} else if (DataFlavor.stringFlavor.equals(f)) {
			StringBuilder buf = new StringBuilder();
			// Each row becomes five tab-separated fields ending in a newline, with null written as
			// an empty field; addDive("a", null, "c", "d", "e") gives "a\t\tc\td\te\n".
			for (int i = 0; i < divedata.length; i += 5) {
				if (divedata[i] != null) {
					buf.append(divedata[i]);
				}
				buf.append('\t');
				if (divedata[i + 1] != null) {
					buf.append(divedata[i + 1]);
				}
				buf.append('\t');
				if (divedata[i + 2] != null) {
					buf.append(divedata[i + 2]);
				}
				buf.append('\t');
				if (divedata[i + 3] != null) {
					buf.append(divedata[i + 3]);
				}
				buf.append('\t');
				if (divedata[i + 4] != null) {
					buf.append(divedata[i + 4]);
				}
				buf.append('\n');
			}
			return buf.toString();
		}
		throw new UnsupportedFlavorException(f);
	}
}
