/*
 * Checks the game's shipped data by calling GameScreen's own static readers through Emulator's
 * reflection. First the game thread is parked on its paused screen, so a test's reads don't race
 * the game's. The tests cover the string file of each language, the names of the menu items, and
 * the fifty stage files. They also cover the archive's file state after a file is opened by name
 * from the jar, and the end of a file when skipping and reading.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shipped data, read through the game's own readers. */
public class DataTest {
    /**
     * The same five string-file keys, in the same order, that OptionsTest expects the language
     * screen to select.
     */
    private static final short[] LANGUAGES = {133, -24943, -9097, 3400, 20266};
    /**
     * Every id here must give a non-empty string in every language.
     */
    private static final int[] STRING_IDS = {0, 1, 2, 4, 5, 65542, 65558, 65559, 0x20000, 196608, 196609};

    /**
     * Runs once for the class: start loads the game, and holdGame sets loading and waits until
     * advanceKeys is called from runScreenLoop or loadLevel.
     */
    @BeforeClass
    public static void startAndHoldTheGame() throws Exception {
        Emulator.start();
        Emulator.holdGame();
    }

    /**
     * Calls a static GameScreen method that takes a single short and returns its boxed result.
     */
    private static Object read(String method, short key) throws Exception {
        return Emulator.invoke(method, new Class<?>[] {short.class}, key);
    }

    private static String string(int id) throws Exception {
        return (String) Emulator.call("getString", id);
    }

    @Test
    public void everyLanguageHasTheStringsTheCodeReads() throws Exception {
        for (short language : LANGUAGES) {
            // A negative result from findEntry fails the test, so the file is shown to exist
            // before setStringsId switches the strings to it.
            assertTrue("string file " + language, (Integer) read("findEntry", language) >= 0);
            read("setStringsId", language);
            for (int id : STRING_IDS) {
                if (id != 3) {
                    assertTrue("string " + id + " of " + language, string(id).length() > 0);
                }
            }
        }
    }

    @Test
    public void everyMenuScreenNamesItsItems() throws Exception {
        // The menu group file is looked up the same way before loadGroups reads it; the first
        // language then supplies the names.
        assertTrue((Integer) read("findEntry", (short) 4123) >= 0);
        read("loadGroups", (short) 4123);
        read("setStringsId", LANGUAGES[0]);
        int[][] names = (int[][]) Emulator.get("frameNameIds");
        // One row of string ids per menu screen, eight screens in all.
        assertEquals(8, names.length);
        for (int screen = 0; screen < names.length; screen++) {
            for (int id : names[screen]) {
                assertTrue("item " + id + " of screen " + screen, string(id).length() > 0);
            }
        }
    }

    @Test
    public void everyStageLoadsWithAStartAndAGoal() throws Exception {
        for (int stage = 1; stage <= 50; stage++) {
            // Each stage file lvl_nr_N.sld is read with currentStage holding N.
            Emulator.set("currentStage", stage);
            byte[][][] level = (byte[][][]) Emulator.invoke("loadLevel", new Class<?>[] {String.class},
                    "lvl_nr_" + stage + ".sld");
            assertNotNull(level);
            int start = Emulator.getInt("startCell");
            // The level is rows of cells, each cell a byte array; startCell is a flat index, so
            // with a width of 7 a start of 8 is row 1, column 1.
            int width = level[0].length;
            assertEquals("stage " + stage + " starts on floor", 120, level[start / width][start % width][0]);
            boolean goal = false;
            for (byte[][] row : level) {
                for (byte[] cell : row) {
                    // Cells may be null, so each is checked before its bytes are read; a goal is
                    // byte 0 of 120 with byte 1 of 75.
                    goal |= cell != null && cell[0] == 120 && cell[1] == 75;
                }
            }
            assertTrue("stage " + stage + " has a goal", goal);
        }
    }

    private static boolean openByName(String name) throws Exception {
        return (Boolean) Emulator.invoke("openFileByName", new Class<?>[] {String.class}, name);
    }

    @Test(timeout = 60000)
    public void aFileOpenedFromTheJarLeavesTheNextArchiveReadRight() throws Exception {
        short[] keys = (short[]) Emulator.get("fileKeys");
        int[] offsets = (int[]) Emulator.get("fileOffsets");
        int first = 0;
        int last = 0;
        // Picks the archive entries with the lowest and the highest offset.
        for (int i = 0; i < keys.length; i++) {
            first = offsets[i] < offsets[first] ? i : first;
            last = offsets[i] > offsets[last] ? i : last;
        }
        Emulator.call("closeFile");
        // Reads the entry with the highest offset from a closed file as the reference. It then
        // seeks to the entry with the lowest offset and opens theme.mid by name from the jar. The
        // same entry must still read back byte for byte.
        byte[] expected = (byte[]) read("readFileBytes", keys[last]);
        read("seekFile", keys[first]);
        assertTrue("not in the archive, found in the jar", openByName("theme.mid"));
        assertArrayEquals(expected, (byte[]) read("readFileBytes", keys[last]));
    }

    @Test(timeout = 60000)
    public void skippingAndReadingStopAtTheEndOfAFile() throws Exception {
        assertTrue(openByName("theme.mid"));
        // Skips far past the end of theme.mid; the read that follows must return null, not bytes.
        Emulator.call("skipBytes", 100000);
        assertNull(Emulator.invoke("readBytes", new Class<?>[] {byte[].class, int.class, int.class}, new byte[10], 0, 10));
    }
}
