/*
 * Runs a 176x208 MIDP game screen. A background thread ticks about every 100 ms, and handleInput
 * turns the key bits gathered by KEYPRESSED and KEYRELEASED into menu, story and level actions.
 * renderFrame then draws the current gameState into a back buffer, which paint copies to the
 * screen. Startup goes constructor, numbered splash images in state 14, a language menu, then
 * loadGameData, which reads the record store and resource files before opening the main menu. All
 * state is static and shared, and static code repaints through Level.canvas, set in the
 * constructor. Text is byte-coded glyph indices laid out by setWrap into one shared set of line
 * and page fields, and PNG helpers build, mirror and patch uncompressed paletted images with fresh
 * checksums.
 */
import com.hellomoto.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * run() is the game loop that startThread starts on its own thread; the canvas side only copies
 * the back buffer in paint and collects key events.
 */
public final class CrocGame extends FullCn implements Runnable {
    /**
     * Cleared when the pause menu leaves for level 0; renderFrame draws it with the device font
     * whenever it is non-empty.
     */
    public static String message = "";
    private static String buildLabel = "build 106";

    /**
     * Shared PNG pieces that loadSections fills and readPng copies into every image it builds:
     * this 8-byte signature, the 15 header bytes in infoBlock, the data chunk type, the bytes
     * between the header and data chunks in payload, and the 12-byte trailer.
     */
    private static final byte[] signature = new byte[8];
    private static byte[] payload;
    private static final byte[] trailer = new byte[12];
    private static final byte[] infoBlock = new byte[15];
    private static final byte[] dataChunkType = new byte[4];
    /**
     * Lookup table for writeCrc, filled once by buildCrcTable; crcTableReady lets writeCrc build
     * it lazily if a checksum is needed before the constructor has run.
     */
    private static int[] crcTable = new int[256];
    private static boolean crcTableReady = false;

    // ===== Sound =====
    private static final boolean soundSupported;
    /**
     * Created only when the media API class is found; every play, stop and load call goes through
     * SoundPlayer's static methods.
     */
    private static SoundPlayer sound;

    // ===== Input =====
    private static int[] keyCodes;
    /**
     * Keys pressed since the last latchKeys and still held; every handler tests this field against
     * its bit masks.
     */
    private static int pressedKeys;
    /**
     * Releases of keys that were in neither pressedKeys nor lastKeys; a later press of the same
     * key clears the bit here instead of setting pressedKeys.
     */
    private static int releasedKeys;
    /**
     * Keys moved here by latchKeys; releasing one only clears its bit, so a consumed press does
     * not turn into a pending release.
     */
    private static int lastKeys;

    // ===== Text rendering =====
    private static int fontHeight;
    /**
     * Pixel advance of a space (byte 255 or the ' ' character), set to half the spacing byte of
     * the font file.
     */
    private static int spaceWidth;
    private static Image[] glyphImages;
    private static byte[] glyphWidths;
    private static byte[] glyphOffsets;
    /**
     * 16 buckets keyed by the low four bits of a character; each holds consecutive (char, glyph
     * index) int pairs, filled by loadFont.
     */
    private static int[][] charMap;
    /**
     * Anchor bits that make drawChars measure the string first; anchors made only of TOP and LEFT
     * skip that work.
     */
    private static int alignFlags;
    private static int wrapWidth;
    private static int visibleHeight;
    private static int contentHeight;
    /**
     * Offsets from computeLineBreaks: line k spans lineBreaks[k] up to lineBreaks[k + 1].
     */
    private static short[] lineBreaks;
    /**
     * Index of the page drawLines shows, not of a line; setWrap resets it to 0 and the input
     * handlers raise it by one up to pageCount.
     */
    private static int scrollLine;
    /**
     * pageBreaks[p] is the first line of page p + 1, and the entry after the last break holds the
     * line count, which is what stops drawLines.
     */
    private static int[] pageBreaks;
    private static int pageCount;

    // ===== Screen =====
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static CrocA midlet;
    private static boolean stopped;

    // ===== Resources =====
    private static Image splashImage;
    private static Image livesIcon;
    private static Image crystalIcon;
    private static Image keyIcon;
    private static Image doneIcon;

    // ===== Game state =====
    private static int menuId;
    /**
     * Highlighted entry of menu menuId; state 8 also uses it as the current story entry, counted
     * from storyOffsets index 9.
     */
    private static int menuIndex;
    /**
     * Set to 3 by each menu key and counted down per tick; renderFrame adds offset copies of the
     * selection only once it falls below 2.
     */
    private static int blinkTimer;
    /**
     * Each row lists text ids (indexes into textOffsets) of one menu. handleInput's cases follow
     * these positions, and [0][0], [1][1] and [2][1] are switched to other ids at run time.
     */
    private static final byte[][] menuItems;

    // ===== Text data =====
    public static byte[] textData;
    /**
     * Text id k is textData from textOffsets[k] up to textOffsets[k + 1]; loadResources reloads
     * both arrays for each language.
     */
    public static short[] textOffsets;
    public static byte[] storyData;
    /**
     * Same layout for storyData: entries 0 to 8 are the level names shown in state 12 (entry
     * levelIndex - 1), and story pages start at entry 9.
     */
    public static short[] storyOffsets;
    private static byte[] versionText;
    /**
     * Glyph index of the character '0', looked up once after the font loads.
     */
    private static int digitZeroGlyph;
    private static String resourcePrefix;
    /**
     * Pixel width of text id 5, cached by loadResources to center that text in state 2.
     */
    private static int titleWidth;
    /**
     * Number of trailing bytes of the state 2 title left undrawn, stepping down each frame and
     * wrapping from 0 back to 3.
     */
    private static int blinkPhase;
    /**
     * storyEnds[s] is one past the last story entry of stage s; stage s + 1 starts there, and
     * stages 0 and 13 start at entry 0.
     */
    public static byte[] storyEnds;
    /**
     * Counts the splash images during state 14, then holds the story stage chosen by onTrigger.
     */
    private static int currentStage;
    /**
     * Per-state counter: a countdown in states 1 and 14, a 0 to 7 cycle in states 9, 10 and 12,
     * and -1 after most state changes.
     */
    private static int animFrame;

    // ===== Cursor graphics =====
    private static final Image[] cursorImages;

    // ===== Persistent game data =====
    private static boolean soundEnabled;
    private static boolean introSeen;
    private static boolean recordLoaded;
    /**
     * One byte per level slot at index levelIndex + 9 * (worldIndex - 1); recordScore keeps the
     * highest value per slot and their sum in GameVars.vars[202].
     */
    private static byte[] scores;

    /* ===== Level instance data ===== */
    private static Actor currentActor;

    /* ===== Level information ===== */
    public static int worldIndex;
    public static int levelIndex;
    public static int lastLevel;

    // Maps a sound request to the player's sound id (-1 = none)
    private static final int[] soundIds;
    /**
     * Selects both the run loop branch and what renderFrame draws; handleInput, onTrigger,
     * loadGameData and startLevel change it.
     */
    private static int gameState;
    /**
     * State to resume after a story sequence ends, also used by loadGameData to keep its chosen
     * state across startLevel.
     */
    private static int returnState;
    private static int spriteCount;
    private static int cellCount;
    /**
     * Asks the next frame to redraw the level behind a menu or story box, or, in states 5, 6, 7
     * and 11, to repaint at all.
     */
    private static boolean redrawNeeded;
    private Thread gameThread = null;
    /**
     * Time the previous tick started, used by run to keep ticks about 100 ms apart.
     */
    private static long lastFrameTime;

    // =========================================================================
    // STATIC INITIALIZER
    // =========================================================================

    static {
        // soundSupported is false when the media API class cannot be loaded by name, and every
        // sound method then does nothing.
        boolean mediaAvailable = true;
        try {
            Class.forName("javax.microedition.media.Manager");
        } catch (Exception e) {
            mediaAvailable = false;
        }
        soundSupported = mediaAvailable;
        if (soundSupported) {
            sound = new SoundPlayer();
        }
        pressedKeys = 0;
        releasedKeys = 0;
        lastKeys = 0;
        charMap = new int[16][];
        alignFlags = Graphics.RIGHT | Graphics.BOTTOM | Graphics.VCENTER | Graphics.HCENTER;
        splashImage = null;
        menuItems = new byte[6][];
        blinkPhase = 3;
        cursorImages = new Image[4];
        soundEnabled = true;
        introSeen = false;
        recordLoaded = false;
        scores = new byte[18];
        soundIds = new int[] { -1, 2, -1, -1, 0, -1, 1, -1, -1, -1, -1 };
        redrawNeeded = true;
    }

    // =========================================================================
    // UTILITY METHODS
    // =========================================================================

    private static final int[] readIntArray(DataInputStream stream) throws IOException {
        // The length prefix counts bytes, so >> 2 turns it into an int count: a prefix of 12 reads
        // 3 ints.
        int length = stream.readInt() >> 2;
        int[] array = new int[length];
        for (int i = 0; i < length; i++) {
            array[i] = stream.readInt();
        }
        return array;
    }

    private static final byte[] readByteArray(DataInputStream stream) throws IOException {
        // Reads an int length and then exactly that many bytes; readFully throws EOFException if
        // the stream ends early.
        byte[] data = new byte[stream.readInt()];
        stream.readFully(data);
        return data;
    }

    private static final Image readImage(DataInputStream stream) throws IOException {
        byte[] imageData = readByteArray(stream);
        return Image.createImage(imageData, 0, imageData.length);
    }

    // =========================================================================
    // DATA LOADING AND PARSING
    // =========================================================================

    /* Reads the shared PNG parts (signature, header, palette and trailer) that
     * readPng later combines with per-image data.
     */
    public static final void loadSections(DataInputStream stream) throws IOException {
        stream.readFully(signature);
        stream.readFully(infoBlock);
        stream.readFully(dataChunkType);
        // The stored count is an unsigned 16-bit value plus 13. This must run before any readPng
        // call, which reads payload.length and copies the block whole between the header chunk and
        // the data chunk.
        payload = new byte[((stream.readShort() & 0xffff) + 13)];
        stream.readFully(payload);
        stream.readFully(trailer);
    }

