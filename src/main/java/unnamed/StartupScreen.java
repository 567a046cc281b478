/*
 * Runs a startup sequence polled once per frame through update(). The sequence loads the splash
 * images, asks a yes/no sound question, shows the splash for two seconds and reports each step as
 * a return code, while render draws the current state. pressYes/pressNo set one-shot flags that
 * update consumes, and pause/resume stop the sequence and reset its clock. All state is static and
 * shared program-wide.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StartupScreen {
   private static Image[] images;

   private static String[] imagePaths = {"/standard/cp.png"};

   private static int[] frameIndexes;

   static {
      frameIndexes = new int[1];
   }

   private static int state = 0;

   private static int stateTime = 0;

   private static int loadIndex = 0;

   /**
    * Time of the previous update; each update measures frameDelta from it.
    */
   private static long lastTime = 0L;

   private static long currentTime;

   private static long frameDelta;

   private static boolean paused = false;

   private static boolean yesPressed = false;

   private static boolean noPressed = false;

   public static void pressYes() {
      yesPressed = true;
   }

   public static void pressNo() {
      noPressed = true;
   }

   public static void pause() {
      paused = true;
   }

   public static void resume() {
      paused = false;
      lastTime = System.currentTimeMillis();
      currentTime = lastTime;
      frameDelta = 0L;
   }

   /**
    * Returns 0 normally, 1 or 2 when yes or no answers the sound question, 3 when the splash has
    * shown and the sequence has gone back to state 0, and 4 when yes is pressed in state 5.
    */
   public static int update() {
      currentTime = System.currentTimeMillis();
      frameDelta = currentTime - lastTime;
      // Clamping to 100 ms keeps a long gap between calls from counting fully toward the splash
      // time.
      if (frameDelta > 100L)
         frameDelta = 100L;
      int result = 0;
      if (!paused)
         switch (state) {
             case 0 : {
                 images = new Image[imagePaths.length];
                 loadIndex = 0;
                 state = 1;
                 stateTime = 0;
                 break;
             }
             case 1 : {
                 // One image per call, so loading spreads over frames; an image that fails to load
                 // stays null.
                 if (loadIndex < images.length) {
                     try {
                         images[loadIndex] = Image.createImage(imagePaths[loadIndex]);
                     } catch (IOException e) {
                         e.printStackTrace();
                     }
                     ++loadIndex;
                 } else {
                     state = 2;
                 }
                 break;
             }
             case 2 : {
                 if (yesPressed) {
                     result = 1;
                     state = 4;
                 } else if (noPressed) {
                     result = 2;
                     state = 4;
                 }
                 break;
             }
             case 4 : {
                 // the splash image stays up for two seconds
                 stateTime += (int)frameDelta;
                 // Frame times add up until they pass 2000 ms, which at the 100 ms clamp takes at
                 // least 21 calls; the images are then dropped.
                 if (stateTime > 2000) {
                     for (int i = 0; i < images.length; ++i)
                         images[i] = null;
                     images = null;
                     if (isTouchOnly()) {
                         state = 5;
                     } else {
                         result = 3;
                         state = 0;
                     }
                 }
                 break;
             }
             case 5 : {
                 if (yesPressed) {
                     result = 4;
                     state = 0;
                 }
                 break;
             }
         }
      lastTime = currentTime;
      // The flags are cleared on every call, paused or not, so a press counts only in the next
      // update.
      yesPressed = false;
      noPressed = false;
      return result;
   }

   public static int getResult() {
      return 0;
   }

   public static void render(Graphics g, int w, int h) {
      g.setColor(16777215);
      g.fillRect(0, 0, w, h);
      switch (state) {
          case 0 : {
              return;
          }
          case 1 : {
              break;
          }
          case 2 : {
              g.setColor(0);
              // Yes goes at the bottom-left corner and No at the bottom-right, using the MIDP
              // anchors BOTTOM|LEFT (36) and BOTTOM|RIGHT (40).
              g.drawString("Yes", 1, h - 1, 36);
              g.drawString("No", w - 1, h - 1, 40);
              break;
          }
          case 4 : {
              // stateTime is below 2000 whenever this draws, so stateTime / 2000 is 0 and the
              // first image is shown.
              if (stateTime < 2000)
                  g.drawImage(images[frameIndexes[stateTime / 2000]], w / 2, h / 2, 3);
              return;
          }
          case 5 : {
              g.setColor(0);
              g.drawString("请用手机玩游戏", w / 2, h / 2, 17);
              return;
          }
          default : {
              return;
          }
      }
      // States 1 and 2 reach here, so the question and the icon show while loading and while
      // waiting for the answer.
      g.setColor(0);
      g.drawString("Sound?", w / 2, h / 2 + 20, 17);
      drawSoundIcon(g, w, h);
   }

   private static boolean isTouchOnly() {
      return false;
   }

   private static void drawSoundIcon(Graphics g, int w, int h) {
      // Centres the 64-pixel icon horizontally and puts its top 48 pixels above the middle, so it
      // ends at h/2 + 16, just above the text at h/2 + 20.
      int cx = (w >> 1) - 32;
      int cy = (h >> 1) - 48;
      g.setColor(5263440);
      g.fillRoundRect(cx - 1, cy - 1, 66, 66, 16, 16);
      g.setColor(16777215);
      g.fillRoundRect(cx, cy, 64, 64, 16, 16);
      g.setColor(22708);
      g.fillRoundRect(cx + 2, cy + 2, 60, 60, 16, 16);
      int cx1 = cx + 12;
      int cy1 = cy + 2 + 36;
      int cx2 = cx + 36;
      int cy2 = cy + 2 + 32;
      // Each shape is drawn in gray, then again in white two pixels up and left, so the gray copy
      // shows as an offset edge.
      g.setColor(5263440);
      g.fillArc(cx1, cy1, 16, 16, 0, 360);
      g.fillArc(cx2, cy2, 16, 16, 0, 360);
      g.drawLine(cx1 + 8, cy1 + 8, cx1 + 16, cy1 + 8);
      g.drawLine(cx2 + 8, cy2 + 8, cx2 + 16, cy2 + 8);
      g.fillRect(cx + 24, cy + 2 + 12, 4, 34);
      g.fillRect(cx + 24, cy + 2 + 12, 24, 4);
      g.fillRect(cx + 48, cy + 2 + 12, 4, 26);
      g.setColor(16777215);
      cx1 -= 2;
      cy1 -= 2;
      cx2 -= 2;
      cy2 -= 2;
      g.fillArc(cx1, cy1, 16, 16, 0, 360);
      g.fillArc(cx2, cy2, 16, 16, 0, 360);
      g.fillRect(cx + 22, cy + 12, 4, 34);
      g.fillRect(cx + 22, cy + 12, 24, 4);
      g.fillRect(cx + 46, cy + 12, 4, 26);
   }
}
