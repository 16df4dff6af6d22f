/*
 * Checks title menu wrapping, with menuState[0] as the selected item.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TitleMenuTest {

    static int item() {
        return ((Number) Emu.element("menuState", 0)).intValue();
    }

    /** Left and right wrap through the five title items. */
    @Test
    public void leftAndRightWrap() {
        Emu.startGame();
        assertEquals(0, item());
        Emu.tap(Emu.LEFT);
        // LEFT from the first item wraps to the last, 4; RIGHT from 4 returns to 0.
        assertEquals(4, item());
        Emu.tap(Emu.RIGHT);
        assertEquals(0, item());
        Emu.tap(Emu.RIGHT);
        Emu.tap(Emu.RIGHT);
        assertEquals(2, item());
        Emu.tap(Emu.LEFT);
        assertEquals(1, item());
    }
}
