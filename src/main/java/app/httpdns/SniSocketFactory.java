/*
 * TLS socket factory that layers TLS over an already connected socket. It always presents and
 * handshakes for the host given at construction rather than the host passed in. The layered
 * createSocket is the only working entry point; the other overloads return null and both
 * cipher-suite lists are empty. Sockets come from the platform certificate socket factory with a
 * 10-second handshake timeout and a session cache tied to the manager's Context. Each is limited
 * to TLS 1.2 and 1.3 and given an SNI name, and it finishes its handshake before being returned.
 */
package app.httpdns;

import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;
import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import httpdns.HttpDnsManager;

public class SniSocketFactory extends SSLSocketFactory {

    private String host;

    public SniSocketFactory(String host) {
        this.host = host;
    }

    /**
     * Only TLS 1.2 and newer of the protocols the socket supports, so no older version can be
     * negotiated.
     */
    private static String[] secureProtocols(String[] supported) {
        List<String> protocols = new ArrayList<>();
        for (String protocol : supported) {
            if (protocol.equals("TLSv1.2") || protocol.equals("TLSv1.3")) {
                protocols.add(protocol);
            }
        }
        return protocols.toArray(new String[0]);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {

        // With no configured host, no socket is made and null is returned.
        if (TextUtils.isEmpty(this.host)) {
            return null;
        }

        // Before API 17 the platform factory has no setHostname, so SNI is set by calling the
        // socket's own setHostname through reflection; a socket class without that method fails
        // there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            SSLSocket ssl = null;
            try {
                SSLCertificateSocketFactory sslSocketFactory = (SSLCertificateSocketFactory) SSLCertificateSocketFactory.getDefault(10 * 1000, new SSLSessionCache(HttpDnsManager.getInstance().getContext()));
                ssl = (SSLSocket) sslSocketFactory.createSocket(
                        socket, this.host, port, autoClose);
                // Enables every TLS 1.2+ protocol the socket supports, not just the default set.
                ssl.setEnabledProtocols(secureProtocols(ssl.getSupportedProtocols()));
                Method setHostname = ssl.getClass().getMethod("setHostname", String.class);
                setHostname.invoke(ssl, this.host);
                // The handshake starts here so its failure is caught below: the socket is closed
                // and the caller gets the error.
                ssl.startHandshake();
                return ssl;
            } catch (Throwable e) {
                closeQuietly(ssl);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        } else {
            SSLSocket ssl = null;
            try {
                SSLCertificateSocketFactory sslSocketFactory = (SSLCertificateSocketFactory) SSLCertificateSocketFactory.getDefault(10 * 1000, new SSLSessionCache(HttpDnsManager.getInstance().getContext()));
                ssl = (SSLSocket) sslSocketFactory.createSocket(
                        socket, this.host, port, autoClose);
                // From API 17 the factory enables session tickets and sets SNI directly, with no
                // reflection.
                sslSocketFactory.setUseSessionTickets(ssl, true);
                ssl.setEnabledProtocols(secureProtocols(ssl.getSupportedProtocols()));
                sslSocketFactory.setHostname(ssl, this.host);
                ssl.startHandshake();
                return ssl;
            } catch (Throwable e) {
                closeQuietly(ssl);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return new String[0];
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return new String[0];
    }

    @Override
    public Socket createSocket(String host, int port) {
        return null;
    }

    @Override
    public Socket createSocket() {
        return null;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) {
        return null;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) {
        return null;
    }

    @Override
    public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) {
        return null;
    }

    /**
     * Equal only when both hosts are non-empty and match; an empty host makes an instance unequal
     * even to itself.
     */
    @Override
    public boolean equals(Object o) {
        if (!TextUtils.isEmpty(host) && o instanceof SniSocketFactory) {
            String otherHost = ((SniSocketFactory) o).host;
            if (TextUtils.isEmpty(otherHost)) {
                return false;
            }
            return this.host.equals(otherHost);
        }
        return false;
    }
}
