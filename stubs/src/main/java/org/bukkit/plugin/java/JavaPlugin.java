// Stand-in for the Bukkit server API: the base of a plug-in, set up by the stand-in server.
package org.bukkit.plugin.java;

import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;

public abstract class JavaPlugin {
    private Logger logger;
    private Map<String, PluginCommand> commands = Map.of();

    /** Called by the server before onEnable, with the commands declared in plugin.yml. */
    public final void init(String name, Map<String, PluginCommand> commands) {
        this.logger = Logger.getLogger(name);
        this.commands = commands;
    }

    /** Null for a command that plugin.yml does not declare. */
    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    public Logger getLogger() {
        return logger;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }
}
