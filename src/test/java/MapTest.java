import static org.junit.Assert.*;

import java.lang.reflect.Array;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game on level 13 (tools/make_resources.py), played in order: intro, walk, camera, inn, timer, portal. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest extends GameHarness {
	static int hero(String f) throws Exception {
		return ((Number) field(type("Creature"), f).get(get("controlActor"))).intValue();
	}

	static int at(String array, int i) throws Exception {
		return ((Number) Array.get(get(array), i)).intValue();
	}

	static int text(int t) throws Exception {
		return num("textBaseCount") + t;
	}

	static boolean pressUntil(Condition c) throws Exception {
		for (int i = 0; i < 8 && !c.holds(); i++)
			press(FIRE);
		return c.holds();
	}

	@Test
	public void a_newGameLoadsLevel13() throws Exception {
		assertTrue(waitFor(() -> num("keyCode") == 10 || num("keyCode") == 6, 20000));
		if (num("keyCode") == 10) { // sound prompt: no
			Thread.sleep(200);
			press(SOFT_LEFT);
		}
		assertTrue(waitState(6, 10000));
		Thread.sleep(500);
		press(FIRE);
		assertTrue(waitState(13, 20000));
		assertEquals(13, num("cameraIndex"));
		assertEquals(152, hero("posX"));
		assertEquals(220, hero("posY"));
		assertTrue("grass drawn", waitFor(() -> pixels(0, 0, 128, 70, 0x58B040) > 2000, 1000));
	}

	@Test
	public void b_storyShowsPageByPageAndCloses() throws Exception {
		assertTrue(waitFor(() -> num("pendingState") == 1 && num("callTarget") == text(0), 3000));
		String story = String.valueOf((char[]) get("textChars"));
		set("textChars", (story + story).toCharArray()); // the data's texts fit on one page
		set("textLength", story.length() * 2);
		press(FIRE); // whole first page
		press(FIRE);
		assertTrue("second page", num("lineStart") > 0);
		assertTrue("closed, choice shown", pressUntil(() -> num("pageIndex2") == 2));
	}

	@Test
	public void c_choiceSteersScript() throws Exception {
		press(DOWN);
		assertEquals(1, at("menuState", 14));
		press(FIRE);
		assertEquals(1, at("flagTable", 20));
		assertEquals("answer 1: text 5", text(5), num("callTarget"));
		assertTrue(pressUntil(() -> num("pendingState") == 0));
	}

	@Test
	public void d_walkStopsAtNpcAndWall() throws Exception {
		int x = hero("posX"), y = hero("posY");
		hold(UP, 2000);
		assertEquals(x, hero("posX"));
		assertTrue("up to the guard (9,9)", hero("posY") < y && hero("posY") > 156);
		y = hero("posY");
		hold(UP, 300);
		assertEquals("stopped at the guard", y, hero("posY"));
		hold(DOWN, 2000);
		y = hero("posY");
		hold(DOWN, 300);
		assertEquals("stopped at the wall", y, hero("posY"));
		assertTrue(y > 220 && y < 240);
	}

	@Test
	public void e_cameraFollows() throws Exception {
		hold(LEFT, 300);
		assertEquals(hero("posX") - 64, num("camX"));
		assertEquals(num("camMaxY"), num("camY"));
		hold(LEFT, 2500);
		assertEquals("left edge", 0, num("camX"));
		assertTrue(hero("posX") < 30);
	}

	@Test
	public void f_talkRunsScript() throws Exception {
		hold(RIGHT, () -> hero("posX") >= 100, 3000);
		hold(UP, 2500); // below the inn (6,5)
		press(FIRE);
		assertEquals(1, num("pendingState"));
		assertEquals(text(7), num("callTarget"));
		assertTrue(pressUntil(() -> num("callTarget") == text(8) && num("menuWaiting") == 0));
		hold(FIRE, 400); // a slow OK closes the last text and does not talk again
		Thread.sleep(200);
		assertEquals("closed", 0, num("pendingState"));
		assertEquals(text(8), num("callTarget"));
	}

	@Test
	public void g_timerCountsOnScreen() throws Exception {
		int inn = 0;
		while (at("triggerActor", inn) != 1)
			inn++;
		int pos = at("scriptStart", inn), args = at("argOffset", pos);
		Array.setShort(get("cmdCodes"), pos, (short) 27); // the inn's first command: timer 0 counts var 30 down from 200
		for (int i = 0; i < 4; i++)
			Array.setShort(get("argData"), args + i, new short[] { 0, 0, 30, 200 }[i]);
		press(FIRE);
		assertEquals(200, at("channelStart", 0));
		assertTrue(pressUntil(() -> num("pendingState") == 0));
		int v = at("channelValue", 0);
		Thread.sleep(500);
		assertTrue("counts down", at("channelValue", 0) < v && at("flagTable", 30) < v);
		assertTrue("shown in red", waitFor(() -> pixels(0, 0, 40, 14, 0xFF0000) > 10, 1000));
	}

	@Test
	public void h_portalWarpsToLevel0() throws Exception {
		hold(RIGHT, () -> hero("posX") >= 120, 2000);
		hold(UP, 3000);
		boolean[] wiped = { false };
		hold(RIGHT, () -> wiped[0] |= num("pendingState") == 4, 3000);
		assertTrue("wipe (op 18)", wiped[0]);
		assertTrue(waitFor(() -> num("cameraIndex") == 0 && num("keyCode") == 13 && num("pendingState") == 0, 10000));
		assertEquals(104, hero("posX"));
		assertEquals(92, hero("posY"));
	}
}
