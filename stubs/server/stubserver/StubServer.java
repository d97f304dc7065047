/*
 * StubServer: a small, working stand-in for the two HTTP services the site client talks to, the
 * app service (ApiHelper: /login, /editPwd, /upload) and the order service (ApiOrderHelper:
 * orders, tasks, messages, notices, vehicle monitoring, dictionaries, banners, version, feedback).
 * Both sets of paths are served by one server, so the system properties app.service.url and
 * order.service.url may both point at url(); agreement.url at url() + "agreement/privacy.html" and
 * notice.url at url() + "notify".
 *
 * State lives in memory as one JSON tree, seeded at start from seed.json beside this class (read
 * from the class path). Every answer is computed from that state and the request, in the JSON
 * shape of the app's response models. Login issues a random token; every other call must carry
 * it in the "token" header (the version check, uploaded files and the agreement, notice and
 * banner pages are open, as a WebView, an image loader or a first start cannot send one).
 *
 * Run alone:   java -cp <classes>:<gson.jar> stubserver.StubServer [port]   (default 8080)
 * In a test:   StubServer s = StubServer.start(0); ... s.url() ... s.state() ... s.stop();
 *              s.down.add("/notify/message") answers that path with 503 until reset().
 *
 * Uses only the JDK (com.sun.net.httpserver) and Gson; Java 8 source.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Each request goes through handle: a path under a prefix in down gets 503; otherwise the query
 * and form or JSON body are parsed into a Req, and servePage answers files and pages. An
 * order-service path has its numeric enterprise segment turned into {enterpriseId}, so one route
 * key serves any id. Method plus key picks a Route, and under the state lock the token (unless
 * open) and the enterprise id are checked before the handler runs, with any Fail shaped as that
 * route answers. Handlers change the state tree and files map in place until reset().
 */
public final class StubServer {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final String TIME = "yyyy-MM-dd HH:mm:ss";
    /** Code of a missing or unknown token; ExceptionHandler passes its message through unchanged. */
    private static final int NO_TOKEN = 401;
    /** ExceptionHandler's codes: 400/4000xx a failed business operation, 400495/400496 the enterprise's order rights. */
    private static final int FAILED = 400;
    private static final int BAD_PARAM = 400001;
    private static final int UNDER_REVIEW = 400495;
    private static final int DISABLED = 400496;
    /** Task states after which the concrete counts as delivered (rejected 6 and terminated 7 do not). */
    private static final List<Integer> DELIVERED = Arrays.asList(4, 5, 8, 9, 10);
    /** Task states in which a vehicle is still busy with its task. */
    private static final List<Integer> RUNNING = Arrays.asList(0, 1, 2, 3, 4, 8, 9);
    /** The {enterpriseId} path segment of the order service. */
    private static final Pattern EID = Pattern.compile(
            "^(/orderform/app/order/task|/orderform/app/orderState|/orderform/app/order|/dispatch/sysWsDict"
                    + "|/dispatch/wsBusinessBannerConfig)/(-?\\d+)(/.*)$");

    private final HttpServer http;
    private final ExecutorService pool;
    private final JsonObject state;
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Route> routes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    /** Path prefixes answered with HTTP 503, as a service that is down, until reset(). */
    public final java.util.Set<String> down = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Starts a server on 127.0.0.1 at the port (0 = a free one), seeded from seed.json. */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("StubServer at " + server.url()
                + "  (set -Dapp.service.url and -Dorder.service.url to it, -Dagreement.url to it + agreement/privacy.html,"
                + " -Dnotice.url to it + notify; account "
                + str(server.state.getAsJsonObject("user"), "loginName") + " / "
                + str(server.state.getAsJsonObject("user"), "password") + ")");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /**
     * The live state tree (enterprise, site, user, orders, tasks, nodes, reasons, vehicles, alarms,
     * messages, notices, dicts, banners, version, feedbacks, uploads, tokens). Reads and changes
     * take effect at once; synchronize on it when requests may run at the same time.
     */
    public JsonObject state() {
        return state;
    }

    /** Puts the state back to the seed: every change undone, every session ended. */
    public void reset() {
        down.clear();
        synchronized (state) {
            JsonObject seed;
            try {
                seed = loadSeed();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            for (String key : new ArrayList<>(state.keySet())) state.remove(key);
            for (Map.Entry<String, JsonElement> e : seed.entrySet()) state.add(e.getKey(), e.getValue());
            state.add("uploads", new JsonArray());
            state.add("tokens", new JsonArray());
        }
    }

    private StubServer(int port) throws IOException {
        state = new JsonObject();
        reset();
        for (String name : new String[]{"banner1.png", "banner2.png", "banner3.png", "doc_rw200004.png", "doc_rw200005.png"}) {
            files.put(name, picture(name));
        }
        registerRoutes();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    // ---------------------------------------------------------------- seed

    private static JsonObject loadSeed() throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("seed.json");
        if (in == null) throw new IOException("stubserver/seed.json is not on the class path");
        String text;
        try (InputStream s = in) {
            text = new String(readAll(s), StandardCharsets.UTF_8);
        }
        // {D}, {D-3}, {D+1}: dates relative to today; {T-30}: the moment 30 minutes ago. So month
        // filters, "today" and the running tasks' time nodes stay meaningful whenever it starts.
        Matcher m = Pattern.compile("\\{([DT])([+-]\\d+)?\\}").matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            boolean day = "D".equals(m.group(1));
            Calendar c = Calendar.getInstance();
            if (m.group(2) != null) {
                c.add(day ? Calendar.DAY_OF_MONTH : Calendar.MINUTE, Integer.parseInt(m.group(2).replace("+", "")));
            }
            m.appendReplacement(sb, new SimpleDateFormat(day ? "yyyy-MM-dd" : TIME, Locale.US).format(c.getTime()));
        }
        m.appendTail(sb);
        JsonObject seed = GSON.fromJson(sb.toString(), JsonObject.class);
        seed.remove("_comment");
        return seed;
    }

