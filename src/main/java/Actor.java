/* The player, an enemy or the boss: a figure that stands on one cell and moves to the next. */
public final class Actor {
    // Five bytes a type: sprite slot, climb height, hits it takes (0 for the player), frames it
    // waits between patrol steps (0 stands still) and move ticks of a step. Example: {2, 1, 1, 8, 8}
    // is an enemy that climbs one level, falls to one hit and steps every 8 frames.
    public static byte[] typeData;

    public int type;
    // 0 down-left (+y), 1 down-right (+x), 2 up-right (-y), 3 up-left (-x).
    public int facing;
    // The cell it stands on or is moving to; -1 when not in play.
    public int cellIndex = -1;
    public int position;
    public int targetPosition;
    public int moveTicks;
    // 1 step, 2 jump over one cell, -1 jump in place.
    public int moveType;
    // Frames left before it can act again; 0 = able to act.
    public int state;
    public int hits;

    /* Starts a move in direction dir (0-3, 4 = ahead) and says whether it could. */
    public boolean move(int dir) {
        if (dir == 4) {
            dir = facing;
        }
        int target = Level.neighbour(position, dir, moveType == 2 ? 2 : 1);
        // A step may climb the type's climb height and drop any depth; a jump must land on floor.
        // Example: with climb height 1, a cell 2 above stops the step.
        if (target < 0 || Level.cells[target].height - Level.cells[position].height > typeData[type * 5 + 1]
                || (moveType == 2 && Level.cells[target].height == 0)) {
            return false;
        }
        // Two enemies never share a cell, while the player and an enemy meeting costs the player a life.
        for (int i = Level.actors.length; --i >= 0;) {
            Actor other = Level.actors[i];
            if (other != this && other.cellIndex == target && type != 0 && other.type != 0) {
                return false;
            }
        }
        facing = dir;
        targetPosition = target;
        cellIndex = target;
        moveTicks = moveType == 2 ? 24 : typeData[type * 5 + 4];
        return true;
    }

    /* Shows the new facing for two frames before the next move can start. */
    public void turn() {
        state = 2;
    }

    /* Hits the actor on the cell ahead: an enemy leaves play, the boss loses one of its hits. */
    public void action() {
        if (state != 0) {
            return;
        }
        state = 3;
        int ahead = Level.neighbour(position, facing, 1);
        for (int i = Level.actors.length; --i >= 0;) {
            Actor other = Level.actors[i];
            if (other != this && other.cellIndex == ahead && ahead >= 0 && --other.hits <= 0) {
                other.cellIndex = -1;
                if (typeData[other.type * 5 + 2] > 1) {
                    Level.bossBeaten();
                }
            }
        }
    }
}
