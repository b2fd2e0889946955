import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, Constants {
    static SceneNode activeMenu = null;
    static SceneNode pendingMenu = null;
    static SceneNode popupMenu = null;
    static int gameMode;
    static int scrollX;
    static int scrollY;
    static short mapWidth;
    static short mapHeight;
    static Cell itemList = null;
    static Cell equipList = null;
    static Cell keyItemList = null;
    static Cell materialList = null;
    static Cell shopList = null;
    static Cell artifactList = null;
    static Cell eventList = null;
    static byte[] saveData;
    static int gold = 0;
    static int[] eventFlags = new int[188];
    static Creature cursorSprite = null;
    static Creature[] playerUnits = null;
    static int[][] itemTable;
    static int[][] equipTable;
    static boolean menuClosed = false;
    static int[] messageParams = new int[64];
    static int[] cursors = new int[36];
    static int menuChoice = -1;
    static int hintTextId;
    static int[] sellIds;
    static int[] sellKinds;
    static int[] sellCounts;
    static int ownedCount;
    static int tradePrice;
    static int[] effectValues = new int[42];

    static void paintEventMenu(Graphics graphics, SceneNode menu) {
        Cell first = eventList.next;
        drawPanel(graphics, 2401697, 0, 0, 128, 149, -1, -1);
        drawPanel(graphics, -15452590, 5, 22, 118, 107, -1, -1);
        drawBarRow(graphics, 320, 1, 64, 6, 1, 85, cursors[11], 5, -1, -16777216, -8942, -16777216);
        if (menu.itemCount > 0 && first.mode < 41) {
            drawWrappedText(graphics, 142 + first.mode, 10, 27, 20, -1, 6, -1);
        } else {
            drawWrappedText(graphics, 162, 10, 27, 20, -1, 6, 0);
        }
        drawSoftKeys(graphics, menu, 3, Constants.SOFTKEY_Y);
    }

    static void updateBackOnly(SceneNode menu) {
        if (isKeyPressed(262144)) {
            menu.close();
        }
    }

    // Common frame of the buy and sell screens: stock, list, description, amount and gold
    private static void paintTradeFrame(Graphics graphics, SceneNode menu, boolean buying) {
        int x = 0;
        int y = 0;
        int owned;
        int descTextId;
        if (buying) {
            owned = ownedCount;
            descTextId = menu.selectedCell.mode + (menu.selectedCell.kind == 1 ? 9 : 31);
        } else {
            owned = sellCounts[cursors[16]];
            descTextId = sellIds[cursors[16]] + (sellKinds[cursors[16]] == 1 ? 9 : 31);
        }
        drawPanel(graphics, 2401697, 0, 0, 128, 149, -1, -1);
        drawListFrames(graphics, 4, Constants.LIST_TOP, 80, 22, 88, Constants.LIST_TOP, 40, 22, 2);
        drawText(graphics, new StringBuffer().append("\u73b0\u6709:").append(owned).toString(), Constants.STOCK_LABEL_X, 5, 20, 16248976);
        drawMenuItems(graphics, menu, Constants.MENU_LEFT, Constants.MENU_TOP, 54, -1, -1, -1);
        if (menu.focused) {
            drawWrappedText(graphics, descTextId, 64, Constants.DESC_Y, 17, 16248976, 8, 3);
        }
        if (menu.children[0].focused) {
            int countY = 25 + 23 * (cursors[16] - menu.scrollOffset);
            drawNumber(graphics, 6, false, cursors[28], 80, countY + Constants.COUNT_Y_OFFSET, 24);
            drawWrappedText(graphics, 206, 64, Constants.DESC_Y, 17, 16248976, 8, 0);
        }
        drawText(graphics, "\u91d1:", 6, 5, 20, 16248976);
        drawNumber(graphics, 6, false, gold, 26, 5 + (Constants.LINE_HEIGHT >> 1) - 4, 20);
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

    static void paintObtainMessage(Graphics graphics, SceneNode menu) {
        drawPanel(graphics, -15828336, menu.bounds[0], menu.bounds[1], menu.bounds[2], menu.bounds[3], -1, -1);
        int y = menu.bounds[1] + 5;
        drawTextById(graphics, 183, 64, y, 17, 16777215);
        int lineY = y + Constants.LINE_HEIGHT;
        drawTextById(graphics, messageParams[2] + 220, menu.bounds[0] + 5, lineY, 20, 16777215);
        drawTextById(graphics, 188, menu.bounds[0] + 5 + (Constants.CHAR_WIDTH << 1), lineY, 20, 16777215);
        drawOutlinedNumber(graphics, messageParams[1], menu.bounds[0] + 5 + Constants.CHAR_WIDTH * 5, lineY, 20, 16777215, 15921042);
    }

    static void paintObtainNoteMessage(Graphics graphics, SceneNode menu) {
        drawPanel(graphics, -15828336, menu.bounds[0], menu.bounds[1], menu.bounds[2], menu.bounds[3], -1, -1);
        int y = Constants.DIALOG_Y + 5;
        drawTextById(graphics, 183, 64, y, 17, 16777215);
        int lineY = y + Constants.LINE_HEIGHT;
        drawTextById(graphics, messageParams[2] + 220, menu.bounds[0] + 5, lineY, 20, 16777215);
        drawTextById(graphics, 191, menu.bounds[0] + 5 + (Constants.CHAR_WIDTH << 1), lineY, 20, 16777215);
        drawOutlinedNumber(graphics, messageParams[1], menu.bounds[0] + 5 + Constants.CHAR_WIDTH * 4 + (128 - Constants.CHAR_WIDTH - 5 - (menu.bounds[0] + 5 + Constants.CHAR_WIDTH * 4) >> 1), lineY, 17,
                16777215, 15921042);
        drawTextById(graphics, 193, 123, lineY, 24, 16777215);
    }

    static void paintCountMessage(Graphics graphics, SceneNode menu) {
        drawPanel(graphics, -15828336, menu.bounds[0], menu.bounds[1], menu.bounds[2], menu.bounds[3], -1, -1);
        int y = menu.bounds[1] + 45;
        drawTextById(graphics, messageParams[2] + 220, 84, y, 24, 16777215);
        drawTextById(graphics, 192, 44, y, 20, 16777215);
        int lineY = y + Constants.LINE_HEIGHT;
        drawTextById(graphics, 86 + messageParams[3], 84, lineY, 17, 16777215);
    }

    static void paintTitleMessage(Graphics graphics, SceneNode menu) {
        drawPanel(graphics, -15828336, menu.bounds[0], menu.bounds[1], menu.bounds[2], menu.bounds[3], -1, -1);
        drawTextById(graphics, 184, 64, 64, 17, 16777215);
    }

    static void paintGainMessage(Graphics graphics, SceneNode menu) {
        int top = menu.bounds[1] - 30;
        drawPanel(graphics, -15828336, menu.bounds[0], top, menu.bounds[2], menu.bounds[3], -1, -1);
        drawTextById(graphics, 220 + messageParams[2], 24, top + 5, 17, 16777215);
        drawTextById(graphics, 223, 46, top + 5, 20, 16777215);
        drawTextById(graphics, 86 + messageParams[3], menu.bounds[0] + 128 - (Constants.CHAR_WIDTH << 2) >> 1, top + 5 + Constants.LINE_HEIGHT, 17, 16777215);
        drawTextById(graphics, 224, 123, top + 5 + Constants.LINE_HEIGHT, 24, 16777215);
    }

    static void paintRewardMessage(Graphics graphics, SceneNode menu) {
        int left = menu.bounds[0];
        drawPanel(graphics, -15828336, left, menu.bounds[1], menu.bounds[2], menu.bounds[3], -1, -1);
        int y = menu.bounds[1] + 5;
        drawTextById(graphics, 183, 64, y, 17, 16777215);
        switch (messageParams[0]) {
            case 0:
                return;
            case 1:
                {
                    int lineY = y + Constants.LINE_HEIGHT;
                    drawTextById(graphics, 189, left + 5, lineY, 20, 16777215);
                    drawTextById(graphics, messageParams[2] + 0, (Constants.CHAR_WIDTH * 6 - (Constants.CHAR_WIDTH << 1) >> 1) + (left + 5 + (Constants.CHAR_WIDTH << 1)), lineY, 17, 16777215);
                    drawTextById(graphics, 195, left + 5 + Constants.CHAR_WIDTH * 6, lineY, 20, 16777215);
                    drawOutlinedValue(graphics, (long) messageParams[1], left + 5 + Constants.CHAR_WIDTH * 7, lineY, 20, 16777215, 15921042);
                    break;
                }
            case 2:
                {
                    int lineY = y + Constants.LINE_HEIGHT;
                    drawTextById(graphics, 189, left + 5, lineY, 20, 16777215);
                    drawTextById(graphics, messageParams[2] + 18, (Constants.CHAR_WIDTH * 6 - (Constants.CHAR_WIDTH << 1) >> 1) + (left + 5 + (Constants.CHAR_WIDTH << 1)), lineY, 17, 16777215);
                    drawTextById(graphics, 195, left + 5 + Constants.CHAR_WIDTH * 6, lineY, 20, 16777215);
                    drawOutlinedValue(graphics, (long) messageParams[1], left + 5 + Constants.CHAR_WIDTH * 7, lineY, 20, 16777215, 15921042);
                    return;
                }
            case 3:
                {
                    int lineY = y + Constants.LINE_HEIGHT;
                    drawTextById(graphics, 189, left + 5, lineY, 20, 16777215);
                    drawOutlinedNumber(graphics, messageParams[1], (left + 5 + Constants.CHAR_WIDTH << 1) + (128 - Constants.CHAR_WIDTH - 5 - (left + 5 + Constants.CHAR_WIDTH * 4) >> 1), lineY, 17,
                            16777215, 15921042);
                    drawTextById(graphics, 194, 123, lineY, 24, 16777215);
                    return;
                }
            default:
                break;
        }
    }

    static void paintChoiceBox(Graphics graphics) {
        drawPanel(graphics, 2401697, 24, 37, 80, 80, -1, -1);
        drawTextById(graphics, 322, 49, 52, 20, 16777215);
        drawTextById(graphics, 323, 49, 77, 20, 16777215);
        cursorSprite.draw(graphics, 3, 39, 57 + cursors[17] * 25, 5);
    }

    static void updateShopMenu(SceneNode menu) {
        moveCursor(17, menu.itemCount, isKeyPressed(16388), isKeyPressed(258), isKeyPressed(2080), true);
        if (menuChoice > -1) {
            cursors[16] = 0;
            switch (menuChoice) {
                case 0:
                    menu.children[menuChoice].open();
                    menu.children[menuChoice].scrollOffset = 0;
                    menu.children[menuChoice].selectedCell = shopList.next;
                    menu.children[menuChoice].topCell = shopList.next;
                    ownedCount = countOwned(menu.children[menuChoice].selectedCell.kind, menu.children[menuChoice].selectedCell.mode);
                    break;
                case 1:
                    menu.children[menuChoice].itemCount = buildSellList();
                    if (menu.children[menuChoice].itemCount > 0) {
                        menu.children[menuChoice].open();
                        menu.children[menuChoice].scrollOffset = 0;
                    }
                    break;
                case 2:
                    menu.close();
                    clearShopList();
                    break;
                default:
                    break;
            }
        }
        if (isKeyPressed(262144)) {
            menu.close();
            clearShopList();
        }
    }

    private static int countOwned(byte kind, int id) {
        int total = 0;
        Cell cell = null;
        switch (kind) {
            case 1:
                cell = itemList.findCell(id);
                break;
            case 2:
                cell = equipList.findCell(id);
                break;
            default:
                break;
        }
        int count;
        if (cell != null) {
            count = cell.count;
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
            int price = cell.kind == 1 ? itemTable[cell.mode][0] : equipTable[cell.mode][9];
            if (cursors[16] == menu.scrollOffset + row) {
                color = -8942;
            }
            drawTextById(graphics, cell.mode + textOffset, 9, y, 20, color);
            drawNumber(graphics, 6, false, price, 120, y + Constants.NUMBER_Y_OFFSET, 24);
            cell = cell.next;
        }
    }

    static void paintSellMenu(Graphics graphics, SceneNode menu) {
        paintTradeFrame(graphics, menu, false);
        for (int row = 0; row < 2 && row + menu.scrollOffset < menu.itemCount; row++) {
            int y = Constants.LIST_TOP + (22 - Constants.LINE_HEIGHT >> 1) + 23 * row;
            int id = sellIds[menu.scrollOffset + row];
            int textOffset = 0;
            int price = 0;
            int color = -1;
            switch (sellKinds[menu.scrollOffset + row]) {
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
            if (cursors[16] - menu.scrollOffset == row) {
                color = 16248976;
            }
            drawTextById(graphics, id + textOffset, 10, y, 20, color);
            drawNumber(graphics, 6, false, price, 120, y + Constants.NUMBER_Y_OFFSET, 24);
        }
        drawSoftKeys(graphics, menu, 3, Constants.SOFTKEY_Y);
    }

    static void updateBuyMenu(SceneNode menu) {
        SceneNode countPicker = menu.children[0];
        SceneNode confirmDialog = menu.children[1];
        SceneNode notice;
        if ((notice = menu.children[2]).confirmState == 1) {
            notice.confirmState = -1;
        }
        if (confirmDialog.result == 2) {
            confirmDialog.result = 0;
            return;
        }
        if (confirmDialog.result == 1) {
            confirmDialog.result = 0;
            if (gold >= tradePrice) {
                addItem(menu.selectedCell.mode, menu.selectedCell.kind, cursors[menu.children[0].cursorSlot]);
                gold -= tradePrice;
                ownedCount = countOwned(menu.selectedCell.kind, menu.selectedCell.mode);
                return;
            }
            notice.open();
            notice.timer = 20;
            hintTextId = 166;
            if (eventFlags[184] == 1 && eventFlags[3] == 1) {
                notice.nextAction = 2;
                return;
            }
            notice.nextAction = -1;
            return;
        }
        if (countPicker.confirmState == 1) {
            countPicker.confirmState = -1;
            if (cursors[28] > 0) {
                menu.focused = false;
                menu.focusChild(1);
                confirmDialog.visible = true;
            }
            return;
        }
        if (countPicker.adjustDirection != 0 && menu.children[0].adjustDirection != 1) {
            if (isKeyPressed(526368)) {
                if (ownedCount < 99) {
                    countPicker.itemCount = 99 - ownedCount + 1;
                    countPicker.open();
                    tradePrice = lookupPrice(0, menu.selectedCell.kind, menu.selectedCell.mode);
                    cursors[28] = 1;
                    menu.blinkFrame = 0;
                    return;
                }
                hintTextId = 176;
                notice.open();
                notice.timer = 20;
                notice.nextAction = -1;
            }
            if (isKeyPressed(262144)) {
                menu.visible = false;
                menu.hide();
                menuClosed = true;
                return;
            }
            int previous = cursors[menu.cursorSlot];
            int current = moveCursor(menu.cursorSlot, menu.itemCount, isKeyPressed(16388), isKeyPressed(258), isKeyPressed(2080), false);
            if (previous > current) {
                menu.selectedCell = menu.selectedCell.prev;
                if (current < menu.scrollOffset) {
                    menu.scrollOffset--;
                    menu.topCell = menu.topCell.prev;
                }
                ownedCount = countOwned(menu.selectedCell.kind, menu.selectedCell.mode);
                return;
            }
            if (previous < current) {
                menu.selectedCell = menu.selectedCell.next;
                if (current - menu.scrollOffset >= menu.visibleRows) {
                    menu.scrollOffset++;
                    menu.topCell = menu.topCell.next;
                }
                ownedCount = countOwned(menu.selectedCell.kind, menu.selectedCell.mode);
            }
            return;
        }
        if (cursors[28] == 0) {
            cursors[28] = 1;
        }
        countPicker.open();
        int price = lookupPrice(0, menu.selectedCell.kind, menu.selectedCell.mode);
        tradePrice += menu.children[0].adjustDirection == 0 ? price : -price;
        countPicker.adjustDirection = -1;
    }

    // Copies the owned items and then the owned equipment into the sell arrays
    private static int buildSellList() {
        int count = 0;
        Cell cell = itemList.next;
        while (cell != null) {
            sellIds[count] = cell.mode;
            sellKinds[count] = cell.kind;
            sellCounts[count] = cell.count;
            cell = cell.next;
            count++;
        }
        Cell equip = equipList.next;
        while (equip != null) {
            sellIds[count] = equip.mode;
            sellKinds[count] = equip.kind;
            sellCounts[count] = equip.count;
            equip = equip.next;
            count++;
        }
        return count;
    }

    static void updateSellMenu(SceneNode menu) {
        SceneNode countPicker = menu.children[0];
        SceneNode confirmDialog;
        if ((confirmDialog = menu.children[1]).result == 2) {
            confirmDialog.result = 0;
            return;
        }
        if (confirmDialog.result == 1) {
            int index = cursors[menu.cursorSlot];
            int amount = cursors[countPicker.cursorSlot];
            confirmDialog.result = 0;
            addItem(sellIds[index], sellKinds[index], -amount);
            gold += tradePrice;
            sellCounts[index] -= amount;
            if (sellCounts[index] <= 0) {
                menu.itemCount--;
                for (int i = index; i < menu.itemCount; i++) {
                    sellIds[i] = sellIds[i + 1];
                    sellKinds[i] = sellKinds[i + 1];
                    sellCounts[i] = sellCounts[i + 1];
                }
                if (cursors[16] - menu.scrollOffset == 0 && menu.scrollOffset > 0) {
                    menu.scrollOffset--;
                }
                if (index == menu.itemCount) {
                    cursors[16]--;
                }
            }
            if (menu.itemCount <= 0) {
                menu.visible = false;
                menu.hide();
                menuClosed = true;
            }
            return;
        }
        if (countPicker.confirmState == 1) {
            int amount = cursors[countPicker.cursorSlot];
            countPicker.confirmState = -1;
            if (amount > 0) {
                menu.focused = false;
                menu.focusChild(1);
                confirmDialog.visible = true;
            }
            return;
        }
        if (countPicker.adjustDirection != 0 && countPicker.adjustDirection != 1) {
            if (isKeyPressed(526368)) {
                int index = cursors[menu.cursorSlot];
                countPicker.open();
                tradePrice = lookupPrice(1, sellKinds[index], sellIds[index]);
                cursors[countPicker.cursorSlot] = 1;
                menu.blinkFrame = 0;
                countPicker.itemCount = sellCounts[index] + 1;
                countPicker.visibleRows = countPicker.itemCount;
                return;
            }
            if (isKeyPressed(262144)) {
                menu.visible = false;
                menu.hide();
                menuClosed = true;
                return;
            }
            int previous = cursors[menu.cursorSlot];
            int current = moveCursor(menu.cursorSlot, menu.itemCount, isKeyPressed(16388), isKeyPressed(258), isKeyPressed(2080), false);
            if (previous > current) {
                if (current < menu.scrollOffset) {
                    menu.scrollOffset--;
                    return;
                }
            } else if (previous < current && current - menu.scrollOffset >= menu.visibleRows) {
                menu.scrollOffset++;
            }
            return;
        }
        int index = cursors[menu.cursorSlot];
        countPicker.open();
        int price = lookupPrice(1, sellKinds[index], sellIds[index]);
        tradePrice += countPicker.adjustDirection == 0 ? price : -price;
        countPicker.adjustDirection = -1;
    }

    private static void openEventMenu() {
        activeMenu = SceneNode.obtain();
        activeMenu.setLayout(27);
        activeMenu.visible = true;
        activeMenu.focused = true;
        activeMenu.modal = true;
        activeMenu.cursorSlot = 11;
        activeMenu.itemCount = eventList.size() - 1;
        setScreen((byte) 5);
    }

    private static void openDetailMenu(int index) {
        cursors[1] = 3;
        activeMenu.children[0].setLayout(11);
        activeMenu.children[0].open();
        activeMenu.children[0].children[0].open();
        cursors[25] = 0;
        activeMenu.children[0].children[0].scrollOffset = 0;
        cursors[6] = index;
        loadDetails(cursors[6], activeMenu.children[0].children[0]);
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
            if (effectValues[effect] > 0) {
                count++;
            }
        }
        return count;
    }

    private static void applyEffects(Creature unit) {
        int maxHp = unit.stats[4];
        int maxMp = unit.stats[6];
        int hp = unit.stats[3];
        int mp = unit.stats[5];
        int hpChange = 0;
        int mpChange = 0;
        for (int effect = 0; effect < 42; effect++) {
            if (effectValues[effect] > 0) {
                switch (effect) {
                    case 1:
                        hpChange -= effectValues[effect];
                        break;
                    case 2:
                        hpChange += effectValues[effect];
                        break;
                    case 3:
                        mpChange += effectValues[effect];
                        break;
                    case 9:
                        hpChange -= effectValues[effect];
                        break;
                    case 10:
                        hpChange += effectValues[effect] * maxHp / 100;
                        break;
                    case 11:
                        mpChange += effectValues[effect] * maxMp / 100;
                        break;
                    case 17:
                        unit.stats[21] = 0;
                        break;
                    default:
                        break;
                }
            }
        }
        unit.stats[3] = Math.max(0, Math.min(hp + hpChange, maxHp));
        unit.stats[5] = Math.max(0, Math.min(mp + mpChange, maxMp));
        if (unit.stats[3] > 0) {
            for (int effect = 25; effect <= 41; effect++) {
                if (effectValues[effect] > 0) {
                    // bits of stat 24 block the matching status
                    if ((unit.stats[24] & 1 << effect - 25) == 0) {
                        unit.statusEffects[effect] = effectValues[effect];
                    }
                } else if (effectValues[effect] < 0) {
                    unit.statusEffects[effect] = 0;
                }
            }
        } else {
            for (int effect = 1; effect < 42; effect++) {
                unit.statusEffects[effect] = 0;
            }
        }
    }

    // Effect 17 needs bit 0 of stat 21 set; with that bit set the item must carry effect 17
    private static boolean canUseOn(int itemId, Creature unit) {
        int checked = 0;
        if ((unit.stats[21] & 1) == 0) {
            for (int column = 5; column <= 7; column += 2) {
                int effect;
                if ((effect = itemTable[itemId][column]) == 17) {
                    hintTextId = 221;
                    return false;
                }
            }
        }
        if ((unit.stats[21] & 1) == 1) {
            for (int column = 5; column <= 7; column += 2) {
                int effect;
                if ((effect = itemTable[itemId][column]) == 17) {
                    return true;
                }
                if (effect != 17) {
                    hintTextId = 222;
                    return false;
                }
            }
        }
        return true;
    }

    private static void loadItemEffects(int itemId, Creature unit) {
        for (int effect = 0; effect < 42; effect++) {
            effectValues[effect] = 0;
        }
        int unused = 0;
        for (int column = 5; column <= 7; column += 2) {
            int effect = itemTable[itemId][column];
            int amount = itemTable[itemId][column + 1];
            effectValues[effect] = amount;
        }
        if (effectValues[17] > 0 && (unit.stats[21] & 1) == 0) {
            effectValues[17] = 0;
        }
        if ((effectValues[2] > 0 || effectValues[10] > 0) && unit.stats[3] == unit.stats[4]) {
            effectValues[2] = 0;
            effectValues[10] = 0;
        }
        if ((effectValues[3] > 0 || effectValues[11] > 0) && unit.stats[5] == unit.stats[6]) {
            effectValues[3] = 0;
            effectValues[11] = 0;
        }
    }

    private static boolean equip(int unitIndex, int slot, int equipId, boolean force) {
        Creature unit = playerUnits[unitIndex];
        Cell owned = findOwnedCell(2, equipId);
        if (!force && equipId >= 0) {
            if (null == owned) {
                return false;
            }
        } else if (null != owned) {
            addItem(equipId, 2, -1);
        }
        int previous = unit.stats[14 + slot];
        unit.stats[14 + slot] = equipId;
        if (previous >= 0) {
            addItem(previous, 2, 1);
        }
        return true;
    }

    private static Cell getListCell(int listType, int index) {
        Cell list = null;
        switch (listType) {
            case 0:
                list = keyItemList;
                break;
            case 1:
                list = itemList;
                break;
            case 2:
                list = equipList;
                break;
            case 4:
                list = materialList;
                break;
            case 5:
                list = artifactList;
                break;
            default:
                break;
        }
        return list.getCell(index);
    }
}
