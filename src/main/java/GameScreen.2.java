import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

// Cache file reader, string and frame group tables, soft keys, key state handling
// and the drawing wrappers.
public class GameScreen extends GameCanvas implements Runnable {
    public static GameScreen mc;
    public static boolean enabled = true;
    private static int[] audioValues;
    private static boolean[] audioLoaded;
    private static boolean[] audioLooping;
    private static boolean[] audioPlaying;
    private static Sound[] sounds;
    private static Player[] players;
    public static DataInputStream cacheStream = null;
    public static int dataLength;
    public static boolean cleanupPending = false;
    public static int dBufferPos = -1;
    public static int openArchive = -1;
    public static int entryIndex = -1;
    public static boolean inMemory;
    public static byte[][] buffer;
    public static int bufferPos = 0;
    public static short[] fileKeys;
    public static byte[] cacheSlots;
    public static int[] fileOffsets;
    public static byte[] bBuffer;
    public static int[] fileSizes;
    public static int fileCount;
    private static int crcPolynomial = 4129;
    private static int[] dTable = new int[256];
    public static String[] strings;
    public static byte[] stringFlags;
    public static int stringGroup = -1;
    public static String singleString;
    public static short screenIndex;
    public static int textLine;
    public static int textOffset;
    public static int textScroll;
    private static int lastGroup;
    private static int currentGroup;
    private static int currentFrame;
    private static int[][][] groupFrameKeys;
    private static int[][][] groupRanges;
    private static int[][] frameNameIds;
    private static byte[][] animCounts;
    private static byte[][] actionCounts;
    private static int[] frameCounts;
    private static int[] groupCounts;
    private static boolean[] actionFlags;
    private static int leftSoftKey;
    private static int rightSoftKey;
    public static int[] backgroundBBoxes;
    public static int[] backgroundYs;
    public static Image[] backgroundImages;
    public static long t1;
    public static long t2;
    public static int keysDown = 0;
    public static int keysPrev = 0;
    public static int keysHeld = 0;
    public static int keysToClear = 0;
    // Each row lists the key codes that set the action bit 1 << row.
    public static final short[][] KEY_MAP = {{53, -6, -5}, {48}, {-7}, {52, -3}, {54, -4}, {50, -1}, {56, -2}, {49}, {51},
            {55}, {57}};
    public static Graphics graphics;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int viewMode;
    public static Image[] images;
    public static int[] imageIds;
    public static short[][] shortTables;
    public static byte[][] byteTables;
    public static int[][][] intTables;
    public static Image mainImage;

    /**
     * Reads the archive index: a 2-byte entry count, then 10 bytes per entry: a 2-byte name key, a
     * 1-byte cache slot, a 3-byte big-endian offset, a 1-byte archive number and a 3-byte
     * big-endian size. allocateCache still runs with the previous fileCount if reading throws.
     */
    public static void loadCacheHeader() {
        openArchive = -1;
        dBufferPos = 0;
        // crc16 depends on this table, so it must be built before any lookup by name.
        buildCrcTable();
        try {
            final String cacheFile = "/head.bfc";
            cacheStream = new DataInputStream(cacheFile.getClass().getResourceAsStream(cacheFile));
            final int count = cacheStream.readUnsignedShort();
            fileCount = count;
            fileKeys = new short[count];
            cacheSlots = new byte[count];
            fileOffsets = new int[count];
            bBuffer = new byte[count];
            fileSizes = new int[count];
            for (int i2 = 0; i2 < count; ++i2) {
                fileKeys[i2] = (short) cacheStream.readUnsignedShort();
                cacheSlots[i2] = cacheStream.readByte();
                // A 3-byte offset: bytes 0x01 0x02 0x03 give 0x010203 = 66051.
                fileOffsets[i2] = (cacheStream.readUnsignedByte() << 16) + (cacheStream.readUnsignedByte() << 8) + cacheStream.readUnsignedByte();
                bBuffer[i2] = (byte) cacheStream.readUnsignedByte();
                // dataLength is overwritten on every pass; after the loop it holds the last
                // entry's size.
                fileSizes[i2] = dataLength = (cacheStream.readUnsignedByte() << 16) + (cacheStream.readUnsignedByte() << 8) + cacheStream.readUnsignedByte();
            }
        } catch (Exception ex) {
            Debug.log("PMCanvas.PMFile_cacheFile(): Exception!");
        }
        allocateCache(fileCount);
    }

