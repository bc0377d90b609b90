/*
 * Registers a player-only benchmark command that, five seconds after it is run, reads server TPS
 * by reflection, host hardware figures through OSHI and JVM heap sizes, then messages the results
 * to the player along with a suggested player count. The executor keeps one SystemInfo that every
 * run shares. A delayed asynchronous task reads it, samples CPU load over one second, and scores
 * TPS, memory, CPU load and disk activity into a PlayerRecommendation. Helper methods turn byte
 * counts and uptime seconds into text.
 */
package sb.serverbenchmark;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.software.os.OperatingSystem;

public class ServerBenchmark extends JavaPlugin {

    @Override
    public void onEnable() {
        // getCommand returns null when the command is not declared in the plugin descriptor, so
        // enabling fails here with a NullPointerException instead of leaving the command without
        // an executor.
        Objects.requireNonNull(getCommand("benchmark")).setExecutor(new BenchmarkCommand());
        getLogger().info(ChatColor.GREEN + "ServerBenchmark has been successfully enabled.");
    }

    @Override
    public void onDisable() {
        getLogger().info(ChatColor.RED + "ServerBenchmark has been disabled.");
    }

    /**
     * The class is non-static so the scheduled task can pass ServerBenchmark.this as the owning
     * plugin.
     */
    public class BenchmarkCommand implements CommandExecutor {
        /**
         * It is created once when the plugin enables, and every later run of the command reuses
         * the same instance.
         */
        private final SystemInfo systemInfo;

        public BenchmarkCommand() {
            this.systemInfo = new SystemInfo();
        }

        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            // For console or other non-player senders, returning true after the message stops
            // Bukkit from also printing the command's usage text.
            if (!(sender instanceof Player player)) {
                sender.sendMessage(ChatColor.RED + "This command can only be run by players.");
                return true;
            }

            player.sendMessage(ChatColor.GOLD + "------------------------------------");
            player.sendMessage(ChatColor.AQUA + "  ✨ Server Benchmark Starting ✨");
            player.sendMessage(ChatColor.AQUA + "  Collecting system information...");
            player.sendMessage(ChatColor.GOLD + "------------------------------------");

