/*
 * Checks the single rules under the jobs by calling Arena, Hero and ItemManager directly after
 * stage() or toMenu(), with few frames in between. Most tests set a stat, timer or counter, call
 * one method and compare the result with a worked value. The script tests install byte scripts on
 * an actor and read back flags, tiles and states, and the dialog test replaces Arena.levelTexts
 * with its own lines.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The rules that the jobs rest on: items, rank and drops, the hero's damage and levels, the script
 * engine, dialog signs, the save layout, the map and the effects.
 */
@RunWith(InGame.class)
public class RulesTest extends Play {

	@Test
	public void itemsGoToTheirSlotReplaceTheOldOneAndConsumablesRefill() {
		stage(0, 0);
		Hero hero = Arena.hero;
		int attack = hero.stats[7], rage = hero.stats[6], life = hero.stats[4], defence = hero.stats[8];
		// Items 5 and 8 share weapon slot stats[20]. Item 8 replaces item 5, so attack ends 20
		// above the start rather than 25, and max rage rises by 100.
		ItemManager.equip((short) 5);
		assertEquals(5, hero.stats[20]);
		assertEquals(attack + 5, hero.stats[7]);
		ItemManager.equip((short) 8);
		assertEquals(8, hero.stats[20]);
		assertEquals(attack + 20, hero.stats[7]);
		assertEquals(rage + 100, hero.stats[6]);
		// Item 12 goes to slot stats[21] for 200 more max life. After life is filled, equipping
		// item 9 leaves current life at the starting maximum.
		ItemManager.equip((short) 12);
		assertEquals(12, hero.stats[21]);
		assertEquals(life + 200, hero.stats[4]);
		hero.setLife(hero.stats[4]);
		ItemManager.equip((short) 9);
		assertEquals(life, hero.stats[3]);
		// After item 13, defence is 15 below its start; after item 16, which sits in slot
		// stats[22], it is 5 above.
		ItemManager.equip((short) 13);
		assertEquals(defence + 5 - 20, hero.stats[8]);
		ItemManager.equip((short) 16);
		assertEquals(16, hero.stats[22]);
		assertEquals(defence + 5, hero.stats[8]);
		// Consumables act on current values: item 0 adds 50 to a life of 10, and item 2 refills
		// rage to its maximum stats[6].
		hero.stats[3] = 10;
		ItemManager.equip((short) 0);
		assertEquals(60, hero.stats[3]);
		ItemManager.equip((short) 1);
		assertEquals(life + 50, hero.stats[3]);
		hero.stats[5] = 0;
		ItemManager.equip((short) 2);
		assertEquals(hero.stats[6], hero.stats[5]);
	}

	@Test
	public void timedItemsRenewTheirTimeAndWearOff() {
		stage(0, 0);
		Hero hero = Arena.hero;
		int defence = hero.stats[8], attack = hero.stats[7];
		ItemManager.equip((short) 3);
		ItemManager.equip((short) 4);
		assertEquals(defence + 10, hero.stats[8]);
		assertEquals(attack + 20, hero.stats[7]);
		// Equipping item 3 again while its timer runs resets that timer to 857 and does not add
		// the defence a second time.
		Hero.timers[2] = 100;
		ItemManager.equip((short) 3);
		assertEquals(857, Hero.timers[2]);
		assertEquals(defence + 10, hero.stats[8]);
		// Timers left at 1 run out on the next frame, and both bonuses come off.
		Hero.timers[2] = 1;
		Hero.timers[3] = 1;
		frames(1);
		assertEquals(defence, hero.stats[8]);
		assertEquals(attack, hero.stats[7]);
	}

