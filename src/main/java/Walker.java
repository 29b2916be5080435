import java.util.Enumeration;
import java.util.Vector;

/**
 * An active walker moving along the maze's junction grid.
 *
 * <p>Extends {@link Screen} to inherit the position fields
 * {@code position[0]}, {@code position[1]} and the {@link Animation}. Keeps
 * its own fixed-point fields {@code fixedX}/{@code fixedY} that track the
 * position between whole pixels.</p>
 *
 * @see MazeGame
 */
public final class Walker extends Screen {

    // ── Core fields ───────────────────────────────────────────────────
    /** Parent board, used for tile lookup and direction queries. */
    private MazeGame  board;

    /** Movement direction bit (2, 4, 8 or 16). */
    protected int  direction;

    // ── Protocol state ────────────────────────────────────────────────
    /** Upper bound for the buffered movement (fixed-point). */
    private long  stepLimit   = MazeGame.baseSpeed;

    /** Movement amount copied into {@link #pendingMove} by {@link #resetMove()}. */
    protected long    targetMove;

    /** Per-walker control flags. */
    protected short   flags;

    /** Buffered movement for the current tick (fixed-point). */
    protected long    pendingMove;

    /** Fixed-point horizontal position. */
    private long fixedX;

    /** Fixed-point vertical position. */
    private long fixedY;

    protected int   lastFrame;

    /** Junction at which the walker was last stopped by a wall. */
    private Junction lastTile;

    /** Junction the walker entered most recently. */
    private Junction currentTile;

    /** Set when a follower has caught up with the walker ahead of it. */
    protected boolean waiting;

    /** Grid coordinates of the junction where the direction last changed. */
    private  int[]       turnTile = new int[2];

    /** Body colour, reported by {@link #toString()}. */
    public int   color;

    /**
     * Movement state code.
     *
     * <p>States 4, 7, 9, 11 and 15 change when a pending target is reached;
     * a follower in state 16 is not moved by the walker ahead of it.</p>
     */
    public int state;

    // ── Walker chain ──────────────────────────────────────────────────
    /** Previous walker in the chain. */
    protected Walker  previous;

    /** Next walker in the chain. */
    protected Walker follower;

    protected Walker  catchUpTarget;

    /** Pending snap-to target, or {@code -1} when inactive. */
    protected int[]  pendingTarget = new int[2];

    /** Starting position given to the constructor. */
    protected  int[]  origin = new int[2];

    protected int  extraA;

    protected int  extraB;

    protected int  extraC;

    /** Percent chance per junction that a ghost heads for the player. */
    protected int  chaseChance;

    /** Sorting: the slot now, the final slot and the next slot. */
    protected int  currentIndex;

    protected int  sortedIndex;

    protected int  targetIndex;

    /** Type code restored after a temporary one. */
    protected short  originalType;

    // ── Trail tracking ────────────────────────────────────────────────
    /**
     * Walker's visited positions.
     *
     * <p>Each entry is a 3-element {@code int[]}:</p>
     * <pre>
     *   [0] = x (pixel)
     *   [1] = y (pixel)
     *   [2] = direction recorded at (x, y)
     * </pre>
     */
    Vector trail = new Vector();

    /** When cleared, {@link #recordTrail} is ignored; cleared by {@link #clearTrail()}. */
    boolean       recording = true;

    // ── Constructor ────────────────────────────────────────────────────

    /**
     * Creates a walker at the given pixel position.
     *
     * @param x         pixel x coordinate
     * @param y         pixel y coordinate
     * @param animation visual representation
     * @param board     parent board
     */
    public Walker(int x, int y, Animation animation, MazeGame board) {
        super(x, y, animation);
        this.board = board;
        this.direction = 4;
        this.pendingMove = 0;
        // advance works from fixedX and fixedY and rounds back to pixels, so these must start from
        // the position that super() set.
        this.fixedX = FixedMath.fromLong(super.position[0]);
        this.fixedY =  FixedMath.fromLong(super.position[1]);
        // -1 in both slots means there is no snap target.
        this.pendingTarget[0] = -1;
        this.pendingTarget[1] = -1;
        this.origin[0] = x;
        this.origin[1] = y;
        this.waiting = false;
    }

    // ── Trail recording ────────────────────────────────────────────────

    /**
     * Clear the trail and disable recording permanently.
     */
    public final void clearTrail() {
        this.trail.removeAllElements();
        this.recording = false;
    }