    /* Builds a complete PNG from the shared parts and the image data read from
     * the stream, recomputing the header and data chunk checksums.
     */
    public static final byte[] readPng(DataInputStream stream) throws IOException {
        // Per image the stream holds an unsigned 16-bit data length, the data bytes, then four
        // bytes for the width and height.
        int dataLength = (stream.readShort() & 0xffff);
        int payloadLength = payload.length;
        // 33 bytes of signature and header chunk, the shared payload, the data chunk (8 +
        // dataLength + 4) and the 12-byte trailer; a 20-byte payload with 100 data bytes gives 177
        // bytes.
        byte[] buffer = new byte[(33 + payloadLength + dataLength + 12 + 12)];
        // The data chunk type goes after its 4-byte length field, and the data read below follows
        // at offset + 4.
        int offset = 33 + payloadLength + 4;
        System.arraycopy(dataChunkType, 0, buffer, offset, 4);
        offset += 4;
        int bytesRead = 0;
        int n;
        // read may return fewer bytes than asked, so this repeats until dataLength bytes are in or
        // the stream reports its end.
        do {
            n = stream.read(buffer, offset, dataLength - bytesRead);
            bytesRead += n;
            offset += n;
        } while (bytesRead < dataLength && n >= 0);
        System.arraycopy(signature, 0, buffer, 0, 8);
        // infoBlock fills offsets 11 to 25: the low byte of the header chunk's length, its type
        // and its first ten data bytes; offsets 8 to 10 and 26 to 28 stay zero.
        int x = 11;
        System.arraycopy(infoBlock, 0, buffer, x, 15);
        x = 18;
        // Offsets 18-19 and 22-23 are the low 16 bits of width and height, read per image, so
        // images that share the other header bytes differ only in size.
        buffer[x] = stream.readByte();
        x++;
        buffer[x] = stream.readByte();
        x++;
        x += 2;
        buffer[x] = stream.readByte();
        x++;
        buffer[x] = stream.readByte();
        x++;
        // The CRC covers the 4-byte type and 13 data bytes (offsets 12 to 28) and is written at 29
        // to 32.
        writeCrc(buffer, 12, 17);
        x = 33;
        System.arraycopy(payload, 0, buffer, x, payloadLength);
        x += payloadLength;
        // Only the low two bytes of the data chunk's length field are set, which matches the
        // 16-bit length read above; the high bytes stay zero.
        x += 2;
        buffer[x] = (byte) (dataLength >> 8);
        x++;
        buffer[x] = (byte) dataLength;
        x++;
        // x now points at the chunk type, so the CRC spans the type plus the data and lands right
        // after the data.
        writeCrc(buffer, x, dataLength + 4);
        // The trailer follows the 4-byte CRC, filling the last 12 bytes of the buffer.
        System.arraycopy(trailer, 0, buffer, x + (8 + dataLength), 12);
        return buffer;
    }

    public static final Image createMirroredImage(byte[] imgData) {
        // Works on a copy because mirrorPng rewrites pixels and checksums in place, so imgData
        // itself stays unchanged.
        byte[] tmp = new byte[imgData.length];
        System.arraycopy(imgData, 0, tmp, 0, tmp.length);
        mirrorPng(tmp);
        return Image.createImage(tmp, 0, tmp.length);
    }

    // =========================================================================
    // IMAGE PROCESSING UTILITIES
    // =========================================================================

    /* Mirrors an uncompressed paletted PNG horizontally in place and rewrites
     * the Adler-32 and CRC-32 of its IDAT chunk.
     */
    private static final void mirrorPng(byte[] data) {
        // Offset 8 skips the PNG signature, and the further +8 skips the header chunk's length and
        // type to reach width and height, both stored big-endian.
        int header = findChunk(data, 0x49484452, 8);
        header += 8;
        int width = ((data[header] & 0xff) << 24) + ((data[header + 1] & 0xff) << 16) + ((data[header + 2] & 0xff) << 8) + (data[header + 3] & 0xff);
        int height = ((data[header + 4] & 0xff) << 24) + ((data[header + 5] & 0xff) << 16) + ((data[header + 6] & 0xff) << 8) + (data[header + 7] & 0xff);
        // Skips length (4), type (4) and 7 more bytes, the 2-byte zlib header and the 5-byte
        // stored-block header, so pixels points at row 0's filter byte. This only holds for a
        // single uncompressed block such as encodePng writes.
        int pixels = findChunk(data, 0x49444154, 8);
        pixels += 4;
        pixels += 4;
        pixels += 7;
        int left = pixels + 1;
        int right = left + width - 1;
        // Each row is one filter byte plus one byte per pixel, so the image must use 8 bits per
        // pixel; the filter bytes are never swapped.
        int stride = width + 1;
        int imageSize = stride * height;
        // Swaps column pairs from the outside in: width 5 swaps 0 with 4 and 1 with 3 and leaves
        // column 2. Each pass walks every row, steps back by imageSize to row 0, then moves both
        // ends one column inward.
        int column = width >> 1;
        while (--column >= 0) {
            int row = height;
            while (--row >= 0) {
                byte tmp = data[left];
                data[left] = data[right];
                data[right] = tmp;
                left += stride;
                right += stride;
            }
            left -= imageSize;
            right -= imageSize;
            left++;
            right--;
        }
        // Chunk length minus the 7 header bytes and the 4-byte Adler-32 leaves the row bytes,
        // filter bytes included, that Adler-32 covers.
        int dataSize = findChunkLength(data, 0x49444154, 8);
        dataSize -= 7;
        dataSize -= 4;
        writeAdler(data, pixels, dataSize);
        // Steps back 11 bytes to the chunk type; the CRC covers type (4), headers (7), rows and
        // Adler (4), which is the chunk length plus 4.
        pixels -= 7;
        pixels -= 4;
        writeCrc(data, pixels, 11 + dataSize + 4);
    }

    /* Returns a copy of the data of the image's PLTE chunk. */
    public static final byte[] extractPalette(byte[] imgData, int offset) {
        // A missing chunk gives length -1, and the array allocation then throws
        // NegativeArraySizeException.
        byte[] buffer = new byte[findChunkLength(imgData, 0x504c5445, offset)];
        // +8 skips the chunk's length and type to reach the palette entries.
        System.arraycopy(imgData, findChunk(imgData, 0x504c5445, offset) + 8, buffer, 0, buffer.length);
        return buffer;
    }

    /* Copies the non-zero pixels of a region of one uncompressed PNG into
     * another, shifting every second column down by the given step, then
     * rewrites the target's checksums.
     */
    public static final void overlayImage(byte[] source, byte[] target, int srcX, int srcY, int width, int height, int dstX, int dstY, int step) {
        // Reads both images' widths from their header chunks, because row strides in each buffer
        // depend on their own width.
        int srcHeader = findChunk(source, 0x49484452, 8) + 8;
        int srcWidth = ((source[srcHeader] & 0xff) << 24) + ((source[srcHeader + 1] & 0xff) << 16) + ((source[srcHeader + 2] & 0xff) << 8) + (source[srcHeader + 3] & 0xff);
        int dstHeader = findChunk(target, 0x49484452, 8) + 8;
        int dstWidth = ((target[dstHeader] & 0xff) << 24) + ((target[dstHeader + 1] & 0xff) << 16) + ((target[dstHeader + 2] & 0xff) << 8) + (target[dstHeader + 3] & 0xff);
        // +8 skips length and type, +7 skips the zlib and stored-block headers, each row is width
        // + 1 bytes, and the last +1 skips the row's filter byte; srcX 2 and srcY 1 in a 10-wide
        // image land 11 + 2 + 1 = 14 bytes into the rows.
        int src = findChunk(source, 0x49444154, 8) + 8 + 7 + (srcWidth + 1) * srcY + srcX + 1;
        int dstChunk = findChunk(target, 0x49444154, 8);
        int dstChunkLength = findChunkLength(target, 0x49444154, 8);
        int dst = dstChunk + 8 + 7 + (dstWidth + 1) * dstY + dstX + 1;
        // Columns are counted down, and every column whose count is even adds another step, so the
        // shift accumulates: width 4 and step 1 draw columns at dstY, dstY + 1, dstY + 1 and dstY
        // + 2. A negative step moves columns up.
        int column = width;
        while (--column >= 0) {
            if (column % 2 == 0) {
                dst += step * (dstWidth + 1);
            }
            int row = height;
            while (--row >= 0) {
                // Palette index 0 counts as transparent and leaves the target pixel as it was.
                if (source[src] != 0) {
                    target[dst] = source[src];
                }
                src += srcWidth + 1;
                dst += dstWidth + 1;
            }

            // Moves back up to the top row of the region, one column to the right.
            src += 1 - height * (srcWidth + 1);
            dst += 1 - height * (dstWidth + 1);
        }

        // Rebuilds the target's Adler-32 and CRC over its whole data chunk, so the checksums match
        // the new pixels while pixels outside the region keep their bytes.
        writeAdler(target, dstChunk + 8 + 7, dstChunkLength - 7 - 4);
        writeCrc(target, dstChunk + 4, dstChunkLength + 4);
    }

    /* Creates a blank 8-bit paletted PNG whose image data is one stored
     * (uncompressed) deflate block, optionally with a tRNS chunk.
     */
    public static final byte[] encodePng(int width, int height, byte[] palette, int transparentIdx) {
        // 8 signature + 25 header chunk = 33, +8 palette chunk header = 41, then the palette, its
        // CRC (4), the data chunk header (8), zlib and stored-block headers (7), (width + 1) *
        // height row bytes, Adler-32 (4), data CRC (4) and the 12-byte end chunk. A 2x2 image with
        // a 6-byte palette needs 92 bytes, or 105 with transparency.
        int totalLen = 41 + palette.length + 4 + 8 + 7 + (width + 1) * height + 4 + 4 + 8 + 4;
        if (transparentIdx >= 0) {
            // The tRNS chunk adds 4 length, 4 type, 1 data and 4 CRC bytes.
            totalLen += 13;
        }
        byte[] imgData = new byte[totalLen];

        // PNG signature, then the header chunk with its length 13 in byte 11 and its type in bytes
        // 12 to 15.
        imgData[0] = -119;
        imgData[1] = 80;
        imgData[2] = 78;
        imgData[3] = 71;
        imgData[4] = 13;
        imgData[5] = 10;
        imgData[6] = 26;
        imgData[7] = 10;
        imgData[11] = 13;
        imgData[12] = 73;
        imgData[13] = 72;
        imgData[14] = 68;
        imgData[15] = 82;
        imgData[16] = (byte) (width >> 24);
        imgData[17] = (byte) (width >> 16);
        imgData[18] = (byte) (width >> 8);
        imgData[19] = (byte) width;
        imgData[20] = (byte) (height >> 24);
        imgData[21] = (byte) (height >> 16);
        imgData[22] = (byte) (height >> 8);
        imgData[23] = (byte) height;
        // Bit depth 8 and colour type 3 (palette indices); the compression, filter and interlace
        // bytes 26 to 28 stay zero.
        imgData[24] = 8;
        imgData[25] = 3;
        writeCrc(imgData, 12, 17);
        // The palette chunk's length field is bytes 33 to 36, and only its low two bytes are set;
        // the type follows at 37 and the data at 41.
        imgData[35] = (byte) (palette.length >> 8);
        imgData[36] = (byte) palette.length;
        imgData[37] = 80;
        imgData[38] = 76;
        imgData[39] = 84;
        imgData[40] = 69;
        System.arraycopy(palette, 0, imgData, 33 + 8, palette.length);
        writeCrc(imgData, 33 + 4, palette.length + 4);
        // pos is now the offset of the next chunk's length field.
        int pos = 33 + 8 + palette.length + 4;

        if (transparentIdx >= 0) {
            // One-byte tRNS chunk holding transparentIdx; its CRC covers the type and that byte.
            imgData[pos + 3] = 1;
            imgData[pos + 4] = 116;
            imgData[pos + 5] = 82;
            imgData[pos + 6] = 78;
            imgData[pos + 7] = 83;
            imgData[pos + 8] = (byte) transparentIdx;
            writeCrc(imgData, pos + 4, 5);
            pos += 13;
        }

        // Row bytes are all zero, so every row has filter 0 and every pixel palette index 0. The
        // stored block's length field holds 16 bits, so (width + 1) * height must not exceed
        // 65535.
        int bufLen = (width + 1) * height;
        // The chunk data is 2 zlib header bytes, 5 stored-block header bytes, the rows and the
        // 4-byte Adler-32.
        int chunkLen = 2 + 5 + 4 + bufLen;
        imgData[pos] = (byte) (chunkLen >> 24);
        imgData[pos + 1] = (byte) (chunkLen >> 16);
        imgData[pos + 2] = (byte) (chunkLen >> 8);
        imgData[pos + 3] = (byte) chunkLen;
        imgData[pos + 4] = 73;
        imgData[pos + 5] = 68;
        imgData[pos + 6] = 65;
        imgData[pos + 7] = 84;
        // zlib header, then a final stored block whose LEN is little-endian and NLEN its ones'
        // complement, as deflate requires.
        imgData[pos + 8] = 120;
        imgData[pos + 9] = -38;
        imgData[pos + 10] = 1;
        imgData[pos + 11] = (byte) bufLen;
        imgData[pos + 12] = (byte) (bufLen >> 8);
        imgData[pos + 13] = (byte) (0xffff - bufLen);
        imgData[pos + 14] = (byte) ((0xffff - bufLen) >> 8);
        // Skips the data chunk (8 + chunkLen + 4) to the end chunk. The data chunk's Adler-32 and
        // CRC are not computed here; overlayImage and mirrorPng rewrite both after changing
        // pixels.
        pos = pos + (8 + chunkLen + 4);
        imgData[pos + 4] = 73;
        imgData[pos + 5] = 69;
        imgData[pos + 6] = 78;
        imgData[pos + 7] = 68;
        writeCrc(imgData, pos + 4, 4);
        return imgData;
    }

