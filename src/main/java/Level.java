import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* The level engine: sprites, the world maps, the cell grid, the actors and the rules of play. */
public final class Level {
    public static CrocGame canvas;

    // Each world's backdrop and tables, read once; map, tiles, objects and entries point at the
    // current world's. tiles gives the sprite slot of each floor height, objects that of each look
    // (1 crystal, 2 key, 3 story, 4 open door, 5 shut trigger, 6 portal, 7 exit) and entries the hub
    // cell where the player appears when coming back from level 0-9.
    public static final Image[] worldMaps = new Image[2];
    public static final byte[][] worldTiles = new byte[2][];
    public static final byte[][] worldObjects = new byte[2][];
    public static final byte[][] worldEntries = new byte[2][];
    public static Image map;
    public static byte[] tiles;
    public static byte[] objects;
    public static byte[] entries;

    public static Cell[] cells;
    public static Actor[] actors;
    public static int playerIndex = -1;

    private static final Image[] sprites = new Image[48];
    private static final Image[] mirrored = new Image[48];
    private static final int[] stepX = { 0, 1, 0, -1 };
    private static final int[] stepY = { 1, 0, -1, 0 };
    private static int width;
    private static int height;
    private static Cell lastCell;
    private static int startCell;
    private static boolean keyLevel;

    /* Reads a sprite file's shared PNG parts, a count byte and the images, stored from slot first. */
    public static final int loadSprites(DataInputStream stream, int first) throws IOException {
        CrocGame.loadSections(stream);
        int count = stream.readUnsignedByte();
        for (int i = 0; i < count; i++) {
            byte[] png = CrocGame.readPng(stream);
            sprites[first + i] = Image.createImage(png, 0, png.length);
            mirrored[first + i] = CrocGame.createMirroredImage(png);
        }
        return count;
    }

