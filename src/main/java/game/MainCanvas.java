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
            screen.releaseEntries();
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
     * Darkens what is painted so far with a half transparent black.
     */
    public final void shadeScreen(Graphics graphics) {
        int[] row = new int[getWidth()];
        for (int i = 0; i < row.length; i++) {
            row[i] = 0x80000000;
        }
        graphics.setClip(0, 0, getWidth(), getHeight());
        // A scan length of 0 repeats the one row down the screen.
        graphics.drawRGB(row, 0, 0, 0, 0, getWidth(), getHeight(), true);
    }

    protected final void render(Graphics graphics) {
        if (!busy && screen != null) {
            screen.paintScreen(graphics);
        }
    }

    protected final void onKeyHeld(int keycode, boolean repeat) {
        if (!busy && screen != null) {
            screen.handleKey(keycode, repeat);
        }
    }

    public final void onPause() {
        screen.onShow();
    }

    public final void onResume() {
        screen.onHide();
    }
}
