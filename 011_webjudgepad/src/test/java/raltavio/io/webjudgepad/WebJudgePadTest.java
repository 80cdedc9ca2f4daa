/*
 * Drives the web judge pad device over real HTTP on the loopback interface, as a judge's browser
 * would. Each test builds a host with five judges, starts the device on a free port, fetches the
 * root page for a session cookie, then posts to /state and /input. Awards the device accepts show
 * up in the host's updates queue. Refusals show up as HTTP 403 or as messages in the host's errors
 * queue. After each test the device is disconnected, so the next test's device can use a port of
 * its own.
 */
package raltavio.io.webjudgepad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import raltavio.io.AwardRequest;
import raltavio.io.AwardResponse;
import raltavio.io.CompetitionHost;
import raltavio.io.Device;
import raltavio.io.DeviceHost;
import raltavio.io.DeviceOperation;
import raltavio.io.Driver;
import raltavio.raltavio.Award;
import raltavio.raltavio.data.Judge;
import raltavio.raltavio.data.Participant;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WebJudgePadTest {

    private CompetitionHost host;
    private Device device;
    private int port;

    @Before
    public void newCompetition() throws Exception {
        host = new CompetitionHost(5);
    }

    @After
    public void disconnect() throws IOException {
        if (device != null)
            device.disconnect();
    }

    /** Connects the judge pads as the results-input window does and shows the current diver. */
    private void connect(String... config) throws Exception {
        // Port 0 lets the system pick a free port. The socket is closed right away so that the
        // device can bind the same number.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        Driver driver = CompetitionHost.loadDriver(Driver.class, WebJudgePadDriverImpl.class.getName());
        // The settings form a flat key/value list with the port first. For example,
        // connect("usePassword", "true") gives ["port", "<n>", "usePassword", "true"].
        String[] settings = new String[config.length + 2];
        settings[0] = "port";
        settings[1] = Integer.toString(port);
        System.arraycopy(config, 0, settings, 2, config.length);
        device = driver.newDevice(host, CompetitionHost.config(driver, settings), null);
        device.connect();
        // DIVER_CHANGED makes the device take the current diver before any pad asks for state; the
        // first test checks that diver's name in the state.
        device.execute(DeviceOperation.UPDATE, DeviceHost.State.DIVER_CHANGED);
    }

    /** @return status, body, Set-Cookie and Content-Type of the answer */
    private String[] request(String method, String path, String cookie, String body) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        con.setRequestMethod(method);
        // An unrelated cookie is sent before SID, so the device has to find SID in a list of
        // cookies.
        if (cookie != null)
            con.setRequestProperty("Cookie", "theme=dark; SID=" + cookie);
        if (body != null) {
            con.setDoOutput(true);
            con.getOutputStream().write(body.getBytes(StandardCharsets.ISO_8859_1));
        }
        int status = con.getResponseCode();
        // For status 400 and up, HttpURLConnection throws from getInputStream, so the body is read
        // from the error stream instead.
        InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
        String answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        String setCookie = con.getHeaderField("Set-Cookie");
        // The array holds the status as text, the body, the session id with "SID=" cut off (null
        // when no cookie is set) and the content type.
        return new String[] { Integer.toString(status), answer,
                setCookie == null ? null : setCookie.substring("SID=".length()), con.getContentType() };
    }

    /**
     * A GET of the root page without a cookie is answered with a new session; index 2 is its id.
     */
    private String sessionCookie() throws IOException {
        return request("GET", "/", null, null)[2];
    }

    /**
     * Gives the lowercase hex SHA-1 of the UTF-8 text, 40 characters. The tests hash
     * "cookie;judge;award;password", or "cookie;judge;password" for the password check alone.
     */
    private static String auth(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @Test
    public void padGetsPageAndStateAndSendsTheRequestedAward() throws Exception {
        connect();
        String[] page = request("GET", "/", null, null);
        assertEquals("200", page[0]);
        assertEquals("text/html;charset=UTF-8", page[3]);
        try (InputStream app = WebServerImpl.class.getResourceAsStream("app.html")) {
            assertEquals(new String(app.readAllBytes(), StandardCharsets.UTF_8), page[1]);
        }
        String cookie = page[2];
        // Session ids are exactly ten characters long.
        assertEquals(10, cookie.length());
        assertEquals("image/png", request("GET", "/favicon.ico", null, null)[3]);

        // Request bodies are newline-separated key=value lines, not URL-encoded forms.
        String[] state = request("POST", "/state", cookie, "judge=1");
        assertEquals("200", state[0]);
        assertEquals("application/json", state[3]);
        Participant diver = host.cc.getDiverCtrl().getParticipants(host.diver)[0];
        assertTrue(state[1], state[1].contains("\"eventName\":\"" + host.getEventName(host.event) + "\""));
        assertTrue(state[1], state[1].contains("\"judgeCount\":5,\"judgeNames\":[\"J0\",\"J1\",\"J2\",\"J3\",\"J4\"]"));
        assertTrue(state[1], state[1].contains("\"name\":[\"" + diver.getName(host.getNameFormat()) + "\",null]"));
        // No award request is pending yet, so the state ends with a null request.
        assertTrue(state[1], state[1].endsWith("\"request\":null}"));

        AwardRequest request = new AwardRequest();
        // A default AwardRequest asks every judge, which the state shows as five true flags.
        device.execute(DeviceOperation.GET_AWARDS, request);
        state = request("POST", "/state", cookie, "judge=2");
        assertTrue(state[1], state[1].contains("\"request\":{\"judges\":[true,true,true,true,true]"));

        // The pad numbers judges from 1 and the update numbers them from 0, so judge=2 arrives as
        // pos 1. The raw value 15 is passed through unchanged.
        assertEquals("200", request("POST", "/input", cookie, "judge=2\ninput=15")[0]);
        CompetitionHost.Update update = host.updates.poll(5, TimeUnit.SECONDS);
        assertSame(request, update.request);
        // Four more judges still owe awards, so this update is not the last.
        assertFalse(update.last);
        assertEquals(1, update.awards.length);
        assertEquals(AwardResponse.Type.JUDGE, update.awards[0].type);
        assertEquals(1, update.awards[0].pos);
        assertEquals(15, update.awards[0].value);
    }

    @Test
    public void wrongPasswordOrSessionIsRefused() throws Exception {
        // The password contains a non-ASCII letter, so a match depends on hashing it as UTF-8 on
        // both sides.
        connect("usePassword", "true", "password", "p\u00e4ss");
        String cookie = sessionCookie();
        device.execute(DeviceOperation.GET_AWARDS, new AwardRequest());

        // Changing the first character of the cookie gives an unknown session.
        assertEquals("403", request("POST", "/state", "x" + cookie.substring(1), "judge=3")[0]);
        assertEquals("403", request("POST", "/input", cookie, "judge=3\ninput=14")[0]);
        // The hash uses an ASCII "pass" in place of the configured password, so it does not match.
        assertEquals("403", request("POST", "/input", cookie,
                "judge=3\ninput=14\nauth=" + auth(cookie + ";3;14;pass"))[0]);
        assertTrue(host.updates.isEmpty());

        // the page checks the password before any award
        assertEquals("200", request("POST", "/input", cookie, "judge=3\nauth=" + auth(cookie + ";3;p\u00e4ss"))[0]);
        // A correct password-only check is accepted but yields no award.
        assertTrue(host.updates.isEmpty());
        assertEquals("200", request("POST", "/input", cookie,
                "judge=3\ninput=14\nauth=" + auth(cookie + ";3;14;p\u00e4ss"))[0]);
        assertEquals(14, host.updates.poll(5, TimeUnit.SECONDS).awards[0].value);
    }

    @Test
    public void requestOfOneJudgeWaitsForThatJudge() throws Exception {
        connect();
        String cookie = sessionCookie();
        // judge 1's pad is online, but only judge 3 is asked
        request("POST", "/state", cookie, "judge=1");
        // Mode JUDGE with index 2 asks only the judge the pad calls judge 3.
        AwardRequest request = new AwardRequest(AwardRequest.Mode.JUDGE, 2);
        device.execute(DeviceOperation.GET_AWARDS, request);

        // The pad still gets 200 for an award nobody asked for. The refusal goes to the host's
        // errors instead, where input 12 appears as 6.0.
        assertEquals("200", request("POST", "/input", cookie, "judge=1\ninput=12")[0]);
        assertTrue(host.updates.isEmpty());
        // The decimal separator follows the locale, so a comma is turned into a point before
        // comparing.
        assertEquals("Judge 1: award 6.0 was not requested",
                host.errors.poll(5, TimeUnit.SECONDS).replace(',', '.'));

        request("POST", "/input", cookie, "judge=3\ninput=13");
        CompetitionHost.Update update = host.updates.poll(5, TimeUnit.SECONDS);
        // Only one judge was asked, so this single award ends the request: pos 2, value 13.
        assertTrue(update.last);
        assertArrayEquals(new int[] { 2, 13 }, new int[] { update.awards[0].pos, update.awards[0].value });
    }

    /**
     * Collects the text of every JLabel, depth first, nested containers included.
     */
    private static void texts(Container c, List<String> texts) {
        for (Component child : c.getComponents()) {
            if (child instanceof JLabel)
                texts.add(((JLabel) child).getText());
            if (child instanceof Container)
                texts((Container) child, texts);
        }
    }

    @Test
    public void statusWindowShowsAddressJudgesAndAwards() throws Exception {
        connect();
        JFrame parent = new JFrame();
        try {
            // The control window is opened as a window owned by the parent frame, which is how the
            // test finds it afterwards.
            device.execute(DeviceOperation.OPEN_CONTROL, parent);
            String cookie = sessionCookie();
            device.execute(DeviceOperation.GET_AWARDS, new AwardRequest());
            request("POST", "/input", cookie, "judge=2\ninput=15");
            // the results-input window puts the award into its field and tells the devices
            host.awardFields[1] = host.updates.poll(5, TimeUnit.SECONDS).awards[0].value;
            device.execute(DeviceOperation.UPDATE, DeviceHost.State.AWARDS_CHANGED);

            List<String> texts = new ArrayList<>();
            // Swing components are read on the event thread; invokeAndWait blocks until the labels
            // are gathered.
            SwingUtilities.invokeAndWait(() -> texts(parent.getOwnedWindows()[0], texts));
            assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("http://") && t.endsWith("/")));
            for (Judge judge : host.cc.getJudges())
                assertTrue(texts.toString(), texts.contains(host.cc.getJudgeCtrl().getNameWithTeam(judge)));
            assertTrue(texts.toString(), texts.contains(Award.toString(15)));
        } finally {
            parent.dispose();
        }
    }
}
