/*
 * Plays a new game on level 13, where the early tests go on from each other: the story text and
 * choice, walking into the guard and a wall, the camera, talking to the inn, a timer made by
 * patching a script command, and the portal to level 0. Later tests build actors of anim 11 by
 * filling Creature's static tables at that index, then check drawing offsets and turns, overlap
 * bounds and animation along a path.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Array;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * New game on level 13 (tools/make_resources.py), played in order: intro, walk, camera, inn, timer, portal;
 * then the sprites and moves of actors whose data the placeholder set lacks.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest extends GameHarness {
	static int hero(String name) throws Exception {
		return ((Number) field(type("Creature"), name).get(get("controlActor"))).intValue();
	}

	static int at(String array, int i) throws Exception {
		return ((Number) Array.get(get(array), i)).intValue();
	}

	/**
	 * Script text ids are counted from textBaseCount.
	 */
	static int text(int t) throws Exception {
		return num("textBaseCount") + t;
	}

	/**
	 * Presses OK up to eight times until c holds, then reports whether it does.
	 */
	static boolean pressUntil(Condition c) throws Exception {
		for (int i = 0; i < 8 && !c.holds(); i++)
			press(FIRE);
		return c.holds();
	}

	@Test
	public void a_newGameLoadsLevel13() throws Exception {
		assertTrue(waitFor(() -> num("appState") == 10 || num("appState") == 6, 20000));
		// Either state is accepted, and the prompt is answered no only if it shows.
		if (num("appState") == 10) { // sound prompt: no
			Thread.sleep(200);
			press(SOFT_LEFT);
		}
		assertTrue(waitState(6, 10000));
		Thread.sleep(500);
		press(FIRE);
		assertTrue(waitState(13, 20000));
		assertEquals(13, num("stageIndex"));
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
		assertTrue("closed, choice shown", pressUntil(() -> num("menuPage") == 2));
	}

	@Test
	public void c_choiceSteersScript() throws Exception {
		press(DOWN);
		// DOWN moves the choice to answer 1; OK stores it in flag 20 and the script goes to text
		// 5.
		assertEquals(1, at("menuState", 14));
		press(FIRE);
		assertEquals(1, at("flagTable", 20));
		assertEquals("answer 1: text 5", text(5), num("callTarget"));
		assertTrue(pressUntil(() -> num("pendingState") == 0));
	}

	@Test
	public void d_walkStopsAtNpcAndWall() throws Exception {
		int x = hero("posX"), y = hero("posY");
		// UP stops the hero below the guard, above y 156; 300 ms more must not move him, and DOWN
		// ends at the wall between y 220 and 240.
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
		// A short step left centres the camera on the hero (camX = posX - 64) at its lowest y; a
		// long walk pins camX at 0.
		assertEquals(hero("posX") - 64, num("camX"));
		assertEquals(num("camMaxY"), num("camY"));
		hold(LEFT, 2500);
		assertEquals("left edge", 0, num("camX"));
		assertTrue(hero("posX") < 30);
	}

	@Test
	public void f_talkRunsScript() throws Exception {
		// Right to x 100, then up under the inn; OK runs its script from text 7 to text 8.
		hold(RIGHT, () -> hero("posX") >= 100, 3000);
		hold(UP, 2500); // below the inn (6,5)
		press(FIRE);
		assertEquals(1, num("pendingState"));
		assertEquals(text(7), num("callTarget"));
		assertTrue(pressUntil(() -> num("callTarget") == text(8) && num("menuWaiting") == 0));
		hold(FIRE, 400); // a slow OK closes the last text and does not talk again
		Thread.sleep(200);
		// pendingState 0 with callTarget still at text 8 shows the held key did not start the talk
		// again.
		assertEquals("closed", 0, num("pendingState"));
		assertEquals(text(8), num("callTarget"));
	}

	@Test
	public void g_timerCountsOnScreen() throws Exception {
		// First script whose triggerActor is 1; its first command becomes opcode 27, which
		// ARG_COUNTS gives four arguments.
		int inn = 0;
		while (at("triggerActor", inn) != 1)
			inn++;
		int pos = at("scriptStart", inn), args = at("argOffset", pos);
		Array.setShort(get("cmdCodes"), pos, (short) 27); // the inn's first command: timer 0 counts var 30 down from 200
		for (int i = 0; i < 4; i++)
			Array.setShort(get("argData"), args + i, new short[] { 0, 0, 30, 200 }[i]);
		// Talking again starts channel 0 at 200; once the script closes, the value and flag 30
		// must drop within half a second and red appear in the top-left 40 x 14.
		press(FIRE);
		assertEquals(200, at("channelStart", 0));
		assertTrue(pressUntil(() -> num("pendingState") == 0));
		int before = at("channelValue", 0);
		Thread.sleep(500);
		assertTrue("counts down", at("channelValue", 0) < before && at("flagTable", 30) < before);
		assertTrue("shown in red", waitFor(() -> pixels(0, 0, 40, 14, 0xFF0000) > 10, 1000));
	}

	@Test
	public void h_portalWarpsToLevel0() throws Exception {
		hold(RIGHT, () -> hero("posX") >= 120, 2000);
		hold(UP, 3000);
		boolean[] wiped = { false };
		// The wipe (pendingState 4) may be brief, so it is latched during the hold; then the hero
		// must stand at (104, 92) on level 0.
		hold(RIGHT, () -> wiped[0] |= num("pendingState") == 4, 3000);
		assertTrue("wipe (op 18)", wiped[0]);
		assertTrue(waitFor(() -> num("stageIndex") == 0 && num("appState") == 13 && num("pendingState") == 0, 10000));
		assertEquals(104, hero("posX"));
		assertEquals(92, hero("posY"));
	}

	@Test
	public void i_wideBoxStopsAtTheWallUnderItsRightEdge() throws Exception {
		Object hero = get("controlActor");
		short[] box = (short[]) field(type("Creature"), "collisionBox").get(hero);
		call(type("Creature"), hero, "setPosition", 150, 74); // box 144..184 x 64..76, level 0's right wall at x 176
		// The box is widened to 40 for one step and set back to 12; its right part meets the wall,
		// so posY must stay 74.
		box[2] = 40;
		call(type("Creature"), hero, "stepMove", 0, 4, false);
		box[2] = 12;
		assertEquals("up into the wall", 74, hero("posY"));
	}

	/** An actor of anim 11 (no record in anim.bin): rect r = (x 0, y 0, rects[r]); group g = one part (partRects[g], offsets 0, transforms[g]); pose k = frames of group k. */
	static Object actor(int[][] rects, int[] partRects, int[] transforms, int frames, int dx, Image image) throws Exception {
		Class c = type("Creature");
		byte[] rectTable = new byte[rects.length * 4], parts = new byte[partRects.length * 4];
		short[] offsets = new short[partRects.length + 1], starts = new short[partRects.length + 1];
		byte[] cells = new byte[partRects.length * frames], ticks = new byte[cells.length], moves = new byte[cells.length * 2];
		for (int i = 0; i < rects.length; i++) {
			// Only width and height are written; x and y stay 0.
			rectTable[i * 4 + 2] = (byte) rects[i][0];
			rectTable[i * 4 + 3] = (byte) rects[i][1];
		}
		for (int g = 0; g < partRects.length; g++) {
			// Rect index at byte 0 and transform at byte 3; bytes 1 and 2, the part offsets, stay
			// 0.
			parts[g * 4] = (byte) partRects[g];
			parts[g * 4 + 3] = (byte) transforms[g];
			offsets[g + 1] = (short) (g * 4 + 4);
			starts[g + 1] = (short) ((g + 1) * frames);
			for (int f = 0; f < frames; f++) {
				cells[g * frames + f] = (byte) g;
				ticks[g * frames + f] = 1;
				moves[(g * frames + f) * 2] = (byte) dx;
			}
		}
		Object[] tables = { rectTable, parts, offsets, cells, starts, ticks, moves };
		String[] names = { "frameRects", "partTable", "partOffsets", "cellIndices", "frameStarts", "cellDurations", "cellOffsets" };
		for (int i = 0; i < names.length; i++)
			Array.set(field(c, names[i]).get(null), 11, tables[i]);
		return c.getDeclaredConstructor(int.class, int.class, int.class, Image.class, boolean.class).newInstance(0, 11, 0, image, true);
	}

	static int rgb(Image image, int x, int y) {
		int[] p = new int[1];
		image.getRGB(p, 0, 1, x, y, 1, 1);
		return p[0] & 0xFFFFFF;
	}

	@Test
	public void j_spritePartsAreDrawnAtTheFrameOffsetAndTurned() throws Exception {
		// A 4 x 2 red part with a blue top-left pixel, so its turn can be read.
		Image art = Image.createImage(4, 2), screen = Image.createImage(20, 20);
		Graphics g = art.getGraphics();
		g.setColor(0xFF0000);
		g.fillRect(0, 0, 4, 2);
		g.setColor(0x0000FF);
		g.fillRect(0, 0, 1, 1);
		// Two groups on rect 0, group 1 with transform 4, one frame each moving dx 5.
		Object a = actor(new int[][] { { 4, 2 } }, new int[] { 0, 0 }, new int[] { 0, 4 }, 1, 5, art);
		Class c = type("Creature");
		call(c, a, "setPosition", 2, 2);
		call(c, a, "paintSprite", screen.getGraphics(), 0, 0);
		// (2, 2) plus dx 5 puts the blue corner at (7, 2) and red through (10, 3).
		assertEquals("moved by dx 5 once", 0x0000FF, rgb(screen, 7, 2));
		assertEquals(0xFF0000, rgb(screen, 10, 3));
		screen = Image.createImage(20, 20);
		call(c, a, "setPose", 1); // transform 4: a quarter turn clockwise, the part's origin at its right
		call(c, a, "paintSprite", screen.getGraphics(), 0, 0);
		// Turned, the part is 2 wide and 4 high at x 5..6, y 2..5, with the corner at (6, 2); (7,
		// 2) stays the image's white.
		assertEquals("corner turned to the right", 0x0000FF, rgb(screen, 6, 2));
		assertEquals(0xFF0000, rgb(screen, 5, 5));
		assertEquals(0xFFFFFF, rgb(screen, 7, 2));
	}

	@Test
	public void k_boundsOfWideFramesAndHighRects() throws Exception {
		// 130 rects so index 129 exists; stored in a byte it reads -127, and the test expects pose
		// 1 to reach the 8 x 8 rect 129 at the origin.
		int[][] rects = new int[130][];
		java.util.Arrays.fill(rects, new int[] { 8, 8 });
		rects[0] = new int[] { 200, 10 };
		Object a = actor(rects, new int[] { 0, 129 }, new int[] { 0, 0 }, 1, 0, Image.createImage(1, 1));
		Class c = type("Creature");
		assertEquals("frame 200 px wide", true, call(c, a, "overlaps", 150, 0, 5, 5));
		call(c, a, "setPose", 1);
		assertEquals("rect 129", true, call(c, a, "overlaps", 4, 4, 1, 1));
	}

	@Test
	public void l_runningAlongAPathAnimates() throws Exception {
		// Twelve groups of three frames; after two updates towards (400, 0) the actor is expected
		// in state 9 on frame index 2.
		Object a = actor(new int[][] { { 4, 4 } }, new int[12], new int[12], 3, 0, Image.createImage(4, 4));
		Class c = type("Creature");
		short[] attrs = (short[]) field(c, "attrs").get(a);
		attrs[0] = 1; // follow the path
		attrs[5] = 10; // running
		call(c, a, "addWaypoint", (short) 400, (short) 0);
		call(c, a, "update");
		call(c, a, "update");
		assertEquals("running right", 9, field(c, "state").get(a));
		assertEquals("third frame", 2, field(c, "frameIndex").get(a));
	}
}
