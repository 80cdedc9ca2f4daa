/*
 * Stand-in for the maker's HTTP server library fi.huusko.net.http.server, written for
 * Raltavio from the calls in raltavio.io.webjudgepad (not the maker's code).
 */
package fi.huusko.net.http.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Serves one HTTP/1.1 request per connection ("Connection: close"): parses the request
 * line and headers, hands the request to the processor and sends its response.
 */
public abstract class AbstractConnectionProcessor {

    /**
     * Called once for each accepted socket, before the request is read.
     */
    protected void init(Socket sock) throws IOException {
    }

    protected int getInitialHeaderBufferSize() {
        return 1024;
    }

    protected void handleIOException(IOException ex) {
    }

    /**
     * Called when the processor throws something else than an IOException. The response
     * becomes 500 if nothing of it was sent yet.
     */
    protected void handleApplicationException(Throwable t, Request request, boolean requestFinished) {
    }

    protected abstract RequestProcessor getRequestProcessor(Request request);

    /**
     * Serves an accepted socket and closes it.
     */
    public void processConnection(Socket sock) {
        try {
            try {
                init(sock);
                serve(sock);
            } finally {
                sock.close();
            }
        } catch (IOException ex) {
            handleIOException(ex);
        }
    }

    private void serve(Socket sock) throws IOException {
        InputStream in = new BufferedInputStream(sock.getInputStream());
        String head = readHead(in);
        if (head == null) {
            // closed or idle before the first byte (e.g. a browser's preconnect)
            return;
        }
        String[] lines = head.split("\r?\n");
        String[] requestLine = lines[0].split(" ");
        if (requestLine.length != 3) {
            throw new IOException("invalid request line: " + lines[0]);
        }
        Map<String, String> headers = new HashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                headers.merge(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT),
                        lines[i].substring(colon + 1).trim(), (a, b) -> a + ", " + b);
            }
        }
        Request request = new Request(requestLine[0], requestLine[1], headers, in,
                new BufferedOutputStream(sock.getOutputStream()));
        try {
            getRequestProcessor(request).process(request);
        } catch (IOException ex) {
            throw ex;
        } catch (Throwable t) {
            handleApplicationException(t, request, request.isCommitted());
            if (!request.isCommitted()) {
                request.setResponseStatus(500, "Internal Server Error");
                request.setResponseHeader("Content-Length", "0");
            }
        }
        request.finish();
    }

    /**
     * Reads the request line and headers up to the empty line.
     *
     * @return the head, or null if the connection brought no byte
     */
    private String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream(getInitialHeaderBufferSize());
        int newlines = 0;
        while (newlines < 2) {
            int c;
            try {
                c = in.read();
            } catch (SocketTimeoutException ex) {
                if (buf.size() == 0) {
                    return null;
                }
                throw ex;
            }
            if (c == -1) {
                if (buf.size() == 0) {
                    return null;
                }
                throw new EOFException("connection closed in the request header");
            }
            if (c == '\n') {
                newlines++;
            } else if (c != '\r') {
                newlines = 0;
            }
            buf.write(c);
        }
        return buf.toString(StandardCharsets.ISO_8859_1).trim();
    }
}
