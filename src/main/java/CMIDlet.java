import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the host starts: it creates the game's canvas and shows it.
 */
public final class CMIDlet extends MIDlet {
	public static CMIDlet instance;
	private Arena arena;

	public CMIDlet() {
		instance = this;
	}

	protected final void startApp() {
		// startApp runs again after a pause; the first arena is kept.
		if (arena == null) {
			arena = new Arena();
		}
		Display.getDisplay(this).setCurrent(arena);
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
		// Clears the flag that the game's frame loop runs on.
		Arena.running = false;
	}
}
