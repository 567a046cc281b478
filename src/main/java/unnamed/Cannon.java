/*
 * A collectible box that a waking object throws up from its own position; it falls back under
 * gravity, then waits for the player's shot to hand out health, ammo or a weapon by kind (0, 1, 2)
 * and payload variant. After that it plays its pickup animation once, and when the animation ends
 * its links fire.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Cannon extends GameObject
{
	public int yOffset;
	private int velocity;
    private byte kind;
    private byte variant;
    
    private static int GRAVITY = 192;
    private static final int[] ITEM_COUNTS = { 3, 6, 12 };
    private static final int[] SPAWN_TIMES = { 50, 200, 30, 100 };
    private static final byte[] FRAME_INDEX = { 22, 32, 27 };
    private static final byte[] STEP_TABLE = { 3, 6, 9, 12, 1, 4, 7, 10, 13, 15 };
    
    public Cannon(byte type, int x, int y)
	{
        super(x, y);
		this.kind = type;
		health = 64;
		setSize(14, 14);
		active = true;
    	yOffset = 0;
		if (type == 2 && GameObject.difficulty == 2)
			finished = true;
    }

	public final void update()
	{
		// An active box is resting, so only a thrown one moves.
		if (active)
			return;
		
        // From velocity -576 (set by onWoken), the offset goes -576, -960, -1152, -1152, -960,
        // -576, 0, then 768, which lands it after eight updates.
        yOffset += velocity;
        velocity += GRAVITY;
        if (yOffset > 0)
        {
            yOffset = 0;
            velocity = 0;
			active = true;
        }
    }

	public final void onWoken(GameObject source)
	{
        x = source.x;
        y = source.y + 1;
		active = false;
        velocity = -(GRAVITY * 3);
    }

	public final void load(DataInputStream stream) throws IOException
    {
		variant = stream.readByte();
        switch (kind)
        {
		case 0:
            animator = itemSheet.newAnimator(19 + variant, true, 0);
			break;
		case 1:
            animator = itemSheet.newAnimator(28 + variant, true, 0);
			break;
		case 2:
			if (difficulty == 2)
			{
				animator = null;
				return;
			}
            // Variants from 4 up skip 17 animations, so variant 5 gives 45.
            animator = itemSheet.newAnimator(23 + (variant < 4 ? 0 : 17) + variant, true, 0);
            break;
        }
    }
    
    public void draw(Graphics g)
	{   
        drawSpriteWorld(g, animator, x, y + yOffset, 0);
		// onHit made the animation non-looping, so this marks the pickup animation as done.
		if (animator.finished)
			finished = triggered = true;
    }

	public void onHit(int damage, GameObject attacker)
	{
		if (attacker != stage)
			return;
		// The animator is null only for a kind-2 box at difficulty 2.
		if (animator == null)
			return;
        switch (kind)
        {
        case 0:
            stage.heal(ITEM_COUNTS[variant]);
            break;
        case 1:
            Player.refillAmmo(variant + 1);
            break;
        case 2:
            Player.equipWeapon(STEP_TABLE[variant]);
            break;
        }
        animator.setAnimation(FRAME_INDEX[kind]);
        animator.looping = false;
        active = false;
		finished = true;
	}
}
