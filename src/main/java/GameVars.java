/* The table of game variables, one byte each, shared by CrocGame and the level engine. */
public final class GameVars {
    // Slots: 0 crystals in this level, 1 lives, 2 key held, 13/14 highest level done in world 1/2,
    // 15/16 boss of world 1/2 beaten, 17 the other world open, 18 level, 19 world, 201 new game,
    // 202 crystals in all. Example: vars[14] == 3 means levels 1 to 3 of world 2 are done.
    public static final byte[] vars = new byte[256];
}
