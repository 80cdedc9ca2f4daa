/*
 * Runs a small HTTP server on the loopback address and points the HTTP client channel at it. The
 * handler stores the method, Authorization header and body of each request in a queue and answers
 * "stored", with status 500 on the /fail path. The tests read that queue to see what the channel
 * sent. Each write must become one POST whose answer can be read back, and the Authorization
 * header must depend on authType. An error status must make write throw, and an auth type without
 * credentials must be refused.
 */
package raltavio.io.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import raltavio.io.CompetitionHost;
import raltavio.io.IOChannel;
import raltavio.io.IODriver;
import raltavio.io.InvalidConfigurationException;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HTTPClientChannelTest {

    private static final byte[] BODY = "result=7.5".getBytes(StandardCharsets.UTF_8);

    private HttpServer server;
    /** method, Authorization header and body of each request */
    private final BlockingQueue<String[]> requests = new LinkedBlockingQueue<>();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back through getAddress for the
        // URL; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(new String[] { exchange.getRequestMethod(),
                    exchange.getRequestHeaders().getFirst("Authorization"), body });
            byte[] answer = "stored".getBytes(StandardCharsets.UTF_8);
            // Only the exact path /fail gets 500; every other path, such as /post, gets 200.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200,
                    answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private IOChannel channel(String path, String authType, String credentials) throws Exception {
        IODriver driver = CompetitionHost.loadDriver(IODriver.class, HTTPClientDriver.class.getName());
        Properties props = new Properties();
        props.setProperty("url", "http://127.0.0.1:" + server.getAddress().getPort() + path);
        props.setProperty("authType", authType);
        if (credentials != null)
            props.setProperty("credentials", credentials);
        IOChannel channel = driver.newChannel(props);
        // newChannel and open both run here, so a configuration error from either one reaches the
        // caller.
        channel.open(0);
        return channel;
    }

    private String[] post(String authType, String credentials) throws Exception {
        IOChannel channel = channel("/post", authType, credentials);
        channel.write(BODY, 0, BODY.length);
        byte[] answer = new byte[32];
        // The 32-byte buffer is larger than "stored"; read returns the count of bytes read, and
        // that count bounds the string.
        assertEquals("stored", new String(answer, 0, channel.read(answer, 0, answer.length), StandardCharsets.UTF_8));
        channel.close();
        // Waits up to 5 seconds for the handler, which runs on the server's thread, to record the
        // request.
        String[] request = requests.poll(5, TimeUnit.SECONDS);
        assertEquals("POST", request[0]);
        assertEquals("result=7.5", request[2]);
        return request;
    }

    /**
     * Builds the expected header for the HMAC types: the Base64 HMAC of BODY, keyed with the UTF-8
     * bytes of the credentials. Unlike Basic, it has no scheme word in front.
     */
    private static String hmac(String algorithm, String key) throws Exception {
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm));
        return Base64.getEncoder().encodeToString(mac.doFinal(BODY));
    }

    @Test
    public void httpChannelPostsEachWriteWithItsAuthentication() throws Exception {
        // With NONE the request carries no Authorization header, so getFirst gives null.
        assertNull(post("NONE", null)[1]);
        assertEquals("Basic " + Base64.getEncoder().encodeToString("judge:pw".getBytes(StandardCharsets.UTF_8)),
                post("BASIC", "judge:pw")[1]);
        assertEquals(hmac("HmacSHA1", "key1"), post("HMAC_SHA1", "key1")[1]);
        assertEquals(hmac("HmacSHA256", "key2"), post("HMAC_SHA256", "key2")[1]);
    }

    @Test
    public void httpChannelFailsOnAnErrorStatus() throws Exception {
        IOChannel channel = channel("/fail", "NONE", null);
        try {
            channel.write(BODY, 0, BODY.length);
            fail();
        } catch (IOException ex) {
            // The message must carry the status code with a space on each side.
            assertTrue(ex.getMessage(), ex.getMessage().contains(" 500 "));
        }
    }

    @Test
    public void authenticationNeedsCredentials() throws Exception {
        try {
            // BASIC needs credentials, so this call must throw before any request is sent.
            channel("/post", "BASIC", null);
            fail();
        } catch (InvalidConfigurationException ex) {
            assertEquals("Invalid authentication or missing credentials", ex.getMessage());
        }
    }
}
