/*
 * Runs the installer without a display into a fresh folder and checks the outcome against the
 * install.zip resource it unpacks. Every zip entry must exist in the target, and plain files must
 * keep their size. The exception is raltavio.desktop, whose INSTALLDIR text is replaced by the
 * path. install.lst and install.properties in the user folder must record the install.
 */
package raltavio.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstallTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void headlessInstallUnpacksTheProgramAndRegistersTheFolder() throws IOException {
		File home = tmp.newFolder("home");
		File dir = new File(tmp.getRoot(), "programs/raltavio");
		String oldHome = System.getProperty("user.home");
		// user.home points to the temporary home while start runs, because the registry file is
		// looked for under that home later. It is restored as soon as start returns.
		System.setProperty("user.home", home.getPath());
		System.setProperty("java.awt.headless", "true");
		Install install;
		try {
			install = new Install();
			install.setInstallDir(dir.getPath());
			install.start();
		} finally {
			System.setProperty("user.home", oldHome);
		}
		assertTrue(install.isInstalled());

		int files = 0;
		try (InputStream in = Install.class.getResourceAsStream("/install.zip");
				ZipInputStream zip = new ZipInputStream(in)) {
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
				File f = new File(dir, e.getName());
				assertTrue(e.getName(), f.exists());
				// readAllBytes reads only the current entry, giving its unpacked size. The desktop
				// file is left out because its text changes on install.
				if (!e.isDirectory() && !e.getName().equals("raltavio.desktop")) {
					assertEquals(e.getName(), zip.readAllBytes().length, f.length());
					files++;
				}
			}
		}
		// The jar and modules are expected only when the sibling GUI module has been built, so the
		// test also passes on a build where that jar is absent.
		if (new File("../005_gui/target/raltavio/raltavio-gui.jar").exists()) {
			assertTrue(new File(dir, "raltavio-gui.jar").exists());
			assertTrue(new File(dir, "modules").isDirectory());
			assertTrue(files > 1);
		}
		String desktop = new String(Files.readAllBytes(new File(dir, "raltavio.desktop").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(desktop.contains("Path=" + dir.getPath() + "\n"));
		assertFalse(desktop.contains("INSTALLDIR"));
		assertTrue(new String(Files.readAllBytes(new File(dir, "install.lst").toPath()),
				StandardCharsets.UTF_8).contains("raltavio.desktop\n"));

		Properties reg = new Properties();
		try (InputStream in = new FileInputStream(new File(home, ".raltavio/install.properties"))) {
			reg.load(in);
		}
		assertEquals(dir.getPath(), reg.getProperty("Raltavio.dir"));
	}
}
