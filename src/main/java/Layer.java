/* ====== Layer ====== */

public final class Layer implements Constants {
    /**
     * Each layer holds at most eight targets and eight children. addTarget and addChild do not
     * check the count, so callers must keep to that limit.
     */
    private Layer()
    {
	this.data = new int[42];
	this.targets = new Creature[8];
	this.depth = 0;
	this.targetCount = 0;
	this.children = new Layer[8];
	this.childCount = 0;
    }

    /**
     * Fixed stack of 32 layers. poolIndex is the index of the next free one, so there can be at
     * most 32 more obtain calls than release calls before the index drops below zero.
     */
    private static Layer[] pool = null;
    static int poolIndex = 0;

    static void initPool()
    {
	pool = new Layer[32];
	poolIndex = pool.length - 1;
	for (int i = 0; i < pool.length; i++)
	    pool[i] = new Layer();
    }

    static boolean busy = false;
    static int pending = 0;
    /**
     * Takes the layer at poolIndex and calls reset on it. reset keeps kind, state, substate,
     * elapsed and the action parameters from the last user, so callers set state and kind
     * themselves after obtain.
     */
    static Layer obtain()
    {
	Layer res = pool[poolIndex];
	res.reset();
	poolIndex--;
	busy = false;
	return res;
    }

    // Returns this layer and its children to the pool
    final void release()
    {
	// Children are released first, depth first, so one call returns the whole subtree to the pool
	// before this layer itself.
	for (int i = 0; i < this.childCount; i++) {
	    this.children[i].release();
	    this.children[i] = null;
	}
	poolIndex++;
	pool[poolIndex] = this;
    }

    int id;
    int kind;
    int state;
    int substate;
    int phase;
    int result;
    int elapsed;
    int depth;
    int subjectId;
    int[] data;

    Creature[] targets;
    int targetCount = 0;
    Layer[] children;
    int childCount;
    int actorId;
    int commandKind;
    int actionId;
    int targetId;
    int extra;

    final void setParams(int actorId, int commandKind, int actionId, int targetId, int extra)
    {
	this.actorId = actorId;
	this.commandKind = commandKind;
	this.actionId = actionId;
	this.targetId = targetId;
	this.extra = extra;
    }

    // Check if all children are complete
    final boolean allChildrenDone()
    {
	boolean all = true;
	for (int i = 0; i < this.childCount; i++) {
	    if (this.children[i].phase != 3) {
		all = false;
		break;
	    }
	}
	return all;
    }

    final boolean update()
    {
	// finished starts false and only phase 3 sets it. The loop below ANDs in each child's result
	// without short-circuiting, so every child is updated on every tick. A child added by this
	// tick's step is updated in the same tick, because the loop reads childCount after the step.
	boolean finished = false;
	
	// One call moves phase by at most one step: 0 to 1 in stepInit, 1 to 2 in stepStart, and 2 to
	// 3 in stepAnimate.
	switch (this.phase) {
	    case 0:
		this.stepInit();
		break;
	    case 1:
		this.stepStart();
		break;
	    case 2:
		this.stepAnimate();
		break;
	    case 3: // finished
		finished = true;
		break;
	}
	
	// 然后递归判断子节点状态
	for (int i = 0; i < this.childCount; i++)
	    finished &= this.children[i].update();
	
	// busy is cleared whenever this layer or any descendant is still running.
	if (!finished)
	    busy = false;
	return finished;
    }

    private void stepInit()
    {
	// Only kind 0 leaves phase 0. A layer of any other kind stays in phase 0 and never reports
	// finished.
	switch (this.kind) {
	    case 0:
		this.phase = 1;
		break;
	}
    }

    private void stepStart()
    {
	// Each listed state zeroes elapsed, moves to phase 2 and calls its GameCanvas hook, some
	// before the phase change and some after. Any state with no case, such as 6, stays in phase 1.
	switch (this.state) {
	    case 0:
		GameCanvas.markUnitIdle(this);
		this.elapsed = 0;
		this.phase = 2;
		break;
	    case 1:
		this.elapsed = 0;
		this.phase = 2;
		GameCanvas.queueFollowUp(this);
		break;
	    case 2:
		this.elapsed = 0;
		this.phase = 2;
		GameCanvas.queueMultiHit(this);
		break;
	    case 3:
		this.elapsed = 0;
		this.phase = 2;
		GameCanvas.computeTargetPoint(this);
		break;
	    case 4:
		GameCanvas.finishUnitAction(this);
		this.elapsed = 0;
		this.phase = 2;
		break;
	    case 5:
		this.elapsed = 0;
		this.phase = 2;
		GameCanvas.resolveTargetHit(this);
		break;
			
	    case 7:
		this.elapsed = 0;
		this.phase = 2;
		break;
	    case 8:
		GameCanvas.startEffectSprite(this);
		this.elapsed = 0;
		this.phase = 2;
		break;
	    case 9:
		this.elapsed = 0;
		this.phase = 2;
		GameCanvas.updateUnitHealth(this);
		break;
	    case 10:
		this.elapsed = 0;
		this.phase = 2;
		GameCanvas.applyDamage(this);
		break;
	    case 11:
		this.elapsed = 0;
		this.phase = 2;
		GameCanvas.applyPendingDamage(this);
		break;
	    case 12:
		this.elapsed = 0;
		this.phase = 2;
		GameCanvas.startQueuedMessage(this);
		break;
	    case 13:
		this.elapsed = 0;
		this.phase = 2;
		break;
	    case 14:
		this.elapsed = 0;
		this.phase = 2;
		GameCanvas.startNextEffect();
		break;
	}
    }

