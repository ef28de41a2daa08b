/*
 * Drives the emulated game to stage selection with two stages cleared, then checks that right
 * presses stop at stage 3 and left presses stop at stage 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job: left and right change the stage between 1 and one past the last stage cleared. */
public class StageChoiceTest {
    @Test
    public void theStageStaysBetweenOneAndOnePastTheLastCleared() throws Exception {
        Emulator.toMainMenu();
        Emulator.set("maxStage", 2);
        Emulator.pick(0);
        Emulator.waitForScreen(4);
        assertEquals("the newest stage is offered first", 3, Emulator.getInt("currentStage"));
        Emulator.press(Emulator.RIGHT);
        assertEquals(3, Emulator.getInt("currentStage"));
        // Three left presses from 3 would reach 0 without a floor, so ending on 1 shows the lower
        // clamp.
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.LEFT);
        }
        assertEquals(1, Emulator.getInt("currentStage"));
        Emulator.press(Emulator.RIGHT);
        assertEquals(2, Emulator.getInt("currentStage"));
    }
}
