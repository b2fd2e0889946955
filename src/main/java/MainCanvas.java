import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas
implements Runnable, GameConstants {
    static int gameState;

    static short camX;
    static short camY;
    static Actor controlActor;
    static int camMode;
    static Graphics screenGraphics;

    static int[] channelValue;
    static int[] channelStart;
    static byte[] flags;
    static short[] scratchShorts;

    static int battleState;
    static int bufferIndex;
    static long frameTime;
    static int loadStep;
    static int loadTotal;
    static byte exitState;
    static int[] flagTable;
    static Actor[] actors;
    static int unitCount;

    static Actor[] pendingUnits;

    static Actor[] playerUnits;
    static int cacheCount;
    static boolean pageReady;

    static int choiceIndex;
    static int choiceCursor;
    static int choiceLast;
    static int flagOne2;

    static int dialogId;
    static int pageIndex2;
    static int dialogPos;
    static int callTarget;
    static int scrollOffset;
    static int callKind;
    static int[] gridOffsets;
    static int branchSlot;
    static int menuAction;

    static int animTimer;
    static int animFrame;
    static int animCount;
    static int animOffset;
    static int animStep;
    static int animLimit;
    static int animFlag;
    static int[] eventQueue2;
    static int eventRead;
    static int eventWrite;

    static int textLength;
    static int inputLast;
    static char[] textChars;
    static int textIndex;
    static int menuItemCount;
    static int lineWidth;
    static int lineStart;
    static int lineEnd;
    static boolean menuEnabled;
    static int menuWaiting;
    static int enemyCount;
    static int[] menuState;
    static int activeUnitCount;
    static String labelCurrent;

    static {
        controlActor = null;
        camMode = 0;
        screenGraphics = null;
        channelValue = new int[16];
        channelStart = new int[16];
        flags = new byte[16];
        scratchShorts = new short[16];
        battleState = 0;
        bufferIndex = -1;
        frameTime = 0L;
        loadStep = 0;
        loadTotal = 0;
        exitState = 0;
        flagTable = new int[188];
        actors = null;
        unitCount = 0;
        pendingUnits = new Actor[256];
        playerUnits = null;
        cacheCount = 0;
        pageReady = true;
        choiceIndex = -1;
        choiceCursor = -1;
        choiceLast = -1;
        flagOne2 = 0;
        dialogId = 0;
        pageIndex2 = 0;
        dialogPos = 0;
        callTarget = 0;
        scrollOffset = 0;
        callKind = 0;
        gridOffsets = new int[3];
        menuAction = -1;
        animTimer = 0;
        animFrame = 0;
        animCount = 0;
        animOffset = 0;
        animStep = 0;
        animLimit = 0;
        animFlag = 0;
        eventQueue2 = new int[128];
        eventRead = 0;
        eventWrite = 0;
        textLength = 0;
        inputLast = 0;
        textIndex = 0;
        menuItemCount = 3;
        lineWidth = 128;
        lineStart = 0;
        lineEnd = 0;
        menuEnabled = false;
        menuWaiting = 0;
        menuState = new int[36];
        activeUnitCount = 0;
        labelCurrent = "";
    }

    private static void setChannelState(int index, int type, int var, int time) {
        switch (type) {
            case 0: {
                channelValue[index] = time;
                channelStart[index] = time;
                flags[index] = 1;
                scratchShorts[index] = (short)var;
                if (scratchShorts[index] < 0) {
                    return;
                }
                flagTable[scratchShorts[index]] = time;
                return;
            }
            case 1: {
                flags[index] = 4;
                scratchShorts[index] = (short)var;
                return;
            }
            case 2: {
                flags[index] = 3;
                scratchShorts[index] = (short)var;
                return;
            }
            case 3: {
                flags[index] = 1;
                scratchShorts[index] = (short)var;
                return;
            }
            case 4: {
                flags[index] = 0;
                channelValue[index] = 0;
                scratchShorts[index] = -1;
                return;
            }
        }
    }

    private static void updateChannels() {
        for (int i = 0; i < 16; ++i) {
            if (flags[i] != 1) continue;
            if (channelStart[i] > 0) {
                int n = i;
                channelValue[n] = channelValue[n] - 1;
            } else {
                int n = i;
                channelValue[n] = channelValue[n] + 1;
            }
            if (scratchShorts[i] < 0) continue;
            flagTable[scratchShorts[i]] = channelValue[i];
        }
    }

    private static void resetChannels(int type) {
        int start = 0;
        int loop = 0;
        switch (type) {
            case 0: {
                start = 0;
                loop = 12;
                break;
            }
            case 1: {
                start = 12;
                loop = 16;
                break;
            }
            case 2: {
                start = 0;
                loop = 16;
            }
        }
        for (int i = start; i < loop; ++i) {
            channelValue[i] = 0;
            channelStart[i] = 0;
            flags[i] = 0;
            scratchShorts[i] = -1;
        }
    }

    private static int allocChannel(int time) {
        for (int i = 0; i < 4; ++i) {
            if (flags[12 + i] != 0) continue;
            flags[12 + i] = 1;
            channelValue[12 + i] = time;
            channelStart[12 + i] = time;
            return 12 + i;
        }
        return -1;
    }

    private static void resetActorTimers(Actor a) {
        a.playerStats[3] = a.playerStats[4];
        a.playerStats[5] = a.playerStats[6];
        a.playerStats[21] = 0;
        for (int i = 25; i <= 41; ++i) {
            a.effectMods[i] = 0;
        }
    }

    private static void setActorFrame(int p, int v, boolean b) {
        Actor a = MainCanvas.getActor(p);
        a.setPose(v);
        a.looping = b;
        a.lastPose = v;
    }

    private static void moveActor(int p, int dx, int dy) {
        Actor a = null;
        (a = MainCanvas.getActor(p)).addDrop(dx, dy);
    }

    private static void setActorPosition(int p, int x, int y) {
        Actor a = null;
        (a = MainCanvas.getActor(p)).setPosition(x, y);
        if (a.counters[4] == 1 && camMode == 2) {
            MainCanvas.updateScroll3();
        }
    }

    private static void setActorParams(int p, int var, int val) {
        Actor a = null;
        (a = MainCanvas.getActor(p)).recordMove((byte)var, (short)val);
    }

    private static void setActorDirection(int p, int dir, boolean b) {
        Actor a = null;
        (a = MainCanvas.getActor(p)).counters[0] = (short)dir;
        if (b) {
            a.pathDone = false;
        }
    }

    // Negative indices select player units (-1 is the first), others select scene actors.
    private static Actor getActor(int index) {
        boolean neg = index < 0;
        Actor ret = null;
        if (neg) {
            int n = Math.abs(index) - 1;
            if (n < 1) {
                ret = playerUnits[n];
            }
        } else if (index < actors.length) {
            ret = actors[index];
        }
        return ret;
    }

    private static int toActorIndex(int index) {
        int ret = Math.abs(index) - 1;
        return ret;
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
            if (choiceIndex >= 0 || choiceCursor >= 0) {
                MainCanvas.moveTowardTarget(controlActor);
                return;
            }
            controlActor.handleInput();
        }
    }

    private static void moveTowardTarget(Actor cActor) {
        if (cActor.posX == choiceIndex && cActor.posY == choiceCursor) {
            boolean hited = false;
            for (int i = 0; i < actors.length; ++i) {
                Actor a;
                if ((a = actors[i]).counters[0] == 4 || a.counters[1] != 1 || !rectsOverlap(a.posX + a.collisionBox[0], a.posY + a.collisionBox[1], a.collisionBox[2], a.collisionBox[3], cActor.posX + cActor.collisionBox[0], cActor.posY + cActor.collisionBox[1], cActor.collisionBox[2], cActor.collisionBox[3])) continue;
                hited = true;
            }
            if (!hited) {
                MainCanvas.stopActor(cActor);
            } else {
                choiceIndex = -1;
                choiceCursor = -1;
            }
            return;
        }
        if (cActor.posX > choiceIndex) {
            int n = cActor.posX;
            cActor.posX = n - Math.min(4, cActor.posX - choiceIndex);
        } else if (cActor.posX < choiceIndex) {
            int n = cActor.posX;
            cActor.posX = n + Math.min(4, choiceIndex - cActor.posX);
        }
        if (cActor.posY > choiceCursor) {
            int n = cActor.posY;
            cActor.posY = n - Math.min(4, cActor.posY - choiceCursor);
        } else if (cActor.posY < choiceCursor) {
            int n = cActor.posY;
            cActor.posY = n + Math.min(4, choiceCursor - cActor.posY);
        }
    }

    private static void stopActor(Actor cActor) {
        cActor.counters[5] = 0;
        cActor.state -= 8;
        choiceIndex = -1;
        choiceCursor = -1;
    }

    static int computeSlide(int x, int y, int w, int h, int dir, int sl) {
        int ret = -1;
        int hited = -1;
        int dx = x;
        int dy = y;
        int dw = w;
        int dh = h;
        switch (dir) {
            case 0: {
                dy -= sl;
                dh += sl;
                break;
            }
            case 1: {
                dw += sl;
                break;
            }
            case 2: {
                dh += sl;
                break;
            }
            case 3: {
                dx -= sl;
                dw += sl;
                break;
            }
        }
        for (int i = 0; i < actors.length; ++i) {
            Actor a;
            if ((a = actors[i]).counters[1] != 1 || !MainCanvas.rectsOverlap(dx, dy, dw, dh, a.posX + a.collisionBox[0], a.posY + a.collisionBox[1], a.collisionBox[2], a.collisionBox[3])) continue;
            switch (dir) {
                case 0: {
                    hited = Math.max(hited, y - (a.posY + a.collisionBox[1] + a.collisionBox[3]));
                    break;
                }
                case 1: {
                    hited = Math.max(hited, a.posX + a.collisionBox[0] - (x + w));
                    break;
                }
                case 2: {
                    hited = Math.max(hited, a.posY + a.collisionBox[1] - (y + h));
                    break;
                }
                case 3: {
                    hited = Math.max(hited, x - (a.posX + a.collisionBox[0] + a.collisionBox[2]));
                    break;
                }
            }
            ret = hited;
        }
        return ret;
    }

    private static void setActorAttribute(int index, int type, int param) {
        Actor a = playerUnits[index];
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
                updateLevelStats(index);
                a.playerStats[1] = a.playerStats[0];
                unlockCells(index, false);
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
            if (playerUnits[i].counters[1] != 1 || playerUnits[i].counters[5] < 10 || !playerUnits[i].overlaps(camX, camY, loadTotal, loadStep)) continue;
            playerUnits[i].paintSprite(graphics, camX, camY);
        }
    }

    private static void drawScene2(Graphics graphics) {
        int i;
        unitCount = 0;
        graphics.setClip(0, 0, 128, 149);
        unitCount = 0;
        for (i = 0; i < actors.length; ++i) {
            if (actors[i].counters[1] == 1 && actors[i].animIndex != 3 && actors[i].overlaps(camX, camY, loadTotal, loadStep)) {
                addPendingUnit(actors[i]);
            }
        }
        for (i = 0; i < 1; ++i) {
            if (playerUnits[i].counters[1] != 1 || !playerUnits[i].overlaps(camX, camY, loadTotal, loadStep) || playerUnits[i].counters[5] >= 10) continue;
            addPendingUnit(playerUnits[i]);
        }
        MainCanvas.quickSortUnits(0, unitCount - 1);
        for (i = 0; i < unitCount; ++i) {
            pendingUnits[i].paintSprite(graphics, camX, camY);
            pendingUnits[i].paintAttachment(graphics, camX, camY);
        }
        if (unitCount > 0 && pendingUnits[unitCount - 1].counters[5] >= 100) {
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
        Actor cActor = null;
        if (null == (cActor = MainCanvas.getActor(target))) {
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
        Actor a = playerUnits[index];
        int levelUp = 0;
        a.playerStats[1] = a.playerStats[1] + exp;
        while (a.playerStats[1] >= a.playerStats[2] && a.playerStats[12] < 45) {
            ++a.playerStats[12];
            MainCanvas.updateLevelStats(index);
            levelUp = 1;
        }
        if (levelUp != 0) {
            a.playerStats[3] = a.playerStats[4];
            a.playerStats[5] = a.playerStats[6];
            showNotice(2, index, a.playerStats[12], 0);
            MainCanvas.unlockCells(index, true);
        }
    }

    private static int findActor(int index, int a, int param, int val) {
        int counter = a;
        for (int i = index; i < 1; ++i) {
            if (playerUnits[i].counters[param] != val) continue;
            if (counter == 0) {
                return i;
            }
            --counter;
        }
        return -1;
    }

    private static void setActorDepth(int index, int depth) {
        playerUnits[index].counters[12] = (short)depth;
    }

    private static void setActorFlag(int index, int flag) {
        playerUnits[index].counters[13] = (short)flag;
    }

    private static void updateScroll() {
        for (int i = 0; i < 1; ++i) {
            if (playerUnits[i].playerStats[3] <= 0) continue;
            playerUnits[i].playerStats[3] = playerUnits[i].playerStats[4];
            playerUnits[i].playerStats[5] = playerUnits[i].playerStats[6];
        }
    }

    private static int resolveMode() {
        int mode = enemyCount;
        if (activeUnitCount > 1) {
            if (enemyCount == 0) {
                return 1;
            }
            if (enemyCount == 1) {
                return 0;
            }
        }
        return mode;
    }

    private static void drawMenuPage(int page) {
        switch (page) {
            case 0: {
                MainCanvas.drawPanel(screenGraphics);
                return;
            }
            case 1: {
                animCount = inputLast + 30;
                animOffset = 30;
                animTimer = 64 - (animCount >> 1);
                animFrame = (74 - animOffset) >> 1;
                animStep = 64 - (inputLast >> 1);
                animLimit = (74 - GameConstants.FONT_HEIGHT) >> 1;
                drawBorderBox(screenGraphics, 2401697, animTimer, animFrame, animCount, animOffset, -1, -1);
                drawText(screenGraphics, animStep, animLimit);
                return;
            }
            case 2: {
                MainCanvas.drawItemList(screenGraphics);
                return;
            }
        }
    }

    private static void drawPanel(Graphics graphics) {
        graphics.setClip(0, 0, 128, 149);
        int y = 0;
        switch (callKind) {
            case 3: {
                int n;
                if (scrollOffset == -1) {
                    n = 0;
                } else {
                    n = 91;
                }
                y = n;
                break;
            }
            case 4: {
                int n;
                if (scrollOffset == -1) {
                    n = 0;
                } else {
                    n = 45;
                }
                y = 39 - n;
                break;
            }
            case 5: {
                y = 79;
            }
        }
        drawBorderBox(screenGraphics, 359339, 0, y, 128, 70, -1, -1);
        MainCanvas.drawText(graphics, 5, y + (23 - GameConstants.FONT_HEIGHT));
    }

    private static void drawItemList(Graphics graphics) {
        int lines = dialogPos;
        int n = MainCanvas.getItemIndex(lines);
        lines = n / 10 + 1;
        int len = lines;
        int height = GameConstants.FONT_HEIGHT * (branchSlot + lines);
        int y = 74 - (height >> 1);
        drawBorderBox(screenGraphics, 2401697, 0, y - 5, 128, height + 10, -1, -1);
        drawWrappedText(screenGraphics, dialogPos, 64, y, 17, -16777216, 10, 0);
        y += GameConstants.LINE_HEIGHT * len;
        int groupFun = (int)(frameTime % 6L);
        for (int i = 0; i < branchSlot; ++i) {
            if (menuState[14] == i) {
                MainCanvas.drawStaticText(screenGraphics, gridOffsets[i], 64, y + GameConstants.FONT_HEIGHT * i, 17, -65536);
                // Blinking frame around the selected option.
                int c = -22064;
                if (groupFun >= 3) {
                    c = -7249971;
                }
                graphics.setColor(c);
                graphics.drawRect(15, y + GameConstants.FONT_HEIGHT * i, 98, GameConstants.FONT_HEIGHT);
                continue;
            }
            MainCanvas.drawStaticText(screenGraphics, gridOffsets[i], 64, y + GameConstants.FONT_HEIGHT * i, 17, -1);
        }
    }

    private static void handleMenu(int action) {
        boolean keyA = MainCanvas.isKeyJustPressed(2080);
        switch (action) {
            case 0: {
                switch (menuAction) {
                    case 0: {
                        if (MainCanvas.isKeyJustPressed(64)) {
                            flagOne2 = 1;
                            menuAction = -1;
                        }
                        return;
                    }
                }
                int state = MainCanvas.advanceText(keyA);
                if (keyA) {
                    if (state == 0) {
                        flagOne2 = 1;
                    } else {
                        flagOne2 = 0;
                    }
                    menuAction = -1;
                }
                return;
            }
            case 1: {
                int state = MainCanvas.advanceText(keyA);
                if (state == 0) {
                    --animFlag;
                }
                if ((!keyA || state != 0) && animFlag > 0) {
                    return;
                }
                flagOne2 = 1;
                return;
            }
            case 2: {
                if (keyA) {
                    flagTable[dialogId] = menuState[14];
                    flagOne2 = 1;
                    return;
                }
                MainCanvas.cycleSelection(14, branchSlot, MainCanvas.isKeyJustPressed(16388), MainCanvas.isKeyJustPressed(258), MainCanvas.isKeyJustPressed(2080), true);
                return;
            }
        }
    }

    private static void setMenuPage(int mode) {
        pageIndex2 = mode;
        flagOne2 = 0;
        menuState[14] = 0;
        switch (mode) {
            case 0: {
                MainCanvas.startText(callTarget, 118, 3);
                break;
            }
            case 1: {
                MainCanvas.startText(callTarget, 128, 1);
                break;
            }
        }
        exitState = 0;
    }

    private static void queueEvent(int id, int param) {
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
            eng.runEvent();
        }
    }

    private static void startText(int label, int w, int h) {
        MainCanvas.loadLabel(label);
        char[] ca = labelCurrent.toCharArray();
        textChars = ca;
        textLength = textChars.length;
        lineWidth = w;
        menuItemCount = h;
        textIndex = 0;
        lineStart = 0;
        lineEnd = 0;
        menuWaiting = 2;
        menuEnabled = false;
        inputLast = MainCanvas.measureText(label);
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
                len = GameConstants.FONT.charWidth(textChars[textIndex]);
                x += len;
                ++textIndex;
                if (textIndex < textLength) {
                    len = GameConstants.FONT.charWidth(textChars[textIndex]);
                    if (x + len < lineWidth + posX) continue;
                    x = posX;
                    y += GameConstants.FONT_HEIGHT;
                    ++line;
                    if (line != menuItemCount) continue;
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

    private static int advanceText(boolean c) {
        if (c) {
            if (menuWaiting == 2) {
                menuEnabled = true;
            } else if (menuWaiting == 1) {
                menuWaiting = 2;
                lineStart = lineEnd;
            } else if (menuWaiting == 0) {
                textChars = null;
                textLength = 0;
                lineWidth = 128;
                menuItemCount = 3;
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
        MainCanvas.loadLabel(label);
        char[] ca = labelCurrent.toCharArray();
        int len = 0;
        int i = 0;
        while (i < ca.length) {
            if (ca[i] == '/') {
                ++i;
            } else {
                len += GameConstants.FONT.charWidth(ca[i]);
            }
            ++i;
        }
        return len;
    }

    static int ceilDiv(int a, int b) {
        int ret = a / b + (a%b == 0 ? 0 : 1);
        return ret;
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

    private static void writeInt(byte[] buffer, int addr, int i) {
        int value = i;
        for (int j = 0; j < 4; ++j) {
            buffer[addr + 3 - j] = (byte)(value & 255);
            value >>>= 8;
        }
    }

    private static void writeShort(byte[] buffer, int addr, short s) {
        int value = s;
        for (int j = 0; j < 2; ++j) {
            buffer[addr + 1 - j] = (byte)(value & 255);
            value >>>= 8;
        }
    }

    static int computeTileStep(int ox, int oy, int dir, int sl) {
        int ret = -1;
        int nx = 0;
        int ny = 0;
        int sx = ox / 16;
        int sy = oy / 16;
        switch (dir) {
            case 0: {
                ret = oy;
                nx = ox;
                ny = oy - sl;
                break;
            }
            case 1: {
                ret = ox;
                nx = ox + sl;
                ny = oy;
                break;
            }
            case 2: {
                ret = oy;
                nx = ox;
                ny = oy + sl;
                break;
            }
            case 3: {
                ret = ox;
                nx = ox - sl;
                ny = oy;
            }
        }
        int tx = nx / 16;
        int ty = ny / 16;
        int step = ret;
        if (sx == tx && sy == ty) {
            step = sl;
        } else {
            int tile = getTile(nx, ny);
            if (tile < 0) {
                step = sl;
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
}
