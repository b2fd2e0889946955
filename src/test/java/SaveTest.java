/*
 * Checks saving, quitting and continuing. startGame deletes the emulator's record store file
 * before the game starts, so t1 begins with every slot empty. t1 saves into slot 0 through the
 * system menu and then over it at the save crystal, storing the hero's x in the static heroX. t2
 * restarts the game, continues from slot 0 and compares the loaded position with heroX. Both
 * depend on running in name order in one JVM.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Save into the record store "RPG3_MS", quit, start again and continue (in name order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest extends GameHarness {
	/**
	 * Set in t1 and read in t2, so t2 alone compares against 0.
	 */
	static short heroX;

	/** The emulator keeps the record store between runs: start from none. */
	@BeforeClass
	public static void startGame() throws Exception {
		// Must run before the game starts so it finds no earlier save; the result of delete is
		// ignored, and a missing file is fine.
		new File(System.getProperty("user.home"), ".microemulator/suite-null/RPG3_MS.rs").delete();
		GameHarness.startGame();
	}

	static Object node(Object n, String name) throws Exception {
		return field(type("SceneNode"), name).get(n);
	}

	static Object child(Object n) throws Exception {
		return ((Object[]) node(n, "children"))[0];
	}

	static Object hero(String name) throws Exception {
		Object hero = get("controlActor");
		return field(hero.getClass(), name).get(hero);
	}

	/**
	 * slotInfo[0][0] goes from 1 to 2 with the second save, and [0][4] holds the saved stage, 13
	 * here.
	 */
	static int slot(int i, int j) throws Exception {
		return ((int[][]) get("slotInfo"))[i][j];
	}

	static void toTitle() throws Exception {
		assertTrue("sound prompt", waitState(10, 20000));
		// The pauses let the new screen's first frame pass, since it takes no key.
		Thread.sleep(200);
		press(FIRE);
		assertTrue("title menu", waitState(6, 8000));
		Thread.sleep(300);
	}

	/** Saves through the system menu into an empty slot, then through the save crystal over it. */
	@Test
	public void t1SaveIntoEmptyAndUsedSlot() throws Exception {
		toTitle();
		press(FIRE);
		assertTrue("new game", waitState(13, 20000));
		Thread.sleep(1000);
		for (int i = 0; i < 20 && num("pendingState") != 0; i++)
			press(FIRE);
		set("gold", 4321);
		press(SOFT_RIGHT);
		for (int i = 0; i < 4; i++)
			press(DOWN);
		press(FIRE);
		press(DOWN);
		press(FIRE);
		press(FIRE);
		Object system = child(get("activeMenu"));
		// Prompt 158 asks to save into an empty slot; the crystal below shows 157, the overwrite
		// prompt.
		assertEquals("save here?", 158, node(child(child(system)), "param"));
		press(FIRE);
		assertEquals(1, slot(0, 0));
		assertEquals(13, slot(0, 4));
		Thread.sleep(300);
		press(SOFT_LEFT);
		press(SOFT_LEFT);
		Thread.sleep(200);
		assertEquals("back on the map", 0, num("pendingState"));
		Object hero = get("controlActor");
		// Places the hero by the save crystal; the same x goes into heroX for t2.
		field(hero.getClass(), "posX").set(hero, (short) 248);
		field(hero.getClass(), "posY").set(hero, (short) 104);
		heroX = 248;
		press(FIRE);
		for (int i = 0; i < 5 && num("pendingState") == 1; i++)
			press(FIRE);
		assertEquals("save crystal", 4, node(get("activeMenu"), "mode"));
		press(FIRE);
		assertEquals("overwrite?", 157, node(child(get("activeMenu")), "param"));
		press(FIRE);
		assertEquals(2, slot(0, 0));
		assertEquals("menu closed", 0, num("pendingState"));
		assertEquals("", get("errorMessage"));
	}

	/** Quits, starts again: "continue" lists the slot, an empty slot only shows its notice, the save loads. */
	@Test
	public void t2ContinueAfterRestart() throws Exception {
		restart();
		toTitle();
		// Read after the restart, so the slot list comes from the record store, not from memory.
		assertEquals("slot listed after restart", 2, slot(0, 0));
		assertEquals(13, slot(0, 4));
		press(DOWN);
		press(FIRE);
		press(DOWN);
		press(FIRE);
		// The second slot is empty: only notice 201, and the game stays on the title.
		assertEquals("empty slot notice", 201, num("errorCode"));
		Thread.sleep(1500);
		assertEquals(6, num("appState"));
		press(UP);
		press(FIRE);
		press(FIRE);
		assertTrue("loaded", waitState(13, 20000));
		Thread.sleep(300);
		assertEquals(13, num("stageIndex"));
		assertEquals(4321, num("gold"));
		// The position set before the crystal save comes back, so the second save is the one
		// loaded.
		assertEquals(heroX, ((Number) hero("posX")).intValue());
	}
}
