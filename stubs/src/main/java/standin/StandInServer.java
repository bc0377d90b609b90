// Stand-in for a Bukkit server, not the real one: it loads the plug-in jars named on the command
// line, ticks 20 times a second, measures its TPS and runs typed lines as commands:
// "benchmark" as the console, "Steve: /benchmark" as the player Steve, "stop" to end.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer {
    public static final String VERSION = "Bukkit stand-in 1.0";

    /** The TPS over the ticks of the last minute, measured from their real times. */
    public final double[] recentTps = new double[1];

    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Map.Entry<Long, Runnable>> tasks = new ArrayList<>();
    private final Deque<Long> tickTimes = new ArrayDeque<>();
    private final Queue<String> typed = new ConcurrentLinkedQueue<>();
    private long currentTick;
    private boolean running = true;

    public StandInServer() {
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%n");
        StandInServer server = new StandInServer();
        for (String jar : args) {
            server.load(Path.of(jar));
        }
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    server.typed.add(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            server.typed.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (server.running) {
            long start = System.nanoTime();
            server.tick();
            long left = 50 - (System.nanoTime() - start) / 1_000_000;
            if (left > 0) {
                Thread.sleep(left);
            }
        }
    }

    /** Where the real server hands out its Minecraft server, which holds recentTps. */
    public StandInServer getServer() {
        return this;
    }

    /** Loads a plug-in jar (or classes folder) by its plugin.yml and enables it. */
    public JavaPlugin load(Path jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        Map<String, PluginCommand> commands = new HashMap<>();
        for (Object name : ((Map<?, ?>) description.getOrDefault("commands", Map.of())).keySet()) {
            commands.put(name.toString(), new PluginCommand());
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init((String) description.get("name"), commands);
        plugins.add(plugin);
        plugin.onEnable();
        return plugin;
    }

    /** One tick: measures the TPS, runs the lines typed since the last tick, then the tasks due. */
    public void tick() {
        long now = System.nanoTime();
        currentTick++;
        tickTimes.addLast(now);
        while (now - tickTimes.getFirst() > 60_000_000_000L) {
            tickTimes.removeFirst();
        }
        if (tickTimes.size() > 1) {
            recentTps[0] = (tickTimes.size() - 1) * 1e9 / (now - tickTimes.getFirst());
        }
        for (String line; running && (line = typed.poll()) != null; ) {
            type(line);
        }
        List<Map.Entry<Long, Runnable>> due = tasks.stream().filter(task -> task.getKey() <= currentTick).toList();
        tasks.removeAll(due);
        due.forEach(task -> task.getValue().run());
    }

    public void schedule(Runnable task, long delay) {
        tasks.add(Map.entry(currentTick + delay, task));
    }

    private void type(String line) {
        int at = line.indexOf(": /");
        if (line.trim().equals("stop")) {
            stop();
        } else if (at > 0) {
            String name = line.substring(0, at);
            Player player = message -> System.out.println("[" + name + "] " + message);
            dispatch(player, line.substring(at + 3));
        } else if (!line.isBlank()) {
            dispatch(System.out::println, line);
        }
    }

    /** Runs a command line, without its slash, for the sender. */
    public void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" +");
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(words[0]);
            if (command != null) {
                command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
                return;
            }
        }
        sender.sendMessage("Unknown command: " + words[0]);
    }

    /** Disables every plug-in and ends the tick loop. */
    public void stop() {
        plugins.forEach(JavaPlugin::onDisable);
        running = false;
    }
}
