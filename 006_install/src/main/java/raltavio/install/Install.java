/*
 * Installs the files packed in a bundled install.zip into a target directory, either through a
 * small Swing window or, without a display, directly on the calling thread. Settings come from an
 * "install" resource bundle, and an install.properties file under the user's home can supply a
 * directory remembered from an earlier install. In window mode, start() posts run() to the event
 * thread and then blocks on this object's monitor until quit is set. The OK button runs
 * doInstall() on a worker thread, which shares the installing, pauseInstall and stopInstall flags
 * with the event thread and is woken through notify(). The worker reports back with invokeLater
 * calls to fail, cancelled, registering and installed, which rebuild the action panel.
 */
package raltavio.install;

import raltavio.swing.TableLayout;
import raltavio.swing.TextField;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Implements Runnable so that run() can be handed to invokeLater to build the window. One
 * ActionListener serves the OK, Cancel and Browse buttons, and windowClosing is routed to
 * cancel().
 */
public class Install implements Runnable, ActionListener, WindowListener {
	/**
	 * Set only when installer.register is "true". It then holds one entry per product, in the form
	 * productName.dir.
	 */
	private final File regFile;
	/**
	 * Loaded in the constructor and stored again after an install, so entries that other products
	 * wrote to the same file are kept.
	 */
	private final Properties regProperties = new Properties();

	/**
	 * A null value means no directory is known yet; the window then shows a Browse button and
	 * keeps OK disabled until one is picked.
	 */
	private File installDir;

	private final ResourceBundle uiResources;
	private final ResourceBundle instResources =
			ResourceBundle.getBundle("install");

	/**
	 * First read from the bundle, then overwritten whenever setInstallDir runs.
	 */
	private boolean isUpdate;
	private boolean doRegister;
	private boolean doWindowsRegister;
	private String desktopFile;

	private JFrame frame;
	private JPanel actionPanel;
	private JButton okButton;
	private JButton cancelButton;
	private TextField dirField;
	private JButton dirButton;

	private JLabel installDisplay;

	/**
	 * Written on the event thread and read by the worker; pauseInstall and stopInstall are also
	 * changed only while holding this object's monitor.
	 */
	private volatile boolean quit;
	private volatile boolean installing;
	private volatile boolean pauseInstall;
	private volatile boolean stopInstall;
	private boolean installed;
	private boolean failed;
	private String failText;

	public Install() {
		uiResources = ResourceBundle.getBundle("raltavio/install/strings");

		// getString throws MissingResourceException for an absent key, so each optional setting is
		// guarded and keeps its default of false or null.
		try {
			isUpdate = "true".equals(
					instResources.getString("installer.update"));
		} catch (MissingResourceException ex) {
			// not an update
		}

		try {
			doRegister = "true".equals(
					instResources.getString("installer.register"));
		} catch (MissingResourceException ex) {
			// no registration
		}

		// Reads the same key as doRegister, so at most one of the two flags can be true: "true"
		// selects the properties file and "windows" selects reg.exe.
		try {
			doWindowsRegister = "windows".equals(
					instResources.getString("installer.register"));
		} catch (MissingResourceException ex) {
			// no windows registration
		}

		try {
			desktopFile = instResources.getString("installer.desktopFile");
		} catch (MissingResourceException ex) {
			// no desktop file
		}

                File regDir = new File(System.getProperty("user.home"), ".raltavio");
		if (doRegister) {
			regFile = new File(regDir, "install.properties");
		} else {
			regFile = null;
		}

		// When the file exists, its productName.dir entry preselects the directory. For example,
		// with product.name Foo and the line Foo.dir=/opt/foo, the directory becomes /opt/foo and
		// isUpdate depends on /opt/foo/raltavio.jar. If the entry is missing, setInstallDir(null)
		// clears isUpdate.
		if (doRegister && regFile != null && regFile.exists()) {
			try {
				FileInputStream regStream = null;
				try {
					regStream = new FileInputStream(regFile);
					regProperties.load(regStream);
				} finally {
					if (regStream != null) {
						regStream.close();
					}
				}
			} catch(IOException ex) {
				// A read failure is only printed, and any properties already loaded are still used
				// below.
				System.err.println(ex.toString());
			}

			setInstallDir(regProperties.getProperty(getProductName() + ".dir"));
		}		
	}
	
