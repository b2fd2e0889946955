/*
 * Runs a pooled tree of menu nodes whose mode picks the GameCanvas routines that update and draw
 * them. Nodes come from a fixed 32-entry pool via obtain. init then claims a menuState slot and
 * builds child nodes, and release returns a node with its whole subtree. Each tick only an active
 * node runs its mode handler; an inactive node passes the tick to its children. activate and
 * deactivate hand control between child and parent through the active and needsInit flags. paint
 * draws visible nodes and then their visible children, and static flags such as paused and
 * pendingAction are shared by every node.
 */
import javax.microedition.lcdui.Graphics;

/* ====== UI SCENE NODE (pooled) ====== */

public final class SceneNode implements Constants {
    /**
     * Each node holds at most eight children, and addChild does not check that limit. values and
     * rangeData start null; init and setNavKeys allocate them.
     */
    private SceneNode()
    {
	this.bounds = new int[4];
	this.visible = true;
	this.childCount = 0;
	this.children = new SceneNode[8];
	this.active = true;
	this.mode = 0;
	this.frame = 0;
	this.needsInit = true;
	this.hasAction = false;
	this.unitId = 0;
	this.cardSprite = null;
	this.dirty = false;
    }

    /**
     * Fixed stack of 32 nodes shared by every menu. poolIndex is the index of the next free node.
     */
    private static SceneNode[] pool = null;
    static int poolIndex = 0;

    static void initPool()
    {
	pool = new SceneNode[32];
	poolIndex = pool.length - 1;
	for (int i = 0; i < pool.length; i++)
	    pool[i] = new SceneNode();
    }

    /**
     * Returns the node exactly as it was left on release, with no reset. init is what zeroes
     * childCount and valueCount and allocates values, so every obtained node must be initialised
     * before use.
     */
    static SceneNode obtain()
    {
	SceneNode res = pool[poolIndex];
	poolIndex--;
	return res;
    }

    // Returns this node and its children to the pool
    final void release()
    {
	// Each child is reset and released, which recurses into its own subtree, before this node
	// resets and pushes itself. The children entries are nulled, but childCount is left for init
	// to zero.
	for (int i = 0; i < this.childCount; i++) {
	    this.children[i].reset();
	    this.children[i].release();
	    this.children[i] = null;
	}
	this.reset();
	poolIndex++;
	pool[poolIndex] = this;
    }

    SceneNode parent;
    SceneNode[] children;
    int childCount;
    int mode;
    boolean visible;
    boolean dirty;
    int slot;
    boolean active;
    boolean needsInit;
    boolean hasAction;
    int param;
    int frame;
    int timer;
    
    int[] values;            // temp values
    int valueCount;          // count of values
    int countdown;
    byte moveDirection;
    boolean wrap;
    int unitId;
    int[] bounds;            // x, y, width, height
    int focusedChild;
    
    /**
     * These flags are shared by all nodes. pendingAction and pendingValue feed applyPendingAction,
     * and inputLocked and skipRequested are cleared after any active node's update.
     */
    static boolean inputLocked = false;
    static int pendingAction = -1;
    static int pendingValue = -1;
    static boolean skipRequested = false;

    Cell topCell = null;
    Cell selectedCell = null;

    // Appends a value, growing the array by 8 when full
    private void appendValue(int value) {
	// Grows by eight when full. With length 8 and valueCount 8, a 16-entry array is made, the
	// eight values are copied, and the new value goes to index 8. values must not be null, which
	// init ensures.
	if (this.valueCount >= this.values.length) {
	    int[] grown = new int[this.values.length + 8];
	    System.arraycopy(this.values, 0, grown, 0, this.values.length);
	    this.values = null;
	    this.values = grown;
	}
	this.values[this.valueCount] = value;
	this.valueCount++;
    }

