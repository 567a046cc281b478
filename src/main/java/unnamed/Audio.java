package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music and sound settings, and the music track playing. Tracks are the resources
 * /music&lt;n&gt;.wav, played through the MIDP media API; a device that cannot play them leaves the
 * game silent but running.
 */
public final class Audio {
	public boolean loaded, ready;

	/**
	 * Music level 0 (off) to 3, and sound 0 (off) or 1.
	 */
	public int musicLevel = 2, soundLevel = 1;

	/**
	 * The track asked for, -1 for none; whether it loops; whether its player is yet to start.
	 */
	private int track = -1;
	private boolean loop, pending;

	private Player player;

	public static Audio create() {
		return new Audio();
	}

	/**
	 * Starts a track asked for since the last tick.
	 */
	public void update() {
		if (!pending) return;
		pending = false;
		close();
		try {
			InputStream is = getClass().getResourceAsStream("/music" + track + ".wav");
			if (is == null) return;
			player = Manager.createPlayer(is, "audio/x-wav");
			player.realize();
			player.setLoopCount(loop ? -1 : 1);
			applyVolume();
			player.start();
		} catch (Throwable e) {
			// No sound device: the game goes on without music.
			close();
		}
	}

	public void play(int track, boolean loop) {
		if (musicLevel == 0 || track == this.track) return;
		this.track = track;
		this.loop = loop;
		pending = true;
	}

	public boolean isPlaying() {
		return track != -1;
	}

	/**
	 * Muting stops the music.
	 */
	public void setMuted(boolean muted) {
		if (muted) stop();
	}

	public void stop() {
		track = -1;
		pending = false;
		close();
	}

	private void close() {
		if (player != null) {
			try {
				player.close();
			} catch (Throwable e) {
			}
			player = null;
		}
	}

	private void applyVolume() {
		if (player == null) return;
		VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
		if (vc != null) vc.setLevel(musicLevel * 33);
	}

	public void setMusic(int level) {
		musicLevel = level;
		if (level == 0) stop();
		else applyVolume();
	}

	public void setSound(int level) {
		soundLevel = level;
	}

	/**
	 * Left and right step the music level, within 0 to 3.
	 */
	public void toggleMusic() {
		if (Input.isPressed(Input.leftKey) && musicLevel > 0) {
			setMusic(musicLevel - 1);
		} else if (Input.isPressed(Input.rightKey) && musicLevel < 3) {
			setMusic(musicLevel + 1);
		}
	}

	/**
	 * Left or right switches sound on or off.
	 */
	public void toggleSound() {
		if (Input.isPressed(Input.leftKey | Input.rightKey)) {
			setSound(1 - soundLevel);
		}
	}
}
