import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job: finishing a stage unlocks the next one, saves it and goes on to it. */
public class FinishTest {
    @Test
    public void aWonStageUnlocksAndSavesTheNextAndPlaysIt() throws Exception {
        Emulator.toMainMenu();
        Emulator.playStage(1);
        Emulator.winStage();
        Emulator.waitFor("stage 2", () -> Emulator.getInt("currentStage") == 2 && Emulator.getBoolean("inLevel"), 20000);
        // maxStage counts cleared stages: winning stage 1 sets it to 1.
        assertEquals(1, Emulator.getInt("maxStage"));
        byte[] saved = (byte[]) Emulator.call("loadData");
        // The record store's first byte holds the saved maxStage.
        assertEquals(1, saved[0]);
    }
}