    final void update()
    {
	// === Transition management ===
	if (this.needsInit) {
	    // The first update after init or activate only flags a redraw and returns. If the shared
	    // paused flag is set, it is consumed instead and the mode handler runs in the same tick.
	    GameCanvas.redrawUnderMenu = true;
	    GameCanvas.fieldVisible = true;
	    this.needsInit = false;
	    if (!paused)
		return;
	    else
		paused = false;
	}

	if (this.dirty) {
	    this.dirty = false;
	}

	// === State update logic ===
	if (this.active) {
	    // Only an active node runs a handler. Modes with no case here, such as 22 or 34, do
	    // nothing on update.
	    switch (this.mode) {
	    case 1:
		GameCanvas.updateMainMenu(this);
		break;
	    case 2:
		GameCanvas.redrawUnderMenu = true;
		GameCanvas.handleInput(this);
		break;
	    case 3:
	    case 4:
		GameCanvas.updateSaveMenu(this);
		break;
	    case 5:
		GameCanvas.updateGameMenu(this);
		break;
	    case 6:
		GameCanvas.resetSelection(this);
		break;
	    case 7:
		GameCanvas.updateEquipScreen(this);
		break;
	    case 8:
		GameCanvas.updateSkillScreen(this);
		break;
	    case 9:
		GameCanvas.handleMenuInput(this);
		break;
	    case 10:
		GameCanvas.updateSystemMenu(this);
		break;
	    case 11:
		GameCanvas.updateBag(this);
		break;
	    case 12:
		GameCanvas.updateListWidget(this);
		break;
	    case 13:
	    case 14:
	    case 15:
	    case 16:
	    case 17:
	    case 18:
		GameCanvas.handleConfirm(this);
		break;
	    case 19:
		GameCanvas.tickCountdown(this);
		break;
	    case 20:
		GameCanvas.onActionSelect(this);
		break;
	    case 21:
		GameCanvas.onTargetSelect(this);
		break;
	    case 24:
		GameCanvas.updateShopMenu(this);
		break;
	    case 25:
		GameCanvas.updateBuyMenu(this);
		break;
	    case 26:
		GameCanvas.updateSellMenu(this);
		break;
	    case 27:
		GameCanvas.updateBackOnly(this);
		break;
	    case 28:
		GameCanvas.updateBattleSkills(this);
		break;
	    case 29:
		GameCanvas.updateBuild(this);
		break;
	    case 30:
		GameCanvas.updateBattleItems(this);
		break;
	    case 31:
		GameCanvas.tickWait(this);
		break;
	    case 32:
		GameCanvas.updateSelection2(this);
		break;
	    case 33:
		GameCanvas.updateMessageScreen(this);
		break;
	    case 35:
		GameCanvas.updateFlash(this);
		break;
	    case 38:
		GameCanvas.handleMenuBack(this);
		break;
	    }
	    // A lock lasts for one active update: the lock and any skip request are both dropped here.
	    if (inputLocked) {
		inputLocked = false;
		skipRequested = false;
	    }
	} else {
	    // An inactive node hides the field and passes the tick to every child, so input reaches
	    // the active node below it.
	    GameCanvas.fieldVisible = false;

	    for (int i = 0; i < this.childCount; i++)
		this.children[i].update();
	}
    }

    // === Activate / Deactivate ===
    final void deactivate()
    {
	// Control returns to the parent, which gets needsInit so its next update repeats the
	// transition. A root node with hasAction closes the active menu instead.
	if (null != this.parent) {
	    this.parent.active = true;
	    this.parent.needsInit = true;
	} else if (this.hasAction) {
	    GameCanvas.closeActiveMenu();
	}
	this.active = false;
    }

    final void activateChild(int idx)
    {
	// Only the child at idx becomes active and re-initialises; the others are switched off
	// directly, without deactivate's hand-back to this node. Every child's pick is cleared. An idx
	// outside 0 to childCount-1 leaves all children inactive.
	for (int i = 0; i < this.childCount; i++) {
	    if (idx == i) {
		this.children[i].active = true;
		this.children[i].needsInit = true;
	    } else {
		this.children[i].active = false;
	    }
	    this.children[i].pickedIndex = -1;
	}
    }

