/*
 * Covers Leo's walking, falling and looking, Flex's crack, and the grapple in rooms 0 to 2. It
 * also supplies the position, loss and crack helpers that FactoryTest and RoomTest reuse.
 * Positions come from the player actor's pos array in units of 350000 per tile, and Leo counts as
 * lost whenever his activatedAt field holds anything but -1. Each test follows the same pattern:
 * Phone.playRoom, key presses, then Phone.waitFor on a field, with roomRestarts checking that a
 * loss puts Leo back at his starting x.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Leo walking, falling and looking; Flex cracking at penguins; the grapple; how Leo is lost. */
public class LeoTest extends MenuCase {
	/**
	 * Dividing a coordinate by TILE gives its tile, so x = 1900000 is column 5.
	 */
	static final int TILE = 350000;

	static int x() {
		// Leo's pos array is looked up again on each call, so callers can poll it inside waitFor.
		return ((int[]) Phone.of(Phone.player(), "pos"))[0];
	}

	static int y() {
		return ((int[]) Phone.of(Phone.player(), "pos"))[1];
	}

	static boolean lost() {
		// Going through Number reads the field whatever boxed numeric type it is.
		return ((Number) Phone.of(Phone.player(), "activatedAt")).longValue() != -1;
	}

	/** Fire once Leo can take it (his last crack's animation over): Flex goes out. */
	static void crack() {
		Object flex = Phone.get("Actor", "whipActor");
		// Waits for Flex to be back in the pool and for the player's animating flag; a FIRE sent
		// before both hold is what this guard avoids.
		Phone.waitFor("Leo ready", () -> (Boolean) Phone.of(flex, "pooled") && (Boolean) Phone.of(Phone.player(), "animating"));
		Phone.tap(Phone.FIRE);
		// Returns only once Flex has left the pool, so callers know the crack started; an ignored
		// tap times out after 15000 ms.
		Phone.waitFor("Flex out", () -> !(Boolean) Phone.of(flex, "pooled"));
	}

	/** Leo lost: the room starts again after a moment, Leo back where he began. */
	static void roomRestarts(int startX) {
		Phone.waitFor("Leo lost", () -> lost());
		// All three must hold at once, and x must equal startX exactly, so a half-finished reset
		// does not pass.
		Phone.waitFor("the room to start again", () -> !lost() && x() == startX && Phone.getInt("GameView", "mode") == 0);
		// closeDialogue taps FIRE only while a message shows, so this does nothing when the
		// restart brings no dialogue.
		Phone.closeDialogue();
	}

	/** Taps the cursor along one axis until it rests in the tile: a slow frame carries a held key past it. */
	static void steer(Object cursor, int axis, int tile, int back, int on) {
		// Stops after 30 taps, so a cursor that never settles lets the later pathClear wait fail
		// instead of looping. Example: from column 3 to target 6 it taps on three times.
		for (int i = 0; i < 30 && ((int[]) Phone.of(cursor, "pos"))[axis] / TILE != tile; i++) {
			Phone.tap(((int[]) Phone.of(cursor, "pos"))[axis] / TILE < tile ? on : back);
		}
	}

	@Test
	public void walksFallsAndLooks() {
		Phone.playRoom(1);
		Phone.waitFor("Leo to fall to the floor", () -> y() == TILE + 150000);
		int start = x();
		Phone.hold(Phone.RIGHT, 300);
		assertTrue(x() > start);
		Phone.hold(Phone.LEFT, 500);
		assertTrue(x() < start);
		Phone.press(Phone.UP);
		Phone.waitFor("the camera to look up", () -> Phone.getInt("GameView", "lookOffset") > 0);
		Phone.release(Phone.UP);
		Phone.press(Phone.DOWN);
		Phone.waitFor("the camera to look down", () -> Phone.getInt("GameView", "lookOffset") < 0);
		Phone.release(Phone.DOWN);
		Phone.waitFor("the camera back on Leo", () -> Phone.getInt("GameView", "lookOffset") == 0);
	}

