import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Starts PMMIDlet in MicroEmulator as the README's start command does, in this JVM, and reaches
 * the game's static state through the class that the emulator's MIDlet class loader loaded.
 * Surefire gives every test class a JVM of its own, so each starts the game afresh.
 */
public final class Emulator {
    /**
     * Key codes passed straight to the canvas's keyPressed and keyReleased.
     */
    public static final int FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /**
     * GameScreen as loaded by the MIDlet's class loader. A GameScreen loaded by the test's own
     * loader would be a separate class with its own statics.
     */
    private static Class<?> game;

    private Emulator() {
    }

    public static synchronized void start() throws Exception {
        // A second call in the same JVM keeps the running game.
        if (game != null) {
            return;
        }
        // The record store lives under user.home: each JVM starts with no saved progress.
        System.setProperty("user.home", java.nio.file.Files.createTempDirectory("pm-home").toString());
        org.microemu.app.Main.main(new String[] {"PMMIDlet"});
        waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() != null, 20000);
        useGameOf(MIDletBridge.getCurrentMIDlet());
    }

    private static void useGameOf(MIDlet midlet) throws Exception {
        // Statics are read through this class so that they are the running game's.
        game = midlet.getClass().getClassLoader().loadClass("GameScreen");
        // The canvas's fields are read through instance, so nothing goes on until it is set.
        waitFor("the game screen", () -> get("instance") != null, 20000);
    }

    /** Starts the MIDlet again in the same emulator, as its launcher does: new classes, saved store. */
    public static void restart() throws Exception {
        // The wait compares against the old MIDlet, so it ends only when a different one is
        // current.
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor("the MIDlet to start again", () -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet() != old, 20000);
        useGameOf(MIDletBridge.getCurrentMIDlet());
    }

    public static Object get(String field) throws Exception {
        Field f = game.getDeclaredField(field);
        f.setAccessible(true);
        // A null receiver reads the static field.
        return f.get(null);
    }

    public static int getInt(String field) throws Exception {
        // Going through Number lets byte, short and long fields be read as int too.
        return ((Number) get(field)).intValue();
    }

    public static boolean getBoolean(String field) throws Exception {
        return (Boolean) get(field);
    }

    /** The state of the MIDI player in a sound slot (7 is the theme), or -1 while the slot holds none. */
    public static int playerState(int slot) throws Exception {
        Object player = ((Object[]) get("midiPlayers"))[slot];
        return player == null ? -1 : ((javax.microedition.media.Player) player).getState();
    }

    /** The colour, as 0xRRGGBB, of a pixel that the game drew into its canvas's screen buffer. */
    public static int pixel(int x, int y) throws Exception {
        Object canvas = get("instance");
        // The buffer is a field declared on the canvas's superclass, not on GameScreen.
        Field buffer = canvas.getClass().getSuperclass().getDeclaredField("offscreenBuffer");
        buffer.setAccessible(true);
        int[] rgb = new int[1];
        ((javax.microedition.lcdui.Image) buffer.get(canvas)).getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB; the mask drops the alpha so that results compare with 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    public static void set(String field, Object value) throws Exception {
        Field f = game.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Calls a static method of GameScreen whose parameters are all int, or that has none. */
    public static Object call(String method, int... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
            values[i] = args[i];
        }
        return invoke(method, types, values);
    }

    public static Object invoke(String method, Class<?>[] types, Object... args) throws Exception {
        // getDeclaredMethod finds private methods but not inherited ones.
        Method m = game.getDeclaredMethod(method, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /**
     * Holds the game thread in the loop that shows the paused screen, as the host's pause does,
     * where it reads no data; the test can then use the readers without racing the game.
     */
    public static void holdGame() throws Exception {
        set("loading", true);
        // Either caller counts: the paused loop is reached from runScreenLoop in the menus or from
        // loadLevel during a stage.
        waitFor("the paused screen", () -> gameThreadIn("advanceKeys", "runScreenLoop")
                || gameThreadIn("advanceKeys", "loadLevel"), 20000);
    }

    /** Presses and releases a key on the game's canvas, held long enough for a frame to see it. */
    public static void press(int keyCode) throws Exception {
        Object canvas = get("instance");
        Method down = game.getMethod("keyPressed", int.class);
        Method up = game.getMethod("keyReleased", int.class);
        down.invoke(canvas, keyCode);
        // Held for 300 ms so that a frame sees the key down.
        Thread.sleep(300);
        up.invoke(canvas, keyCode);
        // The pause after the release keeps back-to-back presses apart.
        Thread.sleep(250);
    }

    /** True while the game thread runs inside the given GameScreen method. */
    public static boolean gameThreadIn(String method) {
        return gameThreadIn(method, null);
    }

    /** The same, where the method was called straight from the caller, if one is given. */
    public static boolean gameThreadIn(String method, String caller) {
        // Searches every thread, since the game thread is matched by what it runs, not by name.
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            StackTraceElement[] frames = e.getValue();
            for (int i = 0; i < frames.length; i++) {
                if (frames[i].getClassName().equals("GameScreen") && frames[i].getMethodName().equals(method)
                        && (caller == null || i + 1 < frames.length && frames[i + 1].getMethodName().equals(caller))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Starts the game and answers its first two screens (English, sound off) with fire. */
    public static void toMainMenu() throws Exception {
        start();
        toMainMenuAgain();
    }

    public static void toMainMenuAgain() throws Exception {
        waitForScreen(0);
        press(FIRE);
        waitForScreen(1);
        press(FIRE);
        waitForScreen(2);
        waitFor("the title to settle", () -> (Boolean) call("isSettled"), 20000);
    }

    /** Waits until the menu loop draws the given screen, so that it reads the keys. */
    public static void waitForScreen(int screen) throws Exception {
        // Both must hold: the loop is drawing, and it is drawing this screen. The limit is 30 s.
        waitFor("menu screen " + screen, () -> gameThreadIn("drawMenuItems") && getInt("currentGroup") == screen, 30000);
    }

    /** Moves to the item of the current menu screen and picks it with the left soft key. */
    public static void pick(int item) throws Exception {
        // Each press moves one item. If the item is beyond the screen's last, this loop keeps
        // pressing until the test's timeout.
        while (getInt("currentFrame") < item) {
            press(DOWN);
        }
        while (getInt("currentFrame") > item) {
            press(UP);
        }
        press(SOFT_LEFT);
    }

    /** From the main menu or the stage screen: the stage, then fire; waits for the opening. */
    public static void playStage(int stage) throws Exception {
        // Screen 2 is the main menu; its item 0 leads to the stage screen, 4.
        if (getInt("currentGroup") == 2) {
            pick(0);
        }
        waitForScreen(4);
        // Tests that play a later stage first raise maxStage, for example to 49 for stage 50. A
        // stage that cannot be chosen keeps these loops pressing.
        while (getInt("currentStage") > stage) {
            press(LEFT);
        }
        while (getInt("currentStage") < stage) {
            press(RIGHT);
        }
        press(FIRE);
        waitFor("the stage", () -> gameThreadIn("loadLevel") && getBoolean("inLevel"), 20000);
    }

    /** Walks the opening camera back to the start, one node a press, until the sheep can move. */
    public static void skipOpening() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // inLevel stays true through the opening; each fire moves the camera one node. The limit
        // is 30 s.
        while (getBoolean("inLevel")) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the opening did not end");
            }
            press(FIRE);
        }
        waitFor("the closing of the opening", () -> !getBoolean("endingRequested"), 10000);
    }

    /** Slides the sheep and waits until it stands still again. */
    public static void slide(int key) throws Exception {
        press(key);
        // Done when the sheep stands (animState -1) or it has reached the goal (fadeStep 5).
        waitFor("the sheep to stop", () -> getInt("animState") == -1 || getInt("fadeStep") == 5, 10000);
    }

    /** From a stage: the in-game menu, quit, and yes to the confirm screen; ends on the stage screen. */
    public static void quitStage() throws Exception {
        press(SOFT_RIGHT);
        waitForScreen(3);
        pick(2);
        waitForScreen(6);
        press(SOFT_LEFT);
        waitForScreen(4);
    }

    /** Wins the current stage, whose top row and right column are clear: right, then down. */
    public static void winStage() throws Exception {
        skipOpening();
        slide(RIGHT);
        slide(DOWN);
        // progressValue carries 10 fraction bits: 100 << 10 = 102400 is full.
        waitFor("the closing bars", () -> getInt("fadeStep") == 5 && getInt("progressValue") >> 10 == 100, 15000);
        press(SOFT_LEFT);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition condition, long millis) throws Exception {
        // Polls every 50 ms. An exception from the condition ends the wait at once.
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
