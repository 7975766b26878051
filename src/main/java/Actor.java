import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The base of every actor, and the plain class of NPCs, trigger areas and other scene entries.
 * attrs is the actor's copy of its scene entry: [0] type, [1] scene index, [2] flags, [5] script
 * set, [6] animation, [7] action (the first state), [8] x, [9] y, [10] and [11] the width and
 * height of its area, [14] facing, [15] on the type's parameters. stats holds its running
 * values. States: 0 idle, 1 walk, 2 and 3 stand, 4 scripted move, 5 attack, 6 hurt, 7 rage, 8
 * death; Monster and Boss add 9 charge and 10 chase. Directions are 0 left, 1 right, 2 up, 3
 * down.
 */
public class Actor {
	public static Animation[] animations;
	/**
	 * The scene's entries, laid out as attrs is; update writes flags back into them so they
	 * outlast the actor.
	 */
	public static short[][] sceneData;
	/**
	 * The attrs of the living actor of each scene entry, null when it has none.
	 */
	public static short[][] sceneCache;
	/**
	 * Actors on a counted walk (moveTo with count set) that have not arrived yet.
	 */
	public static int movingCount;

	public short[] attrs;
	public short[] stats;
	public short state;
	public short lastState;
	/**
	 * The sub-rows of the attack row and of the hurt row.
	 */
	public int tier;
	public int hurtTier;
	/**
	 * The frame and the tick within it of the current action.
	 */
	public short[] counters = new short[2];
	/**
	 * The direction a knockback pushes the actor.
	 */
	public short knockbackDirection;
	public int hurtTicks;
	/**
	 * Directions to turn to, taken at the next update.
	 */
	public Vector actionQueue = new Vector();
	public byte[][] conditions;
	public byte[][] scripts;
	public byte[] condition;
	public int condPos;
	public short scriptIndex;
	public boolean inScript;
	/**
	 * This actor's slot in Arena, handed to Arena.freeActor when it is freed.
	 */
	private short slot;
	private int knockback;
	private int deathTicks;
	private short moveX;
	private short moveY;
	private short moveSpeed;
	private boolean moving;
	/**
	 * Whether the current walk added one to movingCount, so that arrival or a new moveTo takes
	 * back only what it added.
	 */
	private boolean counted;
	private int emotion = -1;
	private String text;
	private int number;
	private int textTicks;

	/**
	 * The actor for a scene entry, by its type's flags: none for the hero's own entries (0x20);
	 * enemies (1) are a Boss when they stand firm (4), else a Monster; 8 makes a MovingPlatform,
	 * and the rest are plain actors.
	 */
	public static final Actor create(final short sceneIndex) {
		// 0x20 is tested first, so a hero entry makes no actor even when it also has the enemy
		// flag.
		final byte flags = Arena.typeFlags[sceneData[sceneIndex][0]];
		if ((flags & 0x20) == 0x20) {
			return null;
		}
		if ((flags & 1) == 1) {
			return (flags & 4) == 4 ? (Actor) new Boss() : new Monster();
		}
		if ((flags & 8) == 8) {
			return new MovingPlatform();
		}
		return new Actor();
	}

	/**
	 * The box { left, top, right, bottom } of width w and height h centred on x, y.
	 */
	static short[] box(final int x, final int y, final int w, final int h) {
		// Halves round down: x 40, w 16 gives 32 to 48, while w 15 gives 33 to 47.
		return new short[] { (short) (x - (w >> 1)), (short) (y - (h >> 1)), (short) (x + (w >> 1)), (short) (y + (h >> 1)) };
	}

	private static short[] box(final short[] a) {
		return box(a[8], a[9], a[10], a[11]);
	}

	/**
	 * The area of scene entry i, { left, top, right, bottom }, where its actor stands now.
	 */
	public static final short[] sceneBounds(final int i) {
		// The live attrs hold where the actor has moved; sceneData keeps only its starting place.
		return box(sceneCache[i] != null ? sceneCache[i] : sceneData[i]);
	}

	public final void init(final short slot, final short sceneIndex) {
		this.slot = slot;
		// A copy, so the actor's moves and flags leave the scene entry as it was.
		attrs = new short[sceneData[sceneIndex].length];
		System.arraycopy(sceneData[sceneIndex], 0, attrs, 0, attrs.length);
		attrs[1] = sceneIndex;
		// The same array, not a copy, so sceneBounds follows the actor while it lives.
		sceneCache[sceneIndex] = attrs;
		initStats();
		setPosition(attrs[8], attrs[9]);
		// The entry's action is the first state; updateFrame then sets the action row from it and
		// starts at frame 0.
		state = attrs[7];
		updateFrame();
		Arena.bindScripts(this);
	}

