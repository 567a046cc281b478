/*
 * Drives the game screen as a state machine held in the byte state. update advances the current
 * state once per frame from input and from LevelManager, GameObject and Sound, and paint draws
 * what that state shows. A stage runs through 0 (enter stage), 1 (stepwise loading) and 5
 * (transition), then an optional boss intro 6, then play 2. Menus, the stage map, panels, the
 * story scroll and the ending are further states. Menus open with showMenu/showMenuAt and are read
 * back with pollSelection, where 1000 leads back; pause parks the state in savedState under state
 * 31, and closeMenu returns to it through restoreState.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene extends Scene implements Pausable {
    /**
     * Each menu table holds a row of codes and a second row with the same codes negated. This one
     * has three entries and is shown for the difficulty step, where the chosen index 0, 1 or 2
     * becomes the difficulty.
     */
    private static final byte[][] menuCodesA = {{15, 16, 17}, {-15, -16, -17}};

    /**
     * Two entries, shown in state 10: index 0 asks for confirmation in state 23 and index 1 goes
     * to the stage list in state 11.
     */
    private static final byte[][] menuCodesB = {{12, 13}, {-12, -13}};

    /**
     * Pause menu with four entries, used on level 15; indices 0 to 3 resume, confirm quitting,
     * call enterStageSelect and call enterOptions.
     */
    private static final byte[][] menuCodesC = {{42, 43, 5, 6}, {-42, -43, -5, -6}};

    /**
     * Same as the four-entry pause menu plus index 4, which opens the info panel in state 30; that
     * branch can only be picked while this table is shown.
     */
    private static final byte[][] menuCodesD = {{42, 43, 5, 6, 9}, {-42, -43, -5, -6, -9}};

    /**
     * Static, so it outlives a single scene; state 0 sets it on every stage entry, depending on
     * whether the level is level 15.
     */
    private static byte[][] activeMenu = menuCodesD;

    /**
     * Story text wrapped to 200 pixels, built once in load and kept for later instances because it
     * is static.
     */
    private static String[] storyLines;

    /**
     * Top of the story text during the state 32 scroll. It starts at (240 + scrollHeight) >> 1,
     * e.g. 220 for a height of 200, which is the lower edge of the clip band, and falls by one or
     * two each frame.
     */
    private static int scrollY;

    /**
     * Pixel height of the wrapped story, capped at 200; it is also the height of the vertically
     * centred clip band in which the story scrolls.
     */
    private static int scrollHeight;

    /**
     * Boss intro picture, built in state 5 from stageData with index bossIndex + 1, because
     * animation 0 of stageData is the backdrop.
     */
    private Animation dialogSprite = null;

    private Animation backdrop = null;

    private Sprite stageData = null;

    /**
     * Arrow drawn over the pause menu, stage list and stage map.
     */
    private Animation arrowSprite = null;

    /**
     * Frame countdown used both by the boss intro (from 50) and by the ending (20, then
     * lineDuration per line); the two uses belong to different states.
     */
    private int frameCounter = 0;

    private Animation endingFront;

    private Animation endingBack;

    private Animation playerSprite;

    private Animation playerSprite2;

    private Animation shadowSprite;

    private String[] staffLines;

    /**
     * Frames each staff line stays up: 640 divided by the number of lines, so 8 lines give 80
     * frames each and the roll takes about 640 frames after the 20-frame hold.
     */
    private int lineDuration;

    /**
     * Index of the staff line whose wrapped text is in Scene.textLines.
     */
    private int lineIndex;

    private Image endingBackground;

    /**
     * Vertical scroll of the ending background in 1/64-pixel steps, since the draw uses
     * scrollOffset >> 6.
     */
    private int scrollOffset;

    private byte state;

    /**
     * State to return to when the pause menu of state 31 closes.
     */
    private byte savedState;

    /**
     * 0 while the ending holds for its first 20 frames, 1 while the staff lines roll.
     */
    private byte endingPhase;

    public GameScene() {
        super();
    }

    /**
     * Picks the first state from mode. 7 opens the info panel (27). 5 enters map mode at the stage
     * map (24). 4 starts normal mode at the difficulty menu when no stage is selected, or
     * otherwise at the two-entry menu of state 10. Any other mode leaves state at its default 0,
     * so the first update enters the selected stage.
     */
    public GameScene(int mode) {
        switch(mode) {
        case 7:
            InfoPanel.open();
            state = 27;
            break;
        case 5:
            GameObject.mapMode = true;
            state = 24;
            Sound.reset();
            break;
        case 4:
            GameObject.mapMode = false;
            if (LevelManager.isNoStageSelected()) {
                state = 7;
                showMenuAt(14, menuCodesA, 1);
            } else {
                showMenuAt(-1, menuCodesB, 1);
                state = 10;
            }
            Sound.reset();
        }

        // Runs for every mode, after the switch.
        Scene.audio.setPaused(true);
    }

    public final void update() {
        switch(state) {
        case 0:
            // Entering a stage resets and starts the transition and picks the pause menu table for
            // this level before loading goes on in state 1.
            LevelManager.enterSelectedStage();
            Scene.resetTransition(0, false);
            Scene.startTransition(0, 0);
            state = 1;
            activeMenu = !LevelManager.isLevel15() ? menuCodesD : menuCodesC;
            break;
        case 1:
            // Loading is spread over frames, one loadNextStep per update, until isLoading turns
            // false.
            if (LevelManager.isLoading()) {
                LevelManager.loadNextStep();
            } else {
                state = 5;
                Scene.startTransition(0, 5);
            }
            break;
        case 2:
            // A message box takes priority; objects update only when the level isn't paused and no
            // popup is active, while particles and projectiles below update in every case.
            if (MessageBox.isShowing()) {
                MessageBox.update();
            } else if (!LevelManager.isPaused()) {
                if (Popup.isActive()) {
                    Popup.update();
                } else {
                    GameObject.updateAll();
                }
            }

            Particles.update();
            Projectiles.update();
            // A finished stage picks its next state. Level 15 sets tile state 19 and reloads via
            // state 0, the ending level loads the ending (18), and any other stage resets the map
            // state and moves on to the stage list (11). The level is unloaded in each case.
            if (GameObject.isStageFinished()) {
                if (LevelManager.isLevel15()) {
                    LevelManager.setTileState(19);
                    state = 0;
                } else if (LevelManager.isEndingLevel()) {
                    loadEnding();
                    state = 18;
                } else {
                    LevelManager.resetMapState();
                    state = 11;
                    LevelManager.advanceStage(true);
                }

                LevelManager.unloadLevel();
            } else if (InputKeys.isJustPressed(InputKeys.CONFIRM) && GameObject.isResultShown()) {
                if (GameObject.mapMode) {
                    if (Sound.hasNewUnlock()) {
                        state = 25;
                    } else {
                        state = 24;
                    }
                } else if (!GameObject.isStageWon()) {
                    if (LevelManager.isLevel14()) {
                        LevelManager.selectEnding();
                        state = 0;
                    } else {
                        LevelManager.advanceStage(!GameObject.isStageWon());
                        state = 11;
                    }
                } else {
                    LevelManager.advanceStage(!GameObject.isStageWon());
                    state = 11;
                }

                LevelManager.unloadLevel();
            }

            // Opening the pause menu freezes all objects. It is refused while objects are busy, on
            // the ending level and on level 19. Level 15 always gets the four-entry menu.
            if (InputKeys.isJustPressed(262144) && !GameObject.isBusy() && !LevelManager.isEndingLevel() && !LevelManager.isLevel19()) {
                GameObject.pauseAll();
                showMenu(41, LevelManager.isLevel15() ? menuCodesC : activeMenu);
                state = 3;
                Scene.audio.setPaused(false);
            }

            if (InputKeys.isJustPressed(131072)) {
                return;
            }
            break;
        case 3:
            Scene.audio.setPaused(true);
            // Selection 0 and the back result 1000 both resume play and unfreeze animation.
            switch(pollSelection()) {
            case 0:
                GameObject.resumeAll();
                state = 2;
                Animation.setFrozen(false);
                break;
            case 1:
                state = 28;
                showMenuAt(43, yesNoItems, 1);
                break;
            case 2:
                enterStageSelect();
                state = 20;
                break;
            case 3:
                enterOptions();
                state = 21;
                break;
            case 4:
                InfoPanel.open();
                state = 30;
                break;
            case 1000:
                GameObject.resumeAll();
                state = 2;
                Animation.setFrozen(false);
            }

            // RIGHT opens the sound panel (15) from the pause menu except on level 15.
            if (!LevelManager.isLevel15() && InputKeys.isJustPressed(InputKeys.RIGHT)) {
                state = 15;
                Sound.showPanel();
            }
            break;
        case 4:
            return;
        case 5:
            updateTransition();
            // When the transition ends, play starts at once with the level group's music. If the
            // level has a boss index other than -1, the boss intro runs for 50 frames first.
            if (!isTransitioning()) {
                int bossIndex = LevelManager.getBossIndex();
                if (LevelManager.getBossIndex() == -1) {
                    state = 2;
                    Scene.audio.play(LevelManager.getLevelGroup(), true);
                    return;
                }

                dialogSprite = stageData.createAnimation(bossIndex + 1, true, 0);
                frameCounter = 50;
                state = 6;
            }
            break;
        case 6:
            if (frameCounter > 0) {
                --frameCounter;
            }

            // Stays in the intro while frames remain and no key is down; either the countdown
            // reaching 0 or any key starts play.
            if (frameCounter != 0 && !InputKeys.anyPressed()) {
                break;
            }

            state = 2;
            Scene.audio.play(LevelManager.getLevelGroup(), true);
            return;
        case 7:
            int selection;
            switch(selection = pollSelection()) {
            case 0:
            case 1:
            case 2:
                // The selection index 0 to 2 is the difficulty. Map mode enters the stage
                // directly; normal mode asks the yes/no question of state 8.
                GameObject.setDifficulty(selection);
                if (GameObject.mapMode) {
                    state = 0;
                    return;
                } else {
                    showMenuAt(44, yesNoItems, 1);
                    state = 8;
                }
                break;
            case 1000:
                // Back returns to the map in map mode, or to the main menu otherwise.
                if (GameObject.mapMode) {
                    state = 24;
                    return;
                } else {
                    state = 9;
                    showMenu(-1, mainMenuItems);
                }
            }

            return;
        case 8:
            switch(selection = pollSelection()) {
            case 0:
                // Yes sets tile state 15 and no sets 19.
                LevelManager.setTileState(15);
                state = 0;
                break;
            case 1:
                LevelManager.setTileState(19);
                state = 0;
                break;
            case 1000:
                state = 7;
                showMenuAt(14, menuCodesA, GameObject.difficulty);
            }

            // Both answers then run the story scroll. The state 0 set above is replaced by 32, so
            // the stage is entered only when the scroll ends. Back reopens the difficulty menu
            // with the current difficulty selected.
            if (selection >= 0 && selection != 1000) {
                Gfx.resetScroll();
                scrollY = (240 + scrollHeight) >> 1;
                state = 32;
                return;
            }
            break;
        case 9:
            switch(pollSelection()) {
            // Main menu: 0 is normal mode (the same branch as constructor mode 4), 1 is map mode
            // with the cursor reset, 2 is the info panel, and back changes to scene 8.
            case 0:
                GameObject.mapMode = false;
                if (LevelManager.isNoStageSelected()) {
                    state = 7;
                    showMenuAt(14, menuCodesA, 1);
                } else {
                    showMenuAt(-1, menuCodesB, 1);
                    state = 10;
                }
                Sound.reset();
                break;
            case 1:
                GameObject.mapMode = true;
                state = 24;
                LevelManager.resetCursor();
                Sound.reset();
                break;
            case 2:
                InfoPanel.open();
                state = 27;
                break;
            case 1000:
                Scene.changeScene(8);
            }
            break;
        case 10:
            switch(pollSelection()) {
            case 0:
                state = 23;
                showMenuAt(29, yesNoItems, 1);
                break;
            case 1:
                state = 11;
                break;
            case 1000:
                state = 9;
                showMenu(-1, mainMenuItems);
            }
            break;
        case 11:
            LevelManager.refreshTileState();
            // Stage list: CONFIRM or key 0x20000 enters the selected stage, key 262144 returns to
            // the main menu, and RIGHT opens the sound panel.
            if (InputKeys.isJustPressed(InputKeys.CONFIRM | 0x20000)) {
                state = 0;
                return;
            }

            if (InputKeys.isJustPressed(262144)) {
                state = 9;
                showMenu(-1, mainMenuItems);
                return;
            }

            if (InputKeys.isJustPressed(InputKeys.RIGHT)) {
                state = 14;
                Sound.showPanel();
                return;
            }
            break;
        case 14:
            // updatePanel returns true once the panel is done; the stage map or the stage list
            // comes back, depending on the mode.
            if (Sound.updatePanel()) {
                if (GameObject.mapMode) {
                    state = 24;
                } else {
                    state = 11;
                }
            }
            break;
        case 15:
            // The panel opened from the pause menu returns to it.
            if (Sound.updatePanel()) {
                showMenu(41, activeMenu);
                state = 3;
            }
            break;
        case 16:
            // After the score count ends, the result screen (29) follows; confirming there changes
            // to scene 3.
            if (Sound.updateResult()) {
                state = 29;
                Sound.showResult();
            }
            break;
        case 17:
            return;
        case 18:
            boolean finished;
            // When the ending is over, either the bonus step (19) or the score count (16) follows,
            // and the ending resources are released.
            if (finished = updateEnding()) {
                if (Sound.hasEndingBonus()) {
                    state = 19;
                } else {
                    state = 16;
                    Sound.beginScore(Sound.getScore());
                }
                unloadEnding();
            }
            break;
        case 19:
            if (Sound.updateEndingBonus()) {
                state = 16;
                Sound.beginScore(Sound.getScore());
            }
            break;
        case 20:
            updateStory();
            // Key 262144 reopens the pause menu with the cursor on index 2, the entry that led
            // here; states 21 and 28 do the same with indices 3 and 1.
            if (InputKeys.isJustPressed(262144)) {
                showMenuAt(41, activeMenu, 2);
                state = 3;
                Scene.exitStageSelect();
            }
            break;
        case 21:
            scrollCredits();
            Gfx.scroll(InputKeys.isHeld(InputKeys.DOWN), InputKeys.isHeld(InputKeys.UP));
            if (InputKeys.isJustPressed(262144)) {
                showMenuAt(41, activeMenu, 3);
                state = 3;
            }
            break;
        case 22:
            return;
        case 23:
            // 0 confirms and opens the difficulty menu; 1 or back returns to state 10.
            switch(pollSelection()) {
            case 0:
                state = 7;
                showMenuAt(14, menuCodesA, 1);
                return;
            case 1:
            case 1000:
                state = 10;
                showMenuAt(-1, menuCodesB, 1);
                return;
            default:
                return;
            }
        case 24:
            // handleMapInput returning true means a stage was picked on the map, which leads to
            // the difficulty menu.
            if (LevelManager.handleMapInput()) {
                state = 7;
                showMenuAt(14, menuCodesA, 1);
                return;
            }

            if (InputKeys.isJustPressed(262144)) {
                state = 9;
                showMenu(-1, mainMenuItems);
                return;
            }

            if (InputKeys.isJustPressed(InputKeys.RIGHT)) {
                Sound.reset();
                state = 14;
                Sound.showPanel();
                return;
            }
            break;
        case 25:
            // 0x20000 and 0x40000 are the same bits as the 131072 and 262144 used elsewhere; any
            // of them or CONFIRM dismisses the unlock notice.
            if (InputKeys.isJustPressed(0x20000 | InputKeys.CONFIRM | 0x40000)) {
                state = 24;
                Sound.clearUnlock();
            }
            break;
        case 26:
            return;
        case 27:
        case 30:
            // InfoPanel.update returns false when the panel closes. State 30 came from the pause
            // menu, and 27 from the main menu or constructor mode 7, so each returns where it came
            // from.
            if (!InfoPanel.update(this)) {
                if (state == 30) {
                    showMenu(41, activeMenu);
                    state = 3;
                } else {
                    state = 9;
                    showMenu(-1, mainMenuItems);
                }
            }
            break;
        case 28:
            switch(pollSelection()) {
            case 0:
                // Confirming the quit changes to scene 3; no or back reopens the pause menu on
                // index 1.
                Scene.changeScene(3);
                break;
            case 1:
                showMenuAt(41, activeMenu, 1);
                state = 3;
                break;
            case 1000:
                showMenuAt(41, activeMenu, 1);
                state = 3;
            }
            break;
        case 29:
            if (InputKeys.isJustPressed(0x20000 | InputKeys.CONFIRM | 0x40000)) {
                Scene.changeScene(3);
            }
            break;
        case 31:
            // The pause menu of state 31 is polled every frame until closeMenu switches back to
            // savedState.
            closeMenu();
            return;
        case 32:
            // the story text scrolls upwards, faster while CONFIRM is held
            --scrollY;
            if (InputKeys.isHeld(InputKeys.CONFIRM)) {
                --scrollY;
            }

            // (240 - scrollHeight >> 1) is the top of the clip band, because subtraction binds
            // before the shift. With a height of 200 the band starts at 20, so the scroll lasts
            // until scrollY drops below -180, when the text's lower edge has passed the band's
            // top. Key 131072 skips straight to the stage; key 262144 during the scroll returns to
            // the main menu.
            if (scrollY + scrollHeight >= (240 - scrollHeight >> 1) && !InputKeys.isJustPressed(131072)) {
                if (InputKeys.isJustPressed(262144)) {
                    state = 9;
                    showMenu(-1, mainMenuItems);
                }
                break;
            }

            state = 0;
        }

    }

    public final void paint(Graphics g) {
        switch(state) {
        case 0:
        case 1:
        case 5:
            // States 0, 1 and 5 draw the loading screen only while loading and always overlay the
            // transition.
            if (LevelManager.isLoading()) {
                LevelManager.drawLoadingScreen(g);
            }

            Scene.drawTransition(g);
            break;
        case 2:
            drawGameWorld(g);
            // The border image is loaded on first use and kept in the field.
            if (border == null) {
                try {
                    border = Image.createImage("/border.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            Gfx.beginScreenSpace(g);
            // Drawn at the left edge and again with transform 2 at x 320.
            Gfx.drawImage(g, border, 0, 0, 20);
            Gfx.drawRegion(g, border, 0, 0, border.getWidth(), border.getHeight(), 2, 320, 0, 24);
            Gfx.endScreenSpace(g);
            break;
        case 3:
            Scene.drawBackground(g);
            drawHud(g);
            // The arrow is hidden on level 15, where the pause menu has no sound panel shortcut.
            if (!LevelManager.isLevel15()) {
                Gfx.beginScreenSpace(g);
                arrowSprite.draw(g, 0, 0);
                Gfx.endScreenSpace(g);
            }

            Scene.setSoftKeys(0, 1);
            Scene.drawSoftKeys(g);
            break;
        case 4:
        case 17:
        case 22:
        case 26:
            break;
        case 6:
            Gfx.beginScreenSpace(g);
            g.setColor(16777215);
            Gfx.fillRect(g, 0, 0, 320, 240);
            Gfx.endScreenSpace(g);
            // The boss picture goes over a white screen fill and under the stage-name backdrop.
            dialogSprite.draw(g, 0, 0);
            backdrop.draw(g, 0, 0);
            break;
        case 7:
        case 8:
        case 9:
        case 10:
        case 23:
        case 28:
            Scene.drawBackground(g);
            drawHud(g);
            Scene.drawSoftKeys(g);
            break;
        case 11:
            Scene.drawBackground(g);
            LevelManager.drawStageSelect(g);
            Gfx.beginScreenSpace(g);
            arrowSprite.draw(g, 0, 0);
            Gfx.endScreenSpace(g);
            Scene.setSoftKeys(0, 1);
            Scene.drawSoftKeys(g);
            break;
        case 14:
        case 15:
            Scene.drawBackground(g);
            Gfx.beginScreenSpace(g);
            Sound.drawPanel(g);
            Gfx.endScreenSpace(g);
            break;
        case 16:
            Scene.drawBackground(g);
            Sound.drawScore(g);
            Scene.setSoftKeys(0, 1);
            Scene.drawSoftKeys(g);
            break;
        case 18:
            // The ending is drawn inside screen space on black. drawEnding leaves screen space
            // briefly and re-enters it before returning, so this begin/end pair stays matched.
            Gfx.beginScreenSpace(g);
            g.setColor(0);
            Gfx.fillRect(g, 0, 0, 320, 240);
            drawEnding(g);
            Gfx.endScreenSpace(g);
            break;
        case 19:
            Scene.drawBackground(g);
            Sound.drawEndingBonus(g);
            break;
        case 20:
            Scene.drawBackground(g);
            drawHud(g);
            drawStory(g);
            Scene.drawSoftKeys(g);
            break;
        case 21:
            drawCredits(g);
            Scene.drawSoftKeys(g);
            break;
        case 24:
            Scene.drawBackground(g);
            LevelManager.drawStageMap(g);
            Gfx.beginScreenSpace(g);
            arrowSprite.draw(g, 0, 0);
            Gfx.endScreenSpace(g);
            Scene.setSoftKeys(0, 1);
            Scene.drawSoftKeys(g);
            break;
        case 25:
            Scene.drawBackground(g);
            LevelManager.drawCursorPanel(g);
            Scene.setSoftKeys(0, 1);
            Scene.drawSoftKeys(g);
            break;
        case 27:
        case 30:
            Scene.drawBackground(g);
            Scene.drawTitle(g, 9, 120, Layout.screenHeight >> 1);
            Scene.setSoftKeys(-1, 1);
            InfoPanel.draw(g, 60);
            Sound.drawInfo(g);
            Scene.drawSoftKeys(g);
            if (Device.skipOverlay) {
                return;
            }
            break;
        case 31:
            paintOverlay(g);
            break;
        case 29:
            Scene.drawBackground(g);
            Sound.drawResult(g);
            Scene.setSoftKeys(0, 1);
            Scene.drawSoftKeys(g);
            return;
        case 32:
            Scene.drawBackground(g);
            g.setColor(16777215);
            // Clips drawing to a band of height scrollHeight, centred in a 240-pixel-high area, so
            // only the part of the story inside it shows; the clip is reset afterwards.
            g.setClip(0, (240 - scrollHeight) >> 1, 240, scrollHeight);
            Gfx.drawLines(g, storyLines, 20, scrollY, 200, storyLines.length * Layout.lineHeight, fonts[1]);
            g.setClip(0, 0, 240, 240);
            Scene.setSoftKeys(0, 1);
            Scene.drawSoftKeys(g);
            break;
        default:
            return;
        }

    }

    public final void unload() {
        // Releases the level and all objects before asking for garbage collection.
        LevelManager.unloadLevel();
        GameObject.clearAll();
        System.gc();
    }

    public final void load() {
        loadStageData();
        arrowSprite = Sprite.load("/equip_arrow.dat")[0].createAnimation(0, true, 0);
        Sound.load();
        LevelManager.loadTips();
        // Story lines are wrapped only on the first load because they are static; later loads
        // reuse them.
        if (storyLines == null) {
            String story = Gfx.loadStrings("/story")[0];
            storyLines = Gfx.wrapText(story, 200, fonts[1]);
            scrollHeight = storyLines.length * Layout.lineHeight;
            if (scrollHeight > 200) {
                scrollHeight = 200;
            }
        }

    }

    private void loadStageData() {
        // Element 0 of the stage-name sprite set; its animation 0 is the backdrop, and higher
        // indices serve the boss intro.
        stageData = Sprite.load("/stage_name.dat")[0];
        backdrop = stageData.createAnimation(0, true, 0);
    }

    private void drawGameWorld(Graphics g) {
        // With the level paused, only tiles, the front layer and the status bar are drawn.
        // Otherwise the layers go from back to front in this order, so moving a call changes what
        // covers what.
        LevelManager.drawTiles(g);
        if (LevelManager.isPaused()) {
            GameObject.drawFrontLayer(g);
            StatusBar.draw(g);
        } else {
            GameObject.drawBackLayer(g);
            Projectiles.draw(g);
            GameObject.drawObjects(g);
            Effects.draw(g);
            Projectiles.drawTop(g);
            LevelManager.drawBorders(g);
            LevelManager.drawFog(g);
            Particles.draw(g);
            Popup.draw(g);
            GameObject.drawFrontLayer(g);
            StatusBar.draw(g);
            LevelManager.drawFlash(g);
            GameObject.drawOverlay(g);
        }
    }

    private void loadEnding() {
      // Only part 2 of /oe.dat is requested. If loading fails the method returns with endingBack
      // unset, and drawEnding then draws nothing.
      boolean[] parts = new boolean[4];
      parts[2] = true;
      Sprite[] s;
      if ((s = Sprite.loadParts("/oe.dat", parts)) == null) {
         return;
      } else {
         endingFront = s[2].createAnimation(1, true, 0);
         endingBack = s[2].createAnimation(0, true, 0);
         staffLines = Gfx.loadStrings("/staffString");
         lineIndex = 0;
         Scene.textLines = Gfx.wrapText(staffLines[lineIndex], 240, fonts[1]);
         lineDuration = 640 / staffLines.length;
         // A 20-frame hold in phase 0 comes before the first line's timer.
         frameCounter = 20;
         scrollOffset = 0;

         try {
            endingBackground = Image.createImage("/ending_stage1.png");
         } catch (IOException e) {
            e.printStackTrace();
         }

         try {
            Image image = Image.createImage("/a/player.png");
            playerSprite = new Sprite(image, "/a/player_02").createAnimation(0, true, 0);
            playerSprite2 = new Sprite(image, "/a/player_03").createAnimation(8, true, 0);
            shadowSprite = new Sprite("/a/shadow").createAnimation(0, false, 0);
         } catch (IOException e) {
            e.printStackTrace();
         }

         endingPhase = 0;
      }
   }

    private boolean updateEnding() {
      // The counter is decremented before the phase check, so a phase lasts its start value in
      // calls.
      if (frameCounter > 0) {
         --frameCounter;
      }

      switch(endingPhase) {
      case 0:
         if (frameCounter == 0) {
            frameCounter = lineDuration;
            endingPhase = 1;
            return false;
         }
         break;
      case 1:
         if (frameCounter == 0) {
            // After the last line's time runs out the ending reports done; otherwise the next line
            // is wrapped into Scene.textLines and gets a fresh lineDuration.
            if (lineIndex >= staffLines.length - 1) {
               return true;
            }

            ++lineIndex;
            Scene.textLines = Gfx.wrapText(staffLines[lineIndex], 240, fonts[1]);
            frameCounter = lineDuration;
         }

         // 32 units per frame is half a pixel. At -10240 (160 pixels) the three copies, spaced 160
         // apart, have moved one spacing, so adding 10240 back shifts them by exactly that step.
         scrollOffset -= 32;
         if (scrollOffset < -10240) {
            scrollOffset += 10240;
         }

         // Key 262144 skips the rest of the ending; it is checked only in phase 1.
         if (InputKeys.isJustPressed(262144)) {
            return true;
         }
      }

      return false;
    }

    private void drawEnding(Graphics g) {
        if (endingBack == null) {
                  return;
               } else {
                  int i;
                  switch(endingPhase) {
                  case 0:
                     // The player sprites at 209, 203 are drawn outside screen space, between the
                     // back and front layers.
                     endingBack.draw(g, 0, 0);
                     Gfx.endScreenSpace(g);
                     shadowSprite.draw(g, 209, 203);
                     playerSprite2.draw(g, 209, 203);
                     playerSprite.draw(g, 209, 203);
                     Gfx.beginScreenSpace(g);
                     endingFront.draw(g, 0, 0);
                     return;
                  case 1:
                     endingBack.draw(g, 0, 0);
                     Gfx.endScreenSpace(g);
                     shadowSprite.draw(g, 209, 203);
                     playerSprite2.draw(g, 209, 203);
                     playerSprite.draw(g, 209, 203);
                     Gfx.beginScreenSpace(g);
                     if (endingBackground != null) {
                        for(i = 0; i < 3; ++i) {
                           // Three copies 160 pixels apart, all shifted up by scrollOffset >> 6,
                           // i.e. by 0 to -160 pixels.
                           Gfx.blitImage(g, endingBackground, 0, (scrollOffset >> 6) + 160 * i, 20);
                        }
                     }

                     endingFront.draw(g, 0, 0);
                     g.setColor(16777215);
                     Gfx.endScreenSpace(g);

                     // Lines are centred at x 160, 24 pixels apart, starting at y 80.
                     for(i = 0; i < Scene.textLines.length; ++i) {
                        Gfx.drawString(g, Scene.textLines[i], 160, 120 + 24 * i - 40, 17, fonts[1]);
                     }

                     Gfx.beginScreenSpace(g);
                     Gfx.drawString(g, "Skip", 319, 239, 40, fonts[1]);
                  }

               }
            }

    private void unloadEnding() {
        // Drops the ending references and then requests collection.
        endingFront = null;
        endingBack = null;
        endingBackground = null;
        staffLines = null;
        playerSprite = null;
        playerSprite2 = null;
        shadowSprite = null;
        System.gc();
    }

    private void restoreState() {
        // Reopens the menu or panel a state needs after the pause menu replaced it; states without
        // one, such as play, need nothing.
        switch(state) {
        case 3:
            showMenu(41, activeMenu);
            break;
        case 7:
            showMenuAt(14, menuCodesA, 1);
            break;
        case 8:
            showMenuAt(44, yesNoItems, 1);
            break;
        case 9:
            showMenu(-1, mainMenuItems);
            break;
        case 10:
            showMenuAt(-1, menuCodesB, 1);
            break;
        case 14:
        case 15:
            Sound.showPanel();
            break;
        case 20:
            enterStageSelect();
            break;
        case 23:
            showMenuAt(29, yesNoItems, 1);
            break;
        case 28:
            showMenuAt(43, yesNoItems, 1);
            break;
        case 29:
            Sound.showResult();
        }

    }

    public final void pause() {
        Scene.audio.setPaused(true);
        // States 3 and 31 already show a menu, so pausing there only pauses audio.
        if (state != 3 && state != 31) {
            // during play the regular game menu opens; elsewhere the pause menu remembers the state to return to
            switch(state) {
            case 2:
                // When play can't open the game menu, this case falls through to default and parks
                // state 2 under the pause menu.
                if (!GameObject.isBusy() && !LevelManager.isEndingLevel() && !LevelManager.isLevel19()) {
                    GameObject.pauseAll();
                    showMenu(41, activeMenu);
                    state = 3;
                    return;
                }
            default:
                showMenu(41, pauseMenuItems);
                savedState = state;
                state = 31;
            }
        }
    }

    public final void paintOverlay(Graphics g) {
        Scene.drawBackground(g);
        drawHud(g);
        Scene.setSoftKeys(0, 1);
        Scene.drawSoftKeys(g);
    }

    public final boolean closeMenu() {
        int selection;
        // Returns true and restores savedState when index 0 or back is chosen, or when CONFIRM,
        // 0x20000 or 0x40000 was just pressed; any other result keeps the pause menu up.
        if ((selection = pollSelection()) != 0 && selection != 1000 && !InputKeys.isJustPressed(InputKeys.CONFIRM | 0x20000 | 0x40000)) {
            return false;
        } else {
            state = savedState;
            restoreState();
            return true;
        }
    }

    public final void release() {
    }
}