    /**
     * Record the current position in the walker's trail.
     *
     * <p>An earlier entry for the same pixel position is removed before
     * the new one is added, so each position appears at most once.</p>
     *
     * @param dir direction stored with the position
     */
    public final void recordTrail(int dir) {
        if (!this.recording) return;
        // The loop leaves existing as the entry for the current pixel, or null if there is none.
        Enumeration en = this.trail.elements();
        int[] existing = null;
        while (en.hasMoreElements() &&
                     ((existing = (int[]) en.nextElement())[0] != super.position[0] ||
                            existing[1] != super.position[1])) {
            existing = null;
        }
        if (existing != null) {
            // Moving the entry to the end keeps the trail ordered by latest visit.
            this.trail.removeElement(existing);
        }
        int[] entry = new int[3];
        entry[0] = super.position[0];
        entry[1] = super.position[1];
        entry[2] = dir;
        this.trail.addElement(entry);
    }

    // ── Movement methods ───────────────────────────────────────────────

    /**
     * Reset pending movement to the target value for a fresh movement cycle.
     */
    public final void resetMove() {
        this.pendingMove = this.targetMove;
    }

    /**
     * Apply the pending movement by delegating to {@link #advance(long)}.
     */
    public final void applyPendingMove() {
        advance(this.pendingMove);
    }

