// Stand-in for the app's update server (not the real service): serves
// GET /app/version.json (latest, minimum, force, downloadUrl, note) from its state, seeded
// from the resource /stubs/version.json, and GET /app/ralrorix-update.apk, a small text
// placeholder (resource /stubs/ralrorix-update.apk, no real package) sent with Content-Length.
// Tests change the state with setVersion/setNote/setDownloadFails/setVersionFails and count downloads().
package com.ralrorix.workbench.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateServer {
    private final HttpServer server;
    private final byte[] apk;
    private String latest;
    private String minimum;
    private boolean force;
    private String note;
    private boolean downloadFails;
    private boolean versionFails;
    private int downloads;

    private UpdateServer(int port) throws IOException {
        try {
            JSONObject seed = new JSONObject(new String(resource("version.json"), StandardCharsets.UTF_8));
            latest = seed.getString("latest");
            minimum = seed.getString("minimum");
            force = seed.optBoolean("force", false);
            note = seed.optString("note", "");
        } catch (JSONException e) {
            throw new IOException("bad /stubs/version.json", e);
        }
        apk = resource("ralrorix-update.apk");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = UpdateServer.class.getResourceAsStream("/stubs/" + name)) {
            if (in == null) throw new IOException("missing resource /stubs/" + name);
            return in.readAllBytes();
        }
    }

    public static UpdateServer start() {
        return start(0);
    }

    public static UpdateServer start(int port) {
        try {
            UpdateServer s = new UpdateServer(port);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new RuntimeException("UpdateServer could not start", e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void setVersion(String latest, String minimum, boolean force) {
        this.latest = latest;
        this.minimum = minimum;
        this.force = force;
    }

    public synchronized void setNote(String note) {
        this.note = note;
    }

    public synchronized void setDownloadFails(boolean fails) {
        this.downloadFails = fails;
    }

    /** While set, version.json answers 503, as an unreachable server would fail the check. */
    public synchronized void setVersionFails(boolean fails) {
        this.versionFails = fails;
    }

    /** Number of apk requests answered with the file (200). */
    public synchronized int downloads() {
        return downloads;
    }

    private synchronized String versionJson() {
        if (versionFails) return null;
        try {
            return new JSONObject()
                .put("latest", latest)
                .put("minimum", minimum)
                .put("force", force)
                .put("downloadUrl", url() + "/app/ralrorix-update.apk")
                .put("note", note)
                .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Returns true if this apk request is to be served, counting it. */
    private synchronized boolean takeDownload() {
        if (downloadFails) return false;
        downloads++;
        return true;
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            boolean get = ex.getRequestMethod().equals("GET");
            if (path.equals("/app/version.json") || path.equals("/app/ralrorix-update.apk")) {
                if (!get) {
                    send(ex, 405, "text/plain; charset=utf-8", "method not allowed\n".getBytes(StandardCharsets.UTF_8));
                } else if (path.endsWith(".json")) {
                    String json = versionJson();
                    if (json == null) send(ex, 503, "text/plain; charset=utf-8", "unavailable\n".getBytes(StandardCharsets.UTF_8));
                    else send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
                } else if (takeDownload()) {
                    send(ex, 200, "application/vnd.android.package-archive", apk);
                } else {
                    send(ex, 404, "text/plain; charset=utf-8", "no such file\n".getBytes(StandardCharsets.UTF_8));
                }
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "not found\n".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length); // fixed length: sets Content-Length
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
