/*
 * Holds the shared object world of a stage and the base type that every placed object extends.
 * loadStageStep is called repeatedly, one step per call: it loads the shared sprite sheets,
 * prepares ObjectRegistry, and reads object records in batches through readObject, spawnObject and
 * createObject. linkTriggers must then run, because it resolves trigger ids through the filled
 * objects list. Each frame, updateAll runs the stage, the blasts, the registry objects, the queued
 * spawns and the companion, and rebuilds the depth-sorted front and back lists that drawBackLayer
 * and drawFrontLayer paint. Positions and sizes are kept in 1/64-pixel units, and the code shifts
 * by 6 to convert to pixels.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static members hold state for the whole stage, and instance members hold one object's position,
 * size in 1/64 pixels, wake and trigger flags, and draw flags.
 */
public abstract class GameObject implements RandomSource, TileBounds {
    public static AnimatedSprite fireSheet = null;
    public static AnimatedSprite itemSheet = null;
    public static AnimatedSprite bombSheet = null;
    private static Image warningMark;
    public static AnimatedSprite zakoSheet = null;
    public static AnimatedSprite shadowSheet = null;
    public static Animator shadowFrame = null;
    public static AnimatedSprite pickupSheet = null;
    public static AnimatedSprite coinSheet = null;
    public static AnimatedSprite explosionSheet = null;
    public static Animator reticleFrame = null;
    public static final int[][] typeGroups = new int[][]{{0, 1, 2}, {4, 5, 6}, {8, 9, 10}, {12, 13, 15}, {16, 17, 18}, {33, 34}, {35, 36, 37}, {38, 39, 40}, {41, 42, 43}};
    /**
     * For a non-stage object, this is its 1-based position in objects, because spawnObject sets it
     * just before the append. getObjectById relies on this mapping.
     */
    public int uid;
    /**
     * Every spawned object except the stage, in spawn order, so the object at index i has uid i +
     * 1.
     */
    private static Vector objects = new Vector();
    /**
     * Cleared at load step 3; after the last record is read, any entries are appended to objects.
     */
    private static Vector pendingObjects = new Vector();
    public static Vector effects = new Vector();
    /**
     * Updated after the registry objects each frame; an entry is removed by index once isGone
     * reports true.
     */
    public static Vector spawnQueue = new Vector();
    /**
     * Blasts active this frame; rebuilt from pendingBlasts at the end of each updateAll
     * pass, so an addBlast call takes effect on the next frame.
     */
    public static CollisionTrigger[] blasts = new CollisionTrigger[0];
    /**
     * Collects addBlast requests during a frame. It is cleared just before the object pass and
     * copied into blasts at the end of updateAll.
     */
    public static Vector pendingBlasts = new Vector();
    public static Vector frontObjects = new Vector();
    public static Vector backObjects = new Vector();
    /**
     * The Player created by type 0. It is kept outside objects and ObjectRegistry and is updated
     * first in updateAll.
     */
    public static Player stage = null;
    /**
     * Skipped by both object loops in updateAll and updated once after them.
     */
    public static Satellite companion = null;
    public static GameObject overlay = null;
    public static Audio audio = null;
    /**
     * A value of -1 means normal play. startTransition sets it to 20, and updateAll counts it down
     * by one per call, calling stage.showResult when it reaches 0. At 0, updateAll does nothing
     * and the result screen is drawn.
     */
    public static int transitionTimer = -1;
    public static boolean stageOver = false;
    public static byte difficulty = 0;
    public static final byte[] speedTable = new byte[]{10, 15, 20};
    public static boolean loading = false;
    /**
     * Step cursor of loadStageStep. It is kept between calls and reset to 0 when loading finishes.
     */
    private static byte loadStep = 0;
    /**
     * Step cursor of loadSheetStep. It resets to 0 when that routine reports completion.
     */
    private static byte initStep = 0;
    public int health;
    public int width;
    public int height;
    public boolean active;
    public byte linkMode;
    public boolean awake;
    public boolean triggered;
    public boolean triggerDone;
    public GameObject[] triggerTargets;
    public GameObject triggerSource;
    public Animator animator;
    public boolean finished;
    /**
     * Stays open across loadStageStep calls from step 3 until step 6 closes it.
     */
    private static DataInputStream dataStream;
    private static int objectCount;
    /**
     * Number of records read so far, checked against objectCount to finish step 5.
     */
    private static int objectsRead;
    /**
     * Counts how often the companion is met in the two object loops of updateAll; reset at the
     * start of each object pass.
     */
    private static int spawnCounter;
    // distances (in pixels) of the blinking warning mark; -1 leaves a blank frame
    private static int[] warningDelays = new int[]{96, 90, 84, 78, -1};
    /**
     * Advanced once per drawWarning call and wrapped by the array length, so the mark cycles
     * through the distances.
     */
    private static byte warningIndex = 0;
    /**
     * Each layer adds 12 pixels to the depth anchor used by isBehind.
     */
    public int layer;
    /**
     * Lets a sleeping or finished object still be drawn; paintIfVisible accepts awake or visible.
     */
    public boolean visible;
    /**
     * Picks frontObjects over backObjects in addToDrawList.
     */
    public boolean inFront;
    public boolean hidden;
    /**
     * Centre of the object in 1/64 pixels, because overlaps places the box edges at half the width
     * and height on each side.
     */
    public int x;
    public int y;
    /**
     * Refreshed from StageManager before each draw layer. Every sprite helper and drawWarning
     * subtract it, so drawing before either layer call uses a stale or null camera.
     */
    public static Camera camera;

