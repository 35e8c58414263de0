// Starts every stand-in of this folder in-process and points the app at them through its settings
// (system properties read by AuthApi, the login screen, Crawler and UpdateChecker).
package com.ralrorix.workbench.stubs;

public final class Stubs {
    public static AuthServer auth;
    public static PortalServer portal;
    public static SyncServer sync;
    public static UpdateServer update;

    private Stubs() {}

    public static synchronized void startAll() {
        if (auth != null) return;
        auth = AuthServer.start();
        portal = PortalServer.start();
        sync = SyncServer.start();
        update = UpdateServer.start();
        System.setProperty("ralrorix.auth.server", auth.url());
        System.setProperty("ralrorix.portal.url", portal.url());
        System.setProperty("ralrorix.update.url", update.url() + "/app/version.json");
    }
}
