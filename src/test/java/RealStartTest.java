/*
 * Starts the real MIDlet, whose splash check ends it, and expects the emulator to move off CMIDlet
 * with no GameCanvas shown.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RealStartTest {

    /** Without the sealed splash resource the MIDlet ends at its splash check. */
    @Test
    public void startEndsAtSplashCheck() {
        Emu.start("CMIDlet");
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet().getClass().getName().equals("CMIDlet") && System.currentTimeMillis() < end) {
            Emu.sleep(20);
        }
        assertFalse(MIDletBridge.getCurrentMIDlet().getClass().getName().equals("CMIDlet"));
        Object shown = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().getCurrent();
        // A null current displayable also counts as no game shown.
        assertTrue(shown == null || !shown.getClass().getName().equals("GameCanvas"));
    }
}
