/*
 * Plays the game end to end through the Play helpers. Each test starts from a fresh MIDlet under
 * the InGame runner, steps frames and keys, and then checks the static state of Arena, Hero,
 * ItemManager and MenuScreens. Menus are reached after toMenu's 13 frames. Stages are reached
 * either through the menus or directly through stage(), which calls Arena.enterLevel. Because
 * Arena's fields are static, a test may set life, rage, timers or counters by hand to reach a case
 * quickly; several set life to 999 so the hero survives a fight.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * One test a job of the game, each played from a fresh start of the MIDlet.
 */
@RunWith(InGame.class)
public class JobsTest extends Play {

	// Main menu, modes, story, new game, the story text in two steps, then the stage intro.
	void newStory() {
		toMenu();
		keys(FIRE, FIRE, FIRE, FIRE, FIRE, FIRE);
		// The eight frames are the loading wait that every stage start here uses; loading stage
		// zero is counted at six frames, so eight leave room.
		frames(8);
	}

	@Test
	public void startShowsTheLogoThenReadsTheConfigIntoTheMainMenu() throws Exception {
		// State 0 is the logo. It still holds after ten frames and turns into main menu state 2 by
		// frame twelve, which is why toMenu runs 13 frames.
		assertEquals(0, Arena.state);
		assertNotNull(Arena.logoImage);
		frames(10);
		assertEquals(0, Arena.state);
		frames(2);
		assertEquals(2, Arena.state);
		// Twelve levels are read from the config, and the challenge later runs on the last one,
		// level 11.
		assertEquals(12, Arena.levelCount);
		assertEquals(0, menu());
	}

	@Test
	public void mainMenuTogglesSoundOpensHelpAndAboutAndExits() throws Exception {
		toMenu();
		// Three steps right and FIRE turn sound off, and SOFT_LEFT turns it back on while the menu
		// stays open.
		keys(RIGHT, RIGHT, RIGHT, FIRE);
		assertFalse(Arena.soundOn);
		keys(SOFT_LEFT);
		assertTrue(Arena.soundOn);
		// Two steps left open menu 9, SOFT_RIGHT returns to menu 0, and two steps right then open
		// menu 8.
		keys(LEFT, LEFT, FIRE);
		assertEquals(9, menu());
		keys(SOFT_RIGHT);
		assertEquals(0, menu());
		keys(RIGHT, RIGHT, FIRE);
		assertEquals(8, menu());
		keys(SOFT_RIGHT);
		// running is set by hand so the exit entry can be seen clearing it; after the exit, the
		// host reports a current MIDlet other than CMIDlet.instance.
		Arena.running = true;
		keys(LEFT, FIRE);
		assertFalse(Arena.running);
		assertNotSame(CMIDlet.instance, current());
	}

	@Test
	public void newStoryTellsTheStoryThenLoadsStageZeroOverSeveralFrames() throws Exception {
		toMenu();
		keys(FIRE);
		assertEquals(1, menu());
		keys(FIRE);
		assertEquals(2, menu());
		keys(FIRE);
		assertEquals(10, menu());
		keys(FIRE, FIRE);
		assertEquals(11, menu());
		// Unlike keys, hold adds no frame after the press, so every loading frame spent in state 3
		// is counted by the loop below.
		hold(FIRE, 1);
		assertEquals(3, Arena.state);
		int loading = 0;
		// The cap of ten frames makes a stuck loader fail the count instead of hanging the run.
		while (Arena.state == 3 && loading < 10) {
			frames(1);
			loading++;
		}
		assertEquals(6, loading);
		assertEquals(4, Arena.state);
		assertEquals(0, Arena.currentLevel);
		// A new story starts with a level 1 hero, and actor 1 only exists one frame after play
		// begins.
		assertEquals(1, Arena.hero.stats[0]);
		frames(1);
		assertNotNull(actor(1));
	}

	@Test
	public void lockedChapterIgnoresConfirmAndAClearedOneStartsWithAFreshHero() throws Exception {
		toMenu();
		// The second mode entry lists chapters; with nothing cleared, FIRE on the first chapter
		// leaves menu 3 open.
		keys(FIRE, DOWN, FIRE);
		assertEquals(3, menu());
		keys(FIRE);
		assertEquals(3, menu());
		// Marking chapter 0 cleared and saving that progress unlocks it the next time the chapter
		// list is opened.
		Arena.clearedFlags[0] = true;
		Arena.saveChapterProgress();
		keys(SOFT_RIGHT, DOWN, FIRE, FIRE);
		assertEquals(6, menu());
		keys(FIRE);
		assertEquals(10, menu());
		keys(FIRE, FIRE, FIRE);
		frames(8);
		assertEquals(4, Arena.state);
		assertEquals(1, Arena.gameMode);
		// Chapter play is mode 1, and its hero starts with 80 life.
		assertEquals(80, Arena.hero.stats[3]);
	}

