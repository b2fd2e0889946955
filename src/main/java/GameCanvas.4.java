import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
extends Canvas implements Runnable, Constants{
	static Layer currentCommand;
	static SceneNode activeMenu = null;
	static SceneNode itemMenu = null;
	static Creature selectedCreature = null;
	static Graphics screenGraphics = null;
	static int[] cmdArgs = new int[4];
	static int battleState = 0;
	static int battleTimer = 0;
	static int selectedSlot = -1;
	static boolean needsRedraw;
	static Random random = new Random();
	static int cameraIndex = -1;
	static int[] flagTable = new int[188];
	static Creature iconSheet = null;
	static Creature[] playerUnits = null;
	static Creature[] units = null;
	static int sceneIndex = 0;
	static int[][][] cellTable;
	static int[][] itemTable;
	static int[][] branchTable;
	static boolean cheatEnabled = false;
	static int cheatFlags = 0;
	static int fadeTarget = 0;
	static String cheatMessage = "";
	static int flagBit = 1;
	static int flagOne = 2;
	static int flagScriptPause = 4;
	static int flagScriptStep = 8;
	static int flagFour = 16;
	// most recent key presses, newest first
	static int[] counterTable = new int[16];
	// key sequences that trigger the cheats, matched against counterTable in reverse
	static final int[][] cheatSequences = {{131072, 131072, 128, 256, 512, 1024}, {131072, 131072, 128, 128, 256, 512},
			{131072, 131072, 128, 128, 128, 128}, {131072, 131072, 128, 128, 128, 256},
			{131072, 131072, 128, 128, 128, 512}, {131072, 131072, 128, 128, 128, 1024}};
	static int[] pairCounts = new int[128];
	static int pairCount = 0;
	static int[] cursorData = null;
	static int screenState = 0;
	static int enemyCount;
	static int battleMode = 0;
	static int eventStep = 0;
	static int effectCount;
	static int alpha = 0;
	static boolean hasPending;
	static int currentLevel;
	static String labelCurrent = "";

	// writes the low 16 bits of n2 big-endian at nArr[n]
	private static void writeShort(final byte[] nArr, int n, int n2){
		int n3 = 0;
		while (n3 < 2) {
			nArr[n + 1 - n3] = (byte)(n2 & 0xFF);
			n2 >>>= 8;
			++n3;
		}
	}

	private static boolean pointInRect(final int px, final int py, final int rx, final int ry, final int width, final int height) {
		int dx = px - rx;
		int dy = py - ry;
		return dx >= 0 && dx <= width && dy >= 0 && dy <= height;
	}

	static boolean rectsOverlap(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2, final int w2, final int h2) {
		boolean bl3 = x1 < x2 ? !(x1 + w1 < x2) : !(x2 + w2 < x1);
		boolean bl4 = y1 < y2 ? !(y1 + h1 < y2) : !(y2 + h2 < y1);
		return bl3 && bl4;
	}

	private static int divide(final int n, final int n2) {
		return n / n2;
	}

	private static void draw2YesNoSelect(Graphics g, int textIndex, int itemCount, int x, int y, int stepX, int stepY, int selectIndex, int charWidth, int fontColor, int bgColor, int selectColor, int fontClr){
		resetClip(g);

		for (int i = 0; i < itemCount; ++i) {
			if (selectIndex == i) {
				drawWrappedText(g, textIndex + i, x, y, 17, selectColor, charWidth, -1);
			} 
			else {
				drawWrappedText(g, textIndex + i, x, y, 17, fontColor, charWidth, -1);
			}
			x += stepX;
			y += stepY;
		}
	}

	private static void resetClip(final Graphics g) {
		g.setClip(0, 0, 128, 149);
	}

	private static void drawFrame(final Graphics g, final int n, final int x, final int y, final int n2, final int n3, final int borderStyle, final int borderMode){
		if(borderStyle<0&&borderMode<0){
			if(n!=0){
				fillRectClipped(g, n, x, y, n2, n3);
			}
			drawRectOutline(g, 96408, x + 1, y + 1, n2 - 2, n3 - 2);
			drawRectOutline(g, 5557451, x + 2, y + 2, n2 - 4, n3 - 4);
			drawRectOutline(g, 87347, x + 3, y + 3, n2 - 6, n3 - 6);
			drawRectOutline(g, 5557451, x + 4, y + 4, n2 - 8, n3 - 8);
		}else{
			if(n!=0){
				fillRectClipped(g, n, x, y, n2, n3);
			}
		}
		resetClip(g);
	}

	static int randomRange(final int n, final int n2) {
		return Math.abs(random.nextInt()) % (n2 - n) + n;
	}

	private static void drawStaticText(Graphics g, int textIndex, int x, int y, int anchor, int fontColor){
		playTrack(textIndex);
		String text = labelCurrent;
		g.setColor(fontColor);
		g.drawString(text, x, y, anchor);
	}

	private static void drawParagraph(Graphics g, long number, int x, int y, int anchor, int fontColor, int fontColor2){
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

	private static void drawWrappedText(Graphics g, int textIndex, int x, int y, int anchor, int fontColor, int charWidth, int lineCount){
		playTrack(textIndex);

		String text = labelCurrent;
		int length=text.length();
		int n2,n3=0;
		n2=((lineCount>0)?lineCount:((length/charWidth)+1));
		for(int j=0;j<n2;++j){
			if(n3>=length){
				break;
			}
			if(n3+charWidth>=length){
				charWidth=length-n3;
			}
			g.setColor(fontColor);
			g.drawSubstring(text, n3, charWidth, x, y + j * Constants.LINE_HEIGHT, anchor);
			n3+=charWidth;
		}
	}

	private static void drawColoredText(Graphics g, int textIndex, String text, int x, int y, int charWidth, int fontColor){
		if(textIndex<0){
			return;
		}
		String text2;
		if(null!=text){
			text2=text;
		}else{
			playTrack(textIndex);
			text2=labelCurrent;
		}
		int n=text2.length();
		char[] chars=text2.toCharArray();
		int n2=0;
		int n3=fontColor;
		int nFontWidth=Constants.FONT_WIDTH;
		int nFontHeight=Constants.FONT_HEIGHT;
		int i=0;
		while(i<n){
			char ch=chars[i];
			boolean isReturnKey = ch == 'n';
			if (ch == 'R') {
				n3 = 16711680;
			} else if (ch == 'B') {
				n3 = 0;
			} else if (ch == 'W') {
				n3 = 16777215;
			} else if (ch == 'G') {
				n3 = 255;
			} else if (isReturnKey) {
				n2 += (charWidth - n2 % charWidth) % charWidth;
			} else {
				int j = n2 % charWidth;
				int n10 = n2 / charWidth;
				if (y + 3 + n10 * nFontHeight >= -Constants.FONT_HEIGHT && y + 3 + n10 * nFontHeight <= 149) {
					g.setColor(n3);
					g.drawChar(chars[i], x + j * nFontWidth, y + 3 + n10 * nFontHeight, 0);
				}
				++n2;
			}
			++i;
		}
	}

	private static void fillRectClipped(final Graphics g, final int n, final int n2, final int n3, final int n4, final int n5) {
		g.setColor(n);
		g.setClip(n2, n3, n4, n5);
		g.fillRect(n2, n3, n4, n5);
		resetClip(g);
	}

	private static void drawRectOutline(final Graphics g, final int n, final int n2, final int n3, final int n4, final int n5) {
		g.setColor(n);
		g.setClip(0, 0, 128, 149);
		g.drawRect(n2, n3, n4, n5);
	}

	static int distanceSquared(int x1, int y1, int x2, int y2) {
		return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
	}

	static int direction(int x1, int y1, int x2, int y2) {
		if (x1 == x2 && y1 == y2) {
			return -1;
		}

		int temp1;
		int temp2;
		temp1 = y2 - y1;
		temp2 = x2 - x1;
		if (Math.abs(temp1) < Math.abs(temp2)) {
			if (temp2 >= 0) {
				return 1;
			} 
			return 3;
		}
		if (temp1 >= 0) {
			return 2;
		} 
		return 0;
	}

	private static void drawNumberWithSign(
			final Graphics g, 
			int base, 
			boolean displayPositive, 
			int n3, 
			int x, 
			int y, 
			int flags){
		StringBuffer sb = new StringBuffer(Integer.toString(n3));
		if(displayPositive && n3> 0){
			sb.insert(0, "+");
		}
		char[] charArray = sb.toString().toCharArray();
		Creature iconSheet;
		iconSheet = GameCanvas.iconSheet;
		int length  = charArray.length;
		if((flags != 0) && ((flags & 4) == 0)){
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
				int cellWidth;
				if(c == '+'){
					cellWidth = base-2;
				}else if(c == '-'){
					cellWidth = base-1;
				}else{
					cellWidth = base+c-48;
				}

				int i2 = iconSheet.cellWidth(cellWidth);
				iconSheet.paintCell(g, cellWidth, x, y, 0);
				x += i2;
			}
		}
	}

	private static void drawStatusBar(Graphics g, int leftTextIdx, int rightTextIdx, int fontColor, int statValue){
		drawStaticText(g, leftTextIdx, 5, 144, 36, fontColor);
		drawStaticText(g, rightTextIdx, 123, 144, 40, fontColor);
	}

	private static int readSized(final DataInputStream dataInputStream, final int n){
		int n2=0;
		try{switch(n){
			case 0:{n2=dataInputStream.readByte();break;}
			case 1:{n2=dataInputStream.readShort();break;}
			case 2:{n2=dataInputStream.readInt();break;}
			case 3:{n2=dataInputStream.readUnsignedByte();break;}
			default:{n2=dataInputStream.readUnsignedShort();break;}
		}}catch(Exception e){
			e.printStackTrace();
		}return n2;
	}

	private static byte[] readBytes(final DataInputStream dataInputStream, final int n){
		byte[] array=new byte[n];
		try{
			dataInputStream.read(array);
		}catch(Exception e){
			e.printStackTrace();
		}
		return array;
	}

	private static void resetUnit(){
		final int n=0;
		int i=n;
		while(i<1){
			playerUnits[n].playerStats[12]=1;
	        for(int j=14;j<=19;++j){
	            playerUnits[0].playerStats[j]=-1;
	        }
	        updateStats(n);
	        playerUnits[n].playerStats[1]=0;
	        playerUnits[n].playerStats[3]=playerUnits[n].playerStats[4];
	        playerUnits[n].playerStats[5]=playerUnits[n].playerStats[6];
	        playerUnits[n].playerStats[20]=0;
	        playerUnits[n].counters[3]=0;
	        ++i;
		}
	}

	private static void unlockCells(int unitIndex, final boolean playAnimation) {
		final Creature enemy = playerUnits[unitIndex];
		final int n4 = enemy.playerStats[12];
		for(int i=0;i<n4;++i){
	        int n6;
	        if((n6=cellTable[unitIndex][i][0])>=0&&!enemy.canReach(n6)){
	            enemy.setLevelTile(n6, 1);
	            if(playAnimation){
	                queueEvent(3, unitIndex, n6, 0);
	            }
	        }
		}
	}

	private static void updateStats(int unitIndex) {
		final Creature creature;
		final int n;
		int[] array=new int[8];
		int n2,k;
		creature=playerUnits[unitIndex];
		n=playerUnits[unitIndex].playerStats[12];
		for(k=14;k<=19;++k){
	        int n7;
	        if((n7=playerUnits[unitIndex].playerStats[k])>=0){
	            n2=1;
	            while(n2<=7){
	                if(branchTable[n7][n2]!=0){
	                    final int[] array2=array;
	                    final int n8=branchTable[n7][n2];
	                    array2[n8]+=branchTable[n7][n2+1];
	                }
	                n2+=2;
	            }
	        }
		}
		creature.playerStats[0]=cellTable[unitIndex][n][3];
		creature.playerStats[2]=((n+1<cellTable[unitIndex].length)?cellTable[unitIndex][n+1][3]:0);
		creature.playerStats[4]=cellTable[unitIndex][n][4]+array[4];
		creature.playerStats[6]=cellTable[unitIndex][n][5]+array[5];
		creature.playerStats[7]=cellTable[unitIndex][n][6]+array[1];
		creature.playerStats[8]=cellTable[unitIndex][n][7]+array[2];
		creature.playerStats[9]=cellTable[unitIndex][n][8]+array[3];
		creature.playerStats[11]=cellTable[unitIndex][n][10]+array[7];
		creature.playerStats[10]=cellTable[unitIndex][n][9]+array[6];
		creature.playerStats[13]=cellTable[unitIndex][n][11];
		creature.playerStats[26]=cellTable[unitIndex][n][12];
	    if(creature.playerStats[3]>creature.playerStats[4]){
	        creature.playerStats[3]=creature.playerStats[4];
	    }
	    if(creature.playerStats[5]>creature.playerStats[6]){
	        creature.playerStats[5]=creature.playerStats[6];
	    }
	}

	private static void checkCheatCodes(){
		if(cheatEnabled){
			int nPressed=-1;
			int k=1;
			while(k<=17){
				if(isKeyJustPressed(1<<k)){
					nPressed=1<<k;
					break;
				}
				++k;
			}
			if(nPressed>=0){
				k=counterTable.length-1;
				while(k>0){
					counterTable[k]=counterTable[k-1];
					--k;
				}
				counterTable[0]=nPressed;
				k=0;
				while(k<cheatSequences.length){
					boolean b=true;
					for(int n4=0;n4<cheatSequences[k].length;++n4){
						if(counterTable[n4]!=cheatSequences[k][cheatSequences[k].length-1-n4]){
							b=false;
							break;
						}
					}
					if(b){
						System.out.println(new StringBuffer().append("Cheat Code: ").append(k).toString());
						switch(k){
							case 2:{
								int n5=0;
								while(n5<itemTable.length){
									addItemCount(n5, 1, 10);
									++n5;
								}
								playerUnits[0].playerStats[3]=1;
								break;
							}
							case 3:{
								int n6=0;
								while(n6<branchTable.length){
									addItemCount(n6, 2, 10);
									++n6;
								}
								break;
							}
							case 4:{
								for(int i=0;i<playerUnits.length;++i){
									if(playerUnits[i].counters[13]==1){
										playerUnits[i].playerStats[3]=5;
										playerUnits[i].playerStats[5]=5;
										updateStats(i);
									}
								}
								break;
							}
							case 1:{
								for(int i=0;i<playerUnits.length;++i){
									setActorDepth(i, 1);
									playerUnits[k].playerStats[12]=20;
									playerUnits[k].playerStats[1]=cellTable[k][20][3];
									updateStats(k);
								}
								resetCounts();
								break;
							}
							case 5:{
								for(int i=0;i<playerUnits.length;++i){
									if(playerUnits[i].counters[13]==1){
										advanceActor(i, 50);
									}
								}
								break;
							}
							case 0:{
								for(int n7=0;n7<10;++n7){
									playerUnits[0].setLevelTile(n7, 1);
									playerUnits[1].setLevelTile(n7, 1);
									playerUnits[2].setLevelTile(n7, 1);
									playerUnits[3].setLevelTile(n7, 1);
									playerUnits[4].setLevelTile(n7, 1);
									playerUnits[5].setLevelTile(n7, 1);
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
					fadeTarget=1;
				}
			}
			if((cheatFlags&flagOne)!=0){
				if(isKeyJustPressed(258)){
					--fadeTarget;
				}else{
					if(isKeyJustPressed(16388)){
						++fadeTarget;
					}
				}
				if(fadeTarget<0){
					fadeTarget=0;
				}
				if(fadeTarget>=46){
					fadeTarget=45;
				}
				cheatMessage=new StringBuffer().append("跳关: ").append(fadeTarget).toString();
				if(isKeyJustPressed(2080)){
					cmdArgs[2]=0;
					cmdArgs[3]=0;
					cmdArgs[0]=0;
					cmdArgs[1]=0;
					battleTimer=4;
					changeState((byte)7);
					cameraIndex=fadeTarget;
					cheatFlags^=flagOne;
					battleState=3;
					cheatMessage="跳关完成";
				}
				if(isKeyJustPressed(131072)){
					cheatFlags^=flagOne;
				}
			}else{
				if(isAnyKeyHeld(64)){
					cheatMessage="作弊关闭";
					cheatEnabled=false;
				}else{
					if(isAnyKeyHeld(65536)&&isKeyJustPressed(128)){
						if((cheatFlags&flagBit)!=0){
							cheatMessage="万能剧情值关闭";
							cheatFlags^=flagBit;
						}else{
							cheatMessage="万能剧情值打开";
							cheatFlags|=flagBit;
						}
					}else{
						if(isAnyKeyHeld(65536)&&isKeyJustPressed(256)){
							cheatMessage="跳关: ";
							cheatFlags|=flagOne;
							fadeTarget=0;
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
										for(int n8=0;n8<itemTable.length;++n8){
											addItemCount(n8, 1, 5);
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

													if((cheatFlags&flagFour)!=0){
														cheatMessage="隐藏物理层";
														cheatFlags^=flagFour;
														needsRedraw=true;
													}else{
														cheatMessage="显示物理层";
														cheatFlags|=flagFour;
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

	private static void setState(int state){
		screenState=state;
	}

	private static void updateFrame(){
		hasPending=false;
		for(int i=0;i<enemyCount;++i){
			units[i].advanceFrame();
		}
		hasPending=allUnitsIdle();
		alpha=255;
		effectCount=0;
		switch(screenState){
		case 0:
			startBattle();
			break;
		case 1:
			updateEffect();
			break;
		case 2:
			hideMenu();
			break;
		case 3:
			onTargetSelect(itemMenu);
			break;
		case 4:
			processNextEvent();
			alpha=255;
			break;
		case 5:
			runPhase();
			break;
		case 6:
			handleChoice();
			break;
		case 7:
			updateMenu();
			break;
		case 8:
			shutdownGame();
			break;
		case 10:
			tickScreen();
			break;
		case 11:
			finishScene();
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

	private static void finishScene(){
		Layer.busy=true;
		currentCommand.tick();
		if(Layer.busy){
			redrawUnits();
			currentCommand.release();
			currentCommand=null;
			setState(Layer.pending);
			cursorData[3]=1;
		}
	}

	private static void updateMenu(){
		int i = 1;
		int j = 1;
		if (hasPending) {
			for (int k = 0; k < enemyCount; ++k) {
				final Creature enemy;
				if ((enemy = units[k]).playerStats[20] == 1) {
					if ((enemy.playerStats[21] & 1) != 0) {
						enemy.counters[1] = 0;
					} else {
						i = 0;
					}
				} else {
					if (enemy.playerStats[20] == 0 && (enemy.playerStats[21] & 1) == 0) {
						j = 0;
					}
				}
			}
			if (i != 0) {
				battleMode = 0;
				executeTurnActions();
				setState(4);
				return;
			}
			if (j != 0) {
				if (cursorData[1] == 1) {
					battleMode = 1;
					executeTurnActions();
					setState(4);
					return;
				}
				if (flagTable[3] == 0) {
					battleMode = 1;
					executeTurnActions();
					setState(4);
					alpha = 255;
					return;
				}
				activeMenu = SceneNode.acquire();
				currentLevel = 4;
				activeMenu.setMode(33);
				activeMenu.hasAction = true;
				activeMenu.param = 230 + currentLevel;
				activeMenu.show();
				setState(13);
				return;
			}
			setState(12);
		}
	}
}
