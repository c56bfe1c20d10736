package game;

import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas: it hands paints, keys, pause and resume to the current screen.
 */
final class MainCanvas extends GameCanvas implements GameContext {

    private Screen screen;
    private boolean busy;

    public MainCanvas(Rng app) {
        super(app);
    }

    /**
     * The old screen is released before the new one loads, since both may share static images.
     */
    public final void setScreen(Screen next) {
        if (screen != null) {
            screen.release();
        }
        screen = next;
        next.initLayout();
    }

    /**
     * While busy, paints and keys are not passed to the screen.
     */
    public final void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * Darkens what is painted so far by drawing every other row black.
     */
    public final void shadeScreen(Graphics graphics) {
        graphics.setClip(0, 0, getWidth(), getHeight());
        graphics.setColor(0);
        for (int y = 0; y < getHeight(); y += 2) {
            graphics.drawLine(0, y, getWidth() - 1, y);
        }
    }

    protected final void render(Graphics graphics) {
        if (!busy && screen != null) {
            screen.paintScreen(graphics);
        }
    }

    protected final void onKey(int keycode, boolean repeat) {
        if (!busy && screen != null) {
            screen.handleKey(keycode, repeat);
        }
    }

    public final void onPause() {
        screen.onPause();
    }

    public final void onResume() {
        screen.onResume();
    }
}
