// Stand-in for the app's auth server (not the real service): a sign-in service with
// accounts kept in memory (seeded from /stubs/auth.json), a fresh random token per login,
// and the product series list, serving what com.ralrorix.workbench.data.AuthApi calls.
package com.ralrorix.workbench.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthServer {
    private final HttpServer server;
    private final Map<String, String> passwords = new HashMap<>(); // account -> password
    private final Map<String, String> names = new HashMap<>();     // account -> display name
    private final Map<String, String> tokens = new HashMap<>();    // token -> account
    private final JSONArray series;
    private final SecureRandom random = new SecureRandom();
    private int seriesRequests;

    private AuthServer(int port) throws IOException {
        JSONObject seed = loadSeed();
        JSONArray accounts = seed.optJSONArray("accounts");
        for (int i = 0; accounts != null && i < accounts.length(); i++) {
            JSONObject a = accounts.optJSONObject(i);
            String account = a.optString("account");
            passwords.put(account, a.optString("password"));
            names.put(account, a.optString("name", account));
        }
        JSONArray s = seed.optJSONArray("productSeries");
        series = s != null ? s : new JSONArray();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static AuthServer start() {
        return start(0);
    }

    public static AuthServer start(int port) {
        try {
            AuthServer s = new AuthServer(port);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Registers a new token for an existing account (as a QR login would) and returns it. */
    public synchronized String issueToken(String account) {
        if (!passwords.containsKey(account)) throw new IllegalArgumentException("unknown account: " + account);
        return newToken(account);
    }

    /** The account's current password, or null if the account is unknown. */
    public synchronized String passwordOf(String account) {
        return passwords.get(account);
    }

    /** How many /api/product-series calls were served (successfully). */
    public synchronized int seriesRequests() {
        return seriesRequests;
    }

    private static JSONObject loadSeed() throws IOException {
        try (InputStream in = AuthServer.class.getResourceAsStream("/stubs/auth.json")) {
            if (in == null) throw new IOException("resource /stubs/auth.json not found");
            return parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private String newToken(String account) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        String token = HexFormat.of().formatHex(b);
        tokens.put(token, account);
        return token;
    }

    private void handle(HttpExchange ex) throws IOException {
        int code;
        JSONObject out;
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            synchronized (this) {
                if (method.equals("POST") && path.equals("/api/auth/register")) {
                    out = register(body(ex));
                    code = 200;
                } else if (method.equals("POST") && path.equals("/api/auth/login")) {
                    out = login(body(ex));
                    code = out.optBoolean("success") ? 200 : 401;
                } else if (method.equals("POST") && path.equals("/api/auth/reset-password")) {
                    out = reset(body(ex));
                    code = 200;
                } else if (method.equals("GET") && (path.equals("/api/auth/me") || path.equals("/api/product-series"))) {
                    String account = tokens.get(bearer(ex));
                    if (account == null) {
                        out = fail("未登录或登录已过期");
                        code = 401;
                    } else if (path.equals("/api/auth/me")) {
                        JSONObject user = obj("name", names.get(account), "account", account);
                        out = obj("success", true, "data", obj("user", user));
                        code = 200;
                    } else {
                        seriesRequests++;
                        out = obj("success", true, "data", series);
                        code = 200;
                    }
                } else {
                    out = fail("not found: " + method + " " + path);
                    code = 404;
                }
            }
        } catch (RuntimeException e) { // bad JSON body and the like
            out = fail("bad request: " + e.getMessage());
            code = 400;
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private JSONObject register(JSONObject in) {
        String account = in.optString("account").trim();
        String password = in.optString("password");
        if (account.isEmpty() || password.isEmpty()) return fail("账号和密码不能为空");
        if (passwords.containsKey(account)) return fail("账号已存在");
        passwords.put(account, password);
        names.put(account, account);
        return obj("success", true, "message", "注册成功");
    }

    private JSONObject login(JSONObject in) {
        String account = in.optString("account").trim();
        String password = in.optString("password");
        String expected = passwords.get(account);
        if (expected == null || !expected.equals(password)) return fail("账号或密码错误");
        JSONObject user = obj("token", newToken(account), "name", names.get(account), "account", account);
        return obj("success", true, "message", "登录成功", "data", obj("user", user));
    }

    private JSONObject reset(JSONObject in) {
        String account = in.optString("account").trim();
        String password = in.optString("password");
        if (!passwords.containsKey(account)) return fail("账号不存在");
        if (password.isEmpty()) return fail("新密码不能为空");
        passwords.put(account, password);
        return obj("success", true, "message", "密码重置成功");
    }

    private static JSONObject fail(String message) {
        return obj("success", false, "message", message);
    }

    // Android's org.json throws a checked JSONException; these two wrap it.
    private static JSONObject obj(Object... keysAndValues) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a JSON object: " + e.getMessage());
        }
    }

    private static JSONObject body(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return text.isBlank() ? new JSONObject() : parse(text);
    }

    private static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.regionMatches(true, 0, "Bearer ", 0, 7)) return "";
        return h.substring(7).trim();
    }
}
