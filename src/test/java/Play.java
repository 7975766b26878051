import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives the running game as a player does: keys through Arena.keyPressed and keyReleased, one
 * frame per Arena.paint on an off-screen 176x208 picture.
 */
public class Play {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	final Arena arena = (Arena) Display.getDisplay(CMIDlet.instance).getCurrent();
	final Image screen = Image.createImage(176, 208);
	final Graphics g = screen.getGraphics();

	void frames(int n) {
		for (int i = 0; i < n; i++) {
			arena.paint(g);
		}
	}

	void press(int key) {
		arena.keyPressed(key);
		frames(1);
		arena.keyReleased(key);
	}

	void hold(int key, int n) {
		arena.keyPressed(key);
		frames(n);
		arena.keyReleased(key);
	}

	void keys(int... keys) {
		for (int key : keys) {
			press(key);
			frames(1);
		}
	}

	// From the splash to the main menu.
	void toMenu() {
		frames(13);
	}

	// A new story game: main menu, modes, story, new game, then the story text and stage intro.
	void newStory() {
		toMenu();
		keys(FIRE, FIRE, FIRE, FIRE, FIRE, FIRE);
		frames(8);
	}
}
