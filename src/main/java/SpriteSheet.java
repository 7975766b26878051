/*
 * Holds a sprite sheet read from a data stream and draws single frames from it. load reads a short
 * frame count, that many width/height pairs and that many x/y pairs, then an int length and that
 * many bytes of encoded image. Frame i's size and position sit at [2i] and [2i+1] of the two
 * arrays. release drops all of it, after which no other method can be used.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
	private short frameCount;
	private short[] frameSizes;
	private short[] framePositions;
	private Image sheetImage;
	public Image[] frames;

	public final void drawFrame(final Graphics graphics, final int frame, final int x, final int y, final int transform,
			final int anchor) {
		final short srcX = this.framePositions[frame << 1];
		final short srcY = this.framePositions[(frame << 1) + 1];
		final short width = this.frameSizes[frame << 1];
		final short height = this.frameSizes[(frame << 1) + 1];
		// without the sheet, the frames cut out by createFrames are drawn
		if (this.sheetImage == null) {
			// Cut frames are drawn from their own origin, since each one is already exactly one
			// frame in size.
			Arena.drawTile(graphics, this.frames[frame], 0, 0, width, height, x, y, anchor, transform);
			return;
		}
		Arena.drawTile(graphics, this.sheetImage, srcX, srcY, width, height, x, y, anchor, transform);
	}

	public final Image[] createFrames(final boolean flag) {
		// Each frame becomes its own Image copied out of the sheet, so the sheet must still be
		// loaded when this runs.
		this.frames = new Image[this.frameCount];
		for (int i = 0; i < this.frameCount; ++i) {
			final short srcX = this.framePositions[i << 1];
			final short srcY = this.framePositions[(i << 1) + 1];
			final short width = this.frameSizes[i << 1];
			final short height = this.frameSizes[(i << 1) + 1];
			this.frames[i] = Image.createImage(this.sheetImage, srcX, srcY, width, height, 0);
		}
		return this.frames;
	}

	public final int getWidth(final int frame) {
		return this.frameSizes[frame << 1];
	}

	public final int getHeight(final int frame) {
		return this.frameSizes[(frame << 1) + 1];
	}

	public static final SpriteSheet load(final DataInputStream dataInputStream) throws Exception {
		final SpriteSheet spriteSheet = new SpriteSheet();
		spriteSheet.frameCount = dataInputStream.readShort();
		spriteSheet.frameSizes = new short[spriteSheet.frameCount << 1];
		for (int i = 0; i < spriteSheet.frameCount; ++i) {
			spriteSheet.frameSizes[i << 1] = dataInputStream.readShort();
			spriteSheet.frameSizes[(i << 1) + 1] = dataInputStream.readShort();
		}
		spriteSheet.framePositions = new short[spriteSheet.frameCount << 1];
		for (int j = 0; j < spriteSheet.frameCount; ++j) {
			spriteSheet.framePositions[j << 1] = dataInputStream.readShort();
			spriteSheet.framePositions[(j << 1) + 1] = dataInputStream.readShort();
		}
		// readFully blocks until every byte arrives, or throws EOFException if the stream ends
		// early.
		final byte[] array = new byte[dataInputStream.readInt()];
		dataInputStream.readFully(array, 0, array.length);
		spriteSheet.sheetImage = Image.createImage(array, 0, array.length);
		return spriteSheet;
	}

	public final void release() {
		this.frameSizes = null;
		this.framePositions = null;
		this.sheetImage = null;
		if (this.frames != null) {
			for (int i = 0; i < this.frames.length; ++i) {
				this.frames[i] = null;
			}
		}
		this.frames = null;
		// System.gc only requests a collection.
		System.gc();
	}
}
