package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TrapSprite extends GameObject {
   private int code;

   private GameObject target;

   public TrapSprite(int x, int y, int c, GameObject t) {
      super(x, y);
      setSize(96, 64);
      active = false;
      hidden = true;
      code = c;
      target = t;
   }

   public final void draw(Graphics g) {}

   public final void update() {}

   public final void onContact(GameObject o) {
      // the player does not set off a trap whose target is the player
      if (stage != null && o == stage && target == stage)
         return;
      if (overlaps(o))
         o.onBlast(code, target);
   }
}
