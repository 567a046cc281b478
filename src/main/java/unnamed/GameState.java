package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base class for the game states. Holds the current state and the shared
 * menu, help, options and soft key helpers.
 */
public abstract class GameState implements UiConstants {
	/**
	 * Instance of the current GameState subclass.
	 */
	private static GameState state = null;

	/**
	 * Game canvas.
	 */
	private static OrientationCanvas canvas;

	/**
	 * Music and sound controller.
	 */
	public static Audio audio = null;

	/**
	 * When set, the state's alternate update and render are used.
	 */
	public static boolean transitioning = false;

	/**
	 * Stores which state is active.
	 */
	private static int stateType = -1;

	/**
	 * Whether the sound option is shown on the options screen.
	 */
	private static boolean soundOptionShown;

	/**
	 * Stores all the words the program can display.
	 */
	private static String[] words;

	/**
	 * Soft key ids.
	 */
	private static byte leftSoftKey = -1, rightSoftKey = -1;

	/**
	 * Soft key graphics.
	 */
	private static Image softKeyImage = null;

	/**
	 * Offset to animate keys.
	 */
	private static int keyShiftX = 0, keyShiftY = 0;

	public byte[][] resumeOptions = {{42}, {-42}};

	/**
	 * Fonts, one for each palette.
	 */
	public static BitmapFont[] fonts = new BitmapFont[2];

	/**
	 * Font color palettes.
	 */
	public final static int[][] palette = {{0xbfb869, 0x43000d, 0xfff58b},
										   {0xbfbfbf, 0x000000, 0xffffff}};

	/**
	 * Arrow sprites.
	 */
	private static Animator[] arrowSprites = new Animator[4];

	private final static byte[] arrowFrames = {0, 2, 7, 9},
								 pressFrames = {1, 3, 8, 10};

	/**
	 * Cursor images.
	 */
	private static Animator cursorSprite;

	//--Menu state information--//

	/**
	 * Word tokens of the menu options and their alternates.
	 */
	private byte[] optionIds, altOptionIds;

	/**
	 * Id of the title.
	 */
	private int headerId;

	/**
	 * Which option is currently selected.
	 */
	private int selected;

	/**
	 * Menu option lists: word tokens and their alternates.
	 */
	private final static byte[][] menuOptions = {{10}, {-10}};

	public final static byte[][] storyOptions = menuOptions,
								 yesNoOptions = {{18, 19}, {-18, -19}};

	/**
	 * Positions of the options in the menu.
	 */
	private static int[] itemOffsets = new int[20];

	/**
	 * Whether the menu rows have finished sliding into place.
	 */
	public static boolean settled = false;

	/**
	 * Number of things to choose from.
	 */
	private static int itemCount;

	/**
	 * Vertical start position.
	 */
	private static int topY;

	/**
	 * Base Y offset for rows.
	 */
	private static int rowOriginY;

	//--Help state information--//

	/**
	 * Help entries.
	 */
	public static String[] helpLines;
	public static String[] wrappedLines = null;

	/**
	 * Index into the help text.
	 */
	public int helpIndex = 0;

	/**
	 * Title for the current help page.
	 */
	public static String helpTitle;

	/**
	 * Number of rows on the options menu.
	 */
	private int optionCount;

	/**
	 * Switches to the state of the given type.
	 */
	public static void setState(int state_type) {
		// Asking for the current type again does nothing; the state is not rebuilt.
		if (stateType != state_type) {
			if (state != null) {
				// The outgoing state gets unload() and its reference is dropped before the next
				// state is built, so its memory can be collected first.
				state.unload();
				state = null;
				System.gc();
			}

			// Update the state selector.
			stateType = state_type;

			// Types 0, 3, 6 and 8 pass their type to TitleScene; 4, 5 and 7 pass it to GameFlow; 1
			// and 2 use the no-argument constructors.
			switch (stateType) {
				case 0:
				case 6:
				case 3:
				case 8:
					state = new TitleScene(stateType);
					break;

				case 1:
					state = new TitleScene();
					break;

				case 2:
					state = new GameFlow();
					break;

				case 4:
				case 5:
				case 7:
					state = new GameFlow(stateType);
					break;
			}

			// load runs after stateType is updated, so it sees the new type.
			state.load();
		}
	}

