/*
 * Checks the file channel loaded through ServiceLoader: reopening the same channel keeps appending
 * to the file, and a channel without a filename is refused with a fixed message.
 */
package raltavio.io.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import raltavio.io.CompetitionHost;
import raltavio.io.IOChannel;
import raltavio.io.IODriver;
import raltavio.io.InvalidConfigurationException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileIOChannelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Pads the text with one byte on each side and writes only the middle, so the channel must
     * honour offset and length. For example, "one\n" becomes 6 bytes and write(data, 1, 4) passes
     * just "one\n".
     */
    private static void write(IOChannel channel, String text) throws Exception {
        byte[] data = ("x" + text + "x").getBytes(StandardCharsets.UTF_8);
        channel.write(data, 1, data.length - 2);
    }

    @Test
    public void fileChannelAppendsAcrossConnections() throws Exception {
        File file = tmp.newFile("log.txt");
        // This content must survive the first open, which shows that the channel appends rather
        // than truncates.
        Files.write(file.toPath(), "old\n".getBytes(StandardCharsets.UTF_8));
        IODriver driver = CompetitionHost.loadDriver(IODriver.class, FileIODriver.class.getName());
        Properties props = new Properties();
        props.setProperty("filename", file.getPath());
        IOChannel channel = driver.newChannel(props);
        // Each line gets its own open, write and close on the same channel object.
        for (String line : new String[] { "one\n", "two\n" }) {
            channel.open(0);
            write(channel, line);
            channel.close();
        }
        assertEquals("old\none\ntwo\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void fileChannelNeedsAFileName() throws Exception {
        IODriver driver = CompetitionHost.loadDriver(IODriver.class, FileIODriver.class.getName());
        try {
            driver.newChannel(new Properties());
            fail();
        } catch (InvalidConfigurationException ex) {
            assertEquals("No file name given", ex.getMessage());
        }
    }
}
