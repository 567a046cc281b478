/*
 * Title and menu screens driven by the byte `state`: `render` draws one screen per state and
 * `update` reacts to input for that state. Type 0 begins at the startup prompt (11). Result 3 from
 * `StartupScreen` starts loading (14), which runs one step per update and ends at the title image
 * (8). Fire on the title opens the main menu (0), whose selected index maps through `stateTable`
 * to story (9), options (3), help (4), about (5) or exit confirmation (6). `pause` stores
 * `returnState` and shows either a resume menu (10) or a press-any-key screen (12). `isDone` and
 * `reenterState` restore the stored state and its option list.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleScene extends GameState implements RandomSource {
   /**
    * Types other than 0, 3 and 8 keep this starting value 7.
    */
   private byte state = 7;
   private boolean musicOn;
   /**
    * Counts loading steps while in state 14.
    */
   private int loadStep = 0;
   private static final byte[] stateOrder = new byte[]{9, 3, 4, 5, 6};
   private static final byte[] stateTable = stateOrder;
   private static final byte[][] titleOptions = new byte[][]{{1, 5, 6, 7, 8}, {-1, -5, -6, -7, -8}};
   private static final byte[][] mainMenuOptions = titleOptions;
   private String[] aboutLines;
   private static String[] webPrompt = null;
   private Animator[] sprites;
   private Image titleImage;
   /**
    * Position in `flashDelays`; it also selects which overlay frame `paintFlash` draws.
    */
   private byte flashIndex;
   private int flashTimer;
   /**
    * Number of updates each flash step lasts, in order.
    */
   private static final int[] flashDelays = new int[]{16, 24, 8, 24, 8, 24, 8, 16, 8, 24};
   private Image logoImage = null;
   /**
    * The state to go back to after the pause screens.
    */
   private byte returnState;
   /**
    * Counts updates spent in the resume menu; -1 once the menu has closed.
    */
   private int pauseTimer;

   /**
    * Goes straight to the title image with its music.
    */
   public TitleScene() {
      this.loadImages();
      this.state = 8;
      audio.play(4, true);
   }

   /**
    * Type 0 skips playback: `audio` is only replaced during loading step 1.
    */
   public TitleScene(int type) {
      switch (type) {
         case 0:
            this.state = 11;
            break;
         case 3:
            this.loadImages();
            this.state = 8;
            break;
         case 8:
            this.state = 0;
            this.setOptions(-1, mainMenuOptions);
      }

      if (this.state != 11) {
         audio.play(4, true);
      }

   }

   public final void unload() {
      this.titleImage = null;
      this.logoImage = null;
      if (this.sprites != null) {
         for(int i = 0; i < this.sprites.length; ++i) {
            this.sprites[i] = null;
         }

         this.sprites = null;
      }

      System.gc();
   }

   /**
    * Draws the screen for the current state, then the soft keys in every case.
    */
   public final void render(Graphics g) {
      switch (this.state) {
         case 1:
            clearScreen(g);
            // The panel is sized to the wrapped prompt: line count times `largeSize`, plus 4.
            Draw.drawPanel(g, 10, 48, 236, webPrompt.length * UiConstants.largeSize + 4, 0, 16777215);
            g.setColor(16777215);
            Draw.drawLines(g, webPrompt, 10, 50, 236, webPrompt.length * UiConstants.largeSize, null);
            this.drawRows(g, webPrompt.length * UiConstants.smallSize);
            break;
         case 2:
            break;
         case 3:
            clearScreen(g);
            drawMenu(g);
            drawOptions(g);
            break;
         case 4:
            drawHelpTitled(g);
            break;
         case 5:
            drawAbout(g);
            break;
         case 7:
            this.paintFlash(g);
            setSoftKeys(-1, -1);
            break;
         case 8:
            clearScreen(g);
            // Anchor 17 is `Graphics.HCENTER | TOP`, so the image is centered on x 128.
            Draw.drawImage(g, this.titleImage, 128, 48, 17);
            drawLabelText(g, 45, 128, 204);
            setSoftKeys(-1, -1);
            break;
         case 10:
            this.renderTransition(g);
            break;
         case 11:
            StartupScreen.render(g, Draw.scale(256), Draw.scale(320));
            setSoftKeys(-1, -1);
            break;
         case 12:
            g.setColor(0);
            Draw.fillRect(g, 0, 0, 256, 320);
            g.setColor(16777215);
            Draw.drawString(g, "-Press Any Key-", 128, 160, 17, null);
            setSoftKeys(-1, -1);
            break;
         case 13:
            setSoftKeys(-1, -1);
            break;
         case 14:
            g.setColor(0);
            Draw.fillRect(g, 0, 0, 256, 320);
            g.setColor(16777215);
            Draw.drawString(g, "Loading", 128, StageManager.loadingTextY, 17, null);
            // The dot count cycles 0, 1, 2 once per render, not once per loading step.
            ++StageManager.loadingDots;
            StageManager.loadingDots %= 3;
            String d = "";

            for(int i = 0; i < StageManager.loadingDots; ++i) {
               d = new StringBuffer(String.valueOf(d)).append(".").toString();
            }

            // `+` binds tighter than `>>`, so x is (256 + width) / 2. With "Loading" centered on
            // 128, that is its right edge, and anchor 20 (`TOP | LEFT`) starts the dots there.
            Draw.drawString(g, d, 256 + Draw.unscale(UiConstants.font.stringWidth("Loading")) >> 1, StageManager.loadingTextY, 20, null);
            setSoftKeys(-1, -1);
            break;
         default:
            clearScreen(g);
            drawMenu(g);
      }

      drawSoftKeys(g);
   }

   public final void update() {
      switch (this.state) {
         case 0:
            int r;
            // 1000 backs out to the title image. Other non-negative results are menu indexes, for
            // example index 2 gives `stateTable[2]` = 4, the help screen.
            if ((r = this.pollSelection()) == 1000) {
               this.state = 8;
               this.loadImages();
            } else if (r >= 0) {
               switch (stateTable[r]) {
                  case 1:
                     Draw.reset();
                     this.setOptions(-1, yesNoOptions);
                     this.state = stateTable[r];
                     break;
                  case 2:
                     break;
                  case 3:
                     prepareOptions();
                     this.state = stateTable[r];
                     break;
                  case 4:
                     resetHelp();
                     this.state = stateTable[r];
                     break;
                  case 5:
                     Draw.reset();
                     wrappedLines = Draw.wrapText(this.aboutLines[0], 216, fonts[1]);
                     this.state = stateTable[r];
                     break;
                  case 6:
                     this.setOptionsAt(40, yesNoOptions, 1);
                     this.state = stateTable[r];
                     break;
                  // The story menu mutes the music; leaving it with 1000 starts the music again.
                  case 9:
                     this.state = stateTable[r];
                     audio.setMuted(true);
                     this.setOptions(-1, storyOptions);
                     break;
                  default:
                     break;
               }
            }
            break;
         case 1:
            // Yes (0) mutes and shuts down. No or back return to the main menu.
            switch (this.pollSelection()) {
               case 0:
                  audio.setMuted(true);
                  shutdown();
                  return;
               case 1:
               case 1000:
                  this.state = 0;
                  this.setOptions(-1, mainMenuOptions);
               default:
                  return;
            }
         default:
            // Key mask 131072 or fire answers yes and 262144 answers no. Result 1 or 2 records the
            // music choice used in loading step 7, and result 3 starts loading from step 0.
            if (this.state == 11) {
               if (Input.isPressed(131072) || Input.isPressed(Input.fireKey)) {
                  StartupScreen.pressYes();
               }

               if (Input.isPressed(262144)) {
                  StartupScreen.pressNo();
               }

               switch (StartupScreen.update()) {
                  case 0:
                     return;
                  case 1:
                     this.musicOn = true;
                     return;
                  case 2:
                     this.musicOn = false;
                     return;
                  case 3:
                     this.state = 14;
                     this.loadStep = 0;
                     return;
                  default:
                     return;
               }
            } else if (this.state != 14) {
               // Shutdown confirmation reached from state 6; result 0 shuts down.
               if (this.state == 13) {
                  if (Input.isPressed(131072) || Input.isPressed(Input.fireKey)) {
                     StartupScreen.pressYes();
                  }

                  if (Input.isPressed(262144)) {
                     StartupScreen.pressNo();
                  }

                  switch (StartupScreen.getResult()) {
                     case 0:
                        shutdown();
                        return;
                     default:
                        return;
                  }
               } else if (this.state == 12) {
                  if (Input.anyPressed()) {
                     this.state = this.returnState;
                     StartupScreen.resume();
                     return;
                  }

               } else {
                  if (this.state == 8) {
                     // Fire is ignored while `isBusy()` reports true.
                     if (!isBusy() && Input.isPressed(Input.fireKey)) {
                        this.state = 0;
                        this.setOptions(-1, mainMenuOptions);
                        return;
                     }
                  } else if (this.state == 7) {
                     this.pollFlash();
                     return;
                  }

                  switch (this.state) {
                     case 2:
                        return;
                     case 3:
                        handleOptions();
                        // Checked every update, so raising the music level from 0 restarts the
                        // music and setting it to 0 mutes it. Leaving with 262144 saves the
                        // settings and stops playback.
                        if (!audio.isPlaying() && audio.musicLevel != 0) {
                           audio.play(4, true);
                        }

                        if (audio.musicLevel == 0) {
                           audio.setMuted(true);
                        }

                        if (Input.isPressed(262144)) {
                           this.state = 0;
                           this.setOptions(-1, mainMenuOptions);
                           this.saveSettings();
                           audio.stop();
                        }
                        break;
                     // Help falls through into the about handling, so both screens share arrow
                     // sounds, held-key scrolling and the back key.
                     case 4:
                        this.updateHelp();
                     case 5:
                        if (Input.isPressed(Input.downKey)) {
                           this.playArrow((byte)1);
                        } else if (Input.isPressed(Input.upKey)) {
                           this.playArrow((byte)0);
                        }

                        Draw.setOffset(Input.isHeld(Input.downKey), Input.isHeld(Input.upKey));
                        if (Input.isPressed(262144)) {
                           this.state = 0;
                           this.setOptions(-1, mainMenuOptions);
                           return;
                        }
                        break;
                     case 6:
                        // Yes moves to the shutdown confirmation (13) with audio muted; no or back
                        // return to the menu.
                        switch (this.pollSelection()) {
                           case 0:
                              this.state = 13;
                              audio.setMuted(true);
                              return;
                           case 1:
                           case 1000:
                              this.state = 0;
                              this.setOptions(-1, mainMenuOptions);
                              return;
                           default:
                              return;
                        }
                     case 9:
                        switch (this.pollSelection()) {
                           case 0:
                              this.setState(4);
                              return;
                           case 1:
                              this.setState(7);
                              return;
                           case 1000:
                              this.state = 0;
                              audio.play(4, true);
                              this.setOptions(-1, mainMenuOptions);
                              return;
                           default:
                              return;
                        }
                     case 10:
                        // The resume menu; `isDone` changes `state` itself when the menu closes.
                        this.isDone();
                  }
               }
            } else {
               // One loading step per update lets the "Loading" screen redraw between steps. Step
               // 1 replaces `audio`, so steps 2 and 7 act on the new object; steps 4, 5 and any
               // past 9 do nothing.
               switch (this.loadStep) {
                  case 0:
                     RecordStore2.init();
                     break;
                  case 1:
                     audio = Audio.create();
                     break;
                  case 2:
                     // Marks the audio object created in step 1 as loaded and ready.
                     audio.loaded = true;
                     audio.ready = true;
                     break;
                  case 3:
                     this.loadResources();
                     break;
                  case 4:
                  case 5:
                  default:
                     break;
                  case 6:
                     loadSettings();
                     StageManager.loadRecord();
                     Player.loadEquipment();
                     break;
                  case 7:
                     // Runs after `loadSettings` in step 6, so the startup choice overrides the
                     // saved music level: on keeps the saved level unless it is 0, and off sets it
                     // to 0.
                     if (this.musicOn) {
                        if (audio.musicLevel == 0) {
                           audio.setMusic(2);
                        }
                     } else {
                        audio.setMusic(0);
                     }
                     break;
                  case 8:
                     this.aboutLines = Draw.loadLines("/about");
                     // webPrompt is static and wrapped only once, shared by every TitleScene.
                     if (webPrompt == null) {
                        webPrompt = Draw.wrapText("<H>即将关闭游戏|并开启网页|是否继续？", 216, fonts[1]);
                     }
                     break;
                  case 9:
                     // Moving to state 8 ends loading, because this branch runs only in state 14.
                     this.loadImages();
                     this.state = 8;
                     audio.play(4, true);
                     this.aboutLines = Draw.loadLines("/about");
               }

               ++this.loadStep;
               System.out.println(new StringBuffer("loadStep:").append(this.loadStep).toString());
            }
      }

   }

   /**
    * The startup state defers this text until loading step 8, where the same loads happen.
    */
   public final void load() {
      switch (this.state) {
         case 11:
            return;
         default:
            this.aboutLines = Draw.loadLines("/about");
            if (webPrompt == null) {
               webPrompt = Draw.wrapText("<H>即将关闭游戏|并开启网页|是否继续？", 216, fonts[1]);
            }

      }
   }

   /**
    * Any key skips to the title. Otherwise, when the timer reaches 0 the next delay is loaded; for
    * example, index 0 with 16 moves to index 1 with 24. Past the tenth entry the title is shown.
    */
   private void pollFlash() {
      if (Input.anyPressed()) {
         this.flashTimer = 0;
         this.sprites[0].restart();
         this.state = 8;
      }

      if (this.flashTimer > 0) {
         --this.flashTimer;
         if (this.flashTimer == 0) {
            ++this.flashIndex;
            if (this.flashIndex < flashDelays.length) {
               this.flashTimer = flashDelays[this.flashIndex];
               return;
            }

            this.flashTimer = 0;
            this.sprites[0].restart();
            this.state = 8;
         }

      }
   }

   private void paintFlash(Graphics g) {
      g.setColor(0);
      Draw.fillRect(g, 0, 0, 256, 320);
      this.sprites[0].draw(g, 0, 0);
      // Odd indexes add an overlay frame `flashIndex / 2`, so 1 to 9 give frames 0 to 4; even
      // indexes show only the base sprite.
      switch (this.flashIndex) {
         case 0:
         case 2:
         case 4:
         case 6:
         case 8:
            break;
         case 1:
         case 3:
         case 5:
         case 7:
         case 9:
            this.sprites[0].drawFrame(g, this.flashIndex / 2, 0, 0, true, 0);
         default:
      }
   }

   /**
    * Each image is loaded only while its field is null, so repeated calls reuse it. A logo failure
    * is ignored; a title failure is printed and leaves `titleImage` null.
    */
   private void loadImages() {
      try {
         if (this.logoImage == null) {
            this.logoImage = Image.createImage("/sega_logo.png");
         }
      } catch (Exception e) {
      }

      if (this.titleImage == null) {
         try {
            this.titleImage = Image.createImage("/title.png");
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
   }

   public final void pause() {
      // Already paused states are left alone so `returnState` is not overwritten. The startup
      // states also pause `StartupScreen`, and loading shows the press-any-key screen.
      if (this.state != 10 && this.state != 12) {
         this.pauseTimer = 0;
         switch (this.state) {
            case 11:
            case 13:
               StartupScreen.pause();
               this.returnState = this.state;
               this.state = 12;
               break;
            case 14:
               this.returnState = this.state;
               this.state = 12;
               break;
            default:
               this.setOptions(41, resumeOptions);
               this.returnState = this.state;
               this.state = 10;
         }

      }
   }

   public final void renderTransition(Graphics g) {
      clearScreen(g);
      drawMenu(g);
      setSoftKeys(0, 1);
   }

   /**
    * Called each update while the resume menu is shown, with audio muted. The menu closes on
    * result 0 or 1000, or on any of the yes, fire or no keys. It restores `returnState`, rebuilds
    * that state's options and restarts the music, except in the story menu, which stays muted.
    */
   public final boolean isDone() {
      int r = this.pollSelection();
      if (this.pauseTimer >= 0) {
         ++this.pauseTimer;
      }

      audio.setMuted(true);
      if (r != 0 && r != 1000 && !Input.isPressed(131072 | Input.fireKey | 262144)) {
         return false;
      } else {
         this.state = this.returnState;
         this.reenterState();
         if (this.state != 9) {
            audio.play(4, true);
         }

         this.pauseTimer = -1;
         return true;
      }
   }

   /**
    * Only the flash and title states restart music here.
    */
   public final void resume() {
      switch (this.state) {
         case 7:
         case 8:
            audio.play(4, true);
         default:
      }
   }

   /**
    * Rebuilds the option list that `pause` replaced with `resumeOptions`; the help and about
    * screens need none.
    */
   private void reenterState() {
      switch (this.state) {
         case 0:
            this.setOptions(-1, mainMenuOptions);
            break;
         case 1:
            this.setOptions(-1, yesNoOptions);
            break;
         case 2:
            break;
         case 3:
            prepareOptions();
            break;
         case 5:
         default:
            break;
         case 6:
            this.setOptions(40, yesNoOptions);
            break;
         case 7:
         case 8:
            audio.play(4, true);
            break;
         case 9:
            this.setOptions(-1, storyOptions);
      }

   }
}
