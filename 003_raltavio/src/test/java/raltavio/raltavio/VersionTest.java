/*
 * Checks that Version.main with "win32-version-nolf" prints the dotted version with commas and a
 * trailing ",0", for example 1.2.3 as 1,2,3,0, with no line end.
 */
package raltavio.raltavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class VersionTest {

    @Test
    public void printsTheVersionFilledInByTheBuild() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The finally block restores System.out even when main throws, so later tests do not write
        // into the buffer.
        System.setOut(new PrintStream(buf, true));
        try {
            Version.main(new String[] { "win32-version-nolf" });
        } finally {
            System.setOut(out);
        }
        assertTrue(Version.getVersion().matches("\\d+(\\.\\d+)+"));
        assertEquals(Version.getVersion().replace('.', ',') + ",0", buf.toString());
        assertTrue(Version.getBuildDate().matches("\\d{8}"));
    }
}
