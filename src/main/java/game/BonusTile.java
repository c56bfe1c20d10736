package game;

import javax.microedition.lcdui.Graphics;

/**
 * A bonus tile. Its type picks its frame in the bonus image, which holds seven frames side by
 * side: 0 clears every match of a column's top tile, 1 freezes the timers, 2 turns into another
 * type, 3 clears a column, 4 sends a sweep along the bottom row, 5 blasts, 6 gives a life. The
 * lower row of the image is the lit frame shown for 600 ms after startTimer.
 */
public final class BonusTile extends Tile {

    private int type;
    private long startTime;

    public BonusTile(GameContext context, int type) {
        super(context);
        this.type = type;
    }

    public static int randomType() {
        return Math.abs(Rng.random.nextInt()) % 7;
    }

    public final int getType() {
        return type;
    }

    public final void setType(int type) {
        this.type = type;
    }

    public final void startTimer() {
        startTime = context.getFrameStartTime();
    }

    public final int getWidth() {
        return bonusImage.getWidth() / 7;
    }

    public final int getHeight() {
        return bonusImage.getHeight() / 2;
    }

    public final void paint(Graphics graphics, int x, int y) {
        if (hidden) {
            paintVanish(graphics, x, y);
            return;
        }
        int lit = startTime != 0L && context.getFrameStartTime() - startTime < 600L ? 1 : 0;
        graphics.setClip(x, y, getWidth(), getHeight());
        graphics.drawImage(bonusImage, x - type * getWidth(), y - lit * getHeight(), Graphics.TOP | Graphics.LEFT);
    }
}
