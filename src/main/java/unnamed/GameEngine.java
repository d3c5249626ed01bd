/*
 * Runs a timed game loop on its own thread and loads the resources that loop draws with.
 * startThread begins run, which shows the canvas and then, each frame, calls update (handleInput,
 * then updateGame, both empty hooks for subclasses) and canvas.render. When paused it swaps
 * gameState to -2 and keeps the interrupted state in prevState for setState to restore. The
 * loaders fill shared arrays that allocImages, allocSpriteGroups and allocFontImages must create
 * first: images by index, MIDI players by musicFiles slot, and per sprite group the part images,
 * frame tables and placements. Sprite sheets store a palette and raw indexed rows per frame, which
 * createPngImage wraps into PNG bytes with CRC-32 and Adler-32 checksums so the platform can
 * decode them.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class GameEngine implements Runnable {
    public boolean running;
    public MIDlet midlet;
    public GameCanvas canvas;
    public Thread thread;
    /**
     * Minimum milliseconds per frame; run busy-waits with Thread.yield until this much time has
     * passed since the frame began.
     */
    public long frameDelay;
    public boolean paused;
    /**
     * Last non-zero pressedKey; processInput copies it but never clears it, so it keeps the most
     * recent key until another arrives.
     */
    public int heldKey = 0;
    public int releasedKey = 0;
    /**
     * A key set here lasts one frame: processInput clears it to 0 after handleInput runs.
     */
    public int pressedKey = 0;
    /**
     * Holds -2 while the loop has paused the game; other values come from subclasses through
     * setState.
     */
    public int gameState = 0;
    /**
     * -1 means no state is saved, and run only switches to the paused state while it is -1.
     */
    public int prevState = -1;
    public int screenWidth;
    public int screenHeight;
    public boolean soundEnabled = true;
    public int imageCount;
    public int groupCount;
    public Image[] images;
    public Image[][] imageGroups;
    public int fontCount;
    public Image[][] fontImages;
    public Player[] musicPlayers;
    public Player currentMusicPlayer;
    public String[] musicFiles;
    /**
     * Built on the first crc32 call and reused by every later one.
     */
    private long[] crcTable = null;
    /**
     * Per sprite group, the frames of all its sheets concatenated in order; all four sprite arrays
     * are indexed by group and sized by allocSpriteGroups.
     */
    public Image[][] partImages;
    public byte[][][] animationFrames;
    public short[][][] frameParts;
    /**
     * Each entry packs an image index in bits 16 and up, an x offset in bits 8-15 and a y offset
     * in bits 0-7.
     */
    public int[][] partPlacements;
    public int spriteGroupCount;

    /**
     * A complete chunk with its own length and CRC, copied unchanged into every image right after
     * the palette chunk.
     */
    public final byte[] pngTransparencyChunk = new byte[]
            {0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};
    /**
     * Signature plus the header chunk without its CRC; each createPngImage call overwrites bytes
     * 16-19 and 20-23 with width and height, so this array carries per-call state.
     */
    public byte[] pngHeader = new byte[]
            {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0};
    /**
     * Written last and unchanged to end every generated image.
     */
    public byte[] pngEndChunk = new byte[]
            {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};

    public GameEngine() {
    }

    public GameEngine(MIDlet midlet) {
        this.midlet = midlet;
        canvas = new GameCanvas(this);
    }

    public final void allocFontImages() {
        // Only the outer array is created; each font's images are set later.
        fontImages = new Image[fontCount][];
    }

    /**
     * musicFiles must be set first because loadMusic reads it, and spriteGroupCount must be set before
     * allocSpriteGroups sizes the group arrays.
     */
    public final void allocImages() {
        images = new Image[imageCount];
        // Group slots start null; only the outer arrays are allocated here.
        imageGroups = new Image[groupCount][];
        loadMusic();
        allocSpriteGroups();
    }

    public final void allocSpriteGroups() {
        partImages = new Image[spriteGroupCount][];
        animationFrames = new byte[spriteGroupCount][][];
        frameParts = new short[spriteGroupCount][][];
        partPlacements = new int[spriteGroupCount][];
    }

    public final void startThread() {
        // run executes on this new thread, not on the caller's.
        thread = new Thread(this);
        thread.start();
    }

    public final void run() {
        running = true;
        paused = false;
        // The canvas is made current before the first frame is updated or rendered.
        Display.getDisplay(midlet).setCurrent(canvas);
        while (running) {
            // Enters the paused state only when no state is saved; prevState then keeps the
            // interrupted state for setState to restore.
            if (paused && prevState == -1) {
                prevState = gameState;
                gameState = -2;
            }
            // The deadline is taken before the work, so update and render time counts toward
            // frameDelay: with frameDelay 50 and 20 ms of work the loop yields for about 30 ms,
            // and if the work takes longer the next frame starts at once.
            long deadline = System.currentTimeMillis() + frameDelay;
            update();
            canvas.render();
            while (deadline > System.currentTimeMillis()) {
                Thread.yield();
            }
        }
        // Reached only once running turns false; the MIDlet is then told it has been destroyed.
        midlet.notifyDestroyed();
    }

    public final void update() {
        processInput();
        updateLogic();
    }

    private void processInput() {
        // pressedKey is copied both before and after handleInput, so keys set during handling
        // still become heldKey.
        if (pressedKey != 0) {
            heldKey = pressedKey;
        }
        handleInput();
        if (pressedKey != 0) {
            heldKey = pressedKey;
        }
        // Clearing here means handleInput sees a given press in one frame only.
        pressedKey = 0;
    }

    /**
     * Empty hook for subclasses, called once per frame between the two key copies.
     */
    public void handleInput() {
    }

    private void updateLogic() {
        updateGame();
    }

    /**
     * Empty hook for subclasses, called once per frame after input handling.
     */
    public void updateGame() {
    }

    public final void setState(int state) {
        // Resuming from pause: asking for the saved state restores it and clears prevState without
        // calling onStateChanged.
        if (state == prevState && paused) {
            gameState = prevState;
            prevState = -1;
            return;
        }
        // The hook runs while gameState still holds the old state, so it can compare old and new.
        onStateChanged(state);
        // For example, moving from 3 to 5 leaves prevState 3 and gameState 5.
        prevState = gameState;
        gameState = state;
    }

    /**
     * Empty hook for subclasses.
     */
    public void onStateChanged(int state) {
    }

    public boolean loadImage(int index, String name) {
        try {
            // A name such as ball loads /ball.png; any failure, including an unallocated images
            // array or an out-of-range index, is caught and returns false.
            images[index] = Image.createImage(new StringBuffer().append("/").append(name).append(".png").toString());
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public void playMusic(int loopCount, byte index) {
        // With sound off the call does nothing, and music already playing keeps going.
        if (soundEnabled) {
            startPlayback(loopCount, index, musicFiles[index]);
        }
    }

    public final void loadMusic() {
        loadMusicPlayers(musicFiles, "audio/midi");
    }

    public final void loadMusicPlayers(String[] files, String type) {
        // One player per musicFiles entry at the same index, so playMusic indexes both arrays
        // alike.
        musicPlayers = new Player[files.length];
        for (int i = 0; i < files.length; i++) {
            loadMusicPlayer(files[i], type, i);
        }
    }

    /**
     * On any failure the slot in musicPlayers stays null and nothing is reported.
     */
    public final void loadMusicPlayer(String path, String type, int index) {
        try {
            java.io.InputStream stream = getClass().getResourceAsStream(path);
            musicPlayers[index] = Manager.createPlayer(stream, type);
            // Realizing and prefetching here leaves start less work to do at playback time.
            musicPlayers[index].realize();
            musicPlayers[index].prefetch();
        } catch (Exception ex) {
        }
    }

    public final void stopMusicIfStarted() {
        // Only a player in the STARTED state is stopped; any error is swallowed.
        if (currentMusicPlayer != null && currentMusicPlayer.getState() == Player.STARTED) {
            try {
                stopMusic();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Returns false if stop or deallocate throws; currentMusicPlayer then stays set and startPlayback
     * will not start anything.
     */
    public final boolean stopMusic() {
        if (currentMusicPlayer != null) {
            try {
                currentMusicPlayer.stop();
                currentMusicPlayer.deallocate();
                // Cleared only when both stop and deallocate succeed.
                currentMusicPlayer = null;
            } catch (MediaException ex) {
                return false;
            }
        }
        return true;
    }

    public final void startPlayback(int loopCount, byte index, String path) {
        if (stopMusic()) {
            try {
                currentMusicPlayer = null;
                // Reuses the player that loadMusicPlayer prepared for this index.
                currentMusicPlayer = musicPlayers[index];
                // loopCount goes to Player.setLoopCount, where -1 means play without end.
                currentMusicPlayer.setLoopCount(loopCount);
                currentMusicPlayer.start();
            } catch (MediaException ex) {
            }
        }
    }

    public final Image[] loadNumberedFrames(String basePath) {
        InputStream stream = null;
        // Starts at -1 so the first pass of the loop probes 0.png.
        int count = -1;
        // Count consecutive frames /basePath/0.png, /basePath/1.png, ...
        try {
            // Stops at the first missing index: with 0.png, 1.png and 2.png present and 3.png
            // absent, count ends at 3. A gap hides any later frames, and a missing 0.png gives an
            // empty array.
            do {
                count++;
                stream = getClass().getResourceAsStream(new StringBuffer().append("/").append(basePath).append("/").append(count).append(".png").toString());
                if (stream != null) {
                    stream.close();
                }
            } while (stream != null);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        Image[] frames = new Image[count];
        // If an image fails to load, that slot and every later one stay null.
        try {
            for (int i = 0; i < count; i++) {
                frames[i] = Image.createImage(new StringBuffer().append("/").append(basePath).append("/").append(i).append(".png").toString());
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return frames;
    }

    public final int[] readFrameCounts(String[] paths) {
        int[] counts = new int[paths.length];
        try {
            for (int i = 0; i < paths.length; i++) {
                // Reads only the header: a short palette size, that many 3-byte colours to skip,
                // then the frame count as a short.
                DataInputStream in = new DataInputStream(getClass().getResourceAsStream(paths[i]));
                short paletteSize = in.readShort();
                in.skipBytes(paletteSize * 3);
                counts[i] = in.readShort();
                in.close();
            }
        } catch (IOException ex) {
            // An IOException ends the loop, leaving the remaining counts at 0.
            ex.printStackTrace();
        }
        return counts;
    }

    public final Image[] loadSingleSheet(String path, boolean useNumbered) {
        return loadSheetsBasic(new String[]{path}, null, null, -1, useNumbered);
    }

    public final Image[] loadSheetSized(String path, byte[][] palette1, byte[] palette2, int[] indices, int[] frameCounts, int count, boolean useNumbered) {
        int sum = 0;
        // Sums the first count entries: frameCounts {4, 6, 3} with count 2 gives 10, the index of
        // the first frame of the third sheet.
        for (int i = 0; i < count; i++) {
            sum += frameCounts[i];
        }
        return loadSheetWithOffset(path, palette1, palette2, indices, useNumbered, sum);
    }

    public final Image[] loadSheetAt(String path, byte[][] palette1, byte[] palette2, int unused, int[] frameCounts, int count, boolean useNumbered) {
        return loadSheetSized(path, palette1, palette2, new int[]{unused}, frameCounts, count, useNumbered);
    }

    public final Image[] loadSheetWithOffset(String path, byte[][] palette1, byte[] palette2, int[] indices, boolean useNumbered, int offset) {
        return loadSheetFull(path, palette1, palette2, indices, useNumbered, offset, false);
    }

    /**
     * Sheet layout: a palette (short count, then RGB triples), a short frame count, then for each
     * frame an int byte size and that many bytes holding width, height and rows.
     */
    public final Image[] loadSheetFull(String path, byte[][] palette1, byte[] palette2, int[] indices, boolean useNumbered, int offset, boolean directPalette) {
        DataInputStream in = null;
        byte[][] palette = null;
        Image[] frames = null;
        try {
            in = new DataInputStream(getClass().getResourceAsStream(path));
            palette = readPalette(in);
            if (palette1 != null) {
                // With directPalette, palette1 becomes the palette itself; otherwise palette1 is
                // read as from/to colour pairs applied to the file's palette.
                if (directPalette) {
                    palette = palette1;
                } else {
                    palette = remapPalette(palette, palette1);
                }
            }
            int frameCount = in.readShort();
            frames = new Image[frameCount];
            // The palette chunk is built once and shared by every frame of the sheet.
            byte[] paletteChunk = buildPaletteChunk(palette);
            for (int i = 0; i < frameCount; i++) {
                int dataSize = in.readInt();
                byte[] frameData = new byte[dataSize];
                in.readFully(frameData);
                frames[i] = createPngImage(frameData, paletteChunk);
                System.gc();
            }
            in.close();
        } catch (IOException ex) {
            // On an IOException the frames read so far are returned with later slots null; if it
            // happens before the frame count is read, null is returned.
            ex.printStackTrace();
        }
        return frames;
    }

    public final Image[] loadSheetIndexed(String path, byte[][] palette1, byte[] palette2, int unused, boolean useNumbered, int offset, boolean directPalette) {
        return loadSheetFull(path, palette1, palette2, new int[]{unused}, useNumbered, offset, directPalette);
    }

    public final Image[] loadSheetsBasic(String[] paths, byte[][] palette1, byte[] palette2, int unused, boolean useNumbered) {
        return loadSheets(paths, palette1, palette2, unused, useNumbered, 0);
    }

    public final Image[] loadSheetsFlag(String[] paths, byte[][] palette1, byte[] palette2, int unused, boolean useNumbered, boolean directPalette) {
        return loadSheetsFull(paths, palette1, palette2, unused, useNumbered, 0, directPalette);
    }

    public final Image[] loadSheets(String[] paths, byte[][] palette1, byte[] palette2, int unused, boolean useNumbered, int startIndex) {
        return loadSheetsFull(paths, palette1, palette2, unused, useNumbered, startIndex, false);
    }

    public final Image[] loadSheetsFull(String[] paths, byte[][] palette1, byte[] palette2, int unused, boolean useNumbered, int startIndex, boolean directPalette) {
        // A null path list yields null rather than an empty array.
        if (paths == null) {
            return null;
        }
        int totalFrames = 0;
        Image[][] groups = new Image[paths.length][];
        // Counts come from the sheet headers before any sheet is decoded, so offset can advance by
        // each sheet's size.
        int[] frameCounts = readFrameCounts(paths);
        int offset = startIndex;
        for (int i = 0; i < paths.length; i++) {
            groups[i] = loadSheetIndexed(paths[i], palette1, palette2, unused, useNumbered, offset, directPalette);
            // For example, sheets of 3 and 5 frames give 8 images, with the second sheet at
            // indices 3 to 7.
            totalFrames += groups[i].length;
            offset += frameCounts[i];
        }
        Image[] frames = new Image[totalFrames];
        int k = 0;
        for (int i = 0; i < groups.length; i++) {
            for (int j = 0; j < groups[i].length; j++) {
                frames[k] = groups[i][j];
                k++;
            }
        }
        return frames;
    }

    public final byte[][] readPalette(java.io.DataInputStream in) throws IOException {
        // Colour count as a signed short, then one R, G and B byte per entry.
        int count = in.readShort();
        byte[][] palette = new byte[count][3];
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < 3; j++) {
                palette[i][j] = in.readByte();
            }
        }
        return palette;
    }

    // Builds a complete PLTE chunk (length, type, RGB entries, CRC)
    public final byte[] buildPaletteChunk(byte[][] palette) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int colorCount = palette.length;
            // The length field counts only the colour bytes: 16 colours give 48.
            int length = colorCount * 3;
            out.write(toBigEndian4(length));
            // start marks the chunk type, because the CRC covers type and data but not the length
            // field.
            int start = out.size();
            out.write(toBigEndian4(1347179589L));
            for (int i = 0; i < colorCount; i++) {
                for (int j = 0; j < 3; j++) {
                    out.write(palette[i][j]);
                }
            }
            int chunkLen = out.size() - start;
            // The CRC reads chunkLen bytes from start in a copy of everything written so far.
            out.write(toBigEndian4(crc32(out.toByteArray(), start, chunkLen)));
            return out.toByteArray();
        } catch (IOException ex) {
            // ByteArrayOutputStream.write(byte[]) is declared to throw IOException; if it does,
            // null is returned.
            ex.printStackTrace();
            return null;
        }
    }

    // Wraps raw indexed rows in a PNG: header, palette, tRNS, one stored deflate block with Adler-32, IEND
    public final Image createPngImage(byte[] frameData, byte[] paletteChunk) {
        Image img = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] pngBytes = null;
            int imgWidth = 0;
            int imgHeight = 0;
            for (int i = 0; i < 4; i++) {
                // frameData begins with width, then height, as 4-byte big-endian values; they are
                // copied into the header's size fields and decoded for the row arithmetic.
                imgWidth += (frameData[i] & 255) << 8 * (3 - i);
                imgHeight += (frameData[i + 4] & 255) << 8 * (3 - i);
                pngHeader[16 + i] = frameData[i];
                pngHeader[20 + i] = frameData[i + 4];
            }
            out.write(pngHeader);
            // The header CRC covers 17 bytes from offset 12: the 4-byte chunk type and 13 data
            // bytes, which follow the 8-byte signature and the 4-byte length.
            long crc = crc32(out.toByteArray(), 12, 17);
            out.write(toBigEndian4(crc));
            out.write(paletteChunk);
            out.write(pngTransparencyChunk);
            // Each row carries one leading filter byte before its width of index bytes.
            int rowSize = imgWidth + 1;
            int dataSize = rowSize * imgHeight;
            // Eleven extra bytes: 2 for the stream header, 1 for the block header, 4 for the
            // stored length and its complement, and 4 for Adler-32. For example, width 10 and
            // height 4 give rows of 11, dataSize 44 and a chunk length of 55.
            int compressedLen = dataSize + 11;
            out.write(toBigEndian4(compressedLen));
            // idatStart marks the chunk type so the chunk CRC covers type and data.
            int idatStart = out.size();
            out.write(toBigEndian4(1229209940L));
            out.write(120);
            out.write(-38);
            out.write(1);
            // A stored block gives its length as two little-endian bytes, followed by the one's
            // complement of those bytes.
            int lenLow = dataSize & 255;
            int lenHigh = dataSize >>> 8 & 255;
            out.write((byte) lenLow);
            out.write((byte) lenHigh);
            out.write((byte) ~lenLow);
            out.write((byte) ~lenHigh);
            int imgStart = out.size();
            // Copies everything after the 8 size bytes; frameData must hold exactly dataSize bytes
            // there for the lengths written above to match.
            out.write(frameData, 8, frameData.length - 8);
            pngBytes = out.toByteArray();
            int s1 = 1;
            int s2 = 0;
            // Adler-32 over the uncompressed rows, read back from the buffer: s1 sums the bytes
            // starting from 1, and s2 sums the running s1. Both are taken modulo 65521, and s2
            // goes in the high 16 bits.
            for (int p = 0; p < dataSize; p++) {
                s1 += pngBytes[imgStart + p] & 255;
                s2 += s1;
                s1 %= 65521;
                s2 %= 65521;
            }
            out.write(toBigEndian4(s2 << 16 | s1));
            // This CRC spans the chunk type, the stream and block header bytes, the rows and the
            // Adler-32 value.
            crc = crc32(out.toByteArray(), idatStart, out.size() - idatStart);
            out.write(toBigEndian4(crc));
            out.write(pngEndChunk);
            img = Image.createImage(out.toByteArray(), 0, out.size());
            out.close();
        } catch (Exception ex) {
            // Any failure, including a decode error in Image.createImage, is printed and null is
            // returned.
            ex.printStackTrace();
        }
        return img;
    }

    /**
     * Most significant byte first, as PNG length, type and CRC fields need; only the low 32 bits
     * are kept, so 300 gives {0, 0, 1, 44}.
     */
    private byte[] toBigEndian4(long value) {
        final byte bytes[] = new byte[4];

        bytes[3] = (byte) (value & 0xFF);
        bytes[2] = (byte) ((value >> 8) & 0xFF);
        bytes[1] = (byte) ((value >> 16) & 0xFF);
        bytes[0] = (byte) ((value >> 24) & 0xFF);

        return bytes;
    }

    /**
     * Table-driven CRC-32 over len bytes from offset: it starts from all ones, folds each byte
     * through the table, inverts at the end and masks the result to an unsigned 32-bit long.
     */
    private long crc32(byte[] buffer, int offset, int len) {
        if (crcTable == null) {
            crcTable = buildCrcTable();
        }

        int c = 0xFFFFFFFF;

        for (int n = len - 1; n >= 0; n--) {
            // Table entries fit in 32 bits, so the int cast keeps them whole.
            c = (int) crcTable[(c ^ buffer[offset++]) & 0xFF] ^ (c >>> 8);
        }

        return (c ^ 0xFFFFFFFF) & 0xffffffffL;
    }

    /**
     * Reflected CRC-32 table: each byte value is shifted through eight rounds, with the polynomial
     * XORed in whenever the low bit is set.
     */
    private long[] buildCrcTable() {
        long[] crcTable = new long[256];

        long c = 0;

        for (int n = 0; (n < 256); ++n) {
            c = n & 0xFF;

            for (int k = 0; (k < 8); ++k) {
                if ((c & 1) == 1) {
                    c = (0xEDB88320L ^ (c >> 1));
                } else {
                    c = (c >> 1);
                }
            }

            crcTable[n] = c;
        }

        return crcTable;
    }

    // colorPairs holds (from, to) colour pairs; matching palette entries are replaced
    public final byte[][] remapPalette(byte[][] palette, byte[][] colorPairs) {
        // Pairs apply in order and change the palette in place, so a later pair can act on an
        // earlier result: red to blue, then blue to green, turns red entries green.
        for (int i = 0; i < colorPairs.length; i += 2) {
            for (int j = 0; j < palette.length; j++) {
                if (palette[j][0] == colorPairs[i][0] && palette[j][1] == colorPairs[i][1] && palette[j][2] == colorPairs[i][2]) {
                    palette[j][0] = colorPairs[i + 1][0];
                    palette[j][1] = colorPairs[i + 1][1];
                    palette[j][2] = colorPairs[i + 1][2];
                }
            }
        }
        return palette;
    }

    public final boolean loadSpriteGroup(int groupIndex, String[] paths, String dataPath, byte[][] palette1, byte[] palette2, boolean useNumbered) {
        return loadSpriteGroupFull(groupIndex, paths, dataPath, palette1, palette2, useNumbered, false);
    }

    public final boolean loadSpriteGroupFull(int groupIndex, String[] paths, String dataPath, byte[][] palette1, byte[] palette2, boolean useNumbered, boolean directPalette) {
        try {
            // Frame tables load first; if allocSpriteGroups has not run, the array stores throw,
            // which is caught and returns false.
            loadFrameData(groupIndex, dataPath);
            // All of the group's sheets are concatenated into one part-image array.
            partImages[groupIndex] = loadSheetsFlag(paths, palette1, palette2, groupIndex, useNumbered, directPalette);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public final void loadFrameData(int groupIndex, String path) {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
        try {
            // Three sections follow: frame part lists (byte count, then a byte length and shorts
            // for each), placements (unsigned short count, then image index, x and y bytes for
            // each) and animations (byte count, then a byte length and bytes for each).
            int count = in.readByte() & 255;
            frameParts[groupIndex] = new short[count][];
            for (int i = 0; i < count; i++) {
                int length = in.readByte() & 255;
                short[] data = new short[length];
                for (int v = 0; v < length; v++) {
                    data[v] = in.readShort();
                }
                frameParts[groupIndex][i] = data;
            }
            count = in.readShort() & 65535;
            partPlacements[groupIndex] = new int[count];
            for (int i = 0; i < count; i++) {
                partPlacements[groupIndex][i] = 0;
                byte imageIndex = in.readByte();
                // x and y are read unsigned (0-255); the image index stays signed, so a negative
                // index makes the packed int negative.
                int xOffset = in.readByte() & 255;
                int yOffset = in.readByte() & 255;
                // For example, index 2, x 5 and y 7 pack to 0x020507, which is 132359.
                partPlacements[groupIndex][i] = imageIndex << 16 | xOffset << 8 | yOffset;
            }
            count = in.readByte() & 255;
            animationFrames[groupIndex] = new byte[count][];
            for (int i = 0; i < count; i++) {
                int length = in.readByte() & 255;
                byte[] data = new byte[length];
                for (int v = 0; v < length; v++) {
                    data[v] = in.readByte();
                }
                animationFrames[groupIndex][i] = data;
            }
            in.close();
        } catch (IOException ex) {
            // A read error leaves the group's tables partly filled, and the caller is not told.
            ex.printStackTrace();
        }
    }

    public final boolean mergeSpriteGroup(int sourceGroup, int targetGroup) {
        try {
            // Copies source images only into target slots that are still null, at the same index.
            // The target must be at least as long as the source, and the method returns false in
            // every case.
            for (int i = 0; i < partImages[sourceGroup].length; i++) {
                if (partImages[targetGroup][i] == null) {
                    partImages[targetGroup][i] = partImages[sourceGroup][i];
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public final boolean cloneSpriteGroup(int sourceGroup, int targetGroup) {
        try {
            // The target gets an empty image array of the same length but shares the same frame,
            // part and placement arrays as the source, so changing one group's tables changes the
            // other's.
            partImages[targetGroup] = new Image[partImages[sourceGroup].length];
            animationFrames[targetGroup] = animationFrames[sourceGroup];
            frameParts[targetGroup] = frameParts[sourceGroup];
            partPlacements[targetGroup] = partPlacements[sourceGroup];
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public final boolean storeImages(int groupIndex, int[] frameCounts, int count, Image[] sheetFrames) {
        try {
            int offset = 0;
            for (int i = 0; i < count; i++) {
                // The start slot is the sum of the first count frame counts: {4, 6} with count 1
                // places the frames from index 4.
                offset += frameCounts[i];
            }
            for (int i = 0; i < sheetFrames.length; i++) {
                // Overwrites existing slots; a frame past the end of the group array throws, which
                // is caught and returns false after the earlier frames are already stored.
                partImages[groupIndex][offset + i] = sheetFrames[i];
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public final String[] readStringTable(String path) {
        String[] strings = null;
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
        int wordCount = 0;
        try {
            // A short count, then that many strings in DataInput's modified UTF-8, each with a
            // 2-byte length prefix.
            wordCount = in.readShort();
            strings = new String[wordCount];
            for (int i = 0; i < wordCount; i++) {
                strings[i] = in.readUTF();
            }
        } catch (IOException ex) {
            // On a read error the array is returned with later entries null, or null itself if the
            // count could not be read.
            ex.printStackTrace();
        } finally {
            try {
                // The stream is closed whether reading succeeded or not.
                in.close();
            } catch (IOException ex) {
            }
        }
        return strings;
    }
}
