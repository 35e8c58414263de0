// Stand-in for the sales portal that Crawler logs into (not the real service): cookie sessions
// (JSESSIONID), form login, the post-login entry pages, and the monthly SalesReport export table,
// rendered for the asked year/month from the accounts and materials in /stubs/portal.json.
package com.ralrorix.workbench.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortalServer {
    private static final String[] HEADERS = {"物料号", "物料名称", "交货数量(EA)", "交货数量(件)", "交货净重",
        "赠品EA", "赠品件", "赠品净重", "净销量", "含税收入", "税额", "不含税收入"};
    private static final double TAX_RATE = 0.13;

    private final HttpServer server;
    private final JSONObject data;
    private final Map<String, String> sessions = new HashMap<>(); // JSESSIONID -> account id ("" = not logged in)
    private final SecureRandom random = new SecureRandom();
    private int reportRequests;
    private int failStatus;
    private int failCount;

    private PortalServer(int port) throws IOException {
        try (InputStream in = PortalServer.class.getResourceAsStream("/stubs/portal.json")) {
            if (in == null) throw new IOException("resource /stubs/portal.json not found");
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("bad /stubs/portal.json", e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try { handle(ex); } catch (Exception e) { send(ex, 500, "text/html", page("错误", "<p>" + esc(String.valueOf(e)) + "</p>"), null); }
            finally { ex.close(); }
        });
        server.start();
    }

    public static PortalServer start() {
        try { return new PortalServer(0); } catch (IOException e) { throw new RuntimeException(e); }
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /** Number of SalesReport requests received (including those answered by failNext). */
    public synchronized int reportRequests() { return reportRequests; }

    /** The next {@code count} SalesReport requests answer with HTTP {@code status}. */
    public synchronized void failNext(int status, int count) { failStatus = status; failCount = count; }

    private synchronized void handle(HttpExchange ex) throws IOException, JSONException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
        String sid = cookie(ex, "JSESSIONID");
        String account = sid == null ? null : sessions.get(sid);
        String method = q.getOrDefault("method", "");
        if (path.equals("/sale/jsp/login.action") && method.equals("logout")) {
            if (sid != null) sessions.remove(sid);
            String fresh = newSession();
            send(ex, 200, "text/html", page("销售门户登录", "<form method=\"post\" action=\"login.action?method=login\">"
                + "<input name=\"id\"><input name=\"pwd\" type=\"password\"><input type=\"hidden\" name=\"asyncFlag\" value=\"true\">"
                + "<button type=\"submit\">登录</button></form>"), fresh);
        } else if (path.equals("/sale/jsp/login.action") && method.equals("login")) {
            if (!"POST".equals(ex.getRequestMethod())) { send(ex, 405, "text/plain", "method not allowed", null); return; }
            String newSid = null;
            if (account == null) { sid = newSid = newSession(); }
            Map<String, String> f = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject acc = findAccount(f.getOrDefault("id", ""));
            if (acc != null && acc.getString("pwd").equals(f.getOrDefault("pwd", ""))) {
                sessions.put(sid, acc.getString("id"));
                send(ex, 200, "application/json", new JSONObject().put("result", "ok").toString(), newSid);
            } else {
                sessions.put(sid, "");
                send(ex, 200, "application/json", new JSONObject().put("result", "err").put("msg", "用户名或密码错误").toString(), newSid);
            }
        } else if (path.equals("/sale/jsp/SalesReport.action") && method.equals("expExcleSales")) {
            reportRequests++;
            if (failCount > 0) { failCount--; send(ex, failStatus, "text/plain", "HTTP " + failStatus, null); return; }
            JSONObject acc = account == null ? null : findAccount(account);
            if (acc == null) { send(ex, 200, "text/html", expired(), null); return; }
            int year, month;
            try {
                year = Integer.parseInt(q.getOrDefault("year", ""));
                month = Integer.parseInt(q.getOrDefault("month", ""));
                if (month < 1 || month > 12) throw new NumberFormatException();
            } catch (NumberFormatException e) {
                send(ex, 400, "text/html", page("销售报表", "<p>参数错误：year/month</p>"), null);
                return;
            }
            send(ex, 200, "text/html", report(acc, year, month), null);
        } else if (path.startsWith("/sale/jsp/") && (path.equals("/sale/jsp/m-index.jsp")
                || path.equals("/sale/jsp/login.action") && (method.equals("enter") || method.equals("main")))) {
            JSONObject acc = account == null ? null : findAccount(account);
            if (acc == null) { send(ex, 200, "text/html", expired(), null); return; }
            String name = esc(acc.getString("name"));
            String body = path.endsWith("m-index.jsp")
                ? "<div class=\"m-header\">销售门户</div><div class=\"m-user-bottom\"><span>当前用户</span><strong>" + name + "</strong></div>"
                : "<div class=\"frame\">欢迎，" + name + "</div>";
            send(ex, 200, "text/html", page("销售门户", body), null);
        } else {
            send(ex, 404, "text/html", page("404", "<p>Not Found: " + esc(path) + "</p>"), null);
        }
    }

    private String report(JSONObject acc, int year, int month) throws JSONException {
        double growth = Math.pow(data.optDouble("growth", 1.0), year - data.optInt("baseYear", 2026));
        String mm = String.format(Locale.ROOT, "%02d", month);
        StringBuilder sb = new StringBuilder("<table border=\"1\">\n<tr><td colspan=\"12\">销售报表 ")
            .append(year).append("年").append(mm).append("月 客户：").append(esc(acc.getString("name"))).append("</td></tr>\n<tr>");
        for (String h : HEADERS) sb.append("<th>").append(h).append("</th>");
        sb.append("</tr>\n");
        double[] total = new double[10];
        JSONArray mats = acc.getJSONArray("materials");
        for (int i = 0; i < mats.length(); i++) {
            JSONObject m = mats.getJSONObject(i);
            long ea = Math.round(m.getJSONObject("monthly").optDouble(mm, 0) * growth);
            if (ea <= 0) continue;
            double perPiece = m.getDouble("eaPerPiece"), kgPerEa = m.getDouble("netWeightPerEa");
            long giftEa = Math.round(ea * m.optDouble("giftRate", 0));
            double taxable = r2(ea * m.getDouble("price"));
            double tax = r2(taxable * TAX_RATE / (1 + TAX_RATE));
            double[] v = {ea, r2(ea / perPiece), r2(ea * kgPerEa), giftEa, r2(giftEa / perPiece), r2(giftEa * kgPerEa),
                ea, taxable, tax, r2(taxable - tax)};
            sb.append("<tr><td>").append(esc(m.getString("code"))).append("</td><td>").append(esc(m.getString("name"))).append("</td>");
            for (int k = 0; k < v.length; k++) { total[k] += v[k]; sb.append("<td>").append(fmt(v[k])).append("</td>"); }
            sb.append("</tr>\n");
        }
        sb.append("<tr><td>合计</td><td></td>");
        for (double t : total) sb.append("<td>").append(fmt(t)).append("</td>");
        sb.append("</tr>\n</table>");
        return page("销售报表", sb.toString());
    }

    private JSONObject findAccount(String id) throws JSONException {
        JSONArray accs = data.getJSONArray("accounts");
        for (int i = 0; i < accs.length(); i++) if (accs.getJSONObject(i).getString("id").equals(id)) return accs.getJSONObject(i);
        return null;
    }

    private String newSession() {
        String sid = String.format(Locale.ROOT, "%016X%016X", random.nextLong(), random.nextLong());
        sessions.put(sid, "");
        return sid;
    }

    private static String expired() { return page("提示", "<p>登录已过期，请重新登录</p>"); }

    private static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head><body>\n" + body + "\n</body></html>\n";
    }

    private static double r2(double x) { return Math.round(x * 100) / 100.0; }

    private static String fmt(double x) { return String.format(Locale.ROOT, "%,.2f", x); }

    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    private static String cookie(HttpExchange ex, String name) {
        for (String h : ex.getRequestHeaders().getOrDefault("Cookie", java.util.List.of()))
            for (String part : h.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) return kv[1];
            }
        return null;
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String p : s.split("&")) {
            String[] kv = p.split("=", 2);
            m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return m;
    }

    private static void send(HttpExchange ex, int status, String type, String body, String newSid) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        if (newSid != null) ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + newSid + "; Path=/");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }
}
