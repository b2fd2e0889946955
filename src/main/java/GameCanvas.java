import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable, Constants {

	static Layer gameData;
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
	static Creature controlActor = null;
	static int pendingEvent = -1;
	static int eventParam = 0;
	static int selectedActorIndex = -1;
	static Cell shopList = null;
	static Cell consumableList = null;
	static Cell weaponList = null;
	static Cell effectList = null;
	static Cell armorList = null;
	static Cell activeRoute = null;
	static byte[] keyState;
	static byte[] keyCounts;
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
	static int textCount = 0;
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
	static int collisionLayer = -1;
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
	static byte appState = 0;
	static byte pendingState = 0;
	static byte previousState = 0;
	static byte exitState = 0;
	static int stageIndex = -1;
	static int mapFileId = -1;
	static int[] flagTable = new int[188];
	static int actorCount = -1;
	static Creature[] actors = null;
	static Image[] spriteImages = null;
	static boolean[] flagsArray = null;
	static Image pngImage = null;
	static Creature iconSheet = null;
	static Image titleImage = null;
	static Creature titleSprite = null;
	static int cacheCount = 0;
	static Creature[] spriteCache = new Creature[256];
	static Image backgroundImage = null;
	static Creature[] playerUnits = null;
	static Creature[] units = null;
	static Creature[] buildings = null;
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
	static int equipTableSize = 0;
	static boolean needsRedraw = true;
	static boolean pageReady = true;
	static long frameStartTime = 0L;
	static int[] cmdParams = new int[8];
	static int rectX;
	static int rectY;
	static int rectWidth;
	static int rectHeight;
	static boolean cacheAvailable = true;
	static String messageText;
	static int[] messageLines;
	static int messageLineCount;
	static DataInputStream dataStream;
	static long pakOffset = 0L;
	static byte[] readBuffer = new byte[8192];
	static byte[] inflateBuffer = new byte[8192];
	static int[] huffLengths;
	static int[] huffCodes;
	static int[] huffTable;
	static boolean inflateDone;
	static int bitBuffer;
	static int[][] slotInfo;
	static int selectedMember = -1;
	static int selectedItem = -1;
	static int selectedSkill = -1;
	static int dialogId = 0;
	static int dialogLine = 0;
	static int menuPage = 0;
	static int drawnFirstCol = 0;
	static int drawnLastCol = 0;
	static int drawnFirstRow = 0;
	static int drawnLastRow = 0;
	static int[] menuCursor = new int[3];
	static int menuDepth;
	static int menuSelection = -1;
	static int queueHead = 0;
	static int queueTail = 0;
	static int queueCount = 0;
	static int waitTimer = 0;
	static int moveStep = 0;
	static int moveDir = 0;
	static int textStart = 0;
	static int textEnd = 0;
	static int textCursor = 0;
	static int textSpeed = 0;
	static int lineStart = 0;
	static int linesPerPage = 3;
	static int textWidth = 128;
	static int scrollOffset = 0;
	static int scrollMax = 0;
	static boolean textWaiting = false;
	static int textTimer = 0;
	static boolean textDone = false;
	static int moveTargetX = 0;
	static int choiceCount = 0;
	static String currentText = "";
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
	static int[] cursorData = null;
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
	static String platformUrl = "http://moregames.example";
	static int[] statBonuses = new int[42];
	static byte[] recordHeader = new byte[2];
	static byte[][] graphicsTable;
	static boolean soundOn = false;
	static Player player;
	static int volume;
	static RecordStore store;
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

	public GameCanvas() {
		setFullScreenMode(true);
		keyState = new byte[20];
		keyCounts = new byte[20];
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

		switch (appState) {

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
			updateIntroPan();
			break;

		case 5:
			runLoadStep();
			break;

		case 6:
			if (activeMenu != null)
				activeMenu.update();
			else if (pendingMenu != null)
				pendingMenu.update();
			break;

		case 7:
			advanceLoadStep();
			break;

		case 9:
			stageIndex = battleResult;
			battleTimer = 6;
			setState((byte) 7);
			break;

		case 10:
			updateSelectMenu();
			break;

		case 11:
			updateHelpScreen();
			break;

		case 12:
			updateAboutScreen();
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
		if (titleSprite.animFinished) {
			return true;
		} else {
			return false;
		}
	}

	private static void render() {

		switch (appState) {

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
			drawBackdrop(screenGraphics);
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
			drawHelpScreen(screenGraphics);
			break;

		case 12:
			drawAboutScreen(screenGraphics);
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
			drawMoreGamesPrompt();
			break;
		}
	}

	private static void drawMoreGamesPrompt() {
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

		appState = state;
		lastTick = 0;

		switch (appState) {

		case 6:
			pendingMenu.hasAction = true;
			pendingMenu.activate();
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
			drawMenuPage(menuPage);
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
			if (!SceneNode.paused) {
				if (redrawUnderMenu) {
					if (previousState == 3) paintScreen(g); else drawScene(g);
					redrawUnderMenu = false;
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
			updateScripts();
			updateAllActors();
			updateCamera();
			if (flagTable[12] == 10)
				setState((byte) 5);
			if (pendingEvent >= 0) {
				startEvent(pendingEvent, 1, 0);
				pendingEvent = -1;
			}
			if (controlActor != null) {
				if (isKeyJustPressed(524288)) {
					openGameMenu();
				} else {
					if (isKeyJustPressed(8192)) {
						openEventMenu();
					} else {
						if (!isKeyJustPressed(262144))
							break;
						if (flagTable[184] == 1) {
							activeMenu = SceneNode.obtain();
							activeMenu.init(32);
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
			handleMenu(menuPage);
			if (menuPageDone != 0) {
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

					if (appState != 18) {
						resumeState = appState;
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
			Creature.partTable = new byte[13][];
			Creature.frameRects = new byte[13][];
			Creature.partOffsets = new short[13][];
			Creature.frameStarts = new short[13][];
			Creature.cellOffsets = new byte[13][];
			Creature.cellDurations = new byte[13][];
			Creature.cellIndices = new byte[13][];
			while (loadTileset(animStream)) {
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
		titleSprite.setPose(0);
		titleSprite.looping = false;
	}

	// one loading step per frame, driven by loadPhase
	private static void loadStep() {
		try {
			switch (loadPhase) {
			case 0:
				Cell.init();
				Layer.initPool();
				SceneNode.initPool();
				slotInfo = new int[3][9];
				cursorData = new int[4];
				loadSoundBank(2);
				pendingMenu = SceneNode.obtain();
				pendingMenu.init(1);
				break;
			case 1:
				System.gc();
				shopList = Cell.acquire();
				consumableList = Cell.acquire();
				weaponList = Cell.acquire();
				effectList = Cell.acquire();
				armorList = Cell.acquire();
				activeRoute = Cell.acquire();
				eventQueue = Cell.acquire();
				spriteImages = new Image[13];
				break;
			case 2:
				pngImage = Image.createImage("/png2");
				iconSheet = new Creature(2, 2, -1, pngImage, false);
				break;
			case 3:
				resetTexts();
				openArchive("/1.pak");
				seekEntry(0);
				readTexts(dataStream);
				textBaseCount = textCount;
				closeArchive();
				break;
			case 7:
				accessSave(false, -1);
				break;
			case 10:
				setState((byte) 10);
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

				setState((byte) 3);
			}
		} else {
			setState((byte) 3);
		}

		if (soundOn) {
			playTrack(0);
		} else {
			stopMusic();
		}

	}

	private static void drawAboutScreen(Graphics g) {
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

	private static void updateAboutScreen() {
		cycleSelection(33, 10, isKeyJustPressed(16388), isKeyJustPressed(258), isKeyJustPressed(2080), false);
		if (isKeyJustPressed(262144))
			setState((byte) 6);
	}

	private static void drawHelpScreen(Graphics g) {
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

	private static void updateHelpScreen() {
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
		drawSoftKeys(g, slot, 3, SOFTKEY_Y);
	}

	static void handleMenuBack(SceneNode node) {

		cycleSelection(32, 20, isKeyJustPressed(16388), isKeyJustPressed(258), isKeyJustPressed(2080), false);
		if (isKeyJustPressed(262144)) {
			node.visible = false;
			node.deactivate();
			redrawUnderMenu = true;
			return;
		}
	}

	static int flashCount;
	static int flashTick;
	static int flashColor;
	static int flashInterval;

	static short camX;
	static short camY;
	static int columnCount;
	static int chosenMode;

	static Creature currentSprite = null;

	static int[] cmdArgs = new int[4];

	static int[] channelValue = new int[16];
	static int[] channelStart = new int[16];

	static byte[] channelModes = new byte[16];

	static int gold = 0;

	static int bufferIndex = -1;

	static int bufferCount = 0;

	static int mapLayerCount = 0;
	static byte[] layerTilesetIds;
	static int mapTileCols;
	static int mapTileRows;
	static Graphics bufferGraphics;
	static int[] layerTilesetColumns;

	static short[][] tileIndices;
	static byte[][] tileTransforms;
	static int viewHeight = 0;
	static int viewOriginY = 0;
	static int unitCount = 0;
	static Creature[] pendingUnits = new Creature[256];

	static int screenOriginX = 128;
	static int screenOriginY = 149;

	static boolean showStageName;
	static int stageNameTimer;

	private static void loadMap() {
		animStream = new DataInputStream("".getClass().getResourceAsStream("/map" + mapFileId + ".bin"));
		mapLayerCount = readSized(animStream, 0);
		collisionLayer = mapLayerCount - 1;
		layerTilesetIds = new byte[mapLayerCount];
		tileImages = new Image[mapLayerCount];
		layerTilesetColumns = new int[mapLayerCount];
		tileIndices = new short[mapLayerCount][];
		tileTransforms = new byte[mapLayerCount][];

		for (int i = 0; i < mapLayerCount; i++) {
			layerTilesetIds[i] = (byte) readSized(animStream, 0);
		}

		mapTileCols = readSized(animStream, 1);
		mapTileRows = readSized(animStream, 1);

		for (int i = 0; i < mapLayerCount; i++) {
			tileIndices[i] = new short[mapTileCols * mapTileRows];
			for (int j = 0; j < mapTileCols * mapTileRows; j++) {
				tileIndices[i][j] = (short) readSized(animStream, 1);
			}
		}

		// Two bits of transform per tile, four tiles packed in each byte
		for (int i = 0; i < mapLayerCount; i++) {
			int len = mapTileCols * mapTileRows >> 2;
			if (mapTileCols * mapTileRows % 4 != 0) {
				len += 1;
			}
			tileTransforms[i] = new byte[len];
			for (int j = 0; j < len; j++) {
				tileTransforms[i][j] = (byte) readSized(animStream, 0);
			}
		}

		try {
			animStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		animStream = null;
		System.gc();
	}

	private static void unloadMap() {
		layerTilesetIds = null;
		layerTilesetColumns = null;
		tileIndices = new short[mapLayerCount][];
		tileTransforms = new byte[mapLayerCount][];
		if (tileImages != null) {
			for (int i = 0; i < mapLayerCount; i++) {
				tileImages[i] = null;
			}
			tileImages = null;
		}
		if (null != tileIndices) {
			for (int i = 0; i < tileIndices.length; i++) {
				tileIndices[i] = null;
			}
			tileIndices = null;
		}
		if (null != tileTransforms) {
			for (int i = 0; i < tileTransforms.length; i++) {
				tileTransforms[i] = null;
			}
			tileTransforms = null;
		}
		System.gc();
	}

	// Redraws newly exposed tile rows/columns into the wrapping back buffer, then blits it to the screen
	private static void drawBaseLayer(Graphics g) {
		int firstCol = camX / 16;
		if (camX < 0 && camX % 16 != 0) {
			firstCol--;
		}
		int lastCol = firstCol + 8;

		int firstRow = camY / 16;
		if (camY < 0 && camY % 16 != 0) {
			firstRow--;
		}
		int lastRow = firstRow + (viewHeight / 16) + 1;

		if (needsRedraw) {
			needsRedraw = false;
			drawTileRange(bufferGraphics, firstCol, firstRow, lastCol, lastRow);
			drawnFirstCol = firstCol;
			drawnFirstRow = firstRow;
			drawnLastCol = lastCol;
			drawnLastRow = lastRow;
		}
		if (drawnFirstCol != firstCol) {
			int fromCol, toCol;
			if (drawnFirstCol < firstCol) {
				fromCol = drawnLastCol + 1;
				toCol = lastCol;
			} else {
				fromCol = firstCol;
				toCol = drawnFirstCol - 1;
			}
			drawTileRange(bufferGraphics, fromCol, firstRow, toCol, lastRow);
			drawnFirstCol = firstCol;
			drawnLastCol = lastCol;
		}
		if (drawnFirstRow != firstRow) {
			int fromRow, toRow;
			if (drawnFirstRow < firstRow) {
				fromRow = drawnLastRow + 1;
				toRow = lastRow;
			} else {
				fromRow = firstRow;
				toRow = drawnFirstRow - 1;
			}
			drawTileRange(bufferGraphics, firstCol, fromRow, lastCol, toRow);
			drawnFirstRow = firstRow;
			drawnLastRow = lastRow;
		}
		int srcLeft = (camX + bufferWidth) % bufferWidth;
		int srcTop = (camY + bufferHeight) % bufferHeight;
		int srcRight = (camX + 128) % bufferWidth;
		int srcBottom = (camY + viewHeight) % bufferHeight;

		if (srcRight > srcLeft) {
			if (srcBottom > srcTop) {
				drawMapRegion(g, srcLeft, srcTop, 128, viewHeight, 0, viewOriginY);
			} else {
				drawMapRegion(g, srcLeft, srcTop, 128, viewHeight - srcBottom, 0, viewOriginY);
				drawMapRegion(g, srcLeft, 0, 128, srcBottom, 0, viewOriginY + viewHeight - srcBottom);
			}
		} else {
			if (srcBottom > srcTop) {
				drawMapRegion(g, srcLeft, srcTop, 128 - srcRight, viewHeight, 0, viewOriginY);
				drawMapRegion(g, 0, srcTop, srcRight, viewHeight, 128 - srcRight, viewOriginY);
			} else {
				drawMapRegion(g, srcLeft, srcTop, 128 - srcRight, viewHeight - srcBottom, 0, viewOriginY);
				drawMapRegion(g, srcLeft, 0, 128 - srcRight, srcBottom, 0, viewOriginY + viewHeight - srcBottom);
				drawMapRegion(g, 0, srcTop, srcRight, viewHeight - srcBottom, 128 - srcRight, viewOriginY);
				drawMapRegion(g, 0, 0, srcRight, srcBottom, 128 - srcRight, viewOriginY + viewHeight - srcBottom);
			}
		}
	}

	private static void drawTopLayer(Graphics g) {
		if (null == layerTilesetColumns) {
			return;
		}
		int numColumns = layerTilesetColumns[mapLayerCount - 2];
		int firstCol = camX / 16;
		int firstRow = camY / 16;
		int lastCol = ceilDiv(camX + 128, 16);
		int lastRow = ceilDiv(camY + 149, 16);

		if (pageReady) {
			for (int i = firstRow; i <= lastRow; i++) {
				int tileY = (i * 16) - camY + 0;
				for (int j = firstCol; j <= lastCol; j++) {
					int tile = -1;
					if (j >= 0 && j < mapTileCols && i >= 0 && i < mapTileRows) {
						tile = (i * mapTileCols) + j;
					}

					int transform = -1;
					if (tile >= 0 && (transform = tileIndices[mapLayerCount - 2][tile]) >= 0) {
						int tileX = (j * 16) - camX - 0;
						transform = tileTransforms[mapLayerCount - 2][tile / 4];

						transform = transform >> (3 - tile % 4) * 2;
						transform = transform & 0x03;

						g.setClip(tileX, tileY, 16, 16);
						tile = tileIndices[mapLayerCount - 2][tile];
						int srcX = (tile % numColumns) * 16;
						int srcY = (tile / numColumns) * 16;
						g.drawRegion(tileImages[mapLayerCount - 2], srcX, srcY, 16, 16, transform, tileX, tileY, 0);
					}
				}
			}
		}
		g.setClip(0, 0, 128, 149);
	}

	private static void drawTileRange(Graphics g, int firstCol, int firstRow, int lastCol, int lastRow) {
		short tile = 0;
		int startX = (firstCol * 16 + bufferWidth) % bufferWidth;
		int bufY = (firstRow * 16 + bufferHeight) % bufferHeight;

		for (int i = firstRow; i <= lastRow; i++) {
			int bufX = startX;
			for (int j = firstCol; j <= lastCol; j++) {
				int cell = -1;

				if (j >= 0 && j < mapTileCols && i >= 0 && i < mapTileRows) {
					cell = i * mapTileCols + j;
				}

				if (cell >= 0) {
					for (int layer = 0; layer < mapLayerCount - 2; layer++) {
						if ((tile = tileIndices[layer][cell]) > -1) {
							tile = (short) (tile & 0x0FFF);
							int columns = layerTilesetColumns[layer];
							int srcY = (tile / columns) * 16;
							int srcX = (tile % columns) * 16;

							int transform = tileTransforms[layer][cell / 4];

							transform = transform >> (3 - cell % 4) * 2;
							transform = transform & 0x03;

							g.setClip(bufX, bufY, 16, 16);
							g.drawRegion(tileImages[layer], srcX, srcY, 16, 16, transform, bufX, bufY, 0);
						}
					}
				}
				bufX += 16;
				if (bufX >= bufferWidth) {
					bufX -= bufferWidth;
				}
			}
			bufY += 16;
			if (bufY >= bufferHeight) {
				bufY -= bufferHeight;
			}
		}
	}

	private static void drawMapRegion(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY) {
		int clipLeft = cameraOffsetX;
		int clipTop = cameraOffsetY;
		int regionLeft = destX;
		int regionTop = destY;
		int clipRight = clipLeft + screenOriginX;
		int clipBottom = clipTop + screenOriginY;
		int regionRight = regionLeft + width;
		int regionBottom = regionTop + height;

		if (clipLeft < regionLeft) {
			clipLeft = regionLeft;
		}
		if (clipTop < regionTop) {
			clipTop = regionTop;
		}
		if (clipRight > regionRight) {
			clipRight = regionRight;
		}
		if (clipBottom > regionBottom) {
			clipBottom = regionBottom;
		}

		g.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
		g.drawImage(backBuffer, destX - srcX, destY - srcY, 20);
	}

	private static int tileAt(int x, int y) {
		int col = divide(x, 16);
		int row = divide(y, 16);
		int i = row * mapTileCols + col;

		if (i < tileIndices[collisionLayer].length) {
			return tileIndices[collisionLayer][i];
		}
		return -1;
	}

	private static int tileAtIndex(int index) {
		if (index >= 0 && index < tileIndices[collisionLayer].length) {
			return tileIndices[collisionLayer][index];
		}
		return -1;
	}

	private static int neighborIndex(int col, int row, int dx, int dy) {
		int index = 0;

		if (col + dx >= 0 && row + dy >= 0 && col + dx < mapTileCols && row + dy < mapTileRows && col >= 0 && col < mapTileCols && row >= 0 && row < mapTileRows) {
			index = (row + dy) * mapTileCols;
			index += col + dx;
		} else {
			return -1;
		}
		return index;
	}

	// Distance to the corner past a blocking tile in direction dir; -1 if not blocked, MAX_VALUE if no way around
	private static int edgeDistance(int x, int y, int dir, boolean clockwise) {
		int distance = Integer.MAX_VALUE;

		int col = x / 16;
		int row = y / 16;

		int cornerCol = -1;
		int cornerRow = -1;
		int cell = -1;

		switch (dir) {
		case 0:
			cell = neighborIndex(col, row, 0, -1);
			if (tileAtIndex(cell) < 0) {
				return -1;
			}
			if (clockwise) {
				cell = neighborIndex(col, row, 1, 0);
				if (tileAtIndex(cell) >= 0) {
					return Integer.MAX_VALUE;
				}
				cornerCol = col + 1;
				cornerRow = row - 1;
			} else {
				cell = neighborIndex(col, row, -1, 0);
				if (tileAtIndex(cell) >= 0) {
					return Integer.MAX_VALUE;
				}
				cornerCol = col - 1;
				cornerRow = row - 1;
			}
			distance = Math.abs(y - cornerRow * 16);
			break;
		case 1:
			cell = neighborIndex(col, row, 1, 0);
			if (tileAtIndex(cell) < 0) {
				return -1;
			}
			if (clockwise) {
				cell = neighborIndex(col, row, 0, 1);
				if (tileAtIndex(cell) >= 0) {
					return Integer.MAX_VALUE;
				}
				cornerCol = col + 1;
				cornerRow = row + 1;
			} else {
				cell = neighborIndex(col, row, 0, -1);
				if (tileAtIndex(cell) >= 0) {
					return Integer.MAX_VALUE;
				}
				cornerCol = col + 1;
				cornerRow = row - 1;
			}
			distance = Math.abs(x - cornerCol * 16);
			break;
		case 2:
			cell = neighborIndex(col, row, 0, 1);
			if (tileAtIndex(cell) < 0) {
				return -1;
			}
			if (clockwise) {
				cell = neighborIndex(col, row, -1, 0);
				if (tileAtIndex(cell) >= 0) {
					return Integer.MAX_VALUE;
				}
				cornerCol = col - 1;
				cornerRow = row + 1;
			} else {
				cell = neighborIndex(col, row, 1, 0);
				if (tileAtIndex(cell) >= 0) {
					return Integer.MAX_VALUE;
				}
				cornerCol = col + 1;
				cornerRow = row + 1;
			}
			distance = Math.abs(y - cornerRow * 16);
			break;
		case 3:
			cell = neighborIndex(col, row, -1, 0);
			if (tileAtIndex(cell) < 0) {
				return -1;
			}
			if (clockwise) {
				cell = neighborIndex(col, row, 0, -1);
				if (tileAtIndex(cell) >= 0) {
					return Integer.MAX_VALUE;
				}
				cornerCol = col - 1;
				cornerRow = row - 1;
			} else {
				cell = neighborIndex(col, row, 0, 1);
				if (tileAtIndex(cell) >= 0) {
					return Integer.MAX_VALUE;
				}
				cornerCol = col - 1;
				cornerRow = row + 1;
			}
			distance = Math.abs(x - cornerCol * 16);
			break;
		}
		cell = cornerRow * mapTileCols + cornerCol;
		if (tileAtIndex(cell) >= 0) {
			distance = Integer.MAX_VALUE;
		}
		return distance;
	}

	// Picks the side direction to slide around an obstacle, or -1 when neither side is close enough
	static int findSlideDirection(int x, int y, int width, int height, int dir) {
		int cwDistance = 0;
		int cwDir = (dir + 1) % 4;
		int ccwDir = (dir + 3) % 4;
		int cwX = -1;
		int cwY = -1;
		int ccwX = -1;
		int ccwY = -1;
		int m = 0;
		int ccwDistance = -1;

		switch (dir) {
		case 0:
			cwX = x + width;
			cwY = y + m;
			ccwX = x + m;
			ccwY = y + m;
			break;
		case 1:
			cwX = x + width;
			cwY = y + height;
			ccwX = x + width;
			ccwY = y + m;
			break;
		case 2:
			cwX = x + m;
			cwY = y + height;
			ccwX = x + width;
			ccwY = y + height;
			break;
		case 3:
			cwX = x + m;
			cwY = y + m;
			ccwX = x + m;
			ccwY = y + height;
			break;
		}
		cwDistance = edgeDistance(cwX, cwY, dir, true);
		ccwDistance = edgeDistance(ccwX, ccwY, dir, false);

		if (cwDistance >= 17 && ccwDistance >= 17) {
			return -1;
		}
		if (cwDistance <= ccwDistance) {
			return cwDir;
		}
		return ccwDir;
	}

	static boolean isOutsideMap(int x, int y) {
		int mapPixelWidth = mapTileCols * 16;
		int mapPixelHeight = mapTileRows * 16;
		boolean outside = false;

		if (x > 0 && y > 0 && x < mapPixelWidth - 1 && y < mapPixelHeight - 1) {
			outside = false;
		} else {
			outside = true;
		}
		return outside;
	}

	// Column-typed table: column count, row count, one type byte per column, then values column by column
	private static int[][] readTable(DataInputStream in) {
		int columns = readSized(in, 1);
		int rows = readSized(in, 1);
		int[][] table = new int[rows][columns];
		byte[] types = new byte[columns];

		try {
			in.read(types);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		for (int i = 0; i < columns; i++) {
			for (int j = 0; j < rows; j++) {
				switch (types[i]) {
				case 0:
					table[j][i] = readSized(in, 0);
					break;
				case 1:
					table[j][i] = readSized(in, 1);
					break;
				case 2:
					table[j][i] = readSized(in, 2);
					break;
				}
			}
		}
		return table;
	}

	private static void clearUnits() {

		currentSprite = null;
		controlActor = null;
		unitCount = 0;
		for (int i = 0; i < pendingUnits.length; i++) {
			pendingUnits[i] = null;
		}
	}

	private static void resetScene() {
		resetChannels(1);
		flashColor = 0xFF000000;
		flashInterval = 0xFF000000;
		columnCount = -1;
		chosenMode = 0;

		flashCount = 0;
		flashTick = 0;

		flashColor = 0;
		flashInterval = 0;

		for (int i = 0; i < actors.length; i++) {
			actors[i].resetAttrs();
		}
		for (int i = 0; i < 1; i++) {
			playerUnits[0].animFinished = false;
			playerUnits[0].looping = true;
		}
		camX = 0;
		camY = 0;

		playerUnits[0].setPosition(cmdArgs[0], cmdArgs[1]);
		playerUnits[0].setPose(cmdArgs[3]);
		playerUnits[0].lastPose = cmdArgs[3];
		
		moveCamera(2, 0, 0, playerUnits[0], 0);
		updateCamera();

		bufferCount = 0;

	}

	private static void drawScene(Graphics g) {
		{
			fillRectClipped(g, 0xFF000000, 0, 0, 128, 149);
			drawBaseLayer(g);
			resetClip(g);

			drawSortedUnits(g);

			drawTopLayer(g);
			drawPlayer(g);

			if (flashCount > 0) {
				if (flashTick >= flashInterval) {
					fillRectClipped(g, flashColor, 0, 0, 128, 149);
					flashCount--;
					flashTick = 0;
				} else {
					flashTick++;
				}
			}

			if (channelModes[0] == 1 || channelModes[0] == 3) {
				g.setColor(0xFF0000);
				g.setClip(0, 0, 128, 149);
				g.drawString("" + channelValue[0] + "/" + channelStart[0], 0, 0, 0);
			}
		}

		if (showStageName && stageNameTimer > 0) {
			drawBorderBox(g, 0xFF143652, 0, 0, 100, 30, 0xFFFFFFFF, 0xFFFFFFFF);
			drawStaticText(g, stageIndex + 207, 50, 5, 17, 0xFFFFFFFF);
			stageNameTimer--;
		}

		if (controlActor != null && flagTable[184] == 1 && controlActor.released) {
			drawTextAt(g, "商", 2, 149 - Constants.FONT_HEIGHT - 1, 20, 0xFFFFFFFF);
		}

		drawTextAt(g, "菜单", 126, 149 - Constants.FONT_HEIGHT - 1, 24, 0xFFFFFFFF);
	}

	private static void initFlags() {
		flagsArray[9] = true;
		flagsArray[1] = true;
		for (int i = 0; i <= 0; i++) {
			flagsArray[0] = true;
		}
		flagsArray[8] = true;
	}

	private static void resetGameData() {
		stageIndex = 13;
		if (flagTable != null) {
			for (int i = 12; i < flagTable.length; i++) {
				flagTable[i] = 0;
			}
		}
		for (int i = 0; i < 4; i++) {
			cmdArgs[i] = 0;
		}
		gold = 0;
		showStageName = false;
		for (int i = 0; i < 1; i++) {
			setMemberJoined(0, 1);
			setMemberActive(0, 1);
		}
	}

	protected final void keyPressed(int key) {
		onKeyDown(key);
	}

	private static void onKeyDown(int key) {
		int code = keyToAction(key);

		if (keyCounts[code] > 0) {
			return;
		}
		if (keyCounts[code] < 0) {
			keyCounts[code] = 0;
		}
		if (keyCounts[code] < 126) {
			keyCounts[code]++;
		}
	}

	protected final void keyRepeated(int key) {}

	protected final void keyReleased(int key) {
		onKeyUp(key);
	}

	// A negative count marks a key released before its press was consumed
	private static void onKeyUp(int key) {
		int code = keyToAction(key);

		if (keyCounts[code] > 0) {
			keyCounts[code] = (byte) (keyCounts[code] * (-1));
		}
	}

	private static int keyToAction(int key) {
		int action = 0;
		key = Math.abs(key);

		if (key == 1) {
			action = 1;
		} else if (key == 2) {
			action = 3;
		} else if (key == 5) {
			action = 4;
		} else if (key == 6) {
			action = 2;
		} else if (key == Canvas.KEY_POUND) {
			action = 17;
		} else if (key == Canvas.KEY_STAR) {
			action = 16;
		} else if (key == Canvas.KEY_NUM0) {
			action = 6;
		} else if (key == Canvas.KEY_NUM1) {
			action = 7;
		} else if (key == Canvas.KEY_NUM2) {
			action = 8;
		} else if (key == Canvas.KEY_NUM3) {
			action = 9;
		} else if (key == Canvas.KEY_NUM4) {
			action = 10;
		} else if (key == Canvas.KEY_NUM5) {
			action = 11;
		} else if (key == Canvas.KEY_NUM6) {
			action = 12;
		} else if (key == Canvas.KEY_NUM7) {
			action = 13;
		} else if (key == Canvas.KEY_NUM8) {
			action = 14;
		} else if (key == Canvas.KEY_NUM9) {
			action = 15;
		} else if (key == 21) {
			action = 18;
		} else if (key == 22) {
			action = 19;
		} else if (key == 20) {
			action = 5;
		}
		return action;
	}

	private static void advanceKeyStates() {
		for (int i = 0; i < 20; i++) {
			keyState[i] = keyCounts[i];
			if (keyCounts[i] != 0) {
				if (keyCounts[i] < 0) {
					keyCounts[i] = 0;
				} else if (keyCounts[i] < 126) {
					keyCounts[i]++;
					if (i >= 524288) {
						keyCounts[i] = (byte) (keyCounts[i] * (-1));
					}
				}
			}
		}
	}

	private static void clearKeyStates() {
		for (int i = 0; i < 20; i++) {
			keyState[i] = 0;
			keyCounts[i] = 0;
		}
	}

	final static boolean isAnyKeyHeld(int keyMask) {
		for (int i = 1; i < 20; i++) {
			if ((keyMask & (1 << i)) != 0 && keyState[i] > 0) {
				return true;
			}
		}
		return false;
	}

	private static boolean isKeyJustPressed(int keyMask) {
		for (int i = 1; i < 20; i++) {
			if ((keyMask & (1 << i)) != 0 && keyState[i] == 1) {
				return true;
			}
		}
		return false;
	}

	private static void addPendingUnit(Creature unit) {
		pendingUnits[unitCount] = unit;
		unitCount++;
	}

	private static int compareUnits(int counterA, int posA, int counterB, int posB) {
		if (counterA < counterB) {
			return -1;
		}
		if (counterA > counterB) {
			return 1;
		}
		if (posA > posB) {
			return 1;
		}
		if (posA <= posB) {
			return -1;
		}
		return 0;
	}

	private static void quickSortUnits(int low, int high) {
		if (low >= high) {
			return;
		}
		int pivotIndex = (low + high) / 2;
		swapUnits(low, pivotIndex);

		pivotIndex = low;
		int counterA;
		int posA;
		int counterB;
		int posB;

		for (int i = low + 1; i <= high; i++) {
			counterA = pendingUnits[i].attrs[5];
			posA = pendingUnits[i].posY;
			counterB = pendingUnits[low].attrs[5];
			posB = pendingUnits[low].posY;

			if (compareUnits(counterA, posA, counterB, posB) == -1) {
				pivotIndex++;
				swapUnits(pivotIndex, i);
			}
		}
		swapUnits(low, pivotIndex);

		quickSortUnits(low, pivotIndex - 1);
		quickSortUnits(pivotIndex + 1, high);
	}

	private static void swapUnits(int i1, int i2) {
		Creature temp = pendingUnits[i1];
		pendingUnits[i1] = pendingUnits[i2];
		pendingUnits[i2] = temp;
	}
	static SceneNode dialogMenu2 = null;
	static int fadeColorFrom;
	static int fadeColorTo;
	static int fadeSteps;
	static int fadeStep;
	static short keyDown;
	static short delay;
	static short camStepY;

	static int camMode = 0;
	static Cell eventGroups = null;
	static Cell fontList = null;
	static Cell eventQueue = null;
	static short[] channelVars = new short[16];

	/* ===== 命令脚本 ===== */

	static int textBaseCount = 0;
	static int objectCount = 0;
	static int[] scriptPos = null;
	static int[] cmdState = null;
	static int[] waitTarget = null;
	static int[] waitField = null;
	static int[] waitValue = null;
	static int[] scriptStart = null;
	static short[] argData = null;
	static short[] argOffset = null;
	static short[] cmdCodes = null;
	static byte[] byteBuffer = new byte[64];
	static short[] effectParams = new short[64];
	static int[] effectData = new int[448];

	/** 装备表：每行是一件装备的属性加成（种类, 数值）对与需求等级 */
	static int[][] equipTable;

	/* ===== 资源包 ===== */

	static String resourcePath;	// 资源包路径
	static int[] chunkSizes;	// 各资源块的大小
	static int chunkCount;              // 资源包中的 chunk 数
	static long archivePos = 0L;	// 当前读取位置（字节）

	static int[] dropItemIds;
	static int[] dropCounts;
	static int[] dropKinds;
	static int choicePrompt = 0;
	static int callTarget = 0;
	static int callKind = 0;
	static int[] choiceTextIds = new int[3];
	static int choiceOptionCount;
	static int menuAction = -1;
	static int animFlag = 0;
	static boolean cheatEnabled = false;
	static int cheatFlags = 0;
	static int flagAnyCondition = 1;

	static int backdropEntry = 0;
	static int cardPos = 0;
	static int cardTotal = 0;
	static byte[] musicTracks = new byte[2];
	static int purchaseItem;

	/**
	 * 打开资源包：读取 chunk 数量和各 chunk 大小
	 */
	private static void openArchive(String path) {
		archivePos = 0L;

		try {
			dataStream =
				new DataInputStream(
					"".getClass()
					.getResourceAsStream(path)
				);
			chunkCount = dataStream.readByte();
			archivePos += 1L;
			int headerSize = 1;
			chunkSizes = new int[chunkCount + 1];
			for (int j = 0; j < chunkCount; j++) {
				int groupIndex = 0;
				int value;
				// 变长编码：每字节低 7 位为数据，最高位表示后面还有字节
				do {
					value =
						dataStream.readUnsignedByte() & 0xff;
					headerSize++;
					archivePos += 1L;
					chunkSizes[j + 1] += (value & 0x7f) << 7 * groupIndex;
					groupIndex++;
				} while ((value & 0x80) != 0);
			}
			chunkSizes[0] = headerSize;
			resourcePath = path;
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
	}

	/**
	 * 读取指定 chunk 的数据
	 */
	private static byte[] readEntry(int chunkIdx) {
		if (!seekEntry(chunkIdx))
			return null;
		byte buf[] = new byte[chunkSizes[chunkIdx + 1]];
		try {
			dataStream.read(buf);
			archivePos += chunkSizes[chunkIdx + 1];
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
		return buf;
	}

	/**
	 * 定位到指定 chunk 的起始位置
	 */
	private static boolean seekEntry(int chunkIdx) {
		if (chunkIdx >= chunkCount)
			return false;
		long entryOffset = 0L;
		for (int i = 0; i < chunkIdx + 1; i++)
			entryOffset += chunkSizes[i];

		try {
			if (entryOffset != archivePos) {
				if (entryOffset - archivePos > 0L) {
					dataStream
						.skip(entryOffset - archivePos);
					archivePos += entryOffset - archivePos;
				} else {
					// 需要回退时重新打开资源包
					closeArchive();
					openArchive(resourcePath);
					dataStream.skip(entryOffset);
					archivePos = entryOffset;
				}
			}
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 关闭资源包
	 */
	private static void closeArchive() {
		try {
			dataStream.close();
			dataStream = null;
			chunkCount = 0;
			chunkSizes = null;
			System.gc();
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
	}

	/**
	 * 初始化命令
	 */
	private static void initCommand(int index, int target, int field, int value) {
		cmdState[index] = 5;
		waitTarget[index] = target;
		waitField[index] = field;
		waitValue[index] = value;
	}

	/**
	 * 查找跳转目标位置（condition → 对应分隔位置，用于 if-else 解析）
	 */
	private static int findBlockEnd(int index, int startCode, int endCode) {
		int ret = Integer.MAX_VALUE;
		int startPos =
			scriptPos[index] + scriptStart[index];
		int packLen = commandCount(index);
		int upperLimit = scriptStart[index] + packLen;
		int nestLevel = -1;
		for (int i = startPos; i < upperLimit; i++)
			if (cmdCodes[i] == endCode) {
				if (nestLevel == 0)
					return i;
				nestLevel--;
			} else
				if (cmdCodes[i] == startCode)
					nestLevel++;
		return ret;
	}

	/**
	 * 【核心】执行命令
	 */
	private static boolean runCommand(int index) {
		boolean ret = false;

		int pos = scriptPos[index] + scriptStart[index];
		short mnemonic = cmdCodes[pos];
		int argsLen = Constants.ARG_COUNTS[mnemonic];
		short startIndex = argOffset[pos];

		/**
		 * 复制参数到缓冲区
		 */
		for (int i = 0; i < argsLen; i++)
			cmdParams[i] = argData[startIndex + i];

		switch (mnemonic) {
			/**
			 * 条件判断：不成立时跳到对应的 15 或 1 命令
			 */
			case 0 : {
				int result = evalCondition(cmdParams[0], cmdParams[1], cmdParams[2], cmdParams[3], cmdParams[4], cmdParams[5], cmdParams[6]);
				if (cheatEnabled
					&& (cheatFlags
						& flagAnyCondition)
						!= 0)
					result = 1;

				if (result != 1) {
					int pos1 = findBlockEnd(index, 0, 15);
					int pos2 = findBlockEnd(index, 0, 1);
					if (pos1 < pos2)
						scriptPos[index] = pos1 - scriptStart[index];
					else
						scriptPos[index] = pos2 - scriptStart[index];
				}
				ret = true;
				break;
			}

			case 1 : {
				ret = true;
				break;
			}

			case 2 : {
				endTrigger(index);
				ret = false;
				break;
			}

			case 3 : {
				assignVar(cmdParams[0], cmdParams[1], cmdParams[2], cmdParams[3], cmdParams[4]);
				ret = true;
				break;
			}

			case 4 : {
				cmdArgs[2] = cmdParams[0];
				cmdArgs[3] = cmdParams[3];
				cmdArgs[0] = cmdParams[1];
				cmdArgs[1] = cmdParams[2];
				endTrigger(index);
				resetFlash();
				setPendingState((byte) 6);
				stageIndex = cmdArgs[2];
				ret = false;
				break;
			}

			case 5 : {
				setActorPosition(cmdParams[0],
					cmdParams[1], cmdParams[2]);
				ret = true;
				break;
			}

			case 6 : {
				Creature creature = getActor(cmdParams[0]);
				creature.attrs[1] =
					(short) cmdParams[1];
				ret = true;
				break;
			}

			case 7 : {
				callTarget = textBaseCount + cmdParams[3];
				callKind = cmdParams[2];
				scrollOffset = cmdParams[0];
				setMenuPage(0);
				setPendingState((byte) 1);
				ret = false;
				break;
			}

			case 8 : {
				addActorWaypoint(cmdParams[0],
					cmdParams[1], cmdParams[2]);
				setActorAiMode(cmdParams[0], 1, true);
				ret = true;
				break;
			}

			case 9 : {
				initCommand(index, cmdParams[0], 0, 0);
				ret = false;
				break;
			}

			case 10 : {
				moveCamera(3, cmdParams[0],
					cmdParams[1],
					(Creature) null,
					cmdParams[2]);
				if (cmdParams[2] != 0) {
					cmdState[index] = 6;
					ret = false;
				} else {
					ret = true;
				}
				break;
			}

			case 11 : {
				if (cmdParams[0] < 0)
					moveCamera(2, 0, 0,
						playerUnits[0],
						cmdParams[1]);
				else
					moveCamera(2, 0, 0,
						actors[cmdParams[0]],
						cmdParams[1]);
				if (cmdParams[1] != 0) {
					cmdState[index] = 6;
					ret = false;
				} else {
					ret = true;
				}
				break;
			}

			case 12 : {
				setActorFrame(cmdParams[0],
					cmdParams[1],
					cmdParams[2] == 1);
				ret = true;
				break;
			}

			/**
			 * 按方向移动角色
			 */
			case 13 : {
				Creature creature = getActor(cmdParams[0]);
				creature.attrs[0] = 2;
				int speed = ceilDiv(cmdParams[2],
					cmdParams[3]);
				switch (cmdParams[1]) {
					case 0 : {
						creature.targetX =
							creature.posX;
						creature.targetY =
							creature.posY - cmdParams[2];
						creature.velX = 0;
						creature.velY = (short) (-speed);
						break;
					}
					case 1 : {
						creature.targetX =
							creature.posX + cmdParams[2];
						creature.targetY =
							creature.posY;
						creature.velX = (short) speed;
						creature.velY = 0;
						break;
					}
					case 2 : {
						creature.targetX =
							creature.posX;
						creature.targetY =
							creature.posY + cmdParams[2];
						creature.velX = 0;
						creature.velY = (short) speed;
						break;
					}
					case 3 : {
						creature.targetX =
							creature.posX - cmdParams[2];
						creature.targetY =
							creature.posY;
						creature.velX = (short) (-speed);
						creature.velY = 0;
						break;
					}
				}
				ret = false;
				break;
			}

			case 14 : {
				int channel = allocChannel(cmdParams[0]);
				waitTarget[index] = channel;
				cmdState[index] = 1;
				ret = false;
				break;
			}

			case 15 : {
				System.out
					.println((new StringBuffer())
						.append("unhandle cmdType: ")
						.append(mnemonic)
						.toString());
				ret = false;
				break;
			}

			case 16 : {
				choicePrompt = textBaseCount + cmdParams[1];
				dialogId = cmdParams[0];
				choiceTextIds[0] =
					textBaseCount + cmdParams[3];
				choiceTextIds[1] =
					textBaseCount + cmdParams[4];
				choiceTextIds[2] =
					textBaseCount + cmdParams[5];
				choiceOptionCount = cmdParams[2];
				setMenuPage(2);
				setPendingState((byte) 1);
				ret = false;
				break;
			}

			case 17 : {
				int actorIndex =
					toActorIndex(cmdParams[0]);
				int depth = cmdParams[1];
				int flag = cmdParams[2];
				setMemberJoined(actorIndex, depth);
				if (depth == 1) {
					if (flag == 1)
						setMemberActive(actorIndex,
							flag);
				} else
					setMemberActive(actorIndex, 0);

				resetCounts();
				ret = true;
				break;
			}

			case 18 : {
				int map;
				switch (cmdParams[0]) {
					case 0 : {
						map = 2;
						break;
					}
					case 1 : {
						setPendingState((byte) 4);
						map = 1;
						break;
					}
					case 2 : {
						setPendingState((byte) 4);
						map = 0;
						break;
					}
					default : {
						map = -1;
						break;
					}
				}
				setScene(map, 2);
				ret = false;
				break;
			}

			case 19 : {
				int indexType =
					getIndexType(
						cmdParams[0] & 0xffff
					);
				int localIndex =
					getLocalIndex(cmdParams[0]);
				addItemCount(localIndex, indexType,
					cmdParams[1]);
				ret = false;
				break;
			}

			case 20 : {
				int creatureIndex = cmdParams[0];
				int entryIndex = cmdParams[1];
				int action = cmdParams[2];
				Creature creature =
					playerUnits[creatureIndex];
				creature.setSkill(entryIndex, action);
				ret = false;
				break;
			}

			case 21 : {
				startEvent(cmdParams[0],
					cmdParams[1],
					cmdParams[2]);
				ret = false;
				break;
			}

			case 22 : {
				setState((byte) 5);
				animating = false;
				ret = false;
				break;
			}

			case 23 : {
				setState((byte) 16);
				animating = false;
				System.out.println((new StringBuffer()).append("unhandle cmdType: ").append(mnemonic).toString());
				ret = false;
				break;
			}

			case 24 : {
				callTarget = textBaseCount + cmdParams[0];
				animFlag = cmdParams[1];
				setMenuPage(1);
				setPendingState((byte) 1);
				ret = false;
				break;
			}

			case 25 : {
				int rawId = cmdParams[0] & 0xffff;
				int localIndex =
					getLocalIndex(rawId);
				int indexType = getIndexType(rawId);
				flagTable[cmdParams[1]] =
					getItemCount(localIndex,
						indexType);
				ret = false;
				break;
			}

			/**
			 * 不存在则插入新节点，已存在则移除
			 */
			case 26 : {
				int cellId = cmdParams[3];
				Cell item = eventQueue.find(cellId);
				if (null == item) {
					item = Cell.acquire();
					item.id = cellId;
					Cell insertPos;
					if (cmdParams[0] == 0)
						insertPos = eventQueue.get(eventQueue.size() - 1);
					else
						insertPos = eventQueue.findInsertPos(cellId);
					insertPos.insertAfter(item);
				} else {
					item.unlink();
					item.release();
				}
				ret = false;
				break;
			}

			case 27 : {
				setChannelState(cmdParams[0],
					cmdParams[1],
					cmdParams[2],
					0xffff & cmdParams[3]);
				ret = false;
				break;
			}

			case 28 : {
				setControlActor(cmdParams[0]);
				ret = false;
				break;
			}

			case 29 : {
				addActorDrop(cmdParams[0],
					cmdParams[1],
					cmdParams[2]);
				break;
			}

			case 30 : {
				flashCount = cmdParams[3];
				flashTick = 0;
				// 两个参数拼成一个 32 位值
				flashColor =
					((cmdParams[0] % 65535) << 16)
						+ cmdParams[1] % 65535;
				flashInterval = cmdParams[2];
				break;
			}

			case 31 : {
				fadeColorFrom = ((0xffff & cmdParams[0]) << 16)
					+ (0xffff & cmdParams[1]);
				fadeColorTo = ((0xffff & cmdParams[2]) << 16)
					+ (0xffff & cmdParams[3]);
				fadeSteps = cmdParams[4];
				fadeStep = 0;
				break;
			}

			case 32 : {
				Creature creature = getActor(cmdParams[0]);
				creature.attrs[5] =
					(short) cmdParams[1];
				ret = true;
				break;
			}

			case 33 : {
				Creature creature = getActor(cmdParams[0]);
				creature.velX = (short) cmdParams[1];
				creature.velY = (short) cmdParams[2];
				creature.accX = (short) cmdParams[3];
				creature.accY = (short) cmdParams[4];
				ret = true;
				break;
			}

			case 34 : {
				Creature creature = getActor(cmdParams[0]);
				creature.attrs[6] = 1;
				creature.attrs[8] = (short) cmdParams[1];
				creature.attrs[7] = (short) cmdParams[2];
				switch (creature.attrs[7]) {
					case 0 : {
						creature.attrs[0] = 0;
						creature.targetX = creature.posX;
						creature.targetY = creature.posY;
						break;
					}
					case 1 : {
						creature.attrs[0] = 4;
						creature.targetX = creature.posX;
						creature.targetY = creature.posY;
						break;
					}
					case 2 : {
						creature.attrs[0] = 4;
						creature.targetX = creature.posX;
						creature.targetY = creature.posY;
						break;
					}
				}
				creature.homeX = creature.posX;
				creature.homeY = creature.posY;
				ret = true;
				break;
			}

			case 35 : {
				addActorDrop(cmdParams[0],
					cmdParams[1],
					cmdParams[2]);
				ret = true;
				break;
			}

			case 36 : {
				for (int i = 0; i < actors.length; i++) {
					if (actors[i].attrs[6] == 1)
						actors[i].attrs[1] = (short) cmdParams[0];
				}
				ret = true;
				break;
			}

			case 37 : {
				Creature creature = getActor(cmdParams[0]);
				creature.attrs[11] = (short) cmdParams[1];
				creature.attrs[10] = (short) cmdParams[2];
				creature.attachment.setPose(creature.attrs[11]);
				creature.attachment.attrs[1] = 1;
				creature.attachment.looping = true;
				ret = true;
				break;
			}

			case 38 : {
				int creatureIndex = cmdParams[0];
				int statIndex = cmdParams[1];
				int flagIndex = cmdParams[2];
				Creature creature =
					getActor(creatureIndex);
				flagTable[flagIndex] =
					creature.playerStats[statIndex];
				ret = true;
				break;
			}

			case 39 : {
				setActorAttribute(cmdParams[0],
					cmdParams[1],
					cmdParams[2]);
				ret = true;
				break;
			}

			case 40 : {
				Creature creature = getActor(cmdParams[0]);
				dropItemIds = new int[creature.dropCount];
				dropCounts = new int[dropItemIds.length];
				dropKinds = new int[dropItemIds.length];
				Cell route = shopList;
				for (int i = 0; i < dropItemIds.length; i++) {
					if (creature.actorType == 10) {
						dropKinds[i] = getIndexType(creature.dropEntries[i << 1] & 0xffff);
						dropItemIds[i] = getLocalIndex(creature.dropEntries[i << 1]);
						dropCounts[i] = creature.dropEntries[i * 2 + 1];
						addItemCount(dropItemIds[i], dropKinds[i], dropCounts[i]);
					} else {
						Cell cell = Cell.acquire();
						cell.kind = (byte) getIndexType(creature.dropEntries[i << 1] & 0xffff);
						cell.id = getLocalIndex(creature.dropEntries[i << 1]);
						cell.amount = creature.dropEntries[(i << 1) + 1];
						route.insertAfter(cell);
						route = route.next;
					}
				}
				cardPos = 0;
				cardTotal = dropItemIds.length;
				setPendingState((byte) 5);
				if (creature.actorType == 10) {
					creature.state += 2;
					activeMenu = SceneNode.obtain();
					activeMenu.init(31);
					activeMenu.focusedChild = 44;
					activeMenu.visible = true;
					activeMenu.active = true;
					activeMenu.hasAction = true;
				} else {
					activeMenu = SceneNode.obtain();
					activeMenu.init(24);
					activeMenu.visible = true;
					activeMenu.active = true;
					activeMenu.hasAction = true;
				}
				ret = false;
				break;
			}

			case 41 : {
				byteBuffer[bufferCount] =
					(byte) mnemonic;
				int base = bufferCount * 7;
				effectData[base + 0] = cmdParams[0];
				effectData[base + 1] = cmdParams[1];
				effectData[base + 2] = cmdParams[2];
				effectData[base + 3] =
					textBaseCount + cmdParams[3];
				effectData[base + 4] = cmdParams[4];
				effectData[base + 5] = cmdParams[5];
				effectParams[bufferCount] =
					(short) cmdParams[4];
				bufferCount++;
				break;
			}

			case 42 : {
				int base = bufferCount * 7;
				byteBuffer[bufferCount] =
					(byte) mnemonic;
				effectData[base + 0] = cmdParams[0];
				effectData[base + 1] = cmdParams[1];
				effectData[base + 2] = cmdParams[2];
				effectData[base + 3] = cmdParams[3];
				effectData[base + 4] = cmdParams[4];
				effectData[base + 5] = cmdParams[5];
				effectData[base + 6] = cmdParams[6];
				effectParams[bufferCount] =
					(short) cmdParams[0];
				bufferCount++;
				ret = true;
				break;
			}

			case 43 : {
				int base = bufferCount * 7;
				byteBuffer[bufferCount] =
					(byte) mnemonic;
				effectData[base + 0] = cmdParams[0];
				effectData[base + 2] = cmdParams[2];
				effectData[base + 1] = cmdParams[1];
				effectData[base + 3] = cmdParams[3];
				effectData[base + 4] = cmdParams[4];
				effectData[base + 5] = cmdParams[5];
				effectParams[bufferCount] =
					(short) cmdParams[0];
				bufferCount++;
				ret = true;
				break;
			}

			case 44 : {
				int base = bufferCount * 7;
				byteBuffer[bufferCount] =
					(byte) mnemonic;
				effectData[base + 0] = cmdParams[0];
				effectData[base + 1] = cmdParams[1];
				effectData[base + 2] = cmdParams[2];
				effectData[base + 3] = cmdParams[3];
				effectData[base + 4] = cmdParams[4];
				effectData[base + 5] = cmdParams[5];
				effectData[base + 6] = cmdParams[6];
				effectParams[bufferCount] =
					(short) cmdParams[0];
				bufferCount++;
				ret = true;
				break;
			}

			case 45 : {
				byteBuffer[bufferCount] =
					(byte) mnemonic;
				int base = bufferCount * 7;
				effectData[base + 0] = cmdParams[0];
				effectData[base + 1] = cmdParams[1];
				effectData[base + 2] = cmdParams[2];
				effectData[base + 3] =
					textBaseCount + cmdParams[3];
				effectData[base + 4] = cmdParams[4];
				effectData[base + 5] = cmdParams[5];
				effectParams[bufferCount] =
					(short) cmdParams[4];
				bufferCount++;
				ret = true;
				break;
			}

			case 46 : {
				restoreLivingMembers();
				ret = true;
				break;
			}

			case 47 : {
				backdropEntry = cmdParams[0];
				ret = true;
				break;
			}

			case 49 : {
				int creatureIndex = cmdParams[0];
				int slot = cmdParams[1];
				int flagIndex = cmdParams[2];
				Creature creature =
					playerUnits[creatureIndex];
				flagTable[flagIndex] =
					creature.playerStats[14
						+ slot];
				ret = true;
				break;
			}

			case 50 : {
				int playerIndex = cmdParams[0];
				equip(playerIndex, cmdParams[1],
					getLocalIndex(cmdParams[2]),
					true);
				updateStats(playerIndex);
				ret = true;
				break;
			}

			case 51 : {
				int creatureIndex = cmdParams[0];
				int counterIndex = cmdParams[1];
				int flagIndex = cmdParams[2];
				Creature creature =
					getActor(creatureIndex);
				flagTable[flagIndex] =
					creature.attrs[counterIndex];
				ret = true;
				break;
			}

			case 52 : {
				int creatureIndex = cmdParams[0];
				int counterIndex = cmdParams[1];
				int value = cmdParams[2];
				Creature creature =
					getActor(creatureIndex);
				creature.attrs[counterIndex] =
					(short) value;
				ret = true;
				break;
			}

			case 53 : {
				int track = cmdParams[0];
				int slot = cmdParams[1];
				musicTracks[slot] = (byte) track;
				if (soundOn
					&& slot == 0
					&& appState == 13) {
					stopMusic();
					playTrack(track);
				}
				ret = true;
				break;
			}

			case 54 : {
				int menuType = cmdParams[0];
				switch (menuType) {
					case 0 : {
						openEventMenu();
						break;
					}

					case 2 : {
						openGameMenu();
						openBagMenu(1);
						break;
					}

					case 3 : {
						openGameMenu();
						menuState[1] = 1;
						activeMenu.children[0].init(7);
						activeMenu.children[0].activate();
						break;
					}

					case 4 : {
						activeMenu =
							SceneNode.obtain();
						activeMenu.init(4);
						activeMenu.hasAction = true;
						activeMenu.activate();
						setPendingState((byte) 5);
						break;
					}
				}
				ret = false;
				break;
			}

			case 55 : {
				int difficulty = cmdParams[0];
				activeMenu = SceneNode.obtain();
				activeMenu.slot = 30;
				purchaseItem = difficulty;
				activeMenu.init(33);
				menuState[30] = difficulty;
				buildSmsPrompt();
				activeMenu.hasAction = true;
				activeMenu.param = 230 + difficulty;
				activeMenu.activate();
				setPendingState((byte) 5);
				ret = false;
				break;
			}

			case 56 : {
				ret = true;
				break;
			}

			case 57 : {
				int creatureIndex = cmdParams[0];
				int axis = cmdParams[1];
				int range = cmdParams[2];
				Creature creature =
					getActor(creatureIndex);

				creature.startPatrol(axis, range);
				ret = true;
				break;
			}

			case 58 : {
				int flag = cmdParams[0];
				showStageName = flag == 1;
				ret = true;
				break;
			}

			case 59 : {
				callTarget = textBaseCount + cmdParams[1];
				menuAction = cmdParams[0];
				callKind = 5;
				setMenuPage(0);
				setPendingState((byte) 1);
				ret = false;
				break;
			}

			case 60 : {
				flagTable[187] = 0;
				int playerIndex = cmdParams[0];
				int statIndex = cmdParams[1];
				Creature creature =
					getActor(playerIndex);
				int equipId =
					creature.playerStats[statIndex];
				int bonusKind;
				if ((bonusKind = cmdParams[2]) == 7) {
					flagTable[187] = equipId;
					ret = false;
					break;
				}
				if (equipId >= 0) {
					for (int i = 1; i <= 7; i += 2) {
						if (equipTable[equipId][i] != 0
							&& equipTable[equipId][i] == cmdParams[2] + 1)
							flagTable[187] =
								equipTable[equipId][i + 1];
					}
				}
				ret = true;
				break;
			}

			default : {
				System.out.println((new StringBuffer()).append("unhandle cmdType: ").append(mnemonic).toString());
				ret = false;
				break;
			}
		}

		scriptPos[index]++;
		// 脚本执行到末尾时结束
		if (
			scriptPos[index]
			+ scriptStart[index]
			>= scriptStart[index + 1]
		) {
			endTrigger(index);
			ret = false;
		}
		return ret;
	}
	static Layer currentCommand;
	static SceneNode itemMenu = null;
	static Creature selectedCreature = null;
	static int battleState = 0;
	static int selectedSlot = -1;
	static int sceneIndex = 0;
	static int[][][] levelTable;
	static int[][] itemTable;
	static int cheatValue = 0;
	static String cheatMessage = "";
	static int flagStageJump = 2;
	static int flagScriptPause = 4;
	static int flagScriptStep = 8;
	static int flagShowCollision = 16;
	// most recent key presses, newest first
	static int[] recentKeys = new int[16];
	// key sequences that trigger the cheats, matched against recentKeys in reverse
	static final int[][] cheatSequences = {{131072, 131072, 128, 256, 512, 1024}, {131072, 131072, 128, 128, 256, 512},
			{131072, 131072, 128, 128, 128, 128}, {131072, 131072, 128, 128, 128, 256},
			{131072, 131072, 128, 128, 128, 512}, {131072, 131072, 128, 128, 128, 1024}};
	static int[] pairCounts = new int[128];
	static int pairCount = 0;
	static int screenState = 0;
	static int battleUnitCount;
	static int battleMode = 0;
	static int eventStep = 0;
	static int effectCount;
	static int hudFlags = 0;
	static boolean unitsIdle;

	// writes the low 16 bits of value big-endian at buffer[offset]
	private static void writeShort(final byte[] buffer, int offset, int value){
		int i = 0;
		while (i < 2) {
			buffer[offset + 1 - i] = (byte)(value & 0xFF);
			value >>>= 8;
			++i;
		}
	}

	private static boolean pointInRect(final int px, final int py, final int rx, final int ry, final int width, final int height) {
		int dx = px - rx;
		int dy = py - ry;
		return dx >= 0 && dx <= width && dy >= 0 && dy <= height;
	}

	static boolean rectsOverlap(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2, final int w2, final int h2) {
		boolean overlapX = x1 < x2 ? !(x1 + w1 < x2) : !(x2 + w2 < x1);
		boolean overlapY = y1 < y2 ? !(y1 + h1 < y2) : !(y2 + h2 < y1);
		return overlapX && overlapY;
	}

	private static int divide(final int dividend, final int divisor) {
		return dividend / divisor;
	}

	private static void drawTextMenu(Graphics g, int textIndex, int itemCount, int x, int y, int stepX, int stepY, int selectIndex, int charsPerLine, int fontColor, int bgColor, int selectColor, int fontClr){
		resetClip(g);

		for (int i = 0; i < itemCount; ++i) {
			if (selectIndex == i) {
				drawWrappedText(g, textIndex + i, x, y, 17, selectColor, charsPerLine, -1);
			} 
			else {
				drawWrappedText(g, textIndex + i, x, y, 17, fontColor, charsPerLine, -1);
			}
			x += stepX;
			y += stepY;
		}
	}

	private static void resetClip(final Graphics g) {
		g.setClip(0, 0, 128, 149);
	}

	private static void drawBorderBox(final Graphics g, final int fillColor, final int x, final int y, final int width, final int height, final int borderStyle, final int borderMode){
		if(borderStyle<0&&borderMode<0){
			if(fillColor!=0){
				fillRectClipped(g, fillColor, x, y, width, height);
			}
			drawRectOutline(g, 96408, x + 1, y + 1, width - 2, height - 2);
			drawRectOutline(g, 5557451, x + 2, y + 2, width - 4, height - 4);
			drawRectOutline(g, 87347, x + 3, y + 3, width - 6, height - 6);
			drawRectOutline(g, 5557451, x + 4, y + 4, width - 8, height - 8);
		}else{
			if(fillColor!=0){
				fillRectClipped(g, fillColor, x, y, width, height);
			}
		}
		resetClip(g);
	}

	static int randomRange(final int min, final int max) {
		return Math.abs(random.nextInt()) % (max - min) + min;
	}

	private static void drawStaticText(Graphics g, int textIndex, int x, int y, int anchor, int fontColor){
		loadText(textIndex);
		String text = currentText;
		g.setColor(fontColor);
		g.drawString(text, x, y, anchor);
	}

	private static void drawLongNumber(Graphics g, long number, int x, int y, int anchor, int fontColor, int fontColor2){
		String text = new StringBuffer().append("").append(number).toString();
		g.setColor(fontColor);
		g.drawString(text, x, y, anchor);
	}

	private static void drawNumber(Graphics g, int number, int x, int y, int anchor, int fontColor, int fontColor2){
		String text = new StringBuffer().append("").append(number).toString();
		g.setColor(fontColor);
		g.drawString(text, x, y, anchor);
	}

	private static void drawTextAt(Graphics g, String text, int x, int y, int anchor, int fontColor){
		g.setColor(fontColor);
		g.drawString(text, x, y, anchor);
	}

	private static void drawWrappedText(Graphics g, int textIndex, int x, int y, int anchor, int fontColor, int charsPerLine, int lineCount){
		loadText(textIndex);

		String text = currentText;
		int length=text.length();
		int lines,start=0;
		lines=((lineCount>0)?lineCount:((length/charsPerLine)+1));
		for(int j=0;j<lines;++j){
			if(start>=length){
				break;
			}
			if(start+charsPerLine>=length){
				charsPerLine=length-start;
			}
			g.setColor(fontColor);
			g.drawSubstring(text, start, charsPerLine, x, y + j * Constants.LINE_HEIGHT, anchor);
			start+=charsPerLine;
		}
	}

	private static void drawColoredText(Graphics g, int textIndex, String text, int x, int y, int charsPerLine, int fontColor){
		if(textIndex<0){
			return;
		}
		String text2;
		if(null!=text){
			text2=text;
		}else{
			loadText(textIndex);
			text2=currentText;
		}
		int length=text2.length();
		char[] chars=text2.toCharArray();
		int position=0;
		int color=fontColor;
		int nFontWidth=Constants.CHAR_WIDTH;
		int nFontHeight=Constants.FONT_HEIGHT;
		int i=0;
		while(i<length){
			char ch=chars[i];
			boolean isLineBreak = ch == 'n';
			if (ch == 'R') {
				color = 16711680;
			} else if (ch == 'B') {
				color = 0;
			} else if (ch == 'W') {
				color = 16777215;
			} else if (ch == 'G') {
				color = 255;
			} else if (isLineBreak) {
				position += (charsPerLine - position % charsPerLine) % charsPerLine;
			} else {
				int column = position % charsPerLine;
				int row = position / charsPerLine;
				if (y + 3 + row * nFontHeight >= -Constants.FONT_HEIGHT && y + 3 + row * nFontHeight <= 149) {
					g.setColor(color);
					g.drawChar(chars[i], x + column * nFontWidth, y + 3 + row * nFontHeight, 0);
				}
				++position;
			}
			++i;
		}
	}

	private static void fillRectClipped(final Graphics g, final int color, final int x, final int y, final int width, final int height) {
		g.setColor(color);
		g.setClip(x, y, width, height);
		g.fillRect(x, y, width, height);
		resetClip(g);
	}

	private static void drawRectOutline(final Graphics g, final int color, final int x, final int y, final int width, final int height) {
		g.setColor(color);
		g.setClip(0, 0, 128, 149);
		g.drawRect(x, y, width, height);
	}

	static int distanceSquared(int x1, int y1, int x2, int y2) {
		return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
	}

	static int direction(int x1, int y1, int x2, int y2) {
		if (x1 == x2 && y1 == y2) {
			return -1;
		}

		int dy;
		int dx;
		dy = y2 - y1;
		dx = x2 - x1;
		if (Math.abs(dy) < Math.abs(dx)) {
			if (dx >= 0) {
				return 1;
			} 
			return 3;
		}
		if (dy >= 0) {
			return 2;
		} 
		return 0;
	}

	private static void drawNumberWithSign(
			final Graphics g, 
			int base, 
			boolean displayPositive, 
			int value, 
			int x, 
			int y, 
			int anchor){
		StringBuffer sb = new StringBuffer(Integer.toString(value));
		if(displayPositive && value> 0){
			sb.insert(0, "+");
		}
		char[] charArray = sb.toString().toCharArray();
		Creature iconSheet;
		iconSheet = GameCanvas.iconSheet;
		int length  = charArray.length;
		if((anchor != 0) && ((anchor & 4) == 0)){
			for (int i = length - 1; i >= 0; i--) {
				char c = charArray[i];
				int frameIndex;
				if(c == '+'){
					frameIndex = base-2;
				}else if(c == '-'){
					frameIndex = base-1;
				}else{
					frameIndex = base+c-48;
				}
				int cellWidth = iconSheet.cellWidth(frameIndex);
				iconSheet.paintCell(g, frameIndex, x - cellWidth, y, 0);
				x -= cellWidth;
			}
		}else{
			for (int j = 0; j < length; j++) {
				char c = charArray[j];
				int frameIndex;
				if(c == '+'){
					frameIndex = base-2;
				}else if(c == '-'){
					frameIndex = base-1;
				}else{
					frameIndex = base+c-48;
				}

				int cellWidth = iconSheet.cellWidth(frameIndex);
				iconSheet.paintCell(g, frameIndex, x, y, 0);
				x += cellWidth;
			}
		}
	}

	private static void drawStatusBar(Graphics g, int leftTextIdx, int rightTextIdx, int fontColor, int statValue){
		drawStaticText(g, leftTextIdx, 5, 144, 36, fontColor);
		drawStaticText(g, rightTextIdx, 123, 144, 40, fontColor);
	}

	private static int readSized(final DataInputStream dataInputStream, final int format){
		int value=0;
		try{switch(format){
			case 0:{value=dataInputStream.readByte();break;}
			case 1:{value=dataInputStream.readShort();break;}
			case 2:{value=dataInputStream.readInt();break;}
			case 3:{value=dataInputStream.readUnsignedByte();break;}
			default:{value=dataInputStream.readUnsignedShort();break;}
		}}catch(Exception e){
			e.printStackTrace();
		}return value;
	}

	private static byte[] readBytes(final DataInputStream dataInputStream, final int length){
		byte[] array=new byte[length];
		try{
			dataInputStream.read(array);
		}catch(Exception e){
			e.printStackTrace();
		}
		return array;
	}

	private static void resetUnit(){
		final int unitIndex=0;
		int i=unitIndex;
		while(i<1){
			playerUnits[unitIndex].playerStats[12]=1;
	        for(int j=14;j<=19;++j){
	            playerUnits[0].playerStats[j]=-1;
	        }
	        updateStats(unitIndex);
	        playerUnits[unitIndex].playerStats[1]=0;
	        playerUnits[unitIndex].playerStats[3]=playerUnits[unitIndex].playerStats[4];
	        playerUnits[unitIndex].playerStats[5]=playerUnits[unitIndex].playerStats[6];
	        playerUnits[unitIndex].playerStats[20]=0;
	        playerUnits[unitIndex].attrs[3]=0;
	        ++i;
		}
	}

	private static void learnLevelSkills(int unitIndex, final boolean playAnimation) {
		final Creature unit = playerUnits[unitIndex];
		final int level = unit.playerStats[12];
		for(int i=0;i<level;++i){
	        int skillId;
	        if((skillId=levelTable[unitIndex][i][0])>=0&&!unit.hasSkill(skillId)){
	            unit.setSkill(skillId, 1);
	            if(playAnimation){
	                queueEvent(3, unitIndex, skillId, 0);
	            }
	        }
		}
	}

	private static void updateStats(int unitIndex) {
		final Creature creature;
		final int level;
		int[] bonus=new int[8];
		int col,k;
		creature=playerUnits[unitIndex];
		level=playerUnits[unitIndex].playerStats[12];
		for(k=14;k<=19;++k){
	        int equipId;
	        if((equipId=playerUnits[unitIndex].playerStats[k])>=0){
	            col=1;
	            while(col<=7){
	                if(equipTable[equipId][col]!=0){
	                    bonus[equipTable[equipId][col]]+=equipTable[equipId][col+1];
	                }
	                col+=2;
	            }
	        }
		}
		creature.playerStats[0]=levelTable[unitIndex][level][3];
		creature.playerStats[2]=((level+1<levelTable[unitIndex].length)?levelTable[unitIndex][level+1][3]:0);
		creature.playerStats[4]=levelTable[unitIndex][level][4]+bonus[4];
		creature.playerStats[6]=levelTable[unitIndex][level][5]+bonus[5];
		creature.playerStats[7]=levelTable[unitIndex][level][6]+bonus[1];
		creature.playerStats[8]=levelTable[unitIndex][level][7]+bonus[2];
		creature.playerStats[9]=levelTable[unitIndex][level][8]+bonus[3];
		creature.playerStats[11]=levelTable[unitIndex][level][10]+bonus[7];
		creature.playerStats[10]=levelTable[unitIndex][level][9]+bonus[6];
		creature.playerStats[13]=levelTable[unitIndex][level][11];
		creature.playerStats[26]=levelTable[unitIndex][level][12];
	    if(creature.playerStats[3]>creature.playerStats[4]){
	        creature.playerStats[3]=creature.playerStats[4];
	    }
	    if(creature.playerStats[5]>creature.playerStats[6]){
	        creature.playerStats[5]=creature.playerStats[6];
	    }
	}

	private static void checkCheatCodes(){
		if(cheatEnabled){
			int pressedKey=-1;
			int k=1;
			while(k<=17){
				if(isKeyJustPressed(1<<k)){
					pressedKey=1<<k;
					break;
				}
				++k;
			}
			if(pressedKey>=0){
				k=recentKeys.length-1;
				while(k>0){
					recentKeys[k]=recentKeys[k-1];
					--k;
				}
				recentKeys[0]=pressedKey;
				k=0;
				while(k<cheatSequences.length){
					boolean matched=true;
					for(int step=0;step<cheatSequences[k].length;++step){
						if(recentKeys[step]!=cheatSequences[k][cheatSequences[k].length-1-step]){
							matched=false;
							break;
						}
					}
					if(matched){
						System.out.println(new StringBuffer().append("Cheat Code: ").append(k).toString());
						switch(k){
							case 2:{
								int itemId=0;
								while(itemId<itemTable.length){
									addItemCount(itemId, 1, 10);
									++itemId;
								}
								playerUnits[0].playerStats[3]=1;
								break;
							}
							case 3:{
								int equipId=0;
								while(equipId<equipTable.length){
									addItemCount(equipId, 2, 10);
									++equipId;
								}
								break;
							}
							case 4:{
								for(int i=0;i<playerUnits.length;++i){
									if(playerUnits[i].attrs[13]==1){
										playerUnits[i].playerStats[3]=5;
										playerUnits[i].playerStats[5]=5;
										updateStats(i);
									}
								}
								break;
							}
							case 1:{
								for(int i=0;i<playerUnits.length;++i){
									setMemberJoined(i, 1);
									playerUnits[i].playerStats[12]=20;
									playerUnits[i].playerStats[1]=levelTable[i][20][3];
									updateStats(i);
								}
								resetCounts();
								break;
							}
							case 5:{
								for(int i=0;i<playerUnits.length;++i){
									if(playerUnits[i].attrs[13]==1){
										advanceActor(i, 50);
									}
								}
								break;
							}
							case 0:{
								for(int skillId=0;skillId<10;++skillId){
									for(int i=0;i<playerUnits.length;++i)
										playerUnits[i].setSkill(skillId, 1);
								}
								break;
							}
						}
						break;
					}
					++k;
				}
			}
			if((cheatFlags&flagScriptStep)!=0){
				if(isKeyJustPressed(64)){
					cheatValue=1;
				}
			}
			if((cheatFlags&flagStageJump)!=0){
				if(isKeyJustPressed(258)){
					--cheatValue;
				}else{
					if(isKeyJustPressed(16388)){
						++cheatValue;
					}
				}
				if(cheatValue<0){
					cheatValue=0;
				}
				if(cheatValue>=46){
					cheatValue=45;
				}
				cheatMessage=new StringBuffer().append("跳关: ").append(cheatValue).toString();
				if(isKeyJustPressed(2080)){
					cmdArgs[2]=0;
					cmdArgs[3]=0;
					cmdArgs[0]=0;
					cmdArgs[1]=0;
					battleTimer=4;
					setState((byte)7);
					stageIndex=cheatValue;
					cheatFlags^=flagStageJump;
					battleState=3;
					cheatMessage="跳关完成";
				}
				if(isKeyJustPressed(131072)){
					cheatFlags^=flagStageJump;
				}
			}else{
				if(isAnyKeyHeld(64)){
					cheatMessage="作弊关闭";
					cheatEnabled=false;
				}else{
					if(isAnyKeyHeld(65536)&&isKeyJustPressed(128)){
						if((cheatFlags&flagAnyCondition)!=0){
							cheatMessage="万能剧情值关闭";
							cheatFlags^=flagAnyCondition;
						}else{
							cheatMessage="万能剧情值打开";
							cheatFlags|=flagAnyCondition;
						}
					}else{
						if(isAnyKeyHeld(65536)&&isKeyJustPressed(256)){
							cheatMessage="跳关: ";
							cheatFlags|=flagStageJump;
							cheatValue=0;
						}else{
							if(isAnyKeyHeld(65536)&&isKeyJustPressed(512)){
								if((cheatFlags&flagScriptPause)!=0){
									cheatMessage="脚本恢复";
									cheatFlags^=flagScriptPause;
								}else{
									cheatMessage="脚本暂停";
									cheatFlags|=flagScriptPause;
								}
							}else{
								if(isAnyKeyHeld(65536)&&isKeyJustPressed(1024)){
									if((cheatFlags&flagScriptStep)!=0){
										cheatMessage="脚本恢复";
										cheatFlags^=flagScriptStep;
									}else{
										cheatMessage="脚本步进";
										cheatFlags|=flagScriptStep;
									}
								}else{
									if(isAnyKeyHeld(65536)&&isKeyJustPressed(2048)){
										cheatMessage="ALL消费道具+5";
										for(int itemId=0;itemId<itemTable.length;++itemId){
											addItemCount(itemId, 1, 5);
										}
									}else{
										if(isAnyKeyHeld(65536)&&isKeyJustPressed(4096)){
											cheatMessage="金钱+10000";
											addItemCount(0, 3, 10000);
										}else{
											if(isAnyKeyHeld(65536)&&isKeyJustPressed(8192)){
												cheatMessage="升级!!";
											}else{
												if(isAnyKeyHeld(65536)&&isKeyJustPressed(32768)){

													if((cheatFlags&flagShowCollision)!=0){
														cheatMessage="隐藏物理层";
														cheatFlags^=flagShowCollision;
														needsRedraw=true;
													}else{
														cheatMessage="显示物理层";
														cheatFlags|=flagShowCollision;
														needsRedraw=true;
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

			clearKeyStates();
		}else{
			if(isAnyKeyHeld(65536)&&isKeyJustPressed(131072)){
				cheatMessage="作弊打开";
				cheatEnabled=true;
			}
		}
	}

	private static void drawCheatText(){
		if(cheatEnabled){
			screenGraphics.setClip(0, 0, 128, 20);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 128, 20);
			screenGraphics.setColor(16711680);
			screenGraphics.drawString(cheatMessage, 0, 0, 0);
		}
	}

	private static void addPairCount(int index, int amount){
		boolean found=false;
		for(int i=0;i<pairCount;++i){
			if(pairCounts[i<<1]==index){
		        pairCounts[(i<<1)+1]+=amount;
		        found=true;
		        break;
			}
		}
		if(!found){
			pairCounts[pairCount<<1]=index;
			pairCounts[(pairCount<<1)+1]=amount;
			++pairCount;
		}
	}

	private static void startEvent(int mode, int x, int y){
		cursorData[2]=mode;
		cursorData[0]=x;
		cursorData[1]=y;
		cursorData[3]=1;
		eventStep=0;
		setPendingState((byte)2);
	}

	private static void setScreenState(int state){
		screenState=state;
	}

	private static void updateFrame(){
		unitsIdle=false;
		for(int i=0;i<battleUnitCount;++i){
			units[i].advanceFrame();
		}
		unitsIdle=allUnitsIdle();
		hudFlags=255;
		effectCount=0;
		switch(screenState){
		case 0:
			startTurn();
			break;
		case 1:
			updateEffect();
			break;
		case 2:
			updateCommandMenu();
			break;
		case 3:
			onTargetSelect(itemMenu);
			break;
		case 4:
			showNextMessage();
			hudFlags=255;
			break;
		case 5:
			finishBattle();
			break;
		case 6:
			updateResultScreen();
			break;
		case 7:
			updateMenu();
			break;
		case 8:
			updateCurrentCommand();
			break;
		case 10:
			finishTurn();
			break;
		case 11:
			runPendingLayer();
			break;
		case 12:
			advanceActiveUnit();
			break;
		case 13:
			handleConfirm();
			break;
		default:
			break;
		}
		SceneNode.skipRequested=false;
	}

	private static void runPendingLayer(){
		Layer.busy=true;
		currentCommand.update();
		if(Layer.busy){
			resetUnitPositions();
			currentCommand.release();
			currentCommand=null;
			setScreenState(Layer.pending);
			cursorData[3]=1;
		}
	}

	private static void updateMenu(){
		int allEnemiesDown = 1;
		int allPartyDown = 1;
		if (unitsIdle) {
			for (int k = 0; k < battleUnitCount; ++k) {
				final Creature unit;
				if ((unit = units[k]).playerStats[20] == 1) {
					if ((unit.playerStats[21] & 1) != 0) {
						unit.attrs[1] = 0;
					} else {
						allEnemiesDown = 0;
					}
				} else {
					if (unit.playerStats[20] == 0 && (unit.playerStats[21] & 1) == 0) {
						allPartyDown = 0;
					}
				}
			}
			if (allEnemiesDown != 0) {
				battleMode = 0;
				queueBattleResult();
				setScreenState(4);
				return;
			}
			if (allPartyDown != 0) {
				if (cursorData[1] == 1) {
					battleMode = 1;
					queueBattleResult();
					setScreenState(4);
					return;
				}
				if (flagTable[3] == 0) {
					battleMode = 1;
					queueBattleResult();
					setScreenState(4);
					hudFlags = 255;
					return;
				}
				activeMenu = SceneNode.obtain();
				purchaseItem = 4;
				activeMenu.init(33);
				activeMenu.hasAction = true;
				activeMenu.param = 230 + purchaseItem;
				menuState[30] = purchaseItem;
				buildSmsPrompt();
				activeMenu.activate();
				setScreenState(13);
				return;
			}
			setScreenState(12);
		}
	}
	static SceneNode rootMenu = null;
	static int battleParam;
	static int battleValue;
	static short savedCode;
	static int timerValue;
	static int tickValue;
	static short savedFlags;
	static int pendingIndex = -1;
	static Cell itemList = null;
	static byte[] byteSlots = new byte[16];
	static short[] shortSlots = new short[16];
	static int pointTotal = 0;
	static int selectedIndex = -1;
	static Creature cacheSprite = null;
	static int[][] enemyTemplates;
	static int[][] actionTable;
	static int[][] formations;
	static boolean redrawUnderMenu = true;
	static int[] actionArgs = new int[64];
	static int eventRead = 0;
	static int eventWrite = 0;
	static int[] partyOrder;
	static int activeIndex = 0;
	static Image backdropImage;
	static int activeUnitId = 0;
	static int[] enemyImageIds = new int[3];
	static int menuMode = 0;
	static int[] coordTable = new int[4];
	static int[] messageQueue = new int[1024];
	static int eventCount = 0;
	static int messageIndex = 0;
	static Creature activeUnit = null;
	static int actionKind = 0;
	static int actionTarget = 0;
	static int actionCost = 0;
	static int actionFlags = 0;
	static int hitResult = 0;
	static int focusIndex = -1;
	static int errorCode;
	static int activeUnitCount = 0;
    

	private static void advanceState() 
	{
		Cell head;
		int i;
		SceneNode node;
		Cell cell;
		boolean found = false;
		byte [] bytes;
		Creature unit;
		int idx;
		Cell tail;
		int enemyId = 0;
		
		switch(loadPhase) 
		{
			// allocate
			case 0:							
				backBuffer = null;
				
				if(soundOn) {
					stopMusic();
				}
				eventStep = 0;
				battleUnitCount = 0;
				activeUnitId = 0;
				eventCount = 0;
				messageIndex = 0;
				
				partyOrder = new int[4];
				
				clearStatModifiers();								
							
				System.gc();
				
				break;
				
			// menu labels	
			case 1:
				
				commandMenu = SceneNode.obtain();
				commandMenu.init(20);
				
				dialogMenu = SceneNode.obtain();
				dialogMenu.init(0);
				commandMenu.addChild(dialogMenu);

				itemMenu = SceneNode.obtain();
				itemMenu.init(21);				
				
				commandMenu.active = true;
				commandMenu.visible = true;
				itemMenu.active = false;
				itemMenu.visible = false;
				
				node = SceneNode.obtain();
				node.init(33);
				node.param = 233;
				node.visible = false;
				node.active = false;
				commandMenu.addChild(node);												
				break;
				
				
			// reset values
			case 2:
				// reset action queue buffer
				for(i = 0; i < actionArgs.length; i++) {
					actionArgs[i] = 0;
				}
								
				flagTable[183] = 0;
				break;
							
			// move the items of kind 1 from the weapon list to the effect list
			case 3:
				
				cell = head = weaponList.next;
				tail = effectList;
				
				while(null != cell)
				{
					if(itemTable[cell.id][4] == 1)					
					{
						head = head.next;
						
						cell.unlink();
						cell.prev = null;
						cell.next = null;
						
						tail.insertAfter(cell);							
						tail = tail.next;
						cell = head;
						continue;
					}
					
					cell = head = head.next;
				}										
				break;					
			
			case 5:
				// enemy graphics of the current formation
				
				for(i = 0; i < 3; i++)
				{
					
					if((enemyId = formations[cursorData[2]][i]) >= 0)
					{				
						enemyImageIds[i] = 6 + enemyTemplates[enemyId][1];
					}
					else
					{
						enemyImageIds[i] = -1;						
					}

					System.out.println("enemyID: " + enemyId);
				}																

				// load enemy graphics
				for(i = 6; i <= 7; i++) 
				{
					
					found = false;
					for(int j = 0; j < 3; j++)
					{
						if(enemyImageIds[j] == i)
						{
							found = true;
							break;
						}
					}
					
					if(found)
					{						
						if(null == spriteImages[i]) {
							try 
							{								
								spriteImages[i] = Image.createImage("/png" + i);
							} catch(IOException err) 
							{		
								err.printStackTrace();
							}
						}					
					}
					else if(null != spriteImages[i])
					{						
						spriteImages[i] = null;						
					}
				}								
				
				break;
								
			case 7:
				for(int t = 0; t < 1; t++)
				{
					Creature hero = playerUnits[0];
					if (hero.attrs[13] == 1)
					{
						unit = units[allocateUnit()];
						
						for (int f = 0; f < 14; f++)
						{
							unit.attrs[f] = 0;
						}
						unit.animIndex = 8 + hero.animIndex;
						unit.actorType = unit.animIndex;

						unit.homeX = 106;
						unit.homeY = 64;
						unit.copyStatsFrom(hero);

						for (int r = 0; r < 42; r++) {
							unit.effectMods[r] = 0;
						}

						if (unit.playerStats[3] <= 0){
							unit.playerStats[21] |= 1;
						}else{
							unit.playerStats[21] = 0;
						}		                        

						unit.playerStats[25] = 0;
						unit.playerStats[26] = hero.playerStats[26];
						unit.learnedSkills.next = hero.learnedSkills.next;
						
						unit.attrs[1] = 1;
						unit.playerStats[20] = 0;
						unit.playerStats[27] = 3;
						battleUnitCount++; 
						
						if (battleUnitCount>=3) break;
					}
				}
				
				break;
				
			case 9:
				for(int t = 0; t < 1; t++)
				{
					Creature hero = playerUnits[0];
					int enemyImageIndex = 8 + hero.animIndex;

					if (hero.attrs[13] == 1)
					{
						if (null == spriteImages[enemyImageIndex]) 
						{
							try 
							{
								spriteImages[enemyImageIndex] = Image.createImage("/png" + enemyImageIndex);
							} 
							catch(IOException err) {
								err.printStackTrace();
							}
						}
					}
					else if(null != spriteImages[enemyImageIndex])
					{						
						spriteImages[enemyImageIndex] = null;						
					}
				}
				
				for(idx = 0; idx < activeUnitCount; idx++){
					unit = units[idx];
					unit.attachImage(spriteImages[unit.animIndex]);
					// skipped units and units above a third of their maximum stand normally
					if ((unit.playerStats[21] & 1) != 0 || (unit.playerStats[3] >= unit.playerStats[4] / 3))
						unit.setPose(0);
					else
						unit.setPose(3);
					unit.setPosition(unit.homeX, unit.homeY);							
				}										
				break;
								
			// enemies of the current formation
			case 11:					
				for(i = 0; i < 3; i++) 
				{
					int slotEnemyId = formations[cursorData[2]][i];
					
					unit = units[battleUnitCount];
					
					for(int f = 0; f < 14; f++) {
						unit.attrs[f] = 0;
					}
					
					if(slotEnemyId >= 0)
					{
						unit.actorType = 6 + enemyTemplates[slotEnemyId][1];
						unit.animIndex = unit.actorType;
						
						unit.attachImage(spriteImages[6 + enemyTemplates[slotEnemyId][1]]);
						unit.setPose(0);
						unit.playerStats[21] = 0;
						unit.attrs[1] = 1;	
						unit.playerStats[20] = 1;							
						
						unit.homeX = Constants.ENEMY_SLOT_X[i];
						unit.homeY = Constants.ENEMY_SLOT_Y[i];							
						unit.setPosition(unit.homeX, unit.homeY);
						
						unit.attrs[3] = 6;
						if(enemyTemplates[slotEnemyId][0] == 0)
						{
							unit.playerStats[27] = 0;						
						}
						else
						{
							unit.playerStats[27] = 3;						
						}
						
						unit.playerStats[3] = enemyTemplates[slotEnemyId][6];
						unit.playerStats[4] = enemyTemplates[slotEnemyId][6];
						unit.playerStats[5] = enemyTemplates[slotEnemyId][7];
						unit.playerStats[6] = enemyTemplates[slotEnemyId][7];
						
						unit.playerStats[7] = enemyTemplates[slotEnemyId][8];
						unit.playerStats[8] = enemyTemplates[slotEnemyId][9];
						unit.playerStats[9] = enemyTemplates[slotEnemyId][10];

						unit.playerStats[13] = enemyTemplates[slotEnemyId][13];
						unit.playerStats[24] = enemyTemplates[slotEnemyId][25];
						for(int d = 14; d <= 19; d++) {
							unit.playerStats[d] = -1;
						}
						
						unit.playerStats[26] = enemyTemplates[slotEnemyId][24];
						
						for (int p = 0; p < 2; p++) {
							if (enemyTemplates[slotEnemyId][14 + p * 2] > -1) {
								unit.setSkill(enemyTemplates[slotEnemyId][14 + p * 2], 1);
							}
						}
						
						unit.playerStats[20] = 1;
						unit.playerStats[25] = slotEnemyId;
						
						battleUnitCount++;
					}
				}
				
				break;
							
			// cursor graphics
			case 12:							
				for(i = 0; i < 4; i++) {
					buildings[i].attachImage(spriteImages[1]);
					buildings[i].animFinished = true;
					buildings[i].looping = false;			
					buildings[i].setPosition(units[i].homeX, units[i].homeY);
				}				
				cacheSprite.attachImage(spriteImages[1]);
				cacheSprite.animFinished = true;
				cacheSprite.looping = false;			
				cacheSprite.setPosition(64, 74);
				break;
				
			// turn order
			case 14:
				unitCount = 0;
				for(i = 0; i < battleUnitCount; i++) {
					addPendingUnit(units[i]);
				}
				
				for(i = 0; i < battleUnitCount; i++)
					partyOrder[i] = -1;
			
				// insertion sort by playerStats[13], lowest first
				for(i = 0; i < battleUnitCount; i++) {
					unit = units[i];
					int value = unit.playerStats[13], spot = i, j, n;
					for(j = 0; j < i; j++) {
						int sortedValue;
						if(partyOrder[j] >= 0) {
							sortedValue = units[partyOrder[j]].playerStats[13];
						} else {
							sortedValue = Integer.MAX_VALUE;
						}
						if(value < sortedValue) {
							spot = j;
							break;
						}
					}
					for(n = i; n > spot; n--) {
						partyOrder[n] = partyOrder[n - 1];
					}				
					partyOrder[spot] = i;
				}			
				break;
			
			case 15:
				openArchive("/5.pak");
				backdropImage = Image.createImage(bytes = readEntry(backdropEntry), 0, bytes.length);
				closeArchive();							
				break;							
				
			case 16:
				eventStep = -1;
				activeUnitId = partyOrder[0];
				activeUnit = units[activeUnitId];
				
				setScreenState(12);										
				setPendingState((byte) 3);
							
				if(soundOn) {
					playTrack(musicTracks[1]);
				} else {
					stopMusic();
				}
				break;
				
			default:
				break;
		}
						
		loadPhase++;
	}			
		
	
	private static void startTurn() 
	{
		needsRedraw = true;                		
	
		for(int i = 0; i < 4; i++) 
		{
			coordTable[i] = -1;
		}
		hudFlags = 255;		
				
		bufferIndex = -1;
		
		for(int i = 0; i < 4; i++) 
		{
			coordTable[i] = -1;
		}
					
		hitResult = 0;
		
		currentCommand = Layer.obtain();
		currentCommand.state = 13;
		currentCommand.kind = 0;
		Layer.pending = 1;
		
		activeUnit.tickTimers();
		
		chooseTurnMode();			
		
		if(activeUnit.hasSkill(12)) 
		{
			commandMenu.width = 6;
		}
		else
		{
			commandMenu.width = 5;						
		}			
		
		setScreenState(11);
	}
					
	
	private static void beginTurnEffect() 
	{
		Creature unit = activeUnit;
		currentCommand = Layer.obtain();
		
		currentCommand.state = 10;
		currentCommand.kind = 0;
		currentCommand.setParams(activeUnitId, 0, actionTarget, activeUnitId, 1);

		if(unit.effectMods[1] > 0) {		
			currentCommand.addTarget(unit);
		}	
	}
	
	private static void updateEffect() 
	{
		if(currentCommand == null) {
			beginTurnEffect();
		} else {
			Layer.busy = true;
		
			currentCommand.update();
		
			if(Layer.busy) {
				activeUnit.playerStats[22] = 0;
		
				setScreenState(10);
			}
		}	
	}
	
	private static void finishTurn() 
	{			
		hudFlags = 255;
		if(menuMode == 1) {
			planEnemyTurn();
		}	
		setScreenState(2);
		
		currentCommand.release();
		currentCommand = null;
	}
	
	
	private static void resetUnitPositions() {
		for(int i = 0; i < battleUnitCount; i++) {
			units[i].setPosition(units[i].homeX, units[i].homeY);
		}
	}
	
	// queues the menu inputs of a computer controlled turn
	private static void planEnemyTurn() 
	{
		int skillSlot = -1;
		int sideCount = 0;
		
		int roll = randomRange(0, 100);
		final int skillCount = activeUnit.learnedSkillCount();
		boolean skillChosen = false;
		
		if (activeUnit.effectMods[18] > 0) {
			sideCount = countUnitsWithStatus(activeUnit.playerStats[20]);	
		} else {
			// pick a skill by its chance, if there is enough of playerStats[5] to pay for it
			for (int t = 0; t < skillCount; t++) {
				int chance = enemyTemplates[activeUnit.playerStats[25]][15 + 2 * t];
				if ((roll -= chance) < 0) {
					int skill = enemyTemplates[activeUnit.playerStats[25]][14 + 2 * t];
					if (activeUnit.playerStats[5] >= actionTable[skill][2]) {
						skillChosen = true;
						skillSlot = t;
						break;
					}
					roll += chance;
				}
			}
		}
		
		int targetSide;
		if (activeUnit.playerStats[20] == 0) {
			if (activeUnit.effectMods[18] <= 0 || sideCount <= 1) {
				targetSide = 1;
			} else {
				targetSide = 0;
			}
		} else if (activeUnit.effectMods[18] > 0 && sideCount > 1) {
			targetSide = 1;
		} else {
			targetSide = 0;
		}
		
		int targetCount = countUnitsWithStatus(targetSide);
		int targetSlot;
		if (activeUnit.effectMods[18] > 0 && sideCount > 1)
		{	
			targetSlot = randomRange(0, targetCount - 1);
		} else {		
			targetSlot = randomRange(0, targetCount);
		}
		
		eventWrite = 0;
		eventRead = 0;
		
		if (skillChosen)
		{
			queueInput(4, 0);
			queueInput(1, 1);
			queueInput(2, 0);
			queueInput(1, skillSlot);
			queueInput(2, 0);
			queueInput(1, targetSlot);
			queueInput(2, 0);
		}
		else 
		{
			queueInput(4, 0);
			queueInput(1, 0);
			queueInput(2, 0);
			queueInput(1, targetSlot);
			queueInput(2, 0);
		}
		
		menuState[15] = 0;
	}

	private static void updateCommandMenu() {
		hudFlags = 255;
		if(null != commandMenu) {
			commandMenu.update();
		}			
	}
	
	
	// ..select action
	static void onActionSelect(SceneNode node)
	{
		boolean menuVisible = true;				
		
		int before;
		
		switch(menuMode)
		{
			case 0:	
		
				if(node.timer == 1) {
					
					node.timer = 0;
					node.children[1].activate();
					columnCount = 2;
					
					return;							
				}
								
				before = menuState[node.slot];				
				
				cycleSelection(node.slot, node.width, isKeyJustPressed(4112), isKeyJustPressed(1032), isKeyJustPressed(2080), true);
												
				if(before != menuState[node.slot]) {										
					redrawUnderMenu = true;
				}
										
				break;
			
			case 1:
					
			case 2:
				
				dispatchEvent(node);
								
				if(SceneNode.skipRequested) {
					focusIndex = menuState[node.slot];
				} else {
					focusIndex = -1;				
				}
					
				menuVisible = false;
				break;
				
			case 3:
				redrawUnderMenu = true;
				setScreenState(7);
				
				return;			
		}				
		
		if(focusIndex >= 0 && coordTable[0] >= 0 && focusIndex != coordTable[0]) {
			startForcedChoiceHint();
			return;
		} 
		
		switch (focusIndex) 
		{				
			case 0:	
				actionKind = 0;

				if (activeUnit.effectMods[18] > 0) {
					int sideFilter;
					actionFlags = 40;							

					if(countUnitsWithStatus(activeUnit.playerStats[20]) > 1)
					{
						sideFilter = 1;
					}
					else
					{
						sideFilter = 2;
					}
					
					actionFlags |= sideFilter;						
				} else {
					actionFlags = 34;			
				}

				callTarget = selectUnitsByFilter(actionFlags);	
				
				activeIndex = findNextUnit(activeUnitId, 1, true);				
										
				actionCost = 1;
				setScreenState(3);
				return;
									
			case 1:
				
				actionKind = 1;
				
				if(activeUnit.learnedSkillCount() > 0) {
					dialogMenu.init(28);
					dialogMenu.unitId = activeUnitId;
					dialogMenu.activate();
					dialogMenu.visible = menuVisible;
					return;
				} 				
				
				errorCode = 180;	
				dialogMenu.init(19);
				dialogMenu.activate();
									
				return;
																				
			case 2:
				
				actionKind = 2;
								
				if(effectList.size() - 1 > 0) 
				{
					dialogMenu.init(30);
					dialogMenu.activate();
					dialogMenu.visible = menuVisible;
					
					dialogMenu.children[0].activate();				
																				
					return;
				}	
				
				errorCode = 181;
				dialogMenu.init(19);
				dialogMenu.activate();			
				
				return;
				

			case 3:
				
				dialogMenu.init(29);
				dialogMenu.activate();
				dialogMenu.children[0].activate();
				
				return;
				
				
			case 4:
				if(cursorData[0] > 0) {
					if(randomRange(0, 100) >= 50) 
					{
						actionKind = 3;
						callTarget = 185;
					} else {
						actionKind = 4;
						callTarget = 186;
					}
				} else {
					actionKind = 5;
					callTarget = 187;									
				}
								
				animFlag = 20;
				
				setMenuPage(1);
				setScreenState(6);
				 			 
				break;
				
			case 5:
				actionKind = 1;
								
				actionTarget = 12;
								
				if(Math.abs(actionTable[actionTarget][2]) > gold) 
				{
					errorCode = 166;
					dialogMenu.init(19);
					dialogMenu.activate();
										
					node.timer = 1;
					return;
				}
								
				actionFlags = getActionFlags(1, actionTarget);			
				
				callTarget = selectUnitsByFilter(actionFlags);								
				
				actionCost = actionTable[actionTarget][1];
								
				activeIndex = findNextUnit(activeUnitId, 1, true);	
				
				setScreenState(3);							
				return;
		}
	}
	
	private static void startForcedChoiceHint() {
		currentCommand = Layer.obtain();
		currentCommand.state = 12;
		currentCommand.kind = 0;
		currentCommand.extra = coordTable[3];
		
		cursorData[3] = 0;                		
		Layer.pending = 2;
		setScreenState(11);
	}
	
	
	// steps through the units until one whose bit is set in callTarget; without wrap it gives -1 once back at the start
	private static int findNextUnit(int currentId, int direction, boolean wrap) { 
		int index = currentId;
    	do {
    		index = ((index + direction) + battleUnitCount) % battleUnitCount;
    		
    		if(!wrap && index == currentId) {
    			return -1;
    		}
    	} while((callTarget & (1 << index)) == 0);
    	
    	return index;
    }
	
	// ..select target
	static void onTargetSelect(SceneNode node) {
		needsRedraw = true;
		hudFlags = 255;
		fieldVisible = true; // no menu covers the field here; after a list's pick, the list's inactive sibling turned it off

		switch(menuMode) {
			case 0:
				if	(isKeyJustPressed(262144)) {
					setScreenState(2);	
					return;						
				} else if(isKeyJustPressed(258)) {
					activeIndex = findNextUnit(activeIndex, -1, true);
				} else if(isKeyJustPressed(16388)) {
					activeIndex = findNextUnit(activeIndex, 1, true);
				}
	
				break;
			case 1:		
			case 2:
				dispatchEvent(node);
								
				if(SceneNode.skipRequested) {
					activeIndex = findNextUnit(activeIndex, menuState[node.slot], true);
				}												
				break;
		}

		if	(isKeyJustPressed(2080) || SceneNode.skipRequested) {
			
			if(coordTable[2] >= 0 && activeIndex != coordTable[2]){
				startForcedChoiceHint();					
				return;
			}
			Cell command;
			switch(actionKind) {
				case 1:
				
					command = activeUnit.learnedSkills.find(actionTarget);
					
					// the cost is paid from playerStats[5], or from gold when it is negative
					if(actionTable[actionTarget][2] >= 0) {
						activeUnit.playerStats[5] -= actionTable[actionTarget][2];
					} else {
						gold -= Math.abs(actionTable[actionTarget][2]);
					}
																											
					command.amount++;					
					
					if(activeUnit.playerStats[20] == 0) {
						tryEvolve(activeUnit.playerStats[25], command);	
					}					
						
					break;
					
				case 2:					
					addItemCount(actionTarget, 5, -1);					
					break;
			}
			
			menuState[15] = 0;
			
			currentCommand = Layer.obtain();
			currentCommand.state = 0;
			currentCommand.kind = 0;
			currentCommand.setParams(activeUnitId, actionKind, actionTarget, activeIndex, actionCost);
			effectCount = 0;

			setScreenState(8);		
		}
	}


	private static void tryEvolve(int unitType, Cell cell) {
		int required;
		if((required = actionTable[cell.id][10]) < 0 || actionTable[cell.id][9] < 0) {	
			return;
		}						
		
		if(cell.amount >= required) {
			actionArgs[0] = 17;
			actionArgs[1] = 1;
			actionArgs[2] = unitType;
			actionArgs[3] = cell.id; 			
			
			cell.id = actionTable[cell.id][9];
		}		
	}	
	
	private static void clearPendingDamage() {
		for(int i = 0; i < 4; i++) {
			units[i].playerStats[22] = 0;
		}
	}
	
	
	private static void queueBattleResult() {

		switch(battleMode) {
			case 0:
			{
				int goldGain = 0;
				int[] expGains = new int[1];
				pairCount = 0;
				
				for(int k = 0; k < 3; k++)
				{
					int enemyId;
					if((enemyId = formations[cursorData[2]][k]) >= 0) 
					{					
						int bonus = (flagTable[0] == 0 ? 1 : 4);					
											
						goldGain += enemyTemplates[enemyId][3] * bonus;
																
						for(int m = 0; m < 1; m++)
						{
							int basePercent;
							if((playerUnits[m].playerStats[21] & 1) != 0 || playerUnits[m].attrs[13] != 1 || playerUnits[m].playerStats[12] >= 45) {
								basePercent = 0;
							} else {
								basePercent = 100;
							}
							
							int share = basePercent * (10 - Math.min(10, Math.max(0, playerUnits[m].playerStats[12] - enemyTemplates[enemyId][2]))) / 10;
							int scale = (flagTable[0] == 0 ? 1 : 2);
							expGains[m] += enemyTemplates[enemyId][5] * scale * share / 100;
						}																			
						
						// item drops
						for(int drop = 0; drop < 3; drop++)
						{
							int itemCode;
							int chance;
							
							if((itemCode = enemyTemplates[enemyId][18 + (drop << 1)]) >= 0
									&& (chance = enemyTemplates[enemyId][19 + (drop << 1)]) > 0
									&& randomRange(0, 100) <= chance)
							{
								addPairCount(itemCode, 1);
							}
						}
					}
				}	
				
				for(int c = 0; c < pairCount; c++)
				{
					int type = getIndexType(pairCounts[c << 1] & 0xFFFF);
					int itemId = getLocalIndex(pairCounts[c << 1]);
					
					if(type == 1 && itemTable[itemId][4] == 1) {
						type = 5;
					}				
					
					queueEvent(4, pairCounts[(c << 1) + 1], pairCounts[c << 1], 0);
					
					addItemCount(itemId, type, pairCounts[(c << 1) + 1]);									
				}				
				
				// gold
				queueEvent(5, goldGain, 0, 0);
				gold += goldGain;
				
				for(int c = 0; c < 1; c++) 
				{
					if(expGains[0] > 0) 
					{
						queueEvent(0, 0, expGains[0], 0);
						advanceActor(0, expGains[0]);					
					}
				}
					
				break;
			}
					
			case 1:	
				queueEvent(7, 0, 0, 0);
				return;
			
			case 2:
				queueEvent(6, 0, 0, 0);
				break;
		}
	}
	

	
	private static void advanceActiveUnit() {
		
		while(true) {						
			eventStep++;
			
			activeUnitId = partyOrder[eventStep % (battleUnitCount)];
			activeUnit = units[activeUnitId];
			if ((activeUnit.playerStats[21] & 1) == 0) {
				break;
			}				
		} 
		
		screenState = 0;
	}
	
	private static void chooseTurnMode() {
		if(activeUnit.effectMods[19] > 0) {
			menuMode = 3;
		} else if(activeUnit.effectMods[18] > 0 || activeUnit.playerStats[20] != 0) {
			menuMode = 1;
		} else {
			menuMode = 0;
		}
	}
	
	private static void queueEvent(int kind, int arg1, int arg2, int arg3) {
		int base = eventCount << 2;
		messageQueue[base + 0] = kind;
		messageQueue[base + 1] = arg1;
		messageQueue[base + 2] = arg2;
		messageQueue[base + 3] = arg3;
		eventCount++;
	}
    static SceneNode subMenu = null;
    static SceneNode dialogNode = null;
    static SceneNode popupNode = null;
    static SceneNode overlayNode = null;
    static int stateIndex;
    static int subStateIndex;
    static int textPageLines;
    static short cursorX;
    static short cursorY;
    static short cursorDestX;
    static short cursorDestY;
    static int frameCount;
    static int tickCount;
    static int inputState;
    static short camMaxX;
    static short camMaxY;
    static Creature primarySheet = null;
    static Creature secondarySheet = null;
    static short[] shortParams = new short[16];
    static int eventTimer = 0;
    static int viewWidth = 0;
    static int menuPageDone = 0;
    static int[] effectData2 = new int[80];
    static int[] bubbleOffsets = {5, 8, 10};
    static byte animStyle;
    static int animProgress;
    static int animTarget;
    static short flashTimer;
    static short flashLimit;
    static int[] modifierValues = new int[42];

    /**
     * Sets the view and buffer sizes and the tile column counts.
     */
    private static void initLayout() {
            viewOriginY = 0;
            viewWidth = 128;
            bufferWidth = 144;
            viewHeight = 149;
            bufferHeight = viewHeight / 16 * 16 + 32;
            createBuffer();
        for (int id = 0; id < mapLayerCount; id++) {
            if (tileImages[id] != null) {
                layerTilesetColumns[id] = tileImages[id].getWidth() / 16;
            }
        }
        camMaxX = (short) (mapTileCols * 16 - 128);
        camMaxY = (short) (mapTileRows * 16 - viewHeight);
    }

    static void updateActionTargets(Layer layer) {
        boolean finished = false;

        Layer field = layer.children[0];
        Layer pool = layer.children[1];
        Layer effect = layer.children[2];
        Layer weapon = layer.children[3];

        switch (layer.substate) {
            case 0:
                if (field.result == 1) {
                    field.result = 3;
                    switch (layer.commandKind) {
                        case 0:
                            pool.phase = effect.phase = weapon.phase = 3;
                            int unitId = layer.targetId;
                            int targetCount = layer.extra;
                            if (targetCount == 0) {
                                targetCount = countUnitsWithStatus(units[unitId].playerStats[20]);
                                layer.extra = targetCount;
                            }
                            for (int i = 0; i < targetCount; i++) {
                                if (unitId >=0) {
                                    Layer c = Layer.obtain();
                                    c.setParams(layer.actorId, layer.commandKind, layer.actionId, unitId, 1);
                                    c.state = 5;
                                    c.kind = 0;
                                    c.subjectId = unitId;
                                    layer.addChild(c);
                                }
                                unitId = findNextUnit(unitId, 1, true);
                            }
                            break;
                        case 1:
                        case 2:
                            int sel = layer.targetId;

                            if (layer.extra == 0) {
                                pool.targetId = -1;
                                pool.phase = 1;
                                effect.phase = weapon.phase = 3;
                            }

                            int count = layer.extra;
                            if (count == 0) {
                                count = 3;
                            }
                            int sideCount = countUnitsWithStatus(units[sel].playerStats[20]);
                            count = Math.min(count, sideCount);

                            int prevAlive=sel;
                            for (int i = 0; i < count; i++) {
                                Layer l1 = layer.children[4 + i];
                                Layer l2 = layer.children[1 + i];
                                if (prevAlive >= 0) {
                                    l2.phase = 1;
                                    l2.targetId = prevAlive;
                                    l1.phase = 0;
                                }
                                else {
                                    l2.phase = l1.phase = 3;
                                }
                                prevAlive = findNextUnit(prevAlive, 1, true);
                            }
                            break;
                    }
                }

                if (field.result == 2) {
                    field.result = 3;
                    switch (layer.commandKind) {
                        case 0:
                            layer.substate = 1;
                            break;
                        case 1:
                        case 2:
                            layer.substate = 2;
                            break;
                    }
                }
                break;
            case 1:
                if (layer.allChildrenDone()) {
                    finished = true;
                }
                break;
            case 2:
                int unitId = layer.targetId;
                for (int i = 0; i < 3; i++) {
                    Layer l1 = layer.children[1 + i];
                    Layer l2 = layer.children[4 + i];
                    if (l1.result == 1) {
                        l1.result = 3;

                        if (l1.targetId == -1) {
                            for (int j = 4; j < 6; j++) {
                                Layer l3 = layer.children[j];
                                if (l3.phase != 3) {
                                    l3.phase = 1;
                                }
                            }
                        }
                        else {
                            l2.setParams(layer.actorId, layer.commandKind, layer.actionId, unitId, 1);
                            l2.subjectId = unitId;
                            l2.phase = 1;
                        }
                    }
                    unitId = findNextUnit(unitId, 1, true);
                }

                if (layer.allChildrenDone()) {
                    if (actionArgs[1] > 0) {
                        layer.substate = 3;
                        Layer child = Layer.obtain();
                        child.state = 14;
                        child.kind = 0;
                        layer.addChild(child);
                        break;
                    }
                    finished = true;
                }
                break;
            case 3:
                if (layer.allChildrenDone()) {
                    finished = true;
                }
        }
        if (finished) {
            layer.phase = 3;
        }
    }

    /** Marks the layer complete once every target unit has finished its animation. */
    static void completeIfDone(Layer layer) {
        boolean done = true;
        for (int i = 0; i < layer.targetCount; i++) {
            Creature u = layer.targets[i];
            if (!u.animFinished) {
                done = false;
                break;
            }
        }
        if (done) {
            layer.phase = 3;
        }
    }

    /**
     * Steps through an action: shows it, applies its result, then starts a possible follow-up move.
     */
    static void updateTargetAction(Layer layer) {
        Creature unit;
        Layer walk = layer.children[0];
        switch (layer.substate) {
            case 0:
                if (walk.result == 1) {
                    walk.result = 3;
                    Layer follow = Layer.obtain();
                    follow.setParams(layer.actorId, layer.commandKind, layer.actionId, layer.targetId, layer.extra);
                    follow.state = 7;
                    follow.subjectId = layer.subjectId;
                    follow.kind = 0;
                    System.arraycopy(layer.data, 0, follow.data, 0, 42);
                    layer.addChild(follow);
                    layer.substate = 1;
                }
                break;
            case 1:
                if (layer.children[1].phase == 3) {
                    layer.substate = 2;
                }
                break;
            case 2:
                if (layer.allChildrenDone()) {
                    System.arraycopy(layer.data, 0, modifierValues, 0, 42);
                    Creature actor = units[layer.subjectId];
                    applyEffects(actor);
                    actor.update();
                    Layer child = Layer.obtain();
                    child.subjectId = walk.subjectId;
                    child.state = 9;
                    child.kind = 0;
                    layer.addChild(child);
                    layer.substate = 3;
                }
                break;
            case 3:
                if (layer.allChildrenDone()) {
                    unit = units[layer.subjectId];
                    if (unit.playerStats[3] > 0 && unit.effectMods[21] > 0 && unit.playerStats[22] > 0 && layer.commandKind != 6 && layer.actionId != 12) {
                        Layer move = Layer.obtain();
                        move.setParams(layer.targetId, 6, layer.actionId, layer.actorId, 1);
                        move.state = 5;
                        move.subjectId = layer.actorId;
                        move.kind = 0;
                        buildings[layer.subjectId].setPose(1);
                        buildings[layer.subjectId].looping = false;
                        layer.addChild(move);
                        layer.substate = 4;
                    }
                    else {
                        layer.phase = 3;
                    }
                }
                break;
            case 4:
                if (layer.allChildrenDone())
                    layer.phase = 3;
        }
    }

    /**
     * Resolves the action and queues the layer that shows its result.
     */
    static void resolveTargetHit(Layer layer) {
        Creature user = units[layer.subjectId];

        resolveAttack(layer.actorId, layer.subjectId, layer.commandKind, layer.actionId);
        System.arraycopy(modifierValues, 0, layer.data, 0, 42);
        user.playerStats[23] = hitResult;
        user.playerStats[22] = modifierValues[1];
        Layer child = Layer.obtain();
        child.setParams(layer.actorId, layer.commandKind, layer.actionId, layer.targetId, layer.extra);
        child.subjectId = layer.subjectId;
        child.kind = 0;
        child.result = 1;
        System.arraycopy(modifierValues, 0, child.data, 0, 42);

        switch (user.playerStats[23]) {
            case 0:
            case 1:
            case 2:
                child.state = 4;
                layer.addChild(child);
                break;
            case 3:
                child.state = 4;
                child.depth = layer.depth;
                layer.addChild(child);
                break;
            case 4:
                if (modifierValues[1] > 0) {
                    child.state = 4;
                    layer.addChild(child);
                }
                else if (modifierValues[2] > 0 || modifierValues[10] > 0 || modifierValues[3] > 0 || modifierValues[11] > 0) {
                    child.state = 4;
                    child.depth = layer.depth;
                    layer.addChild(child);
                }
                else {
                    child.state = 4;
                    child.depth = layer.depth;
                    layer.addChild(child);
                }
                break;
        }
        layer.substate = 0;
    }

    /** Builds floating combat text entries for the active unit. */
    static void queueEffects(Layer layer) {
        redrawUnderMenu = true;
        Creature actor = units[layer.subjectId];
        int displayX = actor.homeX - 5;
        int displayY = actor.homeY - 35 - bubbleOffsets[layer.elapsed];
        switch (actor.playerStats[23]) {
            case 0:
                int i = effectCount*5;
                effectData2[i + 0] = displayX;
                effectData2[i + 1] = displayY;
                effectData2[i + 2] = -actor.playerStats[22];
                effectData2[i + 3] = 6;
                effectData2[i + 4] = 0;
                effectCount++;
                break;
            case 1:
                i = effectCount*5;
                effectData2[i + 0] = displayX;
                effectData2[i + 1] = displayY;
                effectData2[i + 2] = 0;
                effectData2[i + 3] = 326;
                effectData2[i + 4] = 3;
                effectCount++;
                break;
            case 2:
                i = effectCount*5;

                effectData2[i + 0] = displayX-(EFFECT_ICON_WIDTH<<1);
                effectData2[i + 1] = displayY;
                effectData2[i + 2] = 0;
                effectData2[i + 3] = 325;
                effectData2[i + 4] = 3;
                effectCount++;

                i = effectCount*5;
                effectData2[i + 0] = displayX;
                effectData2[i + 1] = displayY;
                effectData2[i + 2] = -actor.playerStats[22];
                effectData2[i + 3] = 6;
                effectData2[i + 4] = 0;
                effectCount++;
               break;
            case 3:
                int hpChange = layer.data[2] + layer.data[10] * actor.playerStats[4] / 100;
                int mpChange = layer.data[3] + layer.data[11] * actor.playerStats[6] / 100;
                if (hpChange != 0) {
                    i = effectCount*5;
                    effectData2[i + 0] = displayX;
                    effectData2[i + 1] = displayY - 10;
                    effectData2[i + 2] = hpChange;
                    effectData2[i + 3] = 6;
                    effectData2[i + 4] = 0;
                    effectCount++;
                }
                if (mpChange != 0) {
                    i = effectCount*5;
                    effectData2[i + 0] = displayX;
                    effectData2[i + 1] = displayY;
                    effectData2[i + 2] = mpChange;
                    effectData2[i + 3] = 6;
                    effectData2[i + 4] = 0;
                    effectCount++;
                }
                break;
            case 4:
                hpChange = layer.data[2] + layer.data[10] * actor.playerStats[4] / 100;
                mpChange = layer.data[3] + layer.data[11] * actor.playerStats[6] / 100;
                if (hpChange != 0) {
                    i = effectCount*5;
                    effectData2[i + 0] = displayX;
                    effectData2[i + 1] = displayY - 10;
                    effectData2[i + 2] = hpChange;
                    effectData2[i + 3] = 6;
                    effectData2[i + 4] = 0;
                    effectCount++;
                }
                if (mpChange != 0) {
                    i = effectCount*5;
                    effectData2[i + 0] = displayX;
                    effectData2[i + 1] = displayY;
                    effectData2[i + 2] = mpChange;
                    effectData2[i + 3] = 6;
                    effectData2[i + 4] = 0;
                    effectCount++;
                }
                if (layer.data[1] > 0) {
                    i = effectCount*5;
                    effectData2[i + 0] = displayX;
                    effectData2[i + 1] = displayY;
                    effectData2[i + 2] = -layer.data[1];
                    effectData2[i + 3] = 6;
                    effectData2[i + 4] = 0;
                    effectCount++;
                }
                break;
            case 5:
                i = effectCount*5;
                effectData2[i + 0] = displayX;
                effectData2[i + 1] = displayY;
                effectData2[i + 2] = actor.effectMods[9];
                effectData2[i + 3] = 6;
                effectData2[i + 4] = 0;
                effectCount++;
                break;
        }
        if (layer.elapsed >= 2)
            layer.phase = 3;
    }

    /**
     * Once the children are done, queues a follow-up layer when there are two children, else ends the layer.
     */
    static void handleSpawn(Layer layer) {
        if (layer.allChildrenDone()) {
            if (layer.childCount == 2) {
                Layer child = Layer.obtain();
                child.subjectId = layer.targetId;
                child.state = 9;
                child.kind = 0;
                layer.addChild(child);
            }
            else
                layer.phase = 3;
        }
    }

    /** Clears a unit's flags, sets its pose and adds it as a target. */
    static void markUnitIdle(Layer layer) {
        Creature actor = units[layer.actorId];
        actor.looping = false;
        actor.animFinished=false;
        switch (layer.commandKind) {
            case 0:
            case 1:
                actor.setPose(1);
                break;
            case 2:
                actor.setPose(0);
        }
        layer.addTarget(actor);
    }

    /**
     * Sets the pose of a building or of the cached sprite and adds it as a target.
     */
    static void startEffectSprite(Layer layer) {
        int pose = 0;
        switch (layer.commandKind) {
            case 1:
                pose = itemTable[layer.actionId][12];
                break;
            case 2:
                pose = actionTable[layer.actionId][11];
                break;
        }

        Creature actor;
        if (layer.extra > 0) {
            actor = buildings[layer.targetId];
            actor.setPose(pose);
            actor.looping = false;
            actor.animFinished = false;
            layer.addTarget(actor);
        }
        else {
            actor = cacheSprite;
            actor.setPose(pose);
            actor.looping = false;
            actor.animFinished = false;
            layer.addTarget(actor);
        }
    }

    /**
     * Moves the unit back to its home position and updates its pose,
     * marking it down when its value reaches zero.
     */
    static void updateUnitHealth(Layer layer) {
        int unitIndex = layer.subjectId;
        Creature unit = units[unitIndex];
        unit.posX = unit.homeX;
        unit.posY = unit.homeY;
        if (unit.playerStats[3] <= 0) {
            unit.playerStats[3] = 0;
            unit.playerStats[5] = 0;
            unit.setPose(0);
            unit.playerStats[21] |= 1;
            unit.looping = false;
            if (unit.playerStats[20] == 1) {
                unit.attrs[1] = 0;
                buildings[unitIndex].setPose(0);
                buildings[unitIndex].looping = false;
            }
        }
        else {
            unit.looping = true;
            if (unit.playerStats[20] == 0 && unit.playerStats[3] <= unit.playerStats[4]/3)
                unit.setPose(3);
            else
                unit.setPose(0);
        }
    }

    /** Generic helper that simply flags the layer as complete. */
    static void setDone(Layer layer) {
        layer.phase = 3;
    }

    /** Shows the next scheduled text bubble closing the queue when empty. */
    static void advanceQueue(Layer layer) {
        activeMenu.update();
        if (activeMenu == null) {
            actionArgs[1]--;
            if (actionArgs[1] > 0) {
                activeMenu = SceneNode.obtain();
                activeMenu.init(
                    actionArgs[
                        actionArgs[1] - 1 +
                        0]);
                activeMenu.hasAction = true;
                activeMenu.activate();
            }
            else
                layer.phase = 3;
        }
    }

    static void startNextEffect() {
        activeMenu = SceneNode.obtain();
        activeMenu.init(
            actionArgs[
                actionArgs[1] - 1 +
                0]);
        activeMenu.hasAction = true;
        activeMenu.activate();
    }

    /** Loads a saved entry and shows its text. */
    static void startQueuedMessage(Layer layer) {
        int base = layer.extra << 3;
        callTarget = effectData[base + 3];
        callKind = effectData[base + 2];
        scrollOffset = effectData[base + 0];
        startText(
            effectData[base + 3],
            118,
            3);
    }

    /** Waits for a key press and closes the layer when the first choice is confirmed. */
    static void updateQueuedMessage(Layer layer) {
        hudFlags = 256;
        boolean pressed;
        int textState = advanceText(pressed = isKeyJustPressed(2080));
        if (pressed) {
            if (textState == 0) {
                menuPageDone = 1;
                layer.phase = 3;
                for (int i = 0; i < layer.childCount; i++) {
                    Layer child = layer.children[i];
                    child.phase = 1;
                }
            }
            else
                menuPageDone = 0;
        }
    }

    /** Applies the active unit's recovery value and queues the layers that show it. */
    static void applyDamage(Layer layer) {
        if (layer.actorId == layer.targetId &&
            activeUnit.effectMods[9] != 0) {
            activeUnit.playerStats[3] += activeUnit.effectMods[9];
            activeUnit.playerStats[23] = 5;
            activeUnit.playerStats[22] = -activeUnit.effectMods[9];
            activeUnit.playerStats[3] = Math.max(
                activeUnit.playerStats[3],
                1);
            Layer child = Layer.obtain();
            child.state = 7;
            child.kind = 0;
            child.subjectId = layer.targetId;
            layer.addChild(child);
            child = Layer.obtain();
            child.state = 4;
            child.kind = 0;
            child.targetId = layer.targetId;
            layer.addChild(child);
        }
    }

    /** Applies the target unit's pending change and sets its pose. */
    static void applyPendingDamage(Layer layer) {
        Creature u = layer.targets[0];
        u.playerStats[23] = 0;
        u.playerStats[3] -= u.playerStats[22];
        u.setPose(layer.actionId);
        u.looping = false;
        u.animFinished = false;
    }

    /** Places the acting unit beside its group or at its home position. */
    static void computeTargetPoint(Layer layer) {
        Creature u = units[layer.actorId];
        u.setPose(0);
        u.looping = false;
        switch (layer.commandKind) {
            case 0:
                u.looping = false;
                u.animFinished = false;
                break;
            case 1:
            case 2:
                u.looping = false;
                u.animFinished = false;
        }
        int px = 0;
        int py = 0;
        int count = 0;

        switch (actionKind) {
            case 0:
                int unitIndex = activeIndex;
                int step = 0;
                while (step < layer.extra &&
                    unitIndex >=0) {
                    Creature member = units[unitIndex];
                    px += member.homeX;
                    py += member.homeY;
                    count++;
                    unitIndex = findNextUnit(unitIndex, 1, true);
                    step++;
                }
                px /= count;
                py /= count;
                if (activeUnit.playerStats[20] == 0) {
                    px += 50;
                }
                else
                    px -= 50;
                break;
            case 1:
            case 2:
                px = u.homeX;
                py = u.homeY;
                break;
        }

        u.setPosition(px,py);
        layer.addTarget(u);
    }


    private static void updateCurrentCommand() {
        Layer.busy = true;
        currentCommand.update();
        if (Layer.busy) {
            clearPendingDamage();
            resetUnitPositions();
            clearStatModifiers();
            setScreenState(7);
            currentCommand.release();
            currentCommand = null;
            redrawUnderMenu = true;
        }
    }

    private static void updateAnimationTimer() {
        switch (animStyle) {
            case 0:
                advanceAnimation(4);
                break;
            case 1:
                advanceAnimation(10);
                break;
            case 2:
                advanceAnimation(10);
                break;
            case 3:
                advanceAnimation(15);
        }
    }

    private static void advanceAnimation(int step) {
        if (animProgress < animTarget) {
            animProgress += step;
            if (animProgress > animTarget) {
                animProgress = animTarget;
            }
        }
        else if (animProgress > animTarget) {
            animProgress -= step;
            if (animProgress < animTarget) {
                animProgress = animTarget;
            }
            if (animProgress == animTarget) {
                animating = false;
            }
        }
        else
            setPendingState((byte) 0);
    }

    private static void drawAnimation() {
        screenGraphics.setClip(0, 0, 128, 128);
        switch (animStyle) {
            case 0:
                for (int x = 0; x < 4; x++) {
                    for (int y = 0; y < 4; y++) {
                        fillRectClipped(screenGraphics, 0, x * 40, y * 40, animProgress, animProgress);
                    }
                }
                break;
            case 1:
                fillRectClipped(screenGraphics, 0, 0, 0, animProgress, 149);
                fillRectClipped(screenGraphics, 0, animProgress + 8, 0, 15, 149);
                fillRectClipped(screenGraphics, 0, animProgress + 29, 0, 10, 149);
                fillRectClipped(screenGraphics, 0, animProgress + 43, 0, 5, 149);
                break;
            case 2:
                for (int x = 0; x < 10; x += 2) {
                    fillRectClipped(screenGraphics, 0, 0, x * 32, animProgress, 32);
                }
                for (int x = 1; x < 10; x += 2) {
                    fillRectClipped(screenGraphics, 0, 128 - animProgress, x * 32, animProgress, 32);
                }
                break;
            case 3:
                screenGraphics.setClip(0, 0, 128, 149);
                screenGraphics.setColor(0);
                screenGraphics.fillArc(-136, -126, 400, 400, 0, animProgress);
                break;
        }
    }

    private static void setScene(int type, int style) {
        eventTimer = type;
        switch (eventTimer) {
            case 0:
                switch (animStyle) {
                    case 0:
                        animProgress = 40;
                        animTarget = 0;
                        break;
                    case 1:
                        animProgress = 128;
                        animTarget = -43;
                        break;
                    case 2:
                        animProgress = 128;
                        animTarget = 0;
                        break;
                    case 3:
                        animProgress = 360;
                        animTarget = 0;
                        break;
                }
                animating = true;
                break;
            case 1:
                animStyle = (byte) ((random.nextInt() >>> 1) % 4);
                switch (animStyle) {
                    case 0:
                        animProgress = 0;
                        animTarget = 40;
                        break;
                    case 1:
                        animProgress = -43;
                        animTarget = 128;
                        break;
                    case 2:
                        animProgress = 0;
                        animTarget = 128;
                        break;
                    case 3:
                        animProgress = 0;
                        animTarget = 360;
                        break;
                }
                animating = true;
                break;
            case 2:
                break;
        }
    }

    private static void resetFlash() {
        flashLimit = 0;
        flashTimer = 0;
        flashLimit = 16;
    }

    private static void tickFlash() {
        flashTimer++;
        if (flashTimer > flashLimit) {
            battleTimer = 4;
            setState((byte) 7);
        }
    }

    private static void drawFlash(Graphics g) {
        for (int x = 0; x < 8; x++) {
            fillRectClipped(g, 0xFF000000, 16 * x, 0, flashTimer, 149);
        }
    }
    private static final int CAM_FOLLOW_MODE = 2;
    private static final int CAM_TILE_MODE = 3;
    private static final int MENU_PANEL = 5;
    static short prevCamX;
    static short prevCamY;
    static short camTargetX;
    static short camTargetY;
    static short camStepX;
    static int lastSpriteIndex = -1;

    static byte[] scratchBytes = new byte[16];
    static int cameraPanY = 0;
    static int cameraPanLimit = 0;
    static String message = "";
    static int partyCount = 0;
    static int[] heroIdx = new int[1];
    static int[] selectedSlots = new int[3];
    static int bonusTotal;
    static int[] bonusValues = new int[8];
    static int[] bonusKinds = new int[8];
    static int[] equipChoices;
    static Creature cachedHero;

    private static void createBuffer() {
        backBuffer = null;
        int w = mapTileCols * 16 < 128 ? mapTileCols * 16 : bufferWidth;
        int h = mapTileRows * 16 < 149 ? mapTileRows * 16 : bufferHeight;
        backBuffer = Image.createImage(w, h);
        bufferGraphics = backBuffer.getGraphics();
    }

    // Advances the camera for the current mode and keeps it inside the map bounds.
    private static void updateCamera() {
        prevCamX = camX;
        prevCamY = camY;

        switch (camMode) {
            case CAM_FOLLOW_MODE:
                if (mapTileCols * 16 >= 128) {
                    camX = (short) (currentSprite.posX - 64);
                }

                if (mapTileRows * 16 >= 149) {
                    camY = (short) (currentSprite.posY - 74);
                }
                break;

            case CAM_TILE_MODE:
                if (camX < camTargetX) {
                    camX = (short) Math.min(camTargetX, camX + camStepX);
                } else if (camX > camTargetX) {
                    camX = (short) Math.max(camTargetX, camX + camStepX);
                }

                if (camY < camTargetY) {
                    camY = (short) Math.min(camTargetY, camY + camStepY);
                } else if (camY > camTargetY) {
                    camY = (short) Math.max(camTargetY, camY + camStepY);
                }

                if (camX == camTargetX && camY == camTargetY) {
                    camMode = lastSpriteIndex == -1 ? 1 : lastSpriteIndex;
                }
                break;

            default:
                break;
        }

        if (camX < 0) {
            if (mapTileCols * 16 >= 128) {
                camX = 0;
            } else {
                camX = (short) (-128 + mapTileCols * 16 >> 1);
            }
        } else if (camX > camMaxX) {
            if (mapTileCols * 16 >= 128) {
                camX = camMaxX;
            } else {
                camX = (short) (-128 + mapTileCols * 16 >> 1);
            }
        }

        if (camY < 0) {
            if (mapTileRows * 16 >= 149) {
                camY = 0;
            } else {
                camY = (short) (-149 + mapTileRows * 16 >> 1);
            }
        } else if (camY > camMaxY) {
            if (mapTileRows * 16 >= 149) {
                camY = camMaxY;
            } else {
                camY = (short) (-149 + mapTileRows * 16 >> 1);
            }
        }

        if (camMode == CAM_TILE_MODE && camX == prevCamX && camY == prevCamY) {
            camMode = lastSpriteIndex == -1 ? 1 : lastSpriteIndex;
        }

        if (columnCount >= 0) {
            if (chosenMode >= columnCount) {
                columnCount = -1;
                chosenMode = 0;
            } else {
                ++chosenMode;
            }
        }
    }

    // Zero steps snaps the camera to the target; otherwise it pans there over that many steps.
    private static void moveCamera(int mode, int targetX, int targetY, Creature sprite, int steps) {
        camMode = mode;

        if (steps == 0) {
            camTargetX = (short) (targetX - 64);
            camTargetY = (short) (targetY - 74);
            camStepX = 0;
            camStepY = 0;

            switch (camMode) {
                case 1:
                    if (null != currentSprite) {
                        currentSprite.attrs[4] = 0;
                    }
                    lastSpriteIndex = -1;
                    break;

                case 0:
                    if (null != currentSprite) {
                        currentSprite.attrs[4] = 0;
                    }
                    lastSpriteIndex = -1;
                    break;

                case CAM_FOLLOW_MODE:
                    if (null != currentSprite) {
                        currentSprite.attrs[4] = 0;
                    }
                    currentSprite = sprite;
                    currentSprite.attrs[4] = 1;

                    if (mapTileCols * 16 >= 128) {
                        camX = (short) (currentSprite.posX - 64);
                    } else {
                        camX = (short) (-128 + mapTileCols * 16 >> 1);
                    }

                    if (mapTileRows * 16 >= 149) {
                        camY = (short) (currentSprite.posY - 74);
                    } else {
                        camY = (short) (-149 + mapTileRows * 16 >> 1);
                    }

                    lastSpriteIndex = -1;
                    break;

                case CAM_TILE_MODE:
                    if (null != currentSprite) {
                        currentSprite.attrs[4] = 0;
                    }
                    currentSprite = sprite;
                    lastSpriteIndex = -1;
                    camX = (short) (currentSprite.posX - 64);
                    camY = (short) (currentSprite.posY - 74);
                    break;

                default:
                    break;
            }
        } else {
            camTargetX = (short) (targetX - 64);
            camTargetY = (short) (targetY - 74);
            camStepX = (short) ceilDiv(camTargetX - camX, steps);
            camStepY = (short) ceilDiv(camTargetY - camY, steps);

            switch (camMode) {
                case 0:
                    if (null != currentSprite) {
                        currentSprite.attrs[4] = 0;
                    }
                    camMode = CAM_TILE_MODE;
                    lastSpriteIndex = 0;
                    break;

                case 1:
                    if (null != currentSprite) {
                        currentSprite.attrs[4] = 0;
                    }
                    camMode = CAM_TILE_MODE;
                    lastSpriteIndex = 1;
                    break;

                case CAM_TILE_MODE:
                    if (null != currentSprite) {
                        currentSprite.attrs[4] = 0;
                    }
                    currentSprite = sprite;
                    camStepX = (short) ceilDiv(camTargetX - camX, steps);
                    camStepY = (short) ceilDiv(camTargetY - camY, steps);
                    camMode = CAM_TILE_MODE;
                    lastSpriteIndex = 1;
                    break;

                case CAM_FOLLOW_MODE:
                    camTargetX = (short) (sprite.posX - 64);
                    camTargetY = (short) (sprite.posY - 74);
                    camStepX = (short) ceilDiv(camTargetX - camX, steps);
                    camStepY = (short) ceilDiv(camTargetY - camY, steps);
                    if (null != currentSprite) {
                        currentSprite.attrs[4] = 0;
                    }

                    currentSprite = sprite;
                    currentSprite.attrs[4] = 1;
                    camMode = CAM_TILE_MODE;
                    lastSpriteIndex = CAM_FOLLOW_MODE;
                    break;

                default:
                    break;
            }
        }
    }

    // Moves the cursor kept in menuState[index]; on select, focusIndex receives the chosen entry.
    private static int cycleSelection(int index, int count, boolean next, boolean previous, boolean select, boolean wrap) {
        focusIndex = -1;

        if (count == 0) {
            menuState[index] = 0;
            return menuState[index];
        }

        if (next) {
            if (wrap) {
                menuState[index] = (byte) ((menuState[index] + 1) % count);
            } else if (menuState[index] < count - 1) {
                ++menuState[index];
            }
        } else if (previous) {
            if (wrap) {
                menuState[index] = (byte) ((menuState[index] + count - 1) % count);
            } else if (menuState[index] > 0) {
                --menuState[index];
            }
        } else if (select) {
            focusIndex = menuState[index];
        }

        return menuState[index];
    }

    private static void releaseImages() {
        if (fadeImage != null) {
            fadeImage = null;
        }

        if (cachedHero != null) {
            cachedHero = null;
        }

        System.gc();
    }

    private static void runLoadStep() {
        switch (loadPhase) {
            case 0:
                cameraPanLimit = 0;
                cameraPanY = 0;
                clearUnits();
                unloadMap();
                releaseScripts();
                clearPools();
                releaseSprites();
                break;
            case 1:
                if (null != backgroundImage) {
                    backgroundImage = null;
                }
                break;
            case 3:
                try {
                    fadeImage = null != fadeImage ? fadeImage : Image.createImage("/splashAnim");
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                break;
            case 6:
                setState((byte) 4);
                break;
            default:
                break;
        }

        ++loadPhase;
    }

    private static void openGameMenu() {
        activeMenu = SceneNode.obtain();
        activeMenu.init(MENU_PANEL);

        menuState[1] = 0;
        menuState[6] = 0;

        int id = menuIndexForSlot(menuState[1]);
        SceneNode child = SceneNode.obtain();
        child.init(id);

        activeMenu.addChild(child);
        child.visible = false;
        activeMenu.visible = true;
        activeMenu.active = true;
        child.active = false;
        activeMenu.hasAction = true;

        setPendingState((byte) 5);
    }

    static void handleMenuInput(SceneNode node) {
        SceneNode messageBox = node.children[0];

        if (isKeyJustPressed(262144)) {
            node.deactivate();
            return;
        }

        cycleSelection(
            node.slot,
            partyCount,
            isKeyJustPressed(16388),
            isKeyJustPressed(258),
            isKeyJustPressed(526368),
            false
        );

        if (focusIndex >= 0) {
            int unitIndex = findActor(0, focusIndex, 12, 1);

            if (playerUnits[unitIndex].attrs[13] == 1) {
                if (activeUnitCount > 1 && focusIndex != 0) {
                    setMemberActive(unitIndex, 0);
                    resetCounts();
                } else {
                    messageBox.activate();
                }
            } else {
                if (activeUnitCount >= 3) {
                    messageBox.activate();
                } else {
                    setMemberActive(unitIndex, 1);
                    resetCounts();
                }
            }
        }
    }

    static void drawNoticeBox(Graphics g) {
        drawBorderBox(g, 2401697, 0, 44, 128, 60, -1, -1);
        drawWrappedText(g, errorCode, 64, 56, 17, 16248976, 8, 0);
    }

    static void drawCardPanel(Graphics g) {
        drawBorderBox(g, 2401697, 0, 44, 128, 60, -1, -1);

        switch (dropKinds[cardPos]) {
            case 1:
                drawStaticText(g, 189, 64, 56, 17, 10169116);
                drawStaticText(g, dropItemIds[cardPos] + 0, 49, 75, 17, 10169116);

                int countX = measureText(dropItemIds[cardPos] + 0) + 49;
                drawTextAt(
                    g,
                    new StringBuffer().append("X").append(dropCounts[cardPos]).toString(),
                    countX,
                    75,
                    17,
                    10169116
                );
                return;

            case 2:
                drawStaticText(g, 189, 64, 56, 17, 10169116);
                drawStaticText(g, dropItemIds[cardPos] + 18, 49, 75, 17, 10169116);

                countX = measureText(dropItemIds[cardPos] + 18) + 49;
                drawTextAt(
                    g,
                    new StringBuffer().append("X").append(dropCounts[cardPos]).toString(),
                    countX,
                    75,
                    17,
                    10169116
                );
                return;

            case 3:
                drawStaticText(g, 190, 64, 56, 17, 10169116);
                drawTextAt(
                    g,
                    new StringBuffer().append(dropCounts[cardPos]).append("\u4e24").toString(),
                    64,
                    75,
                    17,
                    10169116
                );
                return;

            case 4:
                drawStaticText(g, 189, 64, 56, 17, 10169116);
                drawStaticText(g, dropItemIds[cardPos], 49, 75, 17, 10169116);

                countX = measureText(dropItemIds[cardPos]) + 49;
                drawTextAt(
                    g,
                    new StringBuffer().append("X").append(dropCounts[cardPos]).toString(),
                    countX,
                    75,
                    17,
                    10169116
                );
                break;

            default:
                break;
        }
    }

    static void drawMessage(Graphics g) {
        drawTextAt(g, message, 64, 64, 65, 10169116);
    }

    static void closeActiveMenu() {
        if (null != activeMenu) {
            activeMenu.hasAction = false;
            activeMenu.release();
        }

        activeMenu = null;
    }

    static void tickCountdown(SceneNode node) {
        node.countdown--;

        if (isKeyJustPressed(2080) || node.countdown < 0) {
            redrawUnderMenu = true;
            ++cardPos;
            node.countdown = 44;
            node.deactivate();
            node.visible = false;
            node.offset = 1;
        }
    }

    static void tickWait(SceneNode node) {
        node.countdown--;

        if (isKeyJustPressed(2080) || node.countdown < 0) {
            ++cardPos;
            node.countdown = 44;

            if (cardPos >= cardTotal) {
                node.deactivate();
            }
        }
    }

    static void handleConfirm(SceneNode node) {
        if (isKeyJustPressed(2080)) {
            node.active = false;
            node.frame = 1;

            if (null != node.parent) {
                node.parent.active = true;
            }

            if (node.hasAction) {
                closeActiveMenu();
            }
        }
    }

    private static void assignItemList(int index, SceneNode node) {
        node.topCell = null;
        node.selectedCell = null;

        switch (index) {
            case 0:
                node.topCell = weaponList.next;
                node.selectedCell = weaponList.next;
                return;

            case 1:
                node.topCell = armorList.next;
                node.selectedCell = armorList.next;
                return;
        }
    }

    static void handleInput(SceneNode node) {
        cycleSelection(
            22,
            2,
            isKeyJustPressed(4112),
            isKeyJustPressed(1032),
            isKeyJustPressed(2080) | isKeyJustPressed(524288),
            true
        );

        switch (focusIndex) {
            case 0:
                node.hide();
                node.frame = 1;
                node.offset = 1;
                break;

            case 1:
                node.hide();
                node.offset = 0;
                node.frame = 2;
                break;

            default:
                break;
        }

        if (isKeyJustPressed(262144)) {
            node.hide();
            node.frame = 2;
            node.offset = 0;
        }
    }

    static void drawYesNoBox(Graphics g, SceneNode node) {
        drawBorderBox(g, 2401697, 4, 44, 120, 60, -1, -1);

        if (node.param >= 0) {
            drawStaticText(g, node.param, 64, 64, 65, 10169116);
        }

        int x;

        if (menuState[node.slot] == 0) {
            x = 34;
        } else {
            x = 96;
        }

        fillRectClipped(g, 6106671, x - 10, 68, 20, 20);
        drawStaticText(g, 177, 34, 86, 65, 10169116);
        drawStaticText(g, 178, 96, 86, 65, 10169116);
    }

    static void resetCounts() {
        partyCount = 0;
        activeUnitCount = 0;

        for (int i = 0; i < 1; ++i) {
            if (playerUnits[0].attrs[12] == 1) {
                heroIdx[partyCount] = 0;
                ++partyCount;
            }

            if (playerUnits[0].attrs[13] == 1) {
                selectedSlots[activeUnitCount] = 0;
                ++activeUnitCount;
            }
        }
    }

    static void updateGameMenu(SceneNode node) {
        SceneNode child = node.children[0];
        int oldState = menuState[1];

        cycleSelection(
            1,
            5,
            isKeyJustPressed(16388) && !child.visible,
            isKeyJustPressed(258) && !child.visible,
            isKeyJustPressed(526368) && child.visible,
            true
        );

        if (isKeyJustPressed(526368)) {
            node.visible = false;
            child.visible = true;

            if (menuState[1] != 0) {
                child.activate();
            }
        }

        if (oldState != menuState[1]) {
            child.release();
            node.removeChild(0);
            int id = menuIndexForSlot(menuState[1]);
            SceneNode replacement = SceneNode.obtain();
            replacement.init(id);
            node.addChild(replacement);
        }

        if (isKeyJustPressed(262144)) {
            if (child.visible) {
                node.visible = true;
                child.visible = false;
            } else {
                node.hide();
            }
        }
    }

    static void drawSelectionScreen(Graphics g) {
        drawBorderBox(g, 2401697, 0, 0, 128, 149, -1, -1);
        int i;

        for (i = 0; i < 5; ++i) {
            drawBorderBox(g, -15828336, 32, 0 + i * 29, 64, 29, -1, -1);
        }

        drawTextMenu(g, 288, 5, 64, MENU_LIST_Y, 0, 29, menuState[1], 5, -1, -16777216, -8942, -16777216);
        drawSoftKeys(g, activeMenu, 3, SOFTKEY_Y);
    }

    static void resetSelection(SceneNode node) {
        if (isKeyJustPressed(262144)) {
            node.deactivate();
            menuState[node.slot] = 0;
        }
    }

    static void drawDetailScreen(Graphics g, SceneNode node) {
        drawBorderBox(g, 2401697, 0, 0, 128, 149, -1, -1);
        int unitIndex = heroIdx[menuState[2]];

        drawNamePlate(g, unitIndex, 4, 3);
        drawFraction(g, playerUnits[unitIndex], 6, 27);
        drawLevelPlate(g, playerUnits[unitIndex].playerStats[12], 64, 3);

        drawHpRatio(g, unitIndex, 6, STAT_ROW1_Y);
        drawMpRatio(g, unitIndex, 6, STAT_ROW2_Y);
        drawStatPair(g, unitIndex, 21, STAT_ROW3_Y);
        drawStatRows(g, unitIndex, STAT_LABEL_X, STAT_LABEL_Y);
        drawScrollArrows(g, node, -1, -1, -1, 90, 150, 180);
        drawSoftKeys(g, node, 3, SOFTKEY_Y);
    }

    private static void drawStatRows(Graphics g, int index, int x, int y) {
        for (int i = 0; i < 2; ++i) {
            drawStaticText(g, 304 + i, x, y + i * LINE_HEIGHT, 17, -16777216);
            drawNumberWithSign(g, 6, false, playerUnits[index].playerStats[7 + i], STAT_VALUE_X,
                    STAT_VALUE_Y + i * LINE_HEIGHT, 24);
        }
    }

    private static void drawStatPair(Graphics g, int index, int x, int y) {
        for (int i = 0; i < 2; ++i) {
            drawStaticText(g, 301 + i, x + i * 55, y, 17, -16777216);
            drawNumberWithSign(g, 6, false, playerUnits[index].playerStats[9 + i], 49 + i * 55 + 3, PAIR_VALUE_Y, 24);
        }

        drawStaticText(g, 303, x, y + LINE_HEIGHT, 17, -16777216);
        drawNumberWithSign(g, 6, false, playerUnits[index].playerStats[11], 52, PAIR_VALUE_Y + LINE_HEIGHT, 24);
    }

    private static void drawFraction(Graphics g, Creature unit, int x, int y) {
        drawStaticText(g, 297, x, y, 20, -65536);

        int currentX = 5 + (x + measureText(297));

        drawNumber(g, unit.playerStats[1], currentX, y, 20, -16777216, -16777216);

        int slashX = currentX + FONT.stringWidth(new StringBuffer().append(" ").append(unit.playerStats[1]).toString());

        g.drawString("/", slashX, y, 20);

        int totalX = slashX + FONT.stringWidth(" /");

        drawNumber(g, unit.playerStats[2], totalX, y, 20, -16777216, -16777216);
    }

    static void collectEquipBonuses(boolean negate) {
        bonusTotal = 0;

        int itemId = 0;

        if ((itemId = playerUnits[heroIdx[menuState[3]]].playerStats[menuState[4] + 14]) > -1) {
            for (int kind = 1; kind < 8; ++kind) {
                for (int col = 1; col <= 7; col += 2) {
                    if (equipTable[itemId][col] == kind) {
                        bonusValues[bonusTotal] = negate ? -equipTable[itemId][col + 1] : equipTable[itemId][col + 1];
                        bonusKinds[bonusTotal] = kind;
                        ++bonusTotal;
                    }
                }
            }
        }
    }

    static void drawEquipScreen(Graphics g, SceneNode node) {
        drawBorderBox(g, 2401697, 0, 0, 128, 149, -1, -1);
        int unitIndex = heroIdx[menuState[3]];

        SceneNode slotList = node.children[0];
        SceneNode itemList = node.children[1];
        SceneNode actionMenu = node.children[3];
        SceneNode confirmBox = node.children[4];

        drawNamePlate(g, unitIndex, 4, 3);
        drawLevelPlate(g, playerUnits[unitIndex].playerStats[12], 64, 3);
        drawGrid(g, 4, LIST_TOP, 44, 22, 14, LIST_TOP, 114, 22, 2);
        drawScrollArrows(g, slotList, LIST_UP_ARROW_Y, LIST_DOWN_ARROW_Y, 64, 64, 114, 38);
        drawSlots(g, unitIndex, slotList, itemList, actionMenu, confirmBox);
        drawOptions(g, actionMenu);
        drawSoftKeys(g, node, 3, SOFTKEY_Y);
        drawTextAt(g, "\u91d1:", 43, SOFTKEY_Y, 20, 16248976);
        drawNumberWithSign(g, 6, false, gold, 64, SOFTKEY_Y + DIGIT_OFFSET_Y, 20);
    }

    private static void drawOptions(Graphics g, SceneNode node) {
        if (node.active) {
            drawBorderBox(g, -15452590, 20, 60, 85, 50, -1, -1);

            for (int i = 0; i < 2; ++i) {
                int color = -1;
                int y = 65 + 22 * i;

                if (menuState[5] == i) {
                    color = 16248976;
                }

                drawStaticText(g, 171 + i, 64, y, 17, color);
            }
        }
    }

    private static void drawSlots(
        Graphics g,
        int unitIndex,
        SceneNode slotList,
        SceneNode itemList,
        SceneNode actionMenu,
        SceneNode confirmBox
    ) {
        int color = -1;

        if (!itemList.active && !actionMenu.active && !confirmBox.active) {
            for (int i = 0; i < 2; ++i) {
                int y = LIST_TOP + 22 * i + (22 - FONT_HEIGHT >> 1);
                int equipped = playerUnits[heroIdx[menuState[3]]].playerStats[14 + slotList.scrollTop + i];

                drawStaticText(g, 306 + slotList.scrollTop + i, 26, y, 17, -1);

                if (menuState[4] - slotList.scrollTop == i) {
                    if (slotList.active) {
                        color = -8942;

                        if (equipped > -1) {
                            drawTextAt(
                                g,
                                new StringBuffer().append(equipTable[equipped][11]).append("\u7ea7\u53ef\u7528").toString(),
                                8,
                                65,
                                20,
                                16248976
                            );

                            drawItemDetail(g);
                        }
                    }
                } else {
                    color = -1;
                }

                if (equipped > -1) {
                    drawStaticText(g, equipped + 18, 49, y, 20, color);
                } else {
                    drawStaticText(g, 163, 49, y, 20, color);
                }
            }
        } else {
            if (itemList.active) {
                drawItemDetail(g);
            }

            for (int i = 0; i < 2; ++i) {
                if (i >= itemList.width) {
                    return;
                }

                int item = equipChoices[i + itemList.scrollTop];
                int level = playerUnits[unitIndex].playerStats[12];
                int color2;

                if (menuState[25] - itemList.scrollTop == i) {
                    color2 = -8942;

                    if (menuState[25] != 0) {
                        if (level < equipTable[item][11]) {
                            color2 = -7453851;
                        }

                        if (itemList.active) {
                            drawTextAt(
                                g,
                                new StringBuffer()
                                    .append(equipTable[equipChoices[menuState[25]]][11])
                                    .append("\u7ea7\u53ef\u7528")
                                    .toString(),
                                8,
                                65,
                                20,
                                16248976
                            );
                        }
                    }
                } else {
                    color2 = -1;

                    if (i + itemList.scrollTop != 0 && level < equipTable[item][11]) {
                        color2 = -4802890;
                    }
                }

                int y = LIST_TOP + 22 * i + (22 - FONT_HEIGHT >> 1);

                if (i + itemList.scrollTop == 0) {
                    drawTextAt(g, "\u5378\u4e0b", 49, y, 20, color2);
                } else {
                    drawStaticText(g, equipChoices[i + itemList.scrollTop] + 18, 49, y, 20, color2);
                }
            }
        }
    }

    private static void drawScrollArrows(
        Graphics g,
        SceneNode node,
        int upY,
        int downY,
        int upDownX,
        int leftX,
        int rightX,
        int sideY
    ) {
        if (node.active) {
            if (upY != -1 && downY != -1 && upDownX != -1) {
                if (node.scrollTop > 0) {
                    drawArrow(g, upDownX, upY, 0);
                }

                if (node.scrollTop < node.width - node.visibleRows) {
                    drawArrow(g, upDownX, downY, 1);
                }
            }

            if (leftX != -1 && rightX != -1 && sideY != -1 && partyCount > 1) {
                drawArrow(g, leftX, sideY, 2);
                drawArrow(g, rightX, sideY, 3);
            }
        }
    }

    private static void drawArrow(Graphics g, int x, int y, int kind) {
        switch (kind) {
            case 0:
                iconSheet.paintCell(g, 3, x, y - 0, 0);
                return;

            case 1:
                iconSheet.paintCell(g, 3, x, y - 0, 1);
                return;

            case 2:
                iconSheet.paintCell(g, 3, x - 0, y, 4);
                return;

            case 3:
                iconSheet.paintCell(g, 3, x + 0, y, 7);
                return;
        }
    }

    private static void drawGrid(Graphics g, int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2, int count) {
        for (int i = 0; i < count; ++i) {
            drawBorderBox(g, -15452590, x2, y2 + i * h2, w2, h2, -1, -1);
            drawBorderBox(g, -15828336, x1, y1 + i * h1, w1, h1, -1, -1);
        }
    }
    static int[] listCounts;

    static void drawGoldMenu(Graphics g, SceneNode m) {
        drawBorderBox(g, 2401697, 0, 0, 128, 149, -1, -1);
        drawGrid(g, 4, Constants.LIST_TOP, 80, 22, 88, Constants.LIST_TOP, 40, 22, 2);
        drawTextAt(g, "\u91d1:", 6, 5, 20, 16248976);
        drawNumberWithSign(g, 6, false, gold, 26, 5 + (Constants.FONT_HEIGHT >> 1) - 4, 20);
        int j = 0;
        for(Cell c = m.children[0].topCell; j < 2 && c != null; c = c.next, j++)
        {
            int rowY = Constants.LIST_TOP + (22 - Constants.FONT_HEIGHT >> 1) + 23 * j;
            int color;
            if(j == menuState[m.children[0].slot] - m.children[0].scrollTop)
                color = -8942;
            else
                color = -1;
            drawStaticText(g, c.id + 0, 9, rowY, 20, color);
            drawNumberWithSign(g, 6, false, itemTable[c.id][0], 118, rowY + Constants.DIGIT_OFFSET_Y, 24);
        }

        drawScrollArrows(g, m.children[0], Constants.LIST_UP_ARROW_Y, Constants.LIST_DOWN_ARROW_Y, 54, -1, -1, -1);
        if(m.children[1].active)
        {
            int cursorY = Constants.LIST_TOP + 23 * (menuState[m.children[0].slot] - m.children[0].scrollTop) + (22 - Constants.FONT_HEIGHT >> 1);
            drawNumberWithSign(g, 6, false, menuState[28] + 1, 80, cursorY + Constants.DIGIT_OFFSET_Y, 24);
            drawWrappedText(g, 206, 64, Constants.DESC_Y, 17, 16248976, 8, 0);
        }
        if(m.children[0].active)
            drawWrappedText(g, 9 + m.children[0].selectedCell.id, 64, Constants.DESC_Y, 17, 16248976, 8, 3);
        drawSoftKeys(g, m, 3, Constants.SOFTKEY_Y);
    }

    static void drawItemMenu(Graphics g, SceneNode m) {
        SceneNode list = m.children[0];
        drawBorderBox(g, 2401697, 0, 0, 128, 149, -1, -1);
        drawGrid(g, 4, Constants.LIST_TOP - 10, 80, 22, 88, Constants.LIST_TOP - 10, 40, 22, 2);
        drawScrollArrows(g, list, Constants.LIST_UP_ARROW_Y - 5, 50, 54, -1, -1, -1);
        Cell c = list.topCell;
        for(int j = 0; j < list.visibleRows; j++)
        {
            int rowY = Constants.LIST_TOP - 10 + (22 - Constants.FONT_HEIGHT >> 1) + 23 * j;
            if(c == null)
                break;
            int color;
            if(j == menuState[list.slot] - list.scrollTop)
                color = -8942;
            else
                color = -1;
            drawStaticText(g, 0 + c.id, 9, rowY, 20, color);
            drawNumberWithSign(g, 6, false, c.amount, 118, rowY + Constants.DIGIT_OFFSET_Y, 24);
            c = c.next;
        }

        drawWrappedText(g, 9 + list.selectedCell.id, 64, Constants.DESC_Y - 10, 17, 16248976, 8, 3);
        drawSoftKeys(g, m, 3, Constants.SOFTKEY_Y);
    }

    static void drawBagMenu(Graphics g, SceneNode m) {
        drawBorderBox(g, 2401697, 0, 0, 128, 149, -1, -1);
        SceneNode memberList = m.children[1];
        int type = 1;
        int nameBase = 0;
        int descBase = 9;
        switch(menuState[6])
        {
        case 0:
            type = 1;
            nameBase = 0;
            descBase = 9;
            break;

        case 1:
            type = 2;
            nameBase = 18;
            descBase = 31;
            break;

        default:
            break;
        }
        drawBagListFrame(g, memberList);
        drawModeButton(g, m);
        drawBagList(g, 49, Constants.CARD_Y, type, nameBase, descBase, 73, Constants.CARD_HEIGHT, m);
        drawSlotList(g, memberList);
        drawSoftKeys(g, m, 3, Constants.SOFTKEY_Y);
    }

    private static void drawModeButton(Graphics g, SceneNode m) {
        drawTextMenu(g, 312, 2, 28, Constants.MODE_TAB_Y, 0, 23, m.active ? menuState[6] : -1, 2, -1, 0xff000000, -8942, 0xff000000);
    }

    private static void drawBagListFrame(Graphics g, SceneNode m) {
        if(!m.active)
            drawGrid(g, 7, 6, 40, 25, 45, 6, 81, 25, 2);
    }

    private static void drawSlotList(Graphics g, SceneNode m) {
        if(m.active)
        {
            for(int i = 0; i < partyCount; i++)
            {
                int unitIndex = findActor(0, i, 12, 1);
                int y = 50 + 22 * i;
                drawBorderBox(g, -15828336, 45, y, 40, 22, -1, -1);
                int color;
                if(i == menuState[25])
                    color = -8942;
                else
                    color = 0xff000000;
                drawStaticText(g, 220 + unitIndex, 65, y + (22 - Constants.FONT_HEIGHT >> 1), 17, color);
            }

        }
    }

    private static void drawSoftKeys(Graphics g, SceneNode m, int x, int y) {
        int left = 0;
        int right = 0;
        switch(m.mode)
        {
        case 3:
        case 4:
        case 5:
        case 7:
        case 8:
        case 10:
        case 25:
        case 26:
        case 29:
        case 30:
        case 32:
        case 38:
            left = 293;
            right = 294;
            break;

        case 6:
        case 27:
        case 28:
            left = 293;
            right = -1;
            break;

        case 11:
            left = 293;
            right = 294;
            if(m.children[0].active)
                switch(menuState[6])
                {
                case 0:
                    left = 293;
                    right = 294;
                    break;

                case 1:
                    left = 293;
                    right = 295;
                    break;

                default:
                    break;
                }
            break;

        default:
            break;
        }
        drawIconAt(g, left, x, y, 0);
        drawIconAt(g, right, Constants.RIGHT_SOFTKEY_X, y, 0);
    }

    private static void drawIconAt(Graphics g, int id, int x, int y, int mode) {
        if(id >= 0)
        {
            switch(mode)
            {
            case 0:
                drawStaticText(g, id, x, y, 20, -65536);
                return;

            case 1:
                iconSheet.paintCell(g, id, x, y, 0);
                return;

            case 2:
                iconSheet.paintParts(g, x, y, id);
                break;

            default:
                break;
            }
        }
    }

    static void updateEquipScreen(SceneNode m) {
        Creature actor = playerUnits[heroIdx[menuState[3]]];
        SceneNode slotList = m.children[0];
        SceneNode itemList = m.children[1];
        SceneNode messageBox = m.children[2];
        SceneNode actionMenu = m.children[3];
        SceneNode confirmBox = m.children[4];
        SceneNode priceLabel = m.children[5];
        int selectedId = equipChoices[menuState[25]];
        int upgradeId = equipTable[selectedId][12];
        if(slotList.offset == 0)
        {
            slotList.offset = -1;
            m.deactivate();
            m.hide();
            m.parent.visible = true;
            return;
        }
        if(itemList.offset == 0)
        {
            itemList.offset = -1;
            m.activateChild(0);
            m.focusedChild = 0;
            collectEquipBonuses(false);
            return;
        }
        if(actionMenu.offset == 0)
        {
            actionMenu.offset = -1;
            m.activateChild(1);
            m.focusedChild = 1;
            collectEquipBonuses(false);
            return;
        }
        if(messageBox.offset == 1)
            messageBox.offset = -1;
        int heroBefore = menuState[3];
        if(slotList.index2 == 0)
        {
            cycleSelection(3, partyCount, true, false, false, true);
            slotList.index2 = -1;
        } else
        if(slotList.index2 == 1)
        {
            cycleSelection(3, partyCount, false, true, false, true);
            slotList.index2 = -1;
        }
        if(heroBefore != menuState[3] || slotList.moveDirection >= 0)
        {
            slotList.moveDirection = -1;
            collectEquipBonuses(false);
            if(slotList.dirty)
                slotList.dirty = false;
        }
        if(itemList.moveDirection >= 0)
        {
            itemList.moveDirection = -1;
            if(itemList.dirty)
                itemList.dirty = false;
            rebuildChoices();
        }
        if(slotList.pickedIndex >= 0)
        {
            m.activateChild(1);
            m.focusedChild = 1;
            itemList.width = 1;
            m.scrollTop = 0;
            menuState[25] = 0;
            itemList.scrollTop = 0;
            // list the owned items that fit the chosen slot and the current hero
            for(Cell e = armorList.next; e != null; e = e.next)
            {
                if(equipTable[e.id][0] == menuState[4] && (equipTable[e.id][13] == 0 || equipTable[e.id][13] == heroIdx[menuState[3]] + 1))
                {
                    equipChoices[itemList.width] = e.id;
                    listCounts[itemList.width] = e.amount;
                    itemList.width++;
                }
            }

            rebuildChoices();
        } else
        if(itemList.pickedIndex >= 0)
        {
            int equipped = actor.playerStats[menuState[4] + 14];
            if(menuState[25] > 0)
            {
                menuState[5] = 0;
                m.activateChild(3);
                m.focusedChild = 3;
                m.active = false;
                return;
            }
            actor.playerStats[menuState[4] + 14] = -1;
            if(equipped >= 0)
            {
                addItemCount(equipped, 2, 1);
                updateStats(heroIdx[menuState[3]]);
            }
            m.activateChild(0);
            m.focusedChild = 0;
            collectEquipBonuses(false);
        } else
        if(actionMenu.pickedIndex == 0)
        {
            int equipped = actor.playerStats[menuState[4] + 14];
            if(menuState[25] > 0)
            {
                if(actor.playerStats[12] < equipTable[equipChoices[menuState[25]]][11])
                {
                    m.activateChild(2);
                    messageBox.visible = true;
                    messageBox.timer = 20;
                    messageBox.index2 = -1;
                    m.focusedChild = 1;
                    m.active = false;
                    errorCode = 148;
                    return;
                }
                if(equipped != equipChoices[menuState[25]])
                {
                    actor.playerStats[menuState[4] + 14] = equipChoices[menuState[25]];
                    if(equipped >= 0)
                        addItemCount(equipped, 2, 1);
                    addItemCount(equipChoices[menuState[25]], 2, -1);
                    updateStats(heroIdx[menuState[3]]);
                }
                m.activateChild(0);
                m.focusedChild = 0;
            }
            collectEquipBonuses(false);
        } else
        if(actionMenu.pickedIndex == 1)
        {
            m.focusedChild = 1;
            m.active = false;
            if(upgradeId < 0)
            {
                m.activateChild(2);
                messageBox.visible = true;
                messageBox.timer = 20;
                errorCode = 199;
                messageBox.index2 = -1;
            } else
            if(gold >= equipTable[upgradeId][9])
            {
                m.activateChild(4);
                confirmBox.visible = true;
                confirmBox.param = -1;
                m.focusedChild = 3;
                m.active = false;
                priceLabel.visible = true;
                message = (new StringBuffer()).append("\u6240\u9700").append(equipTable[upgradeId][9]).append("\u91d1?").toString();
            } else
            {
                m.activateChild(2);
                messageBox.visible = true;
                messageBox.timer = 20;
                errorCode = 166;
                if(flagTable[184] == 1 && flagTable[3] == 1)
                    messageBox.index2 = 2;
                else
                    messageBox.index2 = -1;
            }
        }
        if(confirmBox.offset == 1)
        {
            confirmBox.offset = -1;
            m.activateChild(2);
            m.active = false;
            messageBox.visible = true;
            priceLabel.visible = false;
            messageBox.timer = 20;
            errorCode = 200;
            messageBox.index2 = -1;
            gold -= equipTable[upgradeId][9];
            addItemCount(selectedId, 2, -1);
            addItemCount(upgradeId, 2, 1);
            equipChoices[menuState[25]] = upgradeId;
            listCounts[menuState[25]]--;
            if(listCounts[menuState[25]] > 0)
            {
                int found = 0;
                for(int i = 1; i < itemList.width; i++)
                    if(equipChoices[i] == selectedId)
                    {
                        found = 1;
                        listCounts[i]++;
                        break;
                    }

                if(found == 0)
                {
                    equipChoices[itemList.width] = selectedId;
                    listCounts[itemList.width] = listCounts[menuState[25]];
                    itemList.width++;
                }
            }
            listCounts[menuState[25]] = 1;
            rebuildChoices();
        } else
        if(confirmBox.offset == 0)
        {
            confirmBox.offset = -1;
            m.activateChild(3);
            m.active = false;
            priceLabel.visible = false;
            m.hide();
            m.parent.visible = true;
        }
        if(m.active)
            m.children[m.focusedChild].activate();
    }

    static void drawPartyMenu(Graphics g, SceneNode m) {
        int color = 0xff000000;
        drawBorderBox(g, 2401697, 0, 0, 128, 149, -1, -1);
        drawGrid(g, 45, 50, 40, 22, 80, 50, 50, 25, partyCount);
        for(int i = 0; i < partyCount; i++)
        {
            int unitIndex = findActor(0, i, 12, 1);
            if(m.active)
                if(i == menuState[m.slot])
                    color = -8942;
                else
                    color = 0xff000000;
            drawStaticText(g, 220 + unitIndex, 65, 52 + 22 * i, 17, color);
        }

        drawSoftKeys(g, m, 3, Constants.SOFTKEY_Y);
    }

    static void drawEntityPanel(Graphics g, SceneNode m) {
        m.cardSprite.paintParts(g, m.bounds[0], m.bounds[1], m.frame);
    }

    static void updateSystemMenu(SceneNode m) {
        if(m.childCount > 0)
        {
            SceneNode option;
            if((option = m.children[0]).frame == 1)
            {
                switch(menuState[7])
                {
                case 4:
                    cameraPanLimit = 0;
                    cameraPanY = 0;
                    clearUnits();
                    unloadMap();
                    releaseScripts();
                    clearPools();
                    releaseSprites();
                    if(null != backgroundImage)
                        backgroundImage = null;
                    System.gc();
                    setState((byte)19);
                    break;

                default:
                    break;
                }
            }
            m.removeChild(0);
            option.release();
            return;
        }
        cycleSelection(7, 5, isKeyJustPressed(16388), isKeyJustPressed(258), isKeyJustPressed(526368), true);
        if(focusIndex >= 0)
        {
            switch(focusIndex)
            {
            case 0:
                m.parent.hide();
                break;

            case 1:
                {
                    SceneNode child;
                    (child = SceneNode.obtain()).init(4);
                    m.addChild(child);
                    child.activate();
                    break;
                }

            case 2:
                {
                    SceneNode child;
                    (child = SceneNode.obtain()).init(38);
                    m.addChild(child);
                    child.activate();
                    break;
                }

            case 3:
                mapLayerCount = 0;
                activeMenu.hide();
                activeMenu = null;
                setState((byte)5);
                break;

            case 4:
                {
                    SceneNode child;
                    (child = SceneNode.obtain()).init(2);
                    m.addChild(child);
                    child.param = 155;
                    child.activate();
                    break;
                }

            default:
                break;
            }
        }
        if(isKeyJustPressed(262144))
        {
            menuState[7] = 0;
            m.deactivate();
            m.hide();
            m.parent.visible = true;
        }
    }

    private static void clearPools() {
        for(Cell c = weaponList.next; c != null; c = c.next)
            c.release();

        for(Cell c = armorList.next; c != null; c = c.next)
            c.release();

        for(Cell c = consumableList.next; c != null; c = c.next)
            c.release();

        for(Cell c = activeRoute.next; c != null; c = c.next)
            c.release();

        for(Cell c = eventQueue.next; c != null; c = c.next)
            c.release();

        for(Cell c = effectList.next; c != null; c = c.next)
            c.release();

        for(Cell c = eventQueue.next; c != null; c = c.next)
            c.release();

        weaponList.next = null;
        armorList.next = null;
        consumableList.next = null;
        activeRoute.next = null;
        eventQueue.next = null;
        effectList.next = null;
        eventQueue.next = null;
    }

    static void drawSystemMenu(Graphics g, SceneNode m) {
        drawBorderBox(g, 2401697, 0, 0, 128, 149, -1, -1);
        for(int i = 0; i < 5; i++)
            drawBorderBox(g, -15828336, 10, 5 + 22 * i, 110, 22, -1, -1);

        drawTextMenu(g, 314, 5, 65, Constants.OPTION_LIST_Y, 0, 22, m.active ? menuState[7] : -1, 5, -1, 0xff000000, -8942, 0xff000000);
        drawSoftKeys(g, m, 3, Constants.SOFTKEY_Y);
    }

    private static void rebuildChoices() {
        bonusTotal = 0;
        int equipped = playerUnits[heroIdx[menuState[3]]].playerStats[menuState[4] + 14];
        int chosen = -1;
        if(menuState[25] > 0)
            chosen = equipChoices[menuState[25]];
        if(chosen == -1)
        {
            collectEquipBonuses(true);
            return;
        }
        computeEquipDeltas(equipped, chosen);
    }

    // records, per attribute kind, how the bonus changes when oldId is replaced by newId
    private static void computeEquipDeltas(int oldId, int newId) {
        if(oldId == newId)
            return;
        for(int kind = 1; kind < 8; kind++)
        {
            int oldValue = 0;
            int newValue = 0;
            for(int col = 1; col <= 7; col += 2)
            {
                if(oldId >= 0 && equipTable[oldId][col] == kind)
                    oldValue = equipTable[oldId][col + 1];
                if(equipTable[newId][col] == kind)
                    newValue = equipTable[newId][col + 1];
            }

            if(oldValue != newValue)
            {
                bonusValues[bonusTotal] = newValue - oldValue;
                bonusKinds[bonusTotal] = kind;
                bonusTotal++;
            }
        }

    }

    static void updateSaveMenu(SceneNode m) {
        if(m.childCount > 0)
        {
            SceneNode option;
            if((option = m.children[0]).frame == 1)
            {
                m.frame = 1;
                option.frame = 2;
                if(m.mode == 3)
                {
                    releaseImages();
                    battleResult = slotInfo[menuState[13]][4];
                    battleState = 3;
                    m.hide();
                    setState((byte)9);
                    pendingMenu.clearChildren();
                    return;
                }
                if(m.mode == 4)
                {
                    accessSave(true, menuState[13]);
                    m.hide();
                }
                return;
            }
            if(option.frame == 2)
            {
                m.frame = 2;
                m.clearChildren();
                menuState[22] = 0;
                return;
            }
            m.clearChildren();
            return;
        }
        cycleSelection(13, 3, isKeyJustPressed(16388), isKeyJustPressed(258), isKeyJustPressed(526368), true);
        if(focusIndex >= 0)
        {
            if(m.mode == 3)
            {
                if(slotInfo[menuState[13]][0] > 0)
                {
                    SceneNode prompt = SceneNode.obtain();
                    m.addChild(prompt);
                    prompt.init(2);
                    prompt.activate();
                    prompt.param = 156;
                    return;
                }
                SceneNode notice = SceneNode.obtain();
                m.addChild(notice);
                notice.init(19);
                notice.activate();
                errorCode = 201;
                return;
            }
            if(m.mode == 4)
            {
                SceneNode prompt = SceneNode.obtain();
                m.addChild(prompt);
                prompt.init(2);
                prompt.activate();
                if(slotInfo[menuState[13]][0] == 0)
                {
                    prompt.param = 158;
                    return;
                }
                prompt.param = 157;
                return;
            }
        } else
        if(isKeyJustPressed(262144))
        {
            m.hide();
        }
    }

    static void drawSaveSlots(Graphics g, SceneNode m) {
        drawBorderBox(g, 2401697, 0, 0, 128, 149, -1, -1);
        for(int i = 0; i < 3; i++)
        {
            int boxX;
            int firstY;
            int boxWidth;
            int boxHeight;
            int color;
            if(i == menuState[13])
            {
                boxX = Constants.SELECTED_SLOT_X;
                firstY = 3;
                boxWidth = Constants.SELECTED_SLOT_WIDTH;
                boxHeight = 48;
                color = -8942;
            } else
            {
                boxX = Constants.SLOT_X;
                firstY = 5;
                boxWidth = Constants.SLOT_WIDTH;
                boxHeight = 44;
                color = 0xff000000;
            }
            int boxY = firstY + i * 46;
            drawBorderBox(g, 2401697, boxX, boxY, boxWidth, boxHeight, -1, -1);
            if(slotInfo[i][0] > 0)
            {
                g.setClip(0, 0, 128, 149);
                drawStaticText(g, slotInfo[i][4] + 207, 64, boxY + (boxHeight - Constants.FONT_HEIGHT >> 1), 17, color);
            } else
            {
                drawStaticText(g, 201, 64, boxY + (boxHeight - Constants.FONT_HEIGHT >> 1), 17, color);
            }
        }

        drawSoftKeys(g, m, 3, Constants.SOFTKEY_Y);
    }

    static void drawBackground(Graphics g) {
        g.setClip(0, 0, 1000, 1000);
        if(fadeImage != null)
            g.drawImage(fadeImage, 0, 0, 0);
        if(pendingMenu.active)
        {
            int phase = (int)(frameTime % 4L);
            iconSheet.paintCell(g, 3, 54, 135 + (phase < 2 ? 0 : 2), 3);
            iconSheet.paintCell(g, 3, 54, 95 - (phase < 2 ? 0 : 2), 0);
        }
        drawWrappedText(screenGraphics, 333 + menuState[0], 64, 119 + (Constants.FONT_HEIGHT >> 1), 65, 0xff000000, 10, 0);
    }

    static void updateMainMenu(SceneNode menu) {
        if(cachedHero != null)
            cachedHero.advanceFrame();
        if(menu.childCount > 0)
        {
            SceneNode option;
            if((option = menu.removeChild(0)).frame != 2 && option.frame == 1)
                switch(menuState[menu.slot])
                {
                case 1: // '\001'
                    battleState = 3;
                    setState((byte)9);
                    break;

                default:
                    break;
                }
            option.release();
            return;
        }
        cycleSelection(0, 6, isKeyJustPressed(16388), isKeyJustPressed(258), isKeyJustPressed(526368), true);
        switch(focusIndex)
        {
        case 0: // '\0'
            if(flagTable[11] == 1 && flagTable[3] == 0)
            {
                purchaseItem = 3;
                activeMenu = SceneNode.obtain();
                activeMenu.init(33);
                activeMenu.hasAction = true;
                activeMenu.param = 230 + purchaseItem;
                menuState[30] = purchaseItem;
                buildSmsPrompt();
                activeMenu.activate();
                return;
            }
            battleTimer = 6;
            battleState = 0;
            menu.hide();
            setState((byte)7);
            releaseImages();
            menu.clearChildren();
            return;

        case 1: // '\001'
            {
                if(flagTable[11] == 1 && flagTable[3] == 0)
                {
                    purchaseItem = 3;
                    activeMenu = SceneNode.obtain();
                    activeMenu.init(33);
                    activeMenu.hasAction = true;
                    activeMenu.param = 230 + purchaseItem;
                    menuState[30] = purchaseItem;
                    buildSmsPrompt();
                    activeMenu.activate();
                    return;
                }
                SceneNode slotMenu;
                (slotMenu = SceneNode.obtain()).init(3);
                menu.addChild(slotMenu);
                slotMenu.activate();
                return;
            }

        case 2: // '\002'
            setState((byte)11);
            return;

        case 3: // '\003'
            setState((byte)12);
            return;

        case 4: // '\004'
            try
            {
                ((MIDlet)IMARPG3.instance).platformRequest(platformUrl);
                exitApp();
                return;
            }
            catch(ConnectionNotFoundException e)
            {
                e.printStackTrace();
                break;
            }

        case 5: // '\005'
            setState((byte)17);
            return;

        default:
            break;
        }
    }
    static int gameMode;
    static byte[] saveData;
    static boolean menuClosed = false;
    static int[] messageArgs = new int[64];
    static int[] sellIds;
    static int[] sellKinds;
    static int ownedCount;
    static int tradePrice;

    static void paintEventMenu(Graphics graphics, SceneNode menu) {
        Cell first = eventQueue.next;
        drawBorderBox(graphics, 2401697, 0, 0, 128, 149, -1, -1);
        drawBorderBox(graphics, -15452590, 5, 22, 118, 107, -1, -1);
        drawTextMenu(graphics, 320, 1, 64, 6, 1, 85, menuState[11], 5, -1, -16777216, -8942, -16777216);
        if (menu.width > 0 && first.id < 41) {
            drawWrappedText(graphics, 142 + first.id, 10, 27, 20, -1, 6, -1);
        } else {
            drawWrappedText(graphics, 162, 10, 27, 20, -1, 6, 0);
        }
        drawSoftKeys(graphics, menu, 3, Constants.SOFTKEY_Y);
    }

    static void updateBackOnly(SceneNode menu) {
        if (isKeyJustPressed(262144)) {
            menu.deactivate();
        }
    }

    // Common frame of the buy and sell screens: stock, list, description, amount and gold
    private static void paintTradeFrame(Graphics graphics, SceneNode menu, boolean buying) {
        int owned;
        int descTextId;
        if (buying) {
            owned = ownedCount;
            descTextId = menu.selectedCell.id + (menu.selectedCell.kind == 1 ? 9 : 31);
        } else {
            owned = listCounts[menuState[16]];
            descTextId = sellIds[menuState[16]] + (sellKinds[menuState[16]] == 1 ? 9 : 31);
        }
        drawBorderBox(graphics, 2401697, 0, 0, 128, 149, -1, -1);
        drawGrid(graphics, 4, Constants.LIST_TOP, 80, 22, 88, Constants.LIST_TOP, 40, 22, 2);
        drawTextAt(graphics, new StringBuffer().append("\u73b0\u6709:").append(owned).toString(), Constants.STOCK_LABEL_X, 5, 20, 16248976);
        drawScrollArrows(graphics, menu, Constants.LIST_UP_ARROW_Y, Constants.LIST_DOWN_ARROW_Y, 54, -1, -1, -1);
        if (menu.active) {
            drawWrappedText(graphics, descTextId, 64, Constants.DESC_Y, 17, 16248976, 8, 3);
        }
        if (menu.children[0].active) {
            int countY = 25 + 23 * (menuState[16] - menu.scrollTop);
            drawNumberWithSign(graphics, 6, false, menuState[28], 80, countY + Constants.COUNT_Y_OFFSET, 24);
            drawWrappedText(graphics, 206, 64, Constants.DESC_Y, 17, 16248976, 8, 0);
        }
        drawTextAt(graphics, "\u91d1:", 6, 5, 20, 16248976);
        drawNumberWithSign(graphics, 6, false, gold, 26, 5 + (Constants.LINE_HEIGHT >> 1) - 4, 20);
        drawSoftKeys(graphics, menu, 3, Constants.SOFTKEY_Y);
    }

    // priceType 0 reads the buying price, any other value the selling price
    private static int lookupPrice(int priceType, int kind, int id) {
        int price = 0;
        switch (kind) {
            case 1:
                if (priceType == 0) {
                    price = itemTable[id][0];
                    break;
                }
                price = itemTable[id][1];
                break;
            case 2:
                if (priceType == 0) {
                    price = equipTable[id][9];
                    break;
                }
                price = equipTable[id][10];
                break;
            default:
                break;
        }
        return price;
    }

    static void paintExpMessage(Graphics graphics, SceneNode menu) {
        drawBorderBox(graphics, -15828336, menu.bounds[0], menu.bounds[1], menu.bounds[2], menu.bounds[3], -1, -1);
        int y = menu.bounds[1] + 5;
        drawStaticText(graphics, 183, 64, y, 17, 16777215);
        int lineY = y + Constants.LINE_HEIGHT;
        drawStaticText(graphics, messageArgs[2] + 220, menu.bounds[0] + 5, lineY, 20, 16777215);
        drawStaticText(graphics, 188, menu.bounds[0] + 5 + (Constants.CHAR_WIDTH << 1), lineY, 20, 16777215);
        drawNumber(graphics, messageArgs[1], menu.bounds[0] + 5 + Constants.CHAR_WIDTH * 5, lineY, 20, 16777215, 15921042);
    }

    static void paintLevelUpMessage(Graphics graphics, SceneNode menu) {
        drawBorderBox(graphics, -15828336, menu.bounds[0], menu.bounds[1], menu.bounds[2], menu.bounds[3], -1, -1);
        int y = Constants.LEVEL_UP_PANEL_Y + 5;
        drawStaticText(graphics, 183, 64, y, 17, 16777215);
        int lineY = y + Constants.LINE_HEIGHT;
        drawStaticText(graphics, messageArgs[2] + 220, menu.bounds[0] + 5, lineY, 20, 16777215);
        drawStaticText(graphics, 191, menu.bounds[0] + 5 + (Constants.CHAR_WIDTH << 1), lineY, 20, 16777215);
        drawNumber(graphics, messageArgs[1], menu.bounds[0] + 5 + Constants.CHAR_WIDTH * 4 + (128 - Constants.CHAR_WIDTH - 5 - (menu.bounds[0] + 5 + Constants.CHAR_WIDTH * 4) >> 1), lineY, 17,
                16777215, 15921042);
        drawStaticText(graphics, 193, 123, lineY, 24, 16777215);
    }

    static void paintSkillEvolvedMessage(Graphics graphics, SceneNode menu) {
        drawBorderBox(graphics, -15828336, menu.bounds[0], menu.bounds[1], menu.bounds[2], menu.bounds[3], -1, -1);
        int y = menu.bounds[1] + 45;
        drawStaticText(graphics, messageArgs[2] + 220, 84, y, 24, 16777215);
        drawStaticText(graphics, 192, 44, y, 20, 16777215);
        int lineY = y + Constants.LINE_HEIGHT;
        drawStaticText(graphics, 86 + messageArgs[3], 84, lineY, 17, 16777215);
    }

    static void paintDefeatMessage(Graphics graphics, SceneNode menu) {
        drawBorderBox(graphics, -15828336, menu.bounds[0], menu.bounds[1], menu.bounds[2], menu.bounds[3], -1, -1);
        drawStaticText(graphics, 184, 64, 64, 17, 16777215);
    }

    static void paintSkillLearnedMessage(Graphics graphics, SceneNode menu) {
        int top = menu.bounds[1] - 30;
        drawBorderBox(graphics, -15828336, menu.bounds[0], top, menu.bounds[2], menu.bounds[3], -1, -1);
        drawStaticText(graphics, 220 + messageArgs[2], 24, top + 5, 17, 16777215);
        drawStaticText(graphics, 223, 46, top + 5, 20, 16777215);
        drawStaticText(graphics, 86 + messageArgs[3], menu.bounds[0] + 128 - (Constants.CHAR_WIDTH << 2) >> 1, top + 5 + Constants.LINE_HEIGHT, 17, 16777215);
        drawStaticText(graphics, 224, 123, top + 5 + Constants.LINE_HEIGHT, 24, 16777215);
    }

    static void paintRewardMessage(Graphics graphics, SceneNode menu) {
        int left = menu.bounds[0];
        drawBorderBox(graphics, -15828336, left, menu.bounds[1], menu.bounds[2], menu.bounds[3], -1, -1);
        int y = menu.bounds[1] + 5;
        drawStaticText(graphics, 183, 64, y, 17, 16777215);
        switch (messageArgs[0]) {
            case 0:
                return;
            case 1:
                {
                    int lineY = y + Constants.LINE_HEIGHT;
                    drawStaticText(graphics, 189, left + 5, lineY, 20, 16777215);
                    drawStaticText(graphics, messageArgs[2] + 0, (Constants.CHAR_WIDTH * 6 - (Constants.CHAR_WIDTH << 1) >> 1) + (left + 5 + (Constants.CHAR_WIDTH << 1)), lineY, 17, 16777215);
                    drawStaticText(graphics, 195, left + 5 + Constants.CHAR_WIDTH * 6, lineY, 20, 16777215);
                    drawLongNumber(graphics, (long) messageArgs[1], left + 5 + Constants.CHAR_WIDTH * 7, lineY, 20, 16777215, 15921042);
                    break;
                }
            case 2:
                {
                    int lineY = y + Constants.LINE_HEIGHT;
                    drawStaticText(graphics, 189, left + 5, lineY, 20, 16777215);
                    drawStaticText(graphics, messageArgs[2] + 18, (Constants.CHAR_WIDTH * 6 - (Constants.CHAR_WIDTH << 1) >> 1) + (left + 5 + (Constants.CHAR_WIDTH << 1)), lineY, 17, 16777215);
                    drawStaticText(graphics, 195, left + 5 + Constants.CHAR_WIDTH * 6, lineY, 20, 16777215);
                    drawLongNumber(graphics, (long) messageArgs[1], left + 5 + Constants.CHAR_WIDTH * 7, lineY, 20, 16777215, 15921042);
                    return;
                }
            case 3:
                {
                    int lineY = y + Constants.LINE_HEIGHT;
                    drawStaticText(graphics, 189, left + 5, lineY, 20, 16777215);
                    drawNumber(graphics, messageArgs[1], (left + 5 + Constants.CHAR_WIDTH << 1) + (128 - Constants.CHAR_WIDTH - 5 - (left + 5 + Constants.CHAR_WIDTH * 4) >> 1), lineY, 17,
                            16777215, 15921042);
                    drawStaticText(graphics, 194, 123, lineY, 24, 16777215);
                    return;
                }
            default:
                break;
        }
    }

    static void paintChoiceBox(Graphics graphics) {
        drawBorderBox(graphics, 2401697, 24, 37, 80, 80, -1, -1);
        drawStaticText(graphics, 322, 49, 52, 20, 16777215);
        drawStaticText(graphics, 323, 49, 77, 20, 16777215);
        iconSheet.paintCell(graphics, 3, 39, 57 + menuState[17] * 25, 5);
    }

    static void updateShopMenu(SceneNode menu) {
        cycleSelection(17, menu.width, isKeyJustPressed(16388), isKeyJustPressed(258), isKeyJustPressed(2080), true);
        if (focusIndex > -1) {
            menuState[16] = 0;
            switch (focusIndex) {
                case 0:
                    menu.children[focusIndex].activate();
                    menu.children[focusIndex].scrollTop = 0;
                    menu.children[focusIndex].selectedCell = shopList.next;
                    menu.children[focusIndex].topCell = shopList.next;
                    ownedCount = countOwned(menu.children[focusIndex].selectedCell.kind, menu.children[focusIndex].selectedCell.id);
                    break;
                case 1:
                    menu.children[focusIndex].width = buildSellList();
                    if (menu.children[focusIndex].width > 0) {
                        menu.children[focusIndex].activate();
                        menu.children[focusIndex].scrollTop = 0;
                    }
                    break;
                case 2:
                    menu.deactivate();
                    clearShopList();
                    break;
                default:
                    break;
            }
        }
        if (isKeyJustPressed(262144)) {
            menu.deactivate();
            clearShopList();
        }
    }

    private static int countOwned(byte kind, int id) {
        Cell cell = null;
        switch (kind) {
            case 1:
                cell = weaponList.find(id);
                break;
            case 2:
                cell = armorList.find(id);
                break;
            default:
                break;
        }
        int count;
        if (cell != null) {
            count = cell.amount;
        } else {
            count = 0;
        }
        return count;
    }

    // Returns every cell of the shop list to the pool
    private static void clearShopList() {
        Cell cell;
        Cell following = (cell = shopList.next).next;
        while (true) {
            cell.release();
            cell = following;
            if (following.next == null) {
                break;
            }
            following = following.next;
        }
        cell.release();
        shopList.next = null;
    }

    static void paintBuyMenu(Graphics graphics, SceneNode menu) {
        paintTradeFrame(graphics, menu, true);
        Cell cell = menu.topCell;
        for (int row = 0; row < 2; row++) {
            if (null == cell) {
                return;
            }
            int y = Constants.LIST_TOP + (22 - Constants.LINE_HEIGHT >> 1) + 23 * row;
            int color = -1;
            int textOffset = cell.kind == 1 ? 0 : 18;
            int price = cell.kind == 1 ? itemTable[cell.id][0] : equipTable[cell.id][9];
            if (menuState[16] == menu.scrollTop + row) {
                color = -8942;
            }
            drawStaticText(graphics, cell.id + textOffset, 9, y, 20, color);
            drawNumberWithSign(graphics, 6, false, price, 120, y + Constants.DIGIT_OFFSET_Y, 24);
            cell = cell.next;
        }
    }

    static void paintSellMenu(Graphics graphics, SceneNode menu) {
        paintTradeFrame(graphics, menu, false);
        for (int row = 0; row < 2 && row + menu.scrollTop < menu.width; row++) {
            int y = Constants.LIST_TOP + (22 - Constants.LINE_HEIGHT >> 1) + 23 * row;
            int id = sellIds[menu.scrollTop + row];
            int textOffset = 0;
            int price = 0;
            int color = -1;
            switch (sellKinds[menu.scrollTop + row]) {
                case 1:
                    textOffset = 0;
                    price = itemTable[id][1];
                    break;
                case 2:
                    textOffset = 18;
                    price = equipTable[id][10];
                    break;
                default:
                    break;
            }
            if (menuState[16] - menu.scrollTop == row) {
                color = 16248976;
            }
            drawStaticText(graphics, id + textOffset, 10, y, 20, color);
            drawNumberWithSign(graphics, 6, false, price, 120, y + Constants.DIGIT_OFFSET_Y, 24);
        }
        drawSoftKeys(graphics, menu, 3, Constants.SOFTKEY_Y);
    }

    static void updateBuyMenu(SceneNode menu) {
        SceneNode countPicker = menu.children[0];
        SceneNode confirmDialog = menu.children[1];
        SceneNode notice;
        if ((notice = menu.children[2]).offset == 1) {
            notice.offset = -1;
        }
        if (confirmDialog.frame == 2) {
            confirmDialog.frame = 0;
            return;
        }
        if (confirmDialog.frame == 1) {
            confirmDialog.frame = 0;
            if (gold >= tradePrice) {
                addItemCount(menu.selectedCell.id, menu.selectedCell.kind, menuState[menu.children[0].slot]);
                gold -= tradePrice;
                ownedCount = countOwned(menu.selectedCell.kind, menu.selectedCell.id);
                return;
            }
            notice.activate();
            notice.timer = 20;
            errorCode = 166;
            if (flagTable[184] == 1 && flagTable[3] == 1) {
                notice.index2 = 2;
                return;
            }
            notice.index2 = -1;
            return;
        }
        if (countPicker.offset == 1) {
            countPicker.offset = -1;
            if (menuState[28] > 0) {
                menu.active = false;
                menu.activateChild(1);
                confirmDialog.visible = true;
            }
            return;
        }
        if (countPicker.moveDirection != 0 && menu.children[0].moveDirection != 1) {
            if (isKeyJustPressed(526368)) {
                if (ownedCount < 99) {
                    countPicker.width = 99 - ownedCount + 1;
                    countPicker.activate();
                    tradePrice = lookupPrice(0, menu.selectedCell.kind, menu.selectedCell.id);
                    menuState[28] = 1;
                    menu.frame = 0;
                    return;
                }
                errorCode = 176;
                notice.activate();
                notice.timer = 20;
                notice.index2 = -1;
            }
            if (isKeyJustPressed(262144)) {
                menu.visible = false;
                menu.hide();
                menuClosed = true;
                return;
            }
            int previous = menuState[menu.slot];
            int current = cycleSelection(menu.slot, menu.width, isKeyJustPressed(16388), isKeyJustPressed(258), isKeyJustPressed(2080), false);
            if (previous > current) {
                menu.selectedCell = menu.selectedCell.prev;
                if (current < menu.scrollTop) {
                    menu.scrollTop--;
                    menu.topCell = menu.topCell.prev;
                }
                ownedCount = countOwned(menu.selectedCell.kind, menu.selectedCell.id);
                return;
            }
            if (previous < current) {
                menu.selectedCell = menu.selectedCell.next;
                if (current - menu.scrollTop >= menu.visibleRows) {
                    menu.scrollTop++;
                    menu.topCell = menu.topCell.next;
                }
                ownedCount = countOwned(menu.selectedCell.kind, menu.selectedCell.id);
            }
            return;
        }
        if (menuState[28] == 0) {
            menuState[28] = 1;
        }
        countPicker.activate();
        int price = lookupPrice(0, menu.selectedCell.kind, menu.selectedCell.id);
        tradePrice = price * menuState[28];
        countPicker.moveDirection = -1;
    }

    // Copies the owned items and then the owned equipment into the sell arrays
    private static int buildSellList() {
        int count = 0;
        Cell cell = weaponList.next;
        while (cell != null) {
            sellIds[count] = cell.id;
            sellKinds[count] = cell.kind;
            listCounts[count] = cell.amount;
            cell = cell.next;
            count++;
        }
        Cell equip = armorList.next;
        while (equip != null) {
            sellIds[count] = equip.id;
            sellKinds[count] = equip.kind;
            listCounts[count] = equip.amount;
            equip = equip.next;
            count++;
        }
        return count;
    }

    static void updateSellMenu(SceneNode menu) {
        SceneNode countPicker = menu.children[0];
        SceneNode confirmDialog;
        if ((confirmDialog = menu.children[1]).frame == 2) {
            confirmDialog.frame = 0;
            return;
        }
        if (confirmDialog.frame == 1) {
            int index = menuState[menu.slot];
            int amount = menuState[countPicker.slot];
            confirmDialog.frame = 0;
            addItemCount(sellIds[index], sellKinds[index], -amount);
            gold += tradePrice;
            listCounts[index] -= amount;
            if (listCounts[index] <= 0) {
                menu.width--;
                for (int i = index; i < menu.width; i++) {
                    sellIds[i] = sellIds[i + 1];
                    sellKinds[i] = sellKinds[i + 1];
                    listCounts[i] = listCounts[i + 1];
                }
                if (menuState[16] - menu.scrollTop == 0 && menu.scrollTop > 0) {
                    menu.scrollTop--;
                }
                if (index == menu.width) {
                    menuState[16]--;
                }
            }
            if (menu.width <= 0) {
                menu.visible = false;
                menu.hide();
                menuClosed = true;
            }
            return;
        }
        if (countPicker.offset == 1) {
            int amount = menuState[countPicker.slot];
            countPicker.offset = -1;
            if (amount > 0) {
                menu.active = false;
                menu.activateChild(1);
                confirmDialog.visible = true;
            }
            return;
        }
        if (countPicker.moveDirection != 0 && countPicker.moveDirection != 1) {
            if (isKeyJustPressed(526368)) {
                int index = menuState[menu.slot];
                countPicker.activate();
                tradePrice = lookupPrice(1, sellKinds[index], sellIds[index]);
                menuState[countPicker.slot] = 1;
                menu.frame = 0;
                countPicker.width = listCounts[index] + 1;
                countPicker.visibleRows = countPicker.width;
                return;
            }
            if (isKeyJustPressed(262144)) {
                menu.visible = false;
                menu.hide();
                menuClosed = true;
                return;
            }
            int previous = menuState[menu.slot];
            int current = cycleSelection(menu.slot, menu.width, isKeyJustPressed(16388), isKeyJustPressed(258), isKeyJustPressed(2080), false);
            if (previous > current) {
                if (current < menu.scrollTop) {
                    menu.scrollTop--;
                    return;
                }
            } else if (previous < current && current - menu.scrollTop >= menu.visibleRows) {
                menu.scrollTop++;
            }
            return;
        }
        int index = menuState[menu.slot];
        countPicker.activate();
        int price = lookupPrice(1, sellKinds[index], sellIds[index]);
        tradePrice += countPicker.moveDirection == 0 ? price : -price;
        countPicker.moveDirection = -1;
    }

    private static void openEventMenu() {
        activeMenu = SceneNode.obtain();
        activeMenu.init(27);
        activeMenu.visible = true;
        activeMenu.active = true;
        activeMenu.hasAction = true;
        activeMenu.slot = 11;
        activeMenu.width = eventQueue.size() - 1;
        setPendingState((byte) 5);
    }

    private static void openBagMenu(int index) {
        menuState[1] = 3;
        activeMenu.children[0].init(11);
        activeMenu.children[0].activate();
        activeMenu.children[0].children[0].activate();
        menuState[25] = 0;
        activeMenu.children[0].children[0].scrollTop = 0;
        menuState[6] = index;
        assignItemList(menuState[6], activeMenu.children[0].children[0]);
        refreshDetail(activeMenu.children[0].children[0]);
    }

    private static int menuIndexForSlot(int slot) {
        int menuIndex = -1;
        switch (slot) {
            case 0:
                menuIndex = 6;
                break;
            case 1:
                menuIndex = 7;
                break;
            case 2:
                menuIndex = 8;
                break;
            case 3:
                menuIndex = 11;
                break;
            case 4:
                menuIndex = 10;
                break;
            default:
                break;
        }
        return menuIndex;
    }

    private static int countActiveEffects() {
        int count = 0;
        for (int effect = 0; effect < 42; effect++) {
            if (modifierValues[effect] > 0) {
                count++;
            }
        }
        return count;
    }

    private static void applyEffects(Creature unit) {
        int maxHp = unit.playerStats[4];
        int maxMp = unit.playerStats[6];
        int hp = unit.playerStats[3];
        int mp = unit.playerStats[5];
        int hpChange = 0;
        int mpChange = 0;
        for (int effect = 0; effect < 42; effect++) {
            if (modifierValues[effect] > 0) {
                switch (effect) {
                    case 1:
                        hpChange -= modifierValues[effect];
                        break;
                    case 2:
                        hpChange += modifierValues[effect];
                        break;
                    case 3:
                        mpChange += modifierValues[effect];
                        break;
                    case 9:
                        hpChange -= modifierValues[effect];
                        break;
                    case 10:
                        hpChange += modifierValues[effect] * maxHp / 100;
                        break;
                    case 11:
                        mpChange += modifierValues[effect] * maxMp / 100;
                        break;
                    case 17:
                        unit.playerStats[21] = 0;
                        break;
                    default:
                        break;
                }
            }
        }
        unit.playerStats[3] = Math.max(0, Math.min(hp + hpChange, maxHp));
        unit.playerStats[5] = Math.max(0, Math.min(mp + mpChange, maxMp));
        if (unit.playerStats[3] > 0) {
            for (int effect = 25; effect <= 41; effect++) {
                if (modifierValues[effect] > 0) {
                    // bits of stat 24 block the matching status
                    if ((unit.playerStats[24] & 1 << effect - 25) == 0) {
                        unit.effectMods[effect] = modifierValues[effect];
                    }
                } else if (modifierValues[effect] < 0) {
                    unit.effectMods[effect] = 0;
                }
            }
        } else {
            for (int effect = 1; effect < 42; effect++) {
                unit.effectMods[effect] = 0;
            }
        }
    }

    // Effect 17 needs bit 0 of stat 21 set; with that bit set the item must carry effect 17
    private static boolean canUseOn(int itemId, Creature unit) {
        if ((unit.playerStats[21] & 1) == 0) {
            for (int column = 5; column <= 7; column += 2) {
                int effect;
                if ((effect = itemTable[itemId][column]) == 17) {
                    errorCode = 221;
                    return false;
                }
            }
        }
        if ((unit.playerStats[21] & 1) == 1) {
            for (int column = 5; column <= 7; column += 2) {
                int effect;
                if ((effect = itemTable[itemId][column]) == 17) {
                    return true;
                }
                if (effect != 17) {
                    errorCode = 222;
                    return false;
                }
            }
        }
        return true;
    }

    private static void loadItemEffects(int itemId, Creature unit) {
        for (int effect = 0; effect < 42; effect++) {
            modifierValues[effect] = 0;
        }
        for (int column = 5; column <= 7; column += 2) {
            int effect = itemTable[itemId][column];
            int amount = itemTable[itemId][column + 1];
            modifierValues[effect] = amount;
        }
        if (modifierValues[17] > 0 && (unit.playerStats[21] & 1) == 0) {
            modifierValues[17] = 0;
        }
        if ((modifierValues[2] > 0 || modifierValues[10] > 0) && unit.playerStats[3] == unit.playerStats[4]) {
            modifierValues[2] = 0;
            modifierValues[10] = 0;
        }
        if ((modifierValues[3] > 0 || modifierValues[11] > 0) && unit.playerStats[5] == unit.playerStats[6]) {
            modifierValues[3] = 0;
            modifierValues[11] = 0;
        }
    }

    private static boolean equip(int unitIndex, int slot, int equipId, boolean force) {
        Creature unit = playerUnits[unitIndex];
        Cell owned = findItem(2, equipId);
        if (!force && equipId >= 0) {
            if (null == owned) {
                return false;
            }
        } else if (null != owned) {
            addItemCount(equipId, 2, -1);
        }
        int previous = unit.playerStats[14 + slot];
        unit.playerStats[14 + slot] = equipId;
        if (previous >= 0) {
            addItemCount(previous, 2, 1);
        }
        return true;
    }

    private static Cell getListCell(int listType, int index) {
        Cell list = null;
        switch (listType) {
            case 0:
                list = consumableList;
                break;
            case 1:
                list = weaponList;
                break;
            case 2:
                list = armorList;
                break;
            case 4:
                list = activeRoute;
                break;
            case 5:
                list = effectList;
                break;
            default:
                break;
        }
        return list.findInsertPos(index);
    }
	static int autoScript=-1;

	static int cameraPanX=0;
	static int screenWidth=128;
	static int[][] mapRowsE;
	static int itemTableSize=0;
	static int extraCount=0;

	static boolean paused2=false;

	static Player musicPlayer;
	static int currentTrackId;

	static int[] smsInfo=new int[5];
	public static boolean sendFinished;
	static int levelIndex;
	static String smsAddress="";
	static String smsContent="";
	static byte[] purchaseCounts={0,0,0,0,0,0};
	static String smsPrompt=null;
	static String configTextAlt=null;
	static int fontSize=5;
	static int fontOffset;

	static int countItems(int listType) {
		int count = 0;
		Cell it = null;
		switch (listType) {
			case 0: it = consumableList.next; break;
			case 1: it = weaponList.next; break;
			case 2: it = armorList.next; break;
			case 4: it = activeRoute.next; break;
		}
		while (null != it) {
			it = it.next;
			count++;
		}
		return count;
	}

	private static Cell findItem(int listType,int id){
		Cell item=null;
		switch(listType){
			case 0:
				item=GameCanvas.consumableList.next;break;
			case 1:
				item=GameCanvas.weaponList.next;break;
			case 2:
				item=GameCanvas.armorList.next;break;
			case 4:
				item=GameCanvas.activeRoute.next;break;
			case 5:
				item=GameCanvas.effectList.next;break;
		}
		while(null!=item){
			if(item.id==id){return item;}
			item=item.next;
		}
		return null;
	}

	private static void addItemCount(int itemId,int itemType,int count){
		Cell item=null;
		Cell insertPos=null;
		switch(itemType){
			case 0:
			case 1:
			case 2:
			case 4:
			case 5:
				item=findItem(itemType,itemId);
				if(null==item){
					item=Cell.acquire();
					item.kind=(byte)itemType;
					item.id=(short)itemId;
					item.amount=(byte)count;
					insertPos=GameCanvas.getListCell(itemType,itemId);
					insertPos.insertAfter(item);
				}else{
					// amounts are kept within 0..100; an empty entry is removed
					int newCount=item.amount+count;
					newCount=Math.min(newCount,100);
					newCount=Math.max(newCount,0);
					item.amount=(byte)newCount;
					if(0==item.amount){
						item.unlink();
						item.release();
					}
				}
				break;
			case 3:
				GameCanvas.gold+=count;
				break;
		}
	}

	private static int getItemCount(int itemId,int itemType){
		Cell item=null;
		int count=0;
		switch(itemType){
			case 0:
			case 1:
			case 2:
			case 4:
				item=findItem(itemType,itemId);
				if(null!=item){count=item.amount;}
				break;
			case 3:
				count=GameCanvas.gold;
				break;
		}
		return count;
	}

	private static void loadLevelData() {
		openArchive("/0.pak");
		seekEntry(0);
		enemyTemplates = readTable(dataStream);
		int[][] rows = readTable(dataStream);
		levelTable = new int[1][46][];
		for (int page = 0, row = 0, i = 0; i < rows.length; i++) {
			levelTable[page][row] = rows[i];
			rows[i] = null;
			row++;
			if (row == 46) {
				page++;
				row = 0;
			}
		}
		itemTable = readTable(dataStream);
		actionTable = readTable(dataStream);
		formations = readTable(dataStream);
		mapRowsE = readTable(dataStream);
		equipTable = readTable(dataStream);
		itemTableSize = itemTable.length;
		equipTableSize = equipTable.length;
		closeArchive();
	}

	// 65535 stands for money; other ids are split by the table sizes
	private static int getIndexType(int id) {
		int type = 0;
		if (id == 65535) {
			type = 3;
		} else if (id < itemTableSize) {
			type = 1;
		} else if (id < itemTableSize + equipTableSize) {
			type = 2;
		} else if (id < itemTableSize + equipTableSize + extraCount) {
			type = 0;
		} else {
			type = 4;
		}
		return type;
	}

	private static int getLocalIndex(int id) {
		int localIndex = 0;
		if (id == 65535) {
			localIndex = 0;
		} else if (id < itemTableSize) {
			localIndex = id;
		} else if (id < itemTableSize + equipTableSize) {
			localIndex = id - itemTableSize;
		} else if (id < itemTableSize + equipTableSize + extraCount) {
			localIndex = id - itemTableSize - equipTableSize;
		} else {
			localIndex = id - itemTableSize - equipTableSize - extraCount;
		}
		return localIndex;
	}

	// runs one step of the staged loading per call
	private static void advanceLoadStep() {
		try {
			System.gc();
			switch (loadPhase) {
				case 0:
					releaseImages();
					stopMusic();
					clearUnits();
					unloadMap();
					releaseScripts();
					releaseSprites();
					System.gc();
					break;
				case 1:
					if ((battleTimer & 2) != 0) {
						if (null == spriteImages[0]) {
							try {
								spriteImages[0]=Image.createImage("/png0");
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						playerUnits=new Creature[1];
						for(int i=0;i<1;i++){
							playerUnits[i]=new Creature(0,0,-1);
							playerUnits[i].attachment=new Creature(9,9,-1);
							playerUnits[i].learnedSkills=Cell.acquire();
							playerUnits[i].learnedSkills.id=-1;
							playerUnits[i].learnedSkills.amount=-1;
							playerUnits[i].playerStats=new int[28];
							playerUnits[i].collisionBox[0]=-6;
							playerUnits[i].collisionBox[1]=-10;
							playerUnits[i].collisionBox[2]=12;
							playerUnits[i].collisionBox[3]=12;
						}
					}
					switch (battleState) {
						case 0:
							resetGameData();
							break;
						default:
							break;
					}
					break;
				case 2:
					if ((battleTimer & 2) != 0) {
						loadLevelData();
					}
					break;
				case 3:
					equipChoices = null;
					sellIds = null;
					sellKinds = null;
					listCounts = null;
					System.gc();
					equipChoices = new int[equipTable.length];
					sellIds = new int[itemTable.length + equipTable.length];
					sellKinds = new int[itemTable.length + equipTable.length];
					listCounts = new int[itemTable.length + equipTable.length];
					break;
				case 4:
					if ((battleTimer & 2) != 0) {
						resetUnit();
					}
					break;
				case 6:
					for (int i=0;i<1; i++) {
						playerUnits[0].attrs[5]=0;
					}
					break;
				case 8:
					flagsArray = new boolean[13];
					for (int i = 0; i < flagsArray.length; i++) {
						flagsArray[i] = false;
					}
					initFlags();
					break;
				case 10: {
					openArchive("/2.pak");
					seekEntry(stageIndex);
					animStream = dataStream;
					mapFileId = readSized(animStream, 0);
					int animIndex = 0;
					actorCount = readSized(animStream, 0);
					actors = new Creature[ actorCount];
					int enemyX = 0, enemyY = 0, actorType = 0, pose = 0, hitBoxCount = 0;
					for (int i = 0; i <  actorCount; i++) {
						actorType = readSized(animStream, 0);
						animIndex = readSized(animStream, 0);
						flagsArray[animIndex] = true;
						pose = readSized(animStream, 1);
						actors[i] = new Creature(actorType, animIndex, pose);
						actors[i].attachment = new Creature(9, 9, 0);
						enemyX = readSized(animStream, 1);
						enemyY = readSized(animStream, 1);
						for (int j = 0; j < actors[i].collisionBox.length; j++) {
							actors[i].collisionBox[j] = (short) readSized(animStream, 1);
						}
						hitBoxCount = readSized(animStream, 0);
						actors[i].setPosition(enemyX, enemyY);
						if (0 != hitBoxCount) {
							actors[i].hitBox = new short[hitBoxCount];
							for (int j = 0; j < hitBoxCount; j++) {
								actors[i].hitBox[j]=(short)readSized(animStream,1);
							}
						}
					}
					closeArchive();
					animStream=null;
					for (int i=0;i<1;i++) {
						playerUnits[i].attrs[1]=1;
					}
					break;
				}
				case 11:
					if (mapFileId >= 0) {
						loadMap();
					} else {
						mapLayerCount = 0;
					}
					break;
				case 12:
					if (mapFileId >= 0) {
						for (int i = 0; i < mapLayerCount - 1; i++) {
							openArchive("/4.pak");
							boolean reused = false;
							for (int j = 0; j < i; j++) {
								if (layerTilesetIds[i] == layerTilesetIds[j]) {
									tileImages[i] = tileImages[j];
									reused = true;
									break;
								}
							}
							if (reused == false) {
								seekEntry(layerTilesetIds[i]);
								tileImages[i] = Image.createImage(dataStream);
							}
							closeArchive();
						}
					}
					break;
				case 13:
					for (int i = 0; i < 13; i++) {
						if (flagsArray[i]) {
							if (null == spriteImages[i]) {
								try {
									spriteImages[i] = Image.createImage("/png" + i);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						} else if (spriteImages[i] != null) {
							spriteImages[i] = null;
						}
					}
					for (int i = 0; i <= 0; i++) {
						playerUnits[i].attachImage(spriteImages[0]);
						playerUnits[i].attachment.attachImage(spriteImages[9]);
						playerUnits[i].attrs[2] = 1;
					}
					for (int i = 0; i < actorCount; i++) {
						actors[i].attachImage(spriteImages[actors[i].animIndex]);
						actors[i].attachment.attachImage(spriteImages[9]);
						if(actors[i].animIndex >= 0 && actors[i].animIndex <= 0){
							actors[i].attrs[2]=1;
						}else{
							actors[i].attrs[2]=0;
						}
					}
					if (null == backgroundImage) {
					}
					break;
				case 14:
					initLayout();
					break;
				case 15: {
					openArchive("/1.pak");
					seekEntry(stageIndex + 1);
					rewindTexts();
					readTexts(dataStream);
					closeArchive();
					break;
				}
				case 16: {
					units = new Creature[4];
					buildings = new Creature[4];
					for(int i=0;i<4;i++){
						units[i]=new Creature(6,6,-1);
						buildings[i]=new Creature(1,1,-1);
						units[i].learnedSkills=Cell.acquire();
						units[i].learnedSkills.id=-1;
						units[i].learnedSkills.amount=-1;
						units[i].effectMods=new int[42];
						units[i].playerStats=new int[28];
					}
					cacheSprite=new Creature(1,1,-1);
					break;
				}
				case 17:
					resetScene();
					loadScripts();
					if (GameCanvas.autoScript >= 0) {
						cmdState[GameCanvas.autoScript]=0;
						while(cmdState[GameCanvas.autoScript]!=8){
							runScript(GameCanvas.autoScript);
						}
					}
					break;
				case 19: {
					openArchive("/5.pak");
					byte[] bgData;
					backdropImage = Image.createImage(bgData = readEntry(backdropEntry),
							0, bgData.length);
					closeArchive();
					break;
				}
				case 20: {
					switch (battleState) {
						case 3: {
							accessSave(false,menuState[13]);
							break;
						}
						default:
							break;
					}
					resetCounts();
					battleState = 2;
					setState((byte) 13);
					loadPhase = 0;
					needsRedraw = true;
					setPendingState((byte) 0);
					if (showStageName) {
						stageNameTimer = 40;
					}
					if(soundOn){
						playTrack(musicTracks[0]);
					}else{
						stopMusic();
					}
					if (showStageName) {
						stageNameTimer = 40;
					}
					break;
				}
				default:
					break;
			}
			loadPhase++;
		} catch (Exception e) {
		}
		System.gc();
	}

	private static void releaseSprites() {
		if (units != null) {
			for (int i = 0; i < 4; i++) {
				if (units[i] != null) {
					units[i].release();
					units[i] = null;
				}
				if (buildings[i] != null) {
					buildings[i].release();
					buildings[i] = null;
				}
			}
		}
		if (cacheSprite != null) {
			cacheSprite.release();
			cacheSprite = null;
		}
		backdropImage = null;
	}

	private static void drawLoadingBar(Graphics graphics,int currentProgress,int maxProgress){
		fillRectClipped(graphics,0xFF000000,0,0,128,149);
		fillRectClipped(screenGraphics,0xFF0044DF,0,111,128*currentProgress/maxProgress,2);
	}

	private static void stopMusic(){
		try{
			musicPlayer.stop();
			musicPlayer.deallocate();
			musicPlayer.close();
			musicPlayer=null;
		}catch(Exception e){
		}
	}

	private static void playTrack(int trackId){
		startMidi(trackId,-1);
		currentTrackId=trackId;
	}

	private static void startMidi(int trackId,int loopCount){
		if(loopCount<0){loopCount=100;}
		try{
			if(musicPlayer!=null){
				if(musicPlayer.getState()==Player.STARTED){
					return;
				}
				stopMusic();
			}
			ByteArrayInputStream midiStream;
			musicPlayer=Manager.createPlayer(midiStream=new ByteArrayInputStream(graphicsTable[trackId]),"audio/midi");
			musicPlayer.prefetch();
			musicPlayer.setLoopCount(loopCount);
			musicPlayer.start();
			currentTrackId=trackId;
			midiStream.close();
		}catch(Exception e){
		}
	}

	private static boolean loadTileset(DataInputStream data) {
		try{
			if(data.available()<=0)return false;
			int animId;
			if((animId=readSized(data, 3))==0xff)return false;
			int rectCount;int offset=0;
			rectCount=readSized(data,4);
			Creature.frameRects[animId]=readBytes(data,rectCount<<2);
			int partCount=readSized(data, 3);
			Creature.partOffsets[animId]=new short[partCount+1];
			offset=0;
			for(int m=1;m<=partCount;m++){
				offset+=4*readSized(data, 3);
				Creature.partOffsets[animId][m]=(short) offset;
			}
			Creature.partTable[animId] = readBytes(data, offset);
			System.gc();
			int frameCount = readSized(data,3);
			Creature.frameStarts[animId] = new short[frameCount + 1];
			offset = 0;
			for (int m = 1; m <= frameCount; m++) {
				offset+=readSized(data, 3);
				Creature.frameStarts[animId][m]=(short) offset;
			}
			Creature.cellIndices[animId] = readBytes(data, offset);
			Creature.cellDurations[animId] = readBytes(data, offset);
			Creature.cellOffsets[animId] = readBytes(data, offset << 1);
			return true;
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	private static void drawBackdrop(Graphics graphics){
		graphics.setClip(0,0,128,149);
		graphics.setColor(0);
		graphics.fillRect(0,0,128,149);
		if(fadeImage!=null){
			graphics.drawImage(fadeImage,cameraPanX,cameraPanY,0);
		}
	}

	private static void updateIntroPan(){
		switch(cameraPanLimit){
			case 0:
				cameraPanY-=5;
				if(cameraPanY<-189){
					cameraPanY=-189;
					cameraPanLimit=1;
				}
				break;
			case 1:
				cameraPanLimit=3;
				break;
			case 2:
				screenWidth-=5;
				if(screenWidth<64){
					screenWidth=64;
				}
				if(screenWidth==64){
					cameraPanLimit=3;
				}
				break;
			case 3:
				setState((byte)6);
				break;
		}
	}

	private static void handleConfirm(){
		hudFlags=0;
		if (activeMenu==null) {
			if(flagTable[4]==1){
				flagTable[4]=0;
				for(int i=0;i< battleUnitCount;i++){
					if(units[i].playerStats[20]==0){
						restoreUnit(units[i]);
						units[i].setPose(0);
						units[i].looping=true;
					}
				}
				drawBackground();
				setScreenState(12);
			}else{
				battleMode=1;
				queueBattleResult();
				setScreenState(4);
				hudFlags=255;
			}
		}else{
			activeMenu.update();
		}
	}

	static void paintState(Graphics graphics){
		drawBorderBox(graphics,-15828336,0,0,128,149,-1,-1);
		switch(levelIndex){
			case 0:
				drawStatusBar(graphics,293,354,-1,0xFF000000);
				graphics.setClip(0,5,128,149-Constants.fontHeight-5-5);
				drawColoredText(graphics,1,configTextAlt,64-(Constants.charWidth*8>>1),fontSize,8,-1);
				graphics.setClip(0,149-(Constants.fontHeight<<1),128,Constants.fontHeight<<1);
				if(fontSize<5){
					drawArrow(graphics,64-Constants.charWidth-12,149-Constants.fontHeight,0);
				}
				if(fontSize>-Constants.fontHeight*fontOffset
						+(149-Constants.fontHeight-5)){
					drawArrow(graphics,64+Constants.charWidth,149-Constants.fontHeight,1);
				}
				break;
			case 1:
			case 2:
				drawStaticText(graphics,250,64,74,65,16248976);
				break;
			case 3:
				drawWrappedText(graphics,251,64,37,17,16248976,8,0);
				break;
			case 4:
				drawWrappedText(graphics,252,64,37,17,16248976,8,0);
				break;
		}
	}

	static void drawMainMenu(Graphics graphics,SceneNode menu){
		drawBorderBox(graphics,2401697,0,0,128,149,-1,-1);
		for(int i=0;i<3;i++){
			drawBorderBox(graphics,-15828336,24,10+i*22,80,22,-1,-1);
			int color;
			if(menuState[30]<3){
				color=menuState[30]==i?-8942:-1;
			}else{
				color=-1;
			}
			drawStaticText(graphics,230+i,64,10+Constants.menuTop+i*22,17,color);
		}
		drawSoftKeys(graphics,menu,3,Constants.panelStyle);
	}

	static void updateSelection2(SceneNode sMenu){
		int width=sMenu.width;
		int slot=sMenu.slot;
		int selection=cycleSelection(slot,width,
				isKeyJustPressed(sMenu.rangeData[0]),isKeyJustPressed(sMenu.rangeData[1]),
				isKeyJustPressed(sMenu.rangeData[2]),sMenu.ranged);
		if(isKeyJustPressed(1032)){
			menuState[slot]=(selection+width-4)%width;
		}else if(isKeyJustPressed(4112)){
			menuState[slot]=(selection+4)%width;
		}

		if(isKeyJustPressed(262144)){
			sMenu.hide();
		}else if(isKeyJustPressed(526368)){
			switch(menuState[30]){
				case 0:
					stepOption(sMenu,flagTable[0],1);
					break;
				case 1:
					stepOption(sMenu,flagTable[1],1);
					break;
				case 2:
					stepOption(sMenu,flagTable[2],-1);
					break;
			}
		}
	}

	static void updateMessageScreen(SceneNode node){
		redrawUnderMenu=true;
		switch(levelIndex){
			case 0:
				int totalMsg=0;
				boolean seedMsg=(smsInfo[menuState[30]]&0xFF)==1;
				totalMsg=seedMsg?(( smsInfo[menuState[30]]&0xFF00)>>8)+1:
						( smsInfo[menuState[30]]&0xFF00)>>8;
				configTextAlt=null;
				configTextAlt=smsPrompt;
				int lineNum=0;
				if(totalMsg>1){
					lineNum=2;
					configTextAlt+="n已发送"+purchaseCounts[menuState[30]]+"条，需再发送"
							+(totalMsg-purchaseCounts[menuState[30]])+"条短信。";
					if((smsInfo[menuState[30]]&0xFF)==1
							&&purchaseCounts[menuState[30]]==0){
						configTextAlt+="第一条免费短信是用来接收免费游戏信息。";
					}
				}
				else{
					lineNum=1;
				}

				int tempTxtLen=configTextAlt.length();

				int lastLine;

				// eight characters per line
				lastLine=tempTxtLen/8;
				if(lastLine*8<tempTxtLen){
					lastLine+=1;
				}
				if(lineNum>0){
					lineNum+=lastLine;
				}
				fontOffset=lineNum;
				if(isAnyKeyHeld(258)){
					if(fontSize<5){
						fontSize+=3;
					}
				}else if(isAnyKeyHeld(16388)){
					if(fontSize>-Constants.fontHeight*fontOffset
							+(149-Constants.fontHeight-5-5)){
						fontSize-=3;
					}
				}
				if(isKeyJustPressed(524288)){
					levelIndex=1;
				}else if(isKeyJustPressed(262144)){
					menuState[34]=0;
					node.hide();
					node.visible=false;
					drawBackground();
					paused2=false;
					exitRequested=true;
				}
				break;
			case 1:
				prepareSmsMessage();
				sendFinished=false;
				levelIndex=2;
				break;
			case 2:
				if(!sendFinished){
					SmsSender.send(smsAddress, smsContent);
				}
				break;
			case 3:
				if(sendFinished){
					messageSent();
				}else if(isKeyJustPressed(786432)){
					levelIndex=0;
					node.deactivate();
					exitRequested=true;
					node.visible=false;
				}
				break;
			case 4:
				if(isKeyJustPressed(786432)){
					levelIndex=0;
					node.deactivate();
					exitRequested=true;
					node.visible=false;
				}
				break;
		}
	}
    static int previousSelection = -1;
    static int pendingSelection = -1;
    static Object currentResource = null;
    static byte[] headerBuffer = new byte[8192];
    static byte[] textBuffer = new byte[8192];
    static SmsFee smsFee;
    static String smsConfig = null;
    static byte[] itemPrices = {2, 2, 2, 4, 2};
    // End offset of each loaded text in charBuffer
    static int[] textOffsets = new int[3072];
    static StringBuffer textBuilder = new StringBuffer(1024);

    private static void prepareSmsMessage() {
        try {
            String shortCodes = null;
            boolean useShortCode = false;
            String code = null;
            if ((smsInfo[menuState[30]] & ~0xffffff) >> 24 == 1) {
                code = SmsUtil.split(SmsUtil.decode(SmsUtil.getValue(smsConfig, "DJSMSCode1")), ";")[(smsInfo[menuState[30]] & 0xff0000) >> 16];
                shortCodes = SmsUtil.getValue(smsConfig, "DJSMSShortCode2");
                useShortCode = "1".equals(shortCodes);
            } else if ((smsInfo[menuState[30]] & ~0xffffff) >> 24 == 2) {
                code = SmsUtil.split(SmsUtil.decode(SmsUtil.getValue(smsConfig, "DJSMSCode2")), ";")[(smsInfo[menuState[30]] & 0xff0000) >> 16];
                shortCodes = SmsUtil.getValue(smsConfig, "DJSMSShortCode2");
                useShortCode = "1".equals(shortCodes);
            }
            if (shortCodes != null && shortCodes.length() > 0) {
                useShortCode = "1".equals(SmsUtil.split(shortCodes, ";")[(smsInfo[menuState[30]] & 0xff0000) >> 16]);
            }
            int separator = code.indexOf(124);
            String content;
            if ((smsInfo[menuState[30]] & 0xff) == 1) {
                content = code.substring(0, separator);
            } else if (useShortCode) {
                content = new StringBuffer().append(code.substring(0, separator))
                        .append(SmsUtil.encodeContent("570", "007", code.substring(separator + 1))).toString();
            } else {
                content = new StringBuffer().append(code.substring(0, separator)).append("570").append("007").append("00")
                        .append("000").append(code.substring(separator + 1)).toString();
            }
            if ((smsInfo[menuState[30]] & 0xff) == 1 && purchaseCounts[menuState[30]] == 0) {
                String[] freeMessage;
                smsContent = (freeMessage = SmsUtil.getFreeMessage("570", "007", "00", "000", new StringBuffer().append("").append(itemPrices[menuState[30]]).toString()))[1];
                smsAddress = new StringBuffer().append("sms://").append(freeMessage[0]).toString();
                return;
            }
            smsContent = content;
            if ((smsInfo[menuState[30]] & ~0xffffff) >> 24 == 1) {
                String dest = SmsUtil.split(SmsUtil.decode(SmsUtil.getValue(smsConfig, "DJSMSDest1")), ";")[(smsInfo[menuState[30]] & 0xff0000) >> 16];
                smsAddress = new StringBuffer().append("sms://").append((smsInfo[menuState[30]] & 0xff) == 1 ? dest.substring(1) : dest)
                        .toString();
                return;
            }
            if ((smsInfo[menuState[30]] & ~0xffffff) >> 24 == 2) {
                String dest = SmsUtil.split(SmsUtil.decode(SmsUtil.getValue(smsConfig, "DJSMSDest2")), ";")[(smsInfo[menuState[30]] & 0xff0000) >> 16];
                smsAddress = new StringBuffer().append("sms://").append((smsInfo[menuState[30]] & 0xff) == 1 ? dest.substring(1) : dest)
                        .toString();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    static void updateFlash(SceneNode popup) {
        popup.timer--;
        if (popup.frame == 0) {
            if (isKeyJustPressed(2080) || popup.timer < 0) {
                if (popup.index2 >= 0) {
                    popup.children[0].activate();
                    popup.children[0].param = popup.index2 + 230;
                    menuState[30] = purchaseItem = popup.index2;
                    buildSmsPrompt();
                    popup.frame = 1;
                    return;
                }
                popup.deactivate();
                popup.visible = false;
                return;
            }
        } else {
            popup.frame = 0;
            popup.deactivate();
            popup.visible = false;
            popup.offset = 1;
        }
    }

    private static void stepOption(SceneNode popup, int choice, int cancelChoice) {
        if (choice != cancelChoice) {
            buildSmsPrompt();
            purchaseItem = menuState[popup.slot];
            menuState[34] = 0;
            popup.children[0].activate();
            popup.children[0].param = 230 + purchaseItem;
            return;
        }
        popup.children[1].activate();
        errorCode = 246;
    }

    private static void buildSmsPrompt() {
        fontSize = 5;
        if (purchaseCounts[menuState[30]] <= 0) {
            smsFee = SmsUtil.queryFee("570", "007", "00", "000", new StringBuffer().append("").append(itemPrices[menuState[30]]).toString());
            int price = smsFee.getPrice();
            int optionIndex = smsFee.getIndex();
            int messageCount = smsFee.getCount();
            int freeFlag = smsFee.getFreeCode() == null ? 0 : 1;
            smsInfo[menuState[30]] = price << 24 | optionIndex << 16 | messageCount << 8 | freeFlag;
        }
        Object o = null;
        Object o1 = null;
        loadText(230 + menuState[30]);
        String itemName = currentText;
        loadText(235 + menuState[30]);
        String itemDetail = currentText;
        String description = null;
        try {
            if (null == smsConfig) {
                smsConfig = SmsUtil.loadConfig();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        if (null == smsFee) {
            try {
                if ((smsInfo[menuState[30]] & ~0xffffff) >> 24 == 1) {
                    description = SmsUtil.split(SmsUtil.getValue(smsConfig, "DJSMSDesc1"), ";")[(smsInfo[menuState[30]] & 0xff0000) >> 16];
                } else if ((smsInfo[menuState[30]] & ~0xffffff) >> 24 == 2) {
                    description = SmsUtil.split(SmsUtil.getValue(smsConfig, "DJSMSDesc2"), ";")[(smsInfo[menuState[30]] & 0xff0000) >> 16];
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } else {
            description = smsFee.getDescription();
        }
        smsPrompt = itemDetail;
        if ((smsInfo[menuState[30]] & 0xff) == 1) {
            smsPrompt = new StringBuffer().append(smsPrompt).append("n\u70b9\u51fb\"\u70b9\u64ad\"\u60a8\u5c06\u83b7\u5f97\"")
                    .append(itemName).append("\"\uff0c").append("\u9700\u53d1\u90011\u6761\u514d\u8d39\u77ed\u4fe1\uff0c")
                    .append((smsInfo[menuState[30]] & 0xff00) >> 8).append("\u6761\u6536\u8d39\u77ed\u4fe1\uff0c")
                    .append((smsInfo[menuState[30]] & ~0xffffff) >> 24).append("\u5143/\u6761\uff0c\u5408\u8ba1").append(itemPrices[menuState[30]])
                    .append("\u5143\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u5ba2\u670d\u7535\u8bdd\uff1a010-55501234n")
                    .toString();
        } else {
            smsPrompt = new StringBuffer().append(smsPrompt).append("n\u70b9\u51fb\"\u70b9\u64ad\"\u60a8\u5c06\u83b7\u5f97\"")
                    .append(itemName).append("\"\uff0c").append("\u9700\u53d1\u9001").append((smsInfo[menuState[30]] & 0xff00) >> 8)
                    .append("\u6761\u6536\u8d39\u77ed\u4fe1\uff0c").append((smsInfo[menuState[30]] & ~0xffffff) >> 24)
                    .append("\u5143/\u6761\uff0c\u5408\u8ba1").append(itemPrices[menuState[30]])
                    .append("\u5143\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u5ba2\u670d\u7535\u8bdd\uff1a010-55501234n")
                    .toString();
        }
        smsPrompt = new StringBuffer().append(smsPrompt).append(description).toString();
    }

    static void grantPurchase() {
        switch (purchaseItem) {
            case 0:
                flagTable[0] = 1;
                return;
            case 1:
                flagTable[1] = 1;
                addItemCount(12, 4, 1);
                return;
            case 2:
                gold += 10000;
                purchaseCounts[purchaseItem] = 0;
                return;
            case 3:
                flagTable[3] = 1;
                return;
            case 4:
                flagTable[4] = 1;
                purchaseCounts[purchaseItem] = 0;
                break;
            default:
                break;
        }
    }

    static void saveRecord() {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        int recordId = -1;
        byte[] data = headerBuffer;
        for (int i = 0; i < data.length; i++) {
            data[i] = 0;
        }
        try {
            enumeration = (store = RecordStore.openRecordStore("RPG3_MS", true)).enumerateRecords(null, null, false);
        } catch (Exception e1) {
            e1.printStackTrace();
            errorMessage = new StringBuffer().append(errorMessage).append(e1.getMessage()).toString();
        }
        try {
            if (!enumeration.hasNextElement()) {
                recordId = store.addRecord(data, 0, data.length);
            } else {
                recordId = 1;
                data = store.getRecord(recordId);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        try {
            int offset = 108;
            for (int i = 0; i < 12; i++) {
                writeInt(data, offset, flagTable[0 + i]);
                offset += 4;
            }
            for (int i = 0; i < 5; i++) {
                writeShort(data, offset, (short) purchaseCounts[i]);
                offset += 2;
            }
            for (int i = 0; i < 5; i++) {
                writeInt(data, offset, smsInfo[i]);
                offset += 4;
            }
            store.setRecord(recordId, data, 0, data.length);
            enumeration.destroy();
            store.closeRecordStore();
        } catch (Exception e1) {
            e1.printStackTrace();
            errorMessage = e1.getMessage();
        }
    }

    private static void resetTexts() {
        textBaseCount = 0;
        textCount = 0;
    }

    private static void rewindTexts() {
        textCount = textBaseCount;
    }

    private static int textLength(int index) {
        return textOffsets[index] - (index == 0 ? 0 : textOffsets[index - 1]);
    }

    private static void loadText(int index) {
        int length = textLength(index);
        int start = textOffsets[index] - length;
        textBuilder.delete(0, textBuilder.length());
        textBuilder.append(charBuffer, start, length);
        currentText = textBuilder.toString();
    }

    // Reads a block of UTF-8 texts and appends them after the texts already loaded
    private static void readTexts(DataInputStream stream) {
        int first = textCount;
        int charBase = first == 0 ? 0 : textOffsets[first - 1];
        char ch = '\0';
        int charIndex = 0;
        try {
            short count = stream.readShort();
            stream.read(headerBuffer, 0, count * 2);
            for (int i = 0; i < count; i++) {
                int high = 0xff & headerBuffer[i * 2];
                int low = 0xff & headerBuffer[i * 2 + 1];
                textOffsets[first + i] = (high << 8) + low;
            }
            for (int i = 0; i < count; i++) {
                stream.read(textBuffer, 0, textOffsets[first + i]);
                int pos = 0;
                int chars = 0;
                int byteLength = textOffsets[first + i];
                while (pos < byteLength) {
                    int lead;
                    switch ((lead = 0xff & textBuffer[pos]) >> 4) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            ch = (char) lead;
                            pos++;
                            break;
                        case 12:
                        case 13:
                            ch = (char) ((lead & 0x1f) << 6 | 0xff & textBuffer[pos + 1] & 0x3f);
                            pos += 2;
                            break;
                        case 14:
                            ch = (char) ((lead & 0xf) << 12 | (0xff & textBuffer[pos + 1] & 0x3f) << 6
                                    | 0xff & textBuffer[pos + 2] & 0x3f);
                            pos += 3;
                            break;
                        default:
                            break;
                    }
                    chars++;
                    charBuffer[charBase + charIndex] = ch;
                    charIndex++;
                }
                textOffsets[first + i] = (first + i == 0 ? 0 : textOffsets[first + i - 1]) + chars;
            }
            textCount += count;
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }
    static int gameState;
    static int moveTargetY;
    static int choiceLast;

    static int messageBoxX;
    static int messageBoxY;
    static int messageBoxWidth;
    static int messageBoxHeight;
    static int messageTextX;
    static int messageTextY;
    static int[] eventQueue2;

    static int textLength;
    static int messageTextWidth;
    static char[] textChars;
    static int textIndex;
    static int lineWidth;
    static int lineEnd;
    static boolean menuEnabled;
    static int menuWaiting;

    static {
        controlActor = null;
        camMode = 0;
        screenGraphics = null;
        channelValue = new int[16];
        channelStart = new int[16];
        channelModes = new byte[16];
        channelVars = new short[16];
        battleState = 0;
        bufferIndex = -1;
        frameTime = 0L;
        viewHeight = 0;
        viewWidth = 0;
        exitState = 0;
        flagTable = new int[188];
        actors = null;
        unitCount = 0;
        pendingUnits = new Creature[256];
        playerUnits = null;
        cacheCount = 0;
        pageReady = true;
        moveTargetX = -1;
        moveTargetY = -1;
        choiceLast = -1;
        menuPageDone = 0;
        dialogId = 0;
        menuPage = 0;
        choicePrompt = 0;
        callTarget = 0;
        scrollOffset = 0;
        callKind = 0;
        choiceTextIds = new int[3];
        menuAction = -1;
        messageBoxX = 0;
        messageBoxY = 0;
        messageBoxWidth = 0;
        messageBoxHeight = 0;
        messageTextX = 0;
        messageTextY = 0;
        animFlag = 0;
        eventQueue2 = new int[128];
        eventRead = 0;
        eventWrite = 0;
        textLength = 0;
        messageTextWidth = 0;
        textIndex = 0;
        textPageLines = 3;
        lineWidth = 128;
        lineStart = 0;
        lineEnd = 0;
        menuEnabled = false;
        menuWaiting = 0;
        menuState = new int[36];
        activeUnitCount = 0;
        currentText = "";
    }

    private static void setChannelState(int index, int type, int flagIndex, int time) {
        switch (type) {
            case 0: {
                channelValue[index] = time;
                channelStart[index] = time;
                channelModes[index] = 1;
                channelVars[index] = (short)flagIndex;
                if (channelVars[index] < 0) {
                    return;
                }
                flagTable[channelVars[index]] = time;
                return;
            }
            case 1: {
                channelModes[index] = 4;
                channelVars[index] = (short)flagIndex;
                return;
            }
            case 2: {
                channelModes[index] = 3;
                channelVars[index] = (short)flagIndex;
                return;
            }
            case 3: {
                channelModes[index] = 1;
                channelVars[index] = (short)flagIndex;
                return;
            }
            case 4: {
                channelModes[index] = 0;
                channelValue[index] = 0;
                channelVars[index] = -1;
                return;
            }
        }
    }

    private static void updateChannels() {
        for (int i = 0; i < 16; ++i) {
            if (channelModes[i] != 1) continue;
            if (channelStart[i] > 0) {
                channelValue[i]--;
            } else {
                channelValue[i]++;
            }
            if (channelVars[i] < 0) continue;
            flagTable[channelVars[i]] = channelValue[i];
        }
    }

    private static void resetChannels(int type) {
        int start = 0;
        int end = 0;
        switch (type) {
            case 0: {
                start = 0;
                end = 12;
                break;
            }
            case 1: {
                start = 12;
                end = 16;
                break;
            }
            case 2: {
                start = 0;
                end = 16;
            }
        }
        for (int i = start; i < end; ++i) {
            channelValue[i] = 0;
            channelStart[i] = 0;
            channelModes[i] = 0;
            channelVars[i] = -1;
        }
    }

    private static int allocChannel(int time) {
        for (int i = 0; i < 4; ++i) {
            if (channelModes[12 + i] != 0) continue;
            channelModes[12 + i] = 1;
            channelValue[12 + i] = time;
            channelStart[12 + i] = time;
            return 12 + i;
        }
        return -1;
    }

    private static void restoreUnit(Creature unit) {
        unit.playerStats[3] = unit.playerStats[4];
        unit.playerStats[5] = unit.playerStats[6];
        unit.playerStats[21] = 0;
        for (int i = 25; i <= 41; ++i) {
            unit.effectMods[i] = 0;
        }
    }

    private static void setActorFrame(int actorIndex, int pose, boolean looping) {
        Creature a = GameCanvas.getActor(actorIndex);
        a.setPose(pose);
        a.looping = looping;
        a.lastPose = pose;
    }

    private static void addActorDrop(int actorIndex, int dropId, int weight) {
        GameCanvas.getActor(actorIndex).addDrop(dropId, weight);
    }

    private static void setActorPosition(int actorIndex, int x, int y) {
        Creature a = null;
        (a = GameCanvas.getActor(actorIndex)).setPosition(x, y);
        if (a.attrs[4] == 1 && camMode == CAM_FOLLOW_MODE) {
            GameCanvas.updateCamera();
        }
    }

    private static void addActorWaypoint(int actorIndex, int direction, int stepLength) {
        GameCanvas.getActor(actorIndex).recordMove((byte)direction, (short)stepLength);
    }

    private static void setActorAiMode(int actorIndex, int aiMode, boolean resetPath) {
        Creature a = null;
        (a = GameCanvas.getActor(actorIndex)).attrs[0] = (short)aiMode;
        if (resetPath) {
            a.pathDone = false;
        }
    }

    // Negative indices select player units (-1 is the first), others select scene actors.
    private static Creature getActor(int index) {
        boolean neg = index < 0;
        Creature actor = null;
        if (neg) {
            int playerIndex = Math.abs(index) - 1;
            if (playerIndex < 1) {
                actor = playerUnits[playerIndex];
            }
        } else if (index < actors.length) {
            actor = actors[index];
        }
        return actor;
    }

    private static int toActorIndex(int index) {
        return Math.abs(index) - 1;
    }

    private static void updateAllActors() {
        for (int i = 0; i < actors.length; ++i) {
            actors[i].update();
        }
        for (int i = 0; i < playerUnits.length; ++i) {
            if (null == playerUnits[i]) continue;
            playerUnits[i].update();
        }
        if (null != controlActor) {
            if (moveTargetX >= 0 || moveTargetY >= 0) {
                GameCanvas.moveTowardTarget(controlActor);
                return;
            }
            controlActor.handleInput();
        }
    }

    private static void moveTowardTarget(Creature cActor) {
        if (cActor.posX == moveTargetX && cActor.posY == moveTargetY) {
            boolean blocked = false;
            for (int i = 0; i < actors.length; ++i) {
                Creature a;
                if ((a = actors[i]).attrs[0] == 4 || a.attrs[1] != 1 || !rectsOverlap(a.posX + a.collisionBox[0], a.posY + a.collisionBox[1], a.collisionBox[2], a.collisionBox[3], cActor.posX + cActor.collisionBox[0], cActor.posY + cActor.collisionBox[1], cActor.collisionBox[2], cActor.collisionBox[3])) continue;
                blocked = true;
            }
            if (!blocked) {
                GameCanvas.stopActor(cActor);
            } else {
                moveTargetX = -1;
                moveTargetY = -1;
            }
            return;
        }
        if (cActor.posX > moveTargetX) {
            cActor.posX = (short) (cActor.posX - Math.min(4, cActor.posX - moveTargetX));
        } else if (cActor.posX < moveTargetX) {
            cActor.posX = (short) (cActor.posX + Math.min(4, moveTargetX - cActor.posX));
        }
        if (cActor.posY > moveTargetY) {
            cActor.posY = (short) (cActor.posY - Math.min(4, cActor.posY - moveTargetY));
        } else if (cActor.posY < moveTargetY) {
            cActor.posY = (short) (cActor.posY + Math.min(4, moveTargetY - cActor.posY));
        }
    }

    private static void stopActor(Creature cActor) {
        cActor.attrs[5] = 0;
        cActor.state -= 8;
        moveTargetX = -1;
        moveTargetY = -1;
    }

    static int measureActorGap(int x, int y, int w, int h, int dir, int stepLength) {
        int ret = -1;
        int gap = -1;
        int dx = x;
        int dy = y;
        int dw = w;
        int dh = h;
        switch (dir) {
            case 0: {
                dy -= stepLength;
                dh += stepLength;
                break;
            }
            case 1: {
                dw += stepLength;
                break;
            }
            case 2: {
                dh += stepLength;
                break;
            }
            case 3: {
                dx -= stepLength;
                dw += stepLength;
                break;
            }
        }
        for (int i = 0; i < actors.length; ++i) {
            Creature a;
            if ((a = actors[i]).attrs[1] != 1 || !GameCanvas.rectsOverlap(dx, dy, dw, dh, a.posX + a.collisionBox[0], a.posY + a.collisionBox[1], a.collisionBox[2], a.collisionBox[3])) continue;
            switch (dir) {
                case 0: {
                    gap = Math.max(gap, y - (a.posY + a.collisionBox[1] + a.collisionBox[3]));
                    break;
                }
                case 1: {
                    gap = Math.max(gap, a.posX + a.collisionBox[0] - (x + w));
                    break;
                }
                case 2: {
                    gap = Math.max(gap, a.posY + a.collisionBox[1] - (y + h));
                    break;
                }
                case 3: {
                    gap = Math.max(gap, x - (a.posX + a.collisionBox[0] + a.collisionBox[2]));
                    break;
                }
            }
            ret = gap;
        }
        return ret;
    }

    private static void setActorAttribute(int index, int type, int param) {
        Creature a = playerUnits[index];
        switch (type) {
            case 0: {
                a.playerStats[1] = param;
                break;
            }
            case 1: {
                a.playerStats[3] = Math.min(param, a.playerStats[4]);
                break;
            }
            case 2: {
                a.playerStats[4] = param;
                break;
            }
            case 3: {
                a.playerStats[5] = Math.min(param, a.playerStats[6]);
                break;
            }
            case 4: {
                a.playerStats[6] = param;
                break;
            }
            case 5: {
                a.playerStats[7] = param;
                break;
            }
            case 6: {
                a.playerStats[8] = param;
                break;
            }
            case 7: {
                a.playerStats[9] = param;
                break;
            }
            case 8: {
                a.playerStats[10] = param;
                break;
            }
            case 9: {
                a.playerStats[11] = param;
                break;
            }
            case 10: {
                a.playerStats[12] = param;
                updateStats(index);
                a.playerStats[1] = a.playerStats[0];
                learnLevelSkills(index, false);
                break;
            }
            case 11: {
                a.playerStats[13] = param;
                break;
            }
        }
    }

    private static void drawPlayer(Graphics graphics) {
        for (int i = 0; i < 1; ++i) {
            if (playerUnits[i].attrs[1] != 1 || playerUnits[i].attrs[5] < 10 || !playerUnits[i].overlaps(camX, camY, viewWidth, viewHeight)) continue;
            playerUnits[i].paintSprite(graphics, camX, camY);
        }
    }

    private static void drawSortedUnits(Graphics graphics) {
        int i;
        unitCount = 0;
        graphics.setClip(0, 0, 128, 149);
        unitCount = 0;
        for (i = 0; i < actors.length; ++i) {
            if (actors[i].attrs[1] == 1 && actors[i].animIndex != 3 && actors[i].overlaps(camX, camY, viewWidth, viewHeight)) {
                addPendingUnit(actors[i]);
            }
        }
        for (i = 0; i < 1; ++i) {
            if (playerUnits[i].attrs[1] != 1 || !playerUnits[i].overlaps(camX, camY, viewWidth, viewHeight) || playerUnits[i].attrs[5] >= 10) continue;
            addPendingUnit(playerUnits[i]);
        }
        GameCanvas.quickSortUnits(0, unitCount - 1);
        for (i = 0; i < unitCount; ++i) {
            pendingUnits[i].paintSprite(graphics, camX, camY);
            pendingUnits[i].paintAttachment(graphics, camX, camY);
        }
        if (unitCount > 0 && pendingUnits[unitCount - 1].attrs[5] >= 100) {
            pageReady = false;
            return;
        }
        pageReady = true;
    }

    private static void setControlActor(int target) {
        choiceLast = target;
        if (target == -999) {
            if (controlActor != null) {
                controlActor.released = false;
            }
            controlActor = null;
            return;
        }
        Creature cActor = null;
        if (null == (cActor = GameCanvas.getActor(target))) {
            System.out.println("Err: ControlActor");
            return;
        }
        if (controlActor != null) {
            controlActor.released = false;
        }
        controlActor = cActor;
        cActor.released = true;
    }

    private static void advanceActor(int index, int exp) {
        Creature member = playerUnits[index];
        int levelUp = 0;
        member.playerStats[1] = member.playerStats[1] + exp;
        while (member.playerStats[1] >= member.playerStats[2] && member.playerStats[12] < 45) {
            ++member.playerStats[12];
            GameCanvas.updateStats(index);
            levelUp = 1;
        }
        if (levelUp != 0) {
            member.playerStats[3] = member.playerStats[4];
            member.playerStats[5] = member.playerStats[6];
            queueEvent(2, index, member.playerStats[12], 0);
            GameCanvas.learnLevelSkills(index, true);
        }
    }

    private static int findActor(int start, int nth, int field, int value) {
        int remaining = nth;
        for (int i = start; i < 1; ++i) {
            if (playerUnits[i].attrs[field] != value) continue;
            if (remaining == 0) {
                return i;
            }
            --remaining;
        }
        return -1;
    }

    private static void setMemberJoined(int index, int joined) {
        playerUnits[index].attrs[12] = (short)joined;
    }

    private static void setMemberActive(int index, int active) {
        playerUnits[index].attrs[13] = (short)active;
    }

    private static void restoreLivingMembers() {
        for (int i = 0; i < 1; ++i) {
            if (playerUnits[i].playerStats[3] <= 0) continue;
            playerUnits[i].playerStats[3] = playerUnits[i].playerStats[4];
            playerUnits[i].playerStats[5] = playerUnits[i].playerStats[6];
        }
    }

    private static int resolveMode() {
        int mode = battleUnitCount;
        if (activeUnitCount > 1) {
            if (battleUnitCount == 0) {
                return 1;
            }
            if (battleUnitCount == 1) {
                return 0;
            }
        }
        return mode;
    }

    private static void drawMenuPage(int page) {
        switch (page) {
            case 0: {
                GameCanvas.drawDialogBox(screenGraphics);
                return;
            }
            case 1: {
                messageBoxWidth = messageTextWidth + 30;
                messageBoxHeight = 30;
                messageBoxX = 64 - (messageBoxWidth >> 1);
                messageBoxY = (74 - messageBoxHeight) >> 1;
                messageTextX = 64 - (messageTextWidth >> 1);
                messageTextY = (74 - Constants.FONT_HEIGHT) >> 1;
                drawBorderBox(screenGraphics, 2401697, messageBoxX, messageBoxY, messageBoxWidth, messageBoxHeight, -1, -1);
                drawText(screenGraphics, messageTextX, messageTextY);
                return;
            }
            case 2: {
                GameCanvas.drawChoiceBox(screenGraphics);
                return;
            }
        }
    }

    private static void drawDialogBox(Graphics graphics) {
        graphics.setClip(0, 0, 128, 149);
        int y = 0;
        switch (callKind) {
            case 3: {
                int top;
                if (scrollOffset == -1) {
                    top = 0;
                } else {
                    top = 91;
                }
                y = top;
                break;
            }
            case 4: {
                int lift;
                if (scrollOffset == -1) {
                    lift = 0;
                } else {
                    lift = 45;
                }
                y = 39 - lift;
                break;
            }
            case 5: {
                y = 79;
            }
        }
        drawBorderBox(screenGraphics, 359339, 0, y, 128, 70, -1, -1);
        GameCanvas.drawText(graphics, 5, y + (23 - Constants.FONT_HEIGHT));
    }

    private static void drawChoiceBox(Graphics graphics) {
        int lines = choicePrompt;
        int chars = GameCanvas.textLength(lines);
        lines = chars / 10 + 1;
        int len = lines;
        int height = Constants.FONT_HEIGHT * (choiceOptionCount + lines);
        int y = 74 - (height >> 1);
        drawBorderBox(screenGraphics, 2401697, 0, y - 5, 128, height + 10, -1, -1);
        drawWrappedText(screenGraphics, choicePrompt, 64, y, 17, -16777216, 10, 0);
        y += Constants.LINE_HEIGHT * len;
        int blink = (int)(frameTime % 6L);
        for (int i = 0; i < choiceOptionCount; ++i) {
            if (menuState[14] == i) {
                GameCanvas.drawStaticText(screenGraphics, choiceTextIds[i], 64, y + Constants.FONT_HEIGHT * i, 17, -65536);
                // Blinking frame around the selected option.
                int c = -22064;
                if (blink >= 3) {
                    c = -7249971;
                }
                graphics.setColor(c);
                graphics.drawRect(15, y + Constants.FONT_HEIGHT * i, 98, Constants.FONT_HEIGHT);
                continue;
            }
            GameCanvas.drawStaticText(screenGraphics, choiceTextIds[i], 64, y + Constants.FONT_HEIGHT * i, 17, -1);
        }
    }

    private static void handleMenu(int action) {
        boolean keyA = GameCanvas.isKeyJustPressed(2080);
        switch (action) {
            case 0: {
                switch (menuAction) {
                    case 0: {
                        if (GameCanvas.isKeyJustPressed(64)) {
                            menuPageDone = 1;
                            menuAction = -1;
                        }
                        return;
                    }
                }
                int state = GameCanvas.advanceText(keyA);
                if (keyA) {
                    if (state == 0) {
                        menuPageDone = 1;
                    } else {
                        menuPageDone = 0;
                    }
                    menuAction = -1;
                }
                return;
            }
            case 1: {
                int state = GameCanvas.advanceText(keyA);
                if (state == 0) {
                    --animFlag;
                }
                if ((!keyA || state != 0) && animFlag > 0) {
                    return;
                }
                menuPageDone = 1;
                return;
            }
            case 2: {
                if (keyA) {
                    flagTable[dialogId] = menuState[14];
                    menuPageDone = 1;
                    return;
                }
                GameCanvas.cycleSelection(14, choiceOptionCount, GameCanvas.isKeyJustPressed(16388), GameCanvas.isKeyJustPressed(258), GameCanvas.isKeyJustPressed(2080), true);
                return;
            }
        }
    }

    private static void setMenuPage(int mode) {
        menuPage = mode;
        menuPageDone = 0;
        menuState[14] = 0;
        switch (mode) {
            case 0: {
                GameCanvas.startText(callTarget, 118, 3);
                break;
            }
            case 1: {
                GameCanvas.startText(callTarget, 128, 1);
                break;
            }
        }
        exitState = 0;
    }

    private static void queueInput(int id, int param) {
        eventQueue2[eventWrite * 2] = id;
        eventQueue2[eventWrite * 2 + 1] = param;
        eventWrite++;
    }

    private static void dispatchEvent(SceneNode eng) {
        if (eventWrite > 0 && eventRead < eventWrite && null != eng) {
            SceneNode.inputLocked = true;
            SceneNode.pendingAction = eventQueue2[eventRead * 2];
            SceneNode.pendingValue = eventQueue2[eventRead * 2 + 1];
            eventRead++;
            eng.applyPendingAction();
        }
    }

    private static void startText(int label, int width, int lines) {
        GameCanvas.loadText(label);
        textChars = currentText.toCharArray();
        textLength = textChars.length;
        lineWidth = width;
        textPageLines = lines;
        textIndex = 0;
        lineStart = 0;
        lineEnd = 0;
        menuWaiting = 2;
        menuEnabled = false;
        messageTextWidth = GameCanvas.measureText(label);
    }

    // Draws the revealed part of the current text; "/b" and "/r" switch the colour.
    private static void drawText(Graphics graphics, int posX, int posY) {
        if (textChars == null) {
            return;
        }
        graphics.setColor(-1);
        int x = posX;
        int y = posY;
        int len = 0;
        int line = 0;
        textIndex = lineStart;
        while (true) {
            if (textIndex < lineEnd) {
                if (textChars[textIndex] == '/') {
                    ++textIndex;
                    switch (textChars[textIndex]) {
                        case 'b': {
                            graphics.setColor(-1);
                            break;
                        }
                        case 'r': {
                            graphics.setColor(-65536);
                        }
                    }
                    ++textIndex;
                    continue;
                }
                graphics.drawChar(textChars[textIndex], x, y, 0);
                len = Constants.FONT.charWidth(textChars[textIndex]);
                x += len;
                ++textIndex;
                if (textIndex < textLength) {
                    len = Constants.FONT.charWidth(textChars[textIndex]);
                    if (x + len < lineWidth + posX) continue;
                    x = posX;
                    y += Constants.FONT_HEIGHT;
                    ++line;
                    if (line != textPageLines) continue;
                    menuWaiting = 1;
                } else {
                    menuWaiting = 0;
                    textIndex = textLength;
                }
            }
            if (menuWaiting != 2) break;
            ++lineEnd;
            if (!menuEnabled) break;
        }
        if (menuEnabled) {
            menuEnabled = false;
        }
    }

    private static int advanceText(boolean confirm) {
        if (confirm) {
            if (menuWaiting == 2) {
                menuEnabled = true;
            } else if (menuWaiting == 1) {
                menuWaiting = 2;
                lineStart = lineEnd;
            } else if (menuWaiting == 0) {
                textChars = null;
                textLength = 0;
                lineWidth = 128;
                textPageLines = 3;
                textIndex = 0;
                lineStart = 0;
                lineEnd = 0;
                menuWaiting = 2;
                menuEnabled = false;
                return 0;
            }
        }
        return menuWaiting;
    }

    private static int measureText(int label) {
        GameCanvas.loadText(label);
        char[] chars = currentText.toCharArray();
        int len = 0;
        int i = 0;
        while (i < chars.length) {
            if (chars[i] == '/') {
                ++i;
            } else {
                len += Constants.FONT.charWidth(chars[i]);
            }
            ++i;
        }
        return len;
    }

    static int ceilDiv(int a, int b) {
        return a / b + (a%b == 0 ? 0 : 1);
    }

    // Comparisons yield 1 or 0; the other operations yield the arithmetic result.
    static int compareOp(int a, int type, int b) {
        int ret = a;
        switch (type) {
            case 0: {
                ret = a == b ? 1 : 0;
                break;
            }
            case 1: {
                ret = a != b ? 1 : 0;
                break;
            }
            case 2: {
                ret = a < b ? 1 : 0;
                break;
            }
            case 3: {
                ret = a > b ? 1 : 0;
                break;
            }
            case 4: {
                ret = a <= b ? 1 : 0;
                break;
            }
            case 5: {
                ret = a >= b ? 1 : 0;
                break;
            }
            case 6: {
                ret = b;
                break;
            }
            case 7: {
                ret = a + b;
                break;
            }
            case 8: {
                ret = a - b;
                break;
            }
            case 9: {
                ret = a * b;
                break;
            }
            case 10: {
                ret = a / b;
                break;
            }
            case 11: {
                ret = a % b;
                break;
            }
        }
        return ret;
    }

    private static void writeInt(byte[] buffer, int addr, int number) {
        int value = number;
        for (int j = 0; j < 4; ++j) {
            buffer[addr + 3 - j] = (byte)(value & 255);
            value >>>= 8;
        }
    }

    private static void writeShort(byte[] buffer, int addr, short number) {
        int value = number;
        for (int j = 0; j < 2; ++j) {
            buffer[addr + 1 - j] = (byte)(value & 255);
            value >>>= 8;
        }
    }

    static int computeTileStep(int ox, int oy, int dir, int stepLength) {
        int ret = -1;
        int nx = 0;
        int ny = 0;
        int sx = ox / 16;
        int sy = oy / 16;
        switch (dir) {
            case 0: {
                ret = oy;
                nx = ox;
                ny = oy - stepLength;
                break;
            }
            case 1: {
                ret = ox;
                nx = ox + stepLength;
                ny = oy;
                break;
            }
            case 2: {
                ret = oy;
                nx = ox;
                ny = oy + stepLength;
                break;
            }
            case 3: {
                ret = ox;
                nx = ox - stepLength;
                ny = oy;
            }
        }
        int tx = nx / 16;
        int ty = ny / 16;
        int step = ret;
        if (sx == tx && sy == ty) {
            step = stepLength;
        } else {
            int tile = tileAt(nx, ny);
            if (tile < 0) {
                step = stepLength;
            } else {
                switch (dir) {
                    case 0: {
                        step = oy - (ty + 1) * 16;
                        break;
                    }
                    case 1: {
                        step = tx * 16 - 1 - ox;
                        break;
                    }
                    case 2: {
                        step = ty * 16 - 1 - oy;
                        break;
                    }
                    case 3: {
                        step = ox - (tx + 1) * 16;
                    }
                }
            }
        }
        return step;
    }

    private static int readInt(byte[] buffer, int addr) {
        int ret = 0;
        for (int i = 0; i < 4; ++i) {
            ret <<= 8;
            ret |= 255 & buffer[addr + i];
        }
        return ret;
    }

    private static short readShort(byte[] buffer, int addr) {
        short ret = 0;
        for (int i = 0; i < 2; ++i) {
            ret = (short)(ret << 8);
            ret = (short)(ret | (255 & buffer[addr + i]));
        }
        return ret;
    }
    static Layer battleLayer;
    static SceneNode commandMenu = null;
    static short sceneId;
    static Cell primaryNodes = null;
    static Cell secondaryNodes = null;
    static short[] savedValues = new short[16];
    static int fixedDamage = -1;
    static boolean fieldVisible = true;
    static boolean endPending = false;

    private static void finishBattle() {
        switch (battleMode) {
            case 0:
                cleanupBattle();
                setPendingState((byte) 0);
                break;
            case 1:
                cleanupBattle();
                if (cursorData[1] == 1) {
                    flagTable[183] = 1;
                    for (int i = 0; i < 1; i++) {
                        Creature member;
                        if ((member = playerUnits[0]).attrs[13] == 1) {
                            member.playerStats[3] = Math.max(member.playerStats[3], 1);
                            member.playerStats[21] = 0;
                        }
                    }
                    setPendingState((byte) 0);
                    break;
                }
                setState((byte) 16);
                break;
            case 2:
                cleanupBattle();
                setPendingState((byte) 0);
                break;
            default:
                break;
        }
        endPending = false;
    }

    private static void showNextMessage() {
        if (messageIndex >= eventCount) {
            setScreenState(5);
            return;
        }
        // each queued message takes four ints: type followed by its arguments
        int base = messageIndex << 2;
        switch (messageQueue[base]) {
            case 0:
                messageArgs[2] = messageQueue[base + 1];
                messageArgs[1] = messageQueue[base + 2];
                activeMenu = SceneNode.obtain();
                activeMenu.init(14);
                setPendingState((byte) 5);
                break;
            case 2:
                messageArgs[2] = messageQueue[base + 1];
                messageArgs[1] = messageQueue[base + 2];
                activeMenu = SceneNode.obtain();
                activeMenu.init(15);
                setPendingState((byte) 5);
                break;
            case 3:
                messageArgs[2] = messageQueue[base + 1];
                messageArgs[3] = messageQueue[base + 2];
                activeMenu = SceneNode.obtain();
                activeMenu.init(18);
                setPendingState((byte) 5);
                break;
            case 4:
                {
                    int category = getIndexType(messageQueue[base + 2] & 0xffff);
                    int index = getLocalIndex(messageQueue[base + 2]);
                    messageArgs[0] = category;
                    messageArgs[2] = index;
                    messageArgs[1] = messageQueue[base + 1];
                    setPendingState((byte) 5);
                    activeMenu = SceneNode.obtain();
                    activeMenu.init(13);
                    break;
                }
            case 5:
                messageArgs[0] = 3;
                messageArgs[1] = messageQueue[base + 1];
                setPendingState((byte) 5);
                activeMenu = SceneNode.obtain();
                activeMenu.init(13);
                break;
            case 7:
                messageArgs[0] = 184;
                activeMenu = SceneNode.obtain();
                activeMenu.init(16);
                setPendingState((byte) 5);
                break;
            default:
                break;
        }
        if (activeMenu != null) {
            activeMenu.active = true;
            activeMenu.wrap = true;
            activeMenu.visible = true;
            activeMenu.hasAction = true;
        }
        messageIndex++;
    }

    private static void updateResultScreen() {
        if (isKeyJustPressed(2080)) {
            switch (actionKind) {
                case 3:
                    battleMode = 2;
                    queueBattleResult();
                    setScreenState(4);
                    return;
                case 4:
                    setScreenState(12);
                    return;
                case 5:
                    setScreenState(2);
                    break;
                default:
                    break;
            }
        }
    }

    private static void cleanupBattle() {
        if (soundOn) {
            stopMusic();
        }
        for (int i = 0; i < 4; i++) {
            Creature unit = units[i];
            for (int j = 0; j < 42; j++) {
                unit.effectMods[j] = 0;
            }
            if (unit.playerStats[20] == 0) {
                unit.learnedSkills.next = null;
            } else {
                Cell next;
                for (Cell node = unit.learnedSkills.next; null != node; node = next) {
                    next = node.next;
                    node.unlink();
                    node.release();
                }
            }
        }
        Cell node = effectList.next;
        while (null != node) {
            addItemCount(node.id, 1, node.amount);
            Cell current = node;
            node = node.next;
            current.unlink();
            current.reset();
            current.release();
        }
        effectList.next = null;
        commandMenu.release();
        commandMenu = null;
        dialogMenu = null;
        itemMenu.release();
        itemMenu = null;
        activeUnit = null;
        if (soundOn) {
            playTrack(musicTracks[0]);
        } else {
            stopMusic();
        }
        backBuffer = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = backBuffer.getGraphics();
        needsRedraw = true;
    }

    private static void drawTerrain(Graphics graphics) {
        for (byte i = 0; i < 6; i++)
            graphics.drawRegion(backdropImage, 0, 0, backdropImage.getWidth(), 84, 0, i * 22, 0, 20);
        quickSortUnits(0, unitCount - 1);
        for (int i = 0; i < unitCount; i++) {
            Creature creature;
            if ((creature = pendingUnits[i]).attrs[1] == 1) {
                creature.paintSprite(graphics, 0, 0);
                for (byte j = 0; j < 3; j++) {
                    if (creature.effectMods[22 + j] > 0)
                        iconSheet.paintCell(graphics, 0 + j, j * 11 + creature.posX - 11, creature.posY - 40, 0);
                }
            }
        }
    }

    private static void drawEffects(Graphics graphics) {
        for (byte i = 0; i < effectCount; i++) {
            switch (effectData2[i * 5 + 4]) {
                case 0:
                case 1:
                case 2:
                    drawNumberWithSign(graphics, effectData2[i * 5 + 3], true, effectData2[i * 5 + 2], effectData2[i * 5 + 0], effectData2[i * 5 + 1], 20);
                    break;
                case 3:
                    drawEffectIcon(graphics, effectData2[i * 5 + 3], effectData2[i * 5 + 0], effectData2[i * 5 + 1], 0);
                    break;
            }
        }
    }

    private static void drawObjects(Graphics graphics) {
        for (int i = 0; i < buildings.length; i++) {
            if (!buildings[i].animFinished)
                buildings[i].paintSprite(graphics, 0, 0);
        }
    }

    private static void drawActiveObject(Graphics graphics) {
        if (!buildings[activeUnitId].animFinished)
            buildings[activeUnitId].paintSprite(graphics, 0, 0);
    }

    private static void paintScreen(Graphics graphics) {
        if (fieldVisible) {
            drawTerrain(graphics);
            drawUnits(graphics);
        }
        if (exitRequested)
            exitRequested = false;
        if (activeMenu != null)
            activeMenu.paint(graphics);
        switch (screenState) {
            case 1:
                drawEffects(graphics);
                return;
            case 13:
                if (activeMenu != null)
                    activeMenu.paint(graphics);
                break;
            case 4:
                return;
            case 10:
                drawActiveObject(graphics);
                return;
            case 8:
                drawEffects(graphics);
                if (redrawUnderMenu) {
                    drawHud(graphics);
                    redrawUnderMenu = false;
                    return;
                }
                break;
            case 2:
                if (redrawUnderMenu) {
                    drawHud(graphics);
                    redrawUnderMenu = false;
                }
                return;
            case 6:
                drawMessagePage();
                return;
            case 7:
                drawObjects(graphics);
                return;
            case 11:
                return;
            case 0:
                drawHud(graphics);
                return;
            case 3:
                int index = activeIndex;
                int count = (actionCost > 0) ? actionCost : countUnitsWithStatus(units[index].playerStats[20]);
                int drawn = 0;
                for (; drawn < count && index >= 0; index = findNextUnit(index, 1, true), drawn++) {
                    if (index >= 0 && (callTarget & 1 << index) != 0 && activeUnit.playerStats[20] == 0) {
                        Creature creature;
                        if ((creature = units[index]).playerStats[20] == 0) {
                            iconSheet.paintCell(graphics, 3, creature.homeX, creature.homeY - 45, 3);
                        } else {
                            iconSheet.paintCell(graphics, 3, creature.homeX - 5, creature.homeY - 40, 3);
                        }
                    }
                }
                if (redrawUnderMenu) {
                    drawHud(graphics);
                    redrawUnderMenu = false;
                }
                return;
        }
    }

    private static void drawMessagePage() {
        drawMenuPage(1);
    }

    private static void drawHud(Graphics graphics) {
        if ((hudFlags & 0x1) != 0)
            drawBorderBox(graphics, -13520426, 0, 84, 128, 65, -1, -1);
        if ((hudFlags & 0x80) != 0) {
            for (int i = battleUnitCount - 1; i >= 0; i--) {
                int slot = (eventStep + i + 1) % battleUnitCount;
                int unitIndex = partyOrder[slot];
                Creature creature;
                if (((creature = units[unitIndex]).playerStats[21] & 0x1) == 0 && (creature.playerStats[27] & 0x1) != 0) {
                    drawTextAt(graphics, "HP", 32 - (Constants.LABEL_WIDTH >> 1), 114, 20, -16777216);
                    iconSheet.paintCell(graphics, 16, 32, 114 + Constants.LINE_HEIGHT, 0);
                    drawNumberWithSign(graphics, 6, false, creature.playerStats[3], 32, 114 + Constants.LINE_HEIGHT, 24);
                    drawNumberWithSign(graphics, 6, false, creature.playerStats[4], 37, 114 + Constants.LINE_HEIGHT, 20);
                    drawTextAt(graphics, "MP", 88 - (Constants.LABEL_WIDTH >> 1), 114, 20, -16777216);
                    iconSheet.paintCell(graphics, 16, 88, 114 + Constants.LINE_HEIGHT, 0);
                    drawNumberWithSign(graphics, 6, false, creature.playerStats[5], 88, 114 + Constants.LINE_HEIGHT, 24);
                    drawNumberWithSign(graphics, 6, false, creature.playerStats[6], 93, 114 + Constants.LINE_HEIGHT, 20);
                }
            }
        }
        if ((hudFlags & 0x2) != 0)
            commandMenu.paint(graphics);
        if ((hudFlags & 0x4) != 0 && commandMenu.active) {
            int cursorX = 8 + menuState[15] % 6 * 20;
            iconSheet.paintCell(graphics, 3, cursorX, 106, 0);
        }
    }

    static void drawCommandIcons(Graphics graphics, SceneNode menu) {
        if ((hudFlags & 0x2) != 0) {
            for (byte i = 0; i < 5; i++) {
                drawBorderBox(graphics, 0, 4 + i * 20, 84, 20, 22, -1, -1);
                drawStaticText(graphics, 327 + i, 14 + i * 20, Constants.COMMAND_TEXT_Y, 17, 10169116);
            }
            if (menu.width == 6) {
                drawBorderBox(graphics, 0, 104, 84, 20, 22, -1, -1);
                drawStaticText(graphics, 332, 114, Constants.COMMAND_TEXT_Y, 17, 10169116);
            }
        }
    }

    private static int getActionFlags(int type, int index) {
        byte flags = 0;
        switch (type) {
            case 0:
                flags = 34;
                return flags;
            case 1:
                switch (actionTable[index][0]) {
                    case 0:
                        flags = 33;
                        return flags;
                    case 1:
                        flags = 34;
                        return flags;
                    case 2:
                        flags = 36;
                        return flags;
                }
                return flags;
            case 2:
                actionFlags = 0;
                switch (itemTable[index][2]) {
                    case 0:
                        flags = 33;
                        break;
                    case 1:
                        flags = 34;
                        break;
                }
                byte slot = 5;
                while (slot <= 7) {
                    if (itemTable[index][slot] != 17) {
                        slot += 2;
                        continue;
                    }
                    flags |= 0x10;
                    flags &= 0xFFFFFFDF;
                    break;
                }
                break;
        }
        return flags;
    }

    private static int selectUnitsByFilter(int filter) {
        int mask = 0;
        int side = units[activeUnitId].playerStats[20];
        for (byte i = 0; i < battleUnitCount; i++) {
            Creature creature = units[i];
            mask |= 1 << i;
            if ((filter & 0x10) != 0 && (creature.playerStats[21] & 0x1) == 0) {
                mask &= (1 << i ^ 0xFFFFFFFF);
                continue;
            }
            if ((filter & 0x20) != 0 && (creature.playerStats[21] & 0x1) != 0) {
                mask &= (1 << i ^ 0xFFFFFFFF);
                continue;
            }
            if ((filter & 0x4) != 0 && i != activeUnitId) {
                mask &= (1 << i ^ 0xFFFFFFFF);
                continue;
            }
            if ((filter & 0x8) != 0 && i == activeUnitId) {
                mask &= (1 << i ^ 0xFFFFFFFF);
                continue;
            }
            if ((filter & 0x1) != 0 && creature.playerStats[20] != side) {
                mask &= (1 << i ^ 0xFFFFFFFF);
                continue;
            }
            if ((filter & 0x2) != 0 && creature.playerStats[20] == side)
                mask &= (1 << i ^ 0xFFFFFFFF);
        }
        return mask;
    }

    private static int countUnitsWithStatus(int side) {
        byte count = 0;
        for (byte i = 0; i < battleUnitCount; i++) {
            if ((units[i].playerStats[21] & 0x1) == 0 && units[i].playerStats[20] == side)
                count++;
        }
        return count;
    }

    private static boolean allUnitsIdle() {
        boolean idle = true;
        for (byte i = 0; i < battleUnitCount; i++) {
            if (!buildings[i].animFinished) {
                buildings[i].advanceFrame();
                idle = false;
            }
        }
        if (!cacheSprite.animFinished) {
            cacheSprite.advanceFrame();
            idle = false;
        }
        return idle;
    }

    private static void drawUnits(Graphics graphics) {
        byte i;
        for (i = 0; i < battleUnitCount; i++) {
            if (!buildings[i].animFinished && buildings[i].attrs[1] == 1)
                buildings[i].paintSprite(graphics, 0, 0);
        }
        if (!cacheSprite.animFinished && cacheSprite.attrs[1] == 1)
            cacheSprite.paintSprite(graphics, 0, 0);
    }

    private static void clearStatModifiers() {
        for (byte i = 0; i < 42; i++)
            modifierValues[i] = 0;
    }

    private static void applySkillEffects(int skillId, Creature target) {
        clearStatModifiers();
        byte slot;
        for (slot = 3; slot <= 6; slot += 3) {
            int effectId = actionTable[skillId][slot];
            int amount = actionTable[skillId][slot + 1];
            int chance = actionTable[skillId][slot + 2];
            int roll = randomRange(0, 100);
            if (effectId != 0 && roll < chance)
                modifierValues[effectId] = amount;
        }
        if (modifierValues[17] > 0 && (target.playerStats[21] & 0x1) == 0)
            modifierValues[17] = 0;
        if ((modifierValues[2] > 0 || modifierValues[10] > 0) && target.playerStats[3] == target.playerStats[4]) {
            modifierValues[2] = 0;
            modifierValues[10] = 0;
        }
        if ((modifierValues[3] > 0 || modifierValues[11] > 0) && target.playerStats[5] == target.playerStats[6]) {
            modifierValues[3] = 0;
            modifierValues[11] = 0;
        }
    }

    private static void resolveAttack(int attackerId, int defenderId, int actionType, int itemId) {
        int damage = 0;
        boolean hit = true;
        boolean critical = false;
        Creature attacker = units[attackerId];
        Creature defender = units[defenderId];
        byte evadeRoll = (byte)randomRange(0, 100);
        byte critRoll = (byte)randomRange(0, 100);
        if (fixedDamage >= 0) {
            evadeRoll = 100;
            critRoll = 0;
        }
        if (evadeRoll < Math.min(99, (activeUnit.effectMods[19] > 0) ? 0 : (defender.playerStats[11] + defender.effectMods[15]))) {
            modifierValues[1] = 0;
            hit = false;
        }
        int multiplier;
        if (critRoll < Math.min(99, attacker.playerStats[10] + attacker.effectMods[13])) {
            critical = true;
            if (defender.playerStats[20] == 1) {
                multiplier = 4;
            } else {
                multiplier = 3;
            }
        } else {
            hitResult = 0;
            multiplier = 2;
        }
        multiplier *= randomRange(80, 120);
        switch (actionType) {
            case 0:
                if (hit) {
                    if (critical)
                        hitResult = 2;
                    damage = ((attacker.playerStats[7] + attacker.effectMods[14]) << 1) * multiplier / (200 + defender.playerStats[9] + defender.effectMods[12]) >> 1;
                    modifierValues[1] = damage;
                    break;
                }
                hitResult = 1;
                break;
            case 1:
                applySkillEffects(actionTarget, defender);
                int skillPower = modifierValues[1];
                if (actionTable[actionTarget][2] < 0) {
                    damage = skillPower;
                    modifierValues[1] = damage;
                    hitResult = 4;
                    break;
                }
                if (skillPower > 0) {
                    damage = ((attacker.playerStats[8] + skillPower + attacker.effectMods[16]) << 1) * multiplier / (200 + defender.playerStats[9] + defender.effectMods[12]) >> 1;
                    modifierValues[1] = damage;
                }
                if (critical && modifierValues[1] > 0) {
                    hitResult = 2;
                    break;
                }
                hitResult = 4;
                break;
            case 2:
                loadItemEffects(itemId, defender);
                hitResult = 3;
                break;
            case 6:
                hitResult = 0;
                clearStatModifiers();
                modifierValues[1] = (attacker.playerStats[22] * attacker.effectMods[21] / 100);
                break;
        }
        if (fixedDamage >= 0)
            modifierValues[1] = fixedDamage;
    }

    static void finishUnitAction(Layer action) {
        int unitIndex = action.targetId;
        Creature creature;
        (creature = units[unitIndex]).looping = false;
        switch (creature.playerStats[23]) {
            case 0:
            case 2:
            case 4:
                if (creature.playerStats[22] > 0) {
                    creature.setPose(2);
                } else {
                    creature.setPose(0);
                }
                creature.looping = false;
                creature.animFinished = false;
                break;
            case 1:
                creature.setPose(0);
                creature.looping = false;
                creature.animFinished = false;
                break;
            case 5:
                creature.setPose(2);
                creature.looping = false;
                break;
            case 3:
                creature.setPose(0);
                creature.looping = false;
                creature.animFinished = false;
                break;
        }
        action.addTarget(creature);
    }

    static void queueFollowUp(Layer source) {
        Layer layer = Layer.obtain();
        layer.setParams(source.actorId, source.commandKind, source.actionId, source.targetId, source.extra);
        layer.state = 2;
        layer.kind = 0;
        source.addChild(layer);
    }

    static void queueMultiHit(Layer source) {
        Layer layer = Layer.obtain();
        layer.setParams(source.actorId, source.commandKind, source.actionId, source.targetId, source.extra);
        layer.state = 3;
        layer.kind = 0;
        layer.substate = 0;
        source.substate = 0;
        source.addChild(layer);
        byte i;
        for (i = 0; i < 3; i++) {
            layer = Layer.obtain();
            layer.setParams(source.actorId, source.commandKind, source.actionId, source.targetId, source.extra);
            layer.state = 8;
            layer.kind = 1;
            layer.phase = 3;
            source.addChild(layer);
        }
        for (i = 0; i < 3; i++) {
            layer = Layer.obtain();
            layer.setParams(source.actorId, source.commandKind, source.actionId, 1, source.extra);
            layer.state = 5;
            layer.kind = 1;
            layer.phase = 3;
            source.addChild(layer);
        }
    }
	static SceneNode mainMenu = null;
	static Cell skillList = null;
	static Cell statusList = null;
	static int[] tempValues = new int[4];
	static int scriptCount = 0;
	static byte[] scriptRepeat = null;
	static int[] triggerType = null;
	static short[] triggerActor = null;
	static DataInputStream scriptStream;
	static byte[] saveBuffer = new byte[8192];

	private static void endTrigger(int index) {
		if (triggerType[index] == 2) {
			cmdState[index] = 9;
			return;
		}
		cmdState[index] = 8;
		if (null != controlActor && null != controlActor.partner) {
			if (controlActor.partner.actorType != 10) {
				controlActor.partner.setPose(controlActor.partner.lastPose);
			}
			controlActor.partner = null;
		}
	}

	// 触发条件检查
	private static boolean isTriggered(int index) {
		boolean triggered = false;
		switch (triggerType[index]) {
		case 0:
			triggered = true;
			break;
		case 1: {
			Creature actor;
			if (null != controlActor
					&& rectsOverlap((actor = getActor(triggerActor[index])).posX + actor.collisionBox[0] - 1 - 4,
							actor.posY + actor.collisionBox[1] - 1 - 4,
							actor.collisionBox[2] + 8 + 1, actor.collisionBox[3] + 8 + 1,
							controlActor.posX + controlActor.collisionBox[0], controlActor.posY + controlActor.collisionBox[1],
							controlActor.collisionBox[2], controlActor.collisionBox[3])
					&& isKeyJustPressed(2080) && controlActor.attrs[5] < 10) {
				controlActor.partner = actor;
				triggered = true;
			}
			break;
		}
		case 2: {
			Creature actor;
			if (null != controlActor
					&& rectsOverlap((actor = getActor(triggerActor[index])).posX + actor.collisionBox[0] - 4,
							actor.posY + actor.collisionBox[1] - 4, actor.collisionBox[2] + 8, actor.collisionBox[3] + 8,
							controlActor.posX + controlActor.collisionBox[0], controlActor.posY + controlActor.collisionBox[1],
							controlActor.collisionBox[2], controlActor.collisionBox[3])) {
				triggered = true;
			}
			break;
		}
		default:
			break;
		}
		return triggered;
	}

	private static void resetScript(int index) {
		scriptPos[index] = 0;
		cmdState[index] = -1;
	}

	private static void updateScripts() {
		if (lastTick <= 1L) {
			return;
		}
		for (int i = 0; i < scriptCount; i++) {
			if (cheatEnabled) {
				if ((cheatFlags & flagScriptPause) == 0) {
					if ((cheatFlags & flagScriptStep) != 0) {
						if (cheatValue == 1) {
							runScript(i);
							cheatValue = 0;
						}
					} else {
						runScript(i);
					}
				}
			} else {
				runScript(i);
			}
		}
	}

	private static int evalCondition(int leftType, int leftValue, int leftExtra, int op,
			int rightType, int rightValue, int rightExtra) {
		return compareOp(resolveOperand(leftType, leftValue, leftExtra), op,
				resolveOperand(rightType, rightValue, rightExtra));
	}

	// 0 常数, 1 变量, 2 计算值
	private static int resolveOperand(int type, int value, int extra) {
		int result = 0;
		switch (type) {
		case 0:
			result = value;
			break;
		case 1:
			result = flagTable[value];
			break;
		case 2:
			result = getItemCount(value, extra);
			break;
		default:
			break;
		}
		return result;
	}

	private static void runScript(int index) {
		boolean running = true;
		while (running) {
			switch (cmdState[index]) {
			case -1:
				if (isTriggered(index)) {
					cmdState[index] = 0;
					break;
				}
				running = false;
				break;
			case 0:
				running = runCommand(index);
				break;
			case 1: {
				int timer = waitTarget[index];
				if (channelValue[timer] <= 0) {
					cmdState[index] = 0;
					channelModes[timer] = 0;
					running = true;
					break;
				}
				running = false;
				break;
			}
			case 5: {
				if (getActor(waitTarget[index]).attrs[waitField[index]] == waitValue[index]) {
					cmdState[index] = 0;
					running = true;
					break;
				}
				running = false;
				break;
			}
			case 6:
				if (pendingState != 3) {
					cmdState[index] = 0;
					running = true;
					break;
				}
				running = false;
				break;
			case 7:
			case 8:
				if (scriptRepeat[index] == 1) {
					resetScript(index);
				}
				running = false;
				break;
			case 9:
				if (null != controlActor) {
					Creature actor = getActor(triggerActor[index]);
					if (!pointInRect(controlActor.posX, controlActor.posY, actor.posX + actor.collisionBox[0] - 1,
							actor.posY + actor.collisionBox[1] - 1, actor.collisionBox[2] + 2, actor.collisionBox[3] + 2)) {
						cmdState[index] = 8;
						if (null != controlActor && null != controlActor.partner) {
							controlActor.partner.setPose(controlActor.partner.lastPose);
							controlActor.partner = null;
						}
					}
				}
				running = false;
				break;
			default:
				break;
			}
			if (cheatEnabled && (cheatFlags & flagScriptStep) != 0) {
				running = false;
			}
		}
	}

	private static int commandCount(int index) {
		int count;
		if (index == scriptCount - 1) {
			count = cmdCodes.length - scriptStart[index];
		} else {
			count = scriptStart[index + 1] - scriptStart[index];
		}
		return count;
	}

	private static void loadScripts() {
		try {
			openArchive("/3.pak");
			seekEntry(stageIndex);
			scriptStream = dataStream;
			scriptCount = readSized(scriptStream, 1);
			scriptPos = new int[scriptCount];
			triggerType = new int[scriptCount];
			scriptRepeat = new byte[scriptCount];
			waitTarget = new int[scriptCount];
			waitField = new int[scriptCount];
			waitValue = new int[scriptCount];
			triggerActor = new short[scriptCount];
			scriptStart = new int[scriptCount + 1];
			cmdState = new int[scriptCount];
			autoScript = -1;
			for (int i = 0; i < scriptCount; i++) {
				triggerActor[i] = (short) readSized(scriptStream, 1);
			}
			for (int i = 0; i < scriptCount; i++) {
				triggerType[i] = readSized(scriptStream, 0);
				if (triggerType[i] == 4) {
					autoScript = i;
					cmdState[autoScript] = 0;
				}
			}
			for (int i = 0; i < scriptCount; i++) {
				scriptRepeat[i] = (byte) readSized(scriptStream, 0);
			}
			int total = 0;
			for (int i = 0; i < scriptCount; i++) {
				scriptStart[i] = total;
				total += readSized(scriptStream, 1);
			}
			scriptStart[scriptCount] = total;
			cmdCodes = new short[total];
			argOffset = new short[total];
			for (int i = 0; i < total; i++) {
				cmdCodes[i] = (short) readSized(scriptStream, 1);
			}
			short argTotal = 0;
			for (int i = 0; i < total; i++) {
				argOffset[i] = argTotal;
				argTotal += Constants.ARG_COUNTS[cmdCodes[i]];
			}
			argData = new short[argTotal];
			for (int i = 0; i < argData.length; i++) {
				argData[i] = (short) readSized(scriptStream, 1);
			}
			closeArchive();
			scriptStream = null;
			for (int i = 0; i < scriptCount; i++) {
				resetScript(i);
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	private static void releaseScripts() {
		scriptPos = null;
		triggerType = null;
		scriptRepeat = null;
		waitTarget = null;
		waitField = null;
		waitValue = null;
		triggerActor = null;
		scriptStart = null;
		cmdState = null;
	}

	private static void assignVar(int varIndex, int op, int srcType, int srcValue, int srcExtra) {
		short value = 0;
		switch (srcType) {
		case 0:
			value = (short) srcValue;
			break;
		case 1:
			value = (short) flagTable[srcValue];
			break;
		case 2:
			value = (short) getItemCount(srcValue, srcExtra);
			break;
		default:
			break;
		}
		switch (op) {
		case 6:
			flagTable[varIndex] = value;
			return;
		case 7:
			flagTable[varIndex] += value;
			return;
		case 8:
			flagTable[varIndex] -= value;
			return;
		case 9:
			flagTable[varIndex] *= value;
			return;
		case 10:
			flagTable[varIndex] /= value;
			return;
		case 11:
			flagTable[varIndex] %= value;
			break;
		default:
			break;
		}
	}

	// 存档读写：save 为 true 时保存，否则读取；记录 1 为存档头，slot + 2 为存档数据
	private static int accessSave(boolean save, int slot) {
		int result = 0;
		RecordStore store = null;
		RecordEnumeration enumeration = null;
		int recordId = slot + 2;
		byte[] header = GameCanvas.headerBuffer;
		byte[] data = GameCanvas.saveBuffer;
		for (int i = 0; i < header.length; i++) {
			header[i] = 0;
		}
		for (int i = 0; i < data.length; i++) {
			data[i] = 0;
		}
		try {
			enumeration = (store = RecordStore.openRecordStore("RPG3_MS", true)).enumerateRecords(null, null, false);
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage = new StringBuffer().append(errorMessage).append(e.getMessage()).toString();
		}
		try {
			if (!enumeration.hasNextElement()) {
				int pos = 108;
				for (int i = 0; i < 12; i++) {
					writeInt(header, pos, flagTable[0 + i]);
					pos += 4;
				}
				for (int i = 0; i < 5; i++) {
					writeShort(header, pos, (short) purchaseCounts[i]);
					pos += 2;
				}
				for (int i = 0; i < 5; i++) {
					writeInt(header, pos, smsInfo[i]);
					pos += 4;
				}
				store.addRecord(header, 0, 1024);
				for (int i = 1; i < 4; i++) {
					store.addRecord(data, 0, data.length);
				}
			} else {
				header = store.getRecord(1);
				if (slot < 3) {
					for (int s = 0; s < 3; s++) {
						int pos = s * 9 * 4;
						for (int j = 0; j < 9; j++) {
							slotInfo[s][j] = readInt(header, pos);
							pos += 4;
						}
					}
					int pos = 108;
					for (int i = 0; i < 12; i++) {
						if (!save) {
							flagTable[0 + i] = readInt(header, pos);
						}
						pos += 4;
					}
					for (int i = 0; i < 5; i++) {
						if (!save) {
							purchaseCounts[i] = (byte) readShort(header, pos);
						}
						pos += 2;
					}
					for (int i = 0; i < 5; i++) {
						smsInfo[i] = readInt(header, pos);
						pos += 4;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (slot >= 0) {
				if (save) {
					int pos = 0;
					data[0] = (byte) stageIndex;
					pos++;
					writeInt(data, 1, scriptCount);
					pos += 4;
					for (int i = 0; i < scriptCount; i++) {
						writeInt(data, pos, scriptPos[i]);
						pos += 4;
						writeInt(data, pos, cmdState[i]);
						pos += 4;
						writeInt(data, pos, waitTarget[i]);
						pos += 4;
						writeInt(data, pos, waitField[i]);
						pos += 4;
						writeInt(data, pos, waitValue[i]);
						pos += 4;
					}
					for (int i = 0; i < 16; i++) {
						writeInt(data, pos, channelModes[i]);
						pos += 4;
						writeInt(data, pos, channelValue[i]);
						pos += 4;
						writeShort(data, pos, channelVars[i]);
						pos += 2;
						writeInt(data, pos, channelStart[i]);
						pos += 4;
					}
					for (int i = 12; i < 188; i++) {
						writeInt(data, pos, flagTable[i]);
						pos += 4;
					}
					for (int i = 0; i < 1; i++) {
						writeShort(data, pos, playerUnits[i].state);
						pos += 2;
						writeShort(data, pos, playerUnits[i].posX);
						pos += 2;
						writeShort(data, pos, playerUnits[i].posY);
						pos += 2;
						for (int j = 0; j < playerUnits[i].playerStats.length; j++) {
							writeInt(data, pos, playerUnits[i].playerStats[j]);
							pos += 4;
						}
						if (null != playerUnits[i].learnedSkills.next) {
							writeInt(data, pos, playerUnits[i].learnedSkills.next.size());
							pos += 4;
							for (Cell node = playerUnits[i].learnedSkills.next; node != null; node = node.next) {
								writeInt(data, pos, node.id);
								pos += 4;
								writeInt(data, pos, node.amount);
								pos += 4;
							}
						} else {
							writeInt(data, pos, 0);
							pos += 4;
						}
						for (int j = 0; j < playerUnits[i].attrs.length; j++) {
							writeShort(data, pos, playerUnits[i].attrs[j]);
							pos += 2;
						}
					}
					writeInt(data, pos, actors.length);
					pos += 4;
					for (int i = 0; i < actors.length; i++) {
						writeShort(data, pos, actors[i].state);
						pos += 2;
						writeShort(data, pos, actors[i].posX);
						pos += 2;
						writeShort(data, pos, actors[i].posY);
						pos += 2;
						for (int j = 0; j < actors[i].attrs.length; j++) {
							writeShort(data, pos, actors[i].attrs[j]);
							pos += 2;
						}
						writeShort(data, pos, actors[i].waypointCount);
						pos += 2;
						for (int j = 0; j < actors[i].waypointCount; j++) {
							writeShort(data, pos, actors[i].waypoints[j * 2]);
							pos += 2;
							writeShort(data, pos, actors[i].waypoints[j * 2 + 1]);
							pos += 2;
						}
					}
					writeInt(data, pos, countItems(1));
					pos += 4;
					for (Cell node = GameCanvas.weaponList.next; null != node; node = node.next) {
						writeInt(data, pos, node.id);
						pos += 4;
						writeInt(data, pos, node.amount);
						pos += 4;
					}
					writeInt(data, pos, countItems(2));
					pos += 4;
					for (Cell node = GameCanvas.armorList.next; null != node; node = node.next) {
						writeInt(data, pos, node.id);
						pos += 4;
						writeInt(data, pos, node.amount);
						pos += 4;
					}
					writeInt(data, pos, GameCanvas.gold);
					pos += 4;
					writeInt(data, pos, choiceLast);
					pos += 4;
					writeInt(data, pos, showStageName ? 1 : 0);
					pos += 4;
					int taskCount = eventQueue.size() - 1;
					writeInt(data, pos, taskCount);
					pos += 4;
					Cell node = eventQueue.next;
					for (int i = 0; i < taskCount; i++) {
						writeInt(data, pos, node.id);
						pos += 4;
						writeInt(data, pos, 0);
						pos += 4;
						node = node.next;
					}
					if (pos >= 8192) {
						errorMessage = new StringBuffer().append("\u8fc7\u957f ").append(pos).toString();
					}
					store.setRecord(recordId, data, 0, data.length);
					if (slot < 3) {
						slotInfo[slot][0]++;
						slotInfo[slot][4] = stageIndex;
						for (int i = 0; i < 3; i++) {
							slotInfo[slot][1 + i] = findActor(0, i, 12, 1);
						}
						int infoPos = slot * 9 * 4;
						for (int i = 0; i < 9; i++) {
							writeInt(header, infoPos, slotInfo[slot][i]);
							infoPos += 4;
						}
						int headerPos = 108;
						for (int i = 0; i < 12; i++) {
							writeInt(header, headerPos, flagTable[0 + i]);
							headerPos += 4;
						}
						for (int i = 0; i < 5; i++) {
							writeShort(header, headerPos, (short) purchaseCounts[i]);
							headerPos += 2;
						}
						for (int i = 0; i < 5; i++) {
							writeInt(header, headerPos, smsInfo[i]);
							headerPos += 4;
						}
						store.setRecord(1, header, 0, headerPos);
					}
				} else {
					byte[] record = store.getRecord(recordId);
					int pos = 0;
					if (record[0] >= 0) {
						stageIndex = record[0];
						pos++;
						scriptCount = readInt(record, 1);
						pos += 4;
						for (int i = 0; i < scriptCount; i++) {
							scriptPos[i] = readInt(record, pos);
							pos += 4;
							cmdState[i] = readInt(record, pos);
							pos += 4;
							waitTarget[i] = readInt(record, pos);
							pos += 4;
							waitField[i] = readInt(record, pos);
							pos += 4;
							waitValue[i] = readInt(record, pos);
							pos += 4;
						}
						for (int i = 0; i < 16; i++) {
							channelModes[i] = (byte) readInt(record, pos);
							pos += 4;
							channelValue[i] = readInt(record, pos);
							pos += 4;
							channelVars[i] = readShort(record, pos);
							pos += 2;
							channelStart[i] = readInt(record, pos);
							pos += 4;
						}
						for (int i = 12; i < 188; i++) {
							flagTable[i] = readInt(record, pos);
							pos += 4;
						}
						for (int i = 0; i < 1; i++) {
							playerUnits[i].state = readShort(record, pos);
							pos += 2;
							playerUnits[i].posX = readShort(record, pos);
							pos += 2;
							playerUnits[i].posY = readShort(record, pos);
							pos += 2;
							for (int j = 0; j < playerUnits[i].playerStats.length; j++) {
								playerUnits[i].playerStats[j] = readInt(record, pos);
								pos += 4;
							}
							int count = readInt(record, pos);
							pos += 4;
							Cell tail = playerUnits[i].learnedSkills;
							for (int j = 0; j < count; j++) {
								Cell node;
								(node = Cell.acquire()).id = readInt(record, pos);
								pos += 4;
								node.amount = readInt(record, pos);
								pos += 4;
								tail.insertAfter(node);
								tail = tail.next;
							}
							for (int j = 0; j < playerUnits[i].attrs.length; j++) {
								playerUnits[i].attrs[j] = readShort(record, pos);
								pos += 2;
							}
						}
						pos += 4;
						for (int i = 0; i < actors.length; i++) {
							actors[i].state = readShort(record, pos);
							pos += 2;
							actors[i].posX = readShort(record, pos);
							actors[i].homeX = actors[i].posX;
							pos += 2;
							actors[i].posY = readShort(record, pos);
							actors[i].homeY = actors[i].posY;
							pos += 2;
							for (int j = 0; j < actors[i].attrs.length; j++) {
								actors[i].attrs[j] = readShort(record, pos);
								pos += 2;
							}
							short pointCount = readShort(record, pos);
							pos += 2;
							for (int j = 0; j < pointCount; j++) {
								short px = readShort(record, pos);
								pos += 2;
								short py = readShort(record, pos);
								pos += 2;
								actors[i].addWaypoint(px, py);
							}
						}
						int itemCount = readInt(record, pos);
						pos += 4;
						Cell itemTail = GameCanvas.weaponList;
						for (int i = 0; i < itemCount; i++) {
							Cell node;
							(node = Cell.acquire()).kind = 1;
							node.id = (short) readInt(record, pos);
							pos += 4;
							node.amount = (byte) readInt(record, pos);
							pos += 4;
							itemTail.insertAfter(node);
							itemTail = node;
						}
						int equipmentCount = readInt(record, pos);
						pos += 4;
						Cell equipmentTail = GameCanvas.armorList;
						for (int i = 0; i < equipmentCount; i++) {
							Cell node;
							(node = Cell.acquire()).kind = 2;
							node.id = (short) readInt(record, pos);
							pos += 4;
							node.amount = (byte) readInt(record, pos);
							pos += 4;
							equipmentTail.insertAfter(node);
							equipmentTail = node;
						}
						GameCanvas.gold = readInt(record, pos);
						pos += 4;
						choiceLast = readInt(record, pos);
						pos += 4;
						setControlActor(choiceLast);
						showStageName = readInt(record, pos) > 0;
						pos += 4;
						int taskCount = readInt(record, pos);
						pos += 4;
						for (int i = 0; i < taskCount; i++) {
							Cell node;
							(node = Cell.acquire()).id = readInt(record, pos);
							pos += 4;
							eventQueue.find(node.id).insertAfter(node);
							pos += 4;
						}
					}
				}
			}
			if (enumeration != null) {
				enumeration.destroy();
			}
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
			}
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage = e.getMessage();
			result = 1;
		}
		return result;
	}
	// reads the first count MIDI files of /music.pak into graphicsTable, one per track id
	private static void loadSoundBank(int count) {
		graphicsTable = new byte[count][];
		openArchive("/music.pak");
		for (int i = 0; i < count; i++) {
			graphicsTable[i] = readEntry(i);
		}
		closeArchive();
	}

	// asks for the scene under a closed popup to be drawn again on the next frame
	private static void drawBackground() {
		redrawUnderMenu = true;
		fieldVisible = true;
	}

	// state 18: once the game is shown again, a key resumes the state it left, with its music
	private static void updatePause() {
		if (!paused && isKeyJustPressed(1048575)) {
			setState(resumeState);
			if (soundOn) {
				playTrack(currentTrackId);
			}
		}
	}

	private static void drawPaused() {
		fillRectClipped(screenGraphics, 0xff000000, 0, 0, 128, 149);
		drawStaticText(screenGraphics, 314, 64, 74 - (FONT_HEIGHT >> 1), 17, 0xffffffff);
	}
	// ===== in-game menus (skills, bag, list widget) and the status / equipment plates =====

	// Mode 12, the list and quantity widget under a menu (equipment slots and pieces, skills, the bag,
	// the shop's quantity picker, the battle lists). rangeData holds its keys (next, previous, confirm),
	// sideKeys the side keys. It moves menuState[slot] within width, keeps the first shown row (scrollTop,
	// topCell) and the row under the cursor (selectedCell) with it, and hands the event to its parent:
	// moveDirection 0/1 = moved by the next/previous key, pickedIndex = the confirmed index (offset 1), index2 0/1 =
	// a side key, offset 0 = back. The parent handles it and activates the widget again.
	static void updateListWidget(SceneNode node) {
		int before = menuState[node.slot];
		boolean next = isKeyJustPressed(node.rangeData[0]);
		int after = cycleSelection(node.slot, node.width, next, isKeyJustPressed(node.rangeData[1]), isKeyJustPressed(node.rangeData[2]), node.ranged);
		if (after != before) {
			if (node.selectedCell != null) {
				for (int i = before; i < after; i++)
					node.selectedCell = node.selectedCell.next;
				for (int i = before; i > after; i--)
					node.selectedCell = node.selectedCell.prev;
			}
			while (after < node.scrollTop) {
				node.scrollTop--;
				if (node.topCell != null)
					node.topCell = node.topCell.prev;
			}
			while (node.visibleRows > 0 && after - node.scrollTop >= node.visibleRows) {
				node.scrollTop++;
				if (node.topCell != null)
					node.topCell = node.topCell.next;
			}
			node.moveDirection = (byte) (next ? 0 : 1);
			node.deactivate();
			return;
		}
		if (focusIndex >= 0) {
			node.pickedIndex = focusIndex;
			node.offset = 1;
			node.deactivate();
			return;
		}
		if (node.sideKeys != null) {
			for (int i = 0; i < 2; i++) {
				if (isKeyJustPressed(node.sideKeys[i])) {
					node.index2 = i;
					node.deactivate();
					return;
				}
			}
		}
		if (isKeyJustPressed(262144)) {
			node.offset = 0;
			node.deactivate();
		}
	}

	// Mode 8, the skills screen: child 0 scrolls the member's learned skills (Creature.learnedSkills);
	// left/right change the member (menuState[27]), the left soft key goes back to the main menu
	static void updateSkillScreen(SceneNode node) {
		SceneNode list = node.children[0];
		if (list.offset == 0) {
			list.offset = -1;
			node.deactivate();
			node.hide();
			node.parent.visible = true;
			return;
		}
		if (list.index2 >= 0) {
			cycleSelection(node.slot, partyCount, list.index2 == 0, list.index2 == 1, false, true);
			list.index2 = -1;
			Creature unit = playerUnits[heroIdx[menuState[node.slot]]];
			list.width = unit.learnedSkillCount();
			menuState[list.slot] = 0;
			list.scrollTop = 0;
			list.topCell = unit.learnedSkills.next;
			list.selectedCell = unit.learnedSkills.next;
		}
		list.moveDirection = -1;
		list.activate();
	}

	// Mode 8 painter: the member's plates, then two rows of skill name (86 + id) and cost (actionTable[id][2],
	// MP, or gold when negative), as the gold menu's rows
	static void drawSkillScreen(Graphics g, SceneNode node, int x, int y) {
		SceneNode list = node.children[0];
		int unitIndex = heroIdx[menuState[node.slot]];
		drawBorderBox(g, 2401697, x, y, 128, 149, -1, -1);
		drawNamePlate(g, unitIndex, x + 4, y + 3);
		drawLevelPlate(g, playerUnits[unitIndex].playerStats[12], x + 64, y + 3);
		drawGrid(g, x + 4, y + Constants.LIST_TOP, 80, 22, x + 88, y + Constants.LIST_TOP, 40, 22, 2);
		Cell c = list.topCell;
		for (int row = 0; row < 2 && c != null; row++) {
			int rowY = y + Constants.LIST_TOP + (22 - Constants.FONT_HEIGHT >> 1) + 23 * row;
			int color;
			if (c == list.selectedCell)
				color = -8942;
			else
				color = -1;
			drawStaticText(g, 86 + c.id, x + 9, rowY, 20, color);
			drawNumberWithSign(g, 6, false, Math.abs(actionTable[c.id][2]), x + 118, rowY + Constants.DIGIT_OFFSET_Y, 24);
			c = c.next;
		}
		drawScrollArrows(g, list, Constants.LIST_UP_ARROW_Y, Constants.LIST_DOWN_ARROW_Y, 54, -1, -1, -1);
		drawSoftKeys(g, node, 3, Constants.SOFTKEY_Y);
	}

	// Mode 11, the item bag. The node itself chooses the tab (menuState[6]: 0 items, 1 equipment); child 0
	// is the tab's list, child 1 the member to use the entry on (an item used, a piece equipped), child 3
	// the notice of a refusal. A child left visible tells where the bag comes back from.
	static void updateBag(SceneNode node) {
		SceneNode itemList = node.children[0];
		SceneNode memberList = node.children[1];
		SceneNode notice = node.children[3];
		if (memberList.visible) {
			if (memberList.pickedIndex >= 0) {
				int unitIndex = heroIdx[memberList.pickedIndex];
				Creature unit = playerUnits[unitIndex];
				int id = itemList.selectedCell.id;
				memberList.pickedIndex = -1;
				if (menuState[6] == 0) {
					if (!canUseOn(id, unit)) {
						notice.activate();
						notice.timer = 20;
						notice.index2 = -1;
						return;
					}
					loadItemEffects(id, unit);
					if (countActiveEffects() > 0) {
						applyEffects(unit);
						addItemCount(id, 1, -1);
					}
				} else {
					if (unit.playerStats[12] < equipTable[id][11]) {
						errorCode = 148;
						notice.activate();
						notice.timer = 20;
						notice.index2 = -1;
						return;
					}
					equip(unitIndex, equipTable[id][0], id, true);
					updateStats(unitIndex);
				}
			}
			// back from the member list or the notice: the list again, from its top
			memberList.visible = false;
			memberList.offset = -1;
			reloadBagList(itemList);
			if (itemList.width > 0)
				itemList.activate();
			else
				itemList.visible = false;
			return;
		}
		if (itemList.visible) {
			if (itemList.offset == 0) {
				itemList.offset = -1;
				itemList.visible = false;
				return;
			}
			if (itemList.pickedIndex >= 0) {
				itemList.pickedIndex = -1;
				// items aimed at enemies are for battle only
				if (menuState[6] == 1 || itemTable[itemList.selectedCell.id][2] == 0) {
					menuState[memberList.slot] = 0;
					memberList.scrollTop = 0;
					memberList.activate();
					return;
				}
			}
			itemList.moveDirection = -1;
			itemList.activate();
			return;
		}
		int tab = menuState[6];
		cycleSelection(6, 2, isKeyJustPressed(16388), isKeyJustPressed(258), isKeyJustPressed(526368), true);
		if (tab != menuState[6])
			reloadBagList(itemList);
		if (focusIndex >= 0) {
			reloadBagList(itemList);
			if (itemList.width > 0)
				itemList.activate();
			return;
		}
		if (isKeyJustPressed(262144)) {
			node.deactivate();
			node.hide();
			node.parent.visible = true;
		}
	}

	// The bag's list back at the top of the tab's inventory, as openBagMenu sets it
	private static void reloadBagList(SceneNode list) {
		menuState[list.slot] = 0;
		list.scrollTop = 0;
		assignItemList(menuState[6], list);
		refreshDetail(list);
	}

	// Length of the bag's list: the entries of the tab's inventory (item type menuState[6] + 1)
	static void refreshDetail(SceneNode list) {
		list.width = countItems(menuState[6] + 1);
	}

	// The bag's list in the right column of drawBagMenu: two rows of name (nameBase + id) and count, the
	// description (descBase + id) of the row under the cursor below them, "(空)" when the inventory of that
	// item type is empty
	static void drawBagList(Graphics g, int x, int y, int type, int nameBase, int descBase, int width, int height, SceneNode node) {
		SceneNode list = node.children[0];
		if (countItems(type) == 0) {
			drawStaticText(g, 163, x, y + (25 - Constants.FONT_HEIGHT >> 1), 20, -1);
			return;
		}
		Cell c = list.topCell;
		for (int row = 0; row < 2 && c != null; row++) {
			int rowY = y + 25 * row + (25 - Constants.FONT_HEIGHT >> 1);
			int color;
			if (!node.active && c == list.selectedCell)
				color = -8942;
			else
				color = -1;
			drawStaticText(g, nameBase + c.id, x, rowY, 20, color);
			drawNumberWithSign(g, 6, false, c.amount, x + width, rowY + Constants.DIGIT_OFFSET_Y, 24);
			c = c.next;
		}
		drawScrollArrows(g, list, y - 6, y + 50, x + (width >> 1), -1, -1, -1);
		if (list.active && list.selectedCell != null)
			drawWrappedText(g, descBase + list.selectedCell.id, 64, y + height + 14, 17, 16248976, 8, 3);
	}

	// Name plate of a member (top left of the status, equipment and skills screens)
	static void drawNamePlate(Graphics g, int unitIndex, int x, int y) {
		drawBorderBox(g, -15828336, x, y, 56, 18, -1, -1);
		drawStaticText(g, 220 + unitIndex, x + 28, y + (18 - Constants.FONT_HEIGHT >> 1), 17, -1);
	}

	// Level plate: "N级"
	static void drawLevelPlate(Graphics g, int level, int x, int y) {
		drawBorderBox(g, -15828336, x, y, 60, 18, -1, -1);
		int textY = y + (18 - Constants.FONT_HEIGHT >> 1);
		drawNumberWithSign(g, 6, false, level, x + 30, textY + Constants.DIGIT_OFFSET_Y, 24);
		drawStaticText(g, 193, x + 32, textY, 20, -1);
	}

	// Status screen line under the EXP: HP now / max
	static void drawHpRatio(Graphics g, int unitIndex, int x, int y) {
		drawStatRatio(g, "HP", playerUnits[unitIndex].playerStats[3], playerUnits[unitIndex].playerStats[4], x, y);
	}

	// Status screen line under the HP: MP now / max
	static void drawMpRatio(Graphics g, int unitIndex, int x, int y) {
		drawStatRatio(g, "MP", playerUnits[unitIndex].playerStats[5], playerUnits[unitIndex].playerStats[6], x, y);
	}

	// "label value / max", as drawFraction draws the EXP
	private static void drawStatRatio(Graphics g, String label, int value, int max, int x, int y) {
		drawTextAt(g, label, x, y, 20, -65536);
		int valueX = 5 + (x + FONT.stringWidth(label));
		drawNumber(g, value, valueX, y, 20, -16777216, -16777216);
		int slashX = valueX + FONT.stringWidth(new StringBuffer().append(" ").append(value).toString());
		g.drawString("/", slashX, y, 20);
		int maxX = slashX + FONT.stringWidth(" /");
		drawNumber(g, max, maxX, y, 20, -16777216, -16777216);
	}

	// Equipment screen: the attribute changes of the piece under the cursor (collectEquipBonuses,
	// computeEquipDeltas), two per line under the slot grid. Kinds as updateStats adds them:
	// 1 attack, 2 magic attack, 3 defence, 4 max HP, 5 max MP, 6 critical, 7 evasion
	static void drawItemDetail(Graphics g) {
		for (int i = 0; i < bonusTotal; i++) {
			int x = 8 + (i & 1) * 60;
			int y = 65 + Constants.LINE_HEIGHT * (1 + (i >> 1));
			switch (bonusKinds[i]) {
			case 1:
				drawStaticText(g, 304, x, y, 20, 16248976);
				break;
			case 2:
				drawStaticText(g, 305, x, y, 20, 16248976);
				break;
			case 3:
				drawStaticText(g, 301, x, y, 20, 16248976);
				break;
			case 4:
				drawTextAt(g, "HP", x, y, 20, 16248976);
				break;
			case 5:
				drawTextAt(g, "MP", x, y, 20, 16248976);
				break;
			case 6:
				drawStaticText(g, 302, x, y, 20, 16248976);
				break;
			case 7:
				drawStaticText(g, 303, x, y, 20, 16248976);
				break;
			default:
				break;
			}
			drawNumberWithSign(g, 6, true, bonusValues[i], x + 56, y + Constants.DIGIT_OFFSET_Y, 24);
		}
	}
	// ===== the side-view battle (skill, buy and item lists; unit slots; floating hit words) =====

	// Slot of units[] for the next unit of the battle being loaded (advanceState): the party is copied
	// first (phase 7), the formation's enemies follow (phase 11), battleUnitCount of them placed so far
	static int allocateUnit() {
		return battleUnitCount;
	}

	// Floating word of a hit (drawEffects, effect type 3, queued by queueEffects): 326 "MISS" over a
	// unit that evaded, 325 "暴击" just left of the damage of a critical hit
	static void drawEffectIcon(Graphics g, int textId, int x, int y, int anchor) {
		drawStaticText(g, textId, x, y, anchor, 16248976);
	}

	// Mode 28, the skill list of a turn (onActionSelect, command 1; unitId = the unit). Child 0 scrolls the
	// unit's skills (Creature.learnedSkills; the node's topCell/selectedCell are the first row shown and the row
	// under the cursor), child 1 is the notice of a refusal. A skill needs its cost in MP, or in gold
	// when the cost is negative (as the special skill of command 5); it is paid when the target is
	// confirmed (onTargetSelect). A computer-controlled turn picks its skill through the queued inputs.
	static void updateBattleSkills(SceneNode node) {
		SceneNode list = node.children[0];
		SceneNode notice = node.children[1];
		Creature unit = units[node.unitId];
		switch (menuMode) {
			case 0:
				if (list.offset == 0) {
					list.offset = -1;
					node.hide();
					node.clearChildren();
					return;
				}
				focusIndex = list.pickedIndex;
				list.pickedIndex = -1;
				break;

			case 1:
			case 2:
				dispatchEvent(list);
				if (SceneNode.skipRequested) {
					focusIndex = menuState[list.slot];
				} else {
					focusIndex = -1;
				}
				break;
		}

		node.topCell = unit.learnedSkills.next;
		node.selectedCell = unit.learnedSkills.next;
		for (int i = 0; i < menuState[list.slot]; i++) {
			if (i < list.scrollTop) {
				node.topCell = node.topCell.next;
			}
			node.selectedCell = node.selectedCell.next;
		}

		if (focusIndex >= 0) {
			actionTarget = node.selectedCell.id;
			int cost = actionTable[actionTarget][2];
			if (cost >= 0 ? unit.playerStats[5] < cost : Math.abs(cost) > gold) {
				errorCode = cost >= 0 ? 180 : 166;
				notice.activate();
				return;
			}
			actionFlags = getActionFlags(1, actionTarget);
			callTarget = selectUnitsByFilter(actionFlags);
			actionCost = actionTable[actionTarget][1];
			activeIndex = findNextUnit(activeUnitId, 1, true);
			node.hide();
			node.clearChildren();
			drawBackground();
			setScreenState(3);
			return;
		}

		if (menuMode == 0) {
			list.activate();
		}
	}

	// Mode 28 painter, at (x, y): laid out as drawGoldMenu, the unit's MP where the gold is, then two
	// rows of skill name (86 + id) and cost (MP, or gold when negative)
	static void drawBattleSkills(Graphics g, SceneNode node, int x, int y) {
		SceneNode list = node.children[0];
		drawBorderBox(g, 2401697, x, y, 128, 149, -1, -1);
		drawGrid(g, x + 4, y + Constants.LIST_TOP, 80, 22, x + 88, y + Constants.LIST_TOP, 40, 22, 2);
		drawTextAt(g, "MP:", x + 6, y + 5, 20, 16248976);
		drawNumberWithSign(g, 6, false, units[node.unitId].playerStats[5], x + 26, y + 5 + (Constants.FONT_HEIGHT >> 1) - 4, 20);
		Cell c = node.topCell;
		for (int row = 0; row < 2 && c != null; row++) {
			int rowY = y + Constants.LIST_TOP + (22 - Constants.FONT_HEIGHT >> 1) + 23 * row;
			int color;
			if (c == node.selectedCell)
				color = -8942;
			else
				color = -1;
			drawStaticText(g, 86 + c.id, x + 9, rowY, 20, color);
			drawNumberWithSign(g, 6, false, Math.abs(actionTable[c.id][2]), x + 118, rowY + Constants.DIGIT_OFFSET_Y, 24);
			c = c.next;
		}
		drawScrollArrows(g, list, Constants.LIST_UP_ARROW_Y, Constants.LIST_DOWN_ARROW_Y, 54, -1, -1, -1);
		drawSoftKeys(g, node, 3, Constants.SOFTKEY_Y);
	}

	// Mode 30, the item list of a turn (onActionSelect, command 2; painted by drawItemMenu). Child 0
	// scrolls the battle items (effectList), child 1 is the notice (errorCode 221 from
	// buildBattleItemList) when the item has no one to be used on, e.g. a revive item and no fallen member.
	// The item is used up when the target is confirmed (onTargetSelect).
	static void updateBattleItems(SceneNode node) {
		SceneNode list = node.children[0];
		SceneNode notice = node.children[1];
		if (list.offset == 0) {
			list.offset = -1;
			node.hide();
			node.clearChildren();
			return;
		}
		if (list.pickedIndex >= 0) {
			list.pickedIndex = -1;
			actionTarget = list.selectedCell.id;
			actionFlags = getActionFlags(2, actionTarget);
			callTarget = selectUnitsByFilter(actionFlags);
			if (callTarget == 0) {
				notice.activate();
				return;
			}
			actionCost = itemTable[actionTarget][3];
			activeIndex = findNextUnit(activeUnitId, 1, true);
			node.hide();
			node.clearChildren();
			drawBackground();
			setScreenState(3);
			return;
		}
		list.activate();
	}

	// Mode 29, the goods to buy during a battle (onActionSelect, command 3; painted by drawGoldMenu), as
	// the merchant's buy list (updateBuyMenu): child 0 the five goods buildBattleBuyList links into the
	// shop list, child 1 the quantity (menuState[28] + 1), child 2 "buy?", child 3 the notice (not
	// enough gold, with the SMS offer when the store is open). Battle items go to the battle list, as the
	// drops do (queueBattleResult). Buying leaves the turn to the player; the back key removes the five goods.
	static void updateBuild(SceneNode node) {
		SceneNode list = node.children[0];
		SceneNode countPicker = node.children[1];
		SceneNode confirmDialog = node.children[2];
		SceneNode notice = node.children[3];
		if (notice.offset == 1) {
			notice.offset = -1;
		}
		if (confirmDialog.frame == 2) {
			confirmDialog.frame = 0;
			list.activate();
			return;
		}
		if (confirmDialog.frame == 1) {
			confirmDialog.frame = 0;
			int id = list.selectedCell.id;
			int count = menuState[countPicker.slot] + 1;
			if (gold >= itemTable[id][0] * count) {
				gold -= itemTable[id][0] * count;
				addItemCount(id, itemTable[id][4] == 1 ? 5 : 1, count);
				list.activate();
				return;
			}
			notice.activate();
			notice.timer = 20;
			errorCode = 166;
			if (flagTable[184] == 1 && flagTable[3] == 1) {
				notice.index2 = 2;
				return;
			}
			notice.index2 = -1;
			return;
		}
		if (countPicker.offset == 1) {
			countPicker.offset = -1;
			node.active = false;
			node.activateChild(2);
			confirmDialog.visible = true;
			return;
		}
		if (countPicker.moveDirection >= 0) {
			countPicker.moveDirection = -1;
			countPicker.activate();
			return;
		}
		if (list.offset == 0) {
			list.offset = -1;
			for (int i = 0; i < 5; i++) {
				Cell good = shopList.next;
				good.unlink();
				good.release();
			}
			node.hide();
			node.clearChildren();
			return;
		}
		if (list.pickedIndex >= 0) {
			list.pickedIndex = -1;
			menuState[countPicker.slot] = 0;
			countPicker.activate();
			return;
		}
		list.activate();
	}
	// The sender answered "sent" (levelIndex 3): one more message of the purchase is counted; the
	// good is granted once all of them are sent, else the prompt shows how many are left. Saved.
	private static void messageSent() {
		sendFinished = false;
		int totalMsg = (smsInfo[purchaseItem] & 0xFF00) >> 8;
		if ((smsInfo[purchaseItem] & 0xFF) == 1) {
			totalMsg++;
		}
		purchaseCounts[purchaseItem]++;
		if (purchaseCounts[purchaseItem] < totalMsg) {
			levelIndex = 0;
		} else {
			grantPurchase();
		}
		saveRecord();
	}
}
