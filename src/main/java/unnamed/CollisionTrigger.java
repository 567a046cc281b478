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
		this.setSize  (96, 64);
		this.active = false;
		this.hidden = true;
		this.code = eventCode;
		this.target = target;
	}

	public final void draw (Graphics g)
	{
	}

	public final void update ()
	{
	}
	
	public final void onEnter (GameObject other)
	{
		// Ignore the player when the trigger targets the player.
		if (GameObject.stage != null &&
			other == GameObject.stage &&
			this.target == GameObject.stage)
		{
			return;
		}
		
		// The event fires only on actual hit-box overlap, and it passes the stored target, not
		// this trigger.
		if (this.overlaps (other))
		{
			other.onBlast (this.code, this.target);
		}
	}
}
