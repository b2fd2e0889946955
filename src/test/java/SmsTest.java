import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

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
		for (int i = 0; i < 600 && num("keyCode") != 13; i++) {
			if (num("keyCode") == 10)
				press(SOFT_LEFT);
			else if (num("keyCode") == 6)
				steps(0, FIRE);
			else
				Thread.sleep(50);
		}
		Thread.sleep(1000);
		for (int i = 0; i < 20 && num("pendingState") != 0; i++)
			press(FIRE);
		assertEquals(0, num("pendingState"));
	}

	static void steps(int... codes) throws Exception {
		for (int c : codes)
			if (c == 0)
				Thread.sleep(300);
			else
				press(c);
	}

	/** Waits (slow frames) for a number of the game to take a value, then checks it. */
	static void await(String message, final int value, final String name) throws Exception {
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
		int value = (header[174] & 0xFF) << 24 | (header[175] & 0xFF) << 16 | (header[176] & 0xFF) << 8 | header[177] & 0xFF;
		if (clear) {
			header[174] = header[175] = header[176] = header[177] = 0;
			store.setRecord(1, header, 0, header.length);
		}
		store.closeRecordStore();
		return value;
	}

	@Test
	public void a_storeSendFailsGrantsNothing() throws Exception {
		int gold = num("gold");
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
		try {
			openOffer();
			press(SOFT_RIGHT);
		} finally {
			paid(false);
		}
		await("granted", gold + 10000, "gold");
		assertEquals("success (text 251)", 3, num("levelIndex"));
		int pricing = ((int[]) get("smsInfo"))[2];
		assertTrue(pricing != 0);
		assertEquals("saved", pricing, savedPricing(false));
		closed(SOFT_LEFT, SOFT_LEFT);
	}

	@Test
	public void c_trialGateStaysClosedUnpaid() throws Exception {
		steps(SOFT_RIGHT, UP, FIRE, DOWN, DOWN, DOWN, FIRE); // system, return to title
		assertTrue("title", waitState(6, 20000));
		Thread.sleep(300);
		int[] flags = (int[]) get("flagTable");
		flags[11] = 1; // the trial is over
		try {
			for (int i = 0; i < 2; i++) {
				set("smsPrompt", null);
				set("purchaseItem", -1);
				press(FIRE); // new game
				await("offer", 3, "purchaseItem");
				assertEquals(33, mode(get("activeMenu")));
				assertNotNull("price prompt", get("smsPrompt"));
				press(SOFT_RIGHT);
				await("failure", 4, "levelIndex");
				closed(SOFT_LEFT);
				assertEquals(6, num("keyCode"));
				assertEquals(0, flags[3]);
			}
		} finally {
			flags[11] = 0;
		}
	}
}
