import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A sound device for machines that have none: its lines take every format, play nothing and
 * count the times they are started, so that a test can listen to the game.
 */
public final class FakeSpeaker extends MixerProvider implements InvocationHandler {
	public static int started;
	/**
	 * Mixer.Info's constructor is protected, so an empty subclass is made.
	 */
	private static final Mixer.Info INFO = new Mixer.Info("FakeSpeaker", "tests", "a line that listens", "1") {
	};

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	public Mixer getMixer(Mixer.Info info) {
		// One proxy is both the mixer and a Clip; getLine hands back the proxy, so every line
		// asked for is that same Clip.
		return (Mixer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Mixer.class,
				javax.sound.sampled.Clip.class }, this);
	}

	public Object invoke(Object proxy, Method method, Object[] args) {
		String name = method.getName();
		if (name.equals("start")) {
			// Counts start on every line, in one count shared by all.
			started++;
		}
		Class<?> type = method.getReturnType();
		if (name.equals("getLine")) {
			return proxy;
		}
		if (name.equals("getMixerInfo")) {
			return INFO;
		}
		// Every boolean is false except isLineSupported, so every format is taken.
		if (type == boolean.class) {
			return name.equals("isLineSupported");
		}
		if (type == int.class) {
			return 0;
		}
		if (type == long.class) {
			return 0L;
		}
		if (type == float.class) {
			return 0f;
		}
		// Arrays come back empty and other objects null.
		return type.isArray() ? java.lang.reflect.Array.newInstance(type.getComponentType(), 0) : null;
	}
}
