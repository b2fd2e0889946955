import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;

/**
 * 游戏画布类：脚本命令解释、资源包读取等
 */
public final class GameCanvas extends Canvas implements Runnable, Constants {

	static SceneNode activeMenu = null;
	static SceneNode pendingMenu = null;
	static SceneNode dialogMenu = null;
	static SceneNode dialogMenu2 = null;
	static int cursorTimer, cursorState;
	static int bgColor;
	static int fgColor;

	static short columnCount;
	static short chosenMode;
	static int fadeColorFrom;
	static int fadeColorTo;
	static int fadeSteps;
	static int fadeStep;
	static short keyDown;
	static short delay;
	static short boardH;

	static int camMode = 0;
	static Cell weaponList = null;
	static Cell armorList = null;
	static Cell consumableList = null;
	static Cell eventGroups = null;
	static Cell activeRoute = null;
	static Cell fontList = null;
	static Cell itemCatalog = null;

	static byte[] keyState;
	static int[] cmdArgs = new int[4];
	static int[] channelValue = new int[16];
	static byte[] flags = new byte[16];
	static short[] scratchShorts = new short[16];
	static int battleTimer = 0;

	/* ===== 命令脚本 ===== */

	static int scriptBase = 0;
	static int objectCount = 0;
	static int[] commandPos = null;
	static int[] commandState = null;
	static int[] commandArg1 = null;
	static int[] commandArg2 = null;
	static int[] commandArg3 = null;
	static int[] commandStart = null;
	static short[] argPool = null;
	static short[] argOffsets = null;
	static short[] commandCodes = null;

	static int bufferIndex = -1;
	static int bufferCount = 0;
	static byte[] byteBuffer = new byte[64];
	static short[] effectParams = new short[64];
	static int[] effectData = new int[448];
	static byte keyCode = 0;
	static int cameraIndex = -1;

	static int[] flagTable = new int[188];
	static Creature actors[] = null;
	static Creature playerUnits[] = null;

	static boolean animating;

	/** 分支表 */
	static int[][] branchTable;

	static int[] cmdParams = new int[8]; // 命令参数缓冲

	/* ===== 资源包 ===== */

	static String resourcePath;	// 资源包路径
	static int[] chunkSizes;	// 各资源块的大小
	static int chunkCount;	// 资源包中 chunk 数量
	static DataInputStream dataStream;              // 资源包输入流
	static long archivePos = 0L;	// 当前读取位置（字节）

	static int[] cardCosts;
	static int[] cardCounts;
	static int[] cardKinds;
	static boolean dataLoaded;
	static int dialogId = 0;
	static int dialogPos = 0;
	static int callTarget = 0;
	static int scrollOffset = 0;
	static int callKind = 0;
	static int[] gridOffsets = new int[3];
	static int branchSlot;
	static int menuAction = -1;
	static int animFlag = 0;
	static boolean cheatEnabled = false;
	static int cheatFlags = 0;
	static int flagBit = 1;

	static int cameraX = 0;
	static int[] menuState = new int[36];
	static int cardPos = 0;
	static int cardTotal = 0;
	static byte[] inputBuffer = new byte[2];
	static boolean inputPending = false;
	static int currentLevel;

