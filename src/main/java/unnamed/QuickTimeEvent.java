/*
 * Runs a four-key quick-time prompt. start picks four random directions and stores the listener;
 * update then moves through phases 0 to 4. Phase 0 flashes the screen for six ticks, phase 1
 * slides the panel in to 84, and phase 2 reads keys against a 30-tick timer. Phase 3 or 4 then
 * reports success or failure once. render draws the panel, the arrow icons and a shrinking time
 * bar from the same shared state. When the prompt ends, update unfreezes sprites.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class QuickTimeEvent implements RandomSource {
    private static final String[] labels = {"上", "下", "左", "右"};
    private static final int[] keyCodes = new int[]{Input.upKey, Input.downKey, Input.leftKey, Input.rightKey};
    /**
     * Listener for the running prompt; a start call with the same listener is ignored while it runs.
     */
    private static QteListener callback;
    private static boolean active = false;
    /**
     * Four direction indexes into keyCodes; pressCount counts how many have been entered
     * correctly.
     */
    private static int[] sequence;
    private static int pressCount;
    private static int timer;
    private static Animator sprite = null;
    /**
     * 0 flash, 1 slide in, 2 input, 3 success, 4 failure.
     */
    private static byte phase;
    private static int frame;
    /**
     * Used as the panel's horizontal position in render.
     */
    private static int panelX;

    public static boolean isActive() {
        return active;
    }

    /**
     * A null listener is ignored. The sequence array is reused across calls, and the sprite is
     * loaded only once.
     */
    public static void start(QteListener callback) {
        if (callback == null) {
            return;
        }
        if (active && QuickTimeEvent.callback == callback) {
            return;
        }
        if (sequence == null) {
            sequence = new int[4];
        }

        for (int i = 0; i < 4; i++) {
            sequence[i] = random.nextInt(4);
        }

        pressCount = 0;
        active = true;
        timer = 0;
        QuickTimeEvent.callback = callback;

        if (sprite == null) {
            sprite = new AnimatedSprite("/a/qte").newDefaultAnimator();
        }

        phase = 0;
        panelX = -172;
        frame = 0;
    }

    public static void update() {
        if (!active) {
            return;
        }

        switch (phase) {
            case 0:
                frame++;
                if (frame > 5) {
                    phase = 1;
                }
                break;
            case 1:
                panelX = Draw.approach(panelX, 84, 2, 3);
                if (panelX == 84) {
                    phase = 2;
                }
                break;
            case 2:
                // The timeout is checked before keys are read, so a sequence completed on that
                // same tick still ends in success.
                timer++;
                if (timer > 30) {
                    phase = 4;
                }

                // A wrong key press costs an extra tick of time
                if (Input.isPressed(-1)) {
                    // A press counts only when the expected key is down and no other key bit is.
                    if (Input.isPressed(keyCodes[sequence[pressCount]])
                        && (!Input.isPressed(~keyCodes[sequence[pressCount]]))) {
                        pressCount += 1;
                        if (pressCount >= 4) {
                            phase = 3;
                        }
                    } else {
                        timer++;
                    }
                }
                break;
            case 3:
                active = false;
                callback.onQteSuccess();
                break;
            case 4:
                active = false;
                callback.onQteFailure();
        }

        // Sprites are unfrozen on the tick the prompt ends.
        if (!active) {
            Animator.setPaused(false);
        }
    }

    public static void render(Graphics g) {
        if (!active) {
            return;
        }
        sprite.drawFrame(g, 0, panelX, 96, false, 0);
        for (int i = 0; i < 4; i++) {
            // Entered directions use frames 5 to 8 and pending ones frames 1 to 4.
            sprite.drawFrame(g, (i < pressCount ? 5 : 1) + sequence[i], panelX + 5 + i * 16, 101, false, 0);
        }

        // The bar is 64 pixels at timer 0 and shrinks toward its right end; at timer 15 it is 32
        // wide and starts 32 pixels in.
        Draw.setClip(g,
            panelX + 4 + 64 - 64 * (30 - timer) / 30,
            119,
            64 * (30 - timer) / 30, 6);

        sprite.drawFrame(g, 9, panelX + 4, 119, false, 0);

        Draw.setClip(g, 0, 0, 256, 256);

        // During phase 0, odd frames fill the whole screen white.
        if ((phase == 0) && (frame % 2 == 1)) {
            g.setColor(16777215);
            Draw.fillRect(g, 0, 0, 256, 256);
        }
    }

    /**
     * Ends the prompt at once, without notifying the listener or unfreezing sprites.
     */
    public static void stop() {
        active = false;
    }
}