    final void hide()
    {
	// deactivate runs first, so the parent regains control before this node stops drawing.
	this.deactivate();
	this.visible = false;
    }

    final void activate()
    {
	// Switching the parent off makes it forward its updates to its children, which is how this
	// node starts receiving input.
	if (null != this.parent)
	    this.parent.active = false;
	this.active = true;
	this.visible = true;
	this.needsInit = true;
	this.pickedIndex = -1;
	this.frame = 0;
    }

    // Draw this node and its children
    final void paint(Graphics g)
    {
	// Modes with no paint case, such as 12 or 21, draw nothing of their own.
	if (this.visible) {
	    // 根据模式绘制
	    switch (this.mode) {
	    case 1:
		GameCanvas.drawBackground(g);
		break;
	    case 2:
		GameCanvas.drawYesNoBox(g, this);
		break;
	    case 3:
	    case 4:
		GameCanvas.drawSaveSlots(g, this);
		break;
	    case 5:
		GameCanvas.drawSelectionScreen(g);
		break;
	    case 6:
		GameCanvas.drawDetailScreen(g, this);
		break;
	    case 7:
		GameCanvas.drawEquipScreen(g, this);
		break;
	    case 8:
		GameCanvas.drawSkillScreen(g, this, 0, 0);
		break;
	    case 9:
		GameCanvas.drawPartyMenu(g, this);
		break;
	    case 10:
		GameCanvas.drawSystemMenu(g, this);
		break;
	    case 11:
		GameCanvas.drawBagMenu(g, this);
		break;
	    case 13:
		GameCanvas.paintRewardMessage(g, this);
		break;
	    case 14:
		GameCanvas.paintExpMessage(g, this);
		break;
	    case 15:
		GameCanvas.paintLevelUpMessage(g, this);
		break;
	    case 16:
		GameCanvas.paintDefeatMessage(g, this);
		break;
	    case 17:
		GameCanvas.paintSkillEvolvedMessage(g, this);
		break;
	    case 18:
		GameCanvas.paintSkillLearnedMessage(g, this);
		break;
	    case 19:
		GameCanvas.drawNoticeBox(g);
		break;
	    case 20:
		GameCanvas.drawCommandIcons(g, this);
		break;
	    case 23:
		GameCanvas.drawEntityPanel(g, this);
		break;
	    case 24:
		GameCanvas.paintChoiceBox(g);
		break;
	    case 25:
		GameCanvas.paintBuyMenu(g, this);
		break;
	    case 26:
		GameCanvas.paintSellMenu(g, this);
		break;
	    case 27:
		GameCanvas.paintEventMenu(g, this);
		break;
	    case 28:
		GameCanvas.drawBattleSkills(g, this, 0, 0);
		break;
	    case 29:
		GameCanvas.drawGoldMenu(g, this);
		break;
	    case 30:
		GameCanvas.drawItemMenu(g, this);
		break;
	    case 31:
		GameCanvas.drawCardPanel(g);
		break;
	    case 32:
		GameCanvas.drawMainMenu(g, this);
		break;
	    case 33:
		GameCanvas.paintState(g);
		break;
	    case 34:
		GameCanvas.drawMessage(g);
		break;
	    case 35:
		GameCanvas.drawNoticeBox(g);
		break;
	    case 38:
		GameCanvas.renderMenuScroll(g, this);
		break;
	    }
	}
	// Children are drawn after this node, so they appear on top of it. A visible child is drawn
	// even when this node is hidden.
	for (int i = 0; i < this.childCount; i++)
	    if (this.children[i].visible)
			this.children[i].paint(g);
    }

    // === Child management ===
    final void addChild(SceneNode child)
    {
	// Sets the back-link that activate and deactivate use. Callers must keep to eight children per
	// node.
	child.parent = this;
	this.children[this.childCount] = child;
	this.childCount++;
    }