	/**
	 * Abstract method to update the gamestate.
	 */
	public abstract void update();

	/**
	 * Draws the state.
	 */
	public abstract void render(Graphics g);

	/**
	 * Called when the state is left.
	 */
	public abstract void unload();

	/**
	 * Called when loading to set up game objects.
	 */
	public abstract void load();

	/**
	 * Called when pausing.
	 */
	public abstract void pause();

	/**
	 * Called when resuming.
	 */
	public abstract void resume();

	/**
	 * Polled while transitioning; returns true when it has finished.
	 */
	public abstract boolean isDone();

	/**
	 * Draws the state while transitioning.
	 */
	public abstract void renderTransition(Graphics g);

	/**
	 * Sets up the canvas, sets the initial state, etc.
	 */
	public static void attach(OrientationCanvas c) {
		canvas = c;
		soundOptionShown = false;
		// stateType starts at -1, so this first call always builds a state.
		setState(0);
	}

	/**
	 * Updates the audio and state.
	 */
	public static void updateState() {
		if (audio != null) audio.update();
		if (state != null) {
			// While transitioning, update is skipped and isDone is polled each tick; the flag
			// clears itself once isDone returns true.
			if (transitioning) {
				audio.setMuted(true);
				transitioning = !state.isDone();
			} else {
				state.update();
			}
		}
	}

	/**
	 * Draws the current state.
	 */
	public static void renderState(Graphics g) {
		if (state != null) {
			if (transitioning) {
				state.renderTransition(g);
			} else {
				state.render(g);
			}
		}
	}

	public static void pauseState() {
		if (state != null && !transitioning) {
			state.pause();
			if (audio != null) audio.setMuted(true);
		}
	}

	/**
	 * Acts only while transitioning is set, and clears the flag before calling resume.
	 */
	public static void resumeState() {
		if (state != null && transitioning) {
			transitioning = false;
			state.resume();
		}
	}

	/**
	 * Exits the state and game.
	 */
	public static void shutdown() {
		if (state != null) {
			state.unload();
			state = null;
		}

		canvas.exit();
	}

	/**
	 * Sets up the soft keys for the current state.
	 */
	public static void setSoftKeys(int left, int right) {
		// Ids are stored as bytes; -1 hides that key when drawing.
		leftSoftKey = (byte)left;
		rightSoftKey = (byte)right;
	}

	/**
	 * Draws the soft keys, sliding them into place.
	 */
	public static void drawSoftKeys(Graphics g) {
		// setOptions and setOptionCount start these at 256 and 320, the screen size, so the keys
		// begin outside the 256 by 320 area and are drawn in over later calls.
		keyShiftX = Draw.approach(keyShiftX, 0, 2, 3);
		keyShiftY = Draw.approach(keyShiftY, 0, 2, 3);

		if (leftSoftKey != -1)
			Draw.drawRegion(g, softKeyImage, 0, 0, 12, 12, 0,
							Draw.scale(-keyShiftX), Draw.scale(320 + keyShiftY), Graphics.LEFT | Graphics.BOTTOM);
		if (rightSoftKey != -1)
			Draw.drawRegion(g, softKeyImage, 12, 0, 12, 12, 0,
							Draw.scale(256 + keyShiftX), Draw.scale(320 + keyShiftY), Graphics.RIGHT | Graphics.BOTTOM);
	}

	/**
	 * Draws the center key image.
	 */
	public static void drawCenterKey(Graphics g) {
		// The strip holds three 12 pixel cells: left key at x 0, right at 12, centre at 24.
		Draw.drawRegion(g, softKeyImage, 24, 0, 12, 12, 0,
						Draw.scale(256), Draw.scale(320), Graphics.RIGHT | Graphics.BOTTOM);
	}

