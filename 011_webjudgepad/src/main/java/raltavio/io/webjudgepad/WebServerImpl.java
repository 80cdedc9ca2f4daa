/*
 * Serves the judge pad web app over HTTP and passes judge input to a state handler. GET / returns
 * the HTML app and sets an SID session cookie; GET /favicon.ico returns a PNG. Each POST must
 * carry that cookie, then /state returns the handler's JSON state and /input can also deliver an
 * award, first checked against a SHA-1 digest when a password is configured. One instance serves
 * as processor for every request, and reuses its reqProps and sha1 fields, clearing or resetting
 * them before each use. Problems are reported to the handler through ioError.
 */
package raltavio.io.webjudgepad;

import fi.huusko.net.http.server.AbstractConnectionProcessor;
import fi.huusko.net.http.server.Request;
import fi.huusko.net.http.server.RequestProcessor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Logger;

public class WebServerImpl extends AbstractConnectionProcessor implements RequestProcessor {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    
    private static final Logger LOG = Logger.getLogger(WebServerImpl.class.getName());
    
    /**
     * Sixty-six symbols: lowercase and uppercase letters, digits and four punctuation marks, none
     * of which end a cookie value.
     */
    private static final String COOKIE_ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890_-,.";
    
    private final WebJudgePadDeviceImpl.PadStateHandler handler;
    private final Properties reqProps;
    private final boolean develApp;
    private final byte[] app;
    private final byte[] favicon;
    private final String password;
    private final String cookie;
    private final MessageDigest sha1;
    
