package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The player in a running stage 1-1 on Normal, standing at its start (no key has raised its speed).
 * The cases run in name order on the one stage.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerTest {
	private static Player p;

	private static Enemy enemy;

	@BeforeClass
	public static void start() throws Exception {
		// The headless host keeps the record store in memory, so the player starts with the
		// pistol only.
		Host.startStopped();
		Host.toStage();
		p = GameObject.stage;
	}

	private static int weapon() {
		return ((Byte) Host.get(Player.class, "weapon")).intValue();
	}

	private static int[] ammo() {
		return (int[]) Host.get(Player.class, "ammo");
	}

	private static byte[] equipped() {
		return (byte[]) Host.get(Player.class, "equipped");
	}

	private static int spread() {
		return ((Integer) Host.get(Player.class, "spread")).intValue();
	}

	/**
	 * Runs the weapon panel or switch that the next tick opens until it closes.
	 */
	private static void settle() {
		Host.tick(0);
		for (int i = 0; i < 100 && p.isSwitching(); i++) Host.tick(0);
	}

	private static Object flow() {
		return Host.get(Host.state(), "menuState");
	}

	/**
	 * Ticks until the enemy's health falls below the given value (at most 100 ticks).
	 */
	private static void tickUntilHit(GameObject e, int health) {
		for (int i = 0; i < 100 && e.health >= health; i++) Host.tick(0);
	}

	/**
	 * A standing enemy of 320 health at r pixels from the player, at deg degrees counter-clockwise
	 * from east.
	 */
	private static Enemy enemyAt(int r, int deg) {
		return new Enemy((byte) 0, p, p.x + r * Draw.cos(deg) * 64 / 100, p.y - r * Draw.sin(deg) * 64 / 100);
	}

	@Test
	public void a_aPickedUpWeaponTakenWithStarShootsAnEnemyInTheArcAndSpendsAmmo() {
		// Picked up while the switch that star opened runs.
		Host.tick(1024);
		Player.equipWeapon(3);
		settle();
		Host.tick(1024);
		Host.tick(0);
		Host.tick(1024);
		assertEquals(3, weapon());
		settle();

		enemy = enemyAt(60, p.heading + spread() / 2);
		enemy.registerSelf();
		tickUntilHit(enemy, 320);
		assertEquals(320 - 64, enemy.health);
		assertEquals(199, ammo()[1]);

		// "Bullets: not consumed"
		MenuStrings.keepAmmo = true;
		tickUntilHit(enemy, 256);
		MenuStrings.keepAmmo = false;
		assertEquals(256 - 64, enemy.health);
		assertEquals(199, ammo()[1]);
	}

	@Test
	public void b_anEmptiedMagazineForcesTheSwitchWhichSkipsEmptyWeapons() {
		ammo()[1] = 1;
		tickUntilHit(enemy, 192);
		assertEquals(0, ammo()[1]);
		Host.tick(0);
		assertTrue(p.isSwitching());
		assertEquals(0, weapon());
		Host.tick(0);
		Host.tick(1024);
		assertEquals(0, weapon());
		settle();
		Player.refillAmmo(1);
	}

	@Test
	public void c_theArcWidensCloseByAndMeleeHitsThere() {
		Enemy near = enemyAt(20, p.heading - 20);
		Enemy far = enemyAt(100, p.heading - 10);
		Enemy ahead = enemyAt(100, p.heading + spread() / 2);
		Enemy[] targets = {near, far, ahead};
		for (int k = 0; k < targets.length; k++) {
			for (int i = 0; i < 20 && (p.fireCooldown > 0 || p.meleeCooldown > 0); i++) p.resetFrame();
			p.resetFrame();
			p.tryAttack(targets[k]);
			p.fire();
		}
		assertEquals(320 - 128, near.health);
		assertEquals(320, far.health);
		assertEquals(320 - 64, ahead.health);
	}

	@Test
	public void d_aNewWeaponsEquipmentIsSavedAndReadBack() {
		Player.equipWeapon(12);
		settle();
		assertArrayEquals(new byte[] {3, 0, 3, 12, 0, 3, 12}, RecordStore2.readRecord((byte) 2));

		byte[] defaults = (byte[]) Host.get(Player.class, "defaultEquip");
		equipped()[1] = 5;
		defaults[2] = -1;
		Player.loadEquipment();
		assertArrayEquals(new byte[] {0, 3, 12}, equipped());
		assertArrayEquals(new byte[] {0, 3, 12}, defaults);
	}

	@Test
	public void e_hitsCostHealthByDifficultyAndDeathFailsTheStage() {
		p.onHit(128, enemy);
		assertEquals(768 - 128, p.health);
		GameObject.difficulty = 0;
		p.onHit(96, enemy);
		GameObject.difficulty = 1;
		assertEquals(768 - 192, p.health);
		// "Player invincible"
		MenuStrings.invincible = true;
		p.onHit(128, enemy);
		MenuStrings.invincible = false;
		assertEquals(768 - 192, p.health);

		p.onHit(768, enemy);
		for (int i = 0; i < 100 && !GameObject.canPlayerAct(); i++) Host.tick(0);
		assertTrue(GameObject.isStageFailed());
		Host.tick(Input.fireKey);
		Host.tick(0);
		assertEquals(new Byte((byte) 11), flow());
		assertEquals(0, StageManager.selectedStage);
	}

	/**
	 * From the round screen of stage 1-1, or from play in it: clears the four stages, then the tick
	 * that follows.
	 */
	private static void clearAllStages() {
		for (int stage = 0; stage < 4; stage++) {
			Host.tick(Input.fireKey);
			for (int i = 0; i < 200 && !flow().equals(new Byte((byte) 2)); i++) Host.tick(0);
			GameObject.startTransition();
			for (int i = 0; i < 100 && !GameObject.canPlayerAct(); i++) Host.tick(0);
			assertFalse(GameObject.isStageFailed());
			Host.tick(Input.fireKey);
		}
		Host.tick(0);
	}

	@Test
	public void f_anAllClearOnNormalEquipsTheMinigunOnlyWithNoDeath() throws Exception {
		// The death in e_ counts, so this all-clear offers no weapon 15.
		clearAllStages();
		assertEquals(new Byte((byte) 16), flow());
		assertArrayEquals(new byte[] {3, 0, 3, 12, 0, 3, 12}, RecordStore2.readRecord((byte) 2));
		Host.tick(Input.fireKey);
		Host.tick(0);
		assertEquals(new Byte((byte) 29), flow());

		Host.toStage();
		clearAllStages();
		assertEquals(new Byte((byte) 19), flow());
		for (int i = 0; i < 200 && !flow().equals(new Byte((byte) 16)); i++) Host.tick(0);
		assertArrayEquals(new byte[] {4, 0, 3, 12, 15, 0, 3, 12}, RecordStore2.readRecord((byte) 2));
	}
}
