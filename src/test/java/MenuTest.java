/*
 * Walks the main menu's items by list index through MenuCase.choose: 0 opens the room list, 1 high
 * scores, 4 credits and 5 quit. A run of STAR and POUND taps unlocks every room. Tests read list,
 * popup and scroll state from PenguinReloaded and GameView statics, and the high-score test writes
 * a table before opening it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu: Play, HighScores, Credits, Quit, and the key sequence that unlocks every room. */
public class MenuTest extends MenuCase {
	@Test
	public void playListsRoomsAndOnlyReachedOnesStart() {
		choose(0);
		Phone.waitFor("the room list", () -> menuMode() == 6);
		boolean[] disabled = (boolean[]) Phone.get("PenguinReloaded", "listDisabled");
		// Thirteen rooms, indices 0 to 12; on a wiped phone only room 0 is enabled.
		assertEquals(13, disabled.length);
		assertFalse(disabled[0]);
		assertTrue(disabled[1]);
		assertEquals("Penguinfall", ((String[]) Phone.get("PenguinReloaded", "listItems"))[1]);
		choose(1);
		// A fixed wait, since the expected result is no change: screen 2, the menus, rather than
		// 3, the game.
		Phone.sleep(300);
		assertEquals("a room not reached yet is not played", 2, Phone.screen());
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.waitFor("the main menu", () -> menuMode() == 0);
		choose(0);
		Phone.waitFor("the room list", () -> menuMode() == 6);
		// The cursor is still on room 0 after coming back, so FIRE plays it.
		Phone.tap(Phone.FIRE);
		Phone.waitFor("the first room", () -> Phone.screen() == 3 && Phone.getInt("GameView", "levelIndex") == 0);
	}

	@Test
	public void keySequenceUnlocksEveryRoom() {
		Phone.taps(Phone.STAR, Phone.POUND, Phone.STAR, Phone.POUND);
		// Four keys are not the sequence; the twelve taps that follow set maxUnlockedLevel to 12,
		// the last room's index.
		assertEquals("a wrong sequence unlocks nothing", 0, Phone.getInt("GameView", "maxUnlockedLevel"));
		Phone.taps(Phone.STAR, Phone.POUND, Phone.STAR, Phone.STAR, Phone.POUND, Phone.POUND, Phone.STAR, Phone.STAR, Phone.STAR, Phone.POUND, Phone.POUND, Phone.POUND);
		assertEquals(12, Phone.getInt("GameView", "maxUnlockedLevel"));
		choose(0);
		Phone.waitFor("the room list", () -> menuMode() == 6);
		// A new boolean[13] is all false, so every room must be enabled.
		assertArrayEquals(new boolean[13], (boolean[]) Phone.get("PenguinReloaded", "listDisabled"));
	}

	@Test
	public void highScoresShowTheThreeBest() {
		Phone.set("PenguinReloaded", "highScoreTable", new int[] { 900, 500, 20 });
		choose(1);
		Phone.waitFor("the scores", () -> subMenuState() == 2 && popup() != null);
		// Runs of spaces are collapsed so column padding does not matter: "1/-   900" becomes "1/-
		// 900".
		String text = String.join("|", popup()).replaceAll(" +", " ");
		assertTrue(text, text.contains("1/- 900|2/- 500|3/- 20"));
		Phone.tap(Phone.FIRE);
		Phone.waitFor("the main menu", () -> subMenuState() == 0 && Phone.screen() == 2);
	}

	@Test
	public void creditsScrollAndReturn() {
		choose(4);
		Phone.waitFor("the credits", () -> Phone.screen() == 6 && popup()[0].equals("The Penguin Menace Reloaded"));
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.DOWN);
		// Scrolling down makes menuScroll negative; two UP taps must bring it back to exactly 0.
		assertTrue(Phone.getInt("PenguinReloaded", "menuScroll") < 0);
		Phone.tap(Phone.UP);
		Phone.tap(Phone.UP);
		assertEquals(0, Phone.getInt("PenguinReloaded", "menuScroll"));
		Phone.tap(Phone.FIRE);
		Phone.waitFor("the main menu", () -> Phone.screen() == 2 && menuMode() == 0);
	}

	@Test
	public void quitAsksThenNoReturnsAndYesEnds() {
		choose(5);
		Phone.waitFor("the question", () -> subMenuState() == 1);
		assertEquals("Do you want to quit?", popup()[0]);
		// RIGHT_SOFT answers No and leaves the MIDlet running; FIRE answers Yes.
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.waitFor("the main menu", () -> subMenuState() == 0);
		assertTrue(Phone.alive());
		// The list cursor is still on Quit, so FIRE asks the question again.
		Phone.tap(Phone.FIRE);
		Phone.waitFor("the question", () -> subMenuState() == 1);
		Phone.tap(Phone.FIRE);
		Phone.waitFor("the MIDlet to end", () -> Phone.ended());
	}
}
