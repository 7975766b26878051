/*
 * Drives the player actor. Each tick, update runs the timed effects: a shield that damages nearby
 * enemies, life-low resource gain and two timed items. It then calls chooseAction to turn the
 * current key into intent and an attack tier, and hands off to Actor.update. The per-state methods
 * think, tickCooldown and updateAttack read intent to move, start an attack or go idle. Tier picks
 * the damage bonus, frame sub-row, spawned effects and mana cost. Kills add experience to
 * stats[9], and checkLevelUp rebuilds level stats and equipment bonuses from it.
 */
import javax.microedition.lcdui.Graphics;

public final class Hero extends Actor {

	/**
	 * Frame table indexed as [state][(sub << 2) + facing], with four facings per sub-row. Row 5
	 * holds six sub-rows, so tier may reach 5; state 5, tier 2, facing 1 picks index 9, which is
	 * 18.
	 */
	public static final short[][] stateFrames = {
		{
			0, 0, 1, 2
		}, {
			3, 3, 4, 5
		}, {
			0, 0, 1, 2
		}, {
			0, 0, 1, 2
		}, {
			3, 3, 4, 5
		}, {
			21, 21, 21, 21, 22, 22, 23, 24, 18, 18, 19, 20, 
			0, 0, 1, 2, 6, 6, 7, 8, 12, 12, 13, 14
		}, 
		{
			9, 9, 10, 11
		}, {
			0, 0, 1, 2
		}, {
			15, 15, 16, 17
		}
	};
	/**
	 * The state that the key held this frame asks for: a direction 0 to 3, 10 an attack, 13 the
	 * mount toggled, 100 none.
	 */
	private short intent;
	/**
	 * Frame pair advanced by anim.stepFrame for the overlays drawn in paint; index 0 is the frame
	 * drawn, and the dash, shield-opening and shield-loop overlays all share it.
	 */
	private short effectCounters[] = new short[2];
	/**
	 * Number of dash afterimages per animation frame, read through getStep with counters[0]; it
	 * rises to 4 and falls back over 11 entries, so frame 4 draws 3 copies.
	 */
	private static final int stepOffsets[] = {
		0, 1, 2, 2, 3, 4, 
		4, 3, 2, 2, 1
	};
	/**
	 * Static countdowns: 0 shield ticks left, 1 low-life gain counter, 2 and 3 the timed items; a
	 * value of 0 or below means inactive.
	 */
	public static int timers[] = new int[5];

	public final void initStats() {
		// stats must be allocated before setLevelStats writes into it.
		stats = new short[26];
		short level = attrs[15];
		stats[1] = attrs[16];
		setLevelStats(level);
		stats[9] = 0;
		stats[25] = 0;
		stats[14] = 0;
		// -1 marks an empty slot; gainLevel passes these three values back to ItemManager.equip.
		stats[20] = -1;
		stats[21] = -1;
		stats[22] = -1;
		stats[3] = stats[4]; //初始生命值为当前等级生命值
		stats[5] = stats[6]; //初始魔力值为当前等级魔力值
	}

