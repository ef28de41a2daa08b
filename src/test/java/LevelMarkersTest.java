/*
 * Plays stages 2, 3, 6, 7 and 8, which are built to show one kind of marker each. The sheep is
 * slid with key presses, and the whole cell where it stops is read from cursorPosX and cursorPosY,
 * which have 16 fraction bits. The class setup turns the sound on and unlocks every stage once.
 * enter quits a stage left open by an earlier test before playing the next, so the tests need no
 * order. One test parks the game thread and calls the pending-marker and switch code directly,
 * checking the due time of each toggle's timed event.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job: what the level markers do to the sliding sheep, on the stages made to show them: turn
 * tiles, portals with their checkpoint, holes, gates and their switches, pushed blocks and the
 * creatures that end a run; the goal plays its sound.
 */
public class LevelMarkersTest {
    /**
     * Columns in each of these stages; cellFlags is indexed y * WIDTH + x.
     */
    private static final int WIDTH = 7;

    /**
     * Options is item 1; left turns the sound on and the right soft key returns to the main menu.
     * A maxStage of 49 opens stages up to 50.
     */
    @BeforeClass
    public static void turnTheSoundOnAndUnlockAllStages() throws Exception {
        Emulator.toMainMenu();
        Emulator.pick(1);
        Emulator.waitForScreen(5);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForScreen(2);
        Emulator.set("maxStage", 49);
    }

    private static void enter(int stage) throws Exception {
        // While the closing bars of a won stage show (fadeStep 5), this waits until progressValue
        // >> 10 reaches 100 before quitting.
        if (Emulator.gameThreadIn("loadLevel")) {
            Emulator.waitFor("the closing bars", () -> Emulator.getInt("fadeStep") != 5
                    || Emulator.getInt("progressValue") >> 10 == 100, 15000);
            Emulator.quitStage();
        }
        Emulator.playStage(stage);
        Emulator.skipOpening();
    }

    private static void slideTo(int key, int x, int y) throws Exception {
        Emulator.slide(key);
        assertAt(x, y);
    }

    private static void assertAt(int x, int y) throws Exception {
        // Shifting by 16 drops the fraction, so 3 << 16 is column 3.
        assertEquals("column", x, Emulator.getInt("cursorPosX") >> 16);
        assertEquals("row", y, Emulator.getInt("cursorPosY") >> 16);
    }

    private static void waitForTheSheepAt(String what, int x, int y) throws Exception {
        // Passes only on an exact whole cell, with animState -1 (standing) and no exit under way.
        Emulator.waitFor(what, () -> Emulator.getInt("cursorPosX") == x << 16 && Emulator.getInt("cursorPosY") == y << 16
                && Emulator.getInt("animState") == -1 && !Emulator.getBoolean("exitLevel"), 10000);
    }

    private static int cell(int x, int y) throws Exception {
        // Keeps the low six bits of the cell; the tests below read 11 as a closed gate, 10 as open
        // and 15 as the block at the wall.
        return ((int[]) Emulator.get("cellFlags"))[y * WIDTH + x] & 0x3f;
    }

    private static void assertWon() throws Exception {
        // fadeStep 5 marks the stage won, and the goal's sound is in slot 6.
        assertEquals("on the goal", 5, Emulator.getInt("fadeStep"));
        Emulator.waitFor("the goal's sound", () -> Emulator.playerState(6) == Player.STARTED, 3000);
    }

    @Test
    public void turnTilesTurnTheSheepOrLetItPass() throws Exception {
        enter(2);
        slideTo(Emulator.DOWN, 1, 5);
        slideTo(Emulator.UP, 1, 4);
        slideTo(Emulator.RIGHT, 5, 4);
        slideTo(Emulator.UP, 5, 1);
        slideTo(Emulator.LEFT, 2, 1);
        slideTo(Emulator.DOWN, 2, 5);
        Emulator.slide(Emulator.RIGHT);
        assertWon();
    }

