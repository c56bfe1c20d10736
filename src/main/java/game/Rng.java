package game;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It holds the random source that the whole game shares.
 */
public final class Rng extends MIDlet {

    public static Random random = new Random();
    private MainCanvas canvas;

    /**
     * The first start loads the settings and scores, opens the main menu and starts the frame
     * loop. A start after a pause leaves all as it is: key 5 resumes.
     */
    protected void startApp() {
        if (canvas == null) {
            ScoreTable.getInstance();
            canvas = new MainCanvas(this);
            canvas.setScreen(new GameScreen(canvas, -1, 0));
            Display.getDisplay(this).setCurrent(canvas);
            Resources.queueSound(0);
            Display.getDisplay(this).callSerially(canvas);
        }
    }

    protected void pauseApp() {
        canvas.onPause();
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
