/*
 * Plays side-view battles by sending keys to the running game and reading its statics and the
 * units' stat arrays back by reflection. guardBattle reaches a battle from the map, waitTurn
 * blocks until the hero may pick a command or a message panel shows, command moves the command
 * cursor and confirms, and finish presses on to the map while collecting the panel modes it
 * passes. Tests pin rolls by swapping the shared Random for a fixed one and setting the old one
 * back, and they write stat values directly to force hits, kills and level-ups.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/** The side-view battle: encounters, the command lists, damage, enemy turns and the outcomes. */
public class BattleTest extends GameHarness {
	/**
	 * Stat array of battle unit unit; these tests treat unit 0 as the hero and 1 as the first
	 * enemy.
	 */
	static int[] stats(int unit) throws Exception {
		Object u = ((Object[]) get("units"))[unit];
		return (int[]) field(u.getClass(), "playerStats").get(u);
	}

	static int[] ints(String name) throws Exception {
		return (int[]) get(name);
	}

	/**
	 * A field of the SceneNode held in the named static, such as the mode of activeMenu or
	 * dialogMenu.
	 */
	static Object node(String name, String member) throws Exception {
		return field(type("SceneNode"), member).get(get(name));
	}

	/** Count of an item in the list of a type (1 bag, 5 battle). */
	static int count(int type, int id) throws Exception {
		// findItem gives the list cell or null, and a missing entry counts as zero.
		Object cell = call("findItem", type, id);
		return cell == null ? 0 : (Integer) field(type("Cell"), "amount").get(cell);
	}

	/**
	 * pendingState 3 marks a battle in these tests; screenState 2 with menuMode 0 is the moment
	 * the hero picks a command.
	 */
	static boolean heroTurn() throws Exception {
		return num("pendingState") == 3 && num("screenState") == 2 && num("menuMode") == 0;
	}

	static void waitTurn() throws Exception {
		// pendingState 5 is where finish reads a panel mode, so a shown message also ends the
		// wait; 300 ms more pass before the next key goes in.
		waitFor(() -> heroTurn() || num("pendingState") == 5, 15000);
		Thread.sleep(300);
	}

	/**
	 * Only nextInt() is overridden, so every roll through it returns value; callers keep the old
	 * instance and put it back.
	 */
	static void random(int value) throws Exception {
		set("random", new Random() {
			public int nextInt() {
				return value;
			}
		});
	}

	/** On the map of a game (a new one after a game over). */
	static void map() throws Exception {
		set("fixedDamage", -1);
		// Presses OK until the map (appState 13) has nothing pending, for at most 240 passes of
		// 100 ms; on the title menu (state 6) only every fourth pass presses. fixedDamage goes
		// back to -1 first, undoing the 1 some tests set.
		for (int i = 0; i < 240 && !(num("appState") == 13 && num("pendingState") == 0); i++) {
			if (num("appState") != 6 || i % 4 == 3)
				press(FIRE);
			Thread.sleep(100);
		}
		// Then needs eight quiet checks in a row, pressing OK whenever something is pending, so a
		// text or choice that opens after arrival is pressed away.
		for (int calm = 0, i = 0; calm < 8 && i < 200; i++, Thread.sleep(250)) {
			calm = num("pendingState") == 0 ? calm + 1 : 0;
			if (calm == 0)
				press(FIRE);
		}
	}

	static void place(int x, int y) throws Exception {
		Object hero = get("controlActor");
		field(hero.getClass(), "posX").set(hero, (short) x);
		field(hero.getClass(), "posY").set(hero, (short) y);
	}

	/** Talks to the guard (tile (9,9) of level 13): his script's op 21 starts formation 0. */
	static void guardBattle() throws Exception {
		map();
		// Same column the hero starts in (152, 220), just below the guard, so OK talks to him.
		place(152, 170);
		for (int i = 0; i < 40 && num("pendingState") != 3; i++)
			press(FIRE);
		waitTurn();
	}

	/**
	 * menuState[15] is the command cursor; at most six RIGHT presses bring it to index.
	 */
	static void command(int index) throws Exception {
		for (int i = 0; i < 6 && ints("menuState")[15] != index; i++)
			press(RIGHT);
		press(FIRE);
		Thread.sleep(200);
	}

