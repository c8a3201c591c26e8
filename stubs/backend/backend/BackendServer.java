/*
 * Stand-in for the app's backend server (ApiConfig.apiBaseUrl and its welcome config), which can't be
 * had here. A small HTTP server on 127.0.0.1 that answers every URL EmptyActivity calls and does the
 * work for real: users, passwords and mails are kept in memory, the server list comes from
 * servers.json, connection configs are built from the request, bench uploads and password-reset
 * requests are recorded, and the speed-test file is streamed with the requested number of bytes.
 * Base URL: http://127.0.0.1:PORT/aiong; welcome config: http://127.0.0.1:PORT/welcome.json.
 * Passwords arrive base64-encoded by the app and are stored and compared as given.
 */
package backend;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;

public class BackendServer {
    public static final String BASE_PATH = "/aiong";
    private static final Gson GSON = new Gson();
    public static final int USER_EXISTED = 211, USER_NOT_EXIST = 212, WRONG_PASSWORD = 213,
            INVALID_PARAMS = 215, MAIL_EXISTED = 216, UNKNOWN_SERVER = 217, SERVER_OFF = 218;

    // Settings the host or a test may change at any time.
    public volatile boolean statusOk = true;
    public volatile boolean inMaintenance, showMaintenanceToast, showMaintenanceWeb;
    public volatile String maintenanceDesc = "Server maintenance in progress";
    public volatile String maintenanceUrl; // null: this server's <base>/web/maintenance.html
    public volatile long loadWebRootDurationMs = 2592000000L, loadWelcomeCfgDurationMs = 600000L;
    public volatile int minSpeedTestBps = 1000;
    public volatile long speedTestBytes = 2L << 20;
    public volatile long connTtlMs = 3600_000L;
    public volatile boolean showPayment = true;

    private static class User { String name, pass, email = "", invCode = ""; boolean autoGen; }

    private final Map<String, User> users = new LinkedHashMap<>(); // guarded by this
    private final Map<String, JsonObject> servers = new LinkedHashMap<>(); // by address, in servers.json order
    private final List<JsonObject> benchResults = new CopyOnWriteArrayList<>();
    private final List<String> resetRequests = new CopyOnWriteArrayList<>();
    private final List<JsonObject> connections = new CopyOnWriteArrayList<>();
    private final SecureRandom rnd = new SecureRandom();
    private HttpServer http;
    private ExecutorService pool;

    public static BackendServer start(int port) { return start(port, findServersFile()); }

