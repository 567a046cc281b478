/*
 * An invisible 96 by 64 object with no drawing or update of its own that passes its damage to
 * whatever overlaps it on entry.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TrapSprite extends GameObject {
   private int damage;

   private GameObject source;

   public TrapSprite(int x, int y, int damage, GameObject source) {
      super(x, y);
      setSize(96, 64);
      active = false;
      hidden = true;
      this.damage = damage;
      this.source = source;
   }

   public final void draw(Graphics g) {}

   public final void update() {}

   public final void onEnter(GameObject other) {
      // the player does not set off a trap whose source is the player
      if (stage != null && other == stage && source == stage)
         return;
      // Overlapping objects get onBlast with the stored damage and source.
      if (overlaps(other))
         other.onBlast(damage, source);
   }
}
