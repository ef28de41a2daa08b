import org.junit.Test;

/** Job: the MIDlet starts in the emulator and its game thread runs the game. */
public class StartTest {
    @Test
    public void midletStartsAndItsGameThreadEntersInitGame() throws Exception {
        Emulator.start();
        Emulator.waitFor("the game thread in initGame", () -> Emulator.gameThreadIn("initGame"), 20000);
    }
}
