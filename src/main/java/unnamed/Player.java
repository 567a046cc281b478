/*
 * Runs the player character: keys turn a firing arc and change walking speed, enemies inside the
 * arc are chosen and shot or struck, damage and death are handled, and the body, gun, tracer and
 * bottom status bar are drawn. Each frame resetFrame clears the chosen target, tryAttack is
 * offered each enemy and keeps the best one inside the arc (or hits at once with kind 2 weapons),
 * and fire then spends ammo and starts the cooldown. A mode byte steers update, drawSprites and
 * canAct, and mode 4 runs the weapon-switch and new-weapon panel sub-states. Weapon choice, ammo,
 * owned equipment and kill and death counts are static, so they outlast a Player and are what the
 * save and load methods write.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Player extends Sprite {
   /**
    * tryAttack allows a melee strike only while this is zero or more; it starts at 6144.
    */
   private int budget;
   /**
    * Frames left of the hit flash: onHit sets 42 and handleInput counts it down, turning at 10
    * degrees a frame instead of 15 while it runs.
    */
   private int hitFlashTimer;
   /**
    * Degrees 0 to 359 at which the firing arc starts; the arc runs spread degrees from here, so
    * its centre, used for aimDir, is heading + spread / 2.
    */
   public int heading;
   private int turnSpeed;
   /**
    * Width of the firing arc in degrees, copied from column 0 of the current weapon by
    * selectWeapon; static, so every Player shares it.
    */
   private static int spread;
   private LinearEquation rayLeft;
   private LinearEquation rayRight;
   /**
    * Frames the firing animation may still run; fire sets it from burstSizes and drawSprites
    * counts it down, ending action 1 at 0.
    */
   private byte burstCount;
   /**
    * Indexed by weapon kind, column 4 of weapons.
    */
   private static final byte[] burstSizes;
   /**
    * Indexed by weapon id 0 to 15; selectWeapon ignores ids outside that range.
    */
   private static final int[][] weapons;
   /**
    * Current weapon id, -1 until the first selectWeapon; static, so the choice carries over to the
    * next Player.
    */
   private static byte weapon;
   /**
    * Campaign ammo per ammo type, kept between stages; saveAmmo updates it and saveStats stores
    * it. A count of -1 means unlimited, as fire only takes ammo from counts above 0.
    */
   private static int[] ammoSaved;
   /**
    * Quick-play ammo, refilled from ammoDefault by each resetAmmo.
    */
   private static int[] ammoBackup;
   /**
    * Live ammo per ammo type. In quick play it is ammoBackup itself; in the campaign a copy of
    * ammoSaved, so spending reaches ammoSaved only through saveAmmo.
    */
   private static int[] ammo;
   public static boolean unlimitedAmmo;
   public static boolean godMode;
   /**
    * Full counts used by refillAmmo, resetAmmo and the panel's Ammo line; a negative entry is
    * shown as Unlimit.
    */
   private static int[] ammoDefault;
   private static Animator gunSprite;
   private static Animator bodySprite;
   private static Animator shadowSprite;
   private static Animator actionSprite;
   private static Animator dizzySprite;
   /**
    * 0 idle, 1 firing, 2 hit reaction, 3 melee, 4 timed by throwTimer, 5 to 7 and 9 busy (see
    * isBusy), 8 death pose.
    */
   private byte action;
   /**
    * Eight-way direction of the arc's centre, recomputed from heading by drawSprites in most
    * modes.
    */
   private byte aimDir;
   private static final byte[] actionFrames;
   private static final byte[][] attackFrames;
   private static final byte[] moveFrames;
   private static final int[] stateSpeed;
   private static final int[][] rangeTable;
   /**
    * Read by update, drawSprites and canAct: 0 walking, 1 held on a task, 2 moving to a target, 4
    * weapon switch or panel, 5 and 6 input only, 7 dying, 9 entry walk from the constructor until
    * checkRespawn calls restart.
    */
   private byte mode;
   /**
    * Mode to go back to when mode 4 ends; startTask writes here instead of mode while mode is 3.
    */
   private byte savedMode;
   private static byte menuTimer;
   private int throwTimer;
   private int hitTimer;
   /**
    * Best target of the current frame, built by tryAttack and used then cleared by fire; bestDist
    * and bestScore hold its squared distance and score for comparison, and resetFrame puts all of
    * them back.
    */
   private GameObject target;
   private int bestDist;
   private int bestScore;
   /**
    * Set when a kind 2 weapon has already hit an enemy this frame, so fire spends ammo and starts
    * the cooldown without a single target.
    */
   private boolean hasTarget;
   /**
    * resetFrame takes 64 off each frame while positive; shooting needs 0 or less, and fire adds
    * the weapon's delay to what is left.
    */
   public int fireCooldown;
   /**
    * Frames until another melee strike: 5 after a strike, one less per resetFrame.
    */
   public int meleeCooldown;
   /**
    * Tracer of the last shot, in world pixels; aimLine fills the ends and drawSprites draws it
    * once, then clears showLine.
    */
   private boolean showLine;
   private int lineX1;
   private int lineY1;
   private int lineX2;
   private int lineY2;
   private int burstDelay;
   private static final byte[] levelIds;
   private static final int[][] rangeBands;
   /**
    * Task goals from startTask: [0] kills still needed, [1] partner health in bars to wait for,
    * [2] and [3] timers counted down by tickKillTimer and tickTimer3.
    */
   private int[] taskCounters;
   public boolean engaged;
   /**
    * Frames left, after a task completes, before walking resumes.
    */
   private int exitTimer;
   private Callback listener;
   private boolean watchCompanion;
   /**
    * Weapon whose panel opens on the next update; -1 means none.
    */
   private static int pendingWeapon;
   private static Image[] images;
   private AnimatedSprite[] hudSprites;
   private static AnimatedSprite numberLoader;
   private Animator[] digits;
   private static final String[] imagePaths;
   private static final String[] hudSpritePaths;
   /**
    * Current positions of the three weapon slots; switch state 4 moves each towards its entry in
    * offsets.
    */
   private int[] weaponOffsets;
   /**
    * Weapon ids cycled by the weapon switch; -1 marks an empty slot.
    */
   private byte[] loadout;
   private int slideOffset;
   private int blinkTimer;
   private int lastHealth;
   private int loadoutIndex;
   /**
    * 0 off, 1 starting, 2 choosing, 3 blinking before exit, 4 sliding slots into place, 5
    * new-weapon panel; isSwitching reports any value above 0.
    */
   private byte switchState;
   private static final int[] offsets;
   private static int gunIconY;
   public static final int healthBarY;
   public static final int healthBarX;
   public static final int digitsY;
   public static final int digitsX;
   /**
    * Tile row at which checkRespawn clears dead; put back to -100 once reached.
    */
   private byte hiddenY;
   public boolean dead;
   private boolean hasWaypoint;
   private int waypointX;
   private int waypointY;
   private int turnDelay;
   /**
    * Frames of reversed turning left, counted down in handleInput.
    */
   private int dizzyTimer;
   public int hitCount;
   public static int totalKills;
   public static int deathCount;
   private byte msgState;
   private byte msgTimer;
   private static final String[] resultTexts;
   private static final String[] gunImagePaths;
   /**
    * Panel positions in logical pixels, one x, y pair per entry of gunImagePaths; row 1 is the
    * new-weapon panel.
    */
   private static int[][] layout;
   private static Image bulletIcon;
   /**
    * Weapon id shown in the new-weapon panel.
    */
   private static int selected;
   private static int[] ammoDigits;
   /**
    * Weapons the campaign player owns, kept sorted by id by equipWeapon and stored by
    * saveEquipment.
    */
   private static byte[] equipped;
   /**
    * Three campaign loadout slots, -1 when empty; a new Player takes slot 0 when the carried
    * weapon is in none of them.
    */
   private static byte[] defaultEquip;
   /**
    * Three quick-play loadout slots; resetAmmo leaves only weapon 0 in them.
    */
   private static byte[] quickEquip;
   public static final String[] gunNames;
   private static Image gunInfoFont;
   private static final int[][] panelRects;
   /**
    * Maps weapon id to an index into gunNames; -1 means the panel shows no text for that weapon.
    */
   private static final byte[] gunSlotMap;
   private static final int stageCount;
   private static int[] scratch;
   private static byte menuState;
   private static int hudX;
   private static int hudOffset;
   /**
    * 0 sliding in, 1 holding, 2 sliding out, 3 closed.
    */
   private static byte panelState;
   private static final byte[] promptIds;
   private static final int[] promptY;
   private static final byte[] hintIds;
   private static final int[] hintY;

   /**
    * Starts in mode 9 at speed level 2 with full health, 768, that is 12 bars of 64.
    */
   public Player(int x, int y) {
      super(x, y);
      this.budget = 6144;
      this.hitFlashTimer = 0;
      this.heading = 0;
      this.turnSpeed = 15;
      this.burstCount = 0;
      this.action = 0;
      this.target = null;
      this.bestDist = Integer.MAX_VALUE;
      this.bestScore = 0;
      this.hasTarget = false;
      this.fireCooldown = 0;
      this.meleeCooldown = 0;
      this.showLine = false;
      this.taskCounters = new int[4];
      this.engaged = false;
      this.exitTimer = 0;
      this.listener = null;
      this.watchCompanion = false;
      this.weaponOffsets = new int[]{offsets[0], offsets[1], offsets[2]};
      this.loadout = new byte[3];
      this.slideOffset = -256;
      this.lastHealth = 0;
      this.loadoutIndex = 0;
      this.switchState = 0;
      this.hiddenY = -100;
      this.hasWaypoint = false;
      this.turnDelay = 0;
      this.dizzyTimer = 0;
      this.hitCount = 0;
      this.msgState = 0;
      this.msgTimer = 0;
      this.rayLeft = new LinearEquation();
      this.rayRight = new LinearEquation();
      this.tileId = 0;
      // Ammo is reset first because the check near the end reads the current weapon's count.
      resetAmmo();
      // Quick play always starts with weapon 0; the campaign keeps the carried weapon when it sits
      // in a loadout slot and otherwise takes slot 0.
      if (StageManager.isQuickPlay()) {
         selectWeapon(0);
      } else {
         boolean needsDefault = true;
         if (weapon >= 0) {
            for(int i = 0; i < defaultEquip.length; ++i) {
               if (defaultEquip[i] == weapon) {
                  needsDefault = false;
                  break;
               }
            }
         }

         if (needsDefault) {
            selectWeapon(defaultEquip[0]);
         }
      }

      this.awake = true;

      try {
         // These animators are static and built only while null, so later Players reuse them until
         // releaseResources; a load failure is swallowed and leaves them null.
         AnimatedSprite playerSprite = new AnimatedSprite("/player");
         if (gunSprite == null) {
            gunSprite = playerSprite.newDefaultAnimator();
         }

         if (bodySprite == null) {
            bodySprite = playerSprite.newDefaultAnimator();
         }

         if (actionSprite == null) {
            actionSprite = playerSprite.newDefaultAnimator();
         }

         // the dizzy effect drawn while dizzyTimer runs (see makeDizzy)
         if (dizzySprite == null) {
            dizzySprite = new AnimatedSprite("/a/xuanyun").newAnimator(0, true, 0);
         }
      } catch (Exception ignored) {
      }

      // Unlike the animators above, this one is rebuilt for every Player.
      shadowSprite = shadowSheet.newAnimator(0, false, 0);
      this.loadImages();
      fireSheet.newDefaultAnimator();
      this.speedLevel = 2;
      this.speed = stateSpeed[this.speedLevel];
      this.health = 768;
      this.lastHealth = 768;
      this.mode = 9;
      Compass.setEnabled(false);
      MenuStrings.invincible = false;
      // A weapon left with exactly 0 ammo is swapped for loadout slot 0; an unlimited count of -1
      // is kept.
      int ammoType = weapons[weapon][3];
      if (ammo[ammoType] == 0) {
         if (!StageManager.isQuickPlay()) {
            this.loadout = defaultEquip;
         } else {
            this.loadout = quickEquip;
         }

         if (this.loadout[0] >= 0) {
            this.selectWeapon(this.loadout[0]);
         }
      }

   }

   /**
    * Picks the ammo array for a new stage.
    */
   public static void resetAmmo() {
      if (StageManager.isQuickPlay()) {
         // Quick play starts with weapon 0 alone.
         quickEquip[0] = 0;
         quickEquip[1] = -1;
         quickEquip[2] = -1;
      }

      if (StageManager.isQuickPlay()) {
         for(int i = 0; i < ammoDefault.length; ++i) {
            ammoBackup[i] = ammoDefault[i];
         }

         ammo = ammoBackup;
      } else {
         ammo = ammoSaved;
         // A copy, so the stage can spend ammo while ammoSaved keeps its counts until saveAmmo.
         ammo = new int[ammoSaved.length];

         for(int i = 0; i < ammoSaved.length; ++i) {
            ammo[i] = ammoSaved[i];
         }

      }
   }

   /**
    * Ends the entry walk: stops the player, turns the compass on and makes the camera follow the
    * player again, after load may have pointed it at a fixed tile.
    */
   private void restart() {
      this.speedLevel = 0;
      this.speed = stateSpeed[this.speedLevel];
      this.mode = 0;
      Compass.setEnabled(true);
      StageManager.setFollowTarget(this);
      StageManager.resetCamera();
   }

   /**
    * Copies the stage's counts back in the campaign; quick-play counts are dropped.
    */
   public static void saveAmmo() {
      if (!StageManager.isQuickPlay()) {
         for(int i = 0; i < ammo.length; ++i) {
            ammoSaved[i] = ammo[i];
         }
      }

   }

   public final void onRemove() {
   }

   /**
    * Nothing is drawn while an overlay is set or the player is dead.
    */
   public final void draw(Graphics g) {
      if (GameObject.overlay != null) {
         return;
      }

      if (this.dead) {
         return;
      }

      this.drawSprites(g);
   }

   private void drawSprites(Graphics g) {
      Camera camera = StageManager.getCamera();
      // The tracer lasts one frame because showLine is cleared right after drawing.
      if (this.showLine) {
         g.setColor(16776960);
         Draw.drawLine(g, this.lineX1 - camera.x, this.lineY1 - camera.y, this.lineX2 - camera.x, this.lineY2 - camera.y);
         this.showLine = false;
      }

      // world coordinates are fixed point with 6 fractional bits
      shadowSprite.draw(g, (x >> 6) - camera.x, (y >> 6) - camera.y);
      // Once the shot animation started by fire ends, the sprite returns to animation 0.
      if (shadowSprite.finished) {
         shadowSprite.setAnimation(0);
      }

      // The gun animation loops except while firing, so a shot plays once and gunSprite.finished
      // can end it.
      boolean loop = true;
      int weaponKind = weapons[weapon][4];
      switch (mode) {
         case 0:
         case 1:
         case 3:
         case 5:
         case 6:
         case 8:
         case 9:
            if (this.action == 1) {
               loop = false;
            }

            // Example: heading 100 with spread 40 aims at 120 degrees, the centre of the arc.
            this.aimDir = GameObject.directionOf(this.heading + (spread >> 1));
            int diff;
            // diff is the gap between aim and body in eighth turns, folded to at most 4: aim 7 and
            // body 1 give 6, then 2.
            if ((diff = Math.abs(this.aimDir - this.facingDir)) > 4) {
               diff = 8 - diff;
            }

            // While walking the body keeps its direction and only turns round (adds 4) when the
            // aim is more than two steps off; standing, engaged or in mode 5 it follows the aim
            // once it is more than one step away.
            if (!this.engaged && this.tileId >= 0 && this.speedLevel != 0 && this.mode != 5) {
               if (diff > 2) {
                  this.facingDir = (byte)((this.facingDir + 4) % 8);
               }
            } else if (diff > 1) {
               this.facingDir = this.aimDir;
            }

            // Actions 2 and up play on actionSprite: 2 is set by onHit, 3 by melee, 8 on death.
            // actionFrames[action - 2] covers actions 2 to 7, and action 8 uses entry 6.
            if (this.action >= 2) {
               boolean timed = false;
               byte dir = this.aimDir;
               // Action 4 is drawn towards facing and ends by throwTimer, busy actions end by
               // hitTimer, and the others end when their animation finishes.
               if (this.action == 4) {
                  timed = true;
                  dir = GameObject.directionOf(360 - this.facing);
                  --this.throwTimer;
               } else if (this.isBusy()) {
                  timed = true;
                  --this.hitTimer;
               }

               if (this.action == 8) {
                  actionSprite.drawFrame(g, actionFrames[6], (x >> 6) - camera.x, (y >> 6) - camera.y, false, 0);
               } else {
                  this.drawPart(g, actionSprite, actionFrames[this.action - 2], dir, timed);
               }

               // The death pose, action 8, is held and never cleared here.
               if (actionSprite.finished && this.action != 8) {
                  this.action = 0;
               }

               // The melee pose lasts as long as meleeCooldown, five frames from tryAttack.
               if (this.action == 3 && this.meleeCooldown <= 0) {
                  this.action = 0;
               }

               // When a busy action runs out the player resumes at speed level 1.
               if (this.isBusy() && this.hitTimer <= 0) {
                  this.action = 0;
                  this.speedLevel = 1;
                  this.speed = stateSpeed[this.speedLevel];
               }

               if (this.action == 4 && this.throwTimer == 0) {
                  this.action = 0;
               }
            } else {
               // The legs use the standing frames unless walking, else the frames of the current
               // speed level.
               if (this.engaged || this.tileId < 0 || this.speedLevel == 0 || this.mode == 5) {
                  this.drawAnimated(g, bodySprite, moveFrames[0], true);
               } else {
                  this.drawAnimated(g, bodySprite, moveFrames[this.speedLevel], true);
               }

               this.drawPart(g, gunSprite, attackFrames[weaponKind][this.action], this.aimDir, loop);
               // burstCount caps how many frames the shot animation runs: kind 2 weapons allow 9,
               // kind 1 allows 2.
               if (this.action == 1) {
                  --this.burstCount;
                  if (gunSprite.finished || this.burstCount <= 0) {
                     this.action = 0;
                  }
               }
            }

            // The dizzy effect is drawn on top only while dizzyTimer runs.
            if (this.dizzyTimer <= 0) {
               return;
            }

            dizzySprite.draw(g, (x >> 6) - camera.x, (y >> 6) - camera.y);
            break;
         // Mode 2 always shows the running legs, whatever speedLevel is, and turns the body round
         // as walking does.
         case 2:
            boolean loopRun = true;
            if (this.action == 1) {
               loopRun = false;
            }

            this.aimDir = GameObject.directionOf(this.heading + (spread >> 1));
            int runDiff;
            if ((runDiff = Math.abs(this.aimDir - this.facingDir)) > 4) {
               runDiff = 8 - runDiff;
            }

            if (runDiff > 2) {
               this.facingDir = (byte)((this.facingDir + 4) % 8);
            }

            this.drawAnimated(g, bodySprite, moveFrames[2], true);
            this.drawPart(g, gunSprite, attackFrames[weaponKind][this.action], this.aimDir, loopRun);
            if (this.action == 1 && gunSprite.finished) {
               this.action = 0;
            }
            break;
         // Weapon switch: the legs stand, and an action of 2 or more is drawn on its own without
         // the gun.
         case 4:
            this.drawAnimated(g, bodySprite, moveFrames[0], true);
            if (this.action >= 2) {
               actionSprite.draw(g, (x >> 6) - camera.x, (y >> 6) - camera.y);
               return;
            }

            if (this.action == 1) {
               loop = false;
            }

            this.drawPart(g, gunSprite, attackFrames[weaponKind][this.action], this.aimDir, loop);
            --this.burstCount;
            if (gunSprite.finished || this.burstCount <= 0) {
               this.action = 0;
            }
            break;
         // Dying: the death frame stays up while update waits for actionSprite to finish.
         case 7:
            actionSprite.drawFrame(g, actionFrames[6], (x >> 6) - camera.x, (y >> 6) - camera.y, false, 0);
            break;
         default:
            break;
      }
   }

   public final void update() {
      switch (this.mode) {
         // Walking: keys turn and change speed, steer sets the next point unless a waypoint is
         // set, and applyMotion moves.
         case 0:
            this.handleInput();
            this.handleSpeedKeys();
            // The player stands still while on a task, during melee, a hit reaction or a busy
            // action.
            if (!this.engaged && this.meleeCooldown == 0 && this.action != 2 && !this.isBusy()) {
               if (this.hasWaypoint) {
                  this.targetX = this.waypointX;
                  this.targetY = this.waypointY;
               } else {
                  this.steer();
               }

               // turnDelay is spent by speed each frame: spin 400 at speed 128 gives 400, 272,
               // 144, 16, so four frames head 90 degrees off before turnTo goes back to 0.
               this.turnTo(this.turnDelay > 0 ? 90 : 0);
               if (this.turnDelay > 0) {
                  this.turnDelay -= this.speed;
                  if (this.turnDelay < 0) {
                     this.turnDelay = 0;
                  }
               }
            } else {
               this.velX = 0;
               this.velY = 0;
            }

            this.applyMotion();
            // The waypoint must be reached exactly; then the player stops in mode 5, which only
            // runs handleInput.
            if (this.hasWaypoint && this.x == this.waypointX && this.y == this.waypointY) {
               this.hasWaypoint = false;
               this.mode = 5;
               this.setSpeedLevel((byte)0);
            }

            this.updateEngage();
            break;
         // Task hold: turning and shooting stay possible but the player does not move;
         // updateEngage decides when it ends.
         case 1:
            this.handleInput();
            this.updateEngage();
            this.velX = 0;
            this.velY = 0;
            break;
         case 2:
            this.handleInput();
            this.moveToTarget();
            this.applyMotion();
            // Arriving exactly on the target holds the player in mode 1 and puts back the speed of
            // its level.
            if (this.x == this.targetX && this.y == this.targetY) {
               this.mode = 1;
               this.speed = stateSpeed[this.speedLevel];
               this.action = 0;
            }
            break;
         case 4:
            boolean settled = true;
            switch (this.switchState) {
               // Switch start: the player gets 16 frames to choose.
               case 1:
                  this.switchState = 2;
                  this.blinkTimer = 16;
                  break;
               case 2:
                  // Each press moves to the next usable slot, wrapping round, and restarts the
                  // 16-frame wait; 16 frames with no press lead to state 3.
                  if (Input.isPressed(1024)) {
                     ++this.loadoutIndex;
                     this.loadoutIndex %= this.loadout.length;

                     // skip empty slots and weapons without ammo
                     while(this.loadout[this.loadoutIndex] < 0 || ammo[weapons[this.loadout[this.loadoutIndex]][3]] == 0) {
                        ++this.loadoutIndex;
                        this.loadoutIndex %= this.loadout.length;
                     }

                     if (this.loadout[this.loadoutIndex] >= 0) {
                        this.selectWeapon(this.loadout[this.loadoutIndex]);
                        this.blinkTimer = 16;
                     }
                  }

                  if (this.blinkTimer > 0) {
                     --this.blinkTimer;
                  }

                  if (this.blinkTimer == 0) {
                     this.switchState = 3;
                     this.blinkTimer = 4;
                  }
                  break;
               // Four blink frames, then the saved mode returns.
               case 3:
                  if (this.blinkTimer > 0) {
                     --this.blinkTimer;
                  }

                  if (this.blinkTimer == 0) {
                     this.switchState = 0;
                     this.mode = this.savedMode;
                  }
                  break;
               case 4:
                  if (Input.isPressed(1024)) {
                     this.switchState = 1;
                  }

                  // Each frame a slot covers two thirds of its distance plus 1: from 30 above its
                  // place it goes to 9, then 2, then 0, where it is clamped.
                  for(int i = 0; i < this.weaponOffsets.length; ++i) {
                     int delta = this.weaponOffsets[i] - offsets[i];
                     this.weaponOffsets[i] -= delta * 2 / 3 + 1;
                     if (this.weaponOffsets[i] <= offsets[i]) {
                        this.weaponOffsets[i] = offsets[i];
                     } else {
                        settled = false;
                     }
                  }

                  // The switch ends only when every slot and the slide are in place, and then
                  // unpauses the animators.
                  this.slideOffset = Draw.approach(this.slideOffset, -256, 2, 3);
                  if (this.slideOffset != -256) {
                     settled = false;
                  }

                  if (settled) {
                     Animator.setPaused(false);
                     this.switchState = 0;
                     this.mode = this.savedMode;
                  }
                  break;
               // New-weapon panel: the saved mode returns once the panel has slid out.
               case 5:
                  if (updateWeaponPanel()) {
                     this.mode = this.savedMode;
                     this.switchState = 0;
                  }
                  break;
               default:
                  break;
            }
            break;
         case 5:
         case 6:
            this.handleInput();
            break;
         case 7:
            // Once the death animation finishes the stage transition starts.
            if (actionSprite.finished) {
               this.visible = true;
               GameObject.startTransition();
            }
            break;
         // Entry walk: moved towards its target with no input until checkRespawn calls restart.
         case 9:
            this.steer();
            this.moveToTarget();
            this.applyMotion();
            break;
         default:
            break;
      }

      // equipWeapon only records pendingWeapon. The panel opens here on the next update, saving
      // the current mode so switch state 5 can return to it; a switch already running keeps the
      // mode it saved.
      if (pendingWeapon >= 0) {
         openWeaponPanel(pendingWeapon);
         if (this.mode != 4) {
            this.savedMode = this.mode;
         }
         this.mode = 4;
         this.switchState = 5;
         pendingWeapon = -1;
      }

      // Running dry outside a switch opens the switch on loadout slot 0; a count of -1 never
      // equals 0, so unlimited weapons stay.
      if (this.mode != 4) {
         int ammoType = weapons[weapon][3];
         if (ammo[ammoType] == 0 && !MenuStrings.keepAmmo) {
            this.enterWeaponSwitch();
            this.loadoutIndex = 0;
            if (this.loadout[this.loadoutIndex] >= 0) {
               this.selectWeapon(this.loadout[this.loadoutIndex]);
            }
         }
      }

      ObjectRegistry.setFocus(x, y, GameObject.effects);
      // The compass gets the arc start and width every frame.
      Compass.setAngle(this.heading, weapons[weapon][0]);
   }

   /**
    * Runs before the frame's tryAttack calls: ticks both cooldowns and clears the target search so
    * each frame chooses anew. Example: after a shot with delay 112 the cooldown reads 112, then
    * 48, then -16, and the -16 carries into the next delay.
    */
   public final void resetFrame() {
      if (this.fireCooldown > 0) {
         this.fireCooldown -= 64;
      }

      if (this.meleeCooldown > 0) {
         --this.meleeCooldown;
      }

      this.target = null;
      this.bestDist = Integer.MAX_VALUE;
      this.bestScore = 0;
      this.hasTarget = false;
   }

   /**
    * Weighs one enemy for this frame; it must lie inside the firing arc and pass
    * StageManager.canEnter.
    */
   public final void tryAttack(GameObject enemy) {
      if (enemy == null) {
         return;
      }

      if (this.canAct()) {
         int dist = this.distanceSqTo(enemy);
         if (this.inRange(enemy, dist) && StageManager.canEnter(this.x, this.y, enemy)) {
            // A melee target at squared distance up to 900 is struck for 128 instead of shot,
            // unless the weapon is kind 2; fireCooldown 320 then blocks shooting for five frames.
            if (this.budget >= 0 && enemy.isMeleeTarget() && this.meleeCooldown == 0 && dist <= 900 && weapons[weapon][4] != 2) {
               this.action = 3;
               enemy.onHit(128, this);
               actionSprite.restart();
               this.target = null;
               this.meleeCooldown = 5;
               this.fireCooldown = 320;
               if (!godMode || !unlimitedAmmo) {
                  this.budget -= 0;
                  return;
               }

            } else if (this.fireCooldown <= 0) {
               // Kind 2 weapons hit every enemy in the arc at once instead of choosing one.
               if (weapons[weapon][4] == 2) {
                  enemy.onHit(weapons[weapon][2], this);
                  this.hasTarget = true;
               } else {
                  // Nearer enemies get a larger bonus from rangeTable: squared distance 2000 falls
                  // in the 3600 band, bonus 5; beyond 25600 the bonus is 0.
                  int bonus = 0;
                  if (dist <= rangeTable[rangeTable.length - 1][0]) {
                     for(int i = 0; i < rangeTable.length; ++i) {
                        if (dist <= rangeTable[i][0]) {
                           bonus = rangeTable[i][1];
                           break;
                        }
                     }
                  } else {
                     bonus = 0;
                  }

                  // Highest bonus plus kind wins and equal scores go to the nearer enemy: kind 1
                  // at 2000 scores 6 and loses to kind 0 at 500, which scores 8. A score of 0 is
                  // still taken through the tie test, since any distance beats Integer.MAX_VALUE.
                  int score;
                  if ((score = bonus + enemy.getKind()) > this.bestScore) {
                     this.target = enemy;
                     this.bestDist = dist;
                     this.bestScore = score;
                  } else if (score == this.bestScore && dist < this.bestDist) {
                     this.bestDist = dist;
                     this.target = enemy;
                  }
               }
            }
         }
      }
   }

   /**
    * Shoots the target tryAttack chose this frame, or closes a kind 2 volley already dealt out.
    */
   public final void fire() {
      if (this.fireCooldown > 0) {
         return;
      }

      if (!this.canAct()) {
         return;
      }

      // One round is spent per shot, even when a kind 2 weapon hit several enemies; counts of 0 or
      // -1 are left alone.
      if (this.hasTarget || this.target != null) {
         int ammoType = weapons[weapon][3];
         if (!MenuStrings.keepAmmo && ammo[ammoType] > 0) {
            ammo[ammoType]--;
         }
      }

      if (this.target != null) {
         switch (weapons[weapon][4]) {
            // Kind 4 sets off a blast with the weapon's power at the target's position instead of
            // a direct hit.
            case 4:
               EffectPool.spawn(bombSheet, 0, this.target.x >> 6, this.target.y >> 6, 0);
               StageManager.startShake();
               GameObject.addBlast(this.target.x, this.target.y, weapons[weapon][2], this);
               break;
            default:
               this.target.onHit(weapons[weapon][2], this);
               this.showLine = true;
               this.aimLine();
               break;
         }
      }

      if (this.hasTarget || this.target != null) {
         // The delay is added to what is left, so an overshoot below 0 shortens the next wait.
         this.fireCooldown += weapons[weapon][1];
         this.action = 1;
         this.burstCount = burstSizes[weapons[weapon][4]];
         gunSprite.restart();
         // The shot animation for the aim direction plays on the shadow sprite, with transform 2
         // for directions above 4.
         shadowSprite.setAnimation(1 + directionFrames[this.aimDir]);
         shadowSprite.setTransform(this.aimDir > 4 ? 2 : 0);
         shadowSprite.restart();
         this.target = null;
         // Over successive shots burstDelay cycles 4, 3, 2, 1.
         if (this.burstDelay > 0) {
            --this.burstDelay;
         }

         if (this.burstDelay == 0) {
            this.burstDelay = 4;
         }

      }
   }

   /**
    * False during a throw, hit reaction or busy action, in modes 2, 3, 7 and 9, or while both
    * cooldowns run.
    */
   private boolean canAct() {
      if (this.fireCooldown > 0 && this.meleeCooldown != 0 || this.action == 4 || this.action == 2 || this.isBusy() || this.mode == 2 || this.mode == 7 || this.mode == 3 || this.mode == 9) {
         return false;
      }

      return true;
   }

   /**
    * Builds the tracer from a point 20 pixels above the shooter's feet towards the target's aim
    * point, in world pixels.
    */
   private void aimLine() {
      this.lineX1 = x >> 6;
      this.lineY1 = (y >> 6) - 20;
      this.lineX2 = this.target.x >> 6;
      this.lineY2 = this.target.getAimY() >> 6;
      int dx = this.lineX2 - this.lineX1;
      int dy = this.lineY2 - this.lineY1;
      LinearEquation line = new LinearEquation(0, 0, dx, dy);
      int startX = this.lineX1;
      int startY = this.lineY1;
      // the tracer is drawn between 30 and 50 pixels from the shooter
      if (Math.abs(dx) >= Math.abs(dy) && Math.abs(dx) > 30) {
         if (dx > 0) {
            this.lineX1 = startX + 30;
            this.lineY1 = startY + line.yForX(30);
            if (50 < dx) {
               this.lineX2 = startX + 50;
               this.lineY2 = startY + line.yForX(50);
            } else {
               this.lineX2 = startX + dx;
               this.lineY2 = startY + line.yForX(dx);
            }

            return;
         }

         this.lineX1 = startX - 30;
         this.lineY1 = startY + line.yForX(-30);
         if (-50 > dx) {
            this.lineX2 = startX - 50;
            this.lineY2 = startY + line.yForX(-50);
         } else {
            this.lineX2 = startX + dx;
            this.lineY2 = startY + line.yForX(dx);
         }

         return;
      }

      if (Math.abs(dx) <= Math.abs(dy) && Math.abs(dy) > 30) {
         if (dy > 0) {
            this.lineY1 += 30;
            this.lineX1 += line.xForY(30);
            if (50 < dy) {
               this.lineY2 = startY + 50;
               this.lineX2 = startX + line.xForY(50);
            } else {
               this.lineY2 = startY + dy;
               this.lineX2 = startX + line.xForY(dy);
            }

            return;
         }

         this.lineY1 -= 30;
         this.lineX1 -= line.xForY(30);
         if (-50 > dy) {
            this.lineY2 = startY - 50;
            this.lineX2 = startX + line.xForY(-50);
         } else {
            this.lineY2 = startY + dy;
            this.lineX2 = startX + line.xForY(dy);
         }
      }

   }

   private boolean inRange(GameObject enemy, int distSq) {
      // Tests the enemy's aim point, not its feet.
      return this.inArc(enemy.x, enemy.getAimY(), distSq);
   }

   // tests whether the point lies inside the firing arc bounded by two rays
   private boolean inArc(int px, int py, int distSq) {
      int dx = px - this.x;
      // dy is measured upwards from a point 20 pixels (1280 units) above the player, matching the
      // tracer start.
      int dy = this.y - 1280 - py;
      int margin = 5;
      // Near targets widen the arc by 30 degrees each side within squared distance 900, by 15
      // within 3600, else by 5.
      if (distSq <= rangeBands[rangeBands.length - 1][0]) {
         for(int i = 0; i < rangeBands.length; ++i) {
            if (distSq <= rangeBands[i][0]) {
               margin = rangeBands[i][1];
               break;
            }
         }
      }

      // Example: heading 10 and spread 40 at squared distance 2000 give margin 15, start 355,
      // sweep 70 and end 65.
      int start = this.heading - margin;
      int sweep = spread + margin * 2;
      start += 360;
      start %= 360;
      int end = (start + sweep) % 360;
      // Each edge becomes a line through the player with slope sin/cos scaled by 16; 90 and 270
      // have a cosine of zero, so such an edge uses the vertical line instead.
      if (start != 90 && start != 270) {
         if (end != 90 && end != 270) {
            int startSlope = Draw.sin(start) * 16 / Draw.cos(start);
            int endSlope = Draw.sin(end) * 16 / Draw.cos(end);
            this.rayLeft.setCoefficients(startSlope, -16, 0);
            this.rayRight.setCoefficients(endSlope, -16, 0);
            // An edge pointing left (isLeftSide) flips which side of its line counts as inside the
            // arc.
            if ((isLeftSide(start) && this.rayLeft.isYAtLeast(dx, dy) || !isLeftSide(start) && this.rayLeft.isYAtMost(dx, dy)) && (isLeftSide(end) && this.rayRight.isYAtMost(dx, dy) || !isLeftSide(end) && this.rayRight.isYAtLeast(dx, dy))) {
               return true;
            }
         } else {
            int startSlope = Draw.sin(start) * 16 / Draw.cos(start);
            this.rayLeft.setCoefficients(startSlope, -16, 0);
            this.rayRight.setCoefficients(1, 0, 0);
            if ((end == 90 && this.rayRight.isXAtMost(dx, dy) || end == 270 && this.rayRight.isXAtLeast(dx, dy)) && (isLeftSide(start) && this.rayLeft.isYAtLeast(dx, dy) || !isLeftSide(start) && this.rayLeft.isYAtMost(dx, dy))) {
               return true;
            }
         }
      } else {
         int endSlope = Draw.sin(end) * 16 / Draw.cos(end);
         this.rayLeft.setCoefficients(1, 0, 0);
         this.rayRight.setCoefficients(endSlope, -16, 0);
         if ((start == 90 && this.rayLeft.isXAtLeast(dx, dy) || start == 270 && this.rayLeft.isXAtMost(dx, dy)) && (isLeftSide(end) && this.rayRight.isYAtMost(dx, dy) || !isLeftSide(end) && this.rayRight.isYAtLeast(dx, dy))) {
            return true;
         }
      }

      return false;
   }

   /**
    * True for angles 90 to 270, the half turned towards negative x.
    */
   private static boolean isLeftSide(int angle) {
      int normalized;
      if ((normalized = angle % 360) >= 90 && normalized <= 270) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Changing weapon keeps the arc's centre: heading moves back by half the growth in spread. From
    * spread 40 to 60 with heading 100, heading becomes 90 and the centre stays at 120. The new
    * weapon starts half cooled; choosing the current weapon changes nothing.
    */
   private void selectWeapon(int weaponId) {
      if (weaponId < 0 || weaponId >= 16) {
         return;
      }

      if (weapon != weaponId) {
         this.heading -= weapons[weaponId][0] - spread >> 1;
         this.heading = (this.heading + 360) % 360;
         spread = weapons[weaponId][0];
         weapon = (byte)weaponId;
         this.fireCooldown = weapons[weapon][1] >> 1;
      }

   }

   /**
    * type picks the taskCounters slot to fill. Only types 0 and 1 register a listener. In mode 3
    * the engaged mode is put in savedMode so the current mode is not cut short.
    */
   public final void startTask(byte type, int value, Callback callback) {
      this.taskCounters[type] = value;
      // The player stops and is held in mode 1 until updateEngage ends the task.
      this.setSpeedLevel((byte)0);
      if (this.mode == 3) {
         this.savedMode = 1;
      } else {
         this.mode = 1;
      }

      this.engaged = true;
      this.exitTimer = 0;
      if (type == 0) {
         this.listener = callback;
      } else if (type == 1) {
         this.watchCompanion = true;
         this.listener = callback;
      }

   }

   /**
    * Levels 0, 1 and 2 give speeds 0, 128 and 200.
    */
   private void setSpeedLevel(byte level) {
      this.speedLevel = level;
      this.speed = stateSpeed[this.speedLevel];
   }

   /**
    * totalKills counts every kill; only task kills lower the goal.
    */
   public final void onEnemyKilled(GameObject other) {
      ++totalKills;
      this.checkKill(other);
   }

   /**
    * Only objects whose triggerSource is the task listener count toward the kill target.
    */
   public final void checkKill(GameObject other) {
      if (this.taskCounters[0] > 0 && other.triggerSource == this.listener) {
         --this.taskCounters[0];
         System.out.println((new StringBuffer()).append("kill one now killTimeParam is ").append(this.taskCounters[0]).toString());
      }

   }

   /**
    * Counts task timer 2 down to 0 and stops there.
    */
   public final void tickKillTimer() {
      if (this.taskCounters[2] > 0) {
         --this.taskCounters[2];
      }

   }

   /**
    * Counts task timer 3 down to 0 and stops there.
    */
   public final void tickTimer3() {
      if (this.taskCounters[3] > 0) {
         --this.taskCounters[3];
      }

   }

   private void updateEngage() {
      if (!this.engaged) {
         return;
      }

      // A task ends only when every counter is done: kills at 0, partner health in bars at or
      // under taskCounters[1] (only for type 1), and both timers at 0. The listener is told once,
      // and then 16 frames pass before control returns.
      if (this.exitTimer == 0 && this.taskCounters[0] <= 0 && (!this.watchCompanion || companion == null || companion.health >> 6 <= this.taskCounters[1]) && this.taskCounters[2] <= 0 && this.taskCounters[3] <= 0) {
         this.exitTimer = 16;
         this.watchCompanion = false;
         if (this.listener != null) {
            this.listener.onComplete();
            this.listener = null;
         }
      }

      // After those 16 frames the player walks again at speed level 1.
      if (this.exitTimer > 0) {
         --this.exitTimer;
         if (this.exitTimer == 0) {
            this.setSpeedLevel((byte)1);
            this.engaged = false;
            this.mode = 0;
         }
      }

   }

   public final void checkRespawn() {
      // Mode 9 ends on the first call, handing control to the player.
      if (this.mode == 9) {
         this.restart();
      }

      // dead is cleared, and the compass restored, once the player stands on row hiddenY.
      if (this.dead && this.tileY == this.hiddenY) {
         this.dead = false;
         Compass.setEnabled(true);
         this.hiddenY = -100;
      }

   }

   public final void onHit(int damage, GameObject source) {
      if (this.health > 0) {
         if (damage > 0) {
            // Difficulty 0 takes one bar (64) off each hit and 2 adds one, but a positive hit
            // always costs at least a bar: 64 on difficulty 0 becomes 0, then 64.
            switch (GameObject.difficulty) {
               case 0:
                  damage -= 64;
                  break;
               case 2:
                  damage += 64;
                  break;
               default:
                  break;
            }

            if (damage < 64) {
               damage = 64;
            }
         }

         // With invincible set, health does not drop but hitCount still counts the hit.
         if (!MenuStrings.invincible) {
            this.health -= damage;
         }

         ++this.hitCount;
         // Death returns before the hit flash and the hit action, so action stays 8 and mode 7
         // waits for actionSprite to finish.
         if (this.health <= 0) {
            ++deathCount;
            this.mode = 7;
            this.finished = true;
            Compass.setEnabled(false);
            this.action = 8;
            return;
         }
      }

      // Reached when the player survives, or already had no health: a 42-frame flash, a compass
      // blink and a fireSheet effect 5 pixels above the feet; the hit pose is skipped during
      // melee.
      this.hitFlashTimer = 42;
      Compass.triggerBlink();
      EffectPool.spawn(fireSheet, 0, x >> 6, (y >> 6) - 5, 0);
      if (this.meleeCooldown == 0 && this.action != 2) {
         this.action = 2;
      }

   }

   /**
    * amount is in bars: heal(3) adds 192, capped at 768, that is 12 bars.
    */
   public final void heal(int amount) {
      this.health += amount << 6;
      if (this.health > 768) {
         this.health = 768;
      }

   }

   /**
    * Restores one ammo type to its full count; type 0 goes back to -1, unlimited.
    */
   public static void refillAmmo(int ammoType) {
      if (ammo != null && ammoType >= 0 && ammoType < ammo.length) {
         ammo[ammoType] = ammoDefault[ammoType];
      }

   }

   /**
    * In the campaign a new weapon joins equipped and queues its panel, takes the first free
    * loadout slot unless already in one, and its ammo type is refilled on every pickup.
    */
   public static void equipWeapon(int weaponId) {
      if (!StageManager.isQuickPlay()) {
         if (!isEquipped(weaponId)) {
            // insert keeping the list sorted by weapon id
            byte[] expanded = new byte[equipped.length + 1];
            boolean inserted = false;

            // Example: equipped 0, 3, 9 plus 6: 0 and 3 are copied, 6 goes in before 9, and 9
            // moves to the end.
            for(int i = 0; i < expanded.length; ++i) {
               if (!inserted) {
                  if (i < equipped.length && weaponId >= equipped[i]) {
                     expanded[i] = equipped[i];
                  } else {
                     expanded[i] = (byte)weaponId;
                     inserted = true;
                  }
               } else {
                  expanded[i] = equipped[i - 1];
               }
            }

            equipped = expanded;
            pendingWeapon = weaponId;
         }

         // With three weapons already in the slots defaultEquip stays as it is.
         for(int i = 0; i < defaultEquip.length; ++i) {
            if (defaultEquip[i] == -1) {
               defaultEquip[i] = (byte)weaponId;
               break;
            }

            if (defaultEquip[i] == weaponId) {
               break;
            }
         }

         refillAmmo(weapons[weaponId][3]);
      } else {
         // Quick play always reopens the panel and only touches quickEquip, so the saved equipment
         // stays as it was.
         pendingWeapon = weaponId;

         for(int i = 0; i < quickEquip.length; ++i) {
            if (quickEquip[i] == -1) {
               quickEquip[i] = (byte)weaponId;
               break;
            }

            if (quickEquip[i] == weaponId) {
               break;
            }
         }

      }
   }

   private static boolean isEquipped(int weaponId) {
      boolean found = false;

      for(int i = 0; i < equipped.length; ++i) {
         if (equipped[i] == weaponId) {
            found = true;
            break;
         }
      }

      return found;
   }

   private boolean isBusy() {
      if (this.action != 5 && this.action != 6 && this.action != 7 && this.action != 9) {
         return false;
      }

      return true;
   }

   /**
    * Images are static and loaded once, a missing one staying null; the HUD sprites and three
    * digit animators belong to this Player.
    */
   private void loadImages() {
      if (images == null) {
         images = new Image[imagePaths.length];

         for(int i = 0; i < imagePaths.length; ++i) {
            try {
               images[i] = Image.createImage(imagePaths[i]);
            } catch (Exception ignored) {
            }
         }
      }

      this.hudSprites = new AnimatedSprite[hudSpritePaths.length];

      for(int i = 0; i < hudSpritePaths.length; ++i) {
         try {
            this.hudSprites[i] = new AnimatedSprite(hudSpritePaths[i]);
         } catch (Exception ignored) {
         }
      }

      if (numberLoader == null) {
         numberLoader = new AnimatedSprite("/number");
      }

      this.digits = new Animator[3];

      for(int i = 0; i < 3; ++i) {
         this.digits[i] = numberLoader.newDefaultAnimator();
      }

   }

   /**
    * Draws the bottom bar: health plus the current weapon and its ammo, or during a switch every
    * owned weapon.
    */
   public final void drawStatusBar(Graphics g) {
      if (StageManager.isHudHidden()) {
         return;
      }

      g.setColor(4276545);
      Draw.fillRect(g, 0, 298, 256, 22);
      g.setColor(14475480);
      Draw.drawLine(g, 0, 298, 256, 298);
      g.setColor(10452993);
      Draw.drawLine(g, 0, 320, 256, 320);
      if (this.switchState == 0) {
         g.setColor(16777215);
         g.fillRect(healthBarX - 44, healthBarY, 49, 5);
         g.setColor(0);
         g.fillRect(healthBarX - 44, healthBarY, 48, 4);
         g.setColor(16711680);

         // One 3-pixel bar per 64 health, placed leftwards 4 pixels apart from healthBarX, so 12
         // bars fill the frame drawn just before.
         for(int i = 0; i < this.health >> 6; ++i) {
            g.fillRect(healthBarX - 4 * i, healthBarY, 3, 4);
         }

         if (weapon >= 0) {
            int weaponKind = weapons[weapon][4];
            int ammoType = weapons[weapon][3];
            // images[5] holds 16 by 10 gun icons, one row per weapon kind; column 16 is the
            // highlighted look.
            Draw.drawRegion(g, images[5], 16, 10 * weaponKind, 16, 10, 0, 8, gunIconY, 20);
            this.drawNumber(ammo[ammoType], true, 20);

            // Ammo of -1 shows a single sign glyph, because the loop stops after it.
            for(int i = 0; i < 3; ++i) {
               this.digits[i].drawWithTransform(g, 28 + 4 * i, digitsY, 0);
               if (this.digits[i].currentAnimation == 31 || this.digits[i].currentAnimation == 30) {
                  break;
               }
            }
         }
      } else {
         for(int i = 0; i < equipped.length; ++i) {
            int weaponKind = weapons[equipped[i]][4];
            int frameX = 0;
            // The current weapon is highlighted, and in state 3 it blinks with the parity of
            // blinkTimer.
            if (weapon == equipped[i] && (this.blinkTimer % 2 != 0 || this.switchState != 3)) {
               frameX = 16;
            }

            Draw.drawRegion(g, images[5], frameX, 10 * weaponKind, 16, 10, 0, 0 + i * 16, gunIconY, 20);
         }

         int ammoType = weapons[weapon][3];
         this.drawNumber(ammo[ammoType], true, 20);

         for(int i = 0; i < 3; ++i) {
            this.digits[i].drawWithTransform(g, digitsX + 4 * i, digitsY, 0);
            if (this.digits[i].currentAnimation == 31 || this.digits[i].currentAnimation == 30) {
               break;
            }
         }
      }

      // The new-weapon panel covers the bar while switch state 5 runs.
      if (this.switchState == 5) {
         drawWeaponPanel(g);
      }

      GameState.drawCenterKey(g);
   }

   /**
    * Opens the switch over the owned weapons at the current one, or at the first if the current
    * one is not owned, and remembers the mode to return to.
    */
   private void enterWeaponSwitch() {
      this.loadoutIndex = -1;
      // loadout shares the equipped array; equipWeapon later puts in a new array, so a loadout
      // taken before a pickup keeps the older list.
      this.loadout = equipped;

      for(int i = 0; i < this.loadout.length; ++i) {
         if (weapon == this.loadout[i]) {
            this.loadoutIndex = i;
            break;
         }
      }

      if (this.loadoutIndex < 0) {
         this.loadoutIndex = 0;
         if (this.loadout[this.loadoutIndex] >= 0) {
            this.selectWeapon(this.loadout[this.loadoutIndex]);
         }
      }

      this.savedMode = this.mode;
      this.mode = 4;
      this.switchState = 1;
   }

   /**
    * 137 shows as 1, 3, 7; highlighted adds offset (20) to each frame index. A negative value
    * shows one sign glyph (30 or 31), and drawStatusBar stops drawing at that glyph. 1000 or more
    * gives a hundreds index above 9.
    */
   private void drawNumber(int value, boolean highlighted, int offset) {
      if (value < 0) {
         this.digits[0].setAnimation(highlighted ? 31 : 30);
         this.digits[0].looping = false;
      } else {
         int hundreds = value / 100;
         int tens = value % 100 / 10;
         int ones = value % 10 / 1;
         this.digits[0].setAnimation(hundreds + (highlighted ? offset : 0));
         this.digits[1].setAnimation(tens + (highlighted ? offset : 0));
         this.digits[2].setAnimation(ones + (highlighted ? offset : 0));
         this.digits[0].looping = false;
         this.digits[1].looping = false;
         this.digits[2].looping = false;
      }
   }

   public final boolean isSwitching() {
      if (this.switchState > 0) {
         return true;
      }

      return false;
   }

   public final int getFocusX() {
      return x >> 6;
   }

   /**
    * The camera follows a point 20 pixels above the feet.
    */
   public final int getFocusY() {
      return (y >> 6) - 20;
   }

   /**
    * Mode 6 keeps turning and the weapon key but stops all movement.
    */
   public final void stopWalking() {
      this.mode = 6;
      this.setSpeedLevel((byte)0);
   }

   /**
    * A failed smoke prompt (Trap kind 4) leaves the player dizzy for 160 steps: left and right
    * turn the other way and the dizzy effect is drawn (handleInput, drawSprites).
    */
   public final void makeDizzy() {
      this.dizzyTimer = 160;
   }

   /**
    * A passed prompt (Trap) makes the walking player step aside: turnTo heads 90 degrees off the
    * path until spin, taken down by speed each frame, runs out. Other modes ignore it.
    */
   public final void stepAside(int spin) {
      if (this.mode == 0) {
         this.turnDelay = spin;
      }
   }

   public final boolean isMovingToTarget() {
      if (this.mode == 2) {
         return true;
      }

      return false;
   }

   /**
    * After the base state is read, a player placed on a map tile faces that tile, and the camera
    * follows a fixed point 20 pixels above it until restart; without a tile the camera goes to the
    * origin.
    */
   public final void load(DataInputStream in) throws IOException {
      super.load(in);
      if (this.tileId >= 0) {
         Camera tile;
         if ((tile = MapData.getTile(this.tileId, 0)) != null) {
            this.facing = this.angleTo(tile.x << 6, tile.y << 6, 0);
            this.facingDir = GameObject.directionOf(360 - this.facing);
            // Turns facingDir back into a heading with the arc centred on it: facingDir 2 gives (6
            // - 2 + 8) % 8 * 45 = 180, less half of spread 40, so 160.
            this.heading = (6 - this.facingDir + 8) % 8 * 45 - (spread >> 1);
            Compass.setAngle(this.heading, weapons[weapon][0]);
            final int focusX = tile.x;
            final int focusY = tile.y - 20;
            StageManager.setFollowTarget(new TileBounds() {
               private final int x;
               private final int y;

               {
                  this.x = focusX;
                  this.y = focusY;
               }

               public final int getFocusX() {
                  return this.x;
               }

               public final int getFocusY() {
                  return this.y;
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

   /**
    * Sets only aimDir; drawSprites overwrites it from heading in every mode except 4 and 7.
    */
   public final void faceTowards(GameObject other) {
      if (other == null) {
         return;
      }

      int dx = other.x - this.x;
      int dy = other.y - this.y;
      this.aimDir = GameObject.directionOf(360 - FixedMath.toDegrees(dy, dx));
   }

   /**
    * Turning runs 15 degrees a frame, 10 while the hit flash lasts; the fire key turns the player
    * round by 180.
    */
   private void handleInput() {
      if (this.hitFlashTimer > 0) {
         --this.hitFlashTimer;
         this.turnSpeed = 10;
      } else {
         this.turnSpeed = 15;
      }

      if (!this.dead) {
         // While dizzyTimer is positive, left and right turn the other way; it counts down once per
         // call.
         if (this.dizzyTimer > 0) {
            --this.dizzyTimer;
         }

         if (Input.isHeld(Input.leftKey)) {
            this.heading += this.dizzyTimer > 0 ? -this.turnSpeed : this.turnSpeed;
         }

         if (Input.isHeld(Input.rightKey)) {
            this.heading -= this.dizzyTimer > 0 ? -this.turnSpeed : this.turnSpeed;
         }

         if (Input.isPressed(Input.fireKey)) {
            this.heading += 180;
         }

         // Adding 360 before the modulo keeps the result in 0 to 359 after a turn below 0.
         this.heading = (this.heading + 360) % 360;
      }

      // Key 1024 opens the weapon switch, even while dead.
      if (Input.isPressed(1024)) {
         this.enterWeaponSwitch();
      }

   }

   private void handleSpeedKeys() {
      // Up raises the level to at most 2.
      if (Input.isPressed(Input.upKey) && this.speedLevel < stateSpeed.length - 1) {
         ++this.speedLevel;
         this.setSpeedLevel(this.speedLevel);
      }

      // Keys cannot bring speed below level 1. Level 0, with speed 0, is only set by code such as
      // setSpeedLevel(0).
      if (Input.isPressed(Input.downKey) && this.speedLevel > 1) {
         --this.speedLevel;
         this.setSpeedLevel(this.speedLevel);
      }

   }

   /**
    * The slot search of enterWeaponSwitch without opening the switch.
    */
   public final void syncLoadout() {
      this.loadoutIndex = -1;
      this.loadout = equipped;

      for(int i = 0; i < this.loadout.length; ++i) {
         if (weapon == this.loadout[i]) {
            this.loadoutIndex = i;
            break;
         }
      }

      if (this.loadoutIndex < 0) {
         this.loadoutIndex = 0;
         if (this.loadout[this.loadoutIndex] >= 0) {
            this.selectWeapon(this.loadout[this.loadoutIndex]);
         }
      }

   }

   /**
    * Marks the result as shown, which isResultShown reports, and mutes audio.
    */
   public final void showResult() {
      this.msgState = 6;
      audio.setMuted(true);
   }

   public final void drawResult(Graphics g) {
      if (this.msgTimer > 0) {
         --this.msgTimer;
      }

      // finished, set by onHit on death, picks resultTexts[1], otherwise resultTexts[2]; states 0
      // and 1 draw nothing.
      if (this.msgState != 0 && this.msgState != 1) {
         drawBanner(g, this.finished ? (byte)1 : (byte)2, 128, 24, 17);
      }

   }

   public final boolean isResultShown() {
      if (this.msgState == 6) {
         return true;
      }

      return false;
   }

   private static void drawBanner(Graphics g, byte textIndex, int x, int y, int anchor) {
      Draw.drawText(g, resultTexts[textIndex], x, y, anchor, 16711680, GameState.fonts[1]);
   }

   /**
    * Prepares the new-weapon panel: the position table, two images loaded once with failures
    * ignored, and the digit buffer.
    */
   public static void loadGunInfo() {
      layout = new int[gunImagePaths.length][2];

      try {
         if (bulletIcon == null) {
            bulletIcon = Image.createImage("/bullet_icon.png");
         }

         if (gunInfoFont == null) {
            gunInfoFont = Image.createImage("/gun_info_font.png");
         }
      } catch (Exception ignored) {
      }

      initLoader();
   }

   private static void initLoader() {
      if (numberLoader == null) {
         numberLoader = new AnimatedSprite("/number");
      }

      ammoDigits = new int[4];
   }

   /**
    * Three centred lines in the panel: the name, then power and column 0 as Range, then fire delay
    * and full ammo, Unlimit when negative. A weapon with no gunSlotMap entry shows nothing.
    */
   private static void drawGunInfo(Graphics g) {
      if (selected >= 0 && gunSlotMap[selected] >= 0) {
         g.setColor(16762368);
         Draw.drawString(g, gunNames[gunSlotMap[selected]], layout[1][0] + Draw.unscale(panelRects[3][2] >> 1), layout[1][1] - 7 + 0, 17, GameState.fonts[1]);
         String line = (new StringBuffer()).append("Power:").append(weapons[selected][2]).append("  Range:").append(weapons[selected][0]).toString();
         Draw.drawString(g, line, layout[1][0] + Draw.unscale(panelRects[3][2] >> 1), layout[1][1] - 7 + 0 + UiConstants.largeSize, 17, GameState.fonts[1]);
         int maxAmmo = ammoDefault[weapons[selected][3]];
         line = (new StringBuffer()).append("Fire Rate:").append(weapons[selected][1]).append("  Ammo:").append(maxAmmo < 0 ? "Unlimit" : (new StringBuffer()).append(maxAmmo).toString()).toString();
         Draw.drawString(g, line, layout[1][0] + Draw.unscale(panelRects[3][2] >> 1), layout[1][1] - 7 + 0 + UiConstants.largeSize * 2, 17, GameState.fonts[1]);
      }
   }

   /**
    * Record 2 holds a count byte, that many equipped ids, then the three defaultEquip slots, the
    * order saveEquipment writes. Without a record the player owns only weapon 0, in slot 0; a read
    * error keeps what was read so far.
    */
   public static void loadEquipment() {
      ByteArrayInputStream stream;
      if ((stream = RecordStore2.openStream((byte)2)) != null) {
         DataInputStream in = new DataInputStream(stream);

         try {
            byte count;
            equipped = new byte[count = in.readByte()];

            for(int i = 0; i < count; ++i) {
               equipped[i] = in.readByte();
            }

            for(int i = 0; i < defaultEquip.length; ++i) {
               defaultEquip[i] = in.readByte();
            }

         } catch (Exception ignored) {
         }
      } else {
         equipped = new byte[1];
         equipped[0] = 0;
         defaultEquip[0] = 0;
         defaultEquip[1] = -1;
         defaultEquip[2] = -1;
      }
   }

   public static void saveEquipment() {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(stream);

      try {
         out.writeByte(equipped.length);

         int i;
         for(i = 0; i < equipped.length; ++i) {
            out.writeByte(equipped[i]);
         }

         for(i = 0; i < defaultEquip.length; ++i) {
            out.writeByte(defaultEquip[i]);
         }

         RecordStore2.writeStream((byte)2, stream);
      } catch (Exception ignored) {
      }

   }

   public static void loadStats(DataInputStream in) {
      try {
         GameObject.difficulty = in.readByte();
         totalKills = in.readInt();
         deathCount = in.readShort();

         for(int i = 0; i < ammoSaved.length; ++i) {
            ammoSaved[i] = in.readShort();
         }

      } catch (Exception e) {
         totalKills = 0;
         deathCount = 0;
         ammoSaved = new int[]{-1, 200, 30, 100, 20};
      }
   }

   /**
    * Writes difficulty as a byte, kills as an int, deaths as a short, then one short per ammoSaved
    * entry, the order loadStats reads.
    */
   public static void saveStats(DataOutputStream out) {
      try {
         out.writeByte(GameObject.difficulty);
         out.writeInt(totalKills);
         out.writeShort(deathCount);

         for(int i = 0; i < ammoSaved.length; ++i) {
            out.writeShort(ammoSaved[i]);
         }

      } catch (Exception ignored) {
      }
   }

   public static void resetStats() {
      totalKills = 0;
      deathCount = 0;
   }

   /**
    * Round screen: the record's difficulty and score beside the labels promptIds.
    */
   public static void drawRecordInfo(Graphics g) {
      drawInfo(g, promptIds, promptY);
   }

   /**
    * Stage select: the same figures beside the labels hintIds. No record is kept per stage, so
    * every cell shows the record's own.
    */
   public static void drawSelectInfo(Graphics g, int cell) {
      drawInfo(g, hintIds, hintY);
   }

   /**
    * Stage confirm: the figures of drawSelectInfo in the layout of drawRecordInfo.
    */
   public static void drawConfirmInfo(Graphics g, int cell) {
      drawInfo(g, promptIds, promptY);
   }

   /**
    * Labels at x 88, one row each; beside the first the difficulty (word 15 + difficulty), beside
    * the second deathCount, both centred on x 168.
    */
   private static void drawInfo(Graphics g, byte[] labels, int[] rows) {
      for(int i = 0; i < labels.length; ++i) {
         GameState.drawLabel(g, labels[i], 88, rows[i]);
      }

      GameState.drawLabel(g, 15 + GameObject.difficulty, 168, rows[0]);
      Draw.drawText(g, String.valueOf(deathCount), 168, rows[1] - UiConstants.defaultSize, Graphics.TOP | Graphics.HCENTER, 0xfffe8b, GameState.fonts[0]);
   }

   public static void showAllClear() {
      menuState = 5;
   }

   /**
    * State 5 waits for the fire key or either of the other two key bits; the next call, in state
    * 4, reports game clear and returns true.
    */
   public static boolean updateAllClear() {
      if (menuTimer > 0) {
         --menuTimer;
      }

      switch (menuState) {
         case 4:
            StageManager.onGameClear();
            return true;
         case 5:
            if (Input.isPressed(Input.fireKey | 0x20000 | 0x40000)) {
               menuState = 4;
            }
            break;
         default:
            break;
      }

      return false;
   }

   /**
    * Shows resultTexts[0] in any state from 1 up.
    */
   public static void drawAllClear(Graphics g) {
      if (menuState >= 1) {
         drawBanner(g, (byte)0, 128, 48, 17);
      }

   }

   /**
    * Places the panel just off the right edge, centred vertically: (320 - height) >> 1, since the
    * shift binds looser than the minus.
    */
   private static void openWeaponPanel(int weaponId) {
      layout[1][0] = 256;
      layout[1][1] = 320 - Draw.unscale(panelRects[3][3]) >> 1;

      for(int i = 0; i < ammoDigits.length; ++i) {
         ammoDigits[i] = 0;
      }

      selected = weaponId;
      panelState = 0;
   }

   /**
    * Slides the panel to centre, holds it 30 frames, saves equipment, slides it off to -256 and
    * unpauses the animators, returning true once closed and on every later call.
    */
   public static boolean updateWeaponPanel() {
      switch (panelState) {
         case 0:
            // (256 - width) >> 1 centres the panel across the width.
            int centerX = 256 - Draw.unscale(panelRects[3][2]) >> 1;
            layout[1][0] = Draw.approach(layout[1][0], centerX, 2, 3);
            if (layout[1][0] == centerX) {
               menuTimer = 30;
               panelState = 1;
            }
            break;
         case 1:
            if (menuTimer > 0) {
               --menuTimer;
            }

            if (menuTimer == 0) {
               panelState = 2;
               saveEquipment();
            }
            break;
         case 2:
            layout[1][0] = Draw.approach(layout[1][0], -256, 2, 3);
            if (layout[1][0] == -256) {
               Animator.setPaused(false);
               panelState = 3;
               return true;
            }
            break;
         case 3:
            return true;
         default:
            break;
      }

      return false;
   }

   /**
    * The box is drawn in every state but 3; its text shows only while holding or sliding out.
    */
   public static void drawWeaponPanel(Graphics g) {
      if (panelState != 3) {
         g.setColor(0);
         g.fillRect(Draw.scale(layout[1][0]), Draw.scale(layout[1][1]), panelRects[3][2], panelRects[3][3]);
         g.setColor(16777215);
         g.drawRect(Draw.scale(layout[1][0]), Draw.scale(layout[1][1]), panelRects[3][2], panelRects[3][3]);
         switch (panelState) {
            case 1:
               drawGunInfo(g);
               break;
            case 2:
               drawGunInfo(g);
         }

      }
   }

   /**
    * Opens the panel at once instead of through update, clearing pendingWeapon so update does not
    * open it again. True only when equipWeapon queued a panel: any weapon in quick play, a new one
    * in the campaign.
    */
   private static boolean tryOpen(int weaponId) {
      equipWeapon(weaponId);
      if (pendingWeapon >= 0) {
         openWeaponPanel(pendingWeapon);
         pendingWeapon = -1;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Weapon 15 is offered only when level is not 0 and deathCount is still 0.
    */
   public static boolean offerBonusWeapon() {
      if (GameObject.difficulty != 0 && deathCount == 0) {
         return tryOpen(15);
      } else {
         return false;
      }
   }

   /**
    * Drops the static animators and images so the next Player and loadImages build them again.
    */
   public static void releaseResources() {
      gunSprite = null;
      bodySprite = null;
      shadowSprite = null;
      actionSprite = null;
      dizzySprite = null;
      if (images != null) {
         for(int i = 0; i < images.length; ++i) {
            images[i] = null;
         }

         images = null;
      }
   }

   static {
      // Shot frames for weapon kinds 0 to 5.
      burstSizes = new byte[]{3, 2, 9, 2, 3, 4};
      // range, fire delay, power, ammo type, weapon kind
      int[][] weaponTable = new int[16][];
      // Example: weapon 0 spans a 40-degree arc, waits 192 (three frames of 64), hits for 64 and
      // uses ammo type 0, which starts at -1, unlimited.
      weaponTable[0] = new int[]{40, 192, 64, 0, 0};
      weaponTable[1] = new int[]{40, 256, 128, 0, 0};
      weaponTable[2] = new int[]{50, 192, 96, 0, 0};
      weaponTable[3] = new int[]{30, 112, 64, 1, 1};
      weaponTable[4] = new int[]{30, 112, 80, 1, 1};
      weaponTable[5] = new int[]{40, 112, 80, 0, 1};
      weaponTable[6] = new int[]{60, 576, 128, 2, 2};
      weaponTable[7] = new int[]{60, 448, 128, 2, 2};
      weaponTable[8] = new int[]{80, 640, 192, 0, 2};
      weaponTable[9] = new int[]{40, 128, 112, 3, 3};
      weaponTable[10] = new int[]{30, 128, 128, 3, 3};
      weaponTable[11] = new int[]{30, 112, 128, 0, 3};
      weaponTable[12] = new int[]{20, 640, 256, 4, 4};
      weaponTable[13] = new int[]{30, 512, 256, 4, 4};
      weaponTable[14] = new int[]{30, 384, 256, 0, 4};
      weaponTable[15] = new int[]{60, 112, 128, 0, 5};
      weapons = weaponTable;
      weapon = -1;
      // Indexed by ammo type; type 0 is -1, unlimited.
      ammoSaved = new int[]{-1, 200, 30, 100, 20};
      ammoBackup = new int[]{-1, 200, 30, 100, 20};
      unlimitedAmmo = false;
      godMode = false;
      ammoDefault = new int[]{-1, 200, 30, 100, 20};
      gunSprite = null;
      bodySprite = null;
      shadowSprite = null;
      actionSprite = null;
      dizzySprite = null;
      // Indexed by action - 2 in drawSprites.
      byte[] frames = new byte[8];
      frames[1] = 5;
      frames[2] = 10;
      frames[3] = 10;
      frames[4] = 15;
      frames[5] = 15;
      frames[6] = 20;
      frames[7] = 15;
      actionFrames = frames;
      // attackFrames[kind][action]: the idle frame, then the firing frame.
      attackFrames = new byte[][]{{21, 26}, {21, 31}, {36, 46}, {36, 41}, {36, 51}, {36, 56}};
      moveFrames = new byte[]{61, 66, 71};
      // Speeds for levels 0, 1 and 2: 0, 128 and 200.
      int[] speeds = new int[3];
      speeds[1] = 128;
      speeds[2] = 200;
      stateSpeed = speeds;
      // Squared distance limits, nearest first, each with its targeting bonus.
      rangeTable = new int[][]{{900, 8}, {3600, 5}, {8100, 3}, {14400, 2}, {25600, 1}};
      levelIds = new byte[]{1, 2, 3, 4, 5, 6};
      rangeBands = new int[][]{{900, 30}, {3600, 15}};
      pendingWeapon = -1;
      imagePaths = new String[]{"/player_bar.png", "/face_hit.png", "/blood.png", "/power.png", "/wapon_bar.png", "/gun.png", "/stamp.png", "/pause_patch.png"};
      hudSpritePaths = new String[]{"/bullet", "/power_bianhua"};
      int[] fadeSteps = new int[]{24, 20, 16, 12, 8};
      int[] columnOffsets = new int[3];
      columnOffsets[1] = 41;
      columnOffsets[2] = 82;
      int[] slotOffsets = new int[3];
      slotOffsets[1] = 5;
      slotOffsets[2] = 10;
      offsets = slotOffsets;
      // Status bar positions in screen pixels, measured from the scaled 256 by 320 layout.
      gunIconY = Draw.scale(320) - 11;
      healthBarY = Draw.scale(320) - 8;
      healthBarX = Draw.scale(256) - 29;
      digitsY = Draw.scale(320) - 9;
      digitsX = Draw.scale(256) - 28;
      ++gunIconY;
      totalKills = 0;
      deathCount = 0;
      int[] rowY = new int[]{108, 108 + UiConstants.titleSize, 108 + UiConstants.titleSize * 2, 228};
      int[] rowHeights = new int[]{24, 26, 22};
      int[][] resultRects = new int[][]{{0, 0, 150, 76}, {150, 0, 108, 76}, {258, 0, 108, 76}};
      resultTexts = new String[]{"ALL CLEAR", "FAILED", "CLEAR"};
      gunImagePaths = new String[]{"/gun_list.png", "/gun_info.png", "/equip_BG.png", "/bullet_info.png", "/left_key.png", "/right_key.png"};
      String[] selectionPaths = new String[1];
      selectionPaths[0] = "/equip_sel.png";
      int[][] panelStart = new int[][]{{0, 30}, {0, 180}, {160, 30}, {0, 246}, {0, 289}, {223, 289}};
      int[][] panelEnd = new int[][]{{0, -150}, {0, 320}, {336, 30}, {-256, 246}, {-33, 320}, {256, 320}};
      int[][] equipRects = new int[][]{{0, 0, 64, 53}, {0, 53, 64, 21}, {24, 74, 8, 9}, {32, 74, 8, 9}, {40, 74, 8, 9}, {0, 74, 8, 9}, {8, 74, 8, 9}, {16, 74, 8, 9}};
      int[][] slotPositions = new int[][]{{72, 31}, {72, 48}, {155, 31}, {155, 48}};
      selected = 0;
      equipped = new byte[1];
      byte[] weaponOrder = new byte[16];
      weaponOrder[1] = 1;
      weaponOrder[2] = 2;
      weaponOrder[3] = 3;
      weaponOrder[4] = 4;
      weaponOrder[5] = 5;
      weaponOrder[6] = 6;
      weaponOrder[7] = 7;
      weaponOrder[8] = 8;
      weaponOrder[9] = 9;
      weaponOrder[10] = 10;
      weaponOrder[11] = 11;
      weaponOrder[12] = 12;
      weaponOrder[13] = 13;
      weaponOrder[14] = 14;
      weaponOrder[15] = 15;
      byte[] equipSlots = new byte[3];
      equipSlots[1] = -1;
      equipSlots[2] = -1;
      defaultEquip = equipSlots;
      equipSlots = new byte[3];
      equipSlots[1] = -1;
      equipSlots[2] = -1;
      quickEquip = equipSlots;
      gunNames = new String[]{"M92", "G18", "R870", "M4A1", "M79", "Special beam gun", "Golden PP2000", "Golden SPAS12", "Golden QBZ95", "Golden MK1", "Minigun M134"};
      int[][] rects = new int[4][];
      // Rows are shifted down by (scaled 320 - 128) >> 1; rect 3 is the new-weapon panel, three
      // large lines tall.
      rects[0] = new int[]{3, 12 + (Draw.scale(320) - 128 >> 1), 73, 20};
      rects[1] = new int[]{79, 7 + (Draw.scale(320) - 128 >> 1), 48, 60};
      rects[2] = new int[]{3, 37 + (Draw.scale(320) - 128 >> 1), 73, 29};
      rects[3] = new int[]{0, 72 + (Draw.scale(320) - 128 >> 1), Draw.scale(256) - 1, Draw.scale(3 * UiConstants.largeSize) + 1};
      panelRects = rects;
      // slotMap[0] stays 0, so weapon 0 is named gunNames[0].
      byte[] slotMap = new byte[16];
      slotMap[1] = -1;
      slotMap[2] = 5;
      slotMap[3] = 1;
      slotMap[4] = -1;
      slotMap[5] = 6;
      slotMap[6] = 2;
      slotMap[7] = -1;
      slotMap[8] = 7;
      slotMap[9] = 3;
      slotMap[10] = -1;
      slotMap[11] = 8;
      slotMap[12] = 4;
      slotMap[13] = -1;
      slotMap[14] = 9;
      slotMap[15] = 10;
      gunSlotMap = slotMap;
      stageCount = StageManager.stageDataPaths.length;
      scratch = new int[5];
      int[] menuY = new int[]{156, 156 + UiConstants.titleSize + 0, 156 + UiConstants.titleSize + UiConstants.titleSize + UiConstants.titleSize + 0};
      int[] menuWidths = new int[]{51, 27, 28};
      short[] menuX = new short[]{38, 128, 218};
      byte[] menuIds = new byte[]{33, 32, 31};
      hudX = 132;
      // keep the menu column inside the 300 pixel area
      hudOffset = 300 - (hudX + UiConstants.titleSize * 4 + (UiConstants.titleSize >> 1));
      // Only a negative offset is applied, so the column can move left but never right.
      if (hudX == 132) {
         if (hudOffset > 0) {
            hudOffset = 0;
         }

         hudX += hudOffset;
      }

      // The new-weapon panel starts closed.
      panelState = 3;
      promptIds = new byte[]{51, 22};
      promptY = new int[]{252, 252 + UiConstants.titleSize + 0};
      hintIds = new byte[]{51, 27};
      hintY = new int[]{180, 180 + UiConstants.titleSize};
   }
}
