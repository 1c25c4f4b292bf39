/*
 * Stand-in for the app's servers (profile-api, api-profile-client, account-gateway and the CDN,
 * all *.example): one HTTPS server on this machine (127.0.0.1:443, reached through stubs/hosts)
 * that keeps its state in memory and answers in the envelope the app reads:
 * {"status":200,"message":"...","data":...}. Started by the tests and by the start command.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInBackend {

    /** One request as the routes see it. */
    public static final class Call {
        public final String method;
        public final String path;
        public final String remoteAddress;
        public final Map<String, String> query;
        public final String body;

        Call(String method, String path, String remoteAddress, Map<String, String> query, String body) {
            this.method = method;
            this.path = path;
            this.remoteAddress = remoteAddress;
            this.query = query;
            this.body = body;
        }

        /** A query parameter, or the field of a JSON or form body, or null. */
        public String param(String name) {
            if (query.containsKey(name)) {
                return query.get(name);
            }
            if (body.startsWith("{")) {
                try {
                    JSONObject json = new JSONObject(body);
                    return json.isNull(name) ? null : json.optString(name, null);
                } catch (JSONException e) {
                    return null;
                }
            }
            return parseQuery(body).get(name);
        }
    }

    /** A player of the platform and the accounts bound to it. */
    public static final class Player {
        public final int id;
        public String nickname;
        public int level = 1;
        public String mobile;
        public String passwordHash;
        public String battleTag;
        public String neteaseAccount;

        Player(int id, String nickname) {
            this.id = id;
            this.nickname = nickname;
        }
    }

    interface Route {
        String handle(Call call) throws JSONException;
    }

    private static StandInBackend running;

    private final Map<String, Route> routes = new HashMap<>();
    private final List<String> log = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();

    // State, all in memory.
    final Set<String> blockedAddresses = new HashSet<>();
    String eulaVersion = "1";
    long latestVersionCode = 1;
    final Map<String, String> pushSubscriptions = new LinkedHashMap<>();
    final Map<Integer, Player> players = new LinkedHashMap<>();
    /** Session tokens the backend issued, to their player. */
    final Map<String, Player> sessions = new HashMap<>();
    /** Battle.net authorisation codes to Battle.net accounts (battle tags). */
    final Map<String, String> battleNetCodes = new HashMap<>();
    /** Battle.net access tokens the backend issued, to their battle tag. */
    final Map<String, String> battleNetTokens = new HashMap<>();
    private int nextId = 1;

    private StandInBackend() {
        routes.put("GET /checkIp", call -> blockedAddresses.contains(call.remoteAddress)
                ? fail(40001, "当前区域不在服务区内") : ok(new JSONObject()));
        routes.put("GET /4/app/eula.json", call -> new JSONObject().put("eula", eulaVersion).toString());
        routes.put("GET /4/app/version.json", call -> new JSONObject()
                .put("versionCode", latestVersionCode)
                .put("versionName", "1.0." + latestVersionCode)
                .put("url", "https://cdn.example/4/app/dzapp-" + latestVersionCode + ".apk")
                .put("desc", "版本 " + latestVersionCode + " 已发布").toString());
        routes.put("POST /api/v1/push/subscribe", call -> {
            String deviceId = call.param("deviceId");
            if (deviceId == null || deviceId.isEmpty()) {
                return fail(400, "缺少设备号");
            }
            pushSubscriptions.put(deviceId, call.param("playerId"));
            return ok(new JSONObject().put("deviceId", deviceId));
        });
        // The Battle.net web login's result page: the page's body is this reply.
        routes.put("GET /battlenet/login", call -> {
            String battleTag = battleNetCodes.get(call.param("code"));
            if (battleTag == null) {
                return fail(40100, "战网授权失败");
            }
            Player player = playerWith(p -> battleTag.equals(p.battleTag));
            if (player != null) {
                return ok(loginData(player));
            }
            String token = newToken("bn");
            battleNetTokens.put(token, battleTag);
            return ok(new JSONObject().put("playerId", 0).put("accessToken", token).put("battleTag", battleTag));
        });
        // Battle.net account without a player: bind=1 binds the NetEase account given, bind=0 makes a new player.
        routes.put("GET /nebnbind", call -> {
            String battleTag = battleNetTokens.get(call.param("blizzardToken"));
            if (battleTag == null) {
                return fail(40101, "战网授权已失效");
            }
            Player player;
            if ("1".equals(call.param("bind"))) {
                String accountId = call.param("accountId");
                if (empty(accountId) || empty(call.param("accessToken"))) {
                    return fail(40102, "网易通行证未登录");
                }
                player = neteasePlayer(accountId);
            } else {
                player = newPlayer(battleTag);
            }
            player.battleTag = battleTag;
            battleNetTokens.remove(call.param("blizzardToken"));
            return ok(loginData(player));
        });
        routes.put("GET /nebnlogin", call -> {
            String accountId = call.param("accountId");
            if (empty(accountId) || empty(call.param("accessToken")) || "null".equals(accountId)) {
                return fail(40102, "网易通行证未登录");
            }
            return ok(loginData(neteasePlayer(accountId)));
        });
    }

    /** Starts the server once per process and returns it; later calls return the same one. */
    public static synchronized StandInBackend start() {
        if (running == null) {
            StandInBackend backend = new StandInBackend();
            backend.listen();
            running = backend;
        }
        return running;
    }

    private void listen() {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("backend.keystore", "target/backend.p12"))) {
                keyStore.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, "changeit".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keys.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", this::serve);
            server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "stand-in-backend");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        } catch (Exception e) {
            throw new IllegalStateException("the stand-in backend could not start", e);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String key = exchange.getRequestMethod() + " " + path;
        ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(bodyBytes);
        }
        Call call = new Call(exchange.getRequestMethod(), path,
                exchange.getRemoteAddress().getAddress().getHostAddress(),
                parseQuery(exchange.getRequestURI().getRawQuery()), bodyBytes.toString(StandardCharsets.UTF_8));
        String reply;
        int code = 200;
        synchronized (this) {
            Route route = routes.get(key);
            try {
                reply = route == null ? null : route.handle(call);
            } catch (JSONException e) {
                reply = fail(500, e.getMessage());
            }
            if (reply == null) {
                code = 404;
                reply = fail(404, "no such path " + key);
            }
            requests.add(key);
            notifyAll();
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Player playerWith(java.util.function.Predicate<Player> test) {
        for (Player player : players.values()) {
            if (test.test(player)) {
                return player;
            }
        }
        return null;
    }

    private Player newPlayer(String nickname) {
        Player player = new Player(nextId++, nickname);
        players.put(player.id, player);
        return player;
    }

    private Player neteasePlayer(String accountId) {
        Player player = playerWith(p -> accountId.equals(p.neteaseAccount));
        if (player == null) {
            player = newPlayer(accountId);
            player.neteaseAccount = accountId;
        }
        return player;
    }

    /** A new session for the player, as the login replies carry it. */
    private JSONObject loginData(Player player) throws JSONException {
        String token = newToken("at");
        sessions.put(token, player);
        return new JSONObject().put("playerId", player.id).put("accessToken", token).put("nickname", player.nickname);
    }

    private static String newToken(String prefix) {
        return prefix + "-" + java.util.UUID.randomUUID().toString().replace("-", "");
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return params;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    static String ok(Object data) throws JSONException {
        return new JSONObject().put("status", 200).put("message", "success").put("data", data).toString();
    }

    static String fail(int status, String message) {
        try {
            return new JSONObject().put("status", status).put("message", message).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized void log(String line) {
        log.add(line);
        System.out.println("[stand-in backend] " + line);
    }

    // What the tests and the start command may read and set.

    /** Lines the server wrote, such as each SMS code it sent. */
    public synchronized List<String> getLog() {
        return new ArrayList<>(log);
    }

    /** "METHOD /path" of every request answered so far. */
    public synchronized List<String> getRequests() {
        return Collections.unmodifiableList(new ArrayList<>(requests));
    }

    /** Waits up to timeoutMillis until "METHOD /path" has been answered count times in all. */
    public synchronized boolean awaitRequests(String key, int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (Collections.frequency(requests, key) < count) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    /** Back to a fresh server's state. */
    public synchronized void reset() {
        log.clear();
        requests.clear();
        blockedAddresses.clear();
        eulaVersion = "1";
        latestVersionCode = 1;
        pushSubscriptions.clear();
        players.clear();
        sessions.clear();
        battleNetCodes.clear();
        battleNetTokens.clear();
    }

    /**
     * A Battle.net account that can sign in on the web login, with a player of its own or none;
     * returns the authorisation code its sign-in hands to the result page.
     */
    public synchronized String addBattleNetAccount(String battleTag, boolean withPlayer) {
        if (withPlayer) {
            newPlayer(battleTag).battleTag = battleTag;
        }
        String code = newToken("code");
        battleNetCodes.put(code, battleTag);
        return code;
    }

    public synchronized Player getPlayer(int id) {
        return players.get(id);
    }

    public synchronized Player findPlayer(java.util.function.Predicate<Player> test) {
        return playerWith(test);
    }

    public synchronized void blockAddress(String address) {
        blockedAddresses.add(address);
    }

    public synchronized void setEulaVersion(String version) {
        eulaVersion = version;
    }

    public synchronized void setLatestVersionCode(long versionCode) {
        latestVersionCode = versionCode;
    }

    public synchronized Map<String, String> getPushSubscriptions() {
        return new LinkedHashMap<>(pushSubscriptions);
    }
}
