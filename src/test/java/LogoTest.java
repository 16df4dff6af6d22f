/*
 * Starts the test MIDlet bare, without waiting for the title, so screen 0 and its logos can be
 * watched.
 */
import java.util.ArrayList;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class LogoTest {

    /** On an empty record store the four logos come, then the title, and a slot-0 record is written. */
    @Test
    public void logosThenTitleWithSlotZeroRecord() {
        Emu.start("TestMIDlet");
        ArrayList seen = new ArrayList();
        long end = System.currentTimeMillis() + 15000;
        while (Emu.getInt("currentScreen") == 0 && System.currentTimeMillis() < end) {
            // Sampled every 5 ms; only distinct logo objects are kept, so a logo seen over many
            // samples counts once.
            Object logo = Emu.get("currentLogo");
            if (logo != null && !seen.contains(logo)) {
                seen.add(logo);
            }
            Emu.sleep(5);
        }
        assertEquals(1, Emu.getInt("currentScreen"));
        assertEquals(4, seen.size());
        assertNull(Emu.get("currentLogo"));
        // Store r holds a single byte, the saved slot, here 0.
        assertArrayEquals(new byte[]{0}, Emu.record("r"));
    }
}
