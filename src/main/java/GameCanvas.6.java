import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Core game loop implementation built around a canvas.
 * This class handles rendering, user input and the game's
 * main state machine.
 */
public final class GameCanvas extends Canvas implements Runnable, Constants {
    static Layer currentCommand;
    static SceneNode activeMenu = null;
    static SceneNode subMenu = null;
    static SceneNode dialogNode = null;
    static SceneNode popupNode = null;
    static SceneNode overlayNode = null;
    static int stateIndex;
    static int subStateIndex;
    static int menuSelection;
    static int menuItemCount;
    static short cursorX;
    static short cursorY;
    static short cursorDestX;
    static short cursorDestY;
    static int frameCount;
    static int tickCount;
    static int inputState;
    static short boardW;
    static short boardH;
    static SpriteSheet primarySheet = null;
    static SpriteSheet secondarySheet = null;
    static Graphics screenGraphics = null;
    static short[] shortParams = new short[16];
    static int eventTimer = 0;
    static int battleTimer = 0;
    static int[] effectData = new int[448];
    static int checksum = 0;
    static int bufferSize;
    static int bufferPos;
    static Image[] tileImages;
    static int[] paletteTable;
    static int bufferWidth = 0;
    static int bufferHeight = 0;
    static int viewHeight = 0;
    static int viewWidth = 0;
    static int viewOriginY = 0;
    static Random random = new Random();
    static Creature[] units = null;
    static Creature[] buildings = null;
    static Creature cacheSprite = null;
    static boolean animating;
    static int[][] actionTable;
    static int[][] itemTable;
    static boolean needsRepaint = true;
    static int flagOne2 = 0;
    static int callTarget = 0;
    static int scrollOffset = 0;
    static int callKind = 0;
    static int[] actionArgs = new int[64];
    static int activeIndex = 0;
    static Creature activeUnit = null;
    static int actionKind = 0;
    static int effectCount;
    static int[] effectData2 = new int[80];
    static int alpha = 0;
    static int columnCursor = 0;
    static int[] bubbleOffsets = {5, 8, 10};
    static byte animStyle;
    static int animProgress;
    static int animTarget;
    static short flashTimer;
    static short flashLimit;
    static int[] modifierValues = new int[42];

    /**
     * Sets the view and buffer sizes and the tile column counts.
     */
    private static void initLayout() {
            viewOriginY = 0;
            viewWidth = 128;
            bufferWidth = 144;
            viewHeight = 149;
            bufferHeight = viewHeight / 16 * 16 + 32;
            createBuffer();
        for (int id = 0; id < checksum; id++) {
            if (tileImages[id] != null) {
                paletteTable[id] = tileImages[id].getWidth() / 16;
            }
        }
        boardW = (short) (bufferSize * 16 - 128);
        boardH = (short) (bufferPos * 16 - viewHeight);
    }

