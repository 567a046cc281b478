/*
 * Plays the first stage by ticking with no key while the player's y grows. Each test checks one
 * object, looked up by its id, as the player reaches it. The player and the object vector read by
 * reflection are static and shared. The tests build on each other's progress, so their letter
 * prefixes under NAME_ASCENDING set their order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Plays the shipped first stage (/s/stage1_1.obj2 and .pzl) from a new game on Normal: the
 * companion, a trap's prompt, a barrier that drops a health item, spawners whose enemies chase
 * the player, an event with a kill task, and the event that clears the stage.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
	private static Player player;
	private static Vector objects;

	@BeforeClass
	public static void start() throws Exception {
		Host.startStopped();
		Host.toStage();
		player = GameObject.stage;
		objects = (Vector) Host.get(GameObject.class, "objects");
		Host.tick(Input.upKey);
	}

	private static GameObject object(int id) {
		return GameObject.getObjectById(id);
	}

	private static void walkUntilY(int pixelY) {
		// Positions keep 6 fraction bits, so pixel 120 is y 7680. The loop stops after 600 ticks
		// if that y is never reached.
		for (int i = 0; i < 600 && player.y >> 6 < pixelY; i++) Host.tick(0);
	}

	@Test
	public void aTheStageFileCreatesEachRecordWithItsLinks() {
		// The list is in stage-file order, and id n is element n-1, so the barrier is id 3.
		Class[] expected = {Satellite.class, Trap.class, Barrier.class, Cannon.class, EnemySpawner.class, Event.class,
				EnemySpawner.class, Event.class};
		assertEquals(expected.length, objects.size());
		for (int i = 0; i < expected.length; i++) assertSame(expected[i], objects.elementAt(i).getClass());
		assertSame(object(1), GameObject.companion);
		// Health uses the same 6-bit scale: 6 << 6 is 384, or 6 whole units.
		assertEquals(6 << 6, GameObject.companion.health);
		assertSame(object(4), object(3).triggerTargets[0]);
		assertSame(object(7), object(6).triggerTargets[0]);
		assertEquals(1, object(4).linkMode);
		assertEquals(1, object(7).linkMode);
	}

	@Test
	public void bTheTrapOnThePathStartsThePromptAndItsTimeoutCostsHealth() {
		walkUntilY(120);
		assertFalse(QuickTimeEvent.isActive());
		// Waits up to 60 frames for the trap's prompt, then gives no input so that it times out.
		for (int i = 0; i < 60 && !QuickTimeEvent.isActive(); i++) Host.tick(0);
		assertTrue(QuickTimeEvent.isActive());
		int y = player.y;
		for (int i = 0; i < 100 && QuickTimeEvent.isActive(); i++) Host.tick(0);
		assertFalse(QuickTimeEvent.isActive());
		assertEquals(y, player.y);
		// Player health goes from 768 (12 << 6) to 640, a loss of 2 units. The companion must stay
		// within 40 pixels.
		assertEquals(768 - 128, player.health);
		assertTrue(Math.abs(GameObject.companion.y - player.y) >> 6 < 40);
	}

	@Test
	public void cTheBrokenBarrierDropsAnItemThatHealsWhenShot() {
		// Health is set low so that the heal shows in full: 128 + 384 = 512.
		player.health = 128;
		GameObject barrier = object(3), item = object(4);
		for (int i = 0; i < 300 && !item.finished; i++) Host.tick(0);
		assertTrue(barrier.finished);
		assertTrue(item.awake);
		assertTrue(item.finished);
		assertEquals(128 + (6 << 6), player.health);
	}

	@Test
	public void dEnemiesWakeOnScreenAndTheEventHoldsThePlayerUntilItsOwnAreKilled() {
		// Spawner 5 wakes once it is on screen, while spawner 7 stays asleep until event 6 engages
		// the player.
		GameObject free = object(5), event = object(6), held = object(7);
		assertFalse(held.awake);
		walkUntilY(400);
		assertTrue(free.awake);
		for (int i = 0; i < 100 && !player.engaged; i++) Host.tick(0);
		assertTrue(player.engaged);
		assertTrue(held.awake);
		for (int i = 0; i < 600 && player.engaged; i++) Host.tick(0);
		assertFalse(player.engaged);
		assertTrue(event.finished);
		int killed = 0;
		for (int i = 0; i < GameObject.spawnQueue.size(); i++) {
			GameObject enemy = (GameObject) GameObject.spawnQueue.elementAt(i);
			// Counts only the spawned enemies whose source is this event and whose health has
			// reached 0. The event ends after three such kills.
			if (enemy.triggerSource == event && enemy.health == 0) killed++;
		}
		assertEquals(3, killed);
	}

	@Test
	public void eTheLastEventClearsTheStageAndConfirmGoesOn() {
		for (int i = 0; i < 600 && !GameObject.canPlayerAct(); i++) Host.tick(0);
		assertTrue(GameObject.canPlayerAct());
		assertFalse(GameObject.isStageFailed());
		Host.tick(Input.fireKey);
		// The field is a Byte, so the expected value is boxed. Fire after the clear leads to menu
		// state 11.
		assertEquals(new Byte((byte) 11), Host.get(Host.state(), "menuState"));
	}
}