    /**
     * Advance the walker along its current direction by the given
     * displacement (fixed-point). Handles junction detection via
     * {@link MazeGame#onJunction} and snap-to-target.
     *
     * @param displacement displacement amount (fixed-point)
     */
    protected final void advance(long displacement) {
        // remaining carries the distance left over past a junction. The recursive call at the end
        // applies it.
        long remaining = 0L;
        int dir = this.direction;
        int ox = super.position[0];
        int oy = super.position[1];
        long physX = this.fixedX;
        long physY = this.fixedY;
        int newPos;
        Junction tile;
        // A direction other than 2, 4, 8 or 16 moves nothing.
        switch (this.direction) {
        case 2: {
            this.fixedX -= displacement;
            newPos = (int) FixedMath.roundToLong(this.fixedX);
            Junction[][] grid = this.board.junctions;
            for (int ty = 0; ty < 21; ty++) {
                for (int tx = 0; tx < 21; tx++) {
                    tile = grid[tx][ty];
                    // A junction on the same row is taken when newPos <= tile.x < ox, that is,
                    // reached or passed this step but not the start spot. It is also taken when
                    // the displacement is zero and the walker already stands on it, so a zero move
                    // still reports the junction.
                    if ((tile == null || tile.y != super.position[1] || (ox <= tile.x || newPos > tile.x) &&
                        (displacement != 0 || super.position[0] != tile.x))) {
                        continue;
                    }
                    newPos = tile.x;
                    this.fixedX = FixedMath.fromLong(newPos);
                    // This is the distance left past the junction, in fixed-point. Moving 3 pixels
                    // with the junction 1 pixel away leaves 2 pixels, which continue in whatever
                    // direction onJunction leaves.
                    remaining = displacement - Math.abs(this.fixedX - physX);
                    super.position[0] = newPos;
                    this.board.onJunction(this, tile);
                    this.currentTile = tile;
                    // onJunction may change the direction. Comparing with dir records the junction
                    // where the turn happened.
                    if (dir != this.direction) {
                        this.turnTile[0] = tile.tileX;
                        this.turnTile[1] = tile.tileY;
                    }
                    // If the new direction has no exit here, the walker stops on the junction and
                    // drops all buffered movement. Type codes 1 and 21 are not stopped.
                    if (this.attrs[2] != 1 && this.attrs[2] != 21
                            && (this.direction & tile.exits) == 0) {
                        this.lastTile = tile;
                        this.pendingMove = 0L;
                        remaining = 0L;
                    }
                    break ;
                }
            }
            // When a junction was hit, newPos already holds its x.
            super.position[0] = newPos;
            break ;
        }
        case 4: {
            this.fixedY -= displacement;
            newPos = (int) FixedMath.roundToLong(this.fixedY);
            Junction[][] grid = this.board.junctions;
            for (int ty = 0; ty < 21; ty++) {
                for (int tx = 0; tx < 21; tx++) {
                    tile = grid[tx][ty];
                    // Same rule as case 2, on the column with y decreasing: a junction is accepted
                    // when newPos <= tile.y < oy.
                    if ((tile == null || tile.x != super.position[0] || (oy <= tile.y || newPos > tile.y) &&
                        (displacement != 0 || super.position[1] != tile.y))) {
                        continue;
                    }
                    newPos = tile.y;
                    this.fixedY = FixedMath.fromLong(newPos);
                    remaining = displacement - Math.abs(this.fixedY - physY);
                    super.position[1] = newPos;
                    this.board.onJunction(this, tile);
                    this.currentTile = tile;
                    if (dir != this.direction) {
                        this.turnTile[0] = tile.tileX;
                        this.turnTile[1] = tile.tileY;
                    }
                    if (this.attrs[2] != 1 && this.attrs[2] != 21
                            && (this.direction & tile.exits) == 0) {
                        this.lastTile = tile;
                        this.pendingMove = 0L;
                        remaining = 0L;
                    }
                    break ;
                }
            }
            super.position[1] = newPos;
            break ;
        }
        case 8: {
            this.fixedX += displacement;
            newPos = (int) FixedMath.roundToLong(this.fixedX);
            Junction[][] grid = this.board.junctions;
            for (int ty = 0; ty < 21; ty++) {
                for (int tx = 0; tx < 21; tx++) {
                    tile = grid[tx][ty];
                    // x increasing: a junction is accepted when ox < tile.x <= newPos.
                    if ((tile == null || tile.y != super.position[1] || (ox >= tile.x || newPos < tile.x) &&
                        (displacement != 0 || super.position[0] != tile.x))) {
                        continue;
                    }
                    newPos = tile.x;
                    this.fixedX = FixedMath.fromLong(newPos);
                    remaining = displacement - Math.abs(this.fixedX - physX);
                    super.position[0] = newPos;
                    this.board.onJunction(this, tile);
                    this.currentTile = tile;
                    if (dir != this.direction) {
                        this.turnTile[0] = tile.tileX;
                        this.turnTile[1] = tile.tileY;
                    }
                    if (this.attrs[2] != 1 && this.attrs[2] != 21
                            && (this.direction & tile.exits) == 0) {
                        this.lastTile = tile;
                        this.pendingMove = 0L;
                        remaining = 0L;
                    }
                    break ;
                }
            }
            super.position[0] = newPos;
            break ;
        }
        case 16: {
            this.fixedY += displacement;
            newPos = (int) FixedMath.roundToLong(this.fixedY);
            Junction[][] grid = this.board.junctions;
            for (int ty = 0; ty < 21; ty++) {
                for (int tx = 0; tx < 21; tx++) {
                    tile = grid[tx][ty];
                    // y increasing: a junction is accepted when oy < tile.y <= newPos.
                    if ((tile == null || tile.x != super.position[0] || (oy >= tile.y || newPos < tile.y) &&
                        (displacement != 0 || super.position[1] != tile.y))) {
                        continue;
                    }
                    newPos = tile.y;
                    this.fixedY = FixedMath.fromLong(newPos);
                    remaining = displacement - Math.abs(this.fixedY - physY);
                    super.position[1] = newPos;
                    this.board.onJunction(this, tile);
                    this.currentTile = tile;
                    if (dir != this.direction) {
                        this.turnTile[0] = tile.tileX;
                        this.turnTile[1] = tile.tileY;
                    }
                    if (this.attrs[2] != 1 && this.attrs[2] != 21
                            && (this.direction & tile.exits) == 0) {
                        this.lastTile = tile;
                        this.pendingMove = 0L;
                        remaining = 0L;
                    }
                    break ;
                }
            }
            super.position[1] = newPos;
            break ;
        }
        }
        // The walker snaps when it is on the target's column and the target lies between
        // previousPosition and the new position, in either direction of travel.
        if (this.pendingTarget[0] != -1 && this.pendingTarget[1] != -1) {
            if (super.position[0] == this.pendingTarget[0]) {
                if ((previousPosition[1] <= this.pendingTarget[1] && super.position[1] >= this.pendingTarget
                            [1]) ||
                    (super.position[1] <= this.pendingTarget[1] && previousPosition[1] >= this.
                         pendingTarget[1])) {
                    super.position[1] = this.pendingTarget[1];
                    this.fixedY = FixedMath.fromLong(super.position[1]);
                    this.pendingTarget[0] = -1;
                    this.pendingTarget[1] = -1;
                    // Reaching the target ends the state's movement. State 15 keeps its state, and
                    // state 16 only snaps.
                    switch (this.state) {
                    case 4:
                        this.state = 2;
                        break ;

                    case 7:
                        this.state = 1;
                        this.pendingMove = 0L;
                        this.board.onPathEnd(this);
                        break ;

                    case 9:
                        this.pendingMove = 0L;
                        this.state = 10;
                        break ;

                    case 11:
                        this.pendingMove = 0;
                        this.state = 12;
                        this.board.onPathEnd(this);
                        break ;

                    case 15: {
                        this.pendingMove = 0L;
                        this.board.onPathEnd(this);
                        break ;
                    }

                    case 16: {
                        break ;
                    }

                    }
                    // Returning here drops the leftover distance, so the walker never runs past
                    // its target in the same call.
                    return;
                }
            } else if (super.position[1] == this.pendingTarget[1]) {
                if ((previousPosition[0] <= this.pendingTarget[0] && super.position[0] >= this.pendingTarget
                            [0]) ||
                    (super.position[0] <= this.pendingTarget[0] && previousPosition[0] >= this.
                         pendingTarget[0])) {
                    super.position[0] = this.pendingTarget[0];
                    this.fixedX = FixedMath.fromLong(super.position[0]);
                    this.pendingTarget[0] = -1;
                    this.pendingTarget[1] = -1;
                    switch (this.state) {
                    case 4:
                        this.state = 2;
                        break ;

                    case 7:
                        this.state = 1;
                        this.pendingMove = 0L;
                        this.board.onPathEnd(this);
                        break ;

                    case 9:
                        this.pendingMove = 0L;
                        this.state = 10;
                        break ;

                    case 11:
                        this.pendingMove = 0;
                        this.state = 12;
                        this.board.onPathEnd(this);
                        break ;

                    case 15: {
                        this.pendingMove = 0L;
                        this.board.onPathEnd(this);
                        break ;
                    }

                    case 16: {
                        break ;
                    }

                    }
                    return;
                }
            }
        }
        // Each call starts beyond the junction just reached, so remaining shrinks every time and
        // the recursion ends.
        if (remaining > 0L) {
            advance(remaining);
        }
    }

