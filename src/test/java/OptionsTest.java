/*
 * Walks the options screen, screen 5, from the main menu. Left turns the sound on, and back on the
 * main menu the theme in slot 7 plays; right turns it off and stops the theme. Item 1 of the
 * options opens the language screen, screen 7, and each of its five items is picked in turn. After
 * each pick, screenIndex must hold that language's string-file key, and options item 0 must read
 * that language's word for sound.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job: sound on and off with the theme, and each of the five string sets chosen from the options. */
public class OptionsTest {
    /**
     * In the order of the language screen's items; SOUND holds the matching names of options item
     * 0.
     */
    private static final short[] STRING_FILES = {133, -24943, -9097, 3400, 20266};
    private static final String[] SOUND = {"Sound", "Ton", "Son", "Audio", "Sonido"};

    @Test
    public void soundTurnsOnAndOffAndEveryLanguageCanBeChosen() throws Exception {
        Emulator.toMainMenu();
        Emulator.pick(1);
        Emulator.waitForScreen(5);
        // The record store starts empty under a fresh user.home, so the sound is off at first.
        assertFalse("the first start leaves the sound off", Emulator.getBoolean("running"));
        Emulator.press(Emulator.LEFT);
        assertTrue(Emulator.getBoolean("running"));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the theme on the main menu", () -> Emulator.playerState(7) == Player.STARTED, 5000);
        Emulator.pick(1);
        Emulator.waitForScreen(5);
        Emulator.press(Emulator.RIGHT);
        assertFalse(Emulator.getBoolean("running"));
        assertNotEquals("the theme stopped", Player.STARTED, Emulator.playerState(7));
        for (int language = 0; language < 5; language++) {
            Emulator.pick(1);
            Emulator.waitForScreen(7);
            Emulator.pick(language);
            Emulator.waitForScreen(5);
            // screenIndex is compared as a short, the type of the keys.
            assertEquals(STRING_FILES[language], ((Number) Emulator.get("screenIndex")).shortValue());
            Emulator.press(Emulator.UP);
            assertEquals(SOUND[language], Emulator.call("getFrameName", 0));
        }
    }
}
