package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A scripted stop on the player's path. When the player reaches it, it turns the player toward
 * its first link, wakes its links and holds the player with a task (Player.startTask) until the
 * task is done. A negative task ends the stage instead: the player stops for good
 * (Player.stopWalking) and the transition to the CLEAR result starts. Nothing shows how the
 * loader's types 1, 2, 6, 15, 18 and 33 differ, so they all behave alike.
 */
public final class Event extends GameObject implements Callback {
	/**
	 * startTask type: 0 kills, 1 companion health in bars, 2 and 3 timers in frames.
	 */
	private byte task;
	private int value;
	private boolean started;

	public Event(int type, int x, int y) {
		super(x, y);
	}

	public final void load(DataInputStream stream) throws IOException {
		task = stream.readByte();
		value = stream.readShort();
	}

	public final void update() {
		if (!started) {
			if (overlaps(stage)) {
				started = true;
				triggered = true;
				if (triggerTargets != null && triggerTargets.length > 0) {
					stage.faceTowards(triggerTargets[0]);
				}
				if (task < 0) {
					stage.stopWalking();
					GameObject.startTransition();
					finished = true;
				} else {
					stage.startTask(task, value, this);
				}
			}
			return;
		}

		// The timer tasks run down one step a frame; they tell no listener, so the event ends
		// when the player is let go.
		if (task == 2) {
			stage.tickKillTimer();
		} else if (task == 3) {
			stage.tickTimer3();
		}
		if (!stage.engaged) {
			finished = true;
		}
	}

	public final void onComplete() {
		finished = true;
	}

	public final void draw(Graphics g) {
	}
}
