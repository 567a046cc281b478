/*
 * Runs the menus and the play session as one state machine keyed by menuState, where update
 * advances the logic for a state and render draws that same state. A typical route goes from the
 * start menu (10) or the difficulty menu (7) to the record list (11), then to 0 (enter the stage),
 * 1 (load), 5 and 6 (loader splash) and 2 (play). From play, state 3 is the pause menu, with
 * options (20), help (21) and quit confirmation (28) under it. After a stage the flow goes back to
 * 11 or 0, or through 18, 19 and 16 to 29. pause() keeps the interrupted state in savedState
 * behind prompt 31, and isDone later restores it. Option lists are shared GameState data filled by
 * setOptions and read through pollSelection.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameFlow extends GameState {
	// 界面状态
	private byte menuState;
	private byte savedState;
	
	// 选项组
	private static final byte[][] difficultyOptions = {{15, 16, 17}, {-15, -16, -17}};
	private static final byte[][] startOptions = {{12, 13}, {-12, -13}};
	private static final byte[][] pauseOptions = {{42, 43, 5, 6}, {-42, -43, -5, -6}};
	/**
	 * Static, so it outlives each GameFlow instance; state 0 resets it on every stage entry.
	 */
	private static byte[][] currentPauseOptions = pauseOptions;
	
	private AnimatedSprite loader = null;
	/**
	 * Counts down the ticks of splash state 6.
	 */
	private int timeout = 0;
	
	public GameFlow() {
		
	}
	
	/**
	 * Type 4 opens the difficulty menu when there is no record and the start menu otherwise. Type
	 * 5 goes to 24, where update does nothing. Any other type leaves state 0, so the first update
	 * enters a stage.
	 */
	public GameFlow(int stateType) {
		switch (stateType) {
		case 4:
			if (StageManager.isRecordEmpty()) {
				menuState = 7;
				setOptionsAt(14, difficultyOptions, 1);
			}
			else {
				setOptionsAt(-1, startOptions, 1);
				menuState = 10;
			}
			Player.resetAmmo();
			break;
		case 5:
			menuState = 24;
			Player.resetAmmo();
			break;
			
		}
		audio.setMuted(true);
	}
	
	public final void update() {
		switch (menuState) {
			// 新游戏
		case 0:
			// Entering the stage and loading are split across ticks: state 1 calls advanceLoad
			// once per update until isLoading turns false.
			StageManager.enterStage();
			menuState=1;
			currentPauseOptions = pauseOptions;
			return;
		case 1:
			if (StageManager.isLoading()) {
				StageManager.advanceLoad();
			}
			else {
				menuState = 5;
				return ;
			}
			return;
			// 游戏
		case 2:
			
			// The world stands still while a quick-time prompt runs or the stage menu is open, but the
			// compass keeps blinking.
			if (QuickTimeEvent.isActive()) {
				QuickTimeEvent.update();
			} else if (!StageManager.isPaused()) {
				GameObject.updateAll();
			}
			Compass.tickBlink();

			// When the stage is over, game over restarts through state 0 and a pending transition
			// goes to state 18. Otherwise the round screen (11) is shown.
			if (GameObject.isStageOver()) {
				
				// On a nightmare stage, stage 19 is selected and restarted through state 0.
				if (StageManager.isNightmareStage()) {
					StageManager.setSelectedStage(19);
					menuState = 0;
				} else {
					if (StageManager.isEndingScene()) {
						menuState = 18;												
					}
					else {
						StageManager.clearRecordSelection();
						menuState = 11;
						StageManager.moveRecordCursor(true);
					}
				}
				
				StageManager.unloadStage();
			}
			
			else if (Input.isPressed(Input.fireKey) && GameObject.canPlayerAct()) {
				if (!GameObject.isStageFailed()) {
					if (StageManager.isStage4Third()){
						menuState = 18;
					}
					else {
						StageManager.moveRecordCursor(!GameObject.isStageFailed());
						
						menuState = 11;
					}
				} 
				else {
					StageManager.moveRecordCursor(!GameObject.isStageFailed());
					
					menuState = 11;
				}
				
				StageManager.unloadStage();
			}
		
			
			
			// 菜单
			if (Input.isPressed(262144) && !GameObject.isCountingDown() && !StageManager.isEndingScene() && !StageManager.isWakeupStage()) {
				GameObject.stopMusic();
				
				setOptions(41, StageManager.isNightmareStage() ? pauseOptions : currentPauseOptions);
				menuState = 3;
				
				audio.setMuted(false);
			} 

			if (Input.isPressed(131072)) {
				return ;
			}

			return;
		case 3:
			audio.setMuted(true);
			
			// pollSelection returns the chosen index, or 1000 to go back; 0 and 1000 both resume
			// play, and 4 does nothing.
			switch (pollSelection()) {
			case 0:
				GameObject.resumeGame();
				menuState = 2;
				Animator.setPaused(false);
				break;
			case 2:
				prepareOptions();
				menuState = 20;
				break;
			case 3:
				resetHelp();
				menuState = 21;
				break;
			case 4:
				break;
			case 1:
				menuState = 28;
				setOptionsAt(43, yesNoOptions, 1);
				break;
			case 1000:
				GameObject.resumeGame();
				menuState = 2;
				Animator.setPaused(false);
				break;
			}
			return;
		case 4:
			break;
		case 5:
			if (GameState.isBusy()) {
				return;
			}
			
			int level = StageManager.getLoaderLevel();

			// A loader level of -1 skips the splash and starts the stage music at once.
			if (StageManager.getLoaderLevel() == -1) {
				menuState = 2;
				audio.play(StageManager.getStageMusic(), true);
				return;
			}

			loader.newAnimator(level + 1, true, 0);
			timeout = 50;
			menuState = 6;
			
			return;
		case 6:
			if (timeout > 0) {
				timeout--;
			}

			// The splash ends after 50 ticks or at the first key press, whichever comes first.
			if (timeout == 0 || Input.anyPressed()) {
				menuState = 2;
				audio.play(StageManager.getStageMusic(), true);

				return;
			}
			
			break;
		case 7:
			// 关卡选择
			int choice;
			// Choices 0 to 2 set the difficulty directly.
			switch (choice = pollSelection()) {
			case 1000:
				menuState = 9;
				setOptions(-1, storyOptions);
				break;
			case 0:
			case 1:
			case 2:
				GameObject.setDifficulty(choice);
				StageManager.clearRecordSelection();
				menuState = 11;
				StageManager.moveRecordCursor(true);
				break;
			}
			return;
		case 8:
			return;
		case 9:
			// 主界面
			switch (pollSelection()) {
			case 1000:
				// Going back from the main menu leaves for GameState 8.
				GameState.setState(8);
				break;
			case 0:
				// Same branching as the constructor's type 4.
				if (StageManager.isRecordEmpty()) {
					menuState = 7;
					setOptionsAt(14, difficultyOptions, 1);
				}
				else {
					setOptionsAt(-1, startOptions, 1);
					menuState = 10;
				}
				Player.resetAmmo();
				break;
			case 1:
				break;
			}
			return;
		case 10:
			switch (pollSelection()) {
			case 1000:
				menuState = 9;
				setOptions(-1, storyOptions);
				break;
			case 0:
				// A new game over an existing record first asks for confirmation in state 23: yes
				// opens the difficulty menu, while no or back returns here.
				menuState = 23;
				
				setOptionsAt(29, yesNoOptions, 1);
				break;
			case 1:
				menuState = 11;
				break;
			}
			return;
		case 11:
			StageManager.refreshSelectedStage();
			
			// The fire key or mask 0x20000 starts the selected stage through state 0, and mask
			// 262144 goes back to the main menu.
			if (Input.isPressed(Input.fireKey | 0x20000)) {
				menuState = 0;
			} else if (Input.isPressed(262144)) {
				menuState = 9;
				setOptions(-1, storyOptions);
				break;
			}
			
			return;
		case 14:
			return;

		case 15:
			break;
		case 16:
			// Repeats until updateAllClear reports that it is done, then state 29 leaves for
			// GameState 3.
			if (Player.updateAllClear()) {
				menuState = 29;
				return;
			}
			
			break;
		case 17:
			return;
		case 18:
			// If no bonus weapon is offered, the weapon panel is skipped and the all-clear screen
			// shows at once.
			if (Player.offerBonusWeapon()) {
				menuState = 19;
			}
			else {
				menuState = 16;
				Player.showAllClear();
			}
			break;
		case 19:
			if (Player.updateWeaponPanel()) {
				menuState = 16;
				Player.showAllClear();
			}
			
			break;
		case 20:
			// 设置
			
			handleOptions();
			
			if (Input.isPressed(262144)) {
				// Each way back to the pause menu puts the cursor on the entry that opened the
				// screen: 2 for options, 3 for help and 1 for quit.
				setOptionsAt(41, currentPauseOptions, 2);
				menuState = 3;
				GameState.saveSettings();
			}
			
			break;
		case 21:
			// 帮助
			updateHelp();
			
			// Scrolls the help text while down or up is held.
			Draw.setOffset(Input.isHeld(Input.downKey),
					Input.isHeld(Input.upKey));
			
			if (Input.isPressed(262144)) {
				setOptionsAt(41, currentPauseOptions, 3);
				menuState = 3;
			}
			
			break;
		case 22:
			return;
		case 23:
			switch (pollSelection()) {
			case 1000:
			case 1:
				menuState = 10;
				setOptionsAt(-1, startOptions, 1);
				break;
			case 0:
				menuState = 7;
				setOptionsAt(14, difficultyOptions, 1);
				break;
			}
			
			return;
		case 24:
			return;
		case 25:
			break;
		case 26:
			break;
		case 27:
			break;
		case 28:
			switch (pollSelection()) {
			case 1000:
				setOptionsAt(41, currentPauseOptions, 1);
				menuState = 3;
				break;
			case 0:
				// Confirming the quit leaves for GameState 3.
				GameState.setState(3);
				break;
			case 1:
				setOptionsAt(41, currentPauseOptions, 1);
				menuState = 3;
				break;
			}
			
			return;
		case 29:
			GameState.setState(3);
			return;
		case 30:
			break;
		case 31:
			// The result isn't needed here, because isDone switches back to savedState itself.
			isDone();
			break;

		}

	}

	public final void render(Graphics g) {
		switch (menuState) {
		case 0:
			if (StageManager.isLoading()) {
				StageManager.drawLoading(g);
			}
			break;
		case 1:
			if (StageManager.isLoading()) {
				StageManager.drawLoading(g);
			}
			break;
		case 2:
			// 游戏中
			paintPlaying(g);
			break;
		case 3: // 暂停中
			GameState.clearScreen(g);
			drawMenu(g);
			
			GameState.setSoftKeys(0, 1);
			GameState.drawSoftKeys(g);
			break;
		case 4:
			break;
		case 5:
			if (StageManager.isLoading()) {
				StageManager.drawLoading(g);
			}
			break;
		case 6: // 等待界面
			g.setColor(0xffffff);
			// Fills a 256 by 320 area with white.
			Draw.fillRect(g, 0, 0, 256, 320);
			break;
		case 7:
		case 10:
		case 9:
		case 8:
		case 23:
		case 28:
			GameState.clearScreen(g);
			drawMenu(g);
			
			GameState.drawSoftKeys(g);
			break;

		case 11:
			GameState.clearScreen(g);
			StageManager.drawRecordList(g);
			
			GameState.setSoftKeys(0, 1);
			GameState.drawSoftKeys(g);
			
			break;
		case 12:
			break;

		case 13:
			break;

		case 14:
			break;
		case 15:
			break;
		case 16:
			GameState.clearScreen(g);
			Player.drawAllClear(g);
			
			GameState.setSoftKeys(0, 1);
			GameState.drawSoftKeys(g);
			break;
		case 17:
			break;
		case 18:
			break;
		case 19:
			GameState.clearScreen(g);
			Player.drawWeaponPanel(g);
			break;
		case 20:
			GameState.clearScreen(g);
			drawMenu(g);
			
			drawOptions(g);
			GameState.drawSoftKeys(g);
			break;
		case 21:
			drawHelpTitled(g);
			GameState.drawSoftKeys(g);
			break;
		case 22:
			break;
		case 24:
			break;
		case 25:
			break;
		case 26:
			break;
		case 27:
			break;
		case 29:
			break;
		case 30:
			break;
		case 31:
			renderTransition(g);
			break;
		}
	}

	public final void unload() {
		// Releases stage data and game objects, then asks for a garbage collection.
		StageManager.unloadStage();
		GameObject.clearAll();
		System.gc();
	}
	
	public final void resume() {
		
	}
	
	public final void load() {
		Player.loadGunInfo();
		StageManager.loadTips();
	}
	
	public final void pause() {
		audio.setMuted(true);
		
		// States 3 and 31 are already paused. In play the pause menu opens when it is allowed.
		// Every other state, including play during a countdown, is kept in savedState behind the
		// resume prompt.
		switch (menuState) {
		case 3:
		case 31:
			return;
		
		case 2:
			if (!GameObject.isCountingDown() && !StageManager.isEndingScene() && !StageManager.isWakeupStage()) {
				GameObject.stopMusic();
				
				setOptions(41, currentPauseOptions);
				menuState = 3;
				
				return;
			}
		}
		
		setOptions(41, resumeOptions);
		savedState = menuState;
		menuState = 31;
	}
	
	private void paintPlaying(Graphics g) {
		StageManager.drawMap(g);

		// While the stage is paused only the map and the HUD are drawn.
		if (StageManager.isPaused()) {
			GameObject.drawPlayerHud(g);
		} else {
			
			
			// Later calls paint over earlier ones: the front layer goes above the back one, then the
			// overlay, with the HUD on top.
			GameObject.drawBackLayer(g);
			GameObject.drawFrontLayer(g);
			EffectPool.drawAll(g);
			Compass.paint(g);
		
			// 前景
			StageManager.drawFrame(g);
			
			GameObject.drawPlayerHud(g);
			
			//遮罩
			StageManager.drawFlash(g);
			
			GameObject.drawResultScreen(g);

			QuickTimeEvent.render(g);
		}
	}
	
	private void restoreOptions(){
		// The resume prompt replaced the shared option list, so the list of the restored state has
		// to be rebuilt. States with no menu, such as play, need nothing.
		switch (menuState) {
		case 3:
			setOptions(41, currentPauseOptions);
			return;
		case 7:
			setOptionsAt(14, difficultyOptions, 1);
			return;
		case 8:
			setOptionsAt(44, yesNoOptions, 1);
			return;
		case 9:
			setOptions(-1, storyOptions);
			return;
		case 10:
			setOptionsAt(-1, startOptions, 1);
			return;
		case 14:
			return;
	
		case 15:
			break;
	
		case 20:
			prepareOptions();
			return;
		case 23:
			setOptionsAt(29, yesNoOptions, 1);
			return;
		case 28:
			setOptionsAt(43, yesNoOptions, 1);
			break;
		}

	}
	
	public final void renderTransition(Graphics g) {
		GameState.clearScreen(g);
		drawMenu(g);
		
		GameState.setSoftKeys(0, 1);
		GameState.drawSoftKeys(g);
	}
	
	public final boolean isDone() {
		int result;
		
		// pollSelection runs once per call: choice 0, back (1000) or any of the three key masks
		// returns to the saved state.
		if ((result = pollSelection()) == 0
				|| result == 1000
				|| Input.isPressed(Input.fireKey | 0x20000 | 0x40000)) {
			menuState = savedState;
			restoreOptions();
			
			return true;
		}
		
		return false;
	}
}
