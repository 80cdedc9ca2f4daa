package raltavio.competition;

/** A synchronised dive: the second diver's dive and the synchronisation limits. */
public interface SyncroDive extends Dive {
	/**
	 * The second diver's dive; the first is the inherited getDive.
	 */
	DiveNumber getDive2();
	Height getHeight2();
	Award getMaxAward2();
	Award getPenalty2();
	Award getSyncroMaxAward();
	Award getSyncroPenalty();
}
