package raltavio.gui.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

/**
 * Log handler writing to a new file in a directory on each start.
 *
 * <p>
 * The file is named after the base name with {@code _} replaced by {@code .}
 * and the start time appended, e.g. {@code raltavio.log.20240131-142530}.
 * </p>
 */
public class FileHandler extends StreamHandler {

    private final File logFile;

    public FileHandler(File dir, String baseName, Formatter formatter)
    throws IOException {
        // The base name with '_' turned into '.', then the start time to the second.
        String prefix = baseName.replace('_', '.') + "." +
            new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        File file = new File(dir, prefix);
        // Appends -1, -2 and so on until the name is free, so two starts in the same second do not
        // share a file.
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, prefix + "-" + i);
        }
        logFile = file;
        // A missing directory makes this throw, and the constructor fails with an IOException.
        setOutputStream(new FileOutputStream(file));
        setFormatter(formatter);
    }

    public String getLogFileName() {
        return logFile.getAbsolutePath();
    }

    @Override
    public synchronized void publish(LogRecord record) {
        super.publish(record);
        // Flushes every record, so the file holds all records published so far.
        flush();
    }

}
