/*
 * Lazily creates and realizes one player per sound number on its first play, then reuses it;
 * stopAll halts every player created so far.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's sounds, /res/sound<n>.wav, each played through its own player while Arena.soundOn
 * is set.
 */
public final class SoundPlayer {
	private static Player[] players = new Player[5];

	public static final void play(final int n) {
		if (!Arena.soundOn) {
			return;
		}
		try {
			// A number outside 0 to 4 fails inside the try, so it is only printed.
			if (players[n] == null) {
				players[n] = Manager.createPlayer("".getClass().getResourceAsStream("/res/sound" + n + ".wav"), "audio/x-wav");
				players[n].realize();
			}
			// Stopping and rewinding first makes a sound that is still playing start again from
			// its beginning.
			players[n].stop();
			players[n].setMediaTime(0);
			players[n].start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final void stopAll() {
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null) {
				try {
					players[i].stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
