package raltavio.io.rg96;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import raltavio.io.CompetitionHost;
import raltavio.io.Device;
import raltavio.io.DeviceOperation;
import raltavio.io.Driver;
import raltavio.io.IODriver;
import raltavio.raltavio.NameFormat;
import raltavio.raltavio.data.Participant;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RG96Test {

    private static final Charset CP850 = Charset.forName("Cp850");

    /** stands for the scoreboard behind a TCP serial server */
    private ServerSocket board;
    private Socket boardConnection;
    private Device device;

    @Before
    public void openBoard() throws IOException {
        board = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    @After
    public void close() throws IOException {
        if (device != null)
            device.disconnect();
        if (boardConnection != null)
            boardConnection.close();
        board.close();
    }

    /** Connects the scoreboard through a TCP channel, as the results-input window does. */
    private InputStream connect(CompetitionHost host) throws Exception {
        Driver driver = CompetitionHost.loadDriver(Driver.class, RG96Driver.class.getName());
        IODriver tcp = CompetitionHost.loadDriver(IODriver.class, "raltavio.io.net.TCPClientDriver");
        Properties ioConfig = new Properties();
        ioConfig.setProperty("server", "127.0.0.1");
        ioConfig.setProperty("port", Integer.toString(board.getLocalPort()));
        device = driver.newDevice(host, CompetitionHost.config(driver), tcp.newChannel(ioConfig));
        device.connect();
        boardConnection = board.accept();
        boardConnection.setSoTimeout(10000);
        return boardConnection.getInputStream();
    }

    /** Reads one frame: the 12 rows after their "1A row '1'" headers, colour bytes included. */
    private static byte[][] readFrame(InputStream in) throws IOException {
        byte[] start = new byte[3];
        assertEquals(3, in.readNBytes(start, 0, 3));
        assertArrayEquals(new byte[] { 0x0D, 0x5F, 0x02 }, start);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        for (int c = in.read(); c != 0x03; c = in.read()) {
            assertTrue(c != -1);
            buf.write(c);
        }
        byte[] frame = buf.toByteArray();
        byte[][] rows = new byte[12][];
        int row = 0;
        for (int i = 0; i < frame.length; row++) {
            assertEquals(0x1A, frame[i]);
            assertEquals('1' + row, frame[i + 1]);
            assertEquals('1', frame[i + 2]);
            int end = i + 3;
            while (end < frame.length && frame[end] != 0x1A)
                end++;
            rows[row] = Arrays.copyOfRange(frame, i + 3, end);
            i = end;
        }
        assertEquals(12, row);
        return rows;
    }

    /** The text of a row, colour bytes left out. */
    private static String text(byte[] row) {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (byte b : row)
            if (b != 0x12 && b != 0x0F && b != 0x0E)
                text.write(b);
        return new String(text.toByteArray(), CP850);
    }

    @Test
    public void diveAndAwardsGoToTheBoard() throws Exception {
        CompetitionHost host = new CompetitionHost(5);
        InputStream in = connect(host);
        Participant diver = host.cc.getDiverCtrl().getParticipants(host.diver)[0];
        String name = diver.getName(new NameFormat(host.cc.getNameFormat(), 20));
        char decimal = host.cc.getDecimalSeparator();

        device.execute(DeviceOperation.PRESENT_DIVE, null);
        byte[][] rows = readFrame(in);
        assertEquals("Open Cup", text(rows[0]));
        assertEquals("ROUND:  1        No.   " + host.diver.getPosition(), text(rows[2]));
        assertTrue(text(rows[3]), text(rows[3]).startsWith(name));
        assertTrue(text(rows[4]), text(rows[4]).startsWith("     105B"));

        // 7.5 from five judges: 3 * 7.5 * DD 2.4
        host.acceptAwards(15);
        device.execute(DeviceOperation.DISPLAY_AWARDS, null);
        rows = readFrame(in);
        assertTrue(text(rows[3]), text(rows[3]).startsWith(name));
        // the awards of the judges in rows 5.., the points, total and rank beside the fourth to sixth
        assertEquals(" 7" + decimal + "5", text(rows[5]));
        assertEquals(" 7" + decimal + "5      POINTS   54" + decimal + "00", text(rows[8]));
        assertEquals(" 7" + decimal + "5      TOTAL    54" + decimal + "00", text(rows[9]));
    }

    private static <T> T find(Container c, Class<T> type, String text) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText())))
                return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @Test
    public void controlWindowSendsFreeTextInItsColours() throws Exception {
        CompetitionHost host = new CompetitionHost(5);
        InputStream in = connect(host);
        JFrame parent = new JFrame();
        try {
            device.execute(DeviceOperation.OPEN_CONTROL, parent);
            SwingUtilities.invokeAndWait(() -> {
                RG96CtrlWnd wnd = (RG96CtrlWnd) parent.getOwnedWindows()[0];
                find(wnd, JTextArea.class, null).setText("\\RRed\\Ggreen\nnext");
                find(wnd, JButton.class, "Display").doClick();
            });
            byte[][] rows = readFrame(in);
            assertArrayEquals("\u000ERed\u0012green".getBytes(CP850), rows[0]);
            assertArrayEquals("\u0012next".getBytes(CP850), rows[1]);
            assertArrayEquals(("\u0012" + " ".repeat(24)).getBytes(CP850), rows[2]);
        } finally {
            parent.dispose();
        }
    }
}
