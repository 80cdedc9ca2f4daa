/*
 * Talks TCP to one fixed address and port, with open creating a socket and close dropping it. The
 * read timeout may be set before or after open: it is kept in a field and applied to the socket
 * whenever one exists. Reads and writes go straight to the socket streams and need an open
 * channel.
 */
package raltavio.io.net;

import raltavio.io.IOChannel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

public class TCPClientChannel implements IOChannel {
    private final InetSocketAddress addr;
    private Socket sock;
    private int readTimeout;

    public TCPClientChannel(InetAddress addr, int port) {
        this.addr = new InetSocketAddress(addr, port);
    }

    @Override
    public void open(int timeout) throws IOException {
        // Opening again without close first is a state error.
        if (this.sock != null)
            throw new IllegalStateException();

        Socket sock = new Socket();
        sock.connect(addr, timeout);
        try {
            // Disabling Nagle's algorithm sends small writes at once; failing to set it is not
            // fatal.
            sock.setTcpNoDelay(true);
        } catch (SocketException e) {}
        // A timeout of 0, the field default, makes reads block without limit; otherwise a read
        // throws SocketTimeoutException when it runs out.
        sock.setSoTimeout(readTimeout);
        // Assigned only after connect succeeds, so a failed open leaves the channel closed.
        this.sock = sock;
    }

    @Override
    public void close() throws IOException {
        // Only explicitly close if not already closed.
        if (sock != null) {
            if (!sock.isClosed()) {
                sock.close();
            }
            sock = null;
        }
    }

    @Override
    public boolean isClosed() {
        // Also reports closed when the socket was closed without going through close.
        if (sock != null)
            return sock.isClosed();
        else
            return true;
    }

    @Override
    public void write(byte[] data, int offs, int len) throws IOException {
        sock.getOutputStream().write(data, offs, len);
    }

    @Override
    public void setReadTimeout(int timeout) {
        readTimeout = timeout;
        if (sock != null) {
            try {
                sock.setSoTimeout(timeout);
            } catch (SocketException e) {}
        }
    }

    @Override
    public int read(byte[] buf, int offs, int len) throws IOException {
        return sock.getInputStream().read(buf, offs, len);
    }

    @Override
    public boolean waitForInput(int timeout) throws IOException {
        // Always false; input is obtained only through blocking reads with the read timeout.
        return false;
    }

    @Override
    public void interruptWait() throws IOException {
    }
}
