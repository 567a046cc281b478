package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A stage object that moves: it walks a waypoint path of MapData or heads for a target point at
 * speed (1/64 pixel per frame), is held back by the map's blocked cells, and draws animations laid
 * out in 5 columns per direction (directions 5 to 7 are columns 3 to 1 mirrored).
 */
public abstract class Sprite extends GameObject {
	/**
	 * Column for each of the 8 directions of directionOf; directions above 4 are drawn mirrored.
	 */
	public static final byte[] directionFrames = new byte[]{0, 1, 2, 3, 4, 3, 2, 1};

	/**
	 * Movement per frame, in 1/64 pixel.
	 */
	public int speed;

	/**
	 * Index into the owner's speed table.
	 */
	public byte speedLevel;

	/**
	 * The point being moved to, in 1/64 pixel.
	 */
	public int targetX;
	public int targetY;

	/**
	 * This frame's movement, in 1/64 pixel; applyMotion adds it to the position.
	 */
	public int velX;
	public int velY;

	/**
	 * Direction toward the target in degrees, as FixedMath.toDegrees gives it (y grows downward),
	 * and the same as one of the 8 directions of directionOf.
	 */
	public int facing;
	public byte facingDir;

	/**
	 * Bearing of this sprite seen from its target, in degrees counter-clockwise from east (the
	 * convention of Player.heading).
	 */
	public int angle;

	/**
	 * Waypoint path (a MapData column), -1 for none, and the node on it being walked to.
	 */
	public int tileId;
	public int tileY;

	/**
	 * Set by resolveCollisions when the step along that axis ran into a blocked cell.
	 */
	public boolean blockedX;
	public boolean blockedY;

	/**
	 * A dead entity with this set is finished once it is out of view (Entity.update).
	 */
	public boolean removeWhenIdle;

	/**
	 * Position after the last resolveCollisions; a blocked step goes back to it.
	 */
	private int lastX;
	private int lastY;

	public Sprite(int x, int y) {
		super(x, y);
		this.targetX = x;
		this.targetY = y;
		this.lastX = x;
		this.lastY = y;
	}

	/**
	 * The record starts with the path id and the node to start from, one signed byte each.
	 */
	public void load(DataInputStream stream) throws IOException {
		this.tileId = stream.readByte();
		this.tileY = stream.readByte();
	}

	/**
	 * Points the target at the current node of the path, moving on to the next node once this
	 * one is reached. At the last node the target stays there. Without a path nothing changes.
	 */
	public final void steer() {
		if (this.tileId < 0 || MapData.grid == null) {
			return;
		}

		Camera node = MapData.getTile(this.tileId, this.tileY);
		if (node == null || this.x == node.x << 6 && this.y == node.y << 6) {
			Camera next = MapData.getTile(this.tileId, this.tileY + 1);
			if (next != null) {
				++this.tileY;
				node = next;
			}
		}

		if (node != null) {
			this.targetX = node.x << 6;
			this.targetY = node.y << 6;
		}
	}

	/**
	 * Heads for the target with the heading turned by offset degrees; 0 goes straight there.
	 */
	public final void turnTo(int offset) {
		if (offset == 0) {
			this.moveToTarget();
			return;
		}

		if (this.x == this.targetX && this.y == this.targetY) {
			this.velX = 0;
			this.velY = 0;
			return;
		}

		this.face();
		this.velX = this.speed * Draw.cos(this.facing + offset) / 100;
		this.velY = this.speed * Draw.sin(this.facing + offset) / 100;
	}

	/**
	 * Sets this frame's movement straight toward the target, at most speed long. The last step
	 * lands exactly on the target.
	 */
	public final void moveToTarget() {
		int dx = this.targetX - this.x;
		int dy = this.targetY - this.y;
		if (dx == 0 && dy == 0) {
			this.velX = 0;
			this.velY = 0;
			return;
		}

		this.face();
		long distSq = (long) dx * dx + (long) dy * dy;
		if (distSq <= (long) this.speed * this.speed) {
			this.velX = dx;
			this.velY = dy;
		} else {
			int dist = sqrt(distSq);
			this.velX = (int) ((long) this.speed * dx / dist);
			this.velY = (int) ((long) this.speed * dy / dist);
		}
	}

