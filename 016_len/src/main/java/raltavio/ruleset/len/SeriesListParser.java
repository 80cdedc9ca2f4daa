/*
 * Parses a series list text into a map from Series to SeriesSpec. Blank lines and lines starting
 * with # are skipped. Each remaining block is one or more type specs separated by "|", followed by
 * a properties body in braces. Every type spec in a block gets its own SeriesSpec built from the
 * same properties, and a repeated series replaces the earlier entry.
 */
package raltavio.ruleset.len;

import raltavio.competition.Series;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Simple parser for series list files.
 */
public class SeriesListParser {

    /**
     * Reads the whole stream into memory and decodes it as ISO-8859-1.
     */
    private String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(8192);
        byte[] buf = new byte[2048];
        while(true) {
            int count = in.read(buf);
            if (count == -1) break;
            buffer.write(buf, 0, count);
        }
        return new String(buffer.toByteArray(), "ISO-8859-1");
    }

    public Map<Series, SeriesSpec> parseSeriesList(InputStream in) throws IOException {
        Map<Series, SeriesSpec> result = new HashMap<Series, SeriesSpec>();
        Properties props = new Properties();
        String text = read(in);
        int pos = 0;
        while (pos < text.length()) {
            if (text.charAt(pos) == '\n') {
                pos++;
                continue;
            } else if (text.charAt(pos) == '#') {
                // skip comment
                pos = text.indexOf('\n', pos) + 1;
                // indexOf returns -1 when no newline follows the comment, and -1 + 1 is 0, so 0
                // signals end of text.
                if (pos == 0) {
                    // end of document reached
                    break;
                }
                continue;
            }
            // The body ends at the first "}" after the position, so a body cannot itself contain a
            // closing brace. A missing "{" makes substring throw.
            int openIdx = text.indexOf('{', pos);
            int endIdx = text.indexOf('}', pos);
            String typeSpecs = text.substring(pos, openIdx);
            // The Properties object is reused between blocks, so clearing it stops keys from an
            // earlier block leaking in; each SeriesSpec copies its values out during construction.
            props.clear();
            props.load(new StringReader(text.substring(openIdx+1, endIdx)));
            // For example, "NORMAL,MEN,A,ONE_METER|NORMAL,WOMEN,A,ONE_METER" yields two specs;
            // surrounding whitespace is trimmed per spec.
            for (String typeSpec: typeSpecs.split("\\|")) {
                SeriesSpec ss = new SeriesSpec(typeSpec.trim(), props);
                result.put(ss.series, ss);
            }
            pos = endIdx + 1;
        }
        return result;
    }

}
