/*
 * Loads an animated sprite from a resource pair: the image id.png becomes a single sprite sheet,
 * and the stream id.dat supplies, in order, the sheet's rectangles, a frame table and a state
 * table. A Frame is a list of parts, each placing one sheet rectangle at an offset with transform
 * bits. A State is a list of (frame index, duration) entries. Drawing goes sprite to state to
 * frame to RegionDrawer, with part offsets adjusted for the orientation flags. Without id.dat, one
 * full-image rectangle, one single-part frame and one one-entry state are generated instead.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite
{
	/**
	 * Index of the selected state; previousState lets setState tell a real change from a repeated
	 * call.
	 */
	private byte state;
	private byte previousState;
	private byte stateCount;
	private State[] states;
	private int frameCount;
	private Frame[] frames;
	private SpriteSheet[] sheets;
	
	private AnimatedSprite ()
	{
		state = 0;
		previousState = 0;
	}
	public AnimatedSprite (String id)
	{
		// The sheet must exist before loadData, because load first calls sheets[0].load on the
		// same stream.
		this.loadSheet (id + ".png");
		this.loadData (id + ".dat");
	}

	public final void setState (byte stateIndex)
	{
		// An index at or above stateCount falls back to state 0, e.g. with 3 states setState(5)
		// selects 0.
		if (stateIndex >= stateCount)
		{
			stateIndex = 0;
		}
		this.state = stateIndex;
		// The state's entry is reset to 0 only on a change, so calling this every tick keeps the
		// animation running.
		if (this.previousState != this.state)
		{
			this.previousState = this.state;
			this.states[this.state].select ((byte)0);
		}
	}
	
	private void loadSheet (String file)
	{
		try
		{
			this.sheets = new SpriteSheet[1];
			this.sheets[0] = new SpriteSheet (file, null);
		}
		catch (Exception e)
		{
			e.printStackTrace ();
		}
		
	}
	private void loadData (String file)
	{
		// A missing resource gives null, which load turns into the generated default sheet, frame
		// and state.
		InputStream is = this.getClass ().getResourceAsStream (file);
		this.load (is);
		if (is != null)
		{
			try {is.close ();}
			catch (IOException e)
			{
				e.printStackTrace ();
			}
		}
	}
	private void load (InputStream is)
	{
		try
		{
			if (is != null)
			{
				// Load sprite sheet.
				this.sheets[0].load (is);

				// Load frame table.
				this.frameCount = (byte)is.read ();
				if (this.frameCount < 0)
				{
					this.frameCount += 256;
				}
				this.frames = new Frame[this.frameCount];
				for (int a  = 0  ; a  < this.frameCount ; a ++)
				{
					this.frames[a ] = new Frame ();
					this.frames[a ].load (is);
				}

				// Load state table.
				this.stateCount = (byte)is.read ();
				this.states = new State[this.stateCount];
				for (int a  = 0  ; a  < this.stateCount ; a ++)
				{
					this.states[a ] = new State ();
					this.states[a ].load (is);
					// Each state stores the same frame array on the owning sprite.
					this.states[a ].setFrames (frames);
				}
			}
			else
			{
				// The null stream makes the sheet build one rectangle covering the whole image.
				this.sheets[0].load (is);
				// Generate default frames.
				this.frameCount = 1;
				this.frames = new Frame[this.frameCount];
				for (int a  = 0  ; a  < this.frameCount ; a ++)
				{
					this.frames[a ] = new Frame ();
					this.frames[a ].load (is);
				}

				// Generate states.
				this.stateCount = 1;
				this.states = new State[this.stateCount];
				for (int a  = 0  ; a  < this.stateCount ; a ++)
				{
					this.states[a ] = new State ();
					this.states[a ].useDefault ();
					this.states[a ].setFrames (frames);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace ();
		}
	}
	
	public final void draw (Graphics g, byte state, byte frame, int x, int y, short orientation)
	{
		// The state argument indexes states directly and leaves the selected state field
		// unchanged.
		this.states[state].draw (g, frame, x, y, orientation);
	}

	public final Animator newAnimator (int animation, boolean loop, int transform)
	{
		return new Animator (this, animation, loop, transform);
	}
	public final Animator newDefaultAnimator ()
	{
		return new Animator (this);
	}
	/**
	 * Returns the number of entries in the selected state, not frameCount.
	 */
	public final int getFrameCount () {return this.states[this.state].count;}

	public final boolean isFinished (int tick)
	{
		return this.states[this.state].isFinished (tick);
	}

	// Member access proxies.
	public static SpriteSheet[] getSheets (AnimatedSprite sprite)
	{
		return sprite.sheets;
	}
	public static Frame[] getFrames (AnimatedSprite sprite)
	{
		return sprite.frames;
	}
	public static void setFrames  (AnimatedSprite sprite, Frame[] frames)
	{
		sprite.frames = frames;
	}
	
	public final class Frame
	{
		public final AnimatedSprite owner;
		private byte[] header;
		private byte[] extra;
		private byte partCount;
		/**
		 * Each part is x offset, y offset, rectangle index, transform byte, sheet index.
		 */
		private short[][] parts;
		public Frame ()
		{
			this.owner = AnimatedSprite.this;
			this.header = new byte[4];
			this.extra = new byte[4];
		}
		
		public final void load (InputStream is)
		{
			if (is != null)
			{
				try
				{
					// Read frame header.
					is.read (this.header, 0, 4);
					is.read (this.extra, 0, 4);
			
					// Read part data.
					this.partCount = (byte)is.read ();
					this.parts = new short[this.partCount][5];
					for (int p = 0 ; p < this.partCount ; p++)
					{
						for (int b = 0 ; b < 4 ; b++)
						{
							// Offsets stay signed, the rectangle index and transform byte are
							// wrapped to 0..255, e.g. 0xFE gives -2 as an offset but 254 as an
							// index; the sheet index is always 0.
							this.parts[p][b] = (byte)is.read ();
							if (b > 1 && this.parts[p][b] < 0)
							{
								this.parts[p][b] += 256;
							}
						}
						this.parts[p][4] = 0;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace ();
				}
			}
			else
			{
				// Generate default frame parts.
				this.partCount = 1;
				this.parts = new short[1][5];
				this.parts[0][0] = 0; // X
				this.parts[0][1] = 0; // Y
				this.parts[0][2] = 0; // Frame
				this.parts[0][3] = 0x00;     // Transforms
				this.parts[0][4] = 0; // Sprite sheet
			}
		}
		
		public final void draw (Graphics g, int x, int y, short orientation)
		{
			if (this.partCount == 0)
			{
				return;
			}
			
			short[][] rect = null;
			int input = 0;
			short transforms = 0;
			short ox = 0;
			short oy = 0;

			// Draw each frame part.
			for (int p = 0 ; p < this.partCount ; p++)
			{
				rect = AnimatedSprite.getSheets(this.owner)[this.parts[p][4]].rects;
				input = orientation;
				// Shifting the part's transform byte by 8 puts its bits on the same 0x1000, 0x2000
				// and 0x4000 positions as the orientation flags, so the two are combined by XOR
				// when drawing.
				transforms = (short)(this.parts[p][3] << 8);
				ox = this.parts[p][0];
				oy = this.parts[p][1];

				/***********************************************************************
				 * Calculate offsets (taking transforms into account).
				 **********************************************************************/
				if ((orientation & 0x2000) != 0)
				{
					if ((transforms & 0x1000) != 0)
					{
						// Mirrors the offset around the origin including the part's extent, e.g.
						// ox 4 and width 10 give -14, so the part spans -14..-4 instead of 4..14;
						// with the part's 0x1000 bit its height is used as that extent.
						ox = (short)(-(ox +  rect[this.parts[p][2]][3]));
					}
					else
					{
						ox = (short)(-(ox +  rect[this.parts[p][2]][2]));
					}
				}
				if ((orientation & 0x4000) != 0)
				{
					if ((transforms & 0x1000) != 0)
					{
						oy = (short)(-(oy +  rect[this.parts[p][2]][2]));
					}
					else
					{
						oy = (short)(-(oy +  rect[this.parts[p][2]][3]));
					}
				}

				/***********************************************************************
				 * Account for frame orientation.
				 **********************************************************************/
				if ((orientation & 0x1000) != 0)
				{
					// With orientation 0x1000 the axes swap: the y offset becomes x, and the x
					// offset, less the part's width, becomes y.
					ox = this.parts[p][1];
					oy = (short)(-this.parts[p][0] -  rect[this.parts[p][2]][2]);
					if ((orientation & 0x2000) != 0 && (orientation & 0x4000) != 0)
					{
						if ((transforms & 0x1000) == 0)
						{
							ox = (short)(-this.parts[p][1] -  rect[this.parts[p][2]][3]);
						}
						else
						{
							ox = (short)(-this.parts[p][1] -  rect[this.parts[p][2]][2]);
						}
						oy = this.parts[p][0];
					}
					else if ((orientation & 0x2000) != 0)
					{
						ox = (short)(-this.parts[p][1] -  rect[this.parts[p][2]][3]);
					}
					else if ((orientation & 0x4000) != 0)
					{
						oy = this.parts[p][0];
					}


					if ((transforms & 0x1000) != 0 && (transforms & 0x4000) != 0 &&
						(orientation & 0x4000) == 0)
					{
						oy -=  rect[this.parts[p][2]][2];
						if ((orientation & 0x2000) != 0)
						{
							ox +=  rect[this.parts[p][2]][2];
						}
					}
				}
				
				// For parts carrying only the 0x1000 bit, one pixel is added or removed depending
				// on the orientation flags.
				if ((transforms & 0x1000) != 0 && (transforms & 0x6000) == 0)
				{
					if ((orientation & 0x1000) != 0)
					{
						if ((orientation & 0x2000) != 0)
						{
							ox += 1;
						}
						else
						{
							ox -= 1;
						}
					}
					else if ((orientation & 0x4000) != 0)
					{
						oy += 1;
					}
					else
					{
						oy -= 1;
					}
				}

				if ((transforms & 0x1000) != 0 && (orientation & 0x1000) != 0)
				{
					if ((transforms & 0x4000) == 0 && (transforms & 0x2000) == 0)
					{
						// Turn inverted rotations to normal ones.
						transforms ^= 0x1000;
						input      ^= 0x1000;
						transforms ^= (0x4000 | 0x2000);
					}
					else if ((orientation & 0x4000) == 0)
					{
						if ((orientation & 0x2000) != 0)
						{
							ox += 1;
						}
						oy -= 1;
					}
				}

				// Pull flipped parts back by one pixel.
				if ((transforms & 0x2000) != 0)
				{
					ox--;
				}
				if ((transforms & 0x4000) != 0)
				{
					oy--;
				}

				// Draw the frame part.
				RegionDrawer.drawRegion
				(
					g,
					(ox + x),
					(oy + y),
					AnimatedSprite.getSheets(this.owner)[this.parts[p][4]].image,
					rect[this.parts[p][2]][0],
					rect[this.parts[p][2]][1],
					rect[this.parts[p][2]][2],
					rect[this.parts[p][2]][3],
					(short)(transforms ^ input)
				);
			}
		}
	}

	private final class State
	{
		// Internal variables.
		public final AnimatedSprite owner;
		public byte count;
		private byte current;
		/**
		 * Each row is frame index then duration; the row chosen by current is the one isFinished
		 * checks.
		 */
		private byte[][] frameTable;

		public State ()
		{
			this.owner = AnimatedSprite.this;
			this.current = 0;
		}

		public final void select (byte index)
		{
			// An index at or beyond count is ignored, leaving the current entry as it was.
			if (index < this.count)
			{
				this.current = index;
			}
		}
		public final void load (InputStream is)
		{
			try
			{
				// Entry count byte, followed by two bytes per entry.
				this.count = (byte)is.read  ();
				this.frameTable = new byte[this.count][2];
				for (int f = 0 ; f < this.count ; f++)
				{
					for (int i = 0 ; i < 2 ; i++)
					{
					this.frameTable[f][i] = (byte)is.read  ();
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace ();
			}
		}
		public final void useDefault ()
		{
			this.count = 1;
			this.frameTable = new byte[this.count][2];
			for (int f = 0 ; f < this.count ; f++)
			{
				this.frameTable[f][0] = 0;
				// The default entry shows frame 0 with a duration of 100.
				this.frameTable[f][1] = 100;
			}
		}
		public final void setFrames (Frame[] frames)
		{
			AnimatedSprite.setFrames (this.owner, frames);
		}

		public final void draw (Graphics g, byte frame, int x, int y, short orientation)
		{
			// A frame index past the entry count draws nothing; otherwise it becomes the current
			// entry.
			if (frame < this.count)
			{
				this.current = frame;
				// The stored frame index is wrapped into 0..255 before indexing the sprite's
				// frames.
				int i = this.frameTable[frame][0];
				if (i < 0)
				{
					i += 256;
				}
				AnimatedSprite.getFrames(this.owner)[i].draw (g, x, y, orientation);
			}
		}

		public final boolean isFinished (int tick)
		{
			// A state with no entries counts as finished at once.
			if (this.count == 0)
			{
				return true;
			}
			// With the default duration 100, ticks 0..99 report unfinished and 100 onwards
			// finished.
			if (tick >= this.frameTable[this.current][1])
			{
				return true;
			}
			return false;
		}
	}
}