	/** OK through targets, turns and messages back to the map; returns the message modes shown. */
	static String finish() throws Exception {
		String modes = "";
		// Attacks on the hero's turn and presses OK otherwise, except while a battle waits in a
		// screenState other than 3. A panel mode is recorded on every pass it shows, so one panel
		// can appear several times.
		for (int i = 0; i < 200 && num("pendingState") != 0; i++) {
			if (num("pendingState") == 5)
				modes += node("activeMenu", "mode") + " ";
			if (heroTurn())
				command(0);
			else if (num("pendingState") != 3 || num("screenState") == 3)
				press(FIRE);
			Thread.sleep(100);
		}
		return modes;
	}

	@Test
	public void guardBattleCriticalMissEnemyTurnVictoryAndLevelUp() throws Exception {
		guardBattle();
		assertEquals(2, num("battleUnitCount"));
		assertEquals(1, stats(1)[20] - stats(0)[20]);
		Random random = (Random) get("random");
		// With every roll 0 the hero's attack is expected to crit (2 in stat 23) and the enemy's
		// reply to miss (1), leaving the hero's stat 3 as it was.
		random(0);
		int hp = stats(0)[3], level = stats(0)[12], gold = num("gold");
		// 100 of 100 keeps the critical hit from ending the battle, so the enemy gets its turn.
		stats(1)[3] = stats(1)[4] = 100;
		command(0);
		press(FIRE);
		waitTurn();
		set("random", random);
		assertEquals("critical", 2, stats(1)[23]);
		assertTrue("attack hits", stats(1)[3] < 100);
		assertEquals("enemy's turn: MISS", 1, stats(0)[23]);
		assertEquals(hp, stats(0)[3]);
		// Stat 1 one under stat 2 and the enemy at 1: the win is expected to show panels 13, 14
		// and 15, pay 10 gold and raise the level by one.
		stats(0)[1] = stats(0)[2] - 1;
		stats(1)[3] = 1;
		String modes = finish();
		assertTrue(modes, modes.contains("13") && modes.contains("14") && modes.contains("15"));
		assertEquals(gold + 10, num("gold"));
		assertEquals(level + 1, stats(0)[12]);
	}

	@Test
	public void wanderingBatStartsABattleEachTimeItCatchesTheHero() throws Exception {
		map();
		for (int k = 0; k < 2; k++) {
			// The same spot twice: the bat must catch the hero again after the first battle ends.
			place(340, 204);
			assertTrue("encounter " + k, waitFor(() -> num("pendingState") == 3, 20000));
			assertEquals("escapable, no story", 1, ints("cursorData")[0] - ints("cursorData")[1]);
			waitTurn();
			// Every enemy at 1 so finish's attacks end the battle.
			for (int i = 1; i < num("battleUnitCount"); i++)
				stats(i)[3] = 1;
			finish();
		}
	}

	@Test
	public void skillCostsMpItemIsUsedUpAndBuyingCostsGold() throws Exception {
		map();
		call("addItemCount", 0, 1, 2);
		guardBattle();
		set("fixedDamage", 1);
		// MP and the battle-list count of item 0 are read before command 1 opens the skills (mode
		// 28) and command 2 the items (mode 30); in each, the backdrop must show under the target
		// arrow before the second OK.
		int mp = stats(0)[5], potions = count(5, 0);
		command(1);
		assertEquals(28, node("dialogMenu", "mode"));
		press(FIRE);
		assertTrue("the field under the target arrow", fieldShown());
		press(FIRE);
		waitTurn();
		assertEquals("fire costs 5 MP", mp - 5, stats(0)[5]);
		command(2);
		assertEquals(30, node("dialogMenu", "mode"));
		press(FIRE);
		assertTrue("the field under the target arrow", fieldShown());
		press(FIRE);
		waitTurn();
		assertEquals("potion used up", potions - 1, count(5, 0));
		set("gold", 100);
		int bombs = count(5, 5);
		command(3);
		assertEquals(29, node("dialogMenu", "mode"));
		// Expected to buy two of item 5 at 30 each, so 100 gold drops to 40.
		for (int key : new int[] { DOWN, FIRE, RIGHT, FIRE, FIRE })
			press(key);
		Thread.sleep(200);
		assertEquals("two bombs at 30", 40, num("gold"));
		assertEquals(bombs + 2, count(5, 5));
		// The left soft key closes the shop; the stock behind activeRoute must be empty and the
		// command menu active again.
		press(SOFT_LEFT);
		Thread.sleep(300);
		assertEquals("goods gone", null, field(type("Cell"), "next").get(get("activeRoute")));
		assertTrue(heroTurn() && (Boolean) node("commandMenu", "active"));
		stats(1)[3] = 1;
		finish();
		assertEquals("battle list emptied", 0, count(5, 0));
		assertTrue("back in the bag", count(1, 0) > 0);
	}

