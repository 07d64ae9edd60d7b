// Stand-in for NoteBlockAPI's SongEndEvent: fired when a song has played its last tick.
package com.xxmicloxx.NoteBlockAPI;

import org.bukkit.event.Event;

public class SongEndEvent extends Event {
	private final Song song;

	public SongEndEvent(Song song) {
		this.song = song;
	}

	public Song getSong() {
		return song;
	}
}
