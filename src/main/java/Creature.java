/*
 * Keeps one animated, moving game actor: per-instance position, velocity, pose and attribute
 * slots, drawn from animation tables held in static arrays and shared by every instance, indexed
 * by animIndex. Each tick, update() runs the behaviour chosen by attrs[0], then steps the frame
 * timer, then moves the attached effect, then counts down the re-enable cooldown. A pose's range
 * in frameStarts selects frames; each frame's cellId selects a run of parts in partTable; each
 * part names a source rectangle in frameRects, which paintSprite or paintParts draws from the
 * attached image with flip and rotate bits. Player movement goes through handleInput and stepMove,
 * which ask GameCanvas for tile and actor limits; scripted paths are queued with recordMove or
 * addWaypoint and consumed by advanceWaypoints. Weighted drop lists and timed effect bonuses are
 * kept alongside.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 渲染与动画系统：基于帧表的精灵动画。
 * <p>
 * 渲染流程分层（由外到内）：
 *   动画（Anim）→ 帧（Frame）→ 精灵单元（Cell）→ 部件（Part）
 * <p>
 * 关键数据结构：
 * <ul>
 *   <li>frameRects[]  — 精灵表矩形 [y,x,宽,高]，每4字节一组</li>
 *   <li>partTable[]   — 部件定义 [精灵索引,偏移Y,偏移X,翻转]，每4字节一组</li>
 *   <li>partOffsets[] — 部件表偏移；cellIndices[] — 精灵单元索引</li>
 *   <li>frameStarts[] — 帧起始索引；cellDurations[] — 帧持续时间</li>
 *   <li>cellOffsets[] — 单元偏移 [dx,dy]</li>
 * </ul>
 * <p>
 * 渲染模式 (renderMode):
 *   0 = 不绘制  1 = Image单图
 */
public final class Creature implements Constants {
    /**
     * Per animation, four bytes per source rectangle in the order y, x, width, height, read
     * unsigned so each lies in 0..255; rectangle r starts at byte r<<2, so rectangle 3 uses bytes
     * 12..15.
     */
    static byte[][] frameRects;
    /**
     * Per animation, four bytes per part: rectangle index (unsigned), Y offset, X offset (signed
     * bytes), then transform bits where bit 0 mirrors horizontally, bit 1 vertically and bit 2
     * rotates, as the render switch maps them.
     */
    static byte[][] partTable;
    /**
     * Byte offset into partTable where each cell's parts begin; entry cell+1 marks the end, so
     * each animation needs one more entry than it has cells.
     */
    static short[][] partOffsets;
    /**
     * Indexed by the frame position start+index taken from frameStarts; the same position indexes
     * cellDurations, and cellOffsets at twice that position.
     */
    static byte[][] cellIndices;
    /**
     * Entry pose is the first frame position of that pose and entry pose+1 is its end; equal
     * values mean the pose has no frames, and applyFrame then leaves the current frame untouched.
     */
    static short[][] frameStarts;
    static byte[][] cellDurations;
    /**
     * Two signed bytes per frame (dx, dy), read at position<<1 and position<<1 + 1.
     */
    static byte[][] cellOffsets;

    /**
     * -1 turns off frame stepping: applyFrame and advanceFrame return before touching any table.
     */
    int animIndex;       // 动画索引
    /**
     * Current pose, also used by movement as a direction: 4..7 walk up, right, down, left; 0..3
     * are the matching standing poses; stepMove and advanceWaypoints add 4 more when attrs[5] is
     * at least 10.
     */
    int state;           // 动画状态
    /**
     * Pose last chosen by stepMove or a stop; stepMove restarts the walk animation only when the
     * new pose differs from it.
     */
    int lastPose;        // 最后姿态
    /**
     * Read only by advanceFrame when a pose runs out of frames: true wraps to frame 0, false
     * freezes on the last frame.
     */
    boolean looping = true; // 循环
    boolean animFinished = false; // 动画完成
    /**
     * Queued path as x,y pairs; 64 shorts hold 32 points, which is the cap that recordMove and
     * addWaypoint enforce.
     */
    short[] waypoints;        // 路径节点
    int waypointCount;      // 节点数量
    /**
     * Index of the point advanceWaypoints is heading for; it advances only on exact arrival.
     */
    int waypointIndex;     // 下一节点索引
    /**
     * Once true, advanceWaypoints returns true straight away; the shown code never sets it back to
     * false.
     */
    boolean pathDone;      // 路径完成

    // 渲染所需的核心参数
    int frameIndex;      // 当前帧中精灵单元的位置
    int cellId;          // 当前精灵单元索引
    /**
     * Counts down one per advanceFrame; when it drops to zero or below the next frame is loaded,
     * so a duration of 0 or 1 shows the frame for a single tick.
     */
    int cellTicksLeft;   // 当前帧剩余持续时间
    /**
     * Added to every part's position in paintParts and paintSprite, letting a frame shift the
     * whole cell.
     */
    byte drawOffsetX, drawOffsetY; // 当前帧渲染偏移

    // 角色图像尺寸（仅 Image 模式使用）
    int imageWidth, imageHeight;

    // 命中/碰撞盒（X偏移, Y偏移, 宽, 高）
    short[] hitBox;        // 命中框
    /**
     * Offset and size relative to posX/posY; stepMove probes from its edges and the patrol and
     * chase modes test it against another actor's box.
     */
    short[] collisionBox;  // 碰撞框（角色与物体碰撞）
    /**
     * Scratch output of computeBounds, also used as a work buffer during that call; overlaps reads
     * it right after computing.
     */
    short[] screenBox;     // 当前帧包围盒

    // 实体 ID
    int actorType;

    // 部件翻转修正标志（位0=水平翻转, 位1=垂直翻转）
    public int flipMask;

    // 渲染标志（位0=隐藏）
    public int renderFlags = 0;

    // 初始位置（用于巡逻模式）
    public short homeX, homeY;

    // 当前世界坐标
    public short posX, posY;

    // 速度与加速度
    public short velX, velY, accX, accY;

    // 渲染模式标识
    byte renderMode = 0;  // 正在使用哪种渲染策略

    // 精灵数据（Image 模式使用）
    Image image;          // 角色Image图像

    // 目标位置
    int targetX, targetY;

    // 关联角色
    Creature partner;

