import org.junit.Test;

/** Job: the ending follows the last stage, and a key leads back to the menus. */
public class EndingTest {
    @Test
    public void theLastStageLeadsToTheEndingAndBack() throws Exception {
        Emulator.toMainMenu();
        // Raising maxStage to 49 makes stage 50 selectable.
        Emulator.set("maxStage", 49);
        Emulator.playStage(50);
        Emulator.winStage();
        Emulator.waitFor("the ending", () -> Emulator.gameThreadIn("runTitleScreen"), 20000);
        // Fire waits until the ending has been shown for a while.
        Thread.sleep(2500);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(2);
    }
}