	@Test
	public void challengeRunsTenMinutesThenRanksTheScoreUnderATypedName() throws Exception {
		toMenu();
		keys(FIRE, DOWN, DOWN, FIRE);
		assertEquals(13, menu());
		keys(FIRE);
		frames(8);
		assertEquals(11, Arena.currentLevel);
		assertEquals(2, Arena.gameMode);
		Arena.hero.stats[3] = Arena.hero.stats[4] = 999;
		kill(monster());
		assertEquals(1, Arena.killCount);
		// At 8570 ticks the clock is just short of its limit: one frame still plays in state 4,
		// and the next ends the run in state 16.
		Arena.elapsedTicks = 8570;
		frames(1);
		assertEquals(4, Arena.state);
		frames(1);
		assertEquals(16, Arena.state);
		keys(FIRE);
		assertEquals(17, Arena.state);
		keys(FIRE);
		// The score ranks first, so row 0 takes the name. It is typed on the number keys, with
		// RIGHT moving to the next letter and SOFT_LEFT confirming.
		assertEquals(22, menu());
		assertEquals(0, MenuScreens.rankingRow);
		keys('2', '2', RIGHT, '3', SOFT_LEFT);
		assertEquals(1, menu());
		// Reloading the ranking shows that the name and score were stored, not only kept in
		// memory.
		Arena.loadRanking();
		assertEquals("BDg", MenuScreens.rankingNames[0]);
		assertEquals(10, MenuScreens.rankingScores[0]);
	}

	@Test
	public void heroWalksKillsForExperienceAndLevelsUp() {
		stage(0, 0);
		Hero hero = Arena.hero;
		int x = hero.attrs[8];
		hold(RIGHT, 5);
		assertTrue(hero.attrs[8] > x);
		// Setting experience one below the next level's need makes a single kill enough to level
		// up.
		hero.stats[9] = (short) (hero.stats[19] - 1);
		Monster enemy = monster();
		kill(enemy);
		assertEquals(1, Arena.killCount);
		// After the kill, the label timer is above 42, the enemy's scene maps to -1, and the hero
		// is level 2 with one skill point and 100 max life.
		assertTrue(Arena.killLabelTicks > 42);
		assertEquals(-1, Arena.actorByScene[enemy.attrs[1]]);
		assertEquals(2, hero.stats[0]);
		assertEquals(1, hero.stats[14]);
		assertEquals(100, hero.stats[4]);
	}

	@Test
	public void skillsSpendRageTheShieldNeedsFullRageAndTheHorseTheStirrups() {
		stage(0, 0);
		Hero hero = Arena.hero;
		// Standing at 40,200 and facing right gives the rush skill room to carry the hero at least
		// 40 pixels.
		hero.setPosition((short) 40, (short) 200);
		hero.setDirection((short) 1);
		int x = hero.attrs[8];
		hold('1', 1);
		frames(12);
		// Rage starts at 55, and each skill subtracts an ItemManager.getBonus cost: key 1 costs
		// bonus 2, key 3 costs bonus 0 and key 7 costs bonus 1.
		assertEquals(55 - ItemManager.getBonus(2), hero.stats[5]);
		assertTrue(hero.attrs[8] >= x + 40);
		hold('3', 1);
		frames(12);
		assertEquals(55 - ItemManager.getBonus(2) - ItemManager.getBonus(0), hero.stats[5]);
		// Without full rage, key 9 sets no 0x800 flag. After setPower fills rage to stats[6], key
		// 9 sets the flag and starts timer 0.
		hold('9', 1);
		assertFalse(hero.hasFlag(0x800));
		hero.setPower(hero.stats[6]);
		hold('7', 1);
		frames(10);
		assertEquals(55 - ItemManager.getBonus(1), hero.stats[5]);
		hero.setPower(hero.stats[6]);
		hold('9', 1);
		assertTrue(hero.hasFlag(0x800));
		assertTrue(Hero.timers[0] > 0);
		frames(10);
		// On foot, a held swing never reaches tier 5.
		assertFalse(swingsOn(hero));
		// Without item 14 the star key does not mount. Once it is equipped, two held frames mount,
		// switching to typeAnims[4] and raising max life from 80 to 380; the next press dismounts
		// back to typeAnims[3] and 80.
		hold('*', 1);
		assertFalse(hero.hasFlag(0x400));
		ItemManager.equip((short) 14);
		hold('*', 2);
		assertTrue(hero.hasFlag(0x400));
		assertEquals(Arena.typeAnims[4], hero.attrs[6]);
		assertEquals(380, hero.stats[4]);
		assertTrue(swingsOn(hero));
		hold('*', 2);
		assertEquals(Arena.typeAnims[3], hero.attrs[6]);
		assertEquals(80, hero.stats[4]);
	}

