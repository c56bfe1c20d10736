package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The sweep a type 4 bonus tile sends. It falls from its start to the bottom row, where land turns
 * it left; reverse turns it right, and it runs until it has left the screen. x and y are its
 * centre. Its position is worked out from frame time, one pixel per SPEED ms; pause freezes it
 * and addPauseTime moves its clock past the pause. The image is a strip of 4 square frames.
 * BoardScreen hits a column as the sweep reaches it, so at 80 ms a frame a step must stay under the
 * 8 pixels between the first column's strike and the turn: 15 ms a pixel gives about 5.
 */
public final class FallingSprite {

    private static final int SPEED = 15;
    private static final Image image = ImageLoader.load("/effect.png");
    private final GameContext context;
    private int x;
    private int y;
    private int startX;
    private int startY;
    // 0 falling, -1 left, 1 right
    private int direction;
    private long startTime;
    private boolean paused;
    private boolean exited;
    private int span;
    private int leadX;

    public static int getSize() {
        return image.getHeight();
    }

    public FallingSprite(GameContext context, int x, int y) {
        this.context = context;
        this.x = startX = x;
        this.y = startY = y;
    }

    private void move() {
        long now = context.getFrameStartTime();
        // The clock starts at the first look, not at construction.
        if (startTime == 0L) {
            startTime = now;
        }
        if (!paused) {
            int moved = (int) (now - startTime) / SPEED;
            if (direction == 0) {
                y = startY + moved;
            } else {
                x = startX + direction * moved;
            }
        }
    }

    private void turn(int newDirection) {
        move();
        startX = x;
        startY = y;
        startTime = context.getFrameStartTime();
        direction = newDirection;
    }

    public final int getX() {
        move();
        return x;
    }

    public final int getY() {
        move();
        return y;
    }

    public final boolean isHorizontal() {
        return direction != 0;
    }

    public final boolean isMovingRight() {
        return direction > 0;
    }

    /**
     * Reached the bottom row: it turns left, and where it landed is the lead x.
     */
    public final void land() {
        turn(-1);
        leadX = x;
    }

    public final void reverse() {
        turn(1);
    }

    /**
     * Counts one more column hit.
     */
    public final void strike() {
        span++;
    }

    public final int getSpan() {
        return span;
    }

    public final int getLeadX() {
        return leadX;
    }

    public final void exit() {
        exited = true;
    }

    public final boolean hasExited() {
        return exited;
    }

    public final void pause() {
        move();
        paused = true;
    }

    public final void addPauseTime(int amount) {
        startTime += amount;
        paused = false;
    }

    public final void paint(Graphics graphics) {
        move();
        int size = getSize();
        // 4 frames of 100 ms each.
        int frame = (int) ((context.getFrameStartTime() / 100L) % 4L);
        graphics.setClip(x - size / 2, y - size / 2, size, size);
        graphics.drawImage(image, x - size / 2 - frame * size, y - size / 2, Graphics.TOP | Graphics.LEFT);
    }
}
