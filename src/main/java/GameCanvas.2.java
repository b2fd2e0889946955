import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, Constants {

	static int cursorTimer;
	static int cursorState;
	static int cursorX;
	static int cursorY;

	static short camX;
	static short camY;

	static int bgColor;
	static int fgColor;
	static int columnCount;
	static int chosenMode;

	static Actor currentSprite = null;

	static Actor controlActor = null;

	static Route activeRoute = null;

	static byte[] keyState;
	static byte[] data;

	static int[] cmdArgs = new int[4];

	static int[] channelValue = new int[16];
	static int[] channelStart = new int[16];

	static byte[] flags = new byte[16];

	static int gold = 0;

	static int bufferIndex = -1;

	static int bufferCount = 0;

	static int checksum = 0;
	static byte[] dataBuffer;
	static int bufferSize;
	static int bufferPos;

	static boolean needsRedraw;

	static Image toBuffer;
	static Graphics bufferGraphics;
	static Image[] tileImages;
	static int[] paletteTable;

	static short[][] tileIndices;
	static byte[][] tileColumns;

	static int loadedIndex = -1;
	static int bufferWidth = 0;
	static int bufferHeight = 0;
	static int loadStep = 0;
	static int loadFlag = 0;

	static DataInputStream animStream;

	static int cameraIndex = -1;
	static int cameraTarget = -1;

	static int[] flagTable = new int[188];

	static Actor[] actors = null;
	static boolean[] flagsArray = null;
	static int unitCount = 0;
	static Actor[] pendingUnits = new Actor[256];
	static Actor[] playerUnits = null;

	static int cameraOffsetX = 0;
	static int cameraOffsetY = 0;

	static int screenOriginX = 128;
	static int screenOriginY = 149;

	static int pageIndex;
	static int pageCount;

	static int pageStart;
	static int pageEnd;

	static boolean pageReady = true;

	static boolean dataLoaded;
	static int dataCount;

	private static void loadMap() {
		animStream = new DataInputStream("".getClass().getResourceAsStream("/map" + cameraTarget + ".bin"));
		checksum = readSized(animStream, 0);
		loadedIndex = checksum - 1;
		dataBuffer = new byte[checksum];
		tileImages = new Image[checksum];
		paletteTable = new int[checksum];
		tileIndices = new short[checksum][];
		tileColumns = new byte[checksum][];

		for (int i = 0; i < checksum; i++) {
			dataBuffer[i] = (byte) readSized(animStream, 0);
		}

		bufferSize = readSized(animStream, 1);
		bufferPos = readSized(animStream, 1);

		for (int i = 0; i < checksum; i++) {
			tileIndices[i] = new short[bufferSize * bufferPos];
			for (int j = 0; j < bufferSize * bufferPos; j++) {
				tileIndices[i][j] = (short) readSized(animStream, 1);
			}
		}

		// Two bits of transform per tile, four tiles packed in each byte
		for (int i = 0; i < checksum; i++) {
			int len = bufferSize * bufferPos >> 2;
			if (bufferSize * bufferPos % 4 != 0) {
				len += 1;
			}
			tileColumns[i] = new byte[len];
			for (int j = 0; j < len; j++) {
				tileColumns[i][j] = (byte) readSized(animStream, 0);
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
		dataBuffer = null;
		paletteTable = null;
		tileIndices = new short[checksum][];
		tileColumns = new byte[checksum][];
		if (tileImages != null) {
			for (int i = 0; i < checksum; i++) {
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
		if (null != tileColumns) {
			for (int i = 0; i < tileColumns.length; i++) {
				tileColumns[i] = null;
			}
			tileColumns = null;
		}
		System.gc();
	}

	// Redraws newly exposed tile rows/columns into the wrapping back buffer, then blits it to the screen
	private static void drawBaseLayer(Graphics g) {
		int a = camX / 16;
		if (camX < 0 && camX % 16 != 0) {
			a--;
		}
		int b = a + 8;

		int c = camY / 16;
		if (camY < 0 && camY % 16 != 0) {
			c--;
		}
		int d = c + (loadStep / 16) + 1;

		if (needsRedraw) {
			needsRedraw = false;
			drawTileRange(bufferGraphics, a, c, b, d);
			pageIndex = a;
			pageStart = c;
			pageCount = b;
			pageEnd = d;
		}
		if (pageIndex != a) {
			int f1, g1;
			if (pageIndex < a) {
				f1 = pageCount + 1;
				g1 = b;
			} else {
				f1 = a;
				g1 = pageIndex - 1;
			}
			drawTileRange(bufferGraphics, f1, c, g1, d);
			pageIndex = a;
			pageCount = b;
		}
		if (pageStart != c) {
			int f2, g2;
			if (pageStart < c) {
				f2 = pageEnd + 1;
				g2 = d;
			} else {
				f2 = c;
				g2 = pageStart - 1;
			}
			drawTileRange(bufferGraphics, a, f2, b, g2);
			pageStart = c;
			pageEnd = d;
		}
		int e1 = (camX + bufferWidth) % bufferWidth;
		int f1 = (camY + bufferHeight) % bufferHeight;
		int g1 = (camX + 128) % bufferWidth;
		int h1 = (camY + loadStep) % bufferHeight;

		if (g1 > e1) {
			if (h1 > f1) {
				drawMapRegion(g, e1, f1, 128, loadStep, 0, loadFlag);
			} else {
				drawMapRegion(g, e1, f1, 128, loadStep - h1, 0, loadFlag);
				drawMapRegion(g, e1, 0, 128, h1, 0, loadFlag + loadStep - h1);
			}
		} else {
			if (h1 > f1) {
				drawMapRegion(g, e1, f1, 128 - g1, loadStep, 0, loadFlag);
				drawMapRegion(g, 0, f1, g1, loadStep, 128 - g1, loadFlag);
			} else {
				drawMapRegion(g, e1, f1, 128 - g1, loadStep - h1, 0, loadFlag);
				drawMapRegion(g, e1, 0, 128 - g1, h1, 0, loadFlag + loadStep - h1);
				drawMapRegion(g, 0, f1, g1, loadStep - h1, 128 - g1, loadFlag);
				drawMapRegion(g, 0, 0, g1, h1, 128 - g1, loadFlag + loadStep - h1);
			}
		}
	}

	private static void drawTopLayer(Graphics g) {
		if (null == paletteTable) {
			return;
		}
		int numColumns = paletteTable[checksum - 2];
		int a = camX / 16;
		int b = camY / 16;
		int c = divideCeil(camX + 128, 16);
		int d = divideCeil(camY + 149, 16);

		if (pageReady) {
			for (int i = b; i <= d; i++) {
				int e = (i * 16) - camY + 0;
				for (int j = a; j <= c; j++) {
					int f = -1;
					if (j >= 0 && j < bufferSize && i >= 0 && i < bufferPos) {
						f = (i * bufferSize) + j;
					}

					int k = -1;
					if (f >= 0 && (k = tileIndices[checksum - 2][f]) >= 0) {
						int l = (j * 16) - camX - 0;
						k = (int) tileColumns[checksum - 2][f / 4];

						k = k >> (3 - f % 4) * 2;
						k = k & 0x03;

						g.setClip(l, e, 16, 16);
						f = tileIndices[checksum - 2][f];
						int j1 = (f % numColumns) * 16;
						int k1 = (f / numColumns) * 16;
						g.drawRegion(tileImages[checksum - 2], j1, k1, 16, 16, k, l, e, 0);
					}
				}
			}
		}
		g.setClip(0, 0, 128, 149);
	}

	private static void drawTileRange(Graphics g, int a, int b, int c, int d) {
		short s = 0;
		int e = (a * 16 + bufferWidth) % bufferWidth;
		int f = (b * 16 + bufferHeight) % bufferHeight;

		for (int i = b; i <= d; i++) {
			int g2 = e;
			for (int j = a; j <= c; j++) {
				int h = -1;

				if (j >= 0 && j < bufferSize && i >= 0 && i < bufferPos) {
					h = i * bufferSize + j;
				}

				if (h >= 0) {
					for (int k = 0; k < checksum - 2; k++) {
						if ((s = tileIndices[k][h]) > -1) {
							s = (short) (s & 0x0FFF);
							int l = paletteTable[k];
							int i1 = (s / l) * 16;
							int j1 = (s % l) * 16;

							int k1 = (int) tileColumns[k][h / 4];

							k1 = k1 >> (3 - h % 4) * 2;
							k1 = k1 & 0x03;

							g.setClip(g2, f, 16, 16);
							g.drawRegion(tileImages[k], j1, i1, 16, 16, k1, g2, f, 0);
						}
					}
				}
				g2 += 16;
				if (g2 >= bufferWidth) {
					g2 -= bufferWidth;
				}
			}
			f += 16;
			if (f >= bufferHeight) {
				f -= bufferHeight;
			}
		}
	}

	private static void drawMapRegion(Graphics g, int i, int j, int k, int l, int m, int n) {
		int d = cameraOffsetX;
		int e = cameraOffsetY;
		int f = m;
		int g2 = n;
		int h = d + screenOriginX;
		int i2 = e + screenOriginY;
		int j2 = f + k;
		int k2 = g2 + l;

		if (d < f) {
			d = f;
		}
		if (e < g2) {
			e = g2;
		}
		if (h > j2) {
			h = j2;
		}
		if (i2 > k2) {
			i2 = k2;
		}

		g.setClip(d, e, h - d, i2 - e);
		g.drawImage(toBuffer, m - i, n - j, 20);
	}

	private static int tileAt(int a, int b) {
		int c = divide(a, 16);
		int d = divide(b, 16);
		int i = d * bufferSize + c;

		if (i < tileIndices[loadedIndex].length) {
			return tileIndices[loadedIndex][i];
		}
		return -1;
	}

	private static int tileAtIndex(int a) {
		if (a >= 0 && a < tileIndices[loadedIndex].length) {
			return tileIndices[loadedIndex][a];
		}
		return -1;
	}

	private static int neighborIndex(int a, int b, int c, int d) {
		int e = 0;

		if (a + c >= 0 && b + d >= 0 && a + c < bufferSize && b + d < bufferPos && a >= 0 && a < bufferSize && b >= 0 && b < bufferPos) {
			e = (b + d) * bufferSize;
			e += a + c;
		} else {
			return -1;
		}
		return e;
	}

	// Distance to the corner past a blocking tile in direction c; -1 if not blocked, MAX_VALUE if no way around
	private static int edgeDistance(int a, int b, int c, boolean d) {
		int h = Integer.MAX_VALUE;

		int i = a / 16;
		int j = b / 16;

		int k = -1;
		int l = -1;
		int m = -1;

		switch (c) {
		case 0:
			m = neighborIndex(i, j, 0, -1);
			if (tileAtIndex(m) < 0) {
				return -1;
			}
			if (d) {
				m = neighborIndex(i, j, 1, 0);
				if (tileAtIndex(m) >= 0) {
					return Integer.MAX_VALUE;
				}
				k = i + 1;
				l = j - 1;
			} else {
				m = neighborIndex(i, j, -1, 0);
				if (tileAtIndex(m) >= 0) {
					return Integer.MAX_VALUE;
				}
				k = i - 1;
				l = j - 1;
			}
			h = Math.abs(b - l * 16);
			break;
		case 1:
			m = neighborIndex(i, j, 1, 0);
			if (tileAtIndex(m) < 0) {
				return -1;
			}
			if (d) {
				m = neighborIndex(i, j, 0, 1);
				if (tileAtIndex(m) >= 0) {
					return Integer.MAX_VALUE;
				}
				k = i + 1;
				l = j + 1;
			} else {
				m = neighborIndex(i, j, 0, -1);
				if (tileAtIndex(m) >= 0) {
					return Integer.MAX_VALUE;
				}
				k = i + 1;
				l = j - 1;
			}
			h = Math.abs(a - k * 16);
			break;
		case 2:
			m = neighborIndex(i, j, 0, 1);
			if (tileAtIndex(m) < 0) {
				return -1;
			}
			if (d) {
				m = neighborIndex(i, j, -1, 0);
				if (tileAtIndex(m) >= 0) {
					return Integer.MAX_VALUE;
				}
				k = i - 1;
				l = j + 1;
			} else {
				m = neighborIndex(i, j, 1, 0);
				if (tileAtIndex(m) >= 0) {
					return Integer.MAX_VALUE;
				}
				k = i + 1;
				l = j + 1;
			}
			h = Math.abs(b - l * 16);
			break;
		case 3:
			m = neighborIndex(i, j, -1, 0);
			if (tileAtIndex(m) < 0) {
				return -1;
			}
			if (d) {
				m = neighborIndex(i, j, 0, -1);
				if (tileAtIndex(m) >= 0) {
					return Integer.MAX_VALUE;
				}
				k = i - 1;
				l = j - 1;
			} else {
				m = neighborIndex(i, j, 0, 1);
				if (tileAtIndex(m) >= 0) {
					return Integer.MAX_VALUE;
				}
				k = i - 1;
				l = j + 1;
			}
			h = Math.abs(a - k * 16);
			break;
		}
		m = l * bufferSize + k;
		if (tileAtIndex(m) >= 0) {
			h = Integer.MAX_VALUE;
		}
		return h;
	}

	// Picks the side direction to slide around an obstacle, or -1 when neither side is close enough
	static int findSlideDirection(int a, int b, int c, int d, int e) {
		int f = 0;
		int g = (e + 1) % 4;
		int h = (e + 3) % 4;
		int i = -1;
		int j = -1;
		int k = -1;
		int l = -1;
		int m = 0;
		int n = 0;
		int o = -1;

		switch (e) {
		case 0:
			i = a + c;
			j = b + m;
			k = a + m;
			l = b + m;
			break;
		case 1:
			i = a + c;
			j = b + d;
			k = a + c;
			l = b + m;
			break;
		case 2:
			i = a + m;
			j = b + d;
			k = a + c;
			l = b + d;
			break;
		case 3:
			i = a + m;
			j = b + m;
			k = a + m;
			l = b + d;
			break;
		}
		f = edgeDistance(i, j, e, true);
		o = edgeDistance(k, l, e, false);

		if (f >= 17 && o >= 17) {
			return -1;
		}
		if (f <= o) {
			return g;
		}
		return h;
	}

	static boolean isOutsideMap(int a, int b) {
		int c = bufferSize * 16;
		int d = bufferPos * 16;
		boolean e = false;

		if (a > 0 && b > 0 && a < c - 1 && b < d - 1) {
			e = false;
		} else {
			e = true;
		}
		return e;
	}

	// Column-typed table: column count, row count, one type byte per column, then values column by column
	private static int[][] readTable(DataInputStream a) {
		int b = readSized(a, 1);
		int c = readSized(a, 1);
		int[][] e = new int[c][b];
		byte[] d = new byte[b];

		try {
			a.read(d);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		for (int i = 0; i < b; i++) {
			for (int j = 0; j < c; j++) {
				switch ((int) d[i]) {
				case 0:
					e[j][i] = readSized(a, 0);
					break;
				case 1:
					e[j][i] = readSized(a, 1);
					break;
				case 2:
					e[j][i] = readSized(a, 2);
					break;
				}
			}
		}
		return e;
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
		bgColor = 0xFF000000;
		fgColor = 0xFF000000;
		columnCount = -1;
		chosenMode = 0;

		cursorTimer = 0;
		cursorState = 0;

		cursorX = 0;
		cursorY = 0;

		for (int i = 0; i < actors.length; i++) {
			actors[i].reset();
		}
		for (int i = 0; i < 1; i++) {
			playerUnits[0].frozen = false;
			playerUnits[0].active = true;
		}
		camX = 0;
		camY = 0;

		playerUnits[0].setPosition(cmdArgs[0], cmdArgs[1]);
		playerUnits[0].setPose(cmdArgs[3]);
		playerUnits[0].lastPose = cmdArgs[3];
		
		moveCamera(2, 0, 0, playerUnits[0], 0);
		updateScroll3();

		bufferCount = 0;

	}

	private static void drawScene(Graphics g) {
		{
			fillRectClipped(g, 0xFF000000, 0, 0, 128, 149);
			drawBaseLayer(g);
			setScreenClip(g);

			drawScene2(g);

			drawTopLayer(g);
			drawPlayer(g);

			if (cursorTimer > 0) {
				if (cursorState >= cursorY) {
					fillRectClipped(g, cursorX, 0, 0, 128, 149);
					cursorTimer--;
					cursorState = 0;
				} else {
					cursorState++;
				}
			}

			if (flags[0] == 1 || flags[0] == 3) {
				g.setColor(0xFF0000);
				g.setClip(0, 0, 128, 149);
				g.drawString("" + channelValue[0] + "/" + channelStart[0], 0, 0, 0);
			}
		}

		if (dataLoaded && dataCount > 0) {
			drawBorderBox(g, 0xFF143652, 0, 0, 100, 30, 0xFFFFFFFF, 0xFFFFFFFF);
			drawStaticText(g, cameraIndex + 207, 50, 5, 17, 0xFFFFFFFF);
			dataCount--;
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
		cameraIndex = 13;
		if (flagTable != null) {
			for (int i = 12; i < flagTable.length; i++) {
				flagTable[i] = 0;
			}
		}
		for (int i = 0; i < 4; i++) {
			cmdArgs[i] = 0;
		}
		gold = 0;
		dataLoaded = false;
		for (int i = 0; i < 1; i++) {
			setActorDepth(0, 1);
			setActorFlag(0, 1);
		}
	}

	protected final void keyPressed(int key) {
		onKeyDown(key);
	}

	private static void onKeyDown(int key) {
		int code = keyToAction(key);

		if (data[code] > 0) {
			return;
		}
		if (data[code] < 0) {
			data[code] = 0;
		}
		if ((int) data[code] < 126) {
			data[code]++;
		}
	}

	protected final void keyRepeated(int key) {}

	protected final void keyReleased(int key) {
		onKeyUp(key);
	}

	// A negative count marks a key released before its press was consumed
	private static void onKeyUp(int key) {
		int code = keyToAction(key);

		if (data[code] > 0) {
			data[code] = (byte) (data[code] * (-1));
		}
	}

	private static int keyToAction(int key) {
		int state = 0;
		key = Math.abs(key);

		if (key == 1) {
			state = 1;
		} else if (key == 2) {
			state = 3;
		} else if (key == 5) {
			state = 4;
		} else if (key == 6) {
			state = 2;
		} else if (key == Canvas.KEY_POUND) {
			state = 17;
		} else if (key == Canvas.KEY_STAR) {
			state = 16;
		} else if (key == Canvas.KEY_NUM0) {
			state = 6;
		} else if (key == Canvas.KEY_NUM1) {
			state = 7;
		} else if (key == Canvas.KEY_NUM2) {
			state = 8;
		} else if (key == Canvas.KEY_NUM3) {
			state = 9;
		} else if (key == Canvas.KEY_NUM4) {
			state = 10;
		} else if (key == Canvas.KEY_NUM5) {
			state = 11;
		} else if (key == Canvas.KEY_NUM6) {
			state = 12;
		} else if (key == Canvas.KEY_NUM7) {
			state = 13;
		} else if (key == Canvas.KEY_NUM8) {
			state = 14;
		} else if (key == Canvas.KEY_NUM9) {
			state = 15;
		} else if (key == 21) {
			state = 18;
		} else if (key == 22) {
			state = 19;
		} else if (key == 20) {
			state = 5;
		}
		return state;
	}

	private static void advanceKeyStates() {
		for (int i = 0; i < 20; i++) {
			keyState[i] = data[i];
			if (data[i] != 0) {
				if (data[i] < 0) {
					data[i] = 0;
				} else if ((int) data[i] < 126) {
					data[i]++;
					if (i >= 524288) {
						data[i] = (byte) (data[i] * (-1));
					}
				}
			}
		}
	}

	private static void clearKeyStates() {
		for (int i = 0; i < 20; i++) {
			keyState[i] = 0;
			data[i] = 0;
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

	private static void addPendingUnit(Actor unit) {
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
			counterA = pendingUnits[i].counters[5];
			posA = pendingUnits[i].posY;
			counterB = pendingUnits[low].counters[5];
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
		Actor temp = pendingUnits[i1];
		pendingUnits[i1] = pendingUnits[i2];
		pendingUnits[i2] = temp;
	}
}