    final void clearChildren()
    {
	// Each child goes back to the pool with its subtree, while this node stays in use.
	for (int i = 0; i < this.childCount; i++) {
	    this.children[i].release();
	    this.children[i] = null;
	}
	this.childCount = 0;
    }

    final SceneNode removeChild(int i)
    {
	// Shifts the later children left and returns the removed node without releasing it, so the
	// caller now owns it. For children A, B, C, removeChild(1) leaves A, C with count 2 and
	// returns B. An index at or past childCount returns null.
	SceneNode res = null;
	if (i < this.childCount) {
	    res = this.children[i];
	    this.children[i].parent = null;
	    for (int j = i; j < this.childCount - 1; j++) {
		this.children[j] = this.children[j + 1];
	    }
	    this.childCount--;
	}
	return res;
    }

    // Clears references before the node goes back to the pool
    final void reset()
    {
	// Drops references only; flags, slot, mode and childCount stay until the next init.
	this.valueCount = 0;
	this.values = null;
	this.cardSprite = null;
	this.sideKeys = null;
	this.rangeData = null;
	this.parent = null;
	topCell = null;
	selectedCell = null;
    }

    private void setNavKeys(int nextKeys, int prevKeys, int confirmKeys, boolean wrapAround)
    {
	// rangeData holds the next, previous and confirm key masks, in that order. It is allocated
	// once per node and cleared by reset, and ranged stores the wrap choice.
	if (this.rangeData == null)
	    this.rangeData = new int[3];
	this.rangeData[0] = nextKeys;
	this.rangeData[1] = prevKeys;
	this.rangeData[2] = confirmKeys;
	this.ranged = wrapAround;
    }

    private void setSideKeys(int rightKeys, int leftKeys)
    {
	// sideKeys holds the right and left key masks and is allocated on first use.
	if (this.sideKeys == null)
	    this.sideKeys = new int[2];
	this.sideKeys[0] = rightKeys;
	this.sideKeys[1] = leftKeys;
    }

    int[] sideKeys;
    int index2;
    int[] rangeData;
    boolean ranged;

    static boolean paused;
    int pickedIndex;
    int scrollTop;
    int offset;
    int width;
    int visibleRows;
    int x;

    Creature cardSprite;

    final void applyPendingAction()
    {
	// Apply the pending action to this node's menu slot
	switch (pendingAction) {
	// Action 1 copies pendingValue into this node's menuState slot, action 4 zeroes that slot, and
	// action 2 sets skipRequested. A negative slot skips the write, and any other action does
	// nothing.
	case 0:
	    break;
	case 1:
	    if (this.slot >= 0) {
		GameCanvas.menuState[this.slot] = pendingValue;
	    }
	    break;
	case 2:
	    skipRequested = true;
	    break;
	case 3:
	    break;
	case 4:
	    if (this.slot >= 0) {
		GameCanvas.menuState[this.slot] = 0;
	    }
	    break;
	}
    }