	/** The sky of the battle backdrop (5.pak) stands at the top of the screen. */
	static boolean fieldShown() throws Exception {
		return waitFor(() -> pixels(0, 0, 128, 20, 0x80B0F0) > 1000, 1000);
	}

	/** The HP/MP box under the commands (drawHud), drawn again, as its pixels. */
	static int[] hud() throws Exception {
		set("redrawUnderMenu", true);
		// Three frames after the redraw request the box is captured, so two captures differ only
		// if what was drawn changed.
		frames(3);
		return screen(0, 110, 128, 39);
	}

	@Test
	public void hpMpBoxShowsTheHerosNumbersOnly() throws Exception {
		guardBattle();
		int[] box = hud();
		// Changing the enemy's stats 3 to 6 must leave the box as it was; one MP less for the hero
		// must change it.
		stats(1)[3] = stats(1)[4] = 7;
		stats(1)[5] = stats(1)[6] = 3;
		assertArrayEquals("the enemy's numbers are not drawn", box, hud());
		stats(0)[5]--;
		assertFalse("the hero's MP is drawn", Arrays.equals(box, hud()));
		stats(1)[3] = 1;
		finish();
	}

	static void flee(int roll, int actionKind) throws Exception {
		Random random = (Random) get("random");
		random(roll);
		command(4);
		set("random", random);
		assertEquals(6, num("screenState"));
		assertEquals(actionKind, num("actionKind"));
		press(FIRE);
	}

	@Test
	public void fleeFailsIsForbiddenOrSucceeds() throws Exception {
		guardBattle();
		// Roll 10 gives actionKind 4 and the battle goes on; with cursorData[0] at 0, roll 99
		// gives 5 and the commands return; with it at 1, roll 99 gives 3 and the battle ends.
		flee(10, 4);
		waitTurn();
		assertTrue("failed: the battle goes on", heroTurn());
		ints("cursorData")[0] = 0;
		flee(99, 5);
		Thread.sleep(300);
		assertEquals("can't flee: back to the commands", 2, num("screenState"));
		ints("cursorData")[0] = 1;
		flee(99, 3);
		assertTrue("fled", waitFor(() -> num("pendingState") != 3, 5000));
		finish();
	}

	@Test
	public void lostBattleRevivesInAStoryBattleElseOffersReviveOrEnds() throws Exception {
		guardBattle();
		set("fixedDamage", 1);
		// Hero at 1 with fixedDamage 1: this story battle is expected to show panel 16 first, set
		// flag 183 and leave the hero at 1.
		stats(0)[3] = 1;
		command(0);
		assertTrue("defeat message", finish().startsWith("16 "));
		assertEquals(1, ints("flagTable")[183]);
		assertEquals(1, stats(0)[3]);
		guardBattle();
		// cursorData[1] at 0 and flag 3 at 1: a defeat is expected to offer revival (screenState
		// 13, mode 33); after flag 3 is cleared the left soft key and OK presses must reach game
		// over (appState 16).
		ints("cursorData")[1] = 0;
		ints("flagTable")[3] = 1;
		set("fixedDamage", 1);
		stats(0)[3] = 1;
		command(0);
		press(FIRE);
		assertTrue("revive offer", waitFor(() -> num("screenState") == 13, 10000));
		assertEquals(33, node("activeMenu", "mode"));
		ints("flagTable")[3] = 0;
		Thread.sleep(300);
		press(SOFT_LEFT);
		for (int i = 0; i < 30 && num("appState") != 16; i++)
			press(FIRE);
		assertEquals("game over", 16, num("appState"));
	}
}