    static void runCommand(Layer layer) {
        boolean finished = false;

        Layer field = layer.children[0];
        Layer pool = layer.children[1];
        Layer effect = layer.children[2];
        Layer weapon = layer.children[3];

        switch (layer.substate) {
            case 0:
                if (field.result == 1) {
                    field.result = 3;
                    switch (layer.y) {
                        case 0:
                            pool.phase = effect.phase = weapon.phase = 3;
                            int sid = layer.hgt;
                            int id = layer.extra;
                            if (id == 0) {
                                id = countUnitsWithStatus(units[sid].stats[20]);
                                layer.extra = id;
                            }
                            for (int i = 0; i < id; i++) {
                                if (sid >=0) {
                                    Layer c = Layer.acquire();
                                    c.setParams(layer.x, layer.y, layer.w, sid, 1);
                                    c.state = 5;
                                    c.kind = 0;
                                    c.done = sid;
                                    layer.addChild(c);
                                }
                                sid = findNextUnit(sid, 1, true);
                            }
                            break;
                        case 1:
                        case 2:
                            int sel = layer.hgt;

                            if (layer.extra == 0) {
                                pool.hgt = -1;
                                pool.phase = 1;
                                effect.phase = weapon.phase = 3;
                            }

                            int count = layer.extra;
                            if (count == 0) {
                                count = 3;
                            }
                            int numLives = countUnitsWithStatus(units[sel].stats[20]);
                            count = Math.min(count, numLives);

                            int prevAlive=sel;
                            for (int i = 0; i < count; i++) {
                                Layer l1 = layer.children[4 + i];
                                Layer l2 = layer.children[1 + i];
                                if (prevAlive >= 0) {
                                    l2.phase = 1;
                                    l2.hgt = prevAlive;
                                    l1.phase = 0;
                                }
                                else {
                                    l2.phase = l1.phase = 3;
                                }
                                prevAlive = findNextUnit(prevAlive, 1, true);
                            }
                            break;
                    }
                }

                if (field.result == 2) {
                    field.result = 3;
                    switch (layer.y) {
                        case 0:
                            layer.substate = 1;
                            break;
                        case 1:
                        case 2:
                            layer.substate = 2;
                            break;
                    }
                }
                break;
            case 1:
                if (layer.allChildrenDone()) {
                    finished = true;
                }
                break;
            case 2:
                int elapsed = layer.hgt;
                for (int i = 0; i < 3; i++) {
                    Layer l1 = layer.children[1 + i];
                    Layer l2 = layer.children[4 + i];
                    if (l1.result == 1) {
                        l1.result = 3;

                        if (l1.hgt == -1) {
                            for (int j = 4; j < 6; j++) {
                                Layer l3 = layer.children[j];
                                if (l3.phase != 3) {
                                    l3.phase = 1;
                                }
                            }
                        }
                        else {
                            l2.setParams(layer.x, layer.y, layer.w, elapsed, 1);
                            l2.done = elapsed;
                            l2.phase = 1;
                        }
                    }
                    elapsed = findNextUnit(elapsed, 1, true);
                }

                if (layer.allChildrenDone()) {
                    if (actionArgs[1] > 0) {
                        layer.substate = 3;
                        Layer child = Layer.acquire();
                        child.state = 14;
                        child.kind = 0;
                        layer.addChild(child);
                        break;
                    }
                    finished = true;
                }
                break;
            case 3:
                if (layer.allChildrenDone()) {
                    finished = true;
                }
        }
        if (finished) {
            layer.phase = 3;
        }
    }

    /** Marks the layer complete once every target unit has finished its animation. */
    static void completeIfDone(Layer layer) {
        boolean done = true;
        for (int i = 0; i < layer.targetCount; i++) {
            Creature u = layer.targets[i];
            if (!u.animFinished) {
                done = false;
                break;
            }
        }
        if (done) {
            layer.phase = 3;
        }
    }

    /**
     * Steps through an action: shows it, applies its result, then starts a possible follow-up move.
     */
    static void updateMarch(Layer layer) {
        Creature unit;
        Layer walk = layer.children[0];
        switch (layer.substate) {
            case 0:
                if (walk.result == 1) {
                    walk.result = 3;
                    Layer follow = Layer.acquire();
                    follow.setParams(layer.x, layer.y, layer.w, layer.hgt, layer.extra);
                    follow.state = 7;
                    follow.done = layer.done;
                    follow.kind = 0;
                    System.arraycopy(layer.data, 0, follow.data, 0, 42);
                    layer.addChild(follow);
                    layer.substate = 1;
                }
                break;
            case 1:
                Layer o;
                if ((o = layer.children[1]).phase == 3) {
                    layer.substate = 2;
                }
                break;
            case 2:
                if (layer.allChildrenDone()) {
                    System.arraycopy(layer.data, 0, modifierValues, 0, 42);
                    Creature actor = units[layer.done];
                    applyModifiers(actor);
                    actor.update();
                    Layer child = Layer.acquire();
                    child.done = walk.done;
                    child.state = 9;
                    child.kind = 0;
                    layer.addChild(child);
                    layer.substate = 3;
                }
                break;
            case 3:
                if (layer.allChildrenDone()) {
                    unit = units[layer.done];
                    if (unit.stats[3] > 0 && unit.extraStats[21] > 0 && unit.stats[22] > 0 && layer.y != 6 && layer.w != 12) {
                        Layer move = Layer.acquire();
                        move.setParams(layer.hgt, 6, layer.w, layer.x, 1);
                        move.state = 5;
                        move.done = layer.x;
                        move.kind = 0;
                        buildings[layer.done].setPose(1);
                        buildings[layer.done].needsRedraw = false;
                        layer.addChild(move);
                        layer.substate = 4;
                    }
                    else {
                        layer.phase = 3;
                    }
                }
                break;
            case 4:
                if (layer.allChildrenDone())
                    layer.phase = 3;
        }
    }

