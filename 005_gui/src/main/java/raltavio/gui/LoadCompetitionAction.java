/*
 * Asks for a competition file through the load dialog and loads it in the main window unless none
 * is chosen.
 */
package raltavio.gui;

import java.io.File;

public class LoadCompetitionAction
extends AbstractAction {
	public static final LoadCompetitionAction INSTANCE = new LoadCompetitionAction();

	@Override
	protected void actionPerformed() {
		File f = RaltavioGUI.getFileLoad(
			"fdialog.load_comp.title",
			"last_comp_dir",
			"div",
			"files.div_filter");
		if (f != null) RaltavioGUI.getMainWindow().loadCompetition(f);
	}
}