	/**
	 * 打开资源包：读取 chunk 数量和各 chunk 大小
	 */
	private static void openArchive(String path) {
		int tempSize = 0, tempIdx = 0, offset = 0;
		archivePos = 0L;

		try {
			dataStream =
				new DataInputStream(
					"".getClass()
					.getResourceAsStream(path)
				);
			chunkCount = dataStream.readByte();
			archivePos += 1L;
			int i = 1;
			chunkSizes = new int[chunkCount + 1];
			for (int j = 0; j < chunkCount; j++) {
				int k = 0;
				int l;
				// 变长编码：每字节低 7 位为数据，最高位表示后面还有字节
				do {
					l =
						dataStream.readUnsignedByte() & 0xff;
					i++;
					archivePos += 1L;
					chunkSizes[j + 1] += (l & 0x7f) << 7 * k;
					k++;
				} while ((l & 0x80) != 0);
			}
			chunkSizes[0] = i;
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
		long remoteOffset = 0L;
		for (int i = 0; i < chunkIdx + 1; i++)
			remoteOffset += chunkSizes[i];

		try {
			if (remoteOffset != archivePos) {
				if (remoteOffset - archivePos > 0L) {
					dataStream
						.skip(remoteOffset - archivePos);
					archivePos += remoteOffset - archivePos;
				} else {
					// 需要回退时重新打开资源包
					closeArchive();
					openArchive(resourcePath);
					dataStream.skip(remoteOffset);
					archivePos = remoteOffset;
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
	private static void initCommand(int index, int cmd, int mapX, int mapY) {
		commandState[index] = 5;
		commandArg1[index] = cmd;
		commandArg2[index] = mapX;
		commandArg3[index] = mapY;
	}

	/**
	 * 查找跳转目标位置（condition → 对应分隔位置，用于 if-else 解析）
	 */
	private static int findBlockEnd(int index, int startCode, int endCode) {
		int ret = Integer.MAX_VALUE;
		int startPos =
			commandPos[index] + commandStart[index];
		int packLen = getPackSize(index);
		int upperLimit = commandStart[index] + packLen;
		int nestLevel = -1;
		for (int i = startPos; i < upperLimit; i++)
			if (commandCodes[i] == endCode) {
				if (nestLevel == 0)
					return i;
				nestLevel--;
			} else
				if (commandCodes[i] == startCode)
					nestLevel++;
		return ret;
	}

	/**
	 * 【核心】执行命令
	 */
	private static boolean runCommand(int index) {
		boolean ret = false;

		int pos = commandPos[index] + commandStart[index];
		short mnemonic = commandCodes[pos];
		int argsLen = Constants.ARG_COUNTS[mnemonic];
		short startIndex = argOffsets[pos];
		int _cmdArg;

		/**
		 * 复制参数到缓冲区
		 */
		for (int i = 0; i < argsLen; i++)
			cmdParams[i] = (int) argPool[startIndex + i];

		_cmdArg = mnemonic;
		switch (_cmdArg) {
			/**
			 * 条件判断：不成立时跳到对应的 15 或 1 命令
			 */
			case 0 : {
				int temp = evalCondition(cmdParams[0], cmdParams[1], cmdParams[2], cmdParams[3], cmdParams[4], cmdParams[5], cmdParams[6]);
				if (cheatEnabled
					&& (cheatFlags
						& flagBit)
						!= 0)
					temp = 1;

				if (temp != 1) {
					int pos1 = findBlockEnd(index, 0, 15);
					int pos2 = findBlockEnd(index, 0, 1);
					if (pos1 < pos2)
						commandPos[index] = pos1 - commandStart[index];
					else
						commandPos[index] = pos2 - commandStart[index];
				}
				ret = true;
				break;
			}

			case 1 : {
				ret = true;
				break;
			}

			case 2 : {
				resetTarget(index);
				ret = false;
				break;
			}

			case 3 : {
				applyVariableOp(cmdParams[0], cmdParams[1], cmdParams[2], cmdParams[3], cmdParams[4]);
				ret = true;
				break;
			}

			case 4 : {
				cmdArgs[2] = cmdParams[0];
				cmdArgs[3] = cmdParams[3];
				cmdArgs[0] = cmdParams[1];
				cmdArgs[1] = cmdParams[2];
				resetTarget(index);
				resetFlash();
				setPendingState((byte) 6);
				cameraIndex = cmdArgs[2];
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
				creature.counters[1] =
					(short) cmdParams[1];
				ret = true;
				break;
			}

			case 7 : {
				callTarget = scriptBase + cmdParams[3];
				callKind = cmdParams[2];
				scrollOffset = cmdParams[0];
				setMenuPage(0);
				setPendingState((byte) 1);
				ret = false;
				break;
			}

			case 8 : {
				setActorParams(cmdParams[0],
					cmdParams[1], cmdParams[2]);
				setActorDirection(cmdParams[0], 1, true);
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
					commandState[index] = 6;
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
					commandState[index] = 6;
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
				creature.counters[0] = 2;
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
				int sfxId = allocChannel(cmdParams[0]);
				commandArg1[index] = sfxId;
				commandState[index] = 1;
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
				dialogPos = scriptBase + cmdParams[1];
				dialogId = cmdParams[0];
				gridOffsets[0] =
					scriptBase + cmdParams[3];
				gridOffsets[1] =
					scriptBase + cmdParams[4];
				gridOffsets[2] =
					scriptBase + cmdParams[5];
				branchSlot = cmdParams[2];
				setMenuPage(2);
				setPendingState((byte) 1);
				ret = false;
				break;
			}

			case 17 : {
				int actorIndex =
					toActorIndex(cmdParams[0]);
				int effectIndex = cmdParams[1];
				int effectId = cmdParams[2];
				setActorDepth(actorIndex, effectIndex);
				if (effectIndex == 1) {
					if (effectId == 1)
						setActorFlag(actorIndex,
							effectId);
				} else
					setActorFlag(actorIndex, 0);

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
				int mapX = cmdParams[1];
				int mapY = cmdParams[2];
				Creature creature =
					playerUnits[creatureIndex];
				creature.setLevelTile(mapX, mapY);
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
				callTarget = scriptBase + cmdParams[0];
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
				Cell item = itemCatalog.findById(cellId);
				if (null == item) {
					item = Cell.acquire();
					item.id = cellId;
					Cell cell2;
					if (cmdParams[0] == 0)
						cell2 = itemCatalog.get(itemCatalog.size() - 1);
					else
						cell2 = itemCatalog.findInsertPos(cellId);
					cell2.insertAfter(item);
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
				moveActor(cmdParams[0],
					cmdParams[1],
					cmdParams[2]);
				break;
			}

			case 30 : {
				cursorTimer = cmdParams[3];
				cursorState = 0;
				// 两个参数拼成一个 32 位值
				bgColor =
					((cmdParams[0] % 65535) << 16)
						+ cmdParams[1] % 65535;
				fgColor = cmdParams[2];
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
				creature.counters[5] =
					(short) cmdParams[1];
				ret = true;
				break;
			}

			case 33 : {
				Creature creature = getActor(cmdParams[0]);
				creature.velX = (short) cmdParams[1];
				creature.velY = (short) cmdParams[2];
				creature.accelX = (short) cmdParams[3];
				creature.accelY = (short) cmdParams[4];
				ret = true;
				break;
			}

			case 34 : {
				Creature creature = getActor(cmdParams[0]);
				creature.counters[6] = 1;
				creature.counters[8] = (short) cmdParams[1];
				creature.counters[7] = (short) cmdParams[2];
				switch (creature.counters[7]) {
					case 0 : {
						creature.counters[0] = 0;
						creature.targetX = creature.posX;
						creature.targetY = creature.posY;
						break;
					}
					case 1 : {
						creature.counters[0] = 4;
						creature.targetX = creature.posX;
						creature.targetY = creature.posY;
						break;
					}
					case 2 : {
						creature.counters[0] = 4;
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
				moveActor(cmdParams[0],
					cmdParams[1],
					cmdParams[2]);
				ret = true;
				break;
			}

			case 36 : {
				for (int i = 0; i < actors.length; i++) {
					if (actors[i].counters[6] == 1)
						actors[i].counters[1] = (short) cmdParams[0];
				}
				ret = true;
				break;
			}

			case 37 : {
				Creature creature = getActor(cmdParams[0]);
				creature.counters[11] = (short) cmdParams[1];
				creature.counters[10] = (short) cmdParams[2];
				creature.companion.setType(creature.counters[11]);
				creature.companion.counters[1] = 1;
				creature.companion.active = true;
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
				configureActor(cmdParams[0],
					cmdParams[1],
					cmdParams[2]);
				ret = true;
				break;
			}

			case 40 : {
				Creature creature = getActor(cmdParams[0]);
				cardCosts = new int[creature.dropCount];
				cardCounts = new int[cardCosts.length];
				cardKinds = new int[cardCosts.length];
				Cell route = activeRoute;
				for (int i = 0; i < cardCosts.length; i++) {
					if (creature.kind == 10) {
						cardKinds[i] = getIndexType(creature.drops[i << 1] & 0xffff);
						cardCosts[i] = getLocalIndex(creature.drops[i << 1]);
						cardCounts[i] = creature.drops[i * 2 + 1];
						addItemCount(cardCosts[i], cardKinds[i], cardCounts[i]);
					} else {
						Cell cell = Cell.acquire();
						cell.type = (byte) getIndexType(creature.drops[i << 1] & 0xffff);
						cell.id = getLocalIndex(creature.drops[i << 1]);
						cell.count = creature.drops[(i << 1) + 1];
						route.insertAfter(cell);
						route = route.next;
					}
				}
				cardPos = 0;
				cardTotal = cardCosts.length;
				setPendingState((byte) 5);
				if (creature.kind == 10) {
					creature.stage += 2;
					activeMenu = SceneNode.acquire();
					activeMenu.setMode(31);
					activeMenu.style = 44;
					activeMenu.visible = true;
					activeMenu.modal = true;
					activeMenu.hasAction = true;
				} else {
					activeMenu = SceneNode.acquire();
					activeMenu.setMode(24);
					activeMenu.visible = true;
					activeMenu.modal = true;
					activeMenu.hasAction = true;
				}
				ret = false;
				break;
			}

			case 41 : {
				byteBuffer[bufferCount] =
					(byte) mnemonic;
				int eb_idx = bufferCount * 7;
				effectData[eb_idx + 0] = cmdParams[0];
				effectData[eb_idx + 1] = cmdParams[1];
				effectData[eb_idx + 2] = cmdParams[2];
				effectData[eb_idx + 3] =
					scriptBase + cmdParams[3];
				effectData[eb_idx + 4] = cmdParams[4];
				effectData[eb_idx + 5] = cmdParams[5];
				effectParams[bufferCount] =
					(short) cmdParams[4];
				bufferCount++;
				break;
			}

			case 42 : {
				int eb_idx = bufferCount * 7;
				byteBuffer[bufferCount] =
					(byte) mnemonic;
				effectData[eb_idx + 0] = cmdParams[0];
				effectData[eb_idx + 1] = cmdParams[1];
				effectData[eb_idx + 2] = cmdParams[2];
				effectData[eb_idx + 3] = cmdParams[3];
				effectData[eb_idx + 4] = cmdParams[4];
				effectData[eb_idx + 5] = cmdParams[5];
				effectData[eb_idx + 6] = cmdParams[6];
				effectParams[bufferCount] =
					(short) cmdParams[0];
				bufferCount++;
				ret = true;
				break;
			}

			case 43 : {
				int eb_idx = bufferCount * 7;
				byteBuffer[bufferCount] =
					(byte) mnemonic;
				effectData[eb_idx + 0] = cmdParams[0];
				effectData[eb_idx + 2] = cmdParams[2];
				effectData[eb_idx + 1] = cmdParams[1];
				effectData[eb_idx + 3] = cmdParams[3];
				effectData[eb_idx + 4] = cmdParams[4];
				effectData[eb_idx + 5] = cmdParams[5];
				effectParams[bufferCount] =
					(short) cmdParams[0];
				bufferCount++;
				ret = true;
				break;
			}

			case 44 : {
				int eb_idx = bufferCount * 7;
				byteBuffer[bufferCount] =
					(byte) mnemonic;
				effectData[eb_idx + 0] = cmdParams[0];
				effectData[eb_idx + 1] = cmdParams[1];
				effectData[eb_idx + 2] = cmdParams[2];
				effectData[eb_idx + 3] = cmdParams[3];
				effectData[eb_idx + 4] = cmdParams[4];
				effectData[eb_idx + 5] = cmdParams[5];
				effectData[eb_idx + 6] = cmdParams[6];
				effectParams[bufferCount] =
					(short) cmdParams[0];
				bufferCount++;
				ret = true;
				break;
			}

			case 45 : {
				byteBuffer[bufferCount] =
					(byte) mnemonic;
				int eb_idx = bufferCount * 7;
				effectData[eb_idx + 0] = cmdParams[0];
				effectData[eb_idx + 1] = cmdParams[1];
				effectData[eb_idx + 2] = cmdParams[2];
				effectData[eb_idx + 3] =
					scriptBase + cmdParams[3];
				effectData[eb_idx + 4] = cmdParams[4];
				effectData[eb_idx + 5] = cmdParams[5];
				effectParams[bufferCount] =
					(short) cmdParams[4];
				bufferCount++;
				ret = true;
				break;
			}

			case 46 : {
				updateScroll();
				ret = true;
				break;
			}

			case 47 : {
				cameraX = cmdParams[0];
				ret = true;
				break;
			}

			case 49 : {
				int creatureIndex = cmdParams[0];
				int effectIndex = cmdParams[1];
				int effectId = cmdParams[2];
				Creature creature =
					playerUnits[creatureIndex];
				flagTable[effectId] =
					creature.playerStats[14
						+ effectIndex];
				ret = true;
				break;
			}

			case 50 : {
				int playerIndex = cmdParams[0];
				assignSlot(playerIndex, cmdParams[1],
					getLocalIndex(cmdParams[2]),
					true);
				updateStats(playerIndex);
				ret = true;
				break;
			}

			case 51 : {
				int creatureIndex = cmdParams[0];
				int effectIndex = cmdParams[1];
				int effectId = cmdParams[2];
				Creature creature =
					getActor(creatureIndex);
				flagTable[effectId] =
					creature.counters[effectIndex];
				ret = true;
				break;
			}

			case 52 : {
				int creatureIndex = cmdParams[0];
				int effectIndex = cmdParams[1];
				int effectId = cmdParams[2];
				Creature creature =
					getActor(creatureIndex);
				creature.counters[effectIndex] =
					(short) effectId;
				ret = true;
				break;
			}

			case 53 : {
				int bufferIndex = cmdParams[0];
				int keyIndex = cmdParams[1];
				inputBuffer[keyIndex] = (byte) bufferIndex;
				if (inputPending
					&& keyIndex == 0
					&& keyCode == 13) {
					stopMusic();
					playTrack(bufferIndex);
				}
				ret = true;
				break;
			}

			case 54 : {
				int menuState = cmdParams[0];
				switch (menuState) {
					case 0 : {
						initPanels();
						break;
					}

					case 2 : {
						setupLevel();
						openPanel(1);
						break;
					}

					case 3 : {
						setupLevel();
						GameCanvas.menuState[1] = 1;
						activeMenu.children[0].setMode(7);
						activeMenu.children[0].show();
						break;
					}

					case 4 : {
						activeMenu =
							SceneNode.acquire();
						activeMenu.setMode(4);
						activeMenu.hasAction = true;
						activeMenu.show();
						setPendingState((byte) 5);
						break;
					}
				}
				ret = false;
				break;
			}

			case 55 : {
				int difficulty = cmdParams[0];
				activeMenu = SceneNode.acquire();
				activeMenu.slot = 30;
				currentLevel = difficulty;
				activeMenu.setMode(33);
				menuState[30] = difficulty;
				prepareShop();
				activeMenu.hasAction = true;
				activeMenu.param = 230 + difficulty;
				activeMenu.show();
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
				int leftLimit = cmdParams[1];
				int rightLimit = cmdParams[2];
				Creature creature =
					getActor(creatureIndex);

				creature.beginPatrol(leftLimit, rightLimit);
				ret = true;
				break;
			}

			case 58 : {
				int flag = cmdParams[0];
				dataLoaded = flag == 1;
				ret = true;
				break;
			}

			case 59 : {
				callTarget = scriptBase + cmdParams[1];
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
				int skillType = cmdParams[1];
				Creature player =
					getActor(playerIndex);
				int skillId =
					player.playerStats[skillType];
				int blockEnd;
				if ((blockEnd = cmdParams[2]) == 7) {
					flagTable[187] = skillId;
					ret = false;
					break;
				}
				if (skillId >= 0) {
					for (int i = 1; i <= 7; i += 2) {
						if (branchTable[skillId][i] != 0
							&& branchTable[skillId][i] == cmdParams[2] + 1)
							flagTable[187] =
								branchTable[skillId][i + 1];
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

		commandPos[index]++;
		// 脚本执行到末尾时结束
		if (
			commandPos[index]
			+ commandStart[index]
			>= commandStart[index + 1]
		) {
			resetTarget(index);
			ret = false;
		}
		return ret;
	}

}