    // 属性数据
    short[] attrs;
    /**
     * May be shared by reference with another actor through copyStatsFrom; applyModifiers reads
     * base values from it.
     */
    int[] playerStats;

    /**
     * Slots 2..24 hold bonuses rebuilt by applyModifiers, slots 25..41 hold effect timers
     * decremented by tickTimers.
     */
    int[] effectMods;

    /**
     * Queried by key through find in hasSkill, sized by learnedSkillCount and written by setSkill.
     */
    Cell learnedSkills;      // 引用的关卡数据
    boolean released = false; // 资源释放标志

    // 附加特效（技能动画等）
    Creature attachment = null;

    // 巡逻边界
    public short minBound, maxBound;

    // 朝向切换计时器
    private int turnTimer;

    // 阻挡标志
    public boolean blocked;    // 被阻挡

    // 敌人掉落物品（格式：[itemId, weight, itemId, weight, ...]）
    int[] dropEntries;
    /**
     * Number of (item, weight) pairs actually stored; dropEntries may be longer than twice this.
     */
    int dropCount = 0;    // 条目数量

    /** 创建空对象 */
    public Creature() {
        // Sets up defaults: 14 attribute slots with attrs[0] = 0 selecting free movement and
        // attrs[1] = 1 enabling patrol, chase contact and drops.
        released = false;
        // 初始化默认数据
        waypoints = new short[64];
        waypointCount = 0;
        waypointIndex = 0;
        pathDone = false;
        attrs = new short[14];
        attrs[0] = 0;
        attrs[1] = 1;  // 默认启用
        dropCount = 0;
        collisionBox = new short[4]; // 碰撞框（X偏移, Y偏移, 宽, 高）
        screenBox = new short[4];   // 包围盒
    }

    /** 用指定实体 ID、动画与初始姿态创建对象 */
    public Creature(int actorType, int animIndex, int pose) {
        // Chained first so attrs and the boxes exist before setPose runs; setPose then needs the
        // static frame tables loaded unless animIndex is -1.
        this();
        this.actorType = actorType;
        this.animIndex = animIndex;
        // A negative pose skips setPose, so cellId and frame data stay zero until a pose is set
        // later.
        if (pose >= 0) {
            setPose(pose);
        }
    }

    /** 用于创建使用图像数据的独立对象 */
    public Creature(int actorType, int animIndex, int pose, Image image, boolean looping) {
        this(actorType, animIndex, pose);
        // Set after setPose, which is harmless because applyFrame never reads looping; it takes
        // effect at the end of the pose in advanceFrame.
        this.looping = looping;
        // Without this call renderMode stays 0 and paintSprite draws nothing.
        attachImage(image);
    }

    //---------- 配置---------------------------------------------------

    /** 重置属性计数器 */
    final void resetAttrs() {
        // Zeroes every slot, including the behaviour mode and timers, then re-enables attrs[1]
        // just as the constructor does.
        for (int i = 0; i < attrs.length; i++) attrs[i] = 0;
        attrs[1] = 1;
    }

    /** 为渲染附加图像 */
    public final void attachImage(Image image) {
        // The image must not be null, since its size is read at once; the cached size is used to
        // crop source rectangles.
        renderMode = 1;
        this.image = image;
        imageWidth = image.getWidth();
        imageHeight = image.getHeight();
    }

    //---------- 状态生命周期（释放/克隆）------------------------------

    /** 释放所有分配的数据以回收 */
    final void release() {
        // Drops references so the arrays can be collected; after this attrs is null, so update,
        // copyStatsFrom and the AI must not run on this object again.
        if (null != dropEntries) dropEntries = null;
        if (null != attachment) attachment = null;
        if (null != attrs) attrs = null;
        if (null != effectMods) effectMods = null;
        // The skill list is disposed before its reference is cleared.
        if (null != learnedSkills) { learnedSkills.dispose(); learnedSkills = null; }
        System.gc();
    }

    /** 将属性从另一个对象复制到此对象 */
    final void copyStatsFrom(Creature other) {
        // playerStats ends up as the same array as the other actor's, so later writes show in
        // both; attrs is copied element by element and both arrays need at least 14 slots.
        playerStats = null;
        playerStats = other.playerStats;
        System.arraycopy(other.attrs, 0, attrs, 0, 14);
    }

    //---------- 帧访问（只读/渲染）---------------------------------------------

    /** 返回精灵单元的宽度；无图像时返回 -1 */
    public final int cellWidth(int index) {
        // Returns -1 when renderMode is 0 or no image is set; otherwise byte 2 of rectangle index,
        // e.g. index 3 reads byte 14 of the current animation's rectangles.
        Image img = null;
        if (renderMode != 0) img = image;
        if (img == null) return -1;
        return frameRects[animIndex][(index << 2) + 2] & 0xff;
    }

    /** 返回关卡数据的最后一个索引 */
    final int learnedSkillCount() { return learnedSkills.size() - 1; }

    /** 修改关卡数据中的条目 */
    final void setSkill(int skillId, int value) {
        // Delegates to Cell.set with slot 6 of the entry keyed by skillId.
        Cell.set(learnedSkills, skillId, 6, value);
    }

    /** 开始巡逻（axis 0=水平, 1=垂直），范围为当前位置 ±range*4 */
    public final void startPatrol(int axis, int range) {
        // Mode 3 selects the patrol branch of updateAI, and turnTimer sets how many ticks it walks
        // before its first pause.
        attrs[0] = 3;
        turnTimer = GameCanvas.randomRange(30, 60);
        // Horizontal patrol starts moving right (state 5) at speed 4; with posX 100 and range 5
        // the bounds are 80..120.
        if (axis == 0) {
            velX = 4;
            minBound = (short) (posX - range * 4);
            maxBound = (short) (posX + range * 4);
            state = 5;
            return;
        }
        // Vertical patrol starts moving down (state 6); any other axis value still leaves mode 3
        // set but changes neither bounds nor state.
        if (axis == 1) {
            velY = 4;
            minBound = (short) (posY - range * 4);
            maxBound = (short) (posY + range * 4);
            state = 6;
        }
    }

    //---------- 动画（核心引擎）-------------------------------------------

    /** 切换动画并保留当前帧位置 */
    private void playAnim(int pose, int step) {
        // Passing the current frame index keeps the walk cycle in step when the direction changes,
        // wrapped to the new pose's frame count.
        applyFrame(pose, step, posX, posY);
    }

