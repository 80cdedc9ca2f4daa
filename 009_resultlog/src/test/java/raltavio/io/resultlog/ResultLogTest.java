/*
 * Connects the result log device to a file channel over a test competition and checks the text it
 * writes. Each DISPLAY_AWARDS adds one line with the diver's start position and the round. Before
 * any awards the line shows --; after an accept it shows the awards and, unless log_result is
 * false, the result. The expected file starts with a line holding the event name.
 */
package raltavio.io.resultlog;

import static org.junit.Assert.assertEquals;

import raltavio.io.CompetitionHost;
import raltavio.io.Device;
import raltavio.io.DeviceOperation;
import raltavio.io.Driver;
import raltavio.io.IOChannel;
import raltavio.io.IODriver;
import raltavio.raltavio.data.Diver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResultLogTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Connects a result log to a file channel, as the results-input window does. */
    private Device connect(CompetitionHost host, File file, String... config) throws Exception {
        // ResultLogDriver is named by its class and the file driver by a string, and both are
        // found through ServiceLoader.
        Driver driver = CompetitionHost.loadDriver(Driver.class, ResultLogDriver.class.getName());
        IODriver fileDriver = CompetitionHost.loadDriver(IODriver.class, "raltavio.io.file.FileIODriver");
        Properties ioConfig = new Properties();
        ioConfig.setProperty("filename", file.getPath());
        IOChannel channel = fileDriver.newChannel(ioConfig);
        // config fills in the driver's defaults before the given overrides.
        Device device = driver.newDevice(host, CompetitionHost.config(driver, config), channel);
        device.connect();
        return device;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void acceptedDivesAppendTheirLines() throws Exception {
        CompetitionHost host = new CompetitionHost(5);
        File file = tmp.newFile("results.log");
        Device device = connect(host, file);
        Diver first = host.diver;
        // not yet done
        device.execute(DeviceOperation.DISPLAY_AWARDS, null);
        // 7.5 from five judges: 3 * 7.5 * DD 2.4 (105B from 3 m)
        host.acceptAwards(15);
        // The accepted 7.5 awards now give the full line ending in 54.00.
        device.execute(DeviceOperation.DISPLAY_AWARDS, null);
        // Moves the host to the second diver of the start list; round stays 0, so this line is
        // also .1.
        host.diver = host.cc.getEventCtrl().getStartList(host.event).get(1);
        // 12 half points is 6.0; with the same 105B, 3 × 6.0 × 2.4 = 43.20.
        host.acceptAwards(12);
        device.execute(DeviceOperation.DISPLAY_AWARDS, null);
        device.disconnect();

        String eventName = host.getEventName(host.event);
        assertEquals(eventName + "\n"
                + first.getPosition() + ".1:--\n"
                + first.getPosition() + ".1: 7.5 7.5 7.5 7.5 7.5: 54.00\n"
                + host.diver.getPosition() + ".1: 6.0 6.0 6.0 6.0 6.0: 43.20\n", read(file));
    }

    @Test
    public void withoutLogResultTheLineEndsAfterTheAwards() throws Exception {
        CompetitionHost host = new CompetitionHost(3);
        File file = tmp.newFile("results.log");
        Device device = connect(host, file, "log_result", "false");
        // 16 half points is 8.0 from each of the three judges.
        host.acceptAwards(16);
        device.execute(DeviceOperation.DISPLAY_AWARDS, null);
        device.disconnect();
        // With log_result false the line stops after the awards and carries no result.
        assertEquals(host.getEventName(host.event) + "\n" + host.diver.getPosition() + ".1: 8.0 8.0 8.0\n", read(file));
    }
}
