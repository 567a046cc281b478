/*
 * Loads a map of points and columns from a binary resource into static arrays shared program-wide.
 * tiles holds Camera objects used as positions; grid holds, per column, indices into tiles.
 * getTile maps a grid cell to its point or null, render draws each column as a connected path, and
 * unload clears both arrays.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class MapData implements RandomSource
{
	public static short[][] grid;
	public static Camera[] tiles;

	public static void loadMap (String path)
	{
		int t = 0;
		// Any class object serves here to reach the resource loader.
		InputStream is = "".getClass().getResourceAsStream (path);
		DataInputStream dis = new DataInputStream (is);
		try
		{
			short count = dis.readShort ();
			tiles = new Camera[count];
			for (t = 0 ; t < count ; t++)
			{
				// Each point is a signed byte pair scaled to cell centres, e.g. byte 3 gives
				// 3*24+12 = 84.
				tiles[t] = new Camera
				(
					dis.readByte () * 24 + 12,
					dis.readByte () * 24 + 12
				);
			}

			short columns = dis.readShort ();
			grid = new short[columns][];
			for (int c = 0 ; c < columns ; c++)
			{
				// Row count is wrapped into 0..255, so a column holds up to 255 indices.
				int rows = dis.readByte ();
				if (rows < 0)
				{
					rows += 256;
				}
				grid[c] = new short[rows];
				for (int r = 0 ; r < rows ; r++)
				{
					grid[c][r] = dis.readShort ();
				}
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			try {dis.close ();}
			catch (IOException e) {e.printStackTrace ();}
		}
	}

	public static void unload ()
	{
		if (MapData.tiles != null)
		{
			for (int a = 0 ; a < MapData.tiles.length ; a++)
			{
				MapData.tiles[a] = null;
			}
			MapData.tiles = null;
		}
		if (MapData.grid != null)
		{
			for (int a = 0 ; a < MapData.grid.length ; a++)
			{
				MapData.grid[a] = null;
			}
			MapData.grid = null;
		}
	}

	/**
	 * Returns -1 for any cell outside the grid, including a column shorter than y.
	 */
	private static short getTileIndex (int x, int y)
	{
		// Check horizontal bounds.
		if (x >= 0 && x < MapData.grid.length)
		{
			// Check vertical bounds.
			if (y >= 0 && y < MapData.grid[x].length)
			{
				// Bounds are ok, return the tile.
				return MapData.grid[x][y];
			}
		}

		// Tile not found.
		return -1;
	}

	public static Camera getTile (int x, int y)
	{
		short index = 0;
		// Out-of-range cells give null rather than an exception.
		if ((index = MapData.getTileIndex (x, y)) == -1)
		{
			return null;
		}
		return MapData.tiles[index];
	}

	/**
	 * Draws the loaded paths over the map: a line between each pair of neighbouring points of a
	 * column and a small mark on every point, in view coordinates.
	 */
	public static void render (Graphics g)
	{
		if (MapData.grid == null)
		{
			return;
		}
		Camera camera = StageManager.getCamera ();
		g.setColor (0xff0000);
		for (int c = 0 ; c < MapData.grid.length ; c++)
		{
			for (int r = 0 ; r < MapData.grid[c].length ; r++)
			{
				// Grid values index tiles, so a path point is the tile's position shifted by the
				// camera.
				Camera point = MapData.tiles[MapData.grid[c][r]];
				int x = point.x - camera.x;
				int y = point.y - camera.y;
				Draw.fillRect (g, x - 2, y - 2, 4, 4);
				if (r > 0)
				{
					Camera last = MapData.tiles[MapData.grid[c][r - 1]];
					Draw.drawLine (g, last.x - camera.x, last.y - camera.y, x, y);
				}
			}
		}
	}
}