    final void init(int mode)
    {
	// Children from an earlier use are only dropped from the count, not released. Release them
	// before calling init again.
	this.childCount = 0;
	this.valueCount = 0;
	this.mode = mode;
	this.index2 = -1;
	this.moveDirection = -1;
	this.width = 0;
	this.wrap = false;

	// values is allocated only when null, which holds for a fresh node or after reset.
	if (null == this.values)
	    this.values = new int[8];

	// Each mode picks its menuState slot here or in its builder. A mode that sets none keeps the
	// slot from the node's earlier use, and the last line of init zeroes whichever slot that is.
	switch (mode) {
	case 1:
	    this.slot = 0;
	    break;
	case 2:
	    this.slot = 22;
	    break;
	case 3:
	case 4:
	    this.slot = 22;
	    GameCanvas.menuState[22] = 0;
	    break;
	case 5:
	    this.slot = 1;
	    GameCanvas.resetCounts();
	    break;
	case 6:
	    this.slot = 2;
	    this.valueCount = 0;
	    // Mode 6 copies the first activeUnitCount entries of selectedSlots into values, growing
	    // the array past eight if needed.
	    for (int j = 0; j < GameCanvas.activeUnitCount; j++) {
		appendValue(GameCanvas.selectedSlots[j]);
	    }
	    break;
	case 7:
	    buildEquipScreen();
	    break;
	case 8:
	    buildSkillScreen();
	    break;
	case 9:
	    buildPartyScreen();
	    break;
	case 10:
	    GameCanvas.menuState[7] = 0;
	    break;
	case 11:
	    buildBagScreen();
	    break;
	case 12:
	    setupList();
	    break;
	case 13:
	    // Modes 13 to 18 each place a panel 128 wide at x 0; only the y and the height differ
	    // between them.
	    this.bounds[2] = 128;
	    this.bounds[3] = REWARD_PANEL_HEIGHT;
	    this.bounds[0] = 0;
	    this.bounds[1] = REWARD_PANEL_Y;
	    break;
	case 14:
	    this.bounds[2] = 128;
	    this.bounds[3] = EXP_PANEL_HEIGHT;
	    this.bounds[0] = 0;
	    this.bounds[1] = EXP_PANEL_Y;
	    break;
	case 15:
	    this.bounds[2] = 128;
	    this.bounds[3] = LEVEL_UP_PANEL_HEIGHT;
	    this.bounds[0] = 0;
	    this.bounds[1] = LEVEL_UP_PANEL_Y;
	    break;
	case 16:
	    this.bounds[2] = 128;
	    this.bounds[3] = 50;
	    this.bounds[0] = 0;
	    this.bounds[1] = 49;
	    break;
	case 17:
	    this.bounds[0] = 0;
	    this.bounds[1] = SKILL_EVOLVED_PANEL_Y;
	    this.bounds[2] = 128;
	    this.bounds[3] = SKILL_EVOLVED_PANEL_HEIGHT;
	    break;
	case 18:
	    this.bounds[0] = 0;
	    this.bounds[1] = SKILL_LEARNED_PANEL_Y;
	    this.bounds[2] = 128;
	    this.bounds[3] = SKILL_LEARNED_PANEL_HEIGHT;
	    break;
	case 19:
	    this.countdown = 20;
	    break;
	case 20:
	    setupCommandBar();
	    break;
	case 24:
	    buildShopChoice();
	    break;
	case 25:
	    buildBuyMenu();
	    break;
	case 26:
	    buildSellMenu();
	    break;
	case 27:
	    GameCanvas.menuState[11] = 0;
	    GameCanvas.menuState[12] = 0;
	    break;
	case 28:
	    this.visibleRows = 2;

	    // skillList.init(12) sets its slot to 25, so the write below zeroes menuState[25].
	    SceneNode skillList = SceneNode.obtain();
	    skillList.init(12);
	    this.addChild(skillList);

	    SceneNode notice = SceneNode.obtain();
	    notice.init(19);
	    notice.visible = false;
	    this.addChild(notice);

	    skillList.width = GameCanvas.activeUnit.learnedSkillCount();
	    skillList.visibleRows = this.visibleRows;
	    GameCanvas.menuState[skillList.slot] = 0;
	    skillList.scrollTop = 0;

	    skillList.setNavKeys(16388, 258, 2080, false);
	    
	    // The cells are stored on this node, not on skillList. skillList.activate() then switches
	    // this node off so that updates reach the list.
	    topCell = GameCanvas.activeUnit.learnedSkills.next;
	    selectedCell = topCell;
	    skillList.activate();
	    break;
	case 29:
	    buildBattleBuyList();
	    break;
	case 30:
	    buildBattleItemList();
	    break;
	case 31:
	    this.countdown = 15;
	    break;
	case 32:
	    buildGameOverScreen();
	    break;
	case 33:
	    resetFlags();
	    break;
	case 34:
	    GameCanvas.message = "";
	    break;
	case 35:
	    buildLoadingScreen();
	    break;
	case 38:
	    this.slot = 32;
	    GameCanvas.menuState[32] = 0;
	    break;
	}
	// These run for every mode after its builder. They override what the builder set, including
	// the frame and needsInit that activate sets in mode 32.
	this.frame = 0;
	this.needsInit = true;
	this.dirty = false;
	this.pickedIndex = -1;
	this.offset = -1;
	GameCanvas.menuState[this.slot] = 0;
    }