	@Test
	public void timeBonusRankAndDropsFollowTheClockAndTheKills() {
		toMenu();
		// Each row pairs elapsed ticks with the bonus: 6857 is the last tick worth 1000, and 6858
		// already gives 800.
		int[][] bonus = { { 6857, 1000 }, { 6858, 800 }, { 8572, 500 }, { 12858, 200 }, { 17143, 0 } };
		for (int i = 0; i < bonus.length; i++) {
			Arena.elapsedTicks = bonus[i][0];
			assertEquals(bonus[i][1], ItemManager.getTimeBonus());
		}
		// In mode 2 the time bonus is 0, even at tick 0.
		Arena.gameMode = 2;
		Arena.elapsedTicks = 0;
		assertEquals(0, ItemManager.getTimeBonus());
		// Rank follows kills: 20 gives rank 0, 21 rank 1, 101 rank 5 and 141 rank 7, whose name is
		// read next.
		int[][] rank = { { 20, 0 }, { 21, 1 }, { 101, 5 }, { 141, 7 } };
		for (int i = 0; i < rank.length; i++) {
			Arena.killCount = rank[i][0];
			assertEquals(rank[i][1], ItemManager.getRank());
		}
		assertEquals("武圣", ItemManager.rankName());
		// With one kill at 7000 ticks, drop 0 gives item 5 and adds it to the bag, drop 6 gives
		// nothing and drop 4 gives items 6 and 15. At 13000 ticks, drop 4 gives nothing.
		Arena.gameMode = 0;
		Arena.killCount = 1;
		Arena.elapsedTicks = 7000;
		assertArrayEquals(new int[] { 5, -1 }, ItemManager.rollDrop(0));
		assertEquals(1, ItemManager.itemCounts[5]);
		assertArrayEquals(new int[] { -1, -1 }, ItemManager.rollDrop(6));
		assertArrayEquals(new int[] { 6, 15 }, ItemManager.rollDrop(4));
		Arena.elapsedTicks = 13000;
		assertArrayEquals(new int[] { -1, -1 }, ItemManager.rollDrop(4));
		assertArrayEquals(new int[] { -1, -1 }, ItemManager.rollDrop(10));
	}

	@Test
	public void heroBlowsGrowWithSkillAndCharmAndTheShieldBlocksWhatHurts() {
		stage(0, 0);
		Hero hero = Arena.hero;
		Monster enemy = monster();
		// Tier 4 deals 15 and tier 1 deals 17; item 16 raises tier 4 to 16.
		hero.tier = 4;
		assertEquals(15, hero.computeDamage());
		hero.tier = 1;
		assertEquals(17, hero.computeDamage());
		hero.tier = 4;
		ItemManager.equip((short) 16);
		assertEquals(16, hero.computeDamage());
		int life = hero.stats[3];
		// The first hit returns true and costs 7 life, written as 12 - 5, and an immediate second
		// hit returns false. From state 0 with flag 0x1000 set, life stays at that value; at life
		// 3, a hit sets flag 16 and state 8.
		assertTrue(hero.onAttacked(enemy));
		assertEquals(life - (12 - 5), hero.stats[3]);
		assertFalse(hero.onAttacked(enemy));
		hero.setState((short) 0);
		hero.setFlag(0x1000);
		hero.onAttacked(enemy);
		assertEquals(life - 7, hero.stats[3]);
		hero.clearFlag(0x1000);
		hero.setState((short) 0);
		hero.stats[3] = 3;
		hero.onAttacked(enemy);
		assertTrue(hero.hasFlag(16));
		assertEquals(8, ((Actor) hero).state);
	}

	@Test
	public void levelUpsCarryExperienceAndKeepWornAndTimedItems() {
		stage(0, 0);
		Hero hero = Arena.hero;
		ItemManager.equip((short) 5);
		ItemManager.equip((short) 4);
		// With 25 experience the hero reaches level 3, with no experience left over and 2 skill
		// points. Attack is 25 plus the worn 5 and the timed 20, max rage is 65 plus 30, and rage
		// and life are filled.
		hero.stats[9] = 25;
		assertEquals(3, hero.checkLevelUp());
		assertEquals(0, hero.stats[9]);
		assertEquals(2, hero.stats[14]);
		assertEquals(25 + 5 + 20, hero.stats[7]);
		assertEquals(65 + 30, hero.stats[6]);
		assertEquals(hero.stats[6], hero.stats[5]);
		assertEquals(120, hero.stats[3]);
	}

