/*
 * Downloads images for the loader over HttpURLConnection. HTTPS connections get a socket factory,
 * built once in the constructor from an SSLContext with the platform's default key and trust
 * managers, plus a verifier that defers to the default hostname check. getStreamFromNetwork parses
 * the URI, opens the connection with the inherited timeouts, applies the TLS settings only to
 * HTTPS, and returns the body in a 32 KB buffer.
 */
package app.core.net;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public class SslImageDownloader extends BaseImageDownloader {

    private SSLSocketFactory socketFactory;

    public SslImageDownloader(Context context) {
        super(context);

        // If createSslContext returns null, this call throws NullPointerException and the
        // downloader is never built.
        socketFactory = createSslContext().getSocketFactory();
    }

    public SSLContext createSslContext() {
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("SSL");

            // default trust managers of the platform
            sslContext.init(null, null, null);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } finally {
            // Returning from finally also discards any unchecked exception from the try block, so
            // the result is a context or null, never a throw.
            return sslContext;
        }
    }

    @Override
    protected InputStream getStreamFromNetwork(String imageUri, Object extra) {
        HttpURLConnection conn = null;

        URL url = null;
        try {
            url = new URL(imageUri);
        } catch (MalformedURLException e) {
            // The caller sees why the address is unusable, not a null URL's failure.
            throw lombok.Lombok.sneakyThrow(e);
        }
        try {
            // A URL whose connection is not an HttpURLConnection, such as a file: URL, fails this
            // cast with ClassCastException, which is rethrown below.
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
        } catch (Throwable throwable) {
            // sneakyThrow rethrows checked exceptions even though this override declares none.
            throw lombok.Lombok.sneakyThrow(throwable);
        }

        if (conn instanceof HttpsURLConnection) {
            HttpsURLConnection httpsConn = (HttpsURLConnection) conn;

            httpsConn.setSSLSocketFactory(socketFactory);

            httpsConn.setHostnameVerifier(hostnameVerifier);
        }

        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(conn.getInputStream(), 32 * 1024);
        } catch (Throwable throwable) {
            // Disconnect happens only on failure; on success the connection stays open for the
            // caller to read and close the stream.
            conn.disconnect();
            throw lombok.Lombok.sneakyThrow(throwable);
        }

        return bis;
    }

    final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };
}
