/*
 * Runs a tile-based stage. A record-backed menu picks a stage id, and startStage marks it for
 * loading. advanceLoad must then be called once per frame until isLoading turns false; it reads
 * the stage's image, layered tile map, collision grid, MapData, object and trigger files in a
 * fixed order. After that, drawMap moves the shared camera toward a follow target, draws only the
 * visible tiles and then calls MapData.render, while the collision queries answer walkability,
 * line of sight and traps from one grid. All state is static and shared, and the menu position and
 * unlockedLevel persist through saveRecord and loadRecord in one fixed field order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏关卡管理器
 * 负责关卡资源管理、地图渲染、碰撞检测及相机系统
 */
public final class StageManager implements RandomSource {
    // 各关卡的双层图片路径
    private static final String[][] levelLayerImages = new String[][] {
            {"/stage1_lv0.png", "/stage1_lv1.png"},
            {"/stage1_lv0.png", "/stage1_lv1.png"},
            {"/stage1_lv0.png", "/stage1_lv1.png"},
            {"/stage1_lv0.png", "/stage1_lv1.png"},
            {"/stage2_lv0.png", "/stage2_b.png"},
            {
                    "/stage2_lv0.png", "/stage2_d.png"
            },
            {"/stage2_lv0.png", "/stage2_f.png"},
            {"/stage2_4_lv0.png", "/stage2_4_lv1.png"},
            {
                    "/stage3_lv0_0.png", "/stage3_lv1.png"
            },
            {"/stage3_lv0_0.png", "/stage3_lv1.png"},
            {"/stage3_lv0_1.png", "/stage3_lv1.png"},
            {"/stage3_lv0_0.png", "/stage3_lv1.png"},
            {
                    "/stage4_lv0_0.png", "/stage4_lv1.png"
            },
            {"/stage4_lv0_1.png", "/stage4_lv1.png"},
            {"/stage4_lv0_0.png", "/stage4_lv1.png"},
            {"/stage1_lv0.png", "/stage1_lv1.png"},
            {
                    "/stage1_lv0.png", "/stage1_lv1.png"
            },
            {"/stage1_lv0.png", "/stage1_lv1.png"},
            {"/stage1_lv0.png", "/stage1_lv1.png"},
            {}
    };
    // 各关卡实际加载的底层图片路径
    private static final String[][] baseLayerImages = new String[][] {
            {"/stage1_lv0.png"}, {"/stage1_lv0.png"}, {"/stage1_lv0.png"}, {"/stage1_lv0.png"},
            {"/stage2_lv0.png"}, {"/stage2_lv0.png"}, {"/stage2_lv0.png"}, {"/stage2_4_lv0.png"},
            {"/stage3_lv0_0.png"}, {"/stage3_lv0_0.png"}, {"/stage3_lv0_1.png"}, {"/stage3_lv0_0.png"},
            {"/stage4_lv0_0.png"}, {"/stage4_lv0_0.png"}, {"/stage4_lv0_0.png"}, {"/stage1_lv0.png"},
            {"/stage1_lv0.png"}, {"/stage1_lv0.png"}, {"/stage1_lv0.png"},
            {}
    };
    // 按关卡索引选取图层资源表
    private static final String[][] levelImageTable= baseLayerImages;
    // 关卡数据文件路径表
    public static final String[] stageDataPaths = new String[]{
            "/stage1_1", "/stage1_2", "/stage1_3", "/stage1_4",
            "/stage2_1", "/stage2_2", "/stage2_3", "/stage2_4",
            "/stage3_1", "/stage3_2", "/stage3_3", "/stage3_4",
            "/stage4_1", "/stage4_2", "/stage4_3", "/nightmare",
            "/ending_bad", "/ending_good", "/ending_normal", "/wakeup"
    };
    // 按章节分组的关卡编号
    public static final byte[][] stagesByChapter= new byte[][] {
            new byte[] { 0, 1, 2, 3 },
            new byte[] { 4, 5, 6, 7 },
            new byte[] { 8, 9, 10, 11 },
            new byte[] { 12, 13, 14 }
    };
    // 关卡编号分组A
    public static final byte[][] stageLayoutA= new byte[][] {
            new byte[] { 0, 1, 2, 3 },
            new byte[] { 12, 14 }
   };
    // 关卡编号分组B
    public static final byte[][] stageLayoutB= new byte[][] { new byte[] { 0, 1, 12, 14 } };
    // 关卡编号分组C
    public static final byte[][] stageLayoutC= new byte[][] { new byte[] { 0, 12, 14 } };
    // 当前用于关卡选择的分组表
    public static byte[][] stageLayout= stageLayoutB;
    // 图块的8种变换编号
    private static final int[] tileTransforms= new int[] {
            0,
            1,
            2,
            3,
            4,
            5,
            6,
            7
    };
    // 当前加载的图层图片
    private static Image[] tileImages= null;
    /**
     * Stage id whose resources are loaded, or -1 when none is loaded. It indexes levelImageTable
     * and stageDataPaths, so valid ids are 0..19, and startStage skips reloading when asked for
     * the id already held here.
     */
    public static int currentStage= -1;

    // 每层地图的图块编号与属性
    private static short[][][] tileIds;
    /**
     * Per cell, the high four bits choose the entry of tileImages and the low four bits index
     * tileTransforms. Both arrays are indexed [layer][first map dimension][second], matching the
     * read order in loadMapFile.
     */
    private static byte[][][] tileAttrs;

    // 碰撞网格与标志位网格
    private static byte[][] collisionGrid;
    /**
     * isFlagUnmasked reports a cell only when the cell's flags share no bit with this mask.
     */
    private static byte flagMask;
    private static byte[][] flagGrid;

    // 地图层数与尺寸（图块数）
    public static int mapLayers;
    /**
     * The first dimension, mapRows, is the horizontal tile count and mapCols is the vertical one.
     * updateCamera and drawMap multiply both by the 24-pixel tile size.
     */
    public static int mapRows;
    public static int mapCols;
    /**
     * Tiles per row in each loaded sheet, from the unscaled sheet width divided by 24. drawMap
     * turns a tile id into a source cell with it; for example, 10 per row puts id 23 at column 3,
     * row 2.
     */
    private static int[] tilesPerRow;

