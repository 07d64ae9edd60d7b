// Stand-in for Bukkit's Bukkit: hands the running stand-in server to the other stand-ins.
package org.bukkit;

public class Bukkit {
	static Server server;

	public static Server getServer() {
		return server;
	}
}
