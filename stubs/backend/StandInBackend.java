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
        /** The "token" header: the session token of the screens that send it so. */
        public final String token;
        public final Map<String, String> query;
        public final String body;

        Call(String method, String path, String remoteAddress, String token, Map<String, String> query, String body) {
            this.method = method;
            this.path = path;
            this.remoteAddress = remoteAddress;
            this.token = token;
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
        public boolean etiquettePassed;
        /** Set while the account is frozen: the message the app shows. */
        public String freezingMsg;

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
    /** "METHOD /path" whose next reply breaks off before its body ends, as a lost connection does. */
    final Set<String> cutReplies = new HashSet<>();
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
    /** SMS codes sent, by bill code: {phone, code}. */
    final Map<String, String[]> smsCodes = new HashMap<>();
    /** Passwords (MD5 hex) chosen for phones whose account is not submitted yet. */
    final Map<String, String> pendingPasswords = new HashMap<>();
    /** Existing players that a phone may take, by phone. */
    final Map<String, List<Player>> bindableProfiles = new HashMap<>();
    /** Face-check codes issued (shown as QR codes) and not used yet. */
    final Set<String> faceCodes = new HashSet<>();
    /** Real-name records: ID number to name. */
    final Map<String, String> identities = new HashMap<>();
    /** Signatures issued with codes sent to a player's own phone, by bill code. */
    final Map<String, String> signatures = new HashMap<>();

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
        routes.put("GET /oauth/login/v2", call -> {
            String battleTag = battleNetCodes.get(call.param("code"));
            if (battleTag == null) {
                return fail(40100, "战网授权失败");
            }
            String token = newToken("bn");
            battleNetTokens.put(token, battleTag);
            return ok(new JSONObject().put("accessToken", token));
        });
        routes.put("POST /mobile/verification/send", call -> {
            String phone = call.param("mobilePhoneNumber");
            if (call.param("accessToken") != null && sessions.get(call.param("accessToken")) == null) {
                return fail(401, "登录已失效");
            }
            if (empty(phone) || !phone.matches("1\\d{10}")) {
                return fail(40001, "手机号格式错误");
            }
            return ok(new JSONObject().put("billCode", sendSms(phone)));
        });
        routes.put("POST /login", this::login);
        routes.put("POST /password/set", call -> {
            String phone = call.param("mobilePhoneNumber");
            if (!codeValid(call)) {
                return fail(40002, "验证码错误");
            }
            if (empty(call.param("password"))) {
                return fail(40004, "密码不能为空");
            }
            pendingPasswords.put(phone, call.param("password"));
            org.json.JSONArray profiles = new org.json.JSONArray();
            for (Player player : bindableProfiles.getOrDefault(phone, new ArrayList<>())) {
                profiles.put(new JSONObject().put("playerId", player.id).put("name", player.nickname).put("platformLevel", player.level));
            }
            return ok(new JSONObject().put("stepCode", 1077).put("bindableUserProfiles", profiles));
        });
        routes.put("POST /account/submit", call -> {
            String phone = call.param("mobilePhoneNumber");
            String password = call.param("password") != null ? call.param("password") : pendingPasswords.get(phone);
            if (call.param("billCode") != null ? !codeValid(call) : password == null) {
                return fail(40002, "验证码错误");
            }
            Player player;
            if ("1".equals(call.param("bind")) && call.param("blizzardAccessToken") != null) {
                String battleTag = battleNetTokens.get(call.param("blizzardAccessToken"));
                if (battleTag == null) {
                    return fail(40101, "战网授权已失效");
                }
                player = battleNetPlayer(battleTag);
            } else if ("1".equals(call.param("bind"))) {
                if (empty(call.param("neteaseAccountId")) || empty(call.param("neteaseToken"))) {
                    return fail(40102, "网易通行证未登录");
                }
                player = neteasePlayer(call.param("neteaseAccountId"));
            } else if (call.param("playerId") != null) {
                int id = Integer.parseInt(call.param("playerId"));
                player = playerWith(p -> p.id == id && bindableProfiles.getOrDefault(phone, new ArrayList<>()).contains(p));
                if (player == null) {
                    return fail(40005, "该角色不可绑定");
                }
            } else {
                player = newPlayer(phone);
            }
            player.mobile = phone;
            player.passwordHash = password;
            pendingPasswords.remove(phone);
            bindableProfiles.remove(phone);
            return ok(loginData(player).put("stepCode", 0));
        });
        routes.put("POST /mobile/bind", call -> {
            Player player = sessions.get(call.param("accessToken"));
            if (player == null) {
                return fail(401, "登录已失效");
            }
            String phone = call.param("mobilePhoneNumber");
            if (!codeValid(call)) {
                return fail(40002, "验证码错误");
            }
            if (playerWith(p -> phone.equals(p.mobile) && p != player) != null) {
                return fail(40006, "该手机号已绑定其他账号");
            }
            if (player.mobile != null) {
                // Replacing a phone needs the proof sent to the old one.
                String[] old = smsCodes.get(call.param("oldBillCode"));
                if (old == null || !old[0].equals(player.mobile) || !old[1].equals(call.param("oldVerificationCode"))
                        || !String.valueOf(signatures.get(call.param("oldBillCode"))).equals(call.param("signature"))) {
                    return fail(40011, "原手机号验证失败");
                }
            }
            player.mobile = phone;
            return ok(new JSONObject().put("mobile", phone));
        });
        routes.put("POST /password/reset", call -> {
            String phone = call.param("mobilePhoneNumber");
            Player player = playerWith(p -> phone != null && phone.equals(p.mobile));
            if (!codeValid(call)) {
                return fail(40002, "验证码错误");
            }
            if (player == null) {
                return fail(40007, "该手机号未注册");
            }
            player.passwordHash = md5(call.param("password"));
            return ok(new JSONObject());
        });
        routes.put("GET /api/v1/user/action/bindingAccount", call -> {
            Player player = sessions.get(call.token);
            if (player == null) {
                return fail(401, "登录已失效");
            }
            return ok(new JSONObject().put("mobile", player.mobile == null ? "" : player.mobile)
                    .put("blizzardAccount", player.battleTag == null ? "" : player.battleTag)
                    .put("neteaseAccount", player.neteaseAccount == null ? "" : player.neteaseAccount));
        });
        routes.put("POST /api/v1/user/action/forbidMsg", call -> {
            Player player = sessions.get(call.token);
            if (player == null) {
                return fail(401, "登录已失效");
            }
            return ok(new JSONObject().put("accountFreezing", player.freezingMsg != null)
                    .put("freezingMsg", player.freezingMsg == null ? "" : player.freezingMsg));
        });
        routes.put("POST /api/v1/user/action/account/bind/other", call -> {
            Player player = sessions.get(call.token);
            if (player == null) {
                return fail(401, "登录已失效");
            }
            if ("blizzard".equals(call.param("accountProvider"))) {
                String battleTag = battleNetTokens.get(call.param("accessToken"));
                if (battleTag == null) {
                    return fail(40101, "战网授权已失效");
                }
                if (playerWith(p -> battleTag.equals(p.battleTag) && p != player) != null) {
                    return fail(40008, "该战网账号已绑定其他账号");
                }
                player.battleTag = battleTag;
            } else {
                String accountId = call.param("accountId");
                if (empty(accountId) || empty(call.param("accessToken"))) {
                    return fail(40102, "网易通行证未登录");
                }
                if (playerWith(p -> accountId.equals(p.neteaseAccount) && p != player) != null) {
                    return fail(40009, "该网易通行证已绑定其他账号");
                }
                player.neteaseAccount = accountId;
            }
            return ok(new JSONObject());
        });
        // A code to the account's own phone, with the signature that proves it in /mobile/bind.
        routes.put("POST /api/v1/user/action/verification/send", call -> {
            Player player = sessions.get(call.param("accessToken"));
            if (player == null) {
                return fail(401, "登录已失效");
            }
            if (player.mobile == null) {
                return fail(40010, "账号未绑定手机号");
            }
            String billCode = sendSms(player.mobile);
            String signature = newToken("sig");
            signatures.put(billCode, signature);
            return ok(new JSONObject().put("billCode", billCode).put("signature", signature));
        });
        routes.put("POST /mobile/verification/check", call -> {
            String[] sent = smsCodes.get(call.param("billCode"));
            if (sent == null || !sent[1].equals(call.param("tvc"))) {
                return fail(40002, "验证码错误");
            }
            return ok(new JSONObject());
        });
        routes.put("GET /api/v1/facial/checkCode", call -> faceCodes.contains(call.param("code"))
                ? ok(true) : fail(40020, "二维码已过期，请刷新后重新扫描"));
        routes.put("GET /api/v1/facial/checkNationalId", call -> ok(validNationalId(call.param("nationalId"))));
        routes.put("POST /api/v1/facial/check/result", call -> {
            if (!faceCodes.remove(call.param("code"))) {
                return fail(40020, "二维码已过期，请刷新后重新扫描");
            }
            if (empty(call.param("livenessToken"))) {
                return fail(40022, "活体检测未通过");
            }
            String name = identities.get(call.param("nationalId"));
            return name != null && name.equals(call.param("name")) ? ok(true) : fail(40021, "身份信息与本人不符");
        });
        routes.put("POST /api/v1/user/action/etiquette/pass", call -> {
            Player player = sessions.get(call.token);
            if (player == null) {
                return fail(401, "登录已失效");
            }
            player.etiquettePassed = true;
            return ok(new JSONObject());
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
                exchange.getRemoteAddress().getAddress().getHostAddress(), exchange.getRequestHeaders().getFirst("token"),
                parseQuery(exchange.getRequestURI().getRawQuery()), bodyBytes.toString(StandardCharsets.UTF_8));
        String reply;
        int code = 200;
        boolean cut;
        synchronized (this) {
            cut = cutReplies.remove(key);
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
        // A cut reply promises one byte more than it sends; closing it then drops the connection.
        exchange.sendResponseHeaders(code, cut ? bytes.length + 1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The account server's login: stepCode 0 logs in, 1073 asks a new phone for a password. */
    private String login(Call call) throws JSONException {
        String provider = String.valueOf(call.param("provider"));
        Player player;
        switch (provider) {
            case "mobile_code":
                if (!codeValid(call)) {
                    return fail(40002, "验证码错误");
                }
                String phone = call.param("mobilePhoneNumber");
                player = playerWith(p -> phone.equals(p.mobile));
                if (player == null) {
                    return ok(new JSONObject().put("stepCode", 1073).put("billCode", call.param("billCode")));
                }
                break;
            case "mobile_password":
                String mobile = call.param("mobilePhoneNumber");
                player = playerWith(p -> mobile != null && mobile.equals(p.mobile));
                if (player == null || player.passwordHash == null || !player.passwordHash.equals(call.param("password"))) {
                    return fail(40003, "手机号或密码错误");
                }
                break;
            case "netease":
                if (empty(call.param("accountId")) || empty(call.param("accessToken"))) {
                    return fail(40102, "网易通行证未登录");
                }
                player = neteasePlayer(call.param("accountId"));
                break;
            case "blizzard":
                String battleTag = battleNetTokens.get(call.param("accessToken"));
                if (battleTag == null) {
                    return fail(40101, "战网授权已失效");
                }
                player = battleNetPlayer(battleTag);
                break;
            default:
                return fail(40000, "不支持的登录方式");
        }
        return ok(loginData(player).put("stepCode", 0).put("needBindMobile", player.mobile == null));
    }

    /** An 18-character mainland ID number whose last character is its ISO 7064 check digit. */
    static boolean validNationalId(String id) {
        if (id == null || !id.matches("\\d{17}[\\dX]")) {
            return false;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * weights[i];
        }
        return "10X98765432".charAt(sum % 11) == id.charAt(17);
    }

    /** Sends a new code to the phone (writes it to the log) and returns its bill code. */
    private String sendSms(String phone) {
        String code = String.format("%06d", new java.security.SecureRandom().nextInt(1_000_000));
        String billCode = newToken("bill");
        smsCodes.put(billCode, new String[]{phone, code});
        log("SMS code " + code + " to " + phone + " billCode " + billCode);
        return billCode;
    }

    /** The request's billCode names a code sent to its phone, and its verificationCode is that code. */
    private boolean codeValid(Call call) {
        String[] sent = smsCodes.get(call.param("billCode"));
        return sent != null && sent[0].equals(call.param("mobilePhoneNumber")) && sent[1].equals(call.param("verificationCode"));
    }

    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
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

    private Player battleNetPlayer(String battleTag) {
        Player player = playerWith(p -> battleTag.equals(p.battleTag));
        if (player == null) {
            player = newPlayer(battleTag);
            player.battleTag = battleTag;
        }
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
        cutReplies.clear();
        eulaVersion = "1";
        latestVersionCode = 1;
        pushSubscriptions.clear();
        players.clear();
        sessions.clear();
        battleNetCodes.clear();
        battleNetTokens.clear();
        smsCodes.clear();
        pendingPasswords.clear();
        bindableProfiles.clear();
        signatures.clear();
        faceCodes.clear();
        identities.clear();
    }

    /** A face-check code, as the QR code the platform shows holds it. */
    public synchronized String issueFaceCode() {
        String code = newToken("face");
        faceCodes.add(code);
        return code;
    }

    public synchronized void registerIdentity(String name, String nationalId) {
        identities.put(nationalId, name);
    }

    /** Signs the player in as the app's login screens would; returns the login data the app stores. */
    public synchronized String signIn(Player player) {
        try {
            return loginData(player).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The code of the last SMS the log shows for the phone, read the way a person reads the SMS. */
    public synchronized String lastSmsCode(String phone) {
        for (int i = log.size() - 1; i >= 0; i--) {
            String[] words = log.get(i).split(" ");
            if (words[0].equals("SMS") && words[4].equals(phone)) {
                return words[2];
            }
        }
        return null;
    }

    /** A player with the phone and password (plain; stored as MD5, as the app sends it). */
    public synchronized Player addPhonePlayer(String phone, String password) {
        Player player = newPlayer(phone);
        player.mobile = phone;
        player.passwordHash = md5(password);
        return player;
    }

    /** An existing player without a phone that the phone may take when it registers. */
    public synchronized Player addBindableProfile(String phone, String name, int level) {
        Player player = newPlayer(name);
        player.level = level;
        bindableProfiles.computeIfAbsent(phone, key -> new ArrayList<>()).add(player);
        return player;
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

    public synchronized void cutNextReply(String key) {
        cutReplies.add(key);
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
