/**
 * Drives an ordinary enemy through the same numbered states as Boss. It wanders in think, and
 * charges (state 9) while the hero stands in its contact box. It enters state 5 once the hero is
 * in the facing reach box or the charge runs out, then spawns an attack effect and starts a
 * cooldown. Hurts end in a chase (state 10) or a rest, and every fifth state-6 entry jumps
 * straight to state 5. It has no counter or rage path, and its stats[25] is the chase radius, 50.
 */
public final class Monster extends Actor {
	/**
	 * Four facings per state row; row 7 is empty, and nothing in this class enters state 7.
	 */
	public static final short[][] frameTable;
	private int homeX;
	private int homeY;
	/**
	 * Countdown for tickCooldown: stats[13] after an attack, 5 after a hurt.
	 */
	private int cooldown;
	/**
	 * Reset only when state 5 is entered, so a charge broken off through state 1 resumes its count
	 * the next time.
	 */
	private int chargeTicks;
	private int maxCharge;
	/**
	 * Position in the wander cycle, which waitTicks and idleLimit split into walk, turn and rest.
	 */
	private int idleTicks;
	private int waitTicks;
	private int idleLimit;
	/**
	 * State-6 entries since the last forced state 5.
	 */
	private int hitCount;

	public final void initStats() {
		// 26 slots: 24 is the hit streak limit and 25 the chase radius; 3 and 4 start equal as
		// current and maximum health.
		this.stats = new short[26];
		this.stats[15] = this.attrs[15];
		this.stats[16] = this.attrs[16];
		this.stats[19] = this.attrs[17];
		this.stats[20] = this.attrs[18];
		this.stats[4] = this.stats[3] = this.attrs[19];
		this.stats[7] = this.attrs[20];
		this.stats[8] = this.attrs[21];
		// Integer arithmetic in order: attrs[22] = 4 gives 10/4 = 2, then 2000/70 = 28 ticks; 0
		// throws ArithmeticException.
		this.stats[13] = (short) (10 / this.attrs[22] * 1000 / 70);
		this.stats[1] = this.attrs[23];
		this.stats[24] = 5;
		this.stats[25] = 50;
	}

	public Monster() {
		this.maxCharge = 50;
		this.idleLimit = 100;
		this.waitTicks = 60;
	}

	public final void setPosition(final short x, final short y) {
		super.setPosition(x, y);
		this.homeX = this.attrs[8];
		this.homeY = this.attrs[9];
	}

	public final void setState(final short state) {
		super.setState(state);
		switch (state) {
		case 0:
			MathUtil.randomInt(100);
			break;
		case 1:
			MathUtil.randomInt(100);
			break;
		case 5:
			this.chargeTicks = 0;
			break;
		case 6:
			++this.hitCount;
			// On the fifth state-6 entry the monster is moved on to state 5, and the count
			// restarts.
			if (this.hitCount >= this.stats[24]) {
				this.setState((short) 5);
				this.hitCount = 0;
			}
			break;
		}
		this.getDelay();
	}

	public final void updateFrame() {
		int frame = 0;
		switch (this.state) {
		case 5:
			frame = this.tier;
			break;
		case 6:
			frame = this.hurtTier;
			break;
		}
		// The index is the block (frame<<2) plus the facing: state 6 with hurtTier 0 and facing 3
		// reads 11.
		super.setFrame(Monster.frameTable[this.state][(frame << 2) + this.attrs[14]]);
	}

	public final void handleState() {
		if (this.isDead()) {
			return;
		}
		switch (this.state) {
		case 9:
			this.charge();
			return;
		case 10:
			this.chasePlayer();
			return;
		default:
			super.handleState();
			return;
		}
	}

	public final void tickCooldown() {
		// With cooldown 2, two calls return and the third switches, leaving -1.
		if (this.cooldown-- > 0) {
			return;
		}
		this.setState((short) 1);
	}

