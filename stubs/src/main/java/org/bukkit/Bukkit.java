// Stand-in for the Bukkit server API: the static door to the running stand-in server.
package org.bukkit;

import standin.StandInServer;

public final class Bukkit {
    private static StandInServer server;

    private Bukkit() {
    }

    public static StandInServer getServer() {
        return server;
    }

    public static void setServer(StandInServer server) {
        Bukkit.server = server;
    }

    public static String getVersion() {
        return StandInServer.VERSION;
    }
}
