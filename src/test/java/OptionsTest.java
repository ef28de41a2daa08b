import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: sound on and off, and each of the five string sets chosen from the options. */
public class OptionsTest {
    private static final short[] STRING_FILES = {133, -24943, -9097, 3400, 20266};
    private static final String[] SOUND = {"Sound", "Ton", "Son", "Audio", "Sonido"};

    @Test
    public void soundTurnsOnAndOffAndEveryLanguageCanBeChosen() throws Exception {
        Emulator.toMainMenu();
        Emulator.pick(1);
        Emulator.waitForScreen(5);
        assertFalse("the first start leaves the sound off", Emulator.getBoolean("running"));
        Emulator.press(Emulator.LEFT);
        assertTrue(Emulator.getBoolean("running"));
        Emulator.press(Emulator.RIGHT);
        assertFalse(Emulator.getBoolean("running"));
        for (int language = 0; language < 5; language++) {
            Emulator.pick(1);
            Emulator.waitForScreen(7);
            Emulator.pick(language);
            Emulator.waitForScreen(5);
            assertEquals(STRING_FILES[language], ((Number) Emulator.get("screenIndex")).shortValue());
            Emulator.press(Emulator.UP);
            assertEquals(SOUND[language], Emulator.call("getFrameName", 0));
        }
    }
}
