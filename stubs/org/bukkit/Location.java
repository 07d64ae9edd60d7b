// Stand-in for Bukkit's Location: where a player hears a sound; the stand-in server has no world.
package org.bukkit;

public class Location {
}
