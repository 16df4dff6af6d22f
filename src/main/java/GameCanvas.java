/*
 * Runs a small J2ME game on a 128x160 Nokia full-screen canvas as a frame-by-frame screen state
 * machine. Each paint reads one queued key snapshot, runs the current screen's update, and draws
 * that screen only if the update left it current; changeScreen runs the leaving screen's exit hook
 * and the new screen's enter hook. Loading a scene is spread over about 100 frames (unload, map,
 * animations, scene records), after which loadGame fills an 80-entry object pool whose active and
 * free lists are index-linked arrays. Each gameplay frame activates the scene objects whose bounds
 * meet the view, found through 256-pixel block bitmasks, then updates them and moves the camera.
 * Before any of this, the MIDlet constructor decrypts a bundled resource into a splash image and a
 * string table, and run shows the splash for a fixed counted time before handing control to the
 * MIDlet.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all game state is static and is shared between the UI thread's key callbacks and the
 * thread running run; the instance fields hold splash, RC4 and SHA-1 working state plus the two
 * hide flags.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    /**
     * When true, every map sprite loaded by loadMap gets setDebug(true).
     */
    public static boolean debugMode = false;

    /**
     * 逻辑帧延时
     */
    public static long frameDelay = 30L;

    /**
     * Read from the scene header by loadScene.
     */
    public static short sceneFlags;

    /**
     * The Graphics of the current paint call; drawMap, drawLines, drawTransition and drawSlideBars
     * draw through it rather than through a parameter, so they only work inside paint.
     */
    public static Graphics screenGraphics;

    public static DirectGraphics directGraphics;

    /**
     * The game loop in run ends once exitApp clears this.
     */
    public static boolean running;

    /**
     * Screen ids: 0 logos, 1 title menu, 2 help, 3 about, 4 loading, 5 gameplay, 7 pause menu, 8
     * blank, 9 continue prompt, 16 exit prompt, 100 congratulations; -1 before the first
     * changeScreen.
     */
    public static int currentScreen;

    /**
     * Set by changeScreen to the screen being left; the help and exit-prompt screens read it to
     * return to where they were opened from.
     */
    public static int prevScreen;

    public static int nextScreen;

    /**
     * Kept beside currentScene so unloadScene can free what the old scene used; both are -1 after
     * a return to the title.
     */
    public static int prevScene;

    public static int currentScene;

    public static Image currentLogo;

    /**
     * Frames spent on the current screen; changeScreen resets it, and the logo and gameplay
     * screens count it up.
     */
    public static int screenTimer;

    public static boolean soundOn;

    public static boolean vibrateOn;

    public static int difficulty;

    public static Image[] bgImages = new Image[1];

    /**
     * Counts only frames painted while the gameplay screen is current.
     */
    public static int frameCounter;

    public static long lastFrameTime;

    public static Player player;

    public static int playerEntry = 0;

    /**
     * Indexed by animation id below animCount; an entry stays null until a scene that lists it is
     * loaded.
     */
    public static Animation[] animations;

    public static Sprite[] sprites = new Sprite[50];

    public static byte[] cfgByte3;

    public static int sceneObjectCount;

    /**
     * All object records of the loaded scene as one short array; object i starts at
     * objectIndex[i], and its flag word sits at sceneData[2 + objectIndex[i]].
     */
    public static short[] sceneData;

    /**
     * Start of each object record inside sceneData, counted in shorts; it has sceneObjectCount + 1
     * entries, so the last one marks the end of the data.
     */
    public static short[] objectIndex;

    public static byte[] cfgByte1;

    public static byte[] cfgByte2;

    /**
     * For each scene object, the pool index of the GameObject currently standing for it, or -1
     * while it is inactive.
     */
    public static short[] objectSlot;

    /**
     * For each scene object, the block mask built once from its bounds in loadGame and compared
     * with the view's mask every frame.
     */
    public static long[] objectMask;

    // object pool: doubly linked active list and free list
    public static int[] nextLink = new int[80];

    /**
     * A list head always has prevLink -1; acquireObject relies on this for the free head it takes.
     */
    public static int[] prevLink = new int[80];

    /**
     * Head of the active list, newest acquisition first; -1 when nothing is active.
     */
    public static int firstActive;

    /**
     * Head of the free list; -1 means all 80 entries are in use, and acquireObject then returns
     * null.
     */
    public static int freeHead;

    /**
     * Rebuilt every frame by drawObjects as a singly linked list of pool indexes sorted by layer.
     */
    public static int[] drawOrder = new int[80];

    /**
     * Shared by two loops: drawObjects walks the draw order with it, and updateAllObjects stores
     * the next active index in it before updating the current object.
     */
    public static int drawCursor;

    public static GameObject[] objects = new GameObject[80];

    public static boolean fullRedraw = true;

    public static boolean autoRepeat = true;

    public static byte lastKey = -1;

    /**
     * Frames since the last screen change; the column transition uses it as its frame number.
     */
    public static int animTick;

    public static boolean dirty = false;

    /**
     * In the snapped camera mode, 1 puts the one-pixel camera offset on Y and any other value puts
     * it on X.
     */
    public static byte orientation = 1;

    public static byte saveMode;

    public static Image logo1;

    public static Image logo2;

    public static Image logo3;

    public static Image logo4;

    // menu state: [selected index, item count, layout (0 = horizontal, 1 = vertical)]
    private static byte[] menuState = new byte[3];

    /**
     * The order matters: updateTitleInput treats selection 0 as new game, 1 continue, 2 help, 3
     * about and 4 the exit prompt.
     */
    private static final String[] mainMenuItems = new String[]{"Новая игра", "Продолжить", "Справка", "Авторы", "Выход"};

    /**
     * Set when continue is chosen without a save; the title then shows only an empty notice until
     * any key is pressed.
     */
    public static boolean noSaveData;

    /**
     * Checked at the start of each paint after the splash, which then calls exitApp.
     */
    public static boolean exitRequested;

    /**
     * Set when new game is chosen while a save exists; the title then waits for confirm or back.
     */
    public static boolean newGameAsk;

    private static final String[] okCancelLabels = new String[]{"ОК", "Назад", "Отмена"};

    public static byte loadMode;

    /**
     * Vertical layout, so up and down move through the three pause entries.
     */
    private static byte[] pauseState = new byte[3];

    private static final String[] pauseLabels = new String[]{"Продолжить", "В меню", "Помощь"};

    /**
     * Frames left on the congratulations screen, counted down in drawCongrats.
     */
    public static int greetTimer;

    private static boolean pauseFlag;

    /**
     * Edge code that stops the bar effect: 0 width reaches zero, 1 width reaches full, 2 height
     * goes below zero, 3 height reaches full.
     */
    private static int effectEndA;

    /**
     * Uses the same edge codes as effectEndA, but reaching the edge sets effectDone instead of
     * stopping the effect.
     */
    private static int effectEndB;

    /**
     * 0 grows the bar from the box's top-left corner; any other value shrinks it toward the
     * bottom-right corner.
     */
    private static int effectDir;

    private static int effectH;

    private static int effectW;

    private static int effectBarH;

    private static int effectBarW;

    /**
     * When false, the box position is in map coordinates and is shifted by the view; when true, it
     * is used as screen coordinates.
     */
    private static boolean effectVertical;

    private static int effectX;

    private static int effectY;

    private static int effectStepW;

    private static int effectStepH;

    private static int effectColor;

    private static boolean effectActive;

    private static boolean effectDone;

    public static boolean hasExtra = false;

    /**
     * The point the view is centred on, in map pixels; updateCamera puts it at screen position
     * (64, 80) unless a map edge stops the view.
     */
    public static int cameraX = 64;

    public static int cameraY = 80;

    /**
     * Top-left corner of the visible 128x160 area, in map pixels.
     */
    public static int viewX;

    public static int viewY;

    /**
     * {left, top, right, bottom} of the view, refreshed at the end of updateCamera and used to
     * decide which objects are active.
     */
    public static short[] viewBounds = new short[4];

    public static final int[] rotateIndexMap = new int[]{0, 6, 3, 5, 2, 1, 7, 4};

    public static final int[] rotateAngles = new int[]{0, 90, 180, 270, 8192, 16384, 8282, 8462};

    /**
     * Runs from 0 to 100; advanceLoading runs a heavy loading step on certain values and otherwise
     * just counts up.
     */
    private static int loadProgress;

    public static int sceneCount;

    /**
     * sceneCount + 1 byte offsets of each scene's record in the scenes resource.
     */
    public static int[] sceneOffsets;

    public static int animCount;

    public static int cfgCount;

    /**
     * Two longs per scene: animation i below 64 is bit 63 - i of the first long, and animation i
     * from 64 up is bit 127 - i of the second.
     */
    public static long[] animMasks;

    public static int sceneFlagsTemp;

    /**
     * Read from the scene header; bit 1 makes initObjects rebuild the pool, and bit 1 or bit 2
     * makes the camera glide instead of snap.
     */
    public static int sceneTriggers;

    /**
     * Holds the scene data copied by saveState for restoreState; a scene with more than 4000
     * shorts of object data does not fit.
     */
    public static short[] backupData = new short[4000];

    /**
     * Entries 0..17 mirror player.stats, but only when saveMode is 1. Entries 18..24
     * mirror savedExtra[0..6].
     */
    public static int[] savedVars = new int[25];

    public static int saveVersion = 1;

    /**
     * The scene index kept in the one-byte record of store "r"; values above 127 come back
     * negative because it is stored as a signed byte.
     */
    public static int savedSlot = 0;

    /**
     * Set when the canvas is hidden while the title is showing; showNotify only clears it.
     */
    public boolean pausedByHide;

    /**
     * Set when the canvas is hidden during gameplay, which also opens the pause menu; showNotify
     * only clears it.
     */
    public boolean pausedByShow;

    public static int lastKeyCode;

    /**
     * Five ints per queued line: the color, then x1, y1, x2, y2 in map coordinates; there is room
     * for six lines.
     */
    public static int[] lineBuf = new int[30];

    /**
     * Number of queued lines; drawLines brings it back to 0 in each game frame.
     */
    public static int lineCount;

    /**
     * Progress of the letterbox bars, capped at 8 when drawn; see drawSlideBars.
     */
    public static int slideOffset;

    public static int slideDir;

    public static int[] frameOverlayStates;

    /**
     * One entry per index 0..18. setOverlayState ignores other indexes, and paint publishes this
     * same array as frameOverlayStates.
     */
    private static int[] overlayStates = new int[19];

    /**
     * Entries 0..6 are saved and restored with the scene; entry 4 counts the pickups added by
     * addPickup.
     */
    public static int[] savedExtra = new int[14];

    /**
     * While nonzero, addPickup does not add to the pickup count.
     */
    public static int pickupTimer;

    /**
     * addPickup sets it to 20 only when it is 0.
     */
    public static int flashTimer;

    public static int hudHeight = 120;

    public static boolean hudVisible = true;

    public static int stageIndex = 1;

    public static int pendingCount = 0;

    public static int maxHealth = 10;

    public static int lives = 3;

    public static int roundTime = 20;

    public static byte[][] paletteBuf = new byte[1][16];

    public static boolean[] flagArray = new boolean[1];

    public static boolean noSaveRecord;

    public static Random random = new Random();

    public static int scrollOffset = 0;

    /**
     * Key bits of the snapshot used for the current frame.
     */
    public static int keysHeld;

    /**
     * Bits that went down between the previous frame's snapshot and this one.
     */
    public static int keysPressedNow;

    /**
     * Bits that went up between the previous frame's snapshot and this one.
     */
    public static int keysReleasedNow;

    /**
     * Bits pressed again soon after the same press; set for one frame only.
     */
    public static int keysTapped;

    /**
     * The press that opened the current tap window, or 0 once a tap has been taken.
     */
    public static int keysLastPressed;

    /**
     * Frames since the press that opened the tap window.
     */
    public static int tapTimer;

    /**
     * Live key state, changed by the key callbacks rather than by the frame loop.
     */
    public static int keyMask;

    /**
     * Ring buffer holding one keyMask snapshot per key event, so a press and a release inside one
     * frame still show up on separate frames.
     */
    private static int[] keyQueue = new int[6];

    /**
     * Next write position of the key ring.
     */
    private static int queueTail;

    /**
     * Next read position of the key ring; equal to queueTail when the ring is empty.
     */
    private static int queueHead;

    /**
     * mapCols * tileW, set by loadMap; the camera clamp and the block masks depend on it.
     */
    public static int mapWidthPx;

    public static int mapHeightPx;

    public static int mapCols;

    public static int mapRows;

    public static int mapLayers = 3;

    /**
     * One byte per cell, row by row; -1 is an empty cell, and any other value is an unsigned tile
     * type.
     */
    public static byte[] tileMain;

    /**
     * Second tile layer, drawn over tileMain with the same encoding.
     */
    public static byte[] tileAux;

    /**
     * Collision codes per cell after loadMap's remapping; getTileType reads them.
     */
    public static byte[] tileFlags;

    private static byte animTypeCount;

    /**
     * Sprites of the main tile set; drawTiles picks one per cell through the two index tables.
     */
    private static Sprite[] animSprites;

    /**
     * Pairs of (sprite index, action), addressed by the pair index found in tileMainIdxB.
     */
    private static byte[] tileMainIdx;

    /**
     * Pairs of (pair index, frame), one per main tile type.
     */
    private static byte[] tileMainIdxB;

    private static byte animAuxCount;

    /**
     * The aux layer's sprites and its two index tables mirror those of the main layer.
     */
    private static Sprite[] animAuxSprites;

    private static byte[] tileAuxIdx;

    private static byte[] tileAuxIdxB;

    /**
     * Tile size in pixels from the map header; drawTiles spaces cells by tileW and tileH.
     */
    public static byte tileW;

    public static byte tileH;

    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * With 16-pixel tiles, 9 columns and 11 rows cover the 128x160 screen plus one partly shown
     * tile at the scroll offset.
     */
    public static int viewCols = 9;

    public static int viewRows = 11;

    public static boolean hideMap = false;

    /**
     * High bits of the last in-map tile read by getTileType.
     */
    public static int tileHigh;

    public static String[] helpLines;

    public static String[] aboutLines;

    public static String helpResource = "/bin/help_about.bin";

    /**
     * Twenty entries filled by loadSplash from the first 80 decrypted bytes, then changed one per
     * splash frame in paint.
     */
    private static String[] strings = new String[20];

    /**
     * Encrypted resource read by the static initializer; loadSplash replaces it with the decrypted
     * bytes and then drops it.
     */
    private static byte[] blobData = new byte[3213];

    private int stringIndex = 0;

    /**
     * Time credited for each splash frame.
     */
    private int frameMs;

    /**
     * Splash length in credited milliseconds; with frameMs at 64 and maxTime at 2048, the splash
     * lasts 32 shown frames.
     */
    private long maxTime;

    /**
     * Credited splash time; it keeps its final value afterwards and is read by the checkTamper
     * methods.
     */
    private static long elapsed;

    private static MIDlet midlet;

    private Image splash;

    /**
     * Required value of the first byte of the encrypted resource.
     */
    private byte flagByte = 2;

    /**
     * RC4 permutation; i and j are its two indexes, carried between rc4Crypt calls.
     */
    private final byte[] rc4State = new byte[256];

    private int i;

    private int j;

    /**
     * Running SHA-1 state words, set by shaInit and updated per block.
     */
    private int shaH0;

    private int shaH1;

    private int shaH2;

    private int shaH3;

    private int shaH4;

    /**
     * Bits hashed through full blocks so far.
     */
    private long shaCount;

    /**
     * Bytes waiting in shaBlock until a full 64-byte block is ready.
     */
    private int shaBufLen;

    private byte[] shaBlock;

    private int[] shaWords;

    /**
     * 0 during the splash, 1 after it, and 2 after the first hideNotify that follows; openResource
     * returns null and now returns 0 while it is 0.
     */
    private static int started = 0;

    /**
     * Compared by the checkTamper methods with hashName results minus elapsed.
     */
    private static int keyHash0 = 1760009450;
    private static long keyHash1 = -270746416L;
    private static int keyHash2 = 3173054;
    private static long keyHash3 = 466668252L;
    private static int keyHash4 = 1402502940;
    private static long keyHash5 = 1204128796L;
    private static int keyHash6 = -380046988;
    private static long keyHash7 = -500986963L;
    private static int keyHash8 = -136150828;
    private static long keyHash9 = 1402502940L;
    private static int keyHash10 = 2080603819;
    private static long keyHash11 = -108681091L;
    private static int keyHash12 = 19526;
    private static long keyHash13 = 1402502940L;
    private static int keyHash14 = -136150828;
    private static long keyHash15 = 1788025160L;
    private static int keyHash16 = -118880052;
    private static long keyHash17 = -1357843586L;
    private static int keyHash18 = -72193853;
    private static long keyHash19 = -1597112596L;

    static {
        // The main menu uses layout 0 (left and right keys); the pause menu uses layout 1 (up and
        // down).
        initMenuState(menuState, mainMenuItems.length, 0);
        initMenuState(pauseState, pauseLabels.length, 1);
        try {
            // The resource is read in one call; any failure is ignored and leaves blobData
            // zero-filled, which decryptBlob then rejects because its first byte does not match
            // flagByte.
            InputStream in = "".getClass().getResourceAsStream("/_bb");
            in.read(blobData);
            in.close();
        } catch (Exception e) {
        }
    }

    private static void initMenuState(byte[] state, int count, int layout) {
        // The selection starts at the first item.
        state[0] = 0;
        state[1] = (byte) count;
        state[2] = (byte) layout;
    }

    // returns -1 when confirmed, -2 when backed out, 0 otherwise
    private static int menuNavigate(byte[] state) {
        int result = 0;
        // Layout 0 steps with left (bit 4) and right (bit 8), and layout 1 with up (bit 1) and
        // down (bit 2); both wrap, so with 5 items a step back from 0 gives 4 and a step forward
        // from 4 gives 0.
        if (state[2] == 0 && isPressedNow(4) || state[2] == 1 && isPressedNow(1)) {
            state[0] = --state[0] < 0 ? (byte) (state[1] - 1) : state[0];
        }
        if (state[2] == 0 && isPressedNow(8) || state[2] == 1 && isPressedNow(2)) {
            state[0] = ++state[0] > state[1] - 1 ? (byte) 0 : state[0];
        }
        // Bit 20480 is 4096 | 16384, so either the left soft key or the centre key confirms; 8192,
        // the right soft key, backs out.
        if (isPressedNow(20480)) {
            result = -1;
        } else if (isPressedNow(8192)) {
            result = -2;
        }
        return result;
    }

    public static boolean hasFlag(byte flag) {
        return (sceneTriggers & flag) != 0;
    }

    /**
     * Used after the splash: loadConfig and loadHelpText read through openResource, which returns
     * null while started is 0. The screen ids start at -1, so the first changeScreen runs no exit
     * hook, and the logo screen is entered before the game-loop thread starts painting.
     */
    public GameCanvas() {
        pausedByHide = false;
        pausedByShow = false;
        running = true;
        nextScreen = -1;
        currentScreen = -1;
        prevScreen = -1;
        loadConfig();
        changeScreen(0);
        new Thread(this).start();
        loadHelpText();
    }

    public static void initObjects() {
        // Only scenes with trigger bit 1 rebuild the pool: all 80 entries become fresh Actors and
        // entry 0 becomes the Player, which is created once and kept across scenes.
        // initObjectLists dereferences every entry, so the pool must be filled before it runs.
        if (hasFlag((byte) 1)) {
            for (int i = 0; i < objects.length; i++) {
                objects[i] = new Actor();
            }
            if (player == null) {
                player = new Player();
            }
            objects[0] = player;
        }
    }

    public static void setPhase(int index) {
    }

    private static void loadLogos() {
        logo1 = loadImage("logo_1", false);
        logo2 = loadImage("logo_2", false);
        logo3 = loadImage("logo_3", false);
        logo3 = loadImage("logo_3", false);
        logo4 = loadImage("logo_4", false);
    }

    private static void unloadLogos() {
        logo1 = null;
        logo2 = null;
        logo3 = null;
        logo4 = null;
        currentLogo = null;
    }

    private static void updateLogo() {
        // Each logo owns a 20-frame window ending at frames 20, 40, 60 and 80, and a missing logo
        // hands its window to the next loaded one; with logo1 absent, logo2 shows from frame 1 to
        // frame 39. Frame 80 moves to the title.
        screenTimer++;
        if (screenTimer < 20 && logo1 != null) {
            currentLogo = logo1;
        } else {
            if (screenTimer < 40 && logo2 != null) {
                currentLogo = logo2;
            } else {
                if (screenTimer < 60 && logo3 != null) {
                    currentLogo = logo3;
                } else {
                    if (screenTimer < 80 && logo4 != null) {
                        currentLogo = logo4;
                    } else {
                        changeScreen(1);
                    }
                }
            }
        }
    }

    private static void drawLogo(Graphics g) {
        // Anchor 3 centres the image at the screen centre, on white.
        clearScreen(g, 16777215);
        g.drawImage(currentLogo, 64, 80, 3);
    }

    private static void resetMenu() {
        // With both ids at -1, the next setScene records -1 as the previous scene.
        currentScene = -1;
        prevScene = -1;
        clearInput();
    }

    private static void unloadBackground() {
        clearBackground();
        currentLogo = null;
    }

    private static void updateTitle() {
        updateTitleInput();
    }

    public static boolean lacksSaveRecord() {
        // Opening without create throws when store "r" does not exist; the exception is swallowed
        // and the result stays true.
        noSaveRecord = true;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("r", false);
            if (rs != null) {
                noSaveRecord = false;
                rs.closeRecordStore();
            } else {
                noSaveRecord = true;
            }
        } catch (Exception e) {
        }
        return noSaveRecord;
    }

    private static final void updateTitleInput() {
        // Three modes, checked in order: the empty-save notice, the new-game confirmation, and
        // then the menu itself.
        if (noSaveData) {
            if (anyKeyPressed()) {
                noSaveData = false;
            }
            return;
        }
        if (newGameAsk) {
            // Confirm (left soft or centre key) wipes the save store and starts scene 0; back
            // returns to a freshly reset title.
            if (!isPressedNow(4096) && !isPressedNow(16384)) {
                if (isPressedNow(8192)) {
                    newGameAsk = false;
                    changeScreen(1);
                }
            } else {
                newGameAsk = false;
                resetProgress();
                deleteStore("r");
                // gotoScene already switches to loading; the second changeScreen(4) runs the
                // loading enter hook again, which only zeroes the progress.
                gotoScene(0);
                changeScreen(4);
            }
            return;
        }

        // Only confirmation is handled here, so backing out on the title does nothing.
        switch (menuNavigate(menuState)) {
            case -1:
                switch (menuState[0]) {
                    case -2:
                        exitRequested = true;
                        try {
                            CMIDlet.instance
                                    .platformRequest("http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel");
                        } catch (ConnectionNotFoundException e) {
                        }
                        break;
                    case 0:
                        // lacksSaveRecord() is false when a save exists, so starting over asks
                        // first.
                        if (!lacksSaveRecord()) {
                            newGameAsk = true;
                            break;
                        }
                        // No save exists here. writeSaveRecord writes the freshly reset slot 0,
                        // which creates the record.
                        resetProgress();
                        writeSaveRecord();
                        loadMode = 0;
                        gotoScene(0);
                        changeScreen(4);
                        break;
                    case 1:
                        // A save exists. Its slot is read and that scene is loaded. loadMode 1
                        // makes finishLoading write the record back after loading.
                        if (!lacksSaveRecord()) {
                            loadMode = 1;
                            readSaveRecord();
                            gotoScene(savedSlot);
                            break;
                        }
                        noSaveData = true;
                        break;
                    case 2:
                        //HELP SCREEN
                        changeScreen(2);
                        break;
                    case 3:
                        //ABOUT SCREEN
                        changeScreen(3);
                        break;
                    // Exit opens a confirmation screen instead of quitting at once.
                    case 4:
                        changeScreen(16);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    private static void drawTitle(Graphics g) {
        // All drawing assumes the fixed 128x160 screen.
        clearScreen(g, 0);
        g.setColor(623369);
        g.drawString("Спецназ 3", 20, 45, 36);
        g.drawString("Терминатор", 108, 65, 40);
        // Rects are {id, x, y, width, height}; with anchor 17 the selected item is centred at (64,
        // 135).
        int[][] items = {
            {-1, 24, 135, 80, 20}, {-1, 106, 98, 14, 13}, {-1, 8, 99, 14, 13}
        };
        g.setColor(16777215);
        if (noSaveData) {
            // The empty notice replaces the whole title screen.
            clearScreen(g, 0);
            screenGraphics.setClip(0, 0, 128, 160);
            screenGraphics.setColor(16777215);
            screenGraphics.drawString("Пусто.", 64, 80, 17);
            return;
        }

        drawText(g, "<< " + mainMenuItems[menuState[0]] + " >>", items[0], 17);

        // The confirmation clears and redraws over the menu that was just drawn.
        if (newGameAsk) {
            clearScreen(g, 0);
            int x = 64;
            // Anchor 33 puts the bottom of the text one font height above the screen centre.
            int y = 80 - FontConfig.font.getHeight();
            g.setClip(0, 0, 128, 160);
            g.setColor(0xff0000);
            g.drawString("Новая игра?", x, y, 33);
            // Anchor 0 is treated as top-left.
            g.drawString("ОК", 10, 145, 0);
            g.drawString("Отмена", 98, 145, 0);
        }
    }

    private static void enterHelp() {
    }

    private static void exitHelp() {
    }

    private static void updateHelp() {
        // Only back is handled: it returns to the title when help was opened from there, and
        // otherwise to the pause menu, the other screen that opens help.
        switch (readKeyEvent()) {
            case -2:
                if (prevScreen == 1) {
                    changeScreen(1);
                } else {
                    changeScreen(7);
                }
                break;
            default:
                break;
        }
    }

    private static void drawHelp(Graphics g) {
        int y;
        clearScreen(g, 0);
        int[][] items = {
            {-1, 77, 8, 46, 18}, {-1, 4, 15, 120, 125}, {-1, 41, 29, 46, 18}, {-1, 84, 99, 40, 18}, {-1, 4, 100, 40, 18}
        };
        g.setColor(4258048);
        // drawWrappedText returns the bottom of the text without the scroll offset; subtracting 47
        // (29 + 18) and comparing with 90 sets the scroll limit. For a text bottom of 200, y is
        // 153, and scrollOffset may go from 0 down to -63.
        y = drawWrappedText(g, helpLines[0], scrollOffset, items[1], 20, 0) - (items[2][2] + items[2][4]);

        // A down marker shows while the text can still scroll, and an up marker while it is
        // scrolled away from the top.
        if (scrollOffset > 90 - y) {
            g.drawString("︾", 59, 145, 0);
        }

        if (scrollOffset < 0 && scrollOffset >= 90 - y) {
            g.drawString("︽", 59, 0, 0);
        }
        // Scrolling happens in the draw step: holding down moves the text up 5 pixels a frame and
        // clamps at the limit, and holding up moves it back in steps of 5 until 0. changeScreen
        // zeroes scrollOffset, so help always opens at the top.
        if (isHeld(2)) {
            if (scrollOffset > 90 - y) {
                scrollOffset -= 5;
            } else {
                scrollOffset = 90 - y;
            }
        } else if (isHeld(1)) {
            if (scrollOffset < 0) {
                scrollOffset += 5;
            }
        }
        g.setClip(0, 0, 128, 160);
        g.setColor(16777215);
        g.drawString("Назад", 98, 145, 0);
    }

    private static void enterAbout() {
    }

    private static void exitAbout() {
    }

    private static void updateAbout() {
        // Back always returns to the title.
        switch (readKeyEvent()) {
            case -2:
                changeScreen(1);
                break;
            default:
                break;
        }
    }

    private static void drawAbout(Graphics g) {
        int y;
        clearScreen(g, 0);
        int[][] items = {
            {-1, 77, 8, 46, 18}, {-1, 4, 15, 120, 130}, {-1, 41, 29, 46, 18}, {-1, 84, 99, 40, 18}, {-1, 4, 130, 40, 18}
        };
        g.setColor(4258048);
        // Same scroll handling as the help screen, with a taller text area.
        y = drawWrappedText(g, aboutLines[0], scrollOffset, items[1], 20, 0) - (items[2][2] + items[2][4]);

        if (scrollOffset > 90 - y) {
            g.drawString("︾", 59, 145, 0);
        }

        if (scrollOffset < 0 && scrollOffset >= 90 - y) {
            g.drawString("︽", 59, 0, 0);
        }
        if (isHeld(2)) {
            if (scrollOffset > 90 - y) {
                scrollOffset -= 5;
            } else {
                scrollOffset = 90 - y;
            }
        } else if (isHeld(1)) {
            if (scrollOffset < 0) {
                scrollOffset += 5;
            }
        }
        g.setClip(0, 0, 128, 160);
        g.setColor(16777215);
        g.drawString("Назад", 98, 145, 0);
    }

    private static void resetLoading() {
        loadProgress = 0;
    }

    private static void exitLoading() {
    }

    /**
     * One loading step per frame. Reaching 100 hands over to finishLoading in the same frame.
     */
    private static void updateLoading() {
        int progress = advanceLoading();
        if (progress >= 100) {
            finishLoading();
        }
    }

    private static void drawLoadingScreen(Graphics g) {
        clearScreen(g, 0);
        switch (loadMode) {
            default:
                drawLoadingBar(g);
                break;
        }
    }

    private static void drawLoadingBar(Graphics g) {
        // The bar width scales progress to the screen width, so 50 gives 64 pixels; the color's
        // 0x80 alpha byte makes the bar half transparent through DirectGraphics.
        fillAlphaRect(g, 0, 148, loadProgress * 128 / 100, 10, 0x80ffffff);
        g.setColor(16777215);
        g.drawString("Загрузка ..." + loadProgress, 64, 158, 33);
    }

    private static void enterGameplay() {
        clearInput();
    }

    private static void exitGameplay() {
    }

    private static void updateGameplay() {
        // Objects update first; then the left soft key opens the pause menu.
        screenTimer++;
        updateAllObjects();
        if (isPressedNow(4096)) {
            changeScreen(7);
        }
    }

    public static final void drawGame(Graphics g) {
        // The order sets the stacking: map and objects, then queued lines, then the transition and
        // effect overlays, and the health bar on top.
        clearScreen(g, 0);
        drawWorld(g);
        drawLines();
        drawOverlay(g);

        g.setClip(0, 0, 128, 160);
        g.setColor(0);
        // The outline leaves 100 pixels inside, and player.stats[0] is drawn as a fill width in
        // pixels.
        g.drawRect(4, 4, 101, 6);
        g.setColor(255, 0, 0);
        g.fillRect(5, 5, player.stats[0], 5);
    }

    // sorts the visible active objects by layer and draws them
    public static void drawObjects(Graphics g) {
        // Insertion sort into the drawOrder list: each visible active object is placed after all
        // objects of a lower layer, so lower layers draw first and end up behind.
        int first = -1;

        for (int i = firstActive; i >= 0; i = nextLink[i]) {
            int priority = objects[i].layer;
            // Negative layers are never drawn; an object must also pass hasFlags with the
            // 0x80000008 bits.
            if (priority >= 0 && objects[i].hasFlags(-2147483640)) {
                int current = first;
                int before = -1;
                // The walk stops at the first equal layer, so a later object is placed in front of
                // equal ones; since acquisition pushes to the front of the active list, among
                // equal layers the more recently acquired object draws later, on top.
                while (current >= 0 && objects[current].layer < priority) {
                    before = current;
                    current = drawOrder[current];
                }
                if (before < 0) {
                    first = i;
                } else {
                    drawOrder[before] = i;
                }
                drawOrder[i] = current;
            }
        }

        for (drawCursor = first; drawCursor >= 0; drawCursor = drawOrder[drawCursor]) {
            objects[drawCursor].draw(g);
        }
    }

    private void drawGameplay(Graphics g) {
        // The menu label is drawn after the whole game frame.
        drawGame(g);
        g.setClip(0, 0, 128, 160);
        g.drawString("Меню", 5, 145, 0);
    }

    public static void drawWorld(Graphics g) {
        // The map goes through screenGraphics, which paint sets to the same Graphics passed here.
        drawMap(screenGraphics, viewX, viewY);
        drawObjects(g);
    }

    public static void refreshView() {
        unloadMap();
    }

    private static void enterPauseMenu() {
        clearInput();
    }

    private static void exitPauseMenu() {
    }

    private static final void updatePauseMenu() {
        // Back or the first entry resumes play without reloading, because gameplay state stays in
        // the static fields. The second entry unloads the scene with its animations and returns to
        // the title. The third opens help, whose back returns here because prevScreen is then 7.
        switch (menuNavigate(pauseState)) {
            case -2:
                changeScreen(5);
                break;
            case -1:
                switch (pauseState[0]) {
                    case 0:
                        changeScreen(5);
                        return;
                    case 1:
                        unloadScene(true);
                        changeScreen(1);
                        return;
                    case 2:
                        changeScreen(2);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    public static final void drawCongrats(Graphics g) {
        // The countdown runs in the draw step: greetTimer must be set before switching to screen
        // 100, and a value of 0 or less leaves after the first frame. Screen 100 has no enter or
        // exit hook in changeScreen.
        clearScreen(g, 0);
        g.setColor(16777215);
        g.drawString("Поздравляю!", 64, 80, 33);
        if (--greetTimer <= 0) {
            unloadScene(true);
            loadBackground(0);
            changeScreen(1);
        }
    }

    private static final void drawPauseMenu(Graphics g) {
        clearScreen(g, 0);
        drawGame(g);
        int[][] items = {
            {-1, 0, 6, 138, 116}, {-1, 44, 23, 40, 20}, {-1, 24, 45, 80, 20}, {-1, 24, 66, 80, 20}, {-1, 24, 88, 80, 20}
        };
        // A translucent panel goes over the game frame; the selected entry is drawn red and the
        // others white.
        fillAlphaRect(g, items[0][1], items[0][2], items[0][3], items[0][4], 1431534086);
        for (int i = 0; i < pauseLabels.length; i++) {
            g.setColor(16777215);
            if (i == pauseState[0]) {
                g.setColor(16711680);
            }
            drawText(g, pauseLabels[i], items[2 + i], 17);
        }
    }

    private static void enterBlank() {
        // Clears input, reloads the background image and drops the map.
        clearInput();
        loadBackground(0);
        refreshView();
    }

    private static void exitBlank() {
    }

    private static final void updateBlank() {
    }

    private static final void drawBlank(Graphics g) {
    }

    private static void enterContinuePrompt() {
        System.out.println("game continue");
        clearInput();
    }

    public static final void setPaused(boolean pause) {
        pauseFlag = pause;
    }

    private static void exitContinuePrompt() {
    }

    private static final void updateContinuePrompt() {
        // Confirm returns to gameplay and rebuilds the scene from the snapshot saveState took when
        // loading finished; back drops the scene and returns to the title. The new screen is first
        // drawn on the next frame.
        if (isPressedNow(20480)) {
            changeScreen(5);
            restoreState();
        } else if (isPressedNow(8192)) {
            unloadScene(true);
            System.gc();
            loadBackground(0);
            changeScreen(1);
        }
    }

    private static final void drawContinuePrompt(Graphics g) {
        clearScreen(g, 0);
        g.setClip(0, 0, 128, 160);
        g.setColor(16777215);
        g.drawString("Продолжить?", 64, 80, 33);
        g.drawString("ОК", 5, 145, 36);
        g.drawString("Отмена", 123, 145, 40);
    }

    public static void loadGame() {
        // initObjects must come before initObjectLists, because the latter writes linkIndex on
        // every pool entry.
        initObjects();
        initObjectLists();
        for (int i = 0; i < sceneObjectCount; i++) {
            // Every scene object starts inactive, and its block mask is computed once per load.
            objectSlot[i] = -1;
            GameObject.getBounds(i, GameObject.tmpBounds);
            objectMask[i] = buildObjectMask(GameObject.tmpBounds);
        }
        clearOverlayStates();
        // Pool entry 0 is taken first after the reset, which is where initObjects placed the
        // Player when trigger bit 1 was set; keepsAlive is true for this entry.
        acquireObject(playerEntry, true);
        player.init();
        // Overlay state 2 starts the forward column transition drawn by drawOverlay.
        setOverlayState(1, 2);
        player.spawn();
        // The camera snaps rather than glides, and a full redraw is requested.
        updateCamera(false);
        fullRedraw = true;
        System.gc();
    }

    public static void gotoScene(int index) {
        setScene(index);
    }

    /**
     * loadMode 0 is a new game and 1 a continued one. Both go to gameplay. Mode 2 loads but
     * stays on the current screen.
     */
    public static void finishLoading() {
        noSaveRecord = false;
        switch (loadMode) {
            case 0:
                loadGame();
                changeScreen(5);
                break;
            case 1:
                loadGame();
                writeSaveRecord();
                changeScreen(5);
                break;
            case 2:
                loadGame();
                writeSaveRecord();
                break;
            default:
                break;
        }
        // The snapshot taken here is what the continue prompt restores, so a restart returns to
        // the state right after loading.
        saveState();
        // Also writes the current scene index as record 1 of "RMS_GAME".
        writeStore("RMS_GAME", 1);
        // Keys pressed during loading are dropped.
        clearInput();
        updateCamera(false);
    }

    /**
     * The previous scene is kept so the animation sets of the old and new scenes can be
     * compared.
     */
    private static void setScene(int index) {
        prevScene = currentScene;
        currentScene = index;
        changeScreen(4);
    }

    private static void clearScreen(Graphics g, int color) {
        // The clip is reset to the full screen, so drawing after this is unclipped.
        g.setColor(color);
        g.setClip(0, 0, 128, 160);
        g.fillRect(0, 0, 128, 160);
    }

    public static void exitApp() {
        running = false;
        CMIDlet.instance.notifyDestroyed();
    }

    public static void setEffect(boolean vertical, int x, int y,
            int stepW, int stepH,
            int totalH, int totalW,
            int startH, int startW,
            int color, int endA, int endB, int direction) {
        // Only one effect can run at a time; a second request while one is active is ignored, with
        // a log line.
        if (effectActive) {
            System.out.println("-------------已经有一个槽存在！--------------");
            return;
        }
        effectVertical = vertical;
        effectX = x;
        effectY = y;
        effectStepW = stepW;
        effectStepH = stepH;
        effectH = totalH;
        effectW = totalW;
        effectBarH = startH;
        effectBarW = startW;
        effectColor = color;
        effectActive = true;
        effectDone = false;
        effectEndA = endA;
        effectEndB = endB;
        effectDir = direction;
    }

    private static void drawEffect(Graphics g) {
        if (!effectActive) {
            return;
        }
        // The bar steps before it is drawn, so the first visible frame already shows one step of
        // change.
        stepEffect();
        g.setClip(0, 0, 128, 160);
        g.setColor(0);
        g.drawRect(!effectVertical ? effectX - viewX : effectX, !effectVertical ? effectY - viewY : effectY, effectW, effectH);
        int x;
        int y;
        g.setColor(effectColor);
        // Direction 0 puts the bar just inside the outline's top-left corner; otherwise its
        // bottom-right corner stays at the box's bottom-right corner.
        if (effectDir == 0) {
            x = effectX + 1;
            y = effectY + 1;
        } else {
            x = effectX + effectW - effectBarW;
            y = effectY + effectH - effectBarH;
        }
        g.fillRect(!effectVertical ? x - viewX : x, !effectVertical ? y - viewY : y, effectBarW, effectBarH);
    }

    private static void stepEffect() {
        // A box 40 wide with the bar width at 0, step 5 and direction 0 grows the width by 5 per
        // frame up to 35; 40 is then clamped to 39 and end code 1 fires.
        effectBarH += effectDir == 0 ? effectStepH : -effectStepH;
        effectBarW += effectDir == 0 ? effectStepW : -effectStepW;
        // Height fires code 3 when it passes effectH - 1, but code 2 only after going below zero,
        // so a bar shrinking by 5 per frame from 5 stops one frame after reaching 0.
        if (effectBarH > effectH - 1) {
            effectBarH = effectH - 1;
            if (effectEndA == 3) {
                effectActive = false;
            }
            if (effectEndB == 3) {
                effectDone = true;
            }
        } else if (effectBarH < 0) {
            effectBarH = 0;
            if (effectEndA == 2) {
                effectActive = false;
            }
            if (effectEndB == 2) {
                effectDone = true;
            }
        }
        // Width uses inclusive tests, so code 0 fires as soon as the width reaches 0.
        if (effectBarW >= effectW - 1) {
            effectBarW = effectW - 1;
            if (effectEndA == 1) {
                effectActive = false;
            }
            if (effectEndB == 1) {
                effectDone = true;
            }
        } else if (effectBarW <= 0) {
            effectBarW = 0;
            if (effectEndA == 0) {
                effectActive = false;
            }
            if (effectEndB == 0) {
                effectDone = true;
            }
        }
    }

    public void paint(Graphics g) {
        // During the splash, each paint changes the next of the 20 strings and draws the splash
        // image centred on black; no other screen logic runs.
        if (started < 1) {
            if (stringIndex < 20) {
                strings[stringIndex] = decodeString(strings[stringIndex]);
                stringIndex++;
            }

            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xffffff);
            if (splash != null) {
                g.drawImage(splash, getWidth() / 2, getHeight() / 2, 3);
            }
            return;
        }
        if (exitRequested) {
            exitApp();
        }

        screenGraphics = g;
        // DirectGraphics wrapper for this frame's Graphics.
        directGraphics = DirectUtils.getDirectGraphics(g);
        // This is the same array that setOverlayState writes, so changes show in the same frame.
        frameOverlayStates = getOverlayStates();
        // animTick advances before the update, so the first frame after a screen change sees 1.
        animTick++;
        g.setFont(FontConfig.font);
        // One key snapshot per frame, taken before any screen logic reads input.
        updateInput();

        if (currentScreen == 5) {
            frameCounter++;
        }
        // Each screen updates and then draws only if it is still current; when an update switches
        // screens, that frame draws nothing, and the new screen first appears on the next frame,
        // after its enter hook has run.
        switch (currentScreen) {
            case 0:
                updateLogo();
                if (0 == currentScreen) {
                    drawLogo(g);
                }
                break;
            case 1:
                updateTitle();
                if (1 == currentScreen) {
                    drawTitle(g);
                }
                break;
            case 2:
                updateHelp();
                if (2 == currentScreen) {
                    drawHelp(g);
                }
                break;
            case 3:
                updateAbout();
                if (3 == currentScreen) {
                    drawAbout(g);
                }
                break;
            case 4:
                updateLoading();
                if (4 == currentScreen) {
                    drawLoadingScreen(g);
                }
                break;
            case 5:
                updateGameplay();
                if (5 == currentScreen) {
                    clearScreen(g, 0);
                    drawGameplay(g);
                }
                break;
            case 7:
                updatePauseMenu();
                if (7 == currentScreen) {
                    drawPauseMenu(g);
                }
                break;
            case 8:
                updateBlank();
                if (8 == currentScreen) {
                    drawBlank(g);
                }
                break;
            case 9:
                updateContinuePrompt();
                if (9 == currentScreen) {
                    drawContinuePrompt(g);
                }
                break;
            case 16:
                updateExitPrompt();
                if (16 == currentScreen) {
                    drawExitPrompt(g);
                }
                break;
            case 100:
                drawCongrats(g);
                break;
            default:
                break;
        }
    }

    private void drawExitPrompt(Graphics g) {
        clearScreen(g, 0);
        g.setColor(16777215);
        g.setColor(255, 0, 0);
        g.drawString("Выход", 64, 80, 33);
        g.setColor(0, 255, 0);
        g.drawString("Подтв.", 5, 155, 36);
        g.drawString("Назад", 123, 155, 40);
    }

    private void updateExitPrompt() {
        // Back returns to the screen that opened the prompt; the left soft key quits.
        if (isPressedNow(8192)) {
            changeScreen(prevScreen);
        } else if (isPressedNow(4096)) {
            exitApp();
        }
    }

    public static void changeScreen(int index) {
        // Called from inside update steps, so the rest of the caller's frame runs with the new
        // screen already current.
        prevScreen = currentScreen;
        switch (prevScreen) {
            case 0:
                unloadLogos();
                break;
            case 1:
                unloadBackground();
                break;
            case 2:
                exitHelp();
                break;
            case 3:
                exitAbout();
                break;
            case 4:
                exitLoading();
                break;
            case 5:
                exitGameplay();
                break;
            case 7:
                exitPauseMenu();
                break;
            case 8:
                exitBlank();
                break;
            case 9:
                exitContinuePrompt();
                break;
            default:
                break;
        }

        nextScreen = index;
        switch (nextScreen) {
            case 0:
                loadLogos();
                // Entering the logo screen also writes a fresh save record when noSaveRecord is
                // set.
                if (noSaveRecord) {
                    resetProgress();
                    writeSaveRecord();
                }
                break;
            case 1:
                resetMenu();
                break;
            case 2:
                enterHelp();
                break;
            case 3:
                enterAbout();
                break;
            case 4:
                resetLoading();
                break;
            case 5:
                enterGameplay();
                break;
            case 7:
                enterPauseMenu();
                break;
            case 8:
                enterBlank();
                break;
            case 9:
                enterContinuePrompt();
                break;
            default:
                break;
        }
        currentScreen = index;
        // The per-screen counters restart, which also restarts the column transition timing and
        // returns scrolled text to the top.
        screenTimer = 0;
        animTick = 0;
        scrollOffset = 0;
    }

    private void tick() {
    }

    public void run() {
        // The value of started picks one of two loops. During the splash, time counts only while
        // the canvas is shown, and each frame is credited frameMs even when it ran longer, so the
        // splash lasts a fixed number of shown frames. Afterwards started becomes 1 and the MIDlet
        // takes over.
        if (started < 1) {
            // 开始播放画面
            while (elapsed < maxTime) {
                if (isShown()) {
                    long startTime = System.currentTimeMillis();
                    tick();
                    repaint();
                    serviceRepaints();
                    int frameTime = (int) (System.currentTimeMillis() - startTime);
                    // 下面是要保证游戏能以大约固定的帧率执行
                    if (frameTime < frameMs) {
                        try {
                            Thread.sleep(frameMs - frameTime);
                        } catch (Exception e) {
                        }
                        elapsed += frameMs;
                    } else {
                        elapsed += frameMs;
                    }
                }
            }
            // From here on, openResource and now return real results.
            markStarted();
            try {
                startMidlet();
            } catch (Exception e) {
            }
            return;
        }
        // After the splash, each frame repaints, waits for paint to finish and then sleeps a flat
        // 40 ms, so a frame takes the paint time plus 40 ms.
        while (running) {
            lastFrameTime = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(40L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // activates scene objects that come into view, releases those that leave it, then updates the active ones
    public static void updateAllObjects() {
        // The view mask is built once per frame; for each object, a cheap block-mask intersection
        // comes before the exact rectangle test.
        long viewMask = buildObjectMask(viewBounds);

        for (int i = sceneObjectCount - 1; i >= 0; i--) {
            // Flag bit 4 keeps an object active wherever the view is.
            short flags = sceneData[2 + objectIndex[i]];
            boolean visible = (flags & 4) == 4
                    || ((objectMask[i] & viewMask) != 0L
                    && rectsOverlap(viewBounds, GameObject.getBounds(i, GameObject.tmpBounds)));
            short originalSlot = objectSlot[i];

            if (visible) {
                // An object that is already pooled is left as it is. Activation fails when the
                // pool is full or activate refuses, and the object is then tried again next frame
                // because its slot stays -1.
                if (originalSlot < 0) {
                    GameObject slotObj = acquireObject(i, false);
                    if (slotObj != null) {
                        try {
                            slotObj.init();
                        } catch (Exception e) {
                            // An init exception is printed, and the object stays active.
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // Leaving the view returns the pool entry; onRemoved runs only if the release
                // succeeded.
                if (originalSlot >= 0) {
                    GameObject obj = releaseObject(originalSlot);
                    if (obj != null) {
                        obj.onRemoved();
                    }
                }
                // Objects with both flag bits 0x10 and 0x02 have bit 2 cleared in their scene
                // record while out of view; flags 0x13, for example, are written back as 0x11.
                if ((flags & 0x12) == 18) {
                    GameObject.setSceneField(i, 2, flags & ~2);
                }
            }
        }

        for (int i = firstActive; i >= 0; i = drawCursor) {
            // Reading the next index first keeps the walk valid when an object is released during
            // its own update, since the release rewrites that object's nextLink to point into the
            // free list.
            drawCursor = nextLink[i];
            GameObject obj = objects[i];
            obj.update();
            obj.postUpdate();
        }

        updateCamera(true);
    }

    public static GameObject acquireObject(int slot, boolean keepsAlive) {
        // Takes the free head and, on success, moves it to the front of the active list; a
        // negative slot means there is no scene record to mark.
        short freeIndex = (short) freeHead;
        if (freeIndex < 0) {
            return null;
        }
        // If activate refuses, both lists stay untouched.
        if (objects[freeIndex].activate(freeIndex, slot, keepsAlive)) {
            if (slot >= 0) {
                objectSlot[slot] = freeIndex;
            }
            freeHead = nextLink[freeIndex];
            if (freeHead >= 0) {
                // The new free head gets prevLink -1 to keep the head rule.
                prevLink[freeHead] = -1;
            }
            nextLink[freeIndex] = firstActive;
            if (firstActive >= 0) {
                prevLink[firstActive] = freeIndex;
            }
            firstActive = freeIndex;
            return objects[freeIndex];
        } else {
            return null;
        }
    }

    public static GameObject releaseObject(int index) {
        // index is a pool index, not a scene index; if release refuses, nothing changes and null
        // is returned.
        int slot = objects[index].slotIndex;
        if (!objects[index].release()) {
            return null;
        }
        if (slot >= 0) {
            objectSlot[slot] = -1;
        }
        // Unlinks the entry from the active list, moving firstActive when the entry was the head.
        if (prevLink[index] >= 0) {
            nextLink[prevLink[index]] = nextLink[index];
        } else {
            firstActive = nextLink[index];
        }
        if (nextLink[index] >= 0) {
            prevLink[nextLink[index]] = prevLink[index];
        }
        prevLink[index] = -1;
        // Pushes the entry onto the front of the free list.
        nextLink[index] = freeHead;
        if (freeHead >= 0) {
            prevLink[freeHead] = index;
        }
        freeHead = index;
        return objects[index];
    }

    private static void initObjectLists() {
        // Chains all 80 entries into the free list in the order 0..79, so the first acquire takes
        // entry 0.
        for (int i = 0; i < 80; i++) {
            nextLink[i] = i + 1;
            prevLink[i] = i - 1;
            objects[i].linkIndex = -1;
        }
        prevLink[0] = -1;
        nextLink[79] = -1;
        firstActive = -1;
        freeHead = 0;
    }

    // one bit per 256x256 block of the map covered by the bounds
    public static long buildObjectMask(short[] bounds) {
        // Sets bit row * pitch + col for each 256x256 block the rectangle touches, where pitch is
        // the number of block columns. For a 600x300 map the pitch is 3, and bounds (300, 100,
        // 520, 280) cover columns 1-2 of rows 0-1, giving bits 1, 2, 4 and 5, a mask of 0x36. A
        // map must fit in 64 blocks for the bits to stay distinct.
        long mask = 0L;
        int maxCol = (mapWidthPx - 1) >> 8;
        int maxRow = (mapHeightPx - 1) >> 8;
        int endCol = bounds[2] >> 8;
        if (endCol > maxCol) {
            endCol = maxCol;
        }
        int endRow = bounds[3] >> 8;
        if (endRow > maxRow) {
            endRow = maxRow;
        }
        int startRow = bounds[1] >> 8;
        // Negative coordinates shift to -1 and clamp to 0; a rectangle lying wholly right of or
        // below the map gives an empty mask, because its start then exceeds the clamped end.
        if (startRow < 0) {
            startRow = 0;
        }
        int startCol = bounds[0] >> 8;
        if (startCol < 0) {
            startCol = 0;
        }
        int pitch = maxCol + 1;
        long bit = 1L << (startRow * pitch);
        for (int y = startRow; y <= endRow; y++) {
            for (int x = startCol; x <= endCol; x++) {
                mask |= bit << x;
            }
            bit <<= pitch;
        }
        return mask;
    }

    public static void updateCamera(boolean smooth) {
        // The wanted view keeps the camera point at the screen centre, clamped between 0 and the
        // map size minus the screen size minus 1; on a 400-pixel-wide map, cameraX 380 wants 316
        // and is clamped to 271.
        int desiredX = cameraX - 64;
        if (desiredX < 0) {
            desiredX = 0;
        }
        if (desiredX >= mapWidthPx - 128) {
            desiredX = mapWidthPx - 128 - 1;
        }
        int desiredY = cameraY - 80;
        if (desiredY < 0) {
            desiredY = 0;
        }
        if (desiredY >= mapHeightPx - 160) {
            desiredY = mapHeightPx - 160 - 1;
        }
        // Without trigger bits 1 and 2, the view snaps and the camera point is rewritten to match
        // it, one pixel off on the axis chosen by orientation.
        if (!hasFlag((byte) 1) && !hasFlag((byte) 2)) {
            viewX = desiredX;
            viewY = desiredY;
            if (orientation == 1) {
                cameraX = desiredX + 64;
                cameraY = desiredY + 80 - 1;
            } else {
                cameraX = desiredX + 64 - 1;
                cameraY = desiredY + 80;
            }
        } else if (smooth) {
            // Gliding moves half the remaining distance per call after limiting the major axis to
            // 30: dx 100 and dy 40 give a slope of 102/256, so dx becomes 30, dy 11, and the move
            // is 15, 5. Equal axes are not limited, and a remaining difference of 1 pixel gives no
            // move because of integer halving.
            int dx = desiredX - viewX;
            int dy = desiredY - viewY;
            int adx = dx >= 0 ? dx : -dx;
            int ady = dy >= 0 ? dy : -dy;
            // limit the step along the major axis to 30 pixels, keeping the direction
            if (adx > ady) {
                if (adx > 30) {
                    int slope = (dy << 8) / dx;
                    dx = dx > 0 ? 30 : -30;
                    dy = dx * slope >> 8;
                }
            } else if (adx < ady && ady > 30) {
                int slope = (dx << 8) / dy;
                dy = dy > 0 ? 30 : -30;
                dx = dy * slope >> 8;
            }
            viewX += dx / 2;
            viewY += dy / 2;
        } else {
            // With gliding disabled, the camera point is set to the exact view centre.
            viewX = desiredX;
            viewY = desiredY;
            cameraX = desiredX + 64;
            cameraY = desiredY + 80;
        }

        // The view bounds are stored as shorts.
        viewBounds[0] = (short) viewX;
        viewBounds[1] = (short) viewY;
        viewBounds[2] = (short) (viewX + 128);
        viewBounds[3] = (short) (viewY + 160);
    }

    public static void setCamera(int x, int y) {
        cameraX = x;
        cameraY = y;
    }

    private static int advanceLoading() {
        // Each heavy step runs on a frame of its own: progress 0 unloads the old scene, 14 loads
        // the map, 59 the animations and 89 the scene records, while other values just count, so
        // loading takes about 100 frames.
        if (loadProgress < 1) {
            unloadScene(true);
            loadProgress = 1;
        } else if (loadProgress < 14) {
            loadProgress++;
        } else if (loadProgress < 15) {
            loadMap(currentScene);
            loadProgress = 15;
        } else if (loadProgress < 59) {
            loadProgress++;
        } else if (loadProgress < 60) {
            loadAnimations(currentScene, prevScene);
            loadProgress = 60;
        } else if (loadProgress < 89) {
            loadProgress++;
        } else if (loadProgress < 90) {
            loadScene(currentScene);
            loadProgress = 90;
        } else if (loadProgress < 100) {
            loadProgress++;
        }
        return loadProgress;
    }

    public static void unloadScene(boolean includesAnimations) {
        // Drops the scene arrays and the map; with true, every animation is released, otherwise
        // only those the previous scene used and the current one does not.
        sceneData = null;
        objectIndex = null;
        objectSlot = null;
        objectMask = null;
        unloadMap();
        if (includesAnimations) {
            for (int i = 0; i < animCount; i++) {
                if (animations[i] != null) {
                    animations[i].release();
                    animations[i] = null;
                }
            }
        } else if (animMasks != null) {
            unloadAnimations(currentScene, prevScene);
        }
        System.gc();
    }

    public static void loadConfig() {
        DataInputStream in = null;
        try {
            in = new DataInputStream(openResource("".getClass(), "/bin/config.bin"));

            // Layout: a byte scene count, scene count + 1 int offsets, a byte animation count, two
            // longs per scene, a byte record count, then three bytes per record. The counts are
            // signed bytes, and a failure leaves whatever was read up to that point.
            sceneCount = in.readByte();
            sceneOffsets = new int[sceneCount + 1];
            for (int i = 0; i < sceneOffsets.length; i++) {
                sceneOffsets[i] = in.readInt();
            }

            animCount = in.readByte();
            if (animations == null) {
                animations = new Animation[animCount];
            }
            animMasks = new long[sceneCount << 1];
            for (int i = 0; i < animMasks.length; i++) {
                animMasks[i] = in.readLong();
            }
            cfgCount = in.readByte();
            cfgByte1 = new byte[cfgCount];
            cfgByte2 = new byte[cfgCount];
            cfgByte3 = new byte[cfgCount];
            for (int i = 0; i < cfgCount; i++) {
                cfgByte1[i] = in.readByte();
                cfgByte2[i] = in.readByte();
                cfgByte3[i] = in.readByte();
            }
            in.close();
            in = null;
        } catch (Exception e) {
            System.out.println("/bin/config.binis  failing Load");
            e.printStackTrace();
        }
    }

    private static void loadScene(int index) {
        DataInputStream in = null;
        try {
            in = new DataInputStream(openResource("".getClass(), "/bin/scenes.bin"));
            in.skip(sceneOffsets[index]);
            // After the skip, the header is a short, an int of triggers, a short of flags and a
            // short object count; then come count + 1 int byte offsets and the object data.
            sceneFlagsTemp = in.readShort();
            sceneTriggers = in.readInt();
            sceneFlags = in.readShort();
            sceneObjectCount = in.readShort();
            objectSlot = new short[sceneObjectCount];

            int[] offsets = new int[sceneObjectCount + 1];
            objectIndex = new short[sceneObjectCount + 1];
            objectMask = new long[sceneObjectCount];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = in.readInt();
                // Byte offsets are halved into short indexes: offsets 0, 12, 30 give objectIndex
                // 0, 6, 15 and a sceneData of 15 shorts.
                objectIndex[i] = (short) (offsets[i] >> 1);
            }
            sceneData = new short[offsets[sceneObjectCount] >> 1];
            for (int i = 0; i < sceneData.length; i++) {
                sceneData[i] = in.readShort();
            }
            in.close();
            in = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadAnimations(int toIndex, int fromIndex) {
        int previous = -1;
        // With previous fixed at -1, the XOR is taken with 0, so the masks reduce to the target
        // scene's own, and every animation that scene lists and that is not yet in memory is read.
        long maskLo = (previous == -1 ? 0L : animMasks[previous << 1]) ^ animMasks[toIndex << 1];
        long maskHi = (previous == -1 ? 0L : animMasks[(previous << 1) + 1]) ^ animMasks[(toIndex << 1) + 1];
        maskLo &= animMasks[toIndex << 1];
        maskHi &= animMasks[(toIndex << 1) + 1];
        if (maskLo != 0L || maskHi != 0L) {
            DataInputStream in = null;
            try {
                in = new DataInputStream(openResource("".getClass(), "/bin/animation.bin"));
                int[] offsets = new int[in.readShort() + 1];
                for (int i = 0; i < offsets.length; i++) {
                    offsets[i] = in.readInt();
                }
                for (int i = 0; i < animCount; i++) {
                    long bits = i < 64 ? maskLo : maskHi;
                    // Animation i is bit 63 - i of the first long, or bit 127 - i of the second;
                    // animation 3 is bit 60, and animation 70 is bit 57 of the second.
                    if ((bits & 1L << 63 - (i < 64 ? i : i - 64)) != 0L && animations[i] == null) {
                        // Animation.load must read exactly its own record, so that the stream
                        // stays aligned with the offset table used to skip the others.
                        animations[i] = Animation.load(in);
                        System.out.println("DEBUG >>\u3000\tread animation[" + i + "].");
                    } else {
                        // Records that are not needed are skipped using the lengths from the
                        // offset table.
                        in.skip(offsets[i + 1] - offsets[i]);
                    }
                }
                in.close();
                in = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void unloadAnimations(int toIndex, int fromIndex) {
        // (from XOR to) AND from keeps the animations the old scene used and the new one does not:
        // from {0, 1} and to {1, 2} give {0}. With fromIndex -1 nothing is freed, and every
        // selected entry must be loaded, since release is called on it directly.
        long maskLo = (fromIndex == -1 ? 0L : animMasks[fromIndex << 1]) ^ animMasks[toIndex << 1];
        long maskHi = (fromIndex == -1 ? 0L : animMasks[(fromIndex << 1) + 1]) ^ animMasks[(toIndex << 1) + 1];
        maskLo &= fromIndex == -1 ? 0L : animMasks[fromIndex << 1];
        maskHi &= fromIndex == -1 ? 0L : animMasks[(fromIndex << 1) + 1];
        for (int i = 0; i < animCount; i++) {
            long bits = i < 64 ? maskLo : maskHi;
            if ((bits & 1L << 63 - (i < 64 ? i : i - 64)) != 0L) {
                animations[i].release();
                animations[i] = null;
                System.out.println("DEBUG >>\u3000\tread animation[" + i + "].");
            }
        }
    }

    public static void saveState() {
        // Copies the saved values, clears flag bits 0x80000002 on active objects and keeps only
        // bits 0x300000FF in their field 2, then snapshots sceneData for restoreState.
        for (int i = 0; i < savedVars.length; i++) {
            if (i < 18) {
                if (saveMode == 1) {
                    savedVars[i] = player.stats[i];
                }
            } else {
                savedVars[i] = savedExtra[i - 18];
            }
        }
        for (int i = firstActive; i >= 0; i = nextLink[i]) {
            objects[i].clearFlags(-2147483646);
            objects[i].setField(2, objects[i].flags & 0x300000ff);
        }
        System.arraycopy(sceneData, 0, backupData, 0, sceneData.length);
    }

    /**
     * Restores the scene data and the saved values, then re-pools the scene as loadGame does: the
     * slots are reset, and the player is acquired, initialised and spawned.
     */
    public static void restoreState() {
        initObjectLists();
        // The snapshot is copied back over sceneData, whose length must not have changed since
        // saveState.
        System.arraycopy(backupData, 0, sceneData, 0, sceneData.length);
        for (int i = 0; i < savedVars.length; i++) {
            if (i < 18) {
                if (saveMode == 1) {
                    player.stats[i] = savedVars[i];
                }
            } else {
                savedExtra[i - 18] = savedVars[i];
            }
        }
        loadGame();
    }

    public void hideNotify() {
        // The first hide after the splash only bumps started to 2. Later, a hide during gameplay
        // opens the pause menu, while on the title it only sets a flag.
        if (started == 1) {
            started++;
            return;
        }
        if (currentScreen == 1) {
            pausedByHide = true;
        } else if (currentScreen == 5) {
            pausedByShow = true;
            changeScreen(7);
        }
    }

    public void showNotify() {
        // Showing the canvas again does not resume gameplay; the pause menu stays up until the
        // player leaves it.
        if (pausedByHide) {
            pausedByHide = false;
        } else if (pausedByShow) {
            pausedByShow = false;
        }
    }

    public void keyPressed(int keyCode) {
        // Runs on the UI thread, and each event queues a full snapshot of keyMask. A full ring
        // drops the snapshot, but keyMask itself stays current and is returned once the ring
        // drains.
        int keyBit = keyCodeToBit(keyCode);
        keyMask |= keyBit;
        lastKeyCode = keyCode;
        pushKeyQueue(keyMask);
    }

    public void keyReleased(int keyCode) {
        // A release clears only this key's bit, and lastKeyCode goes back to 0.
        lastKeyCode = 0;
        keyMask &= ~keyCodeToBit(keyCode);
        pushKeyQueue(keyMask);
    }

    public static void drawLines() {
        // Lines are queued in map coordinates and drawn last-first while the queue empties, so a
        // line must be queued again every frame to stay visible.
        while (lineCount > 0) {
            lineCount--;
            screenGraphics.setClip(0, 0, 128, 160);
            screenGraphics.setColor(lineBuf[lineCount * 5]);
            screenGraphics.drawLine(lineBuf[lineCount * 5 + 1] - viewX, lineBuf[lineCount * 5 + 2] - viewY,
                    lineBuf[lineCount * 5 + 3] - viewX, lineBuf[lineCount * 5 + 4] - viewY);
        }
    }

    private static boolean drawTransition(boolean forward) {
        // Runs while animTick is below 11: six black columns 20 pixels apart, 2 * w wide, shrink
        // when forward (w = 11 - animTick) and grow otherwise. Input is cleared on each of these
        // frames, so keys are ignored, and afterwards both transition states are cleared.
        if (animTick >= 0 && animTick < 11) {
            clearInput();
            screenGraphics.setClip(0, 0, 128, 160);
            screenGraphics.clipRect(0, 0, 128, 160);
            screenGraphics.setColor(0);
            int w = forward ? 11 - animTick : animTick;
            for (int i = 0; i < 6; i++) {
                screenGraphics.fillRect(i * 20, 0, w * 2, 160);
            }
            return true;
        }
        setOverlayState(0, 3);
        setOverlayState(0, 2);
        return false;
    }

    public static void drawSlideBars() {
        // The bars grow from 32 top and 16 bottom pixels at t 0 to 81 each at t 8, which covers
        // all 160 lines. Direction 1 counts the offset down by 1 per frame and stops at 0;
        // direction -1 counts it up by 2 with no limit, but only values up to the cap of 8 change
        // the drawing.
        if (slideDir == 1) {
            slideOffset--;
            if (slideOffset < 0) {
                slideOffset = 0;
                slideDir = 0;
            }
        } else if (slideDir == -1) {
            slideOffset += 2;
        } else {
            slideOffset = 0;
        }
        int t = slideOffset > 8 ? 8 : slideOffset;
        // At t 4, the top bar is 32 + 196/8 = 56 pixels and the bottom bar is 16 + 260/8 = 48.
        int topH = 32 + t * 49 / 8;
        int botH = 16 + t * 65 / 8;
        screenGraphics.setClip(0, 0, 128, 160);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 128, topH);
        screenGraphics.fillRect(0, 160 - botH, 128, botH);
        // The separator lines are drawn only while the bars are not fully closed.
        if (t != 8) {
            screenGraphics.setColor(0x414141);
            screenGraphics.drawLine(0, topH, 128, topH);
            screenGraphics.drawLine(0, 160 - botH - 1, 128, 160 - botH - 1);
            screenGraphics.setColor(0x6a6a6a);
            screenGraphics.drawLine(0, topH + 1, 128, topH + 1);
            screenGraphics.drawLine(0, 160 - botH - 2, 128, 160 - botH - 2);
        }
    }

    public static void drawOverlay(Graphics g) {
        // Reads this frame's overlay states: 2 for forward columns, 3 for backward columns, 8 or 9
        // for the bars, then any running bar effect.
        if (frameOverlayStates[2] > 0) {
            drawTransition(true);
        }
        if (frameOverlayStates[3] > 0) {
            drawTransition(false);
        }
        if (frameOverlayStates[8] > 0 || frameOverlayStates[9] > 0) {
            drawSlideBars();
        }
        drawEffect(g);
    }

    public static void setOverlayState(int state, int index) {
        // The arguments are (state, index). A positive state on index 8 starts the bars opening
        // from fully closed, on 9 starts them closing, and on 0 counts a pickup. The state is
        // stored for every index in 0..18, and other indexes are ignored.
        if (index >= 0 && index < 19) {
            if (state > 0) {
                if (index == 8) {
                    slideDir = 1;
                    slideOffset = 8;
                } else if (index == 9) {
                    slideDir = -1;
                } else if (index == 0) {
                    addPickup();
                }
            }
            overlayStates[index] = state;
            if (state <= 0) {
                return;
            }
        }
    }

    public static final int[] getOverlayStates() {
        return overlayStates;
    }

    public static void clearOverlayStates() {
        for (int i = 0; i < overlayStates.length; i++) {
            overlayStates[i] = 0;
        }
    }

    public static void addPickup() {
        // A pickup is counted only when the timer is idle; the timer is then set to 150 on
        // difficulty 1 or higher, or to 100 otherwise.
        if (pickupTimer == 0) {
            savedExtra[4]++;
            pickupTimer = difficulty >= 1 ? 150 : 100;
        }
        if (flashTimer == 0) {
            flashTimer = 20;
        }
    }

    /**
     * RMS_GAME stores the current scene as 4 bytes, RMS_CONFIG two booleans and an int (6 bytes),
     * RMS_PASS_GAME an empty array. Any other name yields null.
     */
    private static byte[] writeRecordData(String recordName,
            int id,
            ByteArrayOutputStream baoStream,
            DataOutputStream dots) throws Exception {
        // baoStream collects what dots writes, so toByteArray returns exactly the fields written
        // for this record name.
        byte[] data = null;

        if (recordName.equals("RMS_GAME")) {
            // 游戏主进度数据
            System.out.println("-------write DB_NAME_GAME--------");
            dots.writeInt(currentScene);
            data = baoStream.toByteArray();
        } else if (recordName.equals("RMS_CONFIG")) {
            // 声音开关数据
            dots.writeBoolean(soundOn);
            dots.writeBoolean(vibrateOn);
            dots.writeInt(difficulty);
            data = baoStream.toByteArray();
        } else if (recordName.equals("RMS_PASS_GAME")) {
            data = baoStream.toByteArray();
        }

        return data;
    }

    // save == true writes the saved slot, otherwise it is read back
    public static void syncSaveRecord(boolean save) {
        RecordStore rs = null;
        // Store "r" holds one record of one byte, savedSlot. A read first resets the defaults, so
        // an empty store yields slot 0. The store is opened with create set to true, so even a
        // read creates it, after which lacksSaveRecord returns false. Only the first enumerated
        // record is used, and errors are swallowed.
        int recordLen = 1;
        if (!save) {
            saveVersion = 1;
            savedSlot = 0;
        }
        try {
            rs = RecordStore.openRecordStore("r", true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);

            if (re.hasNextElement()) {
                noSaveRecord = false;
            } else {
                noSaveRecord = true;
            }
            if (save) {
                byte[] writeBytes = new byte[recordLen];
                // The slot is cast to a byte.
                writeBytes[0] = (byte) savedSlot;
                if (re.hasNextElement()) {
                    rs.setRecord(re.nextRecordId(), writeBytes, 0, recordLen);
                } else {
                    rs.addRecord(writeBytes, 0, recordLen);
                }
            } else if (re.hasNextElement()) {
                byte[] data = rs.getRecord(re.nextRecordId());
                savedSlot = data[0];
            }
            re.destroy();
        } catch (Exception e) {
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    public static void resetProgress() {
        saveVersion = 1;
        savedSlot = 0;
        currentScene = 0;
    }

    public static void writeSaveRecord() {
        syncSaveRecord(true);
    }

    public static void readSaveRecord() {
        syncSaveRecord(false);
    }

    public static boolean writeStore(String recordName, int saveId) {
        try {
            // Serializes the record and stores it under saveId; an exception while serializing
            // returns false.
            ByteArrayOutputStream baoStream = new ByteArrayOutputStream();
            setStoreRecord(recordName, saveId,
                    writeRecordData(recordName, saveId, baoStream, new DataOutputStream(baoStream)));
            baoStream.close();
            baoStream = null;
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public static void deleteStore(String recordName) {
        // Deleting fails when the store is missing or still open; the failure is logged and
        // ignored.
        try {
            RecordStore.deleteRecordStore(recordName);
        } catch (Exception exc) {
            System.out.println(">>deleteRMS()-> 删除记录集出错 或 没有找到记录dbName=" + recordName);
        }
    }

    private static boolean setStoreRecord(String recordName, int saveId, byte[] data) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(recordName, true);
            if (recordStore == null) {
                return false;
            }
            // Pads with one-byte records until saveId exists, relying on record ids starting at 1
            // in a new store: saveId 1 on an empty store adds one placeholder and then overwrites
            // it.
            while (recordStore.getNumRecords() < saveId) {
                recordStore.addRecord(new byte[]{0}, 0, 1);
            }
            recordStore.setRecord(saveId, data, 0, data.length);
            recordStore.closeRecordStore();
            recordStore = null;
            return true;
        } catch (Exception exc) {
            exc.printStackTrace();
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception e) {
            }
            return false;
        }
    }

    public static boolean containsPoint(short[] bounds, int x, int y) {
        // Bounds are {left, top, right, bottom}, with the edges included.
        return bounds[0] <= x && bounds[2] >= x && bounds[1] <= y && bounds[3] >= y;
    }

    public static final void moveRect(short[] rect, int dx, int dy) {
        rect[0] += dx;
        rect[2] += dx;
        rect[1] += dy;
        rect[3] += dy;
    }

    /**
     * Shared edges do not overlap: a right edge of 100 and a left edge of 100 give false.
     */
    public static boolean rectsOverlap(short[] a, short[] b) {
        // 如果任一矩形是空矩形(left==right)，则不碰撞
        return a[0] != a[2] && b[0] != b[2]
                && a[0] < b[2] && a[2] > b[0] && a[1] < b[3] && a[3] > b[1];
    }

    // approximate length of the vector (val1, val2)
    public static int approxLength(int val1, int val2) {
        // Gives roughly max + 3/8 of min using shifts: (100, 100) yields 200 - 50 - 25 + 12 = 137
        // against a true 141, and (3, 4) yields 6 against 5.
        val1 = (val1 >= 0) ? val1 : -val1;
        val2 = (val2 >= 0) ? val2 : -val2;
        int minimum = (val1 > val2) ? val2 : val1;
        return val1 + val2 - (minimum >> 1) - (minimum >> 2) + (minimum >> 3);
    }

    public static final Image loadImage(String fileName, boolean isJPG) {
        // Always reads "/bin/<name>.png"; a missing or bad file gives null.
        Image image = null;
        try {
            image = Image.createImage("/bin/" + fileName + ".png");
        } catch (Exception e) {
        }
        return image;
    }

    public static int randomInt(int min, int max) {
        // Both ends are included: randomInt(1, 6) gives 1 to 6.
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    // fills a rectangle with an ARGB color
    public static final void fillAlphaRect(Graphics g, int x, int y, int w, int h, int color) {
        // Drawn through DirectGraphics fillPolygon, which takes an ARGB color, so the top byte
        // sets the transparency.
        int[] xPoints = {
            x, x + w, x + w, x
        };
        int[] yPoints = {
            y, y, y + h, y + h
        };
        DirectUtils.getDirectGraphics(g).fillPolygon(xPoints, 0, yPoints, 0, 4, color);
    }

    public static void loadBackground(int background) {
        // Only background 0 is loaded; any other value just clears.
        try {
            clearBackground();
            if (background == 0) {
                bgImages[0] = loadImage("BackGround", false);
            }
        } catch (Exception ex) {
            System.out.println("loadImages():ERROR!");
        }
    }

    private static final void clearBackground() {
        for (int i = 0; i < bgImages.length; i++) {
            bgImages[i] = null;
        }
    }

    // rect is {id, x, y, w, h}; returns the point for the given anchor
    private static int[] anchorPoint(int[] rect, int aCode) {
        // Anchor codes are sums of Graphics flags (HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16,
        // BOTTOM 32, BASELINE 64); 17 on {-1, 24, 135, 80, 20} gives (64, 135). Code 65 adds
        // FontConfig.baselineOffset to the centre, and unknown codes give (0, 0).
        int[] result = new int[2];
        switch (aCode) {
            case 3:
                result[0] = rect[1] + (rect[3] >> 1);
                result[1] = rect[2] + (rect[4] >> 1);
                break;
            case 6:
                result[0] = rect[1];
                result[1] = rect[2] + (rect[4] >> 1);
                break;
            case 10:
                result[0] = rect[1] + rect[3];
                result[1] = rect[2] + (rect[4] >> 1);
                break;
            case 17:
                result[0] = rect[1] + (rect[3] >> 1);
                result[1] = rect[2];
                break;
            case 20:
                result[0] = rect[1];
                result[1] = rect[2];
                break;
            case 24:
                result[0] = rect[1] + rect[3];
                result[1] = rect[2];
                break;
            case 33:
                result[0] = rect[1] + (rect[3] >> 1);
                result[1] = rect[2] + rect[4];
                break;
            case 36:
                result[0] = rect[1];
                result[1] = rect[2] + rect[4];
                break;
            case 40:
                result[0] = rect[1] + rect[3];
                result[1] = rect[2] + rect[4];
                break;
            case 65:
                result[0] = rect[1] + (rect[3] >> 1);
                result[1] = rect[2] + (rect[4] >> 1) + FontConfig.baselineOffset;
                break;
            default:
                break;
        }
        return result;
    }

    public static void drawText(Graphics g, String text, int[] rect, int aCode) {
        // Null text draws nothing.
        if (text != null) {
            int[] r = anchorPoint(rect, aCode);
            g.drawString(text, r[0], r[1], aCode);
        }
    }

    public static void drawOutlinedText(Graphics g, String text, int[] rect, int outlineColor, int fillColor, int aCode) {
        // Four copies shifted by one pixel, in outlineColor, form the outline before the fill copy
        // is drawn.
        int[] r = anchorPoint(rect, aCode);
        g.setColor(outlineColor);
        g.drawString(text, r[0] - 1, r[1], aCode);
        g.drawString(text, r[0] + 1, r[1], aCode);
        g.drawString(text, r[0], r[1] - 1, aCode);
        g.drawString(text, r[0], r[1] + 1, aCode);
        g.setColor(fillColor);
        g.drawString(text, r[0], r[1], aCode);
    }

    // wraps the text into the area ('|' forces a line break); returns the y below the last line
    public static final int drawWrappedText(Graphics g, String text, int offsetY, int[] area, int aCode, int outlineColor) {
        // Widths are summed character by character; when a character overflows, the loop steps
        // back so that character starts the next line. A '|' ends a line and is not drawn. Only
        // anchors 17 and 20 draw text, though other anchors still advance y. Any nonzero
        // outlineColor draws a black outline with a white fill, and empty text returns 0.
        final int RETURN_CHAR = 124;

        String tempText = null;
        int currentLineWidth = 0;
        int x = area[1];
        int y = area[2];
        int lineSpacing = 2;
        int availableWidth = area[3];
        int sIndex = 0;
        int bottom = 0;
        for (int cIndex = 0; cIndex < text.length(); cIndex++) {
            currentLineWidth += g.getFont().charWidth(text.charAt(cIndex));
            if (text.charAt(cIndex) == RETURN_CHAR) {
                tempText = text.substring(sIndex, cIndex);
                sIndex = cIndex + 1;
                currentLineWidth = 0;
            } else if (currentLineWidth > availableWidth) {
                cIndex--;
                tempText = text.substring(sIndex, cIndex + 1);
                currentLineWidth = 0;
                sIndex = cIndex + 1;
            } else if (cIndex == text.length() - 1) {
                tempText = text.substring(sIndex, cIndex + 1);
                currentLineWidth = 0;
            }
            if (tempText != null) {
                // Clipping to the area cuts off scrolled lines outside it, and the clip goes back
                // to the full screen after each line.
                g.setClip(area[1], area[2], area[3], area[4]);
                switch (aCode) {
                    case 17:
                        x = area[1] + area[3] / 2;
                        if (outlineColor == 0) {
                            g.drawString(tempText, x, y + offsetY, aCode);
                            break;
                        }
                        drawOutlinedText(g, tempText, new int[]{0, x, y + offsetY, 0, 0}, 0, 16777215, aCode);
                        break;
                    case 20:
                        if (outlineColor == 0) {
                            g.drawString(tempText, x, y + offsetY, aCode);
                            break;
                        }
                        drawOutlinedText(g, tempText, new int[]{0, x, y + offsetY, 0, 0}, 0, 16777215, aCode);
                        break;
                    default:
                        break;
                }
                // Each line advances FontConfig.lineHeight + 2; with a line height of 12, three
                // lines in an area starting at 15 return 57.
                y += FontConfig.lineHeight + lineSpacing;
                bottom = y;
                tempText = null;
                g.setClip(0, 0, 128, 160);
            }
        }

        return bottom;
    }

    private static int readKeyEvent() {
        // Returns -1 for confirm (left soft or centre key), -2 for back (right soft key) and 0
        // otherwise; confirm wins when both arrive in one frame.
        if (isPressedNow(20480)) {
            return -1;
        }
        if (isPressedNow(8192)) {
            return -2;
        }
        return 0;
    }

    public static void clearInput() {
        // Also empties the key ring, so events from before a screen change cannot reach the new
        // screen.
        keysHeld = 0;
        keysPressedNow = 0;
        keysReleasedNow = 0;
        keysTapped = 0;
        keysLastPressed = 0;
        tapTimer = 0;
        keyMask = 0;
        for (int i = 0; i < 6; i++) {
            keyQueue[i] = 0;
        }
        queueHead = 0;
        queueTail = 0;
    }

    public static boolean pushKeyQueue(int keys) {
        // One slot stays empty to tell full from empty, so at most 5 snapshots can wait.
        if ((queueTail + 1) % 6 == queueHead) {
            return false;
        }
        keyQueue[queueTail] = keys;
        queueTail = (queueTail + 1) % 6;
        return true;
    }

    public static int popKeyQueue() {
        // An empty ring returns the live mask, so held keys keep reading as held.
        if (queueTail == queueHead) {
            return keyMask;
        }
        int keys = keyQueue[queueHead];
        queueHead = (queueHead + 1) % 6;
        return keys;
    }

    public static void updateInput() {
        // Edge detection: held 0b01 followed by current 0b11 gives pressed 0b10 and released 0.
        int current = popKeyQueue();
        keysPressedNow = ~keysHeld & current;
        keysReleasedNow = keysHeld & ~current;
        keysHeld = current;
        tapTimer++;

        if (keysPressedNow != 0) {
            // A tap is the same key set pressed again while tapTimer is under 4: a press on frame
            // 10, a release on 11 and a press on 12 give tapTimer 2 and set keysTapped for frame
            // 12 only.
            if (keysLastPressed != 0 && tapTimer < 4 && keysLastPressed == keysPressedNow) {
                keysTapped = keysPressedNow;
                keysLastPressed = 0;
            } else {
                tapTimer = 0;
                keysTapped = 0;
                keysLastPressed = keysPressedNow;
            }
        } else if (keysTapped != 0) {
            keysTapped = 0;
        }
    }

    public static boolean isHeld(int mask) {
        return (keysHeld & mask) != 0;
    }

    public static boolean anyKeyPressed() {
        return keysPressedNow != 0;
    }

    public static boolean isTapped(int mask) {
        return (keysTapped & mask) != 0;
    }

    public static boolean isPressedNow(int mask) {
        return (keysPressedNow & mask) != 0;
    }

    public static int keyCodeToBit(int keyCode) {
        // FullCanvas gives the arrows -1..-4, the centre key -5 and the soft keys -6 and -7, and
        // negation maps them onto cases 1..7, sharing bits with the keypad: up and 2 give 1, down
        // and 8 give 2, left and 4 give 4, right and 6 give 8, centre and 5 give 16384, left soft
        // gives 4096 and right soft 8192. Other number keys have their own bits, and unknown codes
        // give 0.
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        switch (keyCode) {
            case -1:
                return 32768;
            case 1:
            case KEY_NUM2:
                return 1;
            case 2:
            case KEY_NUM8:
                return 2;
            case 3:
            case KEY_NUM4:
                return 4;
            case 4:
            case KEY_NUM6:
                return 8;
            case 5:
            case KEY_NUM5:
                return 16384;
            case 6:
                return 4096;
            case 7:
                return 8192;
            case KEY_POUND:
                return 2048;
            case KEY_STAR:
                return 1024;
            case KEY_NUM0:
                return 16;
            case KEY_NUM1:
                return 32;
            case KEY_NUM3:
                return 64;
            case KEY_NUM7:
                return 256;
            case KEY_NUM9:
                return 512;
            default:
                return 0;
        }
    }

    public static void loadMap(int area) {
        // Reads the map resource: a table it only steps over, then the tile-map table, whose
        // selected record holds unsigned columns and rows, the tile width and height, two tile-set
        // indexes, and three layers of cols * rows bytes. The main tile set and then the aux tile
        // set follow, each located through its own offset table and each followed by a skip to the
        // end of that table.
        DataInputStream stream = null;

        try {
            stream = new DataInputStream(openResource("".getClass(), "/bin/map.bin"));
            int[] offsets = new int[stream.readByte() + 1];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = stream.readInt();
            }
            byte tileCount = stream.readByte();
            int[] tilemapOffsets = new int[tileCount + 1];
            for (int i = 0; i < tilemapOffsets.length; i++) {
                tilemapOffsets[i] = stream.readInt();
            }
            // Offsets count from the end of the table just read, so skipping offsets[area] reaches
            // that area's record.
            stream.skip(tilemapOffsets[area]);
            mapCols = stream.readByte() & 255;
            mapRows = stream.readByte() & 255;
            tileW = stream.readByte();
            tileH = stream.readByte();
            mapWidthPx = mapCols * tileW;
            mapHeightPx = mapRows * tileH;

            byte animIndex = stream.readByte();
            byte auxAnimIndex = stream.readByte();

            tileMain = new byte[mapCols * mapRows];
            stream.read(tileMain);

            tileAux = new byte[mapCols * mapRows];
            stream.read(tileAux);

            tileFlags = new byte[mapCols * mapRows];
            stream.read(tileFlags);
            // Remaps the collision codes: 12 becomes 10, and 20, 21, 22 become types 6, 5, 4 with
            // the 0x80 bit set (stored as -122, -123, -124), which getTileType reports in
            // tileHigh; all other values stay as read.
            for (int i = 0; i < tileFlags.length; i++) {
                if (tileFlags[i] == 6) {
                    tileFlags[i] = 6;
                } else if (tileFlags[i] == 5) {
                    tileFlags[i] = 5;
                } else if (tileFlags[i] == 4) {
                    tileFlags[i] = 4;
                } else if (tileFlags[i] == 20) {
                    tileFlags[i] = -122;
                } else if (tileFlags[i] == 21) {
                    tileFlags[i] = -123;
                } else if (tileFlags[i] == 22) {
                    tileFlags[i] = -124;
                } else if (tileFlags[i] == 0) {
                    tileFlags[i] = 0;
                } else if (tileFlags[i] == 12) {
                    tileFlags[i] = 10;
                } else if (tileFlags[i] == 7) {
                    tileFlags[i] = 7;
                } else if (tileFlags[i] == 5) {
                    tileFlags[i] = 7;
                }
            }
            // Skips the remaining tile maps so the stream reaches the tile-set table.
            stream.skip(tilemapOffsets[tileCount] - tilemapOffsets[area + 1]);

            byte animTable = stream.readByte();
            int[] animOffsets = new int[animTable + 1];
            for (int i = 0; i < animOffsets.length; i++) {
                animOffsets[i] = stream.readInt();
            }
            stream.skip(animOffsets[animIndex]);
            animTypeCount = stream.readByte();
            animSprites = new Sprite[animTypeCount];
            for (int i = 0; i < animTypeCount; i++) {
                animSprites[i] = Sprite.load(stream);
                if (debugMode) {
                    animSprites[i].setDebug(true);
                }
            }
            // Each count is unsigned and counts pairs, so each table holds twice that many bytes.
            tileMainIdx = new byte[(stream.readByte() & 0xff) << 1];
            stream.read(tileMainIdx);

            tileMainIdxB = new byte[(stream.readByte() & 0xff) << 1];
            stream.read(tileMainIdxB);

            stream.skip(animOffsets[animTable] - animOffsets[animIndex + 1]);

            byte auxAniTable = stream.readByte();
            int[] auxAniOffsets = new int[auxAniTable + 1];
            for (int i = 0; i < auxAniOffsets.length; i++) {
                auxAniOffsets[i] = stream.readInt();
            }
            stream.skip(auxAniOffsets[auxAnimIndex]);
            animAuxCount = stream.readByte();
            animAuxSprites = new Sprite[animAuxCount];
            for (int i = 0; i < animAuxCount; i++) {
                animAuxSprites[i] = Sprite.load(stream);
                if (debugMode) {
                    animAuxSprites[i].setDebug(true);
                }
            }
            tileAuxIdx = new byte[(stream.readByte() & 0xff) << 1];
            stream.read(tileAuxIdx);

            tileAuxIdxB = new byte[(stream.readByte() & 0xff) << 1];
            stream.read(tileAuxIdxB);

            stream.skip(auxAniOffsets[auxAniTable] - auxAniOffsets[auxAnimIndex + 1]);
            stream.close();
            stream = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void unloadMap() {
        // With the counts at 0 the loops do not touch the dropped arrays, so this can run again
        // when nothing is loaded.
        mapCols = 0;
        mapRows = 0;
        tileMain = null;
        tileAux = null;
        tileFlags = null;
        for (int i = 0; i < animTypeCount; i++) {
            animSprites[i] = null;
        }
        animSprites = null;
        tileMainIdx = null;
        tileMainIdxB = null;
        animTypeCount = 0;
        for (int i = 0; i < animAuxCount; i++) {
            animAuxSprites[i] = null;
        }
        animAuxSprites = null;
        tileAuxIdx = null;
        tileAuxIdxB = null;
        animAuxCount = 0;
        System.gc();
    }

    private static void drawTiles(Graphics g, int tileCol, int tileRow, int x, int y) {
        // Draws viewCols x viewRows cells from (tileCol, tileRow), shifted up and left by the
        // sub-tile offset. Cells left of or above the map are skipped, a row past the bottom ends
        // the drawing, and a column past the right edge ends the row.
        int endY = tileRow + viewRows;
        int endX = tileCol + viewCols;
        for (int i = tileRow; i < endY; i++) {
            if (i < 0) {
                continue;
            }
            if (i >= mapRows) {
                return;
            }
            for (int j = tileCol; j < endX; j++) {
                if (j < 0) {
                    continue;
                }
                if (j >= mapCols) {
                    break;
                }
                int drawX = (j - tileCol) * tileW - x;
                int drawY = (i - tileRow) * tileH - y;

                // Byte -1 marks an empty cell; any other byte is masked to 0..255, so -2 becomes
                // type 254.
                int type = tileMain[i * mapCols + j];
                if (type != -1) {
                    type &= 0xff;
                }
                if (type > -1) {
                    // Two lookups: the type gives (pair index, frame), then the pair index gives
                    // (sprite, action).
                    byte pairIndex = tileMainIdxB[type << 1];
                    byte frameIndex = tileMainIdxB[(type << 1) + 1];
                    int offset = pairIndex << 1;
                    byte spriteIndex = tileMainIdx[offset++];
                    byte action = tileMainIdx[offset];
                    animSprites[spriteIndex].draw(g, action, drawX, drawY, 20, frameIndex);
                }

                // The aux layer draws after the main one, on top of it in the same cell.
                int auxType = tileAux[i * mapCols + j];
                if (auxType != -1) {
                    auxType &= 0xff;
                }
                if (auxType > -1) {
                    byte pairIndex = tileAuxIdxB[auxType << 1];
                    byte frameIndex = tileAuxIdxB[(auxType << 1) + 1];
                    int offset = pairIndex << 1;
                    byte spriteIndex = tileAuxIdx[offset++];
                    byte action = tileAuxIdx[offset];
                    animAuxSprites[spriteIndex].draw(g, action, drawX, drawY, 20, frameIndex);
                }
            }
        }
    }

    public static void drawMap(Graphics g, int posX, int posY) {
        // Splits the view position using a fixed 16: posX 37 gives tile column 2 and offset 5.
        short tileY = (short) (posY / 16);
        short tileX = (short) (posX / 16);
        byte offsetY = (byte) (posY % 16);
        byte offsetX = (byte) (posX % 16);

        // hideMap skips all tile drawing.
        if (!hideMap) {
            drawTiles(g, tileX, tileY, offsetX, offsetY);
        }
    }

    public static int getTileType(int tileCol, int tileRow) {
        // Returns the low 7 bits as the type and puts the high bits in tileHigh; outside the map
        // it returns 15, or 0 with no map loaded, and leaves tileHigh unchanged.
        if (tileCol >= 0 && tileCol < mapCols && tileRow >= 0 && tileRow < mapRows) {
            byte tile = tileFlags[mapCols * tileRow + tileCol];
            tileHigh = tile & 0xf0;
            return tile & 0x7f;
        }
        return tileFlags == null ? 0 : 15;
    }

    public void loadHelpText() {
        // Two sections, each an int count followed by that many modified-UTF strings; the help and
        // about screens show entry 0 of each, and a read failure keeps whatever was read.
        DataInputStream input = new DataInputStream(openResource(getClass(), helpResource));
        try {
            int size = input.readInt();
            helpLines = new String[size];
            for (int i = 0; i < size; i++) {
                helpLines[i] = input.readUTF();
                System.out.println(helpLines[i]);
            }
            size = input.readInt();
            aboutLines = new String[size];
            for (int i = 0; i < size; i++) {
                aboutLines[i] = input.readUTF();
                System.out.println(aboutLines[i]);
            }
            input.close();
            input = null;
        } catch (Exception e) {
            System.out.println("readHelpAboutInfo() " + e.getMessage());
        }
    }

    private void rc4Init(byte[] key) {
        // Standard RC4 key schedule; the bytes are signed, but the sum is masked to 0..255 after
        // adding, which gives the same index as unsigned arithmetic.
        for (int index1 = 0; index1 < 256; index1++) {
            this.rc4State[index1] = (byte) index1;
        }
        int j2 = 0;
        for (int index1 = 0; index1 < 256; index1++) {
            j2 = j2 + this.rc4State[index1] + key[index1 % key.length] & 0xFF;
            byte tmp = this.rc4State[index1];
            this.rc4State[index1] = this.rc4State[j2];
            this.rc4State[j2] = tmp;
        }
        this.i = 0;
        this.j = 0;
    }

    private static final int hashName(String in) {
        // Starts at 147 and, from the last byte to the first, multiplies by 147 and XORs in the
        // byte: "A" gives 147 * 147 = 21609, XOR 65 = 21544. The bytes use the platform default
        // encoding.
        byte[] src = in.getBytes();
        int hash = 147;
        try {
            for (int i = src.length; i > 0;) {
                hash = hash * 147 ^ src[--i];
            }
            return hash;
        } catch (Exception ex) {
            return hash;
        }
    }

    public static long now() {
        // Returns 0 during the splash.
        if (started >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    public static InputStream openResource(Class c, String fileName) {
        // Returns null while the splash runs; otherwise loads through the given class, or through
        // String's class with a leading '/' added.
        if (started >= 1) {
            if (c != null) {
                return c.getResourceAsStream(fileName);
            }
            if (!fileName.startsWith("/")) {
                fileName = "/" + fileName;
            }
            return "".getClass().getResourceAsStream(fileName);
        }
        return null;
    }

    private String decodeString(String s) {
        // Each character becomes (c - 1) XOR its index, kept within 16 bits: 'd' at index 1 gives
        // 99 XOR 1 = 98, which is 'b'.
        char ac[] = new char[s.length()];
        s.getChars(0, s.length(), ac, 0);
        int j = 0;
        for (int i = 0; i < ac.length; i++) {
            j = 65535 & j;
            ac[i] = (char) ((ac[i] - 1) ^ j);
            j++;
        }
        return new String(ac);
    }

    private void rc4Crypt(byte[] in, int inOffset, byte[] out, int outOffset, int len) {
        // Standard RC4 output step, continuing from the saved i and j so that consecutive calls
        // form one stream; because it XORs, the same call both encrypts and decrypts.
        int tempI = this.i;
        int tempJ = this.j;
        for (int k = 0; k < len; k++) {
            tempI = tempI + 1 & 0xFF;
            tempJ = tempJ + this.rc4State[tempI] & 0xFF;
            byte tmp = this.rc4State[tempI];
            this.rc4State[tempI] = this.rc4State[tempJ];
            this.rc4State[tempJ] = tmp;

            out[outOffset + k] = (byte) (in[inOffset + k] ^ this.rc4State[this.rc4State[tempI] + this.rc4State[tempJ] & 0xFF]);
        }
        this.i = tempI;
        this.j = tempJ;
    }

    private final void shaInit() {
        // Standard SHA-1 starting values; also allocates the block and schedule buffers that
        // shaFinal releases.
        this.shaH0 = 1732584193;
        this.shaH1 = -271733879;
        this.shaH2 = -1732584194;
        this.shaH3 = 271733878;
        this.shaH4 = -1009589776;
        this.shaCount = 0L;
        this.shaBufLen = 0;
        this.shaBlock = new byte[64];
        this.shaWords = new int[80];
    }

    private static void writeBigEndianInt(byte[] out, int offset, int value) {
        out[offset] = (byte) (value >>> 24);
        out[offset + 1] = (byte) (value >>> 16);
        out[offset + 2] = (byte) (value >>> 8);
        out[offset + 3] = (byte) value;
    }

    // SHA-1 compression of one 64-byte block
    private void shaTransform(byte[] block, int offset) {
        // Loads 16 big-endian words, expands them to 80, then runs four 20-step rounds with the
        // standard functions and constants and adds the result into the state; shaCount grows by
        // 512 bits per block.
        int[] words = this.shaWords;
        int i = 0;
        while (i < 16) {
            words[i] = (block[offset] << 24) | ((block[offset + 1] & 0xFF) << 16) | ((block[offset + 2] & 0xFF) << 8) | (block[offset + 3] & 0xFF);
            i++;
            offset += 4;
        }

        for (i = 16; i < 80; i++) {
            int temp = words[i - 3] ^ words[i - 8] ^ words[i - 14] ^ words[i - 16];
            words[i] = temp << 1 | temp >>> 31;
        }

        int h0 = this.shaH0;
        int h1 = this.shaH1;
        int h2 = this.shaH2;
        int h3 = this.shaH3;
        int h4 = this.shaH4;

        i = 0;
        while (i < 20) {
            int next = (h0 << 5 | h0 >>> 27) + (h1 & h2 | ~h1 & h3) + h4 + words[i] + 1518500249;
            h4 = h3;
            h3 = h2;
            h2 = h1 << 30 | h1 >>> 2;
            h1 = h0;
            h0 = next;
            i++;
        }

        while (i < 40) {
            int next = (h0 << 5 | h0 >>> 27) + (h1 ^ h2 ^ h3) + h4 + words[i] + 1859775393;
            h4 = h3;
            h3 = h2;
            h2 = h1 << 30 | h1 >>> 2;
            h1 = h0;
            h0 = next;
            i++;
        }

        while (i < 60) {
            int next = (h0 << 5 | h0 >>> 27) + (h1 & h2 | h1 & h3 | h2 & h3) + h4 + words[i] - 1894007588;
            h4 = h3;
            h3 = h2;
            h2 = h1 << 30 | h1 >>> 2;
            h1 = h0;
            h0 = next;
            i++;
        }

        while (i < 80) {
            int next = (h0 << 5 | h0 >>> 27) + (h1 ^ h2 ^ h3) + h4 + words[i] - 899497514;
            h4 = h3;
            h3 = h2;
            h2 = h1 << 30 | h1 >>> 2;
            h1 = h0;
            h0 = next;
            i++;
        }
        this.shaH0 += h0;
        this.shaH1 += h1;
        this.shaH2 += h2;
        this.shaH3 += h3;
        this.shaH4 += h4;
        this.shaCount += 512L;
    }

    private final void shaFinal(byte[] digest, int offset) {
        // Pads with 0x80, then zeros, then the 64-bit bit count. With 56 or more bytes buffered,
        // adding 0x80 leaves no room for the length, so an extra block is processed first; 56
        // buffered bytes give i = 57. The buffers are then dropped, so later calls only write out
        // the same digest again.
        byte[] block = this.shaBlock;
        if (block != null) {
            int i = this.shaBufLen;
            // The bit count is the blocks already hashed plus the buffered bytes times 8, taken
            // before padding.
            long count = this.shaCount + (i << 3);
            block[i++] = -128;
            if (i > 56) {
                while (i < 64) {
                    block[i++] = 0;
                }
                shaTransform(block, 0);
                i = 0;
            }
            while (i < 56) {
                block[i++] = 0;
            }

            writeBigEndianInt(block, 56, (int) (count >> 32));
            writeBigEndianInt(block, 60, (int) count);
            shaTransform(block, 0);
            this.shaBlock = null;
            this.shaWords = null;
        }
        writeBigEndianInt(digest, offset, this.shaH0);
        writeBigEndianInt(digest, offset + 4, this.shaH1);
        writeBigEndianInt(digest, offset + 8, this.shaH2);
        writeBigEndianInt(digest, offset + 12, this.shaH3);
        writeBigEndianInt(digest, offset + 16, this.shaH4);
    }

    private final byte[] shaDigest() {
        byte[] digest = new byte[20];
        shaFinal(digest, 0);
        return digest;
    }

    private final void shaUpdate(byte[] in, int offset, int len) {
        // First tops up a partly filled block; if the input is too short to fill it, all of it
        // goes to the tail copy below. Full 64-byte blocks are hashed straight from the input.
        if (this.shaBufLen > 0) {
            int cplen = 64 - this.shaBufLen;
            if (len >= cplen) {
                System.arraycopy(in, offset, this.shaBlock, this.shaBufLen, cplen);
                shaTransform(this.shaBlock, 0);
                this.shaBufLen = 0;
                offset += cplen;
                len -= cplen;
            }
        }
        while (len >= 64) {
            shaTransform(in, offset);
            offset += 64;
            len -= 64;
        }
        System.arraycopy(in, offset, this.shaBlock, this.shaBufLen, len);
        this.shaBufLen += len;
    }

    public static Displayable getCurrentDisplayable() {
        // Returns null during the splash or when nothing is displayed.
        return Display.getDisplay(midlet).getCurrent() == null ? null
                : started < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }

    private void markStarted() {
        started++;
    }

    private static int readBigEndianInt(byte[] in, int offset) {
        return (in[offset] & 0xFF) << 24 | (in[offset + 1] & 0xFF) << 16 | (in[offset + 2] & 0xFF) << 8 | in[offset + 3] & 0xFF;
    }

    public static boolean checkTamper0() {
        // True when keyHash5 differs from hashName(strings[5]) minus elapsed.
        return keyHash5 != (hashName(strings[5]) - elapsed);
    }

    public static boolean checkTamper1() {
        // True when keyHash7 differs from hashName(strings[7]) minus elapsed.
        return keyHash7 != (hashName(strings[7]) - elapsed);
    }

    public static boolean checkTamper2() {
        // Makes the same comparison as checkTamper1.
        return keyHash7 != (hashName(strings[7]) - elapsed);
    }

    // verifies the SHA-1 tag of the blob and RC4-decrypts its payload
    private byte[] decryptBlob(byte[] key, byte[] in) {
        // Layout: byte 0 must equal flagByte, and the SHA-1 of bytes 1..7 plus the key is the RC4
        // key for everything from byte 8 on. The decrypted part starts with a length and a marker
        // that must be -1, and ends with a 20-byte SHA-1 over the 8 header bytes and the rest of
        // the decrypted part. 36 = 8 + 8 + 20 is the minimum size.
        int in_len = in.length;
        if (in_len < 36 || in[0] != this.flagByte) {
            throw new IllegalArgumentException();
        }
        shaInit();
        shaUpdate(in, 1, 7);
        shaUpdate(key, 0, key.length);
        rc4Init(shaDigest());
        byte[] out = new byte[in_len - 8];
        rc4Crypt(in, 8, out, 0, in_len - 8);
        shaInit();
        shaUpdate(in, 0, 8);
        shaUpdate(out, 0, in_len - 28);
        byte[] tmp = shaDigest();
        for (int i = 0; i < 20; i++) {
            if (tmp[i] != out[in_len - 28 + i]) {
                throw new IllegalArgumentException();
            }
        }
        int flag2 = readBigEndianInt(out, 0);
        int flagBF = readBigEndianInt(out, 4);
        // The payload of in_len - 36 bytes is copied into an array of the declared length, which
        // must be at least that long; extra bytes stay zero. For in_len 100, out is 92 bytes, the
        // tag sits at out[72..91], and 64 payload bytes are copied from out[8].
        tmp = new byte[flag2];
        if (flagBF != -1) {
            throw new IllegalArgumentException();
        }
        System.arraycopy(out, 8, tmp, 0, in_len - 36);
        return tmp;
    }

    private byte[] loadBlobKey() {
        // Builds a 16-byte key from two 8-character decoded strings; any failure, including a
        // rejected resource, returns null.
        try {
            byte[] key = new byte[16];
            System.arraycopy(decodeString("18;6>4h3").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("g3h4=2@2").getBytes(), 0, key, 8, 8);
            return decryptBlob(key, blobData);
        } catch (Exception e) {
            return null;
        }
    }

    private void loadSplash() {
        // The first 80 decrypted bytes become 20 ints, stored as decimal strings, and the rest is
        // decoded as an image. A null result from loadBlobKey throws on the first read, and every
        // failure ends the MIDlet.
        try {
            blobData = loadBlobKey();
            int j = 0;
            for (int k = 0; k < strings.length; k++) {
                strings[k] = new StringBuffer().append("").append(
                        (blobData[j] & 0xFF) << 24
                        | (blobData[j + 1] & 0xFF) << 16
                        | (blobData[j + 2] & 0xFF) << 8
                        | blobData[j + 3] & 0xFF).toString();
                j += 4;
            }

            splash = Image.createImage(blobData, 80, blobData.length - 80);
            blobData = null;
            if (splash == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception exception) {
            blobData = null;
            midlet.notifyDestroyed();
        }
    }

    private static final void drawOutlinedString(Graphics g, String s, int x, int y) {
        // A black outline from four one-pixel offset copies, then a white fill, anchored top-left.
        g.setColor(0);
        g.drawString(s, x, y - 1, 20);
        g.drawString(s, x - 1, y, 20);
        g.drawString(s, x + 1, y, 20);
        g.drawString(s, x, y + 1, 20);
        g.setColor(0xffffff);
        g.drawString(s, x, y, 20);
    }

    /**
     * Hands control to the owning MIDlet, which must be a CMIDlet: afterSplash first, then launch.
     */
    public void startMidlet() throws Exception {
        ((CMIDlet) midlet).afterSplash();
        ((CMIDlet) midlet).launch();
    }

    public GameCanvas(MIDlet midlet) {
        // Splash canvas: 64 ms are credited per frame for 2048 ms, so 32 shown frames; the
        // resource is decrypted before the canvas is made current, and the thread running run is
        // started separately through startThread.
        frameMs = 64;
        maxTime = 2048L;
        elapsed = 0L;
        GameCanvas.midlet = midlet;
        loadSplash();
        setFullScreenMode(true);
        Display.getDisplay(GameCanvas.midlet).setCurrent(this);
    }

    public void startThread() {
        // With started at 0, this thread runs the splash loop.
        new Thread(this).start();
    }
}
