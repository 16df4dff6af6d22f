/*
 * Moves the player against walls and the map's edge from its start at (8, 56), then far down to
 * check the view and the entry pool.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PlayTest {

    /** Arrows move the player, walls and the map's edge stop it, the view follows and pools entries. */
    @Test
    public void moveBlockFollowAndPool() {
        Emu.startGame();
        Emu.continueGame();
        assertEquals(8, Emu.playerX());
        assertEquals(56, Emu.playerY());
        assertEquals(0, Emu.getInt("viewY"));
        assertTrue(Emu.slot(1) >= 0);
        assertEquals(-1, Emu.slot(2));

        Emu.hold(Emu.RIGHT, 45);
        // The player stops at 68, thirty steps of 2 from its start, where a solid tile blocks.
        assertEquals(68, Emu.playerX());
        Emu.hold(Emu.LEFT, 45);
        assertEquals(0, Emu.playerX());
        Emu.hold(Emu.UP, 40);
        assertEquals(0, Emu.playerY());

        Emu.hold(Emu.DOWN, 75);
        Emu.frames(10);
        int y = Emu.playerY();
        assertTrue(y > 130 && y < 188);
        // The view eases in by halves, so it may stop one pixel short of the player's centre.
        assertTrue(Math.abs(y + 6 - 80 - Emu.getInt("viewY")) <= 1);
        // Going down pooled entry 2 and released entry 1.
        assertTrue(Emu.slot(2) >= 0);
        assertEquals(-1, Emu.slot(1));
    }
}
