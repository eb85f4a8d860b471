/*
 * Follows a room from the room list through its loading lines, camera zoom and opening dialogue to
 * the results, and checks the soft keys during play. destroyRoom needs Flex's first crack from
 * Leo's starting place to reach the crate, and the exit to lie to Leo's left; rooms 0 and 12 are
 * played this way. The results test restarts the MIDlet to see the unlocked room saved. The leave
 * test checks that quitting after scoring shows a new high score, while a fresh room 0 goes
 * straight to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A room from its loading screen to its results; the soft keys during play. */
public class RoomTest extends MenuCase {
	/**
	 * Compared with Phone.pixel, which drops alpha and returns 0xRRGGBB.
	 */
	static final int METER = 0xe1ddb7; // image 11, behind the scrap meter

	static boolean dialogue() {
		return (Boolean) Phone.get("GameView", "messageShowing");
	}

	static String dialogueText() {
		// Lines are joined with spaces so a sentence split across items matches as one string.
		return String.join(" ", (String[]) Phone.get("PenguinReloaded", "menuItems"));
	}

	/** Flex into the crate, then Leo through the exit once the alert is on. */
	static void destroyRoom() {
		LeoTest.crack();
		// LEFT is pressed only once the alert is on, since the crate in the pipe is what opens the
		// exit.
		Phone.waitFor("the alert", () -> (Boolean) Phone.get("GameView", "countdownActive"));
		Phone.press(Phone.LEFT);
		Phone.waitFor("the results", () -> Phone.getInt("GameView", "mode") == 4);
		Phone.release(Phone.LEFT);
	}

	@Test
	public void roomOpensWithNameZoomDialogueAndMeter() {
		choose(0);
		Phone.waitFor("the room list", () -> menuMode() == 6);
		Phone.tap(Phone.FIRE);
		Phone.waitFor("the dialogue", () -> Phone.screen() == 3 && Phone.getInt("GameView", "mode") == 0 && dialogue());
		assertEquals("Through the Wall", ((String[]) Phone.get("GameView", "loadingLines"))[0]);
		// The zoom settles when cameraScale[0] is 350000 / 25 = 14000.
		Phone.waitFor("the zoom to settle", () -> ((int[]) Phone.get("GameView", "cameraScale"))[0] == 350000 / 25);
		assertTrue(dialogueText().startsWith("Ahaa, so this is where"));
		// A short pause before each FIRE, as closeDialogue also waits between its taps.
		Phone.sleep(300);
		Phone.tap(Phone.FIRE);
		Phone.waitFor("Flex's line", () -> dialogueText().startsWith("Yes, start by looking around"));
		Phone.sleep(300);
		Phone.tap(Phone.FIRE);
		Phone.waitFor("play", () -> !dialogue());
		// levelVars[2] is 5 here, and the results below count 5 items.
		assertEquals(5, ((short[]) Phone.get("GameView", "levelVars"))[2]);
		Phone.waitFor("the meter, top right", () -> Phone.pixel(170, 4) == METER);
	}

	@Test
	public void resultsUnlockTheNextRoomAndTheLastCompletesTheGame() {
		choose(0);
		Phone.waitFor("the room list", () -> menuMode() == 6);
		Phone.tap(Phone.FIRE);
		Phone.waitFor("the first room", () -> Phone.screen() == 3 && Phone.getInt("GameView", "mode") == 0);
		Phone.closeDialogue();
		destroyRoom();
		assertEquals(5, Phone.getInt("GameView", "resultItems"));
		assertTrue(Phone.getInt("GameView", "resultTime") > 0);
		// Score is items * 100 plus resultTime: 5 items and a resultTime of 40 give 540.
		assertEquals(5 * 100 + Phone.getInt("GameView", "resultTime"), Phone.getInt("GameView", "score"));
		Phone.tap(Phone.FIRE);
		Phone.waitFor("the next room", () -> Phone.getInt("GameView", "levelIndex") == 1 && Phone.getInt("GameView", "mode") == 0);
		// A restart without a wipe; reading maxUnlockedLevel before toMenu shows that finishing
		// room 0 was saved.
		Phone.stop();
		Phone.start();
		assertEquals("room 2 unlocked and saved", 1, Phone.getInt("GameView", "maxUnlockedLevel"));
		Phone.toMenu();
		// Room 12 is the last, so destroying it sets gameCompleted.
		Phone.playRoom(12);
		destroyRoom();
		assertTrue((Boolean) Phone.get("GameView", "gameCompleted"));
		int score = Phone.getInt("GameView", "score");
		Phone.tap(Phone.FIRE);
		Phone.waitFor("the main menu", () -> Phone.screen() == 2);
		// The completed game's score ends up first in the table.
		assertEquals(score, ((int[]) Phone.get("PenguinReloaded", "highScoreTable"))[0]);
	}

	@Test
	public void leftSoftKeyLooksAroundTheRoom() {
		Phone.playRoom(0);
		Phone.tap(Phone.LEFT_SOFT);
		Phone.waitFor("look-around", () -> (Boolean) Phone.get("GameView", "lookingAround"));
		// Holding RIGHT moves savedTargetX, not Leo, who stays in column 2.
		int x = Phone.getInt("GameView", "savedTargetX");
		Phone.hold(Phone.RIGHT, 300);
		assertTrue(Phone.getInt("GameView", "savedTargetX") > x);
		assertEquals("Leo waits", 2, LeoTest.x() / LeoTest.TILE);
		Phone.tap(Phone.FIRE);
		Phone.waitFor("play", () -> !(Boolean) Phone.get("GameView", "lookingAround"));
	}

	@Test
	public void rightSoftKeyAsksToLeaveAndSubmitsTheScore() {
		Phone.playRoom(0);
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.waitFor("the question", () -> subMenuState() == 1);
		assertEquals("Do you want to go back to the main menu?", String.join(" ", popup()));
		// RIGHT_SOFT answers No and play resumes.
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.waitFor("play", () -> subMenuState() == 0);
		destroyRoom();
		Phone.tap(Phone.FIRE);
		Phone.waitFor("the next room", () -> Phone.getInt("GameView", "levelIndex") == 1 && Phone.getInt("GameView", "mode") == 0);
		Phone.closeDialogue();
		int score = Phone.getInt("GameView", "score");
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.waitFor("the question", () -> subMenuState() == 1);
		Phone.tap(Phone.FIRE);
		// Screen 4 is the high-score screen, shown because the score from room 0 was submitted.
		Phone.waitFor("the new high score", () -> Phone.screen() == 4 && popup() != null);
		assertTrue(String.join(" ", popup()).contains("New Highscore!"));
		assertTrue(String.join(" ", popup()).contains(score + " pts"));
		Phone.tap(Phone.FIRE);
		Phone.waitFor("the main menu", () -> Phone.screen() == 2);
		Phone.playRoom(0);
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.waitFor("the question", () -> subMenuState() == 1);
		Phone.tap(Phone.FIRE);
		Phone.waitFor("no score: straight to the menu", () -> Phone.screen() == 2);
	}
}