	@Test
	public void skillsCostMoreRageAtHigherLevelsAndNeedThatRage() {
		stage(0, 0);
		Hero hero = Arena.hero;
		// Skill 0 costs 22 rage at its first level and 42 at level 3. With 41 rage, key 3 leaves
		// the hero in state 0; with 42 it runs and spends all of it.
		assertEquals(22, ItemManager.getBonus(0));
		ItemManager.levels[0] = 3;
		assertEquals(42, ItemManager.getBonus(0));
		hero.setPower(41);
		hold('3', 1);
		frames(2);
		assertEquals(0, ((Actor) hero).state);
		hero.setPower(42);
		hold('3', 1);
		frames(12);
		assertEquals(0, hero.stats[5]);
	}

	// Arms the controller of stage 3 with one test and a script that sets flag 9; true when it ran.
	boolean fires(byte[] condition) {
		// Conditions are nulled and three frames run before flag 9 and the script index are reset,
		// so every call starts from the same state and only this condition's script can set the
		// flag.
		Actor controller = actor(2);
		controller.conditions = null;
		frames(3);
		Arena.flags[9] = 0;
		controller.scriptIndex = 0;
		controller.conditions = new byte[][] { condition };
		controller.scripts = new byte[][] { bytes(1, 15, 0, 9, 0, 1) };
		frames(3);
		return Arena.flags[9] == 1;
	}

	@Test
	public void scriptTestsCompareFlagsCountersStatsAndTheChosenOption() {
		stage(3, 0);
		Arena.flags[1] = 5;
		// Each row holds an operator, a value compared with flag 1 (set to 5), and 1 where the
		// script should fire.
		int[][] ops = { { 0, 4, 1 }, { 0, 5, 0 }, { 1, 5, 1 }, { 2, 5, 1 }, { 2, 4, 0 }, { 3, 5, 1 }, { 4, 5, 0 }, { 4, 6, 1 },
				{ 5, 5, 0 }, { 5, 4, 1 } };
		for (int i = 0; i < ops.length; i++) {
			assertEquals("operator " + ops[i][0] + " against " + ops[i][1], ops[i][2] == 1,
					fires(bytes(3, 1, 4, 0, 1, ops[i][0], 0, ops[i][1])));
		}
		// counters[3] is set to 300 for the next two conditions, which differ only in their last
		// byte; one fires and the other does not.
		Arena.counters[3] = 300;
		assertTrue(fires(bytes(3, 2, 7, 0, 3, 2, 1, 44, 4, 0, 1, 2, 0, 5)));
		assertFalse(fires(bytes(3, 2, 7, 0, 3, 2, 1, 44, 4, 0, 1, 2, 0, 6)));
		assertFalse(fires(bytes(3, 1, 5, 0, 3, 2, 0, 0)));
		assertFalse(fires(bytes(3, 1, 8, 0, 1)));
		assertTrue(fires(bytes(3, 1, 9, 0, 7, 2, 0, 0)));
		// The two-byte condition fires with the hero at 8,8 and does not fire at 40,40.
		Arena.hero.setPosition((short) 8, (short) 8);
		assertTrue(fires(bytes(0, 0)));
		Arena.hero.setPosition((short) 40, (short) 40);
		assertFalse(fires(bytes(0, 0)));
	}

