import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job: the help pager shows its pages, pages forward and back, and closes. */
public class HelpTest {
    @Test
    public void helpPagesForwardAndBackAndCloses() throws Exception {
        Emulator.toMainMenu();
        Emulator.pick(2);
        Emulator.waitFor("the help pager", () -> Emulator.gameThreadIn("runMenu"), 5000);
        // menuRedraw goes false once a page has been drawn.
        Emulator.waitFor("the first page", () -> !Emulator.getBoolean("menuRedraw"), 5000);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, Emulator.getInt("pageIndex"));
        Emulator.waitFor("the second page", () -> !Emulator.getBoolean("menuRedraw"), 5000);
        Emulator.press(Emulator.UP);
        assertEquals(0, Emulator.getInt("pageIndex"));
        Emulator.waitFor("the first page", () -> !Emulator.getBoolean("menuRedraw"), 5000);

        // Reuses a real line of help text, so the lines have their true width.
        String line = ((String[]) Emulator.get("menuItems"))[0];
        showAText(16, 1, line);
        // 16 lines fill two pages of 8; page 1 is the last, so the thumb sits at the bottom.
        assertEquals("the last of two full pages puts the thumb at the bottom", 0xFFFFFF, Emulator.pixel(123, 85));
        showAText(5, 0, line);
        // With 5 lines there is one page, and the thumb is also drawn at the bottom.
        assertEquals("a single page puts the thumb at the bottom", 0xFFFFFF, Emulator.pixel(123, 85));
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the pager to close", () -> !Emulator.gameThreadIn("runMenu"), 5000);
        assertEquals(2, Emulator.getInt("currentGroup"));
    }

    /** Gives the open pager a text of the given number of lines and draws the given page of it. */
    private static void showAText(int lines, int page, String line) throws Exception {
        String[] items = new String[lines];
        java.util.Arrays.fill(items, line);
        Emulator.set("menuItems", items);
        Emulator.set("pageIndex", page);
        // Both flags are set, so the pager lays out the new text and draws it.
        Emulator.set("menuRefresh", true);
        Emulator.set("menuRedraw", true);
        Emulator.waitFor("the page", () -> !Emulator.getBoolean("menuRedraw"), 5000);
        // The frame that ends the page takes the keys without reading them.
        Thread.sleep(200);
    }
}
