package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import GameEngine.MainMIDlet;

public class StartTest {
	@Test
	public void theHostStartsTheMidletWhoseCanvasRunsTheLoop() throws Exception {
		OrientationCanvas canvas = Host.start();
		assertSame(canvas, MainMIDlet.display.getCurrent());
		assertTrue(Host.state() instanceof TitleScene);

		// Yes to the sound question, once it is up; the loop's own ticks then run the splash and
		// the loading steps, the second of which creates the audio.
		Thread.sleep(500);
		canvas.keyPressed(-6);
		canvas.keyReleased(-6);
		for (int i = 0; i < 200 && GameState.audio == null; i++) Thread.sleep(50);
		assertNotNull(GameState.audio);
	}
}