    private void buildPartyScreen()
    {
	// Slot 8, with one hidden mode 19 child whose countdown starts at 20.
	this.slot = 8;
	GameCanvas.menuState[this.slot] = 0;

	SceneNode notice = SceneNode.obtain();
	notice.init(19); //header
	this.addChild(notice);
	notice.visible = false;
    }

    private void buildShopChoice()
    {
	// The buy submenu is child 0 and the sell submenu is child 1; both start inactive and hidden.
	this.slot = 17;
	this.width = 2;

	SceneNode buyMenu = SceneNode.obtain();
	buyMenu.init(25);
	this.addChild(buyMenu);
	buyMenu.active = false;
	buyMenu.visible = false;

	SceneNode sellMenu = SceneNode.obtain();
	sellMenu.init(26);
	this.addChild(sellMenu);
	sellMenu.active = false;
	sellMenu.visible = false;

	GameCanvas.menuState[this.slot] = 0;
    }

    private void buildBuyMenu()
    {
	this.slot = 16;
	this.visibleRows = 2;
	this.scrollTop = 0;

	// shopList is read once here, so later changes to the list do not update the width.
	this.width = GameCanvas.shopList.size() - 1;

	// Children are the count picker at index 0, the confirm dialog at 1 and the notice at 2. The
	// picker's init zeroes menuState[25] before slot 28 replaces it.
	SceneNode countPicker = SceneNode.obtain();
	countPicker.init(12);
	this.addChild(countPicker);
	countPicker.slot = 28;
	countPicker.active = false;
	countPicker.visible = false;
	countPicker.width = 99;
	countPicker.visibleRows = 100;
	countPicker.setNavKeys(4112, 1032, 526368, false);

	SceneNode confirmDialog = SceneNode.obtain();
	confirmDialog.init(2);
	this.addChild(confirmDialog);
	confirmDialog.active = false;
	confirmDialog.visible = false;
	confirmDialog.param = 167;

	GameCanvas.menuState[this.slot] = 0;

	SceneNode notice = SceneNode.obtain();
	notice.init(35);
	this.addChild(notice);
	notice.active = false;
	notice.visible = false;
    }

    private void buildSellMenu()
    {
	// Same layout as the buy menu but without the notice: picker at 0 and dialog at 1. The dialog
	// gets param 168, and the picker keeps width 0 from init.
	this.slot = 16;
	this.visibleRows = 2;
	this.scrollTop = 0;

	SceneNode countPicker = SceneNode.obtain();
	countPicker.init(12);
	this.addChild(countPicker);
	countPicker.slot = 28;
	countPicker.active = false;
	countPicker.visible = false;
	countPicker.setNavKeys(4112, 1032, 526368, false);

	SceneNode confirmDialog = SceneNode.obtain();
	confirmDialog.init(2);
	this.addChild(confirmDialog);
	confirmDialog.active = false;
	confirmDialog.visible = false;
	confirmDialog.param = 168;

	GameCanvas.menuState[this.slot] = 0;
    }

    private void buildSkillScreen()
    {
	// menuState[27] is zeroed before it is read as a unit index, so this list always shows the
	// first player unit's skills.
	this.slot = 27;
	GameCanvas.menuState[this.slot] = 0;

	SceneNode skillList = SceneNode.obtain();
	skillList.init(12);
	this.addChild(skillList);
	skillList.active = false;
	skillList.slot = 25;
	skillList.cardSprite = GameCanvas.iconSheet;
	skillList.width = GameCanvas.playerUnits[GameCanvas.menuState[this.slot]].learnedSkillCount();
	skillList.visibleRows = 2;
	skillList.scrollTop = 0;
	skillList.setNavKeys(16388, 258, 0, false);
	skillList.setSideKeys(4112, 1032);
	skillList.topCell = GameCanvas.playerUnits[GameCanvas.menuState[this.slot]].learnedSkills.next;
	skillList.selectedCell = GameCanvas.playerUnits[GameCanvas.menuState[this.slot]].learnedSkills.next;
    }

