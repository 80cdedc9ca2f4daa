package raltavio.io;

import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.junit.Test;

public class JSONEncoderTest {

    static class Key {
        char letter = 'A';
        char[] letters = { 'B', 'C' };
    }

    @Test
    public void charFieldsAreWrittenAsTheirCodes() throws Exception {
        StringWriter json = new StringWriter();
        new JSONEncoder<Key>(Key.class).encode(new Key(), json);
        assertTrue(json.toString(), json.toString().contains("\"letter\":65"));
        assertTrue(json.toString(), json.toString().contains("\"letters\":[66,67]"));
    }
}
