// Stand-in for NoteBlockAPI's NBSDecoder: reads a song in the classic .nbs layout.
package com.xxmicloxx.NoteBlockAPI;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NBSDecoder {
	public static Song parse(File file) {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			short length = readShort(in);
			if (length == 0) {
				throw new IOException("the newer .nbs layout is not read");
			}
			readShort(in);
			String title = readString(in);
			readString(in);
			readString(in);
			readString(in);
			short tempo = readShort(in);
			in.readFully(new byte[3 + 5 * 4]);
			readString(in);
			// Each tick that holds notes, with its notes as {instrument, key}
			Map<Integer, List<int[]>> notes = new HashMap<>();
			int tick = -1;
			for (short jump; (jump = readShort(in)) != 0;) {
				tick += jump;
				List<int[]> chord = new ArrayList<>();
				notes.put(tick, chord);
				// The layer jumps serve only as an end marker, so notes of all layers fall into
				// one chord per tick, where NoteBlockAPI keeps them in separate layers.
				while (readShort(in) != 0) {
					chord.add(new int[] { in.readUnsignedByte(), in.readUnsignedByte() });
				}
			}
			return new Song(title, tempo, length, notes);
		} catch (IOException e) {
			System.out.println("NBSDecoder cannot read " + file + ": " + e);
			return null;
		}
	}

	private static short readShort(DataInputStream in) throws IOException {
		return Short.reverseBytes(in.readShort());
	}

	private static String readString(DataInputStream in) throws IOException {
		byte[] text = new byte[Integer.reverseBytes(in.readInt())];
		in.readFully(text);
		return new String(text, StandardCharsets.UTF_8);
	}
}
