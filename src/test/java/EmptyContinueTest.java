/*
 * Checks the title's empty-save notice: it appears after Continue with no save and clears on the
 * next key.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class EmptyContinueTest {

    static boolean empty() {
        return ((Boolean) Emu.get("noSaveData")).booleanValue();
    }

    /** Once New game has deleted the save, Continue shows "Пусто." until a key is pressed. */
    @Test
    public void continueWithoutSaveShowsEmpty() {
        Emu.startGame();
        // The first soft key asks to confirm a new game; the second confirms it and deletes the
        // save.
        Emu.tap(Emu.SOFT_LEFT);
        Emu.tap(Emu.SOFT_LEFT);
        Emu.waitPlay();
        Emu.quitToTitle();
        assertEquals(1, Emu.getInt("currentScreen"));

        // Item 1 is Continue.
        Emu.tap(Emu.RIGHT);
        Emu.tap(Emu.FIRE);
        assertTrue(empty());
        assertEquals(1, Emu.getInt("currentScreen"));
        Emu.tap(Emu.DOWN);
        assertFalse(empty());
        assertEquals(1, Emu.getInt("currentScreen"));
    }
}
