import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.DeviceFactory;

/** Runs the real MIDlet in MicroEmulator's headless phone, presses its keys and reads the game's state. */
public class Phone {
	/**
	 * STAR and POUND are the character codes of '*' and '#'. The other keys use negative codes.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42, POUND = 35;

	static MIDlet midlet;

	/**
	 * Game classes are looked up through the MIDlet's class loader, so the statics read are the
	 * running game's own.
	 */
	static ClassLoader loader;

	/** Record stores live under user.home (target/phone-home, set by the build); a clean phone has none. */
	public static void wipe() {
		delete(new File(System.getProperty("user.home"), ".microemulator"));
	}

	private static void delete(File f) {
		// listFiles gives null for a plain file or a missing path, which ends the recursion.
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		// Children are deleted first because a directory is only deleted once it is empty.
		f.delete();
	}

	public static void start() {
		// "--rms file" keeps record stores on disk, so they survive a stop and start.
		Headless.main(new String[] { "--rms", "file", "PenguinReloaded" });
		midlet = MIDletBridge.getCurrentMIDlet();
		loader = midlet.getClass().getClassLoader();
		// start returns only once GameView.instance exists.
		waitFor("the game view", () -> view() != null);
	}

	/** Ends the running MIDlet the way its own loop does when its thread is stopped. */
	public static void stop() {
		if (midlet != null) {
			if (alive()) {
				// stopThread is called only while the MIDlet still has a context. Either way, stop
				// waits for the emulator to return to its launcher.
				call(view(), "stopThread");
			}
			waitFor("the MIDlet to end", () -> ended());
			// Clearing midlet makes a second stop, such as tearDown after a test's own stop, do
			// nothing.
			midlet = null;
		}
	}

	/** The MIDlet was destroyed and the emulator went back to its launcher. */
	public static boolean ended() {
		return !alive() && MIDletBridge.getCurrentMIDlet() instanceof Launcher;
	}

	public static boolean alive() {
		return MIDletBridge.getMIDletContext(midlet) != null;
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	public static void press(int key) {
		display().keyPressed(key);
	}

	/** A key let go after the MIDlet ended goes nowhere. */
	public static void release(int key) {
		try {
			display().keyReleased(key);
		} catch (NullPointerException ended) {
			return;
		}
	}

	/** One key stroke: down, then up on the next frames. */
	public static void tap(int key) {
		press(key);
		// The 60 ms down and 100 ms after release give the game separate frames for the press, the
		// release and the next key.
		sleep(60);
		release(key);
		sleep(100);
	}

	public static void taps(int... keys) {
		for (int i = 0; i < keys.length; i++) {
			tap(keys[i]);
		}
	}

	public static void hold(int key, long ms) {
		press(key);
		sleep(ms);
		release(key);
		sleep(60);
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public interface Check {
		boolean holds() throws Exception;
	}

	public static void waitFor(String what, Check check) {
		// The default wait is 15 s.
		waitFor(what, 15000, check);
	}

	public static void waitFor(String what, long timeout, Check check) {
		long end = System.currentTimeMillis() + timeout;
		while (true) {
			try {
				// An exception from the check counts as "not yet", for example a field still null
				// while loading. The check always runs at least once before the timeout test, then
				// every 20 ms.
				if (check.holds()) {
					return;
				}
			} catch (Exception e) {
				// not there yet
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(20);
		}
	}

	/** A static field of one of the game's classes, as the running MIDlet sees it. */
	public static Object get(String cls, String field) {
		try {
			return field(Class.forName(cls, true, loader), field).get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void set(String cls, String field, Object value) {
		try {
			field(Class.forName(cls, true, loader), field).set(null, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static int getInt(String cls, String field) {
		return ((Number) get(cls, field)).intValue();
	}

	/** A field of a game object (GameView or an Actor). */
	public static Object of(Object target, String field) {
		try {
			return field(target.getClass(), field).get(target);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static int intOf(Object target, String field) {
		return ((Number) of(target, field)).intValue();
	}

	private static Field field(Class c, String name) throws NoSuchFieldException {
		Field f = c.getDeclaredField(name);
		// setAccessible lets the test read and write the game's private fields.
		f.setAccessible(true);
		return f;
	}

	public static Object call(Object target, String method) {
		try {
			// getMethod finds only public methods, including inherited ones.
			Method m = target.getClass().getMethod(method);
			return m.invoke(target);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static Object callStatic(String cls, String method) {
		try {
			return Class.forName(cls, true, loader).getMethod(method).invoke(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The colour (0xRRGGBB) of one pixel of the phone's screen as last painted. */
	public static int pixel(int x, int y) {
		int[] argb = new int[1];
		DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(argb, 0, 1, x, y, 1, 1);
		// The mask drops alpha, so opaque black 0xff000000 reads as 0.
		return argb[0] & 0xffffff;
	}

	public static Object view() {
		return get("GameView", "instance");
	}

	/** screenState: 1 title, 2 menus, 3 game, 4 high score or ending, 6 credits. */
	public static int screen() {
		return intOf(view(), "screenState");
	}

	public static Object player() {
		return get("GameView", "leadActor");
	}

	/** A clean first run to the main menu: both splashes, then sound on. */
	public static void toMenu() {
		// FIRE is only taken once the first splash stops waiting on its own.
		waitFor("the first splash", () -> intOf(view(), "subState") == 0 && !((Boolean) of(view(), "waitingForInput")));
		tap(FIRE);
		waitFor("the second splash", () -> intOf(view(), "subState") == 1);
		tap(FIRE);
		waitFor("the sound question", () -> intOf(view(), "subState") == 3);
		// FIRE on the sound question answers yes, turning sound on.
		tap(FIRE);
		waitFor("the main menu", () -> screen() == 2 && get("PenguinReloaded", "listItems") != null);
	}

	/** From the main menu: unlock every room with the key sequence, play a room, close its dialogue. */
	public static void playRoom(int room) {
		// This relies on the main-menu cursor being on Play, so the FIRE after the unlock opens
		// the room list.
		taps(STAR, POUND, STAR, STAR, POUND, POUND, STAR, STAR, STAR, POUND, POUND, POUND);
		tap(FIRE);
		waitFor("the room list", () -> getInt("GameView", "menuMode") == 6);
		// The loop only taps down, so it relies on the room list's cursor starting at or above
		// `room`.
		while (getInt("PenguinReloaded", "listCursor") < room) {
			tap(DOWN);
		}
		tap(FIRE);
		waitFor("the room to load", () -> screen() == 3 && getInt("GameView", "mode") == 0);
		closeDialogue();
	}

	public static void closeDialogue() {
		// Gives the dialogue 400 ms to appear, then 350 ms after each FIRE before checking again.
		sleep(400);
		while ((Boolean) get("GameView", "messageShowing")) {
			tap(FIRE);
			sleep(350);
		}
	}

	/** The player's tile column and row (row 0 is the bottom). */
	public static int[] cell(Object actor) {
		int[] pos = (int[]) of(actor, "pos");
		// 350000 is LeoTest.TILE.
		return new int[] { pos[0] / 350000, pos[1] / 350000 };
	}
}