    /**
     * Loads one shared resource per call and returns true on the eighth call (step 7), after
     * resetting its cursor. Step 4 has no case and only advances. Sheets are created only when
     * null, so they survive clearAll until clearSheetRefs drops them.
     */
    public static boolean loadSheetStep() {
        switch (initStep) {
            case 0:
                if (fireSheet == null) {
                    fireSheet = new AnimatedSprite("/a/fire_effect");
                }
                break;
            case 1:
                if (itemSheet == null) {
                    itemSheet = new AnimatedSprite("/a/item");
                }
                break;
            case 2:
                if (bombSheet == null) {
                    bombSheet = new AnimatedSprite("/a/bomb");
                }
                break;
            case 3:
                if (zakoSheet == null) {
                    zakoSheet = new AnimatedSprite("/a/zako_silyl");
                }
                break;
            case 5:
                if (shadowSheet == null) {
                    shadowSheet = new AnimatedSprite("/a/shadow");
                    shadowFrame = shadowSheet.newAnimator(0, false, 0);
                }
                break;
            case 6:
                // resumeGame plays music through this copy, so that call needs this loading step
                // to have run first.
                audio = GameState.audio;
                break;
            case 7:
                initStep = 0;
                return true;
        }
        ++initStep;
        return false;
    }

    // Performs one loading step per call; returns true once the stage is loaded.
    public static boolean loadStageStep(String resPath) {
        // loadStep advances only when completed is true, so a step that leaves it false repeats on
        // the next call. For example, step 0 repeats until loadSheetStep returns true, and step 5
        // repeats until every record is read.
        boolean completed = true;
        switch (loadStep) {
            case 0:
                completed = loadSheetStep();
                break;
            case 1:
                ObjectRegistry.init(StageManager.mapRows, StageManager.mapCols);
                completed = true;
                break;
            case 2:
                transitionTimer = -1;
                stageOver = false;
                Compass.setEnabled(true);
                completed = true;
                break;
            case 3:
                // Opens resPath as a classpath resource through the String class.
                InputStream inputStream = "".getClass().getResourceAsStream(resPath);
                dataStream = new DataInputStream(inputStream);
                if (dataStream == null) {
                    return true;
                }

                pendingObjects.removeAllElements();
                completed = true;
                break;
            case 4:
                try {
                    // The record count is a big-endian short at the start of the stream.
                    objectCount = dataStream.readShort();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                System.out.println("objectNum" + objectCount);
                System.out.println("---------------------------");
                objectsRead = 0;
                completed = true;
                break;
            case 5:
                int index = 0;

                try {
                    // At most ten records are read per call. For example, with 25 records, step 5
                    // takes three calls: 10, then 10, then 5. The third call marks the step
                    // complete, and step 6 returns true on the next call.
                    while (index < 10 && objectsRead < objectCount) {
                        readObject(dataStream);
                        ++index;
                        ++objectsRead;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                completed = false;

                if (objectsRead >= objectCount) {
                    int i;
                    // With objectCount 0, the first call at step 5 reads nothing and completes
                    // immediately.
                    if (pendingObjects.size() <= 0) {
                        completed = true;
                    } else {
                        for (i = 0; i < pendingObjects.size(); ++i) {
                            objects.addElement(pendingObjects.elementAt(i));
                        }

                        pendingObjects.removeAllElements();
                        completed = true;
                    }
                }
                break;
            case 6:
                // Resetting here lets the next stage load start again from step 0.
                loadStep = 0;
                if (dataStream != null) {
                    try {
                        dataStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                return true;
        }

        if (completed) {
            ++loadStep;
        }

        return false;
    }

    /**
     * Each record is a type byte and two shorts, each shifted by +15, followed by any
     * type-specific data that the created object's load method reads. For example, a stored column
     * of -15 becomes 0.
     */
    public static void readObject(DataInputStream stream) throws IOException {
        byte type = stream.readByte();
        int col = stream.readShort() + 15;
        int row = stream.readShort() + 15;
        spawnObject(type, col, row, stream);
    }

    /**
     * Creates the object, gives it a uid, and lets it read its own extra data. It then appends the
     * object to objects and registers it in ObjectRegistry. The stage is created and loaded but
     * kept out of both. An unknown type prints a message and returns null.
     */
    public static GameObject spawnObject(int type, int col, int row, DataInputStream stream) {
        GameObject object = null;
        object = createObject(type, col, row);
        if (object != null) {
            object.uid = objects.size() + 1;

            try {
                if (stream != null) {
                    object.load(stream);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (object != null && object != stage) {
                objects.addElement(object);
                object.registerSelf();
            } else if (object != null && object == stage) {
            }
        } else {
            System.out.println("loadError of obj:" + type);
        }

        return object;
    }

    public static void queueSpawn(GameObject obj) {
        if (obj != null) {
            spawnQueue.addElement(obj);
        }

    }

    /**
     * Removes by index, not by identity, so the caller must pass the object's current position in
     * spawnQueue. detach then drops its animator and releases it.
     */
    public static void removeQueued(GameObject obj, int index) {
        if (index >= 0 && index < spawnQueue.size()) {
            spawnQueue.removeElementAt(index);
        }

        if (obj != null) {
            obj.detach();
        }

    }

    /**
     * Resets the registry, empties every list, and releases each object plus the stage, companion
     * and overlay, nulling those three. It then drops the per-stage sheets, while the sheets
     * loaded by loadSheetStep remain.
     */
    public static void clearAll() {
        ObjectRegistry.reset();
        effects.removeAllElements();
        spawnQueue.removeAllElements();
        frontObjects.removeAllElements();
        backObjects.removeAllElements();

        int i;
        for (i = 0; i < objects.size(); ++i) {
            ((GameObject) objects.elementAt(i)).release();
        }

        objects.removeAllElements();
        if (stage != null) {
            stage.release();
            stage = null;
        }

        if (companion != null) {
            companion.release();
            companion = null;
        }

        if (overlay != null) {
            overlay.release();
            overlay = null;
        }

        clearSheets();
    }

    /**
     * Drops only the per-stage images; clearSheetRefs drops the shared ones.
     */
    public static void clearSheets() {
        pickupSheet = null;
        coinSheet = null;
        reticleFrame = null;
        explosionSheet = null;
        warningMark = null;
        Trap.clearSheets();
        BossBat.reset();
    }

    /**
     * After this runs, the next loadSheetStep pass recreates each shared sheet, because that
     * routine checks for null.
     */
    public static void clearSheetRefs() {
        fireSheet = null;
        itemSheet = null;
        bombSheet = null;
        zakoSheet = null;
        shadowSheet = null;
        shadowFrame = null;
        Enemy.resetSharedSprite();
        Player.releaseResources();
    }

    // Tile coordinates are converted to 1/64 pixel units.
    public static GameObject createObject(int type, int x, int y) {
        // For example, col 2 and row 3 become ox 128 and oy 192.
        GameObject obj = null;
        int ox = x << 6;
        int oy = y << 6;

        switch (type) {
            case 0:
                // Type 0 also sets the static stage, which types 34 and 103 receive as a
                // constructor argument. Those types get null if no type 0 record came earlier.
                stage = new Player(ox, oy);
                obj = stage;
                break;
            case 1:
            case 2:
            case 15:
            case 18:
            case 33:
                obj = new Event(type, ox, oy);
                break;
            case 4:
                obj = new EnemySpawner((byte) 0, ox, oy);
                break;
            case 5:
                obj = new EnemyHost(ox, oy);
                break;
            case 6:
                obj = new Event(type, ox, oy);
                break;
            case 7:
                obj = new MapProp(ox, oy);
                break;
            case 8:
                obj = new Barrier(ox, oy);
                break;
            case 10:
                obj = new Pickup(ox, oy);
                break;
            case 11:
                obj = new Cannon((byte) 0, ox, oy);
                break;
            case 12:
                obj = new Cannon((byte) 1, ox, oy);
                break;
            case 13:
                obj = new TypedMapProp(type, ox, oy);
                break;
            case 16:
                obj = new Spinner(ox, oy);
                break;
            case 19:
                obj = new EnemySpawner((byte) 1, ox, oy);
                break;
            case 34:
                obj = new Satellite(stage, ox, oy);
                break;
            case 35:
                obj = new Trap((byte) 4, ox, oy);
                break;
            case 36:
                obj = new EnemySpawner((byte) 2, ox, oy);
                break;
            case 37:
                obj = new EnemySpawner((byte) 3, ox, oy);
                break;
            case 38:
                obj = new Switch(ox, oy);
                break;
            case 41:
                obj = new Enemy((byte) 0, null, ox, oy);
                break;
            case 42:
                obj = new Cannon((byte) 2, ox, oy);
                break;
            case 44:
                obj = new Trap((byte) 1, ox, oy);
                break;
            case 103:
                obj = new Enemy((byte) 1, stage, ox, oy);
                break;
            // Type codes without a case, such as 3, 9 or 14, produce null, which spawnObject
            // reports.
            default:
                break;
        }

        return obj;
    }

    /**
     * Id 0 is the stage. Id n is objects[n - 1], and an id outside the list gives null.
     */
    public static GameObject getObjectById(int objId) {
        if (objId == 0) {
            return stage;
        } else {
            return objId - 1 >= 0 && objId - 1 < objects.size() ? (GameObject) objects.elementAt(objId - 1) : null;
        }
    }

    /**
     * The stream holds a count byte, then for each entry a short trigger id, a byte target count
     * and that many short target ids. Each target gets linkMode 1, so updateSelf stops waking it
     * by visibility. Any exception, such as an id that resolves to null, ends linking at that
     * entry, while earlier links stay.
     */
    public static void linkTriggers(String resPath) {
        InputStream inputStream = "".getClass().getResourceAsStream(resPath);
        DataInputStream stream = new DataInputStream(inputStream);
        int puzzleId = 0;

        try {
            byte puzzleNum = stream.readByte();
            System.out.println("puzzleNum:" + puzzleNum);

            for (puzzleId = 0; puzzleId < puzzleNum; ++puzzleId) {
                short triggerId = stream.readShort();
                byte beTriggerNum = stream.readByte();
                int[] beTriggerObjIds = new int[beTriggerNum];

                for (int i = 0; i < beTriggerNum; ++i) {
                    beTriggerObjIds[i] = stream.readShort();
                }

                GameObject trigger = getObjectById(triggerId);
                // This replaces any earlier target array, so a trigger listed twice keeps only its
                // last entry.
                trigger.triggerTargets = new GameObject[beTriggerNum];

                for (int i = 0; i < beTriggerNum; ++i) {
                    if (puzzleId == 86) {
                        System.out.println("beTriggerId:" + beTriggerObjIds[i]);
                    }

                    GameObject beTriggerObj = getObjectById(beTriggerObjIds[i]);
                    beTriggerObj.linkMode = 1;
                    trigger.triggerTargets[i] = beTriggerObj;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("currentPuzzleId error == " + puzzleId);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Order matters here. The stage runs first, then the blasts act on it, then registry
     * objects, then queued spawns, and the companion last. Draw lists are rebuilt on every pass. A
     * halted or stopped stage ends the frame before any other object updates.
     */
    public static void updateAll() {
        if (stage != null) {
            int i;
            // While counting down, nothing else updates, and at 0 the whole method is a no-op.
            if (transitionTimer > 0) {
                --transitionTimer;
                if (transitionTimer == 0) {
                    stage.showResult();
                }

            } else if (transitionTimer != 0) {
                stage.update();

                for (i = 0; i < blasts.length; ++i) {
                    // Blasts from the previous frame hit the stage before any other object.
                    blasts[i].onEnter(stage);
                }

                stage.resetFrame();
                // Returning here skips clearLists and the blasts rebuild. The previous frame's
                // draw lists are painted again, and the same blasts apply again next frame.
                if (stage.isMovingToTarget() || stage.dead) {
                    return;
                }

                stage.triggerLinks();
                clearLists();
                stage.addToDrawList();
                // Only blasts added from here on, by objects, the companion, stage.fire or
                // stage.checkRespawn, reach the next blasts array; requests made earlier in this
                // frame are dropped.
                pendingBlasts.removeAllElements();
                spawnCounter = 0;
                ObjectRegistry.begin();

                GameObject object;
                while ((object = ObjectRegistry.next()) != null) {
                    if (object == companion) {
                        ++spawnCounter;
                    } else {
                        object.updateSelf();
                        object.triggerLinks();
                        // A finished object far off screen is detached, which nulls its animator
                        // and releases it.
                        if (object.isGone()) {
                            object.detach();
                        }
                    }
                }

                for (i = 0; i < spawnQueue.size(); ++i) {
                    object = (GameObject) spawnQueue.elementAt(i);
                    if (object == companion) {
                        ++spawnCounter;
                    } else {
                        object.updateSelf();
                        object.triggerLinks();
                        if (object.isGone()) {
                            removeQueued(object, i);
                            // Removal shifts later entries down by one, so the index steps back to
                            // avoid skipping the next object.
                            --i;
                        }
                    }
                }

                if (companion != null) {
                    companion.updateSelf();
                    companion.triggerLinks();
                }
                stage.fire();
                stage.checkRespawn();
                // Swaps in this frame's requests, so a blast added now first acts on the next
                // updateAll.
                blasts = new CollisionTrigger[pendingBlasts.size()];
                pendingBlasts.copyInto(blasts);
                pendingBlasts.removeAllElements();
            }
        }
    }

    public static void addBlast(int x, int y, int damage, GameObject source) {
        if (pendingBlasts != null) {
            pendingBlasts.addElement(new CollisionTrigger(x, y, damage, source));
        }
    }

    public static void clearLists() {
        frontObjects.removeAllElements();
        backObjects.removeAllElements();
    }

    /**
     * Inserts this object into the front or back list, ordered by depth, before the first entry it
     * is behind. Ties go after existing entries. Only the stage and objects with an animator are
     * listed.
     */
    public final void addToDrawList() {
        if (!this.isGone()) {
            if (!this.hidden && this.isOnScreen()) {
                // Objects without an animator are never listed, which is how detach removes an
                // object from drawing.
                if (this == stage || this.animator != null) {
                    boolean inserted = false;
                    Vector list = this.inFront ? frontObjects : backObjects;

                    for (int i = 0; i < list.size(); ++i) {
                        // For example, with list anchors 100 and 200, a new anchor of 150 is
                        // inserted at index 1, and a new anchor of 200 goes to the end.
                        if (this.isBehind((GameObject) list.elementAt(i))) {
                            list.insertElementAt(this, i);
                            inserted = true;
                            break;
                        }
                    }

                    if (!inserted) {
                        list.addElement(this);
                    }

                }
            }
        }
    }

    /**
     * The anchor is y plus 12 pixels per layer, in 1/64 units. For example, y 640 and layer 1 give
     * 640 + 768 = 1408. A strictly lower anchor sorts earlier and is painted first.
     */
    public final boolean isBehind(GameObject other) {
        int thisAnchor = this.y + (12 * this.layer << 6);
        int otherAnchor = other.y + (12 * other.layer << 6);
        if (thisAnchor < otherAnchor) {
            return true;
        }
        return false;
    }

    public static void drawFront(Graphics g) {
        for (int i = 0; i < frontObjects.size(); ++i) {
            ((GameObject) frontObjects.elementAt(i)).paintIfVisible(g);
        }
    }

    public static void drawBack(Graphics g) {
        for (int i = 0; i < backObjects.size(); ++i) {
            ((GameObject) backObjects.elementAt(i)).paintIfVisible(g);
        }
    }

    public static boolean isCountingDown() {
        // Also true at 0, while the result screen is up; only -1 gives false.
        return transitionTimer >= 0;
    }

    public static boolean canPlayerAct() {
        // stage is dereferenced here, so this must not be called without a stage.
        return transitionTimer == 0 && !GameState.isBusy() && stage.isResultShown();
    }

    public static boolean isStageOver() {
        return stageOver;
    }

    public static boolean isStageFailed() {
        // Having no stage counts as failed.
        return stage != null ? stage.finished : true;
    }

    /**
     * Runs at most once per countdown, being ignored when stageOver is set or the timer is already
     * 0 or above. Ammo is saved before the stage is released. The stage reference stays set, so
     * updateAll can still count down and call showResult.
     */
    public static void startTransition() {
        if (!stageOver) {
            if (transitionTimer < 0) {
                transitionTimer = 20;
                if (stage != null) {
                    Player.saveAmmo();
                    stage.release();
                }

                Player.resetAmmo();
            }

        }
    }

    public static void drawBackLayer(Graphics g) {
        camera = StageManager.getCamera();
        drawBack(g);
    }

    public static void drawFrontLayer(Graphics g) {
        camera = StageManager.getCamera();
        drawFront(g);
    }

    public static void drawPlayerHud(Graphics g) {
        if (stage != null) {
            stage.drawStatusBar(g);
        }
    }

    public static void drawResultScreen(Graphics g) {
        // The result screen is drawn only once the countdown has hit 0 and GameState is idle and
        // not transitioning.
        if (transitionTimer == 0 && !GameState.isBusy()) {
            if (!GameState.transitioning) {
                StageManager.drawSnapshot(g);

                if (stage != null) {
                    stage.drawResult(g);
                }

                if (stage != null && stage.isResultShown()) {
                    // 16777215 is 0xFFFFFF, white.
                    g.setColor(16777215);
                    Draw.drawText(g, "Press Confirm Key", 120, 260, 17, 8178618, GameState.fonts[1]);
                }
            }
        }
    }

    public static void setDifficulty(int level) {
        difficulty = (byte) level;
    }

    public static void stopMusic() {
        GameState.audio.stop();
    }

    public static void resumeGame() {
        if (stage != null) {
            // Uses the audio field set in loadSheetStep step 6 and restarts the stage music in a
            // loop.
            stage.onRemove();
            audio.play(StageManager.getStageMusic(), true);
        }

    }

    /**
     * Loads the image on first use. Each call draws the mark at the next distance from
     * warningDelays, measured in pixels from the start point along dir. Five calls therefore draw
     * 96, 90, 84 and 78 pixels out and then a blank frame.
     */
    public static void drawWarning(Graphics g, int startX, int startY, int dir) {
        if (warningMark == null) {
            try {
                warningMark = Image.createImage("/warning_mark.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (warningMark != null) {
            warningIndex = (byte) (warningIndex % warningDelays.length);
            if (warningDelays[warningIndex] >= 0) {
                // Draw.cos and Draw.sin are divided by 100 here. For example, with a cos value of
                // 100 at index 0, markX = startX + 6144, which is 96 pixels.
                int markX = startX + (warningDelays[warningIndex] << 6) * Draw.cos(dir) / 100;
                int markY = startY + (warningDelays[warningIndex] << 6) * Draw.sin(dir) / 100;
                Draw.drawImage(g, warningMark, (markX >> 6) - camera.x, (markY >> 6) - camera.y, 3);
            }

            ++warningIndex;
        }
    }

    /**
     * Uses whole units (health >> 6). Nine or more gives 0, five to eight gives 1, and below five
     * gives 2. No companion gives 0. For example, the default health of 320 gives 5, so the result
     * is 1.
     */
    public static int getCompanionLevel() {
        if (companion != null) {
            if (companion.health >> 6 >= 9) {
                return 0;
            } else {
                return companion.health >> 6 >= 5 ? 1 : 2;
            }
        } else {
            return 0;
        }
    }

    public GameObject(int startX, int startY) {
        // Defaults: health 320 is 5 whole units, and the size 1536 by 640 is 24 by 10 pixels.
        this.health = 320;
        this.width = 1536;
        this.height = 640;
        this.active = false;
        this.linkMode = 0;
        this.awake = false;
        this.triggered = false;
        this.triggerDone = false;
        this.finished = false;
        this.layer = 0;
        this.visible = false;
        this.inFront = false;
        this.hidden = false;
        this.x = startX;
        this.y = startY;
    }

    public final void registerSelf() {
        ObjectRegistry.register(this);
    }

    public void load(DataInputStream stream) throws IOException {
    }

    /**
     * Takes pixels and stores 1/64 units.
     */
    public final void setSize(int w, int h) {
        this.width = w << 6;
        this.height = h << 6;
    }

    public final void setPosition(int newX, int newY) {
        this.x = newX;
        this.y = newY;
    }

    /**
     * Each difference is shifted to pixels before squaring, so the result is in square pixels. For
     * example, dx 3 and dy 4 give 25. A null argument gives 0.
     */
    public final int distanceSqTo(GameObject other) {
        if (other == null) {
            return 0;
        } else {
            int dx = this.x - other.x >> 6;
            int dy = this.y - other.y >> 6;
            return dx * dx + dy * dy;
        }
    }

    /**
     * The boxes are centred on x and y, and edges that only touch count as overlapping.
     */
    public final boolean overlaps(GameObject other) {
        if (other == null) {
            return false;
        } else {
            int left = this.x - (this.width >> 1);
            int top = this.y - (this.height >> 1);
            int otherLeft = other.x - (other.width >> 1);
            int otherTop = other.y - (other.height >> 1);
            return top + this.height >= otherTop && top <= otherTop + other.height ? left + this.width >= otherLeft && left <= otherLeft + other.width : false;
        }
    }

    /**
     * Per-frame driver. A linked object waiting for its trigger is only drawn. Any other object is
     * woken as soon as it comes on screen. While the stage is locked, objects are drawn but not
     * updated.
     */
    public final void updateSelf() {
        if (!this.awake) {
            // A linked object waits for triggerLinks to wake it, and only its visible flag gets it
            // drawn meanwhile.
            if (this.linkMode != 0) {
                if (this.visible) {
                    this.addToDrawList();
                }

                return;
            }

            if (this.isOnScreen()) {
                this.wake((GameObject) null);
            }
        }

        // Blasts hit only active, unfinished objects that are on screen.
        if (!this.finished && this.active && this.isOnScreen()) {
            for (int i = 0; i < blasts.length; ++i) {
                blasts[i].onEnter(this);
            }
        }

        if (this.finished) {
            if (this.awake || this.visible) {
                this.addToDrawList();
            }

        } else if (stage.isSwitching()) {
            this.addToDrawList();
        } else {
            this.update();
            if (this.active && this.isOffTop()) {
                stage.tryAttack(this);
            }

            this.addToDrawList();
        }
    }

    public final void paintIfVisible(Graphics g) {
        if (this.awake || this.visible) {
            if (this == stage || this.animator != null) {
                this.draw(g);
            }

        }
    }

    /**
     * Picks an angle from 0 to 359 degrees and places the object on the circle of the given pixel
     * radius.
     */
    public final void placeRandom(int cx, int cy, int radius) {
        int angle = RandomSource.random.nextInt(360);
        this.placeAt(angle, cx, cy, radius);
    }

    public final void placeAt(int angle, int cx, int cy, int radius) {
        // The radius is in pixels. For example, a radius of 10 with a cos value of 100 puts x at
        // cx + 640. The division by 100 happens before the shift, so positions land on whole
        // pixels relative to the centre.
        this.x = cx + (radius * Draw.cos(angle) / 100 << 6);
        this.y = cy + (radius * Draw.sin(angle) / 100 << 6);
    }

    /**
     * Splits the circle into eight 45-degree sectors centred on multiples of 45. Angles 0 to 22
     * and 338 to 359 give 6, 23 to 67 give 5, and so on down to 248 to 292, which give 0, while
     * 293 to 337 give 7. For example, 90 gives 4 and 270 gives 0.
     */
    public static byte directionOf(int degrees) {
        short direction = 6;
        degrees += 360;
        degrees %= 360;
        if (degrees > 22) {
            if (degrees <= 67) {
                direction = 5;
            } else if (degrees <= 112) {
                direction = 4;
            } else if (degrees <= 157) {
                direction = 3;
            } else if (degrees <= 202) {
                direction = 2;
            } else if (degrees <= 247) {
                direction = 1;
            } else if (degrees <= 292) {
                direction = 0;
            } else if (degrees <= 337) {
                direction = 7;
            }
        }

        return (byte) direction;
    }

    /**
     * Keeps the current direction while the angle stays inside its sector widened by 2 degrees on
     * each side, and otherwise recomputes with directionOf. For example, with current 4 the kept
     * range is 66 to 114, so 113 stays 4 where directionOf gives 3. For current 6 the range wraps,
     * so the test uses or instead of and.
     */
    public final byte turnToward(int degrees, byte current) {
        degrees += 360;
        degrees %= 360;
        int leading = (6 - current + 8) % 8;
        int trailing = (6 - current - 1 + 8) % 8;
        if (leading > trailing) {
            if (degrees <= 22 + 45 * leading + 2 && degrees > 22 + 45 * trailing - 2) {
                return current;
            }
        } else if (degrees <= 22 + 45 * leading + 2 || degrees > 22 + 45 * trailing - 2) {
            return current;
        }

        return directionOf(degrees);
    }

    public boolean isMeleeTarget() {
        return false;
    }

    public void onHit(int damage, GameObject source) {
    }

    /**
     * By default, a blast is handled like any other hit.
     */
    public void onBlast(int damage, GameObject source) {
        this.onHit(damage, source);
    }

    public void onWoken(GameObject source) {
    }

    public int getKind() {
        return 0;
    }

    /**
     * A null source means the object woke by coming on screen, and onWoken runs only for trigger
     * wakes.
     */
    public final void wake(GameObject source) {
        this.awake = true;
        this.triggerSource = source;
        if (source != null) {
            this.onWoken(source);
        }

    }

    /**
     * The three visibility tests differ only in the last argument passed to isRectVisible. The far
     * tests are negations, so larger arguments make them harder to satisfy.
     */
    public final boolean isOnScreen() {
        return StageManager.isRectVisible(this.x >> 6, this.y >> 6, this.width >> 6, this.height >> 6, 30);
    }

    public final boolean isFarOffscreen() {
        return !StageManager.isRectVisible(this.x >> 6, this.y >> 6, this.width >> 6, this.height >> 6, 50);
    }

    public final boolean isVeryFarOffscreen() {
        return !StageManager.isRectVisible(this.x >> 6, this.y >> 6, this.width >> 6, this.height >> 6, 250);
    }

    public final boolean isOffTop() {
        return StageManager.isNearView(this.x >> 6, this.getAimY() >> 6, -8);
    }

    public final boolean shouldTrigger() {
        return this.triggerDone ? false : this.triggered;
    }

    /**
     * Fires at most once: triggerDone latches after the first pass, and each allowed target is
     * woken with this object as its source.
     */
    public final void triggerLinks() {
        // Setting triggerDone first latches the trigger even when there are no targets.
        if (this.shouldTrigger()) {
            this.triggerDone = true;
            if (this.triggerTargets != null) {
                for (int i = 0; i < this.triggerTargets.length; ++i) {
                    if (this.canLink(this.triggerTargets[i])) {
                        this.triggerTargets[i].wake(this);
                    }
                }

            }
        }
    }

    public boolean canLink(GameObject target) {
        return true;
    }

    public final boolean isInActiveRegion() {
        // Pixel coordinates divided by 24 give the cell index. For example, x 1536 is 24 pixels,
        // which is cell 1.
        return StageManager.isFlagUnmasked((this.x >> 6) / 24, (this.y >> 6) / 24);
    }

    public abstract void update();

    public abstract void draw(Graphics g);

    public boolean isVisibleRegion() {
        return StageManager.isTrap((this.x >> 6) / 24, (this.y >> 6) / 24);
    }

    public final void detach() {
        // Nulling the animator also removes the object from draw lists, because addToDrawList and
        // paintIfVisible require one for anything other than the stage.
        this.animator = null;
        this.release();
    }

    /**
     * A finished object lingers until it is also far off screen.
     */
    public boolean isGone() {
        return this.finished && this.isFarOffscreen();
    }

    public void release() {
    }

    /**
     * isOffTop tests this point instead of y.
     */
    public int getAimY() {
        return this.y;
    }

    public int getFocusX() {
        return this.x >> 6;
    }

    public int getFocusY() {
        return this.y >> 6;
    }

    public final void drawSpriteScaled(Graphics g, Animator sprite, int frame, boolean loop, int transform) {
        // Forwards with a y offset of 0.
        drawSpriteAt(g, sprite, frame, loop, transform, 0);
    }

    public final void drawSpriteAt(Graphics g, Animator sprite) {
        drawSpriteCentered(g, sprite, 0);
    }

    public final void drawSpriteAt(Graphics g, Animator sprite, int frame, boolean loop, int transform, int yOffset) {
        drawSpriteFull(g, sprite, frame, this.x, this.y, loop, transform, yOffset);
    }

    public final void drawSpriteCentered(Graphics g, Animator sprite, int yOffset) {
        drawSpriteWorld(g, sprite, this.x, this.y, yOffset);
    }

    /**
     * Converts world 1/64 units and a pixel yOffset to screen coordinates through Draw.scale,
     * minus the scaled camera position. camera must already be set by a draw layer call.
     */
    public static void drawSpriteFull(Graphics g, Animator sprite, int frame, int worldX, int worldY, boolean loop, int transform, int yOffset) {
        sprite.drawFrame(g, frame, (Draw.scale(worldX) >> 6) - Draw.scale(camera.x), (Draw.scale(worldY + (yOffset << 6)) >> 6) - Draw.scale(camera.y), loop, transform);
    }

    public static void drawSpriteWorld(Graphics g, Animator sprite, int worldX, int worldY, int yOffset) {
        sprite.draw(g, (Draw.scale(worldX) >> 6) - Draw.scale(camera.x), (Draw.scale(worldY + (yOffset << 6)) >> 6) - Draw.scale(camera.y));
    }
}