	/**
	 * Register Raltavio with the Windows OS
	 *
	 * @throws IOException
	 */
	private void registerForWindows(File installDir) throws IOException {
                    // Runs reg.exe from the install directory with that directory as its working
                    // directory; inheritIO sends its output to the installer's own console.
                    ProcessBuilder procBuilder = new ProcessBuilder(new File(installDir, "reg.exe").getAbsolutePath());
                    procBuilder.directory(installDir);
                    procBuilder.inheritIO();
                    
                    Process regProc = procBuilder.start();
                    try {
			// Blocks the worker until reg.exe exits. An interrupt becomes a RuntimeException,
			// which doInstall catches and reports under the "reg" key.
			regProc.waitFor();
		} catch (InterruptedException ex) {
			throw new RuntimeException("reg.exe wait interrupted");
		}
	}

	/**
	 * Set the install directory.
	 *
	 * @param installDir
	 */
	public void setInstallDir(String installDir) {
		// Update mode follows the directory's contents, not the bundle flag: it is set only when
		// raltavio.jar already exists there.
		if (installDir == null) {
			this.installDir = null;
			isUpdate = false;
		} else {
			this.installDir = new File(installDir);
			isUpdate = new File(this.installDir, "raltavio.jar").exists();
		}
	}

	/**
	 * Get the install directory.
	 *
	 * @return Installation directory
	 */
	public String getInstallDir() {
		if (installDir == null) {
			return null;
		}
		return installDir.getPath();
	}

	/**
	 * Check if the installation was successful.
	 *
	 * @return Whether installation was successful
	 */
	public boolean isInstalled() {
		return installed;
	}

	/**
	 * Get the product name.
	 *
	 * @return Product name
	 */
	public String getProductName() {
		// Throws MissingResourceException if product.name is absent; the registration paths call
		// this, so the key is required whenever registration is on.
		return instResources.getString("product.name");
	}

	/**
	 * Get the product version.
	 *
	 * @return Product version
	 */
	public String getProductVersion() {
		return instResources.getString("product.version");
	}

	/**
	 * Looks up the key in the install bundle, then in the UI strings, then among the system
	 * properties; if all three miss, the first bundle's exception is rethrown. ${name}
	 * placeholders are then expanded with the same lookup, so "Install ${product.name}" with
	 * product.name=Foo yields "Install Foo".
	 */
	private String getUIString(String key) {
		String text;
		try {
			text = instResources.getString(key);
		} catch (MissingResourceException ex) {
			try {
				text = uiResources.getString(key);
			} catch (MissingResourceException ex2) {
				text = System.getProperty(key);
				if (text == null) {
					throw ex;
				}
			}
		}

		// After a replacement the search resumes just past the start of the placeholder, so
		// placeholders inside the inserted value are expanded too. An unknown name, or a "${" with
		// no closing brace, is left as it is and skipped.
		for (int i = text.indexOf("${"); i != -1; i = text.indexOf("${", i + 1)) {
			int endi = text.indexOf("}", i);
			if (endi != -1) {
				String prop = text.substring(i + 2, endi);
				String value;
				try {
					value = getUIString(prop);
				} catch (MissingResourceException ex) {
					value = null;
				}
				if (value != null) {
					text = text.substring(0, i) + value
							+ text.substring(endi + 1);
				}
			}
		}

		return text;
	}

