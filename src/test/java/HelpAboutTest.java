/*
 * Opens help from title item 2 and about from item 3, and checks the help scroll limits.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HelpAboutTest {

    /** Help scrolls down to a fixed limit and back up to the top; back returns to the title. */
    @Test
    public void helpScrollsAndAboutOpens() {
        Emu.startGame();
        Emu.tap(Emu.RIGHT);
        Emu.tap(Emu.RIGHT);
        Emu.tap(Emu.FIRE);
        assertEquals(2, Emu.getInt("currentScreen"));
        assertEquals(0, Emu.getInt("scrollOffset"));
        // scrollOffset goes negative as the text moves up and stops at a limit; ten more frames of
        // DOWN leave it unchanged.
        Emu.hold(Emu.DOWN, 80);
        int limit = Emu.getInt("scrollOffset");
        assertTrue(limit < 0);
        Emu.hold(Emu.DOWN, 10);
        assertEquals(limit, Emu.getInt("scrollOffset"));
        Emu.hold(Emu.UP, 80);
        int top = Emu.getInt("scrollOffset");
        // Scrolling back ends between 0 and 4, not necessarily on 0.
        assertTrue(top >= 0 && top < 5);
        Emu.tap(Emu.SOFT_RIGHT);
        assertEquals(1, Emu.getInt("currentScreen"));

        Emu.tap(Emu.RIGHT);
        Emu.tap(Emu.FIRE);
        assertEquals(3, Emu.getInt("currentScreen"));
        Emu.tap(Emu.SOFT_RIGHT);
        assertEquals(1, Emu.getInt("currentScreen"));
    }
}
