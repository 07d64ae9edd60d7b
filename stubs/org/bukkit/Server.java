// Stand-in for the Minecraft server: it loads the plug-in that plugin.yml names and runs the console's
// lines, "NAME /COMMAND ARGS..." or "NAME quit". Each start argument is an online player.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
	private final File folder;
	private final Map<String, Player> players = new LinkedHashMap<>();
	private final PluginManager pluginManager = new PluginManager();
	private Map<String, Map<String, String>> commands;
	private JavaPlugin plugin;

	public Server(File folder, String... players) {
		this.folder = folder;
		for (String player : players) {
			String[] parts = player.split("=", 2);
			this.players.put(parts[0], new Player(parts[0], parts.length == 2 ? Arrays.asList(parts[1].split(",")) : Collections.<String>emptyList()));
		}
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server(new File("."), args);
		server.enable();
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = console.readLine()) != null;) {
			server.command(line);
		}
		server.disable();
	}

	public void enable() throws ReflectiveOperationException {
		// Overwritten on each enable so every test can start a new server, whereas
		// Bukkit.setServer refuses to replace a server already set.
		Bukkit.server = this;
		Map<String, Object> description = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
		commands = (Map<String, Map<String, String>>) description.get("commands");
		plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, new File(folder, "plugins/" + description.get("name")));
		plugin.onEnable();
	}

	public void command(String line) {
		String[] words = line.trim().split(" +");
		Player player = players.get(words[0]);
		String name = words.length > 1 ? words[1].substring(1) : "";
		synchronized (pluginManager) {
			if (player != null && words.length == 2 && words[1].equals("quit")) {
				players.remove(words[0]);
			} else if (player != null && commands.containsKey(name) && words[1].startsWith("/")) {
				if (!plugin.onCommand(player, new Command(name), name, Arrays.copyOfRange(words, 2, words.length))) {
					// The usage text is sent as written, while Bukkit replaces <command> in it
					// with the label.
					player.sendMessage(commands.get(name).get("usage"));
				}
			} else {
				System.out.println("Not a command of an online player: " + line);
			}
		}
	}

	public void disable() {
		synchronized (pluginManager) {
			plugin.onDisable();
		}
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public Collection<Player> getOnlinePlayers() {
		return players.values();
	}

	public Player getPlayer(String name) {
		return players.get(name);
	}
}
