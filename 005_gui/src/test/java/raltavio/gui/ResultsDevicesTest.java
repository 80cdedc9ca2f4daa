/*
 * Runs the program in a fresh temporary user folder and sets up two devices in the Settings device
 * panel: a result log writing to a file and web judge pads on a free port. It then loads a
 * three-judge competition into results input and connects both devices through the panel's Devices
 * menu. The test acts as the judges' pads over HTTP, accepts the dive and waits for its line in
 * the log file. addDevice, type and post are helpers here; GUI work goes through ProgramTest's
 * onEDT, find and waitFor.
 */
package raltavio.gui;

import static org.junit.Assert.assertEquals;
import static raltavio.gui.ProgramTest.find;
import static raltavio.gui.ProgramTest.onEDT;
import static raltavio.gui.ProgramTest.waitFor;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.junit.Test;

import raltavio.gui.io.DeviceManagerPanel;
import raltavio.swing.IntField;
import raltavio.swing.TextField;

/**
 * Devices set up in Settings and connected from results input: a result log to a file and web judge pads, whose
 * judges' awards fill the results input.
 */
public class ResultsDevicesTest {

    @Test
    public void judgePadAwardsReachResultsInputAndAcceptedDiveReachesResultLog() throws Exception {
        File home = Files.createTempDirectory("raltavio-test").toFile();
        new File(home, ".raltavio").mkdirs();
        // updates.check=false is written into the config before launch, where ProgramTest instead
        // points the update address at a local file.
        Files.write(new File(home, ".raltavio/raltavio.config").toPath(), "updates.check=false\n".getBytes("ISO-8859-1"));
        System.setProperty("user.home", home.getPath());
        Thread program = ProgramTest.launch();
        waitFor(() -> RaltavioGUI.INSTANCE != null && onEDT(RaltavioGUI::getMainWindow) != null);
        int padPort;
        // A ServerSocket on port 0 gets a free port from the system; it is closed at once so the
        // pads can bind that port later.
        try (ServerSocket free = new ServerSocket(0)) {
            padPort = free.getLocalPort();
        }
        File log = new File(home, "results.log");

        // Settings, Devices: a result log writing to a file, then web judge pads (a second device)
        SwingUtilities.invokeLater(() -> RaltavioGUI.getMainWindow().openSettings());
        waitFor(() -> onEDT(() -> find(RaltavioGUI.getMainWindow().getFrame(), DeviceManagerPanel.class, null)) != null);
        DeviceManagerPanel devices = onEDT(() -> find(RaltavioGUI.getMainWindow().getFrame(), DeviceManagerPanel.class, null));
        addDevice(devices, "Result log");
        onEDT(() -> {
            JComboBox<?> io = find(devices, JComboBox.class, "devman.iodriver");
            // The io driver combo is searched by item text and File is selected; then the device
            // name and file name are typed and committed as on Enter.
            for (int i = 0; i < io.getItemCount(); i++) {
                if ("File".equals(io.getItemAt(i).toString())) {
                    io.setSelectedIndex(i);
                }
            }
            type(devices, "devman.devname", "Log");
            type(devices, "filename", log.getPath());
            return null;
        });
        addDevice(devices, "Web judge pads");
        onEDT(() -> {
            type(devices, "devman.devname", "Pads");
            // The pads' port field gets the free port found above.
            find(devices, IntField.class, "port").setValue(padPort);
            return null;
        });

        // an event with three judges and one diver, open in results input
        File file = new File(home, "devices.div");
        // The competition is written, loaded and opened in results input in one event-thread job.
        CompetitionTab tab = onEDT(() -> {
            ProgramTest.saveOneDiverEvent("Devices cup", 3, file);
            RaltavioGUI.getMainWindow().loadCompetition(file);
            CompetitionTab t = RaltavioGUI.getMainWindow().getCurrentCompetitionTab();
            t.openResultsInput();
            return t;
        });
        ResultsInputPanel panel = onEDT(() -> find(tab, ResultsInputPanel.class, null));
        onEDT(() -> {
            ((JComboBox<?>) find(panel, JComboBox.class, "resio.event")).setSelectedIndex(0);
            return null;
        });
        // Devices, Connect: both
        for (String device : new String[] {"Log", "Pads"}) {
            onEDT(() -> {
                // Clicking Devices shows a popup; its first component is taken as the Connect
                // submenu, and the popup is hidden before the device item is clicked.
                find(panel, AbstractButton.class, "Devices").doClick();
                JMenu connect = null;
                for (Window w : Window.getWindows()) {
                    JPopupMenu menu = find(w, JPopupMenu.class, null);
                    if (menu != null && menu.isShowing()) {
                        connect = (JMenu) menu.getComponent(0);
                        menu.setVisible(false);
                    }
                }
                for (Component item : connect.getMenuComponents()) {
                    // Items are matched by exact text, which is the device name typed in Settings.
                    if (device.equals(((JMenuItem) item).getText())) {
                        ((JMenuItem) item).doClick();
                    }
                }
                return null;
            });
        }

        // the judges enter their awards on the pads as the page does
        HttpURLConnection page = (HttpURLConnection) new URL("http://127.0.0.1:" + padPort + "/").openConnection();
        assertEquals(200, page.getResponseCode());
        // The session cookie is the Set-Cookie value up to its first semicolon, without
        // attributes; post sends it back with each request.
        String sid = page.getHeaderField("Set-Cookie").split(";")[0];
        page.getInputStream().close();
        onEDT(() -> {
            find(panel, AbstractButton.class, "Request awards").doClick();
            return null;
        });
        for (int judge = 1; judge <= 3; judge++) {
            // Each judge posts /state and then /input, with the form lines separated by a newline;
            // the inputs are 13, 14 and 15.
            assertEquals(200, post(padPort, sid, "/state", "judge=" + judge));
            assertEquals(200, post(padPort, sid, "/input", "judge=" + judge + "\ninput=" + (12 + judge)));
        }
        // The panel must show a Request awards button again before the dive is accepted.
        waitFor(() -> onEDT(() -> find(panel, AbstractButton.class, "Request awards") != null));
        onEDT(() -> {
            find(panel, AbstractButton.class, "Accept").doClick();
            return null;
        });
        // 6.5 + 7 + 7.5 from 3 m, DD 2.4
        waitFor(() -> log.exists() && new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("1.1: 6.5 7.0 7.5: 50.40"));
        // quit also deletes the temporary folder, the log file included.
        ProgramTest.quit(program, home);
    }

