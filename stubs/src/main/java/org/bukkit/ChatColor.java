// Stand-in for the Bukkit server API: the colours ServerBenchmark uses.
package org.bukkit;

public enum ChatColor {
    GREEN('a'), RED('c'), GOLD('6'), AQUA('b'), YELLOW('e');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    /** The colour code, put in front of the text it colours. */
    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