	/**
	 * Only states 0 to 3 and 5 accept a hit; others return false, so the hit is not counted. Bit
	 * 0x1000, set with the shield, skips the damage but still shows an amount of 0. Flag 16 after
	 * damage means death (state 8); otherwise the attacker's facing becomes the knockback
	 * direction.
	 */
	public final boolean onAttacked(Actor attacker) {
		switch (state) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 5:
			short damage = attacker.computeDamage();
			int amount = 0;
			if ((attrs[2] & 0x1000) != 0x1000) {
				amount = setDamage(damage); //计算并扣除生命
			}
			showMessage(amount, null);
			if (hasFlag(16)) { 
				setState((short) 8); //死亡
			} else {
				knockbackDirection = attacker.attrs[14]; //修改面对方向
				onHit(attacker, 0);
			}
			return true;
		default:
			return false;
		}
	}

	/**
	 * Death in the 0x400 form with stirrups replaces the frame with row 6, whose four entries are
	 * indexed by facing.
	 */
	public final void setState(short newState) {
		super.setState(newState);
		if (newState == 8 && ItemManager.wearsStirrups() && (attrs[2] & 0x400) == 0x400) {
			super.setFrame(stateFrames[6][attrs[14]]);
		}
	}

	/**
	 * Adds a tier bonus of 10, 11 or 15 percent plus the item level, then 10 percent more with the
	 * skill book, truncating each time. Attack 25, tier 1, item level 0: 25 + 375/100 = 28; with
	 * the book 28 + 2 = 30.
	 */
	public final short computeDamage() {
		int damage = stats[7]; //计算攻击力
		if (tier == 2) {//攻击相关道具
			damage += (damage * (10 + ItemManager.getLevel(2))) / 100;
		} else if (tier == 0) {//攻击相关道具
			damage += (damage * (11 + ItemManager.getLevel(0))) / 100;
		} else if (tier == 1) {//攻击相关道具
			damage += (damage * (15 + ItemManager.getLevel(1))) / 100;
		}
		if (ItemManager.wearsSkillBook()) { //攻击力增加10%
			damage += (damage * 10) / 100;
		}
		return (short) damage;
	}

	/**
	 * State 5 uses tier as sub-row and state 6 uses hurtTier; state 5, tier 4, facing 0 gives
	 * index 16, frame 6.
	 */
	public final void updateFrame() {
		int sub = 0;
		switch (state) {
		case 5:
			sub = tier;
			break;

		case 6:
			sub = hurtTier;
			break;
		}
		// Only states 5 and 6 use a sub-row, and the index must stay inside that state's row.
		super.setFrame(stateFrames[state][(sub << 2) + attrs[14]]);
	}

	public final void update() {
		if ((attrs[2] & 0x800) == 0x800) { //有金刚盾
			// Pulses whenever the remaining shield ticks are a multiple of 14.
			if (timers[0] % 14 == 0) {
				Actor target = null;
				// Walks Arena's slot list from headSlot through nextSlot until a negative index.
				for (short index = Arena.headSlot; index >= 0; index = Arena.nextSlot[index]) { //遍历怪
					target = Arena.actors[index];
					// Targets only living actors whose type has bit 1, less than 100 away.
					if ((Arena.typeFlags[target.attrs[0]] & 1) == 1
							&& !target.hasFlag(16)
							&& MathUtil.distance(attrs[8] - target.attrs[8], attrs[9]
									- target.attrs[9]) < 100) {
						// Damage is 15 plus randomInt(10) plus 5 per level of item 3.
						int bonus = MathUtil.randomInt(10) + 15
								+ ItemManager.getLevel(3) * 5;
						target.setDamage(bonus);
						target.showMessage(bonus, null);
						if (target.hasFlag(16)) { //怪是否要死掉
							onKill(target);
							SoundPlayer.play(3);
							target.setState((short) 8); //怪死
						} else {
							int offset = 0;
							int typeFlags = Arena.typeFlags[target.attrs[0]];
							// Type bit 2 gets a random offset and is pushed along the hero's
							// facing; type bit 4 gets offset 0.
							if ((typeFlags & 2) == 2) {
								offset = MathUtil.randomInt(3);
								target.knockbackDirection = attrs[14];
							} else if ((typeFlags & 4) == 4) {
								offset = 0;
							}
							target.queueDirection(directionTo(this));
							target.onHit(this, offset);
						}
					}
				}

			}
			timers[0]--;
			if (timers[0] <= 0) { //时间到，去掉金刚盾
				// Undoes everything chooseAction case 9 set: the bits 0x1000, 0x800 and 0x2000 and
				// the +3 on stats[1]. It also drains resource equal to max mana.
				attrs[2] &= 0xffffefff;
				stats[1] -= 3;
				attrs[2] &= 0xfffff7ff;
				attrs[2] &= 0xffffdfff;
				adjustResource(-stats[6]);
			}
		}
		// Every 14 ticks below 20 percent life, adjustResource gains 3; with max life 120 the
		// limit is 24.
		if (stats[3] < (stats[4] * 20) / 100) { //剩余生命值少于等级生命值20%
			timers[1]++;
			if (timers[1] % 14 == 0) {
				adjustResource(3);
				timers[1] = 0;
			}
		}
		// Counts down only while positive, so the item is unequipped exactly once.
		if (timers[2] > 0) { //限时道具3剩余时间
			timers[2]--;
			if (timers[2] <= 0) {
				ItemManager.unequip((short) 3);
			}
		}
		if (timers[3] > 0) { //限时道具4剩余时间
			timers[3]--;
			if (timers[3] <= 0) {
				ItemManager.unequip((short) 4);
			}
		}
		// chooseAction runs every tick and resets intent to 100 when no key applies.
		chooseAction(Arena.keyAction);
		super.update();
	}

	/**
	 * Direction intents turn the hero and enter state 1; intent 10 enters state 5; 100 and 13
	 * leave the state unchanged.
	 */
	public final void tickCooldown() {
		switch (intent) {
		case 0:
		case 1:
		case 2:
		case 3:
			if (attrs[14] != intent) {
				queueDirection(intent);
			}
			setState((short) 1);
			return;
		case 10:
			setState((short) 5);
			return;
		}
	}

	public final void updateStand() {
		tickCooldown();
	}

	/**
	 * Direction intents turn and call stepMove; 10 starts an attack; 100 returns to state 0; 13
	 * changes nothing.
	 */
	public final void think() {
		switch (intent) {
		case 0:
		case 1:
		case 2:
		case 3:
			if (attrs[14] != intent) {
				queueDirection(intent);
			}
			stepMove(intent);
			return;
		case 10:
			setState((short) 5);
			return;
		case 100: 
			setState((short) 0);
			return;
		}
	}

	public final void updatePose() {
		idle();
	}

	public final void updateAttack() {
		// Tier 2 lets the direction keys steer during the attack.
		if (tier == 2) {
			switch (intent) {
			case 0:
			case 1:
			case 2:
			case 3:
				if (attrs[14] != intent) {
					attrs[14] = intent;
				}
				break;
			}
		}
		if (isFrameReady()) {
			prepareAttack();
			if (isAttackFrame()) { //攻击到达
				// A miss adds getRecoil to counters[1] and plays sound 4; hitNearby already
				// damaged every overlapping enemy.
				if (!hitNearby()) { //攻击范围没有怪
					counters[1] += getRecoil();
					SoundPlayer.play(4);
				}
				// Eight effects one tile offset away, moving at 15 straight or 11 on each axis
				// diagonally, which is close to 15.
				if (tier == 0) { //八方向
					EffectFactory.spawn(10, attrs[6], 34, -1, attrs[8] - TileMap.offsetX, attrs[9], -15, 0, 0, 1, this);
					EffectFactory.spawn(10, attrs[6], 32, -1, attrs[8], attrs[9] - TileMap.offsetY, 0, -15, 0, 0, this);
					EffectFactory.spawn(10, attrs[6], 35, -1, attrs[8] + TileMap.offsetX, attrs[9], 15, 0, 0, 0, this);
					EffectFactory.spawn(10, attrs[6], 37, -1, attrs[8], attrs[9] + TileMap.offsetY, 0, 15, 0, 0, this);
					EffectFactory.spawn(10, attrs[6], 31, -1, attrs[8] - TileMap.offsetX, attrs[9] - TileMap.offsetY, -11, -11, 0, 0, this);
					EffectFactory.spawn(10, attrs[6], 33, -1, attrs[8] + TileMap.offsetX, attrs[9] - TileMap.offsetY, 11, -11, 0, 0, this);
					EffectFactory.spawn(10, attrs[6], 38, -1, attrs[8] + TileMap.offsetX, attrs[9] + TileMap.offsetY, 11, 11, 0, 0, this);
					EffectFactory.spawn(10, attrs[6], 36, -1, attrs[8] - TileMap.offsetX, attrs[9] + TileMap.offsetY, -11, 11, 0, 0, this);
				} else if (tier == 1) {//面对方向
					switch (attrs[14]) {
					case 0:
						EffectFactory.spawn(10, attrs[6], 25, 29, attrs[8] - TileMap.offsetX, attrs[9], -15, 0, 0, 0, this);
						break;

					case 1:
						EffectFactory.spawn(42, attrs[6], 25, 29, attrs[8] + TileMap.offsetX, attrs[9], 15, 0, 0, 0, this);
						break;

					case 2:
						EffectFactory.spawn(10, attrs[6], 26, 29, attrs[8], attrs[9] - TileMap.offsetY, 0, -15, 0, 0, this);
						break;

					case 3:
						EffectFactory.spawn(10, attrs[6], 27, 29, attrs[8], attrs[9] + TileMap.offsetY, 0, 15, 0, 0, this);
						break;
					}
				}
			}
		}
		// When the action ends, the mana cost of skill tiers 0 to 2 is charged. In the 0x400 form,
		// tier 5 with keyAction 5 continues instead.
		if (isFrameEnd()) {
			if ((attrs[2] & 0x400) == 0x400 && (tier == 4 || tier == 5)
					&& Arena.keyAction == 5) {
				tier = 5;
				updateFrame();
				return;
			}
			if (tier == 2 || tier == 1 || tier == 0) { 
				adjustResource(-ItemManager.getBonus(tier)); //减掉技能对应的魔法
			} 
			// Tier 4 is the plain attack tier, so leftover tier values do not carry into the next
			// state.
			tier = 4;
			setState((short) 0);
		}
	}

	/**
	 * No bounds check, so index must be 0 to 10.
	 */
	public static final int getStep(int index) {
		return stepOffsets[index];
	}

	public final void paint(Graphics g, int x, int y) {
		if (state == 5 && tier == 2) {
			// Copies are spaced 6 pixels apart, farthest first: 3 steps on facing 3 draw at y-18,
			// y-12, y-6.
			int steps = getStep(counters[0]);
			int dx = x;
			int dy = y;
			Animation anim = animations[attrs[6]];
			// Facing 2 draws the hero before the copies, so they overlap it; other facings draw
			// the hero after them.
			if (attrs[14] == 2) {
				anim.drawFrame(g, attrs[7], counters[0], x, y, attrs[14] == 1);
			}
			for (int i = 0; i < steps; i++) {
				switch (attrs[14]) {
				case 0:
					dx = x + (steps - i) * 6;
					// fall through

				case 1:
					// Case 0 falls through here; this guard keeps facing 0's dx.
					if (attrs[14] == 1) {
						dx = x - (steps - i) * 6;
					}
					break;

				case 2:
					dy = y + (steps - i) * 6;
					break;

				case 3:
					dy = y - (steps - i) * 6;
					break;
				}
				anim.drawFrame(g, attrs[7], counters[0], dx, dy, attrs[14] == 1);
			}

			if (attrs[14] != 2) {
				anim.drawFrame(g, attrs[7], counters[0], x, y, attrs[14] == 1);
			}
			// The overlay effect is 39, 40 for facing 2, or 41 for facing 3.
			int effect = 39;
			if (attrs[14] == 2) {
				effect = 40;
			} else if (attrs[14] == 3) {
				effect = 41;
			}
			anim.stepFrame((short) effect, effectCounters);
			anim.drawFrame(g, effect, effectCounters[0], x, y, attrs[14] == 1);
			return;
		}
		super.paint(g, x, y);
		if ((attrs[2] & 0x800) == 0x800) { //有金刚盾
			Animation anim = animations[attrs[6]];
			if ((attrs[2] & 0x2000) == 0x2000) {
				anim.stepFrame((short) 42, effectCounters);
				// The shield-opening animation clears bit 0x2000 once its loop is back at 0,0, which
				// lets chooseAction accept input again.
				if (effectCounters[0] == 0 && effectCounters[1] == 0) {
					attrs[2] &= 0xffffdfff;
				}
				anim.drawFrame(g, 42, effectCounters[0], x, y, attrs[14] == 1);
				return;
			} else {
				anim.stepFrame((short) 43, effectCounters);
				anim.drawFrame(g, 43, effectCounters[0], x, y, attrs[14] == 1);
				return;
			}
		}
	}

	/**
	 * Knockback is applied every tick until the hurt animation ends, then both tiers reset and the
	 * hero idles.
	 */
	public final void updateHurt() {
		applyKnockback();
		if (isFrameEnd()) {
			hurtTier = 0;
			tier = 0;
			setState((short) 0);
		}
	}

	public final void updateDeath() {
		if (isFrameEnd()) {
			// Flag 16 marks the hero dead for the checks elsewhere in this class.
			setFlag(16);
			clearFlag(32);
		}
	}

	/**
	 * Loops so one large gain can raise several levels; returns the last new level or -1.
	 * Experience 25 needing 20 at level 3: 5 left, level 4 needs 25, stop, returns 4.
	 */
	public final int checkLevelUp() {
		int level = -1;
		while (stats[9] >= stats[19]) {
			stats[9] -= stats[19];
			level = stats[0] + 1;
			gainLevel(level);
			showMessage(0, "s升级");
		}
		return level;
	}

	/**
	 * Counts the level-up in stats[14] and rewrites the base stats. The three slot values are
	 * saved, the slots cleared to -1, and each value passed back to ItemManager.equip.
	 */
	private final void gainLevel(int level) {
		stats[14]++;
		setLevelStats(level);
		short slot1 = stats[20];
		short slot2 = stats[21];
		short slot3 = stats[22];
		stats[20] = -1;
		stats[21] = -1;
		stats[22] = -1;
		ItemManager.equip(slot1);
		ItemManager.equip(slot2);
		ItemManager.equip(slot3);
		if (timers[2] > 0) { //升级后重新加上限时道具加成
			// The timed bonus is added again; the remaining time runs on unchanged.
			stats[8] += ItemManager.statAmounts[3][0];
		}
		if (timers[3] > 0) { //升级后重新加上限时道具加成
			stats[7] += ItemManager.statAmounts[4][0];
		}
		if (ItemManager.wearsStirrups() && (attrs[2] & 0x400) == 0x400) { //升级后重新加上生命上限加成
			stats[4] += 300;
		}
		// Life and mana are refilled after all bonuses, so stats[4] already includes them.
		stats[3] = stats[4]; //当前生命值恢复
		stats[5] = stats[6]; //当前魔力值恢复
	}

	/**
	 * At level 3 this gives life 120, mana 65, attack 25, stats[8] 11, and 20 experience for the
	 * next level.
	 */
	public final void setLevelStats(int level) {
		stats[4] = (short) (level * 20 + 60); //生命值+20
		stats[6] = (short) (level * 5 + 50);  //魔力值+5
		stats[7] = (short) (level * 5 + 10);  //攻击力+5
		stats[8] = (short) (level * 3 + 2);
		// Level 1 needs 10 experience, and each level 5 more.
		stats[19] = (short) ((level - 1) * 5 + 10); //升级所需的经验
		stats[24] = (short) level;
		stats[0] = (short) level; //当前等级
	}

	/**
	 * Every overlapping enemy is hit, not just the first; returns true if any accepted the hit.
	 */
	public final boolean hitNearby() {
		boolean hit = false;
		short facingHitbox[] = getRange();
		Actor other = null;
		for (short index = Arena.headSlot; index >= 0; index = Arena.nextSlot[index]) { //遍历打中的怪
			other = Arena.actors[index];
			if ((Arena.typeFlags[other.attrs[0]] & 1) != 1
					|| other.hasFlag(16) || !MathUtil.intersects(facingHitbox, other.getHitBox())
					|| !other.onAttacked(this)) {
				continue;
			}
			hit = true;
		}
		return hit;
	}

	/**
	 * Keys 4, 6, 2, 8 give directions 0 to 3; 5 a plain attack (tier 4); 3, 7, 1 skill tiers 0, 1,
	 * 2; 9 the shield; 10 the form toggle.
	 */
	public final void chooseAction(int key) {
		// Falls back to idle unless an input key below chooses another state.
		intent = 100;
		if ((attrs[2] & 0x2000) == 0x2000) { //护盾展开动画播放中
			return;
		}
		
		switch (key) {
		case 1:
			// Skills need enough mana, state other than 5, no shield and not the 0x400 form.
			if (stats[5] >= ItemManager.getBonus(2) && state != 5 && (attrs[2] & 0x800) != 0x800 && (attrs[2] & 0x400) != 0x400) {
				intent = 10;
				tier = 2;
				return;
			}
			break;
			
		case 2:
			intent = 2;
			return;

		case 3:
			if (stats[5] >= ItemManager.getBonus(0) && state != 5 && (attrs[2] & 0x800) != 0x800 && (attrs[2] & 0x400) != 0x400) {
				intent = 10;
				tier = 0;
				return;
			}
			break;

		case 4:
			intent = 0;
			return;

		case 5:
			if (state != 5) {
				intent = 10;
				tier = 4;
				return;
			}
			break;

		case 6:
			intent = 1;
			return;

		case 7:
			if (stats[5] >= ItemManager.getBonus(1) && state != 5 && (attrs[2] & 0x800) != 0x800 && (attrs[2] & 0x400) != 0x400) {
				intent = 10;
				tier = 1;
				return;
			}
			break;

		case 8:
			intent = 3;
			return;

		case 9:
			// The shield needs full mana; max mana 65 gives 6 * 1000 / 70 = 85 ticks, or 156 with
			// the skill book.
			if (stats[5] == stats[6] && state != 5 && (attrs[2] & 0x800) != 0x800 && (attrs[2] & 0x400) != 0x400) {
				stats[1] += 3;
				attrs[2] |= 0x1000;
				timers[0] = ((stats[6] / 10) * 1000) / 70;
				if (ItemManager.wearsSkillBook()) { //延长护盾时间
					timers[0] += 71;
				}
				attrs[2] |= 0x800; //增加金刚盾
				attrs[2] |= 0x2000; //护盾展开动画
				return;
			}
			break;

		case 10:
			if (ItemManager.wearsStirrups()) {
				// Toggles the 0x400 form: its weapon, +2 on stats[1] and +300 max life, or the
				// reverse.
				if ((attrs[2] & 0x400) != 0x400) {
					attrs[2] |= 0x400;
					attrs[6] = (short) Arena.typeAnims[4];
					stats[1] += 2;
					stats[4] += 300;
				} else {
					attrs[2] &= 0xfffffbff;
					attrs[6] = (short) Arena.typeAnims[3];
					stats[1] -= 2;
					stats[4] -= 300;
					resetStats();
				}
				setState((short) 0);
				// Clearing keyAction consumes the key so the toggle does not repeat next tick.
				intent = 13;
				Arena.keyAction = -1;
			}
			break;
		}
	}

	/**
	 * adjustResource gains the victim's stats[9], plus 5 with the rage ring; the hero's experience
	 * grows by one and may level up.
	 */
	public final void onKill(Actor target) {
		adjustResource(target.stats[9]); //杀怪奖励
		if (ItemManager.wearsRageRing()) { //杀怪恢复
			adjustResource(5);
		}
		stats[9]++;
		checkLevelUp();
		Arena.killCount++;
		Arena.totalKills++;
		Arena.killLabelTicks = 1714;
	}
}
