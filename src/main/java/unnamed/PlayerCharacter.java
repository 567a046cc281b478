/*
 * Runs the player of a path-following shooter: moving along route nodes, turning an aiming arc
 * with the keys, choosing and shooting targets, spending and refilling a power gauge, and drawing
 * the body, the HUD and several menu and result screens. For targeting, resetTarget clears the
 * previous choice and shootTarget is then offered each candidate. shootTarget handles melee and
 * spread hits at once, or keeps the best-scoring target, and fireShot spends ammo and hits that
 * target. updateState dispatches on playerState, while drawPlayer also advances pose timers, so
 * some timers tick per paint. Static fields carry ammo pools, unlocked and equipped weapons,
 * scores, coins and rankings across instances. They are saved to record stores 2, 3 and 4 and to a
 * caller-supplied settings stream, and the equip, result and ranking screens work only on this
 * static state.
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
 * 玩家角色类,继承自AnimatedObject,实现PlayerCallbacks接口.
 *
 * 负责管理玩家的状态、行为和渲染:
 *  - 瞄准朝向、锁定目标、射击逻辑
 *  - 武器与弹药
 *  - 连击计数与等级系统
 *  - 能量槽消耗逻辑
 *  - 武器切换与装备菜单
 *  - 关卡结果展示与排名
 *  - 玩家输入处理
 */
public final class PlayerCharacter extends AnimatedObject implements PlayerCallbacks {

    // ========== 战斗相关 ==========
    private int powerGauge = 6144;          // 能量槽
    /**
     * paintHud compares this with powerGauge to pick the drain or gain overlay and then copies
     * powerGauge into it, so it holds the value seen at the previous HUD paint rather than the
     * previous update.
     */
    private int lastPowerGauge = powerGauge; // 上一帧能量槽值(用于HUD变化动画)
    /**
     * takeDamage sets this to 42; while it is positive handleAim counts it down and turns at 10
     * degrees per frame instead of 15.
     */
    private int hitFlashTimer = 0;          // 受击后转向减速计时
    /**
     * Start edge of the aiming arc in degrees, kept in 0..359 by handleAim; the arc covers heading
     * to heading + weaponArc, so its center, used for aimDirection, is heading + weaponArc / 2.
     */
    public int heading = 0;                 // 当前瞄准角度(度)
    /**
     * Degrees added to or taken from heading on each frame a turn key is held.
     */
    private int turnSpeed = 15;             // 转向速度
    /**
     * Static, so the arc width survives into the next PlayerCharacter; selectWeapon reads the old
     * width before overwriting it to keep the arc center in place.
     */
    private static int weaponArc = 0;       // 当前武器的瞄准扇形角
    /**
     * The two edge tracers are allocated once here and reset with set() on every isAngleClear
     * call.
     */
    private LineTracer leftSight;           // 扇形起始边
    private LineTracer rightSight;          // 扇形结束边
    /**
     * Loaded from burstCost for the weapon's action type when a shot fires; drawPlayer lowers it
     * by one per paint and ends the firing pose at zero, e.g. action type 2 holds the pose for up
     * to 9 paints.
     */
    private byte burstShots = 0;            // 射击动画剩余帧数

    // 各动作类型的射击动画帧数
    private static final byte[] burstCost = {
        3, 2, 9, 2, 3, 4
    };

    // ========== 武器数据表 ==========
    // 每行定义一种武器:
    //   索引0: 瞄准扇形角(度)
    //   索引1: 射击冷却
    //   索引2: 单发伤害
    //   索引3: 弹药类型索引(ammo数组下标)
    //   索引4: 动作/动画类型
    private static final int[][] weaponStats = {
        {40, 192, 64, 0, 0},
        {40, 256, 128, 0, 0},
        {50, 192, 96, 0, 0},
        {30, 112, 64, 1, 1},
        {30, 112, 80, 1, 1},
        {40, 112, 80, 0, 1},
        {60, 576, 128, 2, 2},
        {60, 448, 128, 2, 2},
        {80, 640, 192, 0, 2},
        {40, 128, 112, 3, 3},
        {30, 128, 128, 3, 3},
        {30, 112, 128, 0, 3},
        {20, 640, 256, 4, 4},
        {30, 512, 256, 4, 4},
        {30, 384, 256, 0, 4},
        {60, 112, 128, 0, 5},
    };

    // ========== 动画与状态 ==========
    private static byte weaponIndex = -1;      // 当前武器索引(-1=无武器)

    // 弹药系统: 各弹药类型的剩余量, 索引0不计数(-1)
    private static int[] savedAmmo = {
        -1, 200, 30, 100, 20
    };

    /**
     * Pool used in challenge mode and score attack; resetAmmo refills it from defaultAmmo each
     * time it runs, so those modes never write savedAmmo.
     */
    private static int[] ammoBuffer = {
        -1, 200, 30, 100, 20
    };

    /**
     * Live pool indexed by weaponStats column 3. Entry 0 stays -1: fireShot only decrements
     * positive counts, the empty-ammo checks test for exactly 0, and setAmmoDigits draws a single
     * glyph for negative values, so ammo type 0 never runs out.
     */
    private static int[] ammo;                  // 当前使用的弹药数组
    /**
     * Persisted in record 4; whenever loadCoins or saveCoins sees it set, defaultAmmo is replaced
     * with the doubled caps 400, 60, 200 and 40.
     */
    public static boolean unlocked = false;     // 是否已购买弹药上限提升
    /**
     * Saved with the coins in record 4; on its own it does not stop power drain, as the gauge is
     * left untouched only when both this and cheatPower are set.
     */
    public static boolean cheatAmmo = false;
    public static boolean cheatPower = false;   // 与cheatAmmo同时开启时能量不消耗

    // 满弹药配置
    private static int[] defaultAmmo = {
        -1, 200, 30, 100, 20
    };

    // ========== 精灵与动画资源(所有实例共享) ==========
    private static SpriteSheet playerSprite = null;   // 上身精灵
    private static SpriteSheet playerSpriteB = null;  // 下身精灵
    private static Animation bodyAnim = null;         // 上身动画
    private static Animation bodyAnimB = null;        // 下身动画
    private static Animation statusAnim = null;       // 枪口火光动画
    private static Animation attackAnim = null;       // 特殊动作动画
    private static Animation stunEffect = null;       // 眩晕特效

    // ========== 攻击状态 ==========
    //  0=无, 1=射击, 2=受击, 3=近身攻击, 5/6/7/9=能量耗尽, 8=死亡
    private byte attackState = 0;
    /**
     * One of eight directions. It offsets the torso frame (bodyFrames + aimDirection) and picks
     * the muzzle flash offset in fireShot; aimAt may overwrite it, but drawPlayer recomputes it
     * from heading in every state except 4 and 7.
     */
    private byte aimDirection;      // 瞄准方向(0-7, 八个方向)

    // 特殊动作的动画索引
    private static final byte[] attackFrames = {
        0, 5, 10, 15, 20, 25, 30, 31
    };

    // 每种动作类型的上身动画起始帧: [动作类型][攻击状态0/1]
    private static final byte[][] bodyFrames = {
        {
            0, 8
        }, {
            0, 16
        }, {
            24, 40
        }, {
            24, 32
        }, {
            48, 56
        }, {
            64, 72
        }
    };

    // 各速度等级的下身动画帧偏移
    private static final byte[] facingFrames = {
        0, 8, 16
    };

    // 各速度等级的移动速度
    private static final int[] stateDurations = {
        0, 128, 200
    };

    // 距离平方阈值对应的目标优先级加成: {距离平方阈值, 加成}
    private static final int[][] distanceBonus = {
        {900, 8},
        {3600, 5},
        {8100, 3},
        {14400, 2},
        {25600, 1}
    };

    /**
     * Values handled here: 0 moving on the route, 1 holding during a wait event, 2 walking back to
     * the hold point, 4 weapon bar or new-weapon page, 5 and 6 standing and aiming only, 7 dying,
     * 9 entering; canShoot and startBehavior also test for 3.
     */
    private byte playerState;           // 当前玩家行为状态
    /**
     * Restored when the weapon bar finishes collapsing or the new-weapon page ends; startBehavior
     * writes 1 here instead of into playerState when playerState is 3, so the hold starts after
     * that state returns.
     */
    private byte savedState;            // 进入武器菜单前保存的状态
    /**
     * One countdown shared by two screens: updateResultScreen starts it at 10 before the title
     * appears, and updateWeaponPage sets it to 30 for how long the weapon panel stays on screen.
     */
    private static byte menuTimer;      // 排名/武器信息画面的等待计时

    /**
     * Counted down by drawPlayer while attackState is 4, which ends that pose when it reaches 0;
     * zeroed when the power gauge empties.
     */
    private int burstTimer;
    /**
     * Set to 14 when the power gauge empties; drawPlayer counts it down per paint and ends the
     * exhaustion pose at zero.
     */
    private int reactionTimer;          // 能量耗尽动作持续计时

    // ========== 目标锁定与射击 ==========
    private GameObject lockedTarget = null;             // 当前锁定的目标
    /**
     * Tie-break for equal scores: a candidate replaces the current lock only if strictly nearer.
     */
    private int bestTargetDistance = Integer.MAX_VALUE; // 最佳目标距离
    private int bestTargetScore = 0;                    // 最佳目标优先级
    /**
     * Set only by the spread branch of shootTarget, which damages targets directly; fireShot then
     * spends one round and starts the cooldown even though lockedTarget stays null.
     */
    private boolean hasTarget = false;                  // 是否已命中目标
    /**
     * Weapons add their column 1 value per shot and resetTarget removes 64 per call while
     * positive, e.g. a cooldown of 192 needs three resetTarget calls before the next shot.
     */
    private int fireCooldown = 0;                       // 射击冷却
    /**
     * Set to 5 by a melee hit and decremented in resetTarget; while nonzero, state 0 does not
     * steer, no second melee starts, and takeDamage does not restart the hit pose.
     */
    private int stunTimer = 0;                          // 近身攻击后的硬直计时

    // ========== 子弹轨迹线 ==========
    private boolean showTracer = false;
    /**
     * Endpoints in pixel coordinates (world positions shifted right by 6); computeTracer fills
     * them and drawPlayer draws the line on its next paint only, then clears showTracer.
     */
    private int tracerX1, tracerY1;
    private int tracerX2, tracerY2;
    /**
     * Cycles 4, 3, 2, 1, 4 on successive shots: it starts at 0, which fireShot turns into 4, and
     * each later shot decrements it and reloads 4 on reaching 0.
     */
    private int shotCounter;                        // 射击计数器(4到1循环)

    private static final byte[] weaponIds = {
        1, 2, 3, 4, 5, 6
    };

    // 距离平方阈值对应的额外瞄准角: {距离平方阈值, 角度}
    private static final int[][] angleRanges = {
        {
            900, 30
        },
        {
            3600, 15
        },
    };

    // ========== 等待事件 ==========
    private int[] waitCounters = new int[4]; // [0]需击杀数, [1]首领血量阈值, [2][3]其它计数
    /**
     * Set by startBehavior and cleared by updateBehavior when the wait ends; while true, state 0
     * stops steering and drawPlayer uses the standing leg frames.
     */
    public boolean isHurt = false;          // 是否处于等待事件中

    /**
     * Starts at 16 once every wait condition is met; when it counts down to 0 the player returns
     * to state 0 at speed level 1.
     */
    private int returnDelay = 0;            // 事件结束后的延迟
    /**
     * Besides being fired once when the wait ends, it serves as an identity check:
     * onKilledWithTimer counts a kill toward waitCounters[0] only if the enemy's spawnTrigger is
     * this same object.
     */
    private EventTrigger returnCallback = null; // 事件完成回调
    /**
     * For type 1 waits: the wait holds until the boss is gone or its hp shifted right by 6 is at
     * most waitCounters[1].
     */
    private boolean returnPending = false;  // 是否需等待首领血量降低

    // 新获得、待展示的武器
    private static int pendingWeapon = -1;

    // ========== HUD资源 ==========
    private static Image[] hudImages;
    /**
     * Per instance, unlike hudImages, so loadImages rebuilds these sheets on every construction.
     */
    private SpriteSheet[] hudSprites;
    private static SpriteSheet numberSprite;
    /**
     * The same three digit animations are reused for every slot drawn in paintHud, so
     * setAmmoDigits must run right before each slot is painted.
     */
    private Animation[] numberDigits;      // 弹药数的三位数字
    private Animation spareNumber;
    private Animation ammoCounter;         // 弹药图标动画
    private Animation powerChange;         // 能量值变化动画
    private Animation[] comboSprites;
    private Animation comboLevelSprite;    // 连击等级
    private Animation comboMeter;          // 连击计数
    private static final String[] hudImagePaths
            = {
                "/ui/player_bar.png", "/ui/face_hit.png", "/ui/blood.png",
                "/ui/power.png", "/ui/wapon_bar.png",
                "/ui/gun.png", "/ui/stamp.png", "/ui/pause_patch.png"
            };
    private static final String[] hudSpritePaths
            = {
                "/ui/bullet", "/ui/power_bianhua", "/ui/combo"
            };

    // ========== 武器切换栏 ==========
    private int menuOffsetX = 0;
    /**
     * Used as the horizontal position of each of the three slot tabs in paintHud, eased between
     * slotBaseY when collapsed and slotTargetY when expanded.
     */
    private int[] slotY = {PlayerCharacter.slotBaseY[0], PlayerCharacter.slotBaseY[1], PlayerCharacter.slotBaseY[2]};
    /**
     * After enterWeaponSwitch or refreshWeaponIndex this refers to equippedSlots or
     * equippedSlotsAlt itself, so edits to those arrays show up here.
     */
    private byte[] slotWeapons = new byte[3];
    /**
     * Added to 128 to place the weapon name while the bar is open: -256 is off screen, 0 is in
     * place.
     */
    private int slotSlide = -256;            // 武器名滑入偏移
    /**
     * In phase 2 it counts 16 frames with no slot change before the bar starts closing; in phase 3
     * it counts 4 frames and its odd values make the selected tab blink.
     */
    private int slideTimer;
    /**
     * Set to 3 when hp changes; paintHud draws the lost or gained segments with frame column 4 -
     * timer and counts it down, then snaps displayedAmmo to hp once it reaches 0.
     */
    private int ammoFlashTimer = 0;          // 血量变化闪烁计时
    /**
     * Set to 1 on each shot so paintHud draws the highlighted ammo icon (action +6) until
     * ammoCounter finishes.
     */
    private int ammoHighlight = 0;
    private int displayedAmmo = 0;           // HUD显示的血量
    private int selectedSlot = 0;
    private byte equipPhase = 0;        // 0=无, 1=展开, 2=选择, 3=闪烁, 4=收起, 5=新武器展示
    private int comboLevel = 1;                     // 连击等级
    /**
     * Points within the current combo level, kept in 0..7 by addCombo, updateCombo and
     * raiseComboLevel.
     */
    private int comboCount;
    private int comboDecayTimer;       // 连击衰减计时器

    // 各连击等级的衰减时间
    private static final int[] comboDecayTimes = {
        24, 20, 16, 12, 8
    };
    // 武器栏展开后的位置
    private static final int[] slotTargetY = {
        0, 41, 82
    };

    // 武器栏收起时的位置
    private static final int[] slotBaseY = {
        0, 5, 10
    };
    // ========== HUD坐标 ==========
    private static final int ammoBarX = GraphicsUtil.scale(256) - 23;
    private static final int ammoBarY = GraphicsUtil.scale(256) - 10;
    private static final int powerBarX = GraphicsUtil.scale(256) - 29;
    private static final int powerBarY = GraphicsUtil.scale(256) - 5;
    /**
     * Baseline y for the weapon icon, ammo icon and ammo digits drawn in the HUD.
     */
    private static int slotDigitY = GraphicsUtil.scale(256) - 11;

    // ========== 持久状态 ==========
    private byte resumeState = -100;
    /**
     * While true, paint draws nothing and handleAim ignores the turn and flip keys;
     * checkStateChange clears it when nodeIndex reaches resumeState.
     */
    public boolean paused;
    /**
     * While true, state 0 steers toward returnX and returnY instead of the route; on exact arrival
     * the player stops in state 5 at speed level 0.
     */
    private boolean returning = false;
    private int returnX;
    private int returnY;
    /**
     * Set by setReturnPoint in state 0; while positive, steering gets a 90 degree offset and the
     * value falls by speed per frame, e.g. 400 at speed 128 gives 4 offset frames (400, 272, 144,
     * 16).
     */
    private int returnSpin = 0;
    /**
     * Position recorded by startBehavior; setReturnPoint and getReturnAngle head back here, or to
     * the current route node if the player never left it.
     */
    private int behaviorX;
    private int behaviorY;
    /**
     * Set to 160 by startConfusion and counted down in handleAim; while positive the left and
     * right keys turn the other way and the stun effect is drawn.
     */
    private int confusionTimer = 0; // 眩晕计时(左右反转)