    /**
     * Resolves the action and queues the layer that shows its result.
     */
    static void finishTrade(Layer layer) {
        int x = layer.done;
        Creature user = units[x];

        resolveAction(layer.x, layer.done, layer.y, layer.w);
        System.arraycopy(modifierValues, 0, layer.data, 0, 42);
        user.stats[23] = columnCursor;
        user.stats[22] = modifierValues[1];
        Layer child = Layer.acquire();
        child.setParams(layer.x, layer.y, layer.w, layer.hgt, layer.extra);
        child.done = layer.done;
        child.kind = 0;
        child.result = 1;
        System.arraycopy(modifierValues, 0, child.data, 0, 42);

        switch (user.stats[23]) {
            case 0:
            case 1:
            case 2:
                child.state = 4;
                layer.addChild(child);
                break;
            case 3:
                child.state = 4;
                child.currentCommandUnused = layer.currentCommandUnused;
                layer.addChild(child);
                break;
            case 4:
                if (modifierValues[1] > 0) {
                    child.state = 4;
                    layer.addChild(child);
                }
                else if (modifierValues[2] > 0 || modifierValues[10] > 0 || modifierValues[3] > 0 || modifierValues[11] > 0) {
                    child.state = 4;
                    child.currentCommandUnused = layer.currentCommandUnused;
                    layer.addChild(child);
                }
                else {
                    child.state = 4;
                    child.currentCommandUnused = layer.currentCommandUnused;
                    layer.addChild(child);
                }
                break;
        }
        layer.substate = 0;
    }

    /** Builds floating combat text entries for the active unit. */
    static void queueEffects(Layer layer) {
        needsRepaint = true;
        Creature actor = null;
        int sel = layer.done;
        actor = units[sel];
        int display_x = actor.homeX - 5;
        int display_y = actor.homeY - 35 - bubbleOffsets[layer.elapsed];
        switch (actor.stats[23]) {
            case 0:
                int i = effectCount*5;
                effectData2[i + 0] = display_x;
                effectData2[i + 1] = display_y;
                effectData2[i + 2] = -actor.stats[22];
                effectData2[i + 3] = 6;
                effectData2[i + 4] = 0;
                effectCount++;
                break;
            case 1:
                i = effectCount*5;
                effectData2[i + 0] = display_x;
                effectData2[i + 1] = display_y;
                effectData2[i + 2] = 0;
                effectData2[i + 3] = 326;
                effectData2[i + 4] = 3;
                effectCount++;
                break;
            case 2:
                i = effectCount*5;

                effectData2[i + 0] = display_x-(EFFECT_ICON_WIDTH<<1);
                effectData2[i + 1] = display_y;
                effectData2[i + 2] = 0;
                effectData2[i + 3] = 325;
                effectData2[i + 4] = 3;
                effectCount++;

                i = effectCount*5;
                effectData2[i + 0] = display_x;
                effectData2[i + 1] = display_y;
                effectData2[i + 2] = -actor.stats[22];
                effectData2[i + 3] = 6;
                effectData2[i + 4] = 0;
                effectCount++;
               break;
            case 3:
                int dh = layer.data[2] + layer.data[10] * actor.stats[4] / 100;
                int dm = layer.data[3] + layer.data[11] * actor.stats[6] / 100;
                if (dh != 0) {
                    i = effectCount*5;
                    effectData2[i + 0] = display_x;
                    effectData2[i + 1] = display_y - 10;
                    effectData2[i + 2] = dh;
                    effectData2[i + 3] = 6;
                    effectData2[i + 4] = 0;
                    effectCount++;
                }
                if (dm != 0) {
                    i = effectCount*5;
                    effectData2[i + 0] = display_x;
                    effectData2[i + 1] = display_y;
                    effectData2[i + 2] = dm;
                    effectData2[i + 3] = 6;
                    effectData2[i + 4] = 0;
                    effectCount++;
                }
                break;
            case 4:
                dh = layer.data[2] + layer.data[10] * actor.stats[4] / 100;
                dm = layer.data[3] + layer.data[11] * actor.stats[6] / 100;
                if (dh != 0) {
                    i = effectCount*5;
                    effectData2[i + 0] = display_x;
                    effectData2[i + 1] = display_y - 10;
                    effectData2[i + 2] = dh;
                    effectData2[i + 3] = 6;
                    effectData2[i + 4] = 0;
                    effectCount++;
                }
                if (dm != 0) {
                    i = effectCount*5;
                    effectData2[i + 0] = display_x;
                    effectData2[i + 1] = display_y;
                    effectData2[i + 2] = dm;
                    effectData2[i + 3] = 6;
                    effectData2[i + 4] = 0;
                    effectCount++;
                }
                if (layer.data[1] > 0) {
                    i = effectCount*5;
                    effectData2[i + 0] = display_x;
                    effectData2[i + 1] = display_y;
                    effectData2[i + 2] = -layer.data[1];
                    effectData2[i + 3] = 6;
                    effectData2[i + 4] = 0;
                    effectCount++;
                }
                break;
            case 5:
                int dp = actor.extraStats[9];
                i = effectCount*5;
                effectData2[i + 0] = display_x;
                effectData2[i + 1] = display_y;
                effectData2[i + 2] = dp;
                effectData2[i + 3] = 6;
                effectData2[i + 4] = 0;
                effectCount++;
                break;
        }
        if (layer.elapsed >= 2)
            layer.phase = 3;
    }