    /* Returns the offset of the first PNG chunk of the given type at or after
     * start, or -1.
     */
    private static final int findChunk(byte[] data, int type, int start) {
        boolean found = false;
        int pos = start;
        do {
            int length = ((data[pos] & 0xff) << 24) + ((data[pos + 1] & 0xff) << 16) + ((data[pos + 2] & 0xff) << 8) + (data[pos + 3] & 0xff);
            int chunkType = ((data[pos + 4] & 0xff) << 24) + ((data[pos + 5] & 0xff) << 16) + ((data[pos + 6] & 0xff) << 8) + (data[pos + 7] & 0xff);
            if (chunkType == type) {
                found = true;
            } else {
                pos += 8;
                pos += length;
                pos += 4;
            }
        } while (!found && pos < data.length);
        // A walk that steps past the end of the array returns -1.
        return pos >= data.length ? -1 : pos;
    }

    /* Same search as findChunk, but returns the chunk's data length. */
    private static final int findChunkLength(byte[] data, int type, int start) {
        boolean found = false;
        int pos = start;
        int length;
        do {
            length = ((data[pos] & 0xff) << 24) + ((data[pos + 1] & 0xff) << 16) + ((data[pos + 2] & 0xff) << 8) + (data[pos + 3] & 0xff);
            int chunkType = ((data[pos + 4] & 0xff) << 24) + ((data[pos + 5] & 0xff) << 16) + ((data[pos + 6] & 0xff) << 8) + (data[pos + 7] & 0xff);
            if (chunkType == type) {
                found = true;
            } else {
                pos += 8;
                pos += length;
                pos += 4;
            }
        } while (!found && pos < data.length);
        return pos >= data.length ? -1 : length;
    }

    // =========================================================================
    // CRC-32 AND ADLER-32 CHECKSUM FUNCTIONS
    // =========================================================================

    private static final void buildCrcTable() {
        // Reflected CRC-32 table for the polynomial 0xEDB88320, the one PNG uses; long arithmetic
        // keeps the shifts unsigned before narrowing to int.
        int i = 256;
        while (--i >= 0) {
            long value = i;
            int bit = 0;
            while (bit < 8) {
                if ((value & 1L) != 0L) {
                    value = 0xedb88320L ^ value >> 1;
                } else {
                    value >>= 1;
                }
                bit++;
            }
            crcTable[i] = (int) value;
        }
        crcTableReady = true;
    }

    /* Writes the CRC-32 of length bytes at offset right after them. */
    private static final void writeCrc(byte[] data, int offset, int length) {
        // Table-driven CRC-32: start at all ones, fold in each byte, then invert. The &
        // 0xffffffffL on each table entry undoes int sign extension, so crc stays an unsigned
        // 32-bit value inside the long.
        long crc = 0xffffffffL;
        if (!crcTableReady) {
            buildCrcTable();
        }
        for (int n = 0; n < length; n++) {
            crc = crcTable[(int) ((crc ^ data[offset + n] & 0xff) & 0xffL)] & 0xffffffffL ^ crc >> 8;
        }

        crc ^= 0xffffffffL;
        int end = offset + length;
        // Written big-endian at offset + length, so the caller must leave 4 free bytes after the
        // region.
        data[end] = (byte) (crc >> 24);
        data[end + 1] = (byte) (crc >> 16);
        data[end + 2] = (byte) (crc >> 8);
        data[end + 3] = (byte) crc;
    }

    /* Writes the Adler-32 of length bytes at offset right after them. */
    private static final void writeAdler(byte[] data, int offset, int length) {
        // Adler-32 as zlib uses it: sum1 starts at 1, sum2 adds sum1 after each byte, and both are
        // reduced modulo 65521 at every step so neither overflows. The single byte 0x01 gives sum1
        // = 2 and sum2 = 2, stored as 0x00020002.
        int sum1 = 1;
        int sum2 = 0;
        for (int n = 0; n < length; n++) {
            sum1 = (sum1 + (data[offset + n] & 0xff)) % 65521;
            sum2 = (sum2 + sum1) % 65521;
        }

        int adler = (sum2 << 16) + sum1;
        int end = offset + length;
        data[end] = (byte) (adler >> 24);
        data[end + 1] = (byte) (adler >> 16);
        data[end + 2] = (byte) (adler >> 8);
        data[end + 3] = (byte) adler;
    }

    // =========================================================================
    // SOUND METHODS
    // =========================================================================

    private static final void loadSoundData(DataInputStream stream) {
        // Does nothing when the media API is absent.
        if (soundSupported) {
            SoundPlayer.load(stream);
        }
    }

    private static final void playSound(int request, int loop) {
        // Exceptions from the player, including an out-of-range request index, are swallowed so
        // the caller goes on.
        try {
            if (soundSupported) {
                SoundPlayer.play(soundIds[request], loop);
            }
        } catch (Exception e) {
        }
    }

    private static final void stopSound() {
        if (soundSupported) {
            SoundPlayer.stop();
        }
    }

    // =========================================================================
    // KEYBOARD INPUT
    // =========================================================================

    private static final int keyBit(int keyCode) {
        // Linear search from the end; an unknown code gives 0, which both key handlers ignore.
        int index = keyCodes.length;
        while (--index >= 0) {
            if (keyCode == keyCodes[index]) {
                return 1 << index;
            }
        }
        return 0;
    }

    public final void KEYPRESSED(int keyCode) {
        int bit = keyBit(keyCode);
        if (bit == 0)
            return;

        // A press that follows an unlatched release of the same key only cancels that release;
        // otherwise its bit joins pressedKeys.
        if ((releasedKeys & bit) != 0) {
            releasedKeys -= bit;
        } else {
            pressedKeys |= bit;
        }
    }

    public final void KEYRELEASED(int keyCode) {
        int bit = keyBit(keyCode);
        if (bit == 0)
            return;

        // Releasing a key whose press has not been latched clears the pending press, so handlers
        // that do not latch see a key only while it is held.
        if ((pressedKeys & bit) != 0) {
            pressedKeys -= bit;
        } else {
            // After a latch the release just clears lastKeys; a key in neither set is remembered
            // in releasedKeys.
            if ((lastKeys & bit) == 0) {
                releasedKeys |= bit;
            } else {
                lastKeys -= bit;
            }
        }
    }

    /**
     * Consumes every pending press: menu handlers call this so one press fires one action, and a
     * held key does nothing more until it is pressed again.
     */
    private static final void latchKeys() {
        lastKeys = pressedKeys;
        pressedKeys = 0;
        releasedKeys = 0;
    }

    // =========================================================================
    // FONT SYSTEM
    // =========================================================================

    private static final void loadFont(String path) {
        try {
            // Layout: one skipped byte, spacing, font height, a UTF string listing the characters
            // in glyph order, widths, vertical offsets, then each glyph as a length-prefixed
            // image. Exceptions are swallowed, so a bad file leaves the font fields partly set.
            DataInputStream stream = new DataInputStream(new Object().getClass().getResourceAsStream(path));
            stream.read();
            byte spacing = stream.readByte();
            fontHeight = stream.readByte();
            // Half the stored spacing: a spacing byte of 8 gives spaces 4 pixels wide.
            spaceWidth = spacing >> 1;

            // Read character map: one UTF-8 string of char values
            char[] chars = stream.readUTF().toCharArray();
            // A character's glyph index is its position in this string.
            int count = chars.length;

            // Count characters per hash bucket
            int[] bucketSizes = new int[16];
            // Counts first, so each bucket is sized exactly: '0' (48) falls in bucket 0 and 'A'
            // (65) in bucket 1.
            for (int i = 0; i < count; i++) {
                bucketSizes[chars[i] & 15]++;
            }

            // Allocate hash buckets (2 entries per character: char + index)
            int bucket = 16;
            while (--bucket >= 0) {
                // Two ints per character: the char, then its glyph index.
                charMap[bucket] = new int[bucketSizes[bucket] << 1];
            }

            // Populate hash buckets
            int[] fill = new int[16];
            for (int i = 0; i < count; i++) {
                char ch = chars[i];
                int slot = ch & 15;
                int[] entries = charMap[slot];
                int pos = fill[slot];
                entries[pos] = ch;
                entries[pos + 1] = i;
                fill[slot] += 2;
            }

            // Read character widths
            glyphWidths = new byte[count];
            stream.readFully(glyphWidths);

            // Read character offsets
            glyphOffsets = new byte[count];
            stream.readFully(glyphOffsets);

            // Read each character image
            glyphImages = new Image[count];
            for (int i = 0; i < count; i++) {
                byte[] imageData = new byte[stream.readInt()];
                stream.readFully(imageData);
                glyphImages[i] = Image.createImage(imageData, 0, imageData.length);
            }

            stream.close();
        } catch (Exception e) {
        }
    }

    // =========================================================================
    // TEXT LAYOUT AND RENDERING
    // =========================================================================

