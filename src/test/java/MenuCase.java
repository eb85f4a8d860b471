import org.junit.After;
import org.junit.Before;

/** Each case starts on a clean phone at the main menu; helpers walk its lists. */
public abstract class MenuCase {
	@Before
	public void setUp() {
		// Wiping before start means no record store from an earlier case carries over settings,
		// scores or unlocked rooms.
		Phone.wipe();
		Phone.start();
		Phone.toMenu();
	}

	@After
	public void tearDown() {
		Phone.stop();
	}

	static int menuMode() {
		return Phone.getInt("GameView", "menuMode");
	}

	static int subMenuState() {
		return ((Number) Phone.of(Phone.view(), "subMenuState")).intValue();
	}

	static String[] popup() {
		return (String[]) Phone.get("PenguinReloaded", "menuItems");
	}

	/** Up or down to the item of the list, then fire. */
	static void choose(int item) {
		int cursor;
		// There is no tap limit: an item the list cursor never reaches keeps this loop running.
		while ((cursor = Phone.getInt("PenguinReloaded", "listCursor")) != item) {
			Phone.tap(cursor < item ? Phone.DOWN : Phone.UP);
		}
		Phone.tap(Phone.FIRE);
	}
}
