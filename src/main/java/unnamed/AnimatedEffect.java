package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class AnimatedEffect extends GameObject
{
	public int yOffset;
	private int velocity;
    private byte kind;
    private byte variant;
    
    private static int GRAVITY = 192;
    private static final int[] ITEM_COUNTS = { 3, 6, 12 };
    private static final int[] SPAWN_TIMES = { 50, 200, 30, 100 };
    private static final byte[] FRAME_INDEX = { 22, 32, 27 };
    private static final byte[] STEP_TABLE = { 3, 6, 9, 12, 1, 4, 7, 10, 13, 15 };
    
    public AnimatedEffect(byte type, int x, int y)
	{
        super(x, y);
		this.kind = type;
		hp = 64;
		setSize(14, 14);
		done = true;
    	yOffset = 0;
		if (type == 2 && GameObject.hardMode)
			gone = true;
    }

	public final void update()
	{
		if (done)
			return;
		
        yOffset += velocity;
        velocity += GRAVITY;
        if (yOffset > 0)
        {
            yOffset = 0;
            velocity = 0;
			done = true;
        }
    }

	public final void attachTo(GameObject parent)
	{
        x = parent.x;
        y = parent.y + 1;
		done = false;
        velocity = -(GRAVITY * 3);
    }

	public final void load(DataInputStream stream) throws IOException
    {
		variant = stream.readByte();
        switch (kind)
        {
		case 0:
            body = spriteBank.load(19 + variant, true, 0);
			break;
		case 1:
            body = spriteBank.load(28 + variant, true, 0);
			break;
		case 2:
			if (hardMode)
			{
				body = null;
				return;
			}
            body = spriteBank.load(23 + (variant < 4 ? 0 : 17) + variant, true, 0);
            break;
        }
    }
    
    public void render(Graphics g)
	{   
        drawSprite(g, body, x, y + yOffset, 0);
		if (body.finished)
			gone = ended = true;
    }

	public void onHit(int damage, GameObject attacker)
	{
		if (attacker != gameScreen)
			return;
		if (body == null)
			return;
        switch (kind)
        {
        case 0:
            gameScreen.addItems(ITEM_COUNTS[variant]);
            sound.play(13, false);
            break;
        case 1:
            Sound.setVariant(variant + 1);
            sound.play(13, false);
            break;
        case 2:
            Sound.addBonus(STEP_TABLE[variant]);
            break;
        }
        body.setAnimation(FRAME_INDEX[kind]);
        body.animating = false;
        done = false;
        gameScreen.refreshHud();
		gone = true;
	}
}
