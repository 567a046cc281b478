package GameEngine;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Stand-in for the Vserv ad SDK, which is not rebuilt here: it shows no ad. showAtStart lets the
 * MIDlet go on to its own start, and showAtEnd ends the MIDlet.
 */
public class VservManager {
	/**
	 * Set once the start ad is done; MainMIDlet reads it to start and pause the game.
	 */
	public static boolean startMainApp = false;

	private final MIDlet midlet;

	public VservManager(MIDlet midlet, Hashtable config) {
		this.midlet = midlet;
	}

	public void showAtStart() {
		startMainApp = true;
		try {
			((MainMIDlet) midlet).startMainApp();
		} catch (MIDletStateChangeException e) {
			e.printStackTrace();
		}
	}

	public void showAtEnd() {
		midlet.notifyDestroyed();
	}
}
