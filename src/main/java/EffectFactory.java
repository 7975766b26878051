import javax.microedition.lcdui.Graphics;

/**
 * Attack effects and flying blades. The flags read as bits: 0x2 hurts what it touches, 0x4 hurts
 * the hero, 0x8 hurts the enemies, 0x20 faces right. An effect plays its action, then nextAction
 * over and over (-1: it vanishes), moving by vx, vy each frame; it waits delay frames first, and
 * unless it pierces it vanishes at its first hit. It also vanishes off the map.
 */
public final class EffectFactory {
	private static final int MAX = 32;
	private static int count;
	/**
	 * Each row: flags, animation, action, next action, x, y, vx, vy, delay, pierce, frame, tick.
	 */
	private static final int[][] effects = new int[MAX][12];
	private static final Actor[] owners = new Actor[MAX];

	public static final void spawn(final int flags, final int anim, final int action, final int nextAction, final int x,
			final int y, final int vx, final int vy, final int delay, final int pierce, final Actor owner) {
		// When all 32 are in use, new effects are dropped.
		if (count >= MAX) {
			return;
		}
		final int[] e = effects[count];
		e[0] = flags;
		e[1] = anim;
		e[2] = action;
		e[3] = nextAction;
		e[4] = x;
		e[5] = y;
		e[6] = vx;
		e[7] = vy;
		e[8] = delay;
		e[9] = pierce;
		e[10] = 0;
		e[11] = 0;
		owners[count++] = owner;
	}

	/**
	 * The last effect moves into the hole, so the order changes. The rows are swapped, not copied,
	 * so no array is made.
	 */
	private static void remove(final int i) {
		count--;
		final int[] e = effects[i];
		effects[i] = effects[count];
		effects[count] = e;
		owners[i] = owners[count];
		owners[count] = null;
	}

	public static final void update() {
		// Walking down means the effect that remove moves into i was already updated this frame.
		for (int i = count - 1; i >= 0; i--) {
			final int[] e = effects[i];
			if (e[8] > 0) {
				e[8]--;
				continue;
			}
			final Animation animation = Actor.animations[e[1]];
			if (++e[11] >= animation.getTicks(e[2], e[10])) {
				e[11] = 0;
				if (++e[10] >= animation.frameCounts[e[2]]) {
					e[10] = 0;
					if (e[3] < 0) {
						remove(i);
						continue;
					}
					// e[3] stays set, so the next action repeats until the effect leaves the map
					// or hits.
					e[2] = e[3];
				}
			}
			e[4] += e[6];
			e[5] += e[7];
			// && binds first: only an effect still on the map tests for a hit, and a hit removes
			// it only when it does not pierce. A piercing effect strikes each frame it overlaps.
			if (e[4] < 0 || e[5] < 0 || e[4] >= TileMap.mapWidth || e[5] >= TileMap.mapHeight || hit(e, owners[i]) && e[9] == 0) {
				remove(i);
			}
		}
	}

	// Hurts the first actor of the other side under the effect; true when one took the blow.
	private static boolean hit(final int[] e, final Actor owner) {
		if ((e[0] & 2) == 0) {
			return false;
		}
		final short[] box = Actor.box(e[4], e[5], TileMap.offsetX, TileMap.offsetY);
		if ((e[0] & 8) == 8) {
			// The live slots form a list from headSlot through nextSlot, ending at a negative
			// slot.
			for (short slot = Arena.headSlot; slot >= 0; slot = Arena.nextSlot[slot]) {
				final Actor target = Arena.actors[slot];
				// Only enemy types, neither dying (16) nor with flag 4 set; a target that refuses
				// the blow does not stop the search.
				if ((Arena.typeFlags[target.attrs[0]] & 1) == 1 && !target.hasFlag(16) && !target.hasFlag(4)
						&& MathUtil.intersects(box, target.getHitBox()) && target.onAttacked(owner)) {
					return true;
				}
			}
		}
		// The hero is tested only when no enemy took this frame's blow.
		if ((e[0] & 4) == 4 && Arena.hero != null && MathUtil.intersects(box, Arena.hero.getHitBox())) {
			return Arena.hero.onAttacked(owner);
		}
		return false;
	}

	public static final void draw(final Graphics g, final int camX, final int camY) {
		for (int i = 0; i < count; i++) {
			final int[] e = effects[i];
			// Waiting effects are not drawn.
			if (e[8] == 0 && Actor.animations[e[1]] != null) {
				Actor.animations[e[1]].drawFrame(g, e[2], e[10], e[4] - camX, e[5] - camY, (e[0] & 0x20) != 0);
			}
		}
	}
}
