package sb.serverbenchmark;

import static org.bukkit.ChatColor.GOLD;
import static org.bukkit.ChatColor.GREEN;
import static org.bukkit.ChatColor.RED;
import static org.bukkit.ChatColor.YELLOW;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import oshi.hardware.GlobalMemory;
import oshi.hardware.HWDiskStore;
import standin.StandInServer;

class ServerBenchmarkTest {
    private final List<String> log = new ArrayList<>();
    /**
     * Copy-on-write because the report is sent from the thread started for the delayed task while
     * the test thread reads the list.
     */
    private final List<String> sent = new CopyOnWriteArrayList<>();
    /**
     * Logger.getLogger returns one shared logger per name, so this handler sees the plug-in's
     * records when init was given this name.
     */
    private final Logger logger = Logger.getLogger("ServerBenchmark");
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            log.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    private StandInServer server;
    private JavaPlugin plugin;

    @BeforeEach
    void enable() throws Exception {
        // Added before load, since the enable message is logged during onEnable inside load.
        logger.addHandler(handler);
        server = new StandInServer();
        plugin = server.load(Path.of("target/classes"));
    }

    @AfterEach
    void removeHandler() {
        // Named loggers outlive each test instance, so without this every earlier test's handler
        // would stay attached.
        logger.removeHandler(handler);
    }

    private void tick(int times) {
        for (int i = 0; i < times; i++) {
            server.tick();
        }
    }

    @Test
    void enableRegistersBenchmarkWithItsExecutorAndLogs() {
        assertEquals(List.of(GREEN + "ServerBenchmark has been successfully enabled."), log);
        // PluginCommand.execute returns false when no executor was set, so true shows onEnable set
        // one.
        assertTrue(plugin.getCommand("benchmark").execute(sent::add, "benchmark", new String[0]));
    }

    @Test
    void consoleIsRefusedAndNothingIsScheduled() {
        server.dispatch(sent::add, "benchmark");
        // 101 ticks pass the 100-tick delay, so any task wrongly scheduled for the console would
        // already have sent messages.
        tick(101);
        assertEquals(List.of(RED + "This command can only be run by players."), sent);
    }

    @Test
    void playerGetsBannerAtOnceAndResultsAfter100Ticks() {
        // Casting the lambda to Player makes the command see a player sender.
        server.dispatch((Player) sent::add, "benchmark");
        assertEquals(4, sent.size());
        tick(99);
        assertEquals(4, sent.size());
        long start = System.nanoTime();
        // The 100th tick only starts the report thread, so it must return quickly.
        tick(1);
        assertTrue(System.nanoTime() - start < 500_000_000L, "the report held the main thread");
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            // Waits until lines beyond the four-line banner have arrived and the last one is the
            // closing gold rule.
            while (sent.size() == 4 || !sent.get(sent.size() - 1).equals(GOLD + "------------------------------------")) {
                Thread.sleep(10);
            }
        });
        assertTrue(sent.contains(YELLOW + "  ▶ Server TPS: " + RED + String.format("%.2f", server.recentTps[0])), String.join("\n", sent));
    }

    @Test
    void disableLogs() {
        server.stop();
        // Index 0 holds the enable message, so the disable message is second.
        assertEquals(RED + "ServerBenchmark has been disabled.", log.get(1));
    }

    private Object call(String name, Object... args) throws Exception {
        // The inner command class needs an enclosing ServerBenchmark instance; the first declared
        // method with a matching name is invoked, with primitives boxed by invoke.
        Object command = new ServerBenchmark().new BenchmarkCommand();
        for (Method method : command.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(command, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private int[] recommend(double tps, long availableGb, double cpuLoad, long reads, long writes) throws Exception {
        GlobalMemory memory = mock(GlobalMemory.class);
        // Total memory is fixed at 16 GiB; available memory is given in GiB and shifted into
        // bytes.
        when(memory.getTotal()).thenReturn(16L << 30);
        when(memory.getAvailable()).thenReturn(availableGb << 30);
        HWDiskStore disk = mock(HWDiskStore.class);
        when(disk.getReads()).thenReturn(reads);
        when(disk.getWrites()).thenReturn(writes);
        ServerBenchmark.PlayerRecommendation recommendation = (ServerBenchmark.PlayerRecommendation) call("calculatePlayerRecommendations", tps, memory, cpuLoad, new HWDiskStore[] {disk});
        return new int[] {recommendation.getMinPlayers(), recommendation.getOptimalPlayers(), recommendation.getMaxPlayers()};
    }

    @Test
    void recommendationsWeighScoresCapTpsAndKeepFloors() throws Exception {
        // 50 * 0.4 + 25 * 0.3 + 65 * 0.2 + 50 * 0.1 = 45.5
        assertArrayEquals(new int[] {22, 45, 68}, recommend(10, 4, 35, 30000, 20000));
        // Inputs better than every top score still give an optimal 100, with minimum and maximum
        // at half and one and a half times it.
        assertArrayEquals(new int[] {50, 100, 150}, recommend(40, 16, 0, 0, 0));
        // A failed TPS read (-1) scores -5: -2 + 30 + 20 + 10 = 58
        assertArrayEquals(new int[] {29, 58, 87}, recommend(-1, 16, 0, 0, 0));
        // The worst inputs fall to the floors of 10, 15 and 20 players.
        assertArrayEquals(new int[] {10, 15, 20}, recommend(-1, 0, 100, 200000, 0));
    }

    @Test
    void formatUptimeGivesDaysAndClock() throws Exception {
        // 90061 seconds is 86400 + 3600 + 60 + 1, so one day and 01:01:01.
        assertEquals("1 days, 01:01:01", call("formatUptime", 90061L));
    }

    @Test
    void formatSizeSwitchesAtKilobyteAndMegabyte() throws Exception {
        // 1023 is one below the kilobyte boundary, so it stays in plain bytes.
        assertEquals("1023 bytes", call("formatSize", 1023L, false));
        assertEquals("1.00 KB", call("formatSize", 1024L, false));
        assertEquals("1.00 MB", call("formatSize", 1048576L, false));
    }
}
