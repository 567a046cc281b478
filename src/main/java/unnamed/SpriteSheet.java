/*
 * Holds one image and a table of source rectangles (x, y, width, height) into it. The constructor
 * loads the image, then load fills the table from a stream or, given null, one rectangle covering
 * the whole image.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
	private short count;
	public short[][] rects;
	public Image image;

	private SpriteSheet ()
	{
	}
	private SpriteSheet (String file)
	{
		try
		{
			this.image = javax.microedition.lcdui.Image.createImage (file);
		}
		catch (IOException e)
		{
			System.out.println (file);
			e.printStackTrace ();
		}
	}

	public final void load (InputStream is) throws IOException
	{
		if (is == null)
		{
			// Generate sheet based on image.
			this.count = 1;
			this.rects = new short[this.count][4];
			for (int f = 0 ; f < this.count ; f++)
			{
				this.rects[f][0] = 0;
				this.rects[f][1] = 0;
				// Reads the image size, so load must follow a constructor that loaded the image.
				this.rects[f][2] = (short)(image.getWidth () & 0xFFFF);
				this.rects[f][3] = (short)(image.getHeight() & 0xFFFF);
			}
		}
		else
		{
			// Count is wrapped to 0..255; each rectangle is four shorts read through
			// RegionDrawer.readShort.
			this.count = (byte)is.read  ();
			if (this.count < 0)
			{
				this.count += 256;
			}
			this.rects = new short[this.count][4];
			for (int f = 0 ; f < this.count ; f++)
			{
				for (int i = 0 ; i < 4 ; i++)
				{
					this.rects[f][i] = RegionDrawer.readShort (is);
				}
			}
		}
	}

	public SpriteSheet (String file, SpriteSheet ignored)
	{
		this (file);
	}
}
