/*
 * Drives the exit prompt from the title: its back key returns there, and its confirm ends the
 * MIDlet and clears running.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ExitPromptTest {

    /** Exit asks first: back returns to the title, confirm ends the MIDlet. */
    @Test
    public void exitPromptBackThenConfirm() {
        Emu.startGame();
        // LEFT wraps from item 0 to item 4, the exit item; screen 16 is the prompt.
        Emu.tap(Emu.LEFT);
        Emu.tap(Emu.SOFT_LEFT);
        assertEquals(16, Emu.getInt("currentScreen"));
        Emu.tap(Emu.SOFT_RIGHT);
        assertEquals(1, Emu.getInt("currentScreen"));
        Emu.tap(Emu.SOFT_LEFT);
        assertEquals(16, Emu.getInt("currentScreen"));
        // Only a press: once the MIDlet ends there are no more frames for tap to wait on.
        Emu.press(Emu.SOFT_LEFT);
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == Emu.midlet && System.currentTimeMillis() < end) {
            Emu.sleep(20);
        }
        assertFalse(MIDletBridge.getCurrentMIDlet() == Emu.midlet);
        assertFalse(((Boolean) Emu.get("running")).booleanValue());
    }
}
