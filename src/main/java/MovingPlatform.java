/**
 * Moves back and forth along one axis, keeping the travelled distance in stats[14] and reversing
 * at 0 and at the limit stats[13]. It tries to hit the hero in the last ten units of travel, then
 * enters state 5 at the limit.
 */
public final class MovingPlatform extends Actor {
	public static final short[][] frameTable;

	public final void initStats() {
		// stats[1] is the distance added per tick; the facing starts at 3.
		this.stats = new short[15];
		this.stats[1] = this.attrs[15];
		this.stats[7] = this.attrs[16];
		this.stats[13] = this.attrs[17];
		this.stats[14] = 0;
		this.attrs[14] = 3;
	}

	public final void updateFrame() {
		super.setFrame(MovingPlatform.frameTable[this.state][this.attrs[14]]);
	}

	public final void handleState() {
		if (this.isDead()) {
			return;
		}
		super.handleState();
	}

	public final void tickCooldown() {
		this.setState((short) 1);
	}

	public final void updateAttack() {
		if (this.isFrameReady() && this.isAttackFrame()) {
			this.tryHitPlayer();
		}
		if (this.isFrameEnd()) {
			this.setState((short) 1);
		}
	}

	public final boolean tryHitPlayer() {
		return MathUtil.intersects(this.getRange(), Arena.hero.getHitBox()) && Arena.hero.onAttacked(this);
	}

	public final void think() {
		// Distance changes after each step attempt, whatever its outcome. With speed 4 and limit
		// 40, the hit window opens at 32, and at 44 the platform is clamped to 40 and turns back.
		this.stepMove(this.attrs[14]);
		// stats[14] is the travelled distance, turned round at 0 and at stats[13]
		switch (this.attrs[14]) {
		case 2:
			this.stats[14] -= this.stats[1];
			if (this.stats[14] < 0) {
				this.stats[14] = 0;
				this.queueDirection((short) 3);
				break;
			}
			break;
		case 3:
			this.stats[14] += this.stats[1];
			if (this.stats[14] > this.stats[13] - 10 && this.isFrameReady()
					&& this.isAttackFrame()) {
				this.tryHitPlayer();
			}
			if (this.stats[14] > this.stats[13]) {
				this.stats[14] = this.stats[13];
				this.queueDirection((short) 2);
				this.setState((short) 5);
				return;
			}
			break;
		}
	}
	static {
		frameTable = new short[][] { {
				0, 0, 0, 0
			}, {
				0, 0, 0, 0
			}, new short[0], new short[0], new short[0], {
				1, 1, 1, 1
			}, new short[0], new short[0], new short[0]
		};
	}
}
