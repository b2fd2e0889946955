import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, Constants 
{		
	
	static Layer currentCommand;
	static SceneNode rootMenu = null, activeMenu = null, dialogMenu = null, itemMenu = null;
	static int battleParam;
	static int battleValue;
	static short savedCode;
	static int timerValue;
	static int tickValue;
	static short savedFlags;
	static int pendingIndex = -1;
	static Cell weaponList = null;
	static Cell itemList = null;
	static Cell effectList = null;
	static byte[] byteSlots = new byte[16];
	static short[] shortSlots = new short[16];
	static int pointTotal = 0;
	static int gold = 0;
	static int selectedIndex = -1;
	static int bufferIndex = -1;
	static Image backBuffer;
	static int loadPhase = 0;
	static int[] flagTable = new int[188];
	static Image[] spriteImages = null;
	static int unitCount = 0;
	static Creature[] playerUnits = null;
	static Creature[] units = null;
	static Creature[] buildings = null;
	static Creature cacheSprite = null;
	static int callTarget = 0;
	static int[][] enemyTemplates;
	static int[][] itemTable;
	static int[][] actionTable;
	static int[][] formations;
	static boolean needsRedraw2 = true;
	static boolean needsRedraw = true;
	static int messageId = 0;
	static int[] actionArgs = new int[64];
	static int messageTimer = 0;
	static int inputReadIndex = 0;
	static int inputWriteIndex = 0;
	static int[] pairCounts = new int[128];
	static int pairCount = 0;
	static int[] cursorData = null;
	static int screenState = 0;
	static int[] partyOrder;
	static int enemyCount;
	static int activeIndex = 0;
	static Image backdropImage;
	static int cameraX = 0;
	static int battleMode = 0;
	static int eventStep = 0;
	static int activeUnitId = 0;
	static int[] enemyImageIds = new int[3];
	static int menuMode = 0;
	static int[] coordTable = new int[4];
	static int[] eventQueue3 = new int[1024];
	static int eventCount = 0;
	static int eventCursor = 0;
	static Creature activeUnit = null;
	static int actionKind = 0;
	static int actionTarget = 0;
	static int effectCount;
	static int alpha = 0;
	static int actionCost = 0;
	static int actionFlags = 0;
	static int columnCursor = 0;
	static int[] menuState = new int[36];
	static int focusIndex = -1;
	static int errorCode;
	static int activeUnitCount = 0;
	static byte[] inputBuffer = new byte[2];
	static boolean audioOn = false;
	static int columnCount;
    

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
		Cell eq;
		int enemyId = 0;
		
		switch(loadPhase) 
		{
			// allocate
			case 0:							
				backBuffer = null;
				
				if(audioOn) {
					stopMusic();
				}
				eventStep = 0;
				enemyCount = 0;
				activeUnitId = 0;
				eventCount = 0;
				eventCursor = 0;
				
				partyOrder = new int[4];
				
				clearStatModifiers();								
							
				System.gc();
				
				break;
				
			// menu labels	
			case 1:
				
				activeMenu = SceneNode.acquire();
				activeMenu.setMode(20);
				
				dialogMenu = SceneNode.acquire();
				dialogMenu.setMode(0);
				activeMenu.addChild(dialogMenu);

				itemMenu = SceneNode.acquire();
				itemMenu.setMode(21);				
				
				activeMenu.active = true;
				activeMenu.visible = true;
				itemMenu.active = false;
				itemMenu.visible = false;
				
				node = SceneNode.acquire();
				node.setMode(33);
				node.param = 233;
				node.visible = false;
				node.active = false;
				activeMenu.addChild(node);												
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
				eq = effectList;
				
				while(null != cell)
				{
					if(itemTable[cell.id][4] == 1)					
					{
						head = head.next;
						
						cell.unlink();
						cell.prev = null;
						cell.next = null;
						
						eq.insertAfter(cell);							
						eq = eq.next;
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
					if (hero.counters[13] == 1)
					{
						unit = units[allocateUnit()];
						
						for (int f = 0; f < 14; f++)
						{
							unit.counters[f] = 0;
						}
						unit.animIndex = 8 + hero.animIndex;
						unit.spawnId = unit.animIndex;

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
						unit.level.next = hero.level.next;
						
						unit.counters[1] = 1;
						unit.playerStats[20] = 0;
						unit.playerStats[27] = 3;
						enemyCount++; 
						
						if (enemyCount>=3) break;
					}
				}
				
				break;
				
			case 9:
				for(int t = 0; t < 1; t++)
				{
					Creature hero = playerUnits[0];
					int enemyImageIndex = 8 + hero.animIndex;

					if (hero.counters[13] == 1)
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
					int enemyId_2 = formations[cursorData[2]][i];
					
					unit = units[enemyCount];
					
					for(int f = 0; f < 14; f++) {
						unit.counters[f] = 0;
					}
					
					if(enemyId_2 >= 0)
					{
						unit.spawnId = 6 + enemyTemplates[enemyId_2][1];
						unit.animIndex = unit.spawnId;
						
						unit.attachImage(spriteImages[6 + enemyTemplates[enemyId_2][1]]);
						unit.setPose(0);
						unit.playerStats[21] = 0;
						unit.counters[1] = 1;	
						unit.playerStats[20] = 1;							
						
						unit.homeX = Constants.ENEMY_SLOT_X[i];
						unit.homeY = Constants.ENEMY_SLOT_Y[i];							
						unit.setPosition(unit.homeX, unit.homeY);
						
						unit.counters[3] = 6;
						if(enemyTemplates[enemyId_2][0] == 0)
						{
							unit.playerStats[27] = 0;						
						}
						else
						{
							unit.playerStats[27] = 3;						
						}
						
						unit.playerStats[3] = enemyTemplates[enemyId_2][6];
						unit.playerStats[4] = enemyTemplates[enemyId_2][6];
						unit.playerStats[5] = enemyTemplates[enemyId_2][7];
						unit.playerStats[6] = enemyTemplates[enemyId_2][7];
						
						unit.playerStats[7] = enemyTemplates[enemyId_2][8];
						unit.playerStats[8] = enemyTemplates[enemyId_2][9];
						unit.playerStats[9] = enemyTemplates[enemyId_2][10];

						unit.playerStats[13] = enemyTemplates[enemyId_2][13];
						unit.playerStats[24] = enemyTemplates[enemyId_2][25];
						for(int d = 14; d <= 19; d++) {
							unit.playerStats[d] = -1;
						}
						
						unit.playerStats[26] = enemyTemplates[enemyId_2][24];
						
						for (int p = 0; p < 2; p++) {
							if (enemyTemplates[enemyId_2][14 + p * 2] > -1) {
								unit.setLevelTile(enemyTemplates[enemyId_2][14 + p * 2], 1);
							}
						}
						
						unit.playerStats[20] = 1;
						unit.playerStats[25] = enemyId_2;
						
						enemyCount++;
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
				for(i = 0; i < enemyCount; i++) {
					addPendingUnit(units[i]);
				}
				
				for(i = 0; i < enemyCount; i++)
					partyOrder[i] = -1;
			
				// insertion sort by playerStats[13], lowest first
				for(i = 0; i < enemyCount; i++) {
					unit = units[i];
					int value = unit.playerStats[13], spot = i, j, n;
					for(j = 0; j < i; j++) {
						int b;
						if(partyOrder[j] >= 0) {
							Creature temp = units[partyOrder[j]];
							b = temp.playerStats[13];
						} else {
							b = Integer.MAX_VALUE;
						}
						if(value < b) {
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
				backdropImage = Image.createImage(bytes = readEntry(cameraX), 0, bytes.length);
				closeArchive();							
				break;							
				
			case 16:
				eventStep = -1;
				activeUnitId = partyOrder[0];
				activeUnit = units[activeUnitId];
				
				setState(12);										
				setGameMode((byte) 3);
							
				if(audioOn) {
					playTrack(inputBuffer[1]);
				} else {
					stopMusic();
				}
				break;
				
			default:
				break;
		}
						
		loadPhase++;
	}			
		
	
	private static void startBattle() 
	{
		needsRedraw = true;                		
	
		for(int i = 0; i < 4; i++) 
		{
			coordTable[i] = -1;
		}
		alpha = 255;		
				
		bufferIndex = -1;
		
		for(int i = 0; i < 4; i++) 
		{
			coordTable[i] = -1;
		}
					
		columnCursor = 0;
		
		currentCommand = Layer.acquire();
		currentCommand.state = 13;
		currentCommand.actionType = 0;
		Layer.pending = 1;
		
		activeUnit.tickTimers();
		
		chooseTurnMode();			
		
		if(activeUnit.canReach(12)) 
		{
			activeMenu.width = 6;
		}
		else
		{
			activeMenu.width = 5;						
		}			
		
		setState(11);
	}
					
	
	private static void beginAttackEffect() 
	{
		Creature unit = activeUnit;
		currentCommand = Layer.acquire();
		
		currentCommand.state = 10;
		currentCommand.actionType = 0;
		currentCommand.setParams(activeUnitId, 0, actionTarget, activeUnitId, 1);

		if(unit.effectMods[1] > 0) {		
			currentCommand.addTarget(unit);
		}	
	}
	
	private static void updateEffect() 
	{
		if(currentCommand == null) {
			beginAttackEffect();
		} else {
			Layer.busy = true;
		
			currentCommand.tick();
		
			if(Layer.busy) {
				activeUnit.playerStats[22] = 0;
		
				setState(10);
			}
		}	
	}
	
	private static void finishTurn() 
	{			
		alpha = 255;
		if(menuMode == 1) {
			planEnemyTurn();
		}	
		setState(2);
		
		currentCommand.release();
		currentCommand = null;
	}
	
	
	private static void redrawUnits() {
		for(int i = 0; i < enemyCount; i++) {
			units[i].setPosition(units[i].homeX, units[i].homeY);
		}
	}
	
	// queues the menu inputs of a computer controlled turn
	private static void planEnemyTurn() 
	{
		int skillSlot = -1;
		int sideCount = 0;
		
		int amt = randomRange(0, 100);
		final int numSkill = activeUnit.countItems();
		boolean skillChosen = false;
		
		if (activeUnit.effectMods[18] > 0) {
			sideCount = countUnitsWithStatus(activeUnit.playerStats[20]);	
		} else {
			// pick a skill by its chance, if there is enough of playerStats[5] to pay for it
			for (int t = 0; t < numSkill; t++) {
				int chance = enemyTemplates[activeUnit.playerStats[25]][15 + 2 * t];
				if ((amt -= chance) < 0) {
					int skill = enemyTemplates[activeUnit.playerStats[25]][14 + 2 * t];
					if (activeUnit.playerStats[5] >= actionTable[skill][2]) {
						skillChosen = true;
						skillSlot = t;
						break;
					}
					amt += chance;
				}
			}
		}
		
		int mode;
		if (activeUnit.playerStats[20] == 0) {
			if (activeUnit.effectMods[18] <= 0 || sideCount <= 1) {
				mode = 1;
			} else {
				mode = 0;
			}
		} else if (activeUnit.effectMods[18] > 0 && sideCount > 1) {
			mode = 1;
		} else {
			mode = 0;
		}
		
		int targetCount = countUnitsWithStatus(mode);
		int command2;
		if (activeUnit.effectMods[18] > 0 && sideCount > 1)
		{	
			command2 = randomRange(0, targetCount - 1);
		} else {		
			command2 = randomRange(0, targetCount);
		}
		
		inputWriteIndex = 0;
		inputReadIndex = 0;
		
		if (skillChosen)
		{
			queueInput(4, 0);
			queueInput(1, 1);
			queueInput(2, 0);
			queueInput(1, skillSlot);
			queueInput(2, 0);
			queueInput(1, command2);
			queueInput(2, 0);
		}
		else 
		{
			queueInput(4, 0);
			queueInput(1, 0);
			queueInput(2, 0);
			queueInput(1, command2);
			queueInput(2, 0);
		}
		
		menuState[15] = 0;
	}

	private static void hideMenu() {
		alpha = 255;
		if(null != activeMenu) {
			activeMenu.update();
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
					SceneNode temp = node.children[1];
					temp.show();
					columnCount = 2;
					
					return;							
				}
								
				before = menuState[node.slot];				
				
				cycleSelection(node.slot, node.width, isKeyJustPressed(4112), isKeyJustPressed(1032), isKeyJustPressed(2080), true);
												
				if(before != menuState[node.slot]) {										
					needsRedraw2 = true;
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
				needsRedraw2 = true;
				setState(7);
				
				return;			
		}				
		
		if(focusIndex >= 0 && coordTable[0] >= 0 && focusIndex != coordTable[0]) {
			startFleeEffect();
			return;
		} 
		
		switch (focusIndex) 
		{				
			case 0:	
				actionKind = 0;

				if (activeUnit.effectMods[18] > 0) {
					int oneMoreHero;
					actionFlags = 40;							

					if(countUnitsWithStatus(activeUnit.playerStats[20]) > 1)
					{
						oneMoreHero = 1;
					}
					else
					{
						oneMoreHero = 2;
					}
					
					actionFlags |= oneMoreHero;						
				} else {
					actionFlags = 34;			
				}

				callTarget = selectUnitsByFilter(actionFlags);	
				
				activeIndex = findNextUnit(activeUnitId, 1, true);				
										
				actionCost = 1;
				setState(3);
				return;
									
			case 1:
				
				actionKind = 1;
				
				if(activeUnit.countItems() > 0) {
					dialogMenu.setMode(28);
					dialogMenu.gap = activeUnitId;
					dialogMenu.show();
					dialogMenu.visible = menuVisible;
					return;
				} 				
				
				errorCode = 180;	
				dialogMenu.setMode(19);
				dialogMenu.show();
									
				return;
																				
			case 2:
				
				actionKind = 2;
								
				if(effectList.count() - 1 > 0) 
				{
					dialogMenu.setMode(30);
					dialogMenu.show();
					dialogMenu.visible = menuVisible;
					
					dialogMenu.children[0].show();				
																				
					return;
				}	
				
				errorCode = 181;
				dialogMenu.setMode(19);
				dialogMenu.show();			
				
				return;
				

			case 3:
				
				dialogMenu.setMode(29);
				dialogMenu.show();
				dialogMenu.children[0].show();
				
				return;
				
				
			case 4:
				if(cursorData[0] > 0) {
					if(randomRange(0, 100) >= 50) 
					{
						actionKind = 3;
						messageId = 185;
					} else {
						actionKind = 4;
						messageId = 186;
					}
				} else {
					actionKind = 5;
					messageId = 187;									
				}
								
				messageTimer = 20;
				
				setMenuPage(1);
				setState(6);
				 			 
				break;
				
			case 5:
				actionKind = 1;
								
				actionTarget = 12;
								
				if(Math.abs(actionTable[actionTarget][2]) > gold) 
				{
					errorCode = 166;
					dialogMenu.setMode(19);
					dialogMenu.show();
										
					node.timer = 1;
					return;
				}
								
				actionFlags = getActionFlags(1, actionTarget);			
				
				callTarget = selectUnitsByFilter(actionFlags);								
				
				actionCost = actionTable[actionTarget][1];
								
				activeIndex = findNextUnit(activeUnitId, 1, true);	
				
				setState(3);							
				return;
		}
	}
	
	private static void startFleeEffect() {
		currentCommand = Layer.acquire();
		currentCommand.state = 12;
		currentCommand.actionType = 0;
		currentCommand.extra = coordTable[3];
		
		cursorData[3] = 0;                		
		Layer.pending = 2;
		setState(11);
	}
	
	
	// steps through the units until one whose bit is set in callTarget; without wrap it gives -1 once back at the start
	private static int findNextUnit(int currentId, int direction, boolean wrap) { 
		int index = currentId;
    	do {
    		index = ((index + direction) + enemyCount) % enemyCount;
    		
    		if(!wrap && index == currentId) {
    			return -1;
    		}
    	} while((callTarget & (1 << index)) == 0);
    	
    	return index;
    }
	
	// ..select target
	static void onTargetSelect(SceneNode node) {
		needsRedraw = true;
		alpha = 255;

		switch(menuMode) {
			case 0:
				if	(isKeyJustPressed(262144)) {
					setState(2);	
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
				startFleeEffect();					
				return;
			}
			Cell command;
			switch(actionKind) {
				case 1:
				
					command = activeUnit.level.find(actionTarget);
					
					// the cost is paid from playerStats[5], or from gold when it is negative
					if(actionTable[actionTarget][2] >= 0) {
						activeUnit.playerStats[5] -= actionTable[actionTarget][2];
					} else {
						gold -= Math.abs(actionTable[actionTarget][2]);
					}
																											
					command.level++;					
					
					if(activeUnit.playerStats[20] == 0) {
						tryEvolve(activeUnit.playerStats[25], command);	
					}					
						
					break;
					
				case 2:					
					addItemCount(actionTarget, 5, -1);					
					break;
			}
			
			menuState[15] = 0;
			
			currentCommand = Layer.acquire();
			currentCommand.state = 0;
			currentCommand.actionType = 0;
			currentCommand.setParams(activeUnitId, actionKind, actionTarget, activeIndex, actionCost);
			effectCount = 0;

			setState(8);		
		}
	}


	private static void tryEvolve(int unitType, Cell cell) {
		int required;
		if((required = actionTable[cell.id][10]) < 0 || actionTable[cell.id][9] < 0) {	
			return;
		}						
		
		if(cell.level >= required) {
			actionArgs[0] = 17;
			actionArgs[1] = 1;
			actionArgs[2] = unitType;
			actionArgs[3] = cell.id; 			
			
			cell.id = actionTable[cell.id][9];
		}		
	}	
	
	private static void startTrade() {
		for(int i = 0; i < 4; i++) {
			units[i].playerStats[22] = 0;
		}
	}
	
	
	private static void updateTurn() {

		switch(battleMode) {
			case 0:
			{
				int goldGain = 0;
				int[] attackEnemies = new int[1];
				pairCount = 0;
				
				for(int k = 0; k < 3; k++)
				{
					int enemyCounter;
					if((enemyCounter = formations[cursorData[2]][k]) >= 0) 
					{					
						int bonus = (flagTable[0] == 0 ? 1 : 4);					
											
						goldGain += enemyTemplates[enemyCounter][3] * bonus;
																
						for(int m = 0; m < 1; m++)
						{
							int x;
							if((playerUnits[m].playerStats[21] & 1) != 0 || playerUnits[m].counters[13] != 1 || playerUnits[m].playerStats[12] >= 45) {
								x = 0;
							} else {
								x = 100;
							}
							
							int share = x * (10 - Math.min(10, Math.max(0, playerUnits[m].playerStats[12] - enemyTemplates[enemyCounter][2]))) / 10;
							int scale = (flagTable[0] == 0 ? 1 : 2);
							attackEnemies[m] += enemyTemplates[enemyCounter][5] * scale * share / 100;
						}																			
						
						// item drops
						for(int n = 0; n < 3; n++)
						{
							int itemCode;
							int chance;
							
							if((itemCode = enemyTemplates[enemyCounter][18 + (n << 1)]) >= 0
									&& (chance = enemyTemplates[enemyCounter][19 + (n << 1)]) > 0
									&& randomRange(0, 100) <= chance)
							{
								addPairCount(itemCode, 1);
							}
						}
					}
				}	
				
				for(int c = 0; c < pairCount; c++)
				{
					int type = getItemType(pairCounts[c << 1] & 0xFFFF);
					int itemId = getItemIndex(pairCounts[c << 1]);
					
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
					if(attackEnemies[0] > 0) 
					{
						queueEvent(0, 0, attackEnemies[0], 0);
						advanceActor(0, attackEnemies[0]);					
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
			
			activeUnitId = partyOrder[eventStep % (enemyCount)];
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
	
	private static void queueEvent(int list, int command, int actor, int count) {
		int base = eventCount << 2;
		eventQueue3[base + 0] = list;
		eventQueue3[base + 1] = command;
		eventQueue3[base + 2] = actor;
		eventQueue3[base + 3] = count;
		eventCount++;
	}
}
