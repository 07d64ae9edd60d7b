// Stand-in for NoteBlockAPI's Song, which here also plays itself: a daemon thread steps through the
// ticks at the song's tempo, plays each note to the listeners who are online and, after the last
// tick, fires SongEndEvent.
package com.xxmicloxx.NoteBlockAPI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;

public class Song {
	private static final String[] INSTRUMENTS = { "harp", "bass", "basedrum", "snare", "hat", "guitar", "flute", "bell", "chime", "xylophone" };
	private final String title;
	private final short tempo;
	private final short length;
	private final Map<Integer, List<int[]>> notes;
	private final List<String> players = new ArrayList<>();
	private volatile boolean playing;

	Song(String title, short tempo, short length, Map<Integer, List<int[]>> notes) {
		this.title = title;
		this.tempo = tempo;
		this.length = length;
		this.notes = notes;
	}

	public Song(Song song) {
		this(song.title, song.tempo, song.length, song.notes);
	}

	public String getTitle() {
		return title;
	}

	public void addPlayer(Player player) {
		players.add(player.getName());
	}

	public void removePlayer(Player player) {
		players.remove(player.getName());
	}

	public List<String> getPlayerList() {
		return players;
	}

	public void setPlaying(boolean playing) {
		if (playing && !this.playing) {
			Thread thread = new Thread(this::play);
			thread.setDaemon(true);
			thread.start();
		}
		this.playing = playing;
	}

	private void play() {
		Server server = Bukkit.getServer();
		for (int tick = 0; tick <= length; tick++) {
			try {
				Thread.sleep(100000 / tempo);
			} catch (InterruptedException e) {
				return;
			}
			// A song stops when it is stopped, or when a new server has replaced the one it began on
			synchronized (server.getPluginManager()) {
				if (!playing || Bukkit.getServer() != server) {
					return;
				}
				for (int[] note : notes.getOrDefault(tick, Collections.<int[]>emptyList())) {
					for (String name : players) {
						Player player = server.getPlayer(name);
						if (player != null && note[0] < INSTRUMENTS.length) {
							player.playSound(player.getLocation(), "block.note_block." + INSTRUMENTS[note[0]], 1, (float) Math.pow(2, (note[1] - 45) / 12.0));
						}
					}
				}
			}
		}
		playing = false;
		server.getPluginManager().callEvent(new SongEndEvent(this));
	}
}
