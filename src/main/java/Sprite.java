/*
 * Cuts animation frames out of one image: read fills a table with one row per action of x, y,
 * width and height quadruples, and draw picks a quadruple by action and frame and blits that
 * region.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one image. Layout: UTF image name (/bin/name.png), a byte action count, and per
 * action a byte frame count then x, y, width and height as shorts for each frame.
 */
public class Sprite {

    protected Image image;

    protected short[][] frames;

    private boolean debug;

    public static Sprite load(DataInputStream in) throws IOException {
        Sprite sprite = new Sprite();
        sprite.read(in);
        return sprite;
    }

    protected void read(DataInputStream in) throws IOException {
        image = GameCanvas.loadImage(in.readUTF(), false);
        frames = new short[in.readByte()][];
        for (int i = 0; i < frames.length; i++) {
            // Four shorts per frame, stored flat.
            frames[i] = new short[in.readByte() * 4];
            for (int j = 0; j < frames[i].length; j++) {
                frames[i][j] = in.readShort();
            }
        }
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * The frame is taken modulo the action's frame count.
     */
    public void draw(Graphics g, int action, int x, int y, int anchor, int frame) {
        short[] f = frames[action];
        // With 3 frames (12 shorts), frame 7 gives 7 % 3 = 1 and k = 4, reading f[4] to f[7].
        int k = frame % (f.length / 4) * 4;
        g.drawRegion(image, f[k], f[k + 1], f[k + 2], f[k + 3], 0, x, y, anchor);
        if (debug) {
            g.setColor(0xff0000);
            // The outline starts at (x, y) whatever the anchor, and the minus one makes it cover
            // exactly the frame's pixels.
            g.drawRect(x, y, f[k + 2] - 1, f[k + 3] - 1);
        }
    }
}