    // CRC-16 lookup table for the file name keys.
    public static void buildCrcTable() {
        for (int i = 0; i < 256; ++i) {
            int value = 0;
            int temp = i << 8;
            for (int j = 0; j < 8; temp <<= 1, ++j) {
                value = (((value ^ temp) & 0x8000) != 0) ? ((value << 1) ^ GameScreen.crcPolynomial) : (value << 1);
                value &= 0xFFFF;
            }
            GameScreen.dTable[i] = value;
        }
    }

    /**
     * CRC-16 with start value 0xFFFF over each char, high byte first and then low byte, so
     * non-ASCII names hash differently from a byte-per-char encoding. Keys in the index must be
     * built the same way.
     */
    public static short crc16(final String s) {
        int crc = 65535;
        for (int i = 0; i < s.length(); ++i) {
            final char c = s.charAt(i);
            // The byte cast on the char part only drops bits above 8 before the xor; masking with
            // 0xFF keeps the table index in 0..255.
            crc = (GameScreen.dTable[((byte) (c >> 8) ^ crc >> 8) & 0xFF] ^ (crc << 8 & 0xFFFF));
            crc = (GameScreen.dTable[((byte) (c & '\u00ff') ^ crc >> 8) & 0xFF] ^ (crc << 8 & 0xFFFF));
        }
        return (short) (crc & 0xFFFF);
    }


    public static byte[] readFileBytes(final short key) {
        if (!seekFile(key)) {
            Debug.log("PMCanvas.PMFile_fileToByteArray(): WARNING! Unable to find file in the bfc. Check /res/bfc.log to make sure the file is in the build.");
            return null;
        }
        final byte[] data = new byte[dataLength];
        readBytes(data, 0, dataLength);
        return data;
    }

    /**
     * Returns the cached array itself when the entry is held in memory, so callers share it and
     * must not modify it.
     */
    public static byte[] getFileBytes(final short key) {
        final int id = findEntry(key);
        if (id < 0) {
            return null;
        }
        if (GameScreen.buffer[id] != null) {
            return GameScreen.buffer[id];
        }
        return readFileBytes(key);
    }

    public static short[] readShortsByName(final String name) {
        return readShortArray(crc16(name));
    }

    public static short[] readShortArray(final short key) {
        if (!seekFile(key)) {
            Debug.log("PMCanvas.PMFile_fileToShortArray(): WARNING! Unable to find file in the bfc. Check /res/bfc.log to make sure the file is in the build.");
            return null;
        }
        // An odd size drops its last byte.
        final short[] data = new short[dataLength / 2];
        for (int i = 0; i < data.length; ++i) {
            data[i] = readShort();
        }
        return data;
    }

    /**
     * Falls back to a plain jar resource named "/" + name. That stream starts at its first byte,
     * and openArchive and dBufferPos are left unchanged.
     */
    public static boolean openFileByName(final String name) {
        if (seekFile(crc16(name))) {
            return true;
        }
        try {
            Debug.log("PMCanvas.PMFile_openFile(): WARNING! Failed to open file from the bfc. Trying to open it in the jar file.");
            InputStream resourceAsStream = null;
            resourceAsStream = name.getClass().getResourceAsStream("/" + name);
            if (resourceAsStream == null) {
                return false;
            }
            cacheStream = new DataInputStream(resourceAsStream);
        } catch (Exception ex) {
            Debug.log("PMCanvas.PMFile_openFile(): ERROR! File not found in jar.");
            return false;
        }
        return true;
    }

    // Keys of all entries stored at the same archive and offset as the given one.
    public static short[] findEntryIds(final short key) {
        final int id = findEntry(key);
        int count = 0;
        for (int i = 0; i < GameScreen.fileCount; ++i) {
            if (GameScreen.bBuffer[id] == GameScreen.bBuffer[i] && GameScreen.fileOffsets[id] == GameScreen.fileOffsets[i]) {
                ++count;
            }
        }
        final short[] keys = new short[count];
        count = 0;
        for (int i = 0; i < GameScreen.fileCount; ++i) {
            if (GameScreen.bBuffer[id] == GameScreen.bBuffer[i] && GameScreen.fileOffsets[id] == GameScreen.fileOffsets[i]) {
                keys[count] = GameScreen.fileKeys[i];
                ++count;
            }
        }
        return keys;
    }

