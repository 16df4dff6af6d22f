/*
 * Starts play on scene 1 by saving that slot first, then walks to its exit.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CongratsTest {

    /** The exit of the last scene shows congratulations, then the title. */
    @Test
    public void lastExitCongratulates() {
        Emu.startGame();
        Emu.set("savedSlot", Integer.valueOf(1));
        // Continue loads the saved slot, so scene 1 starts, and its exit has no scene after it.
        Emu.call("GameCanvas", "writeSaveRecord", new Class[0], new Object[0]);
        Emu.continueGame();
        assertEquals(1, Emu.getInt("currentScene"));
        NextLevelTest.walkToExit();
        assertEquals(100, Emu.getInt("currentScreen"));
        Emu.waitFor("currentScreen", 1);
    }
}
