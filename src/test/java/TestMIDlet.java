/*
 * Writes started and midlet into GameCanvas's private statics by reflection, then runs CMIDlet's
 * afterSplash and launch directly, skipping the splash canvas and its thread.
 */
import java.lang.reflect.Field;

/**
 * Test-only MIDlet: it starts the game behind the splash check, the way startMidlet() does once
 * the splash is over.
 */
public class TestMIDlet extends CMIDlet {

    protected void startApp() {
        instance = this;
        try {
            Field started = GameCanvas.class.getDeclaredField("started");
            started.setAccessible(true);
            started.setInt(null, 1);
            Field midlet = GameCanvas.class.getDeclaredField("midlet");
            midlet.setAccessible(true);
            midlet.set(null, this);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        // The record check runs before the game canvas is shown, as it does after the splash.
        afterSplash();
        launch();
    }
}
