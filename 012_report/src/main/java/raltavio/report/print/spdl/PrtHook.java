/*
 * Callback that finishPage runs with the printer before each page ends.
 */
package raltavio.report.print.spdl;

public interface PrtHook {
	void run(DCPrinter prt) throws PrtException;
}