    /** A small gradient PNG standing in for the seeded banner and document images (no AWT needed). */
    private static byte[] picture(String name) {
        int w = 750, h = 300, c = name.hashCode();
        int[] from = {0x01, 0x9C, 0xFF}, to = {(c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF};
        byte[] raw = new byte[h * (w * 3 + 1)];
        int i = 0;
        for (int y = 0; y < h; y++) {
            raw[i++] = 0; // filter: none
            for (int x = 0; x < w; x++) {
                int t = (x + y) * 255 / (w + h);
                for (int k = 0; k < 3; k++) raw[i++] = (byte) ((from[k] * (255 - t) + to[k] * t) / 255);
            }
        }
        try {
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
                d.write(raw);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            pngChunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[]{8, 2, 0, 0, 0}).array());
            pngChunk(out, "IDAT", z.toByteArray());
            pngChunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void pngChunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private interface Handler {
        JsonObject handle(Req r);
    }

    /** shape: H = ApiHelper (code/data/msg/success), D = code/data/message, M = CommonModel, L = list, C = ContentModel. */
    private static final class Route {
        final char shape;
        final boolean open;
        final Handler handler;

        Route(char shape, boolean open, Handler handler) {
            this.shape = shape;
            this.open = open;
            this.handler = handler;
        }
    }

    private static final class Req {
        String eid;
        String contentType;
        byte[] body;
        Map<String, String> query;
        Map<String, String> form = new HashMap<>();
        JsonObject json;

        /** A parameter from the query, the form body or the JSON body, "" when absent. */
        String p(String key) {
            String v = query.get(key);
            if (v == null) v = form.get(key);
            if (v == null && json != null) v = str(json, key);
            return v == null ? "" : v;
        }
    }

    /** A refused request: answered with this code and message in the route's shape. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void route(String method, String path, char shape, boolean open, Handler h) {
        routes.put(method + " " + path, new Route(shape, open, h));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            if (down.stream().anyMatch(path::startsWith)) {
                send(ex, 503, "text/plain;charset=UTF-8", "down".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Req r = new Req();
            r.query = parseForm(ex.getRequestURI().getRawQuery());
            r.body = readAll(ex.getRequestBody());
            r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
            String ct = r.contentType == null ? "" : r.contentType.toLowerCase(Locale.ROOT);
            if (ct.startsWith("application/x-www-form-urlencoded")) {
                r.form = parseForm(new String(r.body, StandardCharsets.UTF_8));
            } else if (ct.startsWith("application/json") && r.body.length > 0) {
                JsonElement e = GSON.fromJson(new String(r.body, StandardCharsets.UTF_8), JsonElement.class);
                r.json = e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
            }
            if ("GET".equals(method) && servePage(ex, path)) return;

            Matcher m = EID.matcher(path);
            String key = path;
            if (m.matches()) {
                key = m.group(1) + "/{enterpriseId}" + m.group(3);
                r.eid = m.group(2);
            }
            Route route = routes.get(method + " " + key);
            if (route == null) {
                boolean known = routes.containsKey("GET " + key) || routes.containsKey("POST " + key);
                JsonObject o = new JsonObject();
                o.addProperty("code", known ? 405 : 404);
                o.addProperty("message", known ? "请求方式不支持" : "接口不存在: " + path);
                send(ex, known ? 405 : 404, "application/json;charset=UTF-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
                return;
            }
            JsonObject out;
            boolean tokenBad = false;
            synchronized (state) {
                try {
                    if (!route.open && !tokenValid(ex.getRequestHeaders().getFirst("token"))) {
                        tokenBad = true;
                        throw new Fail(NO_TOKEN, "登录已失效，请重新登录");
                    }
                    if (r.eid != null && !r.eid.equals(str(state.getAsJsonObject("enterprise"), "id"))) {
                        throw new Fail(FAILED, "企业信息不存在");
                    }
                    out = route.handler.handle(r);
                } catch (Fail f) {
                    out = failure(route.shape, f.code, f.getMessage());
                }
            }
            if (tokenBad) ex.getResponseHeaders().add("code", "-1");
            send(ex, 200, "application/json;charset=UTF-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            JsonObject o = new JsonObject();
            o.addProperty("code", 500);
            o.addProperty("message", "服务器内部错误: " + e);
            send(ex, 500, "application/json;charset=UTF-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Uploaded files and the HTML pages a WebView opens (agreement, notices, banners): no token needed. */
    private boolean servePage(HttpExchange ex, String path) throws IOException {
        if (path.startsWith("/files/")) {
            byte[] data;
            synchronized (state) {
                data = files.get(path.substring("/files/".length()));
            }
            if (data == null) {
                send(ex, 404, "text/plain;charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, contentTypeOf(path), data);
            }
            return true;
        }
        Matcher m = Pattern.compile("^/(notify/noticeView|pages/banner)/(\\d+)$").matcher(path);
        boolean agreement = path.equals("/agreement/privacy.html");
        if (!m.matches() && !agreement) return false;
        JsonObject item;
        synchronized (state) {
            item = agreement ? state.getAsJsonObject("agreement")
                    : find(m.group(1).startsWith("notify") ? "notices" : "banners", "id", m.group(2));
        }
        if (item == null) {
            send(ex, 404, "text/plain;charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
            return true;
        }
        String text = str(item, item.has("content") ? "content" : "text");
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(str(item, "title")) + "</title></head><body><h3>" + esc(str(item, "title")) + "</h3>"
                + (item.has("publishTime") ? "<p style=\"color:#999\">" + esc(str(item, "publishTime")) + "</p>" : "")
                + "<p>" + esc(text) + "</p></body></html>";
        send(ex, 200, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
        return true;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static JsonObject failure(char shape, int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        if (shape == 'H') {
            o.add("data", JsonNull.INSTANCE);
            o.addProperty("msg", message);
            o.addProperty("success", false);
            return o;
        }
        o.addProperty("message", message);
        if (shape == 'L') o.add("list", new JsonArray());
        if (shape == 'D') o.add("data", JsonNull.INSTANCE);
        if (shape == 'M') {
            o.addProperty("data", ""); // CommonModel.data is non-null
            o.addProperty("statusCode", String.valueOf(code));
        }
        if (shape == 'C') {
            JsonObject d = new JsonObject();
            d.addProperty("code", code);
            d.add("list", new JsonArray());
            d.addProperty("message", message);
            o.add("data", d);
        }
        return o;
    }

    private boolean tokenValid(String token) {
        if (token == null || token.isEmpty()) return false;
        for (JsonElement t : state.getAsJsonArray("tokens")) {
            if (token.equals(t.getAsString())) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- routes

    private void registerRoutes() {
        // ApiHelper
        route("POST", "/login", 'H', true, this::login);
        route("POST", "/editPwd", 'H', false, this::editPwd);
        route("POST", "/upload", 'H', false, this::upload);
        // ApiOrderHelper: orders and tasks
        route("POST", "/orderform/app/order/{enterpriseId}/getPages", 'L', false, this::orderPages);
        route("GET", "/orderform/app/order/{enterpriseId}/getInfo", 'D', false, this::orderInfo);
        route("POST", "/orderform/app/order/{enterpriseId}/saveOrUpdateOnes", 'M', false, this::orderSave);
        route("POST", "/orderform/app/order/{enterpriseId}/updateState", 'M', false, this::orderUpdateState);
        route("POST", "/orderform/app/order/task/{enterpriseId}/getPages", 'L', false, this::taskPages);
        route("GET", "/orderform/app/order/task/{enterpriseId}/getInfo", 'D', false, this::taskInfo);
        route("POST", "/orderform/app/order/task/{enterpriseId}/saveOrUpdate", 'M', false, this::taskSave);
        route("POST", "/orderform/app/orderState/{enterpriseId}/getRecordList", 'L', false, this::recordList);
        route("GET", "/orderform/app/orderState/{enterpriseId}/getRecordInfo", 'D', false, this::recordInfo);
        route("POST", "/authority/siter/sign", 'D', false, this::scan);
        route("GET", "/authority/staff/current", 'D', false, this::staff);
        // messages and notices
        route("GET", "/notify/message/page", 'D', false, this::messages);
        route("POST", "/notify/message/updateStatus", 'M', false, this::messageRead);
        route("POST", "/notify/message/updateAllStatus", 'M', false, this::messageReadAll);
        route("GET", "/notify/notice/page", 'D', false, this::notices);
        route("GET", "/notify/notice/getMsgUnreadCount", 'D', false, this::unreadCount);
        route("GET", "/notify/notice/noticeDetail", 'D', false, this::noticeDetail);
        route("GET", "/notify/appUpdate/getAndroidVersion", 'D', true, this::version);
        route("POST", "/notify/enterpriseFeedback/save", 'M', false, this::feedback);
        // monitoring
        route("GET", "/mapMonitor/site/info", 'D', false, this::siteInfo);
        route("GET", "/mapMonitor/siteMonitor/monitor/vehicle", 'C', false, this::vehicles);
        route("GET", "/mapMonitor/siteMonitor/search", 'L', false, this::search);
        route("GET", "/mapMonitor/siteMonitor/info", 'D', false, this::vehicleInfo);
        route("GET", "/mapMonitor/siteMonitor/vehicleAlarmRecord", 'L', false, this::alarmRecords);
        // dictionaries and banners
        route("POST", "/dispatch/sysWsDict/{enterpriseId}/listSysWsDict", 'L', false, this::dict);
        route("POST", "/dispatch/wsBusinessBannerConfig/{enterpriseId}/listAppWsBusinessBanner", 'L', false, r -> banners(r, 1));
        route("POST", "/dispatch/wsBusinessBannerConfig/{enterpriseId}/listAppDeputyWsBanner", 'L', false, r -> banners(r, 2));
    }

    // ---- account

    private JsonObject login(Req r) {
        JsonObject user = state.getAsJsonObject("user");
        if (r.p("loginName").isEmpty() || r.p("password").isEmpty()) throw new Fail(BAD_PARAM, "请输入账号和密码");
        if (!r.p("loginName").equals(str(user, "loginName")) || !r.p("password").equals(str(user, "password"))) {
            throw new Fail(FAILED, "账号或密码错误");
        }
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder token = new StringBuilder();
        for (byte x : b) token.append(String.format("%02x", x));
        state.getAsJsonArray("tokens").add(token.toString());
        JsonObject site = state.getAsJsonObject("site");
        JsonObject d = new JsonObject();
        d.addProperty("token", token.toString());
        d.addProperty("lat", str(site, "lat"));
        d.addProperty("lng", str(site, "lng"));
        d.addProperty("alias", str(user, "alias"));
        return helperOk(d, "登录成功");
    }

    private JsonObject editPwd(Req r) {
        JsonObject user = state.getAsJsonObject("user");
        if (!r.p("oldPwd").equals(str(user, "password"))) throw new Fail(FAILED, "原密码错误");
        if (r.p("newPwd").length() < 6) throw new Fail(BAD_PARAM, "新密码至少6位");
        user.addProperty("password", r.p("newPwd"));
        // Changing the password ends every session: the app logs in again.
        state.add("tokens", new JsonArray());
        return helperOk(JsonNull.INSTANCE, "修改成功");
    }

    private JsonObject upload(Req r) {
        String ct = r.contentType == null ? "" : r.contentType;
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct);
        if (!ct.toLowerCase(Locale.ROOT).startsWith("multipart/") || !m.find()) throw new Fail(BAD_PARAM, "请选择要上传的文件");
        JsonArray urls = new JsonArray();
        for (Part part : multipart(r.body, m.group(1))) {
            if (!"files".equals(part.name) || part.filename == null) continue;
            String original = part.filename.replaceAll(".*[/\\\\]", "");
            String ext = original.contains(".") ? original.substring(original.lastIndexOf('.')).replaceAll("[^A-Za-z0-9.]", "") : "";
            String name = "u" + (state.getAsJsonArray("uploads").size() + 1) + "_" + Long.toHexString(random.nextLong() & 0xFFFFFFFL) + ext;
            files.put(name, part.data);
            JsonObject rec = new JsonObject();
            rec.addProperty("name", name);
            rec.addProperty("originalName", original);
            rec.addProperty("size", part.data.length);
            rec.addProperty("url", url() + "files/" + name);
            rec.addProperty("time", now());
            state.getAsJsonArray("uploads").add(rec);
            urls.add(url() + "files/" + name);
        }
        if (urls.size() == 0) throw new Fail(BAD_PARAM, "请选择要上传的文件");
        return helperOk(urls, "上传成功");
    }

    private JsonObject staff(Req r) {
        JsonObject user = state.getAsJsonObject("user");
        JsonObject site = state.getAsJsonObject("site");
        JsonObject ent = state.getAsJsonObject("enterprise");
        JsonObject d = new JsonObject();
        d.addProperty("operId", num(user, "operId"));
        d.addProperty("nickname", str(user, "nickname"));
        d.addProperty("loginName", str(user, "loginName"));
        d.addProperty("phone", str(user, "phone"));
        d.addProperty("siteId", num(site, "id"));
        d.addProperty("siteName", str(site, "siteName"));
        d.addProperty("siteAddress", str(site, "address"));
        d.addProperty("enterpriseId", num(ent, "id"));
        d.addProperty("enterpriseName", str(ent, "enterpriseName"));
        d.addProperty("buildUnit", str(site, "buildingUnit"));
        return dataOk(d);
    }

    // ---- orders

    private JsonObject orderPages(Req r) {
        String begin = normTime(r.p("beginTime"), true);
        String end = normTime(r.p("endTime"), false);
        JsonArray out = new JsonArray();
        for (JsonObject o : sortedDesc("orders", "createTime")) {
            if (!r.p("siteId").isEmpty() && !r.p("siteId").equals(str(o, "siteId"))) continue;
            if (!r.p("state").isEmpty() && !r.p("state").equals(str(o, "state"))) continue;
            if (!r.p("orderNo").isEmpty() && !str(o, "orderNo").contains(r.p("orderNo"))) continue;
            if (!r.p("siteName").isEmpty() && !siteName(o).contains(r.p("siteName"))) continue;
            if (!r.p("grade").isEmpty() && !r.p("grade").equals(str(o, "grade"))) continue;
            if (!inRange(str(o, "createTime"), begin, end)) continue;
            out.add(orderRow(o));
        }
        return listOk(pageData(out, r).getAsJsonArray("list"));
    }

    private JsonObject orderInfo(Req r) {
        String no = r.p("OrderNo").isEmpty() ? r.p("orderNo") : r.p("OrderNo");
        JsonObject o = find("orders", "orderNo", no);
        if (o == null) throw new Fail(FAILED, "订单不存在: " + no);
        JsonObject d = orderRow(o);
        for (String k : new String[]{"reason", "specialConcrete", "fibre", "expansive", "refuseLap", "earlyStrength", "otherType", "startInterval"}) {
            d.addProperty(k, str(o, k));
        }
        d.addProperty("togeInfor", num(o, "togeInfor"));
        JsonElement phone = o.get("contactPhone");
        d.add("contactPhone", phone == null ? JsonNull.INSTANCE : phone);
        d.remove("countTask");
        d.remove("orderSignCubeCount");
        return dataOk(d);
    }

    /** OrderData: the stored order with its site, enterprise and the counts of its tasks. */
    private JsonObject orderRow(JsonObject o) {
        JsonObject d = new JsonObject();
        d.addProperty("id", num(o, "id"));
        for (String k : new String[]{"orderNo", "address", "buildUnit", "construcLocation", "construcTime", "construcType",
                "contact", "createTime", "grade", "imperviousLevel", "orderCubeCount", "remark", "slump"}) {
            d.addProperty(k, str(o, k));
        }
        d.addProperty("contactPhone", str(o, "contactPhone")); // OrderData's is non-null; getInfo answers null
        d.addProperty("state", num(o, "state"));
        d.addProperty("siteName", siteName(o));
        d.addProperty("enterpriseName", str(state.getAsJsonObject("enterprise"), "enterpriseName"));
        double done = 0, signed = 0;
        int count = 0;
        for (JsonObject t : all("tasks")) {
            if (!str(t, "orderNo").equals(str(o, "orderNo"))) continue;
            count++;
            double cube = dbl(str(t, "taskCubeCount"));
            if (DELIVERED.contains(num(t, "state"))) done += cube;
            int fin = num(t, "siteFinishState");
            if (num(t, "state") == 5 || fin == 5 || fin == 10) signed += cube;
        }
        d.addProperty("orderDoneCubeCount", cube(done));
        d.addProperty("orderSignCubeCount", cube(signed));
        d.addProperty("countTask", String.valueOf(count));
        return d;
    }

    private JsonObject orderSave(Req r) {
        JsonObject ent = state.getAsJsonObject("enterprise");
        if (num(ent, "auditState") != 1) throw new Fail(UNDER_REVIEW, "当前企业信息正在审核中，暂不可下单");
        if (!"true".equals(str(ent, "orderEnabled"))) throw new Fail(DISABLED, "该功能已被停用，请联系企业相关人员");
        JsonObject site = state.getAsJsonObject("site");
        if (!r.p("siteId").isEmpty() && !r.p("siteId").equals(str(site, "id"))) throw new Fail(FAILED, "工地不存在");
        String[][] required = {{"construcTime", "请选择浇筑时间"}, {"construcLocation", "请输入浇筑部位"}, {"grade", "请输入标号"},
                {"orderCubeCount", "请输入方量"}, {"slump", "请选择坍落度"}, {"construcType", "请选择浇筑方式"},
                {"contact", "请输入联系人"}, {"contactPhone", "请输入联系电话"}};
        for (String[] q : required) {
            if (r.p(q[0]).trim().isEmpty()) throw new Fail(BAD_PARAM, q[1]);
        }
        if (dbl(r.p("orderCubeCount")) <= 0) throw new Fail(BAD_PARAM, "方量须大于0");
        JsonObject o = r.p("id").isEmpty() ? null : find("orders", "id", r.p("id"));
        if (!r.p("id").isEmpty() && o == null) throw new Fail(FAILED, "订单不存在");
        if (o != null && num(o, "state") != 0) throw new Fail(FAILED, "订单已审核，不能修改");
        boolean created = o == null;
        if (created) {
            o = new JsonObject();
            int id = maxId("orders", "id") + 1;
            int no = 100000;
            for (JsonObject x : all("orders")) no = Math.max(no, (int) dbl(str(x, "orderNo").replaceAll("\\D", "")));
            o.addProperty("id", id);
            o.addProperty("orderNo", "DD" + (no + 1));
            o.addProperty("siteId", num(site, "id"));
            o.addProperty("state", 0);
            o.addProperty("reason", "");
            o.addProperty("createTime", now());
            state.getAsJsonArray("orders").add(o);
        }
        o.addProperty("operId", r.p("operId"));
        for (String k : new String[]{"contact", "contactPhone", "buildUnit", "construcLocation", "construcType", "construcTime",
                "grade", "specialConcrete", "fibre", "expansive", "refuseLap", "earlyStrength", "otherType", "startInterval",
                "orderCubeCount", "slump", "imperviousLevel", "address", "remark"}) {
            o.addProperty(k, r.p(k).trim());
        }
        if (str(o, "address").isEmpty()) o.addProperty("address", str(site, "address"));
        if (str(o, "buildUnit").isEmpty()) o.addProperty("buildUnit", str(site, "buildingUnit"));
        o.addProperty("requstSpecial", (int) dbl(r.p("requstSpecial")));
        o.addProperty("togeInfor", (int) dbl(r.p("togeInfor")));
        if (created) addMessage(25, "您有一个待处理订单：" + str(o, "orderNo") + "（C" + str(o, "grade") + "，"
                + str(o, "orderCubeCount") + "m³）", str(o, "orderNo"));
        return commonOk(new JsonPrimitive(str(o, "orderNo")), created ? "下单成功" : "修改成功");
    }

    private JsonObject orderUpdateState(Req r) {
        JsonObject o = find("orders", "orderNo", r.p("orderNo"));
        if (o == null && !r.p("id").isEmpty()) o = find("orders", "id", r.p("id"));
        if (o == null) throw new Fail(FAILED, "订单不存在");
        int from = num(o, "state");
        int to;
        try {
            to = Integer.parseInt(r.p("state").trim());
        } catch (NumberFormatException e) {
            throw new Fail(BAD_PARAM, "状态参数错误");
        }
        if (to == 5) {
            // Cancelling: only before dispatching starts.
            if (from == 5) throw new Fail(FAILED, "订单已关闭");
            if (from >= 3) throw new Fail(FAILED, "订单已开始调度，不能撤销");
            o.addProperty("state", 5);
            o.addProperty("reason", "工地撤销订单（" + str(state.getAsJsonObject("user"), "nickname") + "）");
            addMessage(25, "订单" + str(o, "orderNo") + "已撤销", str(o, "orderNo"));
        } else {
            if (to < 0 || to > 4 || to <= from || from == 5) throw new Fail(FAILED, "订单状态不能从" + from + "变为" + to);
            o.addProperty("state", to);
        }
        o.addProperty("updateTime", now());
        return commonOk(new JsonPrimitive(str(o, "orderNo")), "操作成功");
    }

    // ---- tasks

    private JsonObject taskPages(Req r) {
        String begin = normTime(r.p("beginTime"), true);
        String end = normTime(r.p("endTime"), false);
        JsonArray out = new JsonArray();
        for (JsonObject t : sortedDesc("tasks", "createTime")) {
            JsonObject o = find("orders", "orderNo", str(t, "orderNo"));
            if (!r.p("orderNo").isEmpty() && !r.p("orderNo").equals(str(t, "orderNo"))) continue;
            if (!r.p("taskNo").isEmpty() && !str(t, "taskNo").contains(r.p("taskNo"))) continue;
            if (!r.p("state").isEmpty() && !r.p("state").equals(str(t, "state"))) continue;
            if (!r.p("siteId").isEmpty() && (o == null || !r.p("siteId").equals(str(o, "siteId")))) continue;
            if (!r.p("siteName").isEmpty() && (o == null || !siteName(o).contains(r.p("siteName")))) continue;
            if (!inRange(str(t, "createTime"), begin, end)) continue;
            JsonObject v = find("vehicles", "vehicleId", str(t, "vehicleId"));
            JsonObject d = new JsonObject();
            d.addProperty("id", num(t, "id"));
            d.addProperty("taskNo", str(t, "taskNo"));
            d.addProperty("orderNo", str(t, "orderNo"));
            d.addProperty("plateNo", str(v, "plateNo"));
            d.addProperty("selfNo", str(v, "selfNo"));
            d.addProperty("driverName", str(v, "driverName"));
            d.addProperty("driverPhone", v == null ? null : str(v, "phone"));
            d.addProperty("taskCubeCount", str(t, "taskCubeCount"));
            d.addProperty("state", num(t, "state"));
            d.addProperty("siteFinishState", num(t, "siteFinishState"));
            d.addProperty("createTime", str(t, "createTime"));
            d.addProperty("siteName", o == null ? "" : siteName(o));
            d.addProperty("grade", str(o, "grade"));
            out.add(d);
        }
        return pagedOk(out, r);
    }

    private JsonObject taskInfo(Req r) {
        JsonObject t = find("tasks", "taskNo", r.p("taskNo"));
        if (t == null) throw new Fail(FAILED, "任务不存在: " + r.p("taskNo"));
        JsonObject o = find("orders", "orderNo", str(t, "orderNo"));
        JsonObject v = find("vehicles", "vehicleId", str(t, "vehicleId"));
        JsonObject site = state.getAsJsonObject("site");
        JsonObject d = new JsonObject();
        for (String k : new String[]{"buildUnit", "construcLocation", "construcTime", "construcType", "grade", "imperviousLevel"}) {
            d.addProperty(k, str(o, k));
        }
        for (String k : new String[]{"costsNum", "createTime", "fieldName", "loadTime", "orderNo", "remark", "taskCubeCount",
                "taskNo", "updateTime", "vehicleCubeWeigh", "reason", "vehicleWeigh", "signName", "signPhone"}) {
            d.addProperty(k, str(t, k));
        }
        d.addProperty("id", num(t, "id"));
        d.addProperty("state", num(t, "state"));
        d.addProperty("siteFinishState", num(t, "siteFinishState"));
        d.addProperty("vehicleId", str(t, "vehicleId"));
        d.addProperty("transportDocumentUrl", absolute(str(t, "transportDocumentUrl")));
        d.addProperty("driverName", str(v, "driverName"));
        d.addProperty("driverPhone", v == null ? null : str(v, "phone"));
        d.addProperty("plateNo", str(v, "plateNo"));
        d.addProperty("selfNo", str(v, "selfNo"));
        d.addProperty("enterpriseName", str(state.getAsJsonObject("enterprise"), "enterpriseName"));
        d.addProperty("siteName", str(site, "siteName"));
        d.addProperty("siteAddress", o == null ? str(site, "address") : str(o, "address"));
        return dataOk(d);
    }

    /** Signs (5) or rejects (6) a delivered task (4), with its documents and reason. */
    private JsonObject taskSave(Req r) {
        JsonObject t = find("tasks", "taskNo", r.p("taskNo"));
        if (t == null && !r.p("id").isEmpty()) t = find("tasks", "id", r.p("id"));
        if (t == null) throw new Fail(FAILED, "任务不存在");
        if (!r.p("orderNo").isEmpty() && !r.p("orderNo").equals(str(t, "orderNo"))) throw new Fail(BAD_PARAM, "任务与订单不符");
        int to = (int) dbl(r.p("state"));
        if (to != 5 && to != 6) throw new Fail(BAD_PARAM, "不支持的任务状态: " + r.p("state"));
        if (num(t, "state") != 4) throw new Fail(FAILED, "任务" + str(t, "taskNo") + "不是已送达状态，不能" + (to == 5 ? "签收" : "拒签"));
        String reason = r.p("reason").trim();
        if (to == 6 && reason.isEmpty()) throw new Fail(BAD_PARAM, "请填写拒签理由");
        JsonObject user = state.getAsJsonObject("user");
        String now = now();
        t.addProperty("state", to);
        t.addProperty("siteFinishState", to);
        t.addProperty("updateTime", now);
        t.addProperty("transportDocumentUrl", r.p("transportDocumentUrl"));
        if (to == 5) {
            t.addProperty("signName", str(user, "nickname"));
            t.addProperty("signPhone", str(user, "phone"));
        } else {
            t.addProperty("reason", reason);
        }
        // The delivered node ends now; the new node starts now.
        for (JsonObject n : all("nodes")) {
            if (str(n, "taskNo").equals(str(t, "taskNo")) && num(n, "currentState") == 4 && str(n, "endTime").isEmpty()) {
                n.addProperty("endTime", now);
                n.addProperty("duration", minutesBetween(str(n, "startTime"), now));
            }
        }
        JsonObject node = new JsonObject();
        node.addProperty("id", maxId("nodes", "id") + 1);
        node.addProperty("taskNo", str(t, "taskNo"));
        node.addProperty("currentState", to);
        node.addProperty("startTime", now);
        node.addProperty("endTime", now);
        node.addProperty("duration", 0);
        node.addProperty("nickname", str(user, "nickname"));
        state.getAsJsonArray("nodes").add(node);
        if (to == 6) {
            JsonObject rs = new JsonObject();
            rs.addProperty("id", maxId("reasons", "id") + 1);
            rs.addProperty("taskNo", str(t, "taskNo"));
            rs.addProperty("orderNo", str(t, "orderNo"));
            rs.addProperty("currentState", 6);
            rs.addProperty("type", 1);
            rs.addProperty("rejectReason", reason);
            rs.addProperty("reason", reason);
            rs.addProperty("remark", "");
            rs.addProperty("nickName", str(user, "nickname"));
            rs.addProperty("phone", str(user, "phone"));
            rs.addProperty("startTime", now);
            rs.addProperty("endTime", now);
            rs.addProperty("duration", 0);
            rs.addProperty("createTime", now);
            rs.addProperty("updateTime", now);
            state.getAsJsonArray("reasons").add(rs);
        }
        addMessage(26, "任务" + str(t, "taskNo") + (to == 5 ? "已签收" : "已拒收"), str(t, "taskNo"));
        return commonOk(new JsonPrimitive(str(t, "taskNo")), "操作成功");
    }

    private JsonObject recordList(Req r) {
        JsonObject t = find("tasks", "taskNo", r.p("taskNo"));
        if (t == null) throw new Fail(FAILED, "任务不存在: " + r.p("taskNo"));
        JsonArray out = new JsonArray();
        // type 1: the task's time nodes; no other record type is kept here.
        if (r.p("type").isEmpty() || "1".equals(r.p("type"))) {
            List<JsonObject> nodes = new ArrayList<>();
            for (JsonObject n : all("nodes")) if (str(n, "taskNo").equals(str(t, "taskNo"))) nodes.add(n);
            nodes.sort((a, b) -> str(a, "startTime").equals(str(b, "startTime"))
                    ? num(a, "id") - num(b, "id") : str(a, "startTime").compareTo(str(b, "startTime")));
            for (JsonObject n : nodes) {
                JsonObject d = new JsonObject();
                d.addProperty("id", num(n, "id"));
                d.addProperty("taskNo", str(n, "taskNo"));
                d.addProperty("orderNo", str(t, "orderNo"));
                d.addProperty("currentState", num(n, "currentState"));
                d.addProperty("startTime", str(n, "startTime"));
                d.addProperty("endTime", str(n, "endTime"));
                d.addProperty("duration", num(n, "duration"));
                d.addProperty("nickname", str(n, "nickname"));
                out.add(d);
            }
        }
        return listOk(out);
    }

    /** The reason record of a task in a state; a state without one answers its time node. */
    private JsonObject recordInfo(Req r) {
        JsonObject t = find("tasks", "taskNo", r.p("taskNo"));
        if (t == null) throw new Fail(FAILED, "任务不存在: " + r.p("taskNo"));
        int st = r.p("state").isEmpty() ? num(t, "state") : (int) dbl(r.p("state"));
        if (st == 10) st = num(t, "siteFinishState");
        for (JsonObject rs : all("reasons")) {
            if (str(rs, "taskNo").equals(str(t, "taskNo")) && num(rs, "currentState") == st) {
                JsonObject d = new JsonObject();
                for (String k : new String[]{"createTime", "endTime", "nickName", "orderNo", "phone", "rejectReason", "reason",
                        "remark", "startTime", "taskNo", "updateTime"}) {
                    d.addProperty(k, str(rs, k));
                }
                for (String k : new String[]{"currentState", "duration", "id", "type"}) d.addProperty(k, num(rs, k));
                return dataOk(d);
            }
        }
        for (JsonObject n : all("nodes")) {
            if (str(n, "taskNo").equals(str(t, "taskNo")) && num(n, "currentState") == st) {
                JsonObject d = new JsonObject();
                d.addProperty("createTime", str(n, "startTime"));
                d.addProperty("currentState", st);
                d.addProperty("duration", num(n, "duration"));
                d.addProperty("endTime", str(n, "endTime"));
                d.addProperty("id", num(n, "id"));
                d.addProperty("nickName", str(n, "nickname"));
                d.addProperty("orderNo", str(t, "orderNo"));
                d.addProperty("phone", "");
                d.addProperty("rejectReason", "");
                d.addProperty("reason", "");
                d.addProperty("remark", "");
                d.addProperty("startTime", str(n, "startTime"));
                d.addProperty("taskNo", str(t, "taskNo"));
                d.addProperty("type", 0);
                d.addProperty("updateTime", str(n, "endTime"));
                return dataOk(d);
            }
        }
        throw new Fail(FAILED, "暂无该状态的记录");
    }

    /** A scanned vehicle QR text → the task it belongs to. */
    private JsonObject scan(Req r) {
        String code = r.p("url").trim();
        JsonObject t = code.isEmpty() ? null : find("tasks", "qrCode", code);
        if (t == null) throw new Fail(FAILED, "无法识别的二维码，请扫描车辆二维码");
        JsonObject o = find("orders", "orderNo", str(t, "orderNo"));
        if (!r.p("siteId").isEmpty() && (o == null || !r.p("siteId").equals(str(o, "siteId")))) {
            throw new Fail(FAILED, "该车辆的运输任务不属于本工地");
        }
        JsonObject v = find("vehicles", "vehicleId", str(t, "vehicleId"));
        JsonObject d = new JsonObject();
        d.addProperty("operId", str(state.getAsJsonObject("user"), "operId"));
        d.addProperty("orderNo", str(t, "orderNo"));
        d.addProperty("plateNo", str(v, "plateNo"));
        d.addProperty("taskId", str(t, "id"));
        d.addProperty("taskNo", str(t, "taskNo"));
        d.addProperty("vehicleId", str(t, "vehicleId"));
        return dataOk(d);
    }

    // ---- messages, notices, version, feedback

    private JsonObject messages(Req r) {
        JsonArray out = new JsonArray();
        for (JsonObject m : sortedDesc("messages", "date")) {
            JsonObject d = new JsonObject();
            d.addProperty("id", str(m, "id"));
            d.addProperty("type", num(m, "type"));
            d.addProperty("content", str(m, "content"));
            d.addProperty("remark", str(m, "remark"));
            d.addProperty("date", str(m, "date"));
            d.addProperty("readState", num(m, "readState"));
            out.add(d);
        }
        return dataOk(pageData(out, r));
    }

    private JsonObject messageRead(Req r) {
        JsonObject m = find("messages", "id", r.p("id"));
        if (m == null) throw new Fail(FAILED, "消息不存在");
        m.addProperty("readState", 1);
        return commonOk(new JsonPrimitive(str(m, "id")), "操作成功");
    }

    private JsonObject messageReadAll(Req r) {
        int marked = 0;
        for (JsonObject m : all("messages")) {
            if (num(m, "readState") == 0) marked++;
            m.addProperty("readState", 1);
        }
        return commonOk(new JsonPrimitive(marked), "操作成功");
    }

    private JsonObject notices(Req r) {
        JsonArray out = new JsonArray();
        for (JsonObject n : sortedDesc("notices", "publishTime")) {
            JsonObject d = new JsonObject();
            d.addProperty("id", num(n, "id"));
            d.addProperty("title", str(n, "title"));
            d.addProperty("publishTime", str(n, "publishTime"));
            d.addProperty("checkNum", num(n, "checkNum"));
            out.add(d);
        }
        return dataOk(pageData(out, r));
    }

    private JsonObject unreadCount(Req r) {
        int messages = 0, notices = 0;
        for (JsonObject m : all("messages")) if (num(m, "readState") == 0) messages++;
        for (JsonObject n : all("notices")) if (num(n, "checkNum") == 0) notices++;
        JsonObject d = new JsonObject();
        d.addProperty("messageCount", messages);
        d.addProperty("noticeCount", notices);
        return dataOk(d);
    }

    private JsonObject noticeDetail(Req r) {
        JsonObject n = find("notices", "id", r.p("noticeId"));
        if (n == null) throw new Fail(FAILED, "公告不存在");
        if (!"0".equals(r.p("checkNum"))) n.addProperty("checkNum", 1);
        JsonObject d = new JsonObject();
        d.addProperty("id", num(n, "id"));
        d.addProperty("title", str(n, "title"));
        // The app loads "<notice host>/notify" + url; this server serves the same path.
        d.addProperty("url", "/noticeView/" + num(n, "id"));
        return dataOk(d);
    }

    private JsonObject version(Req r) {
        JsonObject v = state.getAsJsonObject("version");
        JsonObject d = new JsonObject();
        d.addProperty("version", str(v, "version"));
        d.addProperty("apkUrl", absolute(str(v, "apkUrl")));
        d.addProperty("content", str(v, "content"));
        d.addProperty("isForce", str(v, "isForce"));
        return dataOk(d);
    }

    private JsonObject feedback(Req r) {
        if (r.p("content").trim().isEmpty()) throw new Fail(BAD_PARAM, "请输入反馈内容");
        JsonObject f = new JsonObject();
        f.addProperty("id", state.getAsJsonArray("feedbacks").size() + 1);
        f.addProperty("content", r.p("content"));
        f.addProperty("imgUrl", r.p("imgUrl"));
        f.addProperty("project", r.p("project"));
        f.addProperty("type", r.p("type"));
        f.addProperty("operId", num(state.getAsJsonObject("user"), "operId"));
        f.addProperty("createTime", now());
        state.getAsJsonArray("feedbacks").add(f);
        return commonOk(new JsonPrimitive(num(f, "id")), "提交成功");
    }

    // ---- monitoring

    private JsonObject siteInfo(Req r) {
        JsonObject site = state.getAsJsonObject("site");
        JsonObject d = new JsonObject();
        for (String k : new String[]{"address", "buildingUnit", "contactPhone", "contacts", "siteBusinessNo", "siteName"}) {
            d.addProperty(k, str(site, k));
        }
        return dataOk(d);
    }

    private JsonObject vehicles(Req r) {
        JsonArray list = new JsonArray();
        for (JsonObject v : all("vehicles")) {
            if (!matches(v, r.p("param"))) continue;
            JsonObject d = new JsonObject();
            for (String k : new String[]{"acc", "alarmStatus", "drumStatus", "isHalt", "location", "onLineFlag", "type", "vehicleId"}) {
                d.addProperty(k, num(v, k));
            }
            d.addProperty("deviceNo", str(v, "deviceNo"));
            d.addProperty("plateNo", str(v, "plateNo"));
            d.addProperty("selfNo", str(v, "selfNo"));
            d.addProperty("direction", dbl(str(v, "direction")));
            d.addProperty("speed", dbl(str(v, "speed")));
            d.addProperty("lastReceiveTime", lastReceive(v));
            d.add("point", point(v));
            list.add(d);
        }
        JsonObject data = new JsonObject();
        data.addProperty("code", 1);
        data.add("list", list);
        data.addProperty("message", "成功");
        return dataOk(data);
    }

    private JsonObject search(Req r) {
        if (r.p("param").trim().isEmpty()) throw new Fail(BAD_PARAM, "请输入关键字");
        JsonArray list = new JsonArray();
        for (JsonObject v : all("vehicles")) {
            if (!matches(v, r.p("param").trim())) continue;
            JsonObject d = new JsonObject();
            d.addProperty("flag", str(v, "onLineFlag"));
            d.addProperty("id", str(v, "vehicleId"));
            d.addProperty("lat", str(v, "lat"));
            d.addProperty("lng", str(v, "lng"));
            d.addProperty("name", str(v, "plateNo"));
            d.addProperty("selfNo", str(v, "selfNo"));
            list.add(d);
        }
        return listOk(list);
    }

    private JsonObject vehicleInfo(Req r) {
        JsonObject v = find("vehicles", "deviceNo", r.p("deviceNo"));
        if (v == null) throw new Fail(FAILED, "车辆不存在: " + r.p("deviceNo"));
        JsonObject task = null;
        for (JsonObject t : all("tasks")) {
            if (str(t, "vehicleId").equals(str(v, "vehicleId")) && RUNNING.contains(num(t, "state"))) task = t;
        }
        JsonObject o = task == null ? null : find("orders", "orderNo", str(task, "orderNo"));
        JsonObject site = state.getAsJsonObject("site");
        JsonObject d = new JsonObject();
        for (String k : new String[]{"address", "alarmStatusStr", "deviceNo", "deviceServiceEndDate", "driverName", "mileage",
                "phone", "plateNo", "selfNo", "serviceStatus", "stopTime", "vehicleType"}) {
            d.addProperty(k, str(v, k));
        }
        for (String k : new String[]{"alarmStatus", "isEnableVideo", "location", "onLineFlag", "vehicleId"}) d.addProperty(k, num(v, k));
        for (String k : new String[]{"oilPercentage", "remainingOil"}) {
            JsonElement e = v.get(k);
            d.add(k, e == null ? JsonNull.INSTANCE : e);
        }
        int drum = num(v, "drumStatus");
        d.addProperty("drumStatus", drum == 1 ? "正转" : drum == -1 ? "反转" : "停转");
        d.addProperty("direction", str(v, "direction"));
        double speed = dbl(str(v, "speed"));
        d.addProperty("speed", num(v, "onLineFlag") == 0 ? "--" : cube(speed));
        d.addProperty("lastReceiveTime", new SimpleDateFormat(TIME, Locale.US).format(new Date(lastReceive(v))));
        d.add("point", point(v));
        d.addProperty("enterpriseName", str(state.getAsJsonObject("enterprise"), "enterpriseName"));
        d.addProperty("hasTask", task == null ? 0 : 1);
        d.addProperty("taskNo", str(task, "taskNo"));
        d.addProperty("taskCubeCount", str(task, "taskCubeCount"));
        d.addProperty("duration", task == null ? "" : minutesBetween(str(task, "createTime"), now()) + "分钟");
        for (String k : new String[]{"construcLocation", "construcTime", "construcType", "grade"}) d.addProperty(k, str(o, k));
        d.addProperty("destSiteName", task == null ? "" : str(site, "siteName"));
        d.addProperty("destSiteAddress", o == null ? "" : str(o, "address"));
        return dataOk(d);
    }

    private static final String[] ALARM_NAMES = {"", "超速报警", "违反管控", "洒料报警", "偏离路线", "", "", "", "违规卸料"};

    private JsonObject alarmRecords(Req r) {
        JsonArray out = new JsonArray();
        for (JsonObject a : sortedDesc("alarms", "alarmTime")) {
            if (!r.p("plateNo").isEmpty() && !str(a, "plateNo").contains(r.p("plateNo"))) continue;
            if (!r.p("type").isEmpty() && !r.p("type").equals(str(a, "alarmType"))) continue;
            int type = num(a, "alarmType");
            JsonObject d = new JsonObject();
            for (String k : new String[]{"address", "alarmTime", "duration", "overSpeed", "plateNo", "selfNo"}) d.addProperty(k, str(a, k));
            d.addProperty("type", type > 0 && type < ALARM_NAMES.length ? ALARM_NAMES[type] : String.valueOf(type));
            out.add(d);
        }
        return pagedOk(out, r);
    }

    // ---- dictionaries and banners

    private JsonObject dict(Req r) {
        JsonObject dicts = state.getAsJsonObject("dicts");
        String key = r.p("dictKey");
        if (!dicts.has(key)) throw new Fail(FAILED, "字典不存在: " + key);
        List<String> keys = new ArrayList<>(dicts.keySet());
        int pid = keys.indexOf(key) + 1;
        JsonArray out = new JsonArray();
        JsonArray values = dicts.getAsJsonArray(key);
        for (int i = 0; i < values.size(); i++) {
            JsonObject d = new JsonObject();
            d.addProperty("dictKey", key);
            d.addProperty("dictName", values.get(i).getAsString());
            d.addProperty("dictValue", values.get(i).getAsString());
            d.addProperty("id", String.valueOf(pid * 100 + i + 1));
            d.addProperty("pid", String.valueOf(pid));
            d.addProperty("sort", String.valueOf(i + 1));
            out.add(d);
        }
        return listOk(out);
    }

    /** levelType 1: the main banners, 2: the deputy ones. appType 0 asks for every platform. */
    private JsonObject banners(Req r, int level) {
        JsonArray out = new JsonArray();
        for (JsonObject b : all("banners")) {
            if (num(b, "levelType") != level || num(b, "state") != 1) continue;
            if (!r.p("appType").isEmpty() && !"0".equals(r.p("appType")) && !r.p("appType").equals(str(b, "appType"))) continue;
            JsonObject d = new JsonObject();
            for (String k : new String[]{"appType", "id", "levelType", "jumpType", "state"}) d.addProperty(k, num(b, k));
            d.addProperty("enterpriseId", num(state.getAsJsonObject("enterprise"), "id"));
            d.addProperty("title", str(b, "title"));
            d.addProperty("createTime", str(b, "createTime"));
            d.addProperty("bannerUrl", absolute(str(b, "bannerUrl")));
            d.addProperty("bannerJumpUrl", absolute(str(b, "bannerJumpUrl")));
            out.add(d);
        }
        return pagedOk(out, r);
    }

    // ---------------------------------------------------------------- answers

    private static JsonObject helperOk(JsonElement data, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", 1);
        o.add("data", data);
        o.addProperty("msg", msg);
        o.addProperty("success", true);
        return o;
    }

    private static JsonObject dataOk(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", 1);
        o.add("data", data);
        o.addProperty("message", "成功");
        return o;
    }

    private static JsonObject commonOk(JsonElement data, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", 1);
        o.add("data", data);
        o.addProperty("message", message);
        o.addProperty("statusCode", "200");
        return o;
    }

    private static JsonObject listOk(JsonArray list) {
        JsonObject o = new JsonObject();
        o.addProperty("code", 1);
        o.add("list", list);
        o.addProperty("message", "成功");
        return o;
    }

    /** code/limit/list/message/page/size/total, page 1-based. */
    private static JsonObject pagedOk(JsonArray all, Req r) {
        JsonObject o = pageData(all, r);
        o.addProperty("code", 1);
        o.addProperty("message", "成功");
        o.addProperty("size", o.getAsJsonArray("list").size());
        return o;
    }

    /** limit/list/page/total of one page (page 1-based; page and limit default to 1 and 10). */
    private static JsonObject pageData(JsonArray all, Req r) {
        int page = Math.max(1, (int) dbl(r.p("page")));
        int limit = (int) dbl(r.p("limit"));
        if (limit <= 0) limit = 10;
        JsonObject o = new JsonObject();
        o.addProperty("limit", limit);
        o.add("list", page(all, page, limit));
        o.addProperty("page", page);
        o.addProperty("total", all.size());
        return o;
    }

    private static JsonArray page(JsonArray all, int page, int limit) {
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * limit; i < all.size() && i < page * limit; i++) out.add(all.get(i));
        return out;
    }

    // ---------------------------------------------------------------- state helpers

    private List<JsonObject> all(String key) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : state.getAsJsonArray(key)) out.add(e.getAsJsonObject());
        return out;
    }

    private List<JsonObject> sortedDesc(String key, String timeField) {
        List<JsonObject> out = all(key);
        Collections.reverse(out); // equal times: the later added first
        out.sort((a, b) -> str(b, timeField).compareTo(str(a, timeField)));
        return out;
    }

    private JsonObject find(String key, String field, String value) {
        if (value == null || value.isEmpty()) return null;
        for (JsonObject o : all(key)) if (value.equals(str(o, field))) return o;
        return null;
    }

    private int maxId(String key, String field) {
        int max = 0;
        for (JsonObject o : all(key)) max = Math.max(max, num(o, field));
        return max;
    }

    private String siteName(JsonObject order) {
        JsonObject site = state.getAsJsonObject("site");
        return str(order, "siteId").equals(str(site, "id")) ? str(site, "siteName") : "";
    }

    private void addMessage(int type, String content, String remark) {
        int max = 0;
        for (JsonObject m : all("messages")) max = Math.max(max, (int) dbl(str(m, "id").replaceAll("\\D", "")));
        JsonObject m = new JsonObject();
        m.addProperty("id", "m" + (max + 1));
        m.addProperty("type", type);
        m.addProperty("content", content);
        m.addProperty("remark", remark);
        m.addProperty("date", now());
        m.addProperty("readState", 0);
        state.getAsJsonArray("messages").add(m);
    }

    private static boolean matches(JsonObject v, String param) {
        return param == null || param.isEmpty() || str(v, "plateNo").contains(param) || str(v, "selfNo").equals(param)
                || str(v, "deviceNo").equals(param);
    }

    private static long lastReceive(JsonObject v) {
        return System.currentTimeMillis() - (long) (dbl(str(v, "lastReceiveAgo")) * 1000);
    }

    private static JsonObject point(JsonObject v) {
        JsonObject p = new JsonObject();
        p.addProperty("lat", str(v, "lat"));
        p.addProperty("lng", str(v, "lng"));
        return p;
    }

    /** A seeded relative URL (files/…, pages/…) answered under this server's URL. */
    private String absolute(String u) {
        return u.startsWith("files/") || u.startsWith("pages/") ? url() + u : u;
    }

    // ---------------------------------------------------------------- small utilities

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || e.isJsonNull()) return "";
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static int num(JsonObject o, String k) {
        return (int) dbl(str(o, k));
    }

    private static double dbl(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** 12.0 → "12", 11.5 → "11.5". */
    private static String cube(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(Math.round(d * 100) / 100.0);
    }

    private static String now() {
        return new SimpleDateFormat(TIME, Locale.US).format(new Date());
    }

    private static int minutesBetween(String from, String to) {
        try {
            SimpleDateFormat f = new SimpleDateFormat(TIME, Locale.US);
            return (int) Math.max(0, (f.parse(to).getTime() - f.parse(from).getTime()) / 60000);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A date filter bound as "yyyy-MM-dd HH:mm:ss": accepts that form, "yyyy-MM-dd", "yyyy-MM" or
     * epoch milliseconds; null when empty.
     */
    private static String normTime(String t, boolean begin) {
        t = t == null ? "" : t.trim();
        if (t.isEmpty()) return null;
        if (t.matches("\\d{10,}")) return new SimpleDateFormat(TIME, Locale.US).format(new Date(Long.parseLong(t)));
        if (t.matches("\\d{4}-\\d{2}")) return t + (begin ? "-01 00:00:00" : "-31 23:59:59");
        if (t.matches("\\d{4}-\\d{2}-\\d{2}")) return t + (begin ? " 00:00:00" : " 23:59:59");
        return t;
    }

    private static boolean inRange(String time, String begin, String end) {
        return (begin == null || time.compareTo(begin) >= 0) && (end == null || time.compareTo(end) <= 0);
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                out.put(k, v);
            } catch (IOException | IllegalArgumentException e) {
                throw new Fail(BAD_PARAM, "参数格式错误");
            }
        }
        return out;
    }

    private static final class Part {
        String name;
        String filename;
        byte[] data;
    }

    /** Splits a multipart/form-data body at its boundary; each part's headers end at a blank line. */
    private static List<Part> multipart(byte[] body, String boundary) {
        List<Part> parts = new ArrayList<>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            Part p = new Part();
            Matcher n = Pattern.compile("(?i)content-disposition:[^\\r\\n]*?[; ]name=\"([^\"]*)\"").matcher(head);
            if (n.find()) p.name = n.group(1);
            Matcher f = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(head);
            if (f.find()) p.filename = f.group(1);
            int dataEnd = next - 2; // the CRLF before the next delimiter
            p.data = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, dataEnd));
            parts.add(p);
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String contentTypeOf(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".webp")) return "image/webp";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
