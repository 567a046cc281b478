package unnamed;

import javax.microedition.lcdui.Graphics;

// Invokes a code when another GameObject touches it.
public final class CollisionTrigger extends GameObject
{
	private int code;
	private GameObject target;
	
	public CollisionTrigger (int tx, int ty, int eventCode, GameObject target)
	{
		super (tx, ty);
		this.setHitSize  (96, 64);
		this.collidable = false;
		this.ended = true;
		this.code = eventCode;
		this.target = target;
	}

	public final void paint (Graphics g)
	{
	}

	public final void step ()
	{
	}
	
	public final void onCollide (GameObject other)
	{
		// Ignore the player when the trigger targets the player.
		if (GameObject.player != null &&
			other == GameObject.player &&
			this.target == GameObject.player)
		{
			return;
		}
		
		// The event fires only on actual hit-box overlap, and it passes the stored target, not
		// this trigger.
		if (this.overlapsWith (other))
		{
			other.onEventWith (this.code, this.target);
		}
	}
}
