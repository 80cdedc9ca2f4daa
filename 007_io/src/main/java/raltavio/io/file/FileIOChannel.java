/*
 * Presents one file as a channel. Writes append to the file and are forced to the storage device
 * before they return. Reads use a separate stream that starts at the beginning of the file and is
 * created on the first read or input check. The append stream's presence is the open or closed
 * state, and close releases both streams.
 */
package raltavio.io.file;

import raltavio.io.IOChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileIOChannel implements IOChannel {
    private final File file;
    private FileInputStream in;
    private FileOutputStream out;

    public FileIOChannel(File file) {
        this.file = file;
    }

    @Override
    public void open(int timeout) throws IOException {
        // Append mode keeps the existing contents, and the timeout argument is not used.
        out = new FileOutputStream(file, true);
    }

    @Override
    public void close() throws IOException {
        if (out != null) {
            try {
                out.close();
            } finally {
                out = null;
                if (in != null) {
                    in.close();
                    in = null;
                }
            }
        }
    }

    @Override
    public boolean isClosed() {
        return out == null;
    }

    @Override
    public void write(byte[] data, int offs, int len) throws IOException {
        out.write(data, offs, len);
        out.flush();
        // Flush hands buffered bytes to the operating system, and sync then waits until the device
        // holds them.
        out.getFD().sync();
    }

    @Override
    public void setReadTimeout(int timeout) {
    }

    @Override
    public int read(byte[] buf, int offs, int len) throws IOException {
        if (in == null)
            in = new FileInputStream(file);
        return in.read(buf, offs, len);
    }

    @Override
    public boolean waitForInput(int timeout) throws IOException {
        if (in == null)
            in = new FileInputStream(file);
        // Reports only whether unread bytes exist now, and the timeout is not used.
        return in.available() > 0;
    }

    @Override
    public void interruptWait() throws IOException {
    }
}
