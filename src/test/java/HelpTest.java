import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job: the help pager shows its pages, pages forward and back, and closes. */
public class HelpTest {
    @Test
    public void helpPagesForwardAndBackAndCloses() throws Exception {
        Emulator.toMainMenu();
        Emulator.pick(2);
        Emulator.waitFor("the help pager", () -> Emulator.gameThreadIn("runMenu"), 5000);
        Emulator.waitFor("the first page", () -> !Emulator.getBoolean("menuRedraw"), 5000);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, Emulator.getInt("pageIndex"));
        Emulator.waitFor("the second page", () -> !Emulator.getBoolean("menuRedraw"), 5000);
        Emulator.press(Emulator.UP);
        assertEquals(0, Emulator.getInt("pageIndex"));
        Emulator.waitFor("the first page", () -> !Emulator.getBoolean("menuRedraw"), 5000);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the pager to close", () -> !Emulator.gameThreadIn("runMenu"), 5000);
        assertEquals(2, Emulator.getInt("currentGroup"));
    }
}