    /* Splits text[start..end) into lines no wider than maxWidth. 0xFF is a
     * space, 0xFE starts a two-byte command ('n' = new line).
     */
    private static final short[] computeLineBreaks(byte[] text, int start, int end, int maxWidth) {
        // Returns n + 1 offsets for n lines: entry 0 is the first line's start, each later entry
        // ends one line and starts the next, and the last is lowered by one so it equals end. The
        // array grows by 5 when full and is trimmed at the end. For glyphs a, b, space, c, d with
        // advance 5, spaceWidth 3 and maxWidth 12, c overflows, the break goes after the space,
        // and the result is {0, 3, 5}.
        short[] breaks = new short[10];
        int count = 0;
        int capacity = 10;
        int pos = start;
        // breakAt remembers the last space or command as the preferred break point, while
        // lineWidth and wordWidth track the current line and the word since that space.
        int breakAt = 0;
        int lineStart = start;
        int lineWidth = 0;
        int wordWidth = 0;
        int done = 0;
        int breakNeeded = 0;
        int commandBreak = 0;

        while (done == 0) {
            scan: {
                // At end the remaining text becomes the last line; when a command has already
                // moved lineStart past end, nothing is left to record.
                if (pos == end) {
                    breakAt = pos;
                    breakNeeded = 1;
                    done = 1;
                    if (lineStart > pos) {
                        break scan;
                    }
                } else {
                    int code = text[pos] & 255;
                    char ch = ' ';
                    // 254 starts a two-byte command; 'n' and any other command both force a break
                    // just after the command byte, and the word width restarts.
                    if (code == 254) {
                        pos++;
                        if ((char) text[pos] == 'n') {
                            breakNeeded = 1;
                            breakAt = pos;
                            lineStart = pos + 1;
                            wordWidth = 0;
                        } else {
                            breakNeeded = 1;
                            commandBreak = 1;
                            breakAt = pos;
                            lineStart = pos - 1;
                            wordWidth = 0;
                        }
                    } else if (code == 255) {
                        // A space adds its width and becomes the new break candidate without
                        // ending the line, so spaces alone never trigger a break.
                        lineWidth += spaceWidth;
                        breakAt = pos;
                        wordWidth = 0;
                    } else {
                        // Recovers the character for glyph index code by scanning every bucket;
                        // charWidth then gives glyphWidths[code], or spaceWidth when no pair
                        // matches and ch stays ' '. The inner break only leaves the current
                        // bucket.
                        int bucket = 16;
                        while (--bucket >= 0) {
                            int[] entries = charMap[bucket];
                            for (int i = entries.length - 2; i >= 0; i -= 2) {
                                if (code == entries[i + 1]) {
                                    ch = (char) entries[i];
                                    break;
                                }
                            }
                        }

                        // +1 is the gap drawBytes leaves after each glyph.
                        int width = charWidth(ch) + 1;
                        wordWidth += width;
                        lineWidth += width;
                        if (lineWidth > maxWidth) {
                            breakNeeded = 1;
                        }
                    }
                }

                if (breakNeeded != 0) {
                    if (count >= capacity) {
                        capacity += 5;
                        short[] grown = new short[capacity];
                        int i = breaks.length;
                        while (--i >= 0) {
                            grown[i] = breaks[i];
                        }
                        breaks = grown;
                    }

                    // No space since the line began, so the line is cut at the current byte
                    // instead of at a word boundary.
                    int noWordBreak = breakAt <= lineStart ? 1 : 0;
                    if (noWordBreak != 0) {
                        breakAt = pos;
                    }

                    // The first break also records where the first line starts.
                    if (count == 0) {
                        breaks[0] = (short) lineStart;
                        count++;
                    }

                    breaks[count] = (short) (breakAt + 1);
                    // After a word break the partly measured word carries its width into the new
                    // line; otherwise the width restarts at 0.
                    if (noWordBreak == 0 && commandBreak == 0) {
                        lineStart = breakAt + 1;
                        lineWidth = wordWidth;
                    } else {
                        lineStart = breakAt;
                        lineWidth = 0;
                    }

                    breakNeeded = 0;
                    commandBreak = 0;
                    count++;
                }
            }

            pos++;
        }

        short[] result = new short[count];
        int i = count;
        while (--i >= 0) {
            result[i] = breaks[i];
        }

        // The end case stored end + 1, so this makes the last entry equal end.
        result[count - 1]--;
        return result;
    }

    private static final int indexOfByte(byte[] data, byte value, int start, int end) {
        // Returns the distance from start, not the absolute index, or -1 when value is absent
        // before end.
        int pos = start;
        while (pos < end) {
            if (data[pos] == value) {
                return pos - start;
            }
            pos++;
        }
        return -1;
    }

    private static final int measureBytes(byte[] text, int start, int end) {
        // Uses the same byte codes as drawBytes: 255 adds spaceWidth, 254 skips itself and its
        // command byte, and any other byte adds its glyph width + 1. The final -1 drops the gap
        // after the last glyph, so widths 4 and 5 give 10 and an empty range gives -1.
        int width = 0;
        int pos = start;
        while (pos < end) {
            int code = text[pos] & 255;
            if (code == 255) {
                width += spaceWidth;
            } else if (code == 254) {
                pos++; // Control character — no pixel width
            } else {
                width += glyphWidths[code] + 1;
            }
            pos++;
        }
        return width - 1;
    }

    private static final int measureChars(char[] chars, int start, int count) {
        // Adds a 1-pixel gap after each non-space character except the last: 'a' then ' ' with
        // width 4 and spaceWidth 3 give 4 + 1 + 3 = 8.
        int width = 0;
        int remaining = count;
        while (--remaining >= 0) {
            char ch = chars[start];
            width += charWidth(ch);
            if (ch != ' ' && remaining != 0) {
                width++;
            }
            start++;
        }
        return width;
    }

    private static final int charWidth(char ch) {
        if (ch == ' ') {
            return spaceWidth;
        }
        // Characters without a glyph measure 0, and drawChars skips them too.
        int index = glyphIndex(ch);
        if (index == -1) {
            return 0;
        }
        return glyphWidths[index];
    }

    private static final int glyphIndex(int ch) {
        // Looks only in the bucket for ch's low four bits and returns the stored glyph index, or
        // -1 when absent.
        int index = -1;
        int[] entries = charMap[ch & 15];
        int i = entries.length - 2;
        while (i >= 0) {
            if (entries[i] == ch) {
                index = entries[i + 1];
                break;
            }
            i -= 2;
        }
        return index;
    }

    private static final void drawBytes(Graphics g, byte[] text, int start, int end, int x, int y, int color) {
        // Glyphs are drawn top-left at x and advance by their width plus 1; 254 also skips the
        // command byte that follows it.
        int pos = start;
        while (pos < end) {
            int code = text[pos] & 255;
            if (code == 255) {
                x += spaceWidth;
            } else if (code == 254) {
                pos++;
            } else {
                // glyphOffsets moves each glyph down within the line.
                g.drawImage(glyphImages[code], x, y + glyphOffsets[code], Graphics.TOP | Graphics.LEFT);
                x += glyphWidths[code] + 1;
            }
            pos++;
        }
    }

    private static final void drawGlyph(Graphics g, int glyph, int x, int y, int color) {
        // 255 draws nothing; any other value indexes glyphImages directly.
        if (glyph != 255) {
            g.drawImage(glyphImages[glyph], x, y + glyphOffsets[glyph], Graphics.TOP | Graphics.LEFT);
        }
    }