	// Holds 5 through the end of a swing: only on horseback does the next one run on as tier 5.
	boolean swingsOn(Hero hero) {
		boolean on = false;
		arena.keyPressed(FIRE);
		for (int i = 0; i < 30; i++) {
			frames(1);
			// Tier is sampled on every frame because tier 5 may last only part of the 30 frames.
			on |= hero.tier == 5;
		}
		arena.keyReleased(FIRE);
		frames(10);
		return on;
	}

	@Test
	public void enemiesChargeStrikeAndAreKnockedBackAndTheLeaderCounters() {
		stage(2, 0);
		Hero hero = Arena.hero;
		hero.stats[3] = hero.stats[4] = 999;
		Monster enemy = monster();
		// From 40 pixels left the enemy can charge; the loop stops as soon as the hero loses life,
		// or after 60 frames.
		hero.setPosition((short) (enemy.attrs[8] - 40), enemy.attrs[9]);
		boolean charged = false;
		for (int i = 0; i < 60 && hero.stats[3] == 999; i++) {
			frames(1);
			charged |= enemy.state == 9;
		}
		assertTrue(charged);
		assertTrue(hero.stats[3] < 999);
		// From 16 pixels left, facing right, the held swing runs until the enemy reaches state 6;
		// two more frames must show it pushed to a larger x.
		hero.setPosition((short) (enemy.attrs[8] - 16), enemy.attrs[9]);
		hero.setDirection((short) 1);
		arena.keyPressed(FIRE);
		for (int i = 0; i < 10 && enemy.state != 6; i++) {
			frames(1);
		}
		arena.keyReleased(FIRE);
		int x = enemy.attrs[8];
		frames(2);
		assertEquals(6, enemy.state);
		assertTrue(enemy.attrs[8] > x);
		// With FIRE held next to the leader, actor 3, it is expected to reach counter state 7
		// within 60 frames.
		Actor leader = actor(3);
		hero.setPosition((short) (leader.attrs[8] - 16), leader.attrs[9]);
		arena.keyPressed(FIRE);
		boolean countered = false;
		for (int i = 0; i < 60 && !countered; i++) {
			frames(1);
			countered = leader.state == 7;
		}
		assertTrue(countered);
	}

	@Test
	public void onlyRespawningSoldiersComeBackAfterTheirWait() {
		stage(0, 0);
		Arena.hero.stats[3] = Arena.hero.stats[4] = 999;
		kill(actor(7));
		kill(actor(9));
		assertNull(actor(7));
		assertNull(actor(9));
		// Setting stateTicks to 284 skips the wait, so a single frame brings back scene 9's
		// soldier while scene 7 stays empty.
		Arena.stateTicks = 284;
		frames(1);
		assertNull(actor(7));
		assertTrue(actor(9) instanceof Monster);
	}

	@Test
	public void platformTravelsAndStrikesAtItsFarEnd() {
		stage(5, 0);
		Actor platform = actor(10);
		assertTrue(platform instanceof MovingPlatform);
		// Five frames must move the platform toward larger y. The hero then stands 64 pixels below
		// its start until struck, for up to 60 frames.
		int y = platform.attrs[9];
		frames(5);
		assertTrue(platform.attrs[9] > y);
		Arena.hero.setPosition(platform.attrs[8], (short) (y + 64));
		int life = Arena.hero.stats[3];
		for (int i = 0; i < 60 && Arena.hero.stats[3] == life; i++) {
			frames(1);
		}
		assertTrue(Arena.hero.stats[3] < life);
	}

