/*
 * Runs a tile maze game on a 21 by 21 grid. loadLevel turns a text level into tile bits and
 * sprites, and buildMap links open tiles into a graph of junctions. Callbacks (onUpdate,
 * onJunction, onPathEnd, onCollision, onAction, onRemoved) then move the player, the fluffles
 * trailing it through previous and follower links, and the ghosts and blockers. The int field
 * state decides what each callback does, and pendingAnimations counts the walkers or effects still
 * busy, so that the last one to finish starts the next phase. Score, lives and per-level records
 * are written as DataOutputStream byte arrays.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Inherits from ArcadeGame the state field, config, the HUD item helpers (addItem, setItemValue,
 * setItemImage) and the dialog and sound plumbing that this class calls without defining.
 */
public final class MazeGame extends ArcadeGame
{

    /**
     * Only hands the assets up. Tiles, sprites and the HUD are built later, by initScreen, which
     * startNewGame or loadSavedGame must call before any level can load.
     */
    public MazeGame(Assets assets)
    {
        super(assets);
    }

    /**
     * Finishes a walker whose path has ended; onAction also calls it directly, right after
     * teleporting a walker to its origin. In game state 1 a fluffle that is in walker state 1 goes
     * back to its idle loop and gets a marker again. State 9 is the death sequence from loseLife;
     * state 11 counts down walkers that are catching up.
     */
    public final void onPathEnd(Walker walker)
    {
        switch(state)
        {
        case 1:
            switch(walker.state)
            {
            case 1:
                walker.setAnimation(fluffleIdleAnims[walker.color].copy());
                attachMarker(walker);
                break;

            default:
                break;
            }
            return;

        case 9:
            // Only fluffles (type 12, set in buildMap) get the idle animation and a marker on
            // arrival; ghosts and blockers that return during the death sequence skip this step.
            if(walker.attrs[2] == 12)
            {
                walker.setAnimation(fluffleIdleAnims[walker.color].copy());
                attachMarker(walker);
            }
            walker.scheduleEvent(0, (byte)0);
            // Parks the walker: walker state 1, no direction and an empty trail, so the next chase
            // starts from its home tile without old turn records steering it.
            walker.state = 1;
            walker.direction = 0;
            walker.clearTrail();
            // loseLife added one to pendingAnimations for each walker it sent home, plus one for
            // the player's death effect. The last of them to finish spawns the player again
            // through startPlaying.
            pendingAnimations--;
            if(pendingAnimations == 0)
                startPlaying();
            break;

        case 11:
            // Once the last walker that was catching up arrives, play drops back to state 1. Until
            // then each arrival only marks itself as following (walker state 2).
            catchingUp--;
            walker.state = 2;
            if(catchingUp == 0)
            {
                state = 1;
                return;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Picks a new direction for a walker that has reached a junction. Direction bits are 2 left, 4
     * up, 8 right and 16 down (see directionName), and junction.exits holds the open ones. The
     * choice depends on the type in attrs[2]: 7 player, 12 fluffle, 13 ghost, 17 and 18 blockers,
     * 21 a walker that has been released. Every path returns true.
     */
    public final boolean onJunction(Walker walker, Junction junction)
    {
        switch(walker.attrs[2])
        {
        case 7:
            switch(walker.state)
            {
            case 8:
            {
                int dir = walker.direction;
                // A reversal is always allowed; other turns wait for a junction
                switch(pendingDirection)
                {
                // pendingDirection uses 0 left, 1 up, 2 right, 3 down (set in steer). A turn is
                // applied only when it crosses the current axis. For example, moving up (4) with
                // pendingDirection 0 gives dir 2; moving right with pendingDirection 0 leaves dir
                // at 8 here.
                case 0:
                    if(walker.direction != 4 && walker.direction != 16)
                        break;
                    dir = 2;
                    break;

                case 1:
                    if(walker.direction != 2 && walker.direction != 8)
                        break;
                    dir = 4;
                    break;

                case 2:
                    if(walker.direction != 4 && walker.direction != 16)
                        break;
                    dir = 8;
                    break;

                case 3:
                    if(walker.direction != 2 && walker.direction != 8)
                        break;
                    dir = 16;
                    break;

                default:
                    break;
                }
                // The turn happens only if the junction is open that way; otherwise the player
                // keeps its direction and the request stays pending for a later junction.
                if((junction.exits & dir) > 0)
                    walker.direction = dir;
                break;
            }

            case 9:
                // Player state 9 is set when the last dot is eaten: pendingTarget is the start
                // tile, and the player walks there through moveTowards.
                moveTowards(walker, walker.pendingTarget, junction.exits, false);
                break;

            default:
                break;
            }
            break;

        case 12:
            switch(walker.state)
            {
            // Following fluffles copy their leader's route. force is true, so they may reverse
            // when the leader has doubled back.
            case 2:
            case 17:
                followLeader(walker, walker.previous, junction);
                break;

            case 4:
                // While sorting (walker state 4 from sortFluffles), each fluffle heads for the
                // slot it is stepping into, recorded in sortTargets.
                moveTowards(walker, sortTargets[walker.targetIndex], junction.exits, false);
                break;

            // Wanderers pick a random exit that is not a reversal when one exists.
            case 5:
            case 6:
                applyDirection(walker, junction);
                break;

            // Walker state 7 comes from respawn: pendingTarget holds the fluffle's origin, and it
            // walks home.
            case 7:
                moveTowards(walker, walker.pendingTarget, junction.exits, false);
                break;

            case 15:
                moveTowards(walker, walker.pendingTarget, junction.exits, false);
                break;

            // Walker state 16 comes from attachFluffle: the fluffle chases catchUpTarget, which
            // onUpdate moves down the chain until it reaches the fluffle itself.
            case 16:
                followLeader(walker, walker.catchUpTarget, junction);
                break;

            default:
                break;
            }
            break;

        case 13:
            // Walker state 11 is set by loseLife: the ghost heads back to its origin and ignores
            // both chasing and fleeing.
            if(walker.state == 11)
            {
                moveTowards(walker, walker.pendingTarget, junction.exits, false);
                return true;
            }
            // While frightened, a ghost runs away from the player. When |dx| >= |dy| and dy is not
            // 0, it tries the vertical escape first and then the horizontal one; otherwise
            // horizontal first. If neither escape is open without reversing, it takes a random
            // exit.
            if(frightened)
            {
                int exits = junction.exits;
                int dx = player.position[0] - walker.position[0];
                int dy = player.position[1] - walker.position[1];
                if(Math.abs(dx) >= Math.abs(dy) && dy != 0 ? !turnIfOpenY(walker, exits, dy) && !turnIfOpenX(walker, exits, dx) : !turnIfOpenX(walker, exits, dx) && !turnIfOpenY(walker, exits, dy))
                    applyDirection(walker, junction);
                break;
            }
            // chaseChance is ghostChase from loadLevel (40 at first, up to 80, plus 4 for each
            // ghost placed earlier). When GameCanvas.chance accepts it, the ghost steers at the
            // player; otherwise it takes a random exit.
            if(GameCanvas.chance(walker.chaseChance))
            {
                moveTowards(walker, player.position, junction.exits, false);
                break;
            }
            applyDirection(walker, junction);
            break;

        case 17:
        {
            if(walker.state == 11)
            {
                moveTowards(walker, walker.pendingTarget, junction.exits, false);
                return true;
            }
            int switchBits;
            // 0x1d80 gathers the switch bits 0x80, 0x100, 0x400, 0x800 and 0x1000 that buildMap
            // sets for map codes 43, 44, 49, 50 and 51. A junction without any of them leaves a
            // type 17 blocker going straight.
            if((switchBits = tiles[junction.tileX][junction.tileY] & 0x1d80) <= 0)
                return true;
            // Value slot 0 starts at 0, meaning no switch seen yet. The first switch tile the
            // blocker meets becomes its own, and from then on it turns only at tiles carrying
            // exactly the same bits.
            if(walker.getValue(0) == 0)
                walker.setValue(0, switchBits);
            else
            if(walker.getValue(0) != switchBits)
                return true;
            // A type 17 blocker turns one step each time: left to up, up to right, right to down,
            // down to left.
            switch(walker.direction)
            {
            case 2:
                walker.direction = 4;
                break;

            case 4:
                walker.direction = 8;
                break;

            case 8:
                walker.direction = 16;
                break;

            case 16:
                walker.direction = 2;
                break;

            default:
                break;
            }
            break;
        }

        case 18:
        {
            if(walker.state == 11)
            {
                moveTowards(walker, walker.pendingTarget, junction.exits, false);
                return true;
            }
            int switchBits;
            // Same switch rule as type 17, with its own remembered bits in value slot 0.
            if((switchBits = tiles[junction.tileX][junction.tileY] & 0x1d80) <= 0)
                return true;
            if(walker.getValue(0) == 0)
                walker.setValue(0, switchBits);
            else
            if(walker.getValue(0) != switchBits)
                return true;
            // A type 18 blocker turns the other way: left to down, down to right, right to up, up
            // to left.
            switch(walker.direction)
            {
            case 2:
                walker.direction = 16;
                break;

            case 4:
                walker.direction = 2;
                break;

            case 8:
                walker.direction = 4;
                break;

            case 16:
                walker.direction = 8;
                break;

            default:
                break;
            }
            break;
        }

        // Released walkers (type 21, from releaseGhost) ignore junctions and keep the upward
        // direction they were given.
        case 21:
            return true;

        default:
            break;
        }
        return true;
    }

    /**
     * Follows the leader's current position with force set, so the follower may reverse to stay on
     * the leader's route.
     */
    private void followLeader(Walker walker, Screen leader, Junction junction)
    {
        moveTowards(walker, leader.position, junction.exits, true);
    }

    /**
     * Steers a walker toward a pixel target at a junction. It first looks in the walker's trail
     * for an entry at this exact position; point[2] is the direction taken the last time the
     * walker was here. With no such entry, turn is -1. If that earlier turn was horizontal, the
     * vertical axis is tried first this time, and the other way round, so a walker that returns to
     * a junction does not repeat the same choice.
     */
    public final void moveTowards(Walker walker, int target[], int exits, boolean force)
    {
        int dx = target[0] - walker.position[0];
        int dy = target[1] - walker.position[1];
        pixelToTile(walker.position[0], walker.position[1]);
        // Trail entries are int arrays {x, y, direction}, as the lookup reads them; recordTrail
        // adds them whenever moveTowards, tryMoveX or tryMoveY set a direction.
        Enumeration enumeration = walker.trail.elements();
        int turn;
        while(true)
        {
            if(!enumeration.hasMoreElements())
            {
                turn = -1;
                break;
            }
            int point[];
            if((point = (int[])enumeration.nextElement())[0] == walker.position[0] && point[1] == walker.position[1])
            {
                turn = point[2];
                break;
            }
        }
        // Tries the vertical axis first when the target is at least as far vertically (and dy is
        // not 0) and the last turn here was not vertical, or when the last turn here was
        // horizontal. For example, dx = -60 and dy = 10 with no earlier turn goes to the else
        // branch, so tryMoveX runs first.
        if(Math.abs(dx) <= Math.abs(dy) && dy != 0 && !isVertical(turn) || isHorizontal(turn))
        {
            if(tryMoveY(walker, exits, dx, dy, force, target, false))
                return;
            // The fallback call passes always = true, so tryMoveX does not give up just because dx
            // is 0. It is skipped when the last turn here was horizontal, because taking it again
            // would repeat that turn.
            if(!isHorizontal(turn) && tryMoveX(walker, exits, dx, dy, force, target, true))
                return;
        } else
        {
            if(tryMoveX(walker, exits, dx, dy, force, target, false))
                return;
            if(!isVertical(turn) && tryMoveY(walker, exits, dx, dy, force, target, true))
                return;
        }
        // No axis move fitted. Exits are then tried in the order left, right, up, down; each must
        // not reverse unless force is set, and must either lead toward the target on its axis or
        // lie across a vertical or horizontal turn recorded here.
        if((exits & 2) > 0 && (walker.direction != 8 || force) && (dx < 0 || isVertical(turn)))
        {
            walker.direction = 2;
            walker.recordTrail(walker.direction);
            return;
        }
        if((exits & 8) > 0 && (walker.direction != 2 || force) && (dx > 0 || isVertical(turn)))
        {
            walker.direction = 8;
            walker.recordTrail(walker.direction);
            return;
        }
        if((exits & 4) > 0 && (walker.direction != 16 || force) && (dy < 0 || isHorizontal(turn)))
        {
            walker.direction = 4;
            walker.recordTrail(walker.direction);
            return;
        }
        if((exits & 0x10) > 0 && (walker.direction != 4 || force) && (dy > 0 || isHorizontal(turn)))
        {
            walker.direction = 16;
            walker.recordTrail(walker.direction);
            return;
        }
        // Still nothing chosen. The player, ghosts and blockers keep their heading if it is open
        // and otherwise take a random exit. Fluffles do this only in walker state 7 (going home);
        // other fluffle states leave the direction as it was.
        switch(walker.attrs[2])
        {
        case 12:
            if(walker.state != 7)
                return;
            // fall through

        case 7:
        case 13:
        case 17:
        case 18:
            if((exits & walker.direction) > 0)
            {
                walker.recordTrail(walker.direction);
                return;
            }
            chooseDirectionFor(walker, exits);
            walker.recordTrail(walker.direction);
            break;

        default:
            break;
        }
    }

    /**
     * True only for the left (2) and right (8) bits.
     */
    private static boolean isHorizontal(int dir)
    {
        if(dir != 8 && dir != 2)
            return false;
        else
            return true;
    }

    /**
     * True only for the up (4) and down (16) bits.
     */
    private static boolean isVertical(int dir)
    {
        if(dir != 4 && dir != 16)
            return false;
        else
            return true;
    }

    /**
     * Chooses left or right toward the target and records it in the trail; returns false when it
     * cannot or should not move horizontally, so the caller tries the vertical axis. In game
     * states 9 and 4, when walkers head home after a death or a cleared level, only the sign of dx
     * counts. Otherwise the junction graph is used to find a column that really connects to the
     * target's row.
     */
    private final boolean tryMoveX(Walker walker, int exits, int dx, int dy, boolean force, int target[], boolean always)
    {
        if(state != 9 && state != 4)
        {
            Junction nearest = null;
            int searchDir = 0;
            int tile[];
            // pixelToTile returns the shared scratchCoord, so each result is copied into locals
            // before the next call overwrites it.
            int fromX = (tile = pixelToTile(walker.position[0], walker.position[1]))[0];
            int fromY = tile[1];
            int targetTile[];
            int toX = (targetTile = pixelToTile(target[0], target[1]))[0];
            int toY = targetTile[1];
            // A first-choice call (always false) skips horizontal moves when dx is 0, or when the
            // walker is already in the target's column but on another row, where a vertical move
            // is needed.
            if(!always && (dx == 0 || fromX == toX && fromY != toY))
                return false;
            // For a target above, searchDir becomes up (4), and nearest is the junction at the
            // target tile or, failing that, the first junction below it with any exit (mask 30 =
            // 2|4|8|16). For a target below, it is the mirror: searchDir down (16) and the first
            // junction above.
            if(target[1] < walker.position[1])
            {
                if((nearest = junctions[toX][toY]) == null)
                    nearest = findDownNode(toX, toY, 30);
                searchDir = 4;
            } else
            if(target[1] > walker.position[1])
            {
                if((nearest = junctions[toX][toY]) == null)
                    nearest = findUpNode(toX, toY, 30);
                searchDir = 16;
            }
            int dir;
            // On the target's row the walker simply heads toward target x. Failing that, if
            // nearest lies on the walker's row, it heads toward that junction.
            if(fromY == toY)
            {
                if(target[0] < walker.position[0])
                    dir = 2;
                else
                    dir = 8;
            } else
            if(nearest != null && nearest.tileY == fromY)
            {
                if(nearest.x < walker.position[0])
                    dir = 2;
                else
                    dir = 8;
            } else
            {
                // Otherwise the row is scanned. Leftward it takes the first junction that has an
                // exit toward searchDir and whose vertical link does not overshoot |dy|, unless
                // that link lands exactly on the target tile. Rightward it accepts only a junction
                // that is strictly closer to target x than the left pick. For example, a left pick
                // 30 px from target x loses to a right pick 18 px away.
                int best = Integer.MAX_VALUE;
                Junction chosen = null;
                Junction node;
                // The walker's own tile is used as the first candidate only if its junction can
                // already go in searchDir; otherwise the search starts at the next junction to the
                // left.
                if((node = junctions[fromX][fromY]) == null || (node.exits & searchDir) == 0)
                    node = findLeftNode(fromX, fromY, searchDir);
                while(node != null)
                {
                    Junction next;
                    if(Math.abs((next = searchDir == 4 ? node.up : node.down).y - node.y) > Math.abs(dy) && (next.tileX != toX || next.tileY != toY))
                    {
                        node = findLeftNode(node.tileX, fromY, searchDir);
                        continue;
                    }
                    best = Math.abs(node.x - target[0]);
                    chosen = node;
                    node = null;
                }
                Junction other = findRightNode(fromX, fromY, searchDir);
                while(other != null)
                {
                    Junction next;
                    if(Math.abs((next = searchDir == 4 ? other.up : other.down).y - other.y) > Math.abs(dy) && (next.tileX != toX || next.tileY != toY) || Math.abs(other.x - target[0]) >= best)
                    {
                        other = findRightNode(other.tileX, fromY, searchDir);
                        continue;
                    }
                    best = Math.abs(other.x - target[0]);
                    chosen = other;
                    other = null;
                }
                // When both scans find nothing, chosen stays null and the walker goes right (8).
                if(chosen != null && chosen.x <= walker.position[0])
                    dir = 2;
                else
                    dir = 8;
            }
            // The chosen side must be an open exit and, unless force is set, must not reverse the
            // current heading; otherwise false is returned and the other axis is tried.
            if(dir == 8 && (exits & 8) > 0 && (force || walker.direction != 2))
            {
                walker.direction = 8;
                walker.recordTrail(8);
                return true;
            }
            if(dir == 2 && (exits & 2) > 0 && (force || walker.direction != 8))
            {
                walker.direction = 2;
                walker.recordTrail(2);
                return true;
            } else
            {
                return false;
            }
        }
        // Simple rule for states 9 and 4: move in the sign of dx if that exit is open and not a
        // reversal.
        if(dx > 0 && (exits & 8) > 0 && (force || walker.direction != 2))
        {
            walker.direction = 8;
            walker.recordTrail(8);
            return true;
        }
        if(dx < 0 && (exits & 2) > 0 && (force || walker.direction != 8))
        {
            walker.direction = 2;
            walker.recordTrail(2);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Vertical twin of tryMoveX. It looks up and down the walker's column for a junction with an
     * exit toward the target's side (2 when the target is to the left, 8 when to the right) whose
     * horizontal link does not overshoot |dx|. It then turns up or down toward the best one, or
     * uses the sign of dy alone in game states 9 and 4. It returns true only after setting and
     * recording a new direction.
     */
    private final boolean tryMoveY(Walker walker, int exits, int dx, int dy, boolean force, int target[], boolean always)
    {
        if(state != 9 && state != 4)
        {
            Junction nearest = null;
            int searchDir = 0;
            int tile[];
            int fromX = (tile = pixelToTile(walker.position[0], walker.position[1]))[0];
            int fromY = tile[1];
            int targetTile[];
            int toX = (targetTile = pixelToTile(target[0], target[1]))[0];
            int toY = targetTile[1];
            // A first-choice call skips vertical moves when dy is 0, or when the walker shares the
            // target's row but not its column.
            if(!always && (dy == 0 || fromY == toY && fromX != toX))
                return false;
            // A target to the left searches for junctions that open left (2), using nearest as the
            // target's junction or the first junction to its right. A target to the right mirrors
            // this with 8 and the first junction to its left.
            if(target[0] < walker.position[0])
            {
                if((nearest = junctions[toX][toY]) == null)
                    nearest = findRightNode(toX, toY, 30);
                searchDir = 2;
            } else
            if(target[0] > walker.position[0])
            {
                if((nearest = junctions[toX][toY]) == null)
                    nearest = findLeftNode(toX, toY, 30);
                searchDir = 8;
            }
            int dir;
            if(fromX == toX)
            {
                if(target[1] < walker.position[1])
                    dir = 4;
                else
                    dir = 16;
            } else
            if(nearest != null && nearest.tileX == fromX)
            {
                if(nearest.y < walker.position[1])
                    dir = 4;
                else
                    dir = 16;
            } else
            {
                // Scans upward first and takes the first fitting junction, then downward, keeping
                // a lower one only if its y is strictly closer to target y. With no candidate at
                // all, dir falls to down (16).
                int best = Integer.MAX_VALUE;
                Junction chosen = null;
                Junction node;
                if((node = junctions[fromX][fromY]) == null || (node.exits & searchDir) == 0)
                    node = findUpNode(fromX, fromY, searchDir);
                while(node != null)
                {
                    Junction next;
                    if(Math.abs((next = searchDir == 2 ? node.left : node.right).x - node.x) > Math.abs(dx) && (next.tileX != toX || next.tileY != toY))
                    {
                        node = findUpNode(fromX, node.tileY, searchDir);
                        continue;
                    }
                    best = Math.abs(node.y - target[1]);
                    chosen = node;
                    node = null;
                }
                Junction other = findDownNode(fromX, fromY, searchDir);
                while(other != null)
                {
                    Junction next;
                    if(Math.abs((next = searchDir == 2 ? other.left : other.right).x - other.x) > Math.abs(dx) && (next.tileX != toX || next.tileY != toY) || Math.abs(other.y - target[1]) >= best)
                    {
                        other = findDownNode(fromX, other.tileY, searchDir);
                        continue;
                    }
                    best = Math.abs(other.y - target[1]);
                    chosen = other;
                    other = null;
                }
                // A candidate level with the walker or above it sends the walker up.
                if(chosen != null && chosen.y <= walker.position[1])
                    dir = 4;
                else
                    dir = 16;
            }
            // Applied only through an open exit, and a reversal only when force is set.
            if(dir == 16 && (exits & 0x10) > 0 && (force || walker.direction != 4))
            {
                walker.direction = 16;
                walker.recordTrail(16);
                return true;
            }
            if(dir == 4 && (exits & 4) > 0 && (force || walker.direction != 16))
            {
                walker.direction = 4;
                walker.recordTrail(4);
                return true;
            } else
            {
                return false;
            }
        }
        // Simple rule for game states 9 and 4: move in the sign of dy through an open,
        // non-reversing exit.
        if(dy > 0 && (exits & 0x10) > 0 && (force || walker.direction != 4))
        {
            walker.direction = 16;
            walker.recordTrail(16);
            return true;
        }
        if(dy < 0 && (exits & 4) > 0 && (force || walker.direction != 16))
        {
            walker.direction = 4;
            walker.recordTrail(4);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Random non-reversing choice among the junction's exits.
     */
    private final void applyDirection(Walker walker, Junction junction)
    {
        chooseDirectionFor(walker, junction.exits);
    }

    /**
     * Sets a random direction from the exits mask. The reverse of the current heading is masked
     * out first; the full mask is used again only when that leaves nothing. exits must contain at
     * least one of bits 2, 4, 8 or 16.
     */
    private static void chooseDirectionFor(Walker walker, int exits)
    {
        // Never pick the reverse of the current direction, unless a dead end leaves no other way
        int open = exits;
        switch(walker.direction)
        {
        case 2:
            exits &= ~8;
            break;

        case 4:
            exits &= ~0x10;
            break;

        case 8:
            exits &= ~2;
            break;

        case 16:
            exits &= ~4;
            break;

        default:
            break;
        }
        // Dead end: the masked set is empty, so reversing is allowed.
        if(exits == 0)
            exits = open;
        // Starts at a random bit among 2, 4, 8 and 16 and moves to the next bit, wrapping from 16
        // back to 2, until it finds an allowed exit. For example, heading right (8) with exits
        // 2|8|16: left is removed, leaving 8|16; a start at 4 misses, 8 hits, so the walker keeps
        // going right.
        int dir = 2 << GameCanvas.nextRandom(4);
        while((dir & exits) == 0)
            if((dir <<= 1) > 16)
                dir = 2;
        walker.direction = dir;
    }

    /**
     * Frightened flee along x: the player to the left (dx < 0) sends the ghost right, the player
     * to the right sends it left. It never reverses, and it does not record the trail.
     */
    private static boolean turnIfOpenX(Walker walker, int exits, int dx)
    {
        if(dx < 0 && (exits & 8) > 0 && walker.direction != 2)
        {
            walker.direction = 8;
            return true;
        }
        if(dx > 0 && (exits & 2) > 0 && walker.direction != 8)
        {
            walker.direction = 2;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Frightened flee along y: the player above (dy < 0) sends the ghost down, the player below
     * sends it up. It never reverses.
     */
    private static boolean turnIfOpenY(Walker walker, int exits, int dy)
    {
        if(dy < 0 && (exits & 0x10) > 0 && walker.direction != 4)
        {
            walker.direction = 16;
            return true;
        }
        if(dy > 0 && (exits & 4) > 0 && walker.direction != 16)
        {
            walker.direction = 4;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Pixel centre of a tile, written into the shared scratchCoord. With tileW = tileH = 12, tile
     * (3, 5) gives (42, 66). The array is overwritten by the next tileCenter or pixelToTile call,
     * so callers read it at once.
     */
    private int[] tileCenter(int x, int y)
    {
        scratchCoord[0] = x * tileW + tileW / 2;
        scratchCoord[1] = y * tileH + tileH / 2;
        return scratchCoord;
    }

    /**
     * Tile holding a pixel, by integer division; with 12 px tiles, (42, 66) maps to (3, 5). It
     * shares scratchCoord with tileCenter, so a result is lost as soon as either helper is called
     * again.
     */
    public final int[] pixelToTile(int x, int y)
    {
        scratchCoord[0] = x / tileW;
        scratchCoord[1] = y / tileH;
        return scratchCoord;
    }

    /**
     * Empties the per-level sprite lists and counters before loading a level. levelStartScore is
     * captured from the running score so levelScore can later be measured from this point. Setting
     * mazeTiles to null makes loadLevel rebuild the maze tile animations.
     */
    private final void resetLists()
    {
        fluffles = new Vector();
        ghosts = new Vector();
        bonusItems = new Vector();
        pendingAnimations = 0;
        powerUpCount = 0;
        levelStartScore = score;
        mazeTiles = null;
        System.gc();
    }

    /**
     * Starts the current level: resets the chain and the deaths, loads the map, works out the
     * highest score the level allows, redraws the maze and spawns the player.
     */
    private final void startLevel()
    {
        chainCount = 0;
        setItemValue("chain", 10);
        if(!themePlaying)
        {
            themePlaying = true;
            playTheme();
        }
        deaths = 0;
        gemCounts = new int[4];
        showLevelLabel();
        resetLists();
        loadLevel(level);
        // perfectScore counts one point per dot, because onCollision adds 1 for each dot eaten.
        perfectScore = 0;
        perfectScore += totalDots;
        // Each power-up allows eating every ghost once, worth 25, 50, 75 and so on. For example, 2
        // power-ups and 3 ghosts add 2 × (25 + 50 + 75) = 300.
        for(int remaining = powerUpCount; remaining > 0; remaining--)
        {
            int multiplier = 1;
            for(int k = 0; k < ghosts.size(); k++)
            {
                perfectScore += multiplier * 25;
                multiplier++;
            }
        }

        // Each bonus item of type 22 to 25 spawns 4, 6, 8 or 10 gems, and the k-th gem of a group
        // scores 10 × k. A group of 4 therefore adds 10 + 20 + 30 + 40 = 100.
        Enumeration enumeration = bonusItems.elements();
        while(enumeration.hasMoreElements())
        {
            Screen item = (Screen)enumeration.nextElement();
            int gemCount = 0;
            switch(item.attrs[2])
            {
            case 22:
                gemCount = 4;
                break;

            case 23:
                gemCount = 6;
                break;

            case 24:
                gemCount = 8;
                break;

            case 25:
                gemCount = 10;
                break;

            default:
                break;
            }
            int multiplier = 1;
            for(int k = gemCount; k > 0; k--)
            {
                perfectScore += multiplier * 10;
                multiplier++;
            }
        }

        // Fluffles score like a chain within their colour: with three fluffles of one colour, 10 +
        // 20 + 30 = 60.
        int colorCounts[] = new int[4];
        Enumeration fluffleEnum = fluffles.elements();
        while(fluffleEnum.hasMoreElements())
            colorCounts[((Walker)fluffleEnum.nextElement()).color]++;
        for(int color = 0; color < 4; color++)
        {
            int multiplier = 1;
            for(int k = colorCounts[color]; k > 0; k--)
            {
                perfectScore += multiplier * 10;
                multiplier++;
            }
        }

        drawMaze();
        // Reseeds GameCanvas's generator from the level number before play; drawMaze has already
        // reseeded it for its own decoration.
        GameCanvas.setRandomSeed(level);
        levelScore = 0;
        // Every start except the first in this instance sets up a transition using half a grid
        // cell as its step.
        if(!firstStart)
        {
            config.transition = 1;
            config.transitionStep = ArcadeGame.gridSize / 2;
        }
        showLevelPending = true;
        firstStart = false;
        startPlaying();
    }

    /**
     * Spawns the player on the start tile and waits for the first direction key. When the last
     * life is gone (loseLife leaves lives at -1), it calls startPulse instead and spawns nothing.
     */
    private final void startPlaying()
    {
        if(lives == -1)
        {
            startPulse(35, 48);
            return;
        }
        if(!themePlaying)
        {
            themePlaying = true;
            playTheme();
        }
        // The spawn effect plays the death animation backwards from its last frame. appear
        // (spawnAnim) is parented to spawnEnd, which is parented to playerSpawnAnim, each limited
        // to one loop.
        Animation spawnEnd;
        (spawnEnd = deathAnim.copy()).setFrame(spawnEnd.getFrames().length - 1);
        spawnEnd.playReverse(4);
        spawnEnd.setMode(1);
        spawnEnd.setLoopLimit(1);
        spawnEnd.setParent(playerSpawnAnim);
        Animation appear;
        (appear = spawnAnim.copy()).setFrame(0);
        appear.setParent(spawnEnd);
        appear.setLoopLimit(1);
        // Depth 5000 and walker state 8 (steerable, see onJunction and onUpdate) mark the player;
        // its trail starts empty.
        int center[] = tileCenter(startTile[0], startTile[1]);
        player = new Walker(center[0], center[1], appear, this);
        player.listener = this;
        player.attrs[2] = 7;
        player.depth = 5000;
        player.state = 8;
        player.clearTrail();
        pendingDirection = -1;
        mazeLayer.add(player);
        directionCursor = new Screen(arrowAnim);
        directionCursor.hide();
        updateIndicator();
        mazeLayer.add(directionCursor);
        // Collects the open neighbours of the start tile in the same direction bits (4 up, 16
        // down, 2 left, 8 right), checking grid bounds 0 to 20. steer uses them to ignore first
        // keys that point into a wall.
        openDirections = 0;
        if(startTile[1] > 0 && (tiles[startTile[0]][startTile[1] - 1] & 1) > 0)
            openDirections |= 4;
        if(startTile[1] < 20 && (tiles[startTile[0]][startTile[1] + 1] & 1) > 0)
            openDirections |= 0x10;
        if(startTile[0] > 0 && (tiles[startTile[0] - 1][startTile[1]] & 1) > 0)
            openDirections |= 2;
        if(startTile[0] < 20 && (tiles[startTile[0] + 1][startTile[1]] & 1) > 0)
            openDirections |= 8;
        // Places one blinking hint arrow per open direction, one and a half tiles from the player;
        // with 12 px tiles that is 18 px.
        directionHints = new Container();
        int playerPos[] = player.position;
        if((openDirections & 2) > 0)
        {
            Screen hint;
            (hint = new Screen(playerPos[0], playerPos[1], hintLeft)).setRight(playerPos[0] - (tileW + tileW / 2));
            directionHints.add(hint);
        }
        if((openDirections & 8) > 0)
        {
            Screen hint;
            (hint = new Screen(playerPos[0], playerPos[1], hintRight)).setLeft(playerPos[0] + (tileW + tileW / 2));
            directionHints.add(hint);
        }
        if((openDirections & 0x10) > 0)
        {
            Screen hint;
            (hint = new Screen(playerPos[0], playerPos[1], hintDown)).setTop(playerPos[1] + (tileH + tileH / 2));
            directionHints.add(hint);
        }
        if((openDirections & 4) > 0)
        {
            Screen hint;
            (hint = new Screen(playerPos[0], playerPos[1], hintUp)).setBottom(playerPos[1] - (tileH + tileH / 2));
            directionHints.add(hint);
        }
        directionHints.setState(Assets.blinkState);
        mazeLayer.add(directionHints);
        // State 3 holds everything still until steer accepts a key; steer then calls
        // resumeMovement.
        state = 3;
    }

    /**
     * Turns a key into pendingDirection (0 left, 1 up, 2 right, 3 down). action is the key just
     * pressed, or -1 when onUpdate polls each tick, in which case only keys held through
     * config.isKeyDown count. The checks run in the order left, up, right, down, so the first key
     * that qualifies wins. In state 3 a key toward a closed side is skipped and the next key is
     * checked.
     */
    private final void steer(int action)
    {
        boolean handled = false;
        if(action != Canvas.LEFT && !config.isKeyDown(Canvas.LEFT) || state == 3 && (openDirections & 2) <= 0)
        {
            if(action != Canvas.UP && !config.isKeyDown(Canvas.UP) || state == 3 && (openDirections & 4) <= 0)
            {
                if(action != Canvas.RIGHT && !config.isKeyDown(Canvas.RIGHT) || state == 3 && (openDirections & 8) <= 0)
                {
                    if((action == Canvas.DOWN || config.isKeyDown(Canvas.DOWN)) && (state != 3 || (openDirections & 0x10) > 0))
                    {
                        pendingDirection = 3;
                        handled = true;
                    }
                } else
                {
                    pendingDirection = 2;
                    handled = true;
                }
            } else
            {
                pendingDirection = 1;
                handled = true;
            }
        } else
        {
            pendingDirection = 0;
            handled = true;
        }
        // Before the player has moved (state 3), the first accepted key sets the heading directly
        // and starts play, since there is no junction yet to apply it at.
        if(state == 3 && handled)
        {
            switch(pendingDirection)
            {
            case 0:
                player.direction = 2;
                break;

            case 1:
                player.direction = 4;
                break;

            case 2:
                player.direction = 8;
                break;

            case 3:
                player.direction = 16;
                break;

            default:
                break;
            }
            resumeMovement();
        }
        // The arrow cursor follows every change, including when no key was accepted.
        updateIndicator();
    }

    /**
     * Puts the level into play (state 1). It drops the hint arrows, shows the direction cursor and
     * starts the enemies.
     */
    private final void resumeMovement()
    {
        state = 1;
        // The same seed as in startLevel, so the ghosts' first random choices repeat each time a
        // level is started or restarted.
        GameCanvas.setRandomSeed(level);
        directionHints.remove();
        directionCursor.show();
        Enumeration enumeration = ghosts.elements();
        while(enumeration.hasMoreElements())
        {
            Walker ghost = (Walker)enumeration.nextElement();
            switch(ghost.attrs[2])
            {
            // Ghosts pick a random opening from where they stand.
            case 13:
                ghost.direction = 0;
                ghost.state = 13;
                ghost.resetMove();
                chooseDirectionFor(ghost, getOpenings(ghost.position[0], ghost.position[1]));
                continue;

            // Type 15 walkers are reviving and keep waiting for their animation to finish
            // (onAnimationEnd and onAction restore them).
            case 15:
                continue;

            // Blockers set off by their map code in value slot 1: codes 46 and 45 start left, any
            // other code starts right.
            default:
                ghost.state = 13;
                ghost.resetMove();
                if(ghost.getValue(1) != 46 && ghost.getValue(1) != 45)
                {
                    ghost.direction = 8;
                    continue;
                }
                ghost.direction = 2;
                continue;
            }
        }
    }

    /**
     * Places the arrow cursor against the side of the player that pendingDirection points to; with
     * no request (-1) it sits above the player like an up request. The arrow frame is the request
     * index, or 1 when there is none.
     */
    private final void updateIndicator()
    {
        switch(pendingDirection)
        {
        case -1:
        case 1:
            directionCursor.position[0] = player.position[0];
            directionCursor.setBottom(player.getBounds()[1]);
            break;

        case 0:
            directionCursor.position[1] = player.position[1];
            directionCursor.setRight(player.getBounds()[0]);
            break;

        case 2:
            directionCursor.position[1] = player.position[1];
            directionCursor.setLeft(player.getRight());
            break;

        case 3:
            directionCursor.position[0] = player.position[0];
            directionCursor.setTop(player.getBottom());
            break;

        default:
            break;
        }
        arrowAnim.setFrame(pendingDirection >= 0 ? pendingDirection : 1);
    }

    /**
     * Turns a collected or expired gem into a one-shot sparkle. The listener is removed and the
     * type set to 0, so this class's callbacks no longer treat the sprite as a gem.
     */
    private void resetSprite(Screen screen)
    {
        screen.listener = null;
        Animation sparkle;
        (sparkle = sparkleAnim.copy()).setLoopLimit(1);
        screen.setAnimation(sparkle);
        screen.attrs[2] = 0;
    }

    // Power-up eaten: the ghosts become frightened
    private void eatPowerUp(Screen screen)
    {
        // The counter feeds the growing reward for each ghost eaten under this power-up (25 ×
        // count in onCollision).
        ghostsEaten = 0;
        Assets.playSound(ghostReleaseSoundId, 1);
        frightened = true;
        // Counted down once per updateGame in state 1: ghosts start flashing at 100 and recover at
        // 0, so 500 gives 400 steady ticks and 100 flashing ones. Each ghost eaten adds 25.
        frightenTimer = 500;
        screen.remove();
        Enumeration enumeration = ghosts.elements();
        while(enumeration.hasMoreElements())
        {
            Walker ghost;
            // Flag 32768 marks a frightened walker; ghosts that already carry it are skipped, so a
            // second power-up does not reverse them again.
            if(!(ghost = (Walker)enumeration.nextElement()).hasFlag(32768))
            {
                switch(ghost.attrs[2])
                {
                case 13:
                case 17:
                case 18:
                    frighten(ghost);
                    continue;

                // A reviving walker (type 15) not flagged 512 switches to the frightened revive
                // frames and gets flag 32768, so that restoreWalker frightens it when it comes
                // back.
                case 15:
                    if(!ghost.hasFlag(512))
                    {
                        switch(ghost.originalType)
                        {
                        case 17:
                        case 18:
                            ghost.animation.setFrames(scaredBlockerReviveAnim.getFrames());
                            break;

                        default:
                            ghost.animation.setFrames(scaredGhostReviveAnim.getFrames());
                            break;
                        }
                        ghost.setFlag(32768, true);
                    }
                    continue;

                default:
                    continue;
                }
            }
        }
    }

    /**
     * Frightens one walker. Ghosts turn round and drop to scaredSpeed (0.9 × the lowest ghost
     * speed, from initScreen). Blockers only change their look and flag, keeping their speed and
     * route.
     */
    private final void frighten(Walker walker)
    {
        switch(walker.attrs[2])
        {
        case 13:
            walker.setAnimation(scaredGhostAnim);
            walker.tryReverse();
            walker.setFlag(32768, true);
            walker.pendingMove = scaredSpeed;
            return;

        case 17:
        case 18:
            walker.setAnimation(scaredBlockerAnim);
            walker.setFlag(32768, true);
            break;

        default:
            break;
        }
    }

    /**
     * Counts the fluffles chained behind the player through follower links: 0 with none, 3 for
     * player → A → B → C.
     */
    private int pathLength()
    {
        int count = 0;
        for(Walker walker = player; walker.follower != null; walker = walker.follower)
            count++;

        return count;
    }

    // Sends a ghost out of the maze
    private void releaseGhost(Walker walker)
    {
        // A walker already released (type 21) is left alone, so being eaten and a cleared level
        // never release it twice.
        if(walker.attrs[2] == 21)
            return;
        // A released walker becomes type 21, moves up at maxGhostSpeed + minGhostSpeed in walker
        // state 14, and is no longer steered at junctions. onRemoved's case 21 counts it off once
        // it is gone.
        walker.scheduleEvent(0, (byte)0);
        switch(walker.attrs[2])
        {
        case 13:
            walker.setAnimation(ghostExitAnim.copy());
            break;

        default:
            walker.setAnimation(blockerExitAnim.copy());
            break;
        }
        walker.attrs[2] = 21;
        walker.direction = 4;
        walker.pendingMove = maxGhostSpeed + minGhostSpeed;
        walker.state = 14;
    }

    /**
     * Swaps a bonus item for count gems. The item is removed with a sparkle, and the gems are
     * spread over distinct random open tiles that have neither bit 0x2000 nor the fluffle-home bit
     * 0x4000.
     */
    private void spawnBonusGroup(Screen screen, int count)
    {
        screen.remove();
        Assets.playSound(ghostReleaseSoundId, 1);
        Animation sparkle;
        (sparkle = sparkleAnim.copy()).setLoopLimit(1);
        sparkle.setParent(null);
        Screen burst;
        (burst = new Screen(screen.position[0], screen.position[1], sparkle)).depth = 3500;
        mazeLayer.add(burst);
        // Lists the candidate tiles once. Each pick is removed from the list, so no two gems share
        // a tile.
        Vector freeTiles = new Vector();
        for(int x = 0; x < 21; x++)
        {
            for(int y = 0; y < 21; y++)
            {
                if((tiles[x][y] & 1) > 0 && (tiles[x][y] & 0x2000) == 0 && (tiles[x][y] & 0x4000) == 0)
                    freeTiles.addElement(new int[] {x, y});
            }

        }

        for(int k = 0; k < count; k++)
        {
            int index = GameCanvas.nextRandom(freeTiles.size());
            int tile[] = (int[])freeTiles.elementAt(index);
            freeTiles.removeElementAt(index);
            int center[] = tileCenter(tile[0], tile[1]);
            Screen gem;
            (gem = new Screen(center[0], center[1], gemSpawnAnim)).setBottom(0);
            gem.attrs[2] = 26;
            // Value slot 0 is copied from the item and used as the gem group's index into
            // gemCounts; it has to lie in 0 to 3.
            gem.setValue(0, screen.getValue(0));
            // The gem enters with its bottom at the top of the maze layer. The ActionMenu control
            // is given the centre row of its tile, and its depth grows with that row.
            gem.depth = 2000 + center[1];
            gem.listener = this;
            gem.setFlag(32768, false);
            // Gems expire: event 3 arrives after 400 + 20 × count ticks (480 for 4 gems). onAction
            // then schedules event 4, which clears the group's count and removes the gem.
            gem.scheduleEvent(400 + count * 20, (byte)3);
            mazeLayer.add(gem);
            ValueControl drop;
            (drop = new ActionMenu(gem)).setParam(21100213, GameCanvas.toFixed(center[1]));
            drop.setParam(21100211, GameCanvas.fixedOne * 3);
            drop.setParam(21100214, 4);
            gem.addControl(drop);
        }

    }

    /**
     * Brings a reviving walker back as its original type from buildMap. Ghosts pick a random
     * opening, blockers set off by their map code as in resumeMovement, and a walker still flagged
     * 32768 is frightened again at once.
     */
    private void restoreWalker(Walker walker)
    {
        short type = walker.originalType;
        walker.attrs[2] = type;
        walker.resetMove();
        switch(walker.attrs[2])
        {
        case 13:
            chooseDirectionFor(walker, getOpenings(walker.position[0], walker.position[1]));
            walker.setAnimation(ghostAnim);
            break;

        case 17:
        case 18:
            if(walker.getValue(1) != 46 && walker.getValue(1) != 45)
                walker.direction = 8;
            else
                walker.direction = 2;
            walker.setAnimation(blockerAnim);
            break;

        default:
            break;
        }
        if(walker.hasFlag(32768))
            frighten(walker);
    }

    /**
     * Adds a touched fluffle to the end of the chain. It first chases the player and then each
     * follower in turn (walker state 16) until it reaches its own place; catchingUp counts such
     * fluffles.
     */
    private void attachFluffle(Walker fluffle)
    {
        // A new member may break colour groups, so the next sort tile (31) is allowed to sort
        // again.
        sortDone = false;
        catchingUp++;
        fluffle.waiting = false;
        fluffle.setAnimation(fluffleAnims[fluffle.color].copy());
        fluffle.clearTrail();
        // The marker set up by attachMarker is removed once the fluffle joins.
        if(fluffle.linked != null)
            ((Screen) (fluffle.linked)).remove();
        fluffle.scheduleEvent(0, (byte)0);
        Walker tail;
        // Walks to the current tail; the new fluffle is linked after it.
        for(tail = player; tail.follower != null; tail = tail.follower);
        fluffle.previous = tail;
        tail.follower = fluffle;
        // One below the tail's depth, so each new member sorts behind the one ahead of it;
        // sortByDepth applies the order.
        fluffle.depth = tail.depth - 1;
        mazeLayer.sortByDepth();
        fluffle.alignTo(player, true);
        fluffle.state = 16;
        fluffle.catchUpTarget = player;
        fluffle.pendingMove = baseSpeed;
        fluffle.pendingMove = 0L;
    }

    /**
     * Sends a fluffle home: it leaves the chain (its own links are cleared), walks toward its
     * origin in walker state 7 at the given speed, and blinks at a random one of its first three
     * frames.
     */
    private void respawn(Walker walker, long speed)
    {
        // Only this walker's links are cleared; loseLife calls this for every fluffle away from
        // home, so the chain is taken apart as a whole.
        walker.previous = null;
        walker.follower = null;
        walker.state = 7;
        walker.pendingMove = speed;
        walker.pendingTarget[0] = walker.origin[0];
        walker.pendingTarget[1] = walker.origin[1];
        walker.trail.removeAllElements();
        walker.setAnimation(fluffleAnims[walker.color].copy());
        walker.animation.setFrame(GameCanvas.nextRandom(3));
        // A time limit for the walk home: event 9 after 256 ticks makes onAction teleport the
        // fluffle to its origin.
        walker.scheduleEvent(256, (byte)9);
    }

    /**
     * Text for a direction bit, for logging; any other value gives "UNKNOWN " followed by the
     * number.
     */
    public static String directionName(int dir)
    {
        switch(dir)
        {
        case 2:
            return "LEFT";

        case 4:
            return "UP";

        case 8:
            return "RIGHT";

        case 16:
            return "DOWN";
        }
        return (new StringBuffer()).append("UNKNOWN ").append(dir).toString();
    }

    /**
     * Returns the open directions for a pixel position. A walker off-centre on both axes gets -1
     * (every bit set), off-centre only in x gets 10 (left|right), off-centre only in y gets 20
     * (up|down). On a tile centre it gets the open neighbours. For example, with 12 px tiles, (45,
     * 66) lies in tile (3, 5), whose centre is (42, 66), so the result is 10.
     */
    public final int getOpenings(int x, int y)
    {
        // The tile indices are copied out before tileCenter reuses the shared scratchCoord.
        int tile[];
        int tileX = (tile = pixelToTile(x, y))[0];
        int tileY = tile[1];
        int center[] = tileCenter(tileX, tileY);
        if(x != center[0] && y != center[1])
            return -1;
        if(x != center[0])
            return 10;
        if(y != center[1])
            return 20;
        int openings = 0;
        if(tileY > 0 && (tiles[tileX][tileY - 1] & 1) > 0)
            openings = 4;
        if(tileY < 20 && (tiles[tileX][tileY + 1] & 1) > 0)
            openings |= 0x10;
        if(tileX > 0 && (tiles[tileX - 1][tileY] & 1) > 0)
            openings |= 2;
        if(tileX < 20 && (tiles[tileX + 1][tileY] & 1) > 0)
            openings |= 8;
        return openings;
    }

    /**
     * Paints every sprite in mazeLayer into the maze image at the layer's y offset, then removes
     * it, leaving a still picture of the scene under the dialogs.
     */
    private final void drawSprites()
    {
        for(Screen screen = mazeLayer.getFirst(); screen != null; screen = screen.next)
        {
            screen.paint(0, mazeLayer.position[1], mazeGraphics);
            screen.remove();
        }

    }

    /**
     * Handles the player being caught. It saves progress, or clears the save on the last life,
     * then starts the death sequence in state 9: the player's death effect and every walker sent
     * home each add one to pendingAnimations, and onPathEnd starts play again when the count drops
     * to zero.
     */
    private void loseLife()
    {
        lives--;
        deaths++;
        // Saving runs while lives are left; after the last one the save is cleared instead.
        // Failures are ignored so the death sequence always runs.
        if(lives >= 0)
            try
            {
                saveProgress();
            }
            catch(Exception exception) { }
        else
            try
            {
                config.clearSave();
            }
            catch(Exception exception) { }
        if(lives >= 0)
            setItemValue("lives", lives);
        // Frightened mode ends at once, so ghosts reset below cannot be eaten on the way home.
        state = 9;
        pendingAnimations = 0;
        frightenTimer = 0;
        frightened = false;
        player.pendingMove = 0L;
        player.setAnimation(deathAnim);
        directionCursor.hide();
        // After 8 ticks, with type 33 and this class as listener, onAction's case 33 replaces the
        // player with crumbs and counts it off.
        player.scheduleEvent(8, (byte)7);
        player.listener = this;
        player.attrs[2] = 33;
        pendingAnimations++;
        // Each fluffle not parked at home (walker state 1) is turned round and sent home by
        // respawn, adding one pending animation.
        Enumeration enumeration = fluffles.elements();
        while(enumeration.hasMoreElements())
        {
            Walker fluffle;
            if((fluffle = (Walker)enumeration.nextElement()).state != 1)
            {
                System.out.println((new StringBuffer()).append("Sending fluffle home ").append(fluffle).toString());
                fluffle.tryReverse();
                fluffle.scheduleEvent(0, (byte)0);
                fluffle.recording = true;
                respawn(fluffle, deathSpeed);
                pendingAnimations++;
            }
        }

        // Ghosts and blockers (types 13, 17, 18) lose the frightened look, turn round and head to
        // their origin at deathSpeed in walker state 11. Event 11 after 256 ticks teleports any
        // that are still on the way. Walkers of other types, such as reviving or released ones,
        // are not waited for.
        Enumeration ghostEnum = ghosts.elements();
        while(ghostEnum.hasMoreElements())
        {
            Walker ghost = (Walker)ghostEnum.nextElement();
            switch(ghost.attrs[2])
            {
            case 13:
            case 17:
            case 18:
                if(ghost.hasFlag(32768))
                {
                    ghost.setFlag(32768, false);
                    switch(ghost.originalType)
                    {
                    case 13:
                        ghost.setAnimation(ghostAnim);
                        break;

                    case 17:
                    case 18:
                        ghost.setAnimation(blockerAnim);
                        break;

                    default:
                        break;
                    }
                }
                ghost.tryReverse();
                ghost.state = 11;
                ghost.pendingMove = deathSpeed;
                ghost.pendingTarget[0] = ghost.origin[0];
                ghost.pendingTarget[1] = ghost.origin[1];
                ghost.trail.removeAllElements();
                ghost.scheduleEvent(256, (byte)11);
                pendingAnimations++;
                continue;

            default:
                continue;
            }
        }

        // Clearing themePlaying lets startPlaying or startLevel start the theme again.
        themePlaying = false;
        if(lives < 0)
        {
            GameCanvas.manager.stopAll();
            Assets.playSound(gameOverSoundId, 1);
            return;
        } else
        {
            GameCanvas.manager.stopAll();
            Assets.playSound(lifeLostSoundId, 1);
            return;
        }
    }

    /**
     * Reloads and redraws the current level behind the level-select dialog, then bakes its sprites
     * into the maze image so the preview needs no live sprites.
     */
    private final void resetView()
    {
        resetLists();
        loadLevel(level);
        drawMaze();
        drawSprites();
    }

    /**
     * Redraws the level-select text into the existing dialogImage over a fresh backdrop sized to
     * levelSelectBounds. The dialog created in startNewGame must still be open, because this only
     * repaints its image.
     */
    private void showLevelSelect()
    {
        String text = levelText(level);
        Cursor layout = new Cursor(-1, 3, 58, Assets.gameWidth - (ArcadeGame.gridSize << 1));
        RectWidget widget = new TextLabel(gameFont, layout, text, new int[] {
            ArcadeGame.gridSize, ArcadeGame.gridSize, ArcadeGame.gridSize, ArcadeGame.gridSize
        });
        widget.filled = false;
        Screen selected;
        (selected = new Screen(new Animation((TextLabel)widget))).position[0] = dialogImage.getWidth() / 2;
        selected.setTop(0);
        Graphics graphics = dialogImage.getGraphics();
        drawBackdrop(graphics, levelSelectBounds);
        selected.paint(0, 0, graphics);
    }

    /**
     * Builds the level-select text: the prompt, the 1-based level number, the best score for that
     * level and a perfect or could-do-better line taken from levelStats[levelIndex][1]. levelIndex
     * must be within 0 to 50.
     */
    private String levelText(int levelIndex)
    {
        StringBuffer stringbuffer;
        (stringbuffer = new StringBuffer()).append(config.getProperty("M_SELECT_START_LEVEL"));
        stringbuffer.append(" \n \n ");
        stringbuffer.append((new StringBuffer()).append(config.getProperty("G_LEVEL")).append(":").append(String.valueOf(levelIndex + 1)).toString());
        stringbuffer.append(" \n \n ");
        stringbuffer.append((new StringBuffer()).append(config.getProperty("M_BEST_SCORE")).append(":").append(String.valueOf(bestScores[levelIndex])).toString());
        stringbuffer.append(" \n \n ");
        if(levelStats[levelIndex][1])
            stringbuffer.append(config.getProperty("M_PERFECT_SCORE"));
        else
            stringbuffer.append(config.getProperty("M_COULD_DO_BETTER"));
        return stringbuffer.toString();
    }

    /**
     * Shows the end-of-level dialog over a frozen maze (state 8). Type 32 routes its later events
     * to onControlEvent, onAction and onRemoved.
     */
    private void showLevelComplete()
    {
        drawSprites();
        state = 8;
        StringBuffer message;
        (message = new StringBuffer()).append(config.getProperty("G_LEVEL_COMPLETE"));
        message.append(" \n \n ");
        // levelScore was measured in onCollision before the 100-point perfect bonus was added, so
        // the bonus is added back for display. For example, 240 with a perfect score of 240 shows
        // 340.
        message.append((new StringBuffer()).append(config.getProperty("G_SCORE")).append(":").append(levelScore + (levelScore >= perfectScore ? 100 : 0)).toString());
        message.append(" \n \n ");
        if(levelScore >= perfectScore)
            message.append(config.getProperty("M_PERFECT_SCORE"));
        else
        if(levelScore <= perfectScore)
            message.append(config.getProperty("M_COULD_DO_BETTER"));
        dialog = showDialog(message.toString(), null);
        dialog.attrs[2] = 32;
        dialog.listener = this;
    }

    /**
     * Wraps text in an unfilled label as wide as the game area minus two grid cells, padded by one
     * grid cell on each side, and shows it with showDialogFor.
     */
    private final Screen showDialog(String text, int bounds[])
    {
        Cursor layout = new Cursor(-1, 3, 58, Assets.gameWidth - (ArcadeGame.gridSize << 1));
        RectWidget widget = new TextLabel(gameFont, layout, text, new int[] {
            ArcadeGame.gridSize, ArcadeGame.gridSize, ArcadeGame.gridSize, ArcadeGame.gridSize
        });
        widget.filled = false;
        return showDialogFor(new Screen(new Animation((TextLabel)widget)), bounds);
    }

    /**
     * Multiplies a FixedMath value by gridSize / 18. With gridSize 12 the factor is 2/3, so a
     * speed of 3.0 becomes 2.0.
     */
    private static int scale(int value)
    {
        return GameCanvas.fixedMul(value, GameCanvas.fixedDiv(GameCanvas.toFixed(ArcadeGame.gridSize), GameCanvas.toFixed(18)));
    }

    /**
     * Renders content into a new image of the given size (or the content's own bounds when null),
     * over the backdrop, and puts that image in a Container that starts with its bottom at the top
     * edge and centred. An ActionMenu control is set to bring it to half the game height, with
     * rates scaled by scale(). The dialog sits in a holder sized to the area above the HUD.
     */
    private final Screen showDialogFor(Screen content, int bounds[])
    {
        if(bounds == null)
            bounds = content.getBounds();
        // The image is rebuilt on each call; showLevelSelect later repaints this same image.
        dialogImage = GameCanvas.createBlankImage(bounds[2], bounds[3], 0);
        Graphics graphics = dialogImage.getGraphics();
        content.position[0] = dialogImage.getWidth() / 2;
        content.setTop(0);
        content.getBounds();
        drawBackdrop(graphics, bounds);
        content.paint(0, 0, graphics);
        Screen image = new Screen(new Animation(dialogImage));
        dialog = new Container();
        ((Container)dialog).add(image);
        dialog.setBottom(0);
        dialog.position[0] = Assets.gameWidth / 2;
        ValueControl slide;
        (slide = new ActionMenu(dialog)).setParam(21100213, GameCanvas.toFixed(Assets.gameHeight / 2));
        slide.setParam(21100211, scale(GameCanvas.fixedOne * 3));
        slide.setParam(21100212, scale(slide.getParam(21100212)));
        slide.setParam(21100210, scale(slide.getParam(21100210)));
        slide.setParam(21100214, 4);
        dialog.addControl(slide);
        dialog.setLimits(0, Integer.MIN_VALUE, Assets.gameWidth, Assets.gameHeight + bounds[3] / 2 + (ArcadeGame.gridSize << 1));
        dialog.setClipMode((byte)19);
        // Flag 512 clear means the dialog is not closing yet; closeDialog sets it.
        dialog.setFlag(512, false);
        Container holder;
        (holder = new Container(0, 0, Assets.gameWidth, Assets.gameHeight - ArcadeGame.hudHeight)).add(dialog);
        add(holder);
        // linked keeps the holder so onRemoved can remove it together with the dialog.
        dialog.linked = holder;
        return dialog;
    }

    /**
     * Starts the dialog's exit. The first call adds a second ActionMenu with parameter 3 set to
     * minus a third of a grid cell and scaled rates, then sets flag 512. Further key presses while
     * it leaves change nothing.
     */
    private final void closeDialog()
    {
        config.clearSoftKeys();
        if(!dialog.hasFlag(512))
        {
            ValueControl slide;
            (slide = new ActionMenu(dialog)).setParam(3, 0 - ArcadeGame.gridSize / 3);
            slide.setParam(21100212, scale(slide.getParam(21100212)));
            slide.setParam(21100210, scale(slide.getParam(21100210)));
            dialog.addControl(slide);
            dialog.scheduleEvent(0, (byte)0);
            dialog.setFlag(512, true);
        }
    }

    /**
     * Fills bounds with repeated backTile copies, then overlays a vertical colour gradient one
     * line every two pixels, and finishes with a two-pixel frame whose four sides each use two
     * colours.
     */
    private final void drawBackdrop(Graphics graphics, int bounds[])
    {
        int tileWidth = backTile.getBounds()[2];
        int tileHeight = backTile.getBounds()[3];
        Screen screen = new Screen(backTile);
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int cols;
        // One tile more than fits is laid and the whole row is centred, so both edges overhang
        // equally. For example, 100 px wide with 17 px tiles: 6 tiles cover 102 px and start 1 px
        // left of bounds.
        int coveredWidth = (cols = bounds[2] / tileWidth + 1) * tileWidth;
        int offsetX = (bounds[2] - coveredWidth) / 2;
        int rows;
        int coveredHeight = (rows = bounds[3] / tileHeight + 1) * tileHeight;
        int offsetY = (bounds[3] - coveredHeight) / 2;
        int x = bounds[0] + offsetX;
        int y = bounds[1] + offsetY;
        // The tiles are clipped to bounds, and the caller's clip is restored afterwards.
        graphics.setClip(bounds[0], bounds[1], bounds[2], bounds[3]);
        while(y < bounds[1] + bounds[3])
        {
            screen.setTop(y);
            for(; x < bounds[0] + bounds[2]; x += tileWidth)
            {
                screen.setLeft(x);
                screen.paint(0, 0, graphics);
            }

            y += tileHeight;
            x = bounds[0] + offsetX;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        int left = bounds[0] + 2;
        int top = bounds[1] + 2;
        int right = (bounds[0] + bounds[2]) - 2;
        int bottom = (bounds[1] + bounds[3]) - 2;
        // maxChannel is 255 in FixedMath form; each channel is clamped between 0 and it after
        // every step.
        long maxChannel = FixedMath.fromLong(255L);
        int topColor[] = {
            218, 189, 106
        };
        int bottomColor[] = {
            176, 149, 71
        };
        long color[] = new long[3];
        long step[] = new long[3];
        color[0] = FixedMath.fromLong(topColor[0]);
        color[1] = FixedMath.fromLong(topColor[1]);
        color[2] = FixedMath.fromLong(topColor[2]);
        // Each step is the channel difference spread over gameHeight / 2 lines. Since lines are
        // two pixels apart, bottomColor is reached only by a box as tall as the game area; shorter
        // boxes stop partway.
        for(int c = 0; c < 3; c++)
            step[c] = FixedMath.divide(FixedMath.fromLong(bottomColor[c] - topColor[c]), FixedMath.fromLong(Assets.gameHeight / 2));

        // Vertical gradient, one line every two pixels
        for(int line = top; line < bottom; line += 2)
        {
            graphics.setColor((int)FixedMath.roundToLong(color[0]), (int)FixedMath.roundToLong(color[1]), (int)FixedMath.roundToLong(color[2]));
            graphics.drawLine(left, line, right, line);
            for(int c = 0; c < 3; c++)
            {
                color[c] += step[c];
                if(color[c] < 0L)
                    color[c] = 0L;
                else
                if(color[c] > maxChannel)
                    color[c] = maxChannel;
            }

        }

        // The frame: two outer and inner lines along the top, bottom, left and right, drawn on top
        // of the gradient's edges.
        graphics.setColor(238, 197, 0);
        graphics.drawLine(left - 2, top - 2, right + 1, top - 2);
        graphics.setColor(199, 153, 0);
        graphics.drawLine(left - 1, top - 1, right, top - 1);
        graphics.setColor(101, 59, 0);
        graphics.drawLine(left - 2, bottom + 1, right + 1, bottom + 1);
        graphics.setColor(127, 81, 0);
        graphics.drawLine(left - 1, bottom, right, bottom);
        graphics.setColor(176, 128, 0);
        graphics.drawLine(left - 2, top - 2, left - 2, bottom + 1);
        graphics.setColor(113, 78, 0);
        graphics.drawLine(left - 1, top - 1, left - 1, bottom);
        graphics.setColor(176, 128, 0);
        graphics.drawLine(right + 1, top - 2, right + 1, bottom + 1);
        graphics.setColor(113, 78, 0);
        graphics.drawLine(right, top - 1, right, bottom);
    }

    /**
     * Clears every follower of one colour and scores them as a chain. chainCount keeps rising
     * across calls while the colour stays the same; a new colour resets it and changes the HUD
     * chain icon. Matching fluffles are hidden in walker state 17 with a sparkle (type 43) that
     * counts as a pending animation.
     */
    private void startChain(int color)
    {
        boolean chained = false;
        if(color != chainColor)
        {
            chainCount = 0;
            chainColor = color;
            setItemImage("chain", fluffleAnims[color]);
        }
        int total = 0;
        int longest = 0;
        // Only followers are checked. A fluffle that attachFluffle has just linked counts, so
        // touching a fluffle can clear its whole colour at once.
        for(Walker walker = player.follower; walker != null; walker = walker.follower)
            if(walker.color == color)
            {
                chainCount++;
                Animation sparkle;
                (sparkle = sparkleAnim.copy()).setLoopLimit(1);
                Screen effectSprite = new Screen(walker.position[0], walker.position[1], sparkle);
                effectSprite.attrs[2] = 43;
                effectSprite.listener = this;
                mazeLayer.add(effectSprite);
                pendingAnimations++;
                walker.hide();
                walker.state = 17;
                walker.listener = null;
                // The n-th fluffle in the running chain scores 10 × n. From a fresh chain, two
                // matches give 10 + 20 = 30, and the message reads "x 2! 30".
                addScore(chainCount * 10);
                total += chainCount * 10;
                chained = true;
                if(chainCount > longest)
                    longest = chainCount;
                // The HUD chain field shows what the next match would be worth.
                setItemValue("chain", (chainCount + 1) * 10);
            }

        if(total > 0)
        {
            if(longest > 1)
            {
                String message = (new StringBuffer()).append(config.getProperty("M_CHAIN")).append(" x ").append(longest).append("! ").append(total).toString();
                showMessage(message, (short)72);
            } else
            {
                String message = String.valueOf(total);
                showMessage(message, (short)72);
            }
        }
        // Only a real match starts the removal phase; a colour tile with no matching followers
        // scores nothing.
        if(chained)
        {
            resumeAfterChain();
            Assets.playSound(chainSoundId, 1);
        }
    }

    /**
     * Keeps the HUD score in step with every change.
     */
    private final void addScore(int points)
    {
        score += points;
        setItemValue("score", score);
    }

    // Removes a chained fluffle from the trail and closes the gap
    private final boolean removeChainedFluffle()
    {
        // Removes only the first follower in walker state 17 and returns true, or returns false
        // when none is left. onUpdate calls it once per tick in state 5, so chained fluffles
        // vanish one at a time.
        for(Walker walker = player.follower; walker != null; walker = walker.follower)
            if(walker.state == 17)
            {
                Walker next;
                if((next = walker.follower) != null)
                    next.previous = walker.previous;
                walker.previous.follower = next;
                fluffles.removeElement(walker);
                walker.remove();
                // The followers after the gap are realigned to their new leaders so the chain
                // closes up.
                for(; next != null; next = next.follower)
                    next.alignTo(next.previous, true);

                return true;
            }

        return false;
    }

    /**
     * Fluffles still catching up (walker state 16) must reach their places first. State 16 makes
     * onUpdate call this again when one arrives; otherwise state 5 starts removing the chained
     * fluffles.
     */
    private void resumeAfterChain()
    {
        for(Walker walker = player.follower; walker != null; walker = walker.follower)
            if(walker.state == 16)
            {
                state = 16;
                return;
            }

        state = 5;
        removeChainedFluffle();
    }

    // Reorders the trail so that fluffles of the same colour are grouped
    private void sortFluffles()
    {
        // Sorting needs at least two followers. If one is still catching up, state 15 makes
        // onUpdate call this again once it has arrived.
        if(pathLength() <= 1)
            return;
        for(Walker walker = player.follower; walker != null; walker = walker.follower)
            if(walker.state == 16)
            {
                state = 15;
                return;
            }

        // State 6 is the sorting phase, driven by onUpdate. sortDone stops further sort tiles
        // until a new fluffle joins.
        state = 6;
        sortDone = true;
        int size;
        Walker unsorted[] = new Walker[size = fluffles.size()];
        Walker sorted[] = new Walker[size];
        // The arrays are sized by all fluffles in the level, including those still at home, so
        // sorted can end in null entries; the relinking loop stops at the first null.
        sortTargets = new int[size][2];
        int remaining = 0;
        int sortedCount = 0;
        pendingAnimations = 0;
        // Each follower's current position becomes a slot, and its index is recorded;
        // pendingAnimations counts every follower until it is in its final slot.
        for(Walker walker = player.follower; walker != null; walker = walker.follower)
        {
            sortTargets[remaining][0] = walker.position[0];
            sortTargets[remaining][1] = walker.position[1];
            walker.currentIndex = remaining;
            unsorted[remaining] = walker;
            walker.setFlag(512, false);
            walker.state = 4;
            remaining++;
            pendingAnimations++;
        }

        // Groups by colour in order of first appearance. The inner loop shares i, so each pass of
        // the while takes one whole colour group starting at the first unplaced fluffle. For
        // example, colours R, G, R, B become R, R, G, B.
        boolean reordered = false;
        while(remaining > 0)
        {
            for(int i = 0; i < unsorted.length; i++)
            {
                if(unsorted[i] != null && !unsorted[i].hasFlag(512))
                {
                    int color = unsorted[i].color;
                    sorted[sortedCount] = unsorted[i];
                    unsorted[i].setFlag(512, true);
                    sortedCount++;
                    remaining--;
                    boolean gap = false;
                    for(; i < unsorted.length; i++)
                    {
                        if(unsorted[i] != null && !unsorted[i].hasFlag(512) && unsorted[i].color == color)
                        {
                            sorted[sortedCount] = unsorted[i];
                            unsorted[i].setFlag(512, true);
                            sortedCount++;
                            remaining--;
                            if(gap)
                                reordered = true;
                        } else
                        {
                            gap = true;
                        }
                    }

                }
            }

        }

        // The chain is relinked at once in the new order. Each fluffle then walks one slot at a
        // time toward its sortedIndex, and onUpdate aims it at the next slot on each arrival. In
        // the example, the second R (index 2) heads for slot 1 while G heads for slot 2.
        Walker previous = player;
        for(int k = 0; k < sorted.length && sorted[k] != null; k++)
        {
            Walker walker = sorted[k];
            previous.follower = walker;
            walker.previous = previous;
            previous = walker;
            walker.sortedIndex = k;
            // A fluffle already in its slot needs no move and counts itself off immediately.
            if(walker.currentIndex == walker.sortedIndex)
            {
                pendingAnimations--;
                walker.state = 2;
            } else
            {
                if(walker.sortedIndex < walker.currentIndex)
                    walker.targetIndex = walker.currentIndex - 1;
                else
                    walker.targetIndex = walker.currentIndex + 1;
                walker.moveTo(sortTargets[walker.targetIndex], true);
            }
        }

        // Ends the chain after the last sorted fluffle.
        previous.follower = null;
        // Nothing to move: the sort finishes at once and no sorting message is shown.
        if(pendingAnimations == 0)
        {
            finishSort();
            return;
        }
        if(reordered)
        {
            String message = config.getProperty("M_SORTING");
            showMessage(message, (short)72);
            Assets.playSound(ghostEatenSoundId, 1);
        }
    }

    /**
     * Ends sorting: the HUD returns to the level label and play resumes.
     */
    private final void finishSort()
    {
        showLevelLabel();
        state = 1;
    }

    /**
     * Loads a level: works out ghost speed and chase odds, reloads tile art when the five-level
     * cycle changes, reads the level text and hands the parsed grid to buildMap.
     */
    private final void loadLevel(int levelIndex)
    {
        dotsRemaining = 0;
        int cycle;
        // Every five levels use the next of four cycles (level 12 is cycle 2); the old tile
        // animations are cleared when the cycle changes.
        if((cycle = (levelIndex / 5) % 4) != lastCycle && mazeTiles != null)
        {
            mazeTiles.clear();
            backTile.clear();
            decorLarge.clear();
            decorSmall.clear();
        }
        // Ghosts gain one ghostSpeedStep for each even k above 15 below the level index. Level 20
        // counts k = 16 and 18, so two steps. The speed is capped at maxGhostSpeed.
        int speedLevel = levelIndex;
        ghostSpeed = minGhostSpeed;
        for(int k = 0; k < speedLevel; k++)
            if(k > 15 && k % 2 == 0)
                ghostSpeed += ghostSpeedStep;

        if(ghostSpeed > maxGhostSpeed)
            ghostSpeed = maxGhostSpeed;
        // Chase odds grow by 2 for each of the same steps, from 40 up to at most 80.
        ghostChase = 40;
        for(int k = 0; k < speedLevel; k++)
            if(k > 15 && k % 2 == 0)
                ghostChase += 2;

        if(ghostChase > 80)
            ghostChase = 80;
        System.out.println((new StringBuffer()).append("Ghost speed is ").append(FixedMath.toString(ghostSpeed)).toString());
        // Level indices from 51 up reuse stored levels 30 to 50: 51 loads 30, 71 loads 71 % 21 +
        // 30 = 38.
        if(levelIndex >= 51)
        {
            levelIndex = levelIndex % 21 + 30;
            System.out.println((new StringBuffer()).append("Using level data from ").append(levelIndex).toString());
        }
        byte mapData[][] = new byte[21][21];
        int offset = 0;
        String data = "";
        // Sprites are built on the first call only (see loadSprites).
        loadSprites();
        // Tile art is reloaded when the cycle changes or resetLists has cleared it; backTile then
        // comes from frame 15 of the maze tiles.
        if(cycle != lastCycle || mazeTiles == null)
        {
            try
            {
                Image tileImage = GameCanvas.createImage("maze0.png");
                mazeTiles = new Animation(tileImage, 0, 0, mazeTileW, mazeTileH, 29, 15, 4);
                tileBrush = new Screen(mazeTiles);
                decorLarge = new Animation(tileImage, mazeTileW, mazeTileH * 7, mazeTileW << 1, mazeTileH << 1, 1);
                decorSmall = new Animation(tileImage, mazeTileW * 3, mazeTileH * 7, mazeTileW, mazeTileH << 1, 1);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            backTile = new Animation(mazeTiles.getFrameAt(15));
            lastCycle = cycle;
        }
        try
        {
            InputStream inputstream;
            // The level text is the entry named by the two-digit level index plus ".txt" inside
            // the levels bundle, read through Assets.readResource.
            byte mapDataBuffer[] = Assets.readResource(inputstream = ResourceHost.getResourceAsStream("/levels_mazerunner.bin"), (new StringBuffer()).append(GameCanvas.padNumber(levelIndex, 2)).append(".txt").toString());
            data = new String(mapDataBuffer);
            inputstream.close();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        // Reads one character per cell, skipping spaces and newlines. The file lists rows from top
        // to bottom and cells from left to right, stored as mapData[x][y]. Characters not listed
        // keep code 0, which buildMap treats as wall.
        for(int y = 0; y < 21; y++)
        {
            for(int x = 0; x < 21; x++)
            {
                for(; data.charAt(offset) == ' ' || data.charAt(offset) == '\n'; offset++);
                if(data.charAt(offset) == '*')
                    mapData[x][y] = 2;
                else
                if(data.charAt(offset) == '+')
                    mapData[x][y] = 31;
                else
                if(data.charAt(offset) == 'R')
                    mapData[x][y] = 27;
                else
                if(data.charAt(offset) == 'Y')
                    mapData[x][y] = 28;
                else
                if(data.charAt(offset) == 'M')
                    mapData[x][y] = 29;
                else
                if(data.charAt(offset) == 'G')
                    mapData[x][y] = 30;
                else
                if(data.charAt(offset) == '-')
                    mapData[x][y] = 3;
                else
                if(data.charAt(offset) == 'S')
                    mapData[x][y] = 4;
                else
                if(data.charAt(offset) == 'V')
                    mapData[x][y] = 5;
                else
                if(data.charAt(offset) == '0')
                    mapData[x][y] = 8;
                else
                if(data.charAt(offset) == '1')
                    mapData[x][y] = 9;
                else
                if(data.charAt(offset) == '2')
                    mapData[x][y] = 10;
                else
                if(data.charAt(offset) == '3')
                    mapData[x][y] = 11;
                else
                if(data.charAt(offset) == '@')
                    mapData[x][y] = 13;
                else
                if(data.charAt(offset) == '!')
                    mapData[x][y] = 43;
                else
                if(data.charAt(offset) == '$')
                    mapData[x][y] = 44;
                else
                if(data.charAt(offset) == '%')
                    mapData[x][y] = 49;
                else
                if(data.charAt(offset) == '^')
                    mapData[x][y] = 50;
                else
                if(data.charAt(offset) == '&')
                    mapData[x][y] = 51;
                else
                if(data.charAt(offset) == '<')
                    mapData[x][y] = 46;
                else
                if(data.charAt(offset) == '>')
                    mapData[x][y] = 48;
                else
                if(data.charAt(offset) == '[')
                    mapData[x][y] = 45;
                else
                if(data.charAt(offset) == ']')
                    mapData[x][y] = 47;
                else
                if(data.charAt(offset) == 'P')
                    mapData[x][y] = 20;
                else
                if(data.charAt(offset) == '4')
                    mapData[x][y] = 22;
                else
                if(data.charAt(offset) == '6')
                    mapData[x][y] = 23;
                else
                if(data.charAt(offset) == '8')
                    mapData[x][y] = 24;
                else
                if(data.charAt(offset) == 'X')
                    mapData[x][y] = 25;
                // offset advances past the character just read, whether or not it was recognised.
                offset++;
            }

        }

        buildMap(mapData);
    }

    private final void buildMap(byte map[][])
    {
        // Tile bits: 1 open, 2/4/8/16 neighbour exits, 0x20 start, 0x40 exit,
        // 0x80-0x1000 switches, 0x4000 fluffle home, 0x8000 dot still present
        for(int i = 0; i < 21; i++)
        {
            for(int j = 0; j < 21; j++)
            {
                // Each cell starts from 0 so no bits carry over from the previous level.
                tiles[j][i] = 0;
                // Code 2 is plain open floor. Blocker codes 45 to 48 take the last branch; every
                // other code is handled in the middle.
                if(map[j][i] == 2)
                    tiles[j][i] |= 1;
                else
                if(map[j][i] != 45 && map[j][i] != 47 && map[j][i] != 46 && map[j][i] != 48)
                {
                    // A power-up sprite (type 20) on open floor; powerUpCount feeds perfectScore.
                    if(map[j][i] == 20)
                    {
                        tiles[j][i] |= 1;
                        int center[] = tileCenter(j, i);
                        Screen powerUp = new Screen(center[0], center[1], powerUpAnim);
                        powerUp.attrs[2] = 20;
                        powerUp.depth = 3500;
                        powerUp.listener = this;
                        mazeLayer.add(powerUp);
                        powerUpCount++;
                    } else
                    if(map[j][i] == 31)
                        tiles[j][i] |= 1;
                    else
                    if(map[j][i] >= 27 && map[j][i] <= 30)
                        tiles[j][i] |= 1;
                    else
                    if(map[j][i] >= 22 && map[j][i] <= 25)
                        tiles[j][i] |= 1;
                    else
                    if(map[j][i] == 43)
                    {
                        tiles[j][i] |= 1;
                        tiles[j][i] |= 0x80;
                    } else
                    if(map[j][i] == 44)
                    {
                        tiles[j][i] |= 1;
                        tiles[j][i] |= 0x100;
                    } else
                    if(map[j][i] == 49)
                    {
                        tiles[j][i] |= 1;
                        tiles[j][i] |= 0x400;
                    } else
                    if(map[j][i] == 50)
                    {
                        tiles[j][i] |= 1;
                        tiles[j][i] |= 0x800;
                    } else
                    if(map[j][i] == 51)
                    {
                        tiles[j][i] |= 1;
                        tiles[j][i] |= 0x1000;
                    } else
                    if(map[j][i] == 13)
                    {
                        tiles[j][i] |= 1;
                        int center[] = tileCenter(j, i);
                        Walker ghost = new Walker(center[0], center[1], ghostAnim, this);
                        ghost.attrs[2] = 13;
                        ghost.depth = 6000;
                        ghost.direction = 0;
                        ghost.listener = this;
                        ghost.chaseChance = ghostChase;
                        ghost.pendingMove = ghostSpeed;
                        ghost.targetMove = ghost.pendingMove;
                        ghost.state = 13;
                        ghost.originalType = ghost.attrs[2];
                        ghosts.addElement(ghost);
                        mazeLayer.add(ghost);
                        // Each later ghost on the level gets two speed steps less and 4 more chase
                        // chance. With ghostChase 40, three ghosts chase at 40, 44 and 48.
                        ghostSpeed -= ghostSpeedStep << 1;
                        ghostChase += 4;
                    } else
                    if(map[j][i] >= 8 && map[j][i] <= 11)
                    {
                        tiles[j][i] |= 1;
                        tiles[j][i] |= 0x4000;
                        // Codes 8 to 11 are fluffle colours 0 to 3. The tile gets the home bit
                        // 0x4000, which spawnBonusGroup avoids when placing gems.
                        int color = map[j][i] - 8;
                        int center[] = tileCenter(j, i);
                        Walker fluffle = new Walker(center[0], center[1], fluffleIdleAnims[color].copy(), this);
                        fluffle.animation.setFrame(GameCanvas.nextRandom(3));
                        fluffles.addElement(fluffle);
                        fluffle.attrs[2] = 12;
                        fluffle.listener = this;
                        fluffle.color = color;
                        fluffle.state = 1;
                        fluffle.depth = 4000;
                        fluffle.direction = 0;
                        mazeLayer.add(fluffle);
                        // Every fluffle waiting at home carries a marker until attachFluffle
                        // removes it.
                        attachMarker(fluffle);
                    } else
                    if(map[j][i] == 4)
                    {
                        // Start tile: open plus bit 0x20, and its position is kept for
                        // startPlaying. Code 5 gets 0x41 in the next branch.
                        tiles[j][i] |= 0x21;
                        startTile[0] = j;
                        startTile[1] = i;
                    } else
                    if(map[j][i] == 5)
                        tiles[j][i] |= 0x41;
                } else
                {
                    // Blockers keep their map code in value slot 1, which decides their starting
                    // side. Codes 46 and 48 become type 18 and the rest type 17, which turn in
                    // opposite directions in onJunction.
                    tiles[j][i] |= 1;
                    short kind = map[j][i];
                    int center[] = tileCenter(j, i);
                    Walker blocker;
                    (blocker = new Walker(center[0], center[1], blockerAnim, this)).setValue(1, kind);
                    if(kind != 46 && kind != 48)
                        blocker.attrs[2] = 17;
                    else
                        blocker.attrs[2] = 18;
                    blocker.depth = 6000;
                    blocker.listener = this;
                    blocker.pendingMove = ghostSpeed;
                    blocker.targetMove = blocker.pendingMove;
                    blocker.state = 13;
                    blocker.originalType = blocker.attrs[2];
                    ghosts.addElement(blocker);
                    mazeLayer.add(blocker);
                }
            }

        }

        // Every open tile gets a dot (0x8000), including start, items and spawn tiles, so
        // totalDots counts the whole open floor.
        for(int i = 0; i < 21; i++)
        {
            for(int j = 0; j < 21; j++)
                if((tiles[j][i] & 1) > 0)
                {
                    tiles[j][i] |= 0x8000;
                    dotsRemaining++;
                }

        }

        totalDots = dotsRemaining;
        // Junctions are rebuilt for each level; cells without a junction stay null.
        junctions = new Junction[21][21];
        for(int i = 0; i < 21; i++)
        {
            for(int j = 0; j < 21; j++)
            {
                if((tiles[j][i] & 1) > 0)
                {
                    // The four exit bits are cleared and recomputed from the neighbours.
                    tiles[j][i] &= ~0x1e;
                    if(isOpen(j - 1, i))
                        tiles[j][i] |= 2;
                    if(isOpen(j + 1, i))
                        tiles[j][i] |= 8;
                    if(isOpen(j, i - 1))
                        tiles[j][i] |= 4;
                    if(isOpen(j, i + 1))
                        tiles[j][i] |= 0x10;
                    // Straight corridors get no junction
                    if(((tiles[j][i] & 0xa) != 10 || (tiles[j][i] & 0x14) != 0) && ((tiles[j][i] & 0x14) != 20 || (tiles[j][i] & 0xa) != 0))
                    {
                        int flags = tiles[j][i];
                        int center[] = tileCenter(j, i);
                        // For example, exits 2|8 = 10 is a straight corridor and gets no junction,
                        // while 2|8|16 or a corner 8|16 does. Dead ends and open tiles with no
                        // open neighbours get one too.
                        junctions[j][i] = new Junction(j, i, center[0], center[1], flags);
                    }
                }
            }

        }

        // Each junction is linked to the nearest junction in each of its open directions, using
        // mask 30 (any exit). tryMoveX and tryMoveY read these links to measure how far a corridor
        // runs.
        for(int i = 0; i < 21; i++)
        {
            for(int j = 0; j < 21; j++)
            {
                Junction junction;
                if((junction = junctions[j][i]) != null)
                {
                    int exits;
                    if(((exits = junction.exits) & 2) > 0)
                        junction.left = findLeftNode(junction.tileX, junction.tileY, 30);
                    if((exits & 8) > 0)
                        junction.right = findRightNode(junction.tileX, junction.tileY, 30);
                    if((exits & 4) > 0)
                        junction.up = findUpNode(junction.tileX, junction.tileY, 30);
                    if((exits & 0x10) > 0)
                        junction.down = findDownNode(junction.tileX, junction.tileY, 30);
                }
            }

        }

    }

    /**
     * Searches leftward along row y for the first junction whose exits share a bit with mask, or
     * returns null. From column 0 it returns null at once. For example, from (5, 4) it checks
     * columns 4, 3, 2, 1 and 0 in that order.
     */
    private final Junction findLeftNode(int x, int y, int mask)
    {
        if(x <= 0)
            return null;
        int k = x;
        do
        {
            k--;
            if(junctions[k][y] != null && (junctions[k][y].exits & mask) > 0)
                return junctions[k][y];
        } while(k > 0);
        return null;
    }

    /**
     * Searches rightward along row y up to column 20 for the first junction matching mask; null
     * when none, or when x is already 20.
     */
    private final Junction findRightNode(int x, int y, int mask)
    {
        if(x >= 20)
            return null;
        int k = x;
        do
        {
            k++;
            if(junctions[k][y] != null && (junctions[k][y].exits & mask) > 0)
                return junctions[k][y];
        } while(k < 20);
        return null;
    }

    /**
     * Searches upward in column x for the first junction matching mask; null from row 0 or when
     * none.
     */
    private final Junction findUpNode(int x, int y, int mask)
    {
        if(y <= 0)
            return null;
        int k = y;
        do
        {
            k--;
            if(junctions[x][k] != null && (junctions[x][k].exits & mask) > 0)
                return junctions[x][k];
        } while(k > 0);
        return null;
    }

    /**
     * Searches downward in column x up to row 20 for the first junction matching mask; null from
     * row 20 or when none.
     */
    private final Junction findDownNode(int x, int y, int mask)
    {
        if(y >= 20)
            return null;
        int k = y;
        do
        {
            k++;
            if(junctions[x][k] != null && (junctions[x][k].exits & mask) > 0)
                return junctions[x][k];
        } while(k < 20);
        return null;
    }

    /**
     * Open means inside the 21 by 21 grid with bit 1 set; anything outside the grid counts as
     * wall.
     */
    private final boolean isOpen(int x, int y)
    {
        if(x >= 0 && x < 21 && y >= 0 && y < 21)
        {
            if((tiles[x][y] & 1) > 0)
                return true;
            else
                return false;
        } else
        {
            return false;
        }
    }

    /**
     * Adds a marker sprite with its bottom-left corner at the walker's position, inserted into
     * mazeLayer at 7000. walker.linked keeps it so attachFluffle can remove it later.
     */
    private final void attachMarker(Walker walker)
    {
        Screen marker = new Screen(markerAnim);
        walker.linked = marker;
        marker.setLeft(walker.position[0]);
        marker.setBottom(walker.position[1]);
        mazeLayer.insert(marker, 7000);
    }

    /**
     * Writes the per-level record: for each of 51 levels two booleans and the best score, then
     * historyFlag, so 51 × 6 + 1 = 307 bytes. loadHistory must read them in the same order.
     */
    private final void saveHistory()
    {
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            for(int i = 0; i < 51; i++)
            {
                dataoutputstream.writeBoolean(levelStats[i][0]);
                dataoutputstream.writeBoolean(levelStats[i][1]);
                dataoutputstream.writeInt(bestScores[i]);
            }

            dataoutputstream.writeBoolean(historyFlag);
            dataoutputstream.close();
            Assets.writeRecord("FlufflesHistory", bytearrayoutputstream.toByteArray());
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Reads the record written by saveHistory. If anything fails (no record yet, short data),
     * every level is marked not yet cleared ([0] true) and not perfect, and a fresh record is
     * saved.
     */
    private final void loadHistory()
    {
        try
        {
            // levelStats[i][0] stays true until level i is first cleared (onCollision sets it
            // false). advanceLevel lets level select move past a level only when it is false.
            // levelStats[i][1] records a perfect score.
            levelStats = new boolean[51][2];
            bestScores = new int[51];
            DataInputStream datainputstream = Assets.readRecord("FlufflesHistory");
            for(int i = 0; i < 51; i++)
            {
                levelStats[i][0] = datainputstream.readBoolean();
                levelStats[i][1] = datainputstream.readBoolean();
                bestScores[i] = datainputstream.readInt();
            }

            historyFlag = datainputstream.readBoolean();
            datainputstream.close();
            return;
        }
        catch(Exception exception)
        {
            for(int k = 0; k < 51; k++)
            {
                levelStats[k][0] = true;
                levelStats[k][1] = false;
            }

            historyFlag = false;
            saveHistory();
        }
    }

    /**
     * Builds the screen once per game: tile and start arrays, the font, the largest level-select
     * box, the maze image and its sprite layer, and the HUD bar with score, lives and chain
     * fields.
     */
    private void initScreen()
    {
        new Cursor(-1, 3, 58, Assets.gameWidth / 3 << 1);
        // Values for the first level; scaredSpeed is 0.9 × minGhostSpeed and does not change
        // later.
        ghostChase = 40;
        ghostSpeed = minGhostSpeed;
        scaredSpeed = FixedMath.multiply(ghostSpeed, FixedMath.parse("0.9"));
        tiles = new int[21][21];
        startTile = new int[2];
        try
        {
            if("/04b038px.gfnt".equals("/TeachersPetBold8px.gfnt"))
                gameFont = config.getRenderer();
            else
                gameFont = new BitmapFont("/04b038px.gfnt");
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        // Builds the level-select text with both possible endings and measures each label. The
        // wider box is kept in levelSelectBounds so the dialog fits whichever ending a level
        // shows.
        StringBuffer message;
        (message = new StringBuffer()).append(config.getProperty("M_SELECT_START_LEVEL"));
        message.append(" \n \n ");
        message.append((new StringBuffer()).append(config.getProperty("G_LEVEL")).append(":").append(String.valueOf(level + 1)).toString());
        message.append(" \n \n ");
        message.append((new StringBuffer()).append(config.getProperty("M_BEST_SCORE")).append(":").append(String.valueOf(1000)).toString());
        message.append(" \n \n ");
        message.append(config.getProperty("M_PERFECT_SCORE"));
        String perfectText = message.toString();
        StringBuffer betterMessage;
        (betterMessage = new StringBuffer()).append(config.getProperty("M_SELECT_START_LEVEL"));
        betterMessage.append(" \n \n ");
        betterMessage.append((new StringBuffer()).append(config.getProperty("G_LEVEL")).append(":").append(String.valueOf(level + 1)).toString());
        betterMessage.append(" \n \n ");
        betterMessage.append((new StringBuffer()).append(config.getProperty("M_BEST_SCORE")).append(":").append(String.valueOf(1000)).toString());
        betterMessage.append(" \n \n ");
        betterMessage.append(config.getProperty("M_COULD_DO_BETTER"));
        String couldDoBetterText = betterMessage.toString();
        Cursor layout = new Cursor(-1, 3, 58, Assets.gameWidth - (ArcadeGame.gridSize << 1));
        RectWidget perfectWidget = new TextLabel(gameFont, layout, perfectText, new int[] {
            ArcadeGame.gridSize, ArcadeGame.gridSize, ArcadeGame.gridSize, ArcadeGame.gridSize
        });
        perfectWidget.filled = false;
        Screen perfectScreen;
        (perfectScreen = new Screen(new Animation((TextLabel)perfectWidget))).setLeft(0);
        perfectScreen.setTop(0);
        RectWidget betterWidget = new TextLabel(gameFont, layout, couldDoBetterText, new int[] {
            ArcadeGame.gridSize, ArcadeGame.gridSize, ArcadeGame.gridSize, ArcadeGame.gridSize
        });
        betterWidget.filled = false;
        Screen betterScreen;
        (betterScreen = new Screen(new Animation((TextLabel)betterWidget))).setLeft(0);
        betterScreen.setTop(0);
        int perfectBounds[] = perfectScreen.getBounds();
        int couldDoBetterBounds[] = betterScreen.getBounds();
        if(perfectBounds[2] > couldDoBetterBounds[2])
            levelSelectBounds = perfectBounds;
        else
            levelSelectBounds = couldDoBetterBounds;
        // The maze image covers all 21 × 21 tiles, for example 252 px square with 12 px tiles.
        mazeImage = GameCanvas.createBlankImage(21 * tileW, 21 * tileH, 0);
        mazeGraphics = mazeImage.getGraphics();
        mazeAnimation = new Animation(mazeImage);
        try
        {
            if(hudBackground == null)
                hudBackground = new Animation(GameCanvas.createImage("hud_bg.png"));
        }
        catch(Exception exception) { }
        mazeScreen = new Screen(mazeAnimation);
        mazeScreen.position[0] = getBounds()[2] / 2;
        mazeScreen.setTop(0);
        add(mazeScreen);
        // mazeLayer has the maze image's size and lies over mazeScreen. It is shifted up 3 px,
        // which onCollision corrects for when placing crumb effects.
        mazeLayer = new Container(0, 0, mazeImage.getWidth(), mazeImage.getHeight());
        mazeLayer.setLeft(mazeScreen.getBounds()[0]);
        mazeLayer.setTop(mazeScreen.getBounds()[1]);
        add(mazeLayer);
        mazeLayer.position[1] -= 3;
        try
        {
            Screen background;
            (background = new Screen(hudBackground)).setLeft(0);
            background.setTop(0);
            openMenu(background);
        }
        catch(Exception exception) { }
        addItem("score", 7);
        if(ArcadeGame.gridSize == 8)
            NumberField.textOffset = 4;
        // A plain rectangle serves as the lives icon until loadSprites sets the sprite.
        lifeIcon = new Animation(new RectWidget(0 - spriteW / 2, 0 - spriteH / 2, spriteW, spriteH));
        Animation chainIcon = lifeIcon;
        addItemWithIcon("lives", lifeIcon, "x", 1, ArcadeGame.gridSize / 6);
        System.out.println((new StringBuffer()).append("Text Offset is ").append(NumberField.textOffset).toString());
        addItemWithIcon("chain", chainIcon, "x", 2, -1);
        hudBar = new Container(0, 0, Assets.gameWidth, ArcadeGame.hudHeight);
        hudBar.setColor(GameCanvas.hudColor);
        hudBar.paintState = Container.dirtyState;
        hudBar.setBottom(getBounds()[3]);
        hudBar.listener = this;
        // Type 34 makes onAction show the level label again when the bar's scheduled event fires,
        // ending a temporary message.
        hudBar.attrs[2] = 34;
        Screen gradient;
        (gradient = new Screen(hudBackground)).setTop(0);
        gradient.setLeft(0);
        hudBar.add(gradient);
        // The HUD text label spans the screen width and is centred in the bar, moved down to stay
        // inside it.
        Cursor hudLayout = new Cursor(-1, 3, 58, GameCanvas.width);
        hudLabel = new TextLabel(NumberField.getFont(), hudLayout, "", null);
        Screen textscreen;
        (textscreen = new Screen(new Animation(hudLabel))).position[0] = Assets.gameWidth / 2;
        textscreen.position[1] = ArcadeGame.hudHeight / 2 + hudTextOffset;
        if(textscreen.getBounds()[1] < 0)
            textscreen.setTop(0);
        hudBar.add(textscreen);
        showLevelLabel();
        add(hudBar);
    }

    /**
     * Shows "Level n" with a 1-based number in the HUD.
     */
    private final void showLevelLabel()
    {
        String label = (new StringBuffer()).append(config.getProperty("G_LEVEL")).append(" ").append(level + 1).toString();
        showMessage(label, (short)72);
        hudBar.scheduleEvent(0, (byte)0);
    }

    /**
     * Puts text in the HUD. Any duration below 32767 schedules event 8 after 72 ticks, and
     * onAction's case 34 then restores the level label; 32767 keeps the text.
     */
    private final void showMessage(String text, short duration)
    {
        hudLabel.setText(text);
        hudBar.paintState = Container.dirtyState;
        if(duration < 32767)
            hudBar.scheduleEvent(72, (byte)8);
    }

    /**
     * Cuts every animation from the sprite sheet, using the rectangles chosen in the static
     * initializer. loadedSpriteSet is 0 after the first load, and later calls return at once.
     */
    private void loadSprites()
    {
        ImageSource sheet = null;
        try
        {
            if(0 == loadedSpriteSet)
                return;
            if(spriteSheet != null)
                spriteSheet.image = null;
            spriteSheet = new ImageSource((new StringBuffer()).append("mazerunner").append(0).append(".png").toString());
            sheet = spriteSheet;
            loadedSpriteSet = 0;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        dotAnim = new Animation(sheet, dotSrcX, dotSrcY, dotW, dotH, 1);
        playerSpawnAnim = new Animation(sheet, 0, playerSrcY, spriteW, spriteH, 3);
        playerSpawnAnim.setFrameDuration(2);
        playerSpawnAnim.setMode(1);
        lifeIcon = new Animation(sheet, 0 + lifeIconW, lifeIconSrcY, lifeIconW, lifeIconH, 1);
        setItemImage("lives", lifeIcon);
        arrowAnim = new Animation(sheet, arrowSrcX, 0, arrowW, arrowH, 4, 15, 2);
        arrowAnim.pause();
        hintLeft = new Animation(sheet, arrowSrcX, 0, arrowW, arrowH, 1);
        hintRight = new Animation(sheet, arrowSrcX, 0 + arrowH, arrowW, arrowH, 1);
        hintUp = new Animation(sheet, arrowSrcX + arrowW, 0, arrowW, arrowH, 1);
        hintDown = new Animation(sheet, arrowSrcX + arrowW, 0 + arrowH, arrowW, arrowH, 1);
        // Four fluffle colours of three frames each, arranged as a two by two block in the sheet.
        fluffleAnims = new Animation[4];
        fluffleAnims[0] = new Animation(sheet, 0, 0, fluffleW, fluffleH, 3);
        fluffleAnims[1] = new Animation(sheet, 0 + fluffleW * 3, 0, fluffleW, fluffleH, 3);
        fluffleAnims[2] = new Animation(sheet, 0, 0 + fluffleH, fluffleW, fluffleH, 3);
        fluffleAnims[3] = new Animation(sheet, 0 + fluffleW * 3, 0 + fluffleH, fluffleW, fluffleH, 3);
        setItemImage("chain", fluffleAnims[0]);
        for(int i = 0; i < 4; i++)
        {
            fluffleAnims[i].setFrameDuration(2);
            fluffleAnims[i].pause();
        }

        // The idle and alternative fluffle arrays are the same array object, so the settings below
        // apply to all three names at once.
        fluffleIdleAnims = fluffleAnims;
        fluffleAnimsAlt = fluffleAnims;
        for(int i = 0; i < 4; i++)
        {
            fluffleAnims[i].setFrameDuration(2);
            fluffleAnims[i].setMode(1);
            fluffleIdleAnims[i].setFrameDuration(2);
            fluffleIdleAnims[i].setMode(1);
            fluffleAnimsAlt[i].setFrameDuration(2);
            fluffleAnimsAlt[i].setMode(1);
        }

        sparkleAnim = new Animation(sheet, sparkleSrcX, sparkleSrcY, sparkleW, sparkleH, sparkleFrames);
        sparkleAnim.addFrame(new RectWidget());
        sparkleAnim.setFrameDuration(2);
        // Ghosts and blockers collide through a hitboxSize square (2 px) around their centre, not
        // their full frame.
        int hitbox[] = {
            0 - hitboxSize / 2, 0 - hitboxSize / 2, hitboxSize, hitboxSize
        };
        ghostAnim = new Animation(sheet, 0, ghostSrcY, ghostW, ghostH, 4);
        ghostAnim.saveBounds(hitbox);
        ghostAnim.setFrameDuration(2);
        blockerAnim = new Animation(sheet, blockerSrcX, blockerSrcY, blockerW, blockerH, 4);
        blockerAnim.saveBounds(hitbox);
        blockerAnim.setFrameDuration(2);
        scaredGhostAnim = new Animation(sheet, scaredGhostSrcX, scaredGhostSrcY, scaredGhostW, scaredGhostH, 4);
        scaredGhostAnim.setFrameDuration(2);
        scaredBlockerAnim = new Animation(sheet, scaredBlockerSrcX, scaredBlockerSrcY, scaredBlockerW, scaredBlockerH, 4);
        scaredBlockerAnim.setFrameDuration(2);
        powerUpAnim = new Animation(sheet, 0, powerUpSrcY, powerUpW, powerUpH, 3);
        powerUpAnim.setFrameDuration(2);
        powerUpAnim.setMode(1);
        ghostExitAnim = new Animation(sheet, 0, ghostExitSrcY, ghostExitW, ghostExitH, 3);
        ghostExitAnim.setMode(1);
        ghostExitAnim.setFrameDuration(2);
        blockerExitAnim = new Animation(sheet, blockerExitSrcX, blockerExitSrcY, blockerExitW, blockerExitH, 3);
        blockerExitAnim.setMode(1);
        blockerExitAnim.setFrameDuration(2);
        eyesAnim = new Animation(sheet, 0, eyesSrcY, eyesW, eyesH, 6, 15, 4);
        eyesAnim.setFrameDuration(2);
        // The flash animations alternate normal and frightened frames (normal 0, scared 1, normal
        // 2, scared 3) and are shown for the last 100 ticks of frightened mode.
        ghostFlashAnim = new Animation(false);
        for(int i = 0; i < 4; i += 2)
        {
            ghostFlashAnim.addFrame(ghostAnim.getFrameAt(i));
            ghostFlashAnim.addFrame(scaredGhostAnim.getFrameAt(i + 1));
        }

        blockerFlashAnim = new Animation(false);
        for(int i = 0; i < 4; i += 2)
        {
            blockerFlashAnim.addFrame(blockerAnim.getFrameAt(i));
            blockerFlashAnim.addFrame(scaredBlockerAnim.getFrameAt(i + 1));
        }

        blockerFlashAnim.setFrameDuration(2);
        // The revive animations alternate a body frame with an eyes frame; onAction's case 21
        // plays them after the eyes.
        ghostReviveAnim = new Animation(false);
        for(int i = 0; i < 4; i += 2)
        {
            ghostReviveAnim.addFrame(ghostAnim.getFrameAt(i));
            ghostReviveAnim.addFrame(eyesAnim.getFrameAt(i));
        }

        ghostReviveAnim.setFrameDuration(2);
        blockerReviveAnim = new Animation(false);
        for(int i = 0; i < 4; i += 2)
        {
            blockerReviveAnim.addFrame(blockerAnim.getFrameAt(i));
            blockerReviveAnim.addFrame(eyesAnim.getFrameAt(i));
        }

        scaredGhostReviveAnim = new Animation(false);
        for(int i = 0; i < 4; i += 2)
        {
            scaredGhostReviveAnim.addFrame(scaredGhostAnim.getFrameAt(i));
            scaredGhostReviveAnim.addFrame(eyesAnim.getFrameAt(i));
        }

        scaredGhostReviveAnim.setFrameDuration(2);
        scaredBlockerReviveAnim = new Animation(false);
        for(int i = 0; i < 4; i += 2)
        {
            scaredBlockerReviveAnim.addFrame(scaredBlockerAnim.getFrameAt(i));
            scaredBlockerReviveAnim.addFrame(eyesAnim.getFrameAt(i));
        }

        scaredBlockerReviveAnim.setFrameDuration(2);
        sparkAnim = new Animation(sheet, sparkSrcX, sparkSrcY, sparkW, sparkH, 10);
        sparkAnim.setFrameDuration(2);
        trailAnims = new Animation[4];
        for(int i = 0; i < 4; i++)
        {
            trailAnims[i] = new Animation(sheet, 0 + i * (trailW << 1), trailSrcY, trailW, trailH, 2);
            trailAnims[i].setFrameDuration(3);
        }

        gemAnim = new Animation(sheet, gemSrcX, gemSrcY, gemW, gemH, 3);
        gemAnim.setFrameDuration(2);
        gemAnim.setMode(1);
        gemSpawnAnim = gemAnim;
        digitAnims = new Animation[4];
        digitAnims[0] = new Animation(sheet, digitSrcX, digitSrcY, digitW, digitH, 1);
        digitAnims[1] = new Animation(sheet, digitSrcX + digitW, digitSrcY, digitW, digitH, 1);
        digitAnims[2] = new Animation(sheet, digitSrcX + (digitW << 1), digitSrcY, digitW, digitH, 1);
        digitAnims[3] = new Animation(sheet, digitSrcX + digitW * 3, digitSrcY, digitW, digitH, 1);
        flashAnim = new Animation(sheet, flashSrcX, flashSrcY, flashW, flashH, 3);
        flashAnim.setFrameDuration(2);
        flashAnim.setMode(1);
        backTile = new Animation(sheet, 0, backTileSrcY, backTileW, backTileH, 1);
        deathAnim = new Animation(sheet, deathSrcX, deathSrcY, deathW, deathH, 4, 15, 2);
        deathAnim.setFrameDuration(3);
        spawnAnim = new Animation(sheet, 0, spawnSrcY, spawnW, spawnH, 6);
        spawnAnim.addFrame(new RectWidget());
        spawnAnim.setFrameDuration(2);
        crumbAnim = new Animation(sheet, crumbSrcX, crumbSrcY, crumbW, crumbH, 5, 15, 3);
        crumbAnim.setFrameDuration(3);
        // The marker animation is created empty.
        markerAnim = new Animation();
    }

    /**
     * While paused the HUD gets paint state 804001; on resume it is marked dirty and the theme
     * restarts if it was playing.
     */
    public final void setPaused(boolean paused)
    {
        super.setPaused(paused);
        if(paused)
        {
            hudBar.paintState = 804001;
            return;
        } else
        {
            hudBar.paintState = Container.dirtyState;
            playTheme();
            return;
        }
    }

    /**
     * Marks the HUD dirty so it is repainted when the screen returns.
     */
    public final void onShow()
    {
        super.onShow();
        hudBar.paintState = Container.dirtyState;
    }

    /**
     * Paints the static maze into mazeImage. Floor and dots come first, then wall pieces chosen
     * from neighbouring walls, then small wall decorations and larger set pieces placed at random
     * from the level seed.
     */
    private void drawMaze()
    {
        int width = mazeImage.getWidth();
        int height = mazeImage.getHeight();
        Graphics graphics;
        (graphics = mazeImage.getGraphics()).setClip(0, 0, width, height);
        graphics.setColor(128, 0, 0);
        graphics.fillRect(0, 0, mazeImage.getWidth(), mazeImage.getHeight());
        int origin[];
        // Tile (0, 0) is the top-left corner; cols and rows are how many tiles fit the image, plus
        // one.
        int startX = (origin = pixelToTile(0, 0))[0];
        int startY;
        int row = startY = origin[1];
        int cols = width / tileW + 1;
        int rows = height / tileH + 1;
        for(; row < row + rows && row < 21; row++)
        {
            for(int col = startX; col < col + cols && col < 21; col++)
                drawTile(col, row);

        }

        // Wall pieces chosen from the open neighbours
        for(int y = startY; y < y + rows && y < 21; y++)
        {
            for(int x = startX; x < x + cols && x < 21; x++)
            {
                int mask = 0;
                // For a wall tile the mask bits are 4 for wall on the left (or the grid edge), 8
                // on the right, 1 above, and 2 for wall below, where the bottom edge does not
                // count. The mask, 0 to 15, is the frame drawn.
                if((tiles[x][y] & 1) != 1)
                {
                    if(x <= 0 || (tiles[x - 1][y] & 1) == 0)
                        mask = 4;
                    if(x >= 20 || (tiles[x + 1][y] & 1) == 0)
                        mask |= 8;
                    if(y <= 0 || (tiles[x][y - 1] & 1) == 0)
                        mask |= 1;
                    if(y < 20 && (tiles[x][y + 1] & 1) == 0)
                        mask |= 2;
                    int center[] = tileCenter(x, y);
                    tileBrush.position[0] = center[0];
                    tileBrush.position[1] = center[1];
                    mazeTiles.setFrame(mask);
                    tileBrush.paint(0, 0, mazeGraphics);
                    // The top row gets an extra frame 28 on top.
                    if(y == 0)
                    {
                        mazeTiles.setFrame(28);
                        tileBrush.paint(0, 0, mazeGraphics);
                    }
                    // Inner corners: when two adjacent sides are walls but the tile diagonally
                    // between them is open, one of frames 16 to 19 fills the corner (19
                    // bottom-left, 18 bottom-right, 16 top-left, 17 top-right).
                    if(x > 0 && y < 20 && (mask & 4) > 0 && (mask & 2) > 0 && (tiles[x - 1][y + 1] & 1) > 0)
                    {
                        mazeTiles.setFrame(19);
                        tileBrush.paint(0, 0, mazeGraphics);
                    }
                    if(x < 20 && y < 20 && (mask & 8) > 0 && (mask & 2) > 0 && (tiles[x + 1][y + 1] & 1) > 0)
                    {
                        mazeTiles.setFrame(18);
                        tileBrush.paint(0, 0, mazeGraphics);
                    }
                    if(y > 0 && x > 0 && (mask & 4) > 0 && (mask & 1) > 0 && (tiles[x - 1][y - 1] & 1) > 0)
                    {
                        mazeTiles.setFrame(16);
                        tileBrush.paint(0, 0, mazeGraphics);
                    }
                    if(y > 0 && x < 20 && (mask & 8) > 0 && (mask & 1) > 0 && (tiles[x + 1][y - 1] & 1) > 0)
                    {
                        mazeTiles.setFrame(17);
                        tileBrush.paint(0, 0, mazeGraphics);
                    }
                }
            }

        }

        // Reseeding with the level number ties these decorations to the level.
        GameCanvas.setRandomSeed(level);
        for(int y = 0; y < 21; y++)
        {
            for(int x = 0; x < 21; x++)
            {
                if(x >= startX && x < startX + cols && y >= startY && y < startY + rows)
                {
                    // About one wall tile in five gets one of decoration frames 24 to 27. Open
                    // tiles, and tiles outside the painted area, still use up random numbers
                    // without drawing.
                    if(GameCanvas.nextRandom(5) <= 0)
                    {
                        if((tiles[x][y] & 1) == 0)
                        {
                            mazeTiles.setFrame(24 + GameCanvas.nextRandom(4));
                            int center[] = tileCenter(x, y);
                            tileBrush.position[0] = center[0];
                            tileBrush.position[1] = center[1];
                            tileBrush.paint(0, 0, mazeGraphics);
                        } else
                        {
                            GameCanvas.nextRandom(4);
                        }
                    }
                } else
                if(GameCanvas.nextRandom(20) == 0)
                    GameCanvas.nextRandom(3);
            }

        }

        Screen decor = new Screen(decorLarge);
        // Decoration odds depend on the cycle: cycle 1 uses + 2 instead of + 10, so more set
        // pieces. Level 7 (cycle 1) gives 14 % 10 + 2 = 6, about one in six; level 3 gives 6 + 10
        // = 16.
        int decorChance = (level << 1) % 10 + 10;
        switch((level / 5) % 4)
        {
        case 0:
            decorChance = (level << 1) % 10 + 10;
            break;

        case 1:
            decorChance = (level << 1) % 10 + 2;
            break;

        case 2:
            decorChance = (level << 1) % 10 + 10;
            break;

        case 3:
            decorChance = (level << 1) % 10 + 10;
            break;

        default:
            break;
        }
        GameCanvas.setRandomSeed(level);
        // Rows stop at 19 so the tile below always exists.
        for(int y = 0; y < 20; y++)
        {
            for(int x = 0; x < 21; x++)
            {
                if(x >= startX && x < startX + cols && y >= startY && y < startY + rows)
                {
                    int corner[] = tileCenter(x, y);
                    corner[0] -= tileW / 2;
                    corner[1] -= tileH / 2;
                    // A large piece needs a two by two block of wall; it then skips the next
                    // column, which it covers.
                    if(x < 20 && (tiles[x][y] & 1) == 0 && (tiles[x + 1][y] & 1) == 0 && (tiles[x + 1][y + 1] & 1) == 0 && (tiles[x][y + 1] & 1) == 0)
                    {
                        if(GameCanvas.nextRandom(decorChance) == 0)
                        {
                            if(GameCanvas.nextRandom(3) == 0)
                            {
                                decor.setAnimation(decorSmall);
                            } else
                            {
                                decor.setAnimation(decorLarge);
                                x++;
                            }
                            decor.setLeft(corner[0]);
                            decor.setTop(corner[1]);
                            decor.paint(0, 0, mazeGraphics);
                        }
                    } else
                    if((tiles[x][y] & 1) == 0 && (tiles[x][y + 1] & 1) == 0 && GameCanvas.nextRandom(decorChance) == 0)
                    {
                        GameCanvas.nextRandom(3);
                        decor.setAnimation(decorSmall);
                        decor.setLeft(corner[0]);
                        decor.setTop(corner[1]);
                        decor.paint(0, 0, mazeGraphics);
                    }
                }
            }

        }

        graphics.setClip(0, 0, mazeImage.getWidth(), mazeImage.getHeight());
    }

    /**
     * Paints one floor tile and its dot if still present. The generator is seeded from y × 21 + x,
     * so a tile gets the same floor variant each time it is redrawn, for example when its dot is
     * eaten; this also leaves the shared generator reseeded.
     */
    private final void drawTile(int x, int y)
    {
        GameCanvas.setRandomSeed(y * 21 + x);
        // Floor under a wall edge uses frames 22 or 23, and elsewhere 20 or 21.
        if(y > 0 && (tiles[x][y - 1] & 1) == 0)
            mazeTiles.setFrame(22 + GameCanvas.nextRandom(2));
        else
            mazeTiles.setFrame(20 + GameCanvas.nextRandom(2));
        int tileCoordinate[] = tileCenter(x, y);
        tileBrush.position[0] = tileCoordinate[0];
        tileBrush.position[1] = tileCoordinate[1];
        tileBrush.paint(0, 0, mazeGraphics);
        if((tiles[x][y] & 0x8000) > 0)
        {
            Animation previous = tileBrush.animation;
            tileBrush.setAnimation(dotAnim);
            tileBrush.paint(0, 0, mazeGraphics);
            tileBrush.setAnimation(previous);
        }
    }

    /**
     * Handles an animation finishing. A reviving walker (type 15) comes back once its chain of
     * animations reaches the normal ghost or blocker animation; earlier links only clear flag 512.
     * Outside state 1 the revival is retried every 2 ticks.
     */
    public final void onAnimationEnd(Screen screen, Animation animation)
    {
        if(screen.attrs[2] == 15)
        {
            switch(state)
            {
            case 1:
            {
                Walker walker = (Walker)screen;
                if(animation != ghostAnim && animation != blockerAnim)
                {
                    screen.setFlag(512, false);
                    break;
                }
                restoreWalker(walker);
                break;
            }

            default:
                screen.scheduleEvent(2, (byte)2);
                return;
            }
        } else
        if(screen.attrs[2] == 7)
            switch(state)
            {
            // While waiting for the first key (state 3), the end of the player's spawn animation
            // brings the level label back.
            case 3:
                showLevelLabel();
                break;

            default:
                break;
            }
    }

    /**
     * Handles control events. For a gem (type 26), event 9 sets flag 32768 and switches to the
     * idle gem animation. For a dialog (types 32, 36), event 9 schedules event 6 after 128 ticks,
     * and onAction then closes the dialog.
     */
    public final boolean onControlEvent(Screen screen, int axis, int event)
    {
        switch(screen.attrs[2])
        {
        case 26:
            if(event == 9)
            {
                screen.setFlag(32768, true);
                screen.setAnimation(gemAnim);
            }
            break;

        case 32:
        case 36:
            switch(event)
            {
            case 9:
                screen.scheduleEvent(128, (byte)6);
                return true;

            default:
                return true;
            }

        default:
            break;
        }
        return true;
    }

    /**
     * Handles events scheduled with scheduleEvent, grouped by sprite type; types not listed go to
     * ArcadeGame.
     */
    public final void onAction(Screen screen, int event)
    {
        switch(screen.attrs[2])
        {
        case 7:
        {
            Walker walker = (Walker)screen;
            switch(event)
            {
            // Event 10, scheduled when the level is cleared, stops the player's walk home after
            // 256 ticks and counts it off; the last pending item opens the level-complete dialog.
            case 10:
                walker.state = 10;
                pendingAnimations--;
                player.clearTrail();
                if(pendingAnimations == 0)
                    showLevelComplete();
                break;

            default:
                break;
            }
            return;
        }

        case 12:
        {
            Walker walker = (Walker)screen;
            switch(event)
            {
            // Event 1 sends the fluffle home at baseSpeed through respawn.
            case 1:
                respawn(walker, baseSpeed);
                walker.scheduleEvent(0, (byte)0);
                break;

            // Event 9 is respawn's time limit. A sparkle is left where the fluffle was, it jumps
            // to its origin, onPathEnd parks it, and a reversed sparkle plays before its previous
            // animation.
            case 9:
            {
                Animation current = walker.animation;
                Animation burst = sparkleAnim.copy();
                Animation reappear = sparkleAnim.copy();
                burst.setParent(null);
                burst.setLoopLimit(1);
                mazeLayer.add(new Screen(walker.position[0], walker.position[1], burst));
                walker.setPosition(walker.origin[0], walker.origin[1]);
                // pendingTarget -1, -1 marks that no target is left.
                walker.pendingTarget[0] = -1;
                walker.pendingTarget[1] = -1;
                onPathEnd(walker);
                reappear.setFrame(3);
                reappear.setMode(1);
                reappear.playReverse(4);
                reappear.setParent(current);
                reappear.setLoopLimit(1);
                walker.setAnimation(reappear);
                return;
            }

            default:
                break;
            }
            return;
        }

        case 13:
        case 17:
        case 18:
        case 45:
        case 46:
        case 47:
        case 48:
        {
            Walker walker = (Walker)screen;
            switch(event)
            {
            // Event 11, from loseLife, is the same time limit for ghosts and blockers: a sparkle,
            // a jump to the origin, a marker, then onPathEnd, which counts the walker off in state
            // 9.
            case 11:
            {
                Animation current = walker.animation;
                Animation burst = sparkleAnim.copy();
                Animation reappear = sparkleAnim.copy();
                burst.setParent(null);
                burst.setLoopLimit(1);
                mazeLayer.add(new Screen(walker.position[0], walker.position[1], burst));
                walker.setPosition(walker.origin[0], walker.origin[1]);
                walker.pendingTarget[0] = -1;
                walker.pendingTarget[1] = -1;
                attachMarker(walker);
                onPathEnd(walker);
                reappear.setFrame(3);
                reappear.setMode(1);
                reappear.playReverse(4);
                reappear.setParent(current);
                reappear.setLoopLimit(1);
                walker.setAnimation(reappear);
                break;
            }

            default:
                break;
            }
            return;
        }

        // Event 2 retries a revival; it runs only in state 1 and is otherwise put off by another 2
        // ticks.
        case 15:
            switch(state)
            {
            case 1:
                restoreWalker((Walker)screen);
                return;

            default:
                screen.scheduleEvent(2, (byte)2);
                return;
            }

        // An eaten walker's event (scheduled after 150 ticks in onCollision) turns it into a
        // reviving walker at its origin. It shows eyes for five loops, then the revive animation
        // for five loops, then its normal animation, standing still as type 15. This waits for
        // state 1 or 3.
        case 21:
            switch(state)
            {
            case 1:
            case 3:
            {
                Animation eyes;
                (eyes = eyesAnim.copy()).setLoopLimit(5);
                Walker walker;
                Animation normal;
                Animation revive;
                switch((walker = (Walker)screen).originalType)
                {
                case 17:
                case 18:
                    normal = blockerAnim;
                    revive = blockerReviveAnim.copy();
                    break;

                default:
                    normal = ghostAnim;
                    revive = ghostReviveAnim.copy();
                    break;
                }
                revive.setLoopLimit(5);
                eyes.setParent(revive);
                revive.setParent(normal);
                // No longer frightened; flag 512 stays set until onAnimationEnd clears it, and
                // eatPowerUp skips a walker that still carries it.
                walker.setFlag(32768, false);
                walker.setFlag(512, true);
                // The listener is detached while the animation changes and then set again.
                walker.listener = null;
                walker.setAnimation(eyes);
                walker.listener = this;
                walker.setPosition(walker.origin[0], walker.origin[1]);
                walker.changeType((short)15);
                walker.pendingMove = 0L;
                walker.state = 13;
                return;
            }

            default:
                screen.scheduleEvent(2, (byte)2);
                return;
            }

        case 26:
            switch(event)
            {
            // Event 3, the gem's time limit from spawnBonusGroup, sets the gem's state to 1 and
            // gives it 100 more ticks.
            case 3:
                screen.setState(1);
                screen.scheduleEvent(100, (byte)4);
                return;

            // Event 4 removes the uncollected gem and resets its group's count, so the next gem of
            // that group is worth 10 again.
            case 4:
                gemCounts[screen.getValue(0)] = 0;
                resetSprite(screen);
                break;

            default:
                break;
            }
            return;

        // Dialog events close the dialog; onRemoved decides what follows.
        case 32:
        case 36:
            closeDialog();
            return;

        case 33:
        {
            // Player death: burst of crumbs flying out from the player
            Animation remains;
            (remains = spawnAnim.copy()).setFrame(spawnAnim.getFrames().length - 1);
            remains.setMode(1);
            remains.setLoopLimit(1);
            remains.setParent(null);
            // The player shows the spawn animation's last frame and counts itself off the death
            // sequence; if everything else has already returned, play restarts here.
            player.setAnimation(remains);
            pendingAnimations--;
            if(pendingAnimations == 0)
                startPlaying();
            // Six crumb sprites are sent out from the player with movement controls; crumbs 2 to 5
            // also get a MomentumScroller each.
            Screen crumb1 = new Screen(player.position[0], player.position[1], crumbAnim.copy());
            mazeLayer.add(crumb1);
            ActionMenu motion1;
            (motion1 = new ActionMenu(crumb1)).setParam(10220220, 0 - GameCanvas.fixedDiv(GameCanvas.toFixed(ArcadeGame.gridSize), GameCanvas.fixedOne * 3));
            motion1.setParam(21100210, GameCanvas.fixedMul(GameCanvas.toFixed(ArcadeGame.gridSize), GameCanvas.fixedOne / 20));
            crumb1.addControl(motion1);
            Screen crumb2 = new Screen(player.position[0], player.position[1], crumbAnim.copy());
            mazeLayer.add(crumb2);
            ActionMenu motion2;
            (motion2 = new ActionMenu(crumb2)).setParam(10220220, 0 - GameCanvas.fixedDiv(GameCanvas.toFixed(ArcadeGame.gridSize), GameCanvas.fixedOne * 6));
            motion2.setParam(21100210, GameCanvas.fixedMul(GameCanvas.toFixed(ArcadeGame.gridSize), GameCanvas.fixedOne / 20));
            crumb2.addControl(motion2);
            MomentumScroller sway2;
            (sway2 = new MomentumScroller(crumb2)).setParam(10220220, 0 - GameCanvas.fixedDiv(GameCanvas.toFixed(ArcadeGame.gridSize), GameCanvas.fixedOne * 6));
            sway2.setParam(10220221, GameCanvas.fixedMul(GameCanvas.toFixed(ArcadeGame.gridSize), GameCanvas.fixedOne / 20));
            crumb2.addControl(sway2);
            Screen crumb3 = new Screen(player.position[0], player.position[1], crumbAnim.copy());
            mazeLayer.add(crumb3);
            ActionMenu motion3;
            (motion3 = new ActionMenu(crumb3)).setParam(10220220, 0 - GameCanvas.fixedDiv(GameCanvas.toFixed(ArcadeGame.gridSize), GameCanvas.fixedOne * 6));
            motion3.setParam(21100210, GameCanvas.fixedMul(GameCanvas.toFixed(ArcadeGame.gridSize), GameCanvas.fixedOne / 20));
            crumb3.addControl(motion3);
            MomentumScroller sway3;
            (sway3 = new MomentumScroller(crumb3)).setParam(10220220, GameCanvas.fixedDiv(GameCanvas.toFixed(ArcadeGame.gridSize), GameCanvas.fixedOne * 6));
            sway3.setParam(10220221, GameCanvas.fixedMul(GameCanvas.toFixed(ArcadeGame.gridSize), GameCanvas.fixedOne / 20));
            crumb3.addControl(sway3);
            Screen crumb4 = new Screen(player.position[0], player.position[1], crumbAnim.copy());
            mazeLayer.add(crumb4);
            ActionMenu motion4;
            (motion4 = new ActionMenu(crumb4)).setParam(10220220, GameCanvas.fixedDiv(GameCanvas.toFixed(ArcadeGame.gridSize), GameCanvas.fixedOne * 6));
            motion4.setParam(21100210, GameCanvas.fixedMul(GameCanvas.toFixed(ArcadeGame.gridSize), GameCanvas.fixedOne / 20));
            crumb4.addControl(motion4);
            MomentumScroller sway4;
            (sway4 = new MomentumScroller(crumb4)).setParam(10220220, 0 - GameCanvas.fixedDiv(GameCanvas.toFixed(ArcadeGame.gridSize), GameCanvas.fixedOne * 6));
            sway4.setParam(10220221, GameCanvas.fixedMul(GameCanvas.toFixed(ArcadeGame.gridSize), GameCanvas.fixedOne / 20));
            crumb4.addControl(sway4);
            Screen crumb5 = new Screen(player.position[0], player.position[1], crumbAnim.copy());
            mazeLayer.add(crumb5);
            ActionMenu motion5;
            (motion5 = new ActionMenu(crumb5)).setParam(10220220, GameCanvas.fixedDiv(GameCanvas.toFixed(ArcadeGame.gridSize), GameCanvas.fixedOne * 6));
            motion5.setParam(21100210, GameCanvas.fixedMul(GameCanvas.toFixed(ArcadeGame.gridSize), GameCanvas.fixedOne / 20));
            crumb5.addControl(motion5);
            MomentumScroller sway5;
            (sway5 = new MomentumScroller(crumb5)).setParam(10220220, GameCanvas.fixedDiv(GameCanvas.toFixed(ArcadeGame.gridSize), GameCanvas.fixedOne * 6));
            sway5.setParam(10220221, GameCanvas.fixedMul(GameCanvas.toFixed(ArcadeGame.gridSize), GameCanvas.fixedOne / 20));
            crumb5.addControl(sway5);
            Screen crumb6 = new Screen(player.position[0], player.position[1], crumbAnim.copy());
            mazeLayer.add(crumb6);
            ActionMenu motion6;
            (motion6 = new ActionMenu(crumb6)).setParam(10220220, GameCanvas.fixedDiv(GameCanvas.toFixed(ArcadeGame.gridSize), GameCanvas.fixedOne * 3));
            motion6.setParam(21100210, GameCanvas.fixedMul(GameCanvas.toFixed(ArcadeGame.gridSize), GameCanvas.fixedOne / 20));
            crumb6.addControl(motion6);
            return;
        }

        // The HUD bar's event ends a temporary message by showing the level label again.
        case 34:
            showLevelLabel();
            return;

        default:
            super.onAction(screen, event);
            break;
        }
    }

    /**
     * Handles sprites leaving the layer; this drives dialog flow and the ends of animation phases.
     */
    public final void onRemoved(Screen screen)
    {
        switch(screen.attrs[2])
        {
        // Chain sparkles (type 43) count down the pending animations from startChain; in state 7
        // the last one calls resumeAfterChain.
        case 12:
        case 43:
            pendingAnimations--;
            if(pendingAnimations == 0)
            {
                switch(state)
                {
                case 7:
                {
                    Enumeration enumeration = fluffles.elements();
                    while(enumeration.hasMoreElements())
                        enumeration.nextElement();
                    resumeAfterChain();
                    break;
                }

                default:
                    break;
                }
                return;
            }
            break;

        // Released walkers leaving after a cleared level count down with the player's walk home;
        // the last one opens the level-complete dialog.
        case 21:
            pendingAnimations--;
            if(pendingAnimations == 0)
            {
                showLevelComplete();
                return;
            }
            break;

        // The level-complete dialog has gone. The retry prompt appears only when the level just
        // played was the one chosen in level select (lastLevelDone) and it was not perfect.
        // Otherwise the next level starts.
        case 32:
            if(screen.linked != null)
                ((Screen) (screen.linked)).remove();
            dialogImage = null;
            if(lastLevelDone == level - 1 && !levelStats[level - 1][1])
            {
                // State 13 hands the keys to the retry menu: YES (type 40) and NO (type 41),
                // labelled "#" and "*" when key hints are on. keyPressed handles the answer.
                state = 13;
                Container menu = new Container(0, 0, GameCanvas.width, GameCanvas.height);
                config.createLabelItem(menu, config.getProperty("M_TRY_AGAIN"), (short)0, 0);
                Screen yesItem;
                (yesItem = config.createLabelItem(menu, Assets.keyHints ? (new StringBuffer()).append("# ").append(config.getProperty("G_YES")).toString() : config.getProperty("G_YES"), (short)40, 0)).setBottom(GameCanvas.height);
                yesItem.setRight(GameCanvas.width);
                yesItem.listener = this;
                Screen noItem;
                (noItem = config.createLabelItem(menu, Assets.keyHints ? (new StringBuffer()).append("* ").append(config.getProperty("G_NO")).toString() : config.getProperty("G_NO"), (short)41, 0)).setBottom(GameCanvas.height);
                noItem.setLeft(0);
                noItem.listener = this;
                config.pushScreen(menu);
                dialog = menu;
                return;
            }
            startLevel();
            return;

        // Builds the game-over dialog after baking the scene; a new high score accepted by
        // config.submitScore adds a line. Type 36 marks it.
        case 35:
        {
            drawSprites();
            state = 10;
            StringBuffer message;
            (message = new StringBuffer()).append(config.getProperty("G_GAME_OVER"));
            if(config.submitScore(score))
            {
                message.append(" \n \n ");
                message.append(config.getProperty("G_NEW_HIGH_SCORE"));
            }
            dialog = showDialog(message.toString(), null);
            dialog.attrs[2] = 36;
            dialog.listener = this;
            return;
        }

        // Closing the game-over dialog starts a transition and marks the game for reloading.
        case 36:
            dialogImage = null;
            config.transition = 1;
            config.transitionStep = ArcadeGame.gridSize / 2;
            config.markReloadPending();
            return;

        // Closing the level-select dialog starts the chosen level and records it in lastLevelDone
        // for the retry rule.
        case 37:
            if(screen.linked != null)
                ((Screen) (screen.linked)).remove();
            dialogImage = null;
            lastLevelDone = level;
            startLevel();
            return;

        case 42:
            startPlaying();
            return;

        default:
            super.onRemoved(screen);
            break;
        }
    }

    /**
     * Moves sprites on each update according to game state and walker state; returns true, or
     * ArcadeGame's result for other types.
     */
    public final boolean onUpdate(Screen screen)
    {
        switch(screen.attrs[2])
        {
        case 7:
            switch(state)
            {
            case 1:
            case 3:
            case 4:
                switch(player.state)
                {
                // Player states 6, 7 and 11 only poll held keys.
                case 6:
                case 7:
                case 11:
                    steer(-1);
                    break;

                // Normal play: poll keys, then, if the player can enter the requested direction,
                // add a fastSpeed move that way; apply the pending move, drag the chain and move
                // the arrow.
                case 8:
                    steer(-1);
                    switch(pendingDirection)
                    {
                    case 0:
                        if(player.canEnter(2))
                            player.accumulateMove(fastSpeed, 2);
                        break;

                    case 1:
                        if(player.canEnter(4))
                            player.accumulateMove(fastSpeed, 4);
                        break;

                    case 2:
                        if(player.canEnter(8))
                            player.accumulateMove(fastSpeed, 8);
                        break;

                    case 3:
                        if(player.canEnter(16))
                            player.accumulateMove(fastSpeed, 16);
                        break;

                    default:
                        break;
                    }
                    player.applyPendingMove();
                    player.updateFollower(false);
                    updateIndicator();
                    break;

                // Walking home after the last dot: on reaching walker state 10 the player is
                // counted off and its scheduled event is reset, and the last pending item opens
                // the level-complete dialog.
                case 9:
                    player.applyPendingMove();
                    if(player.state == 10)
                    {
                        pendingAnimations--;
                        player.clearTrail();
                        player.scheduleEvent(0, (byte)0);
                        if(pendingAnimations == 0)
                            showLevelComplete();
                    }
                    break;

                default:
                    break;
                }
                return true;

            // State 5, from resumeAfterChain: while updateFollower(false) returns false, one
            // chained fluffle is removed per tick; when it returns false and none is left, play
            // resumes.
            case 5:
                steer(-1);
                if(!player.updateFollower(false) && !removeChainedFluffle())
                    state = 1;
                break;

            default:
                break;
            }
            break;

        case 12:
        {
            Walker walker = (Walker)screen;
            switch(state)
            {
            case 1:
            case 9:
            case 11:
            case 15:
            case 16:
                switch(walker.state)
                {
                case 5:
                case 6:
                case 7:
                    walker.applyPendingMove();
                    break;

                // Walker state 15 moves at baseSpeed.
                case 15:
                    walker.advance(baseSpeed);
                    break;

                // Catching up at followSpeed (1.25 × baseSpeed). Touching catchUpTarget moves the
                // target one place down the chain; when the next target is this fluffle itself, it
                // has reached its place. For example, after joining behind A: player, then A, then
                // itself.
                case 16:
                    walker.advance(followSpeed);
                    if(walker.intersects(walker.catchUpTarget))
                    {
                        walker.catchUpTarget = walker.catchUpTarget.follower;
                        if(walker.catchUpTarget == walker)
                        {
                            walker.catchUpTarget = null;
                            walker.state = 2;
                            walker.waiting = true;
                            // A sort or chain removal put off for this fluffle now runs.
                            if(state == 15)
                                sortFluffles();
                            else
                            if(state == 16)
                                resumeAfterChain();
                        }
                    }
                    break;

                default:
                    break;
                }
                break;

            case 6:
                if(walker.state == 4)
                {
                    // Movement can step past a slot, so arrival on each axis means an exact match
                    // or a crossing between previousPosition and position.
                    walker.advance(baseSpeed);
                    // Arrived (or overshot) the slot it is heading for
                    if((walker.position[0] == sortTargets[walker.targetIndex][0] || walker.previousPosition[0] <= sortTargets[walker.targetIndex][0] && walker.position[0] >= sortTargets[walker.targetIndex][0] || walker.previousPosition[0] >= sortTargets[walker.targetIndex][0] && walker.position[0] <= sortTargets[walker.targetIndex][0]) && (walker.position[1] == sortTargets[walker.targetIndex][1] || walker.previousPosition[1] <= sortTargets[walker.targetIndex][1] && walker.position[1] >= sortTargets[walker.targetIndex][1] || walker.previousPosition[1] >= sortTargets[walker.targetIndex][1] && walker.position[1] <= sortTargets[walker.targetIndex][1]))
                    {
                        walker.currentIndex = walker.targetIndex;
                        // At its final slot the fluffle snaps to it and counts itself off; the
                        // last one ends the sort. Otherwise it aims at the next slot toward
                        // sortedIndex.
                        if(walker.targetIndex == walker.sortedIndex)
                        {
                            walker.setPosition(sortTargets[walker.targetIndex][0], sortTargets[walker.targetIndex][1]);
                            walker.state = 2;
                            pendingAnimations--;
                            if(pendingAnimations == 0)
                                finishSort();
                        } else
                        {
                            if(walker.sortedIndex < walker.currentIndex)
                                walker.targetIndex = walker.currentIndex - 1;
                            else
                                walker.targetIndex = walker.currentIndex + 1;
                            walker.moveTo(sortTargets[walker.targetIndex], true);
                        }
                    }
                }
                break;

            default:
                break;
            }
            break;
        }

        // Ghosts, blockers and released walkers move in states 1, 4 and 9 when chasing (13), going
        // home (11) or leaving (14); they stop during other phases such as dialogs and sorting.
        case 13:
        case 17:
        case 18:
        case 21:
        {
            Walker walker = (Walker)screen;
            switch(state)
            {
            case 1:
            case 4:
            case 9:
                switch(walker.state)
                {
                case 11:
                case 13:
                case 14:
                    walker.applyPendingMove();
                    break;

                default:
                    break;
                }
                break;

            default:
                break;
            }
            break;
        }

        default:
            return super.onUpdate(screen);
        }
        return true;
    }

    /**
     * Collisions only count in state 1: dots, joining fluffles, ghosts, power-ups, bonus items,
     * gems, colour chains and the sort tile. Other types in that state go to ArcadeGame.
     */
    public final boolean onCollision(Screen screen)
    {
stateSwitch:
        switch(state)
        {
        case 1:
            switch(screen.attrs[2])
            {
            case 7:
            {
                int tile[];
                int x = (tile = pixelToTile(screen.position[0], screen.position[1]))[0];
                int y = tile[1];
                // The player eats the dot on its current tile: one point, the dot bit cleared, the
                // tile repainted and a crumb effect added. The effect's y corrects for mazeLayer
                // sitting 3 px above mazeScreen.
                if((tiles[x][y] & 0x8000) > 0)
                {
                    dotsRemaining--;
                    addScore(1);
                    tiles[x][y] &= ~0x8000;
                    drawTile(x, y);
                    int center[] = tileCenter(x, y);
                    Screen eatAnim = new Screen(center[0], center[1] + (mazeScreen.getBounds()[1] - mazeLayer.getBounds()[1]), crumbAnim.copy());
                    eatAnim.animation.setLoopLimit(1);
                    mazeLayer.add(eatAnim);
                    // The last dot clears the level: it is marked cleared, the best score is kept,
                    // 100 bonus points are added when levelScore reaches perfectScore, level
                    // advances and both records are saved.
                    if(dotsRemaining == 0)
                    {
                        themePlaying = false;
                        GameCanvas.manager.stopAll();
                        Assets.playSound(levelClearSoundId, 1);
                        // Stats exist for levels 0 to 50 only; later levels keep no records.
                        if(level < 51)
                            levelStats[level][0] = false;
                        showLevelLabel();
                        levelScore = score - levelStartScore;
                        if(level < 51 && levelScore > bestScores[level])
                            bestScores[level] = levelScore;
                        if(levelScore >= perfectScore)
                        {
                            if(level < 51)
                                levelStats[level][1] = true;
                            addScore(100);
                        }
                        level++;
                        saveHistory();
                        try
                        {
                            // levelStartScore takes the new score before saving, so a loaded game
                            // measures the next level from here.
                            levelStartScore = score;
                            saveProgress();
                        }
                        catch(Exception exception) { }
                        // State 4 lets remaining ghosts move out of the maze while the player
                        // walks home; pendingAnimations counts each released walker and the
                        // player.
                        state = 4;
                        pendingAnimations = 0;
                        Enumeration enumeration = ghosts.elements();
                        while(enumeration.hasMoreElements())
                        {
                            Walker ghost;
                            if((ghost = (Walker)enumeration.nextElement()).state != 14)
                            {
                                releaseGhost(ghost);
                                // The ghost's limits extend one grid cell above the top so it can
                                // move off screen, clipped by mode 19.
                                ghost.setLimits(0, 0 - ArcadeGame.gridSize, Assets.gameWidth, Assets.gameHeight);
                                ghost.setClipMode((byte)19);
                                pendingAnimations++;
                            }
                        }
                        player.tryReverse();
                        player.recording = true;
                        player.state = 9;
                        player.pendingMove = deathSpeed;
                        player.pendingTarget[0] = player.origin[0];
                        player.pendingTarget[1] = player.origin[1];
                        directionCursor.hide();
                        player.trail.removeAllElements();
                        // Event 10 after 256 ticks is the time limit for the player's walk home
                        // (see onAction).
                        player.scheduleEvent(256, (byte)10);
                        pendingAnimations++;
                    }
                }
                break;
            }

            case 12:
                switch(state)
                {
                case 1:
                {
                    Walker fluffle = (Walker)screen;
                    // A fluffle joins only when it lines up with the player on one axis, overlaps
                    // it and sits on the same tile; it then clears its colour through startChain.
                    if(screen.intersects(player) && (screen.position[0] == player.position[0] || screen.position[1] == player.position[1]))
                    {
                        if(!sameTile(player, fluffle))
                            return true;
                        attachFluffle(fluffle);
                        startChain(fluffle.color);
                    }
                    return true;
                }

                default:
                    break stateSwitch;
                }

            case 13:
            case 17:
            case 18:
                // A frightened ghost flagged 32768 touching the player in line is eaten: the n-th
                // one under this power-up scores 25 × n (the third gives 75) and adds 25 ticks of
                // frightened time.
                if(frightened && screen.hasFlag(32768))
                {
                    if(screen.position[0] != player.position[0] && screen.position[1] != player.position[1] || !screen.intersects(player))
                        break;
                    Walker eaten = (Walker)screen;
                    ghostsEaten++;
                    frightenTimer += 25;
                    Assets.playSound(ghostEatenSoundId, 1);
                    releaseGhost(eaten);
                    eaten.scheduleEvent(150, (byte)2);
                    String message = (new StringBuffer()).append(config.getProperty("M_GOT_GHOST")).append("x").append(ghostsEaten).append(": ").append(25 * ghostsEaten).toString();
                    showMessage(message, (short)72);
                    addScore(25 * ghostsEaten);
                    // ghosts holds blockers too, so frightened mode ends early only when every
                    // ghost and blocker has been eaten.
                    if(ghostsEaten == ghosts.size())
                    {
                        frightened = false;
                        frightenTimer = 0;
                    }
                    break;
                }
                // Otherwise, touching in line costs a life.
                if(screen.position[0] != player.position[0] && screen.position[1] != player.position[1] || !screen.intersects(player))
                    break;
                loseLife();
                break;

            // A power-up is taken only when nothing is frightened yet and the player is lined up
            // on the same tile.
            case 20:
                if(!frightened && state == 1 && (screen.position[0] == player.position[0] || screen.position[1] == player.position[1]) && screen.intersects(player))
                {
                    if(!sameTile(player, screen))
                        return true;
                    eatPowerUp(screen);
                }
                break;

            // Bonus items need a chain of at least as many fluffles as the gems they spawn: 4, 6,
            // 8 or 10.
            case 22:
                if(screen.intersects(player) && pathLength() >= 4)
                    spawnBonusGroup(screen, 4);
                break;

            case 23:
                if(screen.intersects(player) && pathLength() >= 6)
                    spawnBonusGroup(screen, 6);
                break;

            case 24:
                if(screen.intersects(player) && pathLength() >= 8)
                    spawnBonusGroup(screen, 8);
                break;

            case 25:
                if(screen.intersects(player) && pathLength() >= 10)
                    spawnBonusGroup(screen, 10);
                break;

            case 26:
                if(screen.intersects(player))
                {
                    // The k-th gem collected from a group scores 10 × k; the third gives 30.
                    gemCounts[screen.getValue(0)]++;
                    resetSprite(screen);
                    String message = (new StringBuffer()).append(config.getProperty("M_GOT_GEM")).append("x").append(gemCounts[screen.getValue(0)]).append(": ").append(10 * gemCounts[screen.getValue(0)]).toString();
                    showMessage(message, (short)72);
                    addScore(10 * gemCounts[screen.getValue(0)]);
                    Assets.playSound(ghostEatenSoundId, 1);
                }
                break;

            // Colour tiles 27 to 30 clear followers of colours 0 to 3.
            case 27:
            case 28:
            case 29:
            case 30:
                if(screen.intersects(player))
                    startChain(screen.attrs[2] - 27);
                break;

            // The sort tile works once per new member (sortDone).
            case 31:
                if(!sortDone && screen.intersects(player))
                    sortFluffles();
                break;

            default:
                return super.onCollision(screen);
            }
            break;

        default:
            break;
        }
        return true;
    }

    /**
     * True when both sprites' centres fall in the same tile. The first tile is copied to locals
     * before the second pixelToTile call reuses scratchCoord.
     */
    private boolean sameTile(Screen first, Screen second)
    {
        int tile[];
        int x = (tile = pixelToTile(first.position[0], first.position[1]))[0];
        int y = tile[1];
        int otherTile[];
        if((otherTile = pixelToTile(second.position[0], second.position[1]))[0] == x && otherTile[1] == y)
            return true;
        else
            return false;
    }

    public final void onEnter()
    {
    }

    /**
     * Starts a new game unless ArcadeGame's confirmNewGame returns true.
     */
    public final void start()
    {
        if(!confirmNewGame())
            startNewGame();
    }

    /**
     * Resets score, level and lives and loads the history. Once level 0 has been cleared, a
     * level-select dialog opens (state 12); otherwise level 0 starts at once.
     */
    public final void startNewGame()
    {
        initScreen();
        score = 0;
        level = 0;
        lives = 3;
        loadHistory();
        setItemValue("lives", lives);
        if(ArcadeGame.overlay != null)
            ArcadeGame.overlay.paintState = Container.dirtyState;
        if(!levelStats[0][0])
        {
            // The intro text stays in the HUD (duration 32767) while the level is being chosen.
            showMessage(config.getProperty("M_INTRO"), (short)32767);
            hudBar.paintState = 804001;
            level = 0;
            state = 12;
            resetView();
            // Sized to levelSelectBounds so showLevelSelect can repaint the same image for any
            // level.
            dialog = showDialogFor(levelText(level), levelSelectBounds);
            dialog.attrs[2] = 37;
            dialog.listener = this;
            Container dialogContainer = (Container)dialog;
            // Blinking up and down arrows sit just above and below the dialog box.
            Screen upArrowScreen = new Screen(config.arrowSprites[0]);
            Screen downArrowScreen = new Screen(config.arrowSprites[2]);
            upArrowScreen.position[0] = 0;
            downArrowScreen.position[0] = 0;
            upArrowScreen.setBottom(dialog.getBounds()[1] - dialog.position[1]);
            downArrowScreen.setTop((dialog.getBounds()[1] + dialog.getBounds()[3]) - dialog.position[1]);
            upArrowScreen.setState(Assets.blinkState);
            downArrowScreen.setState(Assets.blinkState);
            // Two full-width buttons the height of two and a half grid cells (types 38 and 39) are
            // added hidden; this class has no case for them.
            RectWidget prevButtonRect = new RectWidget(0 - Assets.gameWidth / 2, 0, Assets.gameWidth, (ArcadeGame.gridSize << 1) + ArcadeGame.gridSize / 2);
            Screen prevLevelButton;
            (prevLevelButton = new Screen(new Animation(prevButtonRect))).setTop((dialog.getBounds()[1] + dialog.getBounds()[3] / 2) - (ArcadeGame.gridSize << 1));
            prevLevelButton.attrs[2] = 38;
            prevLevelButton.listener = this;
            dialogContainer.add(prevLevelButton);
            prevLevelButton.hide();
            RectWidget nextButtonRect = new RectWidget(0 - Assets.gameWidth / 2, 0, Assets.gameWidth, (ArcadeGame.gridSize << 1) + ArcadeGame.gridSize / 2);
            Screen nextLevelButton;
            (nextLevelButton = new Screen(new Animation(nextButtonRect))).setTop((dialog.getBottom() + dialog.getBounds()[3] / 2) - (ArcadeGame.gridSize << 1));
            nextLevelButton.attrs[2] = 39;
            nextLevelButton.listener = this;
            dialogContainer.add(nextLevelButton);
            nextLevelButton.hide();
            dialogContainer.add(upArrowScreen);
            dialogContainer.add(downArrowScreen);
            return;
        } else
        {
            startLevel();
            return;
        }
    }

    /**
     * String overload: turns the text into a label through showDialog, using the given bounds.
     */
    private final Screen showDialogFor(String text, int bounds[])
    {
        return showDialog(text, bounds);
    }

    public final void loadState(DataInputStream stream)
        throws IOException
    {
        stream.readInt();
        stream.readInt();
        stream.readInt();
        stream.readInt();
        stream.close();
    }

    /**
     * Saves level, levelStartScore, score, lives, ghostChase and ghostSpeed: five ints and a long,
     * 28 bytes, in the order loadSavedGame reads them.
     */
    private void saveProgress()
        throws IOException
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream;
        (dataoutputstream = new DataOutputStream(bytearrayoutputstream)).writeInt(level);
        dataoutputstream.writeInt(levelStartScore);
        dataoutputstream.writeInt(score);
        dataoutputstream.writeInt(lives);
        dataoutputstream.writeInt(ghostChase);
        dataoutputstream.writeLong(ghostSpeed);
        dataoutputstream.close();
        config.save(bytearrayoutputstream.toByteArray());
    }

    /**
     * Restores a saved game and starts its level. The saved start score is put back after
     * startLevel, because resetLists would otherwise set it to the current score and lose the
     * points earned before the save.
     */
    public final void loadSavedGame()
        throws IOException
    {
        DataInputStream in = config.openSave();
        level = in.readInt();
        int savedStartScore = in.readInt();
        score = in.readInt();
        lives = in.readInt();
        ghostChase = in.readInt();
        ghostSpeed = in.readLong();
        in.close();
        if(ArcadeGame.overlay != null)
            ArcadeGame.overlay.paintState = Container.dirtyState;
        initScreen();
        loadHistory();
        setItemValue("lives", lives);
        setItemValue("score", score);
        startLevel();
        levelStartScore = savedStartScore;
        lastLevelDone = 0;
    }

    /**
     * Level select can go past a level only once it has been cleared, and not beyond index 50.
     */
    private final void advanceLevel()
    {
        if(level < 50 && !levelStats[level][0])
            level++;
    }

    private final void retreatLevel()
    {
        if(level > 0)
            level--;
    }

    /**
     * Per-frame work outside single sprites: a pending level label, random blinks of the fluffles,
     * the frightened countdown in state 1 and key repeat in level select.
     */
    public final boolean updateGame()
    {
        if(showLevelPending)
        {
            showLevelLabel();
            showLevelPending = false;
        }
        if(fluffles != null)
        {
            Enumeration enumeration = fluffles.elements();
            while(enumeration.hasMoreElements())
            {
                Screen screen = (Screen)enumeration.nextElement();
                // When nextRandom(128) returns 0, a fluffle plays its animation once and then
                // returns to a paused first frame.
                if(GameCanvas.nextRandom(128) == 0)
                {
                    screen.animation.play();
                    screen.animation.setMode(1);
                    screen.animation.setLoopLimit(1);
                    Animation idle;
                    (idle = screen.animation.copy()).setFrame(0);
                    idle.pause();
                    screen.animation.setParent(idle);
                }
            }
        }
        switch(state)
        {
        case 1:
            // No fluffle is catching up in state 1, so the counter is cleared.
            catchingUp = 0;
            if(frightenTimer > 0)
            {
                frightenTimer--;
                // At 100 ticks left, frightened ghosts and blockers start flashing. The break
                // leaves the switch, so the check for 0 waits until the next tick.
                if(frightenTimer == 100)
                {
                    Enumeration ghostEnum = ghosts.elements();
                    while(ghostEnum.hasMoreElements())
                    {
                        Screen ghost;
                        if((ghost = (Walker)ghostEnum.nextElement()).hasFlag(32768))
                            switch(ghost.attrs[2])
                            {
                            case 13:
                                ghost.setAnimation(ghostFlashAnim);
                                break;

                            case 17:
                            case 18:
                                ghost.setAnimation(blockerFlashAnim);
                                break;

                            default:
                                break;
                            }
                    }
                    break;
                }
                // At 0 frightened mode ends for every walker; types 13, 17 and 18 get their normal
                // animations back.
                if(frightenTimer == 0)
                {
                    frightened = false;
                    Enumeration ghostEnum = ghosts.elements();
                    while(ghostEnum.hasMoreElements())
                    {
                        Screen ghost;
                        (ghost = (Walker)ghostEnum.nextElement()).setFlag(32768, false);
                        switch(ghost.attrs[2])
                        {
                        case 13:
                            ghost.setAnimation(ghostAnim);
                            break;

                        case 17:
                        case 18:
                            ghost.setAnimation(blockerAnim);
                            break;

                        default:
                            break;
                        }
                    }
                }
            }
            break;

        case 12:
            // Holding up or down in level select repeats the step once a second (keyRepeatDelay)
            // after the last key press.
            if(System.currentTimeMillis() - lastKeyTime > keyRepeatDelay)
            {
                if(config.isKeyDown(Canvas.UP))
                {
                    advanceLevel();
                    showLevelSelect();
                    break;
                }
                if(config.isKeyDown(Canvas.DOWN))
                {
                    retreatLevel();
                    showLevelSelect();
                }
            }
            break;

        default:
            break;
        }
        return true;
    }

    /**
     * Dispatches a key press by state. lastKeyTime is recorded first for level-select repeat.
     */
    public final void keyPressed(int keyCode)
    {
        int action = config.getGameAction(keyCode);
        lastKeyTime = System.currentTimeMillis();
        // Play states 1, 3, 5, 6 and 7 steer. State 2 resumes, states 8, 10 and 14 close the open
        // dialog, state 12 is level select and state 13 the retry menu.
        switch(state)
        {
        case 1:
        case 3:
        case 5:
        case 6:
        case 7:
            switch(action)
            {
            case Canvas.UP:
                steer(Canvas.UP);
                return;

            case Canvas.LEFT:
                steer(Canvas.LEFT);
                return;

            case Canvas.RIGHT:
                steer(Canvas.RIGHT);
                return;

            case Canvas.DOWN:
                steer(Canvas.DOWN);
                return;

            default:
                return;
            }

        case 2:
            directionCursor.show();
            resumeMovement();
            return;

        case 8:
        case 10:
        case 14:
            closeDialog();
            return;

        // Up and down move the selection and redraw the preview and text; fire closes the dialog,
        // and onRemoved's case 37 starts the level.
        case 12:
            switch(action)
            {
            case Canvas.UP:
                advanceLevel();
                resetView();
                showLevelSelect();
                return;

            case Canvas.DOWN:
                retreatLevel();
                resetView();
                showLevelSelect();
                return;

            case Canvas.FIRE:
                onShow();
                closeDialog();
                break;

            default:
                break;
            }
            return;

        case 13:
            switch(action)
            {
            // Action 17 or the # key retries the level just left: level steps back, the score goes
            // to 0, and the code falls through to restart. Action 15 or the * key goes on to the
            // current level with the score kept.
            case 17:
            case Canvas.KEY_POUND:
                level--;
                score = 0;
                // fall through

            case 15:
            case Canvas.KEY_STAR:
                dialog.remove();
                if(ArcadeGame.overlay != null)
                    ArcadeGame.overlay.paintState = Container.dirtyState;
                onShow();
                config.restoreSoftKeys();
                startLevel();
                break;

            default:
                break;
            }
            return;

        default:
            break;
        }
    }

    /**
     * Releasing up or down in level select redraws the preview for the level shown.
     */
    public final void keyReleased(int keyCode)
    {
        int action = config.getGameAction(keyCode);
        switch(state)
        {
        case 12:
            switch(action)
            {
            case Canvas.UP:
            case Canvas.DOWN:
                resetView();
                showLevelSelect();
                return;

            default:
                return;
            }

        default:
            break;
        }
    }

    /**
     * Loads the theme through config and keeps its id for playTheme.
     */
    public final void loadSounds()
    {
        themeSoundId = config.loadSound("theme");
    }

    /**
     * Returns 0 in states 23010805 and -1, and the running score otherwise.
     */
    public final int getScore()
    {
        if(state != 23010805 && state != -1)
            return score;
        else
            return 0;
    }

    /**
     * Plays the theme only while themePlaying is set; loseLife and the last dot clear it.
     */
    public final void playTheme()
    {
        if(state != 23010805 && themePlaying)
        {
            Assets.playSound(themeSoundId, 0);
            return;
        }
    }

    /**
     * Asks ArcadeGame to confirm quitting and returns false.
     */
    public final boolean requestQuit()
    {
        confirmQuit();
        return false;
    }

    /**
     * A rectangle as wide as the game area, starting one HUD height above the screen's top and
     * that much taller.
     */
    public final Layer createSceneRenderer()
    {
        int x = getBounds()[0];
        return new RectWidget(x, getBounds()[1] - ArcadeGame.hudHeight, Assets.gameWidth, Assets.gameHeight + ArcadeGame.hudHeight);
    }

    private static int themeSoundId;
    private static int levelClearSoundId;
    private static int lifeLostSoundId;
    private static int gameOverSoundId;
    private static int ghostReleaseSoundId;
    private static int ghostEatenSoundId;
    private static int chainSoundId;
    /**
     * True while the theme should run; startLevel and startPlaying restart the theme when it is
     * false.
     */
    private boolean themePlaying;
    /**
     * Pixel size of one maze cell for this grid size; tileCenter, pixelToTile and the maze image
     * depend on it.
     */
    public static int tileW;
    public static int tileH;
    private static int tileOffsetX;
    private static int tileOffsetY;
    private static int mazeTileW;
    private static int mazeTileH;
    private static int hudTextOffset;
    /**
     * Side of the square collision box given to ghosts and blockers, set to 2 at the end of the
     * static initializer.
     */
    private static int hitboxSize;
    private static int playerSrcX;
    private static int playerSrcY;
    private static int spriteW;
    private static int spriteH;
    private static int arrowSrcX;
    private static int arrowSrcY;
    private static int arrowW;
    private static int arrowH;
    public static int fluffleSrcX;
    public static int fluffleSrcY;
    public static int fluffleW;
    public static int fluffleH;
    private static int sparkleSrcX;
    private static int sparkleSrcY;
    private static int sparkleW;
    private static int sparkleH;
    private static int sparkleFrames;
    public static int ghostSrcX;
    public static int ghostSrcY;
    public static int ghostW;
    public static int ghostH;
    public static int blockerSrcX;
    public static int blockerSrcY;
    public static int blockerW;
    public static int blockerH;
    public static int scaredGhostSrcX;
    public static int scaredGhostSrcY;
    public static int scaredGhostW;
    public static int scaredGhostH;
    public static int scaredBlockerSrcX;
    public static int scaredBlockerSrcY;
    public static int scaredBlockerW;
    public static int scaredBlockerH;
    private static int eyesSrcX;
    private static int eyesSrcY;
    private static int eyesW;
    private static int eyesH;
    public static int powerUpSrcX;
    public static int powerUpSrcY;
    public static int powerUpW;
    public static int powerUpH;
    private static int ghostExitSrcX;
    private static int ghostExitSrcY;
    private static int ghostExitW;
    private static int ghostExitH;
    private static int blockerExitSrcX;
    private static int blockerExitSrcY;
    private static int blockerExitW;
    private static int blockerExitH;
    private static int sparkSrcX;
    private static int sparkSrcY;
    private static int sparkW;
    private static int sparkH;
    private static int trailSrcX;
    private static int trailSrcY;
    private static int trailW;
    private static int trailH;
    private static int gemSrcX;
    private static int gemSrcY;
    private static int gemW;
    private static int gemH;
    private static int lifeIconSrcX;
    private static int lifeIconSrcY;
    private static int lifeIconW;
    private static int lifeIconH;
    private static int digitSrcX;
    private static int digitSrcY;
    private static int digitW;
    private static int digitH;
    private static int flashSrcX;
    private static int flashSrcY;
    private static int flashW;
    private static int flashH;
    private static int backTileSrcX;
    private static int backTileSrcY;
    private static int backTileW;
    private static int backTileH;
    private static int deathSrcX;
    private static int deathSrcY;
    private static int deathW;
    private static int deathH;
    private static int spawnSrcX;
    private static int spawnSrcY;
    private static int spawnW;
    private static int spawnH;
    private static int crumbSrcX;
    private static int crumbSrcY;
    private static int crumbW;
    private static int crumbH;
    private static int panelSrcY;
    private static int iconW;
    private static int iconH;
    public static int dotSrcX;
    public static int dotSrcY;
    public static int dotW;
    public static int dotH;
    /**
     * Speed of walkers going home after a death or a cleared level.
     */
    private static long deathSpeed;
    /**
     * FixedMath speed of fluffles; fastSpeed is twice this and followSpeed a quarter more.
     */
    public static long baseSpeed;
    public static final long followSpeed;
    private static long fastSpeed;
    private static int stepSize;
    public static long stepDistance;
    private static long scaredSpeed;
    /**
     * Ghost speed runs from minGhostSpeed up to maxGhostSpeed in steps of a 24th of the range (see
     * loadLevel).
     */
    private static long minGhostSpeed;
    private static long maxGhostSpeed;
    private static long ghostSpeedStep;

    /**
     * Chooses, per ArcadeGame.gridSize, the sprite sheet rectangles, tile size and speeds. Most
     * source rows are stacked one below another; with gridSize 8 (9 px sprites), the player row
     * starts at 18, power-ups at 27, flashes at 36, ghosts at 45 and blockers at 54.
     */
    static 
    {
        int greenLight[] = {
            87, 144, 22
        };
        int greenPale[] = {
            152, 213, 48
        };
        int greenMid[] = {
            73, 117, 21
        };
        int greenDark[] = {
            56, 86, 20
        };
        int greenDeep[] = {
            0, 72, 0
        };
        int greenBright[] = {
            77, 147, 0
        };
        int greenShadow[] = {
            0, 50, 0
        };
        int maroon[] = {
            66, 8, 16
        };
        int oliveMid[] = {
            90, 115, 9
        };
        int oliveYellow[] = {
            159, 150, 5
        };
        int oliveDark[] = {
            69, 100, 8
        };
        int oliveShadow[] = {
            31, 65, 6
        };
        int waterMid[] = {
            98, 207, 227
        };
        int waterLight[] = {
            171, 242, 255
        };
        int waterDark[] = {
            55, 151, 160
        };
        int waterShadow[] = {
            54, 106, 110
        };
        // -1 means a sound has not been loaded.
        themeSoundId = -1;
        levelClearSoundId = -1;
        lifeLostSoundId = -1;
        gameOverSoundId = -1;
        ghostReleaseSoundId = -1;
        ghostEatenSoundId = -1;
        chainSoundId = -1;
        // Sprite sheet layout and speeds depend on the screen's grid size
        switch(ArcadeGame.gridSize)
        {
        case 8:
            spriteW = 9;
            spriteH = 9;
            fluffleSrcX = 0;
            fluffleSrcY = 0;
            fluffleW = spriteW;
            fluffleH = spriteH;
            playerSrcX = 0;
            playerSrcY = spriteH << 1;
            arrowSrcX = spriteW * 6;
            arrowSrcY = 0;
            arrowW = spriteW;
            arrowH = spriteH;
            sparkleSrcX = spriteW * 3;
            sparkleSrcY = playerSrcY;
            sparkleW = spriteW;
            sparkleH = spriteH;
            sparkleFrames = 5;
            powerUpSrcX = 0;
            powerUpSrcY = playerSrcY + spriteH;
            powerUpW = spriteW;
            powerUpH = spriteH;
            gemSrcX = spriteW * 3;
            gemSrcY = powerUpSrcY;
            gemW = spriteW;
            gemH = spriteH;
            flashSrcX = gemSrcX;
            flashSrcY = powerUpSrcY + powerUpH;
            flashW = spriteW;
            flashH = spriteH;
            deathSrcX = spriteW * 6;
            deathSrcY = gemSrcY;
            deathW = spriteW;
            deathH = spriteH;
            ghostSrcX = 0;
            ghostSrcY = flashSrcY + flashH;
            ghostW = spriteW;
            ghostH = spriteH;
            blockerSrcX = 0;
            blockerSrcY = ghostSrcY + ghostH;
            blockerW = ghostW;
            blockerH = ghostH;
            scaredGhostSrcX = ghostW << 2;
            scaredGhostSrcY = ghostSrcY;
            scaredGhostW = ghostW;
            scaredGhostH = ghostH;
            scaredBlockerSrcX = blockerW << 2;
            scaredBlockerSrcY = blockerSrcY;
            scaredBlockerW = scaredGhostW;
            scaredBlockerH = scaredGhostH;
            sparkSrcX = 28;
            sparkSrcY = blockerSrcY + blockerH;
            sparkW = 4;
            sparkH = 5;
            trailSrcX = 0;
            trailSrcY = sparkSrcY + sparkH;
            trailW = ghostW;
            trailH = ghostH;
            spawnSrcX = 0;
            spawnSrcY = trailSrcY + trailH;
            spawnW = ghostW;
            spawnH = ghostH;
            eyesSrcX = 0;
            eyesSrcY = spawnSrcY + spawnH;
            eyesW = spriteW;
            eyesH = spriteH;
            crumbSrcX = spawnW * 6;
            crumbSrcY = spawnSrcY;
            crumbW = 5;
            crumbH = 5;
            digitW = ghostW;
            digitH = 12;
            digitSrcX = eyesW << 2;
            digitSrcY = crumbSrcY + (crumbH << 1);
            ghostExitSrcX = 0;
            ghostExitSrcY = sparkSrcY;
            ghostExitW = 7;
            ghostExitH = 4;
            blockerExitSrcX = ghostW << 2;
            blockerExitSrcY = digitSrcY + digitH;
            blockerExitW = ghostExitW;
            blockerExitH = ghostExitH;
            panelSrcY = eyesSrcY + (eyesH << 1);
            iconW = fluffleW;
            iconH = fluffleH;
            backTileSrcX = 0;
            backTileSrcY = deathSrcY + deathH;
            backTileW = ghostW;
            backTileH = ghostH;
            dotSrcX = ghostExitW * 3;
            dotSrcY = ghostExitSrcY;
            dotW = crumbW;
            dotH = crumbH;
            lifeIconSrcX = 0;
            lifeIconSrcY = powerUpSrcY + powerUpH;
            lifeIconW = spriteW;
            lifeIconH = spriteH;
            tileW = 6;
            tileH = 6;
            mazeTileW = 6;
            mazeTileH = 6;
            tileOffsetX = 0;
            tileOffsetY = 0;
            hudTextOffset = 4;
            FixedMath.parse("4.0");
            deathSpeed = FixedMath.parse("1.666");
            // fastSpeed, used for the player, is twice baseSpeed.
            fastSpeed = (baseSpeed = FixedMath.parse("0.888")) << 1;
            stepDistance = FixedMath.fromLong(stepSize = spriteW);
            FixedMath.parse("1.666");
            minGhostSpeed = FixedMath.parse("0.666");
            // A 24th of the ghost speed range: (1.666 - 0.666) / 24 ≈ 0.0417 per step for this
            // size.
            ghostSpeedStep = FixedMath.divide((maxGhostSpeed = FixedMath.parse("1.666")) - minGhostSpeed, FixedMath.fromLong(24L));
            break;

        case 12:
            spriteW = 13;
            spriteH = 13;
            fluffleSrcX = 0;
            fluffleSrcY = 0;
            fluffleW = spriteW;
            fluffleH = spriteH;
            playerSrcX = 0;
            playerSrcY = spriteH << 1;
            arrowSrcX = spriteW * 6;
            arrowSrcY = 0;
            arrowW = spriteW;
            arrowH = spriteH;
            sparkleSrcX = spriteW * 3;
            sparkleSrcY = playerSrcY;
            sparkleW = spriteW;
            sparkleH = spriteH;
            sparkleFrames = 5;
            powerUpSrcX = 0;
            powerUpSrcY = playerSrcY + spriteH;
            powerUpW = spriteW;
            powerUpH = spriteH;
            gemSrcX = spriteW * 3;
            gemSrcY = powerUpSrcY;
            gemW = spriteW;
            gemH = spriteH;
            flashSrcX = gemSrcX;
            flashSrcY = powerUpSrcY + powerUpH;
            flashW = spriteW;
            flashH = spriteH;
            deathSrcX = spriteW * 6;
            deathSrcY = gemSrcY;
            deathW = spriteW;
            deathH = spriteH;
            ghostSrcX = 0;
            ghostSrcY = flashSrcY + flashH;
            ghostW = spriteW;
            ghostH = spriteH;
            blockerSrcX = 0;
            blockerSrcY = ghostSrcY + ghostH;
            blockerW = ghostW;
            blockerH = ghostH;
            scaredGhostSrcX = ghostW << 2;
            scaredGhostSrcY = ghostSrcY;
            scaredGhostW = ghostW;
            scaredGhostH = ghostH;
            scaredBlockerSrcX = blockerW << 2;
            scaredBlockerSrcY = blockerSrcY;
            scaredBlockerW = scaredGhostW;
            scaredBlockerH = scaredGhostH;
            sparkSrcX = 49;
            sparkSrcY = blockerSrcY + blockerH;
            sparkW = 5;
            sparkH = 7;
            trailSrcX = 0;
            trailSrcY = sparkSrcY + sparkH;
            trailW = ghostW;
            trailH = ghostH;
            spawnSrcX = 0;
            spawnSrcY = trailSrcY + trailH;
            spawnW = ghostW;
            spawnH = ghostH;
            eyesSrcX = 0;
            eyesSrcY = spawnSrcY + spawnH;
            eyesW = spriteW;
            eyesH = spriteH;
            crumbSrcX = spawnW * 6;
            crumbSrcY = spawnSrcY;
            crumbW = 8;
            crumbH = 8;
            digitW = ghostW;
            digitH = 15;
            digitSrcX = eyesW << 2;
            digitSrcY = crumbSrcY + (crumbH << 1);
            ghostExitSrcX = 0;
            ghostExitSrcY = sparkSrcY;
            ghostExitW = 10;
            ghostExitH = 5;
            blockerExitSrcX = ghostW << 2;
            blockerExitSrcY = digitSrcY + digitH;
            blockerExitW = ghostExitW;
            blockerExitH = ghostExitH;
            panelSrcY = eyesSrcY + (eyesH << 1);
            iconW = fluffleW;
            iconH = fluffleH;
            backTileSrcX = 0;
            backTileSrcY = deathSrcY + deathH;
            backTileW = ghostW;
            backTileH = ghostH;
            dotSrcX = ghostExitW * 3;
            dotSrcY = ghostExitSrcY;
            dotW = crumbW;
            dotH = crumbH;
            lifeIconSrcX = 0;
            lifeIconSrcY = powerUpSrcY + powerUpH;
            lifeIconW = spriteW;
            lifeIconH = spriteH;
            tileW = 8;
            tileH = 8;
            mazeTileW = 8;
            mazeTileH = 8;
            tileOffsetX = 0;
            tileOffsetY = 0;
            hudTextOffset = 6;
            FixedMath.parse("6.0");
            deathSpeed = FixedMath.parse("2.666");
            fastSpeed = (baseSpeed = FixedMath.parse("1.333")) << 1;
            stepDistance = FixedMath.fromLong(stepSize = spriteW);
            FixedMath.parse("2.0");
            minGhostSpeed = FixedMath.parse("1.0");
            ghostSpeedStep = FixedMath.divide((maxGhostSpeed = FixedMath.parse("2")) - minGhostSpeed, FixedMath.fromLong(24L));
            break;

        case 24:
            spriteW = 21;
            spriteH = 21;
            fluffleSrcX = 0;
            fluffleSrcY = 0;
            fluffleW = spriteW;
            fluffleH = spriteH;
            playerSrcX = 0;
            playerSrcY = spriteH << 1;
            arrowSrcX = spriteW * 6;
            arrowSrcY = 0;
            arrowW = spriteW;
            arrowH = spriteH;
            sparkleSrcX = spriteW * 3;
            sparkleSrcY = playerSrcY;
            sparkleW = spriteW;
            sparkleH = spriteH;
            sparkleFrames = 5;
            powerUpSrcX = 0;
            powerUpSrcY = playerSrcY + spriteH;
            powerUpW = spriteW;
            powerUpH = spriteH;
            gemSrcX = spriteW * 3;
            gemSrcY = powerUpSrcY;
            gemW = spriteW;
            gemH = spriteH;
            flashSrcX = gemSrcX;
            flashSrcY = powerUpSrcY + powerUpH;
            flashW = spriteW;
            flashH = spriteH;
            deathSrcX = spriteW * 6;
            deathSrcY = gemSrcY;
            deathW = spriteW;
            deathH = spriteH;
            ghostSrcX = 0;
            ghostSrcY = flashSrcY + flashH;
            ghostW = spriteW;
            ghostH = spriteH;
            blockerSrcX = 0;
            blockerSrcY = ghostSrcY + ghostH;
            blockerW = ghostW;
            blockerH = ghostH;
            scaredGhostSrcX = ghostW << 2;
            scaredGhostSrcY = ghostSrcY;
            scaredGhostW = ghostW;
            scaredGhostH = ghostH;
            scaredBlockerSrcX = blockerW << 2;
            scaredBlockerSrcY = blockerSrcY;
            scaredBlockerW = scaredGhostW;
            scaredBlockerH = scaredGhostH;
            sparkSrcX = 49;
            sparkSrcY = blockerSrcY + blockerH;
            sparkW = 10;
            sparkH = 12;
            trailSrcX = 0;
            trailSrcY = sparkSrcY + sparkH;
            trailW = ghostW;
            trailH = ghostH;
            spawnSrcX = 0;
            spawnSrcY = trailSrcY + trailH;
            spawnW = ghostW;
            spawnH = ghostH;
            eyesSrcX = 0;
            eyesSrcY = spawnSrcY + spawnH;
            eyesW = spriteW;
            eyesH = spriteH;
            crumbSrcX = spawnW * 6;
            crumbSrcY = spawnSrcY;
            crumbW = 12;
            crumbH = 12;
            digitW = ghostW;
            digitH = 25;
            digitSrcX = eyesW << 2;
            digitSrcY = crumbSrcY + (crumbH << 1);
            ghostExitSrcX = 0;
            ghostExitSrcY = sparkSrcY;
            ghostExitW = 16;
            ghostExitH = 8;
            blockerExitSrcX = ghostW << 2;
            blockerExitSrcY = digitSrcY + digitH;
            blockerExitW = ghostExitW;
            blockerExitH = ghostExitH;
            panelSrcY = eyesSrcY + (eyesH << 1);
            iconW = fluffleW;
            iconH = fluffleH;
            backTileSrcX = 0;
            backTileSrcY = deathSrcY + deathH;
            backTileW = ghostW;
            backTileH = ghostH;
            dotSrcX = ghostExitW * 3;
            dotSrcY = ghostExitSrcY;
            dotW = crumbW;
            dotH = crumbH;
            lifeIconSrcX = 0;
            lifeIconSrcY = powerUpSrcY + powerUpH;
            lifeIconW = spriteW;
            lifeIconH = spriteH;
            tileW = 15;
            tileH = 15;
            mazeTileW = 15;
            mazeTileH = 15;
            tileOffsetX = 0;
            tileOffsetY = 0;
            hudTextOffset = 13;
            FixedMath.parse("11.25");
            deathSpeed = FixedMath.parse("5.0");
            fastSpeed = (baseSpeed = FixedMath.parse("2.5")) << 1;
            stepDistance = FixedMath.fromLong(stepSize = spriteW);
            FixedMath.parse("3.75");
            minGhostSpeed = FixedMath.parse("2.0");
            ghostSpeedStep = FixedMath.divide((maxGhostSpeed = FixedMath.parse("3.75")) - minGhostSpeed, FixedMath.fromLong(24L));
            break;

        case 36:
            spriteW = 34;
            spriteH = 34;
            fluffleSrcX = 0;
            fluffleSrcY = 0;
            fluffleW = spriteW;
            fluffleH = spriteH;
            playerSrcX = 0;
            playerSrcY = spriteH << 1;
            arrowSrcX = spriteW * 6;
            arrowSrcY = 0;
            arrowW = spriteW;
            arrowH = spriteH;
            sparkleSrcX = spriteW * 3;
            sparkleSrcY = playerSrcY;
            sparkleW = spriteW;
            sparkleH = spriteH;
            sparkleFrames = 5;
            powerUpSrcX = 0;
            powerUpSrcY = playerSrcY + spriteH;
            powerUpW = spriteW;
            powerUpH = spriteH;
            gemSrcX = spriteW * 3;
            gemSrcY = powerUpSrcY;
            gemW = spriteW;
            gemH = spriteH;
            flashSrcX = gemSrcX;
            flashSrcY = powerUpSrcY + powerUpH;
            flashW = spriteW;
            flashH = spriteH;
            deathSrcX = spriteW * 6;
            deathSrcY = gemSrcY;
            deathW = spriteW;
            deathH = spriteH;
            ghostSrcX = 0;
            ghostSrcY = flashSrcY + flashH;
            ghostW = spriteW;
            ghostH = spriteH;
            blockerSrcX = 0;
            blockerSrcY = ghostSrcY + ghostH;
            blockerW = ghostW;
            blockerH = ghostH;
            scaredGhostSrcX = ghostW << 2;
            scaredGhostSrcY = ghostSrcY;
            scaredGhostW = ghostW;
            scaredGhostH = ghostH;
            scaredBlockerSrcX = blockerW << 2;
            scaredBlockerSrcY = blockerSrcY;
            scaredBlockerW = scaredGhostW;
            scaredBlockerH = scaredGhostH;
            sparkSrcX = 98;
            sparkSrcY = blockerSrcY + blockerH;
            sparkW = 16;
            sparkH = 20;
            trailSrcX = 0;
            trailSrcY = sparkSrcY + sparkH;
            trailW = ghostW;
            trailH = ghostH;
            spawnSrcX = 0;
            spawnSrcY = trailSrcY + trailH;
            spawnW = ghostW;
            spawnH = ghostH;
            eyesSrcX = 0;
            eyesSrcY = spawnSrcY + spawnH;
            eyesW = spriteW;
            eyesH = spriteH;
            crumbSrcX = spawnW * 6;
            crumbSrcY = spawnSrcY;
            crumbW = 20;
            crumbH = 20;
            digitW = ghostW;
            digitH = 40;
            digitSrcX = eyesW << 2;
            digitSrcY = crumbSrcY + (crumbH << 1);
            ghostExitSrcX = 0;
            ghostExitSrcY = sparkSrcY;
            ghostExitW = 26;
            ghostExitH = 14;
            blockerExitSrcX = ghostW << 2;
            blockerExitSrcY = digitSrcY + digitH;
            blockerExitW = ghostExitW;
            blockerExitH = ghostExitH;
            panelSrcY = eyesSrcY + (eyesH << 1);
            iconW = fluffleW;
            iconH = fluffleH;
            backTileSrcX = 0;
            backTileSrcY = deathSrcY + deathH;
            backTileW = ghostW;
            backTileH = ghostH;
            dotSrcX = ghostExitW * 3;
            dotSrcY = ghostExitSrcY;
            dotW = crumbW;
            dotH = crumbH;
            lifeIconSrcX = 0;
            lifeIconSrcY = powerUpSrcY + powerUpH;
            lifeIconW = spriteW;
            lifeIconH = spriteH;
            tileW = 24;
            tileH = 24;
            mazeTileW = 24;
            mazeTileH = 24;
            tileOffsetX = 0;
            tileOffsetY = 0;
            hudTextOffset = 18;
            FixedMath.parse("9.0");
            // At the larger grid sizes the parsed speeds are doubled by a one-bit shift.
            deathSpeed = FixedMath.parse("4.0") << 1;
            fastSpeed = (baseSpeed = FixedMath.parse("2.0") << 1) << 1;
            stepDistance = FixedMath.fromLong(stepSize = spriteW);
            FixedMath.parse("3.0");
            minGhostSpeed = FixedMath.parse("1.5") << 1;
            ghostSpeedStep = FixedMath.divide((maxGhostSpeed = FixedMath.parse("3") << 1) - minGhostSpeed, FixedMath.fromLong(24L));
            break;

        case 48:
            spriteW = 42;
            spriteH = 42;
            fluffleSrcX = 0;
            fluffleSrcY = 0;
            fluffleW = spriteW;
            fluffleH = spriteH;
            playerSrcX = 0;
            playerSrcY = spriteH << 1;
            arrowSrcX = spriteW * 6;
            arrowSrcY = 0;
            arrowW = spriteW;
            arrowH = spriteH;
            sparkleSrcX = spriteW * 3;
            sparkleSrcY = playerSrcY;
            sparkleW = spriteW;
            sparkleH = spriteH;
            sparkleFrames = 5;
            powerUpSrcX = 0;
            powerUpSrcY = playerSrcY + spriteH;
            powerUpW = spriteW;
            powerUpH = spriteH;
            gemSrcX = spriteW * 3;
            gemSrcY = powerUpSrcY;
            gemW = spriteW;
            gemH = spriteH;
            flashSrcX = gemSrcX;
            flashSrcY = powerUpSrcY + powerUpH;
            flashW = spriteW;
            flashH = spriteH;
            deathSrcX = spriteW * 6;
            deathSrcY = gemSrcY;
            deathW = spriteW;
            deathH = spriteH;
            ghostSrcX = 0;
            ghostSrcY = flashSrcY + flashH;
            ghostW = spriteW;
            ghostH = spriteH;
            blockerSrcX = 0;
            blockerSrcY = ghostSrcY + ghostH;
            blockerW = ghostW;
            blockerH = ghostH;
            scaredGhostSrcX = ghostW << 2;
            scaredGhostSrcY = ghostSrcY;
            scaredGhostW = ghostW;
            scaredGhostH = ghostH;
            scaredBlockerSrcX = blockerW << 2;
            scaredBlockerSrcY = blockerSrcY;
            scaredBlockerW = scaredGhostW;
            scaredBlockerH = scaredGhostH;
            sparkSrcX = 98;
            sparkSrcY = blockerSrcY + blockerH;
            sparkW = 20;
            sparkH = 24;
            trailSrcX = 0;
            trailSrcY = sparkSrcY + sparkH;
            trailW = ghostW;
            trailH = ghostH;
            spawnSrcX = 0;
            spawnSrcY = trailSrcY + trailH;
            spawnW = ghostW;
            spawnH = ghostH;
            eyesSrcX = 0;
            eyesSrcY = spawnSrcY + spawnH;
            eyesW = spriteW;
            eyesH = spriteH;
            crumbSrcX = spawnW * 6;
            crumbSrcY = spawnSrcY;
            crumbW = 24;
            crumbH = 24;
            digitW = ghostW;
            digitH = 50;
            digitSrcX = eyesW << 2;
            digitSrcY = crumbSrcY + (crumbH << 1);
            ghostExitSrcX = 0;
            ghostExitSrcY = sparkSrcY;
            ghostExitW = 32;
            ghostExitH = 16;
            blockerExitSrcX = ghostW << 2;
            blockerExitSrcY = digitSrcY + digitH;
            blockerExitW = ghostExitW;
            blockerExitH = ghostExitH;
            panelSrcY = eyesSrcY + (eyesH << 1);
            iconW = fluffleW;
            iconH = fluffleH;
            backTileSrcX = 0;
            backTileSrcY = deathSrcY + deathH;
            backTileW = ghostW;
            backTileH = ghostH;
            dotSrcX = ghostExitW * 3;
            dotSrcY = ghostExitSrcY;
            dotW = crumbW;
            dotH = crumbH;
            lifeIconSrcX = 0;
            lifeIconSrcY = powerUpSrcY + powerUpH;
            lifeIconW = spriteW;
            lifeIconH = spriteH;
            tileW = 30;
            tileH = 30;
            mazeTileW = 30;
            mazeTileH = 30;
            tileOffsetX = 0;
            tileOffsetY = 0;
            hudTextOffset = 26;
            FixedMath.parse("11.25");
            deathSpeed = FixedMath.parse("5.0") << 1;
            fastSpeed = (baseSpeed = FixedMath.parse("2.5") << 1) << 1;
            stepDistance = FixedMath.fromLong(stepSize = spriteW);
            FixedMath.parse("3.75");
            minGhostSpeed = FixedMath.parse("2.0") << 1;
            ghostSpeedStep = FixedMath.divide((maxGhostSpeed = FixedMath.parse("3.75") << 1) - minGhostSpeed, FixedMath.fromLong(24L));
            break;

        default:
            spriteW = 17;
            spriteH = 17;
            fluffleSrcX = 0;
            fluffleSrcY = 0;
            fluffleW = spriteW;
            fluffleH = spriteH;
            playerSrcX = 0;
            playerSrcY = spriteH << 1;
            arrowSrcX = spriteW * 6;
            arrowSrcY = 0;
            arrowW = spriteW;
            arrowH = spriteH;
            sparkleSrcX = spriteW * 3;
            sparkleSrcY = playerSrcY;
            sparkleW = spriteW;
            sparkleH = spriteH;
            sparkleFrames = 5;
            powerUpSrcX = 0;
            powerUpSrcY = playerSrcY + spriteH;
            powerUpW = spriteW;
            powerUpH = spriteH;
            gemSrcX = spriteW * 3;
            gemSrcY = powerUpSrcY;
            gemW = spriteW;
            gemH = spriteH;
            flashSrcX = gemSrcX;
            flashSrcY = powerUpSrcY + powerUpH;
            flashW = spriteW;
            flashH = spriteH;
            deathSrcX = spriteW * 6;
            deathSrcY = gemSrcY;
            deathW = spriteW;
            deathH = spriteH;
            ghostSrcX = 0;
            ghostSrcY = flashSrcY + flashH;
            ghostW = spriteW;
            ghostH = spriteH;
            blockerSrcX = 0;
            blockerSrcY = ghostSrcY + ghostH;
            blockerW = ghostW;
            blockerH = ghostH;
            scaredGhostSrcX = ghostW << 2;
            scaredGhostSrcY = ghostSrcY;
            scaredGhostW = ghostW;
            scaredGhostH = ghostH;
            scaredBlockerSrcX = blockerW << 2;
            scaredBlockerSrcY = blockerSrcY;
            scaredBlockerW = scaredGhostW;
            scaredBlockerH = scaredGhostH;
            sparkSrcX = 49;
            sparkSrcY = blockerSrcY + blockerH;
            sparkW = 8;
            sparkH = 10;
            trailSrcX = 0;
            trailSrcY = sparkSrcY + sparkH;
            trailW = ghostW;
            trailH = ghostH;
            spawnSrcX = 0;
            spawnSrcY = trailSrcY + trailH;
            spawnW = ghostW;
            spawnH = ghostH;
            eyesSrcX = 0;
            eyesSrcY = spawnSrcY + spawnH;
            eyesW = spriteW;
            eyesH = spriteH;
            crumbSrcX = spawnW * 6;
            crumbSrcY = spawnSrcY;
            crumbW = 10;
            crumbH = 10;
            digitW = ghostW;
            digitH = 20;
            digitSrcX = eyesW << 2;
            digitSrcY = crumbSrcY + (crumbH << 1);
            ghostExitSrcX = 0;
            ghostExitSrcY = sparkSrcY;
            ghostExitW = 13;
            ghostExitH = 7;
            blockerExitSrcX = ghostW << 2;
            blockerExitSrcY = digitSrcY + digitH;
            blockerExitW = ghostExitW;
            blockerExitH = ghostExitH;
            panelSrcY = eyesSrcY + (eyesH << 1);
            iconW = fluffleW;
            iconH = fluffleH;
            backTileSrcX = 0;
            backTileSrcY = deathSrcY + deathH;
            backTileW = ghostW;
            backTileH = ghostH;
            dotSrcX = ghostExitW * 3;
            dotSrcY = ghostExitSrcY;
            dotW = crumbW;
            dotH = crumbH;
            lifeIconSrcX = 0;
            lifeIconSrcY = powerUpSrcY + powerUpH;
            lifeIconW = spriteW;
            lifeIconH = spriteH;
            tileW = 12;
            tileH = 12;
            mazeTileW = 12;
            mazeTileH = 12;
            tileOffsetX = 0;
            tileOffsetY = 0;
            hudTextOffset = 7;
            FixedMath.parse("9.0");
            deathSpeed = FixedMath.parse("4.0");
            fastSpeed = (baseSpeed = FixedMath.parse("2.0")) << 1;
            stepDistance = FixedMath.fromLong(stepSize = spriteW);
            FixedMath.parse("3.0");
            minGhostSpeed = FixedMath.parse("1.5");
            ghostSpeedStep = FixedMath.divide((maxGhostSpeed = FixedMath.parse("2.5")) - minGhostSpeed, FixedMath.fromLong(24L));
            break;
        }
        // Catching-up fluffles move 1.25 × baseSpeed; with baseSpeed 2.0 that is 2.5, so they gain
        // on the chain.
        followSpeed = baseSpeed + FixedMath.divide(baseSpeed, FixedMath.fromLong(4L));
        hitboxSize = 2;
    }

    private Screen mazeScreen;
    /**
     * Container for every live sprite on the maze; drawSprites bakes and empties it.
     */
    private Container mazeLayer;
    /**
     * The player walker (type 7), replaced by startPlaying at every spawn.
     */
    private Walker player;
    private Screen directionCursor;
    private Container directionHints;
    /**
     * The dialog currently open; closeDialog and the retry menu act on it.
     */
    private Screen dialog;
    private Container hudBar;
    /**
     * Reusable sprite for stamping maze tiles into mazeImage.
     */
    private Screen tileBrush;
    private Animation hudBackground;
    private Animation lifeIcon;
    private Animation mazeAnimation;
    private Animation playerSpawnAnim;
    private Animation arrowAnim;
    private Animation hintLeft;
    private Animation hintRight;
    private Animation hintUp;
    private Animation hintDown;
    /**
     * Walking animations for the four fluffle colours; fluffleIdleAnims and fluffleAnimsAlt refer
     * to the same array.
     */
    public Animation fluffleAnims[];
    private Animation fluffleAnimsAlt[];
    private Animation fluffleIdleAnims[];
    private Animation sparkleAnim;
    public Animation ghostAnim;
    public Animation blockerAnim;
    public Animation scaredGhostAnim;
    public Animation scaredBlockerAnim;
    private Animation ghostFlashAnim;
    private Animation blockerFlashAnim;
    public Animation powerUpAnim;
    private Animation ghostExitAnim;
    private Animation blockerExitAnim;
    private Animation eyesAnim;
    private Animation ghostReviveAnim;
    private Animation blockerReviveAnim;
    private Animation scaredGhostReviveAnim;
    private Animation scaredBlockerReviveAnim;
    private Animation trailAnims[];
    private Animation gemAnim;
    private Animation gemSpawnAnim;
    private Animation sparkAnim;
    private Animation digitAnims[];
    private Animation flashAnim;
    private Animation backTile;
    private Animation deathAnim;
    private Animation spawnAnim;
    private Animation crumbAnim;
    private Animation mazeTiles;
    private Animation markerAnim;
    private Animation decorLarge;
    private Animation decorSmall;
    public Animation dotAnim;
    private BitmapFont gameFont;
    private TextLabel hudLabel;
    private ImageSource spriteSheet;
    /**
     * Static picture of the maze: floor, walls, decorations and remaining dots.
     */
    private Image mazeImage;
    private Graphics mazeGraphics;
    /**
     * Image of the open dialog; showLevelSelect repaints it and onRemoved releases it.
     */
    private Image dialogImage;
    /**
     * Junction graph: non-null only on open tiles that are not straight corridors, linked left,
     * right, up and down by buildMap.
     */
    protected Junction junctions[][];
    /**
     * Tile bits per [x][y]: 1 open, 2, 4, 8 and 16 exits, 0x20 start, 0x40 the tile of map code 5,
     * switch bits inside 0x1d80, 0x4000 fluffle home, 0x8000 dot present.
     */
    private int tiles[][];
    private int startTile[];
    /**
     * Requested turn: -1 none, 0 left, 1 up, 2 right, 3 down.
     */
    private int pendingDirection;
    private Vector fluffles;
    private Vector ghosts;
    private Vector bonusItems;
    /**
     * Number of walkers or effects the current phase still waits for; each decrement to zero moves
     * the game on.
     */
    private int pendingAnimations;
    private boolean frightened;
    /**
     * Ticks of frightened mode left, counted down in updateGame.
     */
    private int frightenTimer;
    private boolean sortDone;
    private int score;
    private int lives;
    private int level;
    /**
     * Level chosen in level select; the retry prompt after a non-perfect finish appears only for
     * that level.
     */
    private int lastLevelDone;
    private int ghostsEaten;
    /**
     * Gems collected per bonus group (indexes 0 to 3), setting each gem's rising value.
     */
    private int gemCounts[] = new int[4];
    /**
     * Fluffles still catching up, counted by attachFluffle.
     */
    private int catchingUp;
    /**
     * Highest score the level allows, worked out in startLevel.
     */
    private int perfectScore;
    private int levelStartScore;
    private int levelScore;
    private int powerUpCount;
    /**
     * Sprite set loaded by loadSprites; -1 until the first load.
     */
    private int loadedSpriteSet = -1;
    private int levelSelectBounds[];
    private boolean firstStart = true;
    private boolean showLevelPending;
    private int deaths;
    /**
     * Five-level art cycle last loaded; -1 forces the first load.
     */
    private int lastCycle = -1;
    private int ghostChase;
    private long ghostSpeed;
    private boolean historyFlag;
    /**
     * Per level: [0] true until first cleared, [1] true once cleared with a perfect score.
     */
    private boolean levelStats[][];
    private int bestScores[];
    /**
     * Milliseconds a key must wait before level select repeats it.
     */
    private long keyRepeatDelay = 1000L;
    private long lastKeyTime;
    /**
     * Open neighbour bits of the start tile, used to filter the first key.
     */
    private int openDirections;
    /**
     * Chain positions captured when a sort begins; fluffles step between these slots.
     */
    private int sortTargets[][];
    /**
     * Length of the running same-colour chain; the next match is worth 10 × (chainCount + 1).
     */
    private int chainCount = 0;
    private int chainColor = 0;
    private int dotsRemaining;
    private int totalDots;
    /**
     * Shared result array for tileCenter and pixelToTile; it is overwritten by each call, so
     * callers copy the values they need first.
     */
    private int scratchCoord[] = new int[2];
}
