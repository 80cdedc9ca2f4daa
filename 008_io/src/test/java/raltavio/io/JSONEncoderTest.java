package raltavio.io;

import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.util.Map;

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

    static class Note {
        String text = "a\tb\r\n\"c\"\u0001";
        StringBuilder encoded = new StringBuilder("d\te");
    }

    @Test
    public void controlCharactersInStringsAreEscaped() throws Exception {
        StringWriter json = new StringWriter();
        new JSONEncoder<Note>(Note.class, Map.of(StringBuilder.class, Object::toString)).encode(new Note(), json);
        assertTrue(json.toString(), json.toString().contains("\"text\":\"a\\u0009b\\u000d\\n\\\"c\\\"\\u0001\""));
        assertTrue(json.toString(), json.toString().contains("\"encoded\":\"d\\u0009e\""));
    }
}