    /** 设置状态而不移动 */
    final void setPose(int pose) {
        // Always restarts the pose at its first frame.
        applyFrame(pose, 0, posX, posY);
    }

    /** 设置位置并切换到指定动画的第 step 帧 */
    private void applyFrame(int pose, int step, int x, int y) {
        // Position is stored before the early returns, so it changes even when animation is off or
        // the pose is empty.
        posX = (short) x;
        posY = (short) y;
        if (animIndex == -1) return;
        short start = frameStarts[animIndex][pose];
        int count = 0;
        if ((count = (frameStarts[animIndex][pose + 1] - start)) == 0) return;
        // Wraps the requested step into the pose; step 5 with 4 frames gives frame 1. step must
        // not be negative.
        int index = step % count;
        // Masking reads the byte as unsigned so cell numbers up to 255 work.
        cellId = cellIndices[animIndex][start + index] & 0xff;
        cellTicksLeft = cellDurations[animIndex][start + index] & 0xff;
        drawOffsetX = cellOffsets[animIndex][((start + index) << 1)];
        drawOffsetY = cellOffsets[animIndex][((start + index) << 1) + 1];
        frameIndex = index;
        this.state = pose;
        // Clearing the flag lets a finished non-looping animation play again.
        animFinished = false;
    }

    /** 设置位置 */
    public final void setPosition(int x, int y) {
        posX = (short) x;
        posY = (short) y;
    }

    /** 检测当前帧包围盒是否与给定矩形重叠 */
    final boolean overlaps(int x, int y, int w, int h) {
        // Flags 0 means flipMask is ignored here; screenBox is overwritten by this call.
        computeBounds(cellId, posX, posY, 0);
        return GameCanvas.rectsOverlap(x, y, w, h, screenBox[0], screenBox[1], screenBox[2], screenBox[3]);
    }

    /** 处理用户输入（方向键） */
    final void handleInput() {
        int action = -1; // 初始化为无效值
        // Key groups are tested in order, so if several are held the first match wins: up, then
        // down, then left, then right.
        if (GameCanvas.isAnyKeyHeld(258)) { action = 2; }
        else if (GameCanvas.isAnyKeyHeld(16388)) { action = 4; }
        else if (GameCanvas.isAnyKeyHeld(1032)) { action = 8; }
        else if (GameCanvas.isAnyKeyHeld(4112)) { action = 16; }
        if (action != -1) {
            int dir = 0;
            switch (action) {
                case 2:  dir = 0; break;  // 上
                case 4:  dir = 2; break;  // 下
                case 8:  dir = 3; break;  // 左
                case 16: dir = 1; break; // 右
            }
            // Directions are 0 up, 1 right, 2 down, 3 left; the step is 8 when attrs[5] is at
            // least 10, else 4, with sliding allowed.
            stepMove(dir, (attrs[5] >= 10 ? 8 : 4), true);
        } else {
            // With no key held a walking pose 4..7 drops to its standing pose and lastPose is
            // updated, so the next press restarts the walk; poses 8 and above are left alone.
            if (state >= 4
                    && state <= 7) {
                setPose(state - 4);
                lastPose = state - 4;
                looping = true;
            }
        }
    }

    //---------- 逐帧行为更新 ----------------------------------------

    /**
     * 主更新方法（每帧调用）。
     * <p>
     * 执行顺序：
     * 1. updateAI()       — 根据 attrs[0] 应用行为
     * 2. advanceFrame()   — 推进精灵动画
     * 3. updateAttachment()— 更新附加特效
     * 4. 刷新计时器管理
     */
    final void update() {
        // Order matters: the AI may change pose and position first, advanceFrame then times the
        // pose just chosen, and the attachment follows the new position.
        updateAI();
        advanceFrame();
        updateAttachment();
        // 刷新计时器到期后重新启用
        if (attrs[6] == 1) {
            if (attrs[9] != 0) {
                attrs[9]--;
                if (attrs[9] <= 0) {
                    attrs[1] = 1;
                }
            }
        }
    }

    //---------- 移动/状态引擎 (AI 行为) ------------------------------------

