/*
 * Runs the game's scenes and the menu and help screens they share. setScene keeps one current
 * scene: it calls onEnter on the outgoing scene as its teardown and onShow on the new one.
 * updateScene and renderScene pass each tick and frame to that scene, or to its paused variants.
 * loadAssets must fill the static fonts, word table, help text, arrow sprites and soft-key images
 * before anything is drawn. Scenes set up sliding rows with setItems or setCount, then call
 * handleInput each tick and drawItems or drawOptions each frame; these share the static offsets,
 * count and row positions.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Scene implements Constants {
    /**
     * Host passed to start; stop casts it to GameCanvas, so it must be one.
     */
    private static GameHost owner = null;
    /**
     * Starts at -1 so that the first setScene(0) is not skipped as a repeat.
     */
    private static int sceneId = -1;
    private static Scene current = null;
    /**
     * Soft-key actions set by setKeys; -1 hides the matching key image in drawKeys.
     */
    private static byte leftKeyAction = -1;
    private static byte rightKeyAction = -1;
    private static Image[] keyImages = null;
    /**
     * Slide-in distances of the soft-key images; setItems and setCount set both to 256 and
     * drawKeys eases them back to 0.
     */
    private static int keyOffsetX = 0;
    private static int keyOffsetY = 0;
    public byte[][] pattern = { new byte[]{(byte) '*'}, new byte[]{(byte) (-42)} };
    /**
     * Two recolored copies of one bitmap font: index 0 draws positive word ids, index 1 negative
     * ids and help text.
     */
    public static BitmapFont[] fonts = new BitmapFont[2];
    /**
     * One palette row per font slot, applied in loadAssets.
     */
    public static final int[][] fontColors = {
        { 0xBFB869, 0x43000D, 0xFFF58B },
        { 0xBFBFBF, 0, 0xFFFFFF }
    };
    /**
     * Arrow sprites for ids 0 to 3 as used by drawArrow and stopArrow; cursorArrow comes from the
     * same sheet.
     */
    private static Sprite[] arrows = new Sprite[4];
    private static Sprite cursorArrow;
    private static Image cursorImage;
    public static Image titleBackground = null;

    /**
     * Looping animation for each arrow id, paired with the one-shot animation at the same index of
     * arrowIdle.
     */
    private static final byte[] arrowFrames = new byte[]{0, 2, 7, 9};

    private static final byte[] arrowIdle = new byte[]{1, 3, 8, 10};

    /**
     * Indexed by the absolute value of a word id; index 0 is never drawn.
     */
    private static String[] words;

    /**
     * Word ids per row; when altItems is present, rows that are not highlighted draw its entry
     * instead.
     */
    private byte[] items;
    private byte[] altItems;
    /**
     * Word id drawn above the rows; 0 or less means no header and no space reserved for one.
     */
    private int header;
    private int selected;

    private static final byte[][] keyMapA = {
        { 10, 11, 9 },
        { -10, -11, -9 }
    };
    public static final byte[][] keyMap = keyMapA;
    public static final byte[][] keyMapB = {
        { 18, 19 },
        { -18, -19 }
    };

    /**
     * Horizontal center of each row, shared by all scenes; rows start off screen and slide to 128.
     * Sized for 20 rows.
     */
    private static int[] offsets = new int[20];
    /**
     * Turns true only once every row has reached 128; until then handleInput only advances the
     * slide and no row is highlighted.
     */
    public static boolean animating = false;
    private static int count;
    /**
     * startY is the header position and baseY the first item row; both are set by layout.
     */
    private static int startY;
    private static int baseY;
    public int cursor = 0;
    public static String[] helpStrings = null;
    public static String[] helpLines = null;
    public static String helpTitle;
    private static boolean showExtra = false;
    public static SoundPlayer player = null;
    public static boolean paused = false;
    private int optionCount;

    /**
     * Repeated ids are ignored. The outgoing scene gets onEnter and is released before the new one
     * is built, so the collector can reclaim it first. Ids 1 and 2 use the no-argument
     * constructors and the others pass the id on; the new scene then gets onShow.
     */
    public static void setScene(int id) {
        if (sceneId == id) {
            return;
        }
        if (current != null) {
            current.onEnter();
            current = null;
            System.gc();
        }
        sceneId = id;
        switch (sceneId) {
            case 1:
                current = new MenuScene();
                break;
            case 2:
                current = new GameScene();
                break;
            case 0:
            case 3:
            case 6:
            case 8:
                current = new MenuScene(sceneId);
                break;
            case 4:
            case 5:
            case 7:
                current = new GameScene(sceneId);
                break;
        }

        current.onShow();
    }

    /**
     * Stores the host, hides the extra option row and opens scene 0.
     */
    public static void start(GameHost host) {
        owner = host;
        showExtra = false;
        setScene(0);
    }

    /**
     * The player advances every tick, even with no scene. While paused, sound is stopped each tick
     * and the pause lasts until the scene's isDone returns true.
     */
    public static void updateScene() {
        if (player != null) {
            player.update();
        }
        if (current == null) {
            return;
        }
        if (paused) {
            player.stop(true);
            paused = !current.isDone();
            return;
        }
        current.update();
    }

    /**
     * Draws renderPaused instead of render while paused.
     */
    public static void renderScene(Graphics g) {
        if (current == null) {
            return;
        }
        if (paused) {
            current.renderPaused(g);
            return;
        }
        current.render(g);
    }

    /**
     * Does nothing with no scene or when already paused; otherwise it hides the current scene and
     * stops any sound.
     */
    public static void pause() {
        if ((current == null) || (paused)) {
            return;
        }
        current.onHide();
        if (player != null) {
            player.stop(true);
        }
    }

    /**
     * Acts only while paused: it clears the flag first, then calls onResume.
     */
    public static void resume() {
        if ((current == null) || (!paused)) {
            return;
        }
        paused = false;
        current.onResume();
    }

    /**
     * Tears down the current scene through onEnter, as setScene does, before asking the host to
     * quit.
     */
    public static void stop() {
        if (current != null) {
            current.onEnter();
            current = null;
        }
        ((GameCanvas) owner).quit();
    }

    /**
     * Both values are narrowed to byte; -1 hides that key.
     */
    public static void setKeys(int left, int right) {
        leftKeyAction = (byte) left;
        rightKeyAction = (byte) right;
    }

    /**
     * Eases both offsets toward 0 on each call before drawing. After a reset to 256, the left
     * image slides in from the left edge and the right image from the right edge, both rising from
     * below.
     */
    public static void drawKeys(Graphics g) {
        keyOffsetX = Draw.approach(keyOffsetX, 0, 2, 3);
        keyOffsetY = Draw.approach(keyOffsetY, 0, 2, 3);

        if (leftKeyAction != -1) {
            Draw.drawImage(g, keyImages[0], -keyOffsetX, 256 + keyOffsetY, 36);
        }
        if (rightKeyAction != -1) {
            Draw.drawImage(g, keyImages[1], 256 + keyOffsetX, 256 + keyOffsetY, 40);
        }
    }

    /**
     * Key images load only once, but the word table, arrows and help text are reloaded on every
     * call. A failed image load is printed and leaves its slot null.
     */
    public static void loadAssets() {
        loadCursor();

        if (keyImages == null) {
            keyImages = new Image[2];
            try {
                keyImages[0] = Image.createImage("/ui/left_key.png");
                keyImages[1] = Image.createImage("/ui/right_key.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        words = Draw.loadStrings("/allWords");

        loadMenuArrows();

        helpStrings = Draw.loadStrings("/help");

        // Prints the count and each help entry to standard output; an exception while printing one
        // entry prints null instead.
        System.out.println(
            new StringBuffer("helpStrings.length():").append(helpStrings.length).toString());
        for (int i = 0; i < helpStrings.length; i++) {
            try {
                System.out.println(
                    new StringBuffer("helpStrings ")
                        .append(i)
                        .append(":")
                        .append(helpStrings[i])
                        .toString());
            } catch (Exception e) {
                System.out.println("null");
            }
        }

        try {
            // Slot 0 is replaced by its recolored copy first, so fonts[1] is derived from the
            // already recolored fonts[0]. If loading throws, both slots stay as they were.
            fonts[0] = new BitmapFont("/hod_font.bmf");
            for (int i = 0; i < fonts.length; i++) {
                ColorPalette p = new ColorPalette(fontColors[i]);
                fonts[i] = fonts[0].withColors(p);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Always reports false.
     */
    public static boolean isLoading() {
        return false;
    }

    /**
     * Loads the cursor image only once; a failure leaves it null.
     */
    private static void loadCursor() {
        if (cursorImage == null) {
            try {
                cursorImage = Image.createImage("/ui/cursor.png");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws the cursor 3 pixels left of x.
     */
    public static void drawCursor(Graphics g, int x, int y) {
        Draw.drawImage(g, cursorImage, x - 3, y, 10);
    }

    /**
     * Loads only once. Any failure is swallowed and leaves titleBackground null, and drawTitle
     * needs it set.
     */
    public static void loadTitle() {
        try {
            if (titleBackground != null) {
                return;
            }
            titleBackground = Image.createImage("/ui/title_bg1.png");
        } catch (Exception e) {
        }
    }

    /**
     * Needs a loaded titleBackground; both calls copy the whole scaled image and differ only in
     * their later arguments.
     */
    public static void drawTitle(Graphics g) {
        Draw.drawRegion(
            g,
            titleBackground,
            0,
            0,
            Draw.scale(titleBackground.getWidth()),
            Draw.scale(titleBackground.getHeight()),
            0,
            128,
            256,
            40);
        Draw.drawRegion(
            g,
            titleBackground,
            0,
            0,
            Draw.scale(titleBackground.getWidth()),
            Draw.scale(titleBackground.getHeight()),
            2,
            128,
            256,
            36);
    }

    public static void drawWord(Graphics g, int wordID, int x, int y) {
        drawEntry(g, wordID, x, y);
    }

    /**
     * The sign of id picks the style: positive ids use fonts[0] and a bright color, negative ids
     * use fonts[1] and a dim one, and ±2 has its own color pair. The absolute value picks the
     * text: an index into the word table, 200 to 209 as digits 0 to 9, 300 to 325 as letters A to
     * Z, or 400 as a dash. Zero and anything else draw an empty string.
     */
    public static void drawEntry(Graphics g, int id, int x, int y) {
        String text = "";
        // The word table is checked first, so ids below its length always come from it even inside
        // the numeric ranges.
        if ((id != 0) && (Math.abs(id) < words.length)) {
            text = words[Math.abs(id)];
        } else if ((Math.abs(id) >= 200) && (Math.abs(id) < 210)) {
            text = new StringBuffer().append(Math.abs(id) - 200).toString();
        } else if ((Math.abs(id) >= 300) && (Math.abs(id) < 326)) {
            text =
                new StringBuffer()
                    .append((char) ('A' + (Math.abs(id) - 300)))
                    .toString();
        } else if (Math.abs(id) == 400) {
            text = "-";
        }

        int color = (id > 0) ? 0xFFFE8B : 0x877C7C;
        if (Math.abs(id) == 2) {
            color = (id > 0) ? 0x7CCBBA : 0x6D887D;
        }
        Draw.drawString(g, text, x, y - TEXT_OFFSET_Y, 17, color, 0,
            (id > 0) ? fonts[0] : fonts[1]);
    }

    /**
     * x is moved right by 10 per digit slot, so x 100 with digits 3 draws at 130.
     */
    public static void drawScore(Graphics g, int number, int x, int y, int digits) {
        Draw.drawString(g,
            new StringBuffer().append(number).toString(),
            x + digits * 10,
            y - TEXT_OFFSET_Y,
            24,
            0xFFFE8B, 0, fonts[0]);
    }

    /**
     * Shift binds looser than multiply, so the offset is 10*(digits-2) halved: digits 4 moves x
     * right by 10, and digits 2 leaves it unchanged.
     */
    public static void drawCenteredScore(Graphics g, int number, int x, int y, int digits) {
        Draw.drawText(g,
            new StringBuffer().append(number).toString(),
            x + (10 * (digits - 2) >> 1),
            y - TEXT_OFFSET_Y,
            17,
            0xFFFE8B, fonts[0]);
    }

    public static void loadMenuArrows() {
        SpriteSheet s = new SpriteSheet("/ui/menu_arrow");
        for (int i = 0; i < 4; i++) {
            arrows[i] = s.createSprite(arrowFrames[i], true, 0);
        }
        cursorArrow = s.createSprite(4, true, 0);
    }

    /**
     * Ids 4 and above are ignored. When the one-shot animation set by stopArrow finishes, the
     * looping one is restored, so each stopArrow call gives a single pulse.
     */
    public static void drawArrow(Graphics g, byte id, int x, int y) {
        if (id >= 4) {
            return;
        }
        arrows[id].draw(g, x, y);
        if (arrows[id].finished) {
            arrows[id].setAnimation(arrowFrames[id]);
            arrows[id].looping = true;
        }
    }

    /**
     * Unlike drawArrow, this has no range check, so id must be 0 to 3.
     */
    public static void stopArrow(byte id) {
        arrows[id].setAnimation(arrowIdle[id]);
        arrows[id].looping = false;
    }

    /**
     * Restores looping animation 4 once the one-shot animation from stopDownArrow or
     * resetDownArrow finishes.
     */
    public static void drawDownArrow(Graphics g, int x, int y) {
        cursorArrow.draw(g, x, y);
        if (cursorArrow.finished) {
            cursorArrow.setAnimation(4);
            cursorArrow.looping = true;
        }
    }

    public static void stopDownArrow() {
        cursorArrow.setAnimation(5);
        cursorArrow.looping = false;
    }

    public static void resetDownArrow() {
        cursorArrow.setAnimation(6);
        cursorArrow.looping = false;
    }

    /**
     * items[0] holds the row word ids and items[1] the alternate ids, which may be null. Even rows
     * start at -128 and odd rows at 384, so they slide in from alternate sides. The slide
     * restarts, and the soft keys are set to left action 0 and right action 1.
     */
    public final void setItems(int header, byte[][] items) {
        this.header = header;

        this.items = items[0];
        this.altItems = items[1];
        selected = 0;

        setKeys(0, 1);

        for (int i = 0; i < this.items.length; i++) {
            offsets[i] = (i % 2 == 0) ? -128 : 256 + 128;
        }

        animating = false;
        keyOffsetX = 256;
        keyOffsetY = 256;

        count = this.items.length;
        layout();
    }

    /**
     * Wraps the start row into range: with 4 rows, -1 becomes 3. This holds for any value from
     * -count upward.
     */
    public final void setItemsAt(int header, byte[][] items, int initialSelection) {
        setItems(header, items);
        selected = initialSelection;
        selected += count;
        selected %= count;
    }

    /**
     * Sets up count rows without word ids, as initOptions does. With items null, handleInput only
     * runs the slide and drawItems draws just the header.
     */
    public final void setCount(int header, int count) {
        this.header = header;

        this.items = null;
        Scene.count = count;

        selected = 0;

        for (int i = 0; i < Scene.count; i++) {
            offsets[i] = (i % 2 == 0) ? -128 : 256 + 128;
        }

        animating = false;
        keyOffsetX = 256;
        keyOffsetY = 256;

        layout();
    }

    // Centers the rows vertically, leaving room for the header when there is one
    private void layout() {
        int c = count;
        if (header > 0) {
            c += 3;
        }
        int yOff = 256;
        // An odd total reserves 8 pixels and an even one 32 before centering.
        if (c % 2 == 1) {
            yOff -= 8;
        } else {
            yOff -= 32;
        }
        // Shift binds looser than subtraction, so this halves yOff minus the span of the rows. For
        // example, 3 rows with no header give (248 - 2*ROW_HEIGHT)/2. The result is never less
        // than half a row.
        startY = yOff - (c - 1) * ROW_HEIGHT >> 1;
        if (startY < (ROW_HEIGHT >> 1)) {
            startY = ROW_HEIGHT >> 1;
        }
        baseY = startY;
        // A header takes two row heights above the first item.
        if (header > 0) {
            baseY += ROW_HEIGHT << 1;
        }
    }

    public static int rowY(int row) {
        return baseY + row * ROW_HEIGHT;
    }

    public static int itemOffset(int row) {
        // Rows outside the array report the centered position 128.
        return (row < 0) || (row >= offsets.length) ? 128 : offsets[row];
    }

    // Slides the rows into place first; input is only read once they have arrived
    public final int handleInput() {
        // The flag is set up front and cleared by any row still short of 128, so it stays true
        // only on the tick every row arrives; that tick still returns -1.
        if (!animating) {
            animating = true;
            for (int i = 0; i < count; i++) {
                offsets[i] = Draw.approach(offsets[i], 128, 2, 3);
                if (offsets[i] != 128) {
                    animating = false;
                }
            }
            return -1;
        }
        // After setCount there are no word ids, so no keys are read here.
        if (items == null) {
            return -1;
        }
        if (Input.isPressed(Input.UP)) {
            selected -= 1;
        } else if (Input.isPressed(Input.DOWN)) {
            selected += 1;
        }
        // Adding the length before the modulo wraps -1 to the last row.
        selected += items.length;
        selected %= items.length;
        // Confirm returns the selected index. The 262144 mask returns 1000, which no row index
        // reaches, so callers can tell the two apart.
        if (Input.isPressed(Input.FIRE | 0x20000)) {
            return selected;
        }
        if (Input.isPressed(262144)) {
            return 1000;
        }
        return -1;
    }

    /**
     * The highlighted row appears only after the slide ends and always uses its main id, while
     * other rows use altItems when present. The cursor goes at (256 - width)/2, the left edge of a
     * word centered on screen, and is left out when there is only one row.
     */
    public final void drawItems(Graphics g, int offsetY) {
        if (header > 0) {
            drawWord(g, header, 128, startY + offsetY);
        }
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.length; i++) {
            if ((selected == i) && (animating)) {
                drawWord(g, items[i], offsets[i], ROW_HEIGHT * i + baseY + offsetY);
                if (count > 1) {
                    drawCursor(g, 256 - measureWord(items[i], fonts[1]) >> 1, ROW_HEIGHT * i + baseY + offsetY);
                }
            } else if (altItems != null) {
                drawWord(g,
                    altItems[i],
                    offsets[i],
                    ROW_HEIGHT * i + baseY + offsetY);
            } else {
                drawWord(g, items[i], offsets[i], ROW_HEIGHT * i + baseY + offsetY);
            }
        }
    }

    public final void drawList(Graphics g) {
        drawItems(g, 0);
    }

    /**
     * Returns 0 for id 0 and for ids beyond the word table, so digits and letters measure 0. It
     * falls back to FONT when no font is given.
     */
    private static int measureWord(int id, BitmapFont font) {
        if ((words == null) || (id == 0) || (Math.abs(id) >= words.length)) {
            return 0;
        }
        if (font != null) {
            return Draw.scale(font.stringWidth(words[Math.abs(id)]));
        }
        return Draw.scale(FONT.stringWidth(words[Math.abs(id)]));
    }

    public abstract void update();

    public abstract void render(Graphics paramGraphics);

    /**
     * Called by setScene and stop on the scene being removed.
     */
    public abstract void onEnter();

    public abstract void onShow();

    public abstract void onHide();

    public abstract void onResume();

    /**
     * Polled each tick while paused; returning true ends the pause.
     */
    public abstract boolean isDone();

    public abstract void renderPaused(Graphics paramGraphics);

    /**
     * Record 0 holds volume, the toggle flag (1 for on) and mode, in that order, matching
     * saveSettings. Any exception, such as a record shorter than three bytes, stops reading there
     * and keeps the fields already applied.
     */
    public static void loadSettings() {
        byte[] config;
        if ((config = Storage.load((byte) 0)) != null) {
            try {
                byte volume = config[0];
                player.setVolume(volume);

                PlayerCharacter.toggleEnabled = config[1] == 1;
                player.setMode(config[2]);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Each value is narrowed to a byte.
     */
    public static void saveSettings() {
        Storage.save((byte) 0, new byte[]{
            (byte) player.volume,
            (byte) (PlayerCharacter.toggleEnabled ? 1 : 0),
            (byte) player.mode
        });
    }

    /**
     * Left and right switch help pages with wraparound and pulse the matching side arrow; up and
     * down only pulse the vertical arrows. A page change resets the scroll, rewraps that page to
     * 216 pixels and takes the title from its first line.
     */
    public final void handleHelpInput() {
        int prev = cursor;
        if (Input.isPressed(Input.LEFT)) {
            cursor -= 1;
            stopArrow((byte) 2);
        } else if (Input.isPressed(Input.RIGHT)) {
            cursor += 1;
            stopArrow((byte) 3);
        }

        if (Input.isPressed(Input.DOWN)) {
            stopArrow((byte) 1);
        } else if (Input.isPressed(Input.UP)) {
            stopArrow((byte) 0);
        }

        cursor += helpStrings.length;
        cursor %= helpStrings.length;

        if (cursor != prev) {
            Draw.resetScroll();

            helpLines = Draw.wrapText(helpStrings[cursor], 216, fonts[1]);
            helpTitle = Draw.extractTitle(helpLines[0]);
        }
    }

    /**
     * Must run before drawHelp, which reads helpLines and helpTitle.
     */
    public final void resetHelp() {
        cursor = 0;
        Draw.resetScroll();

        helpLines = Draw.wrapText(helpStrings[cursor], 216, fonts[1]);
        helpTitle = Draw.extractTitle(helpLines[0]);
    }

    /**
     * Headed by word 6, with side arrows beside the page title. The vertical arrows are checked
     * after drawLines has run. The left key is hidden.
     */
    public final void drawHelp(Graphics g) {
        drawTitle(g);
        drawWord(g, 6, 128, ROW_HEIGHT >> 1);

        Draw.drawPanel(g,
            10,
            48,
            236,
            176,
            0,
            0xFFFFFF);

        Draw.drawString(g,
            helpTitle,
            128,
            45,
            17,
            0xFFC600,
            0x4B201A, fonts[0]);

        drawArrow(g, (byte) 2, 30, 45 + TITLE_HEIGHT);
        drawArrow(g, (byte) 3, 226, 45 + TITLE_HEIGHT);

        g.setColor(0xFFFFFF);

        Draw.drawLines(g,
            helpLines,
            20,
            45 + TITLE_HEIGHT,
            216,
            220 - TITLE_HEIGHT - 64,
            1, fonts[1]);

        if (Draw.canScrollUp) {
            drawArrow(g, (byte) 0, 118, 247);
        }
        if (Draw.canScrollDown) {
            drawArrow(g, (byte) 1, 138, 236);
        }

        setKeys(-1, 1);
    }

    /**
     * Same frame as drawHelp but headed by word 7, with no page title or side arrows.
     */
    public final void drawHelpAlt(Graphics g) {
        drawTitle(g);

        drawWord(g, 7, 128, ROW_HEIGHT >> 1);

        Draw.drawPanel(g,
            10,
            48,
            236,
            176,
            0,
            0xFFFFFF);

        g.setColor(0xFFFFFF);

        Draw.drawTextBlock(g,
            helpLines,
            20,
            45,
            216,
            156, fonts[1]);

        if (Draw.canScrollUp) {
            drawArrow(g, (byte) 0, 118, 247);
        }

        if (Draw.canScrollDown) {
            drawArrow(g, (byte) 1, 138, 236);
        }
        setKeys(-1, 1);
    }

    /**
     * The volume row is always present; the extra row and the toggle row are added when enabled.
     * For example, with the extra row hidden and the toggle available there are 2 rows, and row 1
     * is the toggle.
     */
    public final void initOptions() {
        optionCount = 1;
        if (showExtra) {
            optionCount += 1;
        }
        if (PlayerCharacter.toggleAvailable) {
            optionCount += 1;
        }
        setCount(5, optionCount);
    }

    /**
     * handleInput only drives the slide here, because setCount leaves items null. Selection is
     * read directly against optionCount, even while the rows are still sliding.
     */
    public final void handleOptions() {
        handleInput();

        if (Input.isPressed(Input.UP)) {
            selected -= 1;
        } else if (Input.isPressed(Input.DOWN)) {
            selected += 1;
        }

        selected += optionCount;
        selected %= optionCount;

        switch (selected) {
            case 0:
                player.handleVolumeInput();
                break;
            case 1:
                if (showExtra) {
                    player.handleModeInput();
                    return;
                }
            // Row 1 falls through to this case when the extra row is hidden, so it then acts as
            // the toggle row.
            case 2:
                if ((PlayerCharacter.toggleAvailable)
                    && (Input.isPressed(Input.LEFT | Input.RIGHT))) {
                    PlayerCharacter.toggleEnabled = !PlayerCharacter.toggleEnabled;
                }
                break;
        }
    }

    /**
     * Each row draws a label word 50 pixels left of its center and a value word 50 pixels right of
     * it; volume maps to word 36 plus the volume.
     */
    public final void drawOptions(Graphics g) {
        for (int i = 0; i < optionCount; i++) {
            switch (i) {
                case 0:
                    int volume = player.volume;
                    drawWord(g, 35, itemOffset(i) - 50, rowY(i));
                    drawWord(g, 36 + volume, itemOffset(i) + 50, rowY(i));
                    break;
                case 1:
                    if (showExtra) {
                        int blur = player.mode;
                        drawWord(g, 49, itemOffset(i) - 50, rowY(i));
                        drawWord(g, blur == 0 ? 36 : 50, itemOffset(i) + 50, rowY(i));
                        break;
                    }
                // Falls through here from row 1 when the extra row is hidden, matching
                // handleOptions.
                case 2:
                    if (!PlayerCharacter.toggleAvailable) {
                        break;
                    }
                    drawWord(g, 46, itemOffset(i) - 50, rowY(i));
                    drawWord(g, PlayerCharacter.toggleEnabled ? 48 : 47, itemOffset(i) + 50, rowY(i));
            }
            // The cursor sits left of the label, half the label's width before the label's center;
            // the i == 2 or hidden-extra test covers the toggle in either row.
            if ((selected == i) && (animating) && (optionCount > 1)) {
                if (i == 0) {
                    drawCursor(g,
                        itemOffset(i) - 50 - (measureWord(35, fonts[1]) >> 1),
                        rowY(i));
                } else if ((i == 2) || (!showExtra)) {
                    drawCursor(g,
                        itemOffset(i) - 50 - (measureWord(46, fonts[1]) >> 1),
                        rowY(i));
                } else if (i == 1) {
                    drawCursor(g,
                        itemOffset(i) - 50 - (measureWord(49, fonts[1]) >> 1),
                        rowY(i));
                }
            }
            // Once the slide has ended, the side arrows frame the selected value, 41 pixels left
            // and 44 pixels right of its center, drawn once a frame at the selected row.
            if ((animating) && (selected == i)) {
                drawArrow(g,
                    (byte) 2,
                    itemOffset(selected) + 50 - 41,
                    rowY(selected) - 0 + 0);
                drawArrow(g,
                    (byte) 3,
                    itemOffset(selected) + 50 + 44,
                    rowY(selected) - 0 + 0);
            }
            setKeys(-1, 1);
        }
    }

    /**
     * Stops the player only if it is currently playing.
     */
    public static void updateSound() {
        if ((player != null) && (player.isPlaying())) {
            player.stop(true);
        }
    }
}
