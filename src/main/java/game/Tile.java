package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A tile of the board's columns. vanish starts its vanish: from then on it is hidden and frozen,
 * paintVanish plays the vanish, and once that has played the tile is gone.
 */
public abstract class Tile {

    /**
     * Four frames of 100 ms for each vanish effect.
     */
    private static final int VANISH_FRAMES = 4;
    // Shared images, loaded by GameSetup.prepare() before a board is built.
    static Image bonusImage;
    static Image vanishImage;
    protected final GameContext context;
    protected boolean hidden;
    private boolean gone;
    private int effect;
    private long vanishStart;

    public Tile(GameContext context) {
        this.context = context;
    }

    /**
     * Starts the vanish; effect picks its row in the vanish image: 0 a line, 1 the sweep, 2 a
     * cleared column and 3 a blast.
     */
    public void vanish(int effect) {
        hidden = true;
        this.effect = effect;
        vanishStart = context.getFrameStartTime();
    }

    public final boolean isFrozen() {
        return hidden;
    }

    public final boolean isGone() {
        return gone;
    }

    protected final void paintVanish(Graphics graphics, int x, int y) {
        int frame = (int) ((context.getFrameStartTime() - vanishStart) / 100L);
        if (frame >= VANISH_FRAMES) {
            gone = true;
            return;
        }
        int width = vanishImage.getWidth() / VANISH_FRAMES;
        int height = vanishImage.getHeight() / 4;
        graphics.setClip(x, y, width, height);
        graphics.drawImage(vanishImage, x - frame * width, y - effect * height, Graphics.TOP | Graphics.LEFT);
    }

    public abstract void paint(Graphics graphics, int x, int y);

    public abstract void startTimer();

    public abstract int getWidth();

    public abstract int getHeight();

    public static void releaseAll() {
        bonusImage = null;
        vanishImage = null;
    }
}