    public static BackendServer start(int port, Path serversFile) {
        BackendServer b = new BackendServer();
        try {
            JsonObject root = JsonParser.parseString(Files.readString(serversFile)).getAsJsonObject();
            for (JsonElement e : root.getAsJsonArray("servers"))
                b.servers.put(e.getAsJsonObject().get("address").getAsString(), e.getAsJsonObject());
            b.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        b.pool = Executors.newFixedThreadPool(16);
        b.http.setExecutor(b.pool);
        b.http.createContext("/", b::handle);
        b.http.start();
        return b;
    }

    /** servers.json: system property backend.servers, else stubs/backend/servers.json under the working dir or a parent. */
    static Path findServersFile() {
        String prop = System.getProperty("backend.servers");
        if (prop != null) return Paths.get(prop);
        for (Path d = Paths.get("").toAbsolutePath(); d != null; d = d.getParent()) {
            Path p = d.resolve("stubs/backend/servers.json");
            if (Files.isRegularFile(p)) return p;
        }
        return Paths.get("stubs/backend/servers.json");
    }

    public int port() { return http.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port() + BASE_PATH; }
    public String welcomeUrl() { return "http://127.0.0.1:" + port() + "/welcome.json"; }
    public void stop() { http.stop(0); pool.shutdownNow(); }

    public List<JsonObject> benchResults() { return Collections.unmodifiableList(benchResults); }
    public List<String> resetRequests() { return Collections.unmodifiableList(resetRequests); }
    public List<JsonObject> connections() { return Collections.unmodifiableList(connections); }
    public synchronized String userPassword(String name) { User u = users.get(name); return u == null ? null : u.pass; }
    public synchronized String userEmail(String name) { User u = users.get(name); return u == null ? null : u.email; }
    public synchronized void addUser(String name, String passBase64, String email) {
        User u = new User(); u.name = name; u.pass = passBase64; u.email = email == null ? "" : email; users.put(name, u);
    }

    public static void main(String[] args) {
        BackendServer b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println(b.baseUrl());
        System.out.println("welcome config: " + b.welcomeUrl());
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex);
            String sub = path.startsWith(BASE_PATH + "/") ? path.substring(BASE_PATH.length()) : "";
            if (path.equals("/welcome.json")) json(ex, welcomeCfg());
            else switch (sub) {
                case "/status" -> send(ex, 200, "text/plain", statusOk ? "ok" : "maintenance");
                case "/configAiong" -> json(ex, configAiong());
                case "/user/register" -> json(ex, register(p));
                case "/connaiongcfg" -> json(ex, connCfg(p));
                case "/smartconnaiongcfg" -> json(ex, smartConn(p));
                case "/getAiongInitCfg" -> json(ex, obj("showPayment", showPayment));
                case "/setMailAndPassword" -> json(ex, setMailAndPassword(p));
                case "/user/changepwd" -> json(ex, changePassword(p));
                case "/sendpwdreset" -> json(ex, sendPasswordReset(p));
                case "/benchResult" -> json(ex, benchResult(p));
                case "/speedtest" -> speedTest(ex, p);
                case "/web/msgref/index.html" -> send(ex, 200, "text/html; charset=utf-8", PAGE);
                case "/web/maintenance.html" -> send(ex, 200, "text/html; charset=utf-8",
                        "<html><body><h1>Maintenance</h1><p>" + maintenanceDesc + "</p></body></html>");
                default -> send(ex, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            try { send(ex, 500, "text/plain", String.valueOf(e)); } catch (IOException ignored) { }
        } finally {
            ex.close();
        }
    }

    /** Query parameters merged with an x-www-form-urlencoded body (form fields win). */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> m = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), m);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if ("POST".equalsIgnoreCase(ex.getRequestMethod()) && (type == null || type.contains("x-www-form-urlencoded")))
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), m);
        return m;
    }

    private static void parseForm(String s, Map<String, String> m) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
    }

    private static void json(HttpExchange ex, JsonElement o) throws IOException { send(ex, 200, "application/json; charset=utf-8", o.toString()); }

    private static String s(Map<String, String> p, String k) { String v = p.get(k); return v == null ? "" : v.trim(); }

    /** A JSON object from key, value, key, value... */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    /** AioResult: res "ok" or "X", errCode, then any extra key/value pairs. */
    private static JsonObject result(int errCode, Object... kv) {
        JsonObject o = obj(kv);
        o.addProperty("res", errCode == 0 ? "ok" : "X");
        o.addProperty("errCode", errCode);
        return o;
    }

    private static JsonObject codeDesc(int code, String desc) { return obj("code", code, "desc", desc); }

    // ---- endpoints ----

    private JsonObject welcomeCfg() {
        return obj("rootUrls", List.of(baseUrl()), "loadWebRootDurationMs", loadWebRootDurationMs,
                "loadWelcomeCfgDurationMs", loadWelcomeCfgDurationMs, "inMaintenance", inMaintenance,
                "maintenanceDesc", maintenanceDesc,
                "maintenanceUrl", maintenanceUrl != null ? maintenanceUrl : baseUrl() + "/web/maintenance.html",
                "showMaintenanceToast", showMaintenanceToast, "showMaintenanceWeb", showMaintenanceWeb);
    }

    /** A server as the app sees it (ShadowSocksServer fields); its ports go into the tuples only. */
    private static JsonObject publicView(JsonObject server) {
        JsonObject o = server.deepCopy();
        o.remove("port"); o.remove("quicPort");
        return o;
    }

    private JsonObject configAiong() {
        JsonArray arr = new JsonArray();
        for (JsonObject srv : servers.values()) arr.add(publicView(srv));
        return obj("res", b64(obj("servers", arr).toString()));
    }

    private User byMail(String mail) {
        for (User u : users.values()) if (!mail.isEmpty() && mail.equalsIgnoreCase(u.email)) return u;
        return null;
    }

    private static int check(User u, String pass) { return u == null ? USER_NOT_EXIST : u.pass.equals(pass) ? 0 : WRONG_PASSWORD; }

    private synchronized JsonObject register(Map<String, String> p) {
        String name = s(p, "userName"), pass = s(p, "password"), mail = s(p, "email");
        User u;
        if (!"true".equalsIgnoreCase(s(p, "register"))) { // login; a mail address may stand for the name
            u = users.get(name);
            if (u == null) u = byMail(name.contains("@") ? name : mail);
            int c = check(u, pass);
            if (c != 0) return result(c);
        } else {
            u = new User();
            if ("true".equalsIgnoreCase(s(p, "autoGen"))) {
                do name = "aio" + (100000 + rnd.nextInt(900000)); while (users.containsKey(name));
                u.pass = b64(randomText(10));
                u.autoGen = true;
            } else {
                if (name.isEmpty()) name = mail;
                if (name.isEmpty() || pass.isEmpty()) return result(INVALID_PARAMS);
                if (users.containsKey(name)) return result(USER_EXISTED);
                u.pass = pass;
            }
            if (byMail(mail) != null) return result(MAIL_EXISTED);
            u.name = name; u.email = mail; u.invCode = s(p, "invCode");
            users.put(name, u);
        }
        if (u.autoGen && "true".equalsIgnoreCase(s(p, "register")))
            return result(0, "userName", u.name, "email", u.email, "userPass", u.pass, "autoGenedFlag", "1");
        return result(0, "userName", u.name, "email", u.email);
    }

    private synchronized JsonObject setMailAndPassword(Map<String, String> p) {
        User u = users.get(s(p, "userName"));
        int c = check(u, s(p, "password"));
        if (c != 0) return result(c);
        String mail = s(p, "email"), newPass = s(p, "newPassword");
        User other = byMail(mail);
        if (other != null && other != u) return result(MAIL_EXISTED);
        u.email = mail;
        if (!newPass.isEmpty()) u.pass = newPass;
        return result(0, "userName", u.name, "email", u.email);
    }

    private synchronized JsonObject changePassword(Map<String, String> p) {
        User u = users.get(s(p, "userName"));
        int c = check(u, s(p, "password"));
        if (c != 0) return result(c);
        if (s(p, "newPassword").isEmpty()) return result(INVALID_PARAMS);
        u.pass = s(p, "newPassword");
        return result(0, "userName", u.name);
    }

    private synchronized JsonObject sendPasswordReset(Map<String, String> p) {
        User u = byMail(s(p, "mailAddr"));
        if (u == null) return result(USER_NOT_EXIST);
        resetRequests.add(u.email); // recorded only; no mail is sent from here
        return result(0);
    }

    private JsonObject benchResult(Map<String, String> p) {
        try { benchResults.add(JsonParser.parseString(p.get("benchResult")).getAsJsonObject()); return result(0); }
        catch (RuntimeException e) { return result(INVALID_PARAMS); }
    }

    private synchronized JsonObject authFailure(Map<String, String> p) {
        int c = check(users.get(s(p, "userName")), s(p, "password"));
        return c == 0 ? null : codeDesc(c, c == USER_NOT_EXIST ? "User does not exist, please log in again" : "Wrong password, please log in again");
    }

    private JsonObject connCfg(Map<String, String> p) {
        JsonObject fail = authFailure(p);
        if (fail != null) return fail;
        List<JsonObject> chosen = new ArrayList<>();
        List<Integer> indexes = new ArrayList<>();
        try {
            for (JsonElement e : JsonParser.parseString(p.get("connParam")).getAsJsonObject().getAsJsonArray("serverTuples")) {
                JsonObject t = e.getAsJsonObject();
                String addr = t.get("address").getAsString();
                JsonObject srv = servers.get(addr);
                if (srv == null) return codeDesc(UNKNOWN_SERVER, "Unknown server " + addr);
                if (!srv.get("on").getAsBoolean()) return codeDesc(SERVER_OFF, "Server " + srv.get("city").getAsString() + " is offline");
                chosen.add(srv);
                indexes.add(t.has("serverIndex") ? t.get("serverIndex").getAsInt() : chosen.size());
            }
        } catch (RuntimeException e) {
            return codeDesc(INVALID_PARAMS, "Invalid connParam");
        }
        if (chosen.isEmpty()) return codeDesc(INVALID_PARAMS, "No server requested");
        return buildConnCfg(chosen, indexes, s(p, "userName"), "true".equalsIgnoreCase(s(p, "forSpeedTest")), s(p, "protocol"));
    }

    private JsonObject buildConnCfg(List<JsonObject> chosen, List<Integer> indexes, String user, boolean forSpeedTest, String protocol) {
        long now = System.currentTimeMillis();
        JsonObject first = chosen.get(0);
        JsonArray tuples = new JsonArray();
        for (int i = 0; i < chosen.size(); i++) {
            JsonObject srv = chosen.get(i);
            tuples.add(obj("address", srv.get("address"), "port", srv.get("port"), "quicPort", srv.get("quicPort"),
                    "serverIndex", indexes.get(i)));
        }
        String sec = randomText(32);
        long expireTs = now + connTtlMs;
        JsonObject cfg = obj("code", 0, "desc", "", "server", publicView(first), "serverTuples", tuples,
                "connTs", now, "expireTs", expireTs, "sec", sec, "serverName", first.get("hostName"),
                "ignoreCert", true, "udpValid", true,
                "downloadTestFileUrl", baseUrl() + "/speedtest?bytes=" + speedTestBytes,
                "downloadTestHostname", "127.0.0.1", "downloadTestMaxBs", speedTestBytes);
        connections.add(obj("userName", user, "sec", sec, "serverTuples", tuples.deepCopy(),
                "forSpeedTest", forSpeedTest, "protocol", protocol, "connTs", now, "expireTs", expireTs));
        return cfg;
    }

    /**
     * Candidates: servers that are on and whose bench ping is at most maxPingExpect, fastest ping
     * first. Servers the client has no bench for are kept as candidates too, after the benched ones.
     */
    private JsonObject smartConn(Map<String, String> p) {
        JsonObject fail = authFailure(p);
        if (fail != null) return fail;
        Map<String, Long> pings = new HashMap<>(); // groupId -> bench ping; noBench when the client sent none
        long maxPing;
        try {
            JsonObject param = JsonParser.parseString(p.get("smartConnParam")).getAsJsonObject();
            maxPing = param.has("maxPingExpect") ? param.get("maxPingExpect").getAsLong() : 220;
            for (JsonElement e : param.has("serverBenches") ? param.getAsJsonArray("serverBenches") : new JsonArray())
                pings.merge(e.getAsJsonObject().get("groupId").getAsString(), e.getAsJsonObject().get("speedPing").getAsLong(), Math::min);
        } catch (RuntimeException e) {
            return codeDesc(INVALID_PARAMS, "Invalid smartConnParam");
        }
        long max = maxPing, noBench = Long.MAX_VALUE;
        List<JsonObject> candidates = servers.values().stream()
                .filter(srv -> srv.get("on").getAsBoolean())
                .filter(srv -> { long ping = pings.getOrDefault(srv.get("groupId").getAsString(), noBench); return ping == noBench || ping <= max; })
                .sorted(Comparator.comparingLong(srv -> pings.getOrDefault(srv.get("groupId").getAsString(), noBench)))
                .toList();
        JsonArray cfgs = new JsonArray();
        for (JsonObject srv : candidates) cfgs.add(buildConnCfg(List.of(srv), List.of(1), s(p, "userName"), true, "smart"));
        return obj("code", 0, "desc", "", "connCfgs", cfgs, "minSpeedTestBps", minSpeedTestBps);
    }

    private void speedTest(HttpExchange ex, Map<String, String> p) throws IOException {
        String bytes = p.containsKey("bytes") ? s(p, "bytes") : String.valueOf(speedTestBytes);
        if (!bytes.matches("\\d{1,10}")) { send(ex, 400, "text/plain", "bad bytes"); return; }
        long n = Math.min(Long.parseLong(bytes), 1L << 30);
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, n == 0 ? -1 : n);
        byte[] buf = new byte[64 * 1024];
        rnd.nextBytes(buf);
        OutputStream out = ex.getResponseBody();
        for (long left = n; left > 0; left -= buf.length) out.write(buf, 0, (int) Math.min(buf.length, left));
    }

    private static String b64(String text) { return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)); }

    private String randomText(int len) {
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
        return rnd.ints(len, 0, abc.length()).collect(StringBuilder::new, (sb, i) -> sb.append(abc.charAt(i)), StringBuilder::append).toString();
    }

    private static final String PAGE = """
            <!DOCTYPE html>
            <html><head><meta charset="utf-8"><title>msgref</title></head>
            <body><pre id="log"></pre>
            <script>
            var received = [];
            function record(line) {
              received.push(line); console.log(line);
              document.getElementById('log').textContent += line + '\\n';
            }
            function handleCmdJson(json) { record('handleCmdJson ' + json); }
            function setPlatform(p) { window.platform = p; record('setPlatform ' + p); }
            window.onload = function () {
              if (window.androidWeb) androidWeb.handleMsg(JSON.stringify({cmd: "webCreated"}));
            };
            </script>
            </body></html>
            """;
}