    /**
     * Once the children are done, queues a follow-up layer when there are two children, else ends the layer.
     */
    static void handleSpawn(Layer layer) {
        if (layer.allChildrenDone()) {
            if (layer.childCount == 2) {
                Layer child = Layer.acquire();
                child.done = layer.hgt;
                child.state = 9;
                child.kind = 0;
                layer.addChild(child);
            }
            else
                layer.phase = 3;
        }
    }

    /** Clears a unit's flags, sets its pose and adds it as a target. */
    static void markUnitIdle(Layer layer) {
        Creature actor = units[layer.x];
        actor.needsRedraw = false;
        actor.animFinished=false;
        switch (layer.y) {
            case 0:
            case 1:
                actor.setPose(1);
                break;
            case 2:
                actor.setPose(0);
        }
        layer.addTarget(actor);
    }

    /**
     * Sets the pose of a building or of the cached sprite and adds it as a target.
     */
    static void addRetreat(Layer layer) {
        int pose = 0;
        switch (layer.y) {
            case 1:
                pose = itemTable[layer.w][12];
                break;
            case 2:
                pose = actionTable[layer.w][11];
                break;
        }

        Creature actor;
        if (layer.extra > 0) {
            actor = buildings[layer.hgt];
            actor.setPose(pose);
            actor.needsRedraw = false;
            actor.animFinished = false;
            layer.addTarget(actor);
        }
        else {
            actor = cacheSprite;
            actor.setPose(pose);
            actor.needsRedraw = false;
            actor.animFinished = false;
            layer.addTarget(actor);
        }
    }

    /**
     * Moves the unit back to its home position and updates its pose,
     * marking it down when its value reaches zero.
     */
    static void updateUnitHealth(Layer layer) {
        int sel = layer.done;
        Creature me = units[sel];
        me.posX = me.homeX;
        me.posY = me.homeY;
        if (me.stats[3] <= 0) {
            me.stats[3] = 0;
            me.stats[5] = 0;
            me.setPose(0);
            me.stats[21] |= 1;
            me.needsRedraw = false;
            if (me.stats[20] == 1) {
                me.counters[1] = 0;
                buildings[sel].setPose(0);
                buildings[sel].needsRedraw = false;
            }
        }
        else {
            me.needsRedraw = true;
            if (me.stats[20] == 0 && me.stats[3] <= me.stats[4]/3)
                me.setPose(3);
            else
                me.setPose(0);
        }
    }