    @Test
    public void aPortalCarriesTheSheepToItsPairWhichBecomesTheCheckpointForAFall() throws Exception {
        enter(3);
        Emulator.press(Emulator.RIGHT);
        waitForTheSheepAt("the other portal", 3, 4);
        // The checkpoint is a flat index: cell (3, 4) is 4 * 7 + 3 = 31.
        assertEquals("checkpoint", 4 * WIDTH + 3, Emulator.getInt("savedStart"));
        Emulator.press(Emulator.RIGHT);
        Emulator.waitFor("the fall", () -> Emulator.getInt("animState") == 11, 5000);
        waitForTheSheepAt("the retry at the checkpoint", 3, 4);
        slideTo(Emulator.DOWN, 3, 5);
        Emulator.slide(Emulator.RIGHT);
        assertWon();
    }

    @Test
    public void aSwitchOnTheWayOpensTheGateThatStoppedTheSheep() throws Exception {
        enter(6);
        assertEquals("closed", 11, cell(4, 2));
        slideTo(Emulator.RIGHT, 3, 2);
        Emulator.waitFor("the gate to open", () -> cell(4, 2) == 10, 5000);
        slideTo(Emulator.RIGHT, 5, 2);
        Emulator.slide(Emulator.DOWN);
        assertWon();
    }

    @Test(timeout = 120000)
    public void aQueuedSwitchWaitsWhileTheSheepStandsAndEveryToggleKeepsItsTimedEvent() throws Exception {
        enter(6);
        Emulator.holdGame();
        // Cell (2, 2) is 2 * 7 + 2 = 16, and the queue entry packs it into both halves: 16 << 16 |
        // 16. With the sheep standing, processPending must leave the entry queued; it is then
        // cleared by hand.
        int switchCell = 2 * WIDTH + 2;
        ((int[]) Emulator.get("pendingQueue"))[0] = switchCell << 16 | switchCell;
        Emulator.set("markerPending", 1);
        Emulator.call("processPending");
        assertEquals("nothing fired", 1, Emulator.getInt("markerPending"));
        ((int[]) Emulator.get("pendingQueue"))[0] = 0;
        Emulator.set("markerPending", 0);

        // Toggles at now, now + 100 and, after updateTimedEvents runs at now + 750, once more. The
        // expected due times are each toggle's time plus 700: now + 100 gives now + 800, and now +
        // 750 gives now + 1450.
        long now = (Long) Emulator.get("currentTime");
        Emulator.call("fireTile", 2, 2);
        Emulator.set("currentTime", now + 100);
        Emulator.call("fireTile", 2, 2);
        Emulator.set("currentTime", now + 750);
        Emulator.call("updateTimedEvents");
        Emulator.call("fireTile", 2, 2);
        int[][] slots = (int[][]) Emulator.get("exitSlots");
        assertEquals("the second toggle's event", (int) (now + 800), slots[1][1]);
        assertEquals("the third toggle's event", (int) (now + 1450), slots[0][1]);
        Emulator.set("markerPending", 0);
        // The left soft key ends the pause that holdGame started.
        Emulator.press(Emulator.SOFT_LEFT);
    }

    @Test
    public void thePushedBlockSlidesToTheWall() throws Exception {
        enter(7);
        slideTo(Emulator.RIGHT, 2, 3);
        Emulator.waitFor("the block at the wall", () -> cell(5, 3) == 15, 5000);
        slideTo(Emulator.DOWN, 2, 5);
        Emulator.slide(Emulator.RIGHT);
        assertWon();
    }

    @Test
    public void aCreatureEndsTheRunAndTheStageGoesOnFromTheStart() throws Exception {
        enter(8);
        Emulator.press(Emulator.DOWN);
        // animState 9 is the creature's end of the run; the retry puts the sheep back on the start
        // at (3, 1).
        Emulator.waitFor("the creature", () -> Emulator.getInt("animState") == 9, 5000);
        waitForTheSheepAt("the retry", 3, 1);
        slideTo(Emulator.RIGHT, 5, 1);
        Emulator.slide(Emulator.DOWN);
        assertWon();
    }
}