	@Test
	public void scriptCommandsChangeFlagsCountersStatsLooksTilesAndActors() {
		stage(0, 0);
		Actor villager = actor(1), banner = actor(4);
		// Tile 6,2 is blocked before the script and clear after it, while tile 3,2 becomes
		// blocked; pixel points are given as tile times 16 plus 8.
		assertTrue(TileMap.isBlocked(6 * 16 + 8, 2 * 16 + 8));
		Arena.startScript(villager, bytes(10, 15, 0, 12, 0, 3, 16, 0, 4, 0, 7, 6, 0, 7, 0, 42, 0, 5, 0, 1, 6, 11, 0, 3, 0, 2,
				2, 0, 1, 12, 0, 6, 0, 2, 2, 4, 0, 4, 3, 0, 4, 0, 5, 0, 5, 1, 14, 12, 0, 0, 5, 0));
		// One frame runs the whole script. It changes a flag, a counter, attack and the villager's
		// look, shows the banner at tile 5 with attrs[14] set to 1, and sets transition bit 0x2
		// and hero state 5, while the game stays in state 4.
		frames(1);
		assertEquals(3, Arena.flags[12]);
		assertEquals(7, Arena.counters[4]);
		assertEquals(42, Arena.hero.stats[7]);
		assertEquals(6, villager.attrs[6]);
		assertTrue(TileMap.isBlocked(3 * 16 + 8, 2 * 16 + 8));
		assertFalse(TileMap.isBlocked(6 * 16 + 8, 2 * 16 + 8));
		assertFalse(banner.hasFlag(4));
		assertEquals(5 * 16 + 8, banner.attrs[8]);
		assertEquals(1, banner.attrs[14]);
		assertTrue((Arena.transitionFlags & 0x2) != 0);
		assertEquals(5, ((Actor) Arena.hero).state);
		assertEquals(4, Arena.state);
		// A second script moves the game to state 7 and, four frames later, to state 6.
		Arena.startScript(villager, bytes(2, 16, 0, 0, 0, 3, 14, 6));
		frames(1);
		assertEquals(7, Arena.state);
		frames(4);
		assertEquals(6, Arena.state);
	}

	@Test
	public void dialogSignsSetSpeakerFaceColourFontAndPages() throws Exception {
		stage(0, 0);
		Actor villager = actor(1);
		Arena.levelTexts = new String[] { "[left=0=2]ab[color=ff0000]cd[/n]ef[smile=1]g",
				"[right=-1=3]x[color=0x00ff00]y[font=1]z", "[prompt]wait",
				"一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十[color=ff]一二三四五六七八九十一二三四五六七八九十" };
		Arena.startScript(villager, bytes(4, 10, 1, 0, 0, 10, 1, 0, 1, 10, 1, 0, 2, 10, 1, 0, 3));
		frames(2);
		// Signs are removed from the shown text. Read as triples, offsets 2, 4 and 6 are where the
		// colour, [/n] and [smile=1] stood in abcdefg, with values 0xff0000 and 1; [left=0=2] puts
		// the hero on the left with face frame 2.
		assertEquals("abcdefg", field(Arena.class, "dialogText"));
		assertArrayEquals(new int[] { 0, 0, 0, 2, 4, 0xff0000, 4, 2, 0, 6, 3, 1 }, java.util.Arrays.copyOf(
				(int[]) field(Arena.class, "dialogSigns"), 12));
		assertTrue(Arena.dialogLeft);
		assertSame(Arena.hero, Arena.dialogSpeaker);
		assertEquals(2, Arena.dialogFrame);
		// The smile is applied one frame later and ends at the next FIRE.
		frames(1);
		java.lang.reflect.Field emotion = Actor.class.getDeclaredField("emotion");
		emotion.setAccessible(true);
		assertEquals(1, emotion.getInt(Arena.hero));
		keys(FIRE);
		assertEquals(-1, emotion.getInt(Arena.hero));
		assertFalse(Arena.dialogLeft);
		assertSame(villager, Arena.dialogSpeaker);
		frames(1);
		// A colour written with a 0x prefix comes out the same as one in bare hex.
		assertEquals(0x00ff00, field(Arena.class, "dialogLastColor"));
		keys(FIRE);
		// [prompt] sets promptMode. The fourth text, 60 characters long, breaks its page before
		// the end, and the colour ff written after the break shows on the next page.
		assertEquals(Boolean.TRUE, field(Arena.class, "promptMode"));
		keys(FIRE);
		frames(1);
		int end = (Integer) field(Arena.class, "dialogEnd");
		assertTrue(end < 60);
		keys(FIRE);
		assertEquals(end, field(Arena.class, "dialogStart"));
		frames(1);
		assertEquals(0xff, field(Arena.class, "dialogLastColor"));
	}

