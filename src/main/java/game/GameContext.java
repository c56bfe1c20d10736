package game;

import javax.microedition.lcdui.Graphics;

/**
 * What a screen asks of the canvas that runs it. The canvas is also the Displayable that screens
 * measure.
 */
public interface GameContext {

    Rng getApp();

    int getGameAction(int key);

    int getPressedKey();

    int getPressDuration();

    long getFrameStartTime();

    long getLastInputTime();

    void setScreen(Screen screen);

    void setBusy(boolean busy);

    void shadeScreen(Graphics graphics);

    void pause();

    void destroy();
}
