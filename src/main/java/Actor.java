/*
 * Simulates one moving game object on a tile map, with a fixed-point position, a velocity, an
 * animation frame and behaviour chosen by the pair state and phase. In update, handleState reads
 * input or path data while the object is live, updateState turns that into velocity, gravity,
 * slides and the next animation, and updateTimers moves pos by velocity times delta.
 * resolveMovement then rewinds to lastPos and replays the move one axis at a time against
 * GameView.checkTiles, snapping to tile edges and routing hits through onCollision. stepImpulse
 * and setAxisPos refresh lastPos, and resolveMovement depends on that value. deactivate and
 * activate stamp activatedAt, and update queues removal once the animation ends or 1000 ms pass;
 * the static kick fields, cursorActor and whipActor are shared by every instance.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor {
  public static int spawnGroup;

  /**
   * Index into GameView.flags; a negative kind skips the per-kind flag refresh in update and the
   * events fired by collideWith and activate.
   */
  public short kind;
  /**
   * Upper bound on the children one spawnChildren call may create; placeAt and resetState both set
   * it back to 1.
   */
  protected int spawnLimit = 0x01;
  /**
   * Milliseconds added to the current time after each spawn to give nextSpawnTime; resetState sets
   * it to 0 for state 0.
   */
  protected long spawnDelay = 400L;
  protected long nextSpawnTime = 0L;
  /**
   * Set by resolveMovement when any axis is blocked and cleared only by decayImpulse, so it stays
   * true for the rest of the tick after a hit.
   */
  public boolean moved = false;
  /**
   * -1 while the object is live; any other value is the time removal began, and deactivate,
   * activate and most behaviour checks test for it.
   */
  protected long activatedAt;
  /**
   * Pinned objects are never queued for deactivation by update, count for canInteract and
   * isActive, and are handed to GameView.setPendingActor when activated.
   */
  public boolean pinned = false;
  /**
   * While true, releaseLink returns without queuing removal or signalling the player.
   */
  public boolean pooled = true;

  /**
   * Milliseconds into the current animation; drawFrame adds GameView.frameTicks per draw and
   * resetAnim sets it back to zero.
   */
  protected long animTime;
  /**
   * Counts constructor calls; nothing in this class decrements it.
   */
  static int instanceCount = 0;
  /**
   * Current position, index 0 for x and 1 for y, in fixed-point units.
   */
  protected int[] pos;
  /**
   * Position at the start of the current step; resolveMovement rewinds to it, and the swept edges
   * of the phase 2 state read it.
   */
  protected int[] lastPos;
  /**
   * Scratch copy used by resolveMovement to keep the moved position while pos is rewound.
   */
  protected int[] savedPos;
  public int[] goal;
  /**
   * Extent read by getEndEdge and getCenter, kept apart from drawSize, which drives overlap and
   * tile snapping.
   */
  protected int[] hitSize;
  /**
   * Full width and height; edges sit at pos minus and plus half of it.
   */
  protected int[] drawSize;
  /**
   * Speed per axis; applyVelocity adds velocity times delta to pos.
   */
  public int[] velocity;
  public int state;
  public int phase;
  /**
   * Tile column and row; recomputed by placeAt, flight, onCollision and isPathClear, and read as
   * it stands elsewhere.
   */
  public int[] cell;
  /**
   * Tile coordinates that resolveMovement snaps against after a blocked move.
   */
  public int[] gridPos;
  protected int animFrame;
  /**
   * Row of PenguinReloaded.tileMappingTable used by lookupFrame.
   */
  public int sequenceId;
  /**
   * Direction of the last tile hit per axis; resolveMovement clears an axis before testing it and
   * onHit sets it.
   */
  protected int[] knockback = { 0x00, 0x00 };
  public boolean positionChanged;
  public short typeState;
  public int nextFrame;
  public boolean animating;
  int jitter = 0x00;
  /**
   * Indexed [path][waypoint][axis]; entries are offsets in whole pixels from the saved origin.
   */
  public static short[][][] waypointTable;
  /**
   * Per-path speed copied into stepSpeed by advanceWaypoint.
   */
  public static short[] speedTable;
  public int pathIndex;
  protected int pathMode = 0x00;
  protected int waypointIndex;
  protected int stepSpeed = 1000;
  protected int originX;
  protected int originY;
  /**
   * Velocity the object asks for; followTarget and handleState write it, setVelocityAxis copies it
   * while hasDesired is set, and updateFacing reads its sign.
   */
  public int[] desiredDelta = new int[0x02];
  public boolean hasDesired;
  public int[] targetPos = new int[0x02];
  public boolean hasTarget = false;
  /**
   * Set by followTarget when the target is reached, so the next advanceWaypoint moves on to the
   * following point.
   */
  public boolean advancePending = false;
  /**
   * kickX, kickY, absDx and absDy are outputs of computeKick shared by all instances, so they must
   * be read right after the call.
   */
  public static int kickX;
  public static int kickY;
  public static int absDx;
  public static int absDy;
  /**
   * nextState is the animation wanted this tick; syncState copies it into committedState, with
   * facing into committedFacing, when it restarts the animation.
   */
  public int nextState;
  public int committedState;
  public int committedFacing;
  public int previousState;
  public int facing = 0x0;
  public boolean ready;
  public int linkLength;
  /**
   * -1 until the first deactivate of a linked state 2 object; after that the object is detaching.
   */
  public long detachTime;
  public boolean waitingSpawn;
  public int dashSpeed;
  public int accum;
  public int subState;
  public int reserve;
  public int health;
  public int linkIndex;
  public int impulseX;
  public int impulseY;
  public int gravityX;
  public int gravityY;
  public int slideX;
  public int slideY;
  public int slideTime;
  public int slideElapsed;
  public int flags;
  public int collisionFlags;
  public boolean turnBackPending;
  public boolean pathClear;
  public boolean chasing;
  public boolean flying;
  public int homeX;
  public int homeY;
  public int targetX;
  public int targetY;
  public int timer;
  public int duration;
  /**
   * -1 means no command, -2 asks updateState to return to the state 2 animation, and any other
   * value is the time crackWhip was issued.
   */
  public long pendingCommand;
  public boolean selected;
  public static Actor cursorActor;
  public static Actor whipActor;
  public boolean tagged;
  public boolean canStrike;
  public boolean bumped;
  public int mode;
  public int savedX;
  public int savedY;
  public boolean drawPath;

  /**
   * Allocates the per-axis arrays; knockback, desiredDelta and targetPos get theirs from their
   * initializers.
   */
  protected Actor() {
    instanceCount++;
    pos = new int[2];
    lastPos = new int[2];
    cell = new int[2];
    gridPos = new int[2];
    savedPos = new int[2];
    goal = new int[2];
    drawSize = new int[2];
    hitSize = new int[2];
    velocity = new int[2];
  }

  /**
   * Respawns the object at (x, y) with no velocity, target or desired motion and activatedAt back
   * at -1, then runs initState, whose result depends on state, phase, mode and pathIndex already
   * being set.
   */
  public final void placeAt(int x, int y) {
    this.typeState = 0x00;
    this.animFrame = -0x01;
    this.hasDesired = false;
    this.hasTarget = false;
    setAxisPos(x, 0x00);
    setAxisPos(y, 0x01);
    this.goal[0x00] = x;
    this.goal[0x01] = y;
    for (int axis = 0x00; axis < 0x02; axis++) {
      // Integer division gives the tile index; with a tile size of 100000, x = 250000 lands in
      // cell 2.
      this.cell[axis] = this.pos[axis] / GameView.tileSize[axis];
    }
    setVelocityX(0x0);
    setVelocityY(0x0);
    this.desiredDelta[0x00] = 0x00;
    this.desiredDelta[0x01] = 0x00;
    this.activatedAt = -0x01L;
    resetAnim();
    this.nextSpawnTime = 0x00L;
    this.spawnLimit = 0x01;
    // Must come last, because resetState reads the position just set into savedX and savedY.
    initState();
  }

  /**
   * Writes lastPos as well, so the next resolveMovement treats the change as a jump and replays no
   * sweep from the old spot.
   */
  public final void setAxisPos(int value, int axis) {
    this.pos[axis] = value;
    this.lastPos[axis] = this.pos[axis];
  }

  /**
   * Result 99 from the tile check removes the object; smaller blocking results only record the
   * direction.
   */
  private void onHit(int hitResult, long time, int dir, int axis) {
    this.knockback[axis] = dir;
    if (hitResult == 99) {
      deactivate(time);
    }
  }

  public final int getX() {
    return this.pos[0x00];
  }

  public final int getY() {
    return this.pos[0x01];
  }

  private int getVelocityX() {
    return this.velocity[0x00];
  }

  private int getVelocityY() {
    return this.velocity[0x01];
  }

  public final void setX(int value) {
    this.pos[0x00] = value;
  }

  public final void setY(int value) {
    this.pos[0x01] = value;
  }

  private void setSizeX(int value) {
    this.drawSize[0x00] = value;
  }

  private void setSizeY(int value) {
    this.drawSize[0x01] = value;
  }

  /**
   * Stores value with its own sign; zero takes the else branch and stays zero.
   */
  private void setVelocityAxis(int value, int axis) {
    int abs = Math.abs(value);
    if (value > 0x00) {
      this.velocity[axis] = abs;
    } else {
      this.velocity[axis] = -abs;
    }
  }

  private void setVelocityX(int value) {
    setVelocityAxis(value, 0x00);
  }

  private void setVelocityY(int value) {
    setVelocityAxis(value, 0x01);
  }

  /**
   * Adds this tick's gravity to the impulse, then marks the current position as the start of the
   * next move for resolveMovement.
   */
  public final void stepImpulse() {
    this.impulseX += this.gravityX;
    this.impulseY += this.gravityY;
    for (int axis = 0x00; axis < 0x02; axis++) {
      this.lastPos[axis] = this.pos[axis];
    }
  }

  /**
   * Refreshes typeState from GameView.flags; typeState 3 freezes the object. A live object runs
   * handleState, and a removed one is queued for deactivation once its animation has finished or
   * 1000 ms have passed, unless pinned. For example, deactivated at 5000 and still not animating,
   * it is queued on the first update at or after 6000. Velocity and movement are then applied in
   * both cases.
   */
  public final void update(long time, long delta) {
    if (this.kind >= 0x00) {
      this.typeState = GameView.flags[this.kind];
    }
    if (this.typeState == 0x03) {
      return;
    }
    if (this.activatedAt == -0x01L) {
      handleState(time, delta);
    } else if (this.animating || (time - this.activatedAt) >= 1000L) {
      if (!this.pinned) {
        GameView.queueDeactivate(this);
      }
    }
    updateState(time);
    updateTimers(time, delta);
  }

  private void addVelocity(int value, int axis) {
    this.velocity[axis] += value;
  }

  /**
   * Replays the frame's move from lastPos one axis at a time, x before y, so the y test already
   * sees the resolved x.
   */
  public final boolean resolveMovement(long time) {
    for (int axis = 0x00; axis < 0x02; axis++) {
      this.savedPos[axis] = this.pos[axis];
      this.pos[axis] = this.lastPos[axis];
    }
    int savedCount = GameView.hitCount;
    for (int axis = 0x00; axis < 0x02; axis++) {
      int prevPos = this.pos[axis];
      this.pos[axis] = this.savedPos[axis];
      this.knockback[axis] = 0x00;
      int hitResult;
      // A result of 2 or more counts as blocked; lower results let the move stand.
      if ((hitResult = GameView.checkTiles(this, axis)) >= 0x02) {
        int dir = 0x01;
        // Direction comes from the sign of the move on this axis; a zero move counts as positive.
        if ((this.pos[axis] - prevPos) < 0x00) {
          dir = -0x01;
        }
        if (!isBusy()) {
          // Makes the near edge flush with the tile boundary. With tile 100, gridPos 3 and size
          // 40, a positive move gives 300 - 20 = 280 and a negative one gives 400 + 20 = 420.
          this.pos[axis] = (this.gridPos[axis] + ((dir >= 0x00) ? 0x00 : 0x01)) * GameView.tileSize[axis] - dir
              * (this.drawSize[axis] / 0x02);
        }
        onCollision(hitResult, time, dir, axis);
        this.moved = true;
      }
    }
    // Caps the rise in GameView.hitCount from this call at one and records the count before it in
    // prevHitCount.
    if ((GameView.hitCount - savedCount) > 0x01) {
      GameView.hitCount = savedCount + 0x01;
      GameView.prevHitCount = savedCount;
    }
    return this.moved;
  }

  /**
   * Sets positionChanged, which nothing in this class clears.
   */
  private void nudge(int value, int axis) {
    this.pos[axis] += value;
    this.positionChanged = true;
  }

  /**
   * Draws the frame at the object's screen position and advances animTime. Frames below 255 count
   * as finished at once. When the frame ends and no looping animation is running, nextFrame is
   * drawn from time zero and the value drawAnimation returns becomes animTime.
   */
  private void drawFrame(Graphics g, int frame, int offsetX, int offsetY) {
    int px = toScreenX(offsetX);
    int py = toScreenY(offsetY);
    this.animTime += GameView.frameTicks;
    long remaining = GameView.drawAnimation(g, GameView.frameTicks, frame, px, py, this.animTime, this.animating);
    if (frame < 255) {
      remaining = -0x01L;
    }
    if (remaining < 0x00L && !this.animating) {
      this.animating = true;
      this.animTime = 0x00L;
      this.animFrame = this.nextFrame;
      this.animTime = GameView.drawAnimation(g, GameView.frameTicks, this.animFrame, px, py, this.animTime,
          this.animating);
    }
  }

  private void resetAnim() {
    this.animTime = 0L;
  }

  private int toScreenX(int offset) {
    return GameView.toScreenX(getX() + offset);
  }

  private int toScreenY(int offset) {
    return GameView.toScreenY(getY() + offset);
  }

  /**
   * Fires a kind-to-kind event in both directions only when both kinds are non-negative and
   * canInteract holds, then calls onContact on each side.
   */
  public final void collideWith(Actor other, long time, long delta) {
    if (this.kind >= 0x00) {
      if (other.kind >= 0x00) {
        if (canInteract(other)) {
          GameView.fireEvent(this.kind, other.kind);
          GameView.fireEvent(other.kind, this.kind);
        }
      }
    }
    onContact(other, time, delta);
    other.onContact(this, time, delta);
  }

  /**
   * A pair that cannot link never overlaps. Otherwise both axes must have their centre distance
   * within the sum of the half extents: spans 0..99 and 150..249 have centres 49 and 199, a gap of
   * 150 against (99 + 99) / 2 = 99, so they do not overlap.
   */
  public final boolean overlaps(Actor other) {
    if (!canLink(other)) {
      return false;
    }
    for (int axis = 0x00; axis < 0x02; axis++) {
      int centerA = (getMinEdge(axis) + getMaxEdge(axis)) / 0x02;
      int centerB = (other.getMinEdge(axis) + other.getMaxEdge(axis)) / 0x02;
      if (Math.abs(centerA - centerB) > ((getMaxEdge(axis) - getMinEdge(axis))
          + (other.getMaxEdge(axis) - other.getMinEdge(axis))) / 0x02)
        return false;
    }
    return true;
  }

  /**
   * Low edge of the box at lastPos, the position before this step's move.
   */
  protected final int getStartEdge(int n) {
    return this.lastPos[n] - this.drawSize[n] / 0x2;
  }

  /**
   * Only the first call after a respawn stamps activatedAt. It fires a (kind, -1) event when
   * GameView reports no other active object of this kind.
   */
  private void activate(long time) {
    if (this.activatedAt != -0x01L)
      return;
    this.activatedAt = time;
    if (this.pinned) {
      GameView.setPendingActor(this);
    }
    if (this.kind >= 0x00) {
      if (!GameView.hasActiveActor(this.kind)) {
        GameView.fireEvent(this.kind, (short) -0x01);
      }
    }
  }

  /**
   * Two-level lookup: the cell for this sequence and type holds a row number offset by 325, and
   * that row's dir column is the frame. If the cell held 330, the frame would be the dir column of
   * row 5.
   */
  private int lookupFrame(int type, int dir) {
    return lookupFrameTable(PenguinReloaded.tileMappingTable[this.sequenceId][type], dir);
  }

  private static int lookupFrameTable(int index, int subIndex) {
    return PenguinReloaded.tileMappingTable[index - 325][subIndex];
  }

  /**
   * Type 0 restarts the animation clock; other types keep it running.
   */
  private void setFrame(int index, int dir) {
    this.animFrame = lookupFrame(index, dir);
    if (index == 0x0) {
      resetAnim();
    }
  }

  /**
   * curFrame is already a frame number and is not looked up. The follow-up frame is resolved by
   * type, or -1 when nextFrameType is negative. Clearing animating lets drawFrame chain to
   * nextFrame when curFrame ends.
   */
  private void setFrameAndNext(int curFrame, int nextFrameType, int dir) {
    if (nextFrameType >= 0x0) {
      this.nextFrame = lookupFrame(nextFrameType, dir);
    } else {
      this.nextFrame = -1;
    }
    this.animFrame = curFrame;
    resetAnim();
    this.animating = false;
  }

  /**
   * Marks a looping animation so drawFrame does not chain, and syncState may restart it when state
   * or facing changes.
   */
  private void startAnimation(int index, int dir) {
    this.animating = true;
    setFrame(index, dir);
  }

  private void setTarget(int pathIndex, int pathMode) {
    this.pathIndex = pathIndex;
    this.pathMode = pathMode;
  }

  /**
   * Waypoints are offsets from this origin, so the path is laid out around where the object stood
   * when the path started.
   */
  private void saveOrigin() {
    this.originX = getX();
    this.originY = getY();
    this.waypointIndex = 0x00;
    this.advancePending = false;
  }

  private void moveTargetTo(int x, int y) {
    this.advancePending = false;
    this.targetPos[0x00] = x;
    this.targetPos[0x01] = y;
  }

  /**
   * Moves to the next waypoint only when followTarget flagged arrival. Past the last point, mode 1
   * returns with targetPos unchanged, mode 2 wraps to point 0, and other modes hold the last
   * point. Waypoint (2, -1) from origin (500000, 300000) gives target (520000, 290000).
   */
  private void advanceWaypoint() {
    this.hasTarget = true;
    if (this.advancePending) {
      this.waypointIndex++;
      this.advancePending = false;
    }
    short[] waypoint;
    if (this.waypointIndex >= waypointTable[this.pathIndex].length) {
      // pathMode 1 stops at the end, 2 loops, anything else stays on the last point
      if (this.pathMode == 0x01) {
        return;
      }
      if (this.pathMode == 0x02) {
        this.waypointIndex = 0x00;
        waypoint = waypointTable[this.pathIndex][0x00];
      } else {
        waypoint = waypointTable[this.pathIndex][waypointTable[this.pathIndex].length - 0x01];
      }
    } else {
      waypoint = waypointTable[this.pathIndex][this.waypointIndex];
    }
    this.stepSpeed = speedTable[this.pathIndex];
    moveTargetTo(waypoint[0x00] * 10000 + this.originX, waypoint[0x01] * 10000 + this.originY);
  }

  /**
   * dx and dy are current minus target, so a positive dx means the object lies to the positive
   * side. On an axis within 40000 units where the velocity has the same sign as dx or dy, the
   * object has passed the target, so it snaps onto it and that axis stops counting. Within 20000
   * on both axes it keeps half its velocity and marks arrival; otherwise it takes the kick plus
   * random jitter. desiredDelta then becomes the velocity whenever hasDesired is set, with or
   * without a target.
   */
  private void followTarget() {
    if (this.hasTarget) {
      int dx = getX() - this.targetPos[0x00];
      int dy = getY() - this.targetPos[0x01];
      computeKick(dx, dy, this.stepSpeed);
      if (absDx < 40000 && dx * this.velocity[0x00] > 0x00) {
        this.pos[0x00] = this.targetPos[0x00];
        this.lastPos[0x00] = this.targetPos[0x00];
        absDx = 0x00;
      }
      if (absDy < 40000 && dy * this.velocity[0x01] > 0x00) {
        this.pos[0x01] = this.targetPos[0x01];
        this.lastPos[0x01] = this.targetPos[0x01];
        absDy = 0x00;
      }
      if (absDx < 20000 && absDy < 20000) {
        this.desiredDelta[0x00] = this.velocity[0x00] / 0x02;
        this.desiredDelta[0x01] = this.velocity[0x01] / 0x02;
        this.advancePending = true;
      } else {
        this.desiredDelta[0x00] = kickX + (int) GameView.randomBetween(-this.jitter, this.jitter);
        this.desiredDelta[0x01] = kickY + (int) GameView.randomBetween(-this.jitter, this.jitter);
      }
      this.hasDesired = true;
    }
    if (this.hasDesired) {
      for (int axis = 0x00; axis < 0x02; axis++) {
        setVelocityAxis(this.desiredDelta[axis], axis);
      }
    }
  }

  /**
   * Splits speed between the axes in proportion to distance, with each sign pointing against the
   * offset. With dx = 30000, dy = -10000 and speed 1000, the total is 40000, so kickX = -750 and
   * kickY = 250. The long arithmetic keeps speed times distance from overflowing. A zero total
   * leaves both kicks at zero.
   */
  private static void computeKick(int dx, int dy, int speed) {
    absDx = Math.abs(dx);
    absDy = Math.abs(dy);
    long total = absDx + absDy;
    kickX = 0x00;
    kickY = 0x00;
    if (total != 0L) {
      kickX = (int) ((long) speed * absDx / total) * (dx > 0x00 ? -0x01 : 0x01);
      kickY = (int) ((long) speed * absDy / total) * (dy > 0x00 ? -0x01 : 0x01);
    }
  }

  /**
   * Spawns only once time has passed nextSpawnTime, creating up to spawnLimit children and
   * stopping early when GameView.spawnActor returns null. Each child copies this object's position
   * and facing and is queued for activation. nextSpawnTime moves forward only when at least one
   * child was made.
   */
  private void spawnChildren(long time, int group, int phase) {
    if (time > this.nextSpawnTime) {
      Actor child;
      for (int i = 0x00; i < this.spawnLimit && (child = GameView.spawnActor(group, phase, false)) != null; i++) {
        copyTo(child);
        GameView.queueActivate(child);
        this.nextSpawnTime = time + this.spawnDelay;
      }
    }
  }

  final void initState() {
    resetState();
  }

  /**
   * Clears the common state, then applies per-state defaults. State 0 is pinned with health 1;
   * states 3 and 5 in mode 1 loop their path from the current spot; state 5 phase 5 picks a random
   * facing. savedX and savedY hold the spawn point, where mode 0 objects are kept.
   */
  private void resetState() {
    this.spawnLimit = 0x01;
    this.pinned = false;
    this.facing = 0x00;
    this.waitingSpawn = false;
    this.nextState = 0x02;
    this.committedState = 0x02;
    // Called before any per-state facing change, so this first animation always uses facing 0.
    startAnimation(0x02, 0x00);
    this.impulseX = 0x00;
    this.impulseY = 0x00;
    this.gravityX = 0x00;
    this.gravityY = 0x00;
    this.slideX = 0x00;
    this.slideY = 0x00;
    this.slideTime = 0x00;
    this.slideElapsed = 0x00;
    this.chasing = false;
    this.flying = false;
    this.timer = 0x00;
    this.duration = 0x00;
    this.flags = 0x00;
    this.pendingCommand = -0x1L;
    this.selected = false;
    this.tagged = false;
    this.pathClear = false;
    this.turnBackPending = false;
    switch (this.state) {
      case 0x00:
        this.spawnDelay = 0x0L;
        this.pinned = true;
        this.ready = true;
        // Goes through setHealth, so it only takes effect when health is at or below 1000.
        setHealth(0x01);
        this.mode = 0x01;
        break;
      case 0x02:
        this.ready = true;
        this.detachTime = -0x01L;
        break;
      case 0x03:
        this.typeState = 0x01;
        if (this.mode == 0x01) {
          setTarget(this.pathIndex, 0x02);
          saveOrigin();
        }
        break;
      case 0x05:
        if (this.mode == 0x01) {
          setTarget(this.pathIndex, 0x02);
          saveOrigin();
        }
        this.ready = true;
        if (this.phase == 0x05) {
          if ((PenguinReloaded.nextRandom() % 0x02) == 0x00) {
            this.facing = 0x01;
          } else {
            this.facing = 0x00;
          }
        }
        break;
      default:
        break;
    }
    this.savedX = getX();
    this.savedY = getY();
  }

  /**
   * A removed object has no x motion; state 5 freezes, and any other state gets y velocity 2000
   * for the first 200 ms after activatedAt, then -2000. Live objects choose velocity and nextState
   * by state, then apply facing, pending spawns, slides, gravity and impulse, and finally commit
   * the animation.
   */
  private void updateState(long time) {
    if (this.activatedAt != -0x01L) {
      this.velocity[0x00] = 0x00;
      if (this.state != 0x05) {
        long elapsed = time - this.activatedAt;
        this.velocity[0x01] = (elapsed < 200L) ? 2000 : -2000;
        return;
      }
      this.velocity[0x01] = 0x00;
      return;
    }
    switch (this.state) {
      case 0x00:
        followTarget();
        if (this.phase == 0x01) {
          this.nextState = (this.pathClear ? 0x00 : 0x01);
        }
        break;
      case 0x02:
        // A detaching object calls deactivate every tick, and that call finishes the removal once
        // the detach animation has ended.
        if (this.detachTime != -0x01L) {
          deactivate(time);
        }
        break;
      case 0x03:
        this.nextState = 0x02;
        switch (this.subState) {
          case 0x00:
            if (this.mode == 0x00) {
              setX(this.savedX);
              setY(this.savedY);
            } else if (this.mode == 0x02) {
              setVelocityX(0x00);
              setVelocityY(0x00);
            } else {
              followTarget();
              if (getVelocityX() != 0x00) {
                this.nextState = 0x01;
              }
            }
            break;
          default:
            break;
        }
        // The state check is always true inside this case; phase 6 switches to animation 0 while
        // the countdown runs.
        if (this.state == 0x03 && this.phase == 0x06) {
          if (GameView.countdownStart != -0x1L) {
            this.nextState = 0x00;
          }
        }
        break;
      case 0x05:
        if (this.phase == 0x05) {
          // Phase 5 shows animation 2 when moving negatively on y without a tile hit, or when
          // collisionFlags bits 0x1c equal exactly 0x04.
          if (((this.velocity[0x01] < 0x00) && !this.moved) || ((this.collisionFlags & 0x1c) == 0x04)) {
            this.nextState = 0x02;
          } else {
            this.nextState = 0x01;
          }
        }
        setVelocityX(0x00);
        setVelocityY(0x00);
        if (this.mode == 0x01) {
          followTarget();
        } else if (this.mode == 0x00) {
          setX(this.savedX);
          setY(this.savedY);
        } else if ((this.phase == 0x03) || (this.phase == 0x04)) {
          setVelocityX(this.desiredDelta[0x00]);
          setVelocityY(this.desiredDelta[0x01]);
        }
        break;
      default:
        break;
    }
    updateFacing();
    // Set by handleState earlier in the same tick; it only acts while no hint is showing.
    if (this.waitingSpawn) {
      if (!GameView.isHintActive()) {
        switch (this.state) {
          case 0x03:
            this.nextState = 0x04;
            setFrameAndNext(lookupFrame(this.nextState, this.facing), this.committedState, this.facing);
            if (this.linkIndex >= 0x00) {
              trySpawn(time, 0x01, this.linkIndex);
            }
            return;
          default:
            if (this.linkIndex >= 0x00) {
              trySpawn(time, 0x01, this.linkIndex);
            }
            break;
        }
      }
    }
    // Slides, gravity and impulse skip state 0 in phases 1 and 2.
    if ((this.state != 0x00) || ((this.phase != 0x01) && (this.phase != 0x02))) {
      if (this.slideTime > 0x00) {
        // The x slide fades from full to half over slideTime and the y slide fades to zero. With
        // slideX 500, slideTime 500 and 250 elapsed, x adds 500 * 750 / 1000 = 375.
        int applyX = (this.slideX * ((this.slideTime << 0x01) - this.slideElapsed))
            / (this.slideTime << 0x01);
        int applyY = (this.slideY * (this.slideTime - this.slideElapsed)) / this.slideTime;
        addVelocity(applyX, 0x00);
        addVelocity(applyY, 0x01);
        this.slideElapsed += GameView.frameTicks;
        if (this.slideElapsed >= this.slideTime) {
          this.slideX = 0x00;
          this.slideY = 0x00;
          this.slideTime = 0x00;
          this.slideElapsed = 0x00;
        }
      }
      if (!this.flying) {
        // Constant gravity is added every tick unless flying; velocity is rebuilt from desired
        // values each tick by followTarget and the per-state code.
        addVelocity(-2000, 0x01);
      }
      addVelocity(this.impulseX, 0x00);
      // The y impulse is ignored while a slide is running.
      if (this.slideTime == 0x00) {
        addVelocity(this.impulseY, 0x01);
      }
    }
    if ((this.state == 0x00) && (this.phase == 0x00)) {
      if (this.chasing) {
        this.nextState = 0x06;
      } else if (this.flying) {
        this.nextState = 0x07;
      } else if (this.pendingCommand != -0x1L) {
        // A pendingCommand equal to the current time was set by crackWhip this very tick: play
        // frame 8, then chain to 9.
        if ((time - this.pendingCommand) == 0x0L) {
          setFrameAndNext(lookupFrame(0x08, this.facing), 0x09, this.facing);
        } else if (this.pendingCommand == -2L) {
          this.nextState = 0x02;
          startAnimation(this.nextState, this.facing);
          this.pendingCommand = -0x1L;
        }
      } else if (this.velocity[0x01] > 0x00) {
        this.nextState = 0x04;
      } else {
        if ((this.velocity[0x01] < 0x00) && !this.moved) {
          this.nextState = 0x05;
        }
      }
    }
    syncState();
  }

  /**
   * Changes apply only during a looping animation; a one-shot from setFrameAndNext runs to its end
   * first.
   */
  private void syncState() {
    if (!this.animating) {
      return;
    }
    if ((this.nextState != this.committedState) || (this.facing != this.committedFacing)) {
      startAnimation(this.nextState, this.facing);
      this.committedState = this.nextState;
      this.committedFacing = this.facing;
    }
  }

  /**
   * Only a mostly horizontal desire changes facing: (-300, 100) gives 1, while (100, -300) and (0,
   * 0) keep the old facing.
   */
  private void updateFacing() {
    int absX = Math.abs(this.desiredDelta[0x00]);
    int absY = Math.abs(this.desiredDelta[0x01]);
    if ((absX == 0x00) && (absY == 0x00))
      return;
    if (absX >= absY) {
      this.facing = (this.desiredDelta[0x00] >= 0x00) ? 0x00 : 0x01;
    }
  }

  /**
   * States 0 and 3 need bit 0x10, state 5 phase 3 needs 0x04, phase 4 needs 0x08, phase 5 matches
   * any flags, and everything else is false.
   */
  public final boolean matchesFlags(int flags) {
    switch (this.state) {
      case 0x00:
      case 0x03:
        if ((flags & 0x10) != 0x00) {
          return true;
        }
        return false;
      case 0x05:
        switch (this.phase) {
          case 0x03:
            if ((flags & 0x04) != 0x00) {
              return true;
            }
            return false;
          case 0x04:
            if ((flags & 0x08) != 0x00) {
              return true;
            }
            return false;
          case 0x05:
            return true;
          default:
            return false;
        }
      default:
        break;
    }
    return false;
  }

  /**
   * placeAt runs resetState on the child and sets its facing again, so the switch reads the
   * spawner's facing. Facing 0 gives +dashSpeed, 1 gives -dashSpeed, and any other value, such as
   * the -1 set before trySpawn in onContact, gives no x speed with facing 0.
   */
  private void copyTo(Actor other) {
    other.facing = this.facing;
    other.placeAt(getX(), getY());
    other.previousState = this.state;
    other.setVelocityX(0x00);
    other.setVelocityY(0x00);
    int speed = other.dashSpeed;
    switch (this.facing) {
      case 0x00:
        other.setVelocityX(speed);
        break;
      case 0x01:
        other.setVelocityX(-speed);
        break;
      default:
        other.facing = 0x00;
        break;
    }
    // Copying into desiredDelta keeps followTarget and updateFacing from overriding the launch
    // speed.
    other.desiredDelta[0x00] = other.getVelocityX();
    other.desiredDelta[0x01] = other.getVelocityY();
    if ((this.state == 0x05) && (other.state == 0x02)) {
      other.previousState = 0x00;
    }
  }

  /**
   * Flight runs for 500 ms in handleState, and the object stays flying until 625 ms.
   */
  private static void startFlight() {
    Actor player = GameView.getPlayer();
    player.flying = true;
    player.timer = 0x00;
    player.duration = 500;
  }

  /**
   * Decides whether the player can fly to stand on this object's cell. The cell must be in the map
   * and below row 0, its tile must have flag 0x02, the line of cells from the player must cross no
   * non-solid tile of type 2 or more, and the tile above must be of type below 2. It writes the
   * player's homeX, homeY, targetX and targetY even when it later returns false.
   */
  private boolean isPathClear(boolean updateCell) {
    if (updateCell) {
      int minX = getMinEdge(0x00);
      int maxX = getMaxEdge(0x00);
      int minY = getMinEdge(0x01);
      int maxY = getMaxEdge(0x01);
      this.cell[0x00] = ((minX + maxX) / GameView.tileW) / 0x02;
      this.cell[0x01] = ((minY + maxY) / GameView.tileH) / 0x02;
    }
    if ((this.cell[0x00] < 0x00) || (this.cell[0x00] >= GameView.tileIds[0x00].length) || (this.cell[0x01] < 0x01)
        || (this.cell[0x01] >= GameView.tileIds.length)) {
      return false;
    }
    Actor player = GameView.getPlayer();
    int tileIdx = GameView.tileIds[this.cell[0x01]][this.cell[0x00]];
    if ((GameView.tileFlags[tileIdx] & 0x02) == 0x00) {
      return false;
    }
    // positions are fixed point, 10000 units per pixel
    player.homeX = player.lastPos[0x00] / 10000;
    player.homeY = player.lastPos[0x01] / 10000;
    // Target x is the cell's low edge plus half the player's width, and target y is the cell's top
    // minus half its height, in whole pixels.
    player.targetX = ((this.cell[0x00] * GameView.tileW + player.drawSize[0x00] / 0x02) / 10000);
    player.targetY = ((this.cell[0x01] * GameView.tileH - player.drawSize[0x01] / 0x02) / 10000);
    int startCellX = (player.homeX * 10000) / GameView.tileW;
    int startCellY = (player.homeY * 10000) / GameView.tileH;
    int endCellX = (player.targetX * 10000) / GameView.tileW;
    int endCellY = player.targetY * 10000;
    endCellY /= GameView.tileH;
    endCellY += 0x01;
    // Same column with the start row not below the end row means there is no valid rise to the
    // target.
    if ((startCellX == endCellX) && (startCellY >= endCellY)) {
      return false;
    }
    boolean dirH = Math.abs(endCellX - startCellX) >= Math.abs(endCellY - startCellY);
    if (dirH) {
      int steps = Math.abs(endCellX - startCellX);
      if (steps > 0x00) {
        if (endCellX > startCellX) {
          for (int x = startCellX; x < endCellX; x++) {
            // Steps along the longer axis and interpolates the other with division that truncates
            // toward zero. From (2,5) to (6,3), the cells checked are y = 5, 5, 4, 4 for x = 2 to
            // 5.
            int y = startCellY + (endCellY - startCellY) * (x - startCellX) / steps;
            if (GameView.getTileType(x, y) >= 0x02) {
              if (!GameView.isTileSolid(x, y)) {
                return false;
              }
            }
          }
        } else {
          for (int x = startCellX; x > endCellX; x--) {
            int y = startCellY + (endCellY - startCellY) * (startCellX - x) / steps;
            if (GameView.getTileType(x, y) >= 0x02) {
              if (!GameView.isTileSolid(x, y)) {
                return false;
              }
            }
          }
        }
      }
    } else {
      int steps = Math.abs(endCellY - startCellY);
      if (steps > 0x00) {
        if (endCellY > startCellY) {
          for (int y = startCellY; y < endCellY; y++) {
            int x = startCellX + (endCellX - startCellX) * (y - startCellY) / steps;
            if (GameView.getTileType(x, y) >= 0x02) {
              if (!GameView.isTileSolid(x, y)) {
                return false;
              }
            }
          }
        } else {
          for (int y = startCellY; y > endCellY; y--) {
            int x = startCellX + (endCellX - startCellX) * (startCellY - y) / steps;
            if (GameView.getTileType(x, y) >= 0x02) {
              if (!GameView.isTileSolid(x, y)) {
                return false;
              }
            }
          }
        }
      }
    }
    // The row above the target must be open; the earlier bound of row 1 or more keeps this index
    // in range.
    int blockerTile = GameView.tileIds[this.cell[0x01] - 0x01][this.cell[0x00]];
    if (GameView.tileTypes[blockerTile] >= 0x02) {
      return false;
    }
    return true;

  }

  /**
   * Sets the player's pendingCommand to now so updateState plays the frame 8 action this tick, and
   * launches whipActor from the player with the player's facing. homeX records the launch x for
   * the three-tile range check.
   */
  private void crackWhip(long time) {
    this.selected = false;
    Actor pl = GameView.getPlayer();
    pl.pendingCommand = time;
    Actor whip = whipActor;
    int rx = pl.getX();
    int ry = pl.getY();
    whip.homeX = rx;
    whip.homeY = ry;
    whip.placeAt(rx, ry);
    whip.facing = pl.facing;
    GameView.queueActivate(whip);
  }

  /**
   * Per-tick control for live objects, split by state and then phase.
   */
  private void handleState(long time, long delta) {
    switch (this.state) {
      case 0x00:
        Actor pl;
        switch (this.phase) {
          case 0x00:
            this.desiredDelta[0x00] = 0x00;
            this.desiredDelta[0x01] = 0x00;
            this.waitingSpawn = false;
            // Without a looping animation nothing else happens this tick, and hasDesired is left
            // as it was.
            if (!this.animating)
              return;
            this.nextState = 0x02;
            if (this.flying) {
              this.timer = (int) (this.timer + delta);
              if (this.timer < this.duration) {
                // Linear interpolation in whole pixels, scaled back up: home 100, target 200,
                // timer 250 of 500 gives 150 px, stored as 1500000.
                int rx = (this.homeX + ((this.targetX - this.homeX) * this.timer) / this.duration) * 10000;
                int ry = (this.homeY + ((this.targetY - this.homeY) * this.timer) / this.duration) * 10000;
                setAxisPos(rx, 0x00);
                setAxisPos(ry, 0x01);
              } else {
                // Holds on the target until 1.25 times duration, then ends flight.
                if (this.timer >= ((this.duration * 0x05) / 0x04)) {
                  this.duration = 0x00;
                  this.timer = 0x00;
                  this.flying = false;
                }
                setAxisPos(this.targetX * 10000, 0x00);
                setAxisPos(this.targetY * 10000, 0x01);
              }
              setVelocityX(0x00);
              setVelocityY(0x00);
              this.cell[0x00] = this.pos[0x00] / GameView.tileW;
              this.cell[0x01] = this.pos[0x01] / GameView.tileH;
            }
            if (!this.chasing) {
              if (!this.flying) {
                if (GameView.holdTimer == -0x01L) {
                  if (GameView.pendingReaction == -0x01) {
                    if (GameView.promptTimer == -0x01L) {
                      GameView.promptTimer = 0x00L;
                    }
                    // Held bits 0x04 and 0x08 ask for negative and positive x at dashSpeed; when
                    // both are held, the 0x08 branch runs second and wins.
                    if ((GameView.heldKeys & 0x04) != 0x00) {
                      GameView.promptTimer = -0x02L;
                      this.desiredDelta[0x00] = -this.dashSpeed;
                      this.facing = 0x01;
                      this.nextState = 0x01;
                    }
                    if ((GameView.heldKeys & 0x08) != 0x00) {
                      GameView.promptTimer = -0x02L;
                      this.desiredDelta[0x00] = this.dashSpeed;
                      this.facing = 0x00;
                      this.nextState = 0x01;
                    }
                    if (!this.selected) {
                      if (this.pendingCommand == -0x1L) {
                        // A new press of 0x10 spawns cursorActor one tile along y from the player
                        // when flags bit 0x02 is set; otherwise it selects, and crackWhip then
                        // runs right away.
                        if ((GameView.pressedKeys & 0x10) != 0x00) {
                          GameView.promptTimer = -0x02L;
                          if ((this.flags & 0x02) != 0x00) {
                            this.chasing = true;
                            int x = GameView.getPlayer().getX();
                            if (this.facing == 0x01)
                              x--;
                            int y = GameView.getPlayer().getY();
                            cursorActor.placeAt(x, y + GameView.tileH);
                            GameView.queueActivate(cursorActor);
                            GameView.pendingActor = cursorActor;
                            cursorActor.chasing = false;
                          } else {
                            this.selected = true;
                          }
                        }
                      }
                    }
                    if (this.selected) {
                      crackWhip(time);
                    }
                  }
                }
              }
            }
            this.hasDesired = true;
            return;
          case 0x01:
            pl = GameView.getPlayer();
            // Runs only while the player is live with no impulse or slide; otherwise control falls
            // through to remove this object.
            if ((pl.activatedAt == -0x1L) && (pl.impulseX == 0x00) && (pl.impulseY == 0x00)
                && (pl.slideX == 0x00) && (pl.slideY == 0x00) && (pl.activatedAt == -0x1L)) {
              setVelocityX(0x00);
              setVelocityY(0x00);
              int tx = pl.lastPos[0x00];
              int ty = pl.lastPos[0x01];
              // The player turns toward this object.
              pl.facing = (tx > getX()) ? 0x01 : 0x00;
              this.pathClear = isPathClear(true);
              int offset = this.dashSpeed;
              // Each held key moves the object at dashSpeed while it stays half a tile plus the
              // offset inside the map and within the distance test against the player's position.
              if (((GameView.heldKeys & 0x04) != 0x00) && (getX() > (GameView.tileW / 0x2) + offset)
                  && (tx - getX()) <= (GameView.tileW * 0x06)) {
                this.chasing = true;
                this.facing = 0x01;
                this.nextState = 0x01;
                this.velocity[0x00] = -offset;
              }
              if (((GameView.heldKeys & 0x08) != 0x00)
                  && (getX() < ((GameView.tileIds[0x00].length * GameView.tileW) - (GameView.tileW / 0x2)
                      - offset))
                  && (getX() - tx) <= (GameView.tileW * 0x06)) {
                this.chasing = true;
                this.facing = 0x00;
                this.nextState = 0x01;
                this.velocity[0x00] = offset;
              }
              if (((GameView.heldKeys & 0x02) != 0x00) && (getY() > (GameView.tileH / 0x02 + offset))
                  && (ty - getY()) <= 0x0) {
                this.chasing = true;
                this.facing = 0x00;
                this.nextState = 0x01;
                this.velocity[0x01] = -offset;
              }
              if (((GameView.heldKeys & 0x01) != 0x00)
                  && (getY() < ((GameView.tileIds.length * GameView.tileH) - (GameView.tileH / 0x02)
                      - offset))
                  && (getY() - ty) <= (GameView.tileH * 0x06)) {
                this.chasing = true;
                this.facing = 0x01;
                this.nextState = 0x01;
                this.velocity[0x01] = offset;
              }
              // Without a fresh 0x10 press the object stays and returns.
              if ((GameView.pressedKeys & 0x10) == 0x00) {
                return;
              }
              // Clears both the pressed and held bits so the press cannot fire again next tick.
              GameView.pressedKeys &= ~0x10;
              GameView.heldKeys &= ~0x10;
              if (this.pathClear) {
                startFlight();
              } else {
                // When no direction moved the object this tick, the player is selected instead,
                // which triggers crackWhip on the player's next phase 0 tick.
                if (!this.chasing) {
                  pl.selected = true;
                }
              }
            }
            // Reached after the action or when the player is not eligible; the object is removed.
            pl.chasing = false;
            GameView.queueDeactivate(this);
            GameView.pendingActor = null;
            return;
          // Outgoing motion sets chasing only after turning back, so chasing here means the return
          // leg.
          case 0x02:
            pl = GameView.getPlayer();
            if (pl.activatedAt != -0x1L) {
              releaseLink();
              return;
            }
            if (this.turnBackPending) {
              flipFacing();
            }
            // Keeps the same y as the player.
            setY(pl.getY());
            setVelocityY(0x00);
            this.cell[0x01] = this.pos[0x01] / GameView.tileH;
            switch (this.facing) {
              case 0x00:
                if (this.chasing) {
                  if (getX() >= pl.getX()) {
                    releaseLink();
                    return;
                  }
                }
                setVelocityX(this.dashSpeed);
                // An outgoing object turns back three tiles from homeX; a returning one is
                // released there or on passing the player's x.
                if (getX() >= this.homeX + GameView.tileW * 0x03) {
                  if (!this.chasing) {
                    markTurnBack();
                  } else {
                    releaseLink();
                  }
                }
                return;
              case 0x01:
                if (this.chasing) {
                  if (getX() <= pl.getX()) {
                    releaseLink();
                    return;
                  }
                }
                setVelocityX(-this.dashSpeed);
                if (getX() <= this.homeX - GameView.tileW * 0x03) {
                  if (!this.chasing) {
                    markTurnBack();
                  } else {
                    releaseLink();
                  }
                }
                return;
              default:
                return;
            }
          default:
            return;
        }
      // Spawn cycle: in subState 0, when spawning is allowed and the delay has passed,
      // waitingSpawn is raised so updateState spawns this same tick; subState 2 goes back to 0 on
      // the next tick, and waitingSpawn is cleared at the top of each tick.
      case 0x03:

        this.waitingSpawn = false;
        boolean canSpawn = true;
        if ((this.typeState == 0x00) || (this.linkIndex < 0x00)) {
          canSpawn = false;
        }
        if (!canSpawn) {
          this.subState = 0x00;
        }
        switch (this.subState) {
          case 0x00:
            if (this.mode == 0x01) {
              advanceWaypoint();
            }
            if (canSpawn) {
              if (this.nextSpawnTime < time) {
                this.waitingSpawn = true;
                this.subState = 0x02;
              }
            }
            return;
          case 0x02:
            this.subState = 0x00;
            return;
          default:
            return;
        }
      case 0x05:
        if (this.mode == 0x01) {
          advanceWaypoint();
        }
        // A pushed object in phases 3 and 4 stops once it reaches targetX in the direction it is
        // moving.
        if (((this.phase == 0x03) || (this.phase == 0x04)) && this.chasing) {
          if (((this.desiredDelta[0x00] < 0x00) && (getX() <= this.targetX))
              || ((this.desiredDelta[0x00] > 0x00) && (getX() >= this.targetX))) {
            this.chasing = false;
            this.desiredDelta[0x00] = 0x00;
          }
        }
        return;
      default:
        return;
    }
  }

  private boolean canInteract(Actor other) {
    if ((this.pinned || other.pinned) || (isLinked() || other.isLinked()))
      return true;
    return false;
  }

  public final boolean isActive() {
    if (this.pinned || isLinked()) {
      return true;
    }
    return false;
  }

  /**
   * True for a state 2 object whose previousState is 0, or for state 0 phase 2.
   */
  private boolean isLinked() {
    if (((this.state == 0x02) && (this.previousState == 0x00)) || ((this.state == 0x00) && (this.phase == 0x02)))
      return true;
    return false;
  }

  /**
   * State 0 counts as solid in every phase except 1, and state 2 always does.
   */
  public final boolean isSolid() {
    if (((this.state == 0x00) && (this.phase != 0x01)) || (this.state == 0x02))
      return true;
    return false;
  }

  /**
   * Only a kind above 0 can be hidden by flag value 3; kind 0 is always visible here.
   */
  private boolean isVisibleType() {
    if ((this.kind > 0x00) && (GameView.flags[this.kind] == 0x03)) {
      return false;
    }
    return true;
  }

  /**
   * False while removal is under way, during a flight (phase 0 with duration above 0), and in
   * phase 1.
   */
  public final boolean isInteractable() {
    if (this.activatedAt != -0x01L) {
      return false;
    }
    boolean visible = isVisibleType();
    if (visible) {
      if ((this.state == 0x00) && (((this.phase == 0x00) && (this.duration > 0x00)) || (this.phase == 0x01)))
        return false;
    }
    return visible;
  }

  public final boolean canChase(Actor other) {
    switch (this.state) {
      case 0x00:
        if (this.phase != 1)
          return true;
        return false;

      case 0x02:
        if (other.state != 0x00)
          return true;
        return false;
      default:
        return false;
    }
  }

  /**
   * Directional pairing table: the result for a and b can differ from b and a, and overlaps uses
   * it as its first filter.
   */
  private boolean canLink(Actor other) {
    switch (this.state) {
      case 0x00:
        switch (this.phase) {
          case 0x00:
            if (((other.state == 0x02) && ((other.previousState != this.state)
                || ((other.detachTime != -0x01L) && (other.linkLength >= 0x00)))) || (other.state == 0x03))
              return true;
            return false;
          case 0x02:
            if ((this.chasing && (other.state == 0x00) && (other.phase == 0x00))
                || (!this.chasing
                    && (((other.state == 0x02) && ((other.previousState != this.state)
                        || ((other.detachTime != -0x01L) && (other.linkLength >= 0x00)))) || (other.state == 0x03)
                        || ((other.state == 0x05)
                            && ((other.phase == 0x03) || (other.phase == 0x04)))))) {
              return true;
            }
            return false;
          default:
            return false;
        }
      case 0x02:
        if (((other.state == 0x03) && other.ready && (this.previousState == 0x00))
            || ((other.state == 0x05) && other.canStrike && (this.previousState == 0x00) && (this.reserve > 0x00))) {
          return true;
        }
        return false;
      default:
        return false;
    }
  }

  public final int getDrawLayer() {
    if (((this.state == 0x03) && (this.phase == 0x06)) || ((this.state == 0x00) && (this.phase != 0x02))) {
      return 0x01;
    }
    return 0x00;
  }

  private void markTurnBack() {
    this.turnBackPending = true;
  }

  /**
   * Turning back marks the return leg through chasing and reverses facing between 0 and 1.
   */
  private void flipFacing() {
    this.turnBackPending = false;
    this.chasing = true;
    this.facing = (this.facing == 0x01) ? 0x00 : 0x01;
  }

  /**
   * Queues removal and sets the player's pendingCommand to -2, so the player's animation returns
   * to state 2.
   */
  public final void releaseLink() {
    if (this.pooled)
      return;
    Actor player = GameView.getPlayer();
    GameView.queueDeactivate(this);
    player.pendingCommand = -0x2L;
  }

  /**
   * Tile-hit handling. A negative y hit zeroes the y velocity. State 0 phase 0 finishes the level
   * on the goal cell while the countdown runs. Phase 2 either starts a flight or turns back. State
   * 2 is removed. State 5 handles result 99 as a trigger or a pickup. Shared knockback and slide
   * damping follow at the end.
   */
  private void onCollision(int hitResult, long time, int dir, int axis) {
    if ((axis == 0x01) && (dir < 0x00)) {
      if (hitResult >= 0x02) {
        setVelocityY(0x00);
      }
    }
    switch (this.state) {
      case 0x00:
        switch (this.phase) {
          case 0x00:
            if (GameView.countdownStart != -0x1L) {
              int lastGridX = this.lastPos[0x00] / GameView.tileW;
              int lastGridY = this.lastPos[0x01] / GameView.tileH;
              // Checks both the stored cell and the cell of lastPos, because cell is not
              // recomputed every tick.
              if (((this.cell[0x00] == GameView.goalCellX) && (this.cell[0x01] == GameView.goalCellY))
                  || ((lastGridX == GameView.goalCellX) && (lastGridY == GameView.goalCellY))) {
                GameView.completeLevel();
              }
            }
            break;
          case 0x02:
            if (!this.chasing) {
              boolean handled = false;
              if ((this.collisionFlags & 0x02) != 0x00) {
                this.pathClear = isPathClear(false);
                if (this.pathClear) {
                  Actor pl = GameView.getPlayer();
                  startFlight();
                  pl.pendingCommand = -0x1L;
                  handled = true;
                  releaseLink();
                }
              }
              if (!handled) {
                markTurnBack();
              }
            } else
              releaseLink();
            // Returns before onHit and the slide damping.
            return;
          default:
            break;
        }
        break;
      case 0x02:
        if (this.activatedAt == -0x01L) {

          deactivate(time);
        }
        break;
      case 0x05:
        switch (this.phase) {
          case 0x03:
          case 0x04:
            if ((this.activatedAt == -0x01L) && (hitResult == 99)) {
              // Swaps the goal tile, starts the countdown, and sizes the delay from the animation
              // length of the tile pushed at the trigger cell.
              GameView.pushTile(GameView.goalCellX, GameView.goalCellY, GameView.activeTileFrame, true);
              GameView.countdownStart = time;
              GameView.delayTimer = 0x00L;
              GameView.delayLimit = (int) GameView.getAnimationLength(
                  GameView.pushTile(GameView.triggerCellX, GameView.triggerCellY, 0x03, true));
              // The object moves to the trigger cell's low corner plus half its size, then is
              // removed.
              int newX = GameView.triggerCellX * GameView.tileW;
              newX += this.drawSize[0x00] / 0x02;
              int newY = GameView.triggerCellY * GameView.tileH;
              newY += this.drawSize[0x01] / 0x02;
              setAxisPos(newX, 0x00);
              setAxisPos(newY, 0x01);
              setVelocityX(0x00);
              setVelocityY(0x00);
              this.cell[0x00] = this.pos[0x00] / GameView.tileW;
              this.cell[0x01] = this.pos[0x01] / GameView.tileH;
              deactivate(time);
              return;
            }
            if (axis == 0x00) {
              this.desiredDelta[0x00] = 0x00;
              this.chasing = false;
            }
            break;
          case 0x05:
            if (GameView.countdownStart != -0x1L) {
              // While the countdown runs, the result becomes 0 so onHit does not remove the
              // object.
              hitResult = 0x00;
              break;
            }
            if ((this.activatedAt == -0x1L) && (hitResult == 99)) {
              short maxHits = GameView.levelVars[0x02];
              // Counts pickups up to levelVars[2]; reaching the limit removes the live player and
              // makes it the pending object.
              if (GameView.collectedCount < maxHits) {
                GameView.itemFlashTime = time;
                GameView.collectedCount++;
                if (GameView.collectedCount >= maxHits) {
                  Actor player = GameView.getPlayer();
                  if (player.activatedAt == -0x1L) {
                    player.deactivate(time);
                    GameView.setPendingActor(player);
                  }
                }
              }
              deactivate(time);
              return;
            }
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }
    onHit(hitResult, time, dir, axis);
    // An x-axis hit cancels the x slide.
    if (axis == 0x00) {
      this.slideX = 0x00;
    }
    if (axis == 0x01) {
      // Skips only a slide that has not yet run a frame, so a slide started this tick survives the
      // hit. Each negative y hit halves slideX, and 500 reaches 0 after nine halvings, which ends
      // the slide.
      if ((this.slideTime == 0x00) || (this.slideElapsed != 0x00)) {
        this.slideY = 0x00;
        if (dir < 0x00) {
          this.slideX /= 0x02;
          if (this.slideX == 0x00) {
            this.slideTime = 0x00;
            this.slideElapsed = 0x00;
          }
        }
      }
    }
  }

  /**
   * Health above 1000 is locked and ignores every change; reaching 0 or less removes the object at
   * the current game time.
   */
  public final void setHealth(int value) {
    if (this.health <= 1000) {
      this.health = value;
      if (this.health <= 0x0) {
        deactivate(GameView.gameTime);
      }
    }
  }

  /**
   * Loss shows frame type 3 once and then returns to nextState; for state 0 phase 0 it also sets
   * the target scale to six fifths of the default, so 100 becomes 120.
   */
  private void damage(int delta) {
    if (delta < 0x0) {
      int flashFrame = lookupFrame(0x03, this.facing);
      if (this.animFrame != flashFrame) {
        setFrameAndNext(flashFrame, this.nextState, this.facing);
      }
      if ((this.state == 0x00) && (this.phase == 0x00)) {
        GameView.targetScale[0x00] = (GameView.defaultScaleX * 0x06) / 0x05;
        GameView.targetScale[0x01] = (GameView.defaultScaleY * 0x06) / 0x05;
      }
    }
    setHealth(this.health + delta);
  }

  /**
   * Reaction of this object to touching other; collideWith calls it for both sides.
   */
  private void onContact(Actor other, long time, long delta) {
    switch (this.state) {
      case 0x00:
        if ((this.phase == 0x02) && (other.phase == 0x00)) {
          releaseLink();
          return;
        }
        switch (other.state) {
          case 0x02:
            // Damage equals the other's reserve when it came from state 3 or is detaching with a
            // positive link length.
            if ((other.previousState == 0x03) || ((other.linkLength > 0x00) && (other.detachTime != -0x01L))) {
              damage(-other.reserve);
              return;
            }
            break;
          case 0x03:
            if (this.phase == 0x00) {
              deactivate(time);
            }
            break;
          default:
            break;
        }
        return;

      case 0x02:
        // Any contact removes a state 2 object.
        deactivate(time);
        return;

      case 0x03:
        if (this.ready) {
          if ((other.state == 0x00) && (other.phase == 0x02)) {
            damage(-0x01);
            // Damaged by the whip, the object slides 500 away from the player's x for 500 ms. The
            // whip is moved onto it and turned back unless it is already returning.
            this.slideX = (other.getX() - GameView.getPlayer().getX() > 0x00) ? 500 : -500;
            this.slideTime = 500;
            other.setX(getX());
            other.setY(getY());
            if (!other.chasing) {
              other.markTurnBack();
            }
            return;
          }
        }
        return;

      case 0x05:
        if (other.pinned) {
          if (this.bumped) {
            deactivate(time);
          }
          if ((other.state == 0x00) && (other.phase == 0x02) && !other.chasing) {
            // An outgoing whip pushes the object 1500 along the whip's facing and sets targetX one
            // cell over at cell origin plus half width, where handleState stops it.
            this.desiredDelta[0x00] = (other.facing == 0x01) ? -1500 : 1500;
            other.markTurnBack();
            int dir;
            if (this.desiredDelta[0x00] > 0x00)
              dir = 0x01;
            else
              dir = -0x01;
            this.targetX = this.cell[0x00] + dir;
            this.targetX *= GameView.tileW;
            this.targetX += this.drawSize[0x00] / 0x02;
            this.chasing = true;
            return;
          }
        } else if (other.state == 0x02) {
          if (this.canStrike) {
            deactivate(time);
            if (this.linkIndex >= 0x00) {
              int prevFacing = this.facing;
              // A facing of -1 makes copyTo give the spawned child no x speed; the real facing is
              // then restored.
              this.facing = -0x01;
              trySpawn(time, 0x00, this.linkIndex);
              this.facing = prevFacing;
            }
          }
        }
        break;
      default:
        break;
    }

  }

  private void trySpawn(long time, int group, int linkIndex) {
    // Spawning is blocked only for state 3 phase 8 while the countdown runs.
    if ((GameView.countdownStart == -0x1L) || (this.state != 0x03) || (this.phase != 0x08)) {
      spawnChildren(time, group, linkIndex);
    }
  }

  /**
   * No-op once removal has begun. A state 2 object with non-negative linkLength first detaches:
   * its size becomes linkLength, frame 0 plays once, and it stays live. A later call activates it,
   * once the animation has ended, and clears the frame to -1. Other objects show frame 0, keep
   * their position in desiredDelta and activate at once. Velocity is always zeroed.
   */
  public final void deactivate(long time) {
    if (this.activatedAt != -0x1L) {
      return;
    }
    boolean important = (this.state == 0x02) && (this.linkLength >= 0x00);
    boolean detach = important && (this.detachTime == -0x1L);
    if (this.phase == 0x00) {
      GameView.promptTimer = 0x00L;
    }
    if (this.state == 0x03) {
      GameView.bonusCount++;
    }
    if (detach) {
      this.detachTime = time;
      this.ready = false;
      setSizeX(this.linkLength);
      setSizeY(this.linkLength);
      setFrameAndNext(lookupFrame(0x00, this.facing), -0x01, this.facing);
    } else if (important) {
      if (this.animating) {
        activate(time);
        setFrameAndNext(-0x01, -0x01, this.facing);
      }
    } else {
      setFrameAndNext(lookupFrame(0x00, this.facing), -0x01, this.facing);
      this.desiredDelta[0x00] = getX();
      this.desiredDelta[0x01] = getY();
      activate(time);
    }
    setVelocityX(0x00);
    setVelocityY(0x00);
  }

  /**
   * A busy object is not snapped to tile edges by resolveMovement.
   */
  private boolean isBusy() {
    if (this.activatedAt != -0x01L) {
      return true;
    }
    if (this.phase == 0x01) {
      return true;
    }
    if ((this.state == 0x02) && (this.detachTime != -0x01L)) {
      return true;
    }
    if (this.state == 0x05) {
      return this.drawPath;
    }
    return false;
  }

  /**
   * Draws the link line and flight line, then the frame, then the pending marker.
   */
  public final void render(Graphics g, long delta) {
    if (this.phase == 0x02) {
      PenguinReloaded.setColorRgb(g, 0xff, 0x8c, 0x5e);
      int sx = GameView.toScreenX(GameView.leadActor.pos[0x00]);
      int sy = GameView.toScreenY(GameView.leadActor.pos[0x01]);
      int dx = GameView.toScreenX(this.pos[0x00]);
      int dy = GameView.toScreenY(this.pos[0x01]);
      int distX = Math.abs(dx - sx);
      if (distX != 0x00) {
        // Line thickness shrinks with screen distance: distX 100 gives min(4, 3) = 3 lines at
        // offsets -1..1, and distX 300 gives one line. Zero distance draws nothing, which also
        // avoids dividing by zero.
        int distY = Math.min((400 / distX), 0x03);
        for (int offset = -distY / 0x02; offset < (distY / 0x02) + 0x01; offset++) {
          g.drawLine(sx, sy + offset, dx, dy + offset);
        }
      }
    }
    if (this.flying) {
      int xOffset = 18;
      if (this.facing != 0x00) {
        xOffset = -xOffset;
      }
      // The flight line runs from 18 px ahead of the object, on its facing side, to 36 px above
      // the landing point, drawn three pixels thick in both directions.
      int destX = GameView.toScreenX(this.targetX * 10000);
      int destY = GameView.toScreenY(this.targetY * 10000);
      destY -= 36;
      int srcX = GameView.toScreenX(this.pos[0x00]);
      srcX += xOffset;
      int srcY = GameView.toScreenY(this.pos[0x01]);
      PenguinReloaded.setColorRgb(g, 0xff, 0x8c, 0x5e);
      for (int idx = 0x0; idx < 0x03; idx++) {
        g.drawLine(srcX, srcY + idx, destX, destY + idx);
        g.drawLine(srcX + idx, srcY, destX + idx, destY);
      }
    }
    // Draws frame type 2 from its start, then restores the animation fields so normal playback is
    // unchanged by this extra draw.
    if (GameView.lookingAround && (PenguinReloaded.tileMappingTable[this.sequenceId].length > 0x02)
        && (this.activatedAt == -0x01L)) {
      boolean savedAnimating = this.animating;
      long savedAnimTime = this.animTime;
      int savedAnimFrame = this.animFrame;
      this.animating = true;
      this.animTime = 0x00L;
      this.animFrame = lookupFrame(0x02, this.facing);
      renderFrame(g);
      this.animating = savedAnimating;
      this.animTime = savedAnimTime;
      this.animFrame = savedAnimFrame;
    } else {
      renderFrame(g);
    }
    if ((this.activatedAt == -0x1L) && (GameView.holdTimer != -0x1L) && (GameView.pendingActor == this)
        && (GameView.flags[0x05] != 0x03)) {
      GameView.drawMarker(g, this.pos[0x00], this.pos[0x01] + (this.drawSize[0x01] / 0x02));
    }

  }

  /**
   * Kinds above 0 are hidden when their flag is 3.
   */
  private void renderFrame(Graphics g) {
    if ((this.kind <= 0) || (GameView.flags[this.kind] != 0x03)) {
      drawFrame(g, this.animFrame, 0x0, 0x0);
    }
  }

  /**
   * State 3 in mode 0 never moves. A phase 2 object waits 200 ms after the lead object's
   * pendingCommand time, and does not move at all while that value is 0.
   */
  private void updateTimers(long time, long delta) {
    if (this.state == 0x03) {
      if (this.mode == 0x00) {
        return;
      }
    }
    if ((this.state == 0x00) && (this.phase == 0x02)) {
      long startTime = GameView.leadActor.pendingCommand;
      if ((startTime == 0x00L) || (time <= (startTime + 200L)))
        return;
    }
    applyVelocity(delta);
  }

  private void applyVelocity(long delta) {
    for (int axis = 0x0; axis < 0x02; axis++) {
      // Fractional results are truncated by the int cast.
      int step = (int) (this.velocity[axis] * delta);
      nudge(step, axis);
    }
  }

  public final boolean isActiveMode() {
    if (this.state == 0x00) {
      return true;
    }
    if (this.mode != 0x00)
      return true;
    return false;

  }

  /**
   * Clears per-tick flags and forces. tagged stays set only while the current tile has type -2.
   * impulseY moves toward zero by 12 per unit of delta: with delta 20 the step is 240, so 1000
   * becomes 760 and 100 becomes 0.
   */
  public final void decayImpulse(long delta) {
    this.moved = false;
    this.collisionFlags = 0x0;
    if (this.state == 0x00) {
      this.flags = 0x0;
    }
    int cellX = this.cell[0x00];
    int cellY = this.cell[0x01];
    if ((cellX >= 0x0) && (cellY >= 0x0)) {
      if ((cellY < GameView.tileIds.length) && (cellX < GameView.tileIds[0x00].length)) {
        int tileIdx = GameView.tileIds[cellY][cellX];
        if (this.tagged) {
          if (GameView.tileTypes[tileIdx] != -0x02) {
            this.tagged = false;
          }
        }
      }
    }
    this.gravityX = 0x0;
    this.gravityY = 0x0;
    this.impulseX = 0x0;
    int impulseDelta = (1200 * (int) delta) / 100;
    if (this.impulseY > impulseDelta)
      this.impulseY -= impulseDelta;
    else if (this.impulseY < -impulseDelta)
      this.impulseY += impulseDelta;
    else
      this.impulseY = 0x0;
  }

  /**
   * State 0 phase 2 uses a box swept from lastPos to pos: with pos 500, lastPos 300 and size 40,
   * min is 280 and max is 519.
   */
  final int getMinEdge(int n) {
    if ((this.state == 0x00) && (this.phase == 0x02)) {
      return Math.min(this.pos[n], this.lastPos[n]) - (this.drawSize[n] / 0x2);
    }
    return this.pos[n] - (this.drawSize[n] / 0x2);
  }

  /**
   * Inclusive edge, so a size of 40 spans min to min + 39.
   */
  final int getMaxEdge(int n) {
    if ((this.state == 0x00) && (this.phase == 0x02)) {
      return Math.max(this.pos[n], this.lastPos[n]) + (this.drawSize[n] / 0x2) - 0x1;
    }
    return getMinEdge(n) + this.drawSize[n] - 0x1;
  }

  protected final int getEndEdge(int n) {
    if ((this.state == 0x00) && (this.phase == 0x2)) {
      return this.pos[n];
    }
    return getMinEdge(n) + this.hitSize[n] - 0x1;
  }

  protected final int getCenter(int axis) {
    if ((this.state == 0x00) && (this.phase == 0x2)) {
      return this.pos[axis];
    }
    return this.pos[axis] - (this.hitSize[axis] / 0x2);
  }
}
