/*
 * Draws a blinking two-line aiming guide from a stored screen center: one line along the set angle
 * and one turned further by the offset. center fixes the midpoint, setAngle and setEnabled
 * configure the guide, trigger starts a short countdown that tick lowers once per call, and draw
 * renders from these shared static fields.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AimIndicator {
  private static int angle;
  private static int offset;
  private static boolean enabled = true;
  private static int centerX;
  private static int centerY;
  private static int state = 0;
  private static int timer = 0;
  private static final byte[][] shadowDirs = new byte[][] {{1,1},{1,-1},{-1,1},{-1,-1}};


  /**
   * With state at 0 it stores half the given size, scaled, as the center and returns true; any
   * other state is only advanced and returns false.
   */
  public static boolean center(int id, int width, int height) {
    switch (state) {
      case 0:
        centerX = Draw.scale(width >> 1);
        centerY = Draw.scale(height >> 1);
        state = 0;
        return true;
    }
    state++;
    return false;
  }

  public static void tick() {
    if (timer > 0) {
      timer--;
    }
  }

  public static void draw(Graphics g) {
    drawAim(g);
  }

  public static void setAngle(int angle, int offset) {
    // Java keeps the sign of %, so -30 stays -30 rather than becoming 330.
    AimIndicator.angle = angle % 360;
    AimIndicator.offset = offset;
  }

  public static void setEnabled(boolean enabled) {
    AimIndicator.enabled = enabled;
  }

  public static void trigger() {
    // Ticks then run the timer 5, 4, 3, 2, 1, 0, so the guide shows at 4, 2 and 0 and hides on the
    // odd values.
    timer = 5;
  }

  // Blinks while the timer runs: drawn only on even ticks.
  private static void drawAim(Graphics g) {
    if (!enabled || timer % 2 != 0) {
      return;
    }
    // Each line runs from 30 to 200 units out after dividing by 100; y subtracts the sine because
    // screen y grows downward.
    int mainX1 = centerX + (30 * Draw.cos(angle)) / 100;
    int mainY1 = centerY - (30 * Draw.sin(angle)) / 100;
    int mainX2 = centerX + (200 * Draw.cos(angle)) / 100;
    int mainY2 = centerY - (200 * Draw.sin(angle)) / 100;
    drawArrow(g, mainX1, mainY1, mainX2, mainY2);
    int offX1 = centerX + (30 * Draw.cos((angle + offset) % 360)) / 100;
    int offY1 = centerY - (30 * Draw.sin((angle + offset) % 360)) / 100;
    int offX2 = centerX + (200 * Draw.cos((angle + offset) % 360)) / 100;
    int offY2 = centerY - (200 * Draw.sin((angle + offset) % 360)) / 100;
    drawArrow(g, offX1, offY1, offX2, offY2);
  }

  private static void drawArrow(Graphics g, int x1, int y1, int x2, int y2) {
    // Four black copies shifted one pixel diagonally outline the line before the green line is
    // drawn on top.
    g.setColor(0);
    for (int i = 0; i < 4; i++) {
      g.drawLine(x1 - shadowDirs[i][0], y1 - shadowDirs[i][1],
                 x2 - shadowDirs[i][0], y2 - shadowDirs[i][1]);
    }
    g.setColor(65280);
    g.drawLine(x1, y1, x2, y2);
  }
}
