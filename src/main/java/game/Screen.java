package game;

import javax.microedition.lcdui.Graphics;

/**
 * One screen of the game. The canvas loads it when it becomes current, releases it when another
 * takes its place, and passes it paints, keys, pause and resume.
 */
public abstract class Screen {

    protected GameContext context;

    public abstract void initLayout();

    /**
     * Drops what initLayout loaded. A screen that loads only shared images has nothing to drop.
     */
    public void release() {
    }

    public abstract void paintScreen(Graphics graphics);

    public abstract void handleKey(int keyCode, boolean repeat);

    /**
     * The MIDlet was paused.
     */
    public abstract void onPause();

    /**
     * The canvas resumed after a pause.
     */
    public abstract void onResume();
}