    /** Generic helper that simply flags the layer as complete. */
    static void setDone(Layer layer) {
        layer.phase = 3;
    }

    /** Shows the next scheduled text bubble closing the queue when empty. */
    static void advanceQueue(Layer layer) {
        activeMenu.update();
        if (activeMenu == null) {
            actionArgs[1]--;
            if (actionArgs[1] > 0) {
                activeMenu = SceneNode.acquire();
                activeMenu.setMode(
                    actionArgs[
                        actionArgs[1] - 1 +
                        0]);
                activeMenu.hasAction = true;
                activeMenu.show();
            }
            else
                layer.phase = 3;
        }
    }

    static void startNextEffect() {
        activeMenu = SceneNode.acquire();
        activeMenu.setMode(
            actionArgs[
                actionArgs[1] - 1 +
                0]);
        activeMenu.hasAction = true;
        activeMenu.show();
    }

    /** Loads a saved entry and shows its text. */
    static void restoreCursor(Layer layer) {
        int base = layer.entryIndex << 3;
        callTarget = effectData[base + 3];
        callKind = effectData[base + 2];
        scrollOffset = effectData[base + 0];
        startText(
            effectData[base + 3],
            118,
            3);
    }

    /** Waits for a key press and closes the layer when the first choice is confirmed. */
    static void chooseRandomOutcome(Layer layer) {
        alpha = 256;
        boolean press;
        int v = advanceText(press = isKeyJustPressed(2080));
        if (press) {
            if (v == 0) {
                flagOne2 = 1;
                layer.phase = 3;
                for (int i = 0; i < layer.childCount; i++) {
                    Layer child = layer.children[i];
                    child.phase = 1;
                }
            }
            else
                flagOne2 = 0;
        }
    }

    /** Applies the active unit's recovery value and queues the layers that show it. */
    static void applyDamage(Layer layer) {
        if (layer.x == layer.hgt &&
            activeUnit.extraStats[9] != 0) {
            activeUnit.stats[3] += activeUnit.extraStats[9];
            activeUnit.stats[23] = 5;
            activeUnit.stats[22] = -activeUnit.extraStats[9];
            activeUnit.stats[3] = Math.max(
                activeUnit.stats[3],
                1);
            Layer c = Layer.acquire();
            c.state = 7;
            c.kind = 0;
            c.done = layer.hgt;
            layer.addChild(c);
            c = Layer.acquire();
            c.state = 4;
            c.kind = 0;
            c.hgt = layer.hgt;
            layer.addChild(c);
        }
    }

    /** Applies the target unit's pending change and sets its pose. */
    static void resetTargetUnit(Layer layer) {
        Creature u = layer.targets[0];
        u.stats[23] = 0;
        u.stats[3] -= u.stats[22];
        u.setPose(layer.w);
        u.needsRedraw = false;
        u.animFinished = false;
    }

    /** Places the acting unit beside its group or at its home position. */
    static void computeTargetPoint(Layer layer) {
        Creature u = units[layer.x];
        u.setPose(0);
        u.needsRedraw = false;
        switch (layer.y) {
            case 0:
                u.needsRedraw = false;
                u.animFinished = false;
                break;
            case 1:
            case 2:
                u.needsRedraw = false;
                u.animFinished = false;
        }
        int px = 0;
        int py = 0;
        int count = 0;

        switch (actionKind) {
            case 0:
                int i = activeIndex;
                int x = 0;
                while (x < layer.extra &&
                    i >=0) {
                    Creature member = units[i];
                    px += member.homeX;
                    py += member.homeY;
                    count++;
                    i = findNextUnit(i, 1, true);
                    x++;
                }
                px /= count;
                py /= count;
                if (activeUnit.stats[20] == 0) {
                    px += 50;
                }
                else
                    px -= 50;
                break;
            case 1:
            case 2:
                px = u.homeX;
                py = u.homeY;
                break;
        }

        u.setPosition(px,py);
        layer.addTarget(u);
    }


