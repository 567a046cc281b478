/*
 * Draws two green needles from a shared center: one at `angle` and one at `angle + sweepOffset`,
 * each running from radius 30 to radius 200 and outlined in black. All state is static, so there
 * is a single compass. `tickCenter` places the center at half the given width and height.
 * `triggerBlink` and `tickBlink` make `paint` skip drawing on odd timer values, which makes the
 * needles flicker.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Compass {
   private static int angle;
   private static int sweepOffset;
   private static boolean enabled = true;
   private static int centerX;
   private static int centerY;
   private static int phase = 0;
   private static int blinkTimer = 0;
   /**
    * The four diagonal one-pixel shifts used to draw the black outline under the green line.
    */
   private static final byte[][] needleOffsets = new byte[][]{{1, 1}, {1, -1}, {-1, 1}, {-1, -1}};

   public static boolean tickCenter(int from, int width, int height) {
      switch (phase) {
         case 0:
            centerX = Draw.scale(width >> 1);
            centerY = Draw.scale(height >> 1);
            phase = 0;
            return true;
         default:
            ++phase;
            return false;
      }
   }

   public static void tickBlink() {
      if (blinkTimer > 0) {
         --blinkTimer;
      }

   }

   public static void paint(Graphics g) {
      paintCompass(g);
   }

   public static void setAngle(int deg, int arc) {
      // `%` keeps a non-negative angle below 360; a negative angle stays negative.
      angle = deg % 360;
      sweepOffset = arc;
   }

   public static void setEnabled(boolean on) {
      enabled = on;
   }

   public static void triggerBlink() {
      blinkTimer = 5;
   }

   private static void paintCompass(Graphics g) {
      // With the timer at 5, the needles are hidden at 5, 3 and 1 and drawn at 4, 2 and 0, so they
      // flicker for five `tickBlink` calls.
      if (enabled && blinkTimer % 2 == 0) {
         // Each endpoint is the center plus radius times `Draw.cos`/`Draw.sin` divided by 100. The
         // y term is subtracted because screen y grows downward.
         drawNeedle(g, centerX + 30 * Draw.cos(angle) / 100, centerY - 30 * Draw.sin(angle) / 100, centerX + 200 * Draw.cos(angle) / 100, centerY - 200 * Draw.sin(angle) / 100);
         drawNeedle(g, centerX + 30 * Draw.cos((angle + sweepOffset) % 360) / 100, centerY - 30 * Draw.sin((angle + sweepOffset) % 360) / 100, centerX + 200 * Draw.cos((angle + sweepOffset) % 360) / 100, centerY - 200 * Draw.sin((angle + sweepOffset) % 360) / 100);
      }
   }

   private static void drawNeedle(Graphics g, int sx, int sy, int ex, int ey) {
      // Black is drawn first, so the green line drawn at the end sits on top of the outline.
      g.setColor(0);

      // dark outline around the needle
      for(int i = 0; i < 4; ++i) {
         g.drawLine(sx - needleOffsets[i][0], sy - needleOffsets[i][1], ex - needleOffsets[i][0], ey - needleOffsets[i][1]);
      }

      // 65280 is RGB 0x00FF00, pure green.
      g.setColor(65280);
      g.drawLine(sx, sy, ex, ey);
   }
}
