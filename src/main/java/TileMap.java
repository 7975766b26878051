import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The stage's map and the draw grid. A map, /res/map<level>.bin, holds a short column count, a
 * short row count, the tile width and height and the layer count in bytes, then each layer's
 * cells row by row, one byte a cell. Layer 0 is the ground, layer 1 holds the marks that
 * Arena.rebuildGrid writes (-1 when free), layer 2 the obstacles; -1 is an empty cell, and any
 * tile of layer 2 blocks. Tile n is cut from /res/tiles.png at n * tileWidth.
 */
public final class TileMap {
	/**
	 * 16 until a map is loaded.
	 */
	public static int tileWidth = 16;
	public static int tileHeight = 16;
	public static int mapWidth;
	public static int mapHeight;
	/**
	 * The reach at which attacks place their effects, one tile.
	 */
	public static int offsetX = 16;
	public static int offsetY = 16;
	/**
	 * One group for each actor slot and one for the hero at id 120; each group holds up to five
	 * ids in cellSlots.
	 */
	public static int[] cellCounts = new int[121];
	/**
	 * Group g holds its ids at cellSlots[g * 5] to [g * 5 + 4].
	 */
	public static short[] cellSlots = new short[121 * 5];
	public static int[] markedCells = new int[121];
	public static int markedCount;
	private static int columns;
	private static int rows;
	private static byte[][] layers;
	private static Image tiles;
	private static int firstColumn;
	private static int firstRow;
	private static int lastColumn;
	private static int lastRow;

	public static final void loadLevel(final int level) {
		try {
			final DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/res/map" + level + ".bin"));
			columns = in.readShort();
			rows = in.readShort();
			tileWidth = in.readByte();
			tileHeight = in.readByte();
			// Every layer has the same columns * rows cells.
			layers = new byte[in.readByte()][columns * rows];
			for (int i = 0; i < layers.length; i++) {
				in.readFully(layers[i]);
			}
			in.close();
			if (tiles == null) {
				tiles = Image.createImage("/res/tiles.png");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Worked out even after a failed load, from whatever columns and rows then hold.
		mapWidth = columns * tileWidth;
		mapHeight = rows * tileHeight;
		offsetX = tileWidth;
		offsetY = tileHeight;
		markedCount = 0;
	}

	// The index of the cell under the map point x, y, clamped into the map.
	private static int cellIndex(int x, int y) {
		int column = x / tileWidth;
		int row = y / tileHeight;
		// Points off the map fall on the edge cells instead of throwing.
		column = column < 0 ? 0 : column >= columns ? columns - 1 : column;
		row = row < 0 ? 0 : row >= rows ? rows - 1 : row;
		return row * columns + column;
	}

	public static final byte getCell(final byte layer, final int x, final int y) {
		return layers[layer][cellIndex(x, y)];
	}

	public static final void setCell(final byte layer, final int index, final byte value) {
		layers[layer][index] = value;
	}

	/**
	 * Writes the cell under the map point x, y and returns its index.
	 */
	public static final int markCell(final byte layer, final int x, final int y, final byte value) {
		final int index = cellIndex(x, y);
		layers[layer][index] = value;
		return index;
	}

	public static final void setTile(final byte layer, final int tileX, final int tileY, final byte value) {
		// Not clamped: tileX and tileY must lie in the map.
		layers[layer][tileY * columns + tileX] = value;
	}

	/**
	 * True outside the map and on an obstacle of layer 2.
	 */
	public static final boolean isBlocked(final int x, final int y) {
		if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
			return true;
		}
		// A map with fewer than three layers has no obstacles. A point at mapWidth or mapHeight is
		// already outside.
		return layers.length > 2 && layers[2][cellIndex(x, y)] >= 0;
	}

	/**
	 * Keeps the tile window under the view whose top left is x, y. draw sets it again for the
	 * view it draws, since a camera pan moves the view without a scroll.
	 */
	public static final void scrollTo(final int x, final int y, final boolean force) {
		firstColumn = Math.max(0, x / tileWidth);
		firstRow = Math.max(0, y / tileHeight);
		// 175 and 207 are the last pixels of the 176 by 208 screen: with 16-px tiles, x 0 covers
		// columns 0 to 10.
		lastColumn = Math.min(columns - 1, (x + 175) / tileWidth);
		lastRow = Math.min(rows - 1, (y + 207) / tileHeight);
	}

	/**
	 * Draws the ground and obstacle tiles, then the actors of each marked cell, row by row so that
	 * lower actors stand in front, each group in the order rebuildGrid left it, then the effects.
	 */
	public static final void draw(final Graphics g, final int camX, final int camY) {
		if (layers == null) {
			return;
		}
		scrollTo(camX, camY, true);
		// Steps by two to draw layers 0 and 2; layer 1 holds only marks.
		for (int layer = 0; layer < layers.length; layer += 2) {
			for (int row = firstRow; row <= lastRow; row++) {
				for (int column = firstColumn; column <= lastColumn; column++) {
					final int tile = layers[layer][row * columns + column];
					if (tile >= 0) {
						Arena.drawTile(g, tiles, tile * tileWidth, 0, tileWidth, tileHeight, column * tileWidth - camX,
								row * tileHeight - camY, Graphics.TOP | Graphics.LEFT, 0);
					}
				}
			}
		}
		// Two more rows and columns around the view, so actors just off it that reach into it are
		// drawn.
		for (int row = Math.max(0, firstRow - 2); row <= Math.min(rows - 1, lastRow + 2); row++) {
			for (int column = Math.max(0, firstColumn - 2); column <= Math.min(columns - 1, lastColumn + 2); column++) {
				final int mark = layers[1][row * columns + column];
				// Marks -2 to -122 stand for groups 0 to 120; -1 and values of 0 or more are no
				// mark.
				if (mark > -123 && mark <= -2) {
					final int group = -mark - 2;
					for (int i = 0; i < cellCounts[group]; i++) {
						final short id = cellSlots[group * 5 + i];
						// Ids below 120 are actor slots; 120 and up index the heroes.
						final Actor actor = id < 120 ? Arena.actors[id] : Arena.heroes[id - 120];
						if (actor != null) {
							actor.paint(g, actor.attrs[8] - camX, actor.attrs[9] - camY);
						}
					}
				}
			}
		}
		EffectFactory.draw(g, camX, camY);
	}

	public static final void reset() {
		// draw does nothing until the next loadLevel.
		layers = null;
		markedCount = 0;
	}

	public static final void dispose() {
		reset();
		// The tile image is loaded again by the next loadLevel.
		tiles = null;
	}
}