	public final void think() {
		if (this.isPlayerTouching()) {
			this.setState((short) 9);
			return;
		}
		++this.idleTicks;
		boolean moved = false;
		// With the defaults: 59 walking ticks, one turn at tick 60, then rest until the count
		// passes 100 and resets.
		if (this.idleTicks < this.waitTicks) {
			moved = this.stepMove(this.attrs[14]);
		} else if (this.idleTicks == this.waitTicks) {
			// turn to any direction other than the current one
			final short facing = this.attrs[14];
			int direction;
			do {
				direction = MathUtil.randomInt(4);
			} while (direction == facing);
			this.queueDirection((short) direction);
		} else if (this.idleTicks > this.idleLimit) {
			this.idleTicks = 0;
		}
		// A blocked or resting monster re-rolls its facing whenever the animation ends.
		if (!moved && this.isFrameEnd()) {
			this.queueDirection((short) this.randomDirection());
		}
	}

	public final void onFrame() {
		this.updateMove();
	}

	private void chasePlayer() {
		final int dx = Math.abs(this.attrs[8] - Arena.hero.attrs[8]);
		final int dy = Math.abs(this.attrs[9] - Arena.hero.attrs[9]);
		// Compared as squares: with radius 50, dx 30 and dy 40 give 2500 and the chase continues;
		// dy 41 gives 2581 and it stops.
		if (dx * dx + dy * dy > this.stats[25] * this.stats[25]) {
			this.setState((short) 1);
			return;
		}
		this.queueDirection(this.directionTo(Arena.hero));
		this.queueDirection((short) this.randomDirection());
		// A failed step drops back to state 1.
		if (!this.stepMove(this.attrs[14])) {
			this.setState((short) 1);
		}
	}

	public final void updateAttack() {
		if (this.isFrameReady()) {
			this.prepareAttack();
			if (this.isAttackFrame()) {
				if (!this.canHitPlayer()) {
					// Recoil is added when the hit misses or the hero rejects it.
					this.counters[1] += this.getRecoil();
				}
				// Facing 1 spawns effect 38 and the other facings spawn 6, each with its own third
				// argument (12, 13, 14). Each effect is placed in front of the monster and moves
				// at 15 along the facing.
				switch (this.attrs[14]) {
				case 0:
					EffectFactory.spawn(6, this.attrs[6], 12,
							-1, this.attrs[8] - TileMap.offsetX,
							this.attrs[9] - 26, -15, 0,
							0, 0, this);
					break;
				case 1:
					EffectFactory.spawn(38, this.attrs[6], 12,
							-1, this.attrs[8] + TileMap.offsetX,
							this.attrs[9], 15, 0,
							0, 0, this);
					break;
				case 2:
					EffectFactory.spawn(6, this.attrs[6], 13,
							-1, this.attrs[8],
							this.attrs[9] - TileMap.offsetY, 0,
							-15, 0, 0, this);
					break;
				case 3:
					EffectFactory.spawn(6, this.attrs[6], 14,
							-1, this.attrs[8],
							this.attrs[9] + TileMap.offsetY, 0,
							15, 0, 0, this);
					break;
				}
			}
		}
		if (this.isFrameEnd()) {
			// Reloads the countdown that tickCooldown uses before state 1.
			this.cooldown = this.stats[13];
			this.setState((short) 0);
		}
	}

