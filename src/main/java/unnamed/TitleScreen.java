/*
 * Runs the title flow as a state machine held in state: a timed logo sequence (7), the title
 * picture (8), the main menu (0) and its sub-screens, a confirmation dialog (11), a step-by-step
 * loading sequence (14), and pause (10) or press-any-key (12) screens that remember the state to
 * return to. update reacts to input and changes state, and draw renders according to the same
 * value. onPause, resumeFromPause and leaveSubstate move out of a state and back into it,
 * reopening the menu that state needs. Menu, save and key handling come from BaseScreen and the
 * static helpers it calls.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleScreen
  extends BaseScreen
  implements GameRandom
{

  private byte state = 7;
  private boolean dialogConfirmed;
  private int loadStep = 0;


  /**
   * Indexed by main-menu option: option 0 leads to state 9, option 1 to state 2, up to option 5,
   * which leads to state 6.
   */
  private static final byte[] nextStateTable = {
    9, 2, 3, 4, 5, 6
  };

  private static final byte[] nextStates = nextStateTable;
  private static final byte[][] menuCodes = {
    {
      1, 3, 5, 6, 7, 8
    }, {
      -1, -3, -5, -6, -7, -8
    }
  };
  private static final byte[][] menuCodesCopy = menuCodes;

  private String[] aboutLines;
  private static String[] aboutText = null;
  private Animation[] animations;

  private Image titleImage;

  private byte spinStep;
  private int spinTimer;
  private static final int[] spinDelays = {
    16, 24, 8, 24, 8, 24, 8, 16, 8, 24
  };



  private Image logoImage = null;

  /**
   * Holds the state to return to after the pause or press-any-key screens.
   */
  private byte subStateAfterDeath;
  private int actionCount;

  public TitleScreen() {
    loadImages();
    state = 8;
    saveData.setFlag(4, true);

  }

  /**
   * Mode 0 opens the dialog state and skips flag 4. Mode 3 goes straight to the title, and mode 8
   * to the menu. Any other mode keeps the initial spin state 7 and starts its first delay.
   */
  public TitleScreen(int mode) {
    switch (mode) {
      case 0:
        state = 11;
        break;
      case 3:
        loadImages();
        state = 8;

        break;
      case 8:
        state = 0;
        openMenu(-1, menuCodesCopy);
        break;
      default:
        spinTimer = spinDelays[0];
        break;
    }

    if (state != 11) {
      saveData.setFlag(4, true);
    }
  }

  /**
   * Drops the image and animation references and asks the VM to collect; loadImages recreates the
   * images later when they are null.
   */
  public final void unload() {
    titleImage = null;
    logoImage = null;
    if (animations != null) {
      for (int i = 0; i < animations.length; i++) {
        animations[i] = null;
      }
      animations = null;
    }

    System.gc();
  }

  public final void draw(Graphics g) {
    switch (state) {
      default:
        drawBackground(g);
        drawOptions(g);
        break;
      case 1:
        drawBackground(g);
        // The panel height grows with the line count: with 3 lines it is 3 * lineSpacing + 4.
        Draw.fillPanel(g, 10, 48, 220, aboutText.length * FontConstants.lineSpacing + 4, 0, 16777215);
        g.setColor(16777215);
        Draw.drawLines(g, aboutText, 10, 50, 220, aboutText.length * FontConstants.lineSpacing, null);
        drawSelection(g, aboutText.length * FontConstants.fontHeight);
        break;
      case 2:
        drawBackground(g);
        GameStage.drawGame(g);
        setState(-1, 1);
        break;
      case 3:
        drawBackground(g);
        drawOptions(g);
        drawStatus(g);
        break;
      case 4:
        drawIntro(g);
        break;
      case 5:
        drawTitle(g);
        break;
      case 7:
        drawSpin(g);
        setState(-1, -1);
        break;
      case 8:
        drawBackground(g);
        Draw.drawImage(g, titleImage, 120, 48, 17);
        drawPanel(g, 45, 120, 204);
        Draw.drawImage(g, logoImage, 120, 266, 17);
        setState(-1, -1);
        break;
      case 10:
        drawPause(g);
        break;
      case 11:
        Dialog.draw(g, Draw.scaled(240), Draw.scaled(320));
        setState(-1, -1);
        break;
      case 12:
        g.setColor(0);
        Draw.fillRect(g, 0, 0, 240, 320);
        g.setColor(16777215);
        Draw.drawString(g, "-Press Any Key-", 120, 160, 17, null);
        setState(-1, -1);
        break;
      case 13:
        setState(-1, -1);
        break;
      case 14:
        g.setColor(0);
        Draw.fillRect(g, 0, 0, 240, 320);
        g.setColor(16777215);
        Draw.drawString(g, "Loading", 120, StageManager.loadingTextY, 17, null);
        // The dots cycle 0, 1, 2, 0, one step per draw; for example 2 becomes 3 and wraps to 0.
        StageManager.loadingDots++;
        StageManager.loadingDots %= 3;
        String dots = "";
        for (int i = 0; i < StageManager.loadingDots; i++) {
          dots = new StringBuffer(String.valueOf(dots)).append(".").toString();
        }

        // + binds tighter than >>, so x is (240 + w) / 2 = 120 + w / 2, the right edge of the
        // centered word, and anchor 20 (left, top) starts the dots there.
        Draw.drawString(g, dots, 240 + Draw.scaledSize(FontConstants.textFont.stringWidth("Loading")) >> 1, StageManager.loadingTextY, 20, null);
        setState(-1, -1);
        break;
    }

    drawOverlay(g);
  }

  public final void update() {
    switch (state) {

      case 0:
        int option;
        // A result of 1000 goes back to the title state 8 and reloads any images that are null.
        if ((option = pollSelection()) == 1000) {
          state = 8;
          loadImages();
          return;
        }
        if (option >= 0) {
          // The case is chosen by the target state, not by the option; each case opens what that
          // state needs and then stores it.
          switch (nextStates[option]) {
            case 1:
              Draw.resetScreen();
              openMenu(-1, menuScreen);

              state = nextStates[option];
              return;

            case 2:
              GameStage.startNewGame();
              state = nextStates[option];
              return;

            case 3:
              openSettings();
              state = nextStates[option];
              return;

            case 4:
              openOptions();
              state = nextStates[option];
              return;

            case 5:
              Draw.resetScreen();
              textLines = Draw.wrapText(aboutLines[0], 200, lineWidths[1]);


              state = nextStates[option];
              return;

            case 6:
              openMenuAt(40, menuScreen, 1);
              state = nextStates[option];
              return;



            case 9:
              state = nextStates[option];
              saveData.applyFlag(true);
              openMenu(-1, gameScreen);
              return;
          }

        }
        return;


      case 1:
        switch (pollSelection()) {
          case 0:
            // Option 0 applies the flag and leaves the screen; option 1 or 1000 returns to the
            // main menu.
            saveData.applyFlag(true);
            BaseScreen.goBack();
            return;

          case 1000:
          case 1:
            state = 0;
            openMenu(-1, menuCodesCopy);
            return;
        }

        return;


      case 2:
        if (KeyState.isPressed(262144)) {
          state = 0;
          openMenu(-1, menuCodesCopy);
        }

        return;

      case 9:
        switch (pollSelection()) {
          case 0:
            setOption(4);
            return;

          case 1:
            setOption(5);
            return;

          case 2:
            setOption(7);
            return;

          case 1000:
            state = 0;
            saveData.setFlag(4, true);
            openMenu(-1, menuCodesCopy);
            return;
        }

        return;


      case 3:
        updateSettings();

        // While settings change, flag 4 is set if the data is not ready and something is pending;
        // once nothing is pending, the flag is applied.
        if (!saveData.isReady() && saveData.pending != 0) {
          saveData.setFlag(4, true);
        }

        if (saveData.pending == 0) {
          saveData.applyFlag(true);
        }

        // Leaving settings saves the game and flushes the save data.
        if (KeyState.isPressed(262144)) {
          state = 0;
          openMenu(-1, menuCodesCopy);

          saveGame();
          saveData.flush();
          return;
        }
        return;

      case 4:
        // There is no return here: state 4 runs the intro update and then also handles the state 5
        // input below.
        updateIntro();

      case 5:
        if (KeyState.isPressed(KeyState.flagMove)) {
          setChoice((byte) 1);
        } else if (KeyState.isPressed(KeyState.flagFire)) {
          setChoice((byte) 0);
        }


        Draw.setCursor(KeyState.isHeld(KeyState.flagMove), KeyState.isHeld(KeyState.flagFire));

        if (KeyState.isPressed(262144)) {
          state = 0;
          openMenu(-1, menuCodesCopy);
        }
        return;


      case 6:
        switch (pollSelection()) {
          case 0:
            state = 13;
            saveData.applyFlag(true);
            return;

          case 1000:
          case 1:
            state = 0;
            openMenu(-1, menuCodesCopy);
            return;
        }

        return;


      case 7:
        updateSpin();
        return;



      case 8:
        if (!isTextReady()) {

          if (KeyState.isPressed(KeyState.flagMenu)) {
            state = 0;
            openMenu(-1, menuCodesCopy);
          }




          return;
        }
        break;


      case 10:
        resumeFromPause();
        return;


      case 11:
        // Key 131072 or the menu flag confirms and 262144 cancels; the dialog result then records
        // the choice, and result 3 starts loading at step 0.
        if (KeyState.isPressed(131072) || KeyState.isPressed(KeyState.flagMenu)) {
          Dialog.onOk();
        }
        if (KeyState.isPressed(262144)) {
          Dialog.onCancel();
        }

        switch (Dialog.pollResult()) {
          case 1:
            dialogConfirmed = true;
            return;

          case 2:
            dialogConfirmed = false;
            return;

          case 3:
            state = 14;
            loadStep = 0;
            break;
        }

        return;


      case 12:
        if (KeyState.anyPressed()) {
          state = subStateAfterDeath;
          Dialog.advance();
        }

        return;

      case 13:
        if (KeyState.isPressed(131072) || KeyState.isPressed(KeyState.flagMenu)) {
          Dialog.onOk();
        }
        if (KeyState.isPressed(262144)) {
          Dialog.onCancel();
        }

        switch (Dialog.pollDone()) {
          case 0:
            BaseScreen.goBack();
            break;
        }


        return;

      // Loading runs one step per frame.
      case 14:
        // Steps 4 and 5 do nothing but still take a frame; step 9 leaves state 14, so the counter
        // stops at 10 after ten frames.
        switch (loadStep) {
          case 0:
            RecordStore2.init();
            break;
          case 1:
            saveData = SaveData.load();
            break;
          case 2:
            saveData.ready = true;
            saveData.valid = true;
            break;

          case 3:
            resetGame();
            break;







          case 6:
            clearSaves();
            StageManager.resetStages();
            GameStage.prepareWorld();
            GameStage.initSprites();
            GameStage.initCamera();
            break;
          case 7:
            // The dialog answer picks the save mode: declined gives mode 0, and confirmed gives
            // mode 2 only if nothing is pending.
            if (dialogConfirmed) {
              if (saveData.pending == 0) {
                saveData.setMode(2);
              }
            } else {
              saveData.setMode(0);
            }
            break;
          case 8:
            aboutLines = Draw.readLines("/about");
            loadAboutScreen();
            // aboutText is static, so the fixed prompt is wrapped once and shared by later
            // instances.
            if (aboutText == null) {
              aboutText = Draw.wrapText("<H>即将关闭游戏|并开启网页|是否继续？", 200, lineWidths[1]);
            }
            break;
          case 9:
            loadImages();
            state = 8;
            saveData.setFlag(4, true);
            aboutLines = Draw.readLines("/about");
            loadAboutScreen();
            break;
        }
        loadStep++;
        System.out.println(new StringBuffer("loadStep:").append(loadStep).toString());
        break;

    }
  }






  /**
   * Does nothing in dialog state 11; otherwise it reads the about lines and builds the prompt text
   * if it is still missing.
   */
  public final void prepareAbout() {
    switch (state) {

      case 11:
        return;
    }
    aboutLines = Draw.readLines("/about");
    loadAboutScreen();
    if (aboutText == null) {
      aboutText = Draw.wrapText("<H>即将关闭游戏|并开启网页|是否继续？", 200, lineWidths[1]);
    }
  }



  private void updateSpin() {
    // A key press skips to the title, and zeroing spinTimer keeps the countdown below from firing
    // in the same call.
    if (KeyState.anyPressed()) {
      spinTimer = 0;
      animations[0].restart();
      state = 8;
    }




    // Each delay counts down once per update; the ten delays add up to 160 updates before state 8
    // is reached.
    if (spinTimer > 0 && --spinTimer == 0) {
      spinStep = (byte) (spinStep + 1);
      if (spinStep < spinDelays.length) {
        spinTimer = spinDelays[spinStep];
      } else {
        spinTimer = 0;
        animations[0].restart();
        state = 8;
      }
    }
  }


  private void drawSpin(Graphics g) {
    g.setColor(0);
    Draw.fillRect(g, 0, 0, 240, 320);

    animations[0].drawAt(g, 0, 0);
    // Odd steps overlay frame spinStep / 2, so steps 1 to 9 show frames 0 to 4.
    switch (spinStep) {
      case 1:
      case 3:
      case 5:
      case 7:
      case 9:
        animations[0].drawFrame(g, spinStep / 2, 0, 0, true, 0);
        break;
    }
  }

  /**
   * Each image loads only while it is null, so repeated calls reuse it; a logo failure is ignored
   * and a title failure is printed.
   */
  private void loadImages() {
    try {
      if (logoImage == null) {
        logoImage = Image.createImage("/ui/sega_logo.png");
      }
    } catch (Exception exception) {}


    if (titleImage == null) {
      try {
        titleImage = Image.createImage("/title.png");
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
  }

  public final void onPause() {
    // Already in pause or press-any-key, so a second pause changes nothing.
    if (state != 10 && state != 12) {
      actionCount = 0;
      switch (state) {
        // Dialog and loading states go to the press-any-key screen instead of the pause menu;
        // dialogs are reset first.
        case 11:
        case 13:
          Dialog.reset();
          subStateAfterDeath = state;
          state = 12;
          return;

        case 14:
          subStateAfterDeath = state;
          state = 12;
          return;
      }

      openMenu(41, pauseScreen);
      subStateAfterDeath = state;
      state = 10;
    }
  }

  public final void drawPause(Graphics g) {
    drawBackground(g);
    drawOptions(g);
    BaseScreen.setState(0, 1);
  }

  public final boolean resumeFromPause() {
    int action = pollSelection();

    // Counts updates spent in pause; the -1 set on resuming stops the count until onPause sets it
    // back to 0.
    if (actionCount >= 0) {
      actionCount++;
    }

    saveData.applyFlag(true);

    // Stays paused unless the selection is 0 or 1000, or the menu flag, 0x20000 or 0x40000 key is
    // pressed.
    if (action != 0 && action != 1000 && !KeyState.isPressed(KeyState.flagMenu | 0x20000 | 0x40000)) {
      return false;
    }


    state = subStateAfterDeath;
    leaveSubstate();

    if (state != 9) {
      saveData.setFlag(4, true);
    }

    actionCount = -1;
    return true;
  }




  /**
   * Sets flag 4 only while in the logo or title states.
   */
  public final void onSleep() {
    switch (state) {
      case 7:
      case 8:
        saveData.setFlag(4, true);
        break;
    }
  }


  /**
   * Reopens the menu or screen the restored state depends on, since the pause menu replaced it.
   */
  private void leaveSubstate() {
    switch (state) {
      case 0:
        openMenu(-1, menuCodesCopy);
        break;

      case 1:
        openMenu(-1, menuScreen);
        break;

      case 2:
        GameStage.startNewGame();
        break;

      case 3:
        openSettings();
        break;

      case 6:
        openMenu(40, menuScreen);
        break;

      case 9:
        openMenu(-1, gameScreen);
        break;

      case 7:
      case 8:
        saveData.setFlag(4, true);
        break;
    }
  }
}