    // 相机系统
    public static Camera camera= new Camera();
    /**
     * When true, updateCamera leaves the camera where it is; setFollowTarget clears it.
     */
    private static boolean cameraFrozen;
    /**
     * Per axis, 0 snaps the camera to the target each frame and 1 eases toward it. A new follow
     * target sets both axes to 1, and reaching the target or a map edge drops an axis back to 0.
     */
    private static int scrollModeX= 0;
    private static int scrollModeY= 0;
    /**
     * Object the camera centres on. While it is null updateCamera does nothing, and both
     * unloadStage and load step 5 clear it.
     */
    private static TileBounds followTarget;

    // 关卡加载状态
    private static boolean loading= false;
    /**
     * Index of the next advanceLoad step, 0..12; startStage resets it to 0.
     */
    private static byte loadStep= 0;
    private static final String[] loadStepNames = new String[] {
            "\u8bfb\u53d6\u56fe\u7247",
            "\u8bfb\u53d6\u80cc\u666f",
            "\u8bfb\u53d6\u5730\u56fe",
            "\u8bfb\u53d6\u78b0\u649e",
            "\u8bfb\u53d6\u8def\u7ecf",
            "\u8bfb\u53d6\u5149\u7167",
            "\u8bfb\u53d6\u7269\u4f53",
            "\u8bfb\u53d6\u89e6\u53d1",
            "\u8bfb\u53d6\u201c\u5c42\u201d",
            "\u8bfb\u53d6\u6587\u5b57",
            "\u521d\u59cb\u5316\u53c2\u6570",
            "\u7269\u54c1\u521d\u59cb\u5316",
            "\u8bfb\u53d6\u5b8c\u6210"
    };

    // 加载提示文本
    private static String[]tips;
    private static String[] currentTipLines;

    /**
     * Image.createImage rejects a width or height of zero or less, so the scaled size is floored
     * at 1.
     */
    private static Image scratchImageA= Image.createImage(Draw.scale(1) <= 0 ? 1 : Draw.scale(1), Draw.scale(1) <= 0 ? 1 : Draw.scale(1));
    static {
        scratchImageA.getGraphics();
    }
    private static Image scratchImageB= Image.createImage(Draw.scale(1) <= 0 ? 1 : Draw.scale(1), Draw.scale(1) <= 0 ? 1 : Draw.scale(1));
    static {
        scratchImageB.getGraphics();
    }

    /**
     * Counts 0..11, advanced once per drawMap call.
     */
    private static int animTick= 0;
    // 加载阶段动画
    public static int loadingDots= 0;
    /**
     * Top of the Loading line: 200, or higher when four large lines would not fit. For example,
     * largeSize 40 gives 320 - 160 = 160.
     */
    public static final int loadingTextY= 320 - UiConstants.largeSize * 4 > 200 ? 200 : 320 - UiConstants.largeSize * 4;
    /**
     * Frames of camera shake left; startShake sets 6 and updateCamera spends one per call.
     */
    private static int shakeFrames= 0;
    /**
     * Frames of flash left. drawFlash fills white on odd counts and counts down each call, so a
     * count of 4 gives clear, white, clear, white.
     */
    private static int flashFrames= 0;

    // 关卡选择状态
    public static byte selectedStage= 0;
    /**
     * Saved menu position as a row and column of stageLayout, -1 for none. saveRecord and
     * loadRecord persist it, and recordStage turns it into a stage id.
     */
    private static byte selectedRow= -1;
    private static byte selectedCol= -1;
    /**
     * Exclusive bound on selectable stage ids: the menu confirms, or moves down onto, only cells
     * whose id is below it. saveRecord raises it to the recorded stage, and onGameClear sets it to
     * 15.
     */
    private static byte unlockedLevel= 0;

    /**
     * Menu cursor into stageLayout, separate from the saved position. cellAt reads it without
     * bounds checks, so it must stay inside the table.
     */
    private static byte cursorRow= 0;
    private static byte cursorCol= 0;

    /**
     * While true, drawMap clears the screen and draws nothing else; load step 10 clears it.
     */
    private static boolean paused= false;

    /**
     * Pixels for drawSnapshot, 240 wide by 320 high, so the array needs at least 76800 values once
     * set.
     */
    private static int[] snapshotPixels= null;

    // 返回固定值 2
    public static int getStageMusic() {
        return 2;
    }

    // 加载提示文本文件
    public static void loadTips() {
        // startStage picks a random line from these, so this must run first and yield at least one
        // line; Random.nextInt rejects a bound of zero.
        tips = Draw.loadLines("/tips");
    }

    // 是否正在加载关卡
    public static boolean isLoading() {
        return loading;
    }