    private void buildEquipScreen()
    {
	// Children by index: slot list (0), item list (1), message box (2), action menu (3), confirm
	// box (4) and price label (5). The item list keeps slot 25 from its own init.
	SceneNode slotList = SceneNode.obtain();
	slotList.init(12);
	this.addChild(slotList);
	slotList.active = false;
	slotList.slot = 4;
	slotList.visible = false;
	slotList.width = 4;
	slotList.visibleRows = 2;
	slotList.scrollTop = 0;
	slotList.setNavKeys(16388, 258, 526368, false);
	slotList.setSideKeys(4112, 1032);

	SceneNode itemList = SceneNode.obtain();
	itemList.init(12);
	itemList.active = false;
	this.addChild(itemList);
	itemList.visible = false;
	itemList.visibleRows = 2;
	itemList.setNavKeys(16388, 258, 526368, false);

	this.slot = 3;
	this.focusedChild = 0;

	SceneNode messageBox = SceneNode.obtain();
	messageBox.init(35);
	this.addChild(messageBox);
	messageBox.active = false;
	messageBox.visible = false;
	
	SceneNode actionMenu = SceneNode.obtain();
	actionMenu.init(12);
	this.addChild(actionMenu);
	actionMenu.slot = 5;
	actionMenu.active = false;
	actionMenu.visible = false;
	actionMenu.width = 2;
	actionMenu.setNavKeys(16388, 258, 526368, true);
	
	GameCanvas.collectEquipBonuses(false);

	SceneNode confirmBox = SceneNode.obtain();
	confirmBox.init(2);
	confirmBox.active = false;
	confirmBox.visible = false;
	this.addChild(confirmBox);

	SceneNode priceLabel = SceneNode.obtain();
	priceLabel.init(34);
	priceLabel.active = false;
	priceLabel.visible = false;
	this.addChild(priceLabel);
    }

    private void buildBagScreen()
    {
	this.slot = 6;
	// Zeroes menuState[12], not this node's slot 6, which init zeroes at its end.
	GameCanvas.menuState[12] = 0;

	SceneNode itemList = SceneNode.obtain();
	itemList.init(12);
	this.addChild(itemList);
	itemList.active = false;
	itemList.visible = false;
	itemList.visibleRows = 2;
	// The item list starts at the first weapon cell, with its width from countItems(1). The member
	// list has one entry per party member.
	itemList.width = GameCanvas.countItems(1);
	itemList.topCell = GameCanvas.weaponList.next;
	itemList.selectedCell = GameCanvas.weaponList.next;
	itemList.setNavKeys(16388, 258, 526368, false);

	SceneNode memberList = SceneNode.obtain();
	memberList.init(12);
	this.addChild(memberList);
	memberList.active = false;
	memberList.visible = false;
	memberList.width = GameCanvas.partyCount;
	memberList.setNavKeys(16388, 258, 526368, false);

	SceneNode confirmDialog = SceneNode.obtain();
	confirmDialog.init(2);
	this.addChild(confirmDialog);
	confirmDialog.active = false;
	confirmDialog.visible = false;

	SceneNode notice = SceneNode.obtain();
	notice.init(35);
	this.addChild(notice);
	notice.active = false;
	notice.visible = false;

	SceneNode textLabel = SceneNode.obtain();
	textLabel.init(34);
	this.addChild(textLabel);
	textLabel.active = false;
	textLabel.visible = false;
    }

    private void setupList()
    {
	// A list node uses slot 25 unless its builder changes the slot after init.
	this.slot = 25;
	this.valueCount = 0;
	this.scrollTop = 0;
    }

    private void setupCommandBar()
    {
	this.slot = 15;
	this.width = 5;
    }

