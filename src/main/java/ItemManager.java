/**
 * Keeps the hero's item inventory and the stat effects of equipment, plus the end-of-stage scoring
 * that decides item drops. Items are indices into parallel tables: itemStrings holds a name and a
 * description, while statIndices and statAmounts hold the hero stat slots an item changes and by
 * how much. equip and unequip apply these deltas to Arena.hero.stats and then call resetStats.
 * getRank turns kill count and elapsed ticks into a rank 0–7, and rollDrop checks that rank
 * against dropTable to add items to itemCounts.
 */
public final class ItemManager {
	public static final String[][] itemStrings;
	public static final short[][] statIndices;
	public static final short[][] statAmounts;
	/**
	 * Owned count per item index, sized to itemStrings.
	 */
	public static short[] itemCounts;
	/**
	 * Upgrade levels read by getBonus; all four start at 1.
	 */
	public static short[] levels;
	private static final String[] rankNames;
	/**
	 * Per stage: {item, minimum rank}, and for stages 4 and 9 a second {item, minimum rank}; stage
	 * 10 has none.
	 */
	private static final int[][] dropTable;

	public static final void addItem(int item) {
		++itemCounts[item];
	}

	/**
	 * Items 14, 15 and 16 add no stats, so their effect is seen only through these checks on slot
	 * 22.
	 */
	public static final boolean wearsStirrups() {
		return Arena.hero.stats[22] == 14;
	}

	public static final boolean wearsRageRing() {
		return Arena.hero.stats[22] == 15;
	}

	public static final boolean wearsSkillBook() {
		return Arena.hero.stats[22] == 16;
	}

	public static final void equip(short item) {
		if (item < 0) {
			return;
		}
		// slot 22 holds accessories, 21 armour, 20 weapons; the old one is taken off first
		if (item >= 13) {
			if (Arena.hero.stats[22] >= 0) {
				unequip(Arena.hero.stats[22]);
			}
			Arena.hero.stats[22] = item;
		} else if (item >= 9) {
			if (Arena.hero.stats[21] >= 0) {
				unequip(Arena.hero.stats[21]);
			}
			Arena.hero.stats[21] = item;
		} else if (item >= 5) {
			if (Arena.hero.stats[20] >= 0) {
				unequip(Arena.hero.stats[20]);
			}
			Arena.hero.stats[20] = item;
		}
		// Items 0–4 take no slot; only they show their description as a message.
		if (0 <= item && item <= 4) {
			Arena.hero.showMessage(0, "s" + itemStrings[item][1]);
		}
		switch (item) {
		case 2:
			// Item 2 copies stats[6] into stats[5]; its table amount is 0.
			Arena.hero.stats[5] = Arena.hero.stats[6];
			return;
		case 3:
			// a running buff only gets its timer renewed
			boolean wasActive = Hero.timers[2] > 0;
			Hero.timers[2] = 857;
			if (wasActive) {
				return;
			}
			// The first activation falls through and adds the item's stat exactly once.
			break;
		case 4:
			wasActive = Hero.timers[3] > 0;
			Hero.timers[3] = 857;
			if (wasActive) {
				return;
			}
			break;
		}
		// For example, item 7 adds 70 to stats[6] and 15 to stats[7]. Items 0 and 1 add to
		// stats[3] on every use.
		for (int i = 0; i < statIndices[item].length; ++i) {
			final short[] stats = Arena.hero.stats;
			final short statIndex = statIndices[item][i];
			stats[statIndex] += statAmounts[item][i];
		}
		Arena.hero.resetStats();
	}

	public static final void unequip(final short item) {
		// Subtracts exactly what equip added, so both tables must stay in step.
		for (int i = 0; i < statIndices[item].length; ++i) {
			final short[] stats = Arena.hero.stats;
			final short statIndex = statIndices[item][i];
			stats[statIndex] -= statAmounts[item][i];
		}
		Arena.hero.resetStats();
	}

	public static final short getLevel(final int index) {
		return ItemManager.levels[index];
	}

	public static final int getBonus(final int index) {
		// Level 1 gives 11, 9 or 10 before doubling; index 0 at level 3 gives ((3-1)*5 + 11) * 2 =
		// 42. Index 3 and any other index give 0.
		int bonus = 0;
		switch (index) {
		case 0:
			bonus += (ItemManager.levels[index] - 1) * 5 + 11;
			break;
		case 1:
			bonus += (ItemManager.levels[index] - 1) * 3 + 9;
			break;
		case 2:
			bonus += (ItemManager.levels[index] - 1) * 4 + 10;
			break;
		}
		return bonus * 2;
	}

	public static final String rankName() {
		return ItemManager.rankNames[getRank()];
	}

