/*
 * Checks the new game confirmation: cancelling keeps the title, confirming deletes store r, runs
 * the loading screen (4) and reaches play (5) on scene 0 with full health.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class NewGameTest {

    static boolean asking() {
        return ((Boolean) Emu.get("newGameAsk")).booleanValue();
    }

    /** With a save, New game asks first; confirm wipes the save, loads scene 0 and starts play. */
    @Test
    public void newGameAsksThenLoadsSceneZero() {
        Emu.startGame();
        // The title has already written the save record, so New game has something to wipe.
        assertNotNull(Emu.record("r"));
        Emu.tap(Emu.SOFT_LEFT);
        assertTrue(asking());
        Emu.tap(Emu.SOFT_RIGHT);
        assertFalse(asking());
        assertEquals(1, Emu.getInt("currentScreen"));

        Emu.tap(Emu.SOFT_LEFT);
        assertTrue(asking());
        // Only a press, so the loop below can start sampling the loading screen without first
        // waiting for frames.
        Emu.press(Emu.SOFT_LEFT);
        Emu.waitFor("currentScreen", 4);
        assertNull(Emu.record("r"));
        int last = 0;
        while (Emu.getInt("currentScreen") == 4) {
            // loadProgress must never go back while loading.
            int progress = Emu.getInt("loadProgress");
            assertTrue(progress >= last);
            last = progress;
            Emu.sleep(5);
        }
        assertEquals(5, Emu.getInt("currentScreen"));
        assertEquals(100, Emu.getInt("loadProgress"));
        assertEquals(0, Emu.getInt("currentScene"));
        assertNotNull(Emu.get("sceneData"));
        assertEquals(100, ((int[]) Emu.get(null, Emu.get("player"), "stats"))[0]);
    }
}
