import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable, Constants {
    static Layer battleLayer;
    static Menu activeMenu = null;
    static Menu commandMenu = null;
    static Menu targetMenu = null;
    static Menu statusMenu = null;
    static short sceneId;
    static StatusNode primaryNodes = null;
    static StatusNode secondaryNodes = null;
    static StatusNode statusListHead = null;
    static short[] savedValues = new short[16];
    static int bufferWidth = -1;
    static boolean bufferReady;
    static Image bufferImage;
    static Graphics bufferGraphics;
    static int canvasWidth = 0;
    static int canvasHeight = 0;
    static int[] gameFlags = new int[188];
    static Creature iconSheet = null;
    static int unitCount = 0;
    static Creature[] pendingUnits = new Creature[256];
    static Creature[] partyMembers = null;
    static Creature[] units = null;
    static Creature[] buildings = null;
    static Creature cacheSprite = null;
    static int cacheCount = 0;
    static int[][] itemTable;
    static int[][] actionTable;
    static boolean needsRedraw2 = true;
    static boolean audioOn = true;
    static boolean exitRequested = false;
    static int[] messageArgs = new int[64];
    static int[] battleOutcome = null;
    static int screenState = 0;
    static int[] turnOrder;
    static int enemyCount;
    static int activeIndex = 0;
    static Image backdropImage;
    static int endMode = 0;
    static boolean endPending = false;
    static int turnPosition = 0;
    static int activeUnitId = 0;
    static int[] messageQueue = new int[1024];
    static int messageCount = 0;
    static int messageIndex = 0;
    static Creature activeUnit = null;
    static int resultType = 0;
    static int actionTarget = 0;
    static int effectCount;
    static int[] effectData2 = new int[80];
    static int hudFlags = 0;
    static int actionCost = 0;
    static int actionFlags = 0;
    static int columnCursor = 0;
    static int[] menuCursor = new int[36];
    static int[] modifierValues = new int[42];
    static byte[] musicTracks = new byte[2];
    static boolean musicOn = false;

    private static void finishBattle() {
        switch (endMode) {
            case 0:
                cleanupBattle();
                setBattleState((byte) 0);
                break;
            case 1:
                cleanupBattle();
                if (battleOutcome[1] == 1) {
                    gameFlags[183] = 1;
                    for (int i = 0; i < 1; i++) {
                        Creature member;
                        if ((member = partyMembers[0]).counters[13] == 1) {
                            member.playerStats[3] = Math.max(member.playerStats[3], 1);
                            member.playerStats[21] = 0;
                        }
                    }
                    setBattleState((byte) 0);
                    break;
                }
                setGameState((byte) 16);
                break;
            case 2:
                cleanupBattle();
                setBattleState((byte) 0);
                break;
            default:
                break;
        }
        endPending = false;
    }

    private static void showNextMessage() {
        if (messageIndex >= messageCount) {
            setScreenState(5);
            return;
        }
        // each queued message takes four ints: type followed by its arguments
        int base = messageIndex << 2;
        switch (messageQueue[base]) {
            case 0:
                messageArgs[2] = messageQueue[base + 1];
                messageArgs[1] = messageQueue[base + 2];
                activeMenu = Menu.obtain();
                activeMenu.open(14);
                setBattleState((byte) 5);
                break;
            case 2:
                messageArgs[2] = messageQueue[base + 1];
                messageArgs[1] = messageQueue[base + 2];
                activeMenu = Menu.obtain();
                activeMenu.open(15);
                setBattleState((byte) 5);
                break;
            case 3:
                messageArgs[2] = messageQueue[base + 1];
                messageArgs[3] = messageQueue[base + 2];
                activeMenu = Menu.obtain();
                activeMenu.open(18);
                setBattleState((byte) 5);
                break;
            case 4:
                {
                    int category = decodeCategory(messageQueue[base + 2] & 0xffff);
                    int index = decodeIndex(messageQueue[base + 2]);
                    messageArgs[0] = category;
                    messageArgs[2] = index;
                    messageArgs[1] = messageQueue[base + 1];
                    setBattleState((byte) 5);
                    activeMenu = Menu.obtain();
                    activeMenu.open(13);
                    break;
                }
            case 5:
                messageArgs[0] = 3;
                messageArgs[1] = messageQueue[base + 1];
                setBattleState((byte) 5);
                activeMenu = Menu.obtain();
                activeMenu.open(13);
                break;
            case 7:
                messageArgs[0] = 184;
                activeMenu = Menu.obtain();
                activeMenu.open(16);
                setBattleState((byte) 5);
                break;
            default:
                break;
        }
        if (activeMenu != null) {
            activeMenu.active = true;
            activeMenu.modal = true;
            activeMenu.framed = true;
            activeMenu.pinned = true;
        }
        messageIndex++;
    }

    private static void updateResultScreen() {
        if (isKeyPressed(2080)) {
            switch (resultType) {
                case 3:
                    endMode = 2;
                    prepareEnding();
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
        if (musicOn) {
            stopMusic();
        }
        for (int i = 0; i < 4; i++) {
            Creature unit = units[i];
            for (int j = 0; j < 42; j++) {
                unit.effectMods[j] = 0;
            }
            if (unit.playerStats[20] == 0) {
                unit.statusList.next = null;
            } else {
                StatusNode next;
                for (StatusNode node = unit.statusList.next; null != node; node = next) {
                    next = node.next;
                    node.unlink();
                    node.recycle();
                }
            }
        }
        StatusNode node = statusListHead.next;
        while (null != node) {
            applyStatusChange(node.statusId, 1, node.ownerId);
            StatusNode current = node;
            node = node.next;
            current.unlink();
            current.reset();
            current.recycle();
        }
        statusListHead.next = null;
        commandMenu.release();
        commandMenu = null;
        targetMenu = null;
        statusMenu.release();
        statusMenu = null;
        activeUnit = null;
        if (musicOn) {
            playMusic(musicTracks[0]);
        } else {
            stopMusic();
        }
        bufferImage = Image.createImage(canvasWidth, canvasHeight);
        bufferGraphics = bufferImage.getGraphics();
        bufferReady = true;
    }

    private static void drawTerrain(Graphics graphics) {
        for (byte i = 0; i < 6; i++)
            graphics.drawRegion(backdropImage, 0, 0, backdropImage.getWidth(), 84, 0, i * 22, 0, 20);
        quickSortUnits(0, unitCount - 1);
        for (int i = 0; i < unitCount; i++) {
            Creature creature;
            if ((creature = pendingUnits[i]).counters[1] == 1) {
                creature.paintSprite(graphics, 0, 0);
                for (byte j = 0; j < 3; j++) {
                    if (creature.effectMods[22 + j] > 0)
                        iconSheet.paintParts(graphics, 0 + j, j * 11 + creature.posX - 11, creature.posY - 40, 0);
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
            if (!buildings[i].done)
                buildings[i].paintSprite(graphics, 0, 0);
        }
    }

    private static void drawActiveObject(Graphics graphics) {
        if (!buildings[activeUnitId].done)
            buildings[activeUnitId].paintSprite(graphics, 0, 0);
    }

    private static void paintScreen(Graphics graphics) {
        if (audioOn) {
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
                if (needsRedraw2) {
                    drawHud(graphics);
                    needsRedraw2 = false;
                    return;
                }
                break;
            case 2:
                if (needsRedraw2) {
                    drawHud(graphics);
                    needsRedraw2 = false;
                }
                return;
            case 6:
                openDefaultMenu();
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
                    if (index >= 0 && (cacheCount & 1 << index) != 0 && activeUnit.playerStats[20] == 0) {
                        Creature creature;
                        if ((creature = units[index]).playerStats[20] == 0) {
                            iconSheet.paintParts(graphics, 3, creature.homeX, creature.homeY - 45, 3);
                        } else {
                            iconSheet.paintParts(graphics, 3, creature.homeX - 5, creature.homeY - 40, 3);
                        }
                    }
                }
                if (needsRedraw2) {
                    drawHud(graphics);
                    needsRedraw2 = false;
                }
                return;
        }
    }

    private static void openDefaultMenu() {
        drawMenuPage(1);
    }

    private static void drawHud(Graphics graphics) {
        if ((hudFlags & 0x1) != 0)
            drawPanel(graphics, -13520426, 0, 84, 128, 65, -1, -1);
        if ((hudFlags & 0x80) != 0) {
            for (int i = enemyCount - 1; i >= 0; i--) {
                int slot = (turnPosition + i + 1) % enemyCount;
                int unitIndex = turnOrder[slot];
                Creature creature;
                if (((creature = units[unitIndex]).playerStats[21] & 0x1) == 0 && (creature.playerStats[27] & 0x1) != 0) {
                    drawText(graphics, "HP", 32 - (Constants.LABEL_WIDTH >> 1), 114, 20, -16777216);
                    iconSheet.paintParts(graphics, 16, 32, 114 + Constants.LINE_HEIGHT, 0);
                    drawNumberWithSign(graphics, 6, false, creature.playerStats[3], 32, 114 + Constants.LINE_HEIGHT, 24);
                    drawNumberWithSign(graphics, 6, false, creature.playerStats[4], 37, 114 + Constants.LINE_HEIGHT, 20);
                    drawText(graphics, "MP", 88 - (Constants.LABEL_WIDTH >> 1), 114, 20, -16777216);
                    iconSheet.paintParts(graphics, 16, 88, 114 + Constants.LINE_HEIGHT, 0);
                    drawNumberWithSign(graphics, 6, false, creature.playerStats[5], 88, 114 + Constants.LINE_HEIGHT, 24);
                    drawNumberWithSign(graphics, 6, false, creature.playerStats[6], 93, 114 + Constants.LINE_HEIGHT, 20);
                }
            }
        }
        if ((hudFlags & 0x2) != 0)
            commandMenu.paint(graphics);
        if ((hudFlags & 0x4) != 0 && commandMenu.active) {
            int cursorX = 8 + menuCursor[15] % 6 * 20;
            iconSheet.paintParts(graphics, 3, cursorX, 106, 0);
        }
    }

    static void drawCommandIcons(Graphics graphics, Menu menu) {
        if ((hudFlags & 0x2) != 0) {
            for (byte i = 0; i < 5; i++) {
                drawPanel(graphics, 0, 4 + i * 20, 84, 20, 22, -1, -1);
                drawStringById(graphics, 327 + i, 14 + i * 20, Constants.COMMAND_TEXT_Y, 17, 10169116);
            }
            if (menu.menuType == 6) {
                drawPanel(graphics, 0, 104, 84, 20, 22, -1, -1);
                drawStringById(graphics, 332, 114, Constants.COMMAND_TEXT_Y, 17, 10169116);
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
        for (byte i = 0; i < enemyCount; i++) {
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
        for (byte i = 0; i < enemyCount; i++) {
            if ((units[i].playerStats[21] & 0x1) == 0 && units[i].playerStats[20] == side)
                count++;
        }
        return count;
    }

    private static boolean allUnitsIdle() {
        boolean idle = true;
        for (byte i = 0; i < enemyCount; i++) {
            if (!buildings[i].done) {
                buildings[i].advanceFrame();
                idle = false;
            }
        }
        if (!cacheSprite.done) {
            cacheSprite.advanceFrame();
            idle = false;
        }
        return idle;
    }

    private static void drawUnits(Graphics graphics) {
        byte i;
        for (i = 0; i < enemyCount; i++) {
            if (!buildings[i].done && buildings[i].counters[1] == 1)
                buildings[i].paintSprite(graphics, 0, 0);
        }
        if (!cacheSprite.done && cacheSprite.counters[1] == 1)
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
        if (bufferWidth >= 0) {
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
            columnCursor = 0;
            multiplier = 2;
        }
        multiplier *= randomRange(80, 120);
        switch (actionType) {
            case 0:
                if (hit) {
                    if (critical)
                        columnCursor = 2;
                    damage = ((attacker.playerStats[7] + attacker.effectMods[14]) << 1) * multiplier / (200 + defender.playerStats[9] + defender.effectMods[12]) >> 1;
                    modifierValues[1] = damage;
                    break;
                }
                columnCursor = 1;
                break;
            case 1:
                applySkillEffects(actionTarget, defender);
                int skillPower = modifierValues[1];
                if (actionTable[actionTarget][2] < 0) {
                    damage = skillPower;
                    modifierValues[1] = damage;
                    columnCursor = 4;
                    break;
                }
                if (skillPower > 0) {
                    damage = ((attacker.playerStats[8] + skillPower + attacker.effectMods[16]) << 1) * multiplier / (200 + defender.playerStats[9] + defender.effectMods[12]) >> 1;
                    modifierValues[1] = damage;
                }
                if (critical && modifierValues[1] > 0) {
                    columnCursor = 2;
                    break;
                }
                columnCursor = 4;
                break;
            case 2:
                applyItemEffects(itemId, defender);
                columnCursor = 3;
                break;
            case 6:
                columnCursor = 0;
                clearStatModifiers();
                modifierValues[1] = (attacker.playerStats[22] * attacker.effectMods[21] / 100);
                break;
        }
        if (bufferWidth >= 0)
            modifierValues[1] = bufferWidth;
    }

    static void finishUnitAction(Layer action) {
        int unitIndex = action.hgt;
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
                creature.done = false;
                break;
            case 1:
                creature.setPose(0);
                creature.looping = false;
                creature.done = false;
                break;
            case 5:
                creature.setPose(2);
                creature.looping = false;
                break;
            case 3:
                creature.setPose(0);
                creature.looping = false;
                creature.done = false;
                break;
        }
        action.addTarget(creature);
    }

    static void queueFollowUp(Layer source) {
        Layer layer = null;
        layer = Layer.acquire();
        layer.setParams(source.x, source.y, source.w, source.hgt, source.extra);
        layer.state = 2;
        layer.kind = 0;
        source.addChild(layer);
    }

    static void queueMultiHit(Layer source) {
        Layer layer = null;
        layer = Layer.acquire();
        layer.setParams(source.x, source.y, source.w, source.hgt, source.extra);
        layer.state = 3;
        layer.kind = 0;
        layer.substate = 0;
        source.substate = 0;
        source.addChild(layer);
        byte i;
        for (i = 0; i < 3; i++) {
            layer = Layer.acquire();
            layer.setParams(source.x, source.y, source.w, source.hgt, source.extra);
            layer.state = 8;
            layer.kind = 1;
            layer.phase = 3;
            source.addChild(layer);
        }
        for (i = 0; i < 3; i++) {
            layer = Layer.acquire();
            layer.setParams(source.x, source.y, source.w, 1, source.extra);
            layer.state = 5;
            layer.kind = 1;
            layer.phase = 3;
            source.addChild(layer);
        }
    }
}
