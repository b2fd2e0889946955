/*
 * Runs the merchant's buy and sell, a chest and the inn on a game on the map, using MenuTest's
 * helpers for keys, polling and item counts. Each test moves the hero next to a map object with
 * talkAt and checks gold, item counts or stats after the scripted exchange. Tests share one game
 * in name order, so items carry over; b and c therefore read counts before acting.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The merchant (script op 40: buy, quantity picker, sell), the chest (op 40 on kind 10) and the inn (op 46). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest extends GameHarness {
	@Before
	public void onMap() throws Exception {
		// A MenuTest instance is created only to run its setup method.
		new MenuTest().onMap();
	}

	/** Talks to the merchant (3,5) from below: the buy/sell choice. */
	static void openShop() throws Exception {
		MenuTest.talkAt(56, 108);
		assertEquals(24, MenuTest.mode(get("activeMenu")));
	}

	static void closeShop() throws Exception {
		MenuTest.keys(SOFT_LEFT, SOFT_LEFT);
		assertNull(get("activeMenu"));
	}

	@Test
	public void a_buyOneThenSeveral() throws Exception {
		set("gold", 100);
		openShop();
		MenuTest.keys(FIRE, FIRE, FIRE, FIRE); // buy, potion, quantity 1, yes
		// One potion costs 10: 100 gold becomes 90, then three more take it to 60.
		MenuTest.eventually(90, () -> num("gold"));
		assertEquals(1, MenuTest.owned("weaponList", 0));
		// Each RIGHT raises the quantity by one, from 1 to 3.
		MenuTest.keys(FIRE, RIGHT, RIGHT, FIRE, FIRE); // potion, quantity 3, yes
		MenuTest.eventually(60, () -> num("gold"));
		assertEquals(4, MenuTest.owned("weaponList", 0));
		closeShop();
	}

	@Test
	public void b_tooLittleGold() throws Exception {
		set("gold", 5);
		int potions = MenuTest.owned("weaponList", 0);
		openShop();
		MenuTest.keys(FIRE, FIRE, FIRE, FIRE);
		// 5 gold is below the price of 10: error 166, and gold and potions stay as they were.
		MenuTest.eventually(166, () -> num("errorCode"));
		assertEquals(5, num("gold"));
		assertEquals(potions, MenuTest.owned("weaponList", 0));
		MenuTest.frames(30); // the notice goes
		closeShop();
	}

	@Test
	public void c_sell() throws Exception {
		call("addItemCount", 0, 1, 2);
		int potions = MenuTest.owned("weaponList", 0);
		int gold = num("gold");
		openShop();
		MenuTest.keys(DOWN, FIRE, FIRE, FIRE, FIRE); // sell, potion, quantity 1, yes
		// One potion sells for 5, half its buying price.
		MenuTest.eventually(gold + 5, () -> num("gold"));
		assertEquals(potions - 1, MenuTest.owned("weaponList", 0));
		closeShop();
	}

	@Test
	public void d_chest() throws Exception {
		int gold = num("gold");
		MenuTest.talkAt(56, 172); // chest (3,9): 50 gold, hi-potion, amulet
		assertEquals(31, MenuTest.mode(get("activeMenu")));
		// Each reward shows a card, and each FIRE moves on; up to 5 presses close the chest's
		// menu.
		assertEquals("one card per reward", 3, num("cardTotal"));
		for (int i = 0; i < 5 && get("activeMenu") != null; i++)
			MenuTest.keys(FIRE);
		assertNull(get("activeMenu"));
		assertEquals(gold + 50, num("gold"));
		assertEquals(1, MenuTest.owned("weaponList", 2));
		assertEquals(1, MenuTest.owned("armorList", 3));
	}

	@Test
	public void e_innRefillsHpAndMp() throws Exception {
		int[] stats = MenuTest.stats();
		// HP 1 and MP 0 are written into the game's own stats array, so the inn's refill shows as
		// HP and MP equal to their maximums.
		stats[3] = 1;
		stats[5] = 0;
		MenuTest.talkAt(104, 108); // inn (6,5)
		assertEquals(stats[4], stats[3]);
		assertEquals(stats[6], stats[5]);
	}
}
