/*
 * Defines an enemy that keeps updating its movement while alive and fires a Projectile when the
 * target is in range and reachable, the cooldown has run out and no child is outstanding. Phase 0
 * is idle, 1 is firing and 2 is dying. draw returns phase 1 to 0 when its animation finishes and
 * marks the object gone when the phase 2 animation finishes. takeDamage at zero hp and onCollide
 * both enter phase 2 and add 25 points. clearChild frees the slot for the next shot.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TurretEnemy extends Enemy
{
    private int cooldown = 0;
	private Enemy child = null;
	/**
	 * FRAMES covers phases 0 and 1 only, since phase 2 picks its frame by rank; LOOPS makes only
	 * the idle animation repeat.
	 */
	private static final int[] FRAMES = { 0, 5 };
	private static final boolean[] LOOPS = { true, false, false };
    private int phase = 0;
    
	public TurretEnemy(GameObject target, int x, int y)
	{
        super(target, x, y, (byte)2);
        hp = 192;
		if (body == null)
			body = turretSprite.create();
	}

	public final void clearChild()
	{
		child = null;
	}

    public final void takeDamage(int amount)
    {
        hp -= amount;
        Particles.spawn(effectSprites, 3 + Random.shared.nextInt(1), x >> 6, y >> 6, 0);
        if (hp <= 0)
        {
            phase = 2;
            done = false;
			gameScreen.addScore(25);
            sound.play(16, false);
        }
    }

	public final void onCollide(GameObject obj, int damage1)
	{
		// A collision kills outright whatever damage1 is, first moving to the other object's
		// position.
		if (obj == null)
			return;
        moveTo(obj.x, obj.y);
        hp = 0;
        phase = 2;
		gameScreen.addScore(25);
        sound.play(16, false);
        done = false;
    }

    public final void think()
    {
        if (phase != 2)
            updateMovement();
        if (target == null || phase == 2)
            return;
		if (cooldown > 0)
			cooldown--;
        // child stays set until clearChild runs, so a new shot waits for it as well as for the
        // 18-call cooldown.
        if (isInRange() && child == null && cooldown == 0 && LevelManager.canReach(this, target))
        {
            phase = 1;
            child = new Projectile(this);
			addObject(child);
			cooldown = 18;
			sound.play(23, false);
        }
    }

	public final int getDepth()
	{
		return y - 1280;
	}

    public final void draw(Graphics g)
    {
        int animation = 0;
        int flags = 0;
       
		if (!gone)
			drawWithCamera(g, viewX);

        switch (phase)
        {
        case 0:
        case 1:
            animation = FRAMES[phase] + RankTable.rankOffsets[rank];
            if (rank > 4)
                flags = 2;
            break;
        case 2:
            if (rank == 3 || rank == 4 || rank == 5)
                animation = 10;
            else
                animation = 11;
            if (rank >= 4)
                flags = 2;
            break;
        }
        drawFrame(g, body, animation, LOOPS[phase], flags);
        if (body.finished)
        {
            switch (phase)
            {
            case 1:
                phase = 0;
                break;
            case 2:
                gone = ended = true;
                break;
            default:
                break;
            }
        }
    }

	public final boolean isDead()
	{
		// Unlike the base check alone, this also counts a hidden turret as dead.
		if (super.isDead() || isHidden())
			return true;
		return false;
	}
}
