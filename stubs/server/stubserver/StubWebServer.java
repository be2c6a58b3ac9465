// Stands in for the app's web server (www.finapp.example), which cannot be had here:
// a small HTTPS server with the member, gesture-password and zhima endpoints and the served files.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubWebServer {
    private static final String HOST = "https://www.finapp.example";
    private static final String AD_DIR = "/2.0/images/client/ad/";

    private final Map<String, String[]> users = new HashMap<>();       // uid -> name, vip, trade, id, email
    private final Map<String, String> gesturePasswords = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final byte[] signKey = new byte[32];
    private final Path www;
    private HttpsServer server;
    private ExecutorService executor;

    private StubWebServer(Path www) {
        this.www = www.toAbsolutePath().normalize();
        random.nextBytes(signKey);
    }

    /** Reads the server.* system properties and listens on 127.0.0.1:server.port (default 443). */
    public static StubWebServer start() throws Exception {
        StubWebServer s = new StubWebServer(Paths.get(System.getProperty("server.www", "stubs/server/www")));
        s.loadUsers(Paths.get(System.getProperty("server.users", "stubs/server/users.properties")));
        int port = Integer.parseInt(System.getProperty("server.port", "443"));
        s.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        s.server.createContext("/", s::handle);
        s.executor = Executors.newFixedThreadPool(4);
        s.server.setExecutor(s.executor);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private static SSLContext sslContext() throws Exception {
        char[] pass = System.getProperty("server.keystore.pass", "").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("server.keystore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pass);
        SSLContext ctx = Security.getProvider("Conscrypt") != null
                ? SSLContext.getInstance("TLS", Security.getProvider("Conscrypt"))
                : SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void loadUsers(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            line = line.trim();
            int eq = line.indexOf('=');
            if (line.isEmpty() || line.startsWith("#") || eq < 0) {
                continue;
            }
            users.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim().split("\\|"));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.endsWith(".jso")) {
                Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String json = api(ex, path, form, callerUid(ex));
                if (json == null) {
                    send(ex, 404, "text/plain;charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "application/json;charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
                }
            } else {
                serveFile(ex, path);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain;charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private String api(HttpExchange ex, String path, Map<String, String> form, String caller) throws Exception {
        String uid = form.getOrDefault("uid", "");
        switch (path) {
            case "/v2/member/get_base_info.jso": {
                String[] u = caller == null ? null : users.get(caller);
                if (u == null) {
                    return new Json().put("state", 1).put("msg", "未登录").toString();
                }
                return new Json().put("state", 0).put("id", Long.parseLong(caller)).put("name", u[0])
                        .put("vip", flag(u, 1)).put("hasTradePassword", flag(u, 2))
                        .put("isCheckedIdentification", flag(u, 3)).put("isCheckedEmail", flag(u, 4))
                        .put("isCheckedBankCard", flag(u, 5)).toString();
            }
            case "/v2/gesturepwd/register_gesture_password.jso": {
                String pass = form.getOrDefault("pass", "");
                if (caller == null || !users.containsKey(caller)) {
                    return new Json().put("state", 0).put("msg", "未登录").toString();
                }
                if (!caller.equals(uid) || pass.isEmpty()) {
                    return new Json().put("state", 0).put("msg", "用户信息不符").toString();
                }
                gesturePasswords.put(uid, pass);
                return new Json().put("state", 1).toString();
            }
            case "/v2/gesturepwd/login_by_gesture_pwd.jso": {
                String kept = gesturePasswords.get(uid);
                if (!users.containsKey(uid) || kept == null || !kept.equals(form.get("pass"))) {
                    return new Json().put("state", 0).put("msg", "手势密码错误").toString();
                }
                ex.getResponseHeaders().add("Set-Cookie", "cookie_user_id=" + uid + "; Domain=.finapp.example; Path=/");
                return new Json().put("state", 1).put("userId", Long.parseLong(uid)).put("name", users.get(uid)[0]).toString();
            }
            case "/v2/alipaycredit/zhima_certification_external.jso": {
                byte[] nonce = new byte[12];
                random.nextBytes(nonce);
                String plain = "app=" + URLEncoder.encode(form.getOrDefault("app", ""), StandardCharsets.UTF_8)
                        + "&uid=" + (caller != null && users.containsKey(caller) ? caller : "0")
                        + "&nonce=" + hex(nonce) + "&time=" + System.currentTimeMillis();
                String params = Base64.getUrlEncoder().withoutPadding().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
                String url = "alipays://platformapi/startapp?appId=20000067&params="
                        + URLEncoder.encode(params, StandardCharsets.UTF_8) + "&sign=" + sign(params);
                return new Json().put("state", 0).put("url", url).toString();
            }
            case "/v2/alipaycredit/zhima_certification_check.jso": {
                String params = form.getOrDefault("params", "");
                boolean ok = MessageDigest.isEqual(sign(params).getBytes(StandardCharsets.UTF_8),
                        form.getOrDefault("sign", "").toLowerCase().getBytes(StandardCharsets.UTF_8));
                return ok ? new Json().put("state", 0).toString()
                        : new Json().put("state", 1).put("msg", "签名无效").toString();
            }
            default:
                return null;
        }
    }

    private static int flag(String[] user, int i) {
        return i < user.length && user[i].trim().equals("1") ? 1 : 0;
    }

    private String sign(String params) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(signKey, "HmacSHA256"));
        return hex(mac.doFinal(params.getBytes(StandardCharsets.UTF_8)));
    }

    private void serveFile(HttpExchange ex, String path) throws Exception {
        if (path.contains("..") || ex.getRequestURI().getRawPath().contains("..")) {
            send(ex, 403, "text/plain;charset=UTF-8", "forbidden".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.equals(AD_DIR + "advdescription.xml")) {
            send(ex, 200, "text/xml;charset=UTF-8", advDescription().getBytes(StandardCharsets.UTF_8));
            return;
        }
        Path file = www.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(www) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain;charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".xml") ? "text/xml;charset=UTF-8"
                : name.endsWith(".png") ? "image/png" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(file));
    }

    /** Lists the *.png files of the ad folder, with their true MD5s. */
    private String advDescription() throws Exception {
        Path dir = www.resolve(AD_DIR.substring(1));
        List<Path> pngs;
        try (Stream<Path> files = Files.isDirectory(dir) ? Files.list(dir) : Stream.empty()) {
            pngs = files.filter(p -> p.getFileName().toString().endsWith(".png") && Files.isRegularFile(p))
                    .sorted().collect(Collectors.toList());
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<advertisements>\n");
        int id = 1;
        for (Path png : pngs) {
            String file = png.getFileName().toString();
            String name = file.substring(0, file.length() - ".png".length());
            String md5 = hex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(png)));
            xml.append("    <image id=\"").append(id++).append("\">\n")
                    .append("        <image_name>").append(xmlText(name)).append("</image_name>\n")
                    .append("        <image_url>").append(xmlText(HOST + AD_DIR + file)).append("</image_url>\n")
                    .append("        <image_md5>").append(md5).append("</image_md5>\n")
                    .append("    </image>\n");
        }
        return xml.append("</advertisements>\n").toString();
    }

    /** The user id in the caller's cookie_user_id cookie, or null. */
    private static String callerUid(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers == null) {
            return null;
        }
        for (String header : headers) {
            for (String part : header.split("[;,]")) {
                int eq = part.indexOf('=');
                if (eq > 0 && part.substring(0, eq).trim().equals("cookie_user_id")) {
                    String value = part.substring(eq + 1).trim().replace("\"", "");
                    return value.isEmpty() ? null : value;
                }
            }
        }
        return null;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String xmlText(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String hex(byte[] bytes) {
        StringBuilder b = new StringBuilder();
        for (byte x : bytes) {
            b.append(String.format("%02x", x));
        }
        return b.toString();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