	/**
	 * Loads resources and makes them available.
	 */
	public static void loadResources() {
		// The image is loaded once; if loading fails it stays null and is retried on the next
		// call.
		if (softKeyImage == null) {
			try {
				softKeyImage = Image.createImage("/soft_key.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		words = Draw.loadLines("/allWords");

		loadArrows();
		helpLines = Draw.loadLines("/help");
		System.out.println("helpStrings.length():" + helpLines.length);
		for (int i = 0; i < helpLines.length; i++) {
			try {
				System.out.println("helpStrings " + i + ":" + helpLines[i]);
			} catch (Exception e) {
				System.out.println("null");
			}
		}

		try {
			// Slot 0 is replaced by its own recolor first, so fonts[1] is derived from the already
			// recolored font.
			fonts[0] = new BitmapFont("/hod_font.bmf");

			for (int i = 0; i < fonts.length; i++) {
				fonts[i] = fonts[0].recolor(new ColorMap(palette[i]));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static boolean isBusy() {
		return false;
	}

	/**
	 * Draws the cursor.
	 */
	public static void drawCursor(Graphics g, int x, int y) {
		// The cursor sits 13 pixels left of x and 1 pixel below y.
		cursorSprite.draw(g, x - 3 - 10, y + 1);
	}

	/**
	 * Clears the screen.
	 */
	public static void clearScreen(Graphics g) {
		g.setColor(0x000000);
		Draw.fillRect(g, 0, 0, 256, 320);
	}

	public static void drawLabel(Graphics g, int wordToken, int x, int y) {
		drawLabelText(g, wordToken, x, y);
	}

	/**
	 * Draws a word using a token to determine which word to use.
	 */
	public static void drawLabelText(Graphics g, int wordToken, int x, int y) {
		String text = "";

		// The sign picks colour and font; the magnitude picks text: a word index first, then 200
		// to 209 a digit (203 gives "3"), 300 to 325 a letter (302 gives "C"), 400 a dash,
		// anything else empty.
		if (wordToken != 0 && Math.abs(wordToken) < words.length) {
			text = words[Math.abs(wordToken)];
		} else if (Math.abs(wordToken) >= 200 && Math.abs(wordToken) < 210) {
			text = Math.abs(wordToken) - 200 + "";
		} else if (Math.abs(wordToken) >= 300 && Math.abs(wordToken) < 326) {
			text = (char)(Math.abs(wordToken) - 300 + 'A') + "";
		} else if (Math.abs(wordToken) == 400) {
			text = "-";
		}

		// Positive tokens use fonts[0] and the bright colour, zero and negative ones fonts[1] and
		// the dim one; token 2 has its own pair.
		int col = (wordToken > 0)? 0xfffe8b : 0x877c7c;

		if (Math.abs(wordToken) == 2) {
			col = (wordToken > 0)? 0x7ccbba : 0x6d887d;
		}

		Draw.drawText(g, text, x, y - defaultSize, Graphics.TOP | Graphics.HCENTER, col, (wordToken > 0)? fonts[0] : fonts[1]);
	}

	/**
	 * Loads animated arrow sprites.
	 */
	public static void loadArrows() {
		AnimatedSprite arrows = new AnimatedSprite("/menu_arrow");

		for (int i = 0; i < 4; i++) {
			arrowSprites[i] = arrows.newAnimator(arrowFrames[i], true, 0);
		}

		arrows.newAnimator(4, true, 0);
		cursorSprite = arrows.newAnimator(9, false, 0);
	}

	/**
	 * Draws an animating arrow.
	 */
	public static void drawArrow(Graphics g, byte arrImage, int x, int y) {
		// Indices 4 and above are ignored; playArrow has no such check, so only 0 to 3 are valid
		// there.
		if (arrImage >= 4) return;

		arrowSprites[arrImage].draw(g, x, y);

		// A finished animation returns to its arrowFrames frame and pauses until playArrow starts
		// it again.
		if (arrowSprites[arrImage].finished) {
			arrowSprites[arrImage].setAnimation(arrowFrames[arrImage]);
			arrowSprites[arrImage].looping = true;
		}
	}

	/**
	 * Starts an arrow's animation.
	 */
	public static void playArrow(byte arrImage) {
		arrowSprites[arrImage].setAnimation(pressFrames[arrImage]);
		arrowSprites[arrImage].looping = false;
	}

	/**
	 * Configures a menu for input.
	 */
	public final void setOptions(int newHeader, byte[][] options) {
		headerId = newHeader;
		optionIds = options[0];
		altOptionIds = options[1];
		selected = 0;
		setSoftKeys(0, 1);

		for (int i = 0; i < optionIds.length; i++) {
			// Rows alternate between starting off the left (-128) and off the right (384) and
			// slide to 128, the centre of the 256 wide screen. itemOffsets holds 20 rows at most.
			itemOffsets[i] = (i % 2 == 0)? -128 : 384;
		}

		keyShiftX = 256;
		keyShiftY = 320;

		settled = false;
		itemCount = optionIds.length;
		layoutRows();
	}

	/**
	 * Configures a menu and initializes it to a selected option.
	 */
	public final void setOptionsAt(int newHeader, byte[][] options, int initialOption) {
		setOptions(newHeader, options);
		selected = initialOption;
		// Wraps the start index into range: -1 with 4 items gives 3.
		selected += itemCount;
		selected %= itemCount;
	}

	/**
	 * Sets up a menu with a specific number of options.
	 */
	public final void setOptionCount(int newHeader, int optionCount) {
		headerId = newHeader;
		optionIds = null;
		itemCount = optionCount;
		selected = 0;

		for (int i = 0; i < itemCount; i++) {
			itemOffsets[i] = (i % 2 == 0)? -128 : 384;
		}

		settled = false;
		keyShiftX = 256;
		keyShiftY = 320;
		layoutRows();
	}

	private void layoutRows() {
		int effectiveRows = itemCount;
		// A header counts as three rows: its own and a gap before the options, which start two
		// rows below it.
		if (headerId > 0) effectiveRows += 3;

		// Example: 3 options with a header make 6 rows, an even count, so topY is (288 - 5 *
		// titleSize) / 2.
		int centerOffset = 320;

		if (effectiveRows % 2 == 1) {
			centerOffset -= 8;
		} else {
			centerOffset -= 32;
		}

		rowOriginY = topY = (centerOffset - ((effectiveRows - 1) * titleSize)) >> 1;

		// The top never goes above half a title row.
		if (topY < titleSize >> 1) {
			topY = (titleSize >> 1);
		}

		rowOriginY = topY;

		if (headerId > 0) {
			rowOriginY += 2 * titleSize;
		}
	}

	public static int rowY(int index) {
		return rowOriginY + index * titleSize;
	}

	public static int itemOffset(int index) {
		// Out-of-range rows report 128, the settled centre.
		if (index < 0 || index >= itemOffsets.length) return 128;
		return itemOffsets[index];
	}

	/**
	 * Returns the selected value after selection.
	 */
	public final int pollSelection() {
		// Input is ignored while rows slide; even the call that finds every row at 128 returns -1,
		// so selection starts on the next call.
		if (!settled) {
			settled = true;

			for (int i = 0; i < itemCount; i++) {
				itemOffsets[i] = Draw.approach(itemOffsets[i], 128, 2, 3);

				if (itemOffsets[i] != 128) {
					settled = false;
				}
			}

			return -1;
		} else {
			// Menus built by setOptionCount have no ids and never return a selection here.
			if (optionIds == null) return -1;

			if (Input.isPressed(Input.upKey)) {
				selected--;
			} else if (Input.isPressed(Input.downKey)) {
				selected++;
			}

			selected += optionIds.length;
			selected %= optionIds.length;

			// Return if done.
			if (Input.isPressed(Input.fireKey | 0x20000)) {
				return selected;
			} else if (Input.isPressed(262144)) {
				return 1000;
			}
		}

		return -1;
	}

	/**
	 * Draws the menu rows at the given vertical offset.
	 */
	public final void drawRows(Graphics g, int yOffset) {
		if (headerId > 0) {
			drawLabel(g, headerId, 128, topY + yOffset);
		}

		if (optionIds == null) return;

		for (int i = 0; i < optionIds.length; i++) {
			if (selected == i && settled) {
				drawLabel(g, optionIds[i], itemOffsets[i], i * titleSize + rowOriginY + yOffset);

				if (itemCount > 1) {
					// Shift binds looser than minus, so this is (256 - width) / 2: a 60 pixel word
					// puts the cursor at 98.
					drawCursor(g, 256 - measureWord(optionIds[i], fonts[1]) >> 1, i * titleSize + rowOriginY + yOffset);
				}
			} else if (altOptionIds != null) {
				drawLabel(g, altOptionIds[i], itemOffsets[i], i * titleSize + rowOriginY + yOffset);
			} else {
				drawLabel(g, optionIds[i], itemOffsets[i], i * titleSize + rowOriginY + yOffset);
			}
		}
	}

	/**
	 * Draws the menu.
	 */
	public final void drawMenu(Graphics g) {
		drawRows(g, 0);
	}

	/**
	 * Loads information from the save file and applies it.
	 */
	public static void loadSettings() {
		byte[] data;
		// Record layout: byte 0 music level, byte 1 god mode (1 is on), byte 2 sound level. A
		// shorter record applies the fields before the gap and keeps the rest.
		if ((data = RecordStore2.readRecord((byte)0)) != null) {
			try {
				audio.setMusic(data[0]);
				Player.godMode = data[1] == 1;
				audio.setSound(data[2]);
			} catch (Exception e) {
				// Keep the current settings.
			}
		}
	}

	/**
	 * Saves the option settings.
	 */
	public static void saveSettings() {
		// Same layout as loadSettings reads; levels are cut to a byte.
		byte[] data = new byte[] {
			(byte)audio.musicLevel,
			(byte)((Player.godMode)? 1 : 0),
			(byte)audio.soundLevel
		};


		RecordStore2.writeRecord((byte)0, data);
	}

	/**
	 * Updates the help page.
	 */
	public final void updateHelp() {
		// Track which element we are displaying.
		int oldIndex = helpIndex;

		if (Input.isPressed(Input.leftKey)) {
			helpIndex--;
			playArrow((byte)2);
		} else if (Input.isPressed(Input.rightKey)) {
			helpIndex++;
			playArrow((byte)3);
		}

		if (Input.isPressed(Input.downKey)) {
			playArrow((byte)1);
		} else if (Input.isPressed(Input.upKey)) {
			playArrow((byte)0);
		}

		// Wraps both ways: -1 with 5 pages gives 4.
		helpIndex += helpLines.length;
		helpIndex %= helpLines.length;

		// Rewrap the text when the page changes.
		if (helpIndex != oldIndex) {
			Draw.reset();
			// 216 is the panel's inner width: the panel starts at x 10 and is 236 wide, text
			// starts at x 20.
			wrappedLines = Draw.wrapText(helpLines[helpIndex], 216, fonts[1]);
			helpTitle = Draw.firstLine(wrappedLines[0]);
		}
	}

	/**
	 * Resets the help page.
	 */
	public final void resetHelp() {
		helpIndex = 0;
		Draw.reset();
		wrappedLines = Draw.wrapText(helpLines[helpIndex], 216, fonts[1]);
		helpTitle = Draw.firstLine(wrappedLines[0]);
	}

	/**
	 * Draws a help page with its title.
	 */
	public final void drawHelpTitled(Graphics g) {
		clearScreen(g);
		drawLabel(g, 6, 128, titleSize >> 1);
		Draw.drawPanel(g, 10, 48, 236, 240, 0x000000, 0xffffff);

		Draw.drawText(g, helpTitle, 128, 45, Graphics.TOP | Graphics.HCENTER, 0xffc600, fonts[0]);
		drawArrow(g, (byte)2, 30, 45 + largeSize);
		drawArrow(g, (byte)3, 226, 45 + largeSize);

		g.setColor(0xffffff);
		Draw.drawLines(g, wrappedLines, 20, 45 + largeSize, 216,
						 220 - largeSize + 0, 1, fonts[1]);

		if (Draw.upVisible) {
			drawArrow(g, (byte)0, 118, 311);
		}

		if (Draw.downVisible) {
			drawArrow(g, (byte)1, 138, 300);
		}

		setSoftKeys(-1, 1);
	}

	/**
	 * Draws the about screen.
	 */
	public final void drawAbout(Graphics g) {
		clearScreen(g);
		drawLabel(g, 7, 128, titleSize >> 1);
		Draw.drawPanel(g, 10, 48, 236, 240, 0x000000, 0xffffff);

		g.setColor(0xffffff);
		Draw.drawLines(g, wrappedLines, 20, 45, 216,
						 220, fonts[1]);

		if (Draw.upVisible) {
			drawArrow(g, (byte)0, 118, 311);
		}

		if (Draw.downVisible) {
			drawArrow(g, (byte)1, 138, 300);
		}

		setSoftKeys(-1, 1);
	}

	/**
	 * Sets up the options menu.
	 */
	public final void prepareOptions() {
		// Music is always row 0; sound and god mode are added only when enabled, so row 1 is god
		// mode when sound is hidden.
		optionCount = 1;

		if (soundOptionShown)
			optionCount++;

		if (Player.unlimitedAmmo)
			optionCount++;

		setOptionCount(5, optionCount);
	}

	/**
	 * Handles input on the options menu.
	 */
	public final void handleOptions() {
		// setOptionCount leaves optionIds null, so this only slides the rows; the moves below are
		// the only selection changes.
		pollSelection();

		if (Input.isPressed(Input.upKey)) {
			selected--;
		} else if (Input.isPressed(Input.downKey)) {
			selected++;
		}

		selected += optionCount;
		selected %= optionCount;

		// With sound hidden, case 1 falls through to the god mode row.
		switch (selected) {
			case 0:
				audio.toggleMusic();
				break;

			case 1:
				if (soundOptionShown) {
					audio.toggleSound();
					break;
				}
			case 2:
				if (Player.unlimitedAmmo && Input.isPressed(Input.leftKey | Input.rightKey)) {
					Player.godMode = !Player.godMode;
				}
				break;
		}
	}

	/**
	 * Draws the options menu.
	 */
	public final void drawOptions(Graphics g) {
		for (int j = 0; j < optionCount; j ++) {
			int level;

			switch(j){

				case 0:
					level = audio.musicLevel;
					// The value label sits 50 pixels right of the row centre and is token 36 plus
					// the level; the name sits 50 pixels left.
					drawLabel(g, 35, itemOffset(j) - 50, rowY(j));
					drawLabel(g, 36 + level, itemOffset(j) + 50, rowY(j));
					break;

				case 1:
					if (soundOptionShown) {
						level = audio.soundLevel;
						drawLabel(g, 49 , itemOffset(j) - 50, rowY(j));
						drawLabel(g, (level != 0)? 50 : 36, itemOffset(j) + 50, rowY(j));
						break;
					}

				case 2:
					if (!Player.unlimitedAmmo) break;

					// God mode.
					drawLabel(g, 46, itemOffset(j) - 50, rowY(j));
					drawLabel(g, (Player.godMode)? 48 : 47, itemOffset(j) + 50, rowY(j));
					break;
			}

			if (selected == j && settled && optionCount > 1) {
				if (j == 0) {
					drawCursor(g, itemOffset(j) - 50 - (measureWord(35, fonts[1]) >> 1), rowY(j));
				} else if (j == 2 || !soundOptionShown) {
					drawCursor(g, itemOffset(j) - 50 - (measureWord(46, fonts[1]) >> 1), rowY(j));
				} else {
					if (j == 1)
						drawCursor(g, itemOffset(j) - 50 - (measureWord(49, fonts[1]) >> 1), rowY(j));
				}
			}

			if (settled) {
				// The arrows sit 41 pixels left and 44 pixels right of the value label's centre.
				drawArrow(g, (byte)2, itemOffset(selected) + 50 - 1 - 40, rowY(selected) - 0 + 0);
				drawArrow(g, (byte)3, itemOffset(selected) + 50 + 1 + 43, rowY(selected) - 0 + 0);
			}

			setSoftKeys(-1, 1);
		}
	}

	/**
	 * Pauses the audio if it is playing.
	 */
	public static void pauseAudio() {
		if (audio != null && audio.isPlaying()) {
			audio.setMuted(true);
		}
	}

	/**
	 * Measures a word.
	 */
	private static int measureWord(int token, BitmapFont font) {
		// An unknown token measures 0; a null font falls back to the system font.
		if (words == null || token == 0 || Math.abs(token) >= words.length) return 0;

		if (font != null) {
			return Draw.unscale(font.width(words[Math.abs(token)]));
		}

		return Draw.unscale(UiConstants.font.stringWidth(words[Math.abs(token)]));
	}
}