	// Plain actors keep no running values.
	public void initStats() {
	}

	public final short[] getBounds() {
		return box(attrs);
	}

	public final short[] getHitBox() {
		// One tile around the centre, whatever area attrs[10] and [11] give.
		return box(attrs[8], attrs[9], TileMap.tileWidth, TileMap.tileHeight);
	}

	/**
	 * The box one reach ahead of the actor that its blows strike.
	 */
	public final short[] getRange() {
		int x = attrs[8];
		int y = attrs[9];
		switch (attrs[14]) {
		case 0:
			x -= TileMap.offsetX;
			break;
		case 1:
			x += TileMap.offsetX;
			break;
		case 2:
			y -= TileMap.offsetY;
			break;
		case 3:
			y += TileMap.offsetY;
			break;
		}
		return box(x, y, TileMap.offsetX, TileMap.offsetY);
	}

	public final boolean hasFlag(final int flag) {
		return (attrs[2] & flag) == flag;
	}

	public final void setFlag(final int flag) {
		attrs[2] |= flag;
	}

	public final void clearFlag(final int flag) {
		attrs[2] &= ~flag;
	}

	public final boolean isDead() {
		return hasFlag(16);
	}

	public void setState(final short newState) {
		lastState = state;
		state = newState;
		// Every change of state restarts the hurt count.
		hurtTicks = 0;
		updateFrame();
	}

	// Plain actors play the action of their state.
	public void updateFrame() {
		// The state number is used as the action row.
		setFrame(state);
	}

	public final void setFrame(final short action) {
		attrs[7] = action;
		counters[0] = 0;
		counters[1] = 0;
	}

	public final void setAction(final short action) {
		setState(action);
	}

	public final void setDirection(final short direction) {
		attrs[14] = direction;
		updateFrame();
	}

	public final void setVariant(final short animation) {
		attrs[6] = animation;
		updateFrame();
	}

	public void setPosition(final short x, final short y) {
		attrs[8] = x;
		attrs[9] = y;
	}

	/**
	 * Runs the handler of the current state.
	 */
	public void handleState() {
		switch (state) {
		case 0:
			tickCooldown();
			break;
		case 1:
			think();
			break;
		case 2:
			updateStand();
			break;
		case 3:
			updatePose();
			break;
		case 5:
			updateAttack();
			break;
		case 6:
			updateHurt();
			break;
		case 7:
			updateRage();
			break;
		case 8:
			updateDeath();
			break;
		}
	}

	public void tickCooldown() {
	}

	public void think() {
	}

	public void updateStand() {
	}

	public void updatePose() {
	}

	public void updateAttack() {
	}

	public void updateHurt() {
	}

	public void updateRage() {
	}

	public void updateDeath() {
	}

	// Holds a pose until its row ends, then idles.
	public final void idle() {
		if (isFrameEnd()) {
			setState((short) 0);
		}
	}

	/**
	 * Turns to the queued directions, moves, plays the animation and lets the scripts fire. A dead
	 * actor holds the last frame of its death row: the hero is then gone (32); another actor is
	 * freed one frame later, once a script with the death trigger had its chance, and its scene
	 * entry is marked removed (0x20, 0x40) so that only respawning types come back.
	 */
	public void update() {
		// The whole queue is taken each update. Each real turn restarts the action through
		// updateFrame, so turns to the current facing are skipped.
		while (!actionQueue.isEmpty()) {
			final short direction = ((Short) actionQueue.elementAt(0)).shortValue();
			actionQueue.removeElementAt(0);
			if (direction != attrs[14]) {
				setDirection(direction);
			}
		}
		onFrame();
		// The dying actor's frames stop stepping here, which holds the last pose of its death row.
		if (hasFlag(16) && isFrameEnd()) {
			if (this instanceof Hero) {
				setFlag(32);
			} else if (!inScript && deathTicks++ > 0) {
				// Written to sceneData, not attrs, so the removal outlasts this actor.
				sceneData[attrs[1]][2] |= 0x60;
				Arena.freeActor(slot);
				// A freed actor runs no scripts.
				return;
			}
		} else {
			animations[attrs[6]].stepFrame(attrs[7], counters);
		}
		if (!inScript && conditions != null) {
			Arena.runScript(this);
		}
	}

	public void onFrame() {
		updateMove();
	}