	@Test
	public void villagerTalksWithSignsPagesItselfAndOffersAChoice() throws Exception {
		stage(0, 0);
		Actor villager = actor(1);
		Arena.hero.setPosition((short) (villager.attrs[8] - 16), villager.attrs[9]);
		// A FIRE press next to the villager plus one frame opens dialog state 8, with the hero
		// speaking from the left.
		hold(FIRE, 1);
		frames(1);
		assertEquals(8, Arena.state);
		assertTrue(Arena.dialogLeft);
		assertSame(Arena.hero, Arena.dialogSpeaker);
		assertEquals("关羽：老乡，前方可有敌军？", field(Arena.class, "dialogText"));
		// FIRE passes the line to the villager, shown on the right with face frame 1.
		keys(FIRE);
		assertFalse(Arena.dialogLeft);
		assertSame(villager, Arena.dialogSpeaker);
		assertEquals(1, Arena.dialogFrame);
		frames(1);
		// The reply is longer than one page, so dialogEnd stops short of its length; within 20
		// frames dialogStart reaches it, turning the page without a key.
		int end = (Integer) field(Arena.class, "dialogEnd");
		assertTrue(end < ((String) field(Arena.class, "dialogText")).length());
		frames(20);
		assertEquals(end, field(Arena.class, "dialogStart"));
		keys(FIRE);
		frames(2);
		// DOWN and FIRE pick the second option, which returns to play with flag 5 still 0. Talking
		// again and pressing FIRE up to ten times takes the other path, which sets flag 5 and
		// shows a new line.
		keys(DOWN, FIRE);
		frames(2);
		assertEquals(4, Arena.state);
		assertEquals(0, Arena.flags[5]);
		hold(FIRE, 1);
		for (int i = 0; i < 10 && Arena.flags[5] == 0; i++) {
			keys(FIRE);
		}
		assertEquals(1, Arena.flags[5]);
		assertEquals(8, Arena.state);
		assertEquals("请随我来！", field(Arena.class, "dialogText"));
	}

	@Test
	public void messengerRunsOffWhileTheCameraPansAndTheScreenFades() {
		stage(1, 0);
		Actor messenger = actor(1);
		Arena.hero.setPosition((short) (messenger.attrs[8] - 16), messenger.attrs[9]);
		// Standing by the messenger opens dialog within two frames without a key and sets flag 6.
		frames(2);
		assertEquals(8, Arena.state);
		assertEquals(1, Arena.flags[6]);
		keys(FIRE);
		boolean moved = false, panned = false, faded = false;
		// Each condition is sampled before the frame in which it may end, and the 200-frame cap
		// keeps a stuck scene from hanging.
		for (int i = 0; i < 200 && Arena.state != 4; i++) {
			moved |= Actor.movingCount > 0;
			panned |= Arena.state == 11 && Arena.camX > 0;
			faded |= (Arena.transitionFlags & 0x8) != 0;
			frames(1);
		}
		assertTrue(moved && panned && faded);
		assertEquals(4, Arena.state);
		// The messenger ends at x 168, the middle of 16-pixel column 10, with flag 4 set.
		assertEquals(10 * 16 + 8, messenger.attrs[8]);
		assertTrue(messenger.hasFlag(4));
	}

	@Test
	public void gameMenuEquipsAnOwnedWeaponAndSpendsASkillPoint() throws Exception {
		stage(0, 0);
		Hero hero = Arena.hero;
		ItemManager.itemCounts[6] = 1;
		hero.stats[14] = 1;
		int attack = hero.stats[7];
		// SOFT_LEFT pauses into state 6 with game menu 15, and FIRE opens item list 16. Its second
		// entry, item 6, is worn as a weapon for 10 more attack.
		keys(SOFT_LEFT);
		assertEquals(6, Arena.state);
		assertEquals(15, menu());
		keys(FIRE);
		assertEquals(16, menu());
		keys(DOWN, FIRE, FIRE);
		assertEquals(6, hero.stats[20]);
		assertEquals(attack + 10, hero.stats[7]);
		// Back in the game menu, the next entry's menu 20 spends the point to raise skill 0 to
		// level 2; three SOFT_RIGHT presses return to play.
		keys(SOFT_RIGHT, DOWN, FIRE, FIRE);
		assertEquals(20, menu());
		keys(RIGHT, FIRE);
		assertEquals(2, ItemManager.getLevel(0));
		assertEquals(0, hero.stats[14]);
		keys(SOFT_RIGHT, SOFT_RIGHT, SOFT_RIGHT);
		assertEquals(4, Arena.state);
	}

