// Stand-in for Bukkit's Player: an online player of the stand-in server. What it receives is printed
// on the console behind its name.
package org.bukkit.entity;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
	private final String name;
	private final List<String> permissions;

	public Player(String name, List<String> permissions) {
		this.name = name;
		this.permissions = permissions;
	}

	public String getName() {
		return name;
	}

	public boolean hasPermission(String permission) {
		return permissions.contains(permission);
	}

	public void sendMessage(String text) {
		System.out.println("[" + name + "] " + text);
	}

	public Location getLocation() {
		return new Location();
	}

	public void playSound(Location location, String sound, float volume, float pitch) {
		sendMessage("sound " + sound + " " + pitch);
	}
}
