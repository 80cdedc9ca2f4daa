/*
 * Starts the GUI. main routes any failure from start to the log and an error dialog. start picks a
 * per-user data directory: APPDATA/Raltavio on Windows when that variable is set, otherwise
 * ~/.raltavio. It sets the module directory beside raltavio-gui.jar if that jar is on the class
 * path, applies the arguments, and calls execute last.
 */
package raltavio.gui;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class Launcher {
	public static void main(String[] args)
	throws Exception {
		try {
			start(args);
		} catch (Throwable e) {
			Logger.getLogger(Launcher.class.getName()).log(Level.SEVERE,"startup failed",e);
			JOptionPane.showMessageDialog(null,"Raltavio startup failed: "+e.toString(),
				"Raltavio",JOptionPane.ERROR_MESSAGE);
		}
	}

	public static void start(String[] args)
	throws Exception {
		RaltavioGUI gui = new RaltavioGUI();

		// Determine operating system specific directories for storing data
		String osType = System.getProperty("os.name").toUpperCase();
		File userDir = null;
		if (osType.contains("WINDOWS")) {
			String ev = System.getenv("APPDATA");
			if (ev != null) userDir = new File(ev,"Raltavio");
		}
		if (userDir == null) userDir = new File(System.getProperty("user.home"),".raltavio");

		// Assume modules live in "modules" folder next to raltavio-gui.jar
		File moduleDir = null;
		for (String cpe : System.getProperty("java.class.path").split(File.pathSeparator)) {
			File clsPathFile = new File(cpe);
			// If no entry matches, setModuleDir is never called.
			if (clsPathFile.getName().equalsIgnoreCase("raltavio-gui.jar")) {
				gui.setModuleDir(new File(clsPathFile.getParentFile(),"modules"));
				break;
			}
		}

		// Parse command line args
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-debug")) {
				gui.setDebug(true);
			} else if (i+1 == args.length) {
				gui.setCompetitionFile(args[i]);
			} else {
				Logger.getLogger(Launcher.class.getName()).warning(args[i]+": unrecognized option");
			}
		}

		gui.setUserDir(userDir);
		gui.execute();
	}
}
