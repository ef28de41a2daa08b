import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job: the MIDlet starts in the emulator; logo, loading, then the animated title of the main menu. */
public class StartTest {
    @Test
    public void theGameStartsAndReachesTheMainMenuUnderItsTitle() throws Exception {
        Emulator.start();
        // Waits up to 20000 ms for initGame before the menu is driven.
        Emulator.waitFor("the game thread in initGame", () -> Emulator.gameThreadIn("initGame"), 20000);
        Emulator.toMainMenu();
        assertEquals(0, Emulator.getInt("currentFrame"));
    }
}
