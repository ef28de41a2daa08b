/*
 * Plays stage 4 and checks the opening, free look, scrolling and sliding. The opening starts with
 * pathStep above 0, and fire presses walk it back until pathStep is 0 and the sheep is on column
 * 1. Fire toggles free look, and two right presses must move followX past savedCameraX. With the
 * game thread held, updateScroll is called on a view set one whole tile to the left. Then the
 * sheep slides right to the wall and down onto the goal.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job: the stage loads, the opening walks back to the start, free look pans the camera, and the
 * sheep slides until something stops it.
 */
public class PlayTest {
    @Test
    public void openingFreeLookAndSlidesToTheGoal() throws Exception {
        Emulator.toMainMenu();
        // As in EndingTest, maxStage is set one below the stage to be played, here 3 for stage 4.
        Emulator.set("maxStage", 3);
        Emulator.playStage(4);
        assertTrue("the opening starts at the goal", Emulator.getInt("pathStep") > 0);
        Emulator.skipOpening();
        assertEquals(0, Emulator.getInt("pathStep"));
        assertEquals("the sheep stands on the start", 1 << 16, Emulator.getInt("cursorPosX"));

        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.getBoolean("freeLook"));
        int camera = Emulator.getInt("savedCameraX");
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        assertTrue("free look pans right", Emulator.getInt("followX") > camera);
        Emulator.press(Emulator.FIRE);
        assertFalse(Emulator.getBoolean("freeLook"));

        Emulator.holdGame();
        int tile = Emulator.getInt("tileW");
        int columns = Emulator.getInt("cellCountX");
        int origin = Emulator.getInt("gridCols");
        Emulator.set("cursorX", 0);
        // With no offset and the last view one tile to the left, updateScroll must leave cursorX
        // at 0. gridCols must step back one cell, wrapping modulo the column count: with 12
        // columns, an origin of 0 becomes 11.
        Emulator.set("lastViewX", Emulator.getInt("cameraScreenX") - tile);
        Emulator.call("updateScroll");
        assertEquals("a whole tile to the left leaves no offset", 0, Emulator.getInt("cursorX"));
        assertEquals("the view starts one cell left", (origin - 1 + columns) % columns, Emulator.getInt("gridCols"));
        // Sets mapReady before the left soft key resumes the game from the hold.
        Emulator.set("mapReady", true);
        Emulator.press(Emulator.SOFT_LEFT);

        Emulator.slide(Emulator.RIGHT);
        int width = Emulator.getInt("mapColumns");
        // The last column is wall, so the sheep stops one short: a width of 7 leaves it at 5 <<
        // 16.
        assertEquals("stopped by the right wall", (width - 2) << 16, Emulator.getInt("cursorPosX"));
        Emulator.slide(Emulator.DOWN);
        assertEquals("the goal ends the stage", 5, Emulator.getInt("fadeStep"));
    }
}
