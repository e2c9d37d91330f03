// Stand-in for the app's HTTP server, for tests only (no part of the app): a small in-memory
// server on the loopback address that answers the /yhm/api/*.shtml paths of URL_Utils and serves
// generated PNGs, uploaded pictures and minimal web pages. Seed data: class-path /standin/data.json.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class AppServer {

    private static final String API = "/yhm/api/";
    private static final Pattern MOBILE = Pattern.compile("1\\d{10}");
    private static final Pattern PAGE = Pattern.compile("/yhm/page/wap/([A-Za-z0-9_]+)\\.shtml");
    private static final Set<String> SIGNED = Set.of("user/logout", "user/conf/info", "user/conf/update",
            "user/update/info", "user/wallet/info", "user/wallet/enchashment", "user/coupon/list");
    private static final int SMS_PER_DAY = 5;

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final JsonObject data;
    private final Set<String> imgPaths = new HashSet<>();           // img paths named in data.json
    private final Map<String, JsonObject> users = new HashMap<>();  // phone -> user state
    private final Map<String, String> tokens = new HashMap<>();     // live token -> phone
    private final Map<String, String> lastCodes = new HashMap<>();  // phone -> last SMS code
    private final Map<String, Integer> smsCounts = new HashMap<>(); // phone@day -> codes sent
    private final Map<String, byte[]> pictures = new HashMap<>();   // upload img path -> bytes
    private final Map<String, byte[]> pngs = new HashMap<>();
    private int uploads;
    private HttpServer server;

    private record Reply(int status, String type, byte[] body) { }

    private record Request(String method, String path, String host, Map<String, String> params,
            Map<String, byte[]> files) {
        String get(String key) {
            return params.get(key);
        }

        String get(String key, String fallback) {
            return params.getOrDefault(key, fallback);
        }
    }

    private AppServer() {
        try (InputStream in = AppServer.class.getResourceAsStream("/standin/data.json")) {
            if (in == null) throw new IllegalStateException("class-path resource /standin/data.json not found");
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (String list : new String[] {"banks", "flows", "guides"}) {
            for (JsonElement e : data.getAsJsonArray(list)) imgPaths.add(e.getAsJsonObject().get("img").getAsString());
        }
    }

    /** Binds to the loopback address on that port (0: a free port, see port()), starts, fresh state. */
    public static AppServer start(int port) {
        System.setProperty("java.awt.headless", "true");
        AppServer app = new AppServer();
        try {
            app.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        app.server.createContext("/", app::handle);
        app.server.start();
        return app;
    }

    /** The bound port. */
    public int port() {
        return server.getAddress().getPort();
    }

    /** Stops at once and frees the port. */
    public void stop() {
        server.stop(0);
    }

    /** The last SMS code sent to that phone, or null. */
    public synchronized String lastCode(String phone) {
        return lastCodes.get(phone);
    }

    /** A deep copy of that user's state, or null. */
    public synchronized JsonObject user(String phone) {
        JsonObject u = users.get(phone);
        return u == null ? null : u.deepCopy();
    }

    /** The bytes of the picture uploaded at that img path, or null. */
    public synchronized byte[] picture(String imgPath) {
        byte[] b = pictures.get(imgPath);
        return b == null ? null : b.clone();
    }

    public static void main(String[] args) {
        int port = 18093;
        String prop = System.getProperty("tormelix.server");
        if (args.length > 0) {
            port = Integer.parseInt(args[0].trim());
        } else if (prop != null && !prop.isBlank()) {
            int p = URI.create(prop.trim()).getPort();
            port = p > 0 ? p : 80;
        }
        System.out.println("stand-in server listening on http://127.0.0.1:" + start(port).port());
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
        Reply reply;
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            Request req = new Request(ex.getRequestMethod(), ex.getRequestURI().getPath(),
                    host == null || host.isEmpty() ? "127.0.0.1:" + port() : host,
                    new LinkedHashMap<>(), new LinkedHashMap<>());
            parseForm(ex.getRequestURI().getRawQuery(), req.params());
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                parseMultipart(body, boundary(type), req);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), req.params());
            }
            reply = route(req);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain; charset=utf-8", ("error: " + e).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type());
        ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        if (reply.body().length > 0) ex.getResponseBody().write(reply.body());
        ex.close();
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static String boundary(String contentType) {
        Matcher m = Pattern.compile("boundary=(\"[^\"]*\"|[^;\\s]+)", Pattern.CASE_INSENSITIVE).matcher(contentType);
        if (!m.find()) throw new IllegalArgumentException("multipart body without boundary");
        return m.group(1).replace("\"", "");
    }

    /** Text parts go to params; parts with a filename, or named imgFile, go to files. */
    private static void parseMultipart(byte[] body, String boundary, Request req) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2;  // skip CRLF, or "--" after the last delimiter
            if (start > body.length || body[start - 2] == '-') return;
            int next = indexOf(body, delim, start);
            if (next < 0) return;
            int headEnd = indexOf(body, blank, start);
            if (headEnd >= 0 && headEnd < next) {
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
                String name = attribute(head, "[;\\s]name");
                if (name != null && (attribute(head, "filename") != null || name.equals("imgFile"))) {
                    req.files().put(name, content);
                } else if (name != null) {
                    req.params().put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String attribute(String head, String key) {
        Matcher m = Pattern.compile(key + "=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private Reply json(int code, String msg, JsonElement cont, JsonArray list) {
        JsonObject response = new JsonObject();
        if (cont != null) response.add("cont", cont);
        if (list != null) response.add("list", list);
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        o.add("response", response);
        return new Reply(200, "application/json; charset=utf-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private Reply json(int code, String msg) {
        return json(code, msg, null, null);
    }

    // ---- routing ----

    private synchronized Reply route(Request req) {
        String p = req.path();
        if (p.startsWith(API) && p.endsWith(".shtml")) return api(p.substring(API.length(), p.length() - 6), req);
        Matcher page = PAGE.matcher(p);
        if (!req.method().equals("GET")) return notFound();
        if (pictures.containsKey(p)) return new Reply(200, "image/jpeg", pictures.get(p));
        if (imgPaths.contains(p)) return new Reply(200, "image/png", png(p));
        if (page.matches()) return new Reply(200, "text/html; charset=utf-8", htmlPage(page.group(1), req.params()));
        return notFound();
    }

    private static Reply notFound() {
        return new Reply(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private Reply api(String name, Request req) {
        switch (name) {
            case "user/exists": return exists(req);
            case "sms/send": return sendSms(req);
            case "user/regist": return register(req);
            case "user/login": return login(req);
            case "app/version": return version(req);
            case "city/open/list": return cities();
            case "bank/list": return json(1, "ok", null, data.getAsJsonArray("banks").deepCopy());
            case "flows/list": return listPage(req, "flows");
            case "guide/list": return listPage(req, "guides");
            case "store/range/count": return rangeCount(req);
            default: if (!SIGNED.contains(name)) return notFound();
        }
        String token = req.get("token", "");
        if (token.isEmpty()) return json(-12, "缺少token，请先登录");
        String phone = tokens.get(token);
        if (phone == null) return json(-13, "登录已失效，请重新登录");
        if (!sign(req.params()).equals(req.get("sign"))) return json(0, "签名错误");
        JsonObject u = users.get(phone);
        switch (name) {
            case "user/logout":
                tokens.remove(token);
                u.addProperty("token", "");
                return json(1, "已退出登录");
            case "user/conf/info": return json(1, "ok", u.getAsJsonObject("conf").deepCopy(), null);
            case "user/conf/update": return updateConf(u, req);
            case "user/update/info": return updateInfo(u, req);
            case "user/wallet/info":
                JsonObject cont = new JsonObject();
                cont.add("balance", u.get("balance"));
                return json(1, "ok", cont, null);
            case "user/wallet/enchashment": return withdraw(u, req);
            default: return json(1, "ok", null, u.getAsJsonArray("coupons").deepCopy());
        }
    }

    /**
     * What URL_Utils.createSign(params, false) computes: the text params but sign as "k=v", sorted by
     * key, joined with "&", MD5 as upper-case hex. Like createSign it re-parses the "?k=v&k=v" text,
     * so values holding '&', '=' or '?' are signed as the app signs them.
     */
    static String sign(Map<String, String> params) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (!e.getKey().equals("sign")) {
                text.append(text.length() == 0 ? "?" : "&").append(e.getKey()).append('=').append(e.getValue());
            }
        }
        Map<String, String> pairs = new TreeMap<>();
        for (String pair : text.toString().split("&")) {
            String[] kv = pair.replace("?", "").split("=");
            pairs.put(kv.length == 0 ? "" : kv[0], kv.length < 2 ? "" : kv[1]);
        }
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, String> e : pairs.entrySet()) {
            s.append(s.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.toString().getBytes(StandardCharsets.UTF_8)))
                    .toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    // ---- account ----

    private static boolean isMobile(String phone) {
        return phone != null && MOBILE.matcher(phone).matches();
    }

    private Reply exists(Request req) {
        if (!isMobile(req.get("phone"))) return json(-1, "手机号格式不正确");
        return users.containsKey(req.get("phone")) ? json(1, "手机号已注册") : json(0, "手机号未注册");
    }

    private Reply sendSms(Request req) {
        String phone = req.get("phone");
        if (!isMobile(phone)) return json(-1, "手机号格式不正确");
        String key = phone + "@" + LocalDate.now();
        int sent = smsCounts.getOrDefault(key, 0);
        if (sent >= SMS_PER_DAY) return json(-2, "今日验证码发送数量已达上限");
        String code = String.format("%06d", random.nextInt(1_000_000));
        smsCounts.put(key, sent + 1);
        lastCodes.put(phone, code);
        System.out.println("SMS to " + phone + ": code " + code);
        return json(1, "验证码已发送", new JsonPrimitive(1), null);
    }

    private boolean codeMatches(Request req, String phone) {
        String code = req.get("code", "");
        return !code.isEmpty() && code.equals(lastCodes.get(phone));
    }

    private Reply register(Request req) {
        String phone = req.get("phone");
        if (!isMobile(phone)) return json(-5, "手机号格式不正确");
        if (users.containsKey(phone)) return json(-4, "该手机号已注册，请直接登录");
        if (!codeMatches(req, phone)) return json(-1, "验证码错误或未填写");
        JsonObject u = new JsonObject();
        u.addProperty("token", newToken(phone));
        u.addProperty("phone", phone);
        u.addProperty("nickname", "");
        u.addProperty("img", "");
        u.addProperty("balance", data.get("balance").getAsBigDecimal());
        JsonObject conf = new JsonObject();
        conf.addProperty("bids", "");
        conf.addProperty("city", "");
        conf.add("lat", JsonNull.INSTANCE);
        conf.add("lng", JsonNull.INSTANCE);
        u.add("conf", conf);
        u.add("coupons", data.getAsJsonArray("coupons").deepCopy());
        users.put(phone, u);
        return json(1, "注册成功", userInfo(u), null);
    }

    private Reply login(Request req) {
        String phone = req.get("phone", "");
        JsonObject u = users.get(phone);
        if (u == null) return json(-3, "用户不存在");
        if (!codeMatches(req, phone)) return json(-1, "验证码错误");
        tokens.remove(u.get("token").getAsString());
        u.addProperty("token", newToken(phone));
        return json(1, "登录成功", userInfo(u), null);
    }

    private String newToken(String phone) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        String token = hex(b);
        tokens.put(token, phone);
        return token;
    }

    private static JsonObject userInfo(JsonObject u) {
        JsonObject o = new JsonObject();
        for (String k : new String[] {"token", "phone", "nickname", "img"}) o.add(k, u.get(k));
        return o;
    }

    private Reply updateConf(JsonObject u, Request req) {
        JsonObject conf = u.getAsJsonObject("conf");
        conf.addProperty("city", req.get("city", ""));
        Double lat = parseDouble(req.get("lat"));
        Double lng = parseDouble(req.get("lng"));
        conf.add("lat", lat == null ? JsonNull.INSTANCE : new JsonPrimitive(lat));
        conf.add("lng", lng == null ? JsonNull.INSTANCE : new JsonPrimitive(lng));
        if (req.get("bids") != null) conf.addProperty("bids", req.get("bids"));
        return json(1, "保存成功");
    }

    private static Double parseDouble(String s) {
        try {
            double d = Double.parseDouble(s.trim());
            return Double.isFinite(d) ? d : null;
        } catch (RuntimeException e) {  // null, "null", "" or not a number
            return null;
        }
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private Reply updateInfo(JsonObject u, Request req) {
        if (req.get("nickname") != null) u.addProperty("nickname", req.get("nickname"));
        byte[] file = req.files().getOrDefault("imgFile", req.files().values().stream().findFirst().orElse(null));
        if (file != null && file.length > 0) {
            String img = "/yhm/upload/" + (++uploads) + ".jpg";
            pictures.put(img, file);
            u.addProperty("img", img);
        }
        return json(1, "更新成功", userInfo(u), null);
    }

    private Reply withdraw(JsonObject u, Request req) {
        if (!req.get("banknum", "").replace(" ", "").matches("\\d{16,19}")) return json(-1, "银行卡号有误");
        if (req.get("username", "").trim().isEmpty()) return json(-2, "用户姓名不能为空");
        BigDecimal money;
        try {
            money = new BigDecimal(req.get("money", "").trim());
        } catch (NumberFormatException e) {
            money = BigDecimal.ZERO;
        }
        if (money.signum() <= 0) return json(-3, "提现金额必须大于0");
        BigDecimal balance = u.get("balance").getAsBigDecimal();
        if (money.compareTo(balance) > 0) return json(-4, "提现金额大于钱包余额");
        BigDecimal left = balance.subtract(money);
        u.addProperty("balance", left.setScale(Math.max(left.scale(), 0)));  // never "1E+2"
        return json(1, "提交成功");
    }

    // ---- public lists ----

    private Reply version(Request req) {
        JsonObject v = data.getAsJsonObject("version");
        String latest = v.get("latest").getAsString();
        if (compareVersions(latest, req.get("version", "")) <= 0) return json(0, "已是最新版本");
        JsonObject cont = new JsonObject();
        cont.add("description", v.get("description"));
        cont.add("url", v.get("url"));
        return json(1, "发现新版本 " + latest, cont, null);
    }

    /** Compares dotted numbers ("1.10" > "1.9"); a missing or non-numeric part counts as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(versionPart(x, i), versionPart(y, i));
            if (c != 0) return c;
        }
        return 0;
    }

    private static long versionPart(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("^(\\d{0,9}).*$", "$1") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    private Reply cities() {
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("cities")) {
            JsonObject c = new JsonObject();
            c.add("name", e.getAsJsonObject().get("name"));
            c.add("status", e.getAsJsonObject().get("status"));
            list.add(c);
        }
        return json(1, "ok", null, list);
    }

    /** Page pno (1-based, default 1) of size items (default 10), urls made absolute with the Host header. */
    private Reply listPage(Request req, String key) {
        JsonArray all = data.getAsJsonArray(key);
        long pno = Math.max(1, parseInt(req.get("pno"), 1));
        long size = parseInt(req.get("size"), 10);
        if (size <= 0) size = 10;
        JsonArray list = new JsonArray();
        for (long i = (pno - 1) * size; i < Math.min(all.size(), pno * size); i++) {
            JsonObject item = all.get((int) i).getAsJsonObject().deepCopy();
            item.addProperty("url", "http://" + req.host() + item.get("url").getAsString());
            list.add(item);
        }
        return json(1, "ok", null, list);
    }

    private Reply rangeCount(Request req) {
        Double lat = parseDouble(req.get("reflat"));
        Double lng = parseDouble(req.get("reflng"));
        if (lat == null || lng == null) return json(0, "缺少有效的定位坐标", new JsonPrimitive(0), null);
        Double range = parseDouble(req.get("range"));
        Set<String> bids = new HashSet<>();
        for (String b : req.get("bids", "").split(",")) {
            if (!b.isBlank()) bids.add(b.trim());
        }
        int count = 0;
        for (JsonElement e : data.getAsJsonArray("stores")) {
            JsonObject s = e.getAsJsonObject();
            if (distance(lat, lng, s.get("lat").getAsDouble(), s.get("lng").getAsDouble())
                    > (range == null ? 3000 : range)) continue;
            boolean accepted = bids.isEmpty();
            for (JsonElement b : s.getAsJsonArray("bids")) accepted |= bids.contains(b.getAsString());
            if (accepted) count++;
        }
        return json(1, "ok", new JsonPrimitive(count), null);
    }

    /** Great-circle (haversine) distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    // ---- images and pages ----

    /** A 32x32 solid-colour PNG, the colour derived from the path. */
    private byte[] png(String path) {
        return pngs.computeIfAbsent(path, p -> {
            BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
            int[] pixels = new int[32 * 32];
            Arrays.fill(pixels, p.hashCode() & 0xFFFFFF);
            img.setRGB(0, 0, 32, 32, pixels, 0, 32);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
    }

    private static byte[] htmlPage(String name, Map<String, String> params) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(escape(name)).append("</title></head>\n<body><h1>").append(escape(name))
                .append("</h1>\n<ul>\n");
        for (Map.Entry<String, String> e : params.entrySet()) {
            html.append("<li>").append(escape(e.getKey())).append(" = ").append(escape(e.getValue()))
                    .append("</li>\n");
        }
        return html.append("</ul></body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
