/*
 * Hostname verifier bound to one host given at construction. It checks the TLS session's
 * certificate against that host with the platform default verifier, whatever host the connection
 * was opened for, so a connection made to a bare address can still be verified.
 */
package app.httpdns;

import android.text.TextUtils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class FixedHostnameVerifier implements HostnameVerifier {

    private String host;

    public FixedHostnameVerifier(String host) {
        this.host = host;
    }

    /**
     * Equal only when both hosts are non-empty and match; an empty host makes an instance unequal
     * even to itself.
     */
    @Override
    public boolean equals(Object o) {
        if (!TextUtils.isEmpty(host) && o instanceof FixedHostnameVerifier) {
            String otherHost = ((FixedHostnameVerifier) o).host;
            if (TextUtils.isEmpty(otherHost)) {
                return false;
            }
            return this.host.equals(otherHost);
        }
        return false;
    }

    @Override
    public boolean verify(String host, SSLSession session) {
        // the certificate must match the fixed service host, not the requested address
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(this.host, session);
    }
}
