/*
 * Checks the factory machines in rooms 0 to 3: a spring lifting Leo, conveyors reversed by Flex
 * hitting a switch, a teleporter carrying him to an exit, scraps filling a quota, and a crate
 * pushed into a pipe to open the exit. Each test enters its room with Phone.playRoom from
 * MenuCase's main menu. It then alternates key presses with Phone.waitFor conditions on GameView
 * statics and actor fields, so positions are compared exactly in the same fixed-point units as
 * LeoTest.TILE.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** What the factory's tiles and machines do: springs, conveyors and their switch, teleporters, room exits, scraps, crates. */
public class FactoryTest extends MenuCase {
	/**
	 * Shared with LeoTest so tile arithmetic agrees in both files; one tile is 350000 units, so 3
	 * * TILE is 1050000.
	 */
	static final int TILE = LeoTest.TILE;

	static int collected() {
		// Read fresh on each call; the scrap test relies on it dropping back to 0 once the room
		// restarts.
		return Phone.getInt("GameView", "collectedCount");
	}

	@Test
	public void springThrowsLeoOntoThePlatformAbove() {
		Phone.playRoom(1);
		// Exact equality means Leo has come to rest before LEFT is pressed; the floor value here
		// is 350000 + 150000 = 500000.
		Phone.waitFor("Leo on the floor", () -> LeoTest.y() == TILE + 150000);
		Phone.press(Phone.LEFT);
		// Any y above 1050000 is well over the floor value of 500000, so only the spring's throw
		// can satisfy this.
		Phone.waitFor("the spring to throw Leo", () -> LeoTest.y() > 3 * TILE);
		Phone.release(Phone.LEFT);
		Phone.waitFor("Leo on the one-way platform", () -> LeoTest.y() == 5 * TILE + 150000);
	}

	@Test
	public void conveyorsCarryAndTheSwitchTurnsThem() {
		Phone.playRoom(3);
		Phone.waitFor("the conveyor to carry Leo to the left wall", () -> LeoTest.x() == TILE + 100000);
		LeoTest.crack();
		// The test waits for flags[12] to read 5 after the first hit and 0 after the second, and
		// each change reverses the conveyor.
		Phone.waitFor("Flex to hit the switch", () -> ((short[]) Phone.get("GameView", "flags"))[12] == 5);
		// 4 * TILE - 100000 = 1300000: the reversed conveyor must bring Leo to exactly this x.
		Phone.waitFor("the conveyor to carry Leo to the switch", () -> LeoTest.x() == 4 * TILE - 100000);
		LeoTest.crack();
		Phone.waitFor("Flex to hit the switch again", () -> ((short[]) Phone.get("GameView", "flags"))[12] == 0);
		Phone.waitFor("the conveyor to carry Leo back", () -> LeoTest.x() == TILE + 100000);
	}

	@Test
	public void teleporterAndRoomExit() {
		Phone.playRoom(2);
		Phone.press(Phone.RIGHT);
		// The exit stands on a walled ledge that only the teleporter reaches; Leo is there for half a second.
		Phone.waitFor("the teleporter, then the exit tile, to change room", () -> Phone.getInt("GameView", "levelIndex") == 3);
		Phone.release(Phone.RIGHT);
		Phone.waitFor("the next room", () -> Phone.getInt("GameView", "mode") == 0);
	}

	@Test
	public void scrapsReachThePipeUntilTheQuotaLosesLeo() {
		Phone.playRoom(3);
		// Room 3's levelVars[2] is 3, the same count the quota wait below expects from
		// collected().
		assertEquals(3, ((short[]) Phone.get("GameView", "levelVars"))[2]);
		Phone.waitFor("a scrap in the pipe", () -> collected() == 1);
		assertFalse(LeoTest.lost());
		// 20000 ms instead of waitFor's default 15000, since the second and third scraps take
		// longer to arrive.
		Phone.waitFor("the quota", 20000, () -> collected() == 3);
		Phone.waitFor("Leo lost", () -> LeoTest.lost());
		// Both conditions together tell the restart apart from the moment of loss, when the count
		// still reads 3.
		Phone.waitFor("the room to start again", () -> collected() == 0 && !LeoTest.lost());
	}

	@Test
	public void crateInThePipeOpensTheExitAndStartsTheAlert() {
		Phone.playRoom(0);
		// Index 0 of room 0's actors is taken as the crate; the phase check fails early if the
		// actor order changes.
		Object crate = ((java.util.Vector) Phone.get("GameView", "actors")).get(0);
		assertEquals(3, Phone.intOf(crate, "phase"));
		Phone.press(Phone.LEFT);
		Phone.waitFor("Leo to face left", () -> Phone.intOf(Phone.player(), "facing") == 1);
		Phone.release(Phone.LEFT);
		LeoTest.crack();
		// A fixed sleep rather than a wait, because the expected outcome is that nothing moves.
		Phone.sleep(1500);
		// Integer division, so any x from 4 * TILE to 5 * TILE - 1 counts as column 4.
		assertEquals("Flex cracked the other way: the crate stays", 4, ((int[]) Phone.of(crate, "pos"))[0] / TILE);
		Phone.press(Phone.RIGHT);
		Phone.waitFor("Leo to face right", () -> Phone.intOf(Phone.player(), "facing") == 0);
		Phone.release(Phone.RIGHT);
		LeoTest.crack();
		// countdownStart leaves -1 as soon as the crate is in the pipe, before countdownActive
		// turns true.
		Phone.waitFor("the crate in the pipe", () -> Phone.getInt("GameView", "countdownStart") != -1);
		assertFalse("the alert waits for the trigger's animation", (Boolean) Phone.get("GameView", "countdownActive"));
		Phone.waitFor("the alert", () -> (Boolean) Phone.get("GameView", "countdownActive"));
		Phone.press(Phone.LEFT);
		Phone.waitFor("Leo through the exit", () -> (Boolean) Phone.get("GameView", "levelCompleted"));
		Phone.release(Phone.LEFT);
		Phone.waitFor("the results", () -> Phone.getInt("GameView", "mode") == 4);
	}
}