    /**
     * 通用 AI 引擎。基于 attrs[0] 的行为模式。
     * 每个 case 实现一个特定的行为模式。
     */
    private void updateAI() {
        // Mode 0 free motion, 1 path following, 2 move to target, 3 patrol, 4 chase or wander, 5
        // glide to target; any other value does nothing.
        switch (attrs[0]) {
            case 0: {
                // 按速度与加速度自由移动
                posX += velX;
                posY += velY;
                velX += accX;
                velY += accY;
                break;
            }
            case 1: {
                // 基于路线的 AI（路径跟随逻辑）
                if (advanceWaypoints()) {
                    // At path end the actor falls back to mode 0 with all motion zeroed, so it
                    // stays still; the queue is emptied for new points.
                    pathDone = true; // 标记路径完成
                    attrs[0] = 0;
                    waypointCount = 0;
                    waypointIndex = 0;
                    velX = 0; velY = 0;
                    accX = 0; accY = 0;
                }
                break;
            }
            case 2: {
                // 向目标位置移动，两轴独立，到达后停止
                if (velX >= 0) {
                    // Each axis moves toward its target and stops on it instead of passing it;
                    // posX 10, velX 4, targetX 12 gives 12.
                    posX = (short) Math.min(targetX, posX + velX);
                } else {
                    posX = (short) Math.max(targetX, posX + velX);
                }
                if (velY >= 0) {
                    posY = (short) Math.min(targetY, posY + velY);
                } else {
                    posY = (short) Math.max(targetY, posY + velY);
                }
                // Both axes must be on target before motion is zeroed and the mode returns to 0.
                if (posX == targetX && posY == targetY) {
                    attrs[0] = 0;
                    velX = 0; velY = 0;
                    accX = 0; accY = 0;
                    if (animIndex >= 0 && animIndex <= 0) {
                        if (state >= 6
                                && state <= 5) {
                            setPose(2 + (state - 6));
                        } else if (state >= 2
                                && state <= 1) {
                            setPose(2 + (state - 2));
                        }
                    }
                }
                break;
            }
            case 3: {
                // 巡逻：在边界间往返，定时停顿，碰到玩家时停下
                if (attrs[1] == 1 && GameCanvas.pendingState != 1) {
                    int nx = posX, ny = posY;
                    // While blocked, timer and movement freeze, but the overlap test below still
                    // runs with the unchanged position, so patrol resumes once the player moves
                    // away.
                    if (!blocked) {
                        // Three phases: a positive timer walks in the state's direction, turning
                        // at a bound (which costs that tick's move); 0 down to -9 is a pause that
                        // switches to the standing pose at exactly 0; at -10 the walk pose returns
                        // with a new timer.
                        if (turnTimer > 0) {
                            // Only the state field changes here; advanceFrame reads the new pose's
                            // frame range at the next frame change.
                            switch (state) {
                                case 4:
                                    if (posY > minBound) ny -= velY;
                                    else state = 6;
                                    break;
                                case 5:
                                    if (posX < maxBound) nx += velX;
                                    else state = 7;
                                    break;
                                case 6:
                                    if (posY < maxBound) ny += velY;
                                    else state = 4;
                                    break;
                                case 7:
                                    if (posX > minBound) nx -= velX;
                                    else state = 5;
                                    break;
                            }
                            turnTimer--;
                        } else if (turnTimer > -10) {
                            // The pause covers ten ticks (timer 0 to -9) and the reset takes one
                            // more, so the actor stands still for eleven ticks.
                            if (turnTimer == 0 && state >= 4) state -= 4;
                            turnTimer--;
                        } else {
                            if (state < 4) state += 4;
                            turnTimer = GameCanvas.randomRange(30, 60);
                        }
                    }
                    // The candidate position nx, ny is tested against the first player unit's
                    // collision box and only committed when they do not overlap, so a patroller
                    // never steps into the player.
                    boolean touchesPlayer = GameCanvas.rectsOverlap(nx + collisionBox[0], ny + collisionBox[1], collisionBox[2], collisionBox[3],
                            GameCanvas.playerUnits[0].posX + GameCanvas.playerUnits[0].collisionBox[0], GameCanvas.playerUnits[0].posY + GameCanvas.playerUnits[0].collisionBox[1], GameCanvas.playerUnits[0].collisionBox[2], GameCanvas.playerUnits[0].collisionBox[3]);
                    if (touchesPlayer) {
                        blocked = true;
                    } else {
                        blocked = false;
                        posX = (short) nx;
                        posY = (short) ny;
                    }
                }
                break;
            }
            case 4: {
                // 靠近时追逐受控角色，接触时按权重掉落物品；否则在初始位置附近游荡
                if (GameCanvas.controlActor != null && GameCanvas.controlActor.posX > this.posX - 50 && GameCanvas.controlActor.posX < this.posX + 50 && GameCanvas.controlActor.posY > this.posY - 50 && GameCanvas.controlActor.posY < this.posY + 50) {
                    if (this.posX != GameCanvas.controlActor.posX) this.posX += (GameCanvas.controlActor.posX - this.posX) > 0 ? 2 : -2;
                    if (this.posY != GameCanvas.controlActor.posY) this.posY += (GameCanvas.controlActor.posY - this.posY) > 0 ? 2 : -2;
                    // Contact only counts while this actor is enabled and the controlled actor's
                    // attrs[5] is below 10.
                    if (attrs[1] == 1 && GameCanvas.controlActor.attrs[5] < 10) {
                        boolean overlapping = GameCanvas.rectsOverlap(this.posX + this.collisionBox[0], this.posY + this.collisionBox[1], this.collisionBox[2], this.collisionBox[3],
                                GameCanvas.controlActor.posX + GameCanvas.controlActor.collisionBox[0], GameCanvas.controlActor.posY + GameCanvas.controlActor.collisionBox[1], GameCanvas.controlActor.collisionBox[2], GameCanvas.controlActor.collisionBox[3]);
                        if (overlapping) {
                            // Weighted pick: sum the weights, draw a roll, subtract weights in
                            // order until it is zero or below; with weights 3 and 5 and roll 4,
                            // 4-3=1 stays positive and 1-5=-4 picks entry 1, while roll 0 picks
                            // entry 0.
                            int totalWeight = 0;
                            int roll = 0;
                            //计算总权重
                            for (int i = 0; i < dropCount; i++) {
                                totalWeight += dropEntries[i * 2 + 1];
                            }
                            //随机选取物品
                            roll = GameCanvas.randomRange(0, totalWeight);
                            // If subtraction never reaches zero the last entry is used.
                            int selectedIdx = dropCount - 1;
                            for (int i = 0; i < dropCount; i++) {
                                roll -= dropEntries[i * 2 + 1];
                                if (roll <= 0) { selectedIdx = i; break; }
                            }
                            // The item is posted only when no event is pending; the actor then
                            // disables itself and loads the cooldown from attrs[8], which update
                            // counts down only when attrs[6] is 1.
                            if (GameCanvas.pendingEvent < 0) {
                                GameCanvas.pendingEvent = dropEntries[selectedIdx * 2];
                                attrs[1] = 0;  // 暂时禁用
                                attrs[9] = attrs[8];
                            }
                        }
                    }
                } else {
                    // 移出范围后继续游荡
                    clampToTarget();
                    if (this.posX == targetX && this.posY == targetY) {
                        // 新路点 (home ±32)
                        int tx, ty, distToCurrent, distToHome;
                        // Candidates lie within 32 of home on each axis and are drawn again while
                        // both the current position and home are 16 or more away; home (100,100)
                        // with candidate (110,100) has squared distance 100 and is accepted.
                        do {
                            tx = homeX + GameCanvas.randomRange(-32, 32);
                            ty = homeY + GameCanvas.randomRange(-32, 32);
                            distToCurrent = GameCanvas.distanceSquared(tx, ty, this.posX, this.posY);
                            distToHome = GameCanvas.distanceSquared(tx, ty, homeX, homeY);
                        } while (distToCurrent >= (16 * 16) && distToHome >= (16 * 16));
                        // Velocity is the distance split over 4..8 steps, rounded by
                        // GameCanvas.ceilDiv, and clampToTarget lands exactly on target; distance
                        // 10 over 4 steps at 3 per tick arrives on the fourth tick.
                        int steps = GameCanvas.randomRange(4, 8);
                        targetX = tx; targetY = ty;
                        velX = (short) GameCanvas.ceilDiv(targetX - this.posX, steps);
                        velY = (short) GameCanvas.ceilDiv(targetY - this.posY, steps);
                        accX = 0; accY = 0;
                    }
                }
                break;
            }
            case 5: {
                // 向目标位置移动
                if (this.posX == targetX && this.posY == targetY) {
                    GameCanvas.randomRange(0, 2);
                }
                // After arrival clamping keeps the actor on the target, so it rests there.
                clampToTarget();
                break;
            }
        }
    }