            // The task runs off the main server thread 100 ticks later, which is five seconds at 20
            // TPS, so its one-second CPU sample does not freeze the server.
            new BukkitRunnable() {
                @Override
                public void run() {
                    // A failed reflective read gives -1, which flows into the score as a TPS score
                    // of -5.
                    double tps = getServerTPS();
                    HardwareAbstractionLayer hal = systemInfo.getHardware();
                    GlobalMemory memory = hal.getMemory();
                    CentralProcessor processor = hal.getProcessor();
                    // The disks are copied into an array once, so the scoring and the display loop
                    // see the same list.
                    HWDiskStore[] diskStores = hal.getDiskStores().toArray(new HWDiskStore[0]);
                    OperatingSystem os = systemInfo.getOperatingSystem();

                    // Sample CPU ticks over one second to measure system load
                    long[] loadTicks = processor.getSystemCpuLoadTicks();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // OSHI returns load as a fraction, so 0.35 becomes 35.
                    double cpuLoad = processor.getSystemCpuLoadBetweenTicks(loadTicks) * 100;

                    // 1048576 is 1024 × 1024. Integer division truncates, so 1,610,612,736 bytes
                    // shows as 1536 MB.
                    long jvmMaxMemory = Runtime.getRuntime().maxMemory() / 1048576;
                    long jvmAllocatedMemory = Runtime.getRuntime().totalMemory() / 1048576;
                    long jvmFreeMemory = Runtime.getRuntime().freeMemory() / 1048576;

                    PlayerRecommendation recommendation = calculatePlayerRecommendations(tps, memory, cpuLoad, diskStores);

                    player.sendMessage(ChatColor.GOLD + "------ ✨ Server Benchmark Results ✨ ------");

                    player.sendMessage(ChatColor.AQUA + "Server Information:");
                    player.sendMessage(ChatColor.YELLOW + "  ▶ Minecraft Version: " + ChatColor.RED + Bukkit.getVersion());
                    player.sendMessage(ChatColor.YELLOW + "  ▶ Server TPS: " + ChatColor.RED + String.format("%.2f", tps));
                    player.sendMessage(ChatColor.YELLOW + "  ▶ Operating System: " + ChatColor.RED + os);
                    player.sendMessage(ChatColor.YELLOW + "  ▶ System Uptime: " + ChatColor.RED + formatUptime(os.getSystemUptime()));
                    // Integer division by 1024³ drops the fraction, so 7.9 GiB prints as 7 GB.
                    player.sendMessage(ChatColor.YELLOW + "  ▶ Total Memory: " + ChatColor.RED + memory.getTotal() / 1073741824 + " GB");
                    player.sendMessage(ChatColor.YELLOW + "  ▶ Available Memory: " + ChatColor.RED + memory.getAvailable() / 1073741824 + " GB");
                    player.sendMessage(ChatColor.YELLOW + "  ▶ CPU: " + ChatColor.RED + processor.getProcessorIdentifier().getName());
                    player.sendMessage(ChatColor.YELLOW + "  ▶ CPU Cores: " + ChatColor.RED + processor.getLogicalProcessorCount());
                    player.sendMessage(ChatColor.YELLOW + "  ▶ CPU Load: " + ChatColor.RED + String.format("%.2f", cpuLoad) + " %");

                    // This prints one line per disk, showing OSHI's cumulative read and write byte
                    // counters.
                    for (HWDiskStore disk : diskStores) {
                        player.sendMessage(ChatColor.YELLOW + "  ▶ Disk (" + disk.getName() + ") I/O: " + ChatColor.RED + formatSize(disk.getReadBytes(), false) + " read, " + formatSize(disk.getWriteBytes(), false) + " written");
                    }

                    player.sendMessage(ChatColor.AQUA + "JVM Information:");
                    player.sendMessage(ChatColor.YELLOW + "  ▶ JVM Max Memory: " + ChatColor.RED + jvmMaxMemory + " MB");
                    player.sendMessage(ChatColor.YELLOW + "  ▶ JVM Allocated Memory: " + ChatColor.RED + jvmAllocatedMemory + " MB");
                    player.sendMessage(ChatColor.YELLOW + "  ▶ JVM Free Memory: " + ChatColor.RED + jvmFreeMemory + " MB");

                    player.sendMessage(ChatColor.AQUA + "Recommended Players:");
                    player.sendMessage(ChatColor.YELLOW + "  ▶ Minimum Players: " + ChatColor.RED + recommendation.getMinPlayers());
                    player.sendMessage(ChatColor.YELLOW + "  ▶ Optimal Players: " + ChatColor.RED + recommendation.getOptimalPlayers());
                    player.sendMessage(ChatColor.YELLOW + "  ▶ Maximum Players: " + ChatColor.RED + recommendation.getMaxPlayers());

                    player.sendMessage(ChatColor.GOLD + "------------------------------------");
                }
            }.runTaskLaterAsynchronously(ServerBenchmark.this, 100L);

            return true;
        }

        /**
         * Returns the first element of the server's public recentTps array, or -1 after printing
         * the stack trace if any lookup, cast or index step throws.
         */
        private double getServerTPS() {
            try {
                Object minecraftServer = getMinecraftServer();
                // getField finds only public fields, including inherited ones.
                Field recentTpsField = minecraftServer.getClass().getField("recentTps");
                double[] recentTps = (double[]) recentTpsField.get(minecraftServer);
                return recentTps[0];
            } catch (Exception e) {
                e.printStackTrace();
            }
            return -1;
        }

        /**
         * Looks up a no-argument method named getServer declared directly on the runtime class of
         * Bukkit's server, and returns what it gives back.
         */
        private Object getMinecraftServer() throws Exception {
            Method getServerMethod = Bukkit.getServer().getClass().getDeclaredMethod("getServer");
            return getServerMethod.invoke(Bukkit.getServer());
        }