	@Test
	public void aSaveReadsBackAsItWasWritten() throws Exception {
		stage(3, 0);
		// Slot 1 holds nothing, so loadSlot returns false.
		assertFalse(Arena.loadSlot(1));
		Arena.hero.stats[0] = 4;
		Arena.hero.stats[7] = 31;
		Arena.totalKills = 12;
		ItemManager.itemCounts[16] = 2;
		ItemManager.levels[3] = 4;
		short[] saved = (short[]) Arena.hero.stats.clone();
		assertTrue(Arena.saveSlot(2));
		// Slot 2's summary, at index 1, holds kills 12, level 3 and hero level 4.
		assertArrayEquals(new short[] { 12, 3, 4 }, Arena.saveSummary[1]);
		assertNull(Arena.saveSummary[0]);
		ItemManager.itemCounts[16] = 0;
		ItemManager.levels[3] = 1;
		Arena.totalKills = 0;
		// Values changed after saving come back from the slot, and the hero's stats arrive in
		// savedProps.
		assertTrue(Arena.loadSlot(2));
		assertArrayEquals(saved, (short[]) field(Arena.class, "savedProps"));
		assertEquals(2, ItemManager.itemCounts[16]);
		assertEquals(4, ItemManager.levels[3]);
		assertEquals(12, Arena.totalKills);
	}

	@Test
	public void mapBlocksWalkersTheCameraFollowsAndEffectsFlyAndHurt() {
		stage(0, 0);
		Hero hero = Arena.hero;
		hero.setPosition((short) 72, (short) 40);
		// Walking right from x 72 for ten frames stops at 92 against a wall.
		hold(RIGHT, 10);
		assertEquals(92, hero.attrs[8]);
		hero.setPosition((short) 300, (short) 200);
		frames(2);
		// The camera stops at 144 and 48, which are 320 and 256 less the 176x208 screen, so the
		// hero at 300,200 is drawn at 156,152, where the pixel is read.
		assertEquals(320 - 176, Arena.camX);
		assertEquals(256 - 208, Arena.camY);
		assertEquals(0x2850dc, pixel(300 - Arena.camX, 200 - Arena.camY));
		Monster enemy = monster();
		int life = enemy.stats[3];
		hero.setPosition((short) (enemy.attrs[8] - 64), enemy.attrs[9]);
		hero.setDirection((short) 1);
		// Key 7 used from 64 pixels away must hurt the enemy within 20 frames.
		hold('7', 1);
		for (int i = 0; i < 20 && enemy.stats[3] == life; i++) {
			frames(1);
		}
		assertTrue(enemy.stats[3] < life);
	}

	@Test
	public void bothPointsOfStageSevenMarchTheArmyOnToStageEight() {
		stage(7, 0);
		enter(actor(3));
		enter(actor(5));
		boolean loaded = false;
		// FIRE goes through the prompts, up to 40 presses, until level 8 is in play; loading state
		// 10 must appear along the way.
		for (int i = 0; i < 40 && !(Arena.state == 4 && Arena.currentLevel == 8); i++) {
			loaded |= Arena.state == 10;
			keys(FIRE);
		}
		assertTrue(loaded);
		// Level 8 starts the hero at x 40, and one frame later its actor 3 is a Boss.
		assertEquals(2 * 16 + 8, Arena.hero.attrs[8]);
		frames(1);
		assertTrue(actor(3) instanceof Boss);
	}
}
