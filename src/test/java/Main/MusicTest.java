/*
 * Drives the McMusic plug-in end to end through the stub server, which runs in a temporary folder
 * with named online players. Each test captures System.out, sends console lines such as "Alice
 * /mcm play 1" and checks the printed chat and sound lines by substring match. Those lines appear
 * behind the player's name in brackets. Songs play on background threads, so checks of sounds and
 * song endings poll with await instead of reading the output at once. The real System.out is put
 * back after every test.
 */
package Main;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MusicTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Kept so restore can put the real console back; otherwise System.out would stay bound to this
	 * test's buffer for every later test.
	 */
	private final PrintStream console = System.out;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private Server server;

	// With a prefix, the data folder first gets the sample tracks and a config.yml
	private void start(String prefix, String... players) throws Exception {
		// Redirected before the server starts so the plug-in's enable messages are captured too;
		// autoflush makes each println visible at once to the polling in await.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		if (prefix != null) {
			new File(tracks()).mkdirs();
			for (File track : new File("stubs/tracks").listFiles()) {
				Files.copy(track.toPath(), new File(tracks(), track.getName()).toPath());
			}
			// config.yml sits one level above tracks, in the data folder plugins/McMusic. With a
			// null prefix nothing is copied or written, so the plug-in must create both itself, as
			// the first test checks.
			Files.write(new File(tracks(), "../config.yml").toPath(), ("prefix: " + prefix).getBytes());
		}
		server = new Server(folder.getRoot(), players);
		server.enable();
	}

	private String tracks() {
		return folder.getRoot() + "/plugins/McMusic/tracks";
	}

	/**
	 * Maps a 1-based track number to a title by the file name at that position in the folder
	 * listing, the order the plug-in numbers tracks in; e.g. number 2 reads list()[1]. Any name
	 * not starting with "little" counts as Morning Bell.
	 */
	private String title(int number) {
		return new File(tracks()).list()[number - 1].startsWith("little") ? "Little Drum" : "Morning Bell";
	}

	private String output() throws Exception {
		return out.toString("UTF-8");
	}

	private String run(String... lines) throws Exception {
		// Returns only what was printed from this call on: the captured length before the commands
		// marks the start, e.g. 120 characters already captured gives substring(120).
		int from = output().length();
		for (String line : lines) {
			server.command(line);
		}
		return output().substring(from);
	}

	private static void has(String output, String... texts) {
		for (String text : texts) {
			assertThat(output, containsString(text));
		}
	}

	private int await(String text, int from) throws Exception {
		// Polls at most 50 times at 100 ms, about five seconds, for text at or after from. If it
		// never shows up, the has call fails with the whole output in its message. The returned
		// index lets a later await search only past it.
		for (int i = 0; i < 50 && output().indexOf(text, from) < 0; i++) {
			Thread.sleep(100);
		}
		has(output().substring(from), text);
		return output().indexOf(text, from);
	}

	@After
	public void restore() {
		System.setOut(console);
	}

	@Test
	public void enableWritesConfigAndTracksFolderThenDisables() throws Exception {
		start(null, "Alice");
		server.disable();
		// With no config.yml in place, enabling writes the default one, whose content must be
		// exactly this line.
		assertEquals("prefix: true\n", new String(Files.readAllBytes(new File(tracks(), "../config.yml").toPath())));
		has(output(), "[McMusic] Plugin by Notesmith!", "Tracks folder didn't exist. It will be created....", "[McMusic]Plugin deactivated!");
	}

	@Test
	public void listsTracksNumberedInFolderOrder() throws Exception {
		start("true", "Alice");
		String[] files = new File(tracks()).list();
		has(output(), "McMusic found track: " + files[0] + "\nMcMusic found track: " + files[1] + "\n");
		has(run("Alice /mcm play"), "[Alice] Those tracks are availabe for playing:\n[Alice] §c1.   §b" + title(1) + "\n[Alice] §c2.   §b" + title(2) + "\n");
	}

	@Test
	public void playsSwitchesAndRejectsUnknownNumbers() throws Exception {
		start("true", "Alice");
		has(run("Alice /mcm play 2"), "[Alice] §aYou're now playing  " + title(2) + " !");
		await("[Alice] sound block.note_block.", 0);
		has(run("Alice /mcm play 1"), "[Alice] §4You already listened to a song! You will be switched in a few seconds.\n[Alice] §aYou're now playing  " + title(1));
		await("Song ended and no one is listening to it anymore.", 0);
		// With two tracks both 0 and 3 are out of range. Splitting on the message gives one piece
		// more than it occurs, and each printed line ends in a newline so the last piece is never
		// empty: two messages give length 3.
		assertEquals(2, run("Alice /mcm play 0", "Alice /mcm play 3").split("§4This tracknumber doesn't exist!").length - 1);
		has(run("Alice /mcm play x"), "[Alice] §4Something went wrong! Please check spelling\n[Alice] §cError:  For input string: \"x\"");
	}

	@Test
	public void playsForAnotherOrAllOnlyWithPermission() throws Exception {
		// "Alice=mcmusic" gives Alice the permission mcmusic; Bob has none, so his attempt to play
		// for Alice is refused.
		start("true", "Alice=mcmusic", "Bob");
		has(run("Alice /mcm play 1 Bob"), "[Bob] §aYou're now playing  " + title(1));
		await("[Bob] sound block.note_block.", 0);
		has(run("Alice /mcm play 2 all"), "[Alice] §4You've made all players listening to your track!", "[Alice] §aYou're now playing  " + title(2), "[Bob] §aYou're now playing  " + title(2));
		has(run("Alice /mcm play 1 Carl"), "[Alice] §4Carl§b is not a Player!!!!");
		has(run("Bob /mcm play 1 Alice"), "[Bob] §4You don't have the permission to do that!");
	}

	@Test
	public void stopEndsListening() throws Exception {
		start("true", "Alice");
		run("Alice /mcm play 1");
		await("[Alice] sound", 0);
		has(run("Alice /mcm stop"), "[Alice] §bYou have been removed from the Stream!");
		// Marks the output after stop, so any sound for Alice printed later would show she still
		// hears the track.
		int stopped = output().length();
		await("Song ended and no one is listening", stopped);
		assertFalse(output().substring(stopped).contains("[Alice] sound"));
	}

	@Test
	public void helpAndHintUnderPrefix() throws Exception {
		start("true", "Alice");
		assertEquals("[Alice] /play [help|stop|NUMBER [NAME|all]]\n", run("Alice /play"));
		has(run("Alice /mcm"), "[Alice] §bType /mcm help for all commands!\n");
		// Calls the plug-in directly with a sender that is not a Player and no arguments; false
		// means the command was not handled.
		assertFalse(new Music().onCommand(new CommandSender() {}, new Command("mcm"), "mcm", new String[0]));
		has(run("Alice /mcm help"), "§aby Notesmith\n[Alice] ---", "§b- Lists all available tracks\n[Alice] §c/mcm play [NUMBER] §b- Plays the chosen number\n[Alice] §c/mcm stop §b-");
	}

	@Test
	public void prefixFalseRunsThePlayCommand() throws Exception {
		start("false", "Alice=mcmusic", "Bob");
		assertEquals("[Alice] /mcm [help|stop|play [NUMBER [NAME|all]]]\n", run("Alice /mcm play"));
		has(run("Alice /play"), "[Alice] §c2.   §b" + title(2) + "\n");
		has(run("Alice /play 1"), "[Alice] §aYou're now playing  " + title(1));
		has(run("Alice /play 2 Bob"), "[Bob] §aYou're now playing  " + title(2));
		has(run("Alice /play stop"), "[Alice] §bYou have been removed from the Stream!");
		has(run("Alice /play help"), "[Alice] §c/play [NUMBER] §b- Plays the chosen number\n[Alice] §c/play stop");
	}

	@Test
	public void endedTrackRepeatsForEveryOnlineListener() throws Exception {
		start("true", "Bob", "Alice=mcmusic");
		run("Alice /mcm play 1 all");
		int repeated = await("[Alice] §bThe track has just ended. It will be repeated....", 0);
		has(output(), "[Bob] §bThe track has just ended. It will be repeated....");
		await("[Alice] sound", repeated);
		await("[Bob] sound", repeated);
		run("Bob quit");
		// The inner await finds the notice that a listener went offline after Bob quit; the outer
		// one then needs Alice's repeat message after it, so the loop goes on for her alone.
		await("[Alice] §bThe track has just ended", await("Song ended but Player is OFFLINE!", 0));
		run("Alice /mcm stop");
		await("Song ended and no one is listening to it anymore. It will be stopped!", 0);
	}
}