    // ── Walker chain ───────────────────────────────────────────────────

    /**
     * Move the linked followers in a chain. Each follower is advanced
     * toward its predecessor after the predecessor moves.
     * Recursive through the follower chain.
     */
    public final boolean updateFollower(boolean alignNear) {
        // Nothing to do without an active follower.
        if (this.follower == null || this.follower.state == 16) {
            return alignNear;
        }
        // This is the Manhattan distance between the two walkers, in fixed-point units.
        long dist = Math.abs(this.fixedX - this.follower.fixedX) +
                          Math.abs(this.fixedY - this.follower.fixedY);
        // Within stepDistance, the follower only moves when this walker is in state 17. Otherwise
        // it is marked as waiting.
        if (dist <= MazeGame.stepDistance) {
            // Follower close behind — advance by step unit or remaining distance
            if (this.state == 17) {
                this.follower.advance(Math.min(dist, MazeGame.baseSpeed));
            } else {
                this.follower.waiting = true;
            }
        } else {
            if ((this.board.getState() == 1) || (this.board.getState() == 5)) {
                follower.alignTo(this, follower.waiting);
            } else {
                follower.alignTo(this, false);
            }
            if (this.board.getState() == 5) {
                this.follower.advance(MazeGame.followSpeed);
            } else if (this.follower.waiting) {
                // The move is capped at dist - stepDistance so the follower ends no closer than
                // stepDistance. With dist at stepDistance + 2 and a larger speed, it moves exactly
                // 2.
                this.follower.advance(Math.min(MazeGame.baseSpeed, dist -
                				MazeGame.stepDistance));
            } else {
                this.follower.advance(Math.min(MazeGame.followSpeed, dist -
                		MazeGame.stepDistance));
            }
            // Tells the caller that at least one follower in the chain was steered.
            alignNear = true;
        }
        // This recurses down the chain. A follower in state 16 ends it, so walkers behind that one
        // are not moved.
        return this.follower.updateFollower(alignNear);
    }

    /**
     * Steers this walker toward the given walker's position.
     */
    public final void alignTo(Walker target, boolean waiting) {
        this.moveTo(target.position, waiting);
    }

    /**
     * Steers the walker toward the given pixel position. The openings of
     * the current junction are taken from the board; off a junction the
     * current axis of movement is used instead.
     *
     * @param pos     target {x, y} pixel position
     * @param waiting passed on to the board
     */
    public final void moveTo(int[] pos, boolean waiting) {
        int tileInfo;
        // -1 means the walker is not on a junction, so only the current axis is offered. 10 is 2 |
        // 8 and 20 is 4 | 16; any other direction gives 0.
        if ((tileInfo = this.board.getOpenings(super.position[0], super.position[1])) == -1) {
            tileInfo = 0;
            switch (this.direction) {
            case 2:
            case 8:
                tileInfo = 10;
                break;

            case 4:
            case 16:
                tileInfo = 20;
                break;
            }
        }
        this.board.moveTowards(this, pos, tileInfo, waiting);
    }

