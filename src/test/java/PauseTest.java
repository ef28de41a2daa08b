/*
 * Reaches the main menu with the sound on, then pauses the game twice: once through the host's
 * pauseApp and startApp, once through the canvas's hideNotify. Both times the theme in slot 7 must
 * stop and loading must stay set until the left soft key is pressed. The main menu then plays the
 * theme again.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job: the host pauses and resumes the game, or hides its screen; the theme stops, a soft key goes
 * on and the main menu plays the theme again.
 */
public class PauseTest {
    private static void waitForTheTheme(String what) throws Exception {
        Emulator.waitFor(what, () -> Emulator.playerState(7) == Player.STARTED, 5000);
    }

    private static void waitForTheSoftKeyToGoOn() throws Exception {
        assertNotEquals("the theme stopped", Player.STARTED, Emulator.playerState(7));
        // Waits for loadRequested to clear, then a further 300 ms, to show that the paused screen
        // does not end by itself.
        Emulator.waitFor("the paused screen", () -> !Emulator.getBoolean("loadRequested"), 5000);
        Thread.sleep(300);
        assertTrue("still paused", Emulator.getBoolean("loading"));
        Emulator.press(Emulator.SOFT_LEFT);
        assertFalse(Emulator.getBoolean("loading"));
        Emulator.waitForScreen(2);
        waitForTheTheme("the theme again");
    }

    @Test
    public void pauseAndHiddenScreenStopTheThemeAndWaitForASoftKey() throws Exception {
        Emulator.start();
        Emulator.waitForScreen(0);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(1);
        // Left on the sound screen turns the sound on, and the theme starts on that screen.
        Emulator.press(Emulator.LEFT);
        waitForTheTheme("the theme on the sound screen");
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(2);
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(Emulator.getBoolean("loading"));
        Emulator.waitFor("the paused screen", () -> Emulator.gameThreadIn("drawLoadingScreen"), 5000);
        // startApp alone must not end the pause; the helper below checks loading is still set.
        MIDletBridge.getMIDletAccess().startApp();
        waitForTheSoftKeyToGoOn();

        Object screen = Emulator.get("instance");
        screen.getClass().getMethod("hideNotify").invoke(screen);
        waitForTheSoftKeyToGoOn();
    }
}