    private static void shutdownGame() {
        Layer.allDoneFlag = true;
        currentCommand.tick();
        if (Layer.allDoneFlag) {
            clearActionFlags();
            redrawUnits();
            clearStatModifiers();
            setState(7);
            currentCommand.release();
            currentCommand = null;
            needsRepaint = true;
        }
    }

    private static void updateAnimationTimer() {
        switch (animStyle) {
            case 0:
                advanceAnimation(4);
                break;
            case 1:
                advanceAnimation(10);
                break;
            case 2:
                advanceAnimation(10);
                break;
            case 3:
                advanceAnimation(15);
        }
    }

    private static void advanceAnimation(int fInc) {
        if (animProgress < animTarget) {
            animProgress += fInc;
            if (animProgress > animTarget) {
                animProgress = animTarget;
            }
        }
        else if (animProgress > animTarget) {
            animProgress -= fInc;
            if (animProgress < animTarget) {
                animProgress = animTarget;
            }
            if (animProgress == animTarget) {
                animating = false;
            }
        }
        else
            setPendingState((byte) 0);
    }

    private static void drawAnimation() {
        screenGraphics.setClip(0, 0, 128, 128);
        switch (animStyle) {
            case 0:
                for (int x = 0; x < 4; x++) {
                    for (int y = 0; y < 4; y++) {
                        fillRectClipped(screenGraphics, 0, x * 40, y * 40, animProgress, animProgress);
                    }
                }
                break;
            case 1:
                fillRectClipped(screenGraphics, 0, 0, 0, animProgress, 149);
                fillRectClipped(screenGraphics, 0, animProgress + 8, 0, 15, 149);
                fillRectClipped(screenGraphics, 0, animProgress + 29, 0, 10, 149);
                fillRectClipped(screenGraphics, 0, animProgress + 43, 0, 5, 149);
                break;
            case 2:
                for (int x = 0; x < 10; x += 2) {
                    fillRectClipped(screenGraphics, 0, 0, x * 32, animProgress, 32);
                }
                for (int x = 1; x < 10; x += 2) {
                    fillRectClipped(screenGraphics, 0, 128 - animProgress, x * 32, animProgress, 32);
                }
                break;
            case 3:
                screenGraphics.setClip(0, 0, 128, 149);
                screenGraphics.setColor(0);
                screenGraphics.fillArc(-136, -126, 400, 400, 0, animProgress);
                break;
        }
    }

    private static void setScene(int type, int style) {
        eventTimer = type;
        switch (eventTimer) {
            case 0:
                switch (animStyle) {
                    case 0:
                        animProgress = 40;
                        animTarget = 0;
                        break;
                    case 1:
                        animProgress = 128;
                        animTarget = -43;
                        break;
                    case 2:
                        animProgress = 128;
                        animTarget = 0;
                        break;
                    case 3:
                        animProgress = 360;
                        animTarget = 0;
                        break;
                }
                animating = true;
                break;
            case 1:
                animStyle = (byte) ((random.nextInt() >>> 1) % 4);
                switch (animStyle) {
                    case 0:
                        animProgress = 0;
                        animTarget = 40;
                        break;
                    case 1:
                        animProgress = -43;
                        animTarget = 128;
                        break;
                    case 2:
                        animProgress = 0;
                        animTarget = 128;
                        break;
                    case 3:
                        animProgress = 0;
                        animTarget = 360;
                        break;
                }
                animating = true;
                break;
            case 2:
                break;
        }
    }

    private static void resetFlash() {
        flashLimit = 0;
        flashTimer = 0;
        flashLimit = 16;
    }

    private static void tickFlash() {
        flashTimer++;
        if (flashTimer > flashLimit) {
            battleTimer = 4;
            requestState((byte) 7);
        }
    }

    private static void drawFlash(Graphics g) {
        for (int x = 0; x < 8; x++) {
            fillRectClipped(g, 0xFF000000, 16 * x, 0, flashTimer, 149);
        }
    }

}