    /**
     * Check whether the walker can move in a direction without hitting a wall.
     * Uses {@code lastTile} or the board's junction at the current position
     * when the walker stands on one; otherwise only the current axis is allowed.
     *
     * @param d direction bit to check
     * @return {@code true} if moving in the given direction is permitted
     */
    public final boolean canEnter(int d) {
        // lastTile, the junction of the last wall stop, is checked first while the walker still
        // stands on it.
        if (this.lastTile != null && super.position[0] == this.lastTile.x &&
                    super.position[1] == this.lastTile.y) {
            if ((d & this.lastTile.exits) > 0) {
                return true;
            }
            return false;
        }
        int[] tile = this.board.pixelToTile(super.position[0], super.position[1]);
        Junction t;
        if ((t = this.board.junctions[tile[0]][tile[1]]) != null &&
                    super.position[0] == t.x && super.position[1] == t.y) {
            // Any shared bit counts, so a combined d passes if one of its directions is open.
            if ((d & t.exits) > 0) {
                return true;
            }
            return false;
        }
        // Off a junction, only the current axis is allowed, and a negative direction allows either
        // axis. Values of d other than 2, 4, 8 and 16 are refused.
        switch (d) {
        case 2:
        case 8:
            if (this.direction == 2 ||
                        this.direction == 8 ||
                        this.direction < 0) {
                return true;
            }
            return false;

        case 4:
        case 16:
            if (this.direction == 4 ||
                        this.direction == 16 ||
                        this.direction < 0) {
                return true;
            }
            return false;

        default:
            return false;
        }
    }

    /**
     * Accumulate movement into pending buffer, handling reversal when
     * direction is opposite to current.
     *
     * @param displacement displacement amount (fixed-point)
     * @param dir          direction of desired movement
     */
    public final void accumulateMove(long displacement, int dir) {
        if (dir == this.direction) {
            this.pendingMove += displacement;
            // Movement in the same direction is capped at stepLimit.
            if (this.pendingMove > this.stepLimit) {
                this.pendingMove = this.stepLimit;
            }
        } else if (dir == 2 && this.direction == 8) {
            // The opposite direction is subtracted. An overshoot flips the direction: a pending 3
            // with an opposite 5 gives -2, so 2 in the new direction. Exactly 0 keeps the old
            // direction. Perpendicular requests are ignored.
            this.pendingMove -= displacement;
            if (this.pendingMove < 0L) {
                this.pendingMove = Math.abs(this.pendingMove);
                this.direction = 2;
            }
        } else if (dir == 8 && this.direction == 2) {
            this.pendingMove -= displacement;
            if (this.pendingMove < 0L) {
                this.pendingMove = Math.abs(this.pendingMove);
                this.direction = 8;
            }
        } else if (dir == 4 && this.direction == 16) {
            this.pendingMove -= displacement;
            if (this.pendingMove < 0L) {
                this.pendingMove = Math.abs(this.pendingMove);
                this.direction = 4;
            }
        } else if (dir == 16 && this.direction == 4) {
            this.pendingMove -= displacement;
            if (this.pendingMove < 0L) {
                this.pendingMove = Math.abs(this.pendingMove);
                this.direction = 16;
            }
        }
    }

    /**
     * Reverses only when canEnter allows the opposite bit. Off any junction, that is always the
     * case on the current axis.
     */
    public final void tryReverse() {
        switch (this.direction) {
        case 2:
            if (this.canEnter(8)) {
                this.direction = 8;
            }
            break;

        case 4:
            if (this.canEnter(16)) {
                this.direction = 16;
            }
            break;

        case 8:
            if (this.canEnter(2)) {
                this.direction = 2;
            }
            break;

        case 16:
            if (this.canEnter(4)) {
                this.direction = 4;
            }
            break;
        }
    }

    /**
     * Places the walker at the given pixel position.
     */
    public final void setPosition(int x, int y) {
        // Pixel and fixed-point positions must change together. advance moves from fixedX and
        // fixedY, so the walker would otherwise jump back.
        super.position[0] = x;
        super.position[1] = y;
        this.fixedX = FixedMath.fromLong(x);
        this.fixedY = FixedMath.fromLong(y);
    }

    /**
     * Sets the type code.
     */
    public final void changeType(short type) {
        // attrs[2] is the type code that advance checks for 1 and 21 before stopping at a wall.
        this.attrs[2] = type;
    }

    public final String toString() {
        return super.toString() + ": color=" + this.color + ": loc=" +
                     super.position[0] + "," + super.position[1] + ": state=" + this.state +
                     ": direction=" + MazeGame.directionName(this.direction);
    }
}