    /** 更新附件动画（技能/效果等） */
    private void updateAttachment() {
        // The attachment is held 32 units above this actor and updated only while attrs[10] is
        // positive; each update uses one tick, and paintAttachment uses the same test, so the
        // effect vanishes when the count reaches zero.
        if (attrs[10] > 0 && null != attachment) {
            attachment.setPosition(posX, posY - 32);
            attachment.update();
            attrs[10]--;
        }
    }

    /** 绘制附件动画 */
    final void paintAttachment(Graphics g, int cx, int cy) {
        if (attrs[10] > 0 && null != attachment) {
            attachment.paintSprite(g, cx, cy);
        }
    }

    /**
     * 逐帧推进精灵动画；非循环动画播放到末尾后停止。
     */
    final void advanceFrame() {
        // A finished non-looping animation stays frozen until applyFrame clears the flag.
        if (animIndex == -1 || animFinished) return;
        cellTicksLeft--;                  // 减少当前帧的剩余计时
        // A frame with duration 3 stays up for three calls.
        if (cellTicksLeft > 0) return;
        // 前进到下一帧
        frameIndex++;
        short start = frameStarts[animIndex][state];
        int count = frameStarts[animIndex][state + 1] - start;
        // Past the pose's last frame a looping animation wraps to 0; otherwise it stops and keeps
        // showing the last frame's cell and offset.
        if (frameIndex >= count) {
            if (!looping) { animFinished = true; return; }
            frameIndex = 0;
        }
        cellId = cellIndices[animIndex][start + frameIndex] & 0xff;
        cellTicksLeft = cellDurations[animIndex][start + frameIndex] & 0xff;
        drawOffsetX = cellOffsets[animIndex][(start + frameIndex) << 1];
        drawOffsetY = cellOffsets[animIndex][((start + frameIndex) << 1) + 1];
    }

    //---------- 渲染（堆叠精灵单元）-------------------------------

    /**
     * Returns how many parts a cell has (each part = 4 bytes: cellRef, offsetY, offsetX, packedFlips).
     */
    private int partCount(int index) {
        // Part runs are byte ranges of four bytes each; offsets 8 to 20 give three parts.
        short start = partOffsets[animIndex][index];
        short end = partOffsets[animIndex][index + 1];
        return (end - start) >> 2;
    }

    /** 绘制单个精灵单元片段（在（baseX,baseY）处使用翻转变换） */
    final void paintCell(Graphics g, int cell, int baseX, int baseY, int transform) {
        // Mode 0 draws nothing; mode 1 copies the rectangle, stored y first, from the attached
        // image.
        switch (renderMode) {
            case 0:
                return;
            case 1: {
                Image img = image;
                byte[] rects = frameRects[animIndex];
                int off = cell << 2;
                int srcX = rects[off + 1] & 0xff, srcY = rects[off + 0] & 0xff;
                int rw = rects[off + 2] & 0xff, rh = rects[off + 3] & 0xff;
                // Crops the rectangle to the image so drawRegion reads only inside it; srcX 120
                // with width 16 on a 128-wide image draws 8 columns, and an empty result is
                // skipped.
                if (srcX + rw > imageWidth)  { rw = imageWidth  - srcX; }
                if (srcY + rh > imageHeight) { rh = imageHeight - srcY; }
                if (rw > 0 && rh > 0) {
                    g.drawRegion(img, srcX, srcY, rw, rh, transform, baseX, baseY, Graphics.TOP | Graphics.LEFT);
                }
                // 恢复全屏裁剪区域
                g.setClip(0, 0, 128, 149);
                break;
            }
        }
    }

    /**
     * 填充部件包围盒（部件偏移+帧矩形尺寸）。
     * @param box  输出数组 [offX, offY, w, h]
     * @param part 部件索引
     * @param cell 精灵单元索引
     */
    private void fillPartBox(short[] box, int part, int cell) {
        byte[] parts = partTable[animIndex];
        // Starts from the cell's first part and moves four bytes per part index.
        int offset = partOffsets[animIndex][cell] + part * 4;
        byte frameCell = parts[offset + 0];
        byte[] frames = frameRects[animIndex];
        // Part offsets are signed bytes, so a box may start left of or above the origin.
        box[0] = parts[offset + 2];   // 偏移X
        box[1] = parts[offset + 1];   // 偏移Y
        int frameOffset = (frameCell & 0xff) * 4;
        box[2] = (short) (frames[frameOffset + 2] & 0xff); // 帧宽度
        box[3] = (short) (frames[frameOffset + 3] & 0xff); // 帧高度
    }

    /** 计算并存储包围盒 — 参数：cellID，目标坐标x, y，翻转标志 */
    private void computeBounds(int index, int x, int y, int flags) {
        // Builds the union of all part boxes in local coordinates, then places it at (x, y),
        // mirrored when flag bits 0 or 1 are set.
        int count = partCount(index);
        // Cleared first so a cell with no parts yields an empty box at 0,0.
        screenBox[3] = 0; screenBox[2] = 0; screenBox[1] = 0; screenBox[0] = 0;
        if (count <= 0) return;
        // The union starts as an empty box at the origin, so the origin is always inside; parts
        // (-8,-16,16,16) and (2,0,4,4) give x -8, y -16, width 16, height 20.
        int aX = 0, aY = 0, aW = 0, aH = 0;
        for (int i = 0; i < count; i++) {
            // screenBox doubles as the scratch box for each part, so the final result is written
            // only after the loop.
            fillPartBox(screenBox, i, index); // 取部件包围盒
            int minX = Math.min(aX, screenBox[0]), minY = Math.min(aY, screenBox[1]);
            int maxX = Math.max(aX + aW, screenBox[0] + screenBox[2]);
            int maxY = Math.max(aY + aH, screenBox[1] + screenBox[3]);
            aX = minX; aY = minY; aW = maxX - minX; aH = maxY - minY;
        }
        // A horizontal flip mirrors the box about x: with aX -8 and aW 16, left becomes x - 8.
        int left = (flags & 1) != 0 ? x - (aX + aW) : x + aX;
        int top = (flags & 2) != 0 ? y - (aY + aH) : y + aY;
        screenBox[0] = (short) left; screenBox[1] = (short) top;
        screenBox[2] = (short) aW; screenBox[3] = (short) aH;
    }

