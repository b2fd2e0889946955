import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** SMS purchases: the map's store (left soft key), the send screen's answer, the trial gate on the title. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsTest extends GameHarness {
	/** A game on the map, the hero free (a new game from the title if needed, past the sound prompt and the intro). */
	@Before
	public void onMap() throws Exception {
		// At most 600 rounds, about 30 s when only sleeping. The closing assertion reports it if
		// the map is never reached.
		for (int i = 0; i < 600 && num("appState") != 13; i++) {
			if (num("appState") == 10)
				press(SOFT_LEFT);
			else if (num("appState") == 6)
				steps(0, FIRE);
			else
				Thread.sleep(50);
		}
		Thread.sleep(1000);
		for (int i = 0; i < 20 && num("pendingState") != 0; i++)
			press(FIRE);
		assertEquals(0, num("pendingState"));
	}

	/**
	 * A code of 0 stands for a 300 ms pause, for example the menu's first frame, which takes no
	 * key.
	 */
	static void steps(int... codes) throws Exception {
		for (int c : codes)
			if (c == 0)
				Thread.sleep(300);
			else
				press(c);
	}

	/** Waits (slow frames) for a number of the game to take a value, then checks it. */
	static void await(String message, final int value, final String name) throws Exception {
		// The wait's result is ignored: the assertion after it reports the last value.
		waitFor(new Condition() {
			public boolean holds() throws Exception {
				return num(name) == value;
			}
		}, 3000);
		assertEquals(message, value, num(name));
	}

	static void closed(int... codes) throws Exception {
		steps(codes);
		assertTrue("closed", waitFor(new Condition() {
			public boolean holds() throws Exception {
				return get("activeMenu") == null;
			}
		}, 3000));
	}

	static int mode(Object node) throws Exception {
		return (Integer) field(node.getClass(), "mode").get(node);
	}

	static void paid(boolean paid) throws Exception {
		field(type("SmsSender"), "paid").set(null, paid);
	}

	/** Left soft key, the third good (10000 gold): its price prompt. */
	static void openOffer() throws Exception {
		press(SOFT_LEFT);
		assertEquals(32, mode(get("activeMenu")));
		set("purchaseItem", -1);
		// menuState[30] is the highlighted good. DOWN is pressed at most 6 times until good 2 is
		// reached.
		for (int i = 0; i < 6 && ((int[]) get("menuState"))[30] != 2; i++)
			press(DOWN);
		press(FIRE);
		await("offer", 2, "purchaseItem");
		assertEquals(0, num("levelIndex"));
		assertTrue("price prompt", ((String) get("smsPrompt")).indexOf("010-55501234") > 0);
	}

	/** The header record's int at 174: the pricing of good 2 (saveRecord, accessSave). */
	static int savedPricing(boolean clear) throws Exception {
		RecordStore store = RecordStore.openRecordStore("RPG3_MS", false);
		byte[] header = store.getRecord(1);
		// Big-endian int from bytes 174 to 177. For example, 00 00 01 2C gives 300.
		int value = (header[174] & 0xFF) << 24 | (header[175] & 0xFF) << 16 | (header[176] & 0xFF) << 8 | header[177] & 0xFF;
		if (clear) {
			// Zeroed so that a test only sees a pricing saved by its own purchase.
			header[174] = header[175] = header[176] = header[177] = 0;
			store.setRecord(1, header, 0, header.length);
		}
		store.closeRecordStore();
		return value;
	}

	@Test
	public void a_storeSendFailsGrantsNothing() throws Exception {
		int gold = num("gold");
		// Cleared so that "nothing saved" can expect 0.
		savedPricing(true);
		openOffer();
		press(SOFT_RIGHT);
		await("failure (text 252)", 4, "levelIndex");
		assertEquals(gold, num("gold"));
		assertEquals(0, ((byte[]) get("purchaseCounts"))[2]);
		assertEquals("nothing saved", 0, savedPricing(false));
		closed(SOFT_LEFT, SOFT_LEFT);
	}

	@Test
	public void b_paidAnswerGrantsAndSaves() throws Exception {
		int gold = num("gold");
		savedPricing(true);
		paid(true);
		// paid is reset in finally so that a failing step cannot leave later sends answered as
		// sent.
		try {
			openOffer();
			press(SOFT_RIGHT);
		} finally {
			paid(false);
		}
		await("granted", gold + 10000, "gold");
		assertEquals("success (text 251)", 3, num("levelIndex"));
		// The pricing held for good 2 must be non-zero and must equal what the save header holds.
		int pricing = ((int[]) get("smsInfo"))[2];
		assertTrue(pricing != 0);
		assertEquals("saved", pricing, savedPricing(false));
		closed(SOFT_LEFT, SOFT_LEFT);
	}

	static int heroY() throws Exception {
		Object hero = get("controlActor");
		return ((Number) field(hero.getClass(), "posY").get(hero)).intValue();
	}

	/** Into the portal of level 13, then on the outskirts (level 0) down and left up to the villager. */
	static void toVillager() throws Exception {
		Object hero = get("controlActor");
		field(hero.getClass(), "posX").set(hero, (short) 152); // under the portal (tools/make_resources.py)
		field(hero.getClass(), "posY").set(hero, (short) 60);
		// Held until the stage changes to 0, the outskirts, or for 5 s at most.
		hold(UP, () -> num("stageIndex") == 0, 5000);
		assertTrue("outskirts", waitFor(() -> num("appState") == 13 && num("pendingState") == 0, 10000));
		hold(DOWN, () -> heroY() >= 108, 2000);
		hold(LEFT, 1500);
	}

	static boolean saveMenuOpen() throws Exception {
		return get("activeMenu") != null && mode(get("activeMenu")) == 4;
	}

	/** OK on the title's entry: the offer of the full version (good 3), sent. */
	static void sendOffer(int entry) throws Exception {
		Thread.sleep(300); // the menu's first frame takes no key
		for (int i = 0; i < 6 && ((int[]) get("menuState"))[0] != entry; i++)
			press(DOWN);
		set("smsPrompt", null);
		set("purchaseItem", -1);
		press(FIRE);
		await("offer", 3, "purchaseItem");
		assertEquals(33, mode(get("activeMenu")));
		assertNotNull("price prompt", get("smsPrompt"));
		press(SOFT_RIGHT);
	}

	/** The villager's second talk ends the trial and offers the save; after a restart the title's new
	 *  game and continue only offer the full version, which unpaid fails and paid opens. */
	@Test
	public void c_trialEndsAtTheVillagerAndGatesTheTitle() throws Exception {
		toVillager();
		int[] flags = (int[]) get("flagTable");
		// flags[25] turns 1 on the first talk. flags[11] only turns 1 when the save is offered
		// after the second talk.
		for (int i = 0; i < 8 && flags[25] != 1; i++)
			press(FIRE);
		assertEquals("first talk", 1, flags[25]);
		assertEquals(0, flags[11]);
		for (int i = 0; i < 10 && !saveMenuOpen(); i++)
			press(FIRE);
		assertTrue("save offered", saveMenuOpen());
		assertEquals("the trial is over", 1, flags[11]);
		steps(FIRE, FIRE); // first slot, yes
		assertTrue("title", waitState(6, 20000));
		restart(); // the flag is read from the save header
		assertTrue("sound prompt", waitState(10, 20000));
		Thread.sleep(200);
		press(SOFT_LEFT);
		assertTrue("title", waitState(6, 20000));
		Thread.sleep(300);
		// Read again after the restart. The checks and the lambda below use this table.
		int[] restored = (int[]) get("flagTable");
		assertEquals(1, restored[11]);
		// Unpaid, both the new game entry (0) and the continue entry (1) fail, close, and leave
		// the title showing.
		for (int i = 0; i < 2; i++) { // new game, continue
			sendOffer(i);
			await("failure", 4, "levelIndex");
			closed(SOFT_LEFT);
			assertEquals(6, num("appState"));
		}
		assertEquals(0, restored[3]);
		paid(true);
		try {
			sendOffer(0);
			// Up to 3 presses, each followed by a wait of up to 1 s for flags[3] to turn 1.
			for (int i = 0; i < 3 && !waitFor(() -> restored[3] == 1, 1000); i++)
				press(SOFT_RIGHT); // the next of its messages
		} finally {
			paid(false);
		}
		assertEquals("activated", 1, restored[3]);
		closed(SOFT_LEFT);
		press(FIRE);
		assertTrue("new game", waitState(13, 20000));
	}

	/** The trial's end and the purchase are saved: the other test classes start without them. */
	@AfterClass
	public static void forgetSaves() {
		// Deleted after the class so the trial's end and the purchase do not reach the other test
		// classes.
		new File(System.getProperty("user.home"), ".microemulator/suite-null/RPG3_MS.rs").delete();
	}
}
