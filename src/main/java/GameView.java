/*
 * Runs the whole game on one canvas: a worker thread ticks about fifty times a second, converts
 * elapsed milliseconds to ticks of 1/1024 second, advances the active screen (title, menu, game,
 * ending, credits), swaps in the keys latched by the event thread and repaints synchronously. Each
 * screen has an enter, update, draw and leave step, and a non-zero update result moves to another
 * screen with one transition frame. Inside the game screen a second switch runs modes: 2 loads a
 * room, 0 plays it and 4 shows results. Playing reads run-length tile grids and parameter rows
 * from loaded tables, updates pooled actors against the tile map, eases a world-unit camera and
 * runs byte-coded scripts that change flags and variables and queue popups. A small stack of
 * soft-key states decides which arrow hints paint draws at the bottom.
 */
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameView extends GameCanvas implements Runnable,
		PlayerListener {
	/**
	 * When true, playerUpdate restarts the player at end of media instead of stopping and
	 * deallocating it.
	 */
	public static boolean loopMusic;
	/**
	 * Loop setting passed back to playMusic when handleSuspend restarts the track that was playing
	 * before a pause.
	 */
	public static boolean resumeLoops;
	/**
	 * Track number of the music now playing, or -1 for none; pause saves and restores it around
	 * stopMusic so handleSuspend knows what to restart.
	 */
	public static int musicTrack = -1;
	public static Player musicPlayer;
	/**
	 * Column positions inside each frame row of the animation table: sprite or animation id,
	 * duration in ticks, then optional x and y offsets; rows shorter than three or four columns
	 * default those offsets to zero.
	 */
	public static int idIndex = 0;
	public static int durationIndex = 1;
	public static int xIndex = 2;
	public static int yIndex = 3;
	/**
	 * Side result of getAnimationLength: the summed duration of frames whose id is not -1, reset
	 * to zero on every call, so it describes the most recent call only; drawLabel uses it to pace
	 * text scrolling.
	 */
	public static long totalDuration;
	public static PenguinReloaded owner;
	public static GameView instance;
	public Thread gameThread;
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Offset of the game view inside the screen; layout is always given the screen size, so both
	 * offsets come out zero and the centre values equal the half sizes.
	 */
	public static int offsetX;
	public static int offsetY;
	public static int viewWidth;
	public static int viewHeight;
	public static int centerX;
	public static int centerY;
	public static int halfWidth;
	public static int halfHeight;
	public boolean paused;
	public static long lastFrameTime;
	/**
	 * Time since the previous frame in 1/1024-second ticks, clamped to 1..127 by run; every timer,
	 * animation and counter in the game advances by this amount.
	 */
	public static int frameTicks;
	public static int stateTimer;
	public static boolean errorShown;
	public static String errorMessage;
	public static boolean sizeLocked;
	/**
	 * Current screen: 1 title sequence, 2 menus, 3 game, 4 ending or high score, 6 credits; other
	 * values draw and update nothing.
	 */
	public byte screenState = 1;
	/**
	 * Non-zero while a screen or mode is being switched; paint skips drawScreen then, and
	 * updateFrame treats it as a request to run enterScreen on the next frame.
	 */
	public byte transitionPhase;
	/**
	 * Starts true so the very first updateFrame enters screen 1 instead of updating a screen that
	 * was never set up; paint shows the wait message meanwhile.
	 */
	public boolean waitingForInput = true;
	public static boolean loadingActive;
	/**
	 * Loading progress counter; loadTotal is one less than the step count given to startLoading,
	 * and loadProgress never passes it.
	 */
	public static int loadProgress;
	public static int loadTotal;
	public static int progressX;
	public static int progressY;
	public static int progressWidth;
	public static long stateTimeout;
	public static boolean showLeftArrow;
	public static boolean showRightArrow;
	public static boolean showUpArrow;
	/**
	 * Key bit masks from keyToFlags: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 and 64 the two
	 * soft keys, 128 and 256 star and pound, 512 and up the digits. heldKeys tracks keys still
	 * down, pendingKeys gathers presses between frames and pressedKeys is the snapshot a frame
	 * reacts to.
	 */
	public static int heldKeys;
	public static int pressedKeys;
	public static int pendingKeys;
	public int subState;
	public byte subMenuState;
	/**
	 * Saved soft-key states under desiredState; at most ten are kept, and zero is never pushed.
	 */
	public static byte[] stateStack = new byte[10];
	public static int stateStackSize;
	/**
	 * desiredState is the state the arrows should show, appliedState the one last applied by run;
	 * run reapplies whenever the two differ.
	 */
	public static byte desiredState;
	public static byte appliedState;
	public static final Font menuFont = PenguinReloaded.smallFont;
	/**
	 * Lowest free heap seen after a paint, starting at -1 so the first measurement always replaces
	 * it.
	 */
	public static int minFreeMemory = -1;
	/**
	 * desiredState captured by pause; the first game update after resuming pushes it back and sets
	 * this to -1 again.
	 */
	byte pausedState = -1;
	/**
	 * How many keys of the cheat sequence have matched so far; any wrong key drops it back to
	 * zero.
	 */
	private int cheatIndex = 0;
	// Key sequence (* and #) that unlocks every level
	private static final byte[] cheatCode = {KEY_STAR, KEY_POUND, KEY_STAR, KEY_STAR, KEY_POUND, KEY_POUND, KEY_STAR, KEY_STAR, KEY_STAR, KEY_POUND, KEY_POUND, KEY_POUND};
	public static boolean showArrows = false;
	static short[] itemIcons;
	public String[] mainMenuItems;
	public String[] levelNames;
	/**
	 * One flag per level-select entry, true for levels above maxUnlockedLevel; loadLabels only
	 * builds it while it is null, so unloadLabels must clear it for a new unlock to show.
	 */
	public static boolean[] itemDisabled;
	public static int maxUnlockedLevel;
	public String[] settingsItems;
	public String[] soundItems;
	public String[] vibrationItems;
	public String[] languageItems;
	public String[] helpItems;
	/**
	 * Which list the menu screen shows: 0 main, 1 settings, 2 sound, 3 vibration, 4 language, 5
	 * help, 6 level select; updateMenu dispatches on it.
	 */
	public static int menuMode = 0;
	public static int menuTopY;
	public static int menuSpacing;
	int animatedHeight;
	/**
	 * Screen y of the menu cursor animation; the start far above the screen makes the cursor glide
	 * down into place on first display.
	 */
	int listScrollY = -400;
	static int headerWidth;
	static int textWidth;
	public static boolean firstFrame = true;
	public static long menuShownTime = 0L;
	public static boolean pendingMenuReturn = false;
	public static boolean menuMusicPending = false;
	/**
	 * Cell of the linked tile a teleport last landed on, and the cell it was entered from;
	 * updatePlay uses them to put a fallen player or creature back near the landing cell.
	 */
	static byte spawnCellX = 0;
	static byte spawnCellY = 0;
	static byte lastCellX = 0;
	static byte lastCellY = 0;
	public boolean endingMusicStarted = false;
	public String[] creditsLines;
	public static int popupX;
	public static int popupY;
	public static int popupWidth;
	public static int popupHeight;
	/**
	 * Content of the current queued message: popupImageId is the picture or animation, popupMode
	 * -1 plays it as a timed full animation, 0 puts the picture left of the text and 1 puts it
	 * right of the text.
	 */
	public static int popupImageId = -1;
	public static int popupImageWidth = 0;
	public static int popupMode = 0;
	protected static int gameWidth;
	protected static int gameHeight;
	public static boolean holdFlag = false;
	/**
	 * Screen y of the scrolling banner; the static value is computed before any layout and layout
	 * overwrites it with the real height minus 19.
	 */
	private static int titleY = gameHeight - 19;
	protected static int titleCenterX;
	/**
	 * World units per tile on each axis; positions, camera coordinates and sizes are all kept in
	 * these large units and divided by cameraScale only when drawn.
	 */
	public static int tileW = 350000;
	public static int tileH = 350000;
	/**
	 * Camera arrays use index 0 for x and 1 for y. cameraScale is world units per screen pixel, so
	 * a larger value shows more of the level; drawWorld moves it halfway towards targetScale every
	 * frame.
	 */
	public static int[] cameraScale;
	public static int[] targetScale;
	/**
	 * World position of the view's lower-left corner and the position it is easing towards; world
	 * y grows upwards and toScreenY flips it.
	 */
	public static int[] cameraPos;
	public static int[] cameraTargetPos;
	public static final int[] worldOrigin;
	public static int[] worldSize;
	/**
	 * Limits for the camera corner; setCameraAxis keeps the whole view between cameraMin and
	 * cameraMax, and loadLevelGrids sets cameraMax from the grid size.
	 */
	public static int[] cameraMin;
	public static int[] cameraMax;
	/**
	 * Size of the view in world units, recomputed from the game size and cameraScale by
	 * updateViewExtent before each camera calculation.
	 */
	public static int[] viewExtent;
	/**
	 * gameTime at which the current level is restarted after setPendingActor, or -1 when no
	 * restart is scheduled.
	 */
	protected static long levelSwitchTime;
	/**
	 * String id shown in the scrolling banner, or -1 for no banner; drawBanner resets it once the
	 * banner time has passed.
	 */
	public static int titleStringIndex;
	protected static long stateStart;
	protected static long gameTime;
	/**
	 * Active game mode and the one requested; updateMode switches when they differ, and -1 means
	 * no mode, as after shutdownGame.
	 */
	protected static int mode;
	protected static int nextMode;
	static Random random;
	/**
	 * gameTime when the hint state started, or -1 when it is off.
	 */
	protected static long hintStart;
	public static int levelIndex;
	public static String[] loadingLines;
	public static int previousLevel;
	public static boolean sameLevel;
	public static boolean startNewGame;
	/**
	 * Size of actor pool group 0 for each level, indexed by levelIndex in loadRoom.
	 */
	public static final byte[] levelActorCounts;
	/**
	 * Index of the next spawn resource updateRoom preloads; -1 gives one idle frame first.
	 */
	static int loadStep;
	/**
	 * Message state: whether a queued popup is on screen, the minimum ticks before a key may
	 * dismiss it, when it appeared, and when the last message was queued.
	 */
	public static boolean messageShowing;
	public static int messageDelay;
	public static long messageShownAt;
	public static long lastQueueTime;
	public static boolean introShown;
	protected static int score;
	/**
	 * Actor the camera follows instead of the player, either the one set by setPendingActor or one
	 * found by triggerReaction.
	 */
	public static Actor pendingActor;
	/**
	 * Cell the camera should show for a switch reaction, -1 when none; holdTimer is -1 when no
	 * hold is running, 0 while the camera travels there, and then counts ticks.
	 */
	public static short targetCellX;
	public static short targetCellY;
	public static long holdTimer;
	/**
	 * Live actors in update and draw order, plus adds and removals requested mid-frame;
	 * flushQueues applies both at the start of the next actor update so no enumeration sees the
	 * Vector change.
	 */
	protected static Vector actors;
	protected static Vector toRemove;
	protected static Vector toAdd;
	/**
	 * Tables read from resource 52 by loadLevelResources: the encoded level data, theme script
	 * ids, name string ids, resources to preload per level, and the parameter rows used to set up
	 * spawned actors.
	 */
	protected static short[][] levelDataTable;
	protected static short[] levelThemes;
	protected static short[] levelNameIds;
	protected static short[][] levelSpawnLists;
	protected static int levelCount;
	protected static short[][] speedTables;
	protected static Actor[][] actorPool;
	public static boolean switchLatched;
	/**
	 * Read cursor into levelData for nextData, reset by loadLevel before the grids are read.
	 */
	protected static int readPos;
	public static short[] levelData;
	/**
	 * Remaining length and value of the current run in the level data; a run may continue across
	 * rows and across the three grids.
	 */
	public static int runLeft;
	public static int runValue;
	public static int spawnTypeCount;
	public static short[] spawnCounts;
	/**
	 * Parameter row and cursor used by nextParam while spawnActor fills in an actor.
	 */
	protected static short[] paramRow;
	protected static int paramPos;
	public static short[] preloadIds;
	protected static Font currentFont;
	/**
	 * Shared two-element result of getCameraPos and getCameraEdge; a second call overwrites the
	 * first result, so callers copy the values out before calling again.
	 */
	protected static int[] scratchPos;
	private static int scrollOffset;
	private static int scrollMax;
	private static long bannerEndTime;
	/**
	 * Ring buffer of twelve queued messages: text id, image id and popup mode per entry; queueHead
	 * equal to queueTail means the queue is empty.
	 */
	static short[] queueIds;
	static short[] queueArgs;
	static short[] queueFlags;
	static int queueHead;
	static int queueTail;
	public static long popupTimer;
	/**
	 * Text id of the message shown last; enqueueActionFull drops a repeat of it queued within 1000
	 * ms of the previous queueing.
	 */
	public static int lastQueued;
	/**
	 * Switch reaction that found nothing to show yet; updateActors retries it every frame until
	 * triggerReaction finds a tile or actor.
	 */
	public static short pendingReaction;
	public static short pendingReactionType;
	/**
	 * Animation step pushTile plays when an actor touches a tile.
	 */
	public static int activeTileFrame;
	public static int[] tileSize;
	/**
	 * Per-tile-type tables indexed by tile id: definition animation, type code, level target, link
	 * id, switch flag index, push and slide strengths, slide duration and flag bits, where bit 1
	 * means solid and bit 2 marks tiles that animate together.
	 */
	public static short[] tileDefs;
	public static short[] tileTypes;
	public static short[] tileKinds;
	public static short[] tileTargets;
	public static short[] tileLinks;
	public static byte[] tilePushX;
	public static byte[] tilePushY;
	public static byte[] tileSlideX;
	public static byte[] tileSlideY;
	public static short[] tileSlideTime;
	public static byte[] tileFlags;
	/**
	 * Cells holding tile 37 and tile 33, found by initLevelTiles; the last match in scan order
	 * wins.
	 */
	public static int goalCellX;
	public static int goalCellY;
	public static int triggerCellX;
	public static int triggerCellY;
	/**
	 * Per-cell grids indexed [row][column]: current tile id, the sprite now shown, one-shot
	 * animation clocks (-1 when idle), and the spawn and extra grids read from the level data.
	 */
	public static int[][] tileIds;
	private static int[][] tileSource;
	/**
	 * A value of 0 or more is the elapsed time of a one-shot tile animation started by pushTile;
	 * -1 means the cell loops its idle frame.
	 */
	public static long[][] tileTimers;
	public static int[][] tileSprites;
	public static int[][] tileSpawnIds;
	public static int[][] tileExtraMap;
	public static boolean markerColorAlt;
	public static int markerTicks;
	public static int markerOffset;
	/**
	 * Cell range drawn by drawVisibleTiles, reused by drawTile for the countdown sweep effect.
	 */
	static int visMinX;
	static int visMaxX;
	static int visMinY;
	static int visMaxY;
	static int actorLeft;
	static int actorRight;
	static int actorBottom;
	static int actorTop;
	static int actorBase;
	static int baseCellY;
	/**
	 * Scratch results of findBestTile for one actor: edges in world units and the cells they
	 * cover; checkTile reads cellMinY, actorCellX, actorCellY and baseCellY from here, so it is
	 * only valid inside that scan.
	 */
	static int cellMinX;
	static int cellMinY;
	static int cellMaxX;
	static int cellMaxY;
	static int actorCellX;
	static int actorCellY;
	public static Actor leadActor;
	/**
	 * Countdown state: start time in gameTime or -1, whether it runs, and a delay timer that
	 * starts it after delayLimit ticks.
	 */
	public static long countdownStart;
	public static boolean countdownActive;
	public static long delayTimer;
	public static int delayLimit;
	public static long itemFlashTime;
	public static int collectedCount;
	public static boolean levelCompleted;
	public static boolean gameCompleted;
	public static int bonusCount;
	public static long promptTimer;
	public static int defaultScaleX;
	public static int defaultScaleY;
	/**
	 * Look-around mode, where the arrow keys move a free camera from savedTargetX and savedTargetY
	 * instead of following the player.
	 */
	public static boolean lookingAround;
	public static int savedTargetX;
	public static int savedTargetY;
	public static byte resumeState;
	public static int savedPlayerX;
	public static int savedPlayerY;
	/**
	 * Extra vertical camera shift from holding up or down, and how long the key has been held
	 * before the shift starts.
	 */
	public static int lookOffset;
	public static int lookHoldTime;
	public static int resultBonus;
	public static int resultItems;
	public static int resultTime;
	/**
	 * Script-visible level variables: [0] level index, [1] camera hold seconds, [2] items in the
	 * level, [3] countdown seconds, [4] set to 100 on reset; scripts may read or change any of
	 * them.
	 */
	public static short[] levelVars;
	/**
	 * Script code indexed by slot, page, page index, trigger and handler; each handler is a byte
	 * array run by runHandler, and scriptTriggers holds the event id for each trigger position.
	 */
	public static byte[][][][][][] scripts;
	public static short[][][][] scriptTriggers;
	/**
	 * Current page index per page group; page 0 is cleared to 0 and page 1 starts at 1.
	 */
	public static short[] scriptPages;
	public static short[] flags;
	public static short currentPage;
	public static boolean scriptSaveNeeded;
	/**
	 * Flags that currently have a page-changing handler, rebuilt by updateHints; hintTargets holds
	 * up to ten targets collected with them.
	 */
	public static boolean[] activeFlags;
	public static short[] hintTargets;
	public static int hintTargetCount;
	/**
	 * Shared read cursor for script bytes; runHandler, collectHints and readScriptShort all move
	 * it, so a handler must finish its reads before updateHints runs.
	 */
	static int scriptPos;
	public static int hitCount;
	public static int prevHitCount;
	// No pointer code: stays -1
	public static int pointerX = -1;

	static {
		// Targets start equal to the camera, and the world defaults to a 20 by 20 tile area until
		// loadLevelGrids sets the real size.
		cameraScale = new int[]{15400, 15400, 1};
		targetScale = new int[]{cameraScale[0], cameraScale[1], cameraScale[2]};
		cameraPos = new int[]{0, 200000, 0};
		cameraTargetPos = new int[]{0, 200000, 0};
		worldOrigin = new int[]{0, 0, 0};
		worldSize = new int[]{tileW * 20, tileH * 20, 100};
		cameraMin = new int[]{worldOrigin[0], worldOrigin[1], 0};
		cameraMax = new int[]{worldSize[0], worldSize[1], worldSize[2]};
		viewExtent = new int[3];
		levelSwitchTime = -1L;
		titleStringIndex = -1;
		stateStart = 0L;
		mode = -1;
		nextMode = -1;
		random = new Random();
		startNewGame = true;
		levelActorCounts = new byte[]{6, 7, 9, 9, 4, 12, 15, 11, 3, 7, 8, 6, 7};
		loadStep = 0;
		messageShowing = false;
		messageDelay = 250;
		messageShownAt = 0L;
		lastQueueTime = 0L;
		actors = new Vector();
		toRemove = new Vector();
		toAdd = new Vector();
		switchLatched = false;
		readPos = 0;
		runLeft = 0;
		runValue = 0;
		currentFont = menuFont;
		scratchPos = new int[2];
		scrollOffset = 0;
		bannerEndTime = -1L;
		queueIds = new short[12];
		queueArgs = new short[12];
		queueFlags = new short[12];
		queueHead = 0;
		queueTail = 0;
		popupTimer = -1L;
		lastQueued = -1;
		pendingReaction = -1;
		activeTileFrame = 1;
		tileSize = new int[]{tileW, tileH};
		countdownStart = -1L;
		promptTimer = -1L;
		resumeState = -1;
		levelVars = new short[10];
		scripts = new byte[3][][][][][];
		scriptTriggers = new short[3][][][];
		scriptPages = new short[2];
		flags = new short[32];
		activeFlags = new boolean[32];
		hintTargets = new short[10];
		scriptPos = 0;
	}

	// Flag set for Chinese ("zh") locales
	private static void updateLanguageFlag() {
		// Reads the first two characters of the selected code, so a code shorter than two
		// characters would throw here.
		char[] code;
		PenguinReloaded.compactText = (code = PenguinReloaded.languageCodes[PenguinReloaded.languageIndex]
				.toCharArray())[0] == 'z' && code[1] == 'h';
	}

	/**
	 * Returns true when the device locale starts with one of the known language codes; the first
	 * code in table order that is a full prefix wins, so "fr-FR" selects a code "fr". A missing
	 * property or no match leaves the language unchanged.
	 */
	public static boolean detectLanguage() {
		boolean found = false;
		String locale;
		if ((locale = System.getProperty("microedition.locale")) != null) {
			char[] localeChars = locale.toCharArray();
			for (int i = 0; i < PenguinReloaded.languageCodes.length; ++i) {
				char[] lang = PenguinReloaded.languageCodes[i].toCharArray();
				if (localeChars.length >= lang.length) {
					int idx;
					// Counts matching leading characters; the match only counts when the whole
					// code was matched.
					for (idx = 0; idx < lang.length && localeChars[idx] == lang[idx]; ++idx) {
					}
					if (idx >= lang.length) {
						found = true;
						PenguinReloaded.languageIndex = (byte) i;
						updateLanguageFlag();
						break;
					}
				}
			}
		}
		return found;
	}

	/**
	 * Handles the end of a music track: looping music restarts, otherwise the track is marked as
	 * none and the player is stopped and released. Any exception from the player is swallowed.
	 */
	public final void playerUpdate(Player player, String event, Object data) {
		try {
			// Only reacts while a music player exists; other events are ignored.
			if (GameView.musicPlayer != null && event.equals(END_OF_MEDIA)) {
				if (GameView.loopMusic) {
					player.start();
					return;
				}
				musicTrack = -1;
				player.stop();
				player.deallocate();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Draws any resource id by range: below 255 a plain sprite, 255 to 324 a framed animation, 325
	 * to 452 a set of animations drawn on top of each other, 453 and up a boxed text label.
	 * Returns the elapsed time within the current cycle, or -1 when a non-looping animation has
	 * finished and nothing was drawn.
	 */
	public static long drawAnimation(Graphics g, long dt, int frameIndex,
			int x, int y, long elapsed, boolean loop) {
		if (frameIndex < 255) {
			PenguinReloaded.drawSprite(g, frameIndex, x, y);
		} else if (frameIndex < 325) {
			elapsed = drawAnimFrames(g, frameIndex, x, y, elapsed, dt, loop);
		} else if (frameIndex < 453) {
			elapsed = drawChainedAnim(g, x, y, dt, frameIndex, elapsed, loop);
		} else {
			drawLabel(g, x, y, frameIndex, elapsed);
		}
		return elapsed;
	}

	/**
	 * Draws a text label box; the table row holds string id, width, height, background and text
	 * colour, plus optional x and y anchor offsets subtracted from the position. Text lines come
	 * from preload, so a label never preloaded draws only its background.
	 */
	private static void drawLabel(Graphics gfx, int x, int y, int label, long ticks) {
		int index = label - 453;
		int textColor = PenguinReloaded.labelTable[index][4];
		int bgColor = PenguinReloaded.labelTable[index][3];
		int boxW = PenguinReloaded.labelTable[index][1];
		int boxH = PenguinReloaded.labelTable[index][2];

		if (PenguinReloaded.labelTable[index].length >= 6) {
			x -= PenguinReloaded.labelTable[index][5];
		}

		if (PenguinReloaded.labelTable[index].length >= 7) {
			y -= PenguinReloaded.labelTable[index][6];
		}

		// A background colour of zero or less leaves the box unfilled.
		if (bgColor > 0) {
			PenguinReloaded.setColor(gfx, bgColor);
			PenguinReloaded.fillRectangle(gfx, x, y, boxW, boxH);
		}

		if (PenguinReloaded.labelTexts[index] == null) {
			return;
		}

		// Two pixels of padding on each side, matching the width minus four used when preload
		// wraps the text.
		x += 2;
		y += 2;
		boxW -= 4;
		boxH -= 4;
		PenguinReloaded.setColor(gfx, textColor);
		int fontH = PenguinReloaded.fontHeight(menuFont);
		int scrollOffset = 0;

		// Scroll text if it overflows
		if (PenguinReloaded.labelTexts[index].length * fontH >= boxH && ticks > 750L) {
			// Overflowing text starts scrolling 750 ticks in and moves one pixel per
			// (totalDuration - 1500) / (hidden rows x font height) ticks. For six lines of height
			// 10 in a 36-pixel box, three lines fit, 30 pixels are hidden, and with totalDuration
			// 4500 the step is 100 ticks, so at 1750 ticks the text has moved up 10 pixels,
			// stopping at -24.
			int visibleLines = 0;

			// Counts how many whole lines fit; the loop starts at one, so at least one line is
			// treated as visible.
			for (int i = 1; i < PenguinReloaded.labelTexts[index].length && i * fontH < boxH; ++i) {
				visibleLines = i;
			}

			// Clamps the scroll so the last line stays at the bottom of the box instead of
			// scrolling past it.
			if ((scrollOffset = (int) (-(ticks - 750L) / ((GameView.totalDuration - 1500L)
					/ ((PenguinReloaded.labelTexts[index].length - visibleLines) * fontH))))
					< boxH - PenguinReloaded.labelTexts[index].length * fontH) {
				scrollOffset = boxH - PenguinReloaded.labelTexts[index].length * fontH;
			}
		}

		// The clip is saved and restored so text clipped to the box does not cut off whatever the
		// caller draws next.
		int savedClipX = gfx.getClipX();
		int savedClipY = gfx.getClipY();
		int savedClipW = gfx.getClipWidth();
		int savedClipH = gfx.getClipHeight();
		PenguinReloaded.clipToRect(gfx, x, y, boxW, boxH);

		for (int i = 0; i < PenguinReloaded.labelTexts[index].length; ++i) {
			int drawY;
			// Lines fully above the box are skipped and drawing stops at the first line below it.
			if ((drawY = y + fontH * i + scrollOffset) > y - fontH) {
				if (drawY > boxH + y) {
					break;
				}

				PenguinReloaded.drawTextColor(gfx, PenguinReloaded.labelTexts[index][i], x, drawY, textColor, 0);
			}
		}

		gfx.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
	}

	/**
	 * Draws one frame of a framed animation: finds the frame holding the current offset and moves
	 * its sprite linearly from the previous frame's offset to this frame's offset. Returns the
	 * offset inside the cycle, or -1 once a non-looping run has passed its length.
	 */
	private static long drawAnimFrames(Graphics g, int anim, int x, int y,
			long elapsed, long totalTime, boolean allowStart) {
		short[][] frames;
		// An empty animation draws nothing; it reports 0 when looping and -1 when not.
		if ((frames = PenguinReloaded.animationTable[anim - 255]).length == 0) {
			return allowStart ? 0L : -1L;
		}

		long length = getAnimationLength(anim);
		if (elapsed >= length && !allowStart) {
			return -1L;
		}

		// Looping animations wrap by their total length, so elapsed times beyond one cycle repeat.
		long offset = elapsed % length;

		int frameStart = 0;
		short[] currentFrame = null;
		short frameDur = 0;
		int frameIdx = 0;

		// Adds durations until the running start passes the offset. With durations 100 and 200 and
		// offset 150, the loop stops after the second frame with frameStart 300, so the frame used
		// is the second one, starting at 100.
		for (; frameIdx < frames.length && offset >= frameStart; frameStart += frameDur, frameIdx++) {
			frameDur = (currentFrame = frames[frameIdx])[durationIndex];
		}

		// Steps back to the frame that contains the offset and recovers its start time from the
		// running total.
		frameIdx--;
		long frameTime = frameStart - frameDur;
		short startX = 0;
		short startY = 0;

		// The first frame starts from offset zero; later frames start where the previous frame
		// ended, so motion is continuous across frames.
		if (frameIdx > 0) {
			short[] prevFrame;
			if ((prevFrame = frames[frameIdx - 1]).length > xIndex) {
				startX = prevFrame[xIndex];
			}

			if (prevFrame.length > yIndex) {
				startY = prevFrame[yIndex];
			}
		}

		short sprite = currentFrame[idIndex];
		short endX = 0;
		short endY = 0;

		if (currentFrame.length > xIndex) {
			endX = currentFrame[xIndex];
		}

		if (currentFrame.length > yIndex) {
			endY = currentFrame[yIndex];
		}

		// Time spent inside the frame. In the example above it is 50 of 200, so the sprite is a
		// quarter of the way between the two offsets; the nested sprite receives it as its own
		// elapsed time.
		int inFrame = (int) (offset - frameTime);
		drawAnimation(g, totalTime, sprite, x + (startX + (endX - startX) * inFrame / frameDur),
				y + (startY + (endY - startY) * inFrame / frameDur), inFrame, true);
		return offset;
	}

	/**
	 * Length of an animation in ticks: zero for sprites and labels, the summed frame durations for
	 * framed animations, and the longest member for animation sets, found recursively.
	 */
	public static long getAnimationLength(int animId) {
		totalDuration = 0L;
		if (animId < 255) {
			return 0L;
		}
		if (animId < 325) {
			short[][] anim = PenguinReloaded.animationTable[animId - 255];
			long length = 0L;

			for (int i = 0; i < anim.length; ++i) {
				short duration = anim[i][durationIndex];
				// Frames with id -1 are blank pauses: they count towards the length but not
				// towards totalDuration.
				if (anim[i][idIndex] != -1) {
					totalDuration += duration;
				}

				length += duration;
			}

			return length;
		}
		if (animId < 453) {
			int index = animId - 325;
			long length = 0L;

			// A set lasts as long as its longest member, so members that end sooner simply stop
			// drawing.
			for (int i = 0; i < PenguinReloaded.tileMappingTable[index].length; ++i) {
				long subLength;
				if ((subLength = getAnimationLength(PenguinReloaded.tileMappingTable[index][i])) > length) {
					length = subLength;
				}
			}

			return length;
		}
		return 0L;
	}

	/**
	 * Draws every member of an animation set at the same point with the same offset; members are
	 * drawn non-looping, so a member shorter than the set draws nothing once it ends.
	 */
	private static long drawChainedAnim(Graphics gfx, int x, int y,
			long totalTime, int animIndex, long elapsed, boolean allowStart) {
		long length = getAnimationLength(animIndex);
		int baseAnim = animIndex - 325;
		// Unlike framed animations, an elapsed time exactly equal to the length still draws here.
		if (elapsed > length && !allowStart) {
			return -1L;
		}
		// A zero-length set always draws at offset zero, which avoids a division by zero.
		long offset = length == 0L ? 0L : elapsed % length;

		for (int i = 0; i < PenguinReloaded.tileMappingTable[baseAnim].length; ++i) {
			drawAnimation(gfx, totalTime, PenguinReloaded.tileMappingTable[baseAnim][i], x, y, offset, false);
		}

		return offset;
	}

	/**
	 * Loads everything a resource id needs, recursing through sets and frames down to images;
	 * labels are wrapped into lines once and kept until release clears them.
	 */
	public static void preload(int anim) {
		if (anim >= 453) {
			int index = anim - 453;
			if (PenguinReloaded.labelTexts[index] == null) {
				int stringId;
				// A label with a negative string id has no text and only ever draws its box.
				if ((stringId = PenguinReloaded.labelTable[index][0]) < 0) {
					return;
				}

				String text = PenguinReloaded.allStringTables[stringId][PenguinReloaded.languageIndex];
				int width = PenguinReloaded.labelTable[index][1];
				// Wraps to the box width minus the four padding pixels used by drawLabel.
				PenguinReloaded.labelTexts[index] = PenguinReloaded.wrapText(text, width - 4, menuFont);
			}
			return;
		}
		if (anim >= 325) {
			int index = anim - 325;

			for (int i = 0; i < PenguinReloaded.tileMappingTable[index].length; ++i) {
				preload(PenguinReloaded.tileMappingTable[index][i]);
			}
			return;
		}
		if (anim >= 255) {
			int index = anim - 255;

			for (int i = 0; i < PenguinReloaded.animationTable[index].length; ++i) {
				preload(PenguinReloaded.animationTable[index][i][idIndex]);
			}
			return;
		}
		PenguinReloaded.loadImage(anim);
	}

	/**
	 * Mirrors preload: frees the images under an animation or set and drops wrapped label text, so
	 * preload and release calls must be paired for shared images to stay loaded.
	 */
	public static void release(int anim) {
		if (anim >= 453) {
			PenguinReloaded.labelTexts[anim - 453] = null;
			return;
		}
		if (anim >= 325) {
			int baseAnim = anim - 325;

			for (int i = 0; i < PenguinReloaded.tileMappingTable[baseAnim].length; ++i) {
				release(PenguinReloaded.tileMappingTable[baseAnim][i]);
			}
			return;
		}
		if (anim >= 255) {
			int baseAnim = anim - 255;

			for (int i = 0; i < PenguinReloaded.animationTable[baseAnim].length; ++i) {
				release(PenguinReloaded.animationTable[baseAnim][i][idIndex]);
			}
			return;
		}
		PenguinReloaded.releaseImage(anim);
	}

	/**
	 * Width of a resource, taken from the first frame or first set member; labels report their box
	 * width. resourceHeight below follows the same rule.
	 */
	private static int resourceWidth(int anim) {
		if (anim >= 255 && anim < 325) {
			return resourceWidth(PenguinReloaded.animationTable[anim - 255][0][idIndex]);
		}
		if (anim >= 325 && anim < 453) {
			return resourceWidth(PenguinReloaded.tileMappingTable[anim - 325][0]);
		}
		if (anim >= 453) {
			return PenguinReloaded.labelTable[anim - 453][1];
		}
		return PenguinReloaded.spriteWidth(anim);
	}

	private static int resourceHeight(int anim) {
		if (anim >= 255 && anim < 325) {
			return resourceHeight(PenguinReloaded.animationTable[anim - 255][0][idIndex]);
		}
		if (anim >= 325 && anim < 453) {
			return resourceHeight(PenguinReloaded.tileMappingTable[anim - 325][0]);
		}
		if (anim >= 453) {
			return PenguinReloaded.labelTable[anim - 453][2];
		}
		return PenguinReloaded.spriteHeight(anim);
	}

	/**
	 * Member at the given position of an animation set, or -1 when the id is not a set or the
	 * position is past its end.
	 */
	private static int getSubFrame(int anim, int index) {
		if (anim < 325) {
			return -1;
		}
		short[] mapping;
		if ((mapping = PenguinReloaded.tileMappingTable[anim - 325]).length > index) {
			return mapping[index];
		}
		return -1;
	}

	/**
	 * Two-level lookup used for tile definitions: the first index picks a sub-set (the tile's
	 * frame) and the second picks a step inside it; -1 at either level makes the result -1.
	 */
	private static int getFrameOf(int anim, int first, int second) {
		return getSubFrame(getSubFrame(anim, first), second);
	}

	/**
	 * Key events stay enabled for keyPressed and keyReleased, and full-screen mode is set before
	 * the sizes are read.
	 */
	public GameView(PenguinReloaded midlet) {
		super(false);
		setFullScreenMode(true);
		instance = this;
		owner = midlet;
		screenWidth = getWidth();
		screenHeight = getHeight();
		// Layout is computed before loading the save, so prompts shown during start-up already
		// have their sizes.
		setSizeLocked(false);
		errorMessage = null;
		errorShown = false;
		layout(screenWidth, screenHeight);
		// Without a save, the locale picks the language, and if it fails the title sequence later
		// asks for one; sound volume starts at 0 and vibration on.
		if (!PenguinReloaded.loadSave()) {
			if (!detectLanguage()) {
				PenguinReloaded.badLanguage = true;
			}

			PenguinReloaded.soundVolume = 0;
			PenguinReloaded.vibrationEnabled = true;
		}

		// Runs for both branches, so a saved language also sets compactText correctly.
		updateLanguageFlag();
		stateStackSize = 0;
		desiredState = 0;
		appliedState = 0;
		showLeftArrow = false;
		showRightArrow = false;
		showUpArrow = false;
		// Saves straight away, so the defaults chosen above exist as a save from the first run.
		PenguinReloaded.saveGame();
	}

	/**
	 * Derives every screen-relative size from the view size. For a 176 by 208 screen the popup is
	 * 132 by 83 pixels, the centre is (88, 104) and the banner sits at y 189.
	 */
	private void layout(int newWidth, int newHeight) {
		viewWidth = newWidth;
		viewHeight = newHeight;
		halfWidth = viewWidth >> 1;
		halfHeight = viewHeight >> 1;
		// Shift binds weaker than minus here, so this is (screen - view) / 2.
		offsetX = screenWidth - viewWidth >> 1;
		offsetY = screenHeight - viewHeight >> 1;
		centerX = offsetX + halfWidth;
		centerY = offsetY + halfHeight;
		layoutProgress();
		gameWidth = viewWidth;
		gameHeight = viewHeight;
		titleCenterX = halfWidth;
		titleY = gameHeight - 19;
		popupWidth = gameWidth * 3 / 4;
		popupHeight = (gameHeight << 1) / 5;
	}

	/**
	 * Places the progress bar 15 pixels above the bottom, 8 pixels in from each side.
	 */
	private static void layoutProgress() {
		progressWidth = screenWidth - 16;
		progressX = centerX - (progressWidth >> 1);
		progressY = screenHeight - getMenuHeight();
	}

	public static int getMenuHeight() {
		return 15;
	}

	/**
	 * Ignores size changes while sizeLocked is set; otherwise the whole layout is recomputed for
	 * the new size.
	 */
	protected final void sizeChanged(int w, int h) {
		if (!sizeLocked) {
			screenWidth = w;
			screenHeight = h;
			layout(w, h);
		}
	}

	/**
	 * Saves the current state before switching, except zero; when ten states are already saved,
	 * the current one is dropped and the new one still becomes current.
	 */
	private static void pushState(byte state) {
		if (desiredState != 0 && stateStackSize < 10) {
			stateStack[stateStackSize++] = desiredState;
		}
		desiredState = state;
	}

	/**
	 * Returns to the last saved state, or to zero when nothing is saved; returns false only when
	 * the state was already zero with an empty stack.
	 */
	private static boolean popState() {
		if (stateStackSize > 0) {
			desiredState = stateStack[--stateStackSize];
			return true;
		}
		if (desiredState != 0) {
			desiredState = 0;
			return true;
		}
		return false;
	}

	/**
	 * Empties the saved states but leaves desiredState as it is; returns whether anything was
	 * removed.
	 */
	private static boolean clearStateStack() {
		if (stateStackSize > 0) {
			for (int i = 0; i < stateStack.length; ++i) {
				stateStack[i] = 0;
			}

			stateStackSize = 0;
			return true;
		}
		return false;
	}

	private static void resetFlags() {
		showLeftArrow = false;
		showRightArrow = false;
		showUpArrow = false;
		appliedState = 0;
	}

	/**
	 * Sets the arrow hints for a state: 2, 3, 6 and 8 show both side arrows, 4, 5 and 11 only the
	 * right one, 7 only the left one, 12 the up and right arrows, 0 and 1 none. Values not listed
	 * keep whatever resetFlags left, which is all off.
	 */
	private static void applyState(byte state) {
		switch (state) {
		case 0:
		case 1:
			showLeftArrow = false;
			showRightArrow = false;
			break;
		case 2:
		case 3:
		case 6:
		case 8:
			showLeftArrow = true;
			showRightArrow = true;
			break;
		case 4:
		case 5:
		case 11:
			showLeftArrow = false;
			showRightArrow = true;
			break;
		case 7:
			showLeftArrow = true;
			showRightArrow = false;
			break;
		case 12:
			showUpArrow = true;
			showRightArrow = true;
			break;
		default:
			break;
		}
		appliedState = state;
	}

	private static void setSizeLocked(boolean locked) {
		GameView.sizeLocked = locked;
	}

	/**
	 * Stops music and vibration and shows state 7 when the canvas is hidden; nothing happens while
	 * sizeLocked is set or already paused.
	 */
	public final synchronized void pause() {
		if (!sizeLocked && !paused) {
			clearInput();
			paused = true;
			// stopMusic may change musicTrack, so the number is kept here and restored for
			// handleSuspend.
			int track = musicTrack;
			PenguinReloaded.stopMusic();
			musicTrack = track;
			PenguinReloaded.stopVibration();
			// Remembered so the first game update after resuming can push it again.
			pausedState = desiredState;
			pushState((byte) 7);
		}
	}

	/**
	 * Only clears keys and pushes state 7; the pause screen stays up until the player presses a
	 * key, which run routes to handleSuspend.
	 */
	public final synchronized void resume() {
		if (!sizeLocked) {
			clearInput();
			pushState((byte) 7);
		}
	}

	/**
	 * Leaves the pause screen: drops the state pushed by pause, restarts the remembered music
	 * track and, when a menu change is waiting, shows state 3.
	 */
	private void handleSuspend() {
		popState();
		clearInput();
		paused = false;
		if (musicTrack != -1) {
			PenguinReloaded.playMusic(GameView.musicTrack, GameView.resumeLoops);
		}

		if (pendingMenuReturn) {
			pushState((byte) 3);
			pendingMenuReturn = false;
		}
	}

	/**
	 * Starts the loop in run; stopThread ends it by clearing the field, which run checks at the
	 * top of every frame before calling exitGame.
	 */
	public final void startThread() {
		gameThread = new Thread(this);
		gameThread.start();
	}

	public final void stopThread() {
		gameThread = null;
	}

	/**
	 * Shows the progress bar for a task of totalSteps; the total kept is one less, so the last
	 * step fills the bar.
	 */
	private static void startLoading(int totalSteps) {
		loadingActive = true;
		loadProgress = 0;
		loadTotal = totalSteps - 1;
	}

	/**
	 * Advances the bar by one step during blocking loads and forces an immediate paint on step 1,
	 * every 20th step and the next-to-last step. With seven steps the total is 6, so paints happen
	 * at steps 1 and 5.
	 */
	public static void requestRepaint() {
		if (loadProgress < loadTotal) {
			++loadProgress;
		}

		if (loadProgress == 1 || loadProgress % 20 == 0
				|| loadProgress == loadTotal - 1) {
			instance.repaint(0, 0, screenWidth, screenHeight);
			instance.serviceRepaints();
		}
	}

	private static void stopLoading() {
		loadingActive = false;
	}

	/**
	 * Draws, in order of priority, the error text, the pause message, the wait message, the
	 * loading screen with its bar, or the current screen, then the soft-key arrows.
	 */
	public final void paint(Graphics gfx) {
		// Nothing is drawn until the worker thread exists.
		if (gameThread == null) {
			return;
		}

		gfx.setClip(0, 0, screenWidth, screenHeight);
		gfx.setFont(menuFont);
		if (errorShown) {
			PenguinReloaded.fillScreen(gfx, 0, 0, 0);
			PenguinReloaded.drawText(gfx, errorMessage, 0, 0, 255, 255, 255, 0);
		} else {
			String label;
			if (paused) {
				label = PenguinReloaded.localize(PenguinReloaded.pauseLabels);
				PenguinReloaded.fillScreen(gfx, 0, 0, 0);
				PenguinReloaded.drawTextCentered(gfx, label, centerX, centerY
						- PenguinReloaded.fontHeight(gfx.getFont()) / 2,
						255, 255, 255, 0);
			} else {
				// The wait message covers the first frame, before enterScreen has set up screen 1.
				if (waitingForInput) {
					label = PenguinReloaded.localize(PenguinReloaded.waitMessages);
					PenguinReloaded.fillScreen(gfx, 0, 0, 0);
					PenguinReloaded.drawTextCentered(gfx, label, centerX,
							centerY - PenguinReloaded.fontHeight(gfx.getFont()) / 2,
							255, 255, 255, 0);
				} else if (loadingActive) {
					gfx.setClip(0, 0, screenWidth, screenHeight);
					gfx.setColor(0);
					gfx.fillRect(0, 0, screenWidth, screenHeight);
					gfx.setColor(255, 255, 255);
					gfx.setFont(menuFont);

					for (int i = 0; i < GameView.loadingLines.length; ++i) {
						drawBoxedText(gfx, GameView.loadingLines[i], gameWidth / 2,
								gameHeight / 2 - 15 + i * menuFont.getHeight(), -1, -1);
					}
				} else if (transitionPhase == 0) {
					this.drawScreen(gfx);
				}

				if (loadingActive) {
					PenguinReloaded.setColorRgb(gfx, 255, 255, 0);
					gfx.fillRect(progressX, progressY, progressWidth, 3);
					PenguinReloaded.setColor(gfx, 0);
					// The inner line grows with progress: at 3 of 6 steps on a 160-pixel bar it is
					// 78 pixels long.
					gfx.fillRect(progressX + 1, progressY + 1, loadProgress
							* progressWidth / loadTotal - 2, 1);
				}
			}

			// Arrows are hidden during loading, except while paused.
			if (!loadingActive || loadingActive && paused) {
				gfx.setClip(0, 0, screenWidth, screenHeight);
				if (GameView.showArrows) {
					if (GameView.showLeftArrow) {
						PenguinReloaded.drawSpriteWithFlags(gfx, 30, 3,
								progressY + 3 + 2, 0, 0, 11, 9, 0);
					}

					if (showUpArrow) {
						// Image 29 for the up arrow is loaded on first use, since the menu only
						// loads image 30 for the side arrows.
						if (PenguinReloaded.images[29] == null) {
							PenguinReloaded.loadImage(29);
						}

						PenguinReloaded.drawSpriteWithFlags(gfx, 29, 6,
								progressY + 3 + 2, 0, 0, 9, 9, 0);
					}

					if (showRightArrow) {
						PenguinReloaded.drawSpriteWithFlags(gfx, 30,
								screenWidth - 11 - 3, progressY + 3 + 2, 0, 9,
								11, 9, 0);
					}
				}
			}
		}

		// Collects garbage twice after each paint and keeps the lowest free memory seen in
		// minFreeMemory.
		System.gc();
		System.gc();
		int freeMemory = (int) Runtime.getRuntime().freeMemory();
		if (minFreeMemory == -1 || freeMemory < minFreeMemory) {
			minFreeMemory = freeMemory;
		}
	}

	/**
	 * Synchronized with updateFrame on this canvas, so a screen is never drawn while its update is
	 * changing shared state.
	 */
	private synchronized void drawScreen(Graphics gfx) {
		switch (screenState) {
		case 1:
			drawMenuScreen(gfx);
			return;
		case 2:
			drawMenuState(gfx);
			return;
		case 3:
			drawSubState(gfx);
			return;
		case 4:
			drawEnding(gfx);
			return;
		case 6:
			drawCreditsScreen(gfx);
			break;
		default:
			break;
		}
	}

	/**
	 * Main loop: each pass measures the frame, updates music, handles the error and pause screens
	 * or updates the game, takes the new keys, applies the soft-key state and paints before
	 * waiting out the rest of the frame.
	 */
	public final void run() {
		lastFrameTime = System.currentTimeMillis();

		while (gameThread != null) {
			long currentTime;
			// Converts milliseconds to 1/1024-second ticks: a 40 ms frame gives 40, a 200 ms stall
			// gives 204 and is clamped to 127, which limits how far anything can move in one
			// frame.
			frameTicks = (int) (((currentTime = System.currentTimeMillis()) - lastFrameTime) * 1024L / 1000L);
			if (frameTicks < 1) {
				frameTicks = 1;
			} else if (frameTicks > 127) {
				frameTicks = 127;
			}

			lastFrameTime = currentTime;
			PenguinReloaded.updateMusic();
			// On the error screen either the fire key or the left soft key quits; on the pause
			// screen either one resumes.
			if (errorShown) {
				if ((pressedKeys & 0x10) != 0 || (pressedKeys & 0x20) != 0) {
					owner.exitGame();
				}
			} else if (paused) {
				if ((pressedKeys & 0x10) != 0 || (pressedKeys & 0x20) != 0) {
					handleSuspend();
				}
			} else {
				// Any exception from a screen update replaces the game with its message on the
				// error screen instead of killing the thread.
				try {
					updateFrame();
				} catch (Exception e) {
					errorShown = true;
					errorMessage = e.toString();
				}
			}

			// Keys are taken after the update, so each update reacts to the presses gathered up to
			// the end of the previous frame.
			takeKeys();
			if (appliedState != desiredState) {
				resetFlags();
				applyState(desiredState);
				appliedState = desiredState;
			}

			// Paints synchronously, then yields until 20 ms have passed since the frame began,
			// capping the loop at about fifty frames per second.
			repaint(0, 0, screenWidth, screenHeight);
			serviceRepaints();

			do {
				Thread.yield();
			} while (System.currentTimeMillis() - currentTime < 20L);
		}

		owner.exitGame();
	}

	protected final void hideNotify() {
		pause();
	}

	protected final void showNotify() {
		resume();
	}

	/**
	 * Only keys that map to a bit are latched and fed to the cheat check.
	 */
	protected final void keyPressed(int keyCode) {
		int bits;
		if ((bits = keyToFlags(keyCode)) != 0) {
			latchKeys(bits);
			checkCheatCode(keyCode);
		}
	}

	/** Keys come on the event thread while the loop takes them: one lock, or a press between the two is lost. */
	private static synchronized void latchKeys(int bits) {
		heldKeys |= bits;
		pendingKeys |= bits;
	}

	/**
	 * Hands the presses gathered since the last frame to the game loop and starts a new empty set.
	 */
	private static synchronized void takeKeys() {
		pressedKeys = pendingKeys;
		pendingKeys = 0;
	}

	/**
	 * Tracks the cheat sequence on the title screen and the main menu list only; completing it
	 * unlocks every level, rebuilds the level list and saves.
	 */
	private void checkCheatCode(int keyCode) {
		if (screenState == 1 || screenState == 2 && menuMode == 0) {
			// A key that breaks the sequence resets the count without starting a new attempt, so a
			// wrong key that equals the first key of the sequence does not count as that first
			// key.
			if (cheatIndex >= 0 && cheatIndex < cheatCode.length
					&& keyCode == cheatCode[cheatIndex]) {
				++cheatIndex;
				// After completion the count stays past the end, so the next key resets it and the
				// sequence can be entered again.
				if (cheatIndex == cheatCode.length) {
					maxUnlockedLevel = 12;
					reloadLabels();
					PenguinReloaded.saveGame();
				}
			} else {
				cheatIndex = 0;
			}
		}
	}

	/**
	 * Clears the released key from the held set only; presses already gathered for the next frame
	 * are kept.
	 */
	protected final void keyReleased(int keyCode) {
		heldKeys &= ~keyToFlags(keyCode);
		clearLatched(keyToFlags(keyCode));
	}

	/**
	 * Maps a key code to bits: the soft keys to 64 and 32, star, pound and digits to bits from 128
	 * upwards, then adds the direction or fire bit for the device's game action. A digit key that
	 * the device also maps to an action, such as 2 to UP, returns both bits.
	 */
	private int keyToFlags(int keyCode) {
		int bits = 0;
		boolean softKey = false;
		switch (keyCode) {
		case -7:
			softKey = true;
			bits = 64;
			break;
		case -6:
			softKey = true;
			bits = 32;
			break;
		case KEY_POUND:
			bits = 256;
			break;
		case KEY_STAR:
			bits = 128;
			break;
		case KEY_NUM0:
			bits = 512;
			break;
		case KEY_NUM1:
			bits = 1024;
			break;
		case KEY_NUM2:
			bits = 2048;
			break;
		case KEY_NUM3:
			bits = 4096;
			break;
		case KEY_NUM4:
			bits = 8192;
			break;
		case KEY_NUM5:
			bits = 16384;
			break;
		case KEY_NUM6:
			bits = 32768;
			break;
		case KEY_NUM7:
			bits = 65536;
			break;
		case KEY_NUM8:
			bits = 131072;
			break;
		case KEY_NUM9:
			bits = 262144;
			break;
		default:
			break;
		}

		// Soft keys skip the action mapping and return only their own bit.
		if (!softKey) {
			switch (this.getGameAction(keyCode)) {
			case UP:
				return bits | 1;
			case LEFT:
				return bits | 4;
			case RIGHT:
				return bits | 8;
			case DOWN:
				return bits | 2;
			case FIRE:
				return bits | 16;
			default:
				return bits;
			}
		}
		return bits;
	}

	private static void clearInput() {
		heldKeys = 0;
		pressedKeys = 0;
		pendingKeys = 0;
	}

	/**
	 * Runs one frame of the current screen, or on a transition frame enters the screen instead. A
	 * non-zero result from a screen update leaves it, stores the new screen and marks a
	 * transition, so the new screen's enter step runs on the next frame.
	 */
	private synchronized void updateFrame() {
		if (!waitingForInput && transitionPhase == 0) {
			byte nextState = 0;
			// First update after a resume: puts back the state saved by pause.
			if (pausedState > 0) {
				pushState(pausedState);
				pausedState = -1;
			}

			switch (screenState) {
			case 1:
				nextState = updateTitle();
				break;
			case 2:
				nextState = updateMenu();
				break;
			case 3:
				nextState = updateSubMenu();
				break;
			case 4:
				nextState = updateEnding();
				break;
			case 6:
				nextState = updateCredits();
				break;
			default:
				break;
			}

			if (nextState != 0) {
				transitionPhase = 1;
				leaveScreen();
				screenState = nextState;
			}
			return;
		}
		// Reached on the first frame and after every screen change: sets the screen up before its
		// first update or draw.
		enterScreen();
		transitionPhase = 0;
		waitingForInput = false;
	}

	/**
	 * Sets up the screen in screenState and clears keys so a press that chose the screen is not
	 * seen again.
	 */
	private void enterScreen() {
		switch (screenState) {
		case 1:
			initMenuScreen();
			break;
		case 2:
			enterMenu();
			break;
		// Entering the game: starts a new run at levelIndex, loads the always-on script from
		// resource 38 into slot 0 and empties the message queue. Resources listed in preloadIds
		// are loaded before any level starts.
		case 3:
			subMenuState = 0;
			startNewGame = true;
			pushState((byte) 1);
			stateStart = System.currentTimeMillis();
			gameTime = stateStart;
			if (GameView.preloadIds != null) {
				for (int i = 0; i < GameView.preloadIds.length; ++i) {
					preload(GameView.preloadIds[i]);
				}
			}

			// Page 1 must start at index 1 before the run begins, since startNewRun already fires
			// a script event.
			resetScriptPages();
			if (startNewGame) {
				startNewRun();
			} else {
				resetGame();
			}

			loadScript(38, 0);
			messageShowing = false;
			queueTail = 0;
			queueHead = 0;
			score = 0;
			break;
		case 4:
			enterEnding();
			break;
		case 6:
			enterCredits();
			break;
		default:
			break;
		}

		clearInput();
	}

	/**
	 * Restores the saved progress and requests the level stored in levelVars[0]; levelIndex is set
	 * to -1 first so the stored level is never treated as the same level.
	 */
	private static void resetGame() {
		setHintActive(false);
		levelIndex = -1;
		PenguinReloaded.loadSave();
		updateHints();
		setLevel(levelVars[0]);
	}

	/**
	 * Runs the leave step of the screen being left, then collects garbage so its resources are
	 * freed before the next screen loads its own.
	 */
	private void leaveScreen() {
		switch (screenState) {
		case 1:
			releaseMenuState();
			break;
		case 2:
			leaveMenu();
			break;
		case 3:
			leaveGame();
			break;
		case 4:
			leaveEnding();
			break;
		case 6:
			leaveCredits();
			break;
		default:
			break;
		}

		System.gc();
	}

	/**
	 * Title screen setup: paints once so the screen is not stale, then loads label texts, the
	 * level tables (through resetCamera) and the three title images behind the progress bar before
	 * setting the menu colours.
	 */
	private void initMenuScreen() {
		stateTimeout = 0L;
		repaint(0, 0, screenWidth, screenHeight);
		serviceRepaints();
		startLoading(7);
		PenguinReloaded.initLabelTexts();
		// resetCamera reads the level tables from resource 52, so level names and counts are
		// available from the title screen onwards.
		resetCamera();
		PenguinReloaded.loadImage(30);
		PenguinReloaded.loadImage(7);
		PenguinReloaded.loadImage(32);
		stopLoading();
		stateTimer = 0;
		PenguinReloaded.setBackground(100, 100, 100);
		PenguinReloaded.setItemSpacing(5, 5);
		PenguinReloaded.setHighlightColor(255, 255, 255);
		PenguinReloaded.setShadowColor(100, 100, 100);
		PenguinReloaded.setSelectedColor(255, 0, 0);
		PenguinReloaded.setHoveredColor(255, 255, 0);
		// Menu text starts two thirds down the height of sprite 238, minus one font line, plus 5
		// pixels, and never above the top of the screen.
		menuTopY = (PenguinReloaded.spriteHeight(238) << 1) / 3
				- PenguinReloaded.fontHeight(menuFont);
		menuTopY += 5;
		if (menuTopY < 0) {
			menuTopY = 0;
		}

		PenguinReloaded.setLineSpacing(GameView.menuTopY);
	}

	private static void releaseMenuState() {
		PenguinReloaded.releaseImage(7);
		PenguinReloaded.releaseImage(32);
	}

	/**
	 * Draws the title step: 0 a splash image on white, 1 a second image with a credit line, 2 the
	 * language list with the sliding header, 3 the sound prompt.
	 */
	private void drawMenuScreen(Graphics g) {
		switch (subState) {
		case 0:
			PenguinReloaded.fillScreen(g, 255, 255, 255);
			PenguinReloaded.drawSprite(g, 7,
					centerX - PenguinReloaded.spriteWidth(7) / 2,
					centerY - PenguinReloaded.spriteHeight(7) / 2);
			return;
		case 1:
			PenguinReloaded.fillScreen(g, 0, 0, 0);
			PenguinReloaded.drawSprite(g, 32,
					centerX - PenguinReloaded.spriteWidth(32) / 2,
					centerY - PenguinReloaded.spriteHeight(32) / 2);
			PenguinReloaded.setBackground(0, 0, 0);
			PenguinReloaded.drawTextCentered(g, "(c) Brightwave 2006", centerX,
					screenHeight - 1 - PenguinReloaded.fontHeight(g.getFont()), 255,
					255, 255, 3);
			return;
		case 2:
			PenguinReloaded.fillScreen(g, 0, 0, 0);
			PenguinReloaded.setSelectedColor(255, 255, 255);
			drawSlideIn(g, PenguinReloaded.listCursor,
					PenguinReloaded.listItems.length - 1);
			PenguinReloaded.drawList(g);
			return;
		case 3:
			PenguinReloaded.fillScreen(g, 0, 0, 0);
			PenguinReloaded.drawMenu(g);
			break;
		default:
			break;
		}
	}

	/**
	 * Moves the language list with the keys and, on fire or left soft key, stores the cursor as
	 * the language and saves.
	 */
	private static boolean confirmLanguage() {
		PenguinReloaded.navigateList(GameView.pressedKeys, GameView.frameTicks);
		if ((GameView.pressedKeys & 0x30) != 0) {
			PenguinReloaded.languageIndex = (byte) PenguinReloaded.listCursor;
			PenguinReloaded.badLanguage = false;
			PenguinReloaded.saveGame();
			return true;
		}
		return false;
	}

	/**
	 * Advances the title sequence: step 0 waits 3000 ticks or any key, step 1 waits 7000 ticks or
	 * any key, step 2 asks for the language only when none was found, step 3 asks about sound, and
	 * reaching step 4 moves to the menus.
	 */
	private byte updateTitle() {
		boolean advance = false;

		switch (subState) {
		case 1:
			stateTimer += frameTicks;
			if (stateTimer >= 7000 || pressedKeys != 0) {
				stateTimer = 0;
				advance = true;
			}
			break;
		case 2:
			advance = confirmLanguage();
			GameView.showArrows = true;
			break;
		case 3:
			PenguinReloaded.scrollMenu(pressedKeys, frameTicks);
			if ((pressedKeys & 0x30) != 0 || (pressedKeys & 0x40) != 0) {
				// Fire or left soft key turns sound on; the right soft key alone turns it off.
				PenguinReloaded.soundEnabled = (pressedKeys & 0x30) != 0;
				PenguinReloaded.clearMenu();
				advance = true;
				popState();
			}
			GameView.showArrows = true;
			break;
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			if ((pressedKeys & 0x30) != 0) {
				return 2;
			}

			if (stateTimeout == -1L) {
				stateTimer = 0;
				advance = true;
			}
			break;
		// Step 0 and any step outside the listed ones use the short timer.
		default:
			stateTimer += frameTicks;
			if ((subState <= 3 && stateTimer >= 3000) || pressedKeys != 0) {
				stateTimer = 0;
				advance = true;
			}
			break;
		}

		if (advance) {
			++subState;
			// The language list is only shown when no language was found; otherwise step 2 is
			// skipped straight to the sound prompt.
			if (subState == 2 && PenguinReloaded.badLanguage) {
				preload(450);
				levelNames = new String[levelNameIds.length];
				GameView.itemIcons = new short[levelNames.length];

				for (int i = 0; i < levelNames.length; ++i) {
					GameView.itemIcons[i] = 449;
					levelNames[i] = PenguinReloaded.getString(levelNameIds[i]);
				}

				showItems(PenguinReloaded.languageNames, -15);
				pushState((byte) 7);
			} else if (subState == 2) {
				++subState;
			}

			GameView.stateTimeout = 0L;
			// Removes the state pushed for the language list before pushing the sound prompt's
			// state.
			if (subState == 3) {
				popState();
				showPopup(PenguinReloaded.wrapText(
						PenguinReloaded.localize(PenguinReloaded.soundLabels),
						viewWidth, menuFont));
				pushState((byte) 2);
			}

			if (subState >= 4) {
				return 2;
			}
		}

		return 0;
	}

	/**
	 * Shows a plain list with the shared level icons and no disabled entries; showItemsFlagged
	 * adds disabled flags.
	 */
	private static void showItems(String[] items, int paramA) {
		showItemList(items, itemIcons, null, null, (short) -1);
	}

	private static void showItemsFlagged(String[] items, int paramA,
			boolean[] disabled, short cursorIcon) {
		showItemList(items, itemIcons, null, disabled, cursorIcon);
	}

	/**
	 * Shows a list below the menu header. Disabled entries use an orange colour, and the text
	 * column is limited to the header image's width so the list lines up with it.
	 */
	private static void showItemList(String[] items, short[] icons,
			short[] highlightIcons, boolean[] disabled, short cursorIcon) {
		PenguinReloaded.setSelectedColor(240, 240, 240);
		PenguinReloaded.setBackground(0, 0, 0);
		PenguinReloaded.disabledRed = 255;
		PenguinReloaded.disabledGreen = 141;
		PenguinReloaded.disabledBlue = 0;
		GameView.headerWidth = PenguinReloaded.spriteWidth(17);
		GameView.textWidth = Math.min(GameView.viewWidth, GameView.headerWidth);
		int top = GameView.menuSpacing;
		PenguinReloaded.initList(items, icons, highlightIcons, disabled, cursorIcon, false,
				GameView.offsetX, GameView.offsetY + top,
				GameView.viewWidth, GameView.viewHeight - top, 5,
				GameView.menuFont, 204, 204, 204, 1, true);
	}

	/**
	 * Shows a full-width white text popup; showTextPopup instead centres a column as wide as the
	 * header on a black background.
	 */
	private static void showPopup(String[] lines) {
		showSelectPopup(lines, 255, 255, 255, GameView.offsetX,
				GameView.viewWidth, 0);
	}

	private static void showTextPopup(String[] lines) {
		int x = (screenWidth - GameView.textWidth) / 2;
		PenguinReloaded.bgRed = 0;
		PenguinReloaded.bgGreen = 0;
		PenguinReloaded.bgBlue = 0;
		showSelectPopup(lines, 255, 255, 255, x, GameView.textWidth, 1);
	}

	/**
	 * Popups use single-pixel line spacing, so callers that return to a list must restore the
	 * list's spacing afterwards.
	 */
	private static void showSelectPopup(String[] items, int red, int green,
			int blue, int x, int popupW, int alignment) {
		PenguinReloaded.setLineSpacing(1);
		PenguinReloaded.initMenu(items, x, GameView.offsetY + 5,
				popupW, viewHeight - 5, 7, GameView.menuFont, red, green,
				blue, alignment, true);
	}

	/**
	 * Rebuilds every menu text in the current language and the level lock flags, used after a
	 * language change, reset or unlock.
	 */
	private void reloadLabels() {
		unloadLabels();
		loadLabels();
	}

	/**
	 * Builds each menu's item texts in the current language. The settings list has an empty entry
	 * at position 3; drawMenuState skips such entries when placing the cursor.
	 */
	private void loadLabels() {
		String[] labels = new String[] {
				PenguinReloaded.localize(PenguinReloaded.playLabels),
				PenguinReloaded.localize(PenguinReloaded.highScoresLabels),
				PenguinReloaded.localize(PenguinReloaded.optionsLabels),
				PenguinReloaded.localize(PenguinReloaded.helpLabels),
				PenguinReloaded.localize(PenguinReloaded.creditsLabels),
				PenguinReloaded.localize(PenguinReloaded.quitLabels) };
		mainMenuItems = new String[labels.length];

		for (int i = 0; i < labels.length; ++i) {
			mainMenuItems[i] = labels[i];
		}

		labels = new String[] {
				PenguinReloaded.localize(PenguinReloaded.soundLabels),
				PenguinReloaded.localize(PenguinReloaded.vibratorLabels),
				PenguinReloaded.localize(PenguinReloaded.languageLabels),
				null,
				PenguinReloaded.localize(PenguinReloaded.resetLabels) };
		settingsItems = new String[labels.length];

		for (int i = 0; i < labels.length; ++i) {
			settingsItems[i] = labels[i];
		}

		labels = new String[] {
				PenguinReloaded.localize(PenguinReloaded.offLabels),
				PenguinReloaded.localize(PenguinReloaded.lowLabels),
				PenguinReloaded.localize(PenguinReloaded.normalLabels) };
		soundItems = new String[labels.length];

		for (int i = 0; i < labels.length; ++i) {
			soundItems[i] = labels[i];
		}

		labels = new String[] {
				PenguinReloaded.localize(PenguinReloaded.offLabels),
				PenguinReloaded.localize(PenguinReloaded.onLabels) };
		vibrationItems = new String[labels.length];

		for (int i = 0; i < labels.length; ++i) {
			vibrationItems[i] = labels[i];
		}

		labels = new String[] {
				PenguinReloaded.localize(PenguinReloaded.controlsLabels),
				PenguinReloaded.localize(PenguinReloaded.instructionsLabels) };
		helpItems = new String[labels.length];

		for (int i = 0; i < labels.length; ++i) {
			helpItems[i] = labels[i];
		}

		// Every level entry shares icon 449.
		levelNames = new String[levelNameIds.length];
		GameView.itemIcons = new short[levelNames.length];

		for (int i = 0; i < levelNames.length; ++i) {
			GameView.itemIcons[i] = 449;
			levelNames[i] = PenguinReloaded.getString(levelNameIds[i]);
		}

		// Levels above the highest unlocked one are disabled: with maxUnlockedLevel 2, entries 3
		// and up cannot be chosen.
		if (GameView.itemDisabled == null) {
			GameView.itemDisabled = new boolean[levelNames.length];

			for (int i = 0; i < levelNames.length; ++i) {
				GameView.itemDisabled[i] = i > GameView.maxUnlockedLevel;
			}
		}
	}

	/**
	 * Drops all menu texts and the lock flags so loadLabels rebuilds them.
	 */
	private void unloadLabels() {
		mainMenuItems = null;
		settingsItems = null;
		soundItems = null;
		vibrationItems = null;
		helpItems = null;
		levelNames = null;
		GameView.itemDisabled = null;
		GameView.itemIcons = null;
		System.gc();
	}

	/**
	 * Shows the language list with both the cursor and the hover mark on the current language.
	 */
	private void openLanguageMenu() {
		menuMode = 4;
		showItems(languageItems, 5);
		PenguinReloaded.setListCursor(PenguinReloaded.languageIndex);
		PenguinReloaded.setHoverIndex(PenguinReloaded.languageIndex);
	}

	/**
	 * Menu screen setup: loads the cursor animations and texts, then opens the language list if no
	 * language is known yet, or the main menu otherwise. Music starts a second after the menu
	 * first appears.
	 */
	private void enterMenu() {
		animatedHeight = 0;
		preload(450);
		preload(448);
		preload(452);
		preload(451);
		preload(238);
		// Lists start below the menu header, whose height this measures.
		GameView.menuSpacing = resourceHeight(117);
		release(238);
		PenguinReloaded.setLineSpacing(GameView.menuTopY);
		loadLabels();
		subMenuState = 0;
		languageItems = new String[PenguinReloaded.languageNames.length];

		for (int i = 0; i < PenguinReloaded.languageNames.length; ++i) {
			languageItems[i] = PenguinReloaded.languageNames[i];
		}

		if (PenguinReloaded.badLanguage) {
			openLanguageMenu();
			pushState((byte) 7);
		}

		if (!PenguinReloaded.badLanguage) {
			showItems(mainMenuItems, GameView.menuTopY);
			GameView.menuMode = 0;
			pushState((byte) 6);
		}

		menuMusicPending = true;
	}

	/**
	 * Removes the menu's state, list, texts and music and frees the cursor animations loaded by
	 * enterMenu.
	 */
	private void leaveMenu() {
		popState();
		PenguinReloaded.clearList();
		unloadLabels();
		languageItems = null;
		PenguinReloaded.stopMusic();
		PenguinReloaded.unloadDataBlock(37);
		release(450);
		release(448);
		release(452);
		release(451);
	}

	// Slides the header image in according to the list progress
	private void drawSlideIn(Graphics g, int progress, int total) {
		// Header position: the list progress scales between the label height and the full sprite
		// height, plus 46 pixels. With sprite height 200, label height 40, screen height 208 and
		// five steps, step 0 gives y 54 and step 5 gives 214.
		int labelHeight = PenguinReloaded.labelTable[2][2];
		int spriteHeight = PenguinReloaded.spriteHeight(17);
		int y = progress * (spriteHeight - labelHeight) / total + (screenHeight - spriteHeight) + 46;
		// Eases the header towards its target by one eleventh of the gap per frame.
		animatedHeight = (animatedHeight * 10 + y) / 11;
		int x = (screenWidth - GameView.headerWidth) / 2;
		// A coloured band fills the gap above the header when the screen is taller than the sprite
		// minus 46 pixels.
		if (screenHeight - spriteHeight > -46) {
			PenguinReloaded.setColorRgb(g, 4, 138, 172);
			g.fillRect(x, 0, GameView.headerWidth, animatedHeight);
		}

		drawAnimation(g, GameView.frameTicks, 441,
				GameView.centerX, animatedHeight,
				GameView.lastFrameTime, true);
		// Blacks out the sides when the header is narrower than the screen.
		if (x > 0) {
			PenguinReloaded.setColorRgb(g, 0, 0, 0);
			g.fillRect(0, 0, x, screenHeight);
			g.fillRect(x + GameView.headerWidth, 0, screenWidth, screenHeight);
		}
	}

	/**
	 * Slides the header in proportion to how far a scrolling popup has been scrolled.
	 */
	private void drawScrollMenu(Graphics g) {
		int total = PenguinReloaded.menuLineHeight()
				* PenguinReloaded.menuItems.length - screenHeight;
		int progress;
		// When the scroll passes the scrollable range, including a popup shorter than the screen,
		// the header is shown as fully slid in.
		if ((progress = -PenguinReloaded.menuScroll) > total) {
			progress = 1;
			total = 1;
		}

		drawSlideIn(g, progress, total);
		PenguinReloaded.drawMenu(g);
	}

	/**
	 * Draws the menu screen: steps 1 to 3 show a scrolling popup, otherwise the list with a cursor
	 * animation that glides down to the selected row.
	 */
	private void drawMenuState(Graphics g) {
		switch (subMenuState) {
		case 1:
		case 2:
		case 3:
			drawScrollMenu(g);
			return;
		default:
			PenguinReloaded.fillScreen(g, 255, 255, 255);
			drawSlideIn(g, PenguinReloaded.listCursor,
					PenguinReloaded.listItems.length - 1);
			PenguinReloaded.drawList(g);
			int row = -1;

			// Counts only filled entries up to the cursor, so empty entries in a list take no row.
			for (int i = 0; i < PenguinReloaded.listItems.length; ++i) {
				if (PenguinReloaded.listItems[i] != null) {
					++row;
				}

				if (i == PenguinReloaded.listCursor) {
					break;
				}
			}

			int targetY = PenguinReloaded.listY + PenguinReloaded.listScroll + row
					* PenguinReloaded.listLineHeight();
			int cursorAnim = 451;
			// The cursor only glides downwards, by one row per 170 ticks; a target above it is
			// reached at once.
			if (listScrollY < targetY) {
				listScrollY += PenguinReloaded.listLineHeight() * frameTicks / 170;
			}

			if (listScrollY >= targetY) {
				listScrollY = targetY;
				cursorAnim = 448;
			}

			// A disabled row shows its own cursor animation instead of the glide or rest one.
			if (PenguinReloaded.listDisabled != null
					&& PenguinReloaded.listDisabled[PenguinReloaded.listCursor]) {
				cursorAnim = 452;
			}

			drawAnimation(g, GameView.frameTicks, cursorAnim,
					halfWidth, listScrollY, lastFrameTime, true);
			// Menu music starts once, a second after the first menu frame.
			if (GameView.firstFrame) {
				GameView.menuShownTime = System.currentTimeMillis();
				GameView.firstFrame = false;
			}

			if (GameView.menuMusicPending
					&& System.currentTimeMillis() - GameView.menuShownTime > 1000L) {
				PenguinReloaded.loadDataBlock(37);
				PenguinReloaded.playMusic(37, true);
				GameView.menuMusicPending = false;
			}
			return;
		}
	}

	/**
	 * Fills black bands around an image centred on the screen; the bottom band is 5 pixels taller
	 * than the top gap.
	 */
	private static final void drawLetterbox(Graphics g, int imageW, int imageH) {
		int x0 = (screenWidth - imageW) / 2;
		int y0 = (screenHeight - imageH) / 2;
		PenguinReloaded.setColor(g, 0);
		g.fillRect(0, 0, screenWidth, y0);
		g.fillRect(0, y0, x0, imageH);
		g.fillRect(x0 + imageW, y0, x0, imageH);
		g.fillRect(0, y0 + imageH, screenWidth, y0 + 5);
	}

	/**
	 * Handles the menu screen and returns 6 for credits or 3 to start a level, otherwise 0. Steps
	 * 1 to 3 are confirmation or text popups; step 0 navigates the list chosen by menuMode.
	 */
	private byte updateMenu() {
		boolean done = false;
		byte nextState = 0;
		switch (subMenuState) {
		// Quit prompt: fire or left soft key quits the game, the right soft key goes back to the
		// main list.
		case 1:
			PenguinReloaded.scrollMenu(pressedKeys, frameTicks);
			if ((pressedKeys & 0x20) == 0 && (pressedKeys & 0x10) == 0) {
				if ((pressedKeys & 0x40) != 0) {
					popState();
					PenguinReloaded.clearMenu();
					subMenuState = 0;
					PenguinReloaded.setLineSpacing(GameView.menuTopY);
				}

				return 0;
			}

			// Exits straight away; nothing after this runs in the frame.
			owner.exitGame();
			return 0;
		// Text popup: either confirming key closes it; nextState 6 is then pushed as the new
		// soft-key state.
		case 2:
			PenguinReloaded.scrollMenu(pressedKeys, frameTicks);
			if ((pressedKeys & 0x20) == 0 && (pressedKeys & 0x10) == 0) {
				return 0;
			}

			popState();
			PenguinReloaded.clearMenu();
			subMenuState = 0;
			PenguinReloaded.setLineSpacing(GameView.menuTopY);
			nextState = 6;
			break;
		// Reset prompt: confirming resets settings, saves and rebuilds texts; either answer
		// returns to the list, and pendingMenuReturn makes the next resume show state 3.
		case 3:
			PenguinReloaded.scrollMenu(pressedKeys, frameTicks);
			if ((pressedKeys & 0x20) == 0 && (pressedKeys & 0x10) == 0) {
				if ((pressedKeys & 0x40) != 0) {
					done = true;
				}
			} else {
				PenguinReloaded.resetSettings();
				PenguinReloaded.saveGame();
				done = true;
				reloadLabels();
			}

			if (done) {
				popState();
				PenguinReloaded.clearMenu();
				subMenuState = 0;
				PenguinReloaded.setLineSpacing(GameView.menuTopY);
				pendingMenuReturn = true;
				nextState = 6;
				break;
			}
			return 0;
		// List navigation; choice is the index picked this frame, and the -1 result for no pick
		// falls to the default branches.
		default: {
			int choice = PenguinReloaded.navigateList(pressedKeys, frameTicks);
			switch (menuMode) {
			case 0: {
				// The right soft key on the main list jumps the cursor to the last item instead of
				// leaving.
				if ((pressedKeys & 0x40) != 0) {
					PenguinReloaded.setListCursor(mainMenuItems.length - 1);
					return 0;
				}
				byte popupState;
				switch (choice) {
				// Level select starts on the highest unlocked level, or on the first level once
				// all are unlocked.
				case 0: {
					GameView.menuMode = 6;
					PenguinReloaded.clearList();
					showItemsFlagged(levelNames, GameView.menuTopY,
							GameView.itemDisabled, (short) -1);
					int cursor = 0;
					if (GameView.maxUnlockedLevel != levelNames.length - 1) {
						cursor = GameView.maxUnlockedLevel;
					}

					PenguinReloaded.setListCursor(cursor);
					return 0;
				}
				case 1: {
					// High-score text: a heading and three numbered entries joined with '=',
					// wrapped into popup lines.
					String text = PenguinReloaded.localize(PenguinReloaded.highScoresLabels)
							+ '=' + '=';

					for (int i = 0; i < 3; ++i) {
						text = text + "" + (i + 1) + "/-  "
								+ PenguinReloaded.highScoreTable[i] + '=';
					}

					String[] lines = PenguinReloaded.wrapText(text, GameView.textWidth, menuFont);
					subMenuState = 2;
					showTextPopup(lines);
					popupState = 7;
					break;
				}
				case 2:
					GameView.menuMode = 1;
					PenguinReloaded.clearList();
					showItems(settingsItems, GameView.menuTopY);
					return 0;
				case 3:
					GameView.menuMode = 5;
					PenguinReloaded.clearList();
					showItems(helpItems, GameView.menuTopY);
					return 0;
				case 4:
					return 6;
				case 5: {
					String[] lines = PenguinReloaded.wrapText(
							PenguinReloaded.localize(PenguinReloaded.quitPrompts),
							GameView.textWidth, menuFont);
					subMenuState = 1;
					showTextPopup(lines);
					popupState = 2;
					break;
				}
				default:
					return 0;
				}

				pushState(popupState);
				return 0;
			}
			// Settings list; the right soft key returns to the main list with the cursor on the
			// settings item.
			case 1: {
				if ((pressedKeys & 0x40) != 0) {
					GameView.menuMode = 0;
					PenguinReloaded.clearList();
					showItems(mainMenuItems, GameView.menuTopY);
					PenguinReloaded.setListCursor(2);
					return 0;
				}
				byte popupState;
				switch (choice) {
				case 0: {
					GameView.menuMode = 2;
					PenguinReloaded.clearList();
					showItems(soundItems, GameView.menuTopY);
					// The sound list is off, low, normal, so an enabled volume v selects row v +
					// 1.
					int cursor = 0;
					if (PenguinReloaded.soundEnabled) {
						cursor = PenguinReloaded.soundVolume + 1;
					}

					PenguinReloaded.setListCursor(cursor);
					PenguinReloaded.setHoverIndex(cursor);
					popupState = 3;
					break;
				}
				case 1: {
					GameView.menuMode = 3;
					PenguinReloaded.clearList();
					showItems(vibrationItems, GameView.menuTopY);
					int cursor = PenguinReloaded.vibrationEnabled ? 1 : 0;
					PenguinReloaded.setListCursor(cursor);
					PenguinReloaded.setHoverIndex(cursor);
					popupState = 3;
					break;
				}
				case 2:
					openLanguageMenu();
					popupState = 3;
					break;
				case 4: {
					String[] lines = PenguinReloaded.wrapText(
							PenguinReloaded.localize(PenguinReloaded.deleteSavesPrompts),
							GameView.textWidth, menuFont);
					subMenuState = 3;
					showTextPopup(lines);
					popupState = 2;
					break;
				}
				default:
					return 0;
				}

				pushState(popupState);
				return 0;
			}
			// Sound choice: row 0 turns sound off, rows 1 and 2 set volume 0 and 1; the choice is
			// saved and the menu music follows it at once.
			case 2:
				if ((pressedKeys & 0x40) != 0) {
					done = true;
				} else if (choice != -1) {
					done = true;
					if (choice == 0) {
						PenguinReloaded.soundEnabled = false;
					} else {
						PenguinReloaded.soundEnabled = true;
						PenguinReloaded.soundVolume = (byte) (choice - 1);
					}

					PenguinReloaded.saveGame();
					if (PenguinReloaded.soundEnabled) {
						if (PenguinReloaded.dataBlocks[37] == null) {
							PenguinReloaded.loadDataBlock(37);
						}

						PenguinReloaded.playMusic(37, true);
					} else {
						PenguinReloaded.stopMusic();
						PenguinReloaded.unloadDataBlock(37);
					}
				}

				if (done) {
					popState();
					PenguinReloaded.clearList();
					showItems(settingsItems, GameView.menuTopY);
					PenguinReloaded.setListCursor(0);
					GameView.menuMode = 1;
					// After closing, the settings list is shown again and pendingMenuReturn is set
					// for handleSuspend.
					pendingMenuReturn = true;
					nextState = 6;
					break;
				}
				return 0;
			case 3:
				if ((pressedKeys & 0x40) != 0) {
					done = true;
				} else if (choice != -1) {
					done = true;
					PenguinReloaded.vibrationEnabled = choice != 0;
					PenguinReloaded.saveGame();
					if (PenguinReloaded.vibrationEnabled) {
						PenguinReloaded.vibrate(200);
					} else {
						PenguinReloaded.stopVibration();
					}
				}

				if (done) {
					popState();
					PenguinReloaded.clearList();
					showItems(settingsItems, GameView.menuTopY);
					PenguinReloaded.setListCursor(1);
					GameView.menuMode = 1;
					pendingMenuReturn = true;
					nextState = 6;
					break;
				}
				return 0;
			// Language choice: saves the language and rebuilds all texts; when the list was forced
			// at start-up, leaving it opens the main list instead of settings.
			case 4:
				// The right soft key cannot close a forced language list.
				if (!PenguinReloaded.badLanguage && (pressedKeys & 0x40) != 0) {
					done = true;
				} else if (choice != -1) {
					done = true;
					PenguinReloaded.languageIndex = (byte) choice;
					updateLanguageFlag();
					PenguinReloaded.saveGame();
					reloadLabels();
				}

				if (done) {
					popState();
					PenguinReloaded.clearList();
					if (PenguinReloaded.badLanguage) {
						PenguinReloaded.badLanguage = false;
						showItems(mainMenuItems, 0);
						GameView.menuMode = 0;
						nextState = 6;
						break;
					}
					showItems(settingsItems, 0);
					PenguinReloaded.setListCursor(2);
					GameView.menuMode = 1;
					pendingMenuReturn = true;
					nextState = 6;
					break;
				}
				return 0;
			case 5: {
				if ((pressedKeys & 0x40) != 0) {
					GameView.menuMode = 0;
					PenguinReloaded.clearList();
					showItems(mainMenuItems, GameView.menuTopY);
					PenguinReloaded.setListCursor(3);
					return 0;
				}
				String text;
				int width;
				switch (choice) {
				case 0:
					text = PenguinReloaded.localize(PenguinReloaded.controlsHelpTexts);
					width = GameView.textWidth - 1;
					break;
				case 1:
					text = PenguinReloaded.localize(PenguinReloaded.missionBriefTexts);
					width = GameView.textWidth;
					break;
				default:
					return 0;
				}

				String[] lines = PenguinReloaded.wrapText(text, width, menuFont);
				subMenuState = 2;
				showTextPopup(lines);
				nextState = 7;
				break;
			}
			// Level select: the right soft key goes back, and a pick on an unlocked level sets
			// levelIndex and starts the game screen.
			case 6:
				if ((pressedKeys & 0x40) != 0) {
					GameView.menuMode = 0;
					PenguinReloaded.clearList();
					showItems(mainMenuItems, GameView.menuTopY);
					PenguinReloaded.setListCursor(0);
					return 0;
				}

				if (choice >= 0 && !PenguinReloaded.listDisabled[choice]) {
					levelIndex = choice;
					return 3;
				}
				return 0;
			default:
				return 0;
			}
			break;
		}
		}

		// Only paths that set nextState get here, so the pushed state is always a popup or list
		// state.
		pushState(nextState);
		return 0;
	}

	private static void leaveGame() {
		shutdownGame();
	}

	/**
	 * Game screen: the back-to-menu prompt on a black screen, or the world otherwise.
	 */
	private void drawSubState(Graphics g) {
		if (subMenuState == 1) {
			PenguinReloaded.fillScreen(g, 0, 0, 0);
			PenguinReloaded.drawMenu(g);
			return;
		}
		drawGame(g);
	}

	/**
	 * Back-to-menu prompt: the right soft key resumes the game with its saved state; confirming
	 * records the score and goes to the high-score screen when recordScore returns true, or to the
	 * menus otherwise.
	 */
	private byte updateSubMenu() {
		if (subMenuState == 1) {
			PenguinReloaded.scrollMenu(pressedKeys, frameTicks);
			if ((pressedKeys & 0x20) == 0 && (pressedKeys & 0x10) == 0) {
				if ((pressedKeys & 0x40) != 0) {
					popState();
					clearStateStack();
					// resumeState was captured when the prompt opened, so the game's soft-key
					// state comes back after the stack is cleared.
					if (resumeState != -1) {
						pushState(resumeState);
					}
					PenguinReloaded.clearMenu();
					subMenuState = 0;
				}

				return 0;
			}
			popState();
			clearStateStack();
			PenguinReloaded.clearMenu();
			subMenuState = 0;
			if (PenguinReloaded.recordScore(score)) {
				return 4;
			}
			return 2;
		}
		return updateGame();
	}

	/**
	 * Ending screen setup: after the last level it prepares a timed sequence, otherwise it shows
	 * the high-score text with the score put in place of the placeholder.
	 */
	private void enterEnding() {
		clearStateStack();
		PenguinReloaded.loadImage(17);
		if (gameCompleted) {
			stateTimer = 0;
			subState = 0;
			stateTimeout = 0L;
			endingMusicStarted = false;
		} else {
			showTextPopup(PenguinReloaded.wrapText(PenguinReloaded.replaceDollarInt(
					PenguinReloaded.localize(PenguinReloaded.newHighscoreFormats), score),
					viewWidth, menuFont));
		}

		pushState((byte) 7);
	}

	private void leaveEnding() {
		if (!gameCompleted) {
			PenguinReloaded.clearMenu();
		}

		PenguinReloaded.releaseImage(17);
		popState();
	}

	/**
	 * Draws the ending: the completed game shows letterbox bands once its music has started;
	 * otherwise the image sits at the bottom centre under the high-score popup.
	 */
	private void drawEnding(Graphics g) {
		PenguinReloaded.fillScreen(g, 0, 0, 0);
		int imageW = PenguinReloaded.spriteWidth(17);
		int imageH = PenguinReloaded.spriteHeight(17);
		int x = screenWidth - imageW >> 1;
		if (gameCompleted) {
			if (endingMusicStarted) {
				drawLetterbox(g, imageW, imageH);
			}
		} else {
			int y;
			// The band colour fills any area the image does not cover.
			if ((y = screenHeight - imageH) > 0 || x > 0) {
				PenguinReloaded.setColorRgb(g, 4, 138, 172);
				g.fillRect(0, 0, screenWidth, screenHeight);
			}

			PenguinReloaded.drawSprite(g, 17, x, y);
			PenguinReloaded.drawMenu(g);
		}
	}

	/**
	 * Advances the ending: the completed sequence starts its music on the first frame, then steps
	 * whenever stateTimeout reads -1 and returns to the menus after step 3 or on a confirming key.
	 */
	private byte updateEnding() {
		if (gameCompleted) {
			if (!endingMusicStarted) {
				PenguinReloaded.loadDataBlock(37);
				PenguinReloaded.playMusic(37, false);
				endingMusicStarted = true;
			} else {
				if ((pressedKeys & 0x30) != 0) {
					return 2;
				}

				if (stateTimeout == -1L) {
					stateTimer = 0;
					stateTimeout = 0L;
					++subState;
					if (subState >= 4) {
						return 2;
					}
				}
			}
		} else {
			// High-score popup: scrolls with the keys and closes on fire or left soft key.
			PenguinReloaded.scrollMenu(pressedKeys, frameTicks);
			if ((pressedKeys & 0x30) != 0) {
				return 2;
			}
		}

		return 0;
	}

	/**
	 * Credits setup: wraps the credits text into a popup column and shows it.
	 */
	private void enterCredits() {
		preload(450);
		// compactText is switched off while wrapping so the credits wrap the same way in every
		// language, then restored.
		boolean savedCompact = PenguinReloaded.compactText;
		PenguinReloaded.compactText = false;
		creditsLines = PenguinReloaded.wrapText(
				"The Penguin Menace Reloaded=v00.01.06==(c) BRIGHTWAVE 2006==Keyboards=Alan Brook=Pia Corven=Tom Hallard=Rui Sato=Mei Lando=Otto Varga==Guitar=Ned Palmer=Lia Stone=Kai Moreau==Drums=Sam Wilde=Jon Ferris==Lights=Max Delorme==Chorus=E. Marchetti=T. Olsen=Ivo Berg=Ana Ruiz=Lou Fenn=Eli Brandt==Baton=Paul Granger==Muse & Groupie=Nora Vance & RK==Mille Mercis \u00e0 Lina=pour son sourire...",
				GameView.textWidth, menuFont);
		PenguinReloaded.compactText = savedCompact;
		showTextPopup(creditsLines);
		pushState((byte) 7);
	}

	private void leaveCredits() {
		release(450);
		popState();
		creditsLines = null;
		PenguinReloaded.clearMenu();
	}

	private void drawCreditsScreen(Graphics g) {
		drawScrollMenu(g);
	}

	/**
	 * Scrolls the credits; fire or the left soft key returns to the menus.
	 */
	private static byte updateCredits() {
		PenguinReloaded.scrollMenu(pressedKeys, frameTicks);
		if ((pressedKeys & 0x20) == 0 && (pressedKeys & 0x10) == 0) {
			return 0;
		}
		return 2;
	}

	// Retries until the drawn value lies within [min, max]
	public static long randomBetween(long min, long max) {
		// First pass yields max + 1, which forces a draw. For min 1 and max 6 the range is 6,
		// nextInt() % 6 lies in -5..5, adding 1 gives -4..6, and values below 1 are drawn again,
		// so the result is 1..6.
		long range = max - min + 1L;
		long base = 1L;
		long value;
		for (long offset = max; (value = offset + base) > max || value < min; offset = random.nextInt() % range, base = min) {
		}
		return value;
	}

	/**
	 * Requests a level change: out-of-range indexes go to the first level, sameLevel records a
	 * restart of the current level, and nextMode 2 makes updateMode load the room next frame.
	 */
	private static void setLevel(int index) {
		if (levelIndex != index) {
			previousLevel = levelIndex;
		}

		if (index >= GameView.levelCount) {
			index = startLevelIndex();
		}

		GameView.sameLevel = false;
		if (index == levelIndex) {
			GameView.sameLevel = true;
		}

		levelIndex = index;
		levelVars[0] = (short) GameView.levelIndex;
		nextMode = 2;
	}

	/**
	 * Rebuilds the current level from its data: clears actors, reads the three grids from the
	 * start of the level data, rebuilds tiles and spawned actors, then moves the camera to the
	 * player without easing.
	 */
	private static void loadLevel() {
		bannerEndTime = 0L;
		clearActors();
		PenguinReloaded.stopVibration();
		// The grids are read from the start of the level's data each time.
		readPos = 0;
		levelData = levelDataTable[levelIndex];
		loadLevelGrids();
		toAdd.removeAllElements();
		toRemove.removeAllElements();
		initLevelTiles();
		Actor player = getPlayer();
		pendingActor = null;
		holdTimer = -1L;
		pendingReaction = -1;
		targetCellY = -1;
		targetCellX = -1;
		// Both axes are set directly so the first frame already shows the player instead of
		// panning from the previous position.
		panCameraPlayer(player, 0, false, 0);
		panCameraPlayer(getPlayer(), 1, false, 0);
		levelSwitchTime = -1L;
	}

	private static int startLevelIndex() {
		return 0;
	}

	private static void setHintActive(boolean flag) {
		hintStart = flag ? gameTime : -1L;
	}

	/**
	 * Loads the level tables and sets the base zoom from the first tile's image: a 16-pixel-wide
	 * tile gives 350000 / 16 = 21875 world units per pixel.
	 */
	private static void computeCameraBounds() {
		loadLevelResources();
		int frame;
		preload(frame = tileAction(1, 0, 0));
		targetScale[0] = tileW / resourceWidth(frame);
		targetScale[1] = tileH / resourceHeight(frame);
		release(frame);
	}

	/**
	 * Leaves the game: ends the current mode, frees every image but reloads the arrow image 30
	 * that paint still needs, and resets both modes to none.
	 */
	private static void shutdownGame() {
		leaveCurrentMode();
		PenguinReloaded.releaseAllImages();
		PenguinReloaded.loadImage(30);
		nextMode = -1;
		mode = -1;
		popState();
	}

	/**
	 * Runs the current game mode for one frame. A requested mode change runs the leave and enter
	 * steps instead and skips the update that frame.
	 */
	private static byte updateMode() {
		byte result = 0;
		if (nextMode != mode) {
			instance.transitionPhase = 1;
			leaveCurrentMode();
			mode = nextMode;
			enterCurrentMode();
			instance.transitionPhase = 0;
			return 0;
		}

		switch (mode) {
		case 0:
			result = updatePlay();
			break;
		case 2:
			result = updateRoom();
			break;
		default:
			break;
		}

		// The game clock only advances while no message is shown, the player is not looking
		// around, and a hold has not frozen actors with flags[4] equal to 4.
		if (!messageShowing && !lookingAround && (holdTimer != 0L || flags[4] != 4)) {
			gameTime += frameTicks;
		}
		return result;
	}

	private static void enterMode() {
		switch (mode) {
		case 0:
			enterPlayMode();
			return;
		case 2:
			enterLoadMode();
			break;
		default:
			break;
		}
	}

	private static void exitMode() {
		switch (mode) {
		case 0:
			exitPlayMode();
			return;
		case 2:
			exitLoadMode();
			break;
		default:
			break;
		}
	}

	/**
	 * Load-mode setup: shows the level name with a progress bar, loads the level's theme script
	 * into slot 2 and rebuilds the actor pools for this level.
	 */
	private static void loadRoom() {
		startLoading(levelSpawnLists[levelIndex].length);
		GameView.loadingLines = PenguinReloaded.wrapText(
				PenguinReloaded.getString(levelNameIds[levelIndex]), gameWidth, menuFont);
		// -1 gives updateRoom one idle frame so the loading screen paints before the first
		// preload.
		loadStep = -1;
		pushState((byte) 1);
		short script;
		// A theme id of 0 or less means the level has no theme script.
		if ((script = GameView.levelThemes[levelIndex]) > 0) {
			loadScript(script, 2);
		}

		// Group 0 is sized per level, later groups from the resource table; level 12 gets exactly
		// three actors in group 1.
		for (int group = 0; group < spawnTypeCount; ++group) {
			short count;
			if (group == 0) {
				count = levelActorCounts[levelIndex];
			} else {
				count = spawnCounts[group];
				if (levelIndex == 12 && group == 1) {
					count = 3;
				}
			}

			actorPool[group] = new Actor[count];

			for (int i = 0; i < count; ++i) {
				actorPool[group][i] = newActor();
			}
		}

		// Restarting the same level skips updateRoom's step-by-step preloading, so everything is
		// loaded here in one go.
		if (sameLevel) {
			startLoading(levelSpawnLists[levelIndex].length);

			for (int i = 0; i < levelSpawnLists[levelIndex].length; ++i) {
				preload(levelSpawnLists[levelIndex][i]);
			}
		}
	}

	/**
	 * Leaves load mode: builds the level, hides the bar and removes the loading state.
	 */
	private static void closeRoom() {
		startLevel();
		stopLoading();
		popState();
	}

	/**
	 * Preloads one spawn resource per frame so the bar can repaint between them; when all are
	 * done, or the level is being restarted, it requests play mode.
	 */
	private static byte updateRoom() {
		int count = levelSpawnLists[levelIndex].length;
		if (loadStep < 0 && !sameLevel) {
			++loadStep;
		} else if (loadStep < count && !sameLevel) {
			instance.transitionPhase = 2;
			preload(levelSpawnLists[levelIndex][loadStep++]);
		} else {
			nextMode = 0;
		}

		// Forces a bar update while loading runs past the expected count.
		if (loadProgress > levelSpawnLists[levelIndex].length) {
			requestRepaint();
		}

		instance.transitionPhase = 0;
		return 0;
	}

	/**
	 * Play starts at double the target scale, zoomed out, and drawWorld eases it in; state 12
	 * shows the play arrows.
	 */
	private static void startPlay() {
		cameraScale[0] = targetScale[0] << 1;
		cameraScale[1] = targetScale[1] << 1;
		pushState((byte) 12);
		clearInput();
		PenguinReloaded.stopVibration();
		System.gc();
	}

	/**
	 * Frees the previous level's resources after play ends, unless the level was only restarted.
	 */
	private static void finishPlay() {
		popState();
		if (previousLevel >= 0 && !sameLevel) {
			for (int i = 0; i < levelSpawnLists[previousLevel].length; ++i) {
				release(levelSpawnLists[previousLevel][i]);
			}
		}
	}

	/**
	 * Hint is ready 3000 ticks after it became active.
	 */
	private static boolean isHintReady() {
		if (isHintActive() && gameTime - hintStart > 3000L) {
			return true;
		}
		return false;
	}

	public static boolean isHintActive() {
		if (hintStart > 0L && hintConditionMet()) {
			return true;
		}
		return false;
	}

	/**
	 * Play mode: shows queued messages first, then updates actors and the camera, puts fallen
	 * actors back on the listed levels and restarts the level once a scheduled restart time
	 * passes.
	 */
	private static byte updatePlay() {
		if (messageShowing) {
			// On the first message frame the message's soft-key state 7 is pushed; when messages
			// end, it is swapped back to state 12.
			if (!introShown) {
				introShown = true;
				pushState((byte) 7);
			}

			// Messages wait until the zoom has settled before they react to keys.
			if (cameraScale[0] == targetScale[0]) {
				boolean dismiss = false;
				// A text popup that has not been built yet is built now; a timed animation ends by
				// itself when popupTimer drops below zero.
				if (popupMode >= 0) {
					if (PenguinReloaded.menuItems == null) {
						showNextMessage();
						return 0;
					}

					PenguinReloaded.scrollMenu(pressedKeys, frameTicks);
				} else if (popupTimer < 0L) {
					dismiss = true;
				}

				// A key only dismisses a message after messageDelay ticks, so a press meant for
				// the game does not skip it.
				if ((pressedKeys & 0x30) != 0 && lastFrameTime - messageShownAt > messageDelay) {
					dismiss = true;
				}

				if (dismiss) {
					if (popupMode >= 0) {
						PenguinReloaded.clearMenu();
					} else {
						release(popupImageId);
					}

					showNextMessage();
				}

				return 0;
			}
		} else if (introShown && !messageShowing) {
			introShown = false;
			popState();
			pushState((byte) 12);
		}

		if (isHintReady()) {
			completeLevel();
		}

		updateGameplay(gameTime, frameTicks);

		// On these levels a teleported player below the world, or in level 12 one that arrived
		// from cell (4, 14), is put one row below the last landing cell; a falling creature of
		// state 5 and phase 3 or 4 goes to the landing cell itself.
		if (levelIndex == 5 || levelIndex == 6 || levelIndex == 12
				|| levelIndex == 7 || levelIndex == 11) {
			if ((getPlayer().getY() < 0
					|| levelIndex == 12 && lastCellX == 4 && lastCellY == 14)
					&& getPlayer().tagged) {
				getPlayer().setX(spawnCellX * tileW + tileW / 2);
				getPlayer().setY((spawnCellY - 1) * tileH + tileH / 2);
				lastCellX = 0;
				lastCellY = 0;
			}

			Enumeration e = actors.elements();

			while (e.hasMoreElements()) {
				Actor actor = (Actor) e.nextElement();
				if (actor.getY() < 0 && actor.state == 5
						&& (actor.phase == 3 || actor.phase == 4)) {
					actor.setX(spawnCellX * tileW + tileW / 2);
					actor.setY(spawnCellY * tileH + tileH / 2);
					break;
				}
			}
		}

		// Restart scheduled by setPendingActor: the same level is requested again and the save is
		// reloaded.
		if (levelSwitchTime > 0L && gameTime > levelSwitchTime) {
			setLevel(levelIndex);
			levelSwitchTime = -1L;
			reloadLevel();
		}

		return 0;
	}

	private static void resetRun() {
		setHintActive(false);
		resetLevelState();
	}

	/**
	 * Clears script memory: level variables to -1, flags to 0 and both page indexes to 0.
	 */
	private static void clearScriptState() {
		for (int i = 0; i < levelVars.length; ++i) {
			levelVars[i] = -1;
		}

		for (int i = 0; i < flags.length; ++i) {
			flags[i] = 0;
		}

		for (int i = 0; i < 2; ++i) {
			scriptPages[i] = 0;
		}
	}

	/**
	 * Schedules a level restart 2000 ticks later and focuses the camera on the given actor; later
	 * calls are ignored until the restart happens.
	 */
	public static void setPendingActor(Actor actor) {
		if (levelSwitchTime == -1L) {
			pendingActor = actor;
			if (PenguinReloaded.vibrationEnabled) {
				PenguinReloaded.vibrate(500);
			}

			levelSwitchTime = gameTime + 2000L;
		}
	}

	private static void addScore(int points) {
		score += points;
	}

	/**
	 * A key release clears the switch latch whatever key it was.
	 */
	private static void clearLatched(int keyBits) {
		if (switchLatched) {
			switchLatched = false;
		}
	}

	/**
	 * Marks every live actor as free in its pool before emptying the list, so spawnActor can reuse
	 * them.
	 */
	private static void clearActors() {
		Enumeration e = actors.elements();

		while (e.hasMoreElements()) {
			((Actor) e.nextElement()).pooled = true;
		}

		actors.removeAllElements();
	}

	/**
	 * Actors on draw layer 0 go to the front, so they are updated and drawn before all others; an
	 * actor already present is not added twice.
	 */
	private static void addActor(Actor actor) {
		if (!actors.contains(actor)) {
			if (actor.getDrawLayer() == 0) {
				actors.insertElementAt(actor, 0);
				return;
			}
			actors.addElement(actor);
		}
	}

	private static void removeActor(Actor actor) {
		if (actors.contains(actor)) {
			actors.removeElement(actor);
		}
	}

	/**
	 * Ends a hold on a switch target: clears the flag of the focused actor or of the target tile,
	 * fires event 8 with argument 6 and returns true; returns false when neither has a switch.
	 */
	private static boolean tryReleaseTarget() {
		if (targetCellX == -1 && targetCellY == -1) {
			if (pendingActor != null && pendingActor.kind >= 0) {
				Actor actor = pendingActor;
				flags[pendingActor.kind] = 0;
				actor.typeState = 0;
				pendingActor = null;
				fireEvent((short) 8, (short) 6);
				return true;
			}
		} else {
			// Only tiles with a switch flag count; a target on another tile is left in place.
			int tile = tileIds[targetCellY][targetCellX];
			short switchId;
			if ((switchId = tileKinds[tile]) >= 0) {
				flags[switchId] = 0;
				targetCellY = -1;
				targetCellX = -1;
				fireEvent((short) 8, (short) 6);
				return true;
			}
		}

		return false;
	}

	/**
	 * Updates all actors for one frame: moves the camera to the focus, runs the hold timer,
	 * applies queued adds and removals, updates, resolves movement and collisions in several
	 * passes, then applies impulses.
	 */
	private static void updateActors(long time, long dt) {
		boolean smooth = holdTimer != -1L ? true : holdFlag;
		Actor focus;
		// The camera follows a focused actor, or the player while not activated; a target cell
		// overrides each axis separately.
		if ((focus = pendingActor != null ? pendingActor : getPlayer()) != getPlayer() || focus.activatedAt == -1L) {
			if (targetCellX != -1) {
				panCameraToCell(targetCellX, 0, smooth, 0);
			} else {
				panCameraPlayer(focus, 0, smooth, 0);
			}

			if (targetCellY != -1) {
				panCameraToCell(targetCellY, 1, smooth, 0);
			} else {
				panCameraPlayer(focus, 1, smooth, 0);
			}
		}

		// While a message is zooming in, actors wait until the zoom has settled.
		if (!messageShowing || cameraScale[0] == targetScale[0]) {
			if (pendingActor != null && pendingActor.pooled) {
				if (holdTimer != -1L) {
					holdTimer = -1L;
					flags[4] = 0;
					tryReleaseTarget();
					fireEvent((short) 8, (short) 7);
				} else {
					pendingActor = null;
				}
			}

			// Hold timing: 0 waits until the camera is within two pixels' worth of its target on
			// both axes, then counting starts at 1.
			if (holdTimer != -1L) {
				if (holdTimer == 0L) {
					int limitX = cameraScale[0] << 1;
					int limitY = cameraScale[1] << 1;
					if (Math.abs(cameraPos[0] - cameraTargetPos[0]) < limitX
							&& Math.abs(cameraPos[1] - cameraTargetPos[1]) < limitY) {
						holdTimer += 1L;
					}
				} else {
					holdTimer += dt;
					// After levelVars[1] seconds (counted in ticks) the switch target is released;
					// if nothing was released, the hold ends once the camera has settled, firing
					// event 8 with argument 7.
					if (holdTimer >= levelVars[1] * 1000 && !tryReleaseTarget()) {
						int limitX = cameraScale[0] << 1;
						int limitY = cameraScale[1] << 1;
						if (Math.abs(cameraPos[0] - cameraTargetPos[0]) < limitX
								&& Math.abs(cameraPos[1] - cameraTargetPos[1]) < limitY) {
							holdTimer = -1L;
							fireEvent((short) 8, (short) 7);
							flags[4] = 0;
						}
					}
				}

				// While flags[4] is 4 during a hold, actors stay frozen.
				if (flags[4] == 4) {
					return;
				}
			}

			// Adds and removals requested by the previous frame take effect before any enumeration
			// below.
			flushQueues();
			Enumeration e = actors.elements();

			while (e.hasMoreElements()) {
				Actor actor;
				if (!(actor = (Actor) e.nextElement()).pooled) {
					actor.update(time, dt);
				}
			}

			e = actors.elements();

			while (e.hasMoreElements()) {
				Actor actor;
				if (!(actor = (Actor) e.nextElement()).pooled) {
					actor.decayImpulse(dt);
				}
			}

			// Retries a switch reaction that found nothing to focus on.
			if (pendingReaction != -1) {
				triggerReaction(pendingReaction, pendingReactionType);
			}

			// Movement is resolved before collisions so actors collide at their new positions, and
			// resolved again for actors a collision moved.
			if (!isHintActive()) {
				e = actors.elements();

				while (e.hasMoreElements()) {
					Actor actor;
					if (!(actor = (Actor) e.nextElement()).pooled) {
						if (actor.isActiveMode()) {
							actor.resolveMovement(time);
						}

						actor.positionChanged = false;
					}
				}

				// Each interactable, unpooled, not yet activated actor in active mode tests every
				// other actor; another active-mode actor earlier in the list is skipped because it
				// already tested this pair when it was the outer actor.
				e = actors.elements();

				while (e.hasMoreElements()) {
					Actor actor;
					if ((actor = (Actor) e.nextElement()).isInteractable() && !actor.pooled
							&& actor.activatedAt == -1L && actor.isActiveMode()) {
						Enumeration others = actors.elements();
						// Pairs of movable actors ahead of this one were already handled
						boolean beforeSelf = true;

						while (others.hasMoreElements()) {
							Actor other;
							if ((other = (Actor) others.nextElement()) == actor) {
								beforeSelf = false;
								continue;
							}

							if (beforeSelf && other.isActiveMode()) {
								continue;
							}

							collideActors(actor, other, time, dt);
						}
					}
				}

				e = actors.elements();

				while (e.hasMoreElements()) {
					Actor actor;
					if (!(actor = (Actor) e.nextElement()).pooled
							&& actor.positionChanged && actor.isActiveMode()) {
						actor.resolveMovement(time);
					}
				}
			}

			// Impulses are stepped last, after all collisions of the frame.
			e = actors.elements();

			while (e.hasMoreElements()) {
				Actor actor;
				if (!(actor = (Actor) e.nextElement()).pooled) {
					actor.stepImpulse();
				}
			}

			if (hintConditionMet() && !isHintActive()) {
				setHintActive(true);
			}
		}
	}

	/**
	 * Tests one pair: the actor that can chase the other handles the collision if it overlaps;
	 * otherwise the second actor handles it when it overlaps the first. Both must be live,
	 * interactable and not yet activated.
	 */
	private static boolean collideActors(Actor first, Actor second, long time, long dt) {
		if (second.isInteractable() && !second.pooled && second.activatedAt == -1L
				&& !first.pooled && first.isInteractable() && first.activatedAt == -1L) {
			if (first.canChase(second)) {
				if (first.overlaps(second)) {
					first.collideWith(second, time, dt);
					return true;
				}
			} else if (second.overlaps(first)) {
				second.collideWith(first, time, dt);
				return true;
			}
		}

		return false;
	}

	/**
	 * Applies additions before removals, then empties both queues.
	 */
	private static void flushQueues() {
		Enumeration e = toAdd.elements();

		while (e.hasMoreElements()) {
			addActor((Actor) e.nextElement());
		}

		Enumeration removed = toRemove.elements();

		while (removed.hasMoreElements()) {
			removeActor((Actor) removed.nextElement());
		}

		toAdd.removeAllElements();
		toRemove.removeAllElements();
	}

	/**
	 * Cancels a pending removal if there is one, otherwise queues the addition; the pooled flag
	 * changes at once so spawnActor cannot hand out the same actor twice in a frame.
	 */
	public static void queueActivate(Actor actor) {
		if (actor != null) {
			if (toRemove.contains(actor)) {
				toRemove.removeElement(actor);
			} else {
				toAdd.addElement(actor);
			}

			actor.pooled = false;
		}
	}

	/**
	 * Mirror of queueActivate for removals.
	 */
	public static void queueDeactivate(Actor actor) {
		if (toAdd.contains(actor)) {
			toAdd.removeElement(actor);
		} else {
			toRemove.addElement(actor);
		}

		actor.pooled = true;
	}

	private static int nextData() {
		return levelData[readPos++];
	}

	// Level grids are run-length encoded as (count, value) pairs
	private static int nextRun() {
		// Run example: data 3, 7, 2, 0 yields 7, 7, 7, 0, 0; a new count and value pair is only
		// read once the previous run is used up.
		if (runLeft == 0) {
			runLeft = nextData();
			runValue = nextData();
		}

		--runLeft;
		return runValue;
	}

	/**
	 * Grid layout: row count, column count, then the cells row by row, all taken from the running
	 * run-length stream.
	 */
	private static int[][] readGrid() {
		int rows = nextData();
		int cols = nextData();
		int[][] grid = new int[rows][cols];

		for (int r = 0; r < rows; ++r) {
			for (int c = 0; c < cols; ++c) {
				grid[r][c] = nextRun();
			}
		}

		return grid;
	}

	private static void loadLevelGrids() {
		// Run state is cleared so a new level never continues the previous level's run.
		runLeft = 0;
		int[][] tiles = readGrid();
		int[][] spawns = readGrid();
		int[][] extras = readGrid();
		// World width and height come from the tile grid, so every row must have as many columns
		// as the first.
		worldSize[0] = cameraMax[0] = tileW * tiles[0].length;
		worldSize[1] = cameraMax[1] = tileH * tiles.length;
		initTileMaps(tiles, spawns, extras);
	}

	/**
	 * Reads the game tables from resource 52 in fixed order; tables the game does not keep are
	 * still read so every later table starts at the right place. Any error stops the reading and
	 * leaves the rest of the tables as they were.
	 */
	private static void loadLevelResources() {
		try {
			PenguinReloaded.loadResource(52);
			PenguinReloaded.readShortArray2();
			PenguinReloaded.readShortArray3();
			GameView.preloadIds = PenguinReloaded.readShortArray();
			Actor.waypointTable = PenguinReloaded.readShortArray3();
			PenguinReloaded.readBooleanArray();
			Actor.speedTable = PenguinReloaded.readShortArray();
			GameView.speedTables = PenguinReloaded.readShortArray2();
			GameView.spawnCounts = PenguinReloaded.readShortArray();
			GameView.spawnTypeCount = GameView.spawnCounts.length;
			GameView.actorPool = new Actor[spawnTypeCount][];

			// Pools for the first two groups are created here; loadRoom replaces them with
			// per-level sizes.
			for (int group = 0; group < 2; ++group) {
				short count = spawnCounts[group];
				actorPool[group] = new Actor[count];

				for (int i = 0; i < count; ++i) {
					actorPool[group][i] = newActor();
				}
			}

			levelThemes = PenguinReloaded.readShortArray();
			levelNameIds = PenguinReloaded.readShortArray();
			levelDataTable = PenguinReloaded.readShortArray2();
			levelSpawnLists = PenguinReloaded.readShortArray2();
			PenguinReloaded.readByteArray();
			PenguinReloaded.readShortArray2();
			GameView.levelCount = levelNameIds.length;
			PenguinReloaded.readShortArray2();
			tileDefs = PenguinReloaded.readShortArray();
			GameView.tileTypes = PenguinReloaded.readShortArray();
			GameView.tileTargets = PenguinReloaded.readShortArray();
			GameView.tileLinks = PenguinReloaded.readShortArray();
			GameView.tileKinds = PenguinReloaded.readShortArray();
			GameView.tilePushX = PenguinReloaded.readByteArray();
			GameView.tilePushY = PenguinReloaded.readByteArray();
			GameView.tileSlideX = PenguinReloaded.readByteArray();
			GameView.tileSlideY = PenguinReloaded.readByteArray();
			GameView.tileSlideTime = PenguinReloaded.readShortArray();
			GameView.tileFlags = PenguinReloaded.readByteArray();
		} catch (Exception e) {
			return;
		} finally {
			PenguinReloaded.closeStream();
		}
	}

	/**
	 * Takes the first free actor from a pool group and fills it from parameter row phase; returns
	 * null when every actor in the group is in use. With activate false, the caller must queue the
	 * actor itself.
	 */
	public static Actor spawnActor(int group, int phase, boolean activate) {
		for (int i = 0; i < actorPool[group].length; ++i) {
			Actor actor;
			if ((actor = actorPool[group][i]).pooled) {
				if (activate) {
					queueActivate(actor);
				}

				paramRow = speedTables[phase];
				paramPos = 0;
				actor.phase = phase;
				loadActorState(actor);
				return actor;
			}
		}

		return null;
	}

	private static int nextParam() {
		return paramRow[paramPos++];
	}

	private static void drawModeScreen(Graphics g) {
		switch (mode) {
		case 0:
			drawWorld(g, gameTime);
			return;
		case 2:
			drawLoadingText(g);
			break;
		default:
			break;
		}
	}

	/**
	 * Points the camera corner directly at a world position on one axis; panCameraToCell and
	 * panCameraActor instead centre the view on a cell's start edge or an actor's position.
	 */
	private static void panCameraTo(int pos, int axis, boolean smooth) {
		updateViewExtent();
		setCameraAxis(pos, axis, -1, smooth);
	}

	private static void panCameraToCell(int cell, int axis, boolean smooth, int offset) {
		updateViewExtent();
		setCameraAxis(cell * tileSize[axis] + offset - viewExtent[axis] / 2, axis, -1, smooth);
	}

	private static void panCameraActor(Actor actor, int axis, boolean smooth, int offset) {
		if (actor != null) {
			updateViewExtent();
			setCameraAxis(actor.pos[axis] + offset - viewExtent[axis] / 2, axis, -1, smooth);
		}
	}

	private static void updateViewExtent() {
		viewExtent[0] = gameWidth * cameraScale[0];
		viewExtent[1] = gameHeight * cameraScale[1];
	}

	/**
	 * Clamps the corner so the view stays inside the world. With a 10-tile world of 3,500,000
	 * units and a view of 2,710,400 units, the corner ranges from 0 to 789,600.
	 */
	private static void setCameraAxis(int pos, int axis, int scale, boolean smooth) {
		int min;
		if ((min = cameraMin[axis]) >= pos) {
			pos = min;
		}

		int max;
		if ((max = cameraMax[axis] - viewExtent[axis]) <= pos) {
			pos = max;
		}

		// When the world is smaller than the view the range is empty, and the corner is set to
		// half of that negative gap.
		if (pos < min) {
			pos = (max - min) / 2;
		}

		// Smooth moves only change the target, which drawWorld eases towards; otherwise the camera
		// jumps. A scale of -1 leaves the zoom unchanged.
		if (!smooth) {
			cameraPos[axis] = pos;
			if (scale != -1) {
				cameraScale[axis] = scale;
			}
		}

		cameraTargetPos[axis] = pos;
		if (scale != -1) {
			targetScale[axis] = scale;
		}
	}

	private static void drawTitle(Graphics g, String text) {
		g.setColor(255, 255, 255);
		drawBoxedText(g, text, gameWidth / 2 + 3,
				20 + gameHeight / 10 - Font.getDefaultFont().getHeight(), -1, -1);
	}

	private static void drawLoadingText(Graphics g) {
		PenguinReloaded.fillScreen(g, 0, 0, 0);
		PenguinReloaded.setColorRgb(g, 255, 255, 255);
		g.setFont(menuFont);

		for (int i = 0; i < loadingLines.length; ++i) {
			drawBoxedText(g, loadingLines[i], gameWidth / 2,
					gameHeight / 2 - 15 + i * menuFont.getHeight(), -1, -1);
		}
	}

	/**
	 * Draws play mode: eases the camera, then draws background, tiles, actors, banner, hint, level
	 * title, the current message and the HUD, in that order.
	 */
	private static void drawWorld(Graphics g, long time) {
		// The camera moves half the remaining distance per frame, at most 150000 units: a gap of
		// 400000 gives a capped step of 150000, a gap of 100000 a step of 50000.
		for (int i = 0; i < 2; ++i) {
			int delta;
			if ((delta = (cameraTargetPos[i] - cameraPos[i]) / 2) > 150000) {
				delta = 150000;
			}

			if (delta < -150000) {
				delta = -150000;
			}

			cameraPos[i] += delta;
			// The zoom halves its gap to the target each frame.
			cameraScale[i] = (cameraScale[i] + targetScale[i]) / 2;
		}

		updateViewExtent();
		drawBackground(g, time);
		drawOverlay(g);
		Enumeration e = actors.elements();

		while (e.hasMoreElements()) {
			((Actor) e.nextElement()).render(g, frameTicks);
		}

		if (titleStringIndex >= 0) {
			drawBanner(g, PenguinReloaded.getString(titleStringIndex), titleY, time);
		}

		if (isHintActive()) {
			drawLabelPlain(g, PenguinReloaded.getString(15), titleCenterX, 26);
		}

		// The level name shows for the first 5000 ticks after the game screen began.
		if (gameTime - stateStart < 5000L) {
			drawTitle(g, PenguinReloaded.getString(levelNameIds[levelIndex]));
		}

		// A timed animation is drawn until it ends; a text popup draws a black box, the text and
		// its picture on the side chosen by popupMode.
		if (messageShowing) {
			if (popupMode < 0) {
				if (!drawPopupTimer(g)) {
					popupTimer = -1L;
				}
			} else if (PenguinReloaded.menuItems != null) {
				PenguinReloaded.setColorRgb(g, 0, 0, 0);
				g.fillRect(popupX, popupY, popupWidth + popupImageWidth + 10, popupHeight);
				int x = popupX;
				if (popupMode == 1) {
					x = popupX + popupWidth;
				}

				x += 5;
				PenguinReloaded.drawMenu(g);
				drawAnimation(g, frameTicks, popupImageId, x, popupY + 5, gameTime, true);
			}
		}

		drawHud(g, time);
	}

	/**
	 * Clips a rectangle to the given area by hand, then fills and outlines it; -1 skips either
	 * colour. A 20-wide box at x -5 with clip x 0 becomes 15 wide at x 0.
	 */
	private static void drawRectRegion(Graphics g, int x, int y, int w, int h,
			int fillColor, int borderColor, int clipX, int clipY, int clipW, int clipH) {
		int clipRight = clipW + clipX - 1;
		int clipBottom = clipH + clipY - 1;
		int overflow;
		if ((overflow = x - clipX) < 0) {
			w += overflow;
			x = clipX;
		}

		if ((overflow = y - clipY) < 0) {
			h += overflow;
			y = clipY;
		}

		if ((overflow = clipRight - x) < 0) {
			w += overflow;
		}

		if ((overflow = clipBottom - y) < 0) {
			h += overflow;
		}

		if (h > 0 && w > 0) {
			if (fillColor != -1) {
				PenguinReloaded.setColor(g, fillColor);
				g.fillRect(x, y, w, h);
			}

			if (borderColor != -1) {
				PenguinReloaded.setColor(g, borderColor);
				g.drawRect(x, y, w, h);
			}
		}
	}

	private static void fillRegion(Graphics g, int x, int y, int w, int h,
			int fillColor, int borderColor) {
		drawRectRegion(g, x, y, w, h, fillColor, borderColor, 0, 0, gameWidth, gameHeight);
	}

	private static void drawLabelColored(Graphics g, String text, int x, int y, int color) {
		if (text != null) {
			g.setFont(currentFont);
			if (color != -1) {
				PenguinReloaded.setColor(g, color);
			}

			g.drawString(text, x, y + currentFont.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	private static void drawLabelPlain(Graphics g, String text, int x, int y) {
		drawLabelCentered(g, text, y, -1);
	}

	/**
	 * Unpacks the colour with the low byte as the first component; -1 gives 255 for all three.
	 */
	private static void drawLabelCentered(Graphics g, String text, int y, int color) {
		PenguinReloaded.drawTextCentered(g, text, centerX, y, color & 0xff,
				(color & 0xff00) >> 8, (color & 0xff0000) >> 16, 0);
	}

	private static void drawBoxedText(Graphics g, String text, int x, int y,
			int fillColor, int textColor) {
		drawBoxedTextAligned(g, text, x, y, fillColor, textColor, -1);
	}

	/**
	 * Centres the text on x; with a fill colour a box 8 pixels taller than the font is drawn
	 * behind it, as wide as the game unless a width is given.
	 */
	private static void drawBoxedTextAligned(Graphics g, String text, int x, int y,
			int fillColor, int textColor, int boxWidth) {
		int textX = x - currentFont.stringWidth(text) / 2;
		if (fillColor != -1) {
			if (boxWidth == -1) {
				boxWidth = gameWidth;
			}

			fillRegion(g, x - boxWidth / 2, y - 2, boxWidth, currentFont.getHeight() + 8, fillColor, -1);
		}

		drawLabelColored(g, text, textX, y, textColor);
	}

	/**
	 * World to screen x: position and camera corner are each divided by the scale before
	 * subtracting, so both round separately.
	 */
	public static int toScreenX(int worldX) {
		int scale = cameraScale[0];
		return worldX / scale - cameraPos[0] / scale;
	}

	/**
	 * World y grows upwards, so the result is flipped. With scale 21875, a camera at 0 and a
	 * 208-pixel view, world y 700000 lands at screen y 176.
	 */
	public static int toScreenY(int worldY) {
		int scale = cameraScale[1];
		return gameHeight - (worldY / scale - cameraPos[1] / scale);
	}

	private static int[] getCameraPos() {
		scratchPos[0] = cameraPos[0];
		scratchPos[1] = cameraPos[1];
		return scratchPos;
	}

	private static int[] getCameraEdge() {
		scratchPos[0] = cameraPos[0] + gameWidth * cameraScale[0];
		scratchPos[1] = cameraPos[1] + gameHeight * cameraScale[1];
		return scratchPos;
	}

	/**
	 * Plays the timed message animation and advances its clock; returns false when it has not
	 * started or has finished.
	 */
	private static boolean drawPopupTimer(Graphics g) {
		if (popupTimer < 0L) {
			return false;
		}
		if (drawAnimation(g, frameTicks, popupImageId, 0, 0, popupTimer, false) < 0L) {
			return false;
		}
		popupTimer += frameTicks;
		return true;
	}

	/**
	 * Scrolls the banner text left while it has not fully passed, drawing it over a black bar, and
	 * drops the banner once bannerEndTime has passed.
	 */
	private static void drawBanner(Graphics g, String text, int y, long time) {
		if (scrollMax > gameWidth - scrollOffset) {
			scrollOffset -= frameTicks / 10;
		}

		int savedColor = g.getColor();
		fillRegion(g, 0, y - 2, gameWidth, currentFont.getHeight() + 8, 0, 0);
		PenguinReloaded.setColor(g, 1046480);
		g.drawString(text, scrollOffset + 38, y + currentFont.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
		PenguinReloaded.setColor(g, savedColor);
		if (time > bannerEndTime) {
			titleStringIndex = -1;
		}
	}

	/**
	 * True when a live, not yet activated actor uses the given switch flag.
	 */
	public static boolean hasActiveActor(int switchId) {
		Enumeration e = actors.elements();

		while (e.hasMoreElements()) {
			Actor actor;
			if (!(actor = (Actor) e.nextElement()).pooled && actor.activatedAt == -1L
					&& actor.kind == switchId) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Queues a timed animation message with no text; it is shown at once when nothing else is
	 * showing.
	 */
	private static void enqueueAction(short imageId) {
		queueFlags[queueTail] = -1;
		queueIds[queueTail] = -1;
		queueArgs[queueTail] = imageId;
		++queueTail;
		if (queueTail >= 12) {
			queueTail = 0;
		}

		if (!messageShowing) {
			showNextMessage();
		}
	}

	private static void enqueueActionFull(short id, short imageId, short popupFlag) {
		// A message with the same id as the last one shown is only queued again when at least 1000
		// ms have passed since the last queueing.
		if (lastQueued != id || lastFrameTime - lastQueueTime >= 1000L) {
			lastQueueTime = lastFrameTime;
			queueIds[queueTail] = id;
			queueFlags[queueTail] = popupFlag;
			queueArgs[queueTail] = imageId;
			++queueTail;
			if (queueTail >= 12) {
				queueTail = 0;
			}

			if (!messageShowing) {
				showNextMessage();
			}
		}
	}

	/**
	 * Shows the next queued message, or marks none showing when the queue is empty.
	 */
	private static void showNextMessage() {
		messageShownAt = lastFrameTime;
		messageShowing = false;
		if (queueTail == queueHead) {
			messageShowing = false;
			return;
		}

		short textId = queueIds[queueHead];
		messageShowing = true;
		lastQueued = textId;
		popupImageId = queueArgs[queueHead];
		popupMode = queueFlags[queueHead];
		++queueHead;
		if (queueHead >= 12) {
			queueHead = 0;
		}

		// A timed animation only needs its resources and a clock starting at zero.
		if (popupMode < 0) {
			preload(popupImageId);
			popupTimer = 0L;
			return;
		}

		preload(popupImageId);
		popupImageWidth = resourceWidth(popupImageId);
		PenguinReloaded.setLineSpacing(0);
		// Centres text and picture together. With game width 176, popup width 132 and a 30-pixel
		// picture, the extra width is 40 and the box starts at x 2; in mode 0 the text starts at x
		// 42.
		int extraWidth = (popupImageId > 0 ? 10 : 0) + popupImageWidth;
		popupX = (gameWidth - popupWidth - extraWidth) / 2;
		popupY = (gameHeight - popupHeight) / 2;
		int textX = popupX + (popupMode == 0 ? popupImageWidth + 10 : 5);
		int textW = popupWidth - 10;
		PenguinReloaded.initMenuFull(
				PenguinReloaded.wrapText(PenguinReloaded.getString(textId), textW, menuFont),
				textX, popupY + 5, textW - 7, popupHeight - 10, 5, menuFont,
				255, 255, 255, 0, false, true);
	}

	/**
	 * Reacts to a switch flag change: refreshes tiles not running an animation so they show the
	 * new frame, and for state 2 moves the camera to the first tile or actor using that flag. When
	 * a message is showing or nothing is found, the reaction is kept in pendingReaction for the
	 * next frame.
	 */
	private static void triggerReaction(short switchId, short state) {
		for (int r = 0; r < tileIds.length; ++r) {
			for (int c = 0; c < tileIds[0].length; ++c) {
				if (tileTimers[r][c] < 0L) {
					refreshTile(c, r);
				}
			}
		}

		// Tiles are searched first, row by row, so a tile always wins over an actor with the same
		// flag.
		if (!messageShowing && state == 2) {
			for (int r = 0; r < tileIds.length; ++r) {
				for (int c = 0; c < tileIds[0].length; ++c) {
					int tile;
					if ((tile = tileIds[r][c]) >= 0 && tileKinds[tile] == switchId) {
						targetCellX = (short) c;
						targetCellY = (short) r;
						holdTimer = 0L;
						pendingReaction = -1;
						return;
					}
				}
			}

			Enumeration e = actors.elements();

			while (e.hasMoreElements()) {
				Actor actor;
				if (!(actor = (Actor) e.nextElement()).pooled && actor.kind == switchId) {
					actor.typeState = flags[switchId];
					// An actor with the same state as the actor already focused is skipped, so the
					// camera moves to a different one.
					if (pendingActor != null && pendingActor.state == actor.state) {
						continue;
					}

					pendingActor = actor;
					holdTimer = 0L;
					pendingReaction = -1;
					return;
				}
			}
		}

		// Kept only for state 2; other states have no camera reaction to retry.
		if (state == 2) {
			pendingReaction = switchId;
			pendingReactionType = state;
		}
	}

	/**
	 * Allocates the per-cell grids at the tile grid's size; tileSource keeps the original tile ids
	 * so rebuildTiles can restore them.
	 */
	private static void initTileMaps(int[][] source, int[][] spawns, int[][] extras) {
		tileSource = source;
		tileIds = new int[source.length][source[0].length];
		tileSprites = new int[source.length][source[0].length];
		tileTimers = new long[source.length][source[0].length];
		tileSpawnIds = spawns;
		tileExtraMap = extras;
	}

	private static void rebuildTiles() {
		// Restores every tile to its original id, so changes made during play are undone.
		for (int r = 0; r < tileSource.length; ++r) {
			System.arraycopy(tileSource[r], 0, tileIds[r], 0, tileSource[r].length);
		}

		for (int r = 0; r < tileIds.length; ++r) {
			for (int c = 0; c < tileIds[0].length; ++c) {
				refreshTile(c, r);
			}
		}

		for (int r = 0; r < tileSpawnIds.length; ++r) {
			for (int c = 0; c < tileSpawnIds[0].length; ++c) {
				int spawnId;
				// Every cell with a spawn id gets an actor from the spawn group placed at its
				// centre, using the extra grid value as its path; the group must have enough free
				// actors for all of them.
				if ((spawnId = getTileId(c, r)) != -1) {
					Actor actor;
					(actor = spawnActor(Actor.spawnGroup, spawnId, true)).pathIndex = getTileExtra(c, r);
					actor.placeAt(tileCenterX(c), tileCenterY(r));
				}
			}
		}

		// The player's start position is kept so startLevel can restore it.
		Actor player;
		if ((player = getPlayer()) != null) {
			savedPlayerX = player.getX();
			savedPlayerY = player.getY();
		}
	}

	/**
	 * Spawn id at a cell, or -1 outside the grid; getTileExtra returns 0 outside it.
	 */
	private static int getTileId(int x, int y) {
		if (x >= 0 && y >= 0 && x < tileSpawnIds[0].length && y < tileSpawnIds.length) {
			return tileSpawnIds[y][x];
		}
		return -1;
	}

	private static int getTileExtra(int x, int y) {
		if (x >= 0 && y >= 0 && x < tileExtraMap[0].length && y < tileExtraMap.length) {
			return tileExtraMap[y][x];
		}
		return 0;
	}

	/**
	 * Type code of a cell; cells outside the grid count as type 2, and empty cells with a negative
	 * id use tile 0's type.
	 */
	public static int getTileType(int x, int y) {
		if (x >= 0 && x < tileIds[0].length) {
			if (y >= 0 && y < tileIds.length) {
				int tile;
				if ((tile = tileIds[y][x]) < 0) {
					tile = 0;
				}

				return tileTypes[tile];
			}
			return 2;
		}
		return 2;
	}

	/**
	 * Solid when bit 1 of the tile's flags is set; empty cells and cells outside the grid are
	 * never solid.
	 */
	public static boolean isTileSolid(int x, int y) {
		if (x >= 0 && x < tileIds[0].length) {
			if (y >= 0 && y < tileIds.length) {
				int tile;
				if ((tile = tileIds[y][x]) >= 0) {
					return (tileFlags[tile] & 1) != 0;
				}
				return false;
			}
			return false;
		}
		return false;
	}

	/**
	 * Draws a blinking, bobbing marker above a world point: the offset climbs from -1000 to 0,
	 * which is -10 to 0 pixels, and the colour swaps every 200 ticks.
	 */
	public static void drawMarker(Graphics g, int x, int y) {
		int screenX = toScreenX(x);
		int screenY = toScreenY(y) + markerOffset / 100;
		int color = markerColorAlt ? 16743424 : 16764961;
		PenguinReloaded.setColor(g, 0);
		PenguinReloaded.drawArrows(g, screenX, screenY + 1, 12, 1);
		PenguinReloaded.setColor(g, color);
		PenguinReloaded.drawArrows(g, screenX, screenY, 10, 1);
		PenguinReloaded.setColor(g, 0);
		g.fillRect(screenX - 7, screenY - 17, 15, 8);
		PenguinReloaded.setColor(g, color);
		g.fillRect(screenX - 6, screenY - 16, 13, 7);
		markerOffset += 3 * frameTicks;
		markerTicks += frameTicks;
		if (markerTicks >= 200) {
			markerTicks = 0;
			markerColorAlt = !markerColorAlt;
		}

		if (markerOffset > 0) {
			markerOffset = -1000;
		}
	}

	/**
	 * Draws the tiles the camera can see, plus one extra row and column to cover partial tiles.
	 */
	private static void drawVisibleTiles(Graphics g) {
		int[] topLeft;
		int left = (topLeft = getCameraPos())[0];
		int bottom = topLeft[1];
		int[] edge;
		int right = (edge = getCameraEdge())[0];
		int top = edge[1];
		// The corner values are copied out before getCameraEdge reuses the same array.
		visMinX = Math.max(0, left / tileW);
		visMaxX = Math.min(right / tileW + 1, tileIds[0].length - 1);
		visMinY = Math.max(0, bottom / tileH);
		visMaxY = Math.min(top / tileH + 1, tileIds.length - 1);

		// Rows are drawn from the highest world row down, which is top of the screen to bottom, so
		// lower tiles overlap the ones above them.
		for (int row = visMaxY; row >= visMinY; --row) {
			for (int col = visMinX; col <= visMaxX; ++col) {
				drawTile(g, col, row);
			}
		}
	}

	/**
	 * Draws the cell's current sprite; tile id 0 draws nothing. A running one-shot animation uses
	 * the cell's own clock, and once it ends the cell goes back to its idle frame.
	 */
	private static void drawTileBackdrop(Graphics g, int col, int row) {
		int sprite = -1;
		if (tileIds[row][col] != 0) {
			sprite = tileSprites[row][col];
		}

		int x = toScreenX(col * tileW);
		int y = toScreenY((row + 1) * tileH);
		if (sprite != -1) {
			long time = gameTime;
			boolean loop = true;
			if (tileTimers[row][col] >= 0L) {
				time = tileTimers[row][col];
				tileTimers[row][col] += frameTicks;
				loop = false;
			}

			if (drawAnimation(g, frameTicks, sprite, x, y, time, loop) == -1L) {
				drawAnimation(g, frameTicks, refreshTileOverlay(col, row), x, y, time, true);
			}
		}
	}

	/**
	 * Scans the cells an actor's box covers and returns the best checkTile result, storing that
	 * cell in gridPos. Result 99 only counts in the actor's own column.
	 */
	private static int findBestTile(Actor actor, int pass) {
		actorLeft = actor.getMinEdge(0);
		actorRight = actor.getMaxEdge(0);
		actorBottom = actor.getMinEdge(1);
		actorTop = actor.getMaxEdge(1);
		actorBase = actor.getStartEdge(1);
		// Adding ten tiles before dividing and subtracting them after makes negative coordinates
		// round down: x -100000 gives cell -1, where plain division would give 0.
		baseCellY = (actorBase + tileH * 10) / tileH - 10;
		cellMinX = (actorLeft + tileW * 10) / tileW - 10;
		cellMinY = (actorBottom + tileH * 10) / tileH - 10;
		cellMaxX = (actorRight + tileW * 10) / tileW - 10;
		cellMaxY = (actorTop + tileH * 10) / tileH - 10;
		actorCellX = actor.cell[0] = (actorLeft + actorRight) / tileW / 2;
		actorCellY = actor.cell[1] = (actorBottom + actorTop) / tileH / 2;
		int best = 0;

		for (int cx = cellMinX; cx <= cellMaxX; ++cx) {
			for (int cy = cellMinY; cy <= cellMaxY; ++cy) {
				int result;
				// Cells outside the grid are skipped; only a strictly better result replaces the
				// stored cell.
				if (cy >= 0 && cx >= 0 && cy < tileIds.length && cx < tileIds[cy].length
						&& (result = checkTile(actor, cx, cy, pass)) > best
						&& (result != 99 || cx == actorCellX)) {
					actor.gridPos[0] = cx;
					actor.gridPos[1] = cy;
					best = result;
				}
			}
		}

		return best;
	}

	/**
	 * Fires switch events in both directions when tile and actor both have flags and the actor is
	 * active; returns the tile's type, or -1 for a solid tile at or below the actor's base row.
	 */
	private static int tryMoveTile(Actor actor, int x, int y) {
		int result = -1;
		int tile = tileIds[y][x];
		short switchId;
		if ((switchId = tileKinds[tile]) >= 0 && actor.kind >= 0 && actor.isActive()) {
			fireEvent(switchId, actor.kind);
			fireEvent(actor.kind, switchId);
		}

		if (!isTileSolid(x, y) || baseCellY > y) {
			result = getTileType(x, y);
		}

		return result;
	}

	private static int tileCenterX(int cell) {
		return cell * tileW + tileW / 2;
	}

	private static int tileCenterY(int cell) {
		return cell * tileH + tileH / 2;
	}

	/**
	 * Sprite for a tile in a given frame and step, from its definition set.
	 */
	private static int tileAction(int tile, int frame, int step) {
		return getFrameOf(tileDefs[tile], frame, step);
	}

	/**
	 * Puts a cell back on its idle animation: the clock is stopped and the sprite becomes step 0
	 * of its current frame, or -1 for tile 0.
	 */
	private static int refreshTile(int x, int y) {
		tileTimers[y][x] = -1L;
		int tile;
		int frame = tileFrame(tile = tileIds[y][x]);
		return tileSprites[y][x] = tile == 0 ? -1 : tileAction(tile, frame, 0);
	}

	/**
	 * Starts a one-shot animation step on a cell; a running one is kept unless force is set, and a
	 * tile without that step returns to its idle frame instead.
	 */
	public static int pushTile(int x, int y, int step, boolean force) {
		if (!force && tileTimers[y][x] >= 0L) {
			return tileSprites[y][x];
		}

		int tile;
		if ((tile = tileIds[y][x]) == 0) {
			tileSprites[y][x] = -1;
		} else {
			int frame = tileFrame(tile);
			if (getFrameOf(tileDefs[tile], frame, step) < 0) {
				return refreshTileOverlay(x, y);
			}

			tileSprites[y][x] = tileAction(tile, frame, step);
		}

		tileTimers[y][x] = 0L;
		return tileSprites[y][x];
	}

	private static void resetCamera() {
		computeCameraBounds();
		defaultScaleX = targetScale[0];
		defaultScaleY = targetScale[1];
	}

	private static Actor newActor() {
		return new Actor();
	}

	/**
	 * Fills an actor from its parameter row. Sizes are stored in units of 10000 world units, the
	 * animation id is stored as a set index, and the remaining values depend on the actor's state.
	 */
	private static void loadActorState(Actor actor) {
		actor.state = nextParam();
		actor.drawSize[0] = nextParam() * 10000;
		actor.drawSize[1] = nextParam() * 10000;
		actor.hitSize[0] = actor.drawSize[0];
		actor.hitSize[1] = actor.drawSize[1];
		actor.sequenceId = nextParam() - 325;
		actor.kind = (short) nextParam();
		switch (actor.state) {
		case 0:
			actor.dashSpeed = nextParam();
			actor.initState();
			actor.duration = 60000;
			// The phase 0 actor of state 0 becomes the lead actor, which getPlayer returns.
			if (actor.phase == 0) {
				leadActor = actor;
				return;
			}
			break;
		case 2:
			actor.linkLength = nextParam() * 10000;
			if (actor.state == 0) {
				leadActor.duration = actor.duration;
			}

			actor.dashSpeed = nextParam();
			actor.slideTime = nextParam() * 10000;
			actor.reserve = nextParam();
			actor.hitSize[0] = nextParam() * 10000;
			actor.hitSize[1] = nextParam() * 10000;
			return;
		case 3:
			actor.spawnDelay = nextParam() * 100;
			actor.health = nextParam();
			actor.subState = nextParam();
			nextParam();
			actor.linkIndex = nextParam();
			nextParam();
			nextParam();
			actor.ready = nextParam() == 1;
			actor.reserve = nextParam();
			actor.mode = nextParam();
			return;
		case 5:
			actor.bumped = nextParam() == 1;
			actor.mode = nextParam();
			actor.drawPath = nextParam() == 1;
			actor.canStrike = nextParam() == 1;
			actor.linkIndex = nextParam();
			break;
		default:
			break;
		}
	}

	// No trial build exists
	public static boolean isTrial() {
		return false;
	}

	public static Actor getPlayer() {
		return leadActor;
	}

	private static boolean hintConditionMet() {
		return false;
	}

	/**
	 * Runs the player-facing part of play: the free-look camera, actor updates, hold cancelling,
	 * the delayed countdown start, zoom reset and the soft-key actions.
	 */
	private static void updateGameplay(long time, long dt) {
		if (lookingAround) {
			panCameraTo(savedTargetX, 0, false);
			panCameraTo(savedTargetY, 1, false);
			// Free look moves 6000 world units per tick of the frame, clamped to the camera
			// limits.
			int step = (int) (6000L * dt);
			// Fire or the left soft key ends free look and brings back the play state.
			if ((pressedKeys & 0x30) != 0) {
				lookingAround = false;
				popState();
				pushState((byte) 12);
			}

			if ((heldKeys & 4) != 0) {
				savedTargetX = savedTargetX > cameraMin[0] + step ? savedTargetX - step : cameraMin[0];
			}

			if ((heldKeys & 2) != 0) {
				savedTargetY = savedTargetY > cameraMin[1] + step ? savedTargetY - step : cameraMin[1];
			}

			if ((heldKeys & 8) != 0) {
				savedTargetX = savedTargetX < cameraMax[0] - viewExtent[0] - step
						? savedTargetX + step
						: cameraMax[0] - viewExtent[0];
			}

			if ((heldKeys & 1) != 0) {
				savedTargetY = savedTargetY < cameraMax[1] - viewExtent[1] - step
						? savedTargetY + step
						: cameraMax[1] - viewExtent[1];
			}
			return;
		}

		updateActors(time, dt);
		if (!messageShowing) {
			// Fire cancels a running hold early, releasing the target and firing event 8 with
			// argument 7.
			if (holdTimer != -1L && (pressedKeys & 0x10) != 0) {
				holdTimer = -1L;
				flags[4] = 0;
				tryReleaseTarget();
				fireEvent((short) 8, (short) 7);
			}

			// The countdown starts delayLimit ticks after delayTimer began counting, but only when
			// no hold is running.
			if (delayTimer != -1L) {
				delayTimer += dt;
				if (delayTimer >= delayLimit && holdTimer == -1L) {
					delayTimer = -1L;
					countdownActive = true;
					countdownStart = time;
				}
			}
		}

		// Once the zoom is within a tenth of its target, the target goes back to the level's
		// default zoom.
		int toleranceX = defaultScaleX / 10;
		int toleranceY = defaultScaleY / 10;
		if (Math.abs(targetScale[0] - cameraScale[0]) < toleranceX
				&& Math.abs(targetScale[1] - cameraScale[1]) < toleranceY) {
			targetScale[0] = defaultScaleX;
			targetScale[1] = defaultScaleY;
		}

		if (!messageShowing) {
			// The left soft key enters free look from the current camera position, unless the
			// player has been activated; the right soft key opens the back-to-menu prompt and
			// remembers the play state.
			if ((pressedKeys & 0x20) != 0 && getPlayer().activatedAt == -1L) {
				lookingAround = true;
				savedTargetX = cameraPos[0];
				savedTargetY = cameraPos[1];
				pushState((byte) 7);
			} else if ((pressedKeys & 0x40) != 0) {
				String[] lines = PenguinReloaded.wrapText(
						PenguinReloaded.localize(PenguinReloaded.backToMenuPrompts),
						viewWidth, menuFont);
				instance.subMenuState = 1;
				showPopup(lines);
				resumeState = desiredState;
				pushState((byte) 2);
			}
		}

		// The on-screen prompt shows for 2000 ticks, or until a hold starts, then is switched off
		// with -2.
		if (!messageShowing && !lookingAround && promptTimer >= 0L) {
			promptTimer += dt;
			if (promptTimer >= 2000L || holdTimer != -1L) {
				promptTimer = -2L;
			}
		}
	}

	/**
	 * Level variable 4 starts at 100 after a reset.
	 */
	private static void resetLevelState() {
		clearScriptState();
		levelVars[4] = 100;
	}

	private static void reloadLevel() {
		PenguinReloaded.loadSave();
		updateHints();
	}

	/**
	 * Builds the level: resets counters and flags, loads the tiles and actors, creates the cursor
	 * and whip actors and moves the player to a saved position if one exists, then fires event 2
	 * with argument 3.
	 */
	private static void startLevel() {
		levelVars[0] = (short) levelIndex;
		countdownStart = -1L;
		countdownActive = false;
		delayTimer = -1L;
		levelCompleted = false;
		gameCompleted = false;
		bonusCount = 0;
		promptTimer = -1L;
		loadLevel();
		collectedCount = 0;
		Actor.cursorActor = spawnActor(2, 1, false);
		// Out of the pool for a moment, so the next spawn takes another slot
		Actor.cursorActor.pooled = false;
		// The whip is taken while the cursor is marked in use, so both come from different slots
		// of group 2; the cursor is then free again.
		Actor.whipActor = spawnActor(2, 2, false);
		Actor.cursorActor.pooled = true;
		// Integer.MAX_VALUE means no saved position, so the player keeps its spawn point.
		if (savedPlayerX != Integer.MAX_VALUE) {
			leadActor.setAxisPos(savedPlayerX, 0);
			leadActor.setAxisPos(savedPlayerY, 1);
			savedPlayerX = Integer.MAX_VALUE;
		}

		fireEvent((short) 2, (short) 3);
	}

	/**
	 * Starts a run: no saved position, cleared script memory, load mode requested for the current
	 * level, then event 2 with argument 1.
	 */
	private static void startNewRun() {
		savedPlayerX = Integer.MAX_VALUE;
		resetRun();
		levelVars[0] = (short) levelIndex;
		nextMode = 2;
		fireEvent((short) 2, (short) 1);
	}

	/**
	 * Game screen update: runs the mode, moves to results when the level is done, and on the
	 * results screen a confirming key loads the next level or, after the last one, records the
	 * score and returns to the menus.
	 */
	private static byte updateGame() {
		byte result;
		if ((result = updateMode()) != 0) {
			return result;
		}

		switch (mode) {
		case 0:
			if (levelCompleted) {
				nextMode = 4;
			}
			break;
		case 4:
			if ((pressedKeys & 0x30) != 0) {
				if (gameCompleted) {
					PenguinReloaded.recordScore(score);
					return 2;
				}

				nextMode = 2;
			}
			break;
		default:
			break;
		}

		return 0;
	}

	/**
	 * Runs the mode's leave step, then frees the results images and state when leaving mode 4.
	 */
	private static void leaveCurrentMode() {
		exitMode();
		switch (mode) {
		case 4:
			PenguinReloaded.releaseImage(17);
			PenguinReloaded.releaseImage(108);
			PenguinReloaded.releaseImage(182);
			popState();
			break;
		default:
			break;
		}
	}

	/**
	 * During the countdown the background red cycles through 256 shades with the game clock.
	 */
	private static void drawBackground(Graphics g, long time) {
		if (countdownStart != -1L && countdownActive) {
			PenguinReloaded.fillScreen(g, (int) (time % 256L), 0, 0);
		} else {
			PenguinReloaded.fillScreen(g, 32, 48, 47);
		}
	}

	/**
	 * Draws the countdown digits while it runs, or the item counter otherwise.
	 */
	private static void drawHud(Graphics g, long time) {
		int limit = levelVars[3] * 1000;
		if (countdownStart != -1L && countdownActive) {
			if (leadActor.activatedAt == -1L && !messageShowing) {
				long left;
				// Remaining time split into digits: 12345 gives 1, 2, 3 and 4, drawn with sprite
				// 34 between the whole and fractional parts.
				if ((left = countdownStart + limit - time) > 0L) {
					int pulse = (int) (time / 100L % 10L);
					int digitW = PenguinReloaded.spriteWidth(18) + pulse;
					int digitH = PenguinReloaded.spriteHeight(18);
					int x = screenWidth / 2 - (digitW << 1);
					int y = screenHeight / 3;
					int tens = (int) (left / 10000L);
					int ones = (int) (left % 10000L / 1000L);
					int tenths = (int) (left % 1000L / 100L);
					int hundredths = (int) (left % 100L / 10L);
					PenguinReloaded.setColorRgb(g, 255 - (int) (time % 256L), 0, 0);
					g.fillRect(x - pulse, y - pulse, digitW * 5 + pulse, digitH + 2 * pulse);
					PenguinReloaded.drawSprite(g, 18 + tens, x, y);
					PenguinReloaded.drawSprite(g, 18 + ones, x + digitW, y);
					PenguinReloaded.drawSprite(g, 34, x + 2 * digitW, y);
					PenguinReloaded.drawSprite(g, 18 + tenths, x + 3 * digitW, y);
					PenguinReloaded.drawSprite(g, 18 + hundredths, x + 4 * digitW, y);
					return;
				}

				// When time runs out the player is deactivated and the level restart is scheduled.
				leadActor.deactivate(time);
				setPendingActor(leadActor);
			}
			return;
		}

		// Item counter: collected and total count as two-digit pairs drawn with sprites 245 and
		// up.
		short total = levelVars[2];
		int x = screenWidth - PenguinReloaded.spriteWidth(97) - 2;
		int collected;
		int collectedTens = (collected = collectedCount) / 10;
		int collectedOnes = collected % 10;
		int totalTens = total / 10;
		int totalOnes = total % 10;
		int digitW = PenguinReloaded.spriteWidth(245);
		PenguinReloaded.setColor(g, 2109487);
		// Past half of the items the box flashes red once every max(2, remaining) hundred-tick
		// steps: with 8 of 10 collected, every other step.
		if (collectedCount > total / 2) {
			int period = Math.max(2, total - collectedCount);
			if (time / 100L % period == 0L) {
				PenguinReloaded.setColor(g, 16711680);
			}
		}

		g.fillRect(x + 3, 5, 21, 21);
		if (time - itemFlashTime < 600L) {
			drawAnimation(g, frameTicks, 255, x, 2, time, true);
		} else {
			PenguinReloaded.drawSprite(g, 97, x, 2);
		}

		PenguinReloaded.drawSprite(g, 245 + collectedTens, x + 3, 6);
		PenguinReloaded.drawSprite(g, 245 + collectedOnes, x + digitW + 3, 6);
		PenguinReloaded.drawSprite(g, 245 + totalTens, x + 11, 16);
		PenguinReloaded.drawSprite(g, 245 + totalOnes, x + digitW + 11, 16);
	}

	/**
	 * Draws the game mode; nothing is drawn on a frame where the mode is changing.
	 */
	private static void drawGame(Graphics g) {
		if (mode != nextMode) {
			return;
		}

		drawModeScreen(g);
		switch (mode) {
		case 0:
			if (lookingAround) {
				// Free-look arrows blink half of each second and only point where the camera can
				// still move.
				if (lastFrameTime % 1000L < 500L) {
					if (savedTargetX > cameraMin[0]) {
						PenguinReloaded.setColor(g, 0);
						PenguinReloaded.drawArrows(g, 0, centerY, 10, 2);
						PenguinReloaded.setColorRgb(g, 255, 255, 255);
						PenguinReloaded.drawArrows(g, 1, centerY, 8, 2);
					}

					if (savedTargetX < cameraMax[0] - viewExtent[0]) {
						PenguinReloaded.setColor(g, 0);
						PenguinReloaded.drawArrows(g, viewWidth - 1, centerY, 10, 3);
						PenguinReloaded.setColorRgb(g, 255, 255, 255);
						PenguinReloaded.drawArrows(g, viewWidth - 1 - 1, centerY, 8, 3);
					}

					if (savedTargetY < cameraMax[1] - viewExtent[1]) {
						PenguinReloaded.setColor(g, 0);
						PenguinReloaded.drawArrows(g, centerX, 0, 10, 0);
						PenguinReloaded.setColorRgb(g, 255, 255, 255);
						PenguinReloaded.drawArrows(g, centerX, 1, 8, 0);
					}

					if (savedTargetY > cameraMin[1]) {
						PenguinReloaded.setColor(g, 0);
						PenguinReloaded.drawArrows(g, centerX, viewHeight - 1, 10, 1);
						PenguinReloaded.setColorRgb(g, 255, 255, 255);
						PenguinReloaded.drawArrows(g, centerX, viewHeight - 1 - 1, 8, 1);
					}
				}

				PenguinReloaded.drawTextCenteredColor(g,
						PenguinReloaded.localize(PenguinReloaded.roomLabels) + (levelIndex + 1),
						gameWidth >> 1, gameHeight - PenguinReloaded.fontHeight(g.getFont()) >> 1,
						16777215, 3);
			}

			// The prompt blinks for 100 of every 500 ticks and changes when the player has been
			// activated.
			if (!messageShowing && !lookingAround && promptTimer >= 0L && promptTimer % 500L >= 100L) {
				int prompt = getPlayer().activatedAt == -1L ? 244 : 243;
				PenguinReloaded.drawSprite(g, prompt, gameWidth - PenguinReloaded.spriteWidth(prompt) >> 1,
						gameHeight - PenguinReloaded.spriteHeight(prompt) >> 1);
			}
			break;
		case 4: {
			int lineH;
			// Results layout: each row is as tall as the larger of a text line and the two icons.
			int rowH = Math.max(Math.max(lineH = PenguinReloaded.fontHeight(g.getFont()),
					PenguinReloaded.spriteHeight(108)), PenguinReloaded.spriteHeight(182));
			PenguinReloaded.setBackground(0, 0, 0);
			PenguinReloaded.fillScreen(g, 0, 0, 0);
			int bgW = PenguinReloaded.spriteWidth(17);
			int bgH = PenguinReloaded.spriteHeight(17);
			int bgX = gameWidth - bgW >> 1;
			int bgY;
			if ((bgY = gameHeight - bgH) > 0 || bgX > 0) {
				PenguinReloaded.setColorRgb(g, 4, 138, 172);
				g.fillRect(bgX, 0, bgW, screenHeight);
			}

			PenguinReloaded.drawSprite(g, 17, bgX, bgY);
			int top;
			// The title only fits when the space left above the rows is more than one line.
			if ((top = gameHeight - (rowH << 1) - (lineH << 2) - 3 - 3 >> 1) > lineH) {
				int titleTop = (top - lineH) / 2;
				PenguinReloaded.drawTextCenteredColor(g,
						PenguinReloaded.replaceDollarInt(PenguinReloaded.localize(PenguinReloaded.roomDestroyedFormats),
								previousLevel + 1), gameWidth >> 1, titleTop, 16777215, 3);
			}

			String bonusCountText = "" + resultBonus + " ";
			String bonusPointsText = " = " + resultBonus * 100;
			int bonusX = gameWidth - PenguinReloaded.stringWidth(g.getFont(), bonusCountText)
					- PenguinReloaded.spriteWidth(108)
					- PenguinReloaded.stringWidth(g.getFont(), bonusPointsText) >> 1;
			PenguinReloaded.drawTextColor(g, bonusCountText, bonusX, top + rowH - lineH, 16777215, 3);
			int bonusIconX = bonusX + PenguinReloaded.stringWidth(g.getFont(), bonusCountText);
			PenguinReloaded.drawSprite(g, 108, bonusIconX, top + (rowH - PenguinReloaded.spriteHeight(108)) / 2);
			PenguinReloaded.drawTextColor(g, bonusPointsText, bonusIconX + PenguinReloaded.spriteWidth(108),
					top + rowH - lineH, 16777215, 3);
			int itemsRow = top + rowH;
			String itemsCountText = "" + resultItems + " ";
			String itemsPointsText = " = " + resultItems * 100;
			int itemsX = gameWidth - PenguinReloaded.stringWidth(g.getFont(), itemsCountText)
					- PenguinReloaded.spriteWidth(182)
					- PenguinReloaded.stringWidth(g.getFont(), itemsPointsText) >> 1;
			PenguinReloaded.drawTextColor(g, itemsCountText, itemsX, itemsRow + rowH - lineH, 16777215, 3);
			int itemsIconX = itemsX + PenguinReloaded.stringWidth(g.getFont(), itemsCountText);
			PenguinReloaded.drawSprite(g, 182, itemsIconX, itemsRow + (rowH - PenguinReloaded.spriteHeight(182)) / 2);
			PenguinReloaded.drawTextColor(g, itemsPointsText, itemsIconX + PenguinReloaded.spriteWidth(182),
					itemsRow + rowH - lineH, 16777215, 3);
			int timeRow = itemsRow + rowH;
			PenguinReloaded.drawTextCenteredColor(g,
					PenguinReloaded.localize(PenguinReloaded.alertBonusLabels) + " = " + resultTime,
					gameWidth >> 1, timeRow, 16777215, 3);
			int lineY = timeRow + lineH;
			g.drawLine(gameWidth / 4, lineY + 1, gameWidth - gameWidth / 4, lineY + 1);
			lineY += 3;
			// The total uses the same formula as completeLevel, so it matches the points added to
			// the score.
			int total = resultBonus * 100 + resultItems * 100 + resultTime;
			PenguinReloaded.drawTextCenteredColor(g,
					PenguinReloaded.localize(PenguinReloaded.totalLabels) + " = " + total,
					gameWidth >> 1, lineY, 16777215, 3);
			int scoreY = lineY + (lineH + 3);
			PenguinReloaded.drawTextCenteredColor(g, PenguinReloaded.localize(PenguinReloaded.scoreLabels),
					gameWidth >> 1, scoreY, 16777215, 3);
			PenguinReloaded.drawTextCenteredColor(g,
					"" + score + " " + PenguinReloaded.localize(PenguinReloaded.ptsLabels),
					gameWidth >> 1, scoreY + lineH, 16777215, 3);
			return;
		}
		default:
			break;
		}
	}

	/**
	 * Runs the mode's enter step, then loads the results images and state when entering mode 4.
	 */
	private static void enterCurrentMode() {
		enterMode();
		switch (mode) {
		case 4:
			PenguinReloaded.loadImage(17);
			PenguinReloaded.loadImage(108);
			PenguinReloaded.loadImage(182);
			pushState((byte) 7);
			break;
		default:
			break;
		}
	}

	private static void exitLoadMode() {
		closeRoom();
	}

	// Holding up/down lets the player look ahead vertically
	private static void panCameraPlayer(Actor actor, int axis, boolean smooth, int offset) {
		// Vertical follow for the player: holding up or down for 500 ticks shifts the camera by
		// 3000 units per tick, up to four tiles each way; releasing both keys resets the shift.
		if (axis == 1 && holdTimer == -1L && actor == getPlayer() && actor.activatedAt == -1L) {
			int step = 3000 * frameTicks;
			if ((heldKeys & 2) != 0) {
				if (lookHoldTime >= 500) {
					if (lookOffset > -tileH << 2) {
						lookOffset -= step;
					}
				} else {
					lookHoldTime = lookHoldTime + frameTicks;
				}
			} else if ((heldKeys & 1) != 0) {
				if (lookHoldTime >= 500) {
					if (lookOffset < tileH << 2) {
						lookOffset += step;
					}
				} else {
					lookHoldTime = lookHoldTime + frameTicks;
				}
			} else {
				lookOffset = 0;
				lookHoldTime = 0;
			}

			updateViewExtent();
			// The shift is added after centring, so the clamp in setCameraAxis still keeps the
			// view inside the world.
			setCameraAxis(actor.pos[axis] + offset - viewExtent[axis] / 2 + lookOffset, axis, -1, smooth);
			return;
		}

		panCameraActor(actor, axis, smooth, offset);
	}

	/**
	 * Restores tiles and actors, records where tiles 37 and 33 are and puts every cell on its idle
	 * frame.
	 */
	private static void initLevelTiles() {
		rebuildTiles();
		for (int r = 0; r < tileIds.length; ++r) {
			for (int c = 0; c < tileIds[0].length; ++c) {
				if (tileIds[r][c] == 37) {
					goalCellX = c;
					goalCellY = r;
				} else if (tileIds[r][c] == 33) {
					triggerCellX = c;
					triggerCellY = r;
				}

				refreshTileOverlay(c, r);
			}
		}
	}

	/**
	 * Draws a cell's sprite, the countdown sweep highlight and, for tiles 18 to 21 and 25 to 30,
	 * moving particles.
	 */
	private static void drawTile(Graphics g, int col, int row) {
		drawTileBackdrop(g, col, row);
		long time = gameTime;
		int tile = tileIds[row][col];
		int sprite = tileSprites[row][col];
		int x = toScreenX(col * tileW);
		int y = toScreenY((row + 1) * tileH);
		// During the countdown one cell per row is highlighted; the column moves each second and
		// shifts five places per row.
		if (sprite != -1 && countdownStart != -1L && countdownActive) {
			int phase = (int) (time / 1000L % (visMaxX - visMinX));
			if (col - visMinX == (phase + 5 * (row - visMinY)) % (visMaxX - visMinX)) {
				drawAnimation(g, frameTicks, 310, x, y, time, true);
			}
		}

		int direction = -1;
		int style = -1;
		int scale = 1;
		// The odd tile ids fall through to their even partners with double-size particles.
		switch (tile) {
		case 19:
			scale = 2;
		case 18:
			direction = 0;
			style = 0;
			break;
		case 21:
			scale = 2;
		case 20:
			direction = 1;
			style = 0;
			break;
		case 26:
			scale = 2;
		case 25:
			direction = 0;
			style = 1;
			break;
		case 28:
			scale = 2;
		case 27:
			direction = 1;
			style = 1;
			break;
		case 30:
			scale = 2;
		case 29:
			direction = 2;
			style = 1;
			break;
		default:
			break;
		}

		if (direction != -1) {
			int zoom = cameraScale[0];
			int cellW = tileW / zoom;
			int cellH = tileH / zoom;
			// Particles move one pixel every 15 ticks and wrap once per cell height.
			int shift = (int) (gameTime / 15L % cellH);
			int x2 = 0;
			int y2 = 0;
			int x1 = x;
			int y1 = y + cellH / 5;
			int minX = x;
			int maxX = x + cellW;
			int minY = y;
			int maxY = y + cellH;
			switch (direction) {
			case 0:
				x1 -= shift;
				y1 += random.nextInt() % 3;
				x2 = x1 + cellW;
				y2 = y1;
				break;
			case 1:
				x1 += shift;
				y1 += random.nextInt() % 3;
				x2 = x1 - cellW;
				y2 = y1;
				break;
			case 2:
				x1 += random.nextInt() % 3;
				y1 -= shift;
				x2 = x1;
				y2 = y1 + cellH;
				break;
			default:
				break;
			}

			// Three pairs of particles at fixed fractions of the cell; drawParticle drops any
			// outside the cell.
			drawParticle(g, x1, y1, minX, maxX, minY, maxY, style, scale);
			drawParticle(g, x2, y2, minX, maxX, minY, maxY, style, scale);
			drawParticle(g, x1 + cellW / 3, y1 + cellH / 2, minX, maxX, minY, maxY, style, scale);
			drawParticle(g, x2 + cellW / 3, y2 + cellH / 2, minX, maxX, minY, maxY, style, scale);
			drawParticle(g, x1 + cellW * 3 / 4, y1 + cellH / 4, minX, maxX, minY, maxY, style, scale);
			drawParticle(g, x2 + cellW * 3 / 4, y2 + cellH / 4, minX, maxX, minY, maxY, style, scale);
		}
	}

	private static void drawParticle(Graphics g, int x, int y, int minX, int maxX, int minY, int maxY,
			int style, int scale) {
		if (x >= minX && x <= maxX && y >= minY && y <= maxY) {
			switch (style) {
			case 0: {
				PenguinReloaded.setColor(g, 11240480);
				int jitter;
				int dy = (jitter = random.nextInt() % 3) == 0 ? scale : jitter;
				g.drawLine(x, y, x + scale, y + dy);
				g.drawLine(x + scale, y + dy, x + 3 * scale, y - dy);
				g.drawLine(x + 3 * scale, y - dy, x + 4 * scale, y);
				return;
			}
			case 1:
				PenguinReloaded.setColor(g, 7113868);
				g.fillRect(x, y, 2 * scale, 2 * scale);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Draws the tiles, then a marker over the target cell while a hold is running, unless flags[5]
	 * is 3.
	 */
	private static void drawOverlay(Graphics g) {
		drawVisibleTiles(g);
		if (holdTimer != -1L && (targetCellX != -1 || targetCellY != -1) && flags[5] != 3) {
			drawMarker(g, targetCellX * tileW + tileW / 2, targetCellY * tileH + tileH);
		}
	}

	/**
	 * Tile 33 restarts its idle frame while the countdown has been set off.
	 */
	private static int refreshTileOverlay(int x, int y) {
		if (tileIds[y][x] == 33 && countdownStart != -1L) {
			tileTimers[y][x] = -1L;
		}
		return refreshTile(x, y);
	}

	/**
	 * Frame 1 is used by tile 33 during the countdown and by switch tiles whose flag is 5; every
	 * other tile uses frame 0.
	 */
	private static int tileFrame(int tile) {
		if (tile == 33 && countdownStart != -1L) {
			return 1;
		}
		short switchId;
		if ((switchId = tileKinds[tile]) >= 0 && flags[switchId] == 5) {
			return 1;
		}
		return 0;
	}

	/**
	 * Clears an actor's flags and returns its best tile result, skipping the check while the actor
	 * flies with its timer running.
	 */
	public static int checkTiles(Actor actor, int pass) {
		if (actor.flying && actor.timer > 0) {
			return 0;
		}
		actor.flags = 0;
		actor.collisionFlags = 0;
		return findBestTile(actor, pass);
	}

	/**
	 * Applies one cell to an actor: gathers flags, adds push forces and slides, starts tile
	 * animations, and handles level exits and teleports. Returns the tile result, or 0 after a
	 * teleport.
	 */
	private static int checkTile(Actor actor, int x, int y, int pass) {
		int result = tryMoveTile(actor, x, y);
		int tile = tileIds[y][x];
		int distance = Math.abs(actor.getX() - (x * tileW + tileW / 2));
		// Solid cells only count on the second pass, for the bottom row of an actor that is not
		// sliding.
		if (!isTileSolid(x, y) || pass == 1 && actor.slideTime == 0 && y == cellMinY) {
			if (x == actorCellX) {
				actor.flags |= tileFlags[tile];
			}

			actor.collisionFlags |= tileFlags[tile];
			// Forces are tile strength times 200; a switch flag of 5 reverses them. Positive
			// forces raise the impulse, negative ones lower the gravity floor.
			if (actor.matchesFlags(tileFlags[tile])) {
				int sign = 1;
				short switchId;
				if ((switchId = tileKinds[tile]) >= 0 && flags[switchId] == 5) {
					sign = -1;
				}

				int pushX;
				if ((pushX = sign * tilePushX[tile]) != 0) {
					int force;
					if ((force = pushX * 2000 / 10) > 0) {
						actor.impulseX = Math.max(actor.impulseX, force);
					} else if (levelIndex == 12 && x == 6 && y == 14 && actor.phase == 4) {
						actor.gravityX = Math.min(actor.gravityX, force) + 600;
					} else {
						actor.gravityX = Math.min(actor.gravityX, force);
					}
				}

				int pushY;
				// Vertical pushes only apply on type-0 tiles or within a quarter tile of the cell
				// centre.
				if ((pushY = sign * tilePushY[tile]) != 0 && (getTileType(x, y) == 0 || distance < tileW / 4)) {
					int force;
					if ((force = pushY * 2000 / 10) > 0) {
						actor.impulseY = Math.max(actor.impulseY, force);
					} else {
						actor.gravityY = Math.min(actor.gravityY, force);
					}
				}
			}

			// On the second pass the bottom row sets slide speeds; a few level cells use adjusted
			// values.
			if (pass == 1 && y == cellMinY) {
				byte slideX;
				if ((slideX = tileSlideX[tile]) != 0) {
					if (levelIndex == 11 && x == 3 && y == 0 || levelIndex == 11 && x == 6 && y == 0
							|| levelIndex == 6 && x == 5 && y == 4) {
						actor.slideX = slideX * 2000 / 10 - 200;
					} else {
						actor.slideX = slideX * 2000 / 10;
					}
				}

				byte slideY;
				if ((slideY = tileSlideY[tile]) != 0) {
					if (levelIndex == 11 && x == 3 && y == 0 || levelIndex == 11 && x == 6 && y == 0
							|| levelIndex == 10 && x == 4 && y == 0 || levelIndex == 6 && x == 5 && y == 4) {
						actor.slideY = slideY * 2000 / 10 - 1000;
					} else if (levelIndex == 12 && x == 7 && y == 18) {
						actor.slideY = slideY * 2000 / 10 - 1800;
					} else {
						actor.slideY = slideY * 2000 / 10;
					}
				}

				short duration;
				// The slide duration only applies within half a tile of the centre, and some
				// creatures stop their horizontal move when it starts.
				if ((duration = tileSlideTime[tile]) != 0 && distance < tileW / 2) {
					actor.slideTime = duration;
					if (actor.state == 5 && (actor.phase == 3 || actor.phase == 4)) {
						actor.desiredDelta[0] = 0;
					}
				}
			}
		}

		// A tile with flag bit 2 animates every such tile on the map when the player stands in its
		// column; other tiles animate alone, except tile 37 and tile 33 outside the countdown for
		// state-5 actors.
		if ((tileFlags[tile] & 2) != 0) {
			if (x == actorCellX && actor == getPlayer()) {
				for (int r = 0; r < tileIds.length; ++r) {
					for (int c = 0; c < tileIds[0].length; ++c) {
						if ((tileFlags[tileIds[r][c]] & 2) != 0) {
							pushTile(c, r, activeTileFrame, false);
						}
					}
				}
			}
		} else if (tileIds[y][x] != 37 && (tileIds[y][x] != 33 || countdownStart == -1L && actor.state == 5)) {
			pushTile(x, y, activeTileFrame, false);
		}

		// Exits only trigger from the actor's own cell, for non-state-0 actors or the player, and
		// only while not activated.
		short target = tileTargets[tile];
		if (x == actorCellX && y == actorCellY && target != -1 && (actor.state != 0 || actor.phase == 0)
				&& actor.activatedAt == -1L) {
			// A target of 0 or more switches level and drops any saved player position.
			if (target >= 0) {
				setLevel(target);
				savedPlayerX = Integer.MAX_VALUE;
			} else if (target == -2 && !actor.tagged) {
				short link = tileLinks[tile];
				for (int r = 0; r < tileIds.length; ++r) {
					for (int c = 0; c < tileIds[0].length; ++c) {
						if (link >= 0 && tileIds[r][c] == link) {
							spawnCellX = (byte) c;
							spawnCellY = (byte) r;
							lastCellX = (byte) x;
							lastCellY = (byte) y;
							int destX;
							// On level 2 the actor lands a quarter tile outside the target cell,
							// on the side facing away from where it came in.
							if (levelIndex == 2) {
								if (c - x <= 0) {
									destX = c * tileW - tileW / 4;
								} else {
									destX = (c + 1) * tileW + tileW / 4;
								}
							} else {
								destX = c * tileW + tileW / 2;
							}

							actor.pos[0] = destX;
							actor.savedPos[0] = destX;
							actor.lastPos[0] = destX;
							int destRow;
							if (levelIndex == 10 && c == 8 && r == 9 && actor.slideY > 100) {
								destRow = r + 1;
							} else {
								destRow = r;
							}

							int destY = destRow * tileH + tileH / 2;
							actor.pos[1] = destY;
							actor.savedPos[1] = destY;
							actor.lastPos[1] = destY;
							for (int axis = 0; axis < 2; ++axis) {
								actor.cell[axis] = actor.pos[axis] / tileSize[axis];
							}

							// A player with a pending command releases the whip link on teleport.
							if (actor == getPlayer() && actor.pendingCommand != -1L) {
								Actor.whipActor.releaseLink();
							}

							// A chasing creature gets a new target one cell ahead in its direction
							// of movement.
							if ((actor.phase == 3 || actor.phase == 4) && actor.chasing && actor.desiredDelta[0] != 0) {
								actor.targetX = (actor.cell[0] + (actor.desiredDelta[0] > 0 ? 1 : -1)) * tileW
										+ actor.drawSize[0] / 2;
							}

							actor.tagged = true;
							return 0;
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Marks the level done, moves to the next level or back to the first after the last, and adds
	 * the result points.
	 */
	public static void completeLevel() {
		levelCompleted = true;
		previousLevel = levelIndex;
		levelIndex++;
		sameLevel = false;
		if (levelIndex >= levelCount) {
			gameCompleted = true;
			levelIndex = startLevelIndex();
		}

		levelVars[0] = (short) levelIndex;
		// Without a countdown the time bonus is zero.
		long timeLeft = 0L;
		short total = levelVars[2];
		if (countdownStart != -1L) {
			int limit = levelVars[3] * 1000;
			timeLeft = countdownStart + limit - gameTime;
		}

		resultBonus = bonusCount;
		// resultItems counts the items not collected: with 10 in the level and 7 collected it is
		// 3, worth 300 points.
		resultItems = total - collectedCount;
		// The remaining time is divided by ten: 15000 left gives a bonus of 1500.
		resultTime = (int) timeLeft / 10;
		addScore(resultBonus * 100 + resultItems * 100 + resultTime);
	}

	/**
	 * Entering a level unlocks it in the level list and saves.
	 */
	private static void enterLoadMode() {
		if (levelIndex > maxUnlockedLevel) {
			maxUnlockedLevel = levelIndex;
		}

		loadRoom();
		PenguinReloaded.saveGame();
	}

	private static void enterPlayMode() {
		startPlay();
	}

	private static void exitPlayMode() {
		finishPlay();
	}

	/**
	 * Sends an event to all three script slots, then saves when scriptSaveNeeded was set during
	 * the dispatch.
	 */
	public static void fireEvent(short event, short arg) {
		scriptSaveNeeded = false;
		for (int i = 0; i < scripts.length; ++i) {
			fireEventInScript(scripts[i], scriptTriggers[i], event, arg);
		}

		if (scriptSaveNeeded) {
			PenguinReloaded.saveGame();
		}
	}

	/**
	 * Page group 1 also runs its index-0 page, which is always on, before its current page; group
	 * 0 runs only its current page.
	 */
	private static void fireEventInScript(byte[][][][][] script, short[][][] triggers, short event, short arg) {
		if (script != null) {
			for (short page = 0; page < 2; ++page) {
				if (script[page] != null) {
					if (page != 0) {
						fireEventInPage(script[page][0], triggers[page][0], event, arg, page, (short) 0);
					}

					short current = scriptPages[page];
					fireEventInPage(script[page][current], triggers[page][current], event, arg, page, current);
				}
			}
		}
	}

	/**
	 * Runs the handlers of the first trigger matching the event; currentPage lets runHandler tell
	 * whether a handler changes the page.
	 */
	private static void fireEventInPage(byte[][][] handlers, short[] ids, short event, short arg,
			short page, short pageIndex) {
		if (handlers != null) {
			currentPage = pageIndex;
			int found = -1;
			for (int i = 0; i < ids.length; ++i) {
				if (ids[i] == event) {
					found = i;
					break;
				}
			}

			if (found != -1) {
				runHandlers(page, handlers[found], arg, event);
			}
		}
	}

	/**
	 * Runs each handler of the matched trigger in order.
	 */
	private static void runHandlers(short page, byte[][] handlers, int arg, short event) {
		if (handlers != null) {
			for (int i = 0; i < handlers.length; ++i) {
				runHandler(page, handlers[i], arg);
			}
		}
	}

	// Handler layout: argument, next page, conditions, then actions
	private static void runHandler(short page, byte[] code, int arg) {
		// Only runs when the first byte matches the event argument. Bytes 2 and 3 hold the hint
		// target read by collectHints, so conditions start at byte 4.
		if (code[0] == arg) {
			short nextPage = code[1];
			scriptPos = 4;
			byte conditions = code[scriptPos++];
			for (int i = 0; i < conditions; ++i) {
				byte op;
				// Op 0 compares a level variable at a byte index, op 1 a flag at a two-byte index;
				// any failed check ends the handler with no action.
				switch (op = code[scriptPos++]) {
				case 0:
				case 1: {
					short compare = code[scriptPos++];
					short index = op == 1 ? readScriptShort(code) : code[scriptPos++];
					short expected = code[scriptPos++];
					short value = (op == 0 ? levelVars : flags)[index];
					// Compare 0 needs equal, 1 needs less than, 2 needs at least the expected
					// value; other codes always pass.
					switch (compare) {
					case 0:
						if (value != expected) {
							return;
						}
						continue;
					case 1:
						if (value >= expected) {
							return;
						}
						continue;
					case 2:
						if (value >= expected) {
							continue;
						}
						return;
					default:
						continue;
					}
				}
				default:
					break;
				}
			}

			byte actionCount = code[scriptPos++];
			for (int i = 0; i < actionCount; ++i) {
				switch (code[scriptPos++]) {
				case 0:
					queueImage(readScriptShort(code));
					break;
				// Action 1 sets a flag: it becomes second when it already equals first and second
				// is not negative, otherwise first. With first 2 and second 0 the flag toggles
				// between 2 and 0.
				case 1: {
					short flag = readScriptShort(code);
					short first = code[scriptPos++];
					short second = code[scriptPos++];
					short old = flags[flag];
					flags[flag] = old == first && second >= 0 ? second : first;
					triggerReaction(flag, flags[flag]);
					break;
				}
				// Action 2 adds delta to a variable, and a delta of zero means the next byte is
				// stored instead.
				case 2: {
					short var = code[scriptPos++];
					short delta;
					if ((delta = code[scriptPos++]) == 0) {
						short value = code[scriptPos++];
						levelVars[var] = value;
						break;
					}

					levelVars[var] += delta;
					break;
				}
				// Action 3 queues a message: arguments are read left to right, so text id, then
				// image id, then popup mode.
				case 3:
					queueMessage(readScriptShort(code), readScriptShort(code), code[scriptPos++]);
					break;
				default:
					break;
				}
			}

			// The page change and hint rebuild come after all actions, since collectHints moves
			// the shared read cursor.
			if (nextPage >= 0 && nextPage != currentPage) {
				scriptPages[page] = nextPage;
				updateHints();
			}
		}
	}

	/**
	 * Rebuilds which flags have page-changing handlers and their hint targets from all slots.
	 */
	private static void updateHints() {
		for (int i = 0; i < 32; ++i) {
			activeFlags[i] = false;
		}

		hintTargetCount = 0;
		for (int i = 0; i < scripts.length; ++i) {
			collectHints(scripts[i], scriptTriggers[i]);
		}
	}

	/**
	 * Looks only at page group 1; a handler leading to another page marks its trigger's flag and
	 * adds its target, read from bytes 2 and 3, when that target is not negative.
	 */
	private static void collectHints(byte[][][][][] script, short[][][] triggers) {
		if (script != null) {
			for (short page = 1; page < 2; ++page) {
				if (script[page] != null) {
					short current = scriptPages[page];
					if (script[page][current] != null) {
						for (int i = 0; i < script[page][current].length; ++i) {
							byte[][] handlers;
							if ((handlers = script[page][current][i]) != null) {
								for (int j = 0; j < handlers.length; ++j) {
									byte[] code;
									short next;
									if (handlers[j] != null && (next = (short) (code = handlers[j])[1]) != current
											&& next >= 0) {
										activeFlags[triggers[page][current][i]] = true;
										if (code.length > 2) {
											scriptPos = 2;
											short target;
											if ((target = readScriptShort(code)) >= 0) {
												hintTargets[hintTargetCount++] = target;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Reads a big-endian signed short: bytes 0x01 0x2C give 300 and 0xFF 0xFF give -1.
	 */
	private static short readScriptShort(byte[] code) {
		return (short) ((code[scriptPos++] << 8 & 0xff00) + (code[scriptPos++] & 0xff));
	}

	/**
	 * Page group 1 starts every run on page index 1.
	 */
	private static void resetScriptPages() {
		for (int i = 1; i < 2; ++i) {
			scriptPages[i] = 1;
		}
	}

	/**
	 * Loads triggers and code for one script slot from a resource; slot 0 also reads extra data.
	 * Errors leave the slot as it was, and hints are rebuilt either way.
	 */
	private static void loadScript(int resourceId, int slot) {
		try {
			PenguinReloaded.loadResource(resourceId);
			scriptTriggers[slot] = PenguinReloaded.readShortArray3();
			scripts[slot] = PenguinReloaded.readByteArray5();
			if (slot == 0) {
				PenguinReloaded.readScriptExtras();
			}
		} catch (Exception e) {
		} finally {
			PenguinReloaded.closeStream();
		}

		updateHints();
	}

	private static void queueMessage(short id, short imageId, short popupFlag) {
		enqueueActionFull(id, imageId, popupFlag);
	}

	private static void queueImage(short imageId) {
		enqueueAction(imageId);
	}
}