	/**
	 * Get the license text.
	 *
	 * @return License text
	 */
	public String getLicense() throws IOException {
		// Tries the most specific locale first. For de_DE with no variant the order is
		// /license_de_DE_.txt, /license_de_DE.txt, /license_de.txt and then /license.txt.
		Locale l = Locale.getDefault();
		InputStream lis = getClass().getResourceAsStream(
			"/license_" + l.getLanguage() + "_" + l.getCountry() +
			"_" + l.getVariant() + ".txt");
		if (lis == null) {
			lis = getClass().getResourceAsStream(
				"/license_" + l.getLanguage() + "_" + l.getCountry() +
				".txt");
			if (lis == null) {
				lis = getClass().getResourceAsStream(
					"/license_" + l.getLanguage() + ".txt");
				if (lis == null) {
					lis = getClass().getResourceAsStream("/license.txt");
				}
			}
		}
		if (lis == null) {
			return null;
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] rbuf = new byte[2048];
		for (;;) {
			int rsz = lis.read(rbuf);
			if (rsz == -1) {
				break;
			}
			if (rsz > 0) {
				buf.write(rbuf, 0, rsz);
			}
		}
		// An empty license file is treated like a missing one, so run() skips the agreement
		// dialog.
		if (buf.size() == 0) {
			return null;
		}
		return new String(buf.toByteArray(), "ISO-8859-1");
	}

	/**
	 * Posted to the event thread for each extracted entry, with text holding the entry name.
	 * doInstall reuses a single instance, so text may already hold a later name by the time run
	 * executes.
	 */
	private final class UpdateInstallProgress implements Runnable {
		String text;

		@Override
		public void run() {
		}
	}

	/**
	 * Always returns false, so callers can write return doFail(...). The message comes from
	 * installer.fail.<key> passed through String.format; for example, doFail("mkdir", path)
	 * inserts the path. A null key keeps the previous failText.
	 */
	boolean doFail(String textKey, Object...params) {
		installing = false;
		failed = true;
		if (textKey != null) {
			String text = uiResources.getString("installer.fail." + textKey);
			failText = String.format(text, params);
		}
		// With no window, as in headless mode or after quit(), the message goes to stderr instead
		// of a dialog.
		if (frame != null) {
			SwingUtilities.invokeLater(new Runnable () {
				public void run () { fail(); }
			});
		} else if (failText != null) {
			System.err.println(failText);
		}
		return false;
	}

	boolean doCancelled() {
		installing = false;
		// Also sets failed, so afterwards OK quits and cancel() returns without doing anything.
		failed = true;
		SwingUtilities.invokeLater(new Runnable () {
			public void run () { cancelled(); }
		});
		return false;
	}

	/**
	 * Returns false only when reading the archive fails, after doFail has run. Write errors
	 * propagate to doInstall, which reports them under "write". The output file is closed in the
	 * finally block on every path.
	 */
	private boolean copy(InputStream in, File targetFile, byte[] buffer)
			throws IOException {
		FileOutputStream targetOut = null;
		try {
			targetOut = new FileOutputStream(targetFile);
			for (;;) {
				int rsz;
				try {
					rsz = in.read(buffer);
				} catch (IOException ex) {
					return doFail("zipread", ex.getMessage());
				}
				if (rsz == -1) {
					break;
				}
				if (rsz > 0) {
					targetOut.write(buffer, 0, rsz);
				}
			}
		} finally {
			if (targetOut != null) {
				targetOut.close();
			}
		}
		return true;
	}

	/**
	 * Reads the entry as UTF-8 lines, replaces each INSTALLDIR with the install path and writes
	 * the result with \n line endings. For example, Exec=INSTALLDIR/run with /opt/x becomes
	 * Exec=/opt/x/run.
	 */
	private boolean copyDesktop(InputStream in, File targetFile)
			throws IOException {
		// The reader wraps the shared zip stream and is not closed; closing it would close instZip
		// and end extraction.
		BufferedReader reader = new BufferedReader(
			new InputStreamReader(in, "UTF-8"));
		StringBuilder buf = new StringBuilder();
		try {
			for (String line = reader.readLine(); line != null;
					line = reader.readLine()) {
				buf.append(line.replace("INSTALLDIR", installDir.getPath()));
				buf.append('\n');
			}
		} catch (IOException ex) {
			return doFail("zipread", ex.getMessage());
		}
		// The whole entry is held in memory before the target is opened, so a read failure leaves
		// no partly written file.
		FileOutputStream targetOut = new FileOutputStream(targetFile);
		targetOut.write(buf.toString().getBytes("UTF-8"));
		targetOut.close(); 
	   return true;
	}

