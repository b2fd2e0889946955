import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable, Constants {

	static SceneNode activeMenu=null;
	static SceneNode dialogMenu=null;
	static SceneNode dialogMenu2=null;
	static int cursorTimer;
	static int cursorState;
	static int cursorY;
	static short boardX;
	static short boardY;
	static short boardW;
	static short boardH;
	static Creature currentSprite=null;
	static Creature controlActor=null;
	static int selectedIndex=-1;
	static Cell weaponList=null;
	static Cell armorList=null;
	static Cell consumableList=null;
	static Cell activeRoute=null;
	static Cell effectList=null;

	static Graphics screenGraphics=null;
	static byte[] flags=new byte[16];
	static short[] scratchShorts=new short[16];

	static int eventTimer=0;

	static int gold=0;

	static int battleState=0;
	static int battleTimer=0;
	static int[] commandState=null;
	static int bufferIndex=-1;
	static int checksum=0;
	static byte[] dataBuffer;

	static boolean needsRedraw;
	static Image[] tileImages;
	static DataInputStream animStream;
	static int loadPhase=0;
	static int cameraIndex=-1;
	static int cameraTarget=-1;

	static int[] flagTable=new int[188];
	static int cameraLimit=-1;
	static Creature[] actors=null;
	static Image[] spriteImages=null;
	static boolean[] flagsArray=null;
	static Image backgroundImage=null;

	static Creature[] playerUnits=null;
	static Creature[] units=null;
	static Creature[] buildings=null;
	static Creature cacheSprite=null;

	static int cameraPanX=0;
	static int cameraPanY=0;
	static int screenWidth=128;
	static int cameraPanLimit=0;

	static int[][] enemyTemplates;
	static int[][][] cellTable;
	static int[][] itemTable;
	static int[][] actionTable;
	static int[][] formations;
	static int[][] branchTable;
	static int[][] mapRowsE;
	static int levelScore=0;
	static int scrollLimit=0;
	static int extraCount=0;
	static boolean needsRedraw2=true;
	static boolean exitRequested=false;

	static DataInputStream dataStream;
	static boolean dataLoaded;
	static int dataCount;
	static int enemyCount;

	static Image backdropImage;

	static int cameraX=0;
	static int battleMode=0;

	static int alpha=0;
	static int[] menuState=new int[36];

	static int[] dirtyA;
	static int[] dirtyB;
	static int[] dirtyC;
	static int[] dirtyD;

	static boolean paused=false;

	static Image fadeImage;
	static byte[] inputBuffer=new byte[2];
	static byte[][] graphicsTable;
	static boolean inputPending=false;

	static Player musicPlayer;
	static int currentTrackId;

	static int[] extraStats=new int[5];
	public static boolean sendFinished;
	static int levelIndex;
	static String labelOne="";
	static String labelThree="";
	static byte[] byteVariables={0,0,0,0,0,0};
	static String configText=null;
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

	private static Cell findItem(int level,int id){
		Cell item=null;
		switch(level){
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
		Cell cursor=null;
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
					cursor=GameCanvas.lookupList(itemType,itemId);
					cursor.link(item);
				}else{
					// amounts are kept within 0..100; an empty entry is removed
					int newCount=item.amount+count;
					newCount=Math.min(newCount,100);
					newCount=Math.max(newCount,0);
					item.amount=(byte)newCount;
					if(0==item.amount){
						item.clear();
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
		int runValue=0;
		switch(itemType){
			case 0:
			case 1:
			case 2:
			case 4:
				item=findItem(itemType,itemId);
				if(null!=item){runValue=item.amount;}
				break;
			case 3:
				runValue=GameCanvas.gold;
				break;
		}
		return runValue;
	}

	private static void loadLevelData() {
		openArchive("/0.pak");
		seekEntry(0);
		enemyTemplates = readIntTable(dataStream);
		int[][] tmp = readIntTable(dataStream);
		cellTable = new int[1][46][];
		for (int x = 0, y = 0, z = 0; z < tmp.length; z++) {
			cellTable[x][y] = tmp[z];
			tmp[z] = null;
			y++;
			if (y == 46) {
				x++;
				y = 0;
			}
		}
		itemTable = readIntTable(dataStream);
		actionTable = readIntTable(dataStream);
		formations = readIntTable(dataStream);
		mapRowsE = readIntTable(dataStream);
		branchTable = readIntTable(dataStream);
		levelScore = itemTable.length;
		scrollLimit = branchTable.length;
		closeArchive();
	}

	// 65535 stands for money; other ids are split by the table sizes
	private static int getIndexType(int id) {
		int runValue = 0;
		if (id == 65535) {
			runValue = 3;
		} else if (id < levelScore) {
			runValue = 1;
		} else if (id < levelScore + scrollLimit) {
			runValue = 2;
		} else if (id < levelScore + scrollLimit + extraCount) {
			runValue = 0;
		} else {
			runValue = 4;
		}
		return runValue;
	}

	private static int getLocalIndex(int id) {
		int runValue = 0;
		if (id == 65535) {
			runValue = 0;
		} else if (id < levelScore) {
			runValue = id;
		} else if (id < levelScore + scrollLimit) {
			runValue = id - levelScore;
		} else if (id < levelScore + scrollLimit + extraCount) {
			runValue = id - levelScore - scrollLimit;
		} else {
			runValue = id - levelScore - scrollLimit - extraCount;
		}
		return runValue;
	}

	// runs one step of the staged loading per call
	private static void advanceLoadStep() {
		try {
			System.gc();
			switch (loadPhase) {
				case 0:
					releaseImages();
					updateMainMenu();
					clearUnitSelection();
					unloadMap();
					initResources();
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
							playerUnits[i].level=Cell.acquire();
							playerUnits[i].level.id=-1;
							playerUnits[i].level.amount=-1;
							playerUnits[i].playerStats=new int[28];
							playerUnits[i].collisionBox[0]=-6;
							playerUnits[i].collisionBox[1]=-10;
							playerUnits[i].collisionBox[2]=12;
							playerUnits[i].collisionBox[3]=12;
						}
					}
					switch (battleState) {
						case 0:
							resetState();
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
					dirtyA = null;
					dirtyB = null;
					dirtyC = null;
					dirtyD = null;
					System.gc();
					dirtyA = new int[branchTable.length];
					dirtyB = new int[itemTable.length + branchTable.length];
					dirtyC = new int[itemTable.length + branchTable.length];
					dirtyD = new int[itemTable.length + branchTable.length];
					break;
				case 4:
					if ((battleTimer & 2) != 0) {
						resetUnit();
					}
					break;
				case 6:
					for (int i=0;i<1; i++) {
						playerUnits[0].counters[5]=0;
					}
					break;
				case 8:
					flagsArray = new boolean[13];
					for (int i = 0; i < flagsArray.length; i++) {
						flagsArray[i] = false;
					}
					ScrollOperation2();
					break;
				case 10: {
					openArchive("/2.pak");
					seekEntry(cameraIndex);
					animStream = dataStream;
					int startIndex = 0;
					cameraTarget = readSized(animStream, startIndex);
					int enemyId = 0;
					cameraLimit = readSized(animStream, enemyId);
					actors = new Creature[ cameraLimit];
					int enemyX = 0, enemyY = 0, enemyType = 0, sizeStyle = 0, crashStyle = 0;
					for (int i = 0; i <  cameraLimit; i++) {
						enemyType = readSized(animStream, 0);
						enemyId = readSized(animStream, 0);
						flagsArray[enemyId] = true;
						sizeStyle = readSized(animStream, 1);
						actors[i] = new Creature(enemyType, enemyId, sizeStyle);
						actors[i].attachment = new Creature(9, 9, 0);
						enemyX = readSized(animStream, 1);
						enemyY = readSized(animStream, 1);
						for (int j = 0; j < actors[i].collisionBox.length; j++) {
							actors[i].collisionBox[j] = (short) readSized(animStream, 1);
						}
						crashStyle = readSized(animStream, 0);
						actors[i].setPosition(enemyX, enemyY);
						if (0 != crashStyle) {
							actors[i].hitBox = new short[crashStyle];
							for (int j = 0; j < crashStyle; j++) {
								actors[i].hitBox[j]=(short)readSized(animStream,1);
							}
						}
					}
					closeArchive();
					animStream=null;
					for (int i=0;i<1;i++) {
						playerUnits[i].counters[1]=1;
					}
					break;
				}
				case 11:
					if (cameraTarget >= 0) {
						loadMap();
					} else {
						checksum = 0;
					}
					break;
				case 12:
					if (cameraTarget >= 0) {
						for (int i = 0; i < checksum - 1; i++) {
							openArchive("/4.pak");
							boolean hasLd = false;
							for (int j = 0; j < i; j++) {
								if (dataBuffer[i] == dataBuffer[j]) {
									tileImages[i] = tileImages[j];
									hasLd = true;
									break;
								}
							}
							if (hasLd == false) {
								seekEntry(dataBuffer[i]);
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
						playerUnits[i].counters[2] = 1;
					}
					for (int i = 0; i < cameraLimit; i++) {
						actors[i].attachImage(spriteImages[actors[i].animIndex]);
						actors[i].attachment.attachImage(spriteImages[9]);
						if(actors[i].animIndex >= 0 && actors[i].animIndex <= 0){
							actors[i].counters[2]=1;
						}else{
							actors[i].counters[2]=0;
						}
					}
					if (null == backgroundImage) {
					}
					break;
				case 14:
					drawBackdrop2();
					break;
				case 15: {
					openArchive("/1.pak");
					seekEntry(cameraIndex + 1);
					loadSpriteTable(dataStream);
					closeArchive();
					break;
				}
				case 16: {
					units = new Creature[4];
					buildings = new Creature[4];
					for(int i=0;i<4;i++){
						units[i]=new Creature(6,6,-1);
						buildings[i]=new Creature(1,1,-1);
						units[i].level=Cell.acquire();
						units[i].level.id=-1;
						units[i].level.amount=-1;
						units[i].effectMods=new int[42];
						units[i].playerStats=new int[28];
					}
					cacheSprite=new Creature(1,1,-1);
					break;
				}
				case 17:
					resetGame();
					loadPack();
					if (GameCanvas.bufferIndex >= 0) {
						commandState[GameCanvas.bufferIndex]=0;
						while(commandState[GameCanvas.bufferIndex]!=8){
							updateState(GameCanvas.bufferIndex);
						}
					}
					break;
				case 19: {
					openArchive("/5.pak");
					byte[] bgData;
					backdropImage = Image.createImage(bgData = readEntry(cameraX),
							0, bgData.length);
					closeArchive();
					break;
				}
				case 20: {
					switch (battleState) {
						case 3: {
							syncRecordStore(false,menuState[13]);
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
					if (dataLoaded) {
						dataCount = 40;
					}
					if(inputPending){
						playTrack(inputBuffer[0]);
					}else{
						stopMusic();
					}
					if (dataLoaded) {
						dataCount = 40;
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
			int ldId;
			if((ldId=readSized(data, 3))==0xff)return false;
			int frmCount;int offset=0;
			frmCount=readSized(data,4);
			Creature.frameRects[ldId]=readBytes(data,frmCount<<2);
			int partNum=readSized(data, 3);
			Creature.partOffsets[ldId]=new short[partNum+1];
			offset=0;
			for(int m=1;m<=partNum;m++){
				offset+=4*readSized(data, 3);
				Creature.partOffsets[ldId][m]=(short) offset;
			}
			Creature.partTable[ldId] = readBytes(data, offset);
			System.gc();
			int frameNum = readSized(data,3);
			Creature.frameStarts[ldId] = new short[frameNum + 1];
			offset = 0;
			for (int m = 1; m <= frameNum; m++) {
				offset+=readSized(data, 3);
				Creature.frameStarts[ldId][m]=(short) offset;
			}
			Creature.cellIndices[ldId] = readBytes(data, offset);
			Creature.cellDurations[ldId] = readBytes(data, offset);
			Creature.cellOffsets[ldId] = readBytes(data, offset << 1);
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

	private static void updateScroll2(){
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
		alpha=0;
		if (activeMenu==null) {
			if(flagTable[4]==1){
				flagTable[4]=0;
				for(int i=0;i< enemyCount;i++){
					if(units[i].playerStats[20]==0){
						resetActorTimers(units[i]);
						units[i].setPose(0);
						units[i].looping=true;
					}
				}
				drawBackground();
				enterState(12);
			}else{
				battleMode=1;
				executeTurnActions();
				enterState(4);
				alpha=255;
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
		drawScreenFrame(graphics,menu,3,Constants.panelStyle);
	}

	static void updateSelection2(SceneNode sMenu){
		int width=sMenu.width;
		int initValue=sMenu.slot;
		int value=computeSlide(initValue,width,
				isKeyJustPressed(sMenu.rangeData[0]),isKeyJustPressed(sMenu.rangeData[1]),
				isKeyJustPressed(sMenu.rangeData[2]),sMenu.ranged);
		if(isKeyJustPressed(1032)){
			menuState[initValue]=(value+width-4)%width;
		}else if(isKeyJustPressed(4112)){
			menuState[initValue]=(value+4)%width;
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
		needsRedraw2=true;
		switch(levelIndex){
			case 0:
				int totalMsg=0;
				boolean seedMsg=(extraStats[menuState[30]]&0xFF)==1;
				totalMsg=seedMsg?(( extraStats[menuState[30]]&0xFF00)>>8)+1:
						( extraStats[menuState[30]]&0xFF00)>>8;
				configTextAlt=null;
				configTextAlt=configText;
				int lineNum=0;
				if(totalMsg>1){
					lineNum=2;
					configTextAlt+="n已发送"+byteVariables[menuState[30]]+"条，需再发送"
							+(totalMsg-byteVariables[menuState[30]])+"条短信。";
					if((extraStats[menuState[30]]&0xFF)==1
							&&byteVariables[menuState[30]]==0){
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
					paused=false;
					exitRequested=true;
				}
				break;
			case 1:
				resetStage();
				sendFinished=false;
				levelIndex=2;
				break;
			case 2:
				if(!sendFinished){
					SmsSender.send(labelOne, labelThree);
				}
				break;
			case 3:
				if(isKeyJustPressed(786432)){
					levelIndex=0;
					node.finish();
					exitRequested=true;
					node.visible=false;
				}
				break;
			case 4:
				if(isKeyJustPressed(786432)){
					levelIndex=0;
					node.finish();
					exitRequested=true;
					node.visible=false;
				}
				break;
		}
	}
}
