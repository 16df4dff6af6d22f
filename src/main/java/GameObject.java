/*
 * Binds a pooled object to one scene entry: activate copies the entry's seven shorts from
 * sceneData into fields, update and postUpdate run each frame, and postUpdate writes the new x and
 * y back so getBounds, which reads sceneData, sees the move. onRemoved unbinds the object.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A pool object bound to a scene entry. Entry fields: 0 animation, 1 layer, 2 flags, 3 x, 4 y,
 * 5 width, 6 height. Flags: 0x04 stays active, 0x08 drawn, 0x20 hurts the player, 0x40 exit.
 */
public abstract class GameObject {

    /**
     * Shared scratch array; each getBounds call into it overwrites the last result, so read it
     * before the next call.
     */
    public static short[] tmpBounds = new short[4];

    public int linkIndex;

    /**
     * Scene entry index, or -1 while unbound.
     */
    public int slotIndex = -1;

    private boolean keepsAlive;

    public int animation;

    public int layer;

    public int flags;

    public int x;

    public int y;

    public int width;

    public int height;

    /**
     * Right and bottom are exclusive: x 8 and width 16 give 8 and 24.
     */
    public static short[] getBounds(int entry, short[] out) {
        int o = GameCanvas.objectIndex[entry];
        out[0] = GameCanvas.sceneData[o + 3];
        out[1] = GameCanvas.sceneData[o + 4];
        out[2] = (short) (out[0] + GameCanvas.sceneData[o + 5]);
        out[3] = (short) (out[1] + GameCanvas.sceneData[o + 6]);
        return out;
    }

    public static void setSceneField(int entry, int field, int value) {
        GameCanvas.sceneData[GameCanvas.objectIndex[entry] + field] = (short) value;
    }

    /**
     * Always succeeds; keepsAlive only decides what release answers later.
     */
    public boolean activate(int poolIndex, int entry, boolean keepsAlive) {
        linkIndex = poolIndex;
        slotIndex = entry;
        this.keepsAlive = keepsAlive;
        int o = GameCanvas.objectIndex[entry];
        animation = GameCanvas.sceneData[o];
        layer = GameCanvas.sceneData[o + 1];
        flags = GameCanvas.sceneData[o + 2];
        x = GameCanvas.sceneData[o + 3];
        y = GameCanvas.sceneData[o + 4];
        width = GameCanvas.sceneData[o + 5];
        height = GameCanvas.sceneData[o + 6];
        return true;
    }

    /**
     * An object activated with keepsAlive refuses, so the player stays when its entry leaves the
     * view.
     */
    public boolean release() {
        return !keepsAlive;
    }

    public void onRemoved() {
        slotIndex = -1;
    }

    /**
     * True only when every bit of mask is set: flags 0x28 pass mask 0x20 but fail mask 0x60.
     */
    public boolean hasFlags(int mask) {
        return (flags & mask) == mask;
    }

    public void clearFlags(int mask) {
        flags &= ~mask;
    }

    /**
     * Needs a bound object, since slotIndex -1 would index objectIndex at -1.
     */
    public void setField(int field, int value) {
        setSceneField(slotIndex, field, value);
    }

    public abstract void init();

    /**
     * Bit 31 marks the object as updated; drawObjects draws only such objects.
     */
    public void update() {
        flags |= 0x80000000;
    }

    public void postUpdate() {
        setField(3, x);
        setField(4, y);
    }

    public abstract void draw(Graphics g);
}