	/**
	 * Install the files from the bundled install archive.
	 *
	 * @return Whether installation succeeded
	 */
	public boolean doInstall() {
		ZipInputStream instZip;

		// getResourceAsStream returns null when the archive is absent, and ZipInputStream rejects
		// null with a NullPointerException; that lands here and is reported under "zipopen".
		try {
			instZip = new ZipInputStream(
				getClass().getResourceAsStream("/install.zip"));
		} catch (Exception ex) {
			return doFail("zipopen", ex.getMessage());
		}

		File listFile;

		// The optional list file holds one path per line, relative to the install directory, for
		// every file this installer has written there.
		try {
			listFile = new File(installDir,
					instResources.getString("installer.list_file"));
		} catch (MissingResourceException ex) {
			listFile = null;
		}
		// newFiles gathers entry names not listed before; they are appended to the list after
		// extraction, so each run adds only its new names.
		Set<String> previousFiles = new HashSet<String>();
		Set<String> newFiles = new HashSet<String>();

		if (!installDir.exists()) {
			if (!installDir.mkdirs()) {
				return doFail("mkdir", installDir.getPath());
			}
		} else if (listFile != null && listFile.exists()) {
			try {
				FileInputStream listIn = new FileInputStream(listFile);
				BufferedReader listR =
						new BufferedReader(new InputStreamReader(listIn,
								"UTF-8"));
				for (String line = listR.readLine(); line != null;
						line = listR.readLine())
				{
					// Backslashes are turned into '/' so that names written on Windows match zip
					// entry names, which use '/'.
					previousFiles.add(line.replace('\\', '/'));
				}
				listIn.close();
			} catch (IOException ex) {
				return doFail("listread", ex.getLocalizedMessage());
			}
		}

		if (isUpdate) {
			String obsoletes;
			try {
				obsoletes = instResources.getString("installer.obsolete_files");
			} catch (MissingResourceException ex) {
				obsoletes = null;
			}
			if (obsoletes != null) {
				// A semicolon-separated list, for example "lib/a.jar; old.txt", deletes both
				// paths. The result of delete is ignored, and the names leave previousFiles so
				// they count as new if the archive brings them back.
				for (String obsolete : obsoletes.split(";")) {
					obsolete = obsolete.trim();
					if (obsolete.length() > 0) {
						(new File(installDir, obsolete)).delete();
						previousFiles.remove(obsolete);
					}
				}
			}
		}

		try {
			byte[] buffer = new byte[16384];
			UpdateInstallProgress uip = new UpdateInstallProgress();
			for (;;) {
				// Checked before each entry. cancel() holds this monitor for its whole
				// confirmation dialog and sets pauseInstall, so the worker stops here until the
				// user answers. notify() then releases it, and stopInstall turns the answer into a
				// cancellation. Interrupts are ignored and the flag is checked again.
				synchronized (this) {
					while (pauseInstall) {
						try {
							this.wait();
						} catch (InterruptedException ex) {}
					}
					if (stopInstall) {
						return doCancelled();
					}
				}

				ZipEntry ze = instZip.getNextEntry();
				if (ze == null) {
					break;
				}
				if (ze.isDirectory()) {
					continue;
				}
				if (!previousFiles.contains(ze.getName())) {
					newFiles.add(ze.getName().replace('\\', '/'));
				}

				if (frame != null) {
					uip.text = ze.getName();
					SwingUtilities.invokeLater(uip);
				}

				// Entry names resolve relative to installDir. Missing parent folders are created
				// here, because directory entries are skipped above.
				File targetFile = new File(installDir, ze.getName());
				File targetDir = targetFile.getParentFile();
				if (!targetDir.equals(installDir) && !targetDir.exists()) {
					if (!targetDir.mkdirs()) {
						return doFail("mkdir", targetDir.getPath());
					}
				}

				try {
					// Only the entry whose name equals installer.desktopFile gets INSTALLDIR
					// replaced; every other entry is copied byte for byte.
					if (ze.getName().equals(desktopFile)) {
						if (!copyDesktop(instZip, targetFile)) {
							return false;
						}
					} else {
						if (!copy(instZip, targetFile, buffer)) {
							return false;
						}
					}
				} catch (IOException ex) {
					return doFail("write", ex.getLocalizedMessage());
				}
			}
		} catch (Exception ex) {
			return doFail("zipread", ex.getMessage());
		}

		if (listFile != null) {
			try {
				// Opened in append mode so earlier names are kept; a write failure here is
				// ignored.
				FileOutputStream listOut = new FileOutputStream(listFile, true);
				for (String newFile : newFiles) {
					listOut.write((newFile + "\n").getBytes("UTF-8"));
				}
				listOut.close();
			} catch (IOException ex) {
				// this is not a fatal error
			}
		}

		// A final pause and stop check: a cancel confirmed after the last entry still ends as
		// cancelled, even though every file has been written.
		synchronized (this) {
			while (pauseInstall) {
				try {
					this.wait();
				} catch (InterruptedException ex) {}
			}
			if (stopInstall) {
				return doCancelled();
			}
			installing = false;
			installed = true;
			if (frame != null) {
				SwingUtilities.invokeLater(new Runnable () {
					public void run () { registering(); }
				});
			}
		}

		// reg.exe runs only on a fresh install. Otherwise, with the file registration flag set,
		// the directory is saved under productName.dir; for example, Foo and /opt/foo give
		// Foo.dir=/opt/foo.
		if (doWindowsRegister && !isUpdate) {
			try {
				registerForWindows(installDir);
			} catch (Throwable t) {
				doFail("reg", t.getMessage());
			}
		} else if (doRegister && regFile != null) {
			// mkdir creates only the .raltavio folder itself, whose parent is the user's home.
			regFile.getParentFile().mkdir();
			regProperties.setProperty(
					getProductName() + ".dir", installDir.getPath());
			FileOutputStream regStream = null;
			try {
				try {
					regStream = new FileOutputStream(regFile);
					regProperties.store(regStream, null);
				} finally {
					if (regStream != null) {
						regStream.close();
					}
				}
			} catch (IOException ex) {
				System.err.println(ex.toString());
			}
		}

		if (frame != null) {
			SwingUtilities.invokeLater(new Runnable () {
				public void run () { installed(); }
			});
		}

		return true;
	}