	public final void updateHurt() {
		++this.hurtTicks;
		this.applyKnockback();
		// At least two hurt ticks must pass. Unlike in Boss, a chase interrupted by a hit is not
		// resumed directly.
		if (this.hurtTicks > 1 && this.isFrameEnd()) {
			final short hp = this.stats[3];
			final short maxHp = this.stats[4];
			// the lower the health, the likelier a chase
			boolean chase = false;
			// For maxHp 95 the bands are: hp above 45 (9*5) chases at 50%, above 9 at 70%,
			// otherwise 90%.
			if (hp > maxHp / 10 * 5) {
				if (MathUtil.chance(50)) {
					chase = true;
				}
			} else if (hp > maxHp / 10) {
				if (MathUtil.chance(70)) {
					chase = true;
				}
			} else if (hp <= maxHp / 10 && MathUtil.chance(90)) {
				chase = true;
			}
			if (chase) {
				this.setState((short) 10);
				return;
			}
			// No chase: five ticks of rest, and the current spot becomes home.
			this.cooldown = 5;
			this.setState((short) 0);
			this.hurtTier = 0;
			this.homeX = this.attrs[8];
			this.homeY = this.attrs[9];
		}
	}

	private void charge() {
		// Losing contact abandons the charge; being in reach, or 50 ticks passing, leads to state
		// 5.
		if (!this.isPlayerTouching()) {
			this.setState((short) 1);
			return;
		}
		if (this.isPlayerInAttackRange()) {
			this.setState((short) 5);
			return;
		}
		++this.chargeTicks;
		if (this.chargeTicks >= this.maxCharge) {
			this.setState((short) 5);
			return;
		}
		// Re-aims only when an animation ends, but steps every tick.
		if (this.isFrameEnd()) {
			this.queueDirection(this.directionTo(Arena.hero));
		}
		this.stepMove(this.attrs[14]);
	}

	public final int getDelay() {
		return 40 + MathUtil.randomInt(20);
	}

	public final boolean canHitPlayer() {
		// Short-circuit: the hero is asked to take the hit only when the boxes overlap.
		return MathUtil.intersects(this.getRange(), Arena.hero.getHitBox()) && Arena.hero.onAttacked(this);
	}

	public final boolean isPlayerInAttackRange() {
		int left = 0;
		int top = 0;
		int right = 0;
		int bottom = 0;
		// Reach box in the facing direction, stats[16] long and stats[15] across. Facing 2 at (80,
		// 120) with 40 and 20 gives x 70–90, y 80–120. Unknown facings test a zero-size box at the
		// origin.
		switch (this.attrs[14]) {
		case 0:
			left = this.attrs[8] - this.stats[16];
			top = this.attrs[9] - (this.stats[15] >> 1);
			right = left + this.stats[16];
			bottom = top + this.stats[15];
			break;
		case 1:
			left = this.attrs[8];
			top = this.attrs[9] - (this.stats[15] >> 1);
			right = left + this.stats[16];
			bottom = top + this.stats[15];
			break;
		case 2:
			left = this.attrs[8] - (this.stats[15] >> 1);
			top = this.attrs[9] - this.stats[16];
			right = left + this.stats[15];
			bottom = top + this.stats[16];
			break;
		case 3:
			left = this.attrs[8] - (this.stats[15] >> 1);
			top = this.attrs[9];
			right = left + this.stats[15];
			bottom = top + this.stats[16];
			break;
		}
		return MathUtil.pointInRect(Arena.hero.attrs[8], Arena.hero.attrs[9], left, top, right, bottom);
	}

	public final boolean isPlayerTouching() {
		// A centred stats[19] by stats[20] box, tested against the hero's position point; odd
		// sizes lose one unit.
		final int left = this.attrs[8] - (this.stats[19] >> 1);
		final int top = this.attrs[9] - (this.stats[20] >> 1);
		final int right = this.attrs[8] + (this.stats[19] >> 1);
		final int bottom = this.attrs[9] + (this.stats[20] >> 1);
		return MathUtil.pointInRect(Arena.hero.attrs[8], Arena.hero.attrs[9], left, top, right, bottom);
	}
	static {
		frameTable = new short[][] { {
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
				6, 6, 7, 8
			}, {
				9, 9, 10, 11
			}, new short[0], {
				15, 15, 15, 15
			}, {
				3, 3, 4, 5
			}, {
				3, 3, 4, 5
			}
		};
	}
}