    /** 遍历并渲染此单元的所有部件 */
    final void paintParts(Graphics g, int x, int y, int index) {
        // The base point is kept in ix, iy because x and y are rebuilt for each part.
        int ix = x, iy = y;
        byte[] parts = partTable[animIndex];
        short start = partOffsets[animIndex][index];
        short end = partOffsets[animIndex][index + 1];
        for (int p = start; p < end; p += 4) {
            int partCell = parts[p] & 0xff;
            int transform = parts[p + 3] & 0xff;
            x = ix + drawOffsetX;
            y = iy + drawOffsetY;
            // A flipped actor mirrors each part's offset and XORs the flip into its transform, so
            // parts swap sides and face the other way.
            if ((flipMask & 1) != 0) { x -= parts[p + 2]; transform ^= 1; }
            else { x += parts[p + 2]; }
            if ((flipMask & 2) != 0) { y -= parts[p + 1]; transform ^= 2; }
            else { y += parts[p + 1]; }
            // With rotation the drawn region swaps width and height, so the position is shifted by
            // the rectangle's height (byte 3) in x and width (byte 2) in y to keep the top-left
            // anchor where the layout expects it.
            if ((transform & 4) != 0) {
                if ((transform & 1) == 0) { x -= frameRects[animIndex][(partCell << 2) + 3] & 0xff; }
                if ((transform & 2) != 0) { y -= frameRects[animIndex][(partCell << 2) + 2] & 0xff; }
            }
            int rot = 0;
            // Transform 0 leaves rot at 0, meaning no transform.
            switch (transform) {
                case 1: rot = Sprite.TRANS_MIRROR; break; // H
                case 2: rot = Sprite.TRANS_MIRROR_ROT180; break; // V
                case 3: rot = Sprite.TRANS_ROT180; break; // H+V
                case 4: rot = Sprite.TRANS_ROT90; break; // R
                case 5: rot = Sprite.TRANS_MIRROR_ROT270; break; // R+H
                case 6: rot = Sprite.TRANS_MIRROR_ROT90; break; // R+V
                case 7: rot = Sprite.TRANS_ROT270; break; // R+H+V
            }
            if (renderMode != 0) paintCell(g, partCell, x, y, rot);
        }
        g.setClip(0, 0, 128, 149);
    }

    //---------- 公共渲染----------------------
    /** 以 (cx,cy) 为视口原点渲染完整精灵。 */
    final void paintSprite(Graphics g, int cx, int cy) {
        // Render flag bit 0 hides the actor entirely.
        if ((renderFlags & 1) != 0) return;  // 隐藏
        // World coordinates minus the view origin give screen coordinates.
        int screenX = posX - cx, screenY = posY - cy;
        Image img = null;
        switch (renderMode) {
            case 1: img = image;  break;
        }
        if (img == null) return;
        // The cached size is refreshed here so paintCell crops against the image actually drawn.
        imageWidth = img.getWidth();
        imageHeight = img.getHeight();

        int x = 0, y = 0, transform = 0;
        int srcX = 0, srcY = 0, rw = 0, rh = 0;

        byte[] parts = partTable[animIndex];
        // Draws the parts of the current frame's cell, so advanceFrame or applyFrame must have
        // loaded cellId.
        short start = partOffsets[animIndex][cellId];
        short end = partOffsets[animIndex][cellId + 1];
        byte[] frames = frameRects[animIndex];
        for (int p = start; p < end; p += 4) {
            int partCell = parts[p] & 0xff;
            transform = parts[p + 3] & 0xff;
            switch (renderMode) {
                case 1: {
                    int off = partCell << 2;
                    srcY = frames[off    ] & 0xff;
                    srcX = frames[off + 1] & 0xff;
                    rw    = frames[off + 2] & 0xff;
                    rh    = frames[off + 3] & 0xff;
                    break;
                }
            }
            x = screenX + drawOffsetX;
            y = screenY + drawOffsetY;
            if ((flipMask & 1) != 0) { x -= parts[p + 2]; transform ^= 1; }
            else { x += parts[p + 2]; }
            if ((flipMask & 2) != 0) { y -= parts[p + 1]; transform ^= 2; }
            else { y += parts[p + 1]; }
            // Same placement rules as paintParts, using the rectangle size read above; the shift
            // uses the uncropped size.
            if ((transform & 4) != 0) {
                if ((transform & 1) == 0) { x -= rh; }
                if ((transform & 2) != 0) { y -= rw; }
            }
            int rot = 0;
            switch (transform) {
                case 1: rot = Sprite.TRANS_MIRROR; break; // 水平翻转
                case 2: rot = Sprite.TRANS_MIRROR_ROT180; break; // 垂直翻转
                case 3: rot = Sprite.TRANS_ROT180; break; // 水平+垂直
                case 4: rot = Sprite.TRANS_ROT90; break; // 顺时针旋转90度
                case 5: rot = Sprite.TRANS_MIRROR_ROT270; break; // 旋转后水平翻转
                case 6: rot = Sprite.TRANS_MIRROR_ROT90; break; // 旋转后垂直翻转
                case 7: rot = Sprite.TRANS_ROT270; break; // 旋转后水平+垂直
            }
            switch (renderMode) {
                case 1: {
                    // Cropping here only decides whether to call paintCell, which crops again from
                    // the table.
                    if (srcX + rw > imageWidth) { rw = imageWidth - srcX; }
                    if (srcY + rh > imageHeight) { rh = imageHeight - srcY; }
                    if (rw > 0 && rh > 0) paintCell(g, partCell, x, y, rot);
                    break;
                }
            }
        }

    }

    //---------- 关卡数据查询 ----------------------------

    /** 检查关卡数据中是否存在该键，或沿其后继链存在条目 */
    final boolean hasSkill(int skillId) {
        // A missing key is resolved by following actionTable[id][9] until it goes negative,
        // returning true at the first id found; if 5 is missing and actionTable[5][9] is 7 and 7
        // is present, the answer is true. The chain must end in a negative value or the loop never
        // ends.
        if (learnedSkills.find(skillId) == null) {
            while (GameCanvas.actionTable[skillId][9] >= 0) {
                skillId = GameCanvas.actionTable[skillId][9];
                if (learnedSkills.find(skillId) != null) return true;
            }
            return false;
        } else {
            return true;
        }
    }

