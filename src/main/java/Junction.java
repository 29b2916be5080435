// A node of the maze's junction grid: a non-straight open tile, its pixel centre, its exits and its neighbours.
public final class Junction {

    /** Tile column and row. */
    public int tileX;

    public int tileY;

    /** Pixel centre. */
    public int x;

    public int y;

    /** The tile's flag word; bits 2, 4, 8, 16 are the open directions. */
    public int exits;

    /** The next junction in each direction, or null. */
    public Junction left;

    public Junction right;

    public Junction up;

    public Junction down;

    public Junction(int tileX, int tileY, int x, int y, int exits) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.x = x;
        this.y = y;
        this.exits = exits;
    }
}
