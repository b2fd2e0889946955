/*
 * Drives one running game through its in-game menus by key presses and checks each result by
 * reading the game's fields through the harness helpers. Each test starts from onMap, which brings
 * a game onto the map in state 13 with nothing pending, so a test starts on the map even after an
 * earlier one failed with a menu open. Tests run in name order on the same game, so gold, items
 * and quests carry over between them. The static helpers (eventually, owned, stats, talkAt, mode)
 * are also used by ShopTest.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** In-game menus (right soft key): main menu, status, equipment and forge, skills, bag, quest log, system menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHarness {
	/**
	 * Key code of the number key 7, the character code of '7' as MIDP uses it; from the map it
	 * opens the quest log.
	 */
	static final int KEY_7 = 55;

	/** A new game, past the intro, the hero free on the map. */
	@Before
	public void onMap() throws Exception {
		// The wait is capped at 40 seconds; on timeout the loop just ends, and only the
		// pendingState check below reports it.
		long end = System.currentTimeMillis() + 40000;
		while (num("appState") != 13 && System.currentTimeMillis() < end) {
			int state = num("appState");
			// Only states 4, 6 and 10 take FIRE; any other state is left to move on by itself and
			// polled every 100 ms.
			if (state == 4 || state == 6 || state == 10)
				keys(FIRE); // sound prompt, title intro, "new game"
			else
				Thread.sleep(100);
		}
		frames(20); // the intro starts
		// pendingState 5 is the main menu (test a asserts it after SOFT_RIGHT); up to 8 SOFT_LEFT
		// presses back out of nested levels.
		for (int i = 0; i < 8 && num("pendingState") == 5; i++)
			keys(SOFT_LEFT); // a menu a failed test left open
		// Any other pending state is stepped with FIRE, at most 20 presses.
		for (int i = 0; i < 20 && num("pendingState") != 0; i++)
			keys(FIRE);
		assertEquals(0, num("pendingState"));
	}

	/**
	 * A reader that may throw, so lambdas can pass reflective field reads to eventually.
	 */
	interface Value {
		Object get() throws Exception;
	}

	/**
	 * Polls got once per frame for up to 60 frames until it equals want; the last assertEquals
	 * shows the final value if it never does. An int want is boxed to Integer, so it only matches
	 * Integer results.
	 */
	static void eventually(Object want, Value got) throws Exception {
		for (int i = 0; i < 60 && !want.equals(got.get()); i++)
			frames(1);
		assertEquals(want, got.get());
	}

	static Object of(Object o, String name) throws Exception {
		return field(o.getClass(), name).get(o);
	}

	static int mode(Object node) throws Exception {
		return (Integer) of(node, "mode");
	}

	static Object child(Object node, int i) throws Exception {
		return ((Object[]) of(node, "children"))[i];
	}

	/**
	 * Index 7 rises by 3 with the sword (attack), 3 is HP, 4 its maximum, and 5 and 6 are MP and
	 * its maximum.
	 */
	static int[] stats() throws Exception {
		return (int[]) of(((Object[]) get("playerUnits"))[0], "playerStats");
	}

	/**
	 * An item missing from the list counts as 0.
	 */
	static int owned(String list, int id) throws Exception {
		Object cell = call(type("Cell"), get(list), "find", id);
		return cell == null ? 0 : (Integer) of(cell, "amount");
	}

	/**
	 * Writes the hero's position directly, then FIRE acts on what is there; more FIRE presses
	 * follow while pendingState stays 1, up to 10.
	 */
	static void talkAt(int x, int y) throws Exception {
		Object hero = get("controlActor");
		field(hero.getClass(), "posX").set(hero, (short) x);
		field(hero.getClass(), "posY").set(hero, (short) y);
		keys(FIRE);
		for (int i = 0; i < 10 && num("pendingState") == 1; i++)
			keys(FIRE);
	}

	@Test
	public void a_mainMenuAndStatus() throws Exception {
		keys(SOFT_RIGHT);
		assertEquals(5, num("pendingState"));
		assertEquals(5, mode(get("activeMenu")));
		set("errorMessage", "");
		// errorMessage was just cleared, so anything in it after this key was set while opening or
		// painting the status screen.
		keys(FIRE);
		Object status = child(get("activeMenu"), 0);
		assertEquals(6, mode(status));
		assertTrue((Boolean) of(status, "visible"));
		assertEquals("status painted", "", get("errorMessage"));
		keys(SOFT_LEFT, SOFT_LEFT);
		assertNull(get("activeMenu"));
		assertEquals(0, num("pendingState"));
	}

	@Test
	public void b_equipUnequipAndForge() throws Exception {
		set("gold", 500);
		call("addItemCount", 0, 2, 2); // two wooden swords
		// The sword adds 3; equipping takes one of the two swords out of armorList (2 to 1) and
		// unequipping puts it back.
		int attack = stats()[7];
		keys(SOFT_RIGHT, DOWN, FIRE, FIRE, DOWN, FIRE, FIRE); // equipment, weapon slot, sword, equip
		eventually(attack + 3, () -> stats()[7]);
		assertEquals(1, owned("armorList", 0));
		keys(FIRE, FIRE); // weapon slot, unequip
		eventually(attack, () -> stats()[7]);
		assertEquals(2, owned("armorList", 0));
		keys(FIRE, DOWN, FIRE, DOWN, FIRE, FIRE); // sword, upgrade, yes
		// The upgrade costs 80: 500 gold minus 80 leaves 420.
		eventually(420, () -> num("gold"));
		assertEquals(1, owned("armorList", 1)); // iron sword
		frames(30); // the notice "upgraded" goes
		keys(SOFT_LEFT, SOFT_LEFT, SOFT_LEFT, SOFT_LEFT);
		assertNull(get("activeMenu"));
	}

	@Test
	public void c_skillsListLearnedSkills() throws Exception {
		keys(SOFT_RIGHT, DOWN, DOWN, FIRE);
		Object skills = child(get("activeMenu"), 0);
		assertEquals(8, mode(skills));
		Object list = child(skills, 0);
		Object hero = ((Object[]) get("playerUnits"))[0];
		// learnedSkills starts with a head node, so the first real skill is its next, and the list
		// must open with that one selected.
		assertEquals(call(type("Creature"), hero, "learnedSkillCount"), of(list, "width"));
		assertSame(of(of(hero, "learnedSkills"), "next"), of(list, "selectedCell"));
		keys(SOFT_LEFT, SOFT_LEFT);
		assertNull(get("activeMenu"));
	}

	@Test
	public void d_bagUsesPotionRefusesReviveHerb() throws Exception {
		call("addItemCount", 0, 1, 1); // potion (+30 HP)
		call("addItemCount", 3, 1, 1); // revive herb: only on a fallen member
		// HP goes to 10, so the potion's 30 must give exactly 40.
		stats()[3] = 10;
		keys(SOFT_RIGHT, UP, UP, FIRE, FIRE, FIRE, FIRE); // items, first tab, potion, hero
		eventually(40, () -> stats()[3]);
		assertEquals(0, owned("weaponList", 0));
		keys(FIRE, FIRE); // revive herb, hero
		// The herb is refused on a living member: errorCode 221, and the herb stays in the bag.
		eventually(221, () -> num("errorCode"));
		assertEquals(1, owned("weaponList", 3));
		frames(30); // the notice goes
		keys(SOFT_LEFT, SOFT_LEFT, SOFT_LEFT);
		assertNull(get("activeMenu"));
	}

	@Test
	public void e_questLog() throws Exception {
		keys(KEY_7);
		assertEquals(27, mode(get("activeMenu")));
		assertEquals("no quests", 0, of(get("activeMenu"), "width"));
		keys(SOFT_LEFT);
		assertNull(get("activeMenu"));
		talkAt(200, 108); // the elder gives quest 0
		keys(KEY_7);
		assertEquals(1, of(get("activeMenu"), "width"));
		// The quest list also starts with a head node; the entry after it must be quest 0.
		assertEquals(0, of(of(get("eventQueue"), "next"), "id"));
		keys(SOFT_LEFT);
	}

	@Test
	public void f_systemMenu() throws Exception {
		keys(SOFT_RIGHT, UP, FIRE, FIRE); // system, resume
		assertNull(get("activeMenu"));
		keys(SOFT_RIGHT, UP, FIRE, DOWN, DOWN, FIRE); // help
		// Help sits two levels below the main menu; menuState[32] is its scroll offset, checked
		// after two DOWN presses.
		assertEquals(38, mode(child(child(get("activeMenu"), 0), 0)));
		keys(DOWN, DOWN);
		assertTrue("help scrolls", ((int[]) get("menuState"))[32] > 0);
		keys(SOFT_LEFT, DOWN, FIRE); // return to title
		// Back on the title (state 6); onMap then starts a new game from there.
		assertTrue(waitState(6, 20000));
		onMap();
		keys(SOFT_RIGHT, UP, FIRE, UP, FIRE, FIRE); // exit, yes
		assertEquals("more games? then exit", 19, num("appState"));
	}
}
