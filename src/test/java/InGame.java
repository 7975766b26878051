import java.lang.reflect.InvocationTargetException;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs each test in a fresh start of the game in the emulator's headless device: the test class
 * is loaded again through the game's class loader, so that it sees the running game's classes.
 */
public final class InGame extends BlockJUnit4ClassRunner {

	public InGame(Class<?> klass) throws InitializationError {
		super(klass);
		// The game's sounds go to the fake device even where a real one exists.
		System.setProperty("javax.sound.sampled.Clip", "FakeSpeaker");
	}

	// The instance is made in the game's class loader instead.
	protected Object createTest() {
		// The instance JUnit would make is not used; methodInvoker makes its own.
		return null;
	}

	protected Statement methodInvoker(final FrameworkMethod method, Object test) {
		return new Statement() {
			public void evaluate() throws Throwable {
				// Every test method starts the game again.
				Headless.main(new String[] { "--quiet", "CMIDlet" });
				MIDlet midlet = MIDletBridge.getCurrentMIDlet();
				// The game's own frame loop stops: the test draws each frame itself.
				Class<?> game = midlet.getClass().getClassLoader().loadClass("Arena");
				// Set through the game's class loader, whose Arena is the running one; the test's
				// own Arena class is a different one.
				game.getField("running").setBoolean(null, false);
				Thread.sleep(100);
				// Loaded again so that the test's references to game classes reach the running
				// game.
				Class<?> klass = midlet.getClass().getClassLoader().loadClass(getTestClass().getName());
				try {
					// Each test method must be public and take no arguments, in a class with a
					// public no-argument constructor.
					klass.getMethod(method.getName()).invoke(klass.newInstance());
				} catch (InvocationTargetException e) {
					// Throws the test's own failure, not the reflection wrapper.
					throw e.getCause();
				} finally {
					// Runs even when the test fails, so the next test starts with no saved
					// records.
					MIDletBridge.getRecordStoreManager().deleteStores();
				}
			}
		};
	}
}