    /* Reads the current world's backdrop parts and placements, then its tiles, objects and entries. */
    public static final void loadWorldMap(DataInputStream stream) throws IOException {
        int world = CrocGame.worldIndex - 1;
        byte[][] parts = new byte[stream.readUnsignedByte()][];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = CrocGame.readPng(stream);
        }
        // The backdrop starts as a 176 x 208 image in the parts' palette filled with colour 0, and
        // each placement (part, width, height, x, y, step) copies a part onto it. Example: {0, 176,
        // 60, 0, 148, 0} lays part 0 along the bottom.
        byte[] backdrop = CrocGame.encodePng(176, 208, CrocGame.extractPalette(parts[0], 8), -1);
        for (int n = stream.readUnsignedByte(); --n >= 0;) {
            byte[] part = parts[stream.readUnsignedByte()];
            int w = stream.readUnsignedByte();
            int h = stream.readUnsignedByte();
            int x = stream.readUnsignedByte();
            int y = stream.readUnsignedByte();
            CrocGame.overlayImage(part, backdrop, 0, 0, w, h, x, y, stream.readByte());
        }
        worldMaps[world] = Image.createImage(backdrop, 0, backdrop.length);
        worldTiles[world] = readTable(stream);
        worldObjects[world] = readTable(stream);
        worldEntries[world] = readTable(stream);
    }

    /* Reads the actor types (5 bytes each, after a count byte) and the size of the actor pool. */
    public static final void loadActors(DataInputStream stream) throws IOException {
        Actor.typeData = readTable(stream);
        actors = new Actor[stream.readUnsignedByte()];
        for (int i = 0; i < actors.length; i++) {
            actors[i] = new Actor();
        }
    }

    /* Reads the grid's width and height, then the 27-byte story stage table. */
    public static final void loadCells(DataInputStream stream) throws IOException {
        width = stream.readUnsignedByte();
        height = stream.readUnsignedByte();
        cells = new Cell[width * height];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = new Cell();
        }
        CrocGame.storyEnds = new byte[27];
        stream.readFully(CrocGame.storyEnds);
    }

    public static final void resetCells(int count) {
        for (int i = 0; i < count; i++) {
            cells[i].height = 0;
            cells[i].item = 0;
            cells[i].code = 127;
            cells[i].state = 0;
        }
    }

    /*
     * A level file starts with the layout number of each level 0-9; each layout follows with its
     * length, then height, item and code of every cell, then a count byte and each actor's type,
     * cell and facing. Example: {0, 1, 1, 1, 1, 1, 1, 1, 1, 2} lets levels 1-8 share layout 1.
     */
    public static final void loadLevel(String path, int level) throws IOException {
        DataInputStream stream = new DataInputStream(new Object().getClass().getResourceAsStream(path));
        byte[] layouts = new byte[10];
        stream.readFully(layouts);
        for (int skip = layouts[level]; --skip >= 0;) {
            stream.skipBytes(stream.readUnsignedShort());
        }
        stream.readUnsignedShort();
        keyLevel = false;
        for (int i = 0; i < cells.length; i++) {
            Cell cell = cells[i];
            cell.height = stream.readUnsignedByte();
            cell.item = stream.readUnsignedByte();
            cell.code = stream.readUnsignedByte();
            cell.state = cell.item > 0 ? 1 : 0;
            keyLevel |= cell.item == 2;
        }
        for (int i = actors.length; --i >= 0;) {
            actors[i].cellIndex = -1;
        }
        playerIndex = -1;
        for (int count = stream.readUnsignedByte(), n = 0; n < count; n++) {
            Actor actor = actors[n];
            actor.type = stream.readUnsignedByte();
            int cell = stream.readUnsignedByte();
            actor.facing = stream.readUnsignedByte();
            if (actor.type == 0) {
                playerIndex = n;
                // In the hub the player appears beside the door of the level it comes from.
                if (level == 0) {
                    cell = entries[CrocGame.lastLevel];
                }
                startCell = cell;
            }
            actor.position = actor.targetPosition = actor.cellIndex = cell;
            actor.moveTicks = 0;
            actor.state = 0;
            actor.hits = Actor.typeData[actor.type * 5 + 2];
        }
        stream.close();
        GameVars.vars[0] = 0;
        GameVars.vars[1] = 3;
        GameVars.vars[2] = 0;
    }

    /* The player is on cell; standing there fires nothing again. A code >= 0 goes to the game. */
    public static final void select(int code, Cell cell) {
        lastCell = cell;
        if (code >= 0) {
            CrocGame.onTrigger(code);
        }
    }

    /* The cell dist steps from cell in direction dir, or -1 off the grid. Example: on an 8 x 8
     * grid, neighbour(9, 1, 2) is 11. */
    static final int neighbour(int cell, int dir, int dist) {
        int x = cell % width + stepX[dir] * dist;
        int y = cell / width + stepY[dir] * dist;
        return x < 0 || y < 0 || x >= width || y >= height ? -1 : y * width + x;
    }

    /* The code a trigger fires now, or -1 while it is shut. Doors open up to one level past the
     * world's progress (vars 13/14), the portal once a boss is beaten (vars 17), the exit of a level
     * that holds a key only with the key. Example: with vars[13] == 2, door 131 (level 4) is shut. */
    private static final int openCode(int code) {
        int world = GameVars.vars[19];
        if (code == 127 || code >= 128 && code <= 136 && code - 127 > GameVars.vars[12 + world] + 1
                || code == 137 && GameVars.vars[17] == 0 || code == 254 && keyLevel && GameVars.vars[2] == 0) {
            return -1;
        }
        return code;
    }

    /* Beating the boss marks the world's boss (vars 15/16), opens the other world, counts level 9
     * done and completes the level. */
    static final void bossBeaten() {
        int world = GameVars.vars[19];
        GameVars.vars[14 + world] = 1;
        GameVars.vars[17] = 1;
        GameVars.vars[12 + world] = 9;
        select(254, cells[actors[playerIndex].position]);
    }

    /* One frame of play: moves, patrols, pickups, lives and triggers. */
    public static final void update() {
        for (int i = actors.length; --i >= 0;) {
            Actor actor = actors[i];
            if (actor.cellIndex < 0) {
                continue;
            }
            if (actor.state > 0) {
                actor.state--;
            }
            if (actor.moveTicks > 0) {
                // A move lasts its ticks at 4 a frame. Example: a 24-tick jump takes 6 frames.
                actor.moveTicks = Math.max(actor.moveTicks - 4, 0);
                if (actor.moveTicks == 0) {
                    actor.position = actor.targetPosition;
                }
            } else if (i != playerIndex && actor.state == 0 && Actor.typeData[actor.type * 5 + 3] > 0) {
                // An enemy steps ahead after its pause and turns round at a gap, a wall or an enemy.
                actor.state = Actor.typeData[actor.type * 5 + 3];
                actor.moveType = 1;
                int ahead = neighbour(actor.position, actor.facing, 1);
                if (ahead < 0 || cells[ahead].height == 0 || !actor.move(4)) {
                    actor.facing = actor.facing + 2 & 3;
                }
            }
        }
        if (playerIndex < 0) {
            return;
        }
        Actor player = actors[playerIndex];
        boolean hit = false;
        for (int i = actors.length; --i >= 0;) {
            hit |= i != playerIndex && actors[i].cellIndex == player.cellIndex;
        }
        if (player.moveTicks > 0 && !hit) {
            return;
        }
        Cell cell = cells[player.position];
        if (hit || cell.height == 0) {
            CrocGame.playSoundIfOn(1);
            if (--GameVars.vars[1] <= 0) {
                select(255, cell);
                return;
            }
            // A life lost puts the player back where the level started.
            player.position = player.targetPosition = player.cellIndex = startCell;
            player.moveTicks = 0;
            player.state = 5;
            return;
        }
        if (cell.state != 0) {
            cell.state = 0;
            if (cell.item == 1) {
                GameVars.vars[0]++;
                CrocGame.playSoundIfOn(4);
            } else {
                GameVars.vars[2] = 1;
            }
        }
        if (cell != lastCell) {
            int code = openCode(cell.code);
            if (code == 254) {
                // Reaching the exit counts the level done in this world. Example: level 3 of world 2
                // raises vars[14] to 3.
                int world = GameVars.vars[19];
                GameVars.vars[12 + world] = (byte) Math.max(GameVars.vars[12 + world], GameVars.vars[18]);
            }
            select(code, cell);
        }
    }

    /* The backdrop, then row by row from the back each cell's floor, its item or trigger and the
     * actor on it. Cell (x, y) of height h sits at 88 + 10 (x - y), 40 + 6 (x + y) - 4 h. */
    public static final void draw(Graphics g) {
        g.drawImage(map, 0, 0, Graphics.TOP | Graphics.LEFT);
        for (int row = 0; row < width + height - 1; row++) {
            for (int x = Math.min(row, width - 1); x >= 0 && row - x < height; x--) {
                int index = (row - x) * width + x;
                Cell cell = cells[index];
                int top = 40 + 6 * row - 4 * cell.height;
                int left = 88 + 10 * (2 * x - row);
                if (cell.height > 0) {
                    g.drawImage(sprites[tiles[Math.min(cell.height, tiles.length - 1)]], left, top, Graphics.TOP | Graphics.HCENTER);
                }
                int code = openCode(cell.code);
                int look = cell.state != 0 ? cell.item : cell.code == 127 ? 0 : code < 0 ? 5
                        : code < 127 ? 3 : code == 137 ? 6 : code == 254 ? 7 : 4;
                if (look > 0) {
                    g.drawImage(sprites[objects[look]], left, top + 6, Graphics.BOTTOM | Graphics.HCENTER);
                }
                for (int i = actors.length; --i >= 0;) {
                    if (actors[i].cellIndex == index) {
                        drawActor(g, actors[i]);
                    }
                }
            }
        }
    }

    /* Draws an actor between its cell and its target, lifted in an arc while it jumps. */
    private static final void drawActor(Graphics g, Actor actor) {
        int total = actor.moveType == 1 ? Actor.typeData[actor.type * 5 + 4] : 24;
        int done = actor.moveTicks == 0 ? total : total - actor.moveTicks;
        int from = actor.position;
        int to = actor.targetPosition;
        int x = pointX(from) + (pointX(to) - pointX(from)) * done / total;
        int y = pointY(from) + (pointY(to) - pointY(from)) * done / total;
        if (actor.moveType != 1) {
            y -= done * (total - done) / 8;
        }
        // Facings 0 and 3 use the sprite as drawn, 1 and 2 its mirror; 2 and 3 show the back.
        int slot = Actor.typeData[actor.type * 5] + (actor.facing >> 1);
        g.drawImage(((actor.facing + 1) & 2) != 0 ? mirrored[slot] : sprites[slot], x, y, Graphics.BOTTOM | Graphics.HCENTER);
    }

    private static final int pointX(int cell) {
        return 88 + 10 * (cell % width - cell / width);
    }

    private static final int pointY(int cell) {
        return 46 + 6 * (cell % width + cell / width) - 4 * cells[cell].height;
    }

    private static final byte[] readTable(DataInputStream stream) throws IOException {
        byte[] table = new byte[stream.readUnsignedByte()];
        stream.readFully(table);
        return table;
    }
}