	public static final short getRank() {
		int totalScore;
		// The thresholds are strict: 200 points is rank 0, 201 is rank 1, and above 1400 is rank
		// 7, matching the eight rankNames.
		if ((totalScore = getTotalScore()) > 1400) {
			return 7;
		}
		if (totalScore > 1200) {
			return 6;
		}
		if (totalScore > 1000) {
			return 5;
		}
		if (totalScore > 800) {
			return 4;
		}
		if (totalScore > 600) {
			return 3;
		}
		if (totalScore > 400) {
			return 2;
		}
		if (totalScore > 200) {
			return 1;
		}
		return 0;
	}

	public static final int getTotalScore() {
		// For example, 30 kills in 8000 ticks score 800 + 300 = 1100, which is rank 5.
		return getTimeBonus() + Arena.killCount * 10;
	}

	// the fewer ticks the stage took, the larger the bonus
	public static final int getTimeBonus() {
		// Mode 2 earns no time bonus. Otherwise up to 6857 ticks earn 1000, up to 8571 earn 800,
		// up to 12857 earn 500, up to 17142 earn 200, and later 0.
		if (Arena.gameMode == 2) {
			return 0;
		}
		int ticks;
		if ((ticks = Arena.elapsedTicks) > 17142) {
			return 0;
		}
		if (ticks > 12857) {
			return 200;
		}
		if (ticks > 8571) {
			return 500;
		}
		if (ticks > 6857) {
			return 800;
		}
		return 1000;
	}

	public static final int[] rollDrop(final int stage) {
		final int[] drops = {
				-1, -1
		};
		// Returning early for stage 10 means its empty dropTable row is never indexed.
		if (stage == 10) {
			return drops;
		}
		final short rank;
		// Stage 6 also requires finishing within 6857 ticks.
		if ((rank = getRank()) >= ItemManager.dropTable[stage][1]
				&& (stage != 6 || (stage == 6 && Arena.elapsedTicks <= 6857))) {
			drops[0] = ItemManager.dropTable[stage][0];
		}
		// Only stages 4 and 9 have a second item: stage 4 at rank 3 within 12857 ticks yields {6,
		// 15}, and stage 9 needs rank 7.
		if (stage == 4 && rank >= ItemManager.dropTable[stage][3] && Arena.elapsedTicks <= 12857) {
			drops[1] = ItemManager.dropTable[stage][2];
		}
		if (stage == 9 && rank >= ItemManager.dropTable[stage][3]) {
			drops[1] = ItemManager.dropTable[stage][2];
		}
		// Dropped items are counted here; -1 entries mean no drop and are returned as they are.
		for (int i = 0; i < drops.length; ++i) {
			if (drops[i] != -1) {
				addItem(drops[i]);
			}
		}
		return drops;
	}
	static {
		itemStrings = new String[][] {{"小鸡腿", "生命值加50点"}, {"大鸡腿", "生命值加150点"}, {"酒", "充满怒气"},
				{"铠甲", "防御加10点，持续1分钟"}, {"宝剑", "武力20点，持续1分钟"},
				{"长刀", "增加武力5点30点怒气"}, {"大长刀", "增加武力10点50点怒气"},
				{"偃月刀", "增加武力15点70点怒气"}, {"青龙偃月刀", "增加武力20点100点怒气"},
				{"青铜甲", "增加防御力5点50点生命"}, {"精铁甲", "增加防御力10点100点生命"},
				{"玄武甲", "增加防御力15点150点生命"}, {"青龙甲", "增加防御力20点200点生命"},
				{"背水护符", "增加武力＋20防御力－20"}, {"马镫", "可以骑马，生命＋200"},
				{"集气环", "每杀死一名敌人能额外获得5点怒气"},
				{"乱舞极书", "无双的威力＋3％和持续时间加长，加3秒"}};
		statIndices = new short[][] {{3}, {3}, {5}, {8}, {7}, {6, 7}, {6, 7}, {6, 7}, {6, 7}, {4, 8}, {4, 8},
			{4, 8}, {4, 8}, {7, 8}, new short[0], new short[0], new short[0]};
		statAmounts = new short[][] {{50}, {150}, {0}, {10}, {20}, {30, 5}, {50, 10}, {70, 15}, {100, 20},
				{50, 5}, {100, 10}, {150, 15}, {200, 20}, {20, -20}, new short[0], new short[0], new short[0]};
		ItemManager.itemCounts = new short[ItemManager.itemStrings.length];
		ItemManager.levels = new short[] { 1, 1, 1, 1 };
		rankNames = new String[] { "险胜", "胜利", "大胜", "旋风", "疾风", "猛将", "武勇", "武圣" };
		dropTable = new int[][] {
			{
				5, 1
			}, {
				9, 1
			}, {
				13, 2
			}, {
				10, 2
			}, {
				6, 2, 15, 3
			}, {
				11, 5
			}, {
				14, 4
			}, {
				16, 6
			}, {
				7, 5
			}, {
				12, 7, 8, 7
			}, new int[0]
		};
	}
}
