import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen extends Canvas implements Runnable, Constants {
	static Menu mainMenu = null;
	static Menu subMenu = null;
	static Menu dialogMenu = null;
	static Menu popupMenu = null;
	static int screenState;
	static Actor playerActor = null;
	static int gameMode = 0;
	static ListNode itemList = null;
	static ListNode equipmentList = null;
	static ListNode skillList = null;
	static ListNode statusList = null;
	static ListNode taskList = null;
	static int[] tempValues = new int[4];
	static int[] timerValues = new int[16];
	static int[] timerLimits = new int[16];
	static byte[] timerFlags = new byte[16];
	static short[] timerData = new short[16];
	static int money = 0;
	static int scriptCount = 0;
	static int[] scriptPos = null;
	// -1 等待触发, 0 执行命令, 1 等待计时, 5 等待数值, 6 等待模式, 7/8 结束, 9 等待离开
	static int[] cmdState = null;
	static byte[] scriptRepeat = null;
	static int[] triggerType = null;
	static int[] waitTarget = null;
	static int[] waitField = null;
	static int[] waitValue = null;
	static int[] scriptStart = null;
	static short[] argData = null;
	static short[] argOffset = null;
	static short[] cmdCodes = null;
	static short[] triggerActor = null;
	static int autoScript = -1;
	static long lastTimer = 0L;
	static DataInputStream scriptStream;
	static int mapIndex = -1;
	static int[] vars = new int[188];
	static Actor[] mapActors = null;
	static Actor[] partyActors = null;
	private static String trace = "";
	static DataInputStream pakStream;
	static byte[] headerBuffer = new byte[8192];
	static byte[] saveBuffer = new byte[8192];
	static boolean optionFlag;
	static int[][] slotInfo;
	static int sceneState = -1;
	static boolean debugMode = false;
	static int debugFlags = 0;
	static int debugStep = 0;
	static int debugPauseBit = 4;
	static int debugStepBit = 8;
	static int[] globalValues = new int[5];
	static byte[] globalFlags = {0, 0, 0, 0, 0, 0};

	private static void endTrigger(int index) {
		if (triggerType[index] == 2) {
			cmdState[index] = 9;
			return;
		}
		cmdState[index] = 8;
		if (null != playerActor && null != playerActor.target) {
			if (playerActor.target.actionType != 10) {
				playerActor.target.setAction(playerActor.target.defaultAction);
			}
			playerActor.target = null;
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
			Actor actor;
			if (null != playerActor
					&& intersects((actor = getActor(triggerActor[index])).x + actor.bounds[0] - 1 - 4,
							actor.y + actor.bounds[1] - 1 - 4,
							actor.bounds[2] + 8 + 1, actor.bounds[3] + 8 + 1,
							playerActor.x + playerActor.bounds[0], playerActor.y + playerActor.bounds[1],
							playerActor.bounds[2], playerActor.bounds[3])
					&& isKeyDown(2080) && playerActor.attrs[5] < 10) {
				playerActor.target = actor;
				triggered = true;
			}
			break;
		}
		case 2: {
			Actor actor;
			if (null != playerActor
					&& intersects((actor = getActor(triggerActor[index])).x + actor.bounds[0] - 4,
							actor.y + actor.bounds[1] - 4, actor.bounds[2] + 8, actor.bounds[3] + 8,
							playerActor.x + playerActor.bounds[0], playerActor.y + playerActor.bounds[1],
							playerActor.bounds[2], playerActor.bounds[3])) {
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
		if (lastTimer <= 1L) {
			return;
		}
		for (int i = 0; i < scriptCount; i++) {
			if (debugMode) {
				if ((debugFlags & debugPauseBit) == 0) {
					if ((debugFlags & debugStepBit) != 0) {
						if (debugStep == 1) {
							runScript(i);
							debugStep = 0;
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
		return compare(resolveOperand(leftType, leftValue, leftExtra), op,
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
			result = vars[value];
			break;
		case 2:
			result = tableValue(value, extra);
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
				if (timerValues[timer] <= 0) {
					cmdState[index] = 0;
					timerFlags[timer] = 0;
					running = true;
					break;
				}
				running = false;
				break;
			}
			case 5: {
				Actor actor;
				if ((actor = getActor(waitTarget[index])).attrs[waitField[index]] == waitValue[index]) {
					cmdState[index] = 0;
					running = true;
					break;
				}
				running = false;
				break;
			}
			case 6:
				if (gameMode != 3) {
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
				if (null != playerActor) {
					Actor actor = getActor(triggerActor[index]);
					if (!contains(playerActor.x, playerActor.y, actor.x + actor.bounds[0] - 1,
							actor.y + actor.bounds[1] - 1, actor.bounds[2] + 2, actor.bounds[3] + 2)) {
						cmdState[index] = 8;
						if (null != playerActor && null != playerActor.target) {
							playerActor.target.setAction(playerActor.target.defaultAction);
							playerActor.target = null;
						}
					}
				}
				running = false;
				break;
			default:
				break;
			}
			if (debugMode && (debugFlags & debugStepBit) != 0) {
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
			openPak("/3.pak");
			openPakEntry(mapIndex);
			scriptStream = pakStream;
			scriptCount = readValue(scriptStream, 1);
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
				triggerActor[i] = (short) readValue(scriptStream, 1);
			}
			for (int i = 0; i < scriptCount; i++) {
				triggerType[i] = readValue(scriptStream, 0);
				if (triggerType[i] == 4) {
					autoScript = i;
					cmdState[autoScript] = 0;
				}
			}
			for (int i = 0; i < scriptCount; i++) {
				scriptRepeat[i] = (byte) readValue(scriptStream, 0);
			}
			int total = 0;
			for (int i = 0; i < scriptCount; i++) {
				scriptStart[i] = total;
				total += readValue(scriptStream, 1);
			}
			scriptStart[scriptCount] = total;
			cmdCodes = new short[total];
			argOffset = new short[total];
			for (int i = 0; i < total; i++) {
				cmdCodes[i] = (short) readValue(scriptStream, 1);
			}
			short argTotal = 0;
			for (int i = 0; i < total; i++) {
				argOffset[i] = argTotal;
				argTotal += Constants.ARG_COUNTS[cmdCodes[i]];
			}
			argData = new short[argTotal];
			for (int i = 0; i < argData.length; i++) {
				argData[i] = (short) readValue(scriptStream, 1);
			}
			prepareScripts();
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
			value = (short) vars[srcValue];
			break;
		case 2:
			value = (short) tableValue(srcValue, srcExtra);
			break;
		default:
			break;
		}
		switch (op) {
		case 6:
			vars[varIndex] = value;
			return;
		case 7:
			vars[varIndex] += value;
			return;
		case 8:
			vars[varIndex] -= value;
			return;
		case 9:
			vars[varIndex] *= value;
			return;
		case 10:
			vars[varIndex] /= value;
			return;
		case 11:
			vars[varIndex] %= value;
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
		byte[] header = GameScreen.headerBuffer;
		byte[] data = GameScreen.saveBuffer;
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
			trace = new StringBuffer().append(trace).append(e.getMessage()).toString();
		}
		try {
			if (!enumeration.hasNextElement()) {
				int pos = 108;
				for (int i = 0; i < 12; i++) {
					writeInt(header, pos, vars[0 + i]);
					pos += 4;
				}
				for (int i = 0; i < 5; i++) {
					writeShort(header, pos, (short) globalFlags[i]);
					pos += 2;
				}
				for (int i = 0; i < 5; i++) {
					writeInt(header, pos, globalValues[i]);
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
							vars[0 + i] = readInt(header, pos);
						}
						pos += 4;
					}
					for (int i = 0; i < 5; i++) {
						if (!save) {
							globalFlags[i] = (byte) readShort(header, pos);
						}
						pos += 2;
					}
					for (int i = 0; i < 5; i++) {
						globalValues[i] = readInt(header, pos);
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
					data[0] = (byte) mapIndex;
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
						writeInt(data, pos, (int) timerFlags[i]);
						pos += 4;
						writeInt(data, pos, timerValues[i]);
						pos += 4;
						writeShort(data, pos, timerData[i]);
						pos += 2;
						writeInt(data, pos, timerLimits[i]);
						pos += 4;
					}
					for (int i = 12; i < 188; i++) {
						writeInt(data, pos, vars[i]);
						pos += 4;
					}
					for (int i = 0; i < 1; i++) {
						putShort(data, pos, partyActors[i].state);
						pos += 2;
						writeShort(data, pos, partyActors[i].x);
						pos += 2;
						writeShort(data, pos, partyActors[i].y);
						pos += 2;
						for (int j = 0; j < partyActors[i].stats.length; j++) {
							writeInt(data, pos, partyActors[i].stats[j]);
							pos += 4;
						}
						if (null != partyActors[i].inventory.next) {
							writeInt(data, pos, partyActors[i].inventory.next.size());
							pos += 4;
							for (ListNode node = partyActors[i].inventory.next; node != null; node = node.next) {
								writeInt(data, pos, node.id);
								pos += 4;
								writeInt(data, pos, node.amount);
								pos += 4;
							}
						} else {
							writeInt(data, pos, 0);
							pos += 4;
						}
						for (int j = 0; j < partyActors[i].attrs.length; j++) {
							writeShort(data, pos, partyActors[i].attrs[j]);
							pos += 2;
						}
					}
					writeInt(data, pos, mapActors.length);
					pos += 4;
					for (int i = 0; i < mapActors.length; i++) {
						putShort(data, pos, mapActors[i].state);
						pos += 2;
						writeShort(data, pos, mapActors[i].x);
						pos += 2;
						writeShort(data, pos, mapActors[i].y);
						pos += 2;
						for (int j = 0; j < mapActors[i].attrs.length; j++) {
							writeShort(data, pos, mapActors[i].attrs[j]);
							pos += 2;
						}
						putShort(data, pos, mapActors[i].waypointCount);
						pos += 2;
						for (int j = 0; j < mapActors[i].waypointCount; j++) {
							putShort(data, pos, mapActors[i].waypoints[j * 2]);
							pos += 2;
							putShort(data, pos, mapActors[i].waypoints[j * 2 + 1]);
							pos += 2;
						}
					}
					writeInt(data, pos, countItems(1));
					pos += 4;
					for (ListNode node = GameScreen.itemList.next; null != node; node = node.next) {
						writeInt(data, pos, node.id);
						pos += 4;
						writeInt(data, pos, node.amount);
						pos += 4;
					}
					writeInt(data, pos, countItems(2));
					pos += 4;
					for (ListNode node = GameScreen.equipmentList.next; null != node; node = node.next) {
						writeInt(data, pos, node.id);
						pos += 4;
						writeInt(data, pos, node.amount);
						pos += 4;
					}
					writeInt(data, pos, GameScreen.money);
					pos += 4;
					writeInt(data, pos, sceneState);
					pos += 4;
					writeInt(data, pos, optionFlag ? 1 : 0);
					pos += 4;
					int taskCount = taskList.size() - 1;
					writeInt(data, pos, taskCount);
					pos += 4;
					ListNode node = taskList.next;
					for (int i = 0; i < taskCount; i++) {
						writeInt(data, pos, node.id);
						pos += 4;
						writeInt(data, pos, 0);
						pos += 4;
						node = node.next;
					}
					if (pos >= 8192) {
						trace = new StringBuffer().append("\u8fc7\u957f ").append(pos).toString();
					}
					store.setRecord(recordId, data, 0, data.length);
					if (slot < 3) {
						slotInfo[slot][0]++;
						slotInfo[slot][4] = mapIndex;
						for (int i = 0; i < 3; i++) {
							slotInfo[slot][1 + i] = partyStat(0, i, 12, 1);
						}
						int infoPos = slot * 9 * 4;
						for (int i = 0; i < 9; i++) {
							writeInt(header, infoPos, slotInfo[slot][i]);
							infoPos += 4;
						}
						int headerPos = 108;
						for (int i = 0; i < 12; i++) {
							writeInt(header, headerPos, vars[0 + i]);
							headerPos += 4;
						}
						for (int i = 0; i < 5; i++) {
							writeShort(header, headerPos, (short) globalFlags[i]);
							headerPos += 2;
						}
						for (int i = 0; i < 5; i++) {
							writeInt(header, headerPos, globalValues[i]);
							headerPos += 4;
						}
						store.setRecord(1, header, 0, headerPos);
					}
				} else {
					byte[] record = store.getRecord(recordId);
					int pos = 0;
					if (record[0] >= 0) {
						mapIndex = record[0];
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
							timerFlags[i] = (byte) readInt(record, pos);
							pos += 4;
							timerValues[i] = readInt(record, pos);
							pos += 4;
							timerData[i] = readShort(record, pos);
							pos += 2;
							timerLimits[i] = readInt(record, pos);
							pos += 4;
						}
						for (int i = 12; i < 188; i++) {
							vars[i] = readInt(record, pos);
							pos += 4;
						}
						for (int i = 0; i < 1; i++) {
							partyActors[i].state = readShort(record, pos);
							pos += 2;
							partyActors[i].x = readShort(record, pos);
							pos += 2;
							partyActors[i].y = readShort(record, pos);
							pos += 2;
							for (int j = 0; j < partyActors[i].stats.length; j++) {
								partyActors[i].stats[j] = readInt(record, pos);
								pos += 4;
							}
							int count = readInt(record, pos);
							pos += 4;
							ListNode tail = partyActors[i].inventory;
							for (int j = 0; j < count; j++) {
								ListNode node;
								(node = ListNode.obtain()).id = readInt(record, pos);
								pos += 4;
								node.amount = readInt(record, pos);
								pos += 4;
								tail.insert(node);
								tail = tail.next;
							}
							for (int j = 0; j < partyActors[i].attrs.length; j++) {
								partyActors[i].attrs[j] = readShort(record, pos);
								pos += 2;
							}
						}
						pos += 4;
						for (int i = 0; i < mapActors.length; i++) {
							mapActors[i].state = readShort(record, pos);
							pos += 2;
							mapActors[i].x = readShort(record, pos);
							mapActors[i].originX = mapActors[i].x;
							pos += 2;
							mapActors[i].y = readShort(record, pos);
							mapActors[i].originY = mapActors[i].y;
							pos += 2;
							for (int j = 0; j < mapActors[i].attrs.length; j++) {
								mapActors[i].attrs[j] = readShort(record, pos);
								pos += 2;
							}
							short pointCount = readShort(record, pos);
							pos += 2;
							for (int j = 0; j < pointCount; j++) {
								short px = readShort(record, pos);
								pos += 2;
								short py = readShort(record, pos);
								pos += 2;
								mapActors[i].addWaypoint(px, py);
							}
						}
						int itemCount = readInt(record, pos);
						pos += 4;
						ListNode itemTail = GameScreen.itemList;
						for (int i = 0; i < itemCount; i++) {
							ListNode node;
							(node = ListNode.obtain()).kind = 1;
							node.id = (short) readInt(record, pos);
							pos += 4;
							node.amount = (byte) readInt(record, pos);
							pos += 4;
							itemTail.insert(node);
							itemTail = node;
						}
						int equipmentCount = readInt(record, pos);
						pos += 4;
						ListNode equipmentTail = GameScreen.equipmentList;
						for (int i = 0; i < equipmentCount; i++) {
							ListNode node;
							(node = ListNode.obtain()).kind = 2;
							node.id = (short) readInt(record, pos);
							pos += 4;
							node.amount = (byte) readInt(record, pos);
							pos += 4;
							equipmentTail.insert(node);
							equipmentTail = node;
						}
						GameScreen.money = readInt(record, pos);
						pos += 4;
						sceneState = readInt(record, pos);
						pos += 4;
						setSceneState(sceneState);
						optionFlag = readInt(record, pos) > 0;
						pos += 4;
						int taskCount = readInt(record, pos);
						pos += 4;
						for (int i = 0; i < taskCount; i++) {
							ListNode node;
							(node = ListNode.obtain()).id = readInt(record, pos);
							pos += 4;
							ListNode owner;
							(owner = taskList.find(node.id)).insert(node);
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
			trace = e.getMessage();
			result = 1;
		}
		return result;
	}
}
