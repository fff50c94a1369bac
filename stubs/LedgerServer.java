// Stand-in for the app's server, for local runs and tests: in-memory state, JDK 17 only, no dependencies.
/*
 * Run:  java stubs/LedgerServer.java PORT [--bind ADDR] [--apk FILE --version-code N --version-name X
 *                                          [--notes TEXT] [--force]] [--message "title|body"]...
 *
 * Serves exactly the endpoints the app's sync/ApiClient calls, with the request and reply fields
 * the app writes and reads. Errors are JSON {"error": "..."} with a 4xx status, which ApiClient
 * shows as the message. Authenticated endpoints take "Authorization: Bearer TOKEN" and answer 401
 * when it is missing or unknown. E-mail codes are printed to stdout instead of being mailed.
 */
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class LedgerServer {
    static final String APK_PATH = "/api/update/apk";
    static final long CODE_TTL_MS = 10 * 60 * 1000L;
    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    static final String[] STAT_KEYS = {"auto", "pending", "confirmed", "ignored", "duplicate"};
    static final String[][] QUOTES = {
        {"不积跬步，无以至千里；不积小流，无以成江海。", "荀子"},
        {"由俭入奢易，由奢入俭难。", "司马光"},
        {"一粥一饭，当思来处不易；半丝半缕，恒念物力维艰。", "朱柏庐"},
        {"历览前贤国与家，成由勤俭破由奢。", "李商隐"},
        {"省下的一分钱，就是赚到的一分钱。", "本杰明·富兰克林"},
        {"当心小开支，小小的漏洞也能沉没大船。", "本杰明·富兰克林"},
        {"记下每一笔，心里就有一本明白账。", "谚语"},
    };

    static final class User {
        long id;
        String email, nickname, salt, hash;
        final Map<String, Map<String, Object>> records = new HashMap<>();
        final Set<Long> readIds = new HashSet<>();
        final long[] stats = new long[STAT_KEYS.length];
    }

    static final class HttpError extends RuntimeException {
        final int status;
        HttpError(int status, String message) { super(message); this.status = status; }
    }

    // All state below is guarded by LOCK.
    static final Object LOCK = new Object();
    static final SecureRandom RND = new SecureRandom();
    static final Map<String, User> users = new HashMap<>();        // lower-case e-mail -> user
    static final Map<String, User> tokens = new HashMap<>();
    static final Map<String, String[]> codes = new HashMap<>();    // e-mail -> {code, expiresAtMillis}
    static final List<Map<String, Object>> messages = new ArrayList<>();
    static long nextUserId = 1;

    // Update package, fixed at start.
    static byte[] apkBytes;
    static String apkSha = "", apkVersionName = "", apkNotes = "";
    static long apkVersionCode;
    static boolean apkForce;
    static int port;

    public static void main(String[] args) throws Exception {
        String bind = "127.0.0.1", apkFile = null, vCode = null;
        try {
            if (args.length == 0 || args[0].startsWith("-")) usage(null);
            port = Integer.parseInt(args[0]);
            for (int i = 1; i < args.length; i++) {
                String a = args[i];
                if (a.equals("--force")) { apkForce = true; continue; }
                if (i + 1 >= args.length) usage("missing value for " + a);
                String v = args[++i];
                switch (a) {
                    case "--bind" -> bind = v;
                    case "--apk" -> apkFile = v;
                    case "--version-code" -> vCode = v;
                    case "--version-name" -> apkVersionName = v;
                    case "--notes" -> apkNotes = v;
                    case "--message" -> {
                        int bar = v.indexOf('|');
                        String title = bar < 0 ? "" : v.substring(0, bar).trim();
                        String body = (bar < 0 ? v : v.substring(bar + 1)).trim();
                        String content = title.isEmpty() ? body : body.isEmpty() ? title : title + "\n\n" + body;
                        if (content.isEmpty()) usage("empty --message");
                        messages.add(obj("id", (long) messages.size() + 1, "title", title, "content", content));
                    }
                    default -> usage("unknown option " + a);
                }
            }
        } catch (NumberFormatException e) {
            usage("PORT must be a number");
        }
        if (apkFile != null) {
            if (vCode == null || apkVersionName.isEmpty()) usage("--apk needs --version-code and --version-name");
            try { apkVersionCode = Long.parseLong(vCode); } catch (NumberFormatException e) { usage("bad --version-code"); }
            apkBytes = Files.readAllBytes(Path.of(apkFile));
            apkSha = hex(MessageDigest.getInstance("SHA-256").digest(apkBytes));
        } else if (vCode != null || !apkVersionName.isEmpty() || !apkNotes.isEmpty() || apkForce) {
            usage("--version-code/--version-name/--notes/--force need --apk");
        }

        HttpServer server = HttpServer.create(new InetSocketAddress(bind, port), 0);
        server.createContext("/", LedgerServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("LedgerServer listening on http://" + bind + ":" + port
                + (apkBytes == null ? " (no update package)"
                   : " (update " + apkVersionName + "/" + apkVersionCode + ", " + apkBytes.length + " bytes, sha256 " + apkSha + ")")
                + ", " + messages.size() + " message(s)");
    }

    static void usage(String problem) {
        if (problem != null) System.err.println("error: " + problem);
        System.err.println("usage: java stubs/LedgerServer.java PORT [--bind ADDR]\n"
                + "         [--apk FILE --version-code N --version-name X [--notes TEXT] [--force]]\n"
                + "         [--message \"title|body\"]...\n"
                + "  PORT            port to listen on\n"
                + "  --bind ADDR     address to bind (default 127.0.0.1; 0.0.0.0 for a phone on the LAN)\n"
                + "  --apk FILE      update package offered by /api/update and served at " + APK_PATH + "\n"
                + "  --version-code  versionCode of that package;  --version-name  its versionName\n"
                + "  --notes TEXT    release notes;  --force  mark the update as forced\n"
                + "  --message T|B   inbox message shown to every user (repeatable; title optional)");
        System.exit(2);
    }

    // ---------------------------------------------------------------- HTTP plumbing

    static void handle(HttpExchange ex) {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        int status = 200;
        try {
            if (path.equals(APK_PATH)) { status = download(ex, method); return; }
            String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object result;
            synchronized (LOCK) { result = route(method, path, ex.getRequestHeaders(), raw); }
            send(ex, 200, result);
        } catch (HttpError e) {
            status = e.status;
            trySend(ex, status, obj("error", e.getMessage()));
        } catch (Exception e) {
            status = 500;
            e.printStackTrace();
            trySend(ex, status, obj("error", "服务器内部错误"));
        } finally {
            System.out.println(method + " " + path + " -> " + status);
            ex.close();
        }
    }

    static void trySend(HttpExchange ex, int status, Object body) {
        try { send(ex, status, body); } catch (IOException ignored) { }
    }

    static void send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] data = Json.write(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(data); }
    }

    static int download(HttpExchange ex, String method) throws IOException {
        if (apkBytes == null) throw new HttpError(404, "没有可下载的更新包");
        method(method, "GET");
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(200, apkBytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(apkBytes); }
        return 200;
    }

    // ---------------------------------------------------------------- endpoints

    static Object route(String m, String path, Headers h, String raw) {
        switch (path) {
            case "/api/health" -> { method(m, "GET"); return obj("ok", true, "time", System.currentTimeMillis()); }
            case "/api/email/code" -> { method(m, "POST"); return emailCode(body(raw)); }
            case "/api/register" -> { method(m, "POST"); return register(body(raw)); }
            case "/api/login" -> { method(m, "POST"); return login(body(raw)); }
            case "/api/me" -> { method(m, "GET"); return obj("user", userJson(auth(h))); }
            case "/api/logout" -> { method(m, "POST"); auth(h); tokens.remove(bearer(h)); return obj("ok", true); }
            case "/api/sync" -> { method(m, "POST"); return sync(auth(h), body(raw)); }
            case "/api/clear" -> {
                method(m, "POST");
                User u = auth(h);
                int n = u.records.size();
                u.records.clear();
                Arrays.fill(u.stats, 0);
                return obj("ok", true, "deleted", n);
            }
            case "/api/messages" -> {
                method(m, "GET");
                User u = auth(h);
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> msg : messages) if (!u.readIds.contains(msg.get("id"))) out.add(msg);
                return obj("messages", out);
            }
            case "/api/messages/read" -> { method(m, "POST"); return markRead(auth(h), body(raw)); }
            case "/api/capture-stats" -> { method(m, "POST"); return captureStats(auth(h), body(raw)); }
            case "/api/content/today" -> {
                method(m, "GET");
                LocalDate today = LocalDate.now();
                String[] q = QUOTES[Math.floorMod(today.toEpochDay(), QUOTES.length)];
                return obj("text", q[0], "author", q[1], "date", today.toString());
            }
            case "/api/update" -> { method(m, "GET"); return update(h); }
            default -> throw new HttpError(404, "接口不存在：" + path);
        }
    }

    static Object emailCode(Map<String, Object> b) {
        String email = email(b);
        String purpose = str(b, "purpose", "register");
        if (!purpose.equals("register")) throw new HttpError(400, "不支持的验证码用途：" + purpose);
        if (users.containsKey(email)) throw new HttpError(409, "该邮箱已注册，请直接登录");
        String code = String.format("%06d", RND.nextInt(1_000_000));
        codes.put(email, new String[]{code, String.valueOf(System.currentTimeMillis() + CODE_TTL_MS)});
        System.out.println("[email code] " + email + " -> " + code + " (register, valid 10 min)");
        return obj("ok", true);
    }

    static Object register(Map<String, Object> b) {
        String email = email(b), password = password(b);
        String nickname = str(b, "nickname", "").trim(), code = str(b, "code", "").trim();
        String[] want = codes.get(email);
        if (want == null || !want[0].equals(code) || Long.parseLong(want[1]) < System.currentTimeMillis())
            throw new HttpError(400, "验证码错误或已过期");
        if (users.containsKey(email)) throw new HttpError(409, "该邮箱已注册，请直接登录");
        codes.remove(email);
        User u = new User();
        u.id = nextUserId++;
        u.email = email;
        u.nickname = nickname;
        u.salt = hex(bytes(16));
        u.hash = hash(u.salt, password);
        users.put(email, u);
        return session(u);
    }

    static Object login(Map<String, Object> b) {
        String email = email(b), password = str(b, "password", "");
        User u = users.get(email);
        if (u == null || !u.hash.equals(hash(u.salt, password))) throw new HttpError(401, "邮箱或密码错误");
        return session(u);
    }

    static Object session(User u) {
        String token = hex(bytes(24));
        tokens.put(token, u);
        return obj("token", token, "user", userJson(u));
    }

    static Map<String, Object> userJson(User u) {
        return obj("id", u.id, "email", u.email, "nickname", u.nickname);
    }

    /** Merges by uuid (larger updated_at wins, a tie keeps the server copy) and returns every
     *  record the client does not already hold in the winning version. */
    static Object sync(User u, Map<String, Object> b) {
        if (!(b.get("records") instanceof List<?> list)) throw new HttpError(400, "records 必须是数组");
        List<Map<String, Object>> incoming = new ArrayList<>();
        for (Object o : list) {
            if (!(o instanceof Map<?, ?>)) throw new HttpError(400, "records 中每一项都必须是对象");
            incoming.add(record(cast(o)));
        }
        Set<String> clientHas = new HashSet<>();
        for (Map<String, Object> r : incoming) {
            String uuid = (String) r.get("uuid");
            Map<String, Object> cur = u.records.get(uuid);
            if (cur == null || (Long) r.get("updated_at") > (Long) cur.get("updated_at")) {
                u.records.put(uuid, r);
                clientHas.add(uuid);
            } else {
                clientHas.remove(uuid);
            }
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : u.records.values()) if (!clientHas.contains(r.get("uuid"))) out.add(r);
        out.sort((x, y) -> Long.compare((Long) x.get("updated_at"), (Long) y.get("updated_at")));
        return obj("records", out);
    }

    /** One transaction in the exact field set and defaults of the app's SyncManager. */
    static Map<String, Object> record(Map<String, Object> o) {
        String uuid = str(o, "uuid", "");
        if (uuid.isEmpty()) throw new HttpError(400, "记录缺少 uuid");
        if (o.get("updated_at") == null) throw new HttpError(400, "记录缺少 updated_at");
        Object del = o.get("deleted");
        long deleted = del instanceof Boolean f ? (f ? 1 : 0) : lng(o, "deleted", 0) != 0 ? 1 : 0;
        return obj("uuid", uuid, "type", lng(o, "type", 0), "amount", lng(o, "amount", 0),
                "category", str(o, "category", "其他"), "note", str(o, "note", ""),
                "account", str(o, "account", "现金"), "happened_at", lng(o, "happened_at", 0),
                "created_at", lng(o, "created_at", 0), "updated_at", lng(o, "updated_at", 0),
                "deleted", deleted, "source", str(o, "source", "manual"), "source_pkg", str(o, "source_pkg", ""));
    }

    static Object markRead(User u, Map<String, Object> b) {
        if (!(b.get("ids") instanceof List<?> ids)) throw new HttpError(400, "ids 必须是数组");
        for (Object id : ids) {
            if (!(id instanceof Long l)) throw new HttpError(400, "ids 中每一项都必须是整数");
            if (l >= 1 && l <= messages.size()) u.readIds.add(l);
        }
        return obj("ok", true, "unread", messages.size() - u.readIds.size());
    }

    static Object captureStats(User u, Map<String, Object> b) {
        long[] add = new long[STAT_KEYS.length];
        for (int i = 0; i < STAT_KEYS.length; i++) {
            add[i] = lng(b, STAT_KEYS[i], 0);
            if (add[i] < 0) throw new HttpError(400, STAT_KEYS[i] + " 不能为负数");
        }
        Map<String, Object> totals = new LinkedHashMap<>();
        for (int i = 0; i < STAT_KEYS.length; i++) totals.put(STAT_KEYS[i], u.stats[i] += add[i]);
        return obj("ok", true, "totals", totals);
    }

    /** With a package: its version info and download. Without: the caller's own version (app headers
     *  X-App-Version-Code / X-App-Version), which the app reads as "already up to date". */
    static Object update(Headers h) {
        if (apkBytes == null) {
            long code;
            try { code = Long.parseLong(String.valueOf(h.getFirst("X-App-Version-Code")).trim()); }
            catch (NumberFormatException e) { code = 0; }
            String name = h.getFirst("X-App-Version");
            return obj("versionCode", code, "versionName", name == null ? "" : name.trim());
        }
        String host = h.getFirst("Host");
        if (host == null || host.isBlank()) host = "127.0.0.1:" + port;
        return obj("versionCode", apkVersionCode, "versionName", apkVersionName, "notes", apkNotes,
                "apkUrl", "http://" + host + APK_PATH, "sha256", apkSha, "size", (long) apkBytes.length,
                "force", apkForce);
    }

    // ---------------------------------------------------------------- helpers

    static void method(String actual, String wanted) {
        if (!actual.equals(wanted)) throw new HttpError(405, "请使用 " + wanted + " 请求");
    }

    static String bearer(Headers h) {
        String a = h.getFirst("Authorization");
        if (a == null || !a.regionMatches(true, 0, "Bearer ", 0, 7)) return "";
        return a.substring(7).trim();
    }

    static User auth(Headers h) {
        User u = tokens.get(bearer(h));
        if (u == null) throw new HttpError(401, "未登录或登录已过期");
        return u;
    }

    static Map<String, Object> body(String raw) {
        if (raw.isBlank()) return new LinkedHashMap<>();
        Object o = Json.parse(raw);
        if (!(o instanceof Map<?, ?>)) throw new HttpError(400, "请求体必须是 JSON 对象");
        return cast(o);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> cast(Object o) { return (Map<String, Object>) o; }

    static String email(Map<String, Object> b) {
        String e = str(b, "email", "").trim().toLowerCase(Locale.ROOT);
        if (!EMAIL.matcher(e).matches()) throw new HttpError(400, "请输入正确的邮箱地址");
        return e;
    }

    static String password(Map<String, Object> b) {
        String p = str(b, "password", "");
        if (p.length() < 6) throw new HttpError(400, "密码至少 6 位");
        return p;
    }

    static String str(Map<String, Object> b, String key, String def) {
        Object v = b.get(key);
        if (v == null) return def;
        if (!(v instanceof String s)) throw new HttpError(400, key + " 必须是字符串");
        return s;
    }

    static long lng(Map<String, Object> b, String key, long def) {
        Object v = b.get(key);
        if (v == null) return def;
        if (v instanceof Long l) return l;
        if (v instanceof Double d && d == Math.rint(d) && !d.isInfinite()) return d.longValue();
        throw new HttpError(400, key + " 必须是整数");
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static byte[] bytes(int n) { byte[] b = new byte[n]; RND.nextBytes(b); return b; }

    static String hash(String salt, String password) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ---------------------------------------------------------------- minimal JSON

    static final class Json {
        final String s;
        int i;
        Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            if (p.more()) throw bad();
            return v;
        }

        static HttpError bad() { return new HttpError(400, "请求体不是合法的 JSON"); }

        boolean more() { while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++; return i < s.length(); }

        char peek() { if (!more()) throw bad(); return s.charAt(i); }

        char next() { char c = peek(); i++; return c; }

        Object value() {
            char c = peek();
            if (c == '{' || c == '[') {
                boolean isObj = c == '{';
                char close = isObj ? '}' : ']';
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                i++;
                if (peek() == close) { i++; return isObj ? m : l; }
                while (true) {
                    if (isObj) {
                        if (peek() != '"') throw bad();
                        String k = string();
                        if (next() != ':') throw bad();
                        m.put(k, value());
                    } else l.add(value());
                    char n = next();
                    if (n == close) return isObj ? m : l;
                    if (n != ',') throw bad();
                }
            }
            if (c == '"') return string();
            for (Object w : new Object[]{true, false, null}) {
                String lit = String.valueOf(w);
                if (s.startsWith(lit, i)) { i += lit.length(); return w; }
            }
            int start = i;
            while (i < s.length() && "-0123456789.eE+".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (!n.matches("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?")) throw bad();
            try { return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n); }
            catch (NumberFormatException x) { return Double.parseDouble(n); }
        }

        String string() {
            StringBuilder sb = new StringBuilder();
            i++;
            while (true) {
                if (i >= s.length()) throw bad();
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c < 0x20 || (c == '\\' && i >= s.length())) throw bad();
                if (c != '\\') { sb.append(c); continue; }
                char e = s.charAt(i++);
                int k = "\"\\/bfnrt".indexOf(e);
                if (k >= 0) sb.append("\"\\/\b\f\n\r\t".charAt(k));
                else if (e == 'u' && i + 4 <= s.length() && s.substring(i, i + 4).matches("[0-9a-fA-F]{4}")) {
                    sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                } else throw bad();
            }
        }

        static String write(Object v) {
            StringBuilder sb = new StringBuilder();
            write(sb, v);
            return sb.toString();
        }

        static void write(StringBuilder sb, Object v) {
            if (v == null || v instanceof Number || v instanceof Boolean) sb.append(v);
            else if (v instanceof Map<?, ?> m) {
                StringJoiner j = new StringJoiner(",", "{", "}");
                m.forEach((k, x) -> { StringBuilder e = new StringBuilder(); quote(e, String.valueOf(k)); write(e.append(':'), x); j.add(e); });
                sb.append(j);
            } else if (v instanceof List<?> l) {
                StringJoiner j = new StringJoiner(",", "[", "]");
                l.forEach(x -> { StringBuilder e = new StringBuilder(); write(e, x); j.add(e); });
                sb.append(j);
            } else quote(sb, v.toString());
        }

        static void quote(StringBuilder sb, String str) {
            sb.append('"');
            for (char c : str.toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c == '\n') sb.append("\\n");
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }
}
