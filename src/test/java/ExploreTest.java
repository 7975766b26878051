import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InGame.class)
public class ExploreTest extends Play {
	void shot(String name) throws Exception {
		int[] rgb = new int[176*208]; screen.getRGB(rgb, 0, 176, 0, 0, 176, 208);
		java.io.FileOutputStream out = new java.io.FileOutputStream("/tmp/" + name + ".rgb");
		for (int i = 0; i < rgb.length; i++) { out.write(rgb[i] >> 16); out.write(rgb[i] >> 8); out.write(rgb[i]); }
		out.close();
	}
	@Test
	public void explore() throws Exception {
		StringBuffer log = new StringBuffer();
		try {
		toMenu(); shot("menu");
		newStory();
		log.append("state " + Arena.state + " level " + Arena.currentLevel + " hero " + Arena.hero + "\n");
		frames(3);
		shot("play");
		if (Arena.hero != null) {
			log.append("hero at " + Arena.hero.attrs[8] + "," + Arena.hero.attrs[9] + " life " + Arena.hero.stats[3] + "\n");
			hold(RIGHT, 10);
			log.append("hero at " + Arena.hero.attrs[8] + "," + Arena.hero.attrs[9] + " state " + ((Actor) Arena.hero).state + "\n");
			for (short s = Arena.headSlot; s >= 0; s = Arena.nextSlot[s]) log.append("actor " + s + " " + Arena.actors[s].getClass().getName() + " " + Arena.actors[s].attrs[8] + "," + Arena.actors[s].attrs[9] + " st " + Arena.actors[s].state + "\n");
			shot("play2");
		}
		} finally {
		java.io.FileWriter w = new java.io.FileWriter("/tmp/explore.log"); w.write(log.toString()); w.close();
		}
	}
}