    private static void addDevice(DeviceManagerPanel devices, String driver) throws Exception {
        // New device opens a dialog, so the click is queued; the wait finds the showing window
        // that holds the driver combo.
        SwingUtilities.invokeLater(() -> find(devices, AbstractButton.class, "New device...").doClick());
        AtomicReference<Window> dialog = new AtomicReference<Window>();
        waitFor(() -> onEDT(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && find(w, JComboBox.class, "driversel.drivers") != null) {
                    dialog.set(w);
                }
            }
            return dialog.get() != null;
        }));
        SwingUtilities.invokeLater(() -> {
            JComboBox<?> drivers = find(dialog.get(), JComboBox.class, "driversel.drivers");
            for (int i = 0; i < drivers.getItemCount(); i++) {
                if (driver.equals(drivers.getItemAt(i).toString())) {
                    drivers.setSelectedIndex(i);
                }
            }
            find(dialog.get(), AbstractButton.class, "OK").doClick();
        });
        // The wait ends once the dialog has closed and the panel's devman.driver display shows the
        // chosen driver, so the next field edits reach the new device.
        waitFor(() -> onEDT(() -> !dialog.get().isShowing()
            && driver.equals(find(devices, raltavio.swing.TextDisplay.class, "devman.driver").getText())));
    }

    private static void type(Component c, String name, String text) {
        TextField field = find(c, TextField.class, name);
        // The text is set and then an action event posted, so the field commits as on Enter.
        field.setText(text);
        field.postActionEvent();
    }

    private static int post(int port, String sid, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // A POST with output enabled, the cookie header and an ISO-8859-1 body; getResponseCode
        // reads the status, and closing the input stream ends the exchange.
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Cookie", sid);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes("ISO-8859-1"));
        }
        int code = c.getResponseCode();
        c.getInputStream().close();
        return code;
    }
}