    //---------- 移动（通行检测及活动步）-----------------------

    /**
     * Records a move step sequence for AI route planning.
     */
    final void recordMove(byte direction, short stepLength) {
        short newX = 0, newY = 0;
        short refX, refY;
        // Each new point is relative to the last queued point, or to the current position when the
        // queue is empty, so calls chain; from (50,50), right 16 then down 16 queues (66,50) and
        // (66,66).
        if (waypointCount == 0) { refX = posX; refY = posY; }
        else { refX = waypoints[(waypointCount - 1) * 2]; refY = waypoints[(waypointCount - 1) * 2 + 1]; }
        // Calls beyond 32 points are ignored.
        if (waypointCount < 32) {
            newX = refX; newY = refY;
            switch (direction) {
                case 0: newY -= stepLength; break;
                case 1: newX += stepLength; break;
                case 2: newY += stepLength; break;
                case 3: newX -= stepLength; break;
            }
            waypoints[waypointCount * 2    ] = newX;
            waypoints[waypointCount * 2 + 1] = newY;
            waypointCount++;
        }
    }

    /**
     * 到达当前节点时前进到下一节点。
     * <p>
     * 到达当前路径列表的末尾后返回 true。
     */
    private boolean advanceWaypoints() {
        if (pathDone) return true;
        // 读取当前目标节点
        short tx = waypoints[waypointIndex * 2], ty = waypoints[waypointIndex * 2 + 1];
        targetX = tx; targetY = ty;
        velX = (short) (tx >= posX ? 4 : -4);
        velY = (short) (ty >= posY ? 4 : -4);
        clampToTarget();
        // The index advances only on exact arrival; after the last point a walking pose drops to
        // standing and true tells updateAI to stop.
        if (posX == tx && posY == ty) {
            waypointIndex++;
            if (waypointIndex >= waypointCount) {
                if (state >= 4
                        && state <= 7) {
                    int standPose = state - 4;
                    setPose(standPose);
                    lastPose = standPose;
                }
                return true;
            }
        }
        // 方向变化时切换动画
        int pose = GameCanvas.direction(posX, posY, tx, ty);
        pose += 4;
        if (attrs[5] >= 10) pose += 4;
        // An actor already walking keeps its frame phase through playAnim; from any other pose the
        // walk starts at frame 0.
        if (state != pose) {
            if (state >= 4
                    && state <= 7) playAnim(pose, frameIndex);
            else setPose(pose);
        }
        return false;
    }

    private void clampToTarget() {
        // Shared by path following, wandering and mode 5; velocity 0 is treated as moving up
        // toward the target.
        if (velX >= 0) posX = (short) Math.min(targetX, posX + velX);
        else posX = (short) Math.max(targetX, posX + velX);
        if (velY >= 0) posY = (short) Math.min(targetY, posY + velY);
        else posY = (short) Math.max(targetY, posY + velY);
    }

    /** 分步移动 */
    private void stepMove(int direction, int stepLength, boolean slideEnabled) {
        // allowedStep starts at the full step and only tile hits shrink it; actorGap stays at its
        // maximum unless actors are checked.
        int movedX = this.posX, movedY = this.posY, probeX = -1, probeY = -1;
        int allowedStep = stepLength, slideDirection = 0, tileSpan = 0;
        int blockedBy = 0, walkPose = 0, actorGap = Integer.MAX_VALUE;
        // tileSpan：碰撞框边长跨越的图块数
        switch (direction) {
            // The probe point sits stepLength beyond the leading edge of the collision box;
            // tileSpan is how many 16-unit tiles that edge spans.
            case 0:
                tileSpan = GameCanvas.ceilDiv(collisionBox[2], 16);
                probeX = this.posX + collisionBox[0];
                probeY = this.posY + collisionBox[1] - stepLength;
                break;
            case 1:
                tileSpan = GameCanvas.ceilDiv(collisionBox[3], 16);
                probeX = this.posX + collisionBox[0] + stepLength + collisionBox[2];
                probeY = this.posY + collisionBox[1];
                break;
            case 2:
                tileSpan = GameCanvas.ceilDiv(collisionBox[2], 16);
                probeX = this.posX + collisionBox[0];
                probeY = this.posY + collisionBox[1] + stepLength + collisionBox[3];
                break;
            case 3:
                tileSpan = GameCanvas.ceilDiv(collisionBox[3], 16);
                probeX = this.posX + collisionBox[0] - stepLength;
                probeY = this.posY + collisionBox[1];
                break;
        }
        // When the probe is off the map nothing moves and the pose is not changed.
        if (GameCanvas.isOutsideMap(probeX, probeY)) return; // 边界外不移动
        if (attrs[5] < 10) {
            // Below attrs[5] 10 collisions apply: a non-negative gap means another actor is in the
            // way and the move is limited to that gap instead of checking tiles.
            actorGap = GameCanvas.measureActorGap(this.posX + collisionBox[0], this.posY + collisionBox[1], collisionBox[2], collisionBox[3], direction, stepLength);
            if (actorGap >= 0) blockedBy = 2; else {
                // Samples tiles along the leading edge every 16 units, clamped to the box size so
                // the last sample is the far corner; width 20 gives tileSpan 2 and samples at 0,
                // 16 and 20.
                for (int i = 0; i <= tileSpan; i++) {
                    switch (direction) {
                        case 0: {
                            int tileStep = GameCanvas.computeTileStep(this.posX + Math.min(i * 16, collisionBox[2]) + collisionBox[0], this.posY + collisionBox[1], direction, stepLength);
                            // Only a tile result below 4 that is smaller than the current limit
                            // cuts the step; the smallest such value across all samples wins.
                            if (tileStep < 4 && tileStep < allowedStep) { blockedBy = 1; allowedStep = tileStep; }
                            movedY = this.posY - allowedStep;
                            break;
                        }
                        case 1: {
                            int tileStep = GameCanvas.computeTileStep(this.posX + collisionBox[0] + collisionBox[2], this.posY + Math.min(i * 16, collisionBox[3]) + collisionBox[1], direction, stepLength);
                            if (tileStep < 4 && tileStep < allowedStep) { blockedBy = 1; allowedStep = tileStep; }
                            movedX = this.posX + allowedStep;
                            break;
                        }
                        case 2: {
                            int tileStep = GameCanvas.computeTileStep(this.posX + Math.min(i * 16, collisionBox[2]) + collisionBox[0], this.posY + collisionBox[1] + collisionBox[3], direction, stepLength);
                            if (tileStep < 4 && tileStep < allowedStep) { blockedBy = 1; allowedStep = tileStep; }
                            movedY = this.posY + allowedStep;
                            break;
                        }
                        case 3: {
                            int tileStep = GameCanvas.computeTileStep(this.posX + collisionBox[0], this.posY + Math.min(i * 16, collisionBox[3]) + collisionBox[1], direction, stepLength);
                            if (tileStep < 4 && tileStep < allowedStep) { blockedBy = 1; allowedStep = tileStep; }
                            movedX = this.posX - allowedStep;
                            break;
                        }
                    }
                }
            }
        } else {
            // At attrs[5] 10 or more the full step is taken with no collision checks.
            switch (direction) {
                case 0: movedY = this.posY - stepLength; break;
                case 1: movedX = this.posX + stepLength; break;
                case 2: movedY = this.posY + stepLength; break;
                case 3: movedX = this.posX - stepLength; break;
            }
        }
        switch (blockedBy) {
            case 0:
            case 1:
                this.posX = (short) movedX;
                this.posY = (short) movedY;
                break;
            // Actor blocking moves by the measured gap; allowedStep is unchanged, so no slide
            // follows.
            case 2:
                switch (direction) {
                    case 0: this.posX +=    0; this.posY -= actorGap; break;
                    case 1: this.posX += actorGap; this.posY +=    0; break;
                    case 2: this.posX +=    0; this.posY += actorGap; break;
                    case 3: this.posX -= actorGap; this.posY +=    0; break;
                }
                break;
        }
        switch (direction) {
            case 0: walkPose = 4; break;
            case 1: walkPose = 5; break;
            case 2: walkPose = 6; break;
            case 3: walkPose = 7; break;
        }
        // Walk poses 4..7 follow direction, shifted by 4 in the attrs[5] range, and restart only
        // when the pose actually changes, keeping the frame phase.
        if (attrs[5] >= 10) walkPose += 4;
        if (walkPose != lastPose) {
            playAnim(walkPose, frameIndex);
            lastPose = walkPose;
        }
        // 被阻挡时沿另一方向滑动剩余距离
        if (allowedStep != stepLength && slideEnabled) {
            slideDirection = GameCanvas.findSlideDirection(this.posX + collisionBox[0], this.posY + collisionBox[1], collisionBox[2], collisionBox[3], direction);
            stepMove(slideDirection, stepLength - allowedStep, false);
        }
    }

