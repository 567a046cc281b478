package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import GameEngine.MainMIDlet;

/**
 * Starts the MIDlet in MicroEmulator's headless host, as a user's phone would, and lets a test
 * drive the game tick by tick with key masks.
 */
final class Host {
	static OrientationCanvas canvas;

	private static Graphics screen;

	/**
	 * Starts MainMIDlet and waits until its canvas is current and the loop has built the first
	 * state.
	 */
	static OrientationCanvas start() throws Exception {
		org.microemu.app.Headless.main(new String[] {"--resizableDevice", "256", "320",
				"--appclassloader", "system", "GameEngine.MainMIDlet"});
		for (int i = 0; i < 200 && !(MainMIDlet.display != null
				&& MainMIDlet.display.getCurrent() instanceof OrientationCanvas && get(GameState.class, "state") != null); i++) {
			Thread.sleep(50);
		}
		canvas = (OrientationCanvas) MainMIDlet.display.getCurrent();
		return canvas;
	}

	/**
	 * Starts the MIDlet, then stops its loop so that the test runs each tick itself.
	 */
	static void startStopped() throws Exception {
		start();
		canvas.release();
		Thread.sleep(200);
		screen = Image.createImage(256, 320).getGraphics();
	}

	/**
	 * One tick with the keys of the mask pressed this tick: update, then draw.
	 */
	static void tick(int keys) {
		Input.press(keys);
		Input.tick();
		GameState.updateState();
		Input.release(keys);
		GameState.renderState(screen);
	}

	static void ticks(int n) {
		for (int i = 0; i < n; i++) tick(0);
	}

	/**
	 * Answers the sound question and runs the loading steps up to the title.
	 */
	static void toTitle() throws Exception {
		ticks(4);
		tick(0x20000);
		long end = System.currentTimeMillis() + 10000;
		while (!(get(GameState.class, "state") instanceof TitleScene && ((Byte) get(state(), "state")).byteValue() == 8)
				&& System.currentTimeMillis() < end) {
			tick(0);
			Thread.sleep(20);
		}
	}

	/**
	 * From the title: play, story, a new game on normal difficulty, then the round screen's
	 * confirm; runs the loading steps until the stage is in play (GameFlow state 2).
	 */
	static void toStage() throws Exception {
		toTitle();
		tick(Input.fireKey);
		settle();
		tick(Input.fireKey);
		settle();
		tick(Input.fireKey);
		settle();
		if (get(state(), "menuState").equals(new Byte((byte) 10))) {
			tick(Input.upKey);
			tick(Input.fireKey);
			settle();
			tick(Input.upKey);
			tick(Input.fireKey);
			settle();
		}
		tick(Input.fireKey);
		tick(Input.fireKey);
		for (int i = 0; i < 200 && !get(state(), "menuState").equals(new Byte((byte) 2)); i++) tick(0);
	}

	static void settle() {
		for (int i = 0; i < 100 && !GameState.settled; i++) tick(0);
	}

	static GameState state() {
		return (GameState) get(GameState.class, "state");
	}

	/**
	 * A field of an object, or a static field of a class.
	 */
	static Object get(Object owner, String name) {
		try {
			Class c = (owner instanceof Class) ? (Class) owner : owner.getClass();
			while (true) {
				try {
					Field f = c.getDeclaredField(name);
					f.setAccessible(true);
					return f.get(owner instanceof Class ? null : owner);
				} catch (NoSuchFieldException e) {
					c = c.getSuperclass();
					if (c == null) throw e;
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
