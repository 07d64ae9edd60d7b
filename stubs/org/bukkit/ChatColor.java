// Stand-in for Bukkit's ChatColor: the colours McMusic uses, each the section sign and its code.
package org.bukkit;

public enum ChatColor {
	AQUA('b'), DARK_RED('4'), GREEN('a'), RED('c');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}
}
