package raltavio.gui;

import raltavio.raltavio.AssignedJudge;
import raltavio.raltavio.JudgeAssign;
import raltavio.raltavio.data.Event;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class for transferring judge information between classes (dialogs).
 */
public class JudgesTransferable
implements Transferable,Serializable {
	// Flavor for data exchange
	static final DataFlavor FLAVOR = new DataFlavor(JudgesTransferable.class,"Judges");
	// Event information
	private final boolean syncro;
	/**
	 * These values are copied when the object is built; later changes to the event are not seen.
	 */
	private final int panelSelect;
	private final int syncroJudges;
	private final int techJudges;
	// Judge information as judge pk's
	private final Map<JudgeAssign,Integer> judges;

	/**
	 * Constructor.
	 * @param judges The judges assigned to the event (copied from the event data)
	 */
	public JudgesTransferable(Event event,List<AssignedJudge> judges) {
		this.syncro = event.isSyncro();
		this.panelSelect = event.getPanelSelect();
		this.syncroJudges = event.getSyncroJudges();
		this.techJudges = event.getTechJudges();
		this.judges = new HashMap<JudgeAssign,Integer>();
		// Only each judge's pk is kept, so the receiver has to look judges up again. Two judges
		// with the same assignment leave just the last one.
		for (AssignedJudge j : judges) this.judges.put(j.assignment,j.judge.getPk());
	}

	// Transferable methods

	/**
	 * Return the supported flavor(s).
	 * @return Array of supported data flavors
	 */
	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] {FLAVOR};
	}

	/**
	 * Check if the given data flavor is supported.
	 * @param f The flavor to check
	 * @return <code>true</code> if this is the supported flavor; <code>false</code> otherwise
	 */
	@Override
	public boolean isDataFlavorSupported(DataFlavor f) {
		// Only FLAVOR is accepted, by DataFlavor equality.
		if (FLAVOR.equals(f)) return true;
		return false;
	}

	/**
	 * Get the transferred data for the given flavor.
	 * The object returned is the <code>JudgesTransferable</code> object itself.
	 * @param f The data flavor to return
	 * @return The data
	 * @throws UnsupportedFlavorException if the flavor is not supported
	 */
	@Override
	public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException {
		// The receiver gets this object and casts it to JudgesTransferable to read the getters.
		if (FLAVOR.equals(f)) return this;
		throw new UnsupportedFlavorException(f);
	}

	// Getters

	/**
	 * Return the panel's selection method.
	 */
	public int getPanelSelect() {
		return panelSelect;
	}

	/**
	 * Return the number of judges for syncro panels.
	 */
	public int getSyncroJudges() {
		return syncroJudges;
	}

	/**
	 * Return the number of technical judges to assign.
	 */
	public int getTechJudges() {
		return techJudges;
	}

	/**
	 * Return whether this is a syncro event or not.
	 */
	public boolean isSyncro() {
		return syncro;
	}

	/**
	 * Return a map with judge pk's by assignment.
	 */
	public Map<JudgeAssign,Integer> getJudges() {
		// The internal map is returned, so a caller that changes it changes this transferable.
		return judges;
	}
}
