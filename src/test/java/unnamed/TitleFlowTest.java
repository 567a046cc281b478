/*
 * Drives the title scene's main menu one tick at a time, reading the scene's private byte field
 * "state" by reflection to check which screen each key reaches: 3 for options, 4 for help, 5 for
 * about, 6 for quit and 13 after quit is confirmed. The tests share one running scene, so
 * NAME_ASCENDING fixes their order and each test returns to state 0, the state that choose
 * requires, before the next test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import GameEngine.MainMIDlet;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleFlowTest {
	@BeforeClass
	public static void start() throws Exception {
		Host.startStopped();
		Host.toTitle();
		// One fire press before any test, so that the first choose finds state 0.
		Host.tick(Input.fireKey);
	}

	/**
	 * The field is a Byte, so it is unboxed to int; comparing the boxed value with an int literal
	 * would always fail.
	 */
	private static int titleState() {
		return ((Byte) Host.get(Host.state(), "state")).intValue();
	}

	private static void settle() {
		// Capped at 100 frames so that a scene that never settles fails the next assertion instead
		// of hanging.
		for (int i = 0; i < 100 && !GameState.settled; i++) Host.tick(0);
	}

	/**
	 * Picks a row of the main menu.
	 */
	private static void choose(int row) {
		assertEquals(0, titleState());
		settle();
		for (int i = 0; i < row; i++) Host.tick(Input.downKey);
		Host.tick(Input.fireKey);
	}

	@Test
	public void menuReachesHelpAndAbout() {
		choose(2);
		assertEquals(4, titleState());
		Host.tick(Input.rightKey);
		assertEquals(1, Host.state().helpIndex);
		// This key value takes each sub-screen back to state 0, as the assertion after it checks.
		Host.tick(0x40000);
		assertEquals(0, titleState());

		choose(3);
		assertEquals(5, titleState());
		assertEquals(Draw.wrapText(Draw.loadLines("/about")[0], 216, GameState.fonts[1])[0], GameState.wrappedLines[0]);
		Host.tick(0x40000);
		assertEquals(0, titleState());
	}

	@Test
	public void optionsSavedOnLeavingAreReadAtTheNextStart() throws Exception {
		choose(1);
		assertEquals(3, titleState());
		settle();
		// Music is set to 2 so that one right press gives 3. Leaving the screen stores that level
		// as byte 0 of record 0.
		GameState.audio.setMusic(2);
		Host.tick(Input.rightKey);
		assertEquals(3, GameState.audio.musicLevel);
		Host.tick(0x40000);
		assertEquals(0, titleState());
		assertEquals(3, RecordStore2.readRecord((byte)0)[0]);

		// The next start: the sound question and the loading steps build a new audio object and
		// read the record back into it.
		Audio before = GameState.audio;
		GameState.setState(8);
		GameState.setState(0);
		Host.toTitle();
		// The audio object is a new one, so a level of 3 can only have come from the saved record.
		assertNotSame(before, GameState.audio);
		assertEquals(3, GameState.audio.musicLevel);
		Host.tick(Input.fireKey);
	}

	@Test
	public void quitEndsTheMidlet() {
		choose(4);
		assertEquals(6, titleState());
		settle();
		Host.tick(Input.upKey);
		// Up then fire picks the confirming choice, giving state 13. One more tick clears
		// GameState's static state and the MIDlet's gameScreen.
		Host.tick(Input.fireKey);
		assertEquals(13, titleState());
		Host.tick(0);
		assertNull(Host.get(GameState.class, "state"));
		MainMIDlet midlet = (MainMIDlet) Host.get(Host.canvas, "midlet");
		assertNull(Host.get(midlet, "gameScreen"));
	}
}