        /**
         * Combines four scores of roughly 0–100 with weights summing to 1.0. Example: TPS 20
         * scores 100, 8 of 16 GB free scores 50, 30% CPU scores 70, and an average of 50,000 disk
         * operations scores 50. The total is 40 + 15 + 14 + 5 = 74, giving 37, 74 and 111 players.
         */
        private PlayerRecommendation calculatePlayerRecommendations(double tps, GlobalMemory memory, double cpuLoad, HWDiskStore[] diskStores) {
            double tpsWeight = 0.4;
            double memoryWeight = 0.3;
            double cpuLoadWeight = 0.2;
            double diskWeight = 0.1;

            double tpsScore = Math.min((tps / 20.0) * 100, 100);
            double totalMemoryGB = memory.getTotal() / (1024.0 * 1024.0 * 1024.0);
            double availableMemoryGB = memory.getAvailable() / (1024.0 * 1024.0 * 1024.0);
            // This is the share of physical memory still available, e.g. 4 of 16 GB gives 25.
            double memoryScore = (availableMemoryGB / totalMemoryGB) * 100;

            double totalDiskIo = 0;
            for (HWDiskStore disk : diskStores) {
                totalDiskIo += disk.getReads() + disk.getWrites();
            }
            // With no disks this is 0/0, which is NaN. NaN carries through Math.min into the final
            // score, and casting it to int gives 0, so the floors of 10, 15 and 20 apply.
            double averageDiskIo = totalDiskIo / diskStores.length;
            // Each 1000 operations in the average costs one point, and the score reaches 0 at
            // 100,000.
            double diskScore = 100 - Math.min(averageDiskIo / 1000, 100);

            double cpuScore = 100 - cpuLoad;

            double finalScore = (tpsScore * tpsWeight) + (memoryScore * memoryWeight) + (cpuScore * cpuLoadWeight) + (diskScore * diskWeight);

            // The floors keep the counts at least 10, 15 and 20 when the score is low or negative.
            int minPlayers = Math.max(10, (int) (finalScore * 0.5));
            int optimalPlayers = Math.max(15, (int) finalScore);
            int maxPlayers = Math.max(20, (int) (finalScore * 1.5));

            // Only the maximum is capped; with scores near 100 it stays around 150.
            maxPlayers = Math.min(maxPlayers, 200);

            return new PlayerRecommendation(minPlayers, optimalPlayers, maxPlayers);
        }

        /**
         * Picks the largest unit the value reaches: 1,048,576 gives "1.00 MB", 1500 gives "1.46
         * KB", and 500 gives "500 bytes".
         */
        private String formatSize(long bytes, boolean isGB) {
            if (bytes >= 1048576) {
                return String.format("%.2f MB", bytes / 1048576.0);
            } else if (bytes >= 1024) {
                return String.format("%.2f KB", bytes / 1024.0);
            } else {
                return bytes + " bytes";
            }
        }

        /**
         * Splits a count of seconds into fields; 90061 gives "1 days, 01:01:01", since 86400 makes
         * one day and the remaining 3661 make 1 hour, 1 minute and 1 second.
         */
        private String formatUptime(long uptime) {
            long days = uptime / 86400;
            uptime %= 86400;
            long hours = uptime / 3600;
            uptime %= 3600;
            long minutes = uptime / 60;
            long seconds = uptime % 60;

            return String.format("%d days, %02d:%02d:%02d", days, hours, minutes, seconds);
        }
    }

    /**
     * An immutable holder for the three counts, read only by the display code.
     */
    public class PlayerRecommendation {
        private final int minPlayers;
        private final int optimalPlayers;
        private final int maxPlayers;

        public PlayerRecommendation(int minPlayers, int optimalPlayers, int maxPlayers) {
            this.minPlayers = minPlayers;
            this.optimalPlayers = optimalPlayers;
            this.maxPlayers = maxPlayers;
        }

        public int getMinPlayers() {
            return minPlayers;
        }

        public int getOptimalPlayers() {
            return optimalPlayers;
        }

        public int getMaxPlayers() {
            return maxPlayers;
        }
    }
}
