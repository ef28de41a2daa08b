/*
 * Drives stage 1 through the in-game menu, screen 3. Item 0 resumes, item 1 restarts, and item 2
 * asks on screen 6. There the right soft key backs out to screen 3, and quitStage's left soft key
 * leaves for the stage screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job: the in-game menu resumes, restarts the stage, and quits to the menus after a confirm. */
public class InGameMenuTest {
    private static void openMenu() throws Exception {
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForScreen(3);
    }

    @Test
    public void resumeRestartAndQuit() throws Exception {
        Emulator.toMainMenu();
        Emulator.playStage(1);
        Emulator.skipOpening();
        Emulator.slide(Emulator.RIGHT);
        // cursorPosX is fixed point with 16 fraction bits, so the restart check below waits for
        // column 1, 1 << 16.
        int moved = Emulator.getInt("cursorPosX");
        openMenu();
        Emulator.pick(0);
        Emulator.waitFor("the stage again", () -> !Emulator.gameThreadIn("resetGameState"), 5000);
        assertEquals("resume keeps the sheep where it was", moved, Emulator.getInt("cursorPosX"));
        openMenu();
        Emulator.pick(1);
        Emulator.waitFor("the restart", () -> Emulator.getInt("cursorPosX") == 1 << 16, 5000);
        openMenu();
        Emulator.pick(2);
        Emulator.waitForScreen(6);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForScreen(3);
        Emulator.pick(0);
        Emulator.quitStage();
        // Once quitStage has returned to the stage screen, the game thread is out of the stage
        // loop.
        assertFalse(Emulator.gameThreadIn("loadLevel"));
    }
}