    /**
     * Points from addScoreWeighted during the stage; paintResult shows it as the first row and
     * adds it to, or on death subtracts it from, the running total.
     */
    public int score = 0;
    /**
     * Raised by 1000 in paintResult when both eligibility flags are set; it is not one of the rows
     * paintResult draws.
     */
    public int bonus = 0;
    /**
     * paintResult uses this as the second row: it is zeroed on death, otherwise raised by a bonus
     * that depends on hitCount.
     */
    public int kills = 0;
    public boolean timeBonusEligible = true;
    public boolean noHitBonusEligible = false;
    public int hitCount = 0;                    // 本关受击次数
    /**
     * Running total kept in 0..999999 by paintResult; saved by saveSettings and compared with the
     * fifth ranking score.
     */
    public static int totalScore = 0;
    public static int deathCount = 0;
    /**
     * Capped at 99999 by addCoins; displayedCoins eases toward it in drawCoinCount so the counter
     * rolls.
     */
    public static int gameCoins = 0;
    public static int displayedCoins = 0;
    /**
     * Score attack total: paintResult adds the signed score and bonus rows to it and floors it at
     * 0, and isBestRecord compares it with the stage best.
     */
    public static int stageScore = 0;
    private byte resultState = 0;       // 结算画面阶段(0-6)
    /**
     * Counted down once per paintResult call and used to pause between result phases.
     */
    private byte resultTimer = 0;
    private int[] resultValues = new int[4];  // 各行当前显示值
    private int[] resultTargets = new int[4]; // 各行目标值
    /**
     * Horizontal slide positions shared by the result, ranking and stats screens; only indices 0
     * to 4 are used.
     */
    private static int[] rowOffsets = new int[10];
    /**
     * Passed to drawResultLine as each row's y while rowOffsets gives its x; paintResult uses only
     * the first three, as many as rowIcons has.
     */
    private static final int[] rowTargetX = {
        108, 108 + Display.rowSpacing, 108 + Display.rowSpacing * 2, 228
    };
    /**
     * Icon ids for the result rows; its length of three sets how many rows paintResult draws and
     * slides.
     */
    private static final int[] rowIcons = {
        24, 26, 22
    };
    private static final int[][] statTable = {
        {
            0, 0, 150, 76
        },
        {
            150, 0, 108, 76
        },
        {
            258, 0, 108, 76
        }
    };
    /**
     * Score plus bonus row when the stage was cleared, 0 on death; paintResult pays out resultSum
     * / 1000 coins, e.g. 12345 + 5000 gives 17.
     */
    private int resultSum;
    /**
     * Indexed by drawStatusText: 0 for the ranking stats screen, 1 when the player died and 2 when
     * the stage was cleared.
     */
    private static final String[] resultTitles = {
        "ALL CLEAR", "FAILED", "CLEAR"
    };

    // ========== 装备菜单 ==========
    // 0=初始化, 5=选择装备栏, 6=选择武器列表
    private static byte equipMode;

    /**
     * Only the length of this table is used, to size equipLayout in loadEquipAssets.
     */
    private static final String[] equipImagePaths
            = {
                "/ui/gun_list.png", "/ui/gun_info.png", "/ui/equip_BG.png",
                "/ui/bullet_info.png", "/ui/left_key.png", "/ui/right_key.png"
            };
    private static final String[] hudSpritePathsB = {
        "/ui/equip_sel.png"
    };
    private static final int[][] equipPanelPos = {
        {0, -2}, {0, 148}, {160, -2}, {0, 214}, {0, 225}, {223, 225}
    };
    private static final int[][] equipPanelStartPos = {
        {0, -150}, {0, 256}, {336, -2}, {-256, 214}, {-33, 256}, {256, 256}
    };
    private static final int[][] equipPanelRegions = {
        {0, 0, 64, 53}, {0, 53, 64, 21}, {24, 74, 8, 9}, {32, 74, 8, 9},
        {40, 74, 8, 9}, {0, 74, 8, 9}, {8, 74, 8, 9}, {16, 74, 8, 9}
    };
    private static final int[][] pts = {
        {
            72, 31
        }, {
            72, 48
        }, {
            155, 31
        }, {
            155, 48
        }
    };

    /**
     * Row 1 holds the new-weapon page position in unscaled coordinates, moved by startWeaponPage
     * and updateWeaponPage and read when drawing the sliding panel.
     */
    private static int[][] equipLayout;

    /**
     * Rebuilt by rebuildEquipList for the selected slot; it may start with -1, which equips
     * nothing when chosen.
     */
    private static byte[] equipList;         // 当前可选武器列表
    private static Image bulletIcon;

    /**
     * Slot being edited on the equip screen, wrapping 0..2 with the left and right keys.
     */
    private static int equipSlot = 0;               // 当前装备栏(0-2)
    /**
     * Index into equipList laid out two per row: row = listCursor / 2, column = listCursor % 2.
     */
    private static int listCursor = 0;              // 武器列表中的位置
    /**
     * Weapon id whose stats are shown, or -1; drawing skips ids whose weaponSpriteIndex entry is
     * -1.
     */
    private static int previewWeapon;               // 正在展示信息的武器
    /**
     * Four offsets zeroed by startWeaponPage; created by loadNumberImages, so that must run before
     * the first weapon page.
     */
    private static int[] slideOffsets;