    /**
     * Positions the reader at the start of the entry with this key and sets dataLength to its
     * size. After this, every read* and skipBytes call reads from either the in-memory copy
     * (inMemory) or cacheStream.
     */
    public static boolean seekFile(final short key) {
        // Pending cleanup runs before the lookup so the buffer test below sees the state after
        // cleanup.
        if (GameScreen.cleanupPending) {
            cleanup();
        }
        final int id = findEntry(key);
        GameScreen.entryIndex = id;
        GameScreen.bufferPos = 0;
        GameScreen.inMemory = false;
        // An entry already held in memory needs no stream; reads then go through bufferPos.
        if (id >= 0 && GameScreen.buffer[id] != null) {
            GameScreen.dataLength = GameScreen.fileSizes[id];
            GameScreen.inMemory = true;
            return true;
        }
        if (id != -1) {
            GameScreen.dataLength = GameScreen.fileSizes[id];
            // Same archive and still before the entry: skip forward instead of reopening.
            if (GameScreen.openArchive == GameScreen.bBuffer[id] && GameScreen.dBufferPos <= GameScreen.fileOffsets[id]) {
                skipBytes(GameScreen.fileOffsets[id] - GameScreen.dBufferPos);
                if (GameScreen.cacheSlots[id] >= 0 && GameScreen.buffer[id] == null) {
                    cacheEntry(id);
                }
                return true;
            }
            try {
                if (GameScreen.cacheStream != null) {
                    closeFile();
                }
                // Archives are jar resources named by their number, for example "/3.bfc".
                GameScreen.cacheStream = new DataInputStream(mc.getClass().getResourceAsStream("/" + GameScreen.bBuffer[id] + ".bfc"));
                // skip() may skip fewer bytes than asked, and this call does not check the count.
                GameScreen.cacheStream.skip(GameScreen.fileOffsets[id]);
                GameScreen.openArchive = GameScreen.bBuffer[id];
                GameScreen.dBufferPos = GameScreen.fileOffsets[id];
                // Entries with a cache slot of 0 or more are copied into memory when first opened.
                if (GameScreen.cacheSlots[id] >= 0 && GameScreen.buffer[id] == null) {
                    cacheEntry(id);
                }
            } catch (Exception ex) {
                Debug.log("PMCanvas.PMFile_openFile(): ERROR! Exception caught.");
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * In-memory reads only move bufferPos. Stream reads also advance dBufferPos so later seeks in
     * the same archive can skip forward.
     */
    public static void skipBytes(final int n) {
        if (!GameScreen.inMemory) {
            GameScreen.dBufferPos += n;
            try {
                // skip() may skip fewer bytes than requested, so the loop repeats until n bytes
                // are gone.
                for (int i = n; i > 0; i -= (int) GameScreen.cacheStream.skip(i)) {
                }
            } catch (Exception ex) {
            }
            return;
        }
        GameScreen.bufferPos += n;
    }

    public static byte[] readBytes(final byte[] array, int n, int n2) {
        if (!GameScreen.inMemory) {
            // dBufferPos is advanced by the full count before reading, even when the read fails
            // partway.
            GameScreen.dBufferPos += n2;
            try {
                // read() may return fewer bytes than asked, so the loop continues until n2 bytes
                // are filled.
                while (n2 > 0) {
                    final int read = GameScreen.cacheStream.read(array, n, n2);
                    n2 -= read;
                    n += read;
                }
                return array;
            } catch (Exception ex) {
                return null;
            }
        }
        System.arraycopy(GameScreen.buffer[GameScreen.entryIndex], GameScreen.bufferPos, array, n, n2);
        GameScreen.bufferPos += n2;
        return array;
    }

    public static int readUShort() {
        if (!GameScreen.inMemory) {
            GameScreen.dBufferPos += 2;
            try {
                return GameScreen.cacheStream.readUnsignedShort();
            } catch (Exception ex) {
                return -1;
            }
        }
        final int n = ((GameScreen.buffer[GameScreen.entryIndex][GameScreen.bufferPos] & 0xFF) << 8) | (GameScreen.buffer[GameScreen.entryIndex][GameScreen.bufferPos + 1] & 0xFF);
        GameScreen.bufferPos += 2;
        return n;
    }

    public static short readShort() {
        if (!GameScreen.inMemory) {
            GameScreen.dBufferPos += 2;
            try {
                return GameScreen.cacheStream.readShort();
            } catch (Exception ex) {
                return -1;
            }
        }
        // The high byte keeps its sign, so 0xFF 0xFE gives -2, the same as
        // DataInputStream.readShort.
        final short n = (short) ((GameScreen.buffer[GameScreen.entryIndex][GameScreen.bufferPos] << 8) | (GameScreen.buffer[GameScreen.entryIndex][GameScreen.bufferPos + 1] & 0xFF));
        GameScreen.bufferPos += 2;
        return n;
    }

    public static int readUByte() {
        if (!GameScreen.inMemory) {
            ++GameScreen.dBufferPos;
            try {
                return GameScreen.cacheStream.readUnsignedByte();
            } catch (Exception ex) {
                return -1;
            }
        }
        return GameScreen.buffer[GameScreen.entryIndex][GameScreen.bufferPos++] & 0xFF;
    }

    public static byte readByte() {
        if (!GameScreen.inMemory) {
            ++GameScreen.dBufferPos;
            try {
                return GameScreen.cacheStream.readByte();
            } catch (Exception ex) {
                return -1;
            }
        }
        return GameScreen.buffer[GameScreen.entryIndex][GameScreen.bufferPos++];
    }

    public static int readInt() {
        if (!GameScreen.inMemory) {
            GameScreen.dBufferPos += 4;
            try {
                return GameScreen.cacheStream.readInt();
            } catch (Exception ex) {
                return -1;
            }
        }
        final int n = ((GameScreen.buffer[GameScreen.entryIndex][GameScreen.bufferPos] & 0xFF) << 24) | ((GameScreen.buffer[GameScreen.entryIndex][GameScreen.bufferPos + 1] & 0xFF) << 16) | ((GameScreen.buffer[GameScreen.entryIndex][GameScreen.bufferPos + 2] & 0xFF) << 8) | (GameScreen.buffer[GameScreen.entryIndex][GameScreen.bufferPos + 3] & 0xFF);
        GameScreen.bufferPos += 4;
        return n;
    }

    public static void closeFile() {
        try {
            GameScreen.cacheStream.close();
            GameScreen.entryIndex = -1;
            // Resetting openArchive makes the next seekFile reopen the archive instead of skipping
            // on a closed stream.
            GameScreen.openArchive = -1;
        } catch (Exception ex) {
        }
        GameScreen.cacheStream = null;
    }

    public static void finishStringRead() {
    }

    public static void setStringsId(final short screenIndex) {
        clearStrings();
        GameScreen.screenIndex = screenIndex;
    }

    public static void clearStrings() {
        GameScreen.strings = null;
        GameScreen.singleString = null;
        GameScreen.stringGroup = -1;
    }

    public static void resetScratch() {
        GameScreen.textLine = 0;
        GameScreen.textScroll = 0;
        GameScreen.textOffset = 0;
    }

    // Reads string group n; with n2 >= 0 only that one string is read into singleString.
    public static String[] readStrings(final int n, final int n2) {
        // A whole-group request for the group already loaded reuses the strings read earlier.
        if (n2 < 0 && n == GameScreen.stringGroup) {
            resetScratch();
            return GameScreen.strings;
        }
        final boolean h = GameScreen.cleanupPending;
        // Cleanup is held off during this seek and the flag is restored afterwards, so a pending
        // cleanup still runs on the next seek.
        GameScreen.cleanupPending = false;
        if (!seekFile(GameScreen.screenIndex)) {
            GameScreen.strings = null;
            GameScreen.stringFlags = null;
        }
        GameScreen.cleanupPending = h;
        final int readUByte = readUByte();
        final int readUByte2 = readUByte();
        // An out-of-range group returns whatever strings were loaded before, possibly null.
        if (n >= readUByte2) {
            return GameScreen.strings;
        }
        // Skip the offsets before group n, read its offset, then skip that offset plus the offsets
        // after group n to reach the group data.
        skipBytes(n * 2);
        skipBytes(readUShort() + (readUByte2 - n - 1) * 2);
        final int readUShort = readUShort();
        final int[] array = new int[readUShort];
        if (n2 < 0) {
            resetScratch();
            GameScreen.strings = new String[readUShort];
            GameScreen.stringFlags = new byte[readUShort];
            GameScreen.stringGroup = n;
            int i = 0;
            while (i < readUShort) {
                array[i] = readUShort();
                // The second 2-byte value of each string header is read and dropped.
                readUShort();
                ++i;
            }
        } else {
            if (n2 >= readUShort) {
                return GameScreen.strings;
            }
            // Single-string mode: skip to the wanted string's 4-byte header, keep its length, then
            // skip the other headers and the data offset it gives.
            skipBytes(n2 * 4);
            array[0] = readUShort();
            skipBytes(readUShort() + (readUShort - n2 - 1) * 4);
        }
        for (int j = 0; j < readUShort; ++j) {
            // Removes the flag unit from the length: a stored length of 6 means a flag plus 5
            // chars.
            --array[j];
            int n6 = 0;
            final char[] array2 = new char[array[j]];
            if (readUByte == 1) {
                n6 = readUByte();
                for (int k = 0; k < array[j]; ++k) {
                    array2[k] = (char) readUByte();
                }
            } else {
                n6 = readUShort();
                for (int l = 0; l < array[j]; ++l) {
                    array2[l] = (char) readUShort();
                }
            }
            final String valueOf = String.valueOf(array2);
            // Single-string mode stops after the first string decoded and leaves strings and
            // stringFlags unchanged.
            if (n2 >= 0) {
                GameScreen.singleString = valueOf;
                break;
            }
            GameScreen.stringFlags[j] = (byte) n6;
            GameScreen.strings[j] = valueOf;
        }
        finishStringRead();
        return GameScreen.strings;
    }

    // The id holds the group in the high 16 bits and the index in the low 16 bits.
    public static String getString(final int n) {
        final int group = n >> 16;
        if (GameScreen.stringGroup != group) {
            readStrings(group, -1);
        }
        return GameScreen.strings[0xFFFF & n];
    }

    /**
     * 16.16 fixed-point multiply in long to avoid overflow: 0x18000 (1.5) times 0x20000 (2.0)
     * gives 0x30000 (3.0).
     */
    public static final int fixedMul(final int n, final int n2) {
        return (int) ((long) n * n2 >> 16);
    }

    /**
     * 16.16 fixed-point divide: 0x30000 / 0x20000 gives 0x18000. A zero divisor throws
     * ArithmeticException.
     */
    public static final int fixedDiv(final int n, final int n2) {
        return (int) (((long) n << 16) / n2);
    }

    /**
     * Squares are taken back to 16.16 before the root. The int cast wraps if the distance is
     * 32768.0 or more.
     */
    public static final int fixedHypot(final int n, final int n2) {
        return (int) sqrtFixed(((long) n * n >> 16) + ((long) n2 * n2 >> 16));
    }

    // Digit-pair square root; the result is shifted back to 16.16 fixed point.
    public static long sqrtFixed(final long n) {
        long i = 0L;
        long n2 = 1L;
        // Sets i to the largest power of 100 that is not above n.
        for (long n3 = n; n3 > 0L; n3 = n / n2) {
            i = n2;
            n2 *= 100L;
        }
        long n4 = 0L;
        for (; i > 0L; i /= 100L) {
            final long n5 = n / i;
            final long n6 = 10L * n4;
            for (long n7 = n6; n7 < n6 + 10L; ++n7) {
                if (n7 * n7 > n5) {
                    break;
                }
                n4 = n7;
            }
        }
        return n4 << 8;
    }

    public static int[] getGroupRangeA(final int n) {
        return GameScreen.groupRanges[n][0];
    }

    public static int[] getGroupRangeB(final int n) {
        return GameScreen.groupRanges[n][1];
    }

    /**
     * Switching to another group restarts at frame 0. Re-selecting the same group keeps the
     * current frame. The string group named in the high half of the first frame's name id is
     * loaded.
     */
    public static void selectGroup(final int group) {
        GameScreen.currentGroup = group;
        if (GameScreen.lastGroup != GameScreen.currentGroup) {
            GameScreen.currentFrame = 0;
        }
        GameScreen.lastGroup = GameScreen.currentGroup;
        readStrings(GameScreen.frameNameIds[GameScreen.currentGroup][0] >> 16, -1);
    }

    /**
     * Each key acts only on the frame it goes down (set now, clear last frame). Bit 0x40 (keys 56
     * and -2) steps to the next frame and bit 0x20 (keys 50 and -1) to the previous one, both
     * clamped to the frame list.
     */
    public static int[] getCurrentFrameKeys() {
        if ((GameScreen.keysDown & 0x40) > 0 && (GameScreen.keysPrev & 0x40) == 0) {
            ++GameScreen.currentFrame;
            if (GameScreen.currentFrame >= GameScreen.frameNameIds[GameScreen.currentGroup].length) {
                GameScreen.currentFrame = GameScreen.frameNameIds[GameScreen.currentGroup].length - 1;
            }
        }
        if ((GameScreen.keysDown & 0x20) > 0 && (GameScreen.keysPrev & 0x20) == 0) {
            --GameScreen.currentFrame;
            if (GameScreen.currentFrame < 0) {
                GameScreen.currentFrame = 0;
            }
        }
        final int n = GameScreen.animCounts[GameScreen.currentGroup][GameScreen.currentFrame];
        final int n2 = GameScreen.actionCounts[GameScreen.currentGroup][GameScreen.currentFrame];
        // Soft keys pick the anim or action count. The select bit also picks the anim count.
        final int pickKey = pickKey(n, n2, true);
        if (pickKey == n && pickKey != -1) {
            return GameScreen.groupFrameKeys[GameScreen.currentGroup][GameScreen.currentFrame];
        }
        if (pickKey == n2 && pickKey != -1) {
            // The action result packs type 1 in bits 16 to 23 and the group's frame count in bits
            // 8 to 15.
            return new int[]{0x10000 + (GameScreen.frameCounts[GameScreen.currentGroup] << 8)};
        }
        // Bit 0x10 (keys 54 and -4) returns the first key of type 2 in bits 16 to 23, with the low
        // byte set to 1. Bit 0x8 below does the same with 255.
        if ((GameScreen.keysDown & 0x10) > 0 && (GameScreen.keysPrev & 0x10) == 0) {
            for (int i = 0; i < GameScreen.groupFrameKeys[GameScreen.currentGroup][GameScreen.currentFrame].length; ++i) {
                if ((GameScreen.groupFrameKeys[GameScreen.currentGroup][GameScreen.currentFrame][i] & 0xFF0000) == 0x20000) {
                    return new int[]{(GameScreen.groupFrameKeys[GameScreen.currentGroup][GameScreen.currentFrame][i] & 0xFFFF00) + 1};
                }
            }
        }
        if ((GameScreen.keysDown & 0x8) > 0 && (GameScreen.keysPrev & 0x8) == 0) {
            for (int j = 0; j < GameScreen.groupFrameKeys[GameScreen.currentGroup][GameScreen.currentFrame].length; ++j) {
                if ((GameScreen.groupFrameKeys[GameScreen.currentGroup][GameScreen.currentFrame][j] & 0xFF0000) == 0x20000) {
                    return new int[]{(GameScreen.groupFrameKeys[GameScreen.currentGroup][GameScreen.currentFrame][j] & 0xFFFF00) + 255};
                }
            }
        }
        return null;
    }

    public static int getFrameIndex() {
        return GameScreen.currentFrame;
    }

    public static int getFrameCount() {
        return GameScreen.frameNameIds[GameScreen.currentGroup].length;
    }

    public static String getFrameName(final int n) {
        if (n >= 0 && n < GameScreen.frameNameIds[GameScreen.currentGroup].length) {
            return getString(GameScreen.frameNameIds[GameScreen.currentGroup][n]);
        }
        return "";
    }

    public static int[] getFrameKeys(final int n) {
        return GameScreen.groupFrameKeys[GameScreen.currentGroup][n];
    }

    public static int getRed(final int n) {
        return (n & 0xFF0000) >> 16;
    }

    public static int getGreen(final int n) {
        return (n & 0xFF00) >> 8;
    }

    /**
     * Folds a byte into a triangle wave: 0 to 127 stay as they are, 128 becomes 126, 200 becomes
     * 54 and 255 becomes -1.
     */
    public static int getMirroredIndex(int n) {
        n &= 255;
        if (n > 127) {
            n = 254 - n;
        }
        return n;
    }

    /**
     * The seek result is not checked, so a missing entry makes the reads below return -1 or read
     * whatever the stream holds.
     */
    public static void loadGroups(final short n) {
        seekFile(n);
        final int readUByte = readUByte();
        GameScreen.groupFrameKeys = new int[readUByte][][];
        GameScreen.groupRanges = new int[readUByte][][];
        GameScreen.frameNameIds = new int[readUByte][];
        GameScreen.animCounts = new byte[readUByte][];
        GameScreen.actionCounts = new byte[readUByte][];
        GameScreen.frameCounts = new int[readUByte];
        GameScreen.groupCounts = new int[readUByte];
        GameScreen.actionFlags = new boolean[readUByte];
        for (int i = 0; i < readUByte; ++i) {
            loadGroup(i);
        }
    }

    /**
     * The read order must match the file: frame count, action flag byte, frame count byte, 4-byte
     * group count, one unused byte, two ranges, then per frame a name id, two counts and a key
     * list.
     */
    private static void loadGroup(final int group) {
        final int readUByte = readUByte();
        GameScreen.groupFrameKeys[group] = new int[readUByte][];
        GameScreen.frameNameIds[group] = new int[readUByte];
        GameScreen.animCounts[group] = new byte[readUByte];
        GameScreen.actionCounts[group] = new byte[readUByte];
        GameScreen.actionFlags[group] = (readUByte() == 1);
        GameScreen.frameCounts[group] = readUByte();
        GameScreen.groupCounts[group] = readInt();
        readUByte();
        GameScreen.groupRanges[group] = new int[2][];
        GameScreen.groupRanges[group][0] = readIntArray();
        GameScreen.groupRanges[group][1] = readIntArray();
        for (int i = 0; i < readUByte; ++i) {
            GameScreen.frameNameIds[group][i] = readInt();
            GameScreen.animCounts[group][i] = readByte();
            GameScreen.actionCounts[group][i] = readByte();
            GameScreen.groupFrameKeys[group][i] = readIntArray();
        }
    }

    /**
     * A 1-byte length limits each list to 255 ints.
     */
    private static int[] readIntArray() {
        final int readUByte = readUByte();
        final int[] array = new int[readUByte];
        for (int i = 0; i < readUByte; ++i) {
            array[i] = readInt();
        }
        return array;
    }

    public static int pickPendingKey(final int left, final int right) {
        GameScreen.leftSoftKey = left;
        GameScreen.rightSoftKey = right;
        if ((GameScreen.keysDown & 0x800) > 0 && (GameScreen.keysPrev & 0x800) == 0) {
            return left;
        }
        if ((GameScreen.keysDown & 0x1000) > 0 && (GameScreen.keysPrev & 0x1000) == 0) {
            return right;
        }
        return -1;
    }

    /**
     * Also records both keys so paintSoftKeys draws them this frame. A negative value means no
     * label.
     */
    public static int pickKey(final int n, final int n2, final boolean b) {
        GameScreen.leftSoftKey = n;
        GameScreen.rightSoftKey = n2;
        if ((GameScreen.keysDown & 0x800) > 0 && (GameScreen.keysPrev & 0x800) == 0) {
            return n;
        }
        if ((GameScreen.keysDown & 0x1000) > 0 && (GameScreen.keysPrev & 0x1000) == 0) {
            return n2;
        }
        // With b set, the select bit (keys 53, -6 and -5) also picks the left key, but only when
        // it is 0 or more.
        if (b && n >= 0 && (GameScreen.keysDown & 0x1) > 0 && (GameScreen.keysPrev & 0x1) == 0) {
            return n;
        }
        return -1;
    }

    /**
     * Labels sit bottom-aligned at y 126: the left label at x 2, the right label ending at x 126.
     * Each is cleared after drawing, so it must be requested again every frame.
     */
    public static void paintSoftKeys() {
        if (GameScreen.backgroundImages == null) {
            return;
        }
        if (GameScreen.leftSoftKey > -1) {
            drawImage2(GameScreen.backgroundImages[GameScreen.leftSoftKey], 2, 126 - GameScreen.backgroundYs[GameScreen.leftSoftKey], 0);
            GameScreen.leftSoftKey = -1;
        }
        if (GameScreen.rightSoftKey > -1) {
            drawImage2(GameScreen.backgroundImages[GameScreen.rightSoftKey], 126 - GameScreen.backgroundBBoxes[GameScreen.rightSoftKey], 126 - GameScreen.backgroundYs[GameScreen.rightSoftKey], 0);
            GameScreen.rightSoftKey = -1;
        }
    }

    public static void initSoftKeys() {
        clearSoftKeys();
        GameScreen.backgroundImages = new Image[3];
        GameScreen.backgroundBBoxes = new int[3];
        GameScreen.backgroundYs = new int[3];
        GameScreen.leftSoftKey = -1;
        GameScreen.rightSoftKey = -1;
    }

    public static void setSoftKey(final int n, final Image image) {
        if (GameScreen.backgroundImages == null) {
            Debug.log("PMCanvas.PMSoftKey_set(): WARNING! You must use .init() before you can use .set()!");
            return;
        }
        // Indexes outside the three slots made by initSoftKeys are refused.
        if (n >= 0 && n < GameScreen.backgroundImages.length) {
            GameScreen.backgroundImages[n] = image;
            GameScreen.backgroundBBoxes[n] = image.getWidth();
            GameScreen.backgroundYs[n] = image.getHeight();
            return;
        }
        Debug.log("PMCanvas.PMSoftKey_set(): WARNING! Image not set. Check in resource.xml that the feature SoftKey has KeyCount defined.");
    }

    public static void clearSoftKeys() {
        GameScreen.backgroundImages = null;
        GameScreen.backgroundBBoxes = null;
        GameScreen.backgroundYs = null;
    }

    /**
     * Soft keys are painted after the scene so they stay on top. Key state advances before the
     * next frame reads it.
     */
    public static void updateFrame() {
        Scene.update();
        drawScreen();
        paintSoftKeys();
        advanceKeys();
        updateIntro();
        flushScreen();
        limitFrameRate();
    }

    public static void sleep(final long n) {
        try {
            Thread.sleep(n);
        } catch (Exception ex) {
        }
    }

    public static void collectGarbage() {
        final long freeMemory = Runtime.getRuntime().freeMemory();
        System.gc();
        for (int i = 0; i < 10; ++i) {
            Thread.yield();
            if (Runtime.getRuntime().freeMemory() < freeMemory) {
                break;
            }
        }
    }

    // Keeps each frame at least 40 ms long.
    public static void limitFrameRate() {
        GameScreen.t2 = nowMillis();
        if (GameScreen.t2 - GameScreen.t1 < 40L) {
            sleep(40L - (GameScreen.t2 - GameScreen.t1));
        }
        GameScreen.t1 = nowMillis();
    }

    /**
     * keysDown is the snapshot read during the next frame and keysPrev the one before, so the edge
     * tests fire once per press. Bits in keysToClear are dropped from keysHeld after being seen
     * once.
     */
    public static void advanceKeys() {
        sleep(5L);
        GameScreen.keysPrev = GameScreen.keysDown;
        GameScreen.keysDown = GameScreen.keysHeld;
        GameScreen.keysHeld &= ~GameScreen.keysToClear;
        GameScreen.keysToClear = 0;
    }

    private static int keyToMask(final int n) {
        for (int i = 0; i < GameScreen.KEY_MAP.length; ++i) {
            for (int j = 0; j < GameScreen.KEY_MAP[i].length; ++j) {
                if (n == GameScreen.KEY_MAP[i][j]) {
                    return 1 << i;
                }
            }
        }
        // Unmapped keys set 1 << 20, a bit outside all KEY_MAP rows, so they match no action.
        return 1048576;
    }

    public void keyPressed(final int n) {
        GameScreen.keysHeld |= keyToMask(n);
        super.keyPressed(n);
        // The soft keys also set 2048 and 4096 as one-frame pulses. Those bits and their mapped
        // bits are cleared after one advance, so a press is seen even if the key is released
        // before the frame runs.
        if (n == -6) {
            GameScreen.keysToClear |= 0x1;
            GameScreen.keysToClear |= 2048;
            GameScreen.keysHeld |= 2048;
        }
        if (n == -7) {
            GameScreen.keysToClear |= 0x4;
            GameScreen.keysToClear |= 4096;
            GameScreen.keysHeld |= 4096;
        }
    }

    public void keyReleased(final int n) {
        // Releasing the left soft key clears only bit 0; its 2048 pulse is already cleared by
        // advanceKeys.
        GameScreen.keysHeld &= ~keyToMask(n);
        super.keyReleased(n);
    }

    /**
     * True only on the frame right after the bit went from set to clear.
     */
    public static boolean wasKeyReleased(final int n) {
        return (GameScreen.keysPrev & n) > 0 && (GameScreen.keysDown & n) == 0;
    }

    public static void resetKeys() {
        GameScreen.keysDown = 0;
        GameScreen.keysPrev = 0;
        GameScreen.keysHeld = 0;
        GameScreen.keysToClear = 0;
    }

    public static void setColor(final int n) {
        GameScreen.graphics.setColor(n);
    }

    public static void setColorRgb(final int n, final int n2, final int n3) {
        GameScreen.graphics.setColor(n, n2, n3);
    }

    public static void fillRect(final int n, final int n2, final int n3, final int n4) {
        GameScreen.graphics.fillRect(n, n2, n3, n4);
    }

    public static void drawRect(final int n, final int n2, final int n3, final int n4) {
        GameScreen.graphics.drawRect(n, n2, n3, n4);
    }

    public static void drawImage2(final Image image, final int n, final int n2, final int n3) {
        GameScreen.graphics.drawImage(image, n, n2, n3);
    }

    public static void drawLine(final int n, final int n2, final int n3, final int n4) {
        GameScreen.graphics.drawLine(n, n2, n3, n4);
    }

    public static void fillRoundRect(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        GameScreen.graphics.fillRoundRect(n, n2, n3, n4, n5, n6);
    }

    public static void fillArc(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        GameScreen.graphics.fillArc(n, n2, n3, n4, n5, n6);
    }

    public static void setClip(final int n, final int n2, final int n3, final int n4) {
        GameScreen.graphics.setClip(n, n2, n3, n4);
    }

    public static int getClipX() {
        return GameScreen.graphics.getClipX();
    }

    public static int getClipY() {
        return GameScreen.graphics.getClipY();
    }

    public static int getClipWidth() {
        return GameScreen.graphics.getClipWidth();
    }

}
