/*
 * Drains the player's health on a hurtful object and drives both answers of the continue prompt
 * that follows.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DeathTest {

    static int health() {
        // stats is an instance field of the player object, read by reflection.
        return ((int[]) Emu.get(null, Emu.get("player"), "stats"))[0];
    }

    /** Walks onto the hurtful object and stays there until the continue prompt opens. */
    static void die() {
        Emu.hold(Emu.DOWN, 72);
        assertTrue(health() < 100);
        Emu.waitFor("currentScreen", 9);
        assertEquals(0, health());
    }

    /** The continue prompt: OK restarts the level from its start, back returns to the title. */
    @Test
    public void drainContinueAndBack() {
        Emu.startGame();
        Emu.continueGame();
        die();
        Emu.tap(Emu.SOFT_LEFT);
        Emu.waitPlay();
        assertEquals(100, health());
        // Restarting puts the player back at the level's start, where PlayTest also finds it, and
        // repools the entries for that view.
        assertEquals(8, Emu.playerX());
        assertEquals(56, Emu.playerY());
        assertEquals(0, Emu.slot(0));
        assertTrue(Emu.slot(1) >= 0);
        assertEquals(-1, Emu.slot(2));

        die();
        Emu.tap(Emu.SOFT_RIGHT);
        assertEquals(1, Emu.getInt("currentScreen"));
    }
}
