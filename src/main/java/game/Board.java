package game;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The player's board: it travels along the top of the screen and holds the picked tile, and a
 * second one (the paired tile) with difficulty 0. The image holds one row of four frames per
 * difficulty: resting, busy with a pick-up or drop, holding a tile, and hit.
 */
public final class Board {

    private static final int SETTLE_MS = 150;
    public final int difficulty;
    private final GameContext context;
    private final Image image = ImageLoader.load("/board.png");
    private Tile tile;
    private Tile pairedTile;
    private boolean busy;
    private boolean holding;
    private int gameState;
    private long settleTime;

    public Board(GameContext context, int difficulty) {
        this.context = context;
        this.difficulty = difficulty;
    }

    /**
     * Milliseconds per pixel of travel.
     */
    public final int getMsPerPixel() {
        return 10;
    }

    /**
     * Milliseconds per row of a tile's travel when it is picked up or dropped.
     */
    public final int getMsPerRow() {
        return 100;
    }

    public final int getBoardWidth() {
        return image.getWidth() / 4;
    }

    public final int getBoardHeight() {
        return image.getHeight() / 3;
    }

    public final Tile getTile() {
        return tile;
    }

    public final void setTile(Tile tile) {
        this.tile = tile;
    }

    public final Tile getPairedTile() {
        return pairedTile;
    }

    public final void setPairedTile(Tile pairedTile) {
        this.pairedTile = pairedTile;
    }

    /**
     * Back to a resting board after a hit or at a new start.
     */
    public final void clear() {
        gameState = 0;
        busy = false;
        holding = false;
    }

    /**
     * The board has come to rest on a column: it dips for a moment.
     */
    public final void settle() {
        settleTime = context.getFrameStartTime();
    }

    public final void setBusy(boolean busy) {
        this.busy = busy;
    }

    public final boolean isBusy() {
        return busy;
    }

    public final void setHolding(boolean holding) {
        this.holding = holding;
    }

    /**
     * State 3 is a hit: the board is locked until clear.
     */
    public final void setGameState(int gameState) {
        this.gameState = gameState;
    }

    public final boolean isLocked() {
        return gameState == 3;
    }

    /**
     * A dotted line from the board's centre down to the column it stands over.
     */
    public final void drawCursor(Graphics graphics, int x, int y) {
        graphics.setClip(0, 0, ((Displayable) context).getWidth(), ((Displayable) context).getHeight());
        graphics.setColor(0xffffff);
        graphics.setStrokeStyle(Graphics.DOTTED);
        graphics.drawLine(x + getBoardWidth() / 2, y + getBoardHeight(), x + getBoardWidth() / 2, ((Displayable) context).getHeight());
        graphics.setStrokeStyle(Graphics.SOLID);
    }

    public final void paint(Graphics graphics, int x, int y) {
        int frame = isLocked() ? 3 : busy ? 1 : holding ? 2 : 0;
        if (context.getFrameStartTime() - settleTime < SETTLE_MS) {
            y += 2;
        }
        graphics.setClip(x, y, getBoardWidth(), getBoardHeight());
        graphics.drawImage(image, x - frame * getBoardWidth(), y - difficulty * getBoardHeight(), Graphics.TOP | Graphics.LEFT);
    }
}
