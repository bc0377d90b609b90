// Stand-in for the Bukkit server API: a player is a sender of commands.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
}
