/*
 * Checks the Options submenu and Help through MenuCase.choose. option() enters an Options item,
 * and pick() chooses a value and then waits for the Options list to return. Settings are read back
 * from PenguinReloaded and GameView statics right after each pick. The restart test calls
 * saveGame, then stops and restarts the MIDlet without wiping, so the record store carries
 * language, vibrator, sound level, unlocked rooms and top score across. The reset test unlocks
 * rooms and fills scores first so that clearing them shows.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Options (sound, vibrator, language, reset), Help, and what survives a restart of the MIDlet. */
public class OptionsTest extends MenuCase {
	/** From the main menu into Options, then into one of its items (0 sound, 1 vibrator, 2 language, 4 reset). */
	static void option(int item) {
		// Options is main-menu item 2, and menuMode 1 is its list.
		choose(2);
		Phone.waitFor("the options", () -> menuMode() == 1);
		choose(item);
	}

	static void pick(int item) {
		// Only for value lists that drop back to Options, menuMode 1; the next choose then starts
		// from that list.
		choose(item);
		Phone.waitFor("the options again", () -> menuMode() == 1);
	}

	@Test
	public void soundLevelsAreSavedAndStartOrStopTheMusic() {
		option(0);
		Phone.waitFor("the sound levels", () -> menuMode() == 2);
		// Phone.toMenu answered the sound question with FIRE, which leaves Low, index 1, marked.
		assertEquals("the first run's level, Low, is marked", 1, Phone.getInt("PenguinReloaded", "listCursor"));
		pick(2);
		// Picking list index 2 stores soundVolume 1, and track 37 starts playing.
		assertEquals(1, ((Number) Phone.get("PenguinReloaded", "soundVolume")).intValue());
		Phone.waitFor("the music", () -> Phone.getInt("GameView", "musicTrack") == 37);
		choose(0);
		Phone.waitFor("the sound levels", () -> menuMode() == 2);
		pick(0);
		assertFalse((Boolean) Phone.get("PenguinReloaded", "soundEnabled"));
		// Index 0 turns sound off, which stops the track and releases the player.
		assertEquals(-1, Phone.getInt("GameView", "musicTrack"));
		assertNull(Phone.get("GameView", "musicPlayer"));
	}

	@Test
	public void vibratorOffAndOn() {
		option(1);
		Phone.waitFor("the vibrator choice", () -> menuMode() == 3);
		// Index 1 is on and index 0 is off, as the two picks below show.
		assertEquals("on by default", 1, Phone.getInt("PenguinReloaded", "listCursor"));
		pick(0);
		assertFalse((Boolean) Phone.get("PenguinReloaded", "vibrationEnabled"));
		choose(1);
		Phone.waitFor("the vibrator choice", () -> menuMode() == 3);
		pick(1);
		assertTrue((Boolean) Phone.get("PenguinReloaded", "vibrationEnabled"));
	}

	@Test
	public void languageRelabelsEveryMenu() {
		option(2);
		Phone.waitFor("the languages", () -> menuMode() == 4);
		pick(3);
		// Language 3 relabels Options at once; the main menu's "Gioca" then shows the other lists
		// changed too.
		assertEquals("Audio", ((String[]) Phone.get("PenguinReloaded", "listItems"))[0]);
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.waitFor("the main menu", () -> menuMode() == 0);
		assertEquals("Gioca", ((String[]) Phone.get("PenguinReloaded", "listItems"))[0]);
	}

	@Test
	public void resetAsksThenClearsScoresAndRooms() {
		Phone.taps(Phone.STAR, Phone.POUND, Phone.STAR, Phone.STAR, Phone.POUND, Phone.POUND, Phone.STAR, Phone.STAR, Phone.STAR, Phone.POUND, Phone.POUND, Phone.POUND);
		Phone.set("PenguinReloaded", "highScoreTable", new int[] { 300, 200, 100 });
		option(4);
		Phone.waitFor("the question", () -> subMenuState() == 3);
		// RIGHT_SOFT answers No, so the twelve unlocked rooms stay.
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.waitFor("the options", () -> subMenuState() == 0);
		assertEquals("No keeps them", 12, Phone.getInt("GameView", "maxUnlockedLevel"));
		Phone.tap(Phone.FIRE);
		Phone.waitFor("the question", () -> subMenuState() == 3);
		Phone.tap(Phone.FIRE);
		Phone.waitFor("the options", () -> subMenuState() == 0);
		assertEquals(0, Phone.getInt("GameView", "maxUnlockedLevel"));
		// new int[3] is {0, 0, 0}: every score cleared.
		assertArrayEquals(new int[3], (int[]) Phone.get("PenguinReloaded", "highScoreTable"));
	}

	@Test
	public void settingsScoresAndRoomsSurviveARestart() {
		Phone.taps(Phone.STAR, Phone.POUND, Phone.STAR, Phone.STAR, Phone.POUND, Phone.POUND, Phone.STAR, Phone.STAR, Phone.STAR, Phone.POUND, Phone.POUND, Phone.POUND);
		option(2);
		Phone.waitFor("the languages", () -> menuMode() == 4);
		// Language 4, vibrator off and sound index 2: the values checked after the restart.
		pick(4);
		choose(1);
		Phone.waitFor("the vibrator choice", () -> menuMode() == 3);
		pick(0);
		choose(0);
		Phone.waitFor("the sound levels", () -> menuMode() == 2);
		pick(2);
		Phone.set("PenguinReloaded", "highScoreTable", new int[] { 700, 0, 0 });
		// The table was written straight into the static, so saveGame is called to put it, with
		// the settings, into the record store.
		Phone.callStatic("PenguinReloaded", "saveGame");
		Phone.stop();
		Phone.start();
		// No Phone.wipe between stop and start, so the record store written above is still there.
		Phone.waitFor("the saves to load", () -> Phone.view() != null);
		assertEquals(4, ((Number) Phone.get("PenguinReloaded", "languageIndex")).intValue());
		assertFalse((Boolean) Phone.get("PenguinReloaded", "vibrationEnabled"));
		assertEquals(1, ((Number) Phone.get("PenguinReloaded", "soundVolume")).intValue());
		assertEquals(12, Phone.getInt("GameView", "maxUnlockedLevel"));
		assertEquals(700, ((int[]) Phone.get("PenguinReloaded", "highScoreTable"))[0]);
	}

	@Test
	public void helpShowsControlsAndInstructions() {
		choose(3);
		Phone.waitFor("the help", () -> menuMode() == 5);
		choose(0);
		Phone.waitFor("the controls", () -> subMenuState() == 2 && popup()[0].startsWith("Use directional pad"));
		// The scroll the controls text opens with; a DOWN tap must leave it unchanged.
		int centred = Phone.getInt("PenguinReloaded", "menuScroll");
		Phone.tap(Phone.DOWN);
		assertEquals("a text that fits the screen does not scroll", centred, Phone.getInt("PenguinReloaded", "menuScroll"));
		Phone.tap(Phone.FIRE);
		Phone.waitFor("the help", () -> subMenuState() == 0);
		choose(1);
		// Help item 1 is the instructions, recognised by their first line.
		Phone.waitFor("the instructions", () -> subMenuState() == 2 && popup()[0].equals("Your mission's brief:"));
	}
}
