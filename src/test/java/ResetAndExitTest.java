/*
 * From the main menu, item 3 resets the progress and item 4 exits the game, each behind a confirm
 * dialog. The left soft key accepts and the right cancels. maxStage is set to 4 before each reset,
 * so an accepted reset shows as 0 and a cancelled one leaves 4.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job: reset progress and exit the game, each after its confirm dialog. */
public class ResetAndExitTest {
    private static void confirm(int key) throws Exception {
        Emulator.waitFor("the confirm dialog", () -> Emulator.gameThreadIn("showConfirmDialog"), 5000);
        // The pause lets the dialog start reading keys before the press.
        Thread.sleep(300);
        Emulator.press(key);
        Emulator.waitFor("the dialog to close", () -> !Emulator.gameThreadIn("showConfirmDialog"), 5000);
    }

    private static int width(String line) throws Exception {
        return (Integer) Emulator.invoke("measureText", new Class<?>[] {String.class, int.class}, line, 0);
    }

    @Test
    public void resetAndExitHappenOnlyWhenConfirmed() throws Exception {
        Emulator.toMainMenu();
        // A trailing line break must add no width, so a dialog line ending in one centres like the
        // same line without it.
        assertEquals("a dialog line centres with its line break", width("Are you sure?"), width("Are you sure?\n"));
        Emulator.set("maxStage", 4);
        Emulator.pick(3);
        confirm(Emulator.SOFT_LEFT);
        assertEquals("reset", 0, Emulator.getInt("maxStage"));
        Emulator.waitForScreen(2);
        Emulator.set("maxStage", 4);
        Emulator.pick(3);
        confirm(Emulator.SOFT_RIGHT);
        assertEquals("cancelled after a confirm", 4, Emulator.getInt("maxStage"));
        Emulator.waitForScreen(2);
        Emulator.pick(4);
        confirm(Emulator.SOFT_LEFT);
        Emulator.waitFor("the game to end", () -> !Emulator.gameThreadIn("run"), 10000);
    }
}