	/**
	 * Runs on the event thread. Because failed is now true, the relabelled OK button leads to
	 * quit() in actionPerformed.
	 */
	public void fail() {
		if (failText != null) {
			JOptionPane.showMessageDialog(frame, failText,
					uiResources.getString("installer.fail.title"),
					JOptionPane.ERROR_MESSAGE);
		}
		actionPanel.removeAll();
		TableLayout actionLayout = new TableLayout(actionPanel, 1, 1);
		JLabel label = actionLayout.addComponent(new JLabel(
				uiResources.getString("installer.failed")),
				0, 0);
		label.setForeground(Color.RED);
		actionPanel.repaint();
		cancelButton.setEnabled(false);
		okButton.setText(uiResources.getString("installer.exit.label"));
		okButton.setEnabled(true);
	}

	public void cancelled() {
		actionPanel.removeAll();
		TableLayout actionLayout = new TableLayout(actionPanel, 1, 1);
		JLabel label = actionLayout.addComponent(new JLabel(
				uiResources.getString("installer.cancelled")),
				0, 0);
		label.setForeground(Color.RED);
		actionPanel.repaint();
		cancelButton.setEnabled(false);
		okButton.setText(uiResources.getString("installer.exit.label"));
		okButton.setEnabled(true);
	}

	/**
	 * Cancel is disabled here; OK stays disabled from startInstall until installed() or fail()
	 * enables it again.
	 */
	public void registering() {
		actionPanel.removeAll();
		TableLayout actionLayout = new TableLayout(actionPanel, 1, 1);
		actionLayout.addComponent(
				new JLabel(uiResources.getString("installer.registering")),
				0, 0);
		actionPanel.repaint();
		cancelButton.setEnabled(false);
	}

