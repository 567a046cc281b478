/*
 * A game object that springs when it first overlaps the stage and starts a quick-time prompt with
 * itself as listener. The prompt's success or failure callbacks then apply the effect chosen by
 * kind. kind also picks the sprite sheet, loaded lazily into static fields shared by all traps,
 * and decides when the trap draws and ends.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Trap
  extends GameObject implements QteListener
{
  public boolean sprung;
  private byte kind;
  private boolean hasFallen;
  private static AnimatedSprite samSheet;
  private static AnimatedSprite boffinSheet;

  public Trap(byte kind, int x, int y) {
    super(x, y);

    this.kind = kind;
    loadAnimation();
    sprung = false;
  }

  private void loadAnimation() {
    switch (kind) {
      case 0:
        if (explosionSheet == null)
        {
          explosionSheet = new AnimatedSprite("/a/boss_03_other");
        }
        animator = explosionSheet.newAnimator(2, false, 0);
        return;

      case 1:
        if (samSheet == null)
        {
          samSheet = new AnimatedSprite("/a/qte_sam");
        }
        animator = samSheet.newAnimator(0, false, 0);

        return;

      case 2:
        if (boffinSheet == null)
        {
          boffinSheet = new AnimatedSprite("/a/qte_boffin");
        }
        animator = boffinSheet.newAnimator(0, false, 0);

        return;

      case 3:
        // Uses the inherited pickupSheet without creating it, so that sheet must already be
        // loaded.
        animator = pickupSheet.newAnimator(16, false, 0);
        return;

      case 4:
        if (coinSheet == null)
        {
          coinSheet = new AnimatedSprite("/a/boss_04_smoke");
        }
        animator = coinSheet.newAnimator(0, false, 0);
        return;
    }
  }

  public final void update() {
    // It springs on first overlap with the stage and then finishes when its animation ends.
    if (sprung) {
      // A sprung kind 3 calls onHit with 0 on every update until a successful prompt sets
      // hasFallen.
      if (kind == 3 && !hasFallen) {
        stage.onHit(0, this);
      }

      if (animator.finished) {
        finished = true;
      }
    } else if (overlaps(stage)) {

      sprung = true;
      QuickTimeEvent.start(this);
    }
  }

  /**
   * Clears only the two sheets declared here; the next trap of kind 1 or 2 reloads its sheet.
   */
  public static void clearSheets() {
    samSheet = null;
    boffinSheet = null;
  }

  public final void draw(Graphics g) {
    switch (kind) {
      case 0:
      case 3:
      case 4:
        // Kinds 0, 3 and 4 draw only when sprung and the prompt is not running. Otherwise they fall
        // through to draw like 1 and 2.
        if (!sprung || QuickTimeEvent.isActive()) {
          return;
        }

      case 1:
      case 2:
        drawSpriteAt(g, animator);
        return;
    }
  }

  public final void onQteFailure() {
    switch (kind) {
      case 1:
      case 2:
        // Failure hits for 128 with kinds 1 and 2 and for 192 with kinds 0 and 3, and makes the
        // stage dizzy with kind 4.
        stage.onHit(128, this);
        break;

      case 0:
      case 3:
        stage.onHit(192, this);
        break;

      case 4:
        stage.makeDizzy();
        break;
    }

    refreshAnim();
  }

  public final void onQteSuccess() {
    // Success always moves the stage aside by 1920; kind 3 also stops its repeated hits and
    // disables Satellite.
    stage.stepAside(1920);

    if (kind == 3) {
      hasFallen = true;
      Satellite.enabled = false;
    }

    refreshAnim();
  }

  private void refreshAnim() {
    // Only kinds 1 and 2 switch to animation 1; other kinds keep their current animation.
    switch (kind) {
      case 0:
        return;

      case 1:
      case 2:
        animator.setAnimation(1);
        return;
    }

  }


  /**
   * Kind 3 stays alive until it has sprung and its animation is done.
   */
  public final boolean isGone() {
    if (kind == 3) {
      if (sprung && animator.finished) {
        return true;
      }
      return false;
    }

    return super.isGone();
  }
}
