/*
 * Cases run in name order on one stage with the loop stopped; each ticks it through Host and reads
 * private state by reflection. Objects come from a raw record through readObject, from spawnObject
 * with a payload stream, or from a constructor and queueSpawn. Several cases put back what they
 * changed (the companion, its health and place, the player's speed and health), so each case
 * starts from the same standing player.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules the stage objects rest on, on the first stage standing still at its start: the
 * loader's payloads, the shot that kills an enemy and fires its links, the prompt, items, tasks,
 * the companion, the spawner's kinds, blast kills and warning.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
	private static Player player;

	@BeforeClass
	public static void start() throws Exception {
		Host.startStopped();
		Host.toStage();
		player = GameObject.stage;
		Host.ticks(5);
	}

	/**
	 * A loader record's payload bytes.
	 */
	private static DataInputStream payload(int[] bytes) {
		// Each int is cut to a byte, so a -1 in the list becomes the byte 0xFF.
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
		return new DataInputStream(new ByteArrayInputStream(b));
	}

	/**
	 * A point dist pixels from the player in the middle of its firing arc.
	 */
	private static int[] inFront(int dist) {
		// The arc runs from heading to heading plus spread, so half the spread aims at its centre;
		// the offset is shifted into 1/64 pixel and subtracted from y because angles run
		// counter-clockwise while y grows downward.
		int mid = player.heading + (((Integer) Host.get(Player.class, "spread")).intValue() >> 1);
		return new int[] {player.x + (dist * Draw.cos(mid) / 100 << 6), player.y - (dist * Draw.sin(mid) / 100 << 6)};
	}

	private static int[] taskCounters() {
		return (int[]) Host.get(player, "taskCounters");
	}

	@Test
	public void theLoaderCreatesEveryTypeAndReadsExactlyItsPayload() throws IOException {
		// Each row is a type byte, then its payload; the loop below writes the position, two
		// shorts of 45 and 675, between them.
		int[][] records = {{1, 0, 0, 3}, {2, 0, 0, 3}, {4, 2, 30, 0, 0}, {5, 2, 30}, {6, 0, 0, 3}, {7}, {8}, {10},
				{11, 0}, {12, 1}, {13}, {15, 0, 0, 3}, {16}, {18, 0, 0, 3}, {19, 2, 30, 0, 0}, {33, 0, 0, 3},
				{34, 6}, {35}, {36, 2, 30, 0, 0}, {37, 2, 30, 0, 0}, {38}, {41, -1, 0, 1, 1, 0, 0, 0}, {42, 2},
				{44}, {103, -1, 0, 1, 1, 0, 0, 0}};
		Class[] classes = {Event.class, Event.class, EnemySpawner.class, EnemyHost.class, Event.class, MapProp.class,
				Barrier.class, Pickup.class, Cannon.class, Cannon.class, TypedMapProp.class, Event.class, Spinner.class,
				Event.class, EnemySpawner.class, Event.class, Satellite.class, Trap.class, EnemySpawner.class,
				EnemySpawner.class, Switch.class, Enemy.class, Cannon.class, Trap.class, Enemy.class};
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int i = 0; i < records.length; i++) {
			out.writeByte(records[i][0]);
			out.writeShort(45);
			out.writeShort(675);
			for (int j = 1; j < records[i].length; j++) out.writeByte(records[i][j]);
		}
		Satellite companion = GameObject.companion;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		GameObject[] made = new GameObject[records.length];
		for (int i = 0; i < records.length; i++) {
			GameObject.readObject(in);
			// The new object is taken as the last element of the private objects list.
			made[i] = (GameObject) ((java.util.Vector) Host.get(GameObject.class, "objects")).lastElement();
			assertSame(records[i][0] + "", classes[i], made[i].getClass());
		}
		// Nothing left over means each type read exactly its payload; one byte more or less would
		// misread the next record's type or leave bytes behind.
		assertEquals(0, in.available());
		// Payload bytes land in fields: event 1's last byte 3 is its value, spawner 4's first byte
		// 2 sizes its enemy list, host 5's 30 is its interval, cannon 42's 1 its variant.
		assertEquals(new Integer(3), Host.get(made[0], "value"));
		assertEquals(2, ((Enemy[]) Host.get(made[2], "spawned")).length);
		assertEquals(new Integer(30), Host.get(made[3], "interval"));
		assertEquals(new Byte((byte) 1), Host.get(made[9], "variant"));
		// Satellite 34's byte 6 is health in whole units, stored as 6 << 6 = 384.
		assertEquals(6 << 6, made[16].health);
		assertEquals(128, made[21].health);
		assertEquals(70, ((Enemy) made[21]).speed);
		// Puts back the companion saved before the loader ran, so later cases use the stage's own.
		GameObject.companion = companion;
	}

	@Test
	public void anEnemyShotDeadByThePlayerFiresItsLinksAfterItsDeath() {
		int[] at = inFront(60);
		Enemy enemy = new Enemy((byte) 0, player, at[0], at[1]);
		Barrier dormant = new Barrier(at[0], at[1] + (200 << 6));
		dormant.linkMode = 1;
		enemy.triggerTargets = new GameObject[] {dormant};
		GameObject.queueSpawn(enemy);
		for (int i = 0; i < 20 && enemy.health > 0; i++) Host.tick(0);
		assertEquals(0, enemy.health);
		assertTrue(enemy.finished);
		assertFalse(enemy.active);
		// The links fire only after death, so more ticks pass before the barrier must be awake
		// with the enemy as its source.
		for (int i = 0; i < 5; i++) Host.tick(0);
		assertTrue(dormant.awake);
		assertSame(enemy, dormant.triggerSource);
	}

	private static Trap springTrap(int kind) {
		Trap trap = new Trap((byte) kind, player.x, player.y);
		GameObject.queueSpawn(trap);
		for (int i = 0; i < 40 && ((Byte) Host.get(QuickTimeEvent.class, "phase")).byteValue() != 2; i++) Host.tick(0);
		assertTrue(QuickTimeEvent.isActive());
		return trap;
	}

	@Test
	public void thePromptPassedWithTheShownArrowsCostsNothing() {
		springTrap(1);
		int[] keys = {Input.upKey, Input.downKey, Input.leftKey, Input.rightKey};
		int[] sequence = (int[]) Host.get(QuickTimeEvent.class, "sequence");
		int health = player.health;
		for (int i = 0; i < 4; i++) {
			Host.tick(keys[sequence[i]]);
			Host.tick(0);
		}
		Host.tick(0);
		assertFalse(QuickTimeEvent.isActive());
		assertEquals(health, player.health);
		assertEquals(new Integer(1920), Host.get(player, "turnDelay"));
	}

	@Test
	public void eachWrongKeyShortensThePromptAndFailureCostsHealthOrDizziness() {
		springTrap(1);
		int[] keys = {Input.upKey, Input.downKey, Input.leftKey, Input.rightKey};
		int[] sequence = (int[]) Host.get(QuickTimeEvent.class, "sequence");
		int health = player.health;
		int ticks = 0;
		// Each tick holds the first shown arrow together with the next one round, so every press
		// carries a wrong key; the prompt must end within 20 ticks and cost 128 health.
		for (; ticks < 40 && QuickTimeEvent.isActive(); ticks++) Host.tick(keys[(sequence[0] + 1) % 4] | keys[sequence[0]]);
		assertTrue(ticks < 20);
		assertEquals(health - 128, player.health);

		// Kind 4 is left to run out with no key: health stays at the earlier loss and dizzyTimer
		// is set to 160 instead.
		springTrap(4);
		while (QuickTimeEvent.isActive()) Host.tick(0);
		assertEquals(health - 128, player.health);
		assertEquals(new Integer(160), Host.get(player, "dizzyTimer"));
	}

	@Test
	public void anItemGivesItsEffectOnlyToThePlayersShot() {
		int[] at = inFront(50);
		Cannon item = (Cannon) GameObject.spawnObject(12, at[0] >> 6, at[1] >> 6, payload(new int[] {0}));
		int[] ammo = (int[]) Host.get(Player.class, "ammo");
		ammo[1] = 5;
		// A hit from an enemy source leaves the item in place; only the player's later shots
		// finish it, raising the second ammo count from 5 to 200.
		item.onHit(64, new Enemy((byte) 2, player, 0, 0));
		assertFalse(item.finished);
		for (int i = 0; i < 20 && !item.finished; i++) Host.tick(0);
		assertTrue(item.finished);
		assertEquals(200, ammo[1]);
	}

	@Test
	public void aKillTaskCountsOnlyTheEnemiesItsEventWoke() {
		Event event = (Event) GameObject.spawnObject(1, player.x >> 6, player.y >> 6, payload(new int[] {0, 0, 1}));
		EnemySpawner spawner = (EnemySpawner) GameObject.spawnObject(4, (player.x >> 6) - 60, player.y >> 6, payload(new int[] {1, 0, 0, 0}));
		event.triggerTargets = new GameObject[] {spawner};
		spawner.linkMode = 1;
		Enemy stranger = new Enemy((byte) 0, player, player.x - (60 << 6), player.y);
		// The stranger carries spawn info but was not woken by the event, so killing it must leave
		// the task counter at 1.
		stranger.spawnInfo = new SpawnInfo((byte) 0, (byte) 0);
		GameObject.queueSpawn(stranger);
		Host.ticks(3);
		assertTrue(player.engaged);
		assertEquals(1, taskCounters()[0]);
		stranger.onHit(999, player);
		assertEquals(1, taskCounters()[0]);

		Enemy[] spawned = (Enemy[]) Host.get(spawner, "spawned");
		assertTrue(spawned[0].awake);
		spawned[0].onHit(999, player);
		// Killing the enemy of the spawner the event woke brings the counter to 0; within 20 ticks
		// the event finishes and frees the player.
		assertEquals(0, taskCounters()[0]);
		Host.ticks(20);
		assertTrue(event.finished);
		assertFalse(player.engaged);
		player.speed = 0;
	}

	@Test
	public void everySpawnerKindSendsEnemiesThatHitThePlayerAndDieToItsShots() {
		int[] at = inFront(70);
		int[] types = {4, 19, 36, 37};
		for (int k = 0; k < types.length; k++) {
			EnemySpawner spawner = (EnemySpawner) GameObject.spawnObject(types[k], at[0] >> 6, at[1] >> 6, payload(new int[] {2, 30, 1, 0}));
			int health = player.health;
			for (int i = 0; i < 100 && player.health == health; i++) {
				// The player holds its fire until the first enemy has hit it.
				player.fireCooldown = 128;
				// Both cooldowns are set again every tick, so this loop ends only when the
				// player's health drops, or after 100 ticks.
				player.meleeCooldown = 2;
				Host.tick(0);
			}
			assertTrue(types[k] + "", player.health < health);
			for (int i = 0; i < 100 && !spawner.finished; i++) Host.tick(0);
			assertTrue(types[k] + "", spawner.finished);
			// Health is put back so the next kind's loop sees a fresh drop.
			assertEquals(0, ((Enemy[]) Host.get(spawner, "spawned"))[1].health);
			player.health = health;
		}
	}

	@Test
	public void aSpawnerWhoseLastEnemyDiedInABlastFiresItsLinks() {
		EnemySpawner spawner = (EnemySpawner) GameObject.spawnObject(4, (player.x >> 6) + 70, player.y >> 6, payload(new int[] {1, 0, 0, 0}));
		Barrier dormant = new Barrier(player.x, player.y + (200 << 6));
		dormant.linkMode = 1;
		spawner.triggerTargets = new GameObject[] {dormant};
		Host.ticks(2);
		((Enemy[]) Host.get(spawner, "spawned"))[0].onBlast(320, player);
		Host.ticks(2);
		assertTrue(dormant.awake);
		assertSame(spawner, dormant.triggerSource);
	}

	@Test
	public void aCompanionTaskHoldsThePlayerUntilItsShotsBringTheCompanionDown() {
		Satellite companion = GameObject.companion;
		int[] at = inFront(25);
		companion.setPosition(at[0], at[1]);
		Event event = (Event) GameObject.spawnObject(1, player.x >> 6, player.y >> 6, payload(new int[] {1, 0, 4}));
		Host.tick(0);
		assertTrue(player.engaged);
		for (int i = 0; i < 100 && player.engaged; i++) Host.tick(0);
		assertTrue(event.finished);
		// The task ends with the companion at 4 whole units of health or less; its health and a
		// place 40 pixels left of the player are then restored.
		assertTrue(companion.health >> 6 <= 4);
		companion.health = 6 << 6;
		companion.setPosition(player.x - (40 << 6), player.y);
		player.speed = 0;
	}

	@Test
	public void theCompanionFollowsThePlayerUntilATrapDisablesIt() {
		Satellite companion = GameObject.companion;
		companion.setPosition(player.x - (100 << 6), player.y);
		Host.ticks(40);
		assertTrue(companion.distanceSqTo(player) <= 36 * 36);
		Satellite.enabled = false;
		companion.setPosition(player.x - (100 << 6), player.y);
		Host.ticks(10);
		// With Satellite.enabled false the companion must not move at all over 10 ticks.
		assertEquals(player.x - (100 << 6), companion.x);
		Satellite.enabled = true;
	}

	@Test
	public void aSpawnerBlinksTheWarningOnlyWhileItsEnemiesAreToCome() {
		EnemySpawner spawner = (EnemySpawner) GameObject.spawnObject(4, (player.x >> 6) + 40, (player.y >> 6) + 60, payload(new int[] {2, 5, 0, 0}));
		Object before = Host.get(GameObject.class, "warningIndex");
		Host.tick(0);
		assertNotEquals(before, Host.get(GameObject.class, "warningIndex"));
		Host.ticks(10);
		before = Host.get(GameObject.class, "warningIndex");
		Host.ticks(3);
		// After ten ticks both enemies have been sent (spawnedCount 2), so over three more ticks
		// the index must not change.
		assertEquals(before, Host.get(GameObject.class, "warningIndex"));
		assertEquals(2, ((Integer) Host.get(spawner, "spawnedCount")).intValue());
	}
}