	public void installed() {
		actionPanel.removeAll();
		TableLayout actionLayout = new TableLayout(actionPanel, 1, 1);
		actionLayout.addComponent(
				new JLabel(uiResources.getString("installer.installed")),
				0, 0);
		actionPanel.repaint();
		cancelButton.setEnabled(false);
		okButton.setText(uiResources.getString("installer.exit.label"));
		okButton.setEnabled(true);
	}

	public void startInstall() {
		// On an update, Cancel is disabled from the start, so an update cannot be interrupted.
		if (isUpdate) {
			cancelButton.setEnabled(false);
		}
		okButton.setEnabled(false);
		actionPanel.removeAll();
		TableLayout actionLayout = new TableLayout(actionPanel, 1, 1);
		installDisplay = actionLayout.addComponent(new JLabel(
			uiResources.getString("installer.installing")), 0, 0);
		actionPanel.repaint();
		// Set before the thread starts, so a Cancel click that arrives at once already takes the
		// pause-and-confirm path.
		installing = true;
		try {
			(new Thread(new Runnable() { public void run() { doInstall(); } })).start();
		} catch (Throwable ex) {
			JOptionPane.showMessageDialog(frame,
					"Installation start failed:\n" + ex.toString(),
					"Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Resize components to have same preferred width,
	 * defined by the maximum preferred width.
	 *
	 * @param components
	 */
	public static void layoutPreferredWidth(JComponent...components) {
		// For example, preferred widths of 80 and 95 both become 95, with each height kept. A
		// single component, or none, is left unchanged.
		if (components.length > 1) {
			int maxWidth = 0;
			for (JComponent c : components) {
				int w = c.getPreferredSize().width;
				if (w > maxWidth) {
					maxWidth = w;
				}
			}
			for (JComponent c : components) {
				Dimension sz = c.getPreferredSize();
				if (sz.width != maxWidth) {
					c.setPreferredSize(new Dimension(maxWidth, sz.height));
				}
			}
		}
	}

	/**
	 * Runs on the event thread and builds the window. Nimbus is chosen when installed; otherwise
	 * the default look and feel stays.
	 */
	public void run () {
		for (UIManager.LookAndFeelInfo lafi:
			UIManager.getInstalledLookAndFeels())
		{
			if ("Nimbus".equals(lafi.getName())) {
				try {
					UIManager.setLookAndFeel(lafi.getClassName());
				} catch (Exception e) {
					// ignore
				}
			}
		}

		if (!isUpdate) {
			// confirm license
			try {
				String license = getLicense();
				if (license != null) {
					String[] options = {
						uiResources.getString("installer.confirm_license.agree"),
						uiResources.getString("installer.confirm_license.disagree")};
					int opt = JOptionPane.showOptionDialog(null,
						license,
						uiResources.getString("installer.confirm_license.title"),
						JOptionPane.DEFAULT_OPTION,
						JOptionPane.QUESTION_MESSAGE,
						null,
						options,
						options[0]);
					// Closing the dialog returns CLOSED_OPTION (-1), which counts as disagreeing.
					// quit is set and the monitor notified so that start() returns without ever
					// opening a window.
					if (opt != 0) {
						synchronized (this) {
							quit = true;
							this.notify();
						}
						return;
					}
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		String title = getUIString("installer.title");
		frame = new JFrame(title);
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(this);
		BufferedImage iconImage, logoImage;
		try {
			// Both images are loaded relative to this class's package.
			iconImage = ImageIO.read(getClass().
					getResourceAsStream("raltavio-sq.png"));
			logoImage = ImageIO.read(getClass().
					getResourceAsStream("raltavio.png"));
		} catch (IOException ex) {
			iconImage = null;
			logoImage = null;
		}
		if (iconImage != null) {
			frame.setIconImage(iconImage);
		}

		// Two rows with one column: the top group holds the logo and a three-row data column, and
		// the bottom row holds the buttons.
		TableLayout layout = new TableLayout(
			frame.getContentPane(), 2, 1);
		TableLayout.Group topGrp = layout.addGroup(
				layout.newGroup(1, 2), 0, 0);
		JLabel logo = topGrp.addComponent(new JLabel(
			new ImageIcon(logoImage)), 0, 0);
		logo.setAlignmentX(0.0f);
		logo.setAlignmentY(0.0f);
		String header;
		try {
			header = getUIString("installer.header");
		} catch (MissingResourceException ex) {
			header = "?";
		}
		TableLayout.Group dataGrp = topGrp.addGroup(
				layout.newGroup(3, 1), 0, 1);
		JLabel headerLabel = dataGrp.addComponent(
			new JLabel(header), 0, 0);
		Font headerFont = headerLabel.getFont();
		// The header font is twice the default size and bold.
		headerFont = headerFont.deriveFont(2.0f * headerFont.getSize2D());
		headerFont = headerFont.deriveFont(Font.BOLD);
		headerLabel.setFont(headerFont);
		headerLabel.setMaximumSize(headerLabel.getPreferredSize());
		JTextArea instText = dataGrp.addComponent(
			new JTextArea(), 1, 0);
		instText.setRows(16);
		instText.setColumns(48);
		instText.setBackground(
				new Color(frame.getContentPane().getBackground().getRGB()));
		instText.setBorder(null);
		instText.setEditable(false);
		instText.setLineWrap(true);
		// The size for 16 rows by 48 columns is taken before the text is set, then fixed as the
		// minimum, preferred and maximum size, so long text wraps inside that area instead of
		// growing the window.
		Dimension instTextSz = instText.getPreferredSize();
		try {
			instText.setText(getUIString("installer.text"));
		} catch (MissingResourceException ex) {
			// no installer message
		}
		instText.setPreferredSize(instTextSz);
		instText.setMaximumSize(instTextSz);
		instText.setMinimumSize(instTextSz);
		instText.setAlignmentX(0.0f);
		actionPanel = dataGrp.addComponent(
			new JPanel(), 2, 0);

		TableLayout.Group actionGrp = layout.addGroup(
				layout.newGroup(1, 2), 1, 0);
		actionGrp.setAlignmentX(1.0f);
		okButton = actionGrp.addComponent(
			new JButton(uiResources.getString("installer.install.label")),
				0, 1);
		cancelButton = actionGrp.addComponent(
			new JButton(uiResources.getString("installer.cancel.label")),
				0, 0);
		layoutPreferredWidth(okButton, cancelButton);
		okButton.setMaximumSize(okButton.getPreferredSize());
		cancelButton.setMaximumSize(cancelButton.getPreferredSize());
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);

		// Two columns when a directory is already known (label and field), three when a Browse
		// button is needed.
		TableLayout actionLayout = new TableLayout(
			actionPanel, 1, installDir != null ? 2 : 3);
		actionLayout.addComponent(
			new JLabel(uiResources.getString("installer.dir.label")), 0, 0);
		dirField = actionLayout.addComponent(new TextField(
			null, installDir != null ? installDir.getPath() : "",
				30, 0, null), 0, 1);
		dirField.setEditable(false);
		if (installDir == null) {
			dirButton = actionLayout.addComponent(
				new JButton(uiResources.getString("installer.browse.label")),
					0, 2);
			dirButton.setMaximumSize(dirButton.getPreferredSize());
			dirButton.addActionListener(this);
		}

		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setResizable(false);
		frame.setVisible(true);
		if (installDir != null) {
			okButton.requestFocus();
		} else {
			dirButton.requestFocus();
			okButton.setEnabled(false);
		}
	}

	/**
	 * Disposing the window and setting quit releases start(), so main returns. With frame null,
	 * any later doFail prints to stderr.
	 */
	public void quit() {
		frame.dispose();
		frame = null;
		synchronized (this) {
			quit = true;
			this.notify();
		}
	}

	public void cancel() {
		synchronized (this) {
			// The default button is "don't cancel". Answer 0 sets stopInstall, and the worker then
			// ends through doCancelled.
			if (installing) {
				pauseInstall = true;
				String[] opts = {
					uiResources.getString("installer.confirm_cancel.cancel"),
					uiResources.getString("installer.confirm_cancel.dont_cancel")};
				int opt = JOptionPane.showOptionDialog(frame,
					uiResources.getString("installer.confirm_cancel.msg"),
					uiResources.getString("installer.confirm_cancel.title"),
					JOptionPane.DEFAULT_OPTION,
					JOptionPane.QUESTION_MESSAGE,
					null,
					opts,
					opts[1]);
				if (opt == 0) {
					stopInstall = true;
					pauseInstall = false;
					this.notify();
				} else {
					pauseInstall = false;
					this.notify();
				}
				return;
			}
			// After success or failure, Cancel and closing the window do nothing; the user leaves
			// with the Exit button. Before any install starts, the window simply quits.
			if (installed || failed) {
				return;
			}
		}
		quit();
	}

	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == okButton) {
			// The same button first starts the install and, once installed or failed is set, acts
			// as Exit.
			if (!installed && !failed) {
				startInstall();
			} else {
				quit();
			}
		} else if (event.getSource() == cancelButton) {
			cancel();
		} else if (event.getSource() == dirButton) {
			JFileChooser chooser = new JFileChooser();
			if (installDir != null) {
				chooser.setCurrentDirectory(installDir);
			}
			chooser.setDialogTitle(
				uiResources.getString("installer.dir.label"));
			chooser.setFileSelectionMode(
				JFileChooser.DIRECTORIES_ONLY);
			chooser.setMultiSelectionEnabled(false);
			int sel = chooser.showSaveDialog(frame);
			if (sel == JFileChooser.APPROVE_OPTION) {
				File f = chooser.getSelectedFile();
				if (f != null) {
					if (f.exists()) {
						// test for existing installation
						File testFile = new File(f, "Raltavio.exe");
						if (testFile.exists()) {
							testFile = new File(f, "raltavio.jar");
							if (!isUpdate || !testFile.exists()) {
								JOptionPane.showMessageDialog(frame,
									uiResources.getString("installer.no_over.msg"),
									uiResources.getString("installer.no_over.title"),
									JOptionPane.ERROR_MESSAGE);
								return;
							}
						} else if (isUpdate) {
							testFile = new File(f, "raltavio.jar");
							if (!testFile.exists()) {
								JOptionPane.showMessageDialog(frame,
									uiResources.getString("installer.need_over.msg"),
									uiResources.getString("installer.need_over.title"),
									JOptionPane.ERROR_MESSAGE);
								return;
							}
						}
					}
					installDir = f;
					dirField.setText(installDir.getPath());
					okButton.setEnabled(true);
					okButton.requestFocus();
				}
			}
		}
	}

	@Override
	public void windowActivated(WindowEvent we) {}

	@Override
	public void windowOpened(WindowEvent we) {}

	@Override
	public void windowIconified(WindowEvent we) {}

	@Override
	public void windowDeiconified(WindowEvent we) {}

	/**
	 * The frame uses DO_NOTHING_ON_CLOSE, so closing the window goes through the same confirmation
	 * as Cancel.
	 */
	@Override
	public void windowClosing(WindowEvent we) {
		cancel();
	}

	@Override
	public void windowClosed(WindowEvent we) {}

	@Override
	public void windowDeactivated(WindowEvent we) {}

	public void start() {
		// Headless mode applies when java.awt.headless is "true" or when the toolkit throws
		// HeadlessException on the screen size query.
		boolean headless = "true".equals(System.getProperty("java.awt.headless"));
		if (!headless) {
			try {
				Toolkit.getDefaultToolkit().getScreenSize();
			} catch (HeadlessException ex) {
				headless = true;
			}
		}
		if (!headless) {
			// The calling thread waits on this object's monitor until quit() or a declined license
			// sets quit.
			SwingUtilities.invokeLater(this);
			synchronized (this) {
				while (!quit) {
					try {
						this.wait();
					} catch (InterruptedException ex) {}
				}
			}
		} else {
			// Headless mode needs the directory from the command line or from registration, and it
			// installs on the calling thread with no window.
			if (installDir == null) {
				throw new IllegalStateException("no install dir");
			}
			doInstall();
		}
	}

	public static void main(String []args) {
		Install i = new Install();
		// A single argument sets the target directory; its raltavio.jar also decides update mode.
		if (args.length == 1) {
			i.setInstallDir(args[0]);
		}
		i.start();
	}
}