	@Test
	public void flexSlapsAPenguinAndTouchingOneLosesLeo() {
		Phone.playRoom(1);
		Phone.waitFor("Leo on the floor", () -> y() == TILE + 150000);
		int start = x();
		Object penguin = ((java.util.Vector) Phone.get("GameView", "actors")).get(0);
		// Phase 7 and phase 6 identify, by index, the standing penguin and the walker that the
		// test tells apart.
		assertEquals(7, Phone.intOf(penguin, "phase"));
		Object walker = ((java.util.Vector) Phone.get("GameView", "actors")).get(1);
		assertEquals(6, Phone.intOf(walker, "phase"));
		// The walker's x velocity must be 2000 in either direction before Flex is fired.
		Phone.waitFor("the walker at its path's full speed", () -> Math.abs(((int[]) Phone.of(walker, "velocity"))[0]) == 2000);
		crack();
		Object flex = Phone.get("Actor", "whipActor");
		// Flex must reach past start + 700000, two tiles beyond Leo.
		Phone.waitFor("Flex out", () -> ((int[]) Phone.of(flex, "pos"))[0] > start + 2 * TILE);
		Phone.waitFor("Flex back", () -> (Boolean) Phone.of(flex, "pooled"));
		// The first crack leaves the penguin at health 1; only the second counts a slap in
		// bonusCount.
		assertEquals(1, Phone.intOf(penguin, "health"));
		crack();
		Phone.waitFor("the penguin slapped", () -> Phone.getInt("GameView", "bonusCount") == 1);
		Phone.waitFor("Flex back", () -> (Boolean) Phone.of(flex, "pooled"));
		Phone.press(Phone.RIGHT);
		Phone.waitFor("Leo to meet the walking penguin", () -> lost());
		Phone.release(Phone.RIGHT);
		roomRestarts(start);
		// The restart also clears the bonus earned before the loss.
		assertEquals(0, Phone.getInt("GameView", "bonusCount"));
	}

	@Test
	public void thePipeAndTheAlertLoseLeo() {
		Phone.playRoom(0);
		int start = x();
		Phone.press(Phone.RIGHT);
		Phone.waitFor("Leo in the pipe", () -> lost());
		Phone.release(Phone.RIGHT);
		// Walking right, Leo is lost in column 5, where the pipe is.
		assertEquals(5, x() / TILE);
		roomRestarts(start);
		crack();
		Phone.waitFor("the alert", () -> (Boolean) Phone.get("GameView", "countdownActive"));
		// 12000 ms bounds how long the alert may run before Leo is lost.
		Phone.waitFor("the alert to run out", 12000, () -> lost());
		roomRestarts(start);
	}

	@Test
	public void grappleFliesLeoToAClearTarget() {
		Phone.playRoom(2);
		int start = x();
		Phone.waitFor("Leo ready", () -> (Boolean) Phone.of(Phone.player(), "animating"));
		Phone.tap(Phone.FIRE);
		Object cursor = Phone.get("Actor", "cursorActor");
		Phone.waitFor("the cursor", () -> !(Boolean) Phone.of(cursor, "pooled"));
		// Fired with the cursor where it first appears, over no grapple tile, so Leo stays put and
		// Flex cracks instead.
		Phone.tap(Phone.FIRE);
		Phone.waitFor("the cursor gone", () -> (Boolean) Phone.of(cursor, "pooled"));
		assertEquals("no grapple tile under the cursor: Leo stays", start, x());
		Phone.waitFor("Flex cracked instead", () -> !(Boolean) Phone.of(Phone.get("Actor", "whipActor"), "pooled"));
		Phone.waitFor("Leo ready", () -> (Boolean) Phone.of(Phone.get("Actor", "whipActor"), "pooled") && (Boolean) Phone.of(Phone.player(), "animating"));
		Phone.tap(Phone.FIRE);
		Phone.waitFor("the cursor", () -> !(Boolean) Phone.of(cursor, "pooled"));
		// Column 6 first, then row 4; as in Phone.cell, row 0 is the bottom, so UP raises the row.
		steer(cursor, 0, 6, Phone.LEFT, Phone.RIGHT);
		steer(cursor, 1, 4, Phone.DOWN, Phone.UP);
		Phone.waitFor("a clear path to the grapple tile", () -> (Boolean) Phone.of(cursor, "pathClear"));
		Phone.tap(Phone.FIRE);
		Phone.waitFor("Leo flying", () -> (Boolean) Phone.of(Phone.player(), "flying"));
		Phone.waitFor("Leo landed under it", () -> !(Boolean) Phone.of(Phone.player(), "flying") && y() == TILE + 150000);
		// Leo lands in column 6, the column the cursor was steered to.
		assertEquals(6, x() / TILE);
		assertFalse(lost());
	}
}
