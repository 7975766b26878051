/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectGraphics), which no registry
 * serves: only the member the game calls, drawn with MIDP's own Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

	/**
	 * Draws the whole image turned by manipulation: 0, 90, 180 or 270 degrees counter-clockwise,
	 * 8192 (flip horizontal), 16384 (flip vertical), 8282 and 8462 (flip horizontal with 90 and
	 * with 270).
	 */
	void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
