/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectUtils), which no registry
 * serves: the turns and flips are done with MIDP's Graphics.drawRegion and Sprite transforms.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
				int transform;
				switch (manipulation) {
				case 90:
					transform = Sprite.TRANS_ROT270;
					break;
				case 180:
					transform = Sprite.TRANS_ROT180;
					break;
				case 270:
					transform = Sprite.TRANS_ROT90;
					break;
				case 8192:
					transform = Sprite.TRANS_MIRROR;
					break;
				case 16384:
					transform = Sprite.TRANS_MIRROR_ROT180;
					break;
				case 8282:
					transform = Sprite.TRANS_MIRROR_ROT90;
					break;
				case 8462:
					transform = Sprite.TRANS_MIRROR_ROT270;
					break;
				// A vertical flip plus a turn draws unturned here, unlike Nokia's.
				default:
					transform = Sprite.TRANS_NONE;
					break;
				}
				g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
			}
		};
	}
}
