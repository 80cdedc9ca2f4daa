/*
 * Stand-in for the maker's HTTP server library fi.huusko.net.http.server, written for
 * Raltavio from the calls in raltavio.io.webjudgepad (not the maker's code).
 */
package fi.huusko.net.http.server;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * One HTTP request on a connection and its response. The response status line and headers
 * are written before the first body byte, or when the request is finished.
 */
public class Request {
    private final String method;
    private final String requestURI;
    private final Map<String, String> requestHeaders;
    private final BodyInputStream body;
    private final OutputStream out;
    private final Map<String, String> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private int status = 200;
    private String statusMessage = "OK";
    private boolean committed;

    private final OutputStream responseBody = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            commit();
            out.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            commit();
            out.write(b, off, len);
        }

        @Override
        public void flush() throws IOException {
            out.flush();
        }
    };

    /**
     * @param requestHeaders the request headers, names in lower case
     */
    Request(String method, String requestURI, Map<String, String> requestHeaders, InputStream in,
            OutputStream out) throws IOException {
        this.method = method;
        this.requestURI = requestURI;
        this.requestHeaders = requestHeaders;
        this.out = out;
        long length = 0;
        String contentLength = requestHeaders.get("content-length");
        if (contentLength != null) {
            try {
                length = Long.parseLong(contentLength);
            } catch (NumberFormatException ex) {
                throw new IOException("invalid Content-Length: " + contentLength);
            }
        }
        this.body = new BodyInputStream(in, length);
    }

    public String getMethod() {
        return method;
    }

    /**
     * Returns the request target as sent, query included.
     */
    public String getRequestURI() {
        return requestURI;
    }

    public String getRequestHeader(String name) {
        return requestHeaders.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Returns the request body; it ends after Content-Length bytes.
     */
    public InputStream getInputStream() {
        return body;
    }

    public void setResponseStatus(int status, String message) {
        this.status = status;
        this.statusMessage = message;
    }

    public void setResponseHeader(String name, String value) {
        responseHeaders.put(name, value);
    }

    public OutputStream getOutputStream() {
        return responseBody;
    }

    boolean isCommitted() {
        return committed;
    }

    /**
     * Reads what is left of the request body and sends the response if it is not sent yet.
     */
    void finish() throws IOException {
        byte[] buf = new byte[512];
        while (body.read(buf) != -1) {
        }
        if (!committed && !responseHeaders.containsKey("Content-Length")) {
            responseHeaders.put("Content-Length", "0");
        }
        commit();
        out.flush();
    }

    private void commit() throws IOException {
        if (committed) {
            return;
        }
        committed = true;
        StringBuilder head = new StringBuilder(256);
        head.append("HTTP/1.1 ").append(status).append(' ').append(statusMessage).append("\r\n");
        for (Map.Entry<String, String> header : responseHeaders.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private static final class BodyInputStream extends FilterInputStream {
        private long remaining;

        BodyInputStream(InputStream in, long length) {
            super(in);
            this.remaining = length;
        }

        @Override
        public int read() throws IOException {
            if (remaining <= 0) {
                return -1;
            }
            int c = super.read();
            if (c != -1) {
                remaining--;
            }
            return c;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (remaining <= 0) {
                return -1;
            }
            int count = super.read(b, off, (int) Math.min(len, remaining));
            if (count > 0) {
                remaining -= count;
            }
            return count;
        }

        @Override
        public void close() {
            // the connection closes the socket
        }
    }
}
