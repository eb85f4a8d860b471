/*
 * Covers the first-run path that MenuCase.toMenu takes for granted. The phone's locale picks the
 * language, and an unknown locale or an out-of-range saved index brings up the language list. The
 * sound question then decides soundEnabled. tearDown stops the MIDlet and sets the default locale
 * back to English for the cases that follow.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;

/**
 * Not a MenuCase, because these tests set the locale, or write a save, before the MIDlet starts.
 */
public class StartTest {
	@After
	public void tearDown() {
		Phone.stop();
		Locale.setDefault(Locale.ENGLISH);
	}

	private static int subState() {
		return Phone.intOf(Phone.view(), "subState");
	}

	private static String firstMenuItem() {
		return ((String[]) Phone.get("PenguinReloaded", "listItems"))[0];
	}

	/** Past both splashes to the list of languages. */
	private static void toLanguageList() {
		Phone.waitFor("the first splash", () -> subState() == 0 && Phone.screen() == 1);
		Phone.taps(Phone.FIRE, Phone.FIRE);
		// The language list is recognised by "Deutsch" at index 2.
		Phone.waitFor("the language list", () -> ((String[]) Phone.get("PenguinReloaded", "listItems"))[2].equals("Deutsch"));
	}

	@Test
	public void phoneLanguageSkipsTheListThenSoundThenMenu() {
		Locale.setDefault(Locale.FRENCH);
		Phone.wipe();
		Phone.start();
		Phone.waitFor("the first splash", () -> subState() == 0 && Phone.screen() == 1);
		Phone.tap(Phone.FIRE);
		Phone.waitFor("the second splash", () -> subState() == 1);
		Phone.tap(Phone.FIRE);
		Phone.waitFor("the sound question", () -> subState() == 3);
		assertEquals("Son", ((String[]) Phone.get("PenguinReloaded", "menuItems"))[0]);
		// RIGHT_SOFT declines sound, so soundEnabled ends false; FIRE below accepts it.
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.waitFor("the main menu", () -> Phone.screen() == 2 && Phone.get("PenguinReloaded", "listItems") != null);
		assertFalse((Boolean) Phone.get("PenguinReloaded", "soundEnabled"));
		assertEquals("Jouer", firstMenuItem());
	}

	@Test
	public void unknownLanguageAsksForOne() {
		Locale.setDefault(Locale.JAPANESE);
		Phone.wipe();
		Phone.start();
		toLanguageList();
		// Two DOWN taps from index 0 reach index 2, Deutsch, so the menu reads "Spielen".
		Phone.taps(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitFor("the sound question", () -> subState() == 3);
		Phone.tap(Phone.FIRE);
		Phone.waitFor("the main menu", () -> Phone.screen() == 2 && Phone.get("PenguinReloaded", "listItems") != null);
		assertTrue((Boolean) Phone.get("PenguinReloaded", "soundEnabled"));
		assertEquals("Spielen", firstMenuItem());
	}

	@Test
	public void savedLanguageOutOfRangeAsksAgain() {
		Phone.wipe();
		Phone.start();
		Phone.toMenu();
		// Index 7 is past the languages offered; saved and restarted without a wipe, the game asks
		// for a language again.
		Phone.set("PenguinReloaded", "languageIndex", (byte) 7);
		Phone.callStatic("PenguinReloaded", "saveGame");
		Phone.stop();
		Phone.start();
		toLanguageList();
	}
}
