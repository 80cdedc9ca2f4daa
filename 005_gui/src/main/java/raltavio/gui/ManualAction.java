/*
 * Opens the English HTML manual in the platform's default browser.
 */
package raltavio.gui;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

public class ManualAction extends AbstractAction
{
public static final ManualAction INSTANCE = new ManualAction();

protected void actionPerformed()
	{
	try {
		// Relative path, resolved against the process working directory.
		Desktop.getDesktop().browse(
			new File("doc/manual/manual_en.html").toURI());
		}
	catch (IOException ex) {
		throw new RuntimeException(ex);
		}
	}
}
