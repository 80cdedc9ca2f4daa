/*
 * Exports the current competition tab's data to an XML file the user chooses, and does nothing
 * when no tab is open or the dialog returns no file. Busy state is cleared in finally even if the
 * export throws.
 */
package raltavio.gui;

import raltavio.DCXML;

import java.io.File;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

public class ExportCompetitionXMLAction extends AbstractAction {
	public static final ExportCompetitionXMLAction INSTANCE = new ExportCompetitionXMLAction();

	@Override
	protected void actionPerformed() {
		RaltavioGUI gui = RaltavioGUI.INSTANCE;
		MainWindow mw = RaltavioGUI.getMainWindow();
		CompetitionTab tab = mw.getCurrentCompetitionTab();
		if (tab != null) {
			File f = RaltavioGUI.getFileSave("fdialog.export_comp.title",
					"last_xml_dir", "xml", "files.xml_filter", null);
			if (f != null) {
				try {
					RaltavioGUI.setBusy(true);
					RaltavioGUI.showMessage("msg.exporting");
					Document xml = DCXML.newDocument();
					tab.getCompetitionCtrl().export(xml);
					try {
						DCXML.save(xml, f.getPath(), true);
						RaltavioGUI.showMessage("msg.exported",
								tab.getCompName(), f.getPath());
					} catch (TransformerException e) {
						// On a save failure the error is shown, the target file is deleted and the
						// status message cleared.
						RaltavioGUI.showErrorDialog("export", f.getPath(), e
								.getMessage());
						f.delete();
						RaltavioGUI.clearMessage();
					}
					// The commit runs whether or not saving succeeded.
					tab.getCompetitionCtrl().commit();
				} finally {
					RaltavioGUI.setBusy(false);
				}
			}
		}
	}
}
