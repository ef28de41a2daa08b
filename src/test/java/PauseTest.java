import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job: the host pauses and resumes the game, or hides its screen; sounds stop, a soft key goes on. */
public class PauseTest {
    private static void waitForTheSoftKeyToGoOn() throws Exception {
        Emulator.waitFor("the paused screen", () -> !Emulator.getBoolean("loadRequested"), 5000);
        Thread.sleep(300);
        assertTrue("still paused", Emulator.getBoolean("loading"));
        Emulator.press(Emulator.SOFT_LEFT);
        assertFalse(Emulator.getBoolean("loading"));
        Emulator.waitForScreen(2);
    }

    @Test
    public void pauseAndHiddenScreenWaitForASoftKey() throws Exception {
        Emulator.toMainMenu();
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(Emulator.getBoolean("loading"));
        Emulator.waitFor("the paused screen", () -> Emulator.gameThreadIn("drawLoadingScreen"), 5000);
        MIDletBridge.getMIDletAccess().startApp();
        waitForTheSoftKeyToGoOn();

        Object screen = Emulator.get("instance");
        screen.getClass().getMethod("hideNotify").invoke(screen);
        assertFalse("sounds stopped", (Boolean) Emulator.call("isPlaying", 7, -1));
        waitForTheSoftKeyToGoOn();
    }
}