	public final void applyMotion() {
		this.x += this.velX;
		this.y += this.velY;
	}

	/**
	 * Moves along x by this frame's step toward the target; resolveCollisions checks it.
	 */
	public final void stepX() {
		this.moveToTarget();
		this.x += this.velX;
	}

	/**
	 * Moves along y by this frame's step toward the target; resolveCollisions checks it.
	 */
	public final void stepY() {
		this.moveToTarget();
		this.y += this.velY;
	}

	/**
	 * Takes back the steps that ended in a blocked cell of the collision map (24-pixel cells):
	 * the x step first, then the y step, then both. blockedX and blockedY tell which were taken back.
	 */
	public final void resolveCollisions() {
		this.blockedX = false;
		this.blockedY = false;
		if (!isOpenAt(this.x, this.y)) {
			if (isOpenAt(this.lastX, this.y)) {
				this.x = this.lastX;
				this.blockedX = true;
			} else if (isOpenAt(this.x, this.lastY)) {
				this.y = this.lastY;
				this.blockedY = true;
			} else {
				this.x = this.lastX;
				this.y = this.lastY;
				this.blockedX = true;
				this.blockedY = true;
			}
		}

		this.lastX = this.x;
		this.lastY = this.y;
	}

	/**
	 * Takes the object's position as the target and turns toward it.
	 */
	public final void setTarget(GameObject other) {
		if (other != null) {
			this.targetX = other.x;
			this.targetY = other.y;
			this.face();
		}
	}

	/**
	 * Direction from this sprite to the point (1/64 pixel) in degrees, -180 to 180 with y growing
	 * downward, plus offset degrees.
	 */
	public final int angleTo(int pointX, int pointY, int offset) {
		return FixedMath.toDegrees((pointY >> 6) - (this.y >> 6), (pointX >> 6) - (this.x >> 6)) + offset;
	}

	/**
	 * Draws the animation base + the column of direction dir at the feet, mirrored for directions
	 * 5 to 7.
	 */
	public final void drawPart(Graphics g, Animator anim, int base, int dir, boolean loop) {
		Camera camera = StageManager.getCamera();
		anim.drawFrame(g, base + directionFrames[dir], (this.x >> 6) - camera.x, (this.y >> 6) - camera.y, loop, dir > 4 ? 2 : 0);
	}

	/**
	 * drawPart in the direction the sprite faces.
	 */
	public final void drawAnimated(Graphics g, Animator anim, int base, boolean loop) {
		this.drawPart(g, anim, base, this.facingDir, loop);
	}

	/**
	 * drawPart facing the other way, as when knocked backward.
	 */
	public final void drawAnimatedReverse(Graphics g, Animator anim, int base, boolean loop) {
		this.drawPart(g, anim, base, (this.facingDir + 4) % 8, loop);
	}

	/**
	 * Turns toward the target; within a pixel of it the direction is kept.
	 */
	private void face() {
		if (this.targetX >> 6 == this.x >> 6 && this.targetY >> 6 == this.y >> 6) {
			return;
		}

		this.facing = this.angleTo(this.targetX, this.targetY, 0);
		this.facingDir = GameObject.directionOf(360 - this.facing);
		this.angle = (540 - this.facing) % 360;
	}

	private static boolean isOpenAt(int px, int py) {
		return StageManager.isOpen((px >> 6) / 24, (py >> 6) / 24);
	}

	private static int sqrt(long n) {
		long root = 0;
		long bit = 1L << 62;
		while (bit > n) {
			bit >>= 2;
		}

		while (bit != 0) {
			if (n >= root + bit) {
				n -= root + bit;
				root = (root >> 1) + bit;
			} else {
				root >>= 1;
			}

			bit >>= 2;
		}

		return (int) root;
	}
}
