import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, Constants {
    private static final int CAM_FOLLOW_MODE = 2;
    private static final int CAM_TILE_MODE = 3;
    private static final int MENU_PANEL = 5;

    static SceneNode activeMenu = null;
    static int cursorState;
    static int cursorX;
    static int cursorY;
    static short camX;
    static short camY;
    static short prevCamX;
    static short prevCamY;
    static int bgColor;
    static int columnCount;
    static int chosenMode;
    static short boardX;
    static short boardY;
    static short boardW;
    static short boardH;
    static short camMaxX;
    static short camMaxY;
    static Creature currentSprite = null;

    static int camMode = 0;
    static int lastSpriteIndex = -1;

    static Cell weaponList = null;
    static Cell armorList = null;
    static Cell consumableList = null;
    static Cell activeRoute = null;

    static byte[] scratchBytes = new byte[16];
    static short[] scratchShorts = new short[16];

    static int gold = 0;

    static int bufferSize;
    static int bufferPos;
    static Image backBuffer;
    static Graphics backGraphics;
    static int bufferWidth = 0;
    static int bufferHeight = 0;
    static int loadPhase = 0;

    static Creature arrowSprite = null;
    static Image backgroundImage = null;
    static Creature[] playerUnits = null;
    static int cameraPanY = 0;
    static int cameraPanLimit = 0;
    static int[][] branchTable;

    static boolean needsRedraw2 = true;
    static int[] cardCosts;
    static int[] cardCounts;
    static int[] cardKinds;

    static int[] menuState = new int[36];
    static int focusIndex = -1;
    static int cardPos = 0;
    static int cardTotal = 0;
    static int errorCode;
    static String message = "";
    static int bonusCount = 0;
    static int activeUnitCount = 0;
    static int[] heroIdx = new int[1];
    static int[] selectedSlots = new int[3];
    static int bonusTotal;
    static int[] bonusValues = new int[8];
    static int[] bonusKinds = new int[8];
    static int[] dirtyA;
    static Image fadeImage;
    static Creature cachedHero;

    private static void createBuffer() {
        backBuffer = null;
        int w = bufferSize * 16 < 128 ? bufferSize * 16 : bufferWidth;
        int h = bufferPos * 16 < 149 ? bufferPos * 16 : bufferHeight;
        backBuffer = Image.createImage(w, h);
        backGraphics = backBuffer.getGraphics();
    }

    // Advances the camera for the current mode and keeps it inside the map bounds.
    private static void updateScroll3() {
        prevCamX = camX;
        prevCamY = camY;

        switch (camMode) {
            case CAM_FOLLOW_MODE:
                if (bufferSize * 16 >= 128) {
                    camX = (short) (currentSprite.rangeData - 64);
                }

                if (bufferPos * 16 >= 149) {
                    camY = (short) (currentSprite.sizeData - 74);
                }
                break;

            case CAM_TILE_MODE:
                if (camX < boardX) {
                    camX = (short) Math.min(boardX, camX + boardW);
                } else if (camX > boardX) {
                    camX = (short) Math.max(boardX, camX + boardW);
                }

                if (camY < boardY) {
                    camY = (short) Math.min(boardY, camY + boardH);
                } else if (camY > boardY) {
                    camY = (short) Math.max(boardY, camY + boardH);
                }

                if (camX == boardX && camY == boardY) {
                    camMode = lastSpriteIndex == -1 ? 1 : lastSpriteIndex;
                }
                break;

            default:
                break;
        }

        if (camX < 0) {
            if (bufferSize * 16 >= 128) {
                camX = 0;
            } else {
                camX = (short) (-128 + bufferSize * 16 >> 1);
            }
        } else if (camX > camMaxX) {
            if (bufferSize * 16 >= 128) {
                camX = camMaxX;
            } else {
                camX = (short) (-128 + bufferSize * 16 >> 1);
            }
        }

        if (camY < 0) {
            if (bufferPos * 16 >= 149) {
                camY = 0;
            } else {
                camY = (short) (-149 + bufferPos * 16 >> 1);
            }
        } else if (camY > camMaxY) {
            if (bufferPos * 16 >= 149) {
                camY = camMaxY;
            } else {
                camY = (short) (-149 + bufferPos * 16 >> 1);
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
            boardX = (short) (targetX - 64);
            boardY = (short) (targetY - 74);
            boardW = 0;
            boardH = 0;

            switch (camMode) {
                case 1:
                    if (null != currentSprite) {
                        currentSprite.counters[4] = 0;
                    }
                    lastSpriteIndex = -1;
                    break;

                case 0:
                    if (null != currentSprite) {
                        currentSprite.counters[4] = 0;
                    }
                    lastSpriteIndex = -1;
                    break;

                case CAM_FOLLOW_MODE:
                    if (null != currentSprite) {
                        currentSprite.counters[4] = 0;
                    }
                    currentSprite = sprite;
                    currentSprite.counters[4] = 1;

                    if (bufferSize * 16 >= 128) {
                        camX = (short) (currentSprite.rangeData - 64);
                    } else {
                        camX = (short) (-128 + bufferSize * 16 >> 1);
                    }

                    if (bufferPos * 16 >= 149) {
                        camY = (short) (currentSprite.sizeData - 74);
                    } else {
                        camY = (short) (-149 + bufferPos * 16 >> 1);
                    }

                    lastSpriteIndex = -1;
                    break;

                case CAM_TILE_MODE:
                    if (null != currentSprite) {
                        currentSprite.counters[4] = 0;
                    }
                    currentSprite = sprite;
                    lastSpriteIndex = -1;
                    camX = (short) (currentSprite.rangeData - 64);
                    camY = (short) (currentSprite.sizeData - 74);
                    break;

                default:
                    break;
            }
        } else {
            boardX = (short) (targetX - 64);
            boardY = (short) (targetY - 74);
            boardW = (short) setRange(boardX - camX, steps);
            boardH = (short) setRange(boardY - camY, steps);

            switch (camMode) {
                case 0:
                    if (null != currentSprite) {
                        currentSprite.counters[4] = 0;
                    }
                    camMode = CAM_TILE_MODE;
                    lastSpriteIndex = 0;
                    break;

                case 1:
                    if (null != currentSprite) {
                        currentSprite.counters[4] = 0;
                    }
                    camMode = CAM_TILE_MODE;
                    lastSpriteIndex = 1;
                    break;

                case CAM_TILE_MODE:
                    if (null != currentSprite) {
                        currentSprite.counters[4] = 0;
                    }
                    currentSprite = sprite;
                    boardW = (short) setRange(boardX - camX, steps);
                    boardH = (short) setRange(boardY - camY, steps);
                    camMode = CAM_TILE_MODE;
                    lastSpriteIndex = 1;
                    break;

                case CAM_FOLLOW_MODE:
                    boardX = (short) (sprite.rangeData - 64);
                    boardY = (short) (sprite.sizeData - 74);
                    boardW = (short) setRange(boardX - camX, steps);
                    boardH = (short) setRange(boardY - camY, steps);
                    if (null != currentSprite) {
                        currentSprite.counters[4] = 0;
                    }

                    currentSprite = sprite;
                    currentSprite.counters[4] = 1;
                    camMode = CAM_TILE_MODE;
                    lastSpriteIndex = CAM_FOLLOW_MODE;
                    break;

                default:
                    break;
            }
        }
    }

    // Moves the cursor kept in menuState[index]; on select, focusIndex receives the chosen entry.
    private static int cycleSelection(int index, int count, boolean up, boolean down, boolean select, boolean wrap) {
        focusIndex = -1;

        if (count == 0) {
            menuState[index] = 0;
            return menuState[index];
        }

        if (up) {
            if (wrap) {
                menuState[index] = (byte) ((menuState[index] + 1) % count);
            } else if (menuState[index] < count - 1) {
                ++menuState[index];
            }
        } else if (down) {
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
                clearUnitSelection();
                unloadMap();
                unloadPack();
                prepareLevel();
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
                switchState((byte) 6);
                break;
            default:
                break;
        }

        ++loadPhase;
    }

    private static void setupLevel() {
        activeMenu = SceneNode.acquire();
        activeMenu.setMode(MENU_PANEL);

        menuState[1] = 0;
        menuState[6] = 0;

        int id = mapIndexToId(menuState[1]);
        SceneNode child = SceneNode.acquire();
        child.setMode(id);

        activeMenu.addChild(child);
        child.visible = false;
        activeMenu.visible = true;
        activeMenu.active = true;
        child.active = false;
        activeMenu.hasAction = true;

        setState((byte) 5);
    }

    static void handleMenuInput(SceneNode node) {
        SceneNode sub0 = node.children[0];

        if (isKeyJustPressed(262144)) {
            node.finish();
            return;
        }

        cycleSelection(
            node.slot,
            bonusCount,
            isKeyJustPressed(16388),
            isKeyJustPressed(258),
            isKeyJustPressed(526368),
            false
        );

        if (focusIndex >= 0) {
            int unitIndex = findActor(0, focusIndex, 12, 1);
            Creature unit;

            if ((unit = playerUnits[unitIndex]).counters[13] == 1) {
                if (activeUnitCount > 1 && focusIndex != 0) {
                    setActorFlag(unitIndex, 0);
                    resetCounts();
                } else {
                    sub0.show();
                }
            } else {
                if (activeUnitCount >= 3) {
                    sub0.show();
                } else {
                    setActorFlag(unitIndex, 1);
                    resetCounts();
                }
            }
        }
    }

    static void drawHeader(Graphics g) {
        drawBorderBox(g, 2401697, 0, 44, 128, 60, -1, -1);
        drawDigits(g, errorCode, 64, 56, 17, 16248976, 8, 0);
    }

    static void drawCardPanel(Graphics g) {
        int alignCenterTop = 0;

        drawBorderBox(g, 2401697, 0, 44, 128, 60, -1, -1);

        switch (cardKinds[cardPos]) {
            case 1:
                drawStaticText(g, 189, 64, 56, 17, 10169116);
                drawStaticText(g, cardCosts[cardPos] + 0, 49, 75, 17, 10169116);

                int x2 = measureText(cardCosts[cardPos] + 0) + 49;
                drawTextAt(
                    g,
                    new StringBuffer().append("X").append(cardCounts[cardPos]).toString(),
                    x2,
                    75,
                    17,
                    10169116
                );
                return;

            case 2:
                drawStaticText(g, 189, 64, 56, 17, 10169116);
                drawStaticText(g, cardCosts[cardPos] + 18, 49, 75, 17, 10169116);

                x2 = measureText(cardCosts[cardPos] + 18) + 49;
                drawTextAt(
                    g,
                    new StringBuffer().append("X").append(cardCounts[cardPos]).toString(),
                    x2,
                    75,
                    17,
                    10169116
                );
                return;

            case 3:
                drawStaticText(g, 190, 64, 56, 17, 10169116);
                drawTextAt(
                    g,
                    new StringBuffer().append(cardCounts[cardPos]).append("\u4e24").toString(),
                    64,
                    75,
                    17,
                    10169116
                );
                return;

            case 4:
                drawStaticText(g, 189, 64, 56, 17, 10169116);
                drawStaticText(g, cardCosts[cardPos], 49, 75, 17, 10169116);

                x2 = measureText(cardCosts[cardPos]) + 49;
                drawTextAt(
                    g,
                    new StringBuffer().append("X").append(cardCounts[cardPos]).toString(),
                    x2,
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

    static void releaseSelectedAll() {
        if (null != activeMenu) {
            activeMenu.hasAction = false;
            activeMenu.release();
        }

        activeMenu = null;
    }

    static void tickCountdown(SceneNode node) {
        node.layer--;

        if (isKeyJustPressed(2080) || node.layer < 0) {
            needsRedraw2 = true;
            ++cardPos;
            node.layer = 44;
            node.finish();
            node.visible = false;
            node.offset = 1;
        }
    }

    static void tickWait(SceneNode node) {
        node.layer--;

        if (isKeyJustPressed(2080) || node.layer < 0) {
            ++cardPos;
            node.layer = 44;

            if (cardPos >= cardTotal) {
                node.finish();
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
                releaseSelectedAll();
            }
        }
    }

    private static void assignSprite(int index, SceneNode node) {
        node.leftCell = null;
        node.rightCell = null;

        switch (index) {
            case 0:
                node.leftCell = weaponList.entries;
                node.rightCell = weaponList.entries;
                return;

            case 1:
                node.leftCell = armorList.entries;
                node.rightCell = armorList.entries;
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

    static void drawPortrait(Graphics g, SceneNode node) {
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
        bonusCount = 0;
        activeUnitCount = 0;

        for (int i = 0; i < 1; ++i) {
            if (playerUnits[0].counters[12] == 1) {
                heroIdx[bonusCount] = 0;
                ++bonusCount;
            }

            if (playerUnits[0].counters[13] == 1) {
                selectedSlots[activeUnitCount] = 0;
                ++activeUnitCount;
            }
        }
    }

    static void handleSlider(SceneNode node) {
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
                child.show();
            }
        }

        if (oldState != menuState[1]) {
            child.release();
            node.removeChild(0);
            int id = mapIndexToId(menuState[1]);
            SceneNode replacement = SceneNode.acquire();
            replacement.setMode(id);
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

        drawMenuList(g, 288, 5, 64, MENU_LIST_Y, 0, 29, menuState[1], 5, -1, -16777216, -8942, -16777216);
        drawPanel(g, activeMenu, 3, PANEL_Y);
    }

    static void handleMenuBack(SceneNode node) {
        if (isKeyJustPressed(262144)) {
            node.finish();
            menuState[node.slot] = 0;
        }
    }

    static void drawDetailScreen(Graphics g, SceneNode node) {
        drawBorderBox(g, 2401697, 0, 0, 128, 149, -1, -1);
        int unitIndex = heroIdx[menuState[2]];

        drawButton(g, unitIndex, 4, 3);
        drawFraction(g, playerUnits[unitIndex], 6, 27);
        drawLabelButton(g, playerUnits[unitIndex].playerStats[12], 64, 3);

        drawAttackRatio(g, unitIndex, 6, STAT_ROW1_Y);
        drawDefenseRatio(g, unitIndex, 6, STAT_ROW2_Y);
        drawStatPair(g, unitIndex, 21, STAT_ROW3_Y);
        drawStatRows(g, unitIndex, STAT_LABEL_X, STAT_LABEL_Y);
        drawScrollArrows(g, node, -1, -1, -1, 90, 150, 180);
        drawPanel(g, node, 3, PANEL_Y);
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
        drawNumberWithSign(g, 6, false, playerUnits[index].playerStats[10], 52, PAIR_VALUE_Y + LINE_HEIGHT, 24);
    }

    private static void drawFraction(Graphics g, Creature unit, int x, int y) {
        int alignCenterTop = 0;

        drawStaticText(g, 297, x, y, 20, -65536);

        int nx = 5 + (x + measureText(297));

        drawNumber(g, unit.playerStats[1], nx, y, 20, -16777216, -16777216);

        int sx = nx + FONT.stringWidth(new StringBuffer().append(" ").append(unit.playerStats[1]).toString());

        g.drawString("/", sx, y, 20);

        int ex = sx + FONT.stringWidth(" /");

        drawNumber(g, unit.playerStats[2], ex, y, 20, -16777216, -16777216);
    }

    static void collectEquipBonuses(boolean negate) {
        bonusTotal = 0;

        int kind = 0;

        if ((kind = playerUnits[heroIdx[menuState[3]]].playerStats[menuState[4] + 14]) > -1) {
            for (int level = 1; level < 8; ++level) {
                for (int j = 1; j <= 7; j += 2) {
                    if (branchTable[kind][j] == level) {
                        bonusValues[bonusTotal] = negate ? -branchTable[kind][j + 1] : branchTable[kind][j + 1];
                        bonusKinds[bonusTotal] = level;
                        ++bonusTotal;
                    }
                }
            }
        }
    }

    static void drawEquipScreen(Graphics g, SceneNode node) {
        drawBorderBox(g, 2401697, 0, 0, 128, 149, -1, -1);
        int unitIndex = heroIdx[menuState[3]];

        SceneNode sub0 = node.children[0];
        SceneNode sub1 = node.children[1];
        SceneNode subSlots = node.children[3];
        SceneNode subOptions = node.children[4];

        drawButton(g, unitIndex, 4, 3);
        drawLabelButton(g, playerUnits[unitIndex].playerStats[12], 64, 3);
        drawGrid(g, 4, 21, 44, 22, 14, 21, 114, 22, 2);
        drawScrollArrows(g, sub0, 15, 65, 64, 64, 114, 38);
        drawSlots(g, unitIndex, sub0, sub1, subSlots, subOptions);
        drawOptions(g, subSlots);
        drawPanel(g, node, 3, PANEL_Y);
        drawTextAt(g, "\u91d1:", 43, PANEL_Y, 20, 16248976);
        drawNumberWithSign(g, 6, false, gold, 64, PANEL_Y + PANEL_VALUE_OFFSET, 20);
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
        SceneNode first,
        SceneNode second,
        SceneNode third,
        SceneNode fourth
    ) {
        int color = -1;

        if (!second.active && !third.active && !fourth.active) {
            for (int i = 0; i < 2; ++i) {
                int y = 21 + 22 * i + (22 - FONT_HEIGHT >> 1);
                int value = playerUnits[heroIdx[menuState[3]]].playerStats[14 + first.padding + i];

                drawStaticText(g, 306 + first.padding + i, 26, y, 17, -1);

                if (menuState[4] - first.padding == i) {
                    if (first.active) {
                        color = -8942;

                        if (value > -1) {
                            drawTextAt(
                                g,
                                new StringBuffer().append(branchTable[value][11]).append("\u7ea7\u53ef\u7528").toString(),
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

                if (value > -1) {
                    drawStaticText(g, value + 18, 49, y, 20, color);
                } else {
                    drawStaticText(g, 163, 49, y, 20, color);
                }
            }
        } else {
            if (second.active) {
                drawItemDetail(g);
            }

            for (int i = 0; i < 2; ++i) {
                if (i >= second.width) {
                    return;
                }

                int item = dirtyA[i + second.padding];
                int stat = playerUnits[unitIndex].playerStats[12];
                int color2;

                if (menuState[25] - second.padding == i) {
                    color2 = -8942;

                    if (menuState[25] != 0) {
                        if (stat < branchTable[item][11]) {
                            color2 = -7453851;
                        }

                        if (second.active) {
                            drawTextAt(
                                g,
                                new StringBuffer()
                                    .append(branchTable[dirtyA[menuState[25]]][11])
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

                    if (i + second.padding != 0 && stat < branchTable[item][11]) {
                        color2 = -4802890;
                    }
                }

                int y = 21 + 22 * i + (22 - FONT_HEIGHT >> 1);

                if (i + second.padding == 0) {
                    drawTextAt(g, "\u5378\u4e0b", 49, y, 20, color2);
                } else {
                    drawStaticText(g, dirtyA[i + second.padding] + 18, 49, y, 20, color2);
                }
            }
        }
    }

    private static void drawScrollArrows(
        Graphics g,
        SceneNode node,
        int up,
        int down,
        int left,
        int right,
        int x,
        int y
    ) {
        if (node.active) {
            if (up != -1 && down != -1 && left != -1) {
                if (node.padding > 0) {
                    drawArrow(g, left, up, 0);
                }

                if (node.padding < node.width - node.height) {
                    drawArrow(g, left, down, 1);
                }
            }

            if (right != -1 && x != -1 && y != -1 && bonusCount > 1) {
                drawArrow(g, right, y, 2);
                drawArrow(g, x, y, 3);
            }
        }
    }

    private static void drawArrow(Graphics g, int x, int y, int kind) {
        switch (kind) {
            case 0:
                arrowSprite.paintParts(g, 3, x, y - 0, 0);
                return;

            case 1:
                arrowSprite.paintParts(g, 3, x, y - 0, 1);
                return;

            case 2:
                arrowSprite.paintParts(g, 3, x - 0, y, 4);
                return;

            case 3:
                arrowSprite.paintParts(g, 3, x + 0, y, 7);
                return;
        }
    }

    private static void drawGrid(Graphics g, int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2, int count) {
        for (int i = 0; i < count; ++i) {
            drawBorderBox(g, -15452590, x2, y2 + i * h2, w2, h2, -1, -1);
            drawBorderBox(g, -15828336, x1, y1 + i * h1, w1, h1, -1, -1);
        }
    }

}