    private static final void drawChars(Graphics g, char[] chars, int x, int y, int anchor, int color) {
        // Anchors without the alignFlags bits, such as TOP | LEFT, skip measuring.
        if ((anchor & alignFlags) > 0) {
            // RIGHT puts the measured width's end at x and HCENTER centers it on x: width 30 at x
            // 139 starts at 124.
            int width = measureChars(chars, 0, chars.length);
            if ((anchor & Graphics.RIGHT) > 0) {
                x -= width;
            } else if ((anchor & Graphics.HCENTER) > 0) {
                x -= width >> 1;
            }
            if ((anchor & Graphics.BOTTOM) > 0) {
                // BOTTOM lifts the text by a full fontHeight and VCENTER by half of it.
                y -= fontHeight;
            } else if ((anchor & Graphics.VCENTER) > 0) {
                y -= fontHeight >> 1;
            }
        }

        // Characters without a glyph are skipped with no advance.
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            if (ch == ' ') {
                x += spaceWidth;
            } else {
                int index = glyphIndex(ch);
                if (index != -1) {
                    byte width = glyphWidths[index];
                    g.drawImage(glyphImages[index], x, y + glyphOffsets[index], Graphics.TOP | Graphics.LEFT);
                    x += width + 1;
                }
            }
        }
    }

    /* Lays out text[start..end) for the given box and splits it into pages. */
    private static final void setWrap(byte[] text, int start, int end, int width, int height) {
        // The wrap fields are shared, so this text is what every later drawLines draws until the
        // next setWrap; scrollLine returns to the first page.
        scrollLine = 0;
        wrapWidth = width;
        visibleHeight = height;
        lineBreaks = computeLineBreaks(text, start, end, wrapWidth);
        computePages(text);
    }

    private static final int syncHeight() {
        // Shrinks visibleHeight to the height computePages measured and returns it; callers size a
        // panel from it, and state 1 uses it to center the text laid out in the constructor.
        return visibleHeight = contentHeight;
    }

    /* Draws the current page of the wrapped text. */
    private static final void drawLines(Graphics g, byte[] text, int x, int y) {
        // Walks lines from the start, counting pages at each pageBreaks entry, and draws only
        // lines on page scrollLine. It returns on reaching the next page; the final pageBreaks
        // entry, the line count, makes that happen before it reads past lineBreaks, as long as
        // scrollLine does not exceed pageCount.
        int centered = 0;
        int line = 0;
        int page = 0;

        for (;;) {
            if (line == pageBreaks[page]) {
                page++;
                if (page > scrollLine) {
                    return;
                }
            }

            short lineStart = lineBreaks[line];
            short lineEnd = lineBreaks[line + 1];

            // A command line draws nothing: 'n' adds a blank line only on the shown page, while
            // 'c' turns centering on wherever it is met, so it also applies on later pages.
            if ((text[lineStart] & 0xFF) == 254) {
                char command = (char) text[lineStart + 1];
                if (command == 'n' && page == scrollLine) {
                    y += fontHeight;
                } else if (command == 'c') {
                    // Following lines are centered
                    centered = 1;
                }
            } else if (page == scrollLine) {
                if (centered == 1) {
                    // Centers within wrapWidth: x + wrapWidth / 2 - width / 2 + 2.
                    drawBytes(g, text, lineStart, lineEnd, x + (wrapWidth >> 1) - (measureBytes(text, lineStart, lineEnd) >> 1) + 2, y, 16776960);
                } else {
                    drawBytes(g, text, lineStart, lineEnd, x, y, 16776960);
                }
                y += fontHeight;
            }

            line++;
        }
    }

    private static final void computePages(byte[] text) {
        // Total number of lines
        int lineCount = lineBreaks.length - 1;
        // Room for 24 page breaks plus the closing entry; text needing more throws
        // ArrayIndexOutOfBoundsException.
        pageBreaks = new int[25];
        int pages = 0;
        int pageFull = 0;
        contentHeight = 0;
        int height = 0;

        for (int line = 0; line < lineCount; line++) {
            short lineStart = lineBreaks[line];
            short lineEnd = lineBreaks[line + 1];
            char command = '\0';

            // Check for control command at line start
            if (lineEnd - lineStart > 0 && (text[lineStart] & 0xFF) == 254) {
                command = (char) text[lineStart + 1];
            }

            int lineHeight = 0;
            if (command == '\0') {
                lineHeight = fontHeight;
                if (lineHeight + height > visibleHeight) {
                    pageFull = 1;
                }
                height += lineHeight;
            } else if (command == 'n') {
                height += fontHeight;
            }

            // contentHeight keeps the largest height seen at a page end or at the last line,
            // measured after the overflowing line was added.
            if ((pageFull != 0 || line == lineCount - 1) && height > contentHeight) {
                contentHeight = height;
            }

            // Page break: record this line as the end of the current page
            if (pageFull != 0) {
                pageBreaks[pages++] = line;
                // The line that overflowed starts the new page, so its height carries over.
                height = lineHeight;
                pageFull = 0;
            }
        }

        pageCount = pages;
        // Closing entry that stops drawLines after the last page.
        pageBreaks[pages++] = lineCount;
    }

    /**
     * Order matters: the back buffer and Level.canvas must exist before any repaintScreen, and the
     * font must load before glyphIndex and the text layout below. Exceptions are swallowed, so a
     * missing resource leaves later fields, including midlet and gameState, unset.
     */
    public CrocGame(CrocA owner) {
        worldIndex = 1;
        levelIndex = 1;
        GameVars.vars[201] = 1;
        super.setFullScreenMode(true);
        backBuffer = Image.createImage(176, 208);
        backGraphics = backBuffer.getGraphics();
        Level.canvas = this;
        buildCrcTable();

        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/k.dat"));
            keyCodes = readIntArray(stream);
            stream.close();

            // Fills slot 2 for now; loadGameData later replaces slots 0 to 3 with tiles cut from
            // /g.dat.
            cursorImages[2] = Image.createImage("/l.png");
            loadFont("/f.dat");
            digitZeroGlyph = glyphIndex(48);
            // The empty prefix reads the default /m.dat, whose text ids 0 to 4 are the five
            // entries of menu 5 that handleInput maps to the five language loads.
            loadResources("");
            // Rows hold text ids, and their positions must match the menuIndex cases in
            // handleInput.
            menuItems[0] = new byte[]{0, 1, 22, 7};
            menuItems[1] = new byte[]{8, 2, 11};
            menuItems[2] = new byte[]{4, 2, 6};
            menuItems[3] = new byte[]{13, 14};
            menuItems[4] = new byte[]{13, 14};
            menuItems[5] = new byte[]{0, 1, 2, 3, 4};
            // Lays out text id 5 on a full screen and shrinks visibleHeight to its height, so
            // state 1 can center it vertically.
            setWrap(textData, textOffsets[5], textOffsets[6], 176, 208);
            syncHeight();
            midlet = owner;
            currentStage = 0;
            // State 14 shows the numbered splash images first.
            gameState = 14;
            animFrame = 0;
        } catch (Exception e) {
        }
    }

    private static final void loadResources(String prefix) {
        // An empty prefix reads /m.dat, and a language code reads /<code>/m.dat; loadWorld reuses
        // resourcePrefix for the story text.
        if (prefix.length() > 0) {
            resourcePrefix = "/" + prefix;
        } else {
            resourcePrefix = prefix;
        }
        try {
            DataInputStream stream = new DataInputStream(new Object().getClass().getResourceAsStream(resourcePrefix + "/m.dat"));
            textData = new byte[stream.readInt()];
            stream.readFully(textData);
            textOffsets = new short[stream.readInt()];
            for (int i = 0; i < textOffsets.length; i++) {
                textOffsets[i] = stream.readShort();
            }
            // Cached to center text id 5 in state 2.
            titleWidth = measureBytes(textData, textOffsets[5], textOffsets[6]);
            stream.close();
        } catch (Exception e) {
        }
    }

    /* Writes progress, options and scores to the "croc2_data" record store. */
    public static final boolean saveGame() {
        // Nothing is written until loadGameData has set recordLoaded after reading or resetting
        // progress.
        if (!recordLoaded) {
            return false;
        }

        RecordStore recordStore = null;
        boolean success = false;
        try {
            recordStore = RecordStore.openRecordStore("croc2_data", true);
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(byteOut);

            // Layout: world int, seven vars bytes, the sound flag, 18 score bytes from the last
            // slot down, and vars 220 down to 203. loadGameData reads in this exact order, so both
            // must change together.
            stream.writeInt(worldIndex);
            stream.writeByte(GameVars.vars[13]);
            stream.writeByte(GameVars.vars[14]);
            stream.writeByte(GameVars.vars[15]);
            stream.writeByte(GameVars.vars[16]);
            stream.writeByte(GameVars.vars[200]);
            stream.writeByte(GameVars.vars[61]);
            stream.writeByte(GameVars.vars[62]);
            stream.writeBoolean(soundEnabled);

            // Write all score tracking bytes
            for (int idx = scores.length; --idx >= 0;) {
                stream.writeByte(scores[idx]);
            }

            // Write 18 additional bytes from game state
            for (int idx = 18; --idx >= 0;) {
                stream.writeByte(GameVars.vars[203 + idx]);
            }

            byte[] data = byteOut.toByteArray();
            // The game keeps a single record, id 1: it is added by the first save and overwritten
            // after that.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }

            stream.close();
            byteOut.close();
            // The store is closed after each save, as loadGameData closes it after each read.
            recordStore.closeRecordStore();
            success = true;
        } catch (Exception ex) {
            // On failure the store is still closed, and the method returns false.
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception ex2) {
                }
            }
        }
        return success;
    }

    private static final void loadWorld() {
        // Story text comes from the language folder (h<world>.dat) while graphics come from the
        // root g<world>.dat. Each world's map is parsed once and cached in Level.worldMaps, then
        // the Level fields are pointed at that world's cached arrays, indexed by worldIndex - 1.
        try {
            // Cleared first so a failed open leaves it null instead of holding the previous
            // world's text.
            storyData = null;

            DataInputStream stream = new DataInputStream(new Object().getClass().getResourceAsStream(resourcePrefix + "/h" + worldIndex + ".dat"));
            storyData = new byte[stream.readInt()];
            stream.readFully(storyData);
            storyOffsets = new short[stream.readInt()];
            for (int i = 0; i < storyOffsets.length; i++) {
                storyOffsets[i] = stream.readShort();
            }
            stream.close();

            stream = new DataInputStream(new Object().getClass().getResourceAsStream("/g" + worldIndex + ".dat"));
            if (worldIndex == 1) {
                Level.loadSprites(stream, 35);
            } else {
                Level.loadSprites(stream, 37);
            }
            if (Level.worldMaps[worldIndex - 1] == null) {
                Level.loadWorldMap(stream);
            }
            Level.map = Level.worldMaps[worldIndex - 1];
            Level.tiles = Level.worldTiles[worldIndex - 1];
            Level.objects = Level.worldObjects[worldIndex - 1];
            Level.entries = Level.worldEntries[worldIndex - 1];
            stream.close();

            // Publishes the loaded world number to the shared game variables.
            GameVars.vars[19] = (byte) worldIndex;
        } catch (Exception e) {
        }
    }

    private static final void loadGameData() {
        // Runs while gameState is 2, repainting the loading screen between steps. It reads
        // progress from record 1 of the record store or, on any failure, resets progress and
        // writes a fresh record, then loads /g.dat, the current world and level 0, and opens the
        // main menu unless the save could not be created (state 7).
        try {
            RecordStore recordStore = null;
            try {
                repaintScreen();
                recordStore = RecordStore.openRecordStore("croc2_data", false);
                // The stream wraps the array before getRecord fills it, which works because
                // ByteArrayInputStream reads that same array, not a copy.
                byte[] record = new byte[recordStore.getRecordSize(1)];
                ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
                DataInputStream stream = new DataInputStream(byteIn);
                recordStore.getRecord(1, record, 0);
                worldIndex = stream.readInt();
                GameVars.vars[13] = stream.readByte();
                GameVars.vars[14] = stream.readByte();
                GameVars.vars[15] = stream.readByte();
                GameVars.vars[16] = stream.readByte();
                GameVars.vars[200] = stream.readByte();
                GameVars.vars[61] = stream.readByte();
                GameVars.vars[62] = stream.readByte();

                // vars[17] is not stored; it is set when byte 15 or 16 is non-zero.
                if (GameVars.vars[15] != 0 || GameVars.vars[16] != 0) {
                    GameVars.vars[17] = 1;
                }

                soundEnabled = stream.readBoolean();

                for (int i = scores.length; --i >= 0;) {
                    scores[i] = stream.readByte();
                    // Each slot is added into vars[202], the same total recordScore maintains.
                    GameVars.vars[202] += scores[i];
                }

                for (int i = 18; --i >= 0;) {
                    GameVars.vars[203 + i] = stream.readByte();
                }

                introSeen = true;
                // A loaded save counts as having seen the intro: the first main-menu entry
                // switches to text id 18 and starting play skips state 11.
                menuItems[0][0] = 18;
                GameVars.vars[201] = 0;
                stream.close();
                byteIn.close();
                recordLoaded = true;
            } catch (Exception e) {
                // With no record or an unreadable one, progress resets to world 1 level 1 and a
                // record is created; recordLoaded must be true first or saveGame would refuse.
                worldIndex = 1;
                levelIndex = 1;
                GameVars.vars[202] = 0;
                GameVars.vars[13] = 0;
                GameVars.vars[14] = 0;
                GameVars.vars[201] = 1;
                recordLoaded = true;
                if (!saveGame()) {
                    gameState = 7;
                }
            }

            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e) {
                }
            }

            // Text id 3 labels the sound entry of menus 1 and 2 when sound is off, and 2 when it
            // is on.
            if (!soundEnabled) {
                menuItems[2][1] = 3;
                menuItems[1][1] = 3;
            }

            repaintScreen();
            DataInputStream stream = new DataInputStream(new Object().getClass().getResourceAsStream("/g.dat"));
            loadSoundData(stream);
            livesIcon = readImage(stream);
            crystalIcon = readImage(stream);
            keyIcon = readImage(stream);
            doneIcon = readImage(stream);
            Image cursorSheet = readImage(stream);

            // Rows at y 0 and 24 of the sheet become the 24x24 images 0 and 1; row 48 is split
            // into the 12x12 images 2 and 3 at x 0 and 12.
            for (int i = 0; i <= 1; i++) {
                cursorImages[i] = Image.createImage(24, 24);
                cursorImages[i].getGraphics().drawImage(cursorSheet, 0, -24 * i, Graphics.TOP | Graphics.LEFT);
            }

            repaintScreen();

            for (int i = 2; i <= 3; i++) {
                cursorImages[i] = Image.createImage(12, 12);
                cursorImages[i].getGraphics().drawImage(cursorSheet, -(i - 2) * 12, -48, Graphics.TOP | Graphics.LEFT);
            }

            repaintScreen();
            spriteCount = Level.loadSprites(stream, 0);
            repaintScreen();
            Level.loadActors(stream);
            repaintScreen();
            Level.loadCells(stream);
            cellCount = Level.cells.length;
            stream.close();
            repaintScreen();
            loadWorld();
            repaintScreen();
            // startLevel ends by setting state 4, so the state chosen above (2, or 7 after a
            // failed save) is saved and restored around it.
            returnState = gameState;
            startLevel(0);
            gameState = returnState;
        } catch (Exception e) {
        }

        // A successful load opens the main menu and starts sound request 6.
        if (gameState != 7) {
            menuId = 0;
            gameState = 3;
            playSoundIfOn(6);
        }
    }

    public void startThread() {
        // Does nothing while a thread exists; stopThread clears the field so a later call starts a
        // fresh loop.
        if (gameThread == null) {
            gameThread = new Thread(this);
            stopped = false;
            gameThread.start();
        }
    }

    public void run() {
        // Each tick: wait, read input, then do the state's work; continue skips the repaint at the
        // bottom, while break falls through to it.
        while (!stopped) {
            try {
                // Sleeps for what is left of 100 ms since the last tick, and at least 5 ms: a gap
                // of 30 ms sleeps 70, and one of 98 ms sleeps 5.
                long delay = 100L - (System.currentTimeMillis() - lastFrameTime);
                if (delay <= 5L) {
                    Thread.sleep(5L);
                } else {
                    Thread.sleep(delay);
                }
                lastFrameTime = System.currentTimeMillis();
                handleInput();
                switch (gameState) {
                    case 1:
                        // Shows the text laid out in the constructor until animFrame drops below
                        // 0, then opens the language menu (menu 5) in state 13.
                        if (animFrame >= 0) {
                            animFrame--;
                            continue;
                        }
                        menuId = 5;
                        menuIndex = 0;
                        gameState = 13;
                        continue;
                    case 2:
                    case 8:
                        break;
                    case 3:
                        if (blinkTimer > 0) {
                            // The tick right after a menu key marks the level behind the menu for
                            // a redraw.
                            if (blinkTimer == 3) {
                                redrawNeeded = true;
                            }
                            blinkTimer--;
                        }
                        repaintScreen();
                        continue;
                    case 4:
                        Level.update();
                        repaintScreen();
                        continue;
                    case 5:
                    case 6:
                    case 7:
                        // These screens repaint only when something marked them changed.
                        if (redrawNeeded) {
                            redrawNeeded = false;
                            repaintScreen();
                        }
                        continue;
                    case 9:
                    case 10:
                    case 12:
                        // Cycles 0 to 7 for the bobbing text drawn in renderFrame.
                        animFrame++;
                        if (animFrame >= 8) {
                            animFrame = 0;
                        }
                        break;
                    case 11:
                        if (redrawNeeded) {
                            redrawNeeded = false;
                            repaintScreen();
                        }
                        continue;
                    case 13:
                        if (blinkTimer > 0) {
                            blinkTimer--;
                        }
                        repaintScreen();
                        continue;
                    case 14:
                        // The first splash loads on the second tick; after that each stays about
                        // 22 ticks while animFrame counts down from 20 to -1.
                        if (animFrame >= 0) {
                            animFrame--;
                            continue;
                        }
                        animFrame = 20;
                        try {
                            // /s0.png, /s1.png and so on are shown until one is missing; then
                            // /t.png is loaded and state 1 begins.
                            splashImage = Image.createImage("/s" + currentStage + ".png");
                            currentStage++;
                        } catch (Exception e) {
                            splashImage = null;
                            splashImage = Image.createImage("/t.png");
                            gameState = 1;
                        }
                        repaintScreen();
                        continue;
                    default:
                        continue;
                }
                repaintScreen();
            } catch (Exception e) {
            }
        }
    }

    private static final void handleInput() {
        // Runs on the game thread before each tick's state work, testing pressedKeys against masks
        // of keyCodes bits. One-shot actions call latchKeys, but state 4's movement masks do not,
        // so a held key acts again each time the player becomes idle.
        switch (gameState) {
            case 3:
            case 13:
                if ((pressedKeys & 1028) != 0) {
                    latchKeys();
                    blinkTimer = 3;
                    // Wraps upward: with 4 items, index 0 becomes 3.
                    menuIndex = (menuIndex + menuItems[menuId].length - 1) % menuItems[menuId].length;
                } else if ((pressedKeys & 2304) != 0) {
                    latchKeys();
                    blinkTimer = 3;
                    menuIndex = (menuIndex + 1) % menuItems[menuId].length;
                }

                if ((pressedKeys & 278560) != 0) {
                    latchKeys();
                    blinkTimer = 3;

                    switch (menuId) {
                        case 0:
                            switch (menuIndex) {
                                case 0:
                                    // The first play shows the intro panel (state 11) once; later
                                    // starts go straight to the level.
                                    if (!introSeen) {
                                        introSeen = true;
                                        menuItems[0][0] = 18;
                                        gameState = 11;
                                        redrawNeeded = true;
                                    } else {
                                        gameState = 4;
                                    }

                                    stopSound();
                                    break;
                                case 1:
                                    menuId = 2;
                                    menuIndex = 0;
                                    break;
                                case 2: {
                                    // Builds the about text: text id 23, the app's version
                                    // converted to glyph indices, then text id 24. A character
                                    // without a glyph gives -1, stored as 0xFF, which the text
                                    // code treats as a space. A 5-byte prefix, a five-character
                                    // version and a 3-byte suffix make 13 bytes.
                                    String version = midlet.getAppProperty("MIDlet-Version");
                                    int prefixLength = textOffsets[24] - textOffsets[23];
                                    int versionLength = version.length();
                                    int suffixLength = textOffsets[25] - textOffsets[24];
                                    versionText = new byte[prefixLength + versionLength + suffixLength];
                                    System.arraycopy(textData, textOffsets[23], versionText, 0, prefixLength);

                                    for (int i = 0; i < versionLength; i++) {
                                        versionText[prefixLength + i] = (byte) glyphIndex(version.charAt(i));
                                    }

                                    System.arraycopy(textData, textOffsets[24], versionText, prefixLength + versionLength, suffixLength);
                                    // 154x182 box, paged through in state 5.
                                    setWrap(versionText, 0, prefixLength + versionLength + suffixLength, 154, 182);
                                    gameState = 5;
                                    redrawNeeded = true;
                                    break;
                                }
                                case 3:
                                    menuId = 4;
                                    menuIndex = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 1:
                            switch (menuIndex) {
                                case 0:
                                    gameState = 4;
                                    break;
                                case 1:
                                    // Menus 1 and 2 both show the sound entry at index 1, so both
                                    // labels switch together.
                                    soundEnabled = !soundEnabled;
                                    if (soundEnabled) {
                                        menuItems[2][1] = 2;
                                        menuItems[1][1] = 2;
                                    } else {
                                        menuItems[2][1] = 3;
                                        menuItems[1][1] = 3;
                                        stopSound();
                                    }
                                    break;
                                case 2:
                                    message = "";
                                    // Leaves the current level for level 0.
                                    startLevel(0);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            switch (menuIndex) {
                                case 0:
                                    menuId = 0;
                                    menuIndex = 1;
                                    break;
                                case 1:
                                    soundEnabled = !soundEnabled;
                                    if (soundEnabled) {
                                        menuItems[2][1] = 2;
                                        menuItems[1][1] = 2;
                                        playSoundIfOn(6);
                                    } else {
                                        menuItems[2][1] = 3;
                                        menuItems[1][1] = 3;
                                        stopSound();
                                    }
                                    break;
                                case 2:
                                    menuId = 3;
                                    menuIndex = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 3:
                            switch (menuIndex) {
                                case 0:
                                    // Resets progress in memory and the menu labels, then restarts
                                    // world 1 at level 0; the record store keeps its old data
                                    // until the next saveGame.
                                    worldIndex = 1;
                                    levelIndex = 1;
                                    GameVars.vars[202] = 0;
                                    GameVars.vars[13] = 0;
                                    GameVars.vars[14] = 0;
                                    GameVars.vars[15] = 0;
                                    GameVars.vars[16] = 0;
                                    GameVars.vars[17] = 0;
                                    GameVars.vars[61] = 0;
                                    GameVars.vars[62] = 0;
                                    GameVars.vars[201] = 1;

                                    for (int i = scores.length; --i >= 0;) {
                                        scores[i] = 0;
                                    }

                                    for (int i = 18; --i >= 0;) {
                                        GameVars.vars[203 + i] = 0;
                                    }

                                    introSeen = false;
                                    menuItems[0][0] = 0;
                                    loadWorld();
                                    startLevel(0);
                                    gameState = 3;
                                    menuId = 0;
                                    menuIndex = 0;
                                    break;
                                case 1:
                                    gameState = 3;
                                    menuId = 2;
                                    menuIndex = 2;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 4:
                            switch (menuIndex) {
                                case 0:
                                    midlet.destroyApp(true);
                                    break;
                                case 1:
                                    menuId = 0;
                                    menuIndex = 3;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 5:
                            switch (menuIndex) {
                                case 0:
                                    loadResources("en");
                                    break;
                                case 1:
                                    loadResources("fr");
                                    break;
                                case 2:
                                    loadResources("it");
                                    break;
                                case 3:
                                    loadResources("de");
                                    break;
                                case 4:
                                    loadResources("es");
                                    break;
                                default:
                                    break;
                            }

                            // State 2 is the loading screen that loadGameData repaints while it
                            // works, and menuIndex is reset for the main menu.
                            gameState = 2;
                            menuIndex = 0;
                            repaintScreen();
                            loadGameData();
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 4:
                // Only an idle player (state 0, no move under way, at its target) takes move or
                // turn input; action() runs regardless of that.
                if (Level.playerIndex >= 0) {
                    currentActor = Level.actors[Level.playerIndex];
                    if ((pressedKeys & 262145) != 0) {
                        currentActor.action();
                    }

                    if (currentActor.state == 0 && currentActor.moveTicks == 0 && currentActor.position == currentActor.targetPosition) {
                        if ((pressedKeys & 32) != 0) {
                            // First tries a type-2 move of 24 ticks in direction 4. If refused, it
                            // retries as a type-1 move with entry 1 of the type's five typeData
                            // values doubled, then restores it with >>= 1; moveType -1 marks that
                            // both failed. Sound 7 plays either way.
                            currentActor.moveType = 2;
                            currentActor.moveTicks = 24;
                            if (!currentActor.move(4)) {
                                currentActor.moveType = 1;
                                Actor.typeData[currentActor.type * 5 + 1] <<= 1;
                                if (!currentActor.move(4)) {
                                    currentActor.moveType = -1;
                                }

                                Actor.typeData[currentActor.type * 5 + 1] >>= 1;
                            }

                            playSoundIfOn(7);
                        }

                        // Each direction key first turns the player to face it and moves only when
                        // the player already faces that way.
                        if ((pressedKeys & 1036) != 0) {
                            if (currentActor.facing != 2) {
                                currentActor.facing = 2;
                                currentActor.turn();
                            } else {
                                currentActor.moveType = 1;
                                currentActor.move(2);
                            }
                        }

                        if ((pressedKeys & 8768) != 0) {
                            if (currentActor.facing != 1) {
                                currentActor.facing = 1;
                                currentActor.turn();
                            } else {
                                currentActor.moveType = 1;
                                currentActor.move(1);
                            }
                        }

                        if ((pressedKeys & 2432) != 0) {
                            if (currentActor.facing != 0) {
                                currentActor.facing = 0;
                                currentActor.turn();
                            } else {
                                currentActor.moveType = 1;
                                currentActor.move(0);
                            }
                        }

                        if ((pressedKeys & 4114) != 0) {
                            if (currentActor.facing != 3) {
                                currentActor.facing = 3;
                                currentActor.turn();
                            } else {
                                currentActor.moveType = 1;
                                currentActor.move(3);
                            }
                        }
                    }
                }

                // In level 0 this banks the score and opens the main menu; inside a numbered level
                // it opens the pause menu (menu 1).
                if ((pressedKeys & 16384) != 0) {
                    latchKeys();
                    if (levelIndex == 0) {
                        recordScore();
                        menuId = 0;
                        menuIndex = 0;
                    } else {
                        menuId = 1;
                        menuIndex = 0;
                    }

                    gameState = 3;
                }
                break;
            case 5:
                if ((pressedKeys & 32768) != 0) {
                    latchKeys();
                    menuId = 0;
                    gameState = 3;
                } else if ((pressedKeys & 16384) != 0) {
                    latchKeys();
                    // Pages until scrollLine reaches pageCount, the last page, then the next press
                    // returns to the main menu.
                    if (scrollLine < pageCount) {
                        redrawNeeded = true;
                        scrollLine++;
                    } else {
                        redrawNeeded = true;
                        menuId = 0;
                        gameState = 3;
                    }
                }
                break;
            case 8:
                if ((pressedKeys & 16384) != 0) {
                    latchKeys();
                    // Story: next page, then the next story entry up to storyEnds[currentStage] -
                    // 1, then back to returnState; the other key skips the rest.
                    if (scrollLine < pageCount) {
                        scrollLine++;
                    } else if (menuIndex < storyEnds[currentStage] - 1) {
                        menuIndex++;
                        setWrap(storyData, storyOffsets[9 + menuIndex], storyOffsets[9 + menuIndex + 1], 137, 38);
                    } else {
                        gameState = returnState;
                    }
                } else if ((pressedKeys & 32768) != 0) {
                    latchKeys();
                    gameState = returnState;
                }
                break;
            case 9:
                if ((pressedKeys & 16384) != 0) {
                    latchKeys();
                    // Saves progress before returning to level 0.
                    saveGame();
                    startLevel(0);
                }
                break;
            case 10:
                if ((pressedKeys & 16384) != 0) {
                    latchKeys();
                    // startLevel ends in state 4, so the menu state is set after it returns.
                    startLevel(0);
                    menuId = 0;
                    menuIndex = 0;
                    gameState = 3;
                }
                break;
            case 11:
                if ((pressedKeys & 16384) != 0) {
                    latchKeys();
                    gameState = 4;
                }
                break;
            case 12:
                if ((pressedKeys & 16384) != 0) {
                    // One key enters the chosen level; the other sets levelIndex back to 0 and
                    // resumes play without loading.
                    latchKeys();
                    animFrame = -1;
                    startLevel(levelIndex);
                } else if ((pressedKeys & 32768) != 0) {
                    levelIndex = 0;
                    latchKeys();
                    gameState = 4;
                    animFrame = -1;
                }
                break;
            default:
                break;
        }
    }

    public void stopThread() {
        // The loop ends after its current tick, and the thread field is cleared so startThread can
        // create a new one.
        if (gameThread != null) {
            stopped = true;
            gameThread = null;
        }
    }

    private static final void repaintScreen() {
        // Renders into the back buffer, then serviceRepaints waits until paint has copied it, so
        // code on the game thread can show progress during long loads.
        renderFrame();
        Level.canvas.repaint();
        Level.canvas.serviceRepaints();
    }

    public void paint(Graphics g) {
        // Only copies the back buffer; all drawing happens in renderFrame.
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private static final void renderFrame() {
        // Draws the frame for gameState into the 176x208 back buffer. Expressions like 176 - w >>
        // 1 parse as (176 - w) >> 1 and center a width: w = 60 gives x = 58.
        Graphics g = backGraphics;
        switch (gameState) {
            case 1:
                g.setColor(-16777216);
                g.fillRect(0, 0, 176, 208);
                drawLines(g, textData, 0, 208 - visibleHeight >> 1);
                break;
            case 2:
                if (splashImage != null) {
                    g.setColor(-16747207);
                    g.fillRect(0, 0, 176, 208);
                    g.drawImage(splashImage, 176 - splashImage.getWidth() >> 1, 12, Graphics.TOP | Graphics.LEFT);
                    short start = textOffsets[5];
                    short end = textOffsets[6];
                    // Hides the last blinkPhase bytes of the title, going 2, 1, 0, 3, 2 and so on
                    // frame to frame, so its tail appears one byte at a time.
                    if (blinkPhase == 0) {
                        blinkPhase = 3;
                    } else if (blinkPhase > 0) {
                        blinkPhase--;
                    }

                    int shownEnd = end - blinkPhase;
                    drawBytes(g, textData, start, shownEnd, 176 - titleWidth >> 1, 104, 16776960);
                }
                break;
            case 3: {
                // The level is redrawn only when asked; otherwise the menu draws over the last
                // frame's pixels.
                if (redrawNeeded) {
                    Level.draw(g);
                }

                g.setColor(-16777216);
                g.fillRect(0, 0, 176, 20);
                g.fillRect(0, 188, 176, 20);
                short titleStart = textOffsets[20];
                short titleEnd = textOffsets[21];
                g.drawImage(splashImage, 176 - splashImage.getWidth() >> 1, 12, Graphics.TOP | Graphics.LEFT);
                drawBytes(g, textData, titleStart, titleEnd, 176 - measureBytes(textData, titleStart, titleEnd) >> 1, 12 + splashImage.getHeight(), 16776960);
                int itemCount = menuItems[menuId].length;
                // The menu block sits above the bottom bar: fontHeight 10 with 4 items gives top
                // 146 and rows at 146, 158, 170 and 182.
                int top = 208 - (fontHeight + 2) * itemCount - 14;

                int item = itemCount;
                while (--item >= 0) {
                    byte textId = menuItems[menuId][item];
                    short start = textOffsets[textId];
                    short end = textOffsets[textId + 1];
                    drawBytes(g, textData, start, end, 176 - measureBytes(textData, start, end) + 1 >> 1, top + item * (fontHeight + 2), 16776960);
                }

                byte selectedId = menuItems[menuId][menuIndex];
                short selStart = textOffsets[selectedId];
                short selEnd = textOffsets[selectedId + 1];
                int selY = top + menuIndex * (fontHeight + 2);
                int selX = 176 - measureBytes(textData, selStart, selEnd) + 1 >> 1;

                // Redraw the selected item with an offset while it animates
                int shadow = 3;
                // Draws copies at -1 and -2 pixels for shadow values above blinkTimer: none while
                // blinkTimer is 3 or 2, one at 1 and two at 0, so the selection thickens as the
                // timer runs out.
                while (true) {
                    shadow--;
                    if (shadow <= blinkTimer) {
                        break;
                    }
                    drawBytes(g, textData, selStart, selEnd, selX - 3 + shadow, selY - 3 + shadow, 16776960);
                }

                g.drawImage(crystalIcon, 88, 0, Graphics.TOP | Graphics.LEFT);
                // vars[202] is shown as an unsigned byte, and each world's completed count is
                // capped at 8 before the two are added.
                drawChars(g, ((GameVars.vars[202] & 255) + "/" + 162).toCharArray(), 139, 0, Graphics.TOP | Graphics.HCENTER, 16776960);
                g.drawImage(doneIcon, 11, 0, Graphics.TOP | Graphics.LEFT);
                drawChars(g, (Math.min(GameVars.vars[13], 8) + Math.min(GameVars.vars[14], 8) + "/" + 16).toCharArray(), 51, 0, Graphics.TOP | Graphics.HCENTER, 16776960);
                drawArrows(g, 3, -1);
                break;
            }
            case 4:
                Level.draw(g);
                g.drawImage(livesIcon, 22, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(crystalIcon, 66, 0, Graphics.TOP | Graphics.LEFT);
                drawGlyph(g, digitZeroGlyph - GameVars.vars[1], 44, 0, 16776960);
                drawGlyph(g, digitZeroGlyph - GameVars.vars[0], 88, 0, 16776960);
                if (GameVars.vars[2] > 0) {
                    g.drawImage(keyIcon, 132, 0, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 5:
                g.setColor(-16747207);
                g.fillRect(0, 0, 176, 208);
                drawLines(g, versionText, 11, 13);
                drawArrows(g, 3, 2);
                break;
            case 7:
                drawLines(g, textData, 11, 13);
                break;
            case 8: {
                if (redrawNeeded) {
                    Level.draw(g);
                    redrawNeeded = false;
                }

                g.setColor(-13434829);
                g.fillRect(0, 0, 176, 38);
                g.fillRect(0, 157, 176, 51);
                int markSide = 0;
                int topCursor;
                int bottomCursor;
                // Stage numbers pick which cursor tiles frame the story boxes, and -1 hides the
                // bottom one.
                if (currentStage == 9) {
                    topCursor = 1;
                    bottomCursor = -1;
                } else if (currentStage == 22) {
                    topCursor = 0;
                    bottomCursor = 0;
                    markSide = 2;
                } else if (currentStage == 23) {
                    topCursor = 1;
                    bottomCursor = 0;
                    markSide = 2;
                } else {
                    topCursor = 0;
                    bottomCursor = 1;
                }

                g.drawImage(cursorImages[topCursor], 7, 7, Graphics.TOP | Graphics.LEFT);
                if (bottomCursor >= 0) {
                    g.drawImage(cursorImages[bottomCursor], 145, 164, Graphics.TOP | Graphics.LEFT);
                }

                // The mark is drawn with rectangles at the top-left tile for markSide below 2 and
                // at the bottom-right tile for 2.
                if (currentStage == 10 || currentStage == 11 || currentStage == 12 || currentStage == 13 || currentStage == 25 || currentStage == 26 || markSide > 0) {
                    int markX;
                    int markY;
                    if (markSide < 2) {
                        markX = 7;
                        markY = 7;
                    } else {
                        markX = 145;
                        markY = 164;
                    }

                    g.setColor(-256);
                    g.fillRect(markX + 3, markY + 5, 17, 2);
                    g.fillRect(markX + 3, markY + 5 - 2 + 1, 3, 1);
                    g.fillRect(markX + 3, markY + 5 - 2, 2, 1);
                    g.fillRect(markX + 3, markY + 5 - 2 - 1, 1, 1);
                    g.fillRect(markX + 3 + 8 - 2, markY + 5 - 2 + 1, 5, 1);
                    g.fillRect(markX + 3 + 8 - 1, markY + 5 - 2, 3, 1);
                    g.fillRect(markX + 3 + 8, markY + 5 - 2 - 1, 1, 1);
                    g.fillRect(markX + 3 + 17 - 3, markY + 5 - 2 + 1, 3, 1);
                    g.fillRect(markX + 3 + 17 - 2, markY + 5 - 2, 2, 1);
                    g.fillRect(markX + 3 + 17 - 1, markY + 5 - 2 - 1, 1, 1);
                }

                // firstPage is where this stage's story entries begin, as in onTrigger; (menuIndex
                // - firstPage) & 1 then alternates the text between the top and bottom boxes.
                byte firstPage = currentStage != 0 && currentStage != 13 ? storyEnds[currentStage - 1] : 0;

                if ((menuIndex - firstPage & 1) == 0) {
                    drawLines(g, storyData, 39, 1);
                } else {
                    drawLines(g, storyData, 0, 158);
                }

                drawArrows(g, 3, 2);
                break;
            }
            case 9:
            case 10: {
                Level.draw(g);
                g.setColor(-16777216);
                g.fillRect(0, 0, 176, 20);
                g.fillRect(0, 188, 176, 20);
                short start;
                short end;
                switch (gameState) {
                    case 9:
                        start = textOffsets[17];
                        end = textOffsets[18];
                        if (levelIndex <= 8) {
                            g.drawImage(crystalIcon, 44, 0, Graphics.TOP | Graphics.HCENTER);
                            drawChars(g, (scores[levelIndex + 9 * (worldIndex - 1)] + " / 9").toCharArray(), 88, 0, Graphics.TOP | Graphics.HCENTER, 16776960);
                        }
                        break;
                    default:
                        start = textOffsets[19];
                        end = textOffsets[20];
                        break;
                }

                int x = 176 - measureBytes(textData, start, end) >> 1;
                // After each glyph that is not a space, y flips around the screen middle (208 -
                // y), so letters alternate above and below 104 by 2 - |4 - animFrame|: for
                // animFrame 0 to 7 that is -2, -1, 0, 1, 2, 1, 0, -1.
                int y = 104 + (2 - Math.abs(4 - animFrame));

                for (int i = start; i < end; i++) {
                    int code = textData[i] & 255;
                    drawBytes(g, textData, i, i + 1, x, y, 16776960);
                    if (code == 255) {
                        x += spaceWidth;
                    } else {
                        x += glyphWidths[textData[i] & 255] + 1;
                        y = 208 - y;
                    }
                }

                drawArrows(g, 3, -1);
                break;
            }
            case 11: {
                Level.draw(g);
                // The wrap state is rebuilt every frame: first for text 21 in the top box, then
                // drawPanel replaces it with text 9, so the order of these calls decides which
                // text each drawLines shows.
                setWrap(textData, textOffsets[21], textOffsets[22], 175, 208);
                int height = syncHeight();
                g.setColor(-16296579);
                g.fillRoundRect(0, 0, 175, height + 22, 11, 11);
                g.setColor(-1);
                g.drawRoundRect(0, 0, 175, height + 22, 11, 11);
                drawLines(g, textData, 176 - measureBytes(textData, textOffsets[21], textOffsets[22]) >> 1, 11);
                int panelHeight = drawPanel(g, 9, 0, 69);
                g.setColor(-1);
                // Vertical line from 22 pixels below the panel text down to y 207: panelHeight 40
                // gives a start of 131 and a length of 76.
                g.fillRect(11, 69 + panelHeight + 22, 1, 138 - panelHeight - 22);
                drawArrows(g, 3, -1);
                break;
            }
            case 12: {
                Level.draw(g);
                g.setColor(-16777216);
                g.fillRect(0, 0, 176, 20);
                g.fillRect(0, 188, 176, 20);
                // The level name is story entry levelIndex - 1, so levelIndex must be at least 1
                // here; onTrigger sets it that way before state 12.
                short start = storyOffsets[levelIndex - 1];
                short end = storyOffsets[levelIndex];
                if (levelIndex <= 8) {
                    g.drawImage(crystalIcon, 44, 0, Graphics.TOP | Graphics.HCENTER);
                    drawChars(g, (scores[levelIndex + 9 * (worldIndex - 1)] + " / 9").toCharArray(), 88, 0, Graphics.TOP | Graphics.HCENTER, 16776960);
                    // Blinks the done icon: it shows when animFrame & 2 is 0, that is on frames 0,
                    // 1, 4 and 5.
                    if ((worldIndex == 1 ? levelIndex <= GameVars.vars[13] : levelIndex <= GameVars.vars[14]) && (animFrame & 2) == 0) {
                        g.drawImage(doneIcon, 132, 0, Graphics.TOP | Graphics.HCENTER);
                    }
                }

                // Each space-separated word gets its own centered line; lineCount counts the
                // spaces, so a three-word name has lineCount 2.
                int lineLength = indexOfByte(storyData, (byte) -1, start, end);
                if (lineLength < 0) {
                    lineLength = end - start;
                }

                // Doubled wave, so glyphs zigzag twice as far as in states 9 and 10.
                int wave = (2 - Math.abs(4 - animFrame)) << 1;
                int x = 176 - measureBytes(storyData, start, start + lineLength) >> 1;
                int lineCount = 0;

                for (int i = start; i < end; i++) {
                    if ((storyData[i] & 255) == 255) {
                        lineCount++;
                    }
                }

                int y = (208 - (fontHeight + 4) * lineCount >> 1) + (wave >> 1);

                // Each word goes on its own centered line; glyphs alternate up and down
                for (int i = start; i < end; i++) {
                    int code = storyData[i] & 255;
                    drawBytes(g, storyData, i, i + 1, x, y, 16776960);
                    if (code == 255) {
                        int nextLength = indexOfByte(storyData, (byte) -1, i + 1, end);
                        if (nextLength < 0) {
                            nextLength = end - i - 1;
                        }

                        x = 176 - measureBytes(storyData, i + 1, i + 1 + nextLength) >> 1;
                        y += fontHeight + 4;
                    } else {
                        x += glyphWidths[storyData[i] & 255] + 1;
                    }

                    if ((i - start & 1) == 0) {
                        y -= wave;
                    } else {
                        y += wave;
                    }
                }

                drawArrows(g, 3, 2);
                break;
            }
            case 13: {
                g.setColor(-16747207);
                g.fillRect(0, 0, 176, 208);
                g.drawImage(splashImage, 176 - splashImage.getWidth() >> 1, 12, Graphics.TOP | Graphics.LEFT);
                int itemCount = menuItems[menuId].length;
                // Rows are 1.5 font heights apart: fontHeight 10 with 5 items gives top 124 and
                // rows at 124, 139, 154, 169 and 184.
                int top = 208 - (3 * fontHeight * itemCount >> 1) + (fontHeight >> 1) - 14;
                int item = itemCount;

                while (--item >= 0) {
                    byte textId = menuItems[menuId][item];
                    short start = textOffsets[textId];
                    short end = textOffsets[textId + 1];
                    drawBytes(g, textData, start, end, 176 - measureBytes(textData, start, end) + 1 >> 1, top + (item * fontHeight * 3 >> 1), 16776960);
                }

                byte selectedId = menuItems[menuId][menuIndex];
                short selStart = textOffsets[selectedId];
                short selEnd = textOffsets[selectedId + 1];
                int selY = top + (menuIndex * fontHeight * 3 >> 1);
                int selX = 176 - measureBytes(textData, selStart, selEnd) + 1 >> 1;

                int shadow = 3;
                while (true) {
                    shadow--;
                    if (shadow <= blinkTimer) {
                        break;
                    }
                    drawBytes(g, textData, selStart, selEnd, selX - 3 + shadow, selY - 3 + shadow, 16776960);
                }

                drawArrows(g, 2, -1);
                break;
            }
            case 14:
                if (splashImage != null) {
                    g.setColor(-16777216);
                    g.fillRect(0, 0, 176, 208);
                    g.drawImage(splashImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            default:
                break;
        }

        if (message.length() > 0) {
            g.setColor(0);
            g.fillRect(0, 208, 176, g.getFont().getHeight());
            g.setColor(16777215);
            g.drawString(message, 0, 208, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static final int drawPanel(Graphics g, int textId, int x, int y) {
        // Leaves the wrap state set to this text and returns its height; the panel is 22 pixels
        // taller for the 11-pixel margins.
        setWrap(textData, textOffsets[textId], textOffsets[textId + 1], 132, 208);
        int height = syncHeight();
        g.setColor(-16296579);
        g.fillRoundRect(x, y, 154, height + 22, 11, 11);
        g.setColor(-1);
        g.drawRoundRect(x, y, 154, height + 22, 11, 11);
        drawLines(g, textData, x + 11, y + 11);
        return height;
    }

    private static final void drawArrows(Graphics g, int left, int right) {
        // Draws 14x14 boxes in the bottom corners holding cursorImages[left] and [right], and -1
        // leaves a corner empty; the 12x12 inner area fits images 2 and 3.
        if (left >= 0) {
            g.setColor(-16777216);
            g.fillRect(0, 194, 14, 14);
            g.setColor(-6697729);
            g.fillRect(1, 195, 12, 12);
            g.drawImage(cursorImages[left], 1, 195, Graphics.TOP | Graphics.LEFT);
        }

        if (right >= 0) {
            g.setColor(-16777216);
            g.fillRect(162, 194, 14, 14);
            g.setColor(-6697729);
            g.fillRect(163, 195, 12, 12);
            g.drawImage(cursorImages[right], 163, 195, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static final void onTrigger(int code) {
        // Handles trigger codes: 255 goes to state 10, 254 ends a level or world, codes below 128
        // start the story stage with that number, 137 swaps worlds, and other codes from 128 open
        // level code - 127 in state 12, so 130 gives level 3. Testing 255, 254 and 137 first keeps
        // them out of the level branch.
        if (code == 255) {
            gameState = 10;
        } else if (code == 254) {
            // Level 9 goes straight to state 9; elsewhere the world's final story stage (8 or 24)
            // plays first, continuing after the previous stage's last entry, and then returns to
            // state 9.
            if (levelIndex == 9) {
                gameState = 9;
            } else {
                if (worldIndex == 1) {
                    currentStage = 8;
                    menuIndex = storyEnds[7];
                } else {
                    currentStage = 24;
                    menuIndex = storyEnds[23];
                }

                setWrap(storyData, storyOffsets[9 + menuIndex], storyOffsets[9 + menuIndex + 1], 137, 38);
                gameState = 8;
                returnState = 9;
                animFrame = -1;
                recordScore();
            }
        } else if (code < 128) {
            currentStage = code;
            // Stages 0 and 13 start at story entry 0, and others continue after the previous
            // stage's storyEnds value.
            menuIndex = currentStage != 0 && currentStage != 13 ? storyEnds[currentStage - 1] : 0;

            setWrap(storyData, storyOffsets[9 + menuIndex], storyOffsets[9 + menuIndex + 1], 137, 38);
            returnState = gameState;
            gameState = 8;
            animFrame = -1;
        } else if (code == 137) {
            recordScore();
            gameState = 2;
            repaintScreen();
            // 3 - worldIndex toggles between 1 and 2.
            worldIndex = 3 - worldIndex;
            loadWorld();
            startLevel(0);
        } else {
            recordScore();
            levelIndex = code - 128 + 1;
            lastLevel = levelIndex;
            animFrame = 0;
            gameState = 12;
        }
    }

    private static final void recordScore() {
        // Keeps the best vars[0] for slot levelIndex + 9 * (worldIndex - 1), so world 2 level 3 is
        // slot 12, and only then recomputes vars[202] as the sum of all 18 slots.
        if (GameVars.vars[0] > scores[levelIndex + 9 * (worldIndex - 1)]) {
            scores[levelIndex + 9 * (worldIndex - 1)] = GameVars.vars[0];
            GameVars.vars[202] = 0;
            int i = scores.length;

            while (--i >= 0) {
                GameVars.vars[202] += scores[i];
            }
        }
    }

    private static final void startLevel(int level) {
        // Blocks the calling thread for about 6 seconds (three 2-second sleeps with repaints)
        // while state 2 shows the loading screen, then sets state 4; callers that need another
        // state set it after the return.
        gameState = 2;
        repaintScreen();
        levelIndex = level;
        animFrame = -1;
        Level.resetCells(cellCount);

        try {
            DataInputStream stream;
            // Level 9 uses the sprites from /b.dat, and the next level after it reloads the
            // world's set. lastLevel is set only in onTrigger.
            if (levelIndex == 9) {
                stream = new DataInputStream(new Object().getClass().getResourceAsStream("/b.dat"));
                Level.loadSprites(stream, 39);
                stream.close();
            } else if (lastLevel == 9) {
                stream = new DataInputStream(new Object().getClass().getResourceAsStream("/g" + worldIndex + ".dat"));
                if (worldIndex == 1) {
                    Level.loadSprites(stream, 35);
                } else {
                    Level.loadSprites(stream, 37);
                }
                stream.close();
            }

            // Each world's levels come from /s<world>.dat, which Level.loadLevel reads by level
            // number.
            Level.loadLevel("/s" + worldIndex + ".dat", levelIndex);
        } catch (Exception e) {
        }

        Level.select(-1, Level.cells[0]);
        // Every cell occupied by an actor gets state 0.
        int i = Level.actors.length;

        while (--i >= 0) {
            currentActor = Level.actors[i];
            if (currentActor.cellIndex >= 0) {
                Level.cells[currentActor.cellIndex].state = 0;
            }
        }
        // Publishes the level number to the shared game variables before the first update.
        GameVars.vars[18] = (byte) levelIndex;
        Level.update();

        for (int wait = 3; --wait >= 0;) {
            try {
                Thread.sleep(2000L);
            } catch (Exception e) {
            }
            repaintScreen();
        }
        gameState = 4;
    }

    public final void hideNotify() {
        // Clears pending keys and stops sound. A running level drops to the main menu (level 0) or
        // the pause menu, so Level.update stops until the player resumes.
        latchKeys();
        stopSound();
        if (gameState == 4) {
            if (levelIndex == 0) {
                menuId = 0;
                menuIndex = 0;
            } else {
                menuId = 1;
                menuIndex = 0;
            }
            gameState = 3;
        }
        redrawNeeded = true;
    }

    public static final void playSoundIfOn(int request) {
        // Plays the request once (loop count 1), and only when the sound option is on.
        if (soundEnabled) {
            playSound(request, 1);
        }
    }
}
