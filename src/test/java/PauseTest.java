/*
 * Drives the pause menu: its first item resumes play, hiding the canvas in play pauses the game,
 * help returns to the pause menu, and the leave item unloads the scene.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PauseTest {

    static int screen() {
        return Emu.getInt("currentScreen");
    }

    static void show(Displayable d) {
        // Swaps the shown displayable and waits until the emulator reports it visible.
        Emu.display().setCurrent(d);
        long end = System.currentTimeMillis() + 10000;
        while (!d.isShown() && System.currentTimeMillis() < end) {
            Emu.sleep(10);
        }
        assertTrue(d.isShown());
    }

    /** Pause: continue, help and back, to the menu; hiding the canvas during play pauses. */
    @Test
    public void pauseMenuAndHide() {
        Emu.startGame();
        Emu.continueGame();
        Emu.tap(Emu.SOFT_LEFT);
        assertEquals(7, screen());
        Emu.tap(Emu.FIRE);
        assertEquals(5, screen());

        Displayable canvas = Emu.display().getCurrent();
        Form other = new Form("");
        show(other);
        // The first hide only moves started to 2 while play goes on; after the canvas is shown
        // again, a second hide opens the pause menu.
        Emu.waitFor("started", 2);
        assertEquals(5, screen());
        show(canvas);
        show(other);
        Emu.waitFor("currentScreen", 7);
        show(canvas);

        Emu.tap(Emu.UP);
        Emu.tap(Emu.FIRE);
        assertEquals(2, screen());
        Emu.tap(Emu.SOFT_RIGHT);
        assertEquals(7, screen());
        // The selection stays on help, so one UP now reaches the item that quitToTitle reaches
        // with two.
        Emu.tap(Emu.UP);
        Emu.tap(Emu.FIRE);
        assertEquals(1, screen());
        assertNull(Emu.get("sceneData"));
    }
}