    //=====================================================================
    //  掉落物品管理数组
    //=====================================================================

    /** 添加掉落条目（一对item + weight） */
    final void addDrop(int itemId, int weight) {
        // Starts with room for three pairs and grows by two pairs when full; the fourth add grows
        // six ints to ten.
        if (null == dropEntries) dropEntries = new int[6];  // 初始容量3个条目
        if (dropEntries.length <= dropCount * 2) {
            int[] newArr = new int[dropEntries.length + 4];  // 每次扩容2个条目
            for (int i = 0; i < dropEntries.length; i++) newArr[i] = dropEntries[i];
            dropEntries = null;
            dropEntries = newArr;
        }
        dropEntries[dropCount * 2    ] = itemId;
        dropEntries[dropCount * 2 + 1] = weight;
        dropCount++;
    }

    /** 根据生效中的效果重新计算属性加成 */
    final void applyModifiers() {
        int temp = 0, newValue = -1;
        // Slots 2..24 are rebuilt from scratch on every call.
        for(int k = 2; k <= 24; k++) {
            effectMods[k] = 0;
        }
        // Each active timer (25..41 above zero) copies up to four (slot, value) pairs from its
        // mapRowsE row, skipping pairs whose slot is not positive; a later timer overwrites an
        // earlier one on the same slot.
        for(int k = 25; k <= 41; k++) {
            if(effectMods[k] > 0) {
                for(int b = 0; b <= 6; b += 2) {
                    if((temp = GameCanvas.mapRowsE[k][b]) > 0) {
                        effectMods[temp] = GameCanvas.mapRowsE[k][b + 1];
                    }
                }
            }
        }
        // Percentage slots 9..16 become absolute amounts from base stats, truncated by integer
        // division; playerStats[3] = 200 with a 15 in slot 9 gives 30.
        for(int k2 = 9; k2 <= 16; k2++) {
            if(effectMods[k2] != 0) {
                switch(k2) {
                    case 9:
                        temp = playerStats[3] * effectMods[k2] / 100;
                        newValue = temp;
                        break;
                    case 10:
                        temp = playerStats[3] * effectMods[k2] / 100;
                        newValue = temp;
                        break;
                    case 11:
                        temp = playerStats[5] * effectMods[k2] / 100;
                        newValue = temp;
                        break;
                    case 12:
                        temp = playerStats[9] * effectMods[k2] / 100;
                        newValue = temp;
                        break;
                    case 13:
                        temp = playerStats[10] * effectMods[k2] / 100;
                        newValue = temp;
                        break;
                    case 14:
                        temp = playerStats[7] * effectMods[k2] / 100;
                        newValue = temp;
                        break;
                    case 15:
                        temp = playerStats[11] * effectMods[k2] / 100;
                        newValue = temp;
                        break;
                    case 16:
                        temp = playerStats[8] * effectMods[k2] / 100;
                        newValue = temp;
                        break;
                    case 20:
                        playerStats[27] |= 2;
                        break;
                    default:
                        newValue = effectMods[k2];
                        break;
                }
                effectMods[k2] = newValue;
            }
        }
    }

    /** 效果计时器递减并重新计算加成 */
    final void tickTimers() {
        // A timer reaching zero here has its bonuses dropped by the recalculation that follows.
        for(int k = 25; k <= 41; k++) {
            if(effectMods[k] > 0) {
                effectMods[k]--;
            }
        }
        applyModifiers();
    }
	/**
	 * Appends an absolute point under the same 32-point cap; a later recordMove chains from this
	 * point.
	 */
	final void addWaypoint(short x, short y) { if (waypointCount < 32) { waypoints[waypointCount * 2] = x; waypoints[waypointCount * 2 + 1] = y; waypointCount++; } }
}
