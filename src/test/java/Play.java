import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Drives the running game as a player does: keys through Arena.keyPressed and keyReleased, one
 * frame per Arena.paint on an off-screen 176x208 picture.
 */
public class Play {
	/**
	 * Negative codes are the arrows, fire and soft keys; digits and '*' pass as their characters.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	/**
	 * Only valid once the MIDlet has set the Arena as current, so build Play after the game
	 * starts.
	 */
	final Arena arena = (Arena) Display.getDisplay(CMIDlet.instance).getCurrent();
	final Image screen = Image.createImage(176, 208);
	final Graphics g = screen.getGraphics();

	void frames(int n) {
		for (int i = 0; i < n; i++) {
			arena.paint(g);
		}
	}

	void hold(int key, int n) {
		arena.keyPressed(key);
		frames(n);
		arena.keyReleased(key);
	}

	// Each key is pressed for one frame and followed by one more.
	void keys(int... keys) {
		for (int key : keys) {
			hold(key, 1);
			frames(1);
		}
	}

	void toMenu() {
		// 12 frames reach the main menu; 13 leaves one to spare.
		frames(13);
	}

	// Loads a stage as the menus do, after the main menu.
	void stage(int level, int mode) {
		toMenu();
		Arena.gameMode = (byte) mode;
		Arena.enterLevel(level, 1);
		// Eight frames cover the six-frame stage load and the first frame of play.
		frames(8);
	}

	static Object field(Class<?> owner, String name) throws Exception {
		java.lang.reflect.Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	static int menu() throws Exception {
		return (Integer) field(MenuScreens.class, "currentMenu");
	}

	// The MIDlet that the host runs now.
	static MIDlet current() throws Exception {
		return (MIDlet) ClassLoader.getSystemClassLoader().loadClass("org.microemu.MIDletBridge")
				.getMethod("getCurrentMIDlet").invoke(null);
	}

	static Actor actor(int scene) {
		return Arena.actorByScene[scene] < 0 ? null : Arena.actors[Arena.actorByScene[scene]];
	}

	static Monster monster() {
		// The live actors form a list from headSlot through nextSlot, ending at a negative slot.
		for (short s = Arena.headSlot; s >= 0; s = Arena.nextSlot[s]) {
			if (Arena.actors[s] instanceof Monster && !Arena.actors[s].isDead()) {
				return (Monster) Arena.actors[s];
			}
		}
		return null;
	}

	// The hero steps left of the target, faces it and swings until it is hurt or dies.
	void strike(Actor target) {
		Arena.hero.setPosition((short) (target.attrs[8] - 16), target.attrs[9]);
		Arena.hero.setDirection((short) 1);
		hold(FIRE, 6);
		frames(1);
	}

	void kill(Actor target) {
		// At most 20 strikes, so a target that cannot die does not hang the test; 20 frames let
		// the death finish.
		for (int i = 0; i < 20 && !target.isDead(); i++) {
			strike(target);
		}
		frames(20);
	}

	// Walks into a trigger area and closes its prompt.
	void enter(Actor area) {
		Arena.hero.setPosition(area.attrs[8], area.attrs[9]);
		frames(2);
		keys(FIRE, FIRE);
		Arena.hero.setPosition((short) 40, (short) 40);
		frames(2);
	}

	int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha byte.
		return rgb[0] & 0xffffff;
	}

	static byte[] bytes(int... values) {
		byte[] out = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			// Values over 127 wrap, e.g. 200 becomes -56.
			out[i] = (byte) values[i];
		}
		return out;
	}
}
