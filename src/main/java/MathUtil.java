import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MathUtil {
	private static final Random random = new Random();
	private static int scrollOffset;

	/**
	 * A value from 0 to n - 1.
	 */
	public static final int randomInt(final int n) {
		// >>> 1 clears the sign, so the result is never negative; n must be above 0.
		return (random.nextInt() >>> 1) % n;
	}

	public static final boolean chance(final int percent) {
		return randomInt(100) < percent;
	}

	// Integer length of the vector (dx, dy).
	public static final int distance(final int dx, final int dy) {
		// Truncated: 3, 4 gives 5, and 1, 1 gives 1.
		return (int) Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Boxes are { left, top, right, bottom }; touching edges count as overlap.
	 */
	public static final boolean intersects(final short[] a, final short[] b) {
		return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
	}

	public static final boolean pointInRect(final int x, final int y, final int left, final int top, final int right,
			final int bottom) {
		return x >= left && x <= right && y >= top && y <= bottom;
	}

	/**
	 * A big-endian signed value of size bytes (0, 1 or 2) at pos.
	 */
	public static final int readValue(final byte[] bytes, final int pos, final int size) {
		switch (size) {
		case 1:
			return bytes[pos];
		case 2:
			// The high byte keeps its sign and the low one is masked: 0xFF, 0xFE gives -2.
			return (short) ((bytes[pos] << 8) | (bytes[pos + 1] & 0xff));
		default:
			return 0;
		}
	}

	/**
	 * Fills the box with one ARGB colour, alpha included, one row at a time.
	 */
	public static final void fillAlphaRect(final Graphics g, final int x, final int y, final int w, final int h,
			final int argb) {
		if (w <= 0 || h <= 0) {
			return;
		}
		// One row is filled once and drawn h times, so w ints are used, not w times h.
		final int[] row = new int[w];
		for (int i = 0; i < w; i++) {
			row[i] = argb;
		}
		for (int j = 0; j < h; j++) {
			g.drawRGB(row, 0, w, x, y + j, w, 1, true);
		}
	}

	// Images named by the game live in /res as PNG files.
	public static final Image loadImage(final String name, final boolean flag) {
		try {
			// A missing or bad image gives null, so callers must test for it.
			return Image.createImage("/res/" + name + ".png");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * n in the radix, padded on the left with pad to width characters: 9 gives "09".
	 */
	public static final String padNumber(final int n, final int radix, final int width, final char pad) {
		final StringBuffer text = new StringBuffer(Integer.toString(n, radix));
		while (text.length() < width) {
			// A longer number is not cut: 255 in radix 16, width 4, pad '0' gives "00ff".
			text.insert(0, pad);
		}
		return text.toString();
	}

	/**
	 * Draws text too wide for its box moving left 2 px a frame inside the box, starting again from
	 * the right edge once it has passed.
	 */
	public static final void drawScrollingText(final Graphics g, final String text, final int x, final int y,
			final int w, final int h) {
		final int textWidth = g.getFont().stringWidth(text);
		// The offset is shared by every call, so only one scrolling text moves as expected at a
		// time.
		scrollOffset -= 2;
		if (scrollOffset < -textWidth || scrollOffset > w) {
			scrollOffset = w;
		}
		g.setClip(x, y, w, h);
		g.drawString(text, x + scrollOffset, y, Graphics.TOP | Graphics.LEFT);
		// Restores the clip of the whole 176 by 208 screen.
		g.setClip(0, 0, 176, 208);
	}

	public static final void swap(final short[] array, final int i, final int j) {
		final short value = array[i];
		array[i] = array[j];
		array[j] = value;
	}
}
