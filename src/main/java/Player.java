/**
 * The object the arrow keys move. stats[0] is its health, 0..100.
 */
public class Player extends Actor {

    /**
     * Only index 0 is used here, as health.
     */
    public int[] stats = new int[18];

    /**
     * Reused every frame for this player's own rectangle, so the overlap test allocates nothing.
     */
    private short[] ownBounds = new short[4];

    public void init() {
        super.init();
        stats[0] = 100;
    }

    public void spawn() {
        GameCanvas.setCamera(x + width / 2, y + height / 2);
    }

    public void update() {
        super.update();
        // Opposite arrows cancel when both are held; each held arrow moves 2 pixels per frame.
        int dx = 0;
        int dy = 0;
        if (GameCanvas.isHeld(1)) {
            dy -= 2;
        }
        if (GameCanvas.isHeld(2)) {
            dy += 2;
        }
        if (GameCanvas.isHeld(4)) {
            dx -= 2;
        }
        if (GameCanvas.isHeld(8)) {
            dx += 2;
        }
        int nx = x + dx;
        int ny = y + dy;
        // All four corners of the moved box must be free; the step is taken whole or not at all,
        // so a diagonal move into a wall stops both axes.
        if (!isSolid(nx, ny) && !isSolid(nx + width - 1, ny) && !isSolid(nx, ny + height - 1)
                && !isSolid(nx + width - 1, ny + height - 1)) {
            x = nx;
            y = ny;
        }
        GameCanvas.setCamera(x + width / 2, y + height / 2);

        ownBounds[0] = (short) x;
        ownBounds[1] = (short) y;
        ownBounds[2] = (short) (x + width);
        ownBounds[3] = (short) (y + height);
        // Walks the active list; other objects' bounds come from sceneData, not from their fields.
        for (int i = GameCanvas.firstActive; i >= 0; i = GameCanvas.nextLink[i]) {
            GameObject o = GameCanvas.objects[i];
            if (o == this || !GameCanvas.rectsOverlap(ownBounds, GameObject.getBounds(o.slotIndex, GameObject.tmpBounds))) {
                continue;
            }
            // Health drops by one for every frame the player overlaps a hurtful object.
            if (o.hasFlags(0x20)) {
                stats[0]--;
            }
            if (o.hasFlags(0x40)) {
                // If another scene follows, it becomes the saved slot and is loaded; otherwise
                // screen 100 shows with greetTimer at 50.
                if (GameCanvas.currentScene + 1 < GameCanvas.sceneCount) {
                    GameCanvas.savedSlot = GameCanvas.currentScene + 1;
                    GameCanvas.writeSaveRecord();
                    GameCanvas.gotoScene(GameCanvas.savedSlot);
                } else {
                    GameCanvas.greetTimer = 50;
                    GameCanvas.changeScreen(100);
                }
                // The scene or screen has changed, so the loop and the death check stop here.
                return;
            }
        }
        if (stats[0] <= 0) {
            GameCanvas.changeScreen(9);
        }
    }

    /**
     * Tiles whose type is not 0 block, and so does everything outside the map.
     */
    private static boolean isSolid(int px, int py) {
        // Negative coordinates map to tile -1 instead of truncating toward 0, so px -1 is never
        // read as column 0.
        return GameCanvas.getTileType(px < 0 ? -1 : px / GameCanvas.tileW, py < 0 ? -1 : py / GameCanvas.tileH) != 0;
    }
}