	public final boolean isFrameReady() {
		// True on the first tick of a frame.
		return counters[1] == 0;
	}

	public final boolean isAttackFrame() {
		return animations[attrs[6]].isAttack(attrs[7], counters[0]);
	}

	public final boolean isFrameEnd() {
		final Animation animation = animations[attrs[6]];
		// True only on the last tick of the last frame of the action.
		return counters[0] + 1 >= animation.frameCounts[attrs[7]]
				&& counters[1] + 1 >= animation.getTicks(attrs[7], counters[0]);
	}

	/**
	 * Takes the step of the frame that starts, a lunge along the facing.
	 */
	public final void prepareAttack() {
		move(attrs[14], animations[attrs[6]].getStep(attrs[7], counters[0]));
	}

	/**
	 * The ticks a swing that hit nothing skips.
	 */
	public final int getRecoil() {
		return 2;
	}

	private boolean move(final int direction, final int distance) {
		int x = attrs[8];
		int y = attrs[9];
		switch (direction) {
		case 0:
			x -= distance;
			break;
		case 1:
			x += distance;
			break;
		case 2:
			y -= distance;
			break;
		case 3:
			y += distance;
			break;
		}
		// A step of 0 never moves. Only the end point is tested, not the cells between.
		if (distance == 0 || TileMap.isBlocked(x, y)) {
			return false;
		}
		attrs[8] = (short) x;
		attrs[9] = (short) y;
		return true;
	}

	/**
	 * Walks one step of its speed; false when the map's edge or an obstacle stops it.
	 */
	public final boolean stepMove(final int direction) {
		// stats[1] is the walking speed.
		return move(direction, stats[1]);
	}

	public final void queueDirection(final short direction) {
		// A negative direction is dropped, so the -1 of randomDirection can be passed in as it is.
		if (direction >= 0) {
			actionQueue.addElement(new Short(direction));
		}
	}

	/**
	 * Now and then a direction to turn to, else -1.
	 */
	public final int randomDirection() {
		// A 25 in 100 chance, then any of the four directions.
		return MathUtil.chance(25) ? MathUtil.randomInt(4) : -1;
	}

	/**
	 * The direction from this actor toward other.
	 */
	public final short directionTo(final Actor other) {
		final int dx = other.attrs[8] - attrs[8];
		final int dy = other.attrs[9] - attrs[9];
		// A tie goes vertical, and the same spot gives 3, down.
		if (Math.abs(dx) > Math.abs(dy)) {
			return (short) (dx < 0 ? 0 : 1);
		}
		return (short) (dy < 0 ? 2 : 3);
	}

	/**
	 * Walks toward the target of moveTo at its speed; on arrival the actor idles and no longer
	 * counts in movingCount.
	 */
	public final void updateMove() {
		if (!moving) {
			return;
		}
		final int dx = moveX - attrs[8];
		final int dy = moveY - attrs[9];
		short direction;
		// x is closed first, then y, so the walk has an L shape. Each step is capped at the
		// distance left: dx 5 at speed 3 moves 3, then 2.
		if (dx != 0) {
			attrs[8] += dx < 0 ? -Math.min(-dx, moveSpeed) : Math.min(dx, moveSpeed);
			direction = (short) (dx < 0 ? 0 : 1);
		} else {
			attrs[9] += dy < 0 ? -Math.min(-dy, moveSpeed) : Math.min(dy, moveSpeed);
			direction = (short) (dy < 0 ? 2 : 3);
		}
		if (direction != attrs[14]) {
			setDirection(direction);
		}
		if (attrs[8] == moveX && attrs[9] == moveY) {
			moving = false;
			if (counted) {
				movingCount--;
			}
			setState((short) 0);
		}
	}

	/**
	 * A scripted walk to x, y; counted in movingCount until it arrives when count is set.
	 */
	public final void moveTo(final short x, final short y, final short speed, final boolean count) {
		// A walk that replaces a counted one takes its count back first, so each walker counts at
		// most once.
		if (moving && counted) {
			movingCount--;
		}
		moveX = x;
		moveY = y;
		moveSpeed = speed;
		moving = true;
		counted = count;
		if (count) {
			movingCount++;
		}
		// State 4 also refuses blows in onAttacked.
		setState((short) 4);
	}

	public short computeDamage() {
		return stats[7];
	}

