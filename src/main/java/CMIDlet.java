/*
 * Owns the MIDlet lifecycle: instance keeps the first MIDlet started, and destroying it clears the
 * flag the game loop runs on.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first start shows the splash canvas; GameCanvas calls afterSplash and launch
 * once the splash is over.
 */
public class CMIDlet extends MIDlet {

    public static CMIDlet instance;

    protected void startApp() {
        // A later startApp, such as after a pause, finds instance set and starts nothing new.
        if (instance == null) {
            instance = this;
            new GameCanvas(this).startThread();
        }
    }

    /**
     * The record check whose result changeScreen(0) reads from noSaveRecord.
     */
    public void afterSplash() {
        GameCanvas.lacksSaveRecord();
    }

    public void launch() {
        // The no-argument canvas replaces whatever is on screen.
        Display.getDisplay(this).setCurrent(new GameCanvas());
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.running = false;
    }
}
