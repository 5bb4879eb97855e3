/*
 * Stands in for the app maker's API server (which can't be had): a small HTTP server on this
 * machine, serving every call of network.ApiService from stubs/server/data.json, in the app's
 * envelope (request body AES-keyed by the token, token RSA ticket; response ticket RSA-encrypted
 * to the app's public key, body AES under that ticket), plus the media the sources point at.
 * It reads the key files the app ships (src/main/assets).
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ContentServer {

    /** Thrown by a handler to answer with an enveloped error (success "false", code, msg). */
    static final class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private static final class Session {
        final String uid;
        long expiresAt;

        Session(String uid, long expiresAt) {
            this.uid = uid;
            this.expiresAt = expiresAt;
        }
    }

    /** One enveloped call: the decrypted request, its session and the HTTP exchange. */
    private static final class Call {
        HttpExchange ex;
        JsonObject req;
        Session session;
        Map<String, String> query;
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final int requestedPort;
    private final Path assetsDir;
    private final Path dataFile;
    private final Path stringsFile;
    private JsonObject data;
    private HttpServer server;

    private String appId;
    private String appSecret;
    private String signKey;
    private String salt;
    private PublicKey publicKey;
    private PrivateKey privateKey;

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** Feedback kept per device id, in order. */
    private final Map<String, List<JsonObject>> feedbacks = new ConcurrentHashMap<>();
    /** System message ids each device has read. */
    private final Map<String, Integer> readMessages = new ConcurrentHashMap<>();
    private final List<String> log = new ArrayList<>();

    public ContentServer(int port) {
        this(port, Paths.get(System.getProperty("webplayer.projectDir", ".")));
    }

    public ContentServer(int port, Path projectDir) {
        this.requestedPort = port;
        this.assetsDir = projectDir.resolve("src/main/assets");
        this.dataFile = projectDir.resolve("stubs/server/data.json");
        this.stringsFile = projectDir.resolve("src/main/res/values/strings.xml");
    }

    /** Starts on the port given (0 = a free one) and returns the port. */
    public synchronized int start() throws IOException {
        loadKeys();
        data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "content-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return port();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL the app's RetrofitUtils takes (system property webplayer.baseUrl). */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** Points the app at this server: base URL (also the FAQ host) and new-message URL. */
    public void applySystemProperties() {
        System.setProperty("webplayer.baseUrl", baseUrl());
        System.setProperty("webplayer.newMsgUrl", baseUrl() + "hasnewmsg?platform=mobile-android");
    }

    /** The live data (genres, videos, limit rule, ...); tests may change it. */
    public JsonObject data() {
        return data;
    }

    /** Ends every token now, so the next enveloped call answers code 444. */
    public void expireAllTokens() {
        for (Session s : sessions.values()) {
            s.expiresAt = 0;
        }
    }

    /** The paths called so far, in order. */
    public synchronized List<String> calls() {
        return new ArrayList<>(log);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ContentServer s = new ContentServer(port);
        s.start();
        System.out.println("Content server on " + s.baseUrl());
        System.out.println("App settings: -Dwebplayer.baseUrl=" + s.baseUrl()
                + " -Dwebplayer.newMsgUrl=" + s.baseUrl() + "hasnewmsg?platform=mobile-android");
        Thread.currentThread().join();
    }

    // ==================== keys ====================

    private String asset(String name) throws IOException {
        return Files.readString(assetsDir.resolve(name)).trim();
    }

    private void loadKeys() throws IOException {
        appId = asset("app_id");
        appSecret = asset("app_secret");
        signKey = asset("sign_key");
        try {
            KeyFactory kf = KeyFactory.getInstance("RSA");
            publicKey = kf.generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(asset("rsa_public_key"))));
            privateKey = kf.generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(asset("rsa_private_key"))));
        } catch (Exception e) {
            throw new IOException("bad RSA key files in " + assetsDir, e);
        }
        // The sign salt is the app's title (its label, @string/app_name)
        Matcher m = Pattern.compile("<string name=\"app_name\">([^<]*)</string>").matcher(Files.readString(stringsFile));
        if (!m.find()) throw new IOException("app_name not found in " + stringsFile);
        salt = m.group(1);
    }

    // ==================== crypto (as app.tools.CryptoUtils) ====================

    static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String aesEncrypt(String plain, String key32) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key32.substring(0, 16).getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(key32.substring(16, 32).getBytes(StandardCharsets.UTF_8)));
        return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    static String aesDecrypt(String b64, String key32) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key32.substring(0, 16).getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(key32.substring(16, 32).getBytes(StandardCharsets.UTF_8)));
        return new String(c.doFinal(Base64.getMimeDecoder().decode(b64)), StandardCharsets.UTF_8);
    }

    private String rsaEncrypt(String plain) throws Exception {
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.ENCRYPT_MODE, publicKey);
        return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    private String rsaDecrypt(String b64) throws Exception {
        byte[] in = Base64.getMimeDecoder().decode(b64);
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.DECRYPT_MODE, privateKey);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int off = 0; off < in.length; off += 128) {
            out.write(c.doFinal(in, off, Math.min(128, in.length - off)));
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private String randomHex32() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** The enveloped answer: a fresh 32-char key, RSA-encrypted as ticket, AES-encrypting the body. */
    private JsonObject envelope(JsonObject body) throws Exception {
        if (!body.has("success")) body.addProperty("success", "true");
        if (!body.has("code")) body.addProperty("code", 200);
        String key = randomHex32();
        JsonObject out = new JsonObject();
        out.addProperty("success", "true");
        out.addProperty("code", 200);
        out.addProperty("msg", "");
        out.addProperty("status", 0);
        out.addProperty("ticket", rsaEncrypt(key));
        out.addProperty("body", aesEncrypt(gson.toJson(body), key));
        return out;
    }

    private static JsonObject plainError(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("success", "false");
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        return o;
    }

    // ==================== HTTP ====================

    private interface Api {
        JsonObject handle(Call call) throws Exception;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            synchronized (this) {
                log.add(ex.getRequestMethod() + " " + path);
            }
            if (path.startsWith("/media/")) {
                serveMedia(ex, path);
            } else if (path.startsWith("/html/faq/")) {
                sendText(ex, 200, "text/html; charset=utf-8", "<html><head><meta charset=\"utf-8\"><title>常见问题</title></head><body>"
                        + "<h1>常见问题</h1><p>1. 视频无法播放：请切换线路后重试。</p><p>2. 下载失败：请检查存储空间。</p></body></html>");
            } else if (path.equals("/hasnewmsg")) {
                newMessageFlag(ex);
            } else if (path.equals("/api/feedback")) {
                feedback(ex);
            } else if (path.equals("/api/app/check")) {
                sendJson(ex, login(ex));
            } else if (path.equals("/parse")) {
                parse(ex);
            } else {
                Api api = route(path);
                if (api == null) {
                    sendJson(ex, 404, plainError(404, "no such api: " + path));
                } else {
                    sendJson(ex, enveloped(ex, api));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                sendJson(ex, 500, plainError(500, "server error: " + e));
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private Api route(String path) {
        Matcher m;
        switch (path) {
            case "/api/app/upgrade": return this::upgrade;
            case "/api/app/version": return this::apiVersion;
            case "/api/ad/config": return this::ads;
            case "/api/app/limit": return this::limit;
            case "/api/app/notice": return this::notice;
            case "/api/app/verify": return this::verify;
            case "/api/home": return this::home;
            case "/api/ranking/nav": return this::rankingNav;
            case "/api/more": return this::more;
            case "/api/search/hot": return this::hotSearch;
            case "/api/search": return this::search;
            case "/api/video/part": return this::videoPart;
            default: break;
        }
        if ((m = Pattern.compile("/api/home/recommend/(secure/)?(\\d+)").matcher(path)).matches()) {
            final int genre = Integer.parseInt(m.group(2));
            return c -> recommend(c, genre);
        }
        if ((m = Pattern.compile("/api/category/tag/(\\d+)").matcher(path)).matches()) return this::categoryTag;
        if ((m = Pattern.compile("/api/category/list/(\\d+)").matcher(path)).matches()) return this::categoryList;
        if ((m = Pattern.compile("/api/ranking/nav/(\\d+)").matcher(path)).matches()) {
            final int id = Integer.parseInt(m.group(1));
            return c -> rankingDetail(c, id);
        }
        if ((m = Pattern.compile("/api/topic/(\\d+)").matcher(path)).matches()) return this::topic;
        if ((m = Pattern.compile("/api/video/(\\d+)/recommend").matcher(path)).matches()) return this::videoRecommend;
        if ((m = Pattern.compile("/api/video/(\\d+)").matcher(path)).matches()) return this::videoDetail;
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return map;
        for (String part : s.split("&")) {
            int i = part.indexOf('=');
            String k = i < 0 ? part : part.substring(0, i);
            String v = i < 0 ? "" : part.substring(i + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    private void sendJson(HttpExchange ex, JsonObject o) throws IOException {
        sendJson(ex, 200, o);
    }

    private void sendJson(HttpExchange ex, int status, JsonObject o) throws IOException {
        sendText(ex, status, "application/json; charset=utf-8", gson.toJson(o));
    }

    private static void sendText(HttpExchange ex, int status, String type, String text) throws IOException {
        sendBytes(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
    }

    private String header(HttpExchange ex, String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        return v == null ? "" : v;
    }

    private int appVersionCode(HttpExchange ex) {
        try {
            return Integer.parseInt(header(ex, "version").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The body the app's OfflineInterceptor substitutes carries its own code and msg: answered as sent. */
    private static JsonObject clientError(JsonObject o) {
        if (o != null && o.has("code") && o.has("msg") && !o.has("ticket")) {
            return o;
        }
        return null;
    }

    // ==================== login (plain request) ====================

    private JsonObject login(HttpExchange ex) throws Exception {
        JsonObject req = JsonParser.parseString(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject echo = clientError(req);
        if (echo != null) return echo;
        if (!appId.equals(str(req, "appId"))) return envelope(error(401, "应用未授权"));
        String sign = md5(signKey + appId + appSecret + str(req, "timestamp") + salt);
        if (!sign.equals(str(req, "sign"))) return envelope(error(403, "签名错误"));
        String token = randomHex32();
        int duration = data.get("tokenDuration").getAsInt();
        // One user id per client address, so a re-login keeps the id the app stored first
        String uid = md5(appSecret + ":" + ex.getRemoteAddress().getAddress().getHostAddress());
        sessions.put(token, new Session(uid, System.currentTimeMillis() + duration * 1000L));
        JsonObject o = new JsonObject();
        o.addProperty("data", token);
        o.addProperty("duration", duration);
        o.addProperty("eo", false);
        o.addProperty("ap", false);
        o.addProperty("uid", uid);
        return envelope(o);
    }

    // ==================== envelope in ====================

    private JsonObject enveloped(HttpExchange ex, Api api) throws Exception {
        byte[] raw = readAll(ex.getRequestBody());
        JsonObject outer;
        try {
            outer = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            return plainError(400, "请求格式错误");
        }
        JsonObject echo = clientError(outer);
        if (echo != null) return echo;
        String ticket = str(outer, "ticket");
        String body = str(outer, "body");
        if (ticket.isEmpty() || body.isEmpty()) return plainError(444, "token无效");
        String token;
        try {
            token = rsaDecrypt(ticket);
        } catch (Exception e) {
            return plainError(444, "token无效");
        }
        Session session = sessions.get(token);
        if (session == null || session.expiresAt < System.currentTimeMillis()) {
            return plainError(444, "token已过期");
        }
        JsonObject req;
        try {
            req = JsonParser.parseString(aesDecrypt(body, token)).getAsJsonObject();
        } catch (Exception e) {
            return plainError(400, "请求解密失败");
        }
        Call call = new Call();
        call.ex = ex;
        call.req = req;
        call.session = session;
        call.query = parseForm(ex.getRequestURI().getRawQuery());
        try {
            if (!appId.equals(str(req, "appId"))) throw new ApiError(401, "应用未授权");
            return envelope(api.handle(call));
        } catch (ApiError e) {
            return envelope(error(e.code, e.getMessage()));
        }
    }

    private static JsonObject error(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("success", "false");
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        return o;
    }

    /** A request value as the app's sign saw it: an absent (null) field is "null". */
    private static String sv(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "null" : e.getAsString();
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int integer(JsonObject o, String k, int def) {
        JsonElement e = o.get(k);
        if (e == null || e.isJsonNull()) return def;
        try {
            return e.getAsInt();
        } catch (Exception ex) {
            return def;
        }
    }

    /**
     * The sign: MD5 of the listed request values, then appId, appSecret, timestamp and the salt
     * (AppHelper.md5Lowercase). The video calls may sign instead with the app's version name
     * and the sign key (AppHelper.getSign).
     */
    private void checkSign(Call c, boolean versionNameForm, String... values) {
        StringBuilder head = new StringBuilder();
        for (String v : values) head.append(v);
        String ts = str(c.req, "timestamp");
        String sign = str(c.req, "sign");
        if (sign.equals(md5(head + appId + appSecret + ts + salt))) return;
        if (versionNameForm) {
            String name = versionName(appVersionCode(c.ex));
            if (name != null && sign.equals(md5(head + appId + name + ts + signKey))) return;
        }
        throw new ApiError(403, "签名错误");
    }

    private String versionName(int code) {
        for (JsonElement e : data.getAsJsonArray("releases")) {
            JsonObject r = e.getAsJsonObject();
            if (r.get("versionCode").getAsInt() == code) return r.get("versionName").getAsString();
        }
        return null;
    }

    // ==================== data helpers ====================

    private String base(HttpExchange ex) {
        return "http://127.0.0.1:" + port() + "/";
    }

    private String withBase(String s, HttpExchange ex) {
        return s == null ? null : s.replace("{base}", base(ex));
    }

    private JsonObject video(long id) {
        for (JsonElement e : data.getAsJsonArray("videos")) {
            if (e.getAsJsonObject().get("id").getAsLong() == id) return e.getAsJsonObject();
        }
        return null;
    }

    private List<JsonObject> videos() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("videos")) list.add(e.getAsJsonObject());
        return list;
    }

    /** A video as lists show it (CommonVideoEntity without play info). */
    private JsonObject summary(JsonObject v, HttpExchange ex) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "version", "type_id", "category", "name", "score", "subtitle", "description",
                "update_progress", "director", "actor", "eps", "lockEps"}) {
            if (v.has(k)) o.add(k, v.get(k));
        }
        o.addProperty("pic", withBase(str(v, "pic"), ex));
        o.addProperty("year", String.valueOf(integer(v, "year", 0)));
        return o;
    }

    private JsonArray summaries(List<JsonObject> list, HttpExchange ex) {
        JsonArray a = new JsonArray();
        for (JsonObject v : list) a.add(summary(v, ex));
        return a;
    }

    private List<JsonObject> byIds(JsonArray ids) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : ids) {
            JsonObject v = video(e.getAsLong());
            if (v != null) list.add(v);
        }
        return list;
    }

    /** The play info list (PlayInfoResponse[]), AES-encrypted with the caller's user id. */
    private String playInfo(JsonObject v, Call c) throws Exception {
        JsonArray list = new JsonArray();
        for (JsonElement se : v.getAsJsonArray("sources")) {
            JsonObject s = se.getAsJsonObject();
            JsonObject p = new JsonObject();
            p.addProperty("id", s.get("id").getAsInt());
            p.addProperty("weight", s.get("weight").getAsInt());
            p.addProperty("down", s.get("down").getAsInt());
            JsonArray eps = new JsonArray();
            for (JsonElement ee : s.getAsJsonArray("episodes")) {
                JsonObject e = ee.getAsJsonObject();
                JsonObject o = new JsonObject();
                o.addProperty("title", str(e, "title"));
                o.addProperty("url", withBase(str(e, "url"), c.ex));
                o.addProperty("videoTitle", str(v, "name"));
                eps.add(o);
            }
            p.add("episodes", eps);
            list.add(p);
        }
        return aesEncrypt(gson.toJson(list), c.session.uid);
    }

    private JsonObject page(List<JsonObject> all, int page, int size, HttpExchange ex) {
        page = Math.max(page, 1);
        int from = Math.min((page - 1) * size, all.size());
        int to = Math.min(from + size, all.size());
        JsonObject o = new JsonObject();
        o.addProperty("count", all.size());
        if (to < all.size()) o.addProperty("next", "page=" + (page + 1));
        if (page > 1) o.addProperty("previous", "page=" + (page - 1));
        o.add("results", summaries(all.subList(from, to), ex));
        return o;
    }

    // ==================== app ====================

    private JsonObject upgrade(Call c) {
        checkSign(c, false);
        JsonObject up = data.getAsJsonObject("upgrade");
        JsonObject o = new JsonObject();
        if (appVersionCode(c.ex) < up.get("versionNumber").getAsInt()) {
            JsonObject d = up.deepCopy();
            d.addProperty("url", withBase(str(up, "url"), c.ex));
            o.add("data", d);
        }
        return o;
    }

    private JsonObject apiVersion(Call c) {
        checkSign(c, false, sv(c.req, "apiType"), sv(c.req, "version"));
        JsonObject versions = data.getAsJsonObject("apiVersions");
        String type = str(c.req, "apiType");
        if (!versions.has(type)) throw new ApiError(404, "未知的接口类型");
        long server = "1000400000".equals(type)
                ? data.getAsJsonObject("upgrade").get("versionNumber").getAsLong() : versions.get(type).getAsLong();
        JsonObject o = new JsonObject();
        o.addProperty("apiVersion", server);
        o.addProperty("upgrade", !String.valueOf(server).equals(str(c.req, "version")));
        return o;
    }

    private JsonObject ads(Call c) {
        checkSign(c, false, sv(c.req, "adVersion"));
        return data.getAsJsonObject("ads").deepCopy();
    }

    /** The limit answer, from the rule and the request's country, VPN flag and cached versions. */
    private JsonObject limit(Call c) {
        String mv = str(c.req, "mv");
        String lv = str(c.req, "lv");
        checkSign(c, false, sv(c.req, "mv"), sv(c.req, "lv"));
        JsonObject rule = data.getAsJsonObject("limit");
        JsonArray entries = rule.getAsJsonArray("entries");
        int ruleLv = 1 + (int) ((gson.toJson(entries).hashCode() & 0x7fffffffL) % 1000000);
        int ruleMv = rule.get("mv").getAsInt();
        JsonObject o = new JsonObject();
        if (!String.valueOf(ruleLv).equals(lv)) {
            JsonObject limit = new JsonObject();
            limit.addProperty("lv", ruleLv);
            limit.add("data", entries.deepCopy());
            o.add("limit", limit);
        }
        boolean known = !mv.isEmpty() && !"0".equals(mv);
        o.addProperty("mv", String.valueOf(ruleMv).equals(mv) ? -1 : ruleMv);
        o.addProperty("cc", known && !String.valueOf(ruleMv).equals(mv) ? 1 : 0);
        String country = header(c.ex, "c");
        boolean ip = false;
        for (JsonElement e : rule.getAsJsonArray("restrictedCountries")) {
            if (e.getAsString().equalsIgnoreCase(country)) ip = true;
        }
        if (rule.has("restrictVpn") && rule.get("restrictVpn").getAsBoolean() && "1".equals(header(c.ex, "v"))) ip = true;
        o.addProperty("ip", ip);
        JsonArray av = new JsonArray();
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("apiVersions").entrySet()) {
            JsonObject a = new JsonObject();
            a.addProperty("id", Long.parseLong(e.getKey()));
            a.addProperty("apiType", Integer.parseInt(e.getKey()));
            // The upgrade type carries the latest release's version code
            a.addProperty("version", "1000400000".equals(e.getKey())
                    ? data.getAsJsonObject("upgrade").get("versionNumber").getAsString() : e.getValue().getAsString());
            av.add(a);
        }
        o.add("av", av);
        o.addProperty("news", data.getAsJsonObject("systemMessage").get("id").getAsInt());
        o.addProperty("abc", rule.get("abc").getAsInt());
        return o;
    }

    private JsonObject notice(Call c) {
        checkSign(c, false, sv(c.req, "version"));
        JsonObject n = data.getAsJsonObject("notice");
        JsonObject o = new JsonObject();
        long version = n.get("version").getAsLong();
        o.addProperty("noticeSwitch", n.get("switch").getAsBoolean());
        o.addProperty("version", version);
        // Sent while the switch is on: the app keeps the version it has shown and the user's "don't show again"
        if (n.get("switch").getAsBoolean()) {
            JsonObject d = n.deepCopy();
            d.remove("switch");
            o.add("notice", d);
        }
        return o;
    }

    private JsonObject verify(Call c) {
        String txt = str(c.req, "txt");
        checkSign(c, false, sv(c.req, "txt"));
        boolean ok = false;
        for (JsonElement e : data.getAsJsonArray("unlockKeywords")) {
            if (e.getAsString().equals(txt.trim())) ok = true;
        }
        JsonObject o = new JsonObject();
        o.addProperty("data", ok);
        return o;
    }

    // ==================== home ====================

    private JsonObject home(Call c) {
        checkSign(c, false, sv(c.req, "abc"), sv(c.req, "aoe"));
        JsonObject h = data.getAsJsonObject("home");
        JsonObject o = new JsonObject();
        o.addProperty("aoe", str(h, "aoe"));
        o.addProperty("isOpenCheckIn", h.get("isOpenCheckIn").getAsInt());
        o.add("genres", data.getAsJsonArray("genres").deepCopy());
        o.add("analysis", JsonParser.parseString(withBase(h.getAsJsonArray("analysis").toString(), c.ex)));
        o.addProperty("shareUrl", withBase(str(h, "shareUrl"), c.ex));
        return o;
    }

    /** Recommend rows of one genre, a page of rows at a time; version -1 marks the last page. */
    private JsonObject recommend(Call c, int genre) {
        checkSign(c, false, sv(c.req, "page"), sv(c.req, "version"));
        int page = Math.max(integer(c.req, "page", 1), 1);
        int perPage = data.get("rowsPerPage").getAsInt();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("rows")) {
            if (e.getAsJsonObject().get("genre").getAsInt() == genre) rows.add(e.getAsJsonObject());
        }
        int from = Math.min((page - 1) * perPage, rows.size());
        int to = Math.min(from + perPage, rows.size());
        JsonObject o = new JsonObject();
        JsonArray out = new JsonArray();
        for (JsonObject r : rows.subList(from, to)) {
            JsonObject row = new JsonObject();
            row.addProperty("id", r.get("id").getAsLong());
            row.addProperty("name", str(r, "name"));
            row.addProperty("sub_name", str(r, "sub_name"));
            row.addProperty("version", 1);
            row.add("data", summaries(byIds(r.getAsJsonArray("videos")), c.ex));
            out.add(row);
        }
        o.add("data", out);
        if (page == 1) {
            JsonArray carousel = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("carousel")) {
                JsonObject item = e.getAsJsonObject();
                if (item.get("genre").getAsInt() != genre) continue;
                JsonObject v = video(item.get("video").getAsLong());
                if (v == null) continue;
                JsonObject ci = new JsonObject();
                ci.addProperty("id", v.get("id").getAsLong());
                ci.addProperty("name", str(v, "name"));
                ci.addProperty("pic", withBase(str(v, "pic"), c.ex));
                carousel.add(ci);
            }
            o.add("carousel", carousel);
        }
        o.addProperty("version", to < rows.size() ? data.getAsJsonObject("apiVersions").get("1000400003").getAsLong() : -1);
        return o;
    }

    // ==================== category ====================

    private JsonObject categoryTag(Call c) {
        int genre = integer(c.req, "genreId", 0);
        checkSign(c, false, String.valueOf(genre));
        JsonObject o = new JsonObject();
        JsonArray groups = new JsonArray();
        JsonObject tags = new JsonObject();
        tags.addProperty("id", 0);
        tags.addProperty("classes", 1);
        tags.addProperty("name", "全部类型");
        JsonArray tagData = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("tags")) {
            int id = e.getAsJsonObject().get("id").getAsInt();
            boolean used = false;
            for (JsonObject v : videos()) {
                if (v.get("genre").getAsInt() == genre && v.getAsJsonArray("tags").contains(new com.google.gson.JsonPrimitive(id))) used = true;
            }
            if (used) tagData.add(e.getAsJsonObject().deepCopy());
        }
        tags.add("data", tagData);
        groups.add(tags);
        JsonObject years = new JsonObject();
        years.addProperty("id", 0);
        years.addProperty("classes", 2);
        years.addProperty("name", "全部年份");
        JsonArray yearData = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("years")) {
            JsonObject y = new JsonObject();
            y.addProperty("id", e.getAsInt());
            y.addProperty("name", e.getAsString());
            yearData.add(y);
        }
        years.add("data", yearData);
        groups.add(years);
        o.add("data", groups);
        return o;
    }

    private JsonObject categoryList(Call c) {
        int genre = integer(c.req, "genreId", 0);
        int tag = integer(c.req, "feature", 0);
        int year = integer(c.req, "year", 0);
        int page = integer(c.req, "page", 1);
        int size = integer(c.req, "pageSize", 24);
        checkSign(c, false, String.valueOf(genre), String.valueOf(tag), String.valueOf(year), String.valueOf(page), String.valueOf(size));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject v : videos()) {
            if (v.get("genre").getAsInt() != genre) continue;
            if (tag != 0 && !v.getAsJsonArray("tags").contains(new com.google.gson.JsonPrimitive(tag))) continue;
            if (year != 0 && v.get("year").getAsInt() != year) continue;
            found.add(v);
        }
        JsonObject o = new JsonObject();
        o.add("album", page(found, page, size, c.ex));
        return o;
    }

    // ==================== lists ====================

    private JsonObject rankingNav(Call c) {
        checkSign(c, false);
        JsonArray navs = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("rankings")) {
            JsonObject n = new JsonObject();
            n.addProperty("id", e.getAsJsonObject().get("id").getAsInt());
            n.addProperty("name", str(e.getAsJsonObject(), "name"));
            navs.add(n);
        }
        JsonObject d = new JsonObject();
        d.add("navs", navs);
        d.add("videos", summaries(byIds(data.getAsJsonArray("rankings").get(0).getAsJsonObject().getAsJsonArray("videos")), c.ex));
        JsonObject o = new JsonObject();
        o.add("data", d);
        return o;
    }

    private JsonObject rankingDetail(Call c, int pathId) {
        int id = integer(c.req, "id", pathId);
        checkSign(c, false, String.valueOf(id));
        for (JsonElement e : data.getAsJsonArray("rankings")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                JsonObject o = new JsonObject();
                o.add("videos", summaries(byIds(e.getAsJsonObject().getAsJsonArray("videos")), c.ex));
                return o;
            }
        }
        throw new ApiError(404, "榜单不存在");
    }

    private JsonObject more(Call c) {
        checkSign(c, false, sv(c.req, "navVersion"));
        JsonObject o = new JsonObject();
        o.add("data", data.getAsJsonArray("more").deepCopy());
        return o;
    }

    private JsonObject hotSearch(Call c) {
        checkSign(c, false);
        JsonObject o = new JsonObject();
        o.add("data", data.getAsJsonArray("hotWords").deepCopy());
        return o;
    }

    private JsonObject search(Call c) {
        String keyword = str(c.req, "keyword").trim();
        int genre = integer(c.req, "genreId", 0);
        int page = integer(c.req, "page", 1);
        int size = integer(c.req, "pageSize", 10);
        checkSign(c, false, sv(c.req, "keyword"), String.valueOf(genre), String.valueOf(page), String.valueOf(size));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject v : videos()) {
            if (genre != 0 && v.get("genre").getAsInt() != genre) continue;
            if (keyword.isEmpty()) continue;
            if (str(v, "name").contains(keyword) || str(v, "actor").contains(keyword) || str(v, "director").contains(keyword)) found.add(v);
        }
        return page(found, page, size, c.ex);
    }

    private JsonObject topic(Call c) {
        long id = integer(c.req, "id", 0);
        checkSign(c, false, String.valueOf(id), sv(c.req, "version"));
        for (JsonElement e : data.getAsJsonArray("topics")) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("id").getAsLong() == id) {
                JsonObject o = new JsonObject();
                o.addProperty("id", id);
                o.addProperty("version", t.get("version").getAsInt());
                o.add("data", summaries(byIds(t.getAsJsonArray("videos")), c.ex));
                return o;
            }
        }
        throw new ApiError(404, "专题不存在");
    }

    // ==================== video ====================

    private JsonObject videoDetail(Call c) throws Exception {
        long id = c.req.get("id").getAsLong();
        checkSign(c, true, String.valueOf(id));
        JsonObject v = video(id);
        if (v == null) throw new ApiError(404, "视频不存在");
        JsonObject o = summary(v, c.ex);
        o.addProperty("playInfo", playInfo(v, c));
        return o;
    }

    private JsonObject videoPart(Call c) throws Exception {
        long id = c.req.get("id").getAsLong();
        String version = str(c.req, "version");
        checkSign(c, true, String.valueOf(id), sv(c.req, "version"));
        JsonObject v = video(id);
        if (v == null) throw new ApiError(404, "视频不存在");
        JsonObject o = new JsonObject();
        o.addProperty("videoId", id);
        o.addProperty("vodVersion", v.get("version").getAsInt());
        if (String.valueOf(v.get("version").getAsInt()).equals(version)) {
            o.addProperty("errCode", -1);
            return o;
        }
        o.addProperty("errCode", 0);
        JsonObject d = summary(v, c.ex);
        d.addProperty("playInfo", playInfo(v, c));
        o.add("data", d);
        return o;
    }

    private JsonObject videoRecommend(Call c) {
        long id = c.req.get("id").getAsLong();
        checkSign(c, true, String.valueOf(id));
        JsonObject v = video(id);
        if (v == null) throw new ApiError(404, "视频不存在");
        List<JsonObject> same = new ArrayList<>();
        for (JsonObject o : videos()) {
            if (o.get("genre").getAsInt() == v.get("genre").getAsInt() && o.get("id").getAsLong() != id) same.add(o);
        }
        JsonObject o = new JsonObject();
        o.addProperty("genreId", v.get("genre").getAsInt());
        o.add("data", summaries(same, c.ex));
        return o;
    }

    // ==================== messages and feedback (plain) ====================

    private boolean hasUnread(String deviceId) {
        int id = data.getAsJsonObject("systemMessage").get("id").getAsInt();
        return readMessages.getOrDefault(deviceId, 0) < id;
    }

    private void newMessageFlag(HttpExchange ex) throws IOException {
        Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
        JsonObject echo = null;
        if ("POST".equals(ex.getRequestMethod())) {
            try {
                echo = clientError(JsonParser.parseString(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject());
            } catch (Exception ignored) {
            }
        }
        if (echo != null) {
            sendJson(ex, echo);
            return;
        }
        String device = q.getOrDefault("device_id", "");
        JsonObject o = new JsonObject();
        o.addProperty("success", "true");
        JsonObject d = new JsonObject();
        d.addProperty("hasNewMsg", !device.isEmpty() && hasUnread(device));
        o.add("data", d);
        sendJson(ex, o);
    }

    private void feedback(HttpExchange ex) throws IOException {
        Map<String, String> q;
        if ("POST".equals(ex.getRequestMethod())) {
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            if (body.trim().startsWith("{")) {
                JsonObject echo = clientError(JsonParser.parseString(body).getAsJsonObject());
                sendJson(ex, echo != null ? echo : plainError(400, "请求格式错误"));
                return;
            }
            q = parseForm(body);
            String device = q.getOrDefault("device_id", "");
            String msg = q.getOrDefault("msg", "").trim();
            if (device.isEmpty() || msg.isEmpty()) {
                sendJson(ex, plainError(400, "缺少参数"));
                return;
            }
            if (q.containsKey("news_id")) {
                // A system message marked read
                readMessages.merge(device, Integer.parseInt(q.get("news_id")), Math::max);
            } else {
                long seconds = System.currentTimeMillis() / 1000L;
                List<JsonObject> list = feedbacks.computeIfAbsent(device, k -> new ArrayList<>());
                synchronized (list) {
                    list.add(feedbackItem(seconds, msg, 1));
                    list.add(feedbackItem(seconds, "感谢您的反馈，我们会尽快处理。", 2));
                }
            }
        } else {
            q = parseForm(ex.getRequestURI().getRawQuery());
        }
        sendJson(ex, suggest(q.getOrDefault("device_id", "")));
    }

    private static JsonObject feedbackItem(long seconds, String msg, int role) {
        JsonObject o = new JsonObject();
        o.addProperty("actionDate", seconds);
        o.addProperty("msg", msg);
        o.addProperty("roleId", role);
        return o;
    }

    private JsonObject suggest(String device) {
        JsonObject o = new JsonObject();
        o.addProperty("success", "true");
        JsonArray list = new JsonArray();
        List<JsonObject> kept = feedbacks.get(device);
        if (kept != null) {
            synchronized (kept) {
                for (JsonObject f : kept) list.add(f);
            }
        }
        o.add("feedbacks", list);
        if (!device.isEmpty() && hasUnread(device)) {
            o.add("sysmsg", data.getAsJsonObject("systemMessage").deepCopy());
        }
        return o;
    }

    /**
     * The parse service of the home config's analysisUrl (CommonHttpParse): "?url=" an episode URL, answered with
     * the play URL, here the same URL when it is one of this server's media, else code 404.
     */
    private void parse(HttpExchange ex) throws IOException {
        String q = ex.getRequestURI().getRawQuery();
        String url = q == null || !q.startsWith("url=") ? "" : URLDecoder.decode(q.substring(4), "UTF-8");
        JsonObject o = new JsonObject();
        o.addProperty("code", url.startsWith(base(ex) + "media/") ? 200 : 404);
        if (url.startsWith(base(ex) + "media/")) o.addProperty("url", url);
        sendJson(ex, o);
    }

    // ==================== media ====================

    private static final int SEGMENTS = 3;

    /** When set, segment requests wait until it is counted down (a test holds a download in progress). */
    public volatile java.util.concurrent.CountDownLatch segmentHold;
    private static final int PACKETS_PER_SEGMENT = 40;

    private void serveMedia(HttpExchange ex, String path) throws IOException {
        Matcher m;
        if ((m = Pattern.compile("/media/hls/(\\d+)/index\\.m3u8").matcher(path)).matches()) {
            StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int i = 0; i < SEGMENTS; i++) sb.append("#EXTINF:2.000,\nseg").append(i).append(".ts\n");
            sb.append("#EXT-X-ENDLIST\n");
            sendText(ex, 200, "application/vnd.apple.mpegurl", sb.toString());
        } else if ((m = Pattern.compile("/media/hls/(\\d+)/seg(\\d+)\\.ts").matcher(path)).matches()) {
            java.util.concurrent.CountDownLatch hold = segmentHold;
            if (hold != null) {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            int seg = Integer.parseInt(m.group(2));
            if (seg >= SEGMENTS) {
                sendText(ex, 404, "text/plain", "no such segment");
                return;
            }
            sendRange(ex, "video/mp2t", tsSegment(Integer.parseInt(m.group(1)), seg));
        } else if (path.equals("/media/video.mp4")) {
            sendRange(ex, "video/mp4", mp4());
        } else if (path.startsWith("/media/pic/")) {
            sendBytes(ex, 200, "image/png", PNG);
        } else {
            sendText(ex, 404, "text/plain", "not found");
        }
    }

    /** Answers a "Range: bytes=a-b" request with 206 and the slice, else 200 and all bytes. */
    private static void sendRange(HttpExchange ex, String type, byte[] all) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
        if (m != null && m.matches() && !m.group(1).isEmpty()) {
            int from = Integer.parseInt(m.group(1));
            int to = m.group(2).isEmpty() ? all.length - 1 : Math.min(Integer.parseInt(m.group(2)), all.length - 1);
            if (from >= all.length || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + all.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            byte[] part = java.util.Arrays.copyOfRange(all, from, to + 1);
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + all.length);
            sendBytes(ex, 206, type, part);
            return;
        }
        sendBytes(ex, 200, type, all);
    }

    /** A small MPEG-TS segment: a PAT, a PMT, then payload packets of one video PID. */
    static byte[] tsSegment(int stream, int index) {
        byte[] out = new byte[188 * PACKETS_PER_SEGMENT];
        for (int p = 0; p < PACKETS_PER_SEGMENT; p++) {
            int o = p * 188;
            out[o] = 0x47;
            int pid = p == 0 ? 0x0000 : p == 1 ? 0x1000 : 0x0100;
            out[o + 1] = (byte) (((p < 2 ? 0x40 : (p == 2 ? 0x40 : 0)) | (pid >> 8)) & 0xff);
            out[o + 2] = (byte) (pid & 0xff);
            out[o + 3] = (byte) (0x10 | (p & 0x0f));
            for (int i = 4; i < 188; i++) out[o + i] = (byte) 0xff;
            if (p == 0) {
                // PAT: program 1 -> PMT PID 0x1000
                byte[] pat = {0x00, 0x00, (byte) 0xb0, 0x0d, 0x00, 0x01, (byte) 0xc1, 0x00, 0x00, 0x00, 0x01, (byte) 0xf0, 0x00};
                System.arraycopy(pat, 0, out, o + 4, pat.length);
            } else if (p == 1) {
                // PMT: one H.264 stream on PID 0x0100
                byte[] pmt = {0x00, 0x02, (byte) 0xb0, 0x12, 0x00, 0x01, (byte) 0xc1, 0x00, 0x00, (byte) 0xe1, 0x00, (byte) 0xf0, 0x00,
                        0x1b, (byte) 0xe1, 0x00, (byte) 0xf0, 0x00};
                System.arraycopy(pmt, 0, out, o + 4, pmt.length);
            } else {
                for (int i = 4; i < 188; i++) out[o + i] = (byte) ((stream * 31 + index * 7 + p + i) & 0xff);
            }
        }
        return out;
    }

    /** A small MP4: an ftyp box, then an mdat box of generated bytes. */
    static byte[] mp4() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] ftyp = {0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
        out.write(ftyp, 0, ftyp.length);
        int payload = 16 * 1024;
        int size = payload + 8;
        out.write((size >>> 24) & 0xff);
        out.write((size >>> 16) & 0xff);
        out.write((size >>> 8) & 0xff);
        out.write(size & 0xff);
        out.write('m');
        out.write('d');
        out.write('a');
        out.write('t');
        for (int i = 0; i < payload; i++) out.write((i * 13 + 7) & 0xff);
        return out.toByteArray();
    }

    /** A 1x1 grey PNG for the cover pictures. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNoAAAAggCBd81ytgAAAABJRU5ErkJggg==");
}