	/**
	 * Takes damage less defence, at least 1; at life 0 the actor is marked dying (16).
	 */
	public final int setDamage(final int damage) {
		// stats[8] is the defence: a blow of 10 against defence 12 still takes 1. stats[3] is the
		// life.
		int amount = damage - stats[8];
		if (amount < 1) {
			amount = 1;
		}
		stats[3] -= amount;
		if (stats[3] <= 0) {
			stats[3] = 0;
			setFlag(16);
		}
		return amount;
	}

	/**
	 * A blow from attacker; refused while moving by script, hurt, raging or dying. A kill by the
	 * hero counts for him.
	 */
	public boolean onAttacked(final Actor attacker) {
		// A refused blow returns false, so a caller such as EffectFactory.hit goes on to the next
		// target.
		switch (state) {
		case 4:
		case 6:
		case 7:
		case 8:
			return false;
		}
		showMessage(setDamage(attacker.computeDamage()), null);
		if (hasFlag(16)) {
			if (attacker instanceof Hero) {
				((Hero) attacker).onKill(this);
				SoundPlayer.play(3);
			}
			setState((short) 8);
		} else {
			// The push follows the attacker's facing, not the line between the two.
			knockbackDirection = attacker.attrs[14];
			onHit(attacker, 0);
		}
		return true;
	}

	/**
	 * Hurt: pushed along knockbackDirection by 4 + offset pixels, less one each frame, unless its type stands
	 * firm (4).
	 */
	public final void onHit(final Actor attacker, final int offset) {
		// From 4 with offset 0, applyKnockback moves 4, 3, 2 and 1: 10 pixels in all.
		knockback = (Arena.typeFlags[attrs[0]] & 4) == 4 ? 0 : 4 + offset;
		setState((short) 6);
	}

	public final void applyKnockback() {
		if (knockback > 0) {
			move(knockbackDirection, knockback);
			knockback--;
		}
	}

	public final void setLife(final int life) {
		// Clamped to 0 up to stats[4], the maximum life.
		stats[3] = (short) (life < 0 ? 0 : life > stats[4] ? stats[4] : life);
	}

	public final void setPower(final int power) {
		// Clamped to 0 up to stats[6].
		stats[5] = (short) (power < 0 ? 0 : power > stats[6] ? stats[6] : power);
	}

	public final void adjustResource(final int amount) {
		setPower(stats[5] + amount);
	}

	// Brings life and rage back within their maxima.
	public final void resetStats() {
		// Brings back within range values left over the limit, as after a maximum is lowered.
		setLife(stats[3]);
		setPower(stats[5]);
	}

	public final void setEmotion(final int emotion) {
		this.emotion = emotion;
	}

	/**
	 * Floats a number, or a text whose first character marks it as one, above the actor.
	 */
	public final void showMessage(final int number, final String text) {
		this.number = number;
		this.text = text;
		textTicks = 10;
	}

	public void paint(final Graphics g, final int x, final int y) {
		if (animations[attrs[6]] != null) {
			animations[attrs[6]].drawFrame(g, attrs[7], counters[0], x, y, attrs[14] == 1);
		}
		if (emotion >= 0) {
			Arena.drawPublicFrame(g, emotion, x, y - TileMap.tileHeight);
		}
		if (textTicks > 0) {
			// Worked out before the count drops: the first paint is at the tile's height, and each
			// later one is 2 px higher, 18 px at the last.
			final int top = y - TileMap.tileHeight - (10 - textTicks) * 2;
			textTicks--;
			if (text != null) {
				g.setColor(0xffff00);
				// The first character is the mark and is not shown.
				g.drawString(text.substring(1), x, top, Graphics.BOTTOM | Graphics.HCENTER);
			} else if (Arena.numberImage != null) {
				final Image digits = Arena.numberImage;
				final String value = String.valueOf(number);
				// The number image holds the ten digits side by side in equal cells.
				final int w = digits.getWidth() / 10;
				for (int i = 0; i < value.length(); i++) {
					// Centred on x: two digits of width 8 are drawn at x - 8 and x.
					Arena.drawTile(g, digits, (value.charAt(i) - '0') * w, 0, w, digits.getHeight(),
							x + (i * 2 - value.length()) * w / 2, top - digits.getHeight(), Graphics.TOP | Graphics.LEFT, 0);
				}
			}
		}
	}

	/**
	 * Lets the actor go unless it runs a script.
	 */
	public final boolean dispose() {
		// Returns false so the caller keeps the actor while its script runs.
		if (inScript) {
			return false;
		}
		// sceneBounds falls back to the entry's own place from now on.
		sceneCache[attrs[1]] = null;
		conditions = null;
		scripts = null;
		return true;
	}
}
