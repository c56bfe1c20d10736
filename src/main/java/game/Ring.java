/*
 * Board tile drawn as an animated shine strip with an enemy cell centred on it. startTimer plays
 * the strip's six frames once, and a hidden tile draws its vanish effect instead. A static helper
 * draws a thin ring centred in the same tile box.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Board tile that draws a 6-frame shine strip under one enemy cell. The cell comes from a 4 × 3
 * sheet: the shape picks its column and the kind its row.
 */
public final class Ring extends Tile {

    private static Image shineImage = ImageLoader.load("/ring_shine.png");
    private static Image thinRingImage = ImageLoader.load("/ring_thin.png");
    private static Image enemiesImage = ImageLoader.load("/enemies.png");
    private int kind;
    private final int shape;
    /**
     * 0 while the shine is idle; otherwise the frame time at which the animation began.
     */
    private long startTime;
    private int frame;

    public static int getFrameWidth() {
        return shineImage.getWidth() / 6;
    }

    public static int getShineHeight() {
        return shineImage.getHeight();
    }

    public Ring(GameContext context, int kind, int shape) {
        super(context);
        this.kind = kind;
        this.shape = shape;
    }

    public final void paint(Graphics graphics, int x, int y) {
        long now = context.getFrameStartTime();
        if (!hidden) {
            if (startTime != 0L) {
                // The shine runs 100 ms per frame for 600 ms: 250 ms after startTimer it shows
                // frame 2, and past 600 ms it returns to frame 0 and the timer clears.
                if (now > startTime + 600L) {
                    frame = 0;
                    startTime = 0L;
                } else {
                    frame = (int) (((now - startTime) % 600L) / 100L);
                }
            }

            graphics.setClip(x, y, getFrameWidth(), shineImage.getHeight());
            // Shifting the strip left by frame widths puts the chosen frame under the one-frame
            // clip.
            graphics.drawImage(shineImage, x - frame * getFrameWidth(), y, Graphics.TOP | Graphics.LEFT);

            int enemyWidth = enemiesImage.getWidth() / 4;
            int enemyHeight = enemiesImage.getHeight() / 3;
            int enemyX = x + (getFrameWidth() - enemyWidth) / 2;
            int enemyY = y + (shineImage.getHeight() - enemyHeight) / 2;

            graphics.setClip(enemyX, enemyY, enemyWidth, enemyHeight);
            // The clip shows one cell, and the sheet is offset by shape and kind to select it.
            graphics.drawImage(enemiesImage, enemyX - shape * enemyWidth, enemyY - kind * enemyHeight, Graphics.TOP | Graphics.LEFT);
        } else {
            paintVanish(graphics, x, y);
        }
    }

    public final int getShape() {
        return shape;
    }

    public final int getKind() {
        return kind;
    }

    public final void startTimer() {
        startTime = context.getFrameStartTime();
    }

    public final void vanish(int effect) {
        super.vanish(effect);
        // Clearing the timer means a tile shown again starts idle on frame 0.
        startTime = 0L;
    }

    /**
     * A tile is one shine frame wide and as tall as the strip.
     */
    public final int getWidth() {
        return getFrameWidth();
    }

    public final int getHeight() {
        return shineImage.getHeight();
    }

    public static void paintThinRing(Graphics graphics, int x, int y) {
        // Centred in the tile's box at x, y, the same way as the enemy cell.
        int thinX = x + (getFrameWidth() - thinRingImage.getWidth()) / 2;
        int thinY = y + (shineImage.getHeight() - thinRingImage.getHeight()) / 2;
        graphics.setClip(thinX, thinY, thinRingImage.getWidth(), thinRingImage.getHeight());
        graphics.drawImage(thinRingImage, thinX, thinY, Graphics.TOP | Graphics.LEFT);
    }
}
