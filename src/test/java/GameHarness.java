import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;

/**
 * Starts the MIDlet IMARPG3 in MicroEmulator's headless host (device/device.xml, Motorola key codes)
 * and drives it through its own key handling. The game's classes live in the emulator's MIDlet class
 * loader, so its state is read through reflection.
 */
public abstract class GameHarness {
	/**
	 * The Motorola codes that device/device.xml gives its buttons (see DeviceTest).
	 */
	static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;
	static Class game;

	@BeforeClass
	public static void startGame() throws Exception {
		// Started once per JVM: every test class drives the same game, so state carries from test
		// to test.
		if (game != null)
			return;
		org.microemu.app.Headless.main(new String[] { "-d", "device/device.xml", "IMARPG3" });
		// Loaded through the MIDlet's class loader. A class loaded by the test's own loader would
		// have separate statics.
		game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameCanvas");
	}

	/** Quits the game (state 17) and starts the MIDlet again, with the same record store. */
	static void restart() throws Exception {
		call("setState", (byte) 17);
		// The MIDlet has ended once the current MIDlet is no longer IMARPG3.
		if (!waitFor(() -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("IMARPG3"), 3000))
			throw new AssertionError("the MIDlet did not end");
		((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameCanvas");
	}

	static Class type(String name) throws Exception {
		return game.getClassLoader().loadClass(name);
	}

	static Field field(Class c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(String name) throws Exception {
		return field(game, name).get(null);
	}

	static int num(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	static void set(String name, Object value) throws Exception {
		field(game, name).set(null, value);
	}

	static Object call(String name, Object... args) throws Exception {
		return call(game, null, name, args);
	}

	static Object call(Class c, Object target, String name, Object... args) throws Exception {
		// The first method with this name and argument count is taken, so overloads of equal arity
		// are not told apart.
		for (Method m : c.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** One key press that lasts a few frames, as a player's would. */
	static void press(int keyCode) throws Exception {
		keys(keyCode);
	}

	/** Key presses counted in frames (held 2, then 6 more): a list hands each key to its parent, which gives the focus back. */
	static void keys(int... codes) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		for (int c : codes) {
			display.keyPressed(c);
			// Held 2 frames, then 6 frames released before the next key.
			frames(2);
			display.keyReleased(c);
			frames(6);
		}
	}

	/** A key held until a condition holds or the time is up. */
	static void hold(int key, Condition until, long millis) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(key);
		waitFor(until, millis);
		display.keyReleased(key);
		Thread.sleep(150);
	}

	static void hold(int key, long millis) throws Exception {
		hold(key, () -> false, millis);
	}

	static void frames(int n) throws Exception {
		// If frameTime stops advancing, this returns after 3 s without failing.
		final int end = num("frameTime") + n;
		waitFor(() -> num("frameTime") >= end, 3000);
	}

	/** A part of the phone's screen, as its pixels (it may be caught mid-frame). */
	static int[] screen(int x, int y, int w, int h) {
		int[] rgb = new int[w * h];
		DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, w, x, y, w, h);
		return rgb;
	}

	/** Pixels of one colour in a part of the screen. */
	static int pixels(int x, int y, int w, int h, int colour) {
		int count = 0;
		for (int p : screen(x, y, w, h))
			count += (p & 0xFFFFFF) == colour ? 1 : 0;
		return count;
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static boolean waitFor(Condition c, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (c.holds())
				return true;
			Thread.sleep(20);
		}
		// One last check after the deadline, so a condition that turns true at the very end still
		// counts.
		return c.holds();
	}

	static boolean waitState(final int state, long millis) throws Exception {
		return waitFor(new Condition() {
			public boolean holds() throws Exception {
				return num("appState") == state;
			}
		}, millis);
	}
}
