/*
 * Test harness around MicroEmulator: start boots a MIDlet headless with an in-memory record store,
 * the key methods feed key events to its display, and the reflection helpers read and write
 * GameCanvas statics through the MIDlet's class loader. frames and waitFor turn the game's own
 * counters into waits, so tests advance by painted frames instead of wall time.
 */
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Runs a MIDlet in MicroEmulator, headless and in-process, sends it keys and reads GameCanvas's
 * static state through the MIDlet's class loader.
 */
public class Emu {

    /**
     * Device key codes for the arrows, fire and the soft keys, which keyCodeToBit maps to input
     * bits.
     */
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;

    /**
     * The MIDlet started last; cls resolves classes through its loader.
     */
    static MIDlet midlet;

    public static void start(String midletClass) {
        System.setProperty("java.awt.headless", "true");
        // Records live in memory rather than on disk, and the app classpath adds the test classes
        // so TestMIDlet can be launched.
        Headless.main(new String[]{"--rms", "memory", "--appclasspath", "target/classes" + java.io.File.pathSeparator
                + "target/test-classes", midletClass});
        // Gives the emulator up to 10 seconds to report the running MIDlet; midlet stays null if
        // it never does.
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
            sleep(20);
        }
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the game behind the splash check and waits for the title screen. */
    public static void startGame() {
        start("TestMIDlet");
        waitFor("currentScreen", 1);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    public static void press(int code) {
        display().keyPressed(code);
    }

    public static void release(int code) {
        display().keyReleased(code);
    }

    /** A press and a release, which the game sees over two frames. */
    public static void tap(int code) {
        press(code);
        release(code);
        frames(3);
    }

    /** Holds a key for about n frames. */
    public static void hold(int code, int n) {
        press(code);
        frames(n);
        release(code);
        frames(2);
    }

    /** Waits until the game has painted n more frames; animTick restarts at each screen change. */
    public static void frames(int n) {
        int last = getInt("animTick");
        // The deadline grows with n: 10 seconds plus 100 ms per frame.
        long end = System.currentTimeMillis() + 10000 + n * 100;
        while (n > 0 && System.currentTimeMillis() < end) {
            sleep(5);
            int tick = getInt("animTick");
            // A drop in animTick means a screen change restarted it, so the new value counts
            // whole: last 40 and tick 3 count 3 frames.
            n -= tick < last ? tick : tick - last;
            last = tick;
        }
    }

    /** Waits for gameplay and for the end of its opening transition, which clears the keys. */
    public static void waitPlay() {
        waitFor("currentScreen", 5);
        long end = System.currentTimeMillis() + 10000;
        // overlayStates[2] stays nonzero while the opening transition runs.
        while (((Integer) element("overlayStates", 2)).intValue() != 0 && System.currentTimeMillis() < end) {
            sleep(10);
        }
    }

    public static Class cls(String name) {
        try {
            // Loading through the MIDlet's loader reaches the classes the emulator actually runs,
            // so the statics read here are the running game's.
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e.toString());
        }
    }

    static Field field(Class c, String name) throws Exception {
        // Searches superclasses too, so a Player's x, declared in GameObject, is found.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field of GameCanvas. */
    public static Object get(String name) {
        return get(cls("GameCanvas"), null, name);
    }

    public static Object get(Class c, Object target, String name) {
        try {
            // A null class means the target's own class is searched.
            return field(c == null ? target.getClass() : c, name).get(target);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    public static int getInt(Object target, String name) {
        return ((Number) get(null, target, name)).intValue();
    }

    public static int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    public static void set(String name, Object value) {
        try {
            field(cls("GameCanvas"), name).set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    public static Object element(String name, int index) {
        // Primitive elements come back boxed, an int as Integer.
        return Array.get(get(name), index);
    }

    public static Object call(String cls, String method, Class[] types, Object[] args) {
        try {
            // Only static methods declared on that class itself; getDeclaredMethod does not look
            // in superclasses.
            Method m = cls(cls).getDeclaredMethod(method, types);
            m.setAccessible(true);
            return m.invoke(null, args);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    public static void waitFor(String name, int value) {
        long end = System.currentTimeMillis() + 15000;
        while (getInt(name) != value) {
            if (System.currentTimeMillis() > end) {
                // After 15 seconds the failure reports the value the field still held.
                fail(name + " stayed " + getInt(name) + ", expected " + value);
            }
            sleep(10);
        }
    }

    /** The first record of a store, or null when the store does not exist. */
    public static byte[] record(String store) {
        try {
            // Passing false keeps a missing store from being created, so its absence shows as
            // null; an empty store gives an empty array.
            RecordStore rs = RecordStore.openRecordStore(store, false);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            byte[] data = re.hasNextElement() ? re.nextRecord() : new byte[0];
            rs.closeRecordStore();
            return data;
        } catch (RecordStoreNotFoundException e) {
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    /** Title menu item 1, "Продолжить", then the loading screen up to gameplay. */
    public static void continueGame() {
        // Moves right until item 1 is selected, relying on the menu wrapping.
        while (((Number) element("menuState", 0)).intValue() != 1) {
            tap(RIGHT);
        }
        tap(SOFT_LEFT);
        waitPlay();
    }

    /** Pause menu, then its item "В меню". */
    public static void quitToTitle() {
        // The soft key opens the pause menu; from its first item one UP reaches help and a second
        // UP the item that leaves for the title.
        tap(SOFT_LEFT);
        tap(UP);
        tap(UP);
        tap(FIRE);
    }

    public static int playerX() {
        return getInt(get("player"), "x");
    }

    public static int playerY() {
        return getInt(get("player"), "y");
    }

    /** The pool object of a scene entry, or -1. */
    public static int slot(int entry) {
        return ((Number) element("objectSlot", entry)).intValue();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
