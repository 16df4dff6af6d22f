/*
 * Plays an object's animation: each update advances a frame counter, and draw shows that frame of
 * action 0 at the object's position relative to the view.
 */
import javax.microedition.lcdui.Graphics;

/**
 * An animated scene object.
 */
public class Actor extends GameObject {

    public int frame;

    public void init() {
        frame = 0;
    }

    public void update() {
        super.update();
        frame++;
    }

    public void draw(Graphics g) {
        Animation a = GameCanvas.animations[animation];
        if (a != null) {
            a.draw(g, 0, x - GameCanvas.viewX, y - GameCanvas.viewY, Graphics.TOP | Graphics.LEFT, frame);
        }
    }
}