    /**
     * The password must be non-null because handleInput calls isEmpty on it; an empty one turns
     * the auth check off. A null cookie gets a random one, so a fresh session is made unless a
     * value is passed in to reuse.
     */
    WebServerImpl(WebJudgePadDeviceImpl.PadStateHandler handler, String password, String cookie) {
        this.reqProps = new Properties();
        this.handler = handler;
        this.password = password;
        try {
            // The bundled app.html is read fully into memory once; an I/O failure while loading
            // either resource is rethrown unchecked, so construction fails.
            InputStream appResource = getClass().getResourceAsStream("app.html");
            ByteArrayOutputStream buf = new ByteArrayOutputStream(4096);
            byte[] rbuf = new byte[1024];
            while (true) {
                int count = appResource.read(rbuf);
                if (count == -1) break;
                buf.write(rbuf, 0, count);
            }
            appResource.close();
            this.app = buf.toByteArray();        
            // When the appFile system property is set, readApp rereads that file on every GET, so
            // edits show up without a restart.
            this.develApp = (System.getProperty("raltavio.io.webjudgepad.appFile") != null);
            if (this.develApp) {
                LOG.warning("HTML application from file " + System.getProperty("raltavio.io.webjudgepad.appFile"));
            }
            appResource = getClass().getResourceAsStream("/raltavio/gui/raltavio-sq.png");
            // The same buffer is reused for the icon after reset, which empties it while keeping
            // its capacity.
            buf.reset();
            while (true) {
                int count = appResource.read(rbuf);
                if (count == -1) break;
                buf.write(rbuf, 0, count);
            }
            appResource.close();
            this.favicon = buf.toByteArray();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        if (cookie == null) {
            // Ten characters drawn uniformly from the alphabet with SecureRandom.
            SecureRandom rnd = new SecureRandom();
            char[] cookieChars = new char[10];
            for (int i=0; i<cookieChars.length; i++) {
                cookieChars[i] = COOKIE_ALPHABET.charAt(rnd.nextInt(COOKIE_ALPHABET.length()));
            }
            this.cookie = new String(cookieChars);
        } else {
            this.cookie = new String(cookie);
        }
        try {
            this.sha1 = MessageDigest.getInstance("SHA-1");
        } catch (GeneralSecurityException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    public String getCookie() {
        return cookie;
    }
    
    private byte[] readApp() throws IOException {
        if (this.develApp) {
            String appFileName = System.getProperty("raltavio.io.webjudgepad.appFile");
            FileInputStream appInput = new FileInputStream(appFileName);
            ByteArrayOutputStream buf = new ByteArrayOutputStream(4096);
            byte[] rbuf = new byte[1024];
            while (true) {
                int count = appInput.read(rbuf);
                if (count == -1) break;
                buf.write(rbuf, 0, count);
            }
            appInput.close();
            return buf.toByteArray();
        } else {
            return this.app;
        }
    }

    @Override
    protected void init(Socket sock) throws IOException {
        super.init(sock);
        // A 900 ms read timeout bounds how long a connection waits for data, and TCP_NODELAY
        // disables Nagle's algorithm so small JSON replies are sent at once.
        sock.setSoTimeout(900);
        sock.setTcpNoDelay(true);
    }

    @Override
    protected int getInitialHeaderBufferSize() {
        return 1024;
    }

    @Override
    protected void handleIOException(IOException ex) {
        handler.ioError(ex.getLocalizedMessage());
    }

    @Override
    protected void handleApplicationException(Throwable t, Request request, boolean requestFinished) {
        t.printStackTrace();
        this.handler.ioError(t.toString());
    }

    @Override
    protected RequestProcessor getRequestProcessor(Request request) {
        return this;
    }

    /**
     * GET requests need no cookie, since GET / is what hands the cookie out; any method other than
     * GET and POST receives 501.
     */
    @Override
    public void process(Request request) throws IOException {
        String method = request.getMethod();
        if ("GET".equals(method)) {
            if ("/".equals(request.getRequestURI())) {
                getApp(request);
            } else if ("/favicon.ico".equals(request.getRequestURI())) {
                getFavicon(request);
            } else {
                handler.ioError(request.getRequestURI() + ": unexpected URI");
                request.setResponseStatus(404, "Resource Not Found");
            }
        } else if ("POST".equals(method)) {
            String cookieHeader = request.getRequestHeader("cookie");
            boolean cookieFound = false;
            if (cookieHeader != null) {
                // Only the first SID entry counts; with header "a=1; SID=xyz" the trimmed part
                // "SID=xyz" is compared as "xyz" against the server cookie.
                for (String cookie: cookieHeader.split(";")) {
                    cookie = cookie.trim();
                    if (cookie.startsWith("SID=")) {
                        cookieFound = cookie.substring(4).equals(this.cookie);
                        break;
                    }
                }
            }
            if (!cookieFound) {
                LOG.warning("no valid session cookie in request");
                // A missing header is also reported to the handler, while a wrong or absent SID
                // value is only logged; both get 403.
                if (cookieHeader == null) {
                    this.handler.ioError("No cookie");
                }
                request.setResponseStatus(403, "Forbidden");
                return;
            }
            if ("/state".equals(request.getRequestURI())) {
                getState(request);
            } else if ("/input".equals(request.getRequestURI())) {
                handleInput(request);
            } else {
                handler.ioError(request.getRequestURI() + ": unexpected URI");
                request.setResponseStatus(404, "Resource Not Found");
            }
        } else {
            handler.ioError(method + ": unexpected method");
            request.setResponseStatus(501, "Not Implemented");
        }
    }
    
    private void getApp(Request request) throws IOException {
        byte[] app = readApp();
        request.setResponseHeader("Content-Type", "text/html;charset=UTF-8");
        request.setResponseHeader("Content-Length", Integer.toString(app.length));
        request.setResponseHeader("Set-Cookie", "SID=" + cookie);
        request.getOutputStream().write(app);
    }
    
    private void getFavicon(Request request) throws IOException {
        request.setResponseHeader("Content-Type", "image/png");
        request.setResponseHeader("Content-Length", Integer.toString(favicon.length));
        request.getOutputStream().write(favicon);
    }
    
    /**
     * The POST body is parsed in java.util.Properties format, key=value lines; a missing judge
     * parameter defaults to -1 and is still passed to the handler.
     */
    private void getState(Request request) throws IOException {
        int judge;
        this.reqProps.clear();
        this.reqProps.load(request.getInputStream());
        try {
            judge = Integer.parseInt(this.reqProps.getProperty("judge", "-1"));
        } catch (NumberFormatException ex) {
            handler.ioError("invalid judge number");
            request.setResponseStatus(400, "Bad Request");
            return;
        }
        byte[] state = handler.getState(judge);
        request.setResponseHeader("Content-Type", "application/json");
        request.setResponseHeader("Content-Length", Integer.toString(state.length));
        request.getOutputStream().write(state);
    }
    
    private void handleInput(Request request) throws IOException {
        int judge;
        this.reqProps.clear();
        this.reqProps.load(request.getInputStream());
        try {
            judge = Integer.parseInt(this.reqProps.getProperty("judge", "-1"));
        } catch (NumberFormatException ex) {
            handler.ioError("invalid judge number");
            request.setResponseStatus(400, "Bad Request");
            return;
        }
        String input = this.reqProps.getProperty("input");
        // auth must be 40 hex digits, the 20-byte SHA-1 digest in hex, with two digits per byte,
        // high nibble first.
        if (!password.isEmpty()) {
            String auth = this.reqProps.getProperty("auth");
            if (auth == null) {
                LOG.warning("no auth parameter in request");
                handler.ioError("no auth");
                request.setResponseStatus(403, "Forbidden");
                return;
            }
            if (auth.length() != 40) {
                LOG.warning("invalid auth length " + auth.length());
                this.handler.ioError("invalid authentication length");
                request.setResponseStatus(403, "Forbidden");
                return;
            }
            byte[] authBytes = new byte[20];
            for (int i=0; i<20; i++) {
                int b1 = Character.digit(auth.charAt(i * 2), 16);
                int b2 = Character.digit(auth.charAt(i * 2 + 1), 16);
                if (b1 == -1 || b2 == -1) {
                    LOG.warning("invalid auth data " + auth);
                    handler.ioError("invalid authentication");
                    request.setResponseStatus(403, "Forbidden");
                    return;
                }
                authBytes[i] = (byte) ((b1 << 4) | b2);
            }
            // The digest covers cookie, judge, input when present, and password, joined by
            // semicolons: cookie abc, judge 2, input 75 and password p give "abc;2;75;p", and
            // without input "abc;2;p". The byte arrays are compared with Arrays.equals.
            String authInput;
            if (input == null) {
                authInput = cookie + ";" + judge + ";" + password;
            } else {
                authInput = cookie + ";" + judge + ";" + input + ";" + password;
            }
            sha1.reset();
            byte[] digest = sha1.digest(authInput.getBytes(UTF8));
            if (!Arrays.equals(authBytes, digest)) {
                LOG.severe("invalid authentication: got " + auth);
                handler.ioError("wrong authentication");
                request.setResponseStatus(403, "Forbidden");
                return;
            }
        }
        // Only a positive judge number with an input is treated as an award; other requests fall
        // through and just get the current state. A non-numeric input is refused with 400 before
        // the handler is told.
        if (judge > 0 && input != null) {
            int award;
            try {
                award = Integer.parseInt(input);                    
            } catch (NumberFormatException ex) {
                handler.ioError("invalid award");
                request.setResponseStatus(400, "Bad Request");
                return;
            }
            handler.awardReceived(judge, award);
        }
        byte state[] = handler.getState(judge);
        request.setResponseHeader("Content-Type", "application/json");
        request.setResponseHeader("Content-Length", Integer.toString(state.length));
        request.getOutputStream().write(state);
    }    
}
