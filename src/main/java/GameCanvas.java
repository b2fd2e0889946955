import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable, Constants {

	static GameData gameData;
	static SceneNode activeMenu = null;
	static SceneNode pendingMenu = null;
	static SceneNode popupMenu = null;
	static SceneNode dialogMenu = null;
	static SceneNode infoMenu = null;
	static int mapX;
	static int mapY;
	static int mapWidth;
	static int mapHeight;
	static short viewLeft;
	static short viewTop;
	static short viewRight;
	static short viewBottom;
	static int scrollX;
	static int scrollY;
	static int scrollTargetX;
	static int scrollTargetY;
	static short tileCols;
	static short tileRows;
	static short tileWidth;
	static short tileHeight;
	static short mapCols;
	static short mapRows;
	static Creature playerActor = null;
	static Creature controlActor = null;
	static int pendingEvent = -1;
	static int eventParam = 0;
	static int selectedActorIndex = -1;
	static Panel statusPanel = null;
	static Panel infoPanel = null;
	static Panel itemPanel = null;
	static Panel skillPanel = null;
	static Panel equipPanel = null;
	static Panel shopPanel = null;
	static Panel messagePanel = null;
	static byte[] keyState;
	static byte[] data;
	static Graphics screenGraphics = null;
	static int[] clipRect = new int[4];
	static int[] particleX = new int[16];
	static int[] particleY = new int[16];
	static byte[] particleType = new byte[16];
	static short[] particleLife = new short[16];
	static int worldX = 0;
	static int worldY = 0;
	static int battleRound = 0;
	static int battleTimer = 0;
	static int battleResult = 0;
	static int currentLevel = 0;
	static int nextLevel = 0;
	static int levelFlags = 0;
	static int[] tileLayer = null;
	static int[] objectLayer = null;
	static byte[] collisionMap = null;
	static int[] npcX = null;
	static int[] npcY = null;
	static int[] npcType = null;
	static int[] npcState = null;
	static int[] npcDir = null;
	static short[] triggerX = null;
	static short[] triggerY = null;
	static short[] triggerWidth = null;
	static short[] triggerHeight = null;
	static int triggerIndex = -1;
	static int triggerCount = 0;
	static byte[] varTypes = new byte[64];
	static short[] varValues = new short[64];
	static int[] tileCache = new int[448];
	static int cachedTileId = -1;
	static long frameTime = 0L;
	static long lastTick = 0L;
	static int tickCounter = 0;
	static byte[] scriptBuffer;
	static int scriptOffset;
	static int scriptLength;
	static boolean scriptRunning;
	static Image backBuffer;
	static Graphics backGraphics;
	static Image[] tileImages;
	static int[] tileImageIds;
	static short[][] frameRects;
	static byte[][] frameData;
	static int loadedIndex = -1;
	static int shakeX = 0;
	static int shakeY = 0;
	static int shakeTimer = 0;
	static int fadeLevel = 0;
	static int fadeTimer = 0;
	static Random random = new Random();
	static DataInputStream animStream;
	static boolean paused = false;
	static boolean running = true;
	static int loadPhase = 0;
	static byte keyCode = 0;
	static byte pendingState = 0;
	static byte previousState = 0;
	static byte exitState = 0;
	static int cameraIndex = -1;
	static int cameraTarget = -1;
	static int[] gameVars = new int[188];
	static int cameraLimit = -1;
	static Creature[] actors = null;
	static Image[] actorImages = null;
	static boolean[] flagsArray = null;
	static Image pngImage = null;
	static Creature pngSprite = null;
	static Image titleImage = null;
	static Creature titleSprite = null;
	static int cacheCount = 0;
	static Creature[] spriteCache = new Creature[256];
	static Image backgroundImage = null;
	static Creature[] playerUnits = null;
	static Creature[] units = null;
	static Creature[] buildings = null;
	static Creature cursorSprite = null;
	static int cursorFrame = 0;
	static String errorMessage = "";
	static boolean animating;
	static int clipX = 0;
	static int clipY = 0;
	static int clipWidth = 128;
	static int clipHeight = 149;
	static int boundsLeft = 0;
	static int boundsTop = 0;
	static int boundsRight = 128;
	static int boundsBottom = 0;
	static int[][] pairTable;
	static int[][][] windows;
	static int[][] routeTable;
	static int[][] pathTable;
	static int[][] spawnTable;
	static int[][] dropTable;
	static int[][] shopTable;
	static int cameraOffsetX = 0;
	static int cameraOffsetY = 0;
	static int scrollLimit = 0;
	static boolean needsRedraw = true;
	static boolean pageReady = true;
	static long frameStartTime = 0L;
	static boolean needsRedraw2 = false;
	static int[] cmdParams = new int[8];
	static int rectX;
	static int rectY;
	static int rectWidth;
	static int rectHeight;
	static boolean cacheAvailable = true;
	static String messageText;
	static int[] messageLines;
	static int messageLineCount;
	static DataInputStream pakStream;
	static long pakOffset = 0L;
	static byte[] readBuffer = new byte[8192];
	static byte[] inflateBuffer = new byte[8192];
	static int[] huffLengths;
	static int[] huffCodes;
	static int[] huffTable;
	static boolean inflateDone;
	static int bitBuffer;
	static int[][] partyStats;
	static int selectedMember = -1;
	static int selectedItem = -1;
	static int selectedSkill = -1;
	static int dialogId = 0;
	static int dialogLine = 0;
	static int pageIndex2 = 0;
	static int pageIndex = 0;
	static int pageCount = 0;
	static int pageStart = 0;
	static int pageEnd = 0;
	static int[] menuCursor = new int[3];
	static int menuDepth;
	static int menuSelection = -1;
	static int[] eventQueue = new int[64];
	static int queueHead = 0;
	static int queueTail = 0;
	static int queueCount = 0;
	static int waitTimer = 0;
	static int waitTarget = 0;
	static int moveStep = 0;
	static int moveDir = 0;
	static int[] textOffsets = new int[128];
	static int textStart = 0;
	static int textEnd = 0;
	static int textCursor = 0;
	static int textSpeed = 0;
	static char[] textChars;
	static int lineStart = 0;
	static int linesPerPage = 3;
	static int textWidth = 128;
	static int scrollOffset = 0;
	static int scrollMax = 0;
	static boolean textWaiting = false;
	static int textTimer = 0;
	static boolean textDone = false;
	static int choiceIndex = 0;
	static int choiceCount = 0;
	static String labelCurrent = "";
	static int flagBit1 = 1;
	static int flagBit2 = 2;
	static int flagBit4 = 4;
	static int flagBit8 = 8;
	static int flagBit16 = 16;
	static int[] flagWords = new int[16];
	static final int[][] growthTable = {{131072, 131072, 128, 256, 512, 1024}, {131072, 131072, 128, 128, 256, 512},
			{131072, 131072, 128, 128, 128, 128}, {131072, 131072, 128, 128, 128, 256},
			{131072, 131072, 128, 128, 128, 512}, {131072, 131072, 128, 128, 128, 1024}};
	static int[] itemCounts = new int[128];
	static int itemNumber = 0;
	static int[] equipSlots = null;
	static int equipIndex = 0;
	static int[] shopItems;
	static int shopCount;
	static int shopCursor = 0;
	static Image memoryImage;
	static int bufferWidth = 0;
	static int bufferHeight = 0;
	static boolean exitRequested = false;
	static int keyCode2 = 0;
	static int keyLast2 = 0;
	static int[] cursorPos = new int[3];
	static int cursorIndex = 0;
	static int[] cursorBounds = new int[4];
	static int[] pixelBuffer = new int[1024];
	static int pixelWidth = 0;
	static int pixelHeight = 0;
	static Creature effectSprite = null;
	static int effectX = 0;
	static int effectY = 0;
	static int effectFrame;
	static int[] battleData = new int[80];
	static int battleTurn = 0;
	static int battlePhase = 0;
	static int battleTarget = 0;
	static boolean battleOver;
	static int battleSpeed = 0;
	static int[] speedLevels = {5, 8, 10};
	static byte weatherType;
	static int weatherX;
	static int weatherY;
	static short weatherDx;
	static short weatherDy;
	static int[] menuState = new int[36];
	static int menuOwner = -1;
	static boolean stateLocked = false;
	static int menuScroll = 0;
	static int menuCount = 0;
	static int menuResult;
	static String statusText = "";
	static int statusTimer = 0;
	static int statusColor = 0;
	static int[] resultHolder = new int[1];
	static int[] rgbTemp = new int[3];
	static int tempValue;
	static int[] pointX = new int[8];
	static int[] pointY = new int[8];
	static int[] saveSlots;
	static int[] saveLevels;
	static int[] saveTimes;
	static int[] saveMaps;
	static int saveCount;
	static byte resumeState = 0;
	static boolean inputPending = false;
	static int fadeColor;
	static Image fadeImage;
	static Creature iconSprite;
	static String platformUrl = "";
	static int[] statBonuses = new int[42];
	static byte[] recordHeader = new byte[2];
	static byte[][] graphicsTable;
	static boolean soundOn = false;
	static Player player;
	static int volume;
	static Store store;
	static int[] trackIds = new int[5];
	static String trackName = null;
	public static boolean debugMode;
	static int lastKey;
	static int heldKey;
	static String inputText = "";
	static String inputPrompt = "";
	static String inputResult = "";
	static byte[] optionValues = {0, 0, 0, 0, 0, 0};
	static byte[] optionRanges = {2, 2, 2, 4, 2};
	static String linkTitle = null;
	static String linkText = null;
	static int maxOptions = 5;
	static int optionIndex;
	static int[] rgbBuffer = new int[3072];
	static char[] charBuffer = new char[15360];
	static String lineText = "";
	static StringBuffer textBuffer = new StringBuffer(1024);

	public GameCanvas() {
		setFullScreenMode(true);
		keyState = new byte[20];
		data = new byte[20];
	}

	public final void paint(Graphics g) {

		screenGraphics = g;
		screenGraphics.setFont(FONT);

		try {
			tickState();  // all update() methods called here
			render();     // all paint() methods called here
		} catch (Exception ex) {
			ex.printStackTrace();
			errorMessage = ex.getMessage();
			System.out.println("s_strErr: " + errorMessage);
		}

		screenGraphics.setColor(0xff0000);
		screenGraphics.drawString(errorMessage, 0, 16, 0);

		frameTime++;
	}

	private static void tickState() {

		lastTick++;

		advanceKeyStates();

		switch (keyCode) {

		case 0:
			loadResources();
			setState((byte) 1);
			break;

		case 1:
			if (isSpriteFinished()) {
				if (titleSprite != null) {
					titleSprite.release();
					titleSprite = null;
					titleImage = null;
				}
				setState((byte) 2);
			}
			break;

		case 2:
			loadStep();
			break;

		case 3:
			setState((byte) 5);
			break;

		case 4:
			updateStory();
			break;

		case 5:
			loadMenuStep();
			break;

		case 6:
			if (activeMenu != null)
				activeMenu.update();
			else if (pendingMenu != null)
				pendingMenu.update();
			break;

		case 7:
			loadLevelStep();
			break;

		case 9:
			cameraIndex = battleResult;
			battleTimer = 6;
			setState((byte) 7);
			break;

		case 10:
			updateSelectMenu();
			break;

		case 11:
			updateScrollMenu32();
			break;

		case 12:
			updateScrollMenu33();
			break;

		case 13:
			updateCurrent();
			break;

		case 14:
			return;

		case 15:
			if (isKeyJustPressed(1048575)) {
				setState((byte) 5);
			}
			break;

		case 16:
			if (isKeyJustPressed(1048575)) {
				setState((byte) 5);
			}
			break;

		case 17:
			exitApp();
			break;

		case 18:
			updatePause();
			break;

		case 19:
			backBuffer = null;
			fadeImage = null;
			System.gc();

			if (isKeyJustPressed(524288)) {

				try {
					IMARPG3.instance.platformRequest(platformUrl);
					exitApp();
				} catch (ConnectionNotFoundException e1) {
				}
			}

			if (isKeyJustPressed(262144)) {
				setState((byte) 17);
			}
			break;
		}
	}

	private static boolean isSpriteFinished() {
		titleSprite.advanceFrame();
		if (titleSprite.finished) {
			return true;
		} else {
			return false;
		}
	}

	private static void render() {

		switch (keyCode) {

		case 0:
			fillRectClipped(screenGraphics, 0xff0000, 0, 0, 128, 149);
			break;

		case 1:
			renderSplash();
			break;

		case 2:
			drawLoadingBar(screenGraphics, loadPhase, 11);
			break;

		case 3:
			break;

		case 4:
			paintStory(screenGraphics);
			break;

		case 5:
			drawLoadingBar(screenGraphics, loadPhase, 5);
			break;

		case 6:
			if (activeMenu != null) {
				activeMenu.paint(screenGraphics);
			} else if (pendingMenu != null) {
				pendingMenu.paint(screenGraphics);
			}
			break;

		case 7:
			drawLoadingBar(screenGraphics, loadPhase, 20);
			break;

		case 9:
			break;

		case 10:
			drawOptionsMenu(screenGraphics);
			break;

		case 11:
			renderScrollMenu32(screenGraphics);
			break;

		case 12:
			renderScrollMenu33(screenGraphics);
			break;

		case 13:
			renderCurrent(screenGraphics);
			break;

		case 14:
			break;

		case 15:
			fillRectClipped(screenGraphics, 0xff000000, 0, 0, 128, 149);
			break;

		case 16:
			fillRectClipped(screenGraphics, 0xffff0000, 0, 0, 128, 149);
			drawWrappedText(screenGraphics, 205, 64, 54, 65, 0xffffffff, 8, 0);
			break;

		case 17:
			break;

		case 18:
			drawPaused();
			break;

		case 19:
			renderOptionsPanel();
			break;
		}
	}

	private static void renderOptionsPanel() {
		fillRectClipped(screenGraphics, 0xff000000, 0, 0, 128, 149);
		drawWrappedText(screenGraphics, 347, 64, 5, 17, 0xffffffff, 8, 0);
		drawStaticText(screenGraphics, 348, 124, SOFTKEY_Y, 24, 0xffffffff);
		drawStaticText(screenGraphics, 349, 4, SOFTKEY_Y, 20, 0xffffffff);
	}

	private static void renderSplash() {
		fillRectClipped(screenGraphics, 0xffffffff, 0, 0, 128, 149);

		titleSprite.paintSprite(screenGraphics, 0, 0);

		return;
	}

	private static void setPendingState(byte state) {
		previousState = pendingState;
		pendingState = state;
		loadPhase = 0;
	}

	private static void setState(byte state) {

		keyCode = state;
		lastTick = 0;

		switch (keyCode) {

		case 6:
			pendingMenu.hasAction = true;
			pendingMenu.show();
			break;

		case 10:
			menuState[31] = 0;
			break;

		case 11:
			menuState[32] = 0;
			break;

		case 12:
			menuState[33] = 0;
			break;

		case 18:
			stopMusic();
			clearKeyStates();
			break;
		}
		loadPhase = 0;
	}

	private static void renderCurrent(Graphics g) {
		int lineIndex = 0;
		byte shownState;

		// a menu opened over another state shows that state once more before taking over
		if (pendingState == 5 && stateLocked) {
			stateLocked = false;
			shownState = previousState;
		} else {
			shownState = pendingState;
		}

		switch (shownState) {

		case 0:
			drawScene(g);
			if (animating)
				drawAnimation();
			break;

		case 1:
			drawScene(g);
			if (animating)
				drawAnimation();
			drawMenuPage(pageIndex2);
			break;

		case 2:
			g.setColor(0);
			g.fillRect(0, 0, (loadPhase * 128) / 6, 149);
			break;

		case 3:
			paintScreen(g);
			break;

		case 4:
			drawScene(g);
			if (animating)
				drawAnimation();
			break;

		case 5:
			if (!SceneNode.suspended) {
				if (needsRedraw2) {
					drawScene(g);
					needsRedraw2 = false;
				}
				if (activeMenu != null) {
					activeMenu.paint(g);
				}
			}
			break;

		case 6:
			drawFlash(g);
			if (animating)
				drawAnimation();
			break;
		}

		drawCheatText();
	}

	private static void updateCurrent() {
		checkCheatCodes();

		switch (pendingState) {

		case 0:
			updateChannels();
			updateAll();
			updateAllActors();
			updateScroll3();
			if (gameVars[12] == 10)
				setState((byte) 5);
			if (pendingEvent >= 0) {
				startEvent(pendingEvent, 1, 0);
				pendingEvent = -1;
			}
			if (controlActor != null) {
				if (isKeyJustPressed(524288)) {
					setupLevel();
				} else {
					if (isKeyJustPressed(8192)) {
						initPanels();
					} else {
						if (!isKeyJustPressed(262144))
							break;
						if (gameVars[184] == 1) {
							activeMenu = SceneNode.acquire();
							activeMenu.setMode(32);
							menuState[30] = 0;
							setPendingState((byte) 5);
							break;
						}
					}
				}
			}
			break;

		case 1:
			updateAllActors();
			handleMenu(pageIndex2);
			if (dialogId != 0) {
				setPendingState(exitState);
				return;
			}
			break;

		case 2:
			advanceState();
			return;

		case 3:
			updateFrame();
			return;

		case 4:
			updateAnimationTimer();
			return;

		case 5:
			if (activeMenu != null) {
				activeMenu.update();
				break;
			} else {
				setPendingState(previousState);
			}
			break;

		case 6:
			tickFlash();
			break;
		}
	}

	protected final void hideNotify() {
		paused = true;
	}

	protected final void showNotify() {
		paused = false;
		needsRedraw = true;
	}

	private static void exitApp() {
		running = false;
		IMARPG3.instance.destroyApp(true);
	}

	public final void run() {

		while (running) {

			frameStartTime = System.currentTimeMillis();

			if (!paused) {

				repaint();
				serviceRepaints();
			} else {

				if (inputPending == false) {

					if (keyCode != 18) {
						resumeState = keyCode;
					}
					setState((byte) 18);
				}
			}
			// wait until at least 45 ms have passed since the frame started
			while (System.currentTimeMillis() - frameStartTime < 45L)
				;
		}
	}

	private static void loadResources() {
		screenGraphics.setFont(FONT);
		FONT.getHeight();
		FONT.stringWidth("\u3000");
		try {
			animStream = new DataInputStream("".getClass().getResourceAsStream("/anim.bin"));
			Creature.animFrames = new byte[13][];
			Creature.animModules = new byte[13][];
			Creature.animOffsets = new short[13][];
			Creature.animPositions = new short[13][];
			Creature.animFlags = new byte[13][];
			Creature.animDurations = new byte[13][];
			Creature.animSequences = new byte[13][];
			while (readAnimation(animStream)) {
			}
			animStream.close();
			animStream = null;
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			titleImage = Image.createImage("/LOGO");
		} catch (IOException e1) {
		}
		titleSprite = new Creature(12, 12, 0, titleImage, true);
		titleSprite.setPosition(64, 74);
		titleSprite.setAnimation(0);
		titleSprite.looping = false;
	}

	// one loading step per frame, driven by loadPhase
	private static void loadStep() {
		try {
			switch (loadPhase) {
			case 0:
				Panel.init();
				GameData.init();
				SceneNode.init();
				partyStats = new int[3][9];
				equipSlots = new int[4];
				loadSoundBank(2);
				pendingMenu = SceneNode.acquire();
				pendingMenu.setMode(1);
				break;
			case 1:
				System.gc();
				statusPanel = Panel.acquire();
				infoPanel = Panel.acquire();
				itemPanel = Panel.acquire();
				skillPanel = Panel.acquire();
				equipPanel = Panel.acquire();
				shopPanel = Panel.acquire();
				messagePanel = Panel.acquire();
				actorImages = new Image[13];
				break;
			case 2:
				pngImage = Image.createImage("/png2");
				pngSprite = new Creature(2, 2, -1, pngImage, false);
				break;
			case 3:
				resetLevel();
				openPak("/1.pak");
				loadPakEntry(0);
				readLevelData(pakStream);
				currentLevel = nextLevel;
				initLevel();
				break;
			case 7:
				prepareMap(false, -1);
				break;
			case 10:
				setState((byte) 3);
				break;
			}
			loadPhase++;
			return;
		} catch (Exception e1) {
			return;
		}
	}

	private static void drawOptionsMenu(Graphics g) {
		int y = 74 - (FONT_HEIGHT * 3 >> 1);
		int sel = 0;

		fillRectClipped(g, 0xff000000, 0, 0, 128, 149);

		for (int i = 253; i <= 255; ++i) {
			int color = ((i - 254) == menuState[31]) ? 0xffffdd12 : 0xffffffff;
			drawStaticText(g, i, 128 - measureText(i) >> 1, y, 0, color);
			y += FONT_HEIGHT;
		}

		drawStaticText(screenGraphics, 294, 4, SOFTKEY_Y, 20, 0xffffffff);
		drawStaticText(screenGraphics, 293, 124, SOFTKEY_Y, 24, 0xffffffff);
	}

	private static void updateSelectMenu() {

		cycleSelection(31, 2, isKeyJustPressed(16388), isKeyJustPressed(258), false, true);
		if (!isKeyJustPressed(262144)) {
			if (isKeyJustPressed(526368)) {
				if (menuState[31] == 0)
					soundOn = true;
				else
					soundOn = false;

				setState((byte) 6);
			}
		} else {
			setState((byte) 6);
		}

		if (soundOn) {
			playTrack(0);
		} else {
			stopMusic();
		}

	}

	private static void renderScrollMenu33(Graphics g) {
		fillRectClipped(g, 0xff000000, 0, 0, 128, 149);
		int y = FONT_HEIGHT;
		for (int i = 277 + menuState[33]; i <= 287; ++i) {
			drawStaticText(g, i, 128 - measureText(i) >> 1, y, 0, 0xffffffff);
			y += LINE_HEIGHT;
		}
		fillRectClipped(g, 0xff000000, 0, 149 - FONT_HEIGHT, 128, 149);
		drawStaticText(screenGraphics, 293, 4, SOFTKEY_Y, 20, 0xffffffff);
		drawArrow(screenGraphics, 64 - (CHAR_WIDTH >> 1), FONT_HEIGHT >> 2, 0);
		drawArrow(screenGraphics, 64 - (CHAR_WIDTH >> 1), 149 - (FONT_HEIGHT >> 1), 1);
	}

	private static void updateScrollMenu33() {
		cycleSelection(33, 10, isKeyJustPressed(16388), isKeyJustPressed(258), isKeyJustPressed(2080), false);
		if (isKeyJustPressed(262144))
			setState((byte) 6);
	}

	private static void renderScrollMenu32(Graphics g) {
		fillRectClipped(g, 0xff000000, 0, 0, 128, 149);
		int y = FONT_HEIGHT;
		for (int i = 256 + menuState[32]; i <= 276; ++i) {
			// skip lines that fall outside the visible area
			if ((y + FONT_HEIGHT < FONT_HEIGHT) || (y > 149 - FONT_HEIGHT)) {
				continue;
			}
			drawStaticText(g, i, 128 - measureText(i) >> 1, y, 0, 0xffffffff);
			y += LINE_HEIGHT;
		}
		fillRectClipped(g, 0xff000000, 0, 149 - FONT_HEIGHT, 128, 149);
		drawStaticText(screenGraphics, 293, 4, SOFTKEY_Y, 20, 0xffffffff);
		drawArrow(screenGraphics, 64 - (CHAR_WIDTH >> 1), FONT_HEIGHT >> 2, 0);
		drawArrow(screenGraphics, 64 - (CHAR_WIDTH >> 1), 149 - (FONT_HEIGHT >> 1), 1);
	}

	private static void updateScrollMenu32() {
		cycleSelection(32, 20, isKeyJustPressed(16388), isKeyJustPressed(258), isKeyJustPressed(2080), false);
		if (isKeyJustPressed(262144))
			setState((byte) 6);
	}

	static void renderMenuScroll(Graphics g, SceneNode slot) {
		drawBorderBox(g, 0x24a5a1, 0, 0, 128, 149, 0xffffffff, 0xffffffff);

		int y = 5;
		g.setClip(0, 5, 128, 149 - (FONT_HEIGHT << 1));
		for (int i = 256 + menuState[32]; i <= 276; ++i) {
			if ((y + FONT_HEIGHT < FONT_HEIGHT) || (y > 149 - FONT_HEIGHT)) {
				continue;
			}
			drawStaticText(g, i, 128 - measureText(i) >> 1, y, 0x14, 0xffffffff);
			y += LINE_HEIGHT;
		}
		g.setClip(0, 149 - (FONT_HEIGHT << 1), 128, FONT_HEIGHT << 1);

		if (menuState[32] > 0) {
			drawArrow(g, CHAR_WIDTH << 2, 149 - FONT_HEIGHT, 0);
		}
		if (menuState[32] < 19) {

			drawArrow(g, 128 - (CHAR_WIDTH << 2), 149 - FONT_HEIGHT, 1);
		}
		drawSideBar(g, slot, 3, SIDE_BAR_STYLE);
	}

	static void handleMenuBack(SceneNode node) {

		cycleSelection(32, 20, isKeyJustPressed(16388), isKeyJustPressed(258), isKeyJustPressed(2080), false);
		if (isKeyJustPressed(262144)) {
			node.visible = false;
			node.finish();
			needsRedraw2 = true;
			return;
		}
	}

}
