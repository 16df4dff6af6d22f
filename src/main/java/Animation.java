/*
 * Reads its frames through the inherited Sprite reader and can drop them again.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * An object's animation, read in the same layout as a Sprite and released when no scene needs it.
 */
public class Animation extends Sprite {

    public static Animation load(DataInputStream in) throws IOException {
        Animation animation = new Animation();
        animation.read(in);
        return animation;
    }

    /**
     * Clearing both references lets the image and frame table be garbage collected; draw needs
     * both, so it must not run until read is called again.
     */
    public void release() {
        image = null;
        frames = null;
    }
}
