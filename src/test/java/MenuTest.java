import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job: up and down move through the items; the soft keys choose and go back. */
public class MenuTest {
    @Test
    public void keysMoveThroughTheItemsAndSoftKeysChooseAndGoBack() throws Exception {
        Emulator.toMainMenu();
        // Up on the first item stays on item 0.
        Emulator.press(Emulator.UP);
        assertEquals("no item above the first", 0, Emulator.getInt("currentFrame"));
        // Six presses go past the five items, 0 to 4, so the cursor stops at 4.
        for (int i = 0; i < 6; i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals("no item below the last", 4, Emulator.getInt("currentFrame"));
        Emulator.pick(1);
        Emulator.waitForScreen(5);
        // The right soft key goes back from options to the main menu.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForScreen(2);
    }
}
