/*
 * Wins stage 1, lets stage 2 start, then quits through the stage screen to the main menu and exits
 * after the confirm dialog. restart then launches the MIDlet again in the same emulator, and the
 * record store under the test's user.home remains. The new game must read a maxStage of 1 and
 * offer stage 2 first.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job: the highest stage cleared is kept in the record store when the game starts again. */
public class ProgressTest {
    @Test
    public void aClearedStageIsOfferedAfterARestart() throws Exception {
        Emulator.toMainMenu();
        Emulator.playStage(1);
        Emulator.winStage();
        Emulator.waitFor("stage 2", () -> Emulator.getInt("currentStage") == 2 && Emulator.getBoolean("inLevel"), 20000);
        Emulator.skipOpening();
        Emulator.quitStage();
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForScreen(2);
        Emulator.pick(4);
        Emulator.waitFor("the exit dialog", () -> Emulator.gameThreadIn("showConfirmDialog"), 5000);
        // Gives the dialog time to read the keys before the press.
        Thread.sleep(300);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the game to end", () -> !Emulator.gameThreadIn("run"), 10000);

        Emulator.restart();
        Emulator.toMainMenuAgain();
        assertEquals(1, Emulator.getInt("maxStage"));
        Emulator.pick(0);
        Emulator.waitForScreen(4);
        assertEquals(2, Emulator.getInt("currentStage"));
    }
}
