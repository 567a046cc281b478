package unnamed;

import javax.microedition.lcdui.Graphics;

// Passes its damage to another GameObject that touches it.
public final class CollisionTrigger extends GameObject
{
	private int damage;
	private GameObject source;
	
	public CollisionTrigger (int x, int y, int damage, GameObject source)
	{
		super (x, y);
		this.setSize  (96, 64);
		this.active = false;
		this.hidden = true;
		this.damage = damage;
		this.source = source;
	}

	public final void draw (Graphics g)
	{
	}

	public final void update ()
	{
	}
	
	public final void onEnter (GameObject other)
	{
		// Ignore the player when the player is the trigger's source.
		if (GameObject.stage != null &&
			other == GameObject.stage &&
			this.source == GameObject.stage)
		{
			return;
		}
		
		// The event fires only on actual hit-box overlap, and it passes the stored source, not
		// this trigger.
		if (this.overlaps (other))
		{
			other.onBlast (this.damage, this.source);
		}
	}
}
