/*
 * Runs four steps on one game in name order, each starting from the state the one before left: the
 * sound prompt and the map track, cheats turned on and used, the skill and level cheats, and the
 * ending leading to a new game on level 13.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Music on the map, the cheat codes, and the ending's way back to a new game, in name order on one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndingTest extends GameHarness {
	/**
	 * Presses or releases several keys together so chords can be held; 42 is *, 35 is #, 54 is 6,
	 * and two frames pass after.
	 */
	static void hold(boolean down, int... codes) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		for (int c : codes)
			if (down)
				display.keyPressed(c);
			else
				display.keyReleased(c);
		frames(2);
	}

	static void newGame() throws Exception {
		assertTrue("title menu", waitState(6, 15000));
		Thread.sleep(500);
		press(FIRE);
		assertTrue("map", waitState(13, 20000));
	}

	@Test
	public void a_mapTrackPlaysWithSoundOn() throws Exception {
		assertTrue("sound prompt", waitState(10, 20000));
		Thread.sleep(200);
		press(FIRE);
		assertTrue("title menu", waitState(6, 15000));
		// Music stopped and the track id cleared, so the check below sees the new map start track
		// 0 with a player.
		call("stopMusic");
		set("currentTrackId", -1);
		newGame();
		assertTrue("map track", waitFor(() -> num("currentTrackId") == 0 && get("musicPlayer") != null, 3000));
	}

	@Test
	public void b_cheatsTurnOnAndStarSixGivesGold() throws Exception {
		int gold = num("gold");
		// * held, then # with it, turns cheats on; * held with 6 is then expected to add 10000
		// gold.
		hold(true, 42);
		hold(true, 35);
		hold(false, 35, 42);
		assertTrue("cheats on", (Boolean) get("cheatEnabled"));
		hold(true, 42, 54);
		hold(false, 54, 42);
		assertEquals(gold + 10000, num("gold"));
	}

	/** ##1234 teaches skills 0-9 and ##1123 raises to level 20, over the party there is (one hero). */
	@Test
	public void bb_skillAndLevelCheatsGoOverTheParty() throws Exception {
		Object hero = ((Object[]) get("playerUnits"))[0];
		// ##1234 and ##1123 are typed as single presses: 35 is #, 49 to 52 are 1 to 4.
		keys(35, 35, 49, 50, 51, 52);
		assertEquals("skills 0-9", 10, call(hero.getClass(), hero, "learnedSkillCount"));
		keys(35, 35, 49, 49, 50, 51);
		assertEquals("level 20", 20, ((int[]) field(hero.getClass(), "playerStats").get(hero))[12]);
	}

	@Test
	public void c_endingReturnsToTitleAndANewGameStarts() throws Exception {
		set("cheatEnabled", false);
		// cheatEnabled is cleared before setState 16 jumps to the ending; one OK then returns to
		// the title.
		call("setState", (byte) 16);
		frames(3);
		press(FIRE);
		newGame();
		assertEquals(13, num("stageIndex"));
	}
}
