/*
 * Walks through scene 0's exit and checks that scene 1 loads, slot 1 is saved, and Continue later
 * resumes there.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class NextLevelTest {

    /** Holds down and right until the level ends. */
    static void walkToExit() {
        // Both keys stay down until the screen leaves play (5), for up to 15 seconds, with no
        // frame counting.
        Emu.press(Emu.DOWN);
        Emu.press(Emu.RIGHT);
        long end = System.currentTimeMillis() + 15000;
        while (Emu.getInt("currentScreen") == 5 && System.currentTimeMillis() < end) {
            Emu.sleep(5);
        }
        Emu.release(Emu.DOWN);
        Emu.release(Emu.RIGHT);
    }

    /** The exit of scene 0 loads scene 1 and saves slot 1, which Continue then loads. */
    @Test
    public void exitLoadsNextSceneAndSavesIt() {
        Emu.startGame();
        Emu.continueGame();
        walkToExit();
        Emu.waitPlay();
        assertEquals(1, Emu.getInt("currentScene"));
        // The record is the single byte of the saved slot.
        assertArrayEquals(new byte[]{1}, Emu.record("r"));

        Emu.quitToTitle();
        assertEquals(1, Emu.getInt("currentScreen"));
        Emu.continueGame();
        assertEquals(1, Emu.getInt("currentScene"));
    }
}