    private void stepAnimate()
    {
	// This method itself sets phase 3 only in states 0, 1, 3, 8 and 9.
	switch (this.state) {
	    case 0:
		// State 0 finishes at once and hands its action parameters to a new state 1 child. The
		// parent subtree stays unfinished until that child finishes.
		this.phase = 3;
		Layer child = Layer.obtain();
		child.setParams(this.actorId, this.commandKind, this.actionId, this.targetId, this.extra);
		child.state = 1;
		child.kind = 0;
		this.addChild(child);
		break;
	    case 1:
		if (this.allChildrenDone())
		    this.phase = 3;
		break;
	    case 2:
		GameCanvas.updateActionTargets(this);
		break;
	    case 3:
		{
		    switch (this.substate) {
			case 0:
			    {
				// Waits until elapsed reaches every target's playerStats[26]. With values 3 and 5
				// the check first passes at elapsed 5 and sets result to 1; with no targets it
				// passes on the first tick.
				boolean allHit = true;
				for (int i = 0; i < this.targetCount; i++) {
				    if (this.elapsed < this.targets[i].playerStats[26]) {
					allHit = false;
					break;
				    }
				}
				if (allHit) {
				    this.result = 1;
				    this.substate = 1;
				}
				// Each substate returns early, so elapsed still grows by exactly one per tick.
				this.elapsed++;
				return;
			    }
			case 1:
			    {
				boolean allFinished = true;
				for (int i = 0; i < this.targetCount; i++) {
				    if (!this.targets[i].animFinished) {
					allFinished = false;
					break;
				    }
				}
				if (allFinished) {
				    this.result = 2;
				    this.substate = 2;
				    // Once every target's animation is done, result becomes 2 and a state 9 child
				    // for the actor is added. That child calls updateUnitHealth when it starts and
				    // finishes on its first animate tick.
				    Layer healthCheck = Layer.obtain();
				    healthCheck.subjectId = this.actorId;
				    healthCheck.state = 9;
				    healthCheck.kind = 0;
				    this.addChild(healthCheck);
				}
				this.elapsed++;
				return;
			    }
			case 2:
			    // Substate 2 finishes this layer once the health-check child is done.
			    if (this.allChildrenDone()) {
				this.phase = 3;
			    }
			    this.elapsed++;
			    return;
		    }
		    this.elapsed++;
		    return;
		}
	    case 4:
		GameCanvas.queueEffects(this);
		break;
	    case 5:
		GameCanvas.updateTargetAction(this);
		break;
	    case 7:
		GameCanvas.completeIfDone(this);
		break;
	    case 8:
		{
		    // hitFrame comes from column 13 of actionTable for command kind 1, column 12 of
		    // itemTable for kind 2, and is 0 otherwise. The if below governs only result = 1,
		    // which is set only on the tick where elapsed equals hitFrame exactly. The target
		    // check after it runs on every tick.
		    int hitFrame = 0;
		    switch (this.commandKind) {
			case 1:
			    hitFrame = GameCanvas.actionTable[this.actionId][13];
			    break;
			case 2:
			    hitFrame = GameCanvas.itemTable[this.actionId][12];
			    break;
		    }
		    if (elapsed == hitFrame) 
			result = 1;

			boolean allFinished = true;
		    for (int i = 0; i < this.targetCount; i++) {
				if (!this.targets[i].animFinished) {
				    allFinished = false;
				    break;
			    }
		    }
			// With no targets, allFinished stays true and the layer finishes on its first animate
			// tick. If hitFrame is above 0, result never becomes 1 in that case.
			if (allFinished) {
				phase = 3;
			}
			break;
		}
	    case 9:
		this.phase = 3;
		break;
			
	    case 10:
		GameCanvas.handleSpawn(this);
		break;
	    case 11:
		GameCanvas.queueEffects(this);
		break;
	    case 12:
		GameCanvas.updateQueuedMessage(this);
		break;
	    case 13:
		GameCanvas.setDone(this);
		break;
	    case 14:
		GameCanvas.advanceQueue(this);
		break;
	}
	this.elapsed++;
    }

    // === Target management ===
    final void addTarget(Creature creature)
    {
	this.targets[this.targetCount] = creature;
	this.targetCount++;
    }

    /**
     * Clears only links and counters; the child layers themselves are not released here.
     */
    private void reset()
    {
	this.childCount = 0;
	for (int i = 0; i < this.children.length; i++) {
	    this.children[i] = null;
	}
	this.phase = 0;
	this.result = 0;
	this.targetCount = 0;
	this.depth = 0;
    }

    // === Child management ===
    final void addChild(Layer child)
    {
	this.children[this.childCount] = child;
	this.childCount++;
    }
}
