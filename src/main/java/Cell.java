/* One square of the level grid. */
public final class Cell {
    // Floor height; 0 is a gap. Example: a cell of height 3 stands two climbs above one of height 1.
    public int height;
    // 0 nothing, 1 a crystal, 2 the key.
    public int item;
    // Trigger code handed to CrocGame.onTrigger: 0-126 story stage, 128-136 door to level 1-9,
    // 137 portal, 254 exit; 127 fires nothing.
    public int code;
    // 1 while the item still lies here, 0 once it is taken or when an actor starts on the cell.
    public int state;
}
