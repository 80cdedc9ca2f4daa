/*
 * Lists the authentication modes of the HTTP channel; only NONE shows a localized label.
 */
package raltavio.io.net;

public enum AuthType {
    NONE, BASIC, HMAC_SHA1, HMAC_SHA256;

    @Override
    public String toString() {
        if (this == NONE)
            return TCPClientDriver.getString("authtype.none");
        else
            return name();
    }
}
