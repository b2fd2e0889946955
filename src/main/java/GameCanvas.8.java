import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, UiLayout {

    static SceneNode activeMenu = null;
    static SceneNode pendingMenu = null;
    static SceneNode dialogMenu = null;
    static int cursorTimer;
    static int cursorState;
    static int cursorY;
    static int bgColor;
    static int fgColor;
    static short boardW;
    static Cell weaponList = null;
    static Cell armorList = null;
    static Cell consumableList = null;
    static Cell activeRoute = null;
    static Cell eventQueue = null;
    static Cell effectList = null;
    static Cell itemCatalog = null;
    static byte[] keyState;
    static byte[] data;
    static Graphics screenGraphics = null;
    static int gold = 0;
    static int battleState = 0;
    static int battleTimer = 0;
    static int battleResult = 0;
    static long frameTime = 0L;
    static int checksum = 0;
    static int[] flagTable = new int[188];
    static Creature iconSheet = null;
    static Image backgroundImage = null;
    static Creature[] playerUnits = null;
    static int cameraPanY = 0;
    static int cameraPanLimit = 0;
    static int[][] itemTable;
    static int[][] branchTable;
    static int[][] battleSlotTable;
    static int[] menuState = new int[36];
    static int focusIndex = -1;
    static int errorCode;
    static String message = "";
    static int bonusCount = 0;
    static int[] heroIdx = new int[1];
    static int bonusTotal;
    static int[] bonusValues = new int[8];
    static int[] bonusKinds = new int[8];
    static int[] dirtyA;
    static int[] dirtyD;
    static Image fadeImage;
    static Creature cachedHero;
    static int currentLevel;

    static void drawGoldMenu(Graphics g, SceneNode m) {
        drawBorderBox(g, 2401697, 0, 0, 128, 149, -1, -1);
        drawGrid(g, 4, UiLayout.LIST_TOP, 80, 22, 88, UiLayout.LIST_TOP, 40, 22, 2);
        drawColoredText(g, "\u91d1:", 6, 5, 20, 16248976);
        drawNumberWithSign(g, 6, false, gold, 26, 5 + (UiLayout.FONT_HEIGHT >> 1) - 4, 20);
        int j = 0;
        for(Cell c = m.children[0].firstItem; j < 2 && c != null; c = c.next, j++)
        {
            int k = UiLayout.LIST_TOP + (22 - UiLayout.FONT_HEIGHT >> 1) + 23 * j;
            int i1;
            if(j == menuState[m.children[0].stateIndex] - m.children[0].scrollOffset)
                i1 = -8942;
            else
                i1 = -1;
            drawStaticText(g, c.id + 0, 9, k, 20, i1);
            drawNumberWithSign(g, 6, false, itemTable[c.id][0], 118, k + UiLayout.DIGIT_OFFSET_Y, 24);
        }

        drawScrollArrows(g, m.children[0], UiLayout.PANEL_X, UiLayout.PANEL_Y, 54, -1, -1, -1);
        if(m.children[1].active)
        {
            int l = UiLayout.LIST_TOP + 23 * (menuState[m.children[0].stateIndex] - m.children[0].scrollOffset) + (22 - UiLayout.FONT_HEIGHT >> 1);
            drawNumberWithSign(g, 6, false, menuState[28] + 1, 80, l + UiLayout.DIGIT_OFFSET_Y, 24);
            drawWrappedText(g, 206, 64, UiLayout.HINT_Y, 17, 16248976, 8, 0);
        }
        if(m.children[0].active)
            drawWrappedText(g, 9 + m.children[0].selectedItem.id, 64, UiLayout.HINT_Y, 17, 16248976, 8, 3);
        drawSoftKeys(g, m, 3, UiLayout.SOFTKEY_Y);
    }

    static void drawItemMenu(Graphics g, SceneNode m) {
        SceneNode mx = m.children[0];
        drawBorderBox(g, 2401697, 0, 0, 128, 149, -1, -1);
        drawGrid(g, 4, UiLayout.LIST_TOP - 10, 80, 22, 88, UiLayout.LIST_TOP - 10, 40, 22, 2);
        drawScrollArrows(g, mx, UiLayout.PANEL_X - 5, 50, 54, -1, -1, -1);
        Cell c = mx.firstItem;
        for(int j = 0; j < mx.visibleRows; j++)
        {
            int k = UiLayout.LIST_TOP - 10 + (22 - UiLayout.FONT_HEIGHT >> 1) + 23 * j;
            if(c == null)
                break;
            int i;
            if(j == menuState[mx.stateIndex] - mx.scrollOffset)
                i = -8942;
            else
                i = -1;
            drawStaticText(g, 0 + c.id, 9, k, 20, i);
            drawNumberWithSign(g, 6, false, c.count, 118, k + UiLayout.DIGIT_OFFSET_Y, 24);
            c = c.next;
        }

        drawWrappedText(g, 9 + mx.selectedItem.id, 64, UiLayout.HINT_Y - 10, 17, 16248976, 8, 3);
        drawSoftKeys(g, m, 3, UiLayout.SOFTKEY_Y);
    }

    static void drawSkillMenu(Graphics g, SceneNode m) {
        drawBorderBox(g, 2401697, 0, 0, 128, 149, -1, -1);
        SceneNode mx = m.children[1];
        int i = 1;
        int j = 0;
        int k = 9;
        switch(menuState[6])
        {
        case 0: // '\0'
            i = 1;
            j = 0;
            k = 9;
            break;

        case 1: // '\001'
            i = 2;
            j = 18;
            k = 31;
            break;

        default:
            break;
        }
        drawLockedOverlay(g, mx);
        drawModeButton(g, m);
        drawUnitCard(g, 49, UiLayout.CARD_Y, i, j, k, 73, UiLayout.CARD_HEIGHT, m);
        drawSlotList(g, mx);
        drawSoftKeys(g, m, 3, UiLayout.SOFTKEY_Y);
    }

    private static void drawModeButton(Graphics g, SceneNode m) {
        drawOptionList(g, 312, 2, 28, UiLayout.MODE_TAB_Y, 0, 23, m.active ? menuState[6] : -1, 2, -1, 0xff000000, -8942, 0xff000000);
    }

    private static void drawLockedOverlay(Graphics g, SceneNode m) {
        if(!m.active)
            drawGrid(g, 7, 6, 40, 25, 45, 6, 81, 25, 2);
    }

    private static void drawSlotList(Graphics g, SceneNode m) {
        if(m.active)
        {
            for(int i = 0; i < bonusCount; i++)
            {
                int j = findActor(0, i, 12, 1);
                int k = 50 + 22 * i;
                drawBorderBox(g, -15828336, 45, k, 40, 22, -1, -1);
                int l;
                if(i == menuState[25])
                    l = -8942;
                else
                    l = 0xff000000;
                drawStaticText(g, 220 + j, 65, k + (22 - UiLayout.FONT_HEIGHT >> 1), 17, l);
            }

        }
    }

    private static void drawSoftKeys(Graphics g, SceneNode m, int x, int y) {
        int left = 0;
        int right = 0;
        switch(m.mode)
        {
        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
        case 7: // '\007'
        case 8: // '\b'
        case 10: // '\n'
        case 25: // '\031'
        case 26: // '\032'
        case 29: // '\035'
        case 30: // '\036'
        case 32: // ' '
        case 38: // '&'
            left = 293;
            right = 294;
            break;

        case 6: // '\006'
        case 27: // '\033'
        case 28: // '\034'
            left = 293;
            right = -1;
            break;

        case 11: // '\013'
            left = 293;
            right = 294;
            if(m.children[0].active)
                switch(menuState[6])
                {
                case 0: // '\0'
                    left = 293;
                    right = 294;
                    break;

                case 1: // '\001'
                    left = 293;
                    right = 295;
                    break;

                default:
                    break;
                }
            break;

        default:
            break;
        }
        drawIconAt(g, left, x, y, 0);
        drawIconAt(g, right, UiLayout.RIGHT_SOFTKEY_X, y, 0);
    }

    private static void drawIconAt(Graphics g, int id, int x, int y, int mode) {
        if(id >= 0)
        {
            switch(mode)
            {
            case 0: // '\0'
                drawStaticText(g, id, x, y, 20, -65536);
                return;

            case 1: // '\001'
                iconSheet.paintCell(g, id, x, y, 0);
                return;

            case 2: // '\002'
                iconSheet.paintParts(g, x, y, id);
                break;

            default:
                break;
            }
        }
    }

    static void handleShopInput(SceneNode m) {
        Creature actor = playerUnits[heroIdx[menuState[3]]];
        SceneNode slotList = m.children[0];
        SceneNode itemList = m.children[1];
        SceneNode messageBox = m.children[2];
        SceneNode actionMenu = m.children[3];
        SceneNode confirmBox = m.children[4];
        SceneNode priceLabel = m.children[5];
        int selectedId = dirtyA[menuState[25]];
        int upg = branchTable[selectedId][12];
        if(slotList.choice == 0)
        {
            slotList.choice = -1;
            m.finish();
            m.hide();
            m.parent.visible = true;
            return;
        }
        if(itemList.choice == 0)
        {
            itemList.choice = -1;
            m.selectChild(0);
            m.focusChild = 0;
            collectEquipBonuses(false);
            return;
        }
        if(actionMenu.choice == 0)
        {
            actionMenu.choice = -1;
            m.selectChild(1);
            m.focusChild = 1;
            collectEquipBonuses(false);
            return;
        }
        if(messageBox.choice == 1)
            messageBox.choice = -1;
        int heroBefore = menuState[3];
        if(slotList.sideInput == 0)
        {
            cycleSelection(3, bonusCount, true, false, false, true);
            slotList.sideInput = -1;
        } else
        if(slotList.sideInput == 1)
        {
            cycleSelection(3, bonusCount, false, true, false, true);
            slotList.sideInput = -1;
        }
        if(heroBefore != menuState[3] || slotList.movedIndex >= 0)
        {
            slotList.movedIndex = -1;
            collectEquipBonuses(false);
            if(slotList.dirty)
                slotList.dirty = false;
        }
        if(itemList.movedIndex >= 0)
        {
            itemList.movedIndex = -1;
            if(itemList.dirty)
                itemList.dirty = false;
            rebuildChoices();
        }
        if(slotList.pickedIndex >= 0)
        {
            m.selectChild(1);
            m.focusChild = 1;
            itemList.entryCount = 1;
            m.scrollOffset = 0;
            menuState[25] = 0;
            itemList.scrollOffset = 0;
            // list the owned items that fit the chosen slot and the current hero
            for(Cell e = armorList.next; e != null; e = e.next)
            {
                if(branchTable[e.id][0] == menuState[4] && (branchTable[e.id][13] == 0 || branchTable[e.id][13] == heroIdx[menuState[3]] + 1))
                {
                    dirtyA[itemList.entryCount] = e.id;
                    dirtyD[itemList.entryCount] = e.count;
                    itemList.entryCount++;
                }
            }

            rebuildChoices();
        } else
        if(itemList.pickedIndex >= 0)
        {
            int equipped = actor.playerStats[menuState[4] + 14];
            if(menuState[25] > 0)
            {
                menuState[5] = 0;
                m.selectChild(3);
                m.focusChild = 3;
                m.active = false;
                return;
            }
            actor.playerStats[menuState[4] + 14] = -1;
            if(equipped >= 0)
            {
                addItemCount(equipped, 2, 1);
                updateStats(heroIdx[menuState[3]]);
            }
            m.selectChild(0);
            m.focusChild = 0;
            collectEquipBonuses(false);
        } else
        if(actionMenu.pickedIndex == 0)
        {
            int equipped = actor.playerStats[menuState[4] + 14];
            if(menuState[25] > 0)
            {
                if(actor.playerStats[12] < branchTable[dirtyA[menuState[25]]][11])
                {
                    m.selectChild(2);
                    messageBox.visible = true;
                    messageBox.duration = 20;
                    messageBox.followUp = -1;
                    m.focusChild = 1;
                    m.active = false;
                    errorCode = 148;
                    return;
                }
                if(equipped != dirtyA[menuState[25]])
                {
                    actor.playerStats[menuState[4] + 14] = dirtyA[menuState[25]];
                    if(equipped >= 0)
                        addItemCount(equipped, 2, 1);
                    addItemCount(dirtyA[menuState[25]], 2, -1);
                    updateStats(heroIdx[menuState[3]]);
                }
                m.selectChild(0);
                m.focusChild = 0;
            }
            collectEquipBonuses(false);
        } else
        if(actionMenu.pickedIndex == 1)
        {
            m.focusChild = 1;
            m.active = false;
            if(upg < 0)
            {
                m.selectChild(2);
                messageBox.visible = true;
                messageBox.duration = 20;
                errorCode = 199;
                messageBox.followUp = -1;
            } else
            if(gold >= branchTable[upg][9])
            {
                m.selectChild(4);
                confirmBox.visible = true;
                confirmBox.messageId = -1;
                m.focusChild = 3;
                m.active = false;
                priceLabel.visible = true;
                message = (new StringBuffer()).append("\u6240\u9700").append(branchTable[upg][9]).append("\u91d1?").toString();
            } else
            {
                m.selectChild(2);
                messageBox.visible = true;
                messageBox.duration = 20;
                errorCode = 166;
                if(flagTable[184] == 1 && flagTable[3] == 1)
                    messageBox.followUp = 2;
                else
                    messageBox.followUp = -1;
            }
        }
        if(confirmBox.choice == 1)
        {
            confirmBox.choice = -1;
            m.selectChild(2);
            m.active = false;
            messageBox.visible = true;
            priceLabel.visible = false;
            messageBox.duration = 20;
            errorCode = 200;
            messageBox.followUp = -1;
            gold -= branchTable[upg][9];
            addItemCount(selectedId, 2, -1);
            addItemCount(upg, 2, 1);
            dirtyA[menuState[25]] = upg;
            dirtyD[menuState[25]]--;
            if(dirtyD[menuState[25]] > 0)
            {
                int found = 0;
                for(int i = 1; i < itemList.entryCount; i++)
                    if(dirtyA[i] == selectedId)
                    {
                        found = 1;
                        dirtyD[i]++;
                        break;
                    }

                if(found == 0)
                {
                    dirtyA[itemList.entryCount] = selectedId;
                    dirtyD[itemList.entryCount] = dirtyD[menuState[25]];
                    itemList.entryCount++;
                }
            }
            dirtyD[menuState[25]] = 1;
            rebuildChoices();
        } else
        if(confirmBox.choice == 0)
        {
            confirmBox.choice = -1;
            m.selectChild(3);
            m.active = false;
            priceLabel.visible = false;
            m.hide();
            m.parent.visible = true;
        }
        if(m.active)
            m.children[m.focusChild].show();
    }

    static void drawPartyMenu(Graphics g, SceneNode m) {
        int j = 0xff000000;
        drawBorderBox(g, 2401697, 0, 0, 128, 149, -1, -1);
        drawGrid(g, 45, 50, 40, 22, 80, 50, 50, 25, bonusCount);
        for(int i = 0; i < bonusCount; i++)
        {
            int k = findActor(0, i, 12, 1);
            if(m.active)
                if(i == menuState[m.stateIndex])
                    j = -8942;
                else
                    j = 0xff000000;
            drawStaticText(g, 220 + k, 65, 52 + 22 * i, 17, j);
        }

        drawSoftKeys(g, m, 3, UiLayout.SOFTKEY_Y);
    }

    static void drawEntityPanel(Graphics g, SceneNode m) {
        m.sprite.paintParts(g, m.position[0], m.position[1], m.frame);
    }

    static void updateTitleMenu(SceneNode m) {
        if(m.childCount > 0)
        {
            SceneNode option;
            if((option = m.children[0]).result == 1)
            {
                switch(menuState[7])
                {
                case 4: // '\004'
                    cameraPanLimit = 0;
                    cameraPanY = 0;
                    clearUnitSelection();
                    unloadMap();
                    unloadPack();
                    clearPools();
                    releaseSprites();
                    if(null != backgroundImage)
                        backgroundImage = null;
                    System.gc();
                    setState((byte)19);
                    break;

                default:
                    break;
                }
            }
            m.removeChild(0);
            option.dispose();
            return;
        }
        cycleSelection(7, 5, isKeyJustPressed(16388), isKeyJustPressed(258), isKeyJustPressed(526368), true);
        if(focusIndex >= 0)
        {
            switch(focusIndex)
            {
            case 0: // '\0'
                m.parent.hide();
                break;

            case 1: // '\001'
                {
                    SceneNode mx;
                    (mx = SceneNode.acquire()).setMode(4);
                    m.addChild(mx);
                    mx.show();
                    break;
                }

            case 2: // '\002'
                {
                    SceneNode mx;
                    (mx = SceneNode.acquire()).setMode(38);
                    m.addChild(mx);
                    mx.show();
                    break;
                }

            case 3: // '\003'
                checksum = 0;
                activeMenu.hide();
                activeMenu = null;
                setState((byte)5);
                break;

            case 4: // '\004'
                {
                    SceneNode mx;
                    (mx = SceneNode.acquire()).setMode(2);
                    m.addChild(mx);
                    mx.messageId = 155;
                    mx.show();
                    break;
                }

            default:
                break;
            }
        }
        if(isKeyJustPressed(262144))
        {
            menuState[7] = 0;
            m.finish();
            m.hide();
            m.parent.visible = true;
        }
    }

    private static void clearPools() {
        for(Cell c = weaponList.next; c != null; c = c.next)
            c.release();

        for(Cell c = armorList.next; c != null; c = c.next)
            c.release();

        for(Cell c = consumableList.next; c != null; c = c.next)
            c.release();

        for(Cell c = activeRoute.next; c != null; c = c.next)
            c.release();

        for(Cell c = eventQueue.next; c != null; c = c.next)
            c.release();

        for(Cell c = effectList.next; c != null; c = c.next)
            c.release();

        for(Cell c = itemCatalog.next; c != null; c = c.next)
            c.release();

        weaponList.next = null;
        armorList.next = null;
        consumableList.next = null;
        activeRoute.next = null;
        eventQueue.next = null;
        effectList.next = null;
        itemCatalog.next = null;
    }

    static void drawOptionsMenu(Graphics g, SceneNode m) {
        drawBorderBox(g, 2401697, 0, 0, 128, 149, -1, -1);
        for(int i = 0; i < 5; i++)
            drawBorderBox(g, -15828336, 10, 5 + 22 * i, 110, 22, -1, -1);

        drawOptionList(g, 314, 5, 65, UiLayout.OPTION_LIST_Y, 0, 22, m.active ? menuState[7] : -1, 5, -1, 0xff000000, -8942, 0xff000000);
        drawSoftKeys(g, m, 3, UiLayout.SOFTKEY_Y);
    }

    private static void rebuildChoices() {
        bonusTotal = 0;
        int equipped = playerUnits[heroIdx[menuState[3]]].playerStats[menuState[4] + 14];
        int chosen = -1;
        if(menuState[25] > 0)
            chosen = dirtyA[menuState[25]];
        if(chosen == -1)
        {
            collectEquipBonuses(true);
            return;
        }
        fillBranchDeltas(equipped, chosen);
    }

    // records, per attribute kind, how the bonus changes when oldId is replaced by newId
    private static void fillBranchDeltas(int oldId, int newId) {
        if(oldId == newId)
            return;
        for(int kind = 1; kind < 8; kind++)
        {
            int oldValue = 0;
            int newValue = 0;
            for(int col = 1; col <= 7; col += 2)
            {
                if(oldId >= 0 && branchTable[oldId][col] == kind)
                    oldValue = branchTable[oldId][col + 1];
                if(branchTable[newId][col] == kind)
                    newValue = branchTable[newId][col + 1];
            }

            if(oldValue != newValue)
            {
                bonusValues[bonusTotal] = newValue - oldValue;
                bonusKinds[bonusTotal] = kind;
                bonusTotal++;
            }
        }

    }

    static void updateBattleMenu(SceneNode m) {
        if(m.childCount > 0)
        {
            SceneNode option;
            if((option = m.children[0]).result == 1)
            {
                m.result = 1;
                option.result = 2;
                if(m.mode == 3)
                {
                    releaseImages();
                    battleResult = battleSlotTable[menuState[13]][4];
                    battleState = 3;
                    m.hide();
                    setState((byte)9);
                    pendingMenu.reset();
                    return;
                }
                if(m.mode == 4)
                {
                    syncRecordStore(true, menuState[13]);
                    m.hide();
                    if(activeMenu != null)
                        m.release();
                }
                return;
            }
            if(option.result == 2)
            {
                m.result = 2;
                m.reset();
                menuState[22] = 0;
                return;
            }
            m.reset();
            return;
        }
        cycleSelection(13, 3, isKeyJustPressed(16388), isKeyJustPressed(258), isKeyJustPressed(526368), true);
        if(focusIndex >= 0)
        {
            if(m.mode == 3)
            {
                if(battleSlotTable[menuState[13]][0] > 0)
                {
                    SceneNode prompt = SceneNode.acquire();
                    m.addChild(prompt);
                    prompt.setMode(2);
                    prompt.show();
                    prompt.messageId = 156;
                    return;
                }
                SceneNode notice = SceneNode.acquire();
                m.addChild(notice);
                notice.setMode(19);
                notice.show();
                errorCode = 201;
                return;
            }
            if(m.mode == 4)
            {
                SceneNode prompt = SceneNode.acquire();
                m.addChild(prompt);
                prompt.setMode(2);
                prompt.show();
                if(battleSlotTable[menuState[13]][0] == 0)
                {
                    prompt.messageId = 158;
                    return;
                }
                prompt.messageId = 157;
                return;
            }
        } else
        if(isKeyJustPressed(262144))
        {
            m.hide();
            if(m.mode == 4 && activeMenu != null)
                m.release();
        }
    }

    static void drawDualButtons(Graphics g, SceneNode m) {
        drawBorderBox(g, 2401697, 0, 0, 128, 149, -1, -1);
        for(int i = 0; i < 3; i++)
        {
            int j;
            int k;
            int l;
            int h;
            int i1;
            if(i == menuState[13])
            {
                j = UiLayout.SELECTED_SLOT_X;
                k = 3;
                l = UiLayout.SELECTED_SLOT_WIDTH;
                h = 48;
                i1 = -8942;
            } else
            {
                j = UiLayout.SLOT_X;
                k = 5;
                l = UiLayout.SLOT_WIDTH;
                h = 44;
                i1 = 0xff000000;
            }
            int j1 = k + i * 46;
            drawBorderBox(g, 2401697, j, j1, l, h, -1, -1);
            if(battleSlotTable[i][0] > 0)
            {
                g.setClip(0, 0, 128, 149);
                drawStaticText(g, battleSlotTable[i][4] + 207, 64, j1 + (h - UiLayout.FONT_HEIGHT >> 1), 17, i1);
            } else
            {
                drawStaticText(g, 201, 64, j1 + (h - UiLayout.FONT_HEIGHT >> 1), 17, i1);
            }
        }

        drawSoftKeys(g, m, 3, UiLayout.SOFTKEY_Y);
    }

    static void drawBackground(Graphics g) {
        g.setClip(0, 0, 1000, 1000);
        if(fadeImage != null)
            g.drawImage(fadeImage, 0, 0, 0);
        if(pendingMenu.active)
        {
            int i = (int)(frameTime % 4L);
            iconSheet.paintCell(g, 3, 54, 135 + (i < 2 ? 0 : 2), 3);
            iconSheet.paintCell(g, 3, 54, 95 - (i < 2 ? 0 : 2), 0);
        }
        drawWrappedText(screenGraphics, 333 + menuState[0], 64, 119 + (UiLayout.FONT_HEIGHT >> 1), 65, 0xff000000, 10, 0);
    }

    static void updateMainMenu(SceneNode m) {
        if(cachedHero != null)
            cachedHero.advanceFrame();
        if(m.childCount > 0)
        {
            SceneNode option;
            if((option = m.removeChild(0)).result != 2 && option.result == 1)
                switch(menuState[m.stateIndex])
                {
                case 1: // '\001'
                    battleState = 3;
                    setState((byte)9);
                    break;

                default:
                    break;
                }
            option.release();
            return;
        }
        cycleSelection(0, 6, isKeyJustPressed(16388), isKeyJustPressed(258), isKeyJustPressed(526368), true);
        switch(focusIndex)
        {
        case 0: // '\0'
            if(flagTable[11] == 1 && flagTable[3] == 0)
            {
                currentLevel = 3;
                activeMenu = SceneNode.acquire();
                activeMenu.setMode(33);
                activeMenu.blocking = true;
                activeMenu.messageId = 230 + currentLevel;
                activeMenu.show();
                return;
            }
            battleTimer = 6;
            battleState = 0;
            m.hide();
            setState((byte)7);
            releaseImages();
            m.reset();
            return;

        case 1: // '\001'
            {
                if(flagTable[11] == 1 && flagTable[3] == 0)
                {
                    currentLevel = 3;
                    activeMenu = SceneNode.acquire();
                    activeMenu.setMode(33);
                    activeMenu.blocking = true;
                    activeMenu.messageId = 230 + currentLevel;
                    activeMenu.show();
                    return;
                }
                SceneNode mx;
                (mx = SceneNode.acquire()).setMode(3);
                m.addChild(mx);
                mx.show();
                return;
            }

        case 2: // '\002'
            setState((byte)11);
            return;

        case 3: // '\003'
            setState((byte)12);
            return;

        case 4: // '\004'
            try
            {
                ((MIDlet)IMARPG3.instance).platformRequest("http://moregames.example");
                exitApp();
                return;
            }
            catch(ConnectionNotFoundException e)
            {
                e.printStackTrace();
                break;
            }

        case 5: // '\005'
            setState((byte)17);
            return;

        default:
            break;
        }
    }
}
