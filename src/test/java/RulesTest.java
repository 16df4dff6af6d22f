/*
 * Calls GameCanvas rule methods by reflection on one running game: key codes to input bits,
 * rectangle overlap, view clamping and block masks. The tests share that game and set the map size
 * fields they need themselves.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RulesTest {

    /**
     * One start for the whole class; each test writes the map sizes it depends on first.
     */
    @BeforeClass
    public static void start() {
        Emu.startGame();
    }

    /**
     * keyCodeToBit is called as a static int method, boxed both ways.
     */
    static int bit(int keyCode) {
        return ((Integer) Emu.call("GameCanvas", "keyCodeToBit", new Class[]{int.class},
                new Object[]{Integer.valueOf(keyCode)})).intValue();
    }

    static boolean overlap(short[] a, short[] b) {
        return ((Boolean) Emu.call("GameCanvas", "rectsOverlap", new Class[]{short[].class, short[].class},
                new Object[]{a, b})).booleanValue();
    }

    /** Soft keys, arrows and the keypad reach the bits the screens test. */
    @Test
    public void keyCodes() {
        // Soft keys and fire take bits 12, 13 and 14; the keypad digits 2, 8, 4 and 5 alias up,
        // down, left and fire; unmapped keys give 0.
        assertEquals(4096, bit(Emu.SOFT_LEFT));
        assertEquals(8192, bit(Emu.SOFT_RIGHT));
        assertEquals(16384, bit(Emu.FIRE));
        assertEquals(16384, bit('5'));
        assertEquals(1, bit(Emu.UP));
        assertEquals(1, bit('2'));
        assertEquals(2, bit('8'));
        assertEquals(4, bit('4'));
        assertEquals(8, bit(Emu.RIGHT));
        assertEquals(0, bit('a'));
    }

    /** Touching edges and empty rectangles do not overlap. */
    @Test
    public void overlapRule() {
        // Rectangles are x0, y0, x1, y1 with the far edges exclusive: sharing x 16 is only
        // touching, and x0 equal to x1 is empty.
        short[] a = {0, 0, 16, 16};
        assertTrue(overlap(a, new short[]{15, 15, 30, 30}));
        assertFalse(overlap(a, new short[]{16, 0, 30, 16}));
        assertFalse(overlap(a, new short[]{0, 16, 16, 30}));
        assertFalse(overlap(a, new short[]{8, 8, 8, 12}));
    }

    /** The view stays on the map, whatever the camera point. */
    @Test
    public void viewClampsToMap() {
        Emu.set("mapWidthPx", Integer.valueOf(256));
        Emu.set("mapHeightPx", Integer.valueOf(384));
        // A far point clamps to 127 and 223 on this 256 by 384 map, a negative one to 0.
        Emu.call("GameCanvas", "setCamera", new Class[]{int.class, int.class}, new Object[]{Integer.valueOf(1000), Integer.valueOf(1000)});
        Emu.call("GameCanvas", "updateCamera", new Class[]{boolean.class}, new Object[]{Boolean.FALSE});
        assertEquals(127, Emu.getInt("viewX"));
        assertEquals(223, Emu.getInt("viewY"));
        Emu.call("GameCanvas", "setCamera", new Class[]{int.class, int.class}, new Object[]{Integer.valueOf(-50), Integer.valueOf(10)});
        Emu.call("GameCanvas", "updateCamera", new Class[]{boolean.class}, new Object[]{Boolean.FALSE});
        assertEquals(0, Emu.getInt("viewX"));
        assertEquals(0, Emu.getInt("viewY"));
    }

    static long mask(int x0, int y0, int x1, int y1) {
        // buildObjectMask turns a rectangle into a long of block bits; a shared bit means shared
        // blocks.
        return ((Long) Emu.call("GameCanvas", "buildObjectMask", new Class[]{short[].class},
                new Object[]{new short[]{(short) x0, (short) y0, (short) x1, (short) y1}})).longValue();
    }

    /** On a map taller than wide, an entry low on the map and a view over it share a block bit. */
    @Test
    public void tallMapLowerRows() {
        Emu.set("mapWidthPx", Integer.valueOf(256));
        Emu.set("mapHeightPx", Integer.valueOf(768));
        // A rectangle near y 600 on a 768-pixel map must set a bit, shared with a view around it
        // but not with one at the top.
        long entry = mask(0, 600, 24, 616);
        long view = mask(0, 520, 128, 680);
        assertTrue(entry != 0L);
        assertTrue((entry & view) != 0L);
        assertTrue((entry & mask(0, 0, 128, 160)) == 0L);
    }
}
