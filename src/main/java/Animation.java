import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * One entry of animation.bin: a short action count, a short frame count per action, two shorts
 * per frame, then the SpriteSheet that holds the frame images. The first short of a frame holds
 * the sprite index in bits 0 to 9, the tick count in bits 10 to 14 and the attack mark in bit 15;
 * the second is the step in pixels that the actor takes along its facing when the frame starts.
 */
public final class Animation {
	public short[] frameCounts;
	public short[] actionStarts;
	public short[] frameData;
	private SpriteSheet sheet;

	public static final Animation load(final DataInputStream in) throws Exception {
		final Animation animation = new Animation();
		final int count = in.readShort();
		animation.frameCounts = new short[count];
		animation.actionStarts = new short[count];
		int total = 0;
		for (int i = 0; i < count; i++) {
			animation.frameCounts[i] = in.readShort();
			// Offsets in shorts, two per frame: counts 3 and 2 give starts 0 and 6, and 10 shorts
			// of frame data.
			animation.actionStarts[i] = (short) (total << 1);
			total += animation.frameCounts[i];
		}
		animation.frameData = new short[total << 1];
		for (int i = 0; i < animation.frameData.length; i++) {
			animation.frameData[i] = in.readShort();
		}
		animation.sheet = SpriteSheet.load(in);
		return animation;
	}

	public final int getTicks(final int action, final int frame) {
		// The mask drops the sign that bit 15 brings in through >>, so ticks run from 0 to 31.
		return frameData[actionStarts[action] + (frame << 1)] >> 10 & 0x1f;
	}

	public final boolean isAttack(final int action, final int frame) {
		return (frameData[actionStarts[action] + (frame << 1)] & 0x8000) != 0;
	}

	public final int getStep(final int action, final int frame) {
		return frameData[actionStarts[action] + (frame << 1) + 1];
	}

	/**
	 * Draws the frame centred on x, y; flip mirrors it, since the art faces left.
	 */
	public final void drawFrame(final Graphics g, final int action, final int frame, final int x, final int y,
			final boolean flip) {
		// An action or frame beyond the data draws nothing instead of throwing.
		if (sheet == null || action < 0 || action >= frameCounts.length || frame >= frameCounts[action]) {
			return;
		}
		final int sprite = frameData[actionStarts[action] + (frame << 1)] & 0x3ff;
		sheet.drawFrame(g, sprite, x - (sheet.getWidth(sprite) >> 1), y - (sheet.getHeight(sprite) >> 1), flip ? 4 : 0,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Steps a looping action by one tick: out holds its frame and tick, back at 0, 0 when the loop
	 * ends.
	 */
	public final void stepFrame(final short action, final short[] out) {
		out[1]++;
		// The tick is counted before the test, so a frame marked with 0 ticks still lasts one.
		if (out[1] >= getTicks(action, out[0])) {
			out[1] = 0;
			out[0]++;
			if (out[0] >= frameCounts[action]) {
				out[0] = 0;
			}
		}
	}

	public final void release() {
		if (sheet != null) {
			sheet.release();
			sheet = null;
		}
	}
}
