/*
 * Runs the title scene with the game loop stopped, from one start shared by all three cases: menu
 * input waits until the rows settle, the music level and godMode come back from the record store,
 * and help text wraps within its width.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
	@BeforeClass
	public static void start() throws Exception {
		Host.startStopped();
		Host.toTitle();
	}

	private static int titleState() {
		return ((Byte) Host.get(Host.state(), "state")).intValue();
	}

	@Test
	public void menuRowsSlideInBeforeTheyTakeInput() {
		Host.tick(Input.fireKey);
		assertEquals(0, titleState());
		// After the second confirm the rows are still moving in, so settled is false and the state
		// stays 0 until the loop below has run.
		Host.tick(Input.fireKey);
		assertFalse(GameState.settled);
		assertEquals(0, titleState());

		for (int i = 0; i < 100 && !GameState.settled; i++) Host.tick(0);
		assertTrue(GameState.settled);
		Host.tick(Input.downKey);
		Host.tick(Input.fireKey);
		assertEquals(3, titleState());
	}

	@Test
	public void settingsRoundTripThroughTheRecordStore() {
		GameState.audio.setMusic(1);
		Player.godMode = true;
		GameState.saveSettings();

		// Both values change after saving, so only loadSettings can bring back 1 and true.
		GameState.audio.setMusic(3);
		Player.godMode = false;
		GameState.loadSettings();
		assertEquals(1, GameState.audio.musicLevel);
		assertTrue(Player.godMode);
	}

	@Test
	public void helpTextWrapsAtTheWidthAsked() {
		Host.state().resetHelp();
		String[] lines = GameState.wrappedLines;
		assertTrue(lines.length > 2);
		for (int i = 0; i < lines.length; i++) {
			assertTrue(lines[i], GameState.fonts[1].width(Draw.firstLine(lines[i])) <= 216);
		}
		assertEquals("Controls", GameState.helpTitle);

		// Text without spaces breaks between characters; '|' ends a line.
		String text = "一二三四五六七八九十一二三四五六七八九十";
		String[] cjk = Draw.wrapText("<H>" + text + "|短", 60, GameState.fonts[1]);
		StringBuffer all = new StringBuffer();
		for (int i = 0; i < cjk.length; i++) {
			assertTrue(GameState.fonts[1].width(Draw.firstLine(cjk[i])) <= 60);
			all.append(Draw.firstLine(cjk[i]));
		}
		assertTrue(cjk.length > 2);
		// The '|' puts 短 on a line of its own, and the joined first lines equal the input without
		// "<H>" and '|', so the breaks neither lose nor double a character.
		assertEquals("短", cjk[cjk.length - 1]);
		assertEquals(text + "短", all.toString());
	}
}