    // 分步加载关卡资源（每帧推进）
    public static void advanceLoad() {
        // Steps 5 and 6 set this from their callees, holding the load on that step until the
        // callee reports done.
        boolean advance = true;
        switch(loadStep) {
            case 0: {
                tileImages = null;
                try {
                    // levelImageTable is baseLayerImages, so each stage loads one sheet. The empty
                    // last entry, for stage 19, leaves tileImages empty, which drawMap treats as
                    // nothing to draw.
                    tileImages = new Image[StageManager.levelImageTable[StageManager.currentStage].length];
                    tilesPerRow= new int[StageManager.levelImageTable[StageManager.currentStage].length];
                    for(int i= 0; i < StageManager.levelImageTable[StageManager.currentStage].length; ++i) {
                        // Each path becomes "/s" plus the table entry, an absolute resource path.
                        StageManager.tileImages[i] = Image.createImage("/s" + StageManager.levelImageTable[StageManager.currentStage][i]);
                        // Sheets are cut into 24-pixel cells measured in unscaled units; for
                        // example, an unscaled width of 240 gives 10 tiles per row.
                        StageManager.tilesPerRow[i] = Draw.unscale(StageManager.tileImages[i].getWidth()) / 24;
                    }
                    break;
                } catch(IOException e) {
                    e.printStackTrace();
                    break;
                }
            }
            case 1: {
                break;
            }
            case 2: {
                // The map, collision, MapData, object and trigger files share the stage's path
                // from stageDataPaths and differ only in extension.
                StageManager.loadMapFile("/s" + StageManager.stageDataPaths[StageManager.currentStage] + ".mmap");
                break;
            }
            case 3: {
                StageManager.loadCollisionFile("/s" + StageManager.stageDataPaths[StageManager.currentStage] + ".col");
                break;
            }
            case 4: {
                MapData.loadMap("/s" + StageManager.stageDataPaths[StageManager.currentStage] + ".wpp");
                break;
            }
            case 5: {
                StageManager.followTarget = null;
                // This step repeats on later frames until tickCenter returns true.
                advance = Compass.tickCenter(0, 240, 300);
                break;
            }
            case 6: {
                // This step repeats on later frames until loadStageStep returns true.
                advance = GameObject.loadStageStep("/s" + StageManager.stageDataPaths[StageManager.currentStage] + ".obj2");
                break;
            }
            case 7: {
                GameObject.linkTriggers("/s" + StageManager.stageDataPaths[StageManager.currentStage] + ".pzl");
                break;
            }
            case 8: {
                break;
            }
            case 9: {
                break;
            }
            case 10: {
                StageManager.paused = false;
                break;
            }
            case 11: {
                // One update pass over all objects runs before loading is declared over.
                GameObject.updateAll();
                break;
            }
            case 12: {
                // Clearing loading ends the sequence. Later calls land here again because loadStep
                // is held at 12.
                StageManager.loading = false;
                System.out.println("load over");
                break;
            }
            default: {
                break;
            }
        }

        if(advance) {
            ++StageManager.loadStep;
        }

        // Holding the index at 12 means extra calls repeat only the final step.
        if(StageManager.loadStep > 12) {
            StageManager.loadStep = 12;
        }
    }

    // 加载画面绘制
    public static void drawLoading(Graphics graphics) {
        graphics.setColor(0);
        Draw.fillRect(graphics, 0, 0, 240, 320);
        graphics.setColor(16777215);
        int tipTop = StageManager.loadingTextY;
        // Moves the Loading line up when the tips plus two lines would run past the screen bottom;
        // for example, largeSize 20 with 5 lines caps it at 320 - 140 = 180.
        if(StageManager.currentTipLines != null && tipTop > 320 - UiConstants.largeSize * (StageManager.currentTipLines.length + 2)) {
            tipTop = 320 - UiConstants.largeSize * (StageManager.currentTipLines.length + 2);
        }
        // Anchor 17 equals Graphics.TOP | HCENTER, centring the word on x 120.
        Draw.drawString(graphics, "Loading", 120, tipTop,  17, GameState.fonts[1] );
        // Starting from 0, successive frames draw one, two, then zero dots in turn.
        ++StageManager.loadingDots;
        StageManager.loadingDots %= 3;

        String dots = " ";

        for(int i = 0; i < StageManager.loadingDots; ++i) {
            dots = dots + ".";
        }

        int txt_width = UiConstants.font.stringWidth("Loading");
        if(GameState.fonts[1] != null) {
            txt_width = GameState.fonts[1].width("Loading");
        }
        // The shift applies after the sum, so x = (240 + width) / 2, the right edge of the centred
        // word, and anchor 20 equals TOP | LEFT. A 60-pixel word puts the dots at 150.
        Draw.drawString(graphics, dots, 240 + Draw.unscale(txt_width) >> 1, tipTop,  20, GameState.fonts[1] );
        // Needs currentTipLines, which startStage sets. Anchor 33 equals BOTTOM | HCENTER, so the
        // label ends one line above the first tip.
        Draw.drawString(graphics, "tips:", 120, 320 - UiConstants.largeSize * StageManager.currentTipLines.length,   33, GameState.fonts[1] );

        for(int i = 0; i < StageManager.currentTipLines.length; ++i) {
            // Line i ends at 320 - largeSize * (n - 1 - i), so the last tip touches the screen
            // bottom and earlier ones stack above it.
            Draw.drawString(graphics, StageManager.currentTipLines[i], 120, 320 - UiConstants.largeSize * (StageManager.currentTipLines.length - 1 - i), 33, GameState.fonts[1]);
        }

    }

    // 外部调用设置当前关卡
    public static void setSelectedStage(int stage) {
        // Only records the id; enterStage starts loading it.
        StageManager.selectedStage = ((byte)stage);
    }

    // 第四章第三关判定
    public static boolean isStage4Third() {
        return StageManager.currentStage == 14;
    }

    // 结局场景判定
    public static boolean isEndingScene() {
        if(StageManager.currentStage != 16 && StageManager.currentStage != 17 && StageManager.currentStage != 18) {
            return false;
        }
        return true;
    }

    // 噩梦关卡判定
    public static boolean isNightmareStage() {
        return StageManager.currentStage == 15;
    }

    // 唤醒场景判定
    public static boolean isWakeupStage() {
        return StageManager.currentStage == 19;
    }

    // Quick play: a single stage outside the record; no menu enters it, so it stays off
    private static boolean quickPlay= false;

    public static boolean isQuickPlay() {
        return StageManager.quickPlay;
    }

    // The HUD bar is hidden in the cutscene stages, the same ones that lock the pause menu
    public static boolean isHudHidden() {
        // True for stages 16..19.
        return StageManager.isEndingScene() || StageManager.isWakeupStage();
    }

    // 通关存档并重置选中状态
    public static void onGameClear() {
        // Sets unlockedLevel to 15 so ids 0..14 count as unlocked, then clears the saved position.
        // saveRecord then sees recordStage 0, which does not exceed 15, so 15 is the value stored.
        StageManager.unlockedLevel = 15;
        StageManager.selectedCol = -1;
        StageManager.selectedRow = StageManager.selectedCol;
        System.out.print("stage clear record save");
        StageManager.saveRecord();
    }