    private void buildBattleBuyList()
    {
	// Put the five goods (ids 4..8, one of each) into the shop list
	Cell tail = GameCanvas.shopList;
	// tail moves to tail.next after each insert, so each new cell goes after the one just added.
	for (int i = 0; i < 5; i++) {
	    Cell goods = Cell.acquire();
	    goods.id = i + 4;
	    goods.amount = 1;
	    tail.insertAfter(goods);
	    tail = tail.next;
	}

	SceneNode list = SceneNode.obtain();
	list.init(12);
	this.addChild(list);
	// The list is set active directly rather than through activate, so this node stays active as
	// well.
	list.active = true;
	list.visibleRows = 2;
	list.width = 5;
	list.topCell = GameCanvas.shopList.next;
	list.selectedCell = GameCanvas.shopList.next;
	list.setNavKeys(16388, 258, 526368, false);

	SceneNode countPicker = SceneNode.obtain();
	countPicker.init(12);
	this.addChild(countPicker);
	countPicker.slot = 28;
	countPicker.active = false;
	countPicker.visible = false;
	countPicker.width = 99;
	countPicker.visibleRows = 99;
	countPicker.setNavKeys(4112, 1032, 526368, false);

	SceneNode confirmDialog = SceneNode.obtain();
	confirmDialog.init(2);
	this.addChild(confirmDialog);
	confirmDialog.active = false;
	confirmDialog.visible = false;
	confirmDialog.param = 167;

	SceneNode notice = SceneNode.obtain();
	notice.init(35);
	this.addChild(notice);
	notice.active = false;
	notice.visible = false;
    }

    private void buildBattleItemList()
    {
	// Counting starts at the first cell after the effect list's head; an empty list gives width 0.
	Cell cell = GameCanvas.effectList.next;
	int count = 0;

	SceneNode list = SceneNode.obtain();
	list.init(12);
	this.addChild(list);
	// activate switches this node off so that updates reach the list. This node's own cells are
	// cleared, and the list gets the effect cells.
	list.activate();
	list.visibleRows = 2;
	list.setNavKeys(16388, 258, 526368, false);
	GameCanvas.menuState[list.slot] = 0;
	list.scrollTop = 0;
	topCell = null;
	selectedCell = null;
	list.topCell = cell;
	list.selectedCell = cell;
	// Count the cells in the list
	while (null != cell) {
	    count++;
	    cell = cell.next;
	}
	list.width = count;

	SceneNode notice = SceneNode.obtain();
	notice.init(19); //header
	this.addChild(notice);
	notice.visible = false;
	notice.active = false;

	GameCanvas.errorCode = 221;
    }

    private static void resetFlags() {
	GameCanvas.menuState[33] = 0;
	GameCanvas.menuState[34] = 0;
	GameCanvas.paused2 = true;
    }

    private void buildLoadingScreen()
    {
	this.countdown = 20;
	// The hidden child is a mode 33 node, whose init zeroes menuState[33] and menuState[34] and
	// sets paused2.
	SceneNode myNode1 = SceneNode.obtain();
	myNode1.init(33);
	this.addChild(myNode1);
	myNode1.active = false;
	myNode1.visible = false;
    }

    private void buildGameOverScreen()
    {
	this.visible = true;
	// Wrap is on and hasAction is set, so deactivating this node when it has no parent calls
	// closeActiveMenu.
	this.setNavKeys(16388, 258, 526368, true);
	this.hasAction = true;
	this.width = 3;

	this.slot = 30;
	SceneNode subDetailNode = SceneNode.obtain();
	subDetailNode.init(33);
	this.addChild(subDetailNode);
	subDetailNode.active = false;
	subDetailNode.visible = false;

	SceneNode infoNode = SceneNode.obtain();
	infoNode.init(19);
	this.addChild(infoNode);
	infoNode.active = false;
	infoNode.visible = false;

	// activate runs after both children exist. init then resets frame, needsInit and pickedIndex
	// once more.
	this.activate();
    }
}
