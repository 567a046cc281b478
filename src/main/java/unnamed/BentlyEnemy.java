/*
 * Defines an enemy that steers by an angle derived from its distance to the target, waits out a
 * cooldown, then makes one hit check and switches to an attack animation. think drives movement
 * and the attack, takeDamage switches to death state 15, and draw picks the frame from state plus
 * the rank offset. setHitInfo must run to load speed and hp from the tables; a speed above 160
 * starts it in state 5. The sprite is shared statically and built once until resetSprite clears
 * it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BentlyEnemy extends Enemy
{
	private int state;
    private int angle = 0;
	private int cooldown;
	private boolean clockwise;

    private static Sprite sprite = null;
	
	public static int[] HP_TABLE = { 640, 768, 896 };
	public static int[] SPEED_TABLE = { 180, 240, 240 };

    public BentlyEnemy(GameObject target, int x, int y)
	{
		super(target, x, y, (byte)18);
		cooldown = 120;

		if (sprite == null)
			sprite = new Sprite("/a/zako_bently");
		if (body == null)
            body = sprite.create();

		clockwise = Random.shared.nextInt(2) == 0;
    }
    
	public final void takeDamage(int amount)
	{
		hp -= amount;
		if (hp <= 0)
		{
			done = false;
			state = 15;
            if (rank > 2 && rank < 7)
                body.setAnimation(16);
            else
                body.setAnimation(15);
			body.animating = false;
            if (rank == 0 || rank > 4)
                body.setLayer(2);
			body.reset();
			gameScreen.addScore(50);
            sound.play(17, false);
		}
	}

	public final void think()
	{
        int targetAngle;
        int diff;

		if (state == 10 || state == 15)
			return;
		
		int dist = distanceTo(target);

        if (dist < 1024)
        {
            targetAngle = 90;
        }
        else if (dist < 9216)
        {
            // Parabola from 90 at dist 1024 down to 0 at 9216; e.g. dist 5120 gives 4096²·90/8192²
            // = 22. The long cast keeps 8192²·90 from overflowing int.
            targetAngle = (int) ((long) (dist - 9216) * (dist - 9216) * 90 / 67108864);
        }
        else
            targetAngle = 0;

        // turn halfway toward the target angle along the shorter way
        if ((diff = targetAngle - angle) < 0)
            diff += 360;
        // Example: angle 350, target 10 gives diff -340+360 = 20, so angle becomes 360 and then 0;
        // angle 10, target 300 gives diff 290, so angle drops by 35 to -25.
        if (diff > 180)
            angle -= (360 - diff) / 2;
        else
            angle += diff / 2;
        // Adding 360 before the modulo keeps a negative result such as -25 in range, giving 335.
        angle += 360;
        angle %= 360;

		prepareFrame();
        setRotation(clockwise ? -angle : angle);
        applyGravity();
        applyMovement();

		// Movement continues during the cooldown, which starts at 120 think calls.
		if (cooldown > 0)
        {
            --cooldown;
            return;
        }
		
		setSize(64, 30);
		if (canSee(target))
			target.onHit(128, this);
		// State 10 makes every later think return at its top, so the attack happens only once.
		state = 10;
        body.setAnimation(10 + RankTable.rankOffsets[rank]);
        body.reset();
		gameScreen.registerKill(this, false);
        sound.play(33, false);
		done = false;
	}
    
	public final void setHitInfo(HitInfo info)
	{
		speed = SPEED_TABLE[info.speedIndex];
		hp = HP_TABLE[info.hpIndex];

		if (speed > 160)
			state = 5;
    }

	public final boolean isTargetable()
	{
		return true;
	}

	public final int getDepth()
	{
		return y - 1280;
	}

    public final void draw(Graphics g)
    {
		if (!gone)
			drawWithCamera(g, viewX);

		// States 10 and 15 reuse body.frame and play it once instead of recomputing from state.
		int animation = state + RankTable.rankOffsets[rank];
		boolean repeat = true;
		byte flags = 0;
        if (rank > 4)
            flags = 2;

		switch (state)
		{
        case 10:
            animation = body.frame;
            repeat = false;
            break;
        case 15:
            animation = body.frame;
            repeat = false;
            flags = body.flags;
            break;
		}

		drawFrame(g, body, animation, repeat, flags);
		// An attack animation doesn't set gone here; isDead reports the object dead once it
		// finishes.
		if (body.finished && state != 10)
			gone = ended = true;
    }

	public static void resetSprite()
	{
		sprite = null;
	}
	
	public final boolean isDead()
	{
		if (body.finished && state == 10)
			return true;
		return super.isDead();
	}
}