    // 进入当前选中的关卡
    public static void enterStage() {
        // Starts the id last chosen by the menu or by setSelectedStage.
        StageManager.startStage(StageManager.selectedStage);
    }

    // 启动指定关卡（避免重复加载）
    private static void startStage(int stage) {
        // Asking for the loaded stage again keeps its resources and load state.
        if(StageManager.currentStage != stage) {
            // Unloading runs before currentStage changes, because unloadStage ends by resetting
            // currentStage to -1.
            StageManager.unloadStage();
            StageManager.currentStage = stage;
            StageManager.loading = true;
            StageManager.loadStep = 0;
            // Wraps a random tip to 230 pixels for drawLoading.
            StageManager.currentTipLines = Draw.wrapText(StageManager.tips[RandomSource.random.nextInt(StageManager.tips.length)], 230, GameState.fonts[1]);
        }
    }

    // 释放当前关卡资源
    public static void unloadStage() {
        if(StageManager.tileImages != null) {
            // Drops the references to each sheet and to the map, collision, MapData and object
            // data, then requests garbage collection so that memory can be reclaimed before the
            // next stage loads.
            for(int i2 = 0; i2 < StageManager.tileImages.length; ++i2) {
                StageManager.tileImages[i2] = null;
            }

            StageManager.tileImages = null;
        }

        StageManager.tilesPerRow = null;
        StageManager.clearTiles();
        StageManager.clearCollision();
        MapData.unload();
        StageManager.followTarget = null;
        GameObject.clearAll();
        StageManager.currentStage = -1;
        QuickTimeEvent.stop();
        System.gc();
    }

