/*
 * Stand-in for the "pocketx" toolkit's network diagnosis (not served): made once, it has an id and
 * the app's server hosts; diagnosing a host resolves it and opens a connection to its port 443 on a
 * background thread, then hands the report to the listener.
 */
package ray.toolkit.pocketx.base;

import com.netease.mam.agent.netdiagno.OnNetDiagnoListener;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class NetDiagnosis {

    public static final class Diagnoser {
        private volatile String currentHost;

        public void netDiagno(String host, String tag, OnNetDiagnoListener listener) {
            currentHost = host;
            new Thread(() -> {
                StringBuilder report = new StringBuilder(tag).append(' ').append(host).append(": ");
                try {
                    InetAddress address = InetAddress.getByName(host);
                    report.append("dns ").append(address.getHostAddress());
                    long start = System.nanoTime();
                    try (Socket socket = new Socket()) {
                        socket.connect(new InetSocketAddress(address, 443), 3000);
                        report.append(", tcp ").append((System.nanoTime() - start) / 1_000_000).append(" ms");
                    }
                } catch (Exception e) {
                    report.append(", failed: ").append(e.getMessage());
                }
                listener.onNetDiagnoFinished(host, report.toString());
            }, "net-diagnosis").start();
        }

        public String getCurrentHost() {
            return currentHost;
        }
    }

    private static Diagnoser diagnoser;
    private static String diagnosisId;
    private static final List<String> HOSTS = Arrays.asList("profile-api.example", "api-profile-client.example",
            "api-profile-client.account.example", "account-gateway.example", "cdn.example");

    public NetDiagnosis() {
        synchronized (NetDiagnosis.class) {
            if (diagnoser == null) {
                diagnoser = new Diagnoser();
                diagnosisId = UUID.randomUUID().toString().substring(0, 8);
            }
        }
    }

    public static Diagnoser getDiagnoser() {
        return diagnoser;
    }

    public static String getDiagnosisId() {
        return diagnosisId;
    }

    public static List<String> getHosts() {
        return HOSTS;
    }
}
