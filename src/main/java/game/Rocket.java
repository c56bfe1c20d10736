/*
 * Enemy rocket that climbs from its start point while painted, moving one pixel per speed
 * milliseconds and cycling four frames, 108 ms each. pause freezes its height, and addPauseTime
 * moves the start time so the climb resumes.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Rocket {

    private static final Image rocketImage = ImageLoader.load("/rocket_enemy.png");
    private int posX;
    private int posY;
    private int startY;
    private int speed;
    private int targetY;
    private boolean paused;
    private long startTime;
    private GameContext context;

    public static int getImageHeight() {
        return rocketImage.getHeight();
    }

    public static int getFrameWidth() {
        return rocketImage.getWidth() / 4;
    }

    public Rocket(GameContext context, int x, int y, int speed) {
        this.context = context;
        posX = x;
        posY = y;
        startY = posY;
        this.speed = speed;
        targetY = startY + rocketImage.getHeight();
    }

    public final void paint(Graphics graphics) {
        long now = context.getFrameStartTime();
        // Timing starts at the first paint, not at construction.
        if (startTime == 0L) {
            startTime = now;
        }

        int elapsed = (int) (now - startTime);
        if (!paused) {
            // With speed 20, 1000 ms after the first paint the rocket is 50 px above its start.
            posY = startY - elapsed / speed;
        }

        int frame = (elapsed % 432) / 108;
        graphics.setClip(posX, posY, getFrameWidth(), rocketImage.getHeight());
        graphics.drawImage(rocketImage, posX - frame * getFrameWidth(), posY, Graphics.TOP | Graphics.LEFT);
    }

    public final int getPosX() {
        return posX;
    }

    public final int getPosY() {
        return posY;
    }

    public final void pause() {
        paused = true;
    }

    public final void addPauseTime(int amount) {
        // Adding the paused time makes elapsed time skip the pause, so the climb continues from
        // the frozen height; frames keep cycling while paused.
        startTime += amount;
        paused = false;
    }
}
