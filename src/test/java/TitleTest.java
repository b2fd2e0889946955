import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Title jobs, sound prompt and pause, in name order on one running game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest extends GameHarness {
	static int menu(int i) throws Exception {
		return ((int[]) get("menuState"))[i];
	}

	/** Waits for the title menu and for its first frame, which takes no key. */
	static void title() throws Exception {
		assertTrue("title menu", waitState(6, 8000));
		Thread.sleep(300);
	}

	static void choose(int entry) throws Exception {
		// menu(0) is the highlighted entry. DOWN wraps after the sixth entry (see t2), so every
		// entry is reached.
		while (menu(0) != entry)
			press(DOWN);
		press(FIRE);
	}

	static boolean ended() throws Exception {
		return waitFor(new Condition() {
			public boolean holds() throws Exception {
				// Ended means the game's running flag is off and the emulator's current MIDlet is
				// no longer IMARPG3.
				return !(Boolean) get("running") && !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("IMARPG3");
			}
		}, 3000);
	}

	/** Logo, loading, the sound prompt (yes plays track 0), the title intro, then the title menu. */
	@Test
	public void bootReachesTitleMenu() throws Exception {
		assertTrue("sound prompt", waitState(10, 20000));
		Thread.sleep(200);
		press(FIRE);
		assertTrue("title music", waitFor(new Condition() {
			public boolean holds() throws Exception {
				return (Boolean) get("soundOn") && get("musicPlayer") != null && num("currentTrackId") == 0;
			}
		}, 5000));
		assertTrue("title intro", waitState(4, 5000));
		title();
		// The intro has finished panning the camera to -189.
		assertEquals("intro scrolled", -189, num("cameraPanY"));
	}

	@Test
	public void t1SoundOffStaysSilent() throws Exception {
		// Forces the sound prompt back without a restart. DOWN then FIRE answers no.
		call("setState", (byte) 10);
		Thread.sleep(200);
		press(DOWN);
		press(FIRE);
		title();
		assertFalse((Boolean) get("soundOn"));
		assertNull(get("musicPlayer"));
	}

	@Test
	public void t2TitleMenuCyclesSixEntries() throws Exception {
		// The highlight wraps: the sixth DOWN gives 6 % 6 = 0, and UP from 0 gives 5.
		for (int i = 1; i <= 6; i++) {
			press(DOWN);
			assertEquals(i % 6, menu(0));
		}
		press(UP);
		assertEquals(5, menu(0));
	}

	/** Help (state 11, scroll menuState[32]) and about (12, menuState[33]) scroll and go back. */
	static void scrollsAndGoesBack(int entry, int state, int scroll) throws Exception {
		choose(entry);
		assertTrue(waitState(state, 1000));
		press(DOWN);
		// DOWN moves the scroll from 0 to 1, and UP brings it back.
		assertEquals(1, menu(scroll));
		press(UP);
		assertEquals(0, menu(scroll));
		press(SOFT_LEFT);
		title();
	}

	@Test
	public void t3HelpScrollsAndGoesBack() throws Exception {
		scrollsAndGoesBack(2, 11, 32);
	}

	@Test
	public void t4AboutScrollsAndGoesBack() throws Exception {
		scrollsAndGoesBack(3, 12, 33);
	}

	/** The host pauses the MIDlet (window minimized): the pause screen (state 18); started again, a key resumes the title. */
	@Test
	public void t5PauseAndResume() throws Exception {
		MIDletBridge.getMIDletAccess().pauseApp();
		assertTrue("paused", waitState(18, 1000));
		// The state to go back to, the title (6), is kept while paused.
		assertEquals(6, num("resumeState"));
		MIDletBridge.getMIDletAccess().startApp();
		Thread.sleep(300);
		// startApp alone does not leave the pause screen; the key below does.
		assertEquals("pause screen stays", 18, num("appState"));
		press(FIRE);
		title();
	}

	/** "Exit" ends the MIDlet; started again, the game boots to the sound prompt. */
	@Test
	public void t6ExitEndsTheMidlet() throws Exception {
		choose(5);
		assertTrue("MIDlet ended", ended());
		((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		// GameCanvas is looked up again through the new MIDlet's class loader, so later reads hit
		// its fields rather than the ended run's.
		game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameCanvas");
		assertTrue("sound prompt", waitState(10, 20000));
		Thread.sleep(200);
		press(FIRE);
		title();
	}

	/** "More games" asks the platform to open the game's address, then exits. */
	@Test
	public void t7MoreGamesOpensTheLinkAndExits() throws Exception {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// The platform request only shows on stdout, as "URL: " plus the address, so stdout is
		// captured and restored in finally.
		System.setOut(new PrintStream(out, true));
		try {
			choose(4);
			assertTrue("MIDlet ended", ended());
			assertTrue("platform request", waitFor(new Condition() {
				public boolean holds() throws Exception {
					String url = (String) get("platformUrl");
					return url.length() > 0 && out.toString().contains("URL: " + url);
				}
			}, 2000));
		} finally {
			System.setOut(stdout);
		}
	}
}
