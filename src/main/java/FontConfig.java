/*
 * Caches the shared game font and two metrics taken from it once, at class load: the full line
 * height and an offset for centring text vertically.
 */
import javax.microedition.lcdui.Font;

/**
 * Text metrics for paint, drawTitle, drawWrappedText and anchorPoint.
 */
public class FontConfig {

    public static Font font = GameCanvas.font;

    public static int lineHeight = font.getHeight();

    /**
     * Added to a rectangle's vertical centre, it gives the baseline that centres the text there.
     */
    public static int baselineOffset = font.getBaselinePosition() - font.getHeight() / 2;
}
