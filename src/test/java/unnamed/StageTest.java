/*
 * Cases run in name order on one game with the loop stopped, each starting where the last stopped:
 * the first stage in play, pausing when the host hides or turns the screen, the camera's limits,
 * how clears and deaths change store record 1, quitting and continuing, the last clear, and a
 * stored position out of range. menuState 2 is play, 3 the pause and 11 the round screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest {
	@BeforeClass
	public static void start() throws Exception {
		Host.startStopped();
		Host.toStage();
	}

	private static int menuState() {
		return ((Byte) Host.get(Host.state(), "menuState")).intValue();
	}

	/**
	 * Byte 1 holds the selected stage after a clear; after the last clear, byte 0 is -1.
	 */
	private static byte[] record() {
		return RecordStore2.readRecord((byte) 1);
	}

	/**
	 * Waits for the result banner, then confirms it.
	 */
	private static void confirmResult() {
		for (int i = 0; i < 300 && !GameObject.canPlayerAct(); i++) Host.tick(0);
		Host.tick(Input.fireKey);
	}

	/**
	 * From the round screen: confirm, then the loading steps until play.
	 */
	private static void play() {
		assertEquals(11, menuState());
		Host.tick(Input.fireKey);
		for (int i = 0; i < 100 && menuState() != 2; i++) Host.tick(0);
		assertEquals(2, menuState());
	}

	@Test
	public void a_theRoundScreenLoadsTheFirstStage() {
		assertEquals(2, menuState());
		assertEquals(0, StageManager.currentStage);
		assertFalse(StageManager.isLoading());
		// mapRows counts along x and mapCols along y, as b_ uses them: 14 × 24 = 336 pixels wide,
		// 30 × 24 = 720 tall.
		assertEquals(14, StageManager.mapRows);
		assertEquals(30, StageManager.mapCols);
		assertNotNull(MapData.getTile(0, 0));
		assertNotNull(GameObject.stage);
		assertEquals(0, record()[0]);
		assertEquals(0, record()[1]);
	}

	/**
	 * Whether the canvas draws the landscape notice (white from the corner) or the game.
	 */
	private static boolean showsNotice() {
		Image frame = Image.createImage(256, 320);
		Host.canvas.drawFrame(frame.getGraphics());
		int[] corner = new int[1];
		frame.getRGB(corner, 0, 1, 0, 0, 1, 1);
		// The top-left pixel, with alpha masked off, is white only when the notice is drawn.
		return (corner[0] & 0xffffff) == 0xffffff;
	}

	@Test
	public void ab_theHostHidingOrTurningTheScreenPausesPlay() {
		Host.canvas.hideNotify();
		// After hideNotify, the next update moves play (2) to pause (3); a confirm once the menu
		// settles resumes play.
		Host.canvas.update();
		assertEquals(3, menuState());
		Host.settle();
		Host.tick(Input.fireKey);
		assertEquals(2, menuState());

		Host.canvas.sizeChanged(320, 256);
		Host.canvas.update();
		assertTrue(showsNotice());
		assertEquals(2, menuState());
		Host.canvas.sizeChanged(256, 320);
		assertFalse(showsNotice());
		Host.canvas.update();
		assertEquals(3, menuState());
		Host.settle();
		Host.tick(Input.fireKey);
		assertEquals(2, menuState());
	}

	@Test
	public void b_theCameraFollowsThePlayerInsideTheMap() {
		for (int i = 0; i < 200 && Host.get(StageManager.class, "followTarget") != GameObject.stage; i++) Host.tick(0);
		assertSame(GameObject.stage, Host.get(StageManager.class, "followTarget"));
		Camera camera = StageManager.getCamera();
		for (int i = 0; i < 60; i++) {
			GameObject.stage.setPosition(335 << 6, 719 << 6);
			Host.tick(0);
			// With a 240 by 300 view the camera stays within 0 to 96 across and 0 to 420 down;
			// with the player held at 335, 719 it ends at both limits.
			assertTrue(camera.x >= 0 && camera.x <= 14 * 24 - 240);
			assertTrue(camera.y >= 0 && camera.y <= 30 * 24 - 300);
		}
		assertEquals(14 * 24 - 240, camera.x);
		assertEquals(30 * 24 - 300, camera.y);
		// A shake at the corner draws no tile beyond the map.
		RandomSource.random.setSeed(1);
		StageManager.startShake();
		Host.ticks(6);

		// A map narrower and shorter than the view is centred in it.
		StageManager.mapRows = 8;
		StageManager.mapCols = 10;
		Host.tick(0);
		// The map is now 8 × 24 = 192 wide and 10 × 24 = 240 tall, so the camera sits at (192 −
		// 240) / 2 = −24 and (240 − 300) / 2 = −30.
		assertEquals(-24, camera.x);
		assertEquals(-30, camera.y);
		StageManager.mapRows = 14;
		StageManager.mapCols = 30;
		for (int i = 0; i < 60; i++) {
			GameObject.stage.setPosition(150 << 6, 390 << 6);
			Host.tick(0);
		}
		// With room on every side the player is 120 pixels from the left and 20 below mid-height:
		// 150 − 120 = 30, 390 − 20 − 150 = 220.
		assertEquals(150 - 120, camera.x);
		assertEquals(390 - 20 - 150, camera.y);
	}

	@Test
	public void c_aClearSavesTheNextCellAndADeathKeepsIt() {
		// startTransition ends the stage as a clear; the round screen then offers stage 1 and the
		// record already holds it.
		GameObject.startTransition();
		confirmResult();
		assertEquals(11, menuState());
		assertEquals(1, StageManager.selectedStage);
		assertEquals(1, record()[1]);

		play();
		assertEquals(1, StageManager.currentStage);
		GameObject.stage.onHit(10000, null);
		confirmResult();
		assertEquals(11, menuState());
		assertEquals(1, StageManager.selectedStage);
		assertEquals(1, record()[1]);
	}

	@Test
	public void d_quittingToTheTitleAndContinuingPlaysTheSavedStage() throws Exception {
		play();
		Host.tick(0x40000);
		Host.settle();
		Host.tick(Input.downKey);
		Host.tick(Input.fireKey);
		Host.settle();
		Host.tick(Input.upKey);
		Host.tick(Input.fireKey);
		assertTrue(Host.state() instanceof TitleScene);

		// A new start reads the record back from the store.
		StageManager.clearRecordSelection();
		// clearRecordSelection drops the selection in memory, and setState(8) then 0 reruns
		// start-up, which reads record 1 back; the title then reaches menuState 10, whose confirm
		// plays stage 1.
		GameState.setState(8);
		GameState.setState(0);
		Host.toTitle();
		Host.tick(Input.fireKey);
		Host.settle();
		Host.tick(Input.fireKey);
		Host.settle();
		Host.tick(Input.fireKey);
		Host.settle();
		assertEquals(10, menuState());
		Host.tick(Input.fireKey);
		play();
		assertEquals(1, StageManager.currentStage);
	}

	@Test
	public void e_clearingTheLastStageEndsTheRecord() {
		GameObject.startTransition();
		confirmResult();
		play();
		// Clears do not count up by one: after stage 1 come 12, then 14.
		assertEquals(12, StageManager.currentStage);
		GameObject.startTransition();
		confirmResult();
		play();
		assertEquals(14, StageManager.currentStage);
		GameObject.startTransition();
		confirmResult();
		for (int i = 0; i < 300 && menuState() != 16; i++) Host.tick(0);
		Host.tick(Input.fireKey);
		Host.ticks(2);
		assertTrue(Host.state() instanceof TitleScene);
		assertTrue(StageManager.isRecordEmpty());
		assertEquals(-1, record()[0]);
		assertEquals(15, record()[record().length - 1]);
	}

	@Test
	public void f_aStoredPositionOutsideTheLayoutKeepsTheUnlockedLevel() throws Exception {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);
		// A record written by hand: 3 and 0 before the player's stats, 12 after; loadRecord must
		// drop the position yet keep 12 as the unlocked level.
		out.writeByte(3);
		out.writeByte(0);
		Player.saveStats(out);
		out.writeByte(12);
		RecordStore2.writeStream((byte) 1, buffer);

		StageManager.loadRecord();
		assertTrue(StageManager.isRecordEmpty());
		assertEquals(0, StageManager.selectedStage);
		assertEquals(12, ((Byte) Host.get(StageManager.class, "unlockedLevel")).intValue());
	}
}
