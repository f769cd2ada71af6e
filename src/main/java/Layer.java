import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The tile map of a level: layer 0 is the backdrop, layer 1 the playfield. The tiles are cut from the static
// background image; each tile image has an attribute (GameWorld: 1 solid ground; GameLevel: 1, 32, 34, 48).
public final class Layer
{
	public static Image background;
	public static int tilesPerRow;
	public static final int cellSize = 16;

	// in pixels
	public int width, height;
	public int originRow;
	public int backgroundId;
	public boolean scrollCapped;
	private int viewWidth, viewHeight, drawCols, drawRows;
	private int cols, rows, firstCol, firstRow, repeatCols = 1, repeatRows = 1;
	private int scrollX, scrollY;
	private byte tiles[], attributes[];

	public Layer(int viewWidth, int viewHeight)
	{
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
	}

	// background image, columns, rows, the map's first row, the attribute of each tile image, then the tiles (-1 none)
	public final void load(DataInputStream stream) throws IOException
	{
		backgroundId = stream.readByte();
		cols = stream.readShort();
		rows = stream.readShort();
		originRow = stream.readShort();
		attributes = new byte[stream.readByte()];
		stream.readFully(attributes);
		tiles = new byte[cols * rows];
		stream.readFully(tiles);
		width = cols * cellSize;
		height = rows * cellSize;
	}

	// the size of the screen area the layer covers
	public final void setTileRange(int areaWidth, int areaHeight)
	{
		drawCols = areaWidth / cellSize + 2;
		drawRows = areaHeight / cellSize + 2;
	}

	// the map starts at tile column col and row row, and is laid repeatX by repeatY times
	public final void setTileRange(int col, int row, int repeatX, int repeatY)
	{
		firstCol = col;
		firstRow = row;
		repeatCols = repeatX;
		repeatRows = repeatY;
		width = cols * cellSize * repeatX;
		height = rows * cellSize * repeatY;
	}

	public final void release()
	{
		tiles = null;
		attributes = null;
	}

	private int tileIndex(int col, int row)
	{
		col -= firstCol;
		row -= firstRow;
		if (col < 0 || row < 0 || col >= cols * repeatCols || row >= rows * repeatRows)
		{
			return -1;
		}
		return tiles[(row % rows) * cols + col % cols];
	}

	private static int cellOf(int pixel)
	{
		return pixel < 0 ? (pixel + 1) / cellSize - 1 : pixel / cellSize;
	}

	// the attribute of the tile under a pixel, 0 where there is none
	public final int cellTypeAt(int x, int y)
	{
		int tile = tileIndex(cellOf(x), cellOf(y));
		return tile < 0 ? 0 : attributes[tile];
	}

	// follows the camera; a capped layer keeps the view inside the map
	public final void scrollTo(int x, int y)
	{
		if (scrollCapped)
		{
			x = Math.max(0, Math.min(x, width - viewWidth));
			y = Math.max(0, Math.min(y, height - viewHeight));
		}
		scrollX = x;
		scrollY = y;
	}

	// draws the layer with the view's top left corner at x, y of the map
	public final void setOffset(int x, int y)
	{
		scrollTo(x, y);
		int col = cellOf(scrollX);
		int row = cellOf(scrollY);
		for (int r = row; r < row + drawRows; r++)
		{
			for (int c = col; c < col + drawCols; c++)
			{
				int tile = tileIndex(c, r);
				if (tile >= 0)
				{
					GMIDlet.graphics.drawRegion(background, (tile % tilesPerRow) * cellSize, (tile / tilesPerRow) * cellSize,
							cellSize, cellSize, 0, c * cellSize - scrollX, r * cellSize - scrollY, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}
}