    // 读取分层地图数据文件
    private static void loadMapFile(String path) {
        // File layout: a byte layer count, int mapRows, int mapCols, then for each layer, row and
        // column a byte sheet index, a short tile id and a byte transform.
        DataInputStream data = new DataInputStream("".getClass().getResourceAsStream(path));
        try {
            StageManager.mapLayers = data.readByte();
            StageManager.mapRows = data.readInt();
            StageManager.mapCols = data.readInt();
            // The arrays are replaced before any cell is read, so a later read error leaves the
            // remaining cells 0, which drawMap skips as empty tiles.
            StageManager.tileIds = new short[StageManager.mapLayers][StageManager.mapRows][StageManager.mapCols];
            StageManager.tileAttrs = new byte[StageManager.mapLayers][StageManager.mapRows][StageManager.mapCols];

            int layer = 0;
            while(layer < StageManager.mapLayers) {
                int row = 0;
                while(row < StageManager.mapRows) {
                    int col = 0;
                    while(col < StageManager.mapCols) {
                        byte imageIndex = data.readByte();
                        StageManager.tileIds[layer][row][col] = data.readShort();
                        // 高4位为图片索引，低4位为变换编号
                        StageManager.tileAttrs[layer][row][col] = (byte)(imageIndex << 4 & 240 | data.readByte() & 15);
                        ++col;
                    }

                    ++row;
                }

                ++layer;
            }

        } catch(Exception ignored) {
        } finally {
            try {
                data.close();
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
    }

    // 释放地图图块数据
    private static void clearTiles() {
        StageManager.tileIds = null;
        StageManager.tileAttrs = null;
    }

    // 读取碰撞数据文件
    private static void loadCollisionFile(String path) {
        // File layout: int width, int height, then width * height bytes with x in the outer loop,
        // so collisionGrid[x][y] matches the queries below. A read error leaves later cells 0,
        // which is open and not solid.
        DataInputStream data = new DataInputStream("".getClass().getResourceAsStream(path));
        try {
            int width = data.readInt();
            int height = data.readInt();
            StageManager.collisionGrid = new byte[width][height];
            int x = 0;
            while(x < width) {
                int y = 0;
                while(y < height) {
                    StageManager.collisionGrid[x][y] = data.readByte();
                    ++y;
                }

                ++x;
            }

        } catch(Exception ignored) {
        } finally {
            try {
                data.close();
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
    }

    // 释放碰撞网格
    private static void clearCollision() {
        StageManager.collisionGrid = null;
    }

    // 设置相机跟随目标
    public static void setFollowTarget(TileBounds target) {
        // A null target is ignored and the current one is kept.
        if(target == null) {
            return;
        }

        // Only a different target starts easing; setting the same target again leaves the current
        // scroll modes as they are.
        if(StageManager.followTarget != target) {
            StageManager.scrollModeX = 1;
            StageManager.scrollModeY = 1;
        }

        StageManager.followTarget = target;
        StageManager.setCameraFrozen(false);
    }

    // 重置相机到跟随目标
    public static void resetCamera() {
        if(StageManager.followTarget != null) {
            // Snap mode on both axes plus an immediate update jumps the camera onto the target in
            // one call.
            StageManager.scrollModeX= 0;
            StageManager.scrollModeY= 0;
            StageManager.updateCamera();
        }
    }

    // 冻结/解冻相机
    private static void setCameraFrozen(boolean frozen) {
        StageManager.cameraFrozen = frozen;
    }

    // 更新相机位置（跟随、边界、震屏）
   private static void updateCamera() {
        // Nothing moves while frozen or without a target, and no shake frames are spent.
        if(StageManager.followTarget == null || StageManager.cameraFrozen) {
            return;
        }

        // drawMap reads the first grid dimension as the horizontal tile index, so mapRows is the
        // horizontal tile count here. A map narrower than the 240-pixel view is centred instead of
        // scrolled: 8 tiles (192 px) gives camera.x = -24.
        if(mapRows * 24 < 240) {
            camera.x = (mapRows * 24 - 240) / 2;
       } else {
            StageManager.updateCameraX();
            // Clamping to a map edge also ends any easing on that axis.
            if(camera.x < 0) {
               camera.x = 0;
               StageManager.scrollModeX = 0;
            } else if(camera.x > mapRows * 24 - 240) {
               camera.x = mapRows * 24 - 240;
               StageManager.scrollModeX = 0;
           }
       }

        // The vertical view is 300 pixels, so a shorter map is centred the same way; for example,
        // 10 tiles (240 px) gives camera.y = -30.
        if(mapCols * 24 < 300) {
            camera.y = (mapCols * 24 - 300) / 2;
        } else {
            StageManager.updateCameraY();
            if(camera.y < 0) {
                camera.y = 0;
                StageManager.scrollModeY = 0;
            } else if(camera.y > mapCols * 24 - 300) {
                camera.y = mapCols * 24 - 300;
                StageManager.scrollModeY = 0;
            }
        }

        StageManager.camera.x -= 0;
        StageManager.camera.y -= 0;
        if(StageManager.shakeFrames > 0) {
            // Each axis is offset by -4..4 pixels per shaking frame.
            StageManager.camera.x += RandomSource.random.nextInt(9) - 4;
            StageManager.camera.y += RandomSource.random.nextInt(9) - 4;
            --StageManager.shakeFrames;
        }
    }

    // 相机X轴跟随/平滑过渡
    private static void updateCameraX() {
        switch(StageManager.scrollModeX) {
            case 0: {
                // The target's focus sits 120 pixels from the left, the centre of the 240-pixel
                // view; updateCamera clamps the result.
                StageManager.camera.x = StageManager.followTarget.getFocusX() - 120;
                break;
            }
            case 1: {
                // Easing aims at the focus minus 120, floored at 0.
                int targetX= StageManager.followTarget.getFocusX() - 120 < 0 ? 0 : StageManager.followTarget.getFocusX() - 120;
                // step is one fifth of the remaining distance in hundredths of a pixel, and the
                // move adds two more pixels toward the target. For example, going from 100 toward
                // 200 gives step 2000 and a move of 20 + 2 = 22, ending at 122.
                int step = (targetX - StageManager.camera.x) * 100 / 5;
                StageManager.camera.x += step / 100 + (step == 0 ? 0 : (step > 0 ? 2 : -2));
                // Easing ends once the camera reaches or passes the target. From 199 toward 200,
                // step 20 moves 0 + 2 to 201, the product 20 * -100 is negative, and snap mode
                // takes over from the next frame.
                if(step * (targetX * 100 - StageManager.camera.x * 100) <= 0) {
                    StageManager.scrollModeX = 0;
                }

                break;
            }
        }
    }

    // 相机Y轴跟随/平滑过渡
    private static void updateCameraY() {
        switch(StageManager.scrollModeY) {
            case 0: {
                // 150 is half the 300-pixel view height.
                StageManager.camera.y = StageManager.followTarget.getFocusY() - 150;
                break;
            }
            case 1: {
                int targetY= StageManager.followTarget.getFocusY() - 150 < 0 ? 0 : StageManager.followTarget.getFocusY() - 150;
                // Same easing as the horizontal axis with the 150 offset; from 0 toward 100, step
                // is 2000 and the camera moves 22.
                int step = (targetY - StageManager.camera.y) * 100 / 5;
                StageManager.camera.y += step / 100 + (step == 0 ? 0 : (step > 0 ? 2 : -2));
                if(step * (targetY * 100 - StageManager.camera.y * 100) <= 0) {
                    StageManager.scrollModeY = 0;
                }

                break;
            }
        }
    }

    // 获取相机坐标
    public static Camera getCamera() {
        return StageManager.camera;
    }

    // 绘制地图（图层、裁剪、路点）
    public static void drawMap(Graphics graphics) {
        // The camera moves before the visible range is computed, so the tiles drawn and the camera
        // agree this frame.
        StageManager.updateCamera();
        StageManager.animTick += 1;
        StageManager.animTick %= 12;
        graphics.setColor(0);
        Draw.fillRect(graphics, 0, 0, 240, 320);
        // A paused stage, or one with no sheets, shows only the black clear.
        if(StageManager.paused) {
            return;
        }

        if(StageManager.tileImages.length == 0) {
            return;
        }

        // Visible tile range, inclusive, kept inside the map. With camera.x = 30: startCol 1 and
        // endCol (30 + 239) / 24 = 11. A centred map or a shake at an edge puts the camera past it.
        int startCol = Math.max(0, (StageManager.camera.x + 0) / 24);
        int startRow = Math.max(0, (StageManager.camera.y + 0) / 24);
        int endCol = (Math.min(mapRows * 24, StageManager.camera.x + 0 + 240) - 1) / 24;
        int endRow = (Math.min(mapCols * 24, StageManager.camera.y + 0 + 300) - 1) / 24;
        int layer = 0;
        while(layer < StageManager.mapLayers) {
            int col = startCol;
            while(col <= endCol) {
                int row = startRow;
                while(row <= endRow) {
                    // The first index is horizontal, so col, derived from camera.x, selects the
                    // first dimension.
                    short tileId = StageManager.tileIds[layer][col][row];
                    byte attr = StageManager.tileAttrs[layer][col][row];
                    if(tileId > 0) {
                        // The mask drops the sign bits that the shift brings in from a negative
                        // byte, leaving a sheet index of 0..15.
                        int imageIndex = attr >> 4 & 15;
                        // With 10 tiles per row, id 23 reads the 24x24 region at (72, 48), drawn
                        // at the tile's map position minus the camera, all scaled. The transform
                        // nibble must be 0..7 to index tileTransforms, and anchor 20 equals TOP |
                        // LEFT.
                        Draw.drawRegion(graphics, StageManager.tileImages[imageIndex], Draw.scale(tileId % StageManager.tilesPerRow[imageIndex] * 24), Draw.scale(tileId / StageManager.tilesPerRow[imageIndex] * 24), Draw.scale(24), Draw.scale(24), StageManager.tileTransforms[attr & 15], Draw.scale(col * 24) - Draw.scale(StageManager.camera.x), Draw.scale(row * 24) - Draw.scale(StageManager.camera.y), 20);
                    }

                    ++row;
                }

                ++col;
            }

            ++layer;
        }

        // MapData draws over every tile layer.
        MapData.render(graphics);
    }

    // 绘制屏幕边框
    public static void drawFrame(Graphics graphics) {
        graphics.setColor(0);
        Draw.fillRect(graphics, 0, 0, 240, 0);
        Draw.fillRect(graphics, 0, 300, 240, 0);
        Draw.fillRect(graphics, 0, 0, 0, 320);
        Draw.fillRect(graphics, 240, 0, 0, 320);
    }

    // 绘制闪屏效果
    public static void drawFlash(Graphics graphics) {
        if(StageManager.flashFrames <= 0) {
            return;
        }

        if(StageManager.flashFrames % 2 == 1) {
            graphics.setColor(16777215);
            Draw.fillRect(graphics, 0, 0, 240, 320);
        }

        --StageManager.flashFrames;
    }

    // 判断地图格子可通行
    public static boolean isOpen(int x, int y) {
        // Cells outside the grid, or any cell when no grid is loaded, count as open; only -1
        // blocks movement.
        if(StageManager.collisionGrid == null || x < 0 || x >= StageManager.collisionGrid.length || y < 0 || y >= StageManager.collisionGrid[0].length) {
            return true;
        }

        return StageManager.collisionGrid[x][y] != -1;
    }

    // 判断地图格子是否阻挡视线（碰撞值为1或2）
    private static boolean isSolid(int x, int y) {
        // Outside the grid nothing blocks sight. Values 1 and 2 block it, while -1 blocks movement
        // but not sight.
        if(StageManager.collisionGrid == null || x < 0 || x >= StageManager.collisionGrid.length || y < 0 || y >= StageManager.collisionGrid[0].length) {
            return false;
        }

        return StageManager.collisionGrid[x][y] == 1 || StageManager.collisionGrid[x][y] == 2;
    }

    // 判断地图格子碰撞值是否为2
    public static boolean isTrap(int x, int y) {
        // Value 2 is both a trap and a sight-blocking cell.
        if(StageManager.collisionGrid == null || x < 0 || x >= StageManager.collisionGrid.length || y < 0 || y >= StageManager.collisionGrid[0].length) {
            return false;
        }

        return StageManager.collisionGrid[x][y] == 2;
    }

    // 射线检测两点间是否畅通
    private static boolean isPathClear(int fromX, int fromY, int toX, int toY) {
        // Pixel coordinates become 24-pixel tile indices before the line is built.
        int startX = fromX / 24;
        int startY = fromY / 24;
        int endX = toX / 24;
        int endY = toY / 24;
        LinearEquation line = new LinearEquation(startX, startY, endX, endY);
        if(line.isValidLine()) {
            // For a span at least as wide as it is tall, one tile per column is checked at the
            // line's y for that column. The larger end column is not checked, because the loop
            // stops before it.
            if(line.isCoefAZero() || Math.abs(startX - endX) >= Math.abs(startY - endY)) {
                int i = startX <= endX ? startX : endX;
                int i2 = startX > endX ? startX : endX;
                for(int x = i; x < i2; ++x) {
                    if(StageManager.isSolid(x, line.yForX(x))) {
                        return false;
                    }
                }
            }

            // For a taller span, each row is checked at its x on the line, and a clear walk
            // returns true here.
            if(line.isCoefBZero() || Math.abs(startX - endX) < Math.abs(startY - endY)) {
                int i = startY <= endY ? startY : endY;
                int i2 = startY > endY ? startY : endY;
                for(int y = i; y < i2; ++y) {
                    int x = line.xForY(y);
                    if(StageManager.isSolid(x, y)) {
                        return false;
                    }
                }
                return true;
            }
        } else if(StageManager.isSolid(startX, startY)) {
            return false;
        }

        // A valid wide line that clears every column, without entering the row walk, ends here as
        // clear.
        return true;
    }

    // 判断两对象间是否可达
    public static boolean canReach(GameObject user, GameObject target) {
        // A user in the visible region reaches any target without a line test.
        if(user.isVisibleRegion()) {
            return true;
        }

        return StageManager.canEnter(user.x, user.y, target);
    }

    // 判断从起点到目标是否可进入
    public static boolean canEnter(int x, int y, GameObject target) {
        if(target.isInActiveRegion()) {
            return false;
        }

        if(target.isVisibleRegion()) {
            return true;
        }

        // Coordinates are shifted down by 6 before isPathClear divides by 24, so a point 3072
        // units across lands on pixel 48, tile 2.
        return StageManager.isPathClear(x >> 6, y >> 6, target.x >> 6, target.y >> 6);
    }

     // 判断点是否在视野附近（带边距）
    public static boolean isNearView(int x, int y, int margin) {
        // Inclusive test against the 240x300 view grown by margin on every side; a negative margin
        // shrinks the view instead.
        return x < StageManager.camera.x + 0 - margin || x > StageManager.camera.x + 0 + 240 + margin || y < StageManager.camera.y + 0 - margin || y > StageManager.camera.y + 0 + 300 + margin ? false : true;
    }

    // 判断矩形是否在视野内
    public static boolean isRectVisible(int x, int y, int w, int h, int margin) {
        // x and y are the rectangle's centre and w, h its full size; any overlap with the widened
        // view counts as visible.
        return x + (w >> 1) < StageManager.camera.x + 0 - margin || x - (w >> 1) > StageManager.camera.x + 0 + 240 + margin || y + (h >> 1) < StageManager.camera.y + 0 - margin || y - (h >> 1) > StageManager.camera.y + 0 + 300 + margin ? false : true;
    }

    // 触发屏幕震动
    public static void startShake() {
        // Calling again during a shake resets the count to six rather than adding to it.
        StageManager.shakeFrames = 6;
    }

    // 刷新当前关卡ID
    public static void refreshSelectedStage() {
        StageManager.selectedStage = StageManager.recordStage();
    }

    // 重置光标到第一项
    public static void resetCursor() {
        StageManager.cursorRow = 0;
        StageManager.cursorCol = 0;
    }

    // 处理选择菜单输入，返回是否确认
    public static boolean handleSelectionInput() {
        // selectedStage is synced to the cursor before input, so a confirm without movement uses
        // the current cell.
        StageManager.selectedStage = StageManager.cellAt(StageManager.cursorRow, StageManager.cursorCol);
        int prevCol= StageManager.cursorCol;
        int prevRow = StageManager.cursorRow;
        if(Input.isPressed(Input.downKey)) {
            // Down moves to the next cell, continues on the next row's first cell, and stops at
            // the last cell of the table. With the single row of stageLayoutB, down from column 3
            // stays at column 3.
            ++StageManager.cursorCol;
            if(StageManager.cursorCol >= stageLayout [StageManager.cursorRow].length) {
                ++StageManager.cursorRow;
                if(StageManager.cursorRow >= stageLayout.length) {
                    StageManager.cursorRow = ((byte)(StageManager.stageLayout.length - 1));
                    StageManager.cursorCol = ((byte)(StageManager.stageLayout[StageManager.cursorRow].length - 1));
                }
                else {
                    StageManager.cursorCol = 0;
                }
            }

            StageManager.selectedStage = StageManager.cellAt(StageManager.cursorRow, StageManager.cursorCol);
            // A locked target cell undoes the move. For example, with stageLayoutB and
            // unlockedLevel 2, down from stage 1 would reach 12, so the cursor stays on 1.
            if(StageManager.selectedStage >= StageManager.unlockedLevel) {
                StageManager.cursorRow = ((byte)prevRow);
                StageManager.cursorCol = ((byte)prevCol);
            }

            StageManager.selectedStage = StageManager.cellAt(StageManager.cursorRow, StageManager.cursorCol);
            GameState.playArrow(((byte)1));
        }

        if(Input.isPressed(Input.upKey)) {
            // Up moves to the previous cell or to the previous row's last cell, stops at the first
            // cell, and does not check unlockedLevel.
            --StageManager.cursorCol;
            if(StageManager.cursorCol < 0) {
                --StageManager.cursorRow;
                if(StageManager.cursorRow < 0) {
                    StageManager.cursorRow = 0;
                    StageManager.cursorCol = 0;
                }
                else {
                    StageManager.cursorCol = ((byte)(StageManager.stageLayout[StageManager.cursorRow].length - 1));
                }
            }

            StageManager.selectedStage = StageManager.cellAt(StageManager.cursorRow, StageManager.cursorCol);
            GameState.playArrow(((byte)0));
        }

        // Confirming needs both the fire input and an unlocked cell.
        return Input.isPressed(0x20000 | Input.fireKey) && StageManager.selectedStage < StageManager.unlockedLevel ? true : false;
    }

    // 绘制关卡预览列表（菜单）
    public static void drawRecordList(Graphics graphics) {
        // Shows the saved position's row with its column highlighted.
        StageManager.selectedStage = StageManager.recordStage();
        GameState.drawLabel(graphics, 10, 120, 36);
        // The list top is 132, raised so that four rows of titleSize end by 252; for example,
        // titleSize 40 gives 92.
        int top = 132;
        if(132 > 252 - UiConstants.titleSize * 4) {
            top = 252 - UiConstants.titleSize * 4;
        }

        int i = 0;
        // selectedRow must be valid here (not -1), since it indexes stageLayout directly.
        while(i < StageManager.stageLayout[StageManager.selectedRow].length) {
            StageManager.drawCellPreview(graphics, StageManager.selectedRow, i, UiConstants.titleSize * i + top + 0, StageManager.selectedCol);
            ++i;
        }

        Player.drawRecordInfo(graphics);
    }

    // 绘制关卡选择界面
    public static void drawStageSelect(Graphics graphics) {
        StageManager.selectedStage = StageManager.cellAt(StageManager.cursorRow, StageManager.cursorCol);
        GameState.drawLabel(graphics, 11, 120, 36);
        int top = 132;
        if(132 > 252 - UiConstants.titleSize * 4) {
            top = 252 - UiConstants.titleSize * 4;
        }

        int i = 0;
        while(i < StageManager.stageLayout[StageManager.cursorRow].length) {
            byte cell = StageManager.cellAt(StageManager.cursorRow, i);
            // Locked cells show label -21 instead of their numbers.
            if(cell >= StageManager.unlockedLevel) {
                GameState.drawLabel(graphics, -21, 120, UiConstants.titleSize * i + top + 0);
            }
            else {
                StageManager.drawCellPreview(graphics, StageManager.cursorRow, i, UiConstants.titleSize * i + top + 0, StageManager.cursorCol);
            }

            ++i;
        }

        // The arrows sit half a row above the first slot and half a row above the fifth,
        // bracketing four slots.
        GameState.drawArrow(graphics, (byte)0, 120, top - (UiConstants.titleSize >> 1) + 0);
        GameState.drawArrow(graphics, (byte)1, 120, top - (UiConstants.titleSize >> 1) + UiConstants.titleSize * 4 + 0);
        Player.drawSelectInfo(graphics, StageManager.selectedStage);
    }

    // 绘制光标预览
    public static void drawCursorPreview(Graphics graphics) {
        GameState.drawLabel(graphics, 11, 120, 36);
        StageManager.drawCellPreview(graphics, StageManager.cursorRow, StageManager.cursorCol, 132, StageManager.cursorCol);
        Player.drawConfirmInfo(graphics, StageManager.selectedStage);
    }

    // 移动记录光标（保存历史）
    public static void moveRecordCursor(boolean advance) {
        // false only saves; true advances the saved position and then saves.
        if(!advance) {
            StageManager.saveRecord();
            return;
        }

        // With no saved position, the position starts at the first cell.
        if(StageManager.isRecordEmpty()) {
            StageManager.selectedCol = 0;
            StageManager.selectedRow = 0;
        }
        else {
            ++StageManager.selectedCol;
            if(StageManager.selectedCol >= StageManager.stageLayout[StageManager.selectedRow].length) {
                // Past a row's end the column resets to 0 before the row advances, and past the
                // last row the row clamps. So with stageLayoutB, a position at column 3 moves to
                // column 0 of row 0.
                StageManager.selectedCol = 0;
                ++StageManager.selectedRow;
                if(StageManager.selectedRow >= StageManager.stageLayout.length) {
                    StageManager.selectedRow = ((byte)(StageManager.stageLayout.length - 1));
                }
            }
        }

        // saveRecord also raises unlockedLevel to the new stage id when that id is higher.
        StageManager.saveRecord();
        StageManager.selectedStage = StageManager.recordStage();
    }

    // 判断记录是否为空
    public static boolean isRecordEmpty() {
        return StageManager.selectedRow < 0 || StageManager.selectedCol < 0 ? true : false;
    }

    // 绘制单个关卡预览（选中项为正值精灵，其余为负值）
    private static void drawCellPreview(Graphics graphics, int row, int col , int y, int activeCol) {
        // The active column uses positive label ids and the others use the negated ones. Numbers
        // are labels 201 plus the zero-based index, so row 0, column 2 gives 201 and 203; the row
        // number and label 400 appear only for multi-row layouts.
        if(activeCol == col) {
            GameState.drawLabel(graphics, 20, 100, y);
            if(StageManager.stageLayout .length > 1) {
                GameState.drawLabel(graphics, row + 200 + 1, 128, y);
                GameState.drawLabel(graphics, 400, 138, y);
            }

            GameState.drawLabel(graphics, col + 200 + 1, 148, y);
        }
        else {
            GameState.drawLabel(graphics, -20, 100, y);
            if(StageManager.stageLayout .length > 1) {
                GameState.drawLabel(graphics, -row - 201, 128, y);
                GameState.drawLabel(graphics, -400, 138, y);
            }

            GameState.drawLabel(graphics, -col - 201, 148, y);
        }
    }

    // 根据记录索引获取关卡ID
    private static byte recordStage() {
        // Any position outside stageLayout, including the -1 of no selection, maps to stage 0.
        if(StageManager.selectedRow >= 0 && StageManager.selectedRow < StageManager.stageLayout.length && StageManager.selectedCol >= 0 && StageManager.selectedCol < StageManager.stageLayout[StageManager.selectedRow].length) {
            return StageManager.stageLayout[StageManager.selectedRow][StageManager.selectedCol];
        }

        return 0;
    }

    // 获取指定行列关卡ID
    private static byte cellAt(int row, int col) {
        // No bounds check: callers must pass a row and column inside stageLayout.
        return StageManager.stageLayout[row][col];
    }

    // 判断格子标志位非零且与当前掩码无交集
    public static boolean isFlagUnmasked(int x, int y) {
        if(StageManager.flagGrid == null) {
            return false;
        }

        // A zero cell never reports. Otherwise a cell reports only when none of its bits are in
        // flagMask; for example, flags 5 give true with mask 2 and false with mask 4.
        if(StageManager.flagGrid [x][y] == 0) {
            return false;
        }

        StageManager.flagGrid[x][y] = ((byte)(StageManager.flagGrid[x][y] & 255));
        StageManager.flagMask = ((byte)(StageManager.flagMask & 255));
        if((StageManager.flagMask & StageManager.flagGrid[x] [y]) != 0) {
            return false;
        }

        return true;
    }

    // 返回 -1
    public static int getLoaderLevel() {
        return -1;
    }

    // 是否暂停
    public static boolean isPaused() {
        return StageManager.paused;
    }

     // 绘制快照像素
    public static void drawSnapshot(Graphics graphics) {
        if(StageManager.snapshotPixels == null) {
            return;
        }

        // Draws 240x320 pixels from offset 0 with a scan length of 240, using their alpha.
        graphics.drawRGB(StageManager.snapshotPixels, 0, 240, 0, 0, 240, 320, true);
    }

    // 清除记录选择
    public static void clearRecordSelection() {
        StageManager.selectedRow= -1;
        StageManager.selectedCol= -1;
        StageManager.selectedStage= 0;
        // Also resets the Player statistics, which saveRecord stores alongside the position.
        Player.resetStats();
    }

    // 读取历史记录
    public static void loadRecord() {
        // Reads slot 1, the one saveRecord writes. A missing slot or a read error ends with no
        // selection and stage 0.
        ByteArrayInputStream stream = RecordStore2.openStream(((byte)1));
        if(stream != null) {
            try {
                DataInputStream in = new DataInputStream(stream);
                // Field order must match saveRecord exactly: row, column, Player progress, then
                // unlockedLevel.
                StageManager.selectedRow = in.readByte();
                StageManager.selectedCol = in.readByte();
                Player.loadStats(in);
                // A failure before this read leaves unlockedLevel at its earlier value, while the
                // position is still reset.
                StageManager.unlockedLevel = in.readByte();
                // A stored position outside the current stageLayout resets to no selection but
                // keeps the loaded unlockedLevel.
                if(StageManager.selectedRow >= 0 && StageManager.selectedRow < StageManager.stageLayout.length && StageManager.selectedCol >= 0 && StageManager.selectedCol < StageManager.stageLayout[StageManager.selectedRow].length) {
                    StageManager.selectedStage = StageManager.recordStage();
                    return;
                }

                StageManager.selectedRow = -1;
                StageManager.selectedCol = -1;
                StageManager.selectedStage = 0;
                System.out.println("omg");
                return;
            }
            catch(Exception e) {
            }

            StageManager.selectedRow = -1;
            StageManager.selectedCol = -1;
            StageManager.selectedStage = 0;
            return;
        }

        StageManager.selectedRow = -1;
        StageManager.selectedCol = -1;
        StageManager.selectedStage = 0;
    }

    // 保存游戏记录
    private static void saveRecord() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            // If any write fails, writeStream is not reached.
            out.writeByte(StageManager.selectedRow);
            out.writeByte(StageManager.selectedCol);
            Player.saveStats(out);

            // Refreshes selectedStage from the saved position and lifts unlockedLevel to it before
            // that byte is written, so the stored bound is at least the recorded stage.
            StageManager.selectedStage= StageManager.recordStage();

            if(StageManager.selectedStage > StageManager.unlockedLevel) {
                StageManager.unlockedLevel = StageManager.selectedStage;
            }

            out.writeByte(StageManager.unlockedLevel);
            RecordStore2.writeStream(((byte)1), buffer);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                buffer.close();
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
    }
}