    // ========== 武器解锁状态 ==========
    private static byte[] unlockedWeapons = new byte[1];
    private static final byte[] initialWeaponIds = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15
    };
    /**
     * Normal mode slots, -1 meaning empty; saved with unlockedWeapons in record 2 and edited on
     * the equip screen.
     */
    private static byte[] equippedSlots = {
        0, -1, -1
    };
    /**
     * Challenge mode slots; resetAmmo puts them back to weapon 0 alone, and equipWeapon fills them
     * during the run.
     */
    private static byte[] equippedSlotsAlt = {
        0, -1, -1
    };
    private static byte[] equipBackup; // 进入装备菜单时的装备快照

    /**
     * Icon atlas of 24 by 20 cells, four per row, with the empty-slot cell at (72, 40).
     */
    private static Image equipImage;
    /**
     * Five label strips of equal height stacked vertically; the weapon info panels draw rows 0 to
     * 2 for stats and 3 to 4 for ammo.
     */
    private static Image fontImage;
    /**
     * Each entry is {x, y, width, height} in screen pixels; the vertical positions add half of
     * scale(256) - 128 so the layout is centered on taller screens.
     */
    private static final int[][] equipRects = {
        {
            3, 12 + (GraphicsUtil.scale(256) - 128 >> 1), 73, 20
        }, // 装备栏
        {
            79, 7 + (GraphicsUtil.scale(256) - 128 >> 1), 48, 60
        }, // 武器列表
        {
            3, 37 + (GraphicsUtil.scale(256) - 128 >> 1), 73, 29
        }, // 弹药面板
        {
            0, 72 + (GraphicsUtil.scale(256) - 128 >> 1), GraphicsUtil.scale(256) - 1, GraphicsUtil.scale(Display.fontHeight) + 24 + 5
        } // 武器信息
    };

    // weaponSpriteIndex[weaponId] 给出武器图标及名称的索引(-1=无)
    private static final byte[] weaponSpriteIndex
            = {
                0, -1, 5, 1, -1, 6, 2, -1, 7, 3, -1, 8, 4, -1, 9, 10
            };
    /**
     * Loaded on first use by drawWeaponStats.
     */
    private static Image numberImage = null;

    /**
     * Indexed through weaponSpriteIndex, not by weapon id, e.g. weapon 3 maps to index 1; weapons
     * that map to -1 have no name and drawWeaponName draws nothing for them.
     */
    public static final String[] weaponNames
            = {
                "M92",
                "G18",
                "R870",
                "M4A1",
                "M79",
                "Special beam gun",
                "Golden PP2000",
                "Golden SPAS12",
                "Golden QBZ95",
                "Golden MK1",
                "Minigun M134"
            };

    /**
     * Digit strip with 5 by 9 pixel digits and another glyph at x 50, used for coins and the
     * negative case of drawScoreNumber.
     */
    private static Image paramNumberImage;
    /**
     * First of the three visible rows of the equip list; updateEquipScreen moves it just enough to
     * keep the cursor row visible.
     */
    public static int listScroll = 0;               // 武器列表首个可见行

    // ========== 排名数据 ==========
    private static final int stageCount = StageManager.stages.length;
    /**
     * Kept in descending order by the insertion in updateResultScreen; isHighScore compares
     * against entry 4, the lowest.
     */
    private static int[] rankScores = new int[5];      // 前五名积分
    /**
     * Letters stored as indexes 0..25; 26 is a blank that drawInitials skips.
     */
    private static byte[][] rankNames = new byte[5][3]; // 各名次的名字(3个字母)
    private static byte[] rankStages = new byte[5];     // 各名次的难度
    /**
     * Per-stage best scores; loadScores fills at most stageCount entries whatever count the save
     * holds.
     */
    private static int[] stageBests = new int[stageCount];  // 各关卡最高分
    private static byte[][] stageNames = new byte[stageCount][3];
    private static byte[] stageRanks = new byte[stageCount]; // 各关卡最高分的难度

    // 名字输入状态
    private static byte[] initials = new byte[3];
    /**
     * 0 waits for menuTimer, 1 shows the title, 2 slides rows in, 3 edits initials, 4 reports
     * completion, 5 waits for a confirm key.
     */
    private static byte rankPhase;

    /**
     * Row y positions for paintStats; the later rows follow Display.rowSpacing so they spread on
     * larger fonts.
     */
    private static int[] scoreRowY = {
        92, 156 + Display.rowSpacing - 64, 156 + Display.rowSpacing + Display.rowSpacing + Display.rowSpacing - 64
    };
    /**
     * Label ids for the paintStats rows; row 1 uses 22 instead when no name is being entered.
     */
    private static int[] scoreRowIcons = {
        51, 27, 28
    };

    private static byte initialCursor = 0;     // 正在编辑的字母
    private static boolean fromResult = false; // 是否需要输入名字

    /**
     * 排名列表各列X坐标
     */
    private static final short[] rankColX = {
        38, 128, 218
    };
    /**
     * Header label ids drawn above the three ranking columns at rankColX.
     */
    private static final byte[] rankColIcon = {
        33, 32, 31
    };

    /**
     * 排名列表首行Y坐标
     */
    private static int rankTopY = 132;

    /**
     * 屏幕高度不足时排名列表的上移量
     */
    private static int rankShift;

    /**
     * 空间不足时省略标题行
     */
    private static boolean compactRank;

    static {
        // Space left below five rows plus half a row within a 236 pixel height; e.g. rowSpacing 20
        // gives 236 - 222 = 14, which is clamped to 0, while rowSpacing 30 gives -31 and moves the
        // rows up to 101.
        rankShift = 236 - (rankTopY + Display.rowSpacing * 4 + (Display.rowSpacing >> 1));
        compactRank = false;
        if (rankTopY == 132) {
            if (rankShift > 0) {
                rankShift = 0;
            }
            rankTopY += rankShift;
            // Compact mode drops the title once the header row, two spacings above the first row,
            // would reach the title's y of 60 + rankShift / 2; with rowSpacing 30, 101 - 60 = 41
            // is below 60 - 15 = 45, so compactRank is set.
            if (rankTopY - Display.rowSpacing - Display.rowSpacing < 60 + rankShift / 2) {
                compactRank = true;
            }
        }
    }

    /**
     * 0 slides the panel in, 1 holds it, 2 slides it out, 3 means finished and not drawn.
     */
    private static byte weaponListPhase = 3;        // 新武器信息面板阶段(3=结束)

    /**
     * Label ids for the two rows of paintFinalScore and paintStageRecord, whose count sets their
     * loop length.
     */
    private static final byte[] statLabels = {
        51, 22
    };
    /**
     * y of the two final score rows; the second follows Display.rowSpacing.
     */
    private static final int[] statRowY = {
        188, 252 + Display.rowSpacing - 64
    };

    /**
     * Labels for the two rows of paintRanking.
     */
    private static final byte[] resultIcons = {
        51, 27
    };
    /**
     * y of the two paintRanking rows, one rowSpacing apart.
     */
    private static final int[] resultRowY = {
        180, 180 + Display.rowSpacing
    };

    /**
     * The constructor sets up the weapon and the statics first, because the sprite and HUD setup
     * and the empty-ammo check below read weaponIndex and ammo.
     */
    public PlayerCharacter(int x, int y) {
        super(x, y);
        leftSight = new LineTracer();
        rightSight = new LineTracer();
        // Starts on route 0; handleInput and checkStateChange change it later.
        pathIndex = 0;

        // 初始化弹药
        resetAmmo();

        // Challenge mode always starts with weapon 0; otherwise the static weaponIndex from the
        // previous player is kept if it still sits in a slot, else slot 0 is taken, which also
        // covers the first run when weaponIndex is -1.
        if (StageManager.isChallengeMode()) {
            selectWeapon(0);
        } else {
            boolean unequipped = true;
            if (weaponIndex >= 0) {
                for (int k = 0; k < equippedSlots.length; k++) {
                    if (equippedSlots[k] == weaponIndex) {
                        unequipped = false;
                        break;
                    }
                }
            }
            if (unequipped) {
                selectWeapon(equippedSlots[0]);
            }
        }

        // Set so the object stays active, as the player has to be updated and drawn at all times.
        alwaysActive = true;

        // 加载精灵
        try {
            // Each sheet and animation is built only while its static is null and then reused; a
            // failed load is swallowed and leaves that static null.
            Image loadedImg = Image.createImage("/a/player.png");
            if (playerSprite == null) {
                playerSprite = new SpriteSheet(loadedImg, "/a/player_02");
                bodyAnim = new Animation(playerSprite);
            }
            if (playerSpriteB == null) {
                playerSpriteB = new SpriteSheet(loadedImg, "/a/player_03");
                bodyAnimB = new Animation(playerSpriteB);
            }
            if (attackAnim == null) {
                SpriteSheet attackSheet = new SpriteSheet(loadedImg, "/a/player_01");
                attackAnim = new Animation(attackSheet);
            }
            if (stunEffect == null) {
                stunEffect = new SpriteSheet("/a/xuanyun").createAnimation(0, true, 0);
            }
        } catch (Exception ex) {
        }
        // Unlike the other animations, the muzzle flash is recreated on every construction,
        // outside the null checks.
        statusAnim = GameObject.muzzleSprite.createAnimation(0, false, 0);

        loadImages();
        GameObject.bloodSprite.createAnimation();

        // 初始化状态
        speedLevel = 2;
        // Speed comes from stateDurations by level: 0 stops, 1 gives 128, 2 gives 200.
        speed = stateDurations[speedLevel];
        // Health is fixed point in units of 64, so 768 is 12 bar segments; addAmmo caps at the
        // same value.
        hp = 768;
        displayedAmmo = 768;
        // State 9 follows the route with no input until checkStateChange calls enterIdle; the arc
        // display stays off until then.
        playerState = 9;
        Transition.setEnabled(false);

        score = 0;
        stageScore = 0;
        Cheats.invincible = false;

        // 当前武器无弹药时换用第一把装备的武器
        int ammoType = weaponStats[weaponIndex][3];
        // If the chosen weapon's ammo type is empty, the first slot weapon is used instead; ammo
        // type 0 holds -1, so a weapon of that type never counts as empty here.
        if (ammo[ammoType] == 0) {
            if (!StageManager.isChallengeMode()) {
                slotWeapons = equippedSlots;
            } else {
                slotWeapons = equippedSlotsAlt;
            }
            if (slotWeapons[0] >= 0) {
                selectWeapon(slotWeapons[0]);
            }
        }
    }

    /**
     * Must run before any ammo read: it points ammo at the pool for the current mode and, in
     * challenge mode, resets the alternate slots to weapon 0 alone.
     */
    public static void resetAmmo() {
        if (StageManager.isChallengeMode()) {
            equippedSlotsAlt[0] = 0;
            equippedSlotsAlt[1] = -1;
            equippedSlotsAlt[2] = -1;
        }
        if (StageManager.isChallengeMode() || GameObject.scoreAttack) {
            for (int k = 0; k < defaultAmmo.length; k++) {
                ammoBuffer[k] = defaultAmmo[k];
            }
            ammo = ammoBuffer;
        } else {
            ammo = savedAmmo;
            // Normal mode plays from a fresh copy of savedAmmo, so rounds spent during the stage
            // reach savedAmmo only when saveAmmo copies them back.
            ammo = new int[savedAmmo.length];
            for (int k = 0; k < savedAmmo.length; k++) {
                ammo[k] = savedAmmo[k];
            }
        }
    }

    /**
     * Reached from checkStateChange while still in the entry state: the player stands still in
     * state 0, the arc display turns on and the camera recenters on the player.
     */
    private void enterIdle() {
        speedLevel = 0;
        speed = stateDurations[speedLevel];
        playerState = 0;
        Transition.setEnabled(true);
        StageManager.setFocusTarget(this);
        StageManager.resetCamera();
    }

    /**
     * Does nothing in challenge mode or score attack, whose ammo is the refilled buffer and never
     * written back.
     */
    public static void saveAmmo() {
        if (StageManager.isChallengeMode() || GameObject.scoreAttack) {
            return;
        }
        for (int k = 0; k < ammo.length; k++) {
            savedAmmo[k] = ammo[k];
        }
    }

    @Override
    public final void onFrameEnd() {
    }

    /**
     * Draws nothing while an overlay is set or while paused.
     */
    @Override
    public final void paint(Graphics g) {
        if (GameObject.overlay != null) {
            return;
        }
        if (paused) {
            return;
        }
        drawPlayer(g);
    }

    /**
     * Besides drawing, this advances burstShots, burstTimer and reactionTimer and clears
     * attackState when poses end, so those timers count paints rather than updates.
     */
    private void drawPlayer(Graphics g) {
        Camera cam = StageManager.getCamera();

        // 绘制子弹轨迹线
        if (showTracer) {
            // The tracer is drawn for a single paint after each shot and then turned off.
            g.setColor(0xFFFF00);
            GraphicsUtil.drawLine(g,
                    tracerX1 - cam.x,
                    tracerY1 - cam.y,
                    tracerX2 - cam.x,
                    tracerY2 - cam.y
            );
            showTracer = false;
        }

        // 绘制枪口火光
        statusAnim.paint(g, (posX >> 6) - cam.x,
                (posY >> 6) - cam.y);
        // After the flash finishes it is set back to action 0; fireShot sets the next action and
        // restarts it.
        if (statusAnim.finished) {
            statusAnim.setAction(0);
        }

        // The flag passed to the torso paintAction is false only while the firing pose
        // (attackState 1) plays.
        boolean bodyFlip = true;
        int wType = weaponStats[weaponIndex][4];

        switch (playerState) {
            case 0:
            case 1:
            case 3:
            case 5:
            case 6:
            case 8:
            case 9:
                if (attackState == 1) {
                    bodyFlip = false;
                }

                // 下身朝向跟随瞄准方向
                aimDirection = GameObject.toDirection(heading + (weaponArc >> 1));
                // Circular difference between eight directions, folded to 0..4, e.g. aim 7 and
                // body 1 give 6, folded to 2.
                int dir = Math.abs(aimDirection - bodyDirection);
                if (dir > 4) {
                    dir = 8 - dir;
                }

                // When standing (wait event, no route, speed 0 or state 5), the legs turn to the
                // aim once it is more than one step off; when moving they turn to the opposite
                // direction once it is more than two steps off, e.g. body 2 and aim 6 give (2 + 4)
                // % 8 = 6.
                if (isHurt || pathIndex < 0 || speedLevel == 0 || playerState == 5) {
                    if (dir > 1) {
                        bodyDirection = aimDirection;
                    }
                } else if (dir > 2) {
                    bodyDirection = (byte) ((bodyDirection + 4) % 8);
                }

                // Hit, melee, exhaustion and death poses draw only the single attack animation,
                // without legs or torso.
                if (attackState >= 2) {
                    boolean useShootCol = false;
                    byte ai = aimDirection;

                    // State 4 faces the movement direction taken from facingAngle and counts
                    // burstTimer down; exhaustion poses count reactionTimer down instead.
                    if (attackState == 4) {
                        useShootCol = true;
                        ai = GameObject.toDirection(360 - facingAngle);
                        --burstTimer;
                    } else if (isBusy()) {
                        useShootCol = true;
                        --reactionTimer;
                    }

                    // The death pose is attackFrames[6] and is never cleared here, so it stays
                    // until the player is removed.
                    if (attackState == 8) {
                        attackAnim.paintAction(g, attackFrames[6],
                                (posX >> 6) - cam.x,
                                (posY >> 6) - cam.y,
                                false, 0);
                    } else {
                        // Action index comes from attackFrames[attackState - 2], e.g. hit (2) uses
                        // 0, melee (3) uses 5, exhaustion state 5 uses 15 and state 9 uses 31.
                        paintDirectional(g, attackAnim, attackFrames[attackState - 2],
                                ai, useShootCol);
                    }

                    // Any pose except death ends when its animation finishes; melee also ends when
                    // stunTimer runs out.
                    if (attackAnim.finished && attackState != 8) {
                        attackState = 0;
                    }
                    if (attackState == 3 && stunTimer <= 0) {
                        attackState = 0;
                    }

                    // 能量耗尽动作结束
                    if (isBusy() && reactionTimer <= 0) {
                        // Exhaustion ends once reactionTimer runs out; the player stays at speed
                        // level 1, where the gauge refills, until the up key is pressed again.
                        attackState = 0;
                        speedLevel = 1;
                        speed = stateDurations[speedLevel];
                    }
                    if (attackState == 4 && burstTimer == 0) {
                        attackState = 0;
                    }
                } else {
                    // 下身
                    if (isHurt || pathIndex < 0 || speedLevel == 0 || playerState == 5) {
                        // Standing legs use the first frame group, facingFrames[0], plus the body
                        // direction.
                        bodyAnimB.paintAction(g, facingFrames[0] + bodyDirection,
                                (posX >> 6) - cam.x,
                                (posY >> 6) - cam.y,
                                true, 0);
                    } else {
                        // Moving legs are offset by speed level: level 1 adds 8 and level 2 adds
                        // 16 to the body direction.
                        bodyAnimB.paintAction(g, facingFrames[speedLevel] + bodyDirection,
                                (posX >> 6) - cam.x,
                                (posY >> 6) - cam.y,
                                true, 0);
                    }

                    // 上身
                    bodyAnim.paintAction(g, bodyFrames[wType][attackState] + aimDirection,
                            (posX >> 6) - cam.x,
                            (posY >> 6) - cam.y,
                            bodyFlip, 0);

                    // The firing pose lasts until burstShots reaches zero or the torso animation
                    // finishes, whichever comes first.
                    if (attackState == 1) {
                        --burstShots;
                        if (bodyAnim.finished || burstShots <= 0) {
                            attackState = 0;
                        }
                    }
                }

                // The stun effect is drawn on top while confusion lasts; returning here skips
                // nothing else, as drawing for this state is complete.
                if (confusionTimer > 0) {
                    stunEffect.paint(g,
                            (posX >> 6) - cam.x,
                            (posY >> 6) - cam.y);
                    return;
                }
                break;

            case 2:  // 返回路线
                bodyFlip = true;
                if (attackState == 1) {
                    bodyFlip = false;
                }
                aimDirection = GameObject.toDirection(heading + (weaponArc >> 1));

                int d2 = Math.abs(aimDirection - bodyDirection);
                if (d2 > 4) {
                    d2 = 8 - d2;
                }

                // While walking back, the legs always use the running frame group and only turn to
                // the opposite direction, never to the aim itself.
                if (d2 > 2) {
                    bodyDirection = (byte) ((bodyDirection + 4) % 8);
                }

                bodyAnimB.paintAction(g, facingFrames[2] + bodyDirection,
                        (posX >> 6) - cam.x,
                        (posY >> 6) - cam.y,
                        true, 0);
                // A hit or exhaustion (attackState 2 and up) waits for the return to end; until
                // then the body uses its standing column, as bodyFrames has only columns 0 and 1.
                bodyAnim.paintAction(g, bodyFrames[wType][attackState == 1 ? 1 : 0] + aimDirection,
                        (posX >> 6) - cam.x,
                        (posY >> 6) - cam.y,
                        bodyFlip, 0);

                if (attackState == 1 && bodyAnim.finished) {
                    attackState = 0;
                    return;
                }
                break;

            case 4:  // 武器切换菜单
                bodyAnimB.paintAction(g, facingFrames[0] + bodyDirection,
                        (posX >> 6) - cam.x,
                        (posY >> 6) - cam.y,
                        true, 0);

                // In the weapon menu, hit and other poses draw attackAnim at its current action
                // without choosing a new one.
                if (attackState >= 2) {
                    attackAnim.paint(g, (posX >> 6) - cam.x,
                            (posY >> 6) - cam.y);
                    return;
                }

                if (attackState == 1) {
                    bodyFlip = false;
                }
                bodyAnim.paintAction(g, bodyFrames[wType][attackState]
                        + aimDirection,
                        (posX >> 6) - cam.x,
                        (posY >> 6) - cam.y,
                        bodyFlip, 0);

                // Here burstShots falls every paint whether or not a shot was fired, and
                // attackState is cleared when it reaches zero or the torso animation ends.
                --burstShots;
                if (bodyAnim.finished || burstShots <= 0) {
                    attackState = 0;
                    return;
                }
                break;

            case 7:  // 死亡
                attackAnim.paintAction(g, attackFrames[6],
                        (posX >> 6) - cam.x,
                        (posY >> 6) - cam.y,
                        false, 0);
                break;
        }
    }

    /**
     * After the per-state work it always checks for a weapon page to show and for an empty weapon,
     * then updates the radar and arc display, so those run in every state.
     */
    @Override
    public final void updateState() {
        switch (playerState) {
            case 0: {  // 沿路线移动
                // handleAim also opens the weapon bar when key 1024 is pressed.
                handleAim();
                handleWeaponKeysInput();

                // Steering stops during wait events, melee stun, the hit pose and exhaustion;
                // velocity is zeroed so applyVelocity leaves the player in place.
                if (!isHurt && stunTimer == 0
                        && attackState != 2 && !isBusy()) {
                    if (returning) {
                        targetX = returnX;
                        targetY = returnY;
                    } else {
                        pickPathTarget();
                    }
                    // While returnSpin is positive, steering gets a 90 degree offset; e.g. 400 at
                    // speed 128 steers with the offset on 4 frames before reaching 0.
                    steerWithOffset(returnSpin > 0 ? 90 : 0);
                    if (returnSpin > 0) {
                        returnSpin -= speed;
                        if (returnSpin < 0) {
                            returnSpin = 0;
                        }
                    }
                } else {
                    velocityX = 0;
                    velocityY = 0;
                }

                applyVelocity();

                // Arrival at the return point needs an exact position match; the player then stops
                // in state 5 at speed level 0.
                if (returning && posX == returnX && posY == returnY) {
                    returning = false;
                    playerState = 5;
                    setWeaponLevel((byte) 0);
                }

                updateBehavior();

                // 高速移动时消耗能量
                if (speedLevel == 2 && !isBusy()) {
                    // At top speed the gauge loses 48 per frame, so a full 6144 empties in 128
                    // frames, while regaining 32 per frame refills it in 192.
                    if (!cheatPower || !cheatAmmo) {
                        powerGauge -= 48;
                    }
                    // On empty, the exhaustion pose depends on the weapon's action type (0 and 1
                    // give 5, 2 and 3 give 6, 4 gives 7, 5 gives 9), lasts 14 ticks of
                    // reactionTimer and drops the player to speed level 1.
                    if (powerGauge <= 0) {
                        burstTimer = 0;
                        powerGauge = 0;
                        switch (weaponStats[weaponIndex][4]) {
                            case 0:
                            case 1:
                                attackState = 5;
                                break;
                            case 2:
                            case 3:
                                attackState = 6;
                                break;
                            case 4:
                                attackState = 7;
                                break;
                            case 5:
                                attackState = 9;
                                break;
                        }
                        attackAnim.restart();
                        reactionTimer = 14;
                        speedLevel = 1;
                        speed = stateDurations[speedLevel];
                    }
                } else {
                    // The gauge refills whenever the player is not at top speed or is exhausted,
                    // capped at 6144.
                    powerGauge += 32;
                    if (powerGauge >= 6144) {
                        powerGauge = 6144;
                    }
                }
                break;
            }

            case 1: {  // 停留等待事件
                handleAim();
                updateBehavior();
                // Holding during a wait event keeps the player in place while aiming stays live.
                velocityX = 0;
                velocityY = 0;
                powerGauge += 32;
                if (powerGauge >= 6144) {
                    powerGauge = 6144;
                }
                break;
            }

            case 2: {  // 返回路线
                handleAim();
                steerToTarget();
                applyVelocity();
                // On reaching the hold point the player goes back to state 1; speed is restored
                // from speedLevel because setReturnPoint forced the top speed value.
                if (posX == targetX && posY == targetY) {
                    playerState = 1;
                    speed = stateDurations[speedLevel];
                    attackState = 0;
                }
                break;
            }

            case 4: {  // 武器切换菜单
                boolean done = true;
                switch (equipPhase) {
                    // Each frame a tab moves two thirds of its remaining gap plus one, e.g. tab 2
                    // from 10 toward 82 goes 59, 75, 80, 82, finishing in four frames.
                    case 1: {  // 展开
                        for (int k = 0; k < slotY.length; k++) {
                            int gap = slotTargetY[k] - slotY[k];
                            slotY[k] += gap * 2 / 3 + 1;
                            if (slotY[k] >= slotTargetY[k]) {
                                slotY[k] = slotTargetY[k];
                            } else {
                                done = false;
                            }
                        }
                        slotSlide = GraphicsUtil.approach(slotSlide, 0, 2, 3);
                        if (slotSlide != 0) {
                            done = false;
                        }
                        // The HUD bars shift right by the third tab's travel, 0 when collapsed and
                        // 72 when fully open.
                        menuOffsetX = slotY[2] - slotBaseY[2];
                        if (done) {
                            equipPhase = 2;
                            slideTimer = 16;
                        }
                        break;
                    }
                    case 2: {  // 选择
                        // Each press of key 1024 steps to the next slot holding a weapon whose
                        // ammo count is not 0, selects it and restarts the 16-frame idle timer.
                        if (KeyInput.isPressed(1024)) {
                            int idx = 0;
                            selectedSlot = (selectedSlot + 1) % slotWeapons.length;
                            while (slotWeapons[selectedSlot] < 0
                                    || ammo[weaponStats[slotWeapons[selectedSlot]][3]] == 0) {
                                selectedSlot = (selectedSlot + 1) % slotWeapons.length;
                            }
                            if (slotWeapons[selectedSlot] >= 0) {
                                selectWeapon(slotWeapons[selectedSlot]);
                                slideTimer = 16;
                            }
                        }
                        if (slideTimer > 0) {
                            --slideTimer;
                        }
                        // After 16 frames without a change the bar moves to the 4-frame blink
                        // phase.
                        if (slideTimer == 0) {
                            equipPhase = 3;
                            slideTimer = 4;
                        }
                        break;
                    }
                    case 3: {  // 闪烁
                        if (slideTimer > 0) {
                            --slideTimer;
                        }
                        if (slideTimer == 0) {
                            equipPhase = 4;
                        }
                        break;
                    }
                    // Closing mirrors opening with the same two-thirds easing; pressing key 1024
                    // again reopens the bar.
                    case 4: {  // 收起
                        if (KeyInput.isPressed(1024)) {
                            equipPhase = 1;
                        }
                        for (int k = 0; k < slotY.length; k++) {
                            int gap2 = slotY[k] - slotBaseY[k];
                            slotY[k] -= gap2 * 2 / 3 + 1;
                            if (slotY[k] <= slotBaseY[k]) {
                                slotY[k] = slotBaseY[k];
                            } else {
                                done = false;
                            }
                        }
                        slotSlide = GraphicsUtil.approach(slotSlide, -256, 2, 3);
                        if (slotSlide != -256) {
                            done = false;
                        }
                        menuOffsetX = slotY[2] - slotBaseY[2];
                        // Once every tab and the name are back, animations are unfrozen and the
                        // state saved on entry is restored.
                        if (done) {
                            Animation.setFrozen(false);
                            equipPhase = 0;
                            playerState = savedState;
                        }
                        break;
                    }
                    // The new-weapon page runs through updateWeaponPage and returns to the saved
                    // state when that reports completion.
                    case 5: {  // 新武器信息面板
                        if (updateWeaponPage()) {
                            playerState = savedState;
                            equipPhase = 0;
                        }
                        break;
                    }
                }
                break;
            }

            // States 5 and 6 only aim and refill power; the player neither moves nor runs the wait
            // logic.
            case 5:
            case 6:
                handleAim();
                powerGauge += 32;
                if (powerGauge >= 6144) {
                    powerGauge = 6144;
                }
                break;

            case 7:  // 死亡
                // The dying player is removed and reported only after the death animation
                // finishes.
                if (attackAnim.finished) {
                    removed = true;
                    GameObject.onPlayerDead();
                }
                break;

            case 9:  // 入场
                // The entry walk follows the route with no aiming or speed input.
                pickPathTarget();
                steerToTarget();
                applyVelocity();
                break;
        }

        // 展示新获得的武器
        if (pendingWeapon >= 0) {
            // A weapon gained during play opens the new-weapon page at once, in state 4 phase 5,
            // remembering the state to return to.
            startWeaponPage(pendingWeapon);
            savedState = playerState;
            playerState = 4;
            equipPhase = 5;
            pendingWeapon = -1;
        }

        // 弹药耗尽自动切换武器
        if (playerState != 4) {
            // An exactly empty weapon opens the bar and switches to slot 0 unless infinite ammo is
            // on; type 0 ammo holds -1 and never triggers this.
            int ammoType = weaponStats[weaponIndex][3];
            if (ammo[ammoType] == 0 && !Cheats.infiniteAmmo) {
                enterWeaponSwitch();
                selectedSlot = 0;
                if (slotWeapons[selectedSlot] >= 0) {
                    selectWeapon(slotWeapons[selectedSlot]);
                }
            }
        }

        // Runs every update in every state, so the radar and arc stay current even during menus.
        Radar.update(posX, posY, GameObject.activeObjects);
        Transition.setArc(heading, weaponStats[weaponIndex][0]);
    }

    // ========== 锁定目标 ==========

    public final void resetTarget() {
        // Starts a new targeting pass: cooldown drops by 64, stun by 1, and the previous choice is
        // cleared, so this must run before shootTarget is offered candidates or an old best score
        // would block new ones.
        if (fireCooldown > 0) {
            fireCooldown -= 64;
        }
        if (stunTimer > 0) {
            --stunTimer;
        }
        lockedTarget = null;
        bestTargetDistance = Integer.MAX_VALUE;
        bestTargetScore = 0;
        hasTarget = false;
    }

    /**
     * Offered one candidate at a time; it checks that firing is allowed and the target is inside
     * the widened arc and in sight, then melees, deals spread damage, or scores it against the
     * current lock.
     */
    public final void shootTarget(GameObject target) {
        if (target == null) {
            return;
        }

        if (!canShoot()) {
            return;
        }
        // Squared distance; every range table compares against it, e.g. 900 is 30 squared.
        int dist = distanceSqTo(target);

        if (!hasLineOfFire(target, dist)) {
            return;
        }
        if (!StageManager.hasLineOfSight(posX, posY, target)) {
            return;
        }

        // 近身攻击
        if (powerGauge >= 768 && target.isStunnable()
                && stunTimer == 0 && dist <= 900
                && weaponStats[weaponIndex][4] != 2) {
            // Melee needs at least 768 power, a stunnable target, no stun, squared distance up to
            // 900 and an action type other than 2; it ignores fireCooldown, deals 128, costs 768
            // power and sets cooldown 320 and stun 5.
            attackState = 3;
            target.takeDamage(128, this);
            attackAnim.restart();
            lockedTarget = null;
            stunTimer = 5;
            fireCooldown = 320;
            if (!cheatPower || !cheatAmmo) {
                powerGauge -= 768;
            }
            return;
        }

        if (fireCooldown > 0) {
            return;
        }

        // 该类武器直接命中扇形内所有目标
        if (weaponStats[weaponIndex][4] == 2) {
            // Action type 2 damages every candidate that passes the checks while the cooldown is
            // clear, and fireShot then charges one round for the whole volley.
            target.takeDamage(weaponStats[weaponIndex][2], this);
            hasTarget = true;
            return;
        }

        // Distance bonus from the first threshold at or above the squared distance, e.g. 5000
        // falls in the 8100 row and scores 3, while anything beyond 25600 scores 0; target
        // priority is added after.
        int score = 0;
        if (dist <= distanceBonus[distanceBonus.length - 1][0]) {
            for (int k = 0; k < distanceBonus.length; ++k) {
                if (dist <= distanceBonus[k][0]) {
                    score = distanceBonus[k][1];
                    break;
                }
            }
        } else {
            score = 0;
        }
        score += target.getTargetPriority();

        // A higher score takes the lock; an equal score takes it only when nearer. Since the best
        // distance starts at Integer.MAX_VALUE, the first in-range candidate locks even with a
        // score of 0.
        if (score > bestTargetScore) {
            lockedTarget = target;
            bestTargetDistance = dist;
            bestTargetScore = score;
        } else if (score == bestTargetScore && dist < bestTargetDistance) {
            bestTargetDistance = dist;
            lockedTarget = target;
        }
    }

    // ========== 射击 ==========

    public final void fireShot() {
        // Acts on the result of the targeting pass and returns early while cooling down or unable
        // to shoot.
        if (fireCooldown > 0) {
            return;
        }
        if (!canShoot()) {
            return;
        }

        if (hasTarget || lockedTarget != null) {
            int ammoType = weaponStats[weaponIndex][3];
            // Only positive counts are decremented, so type 0 (-1) is unlimited and an empty count
            // stays at 0.
            if (!Cheats.infiniteAmmo && ammo[ammoType] > 0) {
                --ammo[ammoType];
            }
            ammoHighlight = 1;
            ammoCounter.restart();
        }

        if (lockedTarget != null) {
            // Action type 4 explodes at the target's position with a screen shake and damage from
            // column 2; other types hit the target directly and show a tracer.
            switch (weaponStats[weaponIndex][4]) {
                case 4:
                    EffectLayer.spawn(GameObject.explosionSprite, 0,
                            lockedTarget.posX >> 6,
                            lockedTarget.posY >> 6, 0);
                    StageManager.shake();
                    GameObject.explode(lockedTarget.posX,
                            lockedTarget.posY,
                            weaponStats[weaponIndex][2], this);
                    break;
                default:
                    lockedTarget.takeDamage(
                            weaponStats[weaponIndex][2], this);
                    showTracer = true;
                    computeTracer();
                    break;
            }
        }

        if (hasTarget || lockedTarget != null) {
            // The cooldown is added, not set, so a negative remainder left by resetTarget carries
            // over, e.g. -32 + 192 leaves 160.
            fireCooldown += weaponStats[weaponIndex][1];
            attackState = 1;
            burstShots = burstCost[weaponStats[weaponIndex][4]];
            bodyAnim.restart();
            // The flash action is 1 plus the offset for the aim direction, and directions above 4
            // use transform 2.
            statusAnim.setAction(1 + AnimatedObject.flashFrameOffsets[aimDirection]);
            statusAnim.setTransform(aimDirection > 4 ? 2 : 0);
            statusAnim.restart();
            lockedTarget = null;
            if (shotCounter > 0) {
                --shotCounter;
            }
            if (shotCounter == 0) {
                shotCounter = 4;
            }
        }
    }

    /**
     * Returns false in states 2, 3, 7 and 9, during the hit pose, state 4 or exhaustion, and when
     * the cooldown is positive while stunTimer is nonzero; otherwise it returns true.
     */
    private boolean canShoot() {
        if ((fireCooldown <= 0 || stunTimer == 0)
                && attackState != 4 && attackState != 2
                && !isBusy() && playerState != 2
                && playerState != 7 && playerState != 3
                && playerState != 9) {
        } else {
            return false;
        }
        return true;
    }

    // ========== 更新轨迹线 ==========

    // 轨迹线从距玩家30像素处开始,最长到50像素处
    private void computeTracer() {
        // The tracer starts 20 pixels above the player's feet, the same point getTileY reports,
        // and ends at the target's aim point.
        tracerX1 = posX >> 6;
        tracerY1 = (posY >> 6) - 20;
        tracerX2 = lockedTarget.posX >> 6;
        tracerY2 = lockedTarget.getAimY() >> 6;

        int dx = tracerX2 - tracerX1;
        int dy = tracerY2 - tracerY1;
        LineTracer line = new LineTracer(0, 0, dx, dy);
        int x1 = tracerX1;
        int y1 = tracerY1;

        // Along the dominant axis the line is clipped to start 30 pixels out and end at 50 or at
        // the target if nearer; if neither axis exceeds 30 the full line from player to target is
        // kept.
        if (Math.abs(dx) >= Math.abs(dy) && Math.abs(dx) > 30) {
            if (dx > 0) {
                tracerX1 = x1 + 30;
                tracerY1 = y1 + line.yAt(30);
                if (50 < dx) {
                    tracerX2 = x1 + 50;
                    tracerY2 = y1 + line.yAt(50);
                } else {
                    tracerX2 = x1 + dx;
                    tracerY2 = y1 + line.yAt(dx);
                }
            } else {
                tracerX1 = x1 - 30;
                tracerY1 = y1 + line.yAt(-30);
                if (-50 > dx) {
                    tracerX2 = x1 - 50;
                    tracerY2 = y1 + line.yAt(-50);
                } else {
                    tracerX2 = x1 + dx;
                    tracerY2 = y1 + line.yAt(dx);
                }
            }
        } else if (Math.abs(dx) <= Math.abs(dy) && Math.abs(dy) > 30) {
            // Same clipping along y when the vertical distance dominates, with x taken from the
            // line at that y offset.
            if (dy > 0) {
                tracerY1 += 30;
                tracerX1 += line.xAt(30);
                if (50 < dy) {
                    tracerY2 = y1 + 50;
                    tracerX2 = x1 + line.xAt(50);
                } else {
                    tracerY2 = y1 + dy;
                    tracerX2 = x1 + line.xAt(dy);
                }
            } else {
                tracerY1 -= 30;
                tracerX1 -= line.xAt(30);
                if (-50 > dy) {
                    tracerY2 = y1 - 50;
                    tracerX2 = x1 + line.xAt(-50);
                } else {
                    tracerY2 = y1 + dy;
                    tracerX2 = x1 + line.xAt(dy);
                }
            }
        }
    }

    // ========== 检查目标是否在瞄准扇形内 ==========

    private boolean hasLineOfFire(GameObject target, int dist) {
        // Tests the target's aim point rather than its feet.
        return isAngleClear(target.posX, target.getAimY(), dist);
    }

    private boolean isAngleClear(int x, int y, int dist) {
        // dy is flipped so up is positive and measured from a point 1280 units, 20 pixels in world
        // units, above the player.
        int dx = x - posX;
        int dy = posY - 1280 - y;

        // 近距离时扩大扇形
        int spread = 5;
        // Spread added on each side of the arc: 30 degrees within a squared distance of 900, 15
        // within 3600, otherwise 5.
        if (dist <= angleRanges[angleRanges.length - 1][0]) {
            for (int k = 0; k < angleRanges.length; ++k) {
                if (dist <= angleRanges[k][0]) {
                    spread = angleRanges[k][1];
                    break;
                }
            }
        }

        // Arc start and end after widening, both in 0..359; e.g. heading 350, arc 40 and spread 15
        // give s = 335 and e = (335 + 70) % 360 = 45.
        int s = heading - spread;
        int e = weaponArc + spread * 2;
        s += 360;
        s %= 360;
        e = (s + e) % 360;

        int sdx = 0, sdy = 0, ldx = 0, ldy = 0;

        // An edge at 90 or 270 degrees divides by a cosine of zero, so those edges are handled as
        // vertical lines with left and right tests.
        if (s != 90 && s != 270) {
            if (e != 90 && e != 270) {
                // Each edge is described by a point on its ray with x = 16 times sin over cos and
                // y = -16.
                sdx = GraphicsUtil.sin(s) * 16 / GraphicsUtil.cos(s);
                sdy = -16;
                ldx = GraphicsUtil.sin(e) * 16 / GraphicsUtil.cos(e);
                ldy = -16;

                leftSight.set(sdx, sdy, 0);
                rightSight.set(ldx, ldy, 0);

                // Inside means on the inner side of both edges; which side is inner depends on
                // whether that edge points into the 90..270 half, as isFacingLeft reports.
                if ((isFacingLeft(s) && leftSight.isBelow(dx, dy))
                        || (!isFacingLeft(s) && leftSight.isAbove(dx, dy))) {
                    if (isFacingLeft(e)) {
                        if (rightSight.isAbove(dx, dy)) {
                            return true;
                        }
                    } else {
                        if (rightSight.isBelow(dx, dy)) {
                            return true;
                        }
                    }
                }
            } else {
                sdx = GraphicsUtil.sin(s) * 16 / GraphicsUtil.cos(s);
                sdy = -16;
                leftSight.set(sdx, sdy, 0);
                rightSight.set(1, 0, 0);

                if ((e == 90 && rightSight.isRightOf(dx, dy))
                        || (e == 270 && rightSight.isLeftOf(dx, dy))) {
                    if ((isFacingLeft(s) && leftSight.isBelow(dx, dy))
                            || (!isFacingLeft(s) && leftSight.isAbove(dx, dy))) {
                        return true;
                    }
                }
            }
        } else {
            ldx = GraphicsUtil.sin(e) * 16 / GraphicsUtil.cos(e);
            ldy = -16;
            leftSight.set(1, 0, 0);
            rightSight.set(ldx, ldy, 0);

            if ((s == 90 && leftSight.isLeftOf(dx, dy))
                    || (s == 270 && leftSight.isRightOf(dx, dy))) {
                if ((isFacingLeft(e) && rightSight.isAbove(dx, dy))
                        || (!isFacingLeft(e) && rightSight.isBelow(dx, dy))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True for 90 through 270 inclusive after the modulo, e.g. 45 gives false and 90 gives true.
     */
    private static boolean isFacingLeft(int angle) {
        angle %= 360;
        if (angle < 90 || angle > 270) {
            return false;
        }
        return true;
    }

    // ========== 切换武器 ==========

    private void selectWeapon(int weaponId) {
        if (weaponId < 0 && weaponId >= 16) {
            return;
        }
        // Changing weapons shifts heading by half the width change so the arc center stays put,
        // e.g. heading 100 with arc 40 to arc 60 gives 90, and both centers are 120.
        if (weaponIndex != weaponId) {
            // 保持扇形中心不变
            heading -= (weaponStats[weaponId][0] - weaponArc >> 1);
            heading = (heading + 360) % 360;
            weaponArc = weaponStats[weaponId][0];
            weaponIndex = (byte) weaponId;
            // A new weapon starts with half its cooldown, so switching cannot be used to fire
            // sooner.
            fireCooldown = weaponStats[weaponIndex][1] >> 1;
        }
    }

    // ========== 等待事件 ==========

    public final void startBehavior(byte type, int time,
            EventTrigger cb) {
        // The counter index is the wait type: 0 kills still needed, 1 boss hp threshold in units
        // of 64, 2 and 3 timers counted down by tickSpecialTimer and tickDelayTimer; the player
        // also stops at speed level 0.
        waitCounters[type] = time;
        setWeaponLevel((byte) 0);
        if (playerState == 3) {
            savedState = 1;
        } else {
            playerState = 1;
        }
        isHurt = true;
        returnDelay = 0;
        behaviorX = posX;
        behaviorY = posY;
        // Only types 0 and 1 store the callback; other types leave returnCallback as it was.
        if (type == 0) {
            returnCallback = cb;
        } else if (type == 1) {
            returnPending = true;
            returnCallback = cb;
        }
    }

    /**
     * Sets speedLevel and the matching speed from stateDurations: 0 stops, 1 gives 128, 2 gives
     * 200.
     */
    private void setWeaponLevel(byte lv) {
        speedLevel = lv;
        speed = stateDurations[speedLevel];
    }

    public final void onKilled(GameObject enemy) {
        onKilledWithTimer(enemy, true);
    }

    /**
     * A kill counts toward a type 0 wait only if the enemy's spawnTrigger is the same callback;
     * the combo rises only when countKill is true.
     */
    public final void onKilledWithTimer(GameObject enemy, boolean countKill) {
        if (waitCounters[0] > 0 && enemy.spawnTrigger == returnCallback) {
            --waitCounters[0];
            System.out.println(new StringBuffer("kill one now killTimeParam is ").
                    append(waitCounters[0]).toString());
        }
        if (countKill) {
            addCombo();
        }
    }

    public final void tickSpecialTimer() {
        if (waitCounters[2] > 0) {
            --waitCounters[2];
        }
    }

    public final void tickDelayTimer() {
        if (waitCounters[3] > 0) {
            --waitCounters[3];
        }
    }

    /**
     * The wait ends only when every counter is done and any boss condition is met; the callback
     * then fires once and 16 frames later the player resumes moving.
     */
    private void updateBehavior() {
        if (!isHurt) {
            return;
        }

        // For a type 1 wait with threshold 10, boss hp 704 gives 11 and keeps waiting, while 640
        // gives 10 and passes.
        if (returnDelay == 0 && waitCounters[0] <= 0
                && (!returnPending || GameObject.boss == null
                        || GameObject.boss.hp >> 6 <= waitCounters[1])
                && waitCounters[2] <= 0 && waitCounters[3] <= 0) {
            returnDelay = 16;
            returnPending = false;
            if (returnCallback != null) {
                returnCallback.trigger();
                returnCallback = null;
            }
        }

        if (returnDelay > 0) {
            --returnDelay;
            if (returnDelay == 0) {
                setWeaponLevel((byte) 1);
                isHurt = false;
                playerState = 0;
            }
        }
    }

    // ========== 路线输入 ==========

    public final void handleInput(byte cx, byte cy,
            byte dirKey, byte staffId) {
        // A negative cy selects route cx directly, resetting nodeIndex to -1 so the new route
        // starts from its first node; otherwise the values define a branch through
        // Effects.setBranch.
        if (cy < 0) {
            if (cx >= 0 && pathIndex != cx) {
                pathIndex = cx;
                nodeIndex = -1;
            }
        } else {
            Effects.setBranch(dirKey, staffId, pathIndex, cx, cy);
        }
    }

    // ========== 状态切换检查 ==========

    public final void checkStateChange() {
        // The first call while still entering ends the entry walk.
        if (playerState == 9) {
            enterIdle();
        }

        // 到达路线终点时切换到下一条路线
        if (nodeIndex == Effects.getNodeCount(pathIndex) - 1) {
            // At the last node of the route the player moves to the route Effects.getNextPath
            // gives, if it is a different valid one.
            byte candidate = Effects.getNextPath();
            if (candidate >= 0 && pathIndex != candidate) {
                pathIndex = candidate;
                nodeIndex = -1;
            }
        }

        // The value -100 marks no pending resume point.
        if (paused && nodeIndex == resumeState) {
            paused = false;
            Transition.setEnabled(true);
            resumeState = -100;
        }
    }

    // ========== 受伤与治疗 ==========

    public final void takeDamage(int dmg, GameObject source) {
        // Positive damage is shifted by difficulty (0 takes 64 off, 2 adds 64) with a floor of 64,
        // e.g. 128 on difficulty 0 gives 64 and 32 gives 64; damage of zero or less skips the
        // adjustment.
        if (hp > 0) {
            if (dmg > 0) {
                // 按难度调整伤害
                switch (GameObject.difficulty) {
                    case 0:
                        dmg -= 64;
                        break;
                    case 2:
                        dmg += 64;
                        break;
                }
                if (dmg < 64) {
                    dmg = 64;
                }
            }
            if (!Cheats.invincible) {
                hp -= dmg;
            }
            // Hits count even while invincible, so the no-hit result bonus is lost anyway.
            ++hitCount;

            if (displayedAmmo != hp) {
                ammoFlashTimer = 3;
            }

            // Death sets state 7 and the death pose and returns before the hit flash and blood are
            // shown.
            if (hp <= 0) {
                playerState = 7;
                dead = true;
                Transition.setEnabled(false);
                attackState = 8;
                return;
            }
        }

        // The hit flash, blood and slower turning also run when hp was already zero or below on
        // entry.
        hitFlashTimer = 42;
        Transition.flash();
        EffectLayer.spawn(GameObject.bloodSprite, 0,
                posX >> 6, (posY >> 6) - 5, 0);

        // The hit pose is not restarted during melee stun or while it is already playing.
        if (stunTimer == 0 && attackState != 2) {
            attackState = 2;
        }
    }

    /**
     * Restores health in segments of 64, e.g. 3 adds 192, capped at 768, and starts the bar flash.
     */
    public final void addAmmo(int amount) {
        hp += amount << 6;
        if (hp > 768) {
            hp = 768;
        }
        ammoFlashTimer = 3;
    }

    /**
     * Refills one ammo type to its current cap; an invalid type, or a pool not yet set by
     * resetAmmo, is ignored.
     */
    public static void restoreAmmo(int ammoType) {
        if (ammo == null) {
            return;
        }
        if (ammoType < 0 || ammoType >= ammo.length) {
            return;
        }
        ammo[ammoType] = defaultAmmo[ammoType];
    }

    /**
     * In challenge mode the page is always shown and the weapon takes the first empty alternate
     * slot unless already present, with no ammo refill; in normal mode a new weapon is added to
     * the sorted unlock list, slotted if there is room, and its ammo type refilled.
     */
    public static void equipWeapon(int weaponId) {
        if (StageManager.isChallengeMode()) {
            pendingWeapon = weaponId;
            for (int k = 0; k < equippedSlotsAlt.length; k++) {
                if (equippedSlotsAlt[k] == -1) {
                    equippedSlotsAlt[k] = (byte) weaponId;
                    return;
                } else if (equippedSlotsAlt[k] == weaponId) {
                    return;
                }
            }
            return;
        }

        int insIdx = 0;
        boolean newWeap = !hasWeapon(weaponId);

        if (newWeap) {
            // 按编号升序插入解锁列表
            byte[] newArr = new byte[unlockedWeapons.length + 1];
            boolean inserted = false;
            // Builds the list one longer with the new id at its sorted place, e.g. {0, 3, 9} with
            // 5 becomes {0, 3, 5, 9}.
            for (int b = 0; b < newArr.length; b++) {
                if (!inserted) {
                    if (b >= unlockedWeapons.length
                            || weaponId < unlockedWeapons[b]) {
                        newArr[b] = (byte) weaponId;
                        inserted = true;
                    } else {
                        newArr[b] = unlockedWeapons[b];
                    }
                } else {
                    newArr[b] = unlockedWeapons[b - 1];
                }
            }
            unlockedWeapons = newArr;
            pendingWeapon = weaponId;
        }

        // 分配到空槽位
        for (int c = 0; c < equippedSlots.length; c++) {
            // Stops at the first empty slot or at a slot already holding this weapon, so a weapon
            // is never slotted twice.
            if (equippedSlots[c] == -1) {
                equippedSlots[c] = (byte) weaponId;
                break;
            }
            if (equippedSlots[c] == weaponId) {
                break;
            }
        }

        restoreAmmo(weaponStats[weaponId][3]);
    }

    /**
     * Linear search through the unlocked list.
     */
    public static boolean hasWeapon(int weaponId) {
        boolean found = false;
        for (int c = 0; c < unlockedWeapons.length; c++) {
            if (unlockedWeapons[c] == weaponId) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * True only for the four exhaustion poses set when the power gauge empties.
     */
    private boolean isBusy() {
        if (attackState == 5 || attackState == 6
                || attackState == 7 || attackState == 9) {
            return true;
        }
        return false;
    }

    /**
     * hudImages and numberSprite are static and load once; the sheets and animations here are
     * rebuilt for each player, and the combo level sprite starts on action comboLevel + 7.
     */
    private void loadImages() {
        // HUD图片
        if (hudImages == null) {
            hudImages = new Image[hudImagePaths.length];
            for (int k = 0; k < hudImagePaths.length; ++k) {
                try {
                    hudImages[k] = Image.createImage(hudImagePaths[k]);
                } catch (Exception ex) {
                }
            }
        }

        // HUD精灵
        hudSprites = new SpriteSheet[hudSpritePaths.length];
        for (int k = 0; k < hudSpritePaths.length; ++k) {
            try {
                hudSprites[k] = new SpriteSheet(hudSpritePaths[k]);
            } catch (Exception ex) {
            }
        }

        // 数字字体
        if (numberSprite == null) {
            numberSprite = new SpriteSheet("/ui/number");
        }

        // 弹药数位(3个)
        numberDigits = new Animation[3];
        for (int k = 0; k < 3; ++k) {
            numberDigits[k] = numberSprite.createAnimation();
        }

        ammoCounter = hudSprites[0].createAnimation();
        powerChange = hudSprites[1].createAnimation();
        spareNumber = numberSprite.createAnimation();
        spareNumber.looping = false;

        comboSprites = new Animation[7];
        for (int k = 0; k < comboSprites.length; ++k) {
            comboSprites[k] = hudSprites[2].createAnimation();
        }
        comboMeter = hudSprites[2].createAnimation();
        comboLevelSprite = hudSprites[2].createAnimation();
        comboLevelSprite.looping = false;
        comboLevelSprite.setAction(comboLevel + 7);
        hudSprites[2].createAnimation(3, false, 0);
    }

    // ========== 绘制HUD ==========

    public final void paintHud(Graphics g) {
        // When the HUD is hidden nothing here runs, including the hp flash countdown and the power
        // overlay update.
        if (StageManager.isHudHidden()) {
            return;
        }

        // 背景
        g.drawImage(hudImages[0], 44 + menuOffsetX,
                GraphicsUtil.scale(256), 36);

        // 血量条
        int barW = (displayedAmmo > hp ? hp : displayedAmmo) + 64 - 1 >> 6;
        // barW counts the lower of shown and real hp in segments rounded up, e.g. 700 gives 11,
        // and diff counts the segments between them, e.g. 768 shown and 640 real give 10 and 2.
        int diff = Math.abs(
                displayedAmmo - hp) >> 6;
        for (int k = 0; k < barW; ++k) {
            GraphicsUtil.drawRegion(g, hudImages[2],
                    0, 0, 7, 3, 0,
                    ammoBarX - 4 * k + menuOffsetX,
                    ammoBarY,
                    24
            );
        }

        // While the flash runs, the changed segments use frame x (4 - timer) * 7, i.e. 7, 14, then
        // 21; after it the shown value snaps to hp.
        if (displayedAmmo != hp) {
            if (ammoFlashTimer > 0) {
                for (int k = 0; k < diff; ++k) {
                    GraphicsUtil.drawRegion(g, hudImages[2],
                            (4 - ammoFlashTimer) * 7,
                            0, 7, 3, 0,
                            ammoBarX - 4 * (barW + k)
                            + menuOffsetX,
                            ammoBarY,
                            24
                    );
                }
                --ammoFlashTimer;
            } else {
                displayedAmmo = hp;
            }
        }

        // 能量条
        g.setClip(powerBarX - hudImages[3].getWidth() * powerGauge / 6144 + menuOffsetX,
                powerBarY, 256,
                hudImages[3].getHeight());
        // The clip set just above reveals powerGauge / 6144 of the bar image counted back from
        // powerBarX, e.g. half of it at 3072; the clip is reset to the full screen after.
        g.drawImage(hudImages[3], powerBarX + menuOffsetX,
                powerBarY, 24);
        GraphicsUtil.setClip(g, 0, 0, 256, 256);

        // The change overlay sits at the bar's edge: action 0 when the gauge dropped since the
        // last paint, 1 when it grew.
        if (lastPowerGauge > powerGauge) {
            powerChange.paintActionStill(g, 0,
                    powerBarX - hudImages[3].getWidth() * powerGauge / 6144 + menuOffsetX,
                    powerBarY, true, 0);
        } else if (lastPowerGauge < powerGauge) {
            powerChange.paintActionStill(g, 1,
                    powerBarX - hudImages[3].getWidth() * powerGauge / 6144 + menuOffsetX,
                    powerBarY, true, 0);
        }
        lastPowerGauge = powerGauge;

        // 武器栏
        for (int k = 2; k >= 0; --k) {
            // Tabs are drawn from 2 down to 0 so tab 0 ends on top; when collapsed tab 0 uses the
            // upper strip, while open the selected tab uses the lower strip and blinks on odd
            // slideTimer values in phase 3.
            if (equipPhase == 0) {
                if (k != 0) {
                    GraphicsUtil.drawRegion(g, hudImages[4],
                            0, 12,
                            48, 12, 0,
                            -7 + slotY[k],
                            GraphicsUtil.scale(256), 36
                    );
                } else {
                    GraphicsUtil.drawRegion(g, hudImages[4],
                            0, 0,
                            48, 12, 0,
                            -7 + slotY[k],
                            GraphicsUtil.scale(256), 36
                    );
                }
            } else if (selectedSlot == k
                    && (slideTimer % 2 != 0 || equipPhase != 3)) {
                GraphicsUtil.drawRegion(g, hudImages[4],
                        0, 12,
                        48, 12, 0,
                        -7 + slotY[k],
                        GraphicsUtil.scale(256), 36
                );
            } else {
                GraphicsUtil.drawRegion(g, hudImages[4],
                        0, 0,
                        48, 12, 0,
                        -7 + slotY[k],
                        GraphicsUtil.scale(256), 36
                );
            }

            // 武器图标
            if (equipPhase > 0 && slotWeapons[k] >= 0) {
                // Only slots holding a weapon get an icon and count, and the current weapon uses
                // the highlighted icon column and ammo frames.
                int wt = weaponStats[slotWeapons[k]][4];
                int wtype = weaponStats[slotWeapons[k]][3];

                GraphicsUtil.drawRegion(g, hudImages[5],
                        (slotWeapons[k] == weaponIndex) ? 16 : 0,
                        10 * wt, 16, 10,
                        0, slotY[k], slotDigitY, 20
                );

                ammoCounter.paintActionStill(g,
                        wtype + ((slotWeapons[k] == weaponIndex) ? 6 : 0),
                        slotY[k] + 16, slotDigitY, false, 0
                );

                // Digits are reset for each slot; drawing stops after the infinite glyph (30 or
                // 31), which occupies the first digit only.
                setAmmoDigits(ammo[wtype], slotWeapons[k] == weaponIndex, 10);

                for (int j = 0; j < 3; j++) {
                    numberDigits[j].paintStill(g, slotY[k] + 21 + 4 * j, slotDigitY);

                    if (numberDigits[j].action == 31 || numberDigits[j].action == 30) {
                        break;
                    }
                }
            }
        }

        // 武器名
        if (equipPhase > 0) {
            // While the bar is open the current weapon name slides in; otherwise the current
            // weapon's icon and count are drawn on their own.
            drawWeaponName(g, weaponIndex,
                    slotSlide + 128, 226, 33);
        } else if (weaponIndex >= 0) {
            int wt = weaponStats[weaponIndex][4];
            int wtype = weaponStats[weaponIndex][3];

            GraphicsUtil.drawRegion(g, hudImages[5],
                    16, 10 * wt, 16, 10,
                    0, 0, slotDigitY, 20
            );
            // The ammo icon uses action type + 6, plus 6 more while ammoHighlight is set after a
            // shot.
            ammoCounter.paintActionStill(g,
                    wtype + 6 + (ammoHighlight > 0 ? 6 : 0),
                    16, slotDigitY, false, 0);
            if (ammoCounter.finished) {
                ammoHighlight = 0;
            }

            setAmmoDigits(ammo[wtype], true, 20);
            for (int j = 0; j < 3; j++) {
                numberDigits[j].paintTransformed(g, 21 + 4 * j, slotDigitY, 0);

                if (numberDigits[j].action == 31 || numberDigits[j].action == 30) {
                    break;
                }
            }
        }

        paintCombo(g);

        // The new-weapon page is drawn over the HUD only in phase 5.
        if (equipPhase == 5) {
            paintWeaponPage(g);
        }

        // 暂停图标
        GraphicsUtil.drawImage(g, hudImages[7],
                256, 256, 40);
    }

    /**
     * Points slotWeapons at the slot array for the current mode, selects the slot holding the
     * current weapon or falls back to slot 0, then saves the state and starts opening the bar.
     */
    private void enterWeaponSwitch() {
        selectedSlot = -1;
        if (!StageManager.isChallengeMode()) {
            slotWeapons = equippedSlots;
        } else {
            slotWeapons = equippedSlotsAlt;
        }
        for (int k = 0; k < slotWeapons.length; ++k) {
            if (weaponIndex == slotWeapons[k]) {
                selectedSlot = k;
                break;
            }
        }

        if (selectedSlot < 0) {
            selectedSlot = 0;
            if (slotWeapons[selectedSlot] >= 0) {
                selectWeapon(slotWeapons[selectedSlot]);
            }
        }

        savedState = playerState;
        playerState = 4;
        equipPhase = 1;
    }

    /**
     * A negative count shows one glyph, 31 for the current weapon or 30 otherwise; else three
     * digits with frameOffset added for the current weapon, e.g. 57 with offset 10 gives actions
     * 10, 15 and 17.
     */
    private void setAmmoDigits(int ammoVal, boolean playerWeapon, int frameOffset) {
        if (ammoVal < 0) {
            numberDigits[0].setAction(playerWeapon ? 31 : 30);
            numberDigits[0].looping = false;
            return;
        }

        int hundreds = ammoVal / 100;
        int tens = ammoVal % 100 / 10;
        int ones = ammoVal % 10 / 1;

        numberDigits[0].setAction(hundreds + (playerWeapon ? frameOffset : 0));
        numberDigits[1].setAction(tens + (playerWeapon ? frameOffset : 0));
        numberDigits[2].setAction(ones + (playerWeapon ? frameOffset : 0));

        numberDigits[0].looping = false;
        numberDigits[1].looping = false;
        numberDigits[2].looping = false;
    }

    /**
     * Also true on the new-weapon page (phase 5), not only while the bar is open.
     */
    public final boolean isSwitching() {
        if (equipPhase > 0) {
            return true;
        }
        return false;
    }

    // ========== 连击系统 ==========

    public final void updateCombo() {
        // Each tick lowers the timer; at zero one point is lost, an empty count at a level above 1
        // drops the level and refills the count to 7, and the timer restarts at that level's decay
        // time, e.g. 16 at level 3.
        --comboDecayTimer;
        if (comboDecayTimer <= 0) {
            --comboCount;
            if (comboCount <= 0) {
                comboCount = 0;
                if (comboLevel > 1) {
                    --comboLevel;
                    comboCount = 7;
                    comboLevelSprite.setAction(16 + comboLevel);
                    comboLevelSprite.restart();
                }
            }
            comboDecayTimer = comboDecayTimes[comboLevel - 1];
        }
    }

    /**
     * The level sprite returns to its idle action comboLevel + 7 after a level-up or level-down
     * animation finishes.
     */
    private void paintCombo(Graphics g) {
        comboMeter.paintAction(g, comboCount, 256, 0, false, 0);
        comboLevelSprite.paint(g, 256, 0);
        if (comboLevelSprite.finished) {
            comboLevelSprite.setAction(7 + comboLevel);
        }
    }

    /**
     * Going past 7 points raises the level and resets the count to 0, e.g. 7 points at level 2
     * plus a kill gives level 3 with 0 points and a 16-tick timer; at level 5 the count stays 7.
     */
    private void addCombo() {
        ++comboCount;
        if (comboCount > 7) {
            if (comboLevel < 5) {
                ++comboLevel;
                comboCount = 0;
                comboLevelSprite.setAction(11 + comboLevel);
                comboLevelSprite.restart();
            } else {
                comboCount = 7;
            }
        }
        comboDecayTimer = comboDecayTimes[comboLevel - 1];
    }

    /**
     * Adds half a decay period, capped at a full one, e.g. level 1 adds 12 up to 24.
     */
    public final void refillCombo() {
        comboDecayTimer += comboDecayTimes[comboLevel - 1] >> 1;
        if (comboDecayTimer
                > comboDecayTimes[comboLevel - 1]) {
            comboDecayTimer
                    = comboDecayTimes[comboLevel - 1];
        }
    }

    /**
     * Raises the level without needing points, giving at least 1 point; at level 5 it fills the
     * count to 7 instead.
     */
    public final void raiseComboLevel() {
        if (comboLevel < 5) {
            ++comboLevel;
            if (comboCount == 0) {
                comboCount = 1;
            }
            comboDecayTimer
                    = comboDecayTimes[comboLevel - 1];
            comboLevelSprite.setAction(11 + comboLevel);
            comboLevelSprite.restart();
        } else {
            comboCount = 7;
            comboDecayTimer
                    = comboDecayTimes[comboLevel - 1];
        }
    }

    // ========== 杂项 ==========

    public final int getTileX() {
        // Pixel x of the player for camera focus.
        return posX >> 6;
    }

    public final int getTileY() {
        // Pixel y 20 pixels above the feet, the same point the tracer starts from.
        return (posY >> 6) - 20;
    }

    public final void triggerDeath() {
        // Enters state 6, where updateState only aims and refills power, and stops movement.
        playerState = 6;
        setWeaponLevel((byte) 0);
    }

    public final void setReturnPoint(int spinInit) {
        // In state 0 it only arms the turning offset; in state 1 it starts the walk back (state 2)
        // at top speed, to the hold point or, if the player never left it, to the current route
        // node.
        switch (playerState) {
            case 0:
                returnSpin = spinInit;
                return;
            case 1:
                playerState = 2;
                if (posX == behaviorX && posY == behaviorY) {
                    Camera node = Effects.getNode(pathIndex, nodeIndex);
                    if (node != null) {
                        targetX = node.x << 6;
                        targetY = node.y << 6;
                    }
                } else {
                    targetX = behaviorX;
                    targetY = behaviorY;
                }
                speed = stateDurations[2];
                return;
        }
    }

    public final boolean isReturning() {
        if (playerState == 2) {
            return true;
        }
        return false;
    }

    public final int getReturnAngle() {
        // Same destination choice as setReturnPoint; if the route node is missing, the angle is
        // taken toward the origin.
        int tx = 0, ty = 0;
        if (posX == behaviorX && posY == behaviorY) {
            Camera node = Effects.getNode(pathIndex, nodeIndex);
            if (node != null) {
                tx = node.x << 6;
                ty = node.y << 6;
            }
        } else {
            tx = behaviorX;
            ty = behaviorY;
        }
        return angleTo(tx, ty, 0);
    }

    public final void startConfusion() {
        // 160 frames of reversed turning.
        confusionTimer = 160;
    }

    public final void loadState(DataInputStream dataIn)
            throws IOException {
        // After the base state loads, facing is pointed at the route's first node and heading
        // derived from it, and the camera is fixed on that node; with no route the camera goes to
        // the origin.
        super.loadState(dataIn);
        if (pathIndex >= 0) {
            Camera node = Effects.getNode(pathIndex, 0);
            if (node != null) {
                facingAngle = angleTo(node.x << 6, node.y << 6, 0);
                bodyDirection = GameObject.toDirection(360 - facingAngle);
                // Heading from body direction in 45 degree steps, e.g. direction 6 gives 0 and
                // direction 2 gives 180, then half the arc is taken off so the arc centers on that
                // direction.
                heading = ((6 - bodyDirection + 8) % 8) * 45;
                heading -= (weaponArc >> 1);
                Transition.setArc(heading, weaponStats[weaponIndex][0]);
                final int tx = node.x;
                final int ty = node.y - 20;
                // The focus is a fixed point at the node, 20 pixels up, not the player, and
                // resetCamera then snaps to it.
                StageManager.setFocusTarget(new Focusable() {
                    public final int getTileX() {
                        return tx;
                    }

                    public final int getTileY() {
                        return ty;
                    }
                });
                StageManager.resetCamera();
                return;
            }
        } else {
            StageManager.camera.x = 0;
            StageManager.camera.y = 0;
        }
    }

    public final void aimAt(GameObject enemy) {
        if (enemy == null) {
            return;
        }

        // The angle from atan2 is subtracted from 360 to match the direction convention of
        // toDirection used elsewhere.
        int dx = enemy.posX - posX;
        int dy = enemy.posY - posY;
        aimDirection = GameObject.toDirection(360 - MathUtil.atan2(dy, dx));
    }

    private void handleAim() {
        // 受击后转向变慢
        if (hitFlashTimer > 0) {
            --hitFlashTimer;
            turnSpeed = 10;
        } else {
            turnSpeed = 15;
        }

        // While paused, only the switch key still works; confusion does not count down.
        if (!paused) {
            if (confusionTimer > 0) {
                --confusionTimer;
            }

            // 眩晕时左右反转
            if (KeyInput.isHeld(KeyInput.LEFT)) {
                // Left adds and right subtracts turnSpeed, reversed during confusion; the fire key
                // flips the arc by 180 degrees.
                heading += (confusionTimer > 0) ? -turnSpeed : turnSpeed;
            }

            if (KeyInput.isHeld(KeyInput.RIGHT)) {
                heading -= (confusionTimer > 0) ? -turnSpeed : turnSpeed;
            }
            if (KeyInput.isPressed(KeyInput.FIRE)) {
                heading += 180;
            }

            // Wraps into 0..359, e.g. -15 becomes 345.
            heading = (heading + 360) % 360;
        }

        if (KeyInput.isPressed(1024)) {
            enterWeaponSwitch();
        }
    }

    private void handleWeaponKeysInput() {
        // Up and down move between speed levels 1 and 2 only, so these keys can never stop the
        // player; key 2048 switches route branch.
        if (KeyInput.isPressed(KeyInput.UP) && speedLevel < stateDurations.length - 1) {
            ++speedLevel;
            setWeaponLevel(speedLevel);
        }
        if (KeyInput.isPressed(KeyInput.DOWN) && speedLevel > 1) {
            --speedLevel;
            setWeaponLevel(speedLevel);
        }
        if (KeyInput.isPressed(2048)) {
            Effects.switchBranch();
        }
    }

    public final void refreshWeaponIndex() {
        // Same slot matching as enterWeaponSwitch, but without opening the bar.
        selectedSlot = -1;
        if (!StageManager.isChallengeMode()) {
            slotWeapons = equippedSlots;
        } else {
            slotWeapons = equippedSlotsAlt;
        }
        for (int c = 0; c < slotWeapons.length; c++) {
            if (weaponIndex == slotWeapons[c]) {
                selectedSlot = c;
                break;
            }
        }
        if (selectedSlot < 0) {
            selectedSlot = 0;
            if (slotWeapons[selectedSlot] >= 0) {
                selectWeapon(slotWeapons[selectedSlot]);
            }
        }
    }

    public final void addScore(int weight) {
        addScoreWeighted(weight, true);
    }

    public final void addScoreWeighted(int weight, boolean applyCombo) {
        int atime = 0;
        if (applyCombo) {
            // Points are weight times comboLevel times the difficulty rate, divided by 10 with
            // truncation, e.g. 100 at level 3 and rate 12 gives 360; without combo the level
            // factor is 1.
            atime += weight * comboLevel * GameObject.difficultyScoreRates[GameObject.difficulty] / 10;
        } else {
            atime += weight * 1 * GameObject.difficultyScoreRates[GameObject.difficulty] / 10;
        }

        score += atime;
    }

    // ========== 关卡结算 ==========

    public final void beginResult() {
        // Resets the result state machine so the next paintResult call runs its one-time tally.
        resultState = 0;
        GameObject.stageHud.setResultMode(true);
    }

    public final void paintResult(Graphics g) {
        // The result screen advances only when painted, and resultTimer ticks once per call.
        if (resultTimer > 0) {
            --resultTimer;
        }

        // The title shows from phase 2, failure if the player died and clear otherwise.
        if (resultState != 0 && resultState != 1) {
            drawStatusText(g,
                    dead ? (byte) 1 : (byte) 2,
                    128, 24, 17);
        }

        boolean allDone = true;
        switch (resultState) {
            case 0: {  // 初始化
                // Phase 0 runs once: it sets slide positions and timers, adds the bonuses, and
                // moves this stage's rows into the running total.
                resultTimer = 20;
                rowOffsets[0] = -117;
                rowOffsets[1] = 344;
                rowOffsets[2] = -117;
                rowOffsets[3] = 344;
                resultState = 1;

                if (timeBonusEligible && noHitBonusEligible) {
                    bonus += 1000;
                }

                // 按受击次数给奖励
                if (dead) {
                    // The no-hit row is 5000 for no hits, 2000 for 1 to 5, 1000 for 6 to 10 and
                    // 500 beyond, and 0 after death.
                    kills = 0;
                } else if (hitCount < 1) {
                    kills += 5000;
                } else if (hitCount < 6) {
                    kills += 2000;
                } else if (hitCount < 11) {
                    kills += 1000;
                } else {
                    kills += 500;
                }

                resultValues[0] = score;
                resultValues[1] = kills;
                resultValues[2] = GameObject.scoreAttack
                        ? stageScore : totalScore;

                // 失败时扣除本关得分
                if (dead) {
                    // On death both rows are negated so they are subtracted; the bonus row is
                    // already 0, so only the score comes off, e.g. 3000 lowers the total by 3000
                    // with a floor of 0.
                    for (int k = 0; k < 2; ++k) {
                        resultValues[k] *= -1;
                    }
                }

                // Score attack adds into stageScore only; otherwise totalScore is clamped to
                // 0..999999 and deaths are counted.
                if (GameObject.scoreAttack) {
                    for (int k = 0; k < 2; ++k) {
                        stageScore += resultValues[k];
                    }
                    if (stageScore < 0) {
                        stageScore = 0;
                    }
                    resultTargets[2] = stageScore;
                } else {
                    for (int k = 0; k < 2; ++k) {
                        totalScore += resultValues[k];
                    }
                    if (totalScore < 0) {
                        totalScore = 0;
                    }
                    if (totalScore > 999999) {
                        totalScore = 999999;
                    }
                    resultTargets[2] = totalScore;
                    if (dead) {
                        ++deathCount;
                    }
                }

                // Coins are based on this stage's rows only, and only when the stage was cleared.
                resultSum = 0;
                if (!dead) {
                    for (int k = 0; k < 2; k++) {
                        resultSum += resultValues[k];
                    }
                }
                break;
            }

            case 1:
                if (resultTimer == 0) {
                    resultState = 2;
                    resultTimer = 15;
                }
                break;

            case 2:
                if (resultTimer == 0) {
                    resultState = 3;
                }
                break;

            case 3: {  // 各行滑入
                // Rows slide toward x 88 with the shared easing and the phase advances once all
                // three arrive.
                for (int k = 0; k < rowIcons.length; k++) {
                    drawResultLine(g, k,
                            rowOffsets[k], rowTargetX[k]);
                    rowOffsets[k] = GraphicsUtil.approach(
                            rowOffsets[k], 88, 2, 3);
                    if (rowOffsets[k] != 88) {
                        allDone = false;
                    }
                }
                if (allDone) {
                    resultState = 4;
                    resultTimer = 15;
                }
                break;
            }

            case 4: {  // 等待后发放金币
                if (resultTimer == 0) {
                    resultState = 5;
                    // Coins are paid once, on leaving phase 4, and saved immediately by addCoins.
                    addCoins(resultSum / 1000);
                }
                for (int k = 0; k < rowIcons.length; k++) {
                    drawResultLine(g, k,
                            rowOffsets[k], rowTargetX[k]);
                }
                break;
            }

            case 5: {  // 数值滚动
                for (int k = 0; k < rowIcons.length; k++) {
                    drawResultLine(g, k,
                            rowOffsets[k], rowTargetX[k]);
                    // resultTargets[2] holds the new total while entries 0 and 1 keep their
                    // initial 0, so the score and bonus rows count down as the total row counts
                    // up.
                    resultValues[k] = GraphicsUtil.approach(
                            resultValues[k], resultTargets[k],
                            1, 3);
                    if (resultValues[k] != resultTargets[k]) {
                        allDone = false;
                    }
                }
                if (allDone) {
                    resultState = 6;
                }
                break;
            }

            case 6: {  // 完成
                for (int k = 0; k < rowIcons.length; k++) {
                    drawResultLine(g, k,
                            rowOffsets[k], rowTargetX[k]);
                }
                break;
            }
        }

        if (resultState >= 3) {
            drawCoinCount(g);
        }
    }

    public final boolean isResultDone() {
        // The screen is done once every row has stopped rolling.
        if (resultState == 6) {
            return true;
        }
        return false;
    }

    private static void drawStatusText(Graphics g, byte textIdx,
            int x, int y, int anchor) {
        // Red outlined title using the second font.
        GraphicsUtil.drawOutlinedString(g, resultTitles[textIdx],
                x, y, anchor, 0xFF0000, 0, Icons.fonts[1]);
    }

    private void drawResultLine(Graphics g, int rowIdx,
            int iconX, int labelY) {
        // The value sits 65 pixels right of the label, right-aligned with seven digits.
        Icons.drawText(g, rowIcons[rowIdx],
                iconX, labelY);
        int valX = iconX + 65;
        Icons.drawValue(g, resultValues[rowIdx],
                valX, labelY, 7);
    }

    public static void loadEquipAssets() {
        // Resets the equip screen to its first phase and loads its images once, swallowing load
        // failures.
        equipMode = 0;
        equipLayout = new int[equipImagePaths.length][2];
        try {
            if (equipImage == null) {
                equipImage = Image.createImage("/equip_image.png");
            }
            if (bulletIcon == null) {
                bulletIcon = Image.createImage("/ui/bullet_icon.png");
            }
            if (fontImage == null) {
                fontImage = Image.createImage("/ui/gun_info_font.png");
            }
        } catch (Exception ex) {
        }

        loadNumberImages();
    }

    public static void backupEquip() {
        // Snapshot taken on entry so updateEquipScreen saves only if the slots actually changed.
        equipSlot = 0;
        equipMode = 0;
        equipList = unlockedWeapons;
        equipBackup = new byte[equippedSlots.length];
        for (int c = 0; c < equippedSlots.length; c++) {
            equipBackup[c] = equippedSlots[c];
        }
        rebuildEquipList();
    }

    /**
     * Returns true when key 262144 is pressed in slot mode, after saving if any slot differs from
     * the snapshot; every other path returns false.
     */
    public static boolean updateEquipScreen() {
        switch (equipMode) {
            case 0:
                // Phase 0 lasts one call and only picks the preview.
                previewWeapon = equippedSlots[equipSlot];
                equipMode = 5;
                break;
            case 5:  // 选择装备栏
                if (KeyInput.isPressed(KeyInput.LEFT)) {
                    // Slot selection wraps, e.g. left from slot 0 gives 2.
                    equipSlot = (equipSlot - 1 + equippedSlots.length) % equippedSlots.length;
                    Icons.flashArrow((byte) 2);
                    rebuildEquipList();
                }
                if (KeyInput.isPressed(KeyInput.RIGHT)) {
                    equipSlot = (equipSlot + 1 + equippedSlots.length)
                            % equippedSlots.length;
                    Icons.flashArrow((byte) 3);
                    rebuildEquipList();
                }
                // The fire key or 0x20000 opens the list with the cursor at the top.
                if (KeyInput.isPressed(KeyInput.FIRE | 0x20000)) {
                    equipMode = 6;
                    listCursor = 0;
                    listScroll = 0;
                }
                previewWeapon = equippedSlots[equipSlot];
                if (KeyInput.isPressed(262144)) {
                    boolean changed = false;
                    for (int k = 0; k < equippedSlots.length; k++) {
                        if (equipBackup[k] != equippedSlots[k]) {
                            changed = true;
                            break;
                        }
                    }
                    if (changed) {
                        saveEquipData();
                    }
                    return true;
                }
                break;
            case 6: {  // 武器列表(每行2个)
                int col, row;
                if (KeyInput.isPressed(KeyInput.LEFT)) {
                    // Left and right toggle the column in the two-wide grid, retrying until the
                    // index exists, e.g. with five entries the cursor on 4 stays on 4.
                    col = listCursor % 2;
                    row = listCursor / 2;
                    do {
                        col = (col - 1 + 2) % 2;
                        listCursor = col + row * 2;
                    } while (listCursor < 0 || listCursor >= equipList.length);
                    Icons.flashArrow((byte) 2);
                }
                if (KeyInput.isPressed(KeyInput.RIGHT)) {
                    col = listCursor % 2;
                    row = listCursor / 2;
                    do {
                        col = (col + 1 + 2) % 2;
                        listCursor = col + row * 2;
                    } while (listCursor < 0 || listCursor >= equipList.length);
                    Icons.flashArrow((byte) 3);
                }
                if (KeyInput.isPressed(KeyInput.UP)) {
                    col = listCursor % 2;
                    row = listCursor / 2;
                    // Row count rounded up, e.g. 5 entries give 3 rows.
                    int totalRows = (equipList.length + 2 - 1) / 2;
                    if (totalRows < 1) {
                        break;
                    }
                    do {
                        row = (row - 1 + totalRows) % totalRows;
                        listCursor = col + row * 2;
                        // On a partial last row the column moves left until it hits an entry.
                        if (row >= equipList.length / 2) {
                            while (listCursor >= equipList.length) {
                                col = (col - 1 + 2) % 2;
                                listCursor = col + row * 2;
                            }
                        }
                    } while (listCursor < 0 || listCursor >= equipList.length);
                    // Keeps the cursor row inside the three-row window, e.g. row 4 with scroll 0
                    // gives scroll 2.
                    if (row < listScroll) {
                        listScroll = row;
                    } else if (row >= listScroll + 3) {
                        listScroll = row - 3 + 1;
                    }
                    Icons.flashArrow((byte) 0);
                }
                if (KeyInput.isPressed(KeyInput.DOWN)) {
                    col = listCursor % 2;
                    row = listCursor / 2;
                    int totalRows = (equipList.length + 2 - 1) / 2;
                    if (totalRows < 1) {
                        break;
                    }
                    do {
                        row = (row + 1 + totalRows) % totalRows;
                        listCursor = col + row * 2;
                        if (row >= equipList.length / 2) {
                            while (listCursor >= equipList.length) {
                                col = (col - 1 + 2) % 2;
                                listCursor = col + row * 2;
                            }
                        }
                    } while (listCursor < 0 || listCursor >= equipList.length);
                    if (row >= listScroll + 3) {
                        listScroll = row - 3 + 1;
                    } else if (row < listScroll) {
                        listScroll = row;
                    }
                    Icons.flashArrow((byte) 1);
                }
                if (KeyInput.isPressed(KeyInput.FIRE | 0x20000)) {
                    equipMode = 5;
                    // Choosing writes the slot and rebuilds the list; a -1 entry empties the slot.
                    equippedSlots[equipSlot] = equipList[listCursor];
                    rebuildEquipList();
                }
                if (KeyInput.isPressed(262144)) {
                    equipMode = 5;
                }
                // The preview follows the cursor; a -1 entry leaves no stats panel.
                previewWeapon = equipList[listCursor];
                break;
            }
        }
        return false;
    }

    /**
     * Draws the three slots, a three-row by two-column window of the list, the ammo panel and the
     * stats of previewWeapon, then the frames, arrows and soft keys.
     */
    public static void paintEquipScreen(Graphics g) {
        g.setColor(0);
        GraphicsUtil.fillRect(g, 0, 0, 256, 256);

        // 装备栏
        for (int k = 0; k < 3; k++) {
            if (k == equipSlot) {
                g.setColor(0x38b0);
                g.fillRect(equipRects[0][0] + 1 + 24 * k,
                        equipRects[0][1] + 0,
                        23, 20);
            }
            drawWeaponIcon(g, (int) equippedSlots[k],
                    equipRects[0][0] + 1 + 24 * k,
                    equipRects[0][1] + 0, 20);
            g.setColor(0x404040);
            g.drawRect(equipRects[0][0] + 1 + 24 * k,
                    equipRects[0][1] + 0,
                    23, 20);
        }

        // 武器列表
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 2; col++) {
                int idx = (row + listScroll) * 2 + col;
                if (idx >= equipList.length) {
                    break;
                }

                if (idx == listCursor && equipMode == 6) {
                    g.setColor(0x38b0);
                    g.fillRect(equipRects[1][0] + 0 + 24 * col,
                            equipRects[1][1] + 0 + 20 * row,
                            23, 20);
                }

                drawWeaponIcon(g, (int) equipList[idx],
                        equipRects[1][0] + 0 + 24 * col,
                        equipRects[1][1] + 0 + 20 * row,
                        20);
            }
        }

        g.setColor(0x404040);
        for (int k = 0; k < 6; k++) {
            g.drawRect(equipRects[1][0] + 0 + 24 * (k % 2),
                    equipRects[1][1] + 0 + 20 * (k / 2),
                    23, 20);
        }

        // 弹药面板
        g.setColor(0x522933);
        g.fillRect(equipRects[2][0], equipRects[2][1],
                equipRects[2][2], equipRects[2][3]);

        for (int k = 0; k < 4; k++) {
            GraphicsUtil.drawRegion(g, bulletIcon,
                    0, 13 * (k + 1), 13, 13, 0,
                    2 + equipRects[2][0] + 36 * (k % 2),
                    2 + equipRects[2][1] + 13 * (k / 2),
                    20
            );

            // Each ammo type shows the current count over the cap; challenge mode shows savedAmmo
            // rather than the live pool.
            drawSmallNumber(g,
                    StageManager.isChallengeMode()
                    ? savedAmmo[k + 1] : ammo[k + 1],
                    GraphicsUtil.unscale(16 + 36 * (k % 2) + equipRects[2][0]),
                    GraphicsUtil.unscale(3 + 13 * (k / 2) + equipRects[2][1]),
                    true
            );

            drawSmallNumber(g, defaultAmmo[k + 1],
                    GraphicsUtil.unscale(22 + 36 * (k % 2) + equipRects[2][0]),
                    GraphicsUtil.unscale(9 + 13 * (k / 2) + equipRects[2][1]),
                    false
            );
        }

        // 武器信息文本
        if (previewWeapon >= 0 && weaponSpriteIndex[previewWeapon] >= 0) {
            // Stats show damage, arc and cooldown from weaponStats, then the cap for the weapon's
            // ammo type and its bullet icon.
            g.setColor(0xFFC600);

            for (int k = 0; k < 3; k++) {
                switch (k) {
                    case 0:
                        GraphicsUtil.drawString(g, weaponNames[weaponSpriteIndex[previewWeapon]],
                                GraphicsUtil.unscale(equipRects[3][0]
                                        + (equipRects[3][2] >> 1)),
                                GraphicsUtil.unscale(equipRects[3][1] + 1 - 7),
                                17, Icons.fonts[1]);
                        break;
                    case 1:
                        for (int j = 0; j < 3; j++) {
                            GraphicsUtil.drawRegion(g, fontImage,
                                    0, fontImage.getHeight() / 5 * j,
                                    fontImage.getWidth(),
                                    fontImage.getHeight() / 5,
                                    0, 2 + 42 * j + equipRects[3][0],
                                    1 + GraphicsUtil.scale(Display.fontHeight) + equipRects[3][1] - 3,
                                    20
                            );

                            int val = 0;
                            switch (j) {
                                case 0:
                                    val = weaponStats[previewWeapon][2];
                                    break;
                                case 1:
                                    val = weaponStats[previewWeapon][0];
                                    break;
                                case 2:
                                    val = weaponStats[previewWeapon][1];
                                    break;
                            }
                            drawSmallNumber(g, val,
                                    GraphicsUtil.unscale(30 + 42 * j + equipRects[3][0]),
                                    GraphicsUtil.unscale(1 + equipRects[3][1])
                                    + Display.fontHeight + 4,
                                    true
                            );
                        }
                        break;
                    case 2:
                        for (int j = 0; j < 2; j++) {
                            GraphicsUtil.drawRegion(g, fontImage,
                                    0, fontImage.getHeight() / 5 * (j + 3),
                                    fontImage.getWidth(),
                                    fontImage.getHeight() / 5,
                                    0, 2 + 42 * j + equipRects[3][0],
                                    1 + GraphicsUtil.scale(Display.fontHeight) + equipRects[3][1] - 3
                                    + fontImage.getHeight() / 5,
                                    20
                            );

                            switch (j) {
                                case 0: {
                                    // Ammo type 0 has a cap of -1 and shows the infinite glyph.
                                    int maxAmmo = defaultAmmo[weaponStats[previewWeapon][3]];
                                    drawSmallNumber(g,
                                            maxAmmo < 0 ? -1 : maxAmmo,
                                            GraphicsUtil.unscale(30 + 42 * j + equipRects[3][0]),
                                            GraphicsUtil.unscale(13 + equipRects[3][1]
                                                    + 4) + Display.fontHeight,
                                            true
                                    );
                                    break;
                                }
                                case 1:
                                    GraphicsUtil.drawRegion(g, bulletIcon,
                                            0, weaponStats[previewWeapon][3] * 13,
                                            13, 13, 0,
                                            equipRects[3][0] + 72,
                                            equipRects[3][1] + 1 + GraphicsUtil.scale(Display.fontHeight) + 12,
                                            20
                                    );
                                    break;
                            }
                        }
                        break;
                }
            }
        }

        g.setColor(0xFFFFFF);
        // Outlines are drawn last so they sit over the fills.
        for (int k = 0; k < equipRects.length; k++) {
            g.drawRect(equipRects[k][0], equipRects[k][1],
                    equipRects[k][2], equipRects[k][3]);
        }

        // Arrows follow the mode: left and right for slots, up and down for the list.
        if (equipMode == 5) {
            Icons.drawArrow(g, (byte) 2,
                    GraphicsUtil.unscale(equipRects[0][0] + 2),
                    GraphicsUtil.unscale(equipRects[0][1]
                            + (equipRects[0][3] >> 1) + 1));
            Icons.drawArrow(g, (byte) 3,
                    GraphicsUtil.unscale(equipRects[0][0] + equipRects[0][2] - 2),
                    GraphicsUtil.unscale(equipRects[0][1]
                            + (equipRects[0][3] >> 1) + 1));
        } else if (equipMode == 6) {
            Icons.drawArrow(g, (byte) 0,
                    GraphicsUtil.unscale(equipRects[1][0] + (equipRects[1][2] >> 1)),
                    GraphicsUtil.unscale(equipRects[1][1]));
            Icons.drawArrow(g, (byte) 1,
                    GraphicsUtil.unscale(equipRects[1][0] + (equipRects[1][2] >> 1)),
                    GraphicsUtil.unscale(equipRects[1][1] + equipRects[1][3] + 1));
        }

        Icons.setSoftKeys(0, 1);
        Icons.drawSoftKeys(g);
    }

    /**
     * 从装备图中绘制武器图标,负数表示空槽.
     */
    public static void drawWeaponIcon(Graphics g, int weaponId,
            int px, int py, int anchor) {
        // A negative id draws the empty-slot cell; a weapon with no icon draws nothing; otherwise
        // the cell is chosen by sprite index, e.g. 6 gives x 48 and y 20.
        if (equipImage == null) {
            return;
        }
        if (weaponId >= 0) {
            weaponId = weaponSpriteIndex[weaponId];
        } else {
            GraphicsUtil.drawRegion(g, equipImage,
                    72, 40, 24, 20, 0, px, py, anchor);
        }
        if (weaponId < 0) {
            return;
        }

        GraphicsUtil.drawRegion(g, equipImage,
                weaponId % 4 * 24, weaponId / 4 * 20, 24, 20, 0,
                px, py, anchor);
    }

    /**
     * Weapons with no entry in weaponSpriteIndex draw no name.
     */
    private static void drawWeaponName(Graphics g, int weaponId,
            int px, int py, int anchor) {
        if (weaponId < 0) {
            return;
        }
        byte idx = weaponSpriteIndex[weaponId];
        if (idx < 0) {
            return;
        }
        GraphicsUtil.drawColoredString(g, weaponNames[idx],
                px, py, anchor, 0xFFFE8B, Icons.fonts[1]);
    }

    /**
     * The slide offsets are allocated here, so this must run before startWeaponPage is used.
     */
    private static void loadNumberImages() {
        if (paramNumberImage == null) {
            try {
                paramNumberImage = Image.createImage(
                        "/parameter_number.png");
            } catch (Exception ex) {
            }
        }
        if (numberSprite == null) {
            numberSprite = new SpriteSheet("/ui/number");
        }
        slideOffsets = new int[4];
    }

    /**
     * Shows scale digits with leading zeros hidden and the last digit always drawn; digitOnly
     * keeps fixed columns, e.g. 305 with scale 6 draws 3, 0 and 5 in columns 3 to 5, or packed in
     * 0 to 2.
     */
    private static void drawScoreNumber(Graphics g, int val,
            int px, int py, int scale, boolean digitOnly) {
        px += 5;
        if (val < 0) {
            GraphicsUtil.drawRegion(g, paramNumberImage,
                    50, 0, 14, 9, 0,
                    GraphicsUtil.scale(px) + (scale - 1) * 5,
                    GraphicsUtil.scale(py),
                    24
            );
            return;
        }

        int div = 1;
        for (int a = 0; a < scale - 1; a++) {
            div *= 10;
        }

        boolean leading = true;
        int shown = 0;

        for (int a = 0; a < scale; a++) {
            int digit = val / div % 10;
            div /= 10;

            // 省略前导零,最后一位始终绘制
            if (digit > 0 || !leading || a == scale - 1) {
                GraphicsUtil.drawRegion(g, paramNumberImage,
                        5 * digit, 0, 5, 9, 0,
                        GraphicsUtil.scale(px) + 5 * (digitOnly ? a : shown),
                        GraphicsUtil.scale(py),
                        24
                );
                leading = false;
                ++shown;
            }
        }
    }

    /**
     * The counter eases toward gameCoins on each call, so it rolls up after a payout.
     */
    public static void drawCoinCount(Graphics g) {
        GraphicsUtil.drawRegion(g, paramNumberImage,
                50, 0, 9, 9, 0,
                1 + GraphicsUtil.scale(20), GraphicsUtil.scale(2), 20);

        displayedCoins = GraphicsUtil.approach(
                displayedCoins, gameCoins, 2, 3);
        drawScoreNumber(g, displayedCoins,
                GraphicsUtil.unscale(13) + 20, 4, 6, false);
    }

    /**
     * Three digits with leading zeros hidden, e.g. 7 draws only the last digit, 8 pixels right;
     * the flag picks frames offset by 10, and a negative value draws one glyph.
     */
    private static void drawSmallNumber(Graphics g, int value,
            int px, int py, boolean digitCentered) {
        if (value < 0) {
            numberSprite.drawFrame(g, (byte) (digitCentered ? 31 : 30),
                    GraphicsUtil.scale(px), GraphicsUtil.scale(py),
                    false, (short) 0);
            return;
        }

        int div = 100;
        boolean dummyFlag = true;
        for (int a = 0; a < 3; a++) {
            int digit = value / div % 10;
            div /= 10;

            if (digit > 0 || !dummyFlag || a == 2) {
                numberSprite.drawFrame(g,
                        (byte) (digitCentered ? digit + 10 : digit),
                        GraphicsUtil.scale(px) + 4 * a, GraphicsUtil.scale(py),
                        false, (short) 0);
                dummyFlag = false;
            }
        }
    }

    /**
     * Same stats as the equip panel, but placed by equipLayout row 1 so they move with the sliding
     * new-weapon page.
     */
    private static void drawWeaponStats(Graphics g) {
        if (previewWeapon < 0 || weaponSpriteIndex[previewWeapon] < 0) {
            return;
        }

        g.setColor(0xFFC600);

        for (int section = 0; section < 3; section++) {
            switch (section) {
                case 0:
                    GraphicsUtil.drawString(g, weaponNames[weaponSpriteIndex[previewWeapon]],
                            equipLayout[1][0] + GraphicsUtil.unscale(equipRects[3][2] >> 1),
                            equipLayout[1][1] + 1 - 12,
                            17, Icons.fonts[1]
                    );
                    break;

                case 1:
                    for (int i = 0; i < 3; i++) {
                        GraphicsUtil.drawRegion(g, fontImage,
                                0, (fontImage.getHeight() / 5) * i,
                                fontImage.getWidth(),
                                fontImage.getHeight() / 5,
                                0, 2 + 42 * i + GraphicsUtil.scale(equipLayout[1][0]),
                                1 + GraphicsUtil.scale(Display.fontHeight)
                                + GraphicsUtil.scale(equipLayout[1][1]) - 2,
                                20
                        );

                        int val = 0;
                        switch (i) {
                            case 0:
                                val = weaponStats[previewWeapon][2];
                                break;
                            case 1:
                                val = weaponStats[previewWeapon][0];
                                break;
                            case 2:
                                val = weaponStats[previewWeapon][1];
                                break;
                        }

                        int px = GraphicsUtil.unscale(
                                30 + 42 * i + GraphicsUtil.scale(equipLayout[1][0]));
                        int py = GraphicsUtil.unscale(1 + GraphicsUtil.scale(equipLayout[1][1]))
                                + Display.fontHeight + 4;

                        // Loaded on first need; a failed load prints the trace and leaves the
                        // image null.
                        if (numberImage == null) {
                            try {
                                numberImage = Image.createImage("/ui/number.png");
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }

                        if (val < 0) {
                            GraphicsUtil.drawRegion(g, numberImage,
                                    40, 6, 8, 6, 0,
                                    GraphicsUtil.scale(px),
                                    GraphicsUtil.scale(py),
                                    20
                            );
                        } else {
                            int div = 100, show = 1;
                            for (int a = 0; a < 3; a++) {
                                int d = val / div % 10;
                                div /= 10;

                                if (d > 0 || show == 0 || a == 2) {
                                    GraphicsUtil.drawRegion(g, numberImage,
                                            4 * d, 6, 4, 6, 0,
                                            GraphicsUtil.scale(px)
                                            + 4 * a,
                                            GraphicsUtil.scale(py),
                                            20
                                    );
                                    show = 0;
                                }
                            }
                        }
                    }
                    break;

                case 2:
                    for (int i = 0; i < 2; i++) {
                        GraphicsUtil.drawRegion(
                                g, fontImage,
                                0, (fontImage.getHeight() / 5) * (i + 3),
                                fontImage.getWidth(),
                                fontImage.getHeight() / 5,
                                0,
                                2 + 42 * i + GraphicsUtil.scale(equipLayout[1][0]),
                                1 + GraphicsUtil.scale(Display.fontHeight)
                                + GraphicsUtil.scale(equipLayout[1][1]) - 2
                                + fontImage.getHeight() / 5,
                                20
                        );

                        switch (i) {
                            case 0: {
                                int val = defaultAmmo[
                                        weaponStats[previewWeapon][3]];
                                val = val < 0 ? -1 : val;

                                int px = GraphicsUtil.unscale(
                                        30 + 42 * i + GraphicsUtil.scale(equipLayout[1][0]));
                                int py = GraphicsUtil.unscale(
                                        13 + GraphicsUtil.scale(equipLayout[1][1]) + 4)
                                        + Display.fontHeight;

                                if (numberImage == null) {
                                    try {
                                        numberImage = Image.createImage("/ui/number.png");
                                    } catch (IOException ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                if (val < 0) {
                                    GraphicsUtil.drawRegion(g, numberImage,
                                            40, 6, 8, 6, 0,
                                            GraphicsUtil.scale(px),
                                            GraphicsUtil.scale(py),
                                            20
                                    );
                                    break;
                                }
                                int div = 100, show = 1;
                                for (int a = 0; a < 3; a++) {
                                    int d = val / div % 10;
                                    div /= 10;

                                    if (d > 0 || show == 0 || a == 2) {
                                        GraphicsUtil.drawRegion(g, numberImage,
                                                4 * d, 6, 4, 6, 0,
                                                GraphicsUtil.scale(px)
                                                + 4 * a,
                                                GraphicsUtil.scale(py),
                                                20
                                        );
                                        show = 0;
                                    }
                                }
                                break;
                            }

                            case 1:
                                GraphicsUtil.drawRegion(g, bulletIcon,
                                        0, weaponStats[previewWeapon][3] * 13,
                                        13, 13, 0,
                                        GraphicsUtil.scale(equipLayout[1][0]) + 72,
                                        GraphicsUtil.scale(equipLayout[1][1]) + 1
                                        + GraphicsUtil.scale(Display.fontHeight) + 12,
                                        20
                                );
                                break;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Slot 0 may hold only weapons using ammo type 0; the other slots list every unlocked weapon,
     * preceded by -1 when the slot is filled so it can be emptied.
     */
    private static void rebuildEquipList() {
        byte[] newList = null;
        if (equipSlot == 0) {
            // 第一栏只能装备弹药类型0的武器
            int count = 0;
            for (int c = 0; c < unlockedWeapons.length; c++) {
                if (weaponStats[unlockedWeapons[c]][3] == 0) {
                    ++count;
                }
            }
            newList = new byte[count];
            int idx = 0;
            for (int c = 0; c < unlockedWeapons.length; c++) {
                if (weaponStats[unlockedWeapons[c]][3] == 0) {
                    newList[idx] = unlockedWeapons[c];
                    ++idx;
                }
            }
        } else {
            // 已装备时在列表首位加入"卸下"(-1)
            int offset = 0;
            if (equippedSlots[equipSlot] >= 0) {
                ++offset;
            }
            newList = new byte[unlockedWeapons.length + offset];
            if (equippedSlots[equipSlot] >= 0) {
                newList[0] = -1;
            }
            int idx = offset;
            for (int c = 0; c < unlockedWeapons.length; c++) {
                newList[idx] = unlockedWeapons[c];
                ++idx;
            }
        }
        equipList = newList;

        // The cursor wraps into the new list size and scroll returns to the top, e.g. cursor 5 in
        // a four-entry list becomes 1.
        listCursor = (listCursor + equipList.length) % equipList.length;
        listScroll = 0;
    }

    // ========== 存档存取 ==========

    public static void loadEquipData() {
        // Record 2 holds a count byte, that many weapon ids, then the three slot bytes; with no
        // record only weapon 0 is unlocked and slotted, and a read failure keeps what was read so
        // far.
        ByteArrayInputStream bais
                = RecordStore.load((byte) 2);
        if (bais != null) {
            DataInputStream dataIn = new DataInputStream(bais);
            try {
                int len = dataIn.readByte();
                unlockedWeapons = new byte[len];
                for (int c = 0; c < len; c++) {
                    unlockedWeapons[c] = dataIn.readByte();
                }
                for (int c = 0; c < equippedSlots.length; c++) {
                    equippedSlots[c] = dataIn.readByte();
                }
            } catch (Exception ex) {
            }
        } else {
            unlockedWeapons = new byte[1];
            unlockedWeapons[0] = 0;
            equippedSlots[0] = 0;
            equippedSlots[1] = -1;
            equippedSlots[2] = -1;
        }
    }

    public static void saveEquipData() {
        // Writes the same layout loadEquipData reads; failures are swallowed.
        ByteArrayOutputStream baos
                = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(baos);
        try {
            dataOut.writeByte(unlockedWeapons.length);
            for (int c = 0; c < unlockedWeapons.length; c++) {
                dataOut.writeByte(unlockedWeapons[c]);
            }
            for (int c = 0; c < equippedSlots.length; c++) {
                dataOut.writeByte(equippedSlots[c]);
            }
            RecordStore.save(
                    (byte) 2, baos);
        } catch (Exception ex) {
        }
    }

    public static void loadScores() {
        // Record 3 holds five scores, five three-letter names, a stage count, that many bests,
        // names and difficulties, with the five ranking difficulties read before the stage
        // difficulties.
        ByteArrayInputStream bais
                = RecordStore.load((byte) 3);
        if (bais == null) {
            return;
        }
        DataInputStream dataIn = new DataInputStream(bais);
        try {
            for (int k = 0; k < 5; k++) {
                rankScores[k] = dataIn.readInt();
            }
            for (int k = 0; k < 5; k++) {
                for (int j = 0; j < 3; j++) {
                    rankNames[k][j] = dataIn.readByte();
                }
            }
            // 存档中的关卡数可能与当前不同,多余的记录跳过
            byte savedStages = dataIn.readByte();
            // Entries beyond stageCount are read and dropped to keep the stream aligned; a save
            // with fewer stages leaves the rest unchanged.
            for (int k = 0; k < savedStages; k++) {
                if (k < stageCount) {
                    stageBests[k] = dataIn.readInt();
                } else {
                    dataIn.readInt();
                }
            }
            for (int k = 0; k < savedStages; k++) {
                for (int j = 0; j < 3; j++) {
                    if (k < stageCount) {
                        stageNames[k][j] = dataIn.readByte();
                    } else {
                        dataIn.readByte();
                    }
                }
            }
            for (int k = 0; k < 5; k++) {
                rankStages[k] = dataIn.readByte();
            }
            for (int k = 0; k < savedStages; k++) {
                if (k < stageCount) {
                    stageRanks[k] = dataIn.readByte();
                } else {
                    dataIn.readByte();
                }
            }
        } catch (Exception ex) {
        }
    }

    public static void saveScores() {
        // Writes the layout loadScores expects, stamping the current stageCount so older or newer
        // saves still line up.
        ByteArrayOutputStream baos
                = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(baos);
        try {
            for (int k = 0; k < 5; k++) {
                dataOut.writeInt(rankScores[k]);
            }
            for (int k = 0; k < 5; k++) {
                for (int j = 0; j < 3; j++) {
                    dataOut.writeByte(rankNames[k][j]);
                }
            }
            dataOut.writeByte(stageCount);
            for (int k = 0; k < stageCount; k++) {
                dataOut.writeInt(stageBests[k]);
            }
            for (int k = 0; k < stageCount; k++) {
                for (int j = 0; j < 3; j++) {
                    dataOut.writeByte(stageNames[k][j]);
                }
            }
            for (int k = 0; k < 5; k++) {
                dataOut.writeByte(rankStages[k]);
            }
            for (int k = 0; k < stageCount; k++) {
                dataOut.writeByte(stageRanks[k]);
            }
            RecordStore.save((byte) 3, baos);
            System.out.println("save score success");
            baos.close();
        } catch (Exception ex) {
            System.out.println("save score failed");
        }
    }

    public static void loadSettings(DataInputStream dataIn) {
        // Reads difficulty, total score, death count and each saved ammo count in that order; on
        // failure the score, deaths and ammo are reset, while difficulty keeps whatever was read.
        try {
            GameObject.difficulty = dataIn.readByte();
            totalScore = dataIn.readInt();
            deathCount = dataIn.readShort();
            for (int k = 0; k < savedAmmo.length; k++) {
                savedAmmo[k] = dataIn.readShort();
            }
        } catch (Exception ex) {
            totalScore = 0;
            deathCount = 0;
            savedAmmo = new int[]{
                -1, 200, 30, 100, 20
            };
        }
    }

    public static void saveSettings(DataOutputStream dataOut) {
        // Writes the same order as loadSettings, with the death count and ammo as shorts.
        try {
            dataOut.writeByte(GameObject.difficulty);
            dataOut.writeInt(totalScore);
            dataOut.writeShort(deathCount);
            for (int k = 0; k < savedAmmo.length; k++) {
                dataOut.writeShort(savedAmmo[k]);
            }
        } catch (Exception ex) {
        }
    }

    public static void loadCoins() {
        // Record 4 holds the unlock flag, the cheat flag and the coin count; the counter starts at
        // the loaded value so it does not roll, and the unlock doubles the ammo caps.
        ByteArrayInputStream bais
                = RecordStore.load((byte) 4);
        if (bais != null) {
            try {
                DataInputStream dataIn = new DataInputStream(bais);
                unlocked = dataIn.readByte() != 0;
                cheatAmmo = dataIn.readByte() != 0;
                gameCoins = dataIn.readInt();
                System.out.println(new StringBuffer("Load gameCoin:").
                        append(gameCoins).toString());
                displayedCoins = gameCoins;
                if (unlocked) {
                    defaultAmmo = new int[]{
                        -1, 400, 60, 200, 40
                    };
                }
            } catch (Exception ex) {
            }
        }
    }

    public static void saveCoins() {
        // Saves the two flags and coins and applies the doubled caps again if unlocked.
        ByteArrayOutputStream baos
                = new ByteArrayOutputStream();
        try {
            DataOutputStream dataOut = new DataOutputStream(baos);
            dataOut.writeByte(unlocked ? 1 : 0);
            dataOut.writeByte(cheatAmmo ? 1 : 0);
            dataOut.writeInt(gameCoins);
            System.out.println(new StringBuffer("Save gameCoin:").
                    append(gameCoins).toString());
            if (unlocked) {
                defaultAmmo = new int[]{
                    -1, 400, 60, 200, 40
                };
            }
            RecordStore.save((byte) 4, baos);
        } catch (Exception ex) {
        }
    }

    public static void resetScore() {
        // Clears the running total and deaths; the rankings are untouched.
        totalScore = 0;
        deathCount = 0;
    }

    public static boolean isHighScore() {
        // Needs strictly more than the fifth score, so a tie does not enter the table.
        if (totalScore > rankScores[4]) {
            return true;
        }
        return false;
    }

    public static boolean isBestRecord() {
        // Also stores the new best and its difficulty whenever it returns true.
        if (stageScore > stageBests[StageManager.currentStage]) {
            stageBests[StageManager.currentStage] = stageScore;
            stageRanks[StageManager.currentStage] = GameObject.difficulty;
            return true;
        }
        return false;
    }

    public static void startResultScreen(boolean initScore) {
        // Rows start off screen on alternating sides, the initials are a new array and fromResult
        // decides whether name entry happens.
        rankPhase = 0;
        menuTimer = 10;
        rowOffsets[0] = 336;
        rowOffsets[1] = -125;
        rowOffsets[2] = 336;
        initials = new byte[3];
        initialCursor = 0;
        fromResult = initScore;
    }

    public static boolean updateResultScreen() {
        // Returns true only in phase 4, after notifying StageManager.
        if (menuTimer > 0) {
            --menuTimer;
        }

        switch (rankPhase) {
            case 0:
                if (menuTimer == 0) {
                    rankPhase = 1;
                }
                break;

            case 1:
                rankPhase = 2;
                break;

            case 2: {  // 各行滑入
                boolean allDone = true;
                for (int k = 0; k < scoreRowY.length; k++) {
                    rowOffsets[k] = GraphicsUtil.approach(
                            rowOffsets[k], 88, 2, 3);
                    if (rowOffsets[k] != 88) {
                        allDone = false;
                    }
                }
                if (allDone) {
                    rankPhase = (byte) (fromResult ? 3 : 5);
                }
                break;
            }

            case 3:  // 输入名字
                if (KeyInput.isPressed(KeyInput.LEFT)) {
                    --initialCursor;
                } else if (KeyInput.isPressed(KeyInput.RIGHT)) {
                    ++initialCursor;
                }
                // The letter cursor wraps over the three letters.
                initialCursor = (byte) ((initialCursor + 3) % 3);
                if (KeyInput.isPressed(KeyInput.UP)) {
                    --initials[initialCursor];
                    Icons.flashUpArrow();
                } else if (KeyInput.isPressed(KeyInput.DOWN)) {
                    ++initials[initialCursor];
                    Icons.flashDownArrow();
                }
                // Letters cycle through 27 values, where 26 is blank, e.g. up from 0 gives 26.
                initials[initialCursor] = (byte) ((initials[initialCursor] + 27) % 27);

                if (KeyInput.isPressed(KeyInput.FIRE | 0x20000 | 0x40000)) {
                    // 找到插入位置
                    int ins = 0;
                    // The new entry goes before the first lower score, so ties go after existing
                    // ones, e.g. {900, 800, 800, 500, 100} with 800 gives index 3 and drops 100.
                    while (ins < rankScores.length && totalScore <= rankScores[ins]) {
                        ++ins;
                    }
                    // 后面的名次依次下移
                    for (int k = rankScores.length - 1; k > ins; k--) {
                        rankScores[k] = rankScores[k - 1];
                        // Name arrays move by reference and the new entry stores the initials
                        // array itself; startResultScreen allocates a fresh one each time, so
                        // entries never share letters.
                        rankNames[k] = rankNames[k - 1];
                        rankStages[k] = rankStages[k - 1];
                    }
                    rankScores[ins] = totalScore;
                    rankNames[ins] = initials;
                    rankStages[ins] = GameObject.difficulty;

                    rankPhase = 4;
                    saveScores();
                }
                break;

            case 4: {
                StageManager.onRankingDone();
                return true;
            }

            case 5:  // 等待确认
                if (KeyInput.isPressed(KeyInput.FIRE | 0x20000 | 0x40000)) {
                    rankPhase = 4;
                }
                break;
        }

        return false;
    }

    public static void paintStats(Graphics g) {
        // The title appears from phase 1 and the rows from phase 2, each sliding by rowOffsets.
        if (rankPhase >= 1) {
            drawStatusText(g, (byte) 0, 128, 48, 17);
        }

        if (rankPhase >= 2) {
            int iconIdx;
            for (int k = 0; k < scoreRowY.length; k++) {
                // The name row shows only after a result; without one the second row uses label
                // 22.
                if (k == 2 && !fromResult) {
                    continue;
                }

                if (k == 1 && !fromResult) {
                    iconIdx = 22;
                } else {
                    iconIdx = scoreRowIcons[k];
                }

                Icons.drawText(g, iconIdx, rowOffsets[k], scoreRowY[k]);

                switch (k) {
                    case 0:
                        Icons.drawText(g, 15 + GameObject.difficulty,
                                rowOffsets[k] + 80, scoreRowY[k]);
                        break;
                    case 1:
                        Icons.drawNumber(g, totalScore,
                                rowOffsets[k] + 65, scoreRowY[k], 7);
                        break;
                    case 2:
                        drawInitials(g, initials, rowOffsets[k] + 60, scoreRowY[k], 20);

                        if (rankPhase == 3) {
                            Icons.drawCursor(g, rowOffsets[k] + 60 + 20 * initialCursor,
                                    scoreRowY[k]);
                        }
                        break;
                }
            }
        }
    }

    public static void paintRanking(Graphics g, int idx) {
        // Stage difficulty and best score for stage idx; an index beyond the arrays shows label 15
        // and 0.
        for (int k = 0; k < statLabels.length; k++) {
            Icons.drawText(g, (int) resultIcons[k], 88, resultRowY[k]);

            switch (k) {
                case 0: {
                    if (idx < stageRanks.length) {
                        Icons.drawText(g, 15 + stageRanks[idx], 168, resultRowY[k]);
                    } else {
                        Icons.drawText(g, 15, 168, resultRowY[k]);
                    }
                    break;
                }

                case 1: {
                    if (idx < stageBests.length) {
                        Icons.drawNumber(g, stageBests[idx], 153,
                                resultRowY[k], 7);
                    } else {
                        Icons.drawNumber(g, 0, 153,
                                resultRowY[k], 7);
                    }
                    break;
                }
            }
        }
    }

    public static void resetRankingSlide() {
        // Rows start a screen width away on alternating sides and paintRankingTable eases them to
        // 0.
        rowOffsets[0] = 256;
        rowOffsets[1] = -256;
        rowOffsets[2] = 256;
        rowOffsets[3] = -256;
        rowOffsets[4] = 256;
    }

    public static void paintRankingTable(Graphics g) {
        // The header row sits one rowSpacing above the first rank row, and the title is dropped in
        // compact mode.
        Icons.drawText(g, 3, 128, Display.rowSpacing >> 1);
        if (!compactRank) {
            Icons.drawText(g, 10, 128, 60 + rankShift / 2);
        }
        for (int k = 0; k < rankColX.length; k++) {
            Icons.drawText(g, (int) rankColIcon[k], (int) rankColX[k], rankTopY - Display.rowSpacing);
        }
        for (int k = 0; k < 5; k++) {
            drawRankRow(g, k, rowOffsets[k]);
            rowOffsets[k] = GraphicsUtil.approach(rowOffsets[k], 0, 2, 3);
        }
    }

    private static void drawRankRow(Graphics g, int rank, int offsetX) {
        // Rank labels use ids 201 onward, offset by the width of a W; names are centered under the
        // third column.
        int rowY = rankTopY + Display.rowSpacing * rank;
        int charWidth = GraphicsUtil.unscale(Display.font.stringWidth("W"));
        Icons.drawText(g, 34, offsetX + 25, rowY);
        Icons.drawText(g, rank + 200 + 1, offsetX + 30 + charWidth, rowY);
        Icons.drawNumber(g, rankScores[rank], offsetX + rankColX[1] - 25, rowY, 7);
        drawInitials(g, rankNames[rank], offsetX + rankColX[2] - (2 * charWidth >> 1), rowY, charWidth);
    }

    private static void drawInitials(Graphics g, byte[] letters, int px, int py, int spacing) {
        for (int k = 0; k < letters.length; k++) {
            // Only letter values 0 to 25 are drawn, so 26 leaves a gap.
            if (letters[k] >= 0 && letters[k] < 26) {
                Icons.drawText(g, 300 + letters[k], px + spacing * k, py);
            }
        }
    }

    private static void startWeaponPage(int weaponId) {
        // The page starts just past the right edge at x 256, vertically centered: (256 - unscaled
        // height) >> 1.
        equipLayout[1][0] = 256;
        equipLayout[1][1] = 256 - GraphicsUtil.unscale(equipRects[3][3]) >> 1;
        for (int k = 0; k < slideOffsets.length; k++) {
            slideOffsets[k] = 0;
        }
        previewWeapon = weaponId;
        weaponListPhase = 0;
    }

    public static boolean updateWeaponPage() {
        // Slides in, holds for 30 ticks, saves the equip data, then slides out to -256 and
        // unfreezes animations; returns true only from then on.
        switch (weaponListPhase) {
            case 0: {  // 滑入
                // Horizontal center for the page, computed the same way as its vertical start.
                int targetX = 256 - GraphicsUtil.unscale(equipRects[3][2]) >> 1;
                equipLayout[1][0] = GraphicsUtil.approach(equipLayout[1][0], targetX, 2, 3);
                if (equipLayout[1][0] == targetX) {
                    menuTimer = 30;
                    weaponListPhase = 1;
                }
                break;
            }
            case 1:  // 停留
                if (menuTimer > 0) {
                    --menuTimer;
                }
                if (menuTimer == 0) {
                    weaponListPhase = 2;
                    saveEquipData();
                }
                break;
            case 2:  // 滑出
                equipLayout[1][0] = GraphicsUtil.approach(equipLayout[1][0], -256, 2, 3);
                if (equipLayout[1][0] == -256) {
                    Animation.setFrozen(false);
                    weaponListPhase = 3;
                    return true;
                }
                break;
            case 3:
                return true;
        }
        return false;
    }

    public static void paintWeaponPage(Graphics g) {
        // The black box is drawn from phase 0, but the stats appear only in phases 1 and 2.
        if (weaponListPhase == 3) {
            return;
        }
        g.setColor(0);
        g.fillRect(GraphicsUtil.scale(equipLayout[1][0]), GraphicsUtil.scale(equipLayout[1][1]),
                equipRects[3][2], equipRects[3][3]);
        g.setColor(0xFFFFFF);
        g.drawRect(GraphicsUtil.scale(equipLayout[1][0]), GraphicsUtil.scale(equipLayout[1][1]),
                equipRects[3][2], equipRects[3][3]);
        switch (weaponListPhase) {
            case 0:
                return;
            case 1:
                drawWeaponStats(g);
                return;
            case 2:
                drawWeaponStats(g);
                break;
        }
    }

    public static void paintFinalScore(Graphics g) {
        // Current difficulty and total score for the final screen.
        for (int k = 0; k < statLabels.length; k++) {
            Icons.drawText(g, (int) statLabels[k], 88, statRowY[k]);
            switch (k) {
                case 0:
                    Icons.drawText(g, 15 + GameObject.difficulty, 168, statRowY[k]);
                    break;
                case 1:
                    Icons.drawNumber(g, totalScore, 153, statRowY[k], 7);
                    break;
            }
        }
    }

    public static void paintStageRecord(Graphics g, int idx) {
        // Same rows as paintRanking but at the statRowY positions, with the same fallback for
        // out-of-range stages.
        for (int k = 0; k < statLabels.length; k++) {
            Icons.drawText(g, (int) statLabels[k], 88, statRowY[k]);
            switch (k) {
                case 0:
                    if (idx < stageRanks.length) {
                        Icons.drawText(g, 15 + stageRanks[idx], 168, statRowY[k]);
                    } else {
                        Icons.drawText(g, 15, 168, statRowY[k]);
                    }
                    break;
                case 1:
                    if (idx < stageBests.length) {
                        Icons.drawNumber(g, stageBests[idx], 153, statRowY[k], 7);
                    } else {
                        Icons.drawNumber(g, 0, 153, statRowY[k], 7);
                    }
                    break;
            }
        }
    }

    private static boolean unlockWithPage(int weaponId) {
        // Returns true and starts the page only if equipWeapon marked the weapon as pending, that
        // is a new weapon in normal mode or any weapon in challenge mode.
        equipWeapon(weaponId);
        if (pendingWeapon >= 0) {
            startWeaponPage(pendingWeapon);
            pendingWeapon = -1;
            return true;
        }
        return false;
    }

    public static void unlockWeapon(int weaponId) {
        // Adds the weapon with no page by clearing the pending mark.
        equipWeapon(weaponId);
        pendingWeapon = -1;
    }

    public static boolean checkDifficultyUnlock() {
        // Clearing on a difficulty above 0 with no deaths unlocks weapon 15.
        if (GameObject.difficulty != 0 && deathCount == 0) {
            return unlockWithPage(15);
        }
        return false;
    }

    public static void releaseImages() {
        // Clears the shared sprites so the next constructor reloads them; the hudImages entries
        // are nulled before the array itself.
        playerSprite = null;
        playerSpriteB = null;
        bodyAnim = null;
        bodyAnimB = null;
        statusAnim = null;
        attackAnim = null;
        stunEffect = null;
        if (hudImages != null) {
            for (int k = 0; k < hudImages.length; k++) {
                hudImages[k] = null;
            }
            hudImages = null;
        }
    }

    private static void addCoins(int amount) {
        // Coins are capped at 99999 and saved at once.
        gameCoins += amount;
        if (gameCoins > 99999) {
            gameCoins = 99999;
        }
        saveCoins();
    }

}
