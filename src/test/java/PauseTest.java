/*
 * Pauses the MIDlet through MicroEmulator's MIDletBridge as the phone would, and checks that
 * music, game time and movement freeze until FIRE. A second test makes the game loop fail and
 * checks the error screen. Both screens are recognised by black pixels on the painted display.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The phone pausing the MIDlet, and the error screen. */
public class PauseTest extends MenuCase {
	static boolean paused() {
		return (Boolean) Phone.of(Phone.view(), "paused");
	}

	static void phonePauses() {
		MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
		// A black pixel at (2, 2) shows the pause screen has been painted, not just flagged.
		Phone.waitFor("the pause screen", () -> paused() && Phone.pixel(2, 2) == 0);
	}

	@Test
	public void pauseStopsPlayAndMusicUntilFire() throws Exception {
		Phone.waitFor("the menu music", () -> Phone.getInt("GameView", "musicTrack") == 37 && Phone.get("GameView", "musicPlayer") != null);
		phonePauses();
		assertTrue(Phone.get("GameView", "musicPlayer") == null);
		Phone.tap(Phone.LEFT_SOFT);
		Phone.waitFor("the menu again with its music", () -> !paused() && Phone.get("GameView", "musicPlayer") != null);
		Phone.playRoom(0);
		phonePauses();
		long time = ((Number) Phone.get("GameView", "gameTime")).longValue();
		int x = LeoTest.x();
		Phone.hold(Phone.LEFT, 400);
		// Neither gameTime nor Leo's x may move while LEFT is held for 400 ms.
		assertEquals(time, ((Number) Phone.get("GameView", "gameTime")).longValue());
		assertEquals(x, LeoTest.x());
		MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
		Phone.sleep(200);
		// startApp alone does not resume play; only the player's FIRE does.
		assertTrue("the phone resuming the MIDlet still waits for the player", paused());
		Phone.tap(Phone.FIRE);
		Phone.waitFor("play again", () -> !paused() && ((Number) Phone.get("GameView", "gameTime")).longValue() > time);
		Phone.hold(Phone.LEFT, 400);
		assertTrue(LeoTest.x() < x);
	}

	@Test
	public void anErrorInTheLoopIsShownAndFireEnds() {
		// With no spawn lists, starting a room throws a NullPointerException that ends up in
		// errorMessage.
		Phone.set("GameView", "levelSpawnLists", null);
		choose(0);
		Phone.waitFor("the room list", () -> menuMode() == 6);
		Phone.tap(Phone.FIRE);
		Phone.waitFor("the error screen", () -> String.valueOf(Phone.get("GameView", "errorMessage")).startsWith("java.lang.NullPointerException") && Phone.pixel(170, 200) == 0);
		Phone.tap(Phone.FIRE);
		Phone.waitFor("the MIDlet to end", () -> Phone.ended());
	}
}
