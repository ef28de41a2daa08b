import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: the stage loads, the opening walks back to the start, the sheep slides until stopped. */
public class PlayTest {
    @Test
    public void theSheepSlidesUntilAWallStopsItAndReachesTheGoal() throws Exception {
        Emulator.toMainMenu();
        Emulator.playStage(1);
        assertTrue("the opening shows the goal first", Emulator.getInt("posReqCaps") > 0);
        Emulator.skipOpening();
        assertEquals(0, Emulator.getInt("posReqCaps"));
        assertEquals(1 << 16, Emulator.getInt("cursorPosX"));
        Emulator.slide(Emulator.RIGHT);
        int width = Emulator.getInt("mapColumns");
        assertEquals("stopped by the right wall", (width - 2) << 16, Emulator.getInt("cursorPosX"));
        Emulator.slide(Emulator.DOWN);
        assertEquals("the goal ends the stage", 5, Emulator.getInt("fadeStep"));
    }
}
