/*
 * Base class for sprites that follow a target object. `update()` handles the dead case and falls
 * back from a finished target to the stage. It then calls the subclass's `think()` and finally
 * despawns the entity once it has been on screen and later drifts far off it. `onHit` and
 * `onBlast` route damage to the abstract `applyDamageAmount`, and report a kill to the stage only
 * on the hit that drops health to zero. The first constructor call lazily creates the animator in
 * the static `GameObject.shadowFrame`, which is shared by all entities.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Entity extends Sprite {
   public GameObject target;
   public SpawnInfo spawnInfo;
   public boolean wasOnScreen;

   public abstract void think();

   public abstract void paintEntity(Graphics g);

   public void onEvent(SpawnInfo trigger) {
   }

   /**
    * Marks the entity active with no tile (`tileId` -1) and not yet seen on screen. The shadow
    * animator is built only when no earlier entity created it.
    */
   public Entity(GameObject target, int worldX, int worldY, byte flags) {
      super(worldX, worldY);
      this.target = target;
      this.tileId = -1;
      this.active = true;
      this.wasOnScreen = false;
      if (GameObject.shadowFrame == null) {
         GameObject.shadowFrame = GameObject.shadowSheet.newAnimator(0, false, 0);
      }

   }

   public final void update() {
      // A dead entity does nothing else here; with removeWhenIdle set it is marked inactive while
      // isOffTop() is false.
      if (this.health <= 0) {
         if (this.removeWhenIdle && !this.isOffTop()) {
            this.finished = true;
         }

      } else {
         // A finished target is replaced by the stage; if the stage itself is finished, the target
         // is cleared and the `onRelease` hook runs. This happens before `think()`, so `think()`
         // always sees the updated target.
         if (this.target != null && this.target != GameObject.stage && this.target.finished) {
            this.target = GameObject.stage;
         } else if (this.target != null && this.target == GameObject.stage && GameObject.stage.finished) {
            this.target = null;
            this.onRelease();
         }

         this.think();
         // The companion, and every entity while `FeatureFlags.isEnabled()` is true, skip the
         // screen-based despawn check below.
         if (this == GameObject.companion || FeatureFlags.isEnabled()) {
            return;
         }

         // Only an entity that has been on screen can be despawned by leaving the screen area.
         if (!this.wasOnScreen) {
            if (this.isOnScreen()) {
               this.wasOnScreen = true;
            }
         } else if (this.isFarOffscreen()) {
            this.finished = true;
         }

      }
   }

   public final void draw(Graphics g) {
      this.paintEntity(g);
   }

   /**
    * Copies the target's position into `targetX`/`targetY`; with no target the old values are
    * kept.
    */
   public final void syncPosition() {
      if (this.target != null) {
         this.targetX = this.target.x;
         this.targetY = this.target.y;
      }

   }

   /**
    * True only when the entity targets the stage, the stage has a nonzero fire or melee cooldown,
    * and the entity's `angle` lies within 80 degrees of the stage heading.
    */
   public final boolean isTargetedByPlayer() {
      if (this.target != GameObject.stage) {
         return false;
      } else if (GameObject.stage.fireCooldown != 0 || GameObject.stage.meleeCooldown != 0) {
         int angleDiff;
         // Differences over 180 wrap the short way round. For example, angle 350 against heading
         // 10 gives 340, then 20, which is under 80, so the result is true.
         if ((angleDiff = Math.abs(this.angle - GameObject.stage.heading)) > 180) {
            angleDiff = 360 - angleDiff;
         }

         return angleDiff >= 0 && angleDiff < 80;
      } else {
         return false;
      }
   }

   public final void refreshTarget() {
      this.setTarget(this.target);
   }

   public final void onHit(int amount, GameObject source) {
      if (this.health <= 0) {
         return;
      }
      this.applyDamageAmount(amount);

      // The early return above means onEnemyKilled fires once, on the step that takes health to 0
      // or below; health is clamped so it never stays negative.
      if (this.health <= 0) {
         this.health = 0;
         GameObject.stage.onEnemyKilled(this);
      }

   }

   /**
    * Same kill handling as `onHit`, but damage goes through `applyDamageFromUnit`, so a subclass
    * can take the source into account. The default ignores the source.
    */
   public final void onBlast(int amount, GameObject source) {
      if (this.health <= 0) {
         return;
      }
      this.applyDamageFromUnit(source, amount);

      if (this.health <= 0) {
         this.health = 0;
         GameObject.stage.onEnemyKilled(this);
      }

   }

   public void applyDamageFromUnit(GameObject source, int amount) {
      this.applyDamageAmount(amount);
   }

   public abstract void applyDamageAmount(int amount);

   public void onRelease() {
   }
}
