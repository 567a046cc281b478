/*
 * Draws Animators from the /menu_arrow sheet by hand and checks their timing: a one-shot animation
 * is marked finished after its last tick and setAnimation clears the mark, a looping one wraps its
 * private frame index back to 0, and Animator.setPaused holds the frame still.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class AnimatorTest {
	@Test
	public void aOneShotAnimationFinishesAndALoopStartsOver() throws Exception {
		Host.startStopped();
		Graphics g = Image.createImage(16, 16).getGraphics();
		// Each animation of /menu_arrow holds three entries of two ticks.
		AnimatedSprite arrows = new AnimatedSprite("/menu_arrow");

		Animator pulse = arrows.newAnimator(1, false, 0);
		// Three entries of two ticks make six draws, so the fifth draw leaves it running and the
		// sixth ends it.
		for (int i = 0; i < 5; i++) pulse.draw(g, 0, 0);
		assertFalse(pulse.finished);
		pulse.draw(g, 0, 0);
		assertTrue(pulse.finished);
		pulse.setAnimation(2);
		assertFalse(pulse.finished);

		Animator loop = arrows.newAnimator(0, true, 0);
		for (int i = 0; i < 5; i++) loop.draw(g, 0, 0);
		assertEquals(2, ((Integer) Host.get(loop, "frame")).intValue());
		loop.draw(g, 0, 0);
		assertEquals(0, ((Integer) Host.get(loop, "frame")).intValue());
		assertFalse(loop.finished);

		// Frozen animators do not advance.
		Animator.setPaused(true);
		// Unpaused, these two draws, one whole entry, would move the loop on to entry 1.
		loop.draw(g, 0, 0);
		loop.draw(g, 0, 0);
		Animator.setPaused(false);
		assertEquals(0, ((Integer) Host.get(loop, "frame")).intValue());
	}
}
