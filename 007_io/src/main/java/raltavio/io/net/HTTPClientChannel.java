/*
 * Turns each write into one HTTP POST of the written bytes and buffers the whole response body for
 * later reads. The constructor reads the URL, timeouts in seconds and the authentication mode from
 * the properties. open and close only flip a flag, because no connection outlives a write. Each
 * write clears the previous response, so reads return only the reply to the latest write.
 * waitForInput reports whether buffered bytes remain.
 */
package raltavio.io.net;

import raltavio.io.IOChannel;
import raltavio.io.InvalidConfigurationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HTTPClientChannel implements IOChannel {
    private static final Logger LOG =
        Logger.getLogger(HTTPClientChannel.class.getName());

    private final URL url;
    private final String basicAuth;
    /**
     * One Mac instance serves every write, and write resets it before each use.
     */
    private final Mac mac;
    private boolean open;
    private int connectTimeout;
    private int responseReadTimeout;
    /**
     * Starts at 512 bytes and grows by 4096 when full; it never shrinks, so the two fields below
     * mark the valid bytes and the read position.
     */
    private byte[] responseData = new byte[512];
    private int responseDataLength;
    private int responseDataPos;

    public HTTPClientChannel(Properties config)
        throws InvalidConfigurationException
    {
        String url = config.getProperty("url");
        if (url == null || url.isEmpty())
            throw new InvalidConfigurationException(getString("error.no_url"));
        try {
            this.url = new URL(url);
        } catch (MalformedURLException ex) {
            throw new InvalidConfigurationException(getString("error.invalid_url"));
        }

        try {
            // Timeouts are given in seconds and may be fractional, so "2.5" becomes 2500 ms and
            // the default "5" becomes 5000. The cast truncates, so "0.0004" gives 0, which
            // URLConnection treats as no timeout.
            connectTimeout = (int) (1000 *
                Double.parseDouble(config.getProperty("connectTimeout", "5")));
        } catch (NumberFormatException ex) {
            throw new InvalidConfigurationException(getString("error.invalid_connect_timeout"));
        }

        try {
            responseReadTimeout = (int) (1000 *
                Double.parseDouble(config.getProperty("readTimeout", "5")));
        } catch (NumberFormatException ex) {
            throw new InvalidConfigurationException(getString("error.invalid_read_timeout"));
        }

        AuthType authType;
        try {
            // valueOf needs the exact constant name, so "basic" is rejected, and a missing
            // property means NONE.
            authType = AuthType.valueOf(config.getProperty("authType", "NONE"));
        } catch (IllegalArgumentException ex) {
            throw new InvalidConfigurationException(getString("error.invalid_auth_type"));
        }

        if (authType != AuthType.NONE) {
            String credentials = config.getProperty("credentials");
            if (credentials == null || credentials.isEmpty())
                throw new InvalidConfigurationException(getString("error.invalid_auth_type"));
            byte[] credentialsb = credentials.getBytes(Charset.forName("UTF-8"));

            if (authType == AuthType.BASIC) {
                // The credential string is encoded as given, and HTTP Basic expects it in
                // user:password form.
                basicAuth = "Basic " + Base64.getEncoder().encodeToString(credentialsb);
                mac = null;
            } else if (authType == AuthType.HMAC_SHA1) {
                basicAuth = null;
                try {
                    mac = Mac.getInstance("HmacSHA1");
                    // For both HMAC modes, the UTF-8 bytes of the credentials are the key.
                    mac.init(new SecretKeySpec(credentialsb, "HmacSHA1"));
                } catch (GeneralSecurityException ex) {
                    // should not happen
                    throw new RuntimeException(ex);
                }
            } else if (authType == AuthType.HMAC_SHA256) {
                basicAuth = null;
                try {
                    mac = Mac.getInstance("HmacSHA256");
                    mac.init(new SecretKeySpec(credentialsb, "HmacSHA256"));
                } catch (GeneralSecurityException ex) {
                    // should not happen
                    throw new RuntimeException(ex);
                }
            } else
                throw new InvalidConfigurationException(getString("error.invalid_auth_type"));
        } else {
            basicAuth = null;
            mac = null;
        }
    }

    String getString(String key) {
        return ResourceBundle.getBundle("raltavio.io.net.strings").getString(key);
    }

    /**
     * No network activity happens here, and the timeout is not used; connections are made per
     * write.
     */
    @Override
    public void open(int timeout) {
        open = true;
    }

    @Override
    public void close() {
        open = false;
    }

    @Override
    public boolean isClosed() {
        return !open;
    }

    @Override
    public void write(byte[] data, int offs, int len) throws IOException {
        // The reset comes before the length check, so an empty write also discards the previous
        // response.
        responseDataLength = 0;
        responseDataPos = 0;
        if (len <= 0)
            return;

        URLConnection connection = url.openConnection();
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        connection.setReadTimeout(responseReadTimeout);
        connection.setConnectTimeout(connectTimeout);
        final HttpURLConnection httpConnection;
        // Only HTTP connections get the POST method, the fixed length and the status check; other
        // URL schemes just write and then read.
        if (connection instanceof HttpURLConnection) {
            httpConnection = (HttpURLConnection) connection;
            httpConnection.setRequestMethod("POST");
            // The body streams unbuffered with a Content-Length of exactly len.
            httpConnection.setFixedLengthStreamingMode(len);
        } else
            httpConnection = null;

        if (basicAuth != null)
            connection.setRequestProperty("Authorization", basicAuth);
        else if (mac != null) {
            mac.reset();
            mac.update(data, offs, len);
            byte[] mac = this.mac.doFinal();
            connection.setRequestProperty("Authorization", Base64.getEncoder().encodeToString(mac));
        }

        connection.getOutputStream().write(data, offs, len);
        connection.getOutputStream().close();

        if (httpConnection != null) {
            int status = httpConnection.getResponseCode();
            // On a non-2xx status, the error body is read fully and logged. It is decoded as
            // ISO-8859-1 so any byte maps to a character. An IOException is then thrown, leaving
            // the response buffer empty.
            if (status < 200 || status >= 300) {
                InputStream responseStream = httpConnection.getErrorStream();
                if (responseStream == null)
                    responseStream = httpConnection.getInputStream();
                ByteArrayOutputStream buf = new ByteArrayOutputStream(1024);
                byte[] buf2 = new byte[1024];
                for (;;) {
                    int rsz = responseStream.read(buf2);
                    if (rsz == -1)
                        break;
                    buf.write(buf2, 0, rsz);
                }
                LOG.warning(url + ": response " + status + " " +
                            httpConnection.getResponseMessage() + "\n" +
                            new String(buf.toByteArray(), "ISO-8859-1"));

                throw new IOException("POST to " + url + " failed: " + status + " " +
                                      httpConnection.getResponseMessage());
            }
        }

        InputStream responseStream = connection.getInputStream();
        for (;;) {
            // Growth happens before each read so the requested length is never zero: 512 becomes
            // 4608, then 8704.
            if (responseDataLength == responseData.length)
                responseData = Arrays.copyOf(responseData, responseData.length + 4096);
            int rsz = responseStream.read(responseData, responseDataLength,
                responseData.length - responseDataLength);
            // The whole body is buffered before write returns.
            if (rsz == -1)
                break;
            responseDataLength += rsz;
        }
        if (httpConnection != null)
            httpConnection.disconnect();
    }

    @Override
    public void setReadTimeout(int timeout) {
    }

    @Override
    public int read(byte[] buf, int offs, int len) throws IOException {
        // For example, with 700 bytes buffered, position 512 and len 512, 188 bytes are copied.
        // When the buffer is used up this returns 0, not -1.
        int rsz = Math.min(len, responseDataLength - responseDataPos);
        if (rsz < 0)
            return 0;
        System.arraycopy(responseData, responseDataPos, buf, offs, rsz);
        responseDataPos += rsz;
        return rsz;
    }

    @Override
    public boolean waitForInput(int timeout) throws IOException {
        // The timeout is not used, because all response data arrived during write.
        if (responseDataPos < responseDataLength)
            return true;
        else
            return false;
    }

    @Override
    public void interruptWait() throws IOException {
    }
}
