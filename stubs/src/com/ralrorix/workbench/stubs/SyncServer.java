// Stand-in for the desktop tool's LAN sync service (not the real service): a token-guarded store of
// client credentials, product series, sales rows and invoices, served to the app's SyncClient
// (GET /api/credentials) and merged from its pushes (POST /api/credentials/import).
// Seeded from the class-path resource /stubs/sync.json.
package com.ralrorix.workbench.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncServer {
    private static final String[] SALE_TEXT = {"period", "customer", "region", "materialCode",
            "materialName", "productSeries", "productCategory"};
    private static final String[] SALE_NUM = {"qtyEA", "qtyNetWeight", "qtyGiftEA",
            "taxableRevenue", "tax", "netRevenue"};
    private static final String[] CRED_TEXT = {"name", "alias", "district", "account", "credential", "brand"};

    private final HttpServer server;
    private final String token;
    private final Map<String, JSONObject> credentials = new LinkedHashMap<>(); // by name
    private final List<JSONObject> productSeries = new ArrayList<>();
    private final List<JSONObject> sales = new ArrayList<>();
    private final List<JSONObject> invoices = new ArrayList<>();

    private SyncServer(JSONObject seed, int port) throws IOException, JSONException {
        token = seed.getString("token");
        JSONArray c = seed.optJSONArray("credentials");
        for (int i = 0; c != null && i < c.length(); i++) {
            JSONObject o = c.getJSONObject(i);
            credentials.put(o.getString("name"), o);
        }
        addAll(productSeries, seed.optJSONArray("productSeries"));
        addAll(sales, seed.optJSONArray("sales"));
        addAll(invoices, seed.optJSONArray("invoices"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static SyncServer start() {
        try (InputStream in = SyncServer.class.getResourceAsStream("/stubs/sync.json")) {
            if (in == null) throw new IllegalStateException("resource /stubs/sync.json not found");
            SyncServer s = new SyncServer(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)), 0);
            s.server.start();
            return s;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("SyncServer failed to start", e);
        }
    }

    public String url() { return "http://127.0.0.1:" + port(); }
    public int port() { return server.getAddress().getPort(); }
    public void stop() { server.stop(0); }
    public String token() { return token; }
    public synchronized int credentialCount() { return credentials.size(); }
    public synchronized int salesCount() { return sales.size(); }

    /** Empties the whole store (credentials, product series, sales, invoices). */
    public synchronized void clearStore() {
        credentials.clear();
        productSeries.clear();
        sales.clear();
        invoices.clear();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (JSONException | RuntimeException e) {
            String msg = JSONObject.quote("服务器内部错误：" + e.getMessage());
            sendBytes(ex, 500, ("{\"code\":500,\"message\":" + msg + "}").getBytes(StandardCharsets.UTF_8));
        }
    }

    private void route(HttpExchange ex) throws IOException, JSONException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        boolean pull = path.equals("/api/credentials");
        boolean push = path.equals("/api/credentials/import");
        if (!pull && !push) { send(ex, 404, 404, "接口不存在", null); return; }
        if (!token.equals(queryParam(ex.getRequestURI().getRawQuery(), "token"))) {
            send(ex, 403, 403, "令牌无效", null);
            return;
        }
        if (pull && method.equals("GET")) {
            send(ex, 200, 0, "ok", snapshot());
        } else if (push && method.equals("POST")) {
            JSONObject body;
            try {
                body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                send(ex, 400, 400, "请求体不是有效的 JSON", null);
                return;
            }
            send(ex, 200, 0, importData(body), null);
        } else {
            send(ex, 405, 405, "不支持的请求方法", null);
        }
    }

    private synchronized JSONObject snapshot() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("credentials", copy(credentials.values()));
        data.put("productSeries", copy(productSeries));
        data.put("sales", copy(sales));
        data.put("invoices", copy(invoices));
        return data;
    }

    /** Upserts credentials by name; sales replace stored rows of the same period+customer+materialCode. */
    private synchronized String importData(JSONObject body) throws JSONException {
        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        int nCred = 0;
        JSONArray creds = body.optJSONArray("credentials");
        for (int i = 0; creds != null && i < creds.length(); i++) {
            JSONObject in = creds.optJSONObject(i);
            if (in == null || in.optString("name").trim().isEmpty()) continue;
            JSONObject c = new JSONObject();
            for (String k : CRED_TEXT) c.put(k, in.optString(k));
            c.put("name", c.getString("name").trim());
            if (c.getString("brand").isEmpty()) c.put("brand", "xinxwang");
            c.put("updatedAt", now);
            credentials.put(c.getString("name"), c);
            nCred++;
        }
        List<JSONObject> incoming = new ArrayList<>();
        JSONArray rows = body.optJSONArray("sales");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject in = rows.optJSONObject(i);
            if (in == null || (in.optString("customer").isEmpty() && in.optString("materialName").isEmpty())) continue;
            JSONObject s = new JSONObject();
            for (String k : SALE_TEXT) s.put(k, in.optString(k));
            for (String k : SALE_NUM) s.put(k, in.optDouble(k, 0.0));
            incoming.add(s);
        }
        Set<String> keys = new HashSet<>();
        for (JSONObject s : incoming) keys.add(saleKey(s));
        sales.removeIf(s -> keys.contains(saleKey(s)));
        sales.addAll(incoming);
        return "已导入 " + nCred + " 个凭证、" + incoming.size() + " 行销售";
    }

    private static String saleKey(JSONObject s) {
        return s.optString("period") + "\u0000" + s.optString("customer") + "\u0000" + s.optString("materialCode");
    }

    private static void addAll(List<JSONObject> to, JSONArray from) throws JSONException {
        for (int i = 0; from != null && i < from.length(); i++) to.add(from.getJSONObject(i));
    }

    private static JSONArray copy(Iterable<JSONObject> items) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject o : items) a.put(new JSONObject(o.toString()));
        return a;
    }

    private static String queryParam(String rawQuery, String name) {
        if (rawQuery == null) return null;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            if (k.equals(name)) return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    private static void send(HttpExchange ex, int status, int code, String message, JSONObject data)
            throws IOException, JSONException {
        JSONObject out = new JSONObject().put("code", code).put("message", message);
        if (data != null) out.put("data", data);
        sendBytes(ex, status, out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, int status, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }
}
