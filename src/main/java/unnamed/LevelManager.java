/*
 * Loads a numbered level step by step from stage resources, then draws its tile layers, animated
 * background, fog and flashes through a camera that follows one entity. It also answers collision
 * and line-of-sight queries against the loaded grids. A caller starts a level through
 * enterSelectedStage and then calls loadNextStep once per frame until isLoading turns false. Each
 * step fills one piece of shared static state (tile sheets, map layers, collision grid, reveal
 * grid) that later steps and the draw methods read; drawTiles moves the camera before drawing, so
 * fog and screen tests called after it see this frame's position. The same class runs the
 * stage-select menu, holding the cursor, the saved map position and the unlocked progress, and
 * stores them in SaveStore record 1.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelManager implements Random {

    /**
     * Per level, the tile sheet names. drawTiles picks a sheet by the high nibble of each tile's
     * flag byte, so that nibble must stay below the row length. The last level has no sheets,
     * which leaves tileImages empty and makes drawTiles stop right after clearing the screen.
     */
    private static final String[][] levelImagePaths = {
            {"/stage1_lv0.png", "/stage1_lv1.png"},
            {"/stage1_lv0.png", "/stage1_lv1.png"},
            {"/stage1_lv0.png", "/stage1_lv1.png"},
            {"/stage1_lv0.png", "/stage1_lv1.png"},
            {"/stage2_lv0.png", "/stage2_b.png"},
            {"/stage2_lv0.png", "/stage2_d.png"},
            {"/stage2_lv0.png", "/stage2_f.png"},
            {"/stage2_4_lv0.png", "/stage2_4_lv1.png"},
            {"/stage3_lv0_0.png", "/stage3_lv1.png"},
            {"/stage3_lv0_0.png", "/stage3_lv1.png"},
            {"/stage3_lv0_1.png", "/stage3_lv1.png"},
            {"/stage3_lv0_0.png", "/stage3_lv1.png"},
            {"/stage4_lv0_0.png", "/stage4_lv1.png"},
            {"/stage4_lv0_1.png", "/stage4_lv1.png"},
            {"/stage4_lv0_0.png", "/stage4_lv1.png"},
            {"/stage1_lv0.png", "/stage1_lv1.png"},
            {"/stage1_lv0.png", "/stage1_lv1.png"},
            {"/stage1_lv0.png", "/stage1_lv1.png"},
            {"/stage1_lv0.png", "/stage1_lv1.png"},
            {}
    };

    /**
     * Same array object as levelImagePaths; step 0 of loadNextStep reads the sheet list through
     * this name and puts /s in front of each path.
     */
    private static final String[][] levelLayerPaths = levelImagePaths;

    /**
     * Base names of each level's data files, indexed by currentLevel; loadNextStep prefixes /s and
     * adds one extension per step (.mmap, .col, .wpp, .obj2, .pzl, .lyr).
     */
    public static final String[] levelFileNames = {
            "/stage1_1",
            "/stage1_2",
            "/stage1_3",
            "/stage1_4",
            "/stage2_1",
            "/stage2_2",
            "/stage2_3",
            "/stage2_4",
            "/stage3_1",
            "/stage3_2",
            "/stage3_3",
            "/stage3_4",
            "/stage4_1",
            "/stage4_2",
            "/stage4_3",
            "/nightmare",
            "/ending_bad",
            "/ending_good",
            "/ending_normal",
            "/wakeup"
    };

    /**
     * Stage-select layout: each row is one menu page and each value is a level id, walked by the
     * cursor in reading order. The ids here run 0 to 14 and are what maxProgress is compared
     * against.
     */
    public static final byte[][] tileSetA = {
            {0, 1, 2, 3},
            {4, 5, 6, 7},
            {8, 9, 10, 11},
            {12, 13, 14}
    };

    public static final byte[][] tileSetB = {
            {0, 1, 2, 3},
            {12, 14}
    };

    public static final byte[][] tileSetC = {
            {0, 1, 12, 14}
    };

    public static final byte[][] tileSetD = {
            {0, 12, 14}
    };

    /**
     * Every menu method bounds its row and column by this layout, so replacing it also changes
     * which saved positions loadMapState accepts.
     */
    public static byte[][] stageLayout = tileSetA;

    /**
     * Music ids for levels 0 to 3 only; every later level gets id 0.
     */
    private static final byte[] levelMusicIds = {2, 3, 1, 1};

    /**
     * Identity table, so the low nibble of a tile flag reaches drawRegionRaw unchanged.
     */
    private static final int[] tileTransforms = {0, 1, 2, 3, 4, 5, 6, 7};

    private static Image[] tileImages = null;

    /**
     * -1 while no level is loaded; unloadLevel resets it, so loading the same id after an unload
     * rereads everything.
     */
    public static int currentLevel = -1;

    /**
     * Tile id and packed flag per layer, column and row, indexed [layer][x][y] as read from the
     * .mmap file; only ids above 0 are drawn.
     */
    private static short[][][] tileIds;
    private static byte[][][] tileFlags;

    /**
     * Indexed [row][col] in the order the .col file gives its sizes; -1 marks a free cell, 1 and 2
     * cells that block sight, and 2 also counts as special.
     */
    private static byte[][] collisionGrid;

    /**
     * Layer bits of the cell chosen by selectCell; consumeRevealBit shows only cells that share a
     * bit with it.
     */
    private static byte currentCellFlags;

    /**
     * Layer mask per map cell from the .lyr file, indexed [x][y]; null turns both fog and tile
     * hiding off.
     */
    private static byte[][] revealGrid;

    public static int layerCount;
    public static int mapWidth;
    public static int mapHeight;

    /**
     * Tiles across each sheet in unscaled pixels, used to split a tile id into a source column and
     * row.
     */
    private static int[] tilesPerRow;

    /**
     * Top-left of the 240 by 220 view in map pixels; it goes negative when a small map is centred
     * or a shake pushes past an edge.
     */
    public static Point camera = new Point();
    private static boolean cameraLocked = false;
    /**
     * 0 follows the target directly, 1 eases toward it; a new target sets 1, and reaching the
     * target or clamping at a map edge sets 0.
     */
    private static int cameraXMode = 0;
    private static int cameraYMode = 0;
    private static Entity cameraTarget = null;

    /**
     * True from loadLevel until step 12 of loadNextStep runs.
     */
    private static boolean loading = false;
    private static byte loadStep = 0;

    private static final String[] loadStateNames = {
            "读取图片", "读取背景", "读取地图", "读取碰撞",
            "读取路经", "读取光照", "读取物体", "读取触发",
            "读取“层”", "读取文字", "初始化参数", "物品初始化",
            "读取完成"
    };

    /**
     * All tips from /tips, filled by loadTips; tipLines holds the one picked for the current load,
     * already wrapped.
     */
    private static String[] tips;
    private static String[] tipLines;

    /**
     * One scaled pixel in each dimension, kept at least 1 because createImage rejects sizes below
     * one.
     */
    private static Image tempImageA = Image.createImage(
            Utils.scale(1) > 0 ? Utils.scale(1) : 1,
            Utils.scale(1) > 0 ? Utils.scale(1) : 1);

    static {
        tempImageA.getGraphics();
    }

    private static Image tempImageB = Image.createImage(
            Utils.scale(1) > 0 ? Utils.scale(1) : 1,
            Utils.scale(1) > 0 ? Utils.scale(1) : 1);

    static {
        tempImageB.getGraphics();
    }

    private static Image backgroundImage = null;
    private static int animFrame = 0;
    public static int sceneCounter = 0;
    /**
     * Top of the Loading label: 160, or higher when four lines above the bottom reach past it;
     * with a line height of 24 it is 240 - 96 = 144.
     */
    public static final int loadingTextY = 160 > 240 - 4 * Metrics.lineHeight ? 240 - 4 * Metrics.lineHeight : 160;
    private static Animation loadingImage;

    /**
     * Frames of shake left; updateCamera adds a random -4 to 4 on each axis while it is positive.
     */
    private static int shakeFrames = 0;
    private static int flashFrames = 0;

    /**
     * Level id under the menu cursor or at the saved position; enterSelectedStage loads it as the
     * level index and selectEnding points it at an ending level.
     */
    public static byte currentTileType = 0;
    /**
     * Saved map position; -1 in either means no stage has been chosen.
     */
    private static byte mapRow = -1;
    private static byte mapCol = -1;
    /**
     * Unlock bound: menu entries whose level id is at or above it cannot be picked.
     */
    private static byte maxProgress = 0;
    private static byte cursorRow = 0;
    private static byte cursorCol = 0;
    private static Image mapImage;

    private static boolean paused = false;

    /**
     * ARGB pixels of a 240 by 240 screen, index x + y * 240.
     */
    private static int[] screenBuffer = new int[240 * 240];

    /**
     * Position of the current level inside its stage: the first level of each of the four stages
     * and level 15 give 0, the second 1, and so on; ending and wake-up levels and the unloaded
     * state give -1.
     */
    public static int getLevelGroup() {
        switch (currentLevel) {
            case 0:
            case 4:
            case 8:
            case 12:
            case 15:
                return 0;
            case 1:
            case 5:
            case 9:
            case 13:
                return 1;
            case 2:
            case 6:
            case 10:
            case 14:
                return 2;
            case 3:
            case 7:
            case 11:
                return 3;
            default:
                return -1;
        }
    }

    /**
     * Chooses the mode Lighting.init gets in step 5: 1 for the ids listed as true, 0 for all
     * others.
     */
    private static boolean isSpecialStage(int id) {
        switch (id) {
            case 4:
            case 5:
            case 6:
            case 1:
            case 11:
            case 12:
            case 13:
            case 3:
            case 8:
            case 9:
                return true;
            case 2:
            case 7:
            case 10:
            default:
                return false;
        }
    }

    /**
     * Checks currentTileType, not currentLevel; at 10 the background sheet is loaded, otherwise or
     * on a failed load the image stays null and drawTiles skips drawBackground.
     */
    private static void loadBackgroundImage() {
        backgroundImage = null;
        if (currentTileType == 10) {
            try {
                backgroundImage = Image.createImage("/stage3_3_bg.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void drawBackground(Graphics g) {
        // Covers the view with 48-pixel background cells, from the one under the top-left corner
        // to the one under the bottom-right.
        int startCol = camera.x / 48;
        int startRow = camera.y / 48;
        int endCol = (camera.x + 240) / 48;
        int endRow = (camera.y + 220) / 48;
        // 12-frame animation laid out as a 3-column sheet of 48px cells
        int frameX = animFrame / 2 % 3 * 48;
        // animFrame runs 0 to 11, so animFrame / 2 picks six cells, three across and two down,
        // each held for two draws; animFrame 7 gives cell 3, source x 0 and y 48.
        int frameY = animFrame / 2 / 3 * 48;
        for (int col = startCol; col <= endCol; col++) {
            for (int row = startRow; row <= endRow; row++) {
                Utils.drawRegion(g, backgroundImage, frameX, frameY, 48, 48, 0, (col * 48) - camera.x, (row * 48) - camera.y, 20);
            }
        }
    }

    public static void loadTips() {
        tips = Utils.loadLines("/tips");
    }

    public static boolean isLoading() {
        return loading;
    }

    /**
     * Runs one step per call and advances only when the step reports ready, so steps 5 and 6
     * repeat until Lighting and GameObject finish. Steps depend on earlier ones: step 8 sizes the
     * reveal grid from the map read in step 2.
     */
    public static void loadNextStep() {
        boolean ready = true;
        switch (loadStep) {
            case 0:
                tileImages = null;
                try {
                    // Both branches end in break, so a missing sheet does not fall into step 1;
                    // the step still counts as done with the sheets loaded so far.
                    tileImages = new Image[levelLayerPaths[currentLevel].length];
                    tilesPerRow = new int[levelLayerPaths[currentLevel].length];
                    for (int i = 0; i < levelLayerPaths[currentLevel].length; i++) {
                        tileImages[i] = Image.createImage("/s" + levelLayerPaths[currentLevel][i]);
                        // A 240-pixel-wide sheet gives 10 tiles per row.
                        tilesPerRow[i] = Utils.unscale(tileImages[i].getWidth()) / 24;
                    }
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
            case 1:
                loadBackgroundImage();
                break;
            case 2:
                readMapFile("/s" + levelFileNames[currentLevel] + ".mmap");
                break;
            case 3:
                readCollisionFile("/s" + levelFileNames[currentLevel] + ".col");
                break;
            case 4:
                Waypoints.load("/s" + levelFileNames[currentLevel] + ".wpp");
                break;
            case 5:
                cameraTarget = null;
                ready = Lighting.init(isSpecialStage(currentLevel) ? 1 : 0, 240, 220);
                break;
            case 6:
                ready = GameObject.loadObjects("/s" + levelFileNames[currentLevel] + ".obj2");
                break;
            case 7:
                GameObject.loadTriggers("/s" + levelFileNames[currentLevel] + ".pzl");
                break;
            case 8:
                readRevealFile("/s" + levelFileNames[currentLevel] + ".lyr");
                if (currentLevel >= 0 && currentLevel < levelMusicIds.length) {
                    Music.play(levelMusicIds[currentLevel]);
                } else {
                    Music.play((byte) 0);
                }
                break;
            case 9:
                StageText.load();
                break;
            case 10:
                paused = false;
                break;
            case 11:
                GameObject.initItems();
                break;
            case 12:
                // The clamp below keeps loadStep at 12, so any further call reruns only this step.
                loading = false;
                System.out.println("load over");
                break;
        }
        if (ready) {
            loadStep = (byte) (loadStep + 1);
        }
        if (loadStep > 12) {
            loadStep = 12;
        }
    }

    public static void drawLoadingScreen(Graphics g) {
        g.setColor(0);
        Utils.fillRect(g, 0, 0, 240, 240);
        if (loadingImage != null) {
            loadingImage.draw(g, 120, 120);
        }
        g.setColor(16777215);
        int textY = loadingTextY;
        // Raises the label when the tip would reach it; three lines with a line height of 20 put
        // it at 240 - 100 = 140.
        if (tipLines != null && textY > 240 - ((tipLines.length + 2) * Metrics.lineHeight)) {
            textY = 240 - ((tipLines.length + 2) * Metrics.lineHeight);
        }
        Utils.drawString(g, "Loading", 120, textY, 17, Ui.fonts[1]);
        Utils.drawString(g, "tips:", 120, 240 - (tipLines.length * Metrics.lineHeight), 33, Ui.fonts[1]);
        for (int i = 0; i < tipLines.length; i++) {
            // Tip lines stack upwards from the bottom edge, the last line lowest, with the tips:
            // header one line above the first.
            Utils.drawString(g, tipLines[i], 120, 240 - ((tipLines.length - 1 - i) * Metrics.lineHeight), 33, Ui.fonts[1]);
        }
    }

    public static void setTileState(int tile) {
        currentTileType = (byte) tile;
    }

    public static boolean isLevel14() {
        return currentLevel == 14;
    }

    public static boolean isEndingLevel() {
        return currentLevel == 16 || currentLevel == 17 || currentLevel == 18;
    }

    public static boolean isLevel15() {
        return currentLevel == 15;
    }

    public static boolean isLevel19() {
        return currentLevel == 19;
    }

    /**
     * Maps Sound's ending type to a level id: 0 gives 16, 2 gives 17, anything else 18.
     */
    public static void selectEnding() {
        switch (Sound.getEndingType()) {
            case 0:
                currentTileType = 16;
                return;
            case 2:
                currentTileType = 17;
                return;
            default:
                currentTileType = 18;
                return;
        }
    }

    /**
     * Progress 15 unlocks every id in tileSetA; the map position is cleared before saving both.
     */
    public static void recordStageClear() {
        maxProgress = (byte) 15;
        mapCol = -1;
        mapRow = -1;
        System.out.print("stage clear record save");
        saveMapState();
    }

    public static void enterSelectedStage() {
        loadLevel(currentTileType);
    }

    /**
     * Does nothing when the id is already loaded. Otherwise frees the old level, restarts the
     * loader at step 0, loads the loading animation once and picks one random tip wrapped to 230
     * pixels; loadTips must have run first.
     */
    private static void loadLevel(int id) {
        if (currentLevel != id) {
            unloadLevel();
            currentLevel = id;
            loading = true;
            loadStep = 0;
            if (loadingImage == null) {
                loadingImage = Sprite.load("/loading.dat")[0].createAnimation(0, true, 0);
            }
            tipLines = Utils.wrapText(tips[Random.generator.nextInt(tips.length)], 230, Ui.fonts[1]);
        }
    }

    /**
     * Drops every per-level resource and has the other level systems clear theirs before the
     * collector runs; currentLevel ends at -1.
     */
    public static void unloadLevel() {
        if (tileImages != null) {
            for (int i = 0; i < tileImages.length; i++) {
                tileImages[i] = null;
            }
            tileImages = null;
        }
        tilesPerRow = null;
        clearTileData();
        clearCollision();
        Waypoints.clear();
        cameraTarget = null;
        GameObject.clearAll();
        clearReveal();
        Music.stop();
        currentLevel = -1;
        StageEffects.clear();
        StageText.clear();
        StageEvents.clear();
        System.gc();
    }

    /**
     * Format: a layer count byte, width and height ints, then for each layer, column and row a
     * sheet byte, a tile id short and a transform byte. A read error is swallowed and the arrays
     * keep what was filled.
     */
    private static void readMapFile(String path) {
        DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream(path));
        try {
            layerCount = dis.readByte();
            mapWidth = dis.readInt();
            mapHeight = dis.readInt();
            tileIds = new short[layerCount][mapWidth][mapHeight];
            tileFlags = new byte[layerCount][mapWidth][mapHeight];
            for (int layer = 0; layer < layerCount; layer++) {
                for (int x = 0; x < mapWidth; x++) {
                    for (int y = 0; y < mapHeight; y++) {
                        byte b = dis.readByte();
                        tileIds[layer][x][y] = dis.readShort();
                        // high nibble: tile image index, low nibble: transform
                        tileFlags[layer][x][y] = (byte) ((b << 4) & 240 | (dis.readByte() & 15));
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                dis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void clearTileData() {
        tileIds = null;
        tileFlags = null;
    }

    /**
     * Height comes first, then width, then one byte per cell row by row; a failed read keeps the
     * cells filled so far.
     */
    private static void readCollisionFile(String path) {
        DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream(path));
        try {
            int height = dis.readInt();
            int width = dis.readInt();
            collisionGrid = new byte[height][width];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    collisionGrid[row][col] = dis.readByte();
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                dis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void clearCollision() {
        collisionGrid = null;
    }

    private static void readRevealFile(String path) {
        DataInputStream dis = null;
        revealGrid = null;
        try {
            dis = new DataInputStream("".getClass().getResourceAsStream(path));
            // Read column by column like the tile layers; any exception leaves revealGrid null, so
            // the level has no fog.
            revealGrid = new byte[mapWidth][mapHeight];
            for (int x = 0; x < mapWidth; x++) {
                for (int y = 0; y < mapHeight; y++) {
                    revealGrid[x][y] = dis.readByte();
                }
            }
        } catch (Exception e) {
            revealGrid = null;
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void clearReveal() {
        revealGrid = null;
    }

    /**
     * A null target is ignored. A different entity makes both axes ease over, the same one keeps
     * the current modes, and either way the camera is unlocked.
     */
    public static void setCameraTarget(Entity target) {
        if (target == null) {
            return;
        }
        if (cameraTarget != target) {
            cameraXMode = 1;
            cameraYMode = 1;
        }
        cameraTarget = target;
        setCameraLocked(false);
    }

    /**
     * Switches both axes to direct follow and moves at once instead of easing.
     */
    public static void resetCamera() {
        if (cameraTarget != null) {
            cameraXMode = 0;
            cameraYMode = 0;
            updateCamera();
        }
    }

    public static void setCameraLocked(boolean locked) {
        cameraLocked = locked;
    }

    /**
     * Called from drawTiles each frame; locked or without a target, the camera stays put.
     */
    private static void updateCamera() {
        if (cameraTarget == null || cameraLocked) {
            return;
        }

        // maps smaller than the view are centered, larger ones follow the target and are clamped
        if (24 * mapWidth < 240) {
            // An 8-tile map is 192 pixels wide, so camera.x is (192 - 240) / 2 = -24 and the map
            // is drawn 24 pixels in from the left.
            camera.x = ((24 * mapWidth) - 240) / 2;
        } else {
            updateCameraX();
            if (camera.x < 0) {
                camera.x = 0;
                // Reaching an edge ends any easing on that axis.
                cameraXMode = 0;
            } else if (camera.x > (24 * mapWidth) - 240) {
                camera.x = (24 * mapWidth) - 240;
                cameraXMode = 0;
            }
        }
        if (24 * mapHeight < 220) {
            camera.y = ((24 * mapHeight) - 220) / 2;
        } else {
            updateCameraY();
            if (camera.y < 0) {
                camera.y = 0;
                cameraYMode = 0;
            } else if (camera.y > (24 * mapHeight) - 220) {
                camera.y = (24 * mapHeight) - 220;
                cameraYMode = 0;
            }
        }
        camera.x += 0;
        camera.y += 0;
        // The shake is added after clamping, so the view can show a few pixels past the map edge.
        if (shakeFrames > 0) {
            camera.x += Random.generator.nextInt(9) - 4;
            camera.y += Random.generator.nextInt(9) - 4;
            shakeFrames--;
        }
    }

    private static void updateCameraX() {
        switch (cameraXMode) {
            case 0:
                // Keeps the target 120 pixels from the left, the middle of the view.
                camera.x = cameraTarget.getX() - 120;
                return;
            case 1:
                // ease toward the target by a fifth of the distance, switching to direct follow once reached
                int targetX = (cameraTarget.getX() - 120) >= 0 ? cameraTarget.getX() - 120 : 0;
                // Distance times 20 in hundredths of a pixel; the step is its whole-pixel part
                // plus 2 toward the target. Camera 0 with target 100 gives 2000 and a step of 22,
                // then 78 left gives 1560 and a step of 17.
                int offsetX = ((targetX - camera.x) * 100) / 5;
                camera.x = camera.x + (offsetX / 100) + (offsetX == 0 ? 0 : offsetX > 0 ? 2 : -2);
                // Settles when the step reached or passed the target, as the remaining distance is
                // then zero or of opposite sign to offsetX; 1 pixel away gives offsetX 20 and a
                // step of 2, overshooting by 1, so the mode becomes 0.
                if (offsetX * ((targetX * 100) - (camera.x * 100)) <= 0) {
                    cameraXMode = 0;
                    return;
                }
                return;
            default:
                return;
        }
    }

    private static void updateCameraY() {
        switch (cameraYMode) {
            case 0:
                // Keeps the target 110 pixels from the top, the middle of the 220-pixel view; mode
                // 1 eases as in updateCameraX.
                camera.y = cameraTarget.getY() - 110;
                return;
            case 1:
                int targetY = (cameraTarget.getY() - 110) >= 0 ? cameraTarget.getY() - 110 : 0;
                int offsetY = ((targetY - camera.y) * 100) / 5;
                camera.y = camera.y + (offsetY / 100) + (offsetY == 0 ? 0 : offsetY > 0 ? 2 : -2);
                if (offsetY * ((targetY * 100) - (camera.y * 100)) <= 0) {
                    cameraYMode = 0;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Lets callers wait for a pan: true once no axis is easing or the camera follows nothing.
     */
    public static boolean isCameraSettled() {
        if (cameraTarget == null || cameraLocked) {
            return true;
        }
        return cameraXMode == 0 && cameraYMode == 0;
    }

    public static Point getCamera() {
        return camera;
    }

    /**
     * Clears to black, then, unless paused or the level has no sheets, draws the background, each
     * layer's visible tiles in layer order except cells the reveal grid hides, and the waypoints.
     */
    public static void drawTiles(Graphics g) {
        updateCamera();
        animFrame++;
        animFrame %= 12;
        g.setColor(0);
        Utils.fillRect(g, 0, 0, 240, 240);
        if (paused) {
            return;
        }
        if (tileImages.length == 0) {
            return;
        }
        if (backgroundImage != null) {
            drawBackground(g);
        }
        // the visible range stays inside the map, which a centred map or a shake at an edge passes
        int startCol = Math.max(0, (0 + camera.x) / 24);
        int startRow = Math.max(0, (0 + camera.y) / 24);
        // The end values are pixels and are divided by 24 in the loops; camera.x 30 gives columns
        // 1 to 269 / 24 = 11, with tile 11 drawn at 264 - 30 = 234.
        int endCol = Math.min(24 * mapWidth, (0 + camera.x) + 240) - 1;
        int endRow = Math.min(24 * mapHeight, (0 + camera.y) + 220) - 1;
        int offsetX = 0;
        int offsetY = 0;

        for (int layer = 0; layer < layerCount; layer++) {
            for (int x = startCol; x <= endCol / 24; x++) {
                for (int y = startRow; y <= endRow / 24; y++) {
                    if (consumeRevealBit(x, y)) {
                        continue;
                    } else {
                        short tileId = tileIds[layer][x][y];
                        byte tileFlag = tileFlags[layer][x][y];
                        if (tileId > 0) {
                            // The mask strips the sign bits that a negative flag carries after the
                            // shift.
                            int imageIndex = (tileFlag >> 4) & 15;
                            // The id counts tiles across the sheet row by row: with 10 per row, id
                            // 23 is column 3 and row 2, source 72, 48 before scaling.
                            Utils.drawRegionRaw(g,
                                    tileImages[imageIndex],
                                    Utils.scale((tileId % tilesPerRow[imageIndex]) * 24),
                                    Utils.scale((tileId / tilesPerRow[imageIndex]) * 24),
                                    Utils.scale(24),
                                    Utils.scale(24),
                                    tileTransforms[tileFlag & 15],
                                    Utils.scale(x * 24) - Utils.scale(camera.x),
                                    Utils.scale(y * 24) - Utils.scale(camera.y),
                                    20);
                        }
                    }
                }
            }
        }
        Waypoints.draw(g);
    }

    public static void drawBorders(Graphics g) {
        g.setColor(0);
        Utils.fillRect(g, 0, 0, 240, 0);
        Utils.fillRect(g, 0, 220, 240, 0);
        Utils.fillRect(g, 0, 0, 0, 240);
        Utils.fillRect(g, 240, 0, 0, 240);
    }

    /**
     * Paints black over each visible cell the reveal grid hides, covering the gaps drawTiles
     * leaves.
     */
    public static void drawFog(Graphics g) {
        if (revealGrid == null) {
            return;
        }
        int startCol = Math.max(0, camera.x / 24);
        int startRow = Math.max(0, camera.y / 24);
        int endCol = Math.min(24 * mapWidth, 240 + camera.x) - 1;
        int endRow = Math.min(24 * mapHeight, 220 + camera.y) - 1;

        g.setColor(0);
        for (int col = startCol; col <= endCol / 24; col++) {
            for (int row = startRow; row <= endRow / 24; row++) {
                if (consumeRevealBit(col, row)) {
                    Utils.fillRect(g, (col * 24) - camera.x, (row * 24) - camera.y, 24, 24);
                }
            }
        }
    }

    /**
     * Counts down from 3 and whitens at 3 and 1, giving two white frames with one plain frame
     * between.
     */
    public static void drawFlash(Graphics g) {
        if (flashFrames > 0) {
            if (flashFrames % 2 == 1) {
                g.setColor(16777215);
                Utils.fillRect(g, 0, 0, 240, 240);
            }
            flashFrames--;
        }
    }

    /**
     * No grid or any cell outside it counts as blocked; inside only -1 is free. An empty grid
     * returns before collisionGrid[0] is read.
     */
    public static boolean isBlockedCell(int row, int col) {
        if (collisionGrid == null || row < 0 || row >= collisionGrid.length || col < 0 || col >= collisionGrid[0].length) {
            return true;
        }
        return collisionGrid[row][col] != -1;
    }

    public static boolean isPathCell(int row, int col) {
        if (collisionGrid == null || row < 0 || row >= collisionGrid.length || col < 0 || col >= collisionGrid[0].length) {
            return false;
        }
        return collisionGrid[row][col] == 1 || collisionGrid[row][col] == 2;
    }

    public static boolean isSpecialCell(int row, int col) {
        if (collisionGrid == null || row < 0 || row >= collisionGrid.length || col < 0 || col >= collisionGrid[0].length) {
            return false;
        }
        return collisionGrid[row][col] == 2;
    }

    /**
     * Converts pixel points to cells and walks the longer axis, asking Line for the other
     * coordinate at each step; the cell at the larger end is not tested. A zero-length line tests
     * only its own cell.
     */
    private static boolean hasClearLine(int x1, int y1, int x2, int y2) {
        int tx1 = x1 / 24;
        int ty1 = y1 / 24;
        int tx2 = x2 / 24;
        int ty2 = y2 / 24;
        Line line = new Line(tx1, ty1, tx2, ty2);
        if (!line.hasLength()) {
            if (isPathCell(tx1, ty1)) {
                return false;
            }
            return true;
        }
        if (line.isHorizontal() || Math.abs(tx1 - tx2) >= Math.abs(ty1 - ty2)) {
            int minX = tx1 <= tx2 ? tx1 : tx2;
            int maxX = tx1 > tx2 ? tx1 : tx2;
            for (int x = minX; x < maxX; x++) {
                if (isPathCell(x, line.yAt(x))) {
                    return false;
                }
            }
        }
        if (line.isVertical() || Math.abs(tx1 - tx2) < Math.abs(ty1 - ty2)) {
            int minY = ty1 <= ty2 ? ty1 : ty2;
            int maxY = ty1 > ty2 ? ty1 : ty2;
            for (int y = minY; y < maxY; y++) {
                if (isPathCell(line.xAt(y), y)) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * A source that ignores walls reaches any target, hidden ones included; otherwise canReachFrom
     * decides.
     */
    public static boolean canReach(GameObject from, GameObject to) {
        if (from.ignoresWalls()) {
            return true;
        }
        return canReachFrom(from.posX, from.posY, to);
    }

    /**
     * Hidden targets are never reachable, targets that ignore walls always are, others need a
     * clear line.
     */
    public static boolean canReachFrom(int fromX, int fromY, GameObject to) {
        if (to.isHidden()) {
            return false;
        }
        if (to.ignoresWalls()) {
            return true;
        }
        // positions are fixed point with 6 fractional bits
        return hasClearLine(fromX >> 6, fromY >> 6, to.posX >> 6, to.posY >> 6);
    }

    /**
     * Tests a point against the 240 by 220 view grown by margin on every side; a negative margin
     * shrinks it.
     */
    public static boolean isOnScreen(int x, int y, int margin) {
        return x >= (camera.x + 0) - margin
                && x <= (camera.x + 0) + 240 + margin
                && y >= (camera.y + 0) - margin
                && y <= (camera.y + 0) + 220 + margin;
    }

    /**
     * x and y are the centre: a 40-wide rectangle centred 15 pixels left of the view passes with
     * margin 0, its right edge being 5 pixels inside.
     */
    public static boolean isRectOnScreen(int x, int y, int width, int height, int margin) {
        return x + (width >> 1) >= (camera.x + 0) - margin
                && x - (width >> 1) <= (camera.x + 0) + 240 + margin
                && y + (height >> 1) >= (camera.y + 0) - margin
                && y - (height >> 1) <= (camera.y + 0) + 220 + margin;
    }

    /**
     * Restarts the shake at 6 frames; updateCamera counts them down.
     */
    public static void triggerShake() {
        shakeFrames = 6;
    }

    public static void triggerFlash() {
        flashFrames = 3;
    }

    public static void refreshTileState() {
        currentTileType = getCurrentTileType();
    }

    public static void resetCursor() {
        cursorRow = 0;
        cursorCol = 0;
    }

    /**
     * Handles one frame of menu input and returns true when confirm lands on an unlocked entry.
     * Down moves forward and up backward in reading order, both stopping at the ends of the
     * layout.
     */
    public static boolean handleMapInput() {
        currentTileType = getTileAt(cursorRow, cursorCol);
        byte prevCol = cursorCol;
        byte prevRow = cursorRow;

        if (InputKeys.isJustPressed(InputKeys.DOWN)) {
            // In tileSetA, down from row 0 column 3 wraps to row 1 column 0, level 4; from the
            // last cell it stays put.
            cursorCol++;
            if (cursorCol >= stageLayout[cursorRow].length) {
                cursorRow++;
                if (cursorRow >= stageLayout.length) {
                    cursorRow = (byte) (stageLayout.length - 1);
                    cursorCol = (byte) (stageLayout[cursorRow].length - 1);
                } else {
                    cursorCol = 0;
                }
            }
            currentTileType = getTileAt(cursorRow, cursorCol);
            // stages beyond the unlocked progress cannot be selected
            if (currentTileType >= maxProgress) {
                cursorRow = prevRow;
                cursorCol = prevCol;
            } else {
                Ui.audio.play(14, false);
            }
            currentTileType = getTileAt(cursorRow, cursorCol);
            Ui.highlightArrow((byte) 1);
        }

        if (InputKeys.isJustPressed(InputKeys.UP)) {
            // Up plays the sound unless already at the first entry, and has no unlock check.
            if (cursorRow != 0 || cursorCol != 0) {
                Ui.audio.play(14, false);
            }
            cursorCol--;
            if (cursorCol < 0) {
                cursorRow--;
                if (cursorRow < 0) {
                    cursorRow = 0;
                    cursorCol = 0;
                } else {
                    cursorCol = (byte) (stageLayout[cursorRow].length - 1);
                }
            }
            currentTileType = getTileAt(cursorRow, cursorCol);
            Ui.highlightArrow((byte) 0);
        }

        if (InputKeys.isJustPressed(InputKeys.CONFIRM | 0x20000)) {
            if (currentTileType < maxProgress) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Shows the saved position's page with its column marked; mapRow must be a valid row here
     * since it indexes stageLayout directly.
     */
    public static void drawStageSelect(Graphics g) {
        currentTileType = getCurrentTileType();
        Ui.drawText(g, 10, 120, 10);
        drawStageIcon(g);

        for (int i = 0; i < stageLayout[mapRow].length; i++) {
            drawStageEntry(g, mapRow, i, 184 + (Metrics.itemSpacing * i) - 80, mapCol);
        }

        Sound.drawPanel(g);
    }

    /**
     * Shows the cursor's page; locked entries are drawn as text -21 instead of their numbers,
     * entries sit at 104 plus itemSpacing per column.
     */
    public static void drawStageMap(Graphics g) {
        currentTileType = getTileAt(cursorRow, cursorCol);
        Ui.drawText(g, 11, 120, 10);
        drawStageIcon(g);

        int centerY = 132;

        for (int row = 0; row < stageLayout[cursorRow].length; row++) {
            byte tile = getTileAt(cursorRow, row);
            // With any entry on the page centerY is 184, placing the arrows half a spacing above
            // the first entry and half a spacing below the fourth.
            centerY = 184;
            if (tile >= maxProgress) {
                Ui.drawText(g, -21, 120, 184 + (Metrics.itemSpacing * row) - 80);
            } else {
                drawStageEntry(g, cursorRow, row, 184 + (Metrics.itemSpacing * row) - 80, cursorCol);
            }
        }

        Ui.drawArrow(g, (byte) 0, 120, (centerY - (Metrics.itemSpacing >> 1)) - 80);
        Ui.drawArrow(g, (byte) 1, 120, ((centerY - (Metrics.itemSpacing >> 1)) + (Metrics.itemSpacing * 4)) - 80);

        Sound.drawStageInfo(g, currentTileType);
    }

    public static void drawCursorPanel(Graphics g) {
        Ui.drawText(g, 11, 120, 10);
        drawStageIcon(g);
        drawStageEntry(g, cursorRow, cursorCol, 120, cursorCol);
        Sound.drawStageDetail(g, currentTileType);
    }

    /**
     * Copies one 64-pixel strip of the map image; loadMapState must have loaded mapImage first.
     */
    private static void drawStageIcon(Graphics g) {
        byte iconIndex = getIconIndex(currentTileType);
        Utils.drawRegion(g, mapImage, 0, iconIndex * 64, mapImage.getWidth(), 64, 0, 120, 20, 17);
    }

    /**
     * With false it only saves. With true it moves the saved position one entry forward, starting
     * at the first entry when none is set, then saves, which can raise maxProgress to the new
     * entry's id.
     */
    public static void advanceStage(boolean reset) {
        if (!reset) {
            saveMapState();
            return;
        }
        if (isNoStageSelected()) {
            mapRow = 0;
            mapCol = 0;
        } else {
            mapCol++;
            if (mapCol >= stageLayout[mapRow].length) {
                mapCol = 0;
                mapRow++;
                // Past the last row only the row is clamped and the column stays 0, so in tileSetA
                // advancing from row 3 column 2 lands on row 3 column 0, level 12.
                if (mapRow >= stageLayout.length) {
                    mapRow = (byte) (stageLayout.length - 1);
                }
            }
        }
        saveMapState();
        currentTileType = getCurrentTileType();
    }

    public static boolean isNoStageSelected() {
        return mapRow < 0 || mapCol < 0;
    }

    // negative ids draw the same text in its unselected style
    private static void drawStageEntry(Graphics g, int row, int col, int y, int selectedCol) {
        // Row and column labels use text ids from 201, so row 1 shows 202; the row label and text
        // 400 appear only when the layout has more than one row.
        if (selectedCol == col) {
            Ui.drawText(g, 20, 100, y);
            if (stageLayout.length > 1) {
                Ui.drawText(g, row + 200 + 1, 128, y);
                Ui.drawText(g, 400, 138, y);
            }
            Ui.drawText(g, col + 200 + 1, 148, y);
        } else {
            Ui.drawText(g, -20, 100, y);
            if (stageLayout.length > 1) {
                Ui.drawText(g, -row - 200 - 1, 128, y);
                Ui.drawText(g, -400, 138, y);
            }
            Ui.drawText(g, -col - 200 - 1, 148, y);
        }
    }

    /**
     * Picks the map image strip for a level id; 9 gives strip 4, source y 256, and ids above 14
     * fall back to 0.
     */
    private static byte getIconIndex(int tile) {
        switch (tile) {
            case 0:
            case 1:
            case 2:
                return 0;
            case 3:
                return 1;
            case 4:
            case 5:
            case 6:
                return 2;
            case 7:
                return 3;
            case 8:
            case 9:
            case 10:
                return 4;
            case 11:
                return 5;
            case 12:
            case 13:
                return 6;
            case 14:
                return 7;
            default:
                return 0;
        }
    }

    /**
     * Level id at the saved position, 0 when none is set or it no longer fits the layout.
     */
    private static byte getCurrentTileType() {
        if (mapRow < 0 || mapRow >= stageLayout.length || mapCol < 0 || mapCol >= stageLayout[mapRow].length) {
            return 0;
        }
        return (byte) stageLayout[mapRow][mapCol];
    }

    /**
     * Unchecked: callers keep both indices inside stageLayout.
     */
    private static byte getTileAt(int row, int col) {
        return (byte) stageLayout[row][col];
    }

    /**
     * The first index is checked against mapWidth and the second against mapHeight, matching the
     * [x][y] grid; out of range or with no grid the previous bits stay.
     */
    public static void selectCell(int row, int col) {
        if (revealGrid == null) {
            return;
        }
        if (row < 0 || row >= mapWidth || col < 0 || col >= mapHeight) {
            return;
        }
        currentCellFlags = revealGrid[row][col];
    }

    /**
     * True means hide: the cell has layer bits and none match the current cell. With current bits
     * 0b0010 a cell of 0b0100 is hidden, 0b0110 shown, and 0 always shown. Indices are not
     * checked.
     */
    public static boolean consumeRevealBit(int row, int col) {
        if (revealGrid == null) {
            return false;
        }
        if (revealGrid[row][col] == 0) {
            return false;
        }
        revealGrid[row][col] = (byte) (revealGrid[row][col] & 0xff);
        currentCellFlags = (byte) (currentCellFlags & 0xff);
        // a cell stays hidden unless it shares a layer bit with the current cell
        if ((currentCellFlags & revealGrid[row][col]) != 0) {
            return false;
        }
        return true;
    }

    public static String getStageResourcePath() {
        return "/s" + levelFileNames[currentLevel];
    }

    /**
     * Boss slot 0 to 3 for the first level of each stage, -1 elsewhere or while bosses are turned
     * off.
     */
    public static int getBossIndex() {
        if (GameObject.bossDisabled) {
            return -1;
        }
        switch (currentLevel) {
            case 0:
                return 0;
            case 4:
                return 1;
            case 8:
                return 2;
            case 12:
                return 3;
            default:
                return -1;
        }
    }

    public static void togglePause() {
        paused = !paused;
    }

    public static boolean isPaused() {
        return paused;
    }

    /**
     * drawScreenBuffer passes processAlpha as true, so the top byte of the colour sets how opaque
     * the fill is.
     */
    public static void fillScreen(int color) {
        if (screenBuffer == null) {
            return;
        }
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                int index = x + (y * 240);
                screenBuffer[index] = color;
            }
        }
    }

    public static void drawScreenBuffer(Graphics g) {
        if (screenBuffer == null) {
            return;
        }
        g.drawRGB(screenBuffer, 0, 240, 0, 0, 240, 240, true);
    }

    public static void resetMapState() {
        mapCol = -1;
        mapRow = -1;
        currentTileType = 0;
        Sound.reset();
    }

    /**
     * Reads row, column, the Sound state and maxProgress, the order saveMapState writes. A missing
     * record, a failed read or a position that no longer fits stageLayout all reset to no
     * selection; maxProgress keeps its old value when it was not read.
     */
    public static void loadMapState() {
        DataInputStream dis;
        ByteArrayInputStream bais = SaveStore.load((byte) 1);
        if (bais == null) {
            currentTileType = 0;
            mapCol = -1;
            mapRow = -1;
        } else {
            try {
                dis = new DataInputStream(bais);
                mapRow = dis.readByte();
                mapCol = dis.readByte();
                Sound.readState(dis);
                maxProgress = dis.readByte();
                if (mapRow < 0 || mapRow >= stageLayout.length || mapCol < 0 || mapCol >= stageLayout[mapRow].length) {
                    currentTileType = 0;
                    mapCol = -1;
                    mapRow = -1;
                    System.out.println("omg");
                } else {
                    currentTileType = getCurrentTileType();
                }
            } catch (Exception e) {
                currentTileType = 0;
                mapCol = -1;
                mapRow = -1;
            }
        }
        // Loaded once and kept for every later call.
        if (mapImage == null) {
            try {
                mapImage = Image.createImage("/stage_map.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * maxProgress only grows here, up to the id at the position just written when that is larger.
     */
    private static void saveMapState() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeByte(mapRow);
            dos.writeByte(mapCol);
            Sound.writeState(dos);
            currentTileType = getCurrentTileType();
            if (currentTileType > maxProgress) {
                maxProgress = currentTileType;
            }
            dos.writeByte(maxProgress);
            SaveStore.save((byte) 1, baos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