	@Test
	public void capturingBothPointsEndsTheStageThenStorySavesAndGoesOn() throws Exception {
		newStory();
		// Entering the first point sets flag 0. The second point ends the stage, and FIRE steps
		// through up to ten prompts until state 16.
		enter(actor(3));
		assertEquals(1, Arena.flags[0]);
		enter(actor(5));
		for (int i = 0; i < 10 && Arena.state != 16; i++) {
			keys(FIRE);
		}
		assertEquals(16, Arena.state);
		keys(FIRE);
		assertEquals(17, Arena.state);
		keys(FIRE);
		assertEquals(18, Arena.state);
		// States 16, 17 and 18 each follow one FIRE; the last shows save menu 7 with slot 0 still
		// empty.
		assertEquals(7, menu());
		assertNull(Arena.saveSummary[0]);
		keys(FIRE);
		// The summary is reread from storage. Its second number is the level, 0 here, just as a
		// slot saved on stage 3 reads 12, 3, 4.
		Arena.refreshSaveFlags();
		assertEquals(0, Arena.saveSummary[0][1]);
		// SOFT_RIGHT skips saving and goes on to the intro, where FIRE loads level 1.
		keys(SOFT_RIGHT);
		assertEquals(11, menu());
		keys(FIRE);
		frames(8);
		assertEquals(4, Arena.state);
		assertEquals(1, Arena.currentLevel);
	}

	@Test
	public void chapterStagesRunOnAndTheChapterEndReturnsToItsMenu() throws Exception {
		// With chapter 0 unlocked first, the same menu path as the chapter test starts its first
		// stage.
		Arena.clearedFlags[0] = true;
		Arena.saveChapterProgress();
		toMenu();
		keys(FIRE, DOWN, FIRE, FIRE, FIRE, FIRE, FIRE, FIRE);
		frames(8);
		enter(actor(3));
		enter(actor(5));
		for (int i = 0; i < 10 && Arena.state != 16; i++) {
			keys(FIRE);
		}
		keys(FIRE, FIRE);
		frames(8);
		assertEquals(1, Arena.currentLevel);
		// Jumping straight to level 2 in mode 1 reaches a stage whose end returns to chapter menu
		// 3; setting the leader's life to 1 makes it quick to kill.
		Arena.enterLevel(2, 1);
		frames(8);
		Actor leader = actor(3);
		leader.stats[3] = 1;
		leader.stats[25] = 0;
		kill(leader);
		for (int i = 0; i < 10 && Arena.state != 16; i++) {
			frames(1);
		}
		keys(FIRE, FIRE);
		assertEquals(2, Arena.state);
		assertEquals(3, menu());
	}

	@Test
	public void heroDeathFadesBackToTheMainMenu() throws Exception {
		stage(0, 0);
		// With life 1 the first blow kills. The loop ends when play state 4 turns to death state
		// 5, and 20 frames later the main menu is back.
		Arena.hero.stats[3] = 1;
		Monster enemy = monster();
		Arena.hero.setPosition((short) (enemy.attrs[8] - 16), enemy.attrs[9]);
		for (int i = 0; i < 200 && Arena.state == 4; i++) {
			frames(1);
		}
		assertEquals(5, Arena.state);
		assertTrue(Arena.hero.hasFlag(32));
		frames(20);
		assertEquals(2, Arena.state);
		assertEquals(0, menu());
	}

	@Test
	public void savedHeroComesBackWhenTheSlotIsLoaded() throws Exception {
		newStory();
		// These values are changed after the story starts so that loading proves they were saved;
		// item 5 is cleared after saving, so its 3 must come from the slot.
		Arena.hero.stats[7] = 99;
		ItemManager.itemCounts[5] = 3;
		Arena.totalKills = 7;
		assertTrue(Arena.saveSlot(1));
		// setState(2) returns to the main menu without frames; the menu path then reaches save
		// list 7 and loads slot 1.
		Arena.setState((byte) 2);
		ItemManager.itemCounts[5] = 0;
		keys(FIRE, FIRE, DOWN, FIRE);
		assertEquals(7, menu());
		keys(FIRE, FIRE, FIRE, FIRE);
		frames(8);
		assertEquals(4, Arena.state);
		assertEquals(1, Arena.currentLevel);
		assertEquals(99, Arena.hero.stats[7]);
		assertEquals(3, ItemManager.itemCounts[5]);
		assertEquals(7, Arena.totalKills);
	}

	@Test
	public void aKillSoundsOnlyWhileSoundIsOn() throws Exception {
		stage(0, 0);
		Arena.hero.stats[3] = Arena.hero.stats[4] = 999;
		// The count is read before and after each kill: with sound off it stays the same, and with
		// sound on it grows.
		int heard = speaker();
		Arena.soundOn = false;
		kill(monster());
		assertEquals(heard, speaker());
		Arena.soundOn = true;
		kill(monster());
		assertTrue(speaker() > heard);
	}

	// The starts heard by the fake sound device, which the host's class loader holds.
	static int speaker() throws Exception {
		return ClassLoader.getSystemClassLoader().loadClass("FakeSpeaker").getField("started").getInt(null);
	}
}
